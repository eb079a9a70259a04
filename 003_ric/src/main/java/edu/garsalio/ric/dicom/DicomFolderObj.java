package edu.garsalio.ric.dicom;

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

	public Header makeHeader() {
		Header header = new Header();
		File[] fileArray = files.toArray(new File[files.size()]);
		header.readDICOMFiles(fileArray, false);

		// A second read with different arguments runs only when the first read produced no DCM.
		if (header.getDCM() == null) {
			//no DICOM data was read from the set of files, so try reading them again
			header.readDICOMFiles(fileArray, 0, true);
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

	public String getDimensions() {
		// For example, 512 columns, 256 rows and 40 files give "512 x 256 x 40".
		return "" + cols + " x " + rows + " x " + files.size();
	}
}
