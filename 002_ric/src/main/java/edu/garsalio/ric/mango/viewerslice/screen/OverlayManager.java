/*
 * Keeps up to MAX_NUM (8) ScreenVolume overlays in fixed slots, and each slot index is that
 * overlay's position. addOverlay fills the first empty slot and removeOverlay clears and compacts.
 * The move methods and setOverlayIndex reorder, so occupied slots stay packed from index 0.
 * Additions and removals are announced to OverlayManagerListeners held through weak references.
 * clear() discards the listener list and clears every overlay, so it must be the last call on the
 * manager.
 */
package edu.garsalio.ric.mango.viewerslice.screen;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ScreenImage;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.volume.Volume;

import java.lang.ref.WeakReference;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;

public class OverlayManager {
	/**
	 * Weak references let a listener that nothing else holds be collected; notification then skips
	 * it.
	 */
	private Vector<WeakReference<OverlayManagerListener>> listeners = new Vector<>();
	/**
	 * The mutating methods keep non-null entries packed from index 0.
	 */
	private final ScreenVolume[] overlays = new ScreenVolume[MAX_NUM];

	public static final int MAX_NUM = 8;

	public OverlayManager() {
		super();
	}

	public void addListener(OverlayManagerListener oml) {
		listeners.add(new WeakReference<OverlayManagerListener>(oml));
	}

	public void removeListener(OverlayManagerListener searchOml) {
		WeakReference<OverlayManagerListener> foundRef = null;

		for (int ctr = 0; ctr < listeners.size(); ctr++) {
			WeakReference<OverlayManagerListener> ref = listeners.get(ctr);
			OverlayManagerListener oml = ref.get();

			if (oml == searchOml) {
				foundRef = ref;
				break;
			}
		}

		// Matches by identity. When nothing matches, foundRef stays null and Vector.remove(null)
		// removes nothing, since only non-null references are ever added.
		listeners.remove(foundRef);
	}

	public void addOverlay(ScreenVolume overlay) {
		for (int ctr = 0; ctr < MAX_NUM; ctr++) {
			// When all MAX_NUM slots are full, the overlay is dropped silently, is not marked
			// loaded, and no listener hears of it.
			if (overlays[ctr] == null) {
				overlays[ctr] = overlay;
				overlay.setLoaded(true);
				notifyListenersOfAddition(overlay);
				break;
			}
		}
	}

	/**
	 * The listener list is emptied and set to null, and then each overlay is cleared; the slots
	 * themselves keep their references.
	 */
	public void clear() {
		listeners.clear();

		listeners = null;

		for (int ctr = 0; ctr < MAX_NUM; ctr++) {
			if (overlays[ctr] != null) {
				overlays[ctr].clear();
			}
		}
	}

	/**
	 * Returns the live slot array, not a copy, so writes through it bypass packing and listener
	 * notification.
	 */
	public ScreenVolume[] getAllOverlays() {
		return overlays;
	}

	public int getIndex(ScreenVolume overlay) {
		int index = -1;

		// There is no break, so the last matching slot wins; a null argument matches empty slots
		// and yields the last free index.
		for (int ctr = 0; ctr < MAX_NUM; ctr++) {
			if (overlays[ctr] == overlay) {
				index = ctr;
			}
		}

		return index;
	}

	public int getIndex(Volume overlay) {
		int index = -1;

		for (int ctr = 0; ctr < MAX_NUM; ctr++) {
			if ((overlays[ctr] != null) && (overlays[ctr].getVolume() == overlay)) {
				index = ctr;
			}
		}

		return index;
	}

	public String getNextLUTType() {
		int numMagentaUsed = 0, numCyanUsed = 0, numBlueUsed = 0, numGreenUsed = 0, numRedUsed = 0;

		// Count LUT usage across overlays.
		for (int ctr = 0; ctr < MAX_NUM; ctr++) {
			if (overlays[ctr] != null) {
				// An overlay counts toward a colour if its LUT name equals either the configured
				// table or the fixed colour name.
				if (overlays[ctr].lutManager.getName().equals(Mango.getInstance().getOverlayColorTable1()) || overlays[ctr].lutManager.getName().equals("Red")) {
					numRedUsed++;
				}

				if (overlays[ctr].lutManager.getName().equals(Mango.getInstance().getOverlayColorTable2()) || overlays[ctr].lutManager.getName().equals("Green")) {
					numGreenUsed++;
				}

				if (overlays[ctr].lutManager.getName().equals(Mango.getInstance().getOverlayColorTable3()) || overlays[ctr].lutManager.getName().equals("Blue")) {
					numBlueUsed++;
				}
			}
		}

		// The cyan and magenta counters are never incremented and stay 0, so a colour is picked
		// only when its own count is 0, trying red, then green, then blue. For example, one
		// overlay on table 1 gives red=1 and green=0, so table 2 is returned. When all three are
		// in use, the method falls through to table 1.
		if ((numRedUsed <= numGreenUsed) && (numRedUsed <= numBlueUsed) && (numRedUsed <= numCyanUsed) && (numRedUsed <= numMagentaUsed)) {
			return Mango.getInstance().getOverlayColorTable1();
		} else if ((numGreenUsed <= numRedUsed) && (numGreenUsed <= numBlueUsed) && (numGreenUsed <= numCyanUsed) && (numGreenUsed <= numMagentaUsed)) {
			return Mango.getInstance().getOverlayColorTable2();
		} else if ((numBlueUsed <= numRedUsed) && (numBlueUsed <= numGreenUsed) && (numBlueUsed <= numCyanUsed) && (numBlueUsed <= numMagentaUsed)) {
			return Mango.getInstance().getOverlayColorTable3();
		}

		return Mango.getInstance().getOverlayColorTable1();
	}

