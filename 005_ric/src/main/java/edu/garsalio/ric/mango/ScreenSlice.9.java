package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.Volume;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import javax.swing.JComponent;

public class ScreenSlice extends JComponent implements MouseListener, MouseMotionListener, MouseWheelListener {

    private MangoSliceViewer parentViewer;      // the viewer that owns this slice

    private Volume volume;
    private MangoToolBox toolBox;

    private BufferedImage textureImage;         // image backed by the texture data, filtered and drawn into on texture updates

    private LOIShape rulerShape;                 // shape used for ruler measurement tool
    private LOIShape angleShape;                 // shape used for protractor tool

    private ScreenVolume[] overlays;            // holds the references to the overlay volumes
    private int[][] overlayRGBData;             // holds the RGB values for each of the overlays at the current slice
    private boolean[] hasOverlay;               // holds whether the corresponding overlay in overlays is defined

    private int[] shrinkWrapper;                // work buffer passed to ShrinkWrap.doShrinkWrap

    private boolean useHistogram;               // keeps track of whether or not to use histogram
    private boolean showHistogram;              // whether the histogram colouring is currently shown
    private boolean usePreview;                 // keeps track of whether or not to use preview mode

    // slice listeners are only notified once they have been initialized
    private boolean initializedSliceListeners;

    private boolean previewOutOfBoundsMaxX;     // used to keep track of whether or not we are out of bounds on X+ plane
    private boolean previewOutOfBoundsMaxY;     // used to keep track of whether or not we are out of bounds on Y+ plane
    private boolean previewOutOfBoundsMinX;     // used to keep track of whether or not we are out of bounds on X- plane
    private boolean previewOutOfBoundsMinY;     // used to keep track of whether or not we are out of bounds on Y- plane

    private int xDim;                           // the number of voxels in the base screen vol volume in the X direction
    private int yDim;                           // the number of voxels in the base screen vol volume in the Y direction
    private int sliceDirection;                 // axis the slice is taken along: 0 = z, 1 = y, 2 = x
    private int histogramAlpha;                 // the alpha level to use when displaying the portions covered by the histogram
    private int[] rgbData;                      // rgb values of the current slice for the ScreenVolume volume (BaseScreenVol)
    private int[] overlayMixerData;             // used for mixing the overlays into a single overlay
    private int[] histogramData;                // holds the RGB data for the rgb histogram
    private int[] histogramFirsts;              // keeps track of which histogram REGION contains the lower threshold of the current
                                                // ROI we are examining
    private int[] histogramSeconds;             // keeps track of which histogram REGION contains the upper threshold of the current
                                                // ROI we are examining
    private int textureXdim;                    // the number of voxels to use for textureData in the X direction
    private int[] textureData;                  // rgb values for the current slice for the texture
    private int previewStartX;                  // starting position of the preview area in X
    private int previewStartY;                  // starting position of the preview area in Y
    private int previewEndX;                    // ending position of the preview area in X
    private int previewEndY;                    // ending position of the preview area in Y
    private double xSize;                       // the size of a voxel in the X direction
    private double ySize;                       // the size of a voxel in the Y direction
    private double sliceSize;                   // the size of a voxel along the direction of traversal ("third" dimension)
    private double centroidXSum;                // the sum of each voxel's x position * absolute voxel value
    private double centroidYSum;                // the sum of each voxel's y position * absolute voxel value
    private double centroidSumABS;              // the sum of each voxel's absolute value (to change negatives into positives)
    private double calcSum;                     // the sum of each voxel's value (added together)
    private double centroidCount;               // the running total of how many voxels we are using in our calculations
    private double centroidSumOfSquares;        // the sum of each voxel's squared value
    private double[] histogramMins;             // the lower bound of each histogram region
    private double[] histogramMaxs;             // the upper bound of each histogram region
    private double previewSliceSize;            // the size of a unit for previewing

    /**
     * Eight colours, one per histogram slot; the slot loops run from 7 down to 0 and depend on
     * this length.
     */
    public static final Color[] roiColors = new Color[]{new Color(255, 0, 0), new Color(0, 255, 0), new Color(0, 0, 255), new Color(255, 0, 255),
            new Color(0, 255, 255), new Color(255, 255, 0), new Color(255, 127, 0), new Color(173, 198, 222)};

