package edu.garsalio.ric.mango.plugin.atlases.atlasfsl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.mango.Atlas;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.volume.Volume;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The atlas files the program copies out of its resources on start are read as atlases and give
 * the octant of a coordinate; the MNI atlas goes through its MNI-to-Talairach transform first.
 */
class AtlasFSLTest {

	@Test
	void includedAtlasesLabelCoordinates(@TempDir Path dir) throws Exception {
		for (String element : Mango.INCLUDED_ATLAS_FILES) {
			File atlasFile = dir.resolve(element).toFile();
			atlasFile.getParentFile().mkdirs();
			try (InputStream in = Mango.class.getResourceAsStream(Mango.PLUGIN_LIBRARY + element)) {
				Files.copy(in, atlasFile.toPath());
			}
		}

		Volume.loadFormats(); // as the program does when it starts
		Map<String, Atlas> atlases = new HashMap<>();
		for (Atlas atlas : AtlasFSL.loadAtlasDirectory(dir.toFile())) {
			atlas.loadAtlas(dir.toFile());
			atlases.put(atlas.getPluginName(), atlas);
		}
		assertEquals(3, atlases.size());

		assertArrayEquals(new String[] { "Left", "Anterior", "Superior" },
				atlases.get("MNI Octants").getLabel(-32, 22, 18));
		assertArrayEquals(new String[] { "Right", "Anterior", "Superior" },
				atlases.get("MNI Octants").getLabel(10, 2, 60));
		// MNI (10, 2, 60) lies at Talairach y = -2.5.
		assertArrayEquals(new String[] { "Right", "Posterior", "Superior" },
				atlases.get("MNI Octants (via Talairach)").getLabel(10, 2, 60));
		assertArrayEquals(new String[] { "Left", "Posterior", "Inferior" },
				atlases.get("Talairach Octants").getLabel(-20, -50, -10));
		// Outside the Talairach box: no label.
		assertArrayEquals(new String[] { "", "", "" }, atlases.get("Talairach Octants").getLabel(80, 0, 0));
	}
}
