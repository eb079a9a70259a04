package edu.garsalio.ric.utilities;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens web pages in the desktop's default browser.
 */
public final class BrowserLauncher {

	private BrowserLauncher() {
	}

	/**
	 * Returns at once; where the desktop offers no browser (for example a headless system), or the
	 * address is malformed, the failure is logged and nothing opens.
	 */
	public static void openURL(String url) {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			AppLogger.warn("No browser is available to open " + url);
			return;
		}

		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (URISyntaxException | IOException ex) {
			AppLogger.error(ex);
		}
	}
}
