/*
 * Scratch storage for a filter pass. initialize() allocates two slice-sized float arrays and a
 * five-slice stack, and getWorkBuffer() returns a float view onto either one shared temporary byte
 * buffer or a per-timepoint work buffer. Which source is used is fixed by the public constructor
 * that was called.
 */
package edu.garsalio.ric.volume.operations.filter;

import edu.garsalio.ric.volume.TimepointUser;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class FilterBuffer {
	private ByteBuffer tempBuffer;
	private ByteBuffer[] workBuffers;
	
	private final TimepointUser timepointUser;
	
	protected double intercept;
	
	protected float[] bufferFirst;
	protected float[] bufferSecond;
	protected float[][] bufferVolume;
	
	protected int sliceSize;
	
	public static final int DEFAULT_NUM_SLICES = 5;
	
	public FilterBuffer(final int sliceSize, final ByteBuffer tempBuffer, final double intercept) {
		// No timepoint user is set here and workBuffers stays null, so getWorkBuffer falls through
		// to tempBuffer.
		this(null, sliceSize, intercept);
		this.tempBuffer = tempBuffer;
	}
	
	public FilterBuffer(final TimepointUser timepointUser, final int sliceSize, final ByteBuffer[] workBuffers, final double intercept) {
		this(timepointUser, sliceSize, intercept);
		this.workBuffers = workBuffers;
	}
	
	private FilterBuffer(final TimepointUser timepointUser, final int sliceSize, final double intercept) {
		this.timepointUser = timepointUser;
		this.sliceSize = sliceSize;
		this.intercept = intercept;
	}
	
	public float[] getBufferFirst() {return bufferFirst;}
	
	public float[] getBufferSecond() {return bufferSecond;}
	
	public double getIntercept() {return intercept;}
	
	public int getSliceSize() {return sliceSize;}
	
	public void initialize() {
		bufferFirst = new float[sliceSize];
		bufferSecond = new float[sliceSize];
		
		bufferVolume = new float[DEFAULT_NUM_SLICES][sliceSize];
	}
	
	/**
	 * Checks only the two slice arrays; initialize() sets them together with bufferVolume.
	 */
	public boolean isInitialized() {return (bufferFirst != null && bufferSecond != null);}
	
	/**
	 * With work buffers, a series of one timepoint reads the buffer at the timepoint user's
	 * current timepoint. Otherwise timeIndex selects the buffer, and index 0 is used when
	 * timeIndex is past the end. rewind() resets the position so the float view starts at byte 0.
	 */
	protected FloatBuffer getWorkBuffer(final int timeIndex, final int timepoints) {
		if(workBuffers != null) {
			if(timepoints <= 1) {
				final int timepoint = timepointUser.getCurrentTimepoint();
				return workBuffers[timepoint].rewind().asFloatBuffer();
			}
			if(timeIndex < workBuffers.length) return workBuffers[timeIndex].rewind().asFloatBuffer();
			return workBuffers[0].rewind().asFloatBuffer();
			
		} else if(tempBuffer != null) {
			return tempBuffer.rewind().asFloatBuffer();
		}
		return null;
	}
}
