/*
 * Wraps a file or directory as a Swing tree node for an image browser, and summarizes the images,
 * surfaces and ROI files that a directory holds. The static block gathers the file extensions of
 * every loaded image-header format and surface reader. loadImages lists a directory once and adds
 * a child for each subdirectory, recognized header, surface file, old ROI file and DICOM series.
 * Files already used by an earlier image are dropped from a "remaining" list, so they are not
 * shown twice. makeHeaderInfo turns a parsed Header into a HeaderInfo, and for ROI images
 * readROIData counts the points, lines and mask colors in the NIFTI extension.
 */
package edu.garsalio.ric.mango.dialogs.imagebrowser;

import edu.garsalio.ric.mango.core.StringComparator;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceData;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader;
import edu.garsalio.ric.roi.Metadata;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.visualization.surface.primitives.Overlay;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.Orientation;
import edu.garsalio.ric.volume.ReadableHeader;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.formats.dicom.DICOM;
import edu.garsalio.ric.volume.formats.dicom.Series;
import edu.garsalio.ric.volume.formats.nifti.NIFTI;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

/**
 * A representation of a file on the file system.
 */
public class FileNode implements TreeNode {
	/**
	 * Set only through the private constructor for files read as images or ROIs; when non-null it
	 * decides toString and getImageType.
	 */
	private HeaderInfo headerInfo;
	/**
	 * Set only for surface files that loadImages read successfully; getImageType falls back to it
	 * when headerInfo is null.
	 */
	private SurfaceInfo surfaceInfo;
	/**
	 * Guards loadImages so a directory is listed at most once; it is never cleared, so later
	 * changes on disk do not reach this node.
	 */
	private boolean childrenLoaded;
	/**
	 * Only toggled from outside; while true, toString shows SCANNING_LABEL unless headerInfo is
	 * set.
	 */
	private boolean scanning;

	final private File file;
	/**
	 * Filled only by loadImages and then sorted, so the indices used by getChildAt and getIndex
	 * refer to the sorted order.
	 */
	final private Vector<FileNode> children = new Vector<>();
	/**
	 * Captured at construction, whereas getAllowsChildren and isLeaf ask the file system again on
	 * every call.
	 */
	final private boolean directory;

	/**
	 * Extensions with a leading dot, matched in insertion order: plugin formats first, then
	 * KNOWN_HEADER_EXTENSIONS. The first suffix match wins in both makeNiceImageName and
	 * loadImages.
	 */
	private final static Vector<String> LOADED_FORMATS = new Vector<>();
	private final static Vector<String> LOADED_SURFACE_FORMATS = new Vector<>();

	/**
	 * Has no leading dot, so endsWith matches any name that ends in "roi.gz".
	 */
	public static final String OLD_ROI_EXT = "roi.gz";
	public static final List<String> KNOWN_HEADER_EXTENSIONS = CollectionUtilities
		.immutable(".nii", ".nii.gz", ".mnc.gz", ".hdr", ".des");

	public static final String SCANNING_LABEL = "Scanning...";
	/**
	 * "Scanning..." has 11 characters, so this is 16; toString right-pads shorter directory names
	 * to this width.
	 */
	public static final int MINIMUM_LENGTH = SCANNING_LABEL.length() + 5;

	static {
		//Load all of the plugins so they can be queried.
		Volume.loadFormats();

		// Series formats are skipped here because loadImages finds DICOM files through its own
		// extension and content check.
		for (final ReadableHeader format : Header.LOADED_READABLE_FORMATS) {
			//DICOM series are handled separately.
			if (!(format instanceof Series)) {
				String ext = format.getPreferredFileExtension();

				// Normalizes to a leading dot, e.g. "nii" becomes ".nii", so that endsWith does
				// not match a name merely ending in those letters.
				if (ext.charAt(0) != '.') {
					ext = "." + ext;
				}

				LOADED_FORMATS.add(ext);
			}
		}

		//Add the listed extensions.
		for (String element : KNOWN_HEADER_EXTENSIONS) {
			LOADED_FORMATS.add(element);
		}

		// Surface extensions are stored as returned, without the leading-dot normalization used
		// for image formats.
		String[] surfaceFormatExtensions = SurfaceReader.getFormatExtensions();
		for (String surfaceFormatExtension : surfaceFormatExtensions) {
			LOADED_SURFACE_FORMATS.add(surfaceFormatExtension);
		}
	}

