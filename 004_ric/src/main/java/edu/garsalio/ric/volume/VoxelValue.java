/*
 * Reads and writes voxel values held in an image's per-timepoint byte buffers. Values are stored
 * either as native integers at their own byte width or as 4-byte floats, and each read can apply a
 * per-slice slope and intercept. A read at a location takes one of several paths: a direct read
 * when every coordinate is whole, linear, bilinear or trilinear blending of neighbours, separable
 * 11-tap sinc interpolation, a linear blend between adjacent timepoints, or a duration-weighted
 * average over volumes of variable length. The constructor picks the byte width and then calls
 * reconcile, which caches strides, dimensions, scale arrays and buffer references that every read
 * and write depends on. A separate temp buffer has parallel read and write methods that pick no
 * per-timepoint buffer.
 */
package edu.garsalio.ric.volume;

import edu.garsalio.ric.utilities.AppLogger;

import java.nio.ByteBuffer;

public class VoxelValue {

	private ByteBuffer tempBuffer;
	private ByteBuffer[] buffers;
	private Image image;
	private ImageDimensions imageDimensions;
	/**
	 * True when voxels are read at the image's own integer width; otherwise every voxel is read as
	 * a 4-byte float.
	 */
	private boolean nativeDataType;
	/**
	 * Reused across variable-timing reads; getRatiosForTimeRange only reallocates it when the
	 * number of overlapped volumes changes.
	 */
	private double[] timingRatios;
	private float variableTimingSize;
	/**
	 * Start time of each volume; read index by index alongside volumeTimes, which holds each
	 * volume's duration.
	 */
	private float[] cumulativeTimes;
	/**
	 * Indexed by slice counted across all timepoints: index = absolute byte offset /
	 * sliceSizeBytes.
	 */
	private float[] dataScaleIntercept;
	private float[] dataScaleSlope;
	private float[] volumeTimes;
	private int numTimepoints;
	private int numVoxelsVolume;
	private int sliceSizeBytes;
	private int typeNumBytes;
	private int volSize;
	private int volSizeBytes;
	private int xDim;
	/**
	 * Voxel strides come from the orientation; the matching *IncrementBytes fields are the same
	 * strides times typeNumBytes.
	 */
	private int xIncrement;
	private int xIncrementBytes;
	/**
	 * Last valid index on the axis; an integer part equal to it means the +1 neighbour lies
	 * outside and contributes zero.
	 */
	private int xMax;
	private int yDim;
	private int yIncrement;
	private int yIncrementBytes;
	private int yMax;
	private int zDim;
	private int zIncrement;
	private int zIncrementBytes;
	private int zMax;
	private final ImageRange imageRange;
	private final ImageType imageType;
	private final Orientation orientation;
	/**
	 * Output of getRatiosForTimeRange: [0] is the first overlapped volume and [1] is the last.
	 */
	private final int[] timingIndices = new int[2];
	
	public static final int DEFAULT_NUM_BYTES = 4;
	/**
	 * Sinc kernel taps run from SINC_WIDTH_HALF_NEG to SINC_WIDTH_HALF, and tap ctr is stored at
	 * index ctr + SINC_WIDTH_HALF.
	 */
	public static final int SINC_WIDTH = 11;
	public static final int SINC_WIDTH_HALF = 5;
	public static final int SINC_WIDTH_HALF_NEG = -5;

	protected VoxelValue (Image image, ImageType imageType, ImageRange imageRange, ImageDimensions imageDimensions, Orientation orientation) {
		this.image = image;
		this.imageRange = imageRange;
		this.imageDimensions = imageDimensions;
		this.orientation = orientation;
		this.imageType = imageType;
		nativeDataType = image.isNativeIntegerType() || imageType.isRGBMode();
		// Non-native data is read as floats, so its width is 4 bytes.
		typeNumBytes = nativeDataType ? imageType.getNumBytesPerVoxel() : DEFAULT_NUM_BYTES;
		reconcile();
	}

	public boolean isVariableTiming () {
		// Variable timing is switched on by setting volume durations; reads then also need
		// cumulativeTimes of the same length.
		return volumeTimes != null;
	}

	public void setCumulativeTimes (float[] times) {
		cumulativeTimes = times;
	}

	public void setTempBuffer (ByteBuffer temp) {
		tempBuffer = temp;
	}

	public void setVariableTimingSize (float time) {
		variableTimingSize = time;
	}

	public void setVolumeTimes (float[] times) {
		volumeTimes = times;
	}

	private double getBufferValueAt (long offsetBytes) {
		// Splits an absolute byte offset into a timepoint buffer and an offset within it, e.g.
		// volSizeBytes 4000 and offset 9000 give buffer 2 and byte 1000. A single timepoint uses
		// buffer 0 and the raw offset.
		int bufferIndex = (int) (numTimepoints > 1 ? (offsetBytes / volSizeBytes) : 0);
		int volIndexBytes = (int) (numTimepoints > 1 ? (offsetBytes % volSizeBytes) : offsetBytes);
		
		if (nativeDataType)
			return getNativeIntegerValueAtByteIndex(volIndexBytes, bufferIndex);
		else
			return buffers[bufferIndex].getFloat(volIndexBytes);
	}
	
	private double getBufferValueAt (ByteBuffer buffer, long offsetBytes) {
		int volIndexBytes = (int) (numTimepoints > 1 ? (offsetBytes % volSizeBytes) : offsetBytes);
		
		// getNativeIntegerValueAt(ByteBuffer, int) expects a voxel index, not a byte index
		if (nativeDataType)
			return getNativeIntegerValueAt(buffer, volIndexBytes / typeNumBytes);
		else
			return buffer.getFloat(volIndexBytes);
	}
	
