/*
 * Decides which directory entries the browser lists. Hidden files, names starting with "." or "_",
 * a few fixed names and .zip and .tar archives are always rejected. A wildcard pattern is then
 * matched against the text before the first dot. If an extension filter is set, it must appear
 * somewhere in the text after that dot. setFilter swaps both rules at once.
 */
package edu.garsalio.ric.mango.dialogs.imagebrowser;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.filefilter.WildcardFileFilter;

public class ImageFileFilter implements FileFilter {
	private String extensionFilter;
	private WildcardFileFilter wildcardNameFilter;

	public static final String DEFAULT_FILTER = "*";

	protected ImageFileFilter(String nameFilter, String extFilter) {
		this.wildcardNameFilter = new WildcardFileFilter(validateNameFilter(nameFilter));
		this.extensionFilter = validateExtensionFilter(extFilter);
	}

	@Override
	public boolean accept(File file) {
		return accept(file.getParentFile(), file.getName());
	}

	protected void setFilter(String nameFilter, String extFilter) {
		this.wildcardNameFilter = new WildcardFileFilter(validateNameFilter(nameFilter));

		this.extensionFilter = validateExtensionFilter(extFilter);
	}

	private boolean accept(File dir, String name) {
		if(name.charAt(0) == '.') {
			return false;
		}
        
        if(name.charAt(0) == '_') {
            return false;
        }
        
		if(name.equals("Thumbs.db")) {
			return false;
		}

		if(name.equals("DICOMDIR")) {
			return false;
		}

		// Skip all files with .zip extension
		if(name.endsWith(".zip")) {
			return false;
		}
		// Skip all files with .tar extension
		if(name.endsWith(".tar")) {
			return false;
		}
		File file = new File(dir, name);
		
		if(file.isHidden())
		{
			return false;
		}
		
		String nameWithoutExt = name;
		// Only the first dot splits the name, so "scan.nii.gz" has base "scan" and extension
		// "nii.gz". An extension filter of "gz" matches it, because the test is a substring
		// search.
		int dotIndex = nameWithoutExt.indexOf('.');

		if(dotIndex != -1) {
			nameWithoutExt = nameWithoutExt.substring(0, dotIndex);
		}

		if(this.wildcardNameFilter.accept(dir, nameWithoutExt)) {
			// Process the extension
			if(this.extensionFilter.length() > 0) {
				if(dotIndex != -1) {
					return name.substring(dotIndex + 1).indexOf(this.extensionFilter) != -1;
				} else {
					// Names without a dot pass only if they are directories, so folders stay
					// visible while an extension filter is active.
					return file.isDirectory();
				}
			} else {
				return true;
			}
		}

		return false;
	}

	private String validateExtensionFilter(String extension) {
		// Only letters, digits and non-leading dots are kept, so the default "*" becomes empty and turns off
		// the extension check.
		extension = extension.replaceAll("[^A-Za-z0-9\\.]", "").replaceAll("^\\.+", "");
		return extension;
	}

	/**
	 * Wraps the pattern in "*" so it matches anywhere in the base name; for example "brain"
	 * becomes "*brain*", and "*" stays "*".
	 */
	private String validateNameFilter(String filter) {
		if(!filter.startsWith("*")) {
			filter = "*" + filter;
		}

		if(!filter.endsWith("*")) {
			filter = filter + "*";
		}

		return filter;
	}
}
