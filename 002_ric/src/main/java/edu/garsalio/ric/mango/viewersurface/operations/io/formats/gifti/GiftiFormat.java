/*
 * Moves a triangle surface between the viewer and GIFTI XML files in both directions, and builds
 * the Swing panel whose choices steer the export. Writing takes the surface chosen in the panel
 * and shifts and flips its vertices and normals into file space, using offsets derived from the
 * base volume. It packs points, optional normals, optional RGBA colors and triangle indices as
 * gzip-Base64 data arrays, and colors can also go to a companion .label.gii or .rgba.gii file.
 * Reading applies the inverse transform, generates normals when the file has none, and restores
 * title and threshold from metadata. The panel controls are shared state: getOptionsPanel must run
 * before getOptions, setOptions or writeSurfaceFile, all of which read them.
 */
package edu.garsalio.ric.mango.viewersurface.operations.io.formats.gifti;

import com.jogamp.common.nio.Buffers;

import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceData;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.NormalsGenerator;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.DateUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormatException;
import edu.garsalio.ric.visualization.surface.io.formats.gifti.DataArray;
import edu.garsalio.ric.visualization.surface.io.formats.gifti.GIFTI;
import edu.garsalio.ric.visualization.surface.io.formats.gifti.GiftiFormatException;
import edu.garsalio.ric.visualization.surface.io.formats.gifti.GiftiReader;
import edu.garsalio.ric.visualization.surface.io.formats.gifti.GiftiTransform;
import edu.garsalio.ric.visualization.surface.io.formats.gifti.GiftiWriter;
import edu.garsalio.ric.visualization.surface.io.formats.gifti.Label;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * An implementation of GIFTI as an independent plugin.
 */
public class GiftiFormat implements SurfaceFormat {

	// static fields
	public static final String EXTENSION = "surf.gii";
	/**
	 * Metadata keys stamped on each written surface; readSurface reads back the title and
	 * threshold keys to name the loaded surface and set its threshold.
	 */
	public static final String METADATA_DATE = "Date";
	public static final String METADATA_IMAGETHRESHOLD = "ImageThreshold";
	public static final String METADATA_IMAGETITLE = "ImageTitle";
	public static final String METADATA_MANGOVERSION = "MangoVersion";
	public static final String MIN_MANGO_SUPPORTED = "3";
	public static final String NAME = "GIFTI";
	/**
	 * Option labels serve both as control text in the panel and as keys in the comma-separated
	 * string built by getOptions and parsed by setOptions.
	 */
	public static final String OPTION_ALLOW_LINE_BREAKS = "Allow line breaks";
	public static final String OPTION_INCLUDE_NORMALS = "Include normals";
	public static final String OPTION_INCLUDE_RGB = "Include RGB data";
	public static final String OPTION_INCLUDE_COLORS_LABEL = "Save colors as .label.gii";
	public static final String OPTION_INCLUDE_COLORS_RGBA = "Save colors as .rgba.gii";

	// fields
	private JCheckBox allowLineBreaksBox;
	private JCheckBox allowNormals;
	/**
	 * getOptionsPanel joins these radio buttons and excludeColors in one ButtonGroup, so at most
	 * one color choice is selected at a time; the choice decides whether colors go into the main
	 * file, a label file, an RGBA file or nowhere.
	 */
	private JRadioButton allowRGB;
	private JRadioButton allowFileLabel;
	private JRadioButton allowFileRGBA;
	private JRadioButton excludeColors;
	/**
	 * Stays null until getOptionsPanel builds it; writeSurfaceFile then falls back to the first
	 * surface passed in.
	 */
	private JComboBox<Surface> volBox;

	public String getMinimumVersionSupported() {
		return MIN_MANGO_SUPPORTED;
	}

	@Override
	public String getOptions() {
		// Builds a string such as "Allow line breaks=true,Include normals=false,Include RGB
		// data=true,Save colors as .label.gii=false,Save colors as .rgba.gii=false"; the
		// exclude-colors state is not stored and is implied when all three color flags are false.
		StringBuffer sb = new StringBuffer();

		sb.append(OPTION_ALLOW_LINE_BREAKS).append('=')
				.append(allowLineBreaksBox.isSelected()).append(',');

		sb.append(OPTION_INCLUDE_NORMALS).append('=')
				.append(allowNormals.isSelected()).append(',');

		sb.append(OPTION_INCLUDE_RGB).append('=')
				.append(allowRGB.isSelected()).append(',');

		sb.append(OPTION_INCLUDE_COLORS_LABEL).append('=')
				.append(allowFileLabel.isSelected()).append(',');

		sb.append(OPTION_INCLUDE_COLORS_RGBA).append('=')
				.append(allowFileRGBA.isSelected());

		return sb.toString();
	}

