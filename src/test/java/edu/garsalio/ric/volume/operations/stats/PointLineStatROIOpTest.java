package edu.garsalio.ric.volume.operations.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.geom.Line2D;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The POI and LOI tools and their statistics: a point gives its voxel's value, a line drawn across
 * the slice the values of the voxels it passes, as Analysis > ROI Statistics shows them.
 */
class PointLineStatROIOpTest {

	@Test
	void pointAndLineStatistics(@TempDir Path dir) throws Exception {
		Context.clearContext();
		Manager manager = (Manager) Context.getContext()
				.makeNewVolumeManager(TinyImages.writeNifti(dir, "a.nii", 0).toString());
		manager.getRoiData().addPoint(new Coordinate(1, 1, 0), 0);
		// a line on axial slice 0 along row 2 (the file's row 0, slice 1), as the LOI tool finishes it
		manager.getLOIManagerAxial().addLOI(new LOIShape(new Line2D.Double(0, 2, 3, 2).getPathIterator(null), 0, 0,
				manager, manager));

		List<Analysis> points = manager.runVolumeStatsROIPoints(false);
		assertEquals(1, points.size());
		assertEquals(TinyImages.value(1, 1, 1), points.get(0).getMean(), 1e-6);

		List<Analysis> lines = manager.runVolumeStatsROILines(false);
		assertEquals(1, lines.size());
		AnalysisImpl line = (AnalysisImpl) lines.get(0);
		assertEquals(TinyImages.COLS, line.getCount());
		assertEquals(TinyImages.value(0, 0, 1), line.getMinValue(), 1e-6);
		assertEquals(TinyImages.value(3, 0, 1), line.getMaxValue(), 1e-6);
		assertEquals((TinyImages.value(0, 0, 1) + TinyImages.value(3, 0, 1)) / 2.0, line.getMean(), 1e-6);
		Context.clearContext();
	}

	@Test
	void lineEndingAtTheImageEdge(@TempDir Path dir) throws Exception {
		Context.clearContext();
		Manager manager = (Manager) Context.getContext()
				.makeNewVolumeManager(TinyImages.writeNifti(dir, "a.nii", 0).toString());
		manager.getRoiData();
		// the LOI tool rounds a point at the right edge of the last column to the column count
		manager.getLOIManagerAxial().addLOI(new LOIShape(new Line2D.Double(0, 2, TinyImages.COLS, 2).getPathIterator(null),
				0, 0, manager, manager));

		AnalysisImpl line = (AnalysisImpl) manager.runVolumeStatsROILines(false).get(0);
		double sum = 0;
		for (int ctr = 0; ctr < TinyImages.COLS; ctr++)
			sum += TinyImages.value(ctr, 0, 1);
		// the point past the last column lies outside the image and counts as 0
		assertEquals(TinyImages.COLS + 1, line.getCount());
		assertEquals(sum, line.getSum(), 1e-6);
		assertEquals(0, line.getMinValue(), 1e-6);
		Context.clearContext();
	}

	/** The viewer's slice, volume and all-volume ROI statistics with points included list the point's statistic. */
	@Test
	void viewerListsPointStatistics(@TempDir Path dir) throws Exception {
		boolean started = TinyImages.startProgram();
		SliceViewer viewer = Mango.getInstance().addViewer(TinyImages.writeNifti(dir, "a.nii", 0).toURI(), false);
		try {
			viewer.getRoiData().addPoint(new Coordinate(1, 1, 0), 0);
			assertEquals(TinyImages.value(1, 1, 1), viewer.runSliceStatsROI(0, 0, 0, true, false, false).get(0).getMean(), 1e-6);
			assertEquals(TinyImages.value(1, 1, 1), viewer.runVolumeStatsROI(0, true, false, false).get(0).getMean(), 1e-6);
			assertEquals(TinyImages.value(1, 1, 1), viewer.runAllVolumeStatsROI(0, true, false, false).get(0).getMean(), 1e-6);
		} finally {
			SwingUtilities.invokeAndWait(started ? Mango.getInstance()::exit : viewer::forceDispose);
		}
	}
}
