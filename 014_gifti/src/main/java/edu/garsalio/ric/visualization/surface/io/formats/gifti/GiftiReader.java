/*
 * Reads a GIFTI file with a SAX parser. parseGiftiXML sets up a non-validating parser and passes
 * the file to the inner GiftiHandler, which builds the GIFTI, its DataArray objects, metadata
 * maps, label table and transforms as elements open and close. Text is gathered into one shared
 * buffer only inside elements that carry values. When a DataArray closes, decodeData turns its
 * Data text into a direct native-order buffer: ASCII is parsed, and the other encodings yield
 * bytes from Base64, inflated Base64 or an external file. Handler state spans callbacks and relies
 * on the XML nesting, and format errors travel wrapped in SAXException until parseGiftiXML unwraps
 * them.
 */
package edu.garsalio.ric.visualization.surface.io.formats.gifti;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a GIFTI 1.0 XML file into a GIFTI structure. Data arrays may be encoded as ASCII,
 * Base64Binary, GZipBase64Binary or ExternalFileBinary, in either byte order and either indexing
 * order, with the data types NIFTI_TYPE_UINT8, NIFTI_TYPE_INT32 and NIFTI_TYPE_FLOAT32. The data
 * is returned row by row in the native byte order. The document type is not fetched.
 * 
 */
public class GiftiReader
{
    /**
     * Compared against qName; with namespace awareness off, qName is the element name exactly as
     * written in the file.
     */
    private static final String ELEMENT_GIFTI = "GIFTI";
    private static final String ELEMENT_META_DATA = "MetaData";
    private static final String ELEMENT_MD = "MD";
    private static final String ELEMENT_NAME = "Name";
    private static final String ELEMENT_VALUE = "Value";
    private static final String ELEMENT_LABEL_TABLE = "LabelTable";
    private static final String ELEMENT_LABEL = "Label";
    private static final String ELEMENT_DATA_ARRAY = "DataArray";
    private static final String ELEMENT_TRANSFORM = "CoordinateSystemTransformMatrix";
    private static final String ELEMENT_DATA_SPACE = "DataSpace";
    private static final String ELEMENT_TRANSFORMED_SPACE = "TransformedSpace";
    private static final String ELEMENT_MATRIX_DATA = "MatrixData";
    private static final String ELEMENT_DATA = "Data";

    /**
     * Besides being parsed, its folder is the base for a relative ExternalFileName.
     */
    private final File file;

    public GiftiReader(File file)
    {
        this.file = file;
    }

    /**
     * Parses the file.
     * 
     * @param headerOnly
     *            true to read the attributes, metadata and label table but not decode the data
     *            arrays, whose data is then null
     * @return the GIFTI structure
     * @throws GiftiFormatException
     *             if the file is not GIFTI XML or its data does not match its attributes
     */
    public GIFTI parseGiftiXML(boolean headerOnly) throws GiftiFormatException
    {
        // Created outside the try so its gifti field can be read once parsing ends.
        GiftiHandler handler = new GiftiHandler(headerOnly);

        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace handling off keeps qName as the raw name; validation and external DTD
            // loading are switched off so the document type is never loaded.
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            SAXParser parser = factory.newSAXParser();
            parser.parse(file, handler);
        }
        catch (SAXException ex)
        {
            // Handler callbacks may only throw SAXException, so they wrap GiftiFormatException;
            // unwrapping here gives the caller the handler's own message.
            if (ex.getException() instanceof GiftiFormatException)
            {
                throw (GiftiFormatException) ex.getException();
            }

            // Any other parser error, such as malformed XML, is wrapped as well.
            throw new GiftiFormatException(ex);
        }
        catch (ParserConfigurationException | IOException ex)
        {
            throw new GiftiFormatException(ex);
        }

        // gifti is set only when a GIFTI element opens.
        if (handler.gifti == null)
        {
            throw new GiftiFormatException("No GIFTI element found in " + file.getName());
        }

