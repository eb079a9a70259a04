/*
 * Converts volume voxel data between image files and an in-memory work buffer that holds one
 * 32-bit float per voxel. readFile, and revertToSaved on a worker thread, decode raw, gzip,
 * multi-file, mosaic or ASCII data into workBuffer. The write methods encode VoxelValue samples
 * back into the target ImageType's integer or float layout and stream them in 4096-byte chunks,
 * optionally through gzip. The shared 4096-byte array buffer, the compressed flag set while
 * reading, and the ImageUser listener tie the methods together: long operations poll
 * listener.isBeingKilled() to abort and report through imageSaved or imageRevertedToSaved.
 */
package edu.garsalio.ric.volume;

import edu.garsalio.ric.utilities.GZIPFile;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.utilities.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

public class Image {
	/**
	 * Float voxel data, 4 bytes per voxel, filled by the readers with relative putFloat calls, so
	 * its position must be 0 before a read starts.
	 */
	private ByteBuffer workBuffer;
	/**
	 * Float copy of the source series, used only while fixVariableSpacing resamples slices; that
	 * method sets it back to null when done.
	 */
	private ByteBuffer tempBuffer;
	/**
	 * Must be set before any read or write, because those methods call isBeingKilled() and the
	 * completion callbacks on it directly.
	 */
	private ImageUser listener;
	private ProgressBarListener pbListener;
	/**
	 * Set to true by readFile when the input looks gzip-compressed, and never reset there; it then
	 * selects gzip output in the writers and gzip input on revert.
	 */
	private boolean compressed;
	/**
	 * Outcome of the last mosaic read, stored here because readMosaicToWorkBuffer returns nothing
	 * and reports no callback; revertToSaved reads it afterwards.
	 */
	private boolean mosaicReadFailed;
	/**
	 * Scratch chunk shared by most methods as read target, write source and zero-fill source; each
	 * call overwrites whatever an earlier call left in it.
	 */
	private byte[] buffer = new byte[BUFFER_SIZE];
	private final static int BUFFER_SIZE = 4096;
	
	/**
	 * Drops the buffers and listeners; the compressed and mosaicReadFailed flags keep their
	 * values.
	 */
	public void clear() {
		workBuffer = null;
		tempBuffer = null;
		listener = null;
		pbListener = null;
	}

	public void setProgressBarListener(ProgressBarListener p) {
		pbListener = p;
	}
	
	public void setUser(ImageUser p) {
		listener = p;
	}
	
	protected ByteBuffer getWorkBuffer() {
		return workBuffer;
	}
	
	public boolean isUsingCompression() {
		return compressed;
	}
	
	public void setCompression(boolean b) {
		compressed = b;
	}
	
	public boolean hasTempBuffer() {
		return tempBuffer != null;
	}
	
	public ByteBuffer getTempBuffer() {
		return tempBuffer;
	}
	
	/**
	 * Installs the given buffer as the work buffer as is, keeping its position, limit and byte
	 * order.
	 */
	public void setBuffer(ByteBuffer b) {
		workBuffer = b;
	}
	
	//Write volume coordinate grid to raw file
	public void writeDataToFile(File outFile, VoxelValue voxelValue, Orientation orientation, ImageDimensions imageDimensions, ImageType imageType, byte[] headerArray) throws Exception{
		int numVoxels = imageDimensions.getNumVoxels();
		int bytesPerVoxel = imageType.getNumBytesPerVoxel();
		int datatype = imageType.getByteType();
		
		// One slot of the target width per voxel, in bytes, with no header space: the header goes
		// straight to the stream.
		ByteBuffer byteBuff = ByteBuffer.allocateDirect(imageDimensions.getNumVoxels()*imageType.getNumBytesPerVoxel());
		Exception exception = null;
		
		// The ImageType's endianness governs every multi-byte put below.
		if(imageType.isLittleEndian()) byteBuff.order(ByteOrder.LITTLE_ENDIAN);
		else byteBuff.order(ByteOrder.BIG_ENDIAN);
		
		// Math.round yields a long and the cast keeps only the low bits, so out-of-range values
		// wrap; for example 300.0 becomes the byte 44.
		if(bytesPerVoxel == 1 && (datatype == 3 || datatype == 2)) {
			for(int i = 0; i < numVoxels; i++) {
				byteBuff.put(i, (byte)Math.round(voxelValue.getRawValueAtOffset(i)));			
			}
		}	
		else if(bytesPerVoxel == 2 && (datatype == 3 || datatype == 2)) {
			for(int i = 0; i < numVoxels; i++) {
				byteBuff.putShort(i*2, (short)Math.round(voxelValue.getRawValueAtOffset(i)));
			}
		}		
		else if(bytesPerVoxel == 4 && (datatype == 3 || datatype == 2)) {
			for(int i = 0; i < numVoxels; i++) {
				byteBuff.putInt(i*4, (int)Math.round(voxelValue.getRawValueAtOffset(i)));
			}
		}
		else if(bytesPerVoxel == 4 && datatype == 4) {
			for(int i = 0; i < numVoxels; i++) {
				// Float output is not rounded, so fractional values are kept.
				byteBuff.putFloat(i*4, (float)voxelValue.getRawValueAtOffset(i));
			}
		}			
		
		BufferedOutputStream out = null;
		try {
			if(compressed) out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(outFile)));
			else out = new BufferedOutputStream(new FileOutputStream(outFile));
			
			// Splits the data into full 4096-byte chunks plus a tail; for example 10000 bytes
			// gives 2 chunks and 1808 leftover bytes.
			int limit = byteBuff.limit();
			int arrays = limit/BUFFER_SIZE;
			int leftoverBytes = limit%BUFFER_SIZE;
			
			// The header goes first and, when compressed, through the same gzip stream, so it is
			// compressed too.
			if(headerArray != null) out.write(headerArray);
			
