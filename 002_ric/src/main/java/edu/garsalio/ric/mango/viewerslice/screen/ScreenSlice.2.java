package edu.garsalio.ric.mango.viewerslice.screen;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.SliceListener;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.menus.context.ContextMenuListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.lines.manager.LOISpecialManager;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.roi.points.manager.POISpecialManager;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;
import javax.swing.JComponent;

/**
 * Screen component that draws one slice of a volume together with its overlays and shapes.
 */
public class ScreenSlice extends JComponent implements ContextMenuListener, MouseListener, MouseMotionListener, MouseWheelListener, VideoCaptureManager {
    private transient Mango mango;
    private SliceViewer viewer;
    private transient Volume volume;
    private boolean containsMouse;
    private boolean useHistogram;
    private boolean usePreview;
    private boolean[] hasOverlay;
    private int numSlices;
    private int xDim;
    private int yDim;
    private int currentSlice;
    private int[] rgbData;
    private int[] dicomOverlayData;
    private int[] textureData;
    private int[] shrinkWrapper;
    private int[][] overlayRGBData;
    private transient BufferedImage screenSlice; //Display contents
    private transient BufferedImage screenSliceFiltered; //Display contents
    private transient BufferedImage screenSliceFilteredScaled; //Display contents
    private transient BufferedImage overlayMixer;
    private transient BufferedImage overlayMixerScaled;
    private transient BufferedImage histogramOverlay;
    private transient BufferedImage histogramOverlayScaled;
    private transient BufferedImage screenSliceFilteredRetina;
    private transient BufferedImage radiologicalFiltered; //Left/right flipped copy used in radiological mode
    private transient BufferedImage dicomOverlay;
    private transient BufferedImage dicomOverlayScaled;
    private transient List<BufferedImage> pluginOverlays; //Additional images drawn over the slice
    private transient BufferedImage[] overlayScreenSlice;
    private transient BufferedImage textureImage;
    private transient BufferedImage[] overlayScreenSliceFiltered;
    private transient BufferedImage[] overlayScreenSliceFilteredScaled;
    private transient ScreenVolume[] overlays;
    private AffineTransform screenTransform;
    private AffineTransform radiologicalTransform;
    private AffineTransform finalTransform; //Transform for unscaled images
    private final AffineTransform finalTransform2 = new AffineTransform(); //Transform for radiological images
    private AffineTransform finalTransformImage; //Transform for scaled images
    private Rectangle boundingBox;

    private Ellipse2D.Double centroidMarker;
    private Ellipse2D.Double centroidMarkerOutter;
    private Ellipse2D.Double crosssectionMarker;
    private Ellipse2D.Double handle;
    private GeneralPath allSelectedBoundsPath;
    private GeneralPath polyLinePath;
    private GeneralPath[] handlesPath;
    private Point adjustingLOIShapeGrabPoint;
    private Point adjustingRealShapeStartPoint;
    private Point adjustingShapeGrabPoint;
    private Point calcLabel;
    private Point checkBoundsPoint;
    private Point current;
    private Point editingPoint;
    private Point orientA;
    private Point orientL;
    private Point orientP;
    private Point orientR;
    private Point polyLineLast;
    private Point polyLineStart;
    private Point selectionShapeStartPoint;
    private Point tempPOIPoint;
    private Point2D.Double centroidImage;
    private Point2D.Double centroidTransformed;
    private Point2D.Double crosssectionPoint;
    private Point2D.Double horizontalLeft;
    private Point2D.Double horizontalRight;
    private Point2D.Double tempTransformedPoint;
    private Point2D.Double verticalBottom;
    private Point2D.Double verticalTop;
    private Point[] eastHandle;
    private Point[] northEastHandle;
    private Point[] northHandle;
    private Point[] northWestHandle;
    private Point[] southEastHandle;
    private Point[] southHandle;
    private Point[] southWestHandle;
    private Point[] westHandle;
    private Rectangle adjustingRealShapeBounds;
    private Rectangle adjustingShapeBounds;
    private Rectangle selectionShapeBounds;
    private Rectangle[] bounds;
    private RectangularShape structureElement;
    private Toolbox toolBox;
    private boolean isConnectingLOI;
    private boolean isEditingLOI;
    private boolean isUpdatingLOI;
    private boolean isUpdatingPolyLine;
    private boolean needUpdateScaledDicomOverlaySlice;
    private boolean needUpdateScaledHistogramSlice;
    private boolean needUpdateScaledSlice;
    private boolean polyLineCloseArmed;
    private boolean roiFill;
    private boolean showingContextMenu;
    private int currentCursorX;
    private int currentCursorY;
    private int currentROI;
    private int currentToolSize;
    private int currentX;
    private int currentY;
    private int roiMode;
    private int[] histogramData;
    private transient Coordinate centroidCoor;
    private transient Coordinate centroidCoorType;
    private transient LOIManager managerLOI;
    private transient LOIShape adjustingLOI;
    private transient LOIShape editingLOI;
    private transient LOISpecialManager managerSpecialLOI;
    private transient POI adjustingPOI;
    private transient POIManager managerPOI;
    private transient POISpecialManager managerSpecialPOI;
    private transient ROIShape adjustingShape;
    private transient ROIShape[] roi;
    private transient TransformableShape adjustingLOITransformableShape;
    private transient TransformableShape adjustingRealShape;
    private transient TransformableShape selectionShape;
    private transient Vector<BufferedImage> videoFrames;
    private transient Vector<SliceListener> sliceListeners = new Vector<>();

