package fennorex.thesis.uantwerp.model.persistence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import fennorex.thesis.uantwerp.model.CoupledDEVS;

public class CoupledDEVSPersistence {

	CoupledDEVS cdevs;
	File file;
	
	public CoupledDEVSPersistence(File file, CoupledDEVS cdevs){
		this.file = file;
		this.cdevs = cdevs;
	}
	
	/**
	 * @return whether the file was opened and every write to it succeeded
	 */
	public boolean persist() {

		PrintWriter writer = null;
		try {
			writer = new PrintWriter(file, "UTF-8");

			// Name
			writer.write("[name = " + cdevs.getName() + "]\n\n");

			// Parameters come before the components: the compiler fills each submodel's
			// arguments from the parameter lines read before its component line.
			writer.write("[parameters]\n");
			for (String parameter : cdevs.getParameters())
				writer.write(parameter + "\n");

			// Components
			writer.write("\n[components]\n");
			for (String component : cdevs.getComponents())
				writer.write(component + "\n");

			// Ports
			writer.write("\n[ports]\n");
			for (String port : cdevs.getPorts())
				writer.write(port + "\n");

			// Connections, each followed by its transfer functions; element 0 of a transfer
			// function is the connection it belongs to, the rest are its body lines.
			writer.write("\n[connections]\n");
			int tf = 0;
			ArrayList<ArrayList<String>> tfs = cdevs.getTransferFunctions();
			for (String connection : cdevs.getConnections()) {
				writer.write(connection + "\n");
				while (tf < tfs.size() && tfs.get(tf).get(0).equals(connection)) {
					writer.write("transfer function {\n");
					for (int i = 1; i < tfs.get(tf).size(); i++)
						writer.write("\t" + tfs.get(tf).get(i) + "\n");
					writer.write("}\n");
					tf++;
				}
			}

			// Priorities
			writer.write("\n[priorities]\n");
			for (String priority : cdevs.getPriorities())
				writer.write(priority + "\n");
			writer.close();
			// PrintWriter keeps its write errors; checkError reports them
			return !writer.checkError();
		} catch (FileNotFoundException ex) {
			Logger.getLogger(CoupledDEVSPersistence.class.getName()).log(
					Level.SEVERE, null, ex);
		} catch (UnsupportedEncodingException ex) {
			Logger.getLogger(CoupledDEVSPersistence.class.getName()).log(
					Level.SEVERE, null, ex);
		} finally {
			if (writer != null)
				writer.close();
		}
		return false;
	}
}
