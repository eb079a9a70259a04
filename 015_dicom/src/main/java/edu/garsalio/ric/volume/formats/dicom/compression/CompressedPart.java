package edu.garsalio.ric.volume.formats.dicom.compression;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * One compressed frame of encapsulated pixel data: the file it is in and the offsets and lengths of
 * its fragments, in file order.
 */
public class CompressedPart {
	private final URI uri;
	private final List<Integer> offsets = new ArrayList<Integer>();
	private final List<Integer> lengths = new ArrayList<Integer>();

	public CompressedPart(URI uri) {
		this.uri = uri;
	}

	/**
	 * Reads the fragments of part from uri and joins them into one compressed stream. The fragments
	 * must have been added in increasing offset order.
	 */
	public static byte[] concatenateCompressedInternalParts(CompressedPart part, URI uri) throws IOException {
		int totalLength = 0;

		for (int length : part.lengths) {
			totalLength += length;
		}

		byte[] data = new byte[totalLength];
		InputStream input = null;

		try {
			input = FileUtilities.getInputStream(uri, false);

			long position = 0;
			int index = 0;

			for (int ctr = 0; ctr < part.offsets.size(); ctr++) {
				int offset = part.offsets.get(ctr);
				int length = part.lengths.get(ctr);

				if (FileUtilities.skipFully(input, (int) (offset - position))
						|| FileUtilities.readFully(input, data, index, length)) {
					throw new IOException("Compressed data ends before offset " + (offset + length) + "!");
				}

				position = offset + length;
				index += length;
			}
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException ex) {
				AppLogger.warn(ex);
			}
		}

		return data;
	}

	public void addPart(int offset, int length) {
		offsets.add(offset);
		lengths.add(length);
	}

	public URI getUri() {
		return uri;
	}
}
