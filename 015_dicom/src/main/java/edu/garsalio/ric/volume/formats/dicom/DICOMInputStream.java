package edu.garsalio.ric.volume.formats.dicom;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read or skipped, so the parser knows the file offset of
 * each element. A reset goes back to the position of the last mark.
 */
public class DICOMInputStream extends FilterInputStream {
	private long position;
	private long markPosition;

	public DICOMInputStream(InputStream input) {
		super(input);
	}

	public long getPosition() {
		return position;
	}

	@Override
	public int read() throws IOException {
		int value = super.read();

		if (value != -1) {
			position++;
		}

		return value;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int numRead = super.read(buffer, offset, length);

		if (numRead > 0) {
			position += numRead;
		}

		return numRead;
	}

	@Override
	public long skip(long toSkip) throws IOException {
		long numSkipped = super.skip(toSkip);

		position += numSkipped;

		return numSkipped;
	}

	@Override
	public synchronized void mark(int readLimit) {
		super.mark(readLimit);
		markPosition = position;
	}

	@Override
	public synchronized void reset() throws IOException {
		super.reset();
		position = markPosition;
	}
}
