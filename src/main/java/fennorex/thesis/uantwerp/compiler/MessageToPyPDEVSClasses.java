/*
 * Turns one message description file into the text of a plain Python class with a keyword
 * constructor and a __str__ method. treat resets the fields and feeds each line to treatLine,
 * which records the class name and collects parameter names. treatParameters then appends the
 * constructor and __str__ lines. Each output ends with blank lines so that classes stay apart when
 * concatenated.
 */
package fennorex.thesis.uantwerp.compiler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageToPyPDEVSClasses {

    private String messageName;
    private ArrayList<String> newLines = new ArrayList<String>();
    private ArrayList<String> parameters = new ArrayList<String>();
    /**
     * Set to 0 by treat for each file and to 1 once the [parameters] header is read.
     */
    private int params;

    public String treat(File file) {
        newLines.clear();
        parameters.clear();
        String result = "";
        params = 0;
        ArrayList<String> lines = readFromFile(file);
        if (lines == null) {
            return null;
        }
        for (int i = 0; i < lines.size(); i++) {
            treatLine(lines.get(i));
        }
        treatParameters();
        for (int i = 0; i < newLines.size(); i++) {
            result = result.concat(newLines.get(i));
            result = result.concat("\n");
        }
        result = result.concat("\n\n");
        return result;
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
            Logger.getLogger(MessageToPyPDEVSClasses.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * After [parameters], every later non-blank line is taken, trimmed, as a parameter name.
     * Other lines before it, except the name line, are ignored.
     */
    private void treatLine(String line) {
        if (line.contains("[name")) {
            // The text between the first '=' and the last ']' is the class name, e.g. '[name =
            // Ping]' gives 'class Ping:'.
            messageName = line.substring(line.indexOf("=") + 1, line.lastIndexOf("]")).trim();
            newLines.add("class " + messageName + ":");
        } else if (line.contains("[parameters]")) {
            params = 1;
        } else if (params == 1 && line.trim().length() > 0) {
            parameters.add(line.trim());
        }
    }

    private void treatParameters() {
        // With no parameters, only the class line is emitted.
        if (parameters.size() <= 0) {
            return;
        }
        String line = "\tdef __init__(self";
        String str = "\tdef __str__(self):\n\t\ts = \"\"\n";
        ArrayList<String> lines = new ArrayList<String>();
        for (int i = 0; i < parameters.size(); i++) {
            String s = parameters.get(i);
            // For parameters a and b this builds 'def __init__(self, a=None, b=None):' and the
            // lines self.a = a and self.b = b; __str__ adds 'state.a = ' plus str(self.a) and a
            // newline for each.
            line = line.concat(", " + s + "=None");
            lines.add("\t\tself." + s + " = " + s);
            str = str.concat("\t\ts += \"" + "state." + s + " = \" + str(self." + s + ") + \"\\n\"\n");
        }
        str = str.concat("\t\treturn s");
        line = line.concat("):");
        newLines.add(line);
        for (int i = 0; i < lines.size(); i++) {
            newLines.add(lines.get(i));
        }
        // The constructor body comes first, then the __str__ method after blank lines.
        newLines.add("\n\n" + str);
    }
}
