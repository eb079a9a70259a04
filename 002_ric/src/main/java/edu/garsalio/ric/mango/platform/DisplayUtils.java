package edu.garsalio.ric.mango.platform;

import edu.garsalio.ric.utilities.AppLogger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 * A utility class containing several useful operations for dealing with monitor Displays and Windows.
 * 
 * 
 */
public final class DisplayUtils {
  /**
   * Set once, during class loading. When it is true, every lookup ignores the display index and
   * falls back to the default screen size and insets.
   */
  private static boolean isMirrored;

  /** the size of the toolkit **/
  public static final Dimension SCREEN_SIZE_DEFAULT = Toolkit.getDefaultToolkit().getScreenSize();

  /** the insets of the default display */
  public static final Insets SCREEN_INSETS_DEFAULT = Toolkit.getDefaultToolkit().getScreenInsets(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());

  public static final int DEFAULT_PADDING = 20;

  static {
    // Each device is compared only with the one before it. A device whose bounds equal its
    // predecessor's, or that has zero width or height, marks the setup as mirrored. Device 0 is
    // never size-checked on its own. Screens A, B, A in that order are not detected as mirrored.
    Rectangle[] rects = null;
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gd = ge.getScreenDevices();

    if (gd != null) {
      rects = new Rectangle[gd.length];
      for (int ctr = 0; ctr < gd.length; ctr++) {
        rects[ctr] = gd[ctr].getDefaultConfiguration().getBounds();
        if (ctr > 0) {
          boolean sameSize = rects[ctr].equals(rects[ctr - 1]);
          boolean noSize = rects[ctr].width == 0 || rects[ctr].height == 0;
          if (sameSize || noSize) {
            isMirrored = true;
            break;
          }
        }
      }
    }
  }

  /**
   * Constructor.
   */
  private DisplayUtils() {
    // do nothing
  }

  /**
   * Finds the Rectangle that represents the bounds of a Display.
   * 
   * @param index the index of the Display to find the bounds of
   * 
   * @return the bounding Rectangle
   * 
   * @see Rectangle
   * @see GraphicsDevice
   * @see GraphicsConfiguration#getBounds()
   */
  public static Rectangle findBoundsOfDisplay(int index) {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gd = ge.getScreenDevices();

    if ((gd != null) && (!isMirrored)) {
      // index must lie in 0 to gd.length - 1, or an ArrayIndexOutOfBoundsException is thrown. When
      // mirrored, the index is ignored.
      GraphicsConfiguration gc = gd[index].getDefaultConfiguration();
      return gc.getBounds();
    }

    // The fallback rectangle always starts at 0,0, whatever the real origin of the primary display
    // is.
    return new Rectangle(0, 0, SCREEN_SIZE_DEFAULT.width, SCREEN_SIZE_DEFAULT.height);

  }

  /**
   * Finds the index of the Display whose bounds contain this window's location.
   * 
   * @param win the window, frame, or dialog to find the Display of.
   * 
   * @return the index of the Display.
   * 
   * @see GraphicsDevice
   * @see GraphicsConfiguration#getBounds()
   */
  public static int findCurrentDisplayIndex(java.awt.Component win) {
    // Stays 0 when win is null, when displays are mirrored, or when the window's top-left corner
    // lies on no display.
    int index = 0;

    if (win != null) {
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice[] gd = ge.getScreenDevices();
      Point location = getLocation(win);

      if ((gd != null) && (!isMirrored)) {
        for (int ctr = 0; ctr < gd.length; ctr++) {
          GraphicsConfiguration gc = gd[ctr].getDefaultConfiguration();
          Rectangle bounds = gc.getBounds();

          // Only the top-left corner is tested, so a window mostly on display 1 but with its
          // corner on display 0 counts as display 0. Rectangle.contains includes the left and top
          // edges but excludes the right and bottom ones.
          if (bounds.contains(location)) {
            index = ctr;
            break;
          }
        }
      }
    }

    return index;
  }

