package edu.garsalio.ric.mango;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.TreeSet;

/**
* The MangoServer class is a server for adding files to the load set when the program is running.
*/
public class MangoServer extends Thread
{
	private Mango mango;
	private ServerSocket serviceSocket;
	private Socket socket;
	private BufferedReader input;
	private PrintWriter fileOutput;

	public static final int QUIT_TYPE_NONE = 0;
	public static final int QUIT_TYPE_NORMAL = 1;
	public static final int QUIT_TYPE_IMMEDIATE = 2;

	public static final String PORT_FILENAME = "port_number";


	public MangoServer(Mango aMango)
	{
		mango = aMango;
	}


	public void run()
	{
		try
		{
			// Binding to the loopback address accepts connections only from the same machine.
			serviceSocket = new ServerSocket(Mango.getPort(), 0, InetAddress.getLoopbackAddress());

			// The actual port is written to a file in the temp directory so other local programs
			// can find it.
			File portFile = new File(Mango.getTempDir(), PORT_FILENAME);
			fileOutput = new PrintWriter(portFile);

			//Print out the port number the server listens to so that outside
			//programs can talk to it
			fileOutput.println(""+serviceSocket.getLocalPort());
			//Close the file.
			fileOutput.close();

			// Connections are served one at a time, and only the first line of each one is read.
			while(true)
			{
				// stopServer closes this socket, which makes a blocked accept throw
				// SocketException and end the loop quietly.
				socket = serviceSocket.accept();
				input = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				//Add the contents of the input to the loaded set
				TreeSet<LoadItem> treeSet = new TreeSet<>(new HeaderComparator());

				String command = null;
				try{command = input.readLine();} catch(SocketException s){}
				int quitType = makeLoadSet(treeSet, command);
				// A quit command ends here, so files listed before it in the same line are not
				// loaded.
				if(quitType == QUIT_TYPE_NORMAL)
					mango.exitProgram();
				else if(quitType == QUIT_TYPE_IMMEDIATE)
					System.exit(0);
				else if(treeSet.size() > 0)
					mango.addToLoadSet(treeSet);

				try{input.close();}	catch(Exception e){}
				try{socket.close();} catch(Exception e){}
			} //end while
		} //end try
		catch(SocketException s){}
		catch(Exception e)
		{
			System.err.println("MangoServer: " +e.getMessage());
		}
		finally
		{
			try{input.close();} catch(Exception e){}
			try{fileOutput.close();} catch(Exception e){}
			try{serviceSocket.close();} catch(Exception e){}
			try{socket.close();} catch(Exception e){}
		}
		return;
	}


	/**
	 * Kill the communication with the port we were listening to.
	 */
	public void stopServer()
	{
		try
		{
			input.close();
		}
		catch(Exception e){}
		try
		{
			fileOutput.close();
		}
		catch(Exception e){}
		try
		{
			serviceSocket.close();
		}
		catch(Exception e){}
		try
		{
			socket.close();
		}
		catch(Exception e){}
	}


	/**
	 * Get the files from an array line and put them in the TreeSet.
	 * Since the arrays were obtained from a string sent to the port,
	 * the -o and -r options for a single file will also be in the
	 * array.
	 *
	 * @return a code if the program should do something special, or QUIT_TYPE_NONE
	 * if the program should act normally
	 */
	public static int makeLoadSet(TreeSet<LoadItem> treeSet, String command)
	{
		//a client that closed the connection without sending a line
		if(command == null)
			return QUIT_TYPE_NONE;

		//the very last file loaded
		URI previousFile = null;

		//determines when the next file will be an overlay
		boolean isOverlay = false;

		//determines when the next file will be a refresh
		boolean isRefresh = false;

		//command should look like "[-o ,-r ,image1 ,-q ,-k]"
		//try and find the first file name to begin parsing
		int startIndex = command.indexOf("[")+1;
		//either the end of the first file name or the only file name (like if there
		//aren't any special commands like -o or -r)
		int endIndex = command.indexOf(",");
		if(endIndex == -1)
			endIndex = command.indexOf("]");

		// Example: "[a.nii ,-o ,b.nii]" gives a.nii as a base, then b.nii as an overlay on a.nii.
		// The loop ends when no comma or "]" follows, because indexOf then returns -1.
		while(startIndex < endIndex)
		{
			String current = command.substring(startIndex, endIndex).trim();

			// -o and -r apply only to the next file name and are cleared after it, even if that
			// file is skipped.
			if(current.equals("-o"))
				isOverlay = true;
			else if(current.equals("-r"))
				isRefresh = true;
			else if(current.equals("-q"))
				return QUIT_TYPE_NORMAL;
			else if(current.equals("-k"))
				return QUIT_TYPE_IMMEDIATE;
			else if(Mango.isCustomURL(current) || current.startsWith("http://") || current.startsWith("https://"))
			{
				try
				{
					URI uri = new URI(Mango.convertFromCustomURL(current));
					LoadItem item = new LoadItem(uri, isOverlay, isRefresh);

					// An overlay refers to the last non-overlay item. If the line starts with an
					// overlay, that reference is null.
					if(isOverlay)
						item.setBaseImageRef(previousFile);
					else
						previousFile = uri;

					treeSet.add(item);
				}catch(URISyntaxException e)
				{
					System.err.println("MangoServer.makeLoadSet(): There was a problem making that URL! "
						+e.getMessage());
				}
				isOverlay = false;
				isRefresh = false;
			}
			else
			{
				File file = new File(current);
				// Missing local files are dropped without any message, but they still clear the
				// pending -o and -r flags.
				if(file.exists())
				{
					LoadItem item = new LoadItem(file, isOverlay, isRefresh);
	
					if(isOverlay)
						item.setBaseImageRef(previousFile);
					else
						previousFile = file.toURI();

					treeSet.add(item);
				}
				isOverlay = false;
				isRefresh = false;
			}

			//try to find the next file name to being parsing
			startIndex = endIndex+1;
			//either the end of the file name or the end of the command
			endIndex = command.indexOf(",", startIndex);
			if(endIndex == -1)
				endIndex = command.indexOf("]", startIndex);
		}

		return QUIT_TYPE_NONE;
	}

}
