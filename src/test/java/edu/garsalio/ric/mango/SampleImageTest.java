package edu.garsalio.ric.mango;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.volume.Volume;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Open Sample Image unpacks the bundled sample into the temp folder and opens it: a synthetic
 * head on the 2 mm MNI grid, skull 200, brain 120 and a dark centre of 40.
 */
class SampleImageTest {

	@Test
	void unpacksAndOpensSample() throws Exception {
		Platform.getTempDir().mkdirs();
		File sample = Mango.unpackStandardImage();

		Volume volume = new Volume(sample);
		assertEquals(91, volume.getXDim());
		assertEquals(109, volume.getYDim());
		assertEquals(91, volume.getZDim());
		assertEquals(40, volume.getVoxelValueAtCoordinateNN(0, -10, 12));
		assertEquals(120, volume.getVoxelValueAtCoordinateNN(50, -18, 10));
		assertEquals(200, volume.getVoxelValueAtCoordinateNN(0, -18, 84));
		assertEquals(0, volume.getVoxelValueAtCoordinateNN(-85, 0, 0));
	}
}
