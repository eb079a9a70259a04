package edu.garsalio.ric.mango;

import javax.media.j3d.VirtualUniverse;

/**
 * This version of platform information should be used by code that needs to be loadable across all versions of Mango.
 */
public class PlatformSpecificSafe {

	// Java version and architecture information: i386, x86, etc.
	static public final String JAVA_VERSION = System.getProperty("java.version", "");
	/**
	 * Substring match on java.version, e.g. "1.6.0_45" sets isJava6 only.
	 */
	static public final boolean isJava5 = JAVA_VERSION.toLowerCase().indexOf("1.5") != -1;
	static public final boolean isJava6 = JAVA_VERSION.toLowerCase().indexOf("1.6") != -1;
	/**
	 * Lowercased, and "" when the property is unset, so every later substring test is then false.
	 */
	static public final String ARCH_JAVA = System.getProperty("os.arch", "").toLowerCase();

	// is Java in 64 bit mode?
	static public boolean isJava64Bit = ARCH_JAVA.indexOf("64") != -1;

	// java3d version with a default
	static public String JAVA3D_VERSION = "";
	/**
	 * Both stay "" when Java3D or its properties are unavailable.
	 */
	static public String JAVA3D_RENDERER = "";

	// constants for Java3D renderers
	static public String JAVA3D_RENDER_D3D = "DirectX";
	static public String JAVA3D_RENDER_OGL = "OpenGL";

	static {
		// find out about java 3d settings
		try {
			// The Error catch covers absent Java3D classes or native libraries. A missing key
			// makes toString throw, which also skips the renderer lookup.
			JAVA3D_VERSION = VirtualUniverse.getProperties().get("j3d.version").toString();
			JAVA3D_RENDERER = VirtualUniverse.getProperties().get("j3d.renderer").toString();
		} catch (Exception ex) {
			// ignore
		} catch (Error err) {
			// ignore
		}
	}

	// operating system version information: Linux, Windows, MacOS, etc.
	static public final String OS = System.getProperty("os.name", "").toUpperCase();
	static public final String VERSION = System.getProperty("os.version", "").toUpperCase();

	// booleans to represent the current operating system
	static public final boolean isMac = OS.indexOf("MAC") != -1;
	/**
	 * Substring tests on os.version, e.g. "10.6.8" sets isSnowLeopard.
	 */
	static public final boolean isLeopard = VERSION.indexOf("10.5") != -1;
	static public final boolean isSnowLeopard = VERSION.indexOf("10.6") != -1;
	static public final boolean isLion = VERSION.indexOf("10.7") != -1;
	static public final boolean isWindows = OS.indexOf("WINDOWS") != -1;
	/**
	 * Matched against the uppercased os.name, e.g. "Linux" sets both isUnix and isLinux.
	 */
	static public final boolean isUnix = OS.indexOf("LINUX") != -1 || OS.indexOf("SUNOS") != -1
			|| OS.indexOf("SOLARIS") != -1 || OS.indexOf("AIX") != -1 || OS.indexOf("UNIX") != -1
			|| OS.indexOf("FREEBSD") != -1 || OS.indexOf("IRIX") != -1;
	static public final boolean isSolaris = OS.indexOf("SUNOS") != -1 || OS.indexOf("SOLARIS") != -1;
	static public final boolean isLinux = OS.indexOf("LINUX") != -1;

	// the actual operating system background architecture (on a Mac, 32 bit
	// Java can run on 64 bit Mac OS, etc.)
	static public String ARCH_OS = ARCH_JAVA;

	// is it Mac OS X 64 bit? this variable is only used on Mac OS X
	static public boolean is64BitMacOS = false;

	// default path for FSL atlases
	static public String FSL_PATH = "/usr/local/fsl/data/atlases";
}
