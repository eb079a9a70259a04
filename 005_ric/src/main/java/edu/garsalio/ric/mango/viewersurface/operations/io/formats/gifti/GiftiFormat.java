/*
 * Reads and writes triangle-mesh surfaces as GIFTI XML files, and builds a Swing options panel
 * whose check boxes and radio buttons decide what a write contains. A write puts points, optional
 * normals, optional RGBA colors and triangle indices into a GIFTI object as data arrays and passes
 * it to GiftiWriter; a separate .label.gii or .rgba.gii file can also hold the colors. Point
 * coordinates go through one shared transform: on write each point has offsets added and is then
 * multiplied by scales {1,-1,-1}, and on read it is multiplied by the scales and then has the
 * offsets subtracted, which undoes the write because each scale is ±1. The option widgets exist
 * only after getOptionsPanel has run, so getOptions, setOptions and writeSurfaceFile need that
 * call first. Label and RGBA readers apply a file's colors to a surface that is already loaded and
 * has a matching point count.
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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
 * Implements SurfaceFormat for GIFTI files; the widget fields below carry the user's choices from
 * the options panel into the write methods.
 */
public class GiftiFormat implements SurfaceFormat
{
	/**
	 * Returned as is by getMinimumVersionSupported.
	 */
	public final static String MIN_MANGO_SUPPORTED = "3";
	public final static String NAME = "GIFTI";
	/**
	 * Created in getOptionsPanel and null before that; getOptions, setOptions and both write paths
	 * read their state without a null check.
	 */
	private JCheckBox allowLineBreaksBox, allowNormals, selectAllAddedShapes;
	/**
	 * All four are joined in one ButtonGroup, so a user can select only one color mode at a time.
	 */
	private JRadioButton allowRGB, allowFileLabel, allowFileRGBA, excludeColors;
	/**
	 * Holds the surfaces given to getOptionsPanel; its selected item is the surface written,
	 * unless selectAllAddedShapes is checked.
	 */
	private JComboBox<Surface> volBox;
	
	/**
	 * Preferred extension for writes; isThisFormat accepts any file name that ends in ".gii".
	 */
	public final static String EXTENSION = "surf.gii";
	/**
	 * These labels serve as the widget text and also as the keys in the string from getOptions.
	 */
	public final static String OPTION_ALLOW_LINE_BREAKS = "Allow line breaks";
	public final static String OPTION_INCLUDE_NORMALS = "Include normals";
	/**
	 * The RGBA radio button shows its own text, so this constant is used only as an option-string
	 * key.
	 */
	public final static String OPTION_INCLUDE_RGB = "Include RGB data";
	public final static String OPTION_INCLUDE_COLORS_LABEL = "Save colors as .label.gii";
	public final static String OPTION_INCLUDE_COLORS_RGBA = "Save colors as .rgba.gii";
	
	/**
	 * Metadata keys written on save; readSurface reads back ImageTitle as the surface name and
	 * ImageThreshold as its threshold.
	 */
	public final static String METADATA_DATE = "Date";
	public final static String METADATA_IMAGETITLE = "ImageTitle";
	public final static String METADATA_MANGOVERSION = "MangoVersion";
	public final static String METADATA_IMAGETHRESHOLD = "ImageThreshold";
	
	public String getMinimumVersionSupported() {return MIN_MANGO_SUPPORTED;}

	@Override
	public String getOptions()
	{
		// Builds comma-separated key=value pairs, e.g. "Allow line breaks=true,Include
		// normals=false,Include RGB data=true,Save colors as .label.gii=false,Save colors as
		// .rgba.gii=false"; the exclude-colors choice is not written and is implied when the three
		// color flags are false.
		StringBuffer sb = new StringBuffer();
		sb.append(OPTION_ALLOW_LINE_BREAKS).append('=').append(allowLineBreaksBox.isSelected()).append(',')
	          .append(OPTION_INCLUDE_NORMALS).append('=').append(allowNormals.isSelected()).append(',')
	          .append(OPTION_INCLUDE_RGB).append('=').append(allowRGB.isSelected()).append(',')
	          .append(OPTION_INCLUDE_COLORS_LABEL).append('=').append(allowFileLabel.isSelected()).append(',')
	          .append(OPTION_INCLUDE_COLORS_RGBA).append('=').append(allowFileRGBA.isSelected());
		return sb.toString();
	}

	@Override
	public void setOptions(String options)
	{
		// Clears every option first and makes exclude-colors the default, so a key missing from
		// the string leaves that option off.
		allowLineBreaksBox.setSelected(false);
		allowNormals.setSelected(false);
		allowFileLabel.setSelected(false);
		allowFileRGBA.setSelected(false);
		allowRGB.setSelected(false);
		excludeColors.setSelected(true);
		// A plain comma split works because none of the option keys contains a comma.
		String[] tokens = options.split(","); 
		for (String option : tokens) {
			// Each token is matched by substring, and the text after the first '=' is parsed with
			// Boolean.parseBoolean, which gives false for any value other than "true" in any case;
			// a token that matches no key is ignored.
			if (option.indexOf(OPTION_ALLOW_LINE_BREAKS) != -1)
				allowLineBreaksBox.setSelected(Boolean.parseBoolean(option.substring(option.indexOf('=') + 1)));
			else if (option.indexOf(OPTION_INCLUDE_NORMALS) != -1)
				allowNormals.setSelected(Boolean.parseBoolean(option.substring(option.indexOf('=') + 1)));
			else if (option.indexOf(OPTION_INCLUDE_COLORS_LABEL) != -1)
				allowFileLabel.setSelected(Boolean.parseBoolean(option.substring(option.indexOf('=') + 1)));
			else if (option.indexOf(OPTION_INCLUDE_COLORS_RGBA) != -1)
				allowFileRGBA.setSelected(Boolean.parseBoolean(option.substring(option.indexOf('=') + 1)));
			else if (option.indexOf(OPTION_INCLUDE_RGB) != -1)
				allowRGB.setSelected(Boolean.parseBoolean(option.substring(option.indexOf('=') + 1)));
		}
	}
	
