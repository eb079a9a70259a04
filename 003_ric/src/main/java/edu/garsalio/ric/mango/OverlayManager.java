/*
 * Keeps up to MAX_NUM overlays for one slice viewer in a fixed array, with filled slots packed
 * from index 0. A higher index counts as further up the stack. addOverlay fills the first empty
 * slot, marks the overlay loaded and notifies listeners. removeOverlay clears the overlay, closes
 * the gap and notifies listeners. The reordering methods swap neighbouring slots, while the
 * timepoint, hide and show calls apply to every held overlay. getNextLUTTypeCode counts the colour
 * tables in use to suggest the least-used one.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.Volume;

import java.util.Vector;

public class OverlayManager {
	// holds the overlays associated with a viewer, which
	// can be viewed at the same time
	private MangoSliceViewer parentViewer;
	/**
	 * Null marks an empty slot; add and remove keep the filled slots contiguous from index 0.
	 */
	private ScreenVolume overlays[];

	public final static int MAX_NUM = 8;
	private Vector<OverlayManagerListener> listeners = new Vector<OverlayManagerListener>();

	public OverlayManager(MangoSliceViewer aViewer) {
		parentViewer = aViewer;
		overlays = new ScreenVolume[MAX_NUM];
	}

	public void addOverlay(ScreenVolume overlay) {
		// When all MAX_NUM slots are full, the overlay is not stored or marked loaded, and no
		// listener is notified.
		for(int ctr=0; ctr<MAX_NUM; ++ctr) {
			if(overlays[ctr]==null) {
				overlays[ctr] = overlay;
				overlay.setLoaded(true);
				notifyListenersOfAddition();
				break;
			}
		}
	}

	/**
	 * Clamps the requested timepoint into each overlay's own range. For a volume with 3
	 * timepoints, a request of 5 shows timepoint 2 and a request of -1 shows 0.
	 */
	public void updateCurrentTimepoint(int currentTimepoint) {
		//make sure that the overlays can handle the current index
		for(int ctr=0; ctr<MAX_NUM; ++ctr) {
			if(overlays[ctr]!=null) {
				int numTimepoints = overlays[ctr].getVolume().getNumTimepoints();
				if(currentTimepoint<0) {
					overlays[ctr].getVolume().setCurrentTimepoint(0);
				}
				else if(currentTimepoint>=numTimepoints) {
					overlays[ctr].getVolume().setCurrentTimepoint(numTimepoints-1);
				}
				else overlays[ctr].getVolume().setCurrentTimepoint(currentTimepoint);
			}
		}
	}

	/**
	 * Swaps the overlay with the slot above it. Nothing changes if the overlay is absent, in the
	 * last slot, or has an empty slot above it.
	 */
	public void moveOverlayUp(ScreenVolume overlay) {
		int index=-1;
		for(int ctr=0; ctr<MAX_NUM; ++ctr) {
			if(overlays[ctr]==overlay) {
				index = ctr;
			}
		}
		if(index>=0 && index<MAX_NUM-1) {
			ScreenVolume volUpOne = overlays[index+1];
			//only move up if there's a volume up one, otherwise we're already at the top
			if(volUpOne!=null) {
				overlays[index] = volUpOne;
				overlays[index+1] = overlay;
			}
		}
	}

	/**
	 * Swaps the overlay with the slot below it. Nothing changes if the overlay is absent or
	 * already in slot 0.
	 */
	public void moveOverlayDown(ScreenVolume overlay) {
		int index=-1;
		for(int ctr=0; ctr<MAX_NUM; ++ctr) {
			if(overlays[ctr]==overlay) {
				index = ctr;
			}
		}
		if(index>0) {
			ScreenVolume volDownOne = overlays[index-1];
			if(volDownOne!=null) {
				overlays[index] = volDownOne;
				overlays[index-1] = overlay;
			}
		}
	}

	public void hideAll() {
		for(int ctr=0; ctr<MAX_NUM; ++ctr) {
			if(overlays[ctr]!=null) {
				overlays[ctr].setHiddenState(true);
			}
		}
	}

	public void showAll() {
		for(int ctr=0; ctr<MAX_NUM; ++ctr) {
			if(overlays[ctr]!=null) {
				overlays[ctr].setHiddenState(false);
			}
		}
	}

	/**
	 * This and hasNonRGBOverlay can both be true when the stack mixes overlays with and without a
	 * red, green or blue flag.
	 */
	public boolean hasRGBOverlay() {
		for(int ctr=0; ctr<MAX_NUM; ++ctr) {
			if(overlays[ctr]!=null && (overlays[ctr].isRed() || overlays[ctr].isGreen() || overlays[ctr].isBlue())) {
				return true;
			}
		}
		return false;
	}

	public boolean hasNonRGBOverlay() {
		for(int ctr=0; ctr<MAX_NUM; ++ctr) {
			if(overlays[ctr]!=null && (!overlays[ctr].isRed() && !overlays[ctr].isGreen() && !overlays[ctr].isBlue())) {
				return true;
			}
		}
		return false;
	}

	public int getNumInStack() {
		int num=0;
		for(int ctr=0; ctr<MAX_NUM; ++ctr) {
			if(overlays[ctr]!=null) {
				++num;
			}
		}
		return num;
	}

	/**
	 * An overlay that is not held also yields 0, the same as one in slot 0.
	 */
	public int getIndex(ScreenVolume overlay) {
		int index=0;
		for(int ctr=0; ctr<MAX_NUM; ++ctr) {
			if(overlays[ctr]==overlay) {
				index = ctr;
			}
		}
		return index;
	}

	/**
	 * index must lie in 0..MAX_NUM-1, or an ArrayIndexOutOfBoundsException is thrown; empty slots
	 * return null.
	 */
	public ScreenVolume getOverlay(int index) {
		return overlays[index];
	}

	/**
	 * Matches by volume identity and returns the first match.
	 */
	public ScreenVolume getOverlay(Volume volume) {
		for(int ctr=0; ctr<MAX_NUM; ++ctr) {
			if(overlays[ctr]!=null && overlays[ctr].getVolume()==volume) {
				return overlays[ctr];
			}
		}
		return null;
	}

	/**
	 * Unlike moveOverlayUp this swaps without checks, so the caller must ensure the overlay is
	 * held and not in the last slot. An overlay that is not held is treated as slot 0.
	 */
	public void incrementOverlay(ScreenVolume overlay) {
		int index=0;
		for(int ctr=0; ctr<MAX_NUM; ++ctr) {
			if(overlays[ctr]==overlay) {
				index = ctr;
			}
		}
		overlays[index] = overlays[index+1];
		overlays[index+1] = overlay;
	}

	/**
	 * The caller must ensure the overlay is held and not in slot 0, since index-1 is read without
	 * a check. An overlay that is not held also resolves to index 0.
	 */
	public void decrementOverlay(ScreenVolume overlay) {
		int index=0;
		for(int ctr=0; ctr<MAX_NUM; ++ctr) {
			if(overlays[ctr]==overlay) {
				index = ctr;
			}
		}
		overlays[index] = overlays[index-1];
		overlays[index-1] = overlay;
	}

	public void removeOverlay(ScreenVolume overlay) {
		int index=-1;
		for(int ctr=0; ctr<MAX_NUM; ++ctr) {
			if(overlays[ctr]==overlay) {
				index = ctr;
			}
		}
		if(index>=0) {
			overlays[index].clear();
			overlays[index] = null;

			//release this volume from its previous slot by rearranging the volumes
			for(int ctr=1; ctr<MAX_NUM; ++ctr) {
				if(overlays[ctr-1]==null) {
					overlays[ctr-1] = overlays[ctr];
					overlays[ctr] = null;
				}
			}
		}
		// Listeners are notified even when the overlay was not found.
		notifyListenersOfRemoval();
		System.gc();
	}

	/**
	 * Returns the internal array itself, so a caller's writes change this manager's stack.
	 */
	public ScreenVolume[] getAllOverlays() {
		return overlays;
	}

	/**
	 * Counts the overlays whose table name equals each of typeNames entries 3 to 7, then returns
	 * the first code whose count is at most every other count. Ties go to the lower code. With one
	 * red and one green in use and nothing else, red and green fail against blue's 0, so 5 is
	 * returned.
	 */
	public int getNextLUTTypeCode() {
		int numMagentaUsed=0, numCyanUsed=0, numBlueUsed=0, numGreenUsed=0, numRedUsed=0;

		//calculate the types of LUTs that are already in use
		for(int ctr=0; ctr<MAX_NUM; ++ctr) {
			if(overlays[ctr]!=null) {
				if(overlays[ctr].lutManager.getName().equals(LookupTableManager.typeNames[3]))
					++numRedUsed;
				if(overlays[ctr].lutManager.getName().equals(LookupTableManager.typeNames[4]))
					++numGreenUsed;
				if(overlays[ctr].lutManager.getName().equals(LookupTableManager.typeNames[5]))
					++numBlueUsed;
				if(overlays[ctr].lutManager.getName().equals(LookupTableManager.typeNames[6]))
					++numCyanUsed;
				if(overlays[ctr].lutManager.getName().equals(LookupTableManager.typeNames[7]))
					++numMagentaUsed;
			}
		}

		//pick the least used colour
		if(numRedUsed<=numGreenUsed && numRedUsed<=numBlueUsed  && numRedUsed<=numCyanUsed   && numRedUsed<=numMagentaUsed   )
			return 3;
		if(numGreenUsed<=numRedUsed  && numGreenUsed<=numBlueUsed  && numGreenUsed<=numCyanUsed  && numGreenUsed<=numMagentaUsed  )
			return 4;
		if(numBlueUsed<=numRedUsed   && numBlueUsed<=numGreenUsed  && numBlueUsed<=numCyanUsed   && numBlueUsed<=numMagentaUsed   )
			return 5;
		if(numCyanUsed<=numRedUsed   && numCyanUsed<=numGreenUsed  && numCyanUsed<=numBlueUsed   && numCyanUsed<=numMagentaUsed   )
			return 6;
		if(numMagentaUsed<=numRedUsed&& numMagentaUsed<=numGreenUsed && numMagentaUsed<=numBlueUsed&& numMagentaUsed<=numCyanUsed)
			return 7;

		return 3;
	}

	/**
	 * OverlayDialogPanel uses this name to preselect its colour box.
	 */
	public String getNextLUTType() {
		int code = getNextLUTTypeCode();
		return LookupTableManager.typeNames[code];
	}

	public void updateViewer() {
		parentViewer.updateScreenSlices();
	}
	
	public void clearOverlayData() {
		parentViewer.clearOverlayData();
	}
	
	/**
	 * After this the manager must not be reused. listeners is null, so adding a listener or adding
	 * or removing an overlay would throw a NullPointerException. The cleared overlays stay in the
	 * array.
	 */
	public void clear() {
		listeners.clear();
		listeners = null;
		
		for(int ctr=0; ctr<MAX_NUM; ++ctr) {
			if(overlays[ctr]!=null) {
				overlays[ctr].clear();
			}
		}
		
	}

	public void addListener(OverlayManagerListener oml) {
		listeners.add(oml);
	}

	/**
	 * Listeners are called in the order they were added.
	 */
	private void notifyListenersOfAddition() {
		for(int ctr=0; ctr<listeners.size(); ++ctr) {
			((OverlayManagerListener) listeners.get(ctr)).overlayAdded();
		}
	}

	private void notifyListenersOfRemoval() {
		for(int ctr=0; ctr<listeners.size(); ++ctr) {
			((OverlayManagerListener) listeners.get(ctr)).overlayRemoved();
		}
	}
}
