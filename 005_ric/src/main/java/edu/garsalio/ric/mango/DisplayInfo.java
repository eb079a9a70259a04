package edu.garsalio.ric.mango;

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
 * A class for retrieving information about the displays associated with this
 * computer. For example, the size of a display and its insets.
 * 
 */
public class DisplayInfo {

	//Default screen info for main display
	public static final Dimension screenSizeDefault;
	public static final Insets screenInsetsDefault;
	/**
	 * Set only by the static block below. When true, every lookup ignores the device list and
	 * answers with the default screen size, the default insets and a single display at index 0.
	 */
	public static boolean isMirrored = false;
	
	static {
		// These values are read once when the class loads and do not follow later display changes.
		// In a headless environment Toolkit.getScreenSize throws HeadlessException, so loading
		// this class fails.
		screenSizeDefault = Toolkit.getDefaultToolkit().getScreenSize();
		screenInsetsDefault = Toolkit.getDefaultToolkit().getScreenInsets(
				GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getDefaultConfiguration());
		
		//Check to see if displays are mirrored
		Rectangle[] rects = null;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gd = ge.getScreenDevices();
		if(gd!=null) {
			rects = new Rectangle[gd.length];
			// Each screen is compared only with the one before it, so repeated bounds count as
			// mirroring only when the two devices are adjacent in the device list. Screen 0 is
			// never checked for zero size.
			for(int ctr=0; ctr<gd.length; ctr++) {
				GraphicsConfiguration gc = gd[ctr].getDefaultConfiguration();
				rects[ctr] = gc.getBounds();
				
				//A secondary screen with the same bounds as the previous one, or with zero width or height
				if(ctr>0) {
					boolean sameSize = rects[ctr].equals(rects[ctr-1]);
					boolean noSize = ((rects[ctr].width==0) || (rects[ctr].height==0));
					if( sameSize || noSize ) {
						isMirrored = true;
						// The first match decides; the remaining entries of rects stay null and
						// are not read.
						break;
					}
				}
			}
		} 
	}
	
	/**
	 * Returns the zero-based index of the display containing the location of the specified component. 
	 * @param win The component to test. 
	 * @return The index of the display.
	 */
	public static int findCurrentDisplayIndex(Component win) {
		// Stays 0 for a null component, for mirrored displays, and when the location falls on no
		// screen.
		int index = 0;
		
		if( win!=null ) {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice[] gd = ge.getScreenDevices();
			// Screen coordinates when the component is showing, otherwise coordinates relative to
			// its parent, which can then match a different display.
			Point location = getLocation(win);
			
			if(gd!=null && !isMirrored) {
				for(int ctr=0; ctr<gd.length; ctr++) {
					GraphicsConfiguration gc = gd[ctr].getDefaultConfiguration();
					Rectangle bounds = gc.getBounds();
					// Only the top-left corner is tested, so a window straddling two screens
					// belongs to the one holding that corner. Rectangle.contains excludes the
					// right and bottom edges.
					if(bounds.contains(location)) {
						index = ctr;
						break;
					}
				}
			}
		}
		
		return index;
	}
	
