package edu.garsalio.ric.volume.formats.cti;

/**
 * Subheader: Java implementation of CTI subheader struct. Contains fields
 * common to subheader records in the CTI format.
 */
public class Subheader extends Record {

    // to be inherited
    public Subheader() {
    }

    // alias constructor
    private Subheader(long f, long l) {
        // dataFirst and dataLast mark the data range this subheader covers; nothing here checks
        // that first is less than or equal to last.
        dataFirst = f;
        dataLast = l;
    }

    /**
     * Overwrites the start of the range set at construction.
     */
    public void setFirst(long first) {
        dataFirst = first;
    }

    /**
     * Overwrites the end of the range set at construction.
     */
    public void setLast(long last) {
        dataLast = last;
    }

    // creates the subheader type matching the given file type
    protected Subheader init(int ftype, long first, long last) {

        // File types 2, 6, 7, 9 and 10 (the image, volume and projection codes in MainHeader's
        // table) get an ImageSubheader. Every other type, including codes outside 0 to 14, gets a
        // plain Subheader. This returns a new object and leaves the receiver unchanged.
        switch (ftype) {
                case  0: return new Subheader(first, last);
                case  1: return new Subheader(first, last);
                case  2: return new ImageSubheader(first, last);
                case  3: return new Subheader(first, last);
                case  4: return new Subheader(first, last);
                case  5: return new Subheader(first, last);
                case  6: return new ImageSubheader(first, last);
                case  7: return new ImageSubheader(first, last);
                case  8: return new Subheader(first, last);
                case  9: return new ImageSubheader(first, last);
                case 10: return new ImageSubheader(first, last);
                case 11: return new Subheader(first, last);
                case 12: return new Subheader(first, last);
                case 13: return new Subheader(first, last);
                case 14: return new Subheader(first, last);
                default: return new Subheader(first, last);
        }
    }

    // fields
    protected long dataFirst, dataLast;
}
