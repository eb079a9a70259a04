package edu.garsalio.ric.mango;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The launcher writes its Windows start file, which passes the folder, the jar and the arguments to java. */
class WindowsLauncherTest {

	@Test
	void writesStartFile() throws Exception {
		File startFile = PlatformTools.getStartFile();
		startFile.delete();

		WindowsLauncher.main(new String[] { "brain.nii" });

		assertEquals(List.of("@ echo off",
				"java -Dwindows.exedir=%1 -Xms64M -Xmx512M -XX:MaxDirectMemorySize=1536M -jar %2 %3 %4 %5 %6 %7 %8 %9"),
				Files.readAllLines(startFile.toPath()));
	}
}
