/*
 * Forwards a command line to an already running Mango instance, or starts a new one when none
 * answers. main cleans and joins the arguments in getCommands, reads a port number from a file in
 * the directory given by getTempDir, and sends the joined commands over a loopback socket. A
 * missing port file or a refused connection falls back to openMango unless -q was among the
 * arguments. The usage text is printed when the sent command is the empty list.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

public class MangoClient implements Utility {
	
	public static final String NO_ARGS = "[]";
	public static final String PORT_FILENAME = "port_number";
	public static boolean isLauncher = false;
	public static final String NOTE = "Note: A new instance of Mango is being " +
		"started.  To use the currently open instance in the future, open Mango " +
		"preferences, enable the 'Listen for Files' option, save changes, and restart Mango.";
	public static final String QUIT_COMMAND = "-q";
	
	
	public static void main(String[] args) {
		BufferedReader reader = null;
		PrintStream output = null;
		Socket socket = null;
		String command = null;
		boolean hasQuit = hasQuitCommand(args);
		
		try {
			Vector<String> commands = getCommands(args);
			// Vector.toString gives a bracketed, comma-separated form, e.g. "[-r, /data/a.img]";
			// an empty list gives "[]", which matches NO_ARGS.
			command = commands.toString();
			
			if (PlatformSpecific.isUnix) {
				command = PlatformSpecific.JAR_DIR + " " + commands;
			}
			
			File portFile = new File(getTempDir(), PORT_FILENAME);
			reader = new BufferedReader(new FileReader(portFile));
			String line = reader.readLine();
			
			// An empty port file leaves line null, so nothing is sent and no new instance is
			// started.
			if (line != null) {
				// connect to the server
				int portNumber = Integer.parseInt(line);
				// A null host name resolves to the loopback address, so only a server on this
				// machine is reached.
				socket = new Socket(InetAddress.getByName(null), portNumber);
				output = new PrintStream(socket.getOutputStream());
				
				// send the args to the server
				output.println(command);
				
				if (command.equals(NO_ARGS)) {
					printUsage();
				}
			}
		// catches exception raised when a Mango instance is not running
		} catch (ConnectException cex) {
			if (!hasQuit) {
				System.err.println(NOTE);
				openMango(command);
			}
		} catch (FileNotFoundException ex) {
			if (!hasQuit) {
				System.err.println(NOTE);
				openMango(command);
			}
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		} finally {
			try {
				// Any of these may still be null when an earlier step failed; the empty catch
				// absorbs that as well as errors from close.
				reader.close();
			} catch (Exception ex) {}
			try {
				output.close();
			} catch (Exception ex) {}
			try {
				socket.close();
			} catch (Exception ex) {}
		}
	}
	
	public static boolean hasQuitCommand(String[] args) {
		if (args != null) {
			for (int ctr = 0; ctr < args.length; ctr++) {
				if (QUIT_COMMAND.equals(args[ctr])) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	private static void openMango(String command) {
		try {
			String execCommand = "";
			
			if (PlatformSpecific.isMac) {
				execCommand = "/Applications/Mango.app/Contents/MacOS/Mango " + command;
			} else if (PlatformSpecific.isWindows) {
				execCommand = PlatformSpecific.APP_WINDOWS + " " + command;
			} else if (PlatformSpecific.isUnix) {
				execCommand = PlatformSpecific.APP_UNIX + " " + command;
			}
			
			if (isLauncher) {
				// In launcher mode the whole command string is passed to Mango.main as a single
				// argument instead of spawning a process.
				Mango.main(new String[] {command});
			} else {
				// When no platform flag is set, execCommand stays empty and exec rejects it with
				// an exception that the catch below prints.
				Runtime.getRuntime().exec(execCommand);
			}
		} catch (Exception ex) {
			System.err.println("MangoClient.openMango(): " + ex.getMessage());
		}
	}
	
	public static File getTempDir() {
		if (PlatformSpecific.isMac) {
			return new File(System.getProperty("user.home", ""), "/Documents/MangoTempData");
		} else if (PlatformSpecific.isWindows) {
			return new File(System.getProperty("user.home", ""), "\\MangoTempData");
		} else if (PlatformSpecific.isUnix) {
			return new File(System.getProperty("user.home", ""), "/Mango/MangoTempData");
		}
		
		// With no platform matched, new File(null, PORT_FILENAME) in main resolves the name
		// against the working directory.
		return null;
	}
	
	public static Vector<String> getCommands(String[] args) {
		Vector<String> commands = new Vector<String>();
		String current = "";
		
		for (int ctr = 0; ctr < args.length; ctr++) {
			// strip out non-printable characters
			args[ctr] = new String(Utilities.convertToPrintableASCII(args[ctr].getBytes()));
			
			if (args[ctr].trim().length() != 0) {
				// an argument ending with a backslash continues into the next one
				current += args[ctr] + " ";
				
				// A part ending in a backslash is held back and joined with the next, so ["My\\",
				// "Scan.img"] becomes "My\\ Scan.img " before path resolution.
				if (!current.trim().endsWith("\\")) {
					// not a command so it's a relative path, get the full path
					if (!current.startsWith("-") && !Mango.isCustomURL(current) &&
							!current.startsWith("http://") && !current.startsWith("https://")) {
						try {
							// Relative names are resolved against the working directory; on
							// failure the joined text is kept as it is.
							current = new File(current).getCanonicalPath().trim();
						} catch (Exception ex) {
							// error when getting absolute path
							System.err.println(ex.getMessage());
						}
						
						if (PlatformSpecific.isMac) {
							current = removeForwardSlashes(current);
						}
						
						// A missing file only produces a warning; the entry is still added.
						if (!new File(current).exists()) {
							System.err.println("Warning: " + current.toString() + " does not exist!");
						}
					}
					
					commands.add(current.trim());
					current = "";
				}
			}
		}
		
		return commands;
	}
	
	public static void printUsage() {
		System.err.println((new MangoClient()).getUsage());
	}
	
	public String getUsage() {
		String usage = "";
		
		usage += "Mango image loader (v2.6)\n";
		usage += "Usage: mango [-q] [-r] < file> [-o] [overlay file]\n";
		usage += "Options:\n";
		usage += "-r  reload this image\n";
		usage += "-o  overlay this image on previous image\n";
		usage += "-q  quit application\n";
		usage += "-k  quit application immediately\n";
		usage += "Note: To use the currently open instance, open Mango preferences, enable the " +
			"'Listen for Files' option, save changes, and restart Mango.";
		
		return usage;
	}
	
	// remove all backslashes from the string
	public static String removeForwardSlashes(String string) {
		byte[] chars = string.getBytes();
		byte[] returnChars = new byte[chars.length];
		int index = 0;
		
		for (int ctr = 0; ctr < chars.length; ctr++) {
			// returnChars keeps the input length, so its unused tail stays as zero bytes, which
			// trim() then removes along with whitespace at the edges.
			if (chars[ctr] != 92) {
				returnChars[index++] = chars[ctr];
			}
		}
		
		return new String(returnChars).trim();
	}
}
