/*
 * Maps voxel positions to four-byte floats kept in one work buffer per timepoint, and converts
 * between stored and scaled values using a slope and intercept chosen per slice, with slices
 * counted across all timepoints. The constructor pulls dimensions, orientation strides and scale
 * arrays through reconcile; reconcile or reconcileBuffer must run again whenever the image's
 * buffers or dimensions change. Readers accept either a flat voxel offset, where the offset
 * divided by the volume size picks the buffer, or fractional coordinates, which are blended
 * linearly or with an 11-tap sinc kernel. A fractional time blends two volumes, or, once volume
 * times are set, a duration-weighted run of volumes. Interpolation reuses scratch arrays held in
 * fields, which is why those methods are synchronized; many readers return -1 on failure instead
 * of throwing.
 */
package edu.garsalio.ric.volume;

import java.nio.ByteBuffer;

/**
 * Reads and writes voxel values in an image's work buffers, applying the data scale slope/intercept
 * and linear or sinc interpolation.
 *
 */
public class VoxelValue {

	/**
	 * Source of the voxel counts per axis, per slice and per volume, and of the timepoint count;
	 * it is read only in reconcile and reconcileBuffer.
	 */
	private ImageDimensions imageDimensions;

	private ImageRange imageRange;
	
	/**
	 * Supplies the voxel strides per axis, so the offset of voxel (x, y, z) is x*xIncrement +
	 * y*yIncrement + z*zIncrement.
	 */
	private Orientation orientation;

	/**
	 * Holds the work buffers; while it is null, reconcileBuffer leaves the buffers and sizes from
	 * the last refresh in place.
	 */
	private Image image;
	
	/**
	 * One buffer per timepoint when numTimepoints is above zero, each holding volSize floats;
	 * otherwise everything is read from and written to index 0.
	 */
	private ByteBuffer[] buffers;
	
	/**
	 * Alternate single buffer used by the Temp methods; offsets into it are not wrapped per
	 * timepoint.
	 */
	private ByteBuffer tempBuffer;
	
	/**
	 * When set, getRawValueForOffset reads one byte per voxel from buffers[0] instead of a float.
	 */
	private boolean isROIBuffer;

	
	/**
	 * The byte sizes are voxel counts times 4 because every voxel is stored as a float.
	 */
	private int sliceSizeBytes,  volSize, volSizeBytes,  xIncrement, yIncrement, zIncrement, xDim, yDim, zDim,  numVoxelsVolume, numTimepoints;

	/**
	 * One entry per slice across all timepoints, indexed by byte offset / sliceSizeBytes; with
	 * 100-voxel slices and 10 slices per volume, voxel offset 1250 gives 5000 / 400 = 12, the
	 * third slice of timepoint 1.
	 */
	private float[] dataScaleSlope, dataScaleIntercept;

	/**
	 * cumulativeTimes[i] is the start time of volume i and volumeTimes[i] is its duration;
	 * variableTimingSize is the length of the time window averaged on each read.
	 */
	private float cumulativeTimes[], volumeTimes[], variableTimingSize;

	/**
	 * Reused between reads and reallocated only when a window spans a different number of volumes.
	 */
	private double timingRatios[];

	/**
	 * First and last volume index of the most recent time window.
	 */
	private int timingIndices[] = new int[2];

	/**
	 * Scratch space for linear blends: the first pass holds the z-blended value at four x/y
	 * corners, and the second pass holds the two values still to be blended.
	 */
	private double interpFirstPass[][] = new double[2][2],interpSecondPass[] = new double[2];

	

	/**
	 * Number of taps per axis in the sinc kernel.
	 */
	private static final int SINC_WIDTH = 11; // this should always be an odd number

	/**
	 * With 11 taps this is 5 samples on each side of the centre voxel.
	 */
	private static final int SINC_WIDTH_HALF = (SINC_WIDTH-1)/2;

	private static final int SINC_WIDTH_HALF_NEG = 0-SINC_WIDTH_HALF;

	/**
	 * Results of the x pass over an 11 by 11 neighbourhood, indexed [z][y], each shifted by
	 * SINC_WIDTH_HALF.
	 */
	private double sincHolder2D[][] = new double[SINC_WIDTH][SINC_WIDTH];

	/**
	 * Results of the next-to-last pass, combined by the final pass.
	 */
	private double sincHolder1D[] = new double[SINC_WIDTH];

