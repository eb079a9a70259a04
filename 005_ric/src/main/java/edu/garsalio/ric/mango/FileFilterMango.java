package edu.garsalio.ric.mango;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Custom javax.swing.filechooser.FileFilter for filtering certain types of loadable files.
 * 
 */
public class FileFilterMango extends FileFilter {
	
	/**
	 * The extensions of the files to accept, matched against the lowercased file name
	 */
	private String[] extensions;

	/**
	 * The description of this filter
	 */
	private String description;
	
	/**
	 * For creating a filter that accepts all file types
	 */
	public FileFilterMango(){
		// extensions stays null, so accept lets every file through.
		description = " All Files";
	}

	/**
	 * For creating a file type filter
	 */
	public FileFilterMango(String[] aString, String aDescription){
		extensions = aString;
		description = aDescription;
	}

	/**
	 * This method is needed to indicate which files should be displayed within the 
	 * JFileChooser object.
	 * @param file The file to evaluate
	 * @return Whether the file should be accepted
	 */
	@Override
	public boolean accept(File file){
		
		// Directories always pass so the chooser can still browse into them.
		if (file.isDirectory()) return true;
		if (extensions==null) return true;
		String fileName = file.getName();
		for(int ctr=0; ctr<extensions.length; ctr++){
			// Only the file name is lowercased, so extensions must be given in lowercase; an entry
			// with uppercase letters never matches.
			if(fileName.toLowerCase().endsWith(extensions[ctr])) return true;
		}
		return false;
	}

	@Override
	public String getDescription(){ 
		return description; 
	}

}
