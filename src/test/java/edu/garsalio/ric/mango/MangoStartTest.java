/*
 * Drives the real program end to end. It writes a 32 x 32 x 16 image whose voxel values come from
 * their indices, starts Mango, accepts the licence prompt and opens the file through the menu and
 * file chooser. It then clicks the slice with a Robot and checks the toolbox labels. Finally it
 * starts the program's server, waits for its port file and sends a second image through the
 * client. Widgets are found by polling every showing window, menus included, through waitFor, and
 * clicks go through the Swing event thread. A second test feeds a bracketed https address to the
 * server's load-set parser.
 */
package edu.garsalio.ric.mango;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.core.LoadItem;
import edu.garsalio.ric.mango.core.StringComparator;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The program's start as a user meets it under Xvfb: the licence prompt of a first run is accepted, File > Open
 * Image loads a NIfTI image, and a click in the main slice moves the crosshairs and shows that voxel's coordinate
 * and value in the toolbox.
 */
class MangoStartTest {

	private static final int NX = 32, NY = 32, NZ = 16;

	/**
	 * Values are not unique, since (0,1,0) and (0,0,3) both give 3. The check below only requires
	 * the expected value to appear among the labels. The largest value, 31*10+31*3+15 = 418, fits
	 * in a short.
	 */
	private static int voxel(int x, int y, int z) {
		return x * 10 + y * 3 + z;
	}

