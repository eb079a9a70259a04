package edu.garsalio.ric.volume;

import edu.garsalio.ric.utilities.ByteSwapper;
import edu.garsalio.ric.utilities.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.zip.GZIPOutputStream;

/**
 * JAVA version of the 348-byte AVW image header.
 */
public class AVW implements ReadableHeader
{	
	/** URI containing information about the location of the header file */
	private URI headerFile;
	
	/* Variables used to mirror header file information */
	
	/** Array containing the image dimensions from x, y, z, and time,
	 * in that order, are in elements 1-4 of this array */
	private short[] dim = new short[8];
	
	/** Governs the size of 1 image element - number of bits per voxel */
	private short bitPix;
	
	/** Datatype code of the image data (one of the DT_ constants) */
	private short dataType;
	
	/** The one-based x-origin of the image data.  If all x, y, and z are zero,
	 * the origin is taken to be the center of the image */
	private short originX;
	
	/** The one-based y-origin of the image data.  If all x, y, and z are zero,
	 * the origin is taken to be the center of the image */
	private short originY;
	
	/** The one-based z-origin of the image data.  If all x, y, and z are zero,
	 * the origin is taken to be the center of the image */
	private short originZ;

	/** Up to 8 characters naming the display units */
	private byte[] calUnits;
	
	/** Up to 24 characters naming the auxiliary files */
	private byte[] auxFile;
	
	/** Slice orientation code (0 to 5) */
	private byte orient;
	
	/** The machine/program that created the file */
	private byte[] generated;
	
	/** Up to 4 characters naming the voxel units - mm, met, or mic */
	private byte[] voxUnits;
	
	/** Up to 80 characters generally describing the data set */
	private byte[] description;
	
	/** Up to 10 characters naming the scan number */
	private byte[] scanNum;
	
	/** Up to 10 characters naming the patient */
	private byte[] patientID;
	
	/** Up to 10 characters naming the experiment date */
	private byte[] expDate;
	
	/** Up to 10 characters naming the experiment time */
	private byte[] expTime;
	
	/* pixDim[1] through pixDim[3] hold the voxel size along x, y, and z,
	 * pixDim[4] holds the time interval between frames in 4D data sets */
	private float[] pixDim = new float[8];
	
	/** The byte offset to the start of pixel data in the data file */
	private float voxOffset;
	
	/** Maximum of the display range */
	private float calMax;
	
	/** Minimum of the display range */
	private float calMin;
	
	/** Generally expected to be zero */
	private int compressed;
	
	/** Generally expected to be zero */
	private int verified;
	
	/** Views field of the header */
	private int views;
	
	/** Generally expected to be zero */
	private int volsAdded;
	
	/** Generally expected to be zero */
	private int startField;
	
	/** Generally expected to be zero */
	private int fieldSkip;
	
	/** The observed maximum, stored in the header as an integer */
	private int omax;
	
	/** The observed minimum, stored in the header as an integer */
	private int omin;
	
	/** The stored maximum, kept in the header as an integer */
	private int smax;
	
	/** The stored minimum, kept in the header as an integer */
	private int smin;
	
	/** Global maximum voxel value */
	private int globalMax;
	
	/** Global minimum voxel value */
	private int globalMin;
	
	/* Variables used for reading (and handling) AVW-formatted files*/	
	
	/** Flag to indicate whether or not to read information in the header file
	 * in a little- or big-endian fashion */
	private boolean isLittleEndian;
	
	/** Flag to indicate whether or not the header and image files are gzip compressed */
	private boolean isCompressedFile;
	
	/* The following are constants used to specify which data type the image
	 * is associated with */
	/** No data type specified */
	public static final int DT_NONE = 0;
	/** Catch-all value for data types we do not know how to handle yet */
	public static final int DT_UNKNOWN = 0;
	/** Means the value of an element is either 0 or 1 */
	public static final int DT_BINARY = 1;
	/** Unsigned data type with 1 byte per element */
	public static final int DT_UNSIGNED_CHAR = 2;
	/** Signed data type with 2 bytes per element */
	public static final int DT_SIGNED_SHORT = 4;
	/** Signed data type with 4 bytes per element */
	public static final int DT_SIGNED_INT = 8;
	/** Single precision floating point with 4 bytes per element */
	public static final int DT_FLOAT = 16;
	/** Complex single precision floating point (8 bytes per element) */
	public static final int DT_COMPLEX = 32;
	/** Double precision floating point (8 bytes per element) */
	public static final int DT_DOUBLE = 64;
	/** 24-bit RGB data type with 3 unsigned (each color is stored as a byte) */
	public static final int DT_RGB = 128;
	/** All data types */
	public static final int DT_ALL = 255;

	/** Number of bytes in an AVW header file */
	public static final int HEADER_FILE_SIZE = 348;
	
	/** Value to which the DIM[] parameter, DIM[0] is set by default */
	public static final int DEFAULT_NUM_DIMS = 4;

	/** Value written to the extents field of the header */
	public static final int EXTENTS_CODE = 16384;

	/** Value written to the session error field of the header */
	public static final short SESSION_ERROR_CODE = 0;

	/** Header type code written to the regular field of the header */
	public static final byte REGULAR = 'r';
	
	/** Value written to the hkey field of the header */
	public static final byte HKEY = 0;	
	
	/* The following variables are constants used to identify the spatial units,
	 * which get placed into the voxUnits[] variable */ 
	/** Spatial units are expressed in millimeters */
	public static final byte[] SPATIAL_UNITS_MM = { 'm', 'm', ' ', 0 };
	
	/** Spatial units are expressed in meters */
	public static final byte[] SPATIAL_UNITS_METER = { 'm', 'e', 't', 0 };
	
	/** Spatial units are expressed in micrometers (aka microns) */
	public static final byte[] SPATIAL_UNITS_MICRON = { 'm', 'i', 'c', 0 };
	
	/** String portion of the AVW units */
	public static final String SPATIAL_UNITS_MM_STRING = "mm";
	public static final String SPATIAL_UNITS_METER_STRING = "met";
	public static final String SPATIAL_UNITS_MICRON_STRING = "mic";

	/** Only extension typically associated with this header file format */
	public static final String PREFERRED_EXTENSION = "hdr";	
	
	
	/**
	 * Constructor
	 */
	public AVW()
	{
		// most parameters are set in their declaration statements above
	}
	
	/**
	 * Makes a deep copy of this object and returns it
	 * @return cloned version of this object
	 */
	public Object clone()
	{
		// Each array gets its own copy, so changing an array in the clone leaves the original
		// untouched.
		AVW cloned = new AVW();
		
		if( dim != null )
		{
			cloned.dim = new short[dim.length];
			for( int i = 0; i < dim.length; i++ )
				cloned.dim[i] = dim[i];
		}
		
		cloned.bitPix = bitPix;
		cloned.dataType = dataType;
		cloned.originX = originX;
		cloned.originY = originY;
		cloned.originZ = originZ;
		
		if( calUnits != null )
		{
			cloned.calUnits = new byte[calUnits.length];
			for( int i = 0; i < calUnits.length; i++ )
				cloned.calUnits[i] = calUnits[i];
		}
		
		if( auxFile != null )
		{
			cloned.auxFile = new byte[auxFile.length];
			for( int i = 0; i < auxFile.length; i++ )
				cloned.auxFile[i] = auxFile[i];
		}
		
		cloned.orient = orient;
		
		if( generated != null )
		{
			cloned.generated = new byte[generated.length];
			for( int i = 0; i < generated.length; i++ )
				cloned.generated[i] = generated[i];
		}
		
		if( voxUnits != null )
		{
			cloned.voxUnits = new byte[voxUnits.length];
			for( int i = 0; i < voxUnits.length; i++ )
				cloned.voxUnits[i] = voxUnits[i];
		}
		
		if( description != null )
		{
			cloned.description = new byte[description.length];
			for( int i = 0; i < description.length; i++ )
				cloned.description[i] = description[i];
		}
		
		if( scanNum != null )
		{
			cloned.scanNum = new byte[scanNum.length];
			for( int i = 0; i < scanNum.length; i++ )
				cloned.scanNum[i] = scanNum[i];
		}		
		
		if( patientID != null )
		{
			cloned.patientID = new byte[patientID.length];
			for( int i = 0; i < patientID.length; i++ )
				cloned.patientID[i] = patientID[i];
		}
		
		if( expDate != null )
		{
			cloned.expDate = new byte[expDate.length];
			for( int i = 0; i < expDate.length; i++ )
				cloned.expDate[i] = expDate[i];
		}
		
		if( expTime != null )
		{
			cloned.expTime = new byte[expTime.length];
			for( int i = 0; i < expTime.length; i++ )
				cloned.expTime[i] = expTime[i];
		}
		
		if( pixDim != null )
		{
			cloned.pixDim = new float[pixDim.length];
			for( int i = 0; i < pixDim.length; i++ )
				cloned.pixDim[i] = pixDim[i];
		}
		
		cloned.voxOffset = voxOffset;
		cloned.calMax = calMax;
		cloned.calMin = calMin;
		cloned.compressed = compressed;
		cloned.verified = verified;
		cloned.views = views;
		cloned.volsAdded = volsAdded;
		cloned.startField = startField;
		cloned.fieldSkip = fieldSkip;
		cloned.omax = omax;
		cloned.omin = omin;
		cloned.smax = smax;
		cloned.smin = smin;
		cloned.globalMax = globalMax;
		cloned.globalMin = globalMin;
		
		cloned.isLittleEndian = isLittleEndian;
		cloned.isCompressedFile = isCompressedFile;
		cloned.headerFile = headerFile;
		
		return cloned;
	}
	