	/**
	 * Caller supplies the buffer index, so offsetBytes only needs reducing to within one volume.
	 */
	private double getBufferValueAt (long offsetBytes, int bufferIndex) {		
		int volIndexBytes = (int) (numTimepoints > 1 ? (offsetBytes % volSizeBytes) : offsetBytes);
		
		if (nativeDataType)
			return getNativeIntegerValueAtByteIndex(volIndexBytes, bufferIndex);
		else
			return buffers[bufferIndex].getFloat(volIndexBytes);
	}
	
	/**
	 * Blends two scaled voxels along one axis as A*(1-frac) + B*frac, e.g. A=10, B=20, frac=0.25
	 * gives 7.5 + 5 = 12.5. Offsets are within-volume bytes, and timeOffset (bytes) is added only
	 * to pick the slice scale.
	 */
	private double getPartialValue (ByteBuffer bufferCurrent, int offsetA, int offsetB, boolean limitA, boolean limitB, boolean useDataScale, double frac, int timeOffset) {
		
		// A neighbour pair whose first voxel is past the edge contributes nothing.
		if (limitA)
			return 0.0;
		
		// -Scale first value
		int dataScaleIndexA = (offsetA + timeOffset) / sliceSizeBytes;
		double dataScaleSlopeValA = (useDataScale) ? dataScaleSlope[dataScaleIndexA] : 1.0;
		double dataScaleInterceptValA = (useDataScale) ? dataScaleIntercept[dataScaleIndexA] : 0.0;
		double tempValA = (getBufferValueAt(bufferCurrent, offsetA) * dataScaleSlopeValA + dataScaleInterceptValA) * (1 - frac);
		
		// Scale second value (if we're at the edge of the axis, that value should be zero)
		double tempValB;
		if (limitB) {
			tempValB = 0;
		} else {
			int dataScaleIndexB = (offsetB + timeOffset) / sliceSizeBytes;
			double dataScaleSlopeValB = (useDataScale) ? dataScaleSlope[dataScaleIndexB] : 1.0;
			double dataScaleInterceptValB = (useDataScale) ? dataScaleIntercept[dataScaleIndexB] : 0.0;
			tempValB = (getBufferValueAt(bufferCurrent, offsetB) * dataScaleSlopeValB + dataScaleInterceptValB) * frac;
		}
		
		return tempValA + tempValB;
	}
	
	/**
	 * Finds the volumes that overlap [start, start+size) and returns the share of the window each
	 * one covers. Example: starts {0,2,5}, durations {2,3,4}, start 1, size 3 give end 4, indices
	 * 0..1 and ratios 1/3 and 2/3.
	 */
	private double[] getRatiosForTimeRange (double start, double size, double[] ratiosVal, int[] indices) {
		float[] timeOffsets = cumulativeTimes;
		float[] times = volumeTimes;
		double[] ratios = ratiosVal;
		int indexStart = -1;
		// Defaults to the last volume when the window end falls after every volume.
		int indexEnd = timeOffsets.length - 1;
		double end = start + size;
		double offsetStart;
		double offsetEnd;
		for (int ctr=0; ctr < timeOffsets.length; ctr++) {
			offsetStart = timeOffsets[ctr];
			offsetEnd = timeOffsets[ctr] + times[ctr];
			if (start >= offsetStart && start < offsetEnd)
				indexStart = ctr;
			if (end > offsetStart && end <= offsetEnd)
				indexEnd = ctr;
		}
		// A start that falls in no volume overlaps nothing, so no ratios are returned.
		int indexRange = (indexStart == -1) ? 0 : indexEnd - indexStart + 1;
		// Reuses the caller's array when its length already matches, which avoids an allocation on
		// every read.
		if (ratios == null || ratios.length != indexRange)
			ratios = new double[indexRange];
		int index;
		double currentEnd;
		double currentStart = start;
		double length;
		for (int ctr=0; ctr < ratios.length; ctr++) {
			index = indexStart + ctr;
			// Only the last overlapped volume is cut off at the window end; earlier ones run to
			// their own end.
			if (index == indexEnd)
				currentEnd = end;
			else
				currentEnd = timeOffsets[index] + times[index];
			length = currentEnd - currentStart;
			ratios[ctr] = length / size;
			currentStart = currentEnd;
		}

		indices[0] = indexStart;
		indices[1] = indexEnd;
		return ratios;
	}

	/**
	 * With variable timing, timepoint is a start time, and each overlapped volume is sampled and
	 * weighted by its ratio. Otherwise a fractional timepoint blends neighbours, e.g. 2.25 gives
	 * 0.75*vol2 + 0.25*vol3. The int arguments select the voxel-offset overload rather than
	 * recursing into this one.
	 */
	private double getValueAt (double xLoc, double yLoc, double zLoc, double timepoint, boolean useDataScale) {
		int tInt = (int)timepoint;
		double fracT = timepoint - tInt;
		boolean interpolateT = fracT != 0;
		double returnVal = 0;

		if (isVariableTiming()) {
			timingRatios = getRatiosForTimeRange(timepoint, variableTimingSize, timingRatios, timingIndices);
			for (int ctr=0; ctr < timingRatios.length; ctr++)
				returnVal += getValueAt(xLoc, yLoc, zLoc, numVoxelsVolume * (timingIndices[0] + ctr), useDataScale) * timingRatios[ctr];
		} else if (interpolateT) {
			double firstVal = getValueAt(xLoc, yLoc, zLoc, numVoxelsVolume * tInt, useDataScale);
			double secondVal = getValueAt(xLoc, yLoc, zLoc, numVoxelsVolume * (tInt + 1), useDataScale);
			returnVal = firstVal * (1 - fracT) + secondVal * fracT;
		} else {
			returnVal = getValueAt(xLoc, yLoc, zLoc, numVoxelsVolume * tInt, useDataScale);
		}
		return returnVal;
	}
	