			byteBuff.rewind();
			for(int i = 0; i < arrays; i++) {
				byteBuff.get(buffer);
				out.write(buffer);
			}
			// A zero-length tail writes nothing, so sizes that are exact multiples of 4096 need no
			// special case.
			byteBuff.get(buffer, 0, leftoverBytes);
			out.write(buffer, 0, leftoverBytes);			
		}
		catch(Exception ex) { exception = ex;}
		finally {
			try { out.close(); }
			catch(Exception e) {}
		}
		
		// Deferring the throw lets the finally block close the stream first, so a gzip trailer is
		// flushed or the file handle is released.
		if(exception != null) throw new Exception(exception);
	}

	/**
	 * Returns at once; the write runs on a new thread and ends with listener.imageSaved. The
	 * compressed flag picks the gzip writer, which ignores writeData and always writes the voxels.
	 */
	public void writeWorkBufferToFile(File outFile, VoxelValue voxelValue, ImageDimensions imageDimensions, ImageType imageType, byte[]headerArray, boolean writeData) {
		Runnable runnable = new Runnable() {
			public void run() {
				
				if(compressed) doWriteWorkBufferToCompressedFile(outFile, voxelValue, imageDimensions, imageType, headerArray );
				else doWriteWorkBufferToFile(outFile, voxelValue, imageDimensions, imageType, headerArray, writeData);
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Encodes voxels chunk by chunk into the shared scratch array, so memory use stays at 4096
	 * bytes whatever the image size. For example, 5000 voxels at 2 bytes gives 10000 bytes: 2
	 * chunks of 2048 voxels, then 1808 leftover bytes holding the 904 voxels that start at index
	 * 4096.
	 */
	public void doWriteWorkBufferToFile(File outFile, VoxelValue voxelValue, ImageDimensions imageDimensions, ImageType imageType, byte[] headerArray, boolean writeData) {
		int numVoxels = imageDimensions.getNumVoxels();
		int bytesPerVoxel = imageType.getNumBytesPerVoxel();
		int datatype = imageType.getByteType();
		int arrays = numVoxels*bytesPerVoxel/BUFFER_SIZE;
		int leftoverBytes = numVoxels*bytesPerVoxel%BUFFER_SIZE;
		int voxelsPerArray = BUFFER_SIZE/bytesPerVoxel;
		int leftoverVoxels = leftoverBytes/bytesPerVoxel;
		
		boolean saveFailed = false;
		RandomAccessFile out = null;
		boolean littleEndian = imageType.isLittleEndian();
		ProgressBar pb = new ProgressBar(pbListener, "Writing file");
		// Progress runs from 0 to the number of full chunks, so the tail chunk does not advance
		// it.
		pb.init(0, 0, arrays);
		
		try {		
			// Opening with "rw" keeps an existing file's bytes, so without a header only the
			// region from the image offset onward is overwritten and the existing header region
			// stays as it was.
			out = new RandomAccessFile(outFile, "rw");
			ByteBuffer byteBuff = ByteBuffer.wrap(buffer);
			if(littleEndian) byteBuff.order(ByteOrder.LITTLE_ENDIAN);
			else byteBuff.order(ByteOrder.BIG_ENDIAN);
			
			// The header starts at byte 0; otherwise the data is placed at the dimensions' image
			// offset.
			if(headerArray != null) out.write(headerArray);
			else out.seek(imageDimensions.getImageOffset());
			
			// With writeData false, only the header (or nothing) is written, yet the listener is
			// still told the save succeeded.
			if(writeData) {
				for(int a = 0; a < arrays; a++) { //Number of volume coordinate array pieces to write
					pb.setValue(a);
					// The kill flag is polled once per chunk; the KillException lands in the catch
					// below and is reported as a failed save.
					if(listener.isBeingKilled()) throw new KillException();
					
					int voxelIndex = a*voxelsPerArray;
					// byteBuff wraps the scratch array, so relative puts from position 0 fill it
					// directly and no copy is needed before writing.
					byteBuff.rewind();
					if(bytesPerVoxel == 1 && (datatype == 3 || datatype == 2)) {
						for(int i = 0; i < voxelsPerArray; i++) {
							byteBuff.put( (byte)Math.round(voxelValue.getRawValueAtOffset(voxelIndex + i)) );
						}
					}
					else if(bytesPerVoxel == 2 && (datatype == 3 || datatype == 2)) {
						for(int i = 0; i < voxelsPerArray; i++) {
							byteBuff.putShort( (short)Math.round(voxelValue.getRawValueAtOffset(voxelIndex + i)) );
						}
					}		
					else if(bytesPerVoxel == 4 && (datatype == 3 || datatype == 2)) {
						for(int i = 0; i < voxelsPerArray; i++) {
							byteBuff.putInt( (int)Math.round(voxelValue.getRawValueAtOffset(voxelIndex + i)) );
						}
					}
					else if(bytesPerVoxel == 4 && datatype == 4) {
						for(int i = 0; i < voxelsPerArray; i++) {
							byteBuff.putFloat( (float)voxelValue.getRawValueAtOffset(voxelIndex + i) );
						}
					}					
					// Every full chunk is written whole, since voxelsPerArray times bytesPerVoxel
					// is exactly 4096 for widths of 1, 2 and 4.
					out.write(buffer);
				}
				
				//Leftover bytes that don't fill an entire volume array
				int voxelIndex = arrays*voxelsPerArray;
				// The tail is encoded from the start of the scratch array; bytes past
				// leftoverBytes still hold the previous chunk and are not written.
				byteBuff.rewind();
				if(bytesPerVoxel == 1 && (datatype == 3 || datatype == 2)) {
					for(int i = 0; i < leftoverVoxels; i++) {
						byteBuff.put( (byte)Math.round(voxelValue.getRawValueAtOffset(voxelIndex + i)) );
					}
				}
				else if(bytesPerVoxel == 2 && (datatype == 3 || datatype == 2)) {
					for(int i = 0; i < leftoverVoxels; i++) {
						byteBuff.putShort( (short)Math.round(voxelValue.getRawValueAtOffset(voxelIndex + i)) );
					}
				}		
				else if(bytesPerVoxel == 4 && (datatype == 3 || datatype == 2)) {
					for(int i = 0; i < leftoverVoxels; i++) {
						byteBuff.putInt( (int)Math.round(voxelValue.getRawValueAtOffset(voxelIndex + i)) );
					}
				}
				else if(bytesPerVoxel == 4 && datatype == 4) {
					for(int i = 0; i < leftoverVoxels; i++) {
						byteBuff.putFloat( (float)voxelValue.getRawValueAtOffset(voxelIndex + i) );
					}
				}	
				out.write(buffer, 0, leftoverBytes);			
			}
			// Once all data is written, the bar switches to indeterminate while the listener
			// finishes the save.
			pb.setIndeterminateMode(true);
		}
		catch(KillException kx) {
			System.err.println("Problem saving image!");
			System.err.println("Exception: " + kx.getMessage());
			if(Volume.PRINT_STACK_TRACES) kx.printStackTrace(System.err);
			// Filling the bar lets a listener treat the operation as ended.
			pb.setValue(pb.getMax());
			saveFailed = true;
		}
		catch(Exception ex) {
			System.err.println("Problem saving image!");
			System.err.println("Exception: " + ex.getMessage());
			if(Volume.PRINT_STACK_TRACES) ex.printStackTrace(System.err);
			pb.setValue(pb.getMax());
			saveFailed = true;
		}
		finally {
			try { out.close(); }
			catch(Exception ex) {}
		}
		
		// Called on every path, with the first argument telling whether the write completed.
		if(listener != null) listener.imageSaved(!saveFailed, false, pb, null, false);
	}
	
	/**
	 * Same chunked encoding as the uncompressed writer, but everything goes through one gzip
	 * stream, so there is no seek: any header is written first and the data follows it directly.
	 * The VoxelValue parameter named workBuffer hides the field, so every read below goes through
	 * that VoxelValue and not the float buffer.
	 */
	public void doWriteWorkBufferToCompressedFile(File outFile, VoxelValue workBuffer, ImageDimensions imageDimensions, ImageType imageType, byte[] headerArray) {
		int numVoxels = imageDimensions.getNumVoxels();
		int bytesPerVoxel = imageType.getNumBytesPerVoxel();
		int datatype = imageType.getByteType();
		int arrays = numVoxels*bytesPerVoxel/BUFFER_SIZE;
		int leftoverBytes = numVoxels*bytesPerVoxel%BUFFER_SIZE;
		int voxelsPerArray = BUFFER_SIZE/bytesPerVoxel;
		int leftoverVoxels = leftoverBytes/bytesPerVoxel;
		
		boolean saveFailed = false;
		BufferedOutputStream out = null;
		boolean littleEndian = imageType.isLittleEndian();
		ProgressBar pb = new ProgressBar(pbListener, "Writing file");
		pb.init(0, 0, arrays);
		
		try {
			// A gzip stream cannot seek, which is why this path does not use the image offset.
			out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(outFile)));
			ByteBuffer byteBuff = ByteBuffer.wrap(buffer);
			if(littleEndian) byteBuff.order(ByteOrder.LITTLE_ENDIAN);
			else byteBuff.order(ByteOrder.BIG_ENDIAN);
			
			if(headerArray != null) out.write(headerArray);
			
			for(int a = 0; a < arrays; a++) { //Number of volume coordinate array pieces to write
				pb.setValue(a);
				if(listener.isBeingKilled()) throw new KillException();
				
				int voxelIndex = a*voxelsPerArray;
				byteBuff.rewind();
				if(bytesPerVoxel == 1 && (datatype == 3 || datatype == 2)) {
					for(int i = 0; i < voxelsPerArray; i++) {
						byteBuff.put( (byte)Math.round(workBuffer.getRawValueAtOffset(voxelIndex + i)) );
					}
				}
				else if(bytesPerVoxel == 2 && (datatype == 3 || datatype == 2)) {
					for(int i = 0; i < voxelsPerArray; i++) {
						byteBuff.putShort( (short)Math.round(workBuffer.getRawValueAtOffset(voxelIndex + i)) );
					}
				}		
				else if(bytesPerVoxel == 4 && (datatype == 3 || datatype == 2)) {
					for(int i = 0; i < voxelsPerArray; i++) {
						byteBuff.putInt( (int)Math.round(workBuffer.getRawValueAtOffset(voxelIndex + i)) );
					}
				}
				else if(bytesPerVoxel == 4 && datatype == 4) {
					for(int i = 0; i < voxelsPerArray; i++) {
						byteBuff.putFloat( (float)workBuffer.getRawValueAtOffset(voxelIndex + i) );
					}
				}
				out.write(buffer);
			}
			
			//Leftover bytes that don't fill an entire volume array
			int voxelIndex = arrays*voxelsPerArray;
			byteBuff.rewind();
			if(bytesPerVoxel == 1 && (datatype == 3 || datatype == 2)) {
				for(int i = 0; i < leftoverVoxels; i++) {
					byteBuff.put( (byte)Math.round(workBuffer.getRawValueAtOffset(voxelIndex + i)) );
				}
			}
			else if(bytesPerVoxel == 2 && (datatype == 3 || datatype == 2)) {
				for(int i = 0; i < leftoverVoxels; i++) {
					byteBuff.putShort( (short)Math.round(workBuffer.getRawValueAtOffset(voxelIndex + i)) );
				}
			}		
			else if(bytesPerVoxel == 4 && (datatype == 3 || datatype == 2)) {
				for(int i = 0; i < leftoverVoxels; i++) {
					byteBuff.putInt( (int)Math.round(workBuffer.getRawValueAtOffset(voxelIndex + i)) );
				}
			}
			else if(bytesPerVoxel == 4 && datatype == 4) {
				for(int i = 0; i < leftoverVoxels; i++) {
					byteBuff.putFloat( (float)workBuffer.getRawValueAtOffset(voxelIndex + i) );
				}
			}					
			// The gzip trailer is written only when close() runs in the finally block.
			out.write(buffer, 0, leftoverBytes);			
			pb.setIndeterminateMode(true);
		}
		catch(KillException kx) {
			System.err.println("Problem saving image!");
			System.err.println("Exception: " + kx.getMessage());
			if(Volume.PRINT_STACK_TRACES) kx.printStackTrace(System.err);
			pb.setValue(pb.getMax());
		}
		catch(Exception ex) {
			System.err.println("Problem saving image!");
			System.err.println("Exception: " + ex.getMessage());
			if(Volume.PRINT_STACK_TRACES) ex.printStackTrace(System.err);
			pb.setValue(pb.getMax());
			saveFailed = true;
		}
		finally {
			try { out.close(); }
			catch(Exception ex) {}
		}
		
		// Reported whether the write completed or not, with saveFailed as the outcome.
		if(listener != null) listener.imageSaved(!saveFailed, false, pb, null, false);		
	}
	
	//Write resliced volume coordinate grid to file
	public void writeWorkBufferToFile(final File outFile, final byte[]headerArray, final Volume volume, VoxelValue voxelValue, 
			final Volume overlay, final int transformNum, final boolean useTransform, final boolean isWorldTransform, boolean isInverse, 
			boolean orientationChanged, String newOrientation, Coordinate worldOrigin, final ImageDimensions imageDimensions,
			final ImageBounds newImageBounds, final double resliceStepsize1, final double resliceStepsize2, final double resliceStepsize3, 
			final double resliceStepsize4, final double tSize, ImageType newImageType , final boolean overwriting, final boolean applyDataScales,
			final boolean overlayMode, final boolean overlayMMmode, final int mix_mode_Midx, final boolean interp_nearestflg, 
			final boolean interp_linearflg, final boolean sync, final boolean useThreshold, final double thrVal, 
			final boolean useMix, final boolean unsign_rootflg,  final boolean zero_rootflg) {
		// Runs the reslicing writer on a new thread with writingToMemory false, so the returned
		// buffer is dropped and the outcome reaches the caller only through the listener.
		Runnable runnable = new Runnable() {
			public void run() {
				doWriteWorkBufferToFile(outFile, headerArray, volume, voxelValue, overlay, transformNum, useTransform, isWorldTransform, 
						isInverse, orientationChanged, newOrientation, worldOrigin, imageDimensions, newImageBounds, resliceStepsize1, 
						resliceStepsize2, resliceStepsize3, resliceStepsize4, tSize, newImageType , 
						overwriting, applyDataScales, overlayMode, overlayMMmode, mix_mode_Midx, interp_nearestflg, 
						interp_linearflg, sync, useThreshold, thrVal, 
						useMix, unsign_rootflg,  zero_rootflg, false);
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Samples the working volume on the integer reslice grid given by newImageBounds, scaled by
	 * the step sizes, for each time point. It optionally thresholds, rescales into an unsigned
	 * range or blends an overlay into the background, then stores each value at an index that
	 * follows the new orientation. In file mode one volume is built and streamed per time point.
	 * In memory mode all time points stay in the returned buffer as big-endian floats.
	 */
	public ByteBuffer doWriteWorkBufferToFile(File outFile, byte[] headerArray, Volume volume, VoxelValue voxelValue, 
			Volume overlay, int transformNum, boolean useTransform, boolean isWorldTransform, boolean isInverse, 
			boolean orientationChanged, String newOrientation, Coordinate worldOrigin, ImageDimensions imageDimensions,
			ImageBounds newImageBounds, double resliceStepsize1, double resliceStepsize2, double resliceStepsize3, 
			double resliceStepsize4, double tSize, ImageType newImageType , boolean overwriting, boolean applyDataScales,
			boolean overlayMode, boolean overlayMMmode, int mix_mode_Midx, boolean interp_nearestflg, 
			boolean interp_linearflg, boolean sync, boolean useThreshold, double thrVal,
			boolean useMix,  boolean unsign_rootflg,  boolean zero_rootflg, boolean writingToMemory) {
		
		String title = "Writing file";
		ByteBuffer newImageBuffer = null;
		
		int newBytesPerVoxel = newImageType.getNumBytesPerVoxel();
		int newDatatype = newImageType.getByteType();
		boolean newImageIsLittleEndian = newImageType.isLittleEndian();
		
		// Memory mode ignores the requested type and always stores 4-byte big-endian floats.
		if(writingToMemory) { newBytesPerVoxel = 4; newDatatype = 4; newImageIsLittleEndian = false;	}
		int numTimes = imageDimensions.getTimepoints();
		// A volume with no time dimension still counts as one time point for the bounds checks
		// below.
		if(numTimes < 1) numTimes = 1;
		
		// Bounds are inclusive, so minX 10 and maxX 19 give 10 columns.
		int resliceX = newImageBounds.getMaxX() - newImageBounds.getMinX() + 1;
		int resliceY = newImageBounds.getMaxY() - newImageBounds.getMinY() + 1; 
		int resliceZ = newImageBounds.getMaxZ() - newImageBounds.getMinZ() + 1;
		int minX 	= newImageBounds.getMinX();
		int minY 	= newImageBounds.getMinY();
		int minZ 	= newImageBounds.getMinZ();
		int voxelsPerVolume = resliceX*resliceY*resliceZ;
		int minT 	= newImageBounds.getMinT();
		int resliceT = newImageBounds.getMaxT() - minT + 1;
		if(resliceT < 1) resliceT = 1;
		double xIter = resliceStepsize1;
		double yIter = resliceStepsize2; 
		double zIter = resliceStepsize3;
		double tIter = resliceStepsize4;
		boolean variableVolumeTiming = volume.isVariableVolumeTiming();
		// With variable volume timing, time points step by tSize; otherwise a zero step is forced
		// to 1 so that t advances through the source.
		if(variableVolumeTiming) tIter = tSize;
		else if(tIter == 0) tIter = 1;
		double rTimes = volume.getRealTimeAcrossVolumes();
		double rMax = volume.getImageMax();
		double rMin = volume.getImageMin();
		double voxMax 	= (double) newImageType.getTypeMax(true);
		double voxMin	= (double) newImageType.getTypeMin(true);
		double voxMinN	= (double) newImageType.getTypeMin(false);
		double tempVoxMin = 0.0;
		double scalefct = 0.0;
		double mix_M1 = 0.0;
		double tmp_mix_M0 = 0.0;
		double tmp_mix_M1 = 0.0;

		
		// Zero-root scaling spans twice the larger of rMax and abs(rMin), so zero stays at zero.
		// For example, rMin -50 and rMax 200 give a width of 400 and scalefct = (voxMax -
		// voxMin)/400.
		if(unsign_rootflg){
			if(zero_rootflg){
				double rStart = 0.0;
				double rEnd	= 0.0;
				double rWidth;
				if(rMax > 0){
					rEnd = rMax;			
				}
				if(rMin < 0){
					rStart = Math.abs(rMin);
				}
				if(rEnd > rStart){
				   rWidth = rEnd*2;
				}
				else{
				   rWidth = (Math.abs(rStart))*2;
				}
				scalefct = ((voxMax - voxMin)/rWidth);
				tempVoxMin = 0;
			}
			else{
				scalefct = ((voxMax - voxMin)/(rMax - rMin));
				tempVoxMin = rMin - voxMin;
			}
		}
		else if(useMix){
			double mix_mode_Mrng = Math.abs(volume.getImageMax() - volume.getImageMin());
			double mix_mode_Orng = Math.abs(overlay.getImageMax() - thrVal);
			if(newImageType.getNumBytesPerVoxel() == 1){
				mix_M1 = 63.0;
			}
			else if(newImageType.getNumBytesPerVoxel() == 2){
				mix_M1 = 16383.0;
			}
			else if(newImageType.getNumBytesPerVoxel() == 4){
				mix_M1 = 1073741823.0;
			}
			tmp_mix_M0 = (mix_mode_Mrng/mix_M1);
			tmp_mix_M1 = (mix_mode_Orng/mix_M1);
		}
		
		int headerLen = 0;
		// Every voxel index below is shifted by the header length, so the header occupies the
		// first bytes of the buffer.
		if(headerArray != null) headerLen = headerArray.length;
		
		int buffIdx = 0;
		
		// rX, rY and rZ are the voxel strides of the source x, y and z axes in the output layout.
		// The first orientation letter gets stride 1, the second gets the length of the first
		// axis, and the third gets the product of the other two. For example, "ZXY" gives rZ 1, rX
		// resliceZ and rY resliceX*resliceZ.
		int rX = 0;
		int rY = 0;
		int rZ = 0;
		int initResXIdx = 0;
		int initResYIdx = 0;
		int initResZIdx = 0;
		int resXIdxInc = 0;
		int resYIdxInc = 0;
		int resZIdxInc = 0;
		
		
		if(newOrientation.charAt(0) == 'X') rX = 1;
		else if(newOrientation.charAt(0) == 'Y') rY = 1; 
		else if(newOrientation.charAt(0) == 'Z') rZ = 1;
		
		if(newOrientation.charAt(1) == 'X') {
			if(newOrientation.charAt(0) == 'Y') rX = resliceY;
			else if(newOrientation.charAt(0) == 'Z') rX = resliceZ;
		}
		else if(newOrientation.charAt(1) == 'Y') {
			if(newOrientation.charAt(0) == 'X') rY = resliceX;
			else if(newOrientation.charAt(0) == 'Z') rY = resliceZ;
		}
		else if(newOrientation.charAt(1) == 'Z') {
			if(newOrientation.charAt(0) == 'X') rZ = resliceX;
			else if(newOrientation.charAt(0) == 'Y') rZ = resliceY;
		}
		
		if(newOrientation.charAt(2) == 'X') rX = resliceY*resliceZ;
		else if(newOrientation.charAt(2) == 'Y') rY = resliceX*resliceZ;
		else if(newOrientation.charAt(2) == 'Z') rZ = resliceX*resliceY;

		
		// The orientation string needs three axis letters followed by three signs; each axis's
		// sign sits three characters after its letter. X counts up on '+', but Y and Z count up on
		// '-', so "XYZ+--" gives three increasing axes starting at index 0. The other signs start
		// at the last index and count down.
		if(newOrientation.charAt(newOrientation.indexOf("X")+3) == '+') {
			resXIdxInc = 1;
			initResXIdx = 0;
		}
		else {
			resXIdxInc = -1;
			initResXIdx = resliceX-1;
		}
		
		if(newOrientation.charAt(newOrientation.indexOf("Y")+3) == '-') {
			resYIdxInc = 1;
			initResYIdx = 0;
		}
		else {
			resYIdxInc = -1;
			initResYIdx = resliceY-1;
		}
		
		if(newOrientation.charAt(newOrientation.indexOf("Z")+3) == '-') {
			resZIdxInc = 1;
			initResZIdx = 0;
		}
		else {
			resZIdxInc = -1;
			initResZIdx = resliceZ-1;
		}
		
		Volume workingVolume = null;
		int workingTransform = transformNum;
		// Overlay mode samples the overlay with the mix transform index and always applies data
		// scales.
		if(overlayMode){ 
			workingVolume = overlay;
			workingTransform = mix_mode_Midx;
			applyDataScales = true;
		}
		else { 
			workingVolume = volume; 
			workingTransform = transformNum;
		}
		
		ProgressBar pb = null;
		// The progress bar is optional here, unlike in the other writers; every use below checks
		// for null.
		if(pbListener != null) pb = new ProgressBar(pbListener, title);
		
		try {
			// File mode holds the header plus one volume, reused for each time point; memory mode
			// holds every time point. For example, 64x64x30 at 2 bytes needs 245760 bytes plus the
			// header per volume.
			newImageBuffer = ByteBuffer.allocateDirect(headerLen + voxelsPerVolume*(writingToMemory ? resliceT : 1)*newBytesPerVoxel);
			if(newImageIsLittleEndian) newImageBuffer.order(ByteOrder.LITTLE_ENDIAN);
			else newImageBuffer.order(ByteOrder.BIG_ENDIAN);
			
			// The relative put moves the position past the header; the voxel stores use absolute
			// indices and do not depend on it.
			if(headerArray != null) newImageBuffer.put(headerArray);
			
			// Progress advances once per z slice of each time point.
			if(pb != null) pb.init(0, 0, resliceZ*resliceT);
			
			BufferedOutputStream out = null;
			Exception exception = null;
			try {
				// In memory mode the stream stays null, and closing it in the finally block fails
				// silently.
				if(isUsingCompression() && !writingToMemory) out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(outFile)));
				else if(!writingToMemory) out = new BufferedOutputStream(new FileOutputStream(outFile));
				
				for(int t = 0; t < resliceT; t++ ){
					//voxel offset of this timepoint when the whole series is kept in memory
					int tInc = t*resliceX*resliceY*resliceZ;
					
					for(int i = 0; i < resliceZ; i++ ) { //z axis
						// The kill check runs once per output slice; a null listener is also
						// treated as a kill.
						if(listener != null && !listener.isBeingKilled()) {
							for(int j = 0; j < resliceY; j++ ) { //y axis
								for(int k = 0; k < resliceX; k++ ) { //x axis
									
									double voxelVal = 0.0;
									
									// Time points past the end of the source data are written as 0
									// rather than sampled.
									if(!variableVolumeTiming && minT + t*tIter >= numTimes) voxelVal = 0;
									else if(variableVolumeTiming && minT + t*tIter >= rTimes) voxelVal = 0;
									else {
										// World-transform sampling measures x from the world
										// origin and counts y and z backwards from it, then scales
										// by the step sizes. This path uses transformNum, while
										// the mm path uses workingTransform and enables the
										// transform only when it is not -1.
										if(isWorldTransform) voxelVal = workingVolume.getVoxelValueAtCoordinate((k + minX - worldOrigin.xInt)*xIter, 
												(worldOrigin.yInt - (j + minY))*yIter, (worldOrigin.zInt - (i+minZ))*zIter, minT + t*tIter, transformNum, useTransform, applyDataScales, interp_nearestflg, interp_linearflg, sync);
										else voxelVal =	workingVolume.getVoxelValueAtMM((k+minX)*xIter, (j+minY)*yIter, (i+minZ)*zIter, minT + t*tIter, applyDataScales, (workingTransform != -1), workingTransform, interp_nearestflg, interp_linearflg, sync);
									}
									
									// The threshold applies before any rescaling; in mix mode a
									// value zeroed here is treated as background.
									if(useThreshold){ //here we adjust data with threshold as a lower limit
										if(voxelVal < thrVal) voxelVal = 0.0;
									}
									
									if(unsign_rootflg){ //here we install signed data to unsigned bytes
										if(zero_rootflg){ //here we will maintain signed zero point in all images
											// With a type whose minimum is 0, non-positive values
											// are clamped to 0; everything else is scaled about
											// zero.
											if((voxMinN == 0.0)&&(voxelVal <= 0.0)){ //keep zero
												voxelVal = 0;
											}
											else{
											voxelVal = voxelVal*scalefct; 
											}
										}
										else{
											voxelVal = ((voxelVal-tempVoxMin)*scalefct)+voxMinN; 
										}
									}
									else if(useMix){ //here we blend the overlay into the background
												
									   double back_val = 0.0;

									   // The background is checked against numTimes only, even
									   // with variable timing.
									   if(minT + t*tIter >= numTimes) back_val = 0.0;
									   else{
											if(isWorldTransform) back_val = volume.getVoxelValueAtCoordinate((k + minX - worldOrigin.xInt)*xIter, 
												(worldOrigin.yInt - (j + minY))*yIter, (worldOrigin.zInt - (i+minZ))*zIter, minT + t*tIter, transformNum, useTransform, applyDataScales, interp_nearestflg, interp_linearflg, sync);
											else back_val =	volume.getVoxelValueAtMM((k+minX)*xIter, (j+minY)*yIter, (i+minZ)*zIter, minT + t*tIter, applyDataScales, false, mix_mode_Midx, interp_nearestflg, interp_linearflg, sync);
    								   }											
													
									   // A nonzero sample counts as overlay and is pushed above
									   // mix_M1; a zero sample shows the background instead.
									   if(voxelVal != 0.0){
										   voxelVal = (((voxelVal - thrVal)/(tmp_mix_M1))+ (mix_M1));
									   }
									   else{
										   voxelVal = back_val/tmp_mix_M0;
									   }
									}
														
									// For example, with "XYZ+--", resliceX and resliceY of 10, no
									// header and 2 bytes per voxel, k=3, j=2, i=1 gives (3 + 2*10
									// + 1*100)*2 = 246. Only memory mode adds the time-point
									// offset.
									buffIdx = headerLen + ((k*resXIdxInc + initResXIdx)*rX + (j*resYIdxInc + initResYIdx)*rY + (i*resZIdxInc + initResZIdx)*rZ + (writingToMemory ? tInc : 0))*newBytesPerVoxel;
							
									// Same rounding and narrowing as the other writers;
									// unsupported type pairs leave the slot unchanged.
									if(newBytesPerVoxel == 1 && (newDatatype == 3 || newDatatype == 2)) newImageBuffer.put(buffIdx, (byte)Math.round(voxelVal));
									else if(newBytesPerVoxel == 2 && (newDatatype == 3 || newDatatype == 2)) newImageBuffer.putShort(buffIdx, (short)Math.round(voxelVal));
									else if(newBytesPerVoxel == 4 && (newDatatype == 3 || newDatatype == 2)) newImageBuffer.putInt(buffIdx, (int)Math.round(voxelVal));
									else if(newBytesPerVoxel == 4 && newDatatype == 4) newImageBuffer.putFloat(buffIdx, (float)voxelVal);
									
								}
							}
							// The progress value counts slices across all time points, matching
							// the maximum set at init.
							if(pb != null) pb.setValue( i + t*resliceZ);
						}
						else throw new KillException();
					}
					
					// Streams the volume just built before the buffer is reused for the next time
					// point.
					if(!writingToMemory) {
						
						boolean startedOnFirstVolume = t == 0;
						// The header is written only with the first volume; later volumes skip its
						// bytes. For example, with a 100-byte header, time point 1 streams limit -
						// 100 bytes, starting at position 100.
						int buffLimit = newImageBuffer.limit() - (startedOnFirstVolume ? 0 : headerLen);

						int arrays = buffLimit/BUFFER_SIZE;
						int leftoverBytes = buffLimit%BUFFER_SIZE;
						
						newImageBuffer.rewind();
						if(!startedOnFirstVolume) newImageBuffer.position(headerLen);
						for(int a = 0; a < arrays; a++) { //Number of volume coordinate array pieces to write
							newImageBuffer.get(buffer);
							
							// Polled per chunk, so a kill can also stop a long write partway
							// through.
							if(listener.isBeingKilled()) throw new KillException();
							out.write(buffer);	
						}
						newImageBuffer.get(buffer, 0, leftoverBytes);
						out.write(buffer, 0, leftoverBytes);	
					}
				}
			}
			catch(Exception ex) { exception = ex; }
			finally {
				try { out.close(); }
				catch(Exception ex) { }
			}
			
			if(pb != null) pb.setIndeterminateMode(true);
			
			// Failures are rethrown by kind, so that the outer handlers can pick the right report.
			// A KillException is wrapped in a new one so it still matches its own handler.
			if(exception != null) {
				if(exception instanceof KillException) throw new KillException(exception);
				if(exception instanceof FileNotFoundException) throw new FileNotFoundException();
				throw new Exception(exception);
			}
			// In memory mode, the listener is told to use the returned buffer.
			listener.imageSaved(true, true, pb, overlay, writingToMemory);
		}
		catch(KillException kx) {
			System.err.println("Problem saving image!");
			System.err.println("Exception: " + kx.getMessage());
			if(Volume.PRINT_STACK_TRACES) kx.printStackTrace(System.err);
			if(pb != null) pb.setValue(pb.getMax());
		}
		catch(FileNotFoundException fx) {
			System.err.println("Problem saving image!");
			System.err.println("saveImage(): " + fx.getMessage());
			if(Volume.PRINT_STACK_TRACES) fx.printStackTrace(System.err);
			if(pb != null) pb.setValue(pb.getMax());
			// A missing or unwritable output path is reported as a failed save.
			listener.imageSaved(false, false, pb, null, writingToMemory);
		}
		catch(Exception ex) {
			System.err.println("Problem saving image!");
			System.err.println("Exception: " + ex.getMessage());
			if(Volume.PRINT_STACK_TRACES) ex.printStackTrace(System.err);
			listener.imageSaved(false, false, pb, null, writingToMemory);
		}
		
		// Returned on every path, so memory-mode callers must rely on the listener outcome to know
		// whether the contents are complete.
		return newImageBuffer;
	}
	
	/**
	 * Re-reads the image on a new thread, with the same dispatch as readFile but with the revert
	 * flag set. The ASCII, raw and concatenating readers then reuse the existing buffer when they
	 * can, and report to imageRevertedToSaved themselves. The compressed flag from the earlier
	 * read is reused, not detected again.
	 */
	public void revertToSaved(final Header header, final URI imageFile) {
		Runnable runnable = new Runnable() {
			public void run() {
				ImageDimensions imageDimensions = header.getImageDimensions();
				ImageType imageType = header.getImageType();
				boolean isASCII = imageType.isAscii();
				boolean isMosaic = header.isMosaic();
				boolean isMultiFile = header.isMultiFileFormat();
				
				if(isASCII) readASCIIFileToWorkBuffer(imageFile, imageDimensions, imageType, true);
				else if(isMosaic) {
					if(isMultiFile) readMosaicToWorkBuffer(header.getMultiImageFiles(), header.getMultiImageOffsets(), imageDimensions, imageType, header.getDCM());
					else readMosaicToWorkBuffer(imageFile, imageDimensions, imageType, header.getDCM());
					// The mosaic reader always allocates afresh and sends no callback, so its
					// result is forwarded here from mosaicReadFailed.
					listener.imageRevertedToSaved(!mosaicReadFailed);
				}
				else if(isMultiFile) concatenateToWorkBuffer(header.getMultiImageFiles(), header.getMultiImageOffsets(), imageDimensions, imageType, true);
				else copyFileToWorkBuffer(imageFile, imageDimensions, imageType, compressed, true);
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Allocates four bytes per voxel in native order. If direct memory runs out, it falls back to
	 * a heap buffer, which keeps the default big-endian order.
	 */
	public ByteBuffer makeTempBuffer(int numVoxels) {
		try {
			tempBuffer = ByteBuffer.allocateDirect(numVoxels*4); //store data as 32-bit floats
			tempBuffer.order(ByteOrder.nativeOrder());
		}
		catch(OutOfMemoryError error){ 
			tempBuffer = ByteBuffer.allocate(numVoxels*4); 
		}
		return tempBuffer;
	}
	
	/**
	 * Copies one volume's floats, starting at the given time point, from workBuffer into the start
	 * of tempBuffer. For example, time point 2 with 1000 voxels starts at byte 8000 and copies
	 * 4000 bytes as a single tail with no full chunks. Both positions are reset to 0 afterwards,
	 * and tempBuffer must hold at least bytesPerVolume bytes.
	 */
	public void copyDataToTempBuffer(int timepoint, int numVoxelsVolume) {
		int bytesPerVolume = numVoxelsVolume*4;
		int arrays = bytesPerVolume/BUFFER_SIZE;
		int leftoverBytes = bytesPerVolume%BUFFER_SIZE;
		workBuffer.position(timepoint*bytesPerVolume);
		tempBuffer.position(0);
		for(int i = 0; i < arrays; i++) {
			workBuffer.get(buffer);
			tempBuffer.put(buffer);
		}
		
		if(leftoverBytes > 0) {
			workBuffer.get(buffer, 0, leftoverBytes);
			tempBuffer.put(buffer, 0, leftoverBytes);
		}
		
		workBuffer.position(0);
		tempBuffer.position(0);
	}
	
	/**
	 * numVoxels is a byte count here; callers pass voxels*4. A buffer that is too small or missing
	 * is replaced by a new one. A larger buffer is reused by slicing off its tail, so the result's
	 * limit equals the request; for example, a limit of 1000 and a request of 600 keep bytes
	 * 400..999. A reused buffer is zero-filled and rewound; a new one comes already zeroed from
	 * allocation.
	 */
	public ByteBuffer makeWorkBuffer(File imageFile, int numVoxels) {
		if(workBuffer == null || workBuffer.limit() < numVoxels) return makeBuffer(numVoxels);
		else {
			if(workBuffer.limit() > numVoxels) {
				workBuffer.position(workBuffer.limit() - numVoxels);
				workBuffer = workBuffer.slice();
				// Native order is applied again on the slice, so the float layout matches the rest
				// of the buffer.
				workBuffer.order(ByteOrder.nativeOrder());
			}
			// The scratch array is zeroed so it can serve as the fill source below.
			for(int i = 0; i < buffer.length; i++) buffer[i] = 0;
			
			int arrays = numVoxels/BUFFER_SIZE;
			int leftoverBytes = numVoxels%BUFFER_SIZE;
			workBuffer.rewind();
			for(int i = 0; i < arrays; i++) workBuffer.put(buffer);
			workBuffer.put(buffer, 0, leftoverBytes);
			workBuffer.rewind();
			
			return workBuffer;
		}
	}
	
	/**
	 * Allocates the given byte count in native order. If direct memory runs out, it falls back to
	 * a heap buffer, which keeps the default big-endian order.
	 */
	public static ByteBuffer makeBuffer(int numVoxels) {
		ByteBuffer buff = null;
		try {
			buff = ByteBuffer.allocateDirect(numVoxels);
			buff.order(ByteOrder.nativeOrder());
		}
		catch(OutOfMemoryError error){
			buff = ByteBuffer.allocate(numVoxels);
		}
		return buff;
	}
	
	//Read volume coordinate grid data from imageFile into the current work layer
	public void readFile(Header header, URI imageFile) throws Exception{
		ImageDimensions imageDimensions = header.getImageDimensions();
		ImageType imageType = header.getImageType();
		boolean isASCII = imageType.isAscii();
		boolean isMosaic = header.isMosaic();
		boolean isMultiFile = header.isMultiFileFormat();		
		boolean isFile = Utilities.URIisFile(imageFile);
		boolean isGZIP = GZIPFile.usesGZIPFileExtension(imageFile.toString());
		// Content sniffing and the size check are done only for local file URIs.
		boolean isPossibleGZIP = isFile ? GZIPFile.isPossibleGZIPFile(new File(imageFile)) : false;
		int voxelOffset = imageDimensions.getImageOffset();
		int numBytes = imageDimensions.getCols()*imageDimensions.getRows()*imageDimensions.getSlices()*imageDimensions.getTimepoints()*imageType.getNumBytesPerVoxel() + voxelOffset;
		boolean fileSizeOK = true;
		
		if(isFile && imageFile != null) fileSizeOK = (new File(imageFile).length() == numBytes);
		if(isGZIP || (isPossibleGZIP && !fileSizeOK)) compressed = true;

		if(isASCII) readASCIIFileToWorkBuffer(imageFile, imageDimensions, imageType, false);
		else if(isMosaic) {
			if(isMultiFile) readMosaicToWorkBuffer(header.getMultiImageFiles(), header.getMultiImageOffsets(), imageDimensions, imageType, header.getDCM());
			else readMosaicToWorkBuffer(imageFile, imageDimensions, imageType, header.getDCM());
		}
		else if(isMultiFile) concatenateToWorkBuffer(header.getMultiImageFiles(), header.getMultiImageOffsets(), imageDimensions, imageType, false);
		else copyFileToWorkBuffer(imageFile, imageDimensions, imageType, compressed, false);
	}	
	
	/**
	 * Streams the file, optionally through gzip, decodes each voxel in the ImageType's byte order,
	 * masks integer types with the type's bit mask, and appends floats to workBuffer. At most
	 * numVoxels values are stored, so extra trailing bytes are ignored. An unreadable local file
	 * leaves the zeroed buffer in place and still counts as a completed read.
	 */
	public void copyFileToWorkBuffer(URI imageFile, ImageDimensions imageDimensions, ImageType imageType, boolean isUsingCompression, boolean isRevertOperation) {
		BufferedInputStream in = null;
		int voxelBytes = imageType.getNumBytesPerVoxel();
		int voxelType = imageType.getByteType();
		int numVoxels = imageDimensions.getNumVoxels();
		long mask = imageType.createBitMask();
		// Non-file URIs are assumed readable and left for the stream to fail on.
		boolean fileReadable = Utilities.URIisFile(imageFile) ? ( new File(imageFile).exists() && new File(imageFile).canRead() ? true : false ) : true;
		// Rounds the chunk down to whole voxels; 3-byte voxels give 4095, and widths of 1, 2, 4
		// and 8 give 4096.
		int bufferReadLimit = 4096/voxelBytes * voxelBytes; //Buffer size needs to be a multiple of the bytes-per-voxel
		
		try {		
			// A revert with a readable file overwrites the existing buffer from the start;
			// otherwise a fresh zeroed buffer of four bytes per voxel is made.
			if(isRevertOperation && fileReadable) workBuffer.rewind();
			else workBuffer = makeWorkBuffer(null, imageDimensions.getNumVoxels()*4);
			
			if(fileReadable) {
				in = Utilities.getInputStream(imageFile, isUsingCompression);

				long offset = imageDimensions.getImageOffset();
				// skip() may skip fewer bytes than asked, so it is repeated until the whole header
				// offset has been consumed.
				for(long skipped = in.skip(offset); skipped < offset; skipped += in.skip(offset - skipped));
				
				// byteBuff wraps the scratch array, so its absolute gets decode the bytes just
				// read into it.
				ByteBuffer byteBuff = ByteBuffer.wrap(buffer);
				if(imageType.isLittleEndian()) byteBuff.order(ByteOrder.LITTLE_ENDIAN);
				else byteBuff.order(ByteOrder.BIG_ENDIAN);

				if(isRevertOperation) { if(workBuffer != null) workBuffer.rewind(); }
				else workBuffer.rewind();
				
				int bytesRead = in.read(buffer, 0, bufferReadLimit);
				int a = bytesRead/voxelBytes;
				int bytesRemainder = bytesRead%voxelBytes;
				int voxelCount = 0;
				
				// Single bytes are sign-extended before masking, so the type's mask sets the final
				// range; for example, a mask of 0xFF turns the byte -16 into 240.
				if(voxelBytes == 1 && (voxelType == 3 || voxelType == 2)) {
					while(bytesRead != -1) {	
						if(listener.isBeingKilled()) throw new KillException();
						
						for(int i = 0; i < a && voxelCount < numVoxels; i++, voxelCount++) {
							workBuffer.putFloat( (float) (buffer[i*voxelBytes]&mask));
						}
						
						// With 1-byte voxels every byte read is a whole voxel, so the full array
						// is refilled with no carry.
						bytesRead = in.read(buffer);
						a = bytesRead/voxelBytes;
					}
				}
				else if(voxelBytes == 2 && (voxelType == 3 || voxelType == 2)) {
					while(bytesRead != -1) {
						if(listener.isBeingKilled()) throw new KillException();
						
						for(int i = 0; i < a && voxelCount < numVoxels; i++, voxelCount++) {
							workBuffer.putFloat( (float) (byteBuff.getShort(i*voxelBytes)&mask));
						}
						
						// A partial voxel at the chunk's end is moved to the front and the next
						// read appends after it. For example, with 2-byte voxels, a 4095-byte read
						// yields 2047 voxels; byte 4094 moves to index 0 and the next read starts
						// at offset 1.
						if(bytesRemainder > 0) {
							for(int i = a*voxelBytes, j = 0; j < bytesRemainder; j++) buffer[j] = buffer[i+j];
						}
						bytesRead = in.read(buffer, bytesRemainder, bufferReadLimit - bytesRemainder);
						// The carried bytes count toward the next chunk's voxel count; a read of
						// -1 ends the loop before the counts are used.
						a = (bytesRead+bytesRemainder)/voxelBytes;
						bytesRemainder = (bytesRead+bytesRemainder)%voxelBytes;
					}
				}
				else if(voxelBytes == 4 && (voxelType == 3 || voxelType == 2)) {
					while(bytesRead != -1) {
						if(listener.isBeingKilled()) throw new KillException();
						
						for(int i = 0; i < a && voxelCount < numVoxels; i++, voxelCount++) {
							workBuffer.putFloat( (float) (byteBuff.getInt(i*voxelBytes)&mask));
						}
						
						if(bytesRemainder > 0) {
							for(int i = a*voxelBytes, j = 0; j < bytesRemainder; j++) buffer[j] = buffer[i+j];
						}
						bytesRead = in.read(buffer, bytesRemainder, bufferReadLimit - bytesRemainder);
						a = (bytesRead+bytesRemainder)/voxelBytes;
						bytesRemainder = (bytesRead+bytesRemainder)%voxelBytes;
					}
				}
				else if(voxelBytes == 4 && voxelType == 4) {
					while(bytesRead != -1) {
						if(listener.isBeingKilled()) throw new KillException();
						
						for(int i = 0; i < a && voxelCount < numVoxels; i++, voxelCount++) {
							workBuffer.putFloat( (float) (byteBuff.getFloat(i*voxelBytes)));
						}
						
						if(bytesRemainder > 0) {
							for(int i = a*voxelBytes, j = 0; j < bytesRemainder; j++) buffer[j] = buffer[i+j];
						}
						bytesRead = in.read(buffer, bytesRemainder, bufferReadLimit - bytesRemainder);
						a = (bytesRead+bytesRemainder)/voxelBytes;
						bytesRemainder = (bytesRead+bytesRemainder)%voxelBytes;
					}
				}
				else if(voxelBytes == 8 && (voxelType == 3 || voxelType == 2)) {
					while(bytesRead != -1) {
						if(listener.isBeingKilled()) throw new KillException();
						
						for(int i = 0; i < a && voxelCount < numVoxels; i++, voxelCount++) {
							workBuffer.putFloat( (float) (byteBuff.getLong(i*voxelBytes)&mask));
						}
						
						if(bytesRemainder > 0) {
							for(int i = a*voxelBytes, j = 0; j < bytesRemainder; j++) buffer[j] = buffer[i+j];
						}
						bytesRead = in.read(buffer, bytesRemainder, bufferReadLimit - bytesRemainder);
						a = (bytesRead+bytesRemainder)/voxelBytes;
						bytesRemainder = (bytesRead+bytesRemainder)%voxelBytes;
					}
				}
				else if(voxelBytes == 8 && voxelType == 4) {
					while(bytesRead != -1) {
						if(listener.isBeingKilled()) throw new KillException();
						
						for(int i = 0; i < a && voxelCount < numVoxels; i++, voxelCount++) {
							workBuffer.putFloat( (float) (byteBuff.getDouble(i*voxelBytes)));
						}
						
						if(bytesRemainder > 0) {
							for(int i = a*voxelBytes, j = 0; j < bytesRemainder; j++) buffer[j] = buffer[i+j];
						}
						bytesRead = in.read(buffer, bytesRemainder, bufferReadLimit - bytesRemainder);
						a = (bytesRead+bytesRemainder)/voxelBytes;
						bytesRemainder = (bytesRead+bytesRemainder)%voxelBytes;
					}
				}
				else if(voxelBytes == 3 && voxelType == 6) {
					while(bytesRead != -1) {
						if(listener.isBeingKilled()) throw new KillException();
						
						for(int i = 0; i < a && voxelCount < numVoxels; i++, voxelCount++) {
							// Type 6 packs three bytes into one value with the first byte lowest,
							// whatever the image's endianness flag says; each read restarts at
							// index 0 with no carry.
							workBuffer.putFloat( (float) ((buffer[i*3]&0xFF) + ((buffer[i*3+1]&0xFF)<<8) + ((buffer[i*3+2]&0xFF)<<16)));
						}
						
						bytesRead = in.read(buffer, 0, bufferReadLimit);
						a = bytesRead/voxelBytes;
					}
				}
			}
			// On revert, success is reported only after every voxel has been decoded.
			if(isRevertOperation) listener.imageRevertedToSaved(true);
		}
		catch(Exception ex) {
			System.err.println("copyFileToWorkBuffer(): " + ex.getMessage());
			ex.printStackTrace();
			if(isRevertOperation) listener.imageRevertedToSaved(false);
			else throw new RuntimeException(ex);
		}
		finally { try { in.close(); } catch(Exception e) {} }
	}
	
	/**
	 * Reads one slice from each file, after skipping that file's own offset, and appends the
	 * slices in array order as floats. A file that is missing or unreadable contributes a zero
	 * slice, so the slices after it stay in place. The first error stops the loop and leaves the
	 * rest of the buffer as it was.
	 */
	public void concatenateToWorkBuffer(URI[] imageFiles, int[] imageOffsets, ImageDimensions imageDimensions, ImageType imageType, boolean isRevertOperation) {
		int voxelsPerSlice = imageDimensions.getNumVoxelsSlice();
		int voxels = imageDimensions.getNumVoxels();
		int bytesPerSlice = voxelsPerSlice*imageType.getNumBytesPerVoxel();
		int voxelBytes = imageType.getNumBytesPerVoxel();
		int voxelType = imageType.getByteType();
		long mask = imageType.createBitMask();
		boolean failed = false;
		
		// Rejects sizes whose byte counts overflow int; for example, 50000x50000 voxels needs 10
		// billion float bytes.
		if(voxels < 0 || voxelsPerSlice < 0 || (long) voxels*4 > Integer.MAX_VALUE || (long) voxelsPerSlice*voxelBytes > Integer.MAX_VALUE) {
			System.err.println("concatenateToWorkBuffer() : invalid image dimensions");
			if(isRevertOperation) listener.imageRevertedToSaved(false);
			return;
		}
		
		// A revert keeps the existing buffer and rewinds it, so the slices overwrite the old data
		// from the start.
		if(!isRevertOperation) workBuffer = makeWorkBuffer(null, voxels*4);
		else workBuffer.rewind();

		// Holds exactly one encoded slice; the loop below fills it completely before decoding.
		byte[] a = new byte[bytesPerSlice];
		ByteBuffer byteBuff = ByteBuffer.wrap(a);
		if(imageType.isLittleEndian()) byteBuff.order(ByteOrder.LITTLE_ENDIAN);
		else byteBuff.order(ByteOrder.BIG_ENDIAN);
		
		for(int i = 0; i < imageFiles.length; i++) {
			BufferedInputStream in = null;
			try {
				if(listener.isBeingKilled()) throw new KillException();
				
				URI uri = imageFiles[i];
				boolean f = Utilities.exists(uri) && Utilities.canRead(uri);
				
				if(f) {
					in = Utilities.getInputStream(uri, false);					
					long offset = imageOffsets[i];
					
					for(long skipped = in.skip(offset); skipped < offset; skipped += in.skip(offset - skipped));
	
					int bytesRead = 0;
					
					// read() can return fewer bytes than asked, so it loops until the slice is
					// full; an early end of stream fails this file and stops the loop.
					while(bytesRead < bytesPerSlice) {
						int n = in.read(a, bytesRead, bytesPerSlice - bytesRead);
						if(n == -1) throw new EOFException();
						bytesRead += n;
					}
					
					if(voxelBytes == 1 && (voxelType == 3 || voxelType == 2)) {
						for(int j = 0; j < voxelsPerSlice; j++) workBuffer.putFloat((float) (byteBuff.get(j*voxelBytes)&mask));
					}
					else if(voxelBytes == 2 && (voxelType == 3 || voxelType == 2)) {
						for(int j = 0; j < voxelsPerSlice; j++) workBuffer.putFloat((float) (byteBuff.getShort(j*voxelBytes)&mask));
					}
					else if(voxelBytes == 4 && (voxelType == 3 || voxelType == 2)) {
						for(int j = 0; j < voxelsPerSlice; j++) workBuffer.putFloat((float) (byteBuff.getInt(j*voxelBytes)&mask));
					}
					else if(voxelBytes == 4 && voxelType == 4) {
						for(int j = 0; j < voxelsPerSlice; j++) workBuffer.putFloat((float) (byteBuff.getFloat(j*voxelBytes)));
					}
				}
				else {
					for(int j = 0; j < voxelsPerSlice; j++) workBuffer.putFloat(0.0f);
				}
			}
			catch(Exception ex) {
				System.err.println("concatenateToWorkBuffer() : " + ex.getMessage());
				failed = true;
				break;
			}
			finally { try { in.close(); } catch(Exception e) {} }
		}
		// Only a revert reports an outcome; a normal read with a failure only logs it.
		if(isRevertOperation) listener.imageRevertedToSaved(!failed);
	}

	/**
	 * Treats a single file as a one-element list, read at the image offset from the dimensions.
	 */
	public void readMosaicToWorkBuffer(URI imageFile, ImageDimensions imageDimensions, ImageType imageType, DCM dcm) {
		URI[] imageFiles = {imageFile};
		int offset = imageDimensions.getImageOffset();
		int[] imageOffset = {offset};
		readMosaicToWorkBuffer(imageFiles, imageOffset, imageDimensions, imageType, dcm);
	}
	
	/**
	 * Each file holds a single volume laid out as a grid of mosaicRows by mosaicCols tiles inside
	 * a mosaicWidth by mosaicHeight frame. Each tile is one slice. The tiles are unpacked in
	 * slice, row and column order into floats appended to a freshly zeroed workBuffer. The outcome
	 * is left in mosaicReadFailed instead of being sent to the listener.
	 */
	public void readMosaicToWorkBuffer(URI[] imageFiles, int[] imageOffsets, ImageDimensions imageDimensions, ImageType imageType, DCM dcm) {
		mosaicReadFailed = false;
		int voxelsPerVolume = imageDimensions.getNumVoxelsVolume();
		int voxels = imageDimensions.getNumVoxels();
		// The whole frame is read at once, including tiles beyond the slice count.
		int bytesPerVolume = dcm.getMosaicWidth()*dcm.getMosaicHeight()*imageType.getNumBytesPerVoxel();
		int voxelBytes = imageType.getNumBytesPerVoxel();
		int voxelType = imageType.getByteType();
		long mask = imageType.createBitMask();
		int numSlices = imageDimensions.getSlices();
		int numRows = imageDimensions.getRows();
		int numCols = imageDimensions.getCols();
		int mosaicWidth = dcm.getMosaicWidth();
		int mosaicHeight = dcm.getMosaicHeight();
		int mosaicRows = dcm.getMosaicRows();
		int mosaicCols = dcm.getMosaicCols();
		
		// Zero tile counts would make the divisions below fail, and the size checks keep the byte
		// counts within int range.
		if(mosaicRows <= 0 || mosaicCols <= 0 || mosaicWidth < 0 || mosaicHeight < 0 || voxels < 0 || voxelsPerVolume < 0 
				|| (long) voxels*4 > Integer.MAX_VALUE || (long) voxelsPerVolume*voxelBytes > Integer.MAX_VALUE) {
			System.err.println("readMosaicToWorkBuffer() : invalid image dimensions");
			mosaicReadFailed = true;
			return;
		}
		
		// Tile size in pixels; for example, a 384-pixel-wide frame with 6 tile columns gives
		// 64-pixel tiles.
		int yRange = mosaicHeight/mosaicRows;
		int xRange = mosaicWidth/mosaicCols;
		
		workBuffer = makeWorkBuffer(null, voxels*4);

		byte[] a = new byte[bytesPerVolume];
		ByteBuffer byteBuff = ByteBuffer.wrap(a);
		if(imageType.isLittleEndian()) byteBuff.order(ByteOrder.LITTLE_ENDIAN);
		else byteBuff.order(ByteOrder.BIG_ENDIAN);
		
		for(int i = 0; i < imageFiles.length; i++) {
			BufferedInputStream in = null;
			try {
				if(listener.isBeingKilled()) throw new KillException();
				
				URI uri = imageFiles[i];
				boolean f = Utilities.exists(uri) && Utilities.canRead(uri);
				
				if(f) {
					in = Utilities.getInputStream(uri, false);					
					long offset = imageOffsets[i];
					
					for(long skipped = in.skip(offset); skipped < offset; skipped += in.skip(offset - skipped));
	
					int bytesRead = 0;
					while(bytesRead < a.length) {
						int n = in.read(a, bytesRead, a.length - bytesRead);
						if(n == -1) throw new EOFException();
						bytesRead += n;
					}
					
					if(voxelBytes == 1 && (voxelType == 3 || voxelType == 2)) {
						for(int j = 0; j < numSlices; j++) {
							for(int k = 0; k < numRows; k++) {
								for(int l = 0; l < numCols; l++) {
									workBuffer.putFloat((float) (byteBuff.get(getMosaicOffset(mosaicCols, xRange, yRange, mosaicWidth, l, k, j)*voxelBytes)&mask));
								}
							}
						}
					}
					else if(voxelBytes == 2 && (voxelType == 3 || voxelType == 2)) {
						for(int j = 0; j < numSlices; j++) {
							for(int k = 0; k < numRows; k++) {
								for(int l = 0; l < numCols; l++) {
									workBuffer.putFloat((float) (byteBuff.getShort(getMosaicOffset(mosaicCols, xRange, yRange, mosaicWidth, l, k, j)*voxelBytes)&mask));
								}
							}
						}
					}
					else if(voxelBytes == 4 && (voxelType == 3 || voxelType == 2)) {
						for(int j = 0; j < numSlices; j++) {
							for(int k = 0; k < numRows; k++) {
								for(int l = 0; l < numCols; l++) {
									workBuffer.putFloat((float) (byteBuff.getInt(getMosaicOffset(mosaicCols, xRange, yRange, mosaicWidth, l, k, j)*voxelBytes)&mask));
								}
							}
						}
					}
					else if(voxelBytes == 4 && voxelType == 4) {
						for(int j = 0; j < numSlices; j++) {
							for(int k = 0; k < numRows; k++) {
								for(int l = 0; l < numCols; l++) {
									workBuffer.putFloat((float) (byteBuff.getFloat(getMosaicOffset(mosaicCols, xRange, yRange, mosaicWidth, l, k, j)*voxelBytes)));
								}
							}
						}
					}
				}
				else {
					// An unreadable file yields one zero volume, so the volumes after it keep
					// their positions.
					for(int j = 0; j < numSlices; j++) {
						for(int k = 0; k < numRows; k++) {
							for(int l = 0; l < numCols; l++) {
								workBuffer.putFloat(0.0f);
							}
						}
					}
				}
			}
			catch(Exception ex) {
				System.err.println("concatenateToWorkBuffer() : " + ex.getMessage());
				mosaicReadFailed = true;
				break;
			}
			finally { try { in.close(); } catch(Exception e) {} }
		}
	}
	
	/**
	 * Maps column, row and slice to a pixel index in the frame: slice%mosaicCols picks the tile
	 * column and slice/mosaicCols picks the tile row. For example, with 6 tile columns, 64-pixel
	 * tiles and a 384-pixel-wide frame, slice 8, row 2, column 5 gives 5 + 64*2 + 384*(64*1 + 2) =
	 * 25477. Callers multiply by bytes per voxel.
	 */
	private int getMosaicOffset(int mosaicCols, int xRange, int yRange, int mosaicWidth, int col, int row, int slice) {
		return col + xRange*(slice%mosaicCols) + mosaicWidth*(yRange*(slice/mosaicCols) + row);
	}
	
	/**
	 * Parses whitespace-separated numbers as floats into workBuffer, up to numVoxels of them.
	 * Because a read can cut a number in two, the last token of each chunk is held back and
	 * prefixed to the next chunk's text. Values are stored only when a following token proves the
	 * pending one is complete.
	 */
	public void readASCIIFileToWorkBuffer(URI imageFile, ImageDimensions imageDimensions, ImageType imageType, boolean isRevertOperation) {
		BufferedInputStream in = null;
		int voxels = imageDimensions.getNumVoxels();
		int currentVoxel = 0;
		
		try {
			boolean fileExists = Utilities.exists(imageFile) && Utilities.canRead(imageFile);
			// A revert overwrites the existing buffer in place; otherwise a fresh zeroed buffer is
			// made, and a missing file leaves it zeroed.
			if(isRevertOperation && fileExists) workBuffer.rewind();
			else workBuffer = makeWorkBuffer(null, imageDimensions.getNumVoxels()*4);
			
			if(fileExists) {
				in = Utilities.getInputStream(imageFile, false);
				long offset = imageDimensions.getImageOffset();

				for(long skipped = in.skip(offset); skipped < offset; skipped += in.skip(offset - skipped));
				
				StringTokenizer tok;
				String token = "";
				int bytesRead = in.read(buffer);
				
				while(bytesRead != -1 && currentVoxel < voxels) {
					// The held-back token is joined to the new text, so a number split across two
					// reads becomes one token again.
					tok = new StringTokenizer(token + new String(buffer, 0, bytesRead));
					token = tok.nextToken();
					
					while(tok.hasMoreTokens() && currentVoxel < voxels) {
						workBuffer.putFloat(Float.parseFloat(token));
						currentVoxel++;
						token = tok.nextToken();
					}
					bytesRead = in.read(buffer);
				}
				
				// At end of input the last held-back token is still unstored, so it is written
				// here if room remains.
				if(currentVoxel < voxels) {
					if(isRevertOperation) {
						float f = Float.parseFloat(token);
						workBuffer.putFloat(f);
					}
					else workBuffer.putFloat(Float.parseFloat(token));
				}
			}
			// Exceptions are only logged; a normal read does not report any failure.
			if(isRevertOperation) listener.imageRevertedToSaved(true);
		}
		catch(Exception ex) {
			System.err.println(ex.getMessage());
			if(isRevertOperation) listener.imageRevertedToSaved(false);
		}
		finally { try { in.close(); } catch(Exception e) {} }
	}
	
	/**
	 * Resamples slices with uneven spacing onto newZNum slices at the smallest spacing. Each
	 * source slice j covers sliceIncrements[j] output slices, and fractional edges are blended
	 * with the next slice. Per-slice scale slopes and intercepts are applied during the copy, so
	 * afterwards the global scale is set to 1 and 0, and the dimensions and slice thickness are
	 * updated. For example, increments {1.5, 1.5} give output slices s0, 0.5*s0 + 0.5*s1 and
	 * 0.5*s1.
	 */
	public void fixVariableSpacing(ImageDimensions imageDimensions, VoxelDimensions voxelDimensions, ImageRange imageRange, float[] startingSliceLocations, float[] sliceIncrements) {
		int newZNum = Header.calculateNumSlicesForVariableSpacing(startingSliceLocations, imageDimensions.getSlices());
		double zs = Header.getSmallestSliceSpacing(startingSliceLocations);
		int voxelsPerVolume = imageDimensions.getNumVoxelsVolume();
		int timepoints = imageDimensions.getTimepoints();
		int voxelsPerSlice = imageDimensions.getNumVoxelsSlice();
		float[] dataScaleSlopes = imageRange.getDataScaleSlopes();
		float[] dataScaleIntercepts = imageRange.getDataScaleIntercepts();
		
		//store data of original image in a buffer in memory
		makeTempBuffer(voxelsPerVolume*timepoints);
		// Passing time point 0 with the full series count copies every time point at once.
		copyDataToTempBuffer(0, voxelsPerVolume*timepoints);

		workBuffer = makeWorkBuffer(null, newZNum*voxelsPerSlice*timepoints*4); 
		
		// Accumulation below adds into the output, so it must start from zero; clearBuffer also
		// needs tempBuffer to exist, which it does at this point.
		clearBuffer(workBuffer); //zero out the buffer
		
		tempBuffer.position(0);
		workBuffer.position(0);
		
		for(int i = 0; i < timepoints; i++) {
			float spillValue = 0;
			int currentSlice = 0;
			
			for(int j = 0; j < sliceIncrements.length; j++) {
				//Get the number of repeats for this slice
				int repeats = (int) Math.ceil(sliceIncrements[j]); 
				//Check if the slice was repeated an integer number of times.
				//0.0 means yes, anything > 0.0 means no, and the number suggests how far off it is.
				float leftOver = sliceIncrements[j] - ((int) sliceIncrements[j]); 
				// Source voxel offset of slice j in time point i.
				int currentData = j*voxelsPerSlice + i*voxelsPerVolume;

				for(int k = 0; k < repeats; k++) {
					float multiplier = 1;
					
					//First repeat shares its output slice with the fraction left over from the previous slice
					if(k == 0 && spillValue != 0) {
						// A spill from the previous slice means this repeat lands on that slice's
						// last, partly filled output slice, so the index steps back one and only
						// the remaining fraction is added.
						multiplier = 1 - spillValue;
						currentSlice--;
					}

					//Last repeat only covers the fractional part
					else if(k == repeats - 1 && leftOver != 0) multiplier = leftOver;
					
					// Output voxel offset; each time point spans newZNum slices.
					int currentPosition = currentSlice*voxelsPerSlice + i*newZNum*voxelsPerSlice;
					for(int m = 0; m < voxelsPerSlice; m++) {
						// Scales are indexed per slice per time point, so both arrays need at
						// least sliceIncrements.length times timepoints entries.
						float f = ((tempBuffer.getFloat((currentData + m)*4))*dataScaleSlopes[j + sliceIncrements.length*i] + dataScaleIntercepts[j + sliceIncrements.length*i])*multiplier;
						int p = (currentPosition + m)*4;
						float g = workBuffer.getFloat(p);
						// Absolute get and put add into the slice without moving either buffer's
						// position.
						workBuffer.putFloat(p, g + f);
					}
					currentSlice++;
				}
				spillValue = leftOver;
			}
		}
		
		tempBuffer.clear();
		tempBuffer = null;
		
		//Change image dimensions to new number of slices
		ImageDimensions newDims = new ImageDimensions(imageDimensions.getCols(), imageDimensions.getRows(), newZNum, imageDimensions.getTimepoints());
		newDims.setImageOffset(imageDimensions.getImageOffset());
		// The new slice count goes into the caller's dimensions object, so getSlices() below
		// already returns newZNum.
		imageDimensions.setValues(newDims, false);
		
		//Change voxel dimensions to revised slice size
		VoxelDimensions newVoxelDims = new VoxelDimensions(voxelDimensions.getColSize(false), voxelDimensions.getRowSize(false), Math.signum(voxelDimensions.getSliceThickness(false))*zs, voxelDimensions.getTR());
		newVoxelDims.setTE1(voxelDimensions.getTE1());
		newVoxelDims.setTE2(voxelDimensions.getTE2());
		newVoxelDims.setSpatialUnit(voxelDimensions.getSpatialUnit());
		newVoxelDims.setTemporalUnit(voxelDimensions.getTemporalUnit());
		voxelDimensions.setValues(newVoxelDims, false);
		
		//Change data scales on image range 
		imageRange.setGlobalDataScaleSlope(imageDimensions.getSlices()*imageDimensions.getTimepoints(), 1.0f);
		imageRange.setGlobalDataScaleIntercept(imageDimensions.getSlices()*imageDimensions.getTimepoints(), 0.0f);
	}
	
	/**
	 * Zero-fills any given buffer up to its limit, using the scratch array as the source; the
	 * parameter hides that field, hence this.buffer. It also rewinds both workBuffer and
	 * tempBuffer, so both must be non-null when it is called.
	 */
	public void clearBuffer(ByteBuffer buffer) {
		int limit = buffer.limit();
		int arrays = limit/BUFFER_SIZE;
		int leftoverBytes = limit%BUFFER_SIZE;
		buffer.position(0);
		for(int i = 0; i < this.buffer.length; i++) this.buffer[i] = 0; //zero out the buffer
		for(int m = 0; m < arrays; m++) buffer.put(this.buffer);
		if(leftoverBytes > 0) buffer.put(this.buffer, 0, leftoverBytes);
		workBuffer.position(0);
		tempBuffer.position(0);
	}
	
	/**
	 * Thrown when the listener reports a kill. getMessage prefixes "Process killed! " to the
	 * parent message, which is the string "null" for the no-argument form and the cause's toString
	 * for the wrapping form.
	 */
	class KillException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public KillException() { super(); }
		public KillException(Exception ex) { super(ex); }
		public String getMessage() { return "Process killed! " + super.getMessage(); }
	}
}
