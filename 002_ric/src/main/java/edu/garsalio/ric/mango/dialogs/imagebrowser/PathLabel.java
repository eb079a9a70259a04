package edu.garsalio.ric.mango.dialogs.imagebrowser;

import java.io.File;

/**
 * One entry of the image browser's parent folder box: a folder and the name shown for it. The
 * entry made without arguments is the box's first item, a prompt with no folder.
 */
public class PathLabel {
	private final File file;
	private final String name;

	private static final String PARENT_FOLDER_OPTION = "<html><i>Select parent folder</i></html>";

	public PathLabel() {
		this(null, PARENT_FOLDER_OPTION);
	}

	public PathLabel(File file, String name) {
		this.file = file;
		this.name = name;
	}

	/**
	 * Null for the prompt entry.
	 */
	public File getFile() {
		return file;
	}

	@Override
	public String toString() {
		return name;
	}
}
