package edu.garsalio.ric.roi;

import java.util.Vector;

/**
 * Manages an entire label map. This ensures that when labels get unioned that they all point
 * to the same EquivalentSet instance.
 */
public class EquivalentSetManager {

    /** All distinct sets of equivalent labels. */
    protected Vector<EquivalentSet> allSets = new Vector<EquivalentSet>();

    /**
     * Maps every label (by index) to its set.
     */
    protected Vector<EquivalentSet> setMap = new Vector<EquivalentSet>();

    /**
     * Adds the first label and creates the associated set entry.
     *
     * @param val The integer label.
     */
    public void addStartVal(int val) {
        //create new set
        EquivalentSet set = new EquivalentSet();
        //add the initial label
        set.labels.add(val);
        allSets.add(set);
        //initial setmap insertion: label/EquivalentSet pair
        setMap.add(null);
        // Two entries are appended and then index val is set, so on an empty map val must be 0 or
        // 1. For val 1 the map becomes [null, set].
        setMap.add(null);
        setMap.set(val, set);
    }

    /**
     * Appends an empty mapping for a new label.
     */
    public void incrementSetMap() {
        // Call this once for each new label before addPair or getSeedSet uses it as an index;
        // Vector get and set throw for an index at or past the size.
        setMap.add(null);
    }

    /**
     * Adds a mapping of one label to another. There are several possibilities:
     * 1) neither label is in any set
     * 2) either label is in a set but not both
     * 3) they are already in different sets and must be combined
     * 4) they are already in the same set, in which case nothing happens
     *
     * @param currLabel The label currently stored for the voxel in question.
     * @param label     The label of one of the neighbors of the current voxel.
     */
    public void addPair(int currLabel, int label) {

        // Both labels index setMap directly, so each must be below setMap.size().
        EquivalentSet currSet = setMap.get(currLabel);
        EquivalentSet fgSet = setMap.get(label);

        if (currSet == null || fgSet == null) { // one of the sets doesn't have a label
            if (currSet != null) { // currSet exists
                currSet.addLabel(label);
                setMap.set(label, currSet);
            }
            else if (fgSet != null) { // fgSet exists
                fgSet.addLabel(currLabel);
                setMap.set(currLabel, fgSet);
            }
            else { // neither set has a value
                EquivalentSet newSet = new EquivalentSet();
                // Labels go in ascending order to keep the sorted order that addLabel and
                // unionSets maintain.
                if (currLabel < label) {
                    newSet.labels.add(currLabel);
                    newSet.labels.add(label);
                }
                else {
                    newSet.labels.add(label);
                    newSet.labels.add(currLabel);
                }
                setMap.set(currLabel, newSet);
                setMap.set(label, newSet);
                allSets.add(newSet);
            }
        }
        else {

            // if the sets aren't the same then they need to create a union
            if (currSet != fgSet) {

                // merge the second set into the first
                currSet.unionSets(fgSet, this);
                // remove the old set
                int index = -1;
                // The search is by identity. unionSets has already remapped fgSet's labels to
                // currSet, so after removal allSets holds one entry per distinct set.
                int numItems = allSets.size();
                for (int ctr = 0; ctr < numItems; ++ctr) {
                    if (allSets.get(ctr) == fgSet) {
                        index = ctr;
                        break;
                    }
                }

                fgSet = null;

                if (index != -1) {
                    allSets.remove(index);
                }
            }
        }

    }

    /**
     * Gets the EquivalentSet of a particular label.
     *
     * @param seed The label.
     * @return The EquivalentSet with which the seed is associated.
     */
    public EquivalentSet getSeedSet(int seed) {
        // Null for a label that was never started or paired.
        return setMap.get(seed);
    }
}