	/**
	 * Constructor which creates a legacy AVW header from a NIFTI header
	 * @param nifti NIFTI header object that we wish to replicate
	 */
	public AVW( NIFTI nifti )
	{
		this();
		
		// All eight entries are copied, including dim[0] and pixDim[0].
		for( int i = 0; i < 8; i++ )
		{
			dim[i] = nifti.getDim( i );
			pixDim[i] = nifti.getPixDim( i );
		}
		
		bitPix = nifti.getBitPix();
		dataType = nifti.getDataType();
		auxFile = nifti.getAuxFile();
		description = nifti.getDescription();
		voxOffset = nifti.getVoxOffset();
		calMax = nifti.getCalMax();
		calMin = nifti.getCalMin();
		
		String orientationString;
		Coordinate voxelCoordinate = new Coordinate();
		if( nifti.getQFormCode() > 0 )
		{
			orientationString = nifti.getOrientation( voxelCoordinate );
			// The zero-based voxel origin is truncated to short and stored one-based by
			// updateOrigin.
			updateOrigin( (short)voxelCoordinate.xDbl, (short)voxelCoordinate.yDbl, (short)voxelCoordinate.zDbl );
		}
		else
		{
			// Without a qform the origin stays zero, which getOrigin reads as the image centre.
			orientationString = Orientation.getDefaultOrientation( "NIFTI" );
		}
		// Runs after pixDim is filled, because updateOrientation negates voxel sizes in place.
		updateOrientation( orientationString );
		
		// the lowest three bits of the NIFTI units hold the spatial units
		if( ( nifti.getUnits() & 7 ) == 2 )
		{
			// Code 2 is millimeters, 1 meters and 3 microns; any other code leaves voxUnits unset.
			voxUnits = SPATIAL_UNITS_MM;
		}
		else if( ( nifti.getUnits() & 7 ) == 1 )
		{
			voxUnits = SPATIAL_UNITS_METER;
		}
		else if( ( nifti.getUnits() & 7 ) == 3 )
		{
			voxUnits = SPATIAL_UNITS_MICRON;
		}
	}
	
	/**
	 * Constructor which creates a legacy AVW header from a NEMA object
	 * @param nema NEMA object that we wish to replicate
	 */
	public AVW( NEMA nema )
	{
		this();
		
		// Counts are cast to short and wrap above 32767.
		dim[1] = (short)nema.getCols();
		dim[2] = (short)nema.getRows();
		dim[3] = (short)nema.getSlices();
		dim[4] = (short)nema.getTimepoints();
		
		pixDim[1] = (float)nema.getColVec();
		pixDim[2] = (float)nema.getRowVec();
		pixDim[3] = (float)nema.getSliceVec();
		pixDim[4] = (float)nema.getTR();
		
		String orientationString = nema.getOrientationString();
		if( !Orientation.isValidOrientationString( orientationString ) )
		{
			orientationString = Orientation.getDefaultOrientation( AVW.class.getSimpleName() );
		}
		// As in the NIFTI constructor, this runs after pixDim is set because it negates voxel
		// sizes in place.
		updateOrientation( orientationString );
		
		if( nema.allOffsetsSet() )
		{
			// the absolute value of the voxel dimension is used when converting
			// from millimeters to voxels
			updateOrigin( (short)( nema.getOffsetX() / Math.abs( nema.getColVec() ) ),
					(short)( nema.getOffsetY() / Math.abs( nema.getRowVec() ) ),
					(short)( nema.getOffsetZ() / Math.abs( nema.getSliceVec() ) ) );
		}
		bitPix = (short)( nema.getNumBytesPerVoxel() * 8 );
		voxOffset = (float)nema.getImageOffset();
		globalMin = (int)nema.getImageMin();
		globalMax = (int)nema.getImageMax();
		calMin = (float)nema.getDisplayMin();
		calMax = (float)nema.getDisplayMax();
		
		// The unit string is searched in this order and the first match wins; with no match
		// voxUnits stays unset.
		if( nema.getSpatialUnits().indexOf( VoxelDimensions.UNIT_STRING[2] ) != -1 )
		{
			voxUnits = SPATIAL_UNITS_MM;
		}
		else if( nema.getSpatialUnits().indexOf( VoxelDimensions.UNIT_STRING[3] ) != -1 )
		{
			voxUnits = SPATIAL_UNITS_MICRON;
		}
		else if( nema.getSpatialUnits().indexOf( VoxelDimensions.UNIT_STRING[1] ) != -1 )
		{
			voxUnits = SPATIAL_UNITS_METER;
		}
		
		// get descriptive data
		if( nema.getPatientName() != null )
		{
			// Patient name and number are cut to their first 10 bytes and zero-filled when
			// shorter.
			patientID = new byte[10];
			byte[] bytePatientName = nema.getPatientName().getBytes();
			for( int i = 0; i < bytePatientName.length && i < 10; i++ )
			{
				patientID[i] = bytePatientName[i];
			}
		}

		if( nema.getPatientNumber() != null )
		{
			scanNum = new byte[10];
			byte[] byteScanNum = nema.getPatientNumber().getBytes();
			for( int i = 0; i < byteScanNum.length && i < 10; i++ )
			{
				scanNum[i] = byteScanNum[i];
			}
		}
		
		if( nema.getScanDate() != null )
		{
			expDate = new byte[10];
			byte[] byteDate = nema.getScanDate().getBytes();
			for( int i = 0; i < byteDate.length && i < 10; i++ )
			{
				expDate[i] = byteDate[i];
			}
			
			if( nema.getScanDate().length() > 10 )
			{
				expTime = new byte[10];
				byte[] byteTime = nema.getScanDate().substring( 10 ).getBytes();
				for( int i = 0; i < byteTime.length && i < 10; i++ )
				{
					expTime[i] = byteTime[i];
				}
			}
		}
		
		// Also stores the image byte order, which writeHeader then uses for the header itself.
		updateDataType( nema.getNumBytesPerVoxel(), nema.getByteType(), nema.isLittleEndian() );
	}
	
	/**
	 * Changes the values for originX, originY, and originZ member variables
	 * @param nx new (zero-based) x origin, stored one-based
	 * @param ny new (zero-based) y origin, stored one-based
	 * @param nz new (zero-based) z origin, stored one-based
	 */
	public void updateOrigin( short nx, short ny, short nz )
	{
		// Stored values are one-based so that zero stays free to mean unset; a zero-based 0 is
		// stored as 1. The short cast wraps, so 32767 becomes -32768.
		originX = (short)( nx + 1 );
		originY = (short)( ny + 1 );
		originZ = (short)( nz + 1 );
	}
	
	/**
	 * Changes the dimensions of the image
	 * @param nx Number of voxels (image columns) in the x direction
	 * @param ny Number of voxels (image rows) in the y direction
	 * @param nz Number of voxels (image slices) in the z direction
	 * @param nt Number of time points in the time series
	 */
	public void updateDims4D( short nx, short ny, short nz, short nt )
	{
		// dim[0] is always set to 4, even when nt is 1.
		dim[0] = (short)DEFAULT_NUM_DIMS;
		dim[1] = nx;
		dim[2] = ny;
		dim[3] = nz;
		dim[4] = nt;
	}
	
	/**
	 * Changes the dimensions of each voxel in the image
	 * @param nx Size of voxel in x dimension
	 * @param ny Size of voxel in y dimension
	 * @param nz Size of voxel in z dimension
	 * @param nt Size of voxel in t dimension
	 */
	public void updatePixDims4D( float nx, float ny, float nz, float nt )
	{
		pixDim[1] = nx;
		pixDim[2] = ny;
		pixDim[3] = nz;
		pixDim[4] = nt;
	}
	
	/**
	 * Changes the display range for the header
	 * @param ndx new maximum of the display range
	 * @param ndm new minimum of the display range
	 */
	public void updateDisplayRange( float ndx, float ndm )
	{
		// The maximum comes first in the argument list and the minimum second.
		calMin = ndm;
		calMax = ndx;
	}