	/**
	 * Weights for the current pass; every sincInterpolate method reads them, so makeWeights must
	 * run with that pass's fraction before the pass starts.
	 */
	private double sincWeightsHolder[] = new double[SINC_WIDTH];
	
/**
 * The ImageType and VoxelDimensions arguments are not stored.
 */
public VoxelValue(ImageRange ir , Image im, ImageType it, ImageDimensions id,VoxelDimensions vd, Orientation aOrientation) {
	this.image = im;
	this.imageDimensions  = id;
	this.imageRange = ir;
	this.orientation = aOrientation;
	// Runs after the assignments because it reads from the collaborators that were just stored.
	reconcile();

	}

/**
 * After this call, readers that touch the buffers or scale arrays fail, and reconcile cannot
 * rebuild the state because imageDimensions is null.
 */
public void clear() {
	this.image = null;
	this.buffers = null;
	this.imageDimensions = null;
	this.dataScaleSlope = null;
	this.dataScaleIntercept = null;
}
	


	
	/**
	 * The Temp readers index this buffer at offset*4 and take the scale for that offset's slice,
	 * so it should share the layout of the work buffers.
	 */
	public void setTempBuffer(ByteBuffer temp) {
		tempBuffer = temp;
	}
/**
 * Errors are printed rather than thrown, so a failed refresh leaves the earlier sizes and buffers
 * in use.
 */
public void reconcileBuffer() {
	
	try{
		if(image!=null){
			this.buffers = image.getWorkBuffers();
			sliceSizeBytes = imageDimensions.getNumVoxelsSlice()*4;
			volSize = imageDimensions.getNumVoxelsVolume();
			volSizeBytes = this.volSize*4;
			numTimepoints = imageDimensions.getTimepoints();
		}	
	}catch( Exception ex) {
		System.err.println("VoxelValue.reconcileBuffer(): " + ex.getMessage());
	}
}
	/**
	 * Copies the strides, dimensions and scale arrays, then refreshes the buffers; it should be
	 * called again whenever orientation or scaling changes.
	 */
	public void reconcile() {
		try{
			xIncrement = orientation.getXIncrement();
			yIncrement = orientation.getYIncrement();
			zIncrement = orientation.getZIncrement();
			
			xDim = imageDimensions.getX();
			yDim = imageDimensions.getY();
			zDim = imageDimensions.getZ();
			numVoxelsVolume = imageDimensions.getNumVoxelsVolume();
			
		dataScaleSlope = imageRange.getDataScaleSlopes();
		dataScaleIntercept = imageRange.getDataScaleIntercepts();
		// The buffer sizes come from imageDimensions, so they are refreshed last.
		reconcileBuffer();	
		}catch (Exception ex) {
			System.err.println("VoxelValue.reconcile(): " + ex.getMessage());
		}
	}
public void putRawValueAtOffset(int offset, double value) {
		try{
			// The offset counts voxels across all timepoints: with volSize 1000, offset 2500 gives
			// 10000 bytes, which is buffer 2 at byte 2000 (voxel 500).
			int offsetBytes = offset*4, bufferIndex = (numTimepoints>0) ?( offsetBytes)/volSizeBytes:0, volIndexBytes = (numTimepoints>0) ? ( offsetBytes) % volSizeBytes:offsetBytes;
			buffers[bufferIndex].putFloat(volIndexBytes, (float)value);	
		}catch (Exception ex) {	
			System.err.println("VoxelValue.putRawValueAtOffset(): " + ex.getMessage());
		}
	}
	
	public double getDataScaleIntercept(int offset){
		// No try block here, so an offset outside the slices throws ArrayIndexOutOfBoundsException
		// to the caller.
		return this.dataScaleIntercept[(offset*4)/sliceSizeBytes];
	}
	
	public double getDataScaleSlope(int offset){
		return this.dataScaleSlope[(offset*4)/sliceSizeBytes];
	}
	
	/**
	 * Writes with no timepoint wrapping and no scaling.
	 */
	public void putRawValueAtOffsetTemp(int offset, double value) {
		tempBuffer.putFloat(offset*4, (float)value);
	}
	
	/**
	 * Stores the inverse of the display scaling, (value - intercept) / slope; with slope 2 and
	 * intercept 10, a value of 30 is stored as 10.
	 */
	public void putValueAtOffset(long offset, double value) {
		try{
			// The arithmetic is done in long before casting down to the int byte index the buffer
			// needs.
			long  offsetBytes = offset*4, bufferIndex = (numTimepoints>0) ?( offsetBytes)/volSizeBytes:0, volIndexBytes = (numTimepoints>0) ? ( offsetBytes) % volSizeBytes:offsetBytes;
			int dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
			buffers[(int)bufferIndex].putFloat((int)volIndexBytes, (float)((value - dataScaleIntercept[dataScaleIndex])/dataScaleSlope[dataScaleIndex]));		
		}catch (Exception ex) {
			System.err.println("VoxelValue.putValueAtOffset(): " + ex.getMessage());
		}
	}

	/**
	 * Takes a byte offset, not a voxel offset, and has no exception handling of its own.
	 */
	public double getBufferValueAt(long offsetBytes){
		long bufferIndex = (numTimepoints>0) ?( offsetBytes)/volSizeBytes:0, volIndexBytes = (numTimepoints>0) ? ( offsetBytes) % volSizeBytes:offsetBytes;
		return buffers[(int)bufferIndex].getFloat((int)volIndexBytes);
	}
	
	/**
	 * Returns the unscaled stored value; the -1 returned on failure cannot be told apart from a
	 * stored -1.
	 */
	public double getRawValueForOffset(long offset) {
		double value = 0d;
		try{
			if(isROIBuffer()){
				// An ROI buffer stores one byte per voxel, so the offset is used as a byte index
				// without being multiplied by 4.
				return buffers[0].get((int)offset);
			}
			long offsetBytes = offset*4;
			return getBufferValueAt(offsetBytes);	
		}catch (Exception ex) {	
			value = -1d;
		}
		return value;
	}
	
	/**
	 * Converts a stored value to a display value using the slice of the given timepoint; stored 10
	 * with slope 2 and intercept 10 gives 30.
	 */
	public double formatValue(long offset, int timepoint, double value) {
		long offsetBytes = (long)(offset*4 + timepoint*volSizeBytes);
		int dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
		return ((value)*dataScaleSlope[dataScaleIndex] + dataScaleIntercept[dataScaleIndex]);
	}
	
