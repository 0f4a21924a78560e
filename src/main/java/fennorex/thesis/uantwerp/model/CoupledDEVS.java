/*
 * Parses a coupled DEVS model from sectioned text: header lines such as [components], [ports],
 * [connections], [parameters] and [priorities] set the type field, and each later non-blank line
 * is trimmed into that section's list, so a line's meaning depends on the last header seen. A line
 * containing "transfer function {" opens a block that handleTF follows across calls by brace
 * balance and tab depth, then hands parsing back to connections. Instances come from a file, from
 * lines in memory, or empty for a path that save writes through CoupledDEVSPersistence.
 */
package fennorex.thesis.uantwerp.model;

import java.io.File;
import java.util.ArrayList;

import fennorex.thesis.uantwerp.model.persistence.CoupledDEVSPersistence;

public class CoupledDEVS extends DEVS
{
	/**
	 * Each holds its section's trimmed, non-blank lines in file order.
	 */
	private ArrayList<String> components;
	private ArrayList<String> ports;
	private ArrayList<String> connections;
	private ArrayList<String> priorities;
	
	private ArrayList<String> parameters;
	/**
	 * One list per transfer function: item 0 is the connection it follows, then its body lines
	 * with tabs made relative to the block's baseline.
	 */
	private ArrayList<ArrayList<String>> transferFunctions;
	
	private CoupledDEVSPersistence persistence;
	
	/**
	 * 1 while a transfer function block is open, 0 otherwise; this tells handleTF an opening line
	 * from a continuation.
	 */
	private int tf_number;
	private boolean isRoot;
	
	/**
	 * 0 before any header, then 1 components, 2 ports, 3 connections, 4 parameters, 5 priorities,
	 * 6 transfer function.
	 */
	private int type;
	
	/* Output-transfer function */
	int lowestnumbertabs;
	/**
	 * When this brace balance returns to 0 the block closes; the tab baseline above stays
	 * Integer.MAX_VALUE until a body line fixes it.
	 */
	int numberaccolades; // 1 for {, -1 for }
	
	public ArrayList<String> getPriorities()
	{
		return priorities;
	}

	public void setPriorities(ArrayList<String> priorities)
	{
		this.priorities = priorities;
	}
	
	public ArrayList<String> getParameters()
	{
		return parameters;
	}
	
	public void setParameters(ArrayList<String> parameters)
	{
		this.parameters = parameters;
	}
	
	public ArrayList<ArrayList<String>> getTransferFunctions()
	{
		return transferFunctions;
	}
	
	public void setTransferFunctions(
			ArrayList<ArrayList<String>> transferFunctions)
	{
		this.transferFunctions = transferFunctions;
	}

	public ArrayList<String> getComponents()
	{
		return components;
	}
	
	public void setComponents(ArrayList<String> components)
	{
		this.components = components;
	}
	
	public ArrayList<String> getPorts()
	{
		return ports;
	}
	
	public void setPorts(ArrayList<String> ports)
	{
		this.ports = ports;
	}
	
	public ArrayList<String> getConnections()
	{
		return connections;
	}
	
	public void setConnections(ArrayList<String> connections)
	{
		this.connections = connections;
	}
	
	public boolean isIsRoot()
	{
		return isRoot;
	}
	
	public void setIsRoot(boolean isRoot)
	{
		this.isRoot = isRoot;
	}
	
	public boolean save()
	{
		return persistence.persist();
	}
	
	public CoupledDEVS(File file)
	{
		this.name = "new CoupledDEVS";
		this.components = new ArrayList<String>();
		this.ports = new ArrayList<String>();
		this.connections = new ArrayList<String>();
		this.priorities = new ArrayList<String>();
		this.parameters = new ArrayList<String>();
		this.transferFunctions = new ArrayList<ArrayList<String>>();
		this.persistence = new CoupledDEVSPersistence(file, this);
		
		readFile(file);
	}
	
	/**
	 * No persistence object is created here, so save needs an instance from the File or String
	 * constructor.
	 */
	public CoupledDEVS(ArrayList<String> lines)
	{
		this.name = "new CoupledDEVS";
		this.components = new ArrayList<String>();
		this.ports = new ArrayList<String>();
		this.connections = new ArrayList<String>();
		this.priorities = new ArrayList<String>();
		this.parameters = new ArrayList<String>();
		this.transferFunctions = new ArrayList<ArrayList<String>>();
		
		readFile(lines);
	}
	
	public CoupledDEVS(String file)
	{
		this.name = "new CoupledDEVS";
		this.components = new ArrayList<String>();
		this.ports = new ArrayList<String>();
		this.connections = new ArrayList<String>();
		this.priorities = new ArrayList<String>();
		this.parameters = new ArrayList<String>();
		this.transferFunctions = new ArrayList<ArrayList<String>>();
		this.persistence = new CoupledDEVSPersistence(new File(file), this);
	}
	
	public void setRoot(boolean root)
	{
		this.isRoot = root;
	}
	
	private void readFile(File file)
	{
		this.type = 0;
		this.components.clear();
		this.ports.clear();
		this.connections.clear();
		this.priorities.clear();
		this.parameters.clear();
		this.transferFunctions.clear();
		
		// A missing file yields null after the lists were cleared, leaving the model empty but
		// with its current name.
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
		this.type = 0;
		this.components.clear();
		this.ports.clear();
		this.connections.clear();
		this.priorities.clear();
		this.parameters.clear();
		this.transferFunctions.clear();
		
		if(lines == null)
			return;
		for(int i = 0; i < lines.size(); i++)
		{
			treatLine(lines.get(i));
		}
	}
	
