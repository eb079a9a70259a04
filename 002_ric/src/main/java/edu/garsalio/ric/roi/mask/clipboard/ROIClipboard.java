package edu.garsalio.ric.roi.mask.clipboard;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.Coordinate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Holds an ROI clipboard.
 */
public class ROIClipboard {
    /** The error message when having a problem accessing the clipboard. */
    public final static String ERROR_MESSAGE = "Problem using ROI clipboard!";

    /** The error message when attempting to use an uninitialized clipboard. */
    public final static String ERROR_MESSAGE_NOT_INITIALIZED = "Clipboard was not initialized!";

    /** Constant value indicating that this clipboard just holds slice data. */
    public final static int TYPE_SLICE = 0;

    /** Constant value indicating that this clipboard just holds volume data. */
    public final static int TYPE_VOLUME = 1;

    /** Constant value indicating that this clipboard just holds series data. */
    public final static int TYPE_SERIES = 2;

    private AbstractROIClipboardHelper helper;

    private int bytesRead;
    private int copyMaskMaxColors;
    private int copyType;
    private int sizeOfContents;
    private int tDim;
    private int xDim;
    private int yDim;
    private int zDim;

    private long copyMask = -1;

    private byte[] pasteBufferBytes;

    private boolean getInitialized;
    private boolean hasContents;
    private boolean putInitialized;

    private double xSize;
    private double ySize;
    private double zSize;

    private ByteArrayInputStream reader;
    // exposes the internal buffer without copying it
    private final ByteArrayOutputStream writer = new ByteArrayOutputStream() {
        @Override
        public byte[] toByteArray() {
            return buf;
        }
    };
    private GZIPInputStream input;
    private GZIPOutputStream output;

    private ROIClipboardUser currentUser;

    private ByteBuffer pasteBuffer;

    private String[] labels;
    private Coordinate origin;

    /**
     * Creates a new <code>ROIClipboard</code>.
     */
    public ROIClipboard() {
        makeHelper(ROIByteClipboardHelper.MAX_COLORS);
    }

    /**
     * Tells whether or not this clipboard can be used for pasting.
     *
     * @return boolean
     */
    public boolean canPaste() {
        return sizeOfContents > 0;
    }

    /**
     * Reclaims resources used by this clipboard.
     */
    public void cleanUp() {
        try {
            if (reader != null) {
                reader.close();
            }

            if (writer != null) {
                writer.close();
            }

            if (input != null) {
                input.close();
            }

            if (output != null) {
                output.close();
            }
        } catch (final Exception ex) {
            AppLogger.error(ex);
        }
    }

    /**
     * Finishes the sequence of getting data for this clipboard.
     */
    public void finishGetting() {
        try {
            input.close();
            // The getting state ends whether close succeeds or fails. A new initializeGetting is
            // needed before reading again.
            getInitialized = false;

            // notify user this clipboard is done being used
            if (currentUser != null) {
                currentUser.pasteCompleted(true, "Paste successful!");
            }
        } catch (final Exception ex) {
            AppLogger.error(ex);
            getInitialized = false;

            if (currentUser != null) {
                currentUser.pasteCompleted(false, ERROR_MESSAGE);
            }
        }
    }

    /**
     * Finishes the sequence of putting data for this clipboard.
     */
    public void finishPutting() {
        try {
            // Units still waiting in the partial buffer must be written before close, or they are
            // lost. Closing writes the gzip trailer that reading needs.
            if (helper.bufCtr != 0) {
                output.write(helper.buffer, 0, helper.bufCtr);
            }

            output.close();
            putInitialized = false;
            // This is a byte count (units times bytes per unit). canPaste depends on it being
            // above zero.
            sizeOfContents = helper.totalBytesCtr;
            hasContents = true;

            // notify user this clipboard is done being used
            if (currentUser != null) {
                currentUser.copyCompleted(true, "Copy successful!");
            }
        } catch (final Exception ex) {
            AppLogger.error(ex);
            putInitialized = false;

            if (currentUser != null) {
                currentUser.copyCompleted(false, ERROR_MESSAGE);
            }
        }
    }

