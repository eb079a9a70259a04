package edu.garsalio.ric.roi.lines.manager;

import edu.garsalio.ric.roi.Line;
import edu.garsalio.ric.roi.ShapesManager;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * A <code>LOIManager</code> holds <code>LOI</code>s for all slices and colors
 * of an image.
 */
public class LOIManager implements ShapesManager {

    private boolean hasRedo;
    private boolean hasUndo;
    private boolean isDirty;
    private boolean isUsed;

    private final LineListener listener;
    private final LineUser user;
    private final LOIShape shapes[], undoShapes[];
    private final int sliceDirection, numSlices;

    /** The size of the header used for reading/writing this information */
    public static final int LOI_HEADER_SIZE = 4;

    /** The header to use for reading/writing this information */
    public static final short LOI_HEADER = -9999;

    /**
     * Creates new <code>LOIManager</code> object.
     *
     * @param aSLICE_NUM     The number of slices in the image with which
     *                       this manager is associated.
     * @param aSLICE_DIRECTION The slice direction of the image with which
     *                       this manager is associated.
     * @param aPROCESSOR     The <code>LineListener</code> for which callback
     *                       methods should be called if the list for this
     *                       manager changes state.
     * @param aLINE_USR      The <code>LineUser</code> for which line
     *                       information is being managed.
     */
    public LOIManager(final int aSLICE_NUM, final int aSLICE_DIRECTION,
                      final LineListener aPROCESSOR, final LineUser aLINE_USR) {
        numSlices = aSLICE_NUM;
        sliceDirection = aSLICE_DIRECTION;
        listener = aPROCESSOR;
        user = aLINE_USR;

        // Both arrays are indexed by slice number, 0..numSlices-1. Each entry is the head of that
        // slice's linked list, or null when the slice is empty.
        shapes = new LOIShape[numSlices];
        undoShapes = new LOIShape[numSlices];
    }

    /**
     * Append a shape <code>aLOI</code> to this manager, storing an undo copy
     * of the current state first.
     */
    public void addLOI(final LOIShape aLOI) { addLOI(aLOI, true); }

    /**
     * Append a shape <code>aLOI</code> to this manager, making use of the
     * previous undo shapes if <code>aSTORE_UNDO</code> was set <code>false</code>.
     */
    public void addLOI(final LOIShape aLOI, final boolean aSTORE_UNDO) {
        addLOI(aLOI, aSTORE_UNDO, false);
    }

    public void addLOI(final LOIShape aLOI, final boolean aSTORE_UNDO,
                       final boolean aNOTIFY) {

        // The slice direction is set before the shape is linked in, so every stored shape carries
        // this manager's direction.
        aLOI.setSliceDirection(sliceDirection);

        //First, save the current state in the undo shapes if needed
        if (aSTORE_UNDO) {
            // The snapshot is taken before the shape is linked in, so undo removes it.
            storeUndoCopy();
            hasUndo = true;
            hasRedo = false;
        }

        //Now, to add the shape where it belongs
        final int SLICE = aLOI.getSliceNum();
        // New shapes go at the tail, which keeps the order they were added in. getSliceNum must
        // lie in 0..numSlices-1, or the array access throws.
        if (shapes[SLICE] == null) { shapes[SLICE] = aLOI; }
        else {
            LOIShape current = shapes[SLICE];
            while (current.getNext() != null) { current = current.getNext(); }
            current.setNext(aLOI);
        }

        // This notification has no null check, so aNOTIFY needs a listener.
        if (aNOTIFY) { listener.shapeAdded(aLOI); }
        isDirty = true;
        isUsed = true;
    }

    @Override
    public Shape addShape(final Shape aSHAPE, final int aSLICE, final int aGROUP) {
        return addShape(aSHAPE, aSLICE, aGROUP, true);
    }

    /** Deletes all selected <code>LOI</code>s regardless of slice. */
    public void clearSelectedLOIs() {
        //First, save the current state in the undo shapes
        storeUndoCopy();
        hasUndo = true;
        hasRedo = false;

        //We just need to delete any line of interest that is currently selected
        for (int ctr = 0; ctr < numSlices; ctr++) {
            LOIShape currentLOI = shapes[ctr];
            while (currentLOI != null) {
                // Removing while iterating relies on removeLOI leaving the removed node's own next
                // link intact, so the walk continues from it. Each removal also fires shapeDeleted
                // before the final selection notice.
                if (currentLOI.isSelected()) { removeLOI(currentLOI); }
                currentLOI = currentLOI.getNext();
            }
        }
        isDirty = true;

        //Yeah, we even have a listener
        if (listener != null) { listener.shapeSelectionChanged(); }
    }

