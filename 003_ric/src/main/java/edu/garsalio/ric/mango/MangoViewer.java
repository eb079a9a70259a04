/*
 * Declares the basic window contract that MangoSliceViewer extends: frame access, size, closing,
 * hot-key updates, marking dead, associated windows and the loaded file.
 */
package edu.garsalio.ric.mango;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;

public interface MangoViewer {

  MangoViewerFrame getMangoViewerFrame();

  Frame getFrame();

  Dimension getViewerSize();

  boolean close();

  void updateAllFunctionHotKeys(String[] oldMainFunctionHotKeys);

  void setAsDead();

  ViewerAssociated[] getAllAssociatedWindows();

  File getLoadedFile();

}