    /**
     * Gets the integer value of the next mask data in the clipboard.
     *
     * @return the next mask data
     */
    public long get() {
        try {
            if (!getInitialized) {
                throw new IllegalStateException(ERROR_MESSAGE_NOT_INITIALIZED);
            }

            // Refill once every byte read has been used or the buffer end is reached.
            // initializeGetting sets bufCtr to buffer.length so the first call always refills.
            if ((helper.bufCtr == bytesRead) || (helper.bufCtr >= helper.buffer.length)) {
                bytesRead = input.read(helper.buffer);

                // The following code requires a complete data unit to be read.
                while ((bytesRead % helper.getNumBytes()) != 0) {
                    bytesRead += input.read(helper.buffer, bytesRead, helper.getNumBytes() - (bytesRead % helper.getNumBytes()));
                }

                helper.bufCtr = 0;
            }

            long data = helper.getData();

            helper.increment();

            return data;
        } catch (final Exception ex) {
            // Any failure ends the get sequence and tells the user. Later calls then fail the
            // initialized check and return 0.
            AppLogger.error(ex);
            getInitialized = false;

            if (currentUser != null) {
                currentUser.pasteCompleted(false, ERROR_MESSAGE);
            }

            return 0;
        }
    }

    /**
     * Gets the next mask data in the clipboard.
     *
     * @param data the array to fill with mask data
     *
     * @return the number of bytes read
     */
    public int get(byte[] data) {
        try {
            if (!getInitialized) {
                throw new IllegalStateException(ERROR_MESSAGE_NOT_INITIALIZED);
            }

            bytesRead = input.read(data, 0, data.length);

            if (bytesRead == -1) {
                return -1;
            }

            // Keeps reading until data is full or the stream ends. At the end, the returned count
            // can be less than data.length.
            while (bytesRead < data.length) {
                int bytesReadCurrent = input.read(data, bytesRead, data.length - bytesRead);

                if (bytesReadCurrent == -1) {
                    break;
                }

                bytesRead += bytesReadCurrent;
            }

            helper.totalBytesCtr += bytesRead;

            return bytesRead;
        } catch (final Exception ex) {
            AppLogger.error(ex);
            getInitialized = false;

            if (currentUser != null) {
                currentUser.pasteCompleted(false, ERROR_MESSAGE);
            }

            return 0;
        }
    }

    /**
     * Returns <code>copyMask</code>.
     *
     * @return long
     */
    public long getCopyMask() {
        return copyMask;
    }

    /**
     * Returns the maximum amount of colors possible in the copy mask.
     *
     * @return the maximum amount of colors possible in the copy mask
     */
    public int getCopyMaskMaxColors() {
        return copyMaskMaxColors;
    }

    /**
     * Returns <code>copyType</code>.
     *
     * @return int
     */
    public int getCopyType() {
        return copyType;
    }

    /**
     * Returns <code>labels</code>.
     *
     * @return String[]
     */
    public String[] getLabels() {
        return labels;
    }

    /**
     * Returns <code>origin</code>.
     *
     * @return Coordinate
     */
    public Coordinate getOrigin() {
        return origin;
    }

    /**
     * Gets the paste mask data value of the specified position in the clipboard.
     *
     * @param offset the position in the paste buffer of the mask data value
     *
     * @return the paste mask data value
     */
    public long getPasteValue(int offset) {
        // Offsets are in units and the buffer is in native order, matching makePasteBuffer. For
        // example, offset 10 with 32 colors reads bytes 40 to 43. Any other color count is read as
        // a long.
        if (copyMaskMaxColors == 8) {
            return pasteBuffer.get(offset) & 0xff;
        } else if (copyMaskMaxColors == 16) {
            return pasteBuffer.getShort(offset * 2) & 0xffff;
        } else if (copyMaskMaxColors == 32) {
            return pasteBuffer.getInt(offset * 4) & 0xffffffffL;
        } else {
            return pasteBuffer.getLong(offset * 8);
        }
    }