	private void treatLine(String line)
	{
		// Header checks run before the section dispatch, so a line with a header marker switches
		// section and is never stored as data.
		if(line.contains("[name"))
		{
			this.name = line.substring(line.indexOf("=")+1, line.lastIndexOf("]")).trim();
		}
		else if(line.contains("[components]"))
			this.type = 1;
		else if(line.contains("[ports]"))
			this.type = 2;
		else if(line.contains("[connections]"))
			this.type = 3;
		else if(line.contains("[parameters]"))
			this.type = 4;
		else if(line.contains("[priorities]"))
			this.type = 5;
		else if(line.contains("transfer function {"))
		{
			this.type = 6;
			handleTF(line);
		}
		else
		{
			switch (type)
			{
				case 1:
					handleComponent(line);
					break;
				case 2:
					handlePort(line);
					break;
				case 3:
					handleConnection(line);
					break;
				case 4:
					handleParameter(line);
					break;
				case 5:
					handlePriority(line);
					break;
				case 6:
					handleTF(line);
					break;
				default:
					break;
			}
		}
	}
	
	private void handleComponent(String line)
	{
		if(line.trim().length() == 0)
			return;
		components.add(line.trim());
	}
	
	private void handlePort(String line)
	{
		if(line.trim().length() == 0)
			return;
		ports.add(line.trim());
	}
	
	private void handleConnection(String line)
	{
		if(line.trim().length() == 0)
			return;
		connections.add(line.trim());
	}
	
	private void handleParameter(String line)
	{
		if(line.trim().length() == 0)
			return;
		parameters.add(line.trim());
	}
	
	private void handlePriority(String line)
	{
		if(line.trim().length() == 0)
			return;
		priorities.add(line.trim());
	}
	
	/**
	 * Counts the characters removed by deleting every occurrence; for these one-character needles
	 * that is the count anywhere in the line, not just the leading tabs.
	 */
	private int count(String line, String needle)
	{
		return line.length() - line.replace(needle, "").length();
	}
	
	private void handleTF(String line)
	{
		if(line.trim().length() == 0)
			return;
		
		// Opening line: seeds a new list with the latest connection, so a connection line must
		// precede the block.
		if(tf_number == 0)
		{
			this.lowestnumbertabs = Integer.MAX_VALUE;
			tf_number = 1;
			transferFunctions.add(new ArrayList<String>());
			// when new tf, first add the last connection (which will be first item in list)
			// we also set the number of accolades
			transferFunctions.get(transferFunctions.size()-1).add(this.connections.get(this.connections.size()-1));
			
			numberaccolades = count(line, "{");
			numberaccolades -= count(line, "}");
			
			if(line.trim().indexOf("{") == line.trim().length()-1) // the next line will be the first line for this list, so we continue
				return;
			
			// lowestnumber of tabs count
			if(line.substring(line.indexOf("{")+1).contains("\t"))
			{
				// Body text on the opening line takes the whole line's tab count as the baseline,
				// and that many tabs also prefix the stored text.
				lowestnumbertabs = count(line, "\t");
			}
			else
			{
				lowestnumbertabs = 0;
			}
				
			String indented = "";
			for(int i = 0; i < lowestnumbertabs; i++)
			{
				indented += "\t";
			}
			indented += line.substring(line.indexOf("{")+1).trim();
			
			// if accolades is 0 and the line contains }, remove it and add line
			// again
			if(numberaccolades == 0)
			{
				// Closed on the same line: reversing, dropping the first } and reversing back
				// removes only the last brace, so "transfer function { y = 1 }" stores "y = 1 ".
				String reversed = new StringBuilder(indented).reverse().toString();
				reversed = reversed.replaceFirst("}", "");
				indented = new StringBuilder(reversed).reverse().toString();
			}
			
			if(indented.trim().length() > 0)
				transferFunctions.get(transferFunctions.size()-1).add(indented);
			
			
			if(numberaccolades == 0)
				tf_number = 0;
		}
		else
		{
			numberaccolades += count(line, "{");
			numberaccolades -= count(line, "}");

			// After a bare opening line, the first body line fixes the baseline: with 2 tabs
			// there, a 3-tab line is stored with 1 tab and a line with fewer than 2 tabs with
			// none.
			if(lowestnumbertabs == Integer.MAX_VALUE)
			{
				lowestnumbertabs = count(line, "\t");
			}
			
			if(line.trim().length() == 0)
				return;
			
			if(numberaccolades != 0)
			{
				int tabcount = count(line, "\t") - lowestnumbertabs;
				
				String indented = "";
				for(int i = 0; i < tabcount; i++)
				{
					indented += "\t";
				}
				indented += line.trim();
				if(indented.trim().length() > 0)
					transferFunctions.get(transferFunctions.size()-1).add(indented);
			}
			else
			{
				// Balance is back to 0: only the text before the last } is kept, so a lone closing
				// line adds nothing.
				tf_number = 0;
				int tabcount = count(line, "\t") - lowestnumbertabs;
				
				String indented = "";
				for(int i = 0; i < tabcount; i++)
				{
					indented += "\t";
				}indented += line.substring(0, line.lastIndexOf("}")).trim();

				if(indented.trim().length() > 0)
					transferFunctions.get(transferFunctions.size()-1).add(indented);
			}
		}
		
		if(tf_number == 0)
			type = 3; // an outputtransferfunction must end with }, so connections follow the next line
	}
}