	/**
	 * Strips the first matching known extension, cutting at that extension's first occurrence.
	 * With no match it cuts at the first dot, e.g. "study.v2.dat" becomes "study"; a name without
	 * a dot is returned whole.
	 */
	private static String makeNiceImageName(File file) {
		String name = file.getName();

		for (int ctrExt = 0; ctrExt < LOADED_FORMATS.size(); ctrExt++) {
			if (name.endsWith(LOADED_FORMATS.get(ctrExt))) {
				return name.substring(0, name
					.indexOf(LOADED_FORMATS.get(ctrExt)));
			}
		}

		final int dotIndex = name.indexOf('.');

		if (dotIndex != -1) {
			name = name.substring(0, dotIndex);
		}

		return name;
	}

	/**
	 * Records whether the file is a directory; header and surface info stay null until the private
	 * constructors set them.
	 */
	protected FileNode(final File file) {
		this.file = file;
		directory = file.isDirectory();
	}

	private FileNode(final File file, final HeaderInfo headerInfo) {
		this(file);
		this.headerInfo = headerInfo;
	}

	private FileNode(final File file, final SurfaceInfo surfaceInfo) {
		this(file);
		this.surfaceInfo = surfaceInfo;
	}

	@Override
	public Enumeration<FileNode> children() {
		return children.elements();
	}

	/**
	 * Two FileNodes are equal if their files are equal.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		final FileNode other = (FileNode) obj;

		if (file == null) {
			if (other.file != null) {
				return false;
			}
		} else if (!file.equals(other.file)) {
			return false;
		}

		return true;
	}

	@Override
	public boolean getAllowsChildren() {
		return file.isDirectory();
	}

	@Override
	public TreeNode getChildAt(final int childIndex) {
		return children.get(childIndex);
	}

	@Override
	public int getChildCount() {
		return children.size();
	}

	public File getFile() {
		return file;
	}

	public HeaderInfo getHeaderInfo() {
		return headerInfo;
	}

	/**
	 * Takes the view name from the third character of a six-character orientation string, where
	 * 'X', 'Y' and 'Z' map to Sagittal, Coronal and Axial. Example: dimensions 256, 256 and 180
	 * with 'Z' give " (256 x 256 x 180  Axial) ". Surfaces, missing dimensions and nodes without
	 * info give "".
	 */
	public String getImageDescription() {
		if (headerInfo != null) {
			final ImageDimensions id = headerInfo.getImageDims();

			if (id != null) {
				final int timepoints = id.getTimepoints();

				String orientationString = headerInfo.getOrientation();
				String direction = null;

				if (orientationString != null && orientationString.length() == 6) {
					if (orientationString.charAt(2) == 'X') {
						direction = "Sagittal";
					} else if (orientationString.charAt(2) == 'Y') {
						direction = "Coronal";
					} else if (orientationString.charAt(2) == 'Z') {
						direction = "Axial";
					} else {
						direction = "Unknown";
					}
				} else {
					direction = "Unknown";
				}

				String dataString = " (" + id.getX() + " x " + id.getY() + " x " + id.getZ() + "  " + direction + ") ";

				// Adds a series note only for more than one timepoint; e.g. 10 appends " (10
				// Series Points) ".
				if (timepoints > 1) {
					dataString += " (" + timepoints + " Series Points) ";
				}

				return dataString;
			} else {
				return "";
			}
		} else if (surfaceInfo != null) {
			return "";
		}

		return "";
	}

	public String getImageType() {
		if (headerInfo != null) {
			return headerInfo.getHeaderTypeDes();
		} else if (surfaceInfo != null) {
			return surfaceInfo.getHeaderTypeDes();
		}

		return "";
	}

	@Override
	public int getIndex(final TreeNode node) {
		// The cast throws ClassCastException for a node of another type. The search is linear and
		// returns -1 when no child is equal.
		final FileNode child = (FileNode) node;
		final Enumeration<FileNode> children = children();
		int index = -1;

		while (children.hasMoreElements()) {
			index++; //It will be 0 when the first index is being checked.

			if (child.equals(children.nextElement())) {
				return index;
			}
		}

		return -1;
	}

