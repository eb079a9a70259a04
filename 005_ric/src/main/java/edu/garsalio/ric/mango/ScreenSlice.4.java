package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOISpecialManager;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POISpecialManager;
import edu.garsalio.ric.roi.ROIShape;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import javax.swing.JComponent;

public class ScreenSlice extends JComponent implements MouseListener, MouseMotionListener, MouseWheelListener {

    private MangoSliceViewer parentViewer;
    private MangoExecutive mango;
    private AffineTransform screenTransform;
    private AffineTransform finalTransform;
    private AffineTransform shapeTransform;
    private AffineTransform zoomTransform;
    private AffineTransform polyLineScreenTransform;
    private AffineTransform radiologicalTransform;
    private BufferedImage screenSlice;
    private BufferedImage screenSliceFiltered;
    /** Mixed image of various logical overlay. */
    private BufferedImage overlayMixer;
    private BufferedImage histogramOverlay;
    /** Overlay drawn on top of the slice when set. */
    private BufferedImage pluginOverlay;
    private Rectangle boundingBox;
    private Point2D.Double horizontalLeft;
    private Point2D.Double horizontalRight;
    private Point2D.Double verticalTop;
    private Point2D.Double verticalBottom;
    private Point2D.Double tempTransformedPoint;
    private Point2D.Double crosssectionPoint;
    private Point orientL;
    private Point orientR;
    private Point orientA;
    private Point orientP;
    private Point polyLineStart;
    private Point polyLineLast;
    private GeneralPath polyLinePath;
    private ROIShape adjustingShape;
    private ROIShape[] roi;
    private LOIManager managerLOI;
    private LOISpecialManager managerSpecialLOI;
    private POIManager managerPOI;
    private POISpecialManager managerSpecialPOI;
    /** Volumes of the overlays to display. */
    private ScreenVolume[] overlays;
    private BufferedImage[] overlayScreenSlice;
    private BufferedImage[] overlayScreenSliceFiltered;
    private boolean[] hasOverlay;
    private boolean isAdjusting;
    private boolean isMainImage;
    private boolean isUpdatingPolyLine;
    private boolean useHistogram;
    private boolean isEditingLOI;
    private boolean showCrosssectionMarker;
    private boolean incrementShapeFlag;
    private boolean usePreview;
    private boolean previewOutOfBoundsMaxX;
    private boolean previewOutOfBoundsMaxY;
    private boolean previewOutOfBoundsMinX;
    private boolean previewOutOfBoundsMinY;
    private boolean containsMouse;
    private boolean showCrosshairs;
    private int xDim;
    private int yDim;
    private int longestDim;
    private int numSlices;
    private int currentX;
    private int currentY;
    private int currentCursorX;
    private int currentCursorY;
    private int currentSlice;
    private int sliceDirection;
    private int orientationCertainty;
    private int previewStartX;
    private int previewStartY;
    private int previewEndX;
    private int previewEndY;
    private int crosssectionDirection;
    private double xSize;
    private double ySize;
    private double longestDimSize;
    private double previewSliceSize;

    public void repaintInternal() {
        repaint();
    }