    /** Deletes all selected <code>LOI</code>s for slice <code>slice</code>. */
    public void clearSelectedLOIsInSlice(final int slice) {
        //First, save the current state in the undo shapes
        storeUndoCopy();
        hasUndo = true;
        hasRedo = false;

        //We just need to delete any line of interest that is currently selected
        LOIShape currentLOI = shapes[slice];
        while (currentLOI != null) {
            // Same walk as clearSelectedLOIs: the removed node's next link is still used to go on.
            if (currentLOI.isSelected()) { removeLOI(currentLOI); }
            currentLOI = currentLOI.getNext();
        }
        isDirty = true;

        //Yeah, we even have a listener
        if (listener != null) { listener.shapeSelectionChanged(); }
    }

    /**
     * Returns whether or not this <code>LOIManager</code> contains the
     * specified line of interest <code>LOI</code>.
     */
    public boolean containsLOI(final LOIShape loi) {
        final int SLICE = loi.getSliceNum();
        LOIShape currentLOI = shapes[SLICE];
        while (currentLOI != null) {
            if (currentLOI == loi) return true;
            currentLOI = currentLOI.getNext();
        }
        return false;
    }

    /**
     * Compute the convex hull of this line.
     *
     * @param aLINE The line to compute the convex hull of.
     */
    public void convexHull(final LOIShape aLINE) {
        // The snapshot is taken before the hull replaces the line's points, so undo restores the
        // original.
        storeUndoCopy();
        hasUndo = true;
        hasRedo = false;

        aLINE.convexHull();
        isDirty = true;
        isUsed = true;
    }

    /**
     * Delete a specific LOI.
     *
     * @param aLINE LOI to be deleted.
     */
    public void deleteLine(final LOIShape aLINE) {
        //First, save the current state in the undo shapes
        storeUndoCopy();
        hasUndo = true;
        hasRedo = false;

        removeLOI(aLINE, true);
        isDirty = true;
        isUsed = true;
    }

    /** Deselects all lines of interest in this manager. */
    public void deselectAll() {
        for (int ctr = 0; ctr < numSlices; ctr++) {
            LOIShape currentLOI = shapes[ctr];
            while (currentLOI != null) {
                currentLOI.setSelectedState(false);
                currentLOI = currentLOI.getNext();
            }
        }
    }

    /**
     * Finds all <code>LOI</code>s in this manager that are contained
     * withing the bounding rectangle <code>bounds</code> for slice
     * <code>slice</code> only.
     *
     * @return A vector of all <code>LOI</code>s in this manager that
     *         are contained within the bounding rectangle for slice
     *         <code>slice</code>.
     */
    public Vector<LOIShape> findAllLOIsWithinBounds(final Rectangle bounds, final int slice) {
        Vector<LOIShape> lois = new Vector<>();
        LOIShape currentLOI = shapes[slice];
        while (currentLOI != null) {
            // Only shapes whose bounds lie entirely inside bounds are returned. An empty Vector,
            // not null, is returned when none match.
            if (bounds.contains(currentLOI.getBounds())) lois.add(currentLOI);
            currentLOI = currentLOI.getNext();
        }

        return lois;
    }

    /**
     * Return the <code>LOI</code>s in this manager, grouped by slice.
     *
     * @return All <code>LOI</code>s in this manager.
     */
    public LOIShape[][] getAll() {
        LOIShape returningLOIs[][] = new LOIShape[numSlices][];
        for (int ctr = 0; ctr < numSlices; ctr++) {
            returningLOIs[ctr] = getAllInSlice(ctr);
        }
        return returningLOIs;
    }

    /**
     * Returns a <code>String</code> that lists the labels of all
     * <code>LOI</code>s of a particular color in this list.
     *
     * @param aCOLOR The color index to check.
     * @return A <code>String</code> containing the labels of all
     *         <code>LOI</code>s of a particular color where each label
     *         is followed by <code>"&lt;br&gt;"</code>.
     */
    public String getAllLabelsForColor(final int aCOLOR) {
        StringBuffer sb = new StringBuffer("");
        for (int ctr = 0; ctr < numSlices; ctr++) {
            LOIShape current = shapes[ctr];
            while (current != null) {
                if (current.getColor() == aCOLOR) {
                    // Every label, including the last, is followed by "<br>". The result is an
                    // empty string when no shape has this color.
                    sb.append(current.getLabel(true)).append("<br>");
                }
                current = current.getNext();
            }
        }
        return sb.toString();
    }

