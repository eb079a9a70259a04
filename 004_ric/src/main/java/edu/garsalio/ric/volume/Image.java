/*
 * Loads voxel data from image files into one ByteBuffer per timepoint (the work buffers) and
 * writes voxel data back out to plain or gzip files. readFile picks the loader. Read-only integer
 * images keep their native width. ASCII, multi-file and single-file images are converted to 4-byte
 * floats, with packed RGB kept as int bits. A multi-timepoint single file can load its first
 * volume on the calling thread and the rest on a worker thread that reports each volume through
 * ImageListener. The writers read values from a VoxelValue or a Volume, stage them in the shared 6
 * KB byte array, stream them to disk and then report through listener.imageSaved. The static cli
 * flag, the RGB and native-type flags and the save mask are shared state that steers which branch
 * each loader and writer takes.
 */
package edu.garsalio.ric.volume;

import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

/**
 * The byte array field buffer is shared as staging space by the ASCII reader, copyDataToTempBuffer
 * and every writer, including the ones started on their own threads.
 */
public class Image
  {
    /**
     * A single-volume float copy of one timepoint's work buffer, filled by copyDataToTempBuffer.
     * It holds 4 bytes per voxel and is created by makeTempBuffer.
     */
    private ByteBuffer tempBuffer;

    /**
     * One buffer per timepoint. Converted loads store 4 bytes per voxel, as a float or as packed
     * RGB int bits; copyNativeTypeToWorkBuffer stores the file's own voxel width. makeWorkBuffer
     * replaces the array when the sizes no longer match.
     */
    private ByteBuffer[] workBuffers;

    /**
     * Receives imageRevertedToSaved, volumeDataLoaded and imageSaved callbacks. Only some write
     * paths check it for null, and clear() sets it to null.
     */
    private ImageListener listener;

    /**
     * Set only by the resampling doWriteWorkBufferToFile overload; the simpler writers create a
     * local ProgressBar that hides this field.
     */
    private ProgressBar pb;

    private ProgressBarListener pbListener;

    /**
     * Every doCopyFileToWorkBuffer call overwrites this at its start. A running pass compares it
     * with its own argument before each volume, so a later foreground call, which sets it to
     * false, makes an earlier background pass stop.
     */
    private boolean backgroundLoading;

    /**
     * When true, voxels are held as native integers or packed RGB rather than floats. The
     * resampling writer then reads them with getNativeIntegerValueAtIndex instead of sampling
     * float values.
     */
    private boolean nativeDataType;

    private boolean readOnly;

    /**
     * When true, type-6 voxels are packed into one int as first byte << 16 | second << 8 | third.
     * When false they are averaged to one gray float.
     */
    private boolean isRGBMode;

    /**
     * The resampling writer ANDs each native value with this mask; -1 keeps every bit. It is reset
     * to -1 in that writer's finally block, so a mask set beforehand applies to one save only.
     */
    private long nativeDataTypeSaveMask = -1;

    /**
     * The 6 KB staging array. Data moves between buffers and streams in chunks of this size.
     */
    private final byte[] buffer = new byte[BUFFER_SIZE];

    /**
     * 6144 bytes. It divides evenly by 1, 2 and 4, so a full chunk of 1-, 2- or 4-byte voxels
     * fills it exactly; 1000 float voxels (4000 bytes) make 0 full chunks and a 4000-byte
     * remainder.
     */
    private static final int BUFFER_SIZE = 6 * 1024;

    /**
     * Static, so it is shared by every Image. When true, a multi-timepoint single file is read
     * entirely on the calling thread.
     */
    private static boolean cli;


    /**
     * Prefers a direct buffer in native byte order. On OutOfMemoryError it logs and falls back to
     * a heap buffer, which keeps ByteBuffer's default big-endian order because no order is set on
     * it.
     */
    public static ByteBuffer makeBuffer(int size)
      {
        ByteBuffer bb = null;
        try
          {
            // try using direct buffer first
            bb = ByteBuffer.allocateDirect(size);
            bb.order(ByteOrder.nativeOrder());


          }
        catch (OutOfMemoryError err)
          {
            AppLogger.error(err);
            bb = ByteBuffer.allocate(size);


          }
        return bb;
      }


    /**
     * Each buffer holds size bytes, and the array has one buffer per timepoint; a count of 0 gives
     * an empty array.
     */
    public static ByteBuffer[] makeBuffers(int size, int numTimepoints)
      {
        ByteBuffer[] buffersNew;
        buffersNew = new ByteBuffer[numTimepoints];
        for (int ctr = 0; ctr < numTimepoints; ctr++)
            buffersNew[ctr] = makeBuffer(size);
        return buffersNew;
      }


    public ProgressBar getProgressBar()
      {
        return pb;
      }


    public ByteBuffer getTempBuffer()
      {
        return tempBuffer;
      }


    public boolean isBackgroundLoading()
      {
        return backgroundLoading;
      }


    public boolean isNativeIntegerType()
      {
        return nativeDataType;
      }


    public boolean isReadOnly()
      {
        return readOnly;
      }


    public void setBackgroundLoading(boolean backgroundLoading)
      {
        this.backgroundLoading = backgroundLoading;
      }


    public void setBuffers(ByteBuffer[] buffers)
      {
        workBuffers = buffers;
      }


    public void setProgressBarListener(ProgressBarListener aListener)
      {
        pbListener = aListener;
      }


    public void setUser(ImageListener aListener)
      {
        listener = aListener;
      }


    /**
     * Loads a series stored as many files, each holding whole slices, into float work buffers.
     * Files are taken in order, numFilesPerVolume per timepoint, and each file's slices are
     * appended to that timepoint's buffer with relative puts. An unreadable file contributes zeros
     * so later slices keep their place. An IOException stops the current timepoint's file loop
     * only. When reverting, the existing buffers are reused and the listener hears whether any
     * file failed.
     */
    private void concatenateToWorkBuffer(URI[] multiFile, int[] multiImageOffset,
      ImageDimensions id, ImageType it, boolean reverting)
      {
        int numVoxelsInSlice = id.getNumVoxelsSlice();
        int numVoxelsVolume = id.getNumVoxelsVolume();
        int numTimepoints = id.getTimepoints();
        int sliceSize = numVoxelsInSlice * it.getNumBytesPerVoxel();
        int numBytes = it.getNumBytesPerVoxel();
        int numType = it.getByteType();
        long mask = it.createBitMask();
        // The number of slices in each file, by integer division. 60 slices × 2 timepoints in 4
        // files gives 30 slices per file; in 120 files it gives 1.
        int iterations = id.getSlices() * numTimepoints / multiFile.length;
        // With 2 timepoints and 4 files this is 2, so files 0–1 make volume 0 and files 2–3 make
        // volume 1.
        int numFilesPerVolume = multiFile.length / numTimepoints;
        boolean error = false;

        // When reverting, the existing buffers keep their allocation; otherwise makeWorkBuffer
        // provides 4 bytes per voxel for every timepoint, reusing buffers that already match.
        if (!reverting)
            makeWorkBuffer(numVoxelsVolume * 4, numTimepoints);

        // buf holds one slice of raw file bytes. byteBuffer wraps the same array, so bytes read
        // into buf can be read back through byteBuffer's absolute gets without copying.
        byte[] buf = new byte[sliceSize];
        ByteBuffer byteBuffer = ByteBuffer.wrap(buf);

        // The image type's byte order governs every multi-byte get below, so a 2-byte value stored
        // as 0x01 0x02 reads as 258 big-endian or 513 little-endian.
        if (it.isLittleEndian())
          {
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
          }
        else
          {
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
          }

        // byte type 6 holds packed 24-bit RGB voxels
        if (!Volume.isDisableRGB() && numType == 6)
          {
            // Setting RGB mode here, before the loop, makes the type-6 branch below pack the three
            // bytes instead of averaging them. With RGB disabled, these voxels become gray floats.
            setRGBMode(true);
            nativeDataType = true;
          }

        for (int ctrT = 0; ctrT < numTimepoints; ctrT++)
          {
            // Relative puts advance this buffer's position, so successive files for one timepoint
            // land one after another.
            ByteBuffer workBuffer = workBuffers[ctrT];

            for (int ctrS = 0; ctrS < numFilesPerVolume; ctrS++)
              {
                // Maps the timepoint and file counter to a flat file index: ctrT 1, 60 files per
                // volume and ctrS 5 give file 65.
                int multiFileIndex = (ctrT * numFilesPerVolume) + ctrS;

                if (multiFileIndex >= multiFile.length)
                    break;

                BufferedInputStream input = null;

                try
                  {
                    URI file = multiFile[multiFileIndex];
                    boolean fileIsReadable = FileUtilities.exists(file)
                      && FileUtilities.canRead(file);

                    if (fileIsReadable)
                      {
                        input = FileUtilities.getInputStream(file, false);

                        // Each file has its own header offset. skip() may move less than asked or
                        // return 0, so the loop repeats. On a 0 result a single read() tests for
                        // end of stream and counts as one skipped byte, and end of stream stops
                        // skipping.
                        long bytesToSkip = multiImageOffset[multiFileIndex];
                        long bytesSkipped = input.skip(bytesToSkip);
                        long totalBytesSkipped = bytesSkipped;

                        while (totalBytesSkipped < bytesToSkip)
                          {
                            bytesSkipped = input.skip(bytesToSkip - totalBytesSkipped);
                            if (bytesSkipped <= 0)
                              {
                                if (input.read() == -1)
                                    break;
                                bytesSkipped = 1;
                              }
                            totalBytesSkipped += bytesSkipped;
                          }

                        for (int ctr = 0; ctr < iterations; ctr++)
                          {
                            // read() may return fewer bytes than a slice, so it is repeated until
                            // the slice is full or the stream ends.
                            int bytesRead = input.read(buf);
                            int totalBytesRead = bytesRead;

                            while (bytesRead != -1 && totalBytesRead < sliceSize)
                              {
                                bytesRead = input.read(buf, totalBytesRead, sliceSize
                                  - totalBytesRead);
                                if (bytesRead != -1)
                                    totalBytesRead += bytesRead;
                              }

                            // Integer types 2 and 3 are read at their width, widened, ANDed with
                            // the type's bit mask and stored as floats. With a mask of 0xFF, for
                            // example, the byte -1 becomes 255.
                            if (numBytes == 1
                              && (numType == 3 || numType == 2))
                              {
                                for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++)
                                    workBuffer.putFloat(byteBuffer.get(ctrV * numBytes) & mask);
                              }
                            else if (numBytes == 2
                              && (numType == 3 || numType == 2))
                              {
                                for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++)
                                    workBuffer.putFloat(byteBuffer.getShort(ctrV * numBytes) & mask);
                              }
                            else if (numBytes == 4
                              && (numType == 3 || numType == 2))
                              {
                                for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++)
                                    workBuffer.putFloat(byteBuffer.getInt(ctrV * numBytes) & mask);
                              }
                            else if (numBytes == 4 && numType == 4)
                              {
                                for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++)
                                    workBuffer.putFloat(byteBuffer.getFloat(ctrV * numBytes));
                              }
                            else if (numType == 6)
                              {
                                if (isRGBMode)
                                  {
                                    int a, b, c;

                                    for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++)
                                      {
                                        a = 0xFF & byteBuffer.get(ctrV * numBytes);
                                        b = 0xFF & byteBuffer.get((ctrV * numBytes) + 1);
                                        c = 0xFF & byteBuffer.get((ctrV * numBytes) + 2);
                                        // Bytes 0x12, 0x34, 0x56 become the int 0x123456; the
                                        // first byte lands in bits 16–23.
                                        workBuffer.putInt(c | (b << 8) | (a << 16));
                                      }
                                  }
                                else
                                  {
                                    int a, b, c;

                                    for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++)
                                      {
                                        a = 0xFF & byteBuffer.get(ctrV * numBytes);
                                        b = 0xFF & byteBuffer.get((ctrV * numBytes) + 1);
                                        c = 0xFF & byteBuffer.get((ctrV * numBytes) + 2);
                                        // Bytes 30, 60 and 90 average to 60.0.
                                        workBuffer.putFloat((a + b + c) / 3f);
                                      }
                                  }
                              }
                          }
                      }
                    else
                      {
                        // Zero fill keeps later files aligned with their timepoint: each skipped
                        // file still advances the buffer by iterations full slices.
                        for (int ctr = 0; ctr < iterations; ctr++)
                          {
                            for (int ctrV = 0; ctrV < numVoxelsInSlice; ctrV++)
                                workBuffer.putFloat(0);
                          }
                      }
                  }
                catch (IOException ex)
                  {
                    // Logs the failure and marks the load as failed. The break ends this
                    // timepoint's file loop; the next timepoint still loads.
                    AppLogger.error(ex);
                    error = true;
                    break;
                  }
                finally
                  {
                    // Runs for each file, whether it was read, zero-filled or failed. A failure to
                    // close only produces a warning.
                    try
                      {
                        if (input != null)
                            input.close();
                      }
                    catch (IOException ex)
                      {
                        AppLogger.warn(ex);
                      }
                    input = null;
                  }
              }
          }
        // Only a revert reports back. A normal load gives no callback from this path.
        if (reverting)
            listener.imageRevertedToSaved(!error);
      }


    /**
     * Sizes the float work buffers, then loads. A single volume, or a multi-volume load under cli
     * or forceLoadInThread, is read entirely on the calling thread. Otherwise volume 0 is read now
     * with forceFirstOnly, and a worker thread reads volumes 1 onward with loadingInBackground
     * true. Read errors in that worker are only logged inside doCopyFileToWorkBuffer and its
     * exception is dropped. Only the synchronous calls can throw VolumeIOException to the caller.
     */
    private void copyFileToWorkBuffer(final URI file, final ImageDimensions id,
      final ImageType it, final boolean reverting, final boolean forceLoadInThread)
      throws VolumeIOException
      {
        final int numTimepoints = id.getTimepoints();

        if (!reverting)
            makeWorkBuffer(id.getNumVoxelsVolume() * 4, numTimepoints);

        if (numTimepoints > 1)
          {
            if (cli || forceLoadInThread)
              {
                // load all volumes at once
                doCopyFileToWorkBuffer(file, id, it, false, false, false, forceLoadInThread);
              }
            else
              {
                // load first volume first
                doCopyFileToWorkBuffer(file, id, it, reverting, false, true, forceLoadInThread);
                // The worker's call sets backgroundLoading to true, skips the first volume's bytes
                // and starts at timepoint 1. A later foreground load resets the flag, and the
                // worker then stops at its next volume.
                Thread workThread = new Thread(new Runnable()
                  {
                    @Override
                    public void run()
                      {
                        // load remaining volumes (in a separate thread)
                        try
                          {
                            doCopyFileToWorkBuffer(file, id, it, reverting, true, false,
                              forceLoadInThread);
                          }
                        catch (VolumeIOException ex)
                          {
                            // a background pass only logs its read errors
                          }
                      }
                  }, "Image.copyFileToWorkBuffer() Thread");
                workThread.start();
              }
          }
        else
          {
            // if there is only one volume, there's no need to load it half at a time
            doCopyFileToWorkBuffer(file, id, it, reverting, false, false, forceLoadInThread);
          }
      }


    /**
     * Buffers hold the file's own width, so 256×256×60 voxels at 2 bytes each need 7,864,320 bytes
     * per timepoint.
     */
    private void copyNativeTypeToWorkBuffer(URI file, ImageDimensions id, ImageType it)
      {
        makeWorkBuffer(id.getNumVoxelsVolume() * it.getNumBytesPerVoxel(), id.getTimepoints());
        doCopyNativeTypeToWorkBuffer(file, id, it, it.isCompressed());
      }


    /**
     * Reads one image file into the float work buffers for timepoints minT..maxT. There are three
     * modes. forceFirstOnly loads only timepoint 0. A background pass (not cli, not forced, more
     * than one timepoint, not first-only) skips volume 0's bytes and starts at 1. Any other call
     * loads all timepoints. Conversion rules match concatenateToWorkBuffer, plus 8-byte integer
     * and double types. On IOException a revert reports failure, a foreground load throws
     * VolumeIOException, and a background pass only logs.
     */
    private void doCopyFileToWorkBuffer(URI file, ImageDimensions id, ImageType it,
      boolean reverting, boolean loadingInBackground, boolean forceFirstOnly,
      boolean forceLoadInThread) throws VolumeIOException
      {
        BufferedInputStream input = null;
        final int numBytes = it.getNumBytesPerVoxel();
        final int numType = it.getByteType();
        final long mask = it.createBitMask();
        // A URI that is not a local file is treated as readable, and only opening the stream tests
        // it. An unreadable local file makes the method do nothing, with no callback.
        final boolean fileIsReadable = !FileUtilities.uriIsFile(file)
          || new File(file).exists() && new File(file).canRead();
        final int numTimepointsImage = id.getTimepoints();
        final int numSlices = id.getSlices();
        // Here sliceSize counts voxels (cols × rows), not bytes; the raw slice array below
        // multiplies by numBytes.
        final int sliceSize = id.getCols() * id.getRows();
        int skip = 0;
        int minT = 0;
        int maxT = id.getTimepoints() - 1;

        // Must run before the loop's check at the volume loop: a foreground call stores false
        // here, which stops any background pass that is still running.
        setBackgroundLoading(loadingInBackground);

        if (forceFirstOnly)
          {
            maxT = 0;
            minT = 0;
          }
        else if (!cli && !forceLoadInThread && !forceFirstOnly && numTimepointsImage > 1)
          {
            // Skips one whole raw volume: 128×128×40 voxels at 2 bytes each gives 1,310,720 bytes
            // on top of the header offset.
            skip = id.getNumVoxelsVolume() * numBytes;
            minT = 1;
          }

        if (!Volume.isDisableRGB() && numType == 6)
          {
            setRGBMode(true);
            nativeDataType = true;
          }
        try
          {
            if (fileIsReadable)
              {
                input = FileUtilities.getInputStream(file, it.isCompressed());

                long bytesToSkip = id.getImageOffset() + skip;
                long bytesSkipped = input.skip(bytesToSkip);
                long totalBytesSkipped = bytesSkipped;

                while (totalBytesSkipped < bytesToSkip)
                  {
                    bytesSkipped = input.skip(bytesToSkip - totalBytesSkipped);
                    if (bytesSkipped <= 0)
                      {
                        if (input.read() == -1)
                            break;
                        bytesSkipped = 1;
                      }
                    totalBytesSkipped += bytesSkipped;
                  }

                byte[] bufferArray = new byte[sliceSize * numBytes];
                ByteBuffer byteBuffer = ByteBuffer.wrap(bufferArray);

                if (it.isLittleEndian())
                  {
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                  }
                else
                  {
                    byteBuffer.order(ByteOrder.BIG_ENDIAN);
                  }

                // A revert overwrites the existing buffers from the start, so each position is
                // reset to 0 first.
                if (reverting)
                  {
                    rewindWorkBuffers();
                  }

                // One float slice is reused for every slice. workBuffer.put(floatArray) then
                // appends it, so slices fill the volume in file order.
                float[] floatArray = new float[sliceSize];
                for (int ctrT = minT; ctrT <= maxT; ctrT++)
                  {
                    // The float view starts at the byte buffer's current position, 0 after
                    // makeWorkBuffer or a rewind, and uses that buffer's byte order. Its own
                    // position advances while the byte buffer's position stays put.
                    FloatBuffer workBuffer = workBuffers[ctrT].asFloatBuffer();

                    // The cancellation check runs once per volume. When a newer load has changed
                    // backgroundLoading, this pass breaks out, and the completion callbacks after
                    // the loop still run.
                    if (loadingInBackground == backgroundLoading)
                      {
                        for (int ctrS = 0; ctrS < numSlices; ctrS++)
                          {
                            int floatIndex = 0;
                            // Fills the slice array through repeated reads until it is full or the
                            // stream ends.
                            int totalBytesRead = input.read(bufferArray);
                            if (totalBytesRead != -1)
                              {
                                while (totalBytesRead < bufferArray.length)
                                  {
                                    int bytesRead = input.read(bufferArray, totalBytesRead,
                                      bufferArray.length - totalBytesRead);
                                    if (bytesRead == -1)
                                        break;
                                    totalBytesRead += bytesRead;
                                  }
                              }
                            for (int ctr = 0; ctr < sliceSize; ctr++)
                              {
                                if (numBytes == 1
                                  && (numType == 3 || numType == 2))
                                  {
                                    // Each branch decodes voxel ctr at byte offset ctr × numBytes
                                    // using the file's byte order. Integer types 2 and 3 are
                                    // masked, and types 4 are read as float or double.
                                    floatArray[floatIndex++] = byteBuffer.get(ctr * numBytes) & mask;
                                  }
                                else if (numBytes == 2
                                  && (numType == 3 || numType == 2))
                                  {
                                    floatArray[floatIndex++] = byteBuffer.getShort(ctr * numBytes)
                                      & mask;
                                  }
                                else if (numBytes == 4
                                  && (numType == 3 || numType == 2))
                                  {
                                    floatArray[floatIndex++] = byteBuffer.getInt(ctr * numBytes)
                                      & mask;
                                  }
                                else if (numBytes == 4 && numType == 4)
                                  {
                                    floatArray[floatIndex++] = byteBuffer.getFloat(ctr * numBytes);
                                  }
                                else if (numBytes == 8
                                  && (numType == 3 || numType == 2))
                                  {
                                    floatArray[floatIndex++] = byteBuffer.getLong(ctr * numBytes)
                                      & mask;
                                  }
                                else if (numBytes == 8 && numType == 4)
                                  {
                                    floatArray[floatIndex++] = (float) byteBuffer.getDouble(ctr
                                      * numBytes);
                                  }
                                else if (numType == 6)
                                  {
                                    if (isRGBMode)
                                      {
                                        int a = 0xFF & byteBuffer.get(ctr * numBytes);
                                        int b = 0xFF & byteBuffer.get((ctr * numBytes) + 1);
                                        int c = 0xFF & byteBuffer.get((ctr * numBytes) + 2);
                                        // The packed value is at most 0xFFFFFF, so bits 24–31 are
                                        // clear. The float is never NaN, and its raw bits match
                                        // the putInt result in concatenateToWorkBuffer.
                                        floatArray[floatIndex++] = Float.intBitsToFloat(c
                                          | (b << 8) | (a << 16));
                                      }
                                    else
                                      {
                                        int a = 0xFF & byteBuffer.get(ctr * numBytes);
                                        int b = 0xFF & byteBuffer.get((ctr * numBytes) + 1);
                                        int c = 0xFF & byteBuffer.get((ctr * numBytes) + 2);
                                        // Gray value is the plain mean: 255, 0, 0 gives 85.0.
                                        floatArray[floatIndex++] = (a + b + c) / 3f;
                                      }
                                  }
                              }
                            workBuffer.put(floatArray);
                          }
                      }
                    else
                        break;

                    // A background pass reports each volume once it is filled, so a viewer can use
                    // it before the rest arrive.
                    if (loadingInBackground)
                        listener.volumeDataLoaded(ctrT);
                  }

                if (reverting)
                    listener.imageRevertedToSaved(true);
                // A background pass also reports the last index. This happens even when it broke
                // out early.
                if (loadingInBackground)
                    listener.volumeDataLoaded(numTimepointsImage - 1);
              }
          }
        catch (IOException ex)
          {
            // A revert reports failure, a foreground load rethrows as VolumeIOException, and a
            // background pass only logs, since nobody is waiting on it.
            AppLogger.error(ex);
            if (reverting)
                listener.imageRevertedToSaved(false);
            else if (!loadingInBackground)
                throw new VolumeIOException(ex);
          }
        catch (IndexOutOfBoundsException ex)
          {
            // Index errors from the absolute gets are logged and, for a revert, reported as a
            // failed revert. They are not rethrown.
            AppLogger.error(ex);
            if (reverting)
                listener.imageRevertedToSaved(false);
          }
        finally
          {
            if (input != null)
              {
                try
                  {
                    input.close();
                  }
                catch (IOException ex)
                  {
                    AppLogger.warn(ex);
                  }
              }
          }
      }


    /**
     * Copies raw voxels at their native width (1, 2, 4 or 8 bytes) into the work buffers,
     * converting only byte order. No mask, RGB handling or float conversion is applied. All
     * timepoints are read with no skip beyond the header offset. I/O errors are only logged, and
     * no listener is called.
     */
    private void doCopyNativeTypeToWorkBuffer(URI file, ImageDimensions id, ImageType it,
      boolean isCompressed)
      {
        BufferedInputStream input = null;
        int numBytes = it.getNumBytesPerVoxel();
        boolean fileIsReadable = !FileUtilities.uriIsFile(file)
          || new File(file).exists() && new File(file).canRead();
        final int numSlices = id.getSlices();
        final int sliceSize = id.getCols() * id.getRows();
        int skip = 0;
        int minT = 0;
        int maxT = id.getTimepoints() - 1;

        try
          {
            if (fileIsReadable)
              {
                input = FileUtilities.getInputStream(file, isCompressed);

                long bytesToSkip = id.getImageOffset() + skip;
                long bytesSkipped = input.skip(bytesToSkip);
                long totalBytesSkipped = bytesSkipped;

                while (totalBytesSkipped < bytesToSkip)
                  {
                    bytesSkipped = input.skip(bytesToSkip - totalBytesSkipped);
                    if (bytesSkipped <= 0)
                      {
                        if (input.read() == -1)
                            break;
                        bytesSkipped = 1;
                      }
                    totalBytesSkipped += bytesSkipped;
                  }

                byte[] bufferArray = new byte[sliceSize * numBytes];
                ByteBuffer byteBuffer = ByteBuffer.wrap(bufferArray);

                if (it.isLittleEndian())
                  {
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                  }
                else
                  {
                    byteBuffer.order(ByteOrder.BIG_ENDIAN);
                  }

                // Only the array matching the voxel width is allocated, and the later branches
                // test the same width.
                byte[] byteArray = null;
                short[] shortArray = null;
                int[] intArray = null;
                long[] longArray = null;

                if (numBytes == 1)
                    byteArray = new byte[sliceSize];
                else if (numBytes == 2)
                    shortArray = new short[sliceSize];
                else if (numBytes == 4)
                    intArray = new int[sliceSize];
                else if (numBytes == 8)
                    longArray = new long[sliceSize];

                for (int ctrT = minT; ctrT <= maxT; ctrT++)
                  {
                    ByteBuffer byteArrayBuffer = null;
                    ShortBuffer shortArrayBuffer = null;
                    IntBuffer intArrayBuffer = null;
                    LongBuffer longArrayBuffer = null;

                    // The byte path writes through the work buffer itself, so its position
                    // advances. The short, int and long views each keep their own position from 0,
                    // so each slice is appended after the previous one in that view.
                    byteArrayBuffer = workBuffers[ctrT];
                    shortArrayBuffer = workBuffers[ctrT].asShortBuffer();
                    intArrayBuffer = workBuffers[ctrT].asIntBuffer();
                    longArrayBuffer = workBuffers[ctrT].asLongBuffer();

                    for (int ctrS = 0; ctrS < numSlices; ctrS++)
                      {
                        int index = 0;
                        int totalBytesRead = input.read(bufferArray);
                        if (totalBytesRead != -1)
                          {
                            while (totalBytesRead < bufferArray.length)
                              {
                                int bytesRead = input.read(bufferArray, totalBytesRead,
                                  bufferArray.length - totalBytesRead);
                                if (bytesRead == -1)
                                    break;
                                totalBytesRead += bytesRead;
                              }
                          }
                        for (int ctr = 0; ctr < sliceSize; ctr++)
                          {
                            // byteBuffer uses the file's byte order and the views use the work
                            // buffer's order, so this copy converts between them. For example,
                            // 0x01 0x02 from a big-endian file becomes the short 258, stored in
                            // native order.
                            if (numBytes == 1)
                                byteArray[index++] = byteBuffer.get(ctr * numBytes);
                            else if (numBytes == 2)
                                shortArray[index++] = byteBuffer.getShort(ctr * numBytes);
                            else if (numBytes == 4)
                                intArray[index++] = byteBuffer.getInt(ctr * numBytes);
                            else if (numBytes == 8)
                                longArray[index++] = byteBuffer.getLong(ctr * numBytes);
                          }
                        if (numBytes == 1)
                            byteArrayBuffer.put(byteArray);
                        else if (numBytes == 2)
                            shortArrayBuffer.put(shortArray);
                        else if (numBytes == 4)
                            intArrayBuffer.put(intArray);
                        else if (numBytes == 8)
                            longArrayBuffer.put(longArray);
                      }
                  }
              }
          }
        catch (IOException ex)
          {
            AppLogger.error(ex);
          }
        finally
          {
            if (input != null)
              {
                try
                  {
                    input.close();
                  }
                catch (IOException ex)
                  {
                    AppLogger.warn(ex);
                  }
              }
          }
      }


    /**
     * Writes the whole time series to a gzip stream, chunked through the shared 6 KB array. Values
     * come from getRawValueForOffset for types 2, 3 and 4, and from getNativeIntegerValueAt for
     * packed RGB. Errors are logged and reported to the listener as a failed save.
     */
    private void doWriteWorkBufferToCompressedFile(File outfile, VoxelValue voxelValue,
      ImageDimensions id, ImageType it, byte[] headerArray, boolean sameThread)
      {
        long numVoxelsTimeseries = id.getNumVoxelsTimeseries();
        int numBytesLoaded = it.getNumBytesPerVoxel();
        int numBytesOriginal = numBytesLoaded;
        int numType = it.getByteType();

        // RGB voxels are held as 4-byte ints in memory
        if (numBytesLoaded == 3 && numType == 6)
            numBytesLoaded = 4;

        // 1,000,000 voxels at 2 bytes give 325 full chunks of 3072 voxels and a 3200-byte
        // remainder, that is 1600 voxels; 325 × 3072 + 1600 = 1,000,000.
        long numIterations = (numVoxelsTimeseries * numBytesLoaded) / BUFFER_SIZE;
        int remainder = (int) ((numVoxelsTimeseries * numBytesLoaded) % BUFFER_SIZE);
        int numVoxelsPerIteration = BUFFER_SIZE / numBytesLoaded;
        int numVoxelsInRemainder = remainder / numBytesLoaded;
        double value;
        boolean littleEndianByteOrder = it.isLittleEndian();
        BufferedOutputStream output = null;
        boolean error = false;
        ProgressBar pb = new ProgressBar(pbListener, "Writing file");

        pb.init(0, 0, (int) numIterations);
        try
          {
            output = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(outfile)));

            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);

            if (littleEndianByteOrder)
              {
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
              }
            else
              {
                byteBuffer.order(ByteOrder.BIG_ENDIAN);
              }

            // The header goes through the same gzip stream, so it is compressed together with the
            // voxels.
            if (CollectionUtilities.isNotEmpty(headerArray))
                output.write(headerArray);

            for (int ctr = 0; ctr < numIterations; ctr++)
              {
                pb.setValue(ctr);

                // The first voxel of this chunk in the whole time series; the long cast keeps
                // large series from overflowing int.
                long offset = (long) ctr * numVoxelsPerIteration;

                byteBuffer.rewind();

                if (numBytesOriginal == 1
                  && (numType == 3 || numType == 2))
                  {
                    for (int ctrBytes = 0; ctrBytes < numVoxelsPerIteration; ctrBytes++)
                      {
                        value = voxelValue.getRawValueForOffset(offset + ctrBytes);
                        // Math.round gives a long, and the cast keeps its low 8 bits: 300.4 rounds
                        // to 300, 0x12C, and is written as 0x2C, 44.
                        byteBuffer.put((byte) Math.round(value));
                      }
                  }
                else if (numBytesOriginal == 2
                  && (numType == 3 || numType == 2))
                  {
                    for (int ctrBytes = 0; ctrBytes < numVoxelsPerIteration; ctrBytes++)
                      {
                        value = voxelValue.getRawValueForOffset(offset + ctrBytes);
                        byteBuffer.putShort((short) Math.round(value));
                      }
                  }
                else if (numBytesOriginal == 4
                  && (numType == 3 || numType == 2))
                  {
                    for (int ctrBytes = 0; ctrBytes < numVoxelsPerIteration; ctrBytes++)
                      {
                        value = voxelValue.getRawValueForOffset(offset + ctrBytes);
                        byteBuffer.putInt((int) Math.round(value));
                      }
                  }
                else if (numBytesOriginal == 4 && numType == 4)
                  {
                    for (int ctrBytes = 0; ctrBytes < numVoxelsPerIteration; ctrBytes++)
                      {
                        value = voxelValue.getRawValueForOffset(offset + ctrBytes);
                        byteBuffer.putFloat((float) value);
                      }
                  }
                else if (numBytesOriginal == 3 && numType == 6)
                  {
                    long valueLong;
                    for (int ctrBytes = 0; ctrBytes < numVoxelsPerIteration; ctrBytes++)
                      {
                        // Reverses the load packing: the value is split back into three bytes,
                        // bits 16–23 first.
                        valueLong = voxelValue.getNativeIntegerValueAt((int) (offset + ctrBytes));
                        byteBuffer.put((byte) ((valueLong >> 16) & 0xFFL));
                        byteBuffer.put((byte) ((valueLong >> 8) & 0xFFL));
                        byteBuffer.put((byte) ((valueLong >> 0) & 0xFFL));
                      }
                  }
                // Writes only the bytes put into this chunk, which for RGB is less than the full
                // array.
                output.write(buffer, 0, byteBuffer.position());
              }

            // The remainder starts right after the last full chunk's voxels.
            long offset = numIterations * numVoxelsPerIteration;

            byteBuffer.rewind();

            if (numBytesOriginal == 1
              && (numType == 3 || numType == 2))
              {
                for (int ctrBytes = 0; ctrBytes < numVoxelsInRemainder; ctrBytes++)
                  {
                    value = voxelValue.getRawValueForOffset(offset + ctrBytes);
                    byteBuffer.put((byte) Math.round(value));
                  }
              }
            else if (numBytesOriginal == 2
              && (numType == 3 || numType == 2))
              {
                for (int ctrBytes = 0; ctrBytes < numVoxelsInRemainder; ctrBytes++)
                  {
                    value = voxelValue.getRawValueForOffset(offset + ctrBytes);
                    byteBuffer.putShort((short) Math.round(value));
                  }
              }
            else if (numBytesOriginal == 4
              && (numType == 3 || numType == 2))
              {
                for (int ctrBytes = 0; ctrBytes < numVoxelsInRemainder; ctrBytes++)
                  {
                    value = voxelValue.getRawValueForOffset(offset + ctrBytes);
                    byteBuffer.putInt((int) Math.round(value));
                  }
              }
            else if (numBytesOriginal == 4 && numType == 4)
              {
                for (int ctrBytes = 0; ctrBytes < numVoxelsInRemainder; ctrBytes++)
                  {
                    value = voxelValue.getRawValueForOffset(offset + ctrBytes);
                    byteBuffer.putFloat((float) value);
                  }
              }
            else if (numBytesOriginal == 3 && numType == 6)
              {
                long valueLong;
                for (int ctrBytes = 0; ctrBytes < numVoxelsInRemainder; ctrBytes++)
                  {
                    valueLong = voxelValue.getNativeIntegerValueAt((int) (offset + ctrBytes));
                    byteBuffer.put((byte) ((valueLong >> 16) & 0xFFL));
                    byteBuffer.put((byte) ((valueLong >> 8) & 0xFFL));
                    byteBuffer.put((byte) ((valueLong >> 0) & 0xFFL));
                  }
              }

            output.write(buffer, 0, byteBuffer.position());

            pb.setIndeterminateMode(true);
          }
        catch (FileNotFoundException ex)
          {
            AppLogger.error(ex);
            error = true;
          }
        catch (IOException ex)
          {
            AppLogger.error(ex);
            error = true;
          }
        finally
          {
            // The bar is always driven to its end, even after a failure, before the listener is
            // told.
            pb.setValue(pb.getMax());
            try
              {
                if (output != null)
                    output.close();
              }
            catch (IOException ex)
              {
                AppLogger.warn(ex);
              }
          }

        if (listener != null)
          {
            listener.imageSaved(!error, false, pb, null, false, sameThread);
          }
      }


    /**
     * Writes the time series uncompressed through a RandomAccessFile opened "rw". That mode keeps
     * an existing file's other bytes rather than truncating it. With a header, writing starts at
     * byte 0; without one, it seeks to the image offset so the existing header stays. When the
     * image is not dirty, only the header, if any, is written.
     */
    private void doWriteWorkBufferToFile(File outfile, VoxelValue voxelValue, ImageDimensions id,
      ImageType it, byte[] headerArray, boolean imageIsDirty, boolean sameThread)
      {
        long numVoxels = id.getNumVoxelsTimeseries();
        int numBytes = it.getNumBytesPerVoxel();
        int numType = it.getByteType();
        long numIterations = (numVoxels * numBytes) / BUFFER_SIZE;
        int remainder = (int) ((numVoxels * numBytes) % BUFFER_SIZE);
        int numVoxelsPerIteration = BUFFER_SIZE / numBytes;
        int numVoxelsInRemainder = remainder / numBytes;
        double value;
        boolean littleEndianByteOrder = it.isLittleEndian();
        RandomAccessFile output = null;
        boolean error = false;
        ProgressBar pb = new ProgressBar(pbListener, "Writing file");

        pb.init(0, 0, (int) numIterations);
        try
          {
            output = new RandomAccessFile(outfile, "rw");

            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);

            if (littleEndianByteOrder)
              {
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
              }
            else
              {
                byteBuffer.order(ByteOrder.BIG_ENDIAN);
              }

            if (CollectionUtilities.isNotEmpty(headerArray))
              {
                output.write(headerArray);
              }
            else
              {
                // Seeking past the existing header leaves it as it is, and the voxels overwrite
                // the data region in place.
                output.seek(id.getImageOffset());
              }

            // If nothing changed, the voxel bytes already on disk are kept.
            if (imageIsDirty)
              {
                for (int ctr = 0; ctr < numIterations; ctr++)
                  {
                    pb.setValue(ctr);

                    long offset = (long) ctr * numVoxelsPerIteration;

                    byteBuffer.rewind();

                    if (numBytes == 1
                      && (numType == 3 || numType == 2))
                      {
                        for (int ctrBytes = 0; ctrBytes < numVoxelsPerIteration; ctrBytes++)
                          {
                            value = voxelValue.getRawValueForOffset(offset + ctrBytes);
                            byteBuffer.put((byte) Math.round(value));
                          }
                      }
                    else if (numBytes == 2
                      && (numType == 3 || numType == 2))
                      {
                        for (int ctrBytes = 0; ctrBytes < numVoxelsPerIteration; ctrBytes++)
                          {
                            value = voxelValue.getRawValueForOffset(offset + ctrBytes);
                            byteBuffer.putShort((short) Math.round(value));
                          }
                      }
                    else if (numBytes == 4
                      && (numType == 3 || numType == 2))
                      {
                        for (int ctrBytes = 0; ctrBytes < numVoxelsPerIteration; ctrBytes++)
                          {
                            value = voxelValue.getRawValueForOffset(offset + ctrBytes);
                            byteBuffer.putInt((int) Math.round(value));
                          }
                      }
                    else if (numBytes == 4 && numType == 4)
                      {
                        for (int ctrBytes = 0; ctrBytes < numVoxelsPerIteration; ctrBytes++)
                          {
                            value = voxelValue.getRawValueForOffset(offset + ctrBytes);
                            byteBuffer.putFloat((float) value);
                          }
                      }

                    // Writes the full array: for 1-, 2- and 4-byte voxels numVoxelsPerIteration ×
                    // numBytes equals BUFFER_SIZE exactly (6144 = 3072 × 2).
                    output.write(buffer);
                  }

                long offset = numIterations * numVoxelsPerIteration;

                byteBuffer.rewind();

                if (numBytes == 1
                  && (numType == 3 || numType == 2))
                  {
                    for (int ctrBytes = 0; ctrBytes < numVoxelsInRemainder; ctrBytes++)
                      {
                        value = voxelValue.getRawValueForOffset(offset + ctrBytes);
                        byteBuffer.put((byte) Math.round(value));
                      }
                  }
                else if (numBytes == 2
                  && (numType == 3 || numType == 2))
                  {
                    for (int ctrBytes = 0; ctrBytes < numVoxelsInRemainder; ctrBytes++)
                      {
                        value = voxelValue.getRawValueForOffset(offset + ctrBytes);
                        byteBuffer.putShort((short) Math.round(value));
                      }
                  }
                else if (numBytes == 4
                  && (numType == 3 || numType == 2))
                  {
                    for (int ctrBytes = 0; ctrBytes < numVoxelsInRemainder; ctrBytes++)
                      {
                        value = voxelValue.getRawValueForOffset(offset + ctrBytes);
                        byteBuffer.putInt((int) Math.round(value));
                      }
                  }
                else if (numBytes == 4 && numType == 4)
                  {
                    for (int ctrBytes = 0; ctrBytes < numVoxelsInRemainder; ctrBytes++)
                      {
                        value = voxelValue.getRawValueForOffset(offset + ctrBytes);
                        byteBuffer.putFloat((float) value);
                      }
                  }

                // Only the remainder bytes are written, so the data ends exactly at numVoxels ×
                // numBytes after the offset.
                output.write(buffer, 0, remainder);
              }

            pb.setIndeterminateMode(true);
          }
        catch (FileNotFoundException ex)
          {
            AppLogger.error(ex);
            error = true;
          }
        catch (IOException ex)
          {
            AppLogger.error(ex);
            error = true;
          }
        finally
          {
            try
              {
                if (output != null)
                    output.close();
              }
            catch (IOException ex)
              {
                AppLogger.warn(ex);
              }
          }
        if (listener != null)
          {
            listener.imageSaved(!error, false, pb, null, false, sameThread);
          }
      }


    /**
     * Reuses the current buffers only if there is one per timepoint and every limit equals
     * volSizeInBytes. Each buffer checked is rewound. For example, three existing buffers of
     * 4,000,000 bytes satisfy a request for 3 × 4,000,000, while any mismatch in count or size
     * allocates a complete new set.
     */
    private void makeWorkBuffer(int volSizeInBytes, int numTimepoints)
      {
        ByteBuffer[] buffersNew = null;
        boolean allValidSize;

        if (workBuffers != null && workBuffers.length == numTimepoints)
          {
            allValidSize = true;
            for (int ctr = 0; ctr < numTimepoints; ctr++)
              {
                workBuffers[ctr].rewind();
                if (workBuffers[ctr].limit() != volSizeInBytes)
                  {
                    allValidSize = false;
                    break;
                  }
              }
            if (allValidSize)
                buffersNew = workBuffers;
          }
        if (buffersNew == null)
            buffersNew = makeBuffers(volSizeInBytes, numTimepoints);

        workBuffers = buffersNew;
      }


    /**
     * Parses whitespace-separated numbers into a single float work buffer (timepoint 0), reading
     * the file in 6 KB chunks after the header offset. It stops after numVoxelsVolume values. A
     * revert rewinds the existing buffer and reports its result to the listener; a normal load
     * gives no callback.
     */
    private void readASCIIFileToWorkBuffer(URI file, ImageDimensions id, boolean reverting)
      {
        BufferedInputStream input = null;
        int numVoxelsVolume = id.getNumVoxelsVolume();
        int voxelCtr = 0;
        try
          {
            boolean fileIsReadable = FileUtilities.exists(file) && FileUtilities.canRead(file);

            // A readable revert overwrites the current buffer from its start. Any other case goes
            // through makeWorkBuffer, which reuses a matching buffer after rewinding it or
            // allocates a new one.
            if (reverting && fileIsReadable)
                workBuffers[0].rewind();
            else
                makeWorkBuffer(numVoxelsVolume * 4, 1);

            ByteBuffer workBuffer = workBuffers[0];

            if (fileIsReadable)
              {
                input = FileUtilities.getInputStream(file, false);

                long bytesToSkip = id.getImageOffset();
                long bytesSkipped = input.skip(bytesToSkip);
                long totalBytesSkipped = bytesSkipped;

                while (totalBytesSkipped < bytesToSkip)
                  {
                    bytesSkipped = input.skip(bytesToSkip - totalBytesSkipped);
                    if (bytesSkipped <= 0)
                      {
                        if (input.read() == -1)
                            break;
                        bytesSkipped = 1;
                      }
                    totalBytesSkipped += bytesSkipped;
                  }

                StringTokenizer tokenizer;
                // Holds the token that may have been cut at a chunk boundary; it is prefixed to
                // the next chunk so a number split across two reads is rebuilt.
                String currentToken = "";
                int bytesRead = input.read(buffer);

                while (bytesRead != -1 && voxelCtr < numVoxelsVolume)
                  {
                    tokenizer = new StringTokenizer(currentToken
                      + new String(buffer, 0, bytesRead));

                    // The chunk's last token is never stored inside this loop, because the next
                    // chunk may continue it. With chunks "1 2 3" and "4 5", the first pass stores
                    // 1 and 2 and holds "3", and the second parses "34 5".
                    currentToken = tokenizer.nextToken();

                    while (tokenizer.hasMoreTokens() && voxelCtr < numVoxelsVolume)
                      {
                        workBuffer.putFloat(Float.parseFloat(currentToken));
                        voxelCtr++;
                        currentToken = tokenizer.nextToken();
                      }

                    // a token that ended at the chunk boundary must not merge with the next chunk
                    if (Character.isWhitespace((char) buffer[bytesRead - 1]))
                        currentToken += " ";

                    bytesRead = input.read(buffer);
                  }

                // the last token read is still pending
                if (voxelCtr < numVoxelsVolume)
                  {
                    if (reverting)
                      {
                        float temp = Float.parseFloat(currentToken);
                        workBuffer.putFloat(temp);
                      }
                    else
                        workBuffer.putFloat(Float.parseFloat(currentToken));
                  }
              }

            if (reverting)
                listener.imageRevertedToSaved(true);
          }
        catch (IOException ex)
          {
            AppLogger.error(ex);
            if (reverting)
                listener.imageRevertedToSaved(false);
          }
        finally
          {
            try
              {
                if (input != null)
                    input.close();
              }
            catch (IOException ex)
              {
                AppLogger.warn(ex);
              }
          }
      }


    /**
     * Resets each buffer's position to 0 without touching its contents or limit.
     */
    private void rewindWorkBuffers()
      {
        if (workBuffers != null)
          {
            for (ByteBuffer workBuffer : workBuffers)
                workBuffer.rewind();
          }
      }


    /**
     * Drops the buffers and listeners, so later calls that use them would fail. Direct buffer
     * memory is released only when the buffers are garbage-collected.
     */
    protected void clear()
      {
        workBuffers = null;
        tempBuffer = null;
        listener = null;
        pbListener = null;
      }


    /**
     * Copies numVoxels float voxels of one timepoint into tempBuffer through the 6 KB array; an
     * out-of-range timepoint is ignored. tempBuffer must already hold at least numVoxels × 4
     * bytes. For example, 10,000 voxels give 40,000 bytes, 6 full chunks (36,864) and a 3136-byte
     * remainder. Afterwards every work buffer and tempBuffer is left at position 0.
     */
    protected void copyDataToTempBuffer(int timepoint, int numVoxels)
      {
        if (timepoint < workBuffers.length)
          {
            int sizePerTimepoint = numVoxels * 4;
            int numIterations = sizePerTimepoint / BUFFER_SIZE;
            int remainder = sizePerTimepoint % BUFFER_SIZE;
            ByteBuffer workBuffer = workBuffers[timepoint];

            workBuffer.position(0);
            tempBuffer.position(0);

            for (int ctr = 0; ctr < numIterations; ctr++)
              {
                workBuffer.get(buffer);
                tempBuffer.put(buffer);
              }

            if (remainder > 0)
              {
                workBuffer.get(buffer, 0, remainder);
                tempBuffer.put(buffer, 0, remainder);
              }

            for (ByteBuffer workBuffer2 : workBuffers)
                workBuffer2.position(0);

            tempBuffer.position(0);
          }
      }


    /**
     * Resamples a volume or overlay into a new box (ib), voxel size and axis orientation, and
     * converts each value to the output type. Each voxel is written at an absolute offset in one
     * direct buffer holding the header, one volume and the trailer. When not copying, each
     * timepoint is streamed to a plain or gzip file. With isCopy the type becomes 4-byte float,
     * big-endian, every timepoint is kept in the buffer, no file is opened and the buffer is
     * returned. Failures are logged and passed to the listener.
     */
    protected ByteBuffer doWriteWorkBufferToFile(File outputFile, byte[] headerArray,
      Volume volume, VoxelValue voxelValue, ClusterFilter clusterFilter, int transformNum,
      boolean useTransform, boolean isWorldMode, boolean isInverse, boolean orientationChanged,
      String newOrientation, Coordinate origin, ImageDimensions id, ImageBounds ib, double resliceX,
      double resliceY, double resliceZ, double resliceT, double timeSize, ImageType it,
      boolean overwriting, boolean applyDataScalesVal, boolean isOverlayMode,
      boolean overlayMMmode, int overlayMMtransform, boolean nearestNeighbor, boolean trilinear,
      boolean sync, boolean useThreshold, double threshold, boolean useMix, boolean fitPrecision,
      boolean maintainZero, boolean fixPrecision, boolean isCopy, int imageTrailer,
      boolean savingMultiFileSeries, boolean forceCompression, boolean skipNotify,
      boolean sameThread)
      {
        ByteBuffer outputBuffer = null;
        Volume currentVol = null;
        boolean applyDataScales = applyDataScalesVal;
        int numBytes = it.getNumBytesPerVoxel();
        int numType = it.getByteType();
        boolean littleEndianByteOrder = it.isLittleEndian();

        // A copy always holds big-endian 4-byte floats whatever the source type, so the float
        // branch below handles every copied voxel.
        if (isCopy)
          {
            numBytes = 4;
            numType = 4;
            littleEndianByteOrder = false;
          }

        int timepointsOld = id.getTimepoints();
        if (timepointsOld < 1)
            timepointsOld = 1;

        // The bounds are inclusive, so minX 10 and maxX 19 give 10 columns.
        int xDimNew = (ib.getMaxX() - ib.getMinX()) + 1;
        int yDimNew = (ib.getMaxY() - ib.getMinY()) + 1;
        int zDimNew = (ib.getMaxZ() - ib.getMinZ()) + 1;
        int xDimNewStart = ib.getMinX();
        int yDimNewStart = ib.getMinY();
        int zDimNewStart = ib.getMinZ();
        int numVoxels = xDimNew * yDimNew * zDimNew;
        int tStart = ib.getMinT();
        int tEnd = ib.getMaxT();
        int tDim = (tEnd - tStart) + 1;
        if (tDim < 1)
            tDim = 1;
        double xSize = resliceX;
        double ySize = resliceY;
        double zSize = resliceZ;
        double tSize = resliceT;
        boolean variableTiming = volume.isVariableVolumeTiming();

        // With variable timing the step comes from timeSize and is compared against total real
        // time; otherwise a zero step becomes 1 so successive timepoints differ.
        if (variableTiming)
            tSize = timeSize;
        else if (tSize == 0)
            tSize = 1;

        double oldTotalTime = volume.getRealTimeAcrossVolumes();
        Volume overlay = null;
        int currentTransform;

        // Overlay mode samples the cluster filter's volume with the overlay transform and always
        // applies data scales.
        if (isOverlayMode)
          {
            overlay = clusterFilter.getVolume();
            currentVol = overlay;
            currentTransform = overlayMMtransform;
            applyDataScales = true;
          }
        else
          {
            currentVol = volume;
            currentTransform = transformNum;
          }

        double imageMax = currentVol.getImageMax();
        double imageMin = currentVol.getImageMin();
        double typeUnsignedMax = it.getTypeMax(true);
        double typeUnsignedMin = it.getTypeMin(true);
        double typeRealMin = it.getTypeMin(false);
        double typeImageOffset = 0;
        double typeImageRatio = 0;
        double ovlyMixRatio = 0;
        double anatMixRatio = 0;
        double mixDiff = 0;

        if (fitPrecision)
          {
            // Scales symmetrically around zero: the range is twice the larger of the positive
            // maximum and the negative magnitude. An image from -50 to 200 gives a range of 400,
            // so a type range of 255 gives a ratio of 0.6375 with no offset.
            if (maintainZero)
              {
                double imagePositive = 0.0;
                double imageNegative = 0.0;
                double imageRange = 0.0;

                if (imageMax > 0)
                    imagePositive = imageMax;
                if (imageMin < 0)
                    imageNegative = Math.abs(imageMin);

                if (imagePositive > imageNegative)
                    imageRange = imagePositive * 2;
                else
                    imageRange = Math.abs(imageNegative) * 2;

                double typeRange = typeUnsignedMax - typeUnsignedMin;

                typeImageRatio = typeRange / imageRange;
                typeImageOffset = 0;
              }
            else if (fixPrecision)
              {
                // Values are copied at scale 1. Only the offset depends on byte type, and it is
                // added back later through typeRealMin.
                typeImageRatio = 1.0;

                if (it.getByteType() == 2)
                    typeImageOffset = 0;
                else if (it.getByteType() == 3)
                    typeImageOffset = it.getTypeMin(false, true);
              }
            else
              {
                // A linear fit of the image range onto the type range. With image 0..1000, type
                // 0..255 and typeRealMin 0, the value 500 becomes 127.5 and is then rounded to
                // 128.
                double imageRange = imageMax - imageMin;
                double typeRange = typeUnsignedMax - typeUnsignedMin;

                typeImageRatio = typeRange / imageRange;
                typeImageOffset = imageMin - typeUnsignedMin;
              }
          }
        else if (useMix)
          {
            // Mix mode packs anatomy into 0..mixDiff and overlay values above mixDiff. With
            // mixDiff 63 and anatomy 0..630, the ratio is 10, so 315 becomes 31.5. With overlay
            // max 10 and threshold 2, the value 6 becomes 4 ÷ (8/63) + 63 = 94.5.
            double anatDiff = Math.abs(volume.getImageMax() - volume.getImageMin());
            double ovlyDiff = Math.abs(overlay.getImageMax() - threshold);

            if (it.getNumBytesPerVoxel() == 1)
                mixDiff = 63;
            else if (it.getNumBytesPerVoxel() == 2)
                mixDiff = 16383;
            else if (it.getNumBytesPerVoxel() == 4)
                mixDiff = 1073741823;

            anatMixRatio = anatDiff / mixDiff;
            ovlyMixRatio = ovlyDiff / mixDiff;
          }
        int imageOffset;

        // Voxel offsets are shifted past the header so the header bytes placed at the front stay
        // in place.
        if (CollectionUtilities.isNotEmpty(headerArray))
            imageOffset = headerArray.length;
        else
            imageOffset = 0;

        int zIncrement = 0;
        int yIncrement = 0;
        int xIncrement = 0;

        // Characters 0–2 name the output axes from fastest to slowest. The first axis gets stride
        // 1, the second the first's length, and the third the product of the other two. For "XYZ"
        // with 10×20×5 voxels this gives strides 1, 10 and 200.
        if (newOrientation.charAt(0) == 'X')
            xIncrement = 1;
        else if (newOrientation.charAt(0) == 'Y')
            yIncrement = 1;
        else if (newOrientation.charAt(0) == 'Z')
            zIncrement = 1;

        if (newOrientation.charAt(1) == 'X')
          {
            if (newOrientation.charAt(0) == 'Y')
                xIncrement = yDimNew;
            else if (newOrientation.charAt(0) == 'Z')
                xIncrement = zDimNew;
          }
        else if (newOrientation.charAt(1) == 'Y')
          {
            if (newOrientation.charAt(0) == 'X')
                yIncrement = xDimNew;
            else if (newOrientation.charAt(0) == 'Z')
                yIncrement = zDimNew;
          }
        else if (newOrientation.charAt(1) == 'Z')
          {
            if (newOrientation.charAt(0) == 'X')
                zIncrement = xDimNew;
            else if (newOrientation.charAt(0) == 'Y')
                zIncrement = yDimNew;
          }

        if (newOrientation.charAt(2) == 'X')
            xIncrement = yDimNew * zDimNew;
        else if (newOrientation.charAt(2) == 'Y')
            yIncrement = xDimNew * zDimNew;
        else if (newOrientation.charAt(2) == 'Z')
            zIncrement = xDimNew * yDimNew;

        int xMultiply, xAdd, yMultiply, yAdd, zMultiply, zAdd;

        // The sign sits three characters after its axis letter. X runs forward on '+', while Y and
        // Z run forward on '-'. Any other sign reverses that axis: index i maps to dim - 1 - i.
        if (newOrientation.charAt(newOrientation.indexOf('X') + 3) == '+')
          {
            xMultiply = 1;
            xAdd = 0;
          }
        else
          {
            xMultiply = -1;
            xAdd = xDimNew - 1;
          }

        if (newOrientation.charAt(newOrientation.indexOf('Y') + 3) == '-')
          {
            yMultiply = 1;
            yAdd = 0;
          }
        else
          {
            yMultiply = -1;
            yAdd = yDimNew - 1;
          }

        if (newOrientation.charAt(newOrientation.indexOf('Z') + 3) == '-')
          {
            zMultiply = 1;
            zAdd = 0;
          }
        else
          {
            zMultiply = -1;
            zAdd = zDimNew - 1;
          }

        // The field is reset so a multi-file series or a silent save leaves no bar. A new bar is
        // created only when it will be reported to the listener.
        pb = null;

        if (!savingMultiFileSeries && pbListener != null && !skipNotify)
            pb = new ProgressBar(pbListener, "Writing file");

        try
          {
            // The buffer holds the header, one volume (or tDim volumes when copying) and the
            // trailer. For example, a 100-byte header plus 64×64×30 voxels at 2 bytes gives
            // 245,860 bytes with no trailer.
            outputBuffer = ByteBuffer.allocateDirect(imageOffset + numVoxels
              * (isCopy ? tDim : 1) * numBytes + imageTrailer);

            if (littleEndianByteOrder)
              {
                outputBuffer.order(ByteOrder.LITTLE_ENDIAN);
              }
            else
              {
                outputBuffer.order(ByteOrder.BIG_ENDIAN);
              }

            if (CollectionUtilities.isNotEmpty(headerArray))
                outputBuffer.put(headerArray);

            if (pb != null)
                pb.init(0, 0, zDimNew * tDim);

            BufferedOutputStream output = null;

            try
              {
                // A copy opens no file. Otherwise the image type, or forceCompression, decides
                // between gzip and plain output.
                if ((it.isCompressed() || forceCompression) && !isCopy)
                  {
                    output = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(
                      outputFile)));
                  }
                else if (!isCopy)
                  {
                    output = new BufferedOutputStream(new FileOutputStream(outputFile));
                  }
                for (int ctrT = 0; ctrT < tDim; ctrT++)
                  {
                    double value;
                    // The voxel count of one output volume; it offsets each timepoint only when
                    // copying, since otherwise every timepoint reuses the same region.
                    int timeOffsetOut = xDimNew * yDimNew * zDimNew;

                    for (int ctrZ = 0; ctrZ < zDimNew; ctrZ++)
                      {
                        for (int ctrY = 0; ctrY < yDimNew; ctrY++)
                          {
                            for (int ctrX = 0; ctrX < xDimNew; ctrX++)
                              {
                                int offsetFile;

                                // Native data skips resampling and scaling: the integer at the
                                // same index is masked and stored at the output width, and 3-byte
                                // values are written with bits 16–23 first.
                                if (nativeDataType)
                                  {
                                    long value2 = currentVol.getNativeIntegerValueAtIndex(ctrX,
                                      ctrY, ctrZ, ctrT) & nativeDataTypeSaveMask;

                                    // With strides 1, 10 and 200, forward axes, no header and 2
                                    // bytes per voxel, voxel (2, 3, 1) lands at (2 + 30 + 200) × 2
                                    // = 464.
                                    offsetFile = imageOffset
                                      + (((ctrX * xMultiply + xAdd) * xIncrement)
                                        + ((ctrY * yMultiply + yAdd) * yIncrement)
                                        + ((ctrZ * zMultiply + zAdd) * zIncrement) + (isCopy ? ctrT
                                          * timeOffsetOut : 0)) * numBytes;
                                    if (numBytes == 1)
                                        outputBuffer.put(offsetFile, (byte) value2);
                                    else if (numBytes == 2)
                                        outputBuffer.putShort(offsetFile, (short) value2);
                                    else if (numBytes == 3)
                                      {
                                        outputBuffer.put(offsetFile, (byte) ((value2 >> 16) & 0xFFL));
                                        outputBuffer.put(offsetFile + 1,
                                          (byte) ((value2 >> 8) & 0xFFL));
                                        outputBuffer.put(offsetFile + 2,
                                          (byte) ((value2 >> 0) & 0xFFL));
                                      }
                                    else if (numBytes == 4)
                                        outputBuffer.putInt(offsetFile, (int) value2);
                                    else if (numBytes == 8)
                                        outputBuffer.putLong(offsetFile, value2);
                                  }
                                else
                                  {
                                    // Timepoints beyond the source's range, counted in volumes or
                                    // in real time, are written as 0.
                                    if (!variableTiming && tStart + (ctrT * tSize) >= timepointsOld)
                                        value = 0.0;
                                    else if (variableTiming && tStart + (ctrT * tSize) >= oldTotalTime)
                                        value = 0.0;
                                    else if (isWorldMode)
                                      {
                                        // In world mode, X is measured from the origin upward and
                                        // Y and Z from the origin downward, each scaled by the new
                                        // voxel size.
                                        value = currentVol.getVoxelValueAtCoordinate(
                                          (ctrX + xDimNewStart - origin.xInt) * xSize,
                                          (origin.yInt - (ctrY + yDimNewStart)) * ySize,
                                          (origin.zInt - (ctrZ + zDimNewStart)) * zSize, tStart
                                            + (ctrT * tSize), transformNum, useTransform,
                                          applyDataScales, nearestNeighbor, trilinear, sync);
                                      }
                                    else
                                      {
                                        // In millimetre mode the output index times the voxel size
                                        // is used directly, and the transform is applied only when
                                        // one is set.
                                        value = currentVol.getVoxelValueAtMM(
                                          (ctrX + xDimNewStart) * xSize, (ctrY + yDimNewStart)
                                            * ySize, (ctrZ + zDimNewStart) * zSize, tStart
                                            + (ctrT * tSize), applyDataScales,
                                          currentTransform != -1, currentTransform, nearestNeighbor,
                                          trilinear, sync);
                                      }

                                    // Values below the threshold become 0, and values at or above
                                    // it are kept only when they pass the cluster filter.
                                    if (useThreshold)
                                      {
                                        if (value < threshold)
                                          {
                                            value = 0.0;
                                          }
                                        else
                                          {
                                            if (!clusterFilter.passesClusterFilter(ctrX, ctrY,
                                              ctrZ, xDimNew + 1, yDimNew + 1))
                                                value = 0.0;
                                          }
                                      }

                                    if (fitPrecision)
                                      {
                                        if (maintainZero)
                                          {
                                            // When the type's real minimum is 0, non-positive
                                            // values are clamped to 0 instead of scaled.
                                            if (typeRealMin == 0 && value <= 0)
                                                value = 0.0;
                                            else
                                                value *= typeImageRatio;
                                          }
                                        else
                                            value = (value - typeImageOffset) * typeImageRatio
                                              + typeRealMin;
                                      }
                                    else if (useMix)
                                      {
                                        double anatValue;

                                        if (tStart + (ctrT * tSize) >= timepointsOld)
                                          {
                                            anatValue = 0.0;
                                          }
                                        else if (isWorldMode)
                                          {
                                            anatValue = volume.getVoxelValueAtCoordinate(
                                              (ctrX + xDimNewStart - origin.xInt) * xSize,
                                              (origin.yInt - (ctrY + yDimNewStart)) * ySize,
                                              (origin.zInt - (ctrZ + zDimNewStart)) * zSize, tStart
                                                + (ctrT * tSize), transformNum, useTransform,
                                              applyDataScales, nearestNeighbor, trilinear, sync);
                                          }
                                        else
                                          {
                                            anatValue = volume.getVoxelValueAtMM(
                                              (ctrX + xDimNewStart) * xSize, (ctrY + yDimNewStart)
                                                * ySize, (ctrZ + zDimNewStart) * zSize, tStart
                                                + (ctrT * tSize), applyDataScales, false,
                                              overlayMMtransform, nearestNeighbor, trilinear, sync);
                                          }
                                        // A zero overlay value shows the anatomy, scaled into
                                        // 0..mixDiff; any other value is shifted by the threshold
                                        // and placed above mixDiff.
                                        value = (value != 0) ? ((value - threshold) / ovlyMixRatio)
                                          + mixDiff : (anatValue) / anatMixRatio;
                                      }
                                    // Same layout formula as the native path, so both paths place
                                    // a voxel at the same byte.
                                    offsetFile = imageOffset
                                      + (((ctrX * xMultiply + xAdd) * xIncrement)
                                        + ((ctrY * yMultiply + yAdd) * yIncrement)
                                        + ((ctrZ * zMultiply + zAdd) * zIncrement) + (isCopy ? ctrT
                                          * timeOffsetOut : 0)) * numBytes;
                                    if (numBytes == 1
                                      && (numType == 3 || numType == 2))
                                        outputBuffer.put(offsetFile, (byte) Math.round(value));
                                    else if (numBytes == 2
                                      && (numType == 3 || numType == 2))
                                        outputBuffer.putShort(offsetFile, (short) Math.round(value));
                                    else if (numBytes == 4
                                      && (numType == 3 || numType == 2))
                                        outputBuffer.putInt(offsetFile, (int) Math.round(value));
                                    else if (numBytes == 4 && numType == 4)
                                        outputBuffer.putFloat(offsetFile, (float) value);
                                  }
                              }
                          }
                        // Progress counts slices over all timepoints: slice ctrZ of timepoint ctrT
                        // is step ctrZ + ctrT × zDimNew of zDimNew × tDim.
                        if (pb != null)
                            pb.setValue(ctrZ + ctrT * zDimNew);
                      }
                    // The buffer is refilled for each timepoint. The first write includes the
                    // header; later ones start after it, so the file holds the header once
                    // followed by every volume. With a 100-byte header and 8000 voxel bytes, the
                    // first write is 8100 bytes and each later write 8000.
                    if (!isCopy)
                      {
                        boolean firstVolume = ctrT == 0;
                        int bufferSize = outputBuffer.limit() - (firstVolume ? 0 : imageOffset);
                        int numIterations = bufferSize / BUFFER_SIZE;
                        int numRemainder = bufferSize % BUFFER_SIZE;

                        outputBuffer.rewind();

                        if (!firstVolume)
                            outputBuffer.position(imageOffset);

                        for (int ctr = 0; ctr < numIterations; ctr++)
                          {
                            outputBuffer.get(buffer);
                            output.write(buffer);
                          }

                        outputBuffer.get(buffer, 0, numRemainder);
                        output.write(buffer, 0, numRemainder);
                      }
                  }
              }
            finally
              {
                try
                  {
                    if (output != null)
                        output.close();
                  }
                catch (IOException ex)
                  {
                    AppLogger.warn(ex);
                  }
              }

            if (pb != null)
                pb.setIndeterminateMode(true);
            // A multi-file series step or a silent save gives no success callback; failures are
            // still reported below.
            if (!savingMultiFileSeries && !skipNotify)
                listener.imageSaved(true, true, pb, overlay, isCopy, sameThread);
          }
        catch (FileNotFoundException ex)
          {
            if (pb != null)
                pb.setValue(pb.getMax());
            AppLogger.error(ex);
            listener.imageSaved(false, false, pb, null, isCopy, sameThread);
          }
        catch (IOException ex)
          {
            AppLogger.error(ex);
            listener.imageSaved(false, false, pb, null, isCopy, sameThread);
          }
        finally
          {
            // Runs on every exit so the next save starts with the full mask.
            nativeDataTypeSaveMask = -1;
          }
        return outputBuffer;
      }


    protected void fixVariableSpacing(ImageDimensions id, VoxelDimensions vd, ImageRange ir,
      float[] sliceSpacing, float[] ratios)
      {
      }


    /**
     * Returns the live array, so callers see and share the same buffers the loaders fill.
     */
    protected ByteBuffer[] getWorkBuffers()
      {
        return workBuffers;
      }


    protected boolean hasTempBuffer()
      {
        return (tempBuffer != null);
      }


    /**
     * Replaces any earlier temp buffer. Like makeBuffer, it falls back to a heap buffer on
     * OutOfMemoryError, and that fallback keeps ByteBuffer's default big-endian order.
     */
    protected ByteBuffer makeTempBuffer(int numVoxels)
      {
        try
          {
            tempBuffer = ByteBuffer.allocateDirect(numVoxels * 4);
            tempBuffer.order(ByteOrder.nativeOrder());


          }
        catch (OutOfMemoryError err)
          {
            AppLogger.error(err);
            tempBuffer = ByteBuffer.allocate(numVoxels * 4);

          }
        return tempBuffer;
      }


    /**
     * Dispatches on format. A read-only image of type 2 or 3 keeps its native integers; otherwise
     * ASCII, multi-file or single-file loading converts to floats. Only the single-file path can
     * throw VolumeIOException, and it may return before background volumes finish.
     */
    protected void readFile(Header header, URI file, boolean forceLoadInThread, boolean readOnly)
      throws VolumeIOException
      {
        ImageDimensions id = header.getImageDimensions();
        ImageType it = header.getImageType();
        boolean isAscii = it.isAscii();
        boolean isMultiFileFormat = header.isMultiFileFormat();

        this.readOnly = readOnly;

        // Native loading is chosen only for read-only images, so editing code always sees the
        // float layout.
        if (readOnly
          && (it.getByteType() == 2 || it.getByteType() == 3))
          {
            nativeDataType = true;
            copyNativeTypeToWorkBuffer(file, id, it);
          }
        else
          {
            if (isAscii)
              {
                readASCIIFileToWorkBuffer(file, id, false);
              }
            else if (isMultiFileFormat)
              {
                concatenateToWorkBuffer(header.getMultiImageFiles(), header.getMultiImageOffsets(),
                  id, it, false);
              }
            else
                copyFileToWorkBuffer(file, id, it, false, forceLoadInThread);
          }
      }


    protected void setAsNativeIntegerType()
      {
        nativeDataType = true;
      }


    /**
     * Converts the whole time series to the file's type in one direct buffer using absolute puts
     * at ctr × width, then writes the optional header and the data in 6 KB chunks, all on the
     * calling thread. No listener is called; an I/O error is logged and rethrown as
     * VolumeIOException.
     */
    protected void writeDataToFile(File outfile, VoxelValue vv, Orientation orient,
      ImageDimensions id, ImageType it, byte[] headerArray) throws VolumeIOException
      {
        int numVoxels = (int) id.getNumVoxelsTimeseries();
        int numBytes = it.getNumBytesPerVoxel();
        int numType = it.getByteType();
        ByteBuffer newBuffer = ByteBuffer.allocateDirect(numVoxels * numBytes);

        if (it.isLittleEndian())
            newBuffer.order(ByteOrder.LITTLE_ENDIAN);
        else
            newBuffer.order(ByteOrder.BIG_ENDIAN);
        if (numBytes == 1 && (numType == 3 || numType == 2))
          {
            for (int ctr = 0; ctr < numVoxels; ctr++)
              {
                // Rounding then narrowing keeps only the low bits of the width: 300.4 stored as a
                // byte becomes 44.
                newBuffer.put(ctr, (byte) Math.round(vv.getRawValueForOffset(ctr)));
              }
          }
        else if (numBytes == 2 && (numType == 3 || numType == 2))
          {
            for (int ctr = 0; ctr < numVoxels; ctr++)
              {
                newBuffer.putShort(ctr * 2, (short) Math.round(vv.getRawValueForOffset(ctr)));
              }
          }
        else if (numBytes == 4 && (numType == 3 || numType == 2))
          {
            for (int ctr = 0; ctr < numVoxels; ctr++)
              {
                newBuffer.putInt(ctr * 4, (int) Math.round(vv.getRawValueForOffset(ctr)));
              }
          }
        else if (numBytes == 4 && numType == 4)
            for (int ctr = 0; ctr < numVoxels; ctr++)
              {
                newBuffer.putFloat(ctr * 4, (float) vv.getRawValueForOffset(ctr));
              }

        BufferedOutputStream output = null;

        try
          {
            if (it.isCompressed())
                output = new BufferedOutputStream(new GZIPOutputStream(
                  new FileOutputStream(outfile)));
            else
                output = new BufferedOutputStream(new FileOutputStream(outfile));

            // limit equals numVoxels × numBytes, so the full chunks plus the remainder cover every
            // voxel exactly once.
            int bufferSize = newBuffer.limit();
            int numIterations = bufferSize / BUFFER_SIZE;
            int numRemainder = bufferSize % BUFFER_SIZE;

            if (CollectionUtilities.isNotEmpty(headerArray))
                output.write(headerArray);

            newBuffer.rewind();

            for (int ctr = 0; ctr < numIterations; ctr++)
              {
                newBuffer.get(buffer);
                output.write(buffer);
              }

            newBuffer.get(buffer, 0, numRemainder);
            output.write(buffer, 0, numRemainder);
          }
        catch (IOException ex)
          {
            AppLogger.error(ex);
            throw new VolumeIOException(ex);
          }
        finally
          {
            try
              {
                if (output != null)
                    output.close();
              }
            catch (IOException ex)
              {
                AppLogger.warn(ex);
              }
          }
      }


    /**
     * Runs the resampling writer on a new thread. It passes isCopy, savingMultiFileSeries,
     * forceCompression, skipNotify and sameThread as false, so a file is always written and the
     * listener is notified. The buffer it returns is discarded.
     */
    protected void writeWorkBufferToFile(final File outfile, final byte[] headerArray,
      final Volume volume, final VoxelValue voxelValue, final ClusterFilter overlay,
      final int transformNum, final boolean useTransform, final boolean isWorldTransform,
      final boolean isInverse, final boolean orientationChanged, final String newOrientation,
      final Coordinate worldOrigin, final ImageDimensions id, final ImageBounds ib,
      final double resliceX, final double resliceY, final double resliceZ, final double resliceT,
      final double timeSize, final ImageType it, final boolean overwriting,
      final boolean applyDataScales, final boolean isOverlayMode, final boolean overlayMMmode,
      final int overlayMMtransform, final boolean nearestNeighbor, final boolean trilinear,
      final boolean sync, final boolean useThreshold, final double threshold, final boolean useMix,
      final boolean fitPrecision, final boolean maintainZero, final boolean fixPrecision,
      final int imageTrailer)
      {

        Thread workThread = new Thread(new Runnable()
          {
            @Override
            public void run()
              {
                doWriteWorkBufferToFile(outfile, headerArray, volume, voxelValue, overlay,
                  transformNum, useTransform, isWorldTransform, isInverse, orientationChanged,
                  newOrientation, worldOrigin, id, ib, resliceX, resliceY, resliceZ, resliceT,
                  timeSize, it, overwriting, applyDataScales, isOverlayMode, overlayMMmode,
                  overlayMMtransform, nearestNeighbor, trilinear, sync, useThreshold, threshold,
                  useMix, fitPrecision, maintainZero, fixPrecision, false, imageTrailer, false,
                  false, false, false);
              }
          }, "Image.writeWorkBufferToFile() Thread");

        workThread.start();
      }


    /**
     * Picks gzip or in-place output from the image type. sameThread runs the writer on the
     * caller's thread; otherwise it runs on a new thread, and the flag is passed on to the
     * listener's imageSaved.
     */
    protected void writeWorkBufferToFile(final File outfile, final VoxelValue voxelValue,
      final ImageDimensions id, final ImageType it, final byte[] headerArray,
      final boolean imageIsDirty, final boolean sameThread)
      {
        if (sameThread)
          {
            if (it.isCompressed())
                doWriteWorkBufferToCompressedFile(outfile, voxelValue, id, it, headerArray,
                  sameThread);
            else
                doWriteWorkBufferToFile(outfile, voxelValue, id, it, headerArray, imageIsDirty,
                  sameThread);
          }
        else
          {
            Thread workThread = new Thread(new Runnable()
              {
                @Override
                public void run()
                  {
                    if (it.isCompressed())
                        doWriteWorkBufferToCompressedFile(outfile, voxelValue, id, it, headerArray,
                          sameThread);
                    else
                        doWriteWorkBufferToFile(outfile, voxelValue, id, it, headerArray,
                          imageIsDirty, sameThread);
                  }
              }, "Image.writeWorkBufferToFile() Thread");

            workThread.start();
          }
      }


    /**
     * Reads the static flag that makes multi-timepoint single files load fully on the calling
     * thread.
     */
    public static boolean isCli()
      {
        return cli;
      }


    public static void setCli(boolean cli)
      {
        Image.cli = cli;
      }


    public boolean isRGBMode()
      {
        return isRGBMode;
      }


    public void setRGBMode(boolean isRGBMode)
      {
        this.isRGBMode = isRGBMode;
      }


    public long getNativeDataTypeSaveMask()
      {
        return nativeDataTypeSaveMask;
      }


    /**
     * Affects only the next resampling save of native data, whose finally block resets the mask to
     * -1.
     */
    public void setNativeDataTypeSaveMask(long nativeDataTypeSaveMask)
      {
        this.nativeDataTypeSaveMask = nativeDataTypeSaveMask;
      }

  }
