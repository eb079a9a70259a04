/*
 * Stand-in for the macOS-only com.apple.eawt API, which no JDK outside macOS ships.
 * Only the members that the program calls; on other systems nothing raises these events.
 */
package com.apple.eawt;

public interface AboutHandler {
    void handleAbout(AppEvent.AboutEvent event);
}
