package edu.garsalio.ric.visualization.surface.io;

import java.nio.IntBuffer;

/**
 * Walks the triangle indices of a surface made of several parts as one list. The indices of each
 * part count from that part's first point, so the number of points of all earlier parts is added to
 * them: with parts of 100 and 50 points, index 0 of the second part is returned as 100. A part
 * without an index buffer lists its triangles' own points in order, so its indices run from 0 to
 * its point count minus 1. Index buffers are read from 0 to their capacity with absolute gets.
 */
public class IndexIterator {

	private final IntBuffer[] buffers;
	private final int[] pointCounts;
	private int part;
	private int index;
	private int offset;

	/**
	 * @param buffers the index buffer of each part; the array, or an entry, may be null
	 * @param pointCounts the number of points of each part, which also gives the number of parts
	 */
	public IndexIterator(IntBuffer[] buffers, int[] pointCounts) {
		this.buffers = buffers;
		this.pointCounts = pointCounts;
	}

	/**
	 * @return true if a call to next will return an index
	 */
	public boolean hasNext() {
		if (pointCounts == null) {
			return false;
		}

		while (part < pointCounts.length) {
			if (index < getPartSize(part)) {
				return true;
			}

			offset += pointCounts[part];
			part++;
			index = 0;
		}

		return false;
	}

	/**
	 * @return the next index
	 * @throws java.util.NoSuchElementException if there are no more indices
	 */
	public int next() {
		if (!hasNext()) {
			throw new java.util.NoSuchElementException();
		}

		IntBuffer buffer = getBuffer(part);
		int value = (buffer != null) ? buffer.get(index) : index;
		index++;

		return value + offset;
	}

	private IntBuffer getBuffer(int partIndex) {
		if ((buffers == null) || (partIndex >= buffers.length)) {
			return null;
		}

		return buffers[partIndex];
	}

	private int getPartSize(int partIndex) {
		IntBuffer buffer = getBuffer(partIndex);

		if (buffer != null) {
			return buffer.capacity();
		} else {
			return pointCounts[partIndex];
		}
	}
}
