package edu.garsalio.ric.roi.lines.manager;

import edu.garsalio.ric.roi.ShapesSpecialManager;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;

import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;

/**
 *
 * Manager for holding the special shapes for the LOI tool.
 */
public class LOISpecialManager implements ShapesSpecialManager {
  /**
   * Head of a singly linked list, chained through getNext, of shapes tied to no slice. Entries are
   * always both immutable and permanent.
   */
  private LOIShape staticShapes;
  /**
   * One list head per slice, indexed by slice number. A null entry means that slice has no shapes.
   */
  private final LOIShape[] shapes;
  private final LineListener listener;
  private final LineUser user;
  private final int sliceDirection;

  

  /**
   * Constructor.
   *
   * @param numSlices Number of slices in volume
   * @param dir Slice direction
   * @param aListener Line listener
   * @param user Line user
   */
  public LOISpecialManager(int numSlices, int dir, LineListener aListener,
          LineUser user) {
    // The array length fixes the valid slice range at 0 to numSlices - 1. Adding a shape outside
    // that range throws ArrayIndexOutOfBoundsException.
    shapes = new LOIShape[numSlices];
    sliceDirection = dir;
    listener = aListener;
    this.user = user;
  }

  /**
   * Method to add an immutable shape to this manager.
   *
   * @param aShape Java2D Shape object
   * @param slice Slice associated with shape
   * @param aColor Color of the shape
   * @param stroke Graphic stroke of shape
   * @return Newly created LOIShape object
   * @see Shape
   */
  @Override
  public LOIShape addImmutableShape(Shape aShape, int slice, Color aColor,
          Stroke stroke) {
    LOIShape shape = new LOIShape(aShape.getPathIterator(null), slice, -1,
            listener, user);
    // Immutable but not permanent, so it goes into the per-slice list. Removal and highlighting
    // choose the list from isPermanent.
    shape.setImmutable(true);
    shape.setSpecialColor(aColor);
    shape.setSpecialStroke(stroke);

    addLOI(shape);

    return shape;
  }

  /**
   * Method to add a mutable shape to this manager.
   *
   * @param aShape Java2D Shape object
   * @param slice Slice associated with shape
   * @param aColor Color of the shape
   * @param stroke Graphic stroke of shape
   * @return Newly created LOIShape object
   * @see Shape
   */
  @Override
  public LOIShape addShape(Shape aShape, int slice, Color aColor, Stroke stroke) {
    LOIShape shape = new LOIShape(aShape.getPathIterator(null), slice, -1,
            listener, user);
    shape.setSpecialColor(aColor);
    shape.setSpecialStroke(stroke);

    addLOI(shape);

    return shape;
  }

  /**
   * Method to add a shape not associated with any slice
   *
   * @param aShape Shape
   * @param aColor Color of shape
   * @param stroke Graphic stroke of shape
   * @return Newly created LOIShape object
   * @see Shape
   */
  @Override
  public LOIShape addStaticShape(Shape aShape, Color aColor, Stroke stroke) {
    LOIShape shape = new LOIShape(aShape.getPathIterator(null), -1, -1,
            listener, user);
    shape.setImmutable(true);
    // Permanent is what routes removeShape and setShapeHighlightState to the static list. Without
    // it they would index shapes[-1].
    shape.setPermanent(true);
    shape.setSpecialColor(aColor);
    shape.setSpecialStroke(stroke);

    addStaticLOI(shape);

    return shape;
  }

  /**
   * Method to get the first LOIShape object in the linked list of shapes
   *
   * @param slice Index
   * @return LOIShape object
   * @see LOIShape
   * @see LOISpecialManager
   */
  public LOIShape getShape(int slice) {
    return shapes[slice];
  }

  /**
   * Method to get the array of shapes of a given slice and color
   *
   * @param slice Index
   * @param aColor Color
   * @return Array of Java2D Shape objects
   * @see LOISpecialManager
   * @see Shape
   */
  public Shape[] getShapes(int slice, Color aColor) {
    Shape[] shapesToReturn = null; // Ok to return null
    int num = 0;

    for (LOIShape current = shapes[slice]; current != null; current = current.
            getNext()) {
      // Colors are matched by reference, so an equal but distinct Color instance does not match.
      // The first pass counts so the array is sized exactly, and no match gives null rather than
      // an empty array.
      if (current.getSpecialColor() == aColor) {
        ++num;
      }
    }

    if (num > 0) {
      shapesToReturn = new Shape[num];
      int ctr = 0;

      for (LOIShape current = shapes[slice]; current != null; current = current.
              getNext()) {
        if (current.getSpecialColor() == aColor) {
          shapesToReturn[ctr++] = current;
        }
      }
    }

    return shapesToReturn;
  }

