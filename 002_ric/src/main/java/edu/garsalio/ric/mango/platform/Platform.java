package edu.garsalio.ric.mango.platform;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Properties;

/**
 * Class used for storing platform relevant methods and variables
 *
 */
public final class Platform {

	/** Architecture type of the operating system. */
	private static String archOS;
	
	/** Jar file directory path. */
	private static String jarDir;
	
	/** Java home location. */
	private static String javaHome;
	
	/** FSL path */
	private static String fslPath;
	
	/** is retina capable */
	private static boolean isRetinaCapable;
	
	/** is 64 bit MacOS */
	private static boolean is64BitMacOS;
	
	/** Is this built as an applet. */
	private static boolean applet;
	
	/** Is this application running under a sandbox. */
	private static boolean sandboxed;

	/** Is the system capable of 64 bit.*/
	private static boolean system64Bit;
	
	/**
	 * 1.5 × 1024³ = 1,610,612,736 bytes.
	 */
	public static final long BIT32_MODE_MAX_DIRECT = (long) (1.5 * 1024 * 1024 * 1024);

	/**
	 * 8 × 1024³ = 8,589,934,592 bytes. The long literals keep the product from overflowing int.
	 */
	public static final long BIT64_MODE_MAX_DIRECT = 8L * 1024L * 1024L * 1024L; // 8GB

	public static final String APP_MAC = "/Applications/Mango.app/Contents/MacOS/Mango";

	public static final String APP_UNIX;

	public static final String APP_WINDOWS;

	public static final String ARCH_JAVA = System.getProperty("os.arch", "").toLowerCase();

	public static final String ATLAS_LOCATION_MAC = "/Library/Application Support/Mango/Atlases";

	public static final String ATLAS_LOCATION_UNIX = "/Mango/Atlases";

	public static final String ATLAS_LOCATION_WINDOWS = "\\Application Data\\Mango\\Atlases";

	public static final String FILTER_LOCATION_MAC = "/Library/Application Support/Mango/Filters";

	public static final String FILTER_LOCATION_UNIX = "/Mango/Filters";

	public static final String FILTER_LOCATION_WINDOWS = "\\Application Data\\Mango\\Filters";

	public static final String FSL_ATLAS_PATH_DEFAULT = "/usr/local/fsl/data/atlases";

	public static final String JAVA_VENDOR = System.getProperty("java.vendor", "");

	public static final String JAVA_VERSION = System.getProperty("java.version", "");

	public static final String LIBRARY_LOCATION_MAC = "/Library/Application Support/Mango/Library";

	public static final String LIBRARY_LOCATION_UNIX = "/Mango/Library";

	public static final String LIBRARY_LOCATION_WINDOWS = "\\Application Data\\Mango\\Library";
	
	public static final String LOG_DIR_MAC = "/Library/Logs";

	public static final String LOG_DIR_UNIX = "/Mango";

	public static final String LOG_DIR_WINDOWS = "\\Application Data\\Mango";

	public static final String LUT_LOCATION_MAC = "/Library/Application Support/Mango/LUTs";

	public static final String LUT_LOCATION_UNIX = "/Mango/LUTs";

	public static final String LUT_LOCATION_WINDOWS = "\\Application Data\\Mango\\LUTs";

	/** Value returned by Java for the name of the operating system in uppercase. */
	public static final String OS = System.getProperty("os.name", "").toUpperCase();

	public static final String PLUGIN_LOCATION_MAC = "/Library/Application Support/Mango/Plugins";

	public static final String PLUGIN_LOCATION_UNIX = "/Mango/Plugins";

	public static final String PLUGIN_LOCATION_WINDOWS = "\\Application Data\\Mango\\Plugins";

	public static final String SCRIPT_LOCATION_MAC = "/Library/Application Support/Mango/Scripts";

	public static final String SCRIPT_LOCATION_UNIX = "/Mango/Scripts";

	public static final String SCRIPT_LOCATION_WINDOWS = "\\Application Data\\Mango\\Scripts";

