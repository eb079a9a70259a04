/*
 * Shared helpers for the command-line tools: they set up headless logging, load plugins from
 * archives, name output files, and fit an image's datatype and orientation to what a target format
 * can write. Plugin loading runs from addAllPlugins through addPlugin to loadPlugin. loadPlugin
 * puts the archive on the class path, creates an instance of its class and registers it with
 * Volume, with Context's atlas list, or in the PLUGINS map that findPlugin and isScriptablePlugin
 * later read. verifyDatatype runs the findBest searches first with matchOnly set and then without,
 * and passes the result through verifyEndianness. prepUtilityProgram reads the ignoreAppLogger
 * flag, so setIgnoreAppLogger must be called before it to take effect.
 */
package edu.garsalio.ric.cli;

import edu.garsalio.ric.mango.Atlas;
import edu.garsalio.ric.mango.MangoPlugin;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.ReadableHeader;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.WritableHeader;

import java.awt.HeadlessException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.lang3.StringUtils;

public final class CLIUtils {

    /**
     * Maps the name each MangoPlugin reports to its class name, sorted by name; a second plugin
     * reporting the same name replaces the first entry.
     */
    private static final Map<String, String> PLUGINS = new TreeMap<>();
    /**
     * When true, prepUtilityProgram leaves the existing AppLogger setup alone instead of resetting
     * it and adding a file logger.
     */
    private static boolean ignoreAppLogger = false;

    private CLIUtils() {
    }

    /**
     * Registers the built-in formats first, then tries every .jar or .zip directly inside the
     * plugin directory; each archive is loaded on its own, so one failing archive does not stop
     * the rest.
     */
    public static void addAllPlugins() {
        Volume.loadFormats();

        File pluginDir = Platform.getPluginDir();
        // listFiles returns null when the directory is missing or unreadable, in which case no
        // plugin is loaded.
        File[] pluginFiles = pluginDir.listFiles();
        if (pluginFiles != null) {
            for (File file : pluginFiles) {
                if (file.toString().endsWith(EXT_JAR) || file.toString().endsWith(EXT_ZIP)) {
                    addPlugin(file, false);
                }
            }
        }
    }

    /**
     * Loads one plugin archive and logs a missing file, an IOException or an Error rather than
     * throwing it.
     */
    public static void addPlugin(File aFile, boolean doMoveFile) {
        try {
            if (!aFile.exists()) {
                throw new FileNotFoundException();
            }
            loadPlugin(aFile);
        } catch (FileNotFoundException ex) {
            AppLogger.error(ex);
        } catch (Error err) {
            AppLogger.error(err);
        } catch (IOException ex) {
            AppLogger.error(ex);
        }
    }

    /**
     * Puts the process into command-line mode: the image code is told it runs without a GUI and
     * AWT is made headless, which only takes effect if set before AWT first initializes, so this
     * should run early.
     */
    public static void prepUtilityProgram() {
        Image.setCli(true);
        System.setProperty("java.awt.headless", "true");
        if (!isIgnoreAppLogger()) {
            AppLogger.reset();
            AppLogger.createFileLogger(Platform.getLogDir());
        }
    }

