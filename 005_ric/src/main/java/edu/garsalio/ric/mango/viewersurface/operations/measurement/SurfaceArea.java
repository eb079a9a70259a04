/*
 * Measures the area of a triangulated composite surface. When cut planes are active on the base
 * surface, it splits the result into a visible total and a cut-away total. A calculation starts
 * from calculateSurfaceArea or calculateSurfaceAreaSync. A one-part surface is measured in one
 * pass, while a multi-part surface is handed to an OctantBuilder that drives the process and
 * finishProcess callbacks; finishProcess covers the last part and then notifies the listener.
 * Every part pass adds into the shared area, cut-away area and vertex sums under this object's
 * lock, and results are read afterwards as Analysis records or as the centroid of the visible
 * vertices.
 */
package edu.garsalio.ric.mango.viewersurface.operations.measurement;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewersurface.SurfacePosition;
import edu.garsalio.ric.mango.viewersurface.SurfacePreferences;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.operations.building.OctantBuilder;
import edu.garsalio.ric.mango.viewersurface.operations.building.OctantRunner;
import edu.garsalio.ric.mango.viewersurface.utilities.SurfaceUtils;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;

import java.awt.Color;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

public class SurfaceArea implements OctantRunner, SurfaceStatistic {
    
    /**
     * Running totals across all parts; a NaN triangle area is skipped rather than added.
     */
    private double area;
    private double areaCutAway;
    /**
     * Set by each calculate entry point before any work starts, and told when the calculation
     * ends.
     */
    private SurfaceStatisticListener listener;
    /**
     * Sums of every vertex coordinate of the visible triangles. pointCount grows by three per
     * triangle, so a vertex shared by several triangles is counted once per triangle.
     */
    private double xSum, ySum, zSum;
    private int pointCount;
    private final SurfacePosition position;
    private final SurfacePreferences preferences;
    private final CompositeSurface surface;
    private final VolumeManager viewer;

    public SurfaceArea(VolumeManager viewer, CompositeSurface surface, SurfacePosition position, SurfacePreferences preferences) {
        this.viewer = viewer;
        this.surface = surface;
        this.position = position;
        this.preferences = preferences;
    }

    @Override
    public Analysis getVisibleSurfaceStat() {
        // Packs the visible area into an Analysis. Color comes only from a non-base surface's
        // float RGB. The name is Surface for the base surface, the overlay's image file name when
        // an overlay exists, or else the surface's own name.
        AnalysisImpl analysis = new AnalysisImpl();
        analysis.setRegionSize(getResult());
        analysis.setType(7);
        analysis.setDescription(getLabel());

        if (!getSurface().isBaseSurface()) {
            float[] colorf = getSurface().getColor();
            analysis.setColor(new Color(colorf[0], colorf[1], colorf[2]));
        }

        Volume vol = getSurface().isBaseSurface() ? (Volume) viewer.getBaseVolume() : (getSurface().getAssociatedOvelray() != null ? (Volume) getSurface().getAssociatedOvelray() : null);
        if (getSurface().isBaseSurface()) {
            analysis.setName("Surface");
        } else if (vol != null) {
            analysis.setName(StringUtilities.makeNiceImageName(FileUtilities.getName(vol.getImageDescription().getFile())));
        } else {
            analysis.setName(getSurface().getName());
        }
        return analysis;
    }

    @Override
    public Analysis getCutAwaySurfaceStat() {
        // Builds the same record as the visible statistic, but with the cut-away total and the
        // direction label from getLabelCutAway.
        AnalysisImpl analysis = new AnalysisImpl();
        analysis.setRegionSize(getResultCutAway());
        analysis.setType(7);
        analysis.setDescription(getLabelCutAway());

        if (!getSurface().isBaseSurface()) {
            float[] colorf = getSurface().getColor();
            analysis.setColor(new Color(colorf[0], colorf[1], colorf[2]));
        }

        Volume vol = getSurface().isBaseSurface() ? (Volume) viewer.getBaseVolume() : (getSurface().getAssociatedOvelray() != null ? (Volume) getSurface().getAssociatedOvelray() : null);
        if (getSurface().isBaseSurface()) {
            analysis.setName("Surface");
        } else if (vol != null) {
            analysis.setName(StringUtilities.makeNiceImageName(FileUtilities.getName(vol.getImageDescription().getFile())));
        } else {
            analysis.setName(getSurface().getName());
        }
        return analysis;
    }