	public static final String PLUGIN_UNSUPPORTED_LOCATION_MAC = "/Library/Application Support/Mango/Plugins/Unsupported";

	public static final String PLUGIN_UNSUPPORTED_LOCATION_UNIX = "/Mango/Plugins/Unsupported";

	public static final String PLUGIN_UNSUPPORTED_LOCATION_WINDOWS = "\\Application Data\\Mango\\Plugins\\Unsupported";

	public static final String PREFERENCES_LOCATION_MAC = "/Library/Preferences/";

	public static final String PREFERENCES_LOCATION_UNIX = "/Mango";

	public static final String PREFERENCES_LOCATION_WINDOWS = "\\Application Data\\Mango";

	public static final String PREFERENCES_NAME = "Mango Preferences";

	public static final String SETTINGS_LOCATION_MAC = "/Library/Application Support/Mango/Settings";

	public static final String SETTINGS_LOCATION_UNIX = "/Mango/Settings";

	public static final String SETTINGS_LOCATION_WINDOWS = "\\Application Data\\Mango\\Settings";
	
	public static final String TEMP_DIR_MAC = "/Documents/MangoTempData";

	public static final String TEMP_DIR_UNIX = "/Mango/MangoTempData";

	public static final String TEMP_DIR_WINDOWS = "\\MangoTempData";

	/** Value returned by Java for the version of the operating system. */
	public static final String VERSION = System.getProperty("os.version", "").toUpperCase();

	/** The system property naming the directory of the windows exe. */
	public static final String WINDOWS_EXE_DIR_PROPERTY = "windows.exedir";


	/** List of files to check for FSL path at start up which are bourne shell compatible */
	public static final List<String> BOURNE_COMPATIBLE_INIT_FILES = CollectionUtilities.immutable(".bash_profile",
			".bashrc", ".profile", ".kshrc", ".zshrc");

	/** List of files to check for FSL path at start up which are c shell compatible */
	public static final List<String> CSHELL_COMPATIBLE_INIT_FILES = CollectionUtilities.immutable(".cshrc", ".tcshrc");

	/**
	 * These only match the old "1.x" version scheme. A version string such as "11" makes all three
	 * false.
	 */
	public static final boolean JAVA6 = JAVA_VERSION.startsWith("1.6");

	public static final boolean JAVA7 = JAVA_VERSION.startsWith("1.7");

	public static final boolean JAVA8 = JAVA_VERSION.startsWith("1.8");

	/**
	 * A substring test, so values such as "amd64", "x86_64" and "ppc64" all count.
	 */
	public static final boolean JAVA64BIT_DETECTED = ARCH_JAVA.indexOf("64") != -1;

	/** Quick index of check for Linux in the operating system. */
	public static final boolean LINUX = OS.indexOf("LINUX") != -1;

	/** Quick index of check for Mac in the operating system. */
	public static final boolean MAC = OS.indexOf("MAC") != -1;

	/**
	 * Both conditions are needed: the JVM's os.arch must contain "64", and the maximum heap must
	 * exceed 1,000,000,000 bytes.
	 */
	public static final boolean MODE_64_BIT = JAVA64BIT_DETECTED && Runtime.getRuntime().maxMemory() > 1000000000;

	public static final boolean OSX_LEOPARD = VERSION.trim().startsWith("10.5");

	public static final boolean OSX_TIGER = VERSION.trim().startsWith("10.4");

	public static final boolean TOGGLE_64_BIT_CAPABLE;

	/** Quick index of check for Unix in the operating system. */
	public static final boolean UNIX = OS.indexOf("LINUX") != -1 || OS.indexOf("SUNOS") != -1
			|| OS.indexOf("SOLARIS") != -1 || OS.indexOf("AIX") != -1 || OS.indexOf("UNIX") != -1
			|| OS.indexOf("FREEBSD") != -1 || OS.indexOf("IRIX") != -1;

	/** Quick index of check for Windows in the operating system. */
	public static final boolean WINDOWS = OS.indexOf("WINDOWS") != -1;

