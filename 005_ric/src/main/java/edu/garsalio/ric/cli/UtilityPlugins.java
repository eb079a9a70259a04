/*
 * Finds plugin JAR or ZIP archives in a per-platform folder under the user's home directory, works
 * out which class in each is the plugin, adds the archive to the class path and, when the new
 * instance is a header type, registers it with Volume. addAllPlugins scans the folder and hands
 * each archive to addPlugin, which checks that the file exists and reports any failure on standard
 * error. loadPlugin does the naming, class-path and instantiation work. getTempDir picks a
 * per-platform scratch folder under the home directory in the same way.
 */
package edu.garsalio.ric.cli;

import edu.garsalio.ric.mango.PlatformSpecificSafe;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.ReadableHeader;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.WritableHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class UtilityPlugins {
    public static void addAllPlugins() {
        File pluginDir = null;
        // The platform flags are tested in order, so the first true flag decides the folder.
        if (PlatformSpecificSafe.isMac) {
            pluginDir = new File(System.getProperty("user.home", "") + "/Library/Application Support/Mango/Plugins", "");
        } else if (PlatformSpecificSafe.isWindows) {
            pluginDir = new File(System.getProperty("user.home", "") + "\\Application Data\\Mango\\Plugins", "");
        } else if (PlatformSpecificSafe.isUnix) {
            pluginDir = new File(System.getProperty("user.home", "") + "/Mango/Plugins", "");
        }

        // listFiles returns null when the folder does not exist or is not a directory, so in that
        // case no plugin is loaded.
        File[] pluginFiles = pluginDir.listFiles();
        if (pluginFiles != null) {
            for (File file : pluginFiles) {
                // Only the file name's ending is checked here; whether the archive really holds a
                // plugin is decided later in loadPlugin.
                if (file.toString().endsWith(".jar") || file.toString().endsWith(".zip")) {
                    UtilityPlugins.addPlugin(file, false);
                }
            }
        }
    }

    public static File getTempDir() {
        if (PlatformSpecificSafe.isMac) {
            return new File(System.getProperty("user.home", ""), "/Documents/MangoTempData");
        } else if (PlatformSpecificSafe.isWindows) {
            return new File(System.getProperty("user.home", ""), "\\MangoTempData");
        } else if (PlatformSpecificSafe.isUnix) {
            return new File(System.getProperty("user.home", ""), "/Mango/MangoTempData");
        }
        // unknown platform

        return null;
    }

    /*
     * Plugins refer to a jar or zip file, the name of which should match the name of a class within it (unless the manifest names the
     * class). Headers found this way are registered with Volume. A "replace_" prefix on the file name is ignored when matching the class.
     */
    public static void addPlugin(File aFile, boolean doMoveFile) {
        try {
            // A missing file is turned into FileNotFoundException so it gets the "Can't find"
            // message instead of the generic one.
            if (!aFile.exists()) {
                throw new FileNotFoundException();
            }

            loadPlugin(aFile);
        } catch (FileNotFoundException ex) {
            System.err.println("Can't find plugin! ("+aFile.getName()+"): "+(ex.getMessage()));
        } catch (Exception ex) {
            System.err.println("Not a valid plugin! ("+aFile.getName()+"): "+(ex.getMessage()));
            ex.printStackTrace();
        } catch (Error er) {
            System.err.println("Not a valid plugin! ("+aFile.getName()+"): "+(er.getMessage()));
            er.printStackTrace();
        }
    }

    // The plugin class is taken from the manifest, or else looked up by file name,
    // e.g. MyPlugin.jar -> MyPlugin.class

    protected static Object loadPlugin(File aFile) throws Exception, Error {
        String fileName = aFile.getName();
        String className = null;
        Object ob = null;

        if (!fileName.endsWith(".jar") && !fileName.endsWith(".zip")) {
            throw new Exception("File type is not recognized!");
        }

        String baseName = null;
        if (fileName.endsWith(".jar")) {
            // indexOf finds the first ".jar", so a name like x.jar.jar gives the base name x.
            baseName = fileName.substring(0, fileName.indexOf(".jar"));
        } else {
            // otherwise it ends with .zip
            baseName = fileName.substring(0, fileName.indexOf(".zip"));
        }

        if (baseName.startsWith("replace_")) {
            // "replace_" is 8 characters long, so replace_Foo.jar becomes Foo and the code
            // searches for Foo.class.
            baseName = baseName.substring(8);
        }

        String pluginName = baseName + ".class";

        boolean found = false;
        // JarFile also reads a plain ZIP archive, because a JAR uses the ZIP format; a ZIP without
        // a manifest gives a null manifest.
        JarFile jFile = new JarFile(aFile);
        Manifest manifest = jFile.getManifest();
        
        if (manifest != null) {
            className = manifest.getMainAttributes().getValue("MangoPlugin-Class");
        }

        if (className == null) {
            Enumeration<?> jarEntries = jFile.entries();
            while (jarEntries.hasMoreElements() && !found) {
                ZipEntry entry = (ZipEntry) jarEntries.nextElement();
                if (!entry.isDirectory()) {
                    String originalName = entry.getName();
                    // An entry com/acme/Foo.class yields the package prefix "com.acme." and the
                    // class name com.acme.Foo; a top-level entry gives lastIndexOf -1, so the
                    // prefix is empty and the class name is just Foo.
                    String pathName = originalName.substring(0, originalName.lastIndexOf("/") + 1);
                    pathName = pathName.replace('/', '.');
                    pathName = pathName.trim();
                    String name = originalName.substring(originalName.lastIndexOf("/") + 1);
                    name = name.replace('/', '.');
                    if (name.equals(pluginName)) {
                        className = pathName + baseName;
                        found = true;
                    }
                }
            }
        }

        jFile.close();

        // The archive goes on the class path before Class.forName, so the class named above can
        // then be resolved.
        Utilities.addFileToClassPath(aFile); // every plugin file is added to the class path

        Class<?> aClass = null;
        try {
            aClass = Class.forName(className);
            found = true;
            ob = aClass.newInstance();

            // Both branches register the instance through Volume.addReadableHeader; an object of
            // any other type is created but not registered.
            if (ob instanceof WritableHeader) {
                ReadableHeader rh = (ReadableHeader) ob;
                Volume.addReadableHeader(rh);
            } else if (ob instanceof ReadableHeader) {
                ReadableHeader rf = (ReadableHeader) ob;
                Volume.addReadableHeader(rf);
            }
        } catch (Exception ex) {
            // ignore -- we are not sure what kind of plugin this is!
        } catch (Error err) {
            // ditto
        }

        return ob;
    }

    
}
