/*
 * Tests the command-line compiler by writing model files into a temporary folder, running main on
 * that folder and an output path, and checking the generated Python text. The cases cover the
 * order of the generated classes, how coupled-model parameters reach submodels, how brace-wrapped
 * one-line bodies are unwrapped, skipping of blank lines, whole-word substitution of state
 * parameters, and a missing input folder.
 */
package fennorex.thesis.uantwerp.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PyPDEVS_CompilerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An atomic model with one state parameter, counter, and one state, idle, whose bodies are all
     * one-line brace blocks; its output function uses the Ping message.
     */
    static final String COUNTER = "[name = Counter]\n\n[state parameters]\ncounter = 0\n\n"
            + "[ports]\nIN: in\nOUT: out\n\n[states]\nidle: starting state\n\n"
            + "[time advance]\nidle: { return 1.0 }\n\n"
            + "[output function]\nidle: { return {\"out\": Ping(value=counter)} }\n\n"
            + "[internal transition]\nfrom_state: idle\nto_state: idle\ncondition: { return True }\n"
            + "action: { return {\"counter\": counter + 1} }\n\n"
            + "[external transition]\nfrom_state: idle\nto_state: idle\ncondition: { return \"in\" in inputs }\n"
            + "action: { return {\"counter\": 0} }\n";

    /**
     * A coupled model with one Counter named c, whose counter parameter is set to 5 through "c:
     * counter = 5", and one connection with a transfer function.
     */
    static final String NET = "[name = Net]\n\n[parameters]\nc: counter = 5\n\n[components]\nCounter: c\n\n"
            + "[ports]\nOUT: out\n\n[connections]\nc.out -> out\ntransfer function {\n\treturn event\n}\n\n"
            + "[priorities]\nc\n";

    /**
     * Takes file name and text in pairs; the out folder does not exist beforehand, so the compiler
     * has to create it.
     */
    private String compile(String... nameAndText) throws Exception {
        File folder = tmp.newFolder();
        for (int i = 0; i < nameAndText.length; i += 2) {
            Files.writeString(new File(folder, nameAndText[i]).toPath(), nameAndText[i + 1]);
        }
        File out = new File(tmp.getRoot(), "out/output.py");
        PyPDEVS_Compiler.main(new String[]{folder.getPath(), out.getPath()});
        return Files.readString(out.toPath());
    }

    @Test
    public void compilesAFolderIntoOneModule() throws Exception {
        String py = compile("Ping.devsmessage", "[name = Ping]\n\n[parameters]\nvalue\n",
                "Counter.adevs", COUNTER, "Net.cdevs", NET);

        assertTrue(py.startsWith("from pypdevs.DEVS import *\nfrom pypdevs.infinity import INFINITY\n"));
        int message = py.indexOf("class Ping:");
        assertTrue(message > 0);
        // Messages come before every model class, and each atomic model's state class comes before
        // the model itself.
        assertTrue(message < py.indexOf("class CounterState:"));
        assertTrue(message < py.indexOf("class Net(CoupledDEVS):"));
        assertTrue(py.indexOf("class CounterState:") < py.indexOf("class Counter(AtomicDEVS):"));
        assertTrue(py.contains("\tdef __init__(self, name = \"Counter\", counter=0):"));
        assertTrue(py.contains("\t\tself.state = CounterState(name=\"idle\", counter=counter)"));
        // The parameter "c: counter = 5" becomes the constructor argument c_counter and is passed
        // on to submodel c as counter.
        assertTrue(py.contains("\tdef __init__(self, name = \"Net\", c_counter = 5):"));
        assertTrue(py.contains("self.addSubModel(Counter(name = \"c\", counter = c_counter))"));
        // The transfer function is named from its connection, c.out -> out giving
        // transfer_c_out_to_out.
        assertTrue(py.contains("\t\tdef transfer_c_out_to_out(event):\n\t\t\t\treturn event\n"));
        assertTrue(py.contains("self.my_ports[\"out\"], transfer_c_out_to_out)"));
        assertTrue(py.contains("\tdef select(self, imm):"));
        // The priorities section becomes a select method that picks by model name.
        assertTrue(py.contains("if val.getModelName() == \"c\":"));
    }

    @Test
    public void oneLineActionsLoseTheirClosingBrace() throws Exception {
        String py = compile("Counter.adevs", COUNTER);

        // Only the outer braces are removed, and the state parameter counter becomes
        // self.state.counter.
        assertTrue(py.contains("\t\tdef action_int_idle_to_idle():\n"
                + "\t\t\treturn {\"counter\": self.state.counter + 1} \n"));
        assertTrue(py.contains("\t\tdef action_ext_idle_to_idle():\n\t\t\treturn {\"counter\": 0} \n"));
        assertFalse(py.contains("} }"));
        // the one-line output function and condition keep their inner braces
        assertTrue(py.contains("return {\"out\": Ping(value=self.state.counter)} \n"));
        // Splitting with limit -1 keeps trailing pieces, so pieces minus one counts occurrences:
        // the condition appears exactly once.
        assertEquals(1, py.split("return \"in\" in inputs \n", -1).length - 1);
    }

    @Test
    public void blankLinesInsideSectionsAreSkipped() throws Exception {
        // Empty, space-only and tab-only lines are added inside the message, time advance,
        // components and ports sections.
        String py = compile("Ping.devsmessage", "[name = Ping]\n\n[parameters]\nvalue\n\nsize\n \n",
                "Counter.adevs", COUNTER.replace("[time advance]\n", "[time advance]\n\t\n"),
                "Net.cdevs", NET.replace("Counter: c\n", "Counter: c\n  \n").replace("OUT: out\n", "OUT: out\n\t\n"));

        // size still becomes the second message argument after the blank line.
        assertTrue(py.contains("\tdef __init__(self, value=None, size=None):\n"));
        assertTrue(py.contains("\t\tif self.state.name == \"idle\":\n\t\t\treturn 1.0 \n"));
        assertTrue(py.contains("self.addSubModel(Counter(name = \"c\", counter = c_counter))"));
        assertTrue(py.contains("\t\tself.my_ports = {\"out\": self.addOutPort(\"out\")}\n"));
    }

    @Test
    public void parametersGoToTheirOwnComponentAndWholeWordsOnly() throws Exception {
        // The time advance uses countercounter to check substitution by whole words, and the Net
        // parameter moves to a second submodel, cc.
        String py = compile("Counter.adevs", COUNTER.replace("return 1.0", "return countercounter + counter"),
                "Net.cdevs", NET.replace("c: counter", "cc: counter").replace("Counter: c\n", "Counter: c\nCounter: cc\n"));

        assertTrue(py.contains("\t\t\treturn countercounter + self.state.counter \n"));
        // c no longer gets a counter argument, since the parameter now names cc.
        assertTrue(py.contains("self.addSubModel(Counter(name = \"c\"))"));
        assertTrue(py.contains("self.addSubModel(Counter(name = \"cc\", counter = cc_counter))"));
    }

    @Test
    public void aMissingFolderGivesAnEmptyModule() throws Exception {
        File out = new File(tmp.getRoot(), "output.py");
        PyPDEVS_Compiler.main(new String[]{new File(tmp.getRoot(), "missing").getPath(), out.getPath()});

        // Only the import header and a blank line are written when the folder does not exist.
        assertEquals("from pypdevs.DEVS import *\nfrom pypdevs.infinity import INFINITY\n\n", Files.readString(out.toPath()));
    }
}
