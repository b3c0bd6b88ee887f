package mare;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts directories and files with one of the added extensions
 * (compared without case).
 */
public class MyFileFilter extends FileFilter {
    private List<String> extensions = new ArrayList<String>();
    private String description = null;

    public MyFileFilter() {
    }

    /**
     * Adds an extension without the dot, e.g. "csv".
     */
    public void addExtension(String extension) {
        extensions.add(extension.toLowerCase());
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the description, or the list of extensions ("*.csv") when none was set.
     */
    public String getDescription() {
        if (description != null) return description;
        StringBuilder buf = new StringBuilder();
        for (String ext : extensions) {
            if (buf.length() > 0) buf.append(", ");
            buf.append("*.").append(ext);
        }
        return buf.toString();
    }

    public boolean accept(File f) {
        if (f == null) return false;
        if (f.isDirectory()) return true;
        String ext = getExtension(f);
        return ext != null && extensions.contains(ext.toLowerCase());
    }

    /**
     * Returns the text after the last dot of the file name, or null when the name has no dot or
     * ends with one.
     */
    public String getExtension(File f) {
        if (f == null) return null;
        String name = f.getName();
        int i = name.lastIndexOf('.');
        if (i > 0 && i < name.length() - 1) {
            return name.substring(i + 1);
        }
        return null;
    }
}