	@Override
	public TreeNode getParent() {
		// Builds a new node with nothing loaded and no info on each call, and returns null at the
		// file-system root.
		final File parent = file.getParentFile();

		if (parent != null) {
			return new FileNode(parent);
		}

		return null;
	}

	/**
	 * TreePath of the ancestors of this node, starting at the root element.
	 */
	public TreePath getPath() {
		// Holds only the ancestors, root first, and not this node itself; for /a/b/c.nii the path
		// is [/, /a, /a/b].
		final Vector<TreeNode> nodes = new Vector<>();

		TreeNode parent = getParent();

		while (parent != null) {
			nodes.insertElementAt(parent, 0);
			parent = parent.getParent();
		}

		return new TreePath(nodes.toArray(new TreeNode[nodes.size()]));
	}

	public SurfaceInfo getSurfaceInfo() {
		return surfaceInfo;
	}

	/**
	 * Only the file is examined by this method.
	 */
	@Override
	public int hashCode() {
		// Uses only the file, to stay consistent with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + (file == null ? 0 : file.hashCode());
		return result;
	}

	public boolean isChildrenLoaded() {
		return childrenLoaded;
	}

	public boolean isDirectory() {
		return directory;
	}

	@Override
	public boolean isLeaf() {
		return !file.isDirectory();
	}

	public boolean isScanning() {
		return scanning;
	}

	public void setScanning(final boolean scanning) {
		this.scanning = scanning;
	}

	@Override
	public String toString() {
		// Priority order: image name, then the scanning label, then the padded directory name,
		// then the plain file name. E.g. directory "data" becomes "data" followed by 12 spaces.
		if (headerInfo != null) {
			return headerInfo.getImageName();
		}

		if (scanning) {
			return SCANNING_LABEL;
		}

		if (getAllowsChildren()) {
			final String name = file.getName();

			if (name.length() < MINIMUM_LENGTH) {
				return StringUtils.rightPad(name, MINIMUM_LENGTH); //Pads with spaces on the right.
			}
		}

		return file.getName();
	}

