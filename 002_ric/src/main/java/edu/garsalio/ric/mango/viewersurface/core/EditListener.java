package edu.garsalio.ric.mango.viewersurface.core;

/**
 * Notifies state changes on an associated object.
 */
public interface EditListener {
  /**
   * Called after the associated object has changed.
   */
  public void edited();
}
