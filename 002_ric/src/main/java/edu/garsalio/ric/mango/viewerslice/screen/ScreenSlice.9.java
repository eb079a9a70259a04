package edu.garsalio.ric.mango.viewerslice.screen;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureListener;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.menus.context.ContextMenuListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.util.Vector;
import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

/**
 * Screen view of a slice: selection bounds, structure element,
 * transforms, point labels, overlay drawing and video capture.
 */
public class ScreenSlice extends JComponent implements ContextMenuListener, MouseListener, MouseMotionListener, MouseWheelListener, VideoCaptureManager {

    public static final Font LABEL_FONT = new Font("SanSerif", Font.BOLD, 16);
    private AffineTransform finalTransform, finalTransformImage, shapeTransform;
    private Point checkBoundsPoint, current;
    private Point2D.Double tempTransformedPoint;
    private Rectangle boundingBox, bounds[];
    private RectangularShape structureElement;
    private SliceViewer viewer;
    private Toolbox toolBox;
    private boolean containsMouse, isAdjusting, isDragging, isMainImage, isROIPolyLineMode,
            needUpdateScaledOverlaySlices, roiCurrentExists, roiFill;
    private boolean hasOverlay[];
    private int currentCursorX, currentCursorY, currentSlice, currentToolSize, sliceDirection, xDim, yDim;
    private int targetSize;
    private final AffineTransform finalTransform2 = new AffineTransform();
    //Transient:
    private transient BufferedImage currentVideoFrame, overlayMixer, overlayMixerScaled, radiologicalFiltered, overlayScreenSlice[], overlayScreenSliceFiltered[], overlayScreenSliceFilteredScaled[];
    private transient Mango mango;
    private transient POI adjustingPOI;
    private transient POIManager managerPOI;
    private transient ROIShape adjustingShape;
    private transient ScreenVolume overlays[];
    private transient Vector<BufferedImage> videoFrames;
    private transient VideoCaptureListener videoCaptureListener;

    public void updateSelectedBoundsAndHandles() {
        updateSelectedBoundsAndHandles(null);
    }

    public void updateSetShape() {
        // The shape is pushed only while dragging an existing ROI outside polyline mode.
        if (isDragging && roiCurrentExists && !isROIPolyLineMode) {
            viewer.getROIManager().setShape(currentSlice, sliceDirection, useSmartTools(), mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax(), roiFill);
        }
    }

    public void updateStructureElement() {

        if (viewer == null) {
            return;
        }

        currentToolSize = viewer.getROIToolSize();

        // The tool is twice the tool size in image pixels, scaled to screen, but never smaller
        // than one image pixel. For example, tool size 3 at scale 2.5 gives max(15, 2.5) = 15, and
        // tool size 0 gives 2.5.
        double screenToolSizeX = Math.max(currentToolSize * 2 * Math.abs(finalTransform.getScaleX()), Math.abs(finalTransform.getScaleX()));
        double screenToolSizeY = Math.max(currentToolSize * 2 * Math.abs(finalTransform.getScaleY()), Math.abs(finalTransform.getScaleY()));

        // The element is rebuilt when it is missing or its shape no longer matches ellipse mode.
        // Otherwise the existing instance is reused and only its frame is moved.
        if (structureElement == null) {

            makeStructureElement();

        } else if (structureElement instanceof Ellipse2D.Double && !viewer.isROIEllipseMode()) {

            makeStructureElement();

        } else if (structureElement instanceof Rectangle2D.Double && viewer.isROIEllipseMode()) {

            makeStructureElement();

        }

        // The frame is centred on the cursor. For example, cursor x 100 with width 15 gives x from
        // 92.5 to 107.5.
        structureElement.setFrame(currentCursorX - (screenToolSizeX / 2.0), currentCursorY - (screenToolSizeY / 2.0), screenToolSizeX, screenToolSizeY);
    }

    public void updateTransforms() {

        updateZoomTransform();
        updateFinalTransform();

    }

    private void calculateScreenTouchRatio() {

        double ratio = (float) xDim / boundingBox.width;

        // The touch target is at least 3 and grows with image pixels per screen pixel. For
        // example, xDim 512 on a 256-wide box gives ratio 2, so the target is 6. On a 1024-wide
        // box the ratio is 0.5, ceil(1.5) is 2, and the result is 3.
        targetSize = Math.max(3, (int) Math.ceil((float) 3 * ratio));

    }

    private synchronized void captureVideo() {

        // A null frame is skipped. Every call made at or above 1200 frames notifies the listener
        // again.
        if (currentVideoFrame != null) {

            videoFrames.add(currentVideoFrame);

            // stop capturing once the frame limit is reached
            if (videoFrames.size() >= 1200) {

                videoCaptureListener.videoCaptureEnded();

            }
        }
    }

