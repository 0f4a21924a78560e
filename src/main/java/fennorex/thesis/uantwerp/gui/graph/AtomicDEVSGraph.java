package fennorex.thesis.uantwerp.gui.graph;

import com.mxgraph.layout.hierarchical.mxHierarchicalLayout;
import com.mxgraph.layout.mxIGraphLayout;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.util.mxMorphing;
import com.mxgraph.util.mxEventObject;
import com.mxgraph.util.mxEventSource;
import com.mxgraph.view.mxGraph;

import java.util.ArrayList;

import javax.swing.JFrame;

import fennorex.thesis.uantwerp.model.AtomicDEVS;

/**
 * Class to view an atomic DEVS
 *
 */
public class AtomicDEVSGraph extends JFrame {
	
	/**
	 * Each entry pairs a state name (index 0) with its graph vertex (index 1), so transitions can
	 * look up vertices by name.
	 */
	private ArrayList<ArrayList<Object>> objects;
	private AtomicDEVS adevs;
	
	/**
	 * Initialize the JFrame
	 * @param adevs atomic DEVS to show
	 */
	public AtomicDEVSGraph(AtomicDEVS adevs) {
		super(adevs.getName());
		this.adevs = adevs;
		
		// create graph
		mxGraph graph = new mxGraph();
		Object parent = graph.getDefaultParent();

		graph.getModel().beginUpdate();
		try {
			objects = new ArrayList<ArrayList<Object>>();
			
			// add states
			for (String c : adevs.getStates()) {
				// The starting-state marker is cut off so that the vertex name matches the plain
				// names used in transitions.
				if(c.contains(": starting state"))
					c = c.substring(0,c.indexOf(": starting state")).trim();
				ArrayList<Object> adder = new ArrayList<Object>();
				adder.add(c);
				// Every vertex starts at (100, 100) until the layout moves it. Width grows with
				// the label, for example 10 characters gives 60 px.
				adder.add(graph.insertVertex(parent, null, c, 100, 100, c.length()*6, 30));
				objects.add(adder);
			}
			// Transitions must be added after all states, because they resolve names through
			// objects.
			setupITs(graph, parent);
			setupETs(graph, parent);
		}
		finally {
			graph.getModel().endUpdate();
		}
		
		// make graph
		mxGraphComponent graphComponent = new mxGraphComponent(graph);
		getContentPane().add(graphComponent);
		morphGraph(graph, graphComponent);
		
		// show graph
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setSize(800, 800);
		setVisible(true);
	}

	/**
	 * Sets up the internal transitions
	 * @param graph graph to view all
	 * @param parent parent
	 */
	private void setupITs(mxGraph graph, Object parent) {
		String from = "";
		String to = "";
		Object f = null;
		Object t = null;
		// go over all internal transitions
		for (int i = 0; i < adevs.getITs().size(); i++) {
			// Transitions are read in groups of four entries: 0 is "from", 1 is "to", 2 adds the
			// edge, and 3 is ignored.
			if (i % 4 == 0) {
				// set "from" state
				from = adevs.getITs().get(i).get(0);
				// Keeps the text after the first ":" and the character after it, so "from: idle"
				// gives "idle".
				from = from.substring(from.indexOf(":") + 2).trim();
				for (ArrayList<Object> q : objects)
					if (q.get(0).equals(from)) {
						// If no state matches, f keeps the vertex from the previous group, or null
						// in the first group.
						f = q.get(1);
						break;
					}
			}
			else if (i % 4 == 1) {
				// set "to" state
				to = adevs.getITs().get(i).get(0);
				to = to.substring(to.indexOf(":") + 2).trim();
				for (ArrayList<Object> q : objects)
					if (q.get(0).equals(to)) {
						t = q.get(1);
						break;
					}
			}
			else if (i % 4 == 2) {
				// set edge
				graph.insertEdge(parent, null, "internal", f, t,"strokeColor=green;fontColor=green");
			}
		}
	}
	
	/**
	 * Sets up the external transitions
	 * @param graph graph to view all
	 * @param parent parent
	 */
	private void setupETs(mxGraph graph, Object parent) {
		String from = "";
		String to = "";
		Object f = null;
		Object t = null;
		// go over all external transitions
		for (int i = 0; i < adevs.getETs().size(); i++) {
			if (i % 4 == 0) {
				// set "from" state
				from = adevs.getETs().get(i).get(0);
				from = from.substring(from.indexOf(":") + 2).trim();
				for (ArrayList<Object> q : objects)
					if (q.get(0).equals(from)) {
						f = q.get(1);
						break;
					}
			}
			else if (i % 4 == 1) {
				// set "to" state
				to = adevs.getETs().get(i).get(0);
				to = to.substring(to.indexOf(":") + 2).trim();
				for (ArrayList<Object> q : objects)
					if (q.get(0).equals(to)) {
						t = q.get(1);
						break;
					}
			}
			else if (i % 4 == 2) {
				// set edge
				graph.insertEdge(parent, null, "external", f, t,"strokeColor=red;fontColor=red");
			}
			}
	}
	
	/**
	 * Align and morph the graph
	 * @param graph graph
	 * @param graphComponent component
	 */
	private static void morphGraph(mxGraph graph, mxGraphComponent graphComponent) {
		mxIGraphLayout layout = new mxHierarchicalLayout(graph);
		graph.getModel().beginUpdate();
		try {
			layout.execute(graph.getDefaultParent());
		}
		finally {
			// These arguments are 20 steps, an ease of 1.5 and a 20 ms delay between steps.
			mxMorphing morph = new mxMorphing(graphComponent, 20, 1.5, 20);

			// The update opened above is closed only when the animation reports "done", so the
			// model update stays open while the morph runs.
			morph.addListener("done", new mxEventSource.mxIEventListener() {
				public void invoke(Object sender, mxEventObject evt) {
					graph.getModel().endUpdate();
				}
			});
			morph.startAnimation();
		}
	}
	
}
