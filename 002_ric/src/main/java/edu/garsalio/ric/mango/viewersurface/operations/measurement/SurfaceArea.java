/*
 * Measures a triangulated surface's area by adding up the area of each triangle that
 * SurfaceDataHolder yields. Triangles go into a visible total or a cut-away total, but only for
 * the base surface when cut planes are active. A one-part surface is measured on a single
 * background thread. A multi-part surface is handed to OctantBuilder, which drives process for
 * part indices and finishProcess, which measures the last part and notifies the listener. Both
 * totals are updated only through synchronized adders, so parts measured on different threads can
 * add to them safely, and the getVisibleSurfaceStat/getCutAwaySurfaceStat methods read them
 * afterwards.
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

/**
 * Calculates the total surface area.
 */
public class SurfaceArea implements OctantRunner, SurfaceStatistic {

    /**
     * Sum of triangle areas not classed as cut away, which is every triangle when no cut plane
     * applies; NaN areas are never added.
     */
    private double area;
    /**
     * Sum of areas of triangles that lie on the cut-away side of every active cut plane.
     */
    private double areaCutAway;

    /**
     * Set by calculateSurfaceArea or calculateSurfaceAreaSync before any work starts, because the
     * worker thread and finishProcess call it when done.
     */
    private SurfaceStatisticListener listener;
    /**
     * Either this or position may be null; the calculation then ignores cut planes and the image
     * transform.
     */
    private final SurfacePreferences preferences;
    private final SurfacePosition position;

    private final CompositeSurface surface;
    private final VolumeManager viewer;

    public SurfaceArea(VolumeManager viewer, CompositeSurface surface, SurfacePosition position,
	    SurfacePreferences preferences) {
	this.viewer = viewer;
	this.surface = surface;
	this.position = position;
	this.preferences = preferences;
    }

    /**
     * Packs the visible area into an Analysis record. The name is "Surface" for the base surface,
     * the image file name of the associated overlay for other surfaces, or the surface's own name
     * when there is no overlay. Color is set only for non-base surfaces, from the surface's float
     * RGB values.
     */
    @Override
    public Analysis getVisibleSurfaceStat() {
	AnalysisImpl analysis = new AnalysisImpl();
	analysis.setRegionSize(getResult());
	analysis.setType(7);
	analysis.setDescription(getLabel());
	if(!getSurface().isBaseSurface()){
		float[] colorf = getSurface().getColor();
		analysis.setColor(new Color(colorf[0], colorf[1], colorf[2]));
	}
	// For the base surface the name is fixed to "Surface" anyway, so vol only affects the name of
	// non-base surfaces.
	Volume vol = (Volume) (getSurface().isBaseSurface() ? viewer.getBaseVolume() :
		(getSurface().getAssociatedOvelray() != null ? getSurface().getAssociatedOvelray()
		    : null));
	if(getSurface().isBaseSurface()){
	    analysis.setName("Surface");
	} else if(vol != null){
	    analysis.setName(StringUtilities.makeNiceImageName(FileUtilities.getName(vol.getImageDescription().getFile())));				    
	}
	else{
	    analysis.setName(getSurface().getName());
	}
	return analysis;		    
    }

    /**
     * Same record as getVisibleSurfaceStat, but filled with the cut-away total and the cut-away
     * label.
     */
    @Override
    public Analysis getCutAwaySurfaceStat() {
	AnalysisImpl analysis = new AnalysisImpl();
	analysis.setRegionSize(getResultCutAway());
	analysis.setType(7);
	analysis.setDescription(getLabelCutAway());
	if(!getSurface().isBaseSurface()){
		float[] colorf = getSurface().getColor();
		analysis.setColor(new Color(colorf[0], colorf[1], colorf[2]));
	}
	Volume vol = (Volume) (getSurface().isBaseSurface() ? viewer.getBaseVolume() :
		(getSurface().getAssociatedOvelray() != null ? getSurface().getAssociatedOvelray()
		    : null));
	if(getSurface().isBaseSurface()){
	    analysis.setName("Surface");
	} else if(vol != null){
	    analysis.setName(StringUtilities.makeNiceImageName(FileUtilities.getName(vol.getImageDescription().getFile())));				    
	}
	else{
	    analysis.setName(getSurface().getName());
	}
	return analysis;		    	
    }