	/**
	 * Inverse of formatValue for the same offset and timepoint.
	 */
	public double unformatValue(long offset, int timepoint, double value) {
		long offsetBytes = (long)(offset*4 + timepoint*volSizeBytes);
		int dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
				return ((value-dataScaleIntercept[dataScaleIndex])/dataScaleSlope[dataScaleIndex]);
	}
	
	/**
	 * In this form the offset must already include timepoint*volSize.
	 */
	public double unformatValue(long offset, double value) {		
		long offsetBytes = (long)(offset*4);
		int dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
				return ((value-dataScaleIntercept[dataScaleIndex])/dataScaleSlope[dataScaleIndex]);
	}
	
	/**
	 * The slice index comes from the unwrapped temp offset, so the temp data follows the layout of
	 * the main slice scale arrays.
	 */
	public double getValueAtOffsetTemp(int offset) {
		int offsetBytes = offset*4, dataScaleIndex = offsetBytes/sliceSizeBytes;
		return tempBuffer.getFloat(offsetBytes)*dataScaleSlope[dataScaleIndex] + dataScaleIntercept[dataScaleIndex];
	}
	
	public double getRawValueAtOffsetTemp(int offset) {
		return tempBuffer.getFloat(offset*4);
	}
	
	public double getValueForOffset(long offset) {
		double value = 0d;
		try{
			// An offset of -1 returns 0; any other failure returns -1.
			if(offset==-1) return 0;
			long offsetBytes = offset*4;
			int dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
			return getBufferValueAt(offsetBytes)*dataScaleSlope[dataScaleIndex] + dataScaleIntercept[dataScaleIndex];
		}catch (Exception ex) {	
			value = -1d;
		}
		return value;
	}

						
	/**
	 * The int overloads take a voxel offset already multiplied out as timepoint*numVoxelsVolume;
	 * the double overloads take a timepoint.
	 */
	public synchronized double getRawValueAt(double xLoc, double yLoc, double zLoc, int timeOffset) {
		return getValueAt(xLoc, yLoc, zLoc, timeOffset,false);
	}	

	public synchronized double getValueAt(double xLoc, double yLoc, double zLoc, int timeOffset) {
		return getValueAt(xLoc, yLoc, zLoc, timeOffset,true);
	}	
		
	public synchronized double getRawValueAt(double xLoc, double yLoc, double zLoc, double tLoc) {
		return getValueAt(xLoc, yLoc, zLoc, tLoc,false);
	}	

	public synchronized double getValueAt(double xLoc, double yLoc, double zLoc, double tLoc) {
		return getValueAt(xLoc, yLoc, zLoc, tLoc,true);
	}	

	/**
	 * Timepoint 2.25 gives 0.75*value(2) + 0.25*value(3); with variable timing the argument is
	 * instead a time, compared against cumulativeTimes over a window of variableTimingSize.
	 */
	public synchronized double getValueAt(double xLoc, double yLoc, double zLoc, double timepoint,boolean useDataScale) {
		
		int tInt = (int)timepoint;
		double fracT = timepoint-tInt;
		boolean interpolateT = (fracT!=0);
	
		double  returnVal = 0;
		
		if(isVariableTiming()) {
				// The returned ratios run in order from volume timingIndices[0].
				timingRatios = getRatiosForTimeRange(timepoint, variableTimingSize, timingRatios, timingIndices);
				for(int ctr=0; ctr<timingRatios.length; ctr++) {
					// Passing an int here selects the int overload, which expects a voxel offset.
					returnVal += (getValueAt(xLoc, yLoc, zLoc, numVoxelsVolume*(timingIndices[0] + ctr), useDataScale)  * timingRatios[ctr]);
				}
		}
		else if (interpolateT) {
				double firstVal = getValueAt(xLoc, yLoc, zLoc, numVoxelsVolume*tInt, useDataScale);
				double secondVal = getValueAt(xLoc, yLoc, zLoc, numVoxelsVolume*(tInt+1), useDataScale);
				returnVal = firstVal * (1-fracT) + secondVal  * fracT;
		}
		else 
			returnVal = getValueAt(xLoc, yLoc, zLoc, numVoxelsVolume*tInt, useDataScale);
		
		
		return returnVal;
	}

	/**
	 * The Temp variants read tempBuffer instead of the per-timepoint work buffers.
	 */
	public synchronized double getTempValueAt(double xLoc, double yLoc, double zLoc, int timeOffset) {
		return getValueAt(xLoc, yLoc, zLoc, timeOffset, true,true);
	}	
	
	public synchronized double getTempRawValueAt(double xLoc, double yLoc, double zLoc, int timeOffset) {
		return getValueAt(xLoc, yLoc, zLoc, timeOffset, false,true);
	}

	public synchronized double getValueAt(double xLoc, double yLoc, double zLoc, int timeOffset,boolean useDataScale) {
		return getValueAt(xLoc, yLoc, zLoc, timeOffset, useDataScale,false);
	}
	
