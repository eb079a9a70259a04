/*
 * Shows a summary and a grayscale thumbnail for an image or surface file picked in a browser. A
 * caller passes a FileNode and its parsed header or surface info to one of the updatePreview
 * overloads. These fill the label rows, show or hide them, and for images call updateImagePreview.
 * That method picks one slice, reads it from an embedded float array, a DICOM file or the raw data
 * file (gzip or plain), and stretches its intensities to 0..255 with orientation flips.
 * updateTransform then scales the thumbnail to fit the PREVIEW_SIZE square while keeping voxel
 * aspect. Pixel buffers are cached in previews and reused across calls; clearPreview returns the
 * panel to its empty state.
 */
package edu.garsalio.ric.mango.dialogs.imagebrowser;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.Orientation;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.formats.dicom.DICOM;
import edu.garsalio.ric.volume.formats.dicom.Series;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Laid out as one vertical stack: name, thumbnail, type, dimensions, voxel size and extra info,
 * then a gray hint pinned to the bottom.
 */
public class PreviewPanel extends JPanel {
	//image preview
	private FileNode currentPreviewNode;
	/**
	 * Draws the thumbnail through its own transform; updateTransform rewrites that transform after
	 * each image is loaded.
	 */
	private final ImagePreviewPanel imagePreviewPanel;
	private final JLabel imageDimsLabel;
	private final JLabel imageNameLabel;
	private final JLabel imageTypeLabel;
	private final JLabel voxelDimsLabel;
	private final JLabel otherInfoLabel;
	private final JPanel imageDimsPanel;
	private final JPanel imageNamePanel;
	private final JPanel imageTypePanel;
	private final JPanel voxelDimsPanel;
	private final JPanel otherInfoPanel;
	/**
	 * Cache of slice and display buffers keyed by width, height and bytes per voxel; it is
	 * searched in order and only ever grows here, so a matching entry is overwritten by each new
	 * preview.
	 */
	private final Vector<ImagePreviewData> previews = new Vector<ImagePreviewData>();

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Formatter used when presenting floating-point values
	 */
	public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter();
	
	/**
	 * HTML lets the JLabel break the hint over two centered lines.
	 */
	public static final String DND_MESSAGE = "<html><center>To load overlays, surfaces and ROIs,<br>drag and drop them onto a viewer.</center></html>";
	
	/**
	 * Names longer than MAX_FOLDER_NAME_SIZE become the first 15 characters, "..." and the last 5,
	 * i.e. 23 characters in all.
	 */
	public static final int MAX_FOLDER_NAME_PREFIX_SIZE = 15;
	public static final int MAX_FOLDER_NAME_SIZE = 25;
	public static final int MAX_FOLDER_NAME_SUFFIX_SIZE = 5;
	/**
	 * Side of the square thumbnail in pixels; also the target extent used by updateTransform.
	 */
	public static final int PREVIEW_SIZE = 260;
	public static final int START_HEIGHT = 500;
	public static final int START_WIDTH = 275;
	/**
	 * Separator placed between the three axis values in the dimension labels, e.g. "256 x 256 x
	 * 40".
	 */
	public static final String TEXT_BY = " x ";
	
