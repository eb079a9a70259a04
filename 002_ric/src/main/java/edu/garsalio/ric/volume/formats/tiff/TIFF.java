/*
 * Reads the header of an uncompressed TIFF file and reports it through the ReadableHeader
 * interface as dimensions, voxel type, voxel size, orientation and a text description. readHeader
 * opens the file and takes the byte order from the first four bytes. It then walks the linked
 * chain of IFDs through readIFD and readTag, and keeps the first IFD as the source for most
 * getters. From that IFD it derives byte counts per voxel, row and slice, and the slice count, and
 * it rejects compressed or non-contiguous pixel data. The getters read fields that readHeader
 * fills, so a successful readHeader must come first; each read clears earlier state, so an
 * instance can be reused.
 */
package edu.garsalio.ric.volume.formats.tiff;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDescription;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.ReadableHeader;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class TIFF implements ReadableHeader, Cloneable {

    /**
     * File last passed to readHeader; its URI is reported both as the image file and in the image
     * description.
     */
    private File headerFile;
    /**
     * First directory in the IFD chain; width, height, type, dates, voxel size and block layout
     * are all taken from it.
     */
    private IFD firstIFD;
    /**
     * True only when the first four bytes match the little-endian signature; every other file is
     * read big-endian. readIFD and readTag order each buffer by this flag, so it must be set
     * before the first IFD is read.
     */
    private boolean isLittleEndian;
    private boolean isTiled;
    /**
     * Derived byte counts, filled by readHeader from the first IFD and reset to zero by clear.
     */
    private int numBytesRow;
    private int numBytesSlice;
    private int numBytesTotal;
    private int numBytesVoxel;
    private int numSlices;
    /**
     * Block start offsets and matching sums from the first IFD; getFirstOffset and isContiguous
     * compare them, so both must be assigned before those methods run.
     */
    private int[] blockOffsets;
    private int[] blockSums;
    /**
     * Every IFD in the chain in file order, first and last included; cleared at the start of each
     * read.
     */
    private final Vector<IFD> allIFDs = new Vector<>();
    /**
     * Parses the DateTime tag text, whose date and time parts are separated by colons.
     */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    /**
     * Signatures compared byte by byte against the first four bytes of a file, in isThisFormat and
     * readHeader.
     */
    private static final byte[] MACIC_NUMBER_LITTLE = {73, 73, 42, 0};
    private static final byte[] MAGIC_NUMBER_BIG = {77, 77, 0, 42};

    public static final String EXT = "tiff";
    public static final String MIN_MANGO_SUPPORTED = "3.1";
    public static final String NAME = "TIFF";
    public static final String PLUGIN_URL = "http://imaging.example/plugin_tiff.html";
    public static final String VERSION = "0.3.1";
    
    /**
     * Byte sizes of the on-disk structures: a 2-byte tag count opens each IFD, tags follow at 12
     * bytes each, then a 4-byte offset to the next IFD; the top header is 8 bytes, with the first
     * IFD offset in its last four.
     */
    public static final int IFD_HEADER_SIZE = 2;
    public static final int IFD_NEXT_OFFSET_SIZE = 4;
    public static final int RES_CODE_CM = 3;
    public static final int RES_CODE_INCH = 2;
    public static final int TAG_SIZE = 12;
    public static final int TOP_HEADER_SIZE = 8;
    public static final short TAG_TYPE_ASCII = 2;
    public static final short TAG_TYPE_BYTE = 6;
    public static final short TAG_TYPE_DOUBLE = 12;
    public static final short TAG_TYPE_FLOAT = 11;
    public static final short TAG_TYPE_INT = 9;
    public static final short TAG_TYPE_RATIONAL = 10;
    public static final short TAG_TYPE_SHORT = 8;
    public static final short TAG_TYPE_UNDEFINED = 7;
    public static final short TAG_TYPE_UNSIGNED_BYTE = 1;
    public static final short TAG_TYPE_UNSIGNED_INT = 4;
    public static final short TAG_TYPE_UNSIGNED_RATIONAL = 5;
    public static final short TAG_TYPE_UNSIGNED_SHORT = 3;
    /**
     * Lookup tables indexed by type code and by tag code; entries the static block does not assign
     * stay null.
     */
    static final String[] TAG_TYPE_NAMES = new String[16];
    static final String[] TIFF_TAG_NAMES = new String[512];
    static {
        TIFF_TAG_NAMES[254] = "NewSubfileType";
        TIFF_TAG_NAMES[255] = "SubfileType";
        TIFF_TAG_NAMES[256] = "ImageWidth";
        TIFF_TAG_NAMES[257] = "ImageLength";
        TIFF_TAG_NAMES[258] = "BitsPerSample";
        TIFF_TAG_NAMES[259] = "Compression";
        TIFF_TAG_NAMES[262] = "PhotometricInterpretation";
        TIFF_TAG_NAMES[263] = "Threshholding";
        TIFF_TAG_NAMES[264] = "CellWidth";
        TIFF_TAG_NAMES[265] = "CellLength";
        TIFF_TAG_NAMES[266] = "FillOrder";
        TIFF_TAG_NAMES[270] = "ImageDescription";
        TIFF_TAG_NAMES[271] = "Make";
        TIFF_TAG_NAMES[272] = "Model";
        TIFF_TAG_NAMES[273] = "StripOffsets";
        TIFF_TAG_NAMES[274] = "Orientation";
        TIFF_TAG_NAMES[277] = "SamplesPerPixel";
        TIFF_TAG_NAMES[278] = "RowsPerStrip";
        TIFF_TAG_NAMES[279] = "StripByteCounts";
        TIFF_TAG_NAMES[280] = "MinSampleValue";
        TIFF_TAG_NAMES[281] = "MaxSampleValue";
        TIFF_TAG_NAMES[282] = "XResolution";
        TIFF_TAG_NAMES[283] = "YResolution";
        TIFF_TAG_NAMES[284] = "PlanarConfiguration";
        TIFF_TAG_NAMES[288] = "FreeOffsets";
        TIFF_TAG_NAMES[289] = "FreeByteCounts";
        TIFF_TAG_NAMES[290] = "GrayResponseUnit";
        TIFF_TAG_NAMES[291] = "GrayResponseCurve";
        TIFF_TAG_NAMES[296] = "ResolutionUnit";
        TIFF_TAG_NAMES[305] = "Software";
        TIFF_TAG_NAMES[306] = "DateTime";
        TIFF_TAG_NAMES[315] = "Artist";
        TIFF_TAG_NAMES[316] = "HostComputer";
        TIFF_TAG_NAMES[320] = "ColorMap";
        TIFF_TAG_NAMES[338] = "ExtraSamples";
        TIFF_TAG_NAMES[269] = "DocumentName";
        TIFF_TAG_NAMES[285] = "PageName";
        TIFF_TAG_NAMES[286] = "XPosition";
        TIFF_TAG_NAMES[287] = "YPosition";
        TIFF_TAG_NAMES[292] = "T4Options";
        TIFF_TAG_NAMES[293] = "T6Options";
        TIFF_TAG_NAMES[297] = "PageNumber";
        TIFF_TAG_NAMES[301] = "TransferFunction";
        TIFF_TAG_NAMES[317] = "Predictor";
        TIFF_TAG_NAMES[318] = "WhitePoint";
        TIFF_TAG_NAMES[319] = "PrimaryChromaticities";
        TIFF_TAG_NAMES[321] = "HalftoneHints";
        TIFF_TAG_NAMES[322] = "TileWidth";
        TIFF_TAG_NAMES[323] = "TileLength";
        TIFF_TAG_NAMES[324] = "TileOffsets";
        TIFF_TAG_NAMES[325] = "TileByteCounts";
        TIFF_TAG_NAMES[326] = "BadFaxLines";
        TIFF_TAG_NAMES[327] = "CleanFaxData";
        TIFF_TAG_NAMES[328] = "ConsecutiveBadFaxLines";
        TIFF_TAG_NAMES[330] = "SubIFDs";
        TIFF_TAG_NAMES[332] = "InkSet";
        TIFF_TAG_NAMES[333] = "InkNames";
        TIFF_TAG_NAMES[334] = "NumberOfInks";
        TIFF_TAG_NAMES[336] = "DotRange";
        TIFF_TAG_NAMES[337] = "TargetPrinter";
        TIFF_TAG_NAMES[339] = "SampleFormat";
        TIFF_TAG_NAMES[340] = "SMinSampleValue";
        TIFF_TAG_NAMES[341] = "SMaxSampleValue";
        TIFF_TAG_NAMES[342] = "TransferRange";
        TIFF_TAG_NAMES[343] = "ClipPath";
        TIFF_TAG_NAMES[344] = "XClipPathUnits";
        TIFF_TAG_NAMES[345] = "YClipPathUnits";
        TIFF_TAG_NAMES[346] = "Indexed";
        TIFF_TAG_NAMES[347] = "JPEGTables";
        TIFF_TAG_NAMES[351] = "OPIProxy";
        TIFF_TAG_NAMES[400] = "GlobalParametersIFD";
        TIFF_TAG_NAMES[401] = "ProfileType";
        TIFF_TAG_NAMES[402] = "FaxProfile";
        TIFF_TAG_NAMES[403] = "CodingMethods";
        TIFF_TAG_NAMES[404] = "VersionYear";
        TIFF_TAG_NAMES[405] = "ModeNumber";
        TIFF_TAG_NAMES[433] = "Decode";
        TIFF_TAG_NAMES[434] = "DefaultImageColor";
        TAG_TYPE_NAMES[0] = "Unknown";
        TAG_TYPE_NAMES[TAG_TYPE_UNSIGNED_BYTE] = "Unsigned Byte";
        TAG_TYPE_NAMES[TAG_TYPE_ASCII] = "ASCII";
        TAG_TYPE_NAMES[TAG_TYPE_UNSIGNED_SHORT] = "Unsigned 2-Byte";
        TAG_TYPE_NAMES[TAG_TYPE_UNSIGNED_INT] = "Unsigned 4-Byte";
        TAG_TYPE_NAMES[TAG_TYPE_UNSIGNED_RATIONAL] = "Unsigned Rational";
        TAG_TYPE_NAMES[TAG_TYPE_BYTE] = "Byte";
        TAG_TYPE_NAMES[TAG_TYPE_UNDEFINED] = "Undefined";
        TAG_TYPE_NAMES[TAG_TYPE_SHORT] = "2-Byte";
        TAG_TYPE_NAMES[TAG_TYPE_INT] = "4-Byte";
        TAG_TYPE_NAMES[TAG_TYPE_RATIONAL] = "Rational";
        TAG_TYPE_NAMES[TAG_TYPE_FLOAT] = "Float 4-Byte";
        TAG_TYPE_NAMES[TAG_TYPE_DOUBLE] = "Float 8-Byte";
    }

    @Override
    public Object clone() {
        // The class implements Cloneable, so super.clone succeeds; the copy is shallow and shares
        // allIFDs, firstIFD and the offset arrays with the original.
        Object ob = null;
        try {
            ob = super.clone();
        } catch (CloneNotSupportedException ex) {
            AppLogger.error(ex);
        }
        return ob;
    }

    /**
     * Returns the smallest block offset, which is where the pixel data starts, e.g. offsets {500,
     * 100, 300} give 100. blockOffsets must hold at least one entry.
     */
    public int getFirstOffset() {
        int min = blockOffsets[0];
        for (int ctr = 1; ctr < blockOffsets.length; ++ctr) {
            if (blockOffsets[ctr] < min) {
                min = blockOffsets[ctr];
            }
        }
        return min;
    }

    @Override
    @Deprecated
    public ByteBuffer getImage() {
        return null;
    }

    @Override
    public ByteBuffer[] getImageBuffers() {
        return new ByteBuffer[0];
    }

    @Override
    public ImageDescription getImageDescription() {
        // A blank DateTime or text that does not fit DATE_FORMAT leaves the date null; a parse
        // failure is only logged.
        String dateStr = firstIFD.getDateTime();
        Date date = null;
        if (StringUtils.isNotBlank(dateStr)) {
            try {
                date = DATE_FORMAT.parse(dateStr);
            } catch (ParseException ex) {
                AppLogger.warn(ex);
            }
        }
        ImageDescription id = new ImageDescription(firstIFD.getDocumentInfo(),
                firstIFD.getMakeModel(), date, firstIFD.getDescription());
        id.setFile(headerFile.toURI());
        return id;
    }

    @Override
    public ImageDimensions getImageDimensions() {
        // Width and height come from the first IFD, depth is the slice count from readHeader, and
        // the time dimension is always 1.
        ImageDimensions id = new ImageDimensions(firstIFD.getImageWidth(),
                firstIFD.getImageHeight(), numSlices, 1);
        // The image offset is the lowest block offset, so it points at the first pixel byte even
        // when blocks are listed out of file order.
        id.setImageOffset(getFirstOffset());
        return id;
    }

    @Override
    public URI getImageFile() {
        return headerFile.toURI();
    }

    @Override
    public ImageRange getImageRange() {
        // Reports a zero range with slope 1 and intercept 0, so stored values are used as they
        // are.
        ImageRange ir = new ImageRange(0.0, 0.0, 0.0, 0.0);
        ir.setGlobalDataScaleSlope(numSlices, 1.0F);
        ir.setGlobalDataScaleIntercept(numSlices, 0.0F);
        return ir;
    }

    @Override
    public ImageType getImageType() {
        ImageType it = null;
        try {
            int numBytes = firstIFD.getNumBytes();
            int numBitsStored = firstIFD.getNumBitsStored();
            boolean isRGB = firstIFD.isRGB();
            // RGB data selects type code 6 and everything else 3; the code is passed to ImageType
            // with the stored bit depth and the byte order.
            int byteType = (isRGB) ? 6 : 3;
            it = new ImageType(numBytes, byteType, numBitsStored, isLittleEndian);
            it.setRGBMode(isRGB);
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
        }
        return it;
    }

    public String getMinimumVersionSupported() {
        return TIFF.MIN_MANGO_SUPPORTED;
    }

    @Override
    public String getOrientation() {
        // The same orientation string is returned for every file, which is why
        // getOrientationCertainty rates it separately.
        return "XYZ+--";
    }

    @Override
    public int getOrientationCertainty() {
        // Certainty runs from 0 to 2: one point for a positive orientation code in the first IFD
        // and one for a single-slice image, e.g. code 1 with 10 slices gives 1.
        int code = firstIFD.getOrientationCode();
        int certainty = 0;
        if (code > 0) {
            ++certainty;
        }
        if (numSlices == 1) {
            ++certainty;
        }
        return certainty;
    }

    @Override
    public Coordinate getOrigin() {
        return new Coordinate();
    }

    @Override
    public String getPluginName() {
        return TIFF.NAME;
    }

    public URL getPluginURL() {
        try {
            return new URL(TIFF.PLUGIN_URL);
        } catch (MalformedURLException ex) {
            AppLogger.warn(ex);
            return null;
        }
    }

    @Override
    public String getPreferredFileExtension() {
        return TIFF.EXT;
    }

    @Override
    public float[] getPreviewImage() {
        return new float[0];
    }

    @Override
    public short[] getSliceAnnotation(int slice, int seriesPoint) {
        return CollectionUtilities.EMPTY_SHORT_ARRAY;
    }

    @Override
    public String getSliceMetadata(int slice, int seriesPoint) {
        return null;
    }

    public ImageTransform[] getTransforms() {
        return new ImageTransform[0];
    }

    public String getVersion() {
        return TIFF.VERSION;
    }

    @Override
    public VoxelDimensions getVoxelDimensions() {
        VoxelDimensions vd = new VoxelDimensions(firstIFD.getVoxelSizeX(), firstIFD.getVoxelSizeY(), 1.0, 1.0);
        vd.setSpatialUnit(firstIFD.getSpatialUnit());
        return vd;
    }

    public boolean hasNewerVersion() {
        return false;
    }

    public boolean isContiguous() {
        // A single block is contiguous by definition. Otherwise each block's distance from the
        // lowest offset must equal its entry in blockSums, e.g. offsets {100, 300, 500} need sums
        // {0, 200, 400}.
        boolean isContiguous = true;
        if (blockOffsets.length > 1) {
            int firstOffset = getFirstOffset();
            for (int ctr = 0; ctr < blockOffsets.length && isContiguous; ++ctr) {
                if (blockOffsets[ctr] - firstOffset != blockSums[ctr]) {
                    isContiguous = false;
                }
            }
            // Tiled data counts as contiguous only when one tile covers the whole image in both
            // width and height.
            if (firstIFD.isTiled()) {
                if (firstIFD.getTileWidth() != firstIFD.getImageWidth()) {
                    isContiguous = false;
                }
                if (firstIFD.getTileHeight() != firstIFD.getImageHeight()) {
                    isContiguous = false;
                }
            }
        }
        return isContiguous;
    }

    @Override
    public boolean isThisFormat(File file) {
        RandomAccessFile fileReader = null;
        boolean isFormat = false;
        try {
            // Accepts either signature; at least four bytes must be read, so a short or empty file
            // (read returns -1) fails. I/O errors are logged and give false, and the reader is
            // always closed.
            fileReader = new RandomAccessFile(file, "r");
            byte[] topHeaderArray = new byte[TOP_HEADER_SIZE];
            int bytesRead = fileReader.read(topHeaderArray);
            if (bytesRead >= TOP_HEADER_SIZE / 2
                    && (
                    (
                    topHeaderArray[0] == MACIC_NUMBER_LITTLE[0]
                    && topHeaderArray[1] == MACIC_NUMBER_LITTLE[1]
                    && topHeaderArray[2] == MACIC_NUMBER_LITTLE[2]
                    && topHeaderArray[3] == MACIC_NUMBER_LITTLE[3]
                    ) || (
                    topHeaderArray[0] == MAGIC_NUMBER_BIG[0]
                    && topHeaderArray[1] == MAGIC_NUMBER_BIG[1]
                    && topHeaderArray[2] == MAGIC_NUMBER_BIG[2]
                    && topHeaderArray[3] == MAGIC_NUMBER_BIG[3])
                    )) {
                isFormat = true;
            }
        } catch (IOException ex) {
            AppLogger.error(ex);
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException ex) {
                AppLogger.warn(ex);
            }
        }
        return isFormat;
    }

    public boolean isTiled() {
        return isTiled;
    }

    public void readHeader(File file, File tempDir) throws InvalidHeaderException {
        // Resets every field first, so a failed earlier read leaves nothing behind.
        clear();
        RandomAccessFile fileReader = null;
        ByteBuffer byteBuffer = null;
        headerFile = file;
        try {
            fileReader = new RandomAccessFile(file, "r");
            byte[] topHeaderArray = new byte[TOP_HEADER_SIZE];
            // readFully throws EOFException for files shorter than the 8-byte top header; it is
            // wrapped as InvalidHeaderException below.
            fileReader.readFully(topHeaderArray);
            if (topHeaderArray[0] == MACIC_NUMBER_LITTLE[0]
                    && topHeaderArray[1] == MACIC_NUMBER_LITTLE[1]
                    && topHeaderArray[2] == MACIC_NUMBER_LITTLE[2]
                    && topHeaderArray[3] == MACIC_NUMBER_LITTLE[3]) {
                isLittleEndian = true;
            }
            byteBuffer = ByteBuffer.wrap(topHeaderArray);
            if (isLittleEndian) {
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            } else {
                byteBuffer.order(ByteOrder.BIG_ENDIAN);
            }
            // The first IFD offset is an unsigned 32-bit value at byte 4, masked so offsets above
            // 2 GB stay positive.
            long offsetToFirstIFD = (long) (byteBuffer.getInt(4)) & 0xffffffffL;
            IFD ifd = readIFD(fileReader, offsetToFirstIFD);
            firstIFD = ifd;
            isTiled = firstIFD.isTiled();
            // Tracks every IFD offset already read; a next offset that points back into the chain
            // would loop forever, so it is rejected instead.
            Set<Long> visitedOffsets = new HashSet<>();
            visitedOffsets.add(offsetToFirstIFD);
            // A next offset of zero ends the chain; the IFD that ends it is added after the loop.
            while (ifd.getNextOffset() != 0) {
                allIFDs.add(ifd);
                long nextOffset = ifd.getNextOffset() & 0xffffffffL;
                if (!visitedOffsets.add(nextOffset)) {
                    throw new InvalidHeaderException("TIFF file contains a circular IFD chain.");
                }
                ifd = readIFD(fileReader, nextOffset);
            }
            allIFDs.add(ifd);
            numBytesTotal = firstIFD.getTotalBytes();
            numBytesVoxel = firstIFD.getNumBytes();
            // Example: width 256 with 2 bytes per voxel gives 512 bytes per row, height 256 gives
            // 131072 bytes per slice, and a total of 1310720 bytes gives 10 slices.
            numBytesRow = firstIFD.getImageWidth() * numBytesVoxel;
            numBytesSlice = numBytesRow * firstIFD.getImageHeight();
            // Integer division drops a trailing partial slice, so a total of 1400000 bytes still
            // gives 10 slices; a zero-size slice would throw ArithmeticException here.
            numSlices = numBytesTotal / numBytesSlice;
            blockSums = firstIFD.getBlockSums();
            blockOffsets = firstIFD.getBlockOffsets();
            // These checks come after the block arrays are assigned because isContiguous reads
            // them.
            if (firstIFD.isUsingCompression()) {
                throw new InvalidHeaderException("TIFF reader does not support compression.");
            }
            if (!isContiguous()) {
                throw new InvalidHeaderException("TIFF reader does not support non-contiguous data.");
            }
        } catch (IOException ex) {
            // Read errors, including EOF when an offset points past the end of the file, surface
            // as InvalidHeaderException with the cause kept.
            throw new InvalidHeaderException(ex.getMessage(), ex);
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException ex) {
                AppLogger.warn(ex);
            }
        }
    }

    @Override
    public void readHeader(URI uri, File tempDir) throws InvalidHeaderException {
        // File(URI) accepts only file-scheme URIs and throws IllegalArgumentException for others.
        readHeader(new File(uri), tempDir);
    }

    @Override
    public String toString() {
        // Returns an empty string until a header has been read.
        String string = "";
        if (firstIFD != null) {
            string += firstIFD.toString();
        }
        return string;
    }

    private void clear() {
        headerFile = null;
        allIFDs.clear();
        firstIFD = null;
        blockOffsets = null;
        blockSums = null;
        numSlices = 0;
        numBytesVoxel = 0;
        numBytesRow = 0;
        numBytesSlice = 0;
        numBytesTotal = 0;
        isTiled = false;
        // Endianness must return to false because readHeader sets it only on a little-endian
        // match.
        isLittleEndian = false;
    }

    private IFD readIFD(RandomAccessFile fileReader, long offset) throws IOException {
        // Reads in three steps: the tag count, then the next-IFD offset that follows all tags,
        // then each tag, seeking to an explicit position each time.
        fileReader.seek(offset);
        byte[] numTagsArray = new byte[IFD_HEADER_SIZE];
        fileReader.readFully(numTagsArray);
        ByteBuffer byteBuffer = ByteBuffer.wrap(numTagsArray);
        if (isLittleEndian) {
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
        }
        // The count is an unsigned 16-bit value, so it ranges from 0 to 65535.
        int numTags = (int) byteBuffer.getShort(0) & 0xffff;
        Tag[] tags = new Tag[numTags];
        // Example: an IFD at offset 8 with 10 tags has its next offset at 8 + 2 + 120 = 130, and
        // its tags at 10, 22, 34 and so on.
        fileReader.seek(offset + IFD_HEADER_SIZE + numTags * TAG_SIZE);
        byte[] offsetNext = new byte[IFD_NEXT_OFFSET_SIZE];
        fileReader.readFully(offsetNext);
        byteBuffer = ByteBuffer.wrap(offsetNext);
        if (isLittleEndian) {
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
        }
        // Kept as a signed int; readHeader masks it to an unsigned long before following it.
        int offsetOfNextIFD = byteBuffer.getInt();
        for (int ctr = 0; ctr < numTags; ++ctr) {
            // Each tag gets its own absolute offset because Tag.getData receives the reader, and
            // the file position after a tag cannot be relied on.
            tags[ctr] = readTag(fileReader, offset + IFD_HEADER_SIZE + (ctr * TAG_SIZE));
        }
        return new IFD(offset, tags, offsetOfNextIFD);
    }
    
    private Tag readTag(RandomAccessFile fileReader, long offset) throws IOException {
        // A tag holds a 2-byte code, a 2-byte type, a 4-byte value count and 4 bytes of inline
        // value or offset, all in the file's byte order.
        fileReader.seek(offset);
        byte[] tagArray = new byte[TAG_SIZE];
        fileReader.readFully(tagArray);
        ByteBuffer byteBuffer = ByteBuffer.wrap(tagArray);
        if (isLittleEndian) {
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
        }
        // Code and type are masked to unsigned 16-bit values, and the count to unsigned 32-bit.
        int code = (int) byteBuffer.getShort(0) & 0xffff;
        int type = (int) byteBuffer.getShort(2) & 0xffff;
        long numValues = (long) byteBuffer.getInt(4) & 0xffffffffL;
        // The last four bytes are copied raw without byte-order conversion, so Tag.getData gets
        // the byte order separately to decode them.
        byte[] data = new byte[IFD_NEXT_OFFSET_SIZE];
        data[0] = byteBuffer.get(8);
        data[1] = byteBuffer.get(9);
        data[2] = byteBuffer.get(10);
        data[3] = byteBuffer.get(11);
        // The count is narrowed to int here, while the Tag keeps the full unsigned count.
        Object object = Tag.getData(code, type, (int) numValues, data, isLittleEndian, fileReader);
        return new Tag(code, type, numValues, object);
    }
}
