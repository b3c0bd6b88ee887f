/*
 * Standalone program that asks for a save location and downloads one zip archive from the results
 * database to it, outside the panel. The archive name is fixed in the code. The base URL comes
 * from the baltsemDatabase system property when it is set, otherwise from Global.
 */
package mare.baltsem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import mare.Global;
import mare.MyFileFilter;

public class TestDownload {

    public static void main(String[] args) throws Exception {
        
        // -----------------------------------------------------------
        //download from the server
        
        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        
        String filename = "92198243-541f-4c67-9053-bbe389c00ace.zip";

        final JFileChooser chooser = new JFileChooser();
        MyFileFilter filter = new MyFileFilter();
        filter.addExtension("zip");
        filter.setDescription("zip file");
        chooser.setFileFilter(filter);
        chooser.setSelectedFile(new File(filename));
        
        File file;

        int returnVal = chooser.showSaveDialog(null);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = chooser.getSelectedFile();
            // Appends .zip when the chosen name has a different extension or none, so results
            // becomes results.zip.
            String ext = filter.getExtension(file);
            if (ext == null || ext.compareToIgnoreCase("zip") != 0) {
                // add extension
                file = new File(file.getPath() + ".zip");
            }

            // The overwrite question appears only when the file already exists.
            if (!file.exists() || JOptionPane.showConfirmDialog(Global.mainFrame,
                    "File " + file.getName() + " already exists. Do you want to replace it?", "Save",
                    JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.YES_OPTION) {

                boolean created = false;
                try {
                    
                    URL url = new URL(System.getProperty("baltsemDatabase", Global.BALTSEMdatabaseURL) + "/" + filename);
                    try (BufferedInputStream input = new BufferedInputStream(url.openStream());
                            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                    // Set once both streams are open, so the catch block deletes only a file this
                    // run created.
                    created = true;
                    int count;
                    int buffLength = 1000;
                    byte data[] = new byte[buffLength];

                    // Copies in chunks of up to 1000 bytes until read returns -1 at the end of the
                    // stream.
                    while ((count = input.read(data, 0, buffLength)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.flush();
                    out.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (created) {
                        file.delete();
                    }
                    // Any failure, whether in opening the URL, creating the file or copying, ends
                    // in this error dialog after the stack trace is printed.
                    JOptionPane.showMessageDialog(Global.mainFrame, "Download failed: " + e.getMessage(), "Download",
                            JOptionPane.ERROR_MESSAGE);
                }

            }
        }
        
    }

}
