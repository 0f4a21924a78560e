/*
 * Loads, holds and saves a DEVS project's settings file, a text file of bracketed section headers,
 * each followed by its entries. read records the file's directory in a static field shared by all
 * instances, then passes each line to treatLine. treatLine switches the current section on headers
 * and routes the lines after them to component, output, script or library parsing. Components are
 * turned into AtomicDEVS, CoupledDEVS or Message objects and kept in per-type lists plus one
 * combined list. Saving writes the settings back with that directory replaced by "." and then
 * regenerates a pypdevs simulation script at the simulation-settings path. read must run before
 * any write, and setProjectLocation before save or the add methods.
 */
package fennorex.thesis.uantwerp.model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import fennorex.thesis.uantwerp.library.LibraryGetter;
import fennorex.thesis.uantwerp.model.persistence.MessagePersistence;

public class Settings {

	/**
	 * @return the library locations
	 */
	public ArrayList<String> getLibraryLocation() {
		// Returns the live list, so entries the caller adds are what save writes.
		return libraryLocations;
	}

	/**
	 * @param libraryLocation
	 *            the library locations to set
	 */
	public void setLibraryLocation(ArrayList<String> libraryLocation) {
		// Replaces the list reference; later library lines read by readLib are appended to the
		// list given here.
		this.libraryLocations = libraryLocation;
	}

	/**
	 * Taken from the "[name = ...]" header; stays null when the settings file could not be read.
	 */
	String name;
	/**
	 * Path strings exactly as read or as passed to the add methods; these, not the objects, are
	 * what write saves.
	 */
	ArrayList<String> components = new ArrayList<String>();
	/**
	 * Holds project and library components alike; the add methods scan it to find library ones.
	 */
	ArrayList<Component> componentsObjects;
	ArrayList<AtomicDEVS> adevs = new ArrayList<AtomicDEVS>();
	ArrayList<CoupledDEVS> cdevs = new ArrayList<CoupledDEVS>();
	ArrayList<Message> messages = new ArrayList<Message>();
	CoupledDEVS root;
	/**
	 * Current section: 0 before any header, 1 components, 3 META, 4 compilation output, 5
	 * simulation settings, 6 library locations.
	 */
	int type;
	/**
	 * Static, so the directory of the most recently read settings file is shared by every
	 * instance; write and toAbsolutePath both depend on it.
	 */
	static String location;
	String thisPath;

	ArrayList<String> libraryLocations;
	String compilationLocation;
	String simulationSettings;

	/**
	 * Absolute files of project components only; getAllFiles adds library contents on demand.
	 */
	ArrayList<File> allFiles;

	public Settings() {
		componentsObjects = new ArrayList<Component>();
		allFiles = new ArrayList<File>();
		libraryLocations = new ArrayList<String>();
	}

	/**
	 * thisPath must have been set through setProjectLocation() before this call.
	 * @return whether the settings file was written
	 */
	public boolean save() {
		return write(new File(thisPath), name, components, compilationLocation,
				simulationSettings, libraryLocations);
	}

	/**
	 * Each path that contains the project directory has that prefix replaced with ".", so the file
	 * stays valid if the project folder moves. For example, "C:\p\proj\a.adevs" becomes
	 * ".\a.adevs". Returns whether the settings file was written.
	 */
	public static boolean write(File file, String name,
			ArrayList<String> components, String comp, String sim,
			ArrayList<String> lib) {
		System.out.println("test");
		PrintWriter writer = null;
		boolean written = false;
		try {
			// Only this constructor throws the two checked exceptions caught below, which leave
			// written false.
			writer = new PrintWriter(file, "UTF-8");
			writer.write("[name = " + name + "]\n\n");
			writer.write("[DEVS components]\n");
			for (String s : components) {
				System.out.println(s + "\n" + location);
				// location must already be set by read, since contains with a null argument throws
				// NullPointerException.
				if (s.contains(location))
					s = s.replace(location, ".");

				writer.write(s + "\n");
			}
			writer.write("\n");
			writer.write("[root = Root]\n\n");
			writer.write("[compilation output]\n");
			String compLine = comp;
			if (comp.contains(location))
				compLine = comp.replace(location, ".");
			writer.write(compLine + "\n");
			writer.write("\n");

			writer.write("[simulation settings]\n");
			String simLine = sim;
			if (sim.contains(location))
				simLine = sim.replace(location, ".");
			writer.write(simLine + "\n");
			// The library section is left out when there are no locations, so a later read finds
			// none.
			if (lib != null && !lib.isEmpty()) {
				writer.write("[library location]\n");
				for (String s : lib) {
					if (s.contains(location))
						s = s.replace(location, ".");
					writer.write(s + "\n");
				}
			}

			writer.close();
			// After close, checkError reports any write error the PrintWriter swallowed.
			written = !writer.checkError();
		} catch (FileNotFoundException ex) {
			Logger.getLogger(MessagePersistence.class.getName()).log(
					Level.SEVERE, null, ex);
		} catch (UnsupportedEncodingException ex) {
			Logger.getLogger(MessagePersistence.class.getName()).log(
					Level.SEVERE, null, ex);
		} finally {
			// Still closes the file when an unchecked exception leaves the try block; a second
			// close has no effect.
			if (writer != null)
				writer.close();
		}
		// This runs after the settings file is closed. It overwrites the file named by sim with a
		// simulation script that imports the compilation output comp.
		writeExperiment(sim, comp);
		return written;
	}

