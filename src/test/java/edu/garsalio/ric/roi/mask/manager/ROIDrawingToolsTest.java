package edu.garsalio.ric.roi.mask.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.roi.mask.display.ROIShape;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The toolbox's ROI tools as the main slice applies them to the ROI manager: the rectangle tool stores
 * its shape on release, the fill and erase brushes mark the slice shape on press and are stored on
 * release, and the magic wand adds the connected voxels of its value range.
 */
class ROIDrawingToolsTest {

	@Test
	void toolsChangeTheMask(@TempDir Path dir) throws Exception {
		Context.clearContext();
		Manager manager = (Manager) Context.getContext()
				.makeNewVolumeManager(TinyImages.writeNifti(dir, "a.nii", 0).toString());
		manager.getRoiData();
		ROIManager rois = manager.getROIManager();
		// the first press on an image without ROI starts the current color
		rois.initCurrentROI();

		// rectangle tool over voxels x 0..1, y 0..1 of axial slice 0
		rois.setShape(0, 0, new Rectangle(0, 0, 2, 2), true, false, 0, 0);
		assertEquals(4, count(rois));

		// fill brush of half size 1 at (3, 2): the square is cut at the image edge to x 2..3, y 1..2
		ROIShape[] shapes = rois.getShape(0, 0, new AffineTransform());
		shapes[0].doClick(new Point(3, 2), 1, true);
		rois.setShape(0, 0, false, 0, 0, true, 0, 0, false);
		assertEquals(8, count(rois));

		// erase brush of half size 0 at (3, 2)
		shapes = rois.getShape(0, 0, new AffineTransform());
		shapes[0].doClick(new Point(3, 2), 0, false);
		rois.setShape(0, 0, false, 0, 0, false, 0, 0, false);
		assertEquals(7, count(rois));
		assertFalse(rois.isInside(3, 2, 0, 0));

		// magic wand in ROI (single slice) mode on slice 1, the file's slice 0 with rows counted the
		// other way: rows 1 and 2 hold -40..-37 and -50..-47, row 0 holds -30..-27
		rois.selectedComponentValues2D(new Point(0, 2), 0, 1, true, -50, -37);
		assertEquals(15, count(rois));
		assertFalse(rois.isInside(0, 0, 1, 0));
		Context.clearContext();
	}

	private static int count(ROIManager rois) {
		int count = 0;
		for (int z = 0; z < TinyImages.SLICES; z++)
			for (int y = 0; y < TinyImages.ROWS; y++)
				for (int x = 0; x < TinyImages.COLS; x++)
					if (rois.isInside(x, y, z, 0))
						count++;
		return count;
	}
}
