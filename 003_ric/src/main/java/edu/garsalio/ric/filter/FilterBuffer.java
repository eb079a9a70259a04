package edu.garsalio.ric.filter;

import edu.garsalio.ric.volume.TimepointUser;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Holds the slice-sized scratch arrays shared by the filters, plus the data source: either one
 * ByteBuffer per timepoint or a single temporary ByteBuffer.
 */
public class FilterBuffer
{
	private TimepointUser timepointUser;
	private ByteBuffer[] workBuffers;
	private ByteBuffer tempBuffer;

	protected int sliceSize;
	protected int numType;
	protected int numBytes;
	protected float intercept;
	protected float[] bufferFirst;
	protected float[] bufferSecond;
	protected float[][] bufferVolume;
	public static final int DEFAULT_NUM_SLICES = 5;
/**
* Initialize variables.
*
* @param aUser 					TimepointUser.
* @param aSize 					Slice size.
* @param aType 					Data type.
* @param aBytes				Number of bytes per value.
* @param aMin					The minimum value.
*/
	protected FilterBuffer(TimepointUser aUser, int aSize, int aType, int aBytes, float aMin)
	{
		timepointUser = aUser;
		sliceSize = aSize;
		numType = aType;
		numBytes = aBytes;
		// The intercept is the value the rank filters pad with wherever a kernel reaches outside
		// the data.
		intercept = aMin;
	}//end FilterBuffer() constructor
//-------------------------------------------------------------------------
/**
* Initialize variables.
*
* @param aUser 					TimepointUser.
* @param aSize 					Slice size.
* @param aType 					Data type.
* @param aBytes				Number of bytes per value.
* @param aWorkBuffer		The array of allocated ByteBuffers to work with.
* @param aMin					The minimum value.
*/
	public FilterBuffer(TimepointUser aUser, int aSize, int aType, int aBytes, ByteBuffer[] aWorkBuffer, float aMin)
	{
		this(aUser, aSize, aType, aBytes, aMin);
		workBuffers = aWorkBuffer;
	}//end FilterBuffer() constructor
//-------------------------------------------------------------------------
/**
* Initialize variables.
*
* @param aSize 					Slice size.
* @param aType 					Data type.
* @param aBytes				Number of bytes per value.
* @param aWorkBuffer		The allocated ByteBuffer to work with.
* @param aMin					The minimum value.
*/
	public FilterBuffer(int aSize, int aType, int aBytes, ByteBuffer aWorkBuffer, float aMin)
	{
		// With no TimepointUser, this form relies on tempBuffer alone in getWorkBuffer.
		this(null, aSize, aType, aBytes, aMin);
		tempBuffer = aWorkBuffer;
	}//end FilterBuffer() constructor
//-------------------------------------------------------------------------
/**
* Initialize the buffers, allocate the necessary space.
*/
	public void initialize()
	{
		// Must run before any filter reads bufferFirst, bufferSecond or bufferVolume, since they
		// stay null until now.
		bufferFirst = new float[sliceSize];
		bufferSecond = new float[sliceSize];

		// Only DEFAULT_NUM_SLICES slices are held; FilterRankVolume replaces this array when its
		// kernel is larger.
		bufferVolume = new float[DEFAULT_NUM_SLICES][sliceSize];
	}//end initialize()
//-------------------------------------------------------------------------
/**
* Get the ByteBuffer where the data is stored to work on.
*/
	public FloatBuffer getWorkBuffer(int timeIndex, int timepoints)
	{
		FloatBuffer buffer = null;
		int workTime = 0;

		// workBuffers wins over tempBuffer, and null is returned when neither is set.
		if(workBuffers != null)
		{
			// With at most one timepoint, timeIndex is ignored and the TimepointUser's current
			// timepoint picks the buffer.
			if(timepoints <= 1)
			{
				workTime = timepointUser.getCurrentTimepoint();

				// Rewinding first makes the float view start at byte 0, since asFloatBuffer begins
				// at the current position; each call gives a fresh view with its own position.
				buffer = (workBuffers[workTime].rewind()).asFloatBuffer();
			}
			else if(timeIndex < workBuffers.length)
			{
				buffer = (workBuffers[timeIndex].rewind()).asFloatBuffer();
			}
			else
			{
				// An index past the end falls back to the first buffer rather than throwing.
				buffer = (workBuffers[0].rewind()).asFloatBuffer();
			}
		}
		else if(tempBuffer != null)
		{
			buffer = (tempBuffer.rewind()).asFloatBuffer();
		}

		return buffer;
	}//end getWorkBuffer()
//-------------------------------------------------------------------------
	public int getSliceSize()
	{
		return sliceSize;
	}//end getSliceSize()
//-------------------------------------------------------------------------
	public float getIntercept()
	{
		return intercept;
	}//end getIntercept()
//-------------------------------------------------------------------------
	public boolean isInitialized()
	{
		// bufferVolume is not checked here.
		if(bufferFirst != null && bufferSecond != null) return true;
		else return false;
	}//end isInitialized()
//-------------------------------------------------------------------------
	public float[] getBufferFirst()
	{
		return bufferFirst;
	}//end getBufferFirst()
//-------------------------------------------------------------------------
	public float[] getBufferSecond()
	{
		return bufferSecond;
	}//end getBufferSecond()
//-------------------------------------------------------------------------
}//end FilterBuffer class
