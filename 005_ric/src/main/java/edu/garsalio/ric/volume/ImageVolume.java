/*
 * Voxel access and metadata for an image volume loaded from a File or URI, with its ReadableHeader
 * available afterwards. Reads and writes address voxels by flat offset, by integer index or by
 * double coordinate. Dimensions, voxel size, origin, type, range and transform come back as the
 * volume package's shared types. A current series point can be read and set.
 */
package edu.garsalio.ric.volume;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;

public interface ImageVolume {

	public File readFiles(File file) throws InvalidHeaderException, Exception;

	public URI readFiles(URI file) throws InvalidHeaderException, Exception;

	public ReadableHeader getReadableHeader();

	/**
	 * Offsets here are long, while putVoxelValueAtOffset takes an int, so an offset from
	 * convertIndexToOffset must be narrowed before writing.
	 */
	public double getVoxelValueForOffset(long offset);

	public double getRawVoxelValueForOffset(long offset);

	/**
	 * Each index and coordinate accessor has three overloads: no timepoint, a timepoint, and a
	 * timepoint plus a world transform.
	 */
	public double getVoxelValueAtIndex(int x, int y, int z);

	public double getVoxelValueAtIndex(int x, int y, int z, int timepoint);

	public double getVoxelValueAtIndex(int x, int y, int z, int timepoint, ImageTransform worldTransform);

	public double getRawVoxelValueAtIndex(int x, int y, int z);

	public double getRawVoxelValueAtIndex(int x, int y, int z, int timepoint);

	public double getRawVoxelValueAtIndex(int x, int y, int z, int timepoint, ImageTransform worldTransform);

	public double getVoxelValueAtCoordinate(double x, double y, double z);

	public double getVoxelValueAtCoordinate(double x, double y, double z, int timepoint);

	public double getVoxelValueAtCoordinate(double x, double y, double z, int timepoint, ImageTransform worldTransform);

	public void putVoxelValueAtOffset(int offset, double value);

	public void putVoxelValueAtIndex(int x, int y, int z, double value);

	public void putVoxelValueAtIndex(int x, int y, int z, int timepoint, double value);

	public void putVoxelValueAtIndex(int x, int y, int z, int timepoint, double value, ImageTransform worldTransform);

	public void putVoxelValueAtCoordinate(double x, double y, double z, double value);

	public void putVoxelValueAtCoordinate(double x, double y, double z, int timepoint, double value);

	public void putVoxelValueAtCoordinate(double x, double y, double z, int timepoint, double value, ImageTransform worldTransform);

	public long convertIndexToOffset(int x, int y, int z);

	/**
	 * Deprecated single-buffer form; getWorkBuffers returns an array of buffers.
	 */
	@Deprecated
	public ByteBuffer getWorkBuffer();

	public ByteBuffer[] getWorkBuffers();

	public String getOrientationString();

	public void volumeOperationCompleted();

	public void volumeOperationCompleted(String message);

	public int getXDim();

	public int getYDim();

	public int getZDim();

	public double getXSize();

	public double getYSize();

	public double getZSize();

	public Coordinate getOrigin();

	public Coordinate getOriginNativeOffsets();

	public double getVolumeIntercept();

	public double getVolumeInterceptScreen();

	public ImageDimensions getImageDimensions();

	public VoxelDimensions getVoxelDimensions();

	public ImageType getImageType();

	public ImageRange getImageRange();

	public ImageTransform getImageTransform();

	public int getSeriesLength();

	public int getCurrentSeriesPoint();

	public void setCurrentSeriesPoint(int point);

	public void setOrigin(Coordinate coor);

	public Coordinate getCenter();

	/**
	 * Unlike the voxel getters, which return double, this returns a long and takes a seriesIndex.
	 */
	public long getNativeIntegerValueAtIndex(int x, int y, int z, int seriesIndex);

	public void setForceLoadInThead(boolean forceLoadInThread);

	public void setImageAsDirty();

	public void setReadOnly(boolean readOnly);

}
