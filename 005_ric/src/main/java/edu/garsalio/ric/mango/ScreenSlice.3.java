package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOISpecialManager;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POISpecialManager;
import edu.garsalio.ric.roi.ROIShape;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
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
import java.awt.geom.RectangularShape;
import javax.swing.JComponent;

public class ScreenSlice extends JComponent implements MouseListener, MouseMotionListener, MouseWheelListener {
	private MangoSliceViewer parentViewer;
	private MangoExecutive mango;

	private AffineTransform screenTransform;

	private Rectangle[] bounds;

	private Point2D.Double horizontalLeft, horizontalRight, verticalTop, verticalBottom, tempTransformedPoint,
			crosssectionPoint, centroidImage, centroidTransformed;

	private Point current, orientL, orientR, orientA, orientP, calcLabel, polyLineLast;

	private RectangularShape structureElement;

	private GeneralPath polyLinePath, handlesPath[];

	private Ellipse2D.Double crosssectionMarker, centroidMarker, centroidMarkerOutter;

	private Coordinate centroidCoor, centroidCoorType;

	private ROIShape adjustingShape, roi[];

	private TransformableShape adjustingRealShape, adjustingLOITransformableShape, selectionShape;

	private LOIManager managerLOI;
	private LOISpecialManager managerSpecialLOI;
	private LOIShape adjustingLOI, rulerShape, angleShape;

	private POIManager managerPOI;
	private POISpecialManager managerSpecialPOI;

	private boolean showMask, roiExists, isDragging, isZoomMode, isAdjusting, isGrabMode,
			isMainImage, isAdjustingRealShape, isUpdatingPolyLine, showOrientation, showCrosssectionMarker,
			showLineLength, showLineAngle, isPressed, showEdge, selectedHasBounds[], containsMouse, showCrosshairs,
			selectionShapeAdjusted;

	private int xDim, yDim, longestDim, currentCursorX, currentCursorY, currentSlice, sliceDirection, currentROI,
			orientationCertainty, crosssectionDirection;

	private double xSize, ySize, longestDimSize, centroidXSum, centroidYSum, centroidSumABS, calcSum, centroidCount,
			centroidSumOfSquares;

	private static final DisplayNumberFormatter formatter = new DisplayNumberFormatter(0),
			formatterLong = new DisplayNumberFormatter(1);

	private static final Font orientFont = new Font("SanSerif", Font.BOLD, 14);

	private static final Color crosshairColor = new Color(28, 134, 238);

	public static final Color COLOR_WHITE_ALPHA = new Color(255, 255, 255, 128); // transparent 50% white
	/**
	 * roiColors, roiColorsAlpha and roiColorsPoly are parallel. Index i is the same ROI in all
	 * three, and ROI indexes must stay within 0 to 7.
	 */
	public static final Color[] roiColors = { new Color(255, 0, 0), new Color(0, 255, 0), new Color(0, 0, 255),
			new Color(255, 0, 255), new Color(0, 255, 255), new Color(255, 255, 0), new Color(255, 127, 0),
			new Color(173, 198, 222) }, // red green blue violet turquoise yellow orange grey
			roiColorsAlpha = { new Color(255, 0, 0, 64), new Color(0, 255, 0, 64), new Color(0, 0, 255, 64),
					new Color(255, 0, 255, 64), new Color(0, 255, 255, 64), new Color(255, 255, 0, 64),
					new Color(255, 127, 0, 64), new Color(173, 198, 222, 64) },
			roiColorsPoly = { new Color(255, 128, 128), new Color(128, 255, 128), new Color(128, 128, 255),
					new Color(255, 128, 255), new Color(128, 255, 255), new Color(255, 255, 128),
					new Color(255, 166, 80), new Color(99, 153, 222) }; // selected polygon corresponding colors

