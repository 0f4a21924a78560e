/*
 * Drives a real editor window on a copy of the example project and checks its tree, edit frame,
 * log, compiled output and graph windows. The tree is read through the file selector's model, in
 * which each child of the root is a category holding components as user objects. Buttons are found
 * by searching the window's containers, and graph windows are looked up by title among the open
 * frames, so close disposes every frame after each test to keep them from leaking into the next.
 */
package fennorex.thesis.uantwerp.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mxgraph.model.mxCell;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.view.mxGraph;

import fennorex.thesis.uantwerp.model.AtomicDEVS;
import fennorex.thesis.uantwerp.model.Project;

/**
 * Runs the editor on a copy of the example project; needs a display (xvfb-run).
 */
public class MainFrameTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MainFrame frame;

	/**
	 * Copies five files from the files folder, relative to the working directory, so the tests
	 * change only the copies.
	 */
	private File example() throws Exception {
		for (String name : new String[]{"Job.devsmessage", "Generator.adevs", "Processor.adevs", "Root.cdevs", "Example.devssettings"})
			Files.copy(new File("files", name).toPath(), new File(tmp.getRoot(), name).toPath());
		return new File(tmp.getRoot(), "Example.devssettings");
	}

	/**
	 * In the example, category 1 is coupled models, 2 atomic models and 3 messages.
	 */
	private DefaultMutableTreeNode category(int index) {
		return (DefaultMutableTreeNode) ((DefaultMutableTreeNode) frame.fileSelector.getModel().getRoot()).getChildAt(index);
	}

	private Object item(int category, int index) {
		return ((DefaultMutableTreeNode) category(category).getChildAt(index)).getUserObject();
	}

	/**
	 * Depth first through nested containers, returning the first button with the text or null.
	 */
	private JButton button(Container container, String text) {
		for (java.awt.Component c : container.getComponents()) {
			if (c instanceof JButton && ((JButton) c).getText().equals(text))
				return (JButton) c;
			JButton found = c instanceof Container ? button((Container) c, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The vertex labels, then each edge as "source -> target", of the graph window with the title
	 */
	private String graph(String title) {
		// Disposed frames are skipped; the graph component is taken as the first child of the
		// content pane.
		for (Frame f : Frame.getFrames())
			if (f.isDisplayable() && f.getTitle().equals(title)) {
				mxGraph graph = ((mxGraphComponent) ((JFrame) f).getContentPane().getComponent(0)).getGraph();
				ArrayList<Object> cells = new ArrayList<Object>();
				for (Object vertex : graph.getChildVertices(graph.getDefaultParent()))
					cells.add(((mxCell) vertex).getValue());
				for (Object edge : graph.getChildEdges(graph.getDefaultParent()))
					cells.add(((mxCell) edge).getSource().getValue() + " -> " + ((mxCell) edge).getTarget().getValue());
				return cells.toString();
			}
		// Returns a message instead of null so that a failed assertEquals names the missing
		// window.
		return "no window " + title;
	}

	@After
	public void close() {
		// the main frame and the graph windows
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	@Test
	public void openingAProjectFillsTheTree() throws Exception {
		frame = new MainFrame(new String[]{example().getPath()});

		assertEquals("Example", frame.fileSelector.getModel().getRoot().toString());
		assertEquals("Coupled DEVS", category(1).toString());
		assertEquals("Root", item(1, 0).toString());
		assertEquals("Atomic DEVS", category(2).toString());
		assertEquals("Generator", item(2, 0).toString());
		assertEquals("Processor", item(2, 1).toString());
		assertEquals("Message", category(3).toString());
		assertEquals("Job", item(3, 0).toString());
	}

	@Test
	public void showLibraryShowsLibraryComponentsThatCannotBeSaved() throws Exception {
		File settings = example();
		File lib = tmp.newFolder("lib");
		// Builds a one-entry zip library and appends a library location section to the settings
		// file.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(lib, "sinks.zip")))) {
			zip.putNextEntry(new ZipEntry("Sink.adevs"));
			zip.write("[name = Sink]\n\n[ports]\nIN: in\n".getBytes("UTF-8"));
		}
		Files.writeString(settings.toPath(), "\n[library location]\n./lib/sinks.zip\n", StandardOpenOption.APPEND);
		frame = new MainFrame(new String[]{settings.getPath()});
		assertEquals(2, category(2).getChildCount());

		// doClick fires the listener, which rebuilds the tree; the library's Sink becomes the
		// third atomic entry.
		frame.showLibraryItem.doClick();

		assertEquals(3, category(2).getChildCount());
		frame.itemSelected(item(2, 2));
		assertTrue(frame.editor.getText().startsWith("[name = Sink]"));
		frame.saveSelected();
		assertTrue(frame.log.getText().contains("Sink is part of a library and cannot be saved"));
		frame.showLibraryItem.doClick();
		assertEquals(2, category(2).getChildCount());
	}

	@Test
	public void savingEditedTextChangesTheComponentAndItsFile() throws Exception {
		frame = new MainFrame(new String[]{example().getPath()});
		AtomicDEVS processor = (AtomicDEVS) item(2, 1);
		frame.itemSelected(processor);
		assertTrue(frame.editor.getText().contains("[state parameters]\njobs = 0\n"));

		// Replacing "Processor" changes the name line, so saving renames the same object to
		// Worker.
		frame.editor.setText(frame.editor.getText().replace("jobs = 0", "jobs = 7").replace("Processor", "Worker"));
		frame.saveSelected();

		assertEquals("Worker", processor.getName());
		assertEquals("[jobs = 7]", processor.getParameters().toString());
		// The file keeps its old name; only its contents change.
		String saved = Files.readString(new File(tmp.getRoot(), "Processor.adevs").toPath());
		assertTrue(saved.startsWith("[name = Worker]"));
		assertTrue(saved.contains("jobs = 7"));
		assertEquals("Worker", item(2, 1).toString());

		// a file that cannot be written is reported
		new File(tmp.getRoot(), "Processor.adevs").delete();
		new File(tmp.getRoot(), "Processor.adevs").mkdir();
		frame.saveSelected();
		assertEquals("Worker could not be saved\n", frame.log.getText());
	}

	@Test
	public void newComponentIsWrittenAndListedInTheProject() throws Exception {
		File settings = example();
		frame = new MainFrame(new String[]{settings.getPath()});

		// No extension is given, so newComponent adds ".adevs".
		frame.newComponent(new File(tmp.getRoot(), "Queue"), "adevs");

		assertTrue(Files.readString(new File(tmp.getRoot(), "Queue.adevs").toPath()).startsWith("[name = Queue]"));
		// The settings file lists the new file after the example's Root.
		assertTrue(Files.readString(settings.toPath()).contains("./Root.cdevs\n./Queue.adevs\n"));
		assertEquals("Queue", item(2, 2).toString());
	}

	@Test
	public void compileWritesTheModule() throws Exception {
		frame = new MainFrame(new String[]{example().getPath()});

		frame.compile();

		String py = Files.readString(new File(tmp.getRoot(), "compiled/output.py").toPath());
		assertTrue(py.contains("class Job:"));
		assertTrue(py.contains("class Processor(AtomicDEVS):"));
		assertTrue(py.contains("class Root(CoupledDEVS):"));
	}

	@Test
	public void viewGraphDrawsComponentsAndConnectionsOrStatesAndTransitions() throws Exception {
		frame = new MainFrame(new String[]{example().getPath()});

		// Opens graphs for Root, Generator and Processor, each window titled with the model name.
		frame.itemSelected(item(1, 0));
		button(frame, "View graph").doClick();
		frame.itemSelected(item(2, 0));
		button(frame, "View graph").doClick();
		frame.itemSelected(item(2, 1));
		button(frame, "View graph").doClick();

		// Vertices come first in the order listed, then each edge as its source and target labels.
		assertEquals("[this.input, this.output, Generator: gen, Processor: proc, "
				+ "Generator: gen -> Processor: proc, Processor: proc -> this.output]", graph("Root"));
		assertEquals("[active, active -> active]", graph("Generator"));
		assertEquals("[idle, busy, busy -> idle, idle -> busy]", graph("Processor"));
	}

	@Test
	public void actionsWithoutAProjectLogAnError() {
		// No arguments, so no project is opened.
		frame = new MainFrame(new String[0]);

		frame.compile();
		// a settings file that cannot be read opens no project
		Project.newModel(new File(tmp.getRoot(), "missing.devssettings"), frame.state);
		frame.compile();

		// One message per compile call, both times with no project.
		assertEquals("No project is open\nNo project is open\n", frame.log.getText());
	}
}
