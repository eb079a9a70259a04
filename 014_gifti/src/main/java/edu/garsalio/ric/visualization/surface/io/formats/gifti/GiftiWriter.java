/*
 * Turns an in-memory GIFTI structure into one XML file, writing it in a single pass. writeGiftiXML
 * writes the header and root attributes, then the metadata, the optional label table and each data
 * array in list order. writeDataArray orders the array's attributes, writes its metadata and
 * transforms, then hands the values to writeData, which encodes them as text or as Base64 of raw
 * (optionally zlib-compressed) bytes. Shared helpers format the attributes, escape attribute
 * values and wrap element text in CDATA. The only state is the three constructor arguments.
 */
package edu.garsalio.ric.visualization.surface.io.formats.gifti;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a GIFTI structure to a file as GIFTI 1.0 XML. Each DataArray is written with the
 * encoding its Encoding attribute names (ASCII, Base64Binary or GZipBase64Binary, the last being
 * zlib-compressed data in Base64) and in the byte order its Endian attribute names.
 * 
 */
public class GiftiWriter
{
    private static final String DOCTYPE = "<!DOCTYPE GIFTI SYSTEM \"http://www.nitrc.org/frs/download.php/115/gifti.dtd\">";
    private static final String VERSION = "Version";
    private static final String NUMBER_OF_DATA_ARRAYS = "NumberOfDataArrays";
    /**
     * The attributes that lead each DataArray element when present; the rest are placed after them
     * by writeDataArray.
     */
    private static final String[] DATA_ARRAY_ATTRIBUTE_ORDER = { DataArray.INTENT, DataArray.DATA_TYPE,
            DataArray.ARRAY_INDEXING_ORDER };
    /**
     * A multiple of 4, so the MIME encoder keeps every line at exactly this many characters except
     * the last.
     */
    private static final int LINE_LENGTH = 76;

    private final GIFTI gifti;
    private final File file;
    /**
     * Read only by writeData, and only for Base64 encodings.
     */
    private final boolean allowLineBreaks;

    /**
     * @param allowLineBreaks
     *            true to break Base64 data into lines of 76 characters; false to write it on one
     *            line. ASCII data is always written one row per line, as readers take the rows
     *            from the lines.
     */
    public GiftiWriter(GIFTI gifti, File file, boolean allowLineBreaks)
    {
        this.gifti = gifti;
        this.file = file;
        this.allowLineBreaks = allowLineBreaks;
    }

