/*
 * Reads and writes voxel values of an image volume series held in a ByteBuffer, and converts raw
 * stored numbers to scaled values with a slope and intercept chosen per slice. The constructor
 * caches type, dimension, orientation and scaling data through reconcile, which must be run again
 * whenever those sources change, and reconcileBuffer binds the image's work buffer of 4-byte
 * floats. Offset accessors read or write one voxel by linear index. getValueAt handles fractional
 * x, y and z by linear interpolation along each fractional axis, and fractional time either by
 * blending two volumes or by weighting volumes of variable duration from getRatiosForTimeRange.
 * getSincValueAt applies an 11-tap truncated sinc along each fractional axis in turn and passes
 * the intermediate results through shared holder arrays. getValueAt, getSincValueAt and the sinc
 * helpers that read those arrays are synchronized, so one thread's partial results are not
 * overwritten by another thread.
 */
package edu.garsalio.ric.volume;

import java.nio.ByteBuffer;

/**
 * A voxel is stored either as a 4-byte float, when isWorkBuffer is set, or as numBytes bytes
 * decoded according to numType, and every reader tests that choice before anything else.
 */
public class VoxelValue {
    
    private ImageType imageType;
    private ImageDimensions imageDimensions;
    private ImageRange imageRange;
    private Orientation orientation;
    /**
     * Source of the work buffer in reconcileBuffer; while it is null, buffer and sliceSizeBytes
     * keep whatever values they already had.
     */
    private Image image;
    /**
     * Main data buffer, addressed in bytes, so a voxel index is multiplied by 4 in work-buffer
     * mode or by numBytes otherwise before any get or put.
     */
    private ByteBuffer buffer;
    /**
     * Second buffer that the temp methods always address as floats at offset * 4; only
     * setTempBuffer assigns it, and neither reconcile nor clear touches it.
     */
    private ByteBuffer tempBuffer;
    private int numBytes;
    private int numType;
    /**
     * Byte size of one slice, used as the divisor that turns a byte offset into the slice number
     * for the scale arrays. It stays zero until reconcileBuffer runs with an image present, and a
     * scale lookup before then throws ArithmeticException.
     */
    private int sliceSizeBytes;
    /**
     * Voxel strides taken from the orientation. A non-mosaic index is x*xIncrement + y*yIncrement
     * + z*zIncrement + volume offset; for example, strides 1, 64 and 4096 put (2, 3, 1) at 2 + 192
     * + 4096 = 4290. Neighbour steps in every interpolation branch use the same strides.
     */
    private int xIncrement;
    private int yIncrement;
    private int zIncrement;
    private int xDim;
    private int yDim;
    private int zDim;
    private int numVoxelsVolume;
    /**
     * Bit mask from imageType.createBitMask. It is ANDed with integer reads after they widen to
     * long, so it decides which bits of a sign-extended byte, short or int survive.
     */
    private long mask;
    /**
     * Per-slice slope, paired with dataScaleIntercept as scaled = raw * slope + intercept. The
     * index counts slices across the whole buffer rather than within one volume, because every
     * byte offset already includes the volume start.
     */
    private float[] dataScaleSlope;
    private float[] dataScaleIntercept;
    /**
     * Start time of each volume. Together with volumeTimes, volume t spans cumulativeTimes[t] to
     * cumulativeTimes[t] + volumeTimes[t]. getRatiosForTimeRange reads both arrays with the same
     * index, so volumeTimes must be at least as long as this array.
     */
    private float[] cumulativeTimes;
    /**
     * When this is non-null, isVariableTiming is true and getValueAt with a double time uses
     * duration-weighted volumes instead of linear blending.
     */
    private float[] volumeTimes;
    /**
     * Length of the time window that is averaged for one sample. Every ratio is divided by it, so
     * it must be positive.
     */
    private float variableTimingSize;
    /**
     * When true, every voxel is read and written as a 4-byte float whatever the image type says.
     * reconcileBuffer sets it whenever an image is present, and setWorkBuffer can change it
     * afterwards.
     */
    private boolean isWorkBuffer;
    private boolean isMosaic;
    private boolean isRGB;
    /**
     * Ratio array from the previous variable-timing lookup. It is passed back in so
     * getRatiosForTimeRange can reuse it while the number of overlapped volumes stays the same.
     */
    private double[] timingRatios;
    /**
     * First and last overlapping volume indices, written in place by getRatiosForTimeRange; only
     * element 0 is used to locate the volumes being summed.
     */
    private int[] timingIndices;
    /**
     * Scratch for the three-axis case: entry [x][y] holds the z-blended value of one of the four
     * voxel columns around the point.
     */
    private double[][] interpFirstPass;
    /**
     * Holds two partially blended values, one for each x (or y) neighbour, before the final blend
     * along the last axis.
     */
    private double[] interpSecondPass;
    
    /**
     * Taps per sinc pass: five on each side plus the centre. A tap offset i in -5..5 is stored at
     * slot i + SINC_WIDTH_HALF.
     */
    private static final int SINC_WIDTH = 11;
    private static final int SINC_WIDTH_HALF = 5;
    private static final int SINC_WIDTH_HALF_NEG = -1 * SINC_WIDTH_HALF;
    /**
     * Results of the X pass in the three-axis sinc case, indexed [z + 5][y + 5] over the 11 by 11
     * neighbourhood, consumed one z row at a time by the Y pass.
     */
    private double[][] sincHolder2D;
    /**
     * One value per tap along the last axis still to be interpolated; the previous pass fills it
     * and sincInterpolateStored1D combines it.
     */
    private double[] sincHolder1D;
    /**
     * Current tap weights. makeWeights rewrites them before each pass and every pass reads them,
     * so they must match the axis whose fraction is being applied at that moment.
     */
    private double[] sincWeightsHolder;
    
    /**
     * Stores the collaborators and derives isMosaic and isRGB, which are decided only here because
     * reconcile does not recompute them.
     */
    public VoxelValue(ImageRange imageRange, Image image, ImageType imageType,
                      ImageDimensions imageDimensions,
                      VoxelDimensions voxelDimensions, Orientation orientation) {
        // Scratch arrays are allocated once per instance and overwritten on every interpolation
        // call.
        this.timingIndices = new int[2];
        this.interpFirstPass = new double[2][2];
        this.interpSecondPass = new double[2];
        
        this.sincHolder2D = new double[SINC_WIDTH][SINC_WIDTH];
        this.sincHolder1D = new double[SINC_WIDTH];
        this.sincWeightsHolder = new double[SINC_WIDTH];
        
        this.image = image;
        this.imageType = imageType;
        this.imageDimensions = imageDimensions;
        this.imageRange = imageRange;
        this.orientation = orientation;
        this.isMosaic = this.orientation.isMosaicOrientation();
        // isRGB holds when the byte type equals 6, and it gates the branch that reads three packed
        // bytes through getRGB.
        this.isRGB = imageType.getByteType() == 6;
        
        // Runs last because reconcile reads every field assigned above. A failure inside it is
        // printed and not thrown, so the object can be left with zero strides and dimensions.
        this.reconcile();
    }
    
    /**
     * Drops the references to the image, its buffer, dimensions, type and
     * scaling data.
     */
    public void clear() {
    	// After this call, readers meet a null buffer or null scale arrays. Readers wrapped in try
    	// return -1.0, the others throw NullPointerException, and reconcile can no longer rebuild
    	// the state because imageType and imageDimensions are gone.
    	this.image = null;
    	this.buffer = null;
    	this.imageDimensions = null;
    	this.imageType = null;
    	this.dataScaleSlope = null;
    	this.dataScaleIntercept = null;
    }
    
    /**
     * The temp buffer must hold one float per voxel at offset * 4 in the same voxel layout as the
     * main buffer. Scaled temp reads take the main buffer's sliceSizeBytes and scale arrays.
     */
    public void setTempBuffer(ByteBuffer tempBuffer) {
        this.tempBuffer = tempBuffer;
    }
    