    /**
     * Tears the component down fully, flushing each image to release its pixel resources and
     * dropping every reference. The mango, viewer, managers and listener list are all nulled, so
     * the instance cannot be drawn again afterwards.
     */
    public void clear() {
        // Listeners are removed through the normal path before the list itself is cleared and
        // nulled below.
        removeAllSliceListeners();

        if (screenSlice != null) {
            screenSlice.flush();
            screenSlice = null;
        }
        if (screenSliceFiltered != null) {
            screenSliceFiltered.flush();
            screenSliceFiltered = null;
        }
        if (radiologicalFiltered != null) {
            radiologicalFiltered.flush();
            radiologicalFiltered = null;
        }
        if (screenSliceFilteredRetina != null) {
            screenSliceFilteredRetina.flush();
            screenSliceFilteredRetina = null;
        }
        if (overlayMixer != null) {
            overlayMixer.flush();
            overlayMixer = null;
        }
        if (overlayMixerScaled != null) {
            overlayMixerScaled.flush();
            overlayMixerScaled = null;
        }
        if (histogramOverlay != null) {
            histogramOverlay.flush();
            histogramOverlay = null;
        }
        if (histogramOverlayScaled != null) {
            histogramOverlayScaled.flush();
            histogramOverlayScaled = null;
        }
        if (dicomOverlay != null) {
            dicomOverlay.flush();
            dicomOverlay = null;
        }
        if (dicomOverlayScaled != null) {
            dicomOverlayScaled.flush();
            dicomOverlayScaled = null;
        }
        if (textureImage != null) {
            textureImage.flush();
            textureImage = null;
        }
        if (pluginOverlays != null) {
            pluginOverlays.clear();
            pluginOverlays = null;
        }
        if (overlayScreenSlice != null) {
            for (int ctr = 0; ctr < overlayScreenSlice.length; ctr++) {
                if (overlayScreenSlice[ctr] != null) {
                    overlayScreenSlice[ctr].flush();
                    overlayScreenSlice[ctr] = null;
                }
            }

        }
        overlayScreenSlice = null;
        if (overlayScreenSliceFiltered != null) {
            for (int ctr = 0; ctr < overlayScreenSliceFiltered.length; ctr++) {
                if (overlayScreenSliceFiltered[ctr] != null) {
                    overlayScreenSliceFiltered[ctr].flush();
                    overlayScreenSliceFiltered[ctr] = null;
                }
            }
        }
        if (overlayScreenSliceFilteredScaled != null) {
            for (int ctr = 0; ctr < overlayScreenSliceFilteredScaled.length; ctr++) {
                if (overlayScreenSliceFilteredScaled[ctr] != null) {
                    overlayScreenSliceFilteredScaled[ctr].flush();
                    overlayScreenSliceFilteredScaled[ctr] = null;
                }
            }
        }
        overlayScreenSliceFiltered = null;
        overlayScreenSliceFilteredScaled = null;

        if (sliceListeners != null) {
            sliceListeners.clear();
            sliceListeners = null;
        }

        screenTransform = null;
        radiologicalTransform = null;
        radiologicalFiltered = null;
        screenSliceFilteredRetina = null;
        screenSliceFiltered = null;
        screenSlice = null;
        rgbData = null;
        boundingBox = null;

        tempTransformedPoint = null;
        verticalBottom = null;
        verticalTop = null;
        horizontalRight = null;
        horizontalLeft = null;
        current = null;
        structureElement = null;

        roi = null;
        viewer = null;
        volume = null;
        toolBox = null;
        mango = null;
        bounds = null;

        selectionShapeBounds = null;
        adjustingRealShapeBounds = null;
        adjustingShapeBounds = null;
        boundingBox = null;
        centroidTransformed = null;
        centroidImage = null;
        crosssectionPoint = null;

        tempTransformedPoint = null;
        verticalBottom = null;
        verticalTop = null;
        horizontalRight = null;
        horizontalLeft = null;

        northWestHandle = null;
        westHandle = null;
        southWestHandle = null;
        southHandle = null;
        southEastHandle = null;
        eastHandle = null;
        northEastHandle = null;
        northHandle = null;

        checkBoundsPoint = null;
        selectionShapeStartPoint = null;
        tempPOIPoint = null;
        editingPoint = null;
        polyLineLast = null;
        polyLineStart = null;
        adjustingLOIShapeGrabPoint = null;
        adjustingShapeGrabPoint = null;
        calcLabel = null;

        orientP = null;
        orientA = null;
        orientR = null;
        orientL = null;
        adjustingRealShapeStartPoint = null;
        current = null;
        structureElement = null;

        polyLinePath = null;
        allSelectedBoundsPath = null;
        handlesPath = null;
        handle = null;
        centroidMarkerOutter = null;
        centroidMarker = null;
        crosssectionMarker = null;
        centroidCoorType = null;
        centroidCoor = null;

        adjustingShape = null;
        selectionShape = null;
        adjustingLOITransformableShape = null;
        adjustingRealShape = null;

        managerLOI = null;
        managerSpecialLOI = null;
        editingLOI = null;
        adjustingLOI = null;
        managerPOI = null;
        managerSpecialPOI = null;
        adjustingPOI = null;

        overlays = null;
        overlayRGBData = null;
        hasOverlay = null;
        shrinkWrapper = null;
    }

