package edu.garsalio.ric.mango.viewerslice.screen;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * A shape being dragged or stretched on the screen: the shape the drag began with, kept as given,
 * and the transform that the drag so far applies to it. Each setTransform replaces the whole
 * transform, so it is always applied to the original shape, never added to the last one.
 */
public class TransformableShape {
	/**
	 * The shape the drag began with.
	 */
	private final Shape shape;

	/**
	 * The transform applied to the shape, the identity until setTransform is called.
	 */
	private final AffineTransform transform = new AffineTransform();

	/**
	 * Constructor.
	 */
	public TransformableShape(Shape shape) {
		this.shape = shape;
	}

	/**
	 * Replaces the transform, with the six values in the order of AffineTransform: x scale, y
	 * shear, x shear, y scale, x translation, y translation.
	 */
	public void setTransform(double m00, double m10, double m01, double m11, double m02, double m12) {
		transform.setTransform(m00, m10, m01, m11, m02, m12);
	}

	/**
	 * @return a new shape, the original shape under the current transform
	 */
	public Shape createTransformedShape() {
		return transform.createTransformedShape(shape);
	}

	/**
	 * @return the bounds of the shape under the current transform
	 */
	public Rectangle getBounds() {
		return createTransformedShape().getBounds();
	}
}
