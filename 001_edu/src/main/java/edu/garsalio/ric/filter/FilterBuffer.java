package edu.garsalio.ric.filter;

import java.nio.FloatBuffer;

/**
 * Class for creating buffers for image filtering.
 */
public class FilterBuffer {
	
	protected FloatBuffer workBuffer;		// Floating point work buffer.
	protected int sliceSize;				// Total size of one slice (cols*rows).
	protected int numType;					// The number type of this buffer.
	protected int numBytes;					// The number of bytes per voxel.
	protected float intercept;				// The intercept value.
	
	protected float[] bufferFirst;			// The first buffer.
	protected float[] bufferSecond;			// The second buffer.
	protected float[][] bufferVolume;		// The volume buffer.
	
	public static final int DEFAULT_NUM_SLICES = 5;		// The default number of slices if initializing the volume buffer.
	
	/** Constructor with given parameters. */
	public FilterBuffer(int sliceSize, int numType, int numBytes, FloatBuffer workBuffer, float intercept) {
		this.sliceSize = sliceSize;
		this.numType = numType;
		this.numBytes = numBytes;
		this.intercept = intercept;
		this.workBuffer = workBuffer;
	}
	
	/** Initializes the necessary buffers (first, second, and volume). */
	public void initialize() {
		// Each call allocates fresh zeroed arrays and drops any earlier contents. Before the first
		// call the buffers are null.
		bufferFirst = new float[sliceSize];
		bufferSecond = new float[sliceSize];
		// For example, a 256x256 slice gives 65536 floats per plane, so 5 slices hold 327680
		// floats.
		bufferVolume = new float[DEFAULT_NUM_SLICES][sliceSize];
	}
	
	/** Returns the slice (plane) size. */
	public int getSliceSize() {
		return sliceSize;
	}
	
	/** Returns the intercept. */
	public float getIntercept() {
		return intercept;
	}
	
	/** Returns true if buffers have already been initialized. */
	public boolean isInitialized() {
		// The volume buffer is not checked; initialize allocates it together with these two.
		return bufferFirst != null && bufferSecond != null;
	}
	
	/** Returns the first buffer. */
	public float[] getBufferFirst() {
		// Returns the internal array itself, so callers' writes change this buffer.
		return bufferFirst;
	}
	
	/** Returns the second buffer. */
	public float[] getBufferSecond() {
		return bufferSecond;
	}
	
}
