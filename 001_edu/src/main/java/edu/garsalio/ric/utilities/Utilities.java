/*
 * Collects static helpers used across the program: recursive walks of Swing component trees to
 * recolor them or find a text field, byte and string filters, random colors, a segment
 * intersection built on a 2x2 determinant, reflective changes to the class path and native library
 * path, recursive folder deletion, and helpers for URIs. Every URI helper branches on URIisFile,
 * sending relative or file-scheme URIs to java.io.File and all others through URL connections, and
 * exists falls back to a HEAD request through urlExists. getSize formats byte counts with the
 * shared formatter. The class keeps no instance state, and the public formatter is its only
 * mutable shared value.
 */
package edu.garsalio.ric.utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DecimalFormat;
import java.util.zip.GZIPInputStream;

import javax.swing.JTextField;


public class Utilities {

  /**
   * Shared by getSize; the pattern keeps at most one decimal digit and drops a trailing zero, so
   * 2.0 prints as 2 and 1.5 as 1.5.
   */
  public static DecimalFormat formatter = new DecimalFormat("0.#");
  /**
   * Parameter signature used by addURLToClassPath to look up URLClassLoader.addURL(URL) through
   * reflection.
   */
  private static final Class[] parameters = new Class[] { URL.class };

  /**
   * Sets the foreground on the container, then recurses depth-first into each child that is a
   * Container; a null container ends the walk, and children that are not Containers are skipped.
   */
  public static void colorForegroundOfAllComponents(Container container, Color c) {
    if (container == null)
      return;

    Component[] components;

    container.setForeground(c);
    components = container.getComponents();
    if (components != null && components.length > 0)
      for (int i = 0; i < components.length; i++)
        if (components[i] instanceof Container)
          colorForegroundOfAllComponents((Container) components[i], c);
  }

  public static void colorBackgroundOfAllComponents(Container container, Color c) {
    colorBackgroundOfAllComponents(container, c, false);
  }

  /**
   * When the flag is true a JTextField keeps its own background, but the walk still descends into
   * its children, so anything nested inside it is colored.
   */
  public static void colorBackgroundOfAllComponents(Container container, Color c,
      boolean doNotColorJTextFields) {
    if (container == null)
      return;

    Component[] components;

    if (!(doNotColorJTextFields && container instanceof JTextField))
      container.setBackground(c);

    components = container.getComponents();
    if (components != null && components.length > 0)
      for (int i = 0; i < components.length; i++)
        if (components[i] instanceof Container)
          colorBackgroundOfAllComponents((Container) components[i], c, doNotColorJTextFields);
  }

  /**
   * Searches only the descendants of the given component, depth-first in getComponents order, and
   * returns the first JTextField it meets; the component itself is never tested, and null comes
   * back when none is found or the input is null.
   */
  public static JTextField findJTextField(Component component) {
    if (component == null)
      return null;

    Component[] components;

    JTextField child = null;
    if (component instanceof Container) {
      components = ((Container) component).getComponents();
      if (components != null && components.length > 0) {
        for (int i = 0; i < components.length; i++) {
          if (components[i] instanceof JTextField) {
            return (JTextField) components[i];
          } else {
            child = findJTextField(components[i]);
            if (child != null) {
              return child;
            }
          }
        }
      }
    }
    return child;
  }

  /**
   * Bytes are signed, so values from 128 to 255 arrive negative and, like control codes below 32,
   * become a space; 'A' (65) passes through unchanged.
   */
  public static byte convertToPrintableASCII(byte input) {
    return (input >= 32 && input <= 126) ? input : 32;
  }

  public static byte[] convertToPrintableASCII(byte[] input) {
    byte[] result = new byte[input.length];
    for (int i = 0; i < input.length; i++)
      result[i] = convertToPrintableASCII(input[i]);
    return result;
  }

  public static byte convertToLetterDigitOnly(byte input) {
    return (Character.isLetter((char) input) || Character.isDigit((char) input)) ? input : 32;
  }