  /**
   * Finds the borders and decoration of the screen represented by its insets: e.g., the taskbar.
   * 
   * @param index the index of the Display whose insets to find.
   * 
   * @return the Insets of the Display
   * 
   * @see GraphicsDevice
   * @see GraphicsConfiguration
   */
  public static Insets findInsetsOfDisplay(int index) {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gd = ge.getScreenDevices();

    if ((gd != null) && (!isMirrored)) {
      GraphicsConfiguration gc = gd[index].getDefaultConfiguration();
      return java.awt.Toolkit.getDefaultToolkit().getScreenInsets(gc);
    }

    return SCREEN_INSETS_DEFAULT;
  }

  /**
   * Finds the size of the Display represented by its Dimension.
   * 
   * @param index the index of the Display to find the size of
   * 
   * @return the Dimension of the Display
   * 
   * @see Rectangle
   * @see GraphicsDevice
   * @see GraphicsConfiguration#getBounds()
   */
  public static Dimension findSizeOfDisplay(int index) {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gd = ge.getScreenDevices();

    if ((gd != null) && (!isMirrored)) {
      GraphicsConfiguration gc = gd[index].getDefaultConfiguration();
      return gc.getBounds().getSize();
    }

    return SCREEN_SIZE_DEFAULT;
  }

  /**
   * Returns the bounds of all attached Displays.
   * 
   * @return a Rectangle array of the bounds of all attached Displays.
   * 
   * @see Rectangle
   * @see GraphicsDevice
   * @see GraphicsConfiguration#getBounds()
   */
  public static Rectangle[] getAllDisplayBounds() {
    Rectangle[] rects = null;
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gd = ge.getScreenDevices();

    if ((gd != null) && (!isMirrored)) {
      rects = new Rectangle[gd.length];
      for (int ctr = 0; ctr < gd.length; ctr++) {
        rects[ctr] = gd[ctr].getDefaultConfiguration().getBounds();
      }
    } else {
      rects = new Rectangle[] { new Rectangle(0, 0, SCREEN_SIZE_DEFAULT.width, SCREEN_SIZE_DEFAULT.height) };
    }

    return rects;
  }

  /**
   * Returns the insets of all attached Displays.
   * 
   * @return an Insets array of the insets of all attached Displays.
   * 
   * @see Insets
   * @see GraphicsDevice
   * @see GraphicsConfiguration
   */
  public static Insets[] getAllDisplayInsets() {
    Insets[] insets = null;
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gd = ge.getScreenDevices();

    if ((gd != null) && (!isMirrored)) {
      insets = new Insets[gd.length];
      for (int ctr = 0; ctr < gd.length; ctr++) {
        insets[ctr] = java.awt.Toolkit.getDefaultToolkit().getScreenInsets(gd[ctr].getDefaultConfiguration());
      }
    } else {
      insets = new Insets[] { SCREEN_INSETS_DEFAULT };
    }

    return insets;
  }

  /**
   * Returns the size of all attached Displays.
   * 
   * @return a Dimension array of the size of all attached Displays.
   * 
   * @see Dimension
   * @see GraphicsDevice
   * @see GraphicsConfiguration#getBounds()
   */
  public static Dimension[] getAllDisplaySizes() {
    Dimension[] dims = null;
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gd = ge.getScreenDevices();

    if ((gd != null) && (!isMirrored)) {
      dims = new Dimension[gd.length];
      for (int ctr = 0; ctr < gd.length; ctr++) {
        dims[ctr] = gd[ctr].getDefaultConfiguration().getBounds().getSize();
      }
    } else {
      dims = new Dimension[] { SCREEN_SIZE_DEFAULT };
    }

    return dims;
  }

  /**
   * Determines a location on the Display the window is on that centers a dialogSize.
   * 
   * @param parentWindow the window to center on.
   * @param dialogSize the size of the dialog to center.
   * 
   * @return the Point which should be the top-left corner of the centered dialog.
   */
  public static Point getCenterDialogLocation(java.awt.Component parentWindow, Dimension dialogSize) {
    Point point = new Point();
    // Centres on the whole display bounds, ignoring insets. Example: on a 1920x1080 display at
    // 0,0, a 400x300 dialog gets 960-200, 540-150 = 760, 390.
    Rectangle currentScreen = DisplayUtils.findBoundsOfDisplay(DisplayUtils.findCurrentDisplayIndex(parentWindow));
    Point center = new Point((int) currentScreen.getCenterX(), (int) currentScreen.getCenterY());

    point.x = center.x - (dialogSize.width / 2);
    point.y = center.y - (dialogSize.height / 2);

    return point;
  }