	/**
	 * Changes the maxima and minima for the header
	 * @param ndx new maximum voxel value in the image
	 * @param ndm new minimum voxel value in the image
	 */
	public void updateMaxMin( int ndx, int ndm )
	{
		globalMin = ndm;
		globalMax = ndx; 		
	}
	
	/**
	 * Updates the values in the data type flag fields
	 * @param numBytesPerVoxel number of bytes per voxel
	 * @param byteType type of byte (signed/unsigned/real "byte units")
	 * @param isLittleEndian true if the data is little endian
	 */
	public void updateDataType( int numBytesPerVoxel, String byteType, boolean isLittleEndian )
	{
		// Only these five size and type pairs are recognized; byteType must not be null. The type
		// codes are those getByteTypeValue returns, so a recognized type survives the round trip.
		if( ( numBytesPerVoxel == 1 ) && byteType.equals( ImageType.getByteTypeString( 3 ) ) )
		{
			this.dataType = DT_UNSIGNED_CHAR;
		}
		else if( ( numBytesPerVoxel == 2 ) && byteType.equals( ImageType.getByteTypeString( 2 ) ) )
		{
			this.dataType = DT_SIGNED_SHORT;
		}
		else if( ( numBytesPerVoxel == 4 ) && byteType.equals( ImageType.getByteTypeString( 2 ) ) )
		{
			this.dataType = DT_SIGNED_INT;
		}
		else if( ( numBytesPerVoxel == 4 ) && byteType.equals( ImageType.getByteTypeString( 4 ) ) )
		{
			this.dataType = DT_FLOAT;
		}
		else if( ( numBytesPerVoxel == 8 ) && byteType.equals( ImageType.getByteTypeString( 4 ) ) )
		{
			this.dataType = DT_DOUBLE;
		}
		else
		{
			// Any other pair, such as 2-byte unsigned, is recorded as DT_UNKNOWN, yet bitPix and
			// the byte order are still set below.
			this.dataType = DT_UNKNOWN;
		}
		
		// bitPix is always the byte count times 8, so 2 bytes give 16.
		this.bitPix = (short)( numBytesPerVoxel * 8 );
		
		// This flag also sets the byte order writeHeader uses for the header.
		this.isLittleEndian = isLittleEndian;
	}
	
	/**
	 * Changes the voxel units based on spatial units
	 * @param spatialUnits spatial units of image - voxels
	 */
	public void updateVoxUnits( int spatialUnits )
	{
		if( spatialUnits == 2 )
		{
			// Each string is padded to the 4-byte voxel unit field: "mm" plus two spaces, "met" or
			// "mic" plus one. Codes match getVoxelDimensions (1 meters, 2 millimeters, 3 microns),
			// and any other code leaves voxUnits unchanged.
			this.voxUnits = new String( SPATIAL_UNITS_MM_STRING + "  " ).getBytes();
		}
		else if( spatialUnits == 1 )
		{
			this.voxUnits = new String( SPATIAL_UNITS_METER_STRING + " " ).getBytes();
		}
		else if( spatialUnits == 3 )
		{
			this.voxUnits = new String( SPATIAL_UNITS_MICRON_STRING + " " ).getBytes();
		}
	}
	
	
	/**
	 * Validates an orientation string
	 * @param orient six character orientation code we want to validate
	 * @return validated orientation code
	 */
	public static String validateOrientation( String orient )
	{
		char[] letters = orient.toCharArray();
		// Only the three axis orders listed are rewritten. Each swaps the first two axes together
		// with sign characters 3 and 4, so "YXZ-++" becomes "XYZ+-+". The input must have at least
		// six characters whenever one of these orders appears in it.
		if( orient.indexOf( "YXZ" ) != -1 ) 
		{	
			return "XYZ" + letters[4] + letters[3] + letters[5];
		}
		else if( orient.indexOf( "ZXY" ) != -1 )
		{
			return "XZY" + letters[4] + letters[3] + letters[5];
		}
		else if( orient.indexOf( "ZYX" ) != -1 )
		{
			return "YZX" + letters[4] + letters[3] + letters[5];
		}
		else
		{
			return orient;
		}
	}
	
	/**
	 * Changes the orientation to the specified orientation code
	 * @param orient Orientation string which we want to set the orientation to
	 */
	public void updateOrientation( String orient )
	{
		boolean[] toFlip = new boolean[3];
		// The converter fills toFlip and returns -1 for a string it cannot map.
		this.orient = (byte)Orientation.convertNEMAtoAVW( orient, toFlip );
		
		// check orientation validity and set accordingly
		if( this.orient != -1 )
		{
			// Each axis whose flag stays false has its voxel size negated in place. pixDim must
			// therefore be set before this call, and a second call on the same header negates
			// those sizes back.
			if( toFlip[0] == false ) // negate the x voxel dimension
			{
				pixDim[1] *= -1;
			}			
			if( toFlip[1] == false ) // negate the y voxel dimension
			{
				pixDim[2] *= -1;
			}
			if( toFlip[2] == false ) // negate the z voxel dimension
			{
				pixDim[3] *= -1;
			}
		}
		else
		{
			// An unmappable string falls back to orient 0 and leaves pixDim untouched.
			this.orient = 0;	// set to known default
		}
	}
	
	/**
	 * Gets the image orientation
	 * @param withSigns determine whether to apply the signs of the voxel dimensions
	 * @return Orientation string, or null if the orient code is unknown
	 */
	public String getOrientation( boolean withSigns )
	{
		String ret = null;
		
		if ( orient == 0 )
		{
			ret = "XYZ+++";
		}
		else if ( orient == 1 )
		{
			ret = "XZY+++";
		}
		else if ( orient == 2 )
		{
			ret = "YZX+++";
		}
		else if ( orient == 3 ) 
		{			
			ret = "XYZ+-+";
		}
		else if ( orient == 4 ) 
		{
			ret = "XZY+-+";
		} 
		else if ( orient == 5 ) 
		{
			ret = "YZX+-+";
		}		
		else 
		{
			// Codes outside 0 to 5 yield null, even when withSigns is true.
			return null;
		}
		
		// Each negative voxel size inverts that axis's sign character, undoing the negation made
		// by updateOrientation. Orient 3 gives "XYZ+-+", and with pixDim[2] negative the result is
		// "XYZ+++".
		if( withSigns == true )
		{
			char[] tmp = ret.toCharArray();
			if( pixDim[1] < 0.0 ) // the pixel dimension for the x-axis is negative
			{
				if( tmp[3] == '-' )
				{
					tmp[3] = '+';
				}
				else
				{
					tmp[3] = '-';
				}
			}
			if( pixDim[2] < 0.0 ) // the pixel dimension for the y-axis is negative
			{
				if( tmp[4] == '-' )
				{
					tmp[4] = '+';
				}
				else
				{
					tmp[4] = '-';
				}
			}					
			if( pixDim[3] < 0.0 ) // the pixel dimension for the z-axis is negative
			{
				if( tmp[5] == '-' )
				{
					tmp[5] = '+';
				}
				else
				{
					tmp[5] = '-';
				}
			}				
			ret = new String( tmp );
		}
		return ret;
	}
	
	
	/**
	 * @param index The image dimension element in this array that is to be set
	 * @param value The value to which the dim[] element at index is set
	 */
	public void setDim( int index, short value )
	{
		// The index must be 0 to 7.
		dim[index] = value;
	}
	
	/**
	 * @param index The image dimension element to return
	 * @return The value of the dim[] element at index
	 */
	public short getDim( int index )
	{
		return dim[index];
	}
	
	/**
	 * @param value The new units
	 */
	public void setCalUnits( byte value[] )
	{
		calUnits = value;
	}
	
	/**
	 * @return The current calUnits value
	 */
	public byte[] getCalUnits()
	{
		return calUnits;
	}
	
	/**
	 * @param value The value of bitPix
	 */
	public void setBitPix( short value )
	{
		bitPix = value;
	}
	
	/**
	 * @return The value of bitPix
	 */
	public short getBitPix()
	{
		return bitPix;
	}
	
	
	/**
	 * @param index The pixel dimension that is to be set
	 * @param value The value of index
	 */
	public void setPixDim( int index, float value )
	{
		pixDim[index] = value;
	}
	
	/**
	 * @param index The pixel dimension to return
	 * @return The value of the pixDim[] element at index
	 */
	public float getPixDim( int index )
	{
		return pixDim[index];
	}
	
	/**
	 * @param value The value of compressed
	 */
	public void setCompressed( int value )
	{
		compressed = value;
	}
	
	/**
	 * @return currently assigned value of the compressed field
	 */
	public int getCompressed()
	{
		return compressed;
	}
	
