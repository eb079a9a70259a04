/*
 * Gathers the files of one DICOM folder with a display name and image size, and builds a Header
 * from them on request.
 */
package edu.garsalio.ric.dicom;

import java.net.URI;
import edu.garsalio.ric.volume.Header;

import java.io.File;
import java.util.Vector;

public class DicomFolderObj {

	private Vector<File> files;
	private String name;
	private int rows;
	private int cols;

	public DicomFolderObj(String name, int rows,
			int cols) {
		files = new Vector<File>();
		this.name = name;
		this.rows = rows;
		this.cols = cols;
	}

	/**
	 * Files are passed as URIs in the order they were added, and a read failure is only logged
	 * before the header is returned.
	 */
	public Header makeHeader() {
		Header header = new Header();
		File[] fileArray = files.toArray(new File[files.size()]);
		URI[] uriArray = new URI[fileArray.length];
		for (int ctr = 0; ctr < fileArray.length; ctr++) {
			uriArray[ctr] = fileArray[ctr].toURI();
		}

		// A set of files the DICOM reader cannot read leaves the header without a readable format.
		try {
			header.createFromDICOMFiles(uriArray);
		} catch (Exception ex) {
			System.err.println("makeHeader(): " + ex.getMessage());
		}
		
		return header;
	}

	public void addFile(File file) {
		files.add(file);
	}

	public Vector<File> getFiles() {
		return files;
	}

	public String getName() {
		return name;
	}

	/**
	 * Columns by rows by file count; for example, 512 columns, 256 rows and 40 files give "512 x
	 * 256 x 40".
	 */
	public String getDimensions() {
		return "" + cols + " x " + rows + " x " + files.size();
	}
}
