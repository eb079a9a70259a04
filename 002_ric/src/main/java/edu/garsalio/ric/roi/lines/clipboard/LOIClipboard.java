package edu.garsalio.ric.roi.lines.clipboard;

import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;

/**
 * Holds the selected LOIs of all three orientations along with the managers they came from. Paste
 * can then rescale them by the ratio of source to target pixel sizes. It is empty until copy is
 * called, and reset empties it again.
 */
public class LOIClipboard {

    /**
     * Clones one linked chain of shapes onto a single slice of the pasting manager, scaled by
     * ratioX and ratioY, and adds the whole chain as one LOI. A null head pastes nothing. A
     * negative pasteColor keeps each link's own color.
     */
    private static void pasteShapes(final LOIShape shapes, final LOIManager pastingManager,
            final int pastingSlice, final double ratioX, final double ratioY, final int pasteColor) {
        if (shapes != null) {
            final LOIShape pastingShapes = new LOIShape(shapes, ratioX, ratioY);
            pastingShapes.setSlice(pastingSlice);
            pastingShapes.setSelectedState(false);
            pastingShapes.setListenerAndUser(pastingManager.getUser(), pastingManager.getListener());
            if (pasteColor >= 0) {
                pastingShapes.setColor(pasteColor);
            }

            LOIShape pastingShapesCurrent = pastingShapes;
            LOIShape currentLOI = shapes;
            // Every link gets a new LOIShape, so the pasted chain is built from new objects rather
            // than the copied ones.
            while (currentLOI.getNext() != null) {
                final LOIShape tempLOI = new LOIShape(currentLOI.getNext(), ratioX, ratioY);
                tempLOI.setSlice(pastingSlice);
                tempLOI.setSelectedState(false);
                tempLOI.setListenerAndUser(pastingManager.getUser(), pastingManager.getListener());
                pastingShapesCurrent.setNext(tempLOI);
                pastingShapesCurrent = pastingShapesCurrent.getNext();
                if (pasteColor >= 0) {
                    pastingShapesCurrent.setColor(pasteColor);
                }
                currentLOI = currentLOI.getNext();
            }
            pastingManager.addLOI(pastingShapes);
        }
    }

    /** Axial lines of interest. */
    private LOIShape[] axialShapes;
    /** The axial manager that was copied. */
    private LOIManager axialManagerCopied;
    /** Coronal lines of interest. */
    private LOIShape[] coronalShapes;
    /** The coronal manager that was copied. */
    private LOIManager coronalManagerCopied;
    /** Sagittal lines of interest. */
    private LOIShape[] sagittalShapes;
    /** The sagittal manager that was copied. */
    private LOIManager sagittalManagerCopied;

    /** Was this in the VOI mode? */
    private boolean isVOIMode;
    /** The slice direction of the copy. */
    private int copiedSliceDirection;
    /** The slice number of the copy. */
    private int copiedSliceNum;
    /** The color for pasted shapes, or -1 to keep the copied color. */
    private int pasteColor;

    public LOIClipboard() {
    }

    /**
     * Check to see if the clipboard has contents.
     * 
     * @return True if there is something to paste
     */
    public boolean canPaste() {
        return hasContents();
    }

    /**
     * Copy the current shapes.
     * 
     * @param axial The current axial manager on the mask panel
     * @param coronal The current coronal manager on the mask panel
     * @param sagittal The current sagittial manager on the mask panel
     * @param voiMode If this was in the VOI mode or not
     */
    public void copy(final LOIManager axial, final LOIManager coronal,
            final LOIManager sagittal, final boolean voiMode) {
        // The source managers are kept, not just their shapes, because paste reads their pixel
        // sizes at paste time to build the scale ratios.
        axialManagerCopied = axial;
        coronalManagerCopied = coronal;
        sagittalManagerCopied = sagittal;
        axialShapes = axial.getAllSelectedClone();
        coronalShapes = coronal.getAllSelectedClone();
        sagittalShapes = sagittal.getAllSelectedClone();
        // Slice direction and number are taken from the axial manager only. Non-VOI paste uses
        // them to pick one slice from one orientation.
        copiedSliceDirection = axial.getMainSliceDirection();
        copiedSliceNum = axial.getMainSliceNumber();
        isVOIMode = voiMode;
    }

    /**
     * Return a bit mask of all copied LOI colors.
     * 
     * @return The copy mask
     */
    public long getCopyMask() {
        // Bit n is set when color index n occurs in any copied link. For example, colors 0 and 3
        // give 1001 in binary, which is 9. Java masks a long shift count to six bits, so index 64
        // sets the same bit as 0.
        long copyMask = 0;

        if (axialShapes != null) {
            for (final LOIShape axialShape : axialShapes) {
                LOIShape currentLOI = axialShape;
                while (currentLOI != null) {
                    copyMask |= (1L << currentLOI.getColor());
                    currentLOI = currentLOI.getNext();
                }
            }
        }
        if (coronalShapes != null) {
            for (final LOIShape coronalShape : coronalShapes) {
                LOIShape currentLOI = coronalShape;
                while (currentLOI != null) {
                    copyMask |= (1L << currentLOI.getColor());
                    currentLOI = currentLOI.getNext();
                }
            }
        }
        if (sagittalShapes != null) {
            for (final LOIShape sagittalShape : sagittalShapes) {
                LOIShape currentLOI = sagittalShape;
                while (currentLOI != null) {
                    copyMask |= (1L << currentLOI.getColor());
                    currentLOI = currentLOI.getNext();
                }
            }
        }
        return copyMask;
    }

