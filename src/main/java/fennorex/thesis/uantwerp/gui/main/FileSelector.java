package fennorex.thesis.uantwerp.gui.main;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import fennorex.thesis.uantwerp.model.AtomicDEVS;
import fennorex.thesis.uantwerp.model.Component;
import fennorex.thesis.uantwerp.model.CoupledDEVS;
import fennorex.thesis.uantwerp.model.Message;
import fennorex.thesis.uantwerp.model.Project;

/**
 * Class to show the tree with selectable files/items to edit;
 * also responsible for the double-click which selects the file
 */
public class FileSelector extends JTree{
	
	/**
	 * This holds the same object as this, so the anonymous listener below can reach the tree.
	 */
	JTree tree;
	Object lastSelected;
	MainFrame parent;
	
	/**
	 * Constructs the tree-object
	 * @param parent the mainframe, to send the selected item/file to
	 */
	public FileSelector(MainFrame parent){
		super();
		this.parent = parent;
		
		// construct empty tree
		DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode("Empty project");
		DefaultTreeModel dtm = new DefaultTreeModel(dmtn);
		setModel(dtm);
		tree = this;
		
		// add listener to listen to the double-clicks, and send this to the mainframe
		addMouseListener(new MouseAdapter() {
		    @Override
		    public void mousePressed(MouseEvent e) {
		        // The selection is read on every press, but an item is forwarded only on a double
		        // click. Category nodes forward their label String as the user object.
		        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		        if(node == null) return;
		        if (e.getClickCount() == 2) {
		        	lastSelected = node.getUserObject(); 
		            FileSelector.this.show(lastSelected);
		        }
		    }
		});
	}
	
	/**
	 * Show the item in the edit-frame of the mainframe
	 * @param o the object to show
	 */
	private void show (Object o){
		parent.itemSelected(o);
	}
	
	public void valueChanged(TreeSelectionEvent e) {
		//nothing to do here	
	}
	
	/**
	 * Check whether a project exists at the given location
	 * @param fileName location of the project
	 * @return always true for now
	 */
	private boolean containsProject(String fileName){
		//TODO
		return true;
	}
	
	/**
	 * update the tree/selector according to the new project
	 * @param newProject the project to show
	 * @param showLibrary whether library items are shown
	 */
	public void update(Project newProject, boolean showLibrary){	
		// The current tree is left unchanged when the project, its settings or its name is
		// missing.
		if(newProject == null) return;
		if (newProject.getSettings() == null) return;
		if(newProject.getSettings().getName() == null) return;
		
		DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(newProject.getSettings().getName());
		createNodes(dmtn, newProject, showLibrary);
		DefaultTreeModel dtm = new DefaultTreeModel(dmtn);
		// A new model replaces the old one, so the whole tree is rebuilt on each call.
		this.setModel(dtm);
	}
	
	/**
	 * Builds a project-name node and three category nodes. Objects of any other type are skipped.
	 */
	private void createNodes(DefaultMutableTreeNode top, Project project, boolean showLibrary) {
		DefaultMutableTreeNode settings = null;
		DefaultMutableTreeNode coupledNode = null;
		DefaultMutableTreeNode atomicNode  = null;
		DefaultMutableTreeNode messageNode  = null;
		DefaultMutableTreeNode model = null;

		// create the tree
	    settings  = new DefaultMutableTreeNode(project.getSettings().getName());
	    top.add(settings);
	    
	    coupledNode = new DefaultMutableTreeNode("Coupled DEVS");
		top.add(coupledNode);
	    atomicNode = new DefaultMutableTreeNode("Atomic DEVS");
		top.add(atomicNode);
	    messageNode = new DefaultMutableTreeNode("Message");
		top.add(messageNode);
		
		for (Component o : project.getSettings().getComponentsObjects()) {
			if(o instanceof CoupledDEVS){
				// Items whose isLibary() returns 2 are hidden unless showLibrary is set. The same
				// rule applies to every type.
				if(!showLibrary && o.isLibary() == 2)
					continue;
				model = new DefaultMutableTreeNode(o);
				coupledNode.add(model);
			}
			else if(o instanceof AtomicDEVS){
				if(!showLibrary && o.isLibary() == 2)
					continue;
				model = new DefaultMutableTreeNode(o);
				atomicNode.add(model);
			}
			else if(o instanceof Message){
				if(!showLibrary && o.isLibary() == 2)
					continue;
				model = new DefaultMutableTreeNode(o);
				messageNode.add(model);
			}
		}
	}
}
