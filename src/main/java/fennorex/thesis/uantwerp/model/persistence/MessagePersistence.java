/*
 * Writes one Message to a UTF-8 text file as a name header followed by a parameters section with
 * one parameter per line. It returns false after logging when the file cannot be opened.
 */
package fennorex.thesis.uantwerp.model.persistence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import fennorex.thesis.uantwerp.model.Message;

public class MessagePersistence {

	Message message;
	File file;
	
	public MessagePersistence(File file, Message message){
		this.file = file;
		this.message = message;
	}
	
	/**
	 * @return whether the file was opened and every write to it succeeded
	 */
	public boolean persist() {

		PrintWriter writer = null;
		try {
			// Creates the file or truncates an existing one, so earlier contents are lost even if
			// later writes fail.
			writer = new PrintWriter(file, "UTF-8");

			// Name
			writer.write("[name = " + message.getName() + "]\n\n");

			// Parameters
			writer.write("[parameters]\n");
			for (String parameter : message.getParameters()) 
				writer.write(parameter + "\n");
			// Closing first flushes the text, so checkError also sees failures from that flush.
			writer.close();
			// PrintWriter keeps its write errors; checkError reports them
			return !writer.checkError();
		} catch (FileNotFoundException ex) {
			Logger.getLogger(MessagePersistence.class.getName()).log(
					Level.SEVERE, null, ex);
		} catch (UnsupportedEncodingException ex) {
			Logger.getLogger(MessagePersistence.class.getName()).log(
					Level.SEVERE, null, ex);
		} finally {
			if (writer != null)
				writer.close();
		}
		return false;
	}
}