	public int getNumInStack() {
		int num = 0;

		for (int ctr = 0; ctr < MAX_NUM; ctr++) {
			if (overlays[ctr] != null) {
				num++;
			}
		}

		return num;
	}

	/**
	 * The index must be 0 to MAX_NUM-1 or the array access throws; an empty slot gives null.
	 */
	public ScreenVolume getOverlay(int index) {
		return overlays[index];
	}

	public ScreenVolume getOverlay(Volume volume) {
		for (int ctr = 0; ctr < MAX_NUM; ctr++) {
			if ((overlays[ctr] != null) && (overlays[ctr].getVolume() == volume)) {
				return overlays[ctr];
			}
		}

		return null;
	}

	/**
	 * Copies the occupied slots, in index order, into a new Vector.
	 */
	public Vector<ScreenImage> getScreenImages() {
		Vector<ScreenImage> vec = new Vector<>();

		for (ScreenVolume overlay : overlays) {
			if (overlay != null) {
				vec.add(overlay);
			}
		}

		return vec;
	}

	public void hideAll() {
		for (int ctr = 0; ctr < MAX_NUM; ctr++) {
			if (overlays[ctr] != null) {
				overlays[ctr].setHidden(true);
			}
		}
	}

	public void moveOverlayDown(ScreenVolume overlay) {
		int index = -1;

		for (int ctr = 0; ctr < MAX_NUM; ctr++) {
			if (overlays[ctr] == overlay) {
				index = ctr;
			}
		}

		// Slot 0 cannot move down, and a missing overlay leaves index at -1, so both are no-ops.
		// The swap also needs the slot below to be occupied.
		if (index > 0) {
			ScreenVolume volDownOne = overlays[index - 1];

			if (volDownOne != null) {
				overlays[index] = volDownOne;
				overlays[index - 1] = overlay;
			}
		}
	}

	public void setOverlayIndex(ScreenVolume overlay, int indexNew) {
		int index = -1;

		for (int ctr = 0; ctr < MAX_NUM; ctr++) {
			if (overlays[ctr] == overlay) {
				index = ctr;
			}
		}

		// ArrayUtils.remove returns a new seven-element array without the overlay, and it throws
		// when index is -1 because the overlay is absent. ArrayUtils.add then inserts the overlay
		// at indexNew, which must be 0 to 7, giving eight elements again.
		ScreenVolume[] arrayRemoved = ArrayUtils.remove(overlays, index);
		ScreenVolume[] arrayInserted = ArrayUtils.add(arrayRemoved, indexNew, overlay);

		int index2 = 0;

		// Repacks non-null entries from slot 0, so an insertion past the last overlay lands right
		// after it. With [A,B,C,empty...], moving C to 6 gives [A,B,empty x4,C,empty], which
		// compacts to [A,B,C].
		for (int ctr = 0; ctr < MAX_NUM; ctr++) {
			if (arrayInserted[ctr] != null) {
				overlays[index2++] = arrayInserted[ctr];
			}
		}

		// Empties the tail that the compaction leaves behind.
		for (int ctr = index2; ctr < MAX_NUM; ctr++) {
			overlays[ctr] = null;
		}
	}

	public void moveOverlayUp(ScreenVolume overlay) {
		int index = -1;

		for (int ctr = 0; ctr < MAX_NUM; ctr++) {
			if (overlays[ctr] == overlay) {
				index = ctr;
			}
		}

		// The top slot has no neighbour above, and an absent overlay gives -1. The swap needs the
		// next slot occupied, so an overlay never moves into empty space.
		if ((index >= 0) && (index < (MAX_NUM - 1))) {
			ScreenVolume volUpOne = overlays[index + 1];

			if (volUpOne != null) {
				overlays[index] = volUpOne;
				overlays[index + 1] = overlay;
			}
		}
	}

	/**
	 * Listeners are told of the removal even when the overlay is in no slot. Clearing happens
	 * before notification, so listeners receive an already-cleared overlay.
	 */
	public void removeOverlay(ScreenVolume overlay) {
		int index = -1;

		// Find the index of the overlay.
		for (int ctr = 0; ctr < MAX_NUM; ctr++) {
			if (overlays[ctr] == overlay) {
				index = ctr;
			}
		}

		// De-allocate resources associated with the overlay.
		if (index >= 0) {
			overlays[index].clear();
			overlays[index] = null;

			// Reorder the overlays
			for (int ctr = 1; ctr < MAX_NUM; ctr++) {
				if (overlays[ctr - 1] == null) {
					overlays[ctr - 1] = overlays[ctr];
					overlays[ctr] = null;
				}
			}
		}

		// Notify listeners of removal.
		notifyListenersOfRemoval(overlay);

		JVMUtilities.clearGarbage();
	}

	public void showAll() {
		for (int ctr = 0; ctr < MAX_NUM; ctr++) {
			if (overlays[ctr] != null) {
				overlays[ctr].setHidden(false);
			}
		}
	}

	/**
	 * Entries whose referent has been collected are skipped but stay in the list.
	 */
	private void notifyListenersOfAddition(ScreenVolume vol) {
		for (int ctr = 0; ctr < listeners.size(); ctr++) {
			WeakReference<OverlayManagerListener> ref = listeners.get(ctr);
			OverlayManagerListener oml = ref.get();

			if (oml != null) {
				oml.overlayAdded(vol);
			}
		}
	}

	private void notifyListenersOfRemoval(ScreenVolume vol) {
		for (int ctr = 0; ctr < listeners.size(); ctr++) {
			WeakReference<OverlayManagerListener> ref = listeners.get(ctr);
			OverlayManagerListener oml = ref.get();

			if (oml != null) {
				oml.overlayRemoved(vol);
			}
		}
	}
}
