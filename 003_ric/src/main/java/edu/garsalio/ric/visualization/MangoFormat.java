/*
 * Stores surface meshes, with their view transforms, overlays and shapes, in one binary file and
 * reads such files back in three format versions. writeMangoFormat always writes the 1.2 layout: a
 * 304-byte header, then for each surface a name, color, points, normals and strip counts followed
 * by marked overlay blocks, then marked shape blocks. readMangoFormat checks the 8-byte magic
 * number and passes the file to readMangoFormat_1_0 or readMangoFormat_1_plus. Each of these maps
 * the whole file and reads it in order, finding the optional overlay and shape blocks by their
 * markers. The static isLittleEndian flag is shared: each reader sets it from the file and the
 * writer then uses it, so a write that follows a read uses the byte order of the last file read.
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.j3d.J3DBuffer;
import javax.vecmath.Point3d;

/** 
 * This class implements the binary file format used by Mango.
 */
public class MangoFormat {

	/**
	 * Each magic number is eight ASCII bytes. The sixth byte, 'l' or 'b', gives the byte order of
	 * every later value and the last two bytes give the version, so the readers compare the whole
	 * array as a string.
	 */
	public static final byte[] MAGIC_NUMBER_LITTLE = new byte[] {'m', 'a', 'n', 'g', 'o', 'l', '1', '0'};
	public static final byte[] MAGIC_NUMBER_BIG = new byte[] { 'm', 'a', 'n', 'g', 'o', 'b', '1', '0'};
	public static final byte[] MAGIC_NUMBER_LITTLE_1_1 = new byte[] { 'm', 'a', 'n', 'g', 'o', 'l', '1', '1'};
	public static final byte[] MAGIC_NUMBER_BIG_1_1 = new byte[] { 'm', 'a', 'n', 'g', 'o', 'b', '1', '1'};
	public static final byte[] MAGIC_NUMBER_LITTLE_1_2 = new byte[] { 'm', 'a', 'n', 'g', 'o', 'l', '1', '2'};
	public static final byte[] MAGIC_NUMBER_BIG_1_2 = new byte[] { 'm', 'a', 'n', 'g', 'o', 'b', '1', '2'};
	
	/**
	 * 76 bytes is the 1.0 header: 8 bytes of magic, a 4-byte surface count and 16 floats of 4
	 * bytes each.
	 */
	public static final int MANGO_FORMAT_HEADER_SIZE = 76;
	public static final int DIMENSIONS_SIZE = 24;
	/**
	 * 268 = 8 bytes of magic + 4-byte count + four 16-float matrices (rotation, zoom, zoom scroll,
	 * translation) of 64 bytes each.
	 */
	public static final int MANGO_FORMAT_HEADER_SIZE_1_1 = 268;
	/**
	 * 304 = 268 + 36 bytes for three image-dimension ints, three voxel-size floats and three
	 * origin floats. The writer's header array has exactly this length.
	 */
	public static final int MANGO_FORMAT_HEADER_SIZE_1_2 = 304;
	
	/**
	 * Width of every fixed-length name field. Shorter strings are zero-padded and longer ones are
	 * cut.
	 */
	public static final int NAME_BUFFER_SIZE = 64;
	
	/**
	 * Marker that starts each overlay block. The readers test for it after each surface's strips
	 * and rewind when it is not there.
	 */
	public static final byte[] SURFACE_OVERLAY_MAGIC_NUMBER = new byte[] {0, 0, 0, 0, 's', 'c', 'a', 'l'};
	
	/**
	 * Only bytes 1 to 7 identify a shape block. Byte 0 is a flag, here -1 for a shape that is not
	 * on the surface.
	 */
	public static final byte[] SHAPE_MAGIC_NUMBER = new byte[] {-1, 0, 0, 0, 's', 'h', 'a', 'p'};
	
	/**
	 * Same marker with -2 in byte 0, which the reader turns into isOnSurface true.
	 */
	public static final byte[] SHAPE_MAGIC_NUMBER_WITH_SURFACE_FLAG = new byte[] {-2, 0, 0, 0, 's', 'h', 'a', 'p'};
	
	public static final String EXTENSION = ".surf";
	
	//The endianness to use.  Starts as the native order; the readers set it from the file.
	public static boolean isLittleEndian = ByteOrder.nativeOrder().toString().equals(ByteOrder.LITTLE_ENDIAN.toString());
	
