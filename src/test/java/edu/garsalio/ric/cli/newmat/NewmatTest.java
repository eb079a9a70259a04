package edu.garsalio.ric.cli.newmat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * resizer widens 4 columns to 6, one empty column on each side; padding, cropping and reslicing an
 * image with an sform and a qform keep its voxels where they were in the world.
 */
class NewmatTest {

	@Test
	void padsColumns(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "brain.nii", 0);

		TinyImages.run(() -> Newmat.main(new String[] { nii.toString(), "6", "3", "2", "wide.nii.gz" }));

		TinyImages.Image wide = TinyImages.readNifti(dir.resolve("wide.nii.gz").toFile());
		assertEquals(6, wide.dim()[1]);
		assertEquals(TinyImages.ROWS, wide.dim()[2]);
		assertEquals(TinyImages.SLICES, wide.dim()[3]);
		for (int ctr = 0; ctr < wide.values().length; ctr++) {
			int col = ctr % 6;
			int row = ctr / 6;
			double expected = col == 0 || col == 5 ? 0 : TinyImages.value(col - 1, row % 3, row / 3);
			assertEquals(expected, wide.values()[ctr], 1e-6, "voxel " + ctr);
		}
	}
	/**
	 * Each input voxel's world position, by the input's sform and then by its qform, is taken back to
	 * the output's voxels by the output's form of the same kind: it lands on an output voxel (every
	 * voxel that is kept) holding its value. The 2 mm image runs right to left in x, and world x 0
	 * falls between its voxels 1 and 2.
	 */
	@Test
	void keepsWorldPosition(@TempDir Path dir) throws Exception {
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, 4, 3, 2, 1 }, -1, 2, 2, 2);
		buf.put(123, (byte) 2);
		buf.putShort(252, (short) 1).putShort(254, (short) 2);
		buf.putFloat(260, 1); // quatern_c 1: half a turn about y, which qfac -1 makes a flip of x
		float[] offset = { 3, -2, -2 };
		for (int row = 0; row < 3; row++) {
			buf.putFloat(268 + 4 * row, offset[row]);
			buf.putFloat(280 + 20 * row, row == 0 ? -2 : 2);
			buf.putFloat(292 + 16 * row, offset[row]);
		}
		for (int ctr = 0; ctr < 24; ctr++)
			buf.putShort(352 + 2 * ctr, (short) (10 + ctr));
		File nii = dir.resolve("in.nii").toFile();
		Files.write(nii.toPath(), buf.array());
		ByteBuffer in = ByteBuffer.wrap(buf.array()).order(ByteOrder.LITTLE_ENDIAN);

		String[][] runs = { { "1", "2", "0", "1", "1", "0" }, { "-1", "0", "-1", "0", "0", "-1" },
				{ "-reslice", "2", "2", "1", "4", "4", "4" } };
		for (String[] run : runs) {
			String[] args = new String[run.length + 2];
			args[0] = nii.toString();
			System.arraycopy(run, 0, args, 1, run.length);
			args[args.length - 1] = "out.nii.gz";
			TinyImages.run(() -> Newmat.main(args));
			ByteBuffer out;
			try (GZIPInputStream gz = new GZIPInputStream(new FileInputStream(dir.resolve("out.nii.gz").toFile()))) {
				out = ByteBuffer.wrap(gz.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
			}
			int[] dim = { out.getShort(42), out.getShort(44), out.getShort(46) };
			for (boolean sform : new boolean[] { true, false }) {
				double[][] from = form(in, sform), to = form(out, sform);
				int landed = 0;
				for (int ctr = 0; ctr < 24; ctr++) {
					int[] ijk = { ctr % 4, ctr / 4 % 3, ctr / 12 };
					int[] at = new int[3];
					for (int axis = 0; axis < 3; axis++) {
						// both forms are diagonal: the world coordinate along an axis comes from that axis alone
						double index = (from[axis][axis] * ijk[axis] + from[axis][3] - to[axis][3]) / to[axis][axis];
						at[axis] = (int) Math.round(index);
						if (Math.abs(index - at[axis]) > 1e-4 || at[axis] < 0 || at[axis] >= dim[axis])
							at = null;
						if (at == null)
							break;
					}
					if (at != null) {
						landed++;
						int index = at[0] + dim[0] * (at[1] + dim[1] * at[2]);
						assertEquals(10 + ctr, out.getShort((int) out.getFloat(108) + 2 * index), String.join(" ", run));
					}
				}
				assertEquals(Math.min(24, dim[0] * dim[1] * dim[2]), landed, String.join(" ", run) + (sform ? " sform" : " qform"));
			}
		}
	}

	/** The sform rows, or the qform as a matrix as the NIfTI-1 standard makes it from its quaternion. */
	private static double[][] form(ByteBuffer hdr, boolean sform) {
		double[][] form = new double[3][4];
		double b = hdr.getFloat(256), c = hdr.getFloat(260), d = hdr.getFloat(264);
		double a = Math.sqrt(Math.max(0, 1 - b * b - c * c - d * d));
		double[][] r = { { a * a + b * b - c * c - d * d, 2 * (b * c - a * d), 2 * (b * d + a * c) },
				{ 2 * (b * c + a * d), a * a + c * c - b * b - d * d, 2 * (c * d - a * b) },
				{ 2 * (b * d - a * c), 2 * (c * d + a * b), a * a + d * d - b * b - c * c } };
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 4; col++)
				form[row][col] = sform ? hdr.getFloat(280 + 16 * row + 4 * col)
						: col == 3 ? hdr.getFloat(268 + 4 * row)
								: r[row][col] * hdr.getFloat(80 + 4 * col) * (col == 2 && hdr.getFloat(76) < 0 ? -1 : 1);
		return form;
	}
}
