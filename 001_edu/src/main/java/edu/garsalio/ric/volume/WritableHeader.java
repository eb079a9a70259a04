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
	 * @param writeHeader <code>true</code> if a header file is to be written.
	 * @param origin The {@link Coordinate} object with <code>Volume</code>
	 * 						  information and specifications.
	 * @param name The name of the <code>Volume</code> for which the header
	 * 						  is being written.
	 * @param transforms The {@link ImageTransform}s of the <code>Volume</code>.
	 * @param headerFile The header file.
	 * @param imageFile The image file.
	 * @param buffer The image data buffer.
	 * @param continuationFile An additional output file.
	 * @return The <code>array</code> of bytes with the Volume header (or
	 * 				 <code>null</code> if case a problem has occured).
	 */
	public byte[] writeHeader(ImageDimensions dim, VoxelDimensions voxel,
			ImageType type, ImageRange range, ImageDescription desc,
      boolean writeHeader, Coordinate origin, String name,
  		ImageTransform[] transforms, File headerFile, File imageFile,
      ByteBuffer buffer, File continuationFile) throws Exception;
	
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
