package edu.garsalio.ric.volume;

/**
 * Thrown when a header cannot be read, is not of the expected format, or lacks what is needed to
 * build or write an image.
 */
public class InvalidHeaderException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidHeaderException(String message) {
		super(message);
	}

	public InvalidHeaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
