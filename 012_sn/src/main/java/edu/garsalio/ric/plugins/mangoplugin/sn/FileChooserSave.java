/*
 * Asks the user where to save a file and returns the chosen File, or null on cancel. The Macintosh
 * entry points show a native save FileDialog seeded with the directory and default name. The
 * Windows entry point shows a Swing JFileChooser. The Windows entry point sets only isWindows, and
 * isMac is tested first, so once a Macintosh entry has run, every later call takes the FileDialog
 * path.
 */
package edu.garsalio.ric.plugins.mangoplugin.sn;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;

public class FileChooserSave {
	private static boolean isMac = false;
	private static boolean isWindows = false;

	public static File makeMacintoshSaveFileChooser(Frame parent, String dir, String defaultFilename) {
		isMac = true;
		return makeSaveFileChooser(parent, dir, defaultFilename);
	}

	public static File makeMacintoshSaveFileChooser(Object parent, String dir, String defaultFilename) {
		isMac = true;
		return makeSaveFileChooser(parent, dir, defaultFilename);
	}

	public static File makeWindowsSaveFileChooser(String dir, String defaultFilename) {
		isWindows = true;
		return makeSaveFileChooser(null, dir, defaultFilename);
	}

	protected static File makeSaveFileChooser(Object parent, String dir, String defaultFilename) {
		if (isMac == true) {
			FileDialog fileDialog = null;

			// defaultFilename must be non-null here. The extension runs from the last dot, so
			// "scan.tar.gz" yields ".gz".
			int extensionIndex = defaultFilename.indexOf(".");
			String extension = null;
			if (extensionIndex != -1) {
				extension = defaultFilename.substring(defaultFilename.lastIndexOf("."));
			}

			if (parent instanceof Frame) {
				fileDialog = new FileDialog((Frame) parent, "Save File", FileDialog.SAVE);
			} else if (parent instanceof Dialog) {
				fileDialog = new FileDialog((Dialog) parent, "Save File", FileDialog.SAVE);
			}

			if (fileDialog == null) {
				return null;
			}

			fileDialog.setDirectory(dir);
			fileDialog.setFile(defaultFilename);

			fileDialog.setVisible(true);
			String file = fileDialog.getFile();
			String directory = fileDialog.getDirectory();

			File selectedFile = null;

			if (file != null && file.length() > 0) {
				// keep the default extension if the user typed a name without one
				if (extension != null && file.indexOf(".") == -1) {
					// A typed name containing any dot, such as "v1.2", gets no extension appended.
					file += extension;
				}

				selectedFile = new File(directory, file);
			}

			return selectedFile;
		} else if (isWindows == true) {
			JFileChooser fileChooser = new JFileChooser();
			// dir goes to new File(String), so it must not be null on this path.
			fileChooser.setCurrentDirectory(new File(dir));
			fileChooser.setSelectedFile(new File(dir, defaultFilename));
			// The chosen file is returned as typed, without an overwrite prompt or an added
			// extension.
			int result = fileChooser.showSaveDialog(null);
			File returnFile = null;
			if (result == JFileChooser.APPROVE_OPTION) {
				File selectedFile = fileChooser.getSelectedFile() ;
				returnFile = selectedFile;
			}

			return returnFile;
		} else {
			return null;
		}
	}
}