    /**
     * Returns a list of all selected <code>LOI</code>s. Each selected
     * <code>LOI</code> is counted only once.
     *
     * @return A list of all selected <code>LOI</code>s, or <code>null</code>
     *         if none are selected.
     */
    public LOIShape[] getAllSelected() {
        int ctr, count = 0;
        LOIShape returningLOIs[][] = new LOIShape[numSlices][];
        //Find how many LOIs are selected
        for (ctr = 0; ctr < numSlices; ctr++) {
            returningLOIs[ctr] = getAllSelectedInSlice(ctr);
            if (returningLOIs[ctr] != null) { count += returningLOIs[ctr].length; }
        }

        //Now, create the array of LOIShapes to return and transfer everything to this array
        LOIShape allSelected[] = null;
        // Returns null rather than an empty array when nothing is selected. Order is by slice,
        // then by list order.
        if (count > 0) {
            allSelected = new LOIShape[count];
            int index = 0;
            for (ctr = 0; ctr < numSlices; ctr++) {
                if (returningLOIs[ctr] != null) {
                    for (int ctrInner = 0; ctrInner < returningLOIs[ctr].length; ctrInner++) {
                        allSelected[index++] = returningLOIs[ctr][ctrInner];
                    }
                }
            }
        }

        return allSelected;
    }

    /**
     * Returns a list containing clones of all selected LOIs. Each selected LOI
     * is counted only once.
     *
     * @return A list containing all selected LOIs.
     */
    public LOIShape[] getAllSelectedClone() {
        // One entry per slice, each the head of a linked chain of copies. The entry is null for
        // slices with no selected shapes.
        LOIShape allSelected[] = new LOIShape[numSlices];
        for (int ctr = 0; ctr < numSlices; ctr++) {
            allSelected[ctr] = getAllSelectedCloneInSlice(ctr);
        }
        return allSelected;
    }

    /**
     * Returns a list of all selected <code>LOI</code>s for slice
     * <code>aSlice</code>.
     *
     * @return A list of all selected <code>LOI</code>s for slice
     *         <code>aSlice</code>, or <code>null</code> if none are selected.
     */
    public LOIShape[] getAllSelectedInSlice(final int aSLICE) {
        LOIShape returningLOIs[] = null;

        //First count how many are selected
        int num = 0;
        LOIShape currentLOI = shapes[aSLICE];
        while (currentLOI != null) {
            if (currentLOI.isSelected()) num++;
            currentLOI = currentLOI.getNext();
        }

        //Now, insert those LOIs into the list to return
        if (num > 0) {
            int ctr = 0;
            returningLOIs = new LOIShape[num];
            currentLOI = shapes[aSLICE];
            while (currentLOI != null) {
                if (currentLOI.isSelected()) { returningLOIs[ctr++] = currentLOI; }
                currentLOI = currentLOI.getNext();
            }
        }

        return returningLOIs;
    }

    /**
     * Returns the number of shapes in aSlice of type aGroup.
     *
     * @param aSLICE The slice to get the count for.
     * @param aGROUP The group to get the count for.
     * @return The count of shapes that are in slice aSLICE and of type aGroup.
     */
    public int getCount(final int aSLICE, final int aGROUP) {
        int num = 0;
        LOIShape current = shapes[aSLICE];
        while (current != null) {
            // The group is matched against the shape's color.
            if (current.getColor() == aGROUP) { num++; }
            current = current.getNext();
        }
        return num;
    }

    /**
     * @return the LOIManager's shapes in the format for saving to the disk.
     */
    public byte[] getData() {
        // With no shapes there is nothing to write, and the method returns null rather than an
        // empty array.
        if (!hasShapes()) { return null; }

        ByteBuffer buffer = null;
        try {
            // each LOI needs 3 shorts plus two times the number of its points
            int count = 0;
            for (LOIShape shape : shapes) {
                LOIShape currentLOI = shape;
                while (currentLOI != null) {
                    // Each record is 3 shorts (header, slice, flags) plus an x and a y per point.
                    // A 4-point line takes 11 shorts, or 22 bytes. The buffer is sized exactly, so
                    // every point written below must be counted here.
                    count += currentLOI.getNumPoints() * 2 + 3;
                    currentLOI = currentLOI.getNext();
                }
            }
            // A write past this exact size throws. The catch below logs it and returns the partly
            // filled array.
            buffer = ByteBuffer.allocate(count * Short.BYTES);

            double[] segment = new double[4];
            for (LOIShape shape : shapes) {
                LOIShape currentLOI = shape;
                while (currentLOI != null) {
                    buffer.putShort(LOI_HEADER);
                    buffer.putShort((short) currentLOI.getSliceNum());
                    // Record layout: LOI_HEADER, slice, then a flags word whose low byte is the
                    // color, 0x100 marks a closed line and 0x200 a point of interest. Color 3 on a
                    // closed line gives 0x103 = 259. A color above 0xFF would run into the flag
                    // bits, and putData reads back only the low byte.
                    int color = currentLOI.getColor() | (currentLOI.isClosed() ? 0x100 : 0) | (currentLOI.isPOI() ? 0x200 : 0);
                    buffer.putShort((short) color);

                    if (!currentLOI.isPOI()) {
                        PathIterator it = currentLOI.getPathIterator(null);
                        while (!it.isDone()) {
                            boolean closed = it.currentSegment(segment) == PathIterator.SEG_CLOSE;
                            if (!closed) {
                                // Coordinates are stored as shorts. The cast drops the fraction
                                // (12.7 is stored as 12) and wraps values outside -32768..32767.
                                // SEG_CLOSE segments carry no point and are skipped; the flags
                                // word records closure instead.
                                buffer.putShort((short) segment[0]);
                                buffer.putShort((short) segment[1]);
                            }
                            it.next();
                        }
                    } else {
                        // A point of interest is written as its start point only, so its record is
                        // 5 shorts.
                        Point startPoint = currentLOI.getStartPoint();
                        buffer.putShort((short) startPoint.x);
                        buffer.putShort((short) startPoint.y);
                    }
                    currentLOI = currentLOI.getNext();
                }
            }
        } catch (Exception ex) {
            AppLogger.error(ex);
        }

        return buffer.array();
    }

