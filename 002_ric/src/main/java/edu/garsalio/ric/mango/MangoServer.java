/*
 * Runs a command listener on its own thread that accepts connections only from the local machine.
 * run binds a server socket, writes the bound port to a temp file, then reads one bracketed
 * command line per connection. makeLoadSet turns that line into a quit request or a sorted set of
 * LoadItems, and run hands the set to the Mango instance given at construction. The socket, reader
 * and port-file writer are fields, so stopServer can close whatever run opened, whether run ends
 * by an error or because the listening socket was closed.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.mango.core.LoadItem;
import edu.garsalio.ric.mango.core.StringComparator;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.JVMUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.TreeSet;

public class MangoServer extends Thread {
    /**
     * Held as fields rather than locals so stopServer can close the current connection's reader
     * and socket, and the port-file writer.
     */
    private BufferedReader input;
    private PrintWriter fileOutput;
    private ServerSocket serviceSocket;
    private Socket socket;
    private final Mango mango;

    public static final String PORT_FILENAME = "port_number";
    /**
     * Return codes of makeLoadSet; run loads items only when the result is QUIT_TYPE_NONE.
     */
    public static final int QUIT_TYPE_IMMEDIATE = 2;
    public static final int QUIT_TYPE_NONE = 0;
    public static final int QUIT_TYPE_NORMAL = 1;

    /**
     * Generates a list of items to display.
     * 
     * @param treeSet
     *            The list of items
     * @param command
     *            The command line to parse
     * @return The type of quit, if any
     */
    protected static int makeLoadSet (TreeSet<LoadItem> treeSet, String command) {
        LoadItem item;
        String current;
        File file;
        boolean isOverlay = false;
        boolean isRefresh = false;
        // Parsing expects a line such as [a.img, -o, b.img]: each token runs from just after '['
        // or a comma up to the next comma, and the last token runs up to ']'. With no '[' the scan
        // starts at index 0, and with neither a comma nor ']' endIndex is -1, so nothing is read.
        int startIndex = command.indexOf('[') + 1, endIndex = command
                .indexOf(',');
        if (endIndex == -1) {
            endIndex = command.indexOf(']');
        }
        // URI of the latest existing non-overlay file, used as the base image for any overlay that
        // follows; it is null until such a file is seen.
        URI previousFile = null;

        // An empty token, as between two adjacent commas, gives startIndex == endIndex and ends
        // the scan, so every later token is ignored.
        while (startIndex < endIndex) {
            current = command.substring(startIndex, endIndex).trim();
            // -o and -r apply only to the next file token; they are cleared after every URL or
            // file token.
            if (current.equals("-o")) {
                isOverlay = true;
            }
            else if (current.equals("-r")) {
                isRefresh = true;
            }
            else if (current.equals("-q")) {
                // Quit tokens return at once and skip the rest of the line; items already added
                // stay in treeSet, but run does not load them.
                return QUIT_TYPE_NORMAL;
            }
            else if (current.equals("-k")) {
                return QUIT_TYPE_IMMEDIATE;
            }
            else if (Mango.isCustomURL(current) || current.startsWith("http://") || current.startsWith("https://")) {
                try {
                    item = new LoadItem(new URI(Mango.convertFromCustomURL(current)));
                    treeSet.add(item);
                }
                catch (URISyntaxException e) {
                    AppLogger.warn(e);
                }
                // URL items never receive the flags or a base image, yet any pending flags are
                // still cleared here.
                isRefresh = isOverlay = false;
            }
            else {
                file = new File(current);
                // A path that does not exist is dropped without a message, but it still clears the
                // pending flags.
                if (file.exists()) {
                    item = new LoadItem(file);
                    item.setOverlay(isOverlay);
                    item.setRefresh(isRefresh);
                    // Example: [a.img, -o, b.img] gives a plain item for a.img and records its
                    // URI, then an overlay item for b.img whose base image is the URI of a.img.
                    if (isOverlay) {
                        item.setBaseImageUri(previousFile);
                    }
                    else {
                        previousFile = file.toURI();
                    }
                    treeSet.add(item);
                }
                isRefresh = isOverlay = false;
            }
            // Searching from startIndex, which is just past the last delimiter, keeps delimiters
            // already consumed from matching again.
            startIndex = endIndex + 1;
            endIndex = command.indexOf(',', startIndex);
            if (endIndex == -1) {
                endIndex = command.indexOf(']', startIndex);
            }
        }
        return QUIT_TYPE_NONE;
    }

    /**
     * Sets the top level class.
     * 
     * @param mango
     *            The top level class.
     */
    protected MangoServer (Mango mango) {
        this.mango = mango;
    }

    /**
     * Starts the server.
     */
    @Override
    public void run () {
        String command;
        TreeSet<LoadItem> treeSet;
        int quitType;
        try {
            serviceSocket = new ServerSocket(Mango.getInstance().getPort(), 0,
                    InetAddress.getByName("127.0.0.1"));
            File portFile = new File(Platform.getTempDir(),
                    PORT_FILENAME);
            // The port actually bound is written to the temp-dir file, so a local client can read
            // it there, even when the system chose the port.
            fileOutput = new PrintWriter(portFile);
            fileOutput.println(String.valueOf(serviceSocket.getLocalPort()));
            fileOutput.close();
            // Each connection carries one command: only its first line is read, and then the
            // reader and socket are closed.
            while (true) {
                socket = serviceSocket.accept();
                input = new BufferedReader(new InputStreamReader(socket
                        .getInputStream()));
                // A fresh set is made for each connection; the TreeSet keeps just one of any items
                // that the comparator treats as equal.
                treeSet = new TreeSet<LoadItem>(new StringComparator());
                try {
                    command = input.readLine();
                }
                catch (IOException e) {
                    AppLogger.warn(e);
                    command = null;
                }
                if (command != null) {
                    quitType = makeLoadSet(treeSet, command);
                    if (quitType == QUIT_TYPE_NORMAL) {
                        mango.exitProgram();
                    }
                    else if (quitType == QUIT_TYPE_IMMEDIATE) {
                        JVMUtilities.forceExit();
                    }
                    else if (treeSet.size() > 0) {
                        mango.addToLoadSet(treeSet);
                    }
                }
                try {
                    input.close();
                }
                catch (IOException e) {
                    AppLogger.warn(e);
                }
                try {
                    socket.close();
                }
                catch (IOException e) {
                    AppLogger.warn(e);
                }
            }
        }
        catch (SocketException e) {
            if (AppLogger.isDebugEnabled()) {
                AppLogger.debug(e.getMessage());
            }
        }
        catch (IOException e) {
            AppLogger.error(e);
        }
        finally {
            stopServer();
        }
    }

    /**
     * Stops the server.
     */
    protected void stopServer () {
        // Each resource is closed in its own try, so one failure does not leave the others open;
        // the null checks cover a run that failed before opening them.
        try {
            if (input != null) {
                input.close();
            }
        }
        catch (IOException e) {
            AppLogger.warn(e);
        }
        if (fileOutput != null) {
            fileOutput.close();
        }
        try {
            if (serviceSocket != null) {
                serviceSocket.close();
            }
        }
        catch (IOException e) {
            AppLogger.warn(e);
        }
        try {
            if (socket != null) {
                socket.close();
            }
        }
        catch (IOException e) {
            AppLogger.warn(e);
        }
    }
}
