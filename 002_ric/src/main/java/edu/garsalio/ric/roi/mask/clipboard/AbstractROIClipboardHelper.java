/*
 * Shared staging state for clipboard helpers: a byte buffer, a position within it and a running
 * byte total, which the clipboard resets and flushes while subclasses encode the units.
 */
package edu.garsalio.ric.roi.mask.clipboard;

public abstract class AbstractROIClipboardHelper {
    protected int bufCtr;
    protected byte[] buffer;
    protected int totalBytesCtr;

    /** The default size of the buffer when getting/putting. */
    public static final int BUFFER_DEFAULT_SIZE = 2048;

    public abstract long getData();

    public abstract int getMaxColors();

    public abstract int getNumBytes();

    public abstract void increment();

    public abstract void putData(long data);
}
