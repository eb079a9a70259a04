/*
 * Forwards command-line arguments to a Mango instance that is already running, through a local
 * socket, or starts Mango when none is listening. main reads a port number from a file in the temp
 * directory, connects to the local host on that port, and sends the arguments as one bracketed
 * list string built by getCommands. If the port file is missing or the connection is refused, it
 * falls back to openMango, unless -q is among the arguments. The static launcher flag must be set
 * before main is called. It decides whether openMango calls Mango.main in the same JVM or starts
 * the platform executable as a separate process.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.cli.CLIUtils;
import edu.garsalio.ric.cli.Utility;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class MangoClient implements Utility{
    /**
     * Shared by main and openMango: when true, CLI preparation is skipped and Mango is started
     * in-process rather than through Runtime.exec.
     */
    private static boolean launcher = false;
    public static final String QUIT_COMMAND = "-q";
    /**
     * Matches the toString of an empty Vector, so makeCommand returns exactly this when every
     * argument is filtered out.
     */
    public static final String NO_ARGS = "[]";
    public static final String PORT_FILENAME = "port_number";
    public static final String COMMAND_LINE_NAME = "mango";

    public static boolean isLauncher() {
        return launcher;
    }

    public static void setLauncher(boolean launcher) {
        MangoClient.launcher = launcher;
    }

    // Main
    public static void main(String args[]) {
        AppLogger.createFileLogger(Platform.getLogDir());

        if (!launcher) {
            CLIUtils.prepUtilityProgram();
        }

        BufferedReader bufferedReader=null;
        PrintStream out=null;
        Socket socket=null;

        // Computed before the try so both fallback paths can consult it; a quit request never
        // starts a new Mango.
        boolean quit = hasQuitCommand(args);

        try{
            File file=new File(Platform.getTempDir(), PORT_FILENAME);
            if (file.exists()) {
                // Read port file
                bufferedReader=new BufferedReader(new FileReader(file));
                // Only the first line of the port file is used as the port number.
                String portStr=bufferedReader.readLine();

                // An empty port file makes readLine return null, so nothing is sent and Mango is
                // not opened either.
                if (portStr!=null) {
                    // Connect to the waiting Mango server
                    int portNumber=Integer.parseInt(portStr);
                    // A null host name resolves to the loopback address, so only a server on this
                    // machine is reached.
                    socket=new Socket(InetAddress.getByName(null), portNumber);
                    String command=makeCommand(args);

                    // Send the command string parsed from the input arguments
                    out=new PrintStream(socket.getOutputStream());
                    out.println(command);

                    // If the command was empty, display the usage
                    if (command.equals(NO_ARGS)) {
                        // Usage is shown after the empty command is sent; for example, arguments
                        // {"", "  "} are both blank, giving "[]".
                        printUsage();
                    }
                }
            } else if (!quit) {
                // Open Mango since we're not waiting for a command to quit
                openMango(args);
            }
        } catch (ConnectException cex) {
            // Open Mango since we're not waiting for a command to quit
            if (!quit) {
                // Reached when the port file is stale and nothing is listening on that port.
                openMango(args);
            }
        } catch (IOException ex) {
            // Other I/O errors are only logged, and Mango is not started.
            AppLogger.warn(ex);
        } finally {
            // Each resource is closed in its own step, so a failure closing the reader still lets
            // the socket close.
            try {
                if (bufferedReader!=null) {
                    bufferedReader.close();
                }
            } catch (IOException ex) {
                AppLogger.error(ex);
            }
            if (out!=null) {
                out.close();
            }
            try {
                if (socket!=null) {
                    socket.close();
                }
            } catch (IOException ex) {
                AppLogger.error(ex);
            }
        }
    }

    // Quotes non-option arguments, resolving them to canonical paths where the file exists
    private static String fixPath(String argVal) {
        String arg = argVal;
        // Callers pass only non-blank strings, so charAt(0) exists; arguments starting with '-'
        // are returned unquoted and unchanged.
        if (arg.charAt(0)!='-') {
            arg=arg.trim();
            File file = new File(arg);

            // Assumed to either be full path or relative to the current working directory
            if (file.exists()) {
                try {
                    String name = file.getCanonicalPath();
                    return "\"" + name + "\"";
                } catch (IOException ex) {
                    AppLogger.error(ex);
                }
            }
            // Assumed to be relative to the current working directory
            else {
                // Second lookup resolves the trimmed name explicitly against the user.dir
                // property.
                file = new File(System.getProperty("user.dir"), arg);
                if (file.exists()) {
                    try {
                        String name = file.getCanonicalPath();
                        return "\"" + name + "\"";
                    } catch (IOException ex) {
                        AppLogger.error(ex);
                    }
                }
            }
            // A path found in neither lookup is still quoted; for example, missing scan.nii
            // becomes "scan.nii" with quotes.
            return "\"" + arg + "\"";
        }
        return arg;
    }

    /**
     * Builds the argument list that is sent or passed on. Quotes are stripped, and arguments that
     * become empty or end in a backslash are dropped. Non-option, non-URL arguments are
     * canonicalized, and a missing file only produces a warning; the argument is still kept.
     */
    private static Vector<String> getCommands(String[] args) {
        Vector<String> commands = new Vector<>();

        // Collect the arguments, turning non-option, non-URL arguments into canonical paths
        for (String arg : args) {
            if (!StringUtils.isBlank(arg)) {
                String current = arg;

                // Ignore single and double quotes in arguments
                current = current.replace("\"", "");
                current = current.replace("'", "");

                // For example, 'my scan.nii' becomes my scan.nii, which is then resolved against
                // the working directory.
                if (!current.isEmpty() && !current.trim().endsWith("\\")) {
                    if (current.charAt(0)!='-'&&!Mango.isCustomURL(current)&&!current.startsWith("http://")&&!current.startsWith("https://")) {
                        try {
                            current = new File(current).getCanonicalPath().trim();
                        } catch (IOException ex) {
                            AppLogger.error(ex);
                        }
                        if (Platform.MAC) {
                            // On Mac, backslash escapes are removed from the canonical path before
                            // the existence check.
                            current = removeBackSlashes(current);
                        }
                        File file = new File(current);
                        if (!file.exists()) {
                            AppLogger.warn("Warning: " + current + " does not exist!");
                        }
                    }
                    commands.add(current.trim());
                    current = "";
                }
            }
        }
        return commands;
    }

    private static boolean hasQuitCommand(String[] args) {
        if (args != null) {
            for (String arg : args) {
                // Only an exact "-q" counts; "-Q" or " -q" does not.
                if (arg.equals(QUIT_COMMAND)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String makeCommand(String[] args) {
        // Create a vector of commands
        Vector<String> list = getCommands(args);
        // Vector.toString joins with ", " inside brackets; for example, {"-r", "x.nii"} gives
        // "[-r, /cwd/x.nii]".
        return list.toString();
    }

    private static void openMango(String[] args) {
        try {
            // Open Mango directly
            if (launcher) {
                String command = makeCommand(args);
                // The whole bracketed list is passed as a single argument, in the same format the
                // socket path sends.
                Mango.main(new String[]{command});
            } else {
                Vector<String> allArgs = new Vector<>();
                // Make sure mango is the first argument in the list
                // Copy all of the args over to a vector

                if (Platform.MAC) {
                    allArgs.add("/Applications/Mango.app/Contents/MacOS/Mango");
                } else if (Platform.WINDOWS) {
                    allArgs.add(Platform.APP_WINDOWS);
                } else if (Platform.UNIX) {
                    File appFile = new File(Platform.APP_UNIX);
                    // On Unix, the executable bit is set first if it is missing, so exec can run
                    // the bundled binary.
                    if (!appFile.canExecute()) {
                        appFile.setExecutable(true);
                    }
                    allArgs.add(Platform.APP_UNIX);
                }
                for (String arg : args) {
                    if (StringUtils.isNotBlank(arg)) {
                        allArgs.add(fixPath(arg));
                    }
                }
                // The array form passes each element as a separate argument without going through
                // a shell.
                Runtime.getRuntime().exec(allArgs.toArray(new String[allArgs.size()]));
            }
        } catch (IOException ex) {
            AppLogger.error(ex);
        }
    }

    private static void printUsage() {
        // Usage is written through the error log level, using a fresh instance to reach getUsage.
        AppLogger.error(new MangoClient().getUsage());
    }

    private static String removeBackSlashes(String text) {
        byte[] chars = text.getBytes();
        byte returnChars[] = new byte[chars.length];
        int index = 0;

        for (byte c : chars) {
            // Skip backslashes (escape chars)
            if (c != 92) {
                returnChars[index++] = c;
            }
        }
        // Trailing zero bytes left by skipped backslashes are at or below a space, so trim removes
        // them.
        return new String(returnChars).trim();
    }

    @Override
    public String getUsage() {
        String usage = "";
        // The header embeds the version and build number reported by Mango.
        usage += "Mango image loader (v" + Mango.getVersionString() + " b-" + Mango.getBuildNumberString() + ")\n";
        usage += "Usage: " + COMMAND_LINE_NAME + " [-q] [-r] < file> [-o] [overlay file]\n";
        usage += "Options:\n";
        usage += "-r  reload this image\n";
        usage += "-o  overlay this image on previous image\n";
        usage += "-q  quit application\n";
        usage += "-k  quit application immediately\n";
        usage += "Note: To use the currently open instance, open Mango preferences, enable the 'Command Line' option, save changes, and restart Mango.";
        return usage;
    }

    @Override
    public String getCommandLineName() {
        // Returns "mango", the same name shown in the usage line.
        return COMMAND_LINE_NAME;
    }
}
