/*
 * Builds the editor window and routes user actions between the project tree, a text editor and the
 * log. Opening a project goes through Project and the StateKeeper, which calls projectUpdated to
 * rebuild the tree. Selecting a tree item writes that component through its persistence class and
 * loads the text into the editor. Saving parses the editor text into a fresh component of the same
 * kind, copies its parts onto the selected one, writes it and refreshes the tree. The selected
 * field is shared by itemSelected, saveSelected and viewGraph, and failures are reported through
 * state.printError, which ends up in the log area.
 */
package fennorex.thesis.uantwerp.gui.main;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileNameExtensionFilter;

import fennorex.thesis.uantwerp.compiler.FileGetter;
import fennorex.thesis.uantwerp.compiler.PyPDEVSCreator;
import fennorex.thesis.uantwerp.gui.graph.AtomicDEVSGraph;
import fennorex.thesis.uantwerp.gui.graph.CoupledDEVSGraph;
import fennorex.thesis.uantwerp.model.AtomicDEVS;
import fennorex.thesis.uantwerp.model.Component;
import fennorex.thesis.uantwerp.model.CoupledDEVS;
import fennorex.thesis.uantwerp.model.Message;
import fennorex.thesis.uantwerp.model.Project;
import fennorex.thesis.uantwerp.model.Settings;
import fennorex.thesis.uantwerp.model.persistence.AtomicDEVSPersistence;
import fennorex.thesis.uantwerp.model.persistence.CoupledDEVSPersistence;
import fennorex.thesis.uantwerp.model.persistence.MessagePersistence;
import fennorex.thesis.uantwerp.state.StateKeeper;

/**
 * The editor's window: the project tree on the left, the edit frame on the right and the log
 * below
 */
public class MainFrame extends JFrame{
	
	/**
	 * Holds the open project, which is null until one is read; projectOpen checks this before any
	 * project action.
	 */
	StateKeeper state;
	FileSelector fileSelector;
	JTextArea editor;
	Log log;
	/**
	 * Kept as a field so its state can be read in the listener and toggled by tests.
	 */
	JCheckBoxMenuItem showLibraryItem;
	/**
	 * Mirrors the check box and is passed on every tree rebuild, so library components stay hidden
	 * until the item is ticked.
	 */
	boolean showLibrary = false;
	/**
	 * The component last chosen in the tree; null until then, in which case saveSelected returns
	 * early and viewGraph does nothing.
	 */
	Component selected;
	
	/**
	 * Start the editor
	 * @param args optional path of a .devssettings project to open
	 */
	public static void main(String[] args){
		// Builds the window on the Swing event thread.
		EventQueue.invokeLater(() -> new MainFrame(args));
	}
	
