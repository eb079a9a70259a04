package edu.garsalio.ric.visualization.surface.io;

/**
 * Exception signalling that a surface file could not be read or written.
 */
public class SurfaceFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public SurfaceFormatException(String msg) {
		super(msg);
	}

	/**
	 * Keeps t as the cause; the message becomes t.toString(), or null when t is null.
	 */
	public SurfaceFormatException(Throwable t) {
		super(t);
	}
}