	@Override
	public void setOptions(String options) {
		// Resets every control first so options missing from the string end up false, with
		// excludeColors as the fallback color choice; selecting a color option later deselects it
		// through the shared ButtonGroup.
		allowLineBreaksBox.setSelected(false);
		allowNormals.setSelected(false);
		allowFileLabel.setSelected(false);
		allowFileRGBA.setSelected(false);
		allowRGB.setSelected(false);
		excludeColors.setSelected(true);

		// Each token is matched on its label by substring, and its value is the text after the
		// first '='; anything other than "true" (ignoring case) parses to false, and unrecognised
		// tokens are ignored.
		String[] tokens = options.split(",");
		for (String option : tokens) {
			if (option.indexOf(OPTION_ALLOW_LINE_BREAKS) != -1) {
				allowLineBreaksBox.setSelected(Boolean.parseBoolean(option
						.substring(option.indexOf('=') + 1)));
			} else if (option.indexOf(OPTION_INCLUDE_NORMALS) != -1) {
				allowNormals.setSelected(Boolean.parseBoolean(option
						.substring(option.indexOf('=') + 1)));
			} else if (option.indexOf(OPTION_INCLUDE_COLORS_LABEL) != -1) {
				allowFileLabel.setSelected(Boolean.parseBoolean(option
						.substring(option.indexOf('=') + 1)));
			} else if (option.indexOf(OPTION_INCLUDE_COLORS_RGBA) != -1) {
				allowFileRGBA.setSelected(Boolean.parseBoolean(option
						.substring(option.indexOf('=') + 1)));
			} else if (option.indexOf(OPTION_INCLUDE_RGB) != -1) {
				allowRGB.setSelected(Boolean.parseBoolean(option
						.substring(option.indexOf('=') + 1)));
			}
		}
	}

	@Deprecated
	@Override
	public JPanel getOptionsPanel(Surface[] data, Shape[] shapes,
			SurfaceController controller) {
		// Delegates by casting the controller's viewer controller to VolumeManager, so that
		// controller must be one.
		return getOptionsPanel(data, shapes,
				(VolumeManager) controller.getViewerController());
	}

	@Override
	public JPanel getOptionsPanel(Surface[] data, Shape[] shapes,
			VolumeManager controller) {
		// Recreates every control on each call, replacing the ones earlier calls built, so option
		// state does not carry over between panels.
		volBox = new JComboBox<>(data);
		JPanel volPanel = new JPanel();
		volPanel.setLayout(new BoxLayout(volPanel, BoxLayout.X_AXIS));
		volPanel.add(Box.createHorizontalStrut(4));
		volPanel.add(new JLabel("Select Surface:"));
		volPanel.add(volBox);
		volPanel.add(Box.createHorizontalStrut(4));

		allowLineBreaksBox = new JCheckBox(OPTION_ALLOW_LINE_BREAKS);
		JPanel lineBreakPanel = new JPanel();
		lineBreakPanel.setLayout(new BoxLayout(lineBreakPanel, BoxLayout.X_AXIS));
		lineBreakPanel.add(Box.createHorizontalStrut(4));
		lineBreakPanel.add(allowLineBreaksBox);
		lineBreakPanel.add(Box.createHorizontalStrut(4));

		allowNormals = new JCheckBox(OPTION_INCLUDE_NORMALS);
		JPanel normalsPanel = new JPanel();
		normalsPanel.setLayout(new BoxLayout(normalsPanel, BoxLayout.X_AXIS));
		normalsPanel.add(Box.createHorizontalStrut(4));
		normalsPanel.add(allowNormals);
		normalsPanel.add(Box.createHorizontalStrut(4));

		excludeColors = new JRadioButton("Exclude Colors");
		JPanel excludePanel = new JPanel();
		excludePanel.setLayout(new BoxLayout(excludePanel, BoxLayout.X_AXIS));
		excludePanel.add(Box.createHorizontalStrut(4));
		excludePanel.add(excludeColors);
		excludePanel.add(Box.createHorizontalStrut(4));

		allowRGB = new JRadioButton("Include RGBA data");
		JPanel rgbPanel = new JPanel();
		rgbPanel.setLayout(new BoxLayout(rgbPanel, BoxLayout.X_AXIS));
		rgbPanel.add(Box.createHorizontalStrut(4));
		rgbPanel.add(allowRGB);
		rgbPanel.add(Box.createHorizontalStrut(4));

		allowFileLabel = new JRadioButton(OPTION_INCLUDE_COLORS_LABEL);
		JPanel colorsPanelLabel = new JPanel();
		colorsPanelLabel.setLayout(new BoxLayout(colorsPanelLabel,
				BoxLayout.X_AXIS));
		colorsPanelLabel.add(Box.createHorizontalStrut(4));
		colorsPanelLabel.add(allowFileLabel);
		colorsPanelLabel.add(Box.createHorizontalStrut(4));

		allowFileRGBA = new JRadioButton(OPTION_INCLUDE_COLORS_RGBA);
		JPanel colorsPanelRGB = new JPanel();
		colorsPanelRGB.setLayout(new BoxLayout(colorsPanelRGB, BoxLayout.X_AXIS));
		colorsPanelRGB.add(Box.createHorizontalStrut(4));
		colorsPanelRGB.add(allowFileRGBA);
		colorsPanelRGB.add(Box.createHorizontalStrut(4));

		// Grouping makes the four color choices mutually exclusive; normals and line breaks stay
		// independent checkboxes.
		ButtonGroup bg = new ButtonGroup();
		bg.add(excludeColors);
		bg.add(allowRGB);
		bg.add(allowFileLabel);
		bg.add(allowFileRGBA);

		// The default color choice follows the first surface in the array, not the one later
		// picked in volBox; data must be non-empty and hold CompositeSurface instances.
		if (((CompositeSurface) data[0]).hasColors()) {
			allowRGB.setSelected(true);
		} else {
			excludeColors.setSelected(true);
		}

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(volPanel);
		mainPanel.add(lineBreakPanel);
		mainPanel.add(normalsPanel);
		mainPanel.add(excludePanel);
		mainPanel.add(rgbPanel);
		mainPanel.add(colorsPanelLabel);
		mainPanel.add(colorsPanelRGB);

		return mainPanel;
	}