    /**
     * Returns the instance it created and registered, or null when the class could not be loaded
     * or instantiated or is none of the four recognized kinds. The archive file is closed in every
     * case, but it stays on the class path.
     */
    protected static Object loadPlugin(File aFile) throws IOException {
        String fileName = aFile.getName();
        String className = null;
        Object ob = null;
        if (!fileName.endsWith(".jar") && !fileName.endsWith(".zip")) {
            throw new IllegalArgumentException("File type is not recognized!");
        }
        String baseName = null;
        if (fileName.endsWith(".jar")) {
            // The base name is everything before the first ".jar" in the name, e.g.
            // "replace_seg.jar" gives "replace_seg", and the prefix strip below turns it into
            // "seg", so the class looked for is seg.class.
            baseName = fileName.substring(0, fileName.indexOf(EXT_JAR));
        } else {
            baseName = fileName.substring(0, fileName.indexOf(EXT_ZIP));
        }
        if (baseName.startsWith("replace_")) {
            baseName = baseName.substring(8);
        }
        String pluginName = baseName + ".class";


        boolean found = false;
        JarFile jFile = null;
        try {
            jFile = new JarFile(aFile);
            // check manifest first

            Manifest manifest = jFile.getManifest();
            // A MangoPlugin-Class attribute in the manifest names the class directly and skips the
            // archive scan.
            className = manifest != null ? manifest.getMainAttributes().getValue("MangoPlugin-Class") : null;

            if (className == null) {
                Enumeration<?> jarEntries = jFile.entries();

                // otherwise look for a class file named after the archive, in any package
                while (jarEntries.hasMoreElements() && !found) {
                    ZipEntry entry = (ZipEntry) jarEntries.nextElement();

                    if (!entry.isDirectory()) {
                        String originalName = entry.getName();

                        // Directory part with slashes turned into dots: the entry "a/b/seg.class"
                        // yields "a.b." and the class name "a.b.seg", while a top-level entry
                        // yields "" and just "seg"; the scan stops at the first match.
                        String pathName = originalName.substring(0, originalName.lastIndexOf('/') + 1);
                        pathName = pathName.replace('/', '.');
                        pathName = pathName.trim();


                        String name = originalName.substring(originalName.lastIndexOf('/') + 1);
                        name = name.replace('/', '.');

                        if (name.equals(pluginName)) {
                            className = pathName + baseName;
                            found = true;
                        }
                    }
                }
            }

            // The archive must be on the class path before Class.forName, or the plugin class
            // could not be resolved.
            JVMUtilities.addFileToClassPath(aFile);

            if (className == null) {
                throw new IOException("No plugin class found in " + fileName);
            }

            Class<?> aClass = null;
            // Any Error or reflection failure while loading or instantiating the class is
            // swallowed, so such an archive is skipped and null is returned.
            try {

                aClass = Class.forName(className);

                found = true;
                // WritableHeader is tested before ReadableHeader; both branches register the
                // instance as a readable header with Volume.
                if (WritableHeader.class.isAssignableFrom(aClass)) {
                    ob = aClass.newInstance();
                    ReadableHeader rh = (ReadableHeader) ob;
                    Volume.addReadableHeader(rh);

                } else if (ReadableHeader.class.isAssignableFrom(aClass)) {
                    ob = aClass.newInstance();
                    ReadableHeader rf = (ReadableHeader) ob;
                    Volume.addReadableHeader(rf);

                } else if (MangoPlugin.class.isAssignableFrom(aClass)) {
                    ob = aClass.newInstance();
                    MangoPlugin mp = (MangoPlugin) ob;
                    // The name the plugin reports, not the archive name, becomes the key that
                    // findPlugin later matches.
                    String userName = mp.getPluginName();
                    PLUGINS.put(userName, className);

                } else if (Atlas.class.isAssignableFrom(aClass)) {
                    ob = aClass.newInstance();
                    Atlas atlas = (Atlas) ob;
                    Context.addAtlas(atlas);
                }

            } catch (Error | ClassNotFoundException | InstantiationException | IllegalAccessException | HeadlessException e) {
                // plugins that cannot be loaded are skipped
            }
        } finally {
            if (jFile != null) {
                jFile.close();
            }
        }

        return ob;
    }

