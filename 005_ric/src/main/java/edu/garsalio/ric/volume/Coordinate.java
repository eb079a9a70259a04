package edu.garsalio.ric.volume;

/**
 * Conceptually, a class representing a single voxel point in 3-dimensional
 * image space. Strictly speaking, it is being used to represent <i>any</i>
 * point in 3-dimensional space, but is being called a Coordinate to keep things
 * more simple.
 * 
 */
public class Coordinate implements Cloneable {

	/** The value on the x axis (column). (image coordinates) */
	public double xDbl;

	/** The value on the y axis (row). (image coordinates) */
	public double yDbl;

	/** The value on the z axis (slice). (image coordinates) */
	public double zDbl;

	/** The integer form of the x value. */
	public int xInt;

	/** The integer form of the y value. */
	public int yInt;

	/** The integer form of the z value. */
	public int zInt;

	public static final int COORDINATE_TYPE_INDEX = 0;

	public static final int COORDINATE_TYPE_MM = 2;

	public static final int COORDINATE_TYPE_WORLD = 4;

	public static final int COORDINATE_TYPE_ATLAS = 8;

	/**
	 * NaN never compares equal, not even to itself, so test components with isOutOfRange or
	 * Double.isNaN, never ==.
	 */
	public static final double OUT_OF_RANGE = Double.NaN;