    // recomputes the pixel, texture, histogram, preview and overlay data of the given slice
    public void updateScreenSlice(int slice, ImageTransform xform, boolean updateTexture) {
        // do not attempt to update if there is no parent viewer
        if (parentViewer == null) {
            // Without a parent viewer nothing is recomputed, and every buffer keeps its previous
            // contents.
            return;
        }
        try {
            // Listeners are notified before any buffer is recomputed for the new slice.
            if (initializedSliceListeners) {
                notifyAllSliceListeners();
            }

            int colour;
            double temp = 0;
            double tempTexture = 0;
            double tempABS = 0;
            int offsetY;
            int offset;
            int textureOffsetY;
            int textureOffset;
            double screenImageRatio;
            double screenImageBlack;
            double screenImageWhite;
            boolean isWorldMode;
            boolean isIndexTransformMode = parentViewer.getScreenVolume().isIndexTransformMode();
            boolean isWorldTransformMode = parentViewer.getScreenVolume().isWorldTransformMode();
            boolean inMaskArea = true;
            // keeps track of whether or not there are any overlays
            boolean hasOverlays = parentViewer.hasOverlays();
            // used to track whether or not there are logical overlays to remap after mixing
            boolean hasLogicalOverlays = false;
            // used to keep track if we are showing ROI stats or not
            boolean isShowingStats = parentViewer.isShowingROIStats();
            boolean hasCurrentROI = parentViewer.getROIManager().hasROI(parentViewer.getCurrentROI());
            boolean isHistogramOverlaySelected = parentViewer.getHistogramOverlayCode() > 0;
            boolean isHistogramUsingROI = parentViewer.isHistogramUsingROI();
            // Overlay code 0 means the base volume; code n selects overlays[n - 1], so this index
            // is -1 when no overlay is selected.
            int histogramOverlayIndex = parentViewer.getHistogramOverlayCode() - 1;
            int ctrH;
            boolean added;
            int ctr;
            int tempVal;
            double screenSurfaceThresh = parentViewer.getSurfaceThreshold();
            int xDiffOrigin = parentViewer.getOriginDiffX();
            int yDiffOrigin = parentViewer.getOriginDiffY();
            int zDiffOrigin = parentViewer.getOriginDiffZ();
            boolean isNegative = parentViewer.getBaseScreenVol().isNegative();
            LogicalManager logicalManager = parentViewer.getLogicalManager();
            boolean isLogical;

            screenImageRatio = parentViewer.getScreenRatio();
            screenImageBlack = parentViewer.getScreenSliceMin();
            screenImageWhite = parentViewer.getScreenSliceMax();
            isWorldMode = toolBox.isWorldMode();
            Coordinate origin = parentViewer.getOrigin();

            // tell the parent viewer to update the edit menu
            parentViewer.updateFrameEditMenu();

            // tell the parent viewer to update the histogram dialog
            parentViewer.updateHistogramDialog();

            // The statistics are reset on every call, so they describe only the slice being drawn.
            centroidXSum = centroidYSum = centroidSumABS = calcSum = centroidCount = centroidSumOfSquares = 0;

            for (int y = 0; y < yDim; y++) {
                // rgbData uses a row stride of xDim and textureData a stride of textureXdim, so
                // the two offsets differ. With xDim 181 and textureXdim 256, (3, 2) gives offset
                // 365 and texture offset 515.
                offsetY = xDim * y;
                textureOffsetY = textureXdim * y;
                for (int x = 0; x < xDim; x++) {
                    offset = offsetY + x;
                    textureOffset = textureOffsetY + x;

                    if (isWorldMode) {
                        if (sliceDirection == 0) {
                            // World coordinates grow with x but run against the row and slice
                            // index. With origin.yInt = 100, y = 90 and ySize = 2, the y
                            // coordinate is 20.
                            temp = volume.getVoxelValueAtCoordinate((x - origin.xInt) * xSize, (origin.yInt - y) * ySize,
                                    (origin.zInt - slice) * sliceSize, isWorldTransformMode);
                        } else if (sliceDirection == 1) {
                            // Coronal slicing: the slice number supplies the y coordinate, and
                            // screen rows run along z.
                            temp = volume.getVoxelValueAtCoordinate((x - origin.xInt) * xSize, (origin.yInt - slice) * sliceSize,
                                    (origin.zInt - y) * ySize, isWorldTransformMode);
                        } else if (sliceDirection == 2) {
                            // Sagittal slicing: the slice number supplies x, screen columns run
                            // along y, and screen rows run along z.
                            temp = volume.getVoxelValueAtCoordinate((slice - origin.xInt) * sliceSize, (origin.yInt - x) * xSize,
                                    (origin.zInt - y) * ySize, isWorldTransformMode);
                        }
                    } else {
                        if (xform != null) {
                            if (sliceDirection == 0) {
                                temp = volume.getVoxelValueAtIndex(x, y, slice, volume.getCurrentTimepoint(), xform);
                            } else if (sliceDirection == 1) {
                                temp = volume.getVoxelValueAtIndex(x, slice, y, volume.getCurrentTimepoint(), xform);
                            } else {
                                // Index order is (x, y, z): the slice number fills the axis named
                                // by sliceDirection, and screen x and y fill the other two.
                                temp = volume.getVoxelValueAtIndex(slice, x, y, volume.getCurrentTimepoint(), xform);
                            }
                        } else {
                            if (sliceDirection == 0) {
                                temp = volume.getVoxelValueAtIndex(x, y, slice, isIndexTransformMode);
                            } else if (sliceDirection == 1) {
                                temp = volume.getVoxelValueAtIndex(x, slice, y, isIndexTransformMode);
                            } else {
                                temp = volume.getVoxelValueAtIndex(slice, x, y, isIndexTransformMode);
                            }
                        }
                    }

                    // used for calculating stats (when "show stats" is activated)
                    inMaskArea = true;
                    // Mask tests and statistics are gathered only for stats display or the
                    // base-volume histogram. Otherwise inMaskArea stays true.
                    if (isShowingStats || (useHistogram && showHistogram && !isHistogramOverlaySelected)) {
                        if (hasCurrentROI) {
                            if (sliceDirection == 0) {
                                inMaskArea = parentViewer.getROIManager().isInside(x, y, slice, parentViewer.getCurrentROI());
                            } else if (sliceDirection == 1) {
                                inMaskArea = parentViewer.getROIManager().isInside(x, slice, y, parentViewer.getCurrentROI());
                            } else {
                                inMaskArea = parentViewer.getROIManager().isInside(slice, x, y, parentViewer.getCurrentROI());
                            }
                        } else {
                            // This branch runs only when there is no current ROI, so every voxel
                            // counts as inside and the statistics cover the whole slice.
                            inMaskArea = !hasCurrentROI;
                        }

                        if (inMaskArea) {
                            tempABS = Math.abs(temp);
                            // With these sums, centroidXSum / centroidSumABS is the x of the
                            // absolute-value-weighted centre. For example, a value of 2 at x=1 and
                            // -6 at x=3 give 20 / 8 = 2.5, while calcSum / centroidCount is the
                            // signed mean.
                            centroidXSum += tempABS * x;
                            centroidYSum += tempABS * y;
                            calcSum += temp;
                            centroidSumABS += tempABS;
                            centroidCount++;
                            centroidSumOfSquares += temp * temp;
                        }
                    }
                    // in world mode the texture value is read by index, shifted by the origin difference
                    if (isWorldMode && !isIndexTransformMode) {
                        if (xform != null) {
                            if (sliceDirection == 0) {
                                tempTexture = volume.getVoxelValueAtIndex(x, y, slice + zDiffOrigin, volume.getCurrentTimepoint(), xform);
                            } else if (sliceDirection == 1) {
                                tempTexture = volume.getVoxelValueAtIndex(x, slice + yDiffOrigin, y, volume.getCurrentTimepoint(), xform);
                            } else {
                                tempTexture = volume.getVoxelValueAtIndex(slice + xDiffOrigin, x, y, volume.getCurrentTimepoint(), xform);
                            }
                        } else {
                            if (sliceDirection == 0) {
                                tempTexture = volume.getVoxelValueAtIndex(x, y, slice + zDiffOrigin, false);
                            } else if (sliceDirection == 1) {
                                tempTexture = volume.getVoxelValueAtIndex(x, slice + yDiffOrigin, y, false);
                            } else {
                                tempTexture = volume.getVoxelValueAtIndex(slice + xDiffOrigin, x, y, false);
                            }
                        }
                    }

                    // For a negative (inverted) scale every comparison flips: values at or above
                    // the black level are black, and values below the white level are white.
                    if ((!isNegative && temp <= screenImageBlack) || (isNegative && temp >= screenImageBlack)) {
                        // black
                        colour = 0xff000000;
                    } else if ((!isNegative && temp > screenImageWhite) || (isNegative && temp < screenImageWhite)) {
                        // white
                        colour = 0xffffffff;
                    } else {
                        // calculate only for the values between sliceBlack and sliceWhite
                        colour = (int) (((temp - screenImageBlack) * screenImageRatio) + 0.5);
                        // Copies the 8-bit grey level into red, green and blue and sets full
                        // opacity. For example, a scaled value of 127.6 rounds to 128 (0x80),
                        // giving 0xff808080. The scaled value must fall within 0..255, or its high
                        // bits spill into the neighbouring channels.
                        colour = colour | colour << 8 | colour << 16 | 0xff000000;
                    }
                    rgbData[offset] = colour;

                    if (updateTexture) {
                        if (isWorldMode && !isIndexTransformMode) {
                            if (textureData != null) {
                                // values at or below the surface threshold are black, values between the surface threshold
                                // and the black level are marked with DO_NOT_THRESH_INDICATOR
                                if ((!isNegative && tempTexture <= screenSurfaceThresh) || (isNegative && tempTexture >= screenSurfaceThresh)) {
                                    textureData[textureOffset] = 0xff000000;
                                } else if (tempTexture > screenSurfaceThresh && tempTexture <= screenImageBlack) {
                                    textureData[textureOffset] = ShrinkWrap.DO_NOT_THRESH_INDICATOR;
                                }
                                // otherwise check for pure white
                                else if ((!isNegative && tempTexture > screenImageWhite) || (isNegative && tempTexture < screenImageWhite)) {
                                    textureData[textureOffset] = 0xffffffff;
                                }
                                // otherwise calculate the intensity
                                else {
                                    colour = (int) (((tempTexture - screenImageBlack) * screenImageRatio) + 0.5);
                                    colour = colour | colour << 8 | colour << 16 | 0xff000000;
                                    textureData[textureOffset] = colour;
                                }
                            }
                        } else if (textureData != null) {
                            // values at or below the surface threshold are black, values between the surface threshold and the
                            // black level are marked with DO_NOT_THRESH_INDICATOR, the rest use the slice colour
                            if ((!isNegative && temp <= screenSurfaceThresh) || (isNegative && temp >= screenSurfaceThresh)) {
                                textureData[textureOffset] = 0xff000000;
                            } else if (temp > screenSurfaceThresh && temp <= screenImageBlack) {
                                textureData[textureOffset] = ShrinkWrap.DO_NOT_THRESH_INDICATOR;
                            } else {
                                // This copies the colour written to rgbData just above, so rgbData
                                // must be filled before this step.
                                textureData[textureOffset] = rgbData[offset];
                            }
                        }
                    }

                    // calculate the histogram colouring of the base volume (the overlay histogram is handled below)
                    if (useHistogram && showHistogram && !isHistogramOverlaySelected && !usePreview) {
                        added = false;
                        // systematically roll back the roi colors array (from later to earlier arrays) to give priority to later
                        // ROIs
                        for (ctrH = 7; ctrH >= 0 && !added; ctrH--) {
                            // Outside the ROI nothing sets added, so the loop runs through all
                            // eight slots and the pixel ends up transparent.
                            if (!inMaskArea && isHistogramUsingROI) {
                                // if we are not in the mask area and we are displaying the histogram in the ROI, set the color to
                                // transparent
                                histogramData[offset] = 0x00000000;
                            } else {
                                // if both first ans second are selected correctly
                                if (histogramFirsts[ctrH] != -1 && histogramSeconds[ctrH] != -1) {
                                    // if second is greater than first
                                    if (histogramSeconds[ctrH] > histogramFirsts[ctrH]) {
                                        // if the temp voxel value is within the Mins and Maxes at opposite ends
                                        if (temp >= histogramMins[histogramFirsts[ctrH]]
                                                && temp < histogramMaxs[histogramSeconds[ctrH]]) {
                                            added = true;
                                            // histogramAlpha is ORed in without shifting after the
                                            // colour's own alpha byte is cleared, so it must
                                            // already hold its value in the top byte (0x80000000
                                            // gives half opacity); a value in the low byte would
                                            // change the blue channel instead.
                                            histogramData[offset] = (roiColors[ctrH].getRGB() & 0x00ffffff) | histogramAlpha;
                                        }
                                    }
                                    // if first is greater than second
                                    else {
                                        // if the temp voxel value is within the Mins and Maxes at opposite ends
                                        if (temp >= histogramMins[histogramSeconds[ctrH]]
                                                && temp < histogramMaxs[histogramFirsts[ctrH]]) {
                                            added = true;
                                            histogramData[offset] = (roiColors[ctrH].getRGB() & 0x00ffffff) | histogramAlpha;
                                        }
                                    }
                                }
                                // if only first is selected
                                else if (histogramFirsts[ctrH] != -1) {
                                    // if the voxel value is within the range of the min and max value for first
                                    if (temp >= histogramMins[histogramFirsts[ctrH]] && temp < histogramMaxs[histogramFirsts[ctrH]]) {
                                        added = true;
                                        histogramData[offset] = (roiColors[ctrH].getRGB() & 0x00ffffff) | histogramAlpha;
                                    }
                                }
                            }
                        }
                        if (!added) {
                            // the color never got added (no ROI colors were selected) make this pixel transparent (so that we can
                            // see the base volume behind it)
                            histogramData[offset] = 0x00000000;
                        }
                    }

                    if (usePreview) {
                        // set the histogramData value to be the preview color (assuming we are inside the preview zone)
                        if (x >= previewStartX && x < previewEndX && y >= previewStartY && y < previewEndY) {
                            if (sliceDirection == 0) {
                                // the colour alternates every previewSliceSize units
                                tempVal = ((int)(((x - previewStartX) * xSize) / previewSliceSize)) % 3;
                                // When the preview runs past an edge of the volume, the three
                                // voxels nearest that edge are painted opaque white.
                                if (previewOutOfBoundsMaxX && x >= (xDim - 3)) {
                                    histogramData[offset] = 0xffffffff;
                                } else if (previewOutOfBoundsMinX && x < 3) {
                                    histogramData[offset] = 0xffffffff;
                                } else {
                                    if (tempVal == 0) {
                                        histogramData[offset] = 0x80ff0000;
                                    } else if (tempVal == 1) {
                                        histogramData[offset] = 0x8000ff00;
                                    } else {
                                        histogramData[offset] = 0x800000ff;
                                    }
                                }
                            } else if (sliceDirection == 1) {
                                // the colour alternates every previewSliceSize units
                                tempVal = ((int)(((y - previewStartY) * ySize) / previewSliceSize)) % 3;
                                // Coronal slices stripe along y, using ySize; the other two
                                // directions stripe along x.
                                if (previewOutOfBoundsMaxY && y >= (yDim - 3)) {
                                    histogramData[offset] = 0xffffffff;
                                } else if (previewOutOfBoundsMinY && y < 3) {
                                    histogramData[offset] = 0xffffffff;
                                } else {
                                    if (tempVal == 0) {
                                        histogramData[offset] = 0x80ff0000;
                                    } else if (tempVal == 1) {
                                        histogramData[offset] = 0x8000ff00;
                                    } else {
                                        histogramData[offset] = 0x800000ff;
                                    }
                                }
                            } else if (sliceDirection == 2) {
                                // the colour alternates every previewSliceSize units
                                tempVal = ((int)(((x - previewStartX) * xSize) / previewSliceSize)) % 3;
                                if (previewOutOfBoundsMaxX && x >= (xDim - 3)) {
                                    histogramData[offset] = 0xffffffff;
                                } else if (previewOutOfBoundsMinX && x < 3) {
                                    histogramData[offset] = 0xffffffff;
                                } else {
                                    if (tempVal == 0) {
                                        histogramData[offset] = 0x80ff0000;
                                    } else if (tempVal == 1) {
                                        histogramData[offset] = 0x8000ff00;
                                    } else {
                                        histogramData[offset] = 0x800000ff;
                                    }
                                }
                            }
                        } else {
                            // make this pixel transparent so we can see underneath it
                            histogramData[offset] = 0x00000000;
                        }
                    } // if use preview

                    // reset the mixed overlay value
                    overlayMixerData[offset] = 0;
                } // for
            } // for

            if (hasOverlays) {
                boolean allLogicalsHidden = parentViewer.getLogicalManager() != null && parentViewer.getLogicalManager().allLogicalHidden();

                // loop through all overlays
                for (ctr = 0; ctr < 8; ctr++) {
                    // A logical overlay is drawn even when it is hidden, unless the logical
                    // manager reports all logicals hidden.
                    isLogical = hasOverlay[ctr] && overlays[ctr].isLogical() && !allLogicalsHidden;
                    if (hasOverlay[ctr] && (!overlays[ctr].isHidden() || isLogical)) {
                        // get a copy of the values we are going to use against the overlay
                        double overlayScreenMin = overlays[ctr].getScreenMin();
                        double overlayScreenMax = overlays[ctr].getScreenMax();
                        double overlayScreenRatio = overlays[ctr].getScreenRatio();
                        // Records that at least one logical overlay is shown, so the remap pass
                        // after the loop runs.
                        hasLogicalOverlays |= isLogical;
                        int alpha = overlays[ctr].getAlpha();
                        // These locals now hold the current overlay's settings and replace the
                        // base volume's values; nothing after the overlay pass reads them.
                        isNegative = overlays[ctr].isNegative();
                        boolean isMMmode = overlays[ctr].isMMmode();
                        int transformNumMM = overlays[ctr].getMMmodeTransformIndex();
                        boolean useMMmodeTransform = transformNumMM != -1;
                        boolean isOverlayWorldMode = isWorldMode;
                        isIndexTransformMode = overlays[ctr].isIndexTransformMode();
                        isWorldTransformMode = overlays[ctr].isWorldTransformMode();
                        boolean usingTransform = overlays[ctr].getVolume().getUser().isUsingTransform();
                        // Used to get the original voxel values
                        Coordinate tempCoor = new Coordinate();

                        for (int y = 0; y < yDim; y++) {
                            offsetY = xDim * y;
                            for (int x = 0; x < xDim; x++) {
                                offset = offsetY + x;
                                // Only index mode combined with millimetre mode samples by
                                // millimetres. World mode always samples by coordinate, and the
                                // remaining cases sample by index.
                                if (isOverlayWorldMode || !isMMmode) {
                                    if (isOverlayWorldMode) {
                                        if (xform != null) {
                                            if (sliceDirection == 0) {
                                                tempCoor.setValues(x, y, slice + zDiffOrigin);
                                                // The shifted native index goes through the
                                                // transform first and is then converted to world
                                                // space with the same origin and voxel-size formula
                                                // used without a transform.
                                                tempCoor = xform.transformNative(tempCoor);
                                                temp = overlays[ctr].volume.getVoxelValueAtCoordinate((tempCoor.xDbl - origin.xInt) * xSize,
                                                        (origin.yInt - tempCoor.yDbl) * ySize, (origin.zInt - tempCoor.zDbl) * sliceSize, 0);
                                            } else if (sliceDirection == 1) {
                                                tempCoor.setValues(x, slice + yDiffOrigin, y);
                                                tempCoor = xform.transformNative(tempCoor);
                                                temp = overlays[ctr].volume.getVoxelValueAtCoordinate((tempCoor.xDbl - origin.xInt) * xSize,
                                                        (origin.yInt - tempCoor.yDbl) * sliceSize, (origin.zInt - tempCoor.zDbl) * ySize, 0);
                                            } else if (sliceDirection == 2) {
                                                tempCoor.setValues(slice + xDiffOrigin, x, y);
                                                tempCoor = xform.transformNative(tempCoor);
                                                temp = overlays[ctr].volume.getVoxelValueAtCoordinate((tempCoor.xDbl - origin.xInt) * sliceSize,
                                                        (origin.yInt - tempCoor.yDbl) * xSize, (origin.zInt - tempCoor.zDbl) * ySize, 0);
                                            }
                                        } else {
                                            if (sliceDirection == 0) {
                                                temp = overlays[ctr].volume.getVoxelValueAtCoordinate((x - origin.xInt) * xSize,
                                                        (origin.yInt - y) * ySize, (origin.zInt - slice) * sliceSize,
                                                        usingTransform && isWorldTransformMode);
                                            } else if (sliceDirection == 1) {
                                                temp = overlays[ctr].volume.getVoxelValueAtCoordinate((x - origin.xInt) * xSize,
                                                        (origin.yInt - slice) * sliceSize, (origin.zInt - y) * ySize,
                                                        usingTransform && isWorldTransformMode);
                                            } else if (sliceDirection == 2) {
                                                temp = overlays[ctr].volume.getVoxelValueAtCoordinate((slice - origin.xInt) * sliceSize,
                                                        (origin.yInt - x) * xSize, (origin.zInt - y) * ySize,
                                                        usingTransform && isWorldTransformMode);
                                            }
                                        }
                                    } else {
                                        if (xform != null) {
                                            if (sliceDirection == 0) {
                                                temp = overlays[ctr].volume.getVoxelValueAtIndex(x, y, slice, 0, xform);
                                            } else if (sliceDirection == 1) {
                                                temp = overlays[ctr].volume.getVoxelValueAtIndex(x, slice, y, 0, xform);
                                            } else if (sliceDirection == 2) {
                                                temp = overlays[ctr].volume.getVoxelValueAtIndex(slice, x, y, 0, xform);
                                            }
                                        } else {
                                            if (sliceDirection == 0) {
                                                temp = overlays[ctr].volume.getVoxelValueAtIndex(x, y, slice,
                                                        usingTransform && isIndexTransformMode);
                                            } else if (sliceDirection == 1) {
                                                temp = overlays[ctr].volume.getVoxelValueAtIndex(x, slice, y,
                                                        usingTransform && isIndexTransformMode);
                                            } else if (sliceDirection == 2) {
                                                temp = overlays[ctr].volume.getVoxelValueAtIndex(slice, x, y,
                                                        usingTransform && isIndexTransformMode);
                                            }
                                        }
                                    }
                                } else {
                                    // millimetre mode: the overlay is sampled at the physical position of the voxel
                                    if (xform != null) {
                                        if (sliceDirection == 0) {
                                            tempCoor.setValues(x, y, slice + zDiffOrigin);
                                            tempCoor = xform.transformNative(tempCoor);
                                            // Millimetre positions are the index multiplied by the
                                            // voxel size, with no origin offset. Index 10 with a
                                            // 1.5 voxel size gives 15.
                                            temp = overlays[ctr].volume.getVoxelValueAtMM(tempCoor.xDbl * xSize, tempCoor.yDbl * ySize,
                                                    tempCoor.zDbl * sliceSize, 0);
                                        } else if (sliceDirection == 1) {
                                            tempCoor.setValues(x, slice + yDiffOrigin, y);
                                            tempCoor = xform.transformNative(tempCoor);
                                            temp = overlays[ctr].volume.getVoxelValueAtMM(tempCoor.xDbl * xSize, tempCoor.yDbl * sliceSize,
                                                    tempCoor.zDbl * ySize, 0);
                                        } else if (sliceDirection == 2) {
                                            tempCoor.setValues(slice + xDiffOrigin, x, y);
                                            tempCoor = xform.transformNative(tempCoor);
                                            temp = overlays[ctr].volume.getVoxelValueAtMM(tempCoor.xDbl * sliceSize, tempCoor.yDbl * xSize,
                                                    tempCoor.zDbl * ySize, 0);
                                        }
                                    } else if (sliceDirection == 0) {
                                        temp = overlays[ctr].volume.getVoxelValueAtMM(x * xSize, y * ySize, slice * sliceSize,
                                                usingTransform && useMMmodeTransform, transformNumMM);
                                    } else if (sliceDirection == 1) {
                                        temp = overlays[ctr].volume.getVoxelValueAtMM(x * xSize, slice * sliceSize, y * ySize,
                                                usingTransform && useMMmodeTransform, transformNumMM);
                                    } else if (sliceDirection == 2) {
                                        temp = overlays[ctr].volume.getVoxelValueAtMM(slice * sliceSize, x * xSize, y * ySize,
                                                usingTransform && useMMmodeTransform, transformNumMM);
                                    }
                                }

                                // logicals and ROIs are displayed according to different rules, so let's test for logical masks first
                                if (isLogical) {
                                    // A logical overlay marks a voxel only when it is fully opaque
                                    // (alpha 255), strictly above its minimum and not removed by
                                    // cluster rejection.
                                    if (parentViewer.passesClusterRejection(ctr, x, y, slice, sliceDirection)
                                            && ((!isNegative && temp > overlayScreenMin) || (isNegative && temp < overlayScreenMin))
                                            && alpha == 255) {
                                        // logical overlays add their hash codes, the sum is mapped to a colour below
                                        overlayMixerData[offset] += overlays[ctr].hashCode();
                                    }
                                } else {
                                    // if this ROI is below the threshold, then ignore it
                                    if ((!isNegative && temp < overlayScreenMin) || isNegative && temp > overlayScreenMin) {
                                        overlayRGBData[ctr][offset] = 0x00000000;
                                    }
                                    // pixels rejected by the cluster rejection are transparent
                                    else if (parentViewer.passesClusterRejection(ctr, x, y, slice, sliceDirection)) {
                                        // Values beyond the overlay maximum are opaque white.
                                        if ((!isNegative && temp > overlayScreenMax) || (isNegative && temp < overlayScreenMax)) {
                                            // white
                                            overlayRGBData[ctr][offset] = 0xffffffff;
                                        } else {
                                            // calculate alpha and intensity
                                            colour = (int) (((temp - overlayScreenMin) * overlayScreenRatio) + 0.5);
                                            // Unlike the base slice, the grey level is also copied
                                            // into the alpha byte, so brighter overlay voxels are
                                            // more opaque. A scaled value of 64 gives 0x40404040,
                                            // and a value exactly at the overlay minimum scales to
                                            // 0, which is fully transparent.
                                            colour = colour | colour << 8 | colour << 16 | colour << 24;
                                            overlayRGBData[ctr][offset] = colour;
                                        }
                                    } else {
                                        overlayRGBData[ctr][offset] = 0x00000000;
                                    }
                                } // non-logical overlay mask

                                // histogram colouring when the histogram is taken from this overlay
                                if (useHistogram && showHistogram && isHistogramOverlaySelected && histogramOverlayIndex == ctr) {
                                    // The mask test is repeated here because the base pass
                                    // computes inMaskArea only for statistics or the base-volume
                                    // histogram.
                                    if (hasCurrentROI) {
                                        if (sliceDirection == 0) {
                                            inMaskArea = parentViewer.getROIManager().isInside(x, y, slice,
                                                    parentViewer.getCurrentROI());
                                        } else if (sliceDirection == 1) {
                                            inMaskArea = parentViewer.getROIManager().isInside(x, slice, y,
                                                    parentViewer.getCurrentROI());
                                        } else {
                                            inMaskArea = parentViewer.getROIManager().isInside(slice, x, y,
                                                    parentViewer.getCurrentROI());
                                        }
                                    } else {
                                        inMaskArea = !hasCurrentROI;
                                    }

                                    added = false;
                                    // systematically roll back the roi colors array (from later to earlier arrays) to give priority
                                    // to later ROIs
                                    for (ctrH = 7; ctrH >= 0 && !added; ctrH--) {
                                        if (!inMaskArea && isHistogramUsingROI) {
                                            // if we are not in the mask area and we are displaying the histogram in the ROI, set
                                            // the color to transparent
                                            histogramData[offset] = 0x00000000;
                                        } else {
                                            // if both first ans second are selected correctly
                                            if (histogramFirsts[ctrH] != -1 && histogramSeconds[ctrH] != -1) {
                                                // if second is greater than first
                                                if (histogramSeconds[ctrH] > histogramFirsts[ctrH]) {
                                                    // if the temp voxel value is within the Mins and Maxes at opposite ends
                                                    if (temp >= histogramMins[histogramFirsts[ctrH]]
                                                            && temp <= histogramMaxs[histogramSeconds[ctrH]]) {
                                                        added = true;
                                                        histogramData[offset] = (roiColors[ctrH].getRGB() & 0x00ffffff)
                                                                | histogramAlpha;
                                                    }
                                                }
                                                // if first is greater than second
                                                else {
                                                    // if the temp voxel value is within the Mins and Maxes at opposite ends
                                                    if (temp >= histogramMins[histogramSeconds[ctrH]]
                                                            && temp <= histogramMaxs[histogramFirsts[ctrH]]) {
                                                        added = true;
                                                        histogramData[offset] = (roiColors[ctrH].getRGB() & 0x00ffffff)
                                                                | histogramAlpha;
                                                    }
                                                }
                                            }
                                            // if only first is selected
                                            else if (histogramFirsts[ctrH] != -1) {
                                                // if the voxel value is within the range of the min and max value for first
                                                if (temp >= histogramMins[histogramFirsts[ctrH]]
                                                        && temp <= histogramMaxs[histogramFirsts[ctrH]]) {
                                                    added = true;
                                                    histogramData[offset] = (roiColors[ctrH].getRGB() & 0x00ffffff)
                                                            | histogramAlpha;
                                                }
                                            }
                                        }
                                    }
                                    if (!added) {
                                        // the color never got added (no ROI colors were selected) make this pixel transparent (so
                                        // that we can see the base volume behind it)
                                        histogramData[offset] = 0x00000000;
                                    }
                                } // if overlay histo
                            } // for x
                        } // for y
                    }
                } // for all overlays

                // if we are showing at least one logical overlay, then we will remap our values using the logical manager
                if (hasLogicalOverlays) {
                    for (int y = 0; y < yDim; y++) {
                        offsetY = xDim * y;
                        for (int x = 0; x < xDim; x++) {
                            offset = offsetY + x;
                            // we only try to remap a value if we are currently in a masked area
                            int hashCode = overlayMixerData[offset];
                            // Zero means no visible logical overlay covered the voxel, so the
                            // voxel is left as zero.
                            if (hashCode != 0) {
                                // Maps the summed hash codes to one display colour. This must run
                                // after every overlay has been accumulated, because a partial sum
                                // would map to a different combination.
                                overlayMixerData[offset] = logicalManager.getColorOfVoxel(hashCode);
                            }
                        }
                    }
                }
            }

            if (updateTexture) {
                if (textureData != null) {
                    // apply the lookup table changes to the texture image (native size)
                    parentViewer.getBaseScreenVol().getLookupTableManager().getOp().filter(textureImage, textureImage);

                    // perform the shrink wrap algorithm on texture data for the surface
                    ShrinkWrap.doShrinkWrap(textureData, shrinkWrapper, xDim, yDim,
                            parentViewer.getBaseScreenVol().getLookupTableManager().getMinimumColor().getRGB() | 0xff000000, textureXdim);

                    // draw the overlay layers into the texture image
                    drawOverlays((Graphics2D) textureImage.getGraphics(), null);
                }
            }
        } catch (Exception ex) {
            // A failure part way through is only logged, so the buffers are left partly recomputed
            // for this slice.
            System.err.println("updateScreenSlice(): " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Set the ruler shape to be used when using the ruler tool.
     *
     * @param rulerShape the shape that we wish to use.
     */
    public void setRulerShape(LOIShape rulerShape) {
        this.rulerShape = rulerShape;
    }

    /**
     * Set the angle shape to be used when using the protractor tool
     *
     * @param angleShape the shape that we wish to use.
     */
    public void setAngleShape(LOIShape angleShape) {
        this.angleShape = angleShape;
    }
}
