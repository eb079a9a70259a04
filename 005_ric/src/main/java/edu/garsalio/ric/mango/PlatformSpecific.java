/*
 * Runs once when the class loads, after PlatformSpecificSafe's static block, so the OS flags,
 * ARCH_OS, is64BitMacOS and FSL_PATH it sets are already in place. On Mac, Windows or Linux it
 * runs a platform command to refine ARCH_OS and is64BitMacOS, then derives the 64-bit, SPARC,
 * PowerPC and processor-count values from the result. On Mac and Unix it then reads shell init
 * files in the home directory to find an FSLDIR definition for FSL_PATH. It finally locates the
 * running jar's directory to build the Windows and Unix launch commands; the remaining fields are
 * fixed per-platform path fragments.
 */
package edu.garsalio.ric.mango;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Constants for platform specific info.
 */
public class PlatformSpecific extends PlatformSpecificSafe
{
    /**
     * Set once in the static block from substrings of ARCH_OS or from is64BitMacOS; it is not
     * final, so it can be reassigned after class load.
     */
    public static boolean isSystem64Bit;
    /**
     * True only when os.arch contained "64" and the JVM's maximum heap exceeds 1,000,000,000
     * bytes; a 64-bit JVM started with -Xmx512m gives false.
     */
    public static final boolean isMode64Bit;
    public static final boolean isSparc;
    public static final boolean isPPC;
    /**
     * Read once at class load, so later changes in the processors available to the JVM are not
     * reflected.
     */
    public static final int numProcessors;

    /**
     * Copied from isSystem64Bit at class load; being final, it keeps that value even if
     * isSystem64Bit is reassigned later.
     */
    public static final boolean canToggle64bit;

    /**
     * Some standard files used on Mac/Unix that define startup config variables
     */
    public static final String[] BOURNE_COMPATIBLE_INIT_FILES =
    {
        ".bash_profile",
        ".bashrc",
        ".profile",
        ".kshrc",
        ".zshrc"
    };
    /**
     * Scanned only when none of the Bourne-style files yielded an FSLDIR definition.
     */
    public static final String[] CSHELL_COMPATIBLE_INIT_FILES =
    {
        ".cshrc",
        ".tcshrc"
    };

    /**
     * Directory containing the running jar, and the directory of the Windows executable
     */
    public static String JAR_DIR;
    /**
     * Name of the system property read in the static block to override the Windows executable
     * directory.
     */
    public static final String WINDOWS_EXE_DIR_PROPERTY = "windows.exedir";
    /**
     * After the static block this always ends in a backslash: either the property or JAR_DIR with
     * "\\" appended, or one of the hard-coded fallbacks.
     */
    public static String WINDOWS_EXE_DIR;

    /**
     * Launch command for Mac
     */
    public static final String APP_MAC = "/Applications/Mango.app/Contents/MacOS/Mango";

    /**
     * Launch command for Windows
     */
    public static final String APP_WINDOWS;

    /**
     * Launch command for Unix
     */
    public static final String APP_UNIX;

    /**
     * Location where Mango preferences will be stored
     */
    public static final String PREFERENCES_LOCATION_MAC = "/Library/Preferences/";
    public static final String PREFERENCES_LOCATION_WINDOWS = "\\Application Data\\Mango";
    public static final String PREFERENCES_LOCATION_UNIX = "/Mango";
    public static final String PREFERENCES_NAME = "Mango Preferences";

    /**
     * Location where Mango plugins will be stored
     */
    public static final String PLUGIN_LOCATION_MAC = "/Library/Application Support/Mango/Plugins";
    public static final String PLUGIN_LOCATION_WINDOWS = "\\Application Data\\Mango\\Plugins";
    public static final String PLUGIN_LOCATION_UNIX = "/Mango/Plugins";

    /**
     * Location for unsupported plugins
     */
    public static final String PLUGIN_UNSUPPORTED_LOCATION_MAC = PLUGIN_LOCATION_MAC + "/Unsupported";
    /**
     * Built by concatenation, so it resolves to "\\Application Data\\Mango\\Plugins\\Unsupported"
     * and follows any change to PLUGIN_LOCATION_WINDOWS.
     */
    public static final String PLUGIN_UNSUPPORTED_LOCATION_WINDOWS = PLUGIN_LOCATION_WINDOWS + "\\Unsupported";
    public static final String PLUGIN_UNSUPPORTED_LOCATION_UNIX = PLUGIN_LOCATION_UNIX + "/Unsupported";