    @Override
    public void paintComponent(Graphics g) {
        try {
            // nothing to paint without a parent viewer
            if (parentViewer == null) {
                return;
            }

            // only let the main image paint unless in orthoslice or wide view
            if (!parentViewer.isOrthoSliceMode() && !parentViewer.isOrthoWide() && !isMainImage) {
                return;
            }
            
            if(parentViewer.isStopPainting()){
                return;
            }

            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // change rendering style for nearest neighbor
            if (mango.isNearestNeighbor()) {
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
                g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
                g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
            } else {
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
                g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            }

            super.paintComponent(g);
            // The clip is filled black first so areas outside the transformed image show black.
            g2d.setColor(Color.BLACK);
            g2d.fill(g2d.getClip());
            
            // The base slice goes through the lookup-table filter on every paint. Layers are then
            // drawn in order: slice, overlays, histogram or preview, plugin overlay, and doPaint
            // last, each covering the ones before it.
            parentViewer.getBaseScreenVol().getLookupTableManager().getOp().filter(screenSlice, screenSliceFiltered);
            g2d.drawImage(screenSliceFiltered, finalTransform, null);
            
            drawOverlays(g2d, finalTransform);

            if (useHistogram || usePreview) {
                g2d.drawImage(histogramOverlay, finalTransform, null);
            }
            
            if (pluginOverlay != null) {
                g2d.drawImage(pluginOverlay, finalTransform, null);
            }

            doPaint(g2d, currentSlice);

        } catch (Exception ex) {
            System.err.println("paintComponent(): " + ex.getMessage());
        }
    }
    
    /**
     * Draws the loaded overlays (both binary and logical) to the given {@link Graphics2D} canvas.
     * @param g2d The {@link Graphics2D} canvas to draw to.
     * @param at The {@link AffineTransform} for setting position, scale and rotation.
     */
    public void drawOverlays(Graphics2D g2d, AffineTransform at) {
        boolean rgbOverlayDrawn = false;
        boolean hasOverlays = parentViewer.hasOverlays();
        boolean allLogicalsHidden = parentViewer.getLogicalManager() != null && parentViewer.getLogicalManager().allLogicalHidden();
        
        if (hasOverlays) {
            // Exactly 8 slots are scanned, so hasOverlay, overlays, overlayScreenSlice and
            // overlayScreenSliceFiltered need at least 8 entries whenever any overlay is present.
            for (int ctr = 0; ctr < 8; ctr++) {
                if (hasOverlay[ctr] && !overlays[ctr].isHidden()) {
                    // logical overlay
                    if (overlays[ctr].isLogical() && !allLogicalsHidden) {
                        // draw overlay mixer if it hasn't been drawn yet
                        if (!rgbOverlayDrawn) {
                            g2d.drawImage(overlayMixer, at, null);
                            rgbOverlayDrawn = true;
                        }
                    // binary overlay
                    } else {
                        // Each binary overlay is refiltered through its own lookup table on every
                        // paint.
                        overlays[ctr].lutManager.lutOp.filter(overlayScreenSlice[ctr], overlayScreenSliceFiltered[ctr]);
                        g2d.drawImage(overlayScreenSliceFiltered[ctr], at, null);
                    }
                }
            }
        }
    }

    /**
     * Sets whether this slice is the main image; only the first argument is used.
     */
    public void setMainImageState(boolean mainImage, boolean lowerLeft, boolean lowerRight) {
        isMainImage = mainImage;
    }

    /**
     * Sets whether the crosssection marker is shown.
     *
     * @param bool the state to show the marker
     */
    public void setShowCrosssectionMarker(boolean bool) {
        showCrosssectionMarker = bool;
    }

    /**
     * Update the crosssectionMarker position.
     *
     * @param aPoint location of the marker
     * @param isMM whether the location is given in millimeters rather than voxels
     * @param direction direction of the crosssection
     */
    public void updateCrosssectionMarker(Point2D aPoint, boolean isMM, int direction) {
        crosssectionDirection = direction;
        if (isMM) {
            // Millimeters are divided by voxel spacing. Example: 10 mm with xSize 2 gives voxel 5.
            crosssectionPoint.setLocation(aPoint.getX() / xSize, aPoint.getY() / ySize);
        } else {
            crosssectionPoint.setLocation(aPoint.getX(), aPoint.getY());
        }
    }

    public boolean hasActivePolyLine() {
        return isUpdatingPolyLine;
    }

    public boolean isEditingLOI() {
        return isEditingLOI;
    }

    public LOIManager getLOIManager() {
        return managerLOI;
    }

