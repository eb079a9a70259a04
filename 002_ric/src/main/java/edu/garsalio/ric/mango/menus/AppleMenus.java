/*
 * Connects the macOS application menu and system events to Mango. Constructing one instance
 * registers it with the shared Application object as the handler for About, Preferences, Quit,
 * file-open and URI-open events. Each handler then passes its event straight on to Mango or to the
 * viewer menu actions.
 */
package edu.garsalio.ric.mango.menus;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.OpenFilesHandler;
import com.apple.eawt.OpenURIHandler;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.core.LoadItem;
import edu.garsalio.ric.mango.core.StringComparator;
import edu.garsalio.ric.mango.viewerslice.menus.ViewerMenuAction;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Provides menu functions for the Mac OS X version of Mango.
 * 
 * 
 */
public class AppleMenus implements OpenFilesHandler, AboutHandler, PreferencesHandler, QuitHandler, OpenURIHandler {
  /**
   * Receives every forwarded event; it is set once in the constructor.
   */
  private final Mango mango;

  /**
   * Constructor
   * 
   * @param mango Mango
   */
  public AppleMenus(Mango mango) {
    this.mango = mango;

    Application app = Application.getApplication();
    app.setAboutHandler(this);
    app.setPreferencesHandler(this);
    app.setQuitHandler(this);
    app.setOpenFileHandler(this);
    app.setOpenURIHandler(this);
  }

  public void handleAbout(AppEvent.AboutEvent ae) {
    mango.showAbout();
  }

  public void handlePreferences(AppEvent.PreferencesEvent pe) {
    ViewerMenuAction.showPreferences();
  }

  public void handleQuitRequestWith(AppEvent.QuitEvent qe, QuitResponse qr) {
    mango.exitProgram();
  }

  /**
   * The opened files are wrapped as LoadItems in a TreeSet ordered by StringComparator, so Mango
   * receives the batch sorted, and items the comparator ranks equal are kept once.
   */
  public void openFiles(AppEvent.OpenFilesEvent ofe) {
    TreeSet<LoadItem> treeSet = new TreeSet<LoadItem>(new StringComparator());
    List<File> files = ofe.getFiles();
    Iterator<File> it = files.iterator();
    while (it.hasNext()) {
      LoadItem item = new LoadItem(it.next());
      treeSet.add(item);
    }
    mango.addToLoadSet(treeSet);
  }

  public void openURI(AppEvent.OpenURIEvent oue) {
    mango.openCustomURL(oue.getURI());
  }
}
