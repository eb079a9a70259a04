package edu.garsalio.ric.volume;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The orientation rules that the readers, the voxel lookups and the world transforms rely on. */
class OrientationTest {

	private static Orientation make(String orient, int cols, int rows, int slices, double colSize, double rowSize, double sliceSize) {
		return new Orientation(orient, new ImageDimensions(cols, rows, slices, 1),
				new VoxelDimensions(colSize, rowSize, sliceSize, 0), new Coordinate());
	}

	@Test
	void storedLayoutMapsToDisplay() {
		// Sagittal stack: columns run along Y, rows along Z (flipped), slices along X.
		ImageDimensions id = new ImageDimensions(4, 3, 2, 1);
		VoxelDimensions vd = new VoxelDimensions(1.5, -2.0, 3.0, 0);
		Orientation orientation = new Orientation("yzx+-+", id, vd, new Coordinate());
		assertEquals("YZX+-+", orientation.getOrientation());
		assertEquals(2, id.getX());
		assertEquals(4, id.getY());
		assertEquals(3, id.getZ());
		assertEquals(3.0, vd.getXSize());
		assertEquals(2.0, vd.getZSize());
		assertEquals(12, orientation.getXIncrement());
		assertEquals(1, orientation.getYIncrement());
		assertEquals(4, orientation.getZIncrement());
		// Y runs posterior to anterior in the file and is mirrored for display; X and Z are not.
		assertEquals(1 * 12 + 3 * 1 + 2 * 4, orientation.convertIndexToOffset(1, 0, 2));

		// Axial DICOM order (columns right to left, rows anterior to posterior, slices inferior to
		// superior): the first stored voxel shows at the right, anterior, inferior corner.
		Orientation dicom = make("XYZ--+", 8, 6, 5, 1, 1, 1);
		assertEquals(0, dicom.convertIndexToOffset(7, 0, 4));
		assertEquals(8 * 6 * 4 + 7, dicom.convertIndexToOffset(0, 0, 0));
		assertArrayEquals(new double[] { -1, 0, 0, 7 }, dicom.getOrientMat()[0]);
		assertArrayEquals(new double[] { 0, 0, -1, 4 }, dicom.getOrientMat()[2]);

		dicom.flipLR();
		assertEquals("XYZ+-+", dicom.getOrientation());
		assertEquals(7, dicom.convertIndexToOffset(7, 0, 4));
	}

	@Test
	void coordinatesAndWorldSpaceAgree() {
		Orientation orientation = make("XYZ-++", 10, 20, 30, 2, 3, 4);
		Coordinate nativeOrigin = new Coordinate(2, 5, 7);
		Coordinate displayOrigin = orientation.convertCoordinate(nativeOrigin);
		assertEquals(7, displayOrigin.xInt);
		assertEquals(14, displayOrigin.yInt);
		assertEquals(22, displayOrigin.zInt);
		assertEquals(nativeOrigin, orientation.convertCoordinateInverse(displayOrigin));

		// The sform built from the native origin gives the same mm as the display convention:
		// x grows with the display index, y and z shrink with it.
		double[][] sform = Orientation.convertNEMAToNiftiSForm("XYZ-++", 2, 5, 7, 2, 3, 4);
		Coordinate display = new Coordinate(9, 1, 3);
		Coordinate n = orientation.convertCoordinateInverse(display);
		for (int row = 0; row < 3; row++) {
			double mm = sform[row][0] * n.xDbl + sform[row][1] * n.yDbl + sform[row][2] * n.zDbl + sform[row][3];
			double expected = (row == 0) ? (9 - 7) * 2 : (row == 1) ? -(1 - 14) * 3 : -(3 - 22) * 4;
			assertEquals(expected, mm, 1e-9);
		}

		// For other axis orders the sform maps column, row and slice onto the named world axes.
		double[][] sagittal = Orientation.convertNEMAToNiftiSForm("YZX+-+", 1, 2, 3, 1.5, 2, 3);
		assertArrayEquals(new double[] { 0, 0, 3, -3 }, sagittal[0]);
		assertArrayEquals(new double[] { 1.5, 0, 0, -3 }, sagittal[1]);
		assertArrayEquals(new double[] { 0, -2, 0, 6 }, sagittal[2]);
	}

	@Test
	void stringsDefaultsAndAnalyzeCodes() {
		assertTrue(Orientation.isValidOrientationString("zxy-+-"));
		assertFalse(Orientation.isValidOrientationString("XXZ+--"));
		assertFalse(Orientation.isValidOrientationString("XYZ+-"));
		assertFalse(Orientation.isValidOrientationString(null));
		assertEquals("XYZ+--", make("", 2, 2, 2, 1, 1, 1).getOrientation());
		assertEquals("XYZ+++", Orientation.getDefaultOrientation("AVW"));
		assertEquals("Axial (Right to Left, Anterior to Posterior, Inferior to Superior)",
				Orientation.getOrientationDescription("XYZ--+"));

		String[] codes = { "XYZ+++", "XZY+++", "YZX+++", "XYZ+-+", "XZY+-+", "YZX+-+" };
		for (int code = 0; code < codes.length; code++) {
			boolean[] matches = new boolean[3];
			assertEquals(code, Orientation.convertNEMAtoAVW(codes[code], matches));
			assertArrayEquals(new boolean[] { true, true, true }, matches);
		}
		boolean[] matches = new boolean[3];
		assertEquals(3, Orientation.convertNEMAtoAVW("XYZ--+", matches));
		assertArrayEquals(new boolean[] { false, true, true }, matches);
		assertEquals(-1, Orientation.convertNEMAtoAVW("YXZ+++"));
	}

	@Test
	void qformAndSaveGeometry() {
		// A 180 degree turn about z (quaternion b = c = 0, d = 1) with qfac -1.
		double[][] sform = Orientation.convertNiftiQFormToNiftiSForm(0, 0, 1, 10, 20, 30, 2, 3, 4, -1);
		assertArrayEquals(new double[] { -2, 0, 0, 10 }, sform[0], 1e-12);
		assertArrayEquals(new double[] { 0, -3, 0, 20 }, sform[1], 1e-12);
		assertArrayEquals(new double[] { 0, 0, -4, 30 }, sform[2], 1e-12);

		// A save writes new X, Y, Z geometry back in column, row, slice order; the reader keeps the
		// old layout until reconcile.
		ImageDimensions id = new ImageDimensions(4, 3, 2, 1);
		VoxelDimensions vd = new VoxelDimensions(1, -1, 1, 0);
		Orientation orientation = new Orientation("XZY+++", id, vd, new Coordinate());
		orientation.setImageByXYZ(5, 6, 7);
		orientation.setVoxelByXYZ(0.5, 0.25, 2);
		assertEquals(5, id.getCols());
		assertEquals(7, id.getRows());
		assertEquals(6, id.getSlices());
		assertEquals(-2, vd.getRowSize(false));
		assertEquals(0.25, vd.getSliceThickness(false));
		assertEquals(4, orientation.getXDim());
		orientation.reconcile();
		assertEquals(5, orientation.getXDim());
		assertEquals(35, orientation.getYIncrement());
	}
}