	protected void loadImages() {
		if (childrenLoaded) {
			return;
		}

		// Set before listing, so a failed listing is not retried either.
		childrenLoaded = true;

		// listFiles returns null when this is not a directory or on an I/O error; children then
		// stay empty but are still sorted below.
		final File[] files = file.listFiles(ImageBrowser.FILE_FILTER);
		final Vector<File> allFiles = new Vector<> ();
		// Files not yet used by some child; removing a header's image file or a series' members
		// here makes the contains check below skip them later.
		final Vector<File> allFilesRemaining = new Vector<> ();
		URI[] multiURIs;
		File[] multiFiles;
		Header header;

		if (files != null) {
			for (final File listedFile : files) {
				allFiles.add(listedFile);
				allFilesRemaining.add(listedFile);
			}

			final Iterator<File> it = allFiles.iterator();
			// Only the first DICOM candidate triggers a read of the whole folder; every later
			// DICOM file in this directory is skipped by this flag.
			boolean processedDicomFolder = false;

			while (it.hasNext()) {
				File file = it.next();

				if (file.isDirectory()) {
					children.add(new FileNode(file));
					allFilesRemaining.remove(file);
				} else {
					if (allFilesRemaining.contains(file)) {
						//The file may have been removed as part of a multi file series, so
						//make sure that it is in the remaining list.
						allFilesRemaining.remove(file);

						final String filename = file.getName();
						boolean processed = false;

						//If the specified filename's extension doesn't match any of the known
						//filenames, then the file is not scanned for being a recognized image
						//file.
						for (int ctrExt = 0; ctrExt < LOADED_FORMATS.size(); ctrExt++) {
							if (filename.endsWith(LOADED_FORMATS.get(ctrExt))) {
								try {
									// The loop breaks after the first matching extension whether
									// parsing succeeded or not, so each file is tried against at
									// most one header format.
									header = new Header(file);

									File imageFile = new File(header.getImageFile());
									// The data file named by the header is removed so that it is
									// not listed as a second child.
									allFilesRemaining.remove(imageFile);

									multiURIs = header.getMultiImageFiles();
									multiFiles = null;

									if (multiURIs != null) {
										multiFiles = new File[multiURIs.length];

										for (int ctrM = 0; ctrM < multiURIs.length; ctrM++) {
											multiFiles[ctrM] = new File(multiURIs[ctrM]);

											//Multi file images shouldn't be checked.
											allFilesRemaining.remove(multiFiles[ctrM]);
										}
									}

									final HeaderInfo headerInfoChild
										= makeHeaderInfo(header, file, imageFile);
									children.add(new FileNode(file, headerInfoChild));
									header = null;

									processed = true;
								} catch (final InvalidHeaderException ex) {
									AppLogger.warn(ex);
								} catch (final Exception ex) {
									AppLogger.warn(ex);
								}
								break;
							}
						}

						// Add surfaces as children:
						for (int surfaceCtr = 0; surfaceCtr < LOADED_SURFACE_FORMATS.size(); surfaceCtr++) {
							// Only the surface header is read, which fills shapes and type. A
							// child is added only when at least one surface comes back, but
							// processed is set even when none does, which keeps the file out of
							// the DICOM check.
							if (filename.endsWith(LOADED_SURFACE_FORMATS.get(surfaceCtr))) {
								// Only the header is read, since this is called for each file
								// in a directory.
								SurfaceReader sr = new SurfaceReader();
								Vector<Shape> shapes = new Vector<>();
								StringBuffer type = new StringBuffer();
								Surface[] surfaces = sr.readHeader(file, shapes, type);

								if (surfaces != null && surfaces.length > 0) {
									SurfaceInfo surfaceInfoChild = makeSurfaceInfo(file, surfaces, shapes, type
										.toString());
									children.add(new FileNode(file, surfaceInfoChild));
								}
								processed = true; // this file is done
							}
						}

						// Old ROI files ended with ".roi.gz". Add them as children:
						if (filename.endsWith(OLD_ROI_EXT)) {
							HeaderInfo headerInfoChild = new HeaderInfo();
							headerInfoChild.setHeaderFile(file);
							headerInfoChild.setHeaderTypeDes("ROI");
							headerInfoChild.setImageName(makeNiceImageName(file));
							headerInfoChild.setRoi(true);
							children.add(new FileNode(file, headerInfoChild));
							processed = true; // this file is done
						}

						//The next code depends on the above file testing and on the fact
						//that processed will not be false if it was processed already.
						if (!processed && !processedDicomFolder &&
							(FileUtilities.extensionMatches(FileUtilities.getExtension(file),
								CollectionUtilities.array(Series.COMMON_EXTENSIONS)) ||
								"DICOM".equals(Header.detectHeaderType(file)))) {
							//This is the first DICOM file that is being stumbled upon in this
							//folder.  All of the DICOM files need to be identified, even if there
							//are files that are not images.  The entire DICOM series is then read
							//before moving on to the rest of the images in this folder.
							header = null;

							processedDicomFolder = true;

							final TreeMap<String, Vector<DICOM>> dicomMap
								= new TreeMap<> ();

							try {
								// Reads the whole parent folder and groups its DICOM headers into
								// the map, one vector per key; the value 3 is passed as given. On
								// an IOException whatever the map already holds is used.
								Header.doReadDICOMFolder(file.getParentFile(), dicomMap, 3);
							} catch (final IOException ex) {
								AppLogger.warn(ex);
							}

							final Collection<Vector<DICOM>> values = dicomMap.values();
							final int size = values.size();

							if (size > 0) {
								final Object[] valueArray = values.toArray();

								// Each map value becomes one child node named after its first
								// file, and every member file is taken out of the remaining list.
								for (final Object value : valueArray) {
									final Vector<DICOM> chosenDICOM = (Vector<DICOM>) value;
									int ctrD;

									final int size1 = chosenDICOM.size();
									final DICOM[] dicomArray = new DICOM[size1];
									multiFiles = new File[size1];
									File chosenFile;

									for (ctrD = 0; ctrD < size1; ctrD++) {
										dicomArray[ctrD]
											= chosenDICOM.elementAt(ctrD);

										//provide some relief to memory
										dicomArray[ctrD].clearPrivateTagData();

										multiFiles[ctrD] = new File(
											dicomArray[ctrD].getImageFile());

										//Files that are part of a multi part series should
										//be ignored.
										allFilesRemaining.remove(multiFiles[ctrD]);
									}

									// The first file in the series stands for both the header file
									// and the image file of the child.
									chosenFile = new File(dicomArray[0].getImageFile());

									header = new Header();

									try {
										// A series that fails to build a header is logged and gets
										// no child; the other series still do.
										header.createFromDICOMHeaders(dicomArray);

										final HeaderInfo headerInfoChild
											= makeHeaderInfo(header, chosenFile, chosenFile);
										children.add(new FileNode(chosenFile, headerInfoChild));
									} catch (final InvalidHeaderException ex) {
										AppLogger.errorMinimal(ex);
									} catch (final VolumeIOException ex) {
										AppLogger.errorMinimal(ex);
									} catch (final IOException ex) {
										AppLogger.errorMinimal(ex);
									}

									header = null; //clear DICOM
									processed = true;
								}
							}
						}
					}
				}
			}
		}

		//Sort the header info objects.
		Collections.sort(children, new StringComparator());

	}