	@Test
	void opensImageAndFollowsClicks() throws Exception {
		File home = new File(System.getProperty("user.home"));
		// Removes any Mango folder in the home directory so the program starts as on a first run
		// and shows the licence prompt awaited below.
		FileUtils.deleteDirectory(new File(home, "Mango"));
		home.mkdirs();
		File image = new File(home, "cube.nii");
		writeNifti(image);

		Mango.main(new String[0]);

		click(waitFor(() -> findButton("Accept")));
		JMenuItem open = waitFor(() -> (JMenuItem) findButton("Open Image..."));
		// Uses invokeLater rather than invokeAndWait so the test goes on while the click's file
		// chooser is open.
		SwingUtilities.invokeLater(open::doClick);
		JFileChooser chooser = waitFor(() -> find(JFileChooser.class));
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(image);
			chooser.approveSelection();
		});

		// Waits until the first viewer exists and has a volume, not only a window.
		SliceViewer viewer = waitFor(() -> Mango.getAllSliceViewers().length > 0
				&& Mango.getAllSliceViewers()[0].getCurrentVolume() != null ? Mango.getAllSliceViewers()[0] : null);
		Volume volume = viewer.getCurrentVolume();
		assertEquals(NX, volume.getXDim());
		assertEquals(NY, volume.getYDim());
		assertEquals(NZ, volume.getZDim());
		// Gives the viewer time to lay out before its screen position and size are read.
		Thread.sleep(1000);

		Coordinate before = new Coordinate(viewer.getCurrentPosition());
		Point corner = viewer.getLocationOnScreen();
		Robot robot = new Robot();
		// Aims a quarter of the width in from the left edge, left of the viewer's middle, so the
		// crosshair's x should drop. The y offset is also taken from the width.
		robot.mouseMove(corner.x + viewer.getWidth() / 4, corner.y + viewer.getWidth() / 5);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		Thread.sleep(1000);

		Coordinate after = viewer.getCurrentPosition();
		assertTrue(after.xInt < before.xInt, "the crosshair moved left");
		assertTrue(after.xInt >= 0 && after.yInt >= 0 && after.zInt >= 0);
		// The viewer counts voxels in the screen's orientation (XYZ+--: y from anterior, z from superior), the
		// file stores them XYZ+++; the toolbox shows the position and the stored voxel's value.
		List<String> shown = labels();
		String where = after.xInt + "," + after.yInt + "," + after.zInt + " " + shown;
		assertTrue(shown.containsAll(List.of(String.valueOf(after.xInt), String.valueOf(after.yInt),
				String.valueOf(after.zInt))), where);
		// Flips y and z into the stored order. For example, viewer (5,10,3) is stored at
		// (5,21,12), which gives 50+63+12 = 125.
		assertTrue(shown.contains(String.valueOf(voxel(after.xInt, NY - 1 - after.yInt, NZ - 1 - after.zInt))), where);

		// A client's command reaches the running program through its server and opens a second image.
		File second = new File(home, "second.nii");
		writeNifti(second);
		// The port file is deleted first, so waitFor only sees one written by the server started
		// here.
		File portFile = new File(edu.garsalio.ric.mango.platform.Platform.getTempDir(), MangoServer.PORT_FILENAME);
		portFile.delete();
		Mango.getInstance().setServer(true, 0);
		waitFor(() -> portFile.length() > 0 ? portFile : null);
		MangoClient.setLauncher(true);
		MangoClient.main(new String[] { second.getPath() });
		// Passes once a second slice viewer exists, which means the client's image was opened.
		waitFor(() -> Mango.getAllSliceViewers().length == 2 ? Boolean.TRUE : null);
	}

	/** The server keeps an image a client names by an https address as a web address, as it does an http one. */
	@Test
	void serverLoadsSecureWebAddress() {
		TreeSet<LoadItem> items = new TreeSet<>(new StringComparator());
		// The address is given inside square brackets, and the single item kept must hold it
		// unchanged.
		MangoServer.makeLoadSet(items, "[https://example.org/brain.nii]");
		assertEquals("https://example.org/brain.nii", items.isEmpty() ? null : items.first().getURI().toString());
	}

	private static void writeNifti(File file) throws Exception {
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, NX, NY, NZ, 1, 1, 1, 1 }, 1, 1, 1, 1, 1, 1, 1, 1);
		// Byte 123 is xyzt_units in NIfTI-1, and 2 means millimetres.
		buf.put(123, (byte) 2);
		// Sets sform_code to 1, so the sform rows written next describe the voxel-to-world
		// mapping.
		buf.putShort(254, (short) 1);
		// Sets the diagonal entries of srow_x, srow_y and srow_z, giving a 1 mm sform with no
		// offset.
		buf.putFloat(280, 1f).putFloat(300, 1f).putFloat(320, 1f);
		// Voxel data starts at byte 352 with x varying fastest, the order voxel(x, y, z) is
		// checked against later.
		buf.position(352);
		for (int z = 0; z < NZ; z++) {
			for (int y = 0; y < NY; y++) {
				for (int x = 0; x < NX; x++) {
					buf.putShort((short) voxel(x, y, z));
				}
			}
		}
		Files.write(file.toPath(), buf.array());
	}

	/**
	 * Polls up to 300 times at 100 ms, about 30 seconds, and returns the first non-null result.
	 */
	private static <T> T waitFor(Supplier<T> what) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			T found = what.get();
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	private static void click(AbstractButton button) throws Exception {
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/**
	 * Returns null when no showing button has exactly this text, so waitFor keeps polling.
	 */
	private static AbstractButton findButton(String text) {
		for (AbstractButton button : all(AbstractButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		return null;
	}

	private static <T> T find(Class<T> type) {
		List<T> found = all(type);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Texts are trimmed so they compare equal to String.valueOf of the expected numbers.
	 */
	private static List<String> labels() {
		List<String> texts = new ArrayList<>();
		for (JLabel label : all(JLabel.class)) {
			if (label.getText() != null) {
				texts.add(label.getText().trim());
			}
		}
		return texts;
	}

	private static <T> List<T> all(Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Window window : Window.getWindows()) {
			if (window.isShowing()) {
				collect(window, type, found);
			}
		}
		return found;
	}

	private static <T> void collect(Component component, Class<T> type, List<T> found) {
		if (type.isInstance(component)) {
			found.add(type.cast(component));
		}
		if (component instanceof JMenuItem && ((JMenuItem) component).getParent() == null) {
			return;
		}
		// A JMenu keeps its items in its popup, not among its own components, so they are reached
		// through getMenuComponents. This lets "Open Image..." be found without opening the menu.
		if (component instanceof javax.swing.JMenu) {
			for (Component item : ((javax.swing.JMenu) component).getMenuComponents()) {
				collect(item, type, found);
			}
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				collect(child, type, found);
			}
		}
	}
}
