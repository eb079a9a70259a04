package edu.garsalio.ric.mango.viewerslice.dialogs.crosssection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.roi.lines.display.LOIShape;

import java.awt.geom.Line2D;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Analysis > Cross-section in voxel mode: the graph of a line drawn across axial slice 1 holds the
 * value of each voxel the line passes, from its start to its end.
 */
class CrosssectionValuesTest {

	@Test
	void lineProfile(@TempDir Path dir) throws Exception {
		Context.clearContext();
		Manager manager = (Manager) Context.getContext()
				.makeNewVolumeManager(TinyImages.writeNifti(dir, "a.nii", 0).toString());
		manager.getRoiData();
		LOIShape line = new LOIShape(new Line2D.Double(0, 1, 3, 1).getPathIterator(null), 1, 0, manager, manager);
		manager.getLOIManagerAxial().addLOI(line);

		// row 1 of slice 1 is the file's row 1 of slice 0
		double[] expected = new double[TinyImages.COLS];
		for (int x = 0; x < TinyImages.COLS; x++) {
			expected[x] = TinyImages.value(x, 1, 0);
		}
		assertArrayEquals(expected, manager.runCrosssectionVoxels(line), 1e-6);
		Context.clearContext();
	}

	@Test
	void millimetreProfileTakesTheStep(@TempDir Path dir) throws Exception {
		Context.clearContext();
		Manager manager = (Manager) Context.getContext()
				.makeNewVolumeManager(TinyImages.writeNifti(dir, "a.nii", 0).toString());
		manager.getRoiData();
		LOIShape line = new LOIShape(new Line2D.Double(0, 1, 3, 1).getPathIterator(null), 1, 0, manager, manager);
		manager.getLOIManagerAxial().addLOI(line);

		// columns are 1.5 mm wide, so the line is 4.5 mm long: a value every 0.75 mm gives 7
		assertEquals(7, manager.runCrosssectionMM(line, 0.75).length);
		Context.clearContext();
	}
}