	/**
	 * Returns an integer representing the number of available processors.
	 */
	public static final int PROCESSOR_COUNT = Runtime.getRuntime().availableProcessors();

	/**
	 * The name of the file containing information on whether or not to be vanilla.
	 */
	public static final String VANILLA_PROPERTY_FILE = "vanilla.properties";

	public static final String VANILLA_PROPERTY_KEY = "vanilla";

	public static final boolean VANILLA;
	
	static {
		// First check if we are running as an applet
		try {
			// Applet mode is decided only by whether this class is on the classpath. If it is
			// absent, ClassNotFoundException leaves applet false.
			Class.forName("edu.garsalio.ric.mango.applet.MangoApplet");
			applet = true;
		} catch (ClassNotFoundException e) {}
		
		// Setup java home when not running as an applet
		if (!applet) {
			javaHome = System.getProperty("java.home", "");
		}
		
		// Figure out what we think the processor architecture is at this point, this may be overridden later
		archOS = ARCH_JAVA;
		
		// Check to see if we can override the architecture type if we are on mac, windows or linux
		if (!applet) {
			if(MAC) {
			    BufferedReader input = null;
	
			    try {
			        Process proc = Runtime.getRuntime().exec("sysctl hw");
			        input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			        for(String line; (line = input.readLine()) != null; ) {
			        	if(line.length() > 0) {
			        		// Matches a sysctl line such as "hw.cpu64bit_capable: 1". The value
			        		// must end in "1" for the system to count as 64-bit.
			        		if(line.indexOf("cpu64bit_capable") != -1 && line.trim().endsWith("1")) {
			        			is64BitMacOS = true;
			        			setArchOS("x86_64");
			        			break;
			        		}
			        	}		            
			        }
				} catch (IOException ex) {
					AppLogger.warn(ex);
				} finally {
				    try {
				        if (input != null) {
				            input.close();
				        }
				    } catch (IOException ex) {
				    	AppLogger.warn(ex);
				    }
				}
			    
				system64Bit |= is64BitMacOS;
			} else if(WINDOWS) {
			    BufferedReader input = null;
			    
				try {
					Process proc = Runtime.getRuntime().exec("reg query HKEY_LOCAL_MACHINE\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0");
	
					input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
					
					for(String line; (line = input.readLine()) != null; ) {
						line = line.trim().toLowerCase();
						
						// Only the first "identifier" line is examined. Any "64" in it marks the
						// system as 64-bit, and the loop stops either way.
						if(line.startsWith("identifier")) {
							if(line.indexOf("64") != -1) {
								setArchOS("x86_64");
							}
							
							break;
						}
					}
				} catch (IOException ex) {
					AppLogger.warn(ex);
				} finally {
				    try {
				        if (input != null) {
				            input.close();
				        }
				    } catch (IOException ex) {
				        AppLogger.warn(ex);
				    }
				}
			} else if(LINUX) {
			    BufferedReader input = null;
			    
				try {
				    // uname prints the machine and processor on one line, for example "x86_64
				    // x86_64". The whole first non-empty line becomes archOS, which still matches
				    // the substring checks below.
				    final Process proc = Runtime.getRuntime().exec("uname -m -p");
	
					input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
					
					for(String line; (line = input.readLine()) != null; ) {				
						if(line.length() > 0) {
							setArchOS(line.toLowerCase());
							
							break;
						}				
					}
				} catch (IOException ex) {
				    AppLogger.warn(ex);
				} finally {
				    try {
				        if (input != null) {
				            input.close();
				        }
				    } catch (IOException ex) {
				        AppLogger.warn(ex);
				    }
				}
			}
		}
		
		// This runs after the OS-specific probes, so an architecture string from sysctl, reg or
		// uname takes precedence over os.arch. The result is recomputed here from archOS alone.
		system64Bit = getArchOS().indexOf("x86_64") != -1 || getArchOS().indexOf("x86-64") != -1
				|| getArchOS().indexOf("x64") != -1 || getArchOS().indexOf("amd64") != -1 
				|| getArchOS().indexOf("ia64") != -1 || getArchOS().indexOf("ppc64") != -1
				|| getArchOS().indexOf("Intel64") != -1;

		// The toggle capability is fixed at class initialisation from the detected system
		// architecture.
		TOGGLE_64_BIT_CAPABLE = system64Bit;
		
		// Figure out the possible FSL location to provide as a default
		String foundPath = null;
		
		if (!applet) {
			if (MAC || UNIX) {
				// Try the Bourne compatible shells first
				for(String element : BOURNE_COMPATIBLE_INIT_FILES) {
				    BufferedReader input = null;
				    Process proc = null;
	
					try {
						ProcessBuilder pb = new ProcessBuilder();
						// cat runs in the home directory so the bare init file names resolve
						// there. A missing file writes nothing to stdout, so no line matches and
						// the search moves on to the next file.
						pb.directory(new File(getHomeDirectory()));
						pb.command("cat",element);
						proc = pb.start();
						input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
						
						for(String line; (line = input.readLine()) != null; ) {
							if(line.length() > 0) {
								if(line.indexOf("FSLDIR=") != -1) {
									int equalsIndex = line.indexOf('=');
									// Everything after the first '=' on the line is taken. For
									// example, "export FSLDIR=/usr/local/fsl" yields
									// "/usr/local/fsl/data/atlases". Because the loop does not
									// break, the last matching line in the file wins.
									foundPath = line.substring(equalsIndex + 1).trim() + "/data/atlases";								
								}
							}
						}
					} catch (IOException ex) {
					    AppLogger.warn(ex);
					} finally {
					    try {
					        if (input != null) {
					            input.close();
					        }
					    } catch (IOException ex) {
					        AppLogger.warn(ex);
					    }
					    if (proc != null) {
					        proc.destroy();
					    }
					}
					
					// Stop at the first init file that set a path. Earlier entries in the list
					// take priority over later ones.
					if(foundPath != null) {
						break;
					}
				}
				
				// If we couldn't find the path try the C shell compatible ones
				if(foundPath == null) {
					for(String element : CSHELL_COMPATIBLE_INIT_FILES) {
					    BufferedReader input = null;
					    Process proc = null;
	
						try {
							ProcessBuilder pb = new ProcessBuilder();
							pb.directory(new File(getHomeDirectory()));
							pb.command("cat",element);
							proc = pb.start();
							input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
							
							for(String line; (line = input.readLine()) != null; ) {
								if(line.length() > 0 ) {
									int startIndex;
									if(line.indexOf("setenv FSLDIR") != -1) {
										// Adding 6 skips the six characters of "FSLDIR". For
										// example, "setenv FSLDIR /usr/local/fsl" yields
										// "/usr/local/fsl/data/atlases".
										startIndex = line.indexOf("FSLDIR") + 6;
										foundPath = line.substring(startIndex).trim() + "/data/atlases";								
									}
								}
							}
						} catch (IOException ex) {
						    AppLogger.warn(ex);
						} finally {
						    try {
						        if (input != null) {
						            input.close();
						        }
						    } catch (IOException ex) {
						        AppLogger.warn(ex);
						    }
						    if (proc != null) {
						        proc.destroy();
						    }
						}
						
						if(foundPath != null) {
							break;
						}
					}
				}
			}
		}
		
		if(foundPath != null) {
			fslPath = foundPath;
		} else {
			fslPath = FSL_ATLAS_PATH_DEFAULT;
		}
		
		if (!applet) {
			// Determine the path to the jar file
			try {
				// getScheme can return null for a relative URI.
				URI jarURI = Platform.class.getProtectionDomain().getCodeSource().getLocation().toURI();
				
				// Only resolve the directory when the code source is a local file
				if(jarURI.getScheme().equals("file")) {					
					// Only reached for a "file" scheme, so the File(URI) constructor's requirement
					// for a file URI is met.
					jarDir = new File(Platform.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
				}	
			} catch (URISyntaxException ex) {
				AppLogger.warn(ex);
			}
		}
		
		// jarDir stays null in an applet or when the code source is not a file URI. String
		// concatenation then yields "null/mango" and "null/Mango.exe".
		APP_UNIX = getJarDirectory() + "/mango";
		APP_WINDOWS = getJarDirectory() + "/Mango.exe";
		
		// Determine if the platform we are running on is retina capable
		if(MAC && !applet) {
			final Object obj = Toolkit.getDefaultToolkit().getDesktopProperty("apple.awt.contentScaleFactor");
			
			if(obj != null) {
				if(obj instanceof Float) {
					final Float f = (Float)obj;
					final int scale = f.intValue();
					// intValue truncates, so any scale factor from 2.0 up to, but not including,
					// 3.0 counts as retina.
					isRetinaCapable = (scale == 2);
				}
			}
			else {
				// Fall back to reading the screen device's scale through reflection
				try {
					final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
					if(!ge.isHeadlessInstance()) {
						final GraphicsDevice gd = ge.getDefaultScreenDevice(); 				
						final Field field = gd.getClass().getDeclaredField("scale");
						
						if (field != null) {
							field.setAccessible(true);							
							final Object scale = field.get(gd);
							
							// Only an Integer field equal to 2 marks retina. Any other type or
							// value leaves the flag false.
							if (scale instanceof Integer && (Integer)scale == 2) {
								isRetinaCapable = true;
							}
						}
					}
				} catch (NoSuchFieldException ex) {
					AppLogger.error(ex);
				} catch (IllegalArgumentException ex) {
					AppLogger.error(ex);
				} catch (InaccessibleObjectException ex) {
					AppLogger.error(ex);
				} catch (IllegalAccessException ex) {
					AppLogger.error(ex);
				}
			}
		}
		
		// Determine if Mango is running as vanilla
		Properties props = new Properties();
		InputStream is = null;
		boolean vanilla = false;

		try {
			is = Mango.class.getResourceAsStream(VANILLA_PROPERTY_FILE);
			if(is != null) {
				props.load(is);
				// A missing key gives null, and parseBoolean(null) is false. Only "true", in any
				// case, enables vanilla.
				vanilla = Boolean.parseBoolean((String)props.get(VANILLA_PROPERTY_KEY));
			}			
		} catch (IOException ex) {
			AppLogger.warn(ex);
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					AppLogger.error(ex);
				}
			}
		}
		
