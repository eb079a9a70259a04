package edu.garsalio.ric.cli.convert2nii;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.cli.TinyImages;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A truncated Analyze header gets the converter's own message and no output. */
class CorruptHeaderTest {

	@Test
	void reportsTruncatedHeader(@TempDir Path dir) throws Exception {
		File hdr = TinyImages.writeAnalyze(dir, "cut");
		Files.write(hdr.toPath(), Arrays.copyOf(Files.readAllBytes(hdr.toPath()), 100));

		String printed = TinyImages.run(() -> Convert2NIFTI.main(new String[] { hdr.toString() }));

		assertTrue(printed.contains("Header could not be read: " + hdr.getAbsolutePath()), printed);
		assertFalse(dir.resolve("cut.nii.gz").toFile().exists());
	}
}