    /**
     * Zeroes the pixels in place but keeps the array. dicomOverlayData therefore stays non-null,
     * and getImage still draws the (now blank) DICOM layer.
     */
    public void clearDicomOverlay() {
        if (dicomOverlayData != null) {
            for (int ctr = 0; ctr < dicomOverlayData.length; ctr++) {
                dicomOverlayData[ctr] = 0;
            }
        }
    }

    /**
     * A lighter release than clear(): images are dropped without flush. Overlay arrays, ROI
     * managers, the video state and the mango reference are kept, while viewer, volume and the
     * listener list are nulled.
     */
    public void clearForReload() {
        removeAllSliceListeners();
        sliceListeners = null;

        screenTransform = null;
        radiologicalTransform = null;
        radiologicalFiltered = null;
        screenSliceFilteredRetina = null;
        screenSliceFiltered = null;
        screenSlice = null;
        rgbData = null;
        boundingBox = null;

        tempTransformedPoint = null;
        verticalBottom = null;
        verticalTop = null;
        horizontalRight = null;
        horizontalLeft = null;
        current = null;
        structureElement = null;

        roi = null;
        viewer = null;
        volume = null;
        toolBox = null;
    }

    /**
     * Requires histogramData to be non-null; the array is reset in place, not reallocated.
     */
    public void clearHistogram() {
        for (int ctr = 0; ctr < histogramData.length; ctr++) {
            histogramData[ctr] = 0;
        }
    }

    /**
     * Only the overlay slots flagged in hasOverlay are touched. There are always 8 slots, and each
     * active array must hold at least xDim * yDim entries. Example: with xDim = 256, pixel (3, 2)
     * is at offset 2 * 256 + 3 = 515.
     */
    public void clearOverlayData() {
        int offset;
        int offsetY;

        for (int ctrY = 0; ctrY < yDim; ctrY++) {
            offsetY = xDim * ctrY;
            for (int ctrX = 0; ctrX < xDim; ctrX++) {
                offset = offsetY + ctrX;
                for (int ctr = 0; ctr < 8; ctr++) {
                    if (hasOverlay[ctr]) {
                        overlayRGBData[ctr][offset] = 0;
                    }
                }
            }
        }
    }

    /**
     * Removes the first element equal to the argument; if the image is not in the list, nothing
     * changes.
     */
    public void removePluginOverlay(final BufferedImage pluginOverlay) {
        pluginOverlays.remove(pluginOverlay);
    }

    /**
     * Resets every poly-line drawing flag together, then repaints so the partial line disappears
     * from the screen.
     */
    public void clearPolyLine() {
        polyLinePath = null;
        polyLineStart = null;
        isUpdatingPolyLine = false;
        isUpdatingLOI = false;
        polyLineCloseArmed = false;

        repaint();
    }

