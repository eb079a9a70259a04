/*
 * Runs Jython scripts through ScriptManager.runScriptConsole and drives Script Manager windows on
 * the event thread. Each test checks what a script writes to a file or what a window's text areas
 * hold. Tests that need the running program call TinyImages.startProgram and exit the program
 * afterwards only when that call reports starting it; otherwise they dispose of the viewer they
 * opened. Context.clearContext runs before and after the console runs, so one test's context does
 * not carry into the next.
 */
package edu.garsalio.ric.mango.dialogs.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Jython script run by the Script Manager uses the program's scripting API: it opens an image
 * through m_Mango_mango, reads one voxel and its dimensions, and writes them to a file.
 */
class ScriptManagerTest {

	@Test
	void scriptOpensImageAndReadsValue(@TempDir Path dir) throws Exception {
		File image = TinyImages.writeNifti(dir, "a.nii", 0);
		File out = dir.resolve("out.txt").toFile();
		File script = dir.resolve("read.py").toFile();
		// The image and output paths go into the script as Python string literals, and the four
		// results come out on one line separated by spaces.
		Files.writeString(script.toPath(), "vm = m_Mango_mango.makeNewVolumeManager(\"" + image + "\")\n"
				+ "vol = vm.getBaseVolume()\n"
				+ "f = open(\"" + out + "\", \"w\")\n"
				+ "f.write(\"%d %d %d %g\" % (vol.getXDim(), vol.getYDim(), vol.getZDim(), vol.getVoxelValueAtIndex(3, 0, 1)))\n"
				+ "f.close()\n");

		Context.clearContext();
		ScriptManager.runScriptConsole(script, Context.getContext(), null);

		// index (3, 0, 1) counts rows and slices the other way round from the file: its voxel (3, 2, 0)
		assertEquals(TinyImages.COLS + " " + TinyImages.ROWS + " " + TinyImages.SLICES + " " + TinyImages.value(3, 2, 0),
				Files.readString(out.toPath(), StandardCharsets.UTF_8));
		Context.clearContext();
	}

	@Test
	void consoleInputsEachReadTheirOwnAnswer(@TempDir Path dir) throws Exception {
		File out = dir.resolve("out.txt").toFile();
		File script = dir.resolve("ask.py").toFile();
		Files.writeString(script.toPath(), "n = getInteger(\"count\", 1)\n"
				+ "s = getString(\"label\", \"none\")\n"
				+ "f = open(\"" + out + "\", \"w\")\n"
				+ "f.write(\"%d %s\" % (n, s))\n"
				+ "f.close()\n");

		// a script run without a display asks on the console, one answer a line
		String headless = System.getProperty("java.awt.headless");
		InputStream in = System.in;
		// Both the property and System.in are global, so their old values are saved and put back
		// in the finally block even if the script fails.
		System.setProperty("java.awt.headless", "true");
		System.setIn(new ByteArrayInputStream("7\nseven\n".getBytes(StandardCharsets.UTF_8)));
		try {
			Context.clearContext();
			ScriptManager.runScriptConsole(script, Context.getContext(), null);
		} finally {
			System.setIn(in);
			if (headless == null) {
				System.clearProperty("java.awt.headless");
			} else {
				System.setProperty("java.awt.headless", headless);
			}
			Context.clearContext();
		}

		// Each prompt took its own line: the integer got 7 and the string got seven.
		assertEquals("7 seven", Files.readString(out.toPath(), StandardCharsets.UTF_8));
	}

	@Test
	void chosenPropertyShowsInSelectionColours() {
		JList<ScriptField> list = new JList<>();
		Component cell = new FieldListRenderer(true).getListCellRendererComponent(list,
				new ScriptField("xDim", int.class), 0, true, false);
		// Outside a list the renderer component has no size, so it is sized to match the image
		// before it is painted.
		cell.setSize(120, 16);
		BufferedImage shot = new BufferedImage(120, 16, BufferedImage.TYPE_INT_RGB);
		cell.paint(shot.createGraphics());

		// the chosen entry is drawn on the list's selection colour, unlike the others
		assertEquals(list.getSelectionBackground().getRGB() & 0xFFFFFF, shot.getRGB(118, 8) & 0xFFFFFF);
	}

	@Test
	void recordsLongPathWithItsLaterArguments(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "a.nii", 0);
		// a path whose comma after it falls past the 80th column
		String overlay = dir.resolve("overlays_of_the_second_session_kept_for_the_group_study").resolve("blob.nii").toString();