	/**
	 * Writes an array of SurfaceData in the Mango surface format.
	 */
	public static void writeMangoFormat(File file, SurfaceData[] surfaces, ImageDimensions id, VoxelDimensions vd, Coordinate origin) {
		//Create header.
		byte[] header = new byte[MANGO_FORMAT_HEADER_SIZE_1_2];
		// The header is built in a heap array so the mapped file can take it with one put. The
		// magic number goes in before order() is set, which has no effect on single bytes.
		ByteBuffer byteBuffer = ByteBuffer.wrap(header);
		
		if(isLittleEndian) {
			byteBuffer.put(MAGIC_NUMBER_LITTLE_1_2);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		} else {
			byteBuffer.put(MAGIC_NUMBER_BIG_1_2);
			byteBuffer.order(ByteOrder.BIG_ENDIAN);
		}
		
		//Write the number of surfaces.
		byteBuffer.putInt(surfaces.length);
		
		// All four transforms come from the first surface only. The readers expect 16 floats per
		// matrix and give the same arrays to every surface they build.
		float[] angleValues = surfaces[0].getRotationTransform();
		for(int ctr = 0; ctr < angleValues.length; ctr++) {
			byteBuffer.putFloat(angleValues[ctr]);
		}
		
		float[] zoomValues = surfaces[0].getZoomTransform();
		for(int ctr = 0; ctr < zoomValues.length; ctr++) {
			byteBuffer.putFloat(zoomValues[ctr]);
		}
		
		float[] zoomScrollValues = surfaces[0].getZoomScrollTransform();
		for(int ctr = 0; ctr < zoomScrollValues.length; ctr++) {
			byteBuffer.putFloat(zoomScrollValues[ctr]);
		}
		
		float[] translateValues = surfaces[0].getTranslationTransform();
		for(int ctr = 0; ctr < translateValues.length; ctr++) {
			byteBuffer.putFloat(translateValues[ctr]);
		}
		
		//Write the image dimensions.
		byteBuffer.putInt(id.getX());
		byteBuffer.putInt(id.getY());
		byteBuffer.putInt(id.getZ());
		
		//Write the voxel dimensions.
		byteBuffer.putFloat((float) vd.getXSize());
		byteBuffer.putFloat((float) vd.getYSize());
		byteBuffer.putFloat((float) vd.getZSize());
		
		//Write the origin.
		byteBuffer.putFloat((float) origin.xDbl);
		byteBuffer.putFloat((float) origin.yDbl);
		byteBuffer.putFloat((float) origin.zDbl);

		//Calculate each data block size.
		int numPointsAll = 0;
		for(int ctr = 0; ctr < surfaces.length; ctr++) {
			numPointsAll += ((FloatBuffer) surfaces[ctr].getPointsBuffer().getBuffer()).limit();
		}
		// A buffer's float count is its limit, so only the filled part is counted, and each
		// surface adds a 4-byte count word. For example, two surfaces with 300 and 600 floats need
		// 900 × 4 + 2 × 4 = 3608 bytes.
		int pointsSizeTotal = numPointsAll * 4 + surfaces.length * 4;
		
		int numNormalsAll = 0;
		for(int ctr = 0; ctr < surfaces.length; ctr++) {
			numNormalsAll += ((FloatBuffer) surfaces[ctr].getNormalsBuffer().getBuffer()).limit();
		}
		// Same sizing as the points: 4 bytes per normal float plus one count word per surface.
		int normalsSizeTotal = numNormalsAll * 4 + surfaces.length * 4;
		
		int numStripCounts = 0;
		for(int ctrOut = 0; ctrOut < surfaces.length; ctrOut++) {
			numStripCounts += surfaces[ctrOut].getTriangles().length;
		}
		// One int per strip count, plus one length int per surface.
		int indicesSizeTotal = numStripCounts * 4 + surfaces.length * 4;		
		
		//Calculate surface overlay array size.
		int numOverlaysTotal = 0;
		int overlayDataSize = 0;
		for(int ctr = 0; ctr < surfaces.length; ctr++) {
			Vector<SurfaceOverlay> overlays = surfaces[ctr].getSurfaceOverlays();
			
			if(overlays != null) {
				Enumeration<SurfaceOverlay> en = overlays.elements();
				while(en.hasMoreElements()) {
					SurfaceOverlay so = en.nextElement();
					
					overlayDataSize += so.getScalars().limit();
					numOverlaysTotal += 1;
				}
			}
		}
		// Each overlay takes an 8-byte marker, two 64-byte names, five 4-byte words (alpha, min,
		// max, brightness, scalar count) and 4 bytes per scalar. One overlay of 100 scalars takes
		// 8 + 128 + 20 + 400 = 556 bytes.
		int scalarsSizeTotal = overlayDataSize * 4 + numOverlaysTotal * 2 * NAME_BUFFER_SIZE + numOverlaysTotal * 5 * 4 + numOverlaysTotal * 8;
		
		//Calculate name array and color array size.
		int nameSize = surfaces.length * NAME_BUFFER_SIZE;
		// A 64-byte name and three color floats for every surface.
		int colorSize = surfaces.length * 3 * 4;
		
		//Calculate the shape data array.
		ShapeData[] shapes = surfaces[0].getShapeData();
		
		// Shapes come only from the first surface, and the reader likewise attaches all shapes to
		// surface 0. The mapped region is sized from getNumBytes, so each shape's total must cover
		// what the shape loop writes: an 8-byte marker, a 64-byte name, 12 bytes of color, a
		// 4-byte count and 12 bytes per point.
		int shapesSize = 0;
		if(shapes != null) {
			for(int ctr = 0; ctr < shapes.length; ctr++) {
				shapesSize += shapes[ctr].getNumBytes();
			}
		}
		
		//Write to file.
		RandomAccessFile output = null;
		FileChannel outputChannel = null;
		
		try {
			//Allocate the MappedByteBuffer according to the needed size.
			output = new RandomAccessFile(file, "rw");
			// Truncating first means a shorter new file keeps no tail from an older, longer one.
			output.setLength(0);
			outputChannel = output.getChannel();
			
			//Make sure the file size writes correctly.
			outputChannel.position(outputChannel.size());
			
			// Mapping READ_WRITE past the current end grows the file to exactly this summed size.
			// Any put beyond that size throws BufferOverflowException, which the catch below
			// reports.
			MappedByteBuffer outputBuffer = outputChannel.map(FileChannel.MapMode.READ_WRITE, 0, MANGO_FORMAT_HEADER_SIZE_1_2 + pointsSizeTotal + normalsSizeTotal + indicesSizeTotal + nameSize + colorSize + scalarsSizeTotal + shapesSize);
			
			//Set the byte order.
			if(isLittleEndian) {
				// The mapped buffer starts in big-endian order whatever the header buffer used, so
				// the order is set again here to make the body match the magic number.
				outputBuffer.order(ByteOrder.LITTLE_ENDIAN);
			} else {
				outputBuffer.order(ByteOrder.BIG_ENDIAN);
			}
			
			//Write the header.
			outputBuffer.put(header);
			
			//Write each surface.
			for(int ctr = 0; ctr < surfaces.length; ctr++) {
				//Write the name.
				byte[] nameBuffer = new byte[NAME_BUFFER_SIZE];
				// The name is encoded with the platform default charset, cut to 64 bytes and
				// zero-padded. The readers trim the padding away.
				String name = surfaces[ctr].getName();
				
				if(name != null) {
					byte[] nameBytes = name.getBytes();
					
					for(int ctrB = 0; ctrB < nameBytes.length && ctrB < nameBuffer.length; ctrB++) {
						nameBuffer[ctrB] = nameBytes[ctrB];
					}
				}
				
				outputBuffer.put(nameBuffer);
				
				//Write the color.
				float[] color = surfaces[ctr].getColor();
				
				// A null color is stored as three zeros so the record keeps its fixed 12-byte
				// width.
				if(color != null) {
					outputBuffer.putFloat(color[0]);
					outputBuffer.putFloat(color[1]);
					outputBuffer.putFloat(color[2]);
				} else {
					outputBuffer.putFloat(0f);
					outputBuffer.putFloat(0f);
					outputBuffer.putFloat(0f);
				}
				
				//Write the points data.
				FloatBuffer pointsBuffer = ((FloatBuffer) surfaces[ctr].getPointsBuffer().getBuffer());
				// Absolute get(index) reads up to the limit without moving the source buffer's
				// position, so the caller's buffer keeps its position.
				int pointsBufferSize = pointsBuffer.limit();
				
				// The stored count is of points, not floats: 900 floats are recorded as 300, and
				// the readers multiply by 3 again.
				outputBuffer.putInt(pointsBuffer.limit() / 3);
				
				for(int ctrP = 0; ctrP < pointsBufferSize; ctrP++) {
					outputBuffer.putFloat(pointsBuffer.get(ctrP));
				}
				
				//Write the normal data.
				FloatBuffer normalsBuffer = ((FloatBuffer) surfaces[ctr].getNormalsBuffer().getBuffer());
				int normalsBufferSize = normalsBuffer.limit();
				
				// Normals are counted in triplets like the points.
				outputBuffer.putInt(normalsBuffer.limit() / 3);
				
				for(int ctrN = 0; ctrN < normalsBufferSize; ctrN++) {
					outputBuffer.putFloat(normalsBuffer.get(ctrN));
				}
				
				//Write the triangle data.
				int[] stripCounts = surfaces[ctr].getTriangles();
				
				// The strip array is written as its length followed by each entry.
				outputBuffer.putInt(stripCounts.length);
				
				for(int ctrN = 0; ctrN < stripCounts.length; ctrN++) {
					outputBuffer.putInt(stripCounts[ctrN]);
				}
				
				//Write the surface overlay data.
				Vector<SurfaceOverlay> overlays = surfaces[ctr].getSurfaceOverlays();
				
				// Overlays have no count of their own. Each one starts with the marker, and that
				// is how the readers find them.
				if(overlays != null) {
					Enumeration<SurfaceOverlay> en = overlays.elements();
					
					while(en.hasMoreElements()) {
						SurfaceOverlay so = en.nextElement();
						
						//Get the scalars data.
						FloatBuffer scalarsBuffer = so.getScalars();
						// The scalar count is written as a number of floats, unlike points and
						// normals, which are counted in triplets.
						int scalarsBufferSize = scalarsBuffer.limit();
						
						//Write the magic number.
						outputBuffer.put(SURFACE_OVERLAY_MAGIC_NUMBER);
						
						//Write the name.
						outputBuffer.put(convertToBytes(so.getName()));
						
						//Write the color table name.
						outputBuffer.put(convertToBytes(so.getColorTableName()));
						
						//Write the alpha.
						outputBuffer.putInt(so.getAlpha());
						
						//Write the min/max/brightness.
						outputBuffer.putFloat(so.getMin());
						outputBuffer.putFloat(so.getMax());
						outputBuffer.putFloat(so.getBrightness());
						
						//Write the scalars.
						outputBuffer.putInt(scalarsBufferSize);
						
						for(int ctrN = 0; ctrN < scalarsBufferSize; ctrN++) {
							outputBuffer.putFloat(scalarsBuffer.get(ctrN));
						}
					}
				}
			}
			
			//Write the shape data.
			if(shapes != null) {
				// Shape blocks follow the last surface with no count before them. The reader takes
				// blocks until a marker does not match or the file ends.
				for(int ctrS = 0; ctrS < shapes.length; ctrS++) {
					//Write the magic number.
					if(shapes[ctrS].isOnSurface()) {
						outputBuffer.put(SHAPE_MAGIC_NUMBER_WITH_SURFACE_FLAG);
					} else {
						outputBuffer.put(SHAPE_MAGIC_NUMBER);
					}
					
					//Write the empty name array.
					outputBuffer.put(convertToBytes(""));
					
					//Write the color.
					outputBuffer.putFloat(shapes[ctrS].getColor()[0]);
					outputBuffer.putFloat(shapes[ctrS].getColor()[1]);
					outputBuffer.putFloat(shapes[ctrS].getColor()[2]);
					
					//Write the number of points.
					outputBuffer.putInt(shapes[ctrS].getPoints().length);
					
					// Point coordinates are narrowed from double to float on the way out.
					Point3d[] points = shapes[ctrS].getPoints();
					
					//Write the points.
					for(int ctrP = 0; ctrP < points.length; ctrP++) {
						outputBuffer.putFloat((float) points[ctrP].x);
						outputBuffer.putFloat((float) points[ctrP].y);
						outputBuffer.putFloat((float) points[ctrP].z);
					}
				}
			}
			
			// force() writes the mapped changes to the storage device before the channel is
			// closed.
			outputBuffer.force();
		} catch(Exception ex) {
			// Failures are shown in a dialog and on the console rather than thrown, so the caller
			// gets no signal from this method.
			Mango.showErrorDialogStatic("Error exporting file!  See console for more details.", "File Error");
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		} finally {
			try {
				// output and outputChannel are still null if opening failed. The empty catches
				// absorb that case as well as errors on close.
				output.close();
			} catch(Exception ex) {}
			
			try {
				outputChannel.close();
			} catch(Exception ex) {}
		}
	}
	
