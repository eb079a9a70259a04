package edu.garsalio.ric.volume.formats.cti;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.ByteUtilities;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * This class implements the structure of what is normally referred to as a
 * matrix list (but directory list is a better name) within an ECAT image
 * file.
 */
public class DirectoryList extends Record {
    /**
     * The relative name resolves against the process working directory, so each call overwrites
     * the same file there.
     */
    @Override
    public void out() {
        String outfile = "dir_list.doc";
        out(outfile);
    }

    /**
     * Print out information about the DirectoryList to the specified file.
     *
     * @param outfile name of the file to print information to
     */
    @Override
    public void out(final String outfile) {
        try {
            final PrintWriter out = new PrintWriter(new FileOutputStream(outfile));
            // 32 entries of 16 bytes each span the whole 512-byte buffer.
            for (int i = 0; i < 32; i++) {
                out.println("identifier: " + getIdentifier(i) + ", first record: " + getFirstRecord(i)
                        + ", last record: " + getLastRecord(i) + ", matrix status: " + getMatrixStatus(i));
            }
            out.flush();
            out.close();
        } catch (final Exception ex) { // file not found exception
            AppLogger.error(ex);
        }
    }

    /**
     * Each entry is 16 bytes: identifier at offset 0, first record at 4, last record at 8, status
     * at 12. For example, entry 3's identifier is read from byte 48.
     */
    private int getIdentifier(final int index) {
        return ByteUtilities.getInt(b, 16 * index + 0);
    }

    /**
     * The 512 bytes hold exactly 32 entries of 16 bytes.
     */
    private void init() {
        b = new byte[512];
    }

    private void setFirstRecord(final int index, final byte[] bytes) {
        if (bytes == null || bytes.length != 4) {
            if (AppLogger.isDebugEnabled()) {
                AppLogger.debug("DirectoryList.setFirstRecord error");
            }
        }
        // Only the first four bytes are copied. An index from 0 to 31 keeps the write inside the
        // 512-byte buffer.
        for (int j = 0; j < 4; j++) {
            b[16 * index + 4 + j] = bytes[j];
        }
    }

    private void setIdentifier(final int index, final byte[] bytes) {
        if (bytes == null || bytes.length != 4) {
            if (AppLogger.isDebugEnabled()) {
                AppLogger.debug("DirectoryList.setIdentifier error");
            }
        }
        for (int j = 0; j < 4; j++) {
            b[16 * index + 0 + j] = bytes[j];
        }
    }

    private void setLastRecord(final int index, final byte[] bytes) {
        if (bytes == null || bytes.length != 4) {
            if (AppLogger.isDebugEnabled()) {
                AppLogger.debug("DirectoryList.setLastRecord error");
            }
        }
        for (int j = 0; j < 4; j++) {
            b[16 * index + 8 + j] = bytes[j];
        }
    }

    /**
     * Writes all four fields of one entry, each converted with ByteUtilities.getBytes, so stored
     * byte order follows that utility.
     */
    private void setMatrix(final int index, final int identifier, final int first, final int last, final int status) {
        byte[] bytes = ByteUtilities.getBytes(identifier);
        setIdentifier(index, bytes);
        bytes = ByteUtilities.getBytes(first);
        setFirstRecord(index, bytes);
        bytes = ByteUtilities.getBytes(last);
        setLastRecord(index, bytes);
        bytes = ByteUtilities.getBytes(status);
        setMatrixStatus(index, bytes);
    }

    private void setMatrixStatus(final int index, final byte[] bytes) {
        if (bytes == null || bytes.length != 4) {
            if (AppLogger.isDebugEnabled()) {
                AppLogger.debug("DirectoryList.setMatrixStatus error");
            }
        }
        for (int j = 0; j < 4; j++) {
            b[16 * index + 12 + j] = bytes[j];
        }
    }

    /**
     * Get directory list first record for the specified index (0 to 31)
     */
    protected int getFirstRecord(final int index) {
        return ByteUtilities.getInt(b, 16 * index + 4);
    }

    /**
     * Get directory list last record for the specified index (0 to 31)
     */
    protected int getLastRecord(final int index) {
        return ByteUtilities.getInt(b, 16 * index + 8);
    }

    /**
     * Get directory list matrix status for the specified index (0 to 31)
     */
    protected int getMatrixStatus(final int index) {
        return ByteUtilities.getInt(b, 16 * index + 12);
    }

    /**
     * Set default values for this matrix list.
     */
    protected void setDefault() {
        // An existing buffer is reused, but every entry is rewritten below.
        if (b == null) {
            init();
        }
        setMatrix(0, 30, 2, 0, 1);
        setMatrix(1, (1 << 24) | (1 << 16) | (1 << 0), 3, 4035, 1);
        // Zeroing entries 2 to 31 leaves no stale data when an existing buffer is reused.
        for (int i = 2; i < 32; i++) {
            setMatrix(i, 0, 0, 0, 0);
        }
    }
}
