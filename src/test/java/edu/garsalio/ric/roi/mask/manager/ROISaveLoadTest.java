/*
 * Draws two coloured regions and a point on a freshly opened image, saves them with saveROI, and
 * checks the saved NIfTI voxel by voxel against the ROI manager. It then clears the shared
 * context, opens the image again, loads the file, and compares every voxel of both colours and the
 * point. Context.clearContext runs before each open and at the end so that one manager's state
 * does not carry into the next.
 */
package edu.garsalio.ric.roi.mask.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File > Save ROI, then File > Load ROI on the image opened again: the file holds one bit per colour
 * in each voxel, in the file's order, and the loaded ROI has the same voxels and the same point.
 */
class ROISaveLoadTest {

	@Test
	void savedRoiOpensAgain(@TempDir Path dir) throws Exception {
		String image = TinyImages.writeNifti(dir, "a.nii", 0).toString();
		Context.clearContext();
		Manager manager = (Manager) Context.getContext().makeNewVolumeManager(image);
		// The point goes in through the ROI data before any region is drawn; after the reload it
		// must come back as the only POI.
		manager.getRoiData().addPoint(new Coordinate(1, 2, 1), 0);
		ROIManager rois = manager.getROIManager();
		rois.initCurrentROI();
		rois.setShape(0, 0, new Rectangle(0, 0, 3, 2), true, false, 0, 0);
		// Colour 0 holds the 3x2 rectangle from (0,0). After switching to colour 1, a 2x2
		// rectangle from (1,1) is drawn into it.
		rois.setCurrentROI(1);
		rois.initCurrentROI();
		rois.setShape(1, 0, new Rectangle(1, 1, 2, 2), true, false, 0, 0);
		File file = dir.resolve("a_roi.nii.gz").toFile();
		manager.saveROI(file.toString());

		TinyImages.Image saved = TinyImages.readNifti(file);
		for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++) {
			// File index ctr runs column fastest, and rows and slices are reversed to match the
			// viewer's counting. For example, ctr = COLS gives x = 0, y = ROWS - 2 and z = SLICES
			// - 1.
			int x = ctr % TinyImages.COLS, y = TinyImages.ROWS - 1 - (ctr / TinyImages.COLS) % TinyImages.ROWS,
					z = TinyImages.SLICES - 1 - ctr / (TinyImages.COLS * TinyImages.ROWS);
			// Colour 0 adds 1 and colour 1 adds 2, so a voxel inside both regions must be saved as
			// 3.
			assertEquals((rois.isInside(x, y, z, 0) ? 1 : 0) + (rois.isInside(x, y, z, 1) ? 2 : 0), saved.values()[ctr],
					"voxel " + ctr);
		}

		Context.clearContext();
		Manager reopened = (Manager) Context.getContext().makeNewVolumeManager(image);
		reopened.loadROI(file.toString());
		ROIManager loaded = reopened.getROIManager();
		for (int z = 0; z < TinyImages.SLICES; z++)
			for (int y = 0; y < TinyImages.ROWS; y++)
				for (int x = 0; x < TinyImages.COLS; x++)
					for (int color = 0; color < 2; color++)
						assertEquals(rois.isInside(x, y, z, color), loaded.isInside(x, y, z, color),
								x + "," + y + "," + z + " color " + color);
		// Only one point was added, so exactly one must load, at the coordinate given before
		// saving.
		POI[] points = reopened.getPOIManager().getAllPOIs();
		assertEquals(1, points.length);
		assertEquals(List.of(1, 2, 1), List.of(points[0].getX(), points[0].getY(), points[0].getZ()));
		Context.clearContext();
	}
}