	private double getValueAt (double xLoc, double yLoc, double zLoc, int timeOffset, boolean useDataScale) {
		return getValueAt(xLoc, yLoc, zLoc, timeOffset, useDataScale, false);
	}
	
	/**
	 * timeOffset is in voxels, e.g. numVoxelsVolume * t. Buffer reads use within-volume offsets,
	 * and the time part only selects the buffer and the slice scale.
	 */
	private double getValueAt (double xLoc, double yLoc, double zLoc, int timeOffset, boolean useDataScale, boolean useTemp) {
		ByteBuffer bufferCurrent = null;
		if (useTemp) {
			bufferCurrent = tempBuffer;
		} else {
			int bufferIndex = numTimepoints > 1 ? (timeOffset / volSize) : 0;
			// A timepoint past the loaded buffers reads as zero.
			if (bufferIndex >= buffers.length)
				return 0;
			bufferCurrent = buffers[bufferIndex];
		}
        
		// -Offset of timepoint in bytes
		int timeOffsetBytes = timeOffset * typeNumBytes;
        
		// -Integer-parts of location
		int xInt = (int)xLoc;
		int yInt = (int)yLoc;
		int zInt = (int)zLoc;
        
		// -Limit checking
		boolean xLimit = (xInt == xMax);
		boolean yLimit = (yInt == yMax);
		boolean zLimit = (zInt == zMax);
        
		// -Fractional-parts of location
		double fracX = xLoc - xInt;
		double fracY = yLoc - yInt;
		double fracZ = zLoc - zInt;
		double fracRemainderX = 1 - fracX;
		double fracRemainderY = 1 - fracY;
        
		// -Interpolation checking
		boolean interpolateX = (fracX != 0.0);
		boolean interpolateY = (fracY != 0.0);
		boolean interpolateZ = (fracZ != 0.0);
        
		double value = 0.0;
        
		// Trilinear interpolation
		if (interpolateX && interpolateY && interpolateZ) {
			// Get some offsets
			int xInc = xInt * xIncrementBytes;
			int xPlusInc = (xInt + 1) * xIncrementBytes;
			int yInc = yInt * yIncrementBytes;
			int yPlusInc = (yInt + 1) * yIncrementBytes;
			int zInc = zInt * zIncrementBytes;
			
			// get Z values interpolated along Y
			int offset11A = xInc + yInc + zInc;
			int offset11B = offset11A + zIncrementBytes;
			double tempVal11 = getPartialValue(bufferCurrent, offset11A, offset11B, false, zLimit, useDataScale, fracZ, timeOffsetBytes);

			int offset12A = xInc + yPlusInc + zInc;
			int offset12B = offset12A + zIncrementBytes;
			double tempVal12 = getPartialValue(bufferCurrent, offset12A, offset12B, yLimit, zLimit, useDataScale, fracZ, timeOffsetBytes);

			double value1 = tempVal11 * fracRemainderY + tempVal12 * fracY;
			
			// get Z values interpolated along Y
			int offset21A = xPlusInc + yInc + zInc;
			int offset21B = offset21A + zIncrementBytes;
			double tempVal21 = getPartialValue(bufferCurrent, offset21A, offset21B, xLimit, zLimit, useDataScale, fracZ, timeOffsetBytes);
			
			int offset22A = xPlusInc + yPlusInc + zInc;
			int offset22B = offset22A + zIncrementBytes;
			// This corner steps past the edge if either X or Y does.
			double tempVal22 = getPartialValue(bufferCurrent, offset22A, offset22B, xLimit || yLimit, zLimit, useDataScale, fracZ, timeOffsetBytes);

			double value2 = tempVal21 * fracRemainderY + tempVal22 * fracY;
			
			// take weighted value between X values
			value = value1 * fracRemainderX + value2 * fracX;
		}

		// Bilinear interpolation (X, Y)
		else if (interpolateX && interpolateY && !interpolateZ) {
			// Shared Y and Z part of both X-neighbour offsets; the Y blend is done at x and at
			// x+1.
			int offset = yInt * yIncrementBytes + zInt * zIncrementBytes;
			
			// take weighted value along Y
			int offsetA = xInt * xIncrementBytes + offset;
			int offsetB = offsetA + yIncrementBytes;
			double tempValA = getPartialValue(bufferCurrent, offsetA, offsetB, false, yLimit, useDataScale, fracY, timeOffsetBytes);
			
			offsetA = (xInt + 1) * xIncrementBytes + offset;
			offsetB = offsetA + yIncrementBytes;
			double tempValB = getPartialValue(bufferCurrent, offsetA, offsetB, xLimit, yLimit, useDataScale, fracY, timeOffsetBytes);
			
			value = tempValA * fracRemainderX + tempValB * fracX;
		}
		
		// Bilinear interpolation (X, Z)
		else if (interpolateX && !interpolateY && interpolateZ) {
			// Blends along Z at x and x+1, then weights the two results by the X fraction.
			int offset = yInt * yIncrementBytes + zInt * zIncrementBytes;
			
			// take weighted value along Z
			int offsetA = xInt * xIncrementBytes + offset;
			int offsetB = offsetA + zIncrementBytes;
			double tempValA = getPartialValue(bufferCurrent, offsetA, offsetB, false, zLimit, useDataScale, fracZ, timeOffsetBytes);
			
			offsetA = (xInt + 1) * xIncrementBytes + offset;
			offsetB = offsetA + zIncrementBytes;
			double tempValB = getPartialValue(bufferCurrent, offsetA, offsetB, xLimit, zLimit, useDataScale, fracZ, timeOffsetBytes);
			
			value = tempValA * fracRemainderX + tempValB * fracX;
		}
		
		// Bilinear interpolation (Y, Z)
		else if (!interpolateX && interpolateY && interpolateZ) {
			// Blends along Z at y and y+1, then weights the two results by the Y fraction.
			int offset = xInt * xIncrementBytes + zInt * zIncrementBytes;
			
			// take weighted value along Z
			int offsetA = yInt * yIncrementBytes + offset;
			int offsetB = offsetA + zIncrementBytes;
			double tempValA = getPartialValue(bufferCurrent, offsetA, offsetB, false, zLimit, useDataScale, fracZ, timeOffsetBytes);
			
			offsetA = (yInt + 1) * yIncrementBytes + offset;
			offsetB = offsetA + zIncrementBytes;
			double tempValB = getPartialValue(bufferCurrent, offsetA, offsetB, yLimit, zLimit, useDataScale, fracZ, timeOffsetBytes);
			
			value = tempValA * fracRemainderY + tempValB * fracY;
		}
		
		// Linear interpolation (Z)
		else if (!interpolateX && !interpolateY && interpolateZ) {
			// Single-axis cases pass the axis limit as limitB, so at the last index only
			// A*(1-frac) remains.
			int offsetA = xInt * xIncrementBytes + yInt * yIncrementBytes + zInt * zIncrementBytes;
			int offsetB = offsetA + zIncrementBytes;
			value = getPartialValue(bufferCurrent, offsetA, offsetB, false, zLimit, useDataScale, fracZ, timeOffsetBytes);
		}
		
		// Linear interpolation (Y)
		else if (!interpolateX && interpolateY && !interpolateZ) {
			int offsetA = xInt * xIncrementBytes + yInt * yIncrementBytes + zInt * zIncrementBytes;
			int offsetB = offsetA + yIncrementBytes;
			value = getPartialValue(bufferCurrent, offsetA, offsetB, false, yLimit, useDataScale, fracY, timeOffsetBytes);
		}
		
		// Linear interpolation (X)
		else if (interpolateX && !interpolateY && !interpolateZ) {
			int offsetA = xInt * xIncrementBytes + yInt * yIncrementBytes + zInt * zIncrementBytes;
			int offsetB = offsetA + xIncrementBytes;
			value = getPartialValue(bufferCurrent, offsetA, offsetB, false, xLimit, useDataScale, fracX, timeOffsetBytes);
		}
		
		// No interpolation
		else {
			// Whole coordinates read one voxel at an offset that includes the time part; the
			// offset readers split it into buffer and scale index themselves.
			long offsetT = xInt * xIncrement + yInt * yIncrement + zInt * zIncrement + timeOffset;
			if (useTemp) {
				value = (useDataScale) ? getValueAtOffsetTemp((int)offsetT) : getRawValueAtOffsetTemp((int)offsetT);
			} else {
				value = (useDataScale) ? getValueForOffset(offsetT) : getRawValueForOffset(offsetT);
			}
		}
        
		return value;
	}
	