	/**
	 * @param newIsCompressedFile Whether or not the header and image files are compressed
	 */
	public void setCompressedFileState( boolean newIsCompressedFile )
	{
		isCompressedFile = newIsCompressedFile;
	}
	
	/**
	 * @return true if the header and image files are compressed
	 */
	public boolean isCompressedFile()
	{
		return isCompressedFile;
	}
	
	/**
	 * @param value The value of verified
	 */
	public void setVerified( int value )
	{
		verified = value;
	}
	
	/**
	 * @return currently assigned value of the verified field
	 */
	public int getVerified()
	{
		return verified;
	}
	
	/**
	 * @param value The new auxiliary files
	 */
	public void setAuxFile( byte value[] )
	{
		auxFile = value;
	}
	
	/**
	 * @return The current auxFile value
	 */
	public byte[] getAuxFile()
	{
		return auxFile;
	}
	
	/**
	 * @param value The value of orient
	 */
	public void setOrient( byte value )
	{
		orient = value;
	}
	
	/**
	 * @return The value of orient
	 */
	public byte getOrient()
	{
		return orient;
	}
	
	/**
	 * @param value The value of generated
	 */
	public void setGenerated( byte value[] )
	{
		generated = value;
	}
	
	/**
	 * @return The value of generated
	 */
	public byte[] getGenerated()
	{
		return generated;
	}
	
	/**
	 * @param value The value of views
	 */
	public void setViews( int value )
	{
		views = value;
	}
	
	/**
	 * @return The value of views
	 */
	public int getViews()
	{
		return views;
	}
	
	/**
	 * @param value The value of volsAdded
	 */
	public void setVolsAdded( int value )
	{
		volsAdded = value;
	}
	
	/**
	 * @return volsAdded value
	 */
	public int getVolsAdded()
	{
		return volsAdded;
	}
	
	/**
	 * @param value The value of startField
	 */
	public void setStartField( int value )
	{
		startField = value;
	}
	
	/**
	 * @return startField value
	 */
	public int getStartField()
	{
		return startField;
	}
	
	/**
	 * @param value The value of fieldSkip
	 */
	public void setFieldSkip( int value )
	{
		fieldSkip = value;
	}
	
	/**
	 * @return fieldSkip value
	 */
	public int getFieldSkip()
	{
		return fieldSkip;
	}
	
	/**
	 * @param value Observed maximum
	 */
	public void setOmax( int value )
	{
		omax = value;
	}
	
	/**
	 * @return OMax
	 */
	public int getOmax()
	{
		return omax;
	}
	
	/**
	 * @param value Observed minimum
	 */
	public void setOmin( int value )
	{
		omin = value;
	}
	
	/**
	 * @return omin
	 */
	public int getOmin()
	{
		return omin;
	}
	
	/**
	 * @param value Stored maximum
	 */
	public void setSmax( int value )
	{
		smax = value;
	}
	
	/**
	 * @return smax
	 */
	public int getSmax()
	{
		return smax;
	}
	
	/**
	 * @param value Stored minimum
	 */
	public void setSmin( int value )
	{
		smin = value;
	}
	
	/**
	 * @return smin
	 */
	public int getSmin()
	{
		return smin;
	}
	
	/**
	 * @param value The value of voxUnits
	 */
	public void setVoxUnits( byte value[] )
	{
		voxUnits = value;
	}
	
	/**
	 * @return The value of voxUnits
	 */
	public byte[] getVoxUnits()
	{
		return voxUnits;
	}
	
	/**
	 * @param value The value of dataType
	 */
	public void setDataType( short value )
	{
		dataType = value;
	}
	
	/**
	 * @return The value of dataType
	 */
	public short getDataType()
	{
		return dataType;
	}
	
	/**
	 * @param value The value of voxOffset
	 */
	public void setVoxOffset( float value )
	{
		voxOffset = value;
	}
	
	/**
	 * @return The value of voxOffset
	 */
	public float getVoxOffset()
	{
		return voxOffset;
	}
	
	/**
	 * @param value The value of calMax
	 */
	public void setCalMax( float value )
	{
		calMax = value;
	}
	
	/**
	 * @return The value of calMax
	 */
	public float getCalMax()
	{
		return calMax;
	}
	
	/**
	 * @param value The value of calMin
	 */
	public void setCalMin( float value )
	{
		calMin = value;
	}
	
	/**
	 * @return The value of calMin
	 */
	public float getCalMin()
	{
		return calMin;
	}
	
	/**
	 * @param value The value of globalMax
	 */
	public void setGlobalMax( int value )
	{
		globalMax = value;
	}
	
	/**
	 * @return The value of globalMax
	 */
	public int getGlobalMax()
	{
		return globalMax;
	}
	
	/**
	 * @param value The value of globalMin
	 */
	public void setGlobalMin( int value )
	{
		globalMin = value;
	}
	
	/**
	 * @return The value of globalMin
	 */
	public int getGlobalMin()
	{
		return globalMin;
	}

	/**
	 * @param value The value of description
	 */
	public void setDescription( byte value[] )
	{
		description = value;
	}
	
	/**
	 * @param value The value of description
	 */
	public void setDescription( String value )
	{
		description = value.getBytes();
	}
	
	/**
	 * @return The value of description
	 */
	public byte[] getDescription()
	{
		return description;
	}
	
	/**
	 * @param newOX The value of originX
	 */
	public void setOriginX( short newOX )
	{
		originX = newOX;
	}
	
	/**
	 * @return The value of originX
	 */
	public short getOriginX()
	{
		return originX;
	}
	
	/**
	 * @param newOY The value of originY
	 */
	public void setOriginY( short newOY )
	{
		originY = newOY;
	}
	
	/**
	 * @return The value of originY
	 */
	public short getOriginY()
	{
		return originY;
	}
	
	/**
	 * @param newOZ The value of originZ
	 */
	public void setOriginZ( short newOZ )
	{
		originZ = newOZ;
	}
	
	/**
	 * @return The value of originZ
	 */
	public short getOriginZ()
	{
		return originZ;
	}
	
	/**
	 * @param value The value of scanNum
	 */
	public void setScanNum( byte value[] )
	{
		scanNum = value;
	}
	
	/**
	 * @return The value of scanNum
	 */
	public byte[] getScanNum()
	{
		return scanNum;
	}
	
	/**
	 * @param value The value of patientID
	 */
	public void setPatientID( byte value[] )
	{
		patientID = value;
	}
	
	/**
	 * @return The value of patientID
	 */
	
	public byte[] getPatientID()
	{
		return patientID;
	}
	
	/**
	 * @param value The value of expTime
	 */
	public void setExpTime( byte value[] )
	{
		expTime = value;
	}
	
	/**
	 * @return The value of expTime
	 */
	public byte[] getExpTime()
	{
		return expTime;
	}
	
	/**
	 * @param value The value of expDate
	 */
	public void setExpDate( byte value[] )
	{
		expDate = value;
	}
	
	/**
	 * @return The value of expDate
	 */
	public byte[] getExpDate()
	{
		return expDate;
	}
	
	
	/**
	 * @return the number of bytes per voxel contained in the datatype field 
	 * of the header file (this is equal to bitPix value divided by 8 unless 
	 * the dataType is specialized)
	 */
	public int getNumBytesPerVoxel()
	{
		if( dataType == DT_UNSIGNED_CHAR )
		{
			return 1;
		}
		else if( dataType == DT_SIGNED_SHORT )
		{
			return 2;
		}
		else if( dataType == DT_SIGNED_INT )
		{
			return 4;
		}
		else if( dataType == DT_FLOAT )
		{
			return 4;
		}
		else if( dataType == DT_COMPLEX )
		{
			return 8;
		}
		else if( dataType == DT_DOUBLE )
		{
			return 8;
		}
		else if( dataType == DT_RGB )
		{
			return 3;
		}
		else
		{
			// Other codes fall back to bitPix / 8 with integer division, so DT_BINARY with bitPix
			// 1 gives 0 bytes.
			return (int)( bitPix / 8 );
		}
	}
		
