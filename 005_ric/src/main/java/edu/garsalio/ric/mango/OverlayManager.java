/*
 * Holds the overlay ScreenVolumes for one MangoSliceViewer in a fixed array of MAX_NUM slots,
 * where the slot index is the overlay's stacking position. Adding fills the first empty slot and
 * removing compacts the later overlays downward, so these operations keep the filled slots
 * contiguous from index 0; the move methods swap an overlay with an adjacent slot. Registered
 * listeners are told of each addition and removal. It also clamps the timepoint for each overlay,
 * picks the least-used colour lookup table for a new overlay, and forwards redraw and clear
 * requests to the parent viewer.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.Volume;

import java.util.Vector;

/**
 * A class to manage the overlay data within the app
 */
public class OverlayManager {
    /**
     * Listeners are called in registration order; the list is set to null by clear().
     */
    private Vector<OverlayManagerListener> listeners;
    /**
     * Null marks an empty slot; lower indices are earlier in the stack.
     */
    private final ScreenVolume[] overlays;
    public static final int MAX_NUM = 8;
    private final MangoSliceViewer parentViewer;

    public OverlayManager(MangoSliceViewer viewer) {
        listeners = new Vector<OverlayManagerListener>();
        parentViewer = viewer;
        overlays = new ScreenVolume[OverlayManager.MAX_NUM];
    }

