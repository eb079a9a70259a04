package edu.garsalio.ric.mango.viewerslice.dialogs.webpage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Create Webpage as a script calls it: an image with an overlay, written as a folder, gives a page
 * with the title, the parameters and both images, their data copied beside it.
 */
class WebpageTest {

	@Test
	void writesPageFolderWithBothImages(@TempDir Path dir) throws Exception {
		Context.clearContext();
		Manager manager = (Manager) Context.getContext()
				.makeNewVolumeManager(TinyImages.writeNifti(dir, "ramp.nii", 0).toString());
		manager.addOverlay(TinyImages.writeNifti(dir, "blob.nii", 7).toString(), false);

		File site = dir.resolve("site").toFile();
		manager.createWebpage(site.toString(), "Two Images", true, false, false, true, false);

		String page = Files.readString(new File(site, "index.html").toPath());
		assertTrue(page.contains("<title>Two Images</title>"), page);
		assertTrue(page.contains("encodedImages:[\"ramp\",\"blob\"]"), page);
		assertTrue(page.contains("href=\"data/ramp\"") && page.contains("href=\"data/blob\""), page);
		assertTrue(new File(site, "data/ramp").length() > 0 && new File(site, "data/blob").length() > 0);
		Context.clearContext();
	}
}
