package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.nio.ByteBuffer;

import javax.swing.JFrame;

/**
 * An interface that declares methods to define in a controller class for it to
 * handle correct behavior
 * 
 */
public interface ViewerController extends BasicController {
	/**
	 * Adds a new image file to the open Mango
	 */
	public ViewerController addNewImage(ImageDimensions id, VoxelDimensions vd,
			String title, String filename);

	/**
	 * Adds a new image file to the open Mango
	 */
	public ViewerController addNewImage(ImageDimensions imageDim,
			VoxelDimensions voxelDim, ImageRange autoRange,
			ByteBuffer[] imageBufs, String filename, String absPath);

	/**
	 * Returns all loaded images and overlays.
	 */
	public ViewerController[] getAllViewerControllers(boolean getOverlays);

	/**
	 * Associates a JFrame with the plugin window
	 */
	public void associatePluginWindow(String pluginName, JFrame plugin);

	/**
	 * If present, closes the JFrame associated with the plugin window
	 */
	public void closeAssociatedWindow(String pluginName);

	/**
	 * Returns an instance of the Mango's <b>temp</b> folder that loaded the
	 * plugin
	 */
	public File getTempDir();

	/**
	 * Returns an instance of the Mango's <b>lib</b> folder that loaded the
	 * plugin
	 */
	public File getLibDir();

	/**
	 * Sets location of Mango using Point class
	 */
	public void setViewerLocation(Point viewerLocation);

	/**
	 * Sets size of the viewer
	 */
	public void setViewerSize(int others);

	/**
	 * Sets the Viewer Window to the front
	 */
	public void toFront();

	/**
	 * Repaints the Viewers in the main image
	 */
	public void updateAllViewers();

	/**
	 * Returns the atlas for the given file reference
	 */
	public Atlas getAtlas(String fileRef);

	/**
	 * Returns a reference to the JFrame
	 */
	public JFrame getFrame();

	/**
	 * Obtains an appropriate location for a plugin window. This location is at
	 * the center of the ViewerWindow if there is space to put it within the
	 * viewer window center. Otherwise, it finds the best fit on the monitor
	 * center.
	 */
	public Point findGoodPluginWindowLocation(Dimension pluginSize);

	/**
	 * Finds a location that centers a window of the given size on the screen.
	 */
	public Point findCenterRelativeToScreen(Dimension screenSize);

	/**
	 * Finds a location that centers a window of the given size on the viewer.
	 */
	public Point findCenterRelativeToViewer(Dimension pluginSize);

	/**
	 * Finds the current size of the display that the plugin or associated
	 * viewer window is on.
	 */
	public Dimension findCurrentDisplaySize();

	/**
	 * Finds the current bounds of the display that the plugin or associated
	 * viewer window is on.
	 */
	public Rectangle findCurrentDisplayBounds();

	/**
	 * Finds the current insets of the display that the plugin or associated
	 * viewer window is on.
	 */
	public Insets findCurrentDisplayInsets();

	@Deprecated
	public void startIndeterminateProgressBar();

	/**
	 * Deprecated like startIndeterminateProgressBar. It must likewise still be implemented.
	 */
	@Deprecated
	public void endIndeterminateProgressBar();

	/**
	 * Logs a message to the console tab of the main console window
	 */
	public void logToConsole(String message);
}