		// VANILLA is assigned once, after the resource has been read and closed. A missing
		// resource or a read failure leaves it false.
		VANILLA = vanilla;
	}
	
	private Platform() {}

	public static String getArchOS() {
		return archOS;
	}
	
	/**
	 * Accesses the directory where the atlases should be located.
	 * 
	 * The actual directory used depends on the operating system.
	 * 
	 * @return File specifying the atlas directory
	 */
	public static File getAtlasDir() {
	    File file = null;

	    // MAC is tested first. LINUX also satisfies UNIX, so Linux takes the UNIX branch. An OS
	    // matching none of the three returns null.
	    if(MAC) {
	        file = new File(getHomeDirectory() + ATLAS_LOCATION_MAC, "");
	    } else if(WINDOWS) {
	        file = new File(getHomeDirectory() + ATLAS_LOCATION_WINDOWS, "");
	    } else if(UNIX) {
	        file = new File(getHomeDirectory() + ATLAS_LOCATION_UNIX, "");
	    }

	    return file;
	}
	
	public static File getDesktopDir() {
	    File desktop = null;

	    if(MAC) {
	        desktop = new File(getHomeDirectory() + "/Desktop");
	    } else if(WINDOWS) {
	    	desktop = new File(getHomeDirectory() + "\\Desktop");
	    } else if(UNIX) {
	        desktop = new File(getHomeDirectory() + "/Desktop");
	    }

	    return desktop;
	}
	
	/**
	 * Accesses the directory where default filters will be located.
	 * 
	 * The actual directory used depends on the operating system.
	 * 
	 * @return File specifying the filter directory
	 */
	public static File getFiltersDir() {		
		File filterDir = null;

	    if(MAC) {
	    	filterDir = new File(getHomeDirectory() + FILTER_LOCATION_MAC, "");
	    } else if(WINDOWS) {
	    	filterDir = new File(getHomeDirectory() + FILTER_LOCATION_WINDOWS, "");
	    } else if(UNIX) {
	    	filterDir = new File(getHomeDirectory() + FILTER_LOCATION_UNIX, "");
	    }

	    return filterDir;
	}
	
	/**
	 * In an applet this returns "", so callers that concatenate build paths starting at the
	 * filesystem root. On Windows the home is searched for; elsewhere it comes from user.home.
	 */
	public static String getHomeDirectory() {
		if(applet) {
			return "";
		} else if(WINDOWS) {
			return findWindowsHomeDirectory();
		}
		else {
			// The "~" default is a literal path component. Java does not expand it.
			return System.getProperty("user.home", "~");
		}		
	}
	
	public static String getJarDirectory() {
		return jarDir;
	}

	public static File getLibDir() {
		File libDir = null;

	    if(MAC) {
	    	// Unlike the getters that concatenate, this uses the two-argument File constructor.
	    	// With an empty parent, as in an applet, the child resolves against the system default
	    	// directory.
	    	libDir = new File(getHomeDirectory(), LIBRARY_LOCATION_MAC);
	    } else if(WINDOWS) {
	    	libDir = new File(getHomeDirectory(), LIBRARY_LOCATION_WINDOWS);
	    } else if(UNIX) {
	    	libDir = new File(getHomeDirectory(), LIBRARY_LOCATION_UNIX);
	    }

	    return libDir;
	}
	
	public static File getLogDir() {
		File logDir = null;

	    if(MAC) {
	    	logDir = new File(getHomeDirectory(), LOG_DIR_MAC);
	    } else if(WINDOWS) {
	    	logDir = new File(getHomeDirectory(), LOG_DIR_WINDOWS);
	    } else if(UNIX) {
	    	logDir = new File(getHomeDirectory(), LOG_DIR_UNIX);
	    }

	    return logDir;
	}
	
	/**
	 * Accesses the directory where default luts will be located.
	 * 
	 * The actual directory used depends on the operating system.
	 * 
	 * @return File specifying the LUT directory
	 */
	public static File getLUTDir() {
		File lutDir = null;

	    if(MAC) {
	    	lutDir = new File(getHomeDirectory() + LUT_LOCATION_MAC, "");
	    } else if(WINDOWS) {
	    	lutDir = new File(getHomeDirectory() + LUT_LOCATION_WINDOWS, "");
	    } else if(UNIX) {
	    	lutDir = new File(getHomeDirectory() + LUT_LOCATION_UNIX, "");
	    }

	    return lutDir;
	}
	
	/**
	 * Accesses the directory where plugins should be located.
	 * 
	 * The actual directory used depends on the operating system.
	 * 
	 * @return File specifying the plugin directory
	 */
	public static File getPluginDir() {
	    File file = null;

	    if(MAC) {
	        file = new File(getHomeDirectory() + PLUGIN_LOCATION_MAC, "");
	    } else if(WINDOWS) {
	        file = new File(getHomeDirectory() + PLUGIN_LOCATION_WINDOWS, "");
	    } else if(UNIX) {
	        file = new File(getHomeDirectory() + PLUGIN_LOCATION_UNIX, "");
	    }

	    return file;
	}
	
	/**
	 * Accesses the directory where the default scripts should be located.
	 * 
	 * The actual directory used depends on the operating system.
	 * 
	 * @return File specifying the script directory
	 */
	public static File getScriptsDir() {
	    File file = null;

	    if(MAC) {
	        file = new File(getHomeDirectory() + SCRIPT_LOCATION_MAC, "");
	    } else if(WINDOWS) {
	        file = new File(getHomeDirectory() + SCRIPT_LOCATION_WINDOWS, "");
	    } else if(UNIX) {
	        file = new File(getHomeDirectory() + SCRIPT_LOCATION_UNIX, "");
	    }

	    return file;
	}
	
	public static File getPreferencesFile() {
		File prefFile = null;

		if (MAC) {
			// PREFERENCES_NAME is the file inside the per-OS location, so the result is a file
			// rather than a directory.
			prefFile = new File(getHomeDirectory() + PREFERENCES_LOCATION_MAC, PREFERENCES_NAME);
		} else if (WINDOWS) {
			prefFile = new File(getHomeDirectory() + PREFERENCES_LOCATION_WINDOWS, PREFERENCES_NAME);
		} else if (UNIX) {
			prefFile = new File(getHomeDirectory() + PREFERENCES_LOCATION_UNIX, PREFERENCES_NAME);
		}

		return prefFile;
	}
	
	/**
	 * Accesses the directory where settings should be located.
	 * 
	 * The actual directory used depends on the operating system.
	 * 
	 * @return File specifying the settings directory
	 */
	public static File getSettingsDir() {
		File lutDir = null;

	    if(MAC) {
	    	lutDir = new File(getHomeDirectory() + SETTINGS_LOCATION_MAC, "");
	    } else if(WINDOWS) {
	    	lutDir = new File(getHomeDirectory() + SETTINGS_LOCATION_WINDOWS, "");
	    } else if(UNIX) {
	    	lutDir = new File(getHomeDirectory() + SETTINGS_LOCATION_UNIX, "");
	    }

	    return lutDir;
	}
	
	/**
	 * Accesses the directory where default temporary data will be located.
	 * 
	 * The actual directory used depends on the operating system.
	 * 
	 * @return File specifying the temp directory
	 */
	public static File getTempDir() {		
		if(MAC) {
			return new File(Platform.getHomeDirectory(), TEMP_DIR_MAC);
		} else if(WINDOWS) {
			return new File(Platform.getHomeDirectory(), TEMP_DIR_WINDOWS);
		} else if(UNIX) {
			return new File(Platform.getHomeDirectory(), TEMP_DIR_UNIX);
		}
		
		// Reached only when the OS is none of MAC, WINDOWS or UNIX. Callers must handle null.
		return null;
	}
	
	/**
	 * Accesses the directory where unsupported plugins can be placed.
	 * 
	 * The actual directory used depends on the operating system.
	 * 
	 * @return File specifying the unsupported plugin directory
	 */
	public static File getUnsupportedPluginDir() {
	    File file = null;

	    if(MAC) {
	        file = new File(getHomeDirectory() + PLUGIN_UNSUPPORTED_LOCATION_MAC, "");
	    } else if(WINDOWS) {
	        file = new File(getHomeDirectory() + PLUGIN_UNSUPPORTED_LOCATION_WINDOWS, "");
	    } else if(UNIX) {
	        file = new File(getHomeDirectory() + PLUGIN_UNSUPPORTED_LOCATION_UNIX, "");
	    }

	    return file;
	}

	public static boolean isRetinaCapable() {
		return isRetinaCapable;
	}
	
	/**
	 * Called only from the static initialiser while the architecture is being probed.
	 */
	private static void setArchOS(String archOS) {
		Platform.archOS = archOS;
	}
	
	/**
	 * Figures out the correct home directory for the WINDOWS version of the application. If Java gives
	 * us a false result, try a couple of other methods to get it right, if all else fails just use the
	 * jar directory and go from there.
	 * 
	 * @return String representing the windows home directory
	 */
	private static String findWindowsHomeDirectory() {
		try {
			// An unset user.home gives an empty path, which does not exist, so the next method is
			// tried.
			final File userHome = new File(System.getProperty("user.home", ""));
			
			// First check it Java says so
			if(userHome.exists()) {
				return userHome.getCanonicalPath();
			}
			
			// if not, lets try to figure it out ourselves
			final String homeDrive = System.getenv("HOMEDRIVE");	
			final String homePath = System.getenv("HOMEPATH");
			// If either variable is unset, concatenation produces a literal "null" segment, and
			// the exists check then fails.
			final File homeDrivePath = new File(homeDrive + "\\" + homePath);
			
			if(homeDrivePath.exists()) {
				return homeDrivePath.getCanonicalPath();
			}
			
			// OK, lets take a shot in the dark on Vista
			final File vistaHome = new File("C:\\Users\\" + System.getProperty("user.name"));
			
			if(vistaHome.exists()) {
				return vistaHome.getCanonicalPath();
			}
			
			// how about a shot in the dark at XP
			final File xpHome = new File("C:\\Documents and Settings\\" + System.getProperty("user.name"));
			
			if(xpHome.exists()) {
				return xpHome.getCanonicalPath();
			}
				
		} catch (IOException ex) {
			AppLogger.error(ex);
		}
		
		// Used when every guess fails or an IOException occurs. It may be null if the jar
		// directory was never resolved.
		return getJarDirectory();
	}

	/**
	 * Returns true if running as an applet, false otherwise.
	 * 
	 * @return Returns true if running as an applet, false otherwise
	 */
	public static boolean isApplet() {
		return applet;
	}
	
	/**
	 * Returns true if the application is running in a sandbox, false otherwise.
	 * 
	 * @return Returns true if the application is running in a sandbox, false otherwise.
	 */
	public static boolean isSandboxed() {
		return sandboxed;
	}
	
	/**
	 * Set to true if running inside a sandbox, false otherwise.
	 * 
	 * @param sandboxed - if running in a sandbox
	 */
	public static void setSandboxed(boolean sandboxed) {
		Platform.sandboxed = sandboxed;
	}
	
	/**
	 * Returns the maximum direct memory available
	 * 
	 * @return The maximum direct memory available
	 */
	public static long getMaxDirectMemory() {
		// These are fixed caps chosen by the heap mode above, not a measured value.
		return MODE_64_BIT ? Platform.BIT64_MODE_MAX_DIRECT : Platform.BIT32_MODE_MAX_DIRECT;
	}
	
	/**
	 * Determines the amount of used direct memory. 
	 * 
	 * @return The used amount of direct memory in bytes
	 */
	public static long getUsedDirectMemory() {
		// Returns -1 when the internal field cannot be read, or when its value is not a Long.
		long usedBytes = -1;
		
		Field field = null;
		
		try {
			// This reads an internal JDK class by reflection. Any lookup or access failure is
			// logged and falls through to -1.
			final Class<?> clazz = Class.forName("java.nio.Bits");
		
			field = clazz.getDeclaredField("reservedMemory");
			
			if (field != null) {
				field.setAccessible(true);
				final Object obj = field.get(null);
				
				if(obj instanceof Long) {
					usedBytes = (Long)obj;
				}
			}
		} catch (NoSuchFieldException ex) {
			AppLogger.warn(ex);
		} catch (IllegalArgumentException ex) {
			AppLogger.warn(ex);
		} catch (IllegalAccessException ex) {
			AppLogger.warn(ex);
		} catch (ClassNotFoundException ex) {
			AppLogger.warn(ex);
		}
		
		return usedBytes;
	}
	
	/**
	 * Return the java home location.
	 * 
	 * @return The java home location.
	 */
	public static String getJavaHome() {
		return javaHome;
	}
	
	/**
	 * Returns the path of the FSL atlases directory.
	 * 
	 * @return The path of the FSL atlases directory
	 */
	public static String getFslPath() {
		return fslPath;
	}
	
	/**
	 * Returns the default meta key name for shortcuts.
	 * 
	 * @return Default meta key name for shortcuts.
	 */
	public static String getDefaultMetaKeyName() {
		if(MAC) {
			return "Command";
		}
		
		return "Control";
	}

	/**
	 * Returns true if the system is 64-bit, false otherwise. Note, this is not java specific.
	 * 
	 * @return Returns true if the system is 64-bit, false otherwise.
	 */
	public static boolean isSystem64Bit() {
		return system64Bit;
	}
}
