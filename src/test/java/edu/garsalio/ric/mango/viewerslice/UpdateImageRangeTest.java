package edu.garsalio.ric.mango.viewerslice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.window.Toolbox;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Image > Update to Image Range as a script plays it: setDisplayRangeToImageRange, the step the
 * menu item records, sets the shown range to the image's range.
 */
class UpdateImageRangeTest {

	@Test
	void globalRangeTakesTheBaseImageRange(@TempDir Path dir) throws Exception {
		boolean started = TinyImages.startProgram();
		SliceViewer viewer = Mango.getInstance().addViewer(TinyImages.writeNifti(dir, "a.nii", 0).toURI(), false);
		Toolbox toolbox = Mango.getInstance().getToolBox();
		// the program started here builds no toolbox window, as an applet: its menus are made for the test
		SwingUtilities.invokeAndWait(toolbox::createUI);
		JMenu options = TinyImages.find(toolbox, JMenu.class).stream().filter(m -> "Options".equals(m.getText())).findFirst().get();
		JMenuItem global = (JMenuItem) Arrays.stream(options.getMenuComponents())
				.filter(c -> c instanceof JMenuItem && "Use Global Range".equals(((JMenuItem) c).getText())).findFirst().get();
		try {
			SwingUtilities.invokeAndWait(() -> {
				global.doClick();
				toolbox.setGlobalRange(1, 2);
				viewer.setDisplayRangeToImageRange(viewer.getBaseVolume(), false);
			});
			assertEquals(viewer.getBaseVolume().getImageMax(), toolbox.getScreenMax(), 1e-6);
		} finally {
			SwingUtilities.invokeAndWait(global::doClick);
			SwingUtilities.invokeAndWait(started ? Mango.getInstance()::exit : viewer::forceDispose);
		}
	}

	@Test
	void scriptThreadIsNotBlocked(@TempDir Path dir) throws Exception {
		boolean started = TinyImages.startProgram();
		SliceViewer viewer = Mango.getInstance().addViewer(TinyImages.writeNifti(dir, "a.nii", 0).toURI(), false);
		viewer.getBaseScreenVolume().setScreenMax(1);
		try {
			// a script plays its steps on a thread of its own
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> viewer.setDisplayRangeToImageRange(viewer.getBaseVolume(), false));
			SwingUtilities.invokeAndWait(() -> {
			});
			assertEquals(viewer.getBaseVolume().getImageMax(), viewer.getBaseScreenVolume().getScreenMax(), 1e-6);
		} finally {
			SwingUtilities.invokeAndWait(started ? Mango.getInstance()::exit : viewer::forceDispose);
		}
	}
}
