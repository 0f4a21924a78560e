/*
 * Builds a Swing window that shows a coupled DEVS as a graph. It draws one vertex per component,
 * two fixed vertices for the model's own input and output, and one unlabeled edge per connection
 * string. Each connection endpoint is matched to a component vertex by the text before its first
 * dot. All insertions happen inside one model update, then a hierarchical layout is animated into
 * place before the frame is shown.
 */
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

import fennorex.thesis.uantwerp.model.CoupledDEVS;

/**
 * Class to view a coupled DEVS
 *
 */
public class CoupledDEVSGraph extends JFrame {
		
	/**
	 * Initialize the JFrame
	 * @param cdevs coupled DEVS to show
	 */
	public CoupledDEVSGraph(CoupledDEVS cdevs) {
		super(cdevs.getName());
		
		// create graph
		mxGraph graph = new mxGraph();
		Object parent = graph.getDefaultParent();

		graph.getModel().beginUpdate();
		try {
			ArrayList<ArrayList<Object>> objects = new ArrayList<ArrayList<Object>>();
			
			// create this.input and this.output
			Object inThis = graph.insertVertex(parent, null, "this.input", 0, 0, 60, 20,"ROUNDED;fillColor=red;fontColor=white");
			Object outThis = graph.insertVertex(parent, null, "this.output", 0, 0, 60, 20,"ROUNDED;fillColor=green;fontColor=white");
			
			// create components
			for (String c : cdevs.getComponents()) {
				ArrayList<Object> adder = new ArrayList<Object>();
				// The lookup key is the text starting two characters past the first colon, so "x:
				// gen" gives "gen", while the vertex label keeps the whole string.
				adder.add(c.substring(c.indexOf(":") + 2));
				adder.add(graph.insertVertex(parent, null, c, 100, 100, c.length()*6, 30));
				objects.add(adder);
			}
			
			// create connections between components
			for (String c : cdevs.getConnections()) {
				String from = c.substring(0, c.indexOf("->")).trim();
				String to = c.substring(c.indexOf("->") + 2, c.length()).trim();
				// For "gen.out -> proc.in", from becomes "gen" and to becomes "proc"; an endpoint
				// without a dot becomes empty and is bound below to the input or output vertex.
				if (from.contains("."))
					from = from.substring(0, from.indexOf("."));
				else
					from = "";
				if (to.contains("."))
					to = to.substring(0, to.indexOf("."));
				else
					to = "";
				Object f = null;
				Object t = null;
				if (!from.trim().isEmpty()) {
					for (ArrayList<Object> q : objects)
						if (q.get(0).equals(from)) {
							f = q.get(1);
							break;
						}
				}
				else f = inThis;
				if (!to.trim().isEmpty()) {
					for (ArrayList<Object> q : objects)
						if (q.get(0).equals(to)) {
							t = q.get(1);
							break;
						}
				}
				else t = outThis;
				graph.insertEdge(parent, null, "", f, t);
			}
		}
		finally {
			graph.getModel().endUpdate();
		}
		
		// scale and show graph
		mxGraphComponent graphComponent = new mxGraphComponent(graph);
		getContentPane().add(graphComponent);
		morphGraph(graph, graphComponent);

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setSize(800, 800);
		setVisible(true);
	}
	
	/**
	 * Align and morph the graph 
	 * @param graph graph
	 * @param graphComponent component
	 */
	private static void morphGraph(mxGraph graph, mxGraphComponent graphComponent) {
		mxIGraphLayout layout = new mxHierarchicalLayout(graph);
		// This update is closed only by the listener below, once the morphing animation reports
		// "done", so the layout and its animation are treated as one model change.
		graph.getModel().beginUpdate();
		try {
			layout.execute(graph.getDefaultParent());
		}
		finally {
			mxMorphing morph = new mxMorphing(graphComponent, 20, 1.5, 20);

			morph.addListener("done", new mxEventSource.mxIEventListener() {
				public void invoke(Object sender, mxEventObject evt) {
					graph.getModel().endUpdate();
				}
			});
			morph.startAnimation();
		}
	}
	
}
