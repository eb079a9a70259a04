package edu.garsalio.ric.mango.viewerslice.screen;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.menus.context.ContextMenuListener;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.lines.manager.LOISpecialManager;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.roi.points.manager.POISpecialManager;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import javax.swing.JComponent;

public class ScreenSlice extends JComponent implements ContextMenuListener, MouseListener,
    MouseMotionListener, MouseWheelListener, VideoCaptureManager {
  /**
   * Half-opaque white, alpha 128 of 255, used for a highlighted mask fill when the edge is also
   * drawn.
   */
  public static final Color COLOR_WHITE_ALPHA = new Color(255, 255, 255, 128);
  public static final Font LABEL_FONT = new Font("SanSerif", Font.BOLD, 16);
  public static final Font ORIENTATION_FONT = new Font("SanSerif", Font.BOLD, 14);
  public static final Font ZOOM_FONT = new Font("SanSerif", Font.BOLD, 42);
  private static final Color COLOR_CROSSHAIRS = new Color(28, 134, 238);
  /**
   * Indexed by orientation certainty 0 to 2. The background variant has lower alpha, 128 rather
   * than 200.
   */
  private static final Color[] ORIENTATION_CERTAINTY_COLORS = {
      new Color(255, 0, 0, 200), new Color(255, 255, 0, 200),
      new Color(255, 255, 255, 200)};
  private static final Color[] ORIENTATION_CERTAINTY_COLORS_BACKGROUND = {
      new Color(255, 0, 0, 128),
      new Color(255, 255, 0, 128), new Color(255, 255, 255, 128)};

  private static final MangoNumberFormatter FOMATTER_LONG = new MangoNumberFormatter(1);
  private static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);

  private static final Stroke STOKE_TOOL = new BasicStroke(2f);
  /**
   * One-pixel dashes, 5 px on and 5 px off.
   */
  private static final Stroke STROKE_DASH =
      new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f,
          new float[] {5.0f, 5.0f}, 0.0f);

  private AffineTransform screenTransform;
  private Ellipse2D.Double centroidMarker;
  private Ellipse2D.Double centroidMarkerOutter;
  private Ellipse2D.Double crosssectionMarker;
  private GeneralPath polyLinePath;
  private GeneralPath[] handlesPath;
  private Point calcLabel;
  private Point current;
  private Point orientA, orientL, orientP, orientR;
  private Point polyLineLast;
  private Point2D.Double centroidImage;
  private Point2D.Double centroidTransformed;
  private Point2D.Double crosssectionPoint;
  private Point2D.Double horizontalLeft;
  private Point2D.Double horizontalRight;
  /**
   * Scratch point that transform writes into, reused for each crosshair end.
   */
  private Point2D.Double tempTransformedPoint;
  private Point2D.Double verticalBottom;
  private Point2D.Double verticalTop;

  private Rectangle[] bounds;
  private RectangularShape structureElement;

  private SliceViewer viewer;

  private boolean containsMouse, isAdjusting, isAdjustingRealShape, isDragging, isGrabMode,
      isMainImage, isPressed, isUpdatingPolyLine, isZoomMode;
  private boolean roiExists;
  private boolean selectionShapeAdjusted, showCrosshairs, showCrosssectionMarker;
  private boolean selectedHasBounds[];
  private boolean showEdge, showMask;
  private boolean showLineAngle, showLineLength;

  private boolean showOrientation;
  private double calcSum, centroidCount, centroidSumABS, centroidSumOfSquares;
  private double centroidXSum, centroidYSum;
  private double longestDimSize;

  private double xSize, ySize;
  private int crosssectionDirection, currentCursorX, currentCursorY, currentROI, currentSlice;
  private int longestDim;
  private int sliceDirection;

  private int xDim, yDim;
  private transient Coordinate centroidCoor;
  private transient Coordinate centroidCoorType;
  private transient LOIManager managerLOI;
  private transient LOIShape adjustingLOI;

  private transient LOIShape angleShape, rulerShape;

  private transient LOISpecialManager managerSpecialLOI;
  private transient Mango mango;
  private transient POIManager managerPOI;
  private transient POISpecialManager managerSpecialPOI;
  private transient ROIShape adjustingShape;
  private transient ROIShape[] roi;
  private transient TransformableShape adjustingLOITransformableShape;
  private transient TransformableShape adjustingRealShape;

  private transient TransformableShape selectionShape;

  /**
   * Paints tools, LOIs, POIs, ROIs, stats, labels, orientation letters and crosshairs over a
   * slice. useTransform maps image coordinates to this component's pixels. Nothing is drawn if
   * there is no viewer.
   */
  private void drawShapes(Graphics2D g2d, int aSlice, AffineTransform useTransform,
      boolean isCapture) {
    if (viewer == null) {
      return;
    }

    AffineTransform originalTransform = g2d.getTransform();
    Stroke defaultStroke = g2d.getStroke();

    Font originalFont = g2d.getFont();

    int height = this.getHeight();

    // Starts at the component height so the first ROI label sits at the bottom edge.
    int lastLabelY = height;

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    if (viewer != null && viewer.isShowingROI()) {
      // ruler and angle tool shapes, with their length and angle labels
      if (showLineLength && isMainImage && rulerShape != null) {

        g2d.setColor(ROIColor.getColor(5));
        g2d.setStroke(STOKE_TOOL);
        rulerShape.setSliceDirection(sliceDirection);
        rulerShape.setGraphics(g2d);
        rulerShape.setShowLength(true);
        g2d.draw(useTransform.createTransformedShape(rulerShape));
        rulerShape.drawLabels();
        g2d.setStroke(defaultStroke);
      }

      if (showLineAngle && isMainImage && angleShape != null) {

        g2d.setColor(ROIColor.getColor(4));
        g2d.setStroke(STOKE_TOOL);
        angleShape.setSliceDirection(sliceDirection);
        angleShape.setGraphics(g2d);
        angleShape.setShowAngle(true);
        g2d.draw(useTransform.createTransformedShape(angleShape));
        angleShape.drawLabels();
        g2d.setStroke(defaultStroke);
      }

      // Paint Special LOIs
      if (managerSpecialLOI.hasShapes()) {
        LOIShape currentLOI = managerSpecialLOI.getShape(aSlice);

        while (currentLOI != null) {
          if (currentLOI.isHighlighted()) {
            g2d.setColor(Color.WHITE);
          } else {
            g2d.setColor(currentLOI.getSpecialColor());
          }

          currentLOI.setGraphics(g2d);

          if (currentLOI.getSpecialStroke() != null) {
            g2d.setStroke(currentLOI.getSpecialStroke());
          }

          g2d.draw(useTransform.createTransformedShape(currentLOI));

          // Resets the stroke after each LOI so a special stroke does not carry over to the next
          // one.
          g2d.setStroke(defaultStroke);

          currentLOI = currentLOI.getNext();
        }
      }
      // Paint Static Special LOIs
      if (managerSpecialLOI.hasStaticShapes()) {
        LOIShape currentLOI = managerSpecialLOI.getStaticShape();

        while (currentLOI != null) {
          if (currentLOI.isHighlighted()) {
            g2d.setColor(Color.WHITE);
          } else {
            g2d.setColor(currentLOI.getSpecialColor());
          }

          currentLOI.setGraphics(g2d);

          if (currentLOI.getSpecialStroke() != null) {
            g2d.setStroke(currentLOI.getSpecialStroke());
          }

          g2d.draw(useTransform.createTransformedShape(currentLOI));

          g2d.setStroke(defaultStroke);

          currentLOI = currentLOI.getNext();
        }
      }

      // Paint LOIs
      if (managerLOI.hasShapes() && managerLOI.hasShapes(aSlice)) {
        LOIShape currentLOI = managerLOI.getShape(aSlice);

        while (currentLOI != null) {
          int color = currentLOI.getColor();

          // While the LOI being adjusted is dragged, its transformed preview is drawn in a
          // brighter colour instead of the LOI itself. When not dragging, it is drawn without name
          // or labels.
          if (currentLOI != adjustingLOI) {
            if (currentLOI.isHighlighted()) {
              g2d.setColor(Color.WHITE);
            } else {
              g2d.setColor(ROIColor.getColor(color));
            }

            currentLOI.setGraphics(g2d);

            g2d.draw(useTransform.createTransformedShape(currentLOI));

            if (isMainImage) {
              if (viewer.isShowingLabels()) {
                currentLOI.drawName();
              }

              if (showLineLength || showLineAngle) {
                currentLOI.drawLabels();
              }
            }
          } else if (isDragging) {
            g2d.setColor(ROIColor.getBrighterColor(color));
            g2d.draw(useTransform.createTransformedShape(
                adjustingLOITransformableShape.createTransformedShape()));
          } else {
            g2d.setColor(ROIColor.getColor(color));

            currentLOI.setGraphics(g2d);

            g2d.draw(useTransform.createTransformedShape(currentLOI));
          }

          currentLOI = currentLOI.getNext();
        }
      }
      // Paint POIs
      if (managerPOI.hasPoints(aSlice, sliceDirection)) {
        drawPOIs(g2d, aSlice, useTransform);
      }

      // Paint "Special" POIs (0 = axial, 1 = coronal, 2 = sagittal)
      if (managerSpecialPOI.hasPoints(aSlice, sliceDirection)) {
        if (sliceDirection == 0) {
          POI current = managerSpecialPOI.getPOIs(aSlice, sliceDirection);
          while (current != null) {
            current.setGraphics(g2d);
            g2d.draw(useTransform.createTransformedShape(current.getAxialShape()));
            current = current.getNextAxial();
          }
        } else if (sliceDirection == 1) {
          POI current = managerSpecialPOI.getPOIs(aSlice, sliceDirection);
          while (current != null) {
            current.setGraphics(g2d);
            g2d.draw(useTransform.createTransformedShape(current.getCoronalShape()));
            current = current.getNextCoronal();
          }
        } else if (sliceDirection == 2) {
          POI current = managerSpecialPOI.getPOIs(aSlice, sliceDirection);
          while (current != null) {
            current.setGraphics(g2d);
            g2d.draw(useTransform.createTransformedShape(current.getSagittalShape()));
            current = current.getNextSagittal();
          }
        }
      }

      if (showCrosssectionMarker && (sliceDirection == crosssectionDirection)) {
        Stroke oldStroke = g2d.getStroke();
        g2d.setStroke(STOKE_TOOL);
        g2d.setColor(Color.WHITE);
        // Passing null makes transform allocate a new point, leaving crosssectionPoint unchanged.
        Point2D aPoint = useTransform.transform(crosssectionPoint, null);
        // A 7x7 frame offset by 3 spans from 3 px before the point to 4 px after it.
        crosssectionMarker.setFrame(aPoint.getX() - 3, aPoint.getY() - 3, 7, 7);
        if (Platform.isRetinaCapable()) {
          g2d.draw(crosssectionMarker);
          g2d.setStroke(oldStroke);
        } else {
          // XOR mode makes the marker show against any underlying pixel. setPaintMode must follow,
          // or later drawing stays in XOR.
          g2d.setXORMode(Color.BLACK);
          g2d.draw(crosssectionMarker);
          g2d.setStroke(oldStroke);
          g2d.setPaintMode();
        }
      }
      if (isMainImage) {
        if (isUpdatingPolyLine) {
          g2d.setColor(ROIColor.getBrighterColor(currentROI));
          g2d.draw(polyLinePath);

          // Adding 0.5 before the int cast rounds non-negative coordinates to the nearest pixel.
          g2d.drawLine((int) (polyLineLast.getX() + 0.5), (int) (polyLineLast.getY() + 0.5),
              currentCursorX, currentCursorY);
        }
      }
      if (roiExists) {
        if (roi != null) {
          showMask = viewer.isShowingROIMask();
          showEdge = viewer.isShowingROIEdge();

          int current = viewer.getROIManager().getCurrentROI();

          Vector<Integer> usedROIs = viewer.getROIManager().getUsedIndicesCurrentLast();
          Iterator<Integer> it = usedROIs.iterator();

          while (it.hasNext()) {
            int ctr = it.next();

            // Antialiasing is switched off here for each ROI and left off after the loop unless a
            // later branch turns it back on.
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);

            if (showMask) {
              if (viewer.getROIManager().isHighlighted(ctr)) {
                if (showEdge) {
                  g2d.setColor(COLOR_WHITE_ALPHA);
                } else {
                  g2d.setColor(Color.WHITE);
                }
              } else {
                if (showEdge) {
                  g2d.setColor(ROIColor.getTransparentColor(ctr));
                } else {
                  g2d.setColor(ROIColor.getColor(ctr));
                }
              }

              // roi, bounds, handlesPath and selectedHasBounds are indexed by ROI index. Each must
              // be long enough for every index the manager reports as used.
              g2d.fill(roi[ctr]);

              // Restores the entry transform after each fill so the next shape and the
              // screen-space text below use the original mapping.
              if (originalTransform != null) {
                g2d.setTransform(originalTransform);
              }
            }

            if (showEdge || showMask) {
              if (viewer.getROIManager().isHighlighted(ctr)) {
                g2d.setColor(Color.WHITE);
              } else {
                g2d.setColor(ROIColor.getColor(ctr));
              }

              g2d.draw(roi[ctr]);

              if (originalTransform != null) {
                g2d.setTransform(originalTransform);
              }
            }

            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

            if (viewer.getROIManager().isHighlighted(ctr)) {
              g2d.setColor(Color.WHITE);
            } else {
              g2d.setColor(ROIColor.getColor(ctr));
            }

            if (isMainImage && (current == ctr) && viewer.isShowingROIStats()) {
              g2d.setFont(originalFont);

              int coorType = viewer.getCoordinateType();

              Color oldColor = g2d.getColor();

              double areaCalc;

              areaCalc = roi[ctr].getArea();

              // A coordinate type of 0 reports a raw pixel count. Otherwise the count is scaled to
              // area, e.g. 50 pixels * 0.5 * 2.0 = 50.
              if (coorType != 0) {
                areaCalc *= xSize * ySize;
              }

              // centroidSumABS is zero when nothing is summed, which makes these NaN or infinite.
              // The centroid text and marker below are drawn only when it is non-zero.
              double centroidX = centroidXSum / centroidSumABS;
              double centroidY = centroidYSum / centroidSumABS;

              // Maps in-plane (x, y) to volume axes. Direction 0 uses (x, y, slice), 1 uses (x,
              // slice, y) and 2 uses (slice, x, y). The block after the conversion reads back the
              // same two axes.
              if (sliceDirection == 0) {
                centroidCoor.setValues(centroidX, centroidY, currentSlice);
              } else if (sliceDirection == 1) {
                centroidCoor.setValues(centroidX, currentSlice, centroidY);
              } else if (sliceDirection == 2) {
                centroidCoor.setValues(currentSlice, centroidX, centroidY);
              }

              viewer.getCurrentCoordinate(viewer.getScreenVolume(), centroidCoor, centroidCoorType,
                  true);

              if (sliceDirection == 0) {
                centroidX = centroidCoorType.xDbl;
                centroidY = centroidCoorType.yDbl;
              } else if (sliceDirection == 1) {
                centroidX = centroidCoorType.xDbl;
                centroidY = centroidCoorType.zDbl;
              } else if (sliceDirection == 2) {
                centroidX = centroidCoorType.yDbl;
                centroidY = centroidCoorType.zDbl;
              }

              double centerX = roi[ctr].getCentroidX();
              double centerY = roi[ctr].getCentroidY();

              if (sliceDirection == 0) {
                centroidCoor.setValues(centerX, centerY, currentSlice);
              } else if (sliceDirection == 1) {
                centroidCoor.setValues(centerX, currentSlice, centerY);
              } else if (sliceDirection == 2) {
                centroidCoor.setValues(currentSlice, centerX, centerY);
              }

              viewer.getCurrentCoordinate(viewer.getScreenVolume(), centroidCoor, centroidCoorType,
                  true);

              if (sliceDirection == 0) {
                centerX = centroidCoorType.xDbl;
                centerY = centroidCoorType.yDbl;
              } else if (sliceDirection == 1) {
                centerX = centroidCoorType.xDbl;
                centerY = centroidCoorType.zDbl;
              } else if (sliceDirection == 2) {
                centerX = centroidCoorType.yDbl;
                centerY = centroidCoorType.zDbl;
              }

              if (areaCalc > 0) {
                String areaString =
                    ((coorType == 0) ? "Voxels = " : "Area = ")
                        + FORMATTER.format(areaCalc);

                // X is the left edge of a square field of longestDim * longestDimSize centred on
                // the image, in image pixels. With xDim 200, xSize 1, longestDim 256 and
                // longestDimSize 1, x = (200 - 256) / 2 = -28. Only x is used, because the text
                // rows sit at fixed y.
                calcLabel.setLocation(
                    Math.round(((xDim * xSize) - (longestDim * longestDimSize)) / 2.0 / xSize),
                    Math.round(yDim + (((longestDim * longestDimSize) - (yDim * ySize)) / 2.0)
                        / ySize));
                // Converts the label anchor from image pixels to screen pixels in place.
                screenTransform.transform(calcLabel, calcLabel);

                // Stats text rows sit at fixed baselines 16, 36 and 56, 20 px apart from the top
                // of the component.
                g2d.drawString(areaString, calcLabel.x + 8, 16);

                if (centroidSumABS != 0) {
                  String meanString = "Mean = " + FOMATTER_LONG.format(calcSum / centroidCount);

                  calcLabel.setLocation(
                      Math.round(((xDim * xSize) - (longestDim * longestDimSize)) / 2.0 / xSize),
                      Math
                          .round(yDim + (((longestDim * longestDimSize) - (yDim * ySize)) / 2.0)
                              / ySize));
                  screenTransform.transform(calcLabel, calcLabel);

                  g2d.drawString(meanString, calcLabel.x + 8, 36);

                  // Needs at least two samples, since the denominator is n(n-1). For values 2, 4,
                  // 6: n = 3, sum = 12, sum of squares = 56, giving (168 - 144) / 6 = 4 and SD =
                  // 2.
                  if (centroidCount > 1) {
                    String stdevString =
                        "SD = " + FOMATTER_LONG.format(Math.sqrt(
                            ((centroidCount * centroidSumOfSquares
                                - MathUtilities.pow(calcSum, 2.0))
                                / (centroidCount * (centroidCount - 1))))); // unbiased standard
                                                                            // deviation

                    calcLabel
                        .setLocation(
                            Math.round(
                                ((xDim * xSize) - (longestDim * longestDimSize)) / 2.0 / xSize),
                            Math
                                .round(yDim + (((longestDim * longestDimSize) - (yDim * ySize))
                                    / 2.0) / ySize));
                    screenTransform.transform(calcLabel, calcLabel);

                    g2d.drawString(stdevString, calcLabel.x + 8, 56);
                  }
                }

                String centroidString =
                    "Centroid = ("
                        + FORMATTER.format(viewer.convertCoordinateOriginMainX(centroidX)) + ", "
                        + FORMATTER.format(viewer.convertCoordinateOriginMainY(centroidY)) + ")";

                TextLayout tl =
                    new TextLayout(centroidString, g2d.getFont(), g2d.getFontRenderContext());
                Rectangle2D bounds = tl.getBounds();

                int textLayoutWidth = (int) bounds.getWidth();

                // X is the right edge of the same square field. With xDim 200, xSize 1 and a 256
                // field, x = 200 + 28 = 228. Text is right-aligned by subtracting its width plus
                // 8.
                calcLabel.setLocation(
                    Math.round(xDim + (((longestDim * longestDimSize) - (xDim * xSize)) / 2.0)
                        / xSize),
                    Math.round(yDim + (((longestDim * longestDimSize) - (yDim * ySize)) / 2.0)
                        / ySize));
                screenTransform.transform(calcLabel, calcLabel);

                if (centroidSumABS != 0) {
                  g2d.setColor(oldColor);
                  g2d.drawString(centroidString, calcLabel.x - textLayoutWidth - 8, 36);

                  // Draw white background centroid marker
                  centroidMarkerOutter.setFrame((calcLabel.x - textLayoutWidth - 8) - 12, 30 - 3, 7,
                      7);
                  g2d.setColor(Color.WHITE);
                  g2d.fill(centroidMarkerOutter);

                  // Draw centroid marker
                  centroidImage.setLocation(centroidXSum / centroidSumABS,
                      centroidYSum / centroidSumABS);
                  useTransform.transform(centroidImage, centroidTransformed);
                  centroidMarker.setFrame(centroidTransformed.getX(), centroidTransformed.getY(), 5,
                      5);
                  centroidMarkerOutter.setFrame(centroidTransformed.getX() - 1,
                      centroidTransformed.getY() - 1, 7, 7);

                  if (originalTransform != null) {
                    g2d.setTransform(originalTransform);
                  }
                  g2d.setColor(Color.WHITE);
                  g2d.fill(centroidMarkerOutter);

                }

                String centerString =
                    "Center = (" + FORMATTER.format(viewer.convertCoordinateOriginMainX(centerX))
                        + ", " + FORMATTER.format(viewer.convertCoordinateOriginMainY(centerY))
                        + ")";

                tl = new TextLayout(centerString, g2d.getFont(), g2d.getFontRenderContext());
                bounds = tl.getBounds();

                textLayoutWidth = (int) bounds.getWidth();

                calcLabel.setLocation(
                    Math.round(xDim + (((longestDim * longestDimSize) - (xDim * xSize)) / 2.0)
                        / xSize),
                    Math.round(yDim + (((longestDim * longestDimSize) - (yDim * ySize)) / 2.0)
                        / ySize));
                screenTransform.transform(calcLabel, calcLabel);

                g2d.setColor(oldColor);
                g2d.drawString(centerString, calcLabel.x - textLayoutWidth - 8, 16);

                // Draw Center Marker

                centroidImage.setLocation(roi[ctr].getCentroidX(), roi[ctr].getCentroidY());
                useTransform.transform(centroidImage, centroidTransformed);
                centroidMarker.setFrame(centroidTransformed.getX(), centroidTransformed.getY(), 7,
                    7);

                if (originalTransform != null) {
                  g2d.setTransform(originalTransform);
                }
                g2d.setColor(oldColor);
                g2d.fill(centroidMarker);

                // After filling the on-image centre marker, the same ellipse is moved beside the
                // "Center" text as its legend dot.
                centroidMarker.setFrame((calcLabel.x - textLayoutWidth - 8) - 12,
                    10 - 3, 7, 7);
                g2d.fill(centroidMarker);
              }
            }

            if (originalTransform != null) {
              g2d.setTransform(originalTransform);
            }

            // While a selected ROI is being dragged, only its adjusting outline is drawn.
            // Otherwise the dashed bounds and handles are drawn: white when highlighted, in the
            // ROI colour when the viewer is active, and gray when it is not.
            if (viewer.isSelected(this, aSlice, sliceDirection, ctr)) {
              if (isAdjusting && isDragging) {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
                g2d.setColor(ROIColor.getBrighterColor(adjustingShape.getID()));

                g2d.draw(adjustingShape);

                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

                if (originalTransform != null) {
                  g2d.setTransform(originalTransform);
                }
              } else if (selectedHasBounds[ctr]) {
                if (viewer.getROIManager().isHighlighted(ctr)) {
                  Color strokeColor = Color.WHITE;

                  g2d.setColor(strokeColor);
                  g2d.setStroke(STROKE_DASH);
                  g2d.draw(bounds[ctr]);
                  g2d.setStroke(defaultStroke);
                  g2d.draw(handlesPath[ctr]);
                } else if (viewer.isActive()) {
                  Color strokeColor = Color.WHITE;

                  g2d.setColor(strokeColor);
                  g2d.setStroke(STROKE_DASH);
                  g2d.draw(bounds[ctr]);
                  g2d.setStroke(defaultStroke);
                  g2d.setColor(ROIColor.getBrighterColor(ctr));
                  g2d.draw(handlesPath[ctr]);
                } else {
                  Color strokeColor = Color.GRAY;

                  g2d.setColor(strokeColor);
                  g2d.setStroke(STROKE_DASH);
                  g2d.draw(bounds[ctr]);
                  g2d.setStroke(defaultStroke);
                  g2d.draw(handlesPath[ctr]);
                }
              }
            }

            if (isMainImage && isAdjustingRealShape) {
              g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                  RenderingHints.VALUE_ANTIALIAS_OFF);
              g2d.setColor(ROIColor.getBrighterColor(ctr));

              g2d.draw(adjustingRealShape.createTransformedShape());

              g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                  RenderingHints.VALUE_ANTIALIAS_ON);
            }
          }
        }
      }
    }
    if (isMainImage) {
      // Paint ROI labels
      List<Annotation> labels = makeROILabels();

      // Labels stack upward from the bottom. A selected label is first drawn in white 1 px to the
      // left, behind its coloured copy.
      if (labels.size() > 0) {
        Iterator<Annotation> itLabels = labels.iterator();

        while (itLabels.hasNext()) {
          Annotation annotation = itLabels.next();

          g2d.setFont(LABEL_FONT);

          TextLayout tl =
              new TextLayout(annotation.getText(), g2d.getFont(), g2d.getFontRenderContext());
          Rectangle2D bounds = tl.getBounds();

          int roiLabelHeight = (int) bounds.getHeight();

          if (viewer.isSelected(this, currentSlice, sliceDirection, annotation.getCode())) {
            g2d.setColor(Color.WHITE);

            g2d.drawString(annotation.getText(), 7, lastLabelY - 8);
          }

          g2d.setColor(annotation.getColor());

          g2d.drawString(annotation.getText(), 8, lastLabelY - 8);

          // Each label moves the next baseline up by its height plus 8. For example, a 12 px label
          // means the next one sits 20 px higher.
          lastLabelY -= roiLabelHeight + 8;

          g2d.setFont(originalFont);
        }
      }

      // Draw series label on the right hand side of the image
      Annotation seriesLabel = makeSeriesLabel();

      if (seriesLabel != null) {
        g2d.setFont(LABEL_FONT);

        TextLayout tl =
            new TextLayout(seriesLabel.getText(), g2d.getFont(), g2d.getFontRenderContext());
        Rectangle2D bounds = tl.getBounds();

        int labelWidth = (int) bounds.getWidth();

        g2d.setColor(Color.WHITE);
        g2d.drawString(seriesLabel.getText(), this.getWidth() - labelWidth - 16,
            this.getHeight() - 8);
      }

      if (viewer.getToolBox().getSelectionMode() == 2) {
        String str = viewer.getZoomString() + "%";
        Font oldFont = g2d.getFont();

        g2d.setFont(ZOOM_FONT);

        TextLayout tl = new TextLayout(str, g2d.getFont(), g2d.getFontRenderContext());
        Rectangle2D bounds = tl.getBounds();

        int textLayoutWidth = (int) bounds.getWidth();
        int textLayoutHeight = (int) bounds.getHeight();
        // Image centre in image pixels; with xDim 256 this gives 128.
        Point pt = new Point((int) Math.round(xDim / 2.0), (int) Math.round(yDim / 2.0));

        screenTransform.transform(pt, pt);

        // XOR against white keeps the zoom text readable on any image content. Paint mode is
        // restored right after.
        g2d.setXORMode(Color.WHITE);
        g2d.setColor(Color.BLACK);
        // drawString positions by baseline, so adding half the height vertically centres the text
        // on the image centre.
        g2d.drawString(str, pt.x - textLayoutWidth / 2, pt.y + textLayoutHeight / 2);
        g2d.setPaintMode();

        g2d.setFont(oldFont);
      }
    }

    // The dashed selection outline is drawn only outside ROI mode, on the active viewer and when
    // neither grab nor zoom is engaged.
    if (isMainImage && selectionShapeAdjusted && !viewer.isROIMode() && viewer.isActive()
        && !isGrabMode && !isZoomMode) {
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      g2d.setColor(Color.WHITE);
      g2d.setStroke(STROKE_DASH);
      g2d.draw(selectionShape.createTransformedShape());
      g2d.setStroke(defaultStroke);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    if (isMainImage && containsMouse && viewer.isROIToolMode() && viewer.isActive() && !isGrabMode
        && !isZoomMode) {
      // On Mac the tool outline is antialiased, and antialiasing is then switched off rather than
      // returned to its prior value.
      if (mango.isMac()) {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      }

      if (!isDragging && !isPressed) {
        g2d.setColor(ROIColor.getBrighterColor(viewer.getRoiColor()));
      } else {
        g2d.setColor(ROIColor.getColor(viewer.getRoiColor()));
      }

      g2d.setStroke(STOKE_TOOL);
      g2d.draw(structureElement);
      g2d.setStroke(defaultStroke);

      if (mango.isMac()) {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      }
    }
    // If only radiological mode is on, letters are drawn with the half-opaque colours and left out
    // of captures. In sagittal, nothing is drawn unless showOrientation is set.
    if (isMainImage && (showOrientation || (mango.isRadiologicalMode() && !isCapture))) {
      int orientationCertainty = viewer.getOrientationCertainty();

      if (showOrientation) {
        // orientationCertainty indexes the three-entry colour arrays, so it must be 0 to 2. A
        // value of 0 replaces every letter with "?".
        g2d.setColor(ORIENTATION_CERTAINTY_COLORS[orientationCertainty]);
      } else {
        g2d.setColor(ORIENTATION_CERTAINTY_COLORS_BACKGROUND[orientationCertainty]);
      }

      g2d.setFont(ORIENTATION_FONT);

      if (sliceDirection == 0) {
        if (showOrientation || mango.isRadiologicalMode()) {
          g2d.drawString((orientationCertainty > 0) ? "R" : "?", orientR.x, orientR.y);
          g2d.drawString((orientationCertainty > 0) ? "L" : "?", orientL.x, orientL.y);
        }
        if (showOrientation) {
          g2d.drawString((orientationCertainty > 0) ? "A" : "?", orientA.x, orientA.y);
          if (!viewer.isShowingLabels()) {
            g2d.drawString((orientationCertainty > 0) ? "P" : "?", orientP.x, orientP.y);
          }
        }
      } else if (sliceDirection == 1) {
        if (showOrientation || mango.isRadiologicalMode()) {
          g2d.drawString((orientationCertainty > 0) ? "R" : "?", orientR.x, orientR.y);
          g2d.drawString((orientationCertainty > 0) ? "L" : "?", orientL.x, orientL.y);
        }
        if (showOrientation) {
          g2d.drawString((orientationCertainty > 0) ? "S" : "?", orientA.x, orientA.y);
          if (!viewer.isShowingLabels()) {
            g2d.drawString((orientationCertainty > 0) ? "I" : "?", orientP.x, orientP.y);
          }
        }

      } else if (sliceDirection == 2) {
        // The four anchor points are reused across directions. In sagittal, orientR carries "P"
        // and orientL carries "A".
        if (showOrientation) {
          g2d.drawString((orientationCertainty > 0) ? "P" : "?", orientR.x, orientR.y);
          g2d.drawString((orientationCertainty > 0) ? "A" : "?", orientL.x, orientL.y);
          g2d.drawString((orientationCertainty > 0) ? "S" : "?", orientA.x, orientA.y);
          if (!viewer.isShowingLabels()) {
            g2d.drawString((orientationCertainty > 0) ? "I" : "?", orientP.x, orientP.y);
          }
        }
      }

    }

    if (showCrosshairs) {
      g2d.setColor(COLOR_CROSSHAIRS);

      // Java evaluates arguments left to right, so each getY() reads the point just written by the
      // transform before it. Reordering these arguments would pair one end's X with the other
      // end's Y.
      g2d.drawLine((int) (useTransform.transform(horizontalLeft, tempTransformedPoint).getX() + 0.5),
          (int) (tempTransformedPoint.getY() + 0.5),
          (int) (useTransform.transform(horizontalRight, tempTransformedPoint).getX() + 0.5),
          (int) (tempTransformedPoint.getY() + 0.5));

      g2d.drawLine((int) (useTransform.transform(verticalTop, tempTransformedPoint).getX() + 0.5),
          (int) (tempTransformedPoint.getY() + 0.5),
          (int) (useTransform.transform(verticalBottom, tempTransformedPoint).getX() + 0.5),
          (int) (tempTransformedPoint.getY() + 0.5));
    }
  }

}
