/*
 * Stand-in for the macOS-only com.apple.eawt API, which no JDK outside macOS ships.
 * Only the members that the program calls; on other systems nothing raises these events.
 */
package com.apple.eawt;

import java.io.File;
import java.net.URI;
import java.util.List;

public abstract class AppEvent {
    public static class AboutEvent extends AppEvent {
    }

    public static class PreferencesEvent extends AppEvent {
    }

    public static class QuitEvent extends AppEvent {
    }

    public static class OpenFilesEvent extends AppEvent {
        private final List<File> files;

        public OpenFilesEvent(List<File> files) {
            this.files = files;
        }

        public List<File> getFiles() {
            return files;
        }
    }

    public static class OpenURIEvent extends AppEvent {
        private final URI uri;

        public OpenURIEvent(URI uri) {
            this.uri = uri;
        }

        public URI getURI() {
            return uri;
        }
    }
}
