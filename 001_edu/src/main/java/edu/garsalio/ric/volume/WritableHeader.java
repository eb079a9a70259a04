package edu.garsalio.ric.volume;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * A <code>ReadableHeader</code> that is also capable of writing
 * header/image information to a file.
 */
public interface WritableHeader extends ReadableHeader {	
	/**
	 * Writes the header for a <code>Volume</code> to an <code>array</code> of
	 * bytes.
	 * 
	 * @param dim The {@link ImageDimensions} object with <code>Volume</code>
	 * 						  information and specifications.
	 * @param voxel The {@link VoxelDimensions} object with <code>Volume</code>
	 * 						  information and specifications.
	 * @param type The {@link ImageType} object with <code>Volume</code>
	 * 						  information and specifications.
	 * @param range The {@link ImageRange} object with <code>Volume</code>
	 * 						  information and specifications.
	 * @param desc The {@link ImageDescription} object with <code>Volume</code>
	 * 						  information and specifications.
	 * @param compress <code>true</code> if the image data is to be compressed.
	 * @param origin The {@link Coordinate} object with <code>Volume</code>
	 * 						  information and specifications.
	 * @param orientation The orientation string of the <code>Volume</code>.
	 * @param transforms The {@link ImageTransform}s of the <code>Volume</code>.
	 * @param headerFile The header file.
	 * @param imageFile The image file.
	 * @param imageBuffers The image data buffers.
	 * @param tempDir A directory for temporary files.
	 * @return The <code>array</code> of bytes with the Volume header (or
	 * 				 <code>null</code> if case a problem has occured).
	 */
	public byte[] writeHeader(ImageDimensions dim, VoxelDimensions voxel,
			ImageType type, ImageRange range, ImageDescription desc,
      boolean compress, Coordinate origin, String orientation,
  		ImageTransform[] transforms, File headerFile, File imageFile,
      ByteBuffer[] imageBuffers, File tempDir) throws Exception;
	
	/**
	 * Writes one header per series point, for formats that write each series
	 * point to its own file; the parameters are those of
	 * {@link #writeHeader(ImageDimensions, VoxelDimensions, ImageType, ImageRange, ImageDescription, boolean, Coordinate, String, ImageTransform[], File, File, ByteBuffer[], File) writeHeader}.
	 * 
	 * @return One header per series point, or an empty <code>array</code> when
	 * 				 the format writes a single header.
	 */
	public byte[][] writeSeriesHeaders(ImageDimensions dim, VoxelDimensions voxel,
			ImageType type, ImageRange range, ImageDescription desc,
      boolean compress, Coordinate origin, String orientation,
  		ImageTransform[] transforms, File headerFile, File imageFile,
      ByteBuffer[] imageBuffers, File tempDir) throws VolumeIOException;
	
	/**
	 * The numbers of bytes per voxel this format can write for the given
	 * {@link ImageType} byte type.
	 */
	public int[] getSupportedBytesForType(int type);
	
	/**
	 * The {@link ImageType} byte types this format can write with the given
	 * number of bytes per voxel.
	 */
	public int[] getSupportedTypesForBytes(int bytes);
	
	/**
	 * The orientation strings this format can write, or <code>null</code> for
	 * any.
	 */
	public String[] getSupportedOrientations();
	
	public boolean isSupportedBigEndian();
	
	public boolean isSupportedLittleEndian();
	
	/**
	 * Query for whether this format stores a data scale intercept.
	 */
	public boolean isSupportedDataScaleIntercept();
	
	/**
	 * Query for whether this format stores a data scale for each slice rather
	 * than one for the whole image.
	 */
	public boolean isSupportedMultipleDataScales();
	
	/**
	 * User is allowed to typically modify the name of the Image file(s).
	 * 
	 * @param imageFile The name to be modified.
	 * @return The formatted image file.
	 */
	public File formatImageFile(File imageFile);
	
	/**
	 * Query for whether this object writes the image data as well as the header.
	 */
	public boolean willWriteImage();
		
	/**
	 * Used to determine whether this {@link ReadableHeader} object is capable of
	 * outputting compressed data.
	 * 
	 * @return <code>true</code> if capable of compression; <code>false</code>
	 * 				 otherwise.
	 */
	public boolean canCompress();
	
}