    /**
     * Creates a fresh instance through findPlugin and answers true only if it is both a
     * MangoPlugin and a ScriptablePlugin; an unregistered name gives false.
     */
    public static boolean isScriptablePlugin(String className) {
        Object obj = findPlugin(className);
        if (obj instanceof MangoPlugin && obj instanceof ScriptablePlugin) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches the name exactly against the registered plugin names and returns a new instance on
     * each call; an unknown name, or a class that cannot be found or instantiated (logged as a
     * warning), gives null.
     */
    public static Object findPlugin(String pluginName) {
        try {
            Set<String> pluginNames = PLUGINS.keySet();
            for (String aPluginName : pluginNames) {
                if (pluginName.equals(aPluginName)) {
                    Class<?> aClass = Class.forName(PLUGINS.get(pluginName));
                    return aClass.newInstance();
                }
            }
            return null;
        } catch (ClassNotFoundException ex) {
            AppLogger.warn(ex);
            return null;
        } catch (InstantiationException ex) {
            AppLogger.warn(ex);
            return null;
        } catch (IllegalAccessException ex) {
            AppLogger.warn(ex);
            return null;
        }
    }

    /**
     * Same as the longer overload with no default name.
     */
    public static File makeOutputFile(File infile, File outfile, Volume invol, String suffix,
            String ext, boolean anonymize) {
        return makeOutputFile(infile, outfile, invol, suffix, ext, null, anonymize);
    }

    /**
     * Picks the base name in priority order: the output file's name in its own directory, then
     * defaultName, then the volume's title, then a cleaned-up input file name, the last three in
     * the input file's directory. Example: with no outfile or default, title "brain.v1", suffix
     * "_out" and ext ".nii" give "brain_out.nii" next to the input.
     */
    public static File makeOutputFile(File infile, File outfile, Volume invol, String suffix,
            String ext, String defaultName, boolean anonymize) {

        String filename = null;
        String dir = null;
        if (outfile != null) {
            filename = outfile.getName();
            dir = outfile.getAbsoluteFile().getParent();
        } else if (defaultName != null) {
            filename = defaultName;
            dir = infile.getAbsoluteFile().getParent();
        } else {
            if (invol != null) {
                filename = invol.getTitle();
            }
            if (StringUtils.isBlank(filename)) {
                filename = StringUtilities.makeNiceImageName(FileUtilities.getName(infile.toURI()));
            }
            dir = infile.getAbsoluteFile().getParent();
        }

        // Everything from the first dot on is dropped, so "scan.nii.gz" becomes "scan" before the
        // suffix and extension are added.
        if (filename.indexOf('.') != -1) {
            filename = filename.substring(0, filename.indexOf('.'));
        }

        if (StringUtils.isNotBlank(suffix)) {
            filename += suffix;
        }

        if (StringUtils.isNotBlank(ext)) {
            filename += ext;
        }

        return new File(dir, filename);
    }

    /**
     * Verifies that the current datatype is supported by the current format or finds the nearest
     * datatype that is supported
     *
     * @param wh current format
     * @param it current datatype
     * @return verified datatype
     */
    public static ImageType verifyDatatype(WritableHeader wh, ImageType it) {
        // In this first pass matchOnly is set, so only the search for the input's own byte type
        // can return a result, keeping its category when the format supports it.
        ImageType imageType = findBestFloatDatatype(wh, it, true);

        if (imageType == null) {
            imageType = findBestSignedIntegerDatatype(wh, it, true);
        }

        if (imageType == null) {
            imageType = findBestUnsignedIntegerDatatype(wh, it, true);
        }

        // A same-category match narrower than the input is rejected so later passes may find a
        // wider type elsewhere. Example: input byte type 3 at 4 bytes, format offering type 3 at
        // {1, 2} and type 2 at {4}: the first pass gives type 3 at 2 bytes, dropped here, and the
        // signed search below returns type 2 at 4 bytes.
        if (imageType != null && imageType.getNumBytesPerVoxel() < it.getNumBytesPerVoxel()) {
            imageType = null;
        }

        // The second pass ignores the input's category and tries the signed, unsigned and float
        // searches in that order; if none applies, the input type is kept.
        if (imageType == null) {
            imageType = findBestSignedIntegerDatatype(wh, it, false);
        }

        if (imageType == null) {
            imageType = findBestUnsignedIntegerDatatype(wh, it, false);
        }

        if (imageType == null) {
            imageType = findBestFloatDatatype(wh, it, false);
        }

        if (imageType == null) {
            imageType = it;
        }

        imageType = verifyEndianness(wh, imageType);

        return imageType;
    }

    /**
     * Keeps the input width if the format supports it for byte type 4, else falls back to 4 bytes;
     * with matchOnly set it applies only when the input already has byte type 4. Bits stored is
     * the width times 8, and null means no supported width.
     */
    private static ImageType findBestFloatDatatype(WritableHeader wh, ImageType it, boolean matchOnly) {
        int byteType = it.getByteType();
        int numBytes = it.getNumBytesPerVoxel();
        int[] numBytesSupported = wh.getSupportedBytesForType(4);

        if ((!matchOnly || byteType == 4)
                && CollectionUtilities.isNotEmpty(numBytesSupported)) {

            if (contains(numBytesSupported, numBytes)) {
                return new ImageType(numBytes, 4, numBytes * 8, it.isLittleEndian());
            } else if (contains(numBytesSupported, 4)) {
                return new ImageType(4, 4, 32, it.isLittleEndian());
            }
        }

        return null;
    }

    /**
     * Tries the input width, then 2, 4 and 1 bytes, in that order, for byte type 2; e.g. an 8-byte
     * input with supported widths {1, 4} gets 4 bytes.
     */
    private static ImageType findBestSignedIntegerDatatype(WritableHeader wh, ImageType it, boolean matchOnly) {
        int byteType = it.getByteType();
        int numBytes = it.getNumBytesPerVoxel();
        int[] numBytesSupported = wh.getSupportedBytesForType(2);

        if ((!matchOnly || byteType == 2)
                && CollectionUtilities.isNotEmpty(numBytesSupported)) {

            if (contains(numBytesSupported, numBytes)) {
                return new ImageType(numBytes, 2, numBytes * 8, it.isLittleEndian());
            } else if (contains(numBytesSupported, 2)) {
                return new ImageType(2, 2, 16, it.isLittleEndian());
            } else if (contains(numBytesSupported, 4)) {
                return new ImageType(4, 2, 32, it.isLittleEndian());
            } else if (contains(numBytesSupported, 1)) {
                return new ImageType(1, 2, 8, it.isLittleEndian());
            }
        }

        return null;
    }

    /**
     * Same preference order as the signed search (input width, then 2, 4, 1) but for byte type 3.
     */
    private static ImageType findBestUnsignedIntegerDatatype(WritableHeader wh, ImageType it, boolean matchOnly) {
        int byteType = it.getByteType();
        int numBytes = it.getNumBytesPerVoxel();
        int[] numBytesSupported = wh.getSupportedBytesForType(3);

        if ((!matchOnly || byteType == 3)
                && CollectionUtilities.isNotEmpty(numBytesSupported)) {

            if (contains(numBytesSupported, numBytes)) {
                return new ImageType(numBytes, 3, numBytes * 8, it.isLittleEndian());
            } else if (contains(numBytesSupported, 2)) {
                return new ImageType(2, 3, 16, it.isLittleEndian());
            } else if (contains(numBytesSupported, 4)) {
                return new ImageType(4, 3, 32, it.isLittleEndian());
            } else if (contains(numBytesSupported, 1)) {
                return new ImageType(1, 3, 8, it.isLittleEndian());
            }
        }

        return null;
    }

    private static boolean contains(int[] array, int value) {
        for (int element : array) {
            if (element == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * One-byte types are returned unchanged. Wider types become little-endian unless the format
     * lacks little-endian support, in which case big-endian; when both are supported the input's
     * byte order is not kept.
     */
    private static ImageType verifyEndianness(WritableHeader wh, ImageType it) {
        if (it.getNumBytesPerVoxel() > 1) {
            if (!wh.isSupportedBigEndian()) {
                return new ImageType(it.getNumBytesPerVoxel(), it.getByteType(), it.getBitsStored(), true);
            } else if (!wh.isSupportedLittleEndian()) {
                return new ImageType(it.getNumBytesPerVoxel(), it.getByteType(), it.getBitsStored(), false);
            } else {
                return new ImageType(it.getNumBytesPerVoxel(), it.getByteType(), it.getBitsStored(), true);
            }
        }
        return it;
    }

    /**
     * Returns the input when the format lists no orientations, else an exact match, else the first
     * supported entry whose first three characters equal the input's, else the first supported
     * entry. The prefix step needs an orientation of at least three characters.
     */
    public static String verifyOrientation(WritableHeader wh, String orientation) {
        String[] supported = wh.getSupportedOrientations();

        if (CollectionUtilities.isEmpty(supported)) {
            return orientation;
        }

        for (String current : supported) {
            if (current.equals(orientation)) {
                return current;
            }
        }

        String orient = orientation.substring(0, 3);
        for (String current : supported) {
            if (orient.equals(current.substring(0, 3))) {
                return current;
            }
        }

        return supported[0];
    }

    public static boolean isIgnoreAppLogger() {
        return ignoreAppLogger;
    }

    public static void setIgnoreAppLogger(boolean isIgnoreFileLogger) {
        CLIUtils.ignoreAppLogger = isIgnoreFileLogger;
    }
    /**
     * File-name endings used when scanning the plugin directory and when deriving a plugin's base
     * name.
     */
    public final static String EXT_JAR = ".jar";
    public final static String EXT_ZIP = ".zip";
}
