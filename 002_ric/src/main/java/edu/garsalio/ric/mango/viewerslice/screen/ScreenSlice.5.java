package edu.garsalio.ric.mango.viewerslice.screen;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.SliceListener;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.menus.context.ContextMenuListener;
import edu.garsalio.ric.mango.viewerslice.menus.context.ImageContextMenu;
import edu.garsalio.ric.mango.viewerslice.menus.context.LineContextMenu;
import edu.garsalio.ric.mango.viewerslice.menus.context.PointContextMenu;
import edu.garsalio.ric.mango.viewerslice.menus.context.ROIContextMenu;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.roi.points.manager.POISpecialManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.Coordinate4D;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;
import javax.swing.JComponent;

@SuppressWarnings("serial")
public class ScreenSlice extends JComponent implements ContextMenuListener, MouseListener, MouseMotionListener, MouseWheelListener, VideoCaptureManager {
    private AffineTransform finalNoRadioTransform;
    private AffineTransform finalTransform;
    private AffineTransform finalTransformImage;
    private AffineTransform screenTransform;
    private AffineTransform shapeTransform;
    private Point current;
    private Point editingPoint;
    private Point2D.Double horizontalLeft;
    private Point2D.Double horizontalRight;
    private Point2D.Double verticalBottom;
    private Point2D.Double verticalTop;
    private Rectangle boundingBox;
    private SliceViewer viewer;
    private Toolbox toolBox;
    private boolean capturingVideo;
    private boolean isAdjusting;
    private boolean isAdjustingLOI;
    private boolean isAdjustingPOI;
    private boolean isAdjustingRealShape;
    private boolean isAdjustingSelectionShape;
    private boolean isConnectingLOI;
    private boolean isDragging;
    private boolean isEditingLOI;
    private boolean isGrabMode;
    private boolean isMainImage;
    private boolean isMetaDown;
    private boolean isPOIMode;
    private boolean isPanning;
    private boolean isPressed;
    private boolean isROIMagicWandMode;
    private boolean isROIMode;
    private boolean isROIPolyLineMode;
    private boolean isWindowMode;
    private boolean isZoomMode;
    private boolean loiSelectionChanged;
    private boolean mouseDragged;
    private boolean mouseWheelStarted;
    private boolean needUpdateScaledDicomOverlaySlice;
    private boolean needUpdateScaledHistogramSlice;
    private boolean needUpdateScaledOverlaySlices;
    private boolean needUpdateScaledSlice;
    private boolean poiSelectionChanged;
    private boolean realShapeAdjusted;
    private boolean roiCurrentExists;
    private boolean roiFill;
    private boolean roiSelectionChanged;
    private boolean selectionShapeAdjusted;
    private boolean shapeAdjusted;
    private boolean shapeLOIAdjusted;
    private boolean shapePOIAdjusted;
    private boolean showingContextMenu;
    private boolean useHistogram;
    private boolean usePreview;
    private int adjustingNum;
    private int adjustingPOIGrabDiffX;
    private int adjustingPOIGrabDiffY;
    private int currentROI;
    private int currentSlice;
    private int currentX;
    private int currentY;
    private int histogramAlpha;
    private int mouseWheelPrimed;
    private int numSlices;
    private int sliceDirection;
    private int xDim;
    private int yDim;
    private int[] dicomOverlayData;

    private final AffineTransform finalTransform2 = new AffineTransform();

    private transient BufferedImage currentVideoFrame;
    private transient BufferedImage dicomOverlay;
    private transient BufferedImage dicomOverlayScaled;
    private transient BufferedImage histogramOverlay;
    private transient BufferedImage histogramOverlayScaled;
    private transient List<BufferedImage> pluginOverlays;
    private transient BufferedImage radiologicalFiltered;
    private transient BufferedImage screenSlice;
    private transient BufferedImage screenSliceFiltered;
    private transient BufferedImage screenSliceFilteredScaled;
    private transient LOIManager managerLOI;
    private transient LOIShape adjustingLOI;
    private transient LOIShape angleShape;
    private transient LOIShape editingLOI;
    private transient Mango mango;
    private transient POI adjustingPOI;
    private transient POIManager managerPOI;
    private transient POISpecialManager managerSpecialPOI;
    private transient ROIShape adjustingShape;
    private transient ROIShape[] roi;
    private transient TransformableShape adjustingLOITransformableShape;
    private transient TransformableShape adjustingRealShape;
    private transient TransformableShape selectionShape;
    private transient Vector<SliceListener> sliceListeners = new Vector<>();

