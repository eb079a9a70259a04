/*
 * Wraps java.io, java.net and library calls for files named by URI or File. URIs that uriIsFile
 * accepts, relative or with the file scheme, go to the local file system; other URIs are opened
 * through URL and URLConnection. Many helpers log failures through AppLogger and return false,
 * null, -1 or 0 instead of throwing, so callers must check results; getReader, readFully and
 * skipFully do let IOExceptions through. Name helpers split at either the first or the last dot,
 * which changes their results for names like "scan.tar.gz".
 */
package edu.garsalio.ric.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class FileUtilities {

	private FileUtilities() {
	}

	/**
	 * Non-file URIs report true without any check; a relative URI is used as a path through its
	 * string form, since new File(URI) takes only absolute ones.
	 */
	public static boolean canRead(URI imageFile) {
		if (imageFile != null)
			if (uriIsFile(imageFile))
				if (imageFile.isAbsolute())
					return new File(imageFile).canRead();
				else
					return new File(imageFile.toString()).canRead();
			else
				return true;
		else
			return false;
	}

	public static boolean canWrite(URI imageFile) {
		if (imageFile != null)
			if (uriIsFile(imageFile))
				if (imageFile.isAbsolute())
					return new File(imageFile).canWrite();
				else
					return new File(imageFile.toString()).canWrite();
			else
				return false;
		else
			return false;
	}

	/**
	 * Compares each ancestor of inputFile with parentDir through File.equals, which compares paths
	 * as written, so relative and absolute forms of one folder differ. Example: /a/b/c with /a
	 * gives true; inputFile equal to parentDir gives false.
	 */
	public static boolean containsFile(File parentDir, File inputFile) {
		if (inputFile != null) {
			File parent;
			for (File file = inputFile; file.getParentFile() != null; file = parent) {
				parent = file.getParentFile();
				if (parent.equals(parentDir))
					return true;
			}
		}
		return false;
	}

	public static boolean createNewFile(File file) {
		boolean success = false;
		try {
			success = file.createNewFile();
		} catch (IOException ex) {
			AppLogger.error(ex);
		}
		if (!success)
			AppLogger.warn("File could not be created: " + file);
		return success;
	}

	/**
	 * Deletes children depth first, ignoring their results, and returns only whether the top path
	 * itself was deleted; deleteOnExit is registered for every path as a second attempt at exit.
	 */
	public static boolean deleteFolder(String path) {
		File src = new File(path);
		boolean deleted = false;

		if (src.isDirectory()) {
			String files[] = src.list();
			for (String element : files) {
				deleteFolder(src.getAbsolutePath() + "/" + element);
			}
			deleted = src.delete();
			src.deleteOnExit();
		} else {
			deleted = src.delete();
			src.deleteOnExit();
		}

		return deleted;
	}

	public static boolean exists(URI imageFile) {
		if (imageFile != null)
			if (FileUtilities.uriIsFile(imageFile))
				if (imageFile.isAbsolute())
					return new File(imageFile).exists();
				else
					return new File(imageFile.toString()).exists();
			else {
				String url = null;
				try {
					url = imageFile.toURL().toString();
					// MalformedURLException is an IOException, so a URI that cannot become a URL
					// is logged and reported as missing.
					return URLUtilities.urlExists(url, 4000);
				} catch (IOException ex) {
					AppLogger.error(ex);
					return false;
				}
			}
		else
			return false;
	}

	public static boolean extensionMatches(String ext, String[] extensions) {
		for (String extension : extensions)
			if (ext != null && extension.equals(ext))
				return true;
		return false;
	}

	/**
	 * Text after the last dot: "scan.tar.gz" gives "gz", ".hidden" gives "hidden", no dot gives
	 * null; getFullExtension cuts at the first dot instead, giving "tar.gz".
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		int index = name.lastIndexOf('.');
		if (index != -1)
			return name.substring(index + 1);
		else
			return null;
	}

	public static String getFullExtension(File file) {
		String name = file.getName();
		int index = name.indexOf('.');
		if (index != -1)
			return name.substring(index + 1);
		else
			return null;
	}

	/**
	 * Any IOException other than a gzip header error is logged and null is returned.
	 */
	public static BufferedInputStream getInputStream(URI uri, boolean isCompressed) throws IOException {
		BufferedInputStream input = null;
		try {
			if (uriIsFile(uri)) {
				if (isCompressed) {
					input = new BufferedInputStream(openGzip(new FileInputStream(new File(uri))));
				} else {
					input = new BufferedInputStream(new FileInputStream(new File(uri)));
				}
			} else {
				URL url = uri.toURL();
				URLConnection connection = url.openConnection();
				if (isCompressed) {
					input = new BufferedInputStream(openGzip(connection.getInputStream()));
				} else {
					input = new BufferedInputStream(connection.getInputStream());
				}
			}
		} catch (IOException ex) {
			// GZIPInputStream rejects a non-gzip header with a message containing "GZIP format",
			// so a stream opened as compressed is retried as plain data with the flag inverted.
			if (ex.getMessage() != null && ex.getMessage().indexOf("GZIP format") != -1)
				return getInputStream(uri, !isCompressed);
			AppLogger.error(ex);
		}
		return input;
	}

	private static GZIPInputStream openGzip(InputStream in) throws IOException {
		try {
			return new GZIPInputStream(in);
		} catch (IOException ex) {
			// Closes the underlying stream when the gzip header cannot be read, so the file or
			// connection is not left open while the exception propagates.
			in.close();
			throw ex;
		}
	}

	public static int getLength(URI uri) throws IOException {
		try {
			if (uriIsFile(uri)) {
				File file = new File(uri);
				// File.length is a long cast to int, and a missing file gives 0; for URLs,
				// getContentLength gives -1 when the length is unknown.
				return (int) file.length();
			} else {
				URL url = uri.toURL();
				URLConnection connection = url.openConnection();
				return connection.getContentLength();
			}
		} catch (IOException ex) {
			AppLogger.error(ex);
			return -1;
		}
	}

	public static String getName(URI imageFile) {
		if (imageFile != null)
			if (FileUtilities.uriIsFile(imageFile))
				if (imageFile.isAbsolute())
					return new File(imageFile).getName();
				else
					return new File(imageFile.toString()).getName();
			else {
				// Keeps the text after the last '/' of the path and passes it through URLDecoder
				// with UTF-8, which also turns '+' into a space.
				String path = imageFile.getPath();
				path = path.substring(path.lastIndexOf('/') + 1);
				try {
					path = URLDecoder.decode(path, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					AppLogger.warn(ex);
				}
				return path;
			}
		else
			return "";
	}

	public static String getParent(URI imageFile) {
		if (imageFile != null)
			if (FileUtilities.uriIsFile(imageFile))
				if (imageFile.isAbsolute())
					return new File(imageFile).getParent();
				else
					return new File(imageFile.toString()).getParent();
			else {
				// Works on the whole URI string, so the result keeps scheme and host: everything
				// before the last '/'.
				String path = imageFile.toString();
				path = path.substring(0, path.lastIndexOf('/'));
				return path;
			}
		else
			return "";
	}

	/**
	 * Collects names from inputFile upward and reverses them; the topmost element, which has no
	 * parent, is left out, so "/a/b/c" gives [a, b, c] without the root.
	 */
	public static String[] getPathComponents(File inputFile) {
		Vector<String> comps = new Vector<String>();
		if (inputFile != null) {
			String name;
			File parent;
			for (File file = inputFile; file.getParentFile() != null; file = parent) {
				name = file.getName();
				parent = file.getParentFile();
				comps.add(name);
			}
		}
		Collections.reverse(comps);
		return comps.toArray(new String[comps.size()]);
	}

	public static BufferedReader getReader(URI uri) throws FileNotFoundException, IOException {
		return getReader(uri, false);
	}

	/**
	 * Open errors propagate, and both readers decode with the platform default charset.
	 */
	public static BufferedReader getReader(URI uri, boolean isCompressed) throws FileNotFoundException, IOException {
		BufferedReader reader = null;
		if (uriIsFile(uri)) {
			if (isCompressed) {
				reader = new BufferedReader(new InputStreamReader(openGzip(new FileInputStream(new File(uri)))));
			} else {
				reader = new BufferedReader(new FileReader(new File(uri)));
			}
		} else {
			URL url = uri.toURL();
			URLConnection connection = url.openConnection();
			if (isCompressed) {
				reader = new BufferedReader(new InputStreamReader(openGzip(connection.getInputStream())));
			} else {
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			}
		}
		return reader;
	}

	/**
	 * Reads the gzip trailer's last four bytes, the uncompressed length modulo 2^32 stored least
	 * significant byte first. Example: bytes 10 27 00 00 give 0x2710, which is 10000. Any I/O
	 * error leaves 0.
	 */
	public static int getUncompressedFileSize(File compressedFile) {
		int size = 0;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(compressedFile, "r");
			raf.seek(raf.length() - 4);
			int b4 = raf.read();
			int b3 = raf.read();
			int b2 = raf.read();
			int b1 = raf.read();
			size = (b1 << 24) | (b2 << 16) + (b3 << 8) + b4;
		} catch (IOException ex) {
			AppLogger.error(ex);
		} finally {
			try {
				if (raf != null)
					raf.close();
			} catch (IOException ex) {
				AppLogger.warn(ex);
			}
		}
		return size;
	}

	public static boolean mkdir(File file) {
		boolean success = file.mkdir() || file.exists();
		if (!success)
			AppLogger.warn("Directory could not be made: " + file);
		return success;
	}

	public static boolean delete(File file) {
		boolean success = file.delete();
		if (!success)
			AppLogger.warn("File could not be deleted: " + file);
		return success;
	}

	public static boolean mkdirs(File file) {
		boolean success = file.mkdirs() || file.exists();
		if (!success)
			AppLogger.warn("Directory could not be made: " + file);
		return success;
	}

	public static boolean renameTo(File from, File to) {
		boolean success = from.renameTo(to);
		if (!success)
			AppLogger.warn("File could not be renamed: " + from);
		return success;
	}

	public static void unzipFileToFolder(File file, File folder) {
		unzipFileToFolder(file, folder, null);
	}

	/**
	 * A password is applied only when zip4j reports the archive as encrypted; ZipException is only
	 * logged, so callers cannot tell whether extraction happened.
	 */
	public static void unzipFileToFolder(File file, File folder, String password) {
		try {
			ZipFile zipFile = new ZipFile(file);
			if (zipFile.isEncrypted())
				zipFile.setPassword(password);
			zipFile.extractAll(folder.toString());
		} catch (ZipException ex) {
			AppLogger.error(ex);
		}
	}

	public static boolean uriIsFile(URI uri) {
		return uri != null && (!uri.isAbsolute() || uri.getScheme().equals("file"));
	}

	public static void compareBytesRead(int bytesExpected, int bytesRead) {
		if (bytesRead < bytesExpected)
			AppLogger.warn("Fewer bytes read (" + bytesRead + ") than expected (" + bytesExpected + ").");

	}

	/**
	 * Returns true if the stream ended before buffer was full, turning the EOFException from
	 * IOUtils into that flag; false means every byte was read. A null stream throws IOException.
	 */
	public static boolean readFully(InputStream input, byte[] buffer) throws IOException {
		boolean eof = false;
		if (input != null)
			try {
				IOUtils.readFully(input, buffer);
			} catch (java.io.EOFException ex) {
				eof = true;
			}
		else
			throw new IOException("InputStream is null!");
		return eof;
	}

	public static boolean readFully(InputStream input, byte[] buffer, int offset, int length) throws IOException {
		boolean eof = false;
		if (input != null)
			try {
				IOUtils.readFully(input, buffer, offset, length);
			} catch (java.io.EOFException ex) {
				eof = true;
			}
		else
			throw new IOException("InputStream is null!");
		return eof;
	}

	public static boolean skipFully(InputStream input, int toSkip) throws IOException {
		boolean eof = false;
		if (input != null)
			try {
				IOUtils.skipFully(input, toSkip);
			} catch (java.io.EOFException ex) {
				eof = true;
			}
		else
			throw new IOException("InputStream is null!");
		return eof;
	}

	/**
	 * Cuts at the first dot: "scan.tar.gz" gives "scan" and ".hidden" gives an empty string.
	 */
	public static String getNameWithoutExtension(File file) {
		String name = file.getName();
		int index = name.indexOf('.');
		if (index != -1)
			return name.substring(0, index);
		else
			return name;
	}

	public static String removeExtension(String filename) {
		int index = filename.indexOf('.');
		if (index != -1)
			return filename.substring(0, index);
		else
			return filename;
	}

	/**
	 * Drops everything from the first dot and adds newExtension, with a dot if it lacks one:
	 * "scan.tar.gz" with "png" gives "scan.png". An empty newExtension throws from charAt.
	 */
	public static File replaceExtension(File file, String newExtension) {
		String ext = newExtension;
		String parent = file.getParent();
		String name = getNameWithoutExtension(file);
		if (ext.charAt(0) != '.')
			ext = "." + ext;
		return new File(parent, name + ext);
	}

	/**
	 * Keeps the full extension and counts from 2: if "scan.tar.gz" exists it tries "scan2.tar.gz",
	 * then "scan3.tar.gz". oldFile is returned unchanged when it does not exist.
	 */
	public static File findUniqueFilename(File oldFile) {
		File file = oldFile;
		String ext = getFullExtension(file);
		String parent = file.getParent();
		String name = getNameWithoutExtension(file);
		int suffix = 2;
		while (file.exists()) {
			file = new File(parent, name + suffix + (ext != null ? "." + ext : ""));
			suffix++;
		}
		return file;
	}

	/**
	 * ext is appended verbatim, so it must carry its dot: "scan.jp2" with "_crop" and ".png" gives
	 * "scan_crop.png", then "scan_crop2.png"; a blank suffix or ext counts as empty.
	 */
	public static File findUniqueFilename(File oldFile, String suffixText, String ext) {
		String dir = oldFile.getParent();
		String filename = getNameWithoutExtension(oldFile);
		String suffix = StringUtils.isNotBlank(suffixText) ? suffixText : "";
		String extension = StringUtils.isNotBlank(ext) ? ext : "";
		File selectedFile = new File(dir, filename + suffix + extension);
		int ctr = 2;
		while (selectedFile.exists()) {
			selectedFile = new File(dir, filename + suffix + ctr + extension);
			ctr++;
		}
		return selectedFile;
	}

	public static boolean writeTest(File dir) {
		boolean canCreate = false;
		// Any path whose string starts with "http" is reported unwritable without touching the
		// disk.
		if (dir.toString().startsWith("http")) {
			return false;
		} else {
			// If canWrite() says no, falls back to creating and deleting a test file
			if (dir.canWrite())
				canCreate = true;
			else {
				File testFile;
				testFile = new File(dir, ".mangotestfile" + String.valueOf(Math.random()).substring(1));
				try {
					canCreate = testFile.createNewFile();
				} catch (IOException ex) {
					AppLogger.warn(ex);
				}
				// The result reflects only whether the test file could be created; one that cannot
				// be deleted now is scheduled for deletion at exit.
				if (!testFile.delete())
					testFile.deleteOnExit();
			}
		}
		return canCreate;
	}

}
