/*
 * Keeps line and outline shapes for a stack of slices, one singly linked chain per slice, and
 * handles adding, removing, selecting, moving and bulk queries over them. Each slice's chain is
 * walked through getNext and setNext on the shapes. Changes that can be undone first deep-copy
 * every chain into a second array, and undo and redo both swap that copy with the live chains, so
 * only one step is kept. getData and putData turn every chain into a flat run of big-endian shorts
 * and back. The shape user supplied at construction gets the add, delete and selection callbacks
 * and answers the size and main-slice queries.
 */
package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.Volume;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class LOIManager implements ShapesManager {
   /**
    * Indexed by slice number; each entry is the head of that slice's chain or null when the slice
    * has none.
    */
   private LOIShape[] shapes;
   /**
    * Deep copy of the chains taken by storeUndoCopy; undo and redo swap it with the live chains.
    */
   private LOIShape[] undoShapes;

   private final LOIShapeUser shapeUser;
   private final int sliceDirection;
   private final int slices;

   private boolean hasUndo;
   private boolean hasRedo;

   private boolean isDirty;
   /**
    * Set by adding shapes or updateStateLOIChanged and cleared only by reset, whereas isDirty can
    * also be cleared through setDirtyState.
    */
   private boolean isUsed;

   /**
    * Marks the start of each shape record in getData and putData.
    */
   public static final short LOI_HEADER = -9999;
   public static final int LOI_HEADER_SIZE = 4;

   public LOIManager(int numSlices, int aSliceDirection, LOIShapeUser aUser) {
      super();
      slices = numSlices;
      shapes = new LOIShape[slices];
      undoShapes = new LOIShape[slices];
      sliceDirection = aSliceDirection;
      shapeUser = aUser;
   }

   public Shape addShape(Shape aShape, int aSlice, int aColor) {
      return addShape(aShape, aSlice, aColor, true);
   }

   /**
    * The caller's shape is read once through an untransformed path iterator, and the new LOIShape
    * is what gets stored and returned. removeShape only acts on LOIShape arguments and removeLOI
    * matches by identity, so a later removal must pass this returned object, not the original
    * shape.
    */
   public LOIShape addShape(Shape aShape, int aSlice, int aColor, boolean storeUndo) {
      LOIShape shape = new LOIShape(aShape.getPathIterator(null), aSlice, aColor, shapeUser);
      addLOI(shape, storeUndo);
      return shape;
   }

   public void removeShape(Shape aShape) {
      if (aShape instanceof LOIShape) {
         removeLOI((LOIShape) aShape);
      }
   }

   /**
    * Counts only shapes of the exact color in one slice; the slice index is not range-checked.
    */
   public int getCount(int aSlice, int aColor) {
      int num = 0;

      for (LOIShape current = shapes[aSlice]; current != null; current = current.getNext()) {
         if (current.getColor() == aColor) {
            num++;
         }
      }

      return num;
   }

   /**
    * Counts first so the array is exact, and returns null rather than an empty array when nothing
    * matches.
    */
   public Shape[] getShapes(int aSlice, int aColor) {
      Shape[] shapesToReturn = null;
      int num = getCount(aSlice, aColor);
      if (num > 0) {
         shapesToReturn = new Shape[num];
         int ctr = 0;
         for (LOIShape current = shapes[aSlice]; current != null; current = current.getNext()) {
            if (current.getColor() == aColor) {
               shapesToReturn[ctr++] = current;
            }
         }
      }
      return shapesToReturn;
   }

   public void addLOI(LOIShape aLOI) {
      addLOI(aLOI, true);
   }

   public void addLOI(LOIShape aLOI, boolean storeUndo) {
      addLOI(aLOI, storeUndo, false);
   }

   /**
    * The one- and two-argument overloads pass notify as false, so by default the shape user hears
    * nothing about additions.
    */
   public void addLOI(LOIShape aLOI, boolean storeUndo, boolean notify) {
      aLOI.setSliceDirection(sliceDirection);
      // The snapshot is taken before the chain changes, so an undo restores the state without this
      // shape; any pending redo is dropped.
      if (storeUndo) {
         storeUndoCopy();
         hasUndo = true;
         hasRedo = false;
      }

      int slice = aLOI.getSliceNum();
      if (shapes[slice] == null) {
         shapes[slice] = aLOI;
      } else {
         LOIShape current;
         // Walks to the tail so shapes keep their insertion order within the slice.
         for (current = shapes[slice]; current.getNext() != null; current = current.getNext()) {
         }
         current.setNext(aLOI);
      }

      if (notify) {
         shapeUser.shapeAdded(aLOI);
      }

      isDirty = true;
      isUsed = true;
   }

   public void removeLOI(LOIShape aLOI) {
      removeLOI(aLOI, true);
   }

   /**
    * Matching is by reference. The removed node's own next link is left as it was, which lets
    * callers that are walking the chain keep going from it. isDirty is set even when the shape was
    * not in its slice's chain.
    */
   public void removeLOI(LOIShape aLOI, boolean notify) {
      int slice = aLOI.getSliceNum();
      LOIShape previousLOI = null;

      for (LOIShape currentLOI = shapes[slice]; currentLOI != null; currentLOI = currentLOI.getNext()) {
         if (currentLOI == aLOI) {
            if (previousLOI != null) {
               previousLOI.setNext(currentLOI.getNext());
            } else {
               // Removing the head makes its successor the new head of the slice.
               shapes[slice] = currentLOI.getNext();
            }
         }
         previousLOI = currentLOI;
      }

      isDirty = true;

      if ((notify) && (shapeUser != null)) {
         shapeUser.shapeDeleted(aLOI);
      }
   }

   /**
    * Drops all shapes and the undo snapshot and clears every state flag.
    */
   public void reset() {
      shapes = new LOIShape[slices];
      undoShapes = new LOIShape[slices];
      hasRedo = false;
      hasUndo = false;
      isUsed = false;
      isDirty = false;
   }

   public boolean hasShapes() {
      for (int ctr = 0; ctr < shapes.length; ctr++) {
         if (shapes[ctr] != null) {
            return true;
         }
      }
      return false;
   }

   public boolean hasShapes(int slice, int aColor) {
      for (LOIShape currentLOI = shapes[slice]; currentLOI != null; currentLOI = currentLOI.getNext()) {
         if (currentLOI.getColor() == aColor) {
            return true;
         }
      }

      return false;
   }

   public boolean hasShapes(int slice) {
      // Unlike getShape, this does not check that the slice is in range.
      return shapes[slice] != null;
   }

   public LOIShape getFirstShape(int color) {
      for (int ctr = 0; ctr < shapes.length; ctr++) {
         for (LOIShape currentLOI = shapes[ctr]; currentLOI != null; currentLOI = currentLOI.getNext()) {
            if (color == currentLOI.getColor()) {
               return currentLOI;
            }
         }
      }
      return null;
   }

   /**
    * Scans slices from zero in order. Once the given shape has been passed, the next shape of the
    * same color in any later position is returned. The found check runs before the identity check,
    * so the given shape is never returned. The result is null if the shape is absent or nothing of
    * its color follows it.
    */
   public LOIShape getNextShape(int startSlice, LOIShape shape) {
      int foundIndex = -1;
      for (int ctr = 0; ctr < shapes.length; ctr++) {
         for (LOIShape currentLOI = shapes[ctr]; currentLOI != null; currentLOI = currentLOI.getNext()) {
            if ((foundIndex != -1) && (shape.getColor() == currentLOI.getColor())) {
               return currentLOI;
            }

            if (currentLOI == shape) {
               foundIndex = ctr;
            }
         }
      }
      return null;
   }

   public LOIShape getShape(int slice) {
      if ((slice >= 0) && (slice < shapes.length)) {
         return shapes[slice];
      }
      return null;
   }

   public boolean hasSelectedShapes() {
      for (int ctr = 0; ctr < slices; ctr++) {
         for (LOIShape currentLOI = shapes[ctr]; currentLOI != null; currentLOI = currentLOI.getNext()) {
            if (currentLOI.isSelected()) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Each row holds one slice's shapes and is null for empty slices.
    */
   public LOIShape[][] getAll() {
      LOIShape[][] returningLOIs = new LOIShape[slices][];
      for (int ctr = 0; ctr < slices; ctr++) {
         returningLOIs[ctr] = getAllInSlice(ctr);
      }
      return returningLOIs;
   }

   private LOIShape[] getAllInSlice(int slice) {
      LOIShape[] returningLOIs = null;
      int num = 0;

      for (LOIShape currentLOI = shapes[slice]; currentLOI != null; currentLOI = currentLOI.getNext()) {
         num++;
      }
      if (num > 0) {
         int ctr = 0;
         returningLOIs = new LOIShape[num];
         for (LOIShape currentLOI = shapes[slice]; currentLOI != null; currentLOI = currentLOI.getNext()) {
            returningLOIs[ctr++] = currentLOI;
         }
      }

      return returningLOIs;
   }

   /**
    * Collects each slice's selected shapes first to get the total, then flattens them in slice
    * order; the result is null when nothing is selected.
    */
   public LOIShape[] getAllSelected() {
      int ctr;
      int ctrInner;
      int count = 0;
      LOIShape[][] returningLOIs = new LOIShape[slices][];
      for (ctr = 0; ctr < slices; ctr++) {
         returningLOIs[ctr] = getAllSelectedInSlice(ctr);

         if (returningLOIs[ctr] != null) {
            count += returningLOIs[ctr].length;
         }
      }

      LOIShape[] allSelected = null;
      if (count > 0) {
         allSelected = new LOIShape[count];

         int index = 0;
         for (ctr = 0; ctr < slices; ctr++) {
            if (returningLOIs[ctr] != null) {
               for (ctrInner = 0; ctrInner < returningLOIs[ctr].length; ctrInner++) {
                  allSelected[(index++)] = returningLOIs[ctr][ctrInner];
               }
            }

         }

      }

      return allSelected;
   }

   /**
    * Each entry is the head of a new chain of copies, made with the copy constructor, of that
    * slice's selected shapes, or null if none are selected there.
    */
   public LOIShape[] getAllSelectedClone() {
      LOIShape[] allSelected = new LOIShape[slices];
      for (int ctr = 0; ctr < slices; ctr++) {
         allSelected[ctr] = getAllSelectedCloneInSlice(ctr);
      }
      return allSelected;
   }

   public LOIShape[] getAllSelectedInSlice(int slice) {
      LOIShape[] returningLOIs = null;
      int num = 0;
      for (LOIShape currentLOI = shapes[slice]; currentLOI != null; currentLOI = currentLOI.getNext()) {
         if (currentLOI.isSelected()) {
            num++;
         }
      }
      if (num > 0) {
         int ctr = 0;
         returningLOIs = new LOIShape[num];
         for (LOIShape currentLOI = shapes[slice]; currentLOI != null; currentLOI = currentLOI.getNext())
            if (currentLOI.isSelected()) {
               returningLOIs[(ctr++)] = currentLOI;
            }
      }
      return returningLOIs;
   }

   private LOIShape getAllSelectedCloneInSlice(int slice) {
      LOIShape returningLOIs = null;
      LOIShape currentReturningLOI = null;

      for (LOIShape currentLOI = shapes[slice]; currentLOI != null; currentLOI = currentLOI.getNext()) {
         if (currentLOI.isSelected()) {
            if (returningLOIs == null) {
               returningLOIs = new LOIShape(currentLOI);
               currentReturningLOI = returningLOIs;
            } else {
               LOIShape tempLOIShape = new LOIShape(currentLOI);
               currentReturningLOI.setNext(tempLOIShape);
               currentReturningLOI = tempLOIShape;
            }
         }
      }

      return returningLOIs;
   }

   public void notifySelectionChanged() {
      shapeUser.shapeSelectionChanged();
   }

   public void selectAll() {
      for (int ctr = 0; ctr < slices; ctr++) {
         for (LOIShape currentLOI = shapes[ctr]; currentLOI != null; currentLOI = currentLOI.getNext()) {
            currentLOI.setSelectedState(true);
         }
      }
   }

   public void deselectAll() {
      for (int ctr = 0; ctr < slices; ctr++) {
         for (LOIShape currentLOI = shapes[ctr]; currentLOI != null; currentLOI = currentLOI.getNext()) {
            currentLOI.setSelectedState(false);
         }
      }
   }

   /**
    * A single snapshot covers the whole deletion, so one undo brings back every removed shape.
    * removeLOI also notifies the user about each deleted shape.
    */
   public void clearSelectedLOIs() {
      storeUndoCopy();
      hasUndo = true;
      hasRedo = false;

      for (int ctr = 0; ctr < slices; ctr++) {
         // Walking on from a removed node still works because removeLOI leaves that node's next
         // link in place.
         for (LOIShape currentLOI = shapes[ctr]; currentLOI != null; currentLOI = currentLOI.getNext()) {
            if (currentLOI.isSelected()) {
               removeLOI(currentLOI);
            }
         }
      }

      isDirty = true;

      if (shapeUser != null)
         shapeUser.shapeSelectionChanged();
   }

   public void clearSelectedLOIsInSlice(int slice) {
      storeUndoCopy();
      hasUndo = true;
      hasRedo = false;

      for (LOIShape currentLOI = shapes[slice]; currentLOI != null; currentLOI = currentLOI.getNext()) {
         if (currentLOI.isSelected()) {
            removeLOI(currentLOI);
         }
      }

      isDirty = true;

      if (shapeUser != null)
         shapeUser.shapeSelectionChanged();
   }

   /**
    * Rebuilds the copy of every slice, clearing the slices that are now empty. Each node is cloned
    * and then linked to the clone of its successor, so the copy shares no chain nodes with the
    * live shapes.
    */
   public void storeUndoCopy() {
      for (int ctr = 0; ctr < slices; ctr++) {
         if (shapes[ctr] != null) {
            undoShapes[ctr] = shapes[ctr].clone();
            LOIShape currentUndoShapes = undoShapes[ctr];
            for (LOIShape currentLOI = shapes[ctr].getNext(); currentLOI != null; currentLOI = currentLOI.getNext()) {
               currentUndoShapes.setNext(currentLOI.clone());
               currentUndoShapes = currentUndoShapes.getNext();
            }
         } else {
            undoShapes[ctr] = null;
         }
      }
   }

   /**
    * Forgets undo and redo availability but keeps the stored snapshot.
    */
   public void resetClipboards() {
      hasRedo = false;
      hasUndo = false;
   }

   /**
    * For edits made directly on a shape outside this manager; it marks undo as available without
    * taking a snapshot.
    */
   public void updateStateLOIChanged() {
      isDirty = true;
      hasUndo = true;
      hasRedo = false;
      isUsed = true;
   }

   /**
    * The old snapshot must be kept aside before storeUndoCopy overwrites it with the current
    * shapes. Example: with A live and B stored, undo leaves B live and A stored, and a following
    * redo swaps them back. Selection is cleared afterwards.
    */
   public void undoLOI() {
      hasUndo = false;
      hasRedo = true;
      LOIShape[] oldUndoShapes = new LOIShape[slices];
      for (int ctr = 0; ctr < slices; ctr++) {
         oldUndoShapes[ctr] = undoShapes[ctr];
      }

      storeUndoCopy();
      for (int ctr = 0; ctr < slices; ctr++) {
         shapes[ctr] = oldUndoShapes[ctr];
      }

      isDirty = true;
      deselectAll();

      if (shapeUser != null) {
         shapeUser.shapeSelectionChanged();
         shapeUser.updateAllLines();
      }
   }

   /**
    * Performs the same swap as undoLOI, so only the state flags differ; a redo after an undo
    * brings back what the undo replaced.
    */
   public void redoLOI() {
      hasUndo = true;
      hasRedo = false;
      LOIShape[] oldUndoShapes = new LOIShape[slices];
      for (int ctr = 0; ctr < slices; ctr++) {
         oldUndoShapes[ctr] = undoShapes[ctr];
      }

      storeUndoCopy();

      for (int ctr = 0; ctr < slices; ctr++) {
         shapes[ctr] = oldUndoShapes[ctr];
      }

      isDirty = true;
      deselectAll();

      if (shapeUser != null) {
         shapeUser.shapeSelectionChanged();
         shapeUser.updateAllLines();
      }
   }

   /**
    * Only selected shapes of the given color in one slice move. The snapshot and flags are set
    * once, on the first match, so a call that moves nothing leaves undo untouched. The selection
    * callback fires once for each moved shape.
    */
   public void translate(int aSlice, int xTrans, int yTrans, int aColor) {
      boolean storedCopy = false;

      LOIShape[] someLOIs = getAllSelectedInSlice(aSlice);
      if (someLOIs != null) {
         for (int ctr = 0; ctr < someLOIs.length; ctr++) {
            if (someLOIs[ctr].getColor() == aColor) {
               if (!storedCopy) {
                  storeUndoCopy();

                  storedCopy = true;
                  hasUndo = true;
                  hasRedo = false;
                  isDirty = true;
               }

               someLOIs[ctr].translate(xTrans, yTrans);

               if (shapeUser != null)
                  shapeUser.shapeSelectionChanged();
            }
         }
      }
   }

   /**
    * Returns null when no slice holds a shape. Each record is the header, the slice number and a
    * flags word, followed by x,y shorts. Coordinates are cut down to short.
    */
   public byte[] getData() {
      if (!hasShapes()) {
         return null;
      }

      ByteBuffer buffer = null;
      try {
         int count = 0;
         for (int ctr = 0; ctr < shapes.length; ctr++) {
            for (LOIShape currentLOI = shapes[ctr]; currentLOI != null;
                 currentLOI = currentLOI.getNext()) {
               // Three header shorts plus two per point, with two bytes per short; for example, a
               // shape with 4 points needs 11 shorts, or 22 bytes.
               count += currentLOI.getNumPoints() * 2 + 3;
            }
         }
         buffer = ByteBuffer.allocate(count * 2);
         double[] segment = new double[4];

         for (int ctr = 0; ctr < shapes.length; ctr++) {
            for (LOIShape currentLOI = shapes[ctr]; currentLOI != null;
                 currentLOI = currentLOI.getNext()) {
               buffer.putShort((short) LOI_HEADER);

               buffer.putShort((short) currentLOI.getSliceNum());

               // low byte holds the color, bit 8 the closed flag, bit 9 the point flag
               buffer.putShort((short) (currentLOI.getColor() |
                       (currentLOI.isClosed() ? 256 : 0) |
                       (currentLOI.isPOI() ? 512 : 0)));

               if (!currentLOI.isPOI()) {
                  PathIterator it = currentLOI.getPathIterator(null);
                  while (!it.isDone()) {
                     // Segment type 4 is PathIterator.SEG_CLOSE; it carries no point and writes
                     // nothing, since closure is already stored in the flags.
                     boolean closed = it.currentSegment(segment) == 4;
                     if (!closed) {
                        buffer.putShort((short) segment[0]);
                        buffer.putShort((short) segment[1]);
                     }

                     it.next();
                  }

               } else {
                  // A point shape writes only its start point instead of walking its path.
                  Point startPoint = currentLOI.getStartPoint();
                  buffer.putShort((short) startPoint.x);
                  buffer.putShort((short) startPoint.y);
               }
            }
         }
      } catch (Exception ex) {
         System.err.println("Problem getting LOI data!");
         System.err.println(ex.getMessage());
         if (AppLogger.isDebugEnabled()) {
            ex.printStackTrace(System.err);
         }
      }

      return buffer.array();
   }

   /**
    * Reads records in the getData layout. A header finishes the shape that is being built and
    * starts a new path at the next pair of shorts. Any other short is taken as the x of a lineTo,
    * with the y read next. The final shape is finished after the loop. Each shape goes through
    * addLOI, so each one also takes an undo snapshot.
    */
   public void putData(byte[] someData) {
      GeneralPath path = null;
      int slice = 0;
      int color = 0;
      boolean isClosed = false;
      short current = 0;

      ByteBuffer buffer = ByteBuffer.wrap(someData);
      try {
         while (buffer.hasRemaining()) {
            current = buffer.getShort();
            if (current == LOI_HEADER) {
               if (path == null) {
                  path = new GeneralPath();
               } else {
                  LOIShape aShape = null;
                  if (isClosed) {
                     path.closePath();
                  }
                  aShape = new LOIShape(path.getPathIterator(null), slice, color, shapeUser);
                  addLOI(aShape);
                  path = new GeneralPath();
               }

               slice = buffer.getShort();

               short temp = buffer.getShort();
               // The low byte gives the color and bit 8 gives closure; for the flags word 259 that
               // is color 3 and closed.
               color = (temp & 0xFF);
               isClosed = ((temp >>> 8 & 0x1) == 1);

               path.moveTo(buffer.getShort(), buffer.getShort());
            } else {
               path.lineTo(current, buffer.getShort());
            }
         }

         LOIShape aShape = null;
         if (isClosed) {
            path.closePath();
         }
         aShape = new LOIShape(path.getPathIterator(null), slice, color, shapeUser);
         addLOI(aShape);
      } catch (Exception ex) {
         System.err.println("Problem putting LOI data!");
         System.err.println(ex.getMessage());
         if (AppLogger.isDebugEnabled()) {
            ex.printStackTrace(System.err);
         }
      }
   }

   /**
    * Keeps a shape only when its whole bounding box lies inside the given rectangle; shapes that
    * only overlap it are left out.
    */
   public Vector<LOIShape> findAllLOIsWithinBounds(Rectangle bounds, int slice) {
      Vector<LOIShape> lois = new Vector<LOIShape>();

      for (LOIShape currentLOI = shapes[slice]; currentLOI != null; currentLOI = currentLOI.getNext()) {
         if (bounds.contains(currentLOI.getBounds())) {
            lois.add(currentLOI);
         }
      }

      return lois;
   }

   /**
    * Passes this manager's slice direction so the user reports the pixel size for that
    * orientation.
    */
   public double getXSize() {
      return shapeUser.getXSize(sliceDirection);
   }

   public double getYSize() {
      return shapeUser.getYSize(sliceDirection);
   }

   public int getMainSliceDirection() {
      return shapeUser.getMainSliceDirection();
   }

   public int getMainSliceNumber() {
      return shapeUser.getMainSliceNumber();
   }

   public boolean isDirty() {
      return isDirty;
   }

   public boolean isUsed() {
      return isUsed;
   }

   public boolean hasUndo() {
      return hasUndo;
   }

   public boolean hasRedo() {
      return hasRedo;
   }

   public void setDirtyState(boolean bool) {
      isDirty = bool;
   }

   public LOIShapeUser getUser() {
      return shapeUser;
   }

   /**
    * Lists every shape across all slices in slice order, then in chain order.
    */
   public List<Line> getUsedLines() {
      List<Line> lines = new ArrayList<Line>();
      for (int ctr = 0; ctr < slices; ctr++) {
         for (LOIShape currentLOI = shapes[ctr]; currentLOI != null; currentLOI = currentLOI.getNext()) {
            lines.add(currentLOI);
         }
      }
      return lines;
   }

   public List<Line> getSelectedLines() {
      List<Line> lines = new ArrayList<Line>();
      LOIShape[] selected = getAllSelected();
      if (selected != null) {
         for (LOIShape shape : selected) {
            lines.add(shape);
         }
      }
      return lines;
   }

   public int getSlices() {
      return slices;
   }
}
