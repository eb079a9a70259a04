package edu.garsalio.ric.visualization.surface.io.formats.gifti;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The contents of a GIFTI file (GIFTI 1.0): the attributes of the GIFTI element, its metadata, its
 * label table and its data arrays. A surface is a NIFTI_INTENT_POINTSET array of points (one row of
 * x, y, z per point) and a NIFTI_INTENT_TRIANGLE array of point indices (one row per triangle).
 * 
 */
public class GIFTI implements MetadataHolder
{
    static final String INTENT_POINTSET = "NIFTI_INTENT_POINTSET";
    static final String INTENT_TRIANGLE = "NIFTI_INTENT_TRIANGLE";
    static final String INTENT_VECTOR = "NIFTI_INTENT_VECTOR";
    static final String INTENT_RGBA_VECTOR = "NIFTI_INTENT_RGBA_VECTOR";
    static final String METADATA_DESCRIPTION = "Description";

    private final Map<String, String> attributes;
    private final Map<String, String> metadata = new LinkedHashMap<String, String>();
    private final List<DataArray> dataArrays = new ArrayList<DataArray>();
    private Map<Integer, Label> labelTable;

    /**
     * The attribute map (Version, NumberOfDataArrays) is kept, not copied, so attributes put into
     * it later are written too.
     */
    public GIFTI(Map<String, String> attributes)
    {
        this.attributes = attributes;
    }

    @Override
    public void addMetadata(Map<String, String> metadata)
    {
        this.metadata.putAll(metadata);
    }

    public void addDataArray(DataArray dataArray)
    {
        dataArrays.add(dataArray);
    }

    /**
     * Returns the data arrays in file order. The list is live.
     */
    public List<DataArray> getDataArrays()
    {
        return dataArrays;
    }

    /**
     * Returns the metadata of the GIFTI element, name to value. The map is live.
     */
    public Map<String, String> getMetadata()
    {
        return metadata;
    }

    /**
     * Returns the value of the "Description" metadata, or null if the file has none.
     */
    public String getDescription()
    {
        return metadata.get(METADATA_DESCRIPTION);
    }

    /**
     * Returns the label table, key to label, or null if there is none or it is empty.
     */
    public Map<Integer, Label> getLabelTable()
    {
        return labelTable;
    }

    public void setLabelTable(Map<Integer, Label> labelTable)
    {
        this.labelTable = labelTable;
    }

    /**
     * Returns the points of the first NIFTI_INTENT_POINTSET array, three floats per point, or null
     * if there is none or only the header was read. The same buffer is returned on each call.
     */
    public FloatBuffer getPoints()
    {
        DataArray points = findDataArray(INTENT_POINTSET);

        return (points != null) ? points.getAsFloatBuffer() : null;
    }

    /**
     * Returns the number of points (Dim0 of the first NIFTI_INTENT_POINTSET array), which is known
     * also when only the header was read, or 0 if there are no points.
     */
    public int getNumPoints()
    {
        DataArray points = findDataArray(INTENT_POINTSET);

        return (points != null) ? points.getNumElements() : 0;
    }

    /**
     * Returns the point indices of the first NIFTI_INTENT_TRIANGLE array, three per triangle, or
     * null if there is none or only the header was read.
     */
    public IntBuffer getIndices()
    {
        DataArray triangles = findDataArray(INTENT_TRIANGLE);

        return (triangles != null) ? triangles.getAsIntBuffer() : null;
    }

    /**
     * Returns the normals: the first NIFTI_INTENT_VECTOR array that has three values for each
     * point, or null if there is none.
     */
    public FloatBuffer getNormals()
    {
        int numPoints = getNumPoints();

        for (DataArray dataArray : dataArrays)
        {
            if (INTENT_VECTOR.equals(dataArray.getIntent()) && (dataArray.getDimensionality() == 2)
                    && (dataArray.getDim(1) == 3) && (dataArray.getNumElements() == numPoints))
            {
                return dataArray.getAsFloatBuffer();
            }
        }

        return null;
    }

    /**
     * Returns the colours of the first NIFTI_INTENT_RGBA_VECTOR array, four floats from 0 to 1 per
     * point, or null if there is none. Colours stored as NIFTI_TYPE_UINT8 (0 to 255) are divided
     * by 255.
     */
    public FloatBuffer getRGBA()
    {
        DataArray colors = findDataArray(INTENT_RGBA_VECTOR);

        if ((colors == null) || (colors.getAsFloatBuffer() == null))
        {
            return null;
        }

        FloatBuffer values = colors.getAsFloatBuffer();

        if (DataArray.TYPE_UINT8.equals(colors.getDataType()))
        {
            FloatBuffer scaled = ByteBuffer.allocateDirect(values.capacity() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

            for (int ctr = 0; ctr < values.capacity(); ctr++)
            {
                scaled.put(ctr, values.get(ctr) / 255f);
            }

            return scaled;
        }

        return values;
    }

    Map<String, String> getAttributes()
    {
        return attributes;
    }

    private DataArray findDataArray(String intent)
    {
        for (DataArray dataArray : dataArrays)
        {
            if (intent.equals(dataArray.getIntent()))
            {
                return dataArray;
            }
        }

        return null;
    }
}
