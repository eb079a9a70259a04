/*
 * Reads and writes triangle meshes in one text layout and two binary layouts that differ in byte
 * order, converting between file coordinates and a viewer space centred on the base volume.
 * readSurface probes the first nine bytes and hands the file to readAsciiFormat or readFormat.
 * Both return a one-element Surface array holding direct, native-order buffers of points, normals
 * and triangle indices, or only the point count in header mode. writeSurfaceFile picks
 * writeAsciiFile or writeBinaryFile from the radio buttons, and each writer undoes the readers' x
 * mirror, half-extent shift and winding reversal. getOptionsPanel must run before getOptions,
 * setOptions or writeSurfaceFile, because it creates the buttons and the combo box whose selected
 * surface is the one that gets written.
 */
package edu.garsalio.ric.mango.viewersurface.operations.io.formats.bv;

import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceData;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.io.FloatIterator;
import edu.garsalio.ric.visualization.surface.io.IndexIterator;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormatException;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.StringTokenizer;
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
 * The option widgets are instance state, so one instance serves one options panel at a time.
 */
public class BrainVisaMeshFormat implements SurfaceFormat, Cloneable {
	/**
	 * Shown by both readers when an I/O error ends a read, after the exception has been logged.
	 */
	public static final String ERROR_MESSAGE_IMPORT 	= "Error importing file!  See console for more details.";
	public static final String ERROR_TITLE_FILE 		= "File Error";