  /**
   * Works on the bytes of the string in the platform default encoding: every byte that is not a
   * letter or digit becomes a space, and only leading and trailing spaces are trimmed, so "a-b!"
   * becomes "a b".
   */
  public static String convertToLetterDigitOnly(String input) {
    byte[] orig = input.getBytes();
    byte[] result = new byte[orig.length];
    for (int i = 0; i < orig.length; i++)
      result[i] = convertToLetterDigitOnly(orig[i]);
    return new String(result).trim();
  }

  public static Color generateRandomColor() {
    // Picks a random hue and fixes saturation at full and brightness at 0.85, so the colors differ
    // only in hue and are never gray or dark.
    return new Color(Color.HSBtoRGB((float) Math.random(), 1.0f, 0.85f));
  }

  public static Color generateRandomColorBetterColors() {
    Color temp = new Color((float) Math.random(), (float) Math.random(), (float) Math.random());
    float[] hsb = Color.RGBtoHSB(temp.getRed(), 0, temp.getBlue(), null);
    return new Color(Color.HSBtoRGB(hsb[0], 1.0f, 0.85f));
  }

  // Releases the native memory of a direct buffer by invoking its cleaner
  // through reflection.
  public static void clean(final Object buffer) throws Exception {
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        try {
          Method getCleanerMethod = buffer.getClass().getMethod("cleaner", new Class[0]);
          getCleanerMethod.setAccessible(true);
          Object cleaner = getCleanerMethod.invoke(buffer, new Object[0]);
          cleaner.getClass().getMethod("clean").invoke(cleaner);
        } catch (Exception e) {
          e.printStackTrace();
        }
        return null;
      }
    });
  }

  /**
   * Returns false without touching the output point when the segments do not meet; otherwise it
   * writes the crossing point of the two lines into intersection and returns true.
   */
  public static boolean getLineLineIntersection(Line2D.Double L1, Line2D.Double L2,
      Point2D.Double intersection) {
    if (!L1.intersectsLine(L2))
      return false;
    double x1, y1, x2, y2, x3, y3, x4, y4; // Endpoints of the 2 input lines.
    double Px, Py; // Point of intersection for the 2 lines.
    x1 = L1.getX1();
    y1 = L1.getY1();
    x2 = L1.getX2();
    y2 = L1.getY2();
    x3 = L2.getX1();
    y3 = L2.getY1();
    x4 = L2.getX2();
    y4 = L2.getY2();

    // Closed-form intersection of the infinite lines through each segment; for (0,0)-(2,2) and
    // (0,2)-(2,0) the inner determinants are 0 and -4 and the denominator is -8, giving Px = -8 /
    // -8 = 1.
    Px = det(det(x1, y1, x2, y2), x1 - x2, det(x3, y3, x4, y4), x3 - x4)
        / det(x1 - x2, y1 - y2, x3 - x4, y3 - y4);
    // Same form with y differences, giving Py = 1 in that example; for overlapping parallel
    // segments the shared denominator is zero, so the double division yields NaN or infinity
    // instead of throwing.
    Py = det(det(x1, y1, x2, y2), y1 - y2, det(x3, y3, x4, y4), y3 - y4)
        / det(x1 - x2, y1 - y2, x3 - x4, y3 - y4);

    intersection.x = Px;
    intersection.y = Py;

    return true;
  }

  // Determinant of the 2x2 matrix [a b; c d].
  public static double det(double a, double b, double c, double d) {
    return (a * d) - (b * c);
  }

  public static void addFileToClassPath(String filename) throws IOException {
    addFileToClassPath(new File(filename));
  }

  /**
   * Adds a file to the classpath
   * 
   * @param f
   *          the file to be added
   */
  public static void addFileToClassPath(File f) throws IOException {
    // Goes through toURI so that spaces and other special characters in the path come out escaped
    // in the URL.
    addURLToClassPath(f.toURI().toURL());
  }

  /**
   * 
   * Adds the content pointed by the URL to the classpath. Notice that URL can
   * be both a file or a directory.
   * 
   * */
  public static void addURLToClassPath(URL url) throws IOException {
    // Assumes the system class loader is a URLClassLoader; otherwise this cast throws
    // ClassCastException, which the catch below does not cover.
    URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
    Class sysclass = URLClassLoader.class;
    try {
      // addURL is protected, so it is fetched with getDeclaredMethod and opened with setAccessible
      // before being invoked on the system loader.
      Method method = sysclass.getDeclaredMethod("addURL", parameters);
      method.setAccessible(true);
      method.invoke(sysloader, new Object[] { url });
    } catch (Throwable t) {
      t.printStackTrace();
      throw new IOException("Error, could not add URL to system classloader");
    }
  }

  public static void addLibraryDir(String dir) throws IOException {
    try {
      // Edits the static usr_paths array that ClassLoader reads native library directories from,
      // which is why reflection is needed here.
      Field field = ClassLoader.class.getDeclaredField("usr_paths");
      field.setAccessible(true);
      String[] paths = (String[]) field.get(null);
      // A directory that is already listed ends the call early, so repeated calls add no
      // duplicates.
      for (int i = 0; i < paths.length; i++)
        if (dir.equals(paths[i]))
          return;

      String[] tmp = new String[paths.length + 1];
      System.arraycopy(paths, 0, tmp, 0, paths.length);
      tmp[paths.length] = dir;
      field.set(null, tmp);
      // The property is extended as well, so code that reads java.library.path sees the same list
      // as the field.
      System.setProperty("java.library.path",
          System.getProperty("java.library.path") + File.pathSeparator + dir);
    } catch (IllegalAccessException e) {
      throw new IOException("Failed to get permissions to set library path");
    } catch (NoSuchFieldException e) {
      throw new IOException("Failed to get field handle to set library path");
    }
  }

  /**
   * Delete a directory and its content
   * 
   * @param folderDir
   *          Directory to be deleted
   * */
  public static void deleteFolder(String folderDir) {
    // Handles both files and directories; a directory's children are deleted first, recursively,
    // because File.delete removes a directory only when it is empty.
    File folder = new File(folderDir);
    if (folder.isDirectory()) {
      String[] children = folder.list();
      for (int i = 0; i < children.length; i++) {
        // Create the path to the sub folder's file, deeper nested files get a
        // bigger filePath
        String filePath = folder.getAbsolutePath() + "/" + children[i];
        deleteFolder(filePath);
      }
      folder.delete();
      // deleteOnExit is registered even after delete, so anything that could not be removed now
      // gets another try when the JVM exits.
      folder.deleteOnExit();
    } else {
      folder.delete();
      folder.deleteOnExit();
    }
  }

  /**
   * Sends a HEAD request so no body is downloaded; timeout is in milliseconds for both connecting
   * and reading, and only status 200 counts, so 204 or 404 give false, while a URL that is not
   * HTTP fails the cast and throws.
   */
  public static boolean urlExists(String url, int timeout) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(timeout);
    connection.setReadTimeout(timeout);
    connection.setRequestMethod("HEAD");
    int responseCode = connection.getResponseCode();

    return responseCode == 200;
  }

  public static boolean URIisFile(URI a) {
    // Relative URIs count as files; an absolute URI always has a scheme, so the comparison cannot
    // hit null, and the match is case-sensitive.
    return (!a.isAbsolute() || a.getScheme().equals("file"));
  }

  /**
   * isgzipped must match the content: when the gzip header cannot be read, openGzip closes the raw
   * stream and rethrows.
   */
  public static BufferedInputStream getInputStream(URI a, boolean isgzipped) throws Exception {
    BufferedInputStream stream = null;

    if (Utilities.URIisFile(a)) {
      if (isgzipped)
        stream = new BufferedInputStream(openGzip(new FileInputStream(new File(a))));
      else
        stream = new BufferedInputStream(new FileInputStream(new File(a)));
    } else {
      URLConnection c = a.toURL().openConnection();
      if (isgzipped)
        stream = new BufferedInputStream(openGzip(c.getInputStream()));
      else
        stream = new BufferedInputStream(c.getInputStream());
    }
    return stream;
  }

  /**
   * Closing the source before rethrowing keeps a file handle or connection from staying open when
   * the constructor fails on the header.
   */
  private static GZIPInputStream openGzip(InputStream in) throws IOException {
    try {
      return new GZIPInputStream(in);
    } catch (IOException e) {
      in.close();
      throw e;
    }
  }

  public static BufferedReader getReader(URI a) throws Exception {
    BufferedReader stream = null;

    if (Utilities.URIisFile(a)) {
      // Both branches decode text with the platform default charset.
      stream = new BufferedReader(new FileReader(new File(a)));
    } else {
      URLConnection c = a.toURL().openConnection();
      stream = new BufferedReader(new InputStreamReader(c.getInputStream()));
    }
    return stream;
  }

  public static String getName(URI a) {
    if (a == null)
      return "";

    if (Utilities.URIisFile(a)) {
      // new File(URI) accepts only absolute URIs, so relative ones go through their string form;
      // getParent, canRead, canWrite and exists branch the same way.
      if (a.isAbsolute())
        return new File(a).getName();
      else
        return new File(a.toString()).getName();
    } else {
      // Takes the last path segment and tags it, so a path of /dir/scan.dcm gives "scan.dcm
      // (HTTP)" whatever the actual scheme.
      String b = a.getPath();
      b = b.substring(b.lastIndexOf("/") + 1);
      return b + " (HTTP)";
    }
  }

  public static String getParent(URI a) {
    if (a == null)
      return "";

    if (Utilities.URIisFile(a)) {
      if (a.isAbsolute())
        return new File(a).getParent();
      else
        return new File(a.toString()).getParent();
    } else {
      // Cuts the full URI string at its last slash, so a URI ending in /dir/scan.dcm yields the
      // string up to /dir.
      String b = a.toString();
      b = b.substring(0, b.lastIndexOf("/"));
      return b;
    }
  }

  public static boolean canRead(URI a) {
    if (a == null)
      return false;

    if (Utilities.URIisFile(a)) {
      if (a.isAbsolute())
        return new File(a).canRead();
      else
        return new File(a.toString()).canRead();
    } else {
      // Remote URIs are reported readable without any network check.
      return true;
    }
  }

  public static boolean canWrite(URI a) {
    if (a == null)
      return false;

    if (Utilities.URIisFile(a)) {
      if (a.isAbsolute())
        return new File(a).canWrite();
      else
        return new File(a.toString()).canWrite();
    } else {
      // for HTTP or other schemes we assume false
      return false;
    }
  }

  public static boolean exists(URI a) {
    if (a == null)
      return false;

    if (Utilities.URIisFile(a)) {
      if (a.isAbsolute())
        return new File(a).exists();
      else
        return new File(a.toString()).exists();
    } else {
      // for HTTP or other schemes we check if a reply is returned to
      // a short HEAD request
      String s = null;
      // Any failure, from a malformed URL to a timeout or a scheme that is not HTTP, is logged and
      // treated as not existing; s is still null in the log if toURL itself failed.
      try {
        s = a.toURL().toString();
        return urlExists(s, 4000);
      } catch (Exception e) {
        System.err.println("exists(): " + s);
        return false;
      }
    }
  }

  public static String getSize(long size) {
    String result = null;

    // Comparisons are strict, so exactly 1024 prints "1024 Bytes"; 1536 gives "1.5 Kb" and 1572864
    // gives "1.5 Mb" through the shared formatter.
    if (size > 1048576) {
      result = formatter.format((double) size / 1048576) + " Mb";
    } else if (size > 1024) {
      result = formatter.format((double) size / 1024) + " Kb";
    } else
      result = size + " Bytes";

    return result;
  }

}
