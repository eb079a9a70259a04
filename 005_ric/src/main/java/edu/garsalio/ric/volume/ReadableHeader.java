package edu.garsalio.ric.volume;

import edu.garsalio.ric.mango.MangoPluginType;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;

public interface ReadableHeader extends MangoPluginType {

	/**
	 * Values returned by getOrientationCertainty, ordered from low to high.
	 */
	public static final int ORIENTATION_CERTAINTY_LOW = 0;

	public static final int ORIENTATION_CERTAINTY_MID = 1;

	public static final int ORIENTATION_CERTAINTY_HIGH = 2;

	public ImageDimensions getImageDimensions();

	public VoxelDimensions getVoxelDimensions();

	public ImageType getImageType();

	public ImageRange getImageRange();

	public ImageDescription getImageDescription();

	public String getOrientation();

	public int getOrientationCertainty();

	public Coordinate getOrigin();

	public URI getImageFile();

	public ByteBuffer getImage();

	/**
	 * Image data the reader has already decoded, one buffer per series point or file; an empty
	 * array when the volume reads the data from the image file itself.
	 */
	public ByteBuffer[] getImageBuffers();

	/**
	 * Voxel values of one slice for a preview, or null or an empty array when there is none.
	 */
	public float[] getPreviewImage();

	/**
	 * Overlay mask to draw over the slice (e.g. DICOM overlay planes), or null or an empty array.
	 */
	public short[] getSliceAnnotation(int slice, int seriesPoint);

	/**
	 * Text describing the slice (e.g. the DICOM header of its file), or null.
	 */
	public String getSliceMetadata(int slice, int seriesPoint);

	public ImageTransform[] getTransforms();

	public String toString();

	public String getPreferredFileExtension();

	/**
	 * Both overloads take a local directory alongside the header location, as a URI or as a File.
	 */
	public void readHeader(URI headerUri, File localDirectory) throws InvalidHeaderException, Exception;

	public void readHeader(File headerFile, File localDirectory) throws InvalidHeaderException, Exception;

	public boolean isThisFormat(File file);

}