    /**
     * Returns <code>sizeOfContents</code>.
     *
     * @return int
     */
    public int getSizeOfContents() {
        return sizeOfContents;
    }

    /**
     * Returns <code>tDim</code>.
     *
     * @return int
     */
    public int getT() {
        return tDim;
    }

    /**
     * Returns <code>xDim</code>.
     *
     * @return int
     */
    public int getX() {
        return xDim;
    }

    /**
     * Returns <code>xSize</code>.
     *
     * @return double
     */
    public double getXSize() {
        return xSize;
    }

    /**
     * Returns <code>yDim</code>.
     *
     * @return int
     */
    public int getY() {
        return yDim;
    }

    /**
     * Returns <code>ySize</code>.
     *
     * @return double
     */
    public double getYSize() {
        return ySize;
    }

    /**
     * Returns <code>zDim</code>.
     *
     * @return int
     */
    public int getZ() {
        return zDim;
    }

    /**
     * Returns <code>zSize</code>.
     *
     * @return double
     */
    public double getZSize() {
        return zSize;
    }

    /**
     * Tells whether or not this clipboard has contents.
     *
     * @return boolean
     */
    public boolean hasContents() {
        return hasContents;
    }

    /**
     * Initializes this clipboard to get data.
     */
    public void initializeGetting() {
        try {
            // Reads whatever the writer holds, so this should follow finishPutting, which
            // completes the gzip stream.
            reader = new ByteArrayInputStream(writer.toByteArray(), 0, writer.size());
            input = new GZIPInputStream(reader);
            getInitialized = true;
            helper.bufCtr = helper.buffer.length;
            helper.totalBytesCtr = 0;
            bytesRead = 0;
        } catch (final Exception ex) {
            AppLogger.error(ex);
            getInitialized = false;

            if (currentUser != null) {
                currentUser.pasteCompleted(false, ERROR_MESSAGE);
            }
        }
    }

    /**
     * Initializes this clipboard to put data.
     */
    public void initializePutting() {
        try {
            // Drops any previously compressed contents before the new gzip stream starts.
            writer.reset();
            output = new GZIPOutputStream(writer);
            putInitialized = true;
            helper.bufCtr = 0;
            helper.totalBytesCtr = 0;
        } catch (final Exception ex) {
            AppLogger.error(ex);
            putInitialized = false;

            if (currentUser != null) {
                currentUser.copyCompleted(false, ERROR_MESSAGE);
            }
        }
    }

    /**
     * Tells whether or not multiple ROI's that are selected by the user were copied.
     *
     * @return boolean
     */
    public boolean isMultiSelectionCopied() {
        int ctr;
        int count = 0;

        // Counts set bits across all 64 bits. copyMask starts at -1, so this is true until
        // setCopyMask is called.
        for (ctr = 0; ctr < 64; ctr++) {
            if (((copyMask >> ctr) & 1) == 1) {
                count++;
            }
        }

        return count > 1;
    }

    /**
     * Tells whether or not the specified dimensions are the same as this clipboards dimensions.
     *
     * @param dimX the dimension along the x-axis
     * @param dimY the dimension along the y-axis
     * @param dimZ the dimension along the z-axis
     *
     * @return boolean
     */
    public boolean isSameDim(int dimX, int dimY, int dimZ) {
        return (dimX == xDim) && (dimY == yDim) && (dimZ == zDim);
    }

