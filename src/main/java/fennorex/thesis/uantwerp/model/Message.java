/*
 * Parses a message type from text: a [name = ...] line sets its name and, after the [parameters]
 * header, every other non-blank line is stored trimmed as a parameter. It is built from a file,
 * from lines in memory, or empty for a path that save writes through MessagePersistence.
 */
package fennorex.thesis.uantwerp.model;

import java.io.File;
import java.util.ArrayList;

import fennorex.thesis.uantwerp.model.persistence.MessagePersistence;

public class Message extends Component
{
	private ArrayList<String> parameters;
	private MessagePersistence persistence;
	
	/**
	 * 0 until [parameters] is seen, then 1 for the rest of the read; both readers reset it.
	 */
	private int params;
	
	public Message(File file)
	{
		this.persistence = new MessagePersistence(file, this);
		this.name = "new Message";
		this.parameters = new ArrayList<String>();
		
		readFile(file);
	}
	
	/**
	 * No persistence object is created here, so save needs the File or String constructor.
	 */
	public Message(ArrayList<String> lines)
	{
		this.name = "new Message";
		this.parameters = new ArrayList<String>();
		
		readFile(lines);
	}
	
	public Message(String file)
	{
		this.persistence = new MessagePersistence(new File(file), this);
		this.name = "new Message";
		this.parameters = new ArrayList<String>();
	}

	public boolean save()
	{
		return persistence.persist();
	}
	
	private void readFile(File file)
	{
		this.params = 0;
		this.parameters.clear();
		
		ArrayList<String> lines = Project.readFromFile(file);
		if(lines == null)
			return;
		for(int i = 0; i < lines.size(); i++)
		{
			treatLine(lines.get(i));
		}
	}
	
	private void readFile(ArrayList<String> lines)
	{
		this.params = 0;
		this.parameters.clear();
		
		if(lines == null)
			return;
		for(int i = 0; i < lines.size(); i++)
		{
			treatLine(lines.get(i));
		}
	}

	/**
	 * Name lines are matched first in any position, so they are never stored as parameters.
	 */
	private void treatLine(String line)
	{
		// Ignore empty lines
		if (line.trim().length() > 0)
		{
			// Read name of model
			if (line.contains("[name"))
				this.name = line.substring(line.indexOf("=") + 1, line.lastIndexOf("]")).trim();
			else if(line.contains("[parameters]"))
			{
				params = 1;
			}
			else if(params == 1)
			{
				parameters.add(line.trim());
			}
		}
	}
	
	public ArrayList<String> getParameters()
	{
		return parameters;
	}

	public void setParameters(ArrayList<String> parameters)
	{
		this.parameters = parameters;
	}
	
	@Override
	public void setName(String name)
	{
		this.name = name;
	}
}
