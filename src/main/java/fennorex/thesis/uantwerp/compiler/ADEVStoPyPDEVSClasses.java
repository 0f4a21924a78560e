/*
 * Translates a text description of an atomic DEVS model into Python source and returns it as one
 * string. The description is split into bracketed sections: name, state parameters, ports, states,
 * time advance, output function, internal transition and external transition. The output is a
 * state class holding the parameters, followed by a class extending AtomicDEVS. treat resets the
 * instance fields and feeds every input line to treatLine, which switches section on header lines
 * and hands other lines to the current section's handler; the handlers append to the shared
 * newLines list. Brace-delimited bodies are re-indented using brace depth and tab counts kept in
 * shared fields, and bare parameter names in them become self.state attributes. Finally treat
 * splices constructor, state and port lines into fixed slots near the top, and createState
 * prepends the state class.
 */
package fennorex.thesis.uantwerp.compiler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All parsing state lives in instance fields that treat resets, so one instance can translate
 * several files one after another, but two treat calls must not run on it at the same time.
 */
public class ADEVStoPyPDEVSClasses {

    /**
     * Port kinds are matched exactly, case included, against the trimmed text before the colon of
     * a ports line; being public static and not final, a change here applies to every instance.
     */
    public static String inputType = "IN";
    public static String outputType = "OUT";
    /**
     * Lines of the model class in output order. Some entries carry their own embedded newlines,
     * and treat and the transition handlers rely on positions in this list: fixed slots near the
     * top and trailing dispatch lines at the end.
     */
    private final ArrayList<String> newLines;
    /**
     * Python dict items such as "in_event": self.addInPort("in_event"), joined by portLine.
     */
    private final ArrayList<String> ports;
    /**
     * Parameter entries as name=value text, newest first; the starting state adds a name="..."
     * entry here as well.
     */
    private final ArrayList<String> parametersLines;
    /**
     * Parameter names in the same newest-first order as parametersLines; replaceStateParameters
     * rewrites these words in bodies and createState turns them into state-class fields.
     */
    private final ArrayList<String> parametersNames;
    /**
     * Declared state names; time-advance and output-function lines whose label is not listed here
     * produce no code.
     */
    private final ArrayList<String> states;
    private String DEVSname;
    /**
     * Lines read before the first section header see 0 and are dropped by the default branch of
     * treatLine.
     */
    private int type; // (1 = state parameters, 2 = ports, 3 = states, 4 = TA, 5 = OF, 6 = IT, 7 = ET)
    /**
     * Shared by handleTA and handleOF and cleared by treat or when a block's braces balance, not
     * by section headers.
     */
    private int of_number; // already contains an 'if state'  (0 = no if condition, 1 = contains an if condition already)

    /**
     * Scalar fields start at their declared defaults; treat sets them again before each run.
     */
    public ADEVStoPyPDEVSClasses() {
        newLines = new ArrayList<>();
        ports = new ArrayList<>();
        parametersLines = new ArrayList<>();
        parametersNames = new ArrayList<>();
        states = new ArrayList<>();
        afterAdder = new ArrayList<>();
    }

    /**
     * Returns the generated Python text, or null when the file cannot be opened. Output order is
     * the state class, then class Name(AtomicDEVS) with its constructor, then the translated
     * sections in the order they appear in the file.
     */
    public String treat(File file) {
        // The lists and the buffer flags are cleared so nothing from an earlier file leaks into
        // this one; the from/to names and reading flags are reset by the section headers, and the
        // brace counters are set when a block opens.
        newLines.clear();
        ports.clear();
        parametersLines.clear();
        parametersNames.clear();
        states.clear();
        afterAdder.clear();
        type = 0;
        of_number = 0;
        String result = "";
        activateBufferIT = false;
        activateBufferET = false;
        addedET = false;
        addedIT = false;
        set = 0;
        buffersize = 0;

        // A null list means the file could not be opened; the caller receives null instead of
        // partial output.
        ArrayList<String> lines = readFromFile(file);
        if (lines == null) {
            return null;
        }

        for (int i = 0; i < lines.size(); i++) {
            treatLine(lines.get(i));
        }

        // The fixed indices assume the name header was the first line handled, so newLines starts
        // with the class line, the AtomicDEVS constructor call and the empty my_ports line. After
        // the insert at 1 those sit at 0, 2 and 3, so the state line lands at 4 and the port line
        // at 5, before the time-advance code. Example constructor: def __init__(self, name =
        // "Gen", speed=3):.
        newLines.add(1, "\tdef __init__(self, name = \"" + DEVSname + "\"" + setupParam() + "):");
        newLines.add(4, stateParameterLine() + "\n");
        newLines.add(5, portLine() + "\n");

        // Runs after the inserts because it prepends the state class, which would shift the fixed
        // slots used above.
        createState();

        // Each entry gets one newline, so entries already ending in a newline are followed by a
        // blank line.
        for (int i = 0; i < newLines.size(); i++) {
            result = result.concat(newLines.get(i));
            result = result.concat("\n");
        }
        result = result.concat("\n");

        return result;
    }

