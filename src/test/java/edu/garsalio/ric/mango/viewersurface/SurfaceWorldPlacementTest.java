/*
 * Writes a made-up NIfTI volume whose voxels hold a distance field around one voxel, builds a
 * surface from it through Manager, exports that surface in three formats and checks where the
 * points land; it also reads hand-written ASCII and binary VTK cubes back through SurfaceReader.
 * sphereImage supplies the volume for every test; points parses each exported file back into a
 * flat x, y, z array, and centre reduces that array to the midpoint of its bounding box, so the
 * sphere's centre can be compared per format within 0.1 mm. Each test builds its own Manager and
 * writes only into its own temporary directory.
 */
package edu.garsalio.ric.mango.viewersurface;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceData;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.bv.BrainVisaMeshFormat;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.gifti.GiftiFormat;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.vtk.VTKFormat;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceVolume;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.formats.gifti.GiftiReader;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Build Surface on a made image stored right, anterior, superior (sform only), then Export As GIFTI, VTK
 * and BrainVisa: the sphere must sit on the image's world coordinates (GIFTI), on its stored voxel
 * grid in mm (VTK) and on its left, posterior, inferior voxel grid in mm (BrainVisa). A VTK cube wound
 * outward must measure a positive volume when read back, and read back in binary with overlay colours.
 */
class SurfaceWorldPlacementTest {

	/**
	 * Side of the cubic volume in voxels; the BrainVisa centres expected below are 63 minus each
	 * voxel index, e.g. 63 - 40 = 23.
	 */
	private static final int DIM = 64;

	/** 64^3 floats, 1 mm, sform offsets -32, 200 - 10 * distance to voxel (40, 30, 24). */
	private static File sphereImage(Path dir) throws Exception {
		// 352 header bytes, then DIM^3 little-endian float32 voxels of 4 bytes each.
		ByteBuffer buf = ByteBuffer.allocate(352 + DIM * DIM * DIM * 4).order(ByteOrder.LITTLE_ENDIAN);
		buf.put(TinyImages.niftiHeader(new int[] { 3, DIM, DIM, DIM, 1, 1, 1, 1 }, 1, 1, 1, 1).array(), 0, 352);
		buf.putShort(70, (short) 16).putShort(72, (short) 32).put(123, (byte) 2); // float32, mm
		buf.putShort(252, (short) 0).putShort(254, (short) 1); // qform code 0, sform code 1
		for (int row = 0; row < 3; row++) {
			// Row r of the sform (srow_x, srow_y, srow_z at bytes 280, 296, 312) gets 1 on its
			// diagonal and -32 as its translation, so world = index - 32 on each axis: voxel (40,
			// 30, 24) lands at (8, -2, -8), the GIFTI centre expected below.
			buf.putFloat(280 + 16 * row + 4 * row, 1);
			buf.putFloat(280 + 16 * row + 12, -32);
		}
		// Voxels follow the header with i varying fastest, then j, then k, so voxel (i, j, k) goes
		// to byte 352 + 4 * (i + 64 * (j + 64 * k)).
		int index = 352;
		for (int k = 0; k < DIM; k++)
			for (int j = 0; j < DIM; j++)
				for (int i = 0; i < DIM; i++, index += 4)
					buf.putFloat(index, (float) (200 - 10 * Math.sqrt((i - 40) * (i - 40) + (j - 30) * (j - 30) + (k - 24) * (k - 24))));
		File image = dir.resolve("sphere.nii").toFile();
		Files.write(image.toPath(), buf.array());
		return image;
	}

