/*
 * Runs genheader on a header name that need not exist and expects its whole printed output to be
 * the one deprecation line.
 */
package edu.garsalio.ric.cli.genheader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;

import org.junit.jupiter.api.Test;

/** genheader is retired and only says so. */
class GenerateHeaderTest {

	@Test
	void saysDeprecated() {
		String printed = TinyImages.run(() -> GenerateHeader.main(new String[] { "brain.hdr" }));

		assertEquals("This utility has been deprecated.", printed.trim());
	}
}
