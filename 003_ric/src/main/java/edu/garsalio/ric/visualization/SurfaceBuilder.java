/*
 * Receives a finished triangle-strip surface for a renderer, then the statistics and build
 * description reported for it.
 */
package edu.garsalio.ric.visualization;

import java.awt.Color;

import javax.media.j3d.TriangleStripArray;

public interface SurfaceBuilder {

    void addSurface(SurfaceRender render, TriangleStripArray surface, Color color, String name);

    void setBuildTime(long buildTime);

    void setNumTriangles(int numTriangles);

    void setDecimationPercent(double decimationPercent);

    void setThreshold(double threshold);

	void setBuildString(String buildString);
}
