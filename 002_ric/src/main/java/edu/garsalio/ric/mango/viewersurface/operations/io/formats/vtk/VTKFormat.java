/*
 * Reads and writes triangle surfaces in the legacy VTK POLYDATA file layout, in text or binary
 * form. On reading, readSurface parses the four header lines and then reads either the text
 * sections or, through readBinary, a memory-mapped copy of the same file. The POINTS, POLYGONS and
 * NORMALS parsers fill shared fields that are then packed into one SurfaceData. Point coordinates
 * are moved between file space and the base volume's orientation. On writing, writeHeader
 * truncates the file and each later section writer reopens it and appends in a fixed order.
 */
package edu.garsalio.ric.mango.viewersurface.operations.io.formats.vtk;

import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceData;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.NormalsGenerator;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.DateUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.io.FloatIterator;
import edu.garsalio.ric.visualization.surface.io.IndexIterator;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormatException;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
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
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * One instance holds both the parse state of the last read and the Swing controls of the last
 * options panel, so a read or write depends on what earlier calls left in its fields.
 */
public class VTKFormat implements SurfaceFormat, Cloneable {
	/**
	 * Direct, native-order buffers filled by the read methods and handed to SurfaceData;
	 * normalsBuffer stays null when the file has no NORMALS section, which tells readSurface to
	 * generate normals.
	 */
	private FloatBuffer normalsBuffer;
	private FloatBuffer pointsBuffer;
	private IntBuffer indicesBuffer;
	
	/**
	 * Created only by getOptionsPanel; getOptions, setOptions and writeSurfaceFile dereference
	 * them, so the panel must be built before any of those is called.
	 */
	private JComboBox<Surface> volBox;
	private JRadioButton textButton, binButton;
	
	//vtk file metadata
	private String vtkFileFormatVersion, dataset, description;
	
	//mango surface metadata
	private String imageTitle="Surface";
	/**
	 * Stays at this smallest positive float when the description carries no parsable
	 * ImageThreshold value.
	 */
	private float threshold=Float.MIN_VALUE;
	
	/**
	 * Formats the text color values written by writeScalarsData.
	 */
	private static final MangoNumberFormatter FORMATTER=new MangoNumberFormatter(0);
	/**
	 * Supplies the data-type token written after the POINTS and NORMALS headers.
	 */
	private static final String[] FLOAT={"float"};

	/**
	 * Keeps the generated description line within 256 characters, the limit legacy VTK places on
	 * its title line.
	 */
	private static final int MAX_DESCRIPTION_SIZE=256;

	/**
	 * Set by parseFileType and read only by readSurface; the writers take their own flag from the
	 * radio buttons instead.
	 */
	private boolean ascii; //specifies whether the file format is text or binary

	//vtk file tokens
	public static final String ASCII="ASCII";
	public static final String BINARY="BINARY";
	public static final String COLOR_SCALARS="COLOR_SCALARS";
	public static final String DATASET="DATASET";
	public static final String DESCRIPTION_DEFAULT="vtk output";
	public static final String EXTENSION="vtk";
	public static final String FORMAT_6G="%.6g ";
	public static final String LOOKUP_TABLE="LOOKUP_TABLE";
	public static final String LOOKUP_TABLE_DEFAULT="default";
	/**
	 * Serves both as the signature isThisFormat looks for and as the prefix parseVersion strips
	 * off.
	 */
	public static final String MAGIC_NUMBER="# vtk DataFile Version";
	public static final String METADATA_DATE="Date";
	public static final String METADATA_IMAGETHRESHOLD="ImageThreshold";
	public static final String METADATA_IMAGETITLE="ImageTitle";
	public static final String METADATA_MANGOVERSION="MangoVersion";
	public static final String MIN_MANGO_SUPPORTED="3";
	public static final String NAME="VTK";
	public static final String NORMALS="NORMALS";
	public static final String POINTS="POINTS";
	public static final String POINT_DATA="POINT_DATA";
	public static final String POLYDATA="POLYDATA";
	public static final String POLYGONS="POLYGONS";
	public static final String SCALARS="SCALARS";
	public static final String VERSION="1";
	public static final String VTK_VERSION_DEFAULT="3.0";

	@Override
	public Object clone() {
		// Object.clone makes a shallow copy, so a clone shares the buffers and Swing controls of
		// this instance until it replaces them.
		Object ob=null;
		try {
			ob=super.clone();
		} catch(CloneNotSupportedException ex) {
			AppLogger.error(ex);
		}
		return ob;
	}
	
	public String getMinimumVersionSupported() {
		return MIN_MANGO_SUPPORTED;
	}
	
	@Override
	public String getOptions() {
		// Produces a string such as "Text=true", which setOptions parses back.
		StringBuffer sb=new StringBuffer();
		sb.append("Text=").append(textButton.isSelected());
		
		return sb.toString();
	}

	@Override
	@Deprecated
	public JPanel getOptionsPanel(Surface[] data, Shape[] shapes, SurfaceController controller) {
		// Casts the controller's viewer controller to VolumeManager; any other type throws
		// ClassCastException here.
		return getOptionsPanel(data, shapes, (VolumeManager)controller.getViewerController());
	}

