/*
 * Builds a GIFTI model by hand, writes it, parses it back, and compares the points, triangle
 * indices and title metadata. Points are gzip-base64 encoded big endian and triangles are ASCII
 * little endian, so one round trip covers two encodings and both byte orders.
 */
package edu.garsalio.ric.visualization.surface.io.formats.gifti;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A tetrahedron written through the GIFTI writer reads back with the same points and triangles. */
class GiftiTest {

	@Test
	void writeAndReadTriangleMesh(@TempDir File dir) throws Exception {
		// Four points of three floats each. Values such as 10.5, -20.25 and 30.125 are exact in
		// binary, so the arrays can be compared without tolerance.
		float[] points = { 0, 0, 0, 10.5f, 0, 0, 0, -20.25f, 0, 0, 0, 30.125f };
		// Four triangles of three indices each into the four points.
		int[] triangles = { 0, 2, 1, 0, 1, 3, 0, 3, 2, 1, 2, 3 };

		GIFTI gifti = new GIFTI(new HashMap<String, String>());
		Map<String, String> metadata = new HashMap<String, String>();
		metadata.put("ImageTitle", "tetra");
		gifti.addMetadata(metadata);
		gifti.addDataArray(new DataArray(attributes("NIFTI_INTENT_POINTSET", "NIFTI_TYPE_FLOAT32", 4, "GZipBase64Binary", "BigEndian"),
				FloatBuffer.wrap(points)));
		gifti.addDataArray(new DataArray(attributes("NIFTI_INTENT_TRIANGLE", "NIFTI_TYPE_INT32", 4, "ASCII", "LittleEndian"),
				IntBuffer.wrap(triangles)));

		File file = new File(dir, "tetra.surf.gii");
		new GiftiWriter(gifti, file, true).writeGiftiXML();
		GIFTI read = new GiftiReader(file).parseGiftiXML(false);

		// Each array is sized by buffer capacity and filled with an absolute bulk get, which
		// ignores the buffer's position.
		float[] pointsRead = new float[read.getPoints().capacity()];
		read.getPoints().get(0, pointsRead);
		int[] trianglesRead = new int[read.getIndices().capacity()];
		read.getIndices().get(0, trianglesRead);

		assertEquals(4, read.getNumPoints());
		assertArrayEquals(points, pointsRead);
		assertArrayEquals(triangles, trianglesRead);
		assertEquals("tetra", read.getMetadata().get("ImageTitle"));
	}

	/**
	 * Dim0 is the number of rows (points or triangles) and Dim1 fixes three values per row; both
	 * arrays here have four rows.
	 */
	private static Map<String, String> attributes(String intent, String dataType, int rows, String encoding, String endian) {
		Map<String, String> atts = new HashMap<String, String>();
		atts.put("Intent", intent);
		atts.put("DataType", dataType);
		atts.put("ArrayIndexingOrder", "RowMajorOrder");
		atts.put("Dimensionality", "2");
		atts.put("Dim0", String.valueOf(rows));
		atts.put("Dim1", "3");
		atts.put("Encoding", encoding);
		atts.put("Endian", endian);
		return atts;
	}
}