	/**
	 * Picks the buffer from timeOffset/volSize; the blending branches then use offsets within that
	 * one volume, while the exact-voxel branch adds timeOffset and goes through the flat-offset
	 * readers. A neighbour past the last index of an axis contributes 0 instead of being clamped.
	 */
	public synchronized double getValueAt(double xLoc, double yLoc, double zLoc, int timeOffset,boolean useDataScale, boolean useTemp) {
		
		
		ByteBuffer bufferCurrent = null;
		double tempVal2 = 0 ,tempVal1 = 0, value = 0;
		
		if(useTemp)
		 bufferCurrent = 	this.tempBuffer;
		else {	
			int bufferIndex = (numTimepoints>0) ? timeOffset/volSize:0;
				bufferCurrent = buffers[bufferIndex];
		}
	
		try{		
			// Casting truncates, so for non-negative coordinates each fraction lies in [0, 1) and
			// weights the voxel at index+1.
			int xInt = (int)xLoc;
			int yInt = (int)yLoc;
			int zInt = (int)zLoc;
			double fracX = xLoc - xInt;
			double fracY = yLoc - yInt;
			double fracZ = zLoc - zInt;
			boolean interpolateX = (fracX==0.) ? false : true;
			boolean interpolateY = (fracY==0.) ? false : true; 
			boolean interpolateZ = (fracZ==0.) ? false : true; 
			
			
			// Trilinear case: blends along z at each of the four x/y corners, then along y, then
			// along x.
			if (interpolateX && interpolateY && interpolateZ) {
				int ctrX,ctrY, offset;
				
				for(ctrX=0;ctrX<2;ctrX++) {
					for(ctrY=0;ctrY<2;ctrY++)	{	
						// A corner past the last column or row is set to 0 instead of being read.
						if (( ctrX==1 && xInt==(xDim-1) ) || ( ctrY==1 && yInt==(yDim-1) ))
							offset = -1;
						else 
							offset = (xInt+ctrX)*xIncrement + (yInt+ctrY)*yIncrement + zInt*zIncrement;
						if(offset!=-1) {
							int offsetBytes = offset*4, dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
							double dataScaleSlopeVal = (useDataScale) ? dataScaleSlope[dataScaleIndex] : 1.0;
							double dataScaleInterceptVal = (useDataScale) ? dataScaleIntercept[dataScaleIndex] : 0.0;
								tempVal1 = 
										((bufferCurrent.getFloat(offsetBytes)*dataScaleSlopeVal + dataScaleInterceptVal)*(1.0-fracZ));
								// At the last slice only the (1-fracZ) share of the lower voxel is
								// kept; a corner with 8 and 4 at fracZ 0.25 gives 6 + 1 = 7 inside
								// the volume.
								if(zInt == zDim - 1) 	
									tempVal2 = 0;
								else {
									offsetBytes = offsetBytes + zIncrement*4;
									dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
									dataScaleSlopeVal = (useDataScale) ? dataScaleSlope[dataScaleIndex] : 1.0;
									dataScaleInterceptVal = (useDataScale) ? dataScaleIntercept[dataScaleIndex] : 0.0;
									 tempVal2 =  (bufferCurrent.getFloat(offsetBytes)*dataScaleSlopeVal + dataScaleInterceptVal)*fracZ;
								}
							interpFirstPass[ctrX][ctrY] = tempVal1 + tempVal2;
						}
						else
							interpFirstPass[ctrX][ctrY] = 0f;
					}				
				}
				// Blends the corner pairs along y, then blends the two results along x.
				this.interpSecondPass[0] = interpFirstPass[0][0]*(1.-fracY) + interpFirstPass[0][1]*fracY;
				interpSecondPass[1] = interpFirstPass[1][0]*(1.-fracY) + interpFirstPass[1][1]*fracY;
				value = (interpSecondPass[0]*(1.-fracX) + interpSecondPass[1]*fracX);
				
			}
			else if (interpolateX && interpolateY && !interpolateZ) {
				for(int ctrX=0;ctrX<2;ctrX++) {
					int offset;
					if ( ctrX==1 && xInt==(xDim-1))
						offset = -1;
					else 
						offset = ((xInt+ctrX)*xIncrement + yInt*yIncrement + zInt*zIncrement);
					if(offset!=-1) {
						int offsetBytes = offset*4, dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
						double dataScaleSlopeVal = (useDataScale) ? dataScaleSlope[dataScaleIndex] : 1.0;
						double dataScaleInterceptVal = (useDataScale) ? dataScaleIntercept[dataScaleIndex] : 0.0;
						tempVal1 =  ((bufferCurrent.getFloat(offsetBytes)*dataScaleSlopeVal + dataScaleInterceptVal)*(1.0-fracY));
						if(yInt == yDim - 1) 
							tempVal2 =0f;
						else {
							offsetBytes = offsetBytes + yIncrement*4;
							dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
							dataScaleSlopeVal = (useDataScale) ? dataScaleSlope[dataScaleIndex] : 1.0;
							dataScaleInterceptVal = (useDataScale) ? dataScaleIntercept[dataScaleIndex] : 0.0;
							tempVal2 =  (bufferCurrent.getFloat(offsetBytes)*dataScaleSlopeVal + dataScaleInterceptVal)*fracY;
						}	
						interpSecondPass[ctrX] = tempVal1+ tempVal2;
					}
					else
						interpSecondPass[ctrX] = 0f;
				}
				value = interpSecondPass[0]*(1.-fracX) + interpSecondPass[1]*fracX;				
			}	
			else if (interpolateX && !interpolateY && interpolateZ) {
				for(int ctrX=0;ctrX<2;ctrX++) {
					int offset ;
					if ( ctrX==1 && xInt==(xDim-1))
						offset = -1;
					else 
						offset = ((xInt+ctrX)*xIncrement + yInt*yIncrement + zInt*zIncrement);
					if(offset!=-1) {
						int offsetBytes = offset*4, dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
						double dataScaleSlopeVal = (useDataScale) ? dataScaleSlope[dataScaleIndex] : 1.0;
						double dataScaleInterceptVal = (useDataScale) ? dataScaleIntercept[dataScaleIndex] : 0.0;
						tempVal1 =  ((bufferCurrent.getFloat(offsetBytes)*dataScaleSlopeVal + dataScaleInterceptVal)*(1.0-fracZ));
						if(zInt == zDim - 1) 
							tempVal2 =0f;
						else {
							offsetBytes = offsetBytes + zIncrement*4;
							dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
							dataScaleSlopeVal = (useDataScale) ? dataScaleSlope[dataScaleIndex] : 1.0;
							dataScaleInterceptVal = (useDataScale) ? dataScaleIntercept[dataScaleIndex] : 0.0;
							 tempVal2 =  (bufferCurrent.getFloat(offsetBytes)*dataScaleSlopeVal + dataScaleInterceptVal)*fracZ;
						}	
						interpSecondPass[ctrX] = tempVal1+tempVal2;
					}
					else
						interpSecondPass[ctrX] = 0f;
				}
				value = interpSecondPass[0]*(1.-fracX) + interpSecondPass[1]*fracX;				
			}				
			else if (!interpolateX && interpolateY && interpolateZ) {
				for(int ctrY=0;ctrY<2;ctrY++) {
					int offset ;
					if ( ctrY==1 && yInt==(yDim-1))
						offset = -1;
					else 
						offset = (xInt*xIncrement + (yInt+ctrY)*yIncrement + zInt*zIncrement);
					if(offset!=-1) {
						int offsetBytes = offset*4, dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
						double dataScaleSlopeVal = (useDataScale) ? dataScaleSlope[dataScaleIndex] : 1.0;
						double dataScaleInterceptVal = (useDataScale) ? dataScaleIntercept[dataScaleIndex] : 0.0;
						tempVal1 =  ((bufferCurrent.getFloat(offsetBytes)*dataScaleSlopeVal + dataScaleInterceptVal)*(1.0-fracZ));
						if(zInt == zDim - 1) 
							tempVal2 =0f;
						else {
							offsetBytes = offsetBytes + zIncrement*4;
							dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
							dataScaleSlopeVal = (useDataScale) ? dataScaleSlope[dataScaleIndex] : 1.0;
							dataScaleInterceptVal = (useDataScale) ? dataScaleIntercept[dataScaleIndex] : 0.0;
							tempVal2 =  (bufferCurrent.getFloat(offsetBytes)*dataScaleSlopeVal + dataScaleInterceptVal)*fracZ;
						}	
						interpSecondPass[ctrY] = tempVal1+ tempVal2;
					}
					else
						interpSecondPass[ctrY] = 0f;
				}
				value = interpSecondPass[0]*(1.-fracY) + interpSecondPass[1]*fracY;				
			}
			else if (!interpolateX && !interpolateY && interpolateZ) {
				int offset ;
				offset = (xInt*xIncrement + yInt*yIncrement + zInt*zIncrement);
				
					int offsetBytes = offset*4, dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
					double dataScaleSlopeVal = (useDataScale) ? dataScaleSlope[dataScaleIndex] : 1.0;
					double dataScaleInterceptVal = (useDataScale) ? dataScaleIntercept[dataScaleIndex] : 0.0;
					tempVal1 =  ((bufferCurrent.getFloat(offsetBytes)*dataScaleSlopeVal + dataScaleInterceptVal)*(1.0-fracZ));
					if(zInt == zDim - 1) 
						tempVal2 =0f;
					else {
						offsetBytes = offsetBytes + zIncrement*4;
						dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
						dataScaleSlopeVal = (useDataScale) ? dataScaleSlope[dataScaleIndex] : 1.0;
						dataScaleInterceptVal = (useDataScale) ? dataScaleIntercept[dataScaleIndex] : 0.0;
						tempVal2 =  (bufferCurrent.getFloat(offsetBytes)*dataScaleSlopeVal + dataScaleInterceptVal)*fracZ;
					}	
					value = tempVal1 + tempVal2;	
				}
			else if (!interpolateX && interpolateY && !interpolateZ) {
				int offset ;
				offset = (xInt*xIncrement + yInt*yIncrement + zInt*zIncrement);
					int offsetBytes = offset*4, dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
					double dataScaleSlopeVal = (useDataScale) ? dataScaleSlope[dataScaleIndex] : 1.0;
					double dataScaleInterceptVal = (useDataScale) ? dataScaleIntercept[dataScaleIndex] : 0.0;
					tempVal1 =  ((bufferCurrent.getFloat(offsetBytes)*dataScaleSlopeVal + dataScaleInterceptVal)*(1.0-fracY));
					if(yInt == yDim - 1) 
						tempVal2 =0f;
					else {
						offsetBytes = offsetBytes + yIncrement*4;
						dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
						dataScaleSlopeVal = (useDataScale) ? dataScaleSlope[dataScaleIndex] : 1.0;
						dataScaleInterceptVal = (useDataScale) ? dataScaleIntercept[dataScaleIndex] : 0.0;
						tempVal2 =  (bufferCurrent.getFloat(offsetBytes)*dataScaleSlopeVal + dataScaleInterceptVal)*fracY;
					}	
					value = tempVal1 + tempVal2;				
			}
			else if (interpolateX && !interpolateY && !interpolateZ) {
				int offset ;
				offset = (xInt*xIncrement + yInt*yIncrement + zInt*zIncrement);
					int offsetBytes = offset*4, dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
					double dataScaleSlopeVal = (useDataScale) ? dataScaleSlope[dataScaleIndex] : 1.0;
					double dataScaleInterceptVal = (useDataScale) ? dataScaleIntercept[dataScaleIndex] : 0.0;
					tempVal1 =  ((bufferCurrent.getFloat(offsetBytes)*dataScaleSlopeVal + dataScaleInterceptVal)*(1.0-fracX));
					if(xInt == xDim - 1) 
						tempVal2 =0f;
					else {
						offsetBytes = offsetBytes + xIncrement*4;
						dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
						dataScaleSlopeVal = (useDataScale) ? dataScaleSlope[dataScaleIndex] : 1.0;
						dataScaleInterceptVal = (useDataScale) ? dataScaleIntercept[dataScaleIndex] : 0.0;
						tempVal2 =  (bufferCurrent.getFloat(offsetBytes)*dataScaleSlopeVal + dataScaleInterceptVal)*fracX;
					}	
					value=tempVal1 + tempVal2;			
			}	
			else 	{
				long offsetT = (xInt*xIncrement + yInt*yIncrement + zInt*zIncrement) + timeOffset;
				if(useTemp) {
					if(useDataScale)
						value= getValueAtOffsetTemp((int)offsetT);
					else 
						value = getRawValueAtOffsetTemp((int)offsetT); 
				} else {	
					if(useDataScale)
						value= getValueForOffset(offsetT);
					else 
						value = getRawValueForOffset(offsetT); 
				}
			}
		}catch (Exception ex) {
			// Any failure inside the branches yields -1.
			value = -1d;
		}	
		
		return value;
	}
		
