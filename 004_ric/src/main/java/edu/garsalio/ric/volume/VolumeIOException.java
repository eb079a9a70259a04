package edu.garsalio.ric.volume;

/**
 * Thrown when reading or writing image data fails.
 */
public class VolumeIOException extends java.io.IOException {
	private static final long serialVersionUID = 1L;

	public VolumeIOException(String message) {
		super(message);
	}

	public VolumeIOException(Throwable cause) {
		super(cause);
	}
}
