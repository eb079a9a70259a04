/*
 * Sums the areas of a surface's triangles, one part at a time, and reports the total to a
 * listener. A single-part surface is measured on one background thread. A multi-part surface is
 * passed to an OctantBuilder as its OctantRunner, and process and finishProcess then each measure
 * one part by index. Each part reads its triangles through a SurfaceDataHolder, which cut-plane
 * slices may replace, and adds its sum to the shared area field under a lock.
 */
package edu.garsalio.ric.visualization.surface.measurement;

import edu.garsalio.ric.mango.MangoSliceViewer;
import edu.garsalio.ric.visualization.surface.SurfacePosition;
import edu.garsalio.ric.visualization.surface.SurfacePreferences;
import edu.garsalio.ric.visualization.surface.SurfaceUtils;
import edu.garsalio.ric.visualization.surface.building.OctantBuilder;
import edu.garsalio.ric.visualization.surface.building.OctantRunner;
import edu.garsalio.ric.visualization.surface.primitives.CompositeSurface;
import edu.garsalio.ric.visualization.surface.primitives.TriangleData;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

public class SurfaceArea implements OctantRunner, SurfaceStatistic {

	private final MangoSliceViewer viewer;
	private final CompositeSurface surface;
	private final SurfacePosition position;
	private final SurfacePreferences preferences;
	/**
	 * Set on each calculateSurfaceArea call and notified when the calculation ends: by the worker
	 * thread for one part, by finishProcess for several.
	 */
	private SurfaceStatisticListener listener;
	/**
	 * Running total across parts, written only through the synchronized addArea.
	 */
	private double area;

	public SurfaceArea(MangoSliceViewer viewer, CompositeSurface surface, SurfacePosition position, SurfacePreferences preferences) {
		this.viewer = viewer;
		this.surface = surface;
		this.position = position;
		this.preferences = preferences;
	}

	public void calculateSurfaceArea(SurfaceStatisticListener listener) {
		this.listener = listener;
		// A single part needs no parallel split, so it runs on one new thread with an
		// indeterminate progress bar.
		if (surface.getNumParts() == 1) {
			doSingleProcess();
		} else {
			OctantBuilder builder = new OctantBuilder(this, true);
			builder.start();
		}
	}