	@Override
	public JPanel getOptionsPanel(Surface[] data, Shape[] shapes, VolumeManager controller) {
		// The entry selected in this box, not the data array given to writeSurfaceFile, decides
		// which surface gets written.
		volBox=new JComboBox<Surface>(data);
		JPanel volPanel=new JPanel();
		volPanel.setLayout(new BoxLayout(volPanel, BoxLayout.X_AXIS));
		volPanel.add(Box.createHorizontalStrut(4));
		volPanel.add(new JLabel("Select Surface:"));
		volPanel.add(volBox);
		volPanel.add(Box.createHorizontalStrut(4));

		JPanel optionsPanel=new JPanel();
		textButton=new JRadioButton("Text");
		binButton=new JRadioButton("Binary");
		JLabel formatLabel=new JLabel("Select Format:");
		ButtonGroup group=new ButtonGroup();
		group.add(textButton);
		group.add(binButton);
		// Text output is the default until the user or setOptions picks binary.
		textButton.setSelected(true);
		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.X_AXIS));
		optionsPanel.add(Box.createHorizontalStrut(4));
		optionsPanel.add(formatLabel);
		optionsPanel.add(textButton);
		optionsPanel.add(binButton);
		optionsPanel.add(Box.createHorizontalStrut(4));

		JPanel mainPanel=new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(volPanel);
		mainPanel.add(optionsPanel);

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
		return VERSION;
	}
	
	public String getVtkFileFormatVersion() {
		return vtkFileFormatVersion;
	}

	public boolean hasNewerVersion() {
		return false;
	}

	@Override
	public boolean isThisFormat(File file) {
		BufferedReader reader=null;
		try {
			reader=new BufferedReader(new FileReader(file));
			String line=reader.readLine();
			// Only the first line is checked; a file whose first line contains the magic phrase
			// anywhere counts as VTK.
			if(line!=null&&line.indexOf(MAGIC_NUMBER)!=-1) {
				return true;
			}

			return false;
		} catch(IOException ex) {
			AppLogger.error(ex);
			return true;
		} finally {
			//close the reader
			try {
				if(reader!=null) {
					reader.close();
				}
			} catch(IOException ex) {
				AppLogger.warn(ex);
			}
		}
	}

	@Deprecated
	public Surface[] readSurfaceFile(File file, ViewerController controller, Vector<Shape> shapes, boolean baseSurface) throws SurfaceFormatException {
		// The shapes and baseSurface arguments are ignored; both overloads read the whole file.
		return readSurface(file, (VolumeManager)controller, false);
	}

	@Override
	public Surface[] readSurfaceFile(File file, VolumeManager controller, Vector<Shape> shapes, boolean baseSurface) throws SurfaceFormatException {
		return readSurface(file, controller, false);
	}
	
	@Override
	public Surface[] readSurfaceHeader(File file, Vector<Shape> shapes) throws SurfaceFormatException {
		// A null controller works here because header-only reading returns before any code that
		// needs the volume orientation.
		return readSurface(file, null, true);
	}

	@Override
	public void setOptions(String options) {
		// Takes everything after the first '=', so "Text=false" selects binary and any text other
		// than "true" (ignoring case) also selects binary.
		boolean value=Boolean.parseBoolean(options.substring(options.indexOf('=')+1));
		textButton.setSelected(value);
		binButton.setSelected(!value);
	}

	@Deprecated
	@Override
	public void writeSurfaceFile(File file, Surface[] data, Shape[] shapes, SurfaceController controller) {
		writeSurfaceFile(file, data, shapes, (VolumeManager)controller.getViewerController());
	}
	
	@Override
	public void writeSurfaceFile(File file, Surface[] data, Shape[] shapes, VolumeManager controller) {
		// Uses the surface chosen in volBox, so getOptionsPanel must have been called on this
		// instance first.
		Surface surface=(Surface)volBox.getSelectedItem();
		
		try {
			boolean ascii=textButton.isSelected();

			// The header write truncates the file and every later step appends, so this call must
			// come first and the sections after it must keep this order.
			writeHeader(file, ascii, surface, controller);

			// The same offsets are added back when points are written, undoing the subtraction
			// readPoints performs on load.
			float[] offsets=calculateFreeSurferOffsets(controller);
			writePoints(file, controller, surface, ascii, offsets[0], offsets[1], offsets[2]);
			writeTriangles(file, surface, ascii);
			writePointDataHeader(file, surface);
			writeNormals(file, surface, ascii);

			// The COLOR_SCALARS section is only written when the surface has at least one overlay.
			if(surface.getOverlays()!=null&&surface.getOverlays().length>0) {
				writeScalarsData(file, surface, ascii);
			}
		} catch(FileNotFoundException ex) {
			AppLogger.error(ex);
		} catch(IOException ex) {
			AppLogger.error(ex);
		}
	}
	
	//calculates the offset used by FreeSurfer
	private float[] calculateFreeSurferOffsets(VolumeManager controller) {
		// Converts the base volume's center from voxels to millimetres and signs each axis by the
		// orientation string's sign characters at positions 3 to 5.
		Coordinate offsets=controller.getBaseVolume().getCenter();
		String orientation=controller.getBaseVolume().getOrientationString();
		VoxelDimensions vd=controller.getBaseVolume().getVoxelDimensions();

		// The column sign also flips when the voxel dimensions report a flip, so a '-' column with
		// a flipped volume ends up at +1.
		int colFlip=(orientation.charAt(3)=='-'?-1:1)*(vd.isFlip()?-1:1);
		int rowFlip=(orientation.charAt(4)=='-'?1:-1);
		int sliceFlip=(orientation.charAt(5)=='-'?1:-1);

		//an axis stored against its display sense (x '+', y and z '-') is mirrored: voxel n shows at dim-1-n
		double xDiff=colFlip*offsets.xDbl*vd.getXSize()+(colFlip<0?vd.getXSize():0);
		double yDiff=rowFlip*offsets.yDbl*vd.getYSize()+(rowFlip<0?vd.getYSize():0);
		double zDiff=sliceFlip*offsets.zDbl*vd.getZSize()+(sliceFlip<0?vd.getZSize():0);

		// With rowFlip -1, a center y of 128 voxels and 1 mm rows, yDiff is -128 + 1 = -127; with
		// rowFlip +1 it would be 128.
		return new float[] {(float)xDiff, (float)yDiff, (float)zDiff};
	}

	//creates a VTK file description based on the Surface and VolumeManager
	private String createDescription(Surface baseSurface, VolumeManager controller) {
		// The key=value pairs are separated by single spaces, which is what parseDescription
		// relies on when it cuts each value at the next space.
		String description=DESCRIPTION_DEFAULT
				+" "+METADATA_IMAGETHRESHOLD+"="+baseSurface.getThreshold()
				+" "+METADATA_IMAGETITLE+"="+controller.toString()
				+" "+METADATA_DATE+"="+DateUtilities.today()
				+" "+METADATA_MANGOVERSION+"="+controller.getVersion();	
		// Truncation can cut the trailing pairs, such as the version, in half.
		if(description.length()>MAX_DESCRIPTION_SIZE) {
			description=description.substring(0, MAX_DESCRIPTION_SIZE);
		}
		return description;
	}
	
	//VTK helper method that determines if the line contains the NORMALS header
	private boolean isNormalsHeader(String line) {
		return line.startsWith(NORMALS);
	}
	
	//VTK helper method that determines if the line contains the POINTS header
	private boolean isPointsHeader(String line) {
		return line.startsWith(POINTS);
	}
	
	//VTK helper method that determines if the line contains the POLYGONS header
	private boolean isPolygonsHeader(String line) {
		return line.startsWith(POLYGONS);
	}

	//reads the DATASET line and stores the value
	private void parseDataset(String line) {
		// Skips the token and one separator, so "DATASET POLYDATA" yields "POLYDATA"; any other
		// spacing makes the POLYDATA check fail.
		dataset=line.substring(DATASET.length()+1);
	}

	//reads the VTKFileDescription line and parses the metadata
	private void parseDescription(String line) {
		// The whole line is kept as the description, and the threshold and title are pulled out of
		// it when present; otherwise the previous values stay.
		description=line;
		
		//read the threshold
		int thresholdIndex=description.indexOf(METADATA_IMAGETHRESHOLD);
		if(thresholdIndex!=-1) {
			try {
				// The +1 skips the '=', so "ImageThreshold=42.5 ImageTitle=brain" gives the string
				// "42.5" and later the title "brain".
				int start=thresholdIndex+METADATA_IMAGETHRESHOLD.length()+1;
				String thresholdStr=readMetadataValue(start);
				threshold=Float.parseFloat(thresholdStr);
			} catch(NumberFormatException ex) {
				AppLogger.info(ex);
			}
		}

		//read the image title
		int titleIndex=description.indexOf(METADATA_IMAGETITLE);
		if(titleIndex!=-1) {
			int start=titleIndex+METADATA_IMAGETITLE.length()+1;
			imageTitle=readMetadataValue(start);
		}
	}

	//returns the metadata value from start up to the next space or the end of the description
	private String readMetadataValue(int start) {
		// Clamping keeps substring valid when a key ends the line with nothing after its '='.
		start=Math.min(start, description.length());
		int end=description.indexOf(' ', start);
		return description.substring(start, end==-1?description.length():end);
	}
	
	//VTK helper method that determines whether the file type is ASCII
	private void parseFileType(String line) {
		// Any line containing "ASCII" selects text mode; every other line, including "BINARY",
		// selects binary.
		ascii=line.indexOf(ASCII)!=-1;
	}
	
	//VTK helper method that parses the value for the POINTS header
	private int parsePointsHeader(String line) {
		// The count is the second whitespace-separated token, as in "POINTS 1000 float" giving
		// 1000.
		Vector<String> tokens=StringUtilities.makeStringTokens(line);
		return Integer.parseInt(tokens.get(1));
	}
	
	//VTK helper method that parses the value for the POLYGONS header
	private int parsePolygonsHeader(String line) {
		Vector<String> tokens=StringUtilities.makeStringTokens(line);
		return Integer.parseInt(tokens.get(1));
	}

	//verifies that a header count is non-negative, fits in a buffer and is backed by the file contents
	private void checkCount(int count, int valuesPerItem, long fileLength) throws SurfaceFormatException {
		// For 1000 points at 3 values each, 3000 values must not exceed the file's length in
		// bytes, and 3000 * 4 bytes must fit in an int-sized buffer; a negative count also fails.
		long numValues=(long)count*valuesPerItem;
		if(count<0||numValues>fileLength||numValues*Integer.BYTES>Integer.MAX_VALUE) {
			throw new SurfaceFormatException("Invalid element count: "+count);
		}
	}

	//reads the magic number line and stores the value
	private void parseVersion(String line) {
		// "# vtk DataFile Version 3.0" becomes "3.0".
		vtkFileFormatVersion=line.substring(MAGIC_NUMBER.length()+1);
	}
	
	//reads a binary-encoded VTK file
	private void readBinary(File file, VolumeManager controller, boolean headerOnly, int[] numData) throws SurfaceFormatException {
		// Reopens the file and maps all of it, so the header lines already read by readSurface are
		// parsed again from byte 0.
		RandomAccessFile output=null; FileChannel outputChannel=null;
		try {
			output=new RandomAccessFile(file, "r");
			outputChannel=output.getChannel();
			outputChannel.position(outputChannel.size());
			// A MappedByteBuffer starts out big-endian, which matches the byte order of legacy VTK
			// binary data, so the float and int views below decode it directly.
			MappedByteBuffer inputBuffer=outputChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
			
			int pos=0;
			parseVersion(readString(inputBuffer));
			parseDescription(readString(inputBuffer));
			// The file-type line is skipped, since readSurface already chose binary mode from it.
			readString(inputBuffer); //file type
			parseDataset(readString(inputBuffer));
			if(!POLYDATA.equals(dataset)) {
				throw new SurfaceFormatException("Only "+POLYDATA+" format is currently supported");
			}

			int capacity=inputBuffer.capacity();
			// Each pass reads one newline-terminated header line; the section readers then advance
			// the byte position past the raw data that follows it.
			while(inputBuffer.position()<capacity) {
				String string=readString(inputBuffer);

				if(isPointsHeader(string)) {
					numData[0]=parsePointsHeader(string);
					// Header-only reads stop at the first POINTS or POLYGONS line, so only the
					// count of that section is filled in.
					if(headerOnly) {
						return;
					}
					checkCount(numData[0], 3, file.length());

					// Needs a non-null controller, which is why header-only reads must have
					// returned before this point.
					float[] offsets=calculateFreeSurferOffsets(controller);
					// asFloatBuffer creates a view that starts at the current byte position, so
					// the returned position counts floats read from the end of the POINTS line.
					pos=readPointsBinary(inputBuffer.asFloatBuffer(), controller, numData[0],
							offsets[0], offsets[1], offsets[2]);
					// Converts floats to bytes: 100 points give 300 floats, so the byte position
					// moves ahead by 1200.
					inputBuffer.position(pos*4+inputBuffer.position());
				} else if(isPolygonsHeader(string)) {
					numData[1]=parsePolygonsHeader(string);
					if(headerOnly) {
						return;
					}
					// Each triangle takes four ints: the vertex count 3 and three indices.
					checkCount(numData[1], 4, file.length());

					pos=readPolygonsBinary(inputBuffer.asIntBuffer(), numData[1]);
					// 50 triangles return 200 ints, moving the byte position ahead by 800.
					inputBuffer.position(pos*4+inputBuffer.position());
				} else if(isNormalsHeader(string)) {
					// Sized by the point count from the POINTS header, which must come earlier in
					// the file or zero normals are read.
					pos=readNormalsBinary(inputBuffer.asFloatBuffer(), numData[0]);
					inputBuffer.position(pos*4+inputBuffer.position());
				} else if(string.startsWith(COLOR_SCALARS)) {
					//skip the one-byte-per-component color values
					long numComps=Long.parseLong(StringUtilities.makeStringTokens(string).get(2));
					// Clamping to capacity stops the header loop once the skip reaches the end of
					// the mapping.
					inputBuffer.position((int)Math.min(capacity, inputBuffer.position()+numComps*numData[0]));
				}
			}
		} catch(FileNotFoundException ex) {
			AppLogger.error(ex);
			throw new SurfaceFormatException(ex);
		} catch(IOException ex) {
			AppLogger.error(ex);
			throw new SurfaceFormatException(ex);
		} finally {
			try {
				if(output!=null)
					output.close();
			} catch(IOException ex) {
				AppLogger.warn(ex);
			}
			
			try {
				if(outputChannel!=null)
					outputChannel.close();
			} catch(IOException ex) {
				AppLogger.warn(ex);
			}
		}
	}
	
	//reads the normals data of the input
	private void readNormals(BufferedReader reader, int numPoints) throws IOException {
		// Reads whitespace-separated values line by line into a fresh buffer of numPoints * 3
		// floats, flipping the second and third component of each normal.
		int index=0, compIndex=0;
		String line=reader.readLine();
		int numPointValues=numPoints*3; //3 components per point
		// Direct, native-order storage, the same as the points and indices buffers.
		ByteBuffer normalsBufferByte=ByteBuffer.allocateDirect(numPointValues*Float.BYTES);
		normalsBufferByte.order(ByteOrder.nativeOrder());
		normalsBuffer=normalsBufferByte.asFloatBuffer();

		while(line!=null) {
			Vector<String> tokens=StringUtilities.makeStringTokens(line);
			for(String str:tokens) {
				float value=Float.parseFloat(str);

				//negate the 2nd and 3rd components to match the brain image
				if(compIndex==0) { //x component
					value=1*value;
				} else if(compIndex==1) { //the 2nd component
					value=-1*value;
				} else if(compIndex==2) { //the 3rd component
					value=-1*value;
				}
				normalsBuffer.put(value);

				compIndex++;
				compIndex=compIndex%3;

				index++;
			}

			// Stops only when the count lands exactly at a line end; a section that ends mid-line
			// keeps consuming lines.
			if(index==numPointValues) {
				break;
			}

			line=reader.readLine();
		}
	}
	
	//reads the normals data of the input
	private int readNormalsBinary(FloatBuffer buffer, int numPoints) throws IOException {
		// Reads exactly numPoints * 3 floats from the view, applying the same negation as the text
		// reader, and returns how many floats it consumed.
		int compIndex=0;
		int numPointValues=numPoints*3; //3 components per point
		ByteBuffer normalsBufferByte=ByteBuffer.allocateDirect(numPointValues*Float.BYTES);
		normalsBufferByte.order(ByteOrder.nativeOrder());
		normalsBuffer=normalsBufferByte.asFloatBuffer();

		for(int ctr=0; ctr<numPointValues; ctr++) {
			float value=buffer.get();

			//negate the 2nd and 3rd components to match the brain image
			if(compIndex==0) { //x component
				value=1*value;
			} else if(compIndex==1) { //the 2nd component
				value=-1*value;
			} else if(compIndex==2) { //the 3rd component
				value=-1*value;
			}
			normalsBuffer.put(value);

			compIndex++;
			compIndex=compIndex%3;
		}

		return buffer.position();
	}

	//reads the point data of the input
	private void readPoints(BufferedReader reader, VolumeManager controller, int numPoints, float xDiff, float yDiff, float zDiff) throws IOException {
		// Collects three file values per point and stores them reordered and signed for the base
		// volume.
		int index=0, compIndex=0;
		String line=reader.readLine();

		//set the orientation/voxel settings
		String orientation=controller.getBaseVolume().getOrientationString();
		VoxelDimensions vd=controller.getBaseVolume().getVoxelDimensions();
		int colFlip=(orientation.charAt(3)=='-'?-1:1)*(vd.isFlip()?-1:1);
		int rowFlip=(orientation.charAt(4)=='-'?1:-1);
		int sliceFlip=(orientation.charAt(5)=='-'?1:-1);
		// The axis letters' positions in the orientation string say which file component holds
		// each volume axis.
		int xIndex=orientation.indexOf('X');
		int yIndex=orientation.indexOf('Y');
		int zIndex=orientation.indexOf('Z');

		int numPointValues=numPoints*3; //3 components per point
		ByteBuffer pointsBufferByte=ByteBuffer.allocateDirect(numPointValues*Float.BYTES);
		pointsBufferByte.order(ByteOrder.nativeOrder());
		pointsBuffer=pointsBufferByte.asFloatBuffer();

		// Once the third value arrives, each stored component is sign * comps[axis index] -
		// offset; with colFlip 1, xIndex 0 and xDiff 128, a file value of 10 is stored as -118.
		float[] comps=new float[3];
		while(line!=null) {
			Vector<String> tokens=StringUtilities.makeStringTokens(line);
			for(String str:tokens) {
				Float value=Float.parseFloat(str);

				//set the component value
				comps[compIndex]=value;

				//grab data for all 3 components
				if(compIndex==2) {
					//save with the adjusted orientation
					pointsBuffer.put((colFlip*comps[xIndex])-xDiff);
					pointsBuffer.put((rowFlip*comps[yIndex])-yDiff);
					pointsBuffer.put((sliceFlip*comps[zIndex])-zDiff);
				}

				compIndex++;
				compIndex=compIndex%3;

				index++;
			}

			// Exact equality at a line end ends the section, as in readNormals.
			if(index==numPointValues) {
				break;
			}

			line=reader.readLine();
		}
	}
	
	//reads the point data of the input
	private int readPointsBinary(FloatBuffer buffer, VolumeManager controller, int numPoints, float xDiff, float yDiff, float zDiff) throws IOException {
		// Binary counterpart of readPoints with the same reorder, signs and offsets; it returns
		// the number of floats consumed so readBinary can advance.
		int compIndex=0;

		//set the orientation/voxel settings
		String orientation=controller.getBaseVolume().getOrientationString();
		VoxelDimensions vd=controller.getBaseVolume().getVoxelDimensions();
		int colFlip=(orientation.charAt(3)=='-'?-1:1)*(vd.isFlip()?-1:1);
		int rowFlip=(orientation.charAt(4)=='-'?1:-1);
		int sliceFlip=(orientation.charAt(5)=='-'?1:-1);
		int xIndex=orientation.indexOf('X');
		int yIndex=orientation.indexOf('Y');
		int zIndex=orientation.indexOf('Z');

		int numPointValues=numPoints*3; //3 components per point
		ByteBuffer pointsBufferByte=ByteBuffer.allocateDirect(numPointValues*Float.BYTES);
		pointsBufferByte.order(ByteOrder.nativeOrder());
		pointsBuffer=pointsBufferByte.asFloatBuffer();

		float[] comps=new float[3];

		for(int ctr=0; ctr<numPointValues; ctr++) {
			float value=buffer.get();

			//set the component value
			comps[compIndex]=value;

			//grab data for all 3 components
			if(compIndex==2) {
				//save with the adjusted orientation
				pointsBuffer.put((colFlip*comps[xIndex])-xDiff);
				pointsBuffer.put((rowFlip*comps[yIndex])-yDiff);
				pointsBuffer.put((sliceFlip*comps[zIndex])-zDiff);
			}

			compIndex++;
			compIndex=compIndex%3;
		}

		// The view began at the data's first byte, so this position is the float count, numPoints
		// * 3.
		return buffer.position();
	}

	//reads the polygon values and checks to see if they are triangles (for now, only triangles are supported)
	private void readPolygons(BufferedReader reader, int numTriangles) throws IOException, SurfaceFormatException {
		// Expects one polygon per line in the form "3 a b c" and stores only the three indices.
		int triangleIndex=0;
		String line=reader.readLine();
		ByteBuffer normalsBufferByte=ByteBuffer.allocateDirect(numTriangles*3*Integer.BYTES);
		normalsBufferByte.order(ByteOrder.nativeOrder());
		indicesBuffer=normalsBufferByte.asIntBuffer();

		while(line!=null) {
			Vector<String> tokens=StringUtilities.makeStringTokens(line);
			// The first token is the vertex count; anything other than 3 stops the read with an
			// exception.
			int numVertices=Integer.parseInt(tokens.get(0));
			if(numVertices!=3) {
				throw new SurfaceFormatException("Only triangle data is currently supported");
			}
			indicesBuffer.put(Integer.parseInt(tokens.get(1)));
			indicesBuffer.put(Integer.parseInt(tokens.get(2)));
			indicesBuffer.put(Integer.parseInt(tokens.get(3)));

			triangleIndex++;

			// Stops after the header's triangle count so the next section header is left for
			// readSurface's loop.
			if(triangleIndex==numTriangles) {
				break;
			}

			line=reader.readLine();
		}
	}

	//reads the polygon values and checks to see if they are triangles (for now, only triangles are supported)
	private int readPolygonsBinary(IntBuffer buffer, int numTriangles) throws IOException, SurfaceFormatException {
		// Reads four ints per triangle, the count and three indices, keeps the indices, and
		// returns the ints consumed.
		ByteBuffer normalsBufferByte=ByteBuffer.allocateDirect(numTriangles*3*Integer.BYTES);
		normalsBufferByte.order(ByteOrder.nativeOrder());
		indicesBuffer=normalsBufferByte.asIntBuffer();
		
		int[] comps=new int[3]; //3 vertex indices per triangle
		for(int ctr=0; ctr<numTriangles; ctr++) {
			int numVertices=buffer.get();
			if(numVertices!=3) {
				throw new SurfaceFormatException("Only triangle data is currently supported");
			}
			comps[0]=buffer.get();
			comps[1]=buffer.get();
			comps[2]=buffer.get();
			
			indicesBuffer.put(comps[0]);
			indicesBuffer.put(comps[1]);
			indicesBuffer.put(comps[2]);
		}

		// For n triangles this is 4 * n, which readBinary multiplies by 4 to get bytes.
		return buffer.position();
	}
	
	//reads a string from the byte buffer
	private String readString(ByteBuffer buf) {
		// Each byte is cast to a char on its own, so only single-byte characters come through
		// unchanged.
		StringBuffer sb=new StringBuffer();
		byte b=buf.get();
		// Stops at a newline or a zero byte; if neither comes before the buffer's end, get throws
		// BufferUnderflowException.
		while((char)b!='\n'&&b!=(byte)'\0') {
			sb.append((char)b);
			b=buf.get();
		}
		return sb.toString();
	}

	/**
	 * Shared entry for the header and full reads; it reads the four header lines, then either
	 * parses text sections itself or hands the rest to readBinary.
	 */
	private Surface[] readSurface(File file, VolumeManager controller, boolean headerOnly) throws SurfaceFormatException {
		BufferedReader reader=null;
		Surface[] sd=null;
		try {
			reader=new BufferedReader(new FileReader(file));
			// The first three header lines are read here in both modes; binary mode parses them
			// again from the mapped bytes.
			parseVersion(reader.readLine());
			parseDescription(reader.readLine());
			parseFileType(reader.readLine());

			int[] numData=new int[2];

			// In text mode, sections are found by scanning lines for the POINTS, POLYGONS and
			// NORMALS headers; other lines are skipped.
			if(ascii) {
				parseDataset(reader.readLine());
				if(!POLYDATA.equals(dataset)) {
					throw new SurfaceFormatException("Only "+POLYDATA+" format is currently supported");
				}

				String line=reader.readLine();
				while(line!=null) {
					if(isPointsHeader(line)) {
						numData[0]=parsePointsHeader(line);
						// Leaves the loop with only the point count known; the buffers stay as
						// they are.
						if(headerOnly) {
							break;
						}
						checkCount(numData[0], 3, file.length());
						float[] offsets=calculateFreeSurferOffsets(controller);

						readPoints(reader, controller, numData[0], offsets[0], offsets[1], offsets[2]);
					} else if(isPolygonsHeader(line)) {
						numData[1]=parsePolygonsHeader(line);
						if(headerOnly) {
							break;
						}
						checkCount(numData[1], 4, file.length());

						readPolygons(reader, numData[1]);
					} else if(isNormalsHeader(line)) {
						// Uses the point count from an earlier POINTS line; a NORMALS section
						// before POINTS gets zero values.
						readNormals(reader, numData[0]);
					}

					line=reader.readLine();
				}
			} else {
				// Binary reading fills numData and the buffers in place, through the same fields
				// as the text path.
				readBinary(file, controller, headerOnly, numData);
			}

			// The result always holds one surface; a header-only read yields one with counts but
			// no data buffers from this call.
			sd=new Surface[1];

			//create normals if empty
			if(!headerOnly&&normalsBuffer==null) {
				// Only full reads without a NORMALS section get computed normals from the points
				// and triangle indices.
				NormalsGenerator ng=new NormalsGenerator(pointsBuffer, indicesBuffer);
				normalsBuffer=ng.generateNormals();
			}

			//create a surface
			sd[0]=new SurfaceData(imageTitle, description, pointsBuffer, normalsBuffer, indicesBuffer);
			((SurfaceData)sd[0]).setNumPoints(numData[0]);
			((SurfaceData)sd[0]).setNumTriangles(numData[1]);
			((SurfaceData)sd[0]).setThreshold(threshold);
		} catch(IOException ex) {
			AppLogger.error(ex);
			throw new SurfaceFormatException(ex);
		} finally {
			//close the reader
			try {
				if(reader!=null) {
					reader.close();
				}
			} catch(IOException ex) {
				AppLogger.warn(ex);
			}
		}
		
		// Any failure has already been raised as SurfaceFormatException, so a returned array
		// always has its one surface set.
		return sd;
	}

	/**
	 * Writes the file header for a VTK file.
	 * @param file					the output file
	 * @param ascii					specifies whether the header is for an ASCII-encoded file
	 * @param surface				the surface to write to the VTK file
	 * @param controller			the VolumeManager associated with the surface
	 * @throws IOException			thrown if the file cannot be accessed
	 */
	private void writeHeader(File file, boolean ascii, Surface surface, VolumeManager controller) throws IOException {
		FileWriter writer=null;
		try {
			// Opening without append truncates any existing file, so this must run before every
			// section writer.
			writer=new FileWriter(file);
			writer.write(MAGIC_NUMBER+" "+VTK_VERSION_DEFAULT+"\n");
			writer.write(createDescription(surface, controller)+"\n");
			writer.write((ascii?ASCII:BINARY)+"\n");
			writer.write(DATASET+" "+POLYDATA+"\n");
		} finally {
			//close the writer
			try {
				if(writer!=null)
					writer.close();
			} catch(IOException ex) {
				AppLogger.warn(ex);
			}
		}
	}

	//write the normals data
	private void writeNormals(File file, Surface surface, boolean ascii) throws IOException {
		// Writes the NORMALS header, then the normals with the second and third components
		// negated, the inverse of the negation applied on read.
		int numPoints=surface.getNumPoints();

		//write the normals header
		FileWriter writer=null;
		try {
			// Each section opens its own appending writer and closes it before the data is written
			// through a second stream.
			writer=new FileWriter(file, true);
			writer.append(NORMALS+" normals "+FLOAT[0]+"\n");
		} finally {
			//close the writer
			try {
				if(writer!=null)
					writer.close();
			} catch(IOException ex) {
				AppLogger.warn(ex);
			}
		}

		// The text layout puts three normals (nine values) on each line, with a shorter last line
		// when the count is not a multiple of three.
		if(ascii) {
			BufferedWriter br=null;
			try {
				br=new BufferedWriter(new FileWriter(file, true));
				int index=0, compIndex=0;
				StringBuffer sb=new StringBuffer();
				FloatIterator normalsIterator=surface.getNormalsIterator();
				while(normalsIterator.hasNext()) {
					//negate the 2nd and 3rd components to match the brain image
					if(compIndex==0) { //x component
						sb.append(String.format(FORMAT_6G, 1*normalsIterator.next()));
					} else if(compIndex==1) { //the 2nd component
						sb.append(String.format(FORMAT_6G, -1*normalsIterator.next()));
					} else if(compIndex==2) { //the 3rd component
						sb.append(String.format(FORMAT_6G, -1*normalsIterator.next()));
					}

					//write 3 normals per line
					index++;
					// Counts values, not normals, so nine values mean three normals.
					if(index%9==0) {
						br.write(sb.toString()+"\n");
						sb.delete(0, sb.length());

						index=0;
					}

					compIndex++;
					compIndex=compIndex%3;
				}

				//write any remaining normals
				if(index!=0) {
					// A partial last line is written without its own newline; the newline below
					// closes it.
					br.write(sb.toString());
				}

				br.write("\n");
			} finally {
				//close the writer
				try {
					if(br!=null) {
						br.close();
					}
				} catch(IOException ex) {
					AppLogger.warn(ex);
				}
			}
		} else {
			// Binary output maps a region right after the current end of the file and writes
			// big-endian floats into it.
			RandomAccessFile output=null; FileChannel outputChannel=null;
			try {
				output=new RandomAccessFile(file, "rw");
				outputChannel=output.getChannel();
				outputChannel.position(outputChannel.size()); //move to the end of the file
				// Mapping past the end grows the file by numPoints * 12 bytes, so the region must
				// match the iterator's value count.
				MappedByteBuffer outputBuffer=outputChannel.map(FileChannel.MapMode.READ_WRITE, outputChannel.size(), numPoints*3*Float.BYTES);
				FloatIterator normalsIterator=surface.getNormalsIterator();
				int compIndex=0;
				while(normalsIterator.hasNext()) {
					//negate the 2nd and 3rd components to match the brain image
					if(compIndex==0) { //x component
						outputBuffer.putFloat(1*normalsIterator.next());
					} else if(compIndex==1) { //the 2nd component
						outputBuffer.putFloat(-1*normalsIterator.next());
					} else if(compIndex==2) { //the 3rd component
						outputBuffer.putFloat(-1*normalsIterator.next());
					}

					compIndex++;
					compIndex=compIndex%3;
				}
			} finally {
				try {
					if(output!=null) {
						output.close();
					}
				} catch(IOException ex) {
					AppLogger.warn(ex);
				}
			}
		}
	}
	
	//write the point data header
	private void writePointDataHeader(File file, Surface baseSurface) throws IOException {
		// Writes "POINT_DATA n", which must come after the polygons and before the per-point
		// normals and colors.
		int numPoints=baseSurface.getNumPoints();

		//write the point_data header
		FileWriter writer=null;
		try {
			writer=new FileWriter(file, true);
			// The count comes from the surface, the same one used for the POINTS section.
			writer.append(POINT_DATA+" "+numPoints+"\n");
		} finally {
			//close the writer
			try {
				if(writer!=null)
					writer.close();
			} catch(IOException ex) {
				AppLogger.warn(ex);
			}
		}
	}
	
	//writes the point data of the surface
	private void writePoints(File file, VolumeManager controller, Surface surface, boolean ascii, float xDiff, float yDiff, float zDiff) throws IOException {
		// Writes the POINTS header and then each point turned back from volume space into file
		// order, undoing what readPoints does.
		int numPoints=surface.getNumPoints();

		//set the orientation/voxel settings
		String orientation=controller.getBaseVolume().getOrientationString();
		VoxelDimensions vd=controller.getBaseVolume().getVoxelDimensions();
		int colFlip=(orientation.charAt(3)=='-'?-1:1)*(vd.isFlip()?-1:1);
		int rowFlip=(orientation.charAt(4)=='-'?1:-1);
		int sliceFlip=(orientation.charAt(5)=='-'?1:-1);
		int xIndex=orientation.indexOf('X');
		int yIndex=orientation.indexOf('Y');
		int zIndex=orientation.indexOf('Z');

		//write the point header
		FileWriter writer=null;
		try {
			writer=new FileWriter(file, true);
			writer.append(POINTS+" "+numPoints+" "+FLOAT[0]+"\n");
		} finally {
			//close the writer
			try {
				if(writer!=null)
					writer.close();
			} catch(IOException ex) {
				AppLogger.warn(ex);
			}
		}

		if(ascii) {
			BufferedWriter br=null;
			try {
				br=new BufferedWriter(new FileWriter(file, true));
				int index=0, compIndex=0;
				StringBuffer sb=new StringBuffer();
				FloatIterator pointsIterator=surface.getPointsIterator();
				float[] comps=new float[3];
				while(pointsIterator.hasNext()) {
					//reorder and flip the components to match the volume orientation
					if(compIndex==0) { //x component
						// Inverts the read formula: since each sign is plus or minus 1, stored
						// -118 with offset 128 and sign 1 becomes 10 again in slot xIndex.
						comps[xIndex]=colFlip*(pointsIterator.next()+xDiff);
					} else if(compIndex==1) { //the 2nd component
						comps[yIndex]=rowFlip*(pointsIterator.next()+yDiff);
					} else if(compIndex==2) { //the 3rd component
						comps[zIndex]=sliceFlip*(pointsIterator.next()+zDiff);
					}

					if(compIndex==2) {
						// A point is only written after its third component has been placed,
						// because the slots can come in any order.
						sb.append(String.format(FORMAT_6G, comps[0]));
						sb.append(String.format(FORMAT_6G, comps[1]));
						sb.append(String.format(FORMAT_6G, comps[2]));
					}

					//write 3 points per line
					index++;
					// Nine values are three points, so each text line holds three points.
					if(index%9==0) {
						br.write(sb.toString()+"\n");
						sb.delete(0, sb.length());

						index=0;
					}

					compIndex++;
					compIndex=compIndex%3;
				}

				if(index!=0) {
					br.write(sb.toString());
				}

				br.write("\n");
			} finally {
				//close the writer
				try {
					if(br!=null) {
						br.close();
					}
				} catch(IOException ex) {
					AppLogger.warn(ex);
				}
			}
		} else {
			RandomAccessFile output=null; FileChannel outputChannel=null;
			try {
				output=new RandomAccessFile(file, "rw");
				outputChannel=output.getChannel();
				outputChannel.position(outputChannel.size()); //move to the end of the file
				// Maps numPoints * 12 bytes past the end of the file for big-endian float output.
				MappedByteBuffer outputBuffer=outputChannel.map(FileChannel.MapMode.READ_WRITE, outputChannel.size(), numPoints*3*Float.BYTES);
				FloatIterator pointsIterator=surface.getPointsIterator();
				int compIndex=0;
				float[] comps=new float[3];
				while(pointsIterator.hasNext()) {
					//reorder and flip the components to match the volume orientation
					if(compIndex==0) { //x component
						comps[xIndex]=colFlip*(pointsIterator.next()+xDiff);
					} else if(compIndex==1) { //the 2nd component
						comps[yIndex]=rowFlip*(pointsIterator.next()+yDiff);
					} else if(compIndex==2) { //the 3rd component
						comps[zIndex]=sliceFlip*(pointsIterator.next()+zDiff);
					}

					if(compIndex==2) {
						outputBuffer.putFloat(comps[0]);
						outputBuffer.putFloat(comps[1]);
						outputBuffer.putFloat(comps[2]);
					}

					compIndex++;
					compIndex=compIndex%3;
				}
			} finally {
				try {
					if(output!=null) {
						output.close();
					}
				} catch(IOException ex) {
					AppLogger.warn(ex);
				}
			}
		}
	}

	//write the colors_scalars data
	private void writeScalarsData(File file, Surface surface, boolean ascii) throws IOException {
		// Writes a COLOR_SCALARS section with four components per point taken from the surface's
		// color iterator.
		int numPoints=surface.getNumPoints();

		//write the color_scalars header
		FileWriter writer=null;
		try {
			writer=new FileWriter(file, true);
			// The trailing 4 is the component count that readBinary reads back to skip the
			// section.
			writer.append(COLOR_SCALARS+" overlay 4\n");
		} finally {
			//close the writer
			try {
				if(writer!=null)
					writer.close();
			} catch(IOException ex) {
				AppLogger.warn(ex);
			}
		}

		if(ascii) {
			BufferedWriter br=null;
			try {
				br=new BufferedWriter(new FileWriter(file, true));
				int index=0, compIndex=0;
				StringBuffer sb=new StringBuffer();
				FloatIterator colorsIterator=surface.getColorsIterator();
				while(colorsIterator.hasNext()) {
					float value=0;
					// The fourth component is alpha and is written as is; the three color
					// components are divided by 1.5 first.
					if(compIndex==3) { //alpha value
						value=colorsIterator.next(); //don't need to divide by 255
					} else {
						// A color value of 0.75 is written as 0.5.
						value=colorsIterator.next()/1.5f;
					}

					compIndex++;
					compIndex=compIndex%4;
					sb.append(FORMATTER.format(value)+" ");
					index++;

					//write 3 colors per line
					if(index%12==0) {
						// Twelve values make three colors per line.
						br.write(sb.toString()+"\n");
						sb.delete(0, sb.length());

						index=0;
					}
				}

				//write any remaining values
				if(index!=0) {
					br.write(sb.toString());
				}

				// The blank line ends the text file after its last section.
				br.write("\n\n");
			} finally {
				//close the writer
				try {
					if(br!=null) {
						br.close();
					}
				} catch(IOException ex) {
					AppLogger.warn(ex);
				}
			}
		} else {
			RandomAccessFile output=null; FileChannel outputChannel=null;
			try {
				output=new RandomAccessFile(file, "rw");
				outputChannel=output.getChannel();
				outputChannel.position(outputChannel.size()); //move to the end of the file
				// One byte per component: numPoints * 4 bytes are mapped past the end of the file.
				MappedByteBuffer outputBuffer=outputChannel.map(FileChannel.MapMode.READ_WRITE, outputChannel.size(), numPoints*4);
				FloatIterator scalarsIterator=surface.getColorsIterator();
				int compIndex=0;
				while(scalarsIterator.hasNext()) {
					if(compIndex==3) { //alpha value
						// Scales to 0 to 255 and casts to a byte; alpha 1.0 gives 255, whose bit
						// pattern 0xFF is what gets stored.
						outputBuffer.put((byte)(255*scalarsIterator.next())); //don't need to divide by 255
					} else {
						// A color value of 0.75 becomes 0.5, then 127.5, and is cast to the byte
						// 127.
						outputBuffer.put((byte)(255*(scalarsIterator.next()/1.5f)));
					}

					compIndex++;
					compIndex=compIndex%4;
				}
			} finally {
				try {
					if(output!=null) {
						output.close();
					}
				} catch(IOException ex) {
					AppLogger.warn(ex);
				}
			}
		}
	}
	
	//writes the triangle data of the base surface
	private void writeTriangles(File file, Surface surface, boolean ascii) throws IOException {
		// Writes the POLYGONS section, each triangle as the vertex count 3 followed by its three
		// indices.
		int numTriangles=surface.getNumTriangles();

		//write the polygon header
		FileWriter writer=null;
		try {
			writer=new FileWriter(file, true);
			// The second number is the total int count, four per triangle, so 50 triangles give
			// "POLYGONS 50 200".
			writer.append(POLYGONS+" "+numTriangles+" "+numTriangles*4+"\n");
		} finally {
			//close the writer
			try {
				if(writer!=null) {
					writer.close();
				}
			} catch(IOException ex) {
				AppLogger.warn(ex);
			}
		}

		if(ascii) {
			BufferedWriter br=null;
			try {
				br=new BufferedWriter(new FileWriter(file, true));
				int[] comps=new int[3];
				IndexIterator indicesIterator=surface.getIndiciesIterator();
				while(indicesIterator.hasNext()) {
					comps[0]=indicesIterator.next();
					comps[1]=indicesIterator.next();
					comps[2]=indicesIterator.next();

					// Each text line is one triangle, the form readPolygons expects.
					br.write("3 "+comps[0]+" "+comps[1]+" "+comps[2]+" \n");
				}

				br.write("\n");
			} finally {
				//close the writer
				try {
					if(br!=null) {
						br.close();
					}
				} catch(IOException ex) {
					AppLogger.warn(ex);
				}	
			}
		} else {
			RandomAccessFile output=null; FileChannel outputChannel=null;
			try {
				output=new RandomAccessFile(file, "rw");
				outputChannel=output.getChannel();
				outputChannel.position(outputChannel.size()); //move to the end of the file
				// Four ints of four bytes per triangle, so 50 triangles map 800 bytes.
				MappedByteBuffer outputBuffer=outputChannel.map(FileChannel.MapMode.READ_WRITE, outputChannel.size(), numTriangles*4*4);
				int[] comps=new int[3];
				IndexIterator indicesIterator=surface.getIndiciesIterator();
				while(indicesIterator.hasNext()) {
					// The leading 3 is the count that readPolygonsBinary checks before reading the
					// indices.
					outputBuffer.putInt(3);
					comps[0]=indicesIterator.next();
					comps[1]=indicesIterator.next();
					comps[2]=indicesIterator.next();

					outputBuffer.putInt(comps[0]);
					outputBuffer.putInt(comps[1]);
					outputBuffer.putInt(comps[2]);
				}
			} finally {
				try {
					if(output!=null) {
						output.close();
					}
				} catch(IOException ex) {
					AppLogger.warn(ex);
				}
			}
		}
	}
}
