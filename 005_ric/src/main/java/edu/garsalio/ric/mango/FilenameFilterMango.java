package edu.garsalio.ric.mango;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Custom java.io.FilenameFilter for filtering certain types of loadable files.
 * 
 */
public class FilenameFilterMango implements FilenameFilter {

	/**
	 * The extensions of the files to accept, matched against the lowercased file name
	 */
	private String[] extensions;

	/**
	 * Constructor
	 * @param aString The file extensions to accept
	 */
	public FilenameFilterMango(String[] aString){

		extensions = aString;
	}

	/**
	 * This method is needed to indicate which files should be displayed 
	 * @param dir The directory that contains the file to evaluate
	 * @param str The filename
	 * @return Whether the file should be accepted
	 */
	public boolean accept(File dir, String str){
		
		// Null or empty names are rejected even when extensions is null.
		if (str==null || str.length()==0) return false;
		if (extensions==null) return true;
		for(int ctr=0; ctr<extensions.length; ctr++){
			// Extensions must be lowercase to match. endsWith compares plain suffixes, so an entry
			// without a leading dot also matches names that merely end in those letters.
			if(str.toLowerCase().endsWith(extensions[ctr])) return true;
		}
		return false;
	}

}
