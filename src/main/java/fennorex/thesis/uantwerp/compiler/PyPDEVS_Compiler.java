/*
 * Command-line entry point that scans a directory tree for model files and compiles them into one
 * Python file.
 */
package fennorex.thesis.uantwerp.compiler;

import java.util.ArrayList;

public class PyPDEVS_Compiler {

    public static void main(String[] args) {
        //get the location
        String location;
        // args[0] is the folder to scan, defaulting to ./files; args[1], if given, is the output
        // path, otherwise the creator's default path is used.
        if (args.length > 0) {
            location = args[0];
        } else {
            location = "./files";
        }
        //parse args
        if (args.length < 2) {
            //no filename
            createFromFiles(FileGetter.generateFileList(location), null);
        } else {
            createFromFiles(FileGetter.generateFileList(location), args[1]);
        }
    }

    private static void createFromFiles(ArrayList files, String filename) {
        PyPDEVSCreator creator;
        if (filename == null) {
            creator = new PyPDEVSCreator();
        } else {
            creator = new PyPDEVSCreator(filename);
        }
        creator.create(files);
    }
}