	/**
	 * Constructs and shows the window
	 * @param args optional path of a .devssettings project to open
	 */
	public MainFrame(String[] args){
		super("PythonPDEVS editor");
		state = new StateKeeper(this);
		fileSelector = new FileSelector(this);
		editor = new JTextArea();
		// Constructing a Log registers it as the static target of Log.error, so the newest
		// window's log receives those messages.
		log = new Log();
		
		// the edit frame: the text of the selected component with its actions
		JPanel editFrame = new JPanel(new BorderLayout());
		JPanel buttons = new JPanel();
		JButton save = new JButton("Save");
		save.addActionListener(e -> saveSelected());
		buttons.add(save);
		JButton graph = new JButton("View graph");
		graph.addActionListener(e -> viewGraph());
		buttons.add(graph);
		editFrame.add(buttons, BorderLayout.NORTH);
		editFrame.add(new JScrollPane(editor), BorderLayout.CENTER);
		
		// Tree on the left at 250 pixels, edit frame on the right.
		JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(fileSelector), editFrame);
		top.setDividerLocation(250);
		// Log pane below the tree and the edit frame, with the divider at 450 pixels.
		JSplitPane all = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, new JScrollPane(log));
		all.setDividerLocation(450);
		getContentPane().add(all);
		setJMenuBar(createMenu());
		
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(1000, 600);
		setVisible(true);
		
		// The project is opened only after the file selector exists, because reading it ends in
		// projectUpdated, which rebuilds that selector's tree.
		if (args.length > 0)
			Project.newModel(new File(args[0]).getAbsoluteFile(), state);
	}
	
	private JMenuBar createMenu(){
		JMenuBar bar = new JMenuBar();
		JMenu project = new JMenu("Project");
		addItem(project, "Open project...", () -> Project.loadModel(this, state));
		addItem(project, "Save project", () -> {
			// projectOpen already logs "No project is open", so only a failed save of an open
			// project adds the second message.
			if (projectOpen() && !state.getProject().getSettings().save())
				state.printError("The project could not be saved");
		});
		addItem(project, "Compile", () -> compile());
		showLibraryItem = new JCheckBoxMenuItem("Show library");
		// Each toggle rebuilds the tree at once with or without the library components.
		showLibraryItem.addActionListener(e -> {
			showLibrary = showLibraryItem.isSelected();
			projectUpdated();
		});
		project.add(showLibraryItem);
		bar.add(project);
		
		JMenu newMenu = new JMenu("New");
		addItem(newMenu, "New atomic DEVS...", () -> chooseNewComponent(FileGetter.atomicExtension));
		addItem(newMenu, "New coupled DEVS...", () -> chooseNewComponent(FileGetter.coupledExtension));
		addItem(newMenu, "New message...", () -> chooseNewComponent(FileGetter.messageExtension));
		bar.add(newMenu);
		return bar;
	}
	
	private void addItem(JMenu menu, String text, Runnable action){
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(e -> action.run());
		menu.add(item);
	}
	
	/**
	 * Reports through the state when no project is open
	 * @return whether a project is open
	 */
	private boolean projectOpen(){
		// A project that is null and one whose settings have no name both count as not open; a
		// settings file that cannot be read leads to this case.
		if (state.getProject() == null || state.getProject().getSettings().getName() == null) {
			state.printError("No project is open");
			return false;
		}
		return true;
	}
	
	/**
	 * Called by the state after a project is read
	 */
	public void projectUpdated(){
		fileSelector.update(state.getProject(), showLibrary);
	}
	
	/**
	 * Show the item in the edit frame as text in its file format
	 * @param o the item selected in the tree
	 */
	public void itemSelected(Object o){
		// category labels are not components
		if (!(o instanceof Component))
			return;
		// Set before the text is written, so Save and View graph act on this component even if
		// writing the text fails.
		selected = (Component) o;
		try {
			// The editor shows exactly what the persistence class writes, so the text has the same
			// format that saveSelected parses back.
			File text = File.createTempFile("component", ".txt");
			if (o instanceof AtomicDEVS)
				new AtomicDEVSPersistence(text, (AtomicDEVS) o).persist();
			else if (o instanceof CoupledDEVS)
				new CoupledDEVSPersistence(text, (CoupledDEVS) o).persist();
			else if (o instanceof Message)
				new MessagePersistence(text, (Message) o).persist();
			// setCaretPosition(0) scrolls the editor back to the first line.
			editor.setText(String.join("\n", Project.readFromFile(text)));
			editor.setCaretPosition(0);
			text.delete();
		} catch (IOException e) {
			state.printError(e.toString());
		}
	}
	
	/**
	 * Parse the text of the edit frame into the selected component and save it
	 */
	void saveSelected(){
		if (selected == null)
			return;
		// A nonzero library mark (1 or 2) means the component comes from a library, so it is
		// refused rather than written.
		if (selected.isLibary() != 0) {
			state.printError(selected.getName() + " is part of a library and cannot be saved");
			return;
		}
		// String.split drops trailing empty strings, so "a\n\nb\n\n" gives ["a", "", "b"]: blank
		// lines inside are kept, trailing ones are lost.
		ArrayList<String> lines = new ArrayList<String>(Arrays.asList(editor.getText().split("\n")));
		boolean saved = false;
		// The text is parsed into a new object and its parts copied onto the existing one, so the
		// tree and the project's settings keep pointing at the same object, now changed.
		if (selected instanceof AtomicDEVS) {
			AtomicDEVS read = new AtomicDEVS(lines);
			AtomicDEVS model = (AtomicDEVS) selected;
			model.setName(read.getName());
			model.setParameters(read.getParameters());
			model.setPorts(read.getPorts());
			model.setStates(read.getStates());
			model.setTAs(read.getTAs());
			model.setOFs(read.getOFs());
			model.setITs(read.getITs());
			model.setETs(read.getETs());
			saved = model.save();
		} else if (selected instanceof CoupledDEVS) {
			CoupledDEVS read = new CoupledDEVS(lines);
			CoupledDEVS model = (CoupledDEVS) selected;
			model.setName(read.getName());
			model.setParameters(read.getParameters());
			model.setComponents(read.getComponents());
			model.setPorts(read.getPorts());
			model.setConnections(read.getConnections());
			model.setTransferFunctions(read.getTransferFunctions());
			model.setPriorities(read.getPriorities());
			saved = model.save();
		} else if (selected instanceof Message) {
			Message read = new Message(lines);
			Message model = (Message) selected;
			model.setName(read.getName());
			model.setParameters(read.getParameters());
			saved = model.save();
		}
		// The tree is rebuilt even after a failed write, so a renamed component shows its new
		// name.
		if (!saved)
			state.printError(selected.getName() + " could not be saved");
		projectUpdated();
	}
	
	/**
	 * Messages have no graph and a null selection matches neither branch; each graph constructor
	 * opens its own window.
	 */
	private void viewGraph(){
		if (selected instanceof AtomicDEVS)
			new AtomicDEVSGraph((AtomicDEVS) selected);
		else if (selected instanceof CoupledDEVS)
			new CoupledDEVSGraph((CoupledDEVS) selected);
	}
	
	/**
	 * Compile the project's files and libraries to its compilation output
	 */
	void compile(){
		if (!projectOpen())
			return;
		Settings settings = state.getProject().getSettings();
		// Compiles the project's files together with its library files into the single compilation
		// output, such as compiled/output.py in the tests.
		new PyPDEVSCreator(settings.getCompilationLocation()).create(settings.getAllFiles());
	}
	
	private void chooseNewComponent(String extension){
		if (!projectOpen())
			return;
		// The dialog starts in the project's folder and filters on the one extension of the
		// requested component type.
		JFileChooser fc = new JFileChooser(new File(state.getProject().getSettings().getLocation()));
		fc.setFileFilter(new FileNameExtensionFilter(extension, extension));
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
			newComponent(fc.getSelectedFile(), extension);
	}
	
	/**
	 * Create a component, save it and add it to the project
	 * @param file the chosen file
	 * @param extension the file extension of the component's type
	 */
	void newComponent(File file, String extension){
		// Precondition: a project is open, since the settings are read below; chooseNewComponent
		// checks this first.
		String path = file.getAbsolutePath();
		// The extension is added when missing, so "Queue" with "adevs" becomes "Queue.adevs" and
		// the component name is "Queue".
		if (!path.endsWith("." + extension))
			path += "." + extension;
		String name = new File(path).getName();
		// The file name always contains a dot here, because the path ends with "." plus the
		// extension, so lastIndexOf never returns -1.
		name = name.substring(0, name.lastIndexOf("."));
		Settings settings = state.getProject().getSettings();
		boolean saved;
		// Any extension other than the atomic and coupled ones creates a message.
		if (extension.equals(FileGetter.atomicExtension)) {
			AtomicDEVS model = new AtomicDEVS(path);
			model.setName(name);
			saved = model.save();
			// The component is registered with the path chosen above; the tree refresh at the end
			// then lists it.
			settings.addAtomic(model, path);
		} else if (extension.equals(FileGetter.coupledExtension)) {
			CoupledDEVS model = new CoupledDEVS(path);
			model.setName(name);
			saved = model.save();
			settings.addCoupled(model, path);
		} else {
			Message model = new Message(path);
			model.setName(name);
			saved = model.save();
			settings.addMessage(model, path);
		}
		if (!saved)
			state.printError(name + " could not be saved");
		projectUpdated();
	}
}