    /**
     * Example: with slots 0 to 2 filled, the overlay goes into slot 3. When all eight slots are
     * full, nothing happens: the overlay is not marked loaded and no listener is notified.
     */
    public void addOverlay(ScreenVolume overlay) {
        for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
            if (overlays[ctr] == null) {
                overlays[ctr] = overlay;

                // mark the overlay as loaded
                overlay.setLoaded(true);

                notifyListenersOfAddition(overlay);
                
                break;
            }
        }
    }
    
    /**
     * Update the current timepoint for the overlay volumes, clamped to each
     * overlay's range of timepoints
     *
     * @param currentTimepoint The current timepoint to be set
     */
    public void updateCurrentTimepoint(int currentTimepoint) {
        for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
            if (this.overlays[ctr] != null) {
                final int numTimepoints = this.overlays[ctr].getVolume().getNumTimepoints();

                // Clamps to each overlay's own range. Example: for an overlay with 5 timepoints, a
                // request of 7 sets 4, a request of -1 sets 0, and a request of 3 sets 3.
                if (currentTimepoint < 0) {
                    this.overlays[ctr].getVolume().setCurrentTimepoint(0);
                } else if (currentTimepoint >= numTimepoints) {
                    this.overlays[ctr].getVolume().setCurrentTimepoint(numTimepoints - 1);
                } else {
                    this.overlays[ctr].getVolume().setCurrentTimepoint(currentTimepoint);
                }
            }
        }
    }
    
    /**
     * Matches by reference and swaps with the next higher slot only if that slot is filled; it
     * does nothing if the overlay is absent, is in the last slot, or is already the top filled
     * entry.
     */
    public void moveOverlayUp(ScreenVolume overlay) {
        int index = -1;

        for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
            if (overlays[ctr] == overlay) {
                index = ctr;
            }
        }

        if ((index >= 0) && (index < (OverlayManager.MAX_NUM - 1))) {
            ScreenVolume volUpOne = overlays[index + 1];

            if (volUpOne != null) {
                overlays[index] = volUpOne;
                overlays[index + 1] = overlay;
            }
        }
    }

    /**
     * This is the mirror of moveOverlayUp, swapping with the slot below; an overlay in slot 0 or
     * not found (index -1) is left where it is.
     */
    public void moveOverlayDown(ScreenVolume overlay) {
        int index = -1;

        for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
            if (overlays[ctr] == overlay) {
                index = ctr;
            }
        }

        if (index > 0) {
            ScreenVolume volDownOne = overlays[index - 1];

            if (volDownOne != null) {
                overlays[index] = volDownOne;
                overlays[index - 1] = overlay;
            }
        }
    }

    public void hideAll() {
        for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
            if (overlays[ctr] != null) {
                overlays[ctr].setHiddenState(true);
            }
        }
    }

    public void showAll() {
        for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
            if (overlays[ctr] != null) {
                overlays[ctr].setHiddenState(false);
            }
        }
    }

    /**
     * This returns true if any overlay has a red, green or blue flag; hasNonRGBOverlay returns
     * true if any overlay has none of them. A mixed stack makes both true, and an empty stack
     * makes both false.
     */
    public boolean hasRGBOverlay() {
        for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
            if ((overlays[ctr] != null)
                    && (overlays[ctr].isRed() || overlays[ctr].isGreen() || overlays[ctr]
                            .isBlue())) {
                return true;
            }
        }

        return false;
    }

    public boolean hasNonRGBOverlay() {
        for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
            if ((overlays[ctr] != null)
                    && (!overlays[ctr].isRed() && !overlays[ctr].isGreen() && !overlays[ctr]
                            .isBlue())) {
                return true;
            }
        }

        return false;
    }

    public int getNumInStack() {
        int num = 0;

        for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
            if (overlays[ctr] != null) {
                num++;
            }
        }

        return num;
    }

    /**
     * Unlike the Volume overload, which returns -1, this returns 0 when the overlay is not found,
     * so a result of 0 alone does not prove the overlay is in slot 0.
     */
    public int getIndex(ScreenVolume overlay) {
        int index = 0;

        for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
            if (overlays[ctr] == overlay) {
                index = ctr;
            }
        }

        return index;
    }

    public int getIndex(Volume overlay) {
        int index = -1;

        for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
            if ((overlays[ctr] != null) && (overlays[ctr].getVolume() == overlay)) {
                index = ctr;
            }
        }

        return index;
    }

    /**
     * Returns null for an empty slot; an index outside 0 to MAX_NUM-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public ScreenVolume getOverlay(int index) {
        return overlays[index];
    }

    public ScreenVolume getOverlay(Volume volume) {
        for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
            if ((overlays[ctr] != null) && (overlays[ctr].getVolume() == volume)) {
                return overlays[ctr];
            }
        }

        return null;
    }

    /**
     * Expects an overlay already in the stack; it swaps it with the next higher slot when that
     * slot is filled.
     */
    public void incrementOverlay(ScreenVolume overlay) {
        int index = 0;

        for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
            if (overlays[ctr] == overlay) {
                index = ctr;
            }
        }

        if ((index < (OverlayManager.MAX_NUM - 1)) && (overlays[index + 1] != null)) {
            overlays[index] = overlays[index + 1];
            overlays[index + 1] = overlay;
        }
    }

    /**
     * Expects an overlay already in the stack; it swaps it with the slot below. No null check is
     * made, relying on the filled slots being contiguous.
     */
    public void decrementOverlay(ScreenVolume overlay) {
        int index = 0;

        for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
            if (overlays[ctr] == overlay) {
                index = ctr;
            }
        }

        if (index > 0) {
            overlays[index] = overlays[index - 1];
            overlays[index - 1] = overlay;
        }
    }

    /**
     * This clears the overlay's data and empties its slot, then closes the gap. Listeners are
     * notified even when the overlay was not in the stack, and garbage collection is then
     * requested.
     */
    public void removeOverlay(ScreenVolume overlay) {
        int index = -1;

        for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
            if (overlays[ctr] == overlay) {
                index = ctr;
            }
        }

        if (index >= 0) {
            overlays[index].clear();
            overlays[index] = null;

            // One pass is enough because there is only one gap. Example: A, B, C with B removed
            // gives A, null, C; at ctr 2, C moves down, giving A, C, null, and the new null is
            // checked on the next step.
            for (int ctr = 1; ctr < OverlayManager.MAX_NUM; ctr++) {
                if (overlays[ctr - 1] == null) {
                    overlays[ctr - 1] = overlays[ctr];
                    overlays[ctr] = null;
                }
            }
        }

        notifyListenersOfRemoval(overlay);

        System.gc();
    }

    /**
     * This returns the internal array itself, so writes by a caller change the stack directly.
     */
    public ScreenVolume[] getAllOverlays() {
        return overlays;
    }

    /**
     * This counts the overlays using each of lookup table names 3 to 7 and returns the code of the
     * least used. Ties go to the earliest in the order red, green, blue, cyan, magenta. Example:
     * red 1, green 0, blue 0, cyan 0, magenta 0 returns 4.
     */
    public int getNextLUTTypeCode() {
        int numMagentaUsed = 0, numCyanUsed = 0, numBlueUsed = 0, numGreenUsed = 0, numRedUsed = 0;

        for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
            if (overlays[ctr] != null) {
                if (overlays[ctr].lutManager.getName().equals(LookupTableManager.typeNames[3])) {
                    numRedUsed++;
                }

                if (overlays[ctr].lutManager.getName().equals(LookupTableManager.typeNames[4])) {
                    numGreenUsed++;
                }

                if (overlays[ctr].lutManager.getName().equals(LookupTableManager.typeNames[5])) {
                    numBlueUsed++;
                }

                if (overlays[ctr].lutManager.getName().equals(LookupTableManager.typeNames[6])) {
                    numCyanUsed++;
                }

                if (overlays[ctr].lutManager.getName().equals(LookupTableManager.typeNames[7])) {
                    numMagentaUsed++;
                }
            }
        }

        if ((numRedUsed <= numGreenUsed) && (numRedUsed <= numBlueUsed)
                && (numRedUsed <= numCyanUsed) && (numRedUsed <= numMagentaUsed)) {
            return 3;
        } else if ((numGreenUsed <= numRedUsed) && (numGreenUsed <= numBlueUsed)
                && (numGreenUsed <= numCyanUsed) && (numGreenUsed <= numMagentaUsed)) {
            return 4;
        } else if ((numBlueUsed <= numRedUsed) && (numBlueUsed <= numGreenUsed)
                && (numBlueUsed <= numCyanUsed) && (numBlueUsed <= numMagentaUsed)) {
            return 5;
        } else if ((numCyanUsed <= numRedUsed) && (numCyanUsed <= numGreenUsed)
                && (numCyanUsed <= numBlueUsed) && (numCyanUsed <= numMagentaUsed)) {
            return 6;
        } else if ((numMagentaUsed <= numRedUsed) && (numMagentaUsed <= numGreenUsed)
                && (numMagentaUsed <= numBlueUsed) && (numMagentaUsed <= numCyanUsed)) {
            return 7;
        } else {
            return 3;
        }
    }

    /**
     * This maps the chosen code back to its name through the same typeNames table.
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
     * This empties and drops the listener list and clears each overlay's data, but leaves the
     * overlays in their slots. Afterwards addListener and any add or remove notification would hit
     * the null list, so it must be the last call made.
     */
    public void clear() {
        listeners.clear();
        listeners = null;

        for (int ctr = 0; ctr < OverlayManager.MAX_NUM; ctr++) {
            if (overlays[ctr] != null) {
                overlays[ctr].clear();
            }
        }
    }

    public void addListener(OverlayManagerListener listener) {
        listeners.add(listener);
    }

    /**
     * Notification is synchronous and uses an index loop, so each listener runs before addOverlay
     * returns.
     */
    private void notifyListenersOfAddition(ScreenVolume vol) {
        for (int ctr = 0; ctr < listeners.size(); ctr++) {
            listeners.get(ctr).overlayAdded(vol);
        }
    }
    
    private void notifyListenersOfRemoval(ScreenVolume vol) {
        for (int ctr = 0; ctr < listeners.size(); ctr++) {
            listeners.get(ctr)
                    .overlayRemoved(vol);
        }
    }
}