	public PreviewPanel() {
		// Every info row below is its own horizontal BoxLayout panel with glue on both sides,
		// which centers the label within the column.
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		
		add(Box.createVerticalStrut(12));

		imageNameLabel = new JLabel();
		// The two deriveFont calls stack: first the size is raised by 25 percent, then the
		// enlarged font is made bold.
		imageNameLabel.setFont(imageNameLabel.getFont().deriveFont(imageNameLabel.getFont().getSize2D()*1.25f));
		imageNameLabel.setFont(imageNameLabel.getFont().deriveFont(Font.BOLD));
		imageNamePanel = new JPanel();
		imageNamePanel.setLayout(new BoxLayout(imageNamePanel,BoxLayout.X_AXIS));
		imageNamePanel.add(Box.createHorizontalGlue());
		imageNamePanel.add(imageNameLabel);
		imageNamePanel.add(Box.createHorizontalGlue());
		add(imageNamePanel);

		add(Box.createVerticalStrut(8));

		imagePreviewPanel = new ImagePreviewPanel(this);
		imagePreviewPanel.setPreferredSize(new Dimension(PREVIEW_SIZE,PREVIEW_SIZE));
		// Pinning minimum and maximum to the preferred size stops BoxLayout from stretching or
		// shrinking the thumbnail, so the PREVIEW_SIZE square that updateTransform assumes holds.
		imagePreviewPanel.setMaximumSize(imagePreviewPanel.getPreferredSize());
		imagePreviewPanel.setMinimumSize(imagePreviewPanel.getPreferredSize());
		add(imagePreviewPanel);

		add(Box.createVerticalStrut(15));

		imageTypeLabel = new JLabel();
		imageTypePanel = new JPanel();
		imageTypePanel.setLayout(new BoxLayout(imageTypePanel,BoxLayout.X_AXIS));
		imageTypePanel.add(Box.createHorizontalGlue());
		imageTypePanel.add(imageTypeLabel);
		imageTypePanel.add(Box.createHorizontalGlue());
		add(imageTypePanel);

		add(Box.createVerticalStrut(8));

		imageDimsLabel = new JLabel();
		imageDimsPanel = new JPanel();
		imageDimsPanel.setLayout(new BoxLayout(imageDimsPanel,BoxLayout.X_AXIS));
		imageDimsPanel.add(Box.createHorizontalGlue());
		imageDimsPanel.add(imageDimsLabel);
		imageDimsPanel.add(Box.createHorizontalGlue());
		add(imageDimsPanel);

		add(Box.createVerticalStrut(8));

		voxelDimsLabel = new JLabel();
		voxelDimsPanel = new JPanel();
		voxelDimsPanel.setLayout(new BoxLayout(voxelDimsPanel,BoxLayout.X_AXIS));
		voxelDimsPanel.add(Box.createHorizontalGlue());
		voxelDimsPanel.add(voxelDimsLabel);
		voxelDimsPanel.add(Box.createHorizontalGlue());
		add(voxelDimsPanel);

		add(Box.createVerticalStrut(8));

		otherInfoLabel = new JLabel();
		otherInfoPanel = new JPanel();
		otherInfoPanel.setLayout(new BoxLayout(otherInfoPanel,BoxLayout.X_AXIS));
		otherInfoPanel.add(Box.createHorizontalGlue());
		otherInfoPanel.add(otherInfoLabel);
		otherInfoPanel.add(Box.createHorizontalGlue());
		add(otherInfoPanel);

		add(Box.createVerticalStrut(8));

		JLabel dndMessage = new JLabel(DND_MESSAGE,SwingConstants.CENTER);
		dndMessage.setForeground(Color.GRAY);
		JPanel dndMessagePanel = new JPanel();
		dndMessagePanel.setLayout(new BoxLayout(dndMessagePanel,BoxLayout.X_AXIS));
		dndMessagePanel.add(Box.createHorizontalGlue());
		dndMessagePanel.add(dndMessage);
		dndMessagePanel.add(Box.createHorizontalGlue());
		dndMessagePanel.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		// Vertical glue takes up spare height, which pushes the hint panel to the bottom of the
		// column.
		add(Box.createVerticalGlue());
		add(dndMessagePanel);

		add(Box.createVerticalStrut(8));

		//initialize the display
		clearPreview();
	}

	/**
	 * Holds the node last passed to an updatePreview overload with non-null data, or null after
	 * clearPreview.
	 */
	public FileNode getCurrentPreviewNode() {
		return currentPreviewNode;
	}
	
	@Override
	public Dimension getPreferredSize() {
		// Fixed regardless of content, so the containing dialog sizes this column the same for
		// every file.
		return new Dimension(START_WIDTH, START_HEIGHT);
	}
	
	/**
	 * Only hides rows and forgets the node; label texts and the image already set on the thumbnail
	 * panel stay as they were until the next update.
	 */
	protected final void clearPreview() {
		currentPreviewNode = null;
		imagePreviewPanel.setVisible(false);
		imageNamePanel.setVisible(false);
		imageTypePanel.setVisible(false);
		imageDimsPanel.setVisible(false);
		voxelDimsPanel.setVisible(false);
		otherInfoPanel.setVisible(false);
	}

