/*
 * Static helpers for desktop tasks: percent-encoding a path, parsing a query string, probing a URL
 * with an HTTP HEAD request, opening a URL in a browser, showing an open-file dialog and finding
 * the user's home directory. Platform flags are computed once, at class load, from system
 * properties, and they choose the branch taken in browser launching, file choosing and
 * home-directory lookup. openURL tries the Desktop API first, then the platform-specific launcher
 * in openURLNonDesktop, and as a last resort shows the URL in a dialog. The only shared state is
 * these static final flags.
 */
package edu.garsalio.ric.jflirt;

import edu.garsalio.ric.utilities.AppLogger;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class Utilities 
{
	/**
	 * A missing property defaults to "", which leaves every flag below false; JAVA_64_BIT is true
	 * for any arch containing "64", such as "amd64" or "aarch64".
	 */
	public final static String ARCH_JAVA =  System.getProperty( "os.arch", "").toLowerCase();
	/**
	 * Upper-casing makes the contains checks below case-insensitive, so "Mac OS X" sets MAC and
	 * "Windows 10" sets WINDOWS.
	 */
	public final static String OS = System.getProperty( "os.name", "" ).toUpperCase();
	public final static boolean JAVA_64_BIT = ( ARCH_JAVA.indexOf( "64" ) != -1 );		
	public final static boolean LINUX = ( OS.indexOf( "LINUX" ) != -1 );
	public final static boolean MAC = ( OS.indexOf( "MAC" ) != -1 );
	public final static boolean WINDOWS = ( OS.indexOf( "WINDOWS" ) != -1 );

	/**
	 * With a null sb, the first pass allocates a buffer only if a special character is present,
	 * and returns null when none is, meaning no encoding is needed; a caller-supplied sb is
	 * appended to and returned. Example: "a b%" gives "a%20b%25".
	 */
	public static StringBuffer encodePath(StringBuffer sb, String uripath) 
	{
        char c;

        // First check whether we actually need to encode
        
        if ( sb == null ) 
        {
            for (int i = 0; i < uripath.length(); i++) 
            {
                c = uripath.charAt(i);
                switch (c) 
                {
                case ' ' : // check space
                case ';' : // check semi colon
                case '?' : // check question mark
                case '#' : // check sharp
                case '%' : // check per cent
                    sb = new StringBuffer(uripath.length() * 2);
                    
                    break;
                }
            }
            
            if ( sb == null ) 
            {
                return null;
            }
        }

        // Second, encode the path
        synchronized (sb) 
        {
            // Holding the buffer's lock for the whole loop keeps this path contiguous even if
            // other threads append to the same buffer.
            for (int i = 0; i < uripath.length(); i++) 
            {
                c = uripath.charAt(i);

                switch (c) 
                {
                // We recognize only the above chars. Otherwise we
                // leave the original char unchanged.
                case ' ' :
                    sb.append("%20");
                    break;
                case ';' :
                    sb.append("%3B");
                    break;
                case '?' :
                    sb.append("%3F");
                    break;
                case '#' :
                    sb.append("%23");
                    break;
                case '%' :
                    sb.append("%25");
                    break;
                default :
                    sb.append(c);
                    break;
                }
            }
        }
        
        return sb;
    }
	
	public static void openURL( String sURL )
	{
		boolean bSuccess = false;
		
		
		try 
		{			
			// If browse throws, the catch below logs it and bSuccess stays false, so the fallback
			// launcher is skipped and the dialog is shown instead.
			if ( Desktop.isDesktopSupported() )
			{
				Desktop.getDesktop().browse( new URI( sURL ) );
				bSuccess = true;
			}
			if ( !bSuccess )
			{
				bSuccess = openURLNonDesktop( sURL );				
			}		
			
		}		
		catch ( IOException e ) 
		{
			AppLogger.error( e );
		} 
		catch ( URISyntaxException e ) 
		{
			AppLogger.error( e );
		}	
		catch ( UnsupportedOperationException e ) 
		{
			AppLogger.error( e );
		}
		
		if ( !bSuccess )
		{
			// A non-editable text area still lets the user select and copy the URL.
			JTextArea sb = new JTextArea( "Browser could not be opened.  Here's the URL:\n " + sURL );
			sb.setEditable( false );
			sb.setBorder( BorderFactory.createEmptyBorder( 4, 4, 4, 4 ) );
			JOptionPane.showMessageDialog( null, sb );
		}
		
	}
	
	public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException 
	{
	    Map<String, String> query_pairs = new LinkedHashMap<String, String>();
	    
	    // A pair without '=' maps to "". A repeated key keeps its last value, and LinkedHashMap
	    // keeps first-insertion order. Example: "a=1&b=x%20y" gives {a=1, b="x y"}.
	    String[] pairs = query.split("&");
	    
	    // An empty query splits into one empty pair, giving {""=""}; a null query throws
	    // NullPointerException.
	    for (String pair : pairs) 
	    {
	        int idx = pair.indexOf("=");
	        // Only the first '=' splits key from value, so "a=b=c" maps a to "b=c".
	        query_pairs.put(URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8"), idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
	    }
	    return query_pairs;
	}
	
	public static boolean urlExists( String fullURLName ) throws MalformedURLException, IOException
	{
		// The default timeout is 4000 ms, used for both connect and read.
		return urlExists( fullURLName, 4000 );
	}
	
	/**
	 * @param timeout - in milliseconds
	 */
	public static boolean urlExists( String fullURLName, int timeout ) throws MalformedURLException, IOException
	{
		boolean retVal = false;
		
		// The URL must use http or https, because the cast fails for connections of any other
		// type.
		HttpURLConnection connection = (HttpURLConnection)(new URL( fullURLName ).openConnection() );
		connection.setConnectTimeout( timeout );
		connection.setReadTimeout( timeout );
		// HEAD asks only for the status line and headers, not the body.
		connection.setRequestMethod("HEAD");
		int responseCode = connection.getResponseCode();
		// Only status 200 counts, so 204 or 404 give false; a timeout surfaces as an IOException
		// to the caller.
		retVal = (responseCode == 200);
		
		return retVal;
	}		

	/**
	 * Returns true once a launch command has started; it does not check that the browser actually
	 * opened the page.
	 */
	private static boolean openURLNonDesktop( String fullURLName )
	{
		boolean bSuccess = false;
		String[] browsers = { "google-chrome", "firefox", "opera", "epiphany", "konqueror", "conkeror", "midori", "kazehakase", "mozilla" };
		String browser = null;		

		//  if the code is running on a Mac ...
		if ( MAC )
		{
			//  ... build a set of arguments that will cause
			//  Mac OS X to launch the default browser ...
			final Runtime runtime = Runtime.getRuntime();
			// escape the URL so it stays inside the AppleScript string literal
			String escapedURL = fullURLName.replace( "\\", "\\\\" ).replace( "\"", "\\\"" );
			// Backslashes are doubled before quotes are escaped, so the backslash added before
			// each quote is not doubled again; for example, a"b becomes a\"b.
			String[] arguments = new String[]{ "osascript", "-e", "open location \"" + escapedURL + "\"" };  
			
			try 
			{
				//  ... execute the command ...
				runtime.exec( arguments );
				// Success here means only that osascript was started; its exit status is not
				// checked.
				bSuccess = true;
			}
			catch ( IOException e ) 
			{
				if ( AppLogger.isDebugEnabled() )
				{
					AppLogger.debug( e.getMessage() ); 
				}
			}
		}
		
		//  if the code is running on a Windows system ...
		else if ( WINDOWS ) 
		{
			// ... execute the command ...
			try 
			{
				Runtime.getRuntime().exec( "rundll32 url.dll,FileProtocolHandler " + fullURLName );
				bSuccess = true;
			}
			catch ( IOException e ) 
			{
				if ( AppLogger.isDebugEnabled() )
				{
					AppLogger.debug( e.getMessage() );
				}
			}
		} 
		
		else 				
		{
			//  ... open a new process, using the UNIX
			//  which program in an attempt to obtain the
			//  fully-qualified path to the web-browser program ...
			
			for ( int count = 0; count < browsers.length && !bSuccess; count++ )
			{
				try 
				{
					// Browsers are tried in list order, and the loop ends at the first one found.
					browser = browsers[count];					
					Process p = Runtime.getRuntime().exec( new String[]{ "which", browser} );					
					
					boolean bExists;
					try
					{
						// which prints a path on stdout when the program exists and nothing when
						// it does not, so reading a single byte is enough to decide.
						bExists = ( p.getInputStream().read() != -1 );
					}
					finally
					{
						// Closing all three streams and waiting for the process, even when the
						// read throws, releases each probe's pipes before the next one runs.
						p.getOutputStream().close();
						p.getInputStream().close();
						p.getErrorStream().close();
						try
						{
							p.waitFor();
						}
						catch ( InterruptedException ie )
						{
							// Restores the interrupt flag that catching InterruptedException
							// clears.
							Thread.currentThread().interrupt();
						}
					}
					
					if ( bExists ) //  ... if the browser exists, then open the
					{
						//  URL in that browser. ...
						Runtime.getRuntime().exec( new String[] { browser, fullURLName } );
						//  ... update the flag indicating that we are off and running ...
						bSuccess = true; 
					}
				}
				catch ( IOException e ) 
				{
					if ( AppLogger.isDebugEnabled() )
					{
						AppLogger.debug( e.getMessage() ); 
					}
				}
			}
		}		
		
		return bSuccess;
	}
	
	/**
	 * Uses the native AWT FileDialog on a Mac and a Swing JFileChooser elsewhere; it returns null
	 * on cancel.
	 */
	public static File showOpenFileChooser( Window windowParent, String homeDirectory )
	{
		File file = null;
		
		/*
		 * special case for mac
		 */
		if ( MAC )
		{  
			FileDialog getFileDialog = null;
	
			// A null parent passes this check and is cast to Frame; a Window that is neither a
			// Frame nor a Dialog leaves the dialog null, and the method returns null.
			if ( windowParent == null || windowParent instanceof Frame )
			{
				getFileDialog = new FileDialog( (Frame)windowParent, "Open File", FileDialog.LOAD );
			}
			else if ( windowParent instanceof Dialog )
			{
				getFileDialog = new FileDialog( (Dialog)windowParent, "Open File", FileDialog.LOAD );
			}
	
			if ( getFileDialog != null )
			{
				getFileDialog.setDirectory( homeDirectory );
				// FileDialog is modal, so this call blocks until the user closes it.
				getFileDialog.setVisible( true );
	
				String fileString = getFileDialog.getFile();
				String directoryString = getFileDialog.getDirectory();
	
				// getFile returns null when the user cancels.
				if ( fileString != null && fileString.length() > 0 )
				{
					file = new File( directoryString, fileString );
				}

				return file;
			}
		}
		else
		{
			JFileChooser fc = new JFileChooser();
			// A null homeDirectory leaves the chooser at its default directory.
			if(homeDirectory != null){
				fc.setCurrentDirectory( new File( homeDirectory ) );
			}
			// The chooser is parented to null, so windowParent is not used on this branch.
			int iValue = fc.showOpenDialog( null );
			
			if ( iValue == JFileChooser.APPROVE_OPTION )
			{
				file = fc.getSelectedFile();
			}			
		}	
		
		return file;
	}
	
	public static String getHomeDirectory()
	{
		String homeDirectory;
		/*
		 * Special case for windows, which has many inconsistencies
		 */
		if ( WINDOWS ) 
		{
			homeDirectory = findWindowsHomeDirectory();
		}
		else
		{
			// The "~" fallback is a literal string; File does not expand it.
			homeDirectory = System.getProperty( "user.home", "~" );
		}

		return homeDirectory;
	}	
	
	/**
	 * Candidates are tried in order, and the first one that exists is returned in canonical form.
	 * An IOException skips any remaining candidates and falls through to user.home.
	 */
	private static String findWindowsHomeDirectory()
	{
		try
		{
			File file = new File( System.getProperty( "user.home", "" ) );

			if ( file.exists() )
			{
				return file.getCanonicalPath();
			}

			// When either variable is unset, getenv returns null and the path contains the text
			// "null".
			file = new File( System.getenv( "HOMEDRIVE" ) + "\\" + System.getenv( "HOMEPATH" ) );

			if ( file.exists() )
			{
				return file.getCanonicalPath();
			}

			file = new File( "C:\\Users\\" + System.getProperty( "user.name" ) );

			if ( file.exists() )
			{
				return file.getCanonicalPath();
			}

			file = new File( "C:\\Documents and Settings\\" + System.getProperty( "user.name" ) );

			if ( file.exists() )
			{
				return file.getCanonicalPath();
			}
		}
		catch( IOException ioe )
		{
			AppLogger.error( ioe );
		}

		// Reached when no candidate exists or canonicalization failed.
		String homeDirectory = System.getProperty( "user.home", "~" );

		return homeDirectory;
	}	
}