  /**
   * Method to get the first static LOIShape object in the linked list of shapes
   *
   * @return LOIShape object
   * @see LOIShape
   * @see LOISpecialManager
   */
  public LOIShape getStaticShape() {
    return staticShapes;
  }

  /**
   * Method to get the array of static shapes of a given color
   *
   * @param aColor Color
   * @return Array of Java2D Shape objects
   * @see LOISpecialManager
   * @see Shape
   */
  public Shape[] getStaticShapes(Color aColor) {
    Shape[] shapesToReturn = null; // Ok to return null
    int num = 0;

    for (LOIShape current = staticShapes; current != null; current = current.
            getNext()) {
      // Same reference match and null-on-no-match rule as getShapes.
      if (current.getSpecialColor() == aColor) {
        ++num;
      }
    }

    if (num > 0) {
      shapesToReturn = new Shape[num];
      int ctr = 0;

      for (LOIShape current = staticShapes; current != null; current = current.
              getNext()) {
        if (current.getSpecialColor() == aColor) {
          shapesToReturn[ctr++] = current;
        }
      }
    }

    return shapesToReturn;
  }

  /**
   * Method to check if the per-slice shape array exists
   *
   * @return If the per-slice shape array exists
   */
  public boolean hasShapes() {
    // shapes is final and set in the constructor, so this is always true.
    return (shapes != null);
  }

  /**
   * Method to check if there are any static (non slice) shapes
   *
   * @return If there are static shapes
   */
  public boolean hasStaticShapes() {
    return (staticShapes != null);
  }

  /**
   * Method to remove a particular shape
   *
   * @param aShape Java2D Shape object to remove
   * @see ShapesSpecialManager
   * @see Shape
   */
  public void removeShape(Shape aShape) {
    // Shapes of any other type are ignored.
    if (aShape instanceof LOIShape) {
      removeLOI((LOIShape) aShape);
    }
  }

  /**
   * Method to highlight a given shape
   *
   * @param shape Shape to highlight
   * @param highlight If true, must highlight, otherwise un-highlight
   */
  public void setShapeHighlightState(Shape shape, boolean highlight) {
    if (shape instanceof LOIShape) {
      LOIShape aLOI = (LOIShape) shape;
      boolean isStatic = aLOI.isPermanent();

      if (isStatic) {
        for (LOIShape currentLOI = staticShapes; currentLOI != null; 
                currentLOI = currentLOI.getNext()) {
          if (currentLOI == aLOI) {
            currentLOI.setHighlighted(highlight);
          }
        }
      } else {
        // Non-permanent shapes are looked up in their own slice list. A slice number out of range
        // throws here.
        int slice = aLOI.getSliceNum();

        for (LOIShape currentLOI = shapes[slice]; currentLOI != null; 
                currentLOI = currentLOI.getNext()) {
          if (currentLOI == aLOI) {
            currentLOI.setHighlighted(highlight);
          }
        }
      }
    }
  }

  private void addLOI(LOIShape aLOI) {
    // The manager's slice direction overrides whatever the shape held.
    aLOI.setSliceDirection(sliceDirection);

    int slice = aLOI.getSliceNum();

    // Appends at the tail, so list order, and the order getShapes returns, is insertion order.
    // Each add walks the whole list.
    if (shapes[slice] == null) {
      shapes[slice] = aLOI;
    } else {
      LOIShape current = shapes[slice];

      while (current.getNext() != null) {
        current = current.getNext();
      }

      current.setNext(aLOI);
    }
  }

  private void addStaticLOI(LOIShape aLOI) {
    aLOI.setSliceDirection(sliceDirection);

    if (staticShapes == null) {
      staticShapes = aLOI;
    } else {
      LOIShape current = staticShapes;

      while (current.getNext() != null) {
        current = current.getNext();
      }

      current.setNext(aLOI);
    }
  }

  private void removeLOI(LOIShape aLOI) {
    boolean isStatic = aLOI.isPermanent();
    LOIShape currentLOI;
    LOIShape previousLOI = null;

    // Matching is by identity, and a shape not in the chosen list leaves it unchanged. The
    // unlinked shape keeps its own next reference.
    if (isStatic) {
      currentLOI = staticShapes;

      while (currentLOI != null) {
        if (currentLOI == aLOI) {
          if (previousLOI != null) {
            previousLOI.setNext(currentLOI.getNext());
          } else {
            staticShapes = currentLOI.getNext();
          }
        }

        previousLOI = currentLOI;
        currentLOI = currentLOI.getNext();
      }
    } else {
      int slice = aLOI.getSliceNum();
      currentLOI = shapes[slice];

      while (currentLOI != null) {
        if (currentLOI == aLOI) {
          if (previousLOI != null) {
            previousLOI.setNext(currentLOI.getNext());
          } else {
            shapes[slice] = currentLOI.getNext();
          }
        }

        previousLOI = currentLOI;
        currentLOI = currentLOI.getNext();
      }
    }
  }
}
