package fennorex.thesis.uantwerp.model;

/**
 * Base of every model component: its name and its library mark (0 = the project's own, 1 = a
 * library's root, 2 = from a library).
 */
public class Component
{
	protected String name;
	protected int library;
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public int isLibary()
	{
		return library;
	}
	
	public void setLibrary(int library)
	{
		this.library = library;
	}
	
	@Override
	public String toString()
	{
		return name;
	}
}