	/**
	 * @return the ImageType byte type code for the data type of this header
	 */
	public int getByteTypeValue()
	{
		// The data type code decides first, and the global range is consulted only for codes not
		// listed. The values match those updateDataType accepts: 3 for DT_UNSIGNED_CHAR, 2 for the
		// signed integers, 4 for DT_FLOAT and DT_DOUBLE.
		if( dataType == DT_BINARY )
		{
			return 1;
		}
		else if( dataType == DT_UNSIGNED_CHAR )
		{
			return 3;
		}
		else if( dataType == DT_SIGNED_SHORT )
		{
			return 2;
		}
		else if( dataType == DT_SIGNED_INT )
		{
			return 2;
		}
		else if( dataType == DT_FLOAT )
		{
			return 4;
		}
		else if( dataType == DT_COMPLEX )
		{
			return 5;
		}
		else if( dataType == DT_DOUBLE )
		{
			return 4;
		}
		else if( dataType == DT_RGB )
		{
			return 6;
		}
		else if( ( globalMax == ( 127 + Math.abs( -128 ) ) ) && ( globalMin == 0 ) )
		{
			// A global range of 0 to 255 (127 + 128) is read as the full unsigned 8-bit range.
			return 3;
		}
		else if( ( globalMax == 127 ) && ( globalMin == -128 ) )
		{
			return 2;
		}
		else if( ( globalMax == ( 32767 + Math.abs( -32768 ) ) ) && ( globalMin == 0 ) )
		{
			// Likewise, 0 to 65535 is read as the full unsigned 16-bit range.
			return 3;
		}
		else if( ( globalMax == 32767 ) && ( globalMin == -32768 ) )
		{
			return 2;
		}
		else if( ( globalMax == ( 2147483647 + Math.abs( -2147483648 ) ) ) && ( globalMin == 0 ) )
		{
			return 3;
		}
		else if( ( globalMax == 2147483647 ) && ( globalMin == -2147483648 ) )
		{
			return 2;
		}
		else if( bitPix == 32 )
		{
			// since the range does not match anything else, assume it's floating point
			return 4;
		}
		else
		{
			// Zero when neither the code, the range nor a 32-bit width identifies the type.
			return 0;
		}
	}
	
	
	/**
	 * @return true iff isLittleEndian is true
	 */
	public boolean isLittleEndianByteOrder()
	{
		return isLittleEndian;
	}
	
	
	/**
	 * @param newIsLittleEndian sets endian of header file based on passed parameter
	 */
	public void setLittleEndianState( boolean newIsLittleEndian )
	{
		isLittleEndian = newIsLittleEndian;
	}
	
	
	/**
	 * Tests whether or not a byte is equivalent to an ASCII value
	 * @param value number we want to consider in the context of a char
	 * @return character associated with the parameter or a space (if invalid value)
	 */
	public static char getValidChar( byte value )
	{
		// Masking keeps the byte unsigned, so -61 becomes 195 rather than a negative int. Only 32
		// to 126 pass; everything else becomes a space.
		int buffer = value & 255;
		if( ( buffer >= 32 ) && ( buffer < 127 ) )
		{
			return (char)buffer;
		}
		return ' ';
	}
	

	/**
	 * @return a string containing a list of all descriptive data 
	 * (separated by two spaces, and terminated with newline) into one string
	 */
	public String getAllDescriptiveData()
	{
		String temp = "";
		temp += new String( Utilities.convertToPrintableASCII( description ) ) + "  ";
		temp += new String( Utilities.convertToPrintableASCII( scanNum ) ) + "  ";
		temp += new String( Utilities.convertToPrintableASCII( patientID ) ) + "  ";
		temp += new String( Utilities.convertToPrintableASCII( expDate ) ) + "  ";
		temp += new String( Utilities.convertToPrintableASCII( expTime ) ) + "\n";
		return temp;
	}
	
	/**
	 * @return a string containing the scan number and patient ID (each preceded by two spaces)
	 */
	public String getImageID()
	{
		String temp = "";
		// The string starts with two spaces after an empty placeholder.
		temp += "" + "  ";
		temp += new String( Utilities.convertToPrintableASCII( scanNum ) ) + "  ";
		temp += new String( Utilities.convertToPrintableASCII( patientID ) );
		return temp;
	}
		
	/**
	 * @return a string containing the experiment date and time (each preceded by two spaces)
	 */
	public String getImageTime()
	{
		String temp = "";
		temp += "" + "  ";
		temp += new String( Utilities.convertToPrintableASCII( expDate ) ) + "  ";
		temp += new String( Utilities.convertToPrintableASCII( expTime ) );
		return temp;
	}
	
	/**
	 * @return a string containing the description of the image
	 */
	public String getImageDescriptionString()
	{
		return new String( Utilities.convertToPrintableASCII( description ) );
	}
		
	/** 
	 * Reads the header file specified by this object (from 348 bytes)
	 * @param file the header file
	 * @param imageFile the image file
	 * @throws Exception if problems are encountered during the process of reading the file
	 */	
	public void readHeader( File file, File imageFile ) throws Exception
	{
		readHeader( file.toURI(), imageFile );
	}
	
	/** 
	 * Reads the header file specified by this object (from 348 bytes)
	 * @param headerFile URI containing information about the location of the file
	 * @param imageFile the image file
	 * @throws Exception if problems are encountered during the process of reading the file
	 */	
	public void readHeader( URI headerFile, File imageFile ) throws Exception
	{
		// isCompressedFile chooses gzip decoding when the stream is opened, so
		// setCompressedFileState must be called before reading a compressed header.
		BufferedInputStream bi = null;
		Exception exceptionToThrow = null;
		ByteBuffer bb = null;
		
		// The location is stored before reading, so getImageFile can still derive the image path
		// when the read fails.
		this.headerFile = headerFile;
		
		// now for the actual reading part of the code		
		try
		{
			// Read avw header
			bi = Utilities.getInputStream( headerFile, isCompressedFile );
			int bytesRead = 0;
			byte[] tmpByte = new byte[HEADER_FILE_SIZE];
						
			// read entire header file into memory before processing
			bytesRead = bi.read( tmpByte );
			// A single read may return fewer than 348 bytes, notably from a gzip stream, so
			// reading goes on until the whole header is in the array.
			while( bytesRead < HEADER_FILE_SIZE )
			{
				bytesRead += bi.read( tmpByte, bytesRead, HEADER_FILE_SIZE-bytesRead );
			}
			// Every field below is read at an absolute offset, so the buffer position never moves
			// and no read depends on an earlier one. The origins start at the odd offset 253;
			// absolute ByteBuffer reads need no alignment. The gaps 112 to 123, 259 to 262 and 313
			// to 315 are never read.
			bb = ByteBuffer.wrap( tmpByte );
			
			// endian test
			if( bb.getInt( 0 ) == HEADER_FILE_SIZE ) // header is big endian
			{
				// The size field at offset 0 always holds 348, so it also marks the byte order. A
				// big-endian file reads back as 348 directly. A little-endian file stores the
				// bytes 5C 01 00 00, reads as 0x5C010000, and gives 348 only after a swap.
				bb.order( ByteOrder.BIG_ENDIAN );
			}
			else // header should be little endian
			{
				if( ByteSwapper.swap( bb.getInt( 0 ) ) == HEADER_FILE_SIZE )
				{
					bb.order( ByteOrder.LITTLE_ENDIAN );
				}
				else
				{
					// If neither byte order yields 348, the data is rejected before any field is
					// parsed. The exception is held and rethrown only after the stream is closed.
					throw( new Exception( "Does not appear to be a valid AVW file: Size field does not equal " + HEADER_FILE_SIZE + "." ) );
				}
			}

			// Records the detected order so that writeHeader later writes the header back in the
			// byte order it was read in.
			setLittleEndianState( bb.order().toString().equals( "LITTLE_ENDIAN" ) );
			
			// dim 40th through 55th bytes
			setDim( 0, bb.getShort( 40 ) );
			setDim( 1, bb.getShort( 42 ) );
			setDim( 2, bb.getShort( 44 ) );
			setDim( 3, bb.getShort( 46 ) );
			setDim( 4, bb.getShort( 48 ) );
			setDim( 5, bb.getShort( 50 ) );
			setDim( 6, bb.getShort( 52 ) );
			setDim( 7, bb.getShort( 54 ) );
			// voxUnits 56th through 59th bytes
			byte voxUnits[] = new byte[4];
			voxUnits[0] = bb.get( 56 );
			voxUnits[1] = bb.get( 57 );
			voxUnits[2] = bb.get( 58 );
			voxUnits[3] = bb.get( 59 );
			setVoxUnits( voxUnits );
			// cal_units 60th through 67th bytes
			byte calUnits[] = new byte[8];
			calUnits[0] = bb.get( 60 );
			calUnits[1] = bb.get( 61 );
			calUnits[2] = bb.get( 62 );
			calUnits[3] = bb.get( 63 );
			calUnits[4] = bb.get( 64 );
			calUnits[5] = bb.get( 65 );
			calUnits[6] = bb.get( 66 );
			calUnits[7] = bb.get( 67 );
			setCalUnits( calUnits );
			// dataType 70th through 71st bytes
			setDataType( bb.getShort( 70 ) );
			// bitPix 72nd through 73rd byte
			setBitPix( bb.getShort( 72 ) );
			// pixDim 76th through 107th byte
			setPixDim( 0, bb.getFloat( 76 ) );
			setPixDim( 1, bb.getFloat( 80 ) );
			setPixDim( 2, bb.getFloat( 84 ) );
			setPixDim( 3, bb.getFloat( 88 ) );
			setPixDim( 4, bb.getFloat( 92 ) );
			setPixDim( 5, bb.getFloat( 96 ) );
			setPixDim( 6, bb.getFloat( 100 ) );
			setPixDim( 7, bb.getFloat( 104 ) );
			// vox_offset 108th through 111th byte
			setVoxOffset( bb.getFloat( 108 ) );
			// calMax 124th through 127th byte
			setCalMax( bb.getFloat( 124 ) );
			// calMin 128th through 131st byte
			setCalMin( bb.getFloat( 128 ) );
			// compressed 132nd through 135th byte
			setCompressed( bb.getInt( 132 ) );
			// verified 136th through 139th byte
			setVerified( bb.getInt( 136 ) );
			// globalMax 140th through 143rd byte
			setGlobalMax( bb.getInt( 140 ) );
			// globalMin 144th through 147th byte
			setGlobalMin( bb.getInt( 144 ) );
			// description 148th through 227th byte
			byte description[] = new byte[80];
			for( int i = 0; i < 80; i++ )
			{
				description[i] = bb.get( 148 + i );
			}
			setDescription( description );
			// auxFile 228th through 251st byte
			byte auxFile[] = new byte[24];
			for( int i = 0; i < 24; i++ )
			{
				auxFile[i] = bb.get( 228 + i );
			}
			setAuxFile( auxFile );
			// orient 252nd byte
			setOrient( bb.get( 252 ) );
			// originX 253rd through 254th bytes
			setOriginX( bb.getShort( 253 ) );
			// originY 255th through 256th bytes
			setOriginY( bb.getShort( 255 ) );
			// originZ 257th through 258th bytes
			setOriginZ( bb.getShort( 257 ) );
			// generated 263rd through 272nd bytes
			byte generated[] = new byte[10];
			for( int i = 0; i < 10; i++ )
			{
				generated[i] = bb.get( 263 + i );
			}
			setGenerated( generated );
			// scanNum 273rd through 282nd bytes
			byte scanNum[] = new byte[10];
			for( int i = 0; i < 10; i++ )
			{
				scanNum[i] = bb.get( 273 + i );
			}
			setScanNum( scanNum );
			// patientID 283rd through 292nd bytes
			byte patientID[] = new byte[10];
			for( int i = 0; i < 10; i++ )
			{
				patientID[i] = bb.get( 283 + i );
			}
			setPatientID( patientID );
			// expDate 293rd through 302nd bytes
			byte expDate[] = new byte[10];
			for( int i = 0; i < 10; i++ )
			{
				expDate[i] = bb.get( 293 + i );
			}
			setExpDate( expDate );
			// expTime 303rd through 312th bytes
			byte expTime[] = new byte[10];
			for( int i = 0; i < 10; i++ )
			{
				expTime[i] = bb.get( 303 + i );
			}
			setExpTime( expTime );
			// views 316th through 319th bytes
			setViews( bb.getInt( 316 ) );
			// volsAdded 320th through 323rd bytes
			setVolsAdded( bb.getInt( 320 ) );
			// startField 324th through 327th bytes
			setStartField( bb.getInt( 324 ) );
			// fieldSkip 328th through 331st bytes
			setFieldSkip( bb.getInt( 328 ) );
			// omax 332nd through 335th bytes
			setOmax( bb.getInt( 332 ) );
			// omin 336th through 339th bytes
			setOmin( bb.getInt( 336 ) );
			// smax 340th through 343rd bytes
			setSmax( bb.getInt( 340 ) );
			// smin 344th through 347th bytes
			setSmin( bb.getInt( 344 ) );
		}
		// we want to catch all the exceptions in one place, close the file,
		// and THEN throw the exception
		catch (Exception e) // catch exception in case of error;
		{
			exceptionToThrow = e;
		}
		finally // make sure the file is closed even in the event of an error
		{
			try
			{
				// If the stream was never opened, bi is null and this call throws. That exception
				// is swallowed, so the original error is the one rethrown.
				bi.close();
			}
			catch (Exception e2)
			{}
		}
		
		// throw any exceptions that we might have caught after the file is closed
		if( exceptionToThrow != null)
		{
			throw( exceptionToThrow );
		}
	}
	
