/*
 * Declares the frame side of a viewer window; getMangoViewer links back to the viewer, mirroring
 * MangoViewer.getMangoViewerFrame.
 */
package edu.garsalio.ric.mango;

import java.awt.Dimension;
import java.awt.Point;

public interface MangoViewerFrame {

  boolean isActive();

  void toFront();

  Dimension getSize();

  Point getLocation();

  MangoViewer getMangoViewer();

  void changeSize(int width);

  void setLocation(int x, int y);

}
