/*
 * Loads image voxel data from raw, gzip-compressed, ASCII, one-slice-per-file and mosaic sources
 * into one float buffer per timepoint (workBuffers). It also writes voxel values back to disk in
 * the image's own byte width, type and byte order. Reads turn each stored value into a float;
 * writes take values from a VoxelValue or by resampling a Volume, pack them in the ImageType's
 * byte order and stream them through the shared 4096-byte scratch array. Several public entry
 * points start a worker thread and report back only through the ImageUser listener (imageSaved,
 * imageRevertedToSaved, volumeDataLoaded) and a ProgressBar, so both should be set before those
 * calls. The compressed flag, set by readFile or setCompression, picks plain or GZIP streams for
 * the raw single-file read and for writes.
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
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

/**
 * Class to read in image files into a FloatBuffer and create a new image when
 * transforms are applied.
 */
public class Image {

// data members
    // holds the image data
    private ByteBuffer[] workBuffers;

    // working buffer used for processing
    private ByteBuffer tempBuffer;

    // scratch buffer for chunked reads and writes
    private byte[] buffer = new byte[BUFFER_SIZE];

    // image user - responsible for taking action when image is read, written,
    // or reverted to save
    private ImageUser listener;
    /**
     * Receives progress from every ProgressBar this class creates; only the resampling
     * doWriteWorkBufferToFile checks it for null and then runs without a bar, while the other
     * writers build their bar from it as is.
     */
    private ProgressBarListener pbListener;

    // indicates whether the files are currently compressed
    private boolean compressed;

    // indicates if background reading is being used.  if set to true, the
    // default implementation is to call volumeDataLoaded() after each
    // timepoint is read if used while reading in background files.
    private boolean backgroundLoading;

// static members
    // the buffer size
    private static final int BUFFER_SIZE = 4096;

    /**
     * Drops the references to the voxel buffers, the temp buffer and both listeners so they can be
     * collected; compressed and backgroundLoading keep their values, and any call that reads
     * workBuffers afterwards needs new buffers first.
     */
    public void clear() {
        workBuffers=null;
        tempBuffer=null;
        listener=null;
        pbListener=null;
    }

///////////////////////
// registration code //
///////////////////////

    // reference to the object listening to the progress bar of this
    // image.
    public void setProgressBarListener(ProgressBarListener aListener) {
        pbListener = aListener;
    }

    // reference to the object listening to changes to a volume made by this
    // Image
    public void setUser(ImageUser aListener) {
        // Several read, write and kill-check paths call this listener without a null check, so it
        // should be set before reading or writing.
        listener = aListener;
    }

//////////////////////////
// get/one-line modifiers //
//////////////////////////

    protected ByteBuffer[] getWorkBuffers() {
        // Returns the live array, not a copy, so changes to its buffers or their positions are
        // seen by this Image.
        return workBuffers;
    }

    public boolean isUsingCompression() {
        return compressed;
    }
    
    /**
     * Changes which stream kind later raw reads and writes use; readFile may also set it to true
     * from the file name or length.
     */
    public void setCompression(boolean bool) {
    	compressed=bool;
    }

    public boolean hasTempBuffer() {
        return tempBuffer!=null;
    }

    public ByteBuffer getTempBuffer() {
        return tempBuffer;
    }

    public void setBuffer(ByteBuffer aBuffer) {
        // Wraps one buffer as a single-timepoint array, replacing any earlier buffers; later code
        // indexes workBuffers by timepoint, so index 0 is then the only valid one.
        workBuffers = new ByteBuffer[1];
        workBuffers[0] = aBuffer;
    }

    public void setBuffers(ByteBuffer[] buffers) {
        // The array is stored as given; each element is expected to hold one timepoint of 4-byte
        // floats, the layout the readers produce.
        workBuffers = buffers;
    }

    /**
     * used when writing a temp file.  the raw voxel values are converted to
     * the image type and written to the specified file.
     */
    public void writeDataToFile(File outFile, VoxelValue vv, Orientation or, ImageDimensions id, ImageType it, byte [] headerArray) throws Exception {
    	// Converts the whole time series to the ImageType in memory first, then streams header
    	// plus data in one pass. Types 2 and 3 are written as rounded integers and type 4 as
    	// float.
    	int numVoxels       =(int)id.getNumVoxelsTimeseries();
    	int numBytes        =it.getNumBytesPerVoxel();
    	int numType         =it.getByteType();
		// allocateDirect returns zeroed memory, so voxels of a width/type pair not matched below
		// stay zero.
		ByteBuffer newBuffer=ByteBuffer.allocateDirect(numVoxels*numBytes);
    	Exception exception=null;
        
        // The order must be set before the puts, because putShort, putInt and putFloat encode with
        // the buffer's current order.
        if (it.isLittleEndian())
            newBuffer.order(ByteOrder.LITTLE_ENDIAN);
        else
            newBuffer.order(ByteOrder.BIG_ENDIAN);

	    // if unsigned byte or char, write byte
    	if (numBytes==1&&(numType==3||numType==2)) {
		    // Absolute puts at ctr*numBytes leave the position at 0; values are rounded and then
		    // narrowed, so 300.6 rounds to 301 and keeps only its low 8 bits, 45, as a byte.
		    for (int ctr=0; ctr<numVoxels; ctr++)
		        newBuffer.put(ctr, (byte)(int)Math.round(vv.getRawValueForOffset(ctr)));
	    }

	    // if unsigned short or short, write short
    	else if (numBytes==2&&(numType==3||numType==2)) {
		    for (int ctr=0; ctr<numVoxels; ctr++)
				newBuffer.putShort(ctr*2, (short)(int)Math.round(vv.getRawValueForOffset(ctr)));
	    }

	    // if unsigned int or int, write int
    	else if (numBytes==4&&(numType==3||numType==2)) {
		    for (int ctr=0; ctr<numVoxels; ctr++)
				newBuffer.putInt(ctr*4, (int)Math.round(vv.getRawValueForOffset(ctr)));
	    }

		// if float, write float
    	else if (numBytes==4&&numType==4) {
		    for (int ctr=0; ctr<numVoxels; ctr++)
		        newBuffer.putFloat(ctr*4, (float)vv.getRawValueForOffset(ctr));
	    }

	    BufferedOutputStream output=null;
	    

        // The stream is opened inside the try so a failed open still reaches the finally block,
        // and the error is rethrown after it.
        try {
			// get the output stream
			if (compressed)
				output=new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(outFile)));
			else
				output=new BufferedOutputStream(new FileOutputStream(outFile));

	    	// determine the number of times to iterate writing
	        // and number of leftover bytes
	        int bufferSize=newBuffer.limit();
	        // Example: 10000 voxels of 2 bytes give a limit of 20000, so 4 full 4096-byte chunks
	        // (16384 bytes) and a remainder of 3616 bytes.
	        int numIterations=bufferSize/BUFFER_SIZE;
	        int numRemainder=bufferSize%BUFFER_SIZE;
	        
	        // The header goes first so voxel data starts right after it; with a null header the
	        // file holds voxels only.
	        if (headerArray!=null)
	            output.write(headerArray);

			// Resets the position for the relative bulk gets below; the absolute puts above never
			// moved it.
			newBuffer.rewind();      // start from beginning
			for (int ctr=0; ctr<numIterations; ctr++) {
				newBuffer.get(buffer);
				output.write(buffer);                  	// write the entire buffer
			}