	/**
	 * Gets ImageDimensions from header
	 */
	public ImageDimensions getImageDimensions()
	{
		ImageDimensions imgDims = new ImageDimensions( this.getDim( 1 ),
				this.getDim( 2 ),
				this.getDim( 3 ),
				this.getDim( 4 ) );
		// The float offset is truncated toward zero, so 352.9 becomes 352.
		imgDims.setImageOffset( (int)this.getVoxOffset() );
		
		return imgDims;
	}

	/**
	 * Gets VoxelDimensions from header 
	 */
	public VoxelDimensions getVoxelDimensions( )
	{
		VoxelDimensions voxDims = new VoxelDimensions( this.getPixDim( 1 ),
				this.getPixDim( 2 ),
				this.getPixDim( 3 ),
				this.getPixDim( 4 ) );
		// determine what units the voxel is expressed in and set the matching VoxelDimensions unit code
		String units = ( this.getVoxUnits() == null ) ? "" : new String( this.getVoxUnits() );
		if( units.indexOf( SPATIAL_UNITS_MM_STRING ) != -1 )
		{
			// indexOf tolerates trailing spaces or zero bytes in the field; millimeters are tested
			// first.
			voxDims.setSpatialUnit( 2 );
		}
		else if( units.indexOf( SPATIAL_UNITS_METER_STRING ) != -1 )
		{
			voxDims.setSpatialUnit( 1 );
		}
		else if( units.indexOf( SPATIAL_UNITS_MICRON_STRING ) != -1 )
		{
			voxDims.setSpatialUnit( 3 );
		}
		else
		{
			voxDims.setSpatialUnit( 0 );
		}
		// The header has no time unit, so the temporal unit is always 0.
		voxDims.setTemporalUnit( 0 );
		
		return voxDims;
	}
	
	/**
	 * Gets ImageType from header
	 */
	public ImageType getImageType( )
	{
		// Bits per voxel come from the byte count, not from bitPix, so DT_RGB reports 24 whatever
		// bitPix holds.
		return new ImageType( this.getNumBytesPerVoxel( ), this.getByteTypeValue( ), this.getNumBytesPerVoxel( ) * 8, this.isLittleEndian );
	}

	/**
	 * Gets ImageIntent from header
	 */
	public ImageIntent getImageIntent( )
	{
		// no listing in header file
		return new ImageIntent( );
	}
	
	/**
	 * Gets ImageRange from header
	 */
	public ImageRange getImageRange( )
	{
		ImageRange imgRange = new ImageRange( this.getGlobalMin(), this.getGlobalMax(), this.getCalMin(), this.getCalMax() );
		// A zero z or t dimension counts as one, so a 2D image still gets one scale entry.
		short zDim = this.getDim( 3 );
		short tDim = this.getDim( 4 );
		if( zDim == 0 )
		{
			zDim = 1;
		}
		if( tDim == 0 )
		{
			tDim = 1;
		}
		// AVW does not have this information stored in the header
		imgRange.setGlobalDataScaleSlope( zDim * tDim, 1.0f );
		// Slope 1 and intercept 0 cover every slice of every volume: 60 slices by 10 time points
		// give a count of 600.
		imgRange.setGlobalDataScaleIntercept( zDim * tDim, 0.0f );
		return imgRange;
	}
	
	/**
	 * Gets ImageDescription from header
	 */
	public ImageDescription getImageDescription( )
	{
		return new ImageDescription( new String( Utilities.convertToPrintableASCII( this.getScanNum() ) ),
				new String( Utilities.convertToPrintableASCII( this.getPatientID() ) ),
				new String( Utilities.convertToPrintableASCII( this.getExpTime() ) ),
				new String( Utilities.convertToPrintableASCII( this.getExpDate() ) ),
				new String( Utilities.convertToPrintableASCII( this.getDescription() ) ) );
	}
	
	/**
	 * Gets orientationString from header
	 */
	public String getOrientation()
	{
		return getOrientation( false );
	}
	
	/**
	 * Gets the orientation certainty
	 * @return one point for a valid, non-default orientation plus one point for a set origin
	 */
	public int getOrientationCertainty()
	{
		int orientationCertainty = 0;
		// orientation is 0 to 5
		if( ( this.getOrient() >= 0 ) && ( this.getOrient() < 6 ) )
		{
			// orientation is valid and not simply the default orientation
			if( Orientation.isValidOrientationString( this.getOrientation( true ) ) &&
				!( ( this.getOrient() == 0 ) && ( this.getOrientation( true ).equals( Orientation.getDefaultOrientation( AVW.class.getSimpleName() ) ) ) ) )
			{
				// Orient 0 whose signed string still equals the AVW default earns no point, since
				// an unmappable orientation is also stored as 0.
				orientationCertainty++;
			}						
		}
		// all origin fields are set
		if( ( this.getOriginX() != 0 ) && ( this.getOriginY() != 0 ) && ( this.getOriginZ() != 0 ) )
		{
			// Requires all three fields to be non-zero, which is stricter than the all-zero test
			// getOrigin uses for an unset origin.
			orientationCertainty++;
		}
		return orientationCertainty;
	}
	
