/*
 * Base for DEVS models; it only sets the default name.
 */
package fennorex.thesis.uantwerp.model;

public class DEVS extends Component
{
	public DEVS()
	{
		this.name = "new DEVS";
	}
}