	/**
	 * Needs both the header file and the parsed header; if either is null the panel is cleared
	 * instead.
	 */
	protected void updatePreview(FileNode node, File headerFile, HeaderInfo header) {
		if (headerFile != null && header != null) {
			currentPreviewNode = node;
			imagePreviewPanel.setVisible(true);
			imageNamePanel.setVisible(true);
			imageTypePanel.setVisible(true);
			imageDimsPanel.setVisible(true);
			voxelDimsPanel.setVisible(true);
			otherInfoPanel.setVisible(true);

			// makeNiceName also puts the full name in the label's tooltip; the name must be
			// non-null because its length is read.
			imageNameLabel.setText(makeNiceName(imageNameLabel,header.getImageName()));
			imageTypeLabel.setText("Image Type: "+header.getHeaderTypeDes());

			ImageDimensions imageDims = header.getImageDims();
			if (imageDims != null) {
				imageDimsLabel.setText("Image Dims (X, Y, Z): "+imageDims.getX()+TEXT_BY+imageDims.getY()+TEXT_BY+imageDims.getZ());
			} else {
				imageDimsLabel.setText("Image Dims (X, Y, Z): ? x ? x ?");
			}

			VoxelDimensions voxelDims = header.getVoxelDims();
			if (voxelDims != null) {
				voxelDimsLabel.setText("Voxel Dims (X, Y, Z): "+FORMATTER.format(voxelDims.getXSize())+TEXT_BY+FORMATTER.format(voxelDims.getYSize())+TEXT_BY+FORMATTER.format(voxelDims.getZSize()));
			} else {
				voxelDimsLabel.setText("Voxel Dims (X, Y, Z): ? x ? x ?");
			}
			// Wrapping the extra info in a 200-pixel HTML div makes long text wrap and stay
			// centered instead of widening the column.
			otherInfoLabel.setText(String.format("<html><div style=\"width:%dpx;text-align:center;\">%s</div><html>",200,header.getOtherInfo()));
			
			// This text becomes the thumbnail's tooltip, not a visible label; it holds data type
			// and orientation.
			StringBuffer sb = new StringBuffer(32);
			sb.append("<html>");
			
			ImageType imageType = header.getImageType();
			if(imageType != null) {
				sb.append("Data Type: "+header.getImageType().getBitsStored()+"-Bit "+header.getImageType().getByteTypeString());
			} else {
				sb.append("Data Type: ?");
			}
			sb.append("<br>Data Orientation: ").append(Orientation.getOrientationDescription(header.getOrientation())).append("</html>");
			
			// A thumbnail needs both slice geometry and voxel sizes for its aspect; without
			// either, the whole panel is hidden, including the labels just filled.
			if (imageDims != null && voxelDims != null) {
				//update the preview
				updateImagePreview(header);
				// Set after updateImagePreview so the tooltip belongs to the thumbnail just built.
				imagePreviewPanel.setToolTip(sb.toString());
			} else {
				clearPreview();
			}
		} else {
			clearPreview();
		}

		// Repaint runs on every path, so a cleared panel also redraws.
		repaint();
	}
	
	/**
	 * Surface overload: it reuses the image rows, so the dimensions row shows the reference, the
	 * voxel row the threshold and the last row the point count.
	 */
	protected void updatePreview(FileNode node, File headerFile, SurfaceInfo surfaceInfo) {
		if (headerFile != null && surfaceInfo != null) {
			currentPreviewNode = node;
			imagePreviewPanel.setVisible(true);
			imageNamePanel.setVisible(true);
			imageTypePanel.setVisible(true);
			imageDimsPanel.setVisible(true);
			voxelDimsPanel.setVisible(true);
			otherInfoPanel.setVisible(true);

			imageNameLabel.setText(makeNiceName(imageNameLabel,surfaceInfo.getSurfaceName()));
			imageTypeLabel.setText("Surface Type: "+surfaceInfo.getHeaderTypeDes());

			imageDimsLabel.setText("Reference: "+(surfaceInfo.getReference() != null ? surfaceInfo.getReference() : "(unknown)"));
			// Float.MIN_VALUE acts as the marker for "no threshold"; a value essentially equal to
			// it prints "(unknown)".
			voxelDimsLabel.setText("Threshold: "+(!MathUtilities.essentiallyEqual(surfaceInfo.getThreshold(),Float.MIN_VALUE) ? FORMATTER.format(surfaceInfo.getThreshold()) : "(unknown)"));

			int numPoints = surfaceInfo.getNumPoints();
			if (numPoints > 0) {
				// Formatted with US grouping, so 12345 points print as "12,345"; zero or a
				// negative count prints "(unknown)".
				otherInfoLabel.setText("Points: "+NumberFormat.getNumberInstance(Locale.US).format(numPoints));
			} else {
				otherInfoLabel.setText("Points: (unknown)");
			}

			BufferedImage previewImage = surfaceInfo.getPreviewImage();
			// A null preview image is passed through as is; the transform is only rebuilt when
			// there is an image, with unit sizes so pixel aspect is kept.
			imagePreviewPanel.setImageToPreview(previewImage);
			if (previewImage != null) {
				updateTransform(previewImage.getWidth(),previewImage.getHeight(),1.0,1.0);
			}
			imagePreviewPanel.setToolTip(surfaceInfo.getOtherInfo());
		} else {
			clearPreview();
		}

		repaint();
	}

	/**
	 * Example: a 30-character name yields characters 0 to 14, "..." and characters 25 to 29; a
	 * name of exactly 25 characters is returned unchanged.
	 */
	private String makeNiceName(JLabel label, String name) {
		label.setToolTipText(name);
		if (name.length() > MAX_FOLDER_NAME_SIZE) {
			String prefix = name.substring(0, MAX_FOLDER_NAME_PREFIX_SIZE);
			String suffix = name.substring(name.length() - MAX_FOLDER_NAME_SUFFIX_SIZE);
			return prefix + "..." + suffix;
		}
		return name;
	}

