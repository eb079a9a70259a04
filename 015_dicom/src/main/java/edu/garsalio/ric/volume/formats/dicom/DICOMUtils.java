package edu.garsalio.ric.volume.formats.dicom;

import edu.garsalio.ric.volume.Orientation;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Helpers shared by the DICOM writers.
 */
public class DICOMUtils {
	//--Constants------------------------------------------------------------------------------------------------------
	/**
	 * Root for UIDs derived from a UUID (PS3.5 B.2).
	 */
	private static final String UUID_UID_ROOT = "2.25.";
	//-----------------------------------------------------------------------------------------------------------------

	private DICOMUtils() {
	}

	/**
	 * Makes a new unique UID from a random UUID read as one unsigned 128-bit decimal number, for
	 * example "2.25.329800735698586629295641978511506172918". The result has at most 44 characters.
	 */
	public static String createUID() {
		UUID uuid = UUID.randomUUID();
		ByteBuffer bytes = ByteBuffer.allocate(16);

		bytes.putLong(uuid.getMostSignificantBits());
		bytes.putLong(uuid.getLeastSignificantBits());

		return UUID_UID_ROOT + new BigInteger(1, bytes.array()).toString();
	}

	/**
	 * The NIfTI sform for a NEMA orientation string such as "XYZ+--", an origin and the voxel sizes,
	 * as Orientation computes it.
	 */
	public static double[][] convertNEMAToNiftiSForm(String orientation, double xOrigin, double yOrigin, double zOrigin,
			double xSize, double ySize, double zSize) {
		return Orientation.convertNEMAToNiftiSForm(orientation, xOrigin, yOrigin, zOrigin, xSize, ySize, zSize);
	}
}
