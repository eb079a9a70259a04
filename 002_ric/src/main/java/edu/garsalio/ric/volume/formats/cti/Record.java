package edu.garsalio.ric.volume.formats.cti;

/**
 * Base class for CTI file records.
 */
public class Record {

    /** record type codes */
    public static final int MAIN_HEADER = 0,
                DIRECTORY_LIST = 1,
                SUB_HEADER = 2;
    // input buffer, filled in read()
    protected byte[] b;

    /**
     * Does nothing by default; subclasses that have a text dump override it.
     */
    public void out() {
    }

    /**
     * Does nothing by default; subclasses override it to write a dump to the named file.
     */
    public void out(String name) {
    }

    /**
     * Stores the caller's array itself, so later changes to that array can be seen through b.
     * Subclasses call this first and then decode their fields from the same buffer.
     */
    public void read(byte[] b) {
        this.b = b;
    }
}
