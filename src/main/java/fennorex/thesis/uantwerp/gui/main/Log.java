package fennorex.thesis.uantwerp.gui.main;

import javax.swing.JTextArea;

/**
 * The log area below the main window; errors reported through the StateKeeper are appended here.
 */
public class Log extends JTextArea{
	
	/**
	 * The log area of the open window.
	 */
	private static Log log;
	
	public Log(){
		super(5, 80);
		setEditable(false);
		log = this;
	}
	
	/**
	 * Append an error message to the log area
	 * @param error the message
	 */
	public static void error(String error){
		log.append(error + "\n");
	}
}
