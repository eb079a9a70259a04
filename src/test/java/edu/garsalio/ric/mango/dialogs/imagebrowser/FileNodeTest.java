/*
 * Builds a small NIfTI file and a text file in a temporary folder, has a FileNode for the folder
 * load its images, and checks the one child that results. The second test first sets the browser's
 * shared, static file filter to a wildcard pattern. It puts the default back in a finally block,
 * so later tests do not list files through the changed filter.
 */
package edu.garsalio.ric.mango.dialogs.imagebrowser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Image Browser's listing of a folder: each image once, by name, with its format and size. */
class FileNodeTest {

	@Test
	void folderListsItsImagesWithTheirSizes(@TempDir Path dir) throws Exception {
		// The dims array starts with the dimension count 3, so the image is 4 x 3 x 2, as the
		// description checked below reports.
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, 4, 3, 2, 1, 1, 1, 1 }, 1, 1, 1, 1);
		Files.write(dir.resolve("brain.nii"), buf.array());
		Files.writeString(dir.resolve("notes.txt"), "not an image");

		FileNode folder = new FileNode(dir.toFile());
		folder.loadImages();

		assertEquals(1, folder.getChildCount());
		FileNode image = (FileNode) folder.getChildAt(0);
		assertEquals("brain", image.toString());
		assertEquals("NIFTI", image.getImageType());
		assertEquals(" (4 x 3 x 2  Axial) ", image.getImageDescription());
		assertEquals(new File(dir.toFile(), "brain.nii"), image.getHeaderInfo().getImageFile());
	}

	@Test
	void extensionFilterInWildcardFormListsMatchingImages(@TempDir Path dir) throws Exception {
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, 4, 3, 2, 1, 1, 1, 1 }, 1, 1, 1, 1);
		Files.write(dir.resolve("brain.nii"), buf.array());

		// A pattern such as *.nii must still match brain.nii when the filter is given in wildcard
		// form.
		ImageBrowser.FILE_FILTER.setFilter(ImageFileFilter.DEFAULT_FILTER, "*.nii");
		try {
			FileNode folder = new FileNode(dir.toFile());
			folder.loadImages();

			assertEquals(1, folder.getChildCount());
			assertEquals("brain", folder.getChildAt(0).toString());
		} finally {
			ImageBrowser.FILE_FILTER.setFilter(ImageFileFilter.DEFAULT_FILTER, ImageFileFilter.DEFAULT_FILTER);
		}
	}
}
