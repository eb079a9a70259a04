/*
 * Holds the metadata of a NEMA-style text volume header: it reads the header from key=value lines,
 * writes it back out, and hands it to the rest of the program as value objects such as
 * ImageDimensions, VoxelDimensions, ImageType and ImageRange. readHeader scans the file line by
 * line and keeps the current $VOLUME and $SLICE counters. It uses them to place per-slice entries
 * into flat arrays at index (slice-1)+(volume-1)*slices. After the scan it chooses between a
 * single image file and one file per slice, then derives slice spacing and cumulative volume start
 * times. writeHeader emits the same layout, repeating the shared fields for each volume and giving
 * every slice a DATA line with a byte offset. Boolean flags record which optional values were
 * supplied, and the getters for origin, range and orientation certainty branch on them.
 */
package edu.garsalio.ric.volume;

import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * Per-slice arrays (data scales, scale offsets, slice mins and maxs, multi-image files and
 * offsets) all use the same flat layout of slices*timepoints entries, slice index varying fastest
 * within each volume.
 */
public class NEMA implements ReadableHeader
{
	private int cols;
	private int rows;
	private int slices;
	private int timepoints;
	private int bitsStored;
	private int bitsAllocated;
	private int highBit;
	/**
	 * Byte position of the first voxel in imageFile; in the single-file case readHeader sets it to
	 * the smallest DATA offset found.
	 */
	private int imageOffset;
	/**
	 * Byte offset for each slice's entry in multiImageFiles, same flat index as that array.
	 */
	private int[] multiImageOffsets;
	/**
	 * Voxel sizes along columns, rows and slices; readHeader takes each from a different position
	 * of a three-number vector line.
	 */
	private double colVec;
	private double rowVec;
	private double sliceVec;
	/**
	 * Filled by updatePixDims4D as the fourth voxel dimension and by readHeader from the
	 * REPETITION_TIME of volume 1, so it serves as both TR and the time step.
	 */
	private double TR;
	private double TE1;
	private double TE2;
	/**
	 * Filled by readHeader from SLICE_MIN and SLICE_MAX lines, one entry per slice of every
	 * volume.
	 */
	private double[] sliceMins;
	private double[] sliceMaxs;
	private double offsetX;
	private double offsetY;
	private double offsetZ;
	private double imageMin;
	private double imageMax;
	private double displayMin;
	private double displayMax;
	private float[] dataScales;
	private float globalDataScale;
	private float[] dataScaleOffsets;
	private float globalDataScaleOffset;
	/**
	 * Written out by writeHeader as a space-separated COSINES line and copied by clone; nothing
	 * shown here reads it back.
	 */
	private float[] dtiCosines; 
	/**
	 * Derived from the IMAGE_POSITION values by Header.makeSliceSpacing at the end of readHeader.
	 */
	private float[] sliceSpacing;
	/**
	 * One repetition time per volume; readHeader allocates it only when TOTAL_VOLUMES is greater
	 * than 1.
	 */
	private float[] volumeTimes;
	/**
	 * Start time of each volume, built from volumeTimes by makeCumulativeTimes.
	 */
	private float[] cumulativeTimes;
	private String orientationString;
	private String spatialUnits;
	/**
	 * Holds "SIGNED", "UNSIGNED", "IEEE_FLOAT", "UNKNOWN" or whatever text a PIXEL_REPRESENTATION
	 * line carried; getByteTypeValue turns it back into a numeric code.
	 */
	private String byteType;
	private String patientName;
	private String patientNumber;
	private String scanDate;
	private String description;
	private String dtiSeriesDes;
	private String dtiSeqName;
	private URI[] multiImageFiles;
	private URI imageFile;
	/**
	 * Each flag records that a setter supplied the value; getImageRange, writeHeader and toString
	 * branch on them instead of on the values themselves.
	 */
	private boolean hasGlobalDataScale;
	private boolean hasSlicewiseDataScales;
	private boolean hasGlobalDataScaleOffset;
	private boolean hasSlicewiseDataScaleOffsets;
	private boolean hasSliceMins;
	private boolean hasSliceMaxs;
	/**
	 * Set by the offset setters; readHeader clears all three before parsing, and getOrigin and
	 * getOrientationCertainty require all three.
	 */
	private boolean offsetXSet;
	private boolean offsetYSet;
	private boolean offsetZSet;
	/**
	 * Only readHeader sets this, when it meets an ORIENTATION line; setOrientationString alone
	 * leaves it false.
	 */
	private boolean orientationSet;
	
	/**
	 * readHeader rejects any file whose first line is not exactly this text, with no trimming.
	 */
	public static final String magicNumber = "NEMA01";
	public static final Coordinate SN_ORIGIN = new Coordinate (128.0, 106.0, 88.0);
	public static final String PREFERRED_EXTENSION = "des";

	public NEMA ()
	{
		// Strings start empty so that getByteTypeValue's equals calls and toString's concatenation
		// work before any header has been read.
		description = "";
		scanDate = "";
		patientNumber = "";
		patientName = "";
		byteType = "";
		spatialUnits = "";
		orientationString = "";
	}

	/**
	 * This method produces an object that is a deep copy of this 
	 * object. The result can be cast to a NEMA object.
	 */
	public Object clone ()
	{
		// Builds a fresh object and copies every field; arrays get new storage, while Strings and
		// URIs are shared because they are immutable.
		NEMA nema = new NEMA ();

		nema.cols = cols;
		nema.rows = rows;
		nema.slices = slices;
		nema.timepoints = timepoints;
		nema.bitsStored = bitsStored;
		nema.bitsAllocated = bitsAllocated;
		nema.highBit = highBit;
		nema.imageOffset = imageOffset;
		// A null array in the source stays null in the copy, since the default field value is
		// null.
		if (multiImageOffsets != null)
		{
			nema.multiImageOffsets = new int[multiImageOffsets.length];
			for (int ctr = 0; ctr < multiImageOffsets.length; ctr++)
			{
				nema.multiImageOffsets[ctr] = multiImageOffsets[ctr];
			}
		}
		nema.colVec = colVec;
		nema.rowVec = rowVec;
		nema.sliceVec = sliceVec;
		nema.TR = TR;
		nema.TE1 = TE1;
		nema.TE2 = TE2;
		if (sliceMins != null)
		{
			nema.sliceMins = new double[sliceMins.length];
			for (int ctr = 0; ctr < sliceMins.length; ctr++)
			{
				nema.sliceMins[ctr] = sliceMins[ctr];
			}
		}
		if (sliceMaxs != null)
		{
			nema.sliceMaxs = new double[sliceMaxs.length];
			for (int ctr = 0; ctr < sliceMaxs.length; ctr++)
			{
				nema.sliceMaxs[ctr] = sliceMaxs[ctr];
			}
		}
		nema.offsetX = offsetX;
		nema.offsetY = offsetY;
		nema.offsetZ = offsetZ;
		nema.imageMin = imageMin;
		nema.imageMax = imageMax;
		nema.displayMin = displayMin;
		nema.displayMax = displayMax;
		if (dataScales != null)
		{
			nema.dataScales = new float[dataScales.length];
			for (int ctr = 0; ctr < dataScales.length; ctr++)
			{
				nema.dataScales[ctr] = dataScales[ctr];
			}
		}
		if (dataScaleOffsets != null)
		{
			nema.dataScaleOffsets = new float[dataScaleOffsets.length];
			for (int ctr = 0; ctr < dataScaleOffsets.length; ctr++)
			{
				nema.dataScaleOffsets[ctr] = dataScaleOffsets[ctr];
			}
		}
		nema.globalDataScale = globalDataScale;
		nema.globalDataScaleOffset = globalDataScaleOffset;
		nema.orientationString = orientationString;
		nema.spatialUnits = spatialUnits;
		nema.imageFile = imageFile;
		if (multiImageFiles != null)
		{
			// Only the array is new; each slot refers to the same URI object, which is enough
			// because URI cannot be changed.
			nema.multiImageFiles = new URI[multiImageFiles.length];
			for (int ctr = 0; ctr < multiImageFiles.length; ctr++)
			{
				nema.multiImageFiles[ctr] = multiImageFiles[ctr];
			}
		}
		nema.byteType = byteType;
		nema.patientName = patientName;
		nema.patientNumber = patientNumber;
		nema.scanDate = scanDate;
		nema.description = description;
		nema.hasGlobalDataScale = hasGlobalDataScale;
		nema.hasSlicewiseDataScales = hasSlicewiseDataScales;
		nema.hasGlobalDataScaleOffset = hasGlobalDataScaleOffset;
		nema.hasSlicewiseDataScaleOffsets = hasSlicewiseDataScaleOffsets;
		nema.hasSliceMins = hasSliceMins;
		nema.hasSliceMaxs = hasSliceMaxs;
		nema.offsetXSet = offsetXSet;
		nema.offsetYSet = offsetYSet;
		nema.offsetZSet = offsetZSet;
		nema.orientationSet = orientationSet;
		// Array clone gives an independent copy of the primitive values in one call, the same
		// result as the element loops above.
		nema.sliceSpacing = (sliceSpacing != null)? sliceSpacing.clone () : null;
		nema.volumeTimes = (volumeTimes != null)? volumeTimes.clone () : null;
		nema.cumulativeTimes = (cumulativeTimes != null)? cumulativeTimes.clone () : null;
		nema.dtiCosines = (dtiCosines != null)? dtiCosines.clone () : null;
		nema.dtiSeriesDes = dtiSeriesDes;
		nema.dtiSeqName = dtiSeqName;

		return nema;
	}

