package edu.garsalio.ric.mango.viewerslice.core;

/**
 * There is no argument, so listeners must ask the viewer for the new current volume.
 */
public interface CurrentVolumeListener
{
  /** Notifies listener that current volume has changed. */
  public void currentVolumeChanged();
}
