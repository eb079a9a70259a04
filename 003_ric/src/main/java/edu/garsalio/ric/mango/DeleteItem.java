/*
 * Holds either a set of files or one folder for later removal. delete removes the folder through
 * Utilities.deleteFolder or each file in turn, printing any exception to stderr instead of
 * throwing it.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.Utilities;

import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;

public class DeleteItem {
  private TreeSet<File> files;
  private File folder;
  
  public DeleteItem(TreeSet<File> aFiles) {
    this.files = aFiles;
  }
  
  public DeleteItem(File aFolder) {
    this.folder = aFolder;
  }
  
  /**
   * Folder mode comes only from the File constructor.
   */
  public boolean isFolder() {
    return folder != null;
  }
  
  public int getFileCount() {
    return files.size();
  }
  
  public void delete() {
    try {
      if (isFolder()) {
        Utilities.deleteFolder(folder.toString());
      } else {       
        Iterator<File> it = files.iterator();
        while (it.hasNext()) {
          it.next().delete();
        }
      }
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
    }
  } 
}
