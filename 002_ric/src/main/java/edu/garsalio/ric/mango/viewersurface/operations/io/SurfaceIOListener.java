package edu.garsalio.ric.mango.viewersurface.operations.io;

import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;

import java.io.File;
import java.util.Vector;

/**
 * Callback for a finished surface read or write, giving a success flag, the surfaces and shapes
 * read or the output file, and a message that carries the error text on failure.
 */
public interface SurfaceIOListener
{
  public void surfaceFileRead(boolean success, Surface[] surfaces, Vector<Shape> shapes, String message);
  public void surfaceFileWritten(boolean success, File outputFile, String message);
}