    /**
     * Location where Mango atlases will be stored
     */
    public static final String ATLAS_LOCATION_MAC = "/Library/Application Support/Mango/Atlases";
    public static final String ATLAS_LOCATION_WINDOWS = "\\Application Data\\Mango\\Atlases";
    public static final String ATLAS_LOCATION_UNIX = "/Mango/Atlases";

    /**
     * Location where Mango lookup tables will be stored
     */
    public static final String LUT_LOCATION_MAC = "/Library/Application Support/Mango/LUTs";
    public static final String LUT_LOCATION_WINDOWS = "\\Application Data\\Mango\\LUTs";
    public static final String LUT_LOCATION_UNIX = "/Mango/LUTs";

    /**
     * Location where Mango settings will be stored
     */
    public static final String SETTINGS_LOCATION_MAC = "/Library/Application Support/Mango/Settings";
    public static final String SETTINGS_LOCATION_WINDOWS = "\\Application Data\\Mango\\Settings";
    public static final String SETTINGS_LOCATION_UNIX = "/Mango/Settings";

    /**
     * Location where Mango filter presets will be stored
     */
    public static final String FILTER_LOCATION_MAC = "/Library/Application Support/Mango/Filters";
    public static final String FILTER_LOCATION_WINDOWS = "\\Application Data\\Mango\\Filters";
    public static final String FILTER_LOCATION_UNIX = "/Mango/Filters";

    /**
     * Location where Mango library files will be stored
     */
    public static final String LIBRARY_LOCATION_MAC = "/Library/Application Support/Mango/Library";
    public static final String LIBRARY_LOCATION_WINDOWS = "\\Application Data\\Mango\\Library";
    public static final String LIBRARY_LOCATION_UNIX = "/Mango/Library";

    /**
     * Location where Mango's temporary data will be stored
     */
    public static final String TEMP_DIR_MAC = "/Documents/MangoTempData";
    public static final String TEMP_DIR_WINDOWS = "\\MangoTempData";
    public static final String TEMP_DIR_UNIX = "/Mango/MangoTempData";

