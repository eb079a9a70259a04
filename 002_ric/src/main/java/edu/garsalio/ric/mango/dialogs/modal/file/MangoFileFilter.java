package edu.garsalio.ric.mango.dialogs.modal.file;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * A cross-platform file filter, implementing both the FileFilter and the 
 * FilenameFilter interfaces.
 * 
 */
public class MangoFileFilter extends FileFilter implements FilenameFilter {
    /**
     * True if only directories should pass the filter.
     */
    private boolean foldersOnly;
    /**
     * The description of the filter.
     */
    private final String description;
    /**
     * The extensions in the filter.
     */
    private final String[] extensions;
    
    /**
     * Constructs a new folder-only filter.
     * 
     * @param foldersOnly True if only folders should pass the filter.
     */
    protected MangoFileFilter(boolean foldersOnly) {
        // Delegating leaves extensions and description null; both accept methods honor
        // foldersOnly.
        this(null,null);
        this.foldersOnly = foldersOnly;
    }
    
    /**
     * Constructs a new filter with the provided extensions and filename
     * description.
     * 
     * @param extensions Array of file extension strings.
     * @param description File filter description.
     */
    protected MangoFileFilter(String[] extensions, String description) {
        this.extensions = extensions;
        this.description = description;
    }
    
    /**
     * Tests whether or not the specified abstract pathname should
     * be included in a pathname list.
     * 
     * @param file The abstract pathname to be tested.
     * @return True if the file should be rendered.
     */
    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        if (foldersOnly) {
            return false;
        }
        // A null extension array accepts every regular file.
        if (extensions == null) {
            return true;
        }
        String fileName = file.getName();
        for (String extension : extensions) {
            // Only the file name is lower-cased, so extensions must be given in lower case: ".nii"
            // matches "BRAIN.NII", but ".NII" matches nothing.
            if (fileName.toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests if a specified file meets the implemented filter criteria. If true 
     * is returned then the file is placed in the list of files; otherwise, it 
     * is not. This method is intended to complement FileFilter into 
     * java.io.File.listFiles(FilenameFilter) and 
     * java.io.File.list(FilenameFilter).
     * 
     * @param directory The directory in which the file was found.
     * @param filename The name of the file.
     * @return True if and only if the file matches.
     */
    @Override
    public boolean accept(File directory, String filename) {
        if (foldersOnly) {
            // In folder-only mode a name passes when it is null or empty, or names a directory.
            return filename == null || filename.equals("")
                    || new File(directory, filename).isDirectory();
        } else {
            // Outside folder-only mode a null or empty name never passes, even with no extensions
            // set.
            if (filename == null || filename.length() == 0) {
                return false;
            }
            if (extensions == null) {
                return true;
            }
            for (String extension : extensions) {
                if (filename.toLowerCase().endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Gets the file filter description.
     * 
     * @return File filter description.
     */
    @Override
    public String getDescription() {
        return description;
    }
}
