package edu.garsalio.ric.utilities.multiThumbSlider;

import javax.swing.JSlider;

/**
 * A horizontal slider with several thumbs on one track, painted and moved by BasicMThumbSliderUI.
 * Each thumb has its own value and limits. The first and the last thumb are the ends of a window,
 * and the thumbs between them are kept evenly spread inside it, so with three thumbs the middle one
 * sits at (last - first) / 2 + first. Dragging an end thumb moves that end (it cannot pass the other
 * end); dragging an inner thumb moves the whole window. While a thumb is dragged the user is told
 * updateLUTInfo(false) at each change, and updateLUTInfo(true) when the thumb is let go.
 */
public class MThumbSlider extends JSlider {
	private static final long serialVersionUID = 1L;

	private final int[] values;
	private final int[] mins;
	private final int[] maxs;
	private MThumbSliderUser user;
	private boolean thumbsShown = true;

	/**
	 * The arrays hold at least n entries, one for each thumb in track order.
	 */
	public MThumbSlider(int n, int[] mins, int[] maxs, int[] values, MThumbSliderUser user) {
		super(HORIZONTAL, lowest(mins, n), highest(maxs, n), values[0]);
		this.mins = new int[n];
		this.maxs = new int[n];
		this.values = new int[n];
		System.arraycopy(mins, 0, this.mins, 0, n);
		System.arraycopy(maxs, 0, this.maxs, 0, n);
		this.user = user;
		for (int ctr = 0; ctr < n; ctr++) {
			setValueAt(values[ctr], ctr);
		}
	}

	public int getValueAt(int index) {
		return values[index];
	}

	/**
	 * Sets one thumb, within its limits, and nothing else: the other thumbs stay, the user is not
	 * told, and the thumb is drawn at its new place after updateThumbLocations.
	 */
	public void setValueAt(int value, int index) {
		values[index] = Math.max(mins[index], Math.min(maxs[index], value));
	}

	/**
	 * Moves the thumbs on the screen to the values set with setValueAt.
	 */
	public void updateThumbLocations() {
		if (getUI() instanceof BasicMThumbSliderUI) {
			((BasicMThumbSliderUI) getUI()).calculateThumbLocation();
		}
	}

	/**
	 * With showThumbs false the thumbs are hidden and cannot be dragged, and only the track shows.
	 */
	public void setEnabled(boolean enabled, boolean showThumbs) {
		thumbsShown = showThumbs;
		setEnabled(enabled);
		repaint();
	}

	/**
	 * Lets go of the user, which is told nothing more.
	 */
	public void clear() {
		user = null;
	}

	int getThumbCount() {
		return values.length;
	}

	boolean areThumbsShown() {
		return thumbsShown;
	}

	/**
	 * A drag of thumb index to value, as the class comment describes; the user is told only when a
	 * value changed.
	 */
	void moveThumb(int index, int value) {
		int last = values.length - 1;
		int oldFirst = values[0];
		int oldLast = values[last];

		if (last == 0) {
			values[0] = Math.max(mins[0], Math.min(maxs[0], value));
		} else if (index == 0) {
			values[0] = Math.max(mins[0], Math.min(Math.min(maxs[0], values[last]), value));
		} else if (index == last) {
			values[last] = Math.max(Math.max(mins[last], values[0]), Math.min(maxs[last], value));
		} else {
			int shift = value - values[index];
			shift = Math.max(shift, Math.max(mins[0] - values[0], mins[last] - values[last]));
			shift = Math.min(shift, Math.min(maxs[0] - values[0], maxs[last] - values[last]));
			values[0] += shift;
			values[last] += shift;
		}

		for (int ctr = 1; ctr < last; ctr++) {
			setValueAt(values[0] + ((values[last] - values[0]) * ctr) / last, ctr);
		}

		if ((values[0] != oldFirst || values[last] != oldLast) && user != null) {
			user.updateLUTInfo(false);
		}
	}

	/**
	 * The end of a drag.
	 */
	void thumbReleased() {
		if (user != null) {
			user.updateLUTInfo(true);
		}
	}

	private static int lowest(int[] array, int n) {
		int lowest = array[0];
		for (int ctr = 1; ctr < n; ctr++) {
			lowest = Math.min(lowest, array[ctr]);
		}
		return lowest;
	}

	private static int highest(int[] array, int n) {
		int highest = array[0];
		for (int ctr = 1; ctr < n; ctr++) {
			highest = Math.max(highest, array[ctr]);
		}
		return highest;
	}
}
