/*
 * Reads and writes triangle surfaces in the VTK legacy POLYDATA layout, as text or binary. Reading
 * parses a four-line header and then scans for POINTS, POLYGONS and NORMALS sections, filling
 * three buffer fields that become a SurfaceData; if the file has no normals they are generated.
 * Writing takes the surface and the text or binary choice from the Swing options panel, so
 * getOptionsPanel must run before writeSurfaceFile, getOptions or setOptions. Each write step
 * reopens the file and appends one section, so the steps must run in the order writeSurfaceFile
 * uses. Point coordinates are shifted by offsets derived from the base image and have x and y
 * negated, and reading undoes exactly what writing applies.
 */
package edu.garsalio.ric.visualization.surface.io.formats.vtk;

import edu.garsalio.ric.mango.BasicController;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.DateUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.io.FloatIterator;
import edu.garsalio.ric.visualization.surface.io.IndexIterator;
import edu.garsalio.ric.visualization.surface.io.SurfaceData;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormatException;
import edu.garsalio.ric.visualization.surface.io.formats.NormalsGenerator;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * <p>
 * VTK file format
 * </p>
 */
public class VTKFormat implements SurfaceFormat, Cloneable {

	// vtk data
	private FloatBuffer pointsBuffer;
	/**
	 * Per-vertex normals, three floats per point; it stays null after a read with no NORMALS
	 * section, which makes readSurfaceFile generate them.
	 */
	private FloatBuffer normalsBuffer;
	/**
	 * Triangle vertex indices, three ints per triangle; the per-polygon vertex count from the file
	 * is not stored.
	 */
	private IntBuffer indicesBuffer;
	// vtk header data
	private String vtkFileFormatVersion;
	/**
	 * The whole second line of the file; parseDescription also pulls the threshold and image title
	 * out of it.
	 */
	private String description;
	/**
	 * Text after "DATASET " on the fourth header line; reading stops with an error unless it is
	 * POLYDATA.
	 */
	private String dataset;
	// ui
	private JRadioButton textButton;
	/**
	 * Created by getOptionsPanel; its state picks text or binary output and is what getOptions
	 * reports.
	 */
	private JRadioButton binButton;
	/**
	 * Holds the surfaces passed to getOptionsPanel; writeSurfaceFile exports its selected item.
	 */
	private JComboBox volBox;
	// mango
	private Surface surface;
	/**
	 * Set by parseFileType from the third header line and chooses between the text parser and
	 * readBinary. writeSurfaceFile uses its own local flag from the radio button instead.
	 */
	private boolean ascii;
	/**
	 * Default title, kept when the description has no ImageTitle entry or its value cannot be cut
	 * out.
	 */
	private String imageTitle = "Surface";
	/**
	 * Default kept when no ImageThreshold value is parsed; passed to the SurfaceData built by
	 * readSurfaceFile.
	 */
	private float threshold = Float.MIN_VALUE;

	/**
	 * isThisFormat accepts a file whose first line contains this text anywhere; parseVersion takes
	 * what follows it and one separating character.
	 */
	public final static String MAGIC_NUMBER = "# vtk DataFile Version";

	// Defaults
	public final static String VTK_VERSION_DEFAULT = "3.0";
	/**
	 * Start of every description written by createDescription, ahead of the metadata key=value
	 * pairs.
	 */
	public final static String DESCRIPTION_DEFAULT = "vtk output";

	// Standard file tags
	public final static String ASCII = "ASCII";
	public final static String BINARY = "BINARY";
	public final static String DATASET = "DATASET";

	// DATASET format tags ("POLYDATA" or other, e.g. "STRUCTURED_POINTS")
	public final static String POLYDATA = "POLYDATA";
	public final static String POLYGONS = "POLYGONS";
	public final static String POINTS = "POINTS";
	public final static String NORMALS = "NORMALS";
	public final static String POINT_DATA = "POINT_DATA";
	public final static String SCALARS = "SCALARS";
	public final static String COLOR_SCALARS = "COLOR_SCALARS";
	public final static String LOOKUP_TABLE = "LOOKUP_TABLE";
	public final static String LOOKUP_TABLE_DEFAULT = "default";

	public static final String NAME = "VTK";
	public static final String EXTENSION = "vtk";
	public static final String VERSION = "1";

	/**
	 * VTK data type names; the writers here use only FLOAT[0], for the points and normals headers.
	 */
	public final static String[] BIT = { "bit" };
	public final static String[] CHAR = { "unsigned_char", "char" };
	public final static String[] SHORT = { "unsigned_short", "short" };
	public final static String[] INT = { "unsigned_int", "int" };
	public final static String[] LONG = { "unsigned_long", "long" };
	public final static String[] FLOAT = { "float" };
	public final static String[] DOUBLE = { "double" };

	/**
	 * Returned by getMinimumVersionSupported.
	 */
	public static final String MIN_MANGO_SUPPORTED = "3";

	/**
	 * createDescription cuts longer descriptions to this many characters.
	 */
	public final static int MAX_DESCRIPTION_SIZE = 256;

	public final static String METADATA_DATE = "Date";
	public final static String METADATA_MANGOVERSION = "MangoVersion";
	public final static String METADATA_IMAGETITLE = "ImageTitle";
	public final static String METADATA_IMAGETHRESHOLD = "ImageThreshold";

	/**
	 * Formats the color values in the text output of writeScalarsData.
	 */
	private final static DisplayNumberFormatter FORMATTER = new DisplayNumberFormatter(0);

	public VTKFormat() {
		// does nothing
	}

