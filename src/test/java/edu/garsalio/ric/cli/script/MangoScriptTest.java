/*
 * Both tests build the tiny NIfTI image, run the script command with the expression this*2+1 and
 * an -out path, and read the result back to check that each voxel is twice its input plus one. The
 * first test first splices an XML extension holding a bookmark into the file, so its check also
 * covers the header text. The second test sends the output into a new subfolder and checks that
 * nothing is written beside the input.
 */
package edu.garsalio.ric.cli.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.cli.TinyImages;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * script runs an image calculator expression on every voxel of an image that carries a bookmark in
 * its NIfTI extension, and saves the result with the bookmark; an output named in another folder
 * gets the whole image there.
 */
class MangoScriptTest {
	private static final String BOOKMARK = "<Bookmark name=\"mark\" x=\"1\" y=\"1\" z=\"1\"/>";

	@Test
	void runsExpression(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "brain.nii", 0);
		byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"
				+ "<!DOCTYPE MangoVolume SYSTEM \"http://schemas.example/mangovolume.dtd\">"
				+ "<MangoVolume version=\"3.7\"><Bookmarks length=\"1\">" + BOOKMARK
				+ "</Bookmarks></MangoVolume>")
				.getBytes(StandardCharsets.UTF_8);
		// the extension flag, then one extension (size, code 0, text) padded to 16 bytes
		int size = (xml.length + 8 + 15) / 16 * 16;
		byte[] plain = Files.readAllBytes(nii.toPath());
		ByteBuffer buf = ByteBuffer.allocate(plain.length + size).order(ByteOrder.LITTLE_ENDIAN);
		// Copies the 348-byte header, sets byte 348, the first extension-flag byte, to 1 and moves
		// to 352, where the extension list begins.
		buf.put(plain, 0, 348).put((byte) 1).position(352);
		// Each extension starts with its total size, which counts these 8 bytes, then its code.
		// For example, 150 bytes of XML give (150+8+15)/16*16 = 160. The position then skips the
		// padding.
		buf.putInt(size).putInt(0).put(xml).position(352 + size);
		// vox_offset, the float at byte 108, is moved past the extension so that readers find the
		// voxel data where it now starts.
		buf.put(plain, 352, plain.length - 352).putFloat(108, 352 + size);
		Files.write(nii.toPath(), buf.array());

		String[] args = { "-e1", "this*2+1", nii.toString(), "-out", "calc.nii" };
		TinyImages.run(() -> MangoScript.main(args));

		File calc = dir.resolve("calc.nii").toFile();
		// The raw bytes are searched because the bookmark is kept in the header extension, not in
		// the voxel values.
		assertTrue(new String(Files.readAllBytes(calc.toPath()), StandardCharsets.UTF_8).contains(BOOKMARK));
		TinyImages.Image image = TinyImages.readNifti(calc);
		assertEquals(TinyImages.VOXELS, image.values().length);
		for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++)
			assertEquals(2 * TinyImages.valueAt(ctr) + 1, image.values()[ctr], 1e-6, "voxel " + ctr);
	}

	@Test
	void savesIntoAnotherFolder(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "brain.nii", 0);
		File out = Files.createDirectory(dir.resolve("out")).resolve("calc.nii").toFile();

		String[] args = { "-e1", "this*2+1", nii.toString(), "-out", out.getAbsolutePath() };
		TinyImages.run(() -> MangoScript.main(args));

		TinyImages.Image image = TinyImages.readNifti(out);
		assertEquals(TinyImages.VOXELS, image.values().length);
		for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++)
			assertEquals(2 * TinyImages.valueAt(ctr) + 1, image.values()[ctr], 1e-6, "voxel " + ctr);
		// An output given as an absolute path in another folder must not also appear beside the
		// input under the same file name.
		assertFalse(dir.resolve("calc.nii").toFile().exists());
	}
}