    /**
     * Writes the file.
     * 
     * @throws GiftiFormatException
     *             if the file cannot be written or a data array cannot be encoded as its
     *             attributes describe
     */
    public void writeGiftiXML() throws GiftiFormatException
    {
        // Closing the writer at the end of the try flushes the buffer; any IOException, including
        // one from the close, is rethrown as a GiftiFormatException.
        try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)))
        {
            // The short declaration keeps the doctype within the first 50 bytes, where the format
            // check looks for it.
            out.write("<?xml version=\"1.0\"?>\n");
            out.write(DOCTYPE + "\n");

            // NumberOfDataArrays is written as the number of arrays there are, whatever the map
            // says, since readers rely on it.
            Map<String, String> attributes = new LinkedHashMap<String, String>();
            // Version comes from the structure's attributes when it has one, and is "1.0"
            // otherwise.
            attributes.put(VERSION, gifti.getAttributes().containsKey(VERSION) ? gifti.getAttributes().get(VERSION) : "1.0");
            attributes.put(NUMBER_OF_DATA_ARRAYS, String.valueOf(gifti.getDataArrays().size()));
            // The remaining attributes follow in the map's own order; keys already placed are
            // skipped, so a stale NumberOfDataArrays in the map never reaches the file.
            for (Map.Entry<String, String> entry : gifti.getAttributes().entrySet())
            {
                if (!attributes.containsKey(entry.getKey()))
                {
                    attributes.put(entry.getKey(), entry.getValue());
                }
            }

            out.write("<GIFTI");
            writeAttributes(out, attributes, "      ");
            out.write(">\n");

            // Metadata is always written, as an empty element when there is none, while the label
            // table is left out entirely when it is null.
            writeMetadata(out, gifti.getMetadata(), "   ");
            writeLabelTable(out, gifti.getLabelTable());

            for (DataArray dataArray : gifti.getDataArrays())
            {
                writeDataArray(out, dataArray);
            }

            out.write("</GIFTI>\n");
        }
        catch (IOException ex)
        {
            throw new GiftiFormatException(ex);
        }
    }

    private void writeDataArray(Writer out, DataArray dataArray) throws IOException, GiftiFormatException
    {
        Map<String, String> attributes = dataArray.getAttributes();
        // An array with no Encoding attribute is written as GZipBase64Binary.
        String encoding = attributes.containsKey(DataArray.ENCODING) ? attributes.get(DataArray.ENCODING)
                : DataArray.ENCODING_GZIP_BASE64;
        // Only an Endian value equal to the big-endian constant selects big-endian; a missing or
        // any other value gives little-endian.
        ByteOrder order = DataArray.BIG_ENDIAN.equals(attributes.get(DataArray.ENDIAN)) ? ByteOrder.BIG_ENDIAN
                : ByteOrder.LITTLE_ENDIAN;

        // The attributes GIFTI requires come first, in the order of its specification; the
        // external file attributes are required too, and stay empty since the data is written
        // inline. Any other attributes follow.
        Map<String, String> ordered = new LinkedHashMap<String, String>();
        for (String name : DATA_ARRAY_ATTRIBUTE_ORDER)
        {
            if (attributes.containsKey(name))
            {
                ordered.put(name, attributes.get(name));
            }
        }
        // ArrayIndexingOrder defaults to row-major when the array does not name one.
        if (!ordered.containsKey(DataArray.ARRAY_INDEXING_ORDER))
        {
            ordered.put(DataArray.ARRAY_INDEXING_ORDER, DataArray.ROW_MAJOR_ORDER);
        }
        // Dimensionality and the Dim attributes come from the array itself, not from its attribute
        // map.
        ordered.put(DataArray.DIMENSIONALITY, String.valueOf(dataArray.getDimensionality()));
        for (int ctr = 0; ctr < dataArray.getDimensionality(); ctr++)
        {
            ordered.put(DataArray.DIM + ctr, String.valueOf(dataArray.getDim(ctr)));
        }
        ordered.put(DataArray.ENCODING, encoding);
        // Records the byte order actually used, so the file states what writeData produced even
        // when the map held an unknown value.
        ordered.put(DataArray.ENDIAN, (order == ByteOrder.BIG_ENDIAN) ? DataArray.BIG_ENDIAN : DataArray.LITTLE_ENDIAN);
        ordered.put(DataArray.EXTERNAL_FILE_NAME, "");
        ordered.put(DataArray.EXTERNAL_FILE_OFFSET, "");
        for (Map.Entry<String, String> entry : attributes.entrySet())
        {
            // Dim attributes left in the map are dropped, so a 2-D array whose map still holds
            // Dim2 gets only Dim0 and Dim1.
            if (!ordered.containsKey(entry.getKey()) && !entry.getKey().matches(DataArray.DIM + "[0-9]+"))
            {
                ordered.put(entry.getKey(), entry.getValue());
            }
        }

        out.write("   <DataArray");
        writeAttributes(out, ordered, "              ");
        out.write(">\n");

        writeMetadata(out, dataArray.getMetadata(), "      ");

        for (GiftiTransform transform : dataArray.getTransforms())
        {
            writeTransform(out, transform);
        }

        // The Data text starts right after the tag; ASCII data and line-broken Base64 add their
        // own leading newline.
        out.write("      <Data>");
        writeData(out, dataArray, encoding, order);
        out.write("</Data>\n");
        out.write("   </DataArray>\n");
    }

    private void writeData(Writer out, DataArray dataArray, String encoding, ByteOrder order) throws IOException,
            GiftiFormatException
    {
        String dataType = dataArray.getDataType();
        int size = DataArray.getElementSize(dataType);
        int count = dataArray.getTotalElements();

        // An element size of 0 is how an unsupported data type shows up.
        if (size == 0)
        {
            throw new GiftiFormatException("Unsupported data type: " + dataType);
        }

        if (dataArray.getData() == null)
        {
            throw new GiftiFormatException("No data for the " + dataArray.getIntent() + " array");
        }

        // Float32 data is read as floats; every other type is read through the int view.
        FloatBuffer floats = DataArray.TYPE_FLOAT32.equals(dataType) ? dataArray.getAsFloatBuffer() : null;
        IntBuffer ints = (floats == null) ? dataArray.getAsIntBuffer() : null;

        // More values than the dimensions need are allowed; only the first count are written.
        if (((floats != null) ? floats.capacity() : ints.capacity()) < count)
        {
            throw new GiftiFormatException("The " + dataArray.getIntent() + " array holds fewer values than its dimensions give ("
                    + count + ")");
        }

        if (DataArray.ENCODING_ASCII.equals(encoding))
        {
            // One row per line: Dim1 values for a two dimensional array, one value otherwise.
            int rowLength = (dataArray.getDimensionality() > 1) ? count / Math.max(dataArray.getDim(0), 1) : 1;

            for (int ctr = 0; ctr < count; ctr++)
            {
                // A newline starts each row and a space separates values within it, so with rows
                // of 3 the output reads "\n1 2 3\n4 5 6", closed by the newline below.
                if ((ctr % rowLength) == 0)
                {
                    out.write('\n');
                }
                else
                {
                    out.write(' ');
                }

                if (floats != null)
                {
                    out.write(Float.toString(floats.get(ctr)));
                }
                else
                {
                    out.write(Integer.toString(ints.get(ctr)));
                }
            }

            out.write('\n');
            return;
        }

        // Any encoding other than ASCII and the two Base64 forms, such as external file data, is
        // rejected here.
        if (!DataArray.ENCODING_BASE64.equals(encoding) && !DataArray.ENCODING_GZIP_BASE64.equals(encoding))
        {
            throw new GiftiFormatException("Unsupported encoding for writing: " + encoding);
        }

        // The buffer's byte order sets how putFloat and putInt lay out each value; 1000 float32
        // values take 4000 bytes.
        ByteBuffer bytes = ByteBuffer.allocate(count * size).order(order);
        for (int ctr = 0; ctr < count; ctr++)
        {
            if (floats != null)
            {
                bytes.putFloat(floats.get(ctr));
            }
            else if (size == 4)
            {
                bytes.putInt(ints.get(ctr));
            }
            else
            {
                // Any other element size writes one byte per value, the low 8 bits of the int.
                bytes.put((byte) ints.get(ctr));
            }
        }

        byte[] raw = bytes.array();

        if (DataArray.ENCODING_GZIP_BASE64.equals(encoding))
        {
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            // Closing the deflater finishes the zlib stream, writing its trailer, before the bytes
            // are read out; reading them without the close would give a truncated stream.
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed))
            {
                deflater.write(raw);
            }

            raw = compressed.toByteArray();
        }

        if (allowLineBreaks)
        {
            out.write('\n');
            // The MIME encoder puts no separator after the last line, hence the explicit newline
            // that follows.
            out.write(Base64.getMimeEncoder(LINE_LENGTH, new byte[] { '\n' }).encodeToString(raw));
            out.write('\n');
        }
        else
        {
            // Without line breaks the basic encoder emits the whole Base64 string with no
            // separators.
            out.write(Base64.getEncoder().encodeToString(raw));
        }
    }

    private void writeMetadata(Writer out, Map<String, String> metadata, String indent) throws IOException
    {
        if (metadata.isEmpty())
        {
            out.write(indent + "<MetaData/>\n");
            return;
        }

        out.write(indent + "<MetaData>\n");
        for (Map.Entry<String, String> entry : metadata.entrySet())
        {
            out.write(indent + "   <MD>\n");
            out.write(indent + "      <Name>" + cdata(entry.getKey()) + "</Name>\n");
            out.write(indent + "      <Value>" + cdata(entry.getValue()) + "</Value>\n");
            out.write(indent + "   </MD>\n");
        }
        out.write(indent + "</MetaData>\n");
    }

    private void writeLabelTable(Writer out, Map<Integer, Label> labelTable) throws IOException
    {
        if (labelTable == null)
        {
            return;
        }

        out.write("   <LabelTable>\n");
        for (Map.Entry<Integer, Label> entry : labelTable.entrySet())
        {
            Label label = entry.getValue();
            // Components are cast to float, so 0.5 is written as "0.5", and the name goes in
            // CDATA.
            out.write("      <Label Key=\"" + entry.getKey() + "\" Red=\"" + (float) label.getRed() + "\" Green=\""
                    + (float) label.getGreen() + "\" Blue=\"" + (float) label.getBlue() + "\" Alpha=\""
                    + (float) label.getAlpha() + "\">" + cdata(label.getLabel()) + "</Label>\n");
        }
        out.write("   </LabelTable>\n");
    }

    private void writeTransform(Writer out, GiftiTransform transform) throws IOException
    {
        double[] matrix = transform.getMatrix();

        out.write("      <CoordinateSystemTransformMatrix>\n");
        out.write("         <DataSpace>" + cdata(transform.getDataSpace()) + "</DataSpace>\n");
        out.write("         <TransformedSpace>" + cdata(transform.getTransformedSpace()) + "</TransformedSpace>\n");
        out.write("         <MatrixData>\n");
        // The matrix is stored row by row, so row 1, column 2 is index 6; each value is printed
        // with Java's double formatting, such as "1.0".
        for (int row = 0; row < 4; row++)
        {
            out.write("           ");
            for (int col = 0; col < 4; col++)
            {
                out.write(" " + matrix[(row * 4) + col]);
            }
            out.write("\n");
        }
        out.write("         </MatrixData>\n");
        out.write("      </CoordinateSystemTransformMatrix>\n");
    }

    private static void writeAttributes(Writer out, Map<String, String> attributes, String indent) throws IOException
    {
        boolean first = true;

        for (Map.Entry<String, String> entry : attributes.entrySet())
        {
            // The first attribute follows the tag name after a space; each later one starts a new
            // line with the given indent.
            out.write(first ? " " : "\n" + indent);
            out.write(entry.getKey() + "=\"" + escape(entry.getValue()) + "\"");
            first = false;
        }
    }

    private static String escape(String value)
    {
        if (value == null)
        {
            return "";
        }

        // Ampersands are replaced first, otherwise the "&lt;" made for "<" would become
        // "&amp;lt;"; a null value is written as an empty attribute.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Wraps text in CDATA; a "]]>" inside it is split across two sections.
     */
    private static String cdata(String value)
    {
        // For example "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>", and null becomes an empty
        // section.
        return "<![CDATA[" + ((value != null) ? value.replace("]]>", "]]]]><![CDATA[>") : "") + "]]>";
    }
}
