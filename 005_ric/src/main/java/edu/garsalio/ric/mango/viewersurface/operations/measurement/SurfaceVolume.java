/*
 * Measures the enclosed volume of a triangulated composite surface by summing a per-triangle
 * volume taken against the origin. When cut planes are active on the base surface, it splits the
 * result into visible and cut-away totals. A one-part surface is handled in one pass, on a
 * background thread or on the caller's thread. A multi-part surface goes to an OctantBuilder that
 * drives the process and finishProcess callbacks, with finishProcess covering the last part and
 * then notifying the listener. Part passes add into the shared totals under this object's lock,
 * and no centroid is kept.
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

public class SurfaceVolume implements OctantRunner, SurfaceStatistic {

    /**
     * Set by each calculate entry point before any work starts, and told when the calculation
     * ends.
     */
    private SurfaceStatisticListener listener;
    /**
     * Running totals across all parts; a NaN contribution is skipped rather than added.
     */
    private double volume;
    private double volumeCutAway;
    private final CompositeSurface surface;
    private final VolumeManager viewer;
    private final SurfacePosition position;
    private final SurfacePreferences preferences;

    public SurfaceVolume(VolumeManager viewer, CompositeSurface surface, SurfacePosition position, SurfacePreferences preferences) {
        this.viewer = viewer;
        this.surface = surface;
        this.position = position;
        this.preferences = preferences;
    }

    @Override
    public Analysis getVisibleSurfaceStat() {
        // Packs the visible volume into an Analysis. Color comes only from a non-base surface's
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

    public void calculateSurfaceVolume(SurfaceStatisticListener listener) {
        this.listener = listener;
        if (surface.getNumParts() == 1) { // Don't make any extra octants if there is only one octant
            // The single-part pass runs on its own background thread.
            doSingleProcess();
        } else {
            // More parts are handed to an OctantBuilder built around this runner.
            OctantBuilder builder = new OctantBuilder(this, true);
            builder.start();
        }
    }

    public void calculateSurfaceVolumeSync(SurfaceStatisticListener listener) {
        this.listener = listener;
        // A one-part surface is measured on the calling thread with no progress meter, and no
        // listener callback happens on this path; more parts use a builder set to sync mode.
        if (surface.getNumParts() == 1) {
            calculateVolume(0);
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
        calculateVolume(surface.getNumParts() - 1);
        listener.calculationFinished(this, sync);
    }

    public String getLabel() {
        return "Surface Volume";
    }

    public double getResult() {
        return volume;
    }

    @Override
    public CompositeSurface getSurface() {
        return surface;
    }

    @Override
    public void process(int numProcesses, int threadIndex, int ctr, int index) {
        // Each callback measures one part by its index; the other arguments are not used here.
        calculateVolume(index);
    }

    @Override
    public boolean testProcess() {
        return true;
    }

    /**
     * Synchronized on this, so concurrent part passes do not lose additions to the shared totals.
     */
    private synchronized void addVolume(double vol) {
        if (!Double.isNaN(vol)) {
            volume += vol;
        }
    }

    private synchronized void addVolumeCutAway(double vol) {
        if (!Double.isNaN(vol)) {
            volumeCutAway += vol;
        }
    }

    /**
     * Walks every triangle of one part, copies it into a double buffer, and applies the image
     * transform if one is set. It then decides the triangle's side of the cut planes, shifts it by
     * the cut-plane offsets, and adds its volume term to one total.
     */
    private void calculateVolume(int ctrPart) {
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

        // transform triangle placement for volume cut-plane
        double cutPlaneX = 0;
        double cutPlaneY = 0;
        double cutPlaneZ = 0;
        // The offsets hold the current coordinate on each active plane's axis and zero elsewhere;
        // with coordinate (10, 20, 30) and only the axial plane, only cutPlaneZ becomes 30. This
        // block is gated by isUsingCutPlane, separately from hasCutPlane.
        if (preferences != null && preferences.isUsingCutPlane() && surface.isBaseSurface()) {
            if (preferences.isUsingAxialCutPlane()) {
                cutPlaneZ = currentCoor.z;
            }
            if (preferences.isUsingCoronalCutPlane()) {
                cutPlaneY = currentCoor.y;
            }
            if (preferences.isUsingSagittalCutPlane()) {
                cutPlaneX = currentCoor.x;
            }
        }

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

                // transform triangle placement for volume cut-plane
                for (int ctrPoint = 0; ctrPoint < 3; ctrPoint++) {
                    // The shift runs after the side tests, which need the unshifted coordinates,
                    // and moves the cut-plane point to the origin that the volume term is taken
                    // against. For example, a vertex at z 35 becomes 5 with cutPlaneZ 30. The
                    // buffer rows are refilled for the next triangle, so the shift does not carry
                    // over.
                    triangle[ctrPoint][0] -= cutPlaneX;
                    triangle[ctrPoint][1] -= cutPlaneY;
                    triangle[ctrPoint][2] -= cutPlaneZ;
                }

                if (cutAway) {
                    addVolumeCutAway(SurfaceUtils.calculateSignedVolumeOfTriangleToOrigin(triangle));
                } else {
                    addVolume(SurfaceUtils.calculateSignedVolumeOfTriangleToOrigin(triangle));
                }
            } else {
                // With no cut plane, triangles keep their coordinates and all volume counts as
                // visible.
                addVolume(SurfaceUtils.calculateSignedVolumeOfTriangleToOrigin(triangle));
            }
        }
    }

    private void doSingleProcess() {
        // Runs on a new thread with an indeterminate progress meter; the listener is told with
        // sync false before the meter is set to its maximum.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (testProcess()) {
                    ProgressMeter pb = viewer.makeProgressMeter();
                    pb.start(0, 0, 100);
                    pb.setValue(1);
                    pb.setIndeterminateMode(true);
                    calculateVolume(0);
                    listener.calculationFinished(SurfaceVolume.this, false);
                    pb.setValue(pb.getMax());
                }
            }
        }, "SurfaceVolume.doSingleProcess() Thread");
        t.start();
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
        return "Surface Volume Cut-away (" + label + ")";
    }

    public double getResultCutAway() {
        return volumeCutAway;
    }

    @Override
    public Point3d getCentroid() {
        // Always returns null, since this statistic keeps no vertex sums.
        return null;
    }
}