	/**
	 * Fills the 11 sinc weights for taps -5..5 at distance ctr - frac, e.g. frac 0.5 gives about
	 * 0.637 for taps 0 and 1. A distance of exactly zero takes the limit value 1.
	 */
	private void makeWeights (double[] data, double frac) {		
		double temp;
		for (int ctr = SINC_WIDTH_HALF_NEG; ctr <= SINC_WIDTH_HALF; ctr++) {
			temp = Math.PI * (ctr - frac);
			if (temp == 0.0)
				data[ctr+SINC_WIDTH_HALF] = 1.0;
			else
				data[ctr+SINC_WIDTH_HALF] = Math.sin(temp) / temp;
		}
	}

	/**
	 * Skipped when no image is attached; otherwise refreshes the buffer references and the volume
	 * and slice sizes.
	 */
	private void reconcileBuffer () {
		if (image != null) {
			buffers = image.getWorkBuffers();
			numTimepoints = imageDimensions.getTimepoints();
			// Divisor that turns an absolute byte offset into a slice scale index.
			sliceSizeBytes = imageDimensions.getNumVoxelsSlice() * typeNumBytes;
			volSize = imageDimensions.getNumVoxelsVolume();
			volSizeBytes = volSize * typeNumBytes;
		}
	}
	
	/**
	 * One-dimensional sinc along the single axis whose flag is set (each caller sets exactly one),
	 * over 11 taps around the integer location. Taps outside the volume read as 0, but their
	 * weights still count in ratioSum.
	 */
	private double sincInterpolate (int xLoc, int yLoc, int zLoc, int timeOffset, boolean useDataScale, boolean doX, boolean doY, boolean doZ, double[] sincWeightsHolder) {
		// Fixed contribution of the two axes not being interpolated, one for each possible axis
		// choice.
		int offsetX = yLoc * yIncrement + zLoc * zIncrement;
		int offsetY = xLoc * xIncrement + zLoc * zIncrement;
		int offsetZ = xLoc * xIncrement + yLoc * yIncrement;
		double ratioSum = 0;
		double valueSum = 0;
		
		int bufferIndex = numTimepoints > 1 ? (timeOffset / volSize) : 0;
		
		double ratio, value;
		for (int ctr = SINC_WIDTH_HALF_NEG; ctr <= SINC_WIDTH_HALF; ctr++) {
			value = 0;
			ratio = sincWeightsHolder[ctr + SINC_WIDTH_HALF];
			ratioSum += ratio;
			
			// check limits
			if (doX && (xLoc + ctr < 0 || xLoc + ctr >= xDim || yLoc < 0 || yLoc >= yDim || zLoc < 0 || zLoc >= zDim)) {
				value = 0;
			} else if (doY && (xLoc < 0 || xLoc >= xDim || yLoc + ctr < 0 || yLoc + ctr >= yDim || zLoc < 0 || zLoc >= zDim)) {
				value = 0;
			} else if (doZ && (xLoc < 0 || xLoc >= xDim || yLoc < 0 || yLoc >= yDim || zLoc + ctr < 0 || zLoc + ctr >= zDim)) {
				value = 0;
			} else {
				int offset;
				if (doX)
					offset = (xLoc + ctr) * xIncrement + offsetX;
				else if (doY)
					offset = (yLoc + ctr) * yIncrement + offsetY;
				else
					offset = (zLoc + ctr) * zIncrement + offsetZ;
				int offsetBytes = offset * typeNumBytes;
				// The scale index uses the absolute byte position, time included, while the read
				// uses the within-volume offset plus bufferIndex.
				int dataScaleIndex = (offsetBytes + timeOffset * typeNumBytes) / sliceSizeBytes;
				float dataScaleSlopeVal = (useDataScale) ? dataScaleSlope[dataScaleIndex] : 1;
				float dataScaleInterceptVal = (useDataScale) ? dataScaleIntercept[dataScaleIndex] : 0;
				value = (getBufferValueAt(offsetBytes, bufferIndex) * dataScaleSlopeVal) + dataScaleInterceptVal;
			}
			valueSum += (value * ratio);
		}
		// Dividing by the weight sum makes a constant region return that constant when every tap
		// is inside the volume.
		valueSum *= (1 / ratioSum);
		return valueSum;
	}
	
