package edu.garsalio.ric.mango.viewerslice.core;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;

/**
 * The closing viewer is passed in, so one listener can serve several viewers.
 */
public interface ViewerListener
{
  /**
   * Alerts the object that the viewer is closing.
   * 
   * @param viewer the viewer
   */
  public void viewerClosing(SliceViewer viewer);
}
