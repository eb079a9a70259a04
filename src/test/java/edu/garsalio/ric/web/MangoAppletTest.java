package edu.garsalio.ric.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.LookupTableManager;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.volume.ImageStats;
import edu.garsalio.ric.volume.Volume;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;
import java.util.stream.Stream;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * MangoAppletHost shows the applet with its Image parameter naming a tiny NIfTI image below the working folder (the
 * code base); the applet's viewer then holds that image: its dimensions, voxel sizes and every voxel's value.
 */
class MangoAppletTest {

	@Test
	void hostLoadsImage() throws Exception {
		withImageInHost((applet, volume) -> {
			assertArrayEquals(new double[] { 4, 3, 2, 1.5, 2, 3.25 }, new double[] { volume.getXDim(),
					volume.getYDim(), volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize() });
			// The viewer counts voxels in the program's XYZ+-- order, the file stores them XYZ+++.
			double[] want = new double[TinyImages.VOXELS], shown = new double[TinyImages.VOXELS];
			for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++) {
				int i = ctr % 4, j = ctr / 4 % 3, k = ctr / 12;
				want[ctr] = TinyImages.value(i, 2 - j, 1 - k);
				shown[ctr] = volume.getVoxelValueAtIndex(i, j, k);
			}
			assertArrayEquals(want, shown, "voxel values");
		});
	}

	/**
	 * Image > Filter > Laplacian 4 (3 x 3), the menu item clicked through the applet, filters each slice in place: a voxel
	 * becomes 4 times its value less its four in-slice neighbours, those beyond the edge counting as the image's
	 * intercept, 0 here. After File > Reload the same filter works on the reloaded image.
	 */
	@Test
	void laplacianFiltersImage() throws Exception {
		withImageInHost((applet, volume) -> {
			double[] want = new double[TinyImages.VOXELS], shown = new double[TinyImages.VOXELS];
			for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++) {
				int i = ctr % 4, j = ctr / 4 % 3, k = ctr / 12;
				want[ctr] = 4 * volume.getVoxelValueAtIndex(i, j, k);
				for (int[] n : new int[][] { { i - 1, j }, { i + 1, j }, { i, j - 1 }, { i, j + 1 } })
					if (n[0] >= 0 && n[0] < 4 && n[1] >= 0 && n[1] < 3)
						want[ctr] -= volume.getVoxelValueAtIndex(n[0], n[1], k);
			}
			double before = volume.getVoxelValueAtIndex(0, 0, 0);
			for (String step : new String[] { "filtered", "reloaded and filtered again" }) {
				if (step.startsWith("reloaded")) {
					SwingUtilities.invokeAndWait(() -> applet.doAction("Reload"));
					waitFor("the reloaded image", () -> volume.getVoxelValueAtIndex(0, 0, 0) == before ? volume : null);
				}
				SwingUtilities.invokeAndWait(() -> applet.doAction("Laplacian 4 (3 x 3)"));
				waitFor("the " + step + " image", () -> !volume.isOperationInProgress()
						&& volume.getVoxelValueAtIndex(0, 0, 0) != before ? volume : null);
				for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++)
					shown[ctr] = volume.getVoxelValueAtIndex(ctr % 4, ctr / 4 % 3, ctr / 12);
				assertArrayEquals(want, shown, step + " voxel values");
			}
		});
	}

	/**
	 * The viewer's histogram out of integer mode, -50 to 70 in 4 bins of 30, counts each voxel in the bin that holds
	 * it: the first slice (-50 to -27) all in [-50, -20), the second slice's values up to 70 in the last bin.
	 */
	@Test
	void histogramCountsEachValueInItsBin() throws Exception {
		withImageInHost((applet, volume) -> {
			int[] bins = new int[4];
			ImageStats stats = ImageStats.getImageStats(volume, applet.getViewer());
			stats.getHistogramFrequencies(bins, new double[4], new double[4], -50, 70, null, false, false, 1);
			waitFor("the histogram", () -> bins[0] + bins[1] + bins[2] + bins[3] == 21 && !stats.isWorking() ? bins : null);
			assertArrayEquals(new int[] { 12, 0, 0, 9 }, bins);
		});
	}

	/**
	 * A page that gives the applet only an ROI collection (no loader) offers File > Load ROI... for it, and no
	 * Load Parametric Overlay..., which has nothing to load from.
	 */
	@Test
	void roiCollectionShowsLoadROI() throws Exception {
		withImageInHost((applet, volume) -> {
			waitFor("Load ROI... shown", () -> item(applet, "Load ROI...").isVisible() ? applet : null);
			assertFalse(item(applet, "Load Parametric Overlay...").isVisible(), "Load Parametric Overlay... shown");
		}, "CollectionROIs=brain_roi.nii.gz");
	}

	/** A colour table in the old one-line form whose second knot does not parse reads as no table. */
	@Test
	void oldLUTWithBadKnotReadsAsNone() throws Exception {
		Path lut = Files.createTempFile(Files.createDirectories(Path.of("target")), "broken", ".lut");
		try {
			Files.writeString(lut, "Name=\"Broken\" NumberOfKnots=2 Knot[V=0.0 R=0 G=0 B=0 GRAD=true] "
					+ "Knot[V=1.0 R=2x5 G=255 B=255 GRAD=false]\n");
			assertNull(LookupTableManager.readLUT(lut.toUri()));
		} finally {
			Files.delete(lut);
		}
	}

	/** The stats looked up for a volume let the volume go once nothing else holds it. */
	@Test
	void statsLetUnusedVolumeGo() throws Exception {
		Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "applet");
		try {
			Volume volume = new Volume(TinyImages.writeNifti(dir, "brain.nii", 0));
			ImageStats.getImageStats(volume);
			WeakReference<Volume> unused = new WeakReference<>(volume);
			volume = null;
			for (int i = 0; i < 50 && unused.get() != null; i++, Thread.sleep(100))
				System.gc();
			assertNull(unused.get());
		} finally {
			FileUtils.deleteDirectory(dir.toFile());
		}
	}

	/** The applet's menu item of this text. */
	private static JMenuItem item(MangoApplet applet, String text) {
		return Stream.of(applet.getJMenuBar().getComponents()).filter(JMenu.class::isInstance)
				.flatMap(m -> Stream.of(((JMenu) m).getMenuComponents())).filter(JMenuItem.class::isInstance)
				.map(JMenuItem.class::cast).filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
	}

	/**
	 * Image > Transform... opens the transform editor in image space. Clicking "Image Space", the button already
	 * selected, keeps image space.
	 */
	@Test
	void transformEditorKeepsChosenSpace() throws Exception {
		withImageInHost((applet, volume) -> {
			SwingUtilities.invokeAndWait(() -> applet.doAction("Transform..."));
			JRadioButton image = waitFor("the transform editor", () -> all(Window.getWindows())
					.filter(JRadioButton.class::isInstance).map(JRadioButton.class::cast)
					.filter(b -> "Image Space".equals(b.getText())).findFirst().orElse(null));
			try {
				SwingUtilities.invokeAndWait(image::doClick);
				assertTrue(image.isSelected(), "image space stays selected");
			} finally {
				SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(image)::dispose);
			}
		});
	}

	/**
	 * ROI > Convex Hull over the volume, with three voxels of the ROI in one coronal slice while an axial slice is
	 * shown: the ROI grows to the triangle they span, in that coronal slice.
	 */
	@Test
	void convexHullOfROIInOtherPlane() throws Exception {
		withImageInHost((applet, volume) -> {
			MangoAppletViewer viewer = applet.getViewer();
			ROIManager rois = viewer.getROIManager();
			SwingUtilities.invokeAndWait(() -> {
				viewer.makeROIFileBuffer();
				rois.initCurrentROI();
				for (int[] voxel : new int[][] { { 0, 1, 0 }, { 2, 1, 0 }, { 0, 1, 1 } })
					rois.addROIMaskValue(voxel[0], voxel[1], voxel[2], (byte) 1);
				rois.setSelectedState(0, true);
			});
			SwingUtilities.invokeAndWait(item(applet, "Convex Hull")::doClick);
			waitFor("the hull", () -> (rois.getROIMaskValue(1, 1, 0) & 1) != 0 ? rois : null);
			int count = 0;
			for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++)
				count += rois.getROIMaskValue(ctr % 4, ctr / 4 % 3, ctr / 12) & 1;
			assertEquals(4, count);
		});
	}

	private interface AppletCheck {
		void run(MangoApplet applet, Volume volume) throws Exception;
	}

	/** Shows the applet in its host with the tiny image, runs the check on the loaded image, then closes the host. */
	private static void withImageInHost(AppletCheck check, String... params) throws Exception {
		Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "applet");
		try {
			TinyImages.writeNifti(dir, "brain.nii", 0);
			MangoAppletHost.main(Stream.concat(Stream.of("Image=target/" + dir.getFileName() + "/brain.nii"),
					Stream.of(params)).toArray(String[]::new));
			MangoApplet applet = waitFor("the applet's window", () -> all(Window.getWindows())
					.filter(MangoApplet.class::isInstance).map(MangoApplet.class::cast).findFirst().orElse(null));
			try {
				MangoAppletViewer viewer = applet.getViewer();
				Volume volume = waitFor("the image", () -> viewer.isImageLoaded() ? viewer.getBaseVolume() : null);
				check.run(applet, volume);
			} finally {
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(applet);
				SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(applet)::dispose);
			}
		} finally {
			FileUtils.deleteDirectory(dir.toFile());
		}
	}

	private static <T> T waitFor(String name, Supplier<T> what) throws InterruptedException {
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			T found = what.get();
			if (found != null)
				return found;
		}
		throw new AssertionError("timed out waiting for " + name);
	}

	/** The showing components of these windows. */
	private static Stream<Component> all(Component[] in) {
		return Stream.of(in).filter(Component::isShowing).flatMap(c -> Stream.concat(Stream.of(c),
				c instanceof Container ? all(((Container) c).getComponents()) : Stream.empty()));
	}
}