        return handler.gifti;
    }

    /**
     * Decodes the text of a Data element as the array's attributes describe.
     */
    private Buffer decodeData(DataArray dataArray, String text) throws GiftiFormatException
    {
        // count is the product of the dimensions and size the bytes per value: a 1000 x 3
        // NIFTI_TYPE_FLOAT32 array gives count 3000 and needs 12000 bytes.
        Map<String, String> attributes = dataArray.getAttributes();
        String dataType = dataArray.getDataType();
        String encoding = attributes.get(DataArray.ENCODING);
        int size = DataArray.getElementSize(dataType);
        int count = dataArray.getTotalElements();

        // Catches a missing DataType as well, since getElementSize gives 0 for null. This check
        // also lets allocate treat every other type as UINT8.
        if (size == 0)
        {
            throw new GiftiFormatException("Unsupported data type: " + dataType);
        }

        Buffer values;

        // Text has no byte order, so ASCII values go straight into a native buffer and skip the
        // byte path.
        if (DataArray.ENCODING_ASCII.equals(encoding))
        {
            values = parseAscii(text, dataType, count);
        }
        else
        {
            ByteBuffer bytes;

            if (DataArray.ENCODING_BASE64.equals(encoding))
            {
                // The MIME decoder ignores line breaks within the text, so wrapped Base64 decodes
                // too.
                bytes = ByteBuffer.wrap(Base64.getMimeDecoder().decode(text.trim()));
            }
            else if (DataArray.ENCODING_GZIP_BASE64.equals(encoding))
            {
                bytes = ByteBuffer.wrap(inflate(Base64.getMimeDecoder().decode(text.trim())));
            }
            else if (DataArray.ENCODING_EXTERNAL.equals(encoding))
            {
                // Exactly count * size bytes are asked for, so the size check below holds; a file
                // too short fails inside readExternal.
                bytes = ByteBuffer.wrap(readExternal(attributes, count * size));
            }
            else
            {
                throw new GiftiFormatException("Unsupported encoding: " + encoding);
            }

            // More bytes than needed are allowed, and toNative ignores the extra; fewer are
            // rejected.
            if (bytes.capacity() < (count * size))
            {
                throw new GiftiFormatException("The " + dataArray.getIntent() + " array holds " + bytes.capacity()
                        + " bytes where its dimensions need " + (count * size));
            }

            // Any Endian value other than BigEndian, including none, is read as little endian.
            bytes.order(DataArray.BIG_ENDIAN.equals(attributes.get(DataArray.ENDIAN)) ? ByteOrder.BIG_ENDIAN
                    : ByteOrder.LITTLE_ENDIAN);
            values = toNative(bytes, dataType, count);
        }

        // Column-major data is put in row order, so that each row is one point or one triangle.
        if (DataArray.COLUMN_MAJOR_ORDER.equals(attributes.get(DataArray.ARRAY_INDEXING_ORDER))
                && (dataArray.getDimensionality() == 2))
        {
            // Only two-dimensional arrays are reordered. The attribute is then rewritten so the
            // map describes how the data is now held.
            values = transpose(values, dataArray.getDim(0), dataArray.getDim(1));
            attributes.put(DataArray.ARRAY_INDEXING_ORDER, DataArray.ROW_MAJOR_ORDER);
        }

        return values;
    }

    /**
     * Splits the text on whitespace and stores exactly count values. INT32 and UINT8 tokens go
     * through Double.parseDouble, so "1e2" gives 100 and "3.7" truncates to 3; a UINT8 of 255 is
     * stored as byte -1 and read back as 255 by DataArray.
     */
    private static Buffer parseAscii(String text, String dataType, int count) throws GiftiFormatException
    {
        Buffer values = allocate(dataType, count);
        int index = 0;
        int pos = 0;
        int length = text.length();

        // Each pass skips whitespace and then takes one token; an empty token means only trailing
        // whitespace was left.
        while (pos < length)
        {
            while ((pos < length) && Character.isWhitespace(text.charAt(pos)))
            {
                pos++;
            }

            int start = pos;
            while ((pos < length) && !Character.isWhitespace(text.charAt(pos)))
            {
                pos++;
            }

            if (start == pos)
            {
                break;
            }

            // Checked before storing, so the buffer of count values is never overrun.
            if (index >= count)
            {
                throw new GiftiFormatException("ASCII data holds more values than its dimensions give (" + count + ")");
            }

            String token = text.substring(start, pos);

            try
            {
                if (values instanceof FloatBuffer)
                {
                    ((FloatBuffer) values).put(index++, Float.parseFloat(token));
                }
                else if (values instanceof IntBuffer)
                {
                    ((IntBuffer) values).put(index++, (int) Double.parseDouble(token));
                }
                else
                {
                    ((ByteBuffer) values).put(index++, (byte) Double.parseDouble(token));
                }
            }
            catch (NumberFormatException ex)
            {
                throw new GiftiFormatException("Not a number in ASCII data: " + token);
            }
        }

        // Too few values fail as well, so an array with no Data text fails here unless its
        // dimensions give 0.
        if (index < count)
        {
            throw new GiftiFormatException("ASCII data holds " + index + " values where its dimensions give " + count);
        }

        return values;
    }

    /**
     * Copies count values of the data type from bytes, read in the order bytes has, into a new
     * buffer in the native order.
     */
    private static Buffer toNative(ByteBuffer bytes, String dataType, int count)
    {
        // The view buffers read in the order set on bytes, and put copies each value into a
        // native-order buffer, which converts the byte order; rewind sets the position back to 0
        // for readers.
        Buffer values = allocate(dataType, count);

        if (values instanceof FloatBuffer)
        {
            FloatBuffer source = bytes.asFloatBuffer();
            // Limits the copy to count values, dropping any extra bytes.
            source.limit(count);
            ((FloatBuffer) values).put(source).rewind();
        }
        else if (values instanceof IntBuffer)
        {
            IntBuffer source = bytes.asIntBuffer();
            source.limit(count);
            ((IntBuffer) values).put(source).rewind();
        }
        else
        {
            // One byte per value, so the limit in bytes is count and no order applies.
            bytes.limit(count);
            ((ByteBuffer) values).put(bytes).rewind();
        }

        return values;
    }

    /**
     * Turns a rows x cols array held column by column into one held row by row: value (row, col)
     * moves from col * rows + row to row * cols + col.
     */
    private static Buffer transpose(Buffer values, int rows, int cols)
    {
        // Example with 2 rows and 3 columns: value (1, 0) moves from 0 * 2 + 1 = 1 to 1 * 3 + 0 =
        // 3. Absolute get and put leave the positions at 0, and the target has the source's
        // capacity.
        if (values instanceof FloatBuffer)
        {
            FloatBuffer source = (FloatBuffer) values;
            FloatBuffer target = ByteBuffer.allocateDirect(source.capacity() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            for (int row = 0; row < rows; row++)
            {
                for (int col = 0; col < cols; col++)
                {
                    target.put((row * cols) + col, source.get((col * rows) + row));
                }
            }
            return target;
        }
        else if (values instanceof IntBuffer)
        {
            IntBuffer source = (IntBuffer) values;
            IntBuffer target = ByteBuffer.allocateDirect(source.capacity() * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
            for (int row = 0; row < rows; row++)
            {
                for (int col = 0; col < cols; col++)
                {
                    target.put((row * cols) + col, source.get((col * rows) + row));
                }
            }
            return target;
        }
        else
        {
            ByteBuffer source = (ByteBuffer) values;
            ByteBuffer target = ByteBuffer.allocateDirect(source.capacity());
            for (int row = 0; row < rows; row++)
            {
                for (int col = 0; col < cols; col++)
                {
                    target.put((row * cols) + col, source.get((col * rows) + row));
                }
            }
            return target;
        }
    }

    /**
     * Direct, native-order buffers, the form DataArray's class comment describes; callers have
     * already checked the type, so the last branch serves UINT8.
     */
    private static Buffer allocate(String dataType, int count)
    {
        if (DataArray.TYPE_FLOAT32.equals(dataType))
        {
            return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        else if (DataArray.TYPE_INT32.equals(dataType))
        {
            return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        }
        else
        {
            return ByteBuffer.allocateDirect(count);
        }
    }

    /**
     * GZipBase64Binary data is compressed with zlib; data with a gzip header is read as well.
     */
    private static byte[] inflate(byte[] compressed) throws GiftiFormatException
    {
        // The first two bytes of a gzip stream are 0x1F 0x8B; anything else is read as a zlib
        // stream.
        boolean isGzip = (compressed.length > 1) && ((compressed[0] & 0xFF) == 0x1F) && ((compressed[1] & 0xFF) == 0x8B);

        try (InputStream in = isGzip ? new GZIPInputStream(new ByteArrayInputStream(compressed))
                : new InflaterInputStream(new ByteArrayInputStream(compressed)))
        {
            // A starting guess of four times the compressed size; the stream grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(compressed.length * 4);
            byte[] chunk = new byte[65536];
            int read;

            // Reads until the stream reports its end with -1, whatever its length.
            while ((read = in.read(chunk)) != -1)
            {
                out.write(chunk, 0, read);
            }

            return out.toByteArray();
        }
        catch (IOException ex)
        {
            throw new GiftiFormatException(ex);
        }
    }

    /**
     * Reads the data of an ExternalFileBinary array from ExternalFileName, from the byte at
     * ExternalFileOffset. A relative name is taken from the folder of the GIFTI file.
     */
    private byte[] readExternal(Map<String, String> attributes, int numBytes) throws GiftiFormatException
    {
        String name = attributes.get(DataArray.EXTERNAL_FILE_NAME);
        String offsetValue = attributes.get(DataArray.EXTERNAL_FILE_OFFSET);

        // A missing or blank name fails before any file is opened.
        if ((name == null) || name.trim().isEmpty())
        {
            throw new GiftiFormatException("No ExternalFileName for ExternalFileBinary data");
        }

        File external = new File(name.trim());
        if (!external.isAbsolute())
        {
            // Resolved against the GIFTI file's folder rather than the working directory.
            external = new File(file.getAbsoluteFile().getParentFile(), name.trim());
        }

        // A missing or blank offset means the data starts at byte 0.
        long offset = ((offsetValue != null) && !offsetValue.trim().isEmpty()) ? Long.parseLong(offsetValue.trim()) : 0;

        try (RandomAccessFile input = new RandomAccessFile(external, "r"))
        {
            byte[] bytes = new byte[numBytes];
            input.seek(offset);
            // readFully throws if the file ends early, and that becomes a GiftiFormatException.
            input.readFully(bytes);

            return bytes;
        }
        catch (IOException ex)
        {
            throw new GiftiFormatException(ex);
        }
    }

    /**
     * A missing or blank attribute gives defaultValue; labels use 0 for red, green and blue and 1
     * for alpha.
     */
    private static float parseFloatAttribute(Attributes atts, String name, float defaultValue)
    {
        String value = atts.getValue(name);

        return ((value != null) && !value.trim().isEmpty()) ? Float.parseFloat(value.trim()) : defaultValue;
    }

    /**
     * Builds the GIFTI structure while the XML is read.
     */
    private class GiftiHandler extends DefaultHandler
    {
        /**
         * When true, Data text is never collected and no DataArray is decoded.
         */
        private final boolean headerOnly;
        /**
         * Shared by all elements; cleared at every start and end tag so each value element sees
         * only its own text.
         */
        private final StringBuilder text = new StringBuilder();
        /**
         * True only inside elements whose text is kept, so whitespace between tags is dropped.
         */
        private boolean collecting;
        private GIFTI gifti;
        /**
         * Non-null only between a DataArray's start and end; it decides where MetaData and
         * transforms go.
         */
        private DataArray dataArray;
        /**
         * Held until the DataArray closes, when it is decoded.
         */
        private String dataText;
        private Map<String, String> metadata;
        private MD md;
        private Map<Integer, Label> labelTable;
        private Attributes labelAttributes;
        private String dataSpace;
        private String transformedSpace;
        private double[] matrix;

        GiftiHandler(boolean headerOnly)
        {
            this.headerOnly = headerOnly;
        }

        /**
         * Any external entity, the document type included, resolves to empty text.
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
        {
            // The document type is never fetched.
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
        {
            // Each element starts with an empty buffer and with collection off.
            text.setLength(0);
            collecting = false;

            if (ELEMENT_GIFTI.equals(qName))
            {
                // The GIFTI element must come first; any other root element fails below.
                gifti = new GIFTI(toMap(atts));
            }
            else if (gifti == null)
            {
                throw new SAXException(new GiftiFormatException("Not a GIFTI file: the root element is " + qName));
            }
            else if (ELEMENT_DATA_ARRAY.equals(qName))
            {
                // Data stays null until the array closes; adding it now keeps the arrays in file
                // order.
                dataArray = new DataArray(toMap(atts), null);
                dataText = null;
                gifti.addDataArray(dataArray);
            }
            else if (ELEMENT_META_DATA.equals(qName))
            {
                metadata = new LinkedHashMap<String, String>();
            }
            else if (ELEMENT_MD.equals(qName))
            {
                // Filled in by the Name and Value end tags that follow.
                md = new MD();
            }
            else if (ELEMENT_LABEL_TABLE.equals(qName))
            {
                labelTable = new TreeMap<Integer, Label>();
            }
            else if (ELEMENT_LABEL.equals(qName))
            {
                // Copied because SAX parsers may reuse the Attributes object after startElement
                // returns, and the label is built only at its end tag.
                labelAttributes = new org.xml.sax.helpers.AttributesImpl(atts);
                collecting = true;
            }
            else if (ELEMENT_TRANSFORM.equals(qName))
            {
                // Cleared so parts of an earlier transform do not carry into this one.
                dataSpace = null;
                transformedSpace = null;
                matrix = null;
            }
            else if (ELEMENT_DATA.equals(qName))
            {
                // The data of a header-only read is skipped, not held.
                collecting = !headerOnly;
            }
            else if (ELEMENT_NAME.equals(qName) || ELEMENT_VALUE.equals(qName) || ELEMENT_DATA_SPACE.equals(qName)
                    || ELEMENT_TRANSFORMED_SPACE.equals(qName) || ELEMENT_MATRIX_DATA.equals(qName))
            {
                collecting = true;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length)
        {
            // A parser may deliver an element's text in several pieces, so they are appended.
            if (collecting)
            {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            collecting = false;

            // Name and Value count only inside an MD.
            if (ELEMENT_NAME.equals(qName) && (md != null))
            {
                md.name = text.toString().trim();
            }
            else if (ELEMENT_VALUE.equals(qName) && (md != null))
            {
                md.value = text.toString().trim();
            }
            else if (ELEMENT_MD.equals(qName))
            {
                // An MD without a Name is dropped, as is one outside MetaData.
                if ((metadata != null) && (md.name != null))
                {
                    metadata.put(md.name, md.value);
                }
                md = null;
            }
            else if (ELEMENT_META_DATA.equals(qName))
            {
                // Metadata inside a DataArray belongs to it; otherwise to the GIFTI element.
                MetadataHolder holder = (dataArray != null) ? dataArray : gifti;
                // Entries are copied into the holder's map, so this map can be let go.
                holder.addMetadata(metadata);
                metadata = null;
            }
            else if (ELEMENT_LABEL.equals(qName))
            {
                // Text is the label's name; colours and key come from the saved attributes.
                addLabel(text.toString().trim());
            }
            else if (ELEMENT_LABEL_TABLE.equals(qName))
            {
                // An empty table is stored as null, which GIFTI.getLabelTable reports.
                gifti.setLabelTable(labelTable.isEmpty() ? null : labelTable);
                labelTable = null;
            }
            else if (ELEMENT_DATA_SPACE.equals(qName))
            {
                dataSpace = text.toString().trim();
            }
            else if (ELEMENT_TRANSFORMED_SPACE.equals(qName))
            {
                transformedSpace = text.toString().trim();
            }
            else if (ELEMENT_MATRIX_DATA.equals(qName))
            {
                matrix = parseMatrix(text.toString());
            }
            else if (ELEMENT_TRANSFORM.equals(qName))
            {
                // A transform outside a DataArray is ignored.
                if (dataArray != null)
                {
                    dataArray.addTransform(new GiftiTransform(dataSpace, transformedSpace, matrix));
                }
            }
            else if (ELEMENT_DATA.equals(qName))
            {
                dataText = text.toString();
            }
            else if (ELEMENT_DATA_ARRAY.equals(qName))
            {
                // Decoded here rather than at the end of Data, so an ExternalFileBinary array
                // without a Data element is read too.
                if (!headerOnly)
                {
                    try
                    {
                        // An array with no Data element is decoded from empty text; the external
                        // encoding ignores the text.
                        dataArray.setData(decodeData(dataArray, (dataText != null) ? dataText : ""));
                    }
                    catch (GiftiFormatException ex)
                    {
                        throw new SAXException(ex);
                    }
                }
                // Cleared so MetaData after this point goes to the GIFTI element.
                dataArray = null;
                dataText = null;
            }

            // Keeps a child's text from appearing in its parent's value.
            text.setLength(0);
        }

        private void addLabel(String name) throws SAXException
        {
            // A Label outside a LabelTable is ignored.
            if (labelTable == null)
            {
                return;
            }

            // GIFTI 1.0 names the key "Key"; files of older versions name it "Index".
            String key = labelAttributes.getValue("Key");
            if (key == null)
            {
                key = labelAttributes.getValue("Index");
            }

            try
            {
                labelTable.put(Integer.valueOf(key.trim()), new Label(parseFloatAttribute(labelAttributes, "Red", 0),
                        parseFloatAttribute(labelAttributes, "Green", 0), parseFloatAttribute(labelAttributes, "Blue", 0),
                        parseFloatAttribute(labelAttributes, "Alpha", 1), name));
            }
            catch (NumberFormatException | NullPointerException ex)
            {
                throw new SAXException(new GiftiFormatException("Invalid Label in the LabelTable: " + name));
            }
        }

        private double[] parseMatrix(String values) throws SAXException
        {
            // Splits on runs of whitespace after trimming; blank text yields one empty token and
            // fails the count check.
            String[] tokens = values.trim().split("\\s+");

            if (tokens.length != 16)
            {
                throw new SAXException(new GiftiFormatException("MatrixData must hold 16 values, not " + tokens.length));
            }

            double[] parsed = new double[16];
            for (int ctr = 0; ctr < 16; ctr++)
            {
                try
                {
                    parsed[ctr] = Double.parseDouble(tokens[ctr]);
                }
                catch (NumberFormatException ex)
                {
                    throw new SAXException(new GiftiFormatException("Not a number in MatrixData: " + tokens[ctr]));
                }
            }

            return parsed;
        }

        private Map<String, String> toMap(Attributes atts)
        {
            // Keyed by qName, the name as written; a HashMap keeps no attribute order.
            Map<String, String> map = new HashMap<String, String>();

            for (int ctr = 0; ctr < atts.getLength(); ctr++)
            {
                map.put(atts.getQName(ctr), atts.getValue(ctr));
            }

            return map;
        }
    }
}
