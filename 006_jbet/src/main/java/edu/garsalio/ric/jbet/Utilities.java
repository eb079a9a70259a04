/*
 * Static helpers for platform detection, path and query handling, URL probing and browser
 * launching. The OS and architecture flags are computed once at class load from system properties
 * and steer openURLNonDesktop. openURL tries the Desktop API first, then the per-platform
 * commands, and finally shows the URL in a dialog. encodePath percent-escapes five reserved
 * characters, splitQuery decodes a query string, and urlExists sends an HTTP HEAD request.
 */
package edu.garsalio.ric.jbet;

import edu.garsalio.ric.utilities.AppLogger;

import java.awt.Desktop;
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
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * @Description
 *    1) collection of very commonly used / utility static methods
 */
public class Utilities {

  /**
   * Both properties default to an empty string, so the flags below become false rather than
   * failing when a property is absent; for example "amd64" makes JAVA_64_BIT true.
   */
  public static final String ARCH_JAVA    = System.getProperty("os.arch", "").toLowerCase();
  public static final String OS = System.getProperty("os.name", "").toUpperCase();
  
  public static final boolean JAVA_64_BIT = ARCH_JAVA.indexOf("64")      != -1;

  public static final boolean LINUX   = OS.indexOf("LINUX") != -1;
  public static final boolean MAC     = OS.indexOf("MAC")   != -1;
  public static final boolean WINDOWS = OS.indexOf("WINDOWS")   != -1;

  /**
   * @Description
   *     -encode paths to deal with system paths that contain spaces, or other reserved characters.
   */

  @SuppressWarnings("fallthrough")
  public static StringBuffer encodePath(StringBuffer sb,
      String path) {
    // With no buffer supplied, the path is scanned first and null is returned if it has no
    // reserved character, so callers must read null as "use the path unchanged".
    if (sb == null) {
        // allocate a buffer only once the first reserved character is found
        for (int i = 0; i < path.length() && sb == null; i++) {
            switch (path.charAt(i)) {
            case '?' :
            case '#' :
            case ';' :
            case '%' :
            case ' ' :
                 // The fall-through to default only leaves the switch; the loop then ends because
                 // sb is no longer null. Capacity is twice the path length.
                 sb = new StringBuffer(path.length()<<1);
            default  :
                 break;
            }
        }
        if(sb==null) return null;
    }            
    // A supplied buffer is appended to, not cleared; for example "a b#" appends "a%20b%23".
    synchronized(sb) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            switch (c) {
            case ' ' : sb.append("%20"); break;
            case '?': sb.append("%3F");  break;
            case '#': sb.append("%23");  break;
            case ';': sb.append("%3B");  break;
            // '%' is escaped too, so an already encoded "%20" becomes "%2520".
            case '%': sb.append("%25");break;
            default: sb.append(c);    break;    
            }
        }
    }
    return sb;
  }

  
 /**
  * @Description
  * 	-open a URL in a browser, showing it in a dialog if no browser could be opened
  */
  public static void openURL(String url) {
    boolean opened = false;

    // If browse throws, the fallback commands are skipped and the dialog below is shown.
    try {
        if (Desktop.isDesktopSupported()) {
            Desktop.getDesktop().browse(new URI(url));
            opened = true;
        }

        if(!opened) {
            opened = openURLNonDesktop(url);
        }
    } catch(IOException e) {
        AppLogger.error(e);
    } catch(URISyntaxException e) {
        AppLogger.error(e);
    } catch(UnsupportedOperationException e) {
        AppLogger.error(e);
    }

    // Reached when every attempt failed; the dialog has no parent window.
    if(!opened) {
      JTextArea txt = new JTextArea("Browser could not be opened.  Here's the URL:\n " + url);
      txt.setEditable(false);
      txt.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
      JOptionPane.showMessageDialog(null, txt);
    }

  }
  
  /**
   * @Description
   * 	-split a query string into a map of parameter name-value pairs.
   */
  public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
    Map<String, String> query_pairs = new LinkedHashMap<String, String>();
    // Only the first '=' splits a pair, and a pair without '=' gets an empty value: "a=b=c&d"
    // gives {a="b=c", d=""}. A repeated name keeps its last value at its first position.
    String[] pairs = query.split("&");
    for (String pair : pairs) {
        int idx = pair.indexOf("=");
        query_pairs.put(URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8"), idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
    }
    return query_pairs;
  }

  /**
  * check whether a web page URL exists or not
  */
  public static boolean urlExists(String URLName) throws MalformedURLException, IOException {
    int timeout = 4000;
    // Uses a 4000 ms limit for both connecting and reading.
    return urlExists(URLName, timeout);
  }

  public static boolean urlExists(String URLName, int timeout) throws MalformedURLException, IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(URLName).openConnection();
    con.setConnectTimeout(timeout);
    con.setReadTimeout(timeout);
    con.setRequestMethod("HEAD");
    int responseCode = con.getResponseCode();
    // Only a 200 response counts, so a 404 or a redirect status returns false, while connection
    // failures propagate as IOException.
    boolean urlExists = (responseCode == HttpURLConnection.HTTP_OK);

    return urlExists;
  }


  private static boolean openURLNonDesktop(String url) {
    boolean opened = false;

    final String[] browsers = {"google-chrome", "firefox", "opera", "epiphany", "konqueror", "conkeror", "midori", "kazehakase", "mozilla"};

    // MAC is tested before WINDOWS, and any OS matching neither flag takes the Linux browser list.
    if(MAC) { //osx
        String cmd = "open location ";
        Runtime runtime = Runtime.getRuntime();
        // escape the URL for use inside an AppleScript string literal
        String escapedUrl = url.replace("\\", "\\\\").replace("\"", "\\\"");
        String[] args = new String[]{"osascript", "-e", cmd + "\"" + escapedUrl + "\""};
        try {
            runtime.exec(args);
            opened = true;
        } catch (IOException e) {
            if(AppLogger.isDebugEnabled()) {
                AppLogger.debug(e.getMessage());
            }
        }
    } else if(WINDOWS) {
        String cmd = "rundll32 url.dll,FileProtocolHandler ";
        try {
            Runtime.getRuntime().exec(cmd + url);
            opened = true;
         } catch (IOException e) {
            if(AppLogger.isDebugEnabled()) {
                AppLogger.debug(e.getMessage());
            }
        }
    } else { //linux
        int count = browsers.length;
        // use the first browser that "which" can find
        for(int i=0; i<count && !opened; i++){
            try{
                String[] cmd = {"which", browsers[i]};
                Process p = Runtime.getRuntime().exec(cmd);
                boolean found;
                try {
                    // "which" prints a path only when the program is found, so any output byte
                    // counts as found.
                    found = p.getInputStream().read() != -1;
                } finally {
                    // The streams are closed and the process awaited before the next probe; an
                    // interrupt is re-flagged on the thread rather than swallowed.
                    p.getOutputStream().close();
                    p.getInputStream().close();
                    p.getErrorStream().close();
                    try {
                        p.waitFor();
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                }
                if (found) {
                    Runtime.getRuntime().exec(new String[] {browsers[i], url});
                    opened = true;
                    break;
                }
            }catch(IOException ex) {
                if(AppLogger.isDebugEnabled()) {
                    AppLogger.debug(ex.getMessage());
                }
            }
        }
    }

    return opened;
  }

}