    /**
     * Reads the file into a list, one entry per line; a missing file is logged at SEVERE and
     * yields null rather than an exception.
     */
    private ArrayList<String> readFromFile(File file) {
        try {
            Scanner scanner = new Scanner(file);
            ArrayList<String> list = new ArrayList<>();
            while (scanner.hasNextLine()) {
                list.add(scanner.nextLine());
            }
            scanner.close();
            return list;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(ADEVStoPyPDEVSClasses.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Header tests run before section dispatch and use contains, so a body line holding header
     * text such as [states] switches sections instead of being translated. The four code-section
     * headers emit their Python def line at once, so the handlers append after it.
     */
    private void treatLine(String line) {
        if (line.contains("[name")) {
            // Example: [name = Generator] gives DEVSname Generator, the trimmed text between the
            // first = and the last ].
            DEVSname = line.substring(line.indexOf("=") + 1, line.lastIndexOf("]")).trim();
            newLines.add("class " + DEVSname + "(AtomicDEVS):");
            // These two entries become slots 2 and 3 once treat inserts the constructor line at 1.
            newLines.add("\t\tAtomicDEVS.__init__(self, name)\n");
            newLines.add("\t\tself.my_ports = {}\n");
        } else if (line.contains("[state parameters]")) {
            type = 1;
        } else if (line.contains("[ports]")) {
            type = 2;
        } else if (line.contains("[states]")) {
            type = 3;
        } else if (line.contains("[time advance]")) {
            newLines.add("\tdef timeAdvance(self):");
            type = 4;
        } else if (line.contains("[output function]")) {
            // outputFnc wraps the translated body in a nested subfunc, then maps the keys of the
            // dict it returns from port names to port objects through self.my_ports; handleOF
            // keeps this return line last.
            newLines.add("\tdef outputFnc(self):\n\t\tdef subfunc(self):");
            newLines.add("\t\treturn {self.my_ports[k]: v for k, v in subfunc(self).iteritems()}");
            type = 5;
        } else if (line.contains("[internal transition]")) {
            // The return line added below is a fallback for a section with no transitions; the
            // first non-empty section line removes it, and the shared reading flags, afterAdder
            // and the from/to names start fresh.
            addedIT = true;
            afterAdder.clear();
            readingCondition = false;
            readingAction = false;
            buffersize = 0;
            fromIT = null;
            toIT = null;
            newLines.add("\tdef intTransition(self):");
            newLines.add("\t\treturn AtomicDEVS.intTransition(self)");
            type = 6;
        } else if (line.contains("[external transition")) {
            addedET = true;
            afterAdder.clear();
            readingCondition = false;
            readingAction = false;
            buffersize = 0;
            fromET = null;
            toET = null;
            newLines.add("\tdef extTransition(self, my_inputs):");
            newLines.add("\t\tinputs = {k.getPortName(): v for k, v in my_inputs.iteritems()}");
            newLines.add("\t\treturn AtomicDEVS.extTransition(self, my_inputs)");
            type = 7;
        } else {
            // Non-header lines go to the handler of the most recent section header.
            switch (type) {
                case 1:
                    handleStateParameters(line);
                    break;
                case 2:
                    handlePort(line);
                    break;
                case 3:
                    handleStates(line);
                    break;
                case 4:
                    handleTA(line);
                    break;
                case 5:
                    handleOF(line);
                    break;
                case 6:
                    handleIT(line);
                    break;
                case 7:
                    handleET(line);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Blank lines are skipped; a non-blank line without a colon makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private void handlePort(String line) {
        if (line.trim().length() == 0) {
            return;
        }
        // Example: IN: in_event gives kind IN and name in_event, stored as "in_event":
        // self.addInPort("in_event").
        String type = line.substring(0, line.indexOf(":")).trim();
        String name = line.substring(line.indexOf(":") + 1).trim();
        // A kind matching neither inputType nor outputType adds nothing.
        if (type.equals(inputType)) {
            ports.add("\"" + name + "\": "
                    + "self.addInPort(\"" + name + "\")");
        } else if (type.equals(outputType)) {
            ports.add("\"" + name + "\": "
                    + "self.addOutPort(\"" + name + "\")");
        }
    }

    /**
     * Joins the stored items with ", " inside braces; with no ports the result is self.my_ports =
     * {}, the same as the placeholder already in the class.
     */
    private String portLine() {
        String line = "\t\tself.my_ports = {";
        for (int i = 0; i < ports.size(); i++) {
            line = line.concat(ports.get(i));
            if (i != ports.size() - 1) {
                line = line.concat(", ");
            }
        }
        line = line.concat("}");
        return line;
    }

    /**
     * Splits at the first =, so a value may itself contain =. Example: speed = 3 gives name speed
     * and entry speed=3.
     */
    private void handleStateParameters(String line) {
        if (line.trim().length() == 0) {
            return;
        }
        String name = line.substring(0, line.indexOf("=")).trim();
        String value = line.substring(line.indexOf("=") + 1).trim();

        // Inserting at index 0 keeps both lists parallel but reverses file order, so the last
        // parameter declared is emitted first.
        parametersNames.add(0, name);
        parametersLines.add(0, name + "=" + value);
    }

    /**
     * Builds the extra constructor arguments with their file values as defaults. Example: entries
     * name="idle" and speed=3 give ", speed=3".
     */
    private String setupParam() {
        String res = "";
        String p;
        Iterator<String> i = parametersLines.iterator();
        while (i.hasNext()) {
            p = i.next();
            // Skips entries whose first four characters are name, which drops the starting-state
            // entry because the constructor already has a name argument; a parameter such as names
            // is skipped too.
            if (p.length() > 3 && p.substring(0, 4).contains("name")) {
                continue;
            }
            res = res.concat(", " + p);
        }
        return res;
    }

    /**
     * Builds the line creating the initial state. Example: starting state idle and parameter speed
     * give self.state = GeneratorState(name="idle", speed=speed), passing the constructor's own
     * arguments through.
     */
    private String stateParameterLine() {
        String line = "\t\tself.state = " + DEVSname + "State(";
        Iterator<String> i = parametersLines.iterator();
        String p;
        while (i.hasNext()) {
            p = i.next();
            // Takes the first entry starting with name=, which comes from the starting state;
            // without a starting state no name argument is written.
            if (p.length() > 4 && p.substring(0, 5).contains("name=")) {
                line = line.concat(p.replace("name:", "name=") + ", ");
                break;
            }
        }
        // Each other parameter is passed as p=p so the value given to the model constructor
        // reaches the state object.
        i = parametersNames.iterator();
        while (i.hasNext()) {
            p = i.next();
            if (p.length() > 3 && p.substring(0, 4).contains("name")) {
                continue;
            }
            line = line.concat(p + "=" + p + ", ");
        }
        // Drops the last two characters, the ", " left after the last argument, before closing the
        // call.
        line = line.substring(0, line.length() - 2);
        line = line.concat(")");
        return line;
    }

    /**
     * Body lines sit under the two-tab if inside timeAdvance, so three tabs is their base indent;
     * public and not final, so a change applies to every instance.
     */
    public static int TABCOUNTTA = 3;
    /**
     * Net count of { minus } since the current block opened; the block ends when it returns to 0.
     * Shared by all four code-section handlers.
     */
    private int numberaccolades;
    /**
     * Tab count used as the zero point for relative indentation of the current block;
     * Integer.MAX_VALUE means not yet known.
     */
    private int lowestnumbertabs;
    /**
     * Output-function bodies sit one level deeper, inside the nested subfunc, so their base indent
     * is four tabs.
     */
    public static final int TABCOUNT = 4;

    /**
     * Translates blocks of the form state: { body } into if self.state.name == "state": with the
     * body re-indented under it. A block may open and close on one line or span several; of_number
     * tells whether one is still open.
     */
    private void handleTA(String line) {
        if (line.trim().length() == 0) {
            return;
        }
        if (of_number == 0) {
            // The label is the text before the first colon; a label that is not a declared state
            // produces no output, and a line without a colon makes substring throw.
            String state = line.substring(0, line.indexOf(":")).trim();
            if (state != null && states.contains(state)) {
                lowestnumbertabs = Integer.MAX_VALUE;
                of_number = 1;
                newLines.add("\t\tif self.state.name == \"" + state + "\":");

                // Counts every brace on the line, including any inside string literals in the
                // body.
                numberaccolades = count(line, "{");
                numberaccolades -= count(line, "}");

                // With { as the last character the body starts on the next line, and
                // lowestnumbertabs stays MAX_VALUE so that line sets the zero point.
                if (line.trim().indexOf("{") == line.trim().length() - 1) { //nothing after
                    return;
                } else if (line.substring(line.indexOf("{") + 1).contains("\t")) { //tabs after
                    // Counts tabs on the whole line, not only after the brace.
                    lowestnumbertabs = count(line, "\t");
                } else {
                    lowestnumbertabs = 0;
                }
                // One-line => if () { ... } - detect tabs after { and add after state here
                String adder = "";
                // Example: idle: { return 1.0 } gives depth 0, zero point 0 and three tabs
                // followed by return 1.0 } before the brace is removed below.
                for (int i = 0; i < lowestnumbertabs + TABCOUNTTA; i++) {
                    adder += "\t";
                }
                adder += line.substring(line.indexOf("{") + 1).trim();
                adder = replaceStateParameters(adder);

                // When the block closes on its opening line, the last } is removed by reversing
                // the text, dropping the first } and reversing back.
                if (numberaccolades == 0) {
                    String adderRE = new StringBuilder(adder).reverse().toString();
                    adderRE = adderRE.replaceFirst("}", "");
                    adder = new StringBuilder(adderRE).reverse().toString();
                }
                newLines.add(adder);
                if (numberaccolades == 0) {
                    of_number = 0;
                }
                return;
            }
        } else {
            // already inside if condition
            numberaccolades += count(line, "{");
            numberaccolades -= count(line, "}");

            // The first body line after a bare { sets the zero point; later lines are indented
            // relative to it.
            if (lowestnumbertabs == Integer.MAX_VALUE) {
                lowestnumbertabs = count(line, "\t");
            }

            if (line.trim().length() == 0) {//empty line
                return;
            } else if (numberaccolades != 0) { //inside if condition
                //3 tabs as if space
                int tabcount = count(line, "\t") - lowestnumbertabs;
                // Example: zero point 1 and a line with 2 tabs give 2 - 1 + 3 = 4 tabs.
                String adder = "";
                for (int i = 0; i < tabcount + TABCOUNTTA; i++) {
                    adder += "\t";
                }

                adder += line.trim();
                adder = replaceStateParameters(adder);
                newLines.add(adder);
                return;
            } else { //closing accolades in this item
                // Depth is back to 0, so the block ends here; the text before the last } is kept,
                // which leaves a line of tabs alone when the brace stands by itself.
                of_number = 0;
                int tabcount = count(line, "\t") - lowestnumbertabs;
                String adder = "";
                for (int i = 0; i < tabcount + TABCOUNTTA; i++) {
                    adder += "\t";
                }

                adder += line.substring(0, line.lastIndexOf("}")).trim();
                adder = replaceStateParameters(adder);
                newLines.add(adder);
                return;
            }
        }
    }

    /**
     * Only a zero-length line is skipped; other lines are trimmed and added as state names.
     */
    private void handleStates(String line) {
        if (line.length() == 0) {
            return;
        }
        // The starting state, written as idle: starting state, is also inserted at the front of
        // the parameter lists as name="idle", which stateParameterLine passes to the state
        // constructor and createState turns into the name field.
        if (line.contains(": starting state")) {
            states.add(line.substring(0, line.indexOf(":")).trim());
            parametersLines.add(0, "name=\"" + line.substring(0, line.indexOf(":")).trim() + "\"");
            parametersNames.add(0, "name");
        } else {
            states.add(line.trim());
        }
    }

    /**
     * Works like handleTA with the if at three tabs and the body at four, inside the nested
     * subfunc. The last line of newLines, the return line from the section header, is lifted off
     * first and put back at the end, so it follows everything translated so far.
     */
    private void handleOF(String line) {
        if (line.trim().length() == 0) {
            return;
        }
        String buffer = newLines.remove(newLines.size() - 1);

        if (of_number == 0) {
            String state = line.substring(0, line.indexOf(":")).trim();
            if (state != null && states.contains(state)) {
                lowestnumbertabs = Integer.MAX_VALUE;
                of_number = 1;
                newLines.add("\t\t\tif self.state.name == \"" + state + "\":");

                numberaccolades = count(line, "{");
                numberaccolades -= count(line, "}");

                if (line.trim().indexOf("{") == line.trim().length() - 1) { //nothing after
                    // The return line is re-added on this early exit too; otherwise the next call
                    // would lift a translated line in its place.
                    newLines.add(buffer);
                    return;
                } else if (line.substring(line.indexOf("{") + 1).contains("\t")) { //tabs after
                    lowestnumbertabs = count(line, "\t");
                } else {
                    lowestnumbertabs = 0;
                }
                // One-line => if () { ... } - detect tabs after { and add after state here
                String adder = "";
                for (int i = 0; i < lowestnumbertabs + TABCOUNT; i++) {
                    adder += "\t";
                }
                adder += line.substring(line.indexOf("{") + 1).trim();
                adder = replaceStateParameters(adder);

                if (numberaccolades == 0) {
                    String adderRE = new StringBuilder(adder).reverse().toString();
                    adderRE = adderRE.replaceFirst("}", "");
                    adder = new StringBuilder(adderRE).reverse().toString();
                }
                newLines.add(adder);
                if (numberaccolades == 0) {
                    of_number = 0;
                }
            }
        } else {
            // already inside if condition
            numberaccolades += count(line, "{");
            numberaccolades -= count(line, "}");

            if (lowestnumbertabs == Integer.MAX_VALUE) {
                lowestnumbertabs = count(line, "\t");
            }

            if (line.trim().length() == 0) {//empty line
                return;
            } else if (numberaccolades != 0) { //inside if condition
                int tabcount = count(line, "\t") - lowestnumbertabs;
                String adder = "";
                for (int i = 0; i < tabcount + TABCOUNT; i++) {
                    adder += "\t";
                }

                adder += line.trim();
                adder = replaceStateParameters(adder);
                newLines.add(adder);
            } else {
                of_number = 0;
                int tabcount = count(line, "\t") - lowestnumbertabs;
                String adder = "";
                for (int i = 0; i < tabcount + TABCOUNT; i++) {
                    adder += "\t";
                }

                adder += line.substring(0, line.lastIndexOf("}")).trim();
                adder = replaceStateParameters(adder);
                newLines.add(adder);
            }
        }
        // Paths that do not return early reach this line, including lines with an unknown label,
        // so the return line is put back.
        newLines.add(buffer);
    }

    /**
     * Returns how many characters removing every needle takes away: the number of occurrences for
     * a one-character needle, twice that for a two-character one.
     */
    private int count(String line, String needle) {
        return line.length() - line.replace(needle, "").length();
    }

    /**
     * Rewrites standalone uses of parameter names in a translated body. Example: with parameter
     * speed, return speed * 2 becomes return self.state.speed * 2. Because the starting state adds
     * name to parametersNames, a bare name also becomes self.state.name.
     */
    private String replaceStateParameters(String line) {
        int start;
        int newstart;
        Iterator<String> i = parametersNames.iterator();
        String s;
        while (i.hasNext()) {
            s = i.next();
            // start marks where the search resumes, so text already rewritten is not scanned
            // again.
            start = 0;
            // endCheckPos = zolang string leest => aantal ' minus '' of \" en \' is even => replace
            while (line.substring(start).contains(s)) {
                // newstart is the distance from start to just past the match.
                newstart = line.substring(start).indexOf(s) + s.length();

                // The quote tally before the match is the count of double and single quote
                // characters minus what count returns for backslash-quote pairs; when it is not
                // even, the match is taken to be inside a string literal and left alone.
                if (!(((count(line.substring(0, start + line.substring(start).indexOf(s)), "\"")
                        + count(line.substring(0, start + line.substring(start).indexOf(s)), "'"))
                        - (count(line.substring(0, start + line.substring(start).indexOf(s)), "\\'")
                        + count(line.substring(0, start + line.substring(start).indexOf(s)), "\\\""))) % 2 == 0)) {
                    start += newstart;
                    continue;
                }

                // The text handed on starts one character before start, so that a match right
                // after the previous one is judged with the character before it.
                if (!isCompleteWord(line.substring(Math.max(0, start - 1)), s)) {
                    start += newstart;
                    continue;
                }

                // A match preceded by a dot is an attribute access, such as an existing
                // self.state.speed or other.speed, and is skipped.
                int at = start + line.substring(start).indexOf(s);
                if (at > 0 && line.charAt(at - 1) == '.') {
                    start += newstart;
                    continue;
                }
                // replaceFirst on the remainder rewrites the match just checked; it reads the name
                // as a regular expression, which matches literally for plain identifiers.
                line = line.substring(0, start) + line.substring(start).replaceFirst(s, "self.state." + s);
                // Moves past the rewritten word plus the 11 characters of the added self.state.
                // prefix.
                start += newstart + "self.state.".length();
            }
        }
        return line;
    }

    /**
     * Only the first occurrence of needle in line is judged, so callers pass the text leading up to
     * the occurrence under test. A digit is accepted before the word but not after it.
     */
    private boolean isCompleteWord(String line, String needle) {
        int characterBefore = line.indexOf(needle) - 1;
        int characterAfter = line.indexOf(needle) + needle.length();
        boolean beforeOK = false, afterOK = false;
        if (characterBefore < 0) {
            beforeOK = true;
        }
        if (characterAfter >= line.length()) {
            afterOK = true;
        }
        if (!beforeOK) {
            char bef = line.charAt(characterBefore);
            if (!Character.isLetter(bef)) {
                if (bef != '_') {
                    beforeOK = true;
                }
            }
        }
        // After the word, letters, _ and digits make it part of a longer identifier: for speed,
        // speed2 and speed_x are rejected while speed) is accepted.
        if (!afterOK) {
            char bef = line.charAt(characterAfter);
            if (!Character.isLetter(bef)) {
                if (bef != '_') {
                    if (!Character.isDigit(bef)) {
                        afterOK = true;
                    }
                }
            }
        }
        return beforeOK && afterOK;
    }
    /**
     * Set by the internal transition header so the first non-empty section line removes the
     * fallback return line written there.
     */
    private boolean addedIT;
    /**
     * True once dispatch lines exist; from then on handleIT lifts them off the end of newLines
     * before appending and puts them back after. treat clears it, the section header does not.
     */
    private boolean activateBufferIT = false;
    /**
     * Shared by the internal and external transition handlers; true while a multi-line condition
     * body is being copied.
     */
    private boolean readingCondition = false;
    /**
     * Same role as readingCondition for action bodies.
     */
    private boolean readingAction = false;
    /**
     * Condition and action functions are defined at two tabs inside the transition method, so
     * their body lines start at three tabs.
     */
    public static final int TABCOUNTIT = 3;

    /**
     * Translates transition entries made of from_state:, to_state:, condition { ... } and action {
     * ... } lines. Conditions and actions become nested functions cond_int_A_to_B and
     * action_int_A_to_B. Each completed from/to pair adds an if that calls them and returns a new
     * state, plus a closing else that falls back to the base class. These dispatch lines live in
     * afterAdder and stay at the end of newLines, after the nested functions.
     */
    private void handleIT(String line) {
        if (line.trim().length() == 0) {
            return;
        }
        if (addedIT) {
            newLines.remove(newLines.size() - 1);
            addedIT = false;
        }

        // size is how many dispatch lines were appended last time; with activateBufferIT set they
        // are moved from the end of newLines into a fresh afterAdder.
        int size = afterAdder.size();
        afterAdder = new ArrayList<>();

        // Removing from the end while inserting at the front keeps their order: trailing lines [if
        // A, else] come back as [if A, else].
        if (activateBufferIT) {
            for (int i = 0; i < size; i++) {
                afterAdder.add(0, newLines.remove(newLines.size() - 1));
            }
        }

        // Outside a body the line is a from_state, to_state, condition or action entry; other
        // lines add nothing.
        if (!readingCondition && !readingAction) {
            if (line.contains("from_state") || line.contains("to_state")) {
                if (line.contains("from_state")) {
                    fromIT = line.substring(line.indexOf(":") + 1).trim();
                    // set counts from/to lines since the last completed pair; it is shared with
                    // handleET and reset to 0 by treat and when a pair completes.
                    set++;
                } else {
                    toIT = line.substring(line.indexOf(":") + 1).trim();
                    set++;
                }
                // A pair completes on the second from/to line, in either order; the names are
                // those just read or still held from earlier.
                if (fromIT != null && toIT != null && set == 2) {
                    String adder = "";
                    // Example: from idle to busy in model Gen gives an if testing self.state.name
                    // == "idle" and cond_int_idle_to_busy(), returning GenState(name="busy",
                    // **action_int_idle_to_busy()). The ** expands the action's result as keyword
                    // arguments, so the action must return a mapping of parameter values.
                    adder += "\t\tif self.state.name == \"" + fromIT + "\" and cond_int_" + fromIT + "_to_" + toIT + "():\n";
                    adder += "\t\t\treturn " + DEVSname + "State(name=\"" + toIT + "\", **action_int_" + fromIT + "_to_" + toIT + "())\n\n";

                    afterAdder.add(adder);

                    adder = "";
                    adder += "\t\telse:\n";
                    adder += "\t\t\treturn AtomicDEVS.intTransition(self)\n";

                    // The else from the previous pair is among the lifted lines; removing and
                    // appending it again keeps it after the new if, giving [if A, if B, else].
                    if (afterAdder.contains(adder)) {
                        afterAdder.remove(adder);
                        afterAdder.add(adder);
                    } else {
                        afterAdder.add(adder);
                    }

                    activateBufferIT = true;
                    set = 0;
                    buffersize++;

                    // The dispatch lines go straight back to the end, and the method returns
                    // before the shared re-append below.
                    newLines.addAll(afterAdder);
                    return;
                }
            } else if (line.contains("condition")) {
                readingCondition = true;
                lowestnumbertabs = Integer.MAX_VALUE;
                // The function name uses the current fromIT and toIT, so from_state and to_state
                // must come before condition in an entry for the name to match its dispatch if.
                newLines.add("\t\tdef cond_int_" + fromIT + "_to_" + toIT + "():");

                numberaccolades = count(line, "{");
                numberaccolades -= count(line, "}");

                // With a bare { the body starts on the next line; the dispatch lines are put back
                // before returning so they stay last.
                if (line.trim().indexOf("{") == line.trim().length() - 1) { //nothing after
                    if (activateBufferIT) {
                        newLines.addAll(afterAdder);
                    }
                    return;
                } else if (line.substring(line.indexOf("{") + 1).contains("\t")) { //tabs after
                    lowestnumbertabs = count(line, "\t");
                } else {
                    lowestnumbertabs = 0;
                }
                String adder = "";
                for (int i = 0; i < lowestnumbertabs + TABCOUNTIT; i++) {
                    adder += "\t";
                }
                adder += line.substring(line.indexOf("{") + 1).trim();
                adder = replaceStateParameters(adder);

                if (numberaccolades == 0) {
                    String adderRE = new StringBuilder(adder).reverse().toString();
                    adderRE = adderRE.replaceFirst("}", "");
                    adder = new StringBuilder(adderRE).reverse().toString();
                }
                newLines.add(adder);
                if (numberaccolades == 0) {
                    readingCondition = false;
                }
            } else if (line.contains("action")) {
                readingAction = true;
                lowestnumbertabs = Integer.MAX_VALUE;
                // Named the same way as the condition function, from the current from and to
                // states.
                newLines.add("\t\tdef action_int_" + fromIT + "_to_" + toIT + "():");

                numberaccolades = count(line, "{");
                numberaccolades -= count(line, "}");

                if (line.trim().indexOf("{") == line.trim().length() - 1) { //nothing after
                    if (activateBufferIT) {
                        newLines.addAll(afterAdder);
                    }
                    return;
                } else if (line.substring(line.indexOf("{") + 1).contains("\t")) { //tabs after
                    lowestnumbertabs = count(line, "\t");
                } else {
                    lowestnumbertabs = 0;
                }
                String adder = "";
                for (int i = 0; i < lowestnumbertabs + TABCOUNTIT; i++) {
                    adder += "\t";
                }
                adder += line.substring(line.indexOf("{") + 1).trim();
                adder = replaceStateParameters(adder);

                if (numberaccolades == 0) {
                    String adderRE = new StringBuilder(adder).reverse().toString();
                    adderRE = adderRE.replaceFirst("}", "");
                    adder = new StringBuilder(adderRE).reverse().toString();
                }
                newLines.add(adder);

                if (numberaccolades == 0) {
                    readingAction = false;
                }
            }
        } else {
            if (readingCondition) {
                numberaccolades += count(line, "{");
                numberaccolades -= count(line, "}");

                // readingCondition is cleared as soon as braces balance; the else branch below
                // then writes the closing line.
                if (numberaccolades == 0) {
                    readingCondition = false;
                }
                if (lowestnumbertabs == Integer.MAX_VALUE) {
                    lowestnumbertabs = count(line, "\t");
                }

                if (line.trim().length() == 0) {//empty line
                    return;
                } else if (numberaccolades != 0) { //inside if condition
                    //3 tabs as if space
                    int tabcount = count(line, "\t") - lowestnumbertabs;
                    String adder = "";
                    for (int i = 0; i < tabcount + TABCOUNTIT; i++) {
                        adder += "\t";
                    }

                    adder += line.trim();
                    adder = replaceStateParameters(adder);
                    newLines.add(adder);

                } else {
                    readingCondition = false;
                    int tabcount = count(line, "\t") - lowestnumbertabs;
                    String adder = "";
                    for (int i = 0; i < tabcount + TABCOUNTIT; i++) {
                        adder += "\t";
                    }

                    adder += line.substring(0, line.lastIndexOf("}")).trim();
                    adder = replaceStateParameters(adder);
                    newLines.add(adder);
                }
            } else {
                // Action bodies are copied the same way as condition bodies, with readingAction as
                // the flag.
                if (readingAction) {
                    numberaccolades += count(line, "{");
                    numberaccolades -= count(line, "}");

                    if (numberaccolades == 0) {
                        readingAction = false;
                    }
                    if (lowestnumbertabs == Integer.MAX_VALUE) {
                        lowestnumbertabs = count(line, "\t");
                    }

                    if (line.trim().length() == 0) {//empty line
                        return;
                    } else if (numberaccolades != 0) { //inside if condition
                        int tabcount = count(line, "\t") - lowestnumbertabs;
                        String adder = "";
                        for (int i = 0; i < tabcount + TABCOUNTIT; i++) {
                            adder += "\t";
                        }
                        adder += line.trim();
                        adder = replaceStateParameters(adder);
                        newLines.add(adder);
                    } else {
                        readingAction = false;
                        int tabcount = count(line, "\t") - lowestnumbertabs;
                        String adder = "";
                        for (int i = 0; i < tabcount + TABCOUNTIT; i++) {
                            adder += "\t";
                        }
                        adder += line.substring(0, line.lastIndexOf("}")).trim();
                        adder = replaceStateParameters(adder);
                        newLines.add(adder);
                    }
                }
            }
        }
        // Puts the lifted dispatch lines back after whatever this call appended, keeping them at
        // the end of intTransition.
        if (activateBufferIT) {
            newLines.addAll(afterAdder);
        }
    }

    /**
     * Internal-transition translation that keeps a single trailing line: a completed from/to pair
     * produces one string holding both the if and the else.
     */
    private void handleIT2(String line) {
        if (line.trim().length() == 0) {
            return;
        }
        if (addedIT) {
            newLines.remove(newLines.size() - 1);
            addedIT = false;
        }

        String buffer = null;
        // With a dispatch line present, the last line of newLines is lifted into buffer and
        // re-added after this call's output.
        if (activateBufferIT) {
            buffer = newLines.remove(newLines.size() - 1);
        }

        if (!readingCondition && !readingAction) {
            if (line.contains("from_state") || line.contains("to_state")) {
                if (line.contains("from_state")) {
                    fromIT = line.substring(line.indexOf(":") + 1).trim();
                } else {
                    toIT = line.substring(line.indexOf(":") + 1).trim();
                }
                // There is no set counter here: once both names are known, every later from or to
                // line completes a pair. The new combined string is added and the method returns
                // without re-adding buffer, so it takes the previous dispatch line's place.
                if (fromIT != null && toIT != null) {
                    String adder = "";
                    adder += "\t\tif self.state.name == \"" + fromIT + "\" and cond_int_" + fromIT + "_to_" + toIT + "():\n";
                    adder += "\t\t\treturn " + DEVSname + "State(name=\"" + toIT + "\", **action_int_" + fromIT + "_to_" + toIT + "())\n\n";

                    adder += "\t\telse:\n";
                    adder += "\t\t\treturn AtomicDEVS.intTransition(self)";

                    newLines.add(adder);
                    activateBufferIT = true;
                    return;
                }
            } else if (line.contains("condition")) {
                readingCondition = true;
                lowestnumbertabs = Integer.MAX_VALUE;
                newLines.add("\t\tdef cond_int_" + fromIT + "_to_" + toIT + "():");

                numberaccolades = count(line, "{");
                numberaccolades -= count(line, "}");

                if (line.trim().indexOf("{") == line.trim().length() - 1) { //nothing after
                    if (activateBufferIT && buffer != null) {
                        newLines.add(buffer);
                    }
                    return;
                } else if (line.substring(line.indexOf("{") + 1).contains("\t")) { //tabs after
                    lowestnumbertabs = count(line, "\t");
                } else {
                    lowestnumbertabs = 0;
                }
                String adder = "";
                for (int i = 0; i < lowestnumbertabs + TABCOUNTIT; i++) {
                    adder += "\t";
                }
                adder += line.substring(line.indexOf("{") + 1).trim();
                adder = replaceStateParameters(adder);

                if (numberaccolades == 0) {
                    String adderRE = new StringBuilder(adder).reverse().toString();
                    adderRE = adderRE.replaceFirst("}", "");
                    adder = new StringBuilder(adderRE).reverse().toString();
                }
                newLines.add(adder);
                if (numberaccolades == 0) {
                    readingCondition = false;
                }
            } else if (line.contains("action")) {
                readingAction = true;
                lowestnumbertabs = Integer.MAX_VALUE;
                newLines.add("\t\tdef action_int_" + fromIT + "_to_" + toIT + "():");

                numberaccolades = count(line, "{");
                numberaccolades -= count(line, "}");

                if (line.trim().indexOf("{") == line.trim().length() - 1) { //nothing after
                    if (activateBufferIT && buffer != null) {
                        newLines.add(buffer);
                    }
                    return;
                } else if (line.substring(line.indexOf("{") + 1).contains("\t")) { //tabs after
                    lowestnumbertabs = count(line, "\t");
                } else {
                    lowestnumbertabs = 0;
                }
                String adder = "";
                for (int i = 0; i < lowestnumbertabs + TABCOUNTIT; i++) {
                    adder += "\t";
                }
                adder += line.substring(line.indexOf("{") + 1).trim();
                adder = replaceStateParameters(adder);

                newLines.add(adder);

                if (numberaccolades == 0) {
                    readingAction = false;
                }
            } else if (activateBufferIT && buffer != null) {
                newLines.add(buffer);
            }
        } else {
            if (readingCondition) {
                numberaccolades += count(line, "{");
                numberaccolades -= count(line, "}");

                if (numberaccolades == 0) {
                    readingCondition = false;
                }
                if (lowestnumbertabs == Integer.MAX_VALUE) {
                    lowestnumbertabs = count(line, "\t");
                }

                if (line.trim().length() == 0) {//empty line
                    return;
                } else if (numberaccolades != 0) { //inside if condition
                    //3 tabs as if space
                    int tabcount = count(line, "\t") - lowestnumbertabs;
                    String adder = "";
                    for (int i = 0; i < tabcount + TABCOUNTIT; i++) {
                        adder += "\t";
                    }

                    adder += line.trim();
                    adder = replaceStateParameters(adder);
                    newLines.add(adder);

                } else {
                    readingCondition = false;
                    int tabcount = count(line, "\t") - lowestnumbertabs;
                    String adder = "";
                    for (int i = 0; i < tabcount + TABCOUNTIT; i++) {
                        adder += "\t";
                    }

                    adder += line.substring(0, line.lastIndexOf("}")).trim();
                    adder = replaceStateParameters(adder);
                    newLines.add(adder);
                }
            } else {
                if (readingAction) {
                    numberaccolades += count(line, "{");
                    numberaccolades -= count(line, "}");

                    if (numberaccolades == 0) {
                        readingAction = false;
                    }
                    if (lowestnumbertabs == Integer.MAX_VALUE) {
                        lowestnumbertabs = count(line, "\t");
                    }

                    if (line.trim().length() == 0) {//empty line
                        return;
                    } else if (numberaccolades != 0) { //inside if condition
                        int tabcount = count(line, "\t") - lowestnumbertabs;
                        String adder = "";
                        for (int i = 0; i < tabcount + TABCOUNTIT; i++) {
                            adder += "\t";
                        }
                        adder += line.trim();
                        adder = replaceStateParameters(adder);
                        newLines.add(adder);

                    } else {
                        readingAction = false;
                        int tabcount = count(line, "\t") - lowestnumbertabs;
                        String adder = "";
                        for (int i = 0; i < tabcount + TABCOUNTIT; i++) {
                            adder += "\t";
                        }
                        adder += line.substring(0, line.lastIndexOf("}")).trim();
                        adder = replaceStateParameters(adder);
                        newLines.add(adder);
                    }
                }
            }
        }
        if (activateBufferIT && buffer != null) {
            newLines.add(buffer);
        }
    }
    /**
     * Set by the external transition header so the first non-empty section line removes the
     * fallback return line written there.
     */
    private boolean addedET;
    /**
     * External counterpart of activateBufferIT, cleared by treat.
     */
    private boolean activateBufferET = false;
    public static final int TABCOUNTET = 3;
    /**
     * Source and target state names of the transition being read; the section headers reset them
     * to null.
     */
    private String fromET, toET, fromIT, toIT;
    /**
     * set counts from/to lines toward the next pair; buffersize counts completed pairs and is
     * reset by treat and the headers.
     */
    private int set, buffersize;
    /**
     * Dispatch lines, if blocks and the closing else, that the transition handlers keep at the end
     * of newLines.
     */
    private ArrayList<String> afterAdder;

    /**
     * Same scheme as handleIT for external transitions: functions are named cond_ext_A_to_B and
     * action_ext_A_to_B, and the fallback calls AtomicDEVS.extTransition(self, my_inputs). The
     * nested functions sit inside extTransition, so they can read the inputs dict built by the
     * header.
     */
    private void handleET(String line) {
        if (line.trim().length() == 0) {
            return;
        }

        if (addedET) {
            newLines.remove(newLines.size() - 1);
            addedET = false;
        }

        // Lifts the previous dispatch lines off the end of newLines, keeping their order, as in
        // handleIT.
        int size = afterAdder.size();
        afterAdder = new ArrayList<>();

        if (activateBufferET) {
            for (int i = 0; i < size; i++) {
                afterAdder.add(0, newLines.remove(newLines.size() - 1));
            }
        }

        if (!readingCondition && !readingAction) {
            if (line.contains("from_state") || line.contains("to_state")) {
                if (line.contains("from_state")) {
                    fromET = line.substring(line.indexOf(":") + 1).trim();
                    set++;
                } else {
                    toET = line.substring(line.indexOf(":") + 1).trim();
                    set++;
                }
                if (fromET != null && toET != null && set == 2) {
                    String adder = "";
                    adder += "\t\tif self.state.name == \"" + fromET + "\" and cond_ext_" + fromET + "_to_" + toET + "():\n";
                    adder += "\t\t\treturn " + DEVSname + "State(name=\"" + toET + "\", **action_ext_" + fromET + "_to_" + toET + "())\n\n";
                    afterAdder.add(adder);

                    adder = "";
                    adder += "\t\telse:\n";
                    adder += "\t\t\treturn AtomicDEVS.extTransition(self, my_inputs)\n";

                    // Moves the else after the new if so it stays last.
                    if (afterAdder.contains(adder)) {
                        afterAdder.remove(adder);
                        afterAdder.add(adder);
                    } else {
                        afterAdder.add(adder);
                    }

                    activateBufferET = true;
                    set = 0;
                    buffersize++;
                    newLines.addAll(afterAdder);
                    return;
                }
            } else if (line.contains("condition")) {
                readingCondition = true;
                lowestnumbertabs = Integer.MAX_VALUE;
                newLines.add("\t\tdef cond_ext_" + fromET + "_to_" + toET + "():");

                numberaccolades = count(line, "{");
                numberaccolades -= count(line, "}");

                if (line.trim().indexOf("{") == line.trim().length() - 1) { //nothing after
                    if (activateBufferET) {
                        newLines.addAll(afterAdder);
                    }
                    return;
                } else if (line.substring(line.indexOf("{") + 1).contains("\t")) { //tabs after
                    lowestnumbertabs = count(line, "\t");
                } else {
                    lowestnumbertabs = 0;
                }
                String adder = "";
                for (int i = 0; i < lowestnumbertabs + TABCOUNTET; i++) {
                    adder += "\t";
                }
                adder += line.substring(line.indexOf("{") + 1).trim();
                adder = replaceStateParameters(adder);

                if (numberaccolades == 0) {
                    String adderRE = new StringBuilder(adder).reverse().toString();
                    adderRE = adderRE.replaceFirst("}", "");
                    adder = new StringBuilder(adderRE).reverse().toString();
                }
                newLines.add(adder);
                if (numberaccolades == 0) {
                    readingCondition = false;
                }
            } else if (line.contains("action")) {
                readingAction = true;

                lowestnumbertabs = Integer.MAX_VALUE;
                newLines.add("\t\tdef action_ext_" + fromET + "_to_" + toET + "():");
                numberaccolades = count(line, "{");
                numberaccolades -= count(line, "}");

                if (line.trim().indexOf("{") == line.trim().length() - 1) { //nothing after
                    if (activateBufferET) {
                        newLines.addAll(afterAdder);
                    }
                    return;
                } else if (line.substring(line.indexOf("{") + 1).contains("\t")) { //tabs after
                    lowestnumbertabs = count(line, "\t");
                } else {
                    lowestnumbertabs = 0;
                }
                String adder = "";
                for (int i = 0; i < lowestnumbertabs + TABCOUNTET; i++) {
                    adder += "\t";
                }
                adder += line.substring(line.indexOf("{") + 1).trim();
                adder = replaceStateParameters(adder);

                if (numberaccolades == 0) {
                    String adderRE = new StringBuilder(adder).reverse().toString();
                    adderRE = adderRE.replaceFirst("}", "");
                    adder = new StringBuilder(adderRE).reverse().toString();
                }
                newLines.add(adder);
                if (numberaccolades == 0) {
                    readingAction = false;
                }
            }
        } else {
            if (readingCondition) {
                numberaccolades += count(line, "{");
                numberaccolades -= count(line, "}");

                if (numberaccolades == 0) {
                    readingCondition = false;
                }
                if (lowestnumbertabs == Integer.MAX_VALUE) {
                    lowestnumbertabs = count(line, "\t");
                }

                if (line.trim().length() == 0) {//empty line
                    return;
                } else if (numberaccolades != 0) { //inside if condition
                    //3 tabs as if space
                    int tabcount = count(line, "\t") - lowestnumbertabs;
                    String adder = "";
                    for (int i = 0; i < tabcount + TABCOUNTET; i++) {
                        adder += "\t";
                    }

                    adder += line.trim();
                    adder = replaceStateParameters(adder);
                    newLines.add(adder);

                } else {
                    readingCondition = false;
                    int tabcount = count(line, "\t") - lowestnumbertabs;
                    String adder = "";
                    for (int i = 0; i < tabcount + TABCOUNTET; i++) {
                        adder += "\t";
                    }

                    adder += line.substring(0, line.lastIndexOf("}")).trim();
                    adder = replaceStateParameters(adder);
                    newLines.add(adder);
                }
            } else {
                if (readingAction) {
                    numberaccolades += count(line, "{");
                    numberaccolades -= count(line, "}");

                    if (numberaccolades == 0) {
                        readingAction = false;
                    }
                    if (lowestnumbertabs == Integer.MAX_VALUE) {
                        lowestnumbertabs = count(line, "\t");
                    }

                    if (line.trim().length() == 0) {//empty line
                        return;
                    } else if (numberaccolades != 0) { //inside if condition
                        int tabcount = count(line, "\t") - lowestnumbertabs;
                        String adder = "";
                        for (int i = 0; i < tabcount + TABCOUNTET; i++) {
                            adder += "\t";
                        }
                        adder += line.trim();
                        adder = replaceStateParameters(adder);
                        newLines.add(adder);
                    } else {
                        readingAction = false;
                        int tabcount = count(line, "\t") - lowestnumbertabs;
                        String adder = "";
                        for (int i = 0; i < tabcount + TABCOUNTET; i++) {
                            adder += "\t";
                        }
                        adder += line.substring(0, line.lastIndexOf("}")).trim();
                        adder = replaceStateParameters(adder);
                        newLines.add(adder);
                    }
                }
            }
        }
        if (activateBufferET) {
            newLines.addAll(afterAdder);
        }
    }

    /**
     * Builds the state class and inserts it before the model class. Example: parameters name and
     * speed give class GenState: with def __init__(self, name="", speed=None):, the assignments
     * self.name = name and self.speed = speed, and a __str__ listing each field as state.<field> =
     * value on its own line.
     */
    private void createState() {
        ArrayList<String> stateLines = new ArrayList<>();
        String entry;
        Iterator<String> j;
        ArrayList<String> param = new ArrayList<>();

        stateLines.add("class ".concat(DEVSname).concat("State:"));
        // Fields follow parametersNames, newest first, so they appear in reverse file order.
        for (int i = 0; i < parametersNames.size(); i++) {
            param.add(parametersNames.get(i));
        }
        String init = "\tdef __init__(self";
        for (j = param.iterator(); j.hasNext();) {
            entry = j.next();
            init = init.concat(", ");
            init = init.concat(entry);
            // Only the field called name defaults to an empty string; the others default to None,
            // since real values arrive through the p=p arguments in stateParameterLine.
            if (entry.equals("name")) {
                init = init.concat("=\"\"");
            } else {
                init = init.concat("=None");
            }
        }
        init = init.concat("):");
        stateLines.add(init);

        String setterLine;
        Iterator<String> i = param.iterator();
        while (i.hasNext()) {
            setterLine = "\t\tself.";
            entry = i.next();
            setterLine = setterLine.concat(entry + " = " + entry);
            stateLines.add(setterLine);
        }

        // The newline entry plus the newline treat adds after it leaves blank lines between
        // __init__ and __str__.
        stateLines.add("\n");
        stateLines.add("\tdef __str__(self):");
        stateLines.add("\t\ts = \"\"");
        String strLine;
        for (j = param.iterator(); j.hasNext();) {
            strLine = "\t\ts += \"state.";
            entry = j.next();
            strLine = strLine.concat(entry + " = \" + str(self." + entry + ") + \"\\n\"");
            stateLines.add(strLine);
        }
        stateLines.add("\t\treturn s\n");
        // Inserted as one block at index 0, so the state class is defined before the model class
        // that constructs it.
        newLines.addAll(0, stateLines);
    }
}