    /**
     * Do we have things to paste?
     *
     * @return Shapes that have been copied
     */
    public boolean hasContents() {
        // Only the axial array is tested; copy sets all three arrays together and reset clears all
        // three.
        return axialShapes != null;
    }

    /**
     * Paste the previously copied LOI.
     *
     * @param axial The current axial manager on the mask panel
     * @param coronal The current coronal manager on the mask panel
     * @param sagittal The current sagittial manager on the mask panel
     */
    public void paste(final LOIManager axial, final LOIManager coronal, final LOIManager sagittal) {
        if (isVOIMode) {
            // Ratio is source over target pixel size. For example, 2.0 over 1.0 gives 2, so
            // coordinates double when moving to the finer grid.
            final double ratioX = axialManagerCopied.getXSize() / axial.getXSize();
            final double ratioY = axialManagerCopied.getYSize() / axial.getYSize();
            // The through-plane pixel size is taken as the coronal Y size.
            final double ratioZ = coronalManagerCopied.getYSize() / coronal.getYSize();
            int sliceToPaste;

            // In VOI mode every copied slice of every orientation is pasted. Each slice index is
            // scaled by the ratio of the through-plane axis, so index 10 with ratioZ 0.5 lands on
            // slice 5. Slices at or past the target's count are dropped.
            for (int ctr = 0; ctr < axialShapes.length; ctr++) {
                sliceToPaste = (int) Math.round(ctr * ratioZ);
                if (sliceToPaste < axial.getSlices()) {
                    pasteShapes(axialShapes[ctr], axial, sliceToPaste, ratioX, ratioY, pasteColor);
                }
            }
            for (int ctr = 0; ctr < coronalShapes.length; ctr++) {
                sliceToPaste = (int) Math.round(ctr * ratioY);
                if (sliceToPaste < coronal.getSlices()) {
                    pasteShapes(coronalShapes[ctr], coronal, sliceToPaste, ratioX, ratioZ, pasteColor);
                }
            }
            for (int ctr = 0; ctr < sagittalShapes.length; ctr++) {
                sliceToPaste = (int) Math.round(ctr * ratioX);
                if (sliceToPaste < sagittal.getSlices()) {
                    pasteShapes(sagittalShapes[ctr], sagittal, sliceToPaste, ratioY, ratioZ, pasteColor);
                }
            }
        } else {
            // Outside VOI mode only the one slice shown at copy time is pasted, onto the slice now
            // shown in the current main orientation. Only in-plane X and Y are rescaled.
            final int pastingSliceDirection = axial.getMainSliceDirection();
            final int pastingSliceNum = axial.getMainSliceNumber();
            double copiedX;
            double copiedY;
            LOIShape[] shapes = null;
            // 0 = axial, 1 = coronal, otherwise sagittal
            if (copiedSliceDirection == 0) {
                shapes = axialShapes;
                copiedX = axialManagerCopied.getXSize();
                copiedY = axialManagerCopied.getYSize();
            } else if (copiedSliceDirection == 1) {
                shapes = coronalShapes;
                copiedX = coronalManagerCopied.getXSize();
                copiedY = coronalManagerCopied.getYSize();
            } else {
                shapes = sagittalShapes;
                copiedX = sagittalManagerCopied.getXSize();
                copiedY = sagittalManagerCopied.getYSize();
            }

            LOIManager manager = null;
            double pasteX;
            double pasteY;
            if (pastingSliceDirection == 0) {
                manager = axial;
                pasteX = axial.getXSize();
                pasteY = axial.getYSize();
            } else if (pastingSliceDirection == 1) {
                manager = coronal;
                pasteX = coronal.getXSize();
                pasteY = coronal.getYSize();
            } else {
                manager = sagittal;
                pasteX = sagittal.getXSize();
                pasteY = sagittal.getYSize();
            }

            pasteShapes(shapes[copiedSliceNum], manager,
                    pastingSliceNum, copiedX / pasteX, copiedY / pasteY, pasteColor);
        }
    }

    /**
     * Reset this clipboard.
     */
    public void reset() {
        // The managers are left in place; only the shape arrays decide whether there is anything
        // to paste.
        sagittalShapes = null;
        coronalShapes = null;
        axialShapes = null;
    }

    /**
     * Set the paste color.
     * 
     * @param aColor The color to set for the pasted shape
     */
    public void setPasteColor(final int aColor) {
        // Until either setter is called, pasteColor is 0, so pasted shapes take color 0 rather
        // than keeping their own.
        pasteColor = aColor;
    }

    /**
     * Set the paste color to match the color in the copied shape.
     */
    public void setPasteColorAsCopyColor() {
        // -1 is the sentinel that pasteShapes tests with pasteColor >= 0.
        pasteColor = -1;
    }
}