    /**
     * Calculates the surface area asynchronously.
     * 
     * @param listener the listener to notify when the calculation is complete.
     */
    public void calculateSurfaceArea(SurfaceStatisticListener listener) {
	this.listener = listener;
	// A single part needs no splitting, so it goes to one background thread; otherwise this object
	// is passed to OctantBuilder as its runner.
	if (surface.getNumParts() == 1) {
	    doSingleProcess();
	}
	else {
	    OctantBuilder builder = new OctantBuilder(this, true);
	    builder.start();
	}
    }

    /**
     * Calculates the surface area using the current thread.
     * 
     * @param listener the listener to notify when the calculation is complete.
     */
    public void calculateSurfaceAreaSync(SurfaceStatisticListener listener) {
	this.listener = listener;
	if (surface.getNumParts() == 1) {
	    // Part 0 is measured on the caller's thread here; this branch makes no call to the
	    // listener.
	    calculateSurfaceArea(0);
	}
	else {
	    OctantBuilder builder = new OctantBuilder(this, true);
	    // Sync mode asks the builder to run on the current thread instead of starting workers.
	    builder.setSync(true);
	    builder.start();
	}
    }

    @Override
    public void finishProcess(boolean sync) {
	// Measures the last part, index numParts - 1, here rather than in process, and notifies the
	// listener only after that part is included.
	calculateSurfaceArea(surface.getNumParts() - 1);
	listener.calculationFinished(this, sync);
    }

    public synchronized String getLabel() {
	return "Surface Area";
    }

    public double getResult() {
	return this.area;
    }

    @Override
    public CompositeSurface getSurface() {
	return this.surface;
    }

    @Override
    public void process(int numProcesses, int threadIndex, int ctr, int index) {
	// Only index is used, as the part number; the thread and counter arguments are ignored.
	calculateSurfaceArea(index);
    }

    @Override
    public boolean testProcess() {
	return true;
    }

    /**
     * Synchronized so part calculations running at once cannot lose each other's additions; NaN
     * from a degenerate triangle is skipped so it cannot turn the whole total into NaN.
     */
    private synchronized void addArea(double localArea) {
	if (!Double.isNaN(localArea)) {
	    this.area += localArea;
	}
    }

    private synchronized void addAreaCutAway(double localArea) {
	if (!Double.isNaN(localArea)) {
	    this.areaCutAway += localArea;
	}
    }

