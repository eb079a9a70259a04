package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.Coordinate;

/**
 * Stores an array of syncing viewers.
 * 
 */
public class ViewerSyncer {
	/**
	 * Fixed slots, with null marking a free one. addViewer does nothing when all MAX_NUM slots are
	 * taken.
	 */
	private OrthogonalViewer[] viewers = new OrthogonalViewer[MAX_NUM];

	public static final int MAX_NUM = 8;

	public ViewerSyncer() {
	}

	/**
	 * Add a viewer to the syncer
	 */
	public void addViewer(OrthogonalViewer viewer) {
		for (int ctr = 0; ctr < MAX_NUM; ctr++) {
			if (viewers[ctr] == null) {
				viewers[ctr] = viewer;
				break;
			}
		}
	}

	/** Removes a viewer from syncer */
	public void removeViewer(OrthogonalViewer viewer) {
		for (int ctr = 0; ctr < MAX_NUM; ctr++) {
			if (viewers[ctr] == viewer) {
				viewers[ctr] = null;
			}
		}
	}

	/**
	 * Called by viewers whose coordinates change. Causes the other synced
	 * viewers to change as well.
	 */
	public void sync(OrthogonalViewer viewer, Coordinate coor, int labelType) {
		// The calling viewer is skipped. The others take its coordinate and main slice direction.
		for (int ctr = 0; ctr < MAX_NUM; ctr++) {
			if (viewers[ctr] != null && viewers[ctr] != viewer) {
				viewers[ctr].setCurrentCoordinate(coor, labelType);
				viewers[ctr].setMainSliceDirection(viewer
						.getMainSliceDirection());
			}
		}
	}
}