    public void calculateSurfaceArea(SurfaceStatisticListener listener) {
        this.listener = listener;
        // One part is measured on a background thread; more parts are handed to an OctantBuilder
        // built around this runner.
        if (surface.getNumParts() == 1) {
            doSingleProcess();
        } else {
            OctantBuilder builder = new OctantBuilder(this, true);
            builder.start();
        }
    }

    public void calculateSurfaceAreaSync(SurfaceStatisticListener listener) {
        this.listener = listener;
        // A one-part surface is measured on the calling thread with no progress meter, and no
        // listener callback happens on this path; more parts use a builder set to sync mode.
        if (surface.getNumParts() == 1) {
            calculateSurfaceArea(0);
        } else {
            OctantBuilder builder = new OctantBuilder(this, true);
            builder.setSync(true);
            builder.start();
        }
    }

    @Override
    public void finishProcess(boolean sync) {
        // Measures the last part, index numParts - 1, then reports; the sync flag is passed
        // straight on to the listener.
        calculateSurfaceArea(surface.getNumParts() - 1);
        listener.calculationFinished(this, sync);
    }

    public synchronized String getLabel() {
        return "Surface Area";
    }

    public double getResult() {
        return area;
    }

    @Override
    public CompositeSurface getSurface() {
        return surface;
    }

    @Override
    public void process(int numProcesses, int threadIndex, int ctr, int index) {
        // Each callback measures one part by its index; the other arguments are not used here.
        calculateSurfaceArea(index);
    }

    @Override
    public boolean testProcess() {
        return true;
    }

    /**
     * Synchronized on this, the same lock as the centroid sums, so concurrent part passes do not
     * lose additions.
     */
    private synchronized void addArea(double localArea) {
        if (!Double.isNaN(localArea)) {
            area += localArea;
        }
    }

    private synchronized void addAreaCutAway(double localArea) {
        if (!Double.isNaN(localArea)) {
            areaCutAway += localArea;
        }
    }