	/**
	 * Applies the weights to values already interpolated along an earlier axis instead of reading
	 * buffers.
	 */
	private double sincInterpolateStored1D (double[] sincWeightsHolder, double[] sincHolder1D) {
		double ratioSum = 0;
		double valueSum = 0;
		double ratio, value;
		for (int ctr = SINC_WIDTH_HALF_NEG; ctr <= SINC_WIDTH_HALF; ctr++) {
			int ctrPlus = ctr + SINC_WIDTH_HALF;
			ratio = sincWeightsHolder[ctrPlus];
			ratioSum += ratio;
			value = sincHolder1D[ctrPlus];
			valueSum += (value * ratio);
		}
		valueSum *= (1 / ratioSum);
		return valueSum;
	}
	
	/**
	 * Combines the row sincHolder2D[index], which holds one Z layer's values across the Y taps.
	 */
	private double sincInterpolateStored2D (int index, double[] sincWeightsHolder, double[][] sincHolder2D) {
		double ratioSum = 0;
		double valueSum = 0;
		double ratio, value;
		for (int ctr = SINC_WIDTH_HALF_NEG; ctr <= SINC_WIDTH_HALF; ctr++) {
			int ctrPlus = ctr + SINC_WIDTH_HALF;
			ratio = sincWeightsHolder[ctrPlus];
			ratioSum += ratio;
			value = sincHolder2D[index][ctrPlus];
			valueSum += (value * ratio);
		}
		valueSum *= (1 / ratioSum);
		return valueSum;
	}

	/**
	 * Drops the references to the image, buffers and dimensions.
	 */
	protected void clear () {
		image = null;
		buffers = null;
		imageDimensions = null;
	}

	/**
	 * Applies slope and intercept for a voxel offset at a timepoint, e.g. 2-byte voxels, 100-voxel
	 * slices, offset 250, timepoint 0 give byte 500 and scale index 2. The long cast keeps
	 * timepoint*volSizeBytes from overflowing int.
	 */
	protected double formatValue (long offset, int timepoint, double value) {
		long offsetBytes = offset * typeNumBytes + timepoint * (long) volSizeBytes;
		int dataScaleIndex = (int) (offsetBytes / sliceSizeBytes);
		return (value * dataScaleSlope[dataScaleIndex] + dataScaleIntercept[dataScaleIndex]);
	}

	protected long getNativeIntegerValueAt (int offset) {
		// Splits a voxel offset across timepoints into a buffer index and a voxel index within
		// that volume.
		int bufferIndex = numTimepoints > 1 ? (offset / volSize) : 0;
		return getNativeIntegerValueAt(numTimepoints > 1 ? (offset % volSize) : offset, bufferIndex);
	}

