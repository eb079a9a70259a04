/*
 * Holds a surface mesh read from a file as NIO buffers for points, normals, triangle indices,
 * per-vertex colors and scalars, plus name, description, display color, threshold, base-surface
 * flag, preview image and an overlay list. The iterator getters wrap the single current buffer in
 * a one-element array for FloatIterator or IndexIterator. Point and triangle counts come from the
 * points buffer when one is set and fall back to the explicitly stored numbers otherwise. The
 * hidden and transform flags are fixed at false, and their setters ignore their input.
 */
package edu.garsalio.ric.mango.viewersurface.operations.io;

import edu.garsalio.ric.visualization.surface.io.FloatIterator;
import edu.garsalio.ric.visualization.surface.io.IndexIterator;
import edu.garsalio.ric.visualization.surface.primitives.Overlay;
import edu.garsalio.ric.visualization.surface.primitives.Surface;

import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Vector;

/**
 * <p>This is the default class used to represent a surface that was read from a file.  It is
 * an implementation of {@link Surface}.</p>
 */
public final class SurfaceData implements Surface
{
    private BufferedImage previewImage;
    private FloatBuffer normalsBuffer, pointsBuffer, scalarsBuffer, colorsBuffer;
    private IntBuffer indicesBuffer;
    private String description, name;
    private boolean baseSurface;
    private float threshold;
    private float[] color; 
    /**
     * Only read by getNumPoints and getNumTriangles while pointsBuffer is null; once a points
     * buffer is set, these stored values are ignored.
     */
    private int numPoints, numTriangles;
    /**
     * Created once in the constructor; getOverlays hands out array snapshots of it.
     */
    private final Vector<Overlay> overlays;

    /**
     * Normals, indices, colors and scalars stay null here; the display color starts as
     * DEFAULT_COLOR until setColor replaces it.
     */
    public SurfaceData(String name, String description, FloatBuffer points) {
        setName(name);
        setDescription(description);
        setPointsBuffer(points);
        overlays = new Vector<Overlay>();
        color = DEFAULT_COLOR;
    }

    /**
     * Runs the three-argument constructor first, so name, description, points, overlays and color
     * are set before normals and indices are stored.
     */
    public SurfaceData(String name, String description, FloatBuffer points, FloatBuffer normals, IntBuffer indices) {
        this(name, description, points);
        setNormalsBuffer(normals);
        setIndicesBuffer(indices);
    }

    @Override
    public float[] getColor() {
        return color;
    }

    @Override
    public FloatIterator getColorsIterator() {
        // Builds a new iterator on each call over whatever buffer is current, which may be null if
        // no colors were set.
        return new FloatIterator(new FloatBuffer[] { colorsBuffer });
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
        // Passes the current point count next to the index buffer; with a 900-float points buffer
        // that count is 300.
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

    @Override
    public int getNumPoints() {
        // Uses capacity, not position or limit, at three floats per point: a capacity of 900 gives
        // 300 points.
        if(pointsBuffer != null)
            return pointsBuffer.capacity() / 3;
        else
            return numPoints;
    }

    @Override
    public int getNumTriangles() {
        // Counts nine floats per triangle, so every triangle is taken as three unshared points and
        // the index buffer is not consulted: a capacity of 900 gives 100 triangles.
        if(pointsBuffer != null)
            return pointsBuffer.capacity() / 9;
        else
            return numTriangles;
    }

    @Override
    public Overlay[] getOverlays() {
        // Returns a new array each time, so changing the array does not change the stored list.
        return overlays.toArray(new Overlay[overlays.size()]);
    }

    public FloatBuffer getPointsBuffer() {
        return pointsBuffer;
    }

    @Override
    public FloatIterator getPointsIterator() {
        return new FloatIterator(new FloatBuffer[] { pointsBuffer });
    }

    public BufferedImage getPreviewImage() {
        return previewImage;
    }

    public FloatBuffer getScalarsBuffer() {
        return scalarsBuffer;
    }

    @Override
    public float getThreshold() {
        return threshold;
    }

    @Override
    public boolean isBaseSurface() {
        return baseSurface;
    }

    public void setBaseSurface(boolean baseSurface) {
        this.baseSurface=baseSurface;
    }

    /**
     * Stores the caller's array itself; later changes to it alter this surface's color.
     */
    public void setColor(float[] color) {
        this.color = color;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    public void setIndicesBuffer(IntBuffer indicesBuffer) {
        this.indicesBuffer = indicesBuffer;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNormalsBuffer(FloatBuffer normalsBuffer) {
        this.normalsBuffer = normalsBuffer;
    }

    public void setNumPoints(int numPoints) {
        this.numPoints = numPoints;
    }

    public void setNumTriangles(int numTriangles) {
        this.numTriangles = numTriangles;
    }

    public void setPointsBuffer(FloatBuffer pointsBuffer) {
        this.pointsBuffer = pointsBuffer;
    }

    public void setPreviewImage(BufferedImage previewImage) {
        this.previewImage = previewImage;
    }

    public void setScalarsBuffer(FloatBuffer scalarsBuffer) {
        this.scalarsBuffer = scalarsBuffer;
    }

    @Override
    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public boolean isHidden() {
        // Always false; setHidden below does nothing, so a surface from this class cannot be
        // marked hidden.
        return false;
    }

    @Override
    public void setHidden(boolean hidden) {
    }

    public boolean isUseTransform() {
        // Always false, and setUseTransform ignores its argument.
        return false;
    }

    public void setUseTransform(boolean useTransform) {
    }

    public FloatBuffer getColorsBuffer() {
        return colorsBuffer;
    }

    public void setColorsBuffer(FloatBuffer colorsBuffer) {
        this.colorsBuffer = colorsBuffer;
    }
}
