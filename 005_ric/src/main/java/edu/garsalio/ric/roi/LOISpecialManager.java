/*
 * Keeps shapes built from plain java.awt Shapes in singly linked LOIShape chains joined through
 * getNext and setNext. There is one chain per slice in an array indexed by slice number, plus one
 * chain of permanent static shapes with no slice. Each add stamps the manager's slice direction on
 * the shape and appends it at the tail. Removal, highlighting and lookups pick the chain by
 * isPermanent or by slice, then walk it comparing by reference.
 */
package edu.garsalio.ric.roi;

import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;

public class LOISpecialManager implements ShapesSpecialManager {

	/**
	 * Head of the chain of permanent shapes, kept apart because their slice number is -1 and
	 * cannot index shapes.
	 */
	private LOIShape staticShapes;
	/**
	 * Heads of the per-slice chains, with null for an empty slice; sized by the constructor, so a
	 * slice outside 0 to slices-1 throws.
	 */
	private LOIShape[] shapes;
	private final int sliceDirection;

	public LOISpecialManager(int slices, int aSliceDirection) {
		sliceDirection = aSliceDirection;
		shapes = new LOIShape[slices];
	}

	/**
	 * Copies the outline through the shape's untransformed path iterator, gives it the special
	 * colour and stroke, and appends it to the given slice's chain.
	 */
	public LOIShape addShape(java.awt.Shape aShape, int slice, Color aColor, Stroke aStroke) {
		LOIShape shape = new LOIShape(aShape.getPathIterator(null), slice, -1, null);
		shape.setSpecialColor(aColor);
		shape.setSpecialStroke(aStroke);
		addLOI(shape);
		return shape;
	}

	public LOIShape addImmutableShape(java.awt.Shape aShape, int slice, Color aColor, Stroke aStroke) {
		LOIShape shape = new LOIShape(aShape.getPathIterator(null), slice, -1, null);
		shape.setImmutable(true);
		shape.setSpecialColor(aColor);
		shape.setSpecialStroke(aStroke);
		addLOI(shape);
		return shape;
	}

	/**
	 * Static shapes are made immutable and permanent; the permanent flag is what later routes
	 * removeLOI and setShapeHighlightState to the static chain.
	 */
	public LOIShape addStaticShape(java.awt.Shape aShape, Color aColor, Stroke aStroke) {
		LOIShape shape = new LOIShape(aShape.getPathIterator(null), -1, -1, null);
		shape.setImmutable(true);
		shape.setPermanent(true);
		shape.setSpecialColor(aColor);
		shape.setSpecialStroke(aStroke);
		addStaticLOI(shape);
		return shape;
	}

	/**
	 * Arguments that are not LOIShape are ignored.
	 */
	public void removeShape(java.awt.Shape aShape) {
		if (aShape instanceof LOIShape) {
			removeLOI((LOIShape)aShape);
		}
	}

	public void addLOI(LOIShape aLOI) {
		aLOI.setSliceDirection(sliceDirection);
		int slice = aLOI.getSliceNum();
		// Appending walks to the tail, so insertion order is kept and each add costs the length of
		// the chain.
		if (shapes[slice] == null) {
			shapes[slice] = aLOI;
		}
		else {
			LOIShape current = shapes[slice];

			while (current.getNext() != null) {
				current = current.getNext();
			}

			current.setNext(aLOI);
		}
	}

	public void addStaticLOI(LOIShape aLOI) {
		aLOI.setSliceDirection(sliceDirection);
		if (staticShapes == null) {
			staticShapes = aLOI;
		}
		else {
			LOIShape current = staticShapes;

			while (current.getNext() != null) {
				current = current.getNext();
			}

			current.setNext(aLOI);
		}
	}