	@Override
	public String getPluginName() {
		return NAME;
	}

	public URL getPluginURL() {
		return null;
	}

	@Override
	public String getPreferredFileExtension() {
		return EXTENSION;
	}

	public String getVersion() {
		return null;
	}

	public boolean hasNewerVersion() {
		return false;
	}

	/**
	 * Test to see if it is a surface. Read the top of the file to see if it is
	 * an XML GIFTI file. May not be foolproof.
	 */
	@Override
	public boolean isThisFormat(File file) {
		// Any name ending in .gii is accepted without opening the file; only other names are
		// sniffed.
		boolean isThisFormat = file.toString().endsWith(".gii");
		if (!isThisFormat) {
			// read first 50 bytes, sniff for "DOCTYPE GIFTI"
			BufferedInputStream input = null;
			try {
				input = new BufferedInputStream(new FileInputStream(file));
				// Only the bytes returned by one read call are checked, at most 50, decoded as
				// UTF-8; the marker has to appear within them for a match.
				byte[] magicNum = new byte[50];
				int bytesRead = input.read(magicNum);
				if (bytesRead > 0) {
					String startOfFile = new String(magicNum, "UTF-8");
					if (startOfFile.indexOf("DOCTYPE GIFTI") != -1) {
						isThisFormat = true;
					}
				}
			} catch (Exception ex) {
				// An unreadable file is logged and reported as not this format rather than thrown.
				AppLogger.info(ex);
			} finally {
				try {
					input.close();
				} catch (Exception ex) {
					AppLogger.warn(ex);
				}
			}
		}
		return isThisFormat;
	}

	@Deprecated
	public Surface[] readSurfaceFile(File file, ViewerController controller,
			Vector<Shape> shapes, boolean baseSurface)
			throws SurfaceFormatException {
		// This deprecated path casts the ViewerController to VolumeManager and reads the full
		// surface.
		return readSurface(file, (VolumeManager) controller, false);
	}

	@Override
	public Surface[] readSurfaceFile(File file, VolumeManager controller,
			Vector<Shape> shapes, boolean baseSurface)
			throws SurfaceFormatException {
		return readSurface(file, controller, false);
	}

	@Override
	public Surface[] readSurfaceHeader(File file, Vector<Shape> shapes)
			throws SurfaceFormatException {
		// A null controller is acceptable here because header-only reading skips the coordinate
		// transform that needs it.
		return readSurface(file, null, true);
	}

	@Deprecated
	@Override
	public void writeSurfaceFile(File file, Surface[] surfaces, Shape[] shapes,
			SurfaceController controller) throws SurfaceFormatException {
		// Same cast as the other deprecated overload; the real work happens in the VolumeManager
		// version.
		writeSurfaceFile(file, surfaces, shapes,
				(VolumeManager) controller.getViewerController());
	}

