package edu.garsalio.ric.roi;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Represents one set of equivalent labels from a label map.
 */
public class EquivalentSet {

    /**
     * Used to remove duplicate labels when merging sets.
     */
    private Set<Integer> labelsSet = new LinkedHashSet<Integer>();

    /** The set of labels that are equivalent in this set. */
    protected Vector<Integer> labels = new Vector<Integer>();

    /**
     * Given a set as an argument, that set's labels are added to this set's labels,
     * and references in the global map are updated so they all (labels from both sets) reference this set.
     */
    public void unionSets(EquivalentSet otherSet, EquivalentSetManager man) {

        // labelsSet is scratch space reused on each call and drops labels held by both sets. The
        // sort restores the ascending order addLabel relies on.
        labelsSet.clear();
        labelsSet.addAll(labels);
        labelsSet.addAll(otherSet.labels);
        labels.clear();
        labels.addAll(labelsSet);

        Collections.sort(labels);

        int numItems = labels.size();
        for (int ctr = 0; ctr < numItems; ++ctr) {
            // Every merged label now maps to this set, so otherSet is no longer reachable through
            // setMap; its own list is left as it was. Each label must be below setMap.size().
            man.setMap.set(labels.get(ctr), this);
        }

    }

    /**
     * Adds a label to the list of labels for this set. This function maintains numerically
     * ascending order and will not add a duplicate label.
     *
     * @param val The label to insert.
     */
    public void addLabel(int val) {
        // The list stays ascending and free of duplicates. Example: [2, 5, 9] plus 6 gives [2, 5,
        // 6, 9]; adding 5 changes nothing.
        int numItems = labels.size();
        for (int ctr = 0; ctr < numItems; ++ctr) {
            if (labels.get(ctr) == val) {
                // already have the val, return
                return;
            }
            if (labels.get(ctr) > val) {
                // insert at correct spot (before item greater than)
                labels.add(ctr, val);
                return;
            }
        }
        // if gets to here, doesn't contain, thus append it as the largest number yet
        labels.add(val);
    }
}