	/**
	 * Gets the origin coordinate from the header. If the header origin is set to
	 * zeros, it is assumed to be at the center of the image. Otherwise one is
	 * subtracted from each field (to put the origin in zero-based coordinates).
	 */
	public Coordinate getOrigin()
	{
		Coordinate ret = new Coordinate( this.getOriginX(), this.getOriginY(), this.getOriginZ() );
		// Zero in all three fields means the origin is unset. A single zero field is still treated
		// as one-based and becomes -1 below.
		if( ret.isAllZeros() )
		{
			// Integer division puts the centre at the lower middle voxel: dims 256 x 256 x 61 give
			// (128, 128, 30).
			ret.setValues( this.getDim( 1 ) / 2, this.getDim( 2 ) / 2, this.getDim( 3 ) / 2 );
		}
		else
		{
			// Undoes the +1 from updateOrigin: stored (129, 129, 31) gives zero-based (128, 128,
			// 30).
			ret.setValues( this.getOriginX() - 1, this.getOriginY() - 1, this.getOriginZ() - 1 );
		}
		return ret;
	}
	
	/**
	 * Gets image file from corresponding header file
	 * @return URI of image file corresponding with the header
	 */
	public URI getImageFile()
	{
		URI imageFile = null;
		try
		{
	    	// Scheme, user info, host and port are carried over so the image URI points where the
	    	// header does; query and fragment are dropped.
	    	String scheme = headerFile.getScheme();
			String userInfo = headerFile.getUserInfo();
			String host = headerFile.getHost();
			int port = headerFile.getPort();
			String path = headerFile.getPath();
			String name = Utilities.getName( headerFile );
		    if( isCompressedFile )
		    {
		    	// A compressed header path must end in ".hdr.gz"; that suffix is cut and ".img.gz"
		    	// appended, so "/data/brain.hdr.gz" maps to "/data/brain.img.gz". Without the
		    	// suffix, lastIndexOf returns -1, substring throws and the method returns null.
		    	imageFile = new URI( scheme, userInfo, host, port, path.substring( 0, path.lastIndexOf( "." + PREFERRED_EXTENSION + ".gz" ) ) + ".img.gz", null, null );
		    }
		    else
		    {
				// The dot test runs on the file name, not the path, so a dot in a directory name
				// does not count as an extension.
				if( name.indexOf( "." ) == -1 ) // there is no extension present
				{
					imageFile = new URI( scheme, userInfo, host, port, path + ".img", null, null );
				}
				else // there is an extension present
				{
					// Only the last extension is replaced: "brain.hdr" becomes "brain.img" and
					// "brain.v1.hdr" becomes "brain.v1.img".
					imageFile = new URI( scheme, userInfo, host, port, path.substring(0, path.lastIndexOf( "." ) ) + ".img", null, null );
				}
		    }
		}
		catch (Exception e)
		{
			// Any failure, including a null headerFile before readHeader has run, is reported on
			// standard error and yields null.
			System.err.println( "getImageFile(): " + e.getMessage() );
		}
		return imageFile;
	}

	
	/**
	 * Writes a complete 348-byte header file for the information in this object
	 * @param headerFile File to write the header information to
	 * @throws Exception if problems are encountered during the process of writing the file
	 */	
	public void writeHeader( File headerFile ) throws Exception
	{
		BufferedOutputStream bo = null;
		ByteBuffer bb = null;
		Exception exceptionToThrow = null;
		
		try
		{
			// bytesWritten stays zero. It is the start index into each source array, so every
			// field is copied from the beginning of its array.
			int bytesWritten = 0;
			byte[] tmpByte;
			// zero bytes used for padding
			byte[] padding = new byte[100];

			// check if output file is compressed
			if( isCompressedFile )
			{
				// When isCompressedFile is set, the whole header, size field included, goes
				// through gzip; the file name passed in is used unchanged.
				bo = new BufferedOutputStream(
					new GZIPOutputStream( 
						new FileOutputStream( headerFile ) ) );
			
			}
			else
			{
				bo = new BufferedOutputStream( new FileOutputStream( headerFile ) );
			}
			// The buffer is exactly 348 bytes and is filled with relative puts, so the widths
			// written below must add up to 348 in layout order. Each comment gives offset and
			// width, for example 76 + 32 = 108 where the pixel data offset begins. A field written
			// too wide overflows the buffer, and one written too narrow shifts every later field.
			bb = ByteBuffer.wrap( new byte[HEADER_FILE_SIZE] );
						
			// write all bytes in the header's byte order
			if( isLittleEndianByteOrder() )
			{
				// Follows the flag set by readHeader, updateDataType or setLittleEndianState, so a
				// header read from disk is rewritten in its original byte order.
				bb.order( ByteOrder.LITTLE_ENDIAN );
			}
			else
			{
				bb.order( ByteOrder.BIG_ENDIAN );
			}
			
			// 0 4: header size
			bb.putInt( HEADER_FILE_SIZE ); 
			// 4 10: unused
			bb.put( padding, bytesWritten, 10 );
			// 14 18: unused
			bb.put( padding, bytesWritten, 18 );
			// 32 4: extents
			bb.putInt( EXTENTS_CODE );
			// 36 2: session error
			bb.putShort( SESSION_ERROR_CODE );
			// 38 1: regular
			bb.put( REGULAR );
			// 39 1: hkey
			bb.put( HKEY );
			// 40 16: image dimensions
			bb.putShort( getDim( 0 ) );
			bb.putShort( getDim( 1 ) );
			bb.putShort( getDim( 2 ) );
			bb.putShort( getDim( 3 ) );
			bb.putShort( getDim( 4 ) );
			bb.putShort( getDim( 5 ) );
			bb.putShort( getDim( 6 ) );
			bb.putShort( getDim( 7 ) );
			
			// 56 4: voxel units
			tmpByte = getVoxUnits();
			if( tmpByte == null )
			{
				tmpByte = new byte[4];
			}
			// Exactly 4 bytes are copied, so a non-null units array must hold at least 4;
			// updateVoxUnits and the SPATIAL_UNITS constants all supply 4. A null array becomes 4
			// zero bytes.
			bb.put( tmpByte, bytesWritten, 4 );
			
			// 60 8: display units
			tmpByte = getCalUnits();
			if( tmpByte == null )
			{
				tmpByte = new byte[8];
			}
			// Display units must hold at least 8 bytes; only the first 8 are written, and null
			// becomes zeros.
			bb.put( tmpByte, bytesWritten, 8 );
			
			// 68 2: unused
			bb.put( padding, bytesWritten, 2 );
			
			// 70 2: data type
			bb.putShort( getDataType() );
			// 72 2: bits per voxel
			bb.putShort( getBitPix() );
			// 74 2: unused
			bb.put( padding, bytesWritten, 2 );
			
			// 76 32: voxel dimensions
			bb.putFloat( getPixDim( 0 ) );
			bb.putFloat( getPixDim( 1 ) );
			bb.putFloat( getPixDim( 2 ) );
			bb.putFloat( getPixDim( 3 ) );
			bb.putFloat( getPixDim( 4 ) );
			bb.putFloat( getPixDim( 5 ) );
			bb.putFloat( getPixDim( 6 ) );
			bb.putFloat( getPixDim( 7 ) );
			// 108 4: byte offset to the start of pixel data
			bb.putFloat( getVoxOffset() );
			// 112 12: unused
			bb.put( padding, bytesWritten, 4 );
			// The 12 unused bytes at offset 112 go out as three 4-byte blocks of zeros.
			bb.put( padding, bytesWritten, 4 );
			bb.put( padding, bytesWritten, 4 );
			// 124 8: display range
			bb.putFloat( getCalMax() );
			bb.putFloat( getCalMin() );
			// 132 8: compressed and verified
			bb.putInt( 0 );
			// Both words are written as zero whatever the compressed and verified fields hold.
			bb.putInt( 0 );
			// 140 8: global maximum and minimum
			bb.putInt( getGlobalMax() );
			bb.putInt( getGlobalMin() );

			// 148 80: description
			tmpByte = getDescription();
			// A null or empty description becomes 80 zero bytes.
			if( ( tmpByte == null ) || ( tmpByte.length == 0 ) )
			{
				tmpByte = new byte[80];
			}
			// Shorter descriptions are zero-padded to the field width and longer ones are cut to
			// 80 bytes. For example, a 30-byte description is followed by 50 zero bytes.
			if( tmpByte.length < 80 )
			{
				bb.put( tmpByte, bytesWritten, tmpByte.length );
				bb.put( padding, bytesWritten, 80 - tmpByte.length );
			}
			else
			{
				bb.put( tmpByte, bytesWritten, 80 );
			}
			
			// 228 24: auxiliary file
			tmpByte = getAuxFile();
			if( tmpByte == null )
			{
				tmpByte = new byte[24];
			}
			// The auxiliary file and generated fields are copied at fixed width with no padding,
			// so non-null arrays must hold at least 24 and 10 bytes.
			bb.put( tmpByte, bytesWritten, 24 );
			
			// 252 1: orient
			bb.put( getOrient() );
			
			// 253 6: origin
			bb.putShort( getOriginX() );
			bb.putShort( getOriginY() );
			bb.putShort( getOriginZ() );
			
			// 259 4: unused
			bb.put( padding, bytesWritten, 4 );
			
			// 263 10: generated
			tmpByte = getGenerated();
			if( tmpByte == null )
			{
				tmpByte = new byte[10];
			}
			bb.put( tmpByte, bytesWritten, 10 );
			
			// 273 10: scan number
			tmpByte = getScanNum();
			// Scan number, patient ID, experiment date and experiment time follow the description
			// rule with a width of 10. A 6-byte value gets 4 zero bytes after it, and an 11-byte
			// value loses its last byte.
			if( ( tmpByte == null ) || ( tmpByte.length == 0 ) )
			{
				tmpByte = new byte[10];
			}
			if( tmpByte.length < 10 )
			{
				bb.put( tmpByte, bytesWritten, tmpByte.length );
				bb.put( padding, bytesWritten, 10 - tmpByte.length );
			}
			else
			{
				bb.put( tmpByte, bytesWritten, 10 );
			}
			
			// 283 10: patient ID
			tmpByte = getPatientID();
			if( ( tmpByte == null ) || ( tmpByte.length == 0 ) )
			{
				tmpByte = new byte[10];
			}
			if( tmpByte.length < 10 )
			{
				bb.put( tmpByte, bytesWritten, tmpByte.length );
				bb.put( padding, bytesWritten, 10 - tmpByte.length );
			}
			else
			{
				bb.put( tmpByte, bytesWritten, 10 );
			}
			// 293 10: experiment date
			tmpByte = getExpDate();
			if( ( tmpByte == null ) || ( tmpByte.length == 0 ) )
			{
				tmpByte = new byte[10];
			}
			if( tmpByte.length < 10 )
			{
				bb.put( tmpByte, bytesWritten, tmpByte.length );
				bb.put( padding, bytesWritten, 10 - tmpByte.length );
			}
			else
			{
				bb.put( tmpByte, bytesWritten, 10 );
			}
			// 303 10: experiment time
			tmpByte = getExpTime();
			if( ( tmpByte == null ) || ( tmpByte.length == 0 ) )
			{
				tmpByte = new byte[10];
			}
			if( tmpByte.length < 10 )
			{
				bb.put( tmpByte, bytesWritten, tmpByte.length );
				bb.put( padding, bytesWritten, 10 - tmpByte.length );
			}
			else
			{
				bb.put( tmpByte, bytesWritten, 10 );
			}
			
			// 313 3: unused
			bb.put( padding, bytesWritten, 3 );
			
			// 316 16: views, volumes added, start field, field skip
			bb.putInt( getViews() );
			bb.putInt( getVolsAdded() );
			bb.putInt( getStartField() );
			bb.putInt( getFieldSkip() );
			
			// 332 16: observed and stored maximum and minimum
			bb.putInt( getOmax() );
			bb.putInt( getOmin() );
			bb.putInt( getSmax() );
			bb.putInt( getSmin() );

			// The header leaves in one write; what reaches the file depends on the close below.
			bo.write( bb.array() );
		}
		catch( Exception e ) // catch exception in case of error;
		{
			exceptionToThrow = e;
		}
		finally // make sure the file is closed even in the event of an error
		{
			try
			{
				// Closing flushes the buffer and, for gzip output, finishes the compressed stream.
				// An exception raised here is kept unless an earlier one is already held.
				bo.close();
			}
			catch( Exception e2 )
			{	
				if( exceptionToThrow == null )
				{
					exceptionToThrow = e2;
				}
			}
		}
		
		// throw any exceptions that we might have caught after the file is closed
		if( exceptionToThrow != null )
		{
			// Rethrown only after closing, so the caller sees the error raised while building or
			// writing the header.
			throw( exceptionToThrow );
		}		
	}
	
