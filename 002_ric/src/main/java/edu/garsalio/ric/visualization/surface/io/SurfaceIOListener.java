package edu.garsalio.ric.visualization.surface.io;

import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;

import java.util.Vector;

/**
 * Told when a surface file has been read or written.
 */
public interface SurfaceIOListener
{
  /**
   * Runs on the reading thread. On failure success is false, surfaces may be null, and message
   * holds the reason.
   */
  public void surfaceFileRead(boolean success, Surface[] surfaces, Vector<Shape> shapes, String message);

  /**
   * On failure success is false and message holds the reason.
   */
  public void surfaceFileWritten(boolean success, String message);
}
