/*
 * Unpacks Java 3D support files from bundled class resources into a per-user, versioned library
 * directory so surface rendering can use them. loadExtensions creates the directory, copies each
 * Java 3D jar into it if missing and adds each jar to the class path. prepLibraries picks the
 * native library set for the current OS and JVM bitness and copies it into the same directory,
 * overwriting any existing copies. It does not create the directory itself, so loadExtensions must
 * run first. clearJava3dDirectory empties the directory, and a static flag records that native
 * preparation was entered.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

public class SurfaceExtensionsLoader 
{
  /**
   * Set by prepLibraries and only read through surfaceRenderLibrariesLoaded; nothing shown resets
   * it.
   */
  private static boolean surfaceRenderLibrariesLoaded = false;
  
  //VERSION is appended to the library directory name, so it must be valid in a file name
  public static final String VERSION = "1.5.2";
  
  public static final String DIR_BASE = "java3d";
  public static final int BUFFER_SIZE = 2048;
  
  public static final String[] JAVA3D_EXT = {"gluegen-rt.jar",
                                             "j3dcore.jar",
                                             "j3dutils.jar",
                                             "jogl.jar",
                                             "vecmath.jar"};
  
  public static final String[] MAC_LIB_FILES = {"libgluegen-rt.jnilib",
                                                "libjogl_awt.jnilib",
                                                "libjogl.jnilib",
                                                "libjogl_cg.jnilib"};
  /**
   * Each entry is the matching file name in MAC_LIB_FILES without its lib prefix and extension;
   * the other *_LIB arrays pair with their *_LIB_FILES arrays the same way.
   */
  public static final String[] MAC_LIB = {"gluegen-rt",
                                          "jogl_awt",
                                          "jogl",
                                          "jogl_cg"};
  public static final String MAC_LIB_DIR = "lib/mac/jogl/";
  
  
  public static final String[] WINDOWS_i586_LIB_FILES = {"j3dcore-d3d.dll",
                                                          "j3dcore-ogl-cg.dll",
                                                          "j3dcore-ogl.dll",
                                                          "j3dcore-ogl-chk.dll"};
  public static final String[] WINDOWS_i586_LIB = {"j3dcore-d3d",
                                                   "j3dcore-ogl-cg",
                                                   "j3dcore-ogl",
                                                   "j3dcore-ogl-chk"};
  public static final String WINDOWS_i586_LIB_DIR = "lib/windows/i586/";
  
  
  public static final String[] WINDOWS_AMD64_LIB_FILES = {"j3dcore-ogl.dll"};
  public static final String[] WINDOWS_AMD64_LIB = {"j3dcore-ogl"};
  public static final String WINDOWS_AMD64_LIB_DIR = "lib/windows/amd64/";
  
  
  public static final String[] LINUX_i386_LIB_FILES = {"libj3dcore-ogl-cg.so",
                                                       "libj3dcore-ogl.so"};
  public static final String[] LINUX_i386_LIB = {"j3dcore-ogl-cg",
                                                 "j3dcore-ogl"};
  public static final String LINUX_i386_LIB_DIR = "lib/linux/i586/";
  
  
  public static final String[] LINUX_AMD64_LIB_FILES = {"libj3dcore-ogl.so"};
  public static final String[] LINUX_AMD64_LIB = {"j3dcore-ogl"};
  public static final String LINUX_AMD64_LIB_DIR = "lib/linux/amd64/";
  
  
  public static final String[] SOLARIS_AMD64_LIB_FILES = {"libj3dcore-ogl.so"};
  public static final String[] SOLARIS_AMD64_LIB = {"j3dcore-ogl"};
  public static final String SOLARIS_AMD64_LIB_DIR = "lib/solaris/amd64/";
  
  
  public static final String[] SOLARIS_i386_LIB_FILES = {"libj3dcore-ogl.so"};
  public static final String[] SOLARIS_i386_LIB = {"j3dcore-ogl"};
  public static final String SOLARIS_i386_LIB_DIR = "lib/solaris/i386/";
  
  
  public static final String[] SOLARIS_SPARC_LIB_FILES = {"libj3dcore-ogl.so"};
  public static final String[] SOLARIS_SPARC_LIB = {"j3dcore-ogl"};
  public static final String SOLARIS_SPARC_LIB_DIR = "lib/solaris/sparc/";
  
  
  public static final String[] SOLARIS_SPARCV9_LIB_FILES = {"libj3dcore-ogl.so"};
  public static final String[] SOLARIS_SPARCV9_LIB = {"j3dcore-ogl"};
  public static final String SOLARIS_SPARCV9_LIB_DIR = "lib/solaris/sparcv9/";
  
  
  
  public static boolean surfaceRenderLibrariesLoaded()
  {
    return surfaceRenderLibrariesLoaded;
  }
  
  
  public static String getJava3dLibDirectory()
  {
    // VERSION is appended with no separator, so a base ending in java3d becomes java3d1.5.2.
    return (new File(getJava3dLibDir().toString()+VERSION)).toString();
  }
  
  
  //return the (parent) customized library directory for Java 3D extensions
  //the actual directory is this path with the VERSION appended
  public static File getJava3dLibDir()
  {
    // Platforms are checked in order Mac, Windows, Unix, and the first match wins. Any other
    // platform gets null.
    if (PlatformSpecific.isMac)
      return new File(System.getProperty("user.home", ""), "/Library/Application Support/Mango/Library/"+DIR_BASE);
    else if (PlatformSpecific.isWindows)
      return new File(System.getProperty("user.home", ""), "\\Application Data\\Mango\\Library\\"+DIR_BASE);
    else if (PlatformSpecific.isUnix)
      return new File(System.getProperty("user.home", ""), "/Mango/Library/"+DIR_BASE);

    return null;
  }
  
  
  public static void loadExtensions()
  {
    /* make directory if needed */
    File libFolder = new File(getJava3dLibDirectory());
    // mkdir creates only the last path element, so the parent directories must already exist for
    // this to succeed.
    if (!libFolder.exists())
      libFolder.mkdir();

    for (int ctr=0; ctr<JAVA3D_EXT.length; ctr++)
    {
      BufferedInputStream fileRead = null;
      BufferedOutputStream fileWrite = null;
      
      try
      {
        File fileToWrite = new File(getJava3dLibDirectory(), JAVA3D_EXT[ctr]);
        
        // Jars already present are reused as they are, so a changed bundled jar is not copied
        // again while the old file remains in place.
        if (!fileToWrite.exists())
        {
          // The resource name is relative to this class's package, so the jars are looked up in a
          // lib folder beside this class.
          fileRead = new BufferedInputStream(SurfaceExtensionsLoader.class.getResourceAsStream("lib/"+JAVA3D_EXT[ctr]));
          fileWrite = new BufferedOutputStream(new FileOutputStream(fileToWrite));
          
          int bytesRead = 0;
          
          byte[] buffer = new byte[BUFFER_SIZE];
          bytesRead = fileRead.read(buffer);
          
          while (bytesRead != -1) 
          {
            fileWrite.write(buffer, 0, bytesRead);
            bytesRead = fileRead.read(buffer);
          }
        }
        
        URL url = fileToWrite.toURI().toURL();
        
        // Runs for existing and newly copied jars alike, so every jar up to the first failure is
        // added to the class path.
        Utilities.addURLToClassPath(url);
      }
      catch (Exception ex)
      {
        System.err.println("Problem loading extensions! "+ex.getMessage());
        ex.printStackTrace();
        // The first failure stops the loop, leaving the remaining jars uncopied and off the class
        // path.
        break; 
      }
      finally
      {
        // Each stream is closed separately so a failure closing one does not skip the other.
        try { fileRead.close(); } catch (Exception ex) {}
        try { fileWrite.close(); } catch (Exception ex) {}
      }
    }
  }
  
  
  //copies the platform's native libraries into the Java 3D library directory
  public static void prepLibraries()
  {
    // Set as soon as this method is entered, before the platform is known or any file is copied.
    surfaceRenderLibrariesLoaded = true;
    
    String[] fileToLoad = null;
    String libraryDir = null;
    
    if (PlatformSpecific.isMac)
    {
      fileToLoad = MAC_LIB_FILES;
      libraryDir = MAC_LIB_DIR;
    }
    else if (PlatformSpecific.isWindows)
    {
      if (PlatformSpecific.isJava64Bit)
      {
        fileToLoad = WINDOWS_AMD64_LIB_FILES;
        libraryDir = WINDOWS_AMD64_LIB_DIR;
      }
      else
      {
        fileToLoad = WINDOWS_i586_LIB_FILES;
        libraryDir = WINDOWS_i586_LIB_DIR;
      }
    }
    else if (PlatformSpecific.isLinux)
    {
      if (PlatformSpecific.isJava64Bit)
      {
        fileToLoad = LINUX_AMD64_LIB_FILES;
        libraryDir = LINUX_AMD64_LIB_DIR;
      }
      else
      {
        fileToLoad = LINUX_i386_LIB_FILES;
        libraryDir = LINUX_i386_LIB_DIR;
      }
    }
    else if (PlatformSpecific.isSolaris)
    {
      // Solaris selection: 64-bit non-SPARC uses amd64, SPARC uses sparcv9 or sparc by bitness,
      // and 32-bit non-SPARC falls through to i386.
      if (PlatformSpecific.isJava64Bit && !PlatformSpecific.isSparc)
      {
        fileToLoad = SOLARIS_AMD64_LIB_FILES;
        libraryDir = SOLARIS_AMD64_LIB_DIR;
      }
      else if (PlatformSpecific.isSparc)  //sparc
      {
        if (PlatformSpecific.isJava64Bit)
        {
          fileToLoad = SOLARIS_SPARCV9_LIB_FILES;
          libraryDir = SOLARIS_SPARCV9_LIB_DIR;
        }
        else
        {
          fileToLoad = SOLARIS_SPARC_LIB_FILES;
          libraryDir = SOLARIS_SPARC_LIB_DIR;
        }
      }
      else  //32-bit intel/amd
      {
        fileToLoad = SOLARIS_i386_LIB_FILES;
        libraryDir = SOLARIS_i386_LIB_DIR;
      }
    }
    
    // On a platform that matches none of the branches, both stay null and nothing is copied.
    if (fileToLoad!=null && libraryDir!=null)
    {
      File java3dDir = new File(getJava3dLibDirectory());
      
      for (int ctr=0; ctr<fileToLoad.length; ctr++)
      {
        BufferedInputStream fileRead = null;
        BufferedOutputStream fileWrite = null;

        try
        {
          File fileToWrite = new File(java3dDir, fileToLoad[ctr]);
          
          // Unlike loadExtensions, files are copied even if they already exist, replacing the
          // previous copy.
          fileRead = new BufferedInputStream(SurfaceExtensionsLoader.class.getResourceAsStream(libraryDir+fileToLoad[ctr]));
          fileWrite = new BufferedOutputStream(new FileOutputStream(fileToWrite));
          
          int bytesRead = 0;
          
          byte[] buffer = new byte[BUFFER_SIZE];
          bytesRead = fileRead.read(buffer);
          
          while (bytesRead != -1) 
          {
            fileWrite.write(buffer, 0, bytesRead);
            bytesRead = fileRead.read(buffer);
          }
          
        }
        catch (Exception ex)
        {
          System.err.println("Problem loading libraries! "+ex.getMessage());
          ex.printStackTrace();
          // A failure stops the remaining native files from being copied.
          break; 
        }
        finally
        {
          try { fileRead.close(); } catch (Exception ex) {}
          try { fileWrite.close(); } catch (Exception ex) {}
        }
      }
    }
  }
  
  
  public static void clearJava3dDirectory()
  {
    File java3dDir = new File(getJava3dLibDirectory());
    
    if (java3dDir.exists())
    {
      // Only direct entries are deleted; delete does not remove a subdirectory that still has
      // contents, and failed deletes are ignored.
      File[] files = java3dDir.listFiles();
      
      if (files!=null)
      {
        for (int ctr=0; ctr<files.length; ctr++)
          files[ctr].delete();
      }
    }
  }
}
