package edu.garsalio.ric.utilities;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/** FileChooser that is not self-contained.  Returns the selected object, allowing the calling function to take action upon the choice.
 **/

public class FileChooserOpen {


    /**
     * Both flags are static. The Windows entry points clear isMac, so they always take the
     * JFileChooser branch even after a Mac entry point has run.
     */
    private static boolean isMac = false;
    private static boolean isWindows = false;



    public static File makeMacintoshOpenFileChooser(Frame c, String defaultDS, String[] extensions) {
	isMac = true;
	// The description is null because the Mac branch filters by extensions only.
	return makeOpenFileChooser(c, defaultDS, extensions, null);
    }	

    public static File makeMacintoshOpenFileChooser(Object c, String defaultDS, String[] extensions) {
	isMac = true;
	return makeOpenFileChooser(c, defaultDS, extensions, null);
    }	

    public static File makeMacintoshOpenFolderChooser(Object parent, String defaultDS) {
	isMac = true;
	return makeOpenFolderChooser(parent, defaultDS);
    }


    public static File makeWindowsOpenFolderChooser(Object c, String defaultDS) {
	isMac = false;
	isWindows = true;
	return makeOpenFolderChooser(c, defaultDS);
    }	



    /**
     * There is no parent argument. The JFileChooser is shown with a null parent.
     */
    public static File makeWindowsOpenFileChooser(String defaultDS, String[] extensions, String extensionDescription) {
	isMac = false;
	isWindows = true;
	return makeOpenFileChooser(null, defaultDS, extensions, extensionDescription);
    }	


    /**
     * Returns the chosen file, or null on cancel or when neither platform flag is set. In the Mac
     * branch, c must be a Frame or a Dialog, otherwise fc stays null when it is used.
     */
    protected static File makeOpenFileChooser(Object c, String defaultDS, String[] extensions, String extensionDescription) {
	if (isMac) {
	    FileDialog fc = null;
	    if (c instanceof Frame) {
		fc = new FileDialog((Frame)c, "Open File", FileDialog.LOAD);
	    }
	    else if (c instanceof Dialog) {
		fc = new FileDialog((Dialog)c, "Open File", FileDialog.LOAD);
	    }
	    fc.setDirectory(defaultDS);
	    fc.setFilenameFilter(new MyFilenameFilter(extensions));
	    fc.setVisible(true);
        
	    /* This method returns only after a valid file has been selected,
	       or the user cancels. */
	    String selectedFile = fc.getFile();
	    String selectedDirectory = fc.getDirectory();
        
	    /* A non-null return value actually means the selected file. */
	    if ((selectedFile != null) && (selectedFile.length() > 0)) {
		// FileDialog reports the name and the directory separately, so the two are joined here.
		return new File(selectedDirectory, selectedFile);
	    }
	    else {
		return null;// no file was selected
	    }
	}
	else if (isWindows) {
	    JFileChooser fc         = new JFileChooser();
	    File         selectedFile = null;
	    if (defaultDS != null) {
		fc.setCurrentDirectory(new File(defaultDS));
	    }
	    if (extensions != null && extensionDescription != null) {
		fc.addChoosableFileFilter(new MyFileFilter(extensions, extensionDescription));
		// The filter just added is the last choosable one. Selecting it makes it active in place
		// of the default accept-all filter.
		fc.setFileFilter(fc.getChoosableFileFilters()[fc.getChoosableFileFilters().length-1]);
	    }
	    int result = fc.showOpenDialog(null);
	    if (result == JFileChooser.APPROVE_OPTION) {
		selectedFile = fc.getSelectedFile();
	    }
	    return selectedFile;
	}
	else {
	    return null;
	}
    }


    protected static File makeOpenFolderChooser(Object parent, String defaultDS) {
	if (isMac) {
	    FileDialog fc = null;
	    if (parent instanceof Frame) {
		fc = new FileDialog((Frame)parent, "Open Folder", FileDialog.LOAD);
	    }
	    else {
		// Any parent that is not a Frame is cast to Dialog, so other types throw
		// ClassCastException.
		fc = new FileDialog((Dialog)parent, "Open Folder", FileDialog.LOAD);
	    }
	    fc.setDirectory(defaultDS);
	    // In folder mode this filter rejects every non-empty name, so no plain files are offered.
	    fc.setFilenameFilter(new MyFilenameFilter());
	    // This property makes the macOS AWT FileDialog pick folders. setVisible blocks until the
	    // modal dialog closes, and the property is then reset so later dialogs pick files again.
	    System.setProperty("apple.awt.fileDialogForDirectories", "true");
	    fc.setVisible(true);
	    System.setProperty("apple.awt.fileDialogForDirectories", "false");
        
	    /* This method returns only after a valid file has been selected,
	       or the user cancels. */
	    String file = fc.getFile();
	    String directory = fc.getDirectory();
        
	    /* A non-null return value actually means the selected file. */
	    if ((file != null) && (file.length() > 0)) {
		return new File(directory, file);
	    }
	    else {
		return null;// no file was selected
	    }
	}
	else if (isWindows) {
	    JFileChooser fc         = new JFileChooser();
	    File         selectedFile = null;
	    if (defaultDS != null) {
		fc.setCurrentDirectory(new File(defaultDS));
	    }
	    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    int result = fc.showOpenDialog(null);
	    if (result == JFileChooser.APPROVE_OPTION) {
		selectedFile = fc.getSelectedFile();
	    }
	    return selectedFile;
	}
	else {
	    return null;
	}
    }



    /** Subclass of FileFilter, which filters based on file extension. **/
    static class MyFileFilter extends FileFilter {
	private String[] extensions=null;
	private String   description=null;

	public MyFileFilter(String[] extensions, String description) {
	    this.extensions = extensions;
	    this.description = description;
	}

	public boolean accept(File f) { 
	    // Directories are always accepted so the user can navigate into them.
	    if (f.isDirectory()) { 
		return true; 
	    } 
	    if (extensions == null) {
		return true;
	    }
	    String name = f.getName();
	    for (int i=0; i<extensions.length; i++) { 
		// Only the name is lower-cased, so the extensions must be given in lower case. For
		// example, ".nii" matches "A.NII".
		if (name.toLowerCase().endsWith(extensions[i])) { 
		    return true; 
		}
	    } 
	    return false; 
	}  
	public String getDescription() { 
	    return description; 
	}

    } 



    /** Subclass of FilenameFilter, which filters based on file extension, for Macintosh FileDialog objects. **/
    static class MyFilenameFilter implements FilenameFilter { 
	private String[] extensions=null;
	/**
	 * Set only by the no-arg constructor, which is used for folder selection.
	 */
	boolean filterFolder;
 
	public MyFilenameFilter(String[] extensions) {
	    this.extensions = extensions;
	}

	public MyFilenameFilter() {
	    filterFolder = true;
	}


	/**
	 * In folder mode, only a null or empty name is accepted.
	 */
	public boolean accept(File dir, String name) { 

	    if (filterFolder) {
		if (name != null && !name.equals("")) {
		    return false;
		}
		return true;
	    }
	    else {
		if (name == null || name.length() == 0) {
		    return false;
		}
		
		if (extensions == null) {
		    return true;
		}
		
		for (int i=0; i<extensions.length; i++) { 
		    if (name.toLowerCase().endsWith(extensions[i])) { 
			return true; 
		    }
		}
		return false;
	    }
	}  
    } 
}
