/*
 * Answers questions about the machine's screens through the AWT graphics environment: which
 * display holds a component, each display's size, bounds and usable insets, whether a display is
 * outermost in a direction, and where to place a new window or dialog. The static block sets
 * isMirrored once, at class load. From then on, each per-display query answers from
 * screenSizeDefault and screenInsetsDefault as if there were one display at index 0. The device
 * list is fetched again on every call, so an index from findCurrentDisplayIndex is meant for the
 * other methods only while the display setup stays the same. getLocation supplies the component
 * positions that the placement methods work from.
 */
package edu.garsalio.ric.plugins.mangoplugin.sn;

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

public class DisplayInfo {
	/**
	 * Captured once at class load from the default screen. It is the single-display fallback
	 * whenever the device list is null or isMirrored is set.
	 */
	public static final Dimension screenSizeDefault = Toolkit.getDefaultToolkit().getScreenSize();
	public static final Insets screenInsetsDefault = Toolkit.getDefaultToolkit().getScreenInsets(
	        GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());

	/**
	 * Once set true, every lookup below ignores screenIndex and answers for one display from the
	 * defaults.
	 */
	public static boolean isMirrored = false;

	static {
		GraphicsDevice[] screenDevicesTmp = null;
		screenDevicesTmp = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		if (screenDevicesTmp != null) {
			Rectangle[] rectangles = new Rectangle[screenDevicesTmp.length];
			// Only neighbouring devices are compared. Two devices both at (0,0,1920,1080) set the
			// flag, as does a zero-width or zero-height device from index 1 on. Device 0's own
			// size is never tested.
			for (int i = 0; i < screenDevicesTmp.length; i++) {
				rectangles[i] = screenDevicesTmp[i].getDefaultConfiguration().getBounds();
				if (i > 0) {
					if (rectangles[i].equals(rectangles[i - 1]) == true
					        || (rectangles[i].width == 0 || rectangles[i].height == 0)) {
						isMirrored = true;
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns the index of the first device whose bounds contain the component's location. It
	 * returns 0 for a null component, when mirrored, or when no device contains that point, for
	 * example a window whose top-left corner was dragged off every screen.
	 */
	public static int findCurrentDisplayIndex(Component component) {
		int mostOverlap = 0;

		if (component != null) {
			GraphicsDevice[] screenDevicesTmp = GraphicsEnvironment
			        .getLocalGraphicsEnvironment().getScreenDevices();

			// Only the top-left point is tested, so a window straddling two displays counts as
			// being on the one that holds its corner.
			Point componentLocation = getLocation(component);

			if (screenDevicesTmp == null || isMirrored == true) {
				return 0;
			} else {
				for (int i = 0; i < screenDevicesTmp.length; i++) {
					Rectangle bounds = screenDevicesTmp[i]
					        .getDefaultConfiguration().getBounds();
					if (bounds.contains(componentLocation)) {
						return i;
					}
				}
			}
		}

		return mostOverlap;
	}

	/**
	 * screenIndex must be valid for the current device array, otherwise the array access throws.
	 * In the fallback case the shared static Dimension itself is returned, so callers must not
	 * modify it.
	 */
	public static Dimension findSizeOfDisplay(int screenIndex) {
		GraphicsDevice[] screenDevicesTmp = GraphicsEnvironment
		        .getLocalGraphicsEnvironment().getScreenDevices();

		if (screenDevicesTmp == null || isMirrored == true) {
			return screenSizeDefault;
		} else {
			GraphicsConfiguration config = screenDevicesTmp[screenIndex]
			        .getDefaultConfiguration();
			return config.getBounds().getSize();
		}
	}

	/**
	 * The fallback builds a new rectangle at origin (0,0) with the default screen size, so screen
	 * offsets are lost when mirrored.
	 */
	public static Rectangle findBoundsOfDisplay(int screenIndex) {
		GraphicsDevice[] screenDevicesTmp = GraphicsEnvironment
		        .getLocalGraphicsEnvironment().getScreenDevices();

		if (screenDevicesTmp == null || isMirrored == true) {
			return new Rectangle(0, 0, screenSizeDefault.width, screenSizeDefault.height);
		} else {
			GraphicsConfiguration config = screenDevicesTmp[screenIndex]
			        .getDefaultConfiguration();
			return config.getBounds();
		}
	}

	/**
	 * Insets are the parts of the display taken by system bars, as reported by the toolkit for
	 * that device's configuration.
	 */
	public static Insets findInsetsOfDisplay(int screenIndex) {
		GraphicsDevice[] screenDevicesTmp = GraphicsEnvironment
		        .getLocalGraphicsEnvironment().getScreenDevices();

		if (screenDevicesTmp == null || isMirrored == true) {
			return screenInsetsDefault;
		} else {
			GraphicsConfiguration config = screenDevicesTmp[screenIndex].getDefaultConfiguration();
			return Toolkit.getDefaultToolkit().getScreenInsets(config);
		}
	}

	/**
	 * Has one entry per device in device order, so positions match the indexes the single-display
	 * methods take. When mirrored, it holds just the default size.
	 */
	public static Dimension[] getAllDisplaySizes() {
		Dimension[] sizes = null;

		GraphicsDevice[] screenDevicesTmp = null;
		screenDevicesTmp = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		if (screenDevicesTmp == null || isMirrored == true) {
			sizes = new Dimension[] { screenSizeDefault };
		} else {
			sizes = new Dimension[screenDevicesTmp.length];
			for (int i = 0; i < screenDevicesTmp.length; i++) {
				GraphicsConfiguration config = screenDevicesTmp[i].getDefaultConfiguration();
				Dimension size = config.getBounds().getSize();
				sizes[i] = size;
			}
		}

		return sizes;
	}

	public static Rectangle[] getAllDisplayBounds() {
		Rectangle[] bounds = null;

		GraphicsDevice[] screenDevicesTmp = null;
		screenDevicesTmp = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		if (screenDevicesTmp == null || isMirrored == true) {
			bounds = new Rectangle[] { new Rectangle(0, 0, screenSizeDefault.width,
			        screenSizeDefault.height) };
		} else {
			bounds = new Rectangle[screenDevicesTmp.length];
			for (int i = 0; i < screenDevicesTmp.length; i++) {
				GraphicsConfiguration config = screenDevicesTmp[i]
				        .getDefaultConfiguration();
				bounds[i] = config.getBounds();
			}
		}

		return bounds;
	}

	public static Insets[] getAllDisplayInsets() {
		Insets[] insets = null;

		GraphicsDevice[] screenDevicesTmp = null;
		screenDevicesTmp = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		if (screenDevicesTmp == null || isMirrored == true) {
			insets = new Insets[] { screenInsetsDefault };
		} else {
			insets = new Insets[screenDevicesTmp.length];
			for (int i = 0; i < screenDevicesTmp.length; i++) {
				GraphicsConfiguration config = screenDevicesTmp[i].getDefaultConfiguration();
				insets[i] = Toolkit.getDefaultToolkit().getScreenInsets(config);
			}
		}

		return insets;
	}

	public static boolean isFarthestLeftDisplay(int screenIndex) {
		return isFarthestDisplay(screenIndex, Rectangle.OUT_LEFT);
	}

	public static boolean isFarthestRightDisplay(int screenIndex) {
		return isFarthestDisplay(screenIndex, Rectangle.OUT_RIGHT);
	}

	public static boolean isFarthestTopDisplay(int screenIndex) {
		return isFarthestDisplay(screenIndex, Rectangle.OUT_TOP);
	}

	public static boolean isFarthestBottomDisplay(int screenIndex) {
		return isFarthestDisplay(screenIndex, Rectangle.OUT_BOTTOM);
	}

	/**
	 * For each other display, its centre is tested against this display's bounds with
	 * Rectangle.outcode. If the centre lies beyond in the flag's direction, this display is not
	 * the farthest. Example: display 0 at (0,0,1920,1080) and display 1 at (1920,0,1920,1080).
	 * Display 1's centre (2880,540) is OUT_RIGHT of display 0, so 0 is not farthest right but is
	 * farthest left. With one display, or when mirrored, every direction answers true.
	 */
	private static boolean isFarthestDisplay(int screenIndex, int flag) {
		GraphicsDevice[] screenDevicesTmp = GraphicsEnvironment
		        .getLocalGraphicsEnvironment().getScreenDevices();

		if (screenDevicesTmp == null || isMirrored == true) {
			return true;
		}

		Rectangle bounds = screenDevicesTmp[screenIndex]
		        .getDefaultConfiguration().getBounds();

		for (int i = 0; i < screenDevicesTmp.length; i++) {
			if (i != screenIndex) {
				Rectangle boundsTmp = screenDevicesTmp[i]
				        .getDefaultConfiguration().getBounds();

				// The centre is truncated to int before the test, so a half-pixel offset is
				// dropped.
				if ((bounds.outcode(new Point((int) boundsTmp.getCenterX(),
				        (int) boundsTmp.getCenterY())) & flag) != 0) {
					return false;
				}
			}
		}

		return true;
	}

	public static final int DEFAULT_PADDING = 20;

	/**
	 * Gives the top-left of display 0's usable area, pushed in by the padding. Bounds at (0,0)
	 * with a top inset of 25 give (20,45).
	 */
	public static Point getDefaultLocation() {
		int padding = DEFAULT_PADDING;

		Rectangle bounds = findBoundsOfDisplay(0);
		Insets insets = findInsetsOfDisplay(0);

		Point point = new Point();
		point.x = bounds.x + insets.left + padding;
		point.y = bounds.y + insets.top + padding;

		return point;
	}

	/**
	 * Left and top edges count as inside, right and bottom edges do not. Bounds and insets come
	 * from separate device queries, and the loop needs both arrays to be the same length.
	 */
	public static boolean isValidLocation(Point point) {
		boolean isValid = false;

		Rectangle[] bounds = getAllDisplayBounds();
		Insets[] insets = getAllDisplayInsets();
		for (int i = 0; i < bounds.length; i++) {
			if (point.x >= bounds[i].x + insets[i].left
			        && point.x < bounds[i].x + bounds[i].width - insets[i].right
			        && point.y >= bounds[i].y + insets[i].top
			        && point.y < bounds[i].y + bounds[i].height - insets[i].bottom) {
				isValid = true;
				break;
			}
		}

		return isValid;
	}

	public static Point getNextWindowLocation(Component component,
	        Dimension windowSize, Rectangle[] excludedBounds) {
		return getNextWindowLocation(component, windowSize, excludedBounds, false, false, false);
	}

	/**
	 * component must not be null: getLocation and getSize are called on it directly. The returned
	 * point is a proposal; only the first candidate is checked against the display and
	 * excludedBounds.
	 */
	public static Point getNextWindowLocation(Component component,
	        Dimension windowSize, Rectangle[] excludedBounds, boolean drawRight, boolean drawLeft, boolean drawTop) {
		int padding = DEFAULT_PADDING;
		// The incoming flags are kept because drawRight is overwritten below with the side
		// computed from the component's position.
		boolean drawRightDefault = drawRight;
		boolean drawLeftDefault = drawLeft;
		boolean drawTopDefault = drawTop;

		Point point = new Point();

		int componentScreenIndex = findCurrentDisplayIndex(component);
		Rectangle componentBounds = findBoundsOfDisplay(componentScreenIndex);
		Insets componentInsets = findInsetsOfDisplay(componentScreenIndex);

		Point componentPosition = getLocation(component);
		Dimension componentSize = component.getSize();

		// Chooses the right side when the component's horizontal centre is left of the display's
		// centre. On a display spanning 0 to 1920, a component at x=100 with width 400 has centre
		// 300 < 960, so the window goes right at x = 100 + 400 + 20 = 520. A forced drawRight wins
		// over drawLeft.
		drawRight = (componentPosition.x + componentSize.width / 2) < (componentBounds.x
		        + componentBounds.width / 2);
		if (drawRightDefault) {
			drawRight = true;
		} else if (drawLeftDefault) {
			drawRight = false;
		}

		if (drawRight) {
			point.x = componentPosition.x + componentSize.width + padding;
		} else {
			// Puts the window's right edge one padding left of the component. Component x=1500 and
			// window width 300 give x=1180.
			point.x = componentPosition.x - padding - windowSize.width;
		}

		// With drawTop, y is the display's top plus its top inset and padding, not the component's y.
		if (drawTopDefault) {
			point.y = componentBounds.y + componentInsets.top + padding;
		} else {
			point.y = componentPosition.y;
		}

		Rectangle windowBounds = new Rectangle(point.x, point.y, windowSize.width, windowSize.height);

		boolean intersectsAnyExcluded = false;
		if (excludedBounds != null) {
			for (int i = 0; i < excludedBounds.length; i++) {
				if (windowBounds.intersects(excludedBounds[i])) {
					intersectsAnyExcluded = true;
					break;
				}
			}
		}

		// The containment test uses raw display bounds, not insets. On a miss, the point falls
		// back to a small cascade offset from the component's own corner. That point is not tested
		// again, so it may overlap the component or the excluded areas.
		if (!componentBounds.contains(windowBounds) || intersectsAnyExcluded) {
			if (drawRight) {
				point.x = componentPosition.x + padding;
			} else {
				point.x = componentPosition.x - padding;
			}

			if (drawTopDefault) {
				point.y = componentBounds.y + componentInsets.top + padding;
			} else {
				point.y = componentPosition.y + padding;
			}
		}

		return point;
	}

	/**
	 * Centres on the component's whole display, not on the component. A display at
	 * (1920,0,1920,1080) and a 400x300 dialog give (2880 - 200, 540 - 150) = (2680,390).
	 */
	public static Point getCenterDialogLocation(Component component,
	        Dimension dialogSize) {
		Point point = new Point();

		int componentScreenIndex = findCurrentDisplayIndex(component);
		Rectangle componentBounds = findBoundsOfDisplay(componentScreenIndex);

		Point centerPoint = new Point((int) componentBounds.getCenterX(),
		        (int) componentBounds.getCenterY());

		point.x = centerPoint.x - dialogSize.width / 2;
		point.y = centerPoint.y - dialogSize.height / 2;

		return point;
	}

	/**
	 * Replaces the bounds' location with getLocation's value, so a visible component is measured
	 * in screen coordinates.
	 */
	public static Point getCenterDialogLocationRelative(Component component,
	        Dimension dialogSize) {
		Rectangle rectangle = component.getBounds();
		rectangle.setLocation(getLocation(component));
		return getCenterDialogLocationRelative(rectangle, dialogSize);
	}

	/**
	 * Nothing is clamped, so a dialog larger than the rectangle can extend past it or off the
	 * display.
	 */
	public static Point getCenterDialogLocationRelative(Rectangle rectangle,
	        Dimension dialogSize) {
		Point point = new Point();

		Point centerPoint = new Point((int) rectangle.getCenterX(),
		        (int) rectangle.getCenterY());

		point.x = centerPoint.x - dialogSize.width / 2;
		point.y = centerPoint.y - dialogSize.height / 2;

		return point;
	}

	/**
	 * The dialog is centred horizontally, and its top sits 90% of the way down the rectangle. With
	 * y=100 and height 500, top = 100 + 500 - 50 = 550, so the dialog covers only the bottom tenth
	 * and hangs below.
	 */
	public static Point getNonOccludingDialogLocationRelative(Rectangle rectangle,
	        Dimension dialogSize) {
		Point point = new Point();

		Point centerPoint = new Point((int) rectangle.getCenterX(),
		        (int) rectangle.getCenterY());

		point.x = centerPoint.x - dialogSize.width / 2;
		point.y = rectangle.y + rectangle.height
		        - (int) Math.round(.10 * rectangle.height);

		return point;
	}

	public static Point getNonOccludingDialogLocationRelative(Component component,
	        Dimension dialogSize) {
		Rectangle rectangle = component.getBounds();
		rectangle.setLocation(getLocation(component));
		return getNonOccludingDialogLocationRelative(rectangle, dialogSize);
	}

	/**
	 * Uses screen coordinates only for a visible component. getLocationOnScreen throws
	 * IllegalComponentStateException when the component is not showing; that is logged, and the
	 * parent-relative getLocation is used instead.
	 */
	private static Point getLocation(Component component) {
		Point point = null;

		try {
			if (component.isVisible()) {
				point = component.getLocationOnScreen();
			}
		} catch (IllegalComponentStateException e) {
			AppLogger.warn(e);
		}

		if (point == null) {
			point = component.getLocation();
		}

		return point;
	}
}
