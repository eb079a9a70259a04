package edu.garsalio.ric.volume.formats.dicom;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;

/**
 * Accepts files that may hold DICOM data: names starting with "." or "_", hidden files and
 * Thumbs.db are skipped. With readHeader set, a file must also carry the "DICM" magic number at
 * offset 0 or after the 128-byte preamble, and folders pass so that a folder search can go into
 * them; without it, folders are skipped.
 */
public class DICOMFileFilter implements FileFilter {
	private final boolean readHeader;

	public DICOMFileFilter(boolean readHeader) {
		this.readHeader = readHeader;
	}

	@Override
	public boolean accept(File file) {
		String name = file.getName();

		if (name.startsWith(".") || name.startsWith("_") || file.isHidden() || name.equals("Thumbs.db")) {
			return false;
		}

		if (file.isDirectory()) {
			return readHeader;
		}

		return readHeader ? isDICOM(file) : true;
	}

	/**
	 * Reads the first 132 bytes. A file shorter than that is checked at offset 0 only, and a file
	 * that cannot be read gives false.
	 */
	private boolean isDICOM(File file) {
		InputStream input = null;
		byte[] start = new byte[Parser.MAGIC_COOKIE_OFFSET + Parser.MAGIC_NUMBER.length()];

		try {
			input = FileUtilities.getInputStream(file.toURI(), false);

			if (FileUtilities.readFully(input, start)) {
				return new String(start, 0, Parser.MAGIC_NUMBER.length()).equals(Parser.MAGIC_NUMBER);
			}

			return new String(start, 0, Parser.MAGIC_NUMBER.length()).equals(Parser.MAGIC_NUMBER)
					|| new String(start, Parser.MAGIC_COOKIE_OFFSET, Parser.MAGIC_NUMBER.length()).equals(Parser.MAGIC_NUMBER);
		} catch (IOException ex) {
			return false;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException ex) {
				AppLogger.warn(ex);
			}
		}
	}
}