    /**
     * Tells whether or not the specified sizes are the same as this clipboards sizes.
     *
     * @param sizeX the spacing along the x-axis
     * @param sizeY the spacing along the y-axis
     * @param sizeZ the spacing along the z-axis
     *
     * @return boolean
     */
    public boolean isSameSize(double sizeX, double sizeY, double sizeZ) {
        // Exact double comparison, so spacings must match bit for bit.
        return (sizeX == xSize) && (sizeY == ySize) && (sizeZ == zSize);
    }

    /**
     * Tells whether or not this is a series clipboard.
     *
     * @return boolean
     */
    public boolean isSeriesCopy() {
        return copyType == TYPE_SERIES;
    }

    /**
     * Tells whether or not this is a slice clipboard.
     *
     * @return boolean
     */
    public boolean isSliceCopy() {
        return copyType == TYPE_SLICE;
    }

    /**
     * Tells whether or not this is a volume clipboard.
     *
     * @return boolean
     */
    public boolean isVolumeCopy() {
        return copyType == TYPE_VOLUME;
    }

    /**
     * Makes a new helper object to read/write mask data to the clipboard.
     *
     * @param maxColors the maximum amount of colors possible in the mask data
     */
    public void makeHelper(int maxColors) {
        // The helper is only replaced with one that has more colors, never fewer. For example,
        // asking for 8 after 32 keeps the int helper. Replacing it resets the contents because the
        // unit size changes.
        if ((helper == null) || (helper.getMaxColors() < maxColors)) {
            if (maxColors == ROIByteClipboardHelper.MAX_COLORS) {
                helper = new ROIByteClipboardHelper();
            } else if (maxColors == 16) {
                helper = new ROIShortClipboardHelper();
            } else if (maxColors == ROIIntClipboardHelper.MAX_COLORS) {
                helper = new ROIIntClipboardHelper();
            } else if (maxColors == 64) {
                helper = new ROILongClipboardHelper();
            }

            reset();
        }
    }

    /**
     * Makes a new paste buffer to hold data before it is used for pasting.
     *
     * @param size the number of mask units the buffer holds
     *
     * @return byte
     */
    public byte[] makePasteBuffer(int size) {
        if (copyMaskMaxColors == 8) {
            pasteBufferBytes = new byte[size * ROIByteClipboardHelper.BYTES_PER_UNIT];
        } else if (copyMaskMaxColors == 16) {
            pasteBufferBytes = new byte[size * 2];
        } else if (copyMaskMaxColors == 32) {
            pasteBufferBytes = new byte[size * ROIIntClipboardHelper.BYTES_PER_UNIT];
        } else if (copyMaskMaxColors == 64) {
            pasteBufferBytes = new byte[size * 8];
        }

        // Native order must match the order getPasteValue reads with. size is in units, so 100
        // units at 16 colors gives 200 bytes.
        pasteBuffer = ByteBuffer.wrap(pasteBufferBytes).order(ByteOrder.nativeOrder());

        return pasteBufferBytes;
    }

    /**
     * Puts the specified mask data into this clipboard.
     *
     * @param data the mask data to put
     * @param numBytes the total number of bytes to put
     */
    public void put(byte[] data, int numBytes) {
        // Written straight to the gzip stream. bufCtr only carries the byte count and is zero
        // afterwards, so finishPutting adds nothing extra for this call.
        helper.bufCtr = numBytes;

        try {
            if (!putInitialized) {
                throw new IllegalStateException(ERROR_MESSAGE_NOT_INITIALIZED);
            }

            output.write(data, 0, this.helper.bufCtr);
            helper.totalBytesCtr += this.helper.bufCtr;
            helper.bufCtr = 0;
        } catch (final Exception ex) {
            AppLogger.error(ex);
            putInitialized = false;

            if (currentUser != null) {
                currentUser.copyCompleted(false, ERROR_MESSAGE);
            }
        }
    }