	/**
	 * offset is a voxel index, scaled here by the width. Masks read 1-, 2- and 4-byte values as
	 * unsigned (byte 0xFF gives 255), and 8-byte values stay signed. The result is -1 when data is
	 * not native or the width is unmatched.
	 */
	protected long getNativeIntegerValueAt (int offset, int seriesIndex) {
		if (nativeDataType) {
			if (typeNumBytes == 1) {
				return (buffers[seriesIndex].get(offset) & 0xFFL);
			} else if (typeNumBytes == 2) {
				return (buffers[seriesIndex].getShort(offset * 2) & 0xFFFFL);
			} else if (typeNumBytes == 4) {
				return (buffers[seriesIndex].getInt(offset * 4) & 0xFFFFFFFFL);
			} else if (typeNumBytes == 8) {
				return buffers[seriesIndex].getLong(offset * 8);
			}
		}
		return -1;
	}

	/**
	 * Same reads as getNativeIntegerValueAt, but offset is already a byte index.
	 */
	protected long getNativeIntegerValueAtByteIndex (int offset, int seriesIndex) {
		if (nativeDataType) {
			if (typeNumBytes == 1) {
				return (buffers[seriesIndex].get(offset) & 0xFFL);
			} else if (typeNumBytes == 2) {
				return (buffers[seriesIndex].getShort(offset) & 0xFFFFL);
			} else if (typeNumBytes == 4) {
				return (buffers[seriesIndex].getInt(offset) & 0xFFFFFFFFL);
			} else if (typeNumBytes == 8) {
				return buffers[seriesIndex].getLong(offset);
			}
		}
		return -1;
	}
	
	/**
	 * Reads from the given buffer, such as the temp buffer, with offset as a voxel index.
	 */
	protected long getNativeIntegerValueAt (ByteBuffer buffer, int offset) {
		if (nativeDataType) {
			if (typeNumBytes == 1) {
				return (buffer.get(offset) & 0xFFL);
			} else if (typeNumBytes == 2) {
				return (buffer.getShort(offset * 2) & 0xFFFFL);
			} else if (typeNumBytes == 4) {
				return (buffer.getInt(offset * 4) & 0xFFFFFFFFL);
			} else if (typeNumBytes == 8) {
				return buffer.getLong(offset * 8);
			}
		}
		return -1;
	}

	/**
	 * Raw variants skip slope and intercept.
	 */
	protected double getRawValueAt (double xLoc, double yLoc, double zLoc, double tLoc) {
		return getValueAt(xLoc, yLoc, zLoc, tLoc, false);
	}

	protected double getRawValueAt (double xLoc, double yLoc, double zLoc, int timeOffset) {
		return getValueAt(xLoc, yLoc, zLoc, timeOffset, false);
	}

	/**
	 * Voxel offset converted to bytes; the temp buffer is read without choosing a timepoint
	 * buffer.
	 */
	protected double getRawValueAtOffsetTemp (long offset) {
		return getBufferValueAt(tempBuffer, offset * typeNumBytes);
	}

	protected double getRawValueForOffset (long offset) {
		return getBufferValueAt(offset * typeNumBytes);
	}

	/**
	 * Same timepoint blending as the linear path, but with no variable-timing branch.
	 */
	protected double getSincValueAt (double xLoc, double yLoc, double zLoc, double timepoint, boolean useDataScale) {
		int tInt = (int)timepoint;
		double fracT = timepoint - tInt;
		boolean interpolateT = (fracT != 0.0);
		double returnVal = 0.0;
		if (interpolateT) {
			double firstVal = getSincValueAt(xLoc, yLoc, zLoc, numVoxelsVolume * tInt, useDataScale);
			double secondVal = getSincValueAt(xLoc, yLoc, zLoc, numVoxelsVolume * (tInt + 1), useDataScale);
			returnVal = firstVal * (1 - fracT) + secondVal * fracT;
		} else {
			returnVal = getSincValueAt(xLoc, yLoc, zLoc, numVoxelsVolume * tInt, useDataScale);
		}
		return returnVal;
	}
	