    public void setPOIManager(POIManager aManager, POISpecialManager aSpecialManager) {
        managerPOI = aManager;
        managerSpecialPOI = aSpecialManager;
    }

    public void setLOISpecialManager(LOISpecialManager aManager) {
        managerSpecialLOI = aManager;
    }

    /**
     * Sets the LOI manager; only the first argument is kept.
     */
    public void setLOIManager(LOIManager aManager, LOIManager aManagerA, LOIManager aManagerB) {
        managerLOI = aManager;
    }

    /**
     * Updates the zoom and final transforms.
     */
    public void updateTransforms() {
        updateZoomTransform();
        updateFinalTransform();
    }

    public void updateFinalTransform() {
        // Concatenation applies the last transform to points first: zoom, then the radiological
        // flip, then the screen mapping.
        finalTransform.setTransform(screenTransform);

        if (mango.isRadiologicalMode() && isRadiologicalSensitive()) {
            finalTransform.concatenate(radiologicalTransform);
        }

        finalTransform.concatenate(zoomTransform);
    }

    /**
     * Checks whether current direction should be effected by radiological toggle switch.
     *
     * @return boolean <code>true</code> If current directional display is indeed effected.
     */
    public boolean isRadiologicalSensitive() {
        // Only directions 0 and 1, where X runs horizontally according to updateZoomTransform, are
        // flipped.
        return (sliceDirection == 0) || (sliceDirection == 1);
    }

    public void updateZoomTransform() {

        double zoomFactor = parentViewer.getZoomFactor();
        double xZoomTrans = 0;
        double yZoomTrans = 0;
        double xPanTrans = 0;
        double yPanTrans = 0;

        // slice directions 0, 1 and 2 map to the XY, XZ and YZ planes
        if (sliceDirection == 0) {

            // Zooming about a voxel center shifts by (location + 0.5) * (zoom - 1) so that point
            // keeps its screen position. Example: zoom 2 at location 100 gives -100.5.
            xZoomTrans = (parentViewer.getZoomLocationX() + 0.5) * (zoomFactor - 1) * -1.0;
            yZoomTrans = (parentViewer.getZoomLocationY() + 0.5) * (zoomFactor - 1) * -1.0;
            xPanTrans = parentViewer.getPanAmountX() * (zoomFactor - 1);
            yPanTrans = parentViewer.getPanAmountY() * (zoomFactor - 1);

        } else if (sliceDirection == 1) {

            xZoomTrans = (parentViewer.getZoomLocationX() + 0.5) * (zoomFactor - 1) * -1.0;
            yZoomTrans = (parentViewer.getZoomLocationZ() + 0.5) * (zoomFactor - 1) * -1.0;
            xPanTrans = parentViewer.getPanAmountX() * (zoomFactor - 1);
            yPanTrans = parentViewer.getPanAmountZ() * (zoomFactor - 1);

        } else if (sliceDirection == 2) {

            xZoomTrans = (parentViewer.getZoomLocationY() + 0.5) * (zoomFactor - 1) * -1.0;
            yZoomTrans = (parentViewer.getZoomLocationZ() + 0.5) * (zoomFactor - 1) * -1.0;
            xPanTrans = parentViewer.getPanAmountY() * (zoomFactor - 1);
            yPanTrans = parentViewer.getPanAmountZ() * (zoomFactor - 1);
        }

        double xTrans = xZoomTrans + xPanTrans;
        double yTrans = yZoomTrans + yPanTrans;

        // clamp the translation so the zoomed image still covers the view
        double maxTranslateX = -(zoomFactor - 1) * xDim;
        if (xTrans > 0) {
            xTrans = 0;
        } else if (xTrans < maxTranslateX) {
            xTrans = maxTranslateX;
        }

        double maxTranslateY = -(zoomFactor - 1) * yDim;
        if (yTrans > 0) {
            yTrans = 0;
        } else if (yTrans < maxTranslateY) {
            yTrans = maxTranslateY;
        }

        if (sliceDirection == 0) {
            // Write the clamped translation back as a pan amount, so the stored pan never leaves
            // the range the clamp allows. At zoomFactor 1 this divides 0 by 0, and Math.round of
            // NaN yields 0, so the pan resets to 0.
            parentViewer.setPanAmountX((int) Math.round((xTrans - xZoomTrans) / (zoomFactor - 1)));
            parentViewer.setPanAmountY((int) Math.round((yTrans - yZoomTrans) / (zoomFactor - 1)));
        } else if (sliceDirection == 1) {
            parentViewer.setPanAmountX((int) Math.round((xTrans - xZoomTrans) / (zoomFactor - 1)));
            parentViewer.setPanAmountZ((int) Math.round((yTrans - yZoomTrans) / (zoomFactor - 1)));
        } else if (sliceDirection == 2) {
            parentViewer.setPanAmountY((int) Math.round((xTrans - xZoomTrans) / (zoomFactor - 1)));
            parentViewer.setPanAmountZ((int) Math.round((yTrans - yZoomTrans) / (zoomFactor - 1)));
        }

        zoomTransform.setTransform(zoomFactor, 0, 0, zoomFactor, xTrans, yTrans);
    }