    /**
     * Puts the specified long into this clipboard.
     *
     * @param data the long to put
     */
    public void put(long data) {
        try {
            if (!putInitialized) {
                throw new IllegalStateException(ERROR_MESSAGE_NOT_INITIALIZED);
            }

            helper.putData(data);
            helper.increment();

            // The full buffer is compressed and writing starts again at offset 0. Any remainder is
            // written by finishPutting.
            if (helper.bufCtr == helper.buffer.length) {
                output.write(helper.buffer);
                helper.bufCtr = 0;
            }
        } catch (final Exception ex) {
            AppLogger.error(ex);
            putInitialized = false;

            if (currentUser != null) {
                currentUser.copyCompleted(false, ERROR_MESSAGE);
            }
        }
    }

    /**
     * Resets the contents of this clipboard.
     */
    public void reset() {
        // Only the flags and labels are cleared. The compressed bytes in writer remain until the
        // next initializePutting.
        hasContents = false;
        sizeOfContents = 0;
        labels = null;
    }

    /**
     * Sets the copy mask for this clipboard and maximum amount of colors.
     *
     * @param copyMask the copy mask
     * @param copyMaskMaxColors the maximum amount of colors possible in the copy mask
     */
    public void setCopyMask(long copyMask, int copyMaskMaxColors) {
        this.copyMask = copyMask;
        this.copyMaskMaxColors = copyMaskMaxColors;
    }

    /**
     * Sets the copy type for this clipboard.
     *
     * @param copyType the copy type
     */
    public void setCopyType(int copyType) {
        this.copyType = copyType;
    }

    /**
     * Sets the current user for this clipboard.
     *
     * @param aUser the current user for this clipboard
     */
    public void setCurrentUser(ROIClipboardUser aUser) {
        currentUser = aUser;
    }

    /**
     * Set the image dimensions that are stored by this clipboard.
     *
     * @param dimX the dimension along the x-axis
     * @param dimY the dimension along the y-axis
     * @param sizeX the spacing along the x-axis
     * @param sizeY the spacing along the y-axis
     */
    public void setDimensions(int dimX, int dimY, double sizeX, double sizeY) {
        // z, t and z spacing are set to 0 and origin to null.
        setDimensions(dimX, dimY, 0, 0, sizeX, sizeY, 0, null);
    }

    /**
     * Set the image dimensions that are stored by this clipboard.
     *
     * @param dimX the dimension along the x-axis
     * @param dimY the dimension along the y-axis
     * @param dimZ the dimension along the z-axis
     * @param dimT the dimension along the t-axis
     * @param sizeX the spacing along the x-axis
     * @param sizeY the spacing along the y-axis
     * @param sizeZ the spacing along the z-axis
     */
    public void setDimensions(int dimX, int dimY, int dimZ, int dimT, double sizeX, double sizeY, double sizeZ) {
        setDimensions(dimX, dimY, dimZ, dimT, sizeX, sizeY, sizeZ, null);
    }

    /**
     * Set the image dimensions that are stored by this clipboard.
     *
     * @param dimX the dimension along the x-axis
     * @param dimY the dimension along the y-axis
     * @param dimZ the dimension along the z-axis
     * @param dimT the dimension along the t-axis
     * @param sizeX the spacing along the x-axis
     * @param sizeY the spacing along the y-axis
     * @param sizeZ the spacing along the z-axis
     * @param origin the origin with respect to scanner coordinates for the copied mask data
     */
    public void setDimensions(int dimX, int dimY, int dimZ, int dimT, double sizeX, double sizeY, double sizeZ,
            Coordinate origin) {
        xDim = dimX;
        yDim = dimY;
        zDim = dimZ;
        tDim = dimT;

        xSize = sizeX;
        ySize = sizeY;
        zSize = sizeZ;

        this.origin = origin;
    }

    /**
     * Sets the label array for the mask data in this clipboard.
     *
     * @param labels the labels for the mask data of this clipboard
     */
    public void setLabels(String[] labels) {
        this.labels = labels;
    }
}
