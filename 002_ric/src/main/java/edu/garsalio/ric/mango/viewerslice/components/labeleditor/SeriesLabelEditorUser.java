package edu.garsalio.ric.mango.viewerslice.components.labeleditor;

import edu.garsalio.ric.volume.LabelManager;

/**
 * Callbacks the series label editor needs. The manager and timepoint are read when the editor is
 * built and after each arrow press. The timepoint must be a valid index into the manager's label
 * model.
 */
public interface SeriesLabelEditorUser
{
  /**
   * Get the current series label manager
   * 
   * @return the current series label manager
   */
  public LabelManager getCurrentSeriesLabelManager();

  /**
   * Gets the current timepoint
   * 
   * @return current timepoint
   */
  public int getCurrentTimepoint();
  
  /** Requests focus be set to the user. */
  public void requestFocus();

  /** Notifies user that labeling is done. */
  public void seriesLabelEditingDone();
  
  /**
   * Notifies user that the labeling was decremented
   * 
   * @return true if changes were made
   */
  public boolean seriesLabelEditorDecremented();
  
  /**
   * Notifies user that the labeling was incremented
   * 
   * @return true if changes were made
   */
  public boolean seriesLabelEditorIncremented();

  /**
   * Sets <code>showLabels</code> property. Allows component to pass value to user.
   * 
   * @param showLabels property value
   */
  public void setShowLabels(boolean showLabels);
}