	/**
	 * Unlinks aLOI by reference from the chain chosen by isPermanent; a shape not found there
	 * leaves the lists unchanged.
	 */
	public void removeLOI(LOIShape aLOI) {
		boolean isStatic = aLOI.isPermanent();

		LOIShape previousLOI = null;

		if (isStatic) {
			for (LOIShape currentLOI = staticShapes; currentLOI != null; currentLOI = currentLOI.getNext()) {
				if (currentLOI == aLOI) {
					if (previousLOI != null) {
						previousLOI.setNext(currentLOI.getNext());
					}
					else {
						staticShapes = currentLOI.getNext();
					}
				}
				previousLOI = currentLOI;
			}
		}
		else {
			int slice = aLOI.getSliceNum();
			for (LOIShape currentLOI = shapes[slice]; currentLOI != null; currentLOI = currentLOI.getNext()) {
				if (currentLOI == aLOI) {
					if (previousLOI != null) {
						previousLOI.setNext(currentLOI.getNext());
					}
					else {
						shapes[slice] = currentLOI.getNext();
					}
					// Detaching the removed node keeps it from still pointing into the chain.
					currentLOI.setNext(null);
				}
				previousLOI = currentLOI;
			}
		}
	}

	/**
	 * Matches by reference in the chain chosen by isPermanent, so a shape that was never added
	 * here is not changed.
	 */
	public void setShapeHighlightState(java.awt.Shape shape, boolean highlight) {
		if (shape instanceof LOIShape) {

			LOIShape aLOI = (LOIShape)shape;
			boolean isStatic = aLOI.isPermanent();

			if (isStatic) {
				for (LOIShape currentLOI = staticShapes; currentLOI != null; currentLOI = currentLOI.getNext()) {
					if (currentLOI == aLOI) {
						currentLOI.setHighlighted(highlight);
					}
				}
			}
			else {
				int slice = aLOI.getSliceNum();
				for (LOIShape currentLOI = shapes[slice]; currentLOI != null; currentLOI = currentLOI.getNext()) {
					if (currentLOI == aLOI) {
						currentLOI.setHighlighted(highlight);
					}
				}
			}
		}
	}

	public LOIShape getShape(int slice) {
		return shapes[slice] ;
	}

	//get all shapes on a slice of a certain color
	public java.awt.Shape[] getShapes(int slice, Color aColor) {
		// Counts matches first to size the array, then fills it in chain order. Colours are
		// compared with ==, so only the same Color instance matches. Null is returned when nothing
		// matches.
		java.awt.Shape[] shapesToReturn = null;
		int num = 0;

		for (LOIShape current = shapes[slice]; current != null; current = current.getNext()) {
			if (current.getSpecialColor() == aColor) {
				num++;
			}
		}

		if (num > 0) {
			shapesToReturn = new java.awt.Shape[num];
			int ctr = 0;
			for (LOIShape current = shapes[slice]; current != null; current = current.getNext()) {
				if (current.getSpecialColor() == aColor) {
					shapesToReturn[ctr++] = current;
				}
			}
		}
		return shapesToReturn;
	}

	public LOIShape getStaticShape() {
		return staticShapes;
	}

	//get all static shapes of a certain color
	public java.awt.Shape[] getStaticShapes(Color aColor) {
		java.awt.Shape[] shapesToReturn = null;
		int num = 0;

		for (LOIShape current = staticShapes; current != null; current = current.getNext()) {
			if (current.getSpecialColor() == aColor) {
				num++;
			}
		}

		if (num > 0) {
			shapesToReturn = new java.awt.Shape[num];
			int ctr = 0;
			for (LOIShape current = staticShapes; current != null; current = current.getNext()) {
				if (current.getSpecialColor() == aColor) {
					shapesToReturn[ctr++] = current;
				}
			}
		}
		return shapesToReturn;
	}

	/**
	 * Drops every slice chain at once; hasShapes then reports false.
	 */
	public void clear() {
		//static shapes are kept
		shapes = null;
	}

	public boolean hasShapes() {
		return shapes != null;
	}

	public boolean hasStaticShapes() {
		return staticShapes != null;
	}
}
