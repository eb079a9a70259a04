package edu.garsalio.ric.mango.viewerslice.screen;

import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.LogicalAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.menus.context.ContextMenuListener;
import edu.garsalio.ric.mango.viewerslice.operations.ShrinkWrapOperations;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.utilities.BitUtilities;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.Volume;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.JComponent;

/**
 * Renders one slice of the viewer's volume into packed ARGB int buffers for the screen, surface
 * texture, histogram highlighting and overlays.
 */
public class ScreenSlice extends JComponent
        implements ContextMenuListener, MouseListener, MouseMotionListener, MouseWheelListener, VideoCaptureManager {
    private SliceViewer viewer;
    private Toolbox toolBox;
    private boolean hasOverlay[];
    private boolean initializedSliceListeners;
    private boolean previewOutOfBoundsMaxX;
    private boolean previewOutOfBoundsMaxY;
    private boolean previewOutOfBoundsMinX;
    private boolean previewOutOfBoundsMinY;
    private boolean showHistogram;
    private boolean useHistogram;
    private boolean usePreview;
    private double calcSum;
    private double centroidCount;
    private double centroidSumABS;
    private double centroidSumOfSquares;
    private double centroidXSum;
    private double centroidYSum;
    private double previewSliceSize;
    private double sliceSize;
    private double xSize;
    private double ySize;
    private double[] histogramMaxs;
    private double[] histogramMins;
    private int[] dicomOverlayData;
    private int[][] overlayRGBData;
    private int[] histogramData;
    private int histogramAlpha;
    private int[] histogramFirsts;
    private int[] histogramSeconds;
    private int[] rgbData;
    private int[] textureData;
    private int textureXdim;
    private int previewStartY;
    private int previewStartX;
    private int previewEndY;
    private int previewEndX;
    private int xDim;
    private int yDim;
    private int[] overlayMixerData;

    private int[] shrinkWrapper;

    private transient BufferedImage textureImage;
    private transient BufferedImage dicomOverlay;
    private transient Volume volume;

    private transient ScreenVolume[] overlays;
    private int sliceDirection;

    /**
     * Rebuilds every per-pixel buffer for slice updateSlice: greyscale, texture, DICOM overlay,
     * histogram, preview and overlays. A non-null xform resamples through that transform, and the
     * texture is only rewritten when updateTexture is true.
     */
    public void updateScreenSlice(int updateSlice, ImageTransform xform, boolean updateTexture) {
        // Without a viewer nothing is updated and the buffers keep their previous contents.
        if (viewer == null) return;

        // Slice listeners are notified only once they have been initialized.
        if (initializedSliceListeners) {
            notifyAllSliceListeners();
        }

        double surfaceThreshold = viewer.getSurfaceThreshold();
        double screenImageRatio = viewer.getScreenRatio();
        double screenImageBlack = viewer.getScreenSliceMin();
        double screenImageWhite = viewer.getScreenSliceMax();


        // Cache conditionals
        boolean usingTransform = viewer.getScreenVolume().isUsingTransform();
        Coordinate origin = viewer.getOrigin();
        Vector<Integer> usedROIIndicesHistogram = viewer.getHistogram().getUsedIndices(true);
        boolean doSurfaceShrinkWrap = viewer.doSurfaceCutPlaneShrinkWrap();
        boolean drawDicomOverlay = viewer.isShowingDicomOverlay();
        boolean hasCurrentROI = viewer.getROIManager().hasROI(viewer.getRoiColor());
        boolean hasOverlays = viewer.hasOverlays();
        boolean isHistogramOverlaySelected = (viewer.getHistogramOverlayCode() > 0);
        boolean isHistogramUsingROI = viewer.isHistogramUsingROI();
        boolean isRGB = viewer.isRGB();
        boolean isARGB = viewer.isARGB();
        boolean isShowingStats = viewer.isShowingROIStats();
        boolean isWorldMode = toolBox.isWorldMode();
        // A histogram overlay code of 0 means the base volume. The resulting index -1 then never
        // equals an overlay slot.
        int histogramOverlayIndex = viewer.getHistogramOverlayCode() - 1;

        int offsetY;
        int textureOffsetY;
        int offset;
        int textureOffset;

        int tempRGB = 0;
        double tempTexture = 0;
        double temp = 0;
        int ctrX;
        int ctrY;
        int ctrH;

        boolean hasROIs = viewer.getROIManager().hasROI();
        boolean hasSelectedROIs = viewer.getROIManager().hasSelected();
        boolean isNegative = viewer.getBaseScreenVolume().isNegative();

        LogicalAnalysisTool logicalManager = viewer.getLogicalManager();

        // Reset the centroid calculation stats
        centroidSumOfSquares = (double)(centroidCount = calcSum = centroidSumABS = (int)(centroidYSum = centroidXSum = 0));

        // If DICOM Overlay drawing then retrieve correct DICOM overlay slice
        short[] dicomOverlayMask = null;

        if (drawDicomOverlay) {
            // Annotations are fetched only when viewing in the native slice direction. Other
            // orientations get no mask and an all-clear overlay.
            if ((viewer.getNativeSliceDirection() == sliceDirection)) {
                int timepoint = viewer.getCurrentTimepoint();
                int slice = viewer.getCurrentSliceNativeOrder();
                dicomOverlayMask = volume.getSliceAnnotation(slice, timepoint);
            }
        }

        // A null or empty mask turns DICOM overlay drawing off for this update.
        boolean drawDicomOverlayMask = CollectionUtilities.isNotEmpty(dicomOverlayMask);

        // The DICOM overlay buffer is created only the first time a mask actually needs drawing.
        if (drawDicomOverlayMask && (dicomOverlay == null)) {
            initializeDicomOverlay();
        }

        // Update RGB and Texture image(s)
        for (ctrY = 0; ctrY < yDim; ctrY++) {
            // The screen buffers use xDim as row stride, while the texture buffer uses its own
            // stride textureXdim. The two offsets differ whenever the widths differ.
            offsetY = xDim * ctrY;
            textureOffsetY = textureXdim * ctrY;

            for (ctrX = 0; ctrX < xDim; ctrX++) {
                offset = offsetY + ctrX;
                textureOffset = textureOffsetY + ctrX;

                // Slice direction fixes the axis mapping: 0 reads (x, y, slice), 1 reads (x,
                // slice, y), and 2 reads (slice, x, y).
                if (isRGB) {
                    if (sliceDirection == 0) {
                        tempRGB = (int) volume.getNativeIntegerValueAtIndex(ctrX, ctrY, updateSlice, volume.getCurrentTimepoint());
                    } else if (sliceDirection == 1) {
                        tempRGB = (int) volume.getNativeIntegerValueAtIndex(ctrX, updateSlice, ctrY, volume.getCurrentTimepoint());
                    } else {
                        tempRGB = (int) volume.getNativeIntegerValueAtIndex(updateSlice, ctrX, ctrY, volume.getCurrentTimepoint());
                    }
                } else {
                    if (isWorldMode) {
                        if (sliceDirection == 0) {
                            // World mode converts indices to millimetres relative to the origin,
                            // with Y and Z measured as origin minus index. In direction 2, screen
                            // X runs along volume Y.
                            temp = volume.getVoxelValueAtCoordinate((ctrX - origin.xInt) * xSize, (origin.yInt - ctrY) * ySize, (origin.zInt - updateSlice) * sliceSize, usingTransform);
                        } else if (sliceDirection == 1) {
                            temp = volume.getVoxelValueAtCoordinate((ctrX - origin.xInt) * xSize, (origin.yInt - updateSlice) * sliceSize, (origin.zInt - ctrY) * ySize, usingTransform);
                        } else if (sliceDirection == 2) {
                            temp = volume.getVoxelValueAtCoordinate((updateSlice - origin.xInt) * sliceSize, (origin.yInt - ctrX) * xSize, (origin.zInt - ctrY) * ySize, usingTransform);
                        }
                    } else {
                        if (xform != null) {
                            if (sliceDirection == 0) {
                                temp = volume.getVoxelValueAtIndex(ctrX, ctrY, updateSlice, volume.getCurrentTimepoint(), xform);
                            } else if (sliceDirection == 1) {
                                temp = volume.getVoxelValueAtIndex(ctrX, updateSlice, ctrY, volume.getCurrentTimepoint(), xform);
                            } else {
                                temp = volume.getVoxelValueAtIndex(updateSlice, ctrX, ctrY, volume.getCurrentTimepoint(), xform);
                            }
                        } else {
                            if (sliceDirection == 0) {
                                temp = volume.getVoxelValueAtIndex(ctrX, ctrY, updateSlice, usingTransform);
                            } else if (sliceDirection == 1) {
                                temp = volume.getVoxelValueAtIndex(ctrX, updateSlice, ctrY, usingTransform);
                            } else {
                                temp = volume.getVoxelValueAtIndex(updateSlice, ctrX, ctrY, usingTransform);
                            }
                        }
                    }
                }

                //Update Centroid-------------------------------------------------------
                boolean isInsideMask = true;

                if (isShowingStats) {
                    if (hasCurrentROI) {
                        if (sliceDirection == 0) {
                            isInsideMask = viewer.getROIManager().isInside(ctrX, ctrY, updateSlice, viewer.getRoiColor());
                        } else if (sliceDirection == 1) {
                            isInsideMask = viewer.getROIManager().isInside(ctrX, updateSlice, ctrY, viewer.getRoiColor());
                        } else {
                            isInsideMask = viewer.getROIManager().isInside(updateSlice, ctrX, ctrY, viewer.getRoiColor());
                        }
                    } else {
                        // This branch runs only when hasCurrentROI is false, so every pixel counts
                        // toward the statistics.
                        isInsideMask = !hasCurrentROI;
                    }

                    if (isInsideMask) {
                        // The centroid is weighted by absolute intensity so negative values do not
                        // cancel positive ones. calcSum and the sum of squares keep the sign.
                        double tempABS = Math.abs(temp);
                        centroidXSum += tempABS * ctrX;
                        centroidYSum += tempABS * ctrY;
                        calcSum += temp;
                        centroidSumABS += tempABS;
                        centroidCount++;
                        centroidSumOfSquares += temp * temp;
                    }
                }
                //----------------------------------------------------------------------

                // Surface Viewer mode
                if (isWorldMode && !usingTransform) {
                    if (xform != null) {
                        if (sliceDirection == 0) {
                            tempTexture = volume.getVoxelValueAtIndex(ctrX, ctrY, updateSlice, volume.getCurrentTimepoint(), xform);
                        } else if (sliceDirection == 1) {
                            tempTexture = volume.getVoxelValueAtIndex(ctrX, updateSlice, ctrY, volume.getCurrentTimepoint(), xform);
                        } else {
                            tempTexture = volume.getVoxelValueAtIndex(updateSlice, ctrX, ctrY, volume.getCurrentTimepoint(), xform);
                        }
                    } else {
                        if (sliceDirection == 0) {
                            tempTexture = volume.getVoxelValueAtIndex(ctrX, ctrY, updateSlice, false);
                        } else if (sliceDirection == 1) {
                            tempTexture = volume.getVoxelValueAtIndex(ctrX, updateSlice, ctrY, false);
                        } else {
                            tempTexture = volume.getVoxelValueAtIndex(updateSlice, ctrX, ctrY, false);
                        }
                    }
                }

                //Update the rgbData image--------------------------------------------------------
                if (isARGB) {
                    rgbData[offset] = tempRGB;
                } else if (isRGB) {
                    rgbData[offset] = tempRGB | 0xFF000000;
                } else if (((!isNegative) && (temp <= screenImageBlack)) || (isNegative && (temp >= screenImageBlack))) {
                    rgbData[offset] = 0xFF000000;
                } else if (((!isNegative) && (temp > screenImageWhite)) || (isNegative && (temp < screenImageWhite))) {
                    rgbData[offset] = 0xFFFFFFFF;
                } else {
                    // downcasting to int rounds towards 0
                    // + 0.5 rounds up when converted to double and cast to int
                    int num = ((int) ((temp - screenImageBlack) * screenImageRatio + 0.5));
                    rgbData[offset] = num | (num << 8) | (num << 16) | 0xFF000000;
                }
                //--------------------------------------------------------------------------------

                //Update the textureData image----------------------------------------------------
                if (updateTexture) {
                    if (isWorldMode && !usingTransform) {
                        if (textureData != null) {
                            // With shrink-wrap on, non-negative values at or below
                            // surfaceThreshold are painted black as well as those at or below the
                            // black level.
                            if (((!isNegative) && ((doSurfaceShrinkWrap && (tempTexture <= surfaceThreshold)) || (tempTexture <= screenImageBlack))) || (isNegative && ((tempTexture >= surfaceThreshold) || (tempTexture >= screenImageBlack)))) {
                                textureData[textureOffset] = 0xFF000000;
                            } else if (((!isNegative) && (tempTexture > screenImageWhite)) || (isNegative && (tempTexture < screenImageWhite))) {
                                textureData[textureOffset] = 0xFFFFFFFF;
                            } else {
                                // + 0.5 rounds up when converted to double and cast to int
                                int num = ((int) ((tempTexture - screenImageBlack) * screenImageRatio + 0.5));
                                textureData[textureOffset] = num | (num << 8) | (num << 16) | 0xFF000000;
                            }
                        }
                    } else {
                        if (textureData != null) {
                            if (((!isNegative) && ((doSurfaceShrinkWrap && (temp <= surfaceThreshold)) || (temp <= screenImageBlack))) || (isNegative && ((temp >= surfaceThreshold) || (temp >= screenImageBlack)))) {
                                textureData[textureOffset] = 0xFF000000;
                            } else if (((!isNegative) && (temp > screenImageWhite)) || (isNegative && (temp < screenImageWhite))) {
                                textureData[textureOffset] = 0xFFFFFFFF;
                            } else {
                                // + 0.5 rounds up when converted to double and cast to int
                                int num = ((int) ((temp - screenImageBlack) * screenImageRatio + 0.5));
                                textureData[textureOffset] = num | (num << 8) | (num << 16) | 0xFF000000;
                            }
                        }
                    }
                }
                //--------------------------------------------------------------------------------

                // Update DICOM overlay if relevant
                if (drawDicomOverlayMask) {
                    // The mask is a bit field, and the highest set bit picks the ROI colour, so
                    // the highest index wins when several bits are set. The colour is forced
                    // opaque, and 0 leaves the pixel transparent.
                    if (dicomOverlayMask[offset] != 0) {
                        dicomOverlayData[offset] = (ROIColor.getColor(BitUtilities.findHighestOneBitIndex(dicomOverlayMask[offset])).getRGB() & 0xFFFFFF) | 0xFF000000;
                    } else {
                        dicomOverlayData[offset] = 0;
                    }
                } else if (dicomOverlayData != null) {
                    dicomOverlayData[offset] = 0;
                }

                //Update the histogram data image-------------------------------------------------
                if (useHistogram == true &&
                        showHistogram == true &&
                        isHistogramOverlaySelected == false &&
                        usePreview == false) {

                    boolean added = false;

                    // When the histogram is not limited to ROIs, or no ROIs exist, every pixel
                    // counts. Otherwise selected ROIs take precedence over all ROIs.
                    boolean insideROI = !isHistogramUsingROI || !hasROIs;

                    if (!insideROI) {
                        if (hasSelectedROIs) {
                            if (sliceDirection == 0) {
                                insideROI = viewer.getROIManager().isInsideSelected(ctrX, ctrY, updateSlice);
                            } else if (sliceDirection == 1) {
                                insideROI = viewer.getROIManager().isInsideSelected(ctrX, updateSlice, ctrY);
                            } else {
                                insideROI = viewer.getROIManager().isInsideSelected(updateSlice, ctrX, ctrY);
                            }
                        } else {
                            if (sliceDirection == 0) {
                                insideROI = viewer.getROIManager().isInside(ctrX, ctrY, updateSlice);
                            } else if (sliceDirection == 1) {
                                insideROI = viewer.getROIManager().isInside(ctrX, updateSlice, ctrY);
                            } else {
                                insideROI = viewer.getROIManager().isInside(updateSlice, ctrX, ctrY);
                            }
                        }
                    }

                    if (insideROI) {
                        Iterator<Integer> it = usedROIIndicesHistogram.iterator();
                        while (it.hasNext()) {
                            ctrH = it.next();
                            // The first and second entries are histogram bin indices, with -1
                            // meaning unset. A range may be picked in either order, so the lower
                            // bin supplies the minimum and the higher bin the maximum. Here the
                            // range is half-open [min, max).
                            if (histogramFirsts[ctrH] != -1 && histogramSeconds[ctrH] != -1) {
                                if (histogramSeconds[ctrH] > histogramFirsts[ctrH]) {
                                    if (temp >= histogramMins[histogramFirsts[ctrH]] &&
                                            temp < histogramMaxs[histogramSeconds[ctrH]]) {
                                        added = true;
                                        histogramData[offset] = (ROIColor.getColor(ctrH).getRGB() & 0xFFFFFF) |
                                                histogramAlpha;
                                    }
                                } else {
                                    if (temp >= histogramMins[histogramSeconds[ctrH]] &&
                                            temp < histogramMaxs[histogramFirsts[ctrH]]) {
                                        added = true;
                                        histogramData[offset] = (ROIColor.getColor(ctrH).getRGB() & 0xFFFFFF) |
                                                histogramAlpha;
                                    }
                                }
                            } else if (histogramFirsts[ctrH] != -1) {
                                if ((temp >= histogramMins[histogramFirsts[ctrH]]) && (temp < histogramMaxs[histogramFirsts[ctrH]])) {
                                    added = true;
                                    histogramData[offset] = (ROIColor.getColor(ctrH).getRGB() & 0xFFFFFF) | histogramAlpha;
                                }
                            }
                            // Stops at the first used index whose range matches, so earlier
                            // indices take priority for the pixel's colour.
                            if (added) {
                                break;
                            }
                        }
                    }
                    // An unmatched pixel is cleared so a highlight from a previous update does not
                    // linger.
                    if (!added) {
                        histogramData[offset] = 0;
                    }
                }
                //--------------------------------------------------------------------------------


                //Update the preview data image-----------------------------------------------------
                if (usePreview) {
                    // Preview stripes cycle red, green and blue every previewSliceSize mm along X
                    // (directions 0 and 2) or Y (direction 1). For example, with xSize 1 and
                    // previewSliceSize 2, columns 0-1 are red, 2-3 green, 4-5 blue and 6 red
                    // again. The out-of-bounds flags paint a 3-pixel white band at that edge
                    // instead.
                    if (ctrX >= previewStartX && ctrX < previewEndX && ctrY >= previewStartY && ctrY < previewEndY) {
                        if (sliceDirection == 0) {
                            int tempVal = ((int) (((ctrX - previewStartX) * xSize) / previewSliceSize)) % 3;
                            if (previewOutOfBoundsMaxX && ctrX >= (xDim - 3)) {
                                histogramData[offset] = 0xFFFFFFFF;
                            } else if (previewOutOfBoundsMinX && ctrX < 3) {
                                histogramData[offset] = 0xFFFFFFFF;
                            } else if (tempVal == 0) {
                                histogramData[offset] = 0x80FF0000; //half-transparent red
                            } else if (tempVal == 1) {
                                histogramData[offset] = 0x8000FF00; //half-transparent green
                            } else {
                                histogramData[offset] = 0x800000FF; //half-transparent blue
                            }
                        } else if (sliceDirection == 1) {
                            int tempVal = ((int) (((ctrY - previewStartY) * ySize) / previewSliceSize)) % 3;
                            if (previewOutOfBoundsMaxY && ctrY >= (yDim - 3)) {
                                histogramData[offset] = 0xFFFFFFFF;
                            } else if (previewOutOfBoundsMinY && ctrY < 3) {
                                histogramData[offset] = 0xFFFFFFFF;
                            } else if (tempVal == 0) {
                                histogramData[offset] = 0x80FF0000; //half-transparent red
                            } else if (tempVal == 1) {
                                histogramData[offset] = 0x8000FF00; //half-transparent green
                            } else {
                                histogramData[offset] = 0x800000FF; //half-transparent blue
                            }
                        } else if (sliceDirection == 2) {
                            int tempVal = ((int) (((ctrX - previewStartX) * xSize) / previewSliceSize)) % 3;

                            if (previewOutOfBoundsMaxX && ctrX >= (xDim - 3)) {
                                histogramData[offset] = 0xFFFFFFFF;
                            } else if (previewOutOfBoundsMinX && ctrX < 3) {
                                histogramData[offset] = 0xFFFFFFFF;
                            } else if (tempVal == 0) {
                                histogramData[offset] = 0x80FF0000; //half-transparent red
                            } else if (tempVal == 1) {
                                histogramData[offset] = 0x8000FF00; //half-transparent green
                            } else {
                                histogramData[offset] = 0x800000FF; //half-transparent blue
                            }
                        }
                    } else {
                        histogramData[offset] = 0;
                    }
                }
                //----------------------------------------------------------------------------------

                overlayMixerData[offset] = 0;
            }
        }

        if (hasOverlays) {
            boolean hasLogicalOverlays = false;
            boolean allLogicalsHidden = (logicalManager != null) && logicalManager.allLogicalHidden();

            for (int ctr = 0; ctr < 8; ctr++) {

                // Logical overlays are processed even when hidden, unless the logical manager
                // reports all of them hidden.
                boolean isLogical = hasOverlay[ctr] && overlays[ctr].isLogical() && !allLogicalsHidden;

                // hasOverlay[ctr] must be checked before overlays[ctr] is touched, because empty
                // slots in the 8 overlay slots are not used.
                if (hasOverlay[ctr] && (!overlays[ctr].isHidden() || isLogical)) {

                    double overlayScreenMin = overlays[ctr].getScreenMin();
                    double overlayScreenMax = overlays[ctr].getScreenMax();
                    double overlayScreenRatio = overlays[ctr].getScreenRatio();

                    hasLogicalOverlays |= isLogical;

                    int alpha = overlays[ctr].getAlphaInteger();
                    // These locals are reused for each overlay and are no longer the base volume's
                    // values. Nothing after the base loop may rely on the originals.
                    isNegative = overlays[ctr].isNegative();
                    usingTransform = overlays[ctr].isUsingTransform();

                    Coordinate tempCoor = new Coordinate();

                    for (ctrY = 0; ctrY < yDim; ctrY++) {
                        offsetY = xDim * ctrY;

                        for (ctrX = 0; ctrX < xDim; ctrX++) {
                            offset = offsetY + ctrX;


                            if (isWorldMode) {
                                if (xform != null) {
                                    if (sliceDirection == 0) {
                                        tempCoor.setValues(ctrX, ctrY, updateSlice);
                                        tempCoor = xform.transformNative(tempCoor);
                                        // Here the native index is transformed first and then
                                        // converted to millimetres relative to the origin,
                                        // matching the non-transformed world-mode branch.
                                        temp = overlays[ctr].volume.getVoxelValueAtCoordinate((tempCoor.xDbl - origin.xInt) * xSize, (origin.yInt - tempCoor.yDbl) * ySize, (origin.zInt - tempCoor.zDbl) * sliceSize, 0);
                                    } else if (sliceDirection == 1) {
                                        tempCoor.setValues(ctrX, updateSlice, ctrY);
                                        tempCoor = xform.transformNative(tempCoor);
                                        temp = overlays[ctr].volume.getVoxelValueAtCoordinate((tempCoor.xDbl - origin.xInt) * xSize, (origin.yInt - tempCoor.yDbl) * sliceSize, (origin.zInt - tempCoor.zDbl) * ySize, 0);
                                    } else if (sliceDirection == 2) {
                                        tempCoor.setValues(updateSlice, ctrX, ctrY);
                                        tempCoor = xform.transformNative(tempCoor);
                                        temp = overlays[ctr].volume.getVoxelValueAtCoordinate((tempCoor.xDbl - origin.xInt) * sliceSize, (origin.yInt - tempCoor.yDbl) * xSize, (origin.zInt - tempCoor.zDbl) * ySize, 0);
                                    }
                                } else {
                                    if (sliceDirection == 0) {
                                        temp = overlays[ctr].volume.getVoxelValueAtCoordinate((ctrX - origin.xInt) * xSize, (origin.yInt - ctrY) * ySize, (origin.zInt - updateSlice) * sliceSize, usingTransform);
                                    } else if (sliceDirection == 1) {
                                        temp = overlays[ctr].volume.getVoxelValueAtCoordinate((ctrX - origin.xInt) * xSize, (origin.yInt - updateSlice) * sliceSize, (origin.zInt - ctrY) * ySize, usingTransform);
                                    } else if (sliceDirection == 2) {
                                        temp = overlays[ctr].volume.getVoxelValueAtCoordinate((updateSlice - origin.xInt) * sliceSize, (origin.yInt - ctrX) * xSize, (origin.zInt - ctrY) * ySize, usingTransform);
                                    }
                                }
                            } else {
                                if (xform != null) {
                                    if (sliceDirection == 0) {
                                        tempCoor.setValues(ctrX, ctrY, updateSlice);
                                        tempCoor = xform.transformNative(tempCoor);

                                        // Outside world mode, overlays are sampled in millimetres
                                        // as index times voxel size, with no origin offset.
                                        temp = overlays[ctr].volume.getVoxelValueAtMM(tempCoor.xDbl * xSize, tempCoor.yDbl * ySize, tempCoor.zDbl * sliceSize, 0);
                                    } else if (sliceDirection == 1) {

                                        tempCoor.setValues(ctrX, updateSlice, ctrY);
                                        tempCoor = xform.transformNative(tempCoor);

                                        temp = overlays[ctr].volume.getVoxelValueAtMM(tempCoor.xDbl * xSize, tempCoor.yDbl * sliceSize, tempCoor.zDbl * ySize, 0);
                                    } else if (sliceDirection == 2) {

                                        tempCoor.setValues(updateSlice, ctrX, ctrY);
                                        tempCoor = xform.transformNative(tempCoor);

                                        temp = overlays[ctr].volume.getVoxelValueAtMM(tempCoor.xDbl * sliceSize, tempCoor.yDbl * xSize, tempCoor.zDbl * ySize, 0);
                                    }
                                } else {
                                    if (sliceDirection == 0) {
                                        temp = overlays[ctr].volume.getVoxelValueAtMM(ctrX * xSize, ctrY * ySize, updateSlice * sliceSize, usingTransform, 0);
                                    } else if (sliceDirection == 1) {
                                        temp = overlays[ctr].volume.getVoxelValueAtMM(ctrX * xSize, updateSlice * sliceSize, ctrY * ySize, usingTransform, 0);
                                    } else if (sliceDirection == 2) {
                                        temp = overlays[ctr].volume.getVoxelValueAtMM(updateSlice * sliceSize, ctrX * xSize, ctrY * ySize, usingTransform, 0);
                                    }
                                }
                            }

                            if (isLogical) {
                                // A logical overlay pixel counts only when it passes cluster
                                // rejection, is beyond the minimum and the overlay is fully opaque
                                // (alpha 255). It then adds its volume's hashCode, so the sum is a
                                // key for the set of logical overlays covering the pixel. The int
                                // sum wraps silently on overflow.
                                if (viewer.passesClusterRejection(ctr, ctrX, ctrY, updateSlice, sliceDirection) && (((!isNegative) && (temp > overlayScreenMin)) || (isNegative && (temp < overlayScreenMin))) && (alpha == 255)) {
                                    overlayMixerData[offset] += overlays[ctr].getVolume().hashCode();
                                }
                            } else if (((!isNegative) && (temp < overlayScreenMin)) || (isNegative && (temp > overlayScreenMin))) {
                                overlayRGBData[ctr][offset] = 0x00;
                            } else {
                                if (viewer.passesClusterRejection(ctr, ctrX, ctrY, updateSlice, sliceDirection)) {
                                    if (((!isNegative) && (temp > overlayScreenMax)) || (isNegative && (temp < overlayScreenMax))) {
                                        overlayRGBData[ctr][offset] = 0xFFFFFFFF;
                                    } else {
                                        // + 0.5 rounds up when converted to double and cast to int
                                        int num = ((int) ((temp - overlayScreenMin) * overlayScreenRatio + 0.5));
                                        // The grey level is also written into the alpha byte, so
                                        // dimmer overlay values are more transparent. For example,
                                        // num 128 gives 0x80808080.
                                        overlayRGBData[ctr][offset] = num | (num << 8) | (num << 16) | (num << 24);
                                    }
                                } else {
                                    overlayRGBData[ctr][offset] = 0x00;
                                }
                            }

                            //Update the histogram data image-------------------------------------------------
                            if (useHistogram == true &&
                                    showHistogram == true &&
                                    isHistogramOverlaySelected == true &&
                                    histogramOverlayIndex == ctr) {

                                boolean added = false;
                                boolean insideROI = !isHistogramUsingROI || !hasROIs;

                                if (!insideROI) {
                                    if (hasSelectedROIs) {
                                        if (sliceDirection == 0) {
                                            insideROI = viewer.getROIManager().isInsideSelected(ctrX, ctrY, updateSlice);
                                        } else if (sliceDirection == 1) {
                                            insideROI = viewer.getROIManager().isInsideSelected(ctrX, updateSlice, ctrY);
                                        } else {
                                            insideROI = viewer.getROIManager().isInsideSelected(updateSlice, ctrX, ctrY);
                                        }
                                    } else {
                                        if (sliceDirection == 0) {
                                            insideROI = viewer.getROIManager().isInside(ctrX, ctrY, updateSlice);
                                        } else if (sliceDirection == 1) {
                                            insideROI = viewer.getROIManager().isInside(ctrX, updateSlice, ctrY);
                                        } else {
                                            insideROI = viewer.getROIManager().isInside(updateSlice, ctrX, ctrY);
                                        }
                                    }
                                }

                                if (insideROI) {
                                    Iterator<Integer> it = usedROIIndicesHistogram.iterator();
                                    // This loop has no break, so a later matching index overwrites
                                    // the colour written by an earlier one.
                                    while (it.hasNext()) {
                                        ctrH = it.next();
                                        if (histogramFirsts[ctrH] != -1 && histogramSeconds[ctrH] != -1) {
                                            if (histogramSeconds[ctrH] > histogramFirsts[ctrH]) {
                                                // In this overlay pass the upper bound is inclusive
                                                // (<=), unlike the half-open test in the base-volume
                                                // pass.
                                                if (temp >= histogramMins[histogramFirsts[ctrH]] &&
                                                        temp <= histogramMaxs[histogramSeconds[ctrH]]) {
                                                    added = true;
                                                    histogramData[offset] = (ROIColor.getColor(ctrH).getRGB() & 0xFFFFFF) |
                                                            histogramAlpha;
                                                }
                                            } else {
                                                if (temp >= histogramMins[histogramSeconds[ctrH]] &&
                                                        temp <= histogramMaxs[histogramFirsts[ctrH]]) {
                                                    added = true;
                                                    histogramData[offset] = (ROIColor.getColor(ctrH).getRGB() & 0xFFFFFF) |
                                                            histogramAlpha;
                                                }
                                            }
                                        } else if (histogramFirsts[ctrH] != -1) {
                                            if ((temp >= histogramMins[histogramFirsts[ctrH]]) && (temp <= histogramMaxs[histogramFirsts[ctrH]])) {
                                                added = true;
                                                histogramData[offset] = (ROIColor.getColor(ctrH).getRGB() & 0xFFFFFF) | histogramAlpha;
                                            }
                                        }
                                    }
                                }

                                if (!added) {
                                    histogramData[offset] = 0;
                                }
                            }
                            //--------------------------------------------------------------------------------

                        }
                    }
                }
            }

            // Second pass: each nonzero hash sum is replaced by the colour the logical manager
            // gives that combination. A zero sum means no logical overlay hit the pixel, so it
            // stays 0.
            if (hasLogicalOverlays && (logicalManager != null)) {
                for (ctrY = 0; ctrY < yDim; ctrY++) {
                    offsetY = xDim * ctrY;
                    for (ctrX = 0; ctrX < xDim; ctrX++) {
                        offset = offsetY + ctrX;
                        int hashCode = overlayMixerData[offset];
                        if (hashCode != 0) {
                            overlayMixerData[offset] = logicalManager.getColorOfVoxel(hashCode);
                        }
                    }
                }
            }
        }

        if (updateTexture) {
            if (textureData != null) {
                // The base volume's lookup table is applied in place to the texture image.
                // Shrink-wrap runs after it and is given the table's minimum colour, forced
                // opaque, so it works on mapped colours.
                viewer.getBaseScreenVolume().getLookupTableManager().getOp().filter(textureImage, textureImage);
                if (doSurfaceShrinkWrap) {
                    ShrinkWrapOperations.doShrinkWrap(
                            textureData,
                            shrinkWrapper,
                            xDim,
                            yDim,
                            (viewer.getBaseScreenVolume().getLookupTableManager().getMinimumColor().getRGB()) | 0xFF000000,
                            textureXdim);
                }

                // Overlays are drawn onto the texture last so that neither the lookup table nor
                // shrink-wrap alters them. The Graphics is disposed once drawing is done.
                Graphics g = textureImage.getGraphics();
                drawOverlaysSurface((Graphics2D) g, false);
                g.dispose();
            }
        }
    }
}