    public LOIShape getFirstShape(final int color) {
        for (LOIShape shape : shapes) {
            LOIShape currentLOI = shape;
            while (currentLOI != null) {
                if (color == currentLOI.getColor()) {
                    // we have our first shape of the desired group
                    return currentLOI;
                }
                currentLOI = currentLOI.getNext();
            }
        }

        return null;
    }

    @Override
    public int getMainSliceDirection() { return user.getSliceDirection(); }

    @Override
    public int getMainSliceNumber() { return user.getSliceNumber(); }

    public LOIShape getNextShape(final int startSlice, final LOIShape shape) {
        int foundIndex = -1;
        for (int ctr = 0; ctr < shapes.length; ctr++) {
            LOIShape currentLOI = shapes[ctr];
            while (currentLOI != null) {
                // foundIndex serves only as a found flag. The search covers later nodes in the
                // same slice and then later slices, in order. It returns null when shape is the
                // last of its color or is not in the manager.
                if (foundIndex != -1 && shape.getColor() == currentLOI.getColor()) {
                    // we have passed the desired shape and we have found the next shape of the desired group
                    return currentLOI;
                }
                if (currentLOI == shape) { foundIndex = ctr; }
                currentLOI = currentLOI.getNext();
            }
        }

        return null;
    }

    @Override
    public List<Line> getUsedLines() {
        List<Line> lines = new ArrayList<>();
        for (int ctr = 0; ctr < numSlices; ctr++) {
            LOIShape[] shapes = getAllInSlice(ctr);
            if (CollectionUtilities.isNotEmpty(shapes)) {
                for (LOIShape shape : shapes) { lines.add(shape); }
            }
        }
        return lines;
    }

    @Override
    public List<Line> getSelectedLines() {
        List<Line> lines = new ArrayList<>();
        for (int ctr = 0; ctr < numSlices; ctr++) {
            LOIShape[] shapes = getAllSelectedInSlice(ctr);
            if (CollectionUtilities.isNotEmpty(shapes)) {
                for (LOIShape shape : shapes) { lines.add(shape); }
            }
        }
        return lines;
    }

    /**
     * Returns the shape for slice <code>slice</code>.
     *
     * @param slice The slice to return the shape for.
     * @return The shape for slice <code>slice</code>.
     */
    public LOIShape getShape(final int slice) {
        // Out-of-range slices give null here. hasShapes(int) and the other per-slice methods index
        // the array directly and throw instead.
        if (slice >= 0 && slice < shapes.length) {
            return shapes[slice];
        } else {
            return null;
        }
    }

    /**
     * Returns the list of all shapes in aSlice of aGroup.
     *
     * @param aSLICE The slice to retrieve the list of shapes for.
     * @param aGROUP The group to get the list of shapes for.
     * @return The list of all shapes in aSlice of aGroup.
     */
    public Shape[] getShapes(final int aSLICE, final int aGROUP) {
        Shape shapesToReturn[] = null;

        int num = getCount(aSLICE, aGROUP);
        if (num > 0) {
            shapesToReturn = new Shape[num];
            int ctr = 0;

            LOIShape current = shapes[aSLICE];
            while (current != null) {
                if (current.getColor() == aGROUP) { shapesToReturn[ctr++] = current; }
                current = current.getNext();
            }
        }

        return shapesToReturn;
    }

    @Override
    public int getSlices() { return numSlices; }

    public LineListener getListener() { return listener; }

    /** @return The <code>LineUser</code> for which this manager manages lines. */
    public LineUser getUser() { return user; }

    /** @return The x-size of the image for which this manager manages lines. */
    public double getXSize() { return user.getXSize(sliceDirection); }

    /** @return The y-size of the image for which this manager manages lines. */
    public double getYSize() { return user.getYSize(sliceDirection); }

