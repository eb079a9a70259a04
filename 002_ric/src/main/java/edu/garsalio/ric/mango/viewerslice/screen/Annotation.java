/*
 * Holds a mutable colour, text and integer code for an annotation. The constructor sets only
 * colour and text, so code stays 0 until setCode is called.
 */
package edu.garsalio.ric.mango.viewerslice.screen;

import java.awt.Color;

public class Annotation {
	/**
	 * Annotation color
	 */
	private Color color;

	/**
	 * Annotation text.
	 */
	private String text;

	/**
	 * Annotation integer code.
	 */
	private int code;

	/**
	 * Constructor.
	 */
	protected Annotation(Color color, String text) {
		this.color = color;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public Color getColor() {
		return color;
	}

	public String getText() {
		return text;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		// Prints all three fields; a null colour or text appears as the word null.
		return "Annotation [color=" + color + ", text=" + text + ", code=" + code + "]";
	}

}