	/**
	 * Reads an array of SurfaceData in the Mango surface format.
	 * 
	 * Checks the magic number and dispatches to the matching format version.
	 */
	public static SurfaceData[] readMangoFormat(File file) {
		FileInputStream input = null;
		SurfaceData[] data = null;
		
		try {
			// Only the first 8 bytes are read through a stream. The chosen reader opens the file
			// again and maps all of it.
			input = new FileInputStream(file);
			
			//Determine what kind of format the input file has.
			byte[] buffer = new byte[MAGIC_NUMBER_LITTLE.length];
			input.read(buffer);
			// Both sides of each comparison are decoded from bytes with the same default charset,
			// so the string test matches byte for byte on ASCII magic numbers.
			String readString = new String(buffer);
			
			String little1_1 = new String(MAGIC_NUMBER_LITTLE_1_1);
			String big1_1 = new String(MAGIC_NUMBER_BIG_1_1);
			String little1_2 = new String(MAGIC_NUMBER_LITTLE_1_2);
			String big1_2 = new String(MAGIC_NUMBER_BIG_1_2);
			
			input.close();
			
			// Both byte orders count as the same version here. The reader that gets the file
			// settles the byte order later.
			boolean is1_2 = readString.equals(little1_2) || readString.equals(big1_2);
			boolean is1_1 = readString.equals(little1_1) || readString.equals(big1_1);
			// Any magic number other than 1.1 or 1.2 goes to the 1.0 reader, which shows its own
			// dialog if the file is not 1.0 either.
			if(!is1_1 && !is1_2) {
				//Read old Mango format.
				data = readMangoFormat_1_0(file);
				
				// The format version is recorded on the first surface only.
				data[0].setFormat("1.0");
			} else {
				//Read new Mango format.
				data = readMangoFormat_1_plus(file, is1_2);
				
				if(is1_2) {
					//Read newest version.
					data[0].setFormat("1.2");
				} else {
					data[0].setFormat("1.1");
				}
			}
		} catch(Exception ex) {
			System.err.println("readMangoFormat() : " + ex.getMessage());
		} finally {
			try {
				input.close();
			} catch(Exception ex) {}
		}
		
		// Returns whatever the chosen reader produced, or null if an exception stopped this method
		// before data was assigned.
		return data;
	}
	
