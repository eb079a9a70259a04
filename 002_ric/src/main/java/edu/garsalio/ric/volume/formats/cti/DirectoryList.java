/*
 * Builds and prints the directory list record, whose 32 entries are each 16 bytes: identifier at
 * offset 16*i, first record at +4, last record at +8 and matrix status at +12. setDefault
 * allocates the 512 bytes if needed and fills in the default entries, and out writes every entry
 * as one line of text.
 */
package edu.garsalio.ric.volume.formats.cti;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.ByteUtilities;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The directory list record: 32 entries of identifier, first record, last record and matrix status, each a four byte
 * integer.
 */
public class DirectoryList extends Record {

	@Override
	public void out() {
		// Writes to dir_list.doc, resolved against the working directory.
		out("dir_list.doc");
	}

	@Override
	public void out(String outfile) {
		try {
			// Any exception while opening or writing is logged and not thrown on.
			PrintWriter out = new PrintWriter(new FileOutputStream(outfile));
			for (int i = 0; i < 32; i++) {
				out.println("identifier: " + getIdentifier(i) + ", " + "first record: " + getFirstRecord(i)
						+ ", " + "last record: " + getLastRecord(i) + ", " + "matrix status: "
						+ getMatrixStatus(i));
			}
			out.flush();
			out.close();
		} catch (Exception ex) {
			AppLogger.error(ex);
		}
	}

	private int getIdentifier(int i) {
		// Reads the four-byte integer at the entry's start through ByteUtilities.getInt; valid
		// entry indexes run from 0 to 31.
		return ByteUtilities.getInt(b, 16 * i + 0);
	}

	private void init() {
		// Holds exactly 32 entries of 16 bytes each.
		b = new byte[512];
	}

	private void setFirstRecord(int i, byte[] four) {
		// A missing or wrong-length array is only logged when debug is on, and the copy below
		// still runs.
		if ((four == null) || (four.length != 4)) {
			if (AppLogger.isDebugEnabled()) {
				AppLogger.debug("DirectoryList.setFirstRecord error");
			}
		}
		for (int j = 0; j < 4; j++) {
			b[16 * i + 4 + j] = four[j];
		}
	}

	private void setIdentifier(int i, byte[] four) {
		if ((four == null) || (four.length != 4)) {
			if (AppLogger.isDebugEnabled()) {
				AppLogger.debug("DirectoryList.setIdentifier error");
			}
		}
		for (int j = 0; j < 4; j++) {
			b[16 * i + 0 + j] = four[j];
		}
	}

	private void setLastRecord(int i, byte[] four) {
		if ((four == null) || (four.length != 4)) {
			if (AppLogger.isDebugEnabled()) {
				AppLogger.debug("DirectoryList.setLastRecord error");
			}
		}
		for (int j = 0; j < 4; j++) {
			b[16 * i + 8 + j] = four[j];
		}
	}

	private void setMatrix(int i, int ident, int first, int last, int status) {
		// Each integer is turned into four bytes by ByteUtilities.getBytes and copied to the
		// entry's identifier, first record, last record and status slots in that order.
		byte[] four = ByteUtilities.getBytes(ident);
		setIdentifier(i, four);
		four = ByteUtilities.getBytes(first);
		setFirstRecord(i, four);
		four = ByteUtilities.getBytes(last);
		setLastRecord(i, four);
		four = ByteUtilities.getBytes(status);
		setMatrixStatus(i, four);
	}

	private void setMatrixStatus(int i, byte[] four) {
		if ((four == null) || (four.length != 4)) {
			if (AppLogger.isDebugEnabled()) {
				AppLogger.debug("DirectoryList.setMatrixStatus error");
			}
		}
		for (int j = 0; j < 4; j++) {
			b[16 * i + 12 + j] = four[j];
		}
	}

	protected int getFirstRecord(int i) {
		return ByteUtilities.getInt(b, 16 * i + 4);
	}

	protected int getLastRecord(int i) {
		return ByteUtilities.getInt(b, 16 * i + 8);
	}

	protected int getMatrixStatus(int i) {
		return ByteUtilities.getInt(b, 16 * i + 12);
	}

	protected void setDefault() {
		// The record bytes are allocated only when absent, and existing contents are overwritten
		// by the entries below.
		if (b == null) {
			init();
		}

		// the first two entries get fixed default values
		setMatrix(0, 30, 2, 0, 1);
		// The identifier packs 1, 1 shifted left 16 and 1 shifted left 24 into one integer, which
		// is 16842753.
		setMatrix(1, 1 | (1 << 16) | (1 << 24), 3, 4035, 1);
		// unused matrices
		for (int i = 2; i < 32; i++) {
			// Entries 2 to 31 are zeroed in all four fields.
			setMatrix(i, 0, 0, 0, 0);
		}
	}
}