    protected AffineTransform getZoomTransform() {
        return zoomTransform;
    }

    /**
     * Rescales the poly line path from the old screen scale to the new one.
     *
     * @param scaleXOld
     * @param scaleXNew
     * @param scaleYOld
     * @param scaleYNew
     */
    public void updatePolyLinePath(double scaleXOld, double scaleXNew, double scaleYOld, double scaleYNew) {
        // The path is only rescaled about the origin, with no translation. Example: old scale 2
        // and new scale 3 scale the path by 1.5. An old scale of 0 gives an infinite factor.
        polyLineScreenTransform.setTransform(scaleXNew / scaleXOld, 0, 0, scaleYNew / scaleYOld, 0, 0);
        polyLinePath.transform(polyLineScreenTransform);
        polyLineScreenTransform.transform(polyLineStart, polyLineStart);
    }

    protected boolean canTranslate() {
        return (!incrementShapeFlag && !parentViewer.isEditingDisabled());
    }

    /**
     * Translates the selected ROI shape by the given amount.
     *
     * @param xTrans
     * @param yTrans
     * @param roiNum
     * @return whether the shape was translated
     */
    public boolean incrementShape(double xTrans, double yTrans, int roiNum) {
        boolean didOperation = false;

        if (canTranslate() && parentViewer.getROIManager().isSelected(roiNum)) {
            // While this flag is set canTranslate() returns false; this method does not clear it.
            incrementShapeFlag = true;
            setShapeTransform(1.0, 1.0, xTrans, yTrans, roiNum);

            didOperation = true;

            // allow voi propogation
            if (parentViewer.isVOIMode()) {
                // A clone is passed because clearShapeTransform resets shapeTransform in place
                // right after.
                parentViewer.getROIManager().propogateSetShape(sliceDirection, (AffineTransform) shapeTransform.clone(), screenTransform, roiNum, false);
                clearShapeTransform();
            // store the slice
            } else {
                parentViewer.getROIManager().setShape(currentSlice, sliceDirection, adjustingShape, roiNum, false);
                clearShapeTransform();

                // update everything
                parentViewer.updateFrameMenu();
                parentViewer.updateROISlices();
                updateSelectedBoundsAndHandles();
                parentViewer.paintAllSlices();
            }
        }

        return didOperation;
    }

    /**
     *
     * @param xScale
     * @param yScale
     * @param xTrans
     * @param yTrans
     * @param roiNum
     */
    public void setShapeTransform(double xScale, double yScale, double xTrans, double yTrans, int roiNum) {
        shapeTransform.setTransform(xScale, 0, 0, yScale, xTrans, yTrans);
        // roiNum must be a valid index into roi.
        adjustingShape = roi[roiNum];
        adjustingShape.setShapeTransform(shapeTransform);
        isAdjusting = true;
    }