		boolean started = TinyImages.startProgram();
		SliceViewer viewer = Mango.getInstance().addViewer(nii.toURI(), false);
		ScriptManager[] tool = new ScriptManager[1];
		SwingUtilities.invokeAndWait(() -> tool[0] = new ScriptManager(Mango.getInstance(), viewer));
		tool[0].recordAction("addOverlay", viewer, new String[] { ScriptUtils.convertString(overlay), ScriptUtils.convertBoolean(false) }, true);
		String[] script = new String[1];
		// The text of every text area in the window is joined, read on the event thread.
		SwingUtilities.invokeAndWait(() -> script[0] = TinyImages.find(tool[0].getWindow().getContentPane(), JTextArea.class).stream()
				.map(JTextArea::getText).collect(Collectors.joining()));
		SwingUtilities.invokeAndWait(() -> tool[0].getWindow().dispose());
		// When the program was already running, only the viewer this test opened is closed.
		SwingUtilities.invokeAndWait(started ? Mango.getInstance()::exit : viewer::forceDispose);

		// The arguments move to a new line indented four spaces, and the comma stays with the path
		// instead of starting the next line.
		assertTrue(script[0].contains("addOverlay(\n    \"" + overlay + "\",False)\n"), script[0]);
	}

	@Test
	void addedMethodReturningObjectsNamesAPythonVariable() throws Exception {
		boolean started = TinyImages.startProgram();
		ScriptManager[] tool = new ScriptManager[1];
		String[] script = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			tool[0] = new ScriptManager(Mango.getInstance());
			// the class box comes before the methods box that it fills
			for (JComboBox<?> box : TinyImages.find(tool[0].getWindow().getContentPane(), JComboBox.class))
				for (int ctr = 0; ctr < box.getItemCount(); ctr++)
					if (box.getItemAt(ctr).toString().matches("m_ROIData|getPoints\\(int\\)"))
						box.setSelectedIndex(ctr);
			// Add > Without user input: getPoints returns an array of coordinates
			tool[0].actionPerformed(new ActionEvent(tool[0], 0, ScriptManager.ACTION_WITHOUT_DIALOGS));
			script[0] = TinyImages.find(tool[0].getWindow().getContentPane(), JTextArea.class).stream()
					.map(JTextArea::getText).collect(Collectors.joining());
			tool[0].getWindow().dispose();
		});
		if (started)
			SwingUtilities.invokeAndWait(Mango.getInstance()::exit);

		// The receiver is left as ?, and the returned array of m_Coord gets its own Python
		// variable.
		assertTrue(script[0].contains("array_m_Coord_result = ?.getPoints(int)\n"), script[0]);
	}

	@Test
	void runPressedWhileAConsoleScriptPlaysLeavesItRunning(@TempDir Path dir) throws Exception {
		File go = dir.resolve("go").toFile();
		File out = dir.resolve("out.txt").toFile();
		File script = dir.resolve("wait.py").toFile();
		Files.writeString(script.toPath(), "import os, time\n"
				+ "for i in range(600):\n"
				+ "    if os.path.exists(\"" + go + "\"):\n"
				+ "        break\n"
				+ "    time.sleep(0.05)\n"
				+ "f = open(\"" + out + "\", \"w\")\n"
				+ "f.write(\"done\")\n"
				+ "f.close()\n");

		boolean started = TinyImages.startProgram();
		// The console script polls for the go file every 0.05 s up to 600 times, about 30 s, and
		// writes done afterwards.
		Thread console = new Thread(() -> ScriptManager.runScriptConsole(script, Mango.getInstance(), null));
		console.start();
		ScriptManager[] tool = new ScriptManager[1];
		SwingUtilities.invokeAndWait(() -> tool[0] = new ScriptManager(Mango.getInstance()));
		// The run action must be pressed while the console script is still playing, so the test
		// waits for that or for the thread to end.
		while (!tool[0].isPlaying() && console.isAlive())
			Thread.sleep(20);
		try {
			// this window never ran a script: its run button has none of its own to stop
			SwingUtilities.invokeAndWait(() -> tool[0].actionPerformed(new ActionEvent(tool[0], 0, ScriptManager.ACTION_RUN)));
		} finally {
			// Creating the go file lets the script finish; the join waits up to 30 s to match the
			// script's own limit. The window is closed even if the run action threw.
			go.createNewFile();
			console.join(30000);
			SwingUtilities.invokeAndWait(() -> tool[0].getWindow().dispose());
			if (started)
				SwingUtilities.invokeAndWait(Mango.getInstance()::exit);
		}

		// done appears only if the run press left the console script running to its end.
		assertEquals("done", Files.readString(out.toPath(), StandardCharsets.UTF_8));
	}
}
