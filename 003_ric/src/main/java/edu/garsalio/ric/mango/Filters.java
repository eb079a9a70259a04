/*
 * Defines a fixed set of filters as interface constants, so any implementing class reaches them by
 * bare name. Each filter is built once, when the interface is initialized, and is shared by every
 * user: a Laplacian, horizontal and vertical Sobel, a Gaussian, and slice and cube averages.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterSlice;
import edu.garsalio.ric.filter.FilterVolume;

/**
 * The built-in filters, shared by every class that implements this interface.
 */
public interface Filters
{
    static final Filter laplace4 = new FilterSlice("Laplacian 4 (3 x 3)", new float[][]{{0, -1, 0}, {-1, 4, -1}, {0, -1, 0}}, false);
    
    /**
     * The horizontal and vertical Sobel filters take the same two arrays, in swapped order.
     */
    static final Filter sobel3H = new FilterSlice("Sobel Horizontal (3 x 3)", new float[] { 1, 2, 1 }, new float[] { 1, 0, -1 }, false);
    static final Filter sobel3V = new FilterSlice("Sobel Vertical (3 x 3)", new float[] { 1, 0, -1 }, new float[] { 1, 2, 1 }, false);
    
    /**
     * FWHM = sigma * 2.3548, so FWHM 5 gives sigma = 5 / 2.3548 ≈ 2.123.
     */
    static final Filter gauss5_11 = new FilterVolume("Gaussian FWHM=5 (11 x 11 x 11)", 
            "((1/(sqrt(2*pi)*2.123)) * exp(-.5*pow((col/2.123),2)))",
            "((1/(sqrt(2*pi)*2.123)) * exp(-.5*pow((row/2.123),2)))",
            "((1/(sqrt(2*pi)*2.123)) * exp(-.5*pow((slice/2.123),2)))", 11, true);
    
    /**
     * Both averages use equal three-tap weights; the volume version adds a third array, matching
     * the Gaussian's third, slice, expression.
     */
    static final Filter sliceAverage3 = new FilterSlice("Average (3 x 3)", new float[] { 1, 1, 1 }, new float[] { 1, 1, 1 }, true);
    static final Filter cubeAverage3 = new FilterVolume("Average (3 x 3 x 3)", new float[] { 1, 1, 1 }, new float[] { 1, 1, 1 }, new float[] { 1, 1, 1 }, true);
}
