/*
 * Wraps a triangle-strip geometry in a Java 3D shape with a blank appearance, hands it to the
 * renderer, and passes later build statistics to the shape added most recently.
 */
package edu.garsalio.ric.visualization;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Color3f;

public class ShapeBuilder implements SurfaceBuilder {
    /**
     * Set only by addSurface, so the statistic setters below throw NullPointerException if called
     * before any surface is added, and each addSurface call replaces it.
     */
    private SurfaceShape surfaceShape;

    public void addSurface(SurfaceRender render, TriangleStripArray geom, Color color, String name) {
        Shape3D shape3d = new Shape3D(geom, new Appearance());
        /* geometry read and write capabilities */
        shape3d.setCapability(12);
        shape3d.setCapability(13);

        Color3f color3f = new Color3f(color);
        surfaceShape = new SurfaceShape(shape3d, render, color3f, name);

        /* ignore vertex colors until they need to be there */
        surfaceShape.setIgnoreVertexColors(true);

        render.addShape(surfaceShape);
    }

    @Override
    public void setBuildTime(long time) {
        surfaceShape.setBuildTime(time);
    }

    @Override
    public void setNumTriangles(int num) {
        surfaceShape.setNumTriangles(num);
    }

    @Override
    public void setDecimationPercent(double percent) {
        surfaceShape.setDecimationPercent(percent);
    }

    @Override
    public void setThreshold(double thresh) {
    }

	@Override
	public void setBuildString(String buildString) {
		surfaceShape.setBuildString(buildString);
	}
}
