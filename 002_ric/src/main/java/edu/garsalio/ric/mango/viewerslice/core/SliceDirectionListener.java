package edu.garsalio.ric.mango.viewerslice.core;

/**
 * The new direction is passed as an int.
 */
public interface SliceDirectionListener
{
  /**
   * Notifies listeners that the sliceDirection property has changed.
   * 
   * @param sliceDirection the new slice direction
   */
  public void sliceDirectionChanged(int sliceDirection);
}
