package edu.garsalio.ric.mango.viewersurface.screen;

/** Holds an overlay, its surface overlay and related settings.
 *
 */
public class LogicalOverlay {
	// Is this overlay positive or negative?
	private boolean isNegative;
	/**
	 * Stored and returned as given; nothing here checks its range.
	 */
	private float minDynamic;
	/**
	 * Typed Object, so any overlay type can be held, and callers must cast it back.
	 */
	private Object overlay;
	/**
	 * Kept alongside the overlay; the two setters do not check each other.
	 */
	private SurfaceOverlay surfaceOverlay;

	/** Returns if this is a negative or positive overlay.
	 *
	 * @return true for a negative overlay, otherwise false for a positive
	 *         overlay.
	 */
	public boolean isNegative() {
		return isNegative;
	}

	/** Set if this is a negative or positive overlay.
	 *
	 * @param isNegative True for a negative overlay, otherwise false for a
	 *            positive overlay.
	 */
	public void setNegative(boolean isNegative) {
		this.isNegative = isNegative;
	}

	public float getMinDynamic() {
		return minDynamic;
	}

	public void setMinDynamic(float minDynamic) {
		this.minDynamic = minDynamic;
	}

	public Object getOverlay() {
		return overlay;
	}

	public void setOverlay(Object overlay) {
		this.overlay = overlay;
	}

	public SurfaceOverlay getSurfaceOverlay() {
		return surfaceOverlay;
	}

	public void setSurfaceOverlay(SurfaceOverlay surfaceOverlay) {
		this.surfaceOverlay = surfaceOverlay;
	}
}
