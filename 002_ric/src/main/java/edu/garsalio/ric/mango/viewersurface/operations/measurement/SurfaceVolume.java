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

/** Class to calculate the volume of a CompositeSurface.
 */
public class SurfaceVolume implements OctantRunner, SurfaceStatistic {
	// Local variables
	private SurfaceStatisticListener listener;
	/**
	 * Running sum of signed triangle-to-origin volumes over every processed part. It is written
	 * only through addVolume and is not reset by either calculate method.
	 */
	private double volume;
	/**
	 * Sum for the triangles that fall on the picked side of every active cut plane. It stays 0
	 * unless the surface is the base surface with position and preferences set.
	 */
	private double volumeCutAway;
	private final CompositeSurface surface;

	private final VolumeManager viewer;
	private final SurfacePosition position;
	private final SurfacePreferences preferences;

	/** Constructor.
	 *
	 * @param viewer Viewer with the image to be associated to this surface
	 * @param surface Surface to calculate volume of
	 * @param position Position information for cut away plane
	 * @param preferences Preference information for cut away plane
	 */
	public SurfaceVolume(VolumeManager viewer, CompositeSurface surface,
			SurfacePosition position, SurfacePreferences preferences) {
		// Local variables init
		this.viewer = viewer;
		this.surface = surface;
		this.position = position;
		this.preferences = preferences;
	}

	/** Return a visual representation of the surface volume.
	 *
	 * @return any calculated volume for the surface
	 */
	@Override
	public Analysis getVisibleSurfaceStat() {
		// Analysis
		AnalysisImpl analysis = new AnalysisImpl();
		analysis.setRegionSize(getResult());
		analysis.setType(7);
		analysis.setDescription(getLabel());

		// Color
		if (!getSurface().isBaseSurface()) {
			// Only non-base surfaces set a colour. A base surface keeps whatever colour
			// AnalysisImpl starts with.
			float[] colorf = getSurface().getColor();
			analysis.setColor(new Color(colorf[0], colorf[1], colorf[2]));
		}

		// Name
		Volume vol = (Volume) (getSurface().isBaseSurface() ? viewer
				.getBaseVolume() : getSurface().getAssociatedOvelray() != null ? getSurface()
						.getAssociatedOvelray() : null);
						// Name precedence: the base surface is always "Surface", then the
						// associated overlay's file name, then the surface's own name.
						if (getSurface().isBaseSurface()) {
							analysis.setName("Surface");
						} else if (vol != null) {
							analysis.setName(StringUtilities.makeNiceImageName(FileUtilities.getName(vol
									.getImageDescription().getFile())));
						} else {
							analysis.setName(getSurface().getName());
						}

						return analysis;
	}

	/** Return a visual representation of the cut-away surface volume.
	 *
	 * @return any calculated cut-away volume for the surface
	 */
	@Override
	public Analysis getCutAwaySurfaceStat() {
		// Analysis
		AnalysisImpl analysis = new AnalysisImpl();
		analysis.setRegionSize(getResultCutAway());
		analysis.setType(7);
		analysis.setDescription(getLabelCutAway());

		// Color
		if (!getSurface().isBaseSurface()) {
			float[] colorf = getSurface().getColor();
			analysis.setColor(new Color(colorf[0], colorf[1], colorf[2]));
		}

		// Name
		Volume vol = (Volume) (getSurface().isBaseSurface() ? viewer
				.getBaseVolume() : getSurface().getAssociatedOvelray() != null ? getSurface()
						.getAssociatedOvelray() : null);
						if (getSurface().isBaseSurface()) {
							analysis.setName("Surface");
						} else if (vol != null) {
							analysis.setName(StringUtilities.makeNiceImageName(FileUtilities.getName(vol
									.getImageDescription().getFile())));
						} else {
							analysis.setName(getSurface().getName());
						}

						return analysis;
	}

	/** Calculate the volume of this CompositeSurface.
	 */
	public void calculateSurfaceVolume(SurfaceStatisticListener listener) {
		// Local variables init
		this.listener = listener;

		// One part runs on a single worker thread. Several parts go to OctantBuilder, and
		// finishProcess computes the last part before notifying the listener.
		if (surface.getNumParts() == 1) {
			doSingleProcess();
		} else {
			new OctantBuilder(this, true).start();
		}
	}