	/**
	 * Builds the thumbnail for an image header; each path that cannot produce a slice sets the
	 * panel's image to null rather than throwing.
	 */
	private void updateImagePreview(HeaderInfo header) {
		byte[] fileData;
		byte[] previewData;
		ImagePreviewData image = null;
		int numSlices = header.getImageDims().getSlices();
		int width = header.getImageDims().getCols();
		int height = header.getImageDims().getRows();
		// Flip mapping used below: index i maps to (i - subtract) * mul, which is i when not
		// flipped and n-1-i when flipped; with width 4, column 0 maps to (0-3)*-1 = 3.
		int rowMul = 1;
		int rowSubtract = 0;
		int colMul = 1;
		int colSubtract = 0;

		//get characteristics of the data
		int byteType = header.getImageType().getByteType();
		int numBytes = header.getImageType().getNumBytesPerVoxel();
		long bitMask = header.getImageType().createBitMask();
		boolean isLittleEndian = header.getImageType().isLittleEndian();
		// Multi-file handling only applies when there is more than one file URI.
		boolean isMultiFile = header.getMultiFiles() != null && header.getMultiFiles().length > 1;
		// Chosen by an exact match on the header's type description string.
		boolean isDICOM = header.getHeaderTypeDes().equals("DICOM");
		boolean flipCols = false;
		boolean flipRows = false;
		boolean flipZ = false;
		boolean flipY = false;
		boolean flipX = false;
		boolean compressed = header.isUsingCompression();
		// When this float array is non-empty it is used in place of reading any file.
		float[] previewImage = header.getPreviewImage();
		
		//figure out orientation
		String orient = header.getOrientation();
		// Indexing below relies on a valid string: the sign for an axis letter at position p sits
		// at p+3, and positions 0 and 1 name the axes along columns and rows.
		if (Orientation.isValidOrientationString(orient)) {
			//create upper case string
			orient = orient.toUpperCase();

			//figure out who needs to be flipped
			flipX = orient.charAt(orient.indexOf('X') + 3) != (Mango.getInstance().isRadiologicalMode() ? '-' : '+');
			// Y and Z flip whenever their sign is not '-'; X also depends on radiological mode.
			// For "XYZ+--", X flips only in radiological mode and Y and Z do not flip.
			flipY = orient.charAt(orient.indexOf('Y') + 3) != '-';
			flipZ = orient.charAt(orient.indexOf('Z') + 3) != '-';

			//figure out who goes along the columns
			if (orient.charAt(0) == 'X') {
				flipCols = flipX;
			} else if (orient.charAt(0) == 'Y') {
				flipCols = flipY;
			} else if (orient.charAt(0) == 'Z') {
				flipCols = flipZ;
			}
			
			//figure out who goes along the rows
			if (orient.charAt(1) == 'X') {
				flipRows = flipX;
			} else if (orient.charAt(1) == 'Y') {
				flipRows = flipY;
			} else if (orient.charAt(1) == 'Z') {
				flipRows = flipZ;
			}
			
			//adjust the subtraction and multiplication variables correspondingly
			if (flipCols) {
				// Flipping columns sets subtract to width-1 and mul to -1; the same pattern
				// applies to rows with height.
				colSubtract = width - 1;
				colMul = -1;
			} else {
				colSubtract = 0;
				colMul = 1;
			}
			if(flipRows) {
				rowSubtract = height - 1;
				rowMul = -1;
			} else {
				rowSubtract = 0;
				rowMul = 1;
			}
		}

		//image dimensions must describe a slice that fits in a single preview buffer
		if (!isPreviewSizeValid(width, height, numBytes)) {
			// Checked before a buffer is looked up or allocated, so oversized or empty slices
			// never reach the cache.
			imagePreviewPanel.setImageToPreview(null);
			return;
		}

		//find preview image data that has the correct width, height, and number of bytes per voxel
		for (ImagePreviewData anImage : previews) {
			// All three properties must match for reuse, because the buffer sizes follow from
			// them.
			if (anImage.getWidth() == width && anImage.getHeight() == height && anImage.getNumBytes() == numBytes) {
				image = anImage;
				break;
			}
		}

		//none found
		if (image == null) {
			//create a new ImagePreviewData object of the specified dimensions and with the specified number of bytes (per voxel)
			image = new ImagePreviewData(width, height, numBytes);

			//add it to the Vector
			previews.add(image);
		}

		//get the underlying data structures
		fileData = image.getImageData();
		// fileData receives the raw slice bytes; previewData receives one gray byte per pixel and
		// backs the image shown via image.getImage().
		previewData = image.getPreviewData();

		//determine which slice to display
		File imageFile = header.getImageFile();
		URI[] multiFiles = header.getMultiFiles();
		int numVoxels = width * height;
		// By default the middle slice (index numSlices/2) is read after the header's offset; e.g.
		// 256x256 two-byte voxels with 5 slices give header offset + 2 * 131072.
		int sliceSize = numVoxels * numBytes;

		//default offset
		int imageOffset = header.getImageDims().getImageOffset() + (sliceSize * (numSlices / 2));

		//if multi-file
		if (isMultiFile) {
			// Multi-file sets choose both the file and the offset within it, replacing the
			// default.
			int numTimepoints = header.getImageDims().getTimepoints();
			int numSlicesTotal = numSlices * numTimepoints;
			if (numTimepoints > 1) {
				// One file per timepoint: the first file is read at its middle slice, without the
				// header offset.
				if (numTimepoints == multiFiles.length) {
					imageFile = new File(multiFiles[0]);
					imageOffset = sliceSize * (numSlices / 2);
				} else if (numSlicesTotal == multiFiles.length) {
					imageFile = new File(multiFiles[numSlices / 2]);
					imageOffset = header.getMultiOffsets()[numSlices / 2];
				} else {
					imageFile = new File(multiFiles[multiFiles.length / 2]);
					imageOffset = header.getMultiOffsets()[multiFiles.length / 2];
				}
			} else {
				// Single timepoint: with at least one file per slice the middle slice's file is
				// used (20 slices, 20 files gives index 10); otherwise the middle file of the
				// list.
				if (numSlices <= multiFiles.length) {
					imageFile = new File(multiFiles[numSlices / 2]);
					imageOffset = header.getMultiOffsets()[numSlices / 2];
				} else {
					imageFile = new File(multiFiles[multiFiles.length / 2]);
					imageOffset = header.getMultiOffsets()[multiFiles.length / 2];
				}
			}
		}

		// Declared here so the finally block of the raw-data path can close it.
		BufferedInputStream fileIn = null;

		//if the header came from a preview image
		if (CollectionUtilities.isNotEmpty(previewImage)) {
			// An embedded array shorter than one slice cannot fill the thumbnail, so nothing is
			// shown.
			if (previewImage.length < numVoxels) {
				imagePreviewPanel.setImageToPreview(null);
				return;
			}

			double max = 0;
			double min = 0;

			//calculate minimum and maximum intensity values
			max = min = previewImage[0];

			for (int ctr = 1; ctr < previewImage.length; ctr++) {
				double temp = previewImage[ctr];

				if (temp < min) {
					min = temp;
				} else if (temp > max) {
					max = temp;
				}
			}

			// Stretches min..max to 0..255; with min 100 and max 1100, a value of 600 gives 127.5,
			// stored as 127. If min equals max the factor is infinite, and the check below shows
			// nothing in that case.
			double range = 255.0 / (max - min);

			//fill preview image data
			for (int ctrH = 0; ctrH < height; ctrH ++) {
				int offsetFileH = ctrH * width;
				// Rows are flipped on the destination side and columns on the source side; with
				// height 3 and rows flipped, source row 0 is written to destination row 2.
				int offsetH = (ctrH - rowSubtract) * rowMul * width;

				for (int ctrW = 0; ctrW < width; ctrW ++) {
					int offsetFile = offsetFileH + (ctrW - colSubtract) * colMul;
					int offset = offsetH + ctrW;
					// The double-to-byte cast keeps the low eight bits, so levels 128..255 are
					// stored as negative bytes holding the same unsigned gray value.
					previewData[offset] = (byte)((previewImage[offsetFile] - min) * range);
				}
			}

			//if min and max are not essentially equal
			if (!MathUtilities.essentiallyEqual(min,max)) {               
				//update the preview image
				imagePreviewPanel.setImageToPreview(image.getImage());
			} else {
				//reset the preview image so that nothing gets displayed
				imagePreviewPanel.setImageToPreview(null);
			}

			//update the image transform
			double colSize = header.getVoxelDims().getColSize(true);
			double rowSize = header.getVoxelDims().getRowSize(true);

			//get the number of columns and rows
			int cols = header.getImageDims().getCols();
			int rows = header.getImageDims().getRows();

			//update the transform
			updateTransform(cols,rows,colSize,rowSize);
		//else if the file exists
		} else if (imageFile != null && imageFile.exists()) {
			//if it's DICOM data
			if (isDICOM) {
				// Builds a one-image series from this single file; only the first slice of the
				// first returned volume is read, and imageOffset is not used on this path.
				try {
					//create a new DICOM object
					DICOM dicom = new DICOM(imageFile.toURI());

					//add it to the list of DICOM images
					List<DICOM> dicoms = new ArrayList<DICOM>();
					dicoms.add(dicom);

					//create a series and build the DICOM object
					Series series = new Series();
					series.buildDCM(dicom, dicoms);

					//get the first volume
					ByteBuffer[] volumes = series.getImageBuffers(true);
					ByteBuffer volume = volumes[0];

					//as float buffer
					volume.rewind();
					FloatBuffer buffer = volume.asFloatBuffer();

					// The float view must hold at least one full slice, or nothing is shown.
					if (buffer.limit() < numVoxels) {
						imagePreviewPanel.setImageToPreview(null);
						return;
					}

					double max;
					double min;

					//calculate minimum and maximum intensity values
					max = min = buffer.get(0);

					for (int ctr = 1; ctr < numVoxels; ctr++) {
						double temp = buffer.get(ctr);

						if (temp < min) {
							min = temp;
						} else if (temp > max) {
							max = temp;
						}
					}

					double range = 255.0 / (max - min);

					//fill preview image data
					for (int ctrH = 0; ctrH < height; ctrH ++) {
						int offsetFileH = ctrH * width;
						int offsetH = (ctrH - rowSubtract) * rowMul * width;

						for (int ctrW = 0; ctrW < width; ctrW ++) {
							int offsetFile = offsetFileH + (ctrW - colSubtract) * colMul;
							int offset = offsetH + ctrW;
							byte val = (byte)((buffer.get(offsetFile) - min) * range);
							previewData[offset] = val;
						}
					}

					//if min and max are not essentially equal
					if (!MathUtilities.essentiallyEqual(min,max)) {
						//update the preview image
						imagePreviewPanel.setImageToPreview(image.getImage());
					} else {
						//reset the preview image so that nothing gets displayed
						imagePreviewPanel.setImageToPreview(null);
					}

					//update the image transform
					double colSize = header.getVoxelDims().getColSize(true);
					double rowSize = header.getVoxelDims().getRowSize(true);

					//get the number of columns and rows
					int cols = header.getImageDims().getCols();
					int rows = header.getImageDims().getRows();

					//update the transform
					updateTransform(cols,rows,colSize,rowSize);
				} catch (IOException ex) {
					AppLogger.error(ex);
					imagePreviewPanel.setImageToPreview(null);
				} catch (InvalidHeaderException ex) {
					AppLogger.error(ex);
					imagePreviewPanel.setImageToPreview(null);
				}
			//else if using compression that the preview can't read
			} else if (header.isUsingCompression() && !header.isUsingPreviewCompatibleCompression()) {
				imagePreviewPanel.setImageToPreview(null);
			//else if the image is tiled
			} else if (header.getImageDims().isTiled()) {
				imagePreviewPanel.setImageToPreview(null);
			//else construct the preview image from image data
			} else {
				try {
					//open the image file, decompressing if needed
					if (compressed) {
						// If the gzip stream fails to open, fileIn is still null and finally would
						// not close the raw stream, so it is closed here before rethrowing.
						FileInputStream rawIn = new FileInputStream(imageFile);
						try {
							fileIn = new BufferedInputStream(new GZIPInputStream(rawIn));
						} catch (IOException ex) {
							rawIn.close();
							throw ex;
						}
					} else {
						fileIn = new BufferedInputStream(new FileInputStream(imageFile));
					}

					//skip the header
					long bytesToSkip = imageOffset;
					// skip may skip fewer bytes than asked, especially through gzip, so it is
					// repeated until the whole offset has been passed or the stream ends.
					long bytesSkipped = fileIn.skip(bytesToSkip);
					// Repeats skip until the offset is passed or a call skips nothing, which
					// avoids looping forever at end of stream.
					for(long totalBytesSkipped = bytesSkipped; totalBytesSkipped < bytesToSkip && bytesSkipped > 0; totalBytesSkipped += bytesSkipped) {
						bytesSkipped = fileIn.skip(bytesToSkip - totalBytesSkipped);
					}

					//read in data (middle slice)
					FileUtilities.readFully(fileIn, fileData);

					// min and max stay 0 when no branch below matches the byte count and type
					// code, so the equality check later shows no image.
					double max = 0;
					double min = 0;

					//if unsigned byte data 
					if ((numBytes == 1) && ((byteType == 3) || (byteType == 2))) {
						//calculate minimum and maximum intensity values
						max = min = fileData[0] & bitMask;

						// Masking with the long bitMask widens each value before comparing, so
						// samples are compared as masked non-negative numbers rather than signed
						// bytes.
						for (int ctr = 1; ctr < numVoxels; ctr++) {
							double temp = fileData[ctr] & bitMask;

							if (temp < min) {
								min = temp;
							} else if (temp > max) {
								max = temp;
							}
						}

						double range = 255.0 / (max - min);

						//fill preview image data
						for (int ctrH = 0; ctrH < height; ctrH ++) {
							int offsetFileH = ctrH * width;
							int offsetH = (ctrH - rowSubtract) * rowMul * width;

							for (int ctrW = 0; ctrW < width; ctrW ++) {
								int offsetFile = offsetFileH + (ctrW - colSubtract) * colMul;
								int offset = offsetH + ctrW;
								byte val = (byte)(((fileData[offsetFile] & bitMask) - min) * range);
								previewData[offset] = val;
							}
						}
					//else if 16-bit data
					} else if ((numBytes == 2) && ((byteType == 3) || (byteType == 2))) {
						// The wrapped buffer shares fileData, so the typed view reads the slice in
						// place with the header's byte order.
						ByteBuffer byteBuffer = ByteBuffer.wrap(fileData);
						byteBuffer.order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
						ShortBuffer shortBuffer = byteBuffer.asShortBuffer();

						//calculate minimum and maximum intensity values
						max = min = shortBuffer.get(0) & bitMask;

						for (int ctr = 1; ctr < numVoxels; ctr++) {
							double temp = shortBuffer.get(ctr) & bitMask;

							if (temp < min) {
								min = temp;
							} else if (temp > max) {
								max = temp;
							}
						}

						double range = 255.0 / (max - min);

						//fill preview image data
						shortBuffer.position(0);

						for (int ctrH = 0; ctrH < height; ctrH ++) {
							int offsetFileH = ctrH * width;
							int offsetH = (ctrH - rowSubtract) * rowMul * width;

							for (int ctrW = 0; ctrW < width; ctrW ++) {
								int offsetFile = offsetFileH + (ctrW - colSubtract) * colMul;
								int offset = offsetH + ctrW;
								offset = offsetH + ctrW;
								previewData[offset] = (byte)(((shortBuffer.get(offsetFile) & bitMask) - min) * range);
							}
						}
					//else if 32-bit data
					} else if ((numBytes == 4) && ((byteType == 3) || (byteType == 2))) {
						ByteBuffer byteBuffer = ByteBuffer.wrap(fileData);
						byteBuffer.order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
						IntBuffer intBuffer = byteBuffer.asIntBuffer();

						//calculate min and max
						max = min = intBuffer.get(0) & bitMask;

						for (int ctr = 1; ctr < numVoxels; ctr++) {
							double temp = intBuffer.get(ctr) & bitMask;

							if (temp < min) {
								min = temp;
							} else if (temp > max) {
								max = temp;
							}
						}

						double range = 255.0 / (max - min);

						//fill preview image data
						intBuffer.position(0);

						for (int ctrH = 0; ctrH < height; ctrH ++) {
							int offsetFileH = ctrH * width;
							int offsetH = (ctrH - rowSubtract) * rowMul * width;

							for (int ctrW = 0; ctrW < width; ctrW ++) {
								int offsetFile = offsetFileH + (ctrW - colSubtract) * colMul;  
								int offset = offsetH + ctrW;
								offset = offsetH + ctrW;
								previewData[offset] = (byte)(((intBuffer.get(offsetFile) & bitMask) - min) * range);
							}
						}
					//else if it's floating point data
					} else if ((numBytes == 4) && (byteType == 4)) {
						ByteBuffer byteBuffer = ByteBuffer.wrap(fileData);
						byteBuffer.order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
						FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
						
						//calculate min and max
						max = min = floatBuffer.get(0);
						
						for (int ctr = 1; ctr < numVoxels; ctr++) {
							double temp = floatBuffer.get(ctr);
							
							if (temp < min) {
								min = temp;
							} else if (temp > max) {
								max = temp;
							}
						}
						
						double range = 255.0 / (max - min);
						
						//fill preview image data
						floatBuffer.position(0);
						
						for (int ctrH = 0; ctrH < height; ctrH ++) {
							int offsetFileH = ctrH * width;
							int offsetH = (ctrH - rowSubtract) * rowMul * width;
							
							for (int ctrW = 0; ctrW < width; ctrW ++) {
								int offsetFile = offsetFileH + (ctrW - colSubtract) * colMul;
								int offset = offsetH + ctrW;
								offset = offsetH + ctrW;
								previewData[offset] = (byte)((floatBuffer.get(offsetFile) - min) * range);
							}
						}
					//else if in color
					} else if(byteType == 6 && numBytes >= 3) {
						// Each voxel spans numBytes bytes and its first three bytes are averaged
						// to one gray level; bytes 10, 20 and 30 give 20.
						max = min = fileData[0] & bitMask;

						for (int ctr = 1; ctr < numVoxels; ctr++) {
							// 0xFF & turns each signed byte into 0..255 before the mask is
							// applied.
							long temp1 = ((0xFF & fileData[    ctr *numBytes])      & bitMask);
							long temp2 = ((0xFF & fileData[1 + ctr *numBytes])      & bitMask);
							long temp3 = ((0xFF & fileData[2 + ctr *numBytes])      & bitMask);
							double temp = (temp1 + temp2 + temp3) / 3.0D;

							if (temp < min) {
								min = temp;
							} else if (temp > max) {
								max = temp;
							}
						}

						double range = 255.0 / (max - min);

						//fill preview image data
						for (int ctrH = 0; ctrH < height; ctrH ++) {
							// Source offsets are in bytes, so rows and columns are scaled by
							// numBytes; with width 100 and 3 bytes, row 2 starts at byte 600.
							int offsetFileH = ctrH * numBytes * width;
							int offsetH = (ctrH - rowSubtract) * rowMul * width;

							for (int ctrW = 0; ctrW < width; ctrW ++) {
								int offsetFile = offsetFileH + (ctrW - colSubtract) * colMul * numBytes;
								int offset = offsetH + ctrW;
								long temp1 = ((0xFF & fileData[    offsetFile]     )  & bitMask);
								long temp2 = ((0xFF & fileData[1 + offsetFile]     )  & bitMask);
								long temp3 = ((0xFF & fileData[2 + offsetFile]     )  & bitMask);
								double temp = (temp1 + temp2 + temp3)/3D;
								byte val = (byte)((temp - min) * range);
								previewData[offset] = val;
							}
						}
					}

					//if min and max are not essentially equal
					if (!MathUtilities.essentiallyEqual(min,max)) {
						//update the preview image
						imagePreviewPanel.setImageToPreview(image.getImage());
					} else {
						//reset the preview image so that nothing gets displayed
						imagePreviewPanel.setImageToPreview(null);
					}

					//update the image transform
					double colSize = header.getVoxelDims().getColSize(true);
					double rowSize = header.getVoxelDims().getRowSize(true);

					//get the number of columns and rows
					int cols = header.getImageDims().getCols();
					int rows = header.getImageDims().getRows();

					//update the transform
					updateTransform(cols,rows,colSize,rowSize);
				} catch (FileNotFoundException ex) {
					AppLogger.error(ex);
					imagePreviewPanel.setImageToPreview(null);
				} catch (IOException ex) {
					AppLogger.error(ex);
					imagePreviewPanel.setImageToPreview(null);
				} finally {
					// A failure to close is only logged as a warning and does not change the
					// preview already set.
					try {
						if (fileIn != null) {
							fileIn.close();
						}
					} catch (IOException ex) {
						AppLogger.warn(ex);
					}
				}
			}
		//else the image must not have data associated with it
		} else {
			// Reached when there is no embedded preview and the data file is null or absent.
			imagePreviewPanel.setImageToPreview(null);
		}
	}
	