	/**
	 * Check if a given header is of this format type
	 * @param headerFile Header file we are checking whether or not it is of this format
	 * @return always false
	 */
	public boolean isThisFormat( File headerFile )
	{
		return false;
	}
	
	/**
	 * Gets the image transformations for this header
	 * @return always null
	 */
	public ImageTransform[] getTransforms()
	{
		return null;
	}
	
	/**
	 * Gives preferred extension for file type
	 * @return preferred file extension of this file type
	 */
	public String getPreferredFileExtension()
	{
		return PREFERRED_EXTENSION;
	}
	
	/**
	 * @return false, this format is not tiled
	 */
	public boolean isTiled()
	{
		return false;
	}
	
	/**
	 * A string that lists the member and variables of this object --
	 * useful for debugging
	 * @return a string that lists the member and variables of this object:
	 */	
	public String toString()
	{
		String ret = "";
		// Voxel sizes print with one to five decimals: 2 prints as 2.0 and 0.123456 as 0.12346.
		DecimalFormat df = new DecimalFormat( "0.0####" );

		ret += "Image Dimensions (1-8): " + dim[0] + ", " + dim[1] + ", " +
		dim[2] + ", " + dim[3] + ", " + dim[4] + ", " + dim[5] +
		", " + dim[6] + ", " + dim[7] + "\n";
		
		ret += "Voxel Units: \"" + new String( Utilities.convertToPrintableASCII( voxUnits ) ) + "\"    " +
		"Display Units: \"" + new String( Utilities.convertToPrintableASCII( calUnits ) ) + "\"\n";
		
		ret += "Datatype = " + dataType + "\n";
		ret += "Bits Per Voxel = " + bitPix + "\n";
		
		ret += "Voxel Dimensions (1-8): " + df.format( pixDim[0] ) + ", " + df.format( pixDim[1] ) + ", " +
		df.format( pixDim[2] ) + ", " + df.format( pixDim[3] ) + ", " + df.format( pixDim[4] ) + ", " + df.format( pixDim[5] ) +
		", " + df.format( pixDim[6] ) + ", " + df.format( pixDim[7] ) + "\n";
		
		ret += "Image Offset = " + voxOffset + "\n";
		
		ret += "Display Range:  Max = " + calMax + "  Min = " + calMin + "\n";
		ret += "Compressed = " + compressed + "    Verified = " + verified + "\n";
		ret += "Global Range:  Max = " + globalMax + "  Min = " + globalMin + "\n";		
		
		ret += "Description: \"" + new String( Utilities.convertToPrintableASCII( description ) ) + "\"\n";
		ret += "Auxiliary File: \"" + new String( Utilities.convertToPrintableASCII( auxFile ) ) + "\"\n";
		ret += "Orient = " + orient + "\n";
		ret += "Origin: (" + originX + ", " + originY + ", " + originZ + ")\n";
		
		ret += "Generated: \"" + new String( Utilities.convertToPrintableASCII( generated ) ) + "\"\n";
		ret += "Scan Number: \"" + new String( Utilities.convertToPrintableASCII( scanNum ) ) + "\"\n";
		ret += "Patient ID: \"" + new String( Utilities.convertToPrintableASCII( patientID ) ) + "\"\n";
		ret += "Experiment Date: \"" + new String( Utilities.convertToPrintableASCII( expDate ) ) + "\"\n";
		ret += "Experiment Time: \"" + new String( Utilities.convertToPrintableASCII( expTime ) ) + "\"\n";
		ret += "Views = " + views + "\n";
		ret += "Volumes Added = " + volsAdded + "\n";
		ret += "Start Field = " + startField + "\n";
		ret += "OMax = " + omax + "    OMin = " + omin + "\n";
		ret += "SMax = " + smax + "    SMin = " + smin + "\n";
		ret += "\n";
		
		return ret;
	}
	
	/** 
	 * @return false, this class only writes the header
	 */
	public boolean willWriteImage( )
	{
		return false;
	}
	
	/**
	 * @return null, this header holds no image data
	 */
	public ByteBuffer getImage( )
	{
		return null;
	}

	/**
	 * @return name of the image header specification that this class implements
	 */
	public String getName( )
	{
		return "AVW";
	}
	
}
