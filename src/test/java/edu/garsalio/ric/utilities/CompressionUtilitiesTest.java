package edu.garsalio.ric.utilities;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The gzip sniffing that the image readers run before they open a file. */
class CompressionUtilitiesTest {

	@Test
	void fileShorterThanFourBytesIsNoGzip(@TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("short.nii.gz"), new byte[] { 0x1F, (byte) 0x8B });
		assertFalse(CompressionUtilities.isPossibleGZIPFile(file.toFile()));
	}
}
