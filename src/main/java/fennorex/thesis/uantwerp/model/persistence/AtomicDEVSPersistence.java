/*
 * Writes one AtomicDEVS model to a UTF-8 text file as bracketed sections: name, state parameters,
 * ports, states, time advance, output function, internal transition and external transition. The
 * constructor only stores the target file and the model. persist reads the model's getters and
 * writes everything in a single pass, returning a boolean for success.
 */
package fennorex.thesis.uantwerp.model.persistence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import fennorex.thesis.uantwerp.model.AtomicDEVS;

public class AtomicDEVSPersistence {

	AtomicDEVS adevs;
	File file;
	
	public AtomicDEVSPersistence(File file, AtomicDEVS adevs){
		this.file = file;
		this.adevs = adevs;
	}
	
	/**
	 * @return whether the file was opened and every write to it succeeded
	 */
	public boolean persist() {

		// Declared outside the try so the finally block can still close the file if a runtime
		// exception ends the writes early.
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(file, "UTF-8");

			// Name
			writer.write("[name = " + adevs.getName() + "]\n\n");

			// State parameters
			writer.write("\n");
			writer.write("[state parameters]\n");
			for (String parameter : adevs.getParameters())
				writer.write(parameter + "\n");

			// Ports
			writer.write("\n");
			// Together with the newline written just before it, this leaves two blank lines ahead
			// of each later section header.
			writer.write("\n[ports]\n");
			for (String port : adevs.getPorts()) 
				writer.write(port + "\n");

			// States
			writer.write("\n");
			writer.write("\n[states]\n");
			for (String state : adevs.getStates()) 
				writer.write(state + "\n");
			
			// Time advance functions
			writer.write("\n");
			writer.write("\n[time advance]\n");
			// Element 0 of each declaration is the header written before " : {", and the remaining
			// elements become the body lines. Each list must hold at least that header, since
			// get(0) on an empty list throws IndexOutOfBoundsException.
			for (ArrayList<String> declaration : adevs.getTAs()){
				writer.write(declaration.get(0) + " : {\n");
				for (int i = 1 ; i<declaration.size(); i++)
					writer.write(declaration.get(i) + "\n");
				writer.write("}\n");
			}

			// Output functions
			writer.write("\n");
			writer.write("\n[output function]\n");
			for (ArrayList<String> declaration : adevs.getOFs()){
				writer.write(declaration.get(0) + " : {\n");
				for (int i = 1 ; i<declaration.size(); i++)
					writer.write(declaration.get(i) + "\n");
				writer.write("}\n");
			}

			// Internal state transition functions
			writer.write("\n");
			writer.write("\n[internal transition]\n");
			if (!adevs.getITs().isEmpty())
			for (int j = 0 ; j < adevs.getITs().size(); j++){
				// Entries are grouped in fours by index: 0 is a state list, 1 an else list, and
				// both 2 and 3 fall to the last branch as braced if-list blocks. For example, j =
				// 6 gives 6 % 4 = 2, a block, while j = 5 gives 1, a single else line.
				if (j%4 == 0){
					// state list
					writer.write(adevs.getITs().get(j).get(0) + "\n");
				}
				else if (j%4 == 1){
					// else list
					writer.write(adevs.getITs().get(j).get(0) + "\n");
				}
				else {
					// if list
					writer.write(adevs.getITs().get(j).get(0) + " : {\n");
					for (int i = 1 ; i<adevs.getITs().get(j).size(); i++)
						writer.write(adevs.getITs().get(j).get(i) + "\n");
					writer.write("}\n");
				}
			}

			// External state transition functions
			writer.write("\n");
			writer.write("\n[external transition]\n");
			// Uses the same four-entry grouping by index as the internal transition section.
			if (!adevs.getETs().isEmpty())
			for (int j = 0 ; j < adevs.getETs().size(); j++){
				if (j%4 == 0){
					// state list
					writer.write(adevs.getETs().get(j).get(0) + "\n");
				}
				else if (j%4 == 1){
					// else list
					writer.write(adevs.getETs().get(j).get(0) + "\n");
				}
				else {
					// if list
					writer.write(adevs.getETs().get(j).get(0) + " : {\n");
					for (int i = 1 ; i<adevs.getETs().get(j).size(); i++)
						writer.write(adevs.getETs().get(j).get(i) + "\n");
					writer.write("}\n");
				}
			}
			// Closing before checkError flushes buffered text, so a failure during that final
			// flush is also counted.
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
			// Runs on every exit; closing an already closed PrintWriter has no effect, so the
			// success path is unchanged.
			if (writer != null)
				writer.close();
		}
		// Reached when the file cannot be opened or the encoding is unsupported.
		return false;
	}

}