    /**
     * Walks every triangle of one part, copies it into a double buffer, applies the image
     * transform if one is set, and adds its area to the visible or the cut-away total.
     */
    private void calculateSurfaceArea(int ctrPart) {
        SurfaceDataHolder data = new SurfaceDataHolder(surface, ctrPart);

        // Cut plane things
        boolean hasTransform = false;
        boolean hasCutPlaneAxial = false, hasCutPlaneCoronal = false, hasCutPlaneSagittal = false;
        boolean hasCutPlane = false;
        boolean cutPlaneDirectionPositiveAxial = false, cutPlaneDirectionPositiveCoronal = false, cutPlaneDirectionPositiveSagittal = false;
        Point3d currentCoor = new Point3d();

        // The transform and cut planes apply only to the base surface with both position and
        // preferences present; otherwise currentCoor stays at the origin and every triangle counts
        // as visible.
        if (this.position != null && preferences != null && surface.isBaseSurface()) {
            hasTransform = !position.isImageTransformIdentity();
            hasCutPlaneAxial = preferences.isUsingAxialCutPlane();
            hasCutPlaneCoronal = preferences.isUsingCoronalCutPlane();
            hasCutPlaneSagittal = preferences.isUsingSagittalCutPlane();
            hasCutPlane = hasCutPlaneAxial | hasCutPlaneCoronal | hasCutPlaneSagittal;
            // Octant bits choose each plane's direction: bit 4 for axial, bit 2 for coronal with
            // inverted sense, bit 1 for sagittal. For octant 5 (binary 101), all three directions
            // are positive.
            cutPlaneDirectionPositiveAxial = (this.position.getLastPickedOctant() & 4) != 0;
            cutPlaneDirectionPositiveCoronal = (this.position.getLastPickedOctant() & 2) == 0;
            cutPlaneDirectionPositiveSagittal = (this.position.getLastPickedOctant() & 1) != 0;
            currentCoor = this.position.getCurrentCoordinate();
        }
        double[] edgeLocs = new double[3];
        currentCoor.get(edgeLocs);

        // One buffer is reused for every triangle; applyImageTransform gets the coordinates as
        // values, so it can write its output back into the same row.
        double[][] triangle = new double[3][3];
        while (data.hasMoreTriangles()) {
            Point3f[] tri = data.getNextTriangle();
            // transform
            Point3f tempPoint;
            for (int ctrPoint = 0; ctrPoint < 3; ctrPoint++) {
                tempPoint = tri[ctrPoint];
                triangle[ctrPoint][0] = tempPoint.x;
                triangle[ctrPoint][1] = tempPoint.y;
                triangle[ctrPoint][2] = tempPoint.z;
                if (hasTransform && this.position != null) {
                    position.applyImageTransform(triangle[ctrPoint][0], triangle[ctrPoint][1], triangle[ctrPoint][2], triangle[ctrPoint]);
                }
            }
            if (hasCutPlane) {
                // determine if the current triangle is inside the cutplane
                int position;
                // A triangle is cut away only if every active plane agrees; per plane the test is
                // (position >= 0) XOR direction. With only the axial plane and a positive
                // direction, position 1 gives true XOR true = false, so the triangle stays
                // visible, while position -1 makes it cut away.
                boolean cutAway = true;
                if (hasCutPlaneAxial) {
                    position = SurfaceUtils.positionRelativeToAxis(triangle, edgeLocs[2], 2);
                    cutAway &= (position >= 0) ^ cutPlaneDirectionPositiveAxial;
                }
                if (hasCutPlaneCoronal) {
                    position = SurfaceUtils.positionRelativeToAxis(triangle, edgeLocs[1], 1);
                    cutAway &= (position >= 0) ^ cutPlaneDirectionPositiveCoronal;
                }
                if (hasCutPlaneSagittal) {
                    position = SurfaceUtils.positionRelativeToAxis(triangle, edgeLocs[0], 0);
                    cutAway &= (position >= 0) ^ cutPlaneDirectionPositiveSagittal;
                }
                if (cutAway) {
                    addAreaCutAway(SurfaceUtils.calculateArea(triangle));
                } else {
                    // Only visible triangles feed the centroid sums.
                    addArea(SurfaceUtils.calculateArea(triangle));

                    // add triangle point to center of mass
                    synchronized (this) {
                    for (int ctrPoint = 0; ctrPoint < 3; ctrPoint++) {
                        xSum += triangle[ctrPoint][0];
                        ySum += triangle[ctrPoint][1];
                        zSum += triangle[ctrPoint][2];
                        pointCount++;
                    }
                    }
                }
            } else {
                // With no cut plane, every triangle counts as visible and feeds the centroid.
                addArea(SurfaceUtils.calculateArea(triangle));

                // add triangle point to center of mass
                synchronized (this) {
                for (int ctrPoint = 0; ctrPoint < 3; ctrPoint++) {
                    xSum += triangle[ctrPoint][0];
                    ySum += triangle[ctrPoint][1];
                    zSum += triangle[ctrPoint][2];
                    pointCount++;
                }
                }
            }
        }
    }

    private void doSingleProcess() {
        // Runs on a new thread with an indeterminate progress meter; the listener is told with
        // sync false before the meter is set to its maximum.
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (testProcess()) {
                    ProgressMeter pb = viewer.makeProgressMeter();
                    pb.start(0, 0, 100);
                    pb.setValue(1);
                    pb.setIndeterminateMode(true);
                    calculateSurfaceArea(0);
                    listener.calculationFinished(SurfaceArea.this, false);
                    pb.setValue(pb.getMax());
                }
            }
        }, "SurfaceArea.doSingleProcess() Thread");
        workThread.start();
    }

    public String getLabelCutAway() {
        // Letters appear in sagittal, coronal, axial order, using the same octant bits as the cut
        // test. Octant 5 with all three planes gives LAS; with no planes, or with preferences or
        // position missing, the parentheses stay empty.
        String label = "";
        if (preferences != null && position != null) {
            if (preferences.isUsingSagittalCutPlane()) {
                boolean isPos = (position.getLastPickedOctant() & 1) != 0;
                label += (isPos ? "L" : "R");
            }
            if (preferences.isUsingCoronalCutPlane()) {
                boolean isPos = (position.getLastPickedOctant() & 2) == 0;
                label += (isPos ? "A" : "P");
            }
            if (preferences.isUsingAxialCutPlane()) {
                boolean isPos = (position.getLastPickedOctant() & 4) != 0;
                label += (isPos ? "S" : "I");
            }
        }
        return "Surface Area Cut-away (" + label + ")";
    }

    public double getResultCutAway() {
        return areaCutAway;
    }

    @Override
    public Point3d getCentroid() {
        // With no visible triangles pointCount is zero, so each component is 0/0, which is NaN.
        return new Point3d(xSum / pointCount, ySum / pointCount, zSum / pointCount);
    }

}
