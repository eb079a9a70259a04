package edu.garsalio.ric.mango;

/**
 * Platform constants read from system properties.
 */
public class PlatformSpecificSafe
{
    /**
     * The version of Java currently being used.
     */
    public static final String JAVA_VERSION;
    public static final boolean isJava5;
    public static final boolean isJava6;
    public static final boolean isJava7;
    public static final String ARCH_JAVA;
    public static boolean isJava64Bit;
    /**
     * The name of the operating system on which Java is running. Examples: 'Mac OS X', 'Windows
     * XP', 'Linux'. This is not the architecture, which is given by os.arch.
     */
    public static final String OS;
    public static final String VERSION;
    public static final boolean isMac;
    public static final boolean isTiger;
    public static final boolean isLeopard;
    public static final boolean isSnowLeopard;
    public static final boolean isLion;
    public static final boolean isWindows;
    public static final boolean isUnix;
    public static final boolean isSolaris;
    public static final boolean isLinux;
    /**
     * Architecture of the operating system; starts as ARCH_JAVA and may be refined by
     * PlatformSpecific.
     */
    public static String ARCH_OS;
    public static boolean is64BitMacOS;

    public static String FSL_PATH;

    static
    {
        // Defaults to "" so the substring tests below never see null.
        JAVA_VERSION = System.getProperty("java.version", "");
        // Plain substring matches, so several flags could be true for one version string.
        isJava5 = JAVA_VERSION.toLowerCase().indexOf("1.5") != -1;
        isJava6 = JAVA_VERSION.toLowerCase().indexOf("1.6") != -1;
        isJava7 = System.getProperty("java.version", "").toLowerCase().indexOf("1.7") != -1;
        ARCH_JAVA = System.getProperty("os.arch", "").toLowerCase();

        // os.arch describes the JVM, not the OS; any "64", as in "amd64" or "x86_64", marks a
        // 64-bit JVM.
        if (ARCH_JAVA.indexOf("64") != -1)
        {
            isJava64Bit = true;
        }

        // Upper-cased so the name and version tests below are case-insensitive.
        OS = System.getProperty("os.name", "").toUpperCase();
        VERSION = System.getProperty("os.version", "").toUpperCase();

        isMac = OS.indexOf("MAC") != -1;
        // Substring tests, so "10.4.11" sets isTiger.
        isTiger = VERSION.indexOf("10.4") != -1;
        isLeopard = VERSION.indexOf("10.5") != -1;
        isSnowLeopard = VERSION.indexOf("10.6") != -1;
        isLion = VERSION.indexOf("10.7") != -1;

        isWindows = OS.indexOf("WINDOWS") != -1;
        // Linux and Solaris are included, so isLinux or isSolaris implies isUnix. A Mac OS name
        // matches none of these.
        isUnix = OS.indexOf("LINUX") != -1 || OS.indexOf("SUNOS") != -1 ||
            OS.indexOf("SOLARIS") != -1 || OS.indexOf("AIX") != -1 || OS.indexOf("UNIX") != -1 ||
            OS.indexOf("FREEBSD") != -1 || OS.indexOf("IRIX") != -1;
        isSolaris = OS.indexOf("SUNOS") != -1 || OS.indexOf("SOLARIS") != -1;
        isLinux = OS.indexOf("LINUX") != -1;
        // Starts as the JVM's lowercased os.arch; PlatformSpecific may replace it with a probed
        // value.
        ARCH_OS = ARCH_JAVA;
        is64BitMacOS = false;
        // Default only; PlatformSpecific resets it to "" and sets it again only from a shell init
        // file.
        FSL_PATH = "/usr/local/fsl/data/atlases";
    }
}
