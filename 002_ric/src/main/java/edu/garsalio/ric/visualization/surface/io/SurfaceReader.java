package edu.garsalio.ric.visualization.surface.io;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

/**
 * Reads surface files for callers that hold a ViewerController. The formats, and so the static
 * getLoadedFormats and getFormatExtensions, are those of the surface viewer's own reader, which
 * this class extends.
 */
public class SurfaceReader extends edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader
{
  /**
   * Returns at once. The file is read on a new thread, and the listener is called on that thread,
   * not on the caller's.
   */
  public void readFile(final File file, final ViewerController controller, final SurfaceIOListener listener, final boolean baseSurface)
  {
    Thread workThread = new Thread(new Runnable()
    {
      public void run()
      {
        doReadFile(file, controller, listener, baseSurface);
      }
    }, "SurfaceReader.readFile() Thread");
    
    workThread.start();
  }

  /**
   * Only the first format whose isThisFormat accepts the file is tried, with a fresh instance of
   * its class. The listener is told the result, success or failure.
   */
  private void doReadFile(File file, ViewerController controller, SurfaceIOListener listener, boolean baseSurface)
  {
    boolean success = false;
    Surface[] surfaces = null;
    String message = "This format is not recognized!";
    Vector<Shape> shapes = new Vector<Shape>();
    ProgressMeter meter = controller.makeProgressMeter("Reading Surface");
    
    meter.start(0, 0, 100);
    meter.setIndeterminateMode(true);
    
    try
    {
      Iterator<SurfaceFormat> it = getLoadedFormats().values().iterator();
      
      while(it.hasNext())
      {
        SurfaceFormat aFormat = it.next();
        
        if(!aFormat.isThisFormat(file))
          continue;
        
        message = null;
        SurfaceFormat aFormatNew = aFormat.getClass().getDeclaredConstructor().newInstance();
        surfaces = aFormatNew.readSurfaceFile(file, controller, shapes, baseSurface);
        success = surfaces != null;
        
        break;
      }
    }
    catch(SurfaceFormatException sfe)
    {
      AppLogger.error(sfe);
      message = sfe.getMessage();
    }
    catch(Exception ex)
    {
      AppLogger.error(ex);
      message = ex.getMessage();
    }
    catch(Error err)
    {
      AppLogger.error(err);
      message = err.getMessage();
    }
    finally
    {
      meter.setValue(100);
      meter.setIndeterminateMode(false);
    }
    
    if(listener != null)
      listener.surfaceFileRead(success, surfaces, shapes, message);
  }
}