    /**
     * Returns whether or not any <code>LOI</code>s in this list have a name.
     * Names are considered labels for the <code>LOI</code>s.
     *
     * @return <code>true</code> if at least one <code>LOI</code> in this list
     *         has a name.
     */
    public boolean hasLabels() {
        LOIShape current;
        for (int ctr = 0; ctr < numSlices; ctr++) {
            current = shapes[ctr];
            while (current != null) {
                // A name of only whitespace does not count as a label.
                if (StringUtils.isNotBlank(current.getName())) { return true; }
                current = current.getNext();
            }
        }

        return false;
    }

    /**
     * @return <code>true</code> if a LOI change has been "undone" and can be
     *         redone.
     */
    public boolean hasRedo() { return hasRedo; }

    /**
     * Returns whether or not this list of <code>LOIShape</code>s has any shapes
     * selected.
     *
     * @return <code>false</code> if all shapes in this list are unselected.
     */
    public boolean hasSelectedShapes() {
        LOIShape currentLOI;
        for (int ctr = 0; ctr < numSlices; ctr++) {
            currentLOI = shapes[ctr];
            while (currentLOI != null) {
                if (currentLOI.isSelected()) { return true; }
                currentLOI = currentLOI.getNext();
            }
        }

        return false;
    }

    /** @return <code>true</code> if this manager has a least one shape. */
    public boolean hasShapes() {
        for (LOIShape shape : shapes) {
            if (shape != null) { return true; }
        }

        return false;
    }

    /**
     * @param aSLICE Slice to check for a line of interest.
     * @return {@code true} if there is at least one line of interest associated
     *         with the specified slice.
     */
    public boolean hasShapes(final int aSLICE) { return shapes[aSLICE] != null; }

    /**
     * @return <code>true</code> if a LOI change can be undone.
     */
    public boolean hasUndo() { return hasUndo; }

    /** @return <code>true</code> if the LOI array has state changes. */
    public boolean isDirty() { return isDirty; }

    /**
     * @return <code>true</code> once any <code>LOI</code> has been added to or
     *         changed in this list. Unlike <code>hasShapes()</code>, this stays
     *         <code>true</code> even if no <code>LOI</code>s remain.
     */
    public boolean isUsed() { return isUsed; }

    /**
     * Unlike the other notifications in this class, this one has no null check and needs a
     * listener.
     */
    public void notifySelectionChanged() { listener.shapeSelectionChanged(); }

    /**
     * Takes the image line data and creates LOIs from it.
     * @param someData the image line data to convert to LOIs
     */
    public void putData(final byte[] someData) {
        GeneralPath path = null;
        int slice = 0, color = 0;
        boolean isClosed = false;
        short current = 0;

        ByteBuffer buffer = ByteBuffer.wrap(someData);

        try {
            while (buffer.hasRemaining()) {
                current = buffer.getShort();
                // Any short equal to LOI_HEADER ends the previous record and starts a new one. The
                // first short of the data has to be a header, because path is still null until one
                // is seen.
                if (current == LOI_HEADER) { //We are starting a new line of interest
                    if (path == null) { path = new GeneralPath(); }
                    else {
                        //We are starting a new line, so we have to wrap up the last one
                        LOIShape aShape = null;

                        if (isClosed) { path.closePath(); }
                        aShape = new LOIShape(path.getPathIterator(null), slice, color,
                                              listener, user);
                        // Each loaded shape goes through addLOI with undo storage, so the undo
                        // copy ends up holding the state before the last shape was added.
                        addLOI(aShape);

                        path = new GeneralPath();
                    }
                    slice = buffer.getShort();
                    short temp = buffer.getShort();
                    // Only the low byte is the color. Bit 8 (0x100 in getData) is the closed flag.
                    color = 0xFF & temp;
                    isClosed = (temp >>> 8 & 1) == 1;

                    // The first point after the header starts the path. Every following pair until
                    // the next header becomes a lineTo.
                    path.moveTo(buffer.getShort(), buffer.getShort());
                }
                else { path.lineTo(current, buffer.getShort()); }
            }

            //We have reached the end of the buffer. Time to finish the current line
            LOIShape aShape = null;

            // If the data is empty, path is still null here. The resulting exception is logged and
            // nothing is added.
            if (isClosed) { path.closePath(); }
            aShape = new LOIShape(path.getPathIterator(null), slice, color,
                                  listener, user);
            addLOI(aShape);
        } catch (Exception ex) {
            AppLogger.error(ex);
        }
    }

