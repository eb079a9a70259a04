/*
 * Stand-in for the macOS-only com.apple.eawt API, which no JDK outside macOS ships.
 * Only the members that the program calls; on other systems nothing raises these events.
 */
package com.apple.eawt;

import java.awt.Image;

public class Application {
    private static final Application APPLICATION = new Application();

    private Image dockIconImage;
    private AboutHandler aboutHandler;
    private PreferencesHandler preferencesHandler;
    private QuitHandler quitHandler;
    private OpenFilesHandler openFileHandler;
    private OpenURIHandler openURIHandler;

    public static Application getApplication() {
        return APPLICATION;
    }

    public Image getDockIconImage() {
        return dockIconImage;
    }

    public void setDockIconImage(Image image) {
        dockIconImage = image;
    }

    public void setAboutHandler(AboutHandler handler) {
        aboutHandler = handler;
    }

    public void setPreferencesHandler(PreferencesHandler handler) {
        preferencesHandler = handler;
    }

    public void setQuitHandler(QuitHandler handler) {
        quitHandler = handler;
    }

    public void setOpenFileHandler(OpenFilesHandler handler) {
        openFileHandler = handler;
    }

    public void setOpenURIHandler(OpenURIHandler handler) {
        openURIHandler = handler;
    }
}