	/**
	 * This method sets the four dimension values for this header.
	 */
	public void updateDims4D (int dim1, int dim2, int dim3, int dim4)
	{
		// The order is columns, rows, slices, timepoints.
		cols = dim1;
		rows = dim2;
		slices = dim3;
		timepoints= dim4;
	}

	/**
	 * This method sets the four voxel dimension values for this header.
	 */
	public void updatePixDims4D (double dim1, double dim2, double dim3, double dim4)
	{
		// The fourth dimension is stored as TR, which is why getVoxelDimensions passes TR as its
		// time size.
		colVec = dim1;
		rowVec = dim2;
		sliceVec = dim3;
		TR = dim4;
	}

	/**
	 * This method sets the display range for this header.
	 */
	public void updateDisplayRange (double aMax, double aMin)
	{
		// Arguments arrive as max then min, the reverse of the field order assigned here.
		displayMin = aMin;
		displayMax = aMax;
	}

	/**
	 * This method sets the image range for this header.
	 */
	public void updateMaxMin (double aMax, double aMin)
	{
		imageMin = aMin;
		imageMax = aMax;
	}

	/**
	 * This method sets the origin for this header.
	 */
	public void updateOrigin (String aString, double originX, double originY, double originZ)
	{
		// Turns a voxel origin into spatial offsets: the index of 'X', 'Y' and 'Z' in the
		// upper-cased string picks which voxel size scales that axis. For example, if "X" is at
		// index 0, originX=64 with colVec=-2.0 gives offsetX=128. An invalid string leaves the
		// offsets unchanged, and the offset*Set flags are not touched either way.
		aString = aString.toUpperCase ();
		if (Orientation.isValidOrientationString (aString))
		{
			double[] vecs = {colVec, rowVec, sliceVec};
			offsetX = (originX * Math.abs (vecs[aString.indexOf ("X")]));
			offsetY = (originY * Math.abs (vecs[aString.indexOf ("Y")]));
			offsetZ = (originZ * Math.abs (vecs[aString.indexOf ("Z")]));
		}
	}

	/**
	 * This method sets the data type values for this header.
	 */
	public void updateDataType (int aNumBytes, int aByteType, boolean littleEndian)
	{
		// Both bit counts come from the byte count, for example 2 bytes gives 16 bits stored and
		// allocated.
		bitsStored = bitsAllocated = (aNumBytes * 8);

		// 2 = signed, 3 = unsigned, 4 = floating point
		if (aByteType == 2)
			byteType = "SIGNED";
		else if (aByteType == 3)
			byteType = "UNSIGNED";
		else if (aByteType == 4)
			byteType = "IEEE_FLOAT";
		else
			byteType = "UNKNOWN";

		// highBit doubles as the endianness marker that isLittleEndian tests: 7 means little
		// endian, otherwise it is bitsStored-1, such as 15 for 16-bit big-endian data. For
		// one-byte data both branches give 7.
		highBit = ((littleEndian)? 7 : (bitsStored - 1));
	}

	/**
	 * This method sets the spatial units for this header. Can be specified in micrometers,
	 * millimeters or meters.
	 */
	public void updateSpatialUnits (int units)
	{
		// Only the low two bits of the code are tested, so 10 (binary 1010) masks to 2 and yields
		// "mm".
		if ((units & 3) == 2)
		{
			// Spatial units in millimeters
			spatialUnits = "mm";
		}
		else if ((units & 3) == 1)
		{
			// Spatial units in meters
			spatialUnits = "met";
		}
		else if ((units & 3) == 3)
		{
			// A masked value of 3 stands for micrometres.
			spatialUnits = "mic";
		}
		else
		{
			// A masked value of 0 leaves the units empty, which getVoxelDimensions maps to unit
			// code 0.
			spatialUnits = "";
		}
	}

	public void setImageMin (double val)
	{
		imageMin = val;
	}

	public double getImageMin ()
	{
		return imageMin;
	}

	public void setImageMax (double val)
	{
		imageMax = val;
	}

	public double getImageMax ()
	{
		return imageMax;
	}

	public void setDisplayMin (double val)
	{
		displayMin = val;
	}

	public double getDisplayMin ()
	{
		return displayMin;
	}

	public void setDisplayMax (double val)
	{
		displayMax = val;
	}

	public double getDisplayMax ()
	{
		return displayMax;
	}
	
	public void setDescription (String val)
	{
		description = val;
	}

	public void setPatientName (String val)
	{
		patientName = val;
	}

	public String getPatientName ()
	{
		return patientName;
	}

	public void setPatientNumber (String val)
	{
		patientNumber = val;
	}

	public String getPatientNumber ()
	{
		return patientNumber;
	}

	public void setScanDate (String val)
	{
		scanDate = val;
	}

	public String getScanDate ()
	{
		return scanDate;
	}

	public void setMultiImageOffsets (int[] val)
	{
		multiImageOffsets = val;
	}

	public int[] getMultiImageOffsets ()
	{
		return multiImageOffsets;
	}

	public void setMultiImageFiles (URI[] val)
	{
		multiImageFiles = val;
	}

	public URI[] getMultiImageFiles ()
	{
		return multiImageFiles;
	}

	public float[] getSliceSpacing ()
	{
		return sliceSpacing;
	}

	public float[] getVolumeTiming ()
	{
		return volumeTimes;
	}

