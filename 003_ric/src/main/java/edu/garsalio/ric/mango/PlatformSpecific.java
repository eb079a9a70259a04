package edu.garsalio.ric.mango;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Contains constants for platform-specific locations.
 */
public class PlatformSpecific extends PlatformSpecificSafe {

	// boolean to indicate if the system is in 64 bit architecture mode
	static public boolean isSystem64Bit;

	// boolean to keep track if the current bit mode can be toggled or not
	static public final boolean canToggle64bit;

	// constants for FSL installation checks
	static public final String[] BOURNE_COMPATIBLE_INIT_FILES;
	static public final String[] CSHELL_COMPATIBLE_INIT_FILES;

	// string for windows executable location
	static public String JAR_DIR;
	static public final String WINDOWS_EXE_DIR_PROPERTY = "windows.exedir";
	static public String WINDOWS_EXE_DIR;

	// strings for default application locations
	static public final String APP_MAC = "/Applications/Mango.app/Contents/MacOS/Mango";
	static public final String APP_WINDOWS;
	static public final String APP_UNIX;

	// strings for default preferences locations
	static public final String PREFERENCES_LOCATION_MAC = "/Library/Preferences/";
	static public final String PREFERENCES_LOCATION_WINDOWS = "\\Application Data\\Mango";
	static public final String PREFERENCES_LOCATION_UNIX = "/Mango";
	static public final String PREFERENCES_NAME = "Mango Preferences";

	// strings for default plugin locations
	static public final String PLUGIN_LOCATION_MAC = "/Library/Application Support/Mango/Plugins";
	static public final String PLUGIN_LOCATION_WINDOWS = "\\Application Data\\Mango\\Plugins";
	static public final String PLUGIN_LOCATION_UNIX = "/Mango/Plugins";

	// strings for default atlas locations
	static public final String ATLAS_LOCATION_MAC = "/Library/Application Support/Mango/Atlases";
	static public final String ATLAS_LOCATION_WINDOWS = "\\Application Data\\Mango\\Atlases";
	static public final String ATLAS_LOCATION_UNIX = "/Mango/Atlases";

	// strings for default look up table locations
	static public final String LUT_LOCATION_MAC = "/Library/Application Support/Mango/LUTs";
	static public final String LUT_LOCATION_WINDOWS = "\\Application Data\\Mango\\LUTs";
	static public final String LUT_LOCATION_UNIX = "/Mango/LUTs";

	// strings for default settings locations
	static public final String SETTINGS_LOCATION_MAC = "/Library/Application Support/Mango/Settings";
	static public final String SETTINGS_LOCATION_WINDOWS = "\\Application Data\\Mango\\Settings";
	static public final String SETTINGS_LOCATION_UNIX = "/Mango/Settings";

	// strings for default filter locations
	static public final String FILTER_LOCATION_MAC = "/Library/Application Support/Mango/Filters";
	static public final String FILTER_LOCATION_WINDOWS = "\\Application Data\\Mango\\Filters";
	static public final String FILTER_LOCATION_UNIX = "/Mango/Filters";

	// strings for default library locations
	static public final String LIBRARY_LOCATION_MAC = "/Library/Application Support/Mango/Library";
	static public final String LIBRARY_LOCATION_WINDOWS = "\\Application Data\\Mango\\Library";
	static public final String LIBRARY_LOCATION_UNIX = "/Mango/Library";

	// strings for default java3d library locations
	static public final String LIBRARY_JAVA3D_LOCATION_MAC = LIBRARY_LOCATION_MAC + "/java3d";
	static public final String LIBRARY_JAVA3D_LOCATION_WINDOWS = LIBRARY_LOCATION_WINDOWS + "\\java3d";
	static public final String LIBRARY_JAVA3D_LOCATION_UNIX = LIBRARY_LOCATION_UNIX + "/java3d";

	// strings for default temp directory locations
	static public final String TEMP_DIR_MAC = "/Documents/MangoTempData";
	static public final String TEMP_DIR_WINDOWS = "\\MangoTempData";
	static public final String TEMP_DIR_UNIX = "/Mango/MangoTempData";

