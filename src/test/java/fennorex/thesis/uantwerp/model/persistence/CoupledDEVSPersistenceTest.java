/*
 * Round-trips a coupled model through CoupledDEVSPersistence: the test parses a hand-written file,
 * writes it again, parses the result and compares every part, then checks that the compiler gives
 * the same Python for both files. The input has three connections, two of them followed by a
 * transfer function, one of which has a nested, indented body.
 */
package fennorex.thesis.uantwerp.model.persistence;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fennorex.thesis.uantwerp.compiler.CDEVStoPyPDEVSClasses;
import fennorex.thesis.uantwerp.model.CoupledDEVS;

public class CoupledDEVSPersistenceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedModelReadsBackAndCompilesTheSame() throws Exception {
		File original = tmp.newFile("Net.cdevs");
		Files.writeString(original.toPath(), "[name = Net]\n\n[parameters]\na: rate = 2\n\n"
				+ "[components]\nSource: a\nSink: b\n\n[ports]\nIN: in\nOUT: out\n\n"
				+ "[connections]\nin -> a.in\na.out -> b.in\ntransfer function {\n"
				+ "\tif event is None:\n\t\treturn 0\n\treturn event\n}\n"
				+ "b.out -> out\ntransfer function {\n\treturn [event]\n}\n\n[priorities]\nb\na\n");
		CoupledDEVS model = new CoupledDEVS(original);
		File saved = new File(tmp.getRoot(), "Saved.cdevs");
		new CoupledDEVSPersistence(saved, model).persist();
		CoupledDEVS read = new CoupledDEVS(saved);

		assertEquals(model.getName(), read.getName());
		assertEquals(model.getParameters(), read.getParameters());
		assertEquals(model.getComponents(), read.getComponents());
		assertEquals(model.getPorts(), read.getPorts());
		assertEquals(model.getConnections(), read.getConnections());
		// Exactly two transfer functions, so the third connection gets none.
		assertEquals(2, read.getTransferFunctions().size());
		assertEquals(model.getTransferFunctions(), read.getTransferFunctions());
		assertEquals(model.getPriorities(), read.getPriorities());
		CDEVStoPyPDEVSClasses compiler = new CDEVStoPyPDEVSClasses();
		assertEquals(compiler.treat(original), compiler.treat(saved));
	}
}