	/*
	 * (non-Javadoc)
	 * @see edu.garsalio.ric.visualization.surface.io.SurfaceFormat#writeSurfaceFile (java.io.File, edu.garsalio.ric.visualization.surface.primitives.Surface [], edu.garsalio.ric.visualization.surface.primitives.Shape [], edu.garsalio.ric.visualization.surface.SurfaceController)
	 */
	@Override
	public void writeSurfaceFile(File file, Surface[] data, Shape[] shapes,
			SurfaceController controller) {

		// The selection in the combo box built by getOptionsPanel decides which surface is
		// written.
		surface = (Surface) volBox.getSelectedItem();

		try {
			// This local flag from the Text radio button shadows the ascii field, which only
			// reading sets.
			boolean ascii = textButton.isSelected();
			// writeHeader opens the file without append, which creates or truncates it; every
			// later step appends, so it has to run first.
			writeHeader(file, ascii, surface, controller);

			// These are the same offsets calculateFreeSurferOffsets gives when reading, so a file
			// written and read against the same base image returns the original coordinates.
			float[] offsets = calculateFreeSurferOffsets(controller.getViewerController());
			writePoints(file, surface, ascii, offsets[0], offsets[1], offsets[2]);
			writeTriangles(file, surface, ascii);
			// POINT_DATA must come before the per-point NORMALS and COLOR_SCALARS sections
			// appended after it.
			writePointDataHeader(file, surface, ascii, controller);

			writeNormals(file, surface, ascii);

			// Color scalars are written only when the surface has at least one overlay; a null or
			// empty overlay array leaves the file ending after the normals.
			if (surface.getOverlays() != null && surface.getOverlays().length > 0) {
				writeScalarsData(file, surface, ascii, controller);
			}
		} catch (FileNotFoundException ex) {
			// Failures are shown in a dialog and the stack trace is printed; nothing is rethrown,
			// so a partly written file can remain on disk.
			showErrorDialog("File could not be written!", "File Error");
			ex.printStackTrace();
		} catch (IOException ex) {
			showErrorDialog("There was a problem writing this file!", "File Error");
			ex.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see edu.garsalio.ric.visualization.surface.io.SurfaceFormat#getOptionsPanel (edu.garsalio.ric.visualization.surface.primitives.Surface [], edu.garsalio.ric.visualization.surface.primitives.Shape [], edu.garsalio.ric.visualization.surface.SurfaceController)
	 */
	@Override
	public JPanel getOptionsPanel(Surface[] data, Shape[] shapes,
			SurfaceController controller) {
		// Combo box over the given surfaces; writeSurfaceFile later reads its selected item, so
		// this method must run before any write.
		volBox = new JComboBox(data);

		JPanel volPanel = new JPanel();
		volPanel.setLayout(new BoxLayout(volPanel, BoxLayout.X_AXIS));
		volPanel.add(Box.createHorizontalStrut(4));
		volPanel.add(new JLabel("Select Volume:"));
		volPanel.add(volBox);
		volPanel.add(Box.createHorizontalStrut(4));

		JPanel optionsPanel = new JPanel();
		textButton = new JRadioButton("Text");
		binButton = new JRadioButton("Binary");
		JLabel formatLabel = new JLabel("Select Format:");

		// The button group makes Text and Binary mutually exclusive, with Text selected by
		// default.
		ButtonGroup group = new ButtonGroup();
		group.add(textButton);
		group.add(binButton);
		textButton.setSelected(true);

		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.X_AXIS));
		optionsPanel.add(Box.createHorizontalStrut(4));
		optionsPanel.add(formatLabel);
		optionsPanel.add(textButton);
		optionsPanel.add(binButton);
		optionsPanel.add(Box.createHorizontalStrut(4));

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(volPanel);
		mainPanel.add(optionsPanel);

		return mainPanel;
	}

	@Override
	public JPanel getOptionsPanel(Surface[] data, Shape[] shapes, VolumeManager controller) {
		// Casts the viewer's surface manager to SurfaceController; a manager of any other type
		// throws ClassCastException.
		return getOptionsPanel(data, shapes, (SurfaceController) controller.getSurfaceManager());
	}

	@Override
	public String getOptions() {
		// Yields "Text=true" or "Text=false"; textButton must already exist from getOptionsPanel.
		return "Text=" + textButton.isSelected();
	}

	@Override
	public void setOptions(String options) {
		// Parses whatever follows the first '='; with no '=' indexOf gives -1 and the whole string
		// is parsed. Boolean.parseBoolean gives false for anything but "true" in any case, so an
		// unknown value selects Binary.
		boolean value = Boolean.parseBoolean(options.substring(options.indexOf('=') + 1));
		textButton.setSelected(value);
		binButton.setSelected(!value);
	}

	/**
	 * The viewer's surface manager must also be a SurfaceController, as the program's surface
	 * viewer is.
	 */
	@Override
	public void writeSurfaceFile(File file, Surface[] data, Shape[] shapes, VolumeManager controller) {
		writeSurfaceFile(file, data, shapes, (SurfaceController) controller.getSurfaceManager());
	}

	/**
	 * The viewer passed must also be a ViewerController, as the program's slice viewer is.
	 */
	@Override
	public Surface[] readSurfaceFile(File file, VolumeManager controller, Vector<Shape> shapes,
			boolean baseSurface) throws SurfaceFormatException {
		return readSurfaceFile(file, (ViewerController) controller, shapes, baseSurface);
	}

	@Override
	public Surface[] readSurfaceHeader(File file, Vector<Shape> shapes) throws SurfaceFormatException {
		// Header reading is delegated to a new instance of the VTKFormat class in the
		// viewersurface operations package; no state of this instance is used or changed.
		return new edu.garsalio.ric.mango.viewersurface.operations.io.formats.vtk.VTKFormat().readSurfaceHeader(file, shapes);
	}