	/**
	 * Separable sinc: each axis with a fraction is interpolated in turn, and the weights array is
	 * refilled for each axis. Neighbours outside the volume read as 0 inside sincInterpolate.
	 */
	protected double getSincValueAt (double xLoc, double yLoc, double zLoc, int timeOffset, boolean useDataScale) {
        
		// -Integer-parts of location
		int xInt = (int)xLoc;
		int yInt = (int)yLoc;
		int zInt = (int)zLoc;
        
		// -Fractional-parts of location
		double fracX = xLoc - xInt;
		double fracY = yLoc - yInt;
		double fracZ = zLoc - zInt;
        
		// -Interpolation checking
		boolean interpolateX = (fracX != 0.0);
		boolean interpolateY = (fracY != 0.0);
		boolean interpolateZ = (fracZ != 0.0);
        
		double value = 0.0;
		// Allocated per call, so concurrent calls do not share weights.
		double[] sincWeightsHolder = new double[SINC_WIDTH];
        
		// Sinc interpolation
		if (interpolateX && interpolateY && interpolateZ) {
			makeWeights(sincWeightsHolder, fracX);
			double[][] sincHolder2D = new double[SINC_WIDTH][SINC_WIDTH];
			for (int ctrZ = SINC_WIDTH_HALF_NEG; ctrZ <= SINC_WIDTH_HALF; ctrZ++) {
				for (int ctrY = SINC_WIDTH_HALF_NEG; ctrY <= SINC_WIDTH_HALF; ctrY++) {
					// Interpolates along X on an 11x11 grid of (y, z) neighbours, which is 121
					// calls of 11 taps each.
					sincHolder2D[ctrZ + SINC_WIDTH_HALF][ctrY + SINC_WIDTH_HALF] = sincInterpolate(xInt, yInt + ctrY, zInt + ctrZ, timeOffset, useDataScale, true, false, false, sincWeightsHolder);
				}
			}
			makeWeights(sincWeightsHolder, fracY);
			double[] sincHolder1D = new double[SINC_WIDTH];
			for (int ctrZ = SINC_WIDTH_HALF_NEG; ctrZ <= SINC_WIDTH_HALF; ctrZ++) {
				// sincHolder2D is indexed [z][y], so each Z layer's Y row is collapsed to one
				// value here.
				sincHolder1D[ctrZ + SINC_WIDTH_HALF] = sincInterpolateStored2D(SINC_WIDTH_HALF + ctrZ, sincWeightsHolder, sincHolder2D);
			}
			makeWeights(sincWeightsHolder, fracZ);
			value = sincInterpolateStored1D(sincWeightsHolder, sincHolder1D);
		}

		// Sinc interpolation (X, Y)
		else if (interpolateX && interpolateY && !interpolateZ) {
			makeWeights(sincWeightsHolder, fracX);
			double[] sincHolder1D = new double[SINC_WIDTH];
			for (int ctr = SINC_WIDTH_HALF_NEG; ctr <= SINC_WIDTH_HALF; ctr++) {
				sincHolder1D[ctr + SINC_WIDTH_HALF] = sincInterpolate(xInt, yInt + ctr, zInt, timeOffset, useDataScale, true, false, false, sincWeightsHolder);
			}
			makeWeights(sincWeightsHolder, fracY);
			value = sincInterpolateStored1D(sincWeightsHolder, sincHolder1D);
		}
		
		// Sinc interpolation (X, Z)
		else if (interpolateX && !interpolateY && interpolateZ) {
			makeWeights(sincWeightsHolder, fracX);
			double[] sincHolder1D = new double[SINC_WIDTH];
			for (int ctr = SINC_WIDTH_HALF_NEG; ctr <= SINC_WIDTH_HALF; ctr++) {
				sincHolder1D[ctr + SINC_WIDTH_HALF] = sincInterpolate(xInt, yInt, zInt + ctr, timeOffset, useDataScale, true, false, false, sincWeightsHolder);
			}
			makeWeights(sincWeightsHolder, fracZ);
			value = sincInterpolateStored1D(sincWeightsHolder, sincHolder1D);
		}
		
		// Sinc interpolation (Y, Z)
		else if (!interpolateX && interpolateY && interpolateZ) {
			makeWeights(sincWeightsHolder, fracY);
			double[] sincHolder1D = new double[SINC_WIDTH];
			for (int ctr = SINC_WIDTH_HALF_NEG; ctr <= SINC_WIDTH_HALF; ctr++) {
				// With X whole, the Y axis is interpolated first for each Z neighbour, then Z.
				sincHolder1D[ctr + SINC_WIDTH_HALF] = sincInterpolate(xInt, yInt, zInt + ctr, timeOffset, useDataScale, false, true, false, sincWeightsHolder);
			}
			makeWeights(sincWeightsHolder, fracZ);
			value = sincInterpolateStored1D(sincWeightsHolder, sincHolder1D);
		}
		
		// Sinc interpolation (X)
		else if (interpolateX && !interpolateY && !interpolateZ) {
			makeWeights(sincWeightsHolder, fracX);
			value = sincInterpolate(xInt, yInt, zInt, timeOffset, useDataScale, true, false, false, sincWeightsHolder);
		}
		
		// Sinc interpolation (Y)
		else if (!interpolateX && interpolateY && !interpolateZ) {
			makeWeights(sincWeightsHolder, fracY);
			value = sincInterpolate(xInt, yInt, zInt, timeOffset, useDataScale, false, true, false, sincWeightsHolder);
		}
		
		// Sinc interpolation (Z)
		else if (!interpolateX && !interpolateY && interpolateZ) {
			makeWeights(sincWeightsHolder, fracZ);
			value = sincInterpolate(xInt, yInt, zInt, timeOffset, useDataScale, false, false, true, sincWeightsHolder);
		}
		
		// No Sinc interpolation
		else {
			// With every coordinate whole, reads the voxel directly at its offset, time included.
			if (useDataScale)
				value = getValueForOffset(xInt * xIncrement + yInt * yIncrement + zInt * zIncrement + timeOffset);
			else
				value = getRawValueForOffset(xInt * xIncrement + yInt * yIncrement + zInt * zIncrement + timeOffset);
		}
        
		return value;
	}

	protected double getTempRawValueAt (double xLoc, double yLoc, double zLoc, int timeOffset) {
		// Temp-buffer reads use the same interpolation paths, with bufferCurrent fixed to
		// tempBuffer.
		return getValueAt(xLoc, yLoc, zLoc, timeOffset, false, true);
	}

	protected double getTempValueAt (double xLoc, double yLoc, double zLoc, int timeOffset) {
		return getValueAt(xLoc, yLoc, zLoc, timeOffset, true, true);
	}

	protected double getValueAt (double xLoc, double yLoc, double zLoc, double tLoc) {
		return getValueAt(xLoc, yLoc, zLoc, tLoc, true);
	}

	protected double getValueAt (double xLoc, double yLoc, double zLoc, int timeOffset) {
		return getValueAt(xLoc, yLoc, zLoc, timeOffset, true);
	}