	/**
	 * Constructor.
	 */
	public Coordinate() {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Constructor.
	 * 
	 * @param coor
	 *            the pre-existing Coordinate object which contains the x, y,
	 *            and z values to initialize this object with.
	 * @see #setValues(Coordinate)
	 */
	public Coordinate(Coordinate coor) {
		// The int fields are copied as they are, so ints rounded by setValuesRound survive the
		// copy.
		this.setValues(coor);
	}

	/**
	 * Constructor
	 * 
	 * @param aX
	 *            initializes xDbl and xInt with this value
	 * @param aY
	 *            initializes yDbl and yInt with this value
	 * @param aZ
	 *            initializes zDbl and zInt with this value
	 * @see #setValues(double, double, double)
	 */
	public Coordinate(double aX, double aY, double aZ) {
		this.setValues(aX, aY, aZ);
	}

	/**
	 * Sets the x,y,z coordinate value from the 3 passed values and the integer
	 * value of the 3 passed values.
	 * 
	 * @param aX
	 *            sets the xDbl value to this
	 * @param aY
	 *            sets the yDbl value to this
	 * @param aZ
	 *            sets the zDbl value to this
	 * @see #setValuesRound(double, double, double)
	 * @see #setValues(Coordinate)
	 */
	public void setValues(double aX, double aY, double aZ) {
		xDbl = aX;
		yDbl = aY;
		zDbl = aZ;

		/*
		 * NOTE: DO NOT ROUND THESE VALUES! And keep them as positive values!
		 * Many functions (e.g. transform) expect values to be in all coordinate
		 * forms, and also expect values to have an absolute value less then 1
		 * when the int value is zero (e.g. 2.50 should not have an int value of
		 * 3). Additionally, negative vs positive coordinates need to be kept to
		 * distinguish between locations on opposite sides of the axis center
		 * point (e.g. -52 vs 52).
		 */
		xInt = (int) aX;
		// The cast truncates toward zero: 2.9 gives 2 and -0.7 gives 0.
		yInt = (int) aY;
		zInt = (int) aZ;
	}

	/**
	 * Sets the x,y,z coordinate value from the 3 passed values and the <i>
	 * rounded</i> integer value of the 3 passed values.
	 * 
	 * @param aX
	 *            sets the xDbl value to this
	 * @param aY
	 *            sets the yDbl value to this
	 * @param aZ
	 *            sets the zDbl value to this
	 * @see #setValues(double, double, double)
	 */
	public void setValuesRound(double aX, double aY, double aZ) {
		xDbl = aX;
		yDbl = aY;
		zDbl = aZ;

		// Math.round rounds half up: 2.5 gives 3 and -2.5 gives -2.
		xInt = (int) Math.round(aX);
		yInt = (int) Math.round(aY);
		zInt = (int) Math.round(aZ);
	}

	/**
	 * Sets the x,y,z coordinate values based on the passed Coordinate object.
	 * 
	 * @param coor
	 *            the Coordinate object that contains the values to use to
	 *            initialize this object.
	 */
	public void setValues(Coordinate coor) {
		xDbl = coor.xDbl;
		yDbl = coor.yDbl;
		zDbl = coor.zDbl;

		xInt = coor.xInt;
		yInt = coor.yInt;
		zInt = coor.zInt;
	}

	/**
	 * Returns the x,y,z double values as an array.
	 * 
	 * @return a new array holding xDbl, yDbl and zDbl, in that order.
	 */
	public double[] getValues() {
		return new double[] { xDbl, yDbl, zDbl };
	}

	/**
	 * Determines if all of the x,y,z values are set to zero. Only the double
	 * values are checked, not the integer values.
	 * 
	 * @return true if the x,y,z values are all set to zero.
	 */
	public boolean isAllZeros() {
		if (xDbl == 0 && yDbl == 0 && zDbl == 0)
			return true;

		return false;
	}

	/**
	 * Determines the distance from this object to the passed Coordinate object.
	 * 
	 * @param coor
	 *            the Coordinate object that will serve as the reference point
	 *            to this objects position.
	 * @return the distance from this objects position to the object that was
	 *         passed in as the coor parameter.
	 */
	public double distance(Coordinate coor) {
		double disX, disY, disZ;

		disX = xDbl - coor.xDbl;
		disY = yDbl - coor.yDbl;
		disZ = zDbl - coor.zDbl;

		// Euclidean distance in the units of the double fields, e.g. (0,0,0) to (3,4,0) is 5.
		return Math.sqrt(disX * disX + disY * disY + disZ * disZ);
	}

	@Override
	public boolean equals(Object obj) {
		// The same doubles set through setValues and setValuesRound can compare unequal, e.g. 2.6
		// gives xInt 2 versus 3. A coordinate with a NaN component is unequal to itself.
		if (!(obj instanceof Coordinate))
			return false;
		Coordinate that = (Coordinate) obj;

		/*
		 * It is necessary to check the integer form of the coordinates in
		 * addition to the double values since Mango often treats two different
		 * double coordinates as being the same value when their integer position
		 * matches (e.g. 50.2 and 50.999 are treated the same, as 50).
		 */
		if (xInt != that.xInt || yInt != that.yInt || zInt != that.zInt || xDbl != that.xDbl || yDbl != that.yDbl
				|| zDbl != that.zDbl)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Adding 0.0 maps -0.0 to 0.0, since equals treats them as the same value.
		long bits = Double.doubleToLongBits(xDbl + 0.0);
		bits = 31 * bits + Double.doubleToLongBits(yDbl + 0.0);
		bits = 31 * bits + Double.doubleToLongBits(zDbl + 0.0);
		int result = (int) (bits ^ (bits >>> 32));
		result = 31 * result + xInt;
		result = 31 * result + yInt;
		result = 31 * result + zInt;
		return result;
	}

	@Override
	public String toString() {
		return "Coordinate (X:" + xDbl + "  Y:" + yDbl + "  Z:" + zDbl + ") ";
	}

	/**
	 * Determines if any of the x,y,z components of the coordinate have a value
	 * that is equal to <code>OUT_OF_RANGE</code>.
	 * 
	 * @return true if any of the components have a value that is equal to
	 *         <code>OUT_OF_RANGE</code>
	 */
	public boolean isOutOfRange() {
		if (Double.isNaN(xDbl) || Double.isNaN(yDbl) || Double.isNaN(zDbl))
			return true;

		return false;
	}

}