	/**
	 * Builds a script that adds comp's directory to sys.path and imports Root from comp's module.
	 * For comp "/p/out/model.py" it appends '/p/out' and runs "from model import Root"; simulation
	 * stops once time reaches 10.0.
	 */
	private static void writeExperiment(String sim, String comp) {
		String text;
		FileWriter fw = null;
		try {
			// Made absolute so getParent has a directory even when comp is a bare file name.
			File output = new File(comp).getAbsoluteFile();
			text = "from pypdevs.DEVS import *\n"
					+ "import sys\n"
					+ "sys.path.append('" + output.getParent().replace("\\", "/") + "')\n"
					+ "from " + output.getName().replaceFirst("\\.py$", "") + " import Root\n"
					+ "from pypdevs.simulator import Simulator\n"
					+ "def termination_condition(time, model):\n"
					+ "\ttime = time[0]\n"
					+ "\treturn time >= 10.0\n"
					+ "sim = Simulator(Root())\n" + "sim.setClassicDEVS()\n"
					+ "sim.setVerbose()\n"
					+ "sim.setTerminationCondition(termination_condition)\n"
					+ "sim.simulate()";
			File file = new File(sim);
			// Creates missing directories so the FileWriter can open the file.
			file.getParentFile().mkdirs();
			fw = new FileWriter(file);
			fw.write(text);
		} catch (IOException ex) {
			Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, null,
					ex);
		} finally {
			try {
				if (fw != null)
					fw.close();
			} catch (IOException ex) {
				Logger.getLogger(Settings.class.getName()).log(Level.SEVERE,
						null, ex);
			}
		}
	}

	/**
	 * line is the path recorded for the new component. Library components are taken out of
	 * components only for the duration of the write, so the settings file lists only project
	 * components.
	 */
	public void addAtomic(AtomicDEVS comp, String line) {
		components.add(line);
		File file = new File(line);
		allFiles.add(file);
		adevs.add(comp);
		componentsObjects.add(comp);
		ArrayList<String> buffer = new ArrayList<String>();
		for (Component c : componentsObjects) {
			// For each library component, removes the first entry equal to its name. With
			// components ["./a.adevs", "Lib"] and a library component named "Lib", only
			// "./a.adevs" is written.
			if (c.library != 0) {
				for (int i = 0; i < components.size(); i++) {
					if (components.get(i).equals(c.name)) {
						buffer.add(components.remove(i));
						break;
					}
				}
			}
		}
		write(new File(thisPath), name, components, compilationLocation,
				simulationSettings, libraryLocations);
		// Restored entries go to the end, so their position in the list changes.
		components.addAll(buffer);
	}

	/**
	 * Same steps as addAtomic, for a coupled component.
	 */
	public void addCoupled(CoupledDEVS comp, String line) {
		components.add(line);
		File file = new File(line);
		allFiles.add(file);
		cdevs.add(comp);
		componentsObjects.add(comp);
		ArrayList<String> buffer = new ArrayList<String>();
		for (Component c : componentsObjects) {
			if (c.library != 0) {
				for (int i = 0; i < components.size(); i++) {
					if (components.get(i).equals(c.name)) {
						buffer.add(components.remove(i));
						break;
					}
				}
			}
		}
		write(new File(thisPath), name, components, compilationLocation,
				simulationSettings, libraryLocations);
		components.addAll(buffer);
	}

	/**
	 * Same steps as addAtomic, for a message.
	 */
	public void addMessage(Message comp, String line) {
		components.add(line);
		File file = new File(line);
		allFiles.add(file);
		messages.add(comp);
		componentsObjects.add(comp);
		ArrayList<String> buffer = new ArrayList<String>();
		for (Component c : componentsObjects) {
			if (c.library != 0) {
				for (int i = 0; i < components.size(); i++) {
					if (components.get(i).equals(c.name)) {
						buffer.add(components.remove(i));
						break;
					}
				}
			}
		}
		write(new File(thisPath), name, components, compilationLocation,
				simulationSettings, libraryLocations);
		components.addAll(buffer);
	}

	/**
	 * Earlier lists are not cleared, so reading into a used instance adds to what it already
	 * holds.
	 */
	public void read(File file) {
		ArrayList<String> lines = Project.readFromFile(file);
		// Set before the null check, so even an unreadable file changes the shared directory.
		location = file.getParentFile().getPath();

		// Lines before the first header match no case below and are skipped.
		type = 0;
		// A file that cannot be read leaves the settings empty, without a name.
		if (lines == null)
			return;
		for (String line : lines) {
			treatLine(line);
		}
	}

	/**
	 * Headers are tested first with contains, so any line holding header text is taken as that
	 * header. Other lines go to the current section.
	 */
	private void treatLine(String line) {
		// Takes the text between the first '=' and the last ']', so "[name = Proj]" gives "Proj".
		if (line.contains("[name")) {
			name = line.substring(line.indexOf("=") + 1, line.lastIndexOf("]"))
					.trim();
			return;
		}
		if (line.contains("[DEVS components]")) {
			type = 1;
			return;
		}
		// This header leaves type unchanged, so the lines after it still go to the previous
		// section, where blank lines are ignored.
		if (line.contains("[root")) {
			findRoot(line.substring(line.indexOf("=") + 1, line.lastIndexOf("]"))
					.trim());
			return;
		}
		if (line.contains("[META]")) {
			type = 3;
			return;
		}
		if (line.contains("[compilation output]")) {
			type = 4;
			return;
		}
		if (line.contains("[simulation settings]")) {
			type = 5;
			return;
		}
		if (line.contains("[library location")) {
			type = 6;
			return;
		}

		switch (type) {
		case 1:
			readComponent(line);
			break;
		case 3:
			readMETA(line);
			break;
		case 4:
			if (line.trim().length() > 0) {
				compilationLocation = toAbsolutePath(line.trim());
			}
			break;
		case 5:
			if (line.trim().length() > 0) {
				simulationSettings = toAbsolutePath(line.trim());
			}
			break;
		case 6:
			if (line.trim().length() > 0)
				readLib(toAbsolutePath(line.trim()));
			break;

		}
	}

	/**
	 * Records the library path and adds its components to the per-type lists; components of any
	 * other type are dropped.
	 */
	private void readLib(String path) {
		libraryLocations.add(path);
		ArrayList<Component> comps = LibraryGetter.getComponents(new File(path));
		for (Component c : comps) {
			if (c instanceof AtomicDEVS) {
				adevs.add((AtomicDEVS) c);
				componentsObjects.add(c);
			} else if (c instanceof CoupledDEVS) {
				cdevs.add((CoupledDEVS) c);
				componentsObjects.add(c);
			}
			else if(c instanceof Message){
				messages.add((Message) c);
				componentsObjects.add(c);
			}
		}
	}

	private void readComponent(String line) {
		if (line.trim().length() == 0) {
			return;
		}
		// The type is chosen by the text after the last dot; lines with other extensions are
		// ignored. The line is stored as written, while its File is made absolute.
		String extension = line.substring(line.lastIndexOf(".") + 1);
		if (extension.equals("adevs")) {
			components.add(line);
			File file = new File(toAbsolutePath(line));
			allFiles.add(file);
			AtomicDEVS component = new AtomicDEVS(file);
			adevs.add(component);
			componentsObjects.add(component);
		} else if (extension.equals("cdevs")) {
			File file = new File(toAbsolutePath(line));
			allFiles.add(file);
			CoupledDEVS component = new CoupledDEVS(file);
			components.add(line);
			cdevs.add(component);
			componentsObjects.add(component);
		} else if (extension.equals("devsmessage")) {
			File file = new File(toAbsolutePath(line));
			allFiles.add(file);
			Message component = new Message(file);
			components.add(line);
			messages.add(component);
			componentsObjects.add(component);
		}
	}

	// Resolves a path relative to the settings file location; each extra
	// leading dot climbs one directory up.
	private String toAbsolutePath(String path) {
		// With location "/home/u/proj", "./a.adevs" has one dot and gives "/home/u/proj/a.adevs".
		// "../x/b.cdevs" has two, so the loop drops "proj" and gives "/home/u/x/b.cdevs".
		int count = 0;
		// The path must contain a character after its leading dots, or charAt fails on the empty
		// rest.
		while (path.charAt(0) == '.') {
			count++;
			path = path.substring(1);
		}
		String prePath = location;
		System.out.println(location);
		for (int i = 1; i < count; i++) {
			if (System.getProperty("os.name").startsWith("Windows"))
				prePath = prePath
						.substring(0, prePath.lastIndexOf("\\"));
			else
				prePath = prePath
						.substring(0, prePath.lastIndexOf("/"));

		}
		// Drops one leading '/' so the separator added below appears only once.
		if (path.charAt(0) == '/')
			path = path.substring(1);
		if (count != 0){
			if (System.getProperty("os.name").startsWith("Windows")){
				prePath = prePath + "\\" + path;
				prePath = prePath.replace("/", "\\");
			}
			else
				prePath = prePath + "/" + path;
			return prePath; }
		// Without leading dots the path is taken as absolute; on non-Windows the stripped '/' is
		// put back, so "/opt/lib" stays "/opt/lib".
		if (!System.getProperty("os.name").startsWith("Windows"))
			path = '/'+path;
		return path;
	}

	/**
	 * Reads the rest of the current zip entry and splits it on '\n'. A read error is logged and
	 * whatever was read is still returned. split drops trailing empty lines and leaves any '\r' at
	 * line ends.
	 */
	public static ArrayList<String> readFromZipInputStream(ZipInputStream zis) {
		ByteArrayOutputStream entry = new ByteArrayOutputStream();

		try {
			byte[] buffer = new byte[32768];
			int len;

			// read returns -1 at the end of the current entry, which ends the loop.
			while ((len = zis.read(buffer)) > 0) {
				entry.write(buffer, 0, len);
			}
		} catch (IOException ex) {
			Logger.getLogger(Project.class.getName()).log(Level.SEVERE, null,
					ex);
		}
		// The whole entry is decoded at once, so a character split between two reads stays whole.
		String buf = new String(entry.toByteArray(), StandardCharsets.UTF_8);
		String parts[] = buf.split("\n");
		ArrayList<String> result = new ArrayList<String>(Arrays.asList(parts));

		return result;

	}

	private void readMETA(String line) {

	}

	/**
	 * Name from the "[root = ...]" header; only findRoot writes it.
	 */
	private String rootname;

	private void findRoot(String rootName) {
		rootname = rootName;
	}

	public String getName() {
		return name;
	}

	public ArrayList<String> getComponents() {
		return components;
	}

	public ArrayList<Component> getComponentsObjects() {
		return componentsObjects;
	}

	public ArrayList<AtomicDEVS> getAdevs() {
		return adevs;
	}

	public ArrayList<CoupledDEVS> getCdevs() {
		return cdevs;
	}

	public ArrayList<Message> getMessages() {
		return messages;
	}

	public CoupledDEVS getRoot() {

		return root;
	}

	/**
	 * Builds a new list on each call: project files plus every library file name not containing
	 * ".libinfo". Changing the result does not affect allFiles.
	 */
	public ArrayList<File> getAllFiles() {
		ArrayList<File> ret = new ArrayList<File>();
		ret.addAll(allFiles);
		for (String s : libraryLocations) {
			for (String d : LibraryGetter.getFileNames(new File(s))) {
				if (!d.contains(".libinfo"))
					ret.add(new File(d));
			}
		}
		return ret;
	}

	/**
	 * Later reads and add calls append to the list given here.
	 */
	public void setAllFiles(ArrayList<File> allFiles) {
		this.allFiles = allFiles;
	}

	public String getCompilationLocation() {
		return compilationLocation;
	}

	public void setCompilationLocation(String compilationLocation) {
		this.compilationLocation = compilationLocation;
	}

	public String getSimulationSettings() {
		return simulationSettings;
	}

	public void setSimulationSettings(String simulationSettings) {
		this.simulationSettings = simulationSettings;
	}

	/**
	 * Static and shared by all instances; null until some read has run.
	 */
	public String getLocation() {
		return location;
	}



	/**
	 * Must be called before save or any add method, because new File with a null path throws
	 * NullPointerException.
	 */
	void setProjectLocation(String projectLocation) {
		thisPath = projectLocation;
	}

}