	/**
	 * Passes a null parent, so the dialog is not tied to any window, and it blocks until dismissed
	 * because JOptionPane.showMessageDialog is modal.
	 */
	private static void showErrorDialog(String message, String title) {
		JOptionPane.showMessageDialog(null, message + "  ", title,
				JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Rejects a count from the file that is negative or that would need more bytes than remain,
	 * before any buffer is sized from it. For example, 1000 points at 12 bytes each need 12000
	 * bytes, so a 5000-byte remainder throws. The long cast keeps the product from wrapping.
	 */
	private static int checkedCount(int count, int bytesPerElement, long bytesAvailable) throws IOException {
		if(count < 0 || (long)count * bytesPerElement > bytesAvailable) {
			throw new IOException("Invalid element count in mesh file: " + count);
		}

		return count;
	}
	
	/**
	 * Object.clone makes a shallow copy, so the copy shares the same combo box and buttons as the
	 * original. If cloning fails, the error is logged and null is returned.
	 */
	@Override
	public Object clone() {
		Object ob = null;
		try {
			ob = super.clone();
		}
		catch(Exception ex) {
			AppLogger.error(ex);
		}
		
		return ob;
	}
	
	public String getMinimumVersionSupported() {
		return MIN_MANGO_SUPPORTED;
	}
	
	/**
	 * Produces "Text=true" or "Text=false", which is the form setOptions parses.
	 */
	@Override
	public String getOptions() {
		StringBuffer sb = new StringBuffer();
		sb.append("Text=").append(textButton.isSelected());
		
		return sb.toString();
	}
	
	/**
	 * Takes everything after the first '='; with no '=', indexOf gives -1 and the whole string is
	 * parsed. parseBoolean is false for anything but a case-insensitive "true", so only "...=true"
	 * selects text output.
	 */
	@Override
	public void setOptions(String options) {
		boolean value = Boolean.parseBoolean(options.substring(options.indexOf('=')+1));
		
		textButton.setSelected(value);
		binButton.setSelected(!value);
	}
	
	/**
	 * Casts the controller's viewer controller to VolumeManager, so that object must be a
	 * VolumeManager or a ClassCastException follows.
	 */
	@SuppressWarnings("deprecation")
    @Override
	@Deprecated
	public JPanel getOptionsPanel(Surface[] data, Shape[] shapes, SurfaceController controller) {
		return getOptionsPanel(data, shapes, (VolumeManager)controller.getViewerController());
	}
	
	/**
	 * Rebuilds all three option widgets on each call and replaces the fields, so later getOptions,
	 * setOptions and writes read the widgets from the most recent panel.
	 */
	@Override
	public javax.swing.JPanel getOptionsPanel(Surface[] data, Shape[] shapes, VolumeManager controller) {
		// The combo box lists the given surfaces, and its selection, not the data array passed to
		// writeSurfaceFile, decides what gets written.
		volBox = new JComboBox<>(data);
		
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
		ButtonGroup group = new ButtonGroup();
		
		group.add(textButton);
		group.add(binButton);
		// Text output is the default until the user or setOptions changes it.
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
	
	public boolean hasNewerVersion() {
		return false;
	}

	/**
	 * Only peeks at the first nine bytes; any exception is logged and the answer stays false.
	 */
	@Override
	public boolean isThisFormat(File file) {
		boolean isThisFormat = false;
		BufferedInputStream input = null;

		try {
			input = new BufferedInputStream(new FileInputStream(file));
			byte[] magicNum = new byte[9];
			int bytesRead = input.read(magicNum);

			// The binary markers match only when all nine bytes were read. The text check compares
			// at most five bytes, so a file shorter than five bytes can never match it.
			if(bytesRead > 0) {
				if(new String(magicNum, 0, bytesRead).equals(new String(MAGIC_NUMBER_BIG))) {
					isThisFormat = true;
				}
				else if(new String(magicNum, 0, bytesRead).equals(new String(MAGIC_NUMBER_LITTLE))) {
					isThisFormat = true;
				}
				else if(new String(magicNum, 0, Math.min(5, bytesRead)).equals(new String(MAGIC_NUMBER_ASCII))) {
					isThisFormat = true;
				}

			}
		}
		catch(Exception ex) {
			AppLogger.warn(ex);
		}
		finally {
			try {
				input.close();
			}
			catch(Exception ex) {
				AppLogger.warn(ex);
			}
		}
		
		return isThisFormat;
	}

	/**
	 * Casts the ViewerController to VolumeManager; shapes and baseSurface are not used.
	 */
	@Deprecated
	public Surface[] readSurfaceFile(File file, ViewerController controller, Vector<Shape> shapes, boolean baseSurface) {
		return readSurface(file, (VolumeManager)controller, false);
	}
	
	/**
	 * The shapes and baseSurface arguments are not used; the controller supplies the base volume
	 * whose size centres the mesh.
	 */
	@Override
	public Surface[] readSurfaceFile(File file, VolumeManager controller, Vector<Shape> shapes, boolean baseSurface) {
		return readSurface(file, controller, false);
	}

	/**
	 * A null controller leaves all offsets at zero, and header mode stops once the point count is
	 * known, so only that count is filled in.
	 */
	@Override
	public Surface[] readSurfaceHeader(File file, Vector<Shape> shapes) throws SurfaceFormatException {
		return readSurface(file, null, true);
	}

	/**
	 * Same dispatch as the VolumeManager overload, after casting the controller's viewer
	 * controller.
	 */
	@SuppressWarnings("deprecation")
    @Override
	@Deprecated
	public void writeSurfaceFile(File file, Surface[] data, Shape[] shapes, SurfaceController controller)
			throws SurfaceFormatException {
		if(textButton.isSelected()) {
			writeAsciiFile(file, (VolumeManager)controller.getViewerController());
		}
		else {
			writeBinaryFile(file, (VolumeManager)controller.getViewerController());
		}
	}
	
    /**
     * Needs textButton and volBox from getOptionsPanel; data and shapes are not read here.
     */
    @Override
	public void writeSurfaceFile(File file, Surface[] data, Shape[] shapes, VolumeManager controller)
	    throws SurfaceFormatException 
    {
		if(textButton.isSelected()) {
            writeAsciiFile(file, controller);
        }
        else {
            writeBinaryFile(file, controller);
        }
	}

	/**
	 * Streams the file in 256-byte chunks through a tokenizer that also returns delimiters. A
	 * chain of flags walks the sections in fixed order: magic token, VOID, three header numbers,
	 * points, normals, texture and indices. On an I/O error it logs, shows a dialog and returns
	 * null.
	 */
	private Surface[] readAsciiFormat(File file, VolumeManager controller, boolean headerOnly) {
		Surface[] sd = null;
		BufferedInputStream reader = null;

		try {
			ImageDimensions id = null;
			VoxelDimensions vd = null;
			int xDim = 0;
			int yDim = 0;
			int zDim = 0;
			float xSize = 0f;
			float ySize = 0f;
			float zSize = 0f;
			float xHalf = 0f;
			float yHalf = 0f;
			float zHalf = 0f;
			
			// Without a controller the offsets stay zero and no centring is applied.
			if (controller != null) {
				id = controller.getBaseVolume().getImageDimensions();
				vd = controller.getBaseVolume().getVoxelDimensions();
				xDim = id.getX(); 
				yDim = id.getY();
				zDim = id.getZ();
				xSize = (float) vd.getXSize();
				ySize = (float) vd.getYSize();
				zSize = (float) vd.getZSize();
				xHalf = (xDim * xSize)/2;
				yHalf = (yDim * ySize)/2;
				zHalf = (zDim * zSize)/2;
			}
			
			reader = new BufferedInputStream(new FileInputStream(file));
			byte[] buffer = new byte[256];

			String magicNumberAscii = new String(MAGIC_NUMBER_ASCII);
			String voidString = new String(VOID);

			boolean foundIndicesNum 	= false;
			boolean currentTimepointNotFound = false;
			boolean numTimepointsNotFound = false;
			boolean numParamtersNotFound = false;
			boolean voidNotFound 		= false;
			boolean asciiNotFound 		= false;
			boolean finishedIndices 	= false;
			boolean finishedTexture 	= false;
			boolean foundNormalNum 		= false;
			boolean finishedNormals 	= false;
			boolean foundPointNum 		= false;
			boolean finishedPoints 		= false;

			int compIndex 		= 0;

			int numNormalValues = 0;
			int numPointValues 	= 0;
			int numIndexValues 	= 0;
			int numIndices 		= 0;

			int indicesIndex 	= 0;
			int pointsIndex 	= 0;
			int normalsIndex 	= 0;

			int numNormals 		= 0;
			int numPoints 		= 0;

			FloatBuffer pointsBuffer = null;
			FloatBuffer normalsBuffer = null;
			IntBuffer indicesBuffer = null;

			//read the file in chunks and process it a token at a time;
			//the last token of a chunk is carried over, as it may continue in the next chunk

			String currentToken = "";
			int bytesRead = reader.read(buffer);

			readLoop:
			while(bytesRead != -1) {
				// Prepending currentToken joins a number that was split across two chunks before
				// the chunk is tokenized again.
				StringTokenizer tokenizer = new StringTokenizer(currentToken + new String(buffer, 0, bytesRead), ",() \t\n\r\f", true);

				// The inner loop only handles a token when another one follows it, so the chunk's
				// last token is kept in currentToken for the next read.
				if(tokenizer.hasMoreTokens()) {
					currentToken = tokenizer.nextToken();

					while(tokenizer.hasMoreTokens()) {
						try {
							// Delimiters come back as tokens because returnDelims is true, and
							// they carry no data.
							if(currentToken.equals(",") || currentToken.equals("(") || 
									currentToken.equals(")") || currentToken.equals("\t") || 
									currentToken.equals("\n") || currentToken.equals("\r") || 
									currentToken.equals("\f") || currentToken.equals(" ")) {
								currentToken = tokenizer.nextToken();
								continue;
							}

							// Tokens are dropped until one equals the text marker; asciiNotFound
							// then turns true.
							if(!asciiNotFound) {
								asciiNotFound = currentToken.equals(magicNumberAscii);

								currentToken = tokenizer.nextToken();
								continue;
							}

							// After the marker, tokens are skipped until the VOID token.
							if(!voidNotFound) {
								voidNotFound = currentToken.equals(voidString);

								currentToken = tokenizer.nextToken();
								continue;
							}

							// A token that is not a number throws NumberFormatException, which the
							// generic catch logs before moving on to the next token.
							float value = Float.parseFloat(currentToken);

							// These three steps consume the dimension count, time point count and
							// current time point without using them.
							if(!numParamtersNotFound) {
								numParamtersNotFound = true;
								currentToken = tokenizer.nextToken();
								continue;
							}
							
							if(!numTimepointsNotFound) {
								numTimepointsNotFound = true;
								currentToken = tokenizer.nextToken();
								continue;
							}
							
							if(!currentTimepointNotFound) {
								currentTimepointNotFound = true;
								currentToken = tokenizer.nextToken();
								continue;
							}

							if(!finishedPoints) {
								if(!foundPointNum) {
									// The count is checked at one byte per coordinate against the
									// whole file length, since every value needs at least one
									// character.
									numPoints = checkedCount((int)value, NUM_POLYGON_DIMS, file.length());
									
									// Leaving here still builds a SurfaceData with null buffers
									// and the point count set.
									if(headerOnly) {
										break readLoop;
									}
									
									// For example, 100 points give 300 floats, so the direct
									// buffer gets 1200 bytes.
									numPointValues = numPoints * NUM_POLYGON_DIMS;
									
									ByteBuffer pointsBufferByte = 
										ByteBuffer.allocateDirect(numPointValues * Float.SIZE / Byte.SIZE);
									
									pointsBufferByte.order(ByteOrder.nativeOrder());
									pointsBuffer = pointsBufferByte.asFloatBuffer();

									foundPointNum = true;
									currentToken = tokenizer.nextToken();
									continue;
								}

								// compIndex cycles 0, 1, 2 for x, y and z of each point.
								if(pointsIndex < numPointValues) {
									if(compIndex == 0) {
										// Maps file coordinates into viewer space by mirroring x
										// (voxel n to dim - 1 - n) and centring on the base volume.
										// For example, 256 voxels of 1.0 mm in x gives xHalf = 128,
										// so file x = 10 becomes 117. writeAsciiFile applies the
										// inverse.
										value = (-1f * value) + xHalf - xSize;
									}
									else if(compIndex == 1) {
										value = value - yHalf;
									}
									else if(compIndex ==2) {
										value = value - zHalf;
									}
									pointsBuffer.put(value);

									++pointsIndex;
									++compIndex;
									compIndex %= 3;
									currentToken = tokenizer.nextToken();
									continue;
								}

								// No continue follows, so the token that ends the points falls
								// through and becomes the normal count.
								finishedPoints = true;
							}

							if(!finishedNormals) {
								if(!foundNormalNum) {
									// The normal buffer is sized from the file's own normal count,
									// which may differ from the point count.
									numNormals = checkedCount((int)value, NUM_POLYGON_DIMS, file.length());
									numNormalValues = numNormals * NUM_POLYGON_DIMS;
									
									ByteBuffer normalsBufferByte = 
										ByteBuffer.allocateDirect(numNormalValues * Float.SIZE / Byte.SIZE);
									
									normalsBufferByte.order(ByteOrder.nativeOrder());
									normalsBuffer = normalsBufferByte.asFloatBuffer();

									// Restarts the component cycle so the first normal value is
									// treated as x.
									compIndex = 0;
									
									foundNormalNum = true;
									currentToken = tokenizer.nextToken();
									continue;
								}

								if(normalsIndex < numNormalValues) {
									if(compIndex == 0) {
										// Normals only get the x mirror, since a direction is not
										// shifted with the volume.
										value = (-1f * value);
									}
								    normalsBuffer.put(value);
									++normalsIndex;
									++compIndex;
									compIndex %= 3;
									currentToken = tokenizer.nextToken();
									continue;
								}
								// Falls through again: the token that ended the normals reaches
								// the texture step.
								finishedNormals = true;
							}

							// Consumes one token, which is 0 in files from writeAsciiFile, so the
							// next number is the triangle count.
							if(!finishedTexture) {
								//TODO read in texture coordinates
								finishedTexture = true;
								currentToken = tokenizer.nextToken();
								continue;
							}

							if(!finishedIndices) {
								if(!foundIndicesNum) {
									numIndices = checkedCount((int)value, NUM_POLYGON_DIMS, file.length());
									numIndexValues = numIndices * NUM_POLYGON_DIMS;
									
									ByteBuffer indicesByteBuffer = ByteBuffer.allocateDirect(numIndexValues * Integer.SIZE / Byte.SIZE);
									
									indicesByteBuffer.order(ByteOrder.nativeOrder());
									indicesBuffer = indicesByteBuffer.asIntBuffer();

									foundIndicesNum = true;
									
									compIndex = 0;
									
									currentToken = tokenizer.nextToken();
									continue;
								}

								// Writes with absolute puts so that each triangle's first and
								// third values trade slots. For indicesIndex 0..2 holding (4,5,6),
								// 4 goes to slot 2, 5 stays in slot 1 and 6 goes to slot 0, giving
								// (6,5,4), which matches the x mirror.
								if(indicesIndex < numIndexValues) {								    
								    //reverse the winding order of each triangle
								    int indicesIndexTrue = indicesIndex;
								    if(compIndex == 0) {
								        indicesIndexTrue += NUM_POLYGON_DIMS - 1;
								    }
								    else if(compIndex == NUM_POLYGON_DIMS - 1) {
								        indicesIndexTrue -= NUM_POLYGON_DIMS - 1;
								    }
								    indicesBuffer.put(indicesIndexTrue, (int)value);
								    
									++indicesIndex;
									++compIndex;
									compIndex %= 3;
									currentToken = tokenizer.nextToken();
									continue;
								}
								finishedIndices = true;
							}

						}
						catch(IOException ex) {
							throw ex;
						}
						catch(Exception ex) {
							AppLogger.error(ex);
						}

						// Reached only after a logged exception, and it skips the token that
						// failed.
						currentToken = tokenizer.nextToken();
					}
				}
				bytesRead = reader.read(buffer);
			}

			// NUM_TIMEPOINTS is 1, so only sd[0] exists.
			sd = new Surface[NUM_TIMEPOINTS];
			sd[0] = new SurfaceData("Surface", "", pointsBuffer, normalsBuffer, indicesBuffer);
			((SurfaceData)sd[0]).setNumPoints(numPoints);
		}		
		catch(FileNotFoundException ex) {
			AppLogger.error(ex);
			showErrorDialog(ERROR_MESSAGE_IMPORT, ERROR_TITLE_FILE);
		}
		catch(IOException ex) {
			AppLogger.error(ex);
			showErrorDialog(ERROR_MESSAGE_IMPORT, ERROR_TITLE_FILE);
		}
		finally {
			try {
				reader.close();
			}
			catch(Exception ex) { 
				AppLogger.warn(ex);
			}
		}

		return sd;
	}

	/**
	 * Memory-maps the whole file and reads fixed binary sections in order: point count and xyz
	 * floats, normal count and floats, one texture int, then triangle count and index triples.
	 * Byte order comes from the marker that readSurface matched.
	 */
	private Surface[] readFormat(File file,
								  boolean isLittle,
								  VolumeManager controller,  
								  boolean headerOnly) {
		Surface[] sd 						= null;
		RandomAccessFile randomAccess 	= null;
		FileChannel fileChannel 			= null;

		try {
			ImageDimensions id = null;
			VoxelDimensions vd = null;
			int xDim = 0;
			int yDim = 0;
			int zDim = 0;
			float xSize = 0f;
			float ySize = 0f;
			float zSize = 0f;
			float xHalf = 0f;
			float yHalf = 0f;
			float zHalf = 0f;
			
			if (controller != null) {
				id = controller.getBaseVolume().getImageDimensions();
				vd = controller.getBaseVolume().getVoxelDimensions();
				xDim = id.getX(); 
				yDim = id.getY();
				zDim = id.getZ();
				xSize = (float) vd.getXSize();
				ySize = (float) vd.getYSize();
				zSize = (float) vd.getZSize();
				xHalf = (xDim * xSize)/2;
				yHalf = (yDim * ySize)/2;
				zHalf = (zDim * zSize)/2;
			}
			
			randomAccess = new RandomAccessFile(file,"r");
			fileChannel = randomAccess.getChannel();
			fileChannel.position(fileChannel.size());
			// The mapping spans the whole file, so every getInt and getFloat reads straight from
			// it, and a read past the end throws BufferUnderflowException.
			MappedByteBuffer inputBuffer = 
				fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());

			
			if(isLittle) {
				inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
			}
			else {
				inputBuffer.order(ByteOrder.BIG_ENDIAN);
			}
			
			//skip the header: magic number, string length, "VOID", dimensions, time steps, current time step
			inputBuffer.position(29);
			FloatBuffer pointsBuffer = null;
			FloatBuffer normalsBuffer = null;
			IntBuffer indicesBuffer = null;
			// Read even in header mode, where it is the only value taken.
			int numPoints = inputBuffer.getInt();
			
			if(!headerOnly) {
				// Each point needs 12 bytes, so 100 points need 1200 bytes left after the count.
				checkedCount(numPoints, NUM_POLYGON_DIMS * Float.SIZE / Byte.SIZE, inputBuffer.remaining());
				int numPointValues = numPoints * NUM_POLYGON_DIMS;
				
				ByteBuffer pointsBufferByte = 
					ByteBuffer.allocateDirect(numPointValues * Float.SIZE / Byte.SIZE);
				
				pointsBufferByte.order(ByteOrder.nativeOrder());
				pointsBuffer = pointsBufferByte.asFloatBuffer();
				
				// Applies the same centring as the text reader, one xyz triple per pass.
				for(int ctrP = 0; ctrP < numPointValues; ctrP += NUM_POLYGON_DIMS) {
					float valX = inputBuffer.getFloat();
					float valY = inputBuffer.getFloat();
					float valZ = inputBuffer.getFloat();
					pointsBuffer.put((-1f * valX) + xHalf - xSize);
					pointsBuffer.put(valY - yHalf);
					pointsBuffer.put(valZ - zHalf);
				}
				
				// Checked against what remains after the points, so a count that reaches past the
				// end of the file is rejected.
				int numNormals = checkedCount(inputBuffer.getInt(), NUM_POLYGON_DIMS * Float.SIZE / Byte.SIZE, inputBuffer.remaining());
				int numNormalValues = numNormals * NUM_POLYGON_DIMS;
				
				ByteBuffer normalsBufferByte = 
					ByteBuffer.allocateDirect(numNormalValues * Float.SIZE / Byte.SIZE);
				
				normalsBufferByte.order(ByteOrder.nativeOrder());
				normalsBuffer = normalsBufferByte.asFloatBuffer();
				
				for(int ctrN = 0; ctrN < numNormalValues; ctrN += NUM_POLYGON_DIMS) {
					float valX = inputBuffer.getFloat();
					float valY = inputBuffer.getFloat();
					float valZ = inputBuffer.getFloat();
					normalsBuffer.put(-1f * valX);//flip the x axis
					normalsBuffer.put(valY);
					normalsBuffer.put(valZ);
				}
	
			
				//TODO read generic texture 
				inputBuffer.getInt();
				
				// Each triangle takes 12 bytes of indices.
				int numIndices = checkedCount(inputBuffer.getInt(), NUM_POLYGON_DIMS * Integer.SIZE / Byte.SIZE, inputBuffer.remaining());
				ByteBuffer indicesBufferByte = ByteBuffer.allocateDirect(numIndices * NUM_POLYGON_DIMS * Integer.SIZE / Byte.SIZE);
				indicesBufferByte.order(ByteOrder.nativeOrder());
				indicesBuffer = indicesBufferByte.asIntBuffer();
				
				for(int ctr = 0; ctr < numIndices; ctr++) {
				    int p1 = inputBuffer.getInt();
				    int p2 = inputBuffer.getInt();
				    int p3 = inputBuffer.getInt();
				    //reverse the winding order, as the x axis is flipped
				    indicesBuffer.put(p3);
				    indicesBuffer.put(p2);
				    indicesBuffer.put(p1);
				}
			}
	
			// In header mode the buffers are still null, and only the point count is set.
			sd = new Surface[1];
			sd[0] = new SurfaceData("Surface", "", pointsBuffer, normalsBuffer, indicesBuffer);
			((SurfaceData)sd[0]).setNumPoints(numPoints);
		}
		catch (FileNotFoundException ex) {
			AppLogger.error(ex);
			showErrorDialog(ERROR_MESSAGE_IMPORT, ERROR_TITLE_FILE);
		}
		catch (IOException ex) {
			AppLogger.error(ex);
			showErrorDialog(ERROR_MESSAGE_IMPORT, ERROR_TITLE_FILE);
		}
		finally {
			try {
				randomAccess.close();
			} 
			catch (Exception ex) {
				AppLogger.warn(ex);
			}
			
			try {
				fileChannel.close();
			} 
			catch (Exception ex) {
				AppLogger.warn(ex);
			}
		}
		 
		
		return sd;
	}

	/**
	 * Reads nine bytes with readFully. If that or opening the file throws, the error is logged,
	 * both flags stay false, and the file goes to readFormat as big-endian.
	 */
	private Surface[] readSurface(File file, VolumeManager controller, boolean headerOnly) {
		boolean isLittle = false;
		boolean isAscii = false;
		BufferedInputStream input = null;
		byte[] magicNum = null;

		try {
			input = new BufferedInputStream(new FileInputStream(file));
			magicNum = new byte[9];
			FileUtilities.readFully(input, magicNum);

			// The text marker is five bytes long, so only that prefix is compared. It is checked
			// before the two nine-byte binary markers.
			if(new String(magicNum, 0, 5).equals(new String(MAGIC_NUMBER_ASCII))) {
				isAscii = true;
			}
			else if(new String(magicNum).equals(new String(MAGIC_NUMBER_BIG))) {
				isLittle = false;
			}
			else if(new String(magicNum).equals(new String(MAGIC_NUMBER_LITTLE))) {
				isLittle =  true;
			}
		}
		catch (Exception ex) {
			AppLogger.error(ex);
		}
		finally {
			try {
				input.close();
			}
			catch (Exception ex) {
				AppLogger.error(ex);
			}
		}

		// Text files go to readAsciiFormat; everything else, including an unmatched marker, goes
		// to readFormat with the order found.
		if(isAscii) {
			return readAsciiFormat(file, controller, headerOnly);
		}

		return readFormat(file, isLittle, controller, headerOnly);
	}

	/**
	 * Writes the selected surface as text: five header lines, then whitespace-separated sections
	 * of a count followed by parenthesised tuples. Each error is logged, shown in a dialog and
	 * rethrown as SurfaceFormatException.
	 */
	private void writeAsciiFile(File file, VolumeManager controller) 
	    throws SurfaceFormatException 
    {
		// Takes the surface from the combo box, so getOptionsPanel must have run first.
		Surface surface = (Surface)volBox.getSelectedItem();

		// A controller is required here, since the inverse transform needs the base volume's
		// extent.
		ImageDimensions id = controller.getBaseVolume().getImageDimensions();
		VoxelDimensions vd = controller.getBaseVolume().getVoxelDimensions();
		int xDim = id.getX(); 
		int yDim = id.getY();
		int zDim = id.getZ();
		float xSize = (float) vd.getXSize();
		float ySize = (float) vd.getYSize();
		float zSize = (float) vd.getZSize();
		float xHalf = (xDim * xSize)/2;
		float yHalf = (yDim * ySize)/2;
		float zHalf = (zDim * zSize)/2;
				
		int numPoints = surface.getNumPoints();
		int numTriangles = surface.getNumTriangles();
		FloatIterator pointsIterator = surface.getPointsIterator();
		FloatIterator normalsIterator = surface.getNormalsIterator();

		PrintWriter writer = null;
		try {
		    // FileWriter replaces any existing contents of the file.
		    writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));

		    // The header order matches what readAsciiFormat skips: marker, VOID, then the three
		    // numbers.
		    writer.println(new String(MAGIC_NUMBER_ASCII));
		    writer.println(new String(VOID));
		    writer.println(String.valueOf(NUM_POLYGON_DIMS));
		    writer.println(String.valueOf(NUM_TIMEPOINTS));
		    writer.println(String.valueOf(CURRENT_TIMEPOINT));
		    // The count and all the point tuples share one line; only the reader's delimiters
		    // separate them.
		    writer.print(numPoints + " ");

		    int compIndex = 0;
		    float value;

		    while(pointsIterator.hasNext()) {
		        value = pointsIterator.next();

		        if(compIndex == 0) {
		            // Undoes the reader's transform: x = -(x' - xHalf + xSize), y = y' + yHalf,
		            // z = z' + zHalf. With xHalf = 128, a viewer x of 117 is written as 10.
		            writer.print("(" + ((-1 * (value-xHalf+xSize)) + ","));
		        }
		        else if(compIndex == 1) {
		            writer.print((value  + yHalf) + ",");
		        }
		        else if(compIndex == 2) {
		            writer.print((value + zHalf) + ") ");
		        }

		        compIndex++;
		        compIndex %= 3;
		    }

		    // Ends the section; the blank lines are only whitespace to the reader.
		    writer.println("\n");

			// The normal count is written as numPoints, so the surface is expected to hold one
			// normal per point; the reader sizes its normal buffer from this number.
			writer.print(numPoints + " ");
			compIndex = 0;

			while(normalsIterator.hasNext()) {
				value = normalsIterator.next();

				if(compIndex == 0) {
					// Mirrors x back; normals are not shifted.
					writer.print("(" + (-1 * value) + ",");
				}
				else if(compIndex == 1) {
					writer.print(value + ",");
				}
				else if(compIndex == 2) {
					writer.print(value + ") ");
				}

				compIndex++;
				compIndex %= 3;
			}

			writer.println("\n");

			// A single 0 fills the texture section, which the reader consumes as one token.
			writer.print("0"); //TODO write texture
			writer.println("\n");

			writer.print(numTriangles + " ");
			
			IndexIterator indicesIterator = surface.getIndiciesIterator();
			
			// Pulls three indices per pass, so the iterator must yield whole triangles.
			while(indicesIterator.hasNext()) {
	            int p1 = indicesIterator.next();
	            int p2 = indicesIterator.next();
	            int p3 = indicesIterator.next();

				// Reversed on output so that the reader's reversal restores the in-memory winding.
				writer.print("(" + p3 + "," + p2 + "," + p1 + ") ");
			}

			writer.println("\n");
		}
		catch(Exception ex) {
			AppLogger.error(ex);
			showErrorDialog("Error exporting file!  See console for more details.", ERROR_TITLE_FILE);
			throw new SurfaceFormatException(ex);
		}
		finally {
			try {
				writer.close();
	        } 
	        catch(Exception ex) {
	            AppLogger.warn(ex);
	        }
		}
    }