    /**
     * Every final field without an initializer must be assigned exactly once in this block, so any
     * new branch has to leave each of them assigned.
     */
    static
    {
        // Detect the operating system architecture using platform tools
        try
        {
            // Only one branch runs; other Unix systems such as Solaris or FreeBSD keep ARCH_OS as
            // the lowercased os.arch value from the superclass.
            if (isMac)
            {
                // Declared outside the try so the finally can close it; if exec fails before the
                // reader exists, close() on null throws a NullPointerException that the empty
                // catch absorbs.
                BufferedReader input = null;

                try
                {
                    // Scans the hw sysctl listing for the cpu64bit_capable entry; a line such as
                    // "hw.cpu64bit_capable: 1" matches, while one ending in 0 leaves both values
                    // unchanged.
                    Process proc = Runtime.getRuntime().exec("sysctl hw");
                    input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                    String line;

                    while ((line = input.readLine()) != null)
                    {
                        if (line.length() > 0 && line.indexOf("cpu64bit_capable") != -1 &&
                            line.trim().endsWith("1"))
                        {
                            // Setting ARCH_OS as well lets the substring checks after the try see
                            // the Mac as x86_64; break stops at the first matching line.
                            is64BitMacOS = true;
                            ARCH_OS = "x86_64";

                            break;
                        }
                    }
                }
                catch (Exception ex)
                {
                    System.err.println("Could not determine architecture! " + ex.getMessage());
                }
                catch (Error err)
                {
                    System.err.println("Could not determine architecture! " + err.getMessage());
                }
                // ALWAYS clean up the reader
                finally
                {
                    try
                    {
                        input.close();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
            else if (isWindows)
            {
                BufferedReader input = null;

                try
                {
                    // Queries processor 0's registry key; only its identifier value is inspected
                    // below.
                    Process proc = Runtime.getRuntime().exec("reg query " +
                        "HKEY_LOCAL_MACHINE\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0");
                    input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                    String line;

                    while ((line = input.readLine()) != null)
                    {
                        // If identifier was found (it's at the beginning of the line), check in
                        // the value for the 64-bit identifiers
                        line = line.trim().toLowerCase();

                        // Lowercasing makes "Identifier" match; any "64" in that line, as in a
                        // value containing "Intel64" or "AMD64", sets x86_64, and the loop stops
                        // at the first identifier line either way.
                        if (line.startsWith("identifier"))
                        {
                            if (line.indexOf("64") != -1)
                            {
                                ARCH_OS = "x86_64";
                            }

                            break;
                        }
                    }
                }
                catch (Exception ex)
                {
                    System.err.println("Could not determine architecture! " + ex.getMessage());
                }
                catch (Error err)
                {
                    System.err.println("Could not determine architecture! " + err.getMessage());
                }
                // ALWAYS clean up the reader
                finally
                {
                    try
                    {
                        input.close();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
            else if (isLinux)
            {
                BufferedReader input = null;

                try
                {
                    // The whole first non-empty line is kept, for example "x86_64 x86_64", so the
                    // substring checks below can match either the machine or the processor field.
                    Process proc = Runtime.getRuntime().exec("uname -m -p");
                    input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                    String line;

                    while ((line = input.readLine()) != null)
                    {
                        if (line.length() > 0)
                        {
                            ARCH_OS = line.toLowerCase();

                            break;
                        }
                    }
                }
                catch (Exception ex)
                {
                    System.err.println("Could not determine architecture! " + ex.getMessage());
                }
                catch (Error err)
                {
                    System.err.println("Could not determine architecture! " + err.getMessage());
                }
                // ALWAYS clean up the reader
                finally
                {
                    try
                    {
                        input.close();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            // Ignore any errors at this point
        }

        // Plain substring tests: an ARCH_OS of "amd64" or "x86_64" gives true, and "ppc64" also
        // makes isPPC true below.
        isSystem64Bit = ARCH_OS.indexOf("x86_64") != -1 || ARCH_OS.indexOf("x86-64") != -1 ||
            ARCH_OS.indexOf("x64") != -1 || ARCH_OS.indexOf("amd64") != -1 ||
            ARCH_OS.indexOf("ia64") != -1 || ARCH_OS.indexOf("ppc64") != -1 ||
            ARCH_OS.indexOf("Intel64") != -1 || is64BitMacOS;
        // 64-bit mode requires a 64-bit JVM with a large maximum heap
        isMode64Bit = isJava64Bit && Runtime.getRuntime().maxMemory() > 1000000000;
        // Substring test on the possibly refined ARCH_OS, so it holds for "sparc" and "sparcv9"
        // alike.
        isSparc = ARCH_OS.indexOf("sparc") != -1;
        isPPC = ARCH_OS.indexOf("powerpc") != -1 || ARCH_OS.indexOf("power pc") != -1 ||
            ARCH_OS.indexOf("ppc") != -1;
        // Returns the number of available processor cores for the JVM
        numProcessors = Runtime.getRuntime().availableProcessors();

        canToggle64bit = isSystem64Bit;

        // Look for an FSL installation defined in the user's shell init files
        String foundPath = null;
        // Resetting to empty discards the superclass default of "/usr/local/fsl/data/atlases", so
        // on Windows, or when no definition is found, FSL_PATH ends up empty.
        FSL_PATH = "";

        if (isMac || isUnix)
        {
            // Files are tried in array order and the first one that yields a definition ends the
            // search; within one file the last matching line wins.
            for (int ctr = 0; ctr < BOURNE_COMPATIBLE_INIT_FILES.length; ctr++)
            {
                BufferedReader input = null;

                try
                {
                    // The last definition in the file wins
                    ProcessBuilder pb = new ProcessBuilder();
                    // cat gets a relative name, so it reads from the home directory; a missing
                    // file produces no standard output, leaving foundPath unchanged. The "~"
                    // fallback is not shell-expanded because ProcessBuilder runs cat directly.
                    pb.directory(new File(System.getProperty("user.home", "~")));
                    pb.command("cat", BOURNE_COMPATIBLE_INIT_FILES[ctr]);
                    Process proc = pb.start();
                    input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                    String line;

                    while ((line = input.readLine()) != null)
                    {
                        if (line.length() > 0 && line.indexOf("FSLDIR=") != -1)
                        {
                            int equalsIndex = line.indexOf("=");
                            // Takes everything after the first '=' in the line: "export
                            // FSLDIR=/usr/local/fsl" becomes "/usr/local/fsl/data/atlases"; quotes
                            // and variables such as $HOME are kept as written.
                            foundPath = line.substring(equalsIndex + 1).trim() + "/data/atlases";
                        }
                    }
                }
                catch (Exception ex)
                {
                    System.err.println("Problem finding FSL path! " + ex.getMessage());
                }
                catch (Error err)
                {
                    System.err.println("Problem finding FSL path! " + err.getMessage());
                }
                // ALWAYS clean up the reader
                finally
                {
                    try
                    {
                        input.close();
                    }
                    catch (Exception ex)
                    {
                    }
                }

                if (foundPath != null)
                {
                    break;
                }
            }

            // Falls back to csh-style files only when no Bourne-style file gave a path.
            if (foundPath == null)
            {
                for (int ctr = 0; ctr < CSHELL_COMPATIBLE_INIT_FILES.length; ctr++)
                {
                    BufferedReader input = null;
                    try
                    {
                        // The last definition in the file wins
                        ProcessBuilder pb = new ProcessBuilder();
                        pb.directory(new File(System.getProperty("user.home", "~")));
                        pb.command("cat", CSHELL_COMPATIBLE_INIT_FILES[ctr]);
                        Process proc = pb.start();
                        input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                        String line;

                        while ((line = input.readLine()) != null)
                        {
                            if (line.length() > 0 && line.indexOf("setenv FSLDIR") != -1)
                            {
                                // Adding 6, the length of "FSLDIR", skips the name: "setenv FSLDIR
                                // /usr/local/fsl" leaves " /usr/local/fsl", which trim turns into
                                // "/usr/local/fsl" before "/data/atlases" is appended.
                                int startIndex = line.indexOf("FSLDIR") + 6;
                                foundPath = line.substring(startIndex).trim() + "/data/atlases";
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        System.err.println("Problem finding FSL path! " + ex.getMessage());
                    }
                    catch (Error err)
                    {
                        System.err.println("Problem finding FSL path! " + err.getMessage());
                    }
                    // ALWAYS clean up the reader
                    finally
                    {
                        try
                        {
                            input.close();
                        }
                        catch (Exception ex)
                        {
                        }
                    }

                    if (foundPath != null)
                    {
                        break;
                    }
                }
            }
        }

        // Overwrites the empty default only when some init file supplied a definition.
        if (foundPath != null)
        {
            FSL_PATH = foundPath;
        }

        // Locate the directory containing this jar
        JAR_DIR = "";
        WINDOWS_EXE_DIR = "";

        try
        {
            // Converts the code source URL through a URI so percent-encoded characters such as
            // spaces are decoded, then takes the parent directory of the jar, or of the classes
            // directory when not run from a jar.
            JAR_DIR = new File(PlatformSpecific.class.getProtectionDomain().getCodeSource().
                getLocation().toURI()).getParent();

            // The executable directory may be given explicitly via the windows.exedir property
            WINDOWS_EXE_DIR = System.getProperty(WINDOWS_EXE_DIR_PROPERTY);

            // A missing or blank windows.exedir property falls back to the jar's directory.
            if (WINDOWS_EXE_DIR == null || WINDOWS_EXE_DIR.trim().length() == 0)
            {
                WINDOWS_EXE_DIR = JAR_DIR;
            }

            // The backslash is appended on every OS, so APP_WINDOWS can simply add the executable
            // name.
            WINDOWS_EXE_DIR += "\\";
        }
        catch (Exception ex)
        {
            // If the failure happens while resolving JAR_DIR, JAR_DIR stays empty; the fallback
            // picks the x86 Program Files folder when the system was detected as 64-bit.
            System.err.println("Problem detecting Windows executable location: " + ex.getMessage());

            if (isSystem64Bit)
            {
                WINDOWS_EXE_DIR = "C:\\Program Files (x86)\\Mango\\";
            }
            else
            {
                WINDOWS_EXE_DIR = "C:\\Program Files\\Mango\\";
            }
        }

        // Computed on every platform, not only Windows, from whichever WINDOWS_EXE_DIR the block
        // above settled on.
        APP_WINDOWS = WINDOWS_EXE_DIR + "Mango.exe";
        // With JAR_DIR left empty after a failure this becomes "/mango".
        APP_UNIX = JAR_DIR + "/mango";
    }
}
