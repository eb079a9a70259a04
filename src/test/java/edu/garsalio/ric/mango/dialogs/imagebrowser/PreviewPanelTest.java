package edu.garsalio.ric.mango.dialogs.imagebrowser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.Mango;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Image Browser's thumbnail of an unsigned 32-bit image whose first voxel lies in the upper
 * half of the type's range: the zero voxels around it show black, as the lowest value.
 */
class PreviewPanelTest {

	@Test
	void unsigned32BitThumbnailScalesFromTheLowestValue(@TempDir Path dir) throws Exception {
		ByteBuffer buf = ByteBuffer.allocate(352 + 16 * 4).order(ByteOrder.LITTLE_ENDIAN);
		buf.put(TinyImages.niftiHeader(new int[] { 3, 4, 4, 1 }, 1, 1, 1, 1).array(), 0, 352);
		buf.putShort(70, (short) 768).putShort(72, (short) 32); // unsigned 32-bit
		buf.putInt(352, (int) 3000000000L); // a corner voxel; the others are 0
		Files.write(dir.resolve("counts.nii"), buf.array());

		boolean started = TinyImages.startProgram();
		FileNode folder = new FileNode(dir.toFile());
		folder.loadImages();
		FileNode image = (FileNode) folder.getChildAt(0);
		BufferedImage shot = new BufferedImage(PreviewPanel.PREVIEW_SIZE, PreviewPanel.PREVIEW_SIZE,
				BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			PreviewPanel preview = new PreviewPanel();
			preview.updatePreview(image, image.getHeaderInfo().getImageFile(), image.getHeaderInfo());
			for (Component c : preview.getComponents())
				if (c instanceof ImagePreviewPanel)
					((ImagePreviewPanel) c).paintComponent(shot.createGraphics());
		});
		if (started)
			SwingUtilities.invokeAndWait(Mango.getInstance()::exit);

		// the middle of the thumbnail lies between zero voxels only
		assertEquals(0, shot.getRGB(PreviewPanel.PREVIEW_SIZE / 2, PreviewPanel.PREVIEW_SIZE / 2) & 0xFFFFFF);
	}
}