			if (numRemainder>0) {	// write the remainder
				newBuffer.get(buffer, 0, numRemainder);
				output.write(buffer, 0, numRemainder);
			}
        } catch (Exception ex) {
        	exception=ex;
        } finally {
        	// Closing flushes the buffered stream and, when compressed, finishes the GZIP output;
        	// a failure here is swallowed so the first error is the one reported.
        	try { output.close(); }
        	catch (Exception ex) { }
        }
        
        // Any failure during open or write is wrapped in a plain Exception and rethrown only after
        // the stream is closed.
        if (exception!=null)
        	throw new Exception(exception);
    }

    // writes the workBuffer into a file with the given file name and
    // header array.
    public void writeWorkBufferToFile(final File outFile,
                                      final VoxelValue voxelValue,
                                      final ImageDimensions id, final ImageType it,
                                      final byte [] headerArray, final boolean imageIsDirty) {

		// Runs the write on a new thread and returns at once; the outcome arrives only through
		// listener.imageSaved, and compressed is read when the thread runs, not at call time.
		Thread workThread = new Thread(new Runnable() {
		    public void run() {
		        if (compressed)
		            doWriteWorkBufferToCompressedFile(outFile, voxelValue, id, it, headerArray);
			    else
		            doWriteWorkBufferToFile(outFile, voxelValue, id, it, headerArray, imageIsDirty);
		    }
		});

		workThread.start();
    }

    // does the actual writing of the image.
    public void doWriteWorkBufferToFile(File outFile, VoxelValue voxelValue,
                                        ImageDimensions id, ImageType it,
                                        byte [] headerArray, boolean imageIsDirty) {
		// Streams values straight from the VoxelValue into the file one 4096-byte chunk at a time,
		// never holding the whole series in memory, then tells the listener the outcome.
		long numVoxels=id.getNumVoxelsTimeseries();
		int numBytes=it.getNumBytesPerVoxel();
		int numType=it.getByteType();

		// Example: 5000 float voxels make 20000 bytes, so 4 full chunks of 1024 voxels and a
		// 3616-byte remainder of 904 voxels. The per-chunk voxel count divides evenly because 4096
		// is a multiple of 1, 2 and 4.
		long numIterations=numVoxels*numBytes/BUFFER_SIZE;
		int remainder=(int)((numVoxels*numBytes)%BUFFER_SIZE);
		int numVoxelsPerIteration=BUFFER_SIZE/numBytes;
		int numVoxelsInRemainder =remainder/numBytes;
		boolean littleEndianByteOrder=it.isLittleEndian();
		boolean error          =false;

		ProgressBar pb=new ProgressBar(pbListener, "Writing file");
		// The bar runs from 0 to the number of full chunks, so a write smaller than one chunk has
		// a maximum of 0.
		pb.init(0, 0, (int)numIterations);
        
        RandomAccessFile output=null;
        
		try {
		    // Mode "rw" opens an existing file without truncating it, so when imageIsDirty is
		    // false the voxel bytes already on disk stay as they are.
		    output=new RandomAccessFile(outFile, "rw");
		    
		    // byteBuffer wraps the scratch array, so each chunk encoded through it is written by
		    // passing buffer itself to output.write.
		    ByteBuffer byteBuffer=ByteBuffer.wrap(buffer); // wrap that byte buffer!
	        if (littleEndianByteOrder)
			    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		    else
			    byteBuffer.order(ByteOrder.BIG_ENDIAN);
			    
	        // With a header the write starts at file offset 0 and data follows it; without one the
	        // file pointer jumps to the image offset so the existing header bytes are kept.
	        if (headerArray!=null)
	            output.write(headerArray);
	        else
	        	output.seek(id.getImageOffset());
		    
			// Only a changed image has its voxels rewritten; otherwise the call just writes or
			// skips the header region and reports success.
			if (imageIsDirty) { // no need if unchanged
				for (int ctr=0; ctr<numIterations; ctr++) {
					// Progress advances per chunk and the kill flag is checked right after, so a
					// kill stops the write within one chunk; this check needs a non-null listener.
					pb.setValue(ctr);

					// killed!
					if (listener.isBeingKilled())
						throw new KillException();

					// we iterate in BUFFER_SIZE increments and store
					// results into temporary buffer for writing to
					// file.
					long offset=ctr*numVoxelsPerIteration;
					// Relative puts refill the scratch array from index 0, each advancing by
					// numBytes, until numVoxelsPerIteration values fill exactly 4096 bytes.
					byteBuffer.rewind();   // start from beginning

					// if unsigned byte or char, write byte
					if (numBytes==1&&(numType==3||numType==2)) {
					    for (int ctrBytes=0; ctrBytes<numVoxelsPerIteration; ctrBytes++)
					        byteBuffer.put((byte)(int)Math.round(voxelValue.getRawValueForOffset(offset+ctrBytes)));
				    }

				    // if unsigned short or short, write short
					else if (numBytes==2&&(numType==3||numType==2)) {
					    for (int ctrBytes=0; ctrBytes<numVoxelsPerIteration; ctrBytes++)
							byteBuffer.putShort((short)(int)Math.round(voxelValue.getRawValueForOffset(offset+ctrBytes)));
				    }

				    // if unsigned int or int, write int
					else if (numBytes==4&&(numType==3||numType==2)) {
					    for (int ctrBytes=0; ctrBytes<numVoxelsPerIteration; ctrBytes++)
							byteBuffer.putInt((int)Math.round(voxelValue.getRawValueForOffset(offset+ctrBytes)));
				    }

					// if float, write float
					else if (numBytes==4&&numType==4) {
					    for (int ctrBytes=0; ctrBytes<numVoxelsPerIteration; ctrBytes++) {
					        byteBuffer.putFloat((float)voxelValue.getRawValueForOffset(offset+ctrBytes));
				        }
				    }

					// write a chunk of data
					output.write(buffer);
				}

				// and the remainder
				long offset=numIterations*numVoxelsPerIteration;
				// The final partial chunk uses the same conversion for numVoxelsInRemainder voxels
				// starting after the last full chunk, and only its first remainder bytes are
				// written; a remainder of 0 writes nothing.
				byteBuffer.rewind();   // start from beginning

				// if unsigned byte or char, write byte
				if (numBytes==1&&(numType==3||numType==2)) {
				    for (int ctrBytes=0; ctrBytes<numVoxelsInRemainder; ctrBytes++)
				        byteBuffer.put((byte)(int)Math.round(voxelValue.getRawValueForOffset(offset+ctrBytes)));
			    }

			    // if unsigned short or short, write short
				else if (numBytes==2&&(numType==3||numType==2)) {
				    for (int ctrBytes=0; ctrBytes<numVoxelsInRemainder; ctrBytes++)
						byteBuffer.putShort((short)(int)Math.round(voxelValue.getRawValueForOffset(offset+ctrBytes)));
			    }

			    // if unsigned int or int, write int
				else if (numBytes==4&&(numType==3||numType==2)) {
				    for (int ctrBytes=0; ctrBytes<numVoxelsInRemainder; ctrBytes++)
						byteBuffer.putInt((int)Math.round(voxelValue.getRawValueForOffset(offset+ctrBytes)));
			    }

				// if float, write float
				else if (numBytes==4&&numType==4) {
				    for (int ctrBytes=0; ctrBytes<numVoxelsInRemainder; ctrBytes++) {
				        byteBuffer.putFloat((float)voxelValue.getRawValueForOffset(offset+ctrBytes));
			        }
			    }

				// write it
				output.write(buffer, 0, remainder);
			}

			// Reached only when every chunk was written without an exception.
			pb.setIndeterminateMode(true);
		} catch (KillException ex) { // kill notification
            // A kill prints the message and fills the bar but leaves error false, so imageSaved
            // below still receives true.
            System.err.println("Problem saving image!");
		    System.err.println("Exception: "+ex.getMessage());
            if (Volume.PRINT_STACK_TRACES)
                ex.printStackTrace(System.err);
			pb.setValue(pb.getMax());
		} catch (Exception ex) {
            System.err.println("Problem saving image!");
		    System.err.println("Exception: "+ex.getMessage());
            if (Volume.PRINT_STACK_TRACES)
                ex.printStackTrace(System.err);
			pb.setValue(pb.getMax());
			// Any other failure marks the save as failed for the imageSaved call.
			error=true;
		} finally {
			// If the file never opened, output is null and the exception from close is ignored.
			try { output.close(); }
			catch (Exception ex) { }
		}
		
		// The listener is called on whatever thread ran this method, with the second, fourth and
		// fifth arguments fixed at false, null and false.
		if (listener!=null) {
		    listener.imageSaved(!error, false, pb, null, false);
	    }
    }

    // does the actual writing of the image.
    public void doWriteWorkBufferToCompressedFile(File outFile, VoxelValue voxelValue,
                                                  ImageDimensions id, ImageType it,
                                                  byte [] headerArray) {
		// Same chunked conversion as the plain variant but through a GZIP stream, which cannot
		// seek: the header, when given, is always written first and every voxel is rewritten, with
		// no dirty check and no kill check.
		long numVoxelsTimeseries=id.getNumVoxelsTimeseries();
		int numBytes          =it.getNumBytesPerVoxel();
		int numType           =it.getByteType();

		long numIterations          =numVoxelsTimeseries*numBytes/BUFFER_SIZE;
		int remainder               =(int)((numVoxelsTimeseries*numBytes)%BUFFER_SIZE);
		int numVoxelsPerIteration   =BUFFER_SIZE/numBytes;
		int numVoxelsInRemainder    =remainder/numBytes;
		boolean littleEndianByteOrder=it.isLittleEndian();
		boolean error =false;

		ProgressBar pb=new ProgressBar(pbListener, "Writing file");
		pb.init(0, 0, (int)numIterations);

        BufferedOutputStream output=null;
        try {
			// A new FileOutputStream truncates the file, so a compressed save always replaces the
			// whole file.
			output=new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(outFile)));

		    ByteBuffer byteBuffer=ByteBuffer.wrap(buffer); // wrap that byte buffer!
	        if (littleEndianByteOrder)
			    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		    else
			    byteBuffer.order(ByteOrder.BIG_ENDIAN);	        

	        if (headerArray!=null)
	            output.write(headerArray);

			for (int ctr=0; ctr<numIterations; ctr++) {
				pb.setValue(ctr);

				// we iterate in BUFFER_SIZE increments and store
				// results into temporary buffer for writing to
				// file.
				long offset=ctr*numVoxelsPerIteration;
				byteBuffer.rewind();   // start from beginning

				// if unsigned byte or char, write byte
				if (numBytes==1&&(numType==3||numType==2)) {
				    for (int ctrBytes=0; ctrBytes<numVoxelsPerIteration; ctrBytes++)
				        byteBuffer.put((byte)(int)Math.round(voxelValue.getRawValueForOffset(offset+ctrBytes)));
			    }

			    // if unsigned short or short, write short
				else if (numBytes==2&&(numType==3||numType==2)) {
				    for (int ctrBytes=0; ctrBytes<numVoxelsPerIteration; ctrBytes++)
						byteBuffer.putShort((short)(int)Math.round(voxelValue.getRawValueForOffset(offset+ctrBytes)));
			    }

			    // if unsigned int or int, write int
				else if (numBytes==4&&(numType==3||numType==2)) {
				    for (int ctrBytes=0; ctrBytes<numVoxelsPerIteration; ctrBytes++)
						byteBuffer.putInt((int)Math.round(voxelValue.getRawValueForOffset(offset+ctrBytes)));
			    }

				// if float, write float
				else if (numBytes==4&&numType==4) {
				    for (int ctrBytes=0; ctrBytes<numVoxelsPerIteration; ctrBytes++) {
				        byteBuffer.putFloat((float)voxelValue.getRawValueForOffset(offset+ctrBytes));
			        }
			    }

				// write a chunk of data
				output.write(buffer);
			}

			// and the remainder
			long offset=(long)numIterations*(long)numVoxelsPerIteration;
			// The last partial chunk holds numVoxelsInRemainder voxels and only its first
			// remainder bytes are written.
			byteBuffer.rewind();	// start from beginning

			// if unsigned byte or char, write byte
			if (numBytes==1&&(numType==3||numType==2)) {
			    for (int ctrBytes=0; ctrBytes<numVoxelsInRemainder; ctrBytes++)
			        byteBuffer.put((byte)(int)Math.round(voxelValue.getRawValueForOffset(offset+ctrBytes)));
			}

		    // if unsigned short or short, write short
			else if (numBytes==2&&(numType==3||numType==2)) {
			    for (int ctrBytes=0; ctrBytes<numVoxelsInRemainder; ctrBytes++)
					byteBuffer.putShort((short)(int)Math.round(voxelValue.getRawValueForOffset(offset+ctrBytes)));
			}

			// if unsigned int or int, write int
			else if (numBytes==4&&(numType==3||numType==2)) {
	            for (int ctrBytes=0; ctrBytes<numVoxelsInRemainder; ctrBytes++)
                    byteBuffer.putInt((int)Math.round(voxelValue.getRawValueForOffset(offset+ctrBytes)));
		    }

		    // if float, write float
		    else if (numBytes==4&&numType==4) {
		        for (int ctrBytes=0; ctrBytes<numVoxelsInRemainder; ctrBytes++)
		            byteBuffer.putFloat((float)voxelValue.getRawValueForOffset(offset+ctrBytes));
		    }

			// write it
			output.write(buffer, 0, remainder);

			pb.setIndeterminateMode(true);
		} catch (Exception ex) {
            // There is no kill case here; every failure is reported to the listener as an
            // unsuccessful save.
            System.err.println("Problem saving image!");
		    System.err.println("Exception: "+ex.getMessage());
            if (Volume.PRINT_STACK_TRACES)
                ex.printStackTrace(System.err);
			pb.setValue(pb.getMax());
			error=true;
		} finally {
			// Closing finishes the GZIP data; a failure while closing is ignored.
			try { output.close(); }
			catch (Exception ex) { }
		}
		
		if (listener!=null)
		    listener.imageSaved(!error, false, pb, null, false);
    }

    // writes the workBuffer to a new file
    public void writeWorkBufferToFile(final File outputFile, byte [] headerArray,
	                                  final Volume volume, final VoxelValue voxelValue,
	                                  final Volume overlay,
	                                  final int transformNum, final boolean useTransform,
	                                  final boolean isWorldTransform,
                                      final boolean isInverse,
	                                  final boolean orientationChanged, final String newOrientation,
									  final Coordinate worldOrigin,
									  final ImageDimensions id, final ImageBounds ib,
	                                  final double resliceX, final double resliceY, final double resliceZ,
	                                  final double resliceT, final double timeSize,
	                                  final ImageType it,
									  final boolean overwriting, final boolean applyDataScales,
									  final boolean isOverlayMode, final boolean overlayMMmode,
									  final int overlayMMtransform,
									  final boolean nearestNeighbor, final boolean trilinear, final boolean sync,
									  final boolean useThreshold, final double threshold,
									  final boolean useMix, final boolean fitPrecision,
									  final boolean maintainZero) {

		// Starts the resampling write on a new thread with isCopy false, so data always goes to
		// outputFile and the returned buffer is dropped; headerArray is effectively final, which
		// lets the anonymous class capture it.
		Thread workThread=new Thread(new Runnable() {
		    public void run() {
		        doWriteWorkBufferToFile(outputFile, headerArray,
		                                volume, voxelValue, overlay, transformNum,
	                                    useTransform, isWorldTransform,
	                                    isInverse, orientationChanged, newOrientation, worldOrigin,
										id, ib, resliceX, resliceY, resliceZ, resliceT,
	                                    timeSize, it, overwriting, applyDataScales,
										isOverlayMode, overlayMMmode, overlayMMtransform,
										nearestNeighbor, trilinear, sync,
										useThreshold, threshold,
										useMix, fitPrecision, maintainZero, false);
		    }
		});

		workThread.start();
    }

    // does the actual saving of the image
    public ByteBuffer doWriteWorkBufferToFile(File outputFile, byte [] headerArray,
	                                          Volume volume, VoxelValue voxelValue,
	                                          Volume overlay,
	                                          int transformNum, boolean useTransform,
	                                          boolean isWorldMode, boolean isInverse,
	                                          boolean orientationChanged, String newOrientation,
                                              Coordinate origin, ImageDimensions id, ImageBounds ib,
											  double resliceX, double resliceY, double resliceZ, double resliceT,
                                              double timeSize, ImageType it,
											  boolean overwriting, boolean applyDataScales,
                                              boolean isOverlayMode, boolean overlayMMmode, int overlayMMtransform,
                                              boolean nearestNeighbor, boolean trilinear, boolean sync,
                                              boolean useThreshold, double threshold, boolean useMix,
                                              boolean fitPrecision, boolean maintainZero, boolean isCopy) {
	    // Resamples a box of the main volume or overlay onto a new grid with chosen voxel sizes
	    // and axis order, optionally rescaling or mixing values. It then streams each output
	    // volume to the file, or, when isCopy is true, returns all volumes in one buffer without
	    // opening a file.
	    double value;
	    ByteBuffer outputBuffer=null;
	    int offsetFile;
		Volume currentVol=null;
		Exception exception=null;

		int numBytes=it.getNumBytesPerVoxel();
		int numType =it.getByteType();
		boolean littleEndianByteOrder=it.isLittleEndian();
		
		// A copy always uses 4-byte big-endian floats whatever the ImageType says, so the returned
		// buffer has one fixed layout.
		if (isCopy) {
		    numBytes=4;
		    numType =4;
		    littleEndianByteOrder=false;
	    }

        // An image with no timepoints counts as one, so the existence check below still lets time
        // 0 through.
        int timepointsOld=id.getTimepoints();
		if (timepointsOld<1)
		    timepointsOld=1;

        // Bounds are inclusive, hence the +1: minX 10 and maxX 73 give 64 columns.
        int xDimNew=ib.getMaxX()-ib.getMinX()+1;
        int yDimNew=ib.getMaxY()-ib.getMinY()+1;
        int zDimNew=ib.getMaxZ()-ib.getMinZ()+1;

        int xDimNewStart=ib.getMinX();
        int yDimNewStart=ib.getMinY();
        int zDimNewStart=ib.getMinZ();
        int numVoxels=xDimNew*yDimNew*zDimNew;

        int tStart=ib.getMinT();
        int tEnd  =ib.getMaxT();
		// tDim counts output timepoints in the inclusive range minT..maxT, never less than one.
		int tDim  =tEnd-tStart+1;
		
		if (tDim<1)
		    tDim=1;

        // the voxel sizes used for reslicing
        double xSize=resliceX;
        double ySize=resliceY;
        double zSize=resliceZ;
        double tSize=resliceT;

        // With variable timing the time step is the given timeSize; otherwise a step of 0 becomes
        // 1 so successive output volumes do not all sample the same time.
        boolean variableTiming=volume.isVariableVolumeTiming();
        if (variableTiming)
            tSize=timeSize;
        else if (tSize==0)
            tSize=1;

		// For variable-timing volumes this total is the cutoff: sample times at or past it give
		// value 0.
		double oldTotalTime=volume.getRealTimeAcrossVolumes();

		int currentTransform;

		// image calculations for mapping back to original intensities
		if (isOverlayMode) {
		    currentVol=overlay;
		    currentTransform=overlayMMtransform;
		    applyDataScales=true;
	    } else {
		    currentVol=volume;
		    currentTransform=transformNum;
	    }

		// The source's min and max drive the fitPrecision rescaling below.
		double imageMax=currentVol.getImageMax();   // current min/max there of
		double imageMin=currentVol.getImageMin();

		// typical min/max for this data type
		double typeUnsignedMax=it.getTypeMax(true);
		double typeUnsignedMin=it.getTypeMin(true);
		double typeRealMin    =it.getTypeMin(false);

        // used for rescaling back if we're fitting to the dynamic
        // range of the image type
        double typeImageOffset=0;
        double typeImageRatio=0;

		// used for data mixing
        double ovlyMixRatio=0;
        double anatMixRatio=0;
		double mixDiff=0;

	    // fitPrecision stretches the source range onto the type's range, while useMix sets
	    // separate scales for overlay and anatomical values; when both are set only fitPrecision
	    // applies.
	    if (fitPrecision) {
	        if (maintainZero) {
		        // maintainZero uses one ratio and no offset so 0 stays 0, with a range of twice
		        // the larger of the positive and negative extents; for example min -100 and max
		        // 300 give 600, and a type range of 255 gives a ratio of 0.425.
		        double imagePositive=0;
		        double imageNegative=0;
		        double imageRange   =0;

		        if (imageMax>0) {
		            imagePositive=imageMax;
		        }

		        if (imageMin<0) {
		            imageNegative=Math.abs(imageMin);
		        }

		        if (imagePositive>imageNegative) {
		            imageRange=imagePositive*2;
		        } else {
		            imageRange=Math.abs(imageNegative)*2;
		        }

		        double typeRange=typeUnsignedMax-typeUnsignedMin;
		        typeImageRatio=typeRange/imageRange;
		        typeImageOffset=0;
	        } else {
		        // Example: image min -100, max 300 and unsigned type limits 0 and 255 give ratio
		        // 255/400 = 0.6375 and offset -100, so 300 maps to (300+100)*0.6375 = 255 plus
		        // typeRealMin.
		        double imageRange=imageMax-imageMin;
		        double typeRange =typeUnsignedMax-typeUnsignedMin;
		        typeImageRatio=typeRange/imageRange;
		        typeImageOffset=imageMin-typeUnsignedMin;
	        }
	    } else if (useMix) {
	        // anatDiff is the anatomical value span and ovlyDiff the span of overlay values above
	        // the threshold; mixDiff depends only on the output byte width.
	        double anatDiff=Math.abs(volume.getImageMax()-volume.getImageMin());
	        double ovlyDiff=Math.abs(overlay.getImageMax()-threshold);

	        if (it.getNumBytesPerVoxel()==1)
	            mixDiff=63;
	        else if (it.getNumBytesPerVoxel()==2)
	            mixDiff=16383;
	        else if (it.getNumBytesPerVoxel()==4)
	            mixDiff=1073741823;

	        // The ratios map each span onto mixDiff steps: an anatomical value becomes
	        // anatValue*mixDiff/anatDiff, and overlay values are also shifted up by mixDiff so the
	        // two ranges sit apart.
	        anatMixRatio=anatDiff/mixDiff;
	        ovlyMixRatio=ovlyDiff/mixDiff;
	    }
	    
	    // imageOffset is where voxel data starts inside outputBuffer: the header length, or 0
	    // without a header.
	    int imageOffset=0;

        if (headerArray!=null)
            imageOffset=headerArray.length;

        // An output (x,y,z) becomes a voxel index by flipping each axis index or not through
        // Multiply/Add, then scaling it by Increment, that axis's stride in the new orientation.
        int xMultiply=0, xAdd=0, yMultiply=0, yAdd=0, zMultiply=0, zAdd=0;
        
	    int zIncrement=0;
	    int yIncrement=0;
	    int xIncrement=0;
	    
	    // The first three characters give the axis order from fastest to slowest, and the fastest
	    // axis gets stride 1; for XYZ the strides are 1, xDimNew and xDimNew*yDimNew, and for ZXY
	    // z is 1, x is zDimNew and y is zDimNew*xDimNew.
	    if (newOrientation.charAt(0)=='X')
	        xIncrement=1;
	    else if (newOrientation.charAt(0)=='Y')
	        yIncrement=1;
	    else if (newOrientation.charAt(0)=='Z')
	        zIncrement=1;

	    // The middle axis steps over one run of the fastest axis, so its stride is the fastest
	    // axis's size.
	    if (newOrientation.charAt(1)=='X') {
	        if (newOrientation.charAt(0)=='Y')
	            xIncrement=yDimNew;
	        else if (newOrientation.charAt(0)=='Z')
	            xIncrement=zDimNew;
	    } else if (newOrientation.charAt(1)=='Y') {
	        if (newOrientation.charAt(0)=='X')
	            yIncrement=xDimNew;
	        else if (newOrientation.charAt(0)=='Z')
	            yIncrement=zDimNew;
	    } else if (newOrientation.charAt(1)=='Z') {
	        if (newOrientation.charAt(0)=='X')
	            zIncrement=xDimNew;
	        else if (newOrientation.charAt(0)=='Y')
	            zIncrement=yDimNew;
	    }

	    // The slowest axis steps over a whole plane of the other two axes.
	    if (newOrientation.charAt(2)=='X')
	        xIncrement=yDimNew*zDimNew;
	    else if (newOrientation.charAt(2)=='Y')
	        yIncrement=xDimNew*zDimNew;
	    else if (newOrientation.charAt(2)=='Z')
	        zIncrement=xDimNew*yDimNew;

	    // The sign three characters after each axis letter sets the direction: X followed by '+'
	    // keeps x and any other sign flips it to xDimNew-1-x, while Y and Z keep their index only
	    // after '-' and flip otherwise; for example 64 columns flipped send x=0 to 63.
	    if (newOrientation.charAt(newOrientation.indexOf("X")+3)=='+') {
	        xMultiply=1;
	        xAdd=0;
	    } else {
	        xMultiply=-1;
	        xAdd=xDimNew-1;
	    }
	    
	    if (newOrientation.charAt(newOrientation.indexOf("Y")+3)=='-') {
	        yMultiply=1;
	        yAdd=0;
	    } else {
	        yMultiply=-1;
	        yAdd=yDimNew-1;
	    }
	    
	    if (newOrientation.charAt(newOrientation.indexOf("Z")+3)=='-') {
	        zMultiply=1;
	        zAdd=0;
	    } else {
	        zMultiply=-1;
	        zAdd=zDimNew-1;
	    }

	    ProgressBar pb=null;
	    // Without a progress listener no bar is made, and every later use of pb is guarded.
	    if (pbListener!=null)
		    pb=new ProgressBar(pbListener, "Writing file");

		try {
            // allocate the output buffer
            outputBuffer=ByteBuffer.allocateDirect(imageOffset+(int)(numVoxels*(isCopy?tDim:1)*(long)numBytes));
            
            if (littleEndianByteOrder)
			    outputBuffer.order(ByteOrder.LITTLE_ENDIAN);
		    else
			    outputBuffer.order(ByteOrder.BIG_ENDIAN);
	        
	        // This relative put leaves the position after the header; voxel writes below use
	        // absolute offsets, and the streaming step rewinds before reading.
	        if (headerArray!=null)
	            outputBuffer.put(headerArray);
            
		    if (pb!=null)
			    pb.init(0, 0, zDimNew*tDim);

            BufferedOutputStream output=null;
            try {
				// A copy opens no file, so output stays null and the streaming step below is
				// skipped.
				if (compressed&&!isCopy)
					output=new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(outputFile)));
				else if (!isCopy)
					output=new BufferedOutputStream(new FileOutputStream(outputFile));
				
	            for (int ctrT=0; ctrT<tDim; ctrT++) {
	                // The voxel count of one output volume, used only in copy mode to place each
	                // timepoint after the previous one.
	                int timeOffsetOut=xDimNew*yDimNew*zDimNew;
	                
	                // The kill check runs once per output slice, and a null listener is treated
	                // like a kill, so this method needs a listener to produce any output.
	                for (int ctrZ=0; ctrZ<zDimNew; ctrZ++) {
				        // killed!
				        if (listener==null||listener.isBeingKilled())
					        throw new KillException();
	
	                    for (int ctrY=0; ctrY<yDimNew; ctrY++) {
	                        // Each voxel samples time tStart+ctrT*tSize; a time past the last
	                        // stored timepoint, or past the total time with variable timing, gives
	                        // 0 instead of a sample.
	                        for (int ctrX=0; ctrX<xDimNew; ctrX++) {
							    // if timepoint does not actually exist yet, default to 0.
							    // or we are past real time for a variable timing volume
							    if ((!variableTiming&&tStart+ctrT*tSize>=timepointsOld)||
							        ( variableTiming&&tStart+ctrT*tSize>=oldTotalTime))
							        value=0.0;
							    else {
	                                // World mode measures from origin, with x growing with the
	                                // index and y and z mirrored; with bounds starting at 0,
	                                // origin (32,32,15), voxel x=40, y=10 and 2 mm voxels give
	                                // x=16 mm and y=44 mm.
	                                if (isWorldMode) { // coordinates are mm space, called from transformed volume
	                                    value=currentVol.getVoxelValueAtCoordinate((ctrX+xDimNewStart-origin.xInt)*xSize,
	                                                                               (origin.yInt-(ctrY+yDimNewStart))*ySize,
	                                                                               (origin.zInt-(ctrZ+zDimNewStart))*zSize,
	                                                                               tStart+ctrT*tSize,
	                                                                               transformNum, useTransform,
	                                                                               applyDataScales,
	                                                                               nearestNeighbor, trilinear, sync);
	                                } else { // coordinates are offset slices
	                                	// Otherwise the coordinates are index times voxel size
	                                	// from the bounds start, and the transform is used only
	                                	// when currentTransform is not -1.
	                                	value=currentVol.getVoxelValueAtMM((ctrX+xDimNewStart)*xSize,
	                                                                   (ctrY+yDimNewStart)*ySize,
                                                                       (ctrZ+zDimNewStart)*zSize,
                                                                       tStart+ctrT*tSize,
                                                                       applyDataScales,
	                                                                   currentTransform!=-1, currentTransform,
	                                                                   nearestNeighbor, trilinear, sync);
	                                }

							        // threshold the ovly values
				                    if (useThreshold&&value<threshold)
				                        value=0.0;
						        }

					        if (fitPrecision) {
	                            if (maintainZero) {
					                // make sure zero is mapped to zero.  when the type minimum
					                // is zero, any value less than or equal to 0 is set to 0.
					                if (typeRealMin==0&&value<=0) { 
					                    value=0;
			            			} else {
				        	            // When the type minimum is not 0 only the ratio is
				        	            // applied, so with the 0.425 example 300 becomes 127.5 and
				        	            // -100 becomes -42.5 before rounding.
				        	            value=value*typeImageRatio;
                                    }
	            				} else 
	            				    value=(value-typeImageOffset)*typeImageRatio+typeRealMin;
	            			} else if (useMix) {
			                    // The anatomical value comes from the main volume at the same
			                    // place; in slice mode it is read with overlayMMtransform and the
			                    // transform flag false, and times past the stored timepoint count
			                    // give 0.
			                    double anatValue;

				                // anatomical value used for voxels without an overlay value
						        if ((tStart+ctrT*tSize)>=timepointsOld)
						            anatValue=0.0;
						        else {
	                                if (isWorldMode) { // coordinates are mm space
	                                    anatValue=volume.getVoxelValueAtCoordinate((ctrX+xDimNewStart-origin.xInt)*xSize,
	                                                                               (origin.yInt-(ctrY+yDimNewStart))*ySize,
	                                                                               (origin.zInt-(ctrZ+zDimNewStart))*zSize,
	                                                                               tStart+ctrT*tSize,
	                                                                               transformNum, useTransform, applyDataScales,
	                                                                               nearestNeighbor, trilinear, sync);
	                                } else { // coordinates are offset slices
	                                	anatValue=volume.getVoxelValueAtMM((ctrX+xDimNewStart)*xSize,
	                                                                   (ctrY+yDimNewStart)*ySize,
	                                                                   (ctrZ+zDimNewStart)*zSize,
	                                                                   tStart+ctrT*tSize,
	                                                                   applyDataScales,
	                                                                   false, overlayMMtransform,
	                                                                   nearestNeighbor, trilinear, sync);
	                                }
				                }

				                // Example with threshold 100, overlay max 500 and mixDiff 63:
				                // ovlyMixRatio is 400/63, so 500 maps to 126 and 100 to 63; a zero
				                // voxel, including one cut by the threshold, takes
				                // anatValue*63/anatDiff instead.
				                if (value!=0.0) { // transform into the mixing range away from zero and away from anatomical max
					            	value=(value-threshold)/ovlyMixRatio+mixDiff;
					            } else // no overlay value, so use the scaled anatomical value
					                    value=anatValue/anatMixRatio;
			            	}
	
	                        // Example: orientation XYZ with no flips, xDimNew 10 and yDimNew 20
	                        // put voxel (2,3,4) at index 2+3*10+4*200 = 832, so byte offset
	                        // imageOffset+832*numBytes; in copy mode timepoint ctrT adds
	                        // ctrT*timeOffsetOut voxels.
	                        offsetFile=imageOffset+(((ctrX*xMultiply+xAdd)*xIncrement)+
	                                                ((ctrY*yMultiply+yAdd)*yIncrement)+
	                                                ((ctrZ*zMultiply+zAdd)*zIncrement)+
	                                                (isCopy?ctrT*timeOffsetOut:0))*numBytes;

		                    // Integer types are rounded and narrowed to numBytes, and floats are
		                    // stored in single precision.
		                    if (numBytes==1&&(numType==3||numType==2))
		                        outputBuffer.put(offsetFile, (byte)(int)Math.round(value)); // typically truncation
				       		else if (numBytes==2&&(numType==3||numType==2))
								outputBuffer.putShort(offsetFile, (short)(int)Math.round(value));
						    else if (numBytes==4&&(numType==3||numType==2))
								outputBuffer.putInt(offsetFile, (int)Math.round(value));
				      		else if (numBytes==4&&numType==4)
								outputBuffer.putFloat(offsetFile, (float)value);
	                    }
				    }
	
					// Progress counts finished slices over all timepoints: slice ctrZ of timepoint
					// ctrT is ctrZ+ctrT*zDimNew.
					if (pb!=null)
					    pb.setValue(ctrZ+ctrT*zDimNew);
				}
	            
	            // Each filled volume is streamed to the file before the next timepoint overwrites
	            // the same buffer.
	            if (!isCopy) {
	                boolean firstVolume=ctrT==0;
			        // Only the first volume includes the header: with a 352-byte header and a
			        // 1000-byte volume the limit is 1352, so timepoint 0 writes 1352 bytes from
			        // position 0 and later ones write 1000 bytes from position 352.
			        int bufferSize   =outputBuffer.limit()-(firstVolume?0:imageOffset);	                
			        int numIterations=bufferSize/BUFFER_SIZE;
			        int numRemainder =bufferSize%BUFFER_SIZE;
			        
			        outputBuffer.rewind();      // start from beginning
			        
			        if (!firstVolume)
			            outputBuffer.position(imageOffset);
	
				    // During streaming the kill flag is checked once per 4096-byte chunk, on top
				    // of the per-slice check.
				    for (int ctr=0; ctr<numIterations; ctr++) {
					    outputBuffer.get(buffer);

				        // killed!
				        if (listener.isBeingKilled())
					        throw new KillException();

					    output.write(buffer);
				    }
				
				    // With a remainder of 0 this is a zero-length read and write.
				    outputBuffer.get(buffer, 0, numRemainder);
			        output.write(buffer, 0, numRemainder);
	            }
	        } // end of 4d vols loop
		    } catch (Exception ex) {
	    		exception=ex;
		    } finally {
				// In copy mode output is null and the exception from close is ignored; otherwise
				// closing finishes the file, including GZIP output.
				try { output.close(); }
				catch (Exception ex) { }
			}

	    	if (pb!=null)
			    pb.setIndeterminateMode(true);

	    	// The stored error is rethrown by kind so the catch blocks below choose the report: a
	    	// kill makes no listener call, while a missing file or any other failure reports
	    	// imageSaved false.
	    	if (exception!=null) {
		        if (exception instanceof KillException)
		            throw new KillException(exception);
		        else if (exception instanceof FileNotFoundException)
		            throw new FileNotFoundException();
	    		throw new Exception(exception);
		    }
			
			// Success passes the overlay and isCopy on to the listener; after a file write the
			// returned buffer holds only the header and the last volume written.
			listener.imageSaved(true, true, pb, overlay, isCopy);
		} catch (KillException ex) { // kill notification
            // A kill fills the bar and skips the listener; the partly filled buffer is still
            // returned.
            System.err.println("Problem saving image!");
		    System.err.println("Exception: "+ex.getMessage());
            if (Volume.PRINT_STACK_TRACES)
                ex.printStackTrace(System.err);
			if (pb!=null)
			    pb.setValue(pb.getMax());
		} catch (FileNotFoundException ex) {
            System.err.println("Problem saving image!");
		    System.err.println("saveImage(): "+ex.getMessage());
            if (Volume.PRINT_STACK_TRACES)
                ex.printStackTrace(System.err);
			if (pb!=null)
			    pb.setValue(pb.getMax());
			listener.imageSaved(false, false, pb, null, isCopy);
		} catch (Exception ex) {
            System.err.println("Problem saving image!");
		    System.err.println("Exception: "+ex.getMessage());
            if (Volume.PRINT_STACK_TRACES)
                ex.printStackTrace(System.err);
			// Unlike the two branches above, this one does not fill the progress bar.
			listener.imageSaved(false, false, pb, null, isCopy);
		}
		
        return outputBuffer;
    }
    
    // reverts to the last saved image.
    public void revertToSaved(final Header header, final URI imageFile) {
        // Rereads the saved file on a new thread with the same format dispatch as readFile but
        // with reverting true, so each reader refills or reallocates buffers and reports
        // imageRevertedToSaved.
        Thread workThread=new Thread(new Runnable() {
            public void run() {
                ImageDimensions id=header.getImageDimensions();
                ImageType it=header.getImageType();

                boolean isAscii=it.isAscii();
                boolean isMosaic=header.isMosaic();
                boolean isMultiFileFormat=header.isMultiFileFormat();

			    if (isAscii)
			        readASCIIFileToWorkBuffer(imageFile, id, it, true);
			    else if (isMosaic) {
			        // readMosaicToWorkBuffer takes no reverting flag and never calls the listener,
			        // so the revert result is reported here from whether it threw.
			        boolean reverted=true;
			        try {
			            if (isMultiFileFormat)
			                readMosaicToWorkBuffer(header.getMultiImageFiles(), header.getMultiImageOffsets(), id, it, header.getDCM());
			            else
			                readMosaicToWorkBuffer(imageFile, id, it, header.getDCM());
			        } catch (RuntimeException ex) {
			            reverted=false;
			        }
			        if (listener!=null)
			            listener.imageRevertedToSaved(reverted);
				} else {
			        // These readers call imageRevertedToSaved themselves because reverting is
			        // passed as true.
			        if (isMultiFileFormat)
			            concatenateToWorkBuffer(header.getMultiImageFiles(), header.getMultiImageOffsets(), id, it, true);
			        else
			            copyFileToWorkBuffer(imageFile, id, it, compressed, true);
			    }
		    }
		});

		workThread.start();
    }

    // allocates the temp buffer used in processing
    public ByteBuffer makeTempBuffer(int numVoxels) {
		// Four bytes per voxel hold one float each; if direct memory runs out a heap buffer of the
		// same size is used, and the stored buffer is also returned.
		try {
			tempBuffer=ByteBuffer.allocateDirect(numVoxels*4);
            tempBuffer.order(ByteOrder.nativeOrder());
		} catch (OutOfMemoryError err) {
			tempBuffer=ByteBuffer.allocate(numVoxels*4);
		}
        
        return tempBuffer;
    }

    // copies the intensities of the given timepoint into the temp buffer.
    public void copyDataToTempBuffer(int timepoint, int numVoxels) {
		// copy WorkBuffer data into tempBuffer -- intensities only...
		if (timepoint<workBuffers.length) {
		    // Copies numVoxels floats of one timepoint through the scratch array, and a timepoint
		    // past the last buffer copies nothing; 10000 voxels give 40000 bytes, 9 full chunks
		    // and a 3136-byte remainder. tempBuffer must already hold at least that many bytes.
		    int sizePerTimepoint=numVoxels*4;
		    int numIterations  =sizePerTimepoint/BUFFER_SIZE;
		    int remainder      =sizePerTimepoint%BUFFER_SIZE;
		    
		    // each timepoint has its own work buffer
		    ByteBuffer workBuffer=workBuffers[timepoint];
		    // Both positions start at 0 because the bulk gets and puts below move them.
		    workBuffer.position(0);
		    tempBuffer.position(0);

			for (int ctr=0; ctr<numIterations; ctr++) {
			    workBuffer.get(buffer);
                tempBuffer.put(buffer);
			}

			if (remainder>0) {
			    workBuffer.get(buffer, 0, remainder);
				tempBuffer.put(buffer, 0, remainder);
			}

		    // Every work buffer and the temp buffer go back to position 0 so later relative reads
		    // start at the first voxel.
		    for (int ctr=0; ctr<workBuffers.length; ctr++)            
			    workBuffers[ctr].position(0);
			    
			tempBuffer.position(0);
		}
    }

	// for internal use
    private void makeWorkBuffer(int volSizeInBytes, int numTimepoints) {
        // Reuses the current buffers when the timepoint count and every buffer's limit match, so
        // rereading a same-sized image keeps its memory; reused buffers keep their old contents
        // and positions, and any mismatch allocates a fresh set.
        ByteBuffer [] buffersNew=null;
        if (workBuffers!=null&&workBuffers.length==numTimepoints) {
            boolean allValidSize=true;
            for (int ctr=0; ctr<numTimepoints; ctr++) {
                if (workBuffers[ctr].limit()!=volSizeInBytes) {
                    allValidSize=false;
                    break;
                }
            }
            if (allValidSize)
                buffersNew=workBuffers;
        }
        if (buffersNew==null)
            buffersNew=makeBuffers(volSizeInBytes, numTimepoints);
        workBuffers=buffersNew;
    }

    // used in image processing
    public static ByteBuffer [] makeBuffers(int size, int numTimepoints) {
        ByteBuffer [] buffersNew=null;
        
        // Each timepoint gets its own buffer of size bytes; with 0 timepoints the array is empty.
        buffersNew=new ByteBuffer[numTimepoints];
        for (int ctr=0; ctr<numTimepoints; ctr++)
            buffersNew[ctr]=makeBuffer(size);

        return buffersNew;        
    }
    
    public static ByteBuffer makeBuffer(int size) {
        ByteBuffer bb=null;

        try {
			// Direct buffers get native byte order; when direct memory cannot be had, a heap
			// buffer of the same size is returned instead.
			bb=ByteBuffer.allocateDirect(size);
            bb.order(ByteOrder.nativeOrder());
	    } catch (OutOfMemoryError err) {
			bb=ByteBuffer.allocate(size);
	    }
	    
	    return bb;
    }
    
    /**
     * Picks the reader from the header: ASCII first, then mosaic, then multi-file or single raw
     * file. Only the single raw file path uses compressed, which this method may set first.
     */
    public void readFile(Header header, URI file) throws Exception {
        ImageDimensions id=header.getImageDimensions();
        ImageType it      =header.getImageType();

        boolean isAscii          =it.isAscii();
        boolean isMosaic         =header.isMosaic();
        boolean isMultiFileFormat=header.isMultiFileFormat();
        
        // check if the file is on the local file system
        boolean isLocal=Utilities.URIisFile(file);

        // detect compressed files
        boolean usesGZIPExtension=GZIPFile.usesGZIPFileExtension(file.toString());
        // Compression is assumed when the name has a GZIP extension, or when a local file might be
        // GZIP and its length differs from cols*rows*slices*timepoints*bytes+offset; 64x64x30
        // voxels, 1 timepoint, 2 bytes and offset 352 expect 246112 bytes. Non-local files always
        // count as matching, and compressed is only set true here, never cleared.
        boolean isPossibleGZIPFile=isLocal&&GZIPFile.isPossibleGZIPFile(new File(file));
        
        // for single file formats only! bytes expected in file
        int numBytes=id.getCols()*id.getRows()*id.getSlices()*id.getTimepoints()*it.getNumBytesPerVoxel()+id.getImageOffset();

    	// check if file length == calculated length
    	boolean dimensionsMatch=(!isLocal||(file!=null&&new File(file).length()==numBytes));
        
        // check if compressed
        if (usesGZIPExtension
            ||
            (isPossibleGZIPFile&&!dimensionsMatch))
            compressed=true;

		// Errors reach the caller as RuntimeException from the mosaic reader and from a
		// single-volume raw read; the ASCII and multi-file readers catch and print their own, and
		// multi-timepoint raw reads run on another thread.
		if (isAscii)
		    readASCIIFileToWorkBuffer(file, id, it, false);
		else if (isMosaic)

		    if (isMultiFileFormat)
		        readMosaicToWorkBuffer(header.getMultiImageFiles(), header.getMultiImageOffsets(), id, it, header.getDCM());
		    else
		        readMosaicToWorkBuffer(file, id, it, header.getDCM());
		else
		    if (isMultiFileFormat)
		        concatenateToWorkBuffer(header.getMultiImageFiles(), header.getMultiImageOffsets(), id, it, false);
		    else
		        copyFileToWorkBuffer(file, id, it, compressed, false);
    }

    // copies the intensities and discards the header to workBuffer.
    // also used when reverting to saved image.
    public void copyFileToWorkBuffer(final URI file, final ImageDimensions id, final ImageType it,
							  		 final boolean isCompressed, final boolean reverting) {
        // Allocates float buffers of 4 bytes per voxel unless reverting over a readable file, in
        // which case the existing buffers are refilled in place.
        int numTimepoints=id.getTimepoints();
        boolean fileIsReadable=(!Utilities.URIisFile(file))||(new File(file).exists()&&new File(file).canRead());

        if (!reverting||!fileIsReadable)
            makeWorkBuffer(id.getNumVoxelsVolume()*4, numTimepoints);

        // multiple time points.  since files already there, read in background. 
        if (numTimepoints>1) {
            // With more than one timepoint the read runs on a new thread and this method returns
            // before the data is loaded; volumeDataLoaded reports each timepoint as it finishes.
            Thread workThread=new Thread(new Runnable() {
    		    public void run() {
    		        doCopyFileToWorkBuffer(file, id, it, isCompressed, reverting, true);
    		    }
    		});

    		workThread.start();
        }

        // single volume.  read in foreground.
        else
            doCopyFileToWorkBuffer(file, id, it, isCompressed, reverting, false);
    }

    public void doCopyFileToWorkBuffer(URI file, ImageDimensions id, ImageType it,
								  	   boolean isCompressed, boolean reverting,
								  	   boolean loadingInBackground) {
    	// Reads the raw file slice by slice, turns each voxel into a float and appends it to the
    	// timepoint's work buffer; an unreadable file leaves the buffers as they are and calls no
    	// listener method.
    	BufferedInputStream input=null;
        int numBytes    =it.getNumBytesPerVoxel();
        int numType     =it.getByteType();
		// The mask is ANDed with each integer read below after Java widens it, with sign
		// extension, to long.
		long mask       =it.createBitMask();
        boolean fileIsReadable=(!Utilities.URIisFile(file))||(new File(file).exists()&&new File(file).canRead());
        int numTimepoints=id.getTimepoints();
        int numSlices   =id.getSlices();
        int sliceSize=id.getCols()*id.getRows();
        
        // Recording the mode lets a later load that changes backgroundLoading stop this one at the
        // next timepoint.
        setBackgroundLoading(loadingInBackground);

        try {
            // if there is a file
            if (fileIsReadable) {
                input=Utilities.getInputStream(file, isCompressed);		
				long bytesToSkip=(long)id.getImageOffset();
				// skip may pass fewer bytes than asked, so skipOrFail continues until the whole
				// image offset is passed or the stream ends.
				long bytesSkipped=input.skip(bytesToSkip);
				long totalBytesSkipped=bytesSkipped;
				
				while (totalBytesSkipped<bytesToSkip) {
				    bytesSkipped=skipOrFail(input, bytesToSkip-totalBytesSkipped);
				    totalBytesSkipped+=bytesSkipped;
				}

                // Holds one slice of raw bytes; its byte order must match the file so the typed
                // gets below decode correctly.
                byte [] bufferArray   =new byte[sliceSize*numBytes];

				ByteBuffer byteBuffer =ByteBuffer.wrap(bufferArray);
                if (it.isLittleEndian())
	                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                else
	                byteBuffer.order(ByteOrder.BIG_ENDIAN);

                // rewind (to beginning) it!
                if (reverting)
                    rewindWorkBuffers();

				// buffer for a slice of data
				float [] floatArray=new float[sliceSize];

                // asFloatBuffer views the work buffer from its current position with a position of
                // its own at 0, so each slice put appends after the previous slice.
                for (int ctrT=0; ctrT<numTimepoints; ctrT++) {
				    FloatBuffer workBuffer=workBuffers[ctrT].asFloatBuffer();
				    
				    // make sure the background loading still matches foreground!
				    if (loadingInBackground==backgroundLoading) {
				        // Runs only while the mode recorded at the start still matches the field;
				        // once another load changes it, the else branch reports completion and
				        // returns.
				        for (int ctrS=0; ctrS<numSlices; ctrS++) {
	                        // The read loop keeps calling read until a whole slice of bytes is in
	                        // bufferArray.
	                        int totalBytesRead=0;
	                        int floatIndex=0;
	                        
	                        // read in a slice's worth.
	                        for (totalBytesRead=input.read(bufferArray); totalBytesRead<bufferArray.length;
	                             totalBytesRead+=input.read(bufferArray, totalBytesRead, bufferArray.length-totalBytesRead));
	        
	                        // Each voxel is decoded by width and type: types 2 and 3 as masked
	                        // integers and type 4 as float, while 8-byte longs and doubles become
	                        // floats and can lose precision.
	                        for (int ctr=0; ctr<sliceSize; ctr++) {
	                            if (numBytes==1&&(numType==3||numType==2))
	                                floatArray[floatIndex++]=byteBuffer.get(ctr*numBytes)&mask;
	                            else if (numBytes==2&&(numType==3||numType==2))
	                                floatArray[floatIndex++]=byteBuffer.getShort(ctr*numBytes)&mask;
	                            else if (numBytes==4&&(numType==3||numType==2))
	                                floatArray[floatIndex++]=byteBuffer.getInt(ctr*numBytes)&mask;
	                            else if (numBytes==4&&numType==4)
	                                floatArray[floatIndex++]=byteBuffer.getFloat(ctr*numBytes);
	                            else if (numBytes==8&&(numType==3||numType==2))
	                                floatArray[floatIndex++]=byteBuffer.getLong(ctr*numBytes)&mask;
	                            else if (numBytes==8&&numType==4)
	                                floatArray[floatIndex++]=(float)byteBuffer.getDouble(ctr*numBytes);
	                        }
	        
	                        // A bulk put of one slice moves the float view forward by sliceSize
	                        // values.
	                        workBuffer.put(floatArray);
				        }

		                // check to see if this user needs to be notified.
					    if (loadingInBackground)
					        listener.volumeDataLoaded(ctrT);

                    // something changed, so we bail out
                    } else {
					    // The early return still reports the revert and a final volumeDataLoaded
					    // with the last timepoint index.
					    if (reverting) // reverted it
					        listener.imageRevertedToSaved(true);
					        
					    if (loadingInBackground)
					        listener.volumeDataLoaded(numTimepoints-1);
					    
					    return;
				    }
                }

				// After all timepoints a revert is reported, and a background load signals the
				// last timepoint index.
				if (reverting) // reverted it
				    listener.imageRevertedToSaved(true);

				if (loadingInBackground)
				    listener.volumeDataLoaded(numTimepoints-1);
            }
        } catch (Exception ex) {
		    // On failure a revert reports false, a foreground load rethrows as RuntimeException,
		    // and a background load only prints the error.
		    System.err.println("copyFileToWorkBuffer(): "+ex.getMessage());
            ex.printStackTrace();
		    if (reverting) // reverted it
		        listener.imageRevertedToSaved(false);
		    else if (!loadingInBackground)
		        throw new RuntimeException(ex);
		} finally {
			// input is null when the file was unreadable; the exception from close is then
			// ignored.
			try { input.close(); }
			catch (Exception ex) { }
		}
    }

    // concatenates a series of single slice images into a single array.
    public void concatenateToWorkBuffer(URI [] multiFile, int [] multiImageOffset,
                                        ImageDimensions id, ImageType it,
                                        boolean reverting) {
        // Each file holds one slice at index ctrT*slices+ctrS, so with 30 slices timepoint 2,
        // slice 5 comes from file 65; floats are appended with relative putFloat, so the buffers
        // should be at position 0 on entry.
        int numVoxelsInSlice =id.getNumVoxelsSlice();
        int numVoxelsVolume  =id.getNumVoxelsVolume();
        int numTimepoints    =id.getTimepoints();
        int numSlicesPerVolume=id.getSlices();
        int sliceSize        =numVoxelsInSlice*it.getNumBytesPerVoxel();
        int numBytes         =it.getNumBytesPerVoxel();
        int numType          =it.getByteType();
		long mask            =it.createBitMask();
        boolean error        =false;

        // A revert refills the existing buffers; otherwise makeWorkBuffer supplies float buffers
        // of 4 bytes per voxel.
        if (!reverting)
            makeWorkBuffer(numVoxelsVolume*4, numTimepoints);

        byte [] buf=new byte[sliceSize];
		ByteBuffer byteBuffer=ByteBuffer.wrap(buf);
        if (it.isLittleEndian())
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        else
            byteBuffer.order(ByteOrder.BIG_ENDIAN);

        for (int ctrT=0; ctrT<numTimepoints; ctrT++) {
            ByteBuffer workBuffer=workBuffers[ctrT];
            
            for (int ctrS=0; ctrS<numSlicesPerVolume; ctrS++) {
                int multiFileIndex=ctrT*numSlicesPerVolume+ctrS;

                // if the current count is > the number of files then exit
                if (multiFileIndex>=multiFile.length)
                    break;

                BufferedInputStream input=null;
    			try {
    			    URI file=multiFile[multiFileIndex];
				    // A missing or unreadable slice file becomes a slice of zeros, so later slices
				    // still land at the right offsets.
				    boolean fileIsReadable=Utilities.exists(file)&&Utilities.canRead(file);

                    // if there is a file
                    if (fileIsReadable) {		
			    		input=Utilities.getInputStream(file, false);
				        
                        // skip the offset in dcm for true count in file
				        long bytesToSkip=(long)multiImageOffset[multiFileIndex];
				        long bytesSkipped=input.skip(bytesToSkip);
				        long totalBytesSkipped=bytesSkipped;
				        
				        while (totalBytesSkipped<bytesToSkip) {
				            bytesSkipped=skipOrFail(input, bytesToSkip-totalBytesSkipped);
				            totalBytesSkipped+=bytesSkipped;
				        }

					    // read in a slice's worth.
						int bytesRead=input.read(buf);
						// Reads until a whole slice of sliceSize bytes is in buf.
						int totalBytesRead=bytesRead;
					    while (totalBytesRead<sliceSize) {
						    bytesRead=input.read(buf, totalBytesRead, sliceSize-totalBytesRead);
						    totalBytesRead+=bytesRead;
					    }

					    // Values are decoded in the file's byte order and written in the work
					    // buffer's own order.
					    if (numBytes==1&&(numType==3||numType==2)) { // conversion necessary for unsigned
	                        for (int ctrV=0; ctrV<numVoxelsInSlice; ctrV++)
                                workBuffer.putFloat(byteBuffer.get(ctrV*numBytes)&mask);
					    } else if (numBytes==2
						           &&
						           (numType==3||numType==2)) { // conversion necessary for unsigned
	                        for (int ctrV=0; ctrV<numVoxelsInSlice; ctrV++)
                                workBuffer.putFloat(byteBuffer.getShort(ctrV*numBytes)&mask);
					    } else if (numBytes==4
						           &&
						           (numType==3||numType==2)) { // conversion necessary for unsigned
	                        for (int ctrV=0; ctrV<numVoxelsInSlice; ctrV++)
                                workBuffer.putFloat(byteBuffer.getInt(ctrV*numBytes)&mask);
					    } else if (numBytes==4&&numType==4) {
	                        for (int ctrV=0; ctrV<numVoxelsInSlice; ctrV++)
                                workBuffer.putFloat(byteBuffer.getFloat(ctrV*numBytes));
                        }
                    } else { // if file doesn't exist, we add dummy slice for book keeping
			            for (int ctrV=0; ctrV<numVoxelsInSlice; ctrV++)
				            workBuffer.putFloat((float)0);
			        }
                } catch (Exception ex) {
	                // The break leaves only the slice loop: the failed timepoint stops filling,
	                // and the next timepoint is still tried.
	                System.err.println("concatenateToWorkBuffer() : "+ex.getMessage());
    		        error=true;
    		        break;
                } finally {
			        try { input.close(); }
			        catch (Exception ex) { }
			        input=null;
			    }
            }
        }
        
        // Only a revert reports to the listener, with success unless some slice failed.
        if (reverting) // reverted it
            listener.imageRevertedToSaved(!error);
    }

    // reads a mosaic image and places them in workBuffer
    public void readMosaicToWorkBuffer(URI file, ImageDimensions id, ImageType it, DCM dcm) {
        // Wraps the single file and its image offset as one-element arrays, so only timepoint 0 is
        // read and the loop stops before later timepoints.
        readMosaicToWorkBuffer(new URI[]{file}, new int[] {id.getImageOffset()}, id, it, dcm);
    }

    // reads a mosaic image and places them in workBuffer
    public void readMosaicToWorkBuffer(URI [] multiFile, int [] multiImageOffset, 
                                       ImageDimensions id, ImageType it, DCM dcm) {
        // Each file holds one timepoint as a single 2D image whose tiles are the slices, laid out
        // row by row mosaicCols across; every slice is copied tile by tile into a float volume in
        // that timepoint's buffer.
        int numVoxelsVolume=id.getNumVoxelsVolume();   // per image file
        int mosaicVolSize  =numVoxelsVolume*it.getNumBytesPerVoxel();
        int numTimepoints   =id.getTimepoints();
        int numBytes=it.getNumBytesPerVoxel();
        int numType =it.getByteType();
		long mask=it.createBitMask();
        int numSlices=id.getSlices();
        int numRows  =id.getRows();
        int numCols  =id.getCols();

        int mosaicWidth =dcm.getMosaicWidth();
        int mosaicHeight=dcm.getMosaicHeight();
        int mosaicRows  =dcm.getMosaicRows();
        int mosaicCols  =dcm.getMosaicCols();
        // Tile size is the mosaic's pixel width and height divided by its tile columns and rows; a
        // width of 384 with 6 columns gives 64-pixel tiles.
        int mosaicRowHeight=mosaicHeight/mosaicRows;
        int mosaicColWidth =mosaicWidth/mosaicCols;

        // Called on revert too; buffers whose count and sizes match are reused.
        makeWorkBuffer(numVoxelsVolume*4, numTimepoints); // volumes are floatBuffers

        // now make the byte array used for file reading
        byte [] buf=new byte[mosaicVolSize];
		ByteBuffer byteBuffer=ByteBuffer.wrap(buf);
        if (it.isLittleEndian())
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        else
            byteBuffer.order(ByteOrder.BIG_ENDIAN);

        for (int ctrT=0; ctrT<numTimepoints; ctrT++) {
            // Files map one to one onto timepoints, and once they run out the loop stops, leaving
            // later timepoints unread.
            int multiFileIndex=ctrT;

            // if the current count is > the number of files then exit
            if (multiFileIndex>=multiFile.length)
                break;

            ByteBuffer workBuffer=workBuffers[ctrT];

            BufferedInputStream input=null;
			try {
			    URI file=multiFile[multiFileIndex];
				boolean fileIsReadable=Utilities.exists(file)&&Utilities.canRead(file);

                // if there is a file
                if (fileIsReadable) {		
			        input=Utilities.getInputStream(file, false);
				    
                    // skip the offset in dcm for true count in file
				    long bytesToSkip  =(long)multiImageOffset[multiFileIndex];
				    long bytesSkipped =input.skip(bytesToSkip);
				    long totalBytesSkipped=bytesSkipped;
				    
				    while (totalBytesSkipped<bytesToSkip) {
				        bytesSkipped=skipOrFail(input, bytesToSkip-totalBytesSkipped);
				        totalBytesSkipped+=bytesSkipped;
				    }

					// read in a mosaic
					int totalBytesRead=0;
					// Reading stops at end of stream, and any unread part of buf keeps the
					// previous file's bytes or zeros.
					while (totalBytesRead<mosaicVolSize) {
					    int bytesRead=input.read(buf, totalBytesRead, mosaicVolSize-totalBytesRead);
					    if (bytesRead==-1)
					        break;
					    totalBytesRead+=bytesRead;
					}
								
				    // For slice s, row r and column c, getMosaicOffset gives the source pixel
				    // index, scaled by numBytes to a byte position; output is written in slice,
				    // row, column order.
				    if (numBytes==1&&(numType==3||numType==2)) { // conversion necessary for unsigned
				        for (int ctrS=0; ctrS<numSlices; ctrS++) {
				            for (int ctrR=0; ctrR<numRows; ctrR++) {
				                for (int ctrC=0; ctrC<numCols; ctrC++)
                                    workBuffer.putFloat(byteBuffer.get(getMosaicOffset(mosaicCols, mosaicColWidth, mosaicRowHeight, mosaicWidth, ctrC, ctrR, ctrS)*numBytes)&mask);
				            }
	                    }
				    } else if (numBytes==2&&(numType==3||numType==2)) { // conversion necessary for unsigned
				        for (int ctrS=0; ctrS<numSlices; ctrS++) {
				            for (int ctrR=0; ctrR<numRows; ctrR++) {
				                for (int ctrC=0; ctrC<numCols; ctrC++)
                                    workBuffer.putFloat(byteBuffer.getShort(getMosaicOffset(mosaicCols, mosaicColWidth, mosaicRowHeight, mosaicWidth, ctrC, ctrR, ctrS)*numBytes)&mask);
				            }
	                    }
				    } else if (numBytes==4&&(numType==3||numType==2)) { // conversion necessary for unsigned
				        for (int ctrS=0; ctrS<numSlices; ctrS++) {
				            for (int ctrR=0; ctrR<numRows; ctrR++) {
				                for (int ctrC=0; ctrC<numCols; ctrC++)
                                    workBuffer.putFloat(byteBuffer.getInt(getMosaicOffset(mosaicCols, mosaicColWidth, mosaicRowHeight, mosaicWidth, ctrC, ctrR, ctrS)*numBytes)&mask);
				            }
	                    }
				    } else if (numBytes==4&&numType==4) {
				        for (int ctrS=0; ctrS<numSlices; ctrS++) {
				            for (int ctrR=0; ctrR<numRows; ctrR++) {
				                for (int ctrC=0; ctrC<numCols; ctrC++)
                                    workBuffer.putFloat(byteBuffer.getFloat(getMosaicOffset(mosaicCols, mosaicColWidth, mosaicRowHeight, mosaicWidth, ctrC, ctrR, ctrS)*numBytes));
				            }
                        }
				    }
				} else { // if file doesn't exist, we add dummy blank images for book keeping
				    for (int ctrS=0; ctrS<numSlices; ctrS++) {
				        for (int ctrR=0; ctrR<numRows; ctrR++) {
				            for (int ctrC=0; ctrC<numCols; ctrC++)
					            workBuffer.putFloat((float)0);
					    }
				    }
			    }
            } catch (Exception ex) {
                // Any failure aborts the whole read as a RuntimeException, which revertToSaved
                // turns into a failed revert.
                System.err.println("concatenateToWorkBuffer() : "+ex.getMessage());
                throw new RuntimeException(ex);
			} finally {
				try { input.close(); }
				catch (Exception ex) { }
				input=null;
			}
        }
   }
    
    // skips up to the given number of bytes, failing at end of stream
    private static long skipOrFail(InputStream in, long n) throws IOException {
        // skip may return 0 before the end of the stream, so one byte is read to tell the cases
        // apart: -1 means the stream ended, otherwise that byte counts as one skipped.
        long skipped=in.skip(n);
        if (skipped>0)
            return skipped;
        if (in.read()==-1)
            throw new EOFException();
        return 1;
    }

    // used for mosaic
    private int getMosaicOffset(int mosaicCols, int mosaicColWidth, int mosaicRowHeight, int mosaicWidth, int xLoc, int yLoc, int zLoc) {
	    // Tile column is slice mod mosaicCols and tile row is slice divided by mosaicCols: with 4
	    // tile columns, 64-pixel tiles and width 256, slice 5 at x=10, y=3 gives x=74 and
	    // y=67*256=17152, so index 17226.
	    xLoc=(zLoc%mosaicCols)*mosaicColWidth+xLoc;
	    yLoc=((zLoc/mosaicCols)*mosaicRowHeight+yLoc)*mosaicWidth;

	    return xLoc+yLoc;
    }
    
    // reads an ascii file into workBuffer
    public void readASCIIFileToWorkBuffer(URI file, ImageDimensions id, ImageType it, boolean reverting) {
        // Parses whitespace-separated numbers from one text volume into timepoint 0 as floats,
        // reading the file in 4096-byte chunks through the scratch array and stopping after
        // numVoxelsVolume values.
        BufferedInputStream input=null;
        int numVoxelsVolume=id.getNumVoxelsVolume();
        int voxelCtr       =0;
    	try {
		    boolean fileIsReadable=Utilities.exists(file)&&Utilities.canRead(file);
		    
            // A revert over a readable file refills the existing buffer from its start; otherwise
            // a one-timepoint buffer is set up through makeWorkBuffer.
            if (reverting&&fileIsReadable) {
                workBuffers[0].rewind();
            } else
			    makeWorkBuffer(numVoxelsVolume*4, 1); // volumes are floatBuffers

		    ByteBuffer workBuffer=workBuffers[0];	// one workBuffer
                            
			// if there is a file
                if (fileIsReadable) {
			    input=Utilities.getInputStream(file, false);
					
				long bytesToSkip=(long)id.getImageOffset();
				long bytesSkipped=input.skip(bytesToSkip);
				long totalBytesSkipped=bytesSkipped;
				        
				while (totalBytesSkipped<bytesToSkip) {
				    bytesSkipped=skipOrFail(input, bytesToSkip-totalBytesSkipped);
				    totalBytesSkipped+=bytesSkipped;
				}

					// loop thru file to EOF reading data
			    int bytesRead=input.read(buffer);
			    // Carries the last token of each chunk, which the chunk boundary may have cut,
			    // into the next chunk's text.
			    String currentToken="";

			    while (bytesRead!=-1&&voxelCtr<numVoxelsVolume) {
				    // The held token is prepended: chunks "1.5 2" and "5 3" first store 1.5 and
				    // hold 2, then "25 3" stores 25 and holds 3.
				    StringTokenizer tokenizer=new StringTokenizer(currentToken+
											                      new String(buffer, 0, bytesRead));

				    // tokenizer token by token while more exist
				    currentToken=tokenizer.nextToken();
			        while (tokenizer.hasMoreTokens()&&voxelCtr<numVoxelsVolume) {
				        workBuffer.putFloat(Float.parseFloat(currentToken));
						voxelCtr++;
						currentToken=tokenizer.nextToken();
			        }

				    // keep the held token separate if this chunk ended with whitespace
				    if (Character.isWhitespace((char)buffer[bytesRead-1]))
				        currentToken+=" ";

				    bytesRead=input.read(buffer);
				}

				// get last number if it didn't end with a space
				if (voxelCtr<numVoxelsVolume) {
	                // When the file runs out before numVoxelsVolume values, the held token is the
	                // last value; both branches parse and store it the same way.
	                if (reverting) {
						float temp=Float.parseFloat(currentToken);
	                    workBuffer.putFloat(temp);
				    } else
				        workBuffer.putFloat(Float.parseFloat(currentToken));
				}
			} // end of fileIsReadable

		    // Success is reported even for an unreadable file, whose buffer was only set up and
		    // not filled.
		    if (reverting) // reverted it
                listener.imageRevertedToSaved(true);
		} catch (Exception ex) {
        	// Parse and read errors print just the message; a revert reports failure and a normal
        	// read returns quietly.
        	System.err.println(ex.getMessage());
			if (reverting) // reverted it
                listener.imageRevertedToSaved(false);
		} finally {
			try { input.close(); }
			catch (Exception ex) { }
		}
	}

    // used for variable spacing reslicing.  does nothing in this default
    // version.
    public void fixVariableSpacing(ImageDimensions id, VoxelDimensions vd,
                                   ImageRange ir,
                                   float [] sliceSpacing, float [] ratios) {
    }

    // used by background loading
    public void rewindWorkBuffers() {
        if (workBuffers!=null) {
			for (int ctr=0; ctr<workBuffers.length; ctr++)
	            workBuffers[ctr].rewind();
		}
    }
    
    public void clearBuffer(ByteBuffer buf) {
        // Zeros buf by copying the zeroed scratch array over it in 4096-byte chunks, then resets
        // every work buffer and the temp buffer to position 0; workBuffers must not be null. A
        // 10000-byte buffer takes 2 full chunks and 1808 remaining bytes.
        int size=buf.limit();
        int numIterations=size/BUFFER_SIZE;
        int remainder=size%BUFFER_SIZE;
        // Starts at 0 because the bulk puts are relative; afterwards buf stays at its limit unless
        // it is one of the buffers reset below.
        buf.position(0);

		// this zeros out buffer
		for (int ctr=0; ctr<buffer.length; ctr++)
			buffer[ctr]=0;

	    for (int ctr=0; ctr<numIterations; ctr++)
            buf.put(buffer);

		if (remainder>0)
            buf.put(buffer, 0, remainder);
	    
	    for (int ctr=0; ctr<workBuffers.length; ctr++)
	        workBuffers[ctr].position(0);

		if (tempBuffer!=null)
		    tempBuffer.position(0);
    }

    public void setBackgroundLoading(boolean backgroundLoading) {
        this.backgroundLoading=backgroundLoading;
    }

    public boolean isBackgroundLoading() {
        return backgroundLoading;
    }

// private classes
    class KillException extends Exception {
        private static final long serialVersionUID = 1L;

        public KillException() {
        }
        
        /**
         * Keeps the wrapped exception as the cause, whose toString becomes the message shown after
         * the prefix.
         */
        public KillException(Exception ex) {
            super(ex);
        }
        
        /**
         * The no-argument form has a null message, so this returns "Process killed! null"; the
         * wrapping form appends the cause's text.
         */
        public String getMessage() {
            return "Process killed! "+super.getMessage();
        }
    }
}
