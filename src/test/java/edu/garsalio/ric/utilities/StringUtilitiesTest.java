package edu.garsalio.ric.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The string conversions that the image and surface readers and the command-line tools rest on. */
class StringUtilitiesTest {

	@Test
	void headerFieldsReadAndWrite() {
		// Surface files keep names in zero-padded 64-byte fields.
		byte[] field = StringUtilities.convertToBytes("Overlay", new byte[64]);
		assertEquals(64, field.length);
		assertEquals("Overlay", StringUtilities.convertToString(field));

		// Analyze text fields: anything outside 32..126 becomes a space.
		assertArrayEquals("a b ".getBytes(StandardCharsets.US_ASCII),
				StringUtilities.convertToPrintableASCII(new byte[] { 'a', 0, 'b', (byte) 0xE9 }));

		// DICOM text values keep the backslash between values and lose their padding; tags print
		// as four hex digits.
		assertEquals("1.0\\2.0", StringUtilities.convertBytesToNiceString("1.0\\2.0 \0".getBytes(StandardCharsets.US_ASCII)));
		assertEquals("(0008,7FE0)", "(" + StringUtilities.makeNiceHexString((short) 8) + ","
				+ StringUtilities.makeNiceHexString((short) 0x7FE0) + ")");

		// VTK headers such as "POINTS 12 float" are read by token.
		assertEquals("12", StringUtilities.makeStringTokens("POINTS  12\tfloat").get(1));
	}

	@Test
	void commandLineNamesAndAnswers() {
		// Output files of the converters are named after the input image without its extensions.
		assertEquals("brain", StringUtilities.makeNiceImageName("brain.nii.gz"));
		assertEquals("T1_1.5mm", StringUtilities.makeNiceImageName("T1_1.5mm.hdr"));

		// Script questions are built from parameter names.
		assertEquals("Slice Number", StringUtilities.makeHumanReadableDescriptionFromCamelCase("sliceNumber"));

		// A default ROI mask is shown in binary and must parse back once spaces are removed.
		String mask = StringUtilities.makeNiceBinaryString(37L);
		assertEquals("0010 0101", mask);
		assertEquals(37L, Long.parseLong(mask.replaceAll("\\s+", ""), 2));
	}
}
