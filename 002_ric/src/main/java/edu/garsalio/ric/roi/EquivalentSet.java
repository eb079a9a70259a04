/*
 * Holds a group of equivalent integer labels as a sorted, duplicate-free vector. Merging groups
 * points the manager's setMap entry for every merged label at the surviving set.
 */
package edu.garsalio.ric.roi;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

public class EquivalentSet {
	protected final Vector<Integer> labels = new Vector<>();
	protected final Set<Integer> labelsSet = new LinkedHashSet<>();

	public Vector<Integer> getLabels() {
		return labels;
	}

	public Set<Integer> getLabelSet() {
		return labelsSet;
	}

	/**
	 * Inserts at the first position holding a larger value, keeping ascending order, and ignores a
	 * value already present.
	 */
	protected void addLabel(int val) {
		int numItems = labels.size();

		for (int ctr = 0; ctr < numItems; ctr++) {
			if (labels.get(ctr) == val) {
				return;
			} else if (labels.get(ctr) > val) {
				labels.add(ctr, val);

				return;
			}
		}

		labels.add(val);
	}

	/**
	 * labelsSet is cleared and reused to drop duplicates, then the merged labels are sorted; the
	 * other set's own lists are left unchanged.
	 */
	protected void unionSets(EquivalentSet otherSet, EquivalentSetManager man) {
		labelsSet.clear();
		labelsSet.addAll(labels);
		labelsSet.addAll(otherSet.labels);

		labels.clear();
		labels.addAll(labelsSet);
		Collections.sort(labels);

		int numItems = labels.size();

		for (int ctr = 0; ctr < numItems; ctr++) {
			man.setMap.set(labels.get(ctr), this);
		}
	}
}
