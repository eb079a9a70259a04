/*
 * Checked exception for a malformed atlas folder or descriptor, holding either a message or a
 * wrapped parser or I/O cause.
 */
package edu.garsalio.ric.mango.plugin.atlases.atlasfsl;

public class AtlasFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public AtlasFormatException() {}

    public AtlasFormatException(String string) {
        super(string);
    }

    public AtlasFormatException(Exception ex) {
        super(ex);
    }
}
