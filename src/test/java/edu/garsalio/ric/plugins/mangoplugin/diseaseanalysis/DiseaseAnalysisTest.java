package edu.garsalio.ric.plugins.mangoplugin.diseaseanalysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.roi.mask.manager.ROIManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin's script form (data type "0" = raw counts, colour mask "1") on a 4 mm image in MNI
 * space with an ROI over its right half (world x > 0): each category's count is the number of
 * voxels of its frame in the bundled data that lie right of the midline, read here from the data
 * file's own bytes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DiseaseAnalysisTest {
	// x -88..88, y -120..88, z -72..104 mm in 4 mm steps
	private static final int NX = 45, NY = 53, NZ = 45;

	/**
	 * In the plugin's window, a colour picked while the data is still loading (run first, as the
	 * data is loaded once a JVM) leaves Update disabled; the load then enables it.
	 */
	@Test
	@Order(1)
	void aColourPickedWhileLoadingWaitsForTheData(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "brain.nii", 0);
		boolean started = TinyImages.startProgram();
		SliceViewer viewer = Mango.getInstance().addViewer(nii.toURI(), false);
		boolean[] enabled = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			DiseaseAnalysis plugin = new DiseaseAnalysis();
			plugin.doOperation(Mango.getInstance(), viewer);
			plugin.colorSelected(1);
			enabled[0] = updateButton().isEnabled();
		});
		for (int ctr = 0; !updateButton().isEnabled() && ctr < 300; ctr++)
			Thread.sleep(100);
		boolean loaded = updateButton().isEnabled();
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(updateButton()).dispose());
		SwingUtilities.invokeAndWait(started ? Mango.getInstance()::exit : viewer::forceDispose);
		assertFalse(enabled[0], "Update enabled before the data is loaded");
		assertTrue(loaded, "Update enabled once the data is loaded");
	}

	@Test
	void countsTheRightHalf(@TempDir Path dir) throws Exception {
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, NX, NY, NZ, 1 }, 1, 4, 4, 4);
		buf.put(123, (byte) 2).putShort(252, (short) 4).putShort(254, (short) 4);
		buf.putFloat(268, -88).putFloat(272, -120).putFloat(276, -72);
		buf.putFloat(280, 4).putFloat(292, -88).putFloat(300, 4).putFloat(308, -120).putFloat(320, 4).putFloat(324, -72);
		for (int ctr = 0; ctr < NX * NY * NZ; ctr++)
			buf.putShort(352 + 2 * ctr, (short) 100);
		Path nii = dir.resolve("brain.nii");
		Files.write(nii, buf.array());

		Context.clearContext();
		Context ctx = Context.getContext();
		Manager manager = (Manager) ctx.makeNewVolumeManager(nii.toString());
		manager.getRoiData();
		ROIManager rois = manager.getROIManager();
		rois.initCurrentROI();
		// the columns of x > 0 mm, whole rows and slices (the viewer counts x as the file does)
		for (int z = 0; z < NZ; z++)
			rois.setShape(z, 0, new Rectangle(NX / 2 + 1, 0, NX, NY), true, false, 0, 0);

		double[] counts = (double[]) new DiseaseAnalysis().doOperation(ctx, manager, true, "0", "1");

		byte[] data;
		try (InputStream in = new GZIPInputStream(DiseaseAnalysis.class.getResourceAsStream(DiseaseAnalysis.DATA_FILENAME))) {
			data = in.readAllBytes();
		}
		ByteBuffer map = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		int nx = map.getShort(42), ny = map.getShort(44), nz = map.getShort(46), nt = map.getShort(48);
		int offset = (int) map.getFloat(108);
		double[] expected = new double[DiseaseAnalysis.NUM_CATS];
		for (int ctr = 0; ctr < nx * ny * nz * nt; ctr++)
			if (map.getFloat(280) * (ctr % nx) + map.getFloat(292) > 0 && data[offset + ctr] != 0)
				expected[ctr / (nx * ny * nz)]++;
		assertTrue(expected[DiseaseAnalysis.NUM_CATS - 1] > 0, "a category right of the midline");
		assertArrayEquals(expected, counts, 1e-9);
		Context.clearContext();
	}

	/** The Update button of the plugin's open window. */
	private static AbstractButton updateButton() {
		for (Deque<Component> next = new ArrayDeque<>(List.of(Window.getWindows())); !next.isEmpty();)
			if (next.peek() instanceof AbstractButton b && "Update".equals(b.getText())
					&& SwingUtilities.getWindowAncestor(b) instanceof JFrame f && f.isDisplayable()
					&& f.getTitle().startsWith(DiseaseAnalysis.PLUGIN_NAME))
				return b;
			else if (next.pop() instanceof Container container)
				next.addAll(List.of(container.getComponents()));
		throw new AssertionError("no Update button");
	}
}
