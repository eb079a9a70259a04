package edu.garsalio.ric.mango.viewerslice.screen.lut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.mango.platform.Platform;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The colour tables behind the toolbox's contrast slider and colour table chooser, and the Color Table Manager. */
class LookupTableManagerTest {

	@Test
	void contrastWindowStretchesTheGreyRamp() {
		LookupTableManager lut = LookupTableManager.createLookupTableManager(LookupTableManager.TYPE_GREYSCALE, true);
		lut.initLUT();
		// the slider's thumbs at table indices 50 and 150
		lut.updateLUT(150, 50);

		assertEquals(0, lut.lookupRed(20));
		assertEquals(0, lut.lookupRed(50));
		assertEquals(255, lut.lookupRed(150));
		assertEquals(255, lut.lookupGreen(240));
		assertEquals(128, lut.lookupBlue(100), 1);
	}

	@Test
	void savedColorTableIsWrittenAndChosenByName() {
		// black to red at the middle, then to white, as the Color Table Manager's Save adds it
		LookupTableKnot[] knots = { new LookupTableKnot(0, 0, 0, 0), new LookupTableKnot(128 / 255.0, 255, 0, 0),
				new LookupTableKnot(1, 255, 255, 255) };
		for (LookupTableKnot knot : knots) {
			knot.setGradient(true);
		}
		LookupTableManager.addLUT("Test Red Ramp", null, knots);

		File saved = new File(Platform.getLUTDir(), "Test Red Ramp.lut");
		assertTrue(saved.isFile());
		assertEquals(3, LookupTableManager.readLUT(saved.toURI()).getKnots().length);

		LookupTableManager chosen = LookupTableManager.createLookupTableManager("Test Red Ramp", true);
		assertNotNull(chosen);
		chosen.initLUT();
		assertEquals(255, chosen.lookupRed(128));
		assertEquals(0, chosen.lookupGreen(128));
		assertEquals(128, chosen.lookupRed(64), 1);
		assertEquals(255, chosen.lookupBlue(255));
		LookupTableManager.removeLUT("Test Red Ramp");
	}

	@Test
	void brokenTableFileDoesNotHideTheOtherSavedTables() throws Exception {
		LookupTableKnot[] knots = { new LookupTableKnot(0, 0, 0, 0), new LookupTableKnot(1, 0, 255, 0) };
		String[] names = { "Test Ramp A", "Test Ramp B", "Test Ramp C", "Test Ramp D" };
		for (String name : names) {
			LookupTableManager.addLUT(name, null, knots);
		}
		// a saved table whose second knot line is missing
		File broken = new File(Platform.getLUTDir(), "Test Broken.lut");
		Files.writeString(broken.toPath(), "Name=Test Broken\nNumberOfKnots=2\nKnot0=0 0 0 0\n");

		// removing a table reads the folder again, as at start
		LookupTableManager.removeLUT("Test Unsaved");
		assertTrue(Arrays.asList(LookupTableManager.getAllLUTNames()).containsAll(Arrays.asList(names)));
		Files.delete(broken.toPath());
		for (String name : names) {
			LookupTableManager.removeLUT(name);
		}
	}
}