  /**
   * Determines a location on the Display where the drawing area was last positioned that centers a dialogSize.
   * 
   * @param parentWindow the window to center on.
   * @param dialogSize the size of the dialog to center.
   * 
   * @return the Point which should be the top-left corner of the centered dialog.
   */
  public static Point getCenterDialogLocationRelative(java.awt.Component parentWindow, Dimension dialogSize) {
    // The window's size is kept, but its location is replaced with its on-screen position, so a
    // child component is centred in screen coordinates.
    Rectangle bounds = parentWindow.getBounds();

    bounds.setLocation(getLocation(parentWindow));

    return getCenterDialogLocationRelative(bounds, dialogSize);
  }

  /**
   * Determines a location on the Display where the drawing area was last positioned that centers a dialogSize.
   * 
   * @param parentBounds the bounds of a window to center on.
   * @param dialogSize the size of the dialog to center.
   * 
   * @return the Point which should be the top-left corner of the centered dialog.
   */
  public static Point getCenterDialogLocationRelative(Rectangle parentBounds, Dimension dialogSize) {
    Point point = new Point();
    // No clamping to any display. A parent near a screen edge can push part of the dialog off
    // screen.
    Point center = new Point((int) parentBounds.getCenterX(), (int) parentBounds.getCenterY());

    point.x = center.x - (dialogSize.width / 2);
    point.y = center.y - (dialogSize.height / 2);

    return point;
  }

  /**
   * Determines the default location of the Mango program on a particular Display. Uses the insets of the default display.
   * 
   * @return the Point which should represent the top-left corner of the Mango program.
   */
  public static Point getDefaultLocation() {
    // With default insets left 0 and top 25, and display 0 at origin 0,0, the result is 20, 45.
    Rectangle bounds = DisplayUtils.findBoundsOfDisplay(0); // always put Mango in the upper left corner

    Insets insets = DisplayUtils.findInsetsOfDisplay(0); // always put Mango in the upper left corner
    return new Point(bounds.x + insets.left + DEFAULT_PADDING, bounds.y + insets.top + DEFAULT_PADDING);
  }

  /**
   * Calculates the location for a dialog that should appear on the same screen as the calling window and be next to it in space such that it does not overlap
   * the important area. If the space is not big enough to hold the dialog, the location is set to the original window location plus one-DEFAULT_PADDING.
   * 
   * @param current the window that is calling for the new window.
   * @param nextSize the size of the new window to be displayed.
   * @param important including the calling window, no other windows must overlap this area.
   * 
   * @return the Point which should be the top-left corner of the new window.
   */
  public static Point getNextWindowLocation(java.awt.Component current, Dimension nextSize, Rectangle[] important) {
    return getNextWindowLocation(current, nextSize, important, false, false, false);
  }

  /**
   * Calculates the location for a dialog that should appear on the same screen as the calling window and be next to it in space such that it does not overlap
   * the important area. If the space is not big enough to hold the dialog, the location is set to the original window location plus one-DEFAULT_PADDING.
   * 
   * @param current the window that is calling for the new window.
   * @param nextSize the size of the new window to be displayed.
   * @param important including the calling window, no other windows must overlap this area.
   * @param applet if set to true, will place the point in the center
   * 
   * @return the Point which should be the top-left corner of the new window.
   */
  public static Point getNextWindowLocation(java.awt.Component current, Dimension nextSize, Rectangle[] important, boolean applet) {
    if (applet) {
      return getCenterDialogLocation(current, nextSize);
    } else {
      return getNextWindowLocation(current, nextSize, important);
    }
  }

