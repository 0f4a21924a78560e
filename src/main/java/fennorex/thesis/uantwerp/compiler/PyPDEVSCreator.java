/*
 * Collects the generated Python for all model files into an in-memory buffer, then writes it to
 * one output file. create writes the pypdevs import header, then every message class, then the
 * atomic and coupled models in list order. Each file is converted by the matching translator, and
 * the same three translator instances are reused for every file. Nothing reaches disk until
 * createFile runs at the end of create.
 */
package fennorex.thesis.uantwerp.compiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PyPDEVSCreator {

    private ByteArrayOutputStream outputModel;
    private String name;
    private ADEVStoPyPDEVSClasses adevs;
    private CDEVStoPyPDEVSClasses cdevs;
    private MessageToPyPDEVSClasses mdevs;

    public PyPDEVSCreator() {
        // Default output path, relative to the working directory.
        name = "./files/compiled/output.py";
        init();
    }

    public PyPDEVSCreator(String name) {
        this.name = name;
        init();
    }

    private void init() {
        outputModel = new ByteArrayOutputStream();
        adevs = new ADEVStoPyPDEVSClasses();
        cdevs = new CDEVStoPyPDEVSClasses();
        mdevs = new MessageToPyPDEVSClasses();
    }
    
    private void write(String content) {
        try {
            // getBytes uses the platform default charset; a write error is logged, not thrown.
            outputModel.write(content.getBytes());
        } catch (IOException ex) {
            Logger.getLogger(PyPDEVSCreator.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void writeHeader() {
        String header = "from pypdevs.DEVS import *\n"
                + "from pypdevs.infinity import INFINITY\n\n";
        write(header);
    }
    
    public void create(ArrayList<File> files) {
        writeHeader();
        // First pass: message classes are written before any model text, and all other files are
        // skipped.
        for (int i = 0; i < files.size(); i++) {
            if (FileGetter.getExtension(files.get(i).getName()).equals(FileGetter.messageExtension)) {
                write(mdevs.treat(files.get(i)));
            }
        }
        // Second pass in list order; message files were handled above, and files with any other
        // extension are ignored.
        for (int i = 0; i < files.size(); i++) {
            if (FileGetter.getExtension(files.get(i).getName()).equals(FileGetter.atomicExtension)) {
                write(adevs.treat(files.get(i)));
            } else if (FileGetter.getExtension(files.get(i).getName()).equals(FileGetter.coupledExtension)) {
                write(cdevs.treat(files.get(i)));
            }
        }
        createFile();
    }

    private void createFile() {
        OutputStream outputStream = null;
        try {
            File outputFile = new File(name);
            // Missing parent directories are created first so the stream can open the path; a bare
            // file name has no parent and skips this.
            File parentDir = outputFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            outputStream = new FileOutputStream(outputFile);
            // Failures are logged rather than thrown, and the stream is closed in finally whether
            // or not writing succeeded.
            outputModel.writeTo(outputStream);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(PyPDEVSCreator.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(PyPDEVSCreator.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(PyPDEVSCreator.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