    /**
     * Adds the area of each triangle in one part to one of the two totals, after optionally
     * mapping its vertices through the image transform.
     */
    private void calculateSurfaceArea(int ctrPart) {
        SurfaceDataHolder data = new SurfaceDataHolder(surface, ctrPart);

        // If it's the base surface we need to deal with cut planes
	 // and calculate the transformed points
        final boolean hasTransform;
        final boolean hasCutPlaneAxial;
        final boolean hasCutPlaneCoronal;
        final boolean hasCutPlaneSagittal;
	 final boolean hasCutPlane;
        final boolean cutPlaneDirectionPositiveAxial;
        final boolean cutPlaneDirectionPositiveCoronal;
        final boolean cutPlaneDirectionPositiveSagittal;
        Point3d currentCoor;
        // Non-base surfaces, or a missing position or preferences, get no transform and no cut
        // planes; the origin coordinate is then never used.
        if (!surface.isBaseSurface() || position == null || preferences == null) {
            hasCutPlaneAxial = false;
            hasCutPlaneCoronal = false;
            hasCutPlaneSagittal = false;
            hasCutPlane = false;
            hasTransform = false;
            cutPlaneDirectionPositiveAxial = false;
            cutPlaneDirectionPositiveCoronal = false;
            cutPlaneDirectionPositiveSagittal = false;
            currentCoor = new Point3d();
        }
        else{
		    hasTransform = !position.isImageTransformIdentity();
		    hasCutPlaneAxial = preferences.isUsingAxialCutPlane();
		    hasCutPlaneCoronal = preferences.isUsingCoronalCutPlane();
		    hasCutPlaneSagittal = preferences.isUsingSagittalCutPlane();
		    hasCutPlane = hasCutPlaneAxial || hasCutPlaneCoronal || hasCutPlaneSagittal;
		    // The last picked octant is a bit field: 0x04 sets the axial direction, 0x02 the
		    // coronal (inverted) and 0x01 the sagittal. For octant 5 (bits 0x04 and 0x01), all
		    // three directions come out positive, since bit 0x02 is clear.
		    cutPlaneDirectionPositiveAxial = (position.getLastPickedOctant() & 0x04) != 0;
		    cutPlaneDirectionPositiveCoronal = !((position.getLastPickedOctant() & 0x02) != 0);
		    cutPlaneDirectionPositiveSagittal = (position.getLastPickedOctant() & 0x01) != 0;
		    currentCoor = position.getCurrentCoordinate();
        }
       
        // The cut plane for axis i sits at edgeLocs[i]: index 0 is sagittal, 1 coronal and 2
        // axial.
        double[] edgeLocs = new double[3];
        currentCoor.get(edgeLocs);

        // Reused for every triangle; the transform below writes into it in place.
        double[][] triangle = new double[3][3]; // [vertex][x, y, z]

        // Cycle through all triangles
        while (data.hasMoreTriangles()) {
            Point3f tri[] = data.getNextTriangle();
            // Get triangle and do any required transform
            for (int ctrPoint = 0; ctrPoint < 3; ctrPoint++) {
                Point3f tempPoint = tri[ctrPoint];
                triangle[ctrPoint][0] = tempPoint.x;
                triangle[ctrPoint][1] = tempPoint.y;
                triangle[ctrPoint][2] = tempPoint.z;
                if(hasTransform && position != null) {
                    // Points are transformed according to image transform
                    position.applyImageTransform(triangle[ctrPoint][0], triangle[ctrPoint][1], triangle[ctrPoint][2], triangle[ctrPoint]);
                }
            }

            if (hasCutPlane) {
                // A triangle counts as cut away only if every active plane agrees. The XOR flips
                // the side test by direction. For example, with the axial direction positive and a
                // position of 2, (true ^ true) is false, so the triangle stays visible.
                boolean cutAway = true; // Start out assuming it is a cut-away. If any planes disagree, set to false.
                if (hasCutPlaneAxial) {
                    int position = SurfaceUtils.positionRelativeToAxis(triangle, edgeLocs[2], 2);
                    cutAway &= (position >= 0) ^ cutPlaneDirectionPositiveAxial;
                }

                if (hasCutPlaneCoronal) {
                    int position = SurfaceUtils.positionRelativeToAxis(triangle, edgeLocs[1], 1);
                    cutAway &= (position >= 0) ^ cutPlaneDirectionPositiveCoronal;
                }

                if (hasCutPlaneSagittal) {
                    int position = SurfaceUtils.positionRelativeToAxis(triangle, edgeLocs[0], 0);
                    cutAway &= (position >= 0) ^ cutPlaneDirectionPositiveSagittal;
                }

                // Add to cut-away if it was in a cut-away. Otherwise add to
                // the normal area.
                if (cutAway) {
                    addAreaCutAway(SurfaceUtils.calculateArea(triangle));
                }
                else {
                    addArea(SurfaceUtils.calculateArea(triangle));
                }
            }
            else {
                // Normal addition. No cut planes.
                addArea(SurfaceUtils.calculateArea(triangle));
            }
        }
    }

    /**
     * Shows an indeterminate progress meter while part 0 is measured on a new thread; the listener
     * is notified before the meter is set to its maximum.
     */
    private void doSingleProcess() {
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

    /**
     * Builds the suffix from the same octant bits as the calculation, in the order sagittal,
     * coronal, axial. With all planes on and octant 3 (bits 0x01 and 0x02), it gives "L", then "A"
     * because the coronal bit is inverted, then "I", so the label ends "(LAI)". With no planes, or
     * null preferences, the parentheses are empty.
     */
    public String getLabelCutAway() {
	String label = "";
	String cutLabel;
        if(preferences != null && position != null){
	     if(preferences.isUsingSagittalCutPlane()){
	    	 boolean isPos = (position.getLastPickedOctant() & 0x01) != 0;
	    	 cutLabel = (isPos ? "L" : "R");
	    	 label += cutLabel;
	     }
	     if(preferences.isUsingCoronalCutPlane()){
	    	 boolean isPos = (position.getLastPickedOctant() & 0x02) == 0;
	    	 cutLabel = (isPos ? "P" : "A");
	    	 label += cutLabel;
	     }
	     if(preferences.isUsingAxialCutPlane()){			
	    	 boolean isPos = (position.getLastPickedOctant() & 0x04) != 0;
	    	 cutLabel = (isPos ? "S" : "I");
	    	 label += cutLabel;
	     }		      	
        }
	return "Surface Area Cut-away (" + label + ")";
    }

    public double getResultCutAway() {
	return this.areaCutAway;
    }
}