	/**
	 * Blends two volumes linearly for a fractional timepoint, like getValueAt, but ignores
	 * variable timing.
	 */
	public synchronized double getSincValueAt(double xLoc, double yLoc, double zLoc, double timepoint,boolean useDataScale) {
		
		int tInt = (int)timepoint;
		double fracT = timepoint-tInt;
		boolean interpolateT = (fracT!=0);
	
		double  returnVal = 0;
		
		 if (interpolateT) {
				double firstVal = getSincValueAt(xLoc, yLoc, zLoc, numVoxelsVolume*tInt, useDataScale);
				double secondVal = getSincValueAt(xLoc, yLoc, zLoc, numVoxelsVolume*(tInt+1), useDataScale);
				returnVal = firstVal * (1-fracT) + secondVal  * fracT;
		}
		else 
			returnVal = getSincValueAt(xLoc, yLoc, zLoc, numVoxelsVolume*tInt, useDataScale);
		
		
		return returnVal;
	}

	/**
	 * Separable sinc interpolation: each interpolated axis is filtered in turn over 11 taps, with
	 * the results of each pass stored for the next one.
	 */
	public synchronized double getSincValueAt(double xLoc, double yLoc, double zLoc, int timeOffset,boolean useDataScale) {
		double value = 0.0;
		
	
		try{		
			// round to the nearest voxel; the fractions are then in [-0.5, 0.5)
			int xInt = (int) (xLoc  + 0.5) ;
			int yInt = (int) (yLoc  + 0.5);
			int zInt = (int) (zLoc + 0.5);
			// For example, xLoc 3.7 rounds to xInt 4, which gives fracX -0.3.
			double fracX = xLoc - xInt;
			double fracY = yLoc - yInt;
			double fracZ = zLoc - zInt;
			boolean interpolateX = (fracX==0.) ? false : true;
			boolean interpolateY = (fracY==0.) ? false : true; 
			boolean interpolateZ = (fracZ==0.) ? false : true; 
			
			// Filters along x for each of the 11 by 11 y/z neighbours, then along y for each z
			// row, then along z.
			if (interpolateX && interpolateY && interpolateZ) {				
				this.makeWeights(this.sincWeightsHolder, fracX);
				for(int ctrZ=SINC_WIDTH_HALF_NEG;ctrZ<=SINC_WIDTH_HALF;ctrZ++){	
					for(int ctrY=SINC_WIDTH_HALF_NEG;ctrY<=SINC_WIDTH_HALF;ctrY++) {												
						sincHolder2D[ctrZ+SINC_WIDTH_HALF][ctrY+SINC_WIDTH_HALF] = this.sincInterpolate(xInt,yInt+ctrY,zInt+ctrZ, timeOffset,useDataScale,true,false,false,fracX);
					}
				}
				// The weights are rebuilt before each pass because every pass reads the same
				// shared array.
				this.makeWeights(this.sincWeightsHolder, fracY);
				for(int ctrZ=SINC_WIDTH_HALF_NEG;ctrZ<=SINC_WIDTH_HALF;ctrZ++){	
					sincHolder1D[ctrZ+SINC_WIDTH_HALF] = this.sincInterpolateStored2D(SINC_WIDTH_HALF+ctrZ,fracY);
				}
				this.makeWeights(this.sincWeightsHolder, fracZ);
				value=  this.sincInterpolateStored1D(fracZ);
				
			}
			else if (interpolateX && interpolateY && !interpolateZ) {
				this.makeWeights(this.sincWeightsHolder, fracX);					
				for(int ctr=SINC_WIDTH_HALF_NEG;ctr<=SINC_WIDTH_HALF;ctr++) {
					sincHolder1D[ctr+SINC_WIDTH_HALF] = this.sincInterpolate(xInt,yInt+ctr,zInt, timeOffset,useDataScale,true,false,false,fracX);					
				}
				this.makeWeights(this.sincWeightsHolder, fracY);
				value= this.sincInterpolateStored1D(fracY);							
			}	
			else if (interpolateX && !interpolateY && interpolateZ) {
				this.makeWeights(this.sincWeightsHolder, fracX);					
				for(int ctr=SINC_WIDTH_HALF_NEG;ctr<=SINC_WIDTH_HALF;ctr++) {
					sincHolder1D[ctr+SINC_WIDTH_HALF] = this.sincInterpolate(xInt,yInt,zInt+ctr, timeOffset,useDataScale,true,false,false,fracX);							
				}				
				this.makeWeights(this.sincWeightsHolder, fracZ);
				value =  this.sincInterpolateStored1D(fracZ);				
			}				
			else if (!interpolateX && interpolateY && interpolateZ) {
				this.makeWeights(this.sincWeightsHolder, fracY);									
				for(int ctr=SINC_WIDTH_HALF_NEG;ctr<=SINC_WIDTH_HALF;ctr++) {
					sincHolder1D[ctr+SINC_WIDTH_HALF] = this.sincInterpolate(xInt,yInt,zInt+ctr, timeOffset,useDataScale,false,true,false,fracY);							
				}				
				this.makeWeights(this.sincWeightsHolder, fracZ);
				value = this.sincInterpolateStored1D(fracZ);				
			}
			else if (interpolateX && !interpolateY && !interpolateZ) {
				this.makeWeights(this.sincWeightsHolder, fracX);					
				value = this.sincInterpolate(xInt,yInt, zInt, timeOffset,useDataScale,true,false,false,fracX);							
			}				
			else if (!interpolateX && interpolateY && !interpolateZ) {
				this.makeWeights(this.sincWeightsHolder, fracY);									
				value =  this.sincInterpolate(xInt,yInt,zInt, timeOffset,useDataScale,false,true,false,fracY);				
			}
			else if (!interpolateX && !interpolateY && interpolateZ) {
				this.makeWeights(this.sincWeightsHolder, fracZ);									
				value = this.sincInterpolate(xInt,yInt,zInt, timeOffset,useDataScale,false,false,true,fracZ);				
			}
			else   if(!useDataScale)
					value= getRawValueForOffset(xInt*xIncrement + yInt*yIncrement + zInt*zIncrement + timeOffset);
			else 
					value= getValueForOffset(xInt*xIncrement +  yInt*yIncrement  + zInt*zIncrement + timeOffset);
			
			
		}catch (Exception ex) {
			value = -1d;
		}	
		
		return value;
	}
	
