/*
 * Creates a project from a settings file and publishes it through a StateKeeper. The static
 * newModel and loadModel build a Project, whose constructor registers it with the keeper;
 * createForFile then stores the path, has Settings read the file and signals the keeper. loadModel
 * first asks the user to pick a .devssettings file in a dialog. readFromFile is the line reader
 * the model classes share.
 */
package fennorex.thesis.uantwerp.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import fennorex.thesis.uantwerp.state.StateKeeper;

public class Project
{
	String projectLocation;

	Settings settings;
	
	StateKeeper state;
	
	public static void newModel(File file, StateKeeper state)
	{
		Project loaded = new Project(state); // cannot initiate from outside class
		loaded.createForFile(file);		
	}
	
	public static void loadModel(Object caller, StateKeeper state)
	{
		Project loaded = new Project(state); // cannot initiate from outside class
		loaded.openProjectFile(caller);
	}
	
	/**
	 * Registration happens before Settings exists, so the keeper holds this project as soon as a
	 * factory runs.
	 */
	private Project(StateKeeper state)
	{
		this.state = state;
		state.setProject(this);
		this.settings = new Settings();
	}
	
	public void createForFile(File file)
	{
		projectLocation = file.getPath();
		settings.setProjectLocation(projectLocation);
		settings.read(file);
		
		this.state.updatedProject();
	}
	
	/**
	 * Open projectfile
	 * @param caller
	 */
	public void openProjectFile(Object caller)
	{
		//Create a file chooser
				final JFileChooser fc = new JFileChooser();
				
				fc.setAcceptAllFileFilterUsed(false);
				FileNameExtensionFilter filter = new FileNameExtensionFilter("DEVS Settings File",
				        "devssettings");
				fc.setFileFilter(filter);
				// The relative files directory resolves against the working directory; only an
				// approved choice loads anything.
				fc.setCurrentDirectory(new File("files"));
				
				//In response to a button click open file chooser:
				int returnVal = fc.showOpenDialog(null);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
				    File file = fc.getSelectedFile();
				    createForFile(file);
				}
	}
	
	public Settings getSettings()
	{
		return settings;
	}
	
	public static ArrayList<String> readFromFile(File file)
	{
		Scanner scanner;
		try
		{
			scanner = new Scanner(file);
		
			ArrayList<String> list = new ArrayList<String>();
			while (scanner.hasNextLine())
			{
				list.add(scanner.nextLine());
			}
			scanner.close();
			
			return list;
		}
		catch (FileNotFoundException ex)
		{
			// A missing file is logged and reported as null rather than thrown, so callers check
			// for null.
			Logger.getLogger(Project.class.getName()).log(Level.SEVERE, null,
					ex);
		}
		return null;
	}

}
