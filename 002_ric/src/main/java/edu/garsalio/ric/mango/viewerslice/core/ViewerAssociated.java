package edu.garsalio.ric.mango.viewerslice.core;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;

import javax.swing.JFrame;

/**
 * Implemented by objects bound to one slice viewer and its window.
 */
public interface ViewerAssociated
{
  /**
   * Gets a description associated with the associated object.
   * 
   * @return a description associated with the associated object
   */
  public String getDescription();
  
  /**
   * Gets the viewer.
   * 
   * @return the viewer
   */
  public SliceViewer getViewer();
  
  /**
   * Gets the window.
   * 
   * @return the window
   */
  public JFrame getWindow();
}
