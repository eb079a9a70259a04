package edu.garsalio.ric.visualization.surface.io;

import edu.garsalio.ric.visualization.surface.primitives.Overlay;
import edu.garsalio.ric.visualization.surface.primitives.Surface;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * <p>A surface that was read from a file by one of the older surface formats: its points, normals
 * and triangle indices as given by the file. It is an implementation of {@link Surface}.</p>
 */
public final class SurfaceData implements Surface {
    private final FloatBuffer normalsBuffer, pointsBuffer;
    private final IntBuffer indicesBuffer;
    private final String name;
    private String description;
    private float threshold;
    private boolean hidden;

    /**
     * The buffers are kept as given. indices may be null when every triangle lists its own three
     * points.
     */
    public SurfaceData(String name, String description, FloatBuffer points, FloatBuffer normals, IntBuffer indices) {
        this.name = name;
        this.description = description;
        this.pointsBuffer = points;
        this.normalsBuffer = normals;
        this.indicesBuffer = indices;
    }

    /**
     * Surfaces read from a file start with DEFAULT_COLOR.
     */
    @Override
    public float[] getColor() {
        return DEFAULT_COLOR;
    }

    /**
     * The older formats read no colors, so the iterator is empty.
     */
    @Override
    public FloatIterator getColorsIterator() {
        return new FloatIterator(null);
    }

    @Override
    public String getDescription() {
        return description;
    }

    public IntBuffer getIndicesBuffer() {
        return indicesBuffer;
    }

    @Override
    public IndexIterator getIndiciesIterator() {
        return new IndexIterator(new IntBuffer[] { indicesBuffer }, new int[] { getNumPoints() });
    }

    @Override
    public String getName() {
        return name;
    }

    public FloatBuffer getNormalsBuffer() {
        return normalsBuffer;
    }

    @Override
    public FloatIterator getNormalsIterator() {
        return new FloatIterator(new FloatBuffer[] { normalsBuffer });
    }

    /**
     * Each point takes three floats of the points buffer's capacity.
     */
    @Override
    public int getNumPoints() {
        return (pointsBuffer != null) ? pointsBuffer.capacity() / 3 : 0;
    }

    /**
     * Three indices make a triangle; without indices every triangle lists its own three points.
     */
    @Override
    public int getNumTriangles() {
        if (indicesBuffer != null)
            return indicesBuffer.capacity() / 3;
        else
            return getNumPoints() / 3;
    }

    /**
     * The older formats read no overlays, so the array is empty.
     */
    @Override
    public Overlay[] getOverlays() {
        return new Overlay[0];
    }

    public FloatBuffer getPointsBuffer() {
        return pointsBuffer;
    }

    @Override
    public FloatIterator getPointsIterator() {
        return new FloatIterator(new FloatBuffer[] { pointsBuffer });
    }

    @Override
    public float getThreshold() {
        return threshold;
    }

    /**
     * A surface read by one of the older formats is never the base surface.
     */
    @Override
    public boolean isBaseSurface() {
        return false;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