    /**
     * Binds buffer to the image's work buffer and sets the slice size to match 4-byte voxels; with
     * no image nothing changes. Exceptions are printed to stderr and the previous buffer stays in
     * place.
     */
    public void reconcileBuffer() {
        try {
            if (this.image != null) {
                this.buffer = this.image.getWorkBuffer();
                this.isWorkBuffer = true;
                if (this.isWorkBuffer) {
                    // A slice is counted at 4 bytes per voxel; for example, a 64 by 64 slice gives
                    // 4096 * 4 = 16384 bytes.
                    this.sliceSizeBytes = this.imageDimensions.getNumVoxelsSlice() * 4;
                } else {
                    this.sliceSizeBytes = this.imageDimensions.getNumVoxelsSlice() * this.numBytes;
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
    }
    
    public boolean isWorkBuffer() {
        return this.isWorkBuffer;
    }
    
    public void setWorkBuffer(boolean isWorkBuffer) {
        this.isWorkBuffer = isWorkBuffer;
    }
    
    /**
     * Copies every scalar that the accessors use out of imageType, orientation, imageDimensions
     * and imageRange, so later reads use plain fields. If an exception occurs part way, the fields
     * set before it are updated, the later ones keep their old values, and the exception is only
     * printed.
     */
    public void reconcile() {
        try {
            this.numBytes = this.imageType.getNumBytesPerVoxel();
            this.numType = this.imageType.getByteType();
            this.mask = this.imageType.createBitMask();
            this.xIncrement = this.orientation.getXIncrement();
            this.yIncrement = this.orientation.getYIncrement();
            this.zIncrement = this.orientation.getZIncrement();
            this.xDim = this.imageDimensions.getX();
            this.yDim = this.imageDimensions.getY();
            this.zDim = this.imageDimensions.getZ();
            this.numVoxelsVolume = this.imageDimensions.getNumVoxelsVolume();
            this.dataScaleSlope = this.imageRange.getDataScaleSlopes();
            this.dataScaleIntercept = this.imageRange.getDataScaleIntercepts();
            // Called last because the slice size it computes depends on imageDimensions, which is
            // read above.
            this.reconcileBuffer();
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Stores value unscaled as a float at offset * 4. Outside work-buffer mode the call does
     * nothing, and an exception such as an offset past the buffer limit is printed, not thrown.
     */
    public void putRawValueAtOffset(int offset, double value) {
        try {
            if (this.isWorkBuffer) {
                this.buffer.putFloat(offset * 4,
                                     (float)value);
            }
        } catch (Exception e) {
            System.err.println("putRawValueAtOffset(): " + e.getMessage());
        }
    }
    
    /**
     * Returns the intercept for the slice that holds the voxel, always counting 4 bytes per voxel.
     * For example, with 16384-byte slices, offset 5000 gives byte 20000 and so slice 1. A zero
     * slice size throws, because this method has no try block.
     */
    public double getDataScaleIntercept(int offset) {
        return this.dataScaleIntercept[(offset * 4) / this.sliceSizeBytes];
    }
    
    public double getDataScaleSlope(int offset) {
        return this.dataScaleSlope[(offset * 4) / this.sliceSizeBytes];
    }
    
    /**
     * Writes a raw float into the temp buffer without a try block, so a null temp buffer or an
     * out-of-range offset throws to the caller.
     */
    public void putRawValueAtOffsetTemp(int offset, double value) {
        tempBuffer.putFloat(offset * 4,
                                    (float)value);
    }
    
    /**
     * Inverts the slice scaling before storing, so raw = (value - intercept) / slope. For example,
     * slope 2 and intercept 10 store 30 as 10.0f. The write happens only in work-buffer mode, and
     * a zero slope gives an infinite or NaN stored value.
     */
    public void putValueAtOffset(int offset, double value) {
        try {
            if (this.isWorkBuffer) {
                // The slice is found from the 4-byte float offset because only work-buffer writes
                // reach this line.
                int slice = (offset * 4) / this.sliceSizeBytes;
                this.buffer.putFloat(offset * 4,
                                     (float)((value - this.dataScaleIntercept[slice]) / this.dataScaleSlope[slice]));
            }
        } catch (Exception e) {
            System.err.println("putValueAtOffset(): " + e.getMessage());
        }
    }
    
    /**
     * Takes a byte offset, not a voxel index, and combines three consecutive bytes with the first
     * byte lowest; the & 255 stops sign extension. For example, bytes 0x10, 0x20, 0x30 give
     * 0x302010 = 3153936, and the byte at offset + 3 is never read.
     */
    public int getRGB(int offset) {
        return (((int)buffer.get(offset) & 255) +
               (((int)buffer.get(offset + 1) & 255) << 8) +
               (((int)buffer.get(offset + 2) & 255) << 16));
    }
    
    /**
     * Returns the stored number without scaling. A work buffer gives its float directly; otherwise
     * the value is decoded by numBytes and numType. A combination that matches no branch returns
     * 0.0, and an exception returns -1.0.
     */
    public double getRawValueAtOffset(int offset) {
        double value = 0.0;
        
        try {
            if (this.isWorkBuffer) {
                return this.buffer.getFloat(offset * 4);
            } else {
                // Byte position of the voxel; for example, 2-byte voxels at index 100 start at
                // byte 200.
                int bufferOffset = offset * this.numBytes;
                
                if (this.numBytes == 1 && (this.numType == 3 || this.numType == 2)) {
                    // The get result is sign-extended to long before the AND, so the mask alone
                    // decides which bits count.
                    value = this.buffer.get(bufferOffset) & this.mask;
                } else if (this.numBytes == 2 && (this.numType == 3 || this.numType == 2)) {
                    value = this.buffer.getShort(bufferOffset) & this.mask;
                } else if (this.numBytes == 4 && (this.numType == 3 || this.numType == 2)) {
                    value = this.buffer.getInt(bufferOffset) & this.mask;
                } else if (this.numBytes == 4 && this.numType == 4) {
                    value = this.buffer.getFloat(bufferOffset);
                } else if (this.isRGB) {
                    // RGB32
                    value = this.getRGB(bufferOffset);
                }
            }
        } catch (Exception e) {
            // Any failure, such as an index past the buffer limit or a null buffer, is reported as
            // -1.0.
            value = -1.0;
        }
        
        return value;
    }
    
    /**
     * Applies the slice scaling to a raw value supplied by the caller without reading the buffer;
     * the offset only selects the slice. For example, slope 0.5 and intercept -100 turn 400 into
     * 100.
     */
    public double formatValue(int offset, double value) {
        int bufferOffset = offset * (this.isWorkBuffer ? 4 : this.numBytes);
        int slice = bufferOffset / this.sliceSizeBytes;
        return (value * this.dataScaleSlope[slice]) + this.dataScaleIntercept[slice];
    }
    
    /**
     * Inverse of formatValue: unformatValue(o, formatValue(o, v)) returns v up to rounding
     * whenever the slice slope is non-zero.
     */
    public double unformatValue(int offset, double value) {
        int bufferOffset = offset * (this.isWorkBuffer ? 4 : this.numBytes);
        int slice = bufferOffset / this.sliceSizeBytes;
        return (value - this.dataScaleIntercept[slice]) / this.dataScaleSlope[slice];
    }
    
    /**
     * Reads the temp buffer as a float and scales it with the main buffer's slice data; there is
     * no try block, so failures throw.
     */
    public double getValueAtOffsetTemp(int offset) {
        int bufferOffset = offset * 4;
        int slice = bufferOffset / this.sliceSizeBytes;
        return (tempBuffer.getFloat(bufferOffset) * this.dataScaleSlope[slice]) + this.dataScaleIntercept[slice];
    }
    
    public double getRawValueAtOffsetTemp(int offset) {
        return tempBuffer.getFloat(offset * 4);
    }
    
    /**
     * Scaled counterpart of getRawValueAtOffset: it decodes the voxel the same way, then returns
     * raw * slope + intercept for the voxel's slice.
     */
    public double getValueAtOffset(int offset) {
        double value = 0.0;
        
        try {
            // An offset of -1 means no voxel and yields 0.0 before any buffer access. Other
            // negative offsets reach the buffer, throw, and come back as -1.0 from the catch.
            if (offset == -1) {
                return 0.0;
            }
            
            if (this.isWorkBuffer) {
                int bufferOffset = offset * 4;
                int slice = bufferOffset / this.sliceSizeBytes;
                return (this.buffer.getFloat(bufferOffset) * this.dataScaleSlope[slice]) + this.dataScaleIntercept[slice];
            } else {
                int bufferOffset = offset * this.numBytes;
                // The slice number comes from the byte offset of a numBytes-sized voxel divided by
                // sliceSizeBytes.
                int slice = bufferOffset / this.sliceSizeBytes;
                
                if (this.numBytes == 1 && (this.numType == 3 || this.numType == 2)) {
                    value = (this.buffer.get(bufferOffset) & this.mask) * this.dataScaleSlope[slice] + this.dataScaleIntercept[slice];
                } else if (this.numBytes == 2 && (this.numType == 3 || this.numType == 2)) {
                    value = (this.buffer.getShort(bufferOffset) & this.mask) * this.dataScaleSlope[slice] + this.dataScaleIntercept[slice];
                } else if (this.numBytes == 4 && (this.numType == 3 || this.numType == 2)) {
                    value = (this.buffer.getInt(bufferOffset) & this.mask) * this.dataScaleSlope[slice] + this.dataScaleIntercept[slice];
                } else if (this.numBytes == 4 && this.numType == 4) {
                    value = this.buffer.getFloat(bufferOffset) * this.dataScaleSlope[slice] + this.dataScaleIntercept[slice];
                } else if (this.isRGB) {
                    // RGB32
                    value = this.getRGB(bufferOffset) * this.dataScaleSlope[slice] + this.dataScaleIntercept[slice];
                }
            }
        } catch (Exception e) {
            value = -1.0;
        }
        
        return value;
    }
    
    // interpolated values
    
    public synchronized double getRawValueAt(double xPoint, double yPoint, double zPoint, int tPoint) {
        return this.getValueAt(xPoint, yPoint, zPoint, tPoint, false);
    }
    
    /**
     * Same int pass-through as above, but with slice scaling applied.
     */
    public synchronized double getValueAt(double xPoint, double yPoint, double zPoint, int tPoint) {
        return this.getValueAt(xPoint, yPoint, zPoint, tPoint, true);
    }
    
    /**
     * The whole part of the double time point is a volume number, and any fraction blends with the
     * next volume.
     */
    public synchronized double getRawValueAt(double xPoint, double yPoint, double zPoint, double tPoint) {
        return this.getValueAt(xPoint, yPoint, zPoint, tPoint, false);
    }
    
    public synchronized double getValueAt(double xPoint, double yPoint, double zPoint, double tPoint) {
        return this.getValueAt(xPoint, yPoint, zPoint, tPoint, true);
    }
    
    /**
     * The recursive calls pass numVoxelsVolume * an int, which is an int, so Java picks the int
     * overload that does the spatial lookup; this method never calls itself.
     */
    public synchronized double getValueAt(double xPoint, double yPoint, double zPoint, double tPoint, boolean runScaling) {
        // For example, tPoint 2.25 gives volIndex 2 and volFrac 0.25.
        int volIndex = (int)tPoint;
        double volFrac = tPoint - (double)volIndex;
        boolean needsVolumeInterp = (volFrac != 0.0d);
        double val = 0.0;
        
        // Variable timing takes precedence over linear blending whenever volumeTimes is set. In
        // that mode tPoint is the start of a window of length variableTimingSize, in the same
        // units as cumulativeTimes, not a volume number. A null cumulativeTimes throws
        // NullPointerException here, because this method has no try block.
        if (this.isVariableTiming()) {
            this.timingRatios = this.getRatiosForTimeRange(tPoint,
                                                           this.variableTimingSize,
                                                           this.timingRatios,
                                                           this.timingIndices);
            
            // Sums ratio-weighted volume values; ratios 0.25 and 0.75 starting at volume 0 give
            // 0.25 * v0 + 0.75 * v1. When the start falls in no volume the ratio array is empty
            // and val stays 0.0.
            for (int t = 0; t < this.timingRatios.length; t++) {
                val += (this.timingRatios[t] *
                        this.getValueAt(xPoint, yPoint, zPoint,
                                        this.numVoxelsVolume * (this.timingIndices[0] + t),
                                        runScaling));
            }
        } else if (needsVolumeInterp) {
            // Linear blend between adjacent volumes; volIndex 2 with volFrac 0.25 gives 0.75 *
            // volume 2 + 0.25 * volume 3.
            val = (((1.0d - volFrac) * this.getValueAt(xPoint, yPoint, zPoint,
                                                       this.numVoxelsVolume * volIndex,
                                                       runScaling)) +
                  (volFrac * this.getValueAt(xPoint, yPoint, zPoint,
                                             this.numVoxelsVolume * (volIndex + 1),
                                             runScaling)));
        } else {
            // An integral time point needs only one spatial lookup in its own volume.
            val = this.getValueAt(xPoint, yPoint, zPoint,
                                  this.numVoxelsVolume * volIndex,
                                  runScaling);
        }
        
        return val;
    }
    
    // scaled value read from the temp buffer
    public synchronized double getTempValueAt(double xPoint, double yPoint, double zPoint, int volIndex) {
    	// volIndex is used directly as the voxel offset. Only the exact-voxel branch switches to
    	// the float-only temp readers; the interpolating branches read the temp buffer with the
    	// same decoding as the main buffer.
    	return this.getValueAt(xPoint, yPoint, zPoint, volIndex, true, true);
    }
    
    // raw value read from the temp buffer
    public synchronized double getTempRawValueAt(double xPoint, double yPoint, double zPoint, int volIndex) {
    	return this.getValueAt(xPoint, yPoint, zPoint, volIndex, false, true);
    }
    
    /**
     * Same lookup with useTempBuffer false, so all reads come from the main buffer.
     */
    public synchronized double getValueAt(double xPoint, double yPoint, double zPoint, int volIndex, boolean runScaling) {
    	return this.getValueAt(xPoint, yPoint, zPoint, volIndex, runScaling, false);
    }
    
    // When runScaling is false a slope of 1.0 and an intercept of 0.0 are
    // used; useTempBuffer reads from the temp buffer instead of the image
    // buffer.
    public synchronized double getValueAt(double xPoint, double yPoint, double zPoint, int volIndex, boolean runScaling, boolean useTempBuffer) {
    	// lBuffer serves the interpolating branches, while the exact-voxel branch goes through the
    	// offset readers chosen by useTempBuffer.
    	ByteBuffer lBuffer = null;
    	
    	if (useTempBuffer) {
    		lBuffer = tempBuffer;
    	} else {
    		lBuffer = buffer;
    	}
    	
        double thisValue = 0.0;
        double nextValue = 0.0;
        double value = 0.0;
        
        // negative volume offsets yield zero
        if (volIndex < 0) {
            return 0.0;
        }
        
        try {
            // The cast truncates toward zero, so the fractions lie in [0, 1) only for non-negative
            // coordinates; for example, 3.75 gives ix 3 and xFrac 0.75.
            int ix = (int)xPoint;
            int iy = (int)yPoint;
            int iz = (int)zPoint;
            double xFrac = xPoint - (double)ix;
            double yFrac = yPoint - (double)iy;
            double zFrac = zPoint - (double)iz;
            // An exact-zero test decides which axes are blended, giving eight branches: three
            // axes, three pairs of axes, three single axes, and the exact voxel. A branch with k
            // blended axes reads 2^k voxels.
            boolean needsXInterp = xFrac != 0.0d;
            boolean needsYInterp = yFrac != 0.0d;
            boolean needsZInterp = zFrac != 0.0d;
            
            // Contributing vertices are arranged like this:
            //     v011  v111
            //   v001  v101
            //     v010  v110
            // v000  v100
            
            // corner neighbors
            if (needsXInterp && needsYInterp && needsZInterp) {
                // Each pass of the 2 by 2 loop handles one (x, y) column and blends its voxel at
                // iz with the one at iz + 1 by zFrac.
                for (int xOffset = 0; xOffset < 2; xOffset++) {
                    for (int yOffset = 0; yOffset < 2; yOffset++) {
                        // neighbours past the last row/col contribute zero
                        int index;
                        
                        // A neighbour past the last column or row gets index -1 and contributes
                        // zero, so values near those edges are pulled toward zero. At the last
                        // column with xFrac 0.5, the result is half of the in-range blend.
                        if ((xOffset == 1 && ix == this.xDim - 1) ||
                            (yOffset == 1 && iy == this.yDim - 1)) {
                            index = -1;
                        } else if (this.isMosaic) {
                            // In mosaic mode the orientation maps (x, y, z) to an offset within
                            // one volume, and volIndex is added afterwards.
                            index = this.orientation.convertIndexToOffset(ix + xOffset,
                                                                          iy + yOffset,
                                                                          iz, false) +
                                    volIndex;
                        } else {
                            // Plain stride arithmetic for the non-mosaic layout, with the volume
                            // start offset added at the end.
                            index = ((ix + xOffset) * this.xIncrement) +
                                    ((iy + yOffset) * this.yIncrement) +
                                    (iz * this.zIncrement) +
                                    volIndex;
                        }
                        
                        if (index == -1) {
                            this.interpFirstPass[xOffset][yOffset] = 0.0;
                        } else {
                            int bufferOffset;
                            
                            if (this.isWorkBuffer) {
                                bufferOffset = index * 4;
                            } else {
                                bufferOffset = index * this.numBytes;
                            }
                            
                            // The byte offset divided by the slice size picks the scale pair; with
                            // 16384-byte slices, byte 40000 uses slice 2.
                            int slice = bufferOffset / this.sliceSizeBytes;
                            
                            // With runScaling false, an identity slope and intercept leave the
                            // stored value unchanged.
                            double dataSlope = runScaling ? this.dataScaleSlope[slice] : 1.0d;
                            double dataIntercept = runScaling ? this.dataScaleIntercept[slice] : 0.0d;
                        	// The work-buffer test comes first, so the float layout overrides the
                        	// numBytes and numType decoding.
                        	if (this.isWorkBuffer) {
                    			thisValue = ((lBuffer.getFloat(bufferOffset) *
                                			 dataSlope) + dataIntercept) * (1.0d - zFrac);
                        	} else if (this.numBytes == 1 && (this.numType == 3 || this.numType == 2)) {
                            	thisValue = (((lBuffer.get(bufferOffset) & this.mask) *
                                			 dataSlope) + dataIntercept) * (1.0d - zFrac);
                            } else if (this.numBytes == 2 && (this.numType == 3 || this.numType == 2)) {
                                thisValue = (((lBuffer.getShort(bufferOffset) & this.mask) *
                                			 dataSlope) + dataIntercept) * (1.0d - zFrac);
                            } else if (this.numBytes == 4 && (this.numType == 3 || this.numType == 2)) {
                                thisValue = (((lBuffer.getInt(bufferOffset) & this.mask) *
                                             dataSlope) + dataIntercept) * (1.0d - zFrac);
                            } else if (this.numBytes == 4 && this.numType == 4) {
                                thisValue = ((lBuffer.getFloat(bufferOffset) *
                                             dataSlope) + dataIntercept) * (1.0d - zFrac);
                            } else if (this.isRGB) {
                                // RGB32
                                thisValue = ((this.getRGB(bufferOffset) *
                                             dataSlope) + dataIntercept) * (1.0d - zFrac);
                            }
                            // upper z value
                            if (iz == this.zDim - 1) {
                                nextValue = 0.0;
                            } else {
                            	if (this.isWorkBuffer) {
                    				// The z + 1 neighbour lies zIncrement voxels further on and
                    				// can fall in another slice, so its slope and intercept are
                    				// looked up again from its own byte offset. At the last slice
                    				// the upper neighbour contributes zero instead.
                    				dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * 4)) / this.sliceSizeBytes] : 1.0d;
                    				dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * 4)) / this.sliceSizeBytes] : 0.0d;
                    				nextValue = ((lBuffer.getFloat(bufferOffset +
                                			 			  (this.zIncrement * 4)
                                			 			 ) *
                                				 dataSlope) + dataIntercept) * zFrac;
                            	} else if (this.numBytes == 1 && (this.numType == 3 || this.numType == 2)) {
                    				dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                    				dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                    				nextValue = (((lBuffer.get(bufferOffset +
                                			 			  (this.zIncrement * this.numBytes)
                                			 			 ) & this.mask) *
                                				 dataSlope) + dataIntercept) * zFrac;
                            	} else if (this.numBytes == 2 && (this.numType == 3 || this.numType == 2)) {
                                	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                    				dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                    				nextValue = (((lBuffer.getShort(bufferOffset +
                                			 			  (this.zIncrement * this.numBytes)
                                			 			 ) & this.mask) *
                                				 dataSlope) + dataIntercept) * zFrac;
                                } else if (this.numBytes == 4 && (this.numType == 3 || this.numType == 2)) {
                                	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                    				dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                    				nextValue = (((lBuffer.getInt(bufferOffset +
                                			 			  (this.zIncrement * this.numBytes)
                                			 			 ) & this.mask) *
                                				 dataSlope) + dataIntercept) * zFrac;
                                } else if (this.numBytes == 4 && this.numType == 4) {
                                	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                    				dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                    				nextValue = ((lBuffer.getFloat(bufferOffset +
                                			 			  (this.zIncrement * this.numBytes)
                                			 			 ) *
                                				 dataSlope) + dataIntercept) * zFrac;
                                } else if (this.isRGB) {
                                	//RGB32
                                	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                    				dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                    				nextValue = ((this.getRGB(bufferOffset +
                                			 			  (this.zIncrement * this.numBytes)
                                			 			 ) *
                                				 dataSlope) + dataIntercept) * zFrac;
                                }
                            }
                            // The column value is the lower voxel weighted by 1 - zFrac plus the
                            // upper one weighted by zFrac; for example, zFrac 0.25 with 10 and 20
                            // gives 7.5 + 5 = 12.5.
                            this.interpFirstPass[xOffset][yOffset] = thisValue + nextValue;
                        }
                    }
                }
                
                // interpolate in y
                this.interpSecondPass[0] = ((1.0d - yFrac) * this.interpFirstPass[0][0]) +
                                           (yFrac * this.interpFirstPass[0][1]);
                this.interpSecondPass[1] = ((1.0d - yFrac) * this.interpFirstPass[1][0]) +
                                           (yFrac * this.interpFirstPass[1][1]);
                
                // interpolate in x
                value = ((1.0d - xFrac) * this.interpSecondPass[0]) +
                        (xFrac * this.interpSecondPass[1]);
                
            // edges
            } else if (needsXInterp && needsYInterp && !needsZInterp) {
                // x and y are fractional: each of the two x columns blends its voxel at iy with iy
                // + 1 by yFrac, and the two results are then blended in x. Four voxels are read.
                for (int xOffset = 0; xOffset < 2; xOffset++) {
                    // neighbours past the last col contribute zero
                    int index;
                    
                    // Only the x + 1 neighbour at the last column is zeroed here; the y edge is
                    // handled by the upper-y check below.
                    if (xOffset == 1 && ix == this.xDim - 1) {
                        index = -1;
                    } else if (this.isMosaic) {
                        index = this.orientation.convertIndexToOffset(ix + xOffset,
                                                                      iy, iz,
                                                                      false) + volIndex;
                    } else {
                        index = ((ix + xOffset) * this.xIncrement) +
                                (iy * this.yIncrement) +
                                (iz * this.zIncrement) +
                                volIndex;
                    }
                    
                    if (index == -1) {
                        this.interpSecondPass[xOffset] = 0.0;
                    } else {
                        int bufferOffset;
                        
                        if (this.isWorkBuffer) {
                            bufferOffset = index * 4;
                        } else {
                            bufferOffset = index * this.numBytes;
                        }
                        
                        int slice = bufferOffset / this.sliceSizeBytes;
                        
                        double dataSlope = runScaling ? this.dataScaleSlope[slice] : 1.0d;
                        double dataIntercept = runScaling ? this.dataScaleIntercept[slice] : 0.0d;
                    	if (this.isWorkBuffer) {
                    		thisValue = ((lBuffer.getFloat(bufferOffset) *
                                	 dataSlope) + dataIntercept) * (1.0d - yFrac);
                    	} else if (this.numBytes == 1 && (this.numType == 3 || this.numType == 2)) {
                            thisValue = (((lBuffer.get(bufferOffset) & this.mask) *
                                         dataSlope) + dataIntercept) * (1.0d - yFrac);
                    	} else if (this.numBytes == 2 && (this.numType == 3 || this.numType == 2)) {
                            thisValue = (((lBuffer.getShort(bufferOffset) & this.mask) *
                                         dataSlope) + dataIntercept) * (1.0d - yFrac);
                        } else if (this.numBytes == 4 && (this.numType == 3 || this.numType == 2)) {
                            thisValue = (((lBuffer.getInt(bufferOffset) & this.mask) *
                                         dataSlope) + dataIntercept) * (1.0d - yFrac);
                        } else if (this.numBytes == 4 && this.numType == 4) {
                            thisValue = ((lBuffer.getFloat(bufferOffset) *
                                         dataSlope) + dataIntercept) * (1.0d - yFrac);
                        } else if (this.isRGB) {
                            // RGB32
                            thisValue = ((this.getRGB(bufferOffset) *
                                         dataSlope) + dataIntercept) * (1.0d - yFrac);
                        }
                        
                        // upper y value
                        if (iy == this.yDim - 1) {
                            nextValue = 0.0;
                        } else {
                        	if (this.isWorkBuffer) {
                    			// The y + 1 neighbour is yIncrement voxels on, and its scale pair
                    			// is looked up from its own byte offset, as in the z case.
                    			dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.yIncrement * 4)) / this.sliceSizeBytes] : 1.0d;
                    			dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.yIncrement * 4)) / this.sliceSizeBytes] : 0.0d;
                    			nextValue = ((lBuffer.getFloat(bufferOffset +
                            			 			  (this.yIncrement * 4)
                            			 			 ) *
                            			 	 dataSlope) + dataIntercept) * yFrac;
                        	} else if (this.numBytes == 1 && (this.numType == 3 || this.numType == 2)) {
                    			dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                    			dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                                nextValue = (((lBuffer.get(bufferOffset +
                            			 			  (this.yIncrement * this.numBytes)
                            			 			 ) & this.mask) *
                            			 	 dataSlope) + dataIntercept) * yFrac;
                            } else if (this.numBytes == 2 && (this.numType == 3 || this.numType == 2)) {
                            	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                    			dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                    			nextValue = (((lBuffer.getShort(bufferOffset +
                            			 			  (this.yIncrement * this.numBytes)
                            			 			 ) & this.mask) *
                            			 	 dataSlope) + dataIntercept) * yFrac;
                            } else if (this.numBytes == 4 && (this.numType == 3 || this.numType == 2)) {
                            	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                    			dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                    			nextValue = (((lBuffer.getInt(bufferOffset +
                            			 			  (this.yIncrement * this.numBytes)
                            			 			 ) & this.mask) *
                            			 	 dataSlope) + dataIntercept) * yFrac;
                            } else if (this.numBytes == 4 && this.numType == 4) {
                            	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                    			dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                    			nextValue = ((lBuffer.getFloat(bufferOffset +
                                 			 			(this.yIncrement * this.numBytes)
                            			 			 ) *
                            			 	 dataSlope) + dataIntercept) * yFrac;
                            } else if (this.isRGB) {
                            	//RGB32
                            	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                    			dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                    			nextValue = ((this.getRGB(bufferOffset +
                            			 			  (this.yIncrement * this.numBytes)
                            			 			 ) *
                            			 	 dataSlope) + dataIntercept) * yFrac;
                            }
                        }
                        
                        // Stores the y-blended value of this x column for the final x blend.
                        this.interpSecondPass[xOffset] = thisValue + nextValue;
                    }
                }
                
                // interpolate in x
                value = ((1.0d - xFrac) * this.interpSecondPass[0]) +
                        (xFrac * this.interpSecondPass[1]);
                
            } else if (needsXInterp && !needsYInterp && needsZInterp) {
                // x and z are fractional: the same shape as the x, y case, but each column blends
                // in z through zIncrement before the x blend.
                for (int xOffset = 0; xOffset < 2; xOffset++) {
                    // neighbours past the last col contribute zero
                    int index;
                    
                    if (xOffset == 1 && ix == this.xDim - 1) {
                        index = -1;
                    } else if (this.isMosaic) {
                        index = this.orientation.convertIndexToOffset(ix + xOffset,
                                                                      iy, iz,
                                                                      false) + volIndex;
                    } else {
                        index = ((ix + xOffset) * this.xIncrement) +
                                (iy * this.yIncrement) +
                                (iz * this.zIncrement) +
                                volIndex;
                    }
                    
                    if (index == -1) {
                        this.interpSecondPass[xOffset] = 0.0;
                    } else {
                        int bufferOffset;
                        
                        if (this.isWorkBuffer) {
                            bufferOffset = index * 4;
                        } else {
                            bufferOffset = index * this.numBytes;
                        }
                        
                        int slice = bufferOffset / this.sliceSizeBytes;
                        
                        double dataSlope = runScaling ? this.dataScaleSlope[slice] : 1.0d;
                        double dataIntercept = runScaling ? this.dataScaleIntercept[slice] : 0.0d;
                    	if (this.isWorkBuffer) {
                    		thisValue = ((lBuffer.getFloat(bufferOffset) *
                                	 	 dataSlope) + dataIntercept) *
                                	 	(1.0d - zFrac);
                    	} else if (this.numBytes == 1 && (this.numType == 3 || this.numType == 2)) {
                            thisValue = (((lBuffer.get(bufferOffset) & this.mask) *
                                    	 dataSlope) + dataIntercept) *
                            		 	(1.0d - zFrac);
                    	} else if (this.numBytes == 2 && (this.numType == 3 || this.numType == 2)) {
                            thisValue = (((lBuffer.getShort(bufferOffset) & this.mask) *
                                    	 dataSlope) + dataIntercept) *
                            		 	(1.0d - zFrac);
                        } else if (this.numBytes == 4 && (this.numType == 3 || this.numType == 2)) {
                            thisValue = (((lBuffer.getInt(bufferOffset) & this.mask) *
                                    	 dataSlope) + dataIntercept) *
                            		 	(1.0d - zFrac);
                        } else if (this.numBytes == 4 && this.numType == 4) {
                            thisValue = ((lBuffer.getFloat(bufferOffset) *
                                    	 dataSlope) + dataIntercept) *
                            		 	(1.0d - zFrac);
                        } else if (this.isRGB) {
                        	//RGB32
                            thisValue = ((this.getRGB(bufferOffset) *
                                    	 dataSlope) + dataIntercept) *
                            		 	(1.0d - zFrac);
                        }
                        
                        // upper z value
                        if (iz == this.zDim - 1) {
                            nextValue = 0.0;
                        } else {
                        	if (this.isWorkBuffer) {
                        		dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * 4)) / this.sliceSizeBytes] : 1.0d;
                            	dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * 4)) / this.sliceSizeBytes] : 0.0d;
                            	nextValue = ((lBuffer.getFloat(bufferOffset +
                                 			 			  (this.zIncrement * 4)
                                			 			 ) *
                                			 dataSlope) + dataIntercept) * zFrac;
                        	} else if (this.numBytes == 1 && (this.numType == 3 || this.numType == 2)) {
                        		dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                            	dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                            	nextValue = (((lBuffer.get(bufferOffset +
                                 			 			  (this.zIncrement * this.numBytes)
                                			 			 ) & this.mask) *
                                			 dataSlope) + dataIntercept) * zFrac;
                            } else if (this.numBytes == 2 && (this.numType == 3 || this.numType == 2)) {
                            	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                            	dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                            	nextValue = (((lBuffer.getShort(bufferOffset +
                                 			 			  (this.zIncrement * this.numBytes)
                                			 			 ) & this.mask) *
                                			 dataSlope) + dataIntercept) * zFrac;
                            } else if (this.numBytes == 4 && (this.numType == 3 || this.numType == 2)) {
                            	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                            	dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                            	nextValue = (((lBuffer.getInt(bufferOffset +
                                 			 			  (this.zIncrement * this.numBytes)
                                			 			 ) & this.mask) *
                                			 dataSlope) + dataIntercept) * zFrac;
                            } else if (this.numBytes == 4 && this.numType == 4) {
                            	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                            	dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                            	nextValue = ((lBuffer.getFloat(bufferOffset +
                                 			 			  (this.zIncrement * this.numBytes)
                                			 			 ) *
                                			 dataSlope) + dataIntercept) * zFrac;
                            } else if (this.isRGB) {
                            	//RGB32
                            	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                            	dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                            	nextValue = ((this.getRGB(bufferOffset +
                                 			 			  (this.zIncrement * this.numBytes)
                                			 			 ) *
                                			 dataSlope) + dataIntercept) * zFrac;
                            }
                        }
                        
                        this.interpSecondPass[xOffset] = thisValue + nextValue;
                    }
                }
                
                // interpolate in x
                value = ((1.0d - xFrac) * this.interpSecondPass[0]) +
                        (xFrac * this.interpSecondPass[1]);
                
            } else if (!needsXInterp && needsYInterp && needsZInterp) {
                // y and z are fractional: the loop runs over the two y rows, each row blends in z,
                // and the final blend uses yFrac.
                for (int yOffset = 0; yOffset < 2; yOffset++) {
                    // neighbours past the last row contribute zero
                    int index;
                    
                    if (yOffset == 1 && iy == this.yDim - 1) {
                        index = -1;
                    } else if (this.isMosaic) {
                        index = this.orientation.convertIndexToOffset(ix,
                                                                      iy + yOffset,
                                                                      iz, false) +
                                volIndex;
                    } else {
                        index = (ix * this.xIncrement) +
                                ((iy + yOffset) * this.yIncrement) +
                                (iz * this.zIncrement) +
                                volIndex;
                    }
                    
                    if (index == -1) {
                        this.interpSecondPass[yOffset] = 0.0;
                    } else {
                        int bufferOffset;
                        
                        if (this.isWorkBuffer) {
                            bufferOffset = index * 4;
                        } else {
                            bufferOffset = index * this.numBytes;
                        }
                        
                        int slice = bufferOffset / this.sliceSizeBytes;
                        
                        double dataSlope = runScaling ? this.dataScaleSlope[slice] : 1.0d;
                        double dataIntercept = runScaling ? this.dataScaleIntercept[slice] : 0.0d;
                    	if (this.isWorkBuffer) {
                    		thisValue = ((lBuffer.getFloat(bufferOffset) *
                                	 	 dataSlope) + dataIntercept) *
                                	 	(1.0d - zFrac);
                    	} else if (this.numBytes == 1 && (this.numType == 3 || this.numType == 2)) {
                            thisValue = (((lBuffer.get(bufferOffset) & this.mask) *
                                    	 dataSlope) + dataIntercept) *
                            		 	(1.0d - zFrac);
                    	} else if (this.numBytes == 2 && (this.numType == 3 || this.numType == 2)) {
                            thisValue = (((lBuffer.getShort(bufferOffset) & this.mask) *
                                    	 dataSlope) + dataIntercept) *
                            		 	(1.0d - zFrac);
                        } else if (this.numBytes == 4 && (this.numType == 3 || this.numType == 2)) {
                            thisValue = (((lBuffer.getInt(bufferOffset) & this.mask) *
                                    	 dataSlope) + dataIntercept) *
                            		 	(1.0d - zFrac);
                        } else if (this.numBytes == 4 && this.numType == 4) {
                            thisValue = ((lBuffer.getFloat(bufferOffset) *
                                    	 dataSlope) + dataIntercept) *
                            		 	(1.0d - zFrac);
                        } else if (this.isRGB) {
                        	//RGB32
                            thisValue = ((this.getRGB(bufferOffset) *
                                    	 dataSlope) + dataIntercept) *
                            		 	(1.0d - zFrac);
                        }
                        
                        // upper z value
                        if (iz == this.zDim - 1) {
                            nextValue = 0.0;
                        } else {
                        	if (this.isWorkBuffer) {
                        		dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * 4)) / this.sliceSizeBytes] : 1.0d;
                            	dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * 4)) / this.sliceSizeBytes] : 0.0d;
                            	nextValue = ((lBuffer.getFloat(bufferOffset +
                                 			 			  (this.zIncrement * 4)
                                			 			 ) *
                                			 dataSlope) + dataIntercept) * zFrac;
                        	} else if (this.numBytes == 1 && (this.numType == 3 || this.numType == 2)) {
                        		dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                            	dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                            	nextValue = (((lBuffer.get(bufferOffset +
                                 			 			  (this.zIncrement * this.numBytes)
                                			 			 ) & this.mask) *
                                			 dataSlope) + dataIntercept) * zFrac;
                            } else if (this.numBytes == 2 && (this.numType == 3 || this.numType == 2)) {
                            	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                            	dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                            	nextValue = (((lBuffer.getShort(bufferOffset +
                                 			  (this.zIncrement * this.numBytes)
                                			  ) & this.mask) *
                                			 dataSlope) + dataIntercept) * zFrac;
                            } else if (this.numBytes == 4 && (this.numType == 3 || this.numType == 2)) {
                            	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                            	dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                            	nextValue = (((lBuffer.getInt(bufferOffset +
                                 			  (this.zIncrement * this.numBytes)
                                			  ) & this.mask) *
                                			 dataSlope) + dataIntercept) * zFrac;
                            } else if (this.numBytes == 4 && this.numType == 4) {
                            	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                            	dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                            	nextValue = ((lBuffer.getFloat(bufferOffset +
                                 			 (this.zIncrement * this.numBytes)
                                			 ) *
                                			 dataSlope) + dataIntercept) * zFrac;
                            } else if (this.isRGB) {
                            	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
                            	dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
                            	nextValue = ((this.getRGB(bufferOffset +
                                 			 (this.zIncrement * this.numBytes)
                                			 ) *
                                			 dataSlope) + dataIntercept) * zFrac;
                            }
                        }
                        
                        this.interpSecondPass[yOffset] = thisValue + nextValue;
                    }
                }
                
                // interpolate in y
                value = ((1.0d - yFrac) * this.interpSecondPass[0]) +
                        (yFrac * this.interpSecondPass[1]);
                
            // singular
            } else if (needsXInterp && !needsYInterp && !needsZInterp) {
                // Only x is fractional: the voxel and its x + 1 neighbour are read directly. The
                // last-column case is handled by setting nextValue to zero rather than by a -1
                // index.
                int index;
                
                if (this.isMosaic) {
                    index = this.orientation.convertIndexToOffset(ix,
                                                                  iy, iz,
                                                                  false) + volIndex;
                } else {
                    index = (ix * this.xIncrement) +
                            (iy * this.yIncrement) +
                            (iz * this.zIncrement) +
                            volIndex;
                }
                
                int bufferOffset;
                
                if (this.isWorkBuffer) {
                    bufferOffset = index * 4;
                } else {
                    bufferOffset = index * this.numBytes;
                }
                
                int slice = bufferOffset / this.sliceSizeBytes;
                
                double dataSlope = runScaling ? this.dataScaleSlope[slice] : 1.0d;
                double dataIntercept = runScaling ? this.dataScaleIntercept[slice] : 0.0d;
                if (this.isWorkBuffer) {
	                thisValue = ((lBuffer.getFloat(bufferOffset) *
	                             dataSlope) + dataIntercept) *
	                            (1.0d - xFrac);
                } else if (this.numBytes == 1 && (this.numType == 3 || this.numType == 2)) {
		            thisValue = (((lBuffer.get(bufferOffset) & this.mask) *
		                         dataSlope) + dataIntercept) *
		                        (1.0d - xFrac);
		        } else if (this.numBytes == 2 && (this.numType == 3 || this.numType == 2)) {
		            thisValue = (((lBuffer.getShort(bufferOffset) & this.mask) *
		                         dataSlope) + dataIntercept) *
		                        (1.0d - xFrac);
		        } else if (this.numBytes == 4 && (this.numType == 3 || this.numType == 2)) {
		            thisValue = (((lBuffer.getInt(bufferOffset) & this.mask) *
		                         dataSlope) + dataIntercept) *
		                        (1.0d - xFrac);
		        } else if (this.numBytes == 4 && this.numType == 4) {
		            thisValue = ((lBuffer.getFloat(bufferOffset) *
		                         dataSlope) + dataIntercept) *
		                        (1.0d - xFrac);
		        } else if (this.isRGB) {
		        	//RGB32
		            thisValue = ((this.getRGB(bufferOffset) *
		                         dataSlope) + dataIntercept) *
		                        (1.0d - xFrac);
		        }
                
                // upper x value
                if (ix == this.xDim - 1) {
                    nextValue = 0.0;
                } else {
                	if (this.isWorkBuffer) {
	                    // The x + 1 neighbour is xIncrement voxels on, and its byte distance is 4
	                    // or numBytes per voxel.
	                    dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.xIncrement * 4)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.xIncrement * 4)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = ((lBuffer.getFloat(bufferOffset +
                        			 (this.xIncrement * 4)
                       			 ) *
                       			 dataSlope) + dataIntercept) * xFrac;
                	} else if (this.numBytes == 1 && (this.numType == 3 || this.numType == 2)) {
                    	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.xIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.xIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = (((lBuffer.get(bufferOffset +
                        			 (this.xIncrement * this.numBytes)
                       			 ) & this.mask) *
                       			 dataSlope) + dataIntercept) * xFrac;
	                } else if (this.numBytes == 2 && (this.numType == 3 || this.numType == 2)) {
	                	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.xIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.xIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = (((lBuffer.getShort(bufferOffset +
                        			 (this.xIncrement * this.numBytes)
                       			 ) & this.mask) *
                       			 dataSlope) + dataIntercept) * xFrac;
	                } else if (this.numBytes == 4 && (this.numType == 3 || this.numType == 2)) {
	                	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.xIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.xIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = (((lBuffer.getInt(bufferOffset +
                        			 (this.xIncrement * this.numBytes)
                       			 ) & this.mask) *
                       			 dataSlope) + dataIntercept) * xFrac;
	                } else if (this.numBytes == 4 && this.numType == 4) {
	                	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.xIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.xIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = ((lBuffer.getFloat(bufferOffset +
                        			 (this.xIncrement * this.numBytes)
                       			 ) *
                       			 dataSlope) + dataIntercept) * xFrac;
	                } else if (this.isRGB) {
	                	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.xIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.xIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = ((this.getRGB(bufferOffset +
                        			 (this.xIncrement * this.numBytes)
                       			 ) *
                       			 dataSlope) + dataIntercept) * xFrac;
	                }
                }
                
                // For example, xFrac 0.75 with voxels 8 and 12 gives 2 + 9 = 11.
                value = thisValue + nextValue;
                
            } else if (!needsXInterp && needsYInterp && !needsZInterp) {
                // Only y is fractional: the pattern is the same as the x-only branch, with
                // yIncrement and yFrac.
                int index;
                
                if (this.isMosaic) {
                    index = this.orientation.convertIndexToOffset(ix,
                                                                  iy, iz,
                                                                  false) + volIndex;
                } else {
                    index = (ix * this.xIncrement) +
                            (iy * this.yIncrement) +
                            (iz * this.zIncrement) +
                            volIndex;
                }
                
                int bufferOffset;
                
                if (this.isWorkBuffer) {
                    bufferOffset = index * 4;
                } else {
                    bufferOffset = index * this.numBytes;
                }
                
                int slice = bufferOffset / this.sliceSizeBytes;
                
                double dataSlope = runScaling ? this.dataScaleSlope[slice] : 1.0d;
                double dataIntercept = runScaling ? this.dataScaleIntercept[slice] : 0.0d;
                if (this.isWorkBuffer) {
	                thisValue = ((lBuffer.getFloat(bufferOffset) *
	                             dataSlope) + dataIntercept) *
	                            (1.0d - yFrac);
                } else if (this.numBytes == 1 && (this.numType == 3 || this.numType == 2)) {
		            thisValue = (((lBuffer.get(bufferOffset) & this.mask) *
		                         dataSlope) + dataIntercept) *
		                        (1.0d - yFrac);
		        } else if (this.numBytes == 2 && (this.numType == 3 || this.numType == 2)) {
		            thisValue = (((lBuffer.getShort(bufferOffset) & this.mask) *
		                         dataSlope) + dataIntercept) *
		                        (1.0d - yFrac);
		        } else if (this.numBytes == 4 && (this.numType == 3 || this.numType == 2)) {
		            thisValue = (((lBuffer.getInt(bufferOffset) & this.mask) *
		                         dataSlope) + dataIntercept) *
		                        (1.0d - yFrac);
		        } else if (this.numBytes == 4 && this.numType == 4) {
		            thisValue = ((lBuffer.getFloat(bufferOffset) *
		                         dataSlope) + dataIntercept) *
		                        (1.0d - yFrac);
		        } else if (this.isRGB) {
		        	//RGB32
		            thisValue = ((this.getRGB(bufferOffset) *
		                         dataSlope) + dataIntercept) *
		                        (1.0d - yFrac);
		        }
                
                // upper y value
                if (iy == this.yDim - 1) {
                    nextValue = 0.0;
                } else {
                	if (this.isWorkBuffer) {
	                    dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.yIncrement * 4)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.yIncrement * 4)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = ((lBuffer.getFloat(bufferOffset +
                        			 (this.yIncrement * 4)
                       			 ) *
                       			 dataSlope) + dataIntercept) * yFrac;
                	} else if (this.numBytes == 1 && (this.numType == 3 || this.numType == 2)) {
                    	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = (((lBuffer.get(bufferOffset +
                        			 (this.yIncrement * this.numBytes)
                       			 ) & this.mask) *
                       			 dataSlope) + dataIntercept) * yFrac;
	                } else if (this.numBytes == 2 && (this.numType == 3 || this.numType == 2)) {
	                	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = (((lBuffer.getShort(bufferOffset +
                        			 (this.yIncrement * this.numBytes)
                       			 ) & this.mask) *
                       			 dataSlope) + dataIntercept) * yFrac;
	                } else if (this.numBytes == 4 && (this.numType == 3 || this.numType == 2)) {
	                	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = (((lBuffer.getInt(bufferOffset +
                        			 (this.yIncrement * this.numBytes)
                       			 ) & this.mask) *
                       			 dataSlope) + dataIntercept) * yFrac;
	                } else if (this.numBytes == 4 && this.numType == 4) {
	                	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = ((lBuffer.getFloat(bufferOffset +
                        			 (this.yIncrement * this.numBytes)
                       			 ) *
                       			 dataSlope) + dataIntercept) * yFrac;
	                } else if (this.isRGB) {
	                	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.yIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = ((this.getRGB(bufferOffset +
                        			 (this.yIncrement * this.numBytes)
                       			 ) *
                       			 dataSlope) + dataIntercept) * yFrac;
	                }
                }
                
                value = thisValue + nextValue;
                
            } else if (!needsXInterp && !needsYInterp && needsZInterp) {
                // Only z is fractional: the pattern is the same again, with zIncrement and zFrac.
                int index;
                
                if (this.isMosaic) {
                    index = this.orientation.convertIndexToOffset(ix,
                                                                  iy, iz,
                                                                  false) + volIndex;
                } else {
                    index = (ix * this.xIncrement) +
                            (iy * this.yIncrement) +
                            (iz * this.zIncrement) +
                            volIndex;
                }
                
                int bufferOffset;
                
                if (this.isWorkBuffer) {
                    bufferOffset = index * 4;
                } else {
                    bufferOffset = index * this.numBytes;
                }
                
                int slice = bufferOffset / this.sliceSizeBytes;
                
                double dataSlope = runScaling ? this.dataScaleSlope[slice] : 1.0d;
                double dataIntercept = runScaling ? this.dataScaleIntercept[slice] : 0.0d;
                if (this.isWorkBuffer) {
	                thisValue = ((lBuffer.getFloat(bufferOffset) *
	                             dataSlope) + dataIntercept) *
	                            (1.0d - zFrac);
                }
                else if (this.numBytes == 1 && (this.numType == 3 || this.numType == 2)) {
		            thisValue = (((lBuffer.get(bufferOffset) & this.mask) *
		                         dataSlope) + dataIntercept) *
		                        (1.0d - zFrac);
		        } else if (this.numBytes == 2 && (this.numType == 3 || this.numType == 2)) {
		            thisValue = (((lBuffer.getShort(bufferOffset) & this.mask) *
		                         dataSlope) + dataIntercept) *
		                        (1.0d - zFrac);
		        } else if (this.numBytes == 4 && (this.numType == 3 || this.numType == 2)) {
		            thisValue = (((lBuffer.getInt(bufferOffset) & this.mask) *
		                         dataSlope) + dataIntercept) *
		                        (1.0d - zFrac);
		        } else if (this.numBytes == 4 && this.numType == 4) {
		            thisValue = ((lBuffer.getFloat(bufferOffset) *
		                         dataSlope) + dataIntercept) *
		                        (1.0d - zFrac);
		        } else if (this.isRGB) {
		        	//RGB32
		            thisValue = ((this.getRGB(bufferOffset) *
		                         dataSlope) + dataIntercept) *
		                        (1.0d - zFrac);
		        }
                
                // upper z value
                if (iz == this.zDim - 1) {
                    nextValue = 0.0;
                } else {
                	if (this.isWorkBuffer) {
	                    dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * 4)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * 4)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = ((lBuffer.getFloat(bufferOffset +
                        			 (this.zIncrement * 4)
                       			 ) *
                       			 dataSlope) + dataIntercept) * zFrac;
                	} else if (this.numBytes == 1 && (this.numType == 3 || this.numType == 2)) {
                    	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = (((lBuffer.get(bufferOffset +
                        			 (this.zIncrement * this.numBytes)
                       			 ) & this.mask) *
                       			 dataSlope) + dataIntercept) * zFrac;
	                } else if (this.numBytes == 2 && (this.numType == 3 || this.numType == 2)) {
	                	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = (((lBuffer.getShort(bufferOffset +
                        			 (this.zIncrement * this.numBytes)
                       			 ) & this.mask) *
                       			 dataSlope) + dataIntercept) * zFrac;
	                } else if (this.numBytes == 4 && (this.numType == 3 || this.numType == 2)) {
	                	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = (((lBuffer.getInt(bufferOffset +
                        			 (this.zIncrement * this.numBytes)
                       			 ) & this.mask) *
                       			 dataSlope) + dataIntercept) * zFrac;
	                } else if (this.numBytes == 4 && this.numType == 4) {
	                	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = ((lBuffer.getFloat(bufferOffset +
                        			 (this.zIncrement * this.numBytes)
                       			 ) *
                       			 dataSlope) + dataIntercept) * zFrac;
	                } else if (this.isRGB) {
	                	dataSlope = runScaling ? this.dataScaleSlope[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 1.0d;
	                    dataIntercept = runScaling ? this.dataScaleIntercept[(bufferOffset + (this.zIncrement * this.numBytes)) / this.sliceSizeBytes] : 0.0d;
	                    nextValue = ((this.getRGB(bufferOffset +
                        			 (this.zIncrement * this.numBytes)
                       			 ) *
                       			 dataSlope) + dataIntercept) * zFrac;
	                }
                }
                
                value = thisValue + nextValue;
                
            // voxel
            } else {
                // Exact voxel: no blending; the read is delegated to the offset readers, which
                // apply their own -1 and exception rules.
                int index;
                
                if (this.isMosaic) {
                    index = this.orientation.convertIndexToOffset(ix,
                                                                  iy, iz,
                                                                  false) + volIndex;
                } else {
                    index = (ix * this.xIncrement) +
                            (iy * this.yIncrement) +
                            (iz * this.zIncrement) +
                            volIndex;
                }
                
                // The temp readers always treat the temp buffer as floats at offset * 4, whatever
                // isWorkBuffer says.
                if (useTempBuffer) {
                	if (runScaling) {
                		value = getValueAtOffsetTemp(index);
                	} else {
                		value = getRawValueAtOffsetTemp(index);
                	}
                } else {
	                if (runScaling) {
	                    value = this.getValueAtOffset(index);
	                } else {
	                    value = this.getRawValueAtOffset(index);
	                }
                }
            }
        } catch (Exception e) {
            // Any exception in a branch, such as a neighbour read past the buffer limit or missing
            // scale arrays, makes the whole result -1.0.
            value = -1.0;
        }
        
        return value;
    }
    
    /**
     * Time handling for sinc sampling has no variable-timing path: fractional time always blends
     * two adjacent volumes linearly, and the int products select the spatial overload.
     */
    public synchronized double getSincValueAt(double xPoint, double yPoint, double zPoint, double tPoint, boolean runScaling) {
        int volIndex = (int)tPoint;
        double volFrac = tPoint - (double)volIndex;
        boolean needsVolumeInterp = (volFrac != 0.0d);
        double val = 0.0;
        
        if (needsVolumeInterp) {
            val = (((1.0d - volFrac) * this.getSincValueAt(xPoint, yPoint, zPoint,
                                                       this.numVoxelsVolume * volIndex,
                                                       runScaling)) +
                  (volFrac * this.getSincValueAt(xPoint, yPoint, zPoint,
                                             this.numVoxelsVolume * (volIndex + 1),
                                             runScaling)));
        } else {
            val = this.getSincValueAt(xPoint, yPoint, zPoint,
                                  this.numVoxelsVolume * volIndex,
                                  runScaling);
        }
        
        return val;
    }
    
    /**
     * Separable sinc interpolation: each fractional axis is handled by one 11-tap pass, X first,
     * then Y, then Z, and each pass feeds its results to the next through the holder arrays.
     */
    public synchronized double getSincValueAt(double xPoint, double yPoint, double zPoint, int volIndex, boolean runScaling) {
        double thisValue = 0.0;
        double value = 0.0;
        
        try {
            // Adding 0.5 before truncation rounds to the nearest voxel for non-negative
            // coordinates, so the fractions lie in [-0.5, 0.5); for example, 3.7 gives ix 4 and
            // xFrac -0.3.
            int ix = (int)(xPoint + 0.5);
            int iy = (int)(yPoint + 0.5);
            int iz = (int)(zPoint + 0.5);
            double xFrac = xPoint - (double)ix;
            double yFrac = yPoint - (double)iy;
            double zFrac = zPoint - (double)iz;
            boolean needsXInterp = xFrac != 0.0d;
            boolean needsYInterp = yFrac != 0.0d;
            boolean needsZInterp = zFrac != 0.0d;
            
            // corner neighbors
            if (needsXInterp && needsYInterp && needsZInterp) {
            	// do X
            	makeWeights(this.sincWeightsHolder, xFrac);
                
            	// X pass: for each of the 121 (y, z) offsets, 11 samples along x are interpolated,
            	// so 1331 voxels are read. The results are stored as [z][y].
            	for (int zOffset = SINC_WIDTH_HALF_NEG; zOffset <= SINC_WIDTH_HALF; zOffset++) {
                    for (int yOffset = SINC_WIDTH_HALF_NEG; yOffset <= SINC_WIDTH_HALF; yOffset++) {
                    	// Rows whose y or z falls outside the volume come back as zero from
                    	// sincInterpolate.
                    	this.sincHolder2D[zOffset + SINC_WIDTH_HALF][yOffset + SINC_WIDTH_HALF] = this.sincInterpolate(ix,
                    																								   iy + yOffset,
                    																								   iz + zOffset,
                    																								   volIndex,
                    																								   runScaling,
                    																								   true,
                    																								   false,
                    																								   false,
                    																								   xFrac);
                    }
                }
                
            	// do Y
            	makeWeights(this.sincWeightsHolder, yFrac);
                
            	// Y pass: each z row of 11 X results is combined with the y weights, reducing the
            	// 2D holder to 11 values in sincHolder1D.
            	for (int zOffset = SINC_WIDTH_HALF_NEG; zOffset <= SINC_WIDTH_HALF; zOffset++) {
            		this.sincHolder1D[zOffset + SINC_WIDTH_HALF] = this.sincInterpolateStored2D(SINC_WIDTH_HALF + zOffset, yFrac);
                }
            	
            	// do Z
            	makeWeights(this.sincWeightsHolder, zFrac);
                // Z pass: the 11 Y results are combined with the z weights just computed.
                value = this.sincInterpolateStored1D(zFrac);
            	
            // edges
            } else if (needsXInterp && needsYInterp && !needsZInterp) {
            	// do X
            	makeWeights(this.sincWeightsHolder, xFrac);
                
            	// x and y are fractional: 11 rows along y are each X-interpolated into
            	// sincHolder1D, then combined with the y weights.
            	for (int yOffset = SINC_WIDTH_HALF_NEG; yOffset <= SINC_WIDTH_HALF; yOffset++) {
            		this.sincHolder1D[yOffset + SINC_WIDTH_HALF] = this.sincInterpolate(ix,
            																	   iy + yOffset,
            																	   iz,
            																	   volIndex,
            																	   runScaling,
            																	   true,
            																	   false,
            																	   false,
            																	   xFrac);
            	}
            	
            	// do Y
            	makeWeights(this.sincWeightsHolder, yFrac);
            	// The y weights must replace the x weights before this call, because the stored
            	// helper reads sincWeightsHolder.
            	value = this.sincInterpolateStored1D(yFrac);
                
            } else if (needsXInterp && !needsYInterp && needsZInterp) {
            	// do X
            	makeWeights(this.sincWeightsHolder, xFrac);
                
            	// x and z are fractional: 11 rows across z are X-interpolated, then combined in z.
            	for (int zOffset = SINC_WIDTH_HALF_NEG; zOffset <= SINC_WIDTH_HALF; zOffset++) {
            		this.sincHolder1D[zOffset + SINC_WIDTH_HALF] = this.sincInterpolate(ix,
            																	   iy,
            																	   iz + zOffset,
            																	   volIndex,
            																	   runScaling,
            																	   true,
            																	   false,
            																	   false,
            																	   xFrac);
            	}
            	
            	// do Z
            	makeWeights(this.sincWeightsHolder, zFrac);
                value = this.sincInterpolateStored1D(zFrac);
                
            } else if (!needsXInterp && needsYInterp && needsZInterp) {
            	// do Y
            	makeWeights(this.sincWeightsHolder, yFrac);
                
            	// y and z are fractional: for each z offset, the alongY pass interpolates along y
            	// at fixed x, then the results are combined in z.
            	for (int zOffset = SINC_WIDTH_HALF_NEG; zOffset <= SINC_WIDTH_HALF; zOffset++) {
            		this.sincHolder1D[zOffset + SINC_WIDTH_HALF] = this.sincInterpolate(ix,
            																	   iy,
            																	   iz + zOffset,
            																	   volIndex,
            																	   runScaling,
            																	   false,
            																	   true,
            																	   false,
            																	   yFrac);
            	}
            	
            	// do Z
            	makeWeights(this.sincWeightsHolder, zFrac);
                value = this.sincInterpolateStored1D(zFrac);
                
            // singular
            } else if (needsXInterp && !needsYInterp && !needsZInterp) {
                // A single fractional axis needs one 11-tap pass straight from the buffer.
                makeWeights(this.sincWeightsHolder, xFrac);
                value = this.sincInterpolate(ix, iy, iz, volIndex, runScaling, true, false, false, xFrac);
            	
            } else if (!needsXInterp && needsYInterp && !needsZInterp) {
                makeWeights(this.sincWeightsHolder, yFrac);
                value = this.sincInterpolate(ix, iy, iz, volIndex, runScaling, false, true, false, yFrac);
            	
            } else if (!needsXInterp && !needsYInterp && needsZInterp) {
                makeWeights(this.sincWeightsHolder, zFrac);
                value = this.sincInterpolate(ix, iy, iz, volIndex, runScaling, false, false, true, zFrac);
                
            // voxel
            } else {
                // Exact voxel: stride arithmetic only, read through the offset readers so that the
                // -1 and failure rules apply.
                int index = (ix * this.xIncrement) +
                            (iy * this.yIncrement) +
                            (iz * this.zIncrement) +
                            volIndex;
                
                if (runScaling) {
                    value = this.getValueAtOffset(index);
                } else {
                    value = this.getRawValueAtOffset(index);
                }
            }
        } catch (Exception e) {
            value = -1.0;
        }
        
        return value;
    }
    
    // sinc weights for the window of SINC_WIDTH samples around delta
    private void makeWeights(double[] weights, double delta) {
        // Tap i receives sin(pi * (i - delta)) / (pi * (i - delta)), the normalized sinc of the
        // distance in voxels between sample ix + i and the point at ix + delta, cut off at 11
        // taps.
        double x;
        
        for (int index = SINC_WIDTH_HALF_NEG; index <= SINC_WIDTH_HALF; index++) {
            // For example, delta 0.3 gives tap 0 about 0.858 and tap 1 about 0.368.
            x = Math.PI * ((double)index - delta);
            
            // The product is zero only when the tap sits exactly on the point; the limit of sin x
            // / x there is 1, so it is set directly rather than evaluating 0 / 0 as NaN.
            if (x == 0.0d) {
                weights[index + SINC_WIDTH_HALF] = 1.0d;
            } else {
                weights[index + SINC_WIDTH_HALF] = Math.sin(x) / x;
            }
        }
    }
    
    /**
     * Weighted sum of 11 samples along the axis picked by the flags, divided by the sum of the
     * weights. The weights come from sincWeightsHolder, so makeWeights must have run for this axis
     * first.
     */
    private synchronized double sincInterpolate(int ix, int iy, int iz, int volIndex,
                                                boolean runScaling,
                                                boolean alongX,
                                                boolean alongY,
                                                boolean alongZ,
                                                double delta) {
    	// Strides of the two fixed coordinates plus the volume offset, precomputed for each axis;
    	// only the one matching the flag is used.
    	int offsetXPart = iy * this.yIncrement + iz * this.zIncrement + volIndex;
        int offsetYPart = ix * this.xIncrement + iz * this.zIncrement + volIndex;
        int offsetZPart = ix * this.xIncrement + iy * this.yIncrement + volIndex;
    	double scale;
        double result = 0.0;
        double normalizer = 0.0;
        
        try {
            for (int i = SINC_WIDTH_HALF_NEG; i <= SINC_WIDTH_HALF; i++) {
                scale = 0.0d;
                double scratch = this.sincWeightsHolder[i + SINC_WIDTH_HALF];
                // The normalizer sums every tap weight, including taps whose sample lies outside
                // the volume and counts as zero, so results near a border shrink toward zero.
                normalizer += scratch;
                int offset;
                
                // samples outside the volume contribute zero
                if ((alongX && (ix + i < 0 || ix + i >= this.xDim ||
                                iy < 0 || iy >= this.yDim ||
                                iz < 0 || iz >= this.zDim)) ||
                    (alongY && (ix < 0 || ix >= this.xDim ||
                                iy + i < 0 || iy + i >= this.yDim ||
                                iz < 0 || iz >= this.zDim)) ||
                    (alongZ && (ix < 0 || ix >= this.xDim ||
                                iy < 0 || iy >= this.yDim ||
                                iz + i < 0 || iz + i >= this.zDim))) {
                    // The bounds test also covers the fixed coordinates, so a row whose y or z
                    // lies outside the volume gives zero for every tap.
                    scale = 0.0d;
                } else {
                    // Every caller sets exactly one flag; the final else serves alongZ.
                    if (alongX) {
                        offset = ((ix + i) * this.xIncrement) +
                                 offsetXPart;
                    } else if (alongY) {
                        offset = ((iy + i) * this.yIncrement) +
                                 offsetYPart;
                    } else {
                        offset = ((iz + i) * this.zIncrement) +
                                 offsetZPart;
                    }
                    
                    int bufferOffset;
                    
                    if (this.isWorkBuffer) {
                        bufferOffset = offset * 4;
                    } else {
                        bufferOffset = offset * this.numBytes;
                    }
                    
                    // Each sample takes the scale pair of its own slice, because a row along z
                    // crosses slices.
                    int slice = bufferOffset / this.sliceSizeBytes;
                    
                    double dataSlope = runScaling ? this.dataScaleSlope[slice] : 1.0d;
                    double dataIntercept = runScaling ? this.dataScaleIntercept[slice] : 0.0d;
                    
                 	// Samples always come from the main buffer, decoded like the other readers.
                 	if (this.isWorkBuffer) {
                    	scale = (this.buffer.getFloat(bufferOffset) *
                                 dataSlope) + dataIntercept;
                	} else if (this.numBytes == 1 && (this.numType == 3 || this.numType == 2)) {
                        scale = ((this.buffer.get(bufferOffset) & this.mask) *
                                 dataSlope) + dataIntercept;
                	} else if (this.numBytes == 2 && (this.numType == 3 || this.numType == 2)) {
                        scale = ((this.buffer.getShort(bufferOffset) & this.mask) *
                                 dataSlope) + dataIntercept;
                    } else if (this.numBytes == 4 && (this.numType == 3 || this.numType == 2)) {
                        scale = ((this.buffer.getInt(bufferOffset) & this.mask) *
                                 dataSlope) + dataIntercept;
                    } else if (this.numBytes == 4 && this.numType == 4) {
                        scale = (this.buffer.getFloat(bufferOffset) *
                                 dataSlope) + dataIntercept;
                    } else if (this.isRGB) {
                    	scale = (this.getRGB(bufferOffset) *
                                 dataSlope) + dataIntercept;
                    }
                }
                
                // A tap outside the volume adds nothing, because its scale stays 0.0.
                result += (scale * scratch);
            }
            
            // Dividing by the weight sum makes a constant field return its constant when every tap
            // is in range.
            normalizer = 1.0d / normalizer;
            result *= normalizer;
        } catch (Exception e) {
            result = -1.0;
        }
        
        return result;
    }
    
    /**
     * Combines one stored z row of X results across its 11 y slots, using the current weights.
     */
    private synchronized double sincInterpolateStored2D(int sincOffset, double delta) {
        double result = 0.0;
        double normalizer = 0.0;
        
        try {
            for (int i = SINC_WIDTH_HALF_NEG; i <= SINC_WIDTH_HALF; i++) {
                double scratch = this.sincWeightsHolder[i + SINC_WIDTH_HALF];
                normalizer += scratch;
                
                // sincOffset fixes the z slot, and i runs over the y slots.
                result += (this.sincHolder2D[sincOffset][i + SINC_WIDTH_HALF] * scratch);
            }
            
            normalizer = 1.0d / normalizer;
            result *= normalizer;
        } catch (Exception e) {
            result = -1.0;
        }
        
        return result;
    }
    
    /**
     * Final pass over sincHolder1D with the current weights, normalized the same way.
     */
    private synchronized double sincInterpolateStored1D(double delta) {
        double result = 0.0;
        double normalizer = 0.0;
        
        try {
            for (int i = SINC_WIDTH_HALF_NEG; i <= SINC_WIDTH_HALF; i++) {
                double scratch = this.sincWeightsHolder[i + SINC_WIDTH_HALF];
                normalizer += scratch;
                
                result += (this.sincHolder1D[i + SINC_WIDTH_HALF] * scratch);
            }
            
            normalizer = 1.0d / normalizer;
            result *= normalizer;
        } catch (Exception e) {
            result = -1.0;
        }
        
        return result;
    }
    
    /**
     * Splits the window from start to start + duration over the volumes it overlaps and returns
     * each volume's share of the window. For example, starts {0, 2, 5} with lengths {2, 3, 4},
     * start 1.5 and duration 2 give indices {0, 1} and ratios {0.25, 0.75}.
     */
    public double[] getRatiosForTimeRange(double start,
                                          double duration,
                                          double[] ratios,
                                          int[] indices) {
        // Both arrays must be set; a null cumulativeTimes throws NullPointerException here.
        float[] cumulativeTimes = this.cumulativeTimes;
        float[] volTimes = this.volumeTimes;
        int startHit = -1;
        // endHit defaults to the last volume, so an end past every volume still closes the window
        // at the final volume.
        int endHit = cumulativeTimes.length - 1;
        double end = start + duration;
        
        // Start intervals include their beginning and end intervals include their finish, so a
        // start on a boundary belongs to the later volume and an end on a boundary to the earlier
        // one. When spans overlap, later matches replace earlier ones.
        for (int t = 0; t < cumulativeTimes.length; t++) {
            double thisStart = cumulativeTimes[t];
            double thisEnd = cumulativeTimes[t] + volTimes[t];
            
            if ((start >= thisStart) && (start < thisEnd)) {
                startHit = t;
            }
            
            if ((end > thisStart) && (end <= thisEnd)) {
                endHit = t;
            }
        }
        
        // A start that falls in no volume overlaps nothing, so no ratios are returned.
        int length = (startHit == -1) ? 0 : endHit - startHit + 1;
        
        // A new array is made only when the size differs, so callers must keep the returned array
        // rather than the one they passed in.
        if (ratios == null || ratios.length != length) {
            ratios = new double[length];
        }
        
        // Walks forward from start; each share runs from the previous boundary to the current
        // volume's end, or to the window end for the last volume.
        double last = start;
        
        for (int t = 0; t < ratios.length; t++) {
            int index = startHit + t;
            double current;
            
            if (index == endHit) {
                current = end;
            } else {
                current = cumulativeTimes[index] + volTimes[index];
            }
            
            // In the example, volume 0 covers 1.5 to 2 and volume 1 covers 2 to 3.5, giving 0.5 /
            // 2 and 1.5 / 2.
            ratios[t] = (current - last) / duration;
            last = current;
        }
        
        // indices must have room for two entries; startHit is -1 when no volume contains start.
        indices[0] = startHit;
        indices[1] = endHit;
        
        return ratios;
    }
    
    /**
     * Stores the array reference that getRatiosForTimeRange reads.
     */
    public void setCumulativeTimes(float[] cumulativeTimes) {
        this.cumulativeTimes = cumulativeTimes;
    }
    
    public void setVolumeTimes(float[] volumeTimes) {
        this.volumeTimes = volumeTimes;
    }
    
    /**
     * Variable timing is switched on by volumeTimes alone; cumulativeTimes must also be set before
     * the next time-based read.
     */
    public boolean isVariableTiming() {
        return (this.volumeTimes != null);
    }
    
    /**
     * Window length in the same units as cumulativeTimes; it divides every ratio, so it must be
     * positive.
     */
    public void setVariableTimingSize(float duration) {
        this.variableTimingSize = duration;
    }
}
