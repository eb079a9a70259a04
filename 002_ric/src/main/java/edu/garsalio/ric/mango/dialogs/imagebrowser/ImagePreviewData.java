package edu.garsalio.ric.mango.dialogs.imagebrowser;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * Bundles a buffer for one slice of raw file data with an 8-bit grey image of the same width and
 * height, so that previews of the same shape can reuse both.
 */
public class ImagePreviewData {
	private final BufferedImage image;
	private final byte[] data;
	private final int numBytes;

	/**
	 * @param width
	 *            number of columns in the image
	 * @param height
	 *            number of rows in the image
	 * @param numBytes
	 *            number of bytes representing each voxel in the image
	 */
	public ImagePreviewData(int width, int height, int numBytes) {
		this.numBytes = numBytes;
		image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		// data holds one slice of raw file bytes. The image keeps one byte per pixel whatever
		// numBytes is.
		data = new byte[width * height * numBytes];
	}

	public int getHeight() {
		return image.getHeight();
	}

	public BufferedImage getImage() {
		return image;
	}

	public byte[] getImageData() {
		return data;
	}

	public int getNumBytes() {
		return numBytes;
	}

	/**
	 * Returns the raster's backing array, so writes go straight into the image.
	 */
	public byte[] getPreviewData() {
		return ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
	}

	public int getWidth() {
		return image.getWidth();
	}
}
