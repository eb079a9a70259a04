/*
 * Bundles one loaded image's volume, dimensions, voxel size, type, range, description, origin,
 * transform arrays, screen image and source file. All of these are set only by the four protected
 * constructors and read back through getters. Two constructors take a world-transform array, chain
 * to a form without one, and then store it. The two shorter forms leave the image range and image
 * description null. Index transforms stand in for world transforms when none were given, and the
 * kill state is read from the held volume.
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
 * <p>
 * This class contains information related to a single image loaded in mango.
 * </p>
 */
public class MangoImage
{
	private ImageDimensions imageDim;
	private VoxelDimensions voxelDim;
	private ImageType imageType;
	private ImageRange imageRange;
	private ImageDescription imageDescription;
	private Coordinate origin;
	private String description;
	private ImageTransform [] indexTransforms;
	/**
	 * Stays null unless one of the constructors taking an xyz array ran; the getter then
	 * substitutes indexTransforms.
	 */
	private ImageTransform [] worldTransforms;
	private ImageVolume image;
	private ScreenImage screenImage;
	private File loadedFile;


	protected MangoImage(ImageVolume im, ImageDimensions id, VoxelDimensions vd, ImageType it,
		String des, Coordinate coor, ImageTransform [] ijk, ImageTransform [] xyz,
		ScreenImage si, File f)
	{
		// The ijk array is stored by the delegate constructor; the xyz array is stored here.
		this(im, id, vd, it, des, coor, ijk, si, f);
		this.worldTransforms = xyz;
	}


	protected MangoImage(ImageVolume im, ImageDimensions id, VoxelDimensions vd, ImageType it,
		ImageRange ir, ImageDescription in, String des, Coordinate coor,
		ImageTransform [] ijk, ImageTransform [] xyz, ScreenImage si,
		File f)
	{
		// Chains to the form that stores range and description; Java requires this call first, so
		// worldTransforms is set after it.
		this(im, id, vd, it, ir, in, des, coor, ijk, si, f);
		this.worldTransforms = xyz;
	}


	protected MangoImage(ImageVolume im, ImageDimensions id, VoxelDimensions vd, ImageType it,
		ImageRange ir, ImageDescription in, String des, Coordinate coor,
		ImageTransform [] ijk, ScreenImage si, File f)
	{
		this.image = im;
		this.imageDim = id;
		this.voxelDim = vd;
		this.imageType = it;
		this.imageRange = ir;
		this.imageDescription = in;
		this.description = des;
		this.origin = coor;
		this.indexTransforms = ijk;
		this.screenImage = si;
		this.loadedFile = f;
	}


	/**
	 * Leaves imageRange and imageDescription null, so getImageRange and getImageDescription return
	 * null for images built this way.
	 */
	protected MangoImage(ImageVolume im, ImageDimensions id, VoxelDimensions vd, ImageType it,
		String des, Coordinate coor, ImageTransform [] ijk, ScreenImage si,
		File f)
	{
		this.image = im;
		this.imageDim = id;
		this.voxelDim = vd;
		this.imageType = it;
		this.description = des;
		this.origin = coor;
		this.indexTransforms = ijk;
		this.screenImage = si;
		this.loadedFile = f;
	}


	public ImageVolume getImageVolume()
	{
		return this.image;
	}


	public ImageDimensions getImageDimensions()
	{
		return this.imageDim;
	}


	public VoxelDimensions getVoxelDimensions()
	{
		return this.voxelDim;
	}


	public ImageType getImageType()
	{
		return this.imageType;
	}


	public ImageDescription getImageDescription()
	{
		return this.imageDescription;
	}


	public ImageRange getImageRange()
	{
		return this.imageRange;
	}


	public Coordinate getOrigin()
	{
		return this.origin;
	}


	public String getDescription()
	{
		return this.description;
	}


	public ImageTransform [] getImageIndexTransforms()
	{
		// Returns the stored array itself, so changes to its elements are seen by this image.
		return this.indexTransforms;
	}


	public ImageTransform [] getImageWorldTransforms()
	{
		// For example, an image built without an xyz array returns the same array here as from
		// getImageIndexTransforms.
		return (this.worldTransforms != null) ? this.worldTransforms : this.indexTransforms;
	}


	public ImageTransform [] getTransforms()
	{
		return this.indexTransforms;
	}


	public ScreenImage getScreenImage()
	{
		return this.screenImage;
	}


	/**
	 * Gets the file that was loaded, if any.
	 *
	 * @return the readable File object that was loaded, or null if the object was generated
	 * locally or loaded some other way.
	 */
	public File getLoadedFile()
	{
		return this.loadedFile;
	}


	public boolean isBeingKilled()
	{
		// Asks the held volume, so the image must have been built with a non-null volume.
		return this.image.isBeingKilled();
	}

}