	private void doSingleProcess() {
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// testProcess returns true here, so the measurement goes ahead.
				if (testProcess()) {
					viewer.startIndeterminateProgressBar();
					//Calculate
					calculateSurfaceArea(0);
					listener.calculationFinished(SurfaceArea.this);
					viewer.endIndeterminateProgressBar();
				}
			}
		});
		workThread.start();
	}

	/**
	 * Measures one part by index and adds its sum to area; with cut planes on a base surface, the
	 * triangles come from slicing the part instead of from its buffers.
	 */
	private void calculateSurfaceArea(int ctrPart) {
		double localArea = 0;

		boolean hasTransform = !position.isImageTransformIdentity();

		Point3d currentCoor = position.getCurrentCoordinate();

		SurfaceDataHolder data = new SurfaceDataHolder(surface, ctrPart);
		boolean preTransformed = false;
		// Each enabled plane slices the same part on its own axis (2 axial, 1 coronal, 0 sagittal)
		// and picks a side from one bit of the last picked octant; reset makes the next plane
		// start again from the first triangle.
		if (preferences.isUsingCutPlane() && surface.isBaseSurface()) {
			TriangleData triDataAll[] = new TriangleData[3];

			if (preferences.isUsingAxialCutPlane()) {
				boolean isPos = (position.getLastPickedOctant() & 4) != 0;
				triDataAll[0] = SurfaceSlicer.sliceShape(data, position, currentCoor, 2, isPos, false, ctrPart);
				data.reset();
				preTransformed = true;
			}

			if (preferences.isUsingCoronalCutPlane()) {
				// The coronal bit is read inverted: the side is positive when bit 2 is clear.
				boolean isPos = (position.getLastPickedOctant() & 2) == 0;
				triDataAll[1] = SurfaceSlicer.sliceShape(data, position, currentCoor, 1, isPos, false, ctrPart);
				data.reset();
				preTransformed = true;
			}

			if (preferences.isUsingSagittalCutPlane()) {
				boolean isPos = (position.getLastPickedOctant() & 1) != 0;
				triDataAll[2] = SurfaceSlicer.sliceShape(data, position, currentCoor, 0, isPos, false, ctrPart);
				data.reset();
				preTransformed = true;
			}

			// Merges the slices into the first non-null one, in axial, coronal, sagittal order;
			// e.g. with only coronal and sagittal enabled, the sagittal triangles go into the
			// coronal result.
			TriangleData triData = null;
			for (int ctr = 0; ctr < 3; ctr++) {
				if (triData == null) {
					triData = triDataAll[ctr];
				} else {
					if (triDataAll[ctr] != null) {
						triData.merge(triDataAll[ctr]);
					}
				}
			}
			data.setTriangleData(triData);
		}

		// Reused double-precision triangle, filled from the holder's float points, which the
		// holder overwrites on every call.
		Point3d[] triangle = new Point3d[3];
		triangle[0] = new Point3d();
		triangle[1] = new Point3d();
		triangle[2] = new Point3d();

		while (data.hasMoreTriangles()) {
			Point3f tri[] = data.getNextTriangle();
			for (int ctrPoint = 0; ctrPoint < 3; ctrPoint++) {
				Point3f tempPoint = tri[ctrPoint];
				triangle[ctrPoint].x = tempPoint.x;
				triangle[ctrPoint].y = tempPoint.y;
				triangle[ctrPoint].z = tempPoint.z;

				// Sliced triangles skip the per-vertex image transform; buffer triangles get it
				// only when the transform is not the identity.
				if (hasTransform && !preTransformed) {
					position.applyImageTransform(triangle[ctrPoint], null);
				}
			}
			localArea += SurfaceUtils.calculateArea(triangle);
		}

		// Add localArea to the complete area for other threads to see
		addArea(localArea);
	}

	/**
	 * Synchronized because parts may be measured on several threads; each part calls it once with
	 * its own sum, so the lock is taken once per part.
	 */
	private synchronized void addArea(double localArea) {
		// Add localArea to the complete area for other threads to see
		area += localArea;
	}

	// Test to see if we can proceed or should abort early
	@Override
	public boolean testProcess() {
		return true;
	}

	@Override
	public void process(int numProcesses, int threadIndex, int ctr) {
		// Maps a thread's ctr-th task to a part index; e.g. numProcesses 4, threadIndex 2 and ctr
		// 1 give part 9.
		int index = threadIndex * numProcesses + ctr;
		calculateSurfaceArea(index);
	}

	@Override
	public void finishProcess() {
		// Measures the last part, then notifies the listener, which can read the total through
		// getResult.
		calculateSurfaceArea(surface.getNumParts() - 1);
		listener.calculationFinished(this);
	}

	@Override
	public double getResult() {
		return area;
	}

	@Override
	public String getLabel() {
		// Letters follow sagittal, coronal, axial order and use the same octant bits as slicing;
		// e.g. octant 5 with all three planes gives "LPS".
		if (preferences.isUsingCutPlane() && surface.isBaseSurface()) {
			String label = "";
			if (preferences.isUsingSagittalCutPlane()) {
				boolean isPos = (position.getLastPickedOctant() & 1) != 0;
				label += isPos ? "L" : "R";
			}
			if (preferences.isUsingCoronalCutPlane()) {
				boolean isPos = (position.getLastPickedOctant() & 2) == 0;
				label += isPos ? "P" : "A";
			}
			if (preferences.isUsingAxialCutPlane()) {
				boolean isPos = (position.getLastPickedOctant() & 4) != 0;
				label += isPos ? "S" : "I";
			}
			return surface.getName() + " Area (" + label + ")";
		}

		return surface.getName() + " Area";
	}
}
