/*
 * Narrows directory listings to candidate DICOM files by rejecting directories, hidden files,
 * Thumbs.db and names starting with a dot or underscore. When built with readHeader true, each
 * remaining file is also opened and its leading bytes are compared with DCM.magicNumber.
 */
package edu.garsalio.ric.dicom;

import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.DCM;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.nio.ByteBuffer;

public class DicomFileFilter implements FileFilter {
	private boolean readHeader;

	public DicomFileFilter(boolean readHeader) {
		this.readHeader = readHeader;
	}

	public boolean accept(File file) {
		String name = file.getName();
		if (name.startsWith(".")) {
			return false;
		}
		if (name.startsWith("_")) {
			return false;
		}
		if (file.isHidden()) {
			return false;
		}
		if (name.equals("Thumbs.db")) {
			return false;
		}
		if (file.isDirectory()) {
			return false;
		}
		return (readHeader) ? isDICOM(file) : true;
	}

	/**
	 * Reads into a 348-byte buffer and accepts the file when the four bytes at offset 0, or the
	 * four at offset 128, match DCM.magicNumber. Any exception while opening or reading makes the
	 * file count as not DICOM.
	 */
	private boolean isDICOM(File headerFile) {
		BufferedInputStream fileIn = null;
		Exception exception = null;
		ByteBuffer byteBuffer = null;
		byte[] byteArray = new byte[348];
		try {
			fileIn = Utilities.getInputStream(headerFile.toURI(), false);
			fileIn.read(byteArray);
			byteBuffer = ByteBuffer.wrap(byteArray);
		} catch (Exception ex) {
			exception = ex;
		} finally {
			try {
				// Runs even when opening failed, and any failure here is ignored so it cannot
				// replace the result.
				fileIn.close();
			} catch (Exception ex) {
			}
		}
		if (exception != null) {
			return false;
		}
		byte[] magicDicom1 = new byte[4];
		magicDicom1[0] = byteBuffer.get(0);
		magicDicom1[1] = byteBuffer.get(1);
		magicDicom1[2] = byteBuffer.get(2);
		magicDicom1[3] = byteBuffer.get(3);

		byte[] magicDicom2 = new byte[4];
		magicDicom2[0] = byteBuffer.get(128);
		magicDicom2[1] = byteBuffer.get(129);
		magicDicom2[2] = byteBuffer.get(130);
		magicDicom2[3] = byteBuffer.get(131);

		if (((magicDicom1[0] == DCM.magicNumber[0]) && (magicDicom1[1] == DCM.magicNumber[1]) && (magicDicom1[2] == DCM.magicNumber[2]) && (magicDicom1[3] == DCM.magicNumber[3]))
				|| ((magicDicom2[0] == DCM.magicNumber[0]) && (magicDicom2[1] == DCM.magicNumber[1]) && (magicDicom2[2] == DCM.magicNumber[2]) && (magicDicom2[3] == DCM.magicNumber[3]))) {
			return true;
		} else {
			return false;
		}
	}
}
