/*
 * Wraps a Volume for display, pairing it with a LookupTableManager and a screen min/max window
 * whose ratio maps data values onto 0..255 LUT indices. The constructor registers it as a listener
 * on the volume, picks the LUT by name with a fallback, and computes the ratio. It also holds
 * display flags, cluster filter data, a weakly held viewer and its own OverlayListener list.
 * clear() notifies those listeners, releases the volume data and nulls the LUT manager and
 * listener list, after which the LUT-based getters cannot be used.
 */
package edu.garsalio.ric.mango.viewerslice.screen;

import Jama.Matrix;

import edu.garsalio.ric.mango.ScreenImage;
import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.volume.ClusterFilter;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;

import java.awt.image.LookupTable;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class ScreenVolume implements ClusterFilter, ScreenImage, VolumeListener {
	private ClusterRejectionData clusterData;
	/**
	 * This is null until setViewerToClose is called, and it is held weakly so it does not keep the
	 * viewer alive.
	 */
	private WeakReference<Object> viewerToClose;
	private URI uri;

	private Vector<OverlayListener> listeners = new Vector<>();

	private boolean hidden, loaded, negative, parametric, logical;

	private double screenMax, screenMin, screenRatio;

	/**
	 * Indicate if I am the base-image, or not.
	 */
	private final boolean baseImage;

	protected LookupTableManager lutManager;

	protected Volume volume;

	/**
	 * The ratio computed at the end of the constructor uses screenMin and screenMax still at 0, so
	 * it is 255/0, positive infinity, until a bound setter recomputes it.
	 */
	public ScreenVolume(Volume volume, URI uri, String lutName, boolean baseImage) {
		this.volume = volume;
		this.uri = uri;
		this.baseImage = baseImage;

		volume.addListener(this);

		lutManager = LookupTableManager.createLUTManager(lutName, baseImage);

		// When no manager matches lutName, it falls back to the one created from index 0 with the
		// same base-image flag.
		if (lutManager == null) {
			lutManager = LookupTableManager.createLookupTableManager(0, baseImage);
		}

		lutManager.initLUT();

		updateScreenRatio();
	}

	public void addOverlayListener(OverlayListener ol) {
		// Duplicates are ignored; after clear the list is null, so registrations are dropped.
		if ((listeners != null) && !listeners.contains(ol)) {
			listeners.add(ol);
		}
	}

	public void clear() {
		// The volume listener is detached first. Overlay listeners are then told while the list
		// still exists, and only after that are the volume data and references released.
		if (volume != null) {
			volume.removeListener(this);

			notifyListenersOfRemoval();

			volume.clear(false);

			lutManager = null;

			viewerToClose = null;

			if (listeners != null) {
				listeners.clear();
				listeners = null;
			}

			uri = null;
		}
	}

	/**
	 * Get the alpha value.
	 *
	 * @return the alpha value.
	 */
	public int getAlphaInteger() {
		return lutManager.getAlpha();
	}

	public ClusterRejectionData getClusterData() {
		return clusterData;
	}

	/**
	 * Are we using Transform, or not?
	 *
	 * @return boolean value.
	 */
	public boolean isUsingTransform() {
		return volume.isUsingTransform();
	}

	public double getDynamicScreenMax() {
		// Maps a LUT index back to a data value by inverting the screen ratio. For example,
		// screenMin 0, screenMax 1000 and max LUT 128 give 128 / 0.255 + 0, about 502.
		return (lutManager.getMaxLUT() / (255.0 / (screenMax - screenMin))) + screenMin;
	}

	public double getDynamicScreenMin() {
		// Applies the same inversion to the lower LUT bound.
		return (lutManager.getMinLUT() / (255.0 / (screenMax - screenMin))) + screenMin;
	}

	public double getImageMax() {
		return volume.getImageMax();
	}

	public double getImageMin() {
		return volume.getImageMin();
	}

	@Override
	public ImageVolume getImageVolume() {
		return volume;
	}

	@Override
	public LookupTable getLookupTable() {
		return lutManager.getLookupTable();
	}

	public LookupTableManager getLookupTableManager() {
		return lutManager;
	}

	public int getMaxLUT() {
		return lutManager.getMaxLUT();
	}

	public int getMinLUT() {
		return lutManager.getMinLUT();
	}

	public String getName() {
		String name = null;

		// Uses the volume title, falling back to a name derived from the URI when the title is
		// blank; with no volume it returns null.
		if (getVolume() != null) {
			name = getVolume().getTitle();

			if (StringUtils.isBlank(name)) {
				name = StringUtilities.makeNiceImageName(FileUtilities.getName(uri));
			}
		}

		return name;
	}

	@Override
	public double getScreenMax() {
		return screenMax;
	}

	public double getScreenMaxLog() {
		// Values below 1 are clamped to 1, so the log is never negative; for example, screenMax
		// 0.5 gives 0.
		return Math.log10(Math.max(1d, screenMax));
	}

	@Override
	public double getScreenMin() {
		return screenMin;
	}

	public double getScreenMinLog() {
		return Math.log10(Math.max(1d, screenMin));
	}

	public double getScreenRatio() {
		return screenRatio;
	}

	public double getScreenRatioLog() {
		// With screenMin 10 and screenMax 1000 the logs are 1 and 3, giving 127.5. When both
		// bounds are 1 or less, the denominator is 0 and the result is infinite.
		return 255d / (getScreenMaxLog() - getScreenMinLog());
	}

	public int getTransparency() {
		// Converts alpha 0..255 into a rounded transparency percent. Alpha 128 gives 50.2 + 0.5,
		// truncated to 50, so the result is 50; alpha 255 gives 0.
		return 100 - ((int) (((lutManager.getAlpha() / 255.0) * 100) + 0.5));
	}

	@Override
	public URI getURI() {
		return uri;
	}

	public Object getViewerToClose() {
		// Requires setViewerToClose first, and returns null once the viewer has been collected.
		return viewerToClose.get();
	}

	@Override
	public Volume getVolume() {
		return volume;
	}

	public boolean hasOverlayListener(OverlayListener ol) {
		if (listeners != null) {
			for (Enumeration<OverlayListener> en = listeners.elements(); en.hasMoreElements();) {
				if (en.nextElement() == ol) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean isBaseImage() {
		return baseImage;
	}

	public boolean isOverlay() {
		return !isBaseImage();
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isLogical() {
		return logical;
	}

	public boolean isNegative() {
		return negative;
	}

	public boolean isParametric() {
		return parametric;
	}

	public void notifyListenersOfChange(boolean overlaySelected) {
		// listeners is read without a null check, so this must not be called after clear.
		for (Enumeration<OverlayListener> en = listeners.elements(); en.hasMoreElements();) {
			en.nextElement().overlayChanged(this, overlaySelected);
		}
	}

	public void removeOverlayListener(OverlayListener ol) {
		if (listeners != null) {
			listeners.remove(ol);
		}
	}

	/**
	 * Is my image binary, or not?
	 *
	 * @return boolean result.
	 */
	public boolean isBinary() {
		return volume.isBinary();
	}

	public void setAlpha(double val) {
		// Scales a 0..1 fraction to 0..255; for example, 0.5 gives round(127.5) = 128.
		lutManager.setAlpha((int) Math.round(255d * val));
	}

	public double getAlpha() {
		// Dividing by a float yields a float that is widened on return. Alpha 128 reads back as
		// about 0.502, so setAlpha and getAlpha round-trip only to steps of 1/255.
		return lutManager.getAlpha() / 255f;
	}

	public void setClusterData(ClusterRejectionData clusterData) {
		this.clusterData = clusterData;
	}

	public void setUsingTransform(boolean usingTransform) {
		volume.setUsingTransform(usingTransform);
	}

	public void setLoaded(boolean bool) {
		loaded = bool;
	}

	public void setLogical(boolean logical) {
		this.logical = logical;

		// Logical images are forced fully opaque; clearing the flag leaves alpha as it was.
		if (this.logical) {
			lutManager.setAlpha(255);
		}
	}

	public void setNegativeState(boolean bool) {
		negative = bool;
	}

	/**
	 * Obtain the origin coordinate.
	 */
	public Coordinate getOrigin() {
		return volume.getOrigin();
	}

	public void setParametricState(boolean bool) {
		parametric = bool;
	}

	public void setScreenMax(double val) {
		screenMax = val;

		// Each bound setter recomputes the ratio, while setScreenRatio overrides it only until the
		// next bound change.
		updateScreenRatio();
	}

	public void setScreenMin(double val) {
		screenMin = val;

		updateScreenRatio();
	}

	public void setScreenRatio(double val) {
		screenRatio = val;
	}

	/**
	 * Set the transform to the identity transform.
	 */
	public void setTransformToIdentity() {
		// Loads the converted identity transform without an origin, then turns transform use off.
		double[][] transform = volume.convertFromCoordinateTransform(Transform.IDENTITY.getArrayCopy(), false, false, null);
		volume.loadTransform(new Matrix(transform), 0, null);
		volume.setUsingTransform(false);
	}

	/**
	 * Set the transform to MNI.
	 */
	public void setTransformToMNI() {
		// The origin is read before loading so the new transform is built around the current
		// origin. The Talairach variant below differs only in using the inverse of MNI2TAL.
		Coordinate origin = volume.getOrigin();
		double[][] transform = volume.convertFromCoordinateTransform(Transform.MNI2TAL.getArrayCopy(), true, false, null);
		volume.loadTransform(new Matrix(transform), 1, origin);
		volume.setUsingTransform(true);
	}

	/**
	 * Set the transform to Talairach.
	 */
	public void setTransformToTalairach() {
		Coordinate origin = volume.getOrigin();
		double[][] transform = volume.convertFromCoordinateTransform(Transform.MNI2TAL.inverse().getArrayCopy(), true, false, null);
		volume.loadTransform(new Matrix(transform), 1, origin);
		volume.setUsingTransform(true);
	}

	public void setURI(URI uri) {
		this.uri = uri;
	}

	public void setViewerToClose(Object viewer) {
		viewerToClose = new WeakReference<>(viewer);
	}

	public boolean toggleHiddenState() {
		hidden = !hidden;
		return hidden;
	}

	@Override
	public String toString() {
		// After clear both lutManager and uri are null, so the empty form is printed.
		if ((lutManager != null) && (uri != null)) {
			return "ScreenVolume [ File=" + uri.toString() + " LUT=" + lutManager.toString() + " ScreenMin=" + screenMin + " ScreenMax=" + screenMax + " ]";
		} else {
			return "ScreenVolume [ ]";
		}
	}

	public final void updateScreenRatio() {
		// Equal bounds divide by zero in double arithmetic and give an infinite ratio rather than
		// an exception.
		this.screenRatio = 255d / (this.screenMax - this.screenMin);
	}

	private void notifyListenersOfRemoval() {
		if (listeners != null) {
			for (Enumeration<OverlayListener> en = listeners.elements(); en.hasMoreElements();) {
				en.nextElement().overlayRemoved(this);
			}
		}
	}

	/**
	 * These VolumeListener callbacks are all empty, so volume events leave this object's state
	 * untouched.
	 */
	@Override
	public void volumeChanged(Volume volume, boolean forceUpdate) {
	}

	@Override
	public void volumeTransformChanged(Volume volume) {
	}

	@Override
	public void volumeRangeChanged(Volume volume, Object source, boolean sameThread) {
	}

	@Override
	public void volumeTimepointChanged(Volume volume) {
	}

	@Override
	public void volumeSaved(Volume vol, boolean success, boolean reload, ProgressBar pb, Volume overlayToClear, boolean isCopy, boolean sameThread) {
	}

	@Override
	public void volumeDataLoaded(int volIndex) {
	}

	@Override
	public void volumeTransformLoaded() {
	}

	@Override
	public void volumeChanged() {
	}

	@Override
	public void volumeRevertedToSaved(boolean success) {
	}

	@Override
	public void volumeLoaded(boolean success) {
	}

	@Override
	public void volumeReloaded(boolean success) {
	}

	@Override
	public void volumeOperationCompleted(boolean success, Volume volume) {
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	public boolean passesClusterFilter(int xLoc, int yLoc, int zLoc, int xDim, int yDim) {
		// With no cluster data, while hiding, or without a contains table, every voxel passes.
		if (clusterData != null) {
			if (clusterData.hiding || (clusterData.contains == null)) {
				return true;
			}

			// Row-major linear index: x=2, y=1, z=1 in a 4 by 3 slice gives 1*12 + 1*4 + 2 = 18.
			int index = (zLoc * xDim * yDim) + (yLoc * xDim) + xLoc;

			int value = clusterData.buffer.get(index);

			// The buffer value at that voxel indexes contains, so every stored value must be below
			// the length of contains.
			return clusterData.contains[value];
		}

		return true;
	}
}