	protected double getValueAtOffsetTemp (int offset) {
		int offsetBytes = offset * typeNumBytes;
		// The scale index comes from the offset alone, with no time part added.
		int dataScaleIndex = offsetBytes / sliceSizeBytes;
		return (getBufferValueAt(tempBuffer, offsetBytes) * dataScaleSlope[dataScaleIndex] + dataScaleIntercept[dataScaleIndex]);
	}

	/**
	 * An offset of -1 means outside the image and yields 0. Any exception while reading or scaling
	 * yields -1.0.
	 */
	protected double getValueForOffset (long offset) {

		double value = 0.0;
		int dataScaleIndex = -1;
		try {
			// -Not in image, return 0 for value
			if (offset == -1)
				return 0.0;

			long offsetBytes = offset * typeNumBytes;
			dataScaleIndex = (int) (offsetBytes / sliceSizeBytes);
			return (getBufferValueAt(offsetBytes) * dataScaleSlope[dataScaleIndex] + dataScaleIntercept[dataScaleIndex]);
		} catch (Exception ex) {
			value = -1.0;
		}

		return value;
	}

	protected void putRawValueAtOffsetTemp (int offset, double value) {
		// Always writes a float, whatever the native type, at offset * typeNumBytes.
		tempBuffer.putFloat(offset * typeNumBytes, (float) value);
	}

	protected void putValueAtOffset (long offset, double value) {
		long offsetBytes = offset * typeNumBytes;
		// Writing inverts the scaling, storing (value - intercept) / slope. Native integer data
		// is stored rounded at its own width; other data is stored as a float. Failures are
		// logged and the value is dropped.
		int bufferIndex = (int) (numTimepoints > 1 ? (offsetBytes / volSizeBytes) : 0);
		int volIndexBytes = (int) (numTimepoints > 1 ? (offsetBytes % volSizeBytes) : offsetBytes);
		int dataScaleIndex = (int) (offsetBytes / sliceSizeBytes);
		try {
			// Example: slope 2, intercept 10 and value 25 give stored 7.5, which rounds to 8 for
			// native data. Narrowing casts keep only the low bits, so out-of-range values wrap.
			double stored = (value - dataScaleIntercept[dataScaleIndex]) / dataScaleSlope[dataScaleIndex];
			if (nativeDataType && typeNumBytes == 1)
				buffers[bufferIndex].put(volIndexBytes, (byte) Math.round(stored));
			else if (nativeDataType && typeNumBytes == 2)
				buffers[bufferIndex].putShort(volIndexBytes, (short) Math.round(stored));
			else if (nativeDataType && typeNumBytes == 4)
				buffers[bufferIndex].putInt(volIndexBytes, (int) Math.round(stored));
			else if (nativeDataType && typeNumBytes == 8)
				buffers[bufferIndex].putLong(volIndexBytes, Math.round(stored));
			else
				buffers[bufferIndex].putFloat(volIndexBytes, (float) stored);
		} catch (Exception ex) {
			AppLogger.errorMinimal(ex);
		}
	}

	/**
	 * Final, so a subclass cannot change what the constructor runs. RGB palette images, and 3-byte
	 * images of byte type 6, are switched to 4-byte reads.
	 */
	protected final void reconcile () {
		if (imageType.isRGBPalette() || (typeNumBytes == 3 && imageType.getByteType() == 6))
			typeNumBytes = DEFAULT_NUM_BYTES;

		// Get several increments for various dimensions
		xIncrement = orientation.getXIncrement();
		yIncrement = orientation.getYIncrement();
		zIncrement = orientation.getZIncrement();
		// Byte strides serve the interpolation offsets; voxel strides serve the whole-coordinate
		// and sinc offsets.
		xIncrementBytes = xIncrement * typeNumBytes;
		yIncrementBytes = yIncrement * typeNumBytes;
		zIncrementBytes = zIncrement * typeNumBytes;

		// Dimensions
		xDim = imageDimensions.getX();
		yDim = imageDimensions.getY();
		zDim = imageDimensions.getZ();
		xMax = xDim - 1;
		yMax = yDim - 1;
		zMax = zDim - 1;
		// Number of voxels per timepoint; getValueAt and getSincValueAt multiply it by the
		// timepoint index to get a voxel offset.
		numVoxelsVolume = imageDimensions.getNumVoxelsVolume();

		// RescaleSlope/RescaleIntercept
		dataScaleSlope = imageRange.getDataScaleSlopes();
		dataScaleIntercept = imageRange.getDataScaleIntercepts();

		// Grab references to buffers
		reconcileBuffer();
	}

	protected void setAsNativeIntegerType () {
		// Switches to native widths; reconcile must rerun because every byte stride depends on
		// typeNumBytes.
		nativeDataType = true;
		typeNumBytes = imageType.getNumBytesPerVoxel();
		reconcile();
	}

	protected double unformatValue (double value) {
		// Inverts the scaling using the first slice's slope and intercept only.
		return (value - dataScaleIntercept[0]) / dataScaleSlope[0];
	}

	protected double unformatValue (long offset, double value) {
		// Inverts the scaling with the slice chosen from the offset, so the offset must include
		// any time part.
		long offsetBytes = offset * typeNumBytes;
		int dataScaleIndex = (int) (offsetBytes / sliceSizeBytes);
		return (value - dataScaleIntercept[dataScaleIndex]) / dataScaleSlope[dataScaleIndex];
	}

}