	@Test
	void builtSphereExportsOnTheImageCoordinates(@TempDir Path dir) throws Exception {
		Manager manager = new Manager();
		manager.addNewVolume(sphereImage(dir).toURI());
		// point error 0: no decimation, which may flatten a pole by up to 1.5 times the error
		manager.buildSurface(50, false, true, false, false, 0, 0, 1, 1, 1, true, 0, 44, 1);
		Surface[] surfaces = { manager.getBaseSurface() };

		SurfaceFormat[] formats = { new GiftiFormat(), new VTKFormat(), new BrainVisaMeshFormat() };
		// Expected bounding-box centres: world mm for GIFTI, the stored voxel indices for VTK (1
		// mm voxels), and each index flipped as 63 - index for BrainVisa.
		double[][] centres = { { 8, -2, -8 }, { 40, 30, 24 }, { 23, 33, 39 } };
		for (int ctr = 0; ctr < formats.length; ctr++) {
			File file = dir.resolve("sphere." + formats[ctr].getPreferredFileExtension()).toFile();
			// The options panel is built before each write here, as the next test also does ahead
			// of setOptions.
			formats[ctr].getOptionsPanel(surfaces, new Shape[0], manager);
			formats[ctr].writeSurfaceFile(file, surfaces, new Shape[0], manager);
			// centre uses only the extreme points on each axis, so a flattened pole would shift it
			// past the 0.1 mm tolerance; hence point error 0 above.
			assertArrayEquals(centres[ctr], centre(points(file, surfaces[0].getNumPoints())), 0.1, file.getName());
		}
	}

	@Test
	void binaryBrainVisaExportOverALargerFileKeepsNoOldBytes(@TempDir Path dir) throws Exception {
		Manager manager = new Manager();
		manager.addNewVolume(sphereImage(dir).toURI());
		manager.buildSurface(50, false, true, false, false, 0, 0, 1, 1, 1, true, 0.2, 44, 1);
		Surface[] surfaces = { manager.getBaseSurface() };
		BrainVisaMeshFormat format = new BrainVisaMeshFormat();
		format.getOptionsPanel(surfaces, new Shape[0], manager);
		// Switches the export to binary, so the byte comparison below covers the binary writer.
		format.setOptions("Text=false");
		File fresh = dir.resolve("fresh.mesh").toFile(), old = dir.resolve("old.mesh").toFile();
		format.writeSurfaceFile(fresh, surfaces, new Shape[0], manager);
		// a previous export of a bigger mesh
		Files.write(old.toPath(), new byte[2 * (int) fresh.length()]);
		format.writeSurfaceFile(old, surfaces, new Shape[0], manager);
		assertArrayEquals(Files.readAllBytes(fresh.toPath()), Files.readAllBytes(old.toPath()));
	}

	@Test
	void vtkCubeReadBackMeasuresItsVolume(@TempDir Path dir) throws Exception {
		Manager manager = new Manager();
		manager.addNewVolume(sphereImage(dir).toURI());
		File cube = dir.resolve("cube.vtk").toFile();
		// side 20, each face wound counterclockwise seen from outside
		Files.writeString(cube.toPath(), "# vtk DataFile Version 3.0\ncube\nASCII\nDATASET POLYDATA\nPOINTS 8 float\n"
				+ "0 0 0 20 0 0 20 20 0 0 20 0 0 0 20 20 0 20 20 20 20 0 20 20\nPOLYGONS 12 48\n"
				+ "3 0 2 1\n3 0 3 2\n3 4 5 6\n3 4 6 7\n3 0 1 5\n3 0 5 4\n"
				+ "3 3 6 2\n3 3 7 6\n3 0 4 7\n3 0 7 3\n3 1 2 6\n3 1 6 5\n");

		// doReadFile returns an array of Surface; its first element is cast to SurfaceData and
		// wrapped in a CompositeSurface for measuring.
		CompositeSurface read = new CompositeSurface((SurfaceData) new SurfaceReader().doReadFile(cube, manager, null, true, null)[0]);
		SurfaceVolume measure = new SurfaceVolume(manager, read, null, null);
		measure.calculateSurfaceVolumeSync(null);
		// Side 20 gives 20^3 = 8000; the faces wound outward are what make the measured volume
		// positive.
		assertEquals(8000, measure.getResult(), 1e-3);
	}

