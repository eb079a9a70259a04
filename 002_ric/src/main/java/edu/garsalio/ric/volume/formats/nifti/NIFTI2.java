/*
 * Reads, detects, shows, edits and writes the NIfTI-2 header, which is 540 bytes plus a 4-byte
 * extension flag, plain or gzip-compressed. isThisFormat probes a file by its size field and magic
 * bytes. readHeader finds the byte order from the size field, then copies every field from its
 * fixed offset into fields inherited from NIFTI. getEditableFieldValues and toString render
 * whatever those fields hold after the last read or write. writeHeader first updates the fields
 * from the image descriptors it is given, then writes them back in the same order and at the same
 * offsets, returning the 544 header bytes.
 */
package edu.garsalio.ric.volume.formats.nifti;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.ByteUtilities;
import edu.garsalio.ric.utilities.CompressionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.EditableHeader;
import edu.garsalio.ric.volume.ImageDescription;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.ReadableHeader;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.WritableHeader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents the header of NIfTI-2 files, which may also be GZIP'd.
 * <p>
 *
 * The data offset value is automatically forced to be at least {@link #getHeaderSize()} for NIfTI-2 files that have
 * a single file format.
 */

public class NIFTI2 extends NIFTI implements EditableHeader, ReadableHeader, WritableHeader
{
    /**
     * Source of zero bytes for padding fixed-width text fields and for filling the unused and
     * extension-flag areas; at 100 bytes it covers the largest pad needed, 80 bytes for an empty
     * description.
     */
    private static final byte[]         EMPTY                 = new byte[100];//empty buffer

    /** NIfTI-2 header type identifiers */
    private static final byte[]         MAGIC_NUMBER2         = { (byte) 0x6E, (byte) 0x2B, (byte) 0x32, (byte) 0x00,
            (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A };

    /**
     * Name returned by getPluginName to identify this header format.
     */
    public static final String          NAME                  = "NIFTI-2";

    /**
     * Count of reserved bytes at offsets 525 to 539, between the dim-info byte and the end of the
     * 540-byte header.
     */
    public static final int             FIELD_SIZE_UNUSED     = 15;

    /** Index of the first byte that stores the advanced NIFTI-2 filetype magic identifier string */
    public static final int             MAGIC_NUMBER_INDEX    = 4;

    /** Size of the advanced NIfTI-2 filetype magic identifier string */
    public static final int             NIFTI_2_MAGIC_FIELD_SIZE = 8;

    /**
     * Also the value the leading int must hold; readHeader and isThisFormat compare it in both
     * byte orders to detect endianness.
     */
    public final static int             NIFTI_2_SIZE_OF       = 540;          //the size of the NIfTI-2 header file
    public final static int             EXTENSION_FLAG_SIZE   = 4;            //the min. byte size for the extension flag

    @Override
    public String getPluginName()
    {
        return NAME;
    }

    /**
     * Returns the byte offset of the extension flag, which directly follows the NIFTI-2 header.
     */
    @Override
    protected int getExtensionFlagOffset()
    {
        // The flag occupies bytes 540 to 543, which is why getHeaderSize reads 544 bytes rather
        // than 540.
        return NIFTI_2_SIZE_OF;
    }

    /**
     * Each Fields value are stored into a list, each fields List is stored individually to the
     * Map, and the Map is returned.
     *
     * @return a Map full of Lists where each List contains a fields value(s).
     */
    @Override
    public Map<String, List<String>> getEditableFieldValues()
    {
        // LinkedHashMap keeps insertion order, so an editor lists the fields in the order they are
        // put here.
        Map<String, List<String>> map = new LinkedHashMap<>();

        map.put("Datatype",            Arrays.asList(String.valueOf(dataType)));
        map.put("Bits Per Voxel",      Arrays.asList(String.valueOf(bitPix)));
        map.put("Image Dimensions",    Arrays.asList(String.valueOf(dim[0]), String.valueOf(dim[1]), String.valueOf(dim[2]), String.valueOf(dim[3]), String.valueOf(dim[4]),
                                                     String.valueOf(dim[5]), String.valueOf(dim[6]), String.valueOf(dim[7])));
        map.put("Intent Parameters",   Arrays.asList(String.valueOf(intentP[0]), String.valueOf(intentP[1]), String.valueOf(intentP[2])));
        map.put("Voxel Dimensions",    Arrays.asList(String.valueOf(pixDim[0]), String.valueOf(pixDim[1]), String.valueOf(pixDim[2]), String.valueOf(pixDim[3]), String.valueOf(pixDim[4]),
                                                     String.valueOf(pixDim[5]), String.valueOf(pixDim[6]), String.valueOf(pixDim[7])));
        map.put("Image Offset",        Arrays.asList(String.valueOf(voxOffset)));
        map.put("Data Scale (Slope, Intercept)",     Arrays.asList(String.valueOf(dataSlope), String.valueOf(dataIntercept)));
        map.put("Display Range (Max, Min)",          Arrays.asList(String.valueOf(calMax), String.valueOf(calMin)));
        map.put("Slice Duration",      Arrays.asList(String.valueOf(sliceDuration)));
        map.put("Time Axis Shift",     Arrays.asList(String.valueOf(tOffset)));
        map.put("Slice Start",         Arrays.asList(String.valueOf(sliceStart)));
        map.put("Slice End",           Arrays.asList(String.valueOf(sliceEnd)));

        try
        {
            // Fixed-width byte fields are decoded as UTF-8 and trimmed, and trim also strips the
            // trailing zero padding; if decoding fails the error is logged and this key is left
            // out of the map.
            map.put("Description",     Arrays.asList(new String(description, "UTF-8").trim()));
        }
        catch (UnsupportedEncodingException ex) { AppLogger.error(ex); }

        try
        {
            map.put("Auxiliary File",  Arrays.asList(new String(auxFile, "UTF-8").trim()));
        }
        catch (UnsupportedEncodingException ex) { AppLogger.error(ex); }

        map.put("Q-Form Code",         Arrays.asList(String.valueOf(qFormCode)));
        map.put("S-Form Code",         Arrays.asList(String.valueOf(sFormCode)));
        map.put("Quaternion Parameters",   Arrays.asList(String.valueOf(quaternB), String.valueOf(quaternC), String.valueOf(quaternD)));
        map.put("Quaternion Offsets",      Arrays.asList(String.valueOf(offsetX), String.valueOf(offsetY), String.valueOf(offsetZ)));
        map.put("S-Form Parameters X",     Arrays.asList(String.valueOf(affine[0][0]), String.valueOf(affine[0][1]), String.valueOf(affine[0][2]), String.valueOf(affine[0][3])));
        map.put("S-Form Parameters Y",     Arrays.asList(String.valueOf(affine[1][0]), String.valueOf(affine[1][1]), String.valueOf(affine[1][2]), String.valueOf(affine[1][3])));
        map.put("S-Form Parameters Z",     Arrays.asList(String.valueOf(affine[2][0]), String.valueOf(affine[2][1]), String.valueOf(affine[2][2]), String.valueOf(affine[2][3])));

        map.put("Slice Code",              Arrays.asList(String.valueOf(sliceCode)));
        // The spatial code sits in the low three bits and the temporal code in bits 3 to 5, and
        // the temporal code is kept unshifted; for example, units 10 (binary 001010) gives spatial
        // 2 and temporal 8.
        map.put("Units Code (Spatial, Temporal)", Arrays.asList(String.valueOf( units & 0x07), String.valueOf( units & 0x38)));
        map.put("Intent Code",             Arrays.asList(String.valueOf(intentCode)));

        try
        {
            map.put("Intent Name",         Arrays.asList(new String(intentName, "UTF-8").trim()));
        }
        catch (UnsupportedEncodingException ex) { AppLogger.error(ex); }

        // The cast makes the byte print as a number; a byte at or above 0x80 prints as negative.
        map.put("Dim Info",                Arrays.asList(String.valueOf( (int) dimInfo)));

        return map;
    }

    /**
     * Returns true if it is likely that the specified file has a NIfTI-2 header.
     */
    @Override
    public boolean isThisFormat(File file)
    {
        // Any IOException is logged and leaves this false, so probing reports failure instead of
        // throwing.
        boolean success = false;
        boolean  usesGZIPExtension = CompressionUtilities.usesGZIPFileExtension( file.toString() );
        // A file is read through a gzip stream if either its name or its content suggests gzip.
        boolean            isGZIPFile = usesGZIPExtension || CompressionUtilities.isPossibleGZIPFile(file);
        BufferedInputStream  fileIn = null;
        ByteBuffer      byteBuffer = null;
        // Only the first 544 bytes are needed: the size field, the magic bytes and the extension
        // flag.
        byte[]          byteArray = new byte[getHeaderSize()];

        try
        {
                  fileIn = FileUtilities.getInputStream(file.toURI(), isGZIPFile);

            FileUtilities.readFully(fileIn, byteArray);
                  byteBuffer = ByteBuffer.wrap(byteArray);

            //checks if the first four bytes equal NIFTI_2_SIZE_OF in either byte order, then checks for the
            //NIfTI-2 magic identifier that follows
            if(byteBuffer.getInt(0) == NIFTI_2_SIZE_OF ||
            ByteUtilities.swap( byteBuffer.getInt(0) ) == NIFTI_2_SIZE_OF )
            {
                byte[] magic = new byte[NIFTI_2_MAGIC_FIELD_SIZE];

                for(int ctr=0; ctr < magic.length; ++ctr)
                    magic[ctr] = byteBuffer.get(MAGIC_NUMBER_INDEX + ctr);

                // The file is accepted only if all eight bytes at offsets 4 to 11 match.
                if( Arrays.equals(magic, MAGIC_NUMBER2) )
                    success = true;
            }

        }
        catch(IOException ex)
        {
            AppLogger.error(ex);
        }
        finally
        {
            // A failure to close is only a warning, because the result has already been decided.
            if(fileIn != null)
            {
                try
                { fileIn.close(); }
                catch (IOException ex)
                { AppLogger.warn(ex); }
            }
        }//end finally

        return success;
    }

    @Override
    public void readHeader(URI file, File tempDir) throws InvalidHeaderException
    {
        BufferedInputStream    fileIn = null;
        ByteBuffer        byteBuffer = null;

        // Set before reading, so it holds this URI even when the header later proves invalid.
        headerFile = file;

        try
        {
            //determines if the file is GZIP'd or not
            boolean  usesGZIPExtension = CompressionUtilities.usesGZIPFileExtension( file.toString() );
            boolean            isGZIPFile = usesGZIPExtension || CompressionUtilities.isPossibleGZIPFile( new File(file) );

            // Kept so later reads of the image data know to decompress.
            compressed = isGZIPFile;
             fileIn = FileUtilities.getInputStream(file, compressed);

            byte[] byteArray = new byte[getHeaderSize()];
            // A single read, especially from a gzip stream, may return fewer bytes than asked for.
            // The loop keeps reading until the buffer is full or read returns 0 or -1, and any
            // unread tail stays zero.
            int bytesRead = fileIn.read(byteArray);

            for(int totalBytesRead = bytesRead; totalBytesRead > 0 && totalBytesRead < byteArray.length; totalBytesRead += bytesRead)
                bytesRead = fileIn.read(byteArray, totalBytesRead, byteArray.length - totalBytesRead);

            //wraps the header bytes into a ByteBuffer for reading int, short, and other primitives
            byteBuffer = ByteBuffer.wrap(byteArray);
        }
        catch(IOException ex)
        {
            throw new InvalidHeaderException(ex.getMessage(), ex);
        }
        finally
        {
            try
            {
                if(fileIn != null)
                    fileIn.close();
            }
            catch (IOException ex)
            { AppLogger.warn(ex); }
        }//end finally

        // The wrapped buffer starts big-endian. If 540 reads directly, the file is big-endian; if
        // only the byte-swapped value is 540, it is little-endian. For example, a little-endian
        // file starts 1C 02 00 00, which reads as 0x1C020000 and swaps to 0x0000021C, which is
        // 540.
        if(byteBuffer.getInt(0) == NIFTI_2_SIZE_OF)
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
        else if( ByteUtilities.swap( byteBuffer.getInt(0) ) == NIFTI_2_SIZE_OF )
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        else
            throw new InvalidHeaderException("Does not appear to be a valid NIFTI-2 file: Size field does not equal " + NIFTI_2_SIZE_OF + ".");

        // Stored so writeHeader can write the header back in the byte order it was read in.
        littleEndian = byteBuffer.order().toString().equals(ByteOrder.LITTLE_ENDIAN.toString());

        byte[] magic = new byte[NIFTI_2_MAGIC_FIELD_SIZE];

        for(int ctr=0; ctr < magic.length; ++ctr)
            magic[ctr] = byteBuffer.get(MAGIC_NUMBER_INDEX + ctr);

        // A header read here is treated as single-file, which makes writeHeader raise the data
        // offset past the header.
        twoFileFormat = false;

                         // The layout is fixed: two 2-byte shorts at 12 and 14, eight 8-byte dims
                         // from 16, three intent doubles from 80, eight voxel-size doubles from
                         // 104. All are read with absolute offsets in the byte order chosen above.
                         dataType = byteBuffer.getShort( 12);
                           bitPix   = byteBuffer.getShort( 14);
                           dim[0]   = byteBuffer.getLong( 16);
                           dim[1]   = byteBuffer.getLong( 24);
                           dim[2]   = byteBuffer.getLong( 32);
                           dim[3]   = byteBuffer.getLong( 40);
                           dim[4]   = byteBuffer.getLong( 48);
                           dim[5]   = byteBuffer.getLong( 56);
                           dim[6]   = byteBuffer.getLong( 64);
                           dim[7]   = byteBuffer.getLong( 72);
                        intentP[0] = byteBuffer.getDouble( 80);
                        intentP[1] = byteBuffer.getDouble( 88);
                        intentP[2] = byteBuffer.getDouble( 96);
                        pixDim[0]  = byteBuffer.getDouble(104);
                        pixDim[1]  = byteBuffer.getDouble(112);
                        pixDim[2]  = byteBuffer.getDouble(120);
                        pixDim[3]  = byteBuffer.getDouble(128);
                        pixDim[4]  = byteBuffer.getDouble(136);
                        pixDim[5]  = byteBuffer.getDouble(144);
                        pixDim[6]  = byteBuffer.getDouble(152);
                        pixDim[7]  = byteBuffer.getDouble(160);
                      // An 8-byte offset to the voxel data, followed by six doubles: scale slope
                      // and intercept, display max and min, slice duration and time shift.
                      voxOffset   = byteBuffer.getLong( 168);
           dataSlope = byteBuffer.getDouble(176);
           dataIntercept = byteBuffer.getDouble(184);
           calMax = byteBuffer.getDouble(192);
           calMin = byteBuffer.getDouble(200);
                    sliceDuration = byteBuffer.getDouble(208);
                    tOffset    = byteBuffer.getDouble(216);
                    //slice start and end are 8-byte fields
                    sliceStart = (short) byteBuffer.getLong(224);
                      sliceEnd = (short) byteBuffer.getLong(232);
                      // Text fields are copied byte for byte at fixed widths, 80 bytes from 240
                      // and 24 bytes from 320, without any decoding.
                      description = new byte[80];

        for(int ctr=0; ctr < 80; ++ctr)
        description[ctr] = byteBuffer.get(240 + ctr);

        auxFile = new byte[24];

        for(int ctr=0; ctr < 24; ++ctr)
            auxFile[ctr] = byteBuffer.get(320 + ctr);

            // Two 4-byte form codes at 344 and 348, then six doubles for the quaternion b, c and d
            // and the x, y and z offsets.
            qFormCode             = byteBuffer.getInt(344);
            sFormCode             = byteBuffer.getInt(348);
            quaternB              = byteBuffer.getDouble(352);
            quaternC              = byteBuffer.getDouble(360);
            quaternD              = byteBuffer.getDouble(368);
            offsetX               = byteBuffer.getDouble(376);
            offsetY               = byteBuffer.getDouble(384);
            offsetZ               = byteBuffer.getDouble(392);

        // Three stored rows of the s-form, twelve doubles from 400 to 488, laid out row by row.
        affine[0][0] = byteBuffer.getDouble(400);
        affine[0][1] = byteBuffer.getDouble(408);
        affine[0][2] = byteBuffer.getDouble(416);
        affine[0][3] = byteBuffer.getDouble(424);
        affine[1][0] = byteBuffer.getDouble(432);
        affine[1][1] = byteBuffer.getDouble(440);
        affine[1][2] = byteBuffer.getDouble(448);
        affine[1][3] = byteBuffer.getDouble(456);
        affine[2][0] = byteBuffer.getDouble(464);
        affine[2][1] = byteBuffer.getDouble(472);
        affine[2][2] = byteBuffer.getDouble(480);
        affine[2][3] = byteBuffer.getDouble(488);
        // The bottom row is not stored in the file. Filling it with 0 0 0 1 makes a 4x4
        // homogeneous matrix, so it can be applied to a point written as x, y, z, 1.
        affine[3][0] = 0;
        affine[3][1] = 0;
        affine[3][2] = 0;
        affine[3][3] = 1;

            // Slice code, units and intent code are 4-byte ints at 496, 500 and 504.
            sliceCode             = byteBuffer.getInt(496);
            units                 = byteBuffer.getInt(500);
            intentCode            = byteBuffer.getInt(504);
            // The intent name is 16 bytes at 508.
            intentName            = new byte[16];

        for(int ctr=0; ctr < 16; ++ctr)
            intentName[ctr] = byteBuffer.get(508 + ctr);

            // Dim info is one byte at 524, followed by the 15 reserved bytes.
            dimInfo               = byteBuffer.get(524);
            unused                = new byte[FIELD_SIZE_UNUSED];

        for(int ctr=0; ctr < FIELD_SIZE_UNUSED; ++ctr)
            unused[ctr] = byteBuffer.get(525 + ctr);

      // The flag comes from bytes 540 to 543, just after the header; only its first byte is
      // tested.
      extensionFlag = new byte[EXTENSION_FLAG_SIZE];

      for(int ctr=0; ctr < extensionFlag.length; ++ctr)
          extensionFlag[ctr] = byteBuffer.get(NIFTI_2_SIZE_OF + ctr);

          if( extensionFlag[0] != 0 ) //if an extension is present, read that in as well
          {
              // The extension is loaded only when it is not ignored and isExtensionValid accepts
              // it. Otherwise the flag is cleared, so the rest of the code treats the header as
              // having no extension.
              if(!ignoreExtension && isExtensionValid(file, -1) )
                  readExtension(file);
              else
                  extensionFlag[0] = 0;
          }
    }

    /**
     * Returns 540 +4 (the extension flag size)
     */
    @Override
    public int getHeaderSize()
    {   return NIFTI_2_SIZE_OF + EXTENSION_FLAG_SIZE;  }

    @Override
    public String toString()
    {
        String string = "";
        // "0.0####" prints at least one and at most five decimals; for example, 2 prints as "2.0"
        // and 0.123456 as "0.12346".
        DecimalFormat fmt = new DecimalFormat("0.0####");
        String equals = " = ";

        string += "Datatype" + equals + dataType + "\n";
        string += "Bits Per Voxel" + equals + bitPix + "\n";
        string += "Image Dimensions (1-8): " + dim[0]
                + ", " + dim[1]
                + ", " + dim[2]
                + ", " + dim[3]
                + ", " + dim[4]
                + ", " + dim[5]
                + ", " + dim[6]
                + ", " + dim[7] + "\n";
        string +=
                "Intent Parameters (1-3): " + intentP[0]
                + ", " + intentP[1]
                + ", " + intentP[2] + "\n";
        string += "Voxel Dimensions (1-8): " + fmt.format(pixDim[0])
                + ", " + fmt.format(pixDim[1])
                + ", " + fmt.format(pixDim[2])
                + ", " + fmt.format(pixDim[3])
                + ", " + fmt.format(pixDim[4])
                + ", " + fmt.format(pixDim[5])
                + ", " + fmt.format(pixDim[6])
                + ", " + fmt.format(pixDim[7]) + "\n";
        string += "Image Offset" + equals + voxOffset + "\n";
        string += "Data Scale (Slope, Intercept):  Slope" + equals + fmt.format(dataSlope) + "  " + "Intercept" + equals + fmt.format(dataIntercept) + "\n";
        string += "Display Range (Max, Min):  Max" + equals + calMax + "  " + "Min" + equals + calMin + "\n";
        string += "Slice Duration" + equals + sliceDuration + "\n";
        string += "Time Axis Shift" + equals + tOffset + "\n";
        string += "Slice Start" + equals + sliceStart + "\n";
        string += "Slice End" + equals + sliceEnd + "\n";
        // Text fields are shown through a printable-ASCII conversion, not decoded as UTF-8 as in
        // getEditableFieldValues.
        string += "Description: "  + "\"" + StringUtilities.convertToPrintableASCIIString(description) + "\"" + "\n";
        string += "Auxiliary File: "  + "\"" + StringUtilities.convertToPrintableASCIIString(auxFile) + "\"" + "\n";
        string += "Q-Form Code" + equals + qFormCode + "\n";
        string += "S-Form Code" + equals + sFormCode + "\n";
        string += "Quaternion Parameters:  b" + equals + fmt.format(quaternB)
                  + "  c" + equals + fmt.format(quaternC)
                  + "  d" + equals + fmt.format(quaternD) + "\n";

        string += "Quaternion Offsets:  x" + equals + fmt.format(offsetX)
                  + "  y" + equals + fmt.format(offsetY)
                  + "  z" + equals + fmt.format(offsetZ) + "\n";

        string += "S-Form Parameters X: " + fmt.format(affine[0][0])
                  + ", " + fmt.format(affine[0][1])
                  + ", " + fmt.format(affine[0][2])
                  + ", " + fmt.format(affine[0][3]) + "\n";
        string += "S-Form Parameters Y: " + fmt.format(affine[1][0])
                  + ", " + fmt.format(affine[1][1])
                  + ", " + fmt.format(affine[1][2])
                  + ", " + fmt.format(affine[1][3]) + "\n";
        string += "S-Form Parameters Z: " + fmt.format(affine[2][0])
                  + ", " + fmt.format(affine[2][1])
                  + ", " + fmt.format(affine[2][2])
                  + ", " + fmt.format(affine[2][3]) + "\n";

        string += "Slice Code" + equals + sliceCode + "\n";
        // Units are printed here as the raw packed value, unlike getEditableFieldValues, which
        // splits them into spatial and temporal parts.
        string += "Units Code (Spatial, Temporal)" + equals + units + "\n";
        string += "Intent Code" + equals + intentCode + "\n";
        string += "Intent Name: "  + "\"" + StringUtilities.convertToPrintableASCIIString(intentName) + "\"" + "\n";
        string += "Dim Info" + equals + dimInfo + "\n";

        // This line appears only when an extension was loaded; its size is formatted from the
        // extension's byte length.
        if(getExtension() != null)
        {
            string += "Extension:  Code" + equals + extCode + "  Size" + equals + StringUtilities.makeNiceFileSizeString( (long) getExtension().length) + "\n";
        }

        return string;
    }

    @Override
    public byte[] writeHeader(ImageDimensions id, VoxelDimensions vd, ImageType it, ImageRange ir, ImageDescription des, boolean compress, Coordinate origin, String orientation, ImageTransform[] transforms, File headerFile, File imageFile, ByteBuffer[] imageBuffers, File tempDir) throws IOException, InvalidHeaderException
    {
        // Each descriptor is optional. A null descriptor leaves its fields as they were last read
        // or set.
        if(id != null)
        {
           updateDims4D(id.getCols(), id.getRows(), id.getSlices(), id.getTimepoints() );
           voxOffset  = id.getImageOffset();
        }

        if(vd != null)
        {
            updatePixDims4D( vd.getColSize(true), vd.getRowSize(true),
                             vd.getSliceThickness(true), vd.getTR() );
             // The spatial and temporal codes are OR-ed into one value, matching the masks used in
             // getEditableFieldValues.
             units = (byte) (vd.getSpatialUnit() | vd.getTemporalUnit());
        }

        if(it != null)
            updateDataType(it.getNumBytesPerVoxel(), it.getByteType(), it.isLittleEndian() );

        if(ir != null)
        {
            // Only a global scale is used, taken from the first array entry; without one, the
            // identity scale of slope 1 and intercept 0 is written.
            if(ir.hasGlobalDataScaleSlope())
                setDataSlope(ir.getDataScaleSlopes()[0] );
            else
                setDataSlope(1);

            if(ir.hasGlobalDataScaleIntercept())
                setDataIntercept(ir.getDataScaleIntercepts()[0] );
            else
                setDataIntercept(0);

            updateDisplayRange( ir.getDisplayMax(), ir.getDisplayMin() );
        }

        // The orientation is updated only when both the origin and the orientation string are
        // given.
        if(origin != null && orientation != null)
            updateOrientation(orientation, origin);

        // The description joins three parts with spaces. The result may exceed 80 bytes, in which
        // case the padding step below truncates it.
        if(des != null)
            description = (des.getDescription() + " " + des.getAllID() + " " + des.getStudyDateTimeString() ).getBytes("UTF-8");

        // The flag is only recorded here; the returned bytes are not compressed.
        compressed = compress;

        ByteBuffer byteBuffer = null;

       byteBuffer = ByteBuffer.wrap( new byte[getHeaderSize()] );

            // The fresh buffer defaults to big-endian, so the order is set explicitly from
            // littleEndian.
            if(littleEndian)
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            else
                byteBuffer.order(ByteOrder.BIG_ENDIAN);

            // These puts are relative, so their order fixes each offset and must match readHeader:
            // the size at 0, the magic at 4 to 11, then the datatype at 12, and so on.
            byteBuffer.putInt(NIFTI_2_SIZE_OF);
            byteBuffer.put(MAGIC_NUMBER2, 0, MAGIC_NUMBER2.length);
            byteBuffer.putShort(dataType);
            byteBuffer.putShort(bitPix);
            byteBuffer.putLong(dim[0]);
            byteBuffer.putLong(dim[1]);
            byteBuffer.putLong(dim[2]);
            byteBuffer.putLong(dim[3]);
            byteBuffer.putLong(dim[4]);
            byteBuffer.putLong(dim[5]);
            byteBuffer.putLong(dim[6]);
            byteBuffer.putLong(dim[7]);
            byteBuffer.putDouble(intentP[0]);
            byteBuffer.putDouble(intentP[1]);
            byteBuffer.putDouble(intentP[2]);
            byteBuffer.putDouble(pixDim[0]);
            byteBuffer.putDouble(pixDim[1]);
            byteBuffer.putDouble(pixDim[2]);
            byteBuffer.putDouble(pixDim[3]);
            byteBuffer.putDouble(pixDim[4]);
            byteBuffer.putDouble(pixDim[5]);
            byteBuffer.putDouble(pixDim[6]);
            byteBuffer.putDouble(pixDim[7]);

            // Only the written value is adjusted; the voxOffset field keeps its own value. For
            // example, a single-file offset of 0 or 352 is written as 544, so the data cannot
            // overlap the header and flag, while larger offsets are kept.
            long offset = voxOffset;

            //if this is a single file format and the offset has not been predefined
            if(!twoFileFormat && offset < getHeaderSize() )
                offset = getHeaderSize();//NIFTI_2_SIZE_OF + EXTENSION_FLAG_SIZE

            byteBuffer.putLong(offset);


            byteBuffer.putDouble(dataSlope);
            byteBuffer.putDouble(dataIntercept);
            byteBuffer.putDouble(calMax);
            byteBuffer.putDouble(calMin);
            byteBuffer.putDouble(sliceDuration);
            byteBuffer.putDouble(tOffset);
            // Slice start and end are widened back to 8-byte fields at 224 and 232.
            byteBuffer.putLong(sliceStart);
            byteBuffer.putLong(sliceEnd);

            // A null or empty description becomes 80 zero bytes.
            if(description == null || description.length == 0)
                description = new byte[80];

            // Shorter text is padded with zeros and longer text is cut; a 50-byte description
            // gives 50 bytes plus 30 zeros, and a 100-byte one keeps its first 80 bytes.
            if(description.length < 80)
            {
                byteBuffer.put(description, 0, description.length);
                byteBuffer.put(EMPTY, 0, 80 - description.length);
            }
            else
                byteBuffer.put(description, 0, 80);

            // The auxiliary file name gets the same pad-or-truncate treatment at 24 bytes, filling
            // offsets 320 to 343.
            if(auxFile == null || auxFile.length == 0)
                auxFile = new byte[24];

            if(auxFile.length < 24)
            {
                byteBuffer.put(auxFile, 0, auxFile.length);
                byteBuffer.put(EMPTY, 0, 24 - auxFile.length);
            }
            else
                byteBuffer.put(auxFile, 0, 24);

            byteBuffer.putInt(qFormCode);
            byteBuffer.putInt(sFormCode);
            byteBuffer.putDouble(quaternB);
            byteBuffer.putDouble(quaternC);
            byteBuffer.putDouble(quaternD);
            byteBuffer.putDouble(offsetX);
            byteBuffer.putDouble(offsetY);
            byteBuffer.putDouble(offsetZ);
            byteBuffer.putDouble(affine[0][0]);
            byteBuffer.putDouble(affine[0][1]);
            byteBuffer.putDouble(affine[0][2]);
            byteBuffer.putDouble(affine[0][3]);
            byteBuffer.putDouble(affine[1][0]);
            byteBuffer.putDouble(affine[1][1]);
            byteBuffer.putDouble(affine[1][2]);
            byteBuffer.putDouble(affine[1][3]);
            byteBuffer.putDouble(affine[2][0]);
            byteBuffer.putDouble(affine[2][1]);
            byteBuffer.putDouble(affine[2][2]);
            byteBuffer.putDouble(affine[2][3]);
            // Units are written as a 4-byte int at 500, even though the value was packed from a
            // byte.
            byteBuffer.putInt(sliceCode);
            byteBuffer.putInt(units);
            byteBuffer.putInt(intentCode);

            // The intent name is padded or truncated to 16 bytes at 508, the same way as the
            // description.
            if(intentName == null || intentName.length == 0)
                intentName = new byte[16];

            if(intentName.length < 16)
            {
                byteBuffer.put(intentName, 0, intentName.length);
                byteBuffer.put(EMPTY, 0, 16 - intentName.length);
            }
            else
                byteBuffer.put(intentName, 0, 16);

            // After the dim-info byte at 524, 15 zeros fill 525 to 539 and 4 zeros fill the
            // extension flag at 540 to 543. So the written header always signals no extension and
            // fills exactly 544 bytes.
            byteBuffer.put(dimInfo);
            byteBuffer.put(EMPTY, 0, FIELD_SIZE_UNUSED);//write the 15 unused bytes
            byteBuffer.put(EMPTY, 0, 4);

        //set the header file
        this.headerFile = headerFile.toURI();

        // Returns the buffer's whole backing array, the 544 bytes the caller is expected to write.
        return byteBuffer.array();
    }//end writeHeader method
}//end NIFTI-2 file format class