	/** Calculate the volume of this CompositeSurface in a Synchronous way.
	 */
	public void calculateSurfaceVolumeSync(SurfaceStatisticListener listener) {
		// Local variables init
		this.listener = listener;

		if (surface.getNumParts() == 1) {
			// Runs on the calling thread. Unlike the other paths, this one never calls the
			// listener.
			calculateVolume(0);
		} else {
			OctantBuilder octBuilder = new OctantBuilder(this, true);
			octBuilder.setSync(true);
			octBuilder.start();
		}
	}

	/** Calculate the last part and notify the listener that the calculation
	 * has finished.
	 */
	@Override
	public void finishProcess(boolean sync) {
		// Perform final calculation
		calculateVolume(surface.getNumParts() - 1);

		// Update display
		listener.calculationFinished(this, sync);
	}

	/** Get the default Label to describe this surface calculation.
	 *
	 * @return the default Label to describe this surface calculation
	 */
	public String getLabel() {
		return "Surface Volume";
	}

	/** Return the volume of this CompositeSurface.
	 *
	 * @return the volume of this CompositeSurface
	 */
	public double getResult() {
		return volume;
	}

	/** Return the CompositeSurface associated with this SurfaceStatistic.
	 *
	 * @return the CompositeSurface associated with this SurfaceStatistic
	 */
	@Override
	public CompositeSurface getSurface() {
		return surface;
	}

	/** Process the triangles contained in the part at the specified index.
	 */
	@Override
	public void process(int numProcesses, int threadIndex, int ctr, int index) {
		// Calculate the Volume
		calculateVolume(index);
	}

	/** Returns if this operation can be performed.
	 *
	 * @return if this operation can be performed
	 */
	@Override
	public boolean testProcess() {
		// Always true, so the guard in doSingleProcess never skips the work.
		return true;
	}

	/** Add a volume value to this SurfaceVolume. The volume is a volume from the
	 * origin to a triangular face. Synchronized since several threads may add
	 * at once.
	 *
	 * @param vol Volume to add, may be negative/positive
	 */
	private synchronized void addVolume(double vol) {
		// NaN contributions are dropped so that one degenerate triangle cannot turn the whole
		// total into NaN.
		if (!Double.isNaN(vol)) {
			volume += vol;
		}
	}

	/** Add a volume value to the cut-away volume. The volume is a volume from the
	 * origin to a triangular face. Synchronized since several threads may add
	 * at once.
	 *
	 * @param vol Volume to add, may be negative/positive
	 */
	private synchronized void addVolumeCutAway(double vol) {
		if (!Double.isNaN(vol)) {
			volumeCutAway += vol;
		}
	}

