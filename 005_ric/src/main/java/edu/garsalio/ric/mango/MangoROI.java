/*
 * Routes region-of-interest edits for one image to the managers it was built with: a byte mask
 * manager for voxel-level values, one plain and one special shape manager per slice direction, and
 * two point managers. Each shape method picks its manager by comparing the direction argument with
 * the three constants in turn. For any other number, value-returning methods give null and void
 * ones do nothing. Plain shapes and points take an int color, while the special ones take a
 * java.awt.Color, with strokes, highlight state and immutable or static variants.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.PointsManager;
import edu.garsalio.ric.roi.PointsSpecialManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.ShapesManager;
import edu.garsalio.ric.roi.ShapesSpecialManager;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.nio.ByteBuffer;

public class MangoROI {
	private final ROIMaskManager roiMask;
	private final ShapesManager axialShapes;
	private final ShapesManager coronalShapes;
	private final ShapesManager sagittalShapes;

	private final ShapesSpecialManager axialShapesP;
	private final ShapesSpecialManager coronalShapesP;
	private final ShapesSpecialManager sagittalShapesP;

	private final PointsManager points;
	private final PointsSpecialManager pointsSpecial;

	/**
	 * These direction codes are compared in order: axial, coronal, sagittal. They also fix which
	 * slot of the constructor's arrays feeds each field.
	 */
	public static final int SLICE_DIRECTION_AXIAL = 0;
	public static final int SLICE_DIRECTION_CORONAL = 1;
	public static final int SLICE_DIRECTION_SAGITTAL = 2;
	
	/**
	 * Reads indexes 0, 1 and 2 of both arrays, so each needs at least three elements, ordered like
	 * the direction constants. A shorter array throws ArrayIndexOutOfBoundsException and a null
	 * one throws NullPointerException; extra elements are ignored.
	 */
	protected MangoROI(ROIMaskManager maskROI, ShapesManager[] shapes, ShapesSpecialManager[] shapesSpecial, PointsManager points, PointsSpecialManager pointsSpecial) {
		roiMask = maskROI;
		axialShapes = shapes[0];
		coronalShapes = shapes[1];
		sagittalShapes = shapes[2];

		axialShapesP = shapesSpecial[0];
		coronalShapesP = shapesSpecial[1];
		sagittalShapesP = shapesSpecial[2];

		this.points = points;
		this.pointsSpecial = pointsSpecial;
	}

	/**
	 * Voxel (x, y, z) calls go straight to the mask manager; replaceROIMaskValue and
	 * addROIMaskValue differ only in which of its methods they invoke.
	 */
	public void replaceROIMaskValue(int x, int y, int z, byte val) {
		roiMask.replaceROIMaskValue(x, y, z, val);
	}
	
	public void addROIMaskValue(int x, int y, int z, byte val) {
		roiMask.addROIMaskValue(x, y, z, val);
	}

	public byte getROIMaskValue(int x, int y, int z) {
		return roiMask.getROIMaskValue(x, y, z);
	}

	/**
	 * Example: addShape(1, 40, c, s) reaches coronalShapes.addShape(s, 40, c), with the shape
	 * moved to the front of the arguments. addShape(3, ...) returns null and stores nothing.
	 */
	public Shape addShape(int dimension, int slice, int color, Shape shape) {
		if(dimension == SLICE_DIRECTION_AXIAL) {
			return axialShapes.addShape(shape, slice, color);
		} else if(dimension == SLICE_DIRECTION_CORONAL) {
			return coronalShapes.addShape(shape, slice, color);
		} else if(dimension == SLICE_DIRECTION_SAGITTAL) {
			return sagittalShapes.addShape(shape, slice, color);
		} else {
			return null;
		}
	}

	public Shape addSpecialShape(int dimension, int slice, Color color, Shape shape, Stroke stroke) {
		if(dimension == SLICE_DIRECTION_AXIAL) {
			return axialShapesP.addShape(shape, slice, color, stroke);
		} else if(dimension == SLICE_DIRECTION_CORONAL) {
			return coronalShapesP.addShape(shape, slice, color, stroke);
		} else if(dimension == SLICE_DIRECTION_SAGITTAL) {
			return sagittalShapesP.addShape(shape, slice, color, stroke);
		} else {
			return null;
		}
	}

	public Shape addImmutableShape(int dimension, int slice, Shape shape, Color color, Stroke stroke) {
		if(dimension == SLICE_DIRECTION_AXIAL) {
			return axialShapesP.addImmutableShape(shape, slice, color, stroke);
		} else if(dimension == SLICE_DIRECTION_CORONAL) {
			return coronalShapesP.addImmutableShape(shape, slice, color, stroke);
		} else if(dimension == SLICE_DIRECTION_SAGITTAL) {
			return sagittalShapesP.addImmutableShape(shape, slice, color, stroke);
		} else {
			return null;
		}
	}
	
	/**
	 * Unlike addImmutableShape, no slice number is passed to the manager.
	 */
	public Shape addImmutableStaticShape(int dimension, Shape shape, Color color, Stroke stroke) {
		if(dimension == SLICE_DIRECTION_AXIAL) {
			return axialShapesP.addStaticShape(shape, color, stroke);
		} else if(dimension == SLICE_DIRECTION_CORONAL) {
			return coronalShapesP.addStaticShape(shape, color, stroke);
		} else if(dimension == SLICE_DIRECTION_SAGITTAL) {
			return sagittalShapesP.addStaticShape(shape, color, stroke);
		} else {
			return null;
		}
	}
	
	/**
	 * Looks only in the plain managers, so a shape added through the special methods must be
	 * removed with removeSpecialShape.
	 */
	public void removeShape(int dimension, Shape shape) {
		if(dimension == SLICE_DIRECTION_AXIAL) {
			axialShapes.removeShape(shape);
		} else if(dimension == SLICE_DIRECTION_CORONAL) {
			coronalShapes.removeShape(shape);
		} else if(dimension == SLICE_DIRECTION_SAGITTAL) {
			sagittalShapes.removeShape(shape);
		}
	}
	
	public void removeSpecialShape(int dimension, Shape shape) {
		if(dimension == SLICE_DIRECTION_AXIAL) {
			axialShapesP.removeShape(shape);
		} else if(dimension == SLICE_DIRECTION_CORONAL) {
			coronalShapesP.removeShape(shape);
		} else if(dimension == SLICE_DIRECTION_SAGITTAL) {
			sagittalShapesP.removeShape(shape);
		}
	}

	public Shape[] getShapes(int dimension, int slice, int color) {
		if(dimension == SLICE_DIRECTION_AXIAL) {
			return axialShapes.getShapes(slice, color);
		} else if(dimension == SLICE_DIRECTION_CORONAL) {
			return coronalShapes.getShapes(slice, color);
		} else if(dimension == SLICE_DIRECTION_SAGITTAL) {
			return sagittalShapes.getShapes(slice, color);
		} else {
			return null;
		}
	}

	public Shape[] getSpecialShapes(int dimension, int slice, Color color) {
		if(dimension == SLICE_DIRECTION_AXIAL) {
			return axialShapesP.getShapes(slice, color);
		} else if(dimension == SLICE_DIRECTION_CORONAL) {
			return coronalShapesP.getShapes(slice, color);
		} else if(dimension == SLICE_DIRECTION_SAGITTAL) {
			return sagittalShapesP.getShapes(slice, color);
		} else {
			return null;
		}
	}

	/**
	 * Highlighting exists only for special shapes; the plain managers get no such call here.
	 */
	public void setShapeHighlightState(int dimension, Shape shape, boolean highlighted) {
		if(dimension == SLICE_DIRECTION_AXIAL) {
			axialShapesP.setShapeHighlightState(shape, highlighted);
		} else if(dimension == SLICE_DIRECTION_CORONAL) {
			coronalShapesP.setShapeHighlightState(shape, highlighted);
		} else if(dimension == SLICE_DIRECTION_SAGITTAL) {
			sagittalShapesP.setShapeHighlightState(shape, highlighted);
		}
	}

	/**
	 * Points are not split by direction: one manager holds them all, with the Coordinate carrying
	 * position and the int color passed as given.
	 */
	public void addPoint(Coordinate pt, int color) {
		points.addPoint(pt, color);
	}

	public void addSpecialPoint(Coordinate pt, Color color) {
		pointsSpecial.addPoint(pt, color);
	}

	/**
	 * Goes to the same special points manager that addSpecialPoint uses, but through its
	 * immutable-add call.
	 */
	public void addImmutablePoint(Coordinate pt, Color color) {
		pointsSpecial.addImmutablePoint(pt, color);
	}
	
	public void removePoint(Coordinate pt, int color) {
		points.removePoint(pt, color);
	}

	public void removeSpecialPoint(Coordinate pt, Color color) {
		pointsSpecial.removePoint(pt, color);
	}

	/**
	 * Only special points can be highlighted, and a point is named by its coordinate and Color
	 * together.
	 */
	public void setPointHighlightState(Coordinate pt, Color color, boolean state) {
		pointsSpecial.setPointHighlightState(pt, color, state);
	}

	public Coordinate[] getPoints(int color) {
		return points.getPoints(color);
	}

	public Coordinate[] getSpecialPoints(Color color) {
		return pointsSpecial.getPoints(color);
	}

	public void roiMaskOperationCompleted() {
		roiMask.roiMaskOperationCompleted();
	}

	public void roiMaskOperationCompleted(String description) {
		roiMask.roiMaskOperationCompleted();
	}

	/**
	 * Both mask getters return a single byte from the mask manager: this one for used ROIs, the
	 * next for selected ones.
	 */
	public byte getROIUsedMask() {
		return roiMask.getUsedROIs();
	}
	
	public byte getROISelectedMask() {
		return roiMask.getSelectedROIs();
	}

	/**
	 * Returns whatever buffer the mask manager gives, with no copy or position reset here.
	 */
	public ByteBuffer getROIMaskBuffer() {
		return roiMask.getROIMaskBuffer();
	}
}