	/**
	 * Copies the fields the browser shows out of a parsed header and then clears it. Invalid
	 * headers get the "BAD HEADER" type and an error flag. ROI images get a counts summary, and
	 * other valid headers get their plugin name and preview. A valid header that is neither an ROI
	 * nor has a readable plugin gets no type description or name.
	 */
	private HeaderInfo makeHeaderInfo(final Header header, final File headerFile, final File imageFile) {
		final boolean valid = header.isValid();
		boolean isMangoROI = false;
		final HeaderInfo headerInfoChild = new HeaderInfo();
		headerInfoChild.setHeaderFile(headerFile);
		headerInfoChild.setImageFile(imageFile);

		if (valid) {
			new Orientation(header.getOrientationString(),
					header.getImageDimensions(), header.getVoxelDimensions(),
					header.getOrigin());
			headerInfoChild.setImageDims(header.getImageDimensions());
			headerInfoChild.setVoxelDims(header.getVoxelDimensions());
			headerInfoChild.setImageType(header.getImageType());
			headerInfoChild.setImageDes(header.getImageDescription());
			headerInfoChild.setOrientation(header.getOrientationString());
			headerInfoChild.setMultiFiles(header.getMultiImageFiles());
			headerInfoChild.setMultiOffsets(header.getMultiImageOffsets());
			headerInfoChild.setOtherInfo(header.getAllDescriptiveData(-1));
			// An image counts as an ROI when it has either NIFTI extension code, or else a
			// description starting with "Mango ROI". In both cases the image type's byte type must
			// also equal 3.
			isMangoROI = header.hasExtension(NIFTI.getHeaderExtensionMagicNumberOld()[0]) ||
				header.hasExtension(NIFTI.getHeaderExtensionMagicNumber1()[0]);

			//Without the extension, fall back to the image description.
			if (!isMangoROI) {
				final String description = header.getImageDescription().getDescription();

				if (description != null) {
					isMangoROI = description.startsWith("Mango ROI");
				}
			}

			isMangoROI &= header.getImageType().getByteType() == 3;
		} else {
			headerInfoChild.setError(true);
		}

		headerInfoChild.setRoi(isMangoROI);

		if (!valid) {
			headerInfoChild.setHeaderTypeDes("BAD HEADER");
			headerInfoChild.setImageName(makeNiceImageName(headerFile));
		} else if (isMangoROI) {
			headerInfoChild.setHeaderTypeDes("ROI");
			headerInfoChild.setImageName(makeNiceImageName(headerFile));

			byte[] extension = null;

			if (header.isNIFTI()) {
				extension = header.getNIFTIObject().getExtension();
			}

			if (CollectionUtilities.isNotEmpty(extension)) {
				final int[] counts = readROIData(extension, header.getImageDimensions(),
					header.getImageType().isLittleEndian());

				StringBuffer sb = new StringBuffer();

				// counts[2] is -1 when the mask colors are unknown, and the masks line is then
				// left out. E.g. {4, 2, 1} gives "Masks: 1 Color<br>Lines: 2<br>Points: 4".
				if (counts[2] >= 0) {
					if (counts[2] == 0) {
						sb.append("Masks: None");
					} else if (counts[2] == 1) {
						sb.append("Masks: 1 Color");
					} else {
						sb.append("Masks: " + counts[2] + " Colors");
					}
				}

				if (counts[1] > 0) {
					if (sb.toString().length() > 0) {
						sb.append("<br>");
					}

					sb.append("Lines: " + counts[1]);
				}

				if (counts[0] > 0) {
					if (sb.toString().length() > 0) {
						sb.append("<br>");
					}

					sb.append("Points: " + counts[0]);
				}

				// Replaces the descriptive data set above with the ROI summary.
				headerInfoChild.setOtherInfo(sb.toString());
			}
		} else if (header.getReadable() != null) {
			final ReadableHeader readable = header.getReadable();

			headerInfoChild.setHeaderTypeDes(readable.getPluginName());
			headerInfoChild.setImageName(makeNiceImageName(headerFile));

			try {
				// These errors are thrown when a plugin class lacks the preview method; the
				// preview is then left unset and the rest of the info is kept.
				headerInfoChild.setPreviewImage(readable.getPreviewImage());
			} catch (final AbstractMethodError err) {
				AppLogger.warn("This plugin is missing required methods and should be updated. ("
					+ err.getMessage() + ")");
			} catch (final NoSuchMethodError err) {
				AppLogger.warn("This plugin is missing required methods and should be updated. ("
					+ err.getMessage() + ")");
			}
		}

		// Cleared once every needed value is copied out, so the header's data is not kept for each
		// listed file.
		header.clear();
		return headerInfoChild;
	}