    private void checkBoundsCurrentLocation() {

        if (boundingBox != null) {

            // The point is clamped to 0 through width - 2. For example, with width 300 the range
            // is 0 to 298. A width below 2 makes the upper bound negative, and that bound wins.
            checkBoundsPoint.x = Math.min(boundingBox.width - 2, Math.max(currentCursorX, 0));
            checkBoundsPoint.y = Math.min(boundingBox.height - 2, Math.max(currentCursorY, 0));

        }
    }

    private void checkToolBoxMouseLabels() {

        // Labels update only while the mouse is inside and current lies within 0 to xDim - 1 and 0
        // to yDim - 1.
        if ((containsMouse) && (current.x >= 0) && (current.x < xDim) && (current.y >= 0) && (current.y < yDim)) {

            toolBox.updateMouseLabelInfo(this, current, true);

        } else {

            toolBox.updateMouseLabelOutOfBounds();

        }
    }

    private void checkToolBoxTextFields() {

        // Text fields refresh only when a min or max field was touched, this viewer is the
        // toolbox's current one, and its frame is not iconified.
        if ((toolBox.isTextFieldMinTouched() || toolBox.isTextFieldMaxTouched()) && (toolBox.getCurrentViewer() == viewer && (viewer.getFrameState() & Frame.ICONIFIED) == 0)) {

            toolBox.updateTextFields();

        }
    }

    private void clearShapeTransform() {

        if (shapeTransform != null && adjustingShape != null) {

            // The transform is reset to identity before it is handed back to the shape.
            // isAdjusting is cleared even when there is no shape.
            shapeTransform.setTransform(new AffineTransform());

            adjustingShape.setShapeTransform(shapeTransform);

        }

        isAdjusting = false;

    }

    private void convertScreenToImageLocation(Point point) {

        try {

            // A non-invertible transform throws here. The exception is logged and the point keeps
            // its screen values.
            finalTransform.inverseTransform(point, tempTransformedPoint);

            // The int cast truncates toward zero, so -0.5 becomes 0, not -1.
            point.x = (int) tempTransformedPoint.getX();
            point.y = (int) tempTransformedPoint.getY();

        } catch (Exception ex) {

            AppLogger.warn(ex);

        }
    }

    private void drawOverlays(Graphics2D g2d, boolean drawScaled) {
        boolean rgbOverlayDrawn = false;
        boolean hasOverlays = viewer.hasOverlays();
        boolean allLogicalsHidden = viewer.getLogicalManager() != null && viewer.getLogicalManager().allLogicalHidden();
        boolean useInterpolation = useInterpolation();
        // The radiological path needs both the global mode and this slice being
        // radiological-sensitive.
        boolean isRadiological = mango.isRadiologicalMode() && isRadiologicalSensitive();

        if (hasOverlays) {
            // There are exactly 8 overlay slots, so hasOverlay, overlays and the overlay image
            // arrays must each hold at least 8 entries.
            for (int ctr = 0; ctr < 8; ctr++) {
                if (hasOverlay[ctr] && !overlays[ctr].isHidden()) {
                    boolean interpolate = useInterpolation && overlays[ctr].getVolume().isAllowsLinearInterpolation();
                    if (overlays[ctr].isLogical() && !allLogicalsHidden) {
                        // All logical overlays share one mixer image. It is drawn once, at the
                        // first visible logical slot, and later logical slots draw nothing.
                        if (!rgbOverlayDrawn) {
                            if (drawScaled) {
                                if (interpolate) {
                                    // The scaled image is rebuilt only when flagged. The flag is
                                    // cleared after the whole loop, so every slot in this pass can
                                    // refresh its scaled copy.
                                    if (needUpdateScaledOverlaySlices) {
                                        updateScaledOverlayMixerImage();
                                    }
                                    g2d.drawImage(overlayMixerScaled, finalTransformImage, this);
                                } else {
                                    g2d.drawImage(overlayMixer, finalTransform, this);
                                }
                            } else if (isRadiological) {
                                updateRadiologicalImage(overlayMixer);
                                g2d.drawImage(radiologicalFiltered, finalTransform2, this);
                            } else {
                                g2d.drawImage(overlayMixer, finalTransform, this);
                            }
                            rgbOverlayDrawn = true;
                        }
                    } else {
                        // The lookup table is applied on every paint, so the filtered slice
                        // follows the current table before it is drawn or scaled.
                        overlays[ctr].lutManager.getOp().filter(overlayScreenSlice[ctr], overlayScreenSliceFiltered[ctr]);
                        if (drawScaled) {
                            if (interpolate) {
                                if (needUpdateScaledOverlaySlices) {
                                    updateScaledOverlayImage(ctr);
                                }
                                g2d.drawImage(overlayScreenSliceFilteredScaled[ctr], finalTransformImage, this);
                            } else {
                                g2d.drawImage(overlayScreenSliceFiltered[ctr], finalTransform, this);
                            }
                        } else if (isRadiological) {
                            updateRadiologicalImage(overlayScreenSliceFiltered[ctr]);
                            g2d.drawImage(radiologicalFiltered, finalTransform2, this);
                        } else {
                            g2d.drawImage(overlayScreenSliceFiltered[ctr], finalTransform, this);
                        }
                    }
                }
            }
        }

        if (drawScaled) {
            needUpdateScaledOverlaySlices = false;
        }
    }

