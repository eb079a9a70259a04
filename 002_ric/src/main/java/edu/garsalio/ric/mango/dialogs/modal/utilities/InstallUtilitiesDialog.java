/*
 * Writes one launcher script per command-line utility into a directory the user picks, lets the
 * user run one of them as a test, and adds that directory to the shell PATH. The constructor fills
 * allUtilities with the built-in name/class pairs plus plugin classes found by reflection, works
 * out the jar path, then builds the UI, whose directory field starts with the value from findPath.
 * actionPerformed dispatches on action command strings. "install" clears old scripts and writes
 * new ones, "path" edits shell startup files or runs setx, and "show<n>" runs script n. Menu
 * indices and getUtilityName indices both point into allUtilities, so the popup must be rebuilt
 * whenever that list is rebuilt. All output goes through print, which also drives the
 * scroll-to-bottom listener.
 */
package edu.garsalio.ric.mango.dialogs.modal.utilities;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.components.MangoDropDownButton;
import edu.garsalio.ric.mango.dialogs.modal.file.OpenFileDialog;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.commons.io.FileUtils;

/**
 * Acts as the listener for its own buttons, checkbox, menu items and popup, so every user action
 * arrives in actionPerformed or popupMenuCanceled.
 */
public class InstallUtilitiesDialog extends JPanel implements ActionListener,
		PopupMenuListener {
	private final static long serialVersionUID = 1;

	/**
	 * Created by makeInstallButton and makeShowButton but not added to this panel by createUI;
	 * they are exposed through getInstallButton and getShowButton.
	 */
	private JButton installButton;
	private JButton showButton;
	private JPopupMenu popup;

	/**
	 * Full path of Mango.jar in the jar directory, set by the constructor for the matching
	 * platform; it stays null if none of the three platform flags is true.
	 */
	private String jarLocation;

	/**
	 * Set by print and cleared by the scroll bar listener, so the scroll adjustment caused by
	 * appended text moves the view to the bottom once.
	 */
	private boolean addedNewLine;
	/**
	 * Millisecond time of the last popup cancel; actionPerformed does not reopen the popup for a
	 * Test click that comes within 250 ms of it.
	 */
	private long popupTimeCanceled;
	private JScrollBar scrollBar;
	private JTextArea textArea;
	private JTextField binDir;
	private JCheckBox mangoBox;
	/**
	 * Ordered list of utilities; position n is the index used in the menu command "show" + n and
	 * by getUtilityName.
	 */
	private final Vector<CommandLineUtility> allUtilities = new Vector<>();

	private static final String MANGO_BIN = "MANGOBIN";
	/**
	 * Element 2 is overwritten with the quoted directory by addToPathWindows before each run, so
	 * this shared array holds the last directory used.
	 */
	private static final String[] WINDOWS_MANGO_PATH = {"setx", MANGO_BIN, ""};
	/**
	 * Runs setx through cmd so %PATH% and %MANGOBIN% are expanded; setx changes only later
	 * processes, so addToPathWindows also puts MANGOBIN into this child's environment for the
	 * expansion to see the new directory.
	 */
	private static final String[] WINDOWS_PATH = {"cmd", "/c", "setx", "PATH", "\"%PATH%;%" + MANGO_BIN + "%\""};

	/**
	 * Parallel to DEFAULT_UTILITY_NAMES: makeAllUtilities pairs entry i of both lists, so the two
	 * must keep the same length (11) and order.
	 */
	public final static List<String> DEFAULT_UTILITY_CLASSES = CollectionUtilities.immutable(new String[] {
		"edu.garsalio.ric.cli.applytransform.ApplyTransform",
		"edu.garsalio.ric.cli.convert2avw.Convert2AVW",
		"edu.garsalio.ric.cli.convert2des.Convert2NEMA",
		"edu.garsalio.ric.cli.convert2dcm.Convert2DCM",
		"edu.garsalio.ric.cli.convert2nii.Convert2NIFTI",
		"edu.garsalio.ric.cli.imageinfo.ImageInfo",
		"edu.garsalio.ric.mango.MangoClient",
		"edu.garsalio.ric.cli.newmat.Newmat",
		"edu.garsalio.ric.cli.groupvolumes.GroupVolumes",
		"edu.garsalio.ric.cli.makeroi.CreateROI",
		"edu.garsalio.ric.cli.script.MangoScript"
	});
	/**
	 * Script names for the classes above, in the same order; "mango" is the one name
	 * getUtilityName never prefixes.
	 */
	public final static List<String> DEFAULT_UTILITY_NAMES = CollectionUtilities.immutable(new String[] {
		"applytransform",
		"convert2avw",
		"convert2des",
		"convert2dcm",
		"convert2nii",
		"imageinfo",
		"mango",
		"resizer",
		"vols2series",
		"makeroi",
		"script"
	});
	public final static String DEFAULT_BIN_PATH = "bin";
	/**
	 * appendToFile recognises this exact string and prepends a MANGOBIN assignment, so it must not
	 * be changed without changing that comparison.
	 */
	public final static String MANGO_BIN_BASH_PATH = "PATH=${MANGOBIN}:${PATH}; export PATH";
	public final static String MANGO_BIN_CSH_PATH = "setenv PATH ${MANGOBIN}:${PATH}";
	/**
	 * JVM options written into every script by install.
	 */
	public final static String MEM_ARGS = "-Djava.awt.headless=true -Xms64M -Xmx512M -XX:MaxDirectMemorySize=1536M";
	/**
	 * Main class written for plugin utilities; the plugin's own class name follows it in the
	 * script as the first program argument.
	 */
	public final static String PROXY_CLASS = "edu.garsalio.ric.cli.Proxy";
	/**
	 * Forwards all script arguments to java, each kept as one word.
	 */
	public final static String UNIX_ALL_ARGS = "\"$@\"";
	public final static String UNIX_SHELL_HEADER = "#!/bin/bash";
	public final static String WINDOWS_ALL_ARGS = "%*";
	public final static String WINDOWS_BATCH_EXT = ".bat";
	public final static String WINDOWS_BATCH_HEADER = "@ echo off";

	public final static String TEXT_TO = " to ";
	public final static String TEXT_BACKING_UP = "Backing up ";
	public final static String TEXT_EDITING = "Editing ";

	public final static String ACTION_SHOW = "show";

	public final static String TEXT_ERROR = "Error: ";

	public final static String MANGO_PREFIX = "mango-";

	/**
	 * Returns the log text that actionPerformed prints into the text area.
	 */
	private static String addToPath(String dir) {
		if (Platform.WINDOWS)
			return addToPathWindows(dir);
		return addToPathUnix(dir);
	}

	/**
	 * For bash, only the first existing file among .bash_profile, .bash_login and .profile is
	 * edited, and .bash_profile is created when none exists. .bashrc is always edited or created.
	 * For C shells, only the first of .tcshrc, .cshrc and .login is edited, with .cshrc created as
	 * the fallback. Each existing file is copied first. Running again appends another line, which
	 * is why parseMangoBinPath reads the last assignment.
	 */
	private static String addToPathUnix(String dir) {
		StringBuffer sb = new StringBuffer(128);

		File userHome = new File(Platform.getHomeDirectory());
		File location = new File(dir);

		File bashProfile = new File(userHome.toString(), ".bash_profile");
		File bashrc = new File(userHome.toString(), ".bashrc");
		File bashLogin = new File(userHome.toString(), ".bash_login");
		File profile = new File(userHome.toString(), ".profile");

		File cshrc = new File(userHome.toString(), ".cshrc");
		File tcshrc = new File(userHome.toString(), ".tcshrc");
		File login = new File(userHome.toString(), ".login");

		boolean hasBashProfile = bashProfile.exists();
		boolean hasBashRc = bashrc.exists();
		boolean hasBashLogin = bashLogin.exists();
		boolean hasProfile = profile.exists();

		boolean hasCshrc = cshrc.exists();
		boolean hasTcshrc = tcshrc.exists();
		boolean hasLogin = login.exists();

		sb.append("Updating BASH initialization files...\n");
		if (hasBashProfile) {
			// The backup is taken before the append so that it holds the file's earlier content.
			File file = backupFile(bashProfile, sb);
			appendToFile(bashProfile, location, MANGO_BIN_BASH_PATH, sb);
			sb.append(TEXT_BACKING_UP + bashProfile.toString() + TEXT_TO + file.toString() + "\n");
			sb.append(TEXT_EDITING + bashProfile.toString() + "\n");
		} else if (hasBashLogin) {
			File file = backupFile(bashLogin, sb);
			appendToFile(bashLogin, location, MANGO_BIN_BASH_PATH, sb);
			sb.append(TEXT_BACKING_UP + bashLogin.toString() + TEXT_TO + file.toString() + "\n");
			sb.append(TEXT_EDITING + bashLogin.toString() + "\n");
		} else if (hasProfile) {
			File file = backupFile(profile, sb);
			appendToFile(profile, location, MANGO_BIN_BASH_PATH, sb);
			sb.append(TEXT_BACKING_UP + profile.toString() + TEXT_TO + file.toString() + "\n");
			sb.append(TEXT_EDITING + profile.toString() + "\n");
		} else {
			appendToFile(bashProfile, location, MANGO_BIN_BASH_PATH, sb);
			sb.append("Initialization files were not found: " + bashProfile.toString() + " " + bashLogin.toString() + " " + profile.toString() + "\n");
			sb.append("Writing " + bashProfile.toString() + "\n");
		}

		if (hasBashRc) {
			File file = backupFile(bashrc, sb);
			appendToFile(bashrc, location, MANGO_BIN_BASH_PATH, sb);
			sb.append(TEXT_BACKING_UP + bashrc.toString() + TEXT_TO + file.toString() + "\n");
			sb.append(TEXT_EDITING + bashrc.toString() + "\n");
		} else {
			appendToFile(bashrc, location, MANGO_BIN_BASH_PATH, sb);
			sb.append("Writing " + bashrc.toString() + "\n");
		}

		sb.append("Updating C-shell initialization files...\n");
		if (hasTcshrc) {
			File file = backupFile(tcshrc, sb);
			appendToFile(tcshrc, location, MANGO_BIN_CSH_PATH, sb);
			sb.append(TEXT_BACKING_UP + tcshrc.toString() + TEXT_TO + file.toString() + "\n");
			sb.append(TEXT_EDITING + tcshrc.toString() + "\n");
		} else if (hasCshrc) {
			File file = backupFile(cshrc, sb);
			appendToFile(cshrc, location, MANGO_BIN_CSH_PATH, sb);
			sb.append(TEXT_BACKING_UP + cshrc.toString() + TEXT_TO + file.toString() + "\n");
			sb.append(TEXT_EDITING + cshrc.toString() + "\n");
		} else if (hasLogin) {
			File file = backupFile(login, sb);
			appendToFile(login, location, MANGO_BIN_CSH_PATH, sb);
			sb.append(TEXT_BACKING_UP + login.toString() + TEXT_TO + file.toString() + "\n");
			sb.append(TEXT_EDITING + login.toString() + "\n");
		} else {
			appendToFile(cshrc, location, MANGO_BIN_CSH_PATH, sb);
			sb.append("Initialization files were not found: " + tcshrc.toString() + " " + cshrc.toString() + " " + login.toString() + "\n");
			sb.append("Writing " + cshrc.toString() + "\n");
		}

		return sb.toString();
	}

	/**
	 * Runs two processes in turn: setx MANGOBIN "<dir>" and then the PATH update. Only their error
	 * streams are collected, and reading to end-of-stream waits for each stream to close. The
	 * success message is appended whenever no IOException occurs, whatever setx wrote to stderr.
	 */
	private static String addToPathWindows(String dir) {
		StringBuffer sb = new StringBuffer(24);

		BufferedReader br = null;

		try {
			// Quoting keeps a directory with spaces as one setx argument.
			WINDOWS_MANGO_PATH[2] = "\"" + dir + "\"";
			Process process = new ProcessBuilder(WINDOWS_MANGO_PATH).start();

			br = new BufferedReader(new InputStreamReader(process
					.getErrorStream()));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			// The first reader is closed here because br is reassigned below, and the finally
			// block closes only the reader br holds then.
			br.close();

			ProcessBuilder pathBuilder = new ProcessBuilder(WINDOWS_PATH);
			pathBuilder.environment().put(MANGO_BIN, dir);
			process = pathBuilder.start();

			br = new BufferedReader(new InputStreamReader(process
					.getErrorStream()));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			sb.append("Successfully added path.");

		} catch (IOException ex) {
			AppLogger.error(ex);
			sb.append(TEXT_ERROR + ex.getMessage());
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException ex) {
				AppLogger.warn(ex);
			}
		}

		return sb.toString();
	}

	/**
	 * Opens the file in append mode, which creates it if missing. For /home/u/bin the bash line
	 * becomes "MANGOBIN=/home/u/bin; PATH=${MANGOBIN}:${PATH}; export PATH" and the C-shell line
	 * becomes "setenv MANGOBIN /home/u/bin; setenv PATH ${MANGOBIN}:${PATH}". Any other line is
	 * written unchanged. On an IOException only the error text is added to sb.
	 */
	private static void appendToFile(File shellFile, File binDir, String lineVal, StringBuffer sb) {
		String line = lineVal;
		PrintWriter writer = null;

		try {
			writer = new PrintWriter(new BufferedWriter(new FileWriter(
					shellFile, true)));

			if (line.equals(MANGO_BIN_BASH_PATH)) {
				line = MANGO_BIN + "=" + binDir.toString() + "; " + line;
			} else if (line.equals(MANGO_BIN_CSH_PATH)) {
				line = "setenv " + MANGO_BIN + " " + binDir.toString() + "; "
						+ line;
			}

			// The leading println keeps the new line from joining a last line that has no
			// terminating newline.
			writer.println();
			writer.println(line);
		} catch (IOException ex) {
			AppLogger.error(ex);
			sb.append(TEXT_ERROR + ex.getMessage() + "\n");
			return;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Picks the first unused name, for example .bashrc.backup, then .bashrc.backup2, then
	 * .bashrc.backup3, and copies the file line by line with println, so line endings become the
	 * platform separator. The chosen file is returned even if copying failed, because callers
	 * print its name either way.
	 */
	private static File backupFile(File file, StringBuffer sb) {
		BufferedReader reader = null;
		PrintWriter writer = null;
		File backupFile = new File(file.getParent(), file.getName() + ".backup");
		int ctr = 2;

		while (backupFile.exists()) {
			backupFile = new File(file.getParent(), file.getName() + ".backup" + ctr);
			ctr++;
		}

		try {
			reader = new BufferedReader(new FileReader(file));
			writer = new PrintWriter(new BufferedWriter(
					new FileWriter(backupFile)));

			String line = reader.readLine();
			while (line != null) {
				writer.println(line);
				line = reader.readLine();
			}
		} catch (IOException ex) {
			AppLogger.error(ex);
			sb.append(TEXT_ERROR + ex.getMessage() + "\n");
			return backupFile;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
				AppLogger.warn(ex);
			}

			if (writer != null) {
				writer.close();
			}
		}

		return backupFile;
	}

	/**
	 * Used to prefill the directory field, so a value is always returned.
	 */
	private static String findPath() {
		return findPath(true);
	}

	private static String findPath(boolean useDefault) {
		if (Platform.WINDOWS)
			return findPathWindows(useDefault);
		return findPathUnix(useDefault);
	}

	/**
	 * Reads only one file: the first existing one in the order .bash_profile, .bash_login,
	 * .profile, .bashrc, .tcshrc, .cshrc, .login, because the checks form a single else-if chain.
	 * If that file gives no valid path, or reading it fails, the result is home/bin when
	 * useDefault is set, otherwise null.
	 */
	private static String findPathUnix(boolean useDefault) {
		File userHome = new File(Platform.getHomeDirectory());

		File bashProfile = new File(userHome.toString(), ".bash_profile");
		File bashrc = new File(userHome.toString(), ".bashrc");
		File bashLogin = new File(userHome.toString(), ".bash_login");
		File profile = new File(userHome.toString(), ".profile");

		File cshrc = new File(userHome.toString(), ".cshrc");
		File tcshrc = new File(userHome.toString(), ".tcshrc");
		File login = new File(userHome.toString(), ".login");

		boolean hasBashProfile = bashProfile.exists();
		boolean hasBashRc = bashrc.exists();
		boolean hasBashLogin = bashLogin.exists();
		boolean hasProfile = profile.exists();

		boolean hasCshrc = cshrc.exists();
		boolean hasTcshrc = tcshrc.exists();
		boolean hasLogin = login.exists();

		try {
			String path;

			// Look in bash files
			if (hasBashProfile) {
				path = parseMangoBinPath(FileUtils.readFileToString(bashProfile));
				if (path != null) return path;
			} else if (hasBashLogin) {
				path = parseMangoBinPath(FileUtils.readFileToString(bashLogin));
				if (path != null) return path;
			} else if (hasProfile) {
				path = parseMangoBinPath(FileUtils.readFileToString(profile));
				if (path != null) return path;
			} else if (hasBashRc) {
				path = parseMangoBinPath(FileUtils.readFileToString(bashrc));
				if (path != null) return path;
			}

			// Else look in c-shell files
			else if (hasTcshrc) {
				path = parseMangoBinPath(FileUtils.readFileToString(tcshrc));
				if (path != null) return path;
			} else if (hasCshrc) {
				path = parseMangoBinPath(FileUtils.readFileToString(cshrc));
				if (path != null) return path;
			} else if (hasLogin) {
				path = parseMangoBinPath(FileUtils.readFileToString(login));
				if (path != null) return path;
			}
		} catch (IOException ex) {
			AppLogger.error(ex);
		}

		if (useDefault)
			return getDefaultPath().toString();
		return null;
	}

	/**
	 * Reads MANGOBIN from this process's environment and returns its canonical form only if the
	 * directory exists. A setx run from this session is not visible here until a new process
	 * starts.
	 */
	private static String findPathWindows(boolean useDefault) {
		String mangobin = System.getenv(MANGO_BIN);

		if (mangobin != null) {
			File file = new File(mangobin);

			if (file.exists()) {
				try {
					return file.getCanonicalPath();
				} catch (IOException ex) {
					AppLogger.error(ex);
				}
			}
		}

		if (useDefault)
			return getDefaultPath().toString();
		return null;
	}

	/**
	 * Fallback of <home>/bin, used when no existing MANGOBIN directory is found.
	 */
	private static File getDefaultPath() {
		return new File(Platform.getHomeDirectory(), DEFAULT_BIN_PATH);
	}

	private static String parseMangoBinPath(String str) {
		String path = null;

		// lastIndexOf makes the most recently appended assignment win when the file holds several.
		int index = str.lastIndexOf(MANGO_BIN + "=");

		// Was the MANGOBIN line found?
		if (index != -1) {
			// Reads the last MANGOBIN assignment as written by appendToFile's bash form. For
			// "MANGOBIN=/home/u/bin; PATH=..." the text between '=' and ';' is "/home/u/bin". It
			// is returned in canonical form only if that path exists, otherwise null.
			int start = str.indexOf('=', index)+1;
			int end = str.indexOf(';', start);
			// The value ends at the first ';' or newline after '=', or at the end of the text. For
			// "MANGOBIN=/opt/bin\nexport X;", the newline comes before ';', giving "/opt/bin".
			int lineEnd = str.indexOf('\n', start);
			if (lineEnd != -1 && (end == -1 || lineEnd < end)) end = lineEnd;
			if (end == -1) end = str.length();
			String testPath = str.substring(start, end).trim();

			// Is the path valid?
			File file = new File(testPath);
			if (file.exists()) {
				try {
					path = file.getCanonicalPath();
				} catch (IOException ex) {
					AppLogger.error(ex);
				}
			}
		}

		return path;
	}

	/**
	 * Runs the script in dir with no arguments and returns its path followed by everything it
	 * writes to its error stream. Standard output is not read. A missing script produces only an
	 * error line, and no process is started.
	 */
	private static String showProgram(File dir, String processName) {
		StringBuffer sb = new StringBuffer();

		File processFile = new File(dir, processName);
		BufferedReader br = null;

		if (!processFile.exists()) {
			sb.append(TEXT_ERROR + "This file was not found: " + processFile + "\n");
		} else {
			sb.append(processFile.toString());
			sb.append('\n');

			try {
				Process process = new ProcessBuilder(processFile.toString())
						.start();

				br = new BufferedReader(new InputStreamReader(process.getErrorStream()));

				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
					sb.append('\n');
				}
			} catch (IOException ex) {
				AppLogger.error(ex);
				sb.append(TEXT_ERROR + ex.getMessage() + "\n");
			} finally {
				try {
					if (br != null) {
						br.close();
					}
				} catch (IOException ex) {
					AppLogger.warn(ex);
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Overwrites dir/name with a two-line script: a header, then one java command. On Unix the
	 * command looks like "<java.home>/bin/java <args> -cp "<jar>" <class> "$@"". For plugins,
	 * <class> is the proxy class followed by the plugin class name. The returned message lists the
	 * outcome of the write and of the chmod.
	 */
	private static String writeFile(File dir, String name, String args, String className, String jarLoc, String proxyClass) {
		String message = "";

		PrintWriter writer = null;
		File file = new File(dir.toString(), name);
		try {
			writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));

			// File header.
			if (Platform.WINDOWS)
				writer.print(WINDOWS_BATCH_HEADER);
			else
				writer.print(UNIX_SHELL_HEADER);
			writer.println();

			// Actual command, broken into parts: 1.Java 2.Mem args 3.Class path 4.Mango jar 5.Class name 6.Proxy class 7.Script args
			if (Platform.WINDOWS) writer.print("\"" + System.getProperty("java.home") + "/bin/java.exe\" " + args + " -cp \"" + jarLoc + "\" " + className + " " + (proxyClass != null ? proxyClass + " " : "") + WINDOWS_ALL_ARGS);
			else writer.print(System.getProperty("java.home") + "/bin/java " + args + " -cp \"" + jarLoc + "\" " + className + " " + (proxyClass != null ? proxyClass + " " : "") + UNIX_ALL_ARGS);
			writer.println();

			message += "Wrote file " + file.toString() + "\n";
		} catch (IOException ex) {
			AppLogger.error(ex);
			message += TEXT_ERROR + ex.getMessage() + "\n";
		} finally {
			if (writer != null) {
				writer.close();
			}
		}

		// Change file permissions (Mac/Unix only)
		try {
			// chmod is attempted even if writing failed. exec starts it without waiting, so only a
			// failure to launch it is reported.
			if (Platform.MAC || Platform.UNIX) {
				Runtime.getRuntime().exec(new String[] {"chmod", "755", file.toString()});
			}
		} catch (IOException ex) {
			AppLogger.error(ex);
			message += TEXT_ERROR + "(Permissions error) " + ex.getMessage() + "\n";
		}

		return message;
	}

	/**
	 * makeAllUtilities must run before createUI, because createUI's makePopupMenu builds one item
	 * per entry of allUtilities.
	 */
	public InstallUtilitiesDialog() {
		makeAllUtilities();

		if (Platform.MAC) {
			jarLocation = Platform.getJarDirectory() + "/Mango.jar";
		} else if (Platform.WINDOWS) {
			String jarWindows = Platform.getJarDirectory() + "\\Mango.jar";
			// Regex replacement that doubles every backslash, so C:\apps\Mango.jar becomes
			// C:\\apps\\Mango.jar before it is written into the batch script.
			jarWindows = jarWindows.replaceAll("\\\\", "\\\\\\\\");
			jarLocation = jarWindows;
		} else if (Platform.UNIX) {
			jarLocation = Platform.getJarDirectory() + "/Mango.jar";
		}

		createUI();
	}

	private void createUI() {
		textArea = new JTextArea(20, 40);
		textArea.setMaximumSize(textArea.getPreferredSize());
		textArea.setEditable(false);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		JScrollPane scroller = new JScrollPane(textArea);
		scrollBar = scroller.getVerticalScrollBar();
		// Fires on every adjustment but acts only right after print, so scrolling by the user is
		// left alone otherwise.
		scrollBar.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent ae) {
				if (addedNewLine) {
					scrollBar.setValue(scrollBar.getMaximum() - scrollBar.getVisibleAmount());
					addedNewLine = false;
				}
			}
		});

		JLabel binDirLabel = new JLabel("Location: ");

		// findPath() falls back to home/bin, so the field is never left empty by a missing
		// setting.
		binDir = new JTextField(findPath(), 15);
		binDir.setMaximumSize(binDir.getPreferredSize());

		JButton openFile = new JButton("Select Directory...");
		openFile.setActionCommand("file");
		openFile.addActionListener(this);

		mangoBox = new JCheckBox("Add prefix");
		mangoBox.setSelected(true);
		mangoBox.setActionCommand("prefix");
		mangoBox.addActionListener(this);

		JButton bashButton = new JButton("Add To Path");
		bashButton.setActionCommand("path");
		bashButton.addActionListener(this);

		JPanel binDirPanel = new JPanel();
		binDirPanel.setLayout(new BoxLayout(binDirPanel, BoxLayout.X_AXIS));
		binDirPanel.add(Box.createHorizontalStrut(4));
		binDirPanel.add(binDirLabel);
		binDirPanel.add(binDir);
		binDirPanel.add(Box.createHorizontalStrut(2));
		binDirPanel.add(mangoBox);
		binDirPanel.add(Box.createHorizontalStrut(2));
		binDirPanel.add(openFile);
		binDirPanel.add(Box.createHorizontalStrut(4));
		binDirPanel.add(bashButton);
		binDirPanel.add(Box.createHorizontalStrut(4));

		JPanel textAreaPanel = new JPanel();
		textAreaPanel.setLayout(new BoxLayout(textAreaPanel, BoxLayout.X_AXIS));
		textAreaPanel.add(scroller);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		add(textAreaPanel);
		add(binDirPanel);

		// The popup must exist before makePopupMenu fills it, and binDir must be set before
		// printInstructions reads its text.
		popup = new JPopupMenu();

		makeShowButton();
		makeInstallButton();
		makePopupMenu();

		printInstructions();
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();

		// The exact match for "show" must come before the indexOf test below, which would also
		// match it; "file" and "install" are also checked first for the same reason.
		if (command.equals(ACTION_SHOW)) {
			long timeSinceCancel = new Date().getTime() - popupTimeCanceled;
			if (timeSinceCancel > 250) {
				popup.show(showButton, 2, 35);
			}
		} else if (command.equals("file")) {
			File selectedFile = new File(binDir.getText());
			// A null result means the chooser was dismissed, and the field keeps its text.
			selectedFile = OpenFileDialog.showOpenFolderChooser(Mango.getInstance().getToolBox(), selectedFile.toString());

			if (selectedFile != null) {
				binDir.setText(selectedFile.toString());
			}
		} else if (command.equals("install")) {
			install();
		} else if (command.indexOf(ACTION_SHOW) != -1) {
			File location = new File(binDir.getText());
			// Menu commands are "show" followed by an index, so substring(4) drops the four
			// letters: "show10" gives 10.
			int index = Integer.parseInt(command.substring(4));
			print(showProgram(location, getUtilityName(index, false)));
		} else if (command.equals("path")) {
			print(addToPath(binDir.getText()));
		} else if (command.equals("prefix")) {
			// The prefix checkbox changes every script name, so the list and the menu labels are
			// rebuilt; plugin classes are looked up again as part of this.
			makeAllUtilities();
			makePopupMenu();
		}
	}

	public JButton getInstallButton() {
		return installButton;
	}

	public JButton getShowButton() {
		return showButton;
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent pme) {
		// Only cancels of this popup are timed; see popupTimeCanceled.
		if (pme.getSource() == popup) {
			popupTimeCanceled = new Date().getTime();
		}
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
	}

	/**
	 * For each plugin class name, requires a public no-argument getCommandLineName, creates the
	 * class with its no-argument constructor, and uses the method's result as the script name. Any
	 * reflection failure is logged at debug level and that class is skipped, so one bad plugin
	 * does not stop the others.
	 */
	private void findPluginUtilities() {
		String[] classes = Mango.getPluginClasses();

		for (String classe : classes) {
			try {
				Class<?> theClass = Class.forName(classe);
				Method meth = theClass.getMethod("getCommandLineName");

				if (meth != null) {
					Object obj = theClass.newInstance();
					Object name = meth.invoke(obj);
					CommandLineUtility clu = new CommandLineUtility(name.toString(), PROXY_CLASS);
					clu.setProxyClass(classe);
					allUtilities.add(clu);
				}
			} catch (ClassNotFoundException ex) {
				if (AppLogger.isDebugEnabled()) AppLogger.debug(ex.getMessage());
			} catch (NoSuchMethodException ex) {
				if (AppLogger.isDebugEnabled()) AppLogger.debug(ex.getMessage());
			} catch (SecurityException ex) {
				if (AppLogger.isDebugEnabled()) AppLogger.debug(ex.getMessage());
			} catch (IllegalAccessException ex) {
				if (AppLogger.isDebugEnabled()) AppLogger.debug(ex.getMessage());
			} catch (IllegalArgumentException ex) {
				if (AppLogger.isDebugEnabled()) AppLogger.debug(ex.getMessage());
			} catch (InvocationTargetException ex) {
				if (AppLogger.isDebugEnabled()) AppLogger.debug(ex.getMessage());
			} catch (InstantiationException ex) {
				if (AppLogger.isDebugEnabled()) AppLogger.debug(ex.getMessage());
			}
		}
	}

	/**
	 * On Unix with the box checked, "imageinfo" becomes "mango-imageinfo"; on Windows it becomes
	 * "mango-imageinfo.bat". "mango" keeps its bare name, giving "mango" or "mango.bat".
	 * forceNoPrefix returns the bare form, which removeOldFiles uses to find unprefixed scripts.
	 */
	private String getUtilityName(int index, boolean forceNoPrefix) {
		String name;

		if (Platform.WINDOWS) {
			name = allUtilities.get(index).getScriptName() + WINDOWS_BATCH_EXT;
		} else {
			name = allUtilities.get(index).getScriptName();
		}

		if (mangoBox.isSelected() && !forceNoPrefix && !allUtilities.get(index).getScriptName().equals("mango")) {
			name = MANGO_PREFIX + name;
		}
		
		return name;
	}

	/**
	 * Creates the directory first if needed and stops with an error line if mkdirs fails. It then
	 * clears old scripts and writes one script per entry of allUtilities. Each write's result is
	 * printed, so a failed script does not stop the rest.
	 */
	private void install() {
		File location = new File(binDir.getText());
		boolean success;

		if (!location.exists()) {
			success = location.mkdirs();

			if (!success) {
				print("Error: Could not create directory at " + location.toString());
				return;
			}

			print("Created directory at " + location.toString());
		}

		removeOldFiles(location);

		for (int ctr = 0; ctr < allUtilities.size(); ctr++) {
			CommandLineUtility clu = allUtilities.get(ctr);
			print(writeFile(location, getUtilityName(ctr, false), MEM_ARGS, clu.getClassName(), jarLocation, clu.getProxyClass()));
		}

		// Prints an empty line to separate this run's output from the next.
		print("");
	}

	/**
	 * Clears the list first, so repeated calls from the prefix checkbox do not duplicate entries.
	 * The 11 defaults come first, so plugin utilities always start at index 11.
	 */
	private void makeAllUtilities() {
		allUtilities.removeAllElements();
		
		for (int ctr = 0; ctr < DEFAULT_UTILITY_NAMES.size(); ctr++) {
			CommandLineUtility clu = new CommandLineUtility(DEFAULT_UTILITY_NAMES.get(ctr), DEFAULT_UTILITY_CLASSES.get(ctr));
			allUtilities.add(clu);
		}

		findPluginUtilities();
	}

	private void makeInstallButton() {
		installButton = new JButton("Install");
		installButton.setActionCommand("install");
		installButton.addActionListener(this);
		installButton.setFocusable(false);
	}

	private void makePopupMenu() {
		// The old items are dropped because their "show<n>" commands and labels may no longer
		// match the rebuilt list.
		popup.removeAll();

		for (int ctr = 0; ctr < allUtilities.size(); ctr++) {
			JMenuItem mi = new JMenuItem(getUtilityName(ctr, false));
			mi.setActionCommand(ACTION_SHOW + ctr);
			mi.addActionListener(this);
			popup.add(mi);
		}

		// Removing before adding keeps this panel registered only once across repeated rebuilds.
		popup.removePopupMenuListener(this);
		popup.addPopupMenuListener(this);
	}

	private void makeShowButton() {
		showButton = new MangoDropDownButton("Test");
		showButton.setActionCommand(ACTION_SHOW);
		showButton.addActionListener(this);
		showButton.setFocusable(false);
	}

	private void print(String string) {
		// Set before the append so the scroll adjustment caused by the new text sees the flag.
		addedNewLine = true;
		textArea.append(string + "\n");
	}

	private void printInstructions() {
		print("This tool can be used to install and update utilities for use at the command-line.  The command-line utilities can be used regardless if Mango is running.\n");
		print("1) In the text box below, enter an appropriate location to store the utility scripts.  By default, " + binDir.getText() + " is used.\n");
		print("2) If this location is not already in your path (or if you are not sure), click the 'Add to Path' button.\n");
		print("3) Click the 'Install' button to write the utility scripts to this directory.\n");
		print("4) Optional: click Test and select a utility script to test if installation was successful.\n");
		print("5) Open a new " + (Platform.WINDOWS ? "command" : "terminal") + " window.  The utilities should now be accessible to you at the command-line.\n");
	}

	/**
	 * Returns true if more than 3 utility scripts without the prefix already
	 * exist in the location.
	 */
	private boolean oldFilesFound(File location) {
		// "mango" has the same name with or without the prefix, so an existing mango script is
		// counted here too; four matching bare scripts are needed to return true.
		int count = 0;
		
		for (int ctr = 0; ctr < allUtilities.size(); ctr++) {
			File file = new File(location.toString(), getUtilityName(ctr, true));
			if (file.exists()) count++;
		}
		
		return count > 3;
	}
	
	/**
	 * Removes unprefixed utility scripts if enough of them are found, then
	 * removes any scripts that have the names about to be written.
	 */
	private void removeOldFiles(File location) {
		// When the prefix box is unchecked, both loops look for the same names, so the second loop
		// finds nothing the first already deleted. Deleting the current names before install
		// rewrites them lets a failed deletion show up as a warning.
		boolean oldFilesFound = oldFilesFound(location);
		
		if (oldFilesFound) {
			for (int ctr = 0; ctr < allUtilities.size(); ctr++) {
				File file = new File(location.toString(), getUtilityName(ctr, true));
				
				if (file.exists()) {
					boolean success = file.delete();
					if (success) {
						print("Removed file " + file.toString());
					} else {
						print("Warning: Could not remove file " + file.toString());
					}
				}
			}
		}
		
		for (int ctr = 0; ctr < allUtilities.size(); ctr++) {
			File file = new File(location.toString(), getUtilityName(ctr, false));
			
			if (file.exists()) {
				boolean success = file.delete();
				if (success) {
					print("Removed file " + file.toString());
				} else {
					print("Warning: Could not remove file " + file.toString());
				}
			}
		}
	}
} // class InstallUtilitiesDialog