    /**
     * Returns the number of lines there are  in this set of data.
     * @param someData the image line data to count the lines of
     * @return the number of lines there are  in this set of data
     */
    public static int countData(final byte[] someData) {
        GeneralPath path = null;
        boolean isClosed = false;
        short current = 0;
        int count = 0;

        ByteBuffer buffer = ByteBuffer.wrap(someData);

        try {
            while (buffer.hasRemaining()) {
                current = buffer.getShort();
                if (current == LOI_HEADER) { //We are starting a new line of interest
                    if (path == null) { path = new GeneralPath(); }
                    else {
                        //We are starting a new line, so we have to wrap up the last one
                        if (isClosed) { path.closePath(); }
                        count++;

                        path = new GeneralPath();
                    }
                    // This parse must stay in step with putData and getData. The slice is read
                    // only to skip it, and the count rises once per header-started record.
                    buffer.getShort();
                    short temp = buffer.getShort();
                    isClosed = (temp >>> 8 & 1) == 1;

                    path.moveTo(buffer.getShort(), buffer.getShort());
                }
                else { path.lineTo(current, buffer.getShort()); }
            }

            //We have reached the end of the buffer. Time to finish the current line
            if (isClosed) { path.closePath(); }
            count++;
        } catch (Exception ex) {
            AppLogger.error(ex);
        }

        return count;
    }

    /**
     * Redo the last undone change made to the LOI array
     */
    public void redoLOI() {
        hasUndo = true;
        hasRedo = false;
        // Keep references to the current undo chains before storeUndoCopy overwrites undoShapes
        // with copies of the live shapes. The saved chains then become the live ones. Undo and
        // redo therefore perform the same swap and differ only in the flags they set, which gives
        // one level of history.
        final LOIShape[] oldUndoShapes = new LOIShape[numSlices];
        for (int ctr = 0; ctr < numSlices; ctr++) { oldUndoShapes[ctr] = undoShapes[ctr]; }
        storeUndoCopy();
        for (int ctr = 0; ctr < numSlices; ctr++) { shapes[ctr] = oldUndoShapes[ctr]; }
        isDirty = true;

        //Now, clear the currently selected LOIs so we don't see a displaced one
        deselectAll();
        if (listener != null) { listener.shapeSelectionChanged(); }

        //We just changed where all the LOIs are located, so we need to let the
        // user know so that it can redraw them
        if (user != null) { user.updateAllLines(); }
    }

    /**
     * Remove a shape <code>aLOI</code> from this manager's "shapes" array.
     *
     * @param aLOI   The <code>LOIShape</code> to remove from this manager.
     * @param aNOTIFY Whether the listener should be notified that a line of
     *               interest was deleted.
     */
    public void removeLOI(final LOIShape aLOI, final boolean aNOTIFY) {
        // aLOI must carry the slice it was added under, because only that slice's list is
        // searched.
        final int SLICE = aLOI.getSliceNum();
        LOIShape previousLOI = null;
        LOIShape currentLOI = shapes[SLICE];
        while (currentLOI != null) {
            if (currentLOI == aLOI) {
                // Shapes in a slice form a singly linked list headed by shapes[slice]. Unlinking
                // the head moves the head to the next node. The walk continues after a match, and
                // the listener is notified even when aLOI was not found.
                if (previousLOI != null) { previousLOI.setNext(currentLOI.getNext()); }
                else { shapes[SLICE] = currentLOI.getNext(); }
            }
            previousLOI = currentLOI;
            currentLOI = currentLOI.getNext();
        }
        isDirty = true;

        //Yeah, we even have a listener
        if (aNOTIFY && listener != null) { listener.shapeDeleted(aLOI); }
    }

    /**
     * Removes a shape from the list if it can be handled.
     *
     * @param aShape The shape to remove.
     */
    public void removeShape(final Shape aShape) {
        // Shapes of any other type are ignored.
        if (aShape instanceof LOIShape) { removeLOI((LOIShape) aShape); }
    }

    /** Clears this <code>LOIManager</code> object's clipboards. */
    public void resetClipboards() {
        hasRedo = false;
        hasUndo = false;
    }

    /** Select all lines of interest in this manager. */
    public void selectAll() {
        for (int ctr = 0; ctr < numSlices; ctr++) {
            LOIShape currentLOI = shapes[ctr];
            while (currentLOI != null) {
                currentLOI.setSelectedState(true);
                currentLOI = currentLOI.getNext();
            }
        }
    }

    public void setDirty(final boolean dirty) { isDirty = dirty; }

    /**
     * Smooth this line.
     *
     * @param aLINE The line to smooth.
     */
    public void smoothLine(final LOIShape aLINE) {
        // The snapshot is taken before smoothing, so undo restores the unsmoothed line.
        storeUndoCopy();
        hasUndo = true;
        hasRedo = false;

        aLINE.smooth();
        isDirty = true;
        isUsed = true;
    }

    /**
     * Store an undo copy of all shapes in the undo shapes array. The undo shapes
     * array is an array of all <code>LOIShape</code>s that is the same size as the
     * <code>shapes</code> array (and holds the shapes at the same indices)
     * but the elements are not the same objects.
     */
    public void storeUndoCopy() {
        for (int ctr = 0; ctr < numSlices; ctr++) {
            if (shapes[ctr] != null) {
                // Copies each slice's chain node by node and links the copies in the same order. A
                // slice with no shapes clears its undo entry, so undo also empties slices that
                // were empty.
                undoShapes[ctr] = new LOIShape(shapes[ctr]);

                LOIShape currentUndoShapes = undoShapes[ctr];
                LOIShape currentLOI = shapes[ctr].getNext();
                while (currentLOI != null) {
                    currentUndoShapes.setNext(new LOIShape(currentLOI));
                    currentUndoShapes = currentUndoShapes.getNext();

                    currentLOI = currentLOI.getNext();
                }
            }
            else { undoShapes[ctr] = null; }
        }
    }