    public void clearShapeTransform() {
        if (null != shapeTransform && adjustingShape != null) {
            // The transform is reset in place so the shape, which was given this same instance,
            // sees the identity.
            shapeTransform.setTransform(new AffineTransform());

            adjustingShape.setShapeTransform(shapeTransform);
        }
        isAdjusting = false;
    }

    public void setTransform(double m00, double m10, double m01, double m11, double m02, double m12) {
        // polyLineLast is in screen coordinates. It is mapped back through the old screen
        // transform before that transform is replaced, then forward through the new one below, so
        // it stays on the same voxel. If the old transform cannot be inverted the exception is
        // ignored and the previous tempTransformedPoint is reused.
        if (null != polyLineLast) {
            try {
                AffineTransform temp = screenTransform.createInverse();
                temp.transform(polyLineLast, tempTransformedPoint);
            } catch (Exception ex) {
            }
        }

        // This must run before screenTransform is overwritten, since it reads the old scale
        // factors.
        if (isUpdatingPolyLine) {
            updatePolyLinePath(screenTransform.getScaleX(), m00, screenTransform.getScaleY(), m11);
        }

        screenTransform.setTransform(m00, m10, m01, m11, m02, m12);
        updateLabelPositions();
        updateTransforms();

        if (null != polyLineLast) {
            screenTransform.transform(tempTransformedPoint, polyLineLast);
        }

        updateScreenSlice();
        repaintInternal();
    }

    public void updateLabelPositions() {
        // Labels are centered against the longest dimension in mm so the views line up. Example:
        // xDim 128, xSize 1, longestDim 256, longestDimSize 1 puts L at x -64 and R at 192. yDim /
        // 2 is integer division.
        orientL.setLocation(Math.round(((xDim * xSize - longestDim * longestDimSize) / 2.0) / xSize), Math.round((yDim / 2 + 1)));
        orientR.setLocation(Math.round((xDim + ((longestDim * longestDimSize - xDim * xSize) / 2.0) / xSize)), Math.round((yDim / 2 + 1)));
        orientA.setLocation(Math.round((xDim / 2 + 1)), Math.round(((yDim * ySize - longestDim * longestDimSize) / 2.0) / ySize));
        orientP.setLocation(Math.round((xDim / 2 + 1)), Math.round((yDim + ((longestDim * longestDimSize - yDim * ySize) / 2.0) / ySize)));

        screenTransform.transform(orientL, orientL);
        screenTransform.transform(orientR, orientR);
        screenTransform.transform(orientA, orientA);
        screenTransform.transform(orientP, orientP);

        // These pixel offsets are applied after the screen transform, so they stay fixed at any
        // scale.
        orientL.setLocation(orientL.x + 8, orientL.y + 4);
        orientR.setLocation(orientR.x - 16, orientR.y + 4);
        orientA.setLocation(orientA.x - 4, orientA.y + 16);
        orientP.setLocation(orientP.x - 4, orientP.y - 8);

        // In radiological mode the left and right labels swap, matching the flip added in
        // updateFinalTransform.
        if (mango.isRadiologicalMode() && isRadiologicalSensitive()) {
            Point temp = orientL;
            orientL = orientR;
            orientR = temp;
        }
    }

    /**
     *
     * @param x
     * @param y
     * @param w
     * @param h
     */
    public void setBoundingBox(int x, int y, int w, int h) {
        boundingBox.setRect(x, y, w, h);
        setBounds((int) (boundingBox.getX() + 0.5), (int) (boundingBox.getY() + 0.5),
                (int) (boundingBox.getWidth() + 0.5), (int) (boundingBox.getHeight() + 0.5));

    }

