package edu.garsalio.ric.visualization.surface.io;

import java.nio.FloatBuffer;

/**
 * Walks the values of one or more float buffers in turn, as if they were one list. Each buffer is
 * read from index 0 to its capacity with absolute gets, so the positions of the buffers are left
 * alone. Null buffers, and a null array, hold no values.
 */
public class FloatIterator {

	private final FloatBuffer[] buffers;
	private int bufferIndex;
	private int index;

	public FloatIterator(FloatBuffer[] buffers) {
		this.buffers = buffers;
	}

	/**
	 * @return true if a call to next will return a value
	 */
	public boolean hasNext() {
		if (buffers == null) {
			return false;
		}

		// Skips buffers that are null or already read to the end.
		while (bufferIndex < buffers.length) {
			if ((buffers[bufferIndex] != null) && (index < buffers[bufferIndex].capacity())) {
				return true;
			}

			bufferIndex++;
			index = 0;
		}

		return false;
	}

	/**
	 * @return the next value
	 * @throws java.util.NoSuchElementException if there are no more values
	 */
	public float next() {
		if (!hasNext()) {
			throw new java.util.NoSuchElementException();
		}

		return buffers[bufferIndex].get(index++);
	}
}
