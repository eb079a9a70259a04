/*
 * Reverses the byte order of primitive values and arrays, such as when converting between big- and
 * little-endian data. Scalar overloads mask out each byte and shift it into the mirrored position.
 * Float and double overloads swap their raw bit patterns. Array overloads overwrite each element
 * in place.
 */
package edu.garsalio.ric.utilities;

public class ByteSwapper {

    public static short swap(final short a) {
        // Masking with 0xff discards sign-extension from >>, so 0x1234 becomes 0x3412.
        return (short)((((a>>0)&0xff)<<8) | (((a>>8)&0xff)<<0));
    } 

    public static int swap(final int a) {
        return (((a>>0)&0xff)<<24) | (((a>>8)&0xff)<<16) | (((a>>16)&0xff)<<8) | (((a>>24)&0xff)<<0);
    } 

    public static long swap(final long a) {
        // The 0xffL mask keeps each byte as a long, so shifts of 32 or more still place it
        // correctly.
        return (((a>>0) &0xffL)<<56L) | (((a>>8) &0xffL)<<48L) | (((a>>16)&0xffL)<<40L) | (((a>>24)&0xffL)<<32L) | 
	(((a>>32)&0xffL)<<24L) | (((a>>40)&0xffL)<<16L) | (((a>>48)&0xffL)<<8L)  | (((a>>56)&0xffL)<<0L);
    }

    public static float swap(final float a) {
        return Float.intBitsToFloat(swap(Float.floatToRawIntBits(a)));
    }

    public static double swap(final double a) {
        return Double.longBitsToDouble(swap(Double.doubleToRawLongBits(a)));
    }

    public static void swap(final short[] a) {
        // Mutates the caller's array; a null array throws NullPointerException.
        for (int i=0; i<a.length; i++) 
            a[i] = swap(a[i]);
    }

    public static void swap(final int[] a) {
        for (int i=0; i<a.length; i++) 
            a[i] = swap(a[i]);
    }

    public static void swap(final long[] a) {
        for (int i=0; i<a.length; i++) 
            a[i] = swap(a[i]);
    }

    public static void swap(final float[] a) {
        for (int i=0; i<a.length; i++) 
            a[i] = swap(a[i]);
    }

    public static void swap(final double[] a) {
        for (int i=0; i<a.length; i++) 
            a[i] = swap(a[i]);
    }
}