	/**
	 * Deprecated bridge: it casts the controller's viewer controller to VolumeManager, which
	 * throws ClassCastException if it is of another type.
	 */
	@Override @Deprecated
	public JPanel getOptionsPanel(Surface[] data, Shape[] shapes, SurfaceController controller)
	{
		return getOptionsPanel(data, shapes, (VolumeManager)controller.getViewerController());
	}
	
	/**
	 * Builds every option widget, stores each in its field, and returns a vertical stack of rows,
	 * each row a horizontal box with 4-pixel struts on both sides; each call replaces the widgets
	 * from the previous call.
	 */
	@Override
	public JPanel getOptionsPanel(Surface[] data, Shape[] shapes, VolumeManager controller)
	{
		//Start with a Surface ComboBox and label in the upper left
		volBox = new JComboBox<Surface>(data);
		JPanel volPanel = new JPanel();
		volPanel.setLayout(new BoxLayout(volPanel, BoxLayout.X_AXIS));
		volPanel.add(Box.createHorizontalStrut(4));  //little bit of room on left
		volPanel.add(new JLabel("Select Surface:"));
		volPanel.add(volBox);
		volPanel.add(Box.createHorizontalStrut(4));  //little bit of room on right
		
		//Select all added shapes check box
		selectAllAddedShapes = new JCheckBox("Select all added shapes");
		
		JPanel allPanel = new JPanel();
		allPanel.setLayout(new BoxLayout(allPanel, BoxLayout.X_AXIS));
		allPanel.add(Box.createHorizontalStrut(4));  //little bit of room on left
		allPanel.add(selectAllAddedShapes);
		allPanel.add(Box.createHorizontalStrut(4));  //little bit of room on right
		
		// Disables the surface selector while "all added shapes" is checked, because
		// writeSurfaceFile then merges every non-base surface and ignores the selection.
		selectAllAddedShapes.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				volBox.setEnabled(!selectAllAddedShapes.isSelected());
			}
		});
		
		//Line breaks
		allowLineBreaksBox = new JCheckBox(OPTION_ALLOW_LINE_BREAKS);
		JPanel linePanel = new JPanel();
		linePanel.setLayout(new BoxLayout(linePanel, BoxLayout.X_AXIS));
		linePanel.add(Box.createHorizontalStrut(4));
		linePanel.add(allowLineBreaksBox);
		linePanel.add(Box.createHorizontalStrut(4));
		
		//Include normals
		allowNormals = new JCheckBox(OPTION_INCLUDE_NORMALS);
		JPanel normalsPanel = new JPanel();
		normalsPanel.setLayout(new BoxLayout(normalsPanel, BoxLayout.X_AXIS));
		normalsPanel.add(Box.createHorizontalStrut(4));
		normalsPanel.add(allowNormals);
		normalsPanel.add(Box.createHorizontalStrut(4));
		
		//Exclude colors radio button
		excludeColors = new JRadioButton("Exclude Colors");
		JPanel panelE = new JPanel();
		panelE.setLayout(new BoxLayout(panelE, BoxLayout.X_AXIS));
		panelE.add(Box.createHorizontalStrut(4));
		panelE.add(excludeColors);
		panelE.add(Box.createHorizontalStrut(4));
		
		//Include RGB data radio button -- figure out if have overlays or colors
		allowRGB = new JRadioButton("Include RGBA data");
		JPanel panelI = new JPanel();
		panelI.setLayout(new BoxLayout(panelI, BoxLayout.X_AXIS));
		panelI.add(Box.createHorizontalStrut(4));
		panelI.add(allowRGB);
		panelI.add(Box.createHorizontalStrut(4));
		
		//Include RGB data as .label.gii file
		allowFileLabel = new JRadioButton(OPTION_INCLUDE_COLORS_LABEL);
		JPanel panelL = new JPanel();
		panelL.setLayout(new BoxLayout(panelL, BoxLayout.X_AXIS));
		panelL.add(Box.createHorizontalStrut(4));
		panelL.add(allowFileLabel);
		panelL.add(Box.createHorizontalStrut(4));
		
		//Include RGB data as .rgba.gii file
		allowFileRGBA = new JRadioButton(OPTION_INCLUDE_COLORS_RGBA);
		JPanel panelR = new JPanel();
		panelR.setLayout(new BoxLayout(panelR, BoxLayout.X_AXIS));
		panelR.add(Box.createHorizontalStrut(4));
		panelR.add(allowFileRGBA);
		panelR.add(Box.createHorizontalStrut(4));
		
		//Group the radio buttons together
		ButtonGroup bg = new ButtonGroup();
		bg.add(excludeColors);
		bg.add(allowRGB);
		bg.add(allowFileLabel);
		bg.add(allowFileRGBA);
		
		// The default color mode comes from the first surface in data, not from the selected one;
		// data must be non-empty and data[0] must be a CompositeSurface.
		if (((CompositeSurface)data[0]).hasColors()) {
			allowRGB.setSelected(true);
		} else {
			excludeColors.setSelected(true);
		}
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(volPanel);
		mainPanel.add(allPanel);
		mainPanel.add(linePanel);
		mainPanel.add(normalsPanel);
		mainPanel.add(panelE);
		mainPanel.add(panelI);
		mainPanel.add(panelL);
		mainPanel.add(panelR);
		
		return mainPanel;
	}

	@Override
	public String getPluginName() {
		return NAME;
	}

	/**
	 * Returns null; getVersion below also returns null, and hasNewerVersion always reports false.
	 */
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
	 * Accepts a file by its ".gii" ending, or else by the "DOCTYPE GIFTI" marker near the start of
	 * its contents.
	 */
	@Override
	public boolean isThisFormat(File file)
	{
		boolean isThisFormat = file.toString().endsWith(".gii");
		if (!isThisFormat) {
			BufferedInputStream input = null;
			try {
				input = new BufferedInputStream(new FileInputStream(file));
				// Only the first 50 bytes are checked, so the marker must fall within them; a
				// shorter read leaves zero bytes at the end of the array, and indexOf ignores
				// them.
				byte[] magicNum = new byte[50];
				int bytesRead = input.read(magicNum);
				// An empty file makes read return -1, so the file is rejected without decoding
				// anything.
				if (bytesRead > 0) {
					String startOfFile = new String(magicNum, "UTF-8");
					if (startOfFile.indexOf("DOCTYPE GIFTI") != -1)
						isThisFormat = true;
				}
	        } catch(Exception ex) {
	        	AppLogger.info(ex);
			} finally {
				// A failure while closing, including on a stream that was never opened, is logged
				// as a warning and does not change the result.
				try { input.close(); } catch (Exception ex) {AppLogger.warn(ex);}
			}
		}
		return isThisFormat;
	}

	/**
	 * Deprecated overload: it casts the ViewerController to VolumeManager and does a full read, as
	 * the overload below does.
	 */
	@Deprecated
	public Surface[] readSurfaceFile(File file, ViewerController controller, Vector<Shape> shapes, boolean baseSurface) throws SurfaceFormatException
	{
		return readSurface(file, (VolumeManager)controller, false);
	}
	
	/**
	 * Full read: readSurface applies the coordinate transform using this controller's base volume
	 * and generates normals if the file has none.
	 */
	@Override
	public Surface[] readSurfaceFile(File file, VolumeManager controller, Vector<Shape>shapes, boolean baseSurface) throws SurfaceFormatException
	{
		return readSurface(file, controller, false);
	}

	/**
	 * Header-only read with no controller, so readSurface skips both the coordinate transform and
	 * normal generation.
	 */
	@Override
	public Surface[] readSurfaceHeader(File file, Vector<Shape> shapes) throws SurfaceFormatException 
	{
		return readSurface(file, null, true);
	}
	
	/**
	 * Deprecated bridge to the VolumeManager overload, with the same cast as the deprecated
	 * getOptionsPanel.
	 */
	@Override @Deprecated
	public void writeSurfaceFile(File file, Surface[] surfaces, Shape[] shapes, SurfaceController controller) throws SurfaceFormatException {
		writeSurfaceFile(file, surfaces, shapes, (VolumeManager)controller.getViewerController());
	}

	/**
	 * Writes one surface as points, optional normals, optional RGBA and triangles, then may write
	 * a companion color file next to it.
	 */
	@Override
	public void writeSurfaceFile(File file, Surface[] surfaces, Shape[] shapes, VolumeManager controller) throws SurfaceFormatException
	{
		// With "all added shapes" checked, the merged writer does all the work and nothing below
		// runs.
		if (selectAllAddedShapes.isSelected()) {
			writeAllAddedFiles(file, surfaces, shapes, controller);
			return;
		}
		
		//Do we have a selected volume?
		Surface surface;
		// Without a built panel the first surface is written.
		if (volBox != null)
			surface = (Surface) volBox.getSelectedItem();
		else
			surface = surfaces[0];
		
		int numPoints = surface.getNumPoints();
		int numTriangles = surface.getNumTriangles();
		
		// The GIFTI attribute map is filled in only at the end, once numDataArrays is known.
		Map<String,String> giftiAtts = new HashMap<String,String>();
		GIFTI gifti = new GIFTI(giftiAtts);
		int numDataArrays = 0;
		
		//Metadata
		Map<String,String> metadata = new HashMap<String,String>();
		// The threshold is stored as the decimal string of the surface threshold, and readSurface
		// parses it back.
		metadata.put(METADATA_DATE, DateUtilities.today());
		metadata.put(METADATA_MANGOVERSION, controller.getVersion());
		metadata.put(METADATA_IMAGETITLE, controller.toString());
		metadata.put(METADATA_IMAGETHRESHOLD, String.valueOf(surface.getThreshold()));
		gifti.addMetadata(metadata);
		
		// Points form a numPoints × 3 float32 array, GZip/Base64 encoded, with Endian set to the
		// platform's native byte order.
		Map<String,String> pointsAtts = new HashMap<String,String>();
		pointsAtts.put("Intent", "NIFTI_INTENT_POINTSET");
		pointsAtts.put("ArrayIndexingOrder", "RowMajorOrder");
		pointsAtts.put("DataType", "NIFTI_TYPE_FLOAT32");
		pointsAtts.put("Dimensionality", "2");
		pointsAtts.put("Dim0", String.valueOf(numPoints));
		pointsAtts.put("Dim1", "3");
		pointsAtts.put("Encoding", "GZipBase64Binary");
		pointsAtts.put("Endian", ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LittleEndian" : "BigEndian");
		pointsAtts.put("Encoding", "GZipBase64Binary");
		
		boolean includeNormals = allowNormals.isSelected();
		// Offsets come from the base volume's geometry; for a point (10, 20, 30) with offsets (-5,
		// 7, 2) the stored point is (5, -27, -32).
		float[] offsets = calculateFreeSurferOffsets(controller);
		float[] scales = new float[] {1.0f, -1.0f, -1.0f};
		// Reads the surface's level-0 buffers, so the surface must be a CompositeSurface.
		FloatBuffer originalPointsBuffer = ((CompositeSurface)surface).getPointsBuffer(0);
		FloatBuffer originalNormalsBuffer = ((CompositeSurface)surface).getNormalsBuffer(0);
		
		// Copies the points into a new direct buffer so the transform never changes the surface's
		// own points; the size is the source capacity times 4 bytes.
		ByteBuffer pointsByteBuffer = Buffers.newDirectByteBuffer(originalPointsBuffer.capacity() * Float.BYTES);
		FloatBuffer pointsBuffer = pointsByteBuffer.asFloatBuffer();
		ByteBuffer normalsByteBuffer = null;
		FloatBuffer normalsBuffer = null;
		if (includeNormals) {
			normalsByteBuffer = Buffers.newDirectByteBuffer(originalPointsBuffer.capacity() * Float.BYTES);
			normalsBuffer = normalsByteBuffer.asFloatBuffer();
		}
		
		// Each vertex takes three floats, e.g. capacity 300 gives 100 vertices; absolute puts
		// leave the buffer position at 0, so no rewind is needed before the write.
		int numElements = originalPointsBuffer.capacity() / 3;
		for (int ctr = 0; ctr < numElements; ctr++) {
			int index = ctr * 3;
			pointsBuffer.put(index,   ((originalPointsBuffer.get(index)   + offsets[0]) * scales[0]));
			pointsBuffer.put(index+1, ((originalPointsBuffer.get(index+1) + offsets[1]) * scales[1]));
			pointsBuffer.put(index+2, ((originalPointsBuffer.get(index+2) + offsets[2]) * scales[2]));
			if (normalsBuffer != null) {
				// Normals are directions, so they get only the axis flips and no offset.
				normalsBuffer.put(index,   (originalNormalsBuffer.get(index)   * scales[0]));
				normalsBuffer.put(index+1, (originalNormalsBuffer.get(index+1) * scales[1]));
				normalsBuffer.put(index+2, (originalNormalsBuffer.get(index+2) * scales[2]));
			}
		}
		
		DataArray pointsData = new DataArray(pointsAtts, pointsByteBuffer);
		gifti.addDataArray(pointsData);
		numDataArrays++;
		// Adds a default transform to the points array.
		pointsData.addTransform(GiftiTransform.buildDefaultTransform());
		
		// Reuses the normals buffer filled in the loop above, with the same shape as the points
		// array.
		if (allowNormals.isSelected()) {
			Map<String,String> normalsAtts = new HashMap<String,String>();
			normalsAtts.put("Intent", "NIFTI_INTENT_VECTOR");
			normalsAtts.put("ArrayIndexingOrder", "RowMajorOrder");
			normalsAtts.put("DataType", "NIFTI_TYPE_FLOAT32");
			normalsAtts.put("Dimensionality", "2");
			normalsAtts.put("Dim0", String.valueOf(numPoints));
			normalsAtts.put("Dim1", "3");
			normalsAtts.put("Encoding", "GZipBase64Binary");
			normalsAtts.put("Endian", ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LittleEndian" : "BigEndian");
			normalsAtts.put("Encoding", "GZipBase64Binary");
			
			DataArray normalsData = new DataArray(normalsAtts, normalsByteBuffer);
			gifti.addDataArray(normalsData);
			numDataArrays++;
		}
		
		// The RGBA array holds 4 floats per vertex: the surface's color buffer if it has one,
		// otherwise its single color repeated with alpha 1, e.g. 3 vertices give 12 floats.
		if (allowRGB.isSelected()) {
			Map<String,String> colorAtts = new HashMap<String,String>();
			colorAtts.put("Intent", "NIFTI_INTENT_RGBA_VECTOR");
			colorAtts.put("ArrayIndexingOrder", "RowMajorOrder");
			colorAtts.put("DataType", "NIFTI_TYPE_FLOAT32");
			colorAtts.put("Dimensionality", "2");
			colorAtts.put("Dim0", String.valueOf(numPoints));
			colorAtts.put("Dim1", "4");
			colorAtts.put("Encoding", "GZipBase64Binary");
			colorAtts.put("Endian", ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LittleEndian" : "BigEndian");
			colorAtts.put("Encoding", "GZipBase64Binary");
			
			FloatBuffer colors=null;
			if (((CompositeSurface)surface).hasColors()) {
				colors = ((CompositeSurface)surface).getColorsBuffer(0);
			} else {
				float[] color = surface.getColor();
				int numVertices = surface.getNumPoints();
				colors = Buffers.newDirectFloatBuffer(numVertices * 4);
				for (int ctr = 0; ctr < numVertices; ctr++) {
					colors.put(ctr*4  , color[0]);
					colors.put(ctr*4+1, color[1]);
					colors.put(ctr*4+2, color[2]);
					colors.put(ctr*4+3, 1.0f);
				}
			}
			
			DataArray colorData = new DataArray(colorAtts, colors);
			gifti.addDataArray(colorData);
			numDataArrays++;
		}

		// Triangles are a numTriangles × 3 int32 array taken directly from the surface's index
		// buffer, without remapping.
		Map<String,String> indicesAtts = new HashMap<String,String>();
		indicesAtts.put("Intent", "NIFTI_INTENT_TRIANGLE");
		indicesAtts.put("ArrayIndexingOrder", "RowMajorOrder");
		indicesAtts.put("DataType", "NIFTI_TYPE_INT32");
		indicesAtts.put("Dimensionality", "2");
		indicesAtts.put("Dim0", String.valueOf(numTriangles));
		indicesAtts.put("Dim1", "3");
		indicesAtts.put("Encoding", "GZipBase64Binary");
		indicesAtts.put("Endian", ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LittleEndian" : "BigEndian");
		indicesAtts.put("Encoding", "GZipBase64Binary");
		
		DataArray trianglesData = new DataArray(indicesAtts, ((CompositeSurface)surface).getIndicesBuffer(0));
		gifti.addDataArray(trianglesData);
		numDataArrays++;
		
		// The count runs from 2 (points and triangles) up to 4 with both normals and RGBA.
		giftiAtts.put("NumberOfDataArrays", String.valueOf(numDataArrays));
		giftiAtts.put("Version", "1.0");
		
		GiftiWriter writer = new GiftiWriter(gifti, file, allowLineBreaksBox.isSelected());
		// A writer failure is logged and rethrown as SurfaceFormatException, so the companion
		// color file is never written after a failed main write.
		try {
			writer.writeGiftiXML();
		} catch (GiftiFormatException gfe) {
			AppLogger.error(gfe);
			throw new SurfaceFormatException(gfe);
		}
		
		// A companion file is written only when the surface has colors and the label or RGBA-file
		// option is chosen; it goes in the main file's directory under the main file's base name.
		if (((CompositeSurface)surface).hasColors()) {
			String dir = file.getParent();
			String filename = FileUtilities.getNameWithoutExtension(file);
			File colorFile = null;

			// The companion file always holds exactly one data array.
			Map<String,String> giftiColorAtts = new HashMap<String,String>();
			giftiColorAtts.put("NumberOfDataArrays", String.valueOf(1));
			giftiColorAtts.put("Version", "1.0");
			GIFTI giftiColors = new GIFTI(giftiColorAtts);
			
			// Label mode: one int32 per vertex that indexes a label table; the mapper fills the
			// sorted TreeMap table and returns the index buffer, and it needs the controller to be
			// a SliceViewer.
			if (allowFileLabel.isSelected()) {
				colorFile = new File(dir,filename+".label.gii");
				Map<String,String> colorAtts = new HashMap<String,String>();
				colorAtts.put("Intent", "NIFTI_INTENT_LABEL");
				colorAtts.put("ArrayIndexingOrder", "RowMajorOrder");
				colorAtts.put("DataType", "NIFTI_TYPE_INT32");
				colorAtts.put("Dimensionality", "1");
				colorAtts.put("Dim0", String.valueOf(numPoints));
				colorAtts.put("Encoding", "GZipBase64Binary");
				colorAtts.put("Endian", ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LittleEndian" : "BigEndian");
				colorAtts.put("Encoding", "GZipBase64Binary");
				
				GIFTIColorMapper mapper = new GIFTIColorMapper((SliceViewer)controller, ((CompositeSurface)surface).getSurfaceOverlays(), (CompositeSurface)surface);
				Map<Integer, Label> map = new TreeMap<Integer, Label>();
				IntBuffer buf = mapper.mapColors(map);
				DataArray colorData = new DataArray(colorAtts, buf);
				giftiColors.addDataArray(colorData);
				giftiColors.setLabelTable(map);

			} else if (allowFileRGBA.isSelected()) {
				colorFile = new File(dir,filename+".rgba.gii");
				Map<String,String> colorAtts = new HashMap<String,String>();
				colorAtts.put("Intent", "NIFTI_INTENT_RGBA_VECTOR");
				colorAtts.put("ArrayIndexingOrder", "RowMajorOrder");
				colorAtts.put("DataType", "NIFTI_TYPE_FLOAT32");
				colorAtts.put("Dimensionality", "2");
				colorAtts.put("Dim0", String.valueOf(numPoints));
				colorAtts.put("Dim1", "4");
				colorAtts.put("Encoding", "GZipBase64Binary");
				colorAtts.put("Endian", ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LittleEndian" : "BigEndian");
				colorAtts.put("Encoding", "GZipBase64Binary");
				
				DataArray colorData = new DataArray(colorAtts, ((CompositeSurface)surface).getColorsBuffer(0));
				giftiColors.addDataArray(colorData);
			}
			
			// colorFile stays null when exclude-colors or in-file RGBA is selected, so no second
			// file is written.
			if (colorFile != null) {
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
	 * Merges every non-base surface into one mesh: the first pass sums vertex and triangle counts
	 * to size the buffers, and the second pass fills them in surface order with relative puts;
	 * unlike a single write, it records no threshold metadata.
	 */
	public void writeAllAddedFiles(File file, Surface[] surfaces, Shape[] shapes, VolumeManager controller) throws SurfaceFormatException
    {
		Map<String,String> giftiAtts = new HashMap<String,String>();
		GIFTI gifti = new GIFTI(giftiAtts);
		int numDataArrays = 0;
		
		//Metadata
		Map<String,String> metadata = new HashMap<String,String>();
		metadata.put(METADATA_DATE, DateUtilities.today());
		metadata.put(METADATA_MANGOVERSION, controller.getVersion());
		metadata.put(METADATA_IMAGETITLE, controller.toString());
		gifti.addMetadata(metadata);
		
		float[] offsets = calculateFreeSurferOffsets(controller);
		float[] scales = new float[] {1.0f, -1.0f, -1.0f};
		
		// Base surfaces are skipped in both passes, so the counts and the filled data always cover
		// the same surfaces.
		int numPoints = 0, numTriangles = 0;
		for (Surface surf : surfaces) {
			if (!surf.isBaseSurface()) {
				numPoints += surf.getNumPoints();
				numTriangles += surf.getNumTriangles();
			}
		}
		
		ByteBuffer  pointsByteBuffer = Buffers.newDirectByteBuffer(numPoints*3 * Float.BYTES);
		FloatBuffer pointsBuffer = pointsByteBuffer.asFloatBuffer();
		pointsBuffer.rewind();
		
		Map<String,String> pointsAtts = new HashMap<String,String>();
		pointsAtts.put("Intent", "NIFTI_INTENT_POINTSET");
		pointsAtts.put("ArrayIndexingOrder", "RowMajorOrder");
		pointsAtts.put("DataType", "NIFTI_TYPE_FLOAT32");
		pointsAtts.put("Dimensionality", "2");
		pointsAtts.put("Dim0", String.valueOf(numPoints));
		pointsAtts.put("Dim1", "3");
		pointsAtts.put("Encoding", "GZipBase64Binary");
		pointsAtts.put("Endian", ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LittleEndian" : "BigEndian");
		pointsAtts.put("Encoding", "GZipBase64Binary");
		
		boolean includeNormals = allowNormals.isSelected();
		Map<String,String> normalsAtts = null;
		FloatBuffer normalsBuffer = null;
		
		if (includeNormals) {
			normalsAtts = new HashMap<String,String>();
			normalsAtts.put("Intent", "NIFTI_INTENT_VECTOR");
			normalsAtts.put("ArrayIndexingOrder", "RowMajorOrder");
			normalsAtts.put("DataType", "NIFTI_TYPE_FLOAT32");
			normalsAtts.put("Dimensionality", "2");
			normalsAtts.put("Dim0", String.valueOf(numPoints));
			normalsAtts.put("Dim1", "3");
			normalsAtts.put("Encoding", "GZipBase64Binary");
			normalsAtts.put("Endian", ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LittleEndian" : "BigEndian");
			normalsAtts.put("Encoding", "GZipBase64Binary");
			
			ByteBuffer normalsByteBuffer = Buffers.newDirectByteBuffer(numPoints*3 * Float.BYTES);
			normalsBuffer = normalsByteBuffer.asFloatBuffer();
			normalsBuffer.rewind();
		}
		
		// Each triangle takes three int32 indices, so the buffer holds numTriangles × 3 × 4 bytes.
		ByteBuffer  triangleByteBuffer = Buffers.newDirectByteBuffer(numTriangles*3 * Integer.BYTES);
		IntBuffer triangleBuffer = triangleByteBuffer.asIntBuffer();
		triangleBuffer.rewind();
		
		Map<String,String> indicesAtts = new HashMap<String,String>();
		indicesAtts.put("Intent", "NIFTI_INTENT_TRIANGLE");
		indicesAtts.put("ArrayIndexingOrder", "RowMajorOrder");
		indicesAtts.put("DataType", "NIFTI_TYPE_INT32");
		indicesAtts.put("Dimensionality", "2");
		indicesAtts.put("Dim0", String.valueOf(numTriangles));
		indicesAtts.put("Dim1", "3");
		indicesAtts.put("Encoding", "GZipBase64Binary");
		indicesAtts.put("Endian", ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LittleEndian" : "BigEndian");
		indicesAtts.put("Encoding", "GZipBase64Binary");
		
		Map<String,String> colorAtts = null;
		FloatBuffer colorBuffer = null;
		
		if (allowRGB.isSelected()) {
			colorAtts = new HashMap<String,String>();
			colorAtts.put("Intent", "NIFTI_INTENT_RGBA_VECTOR");
			colorAtts.put("ArrayIndexingOrder", "RowMajorOrder");
			colorAtts.put("DataType", "NIFTI_TYPE_FLOAT32");
			colorAtts.put("Dimensionality", "2");
			colorAtts.put("Dim0", String.valueOf(numPoints));
			colorAtts.put("Dim1", "4");
			colorAtts.put("Encoding", "GZipBase64Binary");
			colorAtts.put("Endian", ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LittleEndian" : "BigEndian");
			colorAtts.put("Encoding", "GZipBase64Binary");
			
			colorBuffer = Buffers.newDirectFloatBuffer(numPoints*4);
			colorBuffer.rewind();
		}
		
		// count is the number of vertices already appended and serves as the index offset for the
		// next surface's triangles.
		int count = 0;
		for (Surface surf : surfaces) {
			if (!surf.isBaseSurface()) {
				
				// Indices are written before this surface's vertices, while count still covers
				// only earlier surfaces; e.g. after a first surface of 100 vertices, index 5 of
				// the second becomes 105.
				IntBuffer triangles = (IntBuffer)((CompositeSurface)surf).getIndicesBuffer(0).rewind();
				int num = triangles.capacity();
				for (int ctr = 0; ctr < num; ctr++)
					triangleBuffer.put((int)(triangles.get(ctr) + count));
				
				FloatBuffer originalPointsBuffer = ((CompositeSurface)surf).getPointsBuffer(0);
				FloatBuffer originalNormalsBuffer = ((CompositeSurface)surf).getNormalsBuffer(0);
				int numElements = originalPointsBuffer.capacity() / 3;
				for (int ctr = 0; ctr < numElements; ctr++) {
					int index = ctr * 3;
					// Relative puts move the position forward, so each surface's transformed
					// points follow the previous surface's points.
					pointsBuffer.put(((originalPointsBuffer.get(index  ) + offsets[0]) * scales[0]));
					pointsBuffer.put(((originalPointsBuffer.get(index+1) + offsets[1]) * scales[1]));
					pointsBuffer.put(((originalPointsBuffer.get(index+2) + offsets[2]) * scales[2]));
					if (normalsBuffer != null) {
						normalsBuffer.put(originalNormalsBuffer.get(index) * scales[0]);
						normalsBuffer.put(originalNormalsBuffer.get(index+1) * scales[1]);
						normalsBuffer.put(originalNormalsBuffer.get(index+2) * scales[2]);
					}
					// Counting per vertex keeps the triangle offset equal to the number of points
					// written so far.
					count++;
				}
				
				if (allowRGB.isSelected()) {
					if (((CompositeSurface)surf).hasColors()) {
						// The source color buffer is rewound so that all of it is copied; this
						// bulk put also moves that buffer's position.
						colorBuffer.put((FloatBuffer)((CompositeSurface)surf).getColorsBuffer(0).rewind());
					} else {
						float[] color = surf.getColor();
						int numVertices = surf.getNumPoints();
						for (int ctr = 0; ctr < numVertices; ctr++) {
							colorBuffer.put(color[0]);
							colorBuffer.put(color[1]);
							colorBuffer.put(color[2]);
							colorBuffer.put(1.0f);
						}
					}
				}
			}
		}
		
		// Here the triangles array is added before the colors array, so arrays come in a different
		// order than in writeSurfaceFile.
		DataArray pointsData = new DataArray(pointsAtts, pointsByteBuffer);
		gifti.addDataArray(pointsData);
		numDataArrays++;
		pointsData.addTransform(GiftiTransform.buildDefaultTransform());
		
		if (allowNormals.isSelected()) {
			DataArray normalsData = new DataArray(normalsAtts, normalsBuffer);
			gifti.addDataArray(normalsData);
			numDataArrays++;
		}
		
		DataArray trianglesData = new DataArray(indicesAtts, triangleBuffer);
		gifti.addDataArray(trianglesData);
		numDataArrays++;
			
		if (allowRGB.isSelected()) {
			DataArray colorData = new DataArray(colorAtts, colorBuffer);
			gifti.addDataArray(colorData);
			numDataArrays++;
		}
		
		giftiAtts.put("NumberOfDataArrays", String.valueOf(numDataArrays));
		giftiAtts.put("Version", "1.0");
		
		GiftiWriter writer = new GiftiWriter(gifti, file, allowLineBreaksBox.isSelected());
		try {
				writer.writeGiftiXML();
		} catch (GiftiFormatException gfe) {
			AppLogger.error(gfe);
			throw new SurfaceFormatException(gfe);
		}
    }
	
	/** FreeSurfer has adjusted the points to be referenced from the origin (0,0) offset
	 * from the center of the brain. We need to account for this.*/
	private float[] calculateFreeSurferOffsets(VolumeManager controller)
	{
		// Orientation string characters 3 to 5 are '+' or '-' per axis and must be present; each
		// offset is half the axis extent times its flip plus the origin offset, with y and z
		// negated, e.g. 256 rows of 1.0 mm, flip -1, y offset 10 gives -1 × (-128 + 10) = 118.
		if (controller != null) {
			ImageDimensions id = controller.getBaseVolume().getImageDimensions();
			VoxelDimensions vd = controller.getBaseVolume().getVoxelDimensions();
			Coordinate offsets = controller.getBaseVolume().getOriginNativeOffsets();
			String orientation = controller.getBaseVolume().getOrientationString();
			int colFlip   = orientation.charAt(3) == '-' ? -1 : 1;
			int rowFlip   = orientation.charAt(4) == '-' ? -1 : 1;
			int sliceFlip = orientation.charAt(5) == '-' ? -1 : 1;
			int colDim   = id.getCols();
			int rowDim   = id.getRows();
			int sliceDim = id.getSlices();
			double colSize   = vd.getColSize(true);
			double rowSize   = vd.getRowSize(true);
			double sliceSize = vd.getSliceThickness(true);
	        double xDiff = 1 * ( colDim   * colSize   / 2.0 * colFlip   + offsets.xDbl);
			double yDiff =-1 * ( rowDim   * rowSize   / 2.0 * rowFlip   + offsets.yDbl);
			double zDiff =-1 * ( sliceDim * sliceSize / 2.0 * sliceFlip + offsets.zDbl);
	        return new float[] {(float)xDiff, (float)yDiff, (float)zDiff};
		} else 
			return new float[] {0f, 0f, 0f};
	}
	
	/**
	 * Parses the file into one SurfaceData and returns null if the reader returns no GIFTI; in
	 * header-only mode the transform and normal generation are skipped.
	 */
	private Surface[] readSurface(File file, VolumeManager controller, boolean headerOnly) throws SurfaceFormatException
	{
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
			FloatBuffer points = gifti.getPoints();
			FloatBuffer normals = gifti.getNormals();
			FloatBuffer rgba = gifti.getRGBA();
			
			// Changes the parsed points in place, undoing the write transform; e.g. (5, -27, -32)
			// with offsets (-5, 7, 2) gives back (10, 20, 30).
			if (!headerOnly) {
				float[] offsets = calculateFreeSurferOffsets(controller);
				float[] scales = new float[] {1.0f, -1.0f, -1.0f};
				int numElements = points.capacity() / 3;
				for (int ctr = 0; ctr < numElements; ctr++) {
					int index = ctr * 3;
					points.put(index,   (points.get(index   ) * scales[0] - offsets[0]));
					points.put(index+1, (points.get(index+1) * scales[1] - offsets[1]));
					points.put(index+2, (points.get(index+2) * scales[2] - offsets[2]));
					
					if (normals != null) {
						normals.put(index,   normals.get(index)   * scales[0]);
						normals.put(index+1, normals.get(index+1) * scales[1]);
						normals.put(index+2, normals.get(index+2) * scales[2]);
					}
				} points.rewind();
			}
			
			if (normals != null) normals.rewind();
			
			IntBuffer indices = gifti.getIndices();
			
			// When the file has no normals they are generated from its points and indices; a
			// header-only read can leave normals null.
			if (!headerOnly && normals == null) {
				NormalsGenerator ng = new NormalsGenerator(gifti.getPoints(), gifti.getIndices());
				normals = ng.generateNormals();
			}
			
			String name = "Surface";
			if (gifti.getMetadata().get(METADATA_IMAGETITLE) != null)
				name = gifti.getMetadata().get(METADATA_IMAGETITLE);
			
			// Float.MIN_VALUE is the smallest positive float, and it stays the threshold when the
			// key is missing or fails to parse.
			float threshold = Float.MIN_VALUE;
			if (gifti.getMetadata().get(METADATA_IMAGETHRESHOLD) != null) {
				try {
					threshold = Float.parseFloat(gifti.getMetadata().get(METADATA_IMAGETHRESHOLD).trim());
				} catch (NumberFormatException ex) {
					AppLogger.info(ex);
				}
			}
			
			// The point count is taken from the GIFTI rather than from the buffer, and colors are
			// attached only when the file has an RGBA array.
			sd[0] = new SurfaceData(name, gifti.getDescription(), points, normals, indices);
			((SurfaceData)sd[0]).setThreshold(threshold);
			((SurfaceData)sd[0]).setNumPoints(gifti.getNumPoints());
			if (rgba != null) ((SurfaceData)sd[0]).setColorsBuffer(rgba);
		}
		return sd;
	}

	/**
	 * Applies a label file's colors to the first loaded surface whose point count equals the first
	 * data array's element count, then asks the surface controller to update.
	 */
	public void readLabelFile(File file, SurfaceController controllerSurface, VolumeManager controller) throws SurfaceFormatException
	{
		GiftiReader reader = new GiftiReader(file);
		GIFTI gifti = null;
		try {
			gifti = reader.parseGiftiXML(false);
		} catch (GiftiFormatException ex) {
			AppLogger.error(ex);
			throw new SurfaceFormatException(ex);
		}
		
		if (gifti != null) {
			DataArray dataArray = gifti.getDataArrays().get(0);
			int numElements = dataArray.getNumElements();
			
			//First, validate we have a matching surface
			Surface surface = null;
			for (Surface surf : controllerSurface.getSurfaces()) {
				if (numElements == surf.getNumPoints()) {
					surface = surf;
					break;
				}
			}
			
			// Throws when no surface matches or when the file has no label table, in each case
			// before any color changes.
			if (surface == null) {
				throw new SurfaceFormatException("No loaded surface matches this label file!");
			}
			
			Map<Integer, Label> labelTable = gifti.getLabelTable();
			if (labelTable == null) {
				throw new SurfaceFormatException("No label table found in this label file!");
			}
			
			IntBuffer scalars = dataArray.getAsIntBuffer();
			FloatBuffer colors = Buffers.newDirectFloatBuffer(surface.getNumPoints() * 4);
			// Each vertex's integer value is the key into the label table, and that label's red,
			// green, blue and alpha go into four floats of a new buffer.
			for (int ctr = 0; ctr < numElements; ctr++) {
				Label label = labelTable.get(scalars.get(ctr));
				colors.put(ctr*4,   (float)label.getRed());
				colors.put(ctr*4+1, (float)label.getGreen());
				colors.put(ctr*4+2, (float)label.getBlue());
				colors.put(ctr*4+3, (float)label.getAlpha());
			}
			
			((CompositeSurface)surface).setColorsData(colors);
			controllerSurface.updateSurface();
		}
	}
	
	/**
	 * Like readLabelFile, it picks the first surface whose point count matches the first data
	 * array, but it applies the file's RGBA buffer as is.
	 */
	public void readRGBAFile(File file, SurfaceController controllerSurface, VolumeManager controller) throws SurfaceFormatException
	{
		GiftiReader reader = new GiftiReader(file);
		GIFTI gifti = null;
		try {
			gifti = reader.parseGiftiXML(false);
		} catch (GiftiFormatException ex) {
			AppLogger.error(ex);
			throw new SurfaceFormatException(ex);
		}
		
		if (gifti != null) {
			DataArray dataArray = gifti.getDataArrays().get(0);
			int numElements = dataArray.getNumElements();
			
			//First, validate we have a matching surface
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
			
			((CompositeSurface)surface).setColorsData(gifti.getRGBA());
			controllerSurface.updateSurface();
		}
	}
}