	/**
	 * Returns the size of the display with the specified index.
	 * @param index The zero-based index of the display.
	 * @return The size of the display.
	 */
	public static Dimension findSizeOfDisplay(int index) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gd = ge.getScreenDevices();
		if( (gd!=null) && !isMirrored ) {
			// index must lie between 0 and the device count minus one, otherwise an
			// ArrayIndexOutOfBoundsException is thrown. When mirrored, any index is accepted.
			GraphicsConfiguration gc = gd[index].getDefaultConfiguration();
			return gc.getBounds().getSize();
		} else {
			// Returns the shared static Dimension itself, so callers must not modify it.
			return screenSizeDefault;
		}
	}
	
	/**
	 * Returns the bounds of the display with the specified index.
	 * @param index The zero-based index of the display.
	 * @return The bounds of the display.
	 */
	public static Rectangle findBoundsOfDisplay(int index) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gd = ge.getScreenDevices();
		if( (gd!=null) && !isMirrored ) {
			GraphicsConfiguration gc = gd[index].getDefaultConfiguration();
			return gc.getBounds();
		} else {
			// A new Rectangle anchored at 0,0, since only the default size is known here.
			return new Rectangle(0, 0, screenSizeDefault.width, screenSizeDefault.height);
		}
	}
	
	/**
	 * Returns the insets of the display with the specified index.
	 * @param index The zero-based index of the display.
	 * @return The insets of the display.
	 */
	public static Insets findInsetsOfDisplay(int index) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gd = ge.getScreenDevices();
		if( (gd!=null) && !isMirrored ) {
			GraphicsConfiguration gc = gd[index].getDefaultConfiguration();
			return Toolkit.getDefaultToolkit().getScreenInsets(gc);
		} else {
			return screenInsetsDefault;
		}
	}
	
	/**
	 * Returns the sizes of every display. 
	 * @return An array of Dimensions, one element for each display.
	 */
	public static Dimension[] getAllDisplaySizes() {
		Dimension[] dims = null;
		
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gd = ge.getScreenDevices();
		if(gd!=null && !isMirrored) {
			dims = new Dimension[gd.length];
			for(int ctr=0; ctr<gd.length; ctr++) {
				GraphicsConfiguration gc = gd[ctr].getDefaultConfiguration();
				Rectangle rect = gc.getBounds();
				dims[ctr] = rect.getSize();
			}
		} else {
			// One entry when mirrored, so callers iterating by display see a single screen.
			dims = new Dimension[] {screenSizeDefault};
		}
		
		return dims;
	}
	
	/**
	 * Returns the bounds of every display. 
	 * @return An array of Rectangle, one element for each display.
	 */
	public static Rectangle[] getAllDisplayBounds() {
		Rectangle[] rects = null;
		
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gd = ge.getScreenDevices();
		if(gd!=null && !isMirrored) {
			rects = new Rectangle[gd.length];
			for(int ctr=0; ctr<gd.length; ctr++) {
				GraphicsConfiguration gc = gd[ctr].getDefaultConfiguration();
				rects[ctr] = gc.getBounds();
			}
		} else {
			rects = new Rectangle[] {new Rectangle(0, 0, screenSizeDefault.width, screenSizeDefault.height)};
		}
		
		return rects;
	}
	
	/**
	 * Returns the inset areas of all of the displays. 
	 * @return An array of Insets, one element for each display.
	 */
	public static Insets[] getAllDisplayInsets() {
		Insets[] insets = null;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gd = ge.getScreenDevices();
		if(gd!=null && !isMirrored) {
			insets = new Insets[gd.length];
			for(int ctr=0; ctr<gd.length; ctr++) {
				insets[ctr] = Toolkit.getDefaultToolkit().getScreenInsets(
						gd[ctr].getDefaultConfiguration());
			}
		} else {
			// Also the shared static instance, which callers must not modify.
			insets = new Insets[] {screenInsetsDefault};
		}
		
		return insets;
	}
	
	/**
	 * Helper function for returning whether the display with the specified index is the 
	 * farthest left display.
	 * @param index The zero-based index of the display.
	 * @return Whether the display is farthest left.
	 */
	public static boolean isFarthestLeftDisplay(int index) {
		return isFarthestDisplay(index, Rectangle.OUT_LEFT);
	}
	
	/**
	 * Helper function for returning whether the display with the specified index is the 
	 * farthest right display.
	 * @param index The zero-based index of the display.
	 * @return Whether the display is farthest right.
	 */
	public static boolean isFarthestRightDisplay(int index) {
		return isFarthestDisplay(index, Rectangle.OUT_RIGHT);
	}
	
	/**
	 * Helper function for returning whether the display with the specified index is the 
	 * farthest top display.
	 * @param index The zero-based index of the display.
	 * @return Whether the display is farthest top.
	 */
	public static boolean isFarthestTopDisplay(int index) {
		return isFarthestDisplay(index, Rectangle.OUT_TOP);
	}
	
	/**
	 * Helper function for returning whether the display with the specified index is the 
	 * farthest bottom display.
	 * @param index The zero-based index of the display.
	 * @return Whether the display is farthest bottom.
	 */
	public static boolean isFarthestBottomDisplay(int index) {
		return isFarthestDisplay(index, Rectangle.OUT_BOTTOM);
	}
	
	/**
	 * Helper function to determine if the specified display is farthest in the given direction.
	 * @param index The zero-based index of the display.
	 * @param outcodeType One of Rectangle.OUT_LEFT,  Rectangle.OUT_RIGHT, Rectangle.OUT_TOP, or
	 * Rectangle.OUT_BOTTOM.
	 * @return Whether the display is farthest in the given direction.
	 */
	private static boolean isFarthestDisplay(int index, int outcodeType) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gd = ge.getScreenDevices();
		if(gd!=null && !isMirrored) {
			// The same index range rule as findSizeOfDisplay applies.
			GraphicsConfiguration gc = gd[index].getDefaultConfiguration();
			Rectangle bounds = gc.getBounds();
			for(int ctr=0; ctr<gd.length; ctr++) {
				if(ctr!=index) {
					gc = gd[ctr].getDefaultConfiguration();
					Rectangle rect = gc.getBounds();
					// Only the centre of each other display is tested against this display's
					// edges, so a partly overlapping neighbour counts only if its centre lies past
					// the edge. Example: this display at x 0..1920 and another at x 1920..3840 has
					// a centre x of 2880. That sets OUT_RIGHT, so display 0 is farthest left but
					// not farthest right.
					Point current = new Point((int)rect.getCenterX(),(int)rect.getCenterY());
					if( (bounds.outcode(current)&outcodeType) != 0 ) 
						return false;
				}
			}
		}
		// Also true when mirrored or when only one display exists.
		return true;
	}
	
	/**
	 * Returns a default position for windows and dialogs opened without knowledge of the current
	 * window. The position will be on the upper left of the main display.
	 * @return The location of the top left corner of the window or dialog.
	 */
	public static Point getDefaultLocation() {
		// Always display 0, the first device reported. Example: bounds at 0,0 with a left inset of
		// 0 and a top inset of 25 give 20,45.
		Rectangle bounds = findBoundsOfDisplay(0);
		Insets insets = findInsetsOfDisplay(0);
		
		return new Point(bounds.x+insets.left+DEFAULT_PADDING,bounds.y+insets.top+DEFAULT_PADDING);
	}
	
	/**
	 * Given the specified Point, is it located on a real (side) screen. It must also not
	 * be located on the inset.
	 * @param loc The point to test.
	 * @return Whether it is a valid location.
	 */
	public static boolean isValidLocation(Point loc) {
		boolean valid = false;
		
		// The two arrays are queried separately but indexed together, which relies on both
		// reporting the displays in the same count and order.
		Rectangle[] allBounds = DisplayInfo.getAllDisplayBounds();
		Insets[] allInsets = DisplayInfo.getAllDisplayInsets();
		
		for(int ctr=0; ctr<allBounds.length; ctr++) {
			// The left and top edges inside the insets are included, and the right and bottom
			// edges are excluded. Only the point itself is checked, not any window size.
			if( (loc.x>=allBounds[ctr].x+allInsets[ctr].left) && 
				(loc.x<(allBounds[ctr].x+allBounds[ctr].width-allInsets[ctr].right)) && 
				(loc.y>=allBounds[ctr].y+allInsets[ctr].top ) &&
				(loc.y<(allBounds[ctr].y+allBounds[ctr].height-allInsets[ctr].bottom)) ) {
				valid = true;
				break;
			}
		}
		
		return valid;
	}
	
	/**
	 * Returns the location of the top left corner of a new window based on the current dialog's 
	 * window position and size. 
	 * @param current The current active component.
	 * @param nextSize The size of the new window.
	 * @param important Any hotspots on the current window that we want to avoid.
	 * @param forceLeft Whether we are forcing the window to the left.
	 * @param forceRight Whether we are forcing the window to the right.
	 * @param forceTop Whether we are forcing the window to the top.
	 * @return The location (top left corner) of the new window.
	 */
	public static Point getNextWindowLocation( Component current, Dimension nextSize, 
			Rectangle[] important, boolean forceLeft, boolean forceRight, boolean forceTop ) {
		
		// forceLeft takes priority over forceRight. With neither set, the side comes from where
		// the current window's centre lies on its screen. current must not be null here, although
		// findCurrentDisplayIndex accepts null.
		Point point = new Point();
		
		//Information on the display containing the current window
		int displayIndex = DisplayInfo.findCurrentDisplayIndex(current);
		Rectangle currentScreen = DisplayInfo.findBoundsOfDisplay(displayIndex);
		Insets currentInsets = DisplayInfo.findInsetsOfDisplay(displayIndex);
		
		//Info on the x,y and size of the current window
		Point currentLoc = getLocation(current);
		Dimension currentSize = current.getSize();
		// Integer division. Example: x 100 and width 401 give a centre of 300.
		int currentCenterX = currentLoc.x + (currentSize.width/2);
		
		//Determine if the new dialog will be placed on the left or right. If the current location
		//is past the horizontal center of the current screen, it will be placed on the left.
		boolean currentIsLeft = (currentCenterX < (currentScreen.x+(currentScreen.width/2)));
		
		//Unless a side is being forced
		if(forceLeft)
			currentIsLeft = true;
		else if(forceRight)
			currentIsLeft = false;
		
		//Position the new dialog: its X point
		if (currentIsLeft)
			point.x = currentLoc.x + currentSize.width + DisplayInfo.DEFAULT_PADDING;
		else
			point.x = currentLoc.x - DisplayInfo.DEFAULT_PADDING - nextSize.width;
		
		//Position the new dialog: its Y point
		if(forceTop)
			point.y = currentScreen.y + currentInsets.top + DisplayInfo.DEFAULT_PADDING;
		else
			point.y = currentLoc.y;
		
		//Make sure the new dialog won't go off the screen
		Rectangle nextBounds = new Rectangle(point.x,point.y,nextSize.width,nextSize.height);
		// The whole new window must fit inside the screen bounds. Insets are not subtracted here.
		boolean screenContainsNextWindow = currentScreen.contains(nextBounds);
		
		//Make sure do not cover up any important point on the other window, either
		boolean coversImportantArea = false;
		if( important != null ) {
			for( int ctr=0; ctr<important.length; ctr++ ) {
				// The important rectangles must use the same coordinates as nextBounds, that is,
				// the current window's screen coordinates.
				if( nextBounds.intersects(important[ctr]) ) {
					coversImportantArea = true;
					break;
				}
			}
		}
		
		// The fallback position is not checked again against the screen or the important areas.
		// Example: a current window at 500,300 with the new window going to the right gives
		// 520,320.
		if(!screenContainsNextWindow || coversImportantArea ) {
			
			//If so, just offset the dialog from the current window instead
			if (currentIsLeft)
				point.x = currentLoc.x + DisplayInfo.DEFAULT_PADDING;
			else
				point.x = currentLoc.x - DisplayInfo.DEFAULT_PADDING;
			
			if(forceTop)
				point.y = currentScreen.y + currentInsets.top + DisplayInfo.DEFAULT_PADDING;
			else
				point.y = currentLoc.y + DisplayInfo.DEFAULT_PADDING;
		}

		return point;
	}
	
	/**
	 * Returns the location of the top left corner of a new window based on the current components 
	 * window position and size. 
	 * @param current The current active component.
	 * @param nextSize The size of the new window.
	 * @param important Any hotspots on the current window that we want to avoid.
	 * @return The location (top left corner) of the new window.
	 */
	public static Point getNextWindowLocation( Component current, Dimension nextSize, 
			Rectangle[] important ) {
		return getNextWindowLocation( current, nextSize, important, false, false, false );
	}
	
	/**
	 * Returns the location of the top left corner of a new window so it appears in the center of 
	 * the current display. 
	 * @param parentWindow The current active window.
	 * @param dialogSize The size of the new window.
	 * @return The location (top left corner) of the new window.
	 */
	public static Point getCenterDialogLocation(Component parentWindow, Dimension dialogSize) {
		Point point = new Point();
		
		//Information on the display containing the parent window
		int displayIndex = DisplayInfo.findCurrentDisplayIndex(parentWindow);
		// Example: a 1920x1080 screen at 0,0 and a 400x300 dialog give 760,390. A dialog larger
		// than the screen gets a negative coordinate.
		Rectangle currentScreen = DisplayInfo.findBoundsOfDisplay(displayIndex);

		//Determine the center point of the screen
		Point center = new Point((int)currentScreen.getCenterX(),(int)currentScreen.getCenterY());
		
		//Position the new dialog: its X point
		point.x = center.x - (dialogSize.width/2);
		
		//Position the new dialog: its Y point
		point.y = center.y - (dialogSize.height/2);
		
		return point;
	}
	
	/**
	 * Returns the location of the top left corner of a new window so it appears in the relative 
	 * center to the parent. This may be outside the current display, but is supposed to 
	 * be relative to the parent window.
	 * @param parentWindow The current active window.
	 * @param dialogSize The size of the new window.
	 * @return The location (top left corner) of the new window.
	 */
	public static Point getCenterDialogLocationRelative(Component parentWindow, Dimension dialogSize) {
		//Determine the bounds of the current window
		Rectangle bounds = parentWindow.getBounds();
		// getBounds gives a location relative to the parent container, so it is replaced with the
		// screen location before centring.
		bounds.setLocation(getLocation(parentWindow));
		return getCenterDialogLocationRelative(bounds, dialogSize);
	}

	/**
	 * Returns the location of the top left corner of a new window so it appears in the relative 
	 * center to the parent. This may be outside the current display, but is supposed to 
	 * be relative to the parent window.
	 * @param parentBounds The Rectangle describing the current parent.
	 * @param dialogSize The size of the new window.
	 * @return The location (top left corner) of the new window.
	 */
	public static Point getCenterDialogLocationRelative(Rectangle parentBounds, Dimension dialogSize) {
		Point point = new Point();

		//Determine the center point of the current window
		Point center = new Point((int)parentBounds.getCenterX(),(int)parentBounds.getCenterY());
		
		//Position the new dialog: its X point
		point.x = center.x - (dialogSize.width/2);
		
		//Position the new dialog: its Y point
		point.y = center.y - (dialogSize.height/2);
		
		return point;
	}
	
	/**
	 * Returns the location of the top left corner of a new window so it does not cover
	 * the top area of the parent. This may be outside the current display, but is supposed to 
	 * be relative to the parent window.
	 * @param parentBounds The Rectangle describing the current parent.
	 * @param dialogSize The size of the new window.
	 * @return The location (top left corner) of the new window.
	 */
	public static Point getNonOccludingDialogLocationRelative(Rectangle parentBounds, Dimension dialogSize) {
		// The dialog's top edge sits at 90% of the parent's height, so it overlaps only the bottom
		// tenth of the parent. Example: a parent at y 100 with height 500 gives 600 minus 50,
		// which is 550.
		Point point = new Point();

		//Determine the center point of the current window
		Point center = new Point((int)parentBounds.getCenterX(),(int)parentBounds.getCenterY());
		
		//Position the new dialog: its X point
		point.x = center.x - (dialogSize.width/2);
		
		//Position the new dialog: its Y point
		point.y = (parentBounds.y + parentBounds.height) - (int)Math.round(0.1*parentBounds.height);
		
		return point;
	}
	
	/**
	 * Returns the location of the top left corner of a new window so it does not cover
	 * the top area of the parent. This may be outside the current display, but is supposed to 
	 * be relative to the parent window.
	 * @param parentWindow The current parent window.
	 * @param dialogSize The size of the new window.
	 * @return The location (top left corner) of the new window.
	 */
	public static Point getNonOccludingDialogLocationRelative(Component parentWindow, Dimension dialogSize) {
		//Determine the bounds of the current window
		Rectangle bounds = parentWindow.getBounds();
		bounds.setLocation(getLocation(parentWindow));
		return getNonOccludingDialogLocationRelative(bounds, dialogSize);
	}
	
	/**
	 * Returns the location of a component on the screen. If the component is not showing,
	 * its location relative to its parent is returned instead.
	 * @param com The component of interest.
	 * @return The location of the top left corner.
	 */
	private static Point getLocation( Component com) {
		Point point = null;
		
		try {
			// This throws IllegalComponentStateException when the component is not showing. The
			// fallback is in parent coordinates, so callers get a different coordinate system in
			// that case.
			point = com.getLocationOnScreen();
		} catch(IllegalComponentStateException ex) {
			point = com.getLocation();
		}
		
		return point;
	}
	
	/**
	 * The default padding between windows.
	 */
	public static final int DEFAULT_PADDING = 20;
	
}
