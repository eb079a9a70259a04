package edu.garsalio.ric.roi.mask.manager;

/**
 * The settings of an ROI that was added as a solid shape, kept so that the shape can be moved and
 * added again with the same size and form. The shape code is 0 for a circle, 1 for a square, 2 for
 * a sphere and 3 for a cube.
 */
public class Solid {
	private final double size;
	private final int shape;

	/**
	 * @param size the size of the shape in mm, the radius for a circle or sphere
	 * @param shape the shape code: 0 circle, 1 square, 2 sphere, 3 cube
	 */
	public Solid(double size, int shape) {
		this.size = size;
		this.shape = shape;
	}

	/**
	 * @return the size of the shape in mm, as it was given when the shape was added
	 */
	public double getSize() {
		return size;
	}

	/**
	 * @return <code>true</code> for a circle or sphere, <code>false</code> for a square or cube
	 */
	public boolean isRound() {
		// Codes 0 (circle) and 2 (sphere) are the round shapes.
		return shape == 0 || shape == 2;
	}
}