	/**
	 * Unwindowed sinc weight for each tap, sin(pi(ctr-frac)) / (pi(ctr-frac)); frac 0.25 gives
	 * about 0.900 at ctr 0, 0.300 at ctr 1 and -0.180 at ctr -1.
	 */
	private void makeWeights(double[] data, double frac) {	
		double temp;
		for(int ctr=SINC_WIDTH_HALF_NEG;ctr<=SINC_WIDTH_HALF;ctr++) {
			
			temp = Math.PI*(ctr-frac);
			// The product is zero only when frac equals the tap index, so the limit value 1
			// replaces 0/0.
			if(temp==0.) 
				data[ctr+SINC_WIDTH_HALF] = 1.0;
			else
				data[ctr+SINC_WIDTH_HALF] = (Math.sin(temp))/(temp);
		}
	}
	
	/**
	 * Weighted sum along one axis: offsetX, offsetY and offsetZ are the offsets with that axis's
	 * term left out, and timeOffset is included so getBufferValueAt picks the timepoint's buffer.
	 */
	private synchronized double sincInterpolate(int xLoc, int yLoc, int zLoc, int timeOffset,boolean useDataScale, boolean doX, boolean doY, boolean doZ, double frac) {
		int offsetX = yLoc*yIncrement + zLoc*zIncrement + timeOffset;
		int offsetY = xLoc*xIncrement + zLoc*zIncrement + timeOffset;
		int offsetZ = xLoc*xIncrement + yLoc*yIncrement + timeOffset;
		
		double ratioSum=0., valueSum = 0.;
			
		int bufferIndex = (numTimepoints>0) ?  timeOffset/volSize:0;
		
		try{
		
			for(int ctr=SINC_WIDTH_HALF_NEG;ctr<=SINC_WIDTH_HALF;ctr++) {
				double tempVal = 0.0;
				double ratio = sincWeightsHolder[ctr+SINC_WIDTH_HALF];
				// Every weight goes into the sum, including taps outside the volume that read as
				// 0, so results near an edge shrink toward 0.
				ratioSum+=ratio;				
				// samples outside the volume count as zero
				if (doX && ((xLoc+ctr)<0 || (xLoc+ctr)>=xDim || yLoc<0 || yLoc>=yDim || zLoc<0 || zLoc>=zDim)) {
					tempVal = 0.0;
				}
				else if (doY && (xLoc <0 || xLoc >=xDim || (yLoc+ctr)<0 || (yLoc+ctr)>=yDim   || zLoc<0 || zLoc>=zDim)) {
					tempVal = 0.0;
				}	
				else if (doZ && (xLoc<0 || xLoc>=xDim || yLoc<0 || yLoc>=yDim   || (zLoc+ctr)<0 || (zLoc+ctr)>=zDim)) {
					tempVal= 0.0;
				}	
				else {
					int offset;
					if(doX) 
						offset = (xLoc+ctr)*xIncrement + offsetX ;
					else if(doY) 
						offset = (yLoc+ctr)*yIncrement + offsetY ;
					else 
						offset = (zLoc+ctr)*zIncrement + offsetZ ;
					int offsetBytes = offset*4, dataScaleIndex = (int)(offsetBytes/sliceSizeBytes);
					double dataScaleSlopeVal = (useDataScale) ? dataScaleSlope[dataScaleIndex] : 1.0;
					double dataScaleInterceptVal = (useDataScale) ? dataScaleIntercept[dataScaleIndex] : 0.0;
					 tempVal = getBufferValueAt(offsetBytes)*dataScaleSlopeVal + dataScaleInterceptVal;
				}
				 valueSum += tempVal*ratio;
			}
			// Dividing by the weight sum normalises the truncated kernel, so a constant region
			// returns that constant when every tap lies inside.
			valueSum *= 1.0/ratioSum;
		}catch (Exception ex) {
			valueSum = -1d;
		}	
		
		return valueSum;
	}
	