    private void drawOverlaysSurface(Graphics2D g2d, boolean drawScaled) {
        boolean rgbOverlayDrawn = false;
        boolean hasOverlays = viewer.hasOverlays();
        boolean allLogicalsHidden = viewer.getLogicalManager() != null && viewer.getLogicalManager().allLogicalHidden();

        if (hasOverlays) {

            for (int ctr = 0; ctr < 8; ctr++) {

                if (hasOverlay[ctr] && !overlays[ctr].isHidden()) {

                    if (overlays[ctr].isLogical() && !allLogicalsHidden) {

                        if (!rgbOverlayDrawn) {

                            if (drawScaled) {

                                if (needUpdateScaledOverlaySlices) {

                                    updateScaledOverlayMixerImage();

                                }

                                g2d.drawImage(overlayMixerScaled, finalTransformImage, this);

                            } else {

                                // The surface path draws with no transform, so images land in
                                // image coordinates. Unlike drawOverlays, its scaled branch
                                // ignores the interpolation setting.
                                g2d.drawImage(overlayMixer, null, this);

                            }

                            rgbOverlayDrawn = true;

                        }

                    } else {

                        overlays[ctr].lutManager.getOp().filter(overlayScreenSlice[ctr], overlayScreenSliceFiltered[ctr]);

                        if (drawScaled) {

                            if (needUpdateScaledOverlaySlices) {

                                updateScaledOverlayImage(ctr);

                            }

                            g2d.drawImage(overlayScreenSliceFilteredScaled[ctr], finalTransformImage, this);

                        } else {

                            g2d.drawImage(overlayScreenSliceFiltered[ctr], null, this);
                        }
                    }
                }
            }
        }

        if (drawScaled) {

            needUpdateScaledOverlaySlices = false;

        }
    }

    private void drawPOIs(Graphics2D g2d, int slice, AffineTransform useTransform) {

        // POIs form a linked list per slice and direction.
        for (POI current = managerPOI.getPOIs(slice, sliceDirection); current != null; current = current.getNext(sliceDirection)) {

            int color = current.getColor();

            g2d.setColor(ROIColor.getColor(color));
            current.setGraphics(g2d);

            Shape currentShape = useTransform.createTransformedShape(current.getShape(sliceDirection));

            g2d.draw(currentShape);

            // Labels are drawn only on the main image, and never for the POI being adjusted.
            if (isMainImage && viewer.isShowingLabels() && StringUtils.isNotBlank(current.getName()) && current != adjustingPOI) {

                Rectangle bounds = currentShape.getBounds();

                TextLayout textLayout = new TextLayout(current.getName(), LABEL_FONT, g2d.getFontRenderContext());
                int textLayoutWidth = (int) textLayout.getBounds().getWidth();
                // The label is centred on the shape. For example, x 100, width 20 and text width
                // 40 give 100 + 10 - 20 = 90.
                int startX = (int) Math.round((double) bounds.x + (double) bounds.width / 2.0 - (double) textLayoutWidth / 2.0);

                g2d.setFont(LABEL_FONT);

                if (current.isSelected()) {

                    g2d.setColor(Color.WHITE);

                    // A white copy one pixel left sits under the coloured text and marks
                    // selection. Both copies sit 25 pixels below the shape's top.
                    g2d.drawString(current.getName(), startX - 1, bounds.y + 25);

                }

                g2d.setColor(ROIColor.getColor(color));

                g2d.drawString(current.getName(), startX, bounds.y + 25);

            }
        }
    }

    private void drawShapes(Graphics2D g2d, int aSlice) {

        drawShapes(g2d, aSlice, finalTransform, false);

    }
}