  /**
   * Calculates the location for a dialog that should appear on the same screen as the calling window and be next to it in space such that it does not overlap
   * the important area. If the space is not big enough to hold the dialog, the location is set to the original window location plus one-DEFAULT_PADDING.
   * 
   * @param current the window that is calling for the new window.
   * @param nextSize the size of the new window to be displayed.
   * @param important including the calling window, no other windows must overlap this area.
   * @param forceLeft set to true to treat the current window as being on the left-side regardless
   * @param forceRight set to true to treat the current window as being on the right-side regardless
   * @param forceTop set to true to put the point on the top regardless
   * 
   * @return the Point which should be the top-left corner of the new window.
   */
  public static Point getNextWindowLocation(java.awt.Component current, Dimension nextSize, Rectangle[] important, boolean forceLeft, boolean forceRight, boolean forceTop) {
    Point point = new Point();
    Point currentLoc;
    Dimension currentSize;
    boolean screenContainsNextWindow, coversImportantArea;
    int currentCenterX;
    boolean currentIsLeft;
    Rectangle nextBounds;
    int displayIndex = findCurrentDisplayIndex(current);
    Rectangle currentScreen = DisplayUtils.findBoundsOfDisplay(displayIndex);
    Insets currentInsets = DisplayUtils.findInsetsOfDisplay(displayIndex);

    currentLoc = getLocation(current);
    currentSize = current.getSize();

    // The side is chosen by comparing the window's centre with the display's centre. Example: on
    // display x 0, width 1920, a window at x 100 and width 600 has centre 400. 400 is less than
    // 960, so it counts as the left side.
    currentCenterX = currentLoc.x + (currentSize.width / 2);
    currentIsLeft = currentCenterX < currentScreen.x + (currentScreen.width / 2);

    // forceLeft takes precedence if both forceLeft and forceRight are set.
    if (forceLeft) {
      currentIsLeft = true;
    } else if (forceRight) {
      currentIsLeft = false;
    }

    // put the new window beside the current window, on the side facing the screen center
    if (currentIsLeft) {
      // Example: for a window at x 100, width 600, the new window starts at 100 + 600 + 20 = 720.
      // On the right side, a 300-wide window at current x 1200 gets 1200 - 20 - 300 = 880.
      point.x = currentLoc.x + currentSize.width + DEFAULT_PADDING;
    } else {
      point.x = currentLoc.x - DEFAULT_PADDING - nextSize.width;
    }

    if (forceTop) {
      // This is measured from the display's own y origin plus its top inset.
      point.y = currentScreen.y + currentInsets.top + DEFAULT_PADDING;
    } else {
      point.y = currentLoc.y;
    }

    // set the next window bounds
    nextBounds = new Rectangle(point.x, point.y, nextSize.width, nextSize.height);
    // The whole new window must fit inside the display bounds. Insets are not considered here.
    screenContainsNextWindow = currentScreen.contains(nextBounds);
    coversImportantArea = false;

    if (important != null) {
      for (Rectangle element : important) {
        if (nextBounds.intersects(element)) {
          coversImportantArea = true;
          break;
        }
      }

    }

    // put the window somewhere else
    if (!screenContainsNextWindow || coversImportantArea) {
      // offset the new window slightly from the current window
      if (currentIsLeft) {
        point.x = currentLoc.x + DEFAULT_PADDING;
      } else {
        point.x = currentLoc.x - DEFAULT_PADDING;
      }

      if (forceTop) {
        point.y = currentScreen.y + currentInsets.top + DEFAULT_PADDING;
      } else {
        point.y = currentLoc.y + DEFAULT_PADDING;
      }
    }

    return point;
  }

  /**
   * Determines a location that centers a dialogSize horizontally on the parent window and places it near the bottom of the parent window vertically.
   * 
   * @param parentWindow the source window.
   * @param dialogSize the size of the dialog to position.
   * 
   * @return the Point position of the new dialog.
   */
  public static Point getNonOccludingDialogLocationRelative(java.awt.Component parentWindow, Dimension dialogSize) {
    Rectangle bounds = parentWindow.getBounds();

    bounds.setLocation(getLocation(parentWindow));

    return getNonOccludingDialogLocationRelative(bounds, dialogSize);
  }

  /**
   * Returns true on only the farthest left Display.
   * 
   * @param index the index of the current Display.
   * 
   * @return true if this is the farthest left Display, false otherwise.
   * 
   * @see Rectangle#outcode(Point)
   * @see Rectangle#OUT_LEFT
   */
  public static boolean isFarthestLeftDisplay(int index) {
    return isFarthestDisplay(index, Rectangle.OUT_LEFT);
  }

