package edu.garsalio.ric.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The query of an image URL, as the loader reads it. */
class URLUtilitiesTest {

	@Test
	void queryWithBareFlag() throws Exception {
		assertEquals(Map.of("baseimage", "brain", "refresh", ""), URLUtilities.splitQuery("baseimage=brain&refresh"));
	}
}