	/**
	 * toolStroke is 2 pixels wide. strokePhase1 is a 1-pixel dash of 5 on and 5 off.
	 */
	private static final Stroke toolStroke = new BasicStroke(2f),
			strokePhase1 = new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f,
					new float[] { 5, 5 }, 0.0f);

	/**
	 * Paints every overlay for slice aSlice onto g2d: measurement tools, lines and points of
	 * interest, ROI masks with their statistics, the selection outline, the tool outline,
	 * orientation letters and crosshairs. useTransform maps image coordinates to screen
	 * coordinates. When isCapture is true, the R/L letters that radiological mode alone would show
	 * are left out. Nothing is drawn without a parent viewer.
	 */
	public void doPaint(Graphics2D g2d, int aSlice, AffineTransform useTransform, boolean isCapture) {
		if (parentViewer == null) {
			return;
		}

		// Captured so later steps can put the transform back after drawing.
		AffineTransform originalTransform = g2d.getTransform();

		Stroke defaultStroke = g2d.getStroke();
		Font originalFont = g2d.getFont();

		// ---------Draw Shape---------
		if (parentViewer != null && parentViewer.isShowingROI()) {
			if (showLineLength && isMainImage && rulerShape != null) {
				g2d.setColor(roiColors[5]); // yellow
				g2d.setStroke(toolStroke);
				rulerShape.setSliceDirection(sliceDirection);
				rulerShape.setGraphics(g2d);
				rulerShape.setShowLength(true);
				g2d.draw(useTransform.createTransformedShape(rulerShape));
				rulerShape.drawLabels();

				g2d.setStroke(defaultStroke);
			}
			if (showLineAngle && isMainImage && angleShape != null) {
				g2d.setColor(roiColors[4]); // turquoise
				g2d.setStroke(toolStroke);
				angleShape.setSliceDirection(sliceDirection);
				angleShape.setGraphics(g2d);
				angleShape.setShowAngle(true);
				g2d.draw(useTransform.createTransformedShape(angleShape));
				angleShape.drawLabels();

				g2d.setStroke(defaultStroke);
			}

			// special lines of interest on this slice
			if (managerSpecialLOI.hasShapes()) {
				for (LOIShape currentLOI = managerSpecialLOI.getShape(aSlice); currentLOI != null; currentLOI = currentLOI
						.getNext()) {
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
				}
			}

			// static special shapes shown on every slice
			if (managerSpecialLOI.hasStaticShapes()) {
				for (LOIShape currentLOI = managerSpecialLOI
						.getStaticShape(); currentLOI != null; currentLOI = currentLOI.getNext()) {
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
				}
			}

			if (managerLOI.hasShapes() && managerLOI.hasShapes(aSlice)) {
				LOIShape currentLOI = managerLOI.getShape(aSlice);
				while (currentLOI != null) {
					int color = currentLOI.getColor();

					// While dragging, the LOI being adjusted is drawn from its transformable
					// preview in the lighter colour instead of its stored shape.
					if (currentLOI != adjustingLOI) {
						if (currentLOI.isHighlighted()) {
							g2d.setColor(Color.WHITE);
						} else {
							g2d.setColor(roiColors[color]);
						}
						currentLOI.setGraphics(g2d);
						g2d.draw(useTransform.createTransformedShape(currentLOI));
						if (isMainImage && (showLineLength || showLineAngle)) {
							currentLOI.drawLabels();
						}
					} else {
						if (isDragging) {
							g2d.setColor(roiColorsPoly[color]);

							g2d.draw(useTransform.createTransformedShape(adjustingLOITransformableShape.createTransformedShape()));
						} else {
							g2d.setColor(roiColors[color]);
							currentLOI.setGraphics(g2d);
							g2d.draw(useTransform.createTransformedShape(currentLOI));
						}
					}

					currentLOI = currentLOI.getNext();
				}
			}

			// points of interest (slice direction 0 = axial, 1 = coronal, 2 = sagittal)
			if (managerPOI.hasPoints(aSlice, sliceDirection)) {
				POI current;
				int color;
				if (sliceDirection == 0) {
					current = managerPOI.getPOIs(aSlice, sliceDirection);
					while (current != null) {
						color = current.getColor();
						g2d.setColor(roiColors[color]);
						current.setGraphics(g2d);

						g2d.draw(useTransform.createTransformedShape(current.getAxialShape()));
						current = current.getNextAxial();
					}
				} else if (sliceDirection == 1) {
					current = managerPOI.getPOIs(aSlice, sliceDirection);
					while (current != null) {
						color = current.getColor();
						g2d.setColor(roiColors[color]);
						current.setGraphics(g2d);

						g2d.draw(useTransform.createTransformedShape(current.getCoronalShape()));
						current = current.getNextCoronal();
					}
				} else if (sliceDirection == 2) {
					current = managerPOI.getPOIs(aSlice, sliceDirection);
					while (current != null) {
						color = current.getColor();
						g2d.setColor(roiColors[color]);
						current.setGraphics(g2d);

						g2d.draw(useTransform.createTransformedShape(current.getSagittalShape()));
						current = current.getNextSagittal();
					}
				}
			}

			// No colour is set here. The colour left from earlier drawing is used unless
			// setGraphics changes it.
			if (managerSpecialPOI.hasPoints(aSlice, sliceDirection)) {
				POI current;
				if (sliceDirection == 0) {
					current = managerSpecialPOI.getPOIs(aSlice, sliceDirection);
					while (current != null) {
						current.setGraphics(g2d);

						g2d.draw(useTransform.createTransformedShape(current.getAxialShape()));
						current = current.getNextAxial();
					}
				} else if (sliceDirection == 1) {
					current = managerSpecialPOI.getPOIs(aSlice, sliceDirection);
					while (current != null) {
						current.setGraphics(g2d);

						g2d.draw(useTransform.createTransformedShape(current.getCoronalShape()));
						current = current.getNextCoronal();
					}
				} else if (sliceDirection == 2) {
					current = managerSpecialPOI.getPOIs(aSlice, sliceDirection);
					while (current != null) {
						current.setGraphics(g2d);

						g2d.draw(useTransform.createTransformedShape(current.getSagittalShape()));
						current = current.getNextSagittal();
					}
				}
			}

			if (showCrosssectionMarker && sliceDirection == crosssectionDirection) {
				Stroke oldStroke = g2d.getStroke();
				g2d.setStroke(toolStroke);

				g2d.setColor(Color.WHITE);
				Point2D aPoint = useTransform.transform(crosssectionPoint, null);
				// The 5×5 frame starts 2 pixels before the point, so the marker sits roughly
				// centred on it.
				crosssectionMarker.setFrame(aPoint.getX() - 2, aPoint.getY() - 2, 5, 5);
				g2d.draw(crosssectionMarker);

				g2d.setStroke(oldStroke);
			}
			if (isMainImage && isUpdatingPolyLine) {
				g2d.setColor(roiColorsPoly[currentROI]);
				g2d.draw(polyLinePath);
				// Rubber-band segment from the last polyline vertex to the cursor. Adding 0.5
				// before the cast rounds non-negative coordinates to the nearest pixel.
				g2d.drawLine((int) (polyLineLast.getX() + 0.5), (int) (polyLineLast.getY() + 0.5), currentCursorX,
						currentCursorY);
			}

			// ----------Draw Mask, Edge and Calc----------
			if (roiExists && roi != null) {
				showMask = parentViewer.isShowingROIMask();
				showEdge = parentViewer.isShowingROIEdge();

				int current = parentViewer.getROIManager().getCurrentROI();
				boolean currentDrawn = false;

				// the current ROI is drawn last, on top of the others
				for (int ctr = 0; ctr <= 8; ctr++) {
					boolean draw = false;

					if (!currentDrawn) {
						if (ctr == 8) {
							if (parentViewer.getROIManager().hasROI(current)) {
								draw = true;
								currentDrawn = true;

								// Reassigning the loop variable makes the body below use the
								// current ROI's index. The loop then resumes at current + 1, but
								// currentDrawn keeps those passes from drawing anything.
								ctr = current;
							}
						} else if (ctr != current && parentViewer.getROIManager().hasROI(ctr)) {
							draw = true;
						}
					}

					if (draw) {
						// Antialiasing stays off while the mask is filled and outlined. It is
						// switched back on before the statistics text is drawn.
						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

						if (showMask) {
							if (parentViewer.getROIManager().isHighlighted(ctr)) {
								if (showEdge) {
									g2d.setColor(COLOR_WHITE_ALPHA);
								} else {
									g2d.setColor(Color.WHITE);
								}
							} else {
								// With edges shown, the fill uses the alpha-64 colour so the
								// opaque outline drawn next stands out. Without edges, the fill is
								// opaque.
								if (showEdge) {
									g2d.setColor(roiColorsAlpha[ctr]);
								} else {
									g2d.setColor(roiColors[ctr]);
								}
							}
							g2d.fill(roi[ctr]);

							if (originalTransform != null) {
								g2d.setTransform(originalTransform);
							}
						}

						if (showEdge || showMask) {
							if (parentViewer.getROIManager().isHighlighted(ctr)) {
								g2d.setColor(Color.WHITE);
							} else {
								g2d.setColor(roiColors[ctr]);
							}
							g2d.draw(roi[ctr]);

							if (originalTransform != null) {
								g2d.setTransform(originalTransform);
							}
						}

						if (parentViewer.getROIManager().isHighlighted(ctr)) {
							g2d.setColor(Color.WHITE);
						} else {
							g2d.setColor(roiColors[ctr]);
						}

						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

						if (isMainImage && current == ctr) {
							if (parentViewer.isShowingROIStats()) {
								g2d.setFont(originalFont);

								// coordinate type 0 counts voxels
								int coorType = parentViewer.getCoordinateType();
								Color oldColor = g2d.getColor();

								double areaCalc = roi[ctr].getArea();
								if (coorType != 0) {
									// In non-voxel coordinates each voxel contributes its physical
									// area. For example, 10 voxels of size 0.5 by 2 give an area
									// of 10.
									areaCalc *= xSize * ySize;
								}
								// These divisions are NaN or infinite when centroidSumABS is 0.
								// The centroid text and markers built from them are drawn only
								// when it is non-zero.
								double centroidX = centroidXSum / centroidSumABS;
								double centroidY = centroidYSum / centroidSumABS;

								// Puts the in-plane x and y on the two volume axes that lie in
								// this slice direction, with currentSlice on the remaining axis.
								// The matching components are read back after the coordinate
								// conversion below.
								if (sliceDirection == 0) {
									centroidCoor.setValues(centroidX, centroidY, currentSlice);
								} else if (sliceDirection == 1) {
									centroidCoor.setValues(centroidX, currentSlice, centroidY);
								} else if (sliceDirection == 2) {
									centroidCoor.setValues(currentSlice, centroidX, centroidY);
								}

								parentViewer.getCurrentCoordinate(parentViewer.getScreenVolume(), centroidCoor,
										centroidCoorType, true);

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

								parentViewer.getCurrentCoordinate(parentViewer.getScreenVolume(), centroidCoor,
										centroidCoorType, true);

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

								if (areaCalc > 0) { // at least 1 voxel in roi
									String areaString = (coorType == 0 ? "Voxels = " : "Area = ")
											+ formatter.format(areaCalc);
									// Bottom-left corner of the square view, sized by the longest
									// dimension and centred on the image, in voxel units. For
									// example, with xDim = yDim = 100, longestDim = 200 and all
									// sizes 1, the corner is (−50, 150). screenTransform then
									// turns it into screen pixels in place.
									calcLabel.setLocation(
											Math.round(((xDim * xSize - longestDim * longestDimSize) / 2.0) / xSize),
											Math.round(yDim + ((longestDim * longestDimSize - yDim * ySize) / 2.0)
													/ ySize));
									screenTransform.transform(calcLabel, calcLabel);
									g2d.drawString(areaString, calcLabel.x + 8, calcLabel.y - 8);

									String sumString = "Sum = " + formatterLong.format(calcSum);
									calcLabel.setLocation(
											Math.round(((xDim * xSize - longestDim * longestDimSize) / 2.0) / xSize),
											Math.round(yDim + ((longestDim * longestDimSize - yDim * ySize) / 2.0)
													/ ySize));
									screenTransform.transform(calcLabel, calcLabel);
									g2d.setColor(Color.WHITE);
									// Only the X comes from calcLabel. Sum, Mean and SD sit in
									// fixed rows 16, 36 and 56 pixels from the top.
									g2d.drawString(sumString, calcLabel.x + 8, 16);

									if (centroidSumABS != 0) {
										// The mean is shown only when centroidSumABS is non-zero.
										String meanString = "Mean = " + formatterLong.format(calcSum / centroidCount);
										calcLabel.setLocation(Math
												.round(((xDim * xSize - longestDim * longestDimSize) / 2.0) / xSize),
												Math.round(yDim + ((longestDim * longestDimSize - yDim * ySize) / 2.0)
														/ ySize));
										screenTransform.transform(calcLabel, calcLabel);
										g2d.setColor(Color.WHITE);
										g2d.drawString(meanString, calcLabel.x + 8, 36);

										if (centroidCount > 1) {
											// Sample standard deviation from running sums:
											// sqrt((n·Σx² − (Σx)²) / (n(n−1))). For values 2 and
											// 4, n = 2, Σx = 6 and Σx² = 20, giving sqrt((40 − 36)
											// / 2) = sqrt(2) ≈ 1.414. The n > 1 check keeps the
											// denominator non-zero.
											String stdevString = "SD = "
													+ formatterLong.format(Math.sqrt((centroidCount
															* centroidSumOfSquares - Math.pow(calcSum, 2))
															/ (centroidCount * (centroidCount - 1)))); // standard
																										// deviation
											calcLabel.setLocation(
													Math.round(
															((xDim * xSize - longestDim * longestDimSize) / 2.0)
																	/ xSize),
													Math.round(yDim + ((longestDim * longestDimSize - yDim * ySize)
															/ 2.0) / ySize));
											screenTransform.transform(calcLabel, calcLabel);
											g2d.setColor(Color.WHITE);
											g2d.drawString(stdevString, calcLabel.x + 8, 56);
										}
									}

									String centerString = "Center = (" + formatter.format(centerX) + ", "
											+ formatter.format(centerY) + ")";
									TextLayout textLayout = new TextLayout(centerString, g2d.getFont(),
											g2d.getFontRenderContext());
									// The text width is used to right-align the label 8 pixels
									// inside the bottom-right corner computed next.
									int textLayoutWidth = (int) textLayout.getBounds().getWidth();
									// Bottom-right corner of the same centred square: x = xDim +
									// (longestDim·longestDimSize − xDim·xSize) / 2 / xSize.
									calcLabel.setLocation(
											Math.round(xDim + ((longestDim * longestDimSize - xDim * xSize) / 2.0)
													/ xSize),
											Math.round(yDim + ((longestDim * longestDimSize - yDim * ySize) / 2.0)
													/ ySize));
									screenTransform.transform(calcLabel, calcLabel);
									g2d.setColor(oldColor);
									g2d.drawString(centerString, calcLabel.x - textLayoutWidth - 8, calcLabel.y - 8);

									// display centroid
									String centroidString = "Centroid = (" + formatter.format(centroidX) + ", "
											+ formatter.format(centroidY) + ")";

									textLayout = new TextLayout(centroidString, g2d.getFont(),
											g2d.getFontRenderContext());
									textLayoutWidth = (int) textLayout.getBounds().getWidth();
									calcLabel.setLocation(
											Math.round(xDim + ((longestDim * longestDimSize - xDim * xSize) / 2.0)
													/ xSize),
											Math.round(yDim + ((longestDim * longestDimSize - yDim * ySize) / 2.0)
													/ ySize));
									screenTransform.transform(calcLabel, calcLabel);
									if (centroidSumABS != 0) {
										g2d.setColor(Color.WHITE);
										g2d.drawString(centroidString, calcLabel.x - textLayoutWidth - 8, 16);

										// Weighted centroid in image coordinates. The 7×7 outer
										// dot, offset by 1, is filled first in the ROI colour. The
										// 5×5 white dot goes over it, so the marker reads as a
										// white point with a coloured ring.
										centroidImage.setLocation(centroidXSum / centroidSumABS, centroidYSum / centroidSumABS);

										useTransform.transform(centroidImage, centroidTransformed);
										centroidMarker.setFrame(centroidTransformed.getX(), centroidTransformed.getY(),
												5, 5);
										centroidMarkerOutter.setFrame(centroidTransformed.getX() - 1,
												centroidTransformed.getY() - 1, 7, 7);
										// Restores the transform captured on entry, so later
										// drawing starts from the same transform.
										if (originalTransform != null) {
											g2d.setTransform(originalTransform);
										}
										g2d.setColor(oldColor);
										g2d.fill(centroidMarkerOutter); // outer bullet point in ROI color
										g2d.setColor(Color.WHITE);
										g2d.fill(centroidMarker); // white bullet point
									}
									// Geometric centre of the ROI shape, drawn as a plain dot in
									// the ROI colour after the weighted centroid marker.
									centroidImage.setLocation(roi[ctr].getCentroidX(), roi[ctr].getCentroidY());

									useTransform.transform(centroidImage, centroidTransformed);
									centroidMarker.setFrame(centroidTransformed.getX(), centroidTransformed.getY(), 5,
											5);
									if (originalTransform != null) {
										g2d.setTransform(originalTransform);
									}
									g2d.setColor(oldColor);
									g2d.fill(centroidMarker); // ROI color bullet point
								}
							}
						}

						if (originalTransform != null) {
							g2d.setTransform(originalTransform);
						}

						// Selected ROI. While it is being dragged, only the preview of the
						// adjusted shape is drawn. Otherwise a dashed bounding box and its handles
						// are drawn: white when highlighted, white with handles in the lighter
						// colour when the viewer is active, dark grey otherwise.
						if (parentViewer.isSelected(this, aSlice, sliceDirection, ctr)) {
							if (isAdjusting && isDragging) {
								g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
										RenderingHints.VALUE_ANTIALIAS_OFF);
								g2d.setColor(roiColorsPoly[adjustingShape.getID()]);
								g2d.draw(adjustingShape);

								g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
										RenderingHints.VALUE_ANTIALIAS_ON);
								if (originalTransform != null) {
									g2d.setTransform(originalTransform);
								}
							} else if (selectedHasBounds[ctr]) {
								Color strokeColor;

								if (parentViewer.getROIManager().isHighlighted(ctr)) {
									strokeColor = Color.WHITE;
									g2d.setColor(strokeColor);
									g2d.setStroke(strokePhase1);

									g2d.draw(bounds[ctr]);
									g2d.setStroke(defaultStroke);

									g2d.draw(handlesPath[ctr]);
								} else {
									if (parentViewer.isActive(true)) {
										strokeColor = Color.WHITE;
										g2d.setColor(strokeColor);
										g2d.setStroke(strokePhase1);

										g2d.draw(bounds[ctr]);
										g2d.setStroke(defaultStroke);

										g2d.setColor(roiColorsPoly[ctr]);
										g2d.draw(handlesPath[ctr]);
									} else {
										strokeColor = Color.DARK_GRAY;
										g2d.setColor(strokeColor);
										g2d.setStroke(strokePhase1);

										g2d.draw(bounds[ctr]);
										g2d.setStroke(defaultStroke);

										g2d.draw(handlesPath[ctr]);
									}
								}
							}
						}

						if (isMainImage && isAdjustingRealShape) {
							g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
							g2d.setColor(roiColorsPoly[ctr]);
							g2d.draw(adjustingRealShape.createTransformedShape());
							g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						}
					}
				}
			}
		}

		// selectionShape
		if (isMainImage) {
			// dashed outline of the current selection
			if (selectionShapeAdjusted) {
				// The dashed selection outline appears only outside ROI mode, when both activity
				// checks pass, and not in grab or zoom mode.
				if (!parentViewer.isROIMode() && parentViewer.isActive() && parentViewer.isActive(true)) {
					if (!isGrabMode && !isZoomMode) {
						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
						g2d.setColor(Color.WHITE);
						g2d.setStroke(strokePhase1);
						g2d.draw(selectionShape.createTransformedShape());
						g2d.setStroke(defaultStroke);
						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					}
				}
			}

			// draw structure element
			if (containsMouse && parentViewer.isROIToolMode() && parentViewer.isActive() && parentViewer.isActive(true)) {
				if (!isGrabMode && !isZoomMode) {
					// On Mac, antialiasing is on only while the tool outline is drawn, and is
					// turned off again afterwards.
					if (mango.isMac()) {
						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					}

					// The lighter colour is used while hovering, the full colour while pressed or
					// dragging.
					if (!isDragging && !isPressed) {
						g2d.setColor(roiColorsPoly[parentViewer.getToolBox().getROIColor()]);
					} else {
						g2d.setColor(roiColors[parentViewer.getToolBox().getROIColor()]);
					}

					g2d.setStroke(toolStroke);
					g2d.draw(structureElement);
					g2d.setStroke(defaultStroke);

					if (mango.isMac()) {
						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
					}
				}
			}
		}

		// ---------Orientation-----------
		if (isMainImage && (showOrientation || (mango.isRadiologicalMode() && !isCapture))) {
			if (showOrientation) {
				// orientationCertainty indexes the colour tables. At 0, every letter is drawn as
				// "?".
				g2d.setColor(Constants.ORIENTATION_CERTAINTY_COLORS[orientationCertainty]);
			} else {
				// only show the R/L marks, and if capture is not in progress
				g2d.setColor(Constants.ORIENTATION_CERTAINTY_COLORS_BACKGROUND[orientationCertainty]);
			}
			g2d.setFont(orientFont);

			if (sliceDirection == 0) {
				if (showOrientation || mango.isRadiologicalMode()) {
					g2d.drawString((orientationCertainty > 0) ? "R" : "?", orientR.x, orientR.y);
					g2d.drawString((orientationCertainty > 0) ? "L" : "?", orientL.x, orientL.y);
				}
				if (showOrientation) {
					g2d.drawString((orientationCertainty > 0) ? "A" : "?", orientA.x, orientA.y);
					g2d.drawString((orientationCertainty > 0) ? "P" : "?", orientP.x, orientP.y);
				}
			} else if (sliceDirection == 1) {
				if (showOrientation || mango.isRadiologicalMode()) {
					g2d.drawString((orientationCertainty > 0) ? "R" : "?", orientR.x, orientR.y);
					g2d.drawString((orientationCertainty > 0) ? "L" : "?", orientL.x, orientL.y);
				}
				if (showOrientation) {
					// On coronal slices the A and P positions carry S and I.
					g2d.drawString((orientationCertainty > 0) ? "S" : "?", orientA.x, orientA.y);
					g2d.drawString((orientationCertainty > 0) ? "I" : "?", orientP.x, orientP.y);
				}
			} else if (sliceDirection == 2) {
				if (showOrientation) {
					// On sagittal slices the R and L positions carry P and A.
					g2d.drawString((orientationCertainty > 0) ? "P" : "?", orientR.x, orientR.y);
					g2d.drawString((orientationCertainty > 0) ? "A" : "?", orientL.x, orientL.y);
					g2d.drawString((orientationCertainty > 0) ? "S" : "?", orientA.x, orientA.y);
					g2d.drawString((orientationCertainty > 0) ? "I" : "?", orientP.x, orientP.y);
				}
			}
		}

		// -----Draw Crosshair-------
		if (showCrosshairs) {
			g2d.setColor(crosshairColor);

			// transform() writes into tempTransformedPoint and returns it. Java evaluates
			// arguments left to right, so each Y read comes from the point transformed just before
			// it. Reordering the arguments would pair an X with the wrong Y.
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
