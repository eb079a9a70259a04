package edu.garsalio.ric.utilities;

/**
 * An in-place, unstable quicksort. The middle element of each range is swapped to its end and
 * used as the pivot.
 */
public class QuickSort {

    public static void quicksort(final float[] a) {
	// An empty array gives hi = -1, which returns immediately.
	quicksort(a, 0, a.length - 1);
    }
    public static void quicksort (final float[] a, final int lo0, final int hi0) {
	int lo = lo0;
	int hi = hi0;
	while (lo < hi) {
	    exch(a, (lo + hi) >>> 1, hi);
	    final int j = partition(a, lo, hi);
	    // Recurse on the smaller side and loop on the larger, so stack depth stays logarithmic.
	    if (j - lo < hi - j) {
		quicksort(a, lo, j-1);
		lo = j+1;
	    } else {
		quicksort(a, j+1, hi);
		hi = j-1;
	    }
	}
    }
    private static int partition(final float[] a, final int lo, final int hi) {
        int i = lo-1; 
	int j = hi;   
	float v = a[hi];

        while (true) {

	    // No bounds check is needed on the left scan. a[hi] equals v and v < v is false, so the
	    // scan stops at hi at the latest.
	    while (a[++i] < v) { // Scan right, scan left, check for scan complete, and exchange.
	    }  
	    // The right scan has no sentinel, so it needs an explicit stop at lo.
	    while (v < a[--j]) { 
		if (j == lo) { 
		    break;    
		}
	    }      
            
            // Once the scans meet or cross, everything left of i is <= v and everything from i on
            // is >= v.
            if (i >= j) {
		break;
	    }

            // Elements equal to the pivot stop both scans and are exchanged, which keeps
            // partitions balanced on runs of duplicates.
            exch(a, i, j);
	}

	// Here a[i] >= v, so swapping it with the pivot leaves the pivot at its final index i.
	exch(a, i, hi); // Put v = a[hi] into position and return its index
        return i;
    }
    private static void exch(final float[] a, final int i, final int j) {
	final float t = a[i]; 
	a[i] = a[j]; 
	a[j] = t; 
    }




    /**
     * This overload uses the same scheme as the float version.
     */
    public static void quicksort(final double[] a) {
	quicksort(a, 0, a.length - 1);
    }
    public static void quicksort (final double[] a, final int lo0, final int hi0) {
	int lo = lo0;
	int hi = hi0;
	while (lo < hi) {
	    exch(a, (lo + hi) >>> 1, hi);
	    final int j = partition(a, lo, hi);
	    if (j - lo < hi - j) {
		quicksort(a, lo, j-1);
		lo = j+1;
	    } else {
		quicksort(a, j+1, hi);
		hi = j-1;
	    }
	}
    }
    private static int partition(final double[] a, final int lo, final int hi) {
        int i = lo-1; 
	int j = hi;   
	double v = a[hi];

        while (true) {

	    while (a[++i] < v) { // Scan right, scan left, check for scan complete, and exchange.
	    }  
	    while (v < a[--j]) { 
		if (j == lo) { 
		    break;    
		}
	    }      
            
            if (i >= j) {
		break;
	    }

            exch(a, i, j);
	}

	exch(a, i, hi); // Put v = a[hi] into position and return its index
        return i;
    }
    private static void exch(final double[] a, final int i, final int j) {
	final double t = a[i]; 
	a[i] = a[j]; 
	a[j] = t; 
    }




    /**
     * This overload uses the same scheme as the float version.
     */
    public static void quicksort(final int[] a) {
	quicksort(a, 0, a.length - 1);
    }
    public static void quicksort (final int[] a, final int lo0, final int hi0) {
	int lo = lo0;
	int hi = hi0;
	while (lo < hi) {
	    exch(a, (lo + hi) >>> 1, hi);
	    final int j = partition(a, lo, hi);
	    if (j - lo < hi - j) {
		quicksort(a, lo, j-1);
		lo = j+1;
	    } else {
		quicksort(a, j+1, hi);
		hi = j-1;
	    }
	}
    }
    private static int partition(final int[] a, final int lo, final int hi) {
        int i = lo-1; 
	int j = hi;   
	int v = a[hi];

        while (true) {

	    while (a[++i] < v) { // Scan right, scan left, check for scan complete, and exchange.
	    }  
	    while (v < a[--j]) { 
		if (j == lo) { 
		    break;    
		}
	    }      
            
            if (i >= j) {
		break;
	    }

            exch(a, i, j);
	}

	exch(a, i, hi); // Put v = a[hi] into position and return its index
        return i;
    }
    private static void exch(final int[] a, final int i, final int j) {
	final int t = a[i]; 
	a[i] = a[j]; 
	a[j] = t; 
    }
}
