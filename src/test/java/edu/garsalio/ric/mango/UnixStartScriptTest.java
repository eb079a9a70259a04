package edu.garsalio.ric.mango;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.mango.platform.Platform;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The build puts the start script that MangoClient runs (Platform.APP_UNIX) beside the jar, runnable, and it
 * starts MangoLauncher from the jar and libraries of its own folder with the arguments it is given.
 */
class UnixStartScriptTest {

	@Test
	void startsLauncherWithItsArguments(@TempDir Path dir) throws Exception {
		File script = new File(Platform.APP_UNIX);
		assertTrue(script.canExecute(), script + " is not an executable file");

		// a java on the PATH that writes down its arguments, one a line
		Path java = dir.resolve("java");
		Files.writeString(java, "#!/bin/sh\nprintf '%s\\n' \"$@\" > \"$ARGS_FILE\"\n");
		java.toFile().setExecutable(true);
		Path argsFile = dir.resolve("args");

		ProcessBuilder pb = new ProcessBuilder(script.getPath(), "\"/data/a b.nii\"", "-r");
		pb.environment().put("PATH", dir + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("ARGS_FILE", argsFile.toString());
		assertEquals(0, pb.inheritIO().start().waitFor());

		String jarDir = Platform.getJarDirectory();
		assertEquals(List.of("-cp", jarDir + "/mango.jar:" + jarDir + "/lib/*", "edu.garsalio.ric.mango.MangoLauncher",
				"\"/data/a b.nii\"", "-r"), Files.readAllLines(argsFile));
	}
}
