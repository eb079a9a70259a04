package edu.garsalio.ric.visualization.surface.io.formats.gifti;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One GIFTI DataArray: its attributes (Intent, DataType, ArrayIndexingOrder, Dimensionality,
 * Dim0.., Encoding, Endian ...), its metadata, its coordinate transforms and its data. The data is
 * a FloatBuffer, an IntBuffer or a ByteBuffer; a ByteBuffer holds the values of the DataType in its
 * own byte order (one unsigned byte per value for NIFTI_TYPE_UINT8). Data read from a file is held
 * row by row (RowMajorOrder) in the native byte order, in direct buffers.
 * 
 */
public class DataArray implements MetadataHolder
{
    static final String ARRAY_INDEXING_ORDER = "ArrayIndexingOrder";
    static final String DATA_TYPE = "DataType";
    static final String DIM = "Dim";
    static final String DIMENSIONALITY = "Dimensionality";
    static final String ENCODING = "Encoding";
    static final String ENDIAN = "Endian";
    static final String EXTERNAL_FILE_NAME = "ExternalFileName";
    static final String EXTERNAL_FILE_OFFSET = "ExternalFileOffset";
    static final String INTENT = "Intent";

    static final String COLUMN_MAJOR_ORDER = "ColumnMajorOrder";
    static final String ROW_MAJOR_ORDER = "RowMajorOrder";
    static final String BIG_ENDIAN = "BigEndian";
    static final String LITTLE_ENDIAN = "LittleEndian";
    static final String ENCODING_ASCII = "ASCII";
    static final String ENCODING_BASE64 = "Base64Binary";
    static final String ENCODING_GZIP_BASE64 = "GZipBase64Binary";
    static final String ENCODING_EXTERNAL = "ExternalFileBinary";
    static final String TYPE_UINT8 = "NIFTI_TYPE_UINT8";
    static final String TYPE_INT32 = "NIFTI_TYPE_INT32";
    static final String TYPE_FLOAT32 = "NIFTI_TYPE_FLOAT32";

    private final Map<String, String> attributes;
    private final Map<String, String> metadata = new LinkedHashMap<String, String>();
    private final List<GiftiTransform> transforms = new ArrayList<GiftiTransform>();
    private Buffer data;
    private FloatBuffer floatData;
    private IntBuffer intData;

    /**
     * The attribute map is kept, not copied, so attributes put into it later are written too.
     * 
     * @param data
     *            the values, or null when only the header was read
     */
    public DataArray(Map<String, String> attributes, Buffer data)
    {
        this.attributes = attributes;
        this.data = data;
    }

    @Override
    public void addMetadata(Map<String, String> metadata)
    {
        this.metadata.putAll(metadata);
    }

    public void addTransform(GiftiTransform transform)
    {
        transforms.add(transform);
    }

    /**
     * Returns Dim0, the number of rows: for a list of points, the number of points.
     */
    public int getNumElements()
    {
        return getDim(0);
    }

    /**
     * Returns the data as ints, or null if no data was read. Int data is returned as it is held;
     * float data is rounded to the nearest int and unsigned bytes give 0..255. The same buffer is
     * returned on each call.
     */
    public IntBuffer getAsIntBuffer()
    {
        if ((intData == null) && (data != null))
        {
            if (data instanceof IntBuffer)
            {
                intData = (IntBuffer) data;
            }
            else
            {
                int count = getAvailableElements();
                IntBuffer values = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asIntBuffer();

                for (int ctr = 0; ctr < count; ctr++)
                {
                    values.put(ctr, (int) Math.round(getValue(ctr)));
                }

                intData = values;
            }
        }

        return intData;
    }

    /**
     * Returns the data as floats, or null if no data was read. Float data is returned as it is
     * held. The same buffer is returned on each call, so changes made to it are kept.
     */
    FloatBuffer getAsFloatBuffer()
    {
        if ((floatData == null) && (data != null))
        {
            if (data instanceof FloatBuffer)
            {
                floatData = (FloatBuffer) data;
            }
            else
            {
                int count = getAvailableElements();
                FloatBuffer values = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

                for (int ctr = 0; ctr < count; ctr++)
                {
                    values.put(ctr, (float) getValue(ctr));
                }

                floatData = values;
            }
        }

        return floatData;
    }

    Map<String, String> getAttributes()
    {
        return attributes;
    }

    Map<String, String> getMetadata()
    {
        return metadata;
    }

    List<GiftiTransform> getTransforms()
    {
        return transforms;
    }

    Buffer getData()
    {
        return data;
    }

    void setData(Buffer data)
    {
        this.data = data;
        floatData = null;
        intData = null;
    }

    String getIntent()
    {
        return attributes.get(INTENT);
    }

    String getDataType()
    {
        return attributes.get(DATA_TYPE);
    }

    /**
     * Returns the number of dimensions, 1 if the attribute is missing.
     */
    int getDimensionality()
    {
        String value = attributes.get(DIMENSIONALITY);

        return (value != null) ? Integer.parseInt(value.trim()) : 1;
    }

    /**
     * Returns the size of a dimension, 0 if the attribute is missing.
     */
    int getDim(int index)
    {
        String value = attributes.get(DIM + index);

        return (value != null) ? Integer.parseInt(value.trim()) : 0;
    }

    /**
     * Returns the number of values that the dimensions give: the product of Dim0 to the last
     * dimension. A 1000 x 3 array holds 3000 values.
     */
    int getTotalElements()
    {
        int total = 1;

        for (int ctr = 0; ctr < getDimensionality(); ctr++)
        {
            total *= getDim(ctr);
        }

        return total;
    }

    /**
     * Returns the number of bytes of one value of the DataType, 0 for a type GIFTI does not have.
     */
    static int getElementSize(String dataType)
    {
        if (TYPE_FLOAT32.equals(dataType) || TYPE_INT32.equals(dataType))
        {
            return 4;
        }
        else if (TYPE_UINT8.equals(dataType))
        {
            return 1;
        }

        return 0;
    }

    /**
     * Returns the number of values the data holds, whatever the dimensions say.
     */
    private int getAvailableElements()
    {
        if (data instanceof ByteBuffer)
        {
            int size = getElementSize(getDataType());

            return data.capacity() / Math.max(size, 1);
        }

        return data.capacity();
    }

    private double getValue(int index)
    {
        if (data instanceof FloatBuffer)
        {
            return ((FloatBuffer) data).get(index);
        }
        else if (data instanceof IntBuffer)
        {
            return ((IntBuffer) data).get(index);
        }

        ByteBuffer bytes = (ByteBuffer) data;
        String dataType = getDataType();

        if (TYPE_FLOAT32.equals(dataType))
        {
            return bytes.getFloat(index * 4);
        }
        else if (TYPE_INT32.equals(dataType))
        {
            return bytes.getInt(index * 4);
        }
        else
        {
            return bytes.get(index) & 0xFF;
        }
    }
}
