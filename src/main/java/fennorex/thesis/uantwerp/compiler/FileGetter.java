package fennorex.thesis.uantwerp.compiler;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Recursively collects .adevs, .cdevs and .devsmessage files below a directory. Order follows
 * listFiles, which is unspecified, so output class order can differ between systems.
 */
public class FileGetter {
    
    public static String atomicExtension = "adevs";
    public static String coupledExtension = "cdevs";
    public static String messageExtension = "devsmessage";
    
    public static ArrayList generateFileList(String location) {
        //get starting directory
        File folder = new File(location);
        
        //generate the arraylist
        ArrayList<File> allFiles = new ArrayList<File>();
        addFilesFromDirectory(folder, allFiles);
        return allFiles;
    }

    private static void addFilesFromDirectory(File folder, ArrayList allFiles) {
        //get list of all files and directories
        File[] listOfFiles = folder.listFiles();
        // null when the folder does not exist, is a file or cannot be read
        if (listOfFiles == null) {
            Logger.getLogger(FileGetter.class.getName()).log(Level.SEVERE,
                    "{0} is not a readable folder", folder);
            return;
        }
        for (int i = 0; i < listOfFiles.length; i++) {
            if (listOfFiles[i].isFile()) {
                String extension = getExtension(listOfFiles[i].getName());
                if (extension.equals(atomicExtension)
                        || extension.equals(coupledExtension)
                        || extension.equals(messageExtension)) {
                    allFiles.add(listOfFiles[i]);
                }
            } else if (listOfFiles[i].isDirectory()) {
                addFilesFromDirectory(listOfFiles[i], allFiles);
            }
        }
    }

    /**
     *
     * @param name name of the file
     * @return String containing the extension
     */
    public static String getExtension(String name) {
        // Text after the last dot, e.g. "a.b.cdevs" gives "cdevs"; a name without a dot is
        // returned whole. Comparisons against it are case-sensitive.
        int index = name.lastIndexOf('.');
        return name.substring(index + 1);
    }
    
}
