/*
 * Registers itself with the macOS Application for about, preferences, quit, open-file and open-URI
 * events and forwards each to the Mango instance or to ViewerMenuAction. Files dropped on the
 * application are wrapped as LoadItems and handed over as one sorted set.
 */
package edu.garsalio.ric.mango;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.OpenFilesHandler;
import com.apple.eawt.OpenURIHandler;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;
import edu.garsalio.ric.mango.core.LoadItem;
import edu.garsalio.ric.mango.core.StringComparator;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class AppleMenus
    implements OpenFilesHandler, AboutHandler, PreferencesHandler, QuitHandler,
    OpenURIHandler {

  private Mango mango;

  /**
   * All five handlers are set on the shared Application at construction, so events reach this
   * object only after it is built.
   */
  public AppleMenus(Mango parent) {
    mango = parent;

    Application app = Application.getApplication();
    app.setAboutHandler(this);
    app.setPreferencesHandler(this);
    app.setQuitHandler(this);
    app.setOpenFileHandler(this);
    app.setOpenURIHandler(this);
  }

  public void openFiles(AppEvent.OpenFilesEvent event) {
    // The TreeSet orders the dropped files by StringComparator and discards any file it compares
    // equal to one already added.
    TreeSet<LoadItem> treeSet = new TreeSet<LoadItem>(new StringComparator());

    List<File> files = event.getFiles();
    Iterator<File> it = files.iterator();
    while (it.hasNext()) {
      LoadItem item = new LoadItem(it.next());
      treeSet.add(item);
    }

    // The whole sorted set goes to Mango in a single call, not one file at a time.
    mango.addToLoadSet(treeSet);
  }

  public void handleAbout(AppEvent.AboutEvent event) {
    mango.showAbout();
  }

  public void handlePreferences(AppEvent.PreferencesEvent event) {
    ViewerMenuAction.showPreferences();
  }

  public void handleQuitRequestWith(AppEvent.QuitEvent event,
                                    QuitResponse response) {
    // A quit request is passed straight to exitProgram.
    mango.exitProgram();
  }

  public void openURI(AppEvent.OpenURIEvent event) {
    // The URI is passed unchanged to Mango.
    mango.openCustomURL(event.getURI());
  }
}