    @Override
    public void mouseReleased(MouseEvent me) {
        try {
            isZoomMode = false;
            mouseWheelPrimed = 0;
            isPressed = false;
            isDragging = false;
            isAdjustingRealShape = false;
            isAdjustingSelectionShape = false;
            isGrabMode = false;
            // The gesture flags are cleared before this early return, so a release arriving during
            // a working state still leaves no drag or grab pending.
            if (viewer == null) {
                return;
            } else if (viewer.isInWorkingState()) {
                return;
            }
            if (!isMetaDown && (isDragging || isROIMode)) {
                viewer.recordAction("pauseScriptForUserInput");
            }
            Point point = me.getPoint();
            boolean separateThreadProcess = false;
            // A meta release without a drag opens a context menu instead of ending an edit. The
            // current ROI is checked before the other used ROIs.
            if (!mouseDragged && isMetaDown) {
                int currentROI = viewer.getROIManager().getCurrentROI();
                if (viewer.getROIManager().hasROI(currentROI) && roi[currentROI].contains(current)) {
                    showingContextMenu = true;
                    ROIContextMenu.doPop(viewer, this, currentROI, this, point);
                } else {
                    Vector<Integer> usedROIs = viewer.getROIManager().getUsedIndices();
                    boolean run = true;
                    // Only the first other ROI containing the click gets a menu; run blocks any
                    // later ones.
                    for (int ctr : usedROIs) {
                        if (run && ctr != currentROI && viewer.getROIManager().hasROI(ctr) && roi[ctr].contains(current)) {
                            run = false;
                            showingContextMenu = true;
                            ROIContextMenu.doPop(viewer, this, ctr, this, point);
                        }
                    }
                }
                LOIShape proximalLOIHandle = findProximalLOIHandle(false, false);
                if (proximalLOIHandle != null) {
                    showingContextMenu = true;
                    LineContextMenu.doPop(viewer, this, proximalLOIHandle, this, point);
                }
                POI proximalPOIHandle = findProximalPOI(false);
                if (proximalPOIHandle != null) {
                    showingContextMenu = true;
                    PointContextMenu.doPop(viewer, this, proximalPOIHandle, this, point);
                }
                // The image menu opens only when no ROI, line or point menu was shown for this
                // click.
                if (!showingContextMenu) {
                    showingContextMenu = true;
                    // Screen x/y map onto volume axes by slice direction. In direction 0, a click
                    // at (12, 30) on slice 5 gives (12, 30, 5). In direction 1 it gives (12, 5,
                    // 30), and in any other direction (5, 12, 30).
                    if (sliceDirection == 0) {
                        ImageContextMenu.doPop(viewer, this, this, new Coordinate4D(current.x, current.y, currentSlice, viewer.getCurrentTimepoint()), point);
                    } else if (sliceDirection == 1) {
                        ImageContextMenu.doPop(viewer, this, this, new Coordinate4D(current.x, currentSlice, current.y, viewer.getCurrentTimepoint()), point);
                    } else {
                        ImageContextMenu.doPop(viewer, this, this, new Coordinate4D(currentSlice, current.x, current.y, viewer.getCurrentTimepoint()), point);
                    }
                }
            }
            if (editingLOI != null) {
                editingLOI.getUser().shapeChanged(editingLOI);
            }
            if (!isZoomMode && !isPanning && viewer.getZoomFactor() > 1 && !isPOIMode && !shapeAdjusted && !realShapeAdjusted && !roiSelectionChanged && !loiSelectionChanged && !poiSelectionChanged && !isGrabMode && (!mouseDragged || !isROIMode) && !isROIPolyLineMode && !isROIMagicWandMode && setCrosshairPosition(current.x, current.y)) {
                viewer.updateCrosshairSelection(this);
            }
            if (!isZoomMode && isMainImage && !isROIMagicWandMode && (isROIMode || isAdjusting || isAdjustingPOI || isAdjustingLOI) && viewer.isShowingROI()) {
                if (shapeAdjusted) {
                    // An identity transform means the shape never moved, so nothing is stored.
                    if (!shapeTransform.isIdentity()) {
                        if (viewer.isMultiSliceMode()) {
                            // The transform is cloned before being handed off, because
                            // clearShapeTransform below resets shapeTransform. Propagation runs on
                            // its own thread, so the slice refresh near the end of this method is
                            // skipped.
                            viewer.getROIManager().propagateSetShape(sliceDirection, (AffineTransform) (AffineTransform) shapeTransform.clone(), screenTransform, adjustingNum);
                            separateThreadProcess = true;
                        } else {
                            viewer.getROIManager().setShape(currentSlice, sliceDirection, adjustingShape, adjustingNum);
                        }
                    }
                    clearShapeTransform();
                } else if (realShapeAdjusted) {
                    Shape adjustingRealShapeTransformed = null;
                    try {
                        // The inverse of finalTransform maps the adjusted screen-space shape back
                        // into voxel space. If it cannot be inverted, the error is logged and a
                        // null shape is passed on.
                        adjustingRealShapeTransformed = finalTransform.createInverse().createTransformedShape(adjustingRealShape.createTransformedShape());
                    } catch (Exception ex) {
                        AppLogger.error(ex);
                    }
                    viewer.getROIManager().setShape(currentSlice, sliceDirection, adjustingRealShapeTransformed, true, useSmartTools(), mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                    updateROIShape();
                } else if (roiCurrentExists && !isROIPolyLineMode) {
                    viewer.getROIManager().setShape(currentSlice, sliceDirection, useSmartTools(), mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax(), roiFill, mango.getToolSliceRangeAbove(), mango.getToolSliceRangeBelow(), false);
                }
            }
            if (selectionShapeAdjusted) {
                selectAllROIsWithinBounds(selectionShape);
            }
            if (!isZoomMode && isMainImage && shapeLOIAdjusted) {
                viewer.resetAllClipboardsUndo();
                // The undo copy is stored before the new path is applied, so undo returns the line
                // to its pre-drag form.
                managerLOI.storeUndoCopy();
                managerLOI.updateStateLOIChanged();
                adjustingLOI.setPath(adjustingLOITransformableShape.createTransformedShape().getPathIterator(null));
            }
            if (loiSelectionChanged) {
                managerLOI.notifySelectionChanged();
            }
            if (!isZoomMode && isMainImage && shapePOIAdjusted) {
                if (adjustingPOI.isSpecial()) {
                    managerSpecialPOI.updatePOI(adjustingPOI);
                } else {
                    managerPOI.updatePOI(adjustingPOI);
                }
                shapePOIAdjusted = true;
                viewer.pointChangingStopped(adjustingPOI);
            }
            isAdjusting = false;
            isAdjustingLOI = false;
            isAdjustingPOI = false;
            shapeLOIAdjusted = false;
            shapePOIAdjusted = false;
            selectionShapeAdjusted = false;
            adjustingPOI = null;
            adjustingPOIGrabDiffY = 0;
            adjustingPOIGrabDiffX = 0;
            adjustingLOI = null;
            adjustingLOITransformableShape = null;
            isZoomMode = false;
            isMetaDown = false;
            mouseWheelPrimed = 0;
            isWindowMode = false;
            isPanning = false;
            isPressed = false;
            // Records the zoom as the baseline, so the next wheel zoom steps from here.
            viewer.setZoomFactorPrevious(viewer.getZoomFactor());
            // While a line is being connected, the editing line and point are kept so the next
            // click continues it.
            if (!isConnectingLOI) {
                editingLOI = null;
                editingPoint = null;
                isEditingLOI = false;
            }
            updateCursor();
            // Any syncer type other than 0 refreshes every surface; type 0 refreshes only this
            // viewer's.
            if (mango.getViewerSyncer().getType() != 0) {
                mango.updateSurfaces();
            } else {
                viewer.updateSurface();
            }
            if (!separateThreadProcess) {
                viewer.updateROISlices();
                updateSelectedBoundsAndHandles();
                viewer.repaint();
            }
            if (!viewer.isSpecialNavFunctionPrimed()) {
                toolBox.setSelectionMode(0);
            }
            checkToolBoxMouseLabels();
            viewer.updateWindowTitle();
        } catch (Exception ex) {
            AppLogger.error(ex);
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent mwe) {
        if (viewer.isScrollwheelSlices()) {
            // signum limits a fast scroll to one slice per event; a rotation of 3 moves one slice.
            int diff = (int) Math.signum(mwe.getWheelRotation());
            if (viewer.setMainSliceNumber(viewer.getMainSliceNumber() + diff)) {
                viewer.updateToolBoxSlice(sliceDirection, diff);
            }
        } else {
            // Wheel zoom starts only after more than 5 wheel units have built up since the last
            // release, or once zoom mode is already on. Smaller scrolls are ignored.
            if (isZoomMode || mouseWheelPrimed > 5) {
                isZoomMode = true;
                viewer.setZoomLocation(currentX, currentY, sliceDirection);
                // Each wheel unit changes zoom by 0.05; a rotation of 2 adds 0.10, or subtracts it
                // when the direction is flipped.
                double zoomFactorCurrent = mwe.getWheelRotation() * 0.05;
                if (viewer.isScrollwheelDirectionFlip()) {
                    zoomFactorCurrent *= -1;
                }
                // The step is added to the previous factor, which is then updated, so successive
                // steps accumulate.
                viewer.setZoomFactor(viewer.getZoomFactorPrevious() + zoomFactorCurrent, true);
                viewer.setZoomFactorPrevious(viewer.getZoomFactor());
                updateTransforms();
                updateROIShape();
                repaint();
                if (!mouseWheelStarted) {
                    toolBox.setSelectionMode(2);
                    mouseWheelStarted = true;
                }
            }
            // Absolute value, so scrolling either way counts toward priming.
            mouseWheelPrimed += Math.abs(mwe.getWheelRotation());
        }
    }
    
    public void needsHistogramUpdate() {
        needUpdateScaledHistogramSlice = true;
    }

    /**
     * Marks every scaled cache stale. The caches are rebuilt lazily in paintComponent, and only on
     * the interpolated path.
     */
    public final void needsImageUpdate() {
        needUpdateScaledSlice = true;
        needUpdateScaledOverlaySlices = true;
        needUpdateScaledHistogramSlice = true;
        needUpdateScaledDicomOverlaySlice = true;
    }

    @Override
    public void paintComponent(Graphics g) {
        if (viewer == null) {
            return;
        } else if (!viewer.isOrthoSliceMode() && !viewer.isOrthoWide() && !isMainImage) {
            return;
        } else if (viewer.isStopPainting() || !viewer.isReady()) {
            return;
        }
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        boolean useInterpolation = useInterpolation();
        boolean useRadiological = mango.isRadiologicalMode() && isRadiologicalSensitive();
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        // clear screen
        g2d.setColor(Color.BLACK);
        g2d.fill(g2d.getClip());
        // ARGB slices skip the lookup table, so screenSliceFiltered is pointed at the raw slice
        // only for this paint. The original buffer is put back further down, or the next non-ARGB
        // paint would filter into the raw slice.
        BufferedImage tempImage = screenSliceFiltered;
        if (viewer.isARGB()) {
            screenSliceFiltered = screenSlice;
        } else {
            viewer.getBaseScreenVolume().getLookupTableManager().getOp().filter(screenSlice, screenSliceFiltered);
        }
        if (useInterpolation) {
            // The flag is cleared before the rebuild, so one rebuild serves every paint until the
            // next needsImageUpdate.
            if (needUpdateScaledSlice) {
                needUpdateScaledSlice = false;
                updateScaledBaseImage();
            }
            g2d.drawImage(screenSliceFilteredScaled, finalTransformImage, this);
        } else if (useRadiological) {
            updateRadiologicalImage(screenSliceFiltered);
            g2d.drawImage(radiologicalFiltered, finalTransform2, this);
        } else {
            g2d.drawImage(screenSliceFiltered, finalTransform, this);
        }
        // Restores the buffer swapped out above. This must stay after the base image is drawn and
        // before anything else reads screenSliceFiltered.
        screenSliceFiltered = tempImage;
        if (useInterpolation) {
            drawOverlays(g2d, true);
        } else {
            drawOverlays(g2d, false);
        }
        if (useHistogram || usePreview) {
            if (useInterpolation) {
                if (needUpdateScaledHistogramSlice) {
                    needUpdateScaledHistogramSlice = false;
                    updateScaledHistogramImage();
                }
                g2d.drawImage(histogramOverlayScaled, finalTransformImage, this);
            } else if (useRadiological) {
                updateRadiologicalImage(histogramOverlay);
                g2d.drawImage(radiologicalFiltered, finalTransform2, this);
            } else {
                g2d.drawImage(histogramOverlay, finalTransform, this);
            }
        }
        if (dicomOverlayData != null) {
            if (useInterpolation) {
                if (needUpdateScaledDicomOverlaySlice) {
                    needUpdateScaledDicomOverlaySlice = false;
                    updateScaledDicomOverlayImage();
                }
                g2d.drawImage(dicomOverlayScaled, finalTransformImage, this);
            } else {
                // The non-interpolated DICOM overlay uses finalNoRadioTransform, so it is never
                // mirrored in radiological mode.
                g2d.drawImage(dicomOverlay, finalNoRadioTransform, this);
            }
        }
        // pluginOverlays must be non-null here.
        if (pluginOverlays.size() > 0) {
            for (BufferedImage po : pluginOverlays) {
                if (useRadiological) {
                    updateRadiologicalImage(po);
                    g2d.drawImage(radiologicalFiltered, finalTransform2, this);
                } else {
                    g2d.drawImage(po, finalTransform, this);
                }
            }
        }
        drawShapes(g2d, currentSlice);
        // The frame is grabbed after every layer and shape is drawn, and under the lock, so a
        // reader never sees a half-assigned frame.
        if (isCapturingVideo()) {
            synchronized(this) {
                currentVideoFrame = getVideoImage();
            }
        }
    }
    
    public void removeSliceListener(SliceListener sl) {
        sliceListeners.remove(sl);
    }

    public void setAngleShape(LOIShape angleShape) {
        this.angleShape = angleShape;
    }

    public void setBoundingBox(int x, int y, int w, int h) {
        boundingBox.setRect(x, y, w, h);
        // (int)(v + 0.5) rounds non-negative values to the nearest integer; 10.6 becomes 11.
        setBounds((int) (boundingBox.getX() + 0.5), (int) (boundingBox.getY() + 0.5), (int) (boundingBox.getWidth() + 0.5), (int) (boundingBox.getHeight() + 0.5));
        calculateScreenTouchRatio();
    }
    
    @Override
    public void setBounds(int x, int y, int w, int h) {
        if (boundingBox != null) {
            super.setBounds((int) (boundingBox.getX() + 0.5), (int) (boundingBox.getY() + 0.5), (int) (boundingBox.getWidth() + 0.5), (int) (boundingBox.getHeight() + 0.5));
        } else {
            super.setBounds(x, y, w, h);
        }
    }

    public void setCapturingVideo(boolean capturingVideo) {
        this.capturingVideo = capturingVideo;
    }
    
    public boolean setCrosshairPosition(int aX, int aY) {
        return setCrosshairPosition(aX, aY, false, false, false);
    }

    /**
     * Returns false only when the position is unchanged and force is off. Coordinates outside
     * 0..xDim-1 or 0..yDim-1 leave the crosshair where it is, yet still return true.
     */
    public boolean setCrosshairPosition(int aX, int aY, boolean repaint, boolean force, boolean updateTransform) {
        if (aX == currentX && aY == currentY && !force) {
            return false;
        } else if (aX < xDim && aX >= 0 && aY < yDim && aY >= 0) {
            currentX = aX;
            currentY = aY;
            // The +0.5 places the crosshair through the voxel centre; row 10 draws at y = 10.5,
            // from 0 to xDim.
            horizontalLeft.setLocation(0.0, currentY + 0.5);
            horizontalRight.setLocation(xDim, currentY + 0.5);
            verticalTop.setLocation(currentX + 0.5, 0.0);
            verticalBottom.setLocation(currentX + 0.5, yDim);
            if (updateTransform) {
                updateTransforms();
                updateROIShape();
            }
            if (repaint) {
                repaint();
            }
        }
        return true;
    }

    /**
     * An out-of-range slice returns false with no repaint. The same slice repaints and returns
     * true without rebuilding.
     */
    public boolean setCurrentSlice(int slice) {
        if (slice < numSlices && slice >= 0) {
            if (currentSlice != slice) {
                currentSlice = slice;
                // Caches are marked stale before the new slice is built, so the next paint
                // rescales it.
                needsImageUpdate();
                updateScreenSlice();
                updateROIShape();
            }
            repaint();
            return true;
        }
        return false;
    }

    public void setHistogramAlpha(int val) {
        // Moves the value into the alpha byte of an ARGB pixel; 128 becomes 0x80000000. Only 0–255
        // fit, and higher bits are lost.
        histogramAlpha = val << 24;
    }
}
