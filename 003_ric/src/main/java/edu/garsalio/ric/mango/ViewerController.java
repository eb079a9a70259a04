/*
 * Declares what a viewer controller offers beyond BasicController: creating images from
 * dimensions, listing controllers, tying plugin windows to a viewer and closing them by
 * description, positioning and sizing the viewer, finding window placements and display bounds,
 * driving an indeterminate progress bar and writing to a console.
 */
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

public interface ViewerController extends BasicController {

    public ViewerController addNewImage(
        ImageDimensions dim,
        VoxelDimensions vd,
        String description, String pluginName);

    /**
     * Unlike the overload above, this one also takes an ImageRange and an array of ByteBuffers
     * holding data; both return a ViewerController.
     */
    public ViewerController addNewImage(
        ImageDimensions dim,
        VoxelDimensions vd,
        ImageRange ir,
        ByteBuffer[] bb,
        String description, String pluginName);

    public ViewerController[] getAllViewerControllers(boolean hidden);

    public void associatePluginWindow(
        String pluginName, JFrame aWindow);

    public void closeAssociatedWindow(String description);

    public File getTempDir();

    public File getLibDir();

    public void setViewerLocation(Point aPoint);

    public void setViewerSize(int aWidth);

    public void toFront();

    public void updateAllViewers();

    public Atlas getAtlas(String resource);

    public JFrame getFrame();

    /**
     * These three take the size of a window to be placed and return a Point for it.
     */
    public Point findGoodPluginWindowLocation(Dimension aDim);

    public Point findCenterRelativeToScreen(Dimension aDim);

    public Point findCenterRelativeToViewer(Dimension aDim);

    public Dimension findCurrentDisplaySize();

    public Rectangle findCurrentDisplayBounds();

    public Insets findCurrentDisplayInsets();

    public void startIndeterminateProgressBar();

    public void endIndeterminateProgressBar();

    public void logToConsole(String aStr);
}