	// initialize the os architecture relating to mac, windows and linux devices
	static {
		// The outer catch keeps class initialization from failing on any probe error. If a probe
		// fails or finds nothing, ARCH_OS keeps the lowercased os.arch value from the superclass.
		// This block must stay ahead of the fields below that read ARCH_OS.
		try {
			if (isMac) {
				BufferedReader input = null;
				try {
					Process proc = Runtime.getRuntime().exec("sysctl hw");
					input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
					String line;
					while ((line = input.readLine()) != null) {
						// Only a line naming cpu64bit_capable whose trimmed text ends in "1"
						// counts as 64-bit, and the first such line ends the scan.
						if (line.length() > 0 && line.indexOf("cpu64bit_capable") != -1) {
							if (line.trim().endsWith("1")) {
								is64BitMacOS = true;
								// assume that the system architecture is supposed to be
								// 64 bit and call it x86_64; though it might be
								// different in the future
								ARCH_OS = "x86_64";
								break;
							}
						}
					}
				} catch (Exception ex) {
					System.err.println("Could not determine architecture! " + ex.getMessage());
				} catch (Error err) {
					System.err.println("Could not determine architecture! " + err.getMessage());
				} finally {
					try {
						// input is still null if exec or the reader failed; the resulting
						// NullPointerException is absorbed by the catch here.
						input.close();
					} catch (Exception ex) {
						// do nothing
					}
				}
			} else if (isWindows) {
				BufferedReader input = null;
				try {
					Process proc = Runtime.getRuntime().exec(
							"reg query HKEY_LOCAL_MACHINE\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0");
					input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
					String line;
					while ((line = input.readLine()) != null) {
						line = line.trim().toLowerCase();
						if (line.startsWith("identifier")) {
							if (line.indexOf("64") != -1) {
								ARCH_OS = "x86_64";
							}
							// Only the first identifier line is examined; if it lacks "64",
							// ARCH_OS keeps the Java value.
							break;
						}
					}
				} catch (Exception ex) {
					System.err.println("Could not determine architecture! " + ex.getMessage());
				} catch (Error err) {
					System.err.println("Could not determine architecture! " + err.getMessage());
				} finally {
					try {
						input.close();
					} catch (Exception ex) {
						// nothing to do
					}
				}
			} else if (isLinux) {
				BufferedReader input = null;
				try {
					// Both fields print on one line, e.g. "x86_64 x86_64". The whole first
					// non-empty line is kept, so the substring checks below still match.
					Process proc = Runtime.getRuntime().exec("uname -m -p");
					input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
					String line;
					while ((line = input.readLine()) != null) {
						if (line.length() > 0) {
							// Stored lowercased, so later checks against ARCH_OS need lowercase
							// substrings to match on this path.
							ARCH_OS = line.toLowerCase();
							break;
						}
					}
				} catch (Exception ex) {
					System.err.println("Could not determine architecture! " + ex.getMessage());
				} catch (Error err) {
					System.err.println("Could not determine architecture! " + err.getMessage());
				} finally {
					try {
						input.close();
					} catch (Exception ex) {
						// nothing to do
					}
				}
			}
		} catch (Throwable ex) {
			// do nothing; we can't get any data
		}

		// is the system 64 bit?
		isSystem64Bit = ARCH_OS.indexOf("x86_64") != -1 || ARCH_OS.indexOf("x86-64") != -1
				|| ARCH_OS.indexOf("x64") != -1 || ARCH_OS.indexOf("amd64") != -1 || ARCH_OS.indexOf("ia64") != -1
				|| ARCH_OS.indexOf("ppc64") != -1 || ARCH_OS.indexOf("Intel64") != -1 || is64BitMacOS;
	}

	// is Mango in 64bit mode...Java is in 64 bit mode (works for any OS) and
	// over 1GB of heap space is available
	static public final boolean isMode64Bit = (isJava64Bit && Runtime.getRuntime().maxMemory() > 1000000000L);

	// boolean to determine if we are dealing with a SPARC machine
	static public final boolean isSparc = ARCH_OS.indexOf("sparc") != -1;

	// boolean to determine if we are dealing with a PowerPC machine
	static public final boolean isPPC = ARCH_OS.indexOf("powerpc") != -1 || ARCH_OS.indexOf("power pc") != -1
			|| ARCH_OS.indexOf("ppc") != -1;

	// how many processors/cores are available?
	static public final int numProcessors = Runtime.getRuntime().availableProcessors();