	/**
	 * The ROI data itself can be a huge amount of space, so the class is jumping
	 * right to where the important metadata is stored.
	 *
	 * @return int[] { numPoints, numLines, numColors }
	 */
	public int[] readROIData(final byte[] vectorData, final ImageDimensions id,
		final boolean littleEndian) {
		String xmlStr = null;

		int[] counts = new int[3];
		counts[2] = -1;

		if ((vectorData != null) && (vectorData.length > 0)) {
			final ByteBuffer vecBuffer = ByteBuffer.wrap(vectorData);
			vecBuffer.order((littleEndian) ? (ByteOrder.LITTLE_ENDIAN)
				: (ByteOrder.BIG_ENDIAN));

			boolean readOldMetaData = false;

			//Read the lengths of the various parts of the ROI.
			final int poiStart = 8;

			if (vectorData.length < poiStart + 4) {
				return counts;
			}

			vecBuffer.position(poiStart);

			final int poiSize = vecBuffer.getInt(); // length

			// Trailing 4 asks for room for the next section's length int; the sagittal check uses
			// 0 because the label section may be absent.
			if (!sectionFits(vectorData.length, poiStart + 4, poiSize, 4)) {
				return counts;
			}

			final int loiAxialStart = poiStart + poiSize + 4;
			vecBuffer.position(loiAxialStart);

			final int loiAxialSize = vecBuffer.getInt(); // length

			if (!sectionFits(vectorData.length, loiAxialStart + 4, loiAxialSize, 4)) {
				return counts;
			}

			final int loiCoronalStart = loiAxialStart + loiAxialSize + 4;
			vecBuffer.position(loiCoronalStart);

			final int loiCoronalSize = vecBuffer.getInt(); // length

			if (!sectionFits(vectorData.length, loiCoronalStart + 4, loiCoronalSize, 4)) {
				return counts;
			}

			final int loiSagittalStart = loiCoronalStart + loiCoronalSize + 4;
			vecBuffer.position(loiSagittalStart);

			final int loiSagittalSize = vecBuffer.getInt(); // length

			if (!sectionFits(vectorData.length, loiSagittalStart + 4, loiSagittalSize, 0)) {
				return counts;
			}

			final int labelStaticStart = loiSagittalStart + loiSagittalSize + 4;
			vecBuffer.position(labelStaticStart);

			int labelStaticSize = 0;
			// Fewer than 4 bytes left means there is no label section, and labelStaticSize stays
			// 0.
			final int remaining = vecBuffer.limit() - vecBuffer.position();

			if (remaining >= 4) {
				//The static label section may be absent.
				labelStaticSize = vecBuffer.getInt();

				if (!sectionFits(vectorData.length, labelStaticStart + 4, labelStaticSize, 0)) {
					return counts;
				}
			}

			if (poiSize > 0) {
				readOldMetaData = true;

				final byte[] poiData = new byte[poiSize];
				// Offset 12 is poiStart plus the 4-byte length, where the point data begins.
				System.arraycopy(vectorData, 12, poiData, 0, poiData.length);

				counts[0] += POIManager.countPoints(poiData);
			}

			if (loiAxialSize > 0) {
				readOldMetaData = true;

				final byte[] loiAxialData = new byte[loiAxialSize];
				System.arraycopy(vectorData, loiAxialStart + 4, loiAxialData, 0,
					loiAxialData.length);

				counts[1] += LOIManager.countData(loiAxialData);
			}

			if (loiCoronalSize > 0) {
				readOldMetaData = true;

				final byte[] loiCoronalData = new byte[loiCoronalSize];
				System.arraycopy(vectorData, loiCoronalStart + 4, loiCoronalData, 0,
					loiCoronalData.length);

				counts[1] += LOIManager.countData(loiCoronalData);
			}

			if (loiSagittalSize > 0) {
				readOldMetaData = true;

				final byte[] loiSagittalData = new byte[loiSagittalSize];
				System.arraycopy(vectorData, loiSagittalStart + 4, loiSagittalData, 0,
					loiSagittalData.length);

				counts[1] += LOIManager.countData(loiSagittalData);
			}

			if (labelStaticSize > 0) {
				readOldMetaData = true;

				final byte[] labelData = new byte[labelStaticSize];
				System.arraycopy(vectorData, labelStaticStart + 4, labelData, 0,
					labelData.length);

				//TODO add label counting
			}

			// When every section is empty the data is read in the newer XML form instead. The
			// first 28 bytes are skipped and the rest is decoded as UTF-8. The result of
			// readMetadata replaces counts entirely, and a failure is logged and keeps {0, 0, -1}.
			if (!readOldMetaData) {
				//try as XML and check the metadata
				final int headerSize = 28;
				final int xmlSize = vectorData.length - headerSize;

				if (xmlSize < 0) {
					return counts;
				}

				final byte[] xmlData = new byte[xmlSize];
				System.arraycopy(vectorData, headerSize, xmlData, 0, xmlSize);

				try {
					xmlStr = new String(xmlData, "utf-8");
					counts = Metadata.readMetadata(null, false, xmlStr);
				} catch (final UnsupportedEncodingException ex) {
					AppLogger.error(ex);
				} catch (final ParserConfigurationException ex) {
					AppLogger.error(ex);
				} catch (final SAXException ex) {
					AppLogger.error(ex);
				} catch (final IOException ex) {
					AppLogger.error(ex);
				}
			}
		}

		return counts;
	}

