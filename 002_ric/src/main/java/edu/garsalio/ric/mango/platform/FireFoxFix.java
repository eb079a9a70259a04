/*
 * The class keeps no state beyond its constants. fixIt does something only on Mac when the
 * profiles folder exists, and it logs every failure instead of throwing it, so callers need no
 * error handling.
 */
package edu.garsalio.ric.mango.platform;

import edu.garsalio.ric.utilities.AppLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public final class FireFoxFix {
  /**
   * The profiles folder is resolved from the home directory once, when the class loads.
   */
  public static final File LOCATION = new File(Platform.getHomeDirectory() + "/Library/Application Support/FireFox/Profiles/");

  public static final String FILENAME = "user.js";

  public static final String PREF = "user_pref(\"network.protocol-handler.expose.mango\", false);";

  private FireFoxFix() {

  }

  /**
   * On Mac, writes the mango protocol handler preference into every Firefox profile directory that has no user.js yet.
   */
  public static void fixIt() {
    try {
      if (Platform.MAC && LOCATION.exists()) {

        // listFiles returns null on an I/O error, which the check below handles.
        File[] files = LOCATION.listFiles();

        if (files != null) {
          for (File file : files) {
            if (file.isDirectory()) {

              File fileToWrite = new File(file, FILENAME);

              // An existing user.js is never touched, so existing preferences stay intact and a
              // repeated run leaves already handled profiles unchanged.
              if (!fileToWrite.exists()) {
                writeFile(fileToWrite);
              }
            }

          }
        }
      }
    } catch (Exception ex) {
      AppLogger.error(ex);
    }
  }

  /**
   * Writes file.
   * 
   * @param file the file
   */
  private static void writeFile(File file) {
    PrintWriter writer = null;

    try {
      // The file was just found absent, so opening it in append mode creates it holding this
      // single line.
      writer = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));

      writer.println(PREF);
    } catch (Exception ex) {
      AppLogger.warn(ex);
    } finally {
      try {
        writer.close();
      } catch (Exception ex) {
        AppLogger.warn(ex);
      }
    }
  }

}