	static {
		// boolean to keep track if the current bit mode can be toggled or not
		canToggle64bit = isSystem64Bit;

		// constants for FSL installation checks
		BOURNE_COMPATIBLE_INIT_FILES = new String[] { ".bash_profile", ".bashrc", ".profile", ".kshrc", ".zshrc" };
		// Array order is search order, and every Bourne file is tried before any C shell file.
		CSHELL_COMPATIBLE_INIT_FILES = new String[] { ".cshrc", ".tcshrc" };

		// Stays null until an init file yields an FSLDIR line. FSL_PATH is cleared first, so where
		// nothing is found, even on Windows, the superclass default becomes "".
		String foundPath = null;

		// reset the path of the atlases
		FSL_PATH = "";

		// check for a Mac OS or Unix type system
		if (isMac || isUnix) {
			// first attempt to find the files for a Bourne type shell (bash,
			// ksh, sh, etc.)
			for (int ctr = 0; ctr < BOURNE_COMPATIBLE_INIT_FILES.length; ctr++) {
				BufferedReader input = null;
				// read the init file from the user's home directory
				try {
					ProcessBuilder pb = new ProcessBuilder();
					pb.directory(new File(System.getProperty("user.home", "~")));
					// A missing file makes cat write only to its error stream, so the loop reads
					// nothing and the next file is tried.
					pb.command(new String[] { "cat", BOURNE_COMPATIBLE_INIT_FILES[ctr] });

					// we are in the directory we want, so run the command and
					// parse the output
					Process proc = pb.start();

					input = new BufferedReader(new InputStreamReader(proc.getInputStream()));

					// now read in the output from the process
					String line;
					// now read in each line and parse out the FSL directory
					while ((line = input.readLine()) != null) {
						// Every matching line overwrites foundPath, so the last FSLDIR= line in a
						// file wins. Text after the first "=" is taken, e.g. "export
						// FSLDIR=/usr/local/fsl" gives "/usr/local/fsl/data/atlases".
						if (line.length() > 0 && line.indexOf("FSLDIR=") != -1) {
							// extract the FSL path
							int equalsIndex = line.indexOf("=");
							foundPath = line.substring(equalsIndex + 1).trim() + "/data/atlases";
						}
					}
				} catch (Exception ex) {
					System.err.println("Problem finding FSL path! " + ex.getMessage());
				} catch (Error err) {
					System.err.println("Problem finding FSL path! " + err.getMessage());
				} finally {
					try {
						input.close();
					} catch (Exception ex) {
						// probably already closed..nothing to do
					}
				}
				// if we found the info we are done, otherwise try another file
				if (foundPath != null) {
					// The first file in array order that matches wins; later files are not read.
					break;
				}
			}

			// this is stop checking if we have already found the FSL path
			if (foundPath == null) {
				// check the c shell files if nothing was found
				for (int ctr = 0; ctr < CSHELL_COMPATIBLE_INIT_FILES.length; ctr++) {
					BufferedReader input = null;
					// we are in the directory we want, so run the command and
					// parse the output
					try {
						ProcessBuilder pb = new ProcessBuilder();
						pb.directory(new File(System.getProperty("user.home", "~")));
						pb.command(new String[] { "cat", CSHELL_COMPATIBLE_INIT_FILES[ctr] });
						Process proc = pb.start();

						input = new BufferedReader(new InputStreamReader(proc.getInputStream()));

						// now read in the output from the process
						String line;
						// now read in each line and parse out the FSL directory
						while ((line = input.readLine()) != null) {
							// The value follows the six characters of "FSLDIR", e.g. "setenv
							// FSLDIR /usr/local/fsl" gives "/usr/local/fsl/data/atlases". Again
							// the last matching line in the file wins.
							if (line.length() > 0 && line.indexOf("setenv FSLDIR") != -1) {
								// extract the FSL path
								int startIndex = line.indexOf("FSLDIR") + 6;
								foundPath = line.substring(startIndex).trim() + "/data/atlases";
							}
						}
					} catch (Exception ex) {
						System.err.println("Problem finding FSL path! " + ex.getMessage());
					} catch (Error err) {
						System.err.println("Problem finding FSL path! " + err.getMessage());
					} finally {
						try {
							input.close();
						} catch (Exception ex) {
							// probably already closed..nothing to do
						}
					}
					// if we found the info we are done
					if (foundPath != null) {
						break;
					}
				}
			}
		}

		// we are done searching
		// if nothing was found set it to the default which is an empty string
		if (foundPath != null) {
			// Without a match FSL_PATH stays the "" assigned above.
			FSL_PATH = foundPath;
		}
	}

	static {
		JAR_DIR = "";
		WINDOWS_EXE_DIR = "";
		try {
			// The parent of the code source, i.e. the folder holding the jar or class root. An
			// exception here leaves JAR_DIR as "", which makes APP_UNIX "/mango".
			JAR_DIR = new File(PlatformSpecific.class.getProtectionDomain().getCodeSource().getLocation().toURI())
					.getParent();
			// A non-blank windows.exedir system property overrides the jar folder; null or
			// whitespace-only falls back to JAR_DIR.
			WINDOWS_EXE_DIR = System.getProperty(WINDOWS_EXE_DIR_PROPERTY);
			if (WINDOWS_EXE_DIR == null || WINDOWS_EXE_DIR.trim().length() == 0) {
				WINDOWS_EXE_DIR = JAR_DIR;
			}
			// The trailing backslash lets APP_WINDOWS append the file name directly, e.g.
			// "C:\Mango" becomes "C:\Mango\Mango.exe".
			WINDOWS_EXE_DIR = WINDOWS_EXE_DIR + "\\";
		} catch (Exception ex) {
			System.err.println("Problem detecting Windows executable location: " + ex.getMessage());
			// default locations if nothing else is found
			if (isSystem64Bit) {
				// isSystem64Bit is set in the first static block, so this block must run after it.
				WINDOWS_EXE_DIR = "C:\\Program Files (x86)\\Mango\\";
			} else {
				WINDOWS_EXE_DIR = "C:\\Program Files\\Mango\\";
			}
		}
		// Assigned after the try so each final is set exactly once on every path.
		APP_WINDOWS = WINDOWS_EXE_DIR + "Mango.exe";
		APP_UNIX = JAR_DIR + "/mango";
	}
}
