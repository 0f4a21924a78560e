/*
 * Translates one sectioned coupled-model description file into the text of a Python class deriving
 * from CoupledDEVS. treat reads the file line by line, and treatLine routes each line, by the most
 * recent section header, to a handler. Each handler appends generated lines to newLines or
 * collects ports, priorities and parameters. After the pass, treat splices the __init__ signature
 * and the port dictionary in at fixed positions and appends a select method built from the
 * priorities. The lists and the section state are reset by treat, so one instance serves several
 * files in turn. Parameters must come before components in the file, since each component line
 * reads only the parameters gathered so far.
 */
package fennorex.thesis.uantwerp.compiler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CDEVStoPyPDEVSClasses {
    /**
     * Port kind labels, matched exactly against the trimmed text before the colon in a [ports]
     * line; a line with any other label is skipped.
     */
    public static String inputType = "IN";
    public static String outputType = "OUT";

    /**
     * Generated Python lines in output order; treat later inserts lines at indexes 1 and 5, which
     * assumes the name line has already added its four lines at the front.
     */
    private final ArrayList<String> newLines = new ArrayList<String>();
    private final ArrayList<String> ports = new ArrayList<String>();
    private String DEVSname;
    /**
     * Scratch text rebuilt from empty on each select() call; it carries nothing between calls.
     */
    private String select;
    private ArrayList<String> priorities = new ArrayList<String>();
    /**
     * Current section: 0 before any header, where lines are dropped; then 1 components, 2 ports, 3
     * connections, 4 priorities, 5 parameters.
     */
    private int type;
    /**
     * Endpoints of the latest '->' connection, kept so that a following transfer function block
     * can be named after it and attached to it.
     */
    private String buffer1;
    private String buffer2;
    /**
     * Python source of the transfer function being collected, from its def line through its
     * indented body lines.
     */
    private String func;
    /**
     * Raw 'Target: name = value' lines from the [parameters] section, read by params() and
     * fillDict2.
     */
    private ArrayList<String> params;

    public String treat(File file) {
        newLines.clear();
        ports.clear();
        params = new ArrayList<String>();
        priorities = new ArrayList<String>();
        type = 0;
        String result = "";
        ArrayList<String> lines = readFromFile(file);
        if (lines == null) {
            return null;
        }
        for (int i = 0; i < lines.size(); i++) {
            treatLine(lines.get(i));
        }
        //add init, ports and select funct (at given position)
        newLines.add(1, "\tdef __init__(self, name = \"" + DEVSname + "\"" + params() + "):");
        // After the insert above, index 5 falls just after the submodels line, so this dictionary
        // replaces the empty my_ports before any component or connection line uses it.
        newLines.add(5, portLine() + "\n");
        for (int i = 0; i < newLines.size(); i++) {
            result = result.concat(newLines.get(i));
            result = result.concat("\n");
        }
        result = result.concat("\n");
        // The select method is written after every other line, so it is the last method of the
        // class.
        result = result.concat("\tdef select(self, imm):\n");
        result = result.concat(select());
        return result;
    }

    private String params() {
        String line = "";
        for (String s : params) {
            //CoupledDEVS_name: param_name = value
            String target = s.substring(0, s.indexOf(":")).trim();
            String parameter = s.substring(s.indexOf(":") + 1, s.indexOf("=")).trim();
            String value = s.substring(s.indexOf("=") + 1).trim();
            //add it to line
            line = line + ", " + target + "_" + parameter + " = " + value;
        }
        return line;
    }

    /**
     * Builds one loop per priority name, in listed order, returning the first imm entry that is an
     * AtomicDEVS or CoupledDEVS with that model name, so earlier names win; with no match, or no
     * priorities, imm[0] is returned.
     */
    private String select() {
        select = "";
        for (String s : priorities) {
            select = select + "\t\tfor i, val in enumerate(imm):\n";
            select = select + "\t\t\tif isinstance(val, AtomicDEVS) or isinstance(val, CoupledDEVS):\n";
            select = select + "\t\t\t\tif val.getModelName() == \"" + s + "\":\n";
            select = select + "\t\t\t\t\treturn val\n";
        }
        select = select + "\t\treturn imm[0]\n\n";
        return select;
    }

    private ArrayList<String> readFromFile(File file) {
        try {
            Scanner scanner = new Scanner(file);
            ArrayList<String> list = new ArrayList<String>();
            while (scanner.hasNextLine()) {
                list.add(scanner.nextLine());
            }
            scanner.close();
            return list;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(CDEVStoPyPDEVSClasses.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    private void treatLine(String line) {
        // Checked before the section headers, so any line containing '[name' is taken as the name
        // line; the name is the text between the first '=' and the last ']', e.g. '[name = Net]'
        // gives Net. The four lines added here are the ones treat relies on when inserting at
        // indexes 1 and 5.
        if (line.contains("[name")) {
            DEVSname = line.substring(line.indexOf("=") + 1, line.lastIndexOf("]")).trim();
            newLines.add("class " + DEVSname + "(CoupledDEVS):");
            newLines.add("\t\tCoupledDEVS.__init__(self, name)\n");
            newLines.add("\t\tself.my_ports = {}");
            newLines.add("\t\tself.submodels = {}\n");
        } else if (line.contains("[components]")) {
            type = 1;
        } else if (line.contains("[ports]")) {
            type = 2;
        } else if (line.contains("[connections]")) {
            type = 3;
        } else if (line.contains("[priorities]")) {
            type = 4;
        } else if (line.contains("[parameters]")) {
            type = 5;
        } else {
            // Non-header lines go to the handler of the current section; while type is still 0 the
            // line is ignored.
            switch (type) {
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
                    handleSelect(line);
                    break;
                case 5:
                    handleParams(line);
            }
        }
    }

    private void handleComponent(String line) {
        //line like:    type: name
        if(line.trim().length() == 0)
            return;
        // Splits at the first colon: 'Generator: gen' yields self.submodels["gen"] =
        // self.addSubModel(Generator(name = "gen")); a non-blank line with no colon makes
        // substring throw.
        String type = line.substring(0, line.indexOf(":")).trim();
        String name = line.substring(line.indexOf(":") + 1).trim();
        String adder = "";
        //add: self.submodels["name"] = self.addSubModel(type(param_1 = type_param_1, ...))
        adder += "\t\tself.submodels[\"" + name + "\"] = self.addSubModel(" + type 
                  + "(" + fillDict2(name) + "))";
        newLines.add(adder);
    }

    private String fillDict(String name) {
        String dict = "";
        //add default parameter name = name
        dict += "parameters.update({\"name\" : \"" + name + "\"";
        dict += "})";
        return dict;
    }

    /**
     * Always passes name = "name", plus one entry per parameter whose target part is name.
     * Plain values are routed through the coupled __init__ argument, e.g. "Gen: rate = 5" gives
     * rate = Gen_rate, matching params().
     */
    private String fillDict2(String name) {
        String dict = "";
        dict += "name = \"" + name + "\"";
        //add other parameters
        for (String s : params) {
            //CoupledDEVS_name: param_name = value
            if (s.substring(0, s.indexOf(":")).trim().equals(name)) {
                String target = s.substring(0, s.indexOf(":")).trim();
                String parameter = s.substring(s.indexOf(":") + 1, s.indexOf("=")).trim();
                String value = s.substring(s.indexOf("=") + 1).trim();
                // A value containing 'parameters[' is written as a quoted-key entry, with the
                // value copied as is.
                if (value.contains("parameters[")) {
                    //add it to dict
                    dict += ", \"" + parameter + "\" : " + value;
                } else {
                    //add it as special (parameter) variable
                    dict += ", " + parameter + " = " + target + "_" + parameter;
                }
            }
        }
        return dict;
    }

    private void handlePort(String line) {
        //line like: IN(OUT): name
        if(line.trim().length() == 0)
            return;
        String type = line.substring(0, line.indexOf(":")).trim();
        String name = line.substring(line.indexOf(":") + 1).trim();
        // Each port becomes a dictionary entry keyed by its name, e.g. 'IN: in1' gives "in1":
        // self.addInPort("in1").
        if (type.equals(inputType)) {
            //add into ports list with addInPort
            ports.add("\"" + name + "\": self.addInPort(\"" + name + "\")");
        } else if (type.equals(outputType)) {
            //add into ports list with addOutPort
            ports.add("\"" + name + "\": self.addOutPort(\"" + name + "\")");
        }
    }

    private void handleConnection(String line) {
        if(line.length() == 0)
            return;
        // The '->' test comes first, so a body line inside a transfer function block that contains
        // '->' is read as a new connection.
        if (line.contains("->")) {
            //plain connection of the form A -> B
            //deduct ports [model . ] port -> [model . ] port
            String from = line.substring(0, line.indexOf("->")).trim();
            String to = line.substring(line.indexOf("->") + 2).trim();
            // Set only here, so a transfer function block must come right after the connection it
            // belongs to.
            buffer1 = from;
            buffer2 = to;
            // A dot marks a submodel port written 'model.port', and a bare name is a port of this
            // coupled model; the four branches cover local or submodel on each side.
            if (!from.contains(".") && !to.contains(".")) {
                //both are local
                newLines.add("\t\tself.connectPorts(self.my_ports[\"" + from
                        + "\"], self.my_ports[\"" + to + "\"])");
            } else if (!from.contains(".")) {
                //to is model port
                String toName = to.substring(0, to.indexOf(".")).trim();
                String toPort = to.substring(to.indexOf(".") + 1).trim();
                newLines.add("\t\tself.connectPorts(self.my_ports[\"" + from
                        + "\"], self.submodels[\"" + toName + "\"].my_ports[\"" + toPort + "\"])");
            } else if (!to.contains(".")) {
                //from is model port, to is local
                String fromName = from.substring(0, from.indexOf(".")).trim();
                String fromPort = from.substring(from.indexOf(".") + 1).trim();
                newLines.add("\t\tself.connectPorts(self.submodels[\"" + fromName
                        + "\"].my_ports[\"" + fromPort + "\"], self.my_ports[\"" + to + "\"])");
            } else {
                //both are model ports
                String fromName = from.substring(0, from.indexOf(".")).trim();
                String fromPort = from.substring(from.indexOf(".") + 1).trim();
                String toName = to.substring(0, to.indexOf(".")).trim();
                String toPort = to.substring(to.indexOf(".") + 1).trim();
                newLines.add("\t\tself.connectPorts(self.submodels[\"" + fromName
                        + "\"].my_ports[\"" + fromPort + "\"], self.submodels[\""
                        + toName + "\"].my_ports[\"" + toPort + "\"])");
            }
        } else if (line.contains("transfer function {")) {
            //add first line
            func = "\n";
            func = func + "\t\tdef transfer_" + buffer1 + "_to_" + buffer2 + "(event):\n";
            // Dots become underscores to form a Python name, so 'gen.out -> out' gives
            // transfer_gen_out_to_out; only the def line exists at this point, so body lines added
            // later keep their dots.
            func = func.replace(".", "_");
        } else if (line.trim().equals("}")) {
            //last line, adjust last added line
            String old = newLines.remove(newLines.size() - 1);
            old = old.substring(0, old.lastIndexOf(")"));
            //deduct transfer function name
            old = old + (", transfer_" + buffer1 + "_to_" + buffer2 + ")").replace(".", "_");
            newLines.add(old);
            // The function text is inserted just before the rewritten connectPorts line, so it is
            // defined before it is passed.
            newLines.add(newLines.size() - 1, func);
        } else {
            //add normal lines with some indentation
            func = func + "\t\t\t" + line + "\n";
        }
    }

    private String portLine() {
        // Joins the collected port entries into one dictionary literal; with no ports the result
        // is '{}'.
        String line = "\t\tself.my_ports = {";
        //add map of all ports with their variables
        for (int i = 0; i < ports.size(); i++) {
            line = line.concat(ports.get(i));
            if (i != ports.size() - 1) {
                line = line.concat(", ");
            }
        }
        line = line.concat("}");
        return line;
    }

    private void handleSelect(String line) {
        if(line.trim().length() == 0)
            return;
        // Names keep their file order, which select() turns into priority order.
        priorities.add(line.trim());
    }

    private void handleParams(String line) {
        if(line.trim().length() == 0)
            return;
        if(params==null)
            params = new ArrayList<String>();
        params.add(line);
    }
    
}
