/*
 * A fixed lookup from image storage SOP class UID to its display name, filled once when the class
 * is first loaded and readable from then on without any setup. Callers read it through the public
 * map; a UID that is not in the table gives null from get.
 */
package edu.garsalio.ric.volume.formats.dicom;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Names of the image storage SOP classes (DICOM PS3.6 Annex A), by SOP class UID. Series shows the name of its
 * first image's SOP class as the image type description.
 */
public final class Constants {

	/**
	 * Keys are dotted UID strings matched by exact string equality, so a UID with trailing padding
	 * or spaces finds no entry.
	 */
	public static final Map<String, String> SOP_CLASS_DEFINITIONS;

	static {
		// A HashMap, so iterating the table does not follow the order of the puts below.
		Map<String, String> map = new HashMap<String, String>();
		map.put("1.2.840.10008.5.1.4.1.1.1", "Computed Radiography Image Storage");
		map.put("1.2.840.10008.5.1.4.1.1.1.1", "Digital X-Ray Image Storage - For Presentation");
		map.put("1.2.840.10008.5.1.4.1.1.1.1.1", "Digital X-Ray Image Storage - For Processing");
		map.put("1.2.840.10008.5.1.4.1.1.1.2", "Digital Mammography X-Ray Image Storage - For Presentation");
		map.put("1.2.840.10008.5.1.4.1.1.1.2.1", "Digital Mammography X-Ray Image Storage - For Processing");
		map.put("1.2.840.10008.5.1.4.1.1.2", "CT Image Storage");
		map.put("1.2.840.10008.5.1.4.1.1.2.1", "Enhanced CT Image Storage");
		map.put("1.2.840.10008.5.1.4.1.1.3.1", "Ultrasound Multi-frame Image Storage");
		map.put("1.2.840.10008.5.1.4.1.1.4", "MR Image Storage");
		map.put("1.2.840.10008.5.1.4.1.1.4.1", "Enhanced MR Image Storage");
		map.put("1.2.840.10008.5.1.4.1.1.4.2", "MR Spectroscopy Storage");
		map.put("1.2.840.10008.5.1.4.1.1.6.1", "Ultrasound Image Storage");
		map.put("1.2.840.10008.5.1.4.1.1.7", "Secondary Capture Image Storage");
		map.put("1.2.840.10008.5.1.4.1.1.7.1", "Multi-frame Single Bit Secondary Capture Image Storage");
		map.put("1.2.840.10008.5.1.4.1.1.7.2", "Multi-frame Grayscale Byte Secondary Capture Image Storage");
		map.put("1.2.840.10008.5.1.4.1.1.7.3", "Multi-frame Grayscale Word Secondary Capture Image Storage");
		map.put("1.2.840.10008.5.1.4.1.1.7.4", "Multi-frame True Color Secondary Capture Image Storage");
		map.put("1.2.840.10008.5.1.4.1.1.12.1", "X-Ray Angiographic Image Storage");
		map.put("1.2.840.10008.5.1.4.1.1.12.2", "X-Ray Radiofluoroscopic Image Storage");
		map.put("1.2.840.10008.5.1.4.1.1.20", "Nuclear Medicine Image Storage");
		map.put("1.2.840.10008.5.1.4.1.1.128", "Positron Emission Tomography Image Storage");
		map.put("1.2.840.10008.5.1.4.1.1.130", "Enhanced PET Image Storage");
		map.put("1.2.840.10008.5.1.4.1.1.481.1", "RT Image Storage");
		// Only the unmodifiable view escapes the initializer, so any attempt to change the table
		// throws UnsupportedOperationException.
		SOP_CLASS_DEFINITIONS = Collections.unmodifiableMap(map);
	}

	/**
	 * Never instantiated; the class only holds the static table.
	 */
	private Constants() {
	}
}
