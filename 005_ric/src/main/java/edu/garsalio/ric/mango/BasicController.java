/*
 * Declares what a Mango viewer offers to tools and plugins without tying them to one viewer class.
 * This covers repaint and update calls, and listener registration. It also covers navigation by
 * slice direction, slice position, coordinate and timepoint, ROI colour and tool settings,
 * overlays and transforms, image capture, and conversion between index and world coordinates. The
 * three slice-direction constants are the only values defined here; all behaviour lies in
 * implementations.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageVolume;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;

public interface BasicController
{
    /**
     * These are the direction codes for getMainSliceDirection and setMainSliceDirection.
     * AddROIDialogPanel maps its radio buttons to them and uses -1 when none applies.
     */
    public static final int SLICE_DIRECTION_AXIAL = 0;
    public static final int SLICE_DIRECTION_CORONAL = 1;
    public static final int SLICE_DIRECTION_SAGITTAL = 2;

    public void repaint();
    public void updateViewer();
    public void updateToolBox();
    public void updateRange();
    public void updateRange(ScreenImage activeVolume);
    public boolean isInWorkingState();
    public void setNavigationDisabledState(boolean isDisabled);
    public void setStopPaintingState(boolean doStop);
    public boolean isClosing();
    /**
     * Mouse and mouse-motion listeners are added and removed with an int index, as screen
     * transforms are fetched, while key listeners take no index.
     */
    public void addMouseListener(MouseListener ml, int index);
    public void removeMouseListener(MouseListener mi, int index);
    public void addMouseMotionListener(MouseMotionListener mml, int index);
    public void removeMouseMotionListener(MouseMotionListener mmi, int index);
    public void addKeyListener(KeyListener kl);
    public void removeKeyListener(KeyListener kl);

    public AffineTransform getScreenTransform(int index);
    public int getCurrentOverlayIndex();
    public int getCurrentTransformIndex();
    public int getCoordinateType();
    public boolean isVOIMode();
    public boolean isRadiologicalMode();
    @Deprecated
    public int getCurrentROI();
    public int getROIColor();
    public int getROITool();

    public int getMainSliceDirection();
    public int getMainSlicePosition();

    public void setMainSliceDirection(int sliceDirection);
    public void setMainSlicePosition(int slicePosition);

    /**
     * Each coordinate getter takes a Coordinate argument and also returns one.
     */
    public Coordinate getCurrentCoordinate(Coordinate coord);
    public Coordinate getCurrentIndex(Coordinate coord);
    public void setCurrentCoordinate(Coordinate coord);
    public void setCurrentIndex(Coordinate coord);

    public int getCurrentTimepoint();
    public void setCurrentTimepoint(int timepoint);
    public void setCurrentTimepoint(int timepoint, ImageVolume maskVolume);

    public void setShowLowerCrosshairs(boolean doShow);
    public void setShowMainCrosshairs(boolean doShow);

    public void doClickMenuItem(String menuName);
    public void pluginOperationCompleted();
    public void addTransform(int type, double[][] transformMatrix, String name);
    public void addOverlay(URI uri, ImageVolume newOverlay, String name, double alpha);
    public void addSliceListener(SliceListener sliceListener, int whichScreen);
    public void removeSliceListener(SliceListener sliceListener, int whichScreen);
    public BufferedImage makePluginOverlay(int overlayColor);
    public void removePluginOverlays();
    public void setCoordinateType(int type);
    /**
     * The getMainImage overloads differ in an optional reusable image, a rotation, bytes per pixel
     * and an overlay flag.
     */
    public BufferedImage getMainImage(BufferedImage reusableBufferedImage, int currentRotation);
    public BufferedImage getMainImage();
    public BufferedImage getMainImage(BufferedImage reusableBufferedImage, int currentRotation, boolean withOverlay);
    public BufferedImage getMainImage(BufferedImage reusableBufferedImage, int currentRotation, int bytesPerPixel, boolean withOverlay);
    public BufferedImage getMainImage(boolean withOverlay);
    public Point getViewerLocation();
    public Dimension getViewerSize();
    public File getLoadedFile();
    public String getImageTitle();
    public MangoData getMangoData();
    /**
     * Progress meters can be made with or without a title.
     */
    public ProgressMeter makeProgressMeter(String title);
    public ProgressMeter makeProgressMeter();
    @Deprecated
    public void setImageOrigin(Coordinate origin);
    public Coordinate getImageOrigin();
    public void importROI(URI uri, boolean append, boolean silent);
    /**
     * There is one lookup per colour channel, each taking an int value and returning an int.
     */
    public int lookupDefaultRed(int value);
    public int lookupDefaultGreen(int value);
    public int lookupDefaultBlue(int value);
    public Atlas getAtlas();
    public void doMagicWandRemove(Point imageClickPoint);
    public void doMagicWandPreserve(Point imageClickPoint);
    public void setROIColor(int itemValue);
    public void setROITool(int itemValue);
    public ImageVolume makeNewVolume();
    public void setOriginTo(Coordinate origin);
    public void buildSurface();
    public String getMangoVersion();
    /**
     * Both conversions return void, so a converted result can only come back through the
     * Coordinate passed in or through other state.
     */
    public void convertIndexToWorldCoordinate(Coordinate pos);
    public void convertWorldToIndexCoordinate(Coordinate pos);
    public void useTransform(boolean useCurrentTransform);
    public void removeTopOverlay();
}