	/**
	 * The product is computed in long so large dimensions cannot overflow int; a zero byte count
	 * counts as 1. A 50000 x 50000 single-byte slice is 2.5 billion bytes and is rejected.
	 */
	private static boolean isPreviewSizeValid(int width, int height, int numBytes) {
		return width > 0 && height > 0 && numBytes >= 0 && ((long) width * height * Math.max(numBytes, 1)) <= Integer.MAX_VALUE;
	}

	/**
	 * Fits the physically longer side to PREVIEW_SIZE and scales the other by the voxel size
	 * ratio. With 256 columns of size 1 and 128 rows of size 2, both sides span 256, so the else
	 * branch gives scaleX 1.015625 and scaleY 2.03125.
	 */
	private void updateTransform(double cols, double rows, double colSize, double rowSize) {
		double width = cols * colSize;
		double height = rows * rowSize;
		double scaleX;
		double scaleY;

		if (width > height) {
			scaleX = PREVIEW_SIZE / cols;
			scaleY = ((double)PREVIEW_SIZE / cols) * (rowSize/colSize);
		} else {
			scaleX = ((double)PREVIEW_SIZE / rows) * (colSize/rowSize);
			scaleY = (double)PREVIEW_SIZE / rows;
		}

		// Only horizontal centering is applied; the vertical offset is always 0, so a wide image
		// sits at the top. A 100 x 200 image with unit voxels scales by 1.3 and is shifted 65
		// pixels right.
		double transX = (PREVIEW_SIZE - (cols * scaleX)) / 2.0;
		imagePreviewPanel.getPreviewTransform().setTransform(scaleX,0,0,scaleY,transX,0);
	}
}
