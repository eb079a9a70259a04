/*
 * Keeps a static registry of surface formats keyed by plugin name, seeded with four built-in
 * formats when the class loads, together with a derived list of file extensions. A read walks the
 * registry in key order, takes the first format whose isThisFormat accepts the file, builds a new
 * instance of that format's class by reflection and delegates to it. readFile runs doReadFile on a
 * new thread, and doReadFile drives a progress meter and reports to the listener. readHeader does
 * the same lookup but reads only header data and appends the matched plugin name to the caller's
 * buffer.
 */
package edu.garsalio.ric.mango.viewersurface.operations.io;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.dialogs.modal.PluginManagerDialog;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.bv.BrainVisaMeshFormat;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.gifti.GiftiFormat;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.mango.MangoFormat;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.vtk.VTKFormat;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormatException;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class SurfaceReader
{
  /**
   * Rebuilt after every addFormat: ".surf" first, then one entry per registered format in key
   * order.
   */
  private static String[] formatExtensions;
  /**
   * Sorted by plugin name, so lookups test formats in alphabetical order of name, not in the order
   * they were added.
   */
  private static final TreeMap<String,SurfaceFormat> LOADED_FORMATS = new TreeMap<String,SurfaceFormat>();
  
  static
  {
    //Add built in formats now.
    addFormat(new MangoFormat());
    addFormat(new BrainVisaMeshFormat());
    addFormat(new VTKFormat());
    addFormat(new GiftiFormat());
    
    updateFormatExtensions();
  }

  public static void addFormat(SurfaceFormat aFormat)
  {
    // A second format with the same plugin name replaces the first, so the registry never holds
    // two entries under one name.
    LOADED_FORMATS.put(PluginManagerDialog.getPluginName(aFormat), aFormat);
    
    updateFormatExtensions();
  }
  
  public static String[] getFormatExtensions()
  {
    // Returns a copy, so callers cannot change the stored extension list.
    return Arrays.copyOf(formatExtensions, formatExtensions.length);
  }

  public static Map<String,SurfaceFormat> getLoadedFormats()
  {
    // Returns the live map itself, so changes made through it bypass updateFormatExtensions.
    return LOADED_FORMATS;
  }
  
  private static void updateFormatExtensions()
  {
    Collection<SurfaceFormat>values = LOADED_FORMATS.values();
    Iterator<SurfaceFormat>it = values.iterator();

    // One slot more than the format count leaves room for ".surf"; four formats give five entries.
    formatExtensions = new String[values.size()+1];
    int index = 0;
    
    //Add default format.
    formatExtensions[index++] = ".surf";
    
    while(it.hasNext())
    {
      SurfaceFormat aFormat = it.next();
      
      if(index < formatExtensions.length)
        formatExtensions[index++] = "."+aFormat.getPreferredFileExtension();
    }
  }
  
  /**
   * Returns at once; results reach the caller only through the listener, because the worker thread
   * discards doReadFile's return value. Passing null shapes makes doReadFile create a new vector.
   */
  public void readFile(File file, VolumeManager controller, SurfaceIOListener listener, boolean baseSurface)
  {
    Thread workThread = new Thread(new Runnable()
    {
      public void run()
      {
        doReadFile(file, controller, listener, baseSurface, null);
      }
    }, "SurfaceReader.readFile() Thread");
    
    workThread.start();
  }

  public Surface[] doReadFile(File file, VolumeManager controller, SurfaceIOListener listener, boolean baseSurface, Vector<Shape> shapesArg)
  {
    boolean success = false;
    Surface[] surfaces = null;
    String message = null;
    Vector<Shape> shapes = shapesArg;
    // The controller must be non-null; the meter stays indeterminate until the finally block.
    ProgressMeter meter = controller.makeProgressMeter();
    
    meter.start(0, 0, 100);
    meter.setIndeterminateMode(true);
    
    try
    {
      boolean found = false;
      
      // With an empty registry, nothing is tried and the listener gets success false with a null
      // message, since the "not recognized" text is set only inside this branch.
      if(LOADED_FORMATS.size() > 0)
      {
        Collection<SurfaceFormat>values = LOADED_FORMATS.values();
        Iterator<SurfaceFormat>it = values.iterator();
        
        while(it.hasNext())
        {
          SurfaceFormat aFormat = it.next();
          
          if(!aFormat.isThisFormat(file))
            continue;
          
          found = true;
          SurfaceFormat aFormatNew = null;
          
          //Create a fresh instance of the matching format for this read.
          try
          {
            // Each read uses a new object of the matched class instead of the registered one; this
            // needs an accessible no-argument constructor, and a failure is logged with its text
            // kept as the message.
            Class<?>aClass = Class.forName(aFormat.getClass().getName());
            aFormatNew = (SurfaceFormat)aClass.newInstance();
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
          
          // If instantiation failed, surfaces stays null and success false, and the break below
          // still ends the search.
          if(aFormatNew != null)
          {
            if(shapes == null)
              shapes = new Vector<Shape>();
            
            surfaces = aFormatNew.readSurfaceFile(file, controller, shapes, baseSurface); 
            // Any non-null array counts as success, even an empty one.
            success = surfaces != null;  
          }
          
          // Only the first matching format is tried; a failed read does not fall through to later
          // formats that might also accept the file.
          break;
        }
        
        if(!found)
          message = "This format is not recognized!";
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
    finally
    {
      // Runs on success and on exceptions alike, so the meter always ends at 100 and leaves
      // indeterminate mode.
      meter.setValue(100);
      meter.setIndeterminateMode(false);
    }
    
    if(listener != null)
      listener.surfaceFileRead(success, surfaces, shapes, message);
    
    return surfaces;
  }
  
  /**
   * Uses no progress meter and no listener; any error is only logged and the result is null. The
   * surfaceType buffer must be non-null when a format matches.
   */
  public Surface[] readHeader(File file, Vector<Shape> shapesVal, StringBuffer surfaceType)
  {
    Surface[] surfaces = null;
    Vector<Shape> shapes = shapesVal;
    
    try
    {
      if(LOADED_FORMATS.size() > 0)
      {
        Collection<SurfaceFormat>values = LOADED_FORMATS.values();
        Iterator<SurfaceFormat>it = values.iterator();
        
        while(it.hasNext())
        {
          SurfaceFormat aFormat = it.next();
          
          if(!aFormat.isThisFormat(file))
            continue;
          
          SurfaceFormat aFormatNew = null;
          
          //Create a fresh instance of the matching format for this read.
          try
          {
            Class<?>aClass = Class.forName(aFormat.getClass().getName());
            aFormatNew = (SurfaceFormat)aClass.newInstance();
          }
          catch(Exception ex)
          {
            AppLogger.error(ex);
          }
          catch(Error err)
          {
            AppLogger.error(err);
          }
          
          if(aFormatNew != null)
          {
            if(shapes == null)
              shapes = new Vector<Shape>();
            surfaces = aFormatNew.readSurfaceHeader(file, shapes);
            // Appended only after readSurfaceHeader returns normally, using the registered
            // instance's plugin name; if the header read throws, the buffer is left unchanged.
            surfaceType.append(aFormat.getPluginName());
          }

          break;
        }
      }
    }
    catch(SurfaceFormatException sfe)
    {
      AppLogger.error(sfe);
    }
    catch(Exception ex)
    {
      AppLogger.error(ex);
    }
    
    return surfaces;
  }
}
