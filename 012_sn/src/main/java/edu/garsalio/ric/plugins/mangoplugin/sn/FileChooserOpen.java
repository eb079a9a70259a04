/*
 * Lets the user pick an existing file or folder and returns it as a File, or null if the user
 * cancels. The Macintosh entry points use a native AWT FileDialog attached to a Frame or Dialog
 * parent. The Windows entry points use a Swing JFileChooser with no parent window. Entry points
 * set the static flags and then call the shared protected builders, which branch on them. The
 * flags persist between calls and are shared by all callers. MyFileFilter filters JFileChooser
 * lists and MyFilenameFilter filters FileDialog lists.
 */
package edu.garsalio.ric.plugins.mangoplugin.sn;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * isMac is tested first. The Windows entry methods clear it, so they always use JFileChooser even
 * after a Macintosh call. Until one of the entry methods runs, every chooser returns null.
 */
public class FileChooserOpen {
	private static boolean isMac = false;
	private static boolean isWindows = false;

	public static File makeMacintoshOpenFileChooser(Frame parent, String dir, String[] extensions) {
		isMac = true;
		return makeOpenFileChooser(parent, dir, extensions, null);
	}

	/**
	 * A parent that is neither a Frame nor a Dialog makes the file chooser return null without
	 * showing anything.
	 */
	public static File makeMacintoshOpenFileChooser(Object parent, String dir, String[] extensions) {
		isMac = true;
		return makeOpenFileChooser(parent, dir, extensions, null);
	}

	/**
	 * The folder builder casts any parent that is not a Frame to Dialog.
	 */
	public static File makeMacintoshOpenFolderChooser(Object parent, String dir) {
		isMac = true;
		return makeOpenFolderChooser(parent, dir);
	}

	public static File makeWindowsOpenFolderChooser(Object parent, String dir) {
		isMac = false;
		isWindows = true;
		return makeOpenFolderChooser(parent, dir);
	}

	/**
	 * Only a non-null description together with extensions installs a filter. The parent is always
	 * null here.
	 */
	public static File makeWindowsOpenFileChooser(String dir, String[] extensions, String description) {
		isMac = false;
		isWindows = true;
		return makeOpenFileChooser(null, dir, extensions, description);
	}

	protected static File makeOpenFileChooser(Object parent, String dir, String[] extensions, String description) {
		if (isMac == true) {
			FileDialog fileDialog = null;

			if (parent instanceof Frame) {
				fileDialog = new FileDialog((Frame) parent, "Open File", FileDialog.LOAD);
			} else if (parent instanceof Dialog) {
				fileDialog = new FileDialog((Dialog) parent, "Open File", FileDialog.LOAD);
			}

			if (fileDialog == null) {
				return null;
			} else {
				// FileDialog is modal, so setVisible(true) blocks until the user closes it. Only
				// then are getFile and getDirectory read.
				fileDialog.setDirectory(dir);
				fileDialog.setFilenameFilter(new MyFilenameFilter(extensions));
				fileDialog.setVisible(true);

				String file = fileDialog.getFile();
				String directory = fileDialog.getDirectory();

				File selectedFile = null;

				// A cancelled dialog leaves the file name null, which yields null.
				if (file != null && file.length() > 0) {
					selectedFile = new File(directory, file);
				}

				return selectedFile;
			}
		} else if (isWindows == true) {
			JFileChooser fileChooser = new JFileChooser();
			if (dir != null) {
				fileChooser.setCurrentDirectory(new File(dir));
			}
			if (extensions != null && description != null) {
				fileChooser.addChoosableFileFilter(new MyFileFilter(extensions, description));
				// The newly added filter is the last choosable one, and selecting it makes it
				// active instead of the accept-all filter.
				FileFilter[] fileFilters = fileChooser.getChoosableFileFilters();
				fileChooser.setFileFilter(fileFilters[fileFilters.length - 1]);
			}
			int result = fileChooser.showOpenDialog(null);
			File returnFile = null;

			if (result == JFileChooser.APPROVE_OPTION) {
				File selectedFile = fileChooser.getSelectedFile();
				returnFile = selectedFile;
			}

			return returnFile;
		} else {
			return null;
		}
	}

	protected static File makeOpenFolderChooser(Object parent, String dir) {
		if (isMac == true) {
			FileDialog fileDialog = null;

			if (parent instanceof Frame) {
				fileDialog = new FileDialog((Frame) parent, "Open Folder", FileDialog.LOAD);
			} else {
				fileDialog = new FileDialog((Dialog) parent, "Open Folder", FileDialog.LOAD);
			}

			fileDialog.setDirectory(dir);
			// The folder-only filter turns down every non-empty name, so plain files are not
			// listed.
			fileDialog.setFilenameFilter(new MyFilenameFilter());
			// This system property switches the native macOS dialog to choose directories. It is
			// reset right after the blocking call so later file dialogs pick files again.
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
			fileDialog.setVisible(true);
			System.setProperty("apple.awt.fileDialogForDirectories", "false");
			String file = fileDialog.getFile();
			String directory = fileDialog.getDirectory();

			File selectedFile = null;

			if (file != null && file.length() > 0) {
				selectedFile = new File(directory, file);
			}

			return selectedFile;
		} else if (isWindows == true) {
			JFileChooser fileChooser = new JFileChooser();
			if (dir != null) {
				fileChooser.setCurrentDirectory(new File(dir));
			}
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int result = fileChooser.showOpenDialog(null);
			File returnFile = null;

			if (result == JFileChooser.APPROVE_OPTION) {
				File selectedFile = fileChooser.getSelectedFile();
				returnFile = selectedFile;
			}

			return returnFile;
		} else {
			return null;
		}
	}

	/**
	 * Directories are always accepted so the user can navigate. Only the file name is lowercased,
	 * so extensions must be given in lowercase: ".txt" matches "A.TXT", but ".TXT" matches
	 * nothing. A null extensions array accepts every file.
	 */
	static class MyFileFilter extends FileFilter {
		private final String[] extensions;
		private final String description;

		public MyFileFilter(String[] extensionsList, String functionDescription) {
			this.extensions = extensionsList;
			this.description = functionDescription;
		}

		@Override
		public boolean accept(File file) {
			if (file.isDirectory()) {
				return true;
			}

			if (extensions == null) {
				return true;
			}

			String path = file.getName();
			for (int i = 0; i < extensions.length; i++) {
				if (path.toLowerCase().endsWith(extensions[i])) {
					return true;
				}
			}

			return false;
		}

		@Override
		public String getDescription() {
			return description;
		}
	}

	/**
	 * The no-argument constructor makes a folders-only filter; the other constructor matches names
	 * against the extensions.
	 */
	static class MyFilenameFilter implements FilenameFilter {
		private String[] extensions;
		boolean foldersOnly = false;

		public MyFilenameFilter() {
			foldersOnly = true;
		}

		public MyFilenameFilter(String[] extensions) {
			this.extensions = extensions;
		}

		@Override
		public boolean accept(File dir, String name) {
			if (foldersOnly == true) {
				if (name != null && !name.equals("")) {
					return false;
				}

				return true;
			} else {
				// Matching lowercases only the name, like MyFileFilter. Null or empty names are
				// turned down, and null extensions accept every name.
				if (name == null || name.length() == 0) {
					return false;
				}

				if (extensions == null) {
					return true;
				}

				String path = name;
				for (int i = 0; i < extensions.length; i++) {
					if (path.toLowerCase().endsWith(extensions[i])) {
						return true;
					}
				}

				return false;
			}
		}
	}
}