    /**
     * Translates all selected shapes by xTrans and yTrans.
     *
     * @param aSLICE  The slice the selected shapes are in.
     * @param xTrans The distance to translate in the x-axis.
     * @param yTrans The distance to translate in the y-axis.
     * @param aGROUP The group of LOIShapes to translate.
     */
    public void translate(final int aSLICE, final int xTrans, final int yTrans,
                          final int aGROUP) {
        boolean storedCopy = false;

        LOIShape someLOIs[] = getAllSelectedInSlice(aSLICE);
        if (someLOIs != null) {
            for (final LOIShape someLOI : someLOIs) {
                if (someLOI.getColor() == aGROUP) {
                    //Store the state before a translation if needed
                    if (!storedCopy) {
                        // The snapshot is taken once, at the first selected shape of aGROUP, so
                        // one undo reverses the whole move. If nothing matches, the undo state and
                        // the dirty flag are left untouched.
                        storeUndoCopy();
                        storedCopy = true;

                        hasUndo = true;
                        hasRedo = false;

                        isDirty = true;
                    }
                    someLOI.translate(xTrans, yTrans);

                    //Let the listener know the selection has moved
                    if (listener != null) { listener.shapeSelectionChanged(); }
                }
            }
        }
    }

    /** Undo the last change made to the LOI array. */
    public void undoLOI() {
        hasUndo = false;
        hasRedo = true;
        // Same swap as redoLOI. After this, the shapes a caller held before the undo are no longer
        // in the manager; the restored chains are the copies made by storeUndoCopy.
        final LOIShape[] oldUndoShapes = new LOIShape[numSlices];
        for (int ctr = 0; ctr < numSlices; ctr++) {
            oldUndoShapes[ctr] = undoShapes[ctr];
        }
        storeUndoCopy();
        for (int ctr = 0; ctr < numSlices; ctr++) {
            shapes[ctr] = oldUndoShapes[ctr];
        }
        isDirty = true;

        //Now, clear the currently selected LOIs so we don't see a displaced one
        deselectAll();
        if (listener != null) { listener.shapeSelectionChanged(); }

        //We just changed where all the LOIs are located, so we need to let the
        // user know so that it can redraw them
        if (user != null) { user.updateAllLines(); }
    }

    /**
     * Updates the state of the LOIs to "track" a change that was made to the
     * collection of <code>LOI</code>s.
     */
    public void updateStateLOIChanged() {
        // This only sets the flags. The caller must already have called storeUndoCopy, or undo
        // will restore an older snapshot.
        isDirty = true;
        hasUndo = true;
        hasRedo = false;
        isUsed = true;
    }

    /**
     * Append a shape aShp to this manager with color aColor, making use of the
     * previous undo shapes if aStoreUndo was set false.
     *
     * @param aShp the shape to add to this manager.
     * This shape will be converted into a <code>LOIShape</code> internally and
     * added to this manager's list of shapes.
     * @param aSlice The slice to which the shape belongs.
     * @param aColor The color of the shape.
     * @param aStoreUndo Indicates whether storing undo information should occur.
     * @return The internal representation of aShp that was appended to this list.
     */
    private LOIShape addShape(final Shape aShp, final int aSlice, final int aColor,
                              final boolean aStoreUndo) {
        final LOIShape shape = new LOIShape(aShp.getPathIterator(null), aSlice,
                                            aColor, listener, user);
        addLOI(shape, aStoreUndo);
        return shape;
    }

    private LOIShape[] getAllInSlice(final int slice) {
        LOIShape returningLOIs[] = null;

        //First count how many there are
        int num = 0;
        LOIShape currentLOI = shapes[slice];
        while (currentLOI != null) {
            num++;
            currentLOI = currentLOI.getNext();
        }

        //Now, insert those LOIs into the list to return
        if (num > 0) {
            int ctr = 0;
            returningLOIs = new LOIShape[num];
            currentLOI = shapes[slice];
            while (currentLOI != null) {
                returningLOIs[ctr++] = currentLOI;
                currentLOI = currentLOI.getNext();
            }
        }

        return returningLOIs;
    }

