/*
 * Declares what a slice viewer must also offer to drive a 3-D surface view: per-plane surface
 * textures, rebuilding, recoloring and transforming the surface, adding and removing points and
 * lines picked on it, and image and voxel geometry for mapping surface positions to volume
 * indices.
 */
package edu.garsalio.ric.visualization.surface;

import edu.garsalio.ric.mango.MangoSliceViewer;
import edu.garsalio.ric.mango.ViewerFrame;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.visualization.surface.building.SurfaceBuildParameters;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.Color;
import java.awt.image.BufferedImage;

public interface MangoSurfaceViewer extends MangoSliceViewer {
    void updateSurfaceTextures(boolean forceUpdate);

    /**
     * Reads one plane's texture, while setSurfaceTextureImage supplies the X, Y and Z textures
     * together in a single call.
     */
    BufferedImage getSurfaceTextureImage(int plane);

    void setSurfaceTextureImage(BufferedImage textureX, BufferedImage textureY, BufferedImage textureZ);

    void updateActivePlanes(boolean visible);

    void updateSurface();

    void updateSurfaceColor(Color surfaceColor, Color backgroundColor);

    void updateSurfaceTransform(boolean reset);

    void updateSurfaceShapeVisibility();

    void doSticky();

    double getSurfaceThreshold();

    void buildSurface(SurfaceBuildParameters params);

    /**
     * Returns the created point so the same object can later be passed to removePointFromSurface.
     */
    POI addPointFromSurface(Coordinate coordinate, int color);

    void removePointFromSurface(POI point);

    /**
     * Returns the created line so the same object can later be passed to removeLineFromSurface.
     */
    LOIShape addLineFromSurface(Coordinate start, Coordinate end, int color, int width);

    void removeLineFromSurface(LOIShape line);

    SurfaceRenderer getSurfaceRender();

    int getXDim();

    int getYDim();

    int getZDim();

    double getXSize();

    double getYSize();

    double getZSize();

    ImageDimensions getImageDimensions();

    VoxelDimensions getVoxelDimensions();

    boolean containsIndex(Coordinate index);

    ViewerFrame getViewerFrame();

    Volume getBaseVolume();

    String getNiceImageTitle();

    int getOrientationCertainty();

    void setCurrentIndex(Coordinate index);

    void updateAllLines();

    void updateAllPoints();

    boolean hasOverlayTimeseries();

    boolean isWorldMode();
}