    /**
     * Writes the selected surface in the host's native byte order through a mapped buffer that is
     * sized exactly from the point and triangle counts. I/O errors are logged and rethrown as
     * SurfaceFormatException without a dialog.
     */
    private void writeBinaryFile(File file, VolumeManager controller) 
	    throws SurfaceFormatException 
    {
		Surface surface = (Surface)volBox.getSelectedItem();
		
		ImageDimensions id = controller.getBaseVolume().getImageDimensions();
		VoxelDimensions vd = controller.getBaseVolume().getVoxelDimensions();
		int xDim = id.getX(); 
		int yDim = id.getY();
		int zDim = id.getZ();
		float xSize = (float) vd.getXSize();
		float ySize = (float) vd.getYSize();
		float zSize = (float) vd.getZSize();
		float xHalf = (xDim * xSize)/2;
		float yHalf = (yDim * ySize)/2;
		float zHalf = (zDim * zSize)/2;
		
		int numPoints = surface.getNumPoints();
        int numTriangles = surface.getNumTriangles();
        FloatIterator pointsIterator = surface.getPointsIterator();
        FloatIterator normalsIterator = surface.getNormalsIterator();

        //calculate points chunk size
        int pointsSize = ((numPoints * NUM_POLYGON_DIMS) * (Float.SIZE / Byte.SIZE)) + (Integer.SIZE / Byte.SIZE);

        //calculate normals chunk size
        int normalsSize = ((numPoints * NUM_POLYGON_DIMS) * (Float.SIZE / Byte.SIZE)) + (Integer.SIZE / Byte.SIZE);

        //calculate texture size
        //TODO generate texture
        int textureSize = Integer.SIZE / Byte.SIZE;
        int numTextures = 0;
        //calculate indices chunk size
        int indicesSize = ((numTriangles * NUM_POLYGON_DIMS) * (Integer.SIZE / Byte.SIZE)) + (Integer.SIZE / Byte.SIZE);

        //header: magic number, string length, "VOID", dimensions, time steps, current time step
        int headerSize = MAGIC_NUMBER_LITTLE.length + (Integer.SIZE / Byte.SIZE) + VOID.length + (3 * (Integer.SIZE / Byte.SIZE)); 
                
        RandomAccessFile output = null;
        FileChannel outputChannel = null;

		try {
		    output = new RandomAccessFile(file, "rw");
		    // Truncating first discards any earlier contents before the new layout is mapped.
		    output.setLength(0);
            outputChannel = output.getChannel();
            outputChannel.position(outputChannel.size());
		
            // With 100 points and 196 triangles, the map covers 29 + 1204 + 1204 + 4 + 2356 = 4797
            // bytes.
            MappedByteBuffer outputBuffer =  outputChannel.map(FileChannel.MapMode.READ_WRITE, 0,
            		headerSize + pointsSize + normalsSize + textureSize + indicesSize);

            // The byte order is the host's own, and the marker written next records it so that
            // readSurface can choose the same order.
            if(LITTLE_ENDIAN) {
                outputBuffer.order(ByteOrder.LITTLE_ENDIAN);	
            }
            else {
                outputBuffer.order(ByteOrder.BIG_ENDIAN);
            }
            
            if(LITTLE_ENDIAN) {
                outputBuffer.put(MAGIC_NUMBER_LITTLE);
            }
            else {
                outputBuffer.put(MAGIC_NUMBER_BIG);
            }
            
            // Writes 4 (Float.SIZE / Byte.SIZE), which equals VOID's length in bytes.
            outputBuffer.putInt(Float.SIZE / Byte.SIZE);
            outputBuffer.put(VOID);
            outputBuffer.putInt(NUM_POLYGON_DIMS);
            outputBuffer.putInt(NUM_TIMEPOINTS);
            outputBuffer.putInt(CURRENT_TIMEPOINT);
            
            // The points section starts at byte 29, as readFormat expects.
            outputBuffer.putInt(numPoints);

            int compIndex = 0;
            float value;

            while(pointsIterator.hasNext()) {
                value = pointsIterator.next();
                
                if(compIndex == 0) {
                    // Inverse of the reader's point transform. The x flip is applied after
                    // removing xHalf less one voxel.
                    value = -1f * (value-xHalf+xSize);
                }
                else if(compIndex == 1) {
                    value += yHalf;
                }
                else if(compIndex == 2) {
                    value += zHalf;
                }
                outputBuffer.putFloat(value);
                
                compIndex++;
                compIndex %= 3;
            }

            // The normal count is written as numPoints, matching the normalsSize calculation.
            outputBuffer.putInt(numPoints);
            compIndex = 0;

            while(normalsIterator.hasNext()) {
                value = normalsIterator.next();

                if(compIndex == 0) {
                    value = -1 * value;
                }
                outputBuffer.putFloat(value);
                compIndex++;
                compIndex %= 3;
            }

            // Writes a zero count, matching the single int that readFormat reads after the
            // normals.
            outputBuffer.putInt(numTextures); //TODO write texture

            outputBuffer.putInt(numTriangles);
            
            IndexIterator indicesIterator = surface.getIndiciesIterator();
            while(indicesIterator.hasNext()) {
                int p1 = indicesIterator.next();
                int p2 = indicesIterator.next();
                int p3 = indicesIterator.next();
                // The reversed order here is undone by readFormat's own reversal.
                outputBuffer.putInt(p3); 
                outputBuffer.putInt(p2);
                outputBuffer.putInt(p1);
            }
            
            // Pushes the mapped changes to the file before the channel is closed.
            outputBuffer.force();
        }
		catch(FileNotFoundException ex) {
			AppLogger.error(ex);
			throw new SurfaceFormatException(ex);
		}
		catch(IOException ex) {
			AppLogger.error(ex);
			throw new SurfaceFormatException(ex);
		}
        finally {
            try {
                output.close();
            }
            catch(Exception ex) { 
                AppLogger.warn(ex);
            }
            
            try {
                outputChannel.close();
            }
            catch(Exception ex) {
                AppLogger.warn(ex);
            }
        }
    }
    