	/**
	 * Reads an array of SurfaceData in the Mango surface format.
	 * 
	 * This reads new format (1.1 and above).
	 */
	public static SurfaceData[] readMangoFormat_1_plus(File file, boolean is1_2) {
		SurfaceData[] data = null;
		
		float[] rotation = null;
		float[] zoom = null;
		float[] zoomScroll = null;
		float[] translation = null;
		
		RandomAccessFile output = null;
		FileChannel outputChannel = null;

		try {
			//Map the whole file.
			output = new RandomAccessFile(file, "r");
			outputChannel = output.getChannel();

			outputChannel.position(outputChannel.size());

			// The map starts at offset 0 whatever the channel position, so its capacity equals the
			// file length. Capacity is used below as the end-of-data test.
			MappedByteBuffer inputBuffer = outputChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());

			//Read the magic number.
			byte[] magicNum = new byte[MAGIC_NUMBER_LITTLE.length];
			String magicString;

			inputBuffer.get(magicNum);

			magicString = new String(magicNum);
			
			// Both 1.1 and 1.2 magic numbers are accepted whatever is1_2 says. Only the caller's
			// flag decides whether the dimension block is read.
			if(magicString.equals(new String(MAGIC_NUMBER_LITTLE_1_1)) || magicString.equals(new String(MAGIC_NUMBER_LITTLE_1_2))) {
				// This sets the shared static flag, which later writes also use.
				isLittleEndian = true;
			} else if(magicString.equals(new String(MAGIC_NUMBER_BIG_1_1)) || magicString.equals(new String(MAGIC_NUMBER_BIG_1_2))) {
				isLittleEndian = false;
			} else {
				Mango.showErrorDialogStatic("This format is not recognized!", "File Error");
				
				throw new Exception("Format not recognized.");
			}
			
			if(isLittleEndian) {
				inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
			} else {
				inputBuffer.order(ByteOrder.BIG_ENDIAN);
			}
			
			// Position 8 is just past the magic number, where the surface count starts.
			inputBuffer.position(MAGIC_NUMBER_LITTLE.length);
			
			// An element size of 1 only requires that many bytes to remain, a loose bound for the
			// surface count.
			int numSurfaces = checkCount(inputBuffer.getInt(), 1, inputBuffer);
			
			data = new SurfaceData[numSurfaces];
			
			// Four 16-float matrices, read once. The same array objects are passed to every
			// surface built below.
			rotation = new float[16];
			zoom = new float[16];
			zoomScroll = new float[16];
			translation = new float[16];
			
			for(int ctr = 0; ctr < rotation.length; ctr++) {
				rotation[ctr] = inputBuffer.getFloat();
			}
			
			for(int ctr = 0; ctr < zoom.length; ctr++) {
				zoom[ctr] = inputBuffer.getFloat();
			}
			
			for(int ctr = 0; ctr < zoomScroll.length; ctr++) {
				zoomScroll[ctr] = inputBuffer.getFloat();
			}
			
			for(int ctr = 0; ctr < translation.length; ctr++) {
				translation[ctr] = inputBuffer.getFloat();
			}
			
			float[] voxelDims = null;
			int[] imageDims = null;
			Coordinate origin = null;
			// Only 1.2 files hold these 36 bytes. For 1.1 the three values stay null and are set
			// on surface 0 as null.
			if(is1_2) {
				//Read the image dimensions.
				imageDims = new int[3];
				
				imageDims[0] = inputBuffer.getInt();
				imageDims[1] = inputBuffer.getInt();
				imageDims[2] = inputBuffer.getInt();

				//Read the voxel dimensions.
				voxelDims = new float[3];

				voxelDims[0] = inputBuffer.getFloat();
				voxelDims[1] = inputBuffer.getFloat();
				voxelDims[2] = inputBuffer.getFloat();
				
				//Read the origin.
				double originX = inputBuffer.getFloat();
				double originY = inputBuffer.getFloat();
				double originZ = inputBuffer.getFloat();
				
				origin = new Coordinate(originX, originY, originZ);
			}
			
			//Read each surface.
			for(int ctr = 0; ctr < numSurfaces; ctr++) {
				//Read the name.
				byte[] nameBytes = new byte[NAME_BUFFER_SIZE];
				inputBuffer.get(nameBytes);
				String name = new String(nameBytes);
				// trim removes the zero padding, as well as any leading or trailing spaces in the
				// stored name.
				name = name.trim();

				//Read the color.
				float[] color = new float[3];

				color[0] = inputBuffer.getFloat();
				color[1] = inputBuffer.getFloat();
				color[2] = inputBuffer.getFloat();

				//Read the points data.
				int numPoints = checkCount(inputBuffer.getInt(), 12, inputBuffer);

				int numPointValues = numPoints * 3;

				// Values are copied into a direct buffer in native byte order, as J3DBuffer
				// expects, so memory order no longer depends on the file's byte order.
				ByteBuffer pointsBufferByte = ByteBuffer.allocateDirect(numPointValues * 4);
				pointsBufferByte.order(ByteOrder.nativeOrder());
				FloatBuffer pointsBuffer = pointsBufferByte.asFloatBuffer();

				for(int ctrP = 0; ctrP < numPointValues; ctrP++) {
					pointsBuffer.put(inputBuffer.getFloat());
				}

				//Read the normal data.
				int numNormals = checkCount(inputBuffer.getInt(), 12, inputBuffer);

				int numNormalValues = numNormals * 3;

				ByteBuffer normalsBufferByte = ByteBuffer.allocateDirect(numNormalValues * 4);
				normalsBufferByte.order(ByteOrder.nativeOrder());
				FloatBuffer normalsBuffer = normalsBufferByte.asFloatBuffer();

				for(int ctrN = 0; ctrN < numNormalValues; ctrN++) {
					normalsBuffer.put(inputBuffer.getFloat());
				}

				//Read the strips data.
				int stripCountNum = checkCount(inputBuffer.getInt(), 4, inputBuffer);

				int[] strips = new int[stripCountNum];

				for(int ctrI = 0; ctrI < strips.length; ctrI++) {
					strips[ctrI] = inputBuffer.getInt();
				}

				//Store the data.
				data[ctr] = new SurfaceData(new J3DBuffer(pointsBuffer), new J3DBuffer(normalsBuffer), strips, rotation, zoom, zoomScroll, translation, name, color, false);
				
				// Voxel size, image size and origin are attached to the first surface only.
				if(ctr == 0) {
					data[ctr].setVoxelDims(voxelDims);
					data[ctr].setImageDims(imageDims);
					data[ctr].setOrigin(origin);
				}
				
				//Read any surface overlay data.
				boolean hasOverlays = true;
				while(hasOverlays) {
					// At the end of the file there is nothing left to test, so the overlay loop
					// stops without reading.
					if(!(inputBuffer.position() < inputBuffer.capacity())) {
						break;
					}
					
					//Read the magic number.
					byte[] overlayMagicNumber = new byte[SURFACE_OVERLAY_MAGIC_NUMBER.length];
					// If fewer than 8 bytes remain, get throws BufferUnderflowException and the
					// whole read ends in the catch block.
					inputBuffer.get(overlayMagicNumber);

					for(int ctrM = 0; ctrM < SURFACE_OVERLAY_MAGIC_NUMBER.length; ctrM++) {
						//Read the magic number to see if a surface overlay comes next.
						if(overlayMagicNumber[ctrM] != SURFACE_OVERLAY_MAGIC_NUMBER[ctrM]) {
							//Put the position back to the last point
							inputBuffer.position(inputBuffer.position() - SURFACE_OVERLAY_MAGIC_NUMBER.length);
							
							hasOverlays = false;
							
							break;
						}
					}
					
					// After a mismatch the 8 bytes have been rewound, so the next surface name or
					// a shape marker is read from its start.
					if(!hasOverlays) {
						continue;
					}

					//Read the overlay name.
					byte[] overlayNameBytes = new byte[NAME_BUFFER_SIZE];
					inputBuffer.get(overlayNameBytes);
					// convertToString trims the zero padding that the writer added.
					String overlayName = convertToString(overlayNameBytes);

					//Read the overlay colorTable name.
					nameBytes = new byte[NAME_BUFFER_SIZE];
					inputBuffer.get(nameBytes);
					String overlayColorTableName = convertToString(nameBytes);
					
					//Read the alpha.
					int alpha = inputBuffer.getInt();
					
					//Read the min/max/brightness.
					float min = inputBuffer.getFloat();
					float max = inputBuffer.getFloat();
					float brightness = inputBuffer.getFloat();
					
					//Read the scalar values.
					int numScalars = checkCount(inputBuffer.getInt(), 4, inputBuffer);

					ByteBuffer scalarsBufferByte = ByteBuffer.allocateDirect(numScalars * 4);
					scalarsBufferByte.order(ByteOrder.nativeOrder());
					FloatBuffer scalarsBuffer = scalarsBufferByte.asFloatBuffer();

					for(int ctrN = 0; ctrN < numScalars; ctrN++) {
						scalarsBuffer.put(inputBuffer.getFloat());
					}

					//Store the data.
					SurfaceOverlay so = new SurfaceOverlay(scalarsBuffer, null, overlayColorTableName, overlayName, min, max, brightness);
					so.setAlpha(alpha);
					
					//Get the vector of overlays.
					Vector<SurfaceOverlay> overlays = data[ctr].getSurfaceOverlays();
					
					// The overlay list is created on the first overlay found, so a surface without
					// overlays keeps whatever getSurfaceOverlays returned.
					if(overlays == null) {
						overlays = new Vector<SurfaceOverlay>();
						
						data[ctr].setSurfaceOverlays(overlays);
					}
					
					//Add the SurfaceOverlay.
					overlays.add(so);
				}
			}
			
			//Read any shape data.
			boolean hasShapes = true;
			boolean isOnSurface = false;
			
			Vector<ShapeData> allShapeData = new Vector<ShapeData>();
			
			while(hasShapes) {
				if(!(inputBuffer.position() < inputBuffer.capacity())) {
					break;
				}
				
				//Read the magic number.
				byte[] shapeMagicNumber = new byte[SHAPE_MAGIC_NUMBER.length];
				inputBuffer.get(shapeMagicNumber);

				// The loop starts at index 1 because byte 0 holds the on-surface flag and is not
				// compared.
				for(int ctrM = 1; ctrM < SHAPE_MAGIC_NUMBER.length; ctrM++) {
					//Read the magic number to see if a shape comes next.
					if(shapeMagicNumber[ctrM] != SHAPE_MAGIC_NUMBER[ctrM]) {
						// Unlike the overlay loop, a mismatch here is not rewound. Nothing is read
						// after the shapes, so the position no longer matters.
						hasShapes = false;
						
						break;
					}
				}
				
				// Any first byte other than -2 counts as a shape that is not on the surface.
				isOnSurface = (shapeMagicNumber[0] == SHAPE_MAGIC_NUMBER_WITH_SURFACE_FLAG[0]);
				
				if(!hasShapes) {
					continue;
				}

				//Read the (unused) shape name.
				byte[] shapeNameBytes = new byte[NAME_BUFFER_SIZE];
				// The name is read only to move 64 bytes forward and is then discarded.
				inputBuffer.get(shapeNameBytes);
				
				//Read the color.
				float[] colorS = new float[3];

				colorS[0] = inputBuffer.getFloat();
				colorS[1] = inputBuffer.getFloat();
				colorS[2] = inputBuffer.getFloat();

				//Read the points data.
				int numShapePoints = checkCount(inputBuffer.getInt(), 12, inputBuffer);

				// Each shape point is three floats, so the count was checked at 12 bytes per
				// point.
				Point3d[] shapePoints = new Point3d[numShapePoints];

				for(int ctrS = 0; ctrS < numShapePoints; ctrS++) {
					//Read the points.
					float xLoc = inputBuffer.getFloat();
					float yLoc = inputBuffer.getFloat();
					float zLoc = inputBuffer.getFloat();

					shapePoints[ctrS] = new Point3d(xLoc, yLoc, zLoc);
				}

				//Create the shape.
				ShapeData sd = new ShapeData(shapePoints, colorS);
				
				sd.setOnSurface(isOnSurface);

				//Add the shape.
				allShapeData.add(sd);
			}
			
			//Add all the shapes.
			if(allShapeData.size() > 0) {
				ShapeData[] shapeDataArray = new ShapeData[allShapeData.size()];
				// All shapes, wherever they appear in the file, are attached to the first surface.
				data[0].setShapeData(allShapeData.toArray(shapeDataArray));
			}
		} catch(Exception ex) {
			// After an error the method still returns data, which may hold null entries for
			// surfaces it did not reach.
			Mango.showErrorDialogStatic("Error importing file!  See console for more details.", "File Error");
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		} finally {
			try {
				output.close();
			} catch(Exception ex) {}
			
			try {
				outputChannel.close();
			} catch(Exception ex) {}
		}
		
