/*
 * Detects JPEG 2000, JPEG or gzip content by reading a few leading bytes, and recognises gzip file
 * names by their suffix. Each JPEG probe opens a fresh stream through
 * FileUtilities.getInputStream, skips to the given offset, compares bytes against a fixed
 * signature and closes the stream in finally. Read failures are logged and reported as no match.
 * The gzip checks use either the first four bytes of a local file or the name alone.
 */
package edu.garsalio.ric.utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class CompressionUtilities {

	private static final byte[] JPEG2000_MAGIC_NUMBER = new byte[] { (byte) 0xFF, 0x4F, (byte) 0xFF, 0x51 };
	private static final byte[] JPEG_MAGIC_NUMBER = new byte[] { (byte) 0xFF, (byte) 0xD8 };
	/**
	 * usesGZIPFileExtension matches these against the lower-cased name, so entries must stay lower
	 * case.
	 */
	public static final List<String> COMMON_GZIP_EXTENSIONS = CollectionUtilities.immutable(".gz", ".gzip", ".z", "-gz", "-z", "_z");
	public static final String PREFERRED_GZIP_EXTENSION = ".gz";

	private CompressionUtilities() {
	}

	public static boolean containsJpeg2000Tag(URI uri, long offset) {
		boolean success = false;
		InputStream input = null;
		try {
			// If getInputStream fails it logs and returns null, and skipFully then throws, so the
			// catch below turns an unreadable source into false.
			input = FileUtilities.getInputStream(uri, false);
			FileUtilities.skipFully(input, (int) offset);
			byte read;
			// Set before the loop and AND-ed with each comparison, so a single mismatched byte
			// makes the result false.
			success = true;
			for (byte element : JPEG2000_MAGIC_NUMBER) {
				read = (byte) input.read();
				success &= (read == element);
			}
		} catch (IOException ex) {
			AppLogger.error(ex);
		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException ex) {
					AppLogger.warn(ex);
				}
		}
		return success;
	}

	public static long findJpeg2000Tag(URI uri, long start, int searchLength) {
		InputStream input = null;
		try {
			input = FileUtilities.getInputStream(uri, false);
			FileUtilities.skipFully(input, (int) start);
			byte[] data = new byte[searchLength];
			FileUtilities.readFully(input, data);
			// Only the searchLength bytes read after start are searched; if the stream ends first,
			// readFully leaves the rest of data as zeros.
			return ByteUtilities.indexOf(data, JPEG2000_MAGIC_NUMBER);
		} catch (IOException ex) {
			AppLogger.error(ex);
		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException ex) {
					AppLogger.warn(ex);
				}
		}
		return -1;
	}

	public static boolean containsJpegTag(URI uri, long offset) {
		boolean success = false;
		InputStream input = null;
		byte[] byteArray = new byte[JPEG_MAGIC_NUMBER.length];
		try {
			input = FileUtilities.getInputStream(uri, false);
			FileUtilities.skipFully(input, (int) offset);
			byteArray[0] = (byte) input.read();
			byteArray[1] = (byte) input.read();
			success = (byteArray[0] == JPEG_MAGIC_NUMBER[0] && byteArray[1] == JPEG_MAGIC_NUMBER[1]);
		} catch (IOException ex) {
			AppLogger.error(ex);
		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException ex) {
					AppLogger.warn(ex);
				}
		}
		return success;
	}

	public static boolean isPossibleGZIPFile(File file) {
		// First tests if it is worth going through the trouble in opening the file
		//
		if (file != null && file.exists() && file.canRead()) {
			BufferedInputStream fileIn = null;
			int bytesRead;
			byte[] byteArray = new byte[4];
			ByteBuffer byteBuffer = null;
			boolean error = false;
			boolean possibleGZIP = false;
			try {
				fileIn = new BufferedInputStream(new FileInputStream(file));
				bytesRead = fileIn.read(byteArray);
				// A read that yields fewer than four bytes, as for a shorter file, leaves error
				// set and the result false.
				if (bytesRead >= byteArray.length)
					byteBuffer = ByteBuffer.wrap(byteArray, 0, bytesRead);
				else
					error = true;
			} catch (Exception ex) {
				error = true;
				AppLogger.info(ex);
			} finally {
				try {
					if (fileIn != null)
						fileIn.close();
				} catch (Exception ex) {
					AppLogger.warn(ex);
				}
			}
			if (!error) {
				// ByteBuffer reads big-endian, so the first file byte lands in the top eight bits;
				// a file starting 1F 8B gives 0x1F8B after the shift.
				int gzipMagic = byteBuffer.getInt(0);
				// Tests the high 16 bits of the value and the low 16 bits of its byte-swapped form,
				// both the first two bytes of the file.
				possibleGZIP = (gzipMagic >>> 16) == 0x1F8B ||
						(ByteUtilities.swap(gzipMagic) & 0xFFFF) == GZIPInputStream.GZIP_MAGIC;
			}
			return possibleGZIP;
		} else
			return false;
	}

	public static boolean usesGZIPFileExtension(File file) {
		if (file != null)
			return usesGZIPFileExtension(file.getName());
		else
			return false;
	}

	public static boolean usesGZIPFileExtension(String name) {
		for (String element : COMMON_GZIP_EXTENSIONS)
			if (name.toLowerCase().endsWith(element))
				return true;
		return false;
	}

}
