package edu.garsalio.ric.mango.viewerslice.dialogs.cine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.dialogs.cine.AbstractCine;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.monte.media.av.MovieReader;
import org.monte.media.avi.AVIReader;
import org.monte.media.quicktime.QuickTimeReader;

/**
 * Create Video's "Animate axial slices" in each of its formats: the movie holds one frame per slice,
 * and the AVI frames decode to the slices' pictures.
 */
class CineSliceTest {

	@Test
	void recordsOneFramePerSlice(@TempDir Path dir) throws Exception {
		Context.clearContext();
		Manager manager = (Manager) Context.getContext()
				.makeNewVolumeManager(TinyImages.writeNifti(dir, "a.nii", 0).toString());

		for (int format = 0; format < AbstractCine.OPTION_FORMATS.size(); format++) {
			File movie = dir.resolve("movie" + format + AbstractCine.EXTENSIONS.get(format)).toFile();
			manager.captureVideoStart(movie.toString(), format, 0, 10, true);

			String name = AbstractCine.OPTION_FORMATS.get(format);
			try (MovieReader reader = movie.getName().endsWith(AbstractCine.EXT_AVI) ? new AVIReader(movie)
					: new QuickTimeReader(movie)) {
				assertEquals(TinyImages.SLICES, reader.getChunkCount(0), name);
				// the library's QuickTime reader reads no frames back, its AVI reader decodes them
				if (reader instanceof AVIReader avi) {
					BufferedImage first = avi.read(0, (BufferedImage) null), second = avi.read(0, (BufferedImage) null);
					assertEquals(manager.getVideoCaptureSize(), first.getWidth(), name);
					int middle = first.getWidth() / 2;
					assertNotEquals(first.getRGB(middle, middle), second.getRGB(middle, middle), name);
				}
			}
		}
		Context.clearContext();
	}
}
