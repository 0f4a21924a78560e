/*
 * Tests reading and saving project settings and reading libraries from a zip archive. The helper
 * writes a Ping message and a settings file whose paths are relative to the project folder, and
 * read sets the project location before reading so those paths resolve against that folder. The
 * first test checks that saving writes the relative paths back and also writes the experiment
 * script; the second checks the component order and library marks, the files handed to the
 * compiler, and the compiled result.
 */
package fennorex.thesis.uantwerp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fennorex.thesis.uantwerp.compiler.PyPDEVSCreator;

public class SettingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String SINK = "[name = Sink]\n\n[ports]\nIN: in\n\n[states]\nwaiting: starting state\n"
			+ "\n[time advance]\nwaiting: { return INFINITY }\n";
	static final String SINKS = "[name = Sinks]\n\n[components]\nSink: s\n\n[ports]\nIN: in\n\n"
			+ "[connections]\nin -> s.in\n";

	/**
	 * The library text is appended as an extra section at the end of the settings file.
	 */
	private File project(String library) throws Exception {
		File dir = tmp.getRoot();
		Files.writeString(new File(dir, "Ping.devsmessage").toPath(), "[name = Ping]\n\n[parameters]\nvalue\n");
		File file = new File(dir, "demo.devssettings");
		Files.writeString(file.toPath(), "[name = demo]\n\n[DEVS components]\n./Ping.devsmessage\n\n"
				+ "[root = Root]\n\n[compilation output]\n./compiled/output.py\n\n"
				+ "[simulation settings]\n./compiled/experiment.py\n" + library);
		return file;
	}

	private Settings read(File file) {
		Settings settings = new Settings();
		settings.setProjectLocation(file.getPath());
		settings.read(file);
		return settings;
	}

	@Test
	public void savedProjectKeepsRelativePathsAndWritesTheExperimentInIt() throws Exception {
		File file = project("");
		File dir = tmp.getRoot();
		Settings settings = read(file);
		// Relative entries come back as paths inside the project folder.
		assertEquals(new File(dir, "compiled/output.py").getPath(), settings.getCompilationLocation());
		assertEquals(new File(dir, "compiled/experiment.py").getPath(), settings.getSimulationSettings());

		settings.save();

		String saved = Files.readString(file.toPath());
		assertTrue(saved.contains("[compilation output]\n./compiled/output.py\n"));
		assertTrue(saved.contains("[simulation settings]\n./compiled/experiment.py\n"));
		assertTrue(saved.contains("[DEVS components]\n./Ping.devsmessage\n"));
		String experiment = Files.readString(new File(dir, "compiled/experiment.py").toPath());
		// The experiment script adds the compiled folder to the Python path and imports the root
		// model from output.
		assertTrue(experiment.contains("sys.path.append('" + new File(dir, "compiled").getAbsolutePath() + "')\nfrom output import Root\n"));
		assertEquals(settings.getCompilationLocation(), read(file).getCompilationLocation());

		// a folder cannot be written as the settings file
		settings.setProjectLocation(dir.getPath());
		assertFalse(settings.save());
	}

	@Test
	public void libraryArchiveIsReadWholeAndCompiledFromItsFolder() throws Exception {
		// s0 plus s1 to s2999 gives 3000 states, enough that a partial read of the archive entry
		// would lose some.
		StringBuilder big = new StringBuilder("[name = Big]\n\n[states]\ns0: starting state\n");
		for (int i = 1; i < 3000; i++)
			big.append("s").append(i).append("\n");
		File lib = tmp.newFolder("lib");
		// The libinfo entry names Sinks.cdevs as the library's root; it does not count as a
		// component.
		String[][] entries = {{"Sink.adevs", SINK}, {"Sinks.cdevs", SINKS}, {"Big.adevs", big.toString()},
				{"sinks.libinfo", "[root = Sinks.cdevs]\n"}};
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(lib, "sinks.zip")))) {
			for (String[] entry : entries) {
				zip.putNextEntry(new ZipEntry(entry[0]));
				zip.write(entry[1].getBytes("UTF-8"));
				// a library's files are compiled from the archive's folder
				Files.writeString(new File(lib, entry[0]).toPath(), entry[1]);
			}
		}
		Settings settings = read(project("\n[library location]\n./lib/sinks.zip\n"));

		ArrayList<Component> components = settings.getComponentsObjects();
		assertEquals(4, components.size());
		// Order: project Ping (mark 0), library Sink (2), root Sinks (1), then Big.
		assertEquals(0, components.get(0).isLibary());
		assertEquals("Sink", components.get(1).getName());
		assertEquals(2, components.get(1).isLibary());
		assertEquals("Sinks", components.get(2).getName());
		assertEquals(1, components.get(2).isLibary());
		assertEquals(3000, ((AtomicDEVS) components.get(3)).getStates().size());

		ArrayList<File> files = settings.getAllFiles();
		assertEquals(4, files.size());
		// Library files are given as paths in the archive's folder, not inside the zip.
		assertEquals(new File(lib, "Sink.adevs").getPath(), files.get(1).getPath());
		assertEquals(new File(lib, "Big.adevs").getPath(), files.get(3).getPath());

		new PyPDEVSCreator(settings.getCompilationLocation()).create(files);
		String py = Files.readString(new File(settings.getCompilationLocation()).toPath());
		assertTrue(py.contains("class Ping:"));
		assertTrue(py.contains("class Sink(AtomicDEVS):"));
		assertTrue(py.contains("class Sinks(CoupledDEVS):"));
		assertTrue(py.contains("class Big(AtomicDEVS):"));
	}
}