		return data;
	}
	
	/**
	 * Reads an array of SurfaceData in the Mango surface format.
	 * 
	 * This reads old format (1.0).
	 */
	public static SurfaceData[] readMangoFormat_1_0(File file) {
		SurfaceData[] data = null;
		
		float[] values = null;
		
		RandomAccessFile output = null;
		FileChannel outputChannel = null;

		try {
			//Map the whole file.
			output = new RandomAccessFile(file, "r");
			outputChannel = output.getChannel();

			outputChannel.position(outputChannel.size());

			// As in the 1.1+ reader, the map covers the whole file and its capacity marks the end
			// of data.
			MappedByteBuffer inputBuffer = outputChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());

			//Read the magic number.
			byte[] magicNum = new byte[MAGIC_NUMBER_LITTLE.length];
			inputBuffer.get(magicNum);

			// Only the two 1.0 magic numbers are accepted here.
			if(new String(magicNum).equals(new String(MAGIC_NUMBER_LITTLE))) {
				isLittleEndian = true;
			} else if(new String(magicNum).equals(new String(MAGIC_NUMBER_BIG))) {
				isLittleEndian = false;
			} else {
				Mango.showErrorDialogStatic("This format is not recognized!", "File Error");
				
				throw new Exception("Format not recognized.");
			}
			
			if(isLittleEndian) {
				inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
			} else {
				inputBuffer.order(ByteOrder.BIG_ENDIAN);
			}
			
			// No reposition is needed because get(magicNum) left the position at 8.
			int numSurfaces = checkCount(inputBuffer.getInt(), 1, inputBuffer);
			
			data = new SurfaceData[numSurfaces];
			
			// A single 16-float array, given to every surface as its only transform. This is what
			// makes the 1.0 header 76 bytes.
			values = new float[16];
			
			for(int ctr = 0; ctr < values.length; ctr++) {
				values[ctr] = inputBuffer.getFloat();
			}
			
			//Read each surface.
			for(int ctr = 0; ctr < numSurfaces; ctr++) {
				//Read the name.
				byte[] nameBytes = new byte[NAME_BUFFER_SIZE];
				inputBuffer.get(nameBytes);
				String name = new String(nameBytes);
				name = name.trim();

				//Read the color.
				float[] color = new float[3];

				color[0] = inputBuffer.getFloat();
				color[1] = inputBuffer.getFloat();
				color[2] = inputBuffer.getFloat();

				//Read the points data.
				int numPoints = checkCount(inputBuffer.getInt(), 12, inputBuffer);

				int numPointValues = numPoints * 3;

				ByteBuffer pointsBufferByte = ByteBuffer.allocateDirect(numPointValues * 4);
				pointsBufferByte.order(ByteOrder.nativeOrder());
				FloatBuffer pointsBuffer = pointsBufferByte.asFloatBuffer();

				for(int ctrP = 0; ctrP < numPointValues; ctrP++) {
					pointsBuffer.put(inputBuffer.getFloat());
				}

				//Read the normal data.
				int numNormals = checkCount(inputBuffer.getInt(), 12, inputBuffer);

				int numNormalValues = numNormals * 3;

				ByteBuffer normalsBufferByte = ByteBuffer.allocateDirect(numNormalValues * 4);
				normalsBufferByte.order(ByteOrder.nativeOrder());
				FloatBuffer normalsBuffer = normalsBufferByte.asFloatBuffer();

				for(int ctrN = 0; ctrN < numNormalValues; ctrN++) {
					normalsBuffer.put(inputBuffer.getFloat());
				}

				//Read the strips data.
				int stripCountNum = checkCount(inputBuffer.getInt(), 4, inputBuffer);

				int[] strips = new int[stripCountNum];

				for(int ctrI = 0; ctrI < strips.length; ctrI++) {
					strips[ctrI] = inputBuffer.getInt();
				}

				//Store the data.
				data[ctr] = new SurfaceData(new J3DBuffer(pointsBuffer), new J3DBuffer(normalsBuffer), strips, values, name, color, false);
				
				//Read any surface overlay data.
				boolean hasOverlays = true;
				while(hasOverlays) {
					// The end-of-file test and the marker check below work the same way as in the
					// 1.1+ reader.
					if(!(inputBuffer.position() < inputBuffer.capacity())) {
						break;
					}
					
					//Read the magic number.
					byte[] overlayMagicNumber = new byte[SURFACE_OVERLAY_MAGIC_NUMBER.length];
					inputBuffer.get(overlayMagicNumber);

					for(int ctrM = 0; ctrM < SURFACE_OVERLAY_MAGIC_NUMBER.length; ctrM++) {
						//Read the magic number to see if a surface overlay comes next.
						if(overlayMagicNumber[ctrM] != SURFACE_OVERLAY_MAGIC_NUMBER[ctrM]) {
							//Put the position back to the last point
							inputBuffer.position(inputBuffer.position() - SURFACE_OVERLAY_MAGIC_NUMBER.length);
							
							hasOverlays = false;
							
							break;
						}
					}
					
					if(!hasOverlays) {
						continue;
					}

					//Read the overlay name.
					byte[] overlayNameBytes = new byte[NAME_BUFFER_SIZE];
					inputBuffer.get(overlayNameBytes);
					String overlayName = convertToString(overlayNameBytes);

					//Read the overlay colorTable name.
					nameBytes = new byte[NAME_BUFFER_SIZE];
					inputBuffer.get(nameBytes);
					String overlayColorTableName = convertToString(nameBytes);
					
					//Read the alpha.
					int alpha = inputBuffer.getInt();
					
					//Read the min/max/brightness.
					float min = inputBuffer.getFloat();
					float max = inputBuffer.getFloat();
					float brightness = inputBuffer.getFloat();
					
					//Read the scalar values.
					int numScalars = checkCount(inputBuffer.getInt(), 4, inputBuffer);

					ByteBuffer scalarsBufferByte = ByteBuffer.allocateDirect(numScalars * 4);
					scalarsBufferByte.order(ByteOrder.nativeOrder());
					FloatBuffer scalarsBuffer = scalarsBufferByte.asFloatBuffer();

					for(int ctrN = 0; ctrN < numScalars; ctrN++) {
						scalarsBuffer.put(inputBuffer.getFloat());
					}

					//Store the data.
					SurfaceOverlay so = new SurfaceOverlay(scalarsBuffer, null, overlayColorTableName, overlayName, min, max, brightness);
					so.setAlpha(alpha);
					
					//Get the vector of overlays.
					Vector<SurfaceOverlay> overlays = data[ctr].getSurfaceOverlays();
					
					if(overlays == null) {
						overlays = new Vector<SurfaceOverlay>();
						
						data[ctr].setSurfaceOverlays(overlays);
					}
					
					//Add the SurfaceOverlay.
					overlays.add(so);
				}
			}
		} catch(Exception ex) {
			Mango.showErrorDialogStatic("Error importing file!  See console for more details.", "File Error");
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		} finally {
			try {
				output.close();
			} catch(Exception ex) {}
			
			try {
				outputChannel.close();
			} catch(Exception ex) {}
		}
		
		return data;
	}
	
	/**
	 * Rejects a negative count, or one whose byte size is more than what remains, so a damaged
	 * count cannot cause a huge allocation. The long cast stops the product from wrapping:
	 * 200,000,000 × 12 is 2,400,000,000, which would go negative as an int.
	 */
	private static int checkCount(int count, int elementSize, ByteBuffer buffer) throws Exception {
		if(count < 0 || (long) count * elementSize > buffer.remaining()) {
			throw new Exception("Invalid element count: " + count);
		}
		
		return count;
	}
	
	/**
	 * Makes a fixed 64-byte field from the string's bytes in the platform default charset, cut at
	 * 64 and zero-padded.
	 */
	public static byte[] convertToBytes(String string) {
		byte[] byteBuffer = new byte[NAME_BUFFER_SIZE];
		byte[] nameBytes = string.getBytes();
		
		for(int ctrB = 0; ctrB < nameBytes.length && ctrB < byteBuffer.length; ctrB++) {
			byteBuffer[ctrB] = nameBytes[ctrB];
		}
		
		return byteBuffer;
	}
	
	/**
	 * Decodes a fixed field with the default charset and trims it, which drops the zero padding
	 * that convertToBytes adds.
	 */
	public static String convertToString(byte[] bytes) {
		String string = "";
		
		string += new String(bytes);
		
		string = string.trim();
		
		return string;
	}
}