    /**
     * Returns a list of clones of all selected lines of interest for slice
     * <code>aSlice</code>.
     *
     * @param aSLICE The slice to extract all selected lines of interest from.
     * @return A list of clones of all selected lines of interest for slice
     *         <code>aSlice</code>.
     */
    private LOIShape getAllSelectedCloneInSlice(final int aSLICE) {
        LOIShape returningLOIs = null;
        LOIShape currentReturningLOI = null;

        //Now, insert copies of those LOIs into the list to return
        LOIShape currentLOI = shapes[aSLICE];
        while (currentLOI != null) {
            if (currentLOI.isSelected()) {
                if (returningLOIs == null) {
                    returningLOIs = new LOIShape(currentLOI);
                    currentReturningLOI = returningLOIs;
                }
                else {
                    final LOIShape tempLOIShape = new LOIShape(currentLOI);
                    currentReturningLOI.setNext(tempLOIShape);
                    currentReturningLOI = tempLOIShape;
                }
            }
            currentLOI = currentLOI.getNext();
        }

        return returningLOIs;
    }

    private void removeLOI(final LOIShape aLOI) { removeLOI(aLOI, true); }

    public void reflect(final int axis, final boolean vertical, final int color, final boolean onlySelected) {
        // create a new vector to hold the new reflected shapes
        Vector<LOIShape> shapesNew = new Vector<>();

        int xScale = vertical ? -1 : 1;
        int yScale = vertical ? 1 : -1;
        int xTrans = vertical ? axis * 2 : 0;
        int yTrans = vertical ? 0 : axis * 2;
        // AffineTransform takes (m00, m10, m01, m11, m02, m12). A vertical reflection maps x to
        // 2*axis - x, so with axis 100 an x of 30 becomes 170. A horizontal reflection maps y to
        // 2*axis - y instead.
        AffineTransform reflection = new AffineTransform(xScale, 0, 0, yScale, xTrans, yTrans);

        // loop over all slices, for each shape that exists in this slice and meets onlySelected condition, create the transformed shape
        int size = numSlices;
        for (int ctr = 0; ctr < size; ctr++) {
            if (hasShapes(ctr)) {
                LOIShape shape = getShape(ctr);
                // traverse all the shapes on this slice
                while (shape != null) {
                    if (onlySelected && !shape.isSelected()) {
                        // skip this one
                        shape = shape.getNext();
                        continue;
                    }
                    // create the new shape and add it
                    LOIShape shapeNew = new LOIShape(reflection.createTransformedShape(shape).getPathIterator(null), ctr, color, getListener(), getUser());
                    // change the selected state of the shapes
                    shape.setSelectedState(true);
                    // Each reflected original is left selected and its mirror unselected. The
                    // mirror gets the color passed in, not the original's color.
                    shapeNew.setSelectedState(false);
                    shapesNew.add(shapeNew);
                    // move to the next shape
                    shape = shape.getNext();
                }
            }
        }

        // store the undo information
        storeUndoCopy();
        // make a state change (will be "undoable")
        updateStateLOIChanged();

        // iterate over the new shapes and add them
        int sizeNew = shapesNew.size();
        for (int ctr = 0; ctr < sizeNew; ctr++) {
            // Undo storage is off here so the adds do not replace the snapshot taken above.
            addLOI(shapesNew.elementAt(ctr), false);
        }
    }

    public void reflectSlice(final int axis, final boolean vertical, final int sliceNum, final int color, final boolean onlySelected) {
        // create a new vector to hold the new reflected shapes
        Vector<LOIShape> shapesNew = new Vector<>();

        int xScale = vertical ? -1 : 1;
        int yScale = vertical ? 1 : -1;
        int xTrans = vertical ? axis * 2 : 0;
        int yTrans = vertical ? 0 : axis * 2;
        AffineTransform reflection = new AffineTransform(xScale, 0, 0, yScale, xTrans, yTrans);

        if (hasShapes(sliceNum)) {
            LOIShape shape = getShape(sliceNum);
            // traverse all the shapes on this slice
            while (shape != null) {
                if (onlySelected && !shape.isSelected()) {
                    // skip this one
                    shape = shape.getNext();
                    continue;
                }
                // create the new shape and add it
                LOIShape shapeNew = new LOIShape(reflection.createTransformedShape(shape).getPathIterator(null), sliceNum, color, getListener(), getUser());
                // change the selected state of the shapes
                shape.setSelectedState(true);
                // As in reflect, the original is left selected, the mirror is unselected and gets
                // the given color.
                shapeNew.setSelectedState(false);
                shapesNew.add(shapeNew);
                // move to next shape
                shape = shape.getNext();
            }
        }

        // store the undo information
        storeUndoCopy();
        // make a state change (will be "undoable")
        updateStateLOIChanged();

        // iterate over the new shapes and add them
        int sizeNew = shapesNew.size();
        for (int ctr = 0; ctr < sizeNew; ctr++) {
            // Undo storage is off so the single snapshot above covers all added mirrors.
            addLOI(shapesNew.elementAt(ctr), false);
        }
    }

}
