package edu.garsalio.ric.volume.formats.micropet;

import java.util.Vector;

/**
 * The values of one frame section of a microPET header: the lines after an end_of_header line,
 * up to the next one.
 */
public class Frame {


	/**
	 * The values of the frame's singles lines, in the order read.
	 */
	private final Vector<String> singles = new Vector<String>();


	private double frameDuration;
	private double maximum;
	private double minimum;
	private double scaleFactor;


	public double getFrameDuration() {
		return frameDuration;
	}

	public double getMaximum() {
		return maximum;
	}

	public double getMinimum() {
		return minimum;
	}

	public double getScaleFactor() {
		return scaleFactor;
	}

	/**
	 * The list is the frame's own, so values added to it are kept.
	 */
	public Vector<String> getSingles() {
		return singles;
	}

	public void setFrameDuration(double frameDuration) {
		this.frameDuration = frameDuration;
	}

	public void setMaximum(double maximum) {
		this.maximum = maximum;
	}

	public void setMinimum(double minimum) {
		this.minimum = minimum;
	}

	public void setScaleFactor(double scaleFactor) {
		this.scaleFactor = scaleFactor;
	}
}