    /**
     * Once a bounding box is set, the bounds always follow it and the arguments are ignored. Use
     * setBoundingBox() to resize the ScreenSlice.
     */
    @Override
    public void setBounds(int x, int y, int w, int h) {
        // Once boundingBox is set, every setBounds call is overridden by it. Before a bounding box
        // exists the arguments are used as given.
        if (boundingBox != null) {
            super.setBounds((int) (boundingBox.getX() + 0.5), (int) (boundingBox.getY() + 0.5),
                    (int) (boundingBox.getWidth() + 0.5), (int) (boundingBox.getHeight() + 0.5));
        } else {
            super.setBounds(x, y, w, h);
        }

    }

    /**
     * Handled as last three arguments as false
     *
     * @param aX
     * @param aY
     *
     * @return
     */
    public boolean setCrosshairPosition(int aX, int aY) {
        return setCrosshairPosition(aX, aY, false, false, false);
    }

    /**
     * Handles last two arguments as false, allow class to only set the crosshair position and repaint
     *
     * @param aX
     * @param aY
     * @param repaint
     *
     * @return
     */
    public boolean setCrosshairPosition(int aX, int aY, boolean repaint) {
        return setCrosshairPosition(aX, aY, repaint, false, false);
    }

    /**
     * Set the Crosshair and optionally repaint.
     *
     * @param aX
     * @param aY
     * @param repaint
     * @param force update even if the position is unchanged
     * @param updateTransform
     *
     * @return <code>false</code> if the position was unchanged and not forced
     */
    public boolean setCrosshairPosition(int aX, int aY, boolean repaint, boolean force, boolean updateTransform) {
        // Returns false only for an unchanged position without force. An out-of-range position
        // still returns true but leaves the crosshair state untouched.
        if (aX == currentX && aY == currentY && !force) {
            return false;
        }

        if (aX < xDim && aX >= 0 && aY < yDim && aY >= 0) {
            currentX = aX;
            currentY = aY;

            // The crosshair lines pass through voxel centers, hence the 0.5, and span the whole
            // slice.
            horizontalLeft.setLocation(0, aY + 0.5);
            horizontalRight.setLocation(xDim, aY + 0.5);
            verticalTop.setLocation(aX + 0.5, 0);
            verticalBottom.setLocation(aX + 0.5, yDim);

            // updateTransforms also rewrites the parent viewer's pan amounts through the clamp.
            if (updateTransform) {
                updateTransforms();
                updateROIShape();
            }

            if (repaint) {
                repaintInternal();
            }
        }
        return true;
    }

    /**
     * Whether we should show or not show the draggable preview area.
     *
     * @param bool bool If the draggable preview area should be shown or not shown.
     */
    public void setShowPreview(boolean bool) {
        usePreview = bool;
        // The histogram overlay is created on first show and cleared when the preview is turned
        // off.
        if (bool && (null == histogramOverlay)) {
            initializeHistogram();
        } else if (!bool && (null != histogramOverlay)) {
            clearHistogram();
        }
    }

    public boolean isShowingPreview() {
        return usePreview;
    }

    /**
     * Updates the preview area by giving the starting x y position and the ending x y position. Note
     * that these are the screenslice (0,0) based.
     *
     * @param startX
     * @param endX
     * @param startY
     * @param endY
     * @param sliceSize
     */
    public void setPreviewPosition(int startX, int endX, int startY, int endY, double sliceSize) {
        previewStartX = startX;
        previewEndX = endX;
        previewStartY = startY;
        previewEndY = endY;
        // An end equal to the dimension is still in bounds; only ends past it or negative starts
        // set the flags.
        previewOutOfBoundsMaxX = (endX > xDim);
        previewOutOfBoundsMaxY = (endY > yDim);
        previewOutOfBoundsMinX = (startX < 0);
        previewOutOfBoundsMinY = (startY < 0);
        previewSliceSize = sliceSize;
    }

