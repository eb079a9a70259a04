package edu.garsalio.ric.mango.dialogs.imagebrowser;

import edu.garsalio.ric.volume.ImageDescription;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.File;
import java.net.URI;

/**
 * Holds what was read from one image header for the browser. The arrays are kept and returned as
 * the same references, so changes made by callers show up here.
 */
public class HeaderInfo {
	private File headerFile;
	private File imageFile;

	private ImageDescription imageDes;
	private ImageDimensions imageDims;
	private ImageType imageType;
	private String headerTypeDes = "";
	private String imageName;
	private String orientation;
	private String otherInfo = "";
	private URI[] multiFiles;
	private VoxelDimensions voxelDims;
	private boolean error;
	private boolean roi;
	private float[] previewImage;
	private int[] multiOffsets;

	public File getHeaderFile() {
		return headerFile;
	}

	/**
	 * Returns a short description of the type of file the headerFile is
	 */
	public String getHeaderTypeDes() {
		return headerTypeDes;
	}

	/**
	 * Returns a short description on the contents of the image
	 */
	public ImageDescription getImageDes() {
		return imageDes;
	}

	/**
	 * Returns the dimensions of the image
	 */
	public ImageDimensions getImageDims() {
		return imageDims;
	}

	/**
	 * Returns the path to the image data file
	 */
	public File getImageFile() {
		return imageFile;
	}

	/**
	 * Returns the name of the image
	 */
	public String getImageName() {
		return imageName;
	}

	/**
	 * Returns the image's data type
	 */
	public ImageType getImageType() {
		return imageType;
	}

	public URI[] getMultiFiles() {
		return multiFiles;
	}

	public int[] getMultiOffsets() {
		return multiOffsets;
	}

	/**
	 * Returns the orientation string, flipping the sign of each axis whose
	 * voxel size is negative.
	 */
	public String getOrientation() {
		// unknown orientation
		if (orientation == null) {
			return null;
		}

		// copy the axis labels
		final StringBuffer sb = new StringBuffer(orientation.substring(0, 3));

		// determine if any of the axis are flipped
		boolean colOrientationFlip = false;
		boolean rowOrientationFlip = false;
		boolean sliceOrientationFlip = false;

		// Only a negative size marks an axis as flipped; a size of zero leaves its sign as it is.
		if (voxelDims.getColSize(false) < 0) {
			colOrientationFlip = true;
		}

		if (voxelDims.getRowSize(false) < 0) {
			rowOrientationFlip = true;
		}

		if (voxelDims.getSliceThickness(false) < 0) {
			sliceOrientationFlip = true;
		}

		//
		// copy the correct axis signs
		//

		// column sign
		if (colOrientationFlip) {
			// Any character other than '-' counts as '+', so flipping it always yields '-'.
			if (orientation.charAt(3) == '-') {
				sb.append('+');
			}
			else {
				sb.append('-');
			}
		} else {
			sb.append(orientation.charAt(3));
		}

		// row sign
		if (rowOrientationFlip) {
			if (orientation.charAt(4) == '-') {
				sb.append('+');
			}
			else {
				sb.append('-');
			}
		} else {
			sb.append(orientation.charAt(4));
		}

		// slice sign
		if (sliceOrientationFlip) {
			if (orientation.charAt(5) == '-') {
				sb.append('+');
			}
			else {
				sb.append('-');
			}
		} else {
			sb.append(orientation.charAt(5));
		}

		return sb.toString();
	}

	/**
	 * Returns a string containing other headerFile contents
	 */
	public String getOtherInfo() {
		return otherInfo;
	}

	/**
	 * Returns the preview image data
	 */
	public float[] getPreviewImage() {
		return previewImage;
	}

	public VoxelDimensions getVoxelDims() {
		return voxelDims;
	}

	public boolean isError() {
		return error;
	}

	/**
	 * Returns true if the image type is a mask or roi image
	 */
	public boolean isRoi() {
		return roi;
	}

	public boolean isUsingPreviewCompatibleCompression() {
		// Only compression type 1 counts as preview-compatible. This needs imageType to be set.
		return imageType.getCompressionType() == 1;
	}

	/**
	 * Returns true if the image data is compressed.
	 */
	public boolean isUsingCompression() {
		// Any nonzero compression type counts as compressed; imageType must be set.
		return imageType.getCompressionType() != 0;
	}

	public void setError(final boolean error) {
		this.error = error;
	}

	public void setHeaderFile(final File headerFile) {
		this.headerFile = headerFile;
	}

	public void setHeaderTypeDes(final String headerTypeDes) {
		this.headerTypeDes = headerTypeDes;
	}

	public void setImageDes(final ImageDescription imageDes) {
		this.imageDes = imageDes;
	}

	public void setImageDims(final ImageDimensions imageDims) {
		this.imageDims = imageDims;
	}

	public void setImageFile(final File imageFile) {
		this.imageFile = imageFile;
	}

	public void setImageName(final String imageName) {
		this.imageName = imageName;
	}

	public void setImageType(final ImageType imageType) {
		this.imageType = imageType;
	}

	public void setMultiFiles(final File[] multiFiles) {
		// Keeps the order of the files. A null array or a null element throws here, and the old
		// value stays unchanged.
		final URI[] uris = new URI[multiFiles.length];

		for(int ctr = 0; ctr < multiFiles.length; ++ctr) {
			uris[ctr] = multiFiles[ctr].toURI();
		}

		this.multiFiles = uris;
	}

	public void setMultiFiles(final URI[] multiFiles) {
		this.multiFiles = multiFiles;
	}

	public void setMultiOffsets(final int[] multiOffsets) {
		this.multiOffsets = multiOffsets;
	}

	public void setOrientation(final String orientation) {
		this.orientation = orientation;
	}

	public void setOtherInfo(final String otherInfo) {
		this.otherInfo = otherInfo;
	}

	public void setPreviewImage(final float[] previewImage) {
		this.previewImage = previewImage;
	}

	public void setRoi(final boolean roi) {
		this.roi = roi;
	}

	public void setVoxelDims(final VoxelDimensions voxelDims) {
		this.voxelDims = voxelDims;
	}

	@Override
	public String toString() {
		// Returns null until an image name is set.
		return getImageName();
	}
}