  /**
   * Returns true on only the farthest right Display.
   * 
   * @param index the index of the current Display.
   * 
   * @return true if this is the farthest right Display, false otherwise.
   * 
   * @see Rectangle#outcode(Point)
   * @see Rectangle#OUT_RIGHT
   */
  public static boolean isFarthestRightDisplay(int index) {
    return isFarthestDisplay(index, Rectangle.OUT_RIGHT);
  }

  /**
   * Determines if a location is on any part of an attached Display.
   * 
   * @param loc the location to check.
   * 
   * @return true if the location is on a Display, false otherwise.
   */
  public static boolean isValidLocation(Point loc) {
    Rectangle[] allBounds = getAllDisplayBounds();
    Insets[] allInsets = getAllDisplayInsets();
    boolean valid = false;

    for (int ctr = 0; ctr < allBounds.length; ctr++) {
      // Each display counts as a half-open range with its insets excluded. allBounds and allInsets
      // come from separate device queries and are indexed together.
      if ((loc.x >= allBounds[ctr].x + allInsets[ctr].left) && (loc.x < allBounds[ctr].x + allBounds[ctr].width - allInsets[ctr].right) && (loc.y >= allBounds[ctr].y + allInsets[ctr].top)
          && (loc.y < allBounds[ctr].y + allBounds[ctr].height - allInsets[ctr].bottom)) {
        valid = true;
        break;
      }
    }

    return valid;
  }

  // uses the on-screen location when the component is visible, otherwise its plain location
  private static Point getLocation(java.awt.Component com) {
    Point point = null;

    // getLocationOnScreen throws IllegalComponentStateException when the component is not actually
    // showing, for example when it is marked visible but its parent is hidden. That case is
    // logged, and the plain getLocation below is used instead; for a child component that value is
    // relative to its parent.
    try {
      if (com.isVisible()) {
        point = com.getLocationOnScreen();
      }
    } // try
    catch (IllegalComponentStateException ex) {
      AppLogger.warn(ex);
    }

    if (point == null) {
      point = com.getLocation();
    } // if

    return point;
  }

  /**
   * Determines a location that centers a dialogSize horizontally on the parent bounds and places it near the bottom of the parent bounds vertically.
   * 
   * @param parentBounds the bounds of the source window.
   * @param dialogSize the size of the dialog to position.
   * 
   * @return the Point position of the new dialog.
   */
  private static Point getNonOccludingDialogLocationRelative(Rectangle parentBounds, Dimension dialogSize) {
    Point point = new Point();
    Point center = new Point((int) parentBounds.getCenterX(), (int) parentBounds.getCenterY());

    point.x = center.x - (dialogSize.width / 2);
    // The dialog's top is placed at 90% of the parent's height. Example: parent y 100, height 500
    // gives 600 - 50 = 550, so the dialog usually extends below the parent.
    point.y = (parentBounds.y + parentBounds.height) - (int) Math.round(0.1 * parentBounds.height);

    return point;
  }

  /**
   * Returns true on only the farthest Display specified by the type.
   * 
   * @param index the index of the current Display.
   * @param outcodeType either Rectangle.OUT_LEFT or Rectangle.OUT_RIGHT.
   * 
   * @return true if this is the farthest Display specified by the type, false otherwise.
   * 
   * @see Rectangle#outcode(Point)
   * @see Rectangle#OUT_LEFT
   * @see Rectangle#OUT_RIGHT
   */
  private static boolean isFarthestDisplay(int index, int outcodeType) {
    // Returns false as soon as another display's centre lies beyond this display's edge in the
    // given direction. It is always true with one display or when mirrored. index must be a valid
    // device index.
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gd = ge.getScreenDevices();

    if ((gd != null) && (!isMirrored)) {
      Rectangle bounds = gd[index].getDefaultConfiguration().getBounds();

      for (int ctr = 0; ctr < gd.length; ctr++) {
        if (ctr != index) {
          GraphicsConfiguration gc = gd[ctr].getDefaultConfiguration();
          Rectangle rect = gc.getBounds();

          Point current = new Point((int) rect.getCenterX(), (int) rect.getCenterY());
          // OUT_LEFT is set when the point's x is less than bounds.x. OUT_RIGHT is set when x is
          // at or beyond bounds.x + width.
          if ((bounds.outcode(current) & outcodeType) != 0) {
            return false;
          }
        }
      }
    }

    return true;
  }
}
