package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.roi.mask.manager.ROIManager;

import java.awt.Rectangle;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ROI > ROI Logic Calculator: the expression the dialog builds from its colour buttons, here the xor
 * of two overlapping colours, fills the output colour with the voxels in exactly one of them.
 */
class ROILogicCalculatorTest {

	@Test
	void xorOfTwoColors(@TempDir Path dir) throws Exception {
		Context.clearContext();
		Manager manager = (Manager) Context.getContext()
				.makeNewVolumeManager(TinyImages.writeNifti(dir, "a.nii", 0).toString());
		manager.getRoiData();
		ROIManager rois = manager.getROIManager();
		rois.initCurrentROI();
		rois.setShape(0, 0, new Rectangle(0, 0, 3, 2), true, false, 0, 0);
		rois.setCurrentROI(1);
		rois.initCurrentROI();
		rois.setShape(0, 0, new Rectangle(2, 0, 2, 3), true, false, 0, 0);

		manager.runOperationROILogic("[Color 1 of 8] xor [Color 2 of 8]", 2);

		int count = 0;
		for (int y = 0; y < TinyImages.ROWS; y++)
			for (int x = 0; x < TinyImages.COLS; x++) {
				boolean inOne = rois.isInside(x, y, 0, 0) != rois.isInside(x, y, 0, 1);
				assertEquals(inOne, rois.isInside(x, y, 0, 2), x + "," + y);
				count += inOne ? 1 : 0;
			}
		assertEquals(8, count);
		Context.clearContext();
	}
}
