/*
 * Common view of a surface measurement: its surface, visible and cut-away Analysis records, and a
 * centroid.
 */
package edu.garsalio.ric.mango.viewersurface.operations.measurement;

import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.volume.Analysis;

import javax.vecmath.Point3d;

public interface SurfaceStatistic {

    Analysis getVisibleSurfaceStat();

    CompositeSurface getSurface();

    Analysis getCutAwaySurfaceStat();

    Point3d getCentroid();

}
