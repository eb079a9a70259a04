package edu.garsalio.ric.mango.viewerslice.dialogs.series;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The series graph of a point on a 4-D image: runSeriesROI, which the Series window records for its
 * current ROI, gives one statistic per timepoint, each the point's voxel value at that timepoint.
 */
class TimeseriesValuesTest {
	private static final int N = 4, T = 6;

	/** Stored value of voxel (x, y, z) at timepoint t. */
	private static int value(int x, int y, int z, int t) {
		return (x + N * y + N * N * z) * 10 + t * t;
	}

	@Test
	void graphShowsVoxelValues(@TempDir Path dir) throws Exception {
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 4, N, N, N, T, 1, 1, 1 }, 1, 1, 1, 1, 1, 1, 1, 1);
		buf.position(352);
		for (int t = 0; t < T; t++)
			for (int z = 0; z < N; z++)
				for (int y = 0; y < N; y++)
					for (int x = 0; x < N; x++)
						buf.putShort((short) value(x, y, z, t));
		File file = dir.resolve("series.nii").toFile();
		Files.write(file.toPath(), buf.array());

		Context.clearContext();
		Manager manager = (Manager) Context.getContext().makeNewVolumeManager(file.toString());
		// a point at index (1, 1, 2): the file's voxel (1, 2, 1), rows and slices counted the other way
		manager.getRoiData().addPoint(new Coordinate(1, 1, 2), 1);
		ROI roi = manager.getRoiData().getAllROIs().get(0);

		List<Analysis> series = manager.runSeriesROI(roi);
		assertEquals(T, series.size());
		for (int t = 0; t < T; t++)
			assertEquals(value(1, 2, 1, t), series.get(t).getMean(), 1e-6, "timepoint " + t);
		Context.clearContext();
	}

	/** The Series window's export with Volume chosen writes the ROI's voxel count at each timepoint. */
	@Test
	void exportsVolumeOfRoi(@TempDir Path dir) throws Exception {
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 4, N, N, N, T, 1, 1, 1 }, 1, 1, 1, 1, 1, 1, 1, 1);
		buf.position(352);
		for (int ctr = 0; ctr < N * N * N * T; ctr++)
			buf.putShort((short) (ctr % 100));
		File file = dir.resolve("series.nii").toFile();
		Files.write(file.toPath(), buf.array());

		boolean started = TinyImages.startProgram();
		SliceViewer viewer = Mango.getInstance().addViewer(file.toURI(), false);
		// a 3 x 3 x 3 voxel cube
		viewer.runAddROI(new Coordinate(1, 1, 1), 3, false);
		viewer.selectAll();
		SwingUtilities.invokeAndWait(viewer::showSeriesTool);
		Window tool = viewer.getTimeseries().getParentFrame();
		SwingUtilities.invokeAndWait(() -> TinyImages.find(tool, JComboBox.class).stream()
				.filter(box -> "Volume".equals(box.getItemAt(5))).findFirst().get().setSelectedIndex(5));
		// the export button's command; the program started here has no export button, as an applet
		SwingUtilities.invokeLater(() -> ((TimeseriesTool) tool)
				.actionPerformed(new ActionEvent(tool, ActionEvent.ACTION_PERFORMED, "export")));
		JFileChooser chooser = null;
		for (int i = 0; i < 300 && chooser == null; i++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows())
				if (window.isShowing() && chooser == null)
					chooser = TinyImages.find(window, JFileChooser.class).stream().findFirst().orElse(null);
		}
		File csv = dir.resolve("volume.csv").toFile();
		JFileChooser approve = chooser;
		SwingUtilities.invokeAndWait(() -> {
			approve.setSelectedFile(csv);
			approve.approveSelection();
		});
		// the export writes the file on the event thread once the chooser returns
		SwingUtilities.invokeAndWait(() -> {
		});
		List<String> lines = Files.readAllLines(csv.toPath());
		SwingUtilities.invokeAndWait(() -> {
			tool.dispose();
			if (started)
				Mango.getInstance().exit();
			else
				viewer.forceDispose();
		});

		assertEquals(T + 1, lines.size(), lines.toString());
		for (int t = 0; t < T; t++)
			assertEquals(27, Double.parseDouble(lines.get(t + 1).split(",")[1]), 1e-6, "timepoint " + t);
	}
}
