package edu.garsalio.ric.roi.mask.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;

import java.awt.Rectangle;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ROI manager as the viewer's Edit menu and colour picker use it: a region drawn in one colour
 * and labelled, a second colour drawn and undone, Select All, Copy and Delete, then Paste into
 * another colour, which takes the voxels and the label; a second Paste of the same copy works too.
 */
class ROIManagerEditTest {

	@Test
	void colorsLabelsUndoCopyPaste(@TempDir Path dir) throws Exception {
		Context.clearContext();
		Manager manager = (Manager) Context.getContext()
				.makeNewVolumeManager(TinyImages.writeNifti(dir, "a.nii", 0).toString());
		ROIManager rois = new ROIManager(null, manager, new ROIClipboard(), TinyImages.COLS, TinyImages.ROWS,
				TinyImages.SLICES);
		rois.initCurrentROI();
		rois.setShape(0, 0, new Rectangle(0, 0, 2, 2), true, false, 0, 0);
		rois.getLabels().setLabel(0, "Lesion");

		rois.setCurrentROI(2);
		rois.initCurrentROI();
		rois.setShape(1, 0, new Rectangle(2, 1, 2, 2), true, false, 0, 0);
		assertEquals(4, count(rois, 2));
		rois.undoROI(true);
		assertEquals(0, count(rois, 2));
		assertEquals(4, count(rois, 0));

		rois.selectAll();
		rois.copy(true);
		rois.doClearSelected(true);
		assertFalse(rois.hasROI());

		rois.setCurrentROI(1);
		rois.paste(true);
		assertEquals(0, count(rois, 0));
		assertEquals(4, count(rois, 1));
		assertTrue(rois.isInside(1, 1, 0, 1));
		assertEquals("Lesion", rois.getLabel(1, null));

		rois.setCurrentROI(3);
		rois.paste(true);
		assertEquals(4, count(rois, 3));
		Context.clearContext();
	}

	private static int count(ROIManager rois, int color) {
		int count = 0;
		for (int z = 0; z < TinyImages.SLICES; z++)
			for (int y = 0; y < TinyImages.ROWS; y++)
				for (int x = 0; x < TinyImages.COLS; x++)
					if (rois.isInside(x, y, z, color))
						count++;
		return count;
	}
}