	/**
	 * Combines row index (z offset plus 5) of sincHolder2D across its y columns with the current
	 * weights.
	 */
	private synchronized double sincInterpolateStored2D( int index, double frac) {
		double ratioSum=0., valueSum = 0.;
	
		try{
		
			for(int ctr=SINC_WIDTH_HALF_NEG;ctr<=SINC_WIDTH_HALF;ctr++) {
				int ctrPlus = ctr + SINC_WIDTH_HALF;
				double ratio = sincWeightsHolder[ctrPlus];
				ratioSum+=ratio;
				double value = sincHolder2D[index][ctrPlus];
				valueSum += (value )*ratio;
			}
			valueSum *= 1.0/ratioSum;
		}catch (Exception ex) {
			valueSum = -1d;
		}	
		
		return valueSum;
	}
	
	/**
	 * Combines the 11 values in sincHolder1D with the current weights to give the final pass's
	 * result.
	 */
	private synchronized double sincInterpolateStored1D( double frac) {
		double ratioSum=0., valueSum = 0.;	
	
		try{
		
			for(int ctr=SINC_WIDTH_HALF_NEG;ctr<=SINC_WIDTH_HALF;ctr++) {
				int ctrPlus = ctr + SINC_WIDTH_HALF;
				double ratio = sincWeightsHolder[ctrPlus], value;
				ratioSum+=ratio;
					 value = sincHolder1D[ctrPlus];
				 valueSum += (value)*ratio;
			}
			valueSum *= 1.0/ratioSum;
		}catch (Exception ex) {
			valueSum = -1d;
		}	
		
		return valueSum; 
	}
	

			
	/**
	 * Splits the window [start, start+size] across volumes: with starts {0, 2, 5}, durations {2,
	 * 3, 4}, start 1 and size 3, volumes 0 and 1 get ratios 1/3 and 2/3.
	 */
	public double[] getRatiosForTimeRange(double start, double size, double[] ratios, int[] indices) {
			
			float timeOffsets[] = cumulativeTimes;
			float times[] = volumeTimes;
			// If the end lies past every volume, indexEnd stays at the last one; if no volume
			// contains start, indexStart stays -1.
			int indexStart = -1, indexEnd = timeOffsets.length-1;
			double currentStart, currentEnd,end = start + size;
			double offsetStart, offsetEnd;
			
			for(int ctr=0;ctr<timeOffsets.length;ctr++)  {
				offsetStart = timeOffsets[ctr];
				offsetEnd = timeOffsets[ctr]+times[ctr];
				// The start test is half-open at the top and the end test is half-open at the
				// bottom, so a window that ends exactly on a boundary does not reach into the next
				// volume.
				if(start >=offsetStart && start <offsetEnd)
					indexStart = ctr;
				if(end > offsetStart && end<=offsetEnd)
					indexEnd = ctr;
			}
			
			int indexRange = indexEnd-indexStart+1;
			
			// The caller's array is reused only when its length already matches the number of
			// volumes.
			if(ratios==null || ratios.length!=indexRange)
				ratios = new double[indexRange];
			currentStart = start;
			for(int ctr=0;ctr<ratios.length;ctr++) {
				int index = indexStart+ctr;
				// The last volume is cut off at the window end; each earlier one runs to its own
				// end time.
				if(index==indexEnd)
					currentEnd = end;
				else
					currentEnd = timeOffsets[index]+times[index];
				double length = currentEnd - currentStart;						
				// Each ratio is that volume's share of the window, so the ratios sum to 1 when the
				// window lies inside the recorded times.
				ratios[ctr] = length/size;
				currentStart = currentEnd;
			}	
			// Written into the caller's array; getValueAt reads the first index.
			indices[0] = indexStart; 
			indices[1] = indexEnd;
			return ratios;
		}
	
	public void setCumulativeTimes(float times[]) {
		this.cumulativeTimes = times;
	}
	
	public void setVolumeTimes(float times[]) {
		this.volumeTimes = times;
	}
	
	/**
	 * Non-null volume times switch getValueAt to windowed averaging, which also needs
	 * cumulativeTimes and variableTimingSize to be set.
	 */
	public boolean isVariableTiming() {
		return (this.volumeTimes!=null);
	}
	
	public void setVariableTimingSize(float time) {
		this.variableTimingSize = time;
	}
	public void setROIBuffer(boolean isROIBuffer){
		this.isROIBuffer = isROIBuffer;
	}
	
	public boolean isROIBuffer(){
		return isROIBuffer;
	}
	
	
}