	@Test
	void binaryVtkWithOverlayColoursReadsBack(@TempDir Path dir) throws Exception {
		Manager manager = new Manager();
		manager.addNewVolume(sphereImage(dir).toURI());
		// the cube above as Export As VTK writes it in binary for a surface showing overlay colours
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// DataOutputStream writes big-endian values, the byte order legacy VTK binary files use.
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("# vtk DataFile Version 3.0\ncube\nBINARY\nDATASET POLYDATA\nPOINTS 8 float\n");
		for (int point : new int[] { 0, 0, 0, 20, 0, 0, 20, 20, 0, 0, 20, 0, 0, 0, 20, 20, 0, 20, 20, 20, 20, 0, 20, 20 })
			out.writeFloat(point);
		out.writeBytes("POLYGONS 12 48\n");
		// The same twelve triangles as the ASCII cube; each is written after its vertex count 3,
		// so the 48 of POLYGONS 12 48 is 12 x 4 ints.
		int[] indices = { 0, 2, 1, 0, 3, 2, 4, 5, 6, 4, 6, 7, 0, 1, 5, 0, 5, 4, 3, 6, 2, 3, 7, 6, 0, 4, 7, 0, 7, 3, 1, 2, 6, 1, 6, 5 };
		for (int ctr = 0; ctr < indices.length; ctr += 3) {
			out.writeInt(3);
			out.writeInt(indices[ctr]);
			out.writeInt(indices[ctr + 1]);
			out.writeInt(indices[ctr + 2]);
		}
		out.writeBytes("POINT_DATA 8\nNORMALS normals float\n");
		// 24 floats: one three-component normal for each of the 8 points.
		for (int ctr = 0; ctr < 24; ctr++)
			out.writeFloat(1);
		out.writeBytes("COLOR_SCALARS overlay 4\n");
		// Four-component colour scalars take one unsigned byte per component in binary, so 8
		// points take 32 bytes; 255 needs a cast because Java bytes are signed.
		for (int ctr = 0; ctr < 8; ctr++)
			out.write(new byte[] { 120, 60, 30, (byte) 255 });
		File cube = dir.resolve("cube.vtk").toFile();
		Files.write(cube.toPath(), bytes.toByteArray());

		Surface[] read = new SurfaceReader().doReadFile(cube, manager, null, true, null);
		assertNotNull(read);
		CompositeSurface surface = new CompositeSurface((SurfaceData) read[0]);
		assertEquals(8, surface.getNumPoints());
		assertEquals(12, surface.getNumTriangles());
	}

	/** The points as written: GIFTI through its reader, VTK and BrainVisa from their text. */
	private static float[] points(File file, int numPoints) throws Exception {
		if (file.getName().endsWith(".gii")) {
			// GIFTI is parsed by its reader; the absolute bulk get copies the whole buffer without
			// moving its position.
			FloatBuffer buffer = new GiftiReader(file).parseGiftiXML(false).getPoints();
			float[] points = new float[buffer.capacity()];
			buffer.get(0, points);
			return points;
		}
		String text = Files.readString(file.toPath());
		// VTK: every number after the word float of the POINTS line (the + 5 skips that word), one
		// match per coordinate; BrainVisa: each (x,y,z) triple from the first parenthesis on,
		// three capture groups per match.
		Matcher matcher = Pattern.compile(file.getName().endsWith(".vtk") ? "-?[\\d.]+(?:e[-+]?\\d+)?" : "\\(([^,]+),([^,]+),([^)]+)\\)")
				.matcher(text.substring(file.getName().endsWith(".vtk") ? text.indexOf("float", text.indexOf("POINTS")) + 5 : text.indexOf("(")));
		float[] points = new float[numPoints * 3];
		for (int ctr = 0; ctr < points.length; ) {
			matcher.find();
			// groupCount is 0 for the VTK pattern, whose only group does not capture, so group 0
			// (the whole match) is read; for BrainVisa it is 3 and groups 1 to 3 are read, with
			// trim dropping spaces around the commas.
			for (int group = Math.min(1, matcher.groupCount()); group <= matcher.groupCount(); group++)
				points[ctr++] = Float.parseFloat(matcher.group(group).trim());
		}
		return points;
	}

	private static double[] centre(float[] points) {
		double[] centre = new double[3];
		for (int axis = 0; axis < 3; axis++) {
			// Seeds that any coordinate replaces; an empty array keeps them and yields (MAX +
			// -MAX) / 2 = 0.
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			for (int ctr = axis; ctr < points.length; ctr += 3) {
				min = Math.min(min, points[ctr]);
				max = Math.max(max, points[ctr]);
			}
			// Midpoint of the extent, e.g. x from 25 to 55 gives 40, however the points are spread
			// between.
			centre[axis] = (min + max) / 2;
		}
		return centre;
	}
}
