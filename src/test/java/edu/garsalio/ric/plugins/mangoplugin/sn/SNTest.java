package edu.garsalio.ric.plugins.mangoplugin.sn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin's steps, through its window's buttons, on a 32 x 45 x 32 image of 4 mm voxels holding a bright box (the
 * head): Transform, Done, four landmarks on one axial level (no AC-PC tilt), the origin picked one voxel past the
 * default target origin (64, 106 - (256 - 180) / 2 = 68, 88 mm) on each axis, Find and Done. The image's transform then
 * moves the picked voxel onto the target and scales each axis about it by the head's extent over the target box's,
 * 136 x 172 x 118 mm.
 */
class SNTest {
	private static final int NX = 32, NY = 45, NZ = 32;

	@Test
	void scalesTheHeadToTheTargetBox(@TempDir Path dir) throws Exception {
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, NX, NY, NZ, 1 }, 1, 4, 4, 4);
		for (int ctr = 0; ctr < NX * NY * NZ; ctr++) {
			int x = ctr % NX, y = ctr / NX % NY, z = ctr / (NX * NY);
			buf.putShort(352 + 2 * ctr, (short) (x >= 4 && x <= 27 && y >= 5 && y <= 40 && z >= 3 && z <= 28 ? 1000 : 0));
		}
		File nii = dir.resolve("head.nii").toFile();
		Files.write(nii.toPath(), buf.array());

		boolean started = TinyImages.startProgram();
		SliceViewer viewer = Mango.getInstance().addViewer(nii.toURI(), false);
		SwingUtilities.invokeAndWait(() -> new SN().doOperation(Mango.getInstance(), viewer));
		press("transform");
		press("midsag");
		String[] landmarks = { "CC", "TN", "SC", "CB" };
		for (int ctr = 0; ctr < landmarks.length; ctr++) {
			viewer.setCurrentIndex(new Coordinate(16, 16 + 6 * ctr, 16));
			press(landmarks[ctr]);
		}
		press("align");
		viewer.setCurrentIndex(new Coordinate(17, 18, 23));
		press("origin");
		press("acpc");
		press("find bounding box");
		press("complete");
		double[][] matrix = viewer.getMangoData().getBaseScreenImage().getImageVolume().getImageTransform().getMatrixCopy();
		SwingUtilities.invokeAndWait(started ? Mango.getInstance()::exit : viewer::forceDispose);

		// the head spans voxels 4..27, 5..40 and 3..28 (in any order of the axes' directions)
		double[] scale = { 23 * 4 / 136.0, 35 * 4 / 172.0, 25 * 4 / 118.0 }, origin = { 64, 68, 88 };
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 4; col++)
				assertEquals(col == row ? scale[row] : col == 3 ? origin[row] * (1 - scale[row]) / 4 + 1 : 0, matrix[row][col],
						1e-9, row + "," + col);
	}

	/** Four landmarks on a line rising one voxel in z for each in y: Align turns the image by 45 degrees. */
	@Test
	void alignsATiltedACPCLine(@TempDir Path dir) throws Exception {
		File nii = dir.resolve("tilt.nii").toFile();
		Files.write(nii.toPath(), TinyImages.niftiHeader(new int[] { 3, NX, NY, NZ, 1 }, 1, 4, 4, 4).array());
		boolean started = TinyImages.startProgram();
		SliceViewer viewer = Mango.getInstance().addViewer(nii.toURI(), false);
		SwingUtilities.invokeAndWait(() -> new SN().doOperation(Mango.getInstance(), viewer));
		press("transform");
		press("midsag");
		String[] landmarks = { "CC", "TN", "SC", "CB" };
		for (int ctr = 0; ctr < landmarks.length; ctr++) {
			viewer.setCurrentIndex(new Coordinate(16, 10 + 6 * ctr, 6 + 6 * ctr));
			press(landmarks[ctr]);
		}
		press("align");
		double[][] matrix = viewer.getMangoData().getBaseScreenImage().getImageVolume().getImageTransform().getMatrixCopy();
		SwingUtilities.invokeAndWait(started ? Mango.getInstance()::exit : viewer::forceDispose);

		assertEquals(Math.sqrt(0.5), matrix[1][1], 1e-9);
		assertEquals(Math.sqrt(0.5), matrix[2][2], 1e-9);
	}

	/** A file saved where the decimal separator is a comma is read back. */
	@Test
	void readsBackAFileSavedInACommaLocale(@TempDir Path dir) {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			AlignmentSN saved = new AlignmentSN(true);
			saved.setOrigin(64.5, 68, 88);
			saved.setOrientation("XYZ+--");
			File file = dir.resolve("head.aln").toFile();
			saved.writeFile(file);
			assertArrayEquals(new double[] { 64.5, 68, 88 }, new AlignmentSN(file).getOrigin());
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** Saving onto a full disk (Linux's /dev/full) is reported as not saved. */
	@Test
	void reportsAFailedSave() {
		assertFalse(new AlignmentSN(true).writeFile(new File("/dev/full")));
	}

	/** Clicks the plugin's button of that action command once it is enabled, waiting up to 30 s. */
	private static void press(String command) throws Exception {
		for (int ctr = 0; ctr < 300; ctr++, Thread.sleep(100))
			for (Deque<Component> next = new ArrayDeque<>(List.of(Window.getWindows())); !next.isEmpty();)
				if (next.peek() instanceof AbstractButton b && command.equals(b.getActionCommand()) && b.isEnabled()
						&& SwingUtilities.getWindowAncestor(b) instanceof JFrame f && SN.PLUGIN_NAME.equals(f.getTitle())) {
					SwingUtilities.invokeAndWait(b::doClick);
					return;
				} else if (next.pop() instanceof Container container)
					next.addAll(List.of(container.getComponents()));
		throw new AssertionError("no " + command + " button");
	}
}