	/**
	 * Checks that a section of size bytes starting at dataStart still leaves trailing bytes within
	 * length. Subtraction is used so no int sum can overflow. Example: length 100, dataStart 12,
	 * trailing 4 allows sizes up to 84.
	 */
	private static boolean sectionFits(final int length, final int dataStart, final int size,
		final int trailing) {
		return size >= 0 && dataStart >= 0 && dataStart <= length
			&& size <= length - dataStart - trailing;
	}

	/**
	 * The first surface is the primary one and supplies the name, counts, threshold, overlays and
	 * preview. Extra surfaces and shapes add up, e.g. 3 surfaces and 2 shapes give 4 shapes.
	 * loadImages calls this only with a non-empty array.
	 */
	private SurfaceInfo makeSurfaceInfo(final File headerFile, final Surface[] surfaces,
		final Vector<Shape> shapes, final String typeName) {
		final SurfaceInfo surfaceInfoChild = new SurfaceInfo();
		surfaceInfoChild.setHeaderTypeDes(typeName);
		surfaceInfoChild.setSurfaceName(makeNiceImageName(headerFile));
		surfaceInfoChild.setReference(surfaces[0].getName());
		surfaceInfoChild.setNumPoints(surfaces[0].getNumPoints());
		surfaceInfoChild.setNumTriangles(surfaces[0].getNumTriangles());
		surfaceInfoChild.setNumShapes(surfaces.length - 1 + shapes.size());
		surfaceInfoChild.setOtherInfo(surfaces[0].getDescription());
		surfaceInfoChild.setThreshold(surfaces[0].getThreshold());

		final Overlay[] overlays = surfaces[0].getOverlays();
		surfaceInfoChild.setNumOverlays(overlays != null ? overlays.length : 0);

		if (surfaces[0] instanceof SurfaceData) {
			surfaceInfoChild.setPreviewImage(((SurfaceData) surfaces[0])
			.getPreviewImage());
		}

		return surfaceInfoChild;
	}
}