	private String createDescription(Surface baseSurface, SurfaceController controller) {

		// Builds space-separated key=value pairs after DESCRIPTION_DEFAULT. parseDescription later
		// reads each value up to the next space, so threshold and title come back only when
		// another pair follows them and the title has no space. Example: "vtk output
		// ImageThreshold=0.5 ImageTitle=brain Date=..." reads back as threshold 0.5 and title
		// "brain".
		String description = DESCRIPTION_DEFAULT + " " + METADATA_IMAGETHRESHOLD + "="
				+ baseSurface.getThreshold() + " " + METADATA_IMAGETITLE + "="
				+ controller.getViewerController().getImageTitle() + " " + METADATA_DATE + "="
				+ DateUtilities.today() + " " + METADATA_MANGOVERSION + "="
				+ controller.getViewerController().getMangoVersion();

		// Truncation can drop the trailing pairs or cut a value partway through.
		if (description.length() > MAX_DESCRIPTION_SIZE) {
			description = description.substring(0, MAX_DESCRIPTION_SIZE);
		}
		return description;
	}

	public static void showErrorDialog(String message, String title) {
		// Shown as a warning with no parent component; showMessageDialog blocks until the user
		// dismisses it.
		JOptionPane.showMessageDialog(null, message + "  ", title, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Check if the first line of the vtk file has the vtk header, returns true if it does, false if it does not.
	 * If the file cannot be read, it is treated as vtk format.
	 * @param file
	 * @return true if it is vtk format or could not be read, false if it is not
	 */
	@Override
	public boolean isThisFormat(File file) {

		// Read the first line
		BufferedReader reader = null;
		// Any exception, including the NullPointerException from an empty file whose readLine
		// returns null, makes the method answer true.
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = reader.readLine();

			if (line.indexOf(MAGIC_NUMBER) != -1) {
				return true;
			}
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			return true;
		} finally {
			try {
				// reader is still null when the FileReader could not be opened; the resulting
				// exception is swallowed here.
				reader.close();
			} catch (Exception ex) {}
		}

		// It didn't have the vtk header on the first line
		return false;
	}

	@Override
	public Object clone() {

		Object ob = null;
		try {
			// Object.clone makes a shallow copy, so the copy shares buffers and Swing components
			// with this instance; if cloning fails, null is returned.
			ob = super.clone();
		} catch (Exception ex) {}
		return ob;
	}

	/**
	 * Returns the per-axis shift that readers add and writers remove. It is computed from the base
	 * image's dimensions, voxel sizes, origin offsets and orientation signs.
	 */
	private float[] calculateFreeSurferOffsets(BasicController controller) {

		// Allocate data
		ImageDimensions id = controller.getMangoData().getBaseImage().getImageDimensions();
		VoxelDimensions vd = controller.getMangoData().getBaseImage().getVoxelDimensions();
		Coordinate offsets = controller.getMangoData().getBaseImage().getImageVolume().getOriginNativeOffsets();
		String orientation = controller.getMangoData().getBaseImage().getOrientation();

		// Characters 3 to 5 of the orientation string give one sign per axis, and '-' flips the
		// half-extent term. The string must be at least six characters long, or charAt throws
		// StringIndexOutOfBoundsException.
		int colFlip = orientation.charAt(3) == '-' ? -1 : 1;
		int rowFlip = orientation.charAt(4) == '-' ? -1 : 1;
		int sliceFlip = orientation.charAt(5) == '-' ? -1 : 1;

		int colDim = id.getCols();
		int rowDim = id.getRows();
		int sliceDim = id.getSlices();

		double colSize = vd.getColSize(true);
		double rowSize = vd.getRowSize(true);
		double sliceSize = vd.getSliceThickness(true);

		// @formatter:off
		double xDiff = -1*((colDim*colSize)/2d*colFlip + offsets.xDbl);
		double yDiff = -1*((  rowDim*rowSize)/2d*rowFlip + offsets.yDbl);
		double zDiff = -1*(((sliceDim*sliceSize)/2d)*sliceFlip + offsets.zDbl);
		// @formatter:on

		return new float[] { (float) xDiff, (float) yDiff, (float) zDiff };
	}

	/*
	 * (non-Javadoc)
	 * @see edu.garsalio.ric.visualization.surface.io.SurfaceFormat#readSurfaceFile (java.io.File, edu.garsalio.ric.mango.ViewerController, java.util.Vector, boolean)
	 */
	@Override
	public Surface[] readSurfaceFile(File file, ViewerController controller, Vector<Shape> shapes,
			boolean baseSurface) throws SurfaceFormatException {

		BufferedReader reader = null;

		Surface[] sd = null;
		try {

			// Initialize the stream
			reader = new BufferedReader(new FileReader(file));

			// The first three lines are read as text in both modes, and parseFileType sets the
			// ascii field that picks the branch below. For binary files this reader is then only
			// closed, because readBinary reopens the file and parses the header again.
			parseVersion(reader.readLine());
			parseDescription(reader.readLine());
			parseFileType(reader.readLine());

			int numPoints = 0, numTriangles = 0;

			if (ascii) {
				parseDataset(reader.readLine());

				if (!POLYDATA.equals(dataset)) {
					throw new SurfaceFormatException("Only POLYDATA format is currently supported");
				}

				// Read and parse data
				String line = reader.readLine();
				// Lines that start with none of POINTS, POLYGONS or NORMALS are skipped. That
				// includes POINT_DATA, COLOR_SCALARS and its values, and any data lines left after
				// a section reader stops.
				while (line != null) {
					if (isPointsHeader(line)) {
						numPoints = parsePointsHeader(line);
						// The bound here is the file length in bytes, a loose limit that still
						// rejects negative counts and counts whose buffer size would exceed
						// Integer.MAX_VALUE.
						checkCount(numPoints, 3, file.length());

						float[] offsets = calculateFreeSurferOffsets(controller);
						readPoints(reader, numPoints, offsets[0], offsets[1], offsets[2]);
					} else if (isPolygonsHeader(line)) {
						numTriangles = parsePolygonsHeader(line);
						checkCount(numTriangles, 4, file.length());
						readPolygons(reader, numTriangles);
					} else if (isNormalsHeader(line)) {
						// Relies on numPoints from an earlier POINTS section to size the normals
						// buffer.
						readNormals(reader, numPoints);
					}
					line = reader.readLine();
				}
			} else {
				readBinary(file, controller, shapes);
			}

			sd = new Surface[1];
			// Normals are computed from the points and indices only when no NORMALS section filled
			// normalsBuffer.
			if (normalsBuffer == null) {
				NormalsGenerator ng = new NormalsGenerator(pointsBuffer, indicesBuffer);
				normalsBuffer = ng.generateNormals();
			}
			// Title and threshold come from the parsed description, or else from the field
			// defaults.
			sd[0] = new SurfaceData(imageTitle, description, pointsBuffer, normalsBuffer,
					indicesBuffer);
			((SurfaceData) sd[0]).setThreshold(threshold);
		} catch (IOException ex) {
			// On IOException the trace is printed and the read fails.
			ex.printStackTrace();
			// IOException is wrapped; a SurfaceFormatException from the format checks propagates
			// unchanged.
			throw new SurfaceFormatException(ex);
		} finally {
			// Close cleanly regardless of file type
			try {
				reader.close();
			} catch (Exception ex) {}
		}

		return sd;
	}

	/**
	 * Reads the whole file through a read-only memory map, parses the header again line by line
	 * with readString, and then walks the sections. Each section reader works on a float or int
	 * view that starts at the current byte position and returns how many values it consumed; that
	 * count times 4 advances the byte buffer. Example: 10 points consume 30 floats, moving the
	 * position 120 bytes. The views use the map's default big-endian order, which matches the
	 * writers.
	 */
	public void readBinary(File file, ViewerController controller, Vector<Shape> shapes)
			throws SurfaceFormatException {
		RandomAccessFile output = null;
		FileChannel outputChannel = null;
		try {
			output = new RandomAccessFile(file, "r");
			outputChannel = output.getChannel();
			// The channel position does not affect the mapping, which starts at byte 0 and spans
			// the whole file.
			outputChannel.position(outputChannel.size());
			MappedByteBuffer inputBuffer = outputChannel.map(FileChannel.MapMode.READ_ONLY, 0,
					file.length());

			parseVersion(readString(inputBuffer));
			parseDescription(readString(inputBuffer));
			// skip the file type line
			readString(inputBuffer);

			parseDataset(readString(inputBuffer));

			if (!POLYDATA.equals(dataset)) {
				throw new SurfaceFormatException("Only POLYDATA format is currently supported");
			}

			int pos = 0;
			int numPoints = 0;
			int numTriangles = 0;

			int capacity = inputBuffer.capacity();
			// Lines that are not a POINTS, POLYGONS, NORMALS or COLOR_SCALARS header, such as
			// POINT_DATA or an empty line after binary data, are read and dropped.
			while (inputBuffer.position() < capacity) {
				String string = readString(inputBuffer);
				if (isPointsHeader(string)) {
					numPoints = parsePointsHeader(string);
					// The bound here is the number of 4-byte values left after the header line, so
					// a count that asks for more data than the file holds is rejected before
					// allocation. Example: POINTS 100 needs 300 floats.
					checkCount(numPoints, 3, inputBuffer.remaining() / 4);

					float[] offsets = calculateFreeSurferOffsets(controller);
					pos = readPointsBinary(inputBuffer.asFloatBuffer(), numPoints, offsets[0], offsets[1], offsets[2]);
					inputBuffer.position(pos * 4 + inputBuffer.position());
				} else if (isPolygonsHeader(string)) {
					numTriangles = parsePolygonsHeader(string);
					checkCount(numTriangles, 4, inputBuffer.remaining() / 4);

					pos = readPolygonsBinary(inputBuffer.asIntBuffer(), numTriangles);
					inputBuffer.position(pos * 4 + inputBuffer.position());
				} else if (isNormalsHeader(string)) {
					// Normals reuse numPoints from the POINTS section, three floats per point.
					checkCount(numPoints, 3, inputBuffer.remaining() / 4);
					pos = readNormalsBinary(inputBuffer.asFloatBuffer(), numPoints);
					inputBuffer.position(pos * 4 + inputBuffer.position());
				} else if (string.startsWith(COLOR_SCALARS)) {
					// skip the one-byte-per-component color values
					long numComps = Long.parseLong(StringUtilities.makeStringTokens(string).get(2));
					inputBuffer.position((int) Math.min(capacity, inputBuffer.position() + numComps * numPoints));
				}
			}

		} catch (FileNotFoundException ex) {
			// Both I/O failures are wrapped so callers handle a single exception type.
			throw new SurfaceFormatException(ex);
		} catch (IOException ex) {
			throw new SurfaceFormatException(ex);
		} finally {
			try {
				output.close();
			} catch (Exception ex) {}
			try {
				outputChannel.close();
			} catch (Exception ex) {}
		}
	}

	/**
	 * Widened to long so that count times values per item cannot overflow int before the checks.
	 * It rejects negative counts, counts that need more values than are available, and counts
	 * whose size at four bytes per value would exceed Integer.MAX_VALUE, which the int-sized
	 * buffer allocations need. Example: 200,000,000 items at 3 each is 600,000,000 values, or
	 * 2.4e9 bytes, so it throws.
	 */
	private static void checkCount(int count, int valuesPerItem, long available)
			throws SurfaceFormatException {
		long values = (long) count * valuesPerItem;
		if (count < 0 || values > available || values * 4 > Integer.MAX_VALUE) {
			throw new SurfaceFormatException("Invalid element count: " + count);
		}
	}

	/**
	 * Reads bytes up to a newline or zero byte and keeps neither; each byte becomes one char. The
	 * buffer position ends just past the terminator, ready for the next line or for binary data.
	 */
	private String readString(ByteBuffer buf) {
		StringBuffer sb = new StringBuffer();
		byte b = buf.get();
		while ((char) b != '\n' && b != 0) {
			sb.append((char) b);
			b = buf.get();
		}
		return sb.toString();
	}

	@Override
	public String getPreferredFileExtension() {
		return EXTENSION;
	}

	@Deprecated
	public String getName() {
		return NAME;
	}

	@Override
	public String getMinimumVersionSupported() {
		return MIN_MANGO_SUPPORTED;
	}

	@Override
	public String getPluginName() {
		return NAME;
	}

	@Override
	public URL getPluginURL() {
		// No plugin URL is provided.
		return null;
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	@Override
	public boolean hasNewerVersion() {
		return false;
	}

	private void parseVersion(String line) {
		// Keeps everything after the magic text and one separating character, so "# vtk DataFile
		// Version 3.0" gives "3.0". A first line shorter than that throws
		// StringIndexOutOfBoundsException.
		vtkFileFormatVersion = line.substring(MAGIC_NUMBER.length() + 1);
	}

	private void parseDescription(String line) {
		description = line;

		// Each key is found anywhere in the line, and its value runs from just after "key=" to the
		// next space. If no space follows, indexOf returns -1, substring throws, and the catch
		// keeps the earlier or default value.
		int thresholdIndex = description.indexOf(METADATA_IMAGETHRESHOLD);
		if (thresholdIndex != -1) {
			try {
				int start = thresholdIndex + METADATA_IMAGETHRESHOLD.length() + 1;
				String thresholdStr = description.substring(start, description.indexOf(" ", start));
				threshold = Float.parseFloat(thresholdStr);
			} catch (Exception ex) {}
		}

		int titleIndex = description.indexOf(METADATA_IMAGETITLE);
		if (titleIndex != -1) {
			try {
				int start = titleIndex + METADATA_IMAGETITLE.length() + 1;
				imageTitle = description.substring(start, description.indexOf(" ", start));
			} catch (Exception ex) {}
		}
	}

	private void parseFileType(String line) {
		// Any third line that contains ASCII counts as text; every other line means binary.
		ascii = line.indexOf(ASCII) != -1;
	}

	private void parseDataset(String line) {
		// Keeps everything after the keyword and one character, so "DATASET POLYDATA" gives
		// "POLYDATA".
		dataset = line.substring(DATASET.length() + 1);
	}

	private boolean isPointsHeader(String line) {
		// A plain, case-sensitive prefix test, used the same way by the text and binary readers.
		return line.startsWith(POINTS);
	}

	private int parsePointsHeader(String line) {
		// Token 1 is the count, 100 in "POINTS 100 float"; a token that is not a number throws
		// NumberFormatException.
		Vector<String> tokens = StringUtilities.makeStringTokens(line);
		return Integer.parseInt(tokens.get(1));
	}

	private int readPointsBinary(FloatBuffer buffer, int numPoints, float xDiff, float yDiff, float zDiff)
			throws IOException {
		int compIndex = 0;
		int numPointValues = numPoints * 3;

		// The destination is a new direct buffer in native byte order, sized for numPoints times 3
		// floats; it replaces any earlier pointsBuffer.
		ByteBuffer pointsBufferByte = ByteBuffer.allocateDirect(numPointValues * 4);
		pointsBufferByte.order(ByteOrder.nativeOrder());
		pointsBuffer = pointsBufferByte.asFloatBuffer();

		float value;
		for (int ctr = 0; ctr < numPointValues; ctr++) {
			value = buffer.get();

			// Components cycle x, y, z through compIndex modulo 3. x and y are negated and then
			// shifted, and z is shifted with the opposite sign, which undoes writePoints. Example:
			// a stored x of 5 with xDiff -138 gives -5 + 138 = 133.
			if (compIndex == 0) {
				value = -value - xDiff;
			} else if (compIndex == 1) {
				value = -value - yDiff;
			} else if (compIndex == 2) {
				value = value + zDiff;
			}

			pointsBuffer.put(value);
			compIndex++;
			compIndex %= 3;
		}

		// The number of floats consumed from the view, which started at the section's data, so the
		// caller advances the byte buffer by four times this.
		return buffer.position();
	}

	private void readPoints(BufferedReader reader, int numPoints, float xDiff, float yDiff, float zDiff)
			throws IOException {
		int index = 0;
		int compIndex = 0;
		String line = reader.readLine();

		int numPointValues = numPoints * 3;

		ByteBuffer pointsBufferByte = ByteBuffer.allocateDirect(numPointValues * 4);
		pointsBufferByte.order(ByteOrder.nativeOrder());
		pointsBuffer = pointsBufferByte.asFloatBuffer();

		// Values may be spread over lines in any way. Reading stops after the line that completes
		// numPoints times 3 values, leaving the reader positioned for the section loop.
		while (line != null) {
			Vector<String> tokens = StringUtilities.makeStringTokens(line);

			Float value;
			for (String str : tokens) {
				value = Float.parseFloat(str);

				// x and y are negated, all components are shifted by the offsets
				if (compIndex == 0) {
					value = -value - xDiff;
				} else if (compIndex == 1) {
					value = -value - yDiff;
				} else if (compIndex == 2) {
					value = value + zDiff;
				}

				pointsBuffer.put(value);
				compIndex++;
				compIndex %= 3;
				index++;
			}

			if (index == numPointValues) {
				break;
			}
			line = reader.readLine();
		}
	}

	private boolean isPolygonsHeader(String line) {
		return line.startsWith(POLYGONS);
	}

	private int parsePolygonsHeader(String line) {
		Vector<String> tokens = StringUtilities.makeStringTokens(line);
		return Integer.parseInt(tokens.get(1));
	}

	/**
	 * Each polygon record is a vertex count followed by that many indices. Only a count of 3 is
	 * accepted, and the count is dropped, so indicesBuffer holds three ints per triangle. The
	 * return value counts ints consumed, four per triangle.
	 */
	private int readPolygonsBinary(IntBuffer buffer, int numTriangles) throws IOException,
			SurfaceFormatException {
		// Sized for numTriangles times 3 ints in native byte order.
		ByteBuffer normalsBufferByte = ByteBuffer.allocateDirect(numTriangles * 3 * 4);
		normalsBufferByte.order(ByteOrder.nativeOrder());
		indicesBuffer = normalsBufferByte.asIntBuffer();

		int numVertices;
		for (int ctr = 0; ctr < numTriangles; ctr++) {
			numVertices = buffer.get();
			if (numVertices != 3) {
				throw new SurfaceFormatException("Only triangle data is currently supported");
			}

			indicesBuffer.put(buffer.get());
			indicesBuffer.put(buffer.get());
			indicesBuffer.put(buffer.get());
		}

		return buffer.position();
	}

	private void readPolygons(BufferedReader reader, int numTriangles) throws IOException,
			SurfaceFormatException {
		int triangleIndex = 0;
		String line = reader.readLine();

		ByteBuffer normalsBufferByte = ByteBuffer.allocateDirect(numTriangles * 3 * 4);
		normalsBufferByte.order(ByteOrder.nativeOrder());
		indicesBuffer = normalsBufferByte.asIntBuffer();

		while (line != null) {
			Vector<String> tokens = StringUtilities.makeStringTokens(line);

			// The text form expects one polygon per line, as "3 a b c", with token 0 holding the
			// vertex count.
			int numVertices = Integer.parseInt(tokens.get(0));

			if (numVertices != 3) {
				throw new SurfaceFormatException("Only triangle data is currently supported");
			}

			indicesBuffer.put(Integer.parseInt(tokens.get(1)));
			indicesBuffer.put(Integer.parseInt(tokens.get(2)));
			indicesBuffer.put(Integer.parseInt(tokens.get(3)));

			triangleIndex++;

			// Stops after numTriangles lines so the section loop resumes after the list.
			if (triangleIndex == numTriangles) {
				break;
			}
			line = reader.readLine();
		}
	}

	private boolean isNormalsHeader(String line) {
		return line.startsWith(NORMALS);
	}

	/**
	 * Normals have only x and y negated and are never shifted, matching writeNormals; the return
	 * value counts floats consumed.
	 */
	private int readNormalsBinary(FloatBuffer buffer, int numPoints) throws IOException {
		int compIndex = 0;
		int numPointValues = numPoints * 3;

		ByteBuffer normalsBufferByte = ByteBuffer.allocateDirect(numPointValues * 4);
		normalsBufferByte.order(ByteOrder.nativeOrder());
		normalsBuffer = normalsBufferByte.asFloatBuffer();

		float value;
		for (int ctr = 0; ctr < numPointValues; ctr++) {
			value = buffer.get();

			if (compIndex == 0) {
				value *= -1.0f;
			} else if (compIndex == 1) {
				value *= -1.0f;
			}

			normalsBuffer.put(value);
			compIndex++;
			compIndex %= 3;
		}

		return buffer.position();
	}

	private void readNormals(BufferedReader reader, int numPoints) throws IOException {
		int index = 0;
		int compIndex = 0;
		String line = reader.readLine();

		int numPointValues = numPoints * 3;

		ByteBuffer normalsBufferByte = ByteBuffer.allocateDirect(numPointValues * 4);
		normalsBufferByte.order(ByteOrder.nativeOrder());
		normalsBuffer = normalsBufferByte.asFloatBuffer();

		// Lines are handled as in readPoints and signs as in readNormalsBinary; reading stops once
		// numPoints times 3 values are read.
		while (line != null) {
			Vector<String> tokens = StringUtilities.makeStringTokens(line);

			float value;
			for (String str : tokens) {
				value = Float.parseFloat(str);

				if (compIndex == 0) {
					value *= -1.0f;
				} else if (compIndex == 1) {
					value *= -1.0f;
				}

				normalsBuffer.put(value);
				compIndex++;
				compIndex %= 3;
				index++;
			}

			if (index == numPointValues) {
				break;
			}
			line = reader.readLine();
		}
	}

	/**
	 * Null until a file's first line has been parsed.
	 */
	public String getVtkFileFormatVersion() {
		return vtkFileFormatVersion;
	}

	private void writeHeader(File file, boolean ascii, Surface surface,
			SurfaceController controller) throws IOException {
		FileWriter writer = null;

		try {
			writer = new FileWriter(file);
			// Writes four lines: the version line, the description, ASCII or BINARY, and the
			// dataset line, each ending in a newline.
			writer.write(MAGIC_NUMBER + " " + VTK_VERSION_DEFAULT + "\n");
			writer.write(createDescription(surface, controller) + "\n");
			writer.write((ascii ? ASCII : BINARY) + "\n");
			writer.write(DATASET + " " + POLYDATA + "\n"); // always POLYDATA
		} finally {
			try {
				writer.close();
			} catch (Exception ex) {}
		}
	}

	private void writePoints(File file, Surface surface, boolean ascii, float xDiff, float yDiff, float zDiff)
			throws IOException {
		int numPoints = surface.getNumPoints();

		FileWriter writer = null;
		try {
			// The section header is written and closed through its own writer before the data, so
			// the text writer or memory map below appends after it.
			writer = new FileWriter(file, true);
			writer.append(POINTS + " " + numPoints + " " + FLOAT[0] + "\n");
		} finally {
			try {
				writer.close();
			} catch (Exception ex) {}
		}

		if (ascii) {
			BufferedWriter br = null;
			try {

				br = new BufferedWriter(new FileWriter(file, true));

				int index = 0;
				int compIndex = 0;
				StringBuffer sb = new StringBuffer();
				// Points arrive as a flat x, y, z stream. x and y are shifted and then negated,
				// and z is shifted the other way, the inverse of readPoints. Values use %.6g, six
				// significant digits.
				for (FloatIterator it = surface.getPointsIterator(); it.hasNext();) {

					if (compIndex == 0) {
						sb.append(String.format("%.6g ", -1.0f * (it.next() + xDiff)));
					} else if (compIndex == 1) {
						sb.append(String.format("%.6g ", -1.0f * (it.next() + yDiff)));
					} else if (compIndex == 2) {
						sb.append(String.format("%.6g ", it.next() - zDiff));
					}

					index++;

					// Nine values, or three points, go on each line; a partial last line is
					// flushed after the loop, then a newline ends the section. Example: 4 points
					// give one line of 9 values and one line of 3.
					if (index % 9 == 0) {
						br.write(sb.toString() + "\n");
						sb.delete(0, sb.length());
						index = 0;
					}

					compIndex++;
					compIndex %= 3;
				}
				if (index != 0) {
					br.write(sb.toString());
				}
				br.write("\n");
			} finally {
				try {
					br.close();
				} catch (Exception ex) {}
			}
		} else {
			RandomAccessFile output = null;
			FileChannel outputChannel = null;

			try {
				output = new RandomAccessFile(file, "rw");
				outputChannel = output.getChannel();
				outputChannel.position(outputChannel.size());
				// Maps numPoints times 12 bytes just past the current end; a READ_WRITE mapping
				// beyond the end grows the file to fit. MappedByteBuffer's default big-endian
				// order is what readBinary expects, and no newline follows the data.
				MappedByteBuffer outputBuffer = outputChannel.map(FileChannel.MapMode.READ_WRITE,
						outputChannel.size(), numPoints * 3 * 4);

				FloatIterator it = surface.getPointsIterator();

				int compIndex = 0;
				while (it.hasNext()) {

					if (compIndex == 0) {
						outputBuffer.putFloat(-1.0f * (it.next() + xDiff));
					} else if (compIndex == 1) {
						outputBuffer.putFloat(-1.0f * (it.next() + yDiff));
					} else if (compIndex == 2) {
						outputBuffer.putFloat(it.next() - zDiff);
					}

					compIndex++;
					compIndex %= 3;
				}
			} finally {
				try {
					output.close();
				} catch (Exception ex) {}
			}
		}
	}

	private void writeTriangles(File file, Surface surface, boolean ascii) throws IOException {
		int numTriangles = surface.getNumTriangles();

		FileWriter writer = null;
		try {
			// Appends to the file; for example, 10 triangles give the header POLYGONS 10 40.
			writer = new FileWriter(file, true);
			// vtk POLYGONS: number of polygons followed by the total number of
			// values in the list (vertex count plus three indices per triangle)
			writer.append(POLYGONS + " " + numTriangles + " " + (numTriangles * 4) + "\n");
		} finally {
			try {
				writer.close();
			} catch (Exception ex) {}
		}

		if (ascii) {
			BufferedWriter br = null;
			try {
				br = new BufferedWriter(new FileWriter(file, true));

				// Indices are consumed three per record, so the iterator must yield a multiple of
				// three. Each line is "3 a b c " with a trailing space.
				for (IndexIterator it = surface.getIndiciesIterator(); it.hasNext();) {
					br.write("3 " + it.next() + " " + it.next() + " " + it.next() + " " + "\n");
				}
				br.write("\n");
			} finally {
				try {
					br.close();
				} catch (Exception ex) {}
			}
		} else {
			RandomAccessFile output = null;
			FileChannel outputChannel = null;

			try {
				output = new RandomAccessFile(file, "rw");
				outputChannel = output.getChannel();
				outputChannel.position(outputChannel.size());
				// Sixteen bytes per triangle: the count 3 and three indices, as big-endian ints.
				MappedByteBuffer outputBuffer = outputChannel.map(FileChannel.MapMode.READ_WRITE,
						outputChannel.size(), numTriangles * 4 * 4);

				for (IndexIterator it = surface.getIndiciesIterator(); it.hasNext();) {
					outputBuffer.putInt(3);
					outputBuffer.putInt(it.next());
					outputBuffer.putInt(it.next());
					outputBuffer.putInt(it.next());
				}
			} finally {
				try {
					output.close();
				} catch (Exception ex) {}
			}
		}
	}

	private void writePointDataHeader(File file, Surface surface, boolean ascii,
			SurfaceController controller) throws IOException {
		int numPoints = surface.getNumPoints();

		FileWriter writer = null;
		try {
			writer = new FileWriter(file, true);
			// Only the point count is written; the NORMALS and optional COLOR_SCALARS sections
			// appended after it are per-point data for this many points.
			writer.append(POINT_DATA + " " + numPoints + "\n");
		} finally {
			try {
				writer.close();
			} catch (Exception ex) {}
		}
	}

	private void writeScalarsData(File file, Surface surface, boolean ascii,
			SurfaceController controller) throws IOException {
		int numPoints = surface.getNumPoints();

		FileWriter writer = null;
		try {
			writer = new FileWriter(file, true);
			// Four components per point, which readBinary skips as four bytes per point.
			writer.append(COLOR_SCALARS + " overlay 4\n");
		} finally {
			try {
				writer.close();
			} catch (Exception ex) {}
		}

		if (ascii) {
			BufferedWriter br = null;
			try {

				br = new BufferedWriter(new FileWriter(file, true));

				int index = 0;
				int compIndex = 0;
				StringBuffer sb = new StringBuffer();
				// Colors arrive as four values per point; the first three are divided by 1.5 and
				// the fourth is kept as it is. Twelve values, or three points, go on each line.
				// Example: 0.9 is written as 0.6.
				for (FloatIterator it = surface.getColorsIterator(); it.hasNext();) {

					float value = 0f;
					if (compIndex == 3) {
						value = it.next();
					} else {
						value = it.next() / 1.5f;
					}

					compIndex++;
					compIndex %= 4;

					sb.append(FORMATTER.format(value) + " ");

					index++;

					if (index % 12 == 0) {
						br.write(sb.toString() + "\n");
						sb.delete(0, sb.length());
						index = 0;
					}
				}
				if (index != 0) {
					br.write(sb.toString());
				}
				br.write("\n\n");
			} finally {
				try {
					br.close();
				} catch (Exception ex) {}
			}
		} else {
			RandomAccessFile output = null;
			FileChannel outputChannel = null;
			try {
				output = new RandomAccessFile(file, "rw");
				outputChannel = output.getChannel();
				outputChannel.position(outputChannel.size());
				// Maps one byte per component past the current end, numPoints times 4 bytes.
				MappedByteBuffer outputBuffer = outputChannel.map(FileChannel.MapMode.READ_WRITE,
						outputChannel.size(), numPoints * 4);

				FloatIterator it = surface.getColorsIterator();

				int compIndex = 0;
				while (it.hasNext()) {

					if (compIndex == 3) {
						// Each value times 255 is narrowed to a byte. Example: a red of 0.75
						// becomes 0.5, then 127.5, stored as 127; an alpha of 1.0 stores 255,
						// which reads back as unsigned 0xFF.
						outputBuffer.put((byte) (255f * it.next()));
					} else {
						outputBuffer.put((byte) (255f * (it.next() / 1.5f)));
					}

					compIndex++;
					compIndex %= 4;
				}
			} finally {
				try {
					output.close();
				} catch (Exception ex) {}
			}
		}
	}

	private void writeNormals(File file, Surface surface, boolean ascii) throws IOException {
		int numPoints = surface.getNumPoints();

		FileWriter writer = null;
		try {
			writer = new FileWriter(file, true);
			// The header line comes out as "NORMALS normals float".
			writer.append(NORMALS + " " + "normals " + FLOAT[0] + "\n");
		} finally {
			try {
				writer.close();
			} catch (Exception ex) {}
		}

		if (ascii) {
			BufferedWriter br = null;
			try {

				br = new BufferedWriter(new FileWriter(file, true));

				int index = 0;
				int compIndex = 0;
				StringBuffer sb = new StringBuffer();
				// x and y are negated and z is kept, the inverse of readNormals; nine values go on
				// each line, as in writePoints.
				for (FloatIterator it = surface.getNormalsIterator(); it.hasNext();) {

					if (compIndex == 0) {
						sb.append(String.format("%.6g ", -1.0f * it.next()));
					} else if (compIndex == 1) {
						sb.append(String.format("%.6g ", -1.0f * it.next()));
					} else if (compIndex == 2) {
						sb.append(String.format("%.6g ", it.next()));
					}

					index++;

					if (index % 9 == 0) {
						br.write(sb.toString() + "\n");
						sb.delete(0, sb.length());
						index = 0;
					}

					compIndex++;
					compIndex %= 3;
				}
				if (index != 0) {
					br.write(sb.toString());
				}
				br.write("\n");
			} finally {
				try {
					br.close();
				} catch (Exception ex) {}
			}
		} else {
			RandomAccessFile output = null;
			FileChannel outputChannel = null;
			try {
				output = new RandomAccessFile(file, "rw");
				outputChannel = output.getChannel();
				outputChannel.position(outputChannel.size());
				// Maps numPoints times 12 bytes past the current end and fills them with
				// big-endian floats.
				MappedByteBuffer outputBuffer = outputChannel.map(FileChannel.MapMode.READ_WRITE,
						outputChannel.size(), numPoints * 3 * 4);

				FloatIterator it = surface.getNormalsIterator();

				int compIndex = 0;
				while (it.hasNext()) {

					if (compIndex == 0) {
						outputBuffer.putFloat(-1.0f * it.next());
					} else if (compIndex == 1) {
						outputBuffer.putFloat(-1.0f * it.next());
					} else if (compIndex == 2) {
						outputBuffer.putFloat(it.next());
					}

					compIndex++;
					compIndex %= 3;
				}
			} finally {
				try {
					output.close();
				} catch (Exception ex) {}
			}
		}
	}
}