	/**
	 * Created by getOptionsPanel; its selected item is the surface that both writers export.
	 */
	private JComboBox<Surface> volBox;
	/**
	 * Grouped with textButton, so selecting one clears the other.
	 */
	private JRadioButton binButton;
	/**
	 * Its selected state chooses text output in writeSurfaceFile and appears as the value in
	 * getOptions.
	 */
	private JRadioButton textButton;

	/**
	 * Written into both header layouts; the readers skip it.
	 */
	public static final int CURRENT_TIMEPOINT = 0;
	/**
	 * Values per point, normal and triangle, and also the bytes-per-value floor that the text
	 * reader passes to checkedCount.
	 */
	public static final int NUM_POLYGON_DIMS = 3;
	/**
	 * Sets the length of the array that readAsciiFormat returns.
	 */
	public static final int NUM_TIMEPOINTS = 1;
	
	/**
	 * Five-byte marker compared against the start of the file to select the text reader.
	 */
	private static final byte[] MAGIC_NUMBER_ASCII = 	{97, 115, 99, 105, 105};
	/**
	 * Nine-byte marker that selects big-endian reading, written by writeBinaryFile on big-endian
	 * hosts.
	 */
	private static final byte[] MAGIC_NUMBER_BIG = 		{98, 105, 110, 97, 114, 65, 66, 67, 68};
	/**
	 * Nine-byte marker that selects little-endian reading, written on little-endian hosts; its
	 * length also starts the header size sum.
	 */
	private static final byte[] MAGIC_NUMBER_LITTLE = 	{98, 105, 110, 97, 114, 68, 67, 66, 65};
	/**
	 * Must follow the marker in both layouts; its four bytes are part of the 29-byte header.
	 */
	private static final byte[] VOID = 					{86, 79, 73, 68};

	public static final String EXTENSION 				= "mesh";
	public static final String MIN_MANGO_SUPPORTED 		= "3";
	public static final String NAME 					= "BrainVisa Mesh";
	public static final String VERSION 					= "1.1";

	/**
	 * Compares the native order's name with LITTLE_ENDIAN's, so it is true only on little-endian
	 * hosts; writeBinaryFile uses it for both byte order and marker.
	 */
	public static final boolean LITTLE_ENDIAN =	ByteOrder.nativeOrder().toString().equals(ByteOrder.LITTLE_ENDIAN.toString());
}
