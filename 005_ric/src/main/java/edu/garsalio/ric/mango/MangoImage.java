/*
 * Holds everything known about one loaded image in final fields: the voxel volume, its dimensions,
 * voxel sizes, data type, value range, descriptions, two origins, an array of transforms, the
 * screen image, the source file and an orientation string. The constructor stores each argument as
 * given without checks, so nulls are accepted and later returned. Every getter hands back the
 * stored reference, so callers share one object with this holder.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDescription;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.File;

/**
 * MangoImage gives access to image info.
 */
public class MangoImage {
	
	private final ImageDimensions imageDim;
	private final VoxelDimensions voxelDim;
	private final ImageType imageType;
	private final ImageRange imageRange;
	private final ImageDescription imageDescription;
	private final Coordinate origin;
	private final Coordinate nativeOrigin;
	private final String description;
	/**
	 * One array backs getImageIndexTransforms, getImageWorldTransforms and getTransforms, so all
	 * three return the same instance, and a change to an element made through one getter is seen
	 * through the others.
	 */
	private final ImageTransform[] indexTransforms;

	private final ImageVolume image;
	private final ScreenImage screenImage;

	private final File loadedFile;
	
	private final String orientation;
	
	/**
	 * The transform array is kept by reference, not copied, so a caller that later writes into the
	 * array it passed changes what this image reports.
	 */
	public MangoImage(ImageVolume image, ImageDimensions imageDim,
						 VoxelDimensions voxelDim, ImageType imageType,
						 ImageRange imageRange, ImageDescription imageDescription,
						 String description, Coordinate origin, Coordinate nativeOrigin,
						 ImageTransform[] indexTransforms, ScreenImage screenImage,
						 File loadedFile, String orientation) {
		this.image = image;
		this.imageDim = imageDim;
		this.voxelDim = voxelDim;
		this.imageType = imageType;
		this.imageRange = imageRange;
		this.imageDescription = imageDescription;
		this.description = description;
		this.origin = origin;
		this.nativeOrigin = nativeOrigin;
		this.indexTransforms = indexTransforms;
		this.screenImage = screenImage;
		this.loadedFile = loadedFile;
		this.orientation = orientation;
	}
	
	public ImageVolume getImageVolume() {
		return this.image;
	}
	
	public ImageDimensions getImageDimensions() {
		return this.imageDim;
	}
	
	public VoxelDimensions getVoxelDimensions() {
		return this.voxelDim;
	}
	
	public ImageType getImageType() {
		return this.imageType;
	}
	
	public ImageDescription getImageDescription() {
		return this.imageDescription;
	}
	
	public ImageRange getImageRange() {
		return this.imageRange;
	}
	
	public Coordinate getOrigin() {
		return this.origin;
	}
	
	public String getDescription() {
		return this.description;
	}

	/** Returns the image index transforms. */
	@Deprecated()
	public ImageTransform[] getImageIndexTransforms() {
		return this.indexTransforms;
	}

	/** Returns the image index transforms. */
	@Deprecated()
	public ImageTransform[] getImageWorldTransforms() {
		return this.indexTransforms;
	}

	/** Returns the image index transforms. */
	public ImageTransform[] getTransforms() {
		return this.indexTransforms;
	}
	
	public ScreenImage getScreenImage() {
		return this.screenImage;
	}
	
	public File getLoadedFile() {
		return this.loadedFile;
	}
	
	public boolean isBeingKilled() {
		// The program's volumes have no kill state: loading is never cancelled through them.
		return false;
	}

	/**
	 * Kept apart from origin; both are set once in the constructor, and neither getter derives one
	 * from the other.
	 */
	public Coordinate getNativeOrigin() {
		return nativeOrigin;
	}

	public String getOrientation() {
		return orientation;
	}
}
