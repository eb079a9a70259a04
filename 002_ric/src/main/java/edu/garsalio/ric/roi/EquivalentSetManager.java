package edu.garsalio.ric.roi;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

/**
 * A utility class to keep track of which label values are equivalent.
 * <p>
 * Uses a simple Union-Find approach.
 */
public class EquivalentSetManager
{
    /** Keep track of all equivalent sets. */
    protected Vector<EquivalentSet> allSets = new Vector<EquivalentSet>();
    
    /**
     * Index [0:max_label]. Get the set for a given label. null if haven't seen one yet.
     */
    protected Vector<EquivalentSet> setMap = new Vector<EquivalentSet>();
    
    /** Count number of pixels in each label. Null if not counting. */
    protected Vector<Integer> counts;
    
    /** Empty constructor. Don't want to count the number of elements in each set. */
    public EquivalentSetManager()
    {
        this(false);
    }
    
    /**
     * Constructor.
     * @param doCounts Set to true to keep track of the number of elements in each label.
     */
    public EquivalentSetManager(boolean doCounts)
    {
        if(doCounts)
            counts = new Vector<Integer>();
    }
    
    /**
     * Make the two labels equivalent.
     * @param parsedStart The first label.
     * @param parsedEnd The second label to check.
     */
    public void addPair(int parsedStart, int parsedEnd)
    {
        EquivalentSet startSet = setMap.get(parsedStart);
        EquivalentSet endSet = setMap.get(parsedEnd);
        
        if( (startSet == null) || (endSet == null) )
        {
            if(startSet != null)
            {
                //Just assign the end position
                startSet.addLabel(parsedEnd);
                setMap.set(parsedEnd, startSet);
            }
            else if(endSet != null)
            {
                endSet.addLabel(parsedStart);
                setMap.set(parsedStart, endSet);
            }
            else
            {
                //Add both
                EquivalentSet newSet = new EquivalentSet();
                if(parsedStart == parsedEnd)
                {
                    newSet.labels.add(parsedStart);
                    setMap.set(parsedStart, newSet);
                }
                else
                {
                	if (parsedStart < parsedEnd)
                	{
	                    newSet.labels.add(parsedStart);
	                    newSet.labels.add(parsedEnd);
                	}
                	else
	                	{
	                		 newSet.labels.add(parsedEnd);
	                		 newSet.labels.add(parsedStart);
	                	}
                    setMap.set(parsedStart, newSet);
                    setMap.set(parsedEnd, newSet);
                }
                allSets.add(newSet);
            }
        }
        else if(startSet != endSet)
        {
            //Need to combine sets
            startSet.unionSets(endSet, this);
            
            //Now get rid of the endSet
            int removeIndex = -1;
            for(int ctr = 0; ctr < allSets.size(); ctr++)
            {
                if(allSets.get(ctr) == endSet)
                {
                    removeIndex = ctr;
                    break;
                }
            }
            endSet = null;
            
            if(removeIndex != -1)
                allSets.remove(removeIndex);
        }
        //else: equivalent and have been seen, so just quietly ignore
    }
    
    /**
     * Create a new set containing the given value and grow the set map (and counts) by two entries.
     * @param val The starting label value.
     */
    public void addStartVal(int val)
    {
        //Create the new set
        EquivalentSet newSet = new EquivalentSet();
        newSet.labels.add(val);
        allSets.add(newSet);
        setMap.add(null);setMap.add(null);
        if(counts != null)
        {
            counts.add(0);
            counts.add(0);
        }
        
        setMap.set(val, newSet);
    }
    
    /**
     * Increment the number of pixel count for the given parsed label.
     * Does nothing if NOT counting.
     * @param parsedLabel The specified label.
     */
    public void count(int parsedLabel)
    {
        if(counts != null)
            counts.set(parsedLabel, counts.get(parsedLabel)+1);
    }
    
    /**
     * Get all the set objects.
     */
    public Vector<EquivalentSet> getAllSets()
    {
        return allSets;
    }
    
    /**
     * Get a reordered set of sets. Sorted on number of items in each set.
     */
    public Vector<EquivalentSet> getAllSetsOrdered()
    {
        Vector<EquivalentSet> orderedSet = new Vector<EquivalentSet>(allSets);
        Collections.sort(orderedSet, new EquivalentSetComparator());
        return orderedSet;
    }
    
    /**
     * Get the number of counts in a given set.
     * @param es The specified set.
     * @return The number of elements in that set.
     */
    public int getCountsInSet(EquivalentSet es)
    {
        int sum = 0;
        for(Integer i : es.labels)
        {
            sum += counts.get(i);
        }
        return sum;
    }
    
    /**
     * Get the number of pixels in the largest cluster.
     * @return The number of pixels.
     */
    public int getLargestClusterSize()
    {
        int size = 0;
        for(EquivalentSet es : allSets)
        {
            int count = getCountsInSet(es);
            if(count > size)
                size = count;
        }
        return size;
    }
    
    /**
     * Get the number of clusters.
     * @return The number of cluster's.
     */
    public int getNumClusters()
    {
        return setMap.size();
    }
    
    /**
     * Get the number of unique elements.
     */
    public int getNumLabels()
    {
        return counts.size();
    }
    
    /**
     * Get the number of clusters for elements with non-zero pixel counts.
     * @return The number of clusters with non-zero pixel counts.
     */
    public int getNumNonZeroClusters()
    {
        int size = 0;
        for(EquivalentSet es : allSets)
        {
            int count = getCountsInSet(es);
            if(count > 0)
                size++;
        }
        return size;
    }
    
    /**
     * What equivalent set is a given base element in?
     * @param seed The seed to get the set for.
     * @return Null if no elements in that set found yet.
     */
    public EquivalentSet getSeedSet(int seed)
    {
        return setMap.get(seed);
    }
    
    /**
     * Increments the set map size, and the counts size if counting.
     */
    public void incrementSetMap()
    {
        setMap.add(null);
        if(counts != null)
            counts.add(0);
    }
    
    /**
     * Use to sort the equivalent sets for ordering on number of elements
     */
    class EquivalentSetComparator implements Comparator<EquivalentSet>
    {
        @Override
        public int compare(EquivalentSet o1, EquivalentSet o2)
        {
            return getCountsInSet(o2)-getCountsInSet(o1);
        }
    }
}