	/**
	 * Compares each pair of neighbouring spacings against the later one and reports variable
	 * spacing on the first relative step above 5%. For example, 2.0 followed by 2.2 gives
	 * 0.2/2.2≈0.09, which counts as variable. A null or one-entry array counts as uniform.
	 */
	public boolean isVariableSliceSpacing ()
	{
		if (sliceSpacing != null)
		{
			for (int ctr = 1; ctr < sliceSpacing.length; ctr++)
			{
				if (Math.abs (sliceSpacing[ctr] - sliceSpacing[ctr - 1]) / Math.abs (sliceSpacing[ctr]) > .05)	// 5% tolerance range
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Same 5% neighbour test as the slice spacing check, applied to volume durations. For example,
	 * 2.0 followed by 2.05 gives 0.05/2.05≈0.024, which is not variable.
	 */
	public boolean isVariableVolumeTiming ()
	{
		if (volumeTimes != null)
		{
			for (int ctr = 1; ctr < volumeTimes.length; ctr++)
			{
				// Zero entries are skipped to avoid dividing by zero.
				if (volumeTimes[ctr] != 0)
				{
					if (Math.abs (volumeTimes[ctr] - volumeTimes[ctr - 1]) / Math.abs (volumeTimes[ctr]) > .05)	// 5% tolerance range.
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	// Converts volume (not slice!) durations into cumulative start times.
	public void makeCumulativeTimes()
	{
		// Each entry is the sum of all earlier durations, so {2,2,3} becomes {0,2,4}; the last
		// duration never appears in the result. With no volumeTimes the cumulative array is left
		// as it was.
		if (volumeTimes != null)
		{
			cumulativeTimes = new float[volumeTimes.length];
			float totalTime = 0;
			for (int ctr = 0; ctr < volumeTimes.length; ctr++)
			{
				cumulativeTimes[ctr] = totalTime; 
				totalTime += volumeTimes[ctr];
			}
		}
	}
	
	public float[] getCumulativeTimes()
	{
		return cumulativeTimes;
	}

	public boolean hasMultiImageFilenames ()
	{
		return (multiImageFiles != null);
	}

	/**
	 * Drops only the file list; multiImageOffsets stays as it was.
	 */
	public void clearMultiImageFileState ()
	{
		multiImageFiles = null;
	}

	/**
	 * Uses Utilities.getName to reduce the image URI to a name; writeHeader puts this name into
	 * each single-file DATA line.
	 */
	public String getImageFilename ()
	{
		return Utilities.getName (imageFile);
	}

	public URI getImageFile ()
	{
		return imageFile;
	}

	public void setImageFile (URI val)
	{
		 imageFile = val;
	}

	public void setSpatialUnits (String val)
	{
		spatialUnits = val;
	}

	public String getSpatialUnits ()
	{
		return spatialUnits;
	}

	public void setOrientationString (String val)
	{
		orientationString = val;
	}

	public String getOrientationString ()
	{
		return orientationString;
	}

	/**
	 * Each offset setter also raises its flag, so allOffsetsSet, getOrigin and
	 * getOrientationCertainty see the value as supplied.
	 */
	public void setOffsetZ (double val)
	{
		offsetZ = val;
		offsetZSet = true;
	}

	public boolean allOffsetsSet ()
	{
		return (offsetXSet && offsetYSet && offsetZSet);
	}

	public double getOffsetZ ()
	{
		return offsetZ;
	}

	public void setOffsetY (double val)
	{
		offsetY = val;
		offsetYSet = true;
	}

	public double getOffsetY ()
	{
		return offsetY;
	}

	public void setOffsetX (double val)
	{
		offsetX = val;
		offsetXSet = true;
	}

	public double getOffsetX ()
	{
		return offsetX;
	}

	public boolean hasSliceMins ()
	{
		return hasSliceMins;
	}

	public boolean hasSliceMaxs ()
	{
		return hasSliceMaxs;
	}

	/**
	 * The array is stored by reference and the flag is raised; readHeader relies on this by
	 * registering its working array first and filling it afterwards.
	 */
	public void setSliceMaxs (double[] val)
	{
		sliceMaxs = val;
		hasSliceMaxs = true;
	}

	public double[] getSliceMaxs ()
	{
		return sliceMaxs;
	}

	public void setSliceMins (double[] val)
	{
		sliceMins = val;
		hasSliceMins = true;
	}

	public double[] getSliceMins ()
	{
		return sliceMins;
	}

	/**
	 * Raising this flag makes writeHeader emit one global DATA_SCALE line instead of per-slice
	 * lines, and it stops readHeader from collecting per-slice scales.
	 */
	public void setGlobalDataScale (float val)
	{
		globalDataScale = val;
		hasGlobalDataScale = true;
	}

	public float getGlobalDataScale ()
	{
		return globalDataScale;
	}

	public void setGlobalDataScaleOffset (float val)
	{
		globalDataScaleOffset = val;
		hasGlobalDataScaleOffset = true;
	}

	public float getGlobalDataScaleOffset ()
	{
		return globalDataScaleOffset;
	}

	/**
	 * Kept by reference; readHeader hands over its new array before filling it, so later per-slice
	 * entries show up here.
	 */
	public void setDataScales (float[] val)
	{
		dataScales = val;
		hasSlicewiseDataScales = true;
	}

	public float[] getDataScales ()
	{
		return dataScales;
	}

	/**
	 * Same by-reference handover as setDataScales, for the per-slice intercepts.
	 */
	public void setDataScaleOffsets (float[] val)
	{
		dataScaleOffsets = val;
		hasSlicewiseDataScaleOffsets = true;
	}

	public float[] getDataScaleOffsets ()
	{
		return dataScaleOffsets;
	}

	public void setTE1 (double val)
	{
		TE1 = val;
	}

	public double getTE1 ()
	{
		return TE1;
	}

	public void setTE2 (double val)
	{
		TE2 = val;
	}

	public double getTE2 ()
	{
		return TE2;
	}

	public void setTR (double val)
	{
		TR = val;
	}

	public double getTR ()
	{
		return TR;
	}

	public void setSliceVec (double val)
	{
		sliceVec = val;
	}

	public double getSliceVec ()
	{
		return sliceVec;
	}

	public void setRowVec (double val)
	{
		rowVec = val;
	}

	public double getRowVec ()
	{
		return rowVec;
	}

	public void setColVec (double val)
	{
		colVec = val;
	}

	public double getColVec ()
	{
		return colVec;
	}

	public int getImageOffset ()
	{
		return imageOffset;
	}

	public void setImageOffset (int val)
	{
		imageOffset = val;
	}

	public int getHighBit ()
	{
		return highBit;
	}

	public void setHighBit (int val)
	{
		highBit = val;
	}

	public int getBitsAllocated ()
	{
		return bitsAllocated;
	}

	public void setBitsAllocated (int val)
	{
		bitsAllocated = val;
	}

	public void setBitsStored (int val)
	{
		bitsStored = val;
	}

	public int getBitsStored ()
	{
		return bitsStored;
	}

	public void setByteType (String val)
	{
		byteType = val;
	}

	public String getByteType ()
	{
		return byteType;
	}

	public void setCols (int val)
	{
		cols = val;
	}

	public int getCols ()
	{
		return cols;
	}

	public void setRows (int val)
	{
		rows = val;
	}

	public int getRows ()
	{
		return rows;
	}

	public void setSlices (int val)
	{
		slices = val;
	}

	public int getSlices ()
	{
		return slices;
	}

	public void setTimepoints (int val)
	{
		timepoints = val;
	}

	public int getTimepoints ()
	{
		return timepoints;
	}

	/**
	 * Integer division, so 16 bits allocated gives 2 bytes and 12 bits gives 1.
	 */
	public int getNumBytesPerVoxel ()
	{
		return (bitsAllocated / 8);
	}

	/**
	 * Reverses the codes used by updateDataType; both "IEEE" and "IEEE_FLOAT" give 4, and any
	 * other text, the empty default included, gives 0.
	 */
	public int getByteTypeValue ()
	{
		// 2 = signed, 3 = unsigned, 4 = floating point, 0 = unknown
		if (byteType.equals ("SIGNED"))
		{
			return 2;
		}
		else if (byteType.equals ("UNSIGNED"))
		{
			return 3;
		}
		else if (byteType.equals ("IEEE"))
		{
			return 4;
		}
		else if (byteType.equals ("IEEE_FLOAT"))
		{
			return 4;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Relies on the highBit convention set by updateDataType and written by writeHeader.
	 */
	public boolean isLittleEndian ()
	{
		return (highBit == 7);
	}

	public boolean hasSlicewiseDataScales ()
	{
		return hasSlicewiseDataScales;
	}

	public boolean hasGlobalDataScale ()
	{
		return hasGlobalDataScale;
	}

	public boolean hasSlicewiseDataScaleOffsets ()
	{
		return hasSlicewiseDataScaleOffsets;
	}

	public boolean hasGlobalDataScaleOffset ()
	{
		return hasGlobalDataScaleOffset;
	}

	/**
	 * Returns a formatted String showing the header data fields.
	 */
	public String toString ()
	{
		// The pattern "0.0####" prints at least one and at most five decimals, so 1.0 shows as
		// "1.0" and 1/3 as "0.33333"; voxel sizes and ranges use it, other numbers print with
		// Java's default formatting.
		String string = "";
		DecimalFormat fmt = new DecimalFormat ("0.0####");

		string += "TOTAL_VOLUMES = " + timepoints + "\n";
		string += "TOTAL_SCANS = " + slices + "\n";
		string += "PATIENT_NAME: \"" + patientName + "\"\n";
		string += "PATIENT_NUMBER: \"" + patientNumber + "\"\n";
		string += "SCAN_DATE: \"" + scanDate + "\"\n";
		string += "DESCRIPTION: \"" + description + "\"\n";
		string += "ROWS = " + rows + "\n";
		string += "COLUMNS = " + cols + "\n";
		string += "REPETITION_TIME1 = " + TR + "\n";
		string += "ECHO1_TIME = " + TE1 + "\n";
		string += "ECHO2_TIME = " + TE2 + "\n";
		string += "ROWVEC = " + fmt.format (rowVec) + "\n";
		string += "COLVEC = " + fmt.format (colVec) + "\n";
		string += "SLICEVEC = " + fmt.format (sliceVec) + "\n";
		string += "ORIENTATION: \"" + orientationString + "\"\n";
		string += "XOFFSET = " + offsetX + "\n";
		string += "YOFFSET = " + offsetY + "\n";
		string += "ZOFFSET = " + offsetZ + "\n";
		string += "IMAGE_MAX = " + fmt.format (imageMax)+ "\n";
		string += "IMAGE_MIN = " + fmt.format (imageMin)+ "\n";
		string += "DISPLAY_MAX = " + fmt.format (displayMax)+ "\n";
		string += "DISPLAY_MIN = " + fmt.format (displayMin)+ "\n";
		string += "SPATIAL_UNITS: \"" + spatialUnits + "\"\n";
		string += "PIXEL_REPRESENTATION: \"" + byteType + "\"\n";
		string += "BITS_ALLOCATED = " + bitsAllocated + "\n";
		string += "BITS_STORED = " + bitsStored + "\n";
		string += "HIGH_BIT = " + highBit + "\n\n";
		string += "Image File Reference: \"" + getImageFilename () + "\" (" + ((multiImageFiles != null)? "Multiple Image Files" : "Single Image File") + ")\n";
		string += "Image Offset = " + imageOffset + "\n";
		// Reports "None" when neither scale flag is set; otherwise it reports Global whenever the
		// global flag is set, even if slicewise scales also exist.
		string += "Data Scales: " + ((!hasGlobalDataScale && !hasSlicewiseDataScales)? "None" : "Contains Data Scales") + ((!hasGlobalDataScale && !hasSlicewiseDataScales)? "\n" : ((hasGlobalDataScale)? " (Global)" : " (Slicewise)"));

		return string;
	}

	/**
	 * Returns a simple text representation of the data that is most identifying
	 * of the image (patient name, patient number and scan date).
	 */
	public String getAllDescriptiveData ()
	{
		String string = "";

		// Fields are joined with two spaces and the result ends in a newline.
		string += (patientName+ "  " + patientNumber+ "  " + scanDate+ "\n");

		return string;
	}
	
	public String getDescription ()
	{
		return description;
	}

	/**
	 * This method should return a short string representing this file.
	 */
	public String getImageID ()
	{
		return patientNumber + " " + patientName;
	}

	/**
	 * This method should return a short string representing the time the image was taken.
	 */
	public String getImageTime ()
	{
		return scanDate;
	}

	/**
	 * Return the end extension for this file type.
	 * 
	 * @return String The preferred file extension.
	 */
	public String getPreferredFileExtension ()
	{
		return PREFERRED_EXTENSION;
	}

	/**
	 * This method must be implemented so that the header data
	 * is read from the header file named aFile. aFile may be understood
	 * to <b>exist</b>, <b>is unzipped</b> and <b>is not an image file</b>.
	 */
	public void readHeader (File aFile, File tempDir) throws Exception
	{
		// Converts the file to a URI so both entry points share one parser.
		readHeader (aFile.toURI (), tempDir);
	}

	/**
	 * Read header information.
	 * 
	 * @param uri The URI pointing to the header file.
	 * @throws Exception Throws exceptions if an error is encountered
	 */
	public void readHeader (URI uri, File tempFir) throws Exception
	{
		BufferedReader reader = null;

		try
		{
			// The URI parts are kept so that each DATA file name can be resolved against the
			// header's folder with the same scheme, host and port.
			String scheme = uri.getScheme ();
			String userInfo = uri.getUserInfo ();
			String host = uri.getHost ();
			int port = uri.getPort ();
			String path = uri.getPath ();
				// Drops the last path segment, for example "/data/scan/study.des" becomes
				// "/data/scan".
				path = path.substring (0, path.lastIndexOf ("/"));

			reader = Utilities.getReader (uri);

			String line = reader.readLine ();
			// Cleared up front so that flags from an earlier read of this object do not survive
			// when the new file lacks those keys.
			orientationSet = false;
			offsetZSet = false;
			offsetYSet = false;
			offsetXSet = false;
			URI[] tempMultiImageFiles = null;
			float[] tempDataScales = null;
			float[] tempDataScaleOffsets = null;
			float[] slicePosition = null;
			double[] tempSliceMaxs = null;
			double[] tempSliceMins = null;
			int[] tempMultiImageOffsets = null;
			// These locals shadow the fields and hold the counts parsed so far. Per-slice arrays
			// are sized slices*timepoints when first needed, so TOTAL_VOLUMES and TOTAL_SCANS must
			// come before any per-slice line.
			int timepoints = 0, slices = 0;
			// Both counters are 1-based as read from $VOLUME and $SLICE, and 0 means not yet seen.
			// The flat index is sliceCtr-1+(volCtr-1)*slices, so with 20 slices, volume 2 slice 3
			// lands at 2+20=22.
			int volCtr = 0, sliceCtr = 0;

			// First line is the magic number
			if (line.equals (magicNumber))
			{
				// Continue with header reading.
				while (line != null)
				{
					// Every key test is an independent if, so one line can match several prefixes;
					// the DATA and DATA_SCALE tests below exclude each other explicitly.
					if (line.startsWith ("TOTAL_VOLUMES"))
					{
						// The value is everything after the first '='; Integer.parseInt does not
						// trim, so spaces around the number raise NumberFormatException.
						setTimepoints (Integer.parseInt (line.substring(line.indexOf ('=')+1)));
						timepoints = getTimepoints ();
						if (timepoints > 1)
						{
							// Single-volume files leave volumeTimes null, so REPETITION_TIME then
							// only sets TR.
							volumeTimes = new float[timepoints];
						}
					}
					if (line.startsWith ("$VOLUME"))
					{
						volCtr = Integer.parseInt (line.substring (line.indexOf ('=') + 1));
					}
					if (line.startsWith( "TOTAL_SCANS"))
					{
						setSlices (Integer.parseInt (line.substring(line.indexOf ('=')+1)));
						slices = getSlices ();
					}			
					if (line.startsWith ("PATIENT_NAME"))
					{
						if (line.indexOf ('"') != -1)
						{
							// A quoted value is the text between the first and last double quote,
							// so PATIENT_NAME="A, B" yields A, B; an unquoted one is everything
							// after '='.
							setPatientName (line.substring (line.indexOf ('"') + 1, line.lastIndexOf ('"')));
						}
						else
						{
							setPatientName (line.substring (line.indexOf ('=') + 1));
						}
					}
					if (line.startsWith ("PATIENT_NUMBER"))
					{
						if (line.indexOf ('"') != -1)
						{
							setPatientNumber (line.substring (line.indexOf ('"') + 1, line.lastIndexOf ('"')));
						}
						else
						{
							setPatientNumber (line.substring (line.indexOf ('=') + 1));
						}
					}
					if (line.startsWith ("SCANDATE"))
					{
						if (line.indexOf ('"') != -1)
						{
							setScanDate (line.substring (line.indexOf ('"') + 1, line.lastIndexOf ('"')));
						}
						else
						{
							setScanDate (line.substring (line.indexOf ('=') + 1));
						}
					}
					if (line.startsWith( "DESCRIPTION"))
					{
						if (line.indexOf ('"')!=-1)
						{
							setDescription(line.substring(line.indexOf('"')+1, line.lastIndexOf('"')));
						}
						else
						{
							setDescription(line.substring(line.indexOf('=')+1));
						}
					}
					if (line.startsWith("XOFFSET"))
					{
						// The flag is raised here and again inside setOffsetX.
						offsetXSet = true;
						setOffsetX(Double.parseDouble (line.substring(line.indexOf('=')+1)));
					}
					if (line.startsWith("YOFFSET"))
					{
						offsetYSet = true;
						setOffsetY(Double.parseDouble (line.substring(line.indexOf('=')+1)));
					}
					if (line.startsWith ("ZOFFSET"))
					{
						offsetZSet = true;
						setOffsetZ(Double.parseDouble (line.substring(line.indexOf('=')+1)));
					}
					if (line.startsWith("ROWS"))
					{
						setRows(Integer.parseInt (line.substring(line.indexOf('=')+1)));
					}
					if (line.startsWith("COLUMNS"))
					{
						setCols(Integer.parseInt (line.substring(line.indexOf('=')+1)));
					}
					if (line.startsWith("ROWVEC"))
					{
						//first number after = is row,next column, then slice
						setRowVec(Double.parseDouble (line.substring(line.indexOf('=')+1,line.indexOf(',') )));
					}
					if (line.startsWith("COLVEC"))
					{
						//first number after = is row,next column, then slice
						setColVec(Double.parseDouble (line.substring(line.indexOf(',')+1,line.lastIndexOf(',') )));
					}
					if (line.startsWith("SLICEVEC"))
					{
						//first number after = is row,next column, then slice
						setSliceVec(Double.parseDouble (line.substring(line.lastIndexOf(',')+1)));
					}
					if (line.startsWith("ORIENTATION"))
					{
						orientationSet = true;
						// Stored as written, without upper-casing; getOrigin and
						// getOrientationCertainty check validity later.
						setOrientationString(line.substring(line.indexOf('=')+1));
					}
					if (line.startsWith("BITS_ALLOCATED"))
					{
						setBitsAllocated(Integer.parseInt (line.substring(line.indexOf('=')+1)));
					}
					if (line.startsWith("BITS_STORED"))
					{
						setBitsStored(Integer.parseInt (line.substring(line.indexOf('=')+1)));
					}
					if (line.startsWith("HIGH_BIT"))
					{
						// The raw value is kept, so isLittleEndian reports little endian only when
						// the file says 7.
						setHighBit(Integer.parseInt(line.substring(line.indexOf('=')+1)));
					}
					if (line.startsWith("PIXEL_REPRESENTATION"))
					{
						setByteType(line.substring(line.indexOf('=')+1));
					}
					if (line.startsWith ("IMAGE_MIN"))
					{
						setImageMin(Double.parseDouble(line.substring(line.indexOf('=')+1)));
					}
					if (line.startsWith ("IMAGE_MAX"))
					{
						setImageMax(Double.parseDouble(line.substring(line.indexOf('=')+1)));
					}
					if (line.startsWith ("DISPLAY_MIN"))
					{
						setDisplayMin(Double.parseDouble(line.substring(line.indexOf('=')+1)));
					}
					if (line.startsWith ("DISPLAY_MAX"))
					{
						setDisplayMax(Double.parseDouble(line.substring(line.indexOf('=')+1)));
					}
					if (line.startsWith ("SPATIAL_UNITS"))
					{
						setSpatialUnits (line.substring (line.indexOf ('=') + 1));
					}
					if (line.startsWith( "REPETITION_TIME"))
					{
						// The prefix also matches REPETITION_TIME1 as written by writeHeader. When
						// volumeTimes exists, the value goes to slot volCtr-1, so a $VOLUME line
						// must have set volCtr to 1 or more first.
						double val = Double.parseDouble (line.substring(line.indexOf('=')+1));
						//use first to populate TR
						if (volCtr == 1)
						{
							setTR (val);
						}
						//if volumeTimes array exists then populate it
						if (volumeTimes != null)
						{
							volumeTimes[volCtr - 1] = (float)val;
						}
					}
					if (line.startsWith ("ECHO1_TIME") || line.startsWith ("ECHO_TIME1"))
					{
						// Both spellings are accepted; writeHeader emits ECHO_TIME1 and toString
						// prints ECHO1_TIME.
						setTE1(Double.parseDouble(line.substring(line.indexOf('=')+1)));
					}
					if (line.startsWith ("ECHO2_TIME") || line.startsWith ("ECHO_TIME2"))
					{
						setTE2(Double.parseDouble(line.substring(line.indexOf('=')+1)));
					}
					if (line.startsWith ("$SLICE"))
					{
						sliceCtr = Integer.parseInt (line.substring (line.indexOf ('=') + 1));
					}
					//used to calculate SliceSpacing
					if (line.startsWith ("IMAGE_POSITION"))
					{
						if (slicePosition == null)
						{
							slicePosition = new float[slices * timepoints];
						}
						// Only the number after the last comma, the third coordinate, is kept.
						// IMAGE_POSITION=0.0,0.0,7.5" gives 7.5 once the trailing quote is cut
						// off.
						String spacingStr = line.substring(line.lastIndexOf(",") + 1).trim();
						//some files have quotes
						if (spacingStr.endsWith("\""))
						{

							spacingStr = spacingStr.substring(0, spacingStr.indexOf("\""));
						}
						slicePosition[sliceCtr - 1 + ((volCtr - 1) * slices)] = Float.parseFloat(spacingStr);
					}
					//this is multifile format with different file name for each slice. Can point to same file with different offset.
					if (line.startsWith ("DATA") && !line.startsWith ("DATA_SCALE") && !line.startsWith("DATA_UNITS") && sliceCtr <= slices && volCtr <= timepoints)
					{
						if (tempMultiImageFiles == null)
						{
							tempMultiImageFiles = new URI[slices * timepoints];
						}
						if (tempMultiImageOffsets == null)
						{
							tempMultiImageOffsets = new int[slices * timepoints];
						}
						//some file have quotes
						if (line.indexOf ('"') != -1)
						{
							// The file name is either quoted or runs from '=' to the last comma,
							// and it is resolved against the header's folder. For
							// DATA="img.raw",4096 the name is img.raw and the offset is 4096.
							tempMultiImageFiles[sliceCtr - 1 + ((volCtr - 1) * slices)] = resolveDataFile (scheme, userInfo, host, port, path, line.substring (line.indexOf ('"') + 1, line.lastIndexOf ('"')));
						}
						else
						{
							tempMultiImageFiles[sliceCtr - 1 + ((volCtr - 1) * slices)] = resolveDataFile (scheme, userInfo, host, port, path, line.substring (line.indexOf ('=') + 1, line.lastIndexOf (',')));
						}
						// The text after the last comma is trimmed and parsed as the byte offset
						// of that slice.
						tempMultiImageOffsets[sliceCtr - 1 + ((volCtr - 1) * slices)] = Integer.parseInt ((line.substring (line.lastIndexOf (",") + 1)).trim ());
					}
					if (line.startsWith ("DATA_SCALE_OFFSET"))
					{
						// A DATA_SCALE_OFFSET before any $SLICE line is global. Later ones are per
						// slice unless a global was already seen; that guard matters because
						// writeHeader repeats the global line at the top of each volume, where
						// sliceCtr still holds the previous volume's last slice.
						if (sliceCtr == 0)
						{
							setGlobalDataScaleOffset(Float.parseFloat(line.substring(line.indexOf('=')+1)));
						}
						else if (sliceCtr > 0 && sliceCtr <= slices && volCtr <= timepoints && !hasGlobalDataScaleOffset)
						{
							if (tempDataScaleOffsets == null)
							{
								tempDataScaleOffsets = new float[slices * timepoints];
								// Registered before it is filled, so every later entry written
								// into the working array is already visible through
								// getDataScaleOffsets.
								setDataScaleOffsets(tempDataScaleOffsets);
							}
							tempDataScaleOffsets[sliceCtr - 1 + ((volCtr - 1) * slices)] = Float.parseFloat (line.substring (line.indexOf ('=') + 1));
						}
					}
					// DATA_SCALE_OFFSET also starts with DATA_SCALE, so it is excluded here to
					// keep offsets from being read as slopes.
					if (line.startsWith ("DATA_SCALE") && !line.startsWith ("DATA_SCALE_OFFSET"))
					{
						if (sliceCtr == 0)
						{
							setGlobalDataScale(Float.parseFloat(line.substring(line.indexOf('=')+1)));
						}
						else if (sliceCtr > 0 && sliceCtr <= slices && volCtr <= timepoints && !hasGlobalDataScale)
						{
							if (tempDataScales == null)
							{
								tempDataScales = new float[slices * timepoints];
								// Same register-then-fill handover as for the offsets.
								setDataScales(tempDataScales);
							}
							tempDataScales[sliceCtr - 1 + ((volCtr - 1) * slices)] = Float.parseFloat (line.substring (line.indexOf ('=') + 1));
						}
					}
					if (line.startsWith("SLICE_MIN"))
					{
						// Allocated on the first SLICE_MIN line even when it comes before any
						// $SLICE; values pass through Float.parseFloat, so they keep only float
						// precision when widened to double.
						if (tempSliceMins == null)
						{
							tempSliceMins = new double[slices * timepoints];
							setSliceMins(tempSliceMins);
						}
						if (sliceCtr > 0 && sliceCtr <= slices && volCtr <= timepoints)
						{
							tempSliceMins[sliceCtr - 1 + ((volCtr - 1) * slices)] = Float.parseFloat(line.substring(line.indexOf('=') + 1));
						}
					}
					if (line.startsWith("SLICE_MAX"))
					{
						if (tempSliceMaxs == null)
						{
							tempSliceMaxs = new double[slices * timepoints];
							setSliceMaxs(tempSliceMaxs);
						}
						if (sliceCtr > 0 && sliceCtr <= slices && volCtr <= timepoints)
						{
							tempSliceMaxs[sliceCtr - 1 + ((volCtr - 1) * slices)] = Float.parseFloat(line.substring(line.indexOf('=') + 1));
						}
					}
					line = reader.readLine ();
				}

				// Set the multi-image file list.
				if (tempMultiImageFiles.length > 1 && !tempMultiImageFiles[0].equals (tempMultiImageFiles[1]))
				{
					setImageFile (tempMultiImageFiles[0]);
					setImageOffset (tempMultiImageOffsets[0]);
					setMultiImageFiles (tempMultiImageFiles);
					setMultiImageOffsets (tempMultiImageOffsets);
				}
				else
				{
					setImageFile (tempMultiImageFiles[0]);
					// Usually, all these will have the same offset. However, they do not have to necessarily.
					int smallestOffset = tempMultiImageOffsets[0];
					for (int ctrOffset = 1; ctrOffset < tempMultiImageOffsets.length; ctrOffset++)
					{
						if (smallestOffset > tempMultiImageOffsets[ctrOffset])
						{
							smallestOffset = tempMultiImageOffsets[ctrOffset];
						}
					}
					setImageOffset (smallestOffset);
				}
				// Set slice spacing values from the slice positions.
				sliceSpacing = Header.makeSliceSpacing(slicePosition, getSlices());
				//set volume timing info
				makeCumulativeTimes();
			}
			else
			{
				throw new Exception ("Does not appear to be a valid NEMA file!");
			}
		}
		finally
		{
			try
			{
				// Any failure in close is ignored, including a reader that was never opened, so
				// the exception from the try block is the one that reaches the caller.
				reader.close ();
			}
			catch (Exception ex)
			{
			}
		}
	}

	private static URI resolveDataFile (String scheme, String userInfo, String host, int port, String path, String name) throws Exception
	{
		// Builds the base folder path with a trailing slash, so that a sibling such as
		// "/data/scan2/x" does not pass a prefix test against "/data/scan".
		String basePath = new URI (scheme, userInfo, host, port, path + "/", null, null).normalize ().getPath ();
		// normalize removes "." and ".." segments, so with path "/data/scan" the name
		// "../other/x.raw" becomes "/data/other/x.raw" and fails the prefix test below.
		URI file = new URI (scheme, userInfo, host, port, path + "/" + name, null, null).normalize ();
		String filePath = file.getPath ();
		if (basePath == null || filePath == null || !filePath.startsWith (basePath))
		{
			throw new Exception ("Image file reference is outside the header folder: " + name);
		}
		return file;
	}

	public ImageDimensions getImageDimensions ()
	{
		// The order is columns, rows, slices, timepoints, and the image offset is copied across.
		ImageDimensions imageDimensions = new ImageDimensions (getCols (), getRows (), getSlices (), getTimepoints ());

		imageDimensions.setImageOffset (getImageOffset ());

		return imageDimensions;
	}

	public VoxelDimensions getVoxelDimensions ()
	{
		VoxelDimensions voxelDimensions = new VoxelDimensions (getColVec(), getRowVec (), getSliceVec (), getTR ());

		// Unit codes: 0 = unknown, 1 = meter, 2 = millimeter, 3 = micron
		if (getSpatialUnits () == null)
		{
			voxelDimensions.setSpatialUnit (0);
		}
		else if (getSpatialUnits ().indexOf ("mm") != -1)
		{
			voxelDimensions.setSpatialUnit (2);
		}
		else if (getSpatialUnits ().indexOf ("met") != -1)
		{
			voxelDimensions.setSpatialUnit (1);
		}
		else if (getSpatialUnits ().indexOf ("mic") != -1)
		{
			voxelDimensions.setSpatialUnit (3);
		}
		else
		{
			voxelDimensions.setSpatialUnit (0);
		}
		// The temporal unit is always 0 here, whatever TR holds.
		voxelDimensions.setTemporalUnit (0);
		voxelDimensions.setTE1 (getTE1 ());
		voxelDimensions.setTE2 (getTE2 ());

		return voxelDimensions;
	}

	public ImageType getImageType ()
	{
		ImageType imageType = new ImageType (getNumBytesPerVoxel (), getByteTypeValue (), getBitsStored (), isLittleEndian ());

		return imageType;
	}

	public ImageIntent getImageIntent ()
	{
		ImageIntent imageIntent = new ImageIntent ();

		return imageIntent;
	}

	public ImageRange getImageRange ()
	{
		// Per-slice scales take precedence over a global one; with neither, every one of the
		// slices*timepoints entries gets slope 1 and intercept 0, for example 60 entries for 20
		// slices and 3 volumes.
		ImageRange imageRange = new ImageRange (getImageMin (), getImageMax (), getDisplayMin (), getDisplayMax ());

		if (hasSlicewiseDataScales ())
		{
			imageRange.setDataScaleSlopes (getDataScales ());
		}
		else if (hasGlobalDataScale ())
		{
			imageRange.setGlobalDataScaleSlope (getSlices () * getTimepoints (), getGlobalDataScale ());
		}
		else
		{
			imageRange.setGlobalDataScaleSlope (getSlices () * getTimepoints (), 1.0f);
		}
		if (hasSlicewiseDataScaleOffsets ())
		{
			imageRange.setDataScaleIntercepts (getDataScaleOffsets ());
		}
		else if (hasGlobalDataScaleOffset ())
		{
			imageRange.setGlobalDataScaleIntercept (getSlices () * getTimepoints (), getGlobalDataScaleOffset ());
		}
		else
		{
			imageRange.setGlobalDataScaleIntercept (getSlices () * getTimepoints (), 0.0f);
		}

		return imageRange;
	}
	
	public ImageDescription getImageDescription ()
	{
		// The third field is always passed as an empty string.
		ImageDescription imageDescription = new ImageDescription (getPatientNumber (), getPatientName (), "", getScanDate (), description);
		
		return imageDescription;
	}

	public String getOrientation()
	{
		return getOrientationString ();
	}

	public Coordinate getOrigin ()
	{
		Coordinate origin = null;
		// Reverses updateOrigin by dividing each offset by the signed voxel size and rounding, so
		// offsetX=128 with colVec=2.0 gives 64. Without all three offsets and a valid orientation,
		// it falls back to the volume centre by integer division, so 255 columns give 127.
		if (offsetXSet && offsetYSet && offsetZSet && Orientation.isValidOrientationString (orientationString))
		{
			double[] voxelDims = {getColVec(), getRowVec (), getSliceVec ()};
			origin = new Coordinate ((int) Math.round (getOffsetX() / voxelDims[orientationString.indexOf ("X")]), (int) Math.round (getOffsetY() / voxelDims[orientationString.indexOf ("Y")]), (int) Math.round (getOffsetZ() / voxelDims[orientationString.indexOf ("Z")]));
		}
		else
		{
			origin = new Coordinate (getCols () / 2, getRows () / 2, getSlices () / 2);
		}
		
		return origin;
	}
	
	public int getOrientationCertainty ()
	{
		// Scores 0 with no valid orientation, 1 with a valid orientation read from the file, and 2
		// when all three offsets are also set.
		int orientationCertainty = 0;

		if (orientationSet && Orientation.isValidOrientationString (orientationString))
		{
			orientationCertainty++;
			if (offsetXSet && offsetYSet && offsetZSet)
			{
				orientationCertainty++;
			}
		}
		
		return orientationCertainty;
	}

	public boolean isThisFormat (File file)
	{
		// Always answers false, so this class never claims a file by inspecting it.
		return false;
	}

	/**
	 * Tells whether the image tiled.
	 */
	public boolean isTiled ()
	{
		return false;
	}

	/**
	 * Gets the image transforms (reflections and/or rotations) to be performed on the image.
	 */
	public ImageTransform[] getTransforms ()
	{
		return null;
	}

	/**
	 * Writes out a header file to disk. All other parameters come from other stored data.
	 * 
	 * @throws Exception Throws exception if error is encountered.
	 */
	public void writeHeader (File aHeaderFile) throws Exception
	{
		// Defaults to writing a single image file reference.
		writeHeader (aHeaderFile, false);
	}

	/**
	 * Writes a NEMA des header file (no image file). In DICOM mode, with multiple image files,
	 * each slice references its own image file and offset.
	 */
	public void writeHeader (File aHeaderFile, boolean dicomMode) throws Exception
	{
		PrintWriter writer = null;
		Exception exception = null;
		
		try
		{
			// FileWriter replaces any existing file at this path.
			writer = new PrintWriter (new BufferedWriter (new FileWriter (aHeaderFile)));

			int numTimepoints = getTimepoints ();
			int numSlices = getSlices ();
			int numVoxelsInSlice = getCols () * getRows ();
			int numBytesPerVoxel = getBitsAllocated () / 8;
			float[] dataScaleSlopes = getDataScales ();
			float[] dataScaleIntercepts = getDataScaleOffsets ();
			float dataScaleGlobalSlope = getGlobalDataScale ();
			float dataScaleGlobaOffset = getGlobalDataScaleOffset ();
			boolean hasGlobalDataScaleSlope = hasGlobalDataScale ();
			boolean hasGlobalDataScaleOffset = hasGlobalDataScaleOffset ();
			boolean hasDefaultDataScaleSlopes;
			boolean hasDefaultDataScaleIntercepts;

			// A global slope of 1 or intercept of 0 counts as default; for per-slice arrays
			// ImageRange decides. Default values are left out of the file.
			if (hasGlobalDataScaleSlope)
			{
				hasDefaultDataScaleSlopes = (dataScaleGlobalSlope == 1);
			}
			else
			{
				hasDefaultDataScaleSlopes = ImageRange.hasDefaultDataScaleSlope (getDataScales ());
			}
			if (hasGlobalDataScaleOffset)
			{
				hasDefaultDataScaleIntercepts = (dataScaleGlobaOffset == 0);
			}
			else
			{
				hasDefaultDataScaleIntercepts = ImageRange.hasDefaultDataScaleIntercept (getDataScaleOffsets ());
			}
			
			writer.println ("NEMA01");
			writer.println ("TOTAL_VOLUMES=" + numTimepoints);
			// The whole block of shared fields repeats for each volume; readHeader just overwrites
			// the fields with the same values.
			for (int volCtr = 0; volCtr < numTimepoints; volCtr++)
			{
				writer.println ("$VOLUME=" + (volCtr + 1));
				writer.println ("TOTAL_SCANS=" + numSlices);
				// These strings may contain line breaks (e.g. '\r'), which would break the header
				// into extra lines. So we tokenize and rebuild the string.
				if (getPatientName ()!= null)
				{
					String temp = getPatientName ().trim ();
					StringTokenizer tokenizer = new StringTokenizer (temp, "\n\r\f");
					temp = "";
					while (tokenizer.hasMoreTokens ())
					{
						temp += (tokenizer.nextToken () + " ");
					}
					// Values are quoted so readHeader takes the text between the quotes; for
					// example "A\r\nB" is written as "A B".
					writer.println ("PATIENT_NAME=\"" + temp.trim () + "\"");
				}
				if (getPatientNumber ()!= null)
				{
					String temp = getPatientNumber ().trim ();
					StringTokenizer tokenizer = new StringTokenizer (temp, "\n\r\f");
					temp = "";
					while (tokenizer.hasMoreTokens ())
					{
						temp += (tokenizer.nextToken () + " ");
					}
					writer.println ("PATIENT_NUMBER=\"" + temp.trim () + "\"");
				}
				if (getScanDate ()!= null)
				{
					String temp = getScanDate ().trim ();
					StringTokenizer tokenizer = new StringTokenizer (temp, "\n\r\f");
					temp = "";
					while (tokenizer.hasMoreTokens ())
					{
						temp += (tokenizer.nextToken () + " ");
					}
					writer.println ("SCANDATE=\"" + temp.trim () + "\"");
				}
				if (getDescription ()!= null)
				{
					String temp = getDescription ().trim ();
					StringTokenizer tokenizer = new StringTokenizer (temp, "\n\r\f");
					temp = "";
					while (tokenizer.hasMoreTokens ())
					{
						temp += (tokenizer.nextToken () + " ");
					}
					writer.println ("DESCRIPTION=\"" + temp.trim () + "\"");
				}
				writer.println ("ROWS=" + getRows ());
				writer.println ("COLUMNS=" + getCols ());
				writer.println ("REPETITION_TIME1=" + getTR ());
				writer.println ("ECHO_TIME1=" + getTE1 ());
				writer.println ("ECHO_TIME2=" + getTE2 ());
				writer.println ("ROWVEC=" + getRowVec () + ",0.0,0.0");
				writer.println ("COLVEC=0.0," + getColVec () + ",0.0");
				writer.println ("SLICEVEC=0.0,0.0," + getSliceVec ());
				writer.println ("ORIENTATION=" + getOrientationString ());
				writer.println ("XOFFSET=" + getOffsetX ());
				writer.println ("YOFFSET=" + getOffsetY ());
				writer.println ("ZOFFSET=" + getOffsetZ ());
				writer.println ("IMAGE_MAX=" + getImageMax ());
				writer.println ("IMAGE_MIN=" + getImageMin ());
				writer.println ("DISPLAY_MAX=" + getDisplayMax ());
				writer.println ("DISPLAY_MIN=" + getDisplayMin ());
				writer.println ("SPATIAL_UNITS=" + getSpatialUnits ());
				writer.println ("PIXEL_REPRESENTATION=" + getByteType ());
				writer.println ("BITS_ALLOCATED=" + getBitsAllocated ());
				writer.println ("BITS_STORED=" + getBitsStored ());
				// HIGH_BIT is recomputed from the endianness rather than copied, so any big-endian
				// value is written as bitsStored-1.
				writer.println ("HIGH_BIT=" + ((isLittleEndian ())? 7 : (getBitsStored () - 1)));
				// DTI specific tags
				if (dtiSeriesDes != null || dtiSeqName != null || dtiCosines != null)
				{
					writer.println("SERIES_DESCRIPTION=\"" + dtiSeriesDes + "\"");
					writer.println("SEQUENCE_NAME=\"" + dtiSeqName + "\"");
					String cosinesString = "";
					if (dtiCosines != null)
					{
						// Cosines are written space-separated inside one quoted value.
						for (int ctr = 0; ctr < dtiCosines.length; ctr++)
						{
							cosinesString += (dtiCosines[ctr] + " ");
						}
						cosinesString = cosinesString.trim();
					}
					writer.println("COSINES=\"" + cosinesString + "\"");
				}
				if (hasGlobalDataScaleSlope && !hasDefaultDataScaleSlopes)
				{
					// Written before the first $SLICE of each volume, where readHeader treats a
					// DATA_SCALE as global.
					writer.println ("DATA_SCALE=" + dataScaleGlobalSlope);
				}
				if (hasGlobalDataScaleOffset && !hasDefaultDataScaleIntercepts)
				{
					writer.println ("DATA_SCALE_OFFSET=" + dataScaleGlobaOffset);
				}
				for (int sliceCtr = 0; sliceCtr < numSlices; sliceCtr++)
				{
					writer.println ("$SLICE=" + (sliceCtr + 1));
					// Positions are synthesised as sliceCtr*sliceVec, so sliceVec 2.5 gives 0.0,
					// 2.5, 5.0; readHeader keeps only this third number.
					writer.println ("IMAGE_POSITION=0.0,0.0," + (sliceCtr * getSliceVec ()));
					// Note that slicewise data scale and offset can exist in the
					// same NEMA file.
					if (!hasDefaultDataScaleSlopes && !hasGlobalDataScaleSlope)
					{
						// Uses the zero-based form of readHeader's layout,
						// sliceCtr+volCtr*numSlices.
						writer.println ("DATA_SCALE=" + dataScaleSlopes[sliceCtr + (volCtr * numSlices)]);
					}
					if (!hasDefaultDataScaleIntercepts && !hasGlobalDataScaleOffset && dataScaleIntercepts != null)
					{
						writer.println ("DATA_SCALE_OFFSET=" + dataScaleIntercepts[sliceCtr + (volCtr * numSlices)]);
					}
					if (dicomMode && hasMultiImageFilenames ())
					{
						// In DICOM mode with a file list, each slice points at its own file name
						// and stored offset.
						writer.println ("DATA=\"" + Utilities.getName (getMultiImageFiles()[sliceCtr + (volCtr * numSlices)]) + "\"" + "," + getMultiImageOffsets()[sliceCtr + (volCtr * numSlices)]);
					}
					else
					{
						// Otherwise slices are packed back to back in one file. For 256x256 16-bit
						// data with imageOffset 0 and 20 slices, volCtr=1 and sliceCtr=2 give
						// index 22 and offset 22*65536*2=2883584.
						writer.println ("DATA=\"" + getImageFilename () + "\"" + "," + (((sliceCtr + (volCtr * numSlices)) * numVoxelsInSlice * numBytesPerVoxel) + getImageOffset ()));
					}
				}
			}
		}
		catch (Exception ex)
		{
			// The exception is held and rethrown after the writer is closed, so the file handle is
			// released first; close errors are ignored, including a writer that was never created.
			exception = ex;
			try
			{
				writer.close ();
			}
			catch (Exception closeEx)
			{
			}
		}
		finally
		{
			try
			{
				writer.close ();
			}
			catch (Exception ex)
			{
			}
		}
		
		if (exception != null)
		{
			throw exception;
		}
	}

	/**
	 * Returns whether the writeHeader (File) method of the writer will write the image file.
	 */
	public boolean willWriteImage ()
	{
		// writeHeader writes only the header text and never the voxel data.
		return false;
	}

	/**
	 * Returns the image with a constructed header based on this header data. If the file has not been loaded, then
	 * this method may return null.
	 * 
	 * @return ByteBuffer The ByteBuffer with the image data, or null if none is available.
	 */
	public ByteBuffer getImage ()
	{
		//reserved
		return null;
	}

	public ByteBuffer[] getImageBuffers ()
	{
		// No image data is kept here, so these return empty results or null.
		return new ByteBuffer[0];
	}

	public float[] getPreviewImage ()
	{
		return new float[0];
	}

	public short[] getSliceAnnotation (int slice, int seriesPoint)
	{
		return CollectionUtilities.EMPTY_SHORT_ARRAY;
	}

	public String getSliceMetadata (int slice, int seriesPoint)
	{
		return null;
	}

	/**
	 * Get the understandable name of this image type (i.e., 'AFNI', 'UMDS', etc.)
	 */
  @Deprecated
	public String getName ()
	{
		return "NEMA";
	}

	public void setSeriesDescription(String seriesDescription)
	{
		// The series description, sequence name and cosines are used only by writeHeader's DTI
		// block, which is emitted when any of the three is non-null.
		this.dtiSeriesDes = seriesDescription;
	}
	public void setSequenceName(String sequenceName)
	{
		 this.dtiSeqName = sequenceName;
	}
	
	public void setCosines(float[] val) 
	{
		dtiCosines = val;
	}

	/**
	 * @see Plugin
     */
    public String getPluginName () 
    {
        // These plugin queries return null or false for this built-in format.
        return null;
    }

	/**
	 * @see Plugin
     */
    public URL getPluginURL () 
    {
        return null;
    }

	/**
	 * @see Plugin
	 */
	public String getMinimumVersionSupported ()
	{
		return null;
	}

    /**
	 * @see Plugin
     */
	public boolean hasNewerVersion ()
	{
		return false;
	}

	/**
	 * @see Plugin
	 */
	public String getVersion ()
	{
		return null;
	}
}