	/** Calculate the volume of the triangles contained in the specified surface
	 * part.
	 *
	 * @param ctrPart Index of the triangle part to process
	 */
	private void calculateVolume(int ctrPart) {
		// Local variables
		SurfaceDataHolder data = new SurfaceDataHolder(surface, ctrPart);
		boolean hasTransform = false;
		boolean hasCutPlaneAxial = false;
		boolean hasCutPlaneCoronal = false;
		boolean hasCutPlaneSagittal = false;
		boolean hasCutPlane = false;
		boolean cutPlaneDirectionPositiveAxial = false;
		boolean cutPlaneDirectionPositiveCoronal = false;
		boolean cutPlaneDirectionPositiveSagittal = false;
		Point3d currentCoor = new Point3d();

		// The transform and the cut planes apply only to the base surface with both position and
		// preferences set. Otherwise every triangle adds to volume, and currentCoor stays at the
		// origin.
		if (position != null && preferences != null && surface.isBaseSurface()) {
			hasTransform = !position.isImageTransformIdentity();
			hasCutPlaneAxial = preferences.isUsingAxialCutPlane();
			hasCutPlaneCoronal = preferences.isUsingCoronalCutPlane();
			hasCutPlaneSagittal = preferences.isUsingSagittalCutPlane();
			hasCutPlane = hasCutPlaneAxial || hasCutPlaneCoronal || hasCutPlaneSagittal;
			// Octant bits: 4 is axial, 2 is coronal (inverted: a clear bit means positive), 1 is
			// sagittal. For example, octant 5 (binary 101) is positive on all three axes.
			cutPlaneDirectionPositiveAxial = (position.getLastPickedOctant() & 4) != 0;
			cutPlaneDirectionPositiveCoronal = (position.getLastPickedOctant() & 2) == 0;
			cutPlaneDirectionPositiveSagittal = (position.getLastPickedOctant() & 1) != 0;
			currentCoor = position.getCurrentCoordinate();
		}

		// Local variables init
		double[] edgeLocs = new double[3];
		// edgeLocs holds the cut-plane positions as x, y, z, indexed by the axis number passed to
		// positionRelativeToAxis.
		currentCoor.get(edgeLocs);
		double[][] triangle = new double[3][3];
		double cutPlaneX = 0;
		double cutPlaneY = 0;
		double cutPlaneZ = 0;

		// Offsets of the active cut planes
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

		// Loop through all triangles in this part
		while (data.hasMoreTriangles()) {
			// Get the next triangle
			Point3f[] tri = data.getNextTriangle();

			// Loop through all vertices in this triangle
			for (int ctrPoint = 0; ctrPoint < 3; ctrPoint++){

				// Get the next vertex
				Point3f tempPoint = tri[ctrPoint];
				triangle[ctrPoint][0] = tempPoint.x;
				triangle[ctrPoint][1] = tempPoint.y;
				triangle[ctrPoint][2] = tempPoint.z;

				// Apply the image transform
				if (hasTransform && position != null) {
					position.applyImageTransform(triangle[ctrPoint][0],
							triangle[ctrPoint][1], triangle[ctrPoint][2], triangle[ctrPoint]);
				}
			}

			// Calculate the cut away volume
			if (hasCutPlane) {
				// A triangle is cut away only if it lies on the picked side of every active plane.
				// One plane that disagrees keeps it in the visible volume.
				boolean cutAway = true;

				if (hasCutPlaneAxial) {
					int position = SurfaceUtils.positionRelativeToAxis(triangle,
							edgeLocs[2], 2);
					// For example, position 1 (at or above the plane) with the positive flag set
					// gives true ^ true = false, so the triangle is not cut away.
					cutAway &= (position >= 0) ^ cutPlaneDirectionPositiveAxial;
				}

				if (hasCutPlaneCoronal) {
					int position = SurfaceUtils.positionRelativeToAxis(triangle,
							edgeLocs[1], 1);
					cutAway &= (position >= 0) ^ cutPlaneDirectionPositiveCoronal;
				}

				if (hasCutPlaneSagittal) {
					int position = SurfaceUtils.positionRelativeToAxis(triangle,
							edgeLocs[0], 0);
					cutAway &= (position >= 0) ^ cutPlaneDirectionPositiveSagittal;
				}

				// The shift happens after classification, because edgeLocs holds unshifted plane
				// positions. Both sums are then taken about the point where the active planes
				// meet.
				for (int ctrPoint = 0; ctrPoint < 3; ctrPoint++) {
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
				addVolume(SurfaceUtils.calculateSignedVolumeOfTriangleToOrigin(triangle));
			}
		}
	}

	/** Do the process of calculating the volume of the surface in a single
	 * worker thread instead of Octant Threads. Used when the surface has only
	 * one part.
	 */
	private void doSingleProcess() {
		// The listener is called from this worker thread, not from the caller's thread.
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (testProcess()) {
					// Initialize progress bar
					ProgressMeter pb = viewer.makeProgressMeter();
					pb.start(0, 0, 100);
					pb.setValue(1);
					// The meter is indeterminate because calculateVolume reports no progress.
					pb.setIndeterminateMode(true);

					// Calculate the Volume
					calculateVolume(0);

					// Tell listener that the calculation has finished
					listener.calculationFinished(SurfaceVolume.this, false);

					// Get rid of progressBar
					pb.setValue(pb.getMax());
				}
			}
		}, "SurfaceVolume.doSingleProcess() Thread");
		workThread.start();
	}

	/** Get the label for the cut-away analysis.
	 *
	 * @return the label for the cut-away analysis
	 */
	public String getLabelCutAway() {
		// Letters are added in the order sagittal, coronal, axial, using the same octant bits as
		// calculateVolume. For example, octant 1 with all three planes gives "LPI". With no planes
		// the result is "()".
		String label = "";

		// Append the side of each active cut plane
		if (preferences != null && position != null) {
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
		}

		return "Surface Volume Cut-away (" + label + ")";
	}

	/** Return the result calculated for the cut-away volume.
	 *
	 * @return the result calculated for the cut-away volume
	 */
	public double getResultCutAway() {
		return volumeCutAway;
	}
}
