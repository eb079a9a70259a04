package edu.garsalio.ric.issn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;
import java.util.stream.Stream;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ISSN run from its window on two ROI images writes the measures and transforms computed here from the images. */
class ISSNTest {

	@Test
	void measuresAndAlignsRois(@TempDir Path dir) throws Exception {
		// Each ROI is the tiny image's nonzero voxels: all but (0,0,0) in subj1 and all but (3,2,1) in subj2.
		int[] add = { -TinyImages.value(0, 0, 0), -TinyImages.value(3, 2, 1) };
		double[][] expected = { measure(add[0]), measure(add[1]) };
		TinyImages.writeNifti(dir, "subj1_roi.nii", add[0]);
		TinyImages.writeNifti(dir, "subj2_roi.nii", add[1]);
		ISSN.main(new String[0]);
		ISSN issn = await(ISSN.class, null, Window::getWindows);
		try {
			runOnFolder(issn, dir);
			// The results sheet: each ROI's volume, centroid and eigenvalues, which add up to its total variance.
			try (HSSFWorkbook book = new HSSFWorkbook(Files.newInputStream(dir.resolve("results-roi.xls")))) {
				for (Row row : new Row[] { book.getSheet("Results").getRow(2), book.getSheet("Results").getRow(3) }) {
					double[] got = new double[5]; // volume, centroid x, y, z, eigenvalue sum
					for (int c = 1; c <= 7; c++)
						got[Math.min(c, 5) - 1] += row.getCell(c).getNumericCellValue();
					assertArrayEquals(expected[row.getCell(0).getStringCellValue().startsWith("subj1") ? 0 : 1], got, 1e-9);
				}
			}
			// One shape in both ROIs: no turn and no scale (diagonal 1), only the move onto the mean centroid.
			for (int s = 0; s < 2; s++) {
				String[] mat = Files.readString(dir.resolve("subj" + (s + 1) + ".mat")).trim().split("\\s+");
				for (int a = 0; a < 3; a++)
					assertArrayEquals(new double[] { 1, (expected[0][a + 1] + expected[1][a + 1]) / 2 - expected[s][a + 1] },
							new double[] { Double.parseDouble(mat[5 * a]), Double.parseDouble(mat[4 * a + 3]) }, 1e-4,
							"subj" + (s + 1) + ".mat row " + a);
			}
		} finally {
			SwingUtilities.invokeAndWait(issn::dispose);
		}
	}

	@Test
	void movesEachCentroidOntoTheMeanWhenScaling(@TempDir Path dir) throws Exception {
		// Two boxes of different size in an 8 x 6 x 4 grid of 1 mm voxels, run with the default translation, rotation and scaling.
		int[][] boxes = { { 0, 3, 0, 2, 0, 1 }, { 1, 6, 1, 4, 1, 3 } };
		for (int s = 0; s < 2; s++) {
			ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, 8, 6, 4, 1, 1, 1, 1 }, 1, 1, 1, 1);
			buf.put(123, (byte) 2).putInt(32, 16384).put(38, (byte) 'r');
			int[] b = boxes[s];
			for (int ctr = 0; ctr < 8 * 6 * 4; ctr++)
				if (ctr % 8 >= b[0] && ctr % 8 <= b[1] && ctr / 8 % 6 >= b[2] && ctr / 8 % 6 <= b[3] && ctr / 48 >= b[4] && ctr / 48 <= b[5])
					buf.putShort(352 + 2 * ctr, (short) 1);
			Files.write(dir.resolve("subj" + (s + 1) + "_roi.nii"), buf.array());
		}
		ISSN.main(new String[0]);
		ISSN issn = await(ISSN.class, null, Window::getWindows);
		try {
			runOnFolder(issn, dir);
			// Each subject's transform takes its centroid (from the results sheet) onto the mean of both.
			double[][] centroid = new double[2][3];
			try (HSSFWorkbook book = new HSSFWorkbook(Files.newInputStream(dir.resolve("results-roi.xls")))) {
				for (Row row : new Row[] { book.getSheet("Results").getRow(2), book.getSheet("Results").getRow(3) })
					for (int a = 0; a < 3; a++)
						centroid[row.getCell(0).getStringCellValue().startsWith("subj1") ? 0 : 1][a] = row.getCell(a + 2).getNumericCellValue();
			}
			for (int s = 0; s < 2; s++) {
				String[] mat = Files.readString(dir.resolve("subj" + (s + 1) + ".mat")).trim().split("\\s+");
				for (int a = 0; a < 3; a++) {
					double moved = Double.parseDouble(mat[4 * a + 3]);
					for (int c = 0; c < 3; c++)
						moved += Double.parseDouble(mat[4 * a + c]) * centroid[s][c];
					assertEquals((centroid[0][a] + centroid[1][a]) / 2, moved, 1e-2, "subj" + (s + 1) + " axis " + a);
				}
			}
		} finally {
			SwingUtilities.invokeAndWait(issn::dispose);
		}
	}

	/** Selects the folder in the window, presses Start and waits for "Done!" and the end of the run. */
	private static void runOnFolder(ISSN issn, Path dir) throws Exception {
		SwingUtilities.invokeLater(await(AbstractButton.class, "Select...", () -> new Component[] { issn })::doClick);
		JFileChooser chooser = await(JFileChooser.class, null, Window::getWindows);
		SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(dir.toFile()); chooser.approveSelection(); });
		SwingUtilities.invokeAndWait(await(AbstractButton.class, "Start", () -> new Component[] { issn })::doClick);
		JOptionPane done = await(JOptionPane.class, null, issn::getOwnedWindows);
		assertEquals("Done!", done.getMessage());
		SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(done)::dispose);
		await(AbstractButton.class, "Start", () -> new Component[] { issn }); // the run has closed its log
	}

	/** Volume, centroid and total variance of a ROI in mm; the program turns the file's XYZ+++ into XYZ+--. */
	private static double[] measure(int add) {
		double n = 0, x = 0, y = 0, z = 0, sq = 0;
		for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++)
			if (TinyImages.valueAt(ctr) + add != 0) {
				double i = ctr % 4 * 1.5, j = (2 - ctr / 4 % 3) * 2, k = (1 - ctr / 12) * 3.25;
				n++; x += i; y += j; z += k; sq += i * i + j * j + k * k;
			}
		return new double[] { n * 1.5 * 2 * 3.25, x / n, y / n, z / n, sq / n - (x * x + y * y + z * z) / (n * n) };
	}

	/** Waits for the first showing, enabled component of a type (a button: with this text) in these windows. */
	private static <T> T await(Class<T> type, String text, Supplier<Component[]> in) throws InterruptedException {
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			T found = all(in.get()).filter(c -> type.isInstance(c) && c.isEnabled()
					&& (text == null || text.equals(((AbstractButton) c).getText()))).map(type::cast).findFirst().orElse(null);
			if (found != null)
				return found;
		}
		throw new AssertionError("timed out waiting for " + type.getSimpleName() + " " + text);
	}

	private static Stream<Component> all(Component[] in) {
		return Stream.of(in).filter(Component::isShowing).flatMap(c -> Stream.concat(Stream.of(c),
				c instanceof Container ? all(((Container) c).getComponents()) : Stream.empty()));
	}
}