    /**
     * Get whether crosshairs should be displayed.
     *
     * @return boolean<code>True</code> If crosshairs should be showing in ScreenSlice components
     */
    public boolean getShowCrosshairs() {
        return showCrosshairs;
    }

    /**
     * Set whether crosshairs should be displayed.
     *
     * @param show Set whether crosshairs should be displayed
     */
    public void setShowCrosshairs(boolean show) {
        showCrosshairs = show;
        repaintInternal();
    }

    /**
     * Set the amount that the orientation labels should effect the orientation L&R and A&P labels.
     *
     * @param val
     */
    public void setOrientationCertainty(int val) {
        orientationCertainty = val;
    }

    /**
     *
     * @return x dimension
     */
    public int getXdim() {
        return xDim;
    }

    /**
     *
     * @return y dimension
     */
    public int getYdim() {
        return yDim;
    }

    /**
     * Number of slices.
     */
    public int getNumSlices() {
        return numSlices;
    }

    /**
     * The ratio of the resolution in x to y spacing.
     *
     * @return x spacing / y spacing
     */
    public double getXYratio() {
        // Example: xSize 0.5 and ySize 1 give 0.5. A ySize of 0 gives infinity.
        return xSize / ySize;
    }

    /**
     * The ratio of the resolution in y to x spacing.
     *
     * @return y spacing / x spacing
     */
    public double getYXratio() {
        return ySize / xSize;
    }

    /**
     * X dimension in millimeters.
     *
     * @return mm size of x spacing * the number of x voxels;
     */
    public double getXmm() {
        return xDim * xSize;
    }

    /**
     * Size of x in mm.
     *
     * @return double
     */
    public double getXSize() {
        return xSize;
    }

    /**
     * Size of y in mm.
     *
     * @return double
     */
    public double getYSize() {
        return ySize;
    }

    /**
     * Y dimension in millimeters.
     *
     * @return mm size of y spacing * the number of y voxels;
     */
    public double getYmm() {
        return yDim * ySize;
    }

    public int getCurrentSlice() {
        return currentSlice;
    }

    /**
     *
     * @param aCurrentSlice
     * @return <code>false</code> if the slice is out of range
     */
    public boolean setCurrentSlice(int aCurrentSlice) {
        // An out-of-range slice returns false without repainting; a valid but unchanged slice
        // still repaints.
        if (aCurrentSlice >= numSlices || aCurrentSlice < 0) {
            return false;
        }
        if (currentSlice != aCurrentSlice) {
            currentSlice = aCurrentSlice;
            updateScreenSlice();
            updateROIShape();
        }
        repaintInternal();
        return true;
    }

    public boolean decrementCurrentSlice() {
        if (currentSlice > 0) {
            currentSlice--;
            updateScreenSlice();
            updateROIShape();
            repaintInternal();
            return true;
        }
        return false;
    }

    public boolean incrementCurrentSlice() {
        // The slice index stays within 0 to numSlices - 1; at either end nothing is updated and
        // false is returned.
        if (currentSlice < (numSlices - 1)) {
            currentSlice++;
            updateScreenSlice();
            updateROIShape();
            repaintInternal();
            return true;
        }
        return false;
    }

    /**
     * Get the point of the cursor in this ScreenSlice.
     *
     * @return java.awt.Point
     */
    public Point getCurrentCursorPosition() {
        return new Point(currentCursorX, currentCursorY);
    }

    public int getCurrentX() {
        return currentX;
    }

    public int getCurrentY() {
        return currentY;
    }

    /**
     * Whether the mouse is currently over this ScreenSlice.
     *
     * @return containsMouse
     */
    public boolean containsMouse() {
        return containsMouse;
    }

    public int getSliceDirection() {
        return sliceDirection;
    }

    /**
     *
     * @param ctr
     */
    public void updateBoundsAndHandles(int ctr) {
        updateBoundsAndHandles(ctr, null);
    }
}