	@Override
	public void writeSurfaceFile(File file, Surface[] surfaces, Shape[] shapes,
			VolumeManager controller) throws SurfaceFormatException {
		// The selected item wins when the options panel exists; the checkbox reads below still
		// need that panel, since allowNormals and allowLineBreaksBox are read unconditionally.
		Surface surface = (volBox != null ? (Surface) volBox.getSelectedItem()
				: surfaces[0]);
		int numPoints = surface.getNumPoints();
		// numPoints becomes Dim0 of every per-vertex array, and numTriangles becomes Dim0 of the
		// triangle array.
		int numTriangles = surface.getNumTriangles();

		// create GIFTI structure
		Map<String, String> giftiAtts = new HashMap<String, String>();
		GIFTI gifti = new GIFTI(giftiAtts);
		int numDataArrays = 0;

		// set metadata first
		Map<String, String> metadata = new HashMap<String, String>();
		// Title and threshold are stored so that readSurface can restore the surface name and
		// threshold on load.
		metadata.put(METADATA_DATE, DateUtilities.today());
		metadata.put(METADATA_MANGOVERSION, controller.getVersion());
		metadata.put(METADATA_IMAGETITLE, controller.toString());
		metadata.put(METADATA_IMAGETHRESHOLD, String.valueOf(surface.getThreshold()));
		gifti.addMetadata(metadata);

		// point data
		Map<String, String> pointsAtts = new HashMap<>();
		pointsAtts.put("Intent", "NIFTI_INTENT_POINTSET");
		pointsAtts.put("ArrayIndexingOrder", "RowMajorOrder");
		pointsAtts.put("DataType", "NIFTI_TYPE_FLOAT32");
		pointsAtts.put("Dimensionality", "2");
		pointsAtts.put("Dim0", String.valueOf(numPoints));
		pointsAtts.put("Dim1", "3");
		pointsAtts.put("Encoding", "GZipBase64Binary");
		// The Endian attribute records the machine's native order, which must match how the bytes
		// in the data buffers are laid out; pointsByteBuffer comes from JOGL's Buffers, which
		// allocates direct buffers in native order.
		pointsAtts.put("Endian", (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LittleEndian" : "BigEndian"));
		pointsAtts.put("Encoding", "GZipBase64Binary");

		boolean includeNormals = allowNormals.isSelected();
		// The write transform is (p + offset) * scale per axis; readSurface undoes it with p *
		// scale - offset, which works because each scale is 1 or -1. Example for y with offset 5
		// and value 10: written as (10 + 5) * -1 = -15, read back as -15 * -1 - 5 = 10.
		float[] offsets = calculateFreeSurferOffsets(controller);
		float[] scales = {1, -1, -1};
		// get buffers
		FloatBuffer originalPointsBuffer = ((CompositeSurface) surface).getPointsBuffer(0);
		// The surface's own buffers are only read with absolute gets; converted values go into new
		// direct buffers, so the displayed surface is left unchanged.
		FloatBuffer originalNormalsBuffer = ((CompositeSurface) surface).getNormalsBuffer(0);
		// create direct buffers for the converted data
		ByteBuffer pointsByteBuffer = Buffers.newDirectByteBuffer(originalPointsBuffer.capacity() * Buffers.SIZEOF_FLOAT);
		// The float view shares storage with pointsByteBuffer, so writing floats here fills the
		// bytes handed to the DataArray.
		FloatBuffer pointsBuffer = pointsByteBuffer.asFloatBuffer();

		ByteBuffer normalsByteBuffer = null;
		FloatBuffer normalsBuffer = null;
		// Normals get their own buffer only when requested; otherwise normalsBuffer stays null and
		// the loop skips them.
		if (includeNormals) {
			normalsByteBuffer = Buffers.newDirectByteBuffer(originalPointsBuffer.capacity() * Buffers.SIZEOF_FLOAT);
			normalsBuffer = normalsByteBuffer.asFloatBuffer();
		}

		// update points and normals
		int numElements = originalPointsBuffer.capacity() / 3;
		for (int ctr = 0; ctr < numElements; ctr++) {
			int index = ctr * 3;
			// points
			pointsBuffer.put(index, (originalPointsBuffer.get(index) + offsets[0])
					* scales[0]);
			pointsBuffer.put(index + 1, (originalPointsBuffer.get(index + 1) + offsets[1])
					* scales[1]);
			pointsBuffer.put(index + 2, (originalPointsBuffer.get(index + 2) + offsets[2])
					* scales[2]);
			// Normals are directions, so they take only the sign flips and no offset.
			if (normalsBuffer != null) {
				// normals
				normalsBuffer.put(index, originalNormalsBuffer.get(index)
						* scales[0]);
				normalsBuffer.put(index + 1, originalNormalsBuffer.get(index + 1)
						* scales[1]);
				normalsBuffer.put(index + 2, originalNormalsBuffer.get(index + 2)
						* scales[2]);
			}
		}

		// The points array is added first and then receives the default GIFTI transform; like
		// every later array, it is counted in numDataArrays.
		DataArray pointsData = new DataArray(pointsAtts, pointsByteBuffer);
		gifti.addDataArray(pointsData);
		numDataArrays++;

		// add default transform
		pointsData.addTransform(GiftiTransform.buildDefaultTransform());

		// normal data
		if (allowNormals.isSelected()) {
			// Same layout as the points: numPoints rows of three native-order float32 values,
			// taken from the converted normals buffer.
			Map<String, String> normalsAtts = new HashMap<>();
			normalsAtts.put("Intent", "NIFTI_INTENT_VECTOR");
			normalsAtts.put("ArrayIndexingOrder", "RowMajorOrder");
			normalsAtts.put("DataType", "NIFTI_TYPE_FLOAT32");
			normalsAtts.put("Dimensionality", "2");
			normalsAtts.put("Dim0", String.valueOf(numPoints));
			normalsAtts.put("Dim1", "3");
			normalsAtts.put("Encoding", "GZipBase64Binary");
			normalsAtts.put("Endian", (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LittleEndian" : "BigEndian"));
			normalsAtts.put("Encoding", "GZipBase64Binary");

			DataArray normalsData = new DataArray(normalsAtts, normalsByteBuffer);
			gifti.addDataArray(normalsData);
			numDataArrays++;
		}

		//rgba data
		if (allowRGB.isSelected()
				&& ((CompositeSurface) surface).hasColors()) {
			// Inline colors are written only when RGB is chosen and the surface has colors:
			// numPoints rows of four float32 values, taken straight from the surface's color
			// buffer.
			Map<String, String> colorAtts = new HashMap<>();
			colorAtts.put("Intent", "NIFTI_INTENT_RGBA_VECTOR");
			colorAtts.put("ArrayIndexingOrder", "RowMajorOrder");
			colorAtts.put("DataType", "NIFTI_TYPE_FLOAT32");
			colorAtts.put("Dimensionality", "2");
			colorAtts.put("Dim0", String.valueOf(numPoints));
			colorAtts.put("Dim1", "4");
			colorAtts.put("Encoding", "GZipBase64Binary");
			colorAtts.put("Endian", (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LittleEndian" : "BigEndian"));
			colorAtts.put("Encoding", "GZipBase64Binary");

			DataArray colorData = new DataArray(colorAtts, ((CompositeSurface) surface).getColorsBuffer(0));
			gifti.addDataArray(colorData);
			numDataArrays++;
		}

		// triangles/triplets data
		Map<String, String> indicesAtts = new HashMap<>();
		// Triangles are numTriangles rows of three int32 vertex indices, taken directly from the
		// surface's index buffer and added last.
		indicesAtts.put("Intent", "NIFTI_INTENT_TRIANGLE");
		indicesAtts.put("ArrayIndexingOrder", "RowMajorOrder");
		indicesAtts.put("DataType", "NIFTI_TYPE_INT32");
		indicesAtts.put("Dimensionality", "2");
		indicesAtts.put("Dim0", String.valueOf(numTriangles));
		indicesAtts.put("Dim1", "3");
		indicesAtts.put("Encoding", "GZipBase64Binary");
		indicesAtts.put("Endian", (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LittleEndian" : "BigEndian"));
		indicesAtts.put("Encoding", "GZipBase64Binary");

		DataArray trianglesData = new DataArray(indicesAtts, ((CompositeSurface) surface).getIndicesBuffer(0));
		gifti.addDataArray(trianglesData);
		numDataArrays++;

		// GIFTI attributes
		giftiAtts.put("NumberOfDataArrays", String.valueOf(numDataArrays));
		// The array count is set after all arrays are known: two with only points and triangles,
		// and up to four with normals and inline colors.
		giftiAtts.put("Version", "1.0");

		// write
		GiftiWriter writer = new GiftiWriter(gifti, file, allowLineBreaksBox.isSelected());
		try {
			writer.writeGiftiXML();
		} catch (GiftiFormatException gfe) {
			AppLogger.error(gfe);
			throw new SurfaceFormatException(gfe);
		}

		// write colors to a separate file if requested
		if (((CompositeSurface) surface).hasColors()) {
			// Companion files sit in the main file's directory under its name without extension
			// plus .label.gii or .rgba.gii; with excludeColors or inline RGB chosen, colorFile
			// stays null and nothing extra is written.
			String dir = file.getParent();
			String filename = FileUtilities.getNameWithoutExtension(file);
			File colorFile = null;

			// The companion document always holds a single data array, hence the fixed count of 1.
			Map<String, String> giftiColorAtts = new HashMap<String, String>();
			giftiColorAtts.put("NumberOfDataArrays", String.valueOf(1));
			giftiColorAtts.put("Version", "1.0");
			GIFTI giftiColors = new GIFTI(giftiColorAtts);

			if (allowFileLabel.isSelected()) {
				// label
				colorFile = new File(dir, filename + ".label.gii");
				// Label output is one-dimensional, with one int32 key per vertex, while the label
				// table carries the colors.
				Map<String, String> colorAtts = new HashMap<>();
				colorAtts.put("Intent", "NIFTI_INTENT_LABEL");
				colorAtts.put("ArrayIndexingOrder", "RowMajorOrder");
				colorAtts.put("DataType", "NIFTI_TYPE_INT32");
				colorAtts.put("Dimensionality", "1");
				colorAtts.put("Dim0", String.valueOf(numPoints));
				colorAtts.put("Encoding", "GZipBase64Binary");
				colorAtts.put("Endian", (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LittleEndian" : "BigEndian"));
				colorAtts.put("Encoding", "GZipBase64Binary");

				// The controller must be a SliceViewer for this cast; the mapper works from the
				// surface's overlays and the surface itself.
				GIFTIColorMapper mapper = new GIFTIColorMapper((SliceViewer) controller,
						((CompositeSurface) surface).getSurfaceOverlays(), (CompositeSurface) surface);

				// The TreeMap is handed to mapColors and afterwards set as the label table, so the
				// labels written are whatever it holds after the call, ordered by key.
				Map<Integer, Label> map = new TreeMap<>();
				IntBuffer buf = mapper.mapColors(map);

				DataArray colorData = new DataArray(colorAtts, buf);
				giftiColors.addDataArray(colorData);
				giftiColors.setLabelTable(map);
			} else if (allowFileRGBA.isSelected()) {
				// rgba
				colorFile = new File(dir, filename + ".rgba.gii");
				// RGBA companion output reuses the layout and color buffer of the inline RGBA
				// array: numPoints rows of four float32 values.
				Map<String, String> colorAtts = new HashMap<>();
				colorAtts.put("Intent", "NIFTI_INTENT_RGBA_VECTOR");
				colorAtts.put("ArrayIndexingOrder", "RowMajorOrder");
				colorAtts.put("DataType", "NIFTI_TYPE_FLOAT32");
				colorAtts.put("Dimensionality", "2");
				colorAtts.put("Dim0", String.valueOf(numPoints));
				colorAtts.put("Dim1", "4");
				colorAtts.put("Encoding", "GZipBase64Binary");
				colorAtts.put("Endian", (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LittleEndian" : "BigEndian"));
				colorAtts.put("Encoding", "GZipBase64Binary");

				DataArray colorData = new DataArray(colorAtts, ((CompositeSurface) surface).getColorsBuffer(0));
				giftiColors.addDataArray(colorData);
			}

			if (colorFile != null) {
				// Errors here are handled like the main write, but the main file has already been
				// written by this point.
				GiftiWriter writerColor = new GiftiWriter(giftiColors, colorFile, allowLineBreaksBox.isSelected());
				try {
					writerColor.writeGiftiXML();
				} catch (GiftiFormatException gfe) {
					AppLogger.error(gfe);
					throw new SurfaceFormatException(gfe);
				}
			}
		}

	}

	/**
	 * Calculates the offsets between surface and base volume coordinates from
	 * the base volume's dimensions, voxel sizes, origin and orientation.
	 * 
	 * @param controller the volume manager, may be null
	 * @return the x, y and z offsets, or zeros if there is no controller
	 */
	private float[] calculateFreeSurferOffsets(VolumeManager controller) {
		// With no controller, zero offsets are returned, so the write and read transforms reduce
		// to the axis flips alone.
		if (controller != null) {
			ImageDimensions id = controller.getBaseVolume().getImageDimensions();
			VoxelDimensions vd = controller.getBaseVolume().getVoxelDimensions();
			Coordinate offsets = controller.getBaseVolume().getOriginNativeOffsets();
			// The orientation string must have at least six characters; the characters at index 3,
			// 4 and 5 give the column, row and slice directions, with '-' meaning negative.
			String orientation = controller.getBaseVolume().getOrientationString();

			// axis direction signs from the orientation string
			int colFlip = orientation.charAt(3) == '-' ? -1 : 1;
			int rowFlip = orientation.charAt(4) == '-' ? -1 : 1;
			int sliceFlip = orientation.charAt(5) == '-' ? -1 : 1;

			// get various image parameters
			int colDim = id.getCols();
			int rowDim = id.getRows();
			int sliceDim = id.getSlices();
			double colSize = vd.getColSize(true);
			double rowSize = vd.getRowSize(true);
			// Each size multiplied by its dimension and halved gives half the physical extent of
			// that axis; for example, 256 columns of 1.0 give 128.
			double sliceSize = vd.getSliceThickness(true);

			// perform the transformation; an axis stored against its display sense (x '+', y and z
			// '-') shows voxel n at dim - 1 - n, one voxel short of the mirror about the half size
			double xDiff = 1.0 * (colFlip * (colDim * colSize / 2.0) + offsets.xDbl + (colFlip < 0 ? colSize : 0));
			// Example for x with 256 columns of size 1 and native offset 128: colFlip 1 gives 128
			// + 128 + 0 = 256, while colFlip -1 gives -128 + 128 + 1 = 1. The y and z values are
			// negated to match the -1 scales, and for them the one-voxel correction applies when
			// the flip is positive.
			double yDiff = -1.0 * (rowFlip * (rowDim * rowSize / 2.0) + offsets.yDbl - (rowFlip > 0 ? rowSize : 0));
			// Example for z with 256 slices of size 1, offset 128 and sliceFlip 1: -(128 + 128 -
			// 1) = -255.
			double zDiff = -1.0 * (sliceFlip * (sliceDim * sliceSize / 2.0) + offsets.zDbl - (sliceFlip > 0 ? sliceSize : 0));

			// Narrowed to float because the vertex buffers hold float32 values.
			return new float[] {(float) xDiff, (float) yDiff, (float) zDiff};
		}
		return new float[] {0, 0, 0};
	}

	/**
	 * Handles reading and header only for the GIFTI reader
	 * 
	 * @param file the file to read
	 * @param controller the volume manager used for coordinate offsets
	 * @param headerOnly whether to read only the header
	 * @return the surfaces read, or null if nothing was parsed
	 * @throws SurfaceFormatException
	 */
	private Surface[] readSurface(File file, VolumeManager controller,
			boolean headerOnly) throws SurfaceFormatException {
		// Parse failures are logged and rethrown as SurfaceFormatException; a null result from the
		// parser falls through to a null return.
		GiftiReader reader = new GiftiReader(file);
		GIFTI gifti = null;
		try {
			gifti = reader.parseGiftiXML(headerOnly);
		} catch (GiftiFormatException ex) {
			AppLogger.error(ex);
			throw new SurfaceFormatException(ex);
		}

		Surface[] sd = null;
		if (gifti != null) {
			sd = new Surface[1];

			// get buffers
			FloatBuffer points = gifti.getPoints();
			FloatBuffer normals = gifti.getNormals();
			FloatBuffer rgba = gifti.getRGBA();

			// Header-only reads skip the inverse transform and normal generation, so the buffers
			// come back as parsed; the controller is needed only past this check.
			if (!headerOnly) {
				float[] offsets = calculateFreeSurferOffsets(controller);
				float[] scales = {1, -1, -1};

				// set buffers
				int numElements = points.capacity() / 3;
				// Inverse of the write transform: each coordinate is multiplied by its scale and
				// then has its offset subtracted, while normals only flip sign.
				for (int ctr = 0; ctr < numElements; ctr++) {
					int index = ctr * 3;
					// points
					points.put(index, points.get(index) * scales[0] - offsets[0]);
					points.put(index + 1, points.get(index + 1) * scales[1] - offsets[1]);
					points.put(index + 2, points.get(index + 2) * scales[2] - offsets[2]);
					if (normals != null) {
						// normals
						normals.put(index, normals.get(index) * scales[0]);
						normals.put(index + 1, normals.get(index + 1) * scales[1]);
						normals.put(index + 2, normals.get(index + 2) * scales[2]);
					}
				}
				// Resets the position to zero before the buffer is handed to SurfaceData; normals
				// are rewound just below in both read modes.
				points.rewind();
			}
			if (normals != null) {
				normals.rewind();
			}

			IntBuffer indices = gifti.getIndices();

			// Normals are generated from the points and indices only on a full read of a file
			// without normals, so header-only reads can pass null normals on.
			if (!headerOnly && normals == null) {
				// file didn't have normals, create them
				NormalsGenerator ng = new NormalsGenerator(gifti.getPoints(),
						gifti.getIndices());
				normals = ng.generateNormals();
			}

			// title
			String name = "Surface";
			// The title falls back to "Surface" when ImageTitle metadata is absent.
			if (gifti.getMetadata().get(METADATA_IMAGETITLE) != null) {
				name = gifti.getMetadata().get(METADATA_IMAGETITLE);
			}

			// threshold
			float threshold = Float.MIN_VALUE;
			// The threshold stays Float.MIN_VALUE, the smallest positive float, when the metadata
			// is missing or does not parse; a bad value is only logged.
			if (gifti.getMetadata().get(METADATA_IMAGETHRESHOLD) != null) {
				try {
					threshold = Float.parseFloat(gifti.getMetadata().get(
							METADATA_IMAGETHRESHOLD).trim());
				} catch (NumberFormatException ex) {
					AppLogger.info(ex);
				}
			}

			// create surface data
			sd[0] = new SurfaceData(name, gifti.getDescription(), points,
					normals, indices);
			((SurfaceData) sd[0]).setThreshold(threshold);
			((SurfaceData) sd[0]).setNumPoints(gifti.getNumPoints());
			// Colors are attached only when the file held RGBA data.
			if (rgba != null) {
				((SurfaceData) sd[0]).setColorsBuffer(rgba);
			}
		}
		// Returns an array of one surface, or null when the parser returned nothing.
		return sd;
	}

	/**
	 * Colors an already loaded surface from a label file: the per-vertex keys in the first data
	 * array are looked up in the label table and turned into RGBA floats.
	 */
	public void readLabelFile(File file, SurfaceController controllerSurface,
			VolumeManager controller) throws SurfaceFormatException {
		GiftiReader reader = new GiftiReader(file);
		GIFTI gifti = null;
		try {
			gifti = reader.parseGiftiXML(false);
		} catch (GiftiFormatException ex) {
			AppLogger.error(ex);
			throw new SurfaceFormatException(ex);
		}

		if (gifti != null) {
			// Only the first data array is used, and its element count picks the target surface.
			DataArray dataArray = gifti.getDataArrays().get(0);
			int numElements = dataArray.getNumElements();

			Surface surface = null;
			// The first loaded surface with the same point count is chosen, so among several
			// surfaces of equal size the earliest listed wins; when none matches,
			// SurfaceFormatException is raised.
			for (Surface surf : controllerSurface.getSurfaces()) {
				if (numElements == surf.getNumPoints()) {
					surface = surf;
					break;
				}
			}
			if (surface == null) {
				throw new SurfaceFormatException("No loaded surface matches this label file!");
			}

			Map<Integer, Label> labelTable = gifti.getLabelTable();
			if (labelTable == null) {
				throw new SurfaceFormatException("No label table found in this label file!");
			}

			IntBuffer scalars = dataArray.getAsIntBuffer();
			// Holds four floats per vertex, written with absolute puts; for example, vertex 2
			// fills indices 8 to 11 with its label's red, green, blue and alpha.
			FloatBuffer colors = Buffers.newDirectFloatBuffer(surface.getNumPoints() * 4);

			// use label table, map ints to colors
			for (int ctr = 0; ctr < numElements; ctr++) {
				// Each key read from the data is looked up in the table, so every key used by a
				// vertex must have an entry.
				Label label = labelTable.get(scalars.get(ctr));
				colors.put(ctr * 4, (float) label.getRed());
				colors.put((ctr * 4) + 1, (float) label.getGreen());
				colors.put((ctr * 4) + 2, (float) label.getBlue());
				colors.put((ctr * 4) + 3, (float) label.getAlpha());
			}

			// update surface
			((CompositeSurface) surface).setColorsData(colors);
			// The surface controller is told to refresh once the new colors are set.
			controllerSurface.updateSurface();
		}
	}

	/**
	 * Loads an RGBA companion file onto the loaded surface whose point count matches the file's
	 * first data array, replacing that surface's colors with the file's RGBA buffer.
	 */
	public void readRGBAFile(File file, SurfaceController controllerSurface,
			VolumeManager controller) throws SurfaceFormatException {
		GiftiReader reader = new GiftiReader(file);
		GIFTI gifti = null;
		try {
			gifti = reader.parseGiftiXML(false);
		} catch (GiftiFormatException ex) {
			AppLogger.error(ex);
			throw new SurfaceFormatException(ex);
		}
		if (gifti != null) {
			// find matching surface
			DataArray dataArray = gifti.getDataArrays().get(0);
			int numElements = dataArray.getNumElements();
			Surface surface = null;
			for (Surface surf : controllerSurface.getSurfaces()) {
				if (numElements == surf.getNumPoints()) {
					surface = surf;
					break;
				}
			}
			if (surface == null) {
				throw new SurfaceFormatException("No loaded surface matches this label file!");
			}

			// The parsed RGBA buffer is applied as is, with no index mapping and none of the axis
			// flips used for points.
			FloatBuffer rgba = gifti.getRGBA();
			((CompositeSurface) surface).setColorsData(rgba);

			// update surface
			controllerSurface.updateSurface();
		}
	}
}