    /**
     * Drops the scaled caches so the next interpolated draw rebuilds them. The overlay array keeps
     * its length and must be non-null. radiologicalFiltered is also dropped because it is rebuilt
     * on each use.
     */
    public void clearScaledImages() {
        screenSliceFilteredScaled = null;
        radiologicalFiltered = null;
        histogramOverlayScaled = null;
        dicomOverlayScaled = null;
        overlayMixerScaled = null;
        for (int ctr = 0; ctr < overlayScreenSliceFilteredScaled.length; ctr++) {
            overlayScreenSliceFilteredScaled[ctr] = null;
        }
    }

    /**
     * Release the cached texture image and its pixel array.
     */
    public void clearTextureData() {
        textureImage = null;
        textureData = null;
    }

    public boolean containsMouse() {
        return containsMouse;
    }

    @Override
    public void contextMenuItemSelected() {
        showingContextMenu = false;
    }

    /**
     * Stops at slice 0; at the first slice nothing is updated or repainted and false is returned.
     */
    public boolean decrementCurrentSlice() {
        if (currentSlice > 0) {
            currentSlice--;
            // The image is marked stale before the slice is rebuilt, then ROI shapes follow the
            // new slice, and only then is it repainted.
            needsImageUpdate();
            updateScreenSlice();
            updateROIShape();
            repaint();

            return true;
        }

        return false;
    }

    /**
     * The editing state is reset even when no point was deleted, which ends any edit or connect in
     * progress.
     */
    public void deleteLOIPoint() {
        if (editingLOI != null) {
            if (editingPoint != null) {
                editingLOI.deletePoint(editingPoint);

                int numPoints = editingLOI.getNumPoints();
                // A line of interest needs at least two points, so one left with fewer is removed
                // from its manager entirely.
                if (numPoints < 2) {
                    managerLOI.removeShape(editingLOI);
                }
            }
        }

        editingLOI = null;
        editingPoint = null;
        isEditingLOI = false;
        isConnectingLOI = false;
        repaint();
    }

    public void doROIFill() {
        // Bounds and handles are refreshed for the current ROI before the click changes it.
        updateBoundsAndHandles(currentROI);

        // Mode bits: 8 fill, 0x10 erase, 0x20 auto fill; 2 selects the circular tool shape
        if ((roiMode & 8) != 0) {
            if ((roiMode & 2) != 0) {
                roiFill = roi[currentROI].doClickCircle(current, currentToolSize);
            }
            else {
                // In fill mode roiFill records the result of the click; erase always leaves it
                // false and auto fill always leaves it true.
                roiFill = roi[currentROI].doClick(current, currentToolSize);
            }
        }
        else if ((roiMode & 0x10) != 0) {
            if ((roiMode & 2) != 0) {
                roi[currentROI].doClickCircle(current, currentToolSize, false);
            }
            else {
                roi[currentROI].doClick(current, currentToolSize, false);
            }
            roiFill = false;
        }
        else if ((roiMode & 0x20) != 0) {
            if ((roiMode & 2) != 0) {
                roi[currentROI].doClickCircle(current, currentToolSize, true);
            }
            else {
                roi[currentROI].doClick(current, currentToolSize, true);
            }
            roiFill = true;
        }
    }

    /**
     * Synchronized so capture cannot end while frames are being added by other synchronized
     * methods. The timer is stopped before the capture flag is cleared, and the vector is returned
     * as the same object, not a copy.
     */
    @Override
    public synchronized Vector<BufferedImage> endVideoCapture() {
        stopVideoCaptureTimer();
        setCapturingVideo(false);

        return videoFrames;
    }

    /**
     * A new Point is returned on each call, so callers may modify it without moving the stored
     * cursor.
     */
    public Point getCurrentCursorPosition() {
        return (new Point(currentCursorX, currentCursorY));
    }

    public int getCurrentSlice() {
        return currentSlice;
    }

    public int getCurrentX() {
        return currentX;
    }

    public int getCurrentY() {
        return currentY;
    }

    public AffineTransform getFinalTransform() {
        return finalTransform;
    }

