package edu.garsalio.ric.utilities;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * Hands web pages and files to the desktop: the default browser, the application registered for a
 * file, and the file manager. Failures are logged, never thrown.
 */
public final class DesktopUtilities {

	private DesktopUtilities() {
	}

	public static void openURL(String url) {
		BrowserLauncher.openURL(url);
	}

	/**
	 * Opens the file with the application the desktop registers for its type, for example a movie
	 * in the video player.
	 */
	public static void openFile(File file) {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			AppLogger.warn("No application is available to open " + file);
			return;
		}

		try {
			Desktop.getDesktop().open(file);
		} catch (IOException | IllegalArgumentException ex) {
			AppLogger.error(ex);
		}
	}

	/**
	 * Shows the file in the file manager, selected in its folder. Windows Explorer is asked to
	 * select it; where the desktop cannot select a file, its folder is opened.
	 */
	public static void revealAndSelect(File file) {
		File absolute = file.getAbsoluteFile();

		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
				Desktop.getDesktop().browseFileDirectory(absolute);
			} else if (System.getProperty("os.name", "").startsWith("Windows")) {
				new ProcessBuilder("explorer.exe", "/select," + absolute.getPath()).start();
			} else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				Desktop.getDesktop().open(absolute.isDirectory() ? absolute : absolute.getParentFile());
			} else {
				AppLogger.warn("No file manager is available to show " + absolute);
			}
		} catch (IOException | IllegalArgumentException ex) {
			AppLogger.error(ex);
		}
	}
}
