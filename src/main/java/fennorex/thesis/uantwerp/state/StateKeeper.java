/*
 * Holds the project that is currently open and relays updates to the main window and error text to
 * the shared log.
 */
package fennorex.thesis.uantwerp.state;

import java.awt.Component;

import fennorex.thesis.uantwerp.gui.main.Log;
import fennorex.thesis.uantwerp.gui.main.MainFrame;
import fennorex.thesis.uantwerp.model.Project;

public class StateKeeper {
	
	private MainFrame view;
	private Project currentProject = null;
	
	public StateKeeper(Component creator) {
			// The creator must be a MainFrame; any other Component makes this cast throw
			// ClassCastException.
			this.view = (MainFrame) creator;
	}	
	
	public void setProject(Project root){
		this.currentProject = root;
		notifyViewProject();
	}
	
	/**
	 * Called after the current project is changed in place, so the main window can refresh through
	 * projectUpdated.
	 */
	public void updatedProject(){
		notifyViewProjectUpdated();
	}
	
	private void notifyViewProject(){
	}
	
	private void notifyViewProjectUpdated(){
		view.projectUpdated();
	}
	
	public Project getProject(){
		return currentProject;
	}

	public void printError(String error){
		Log.error(error);
	}
	
}
