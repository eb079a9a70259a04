/*
 * Writes an 8 x 8 ramp image and loads it into a Manager that opens no window. It then takes a
 * snapshot under a .jpg name. The test expects a file with the same base name but a .png
 * extension, as wide as the manager's capture size.
 */
package edu.garsalio.ric.mango.dialogs.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Create Snapshot...'s Take: the main view is written as a PNG image file. */
class SnapshotTest {

	@Test
	void takeWritesTheViewAsPng(@TempDir Path dir) throws Exception {
		// 8 x 8 x 1 voxels growing from left (0) to right (700)
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, 8, 8, 1, 1, 1, 1, 1 }, 1, 1, 1, 1);
		for (int ctr = 0; ctr < 64; ctr++) {
			buf.putShort(352 + 2 * ctr, (short) (100 * (ctr % 8)));
		}
		File file = dir.resolve("ramp.nii").toFile();
		Files.write(file.toPath(), buf.array());

		Manager manager = new Manager();
		manager.addNewVolume(file.toURI());
		Snapshot.takeSnapshot(dir.resolve("view.jpg").toString(), manager);

		File png = dir.resolve("view.png").toFile();
		assertTrue(png.isFile());
		BufferedImage image = ImageIO.read(png);
		assertEquals(manager.getCaptureSize(), image.getWidth());
		int y = image.getHeight() / 2;
		int left = image.getRGB(2, y) & 0xff;
		int right = image.getRGB(image.getWidth() - 3, y) & 0xff;
		// Only the low byte (blue) is read: the left edge must be near black and the right edge
		// near white, with a margin of 20 levels on each side.
		assertTrue(left < 20 && right > 235, left + " " + right);
	}
}