    public BufferedImage getImage() {
        // Prepare the image
        BufferedImage bi = new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_INT_ARGB);
        return (getImage(bi, currentSlice, true, false, false));
    }

    public BufferedImage getImage(final boolean excludeExtras) {
        // Prepare the image
        BufferedImage bi = new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_INT_ARGB);
        return (getImage(bi, currentSlice, true, excludeExtras, false));
    }

    public BufferedImage getImage(BufferedImage bi, int aSlice) {
        return (getImage(bi, aSlice, true, false, false));
    }

    public BufferedImage getImage(BufferedImage bi, int aSlice, boolean excludeExtras) {
        return (getImage(bi, aSlice, true, excludeExtras, false));
    }

    /**
     * Layers are drawn in a fixed order: base slice, volume overlays, histogram or preview, DICOM
     * overlay, plugin overlays, then shapes. Each later layer covers the earlier ones, so
     * reordering these blocks changes what ends up on top.
     */
    public BufferedImage getImage(BufferedImage bi, int slice, boolean fillBackground, boolean excludeExtras, boolean copyCurrentSlice) {
        Graphics2D g2d = (Graphics2D) bi.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

        // Fill an opaque rectangle as the background.
        if (fillBackground) {
            // The clip is set to the component size, so if bi is larger, only that area is filled
            // black.
            g2d.setClip(0, 0, getSize().width, getSize().height);
            g2d.setColor(Color.BLACK);
            g2d.fill(g2d.getClipBounds());
        }

        // An out-of-range slice returns after the background fill, so the caller gets a plain
        // black image (or bi untouched when fillBackground is false), with no layers drawn.
        if (slice >= numSlices || slice < 0) {
            return bi;
        }

        //Update screenslice (base layer)
        if (!copyCurrentSlice) {
            updateScreenSlice(slice, false);
            updateROIShape(slice, null);
            needsImageUpdate();
        }

        // The lookup table is applied on every call and overwrites screenSliceFiltered. This
        // happens even when copyCurrentSlice is true, so the current slice is re-filtered with the
        // current table.
        viewer.getBaseScreenVolume().getLookupTableManager().getOp().filter(screenSlice, screenSliceFiltered);
        boolean useRadiological = mango.isRadiologicalMode() && isRadiologicalSensitive();
        boolean useInterpolation = useInterpolation();

        // Draw base image.
        if (useInterpolation) {
            if (needUpdateScaledSlice) {
                needUpdateScaledSlice = false;
                updateScaledBaseImage();
            }

            g2d.drawImage(screenSliceFilteredScaled, finalTransformImage, this);
        }
        else if (useRadiological) {
            // radiologicalFiltered is one shared buffer that each layer rewrites, so it must be
            // drawn right after each update and before the next layer reuses it.
            updateRadiologicalImage(screenSliceFiltered);
            g2d.drawImage(radiologicalFiltered, finalTransform2, this);
        }
        else {
            g2d.drawImage(screenSliceFiltered, finalTransform, this);
        }

        // Draw overlays onto base image.
        if (useInterpolation) {
            drawOverlays(g2d, true);
        }
        else {
            drawOverlays(g2d, false);
        }

        // Draw additional overlays onto base image.
        if (useHistogram || usePreview) {
            // Draw histogram
            if (useInterpolation) {
                if (needUpdateScaledHistogramSlice) {
                    needUpdateScaledHistogramSlice = false;
                    updateScaledHistogramImage();
                }

                g2d.drawImage(histogramOverlayScaled, finalTransformImage, this);
            }
            else if (useRadiological) {
                updateRadiologicalImage(histogramOverlay);
                g2d.drawImage(radiologicalFiltered, finalTransform2, this);
            }
            else {
                g2d.drawImage(histogramOverlay, finalTransform, this);
            }
        }

        // Draw DICOM overlay onto base image.
        if (dicomOverlayData != null) {
            if (useInterpolation) {
                if (needUpdateScaledDicomOverlaySlice) {
                    needUpdateScaledDicomOverlaySlice = false;
                    updateScaledDicomOverlayImage();
                }

                g2d.drawImage(dicomOverlayScaled, finalTransformImage, this);
            }
            else if (useRadiological) {
                updateRadiologicalImage(dicomOverlay);
                g2d.drawImage(radiologicalFiltered, finalTransform2, this);
            }
            else {
                g2d.drawImage(dicomOverlay, finalTransform, this);
            }
        }

        // Requires pluginOverlays to be non-null; clear() sets it to null. Plugin overlays have no
        // scaled version and are drawn with finalTransform even when interpolation is on.
        if (pluginOverlays.size() > 0) {
            for (BufferedImage pluginOverlay : pluginOverlays) {
                if (useRadiological) {
                    updateRadiologicalImage(pluginOverlay);
                    g2d.drawImage(radiologicalFiltered, finalTransform2, this);
                }
                else {
                    // Paint the additional Image
                    g2d.drawImage(pluginOverlay, finalTransform, this);
                }
            }
        }

        if (!excludeExtras) {
            // Draw shapes
            drawShapes(g2d, slice);
        }

        // Cleanup
        g2d.dispose();

        // Output the result
        return (bi);
    }

    public LOIManager getLOIManager() {
        return managerLOI;
    }

    public int getNumSlices() {
        return numSlices;
    }
}
