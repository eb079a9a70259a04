package edu.garsalio.ric.mango.viewerprojection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.viewerprojection.window.ProjectionFrame;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Window > Zoom In on a projection shown mirrored (a frame of the second pass, as the animation shows it): the
 * window grows and the projection is drawn at the new size, filling the wider window.
 */
class ProjectionZoomTest {

	private static final int N = 16;

	@Test
	void zoomsInWhileFlipped(@TempDir Path dir) throws Exception {
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, N, N, N, 1 }, 1, 1, 1, 1);
		for (int ctr = 0; ctr < N * N * N; ctr++)
			buf.putShort(352 + 2 * ctr, (short) 100);
		File nii = dir.resolve("cube.nii").toFile();
		Files.write(nii.toPath(), buf.array());

		boolean started = TinyImages.startProgram();
		SliceViewer viewer = Mango.getInstance().addViewer(nii.toURI(), false);
		// axial plane, about the x axis: mirrored top to bottom on odd passes
		ProjectionViewer proj = (ProjectionViewer) viewer.buildProjection(1, 0, 1, 1, 1, 0, 2);
		int[] widths = new int[2];
		BufferedImage shot = new BufferedImage(2000, 2000, BufferedImage.TYPE_INT_ARGB);
		SwingUtilities.invokeAndWait(() -> {
			proj.stopAnimating();
			proj.setProjectionIndex(proj.getNumFrames());
			widths[0] = settle(proj);
			proj.selectWindowMenuOptionZoomIn();
		});
		SwingUtilities.invokeAndWait(() -> {
			widths[1] = settle(proj);
			java.awt.Graphics g = shot.createGraphics();
			g.setClip(0, 0, shot.getWidth(), shot.getHeight());
			proj.paintComponent(g);
		});
		int before = widths[0], after = widths[1];
		SwingUtilities.invokeAndWait(started ? Mango.getInstance()::exit : viewer::forceDispose);

		assertTrue(after > before, before + " -> " + after);
		// the square image is drawn over the whole grown width, down to its last columns
		assertTrue((shot.getRGB(after - 3, after / 2) & 0xFFFFFF) != 0, "drawn at " + after);
	}

	@Test
	void drawsWholeProjectionOfThickSlices(@TempDir Path dir) throws Exception {
		// 2 mm slices: the sagittal projection is twice as tall as wide, centred across the window
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, N, N, N, 1 }, 1, 1, 1, 2);
		for (int ctr = 0; ctr < N * N * N; ctr++)
			buf.putShort(352 + 2 * ctr, (short) 100);
		File nii = dir.resolve("slab.nii").toFile();
		Files.write(nii.toPath(), buf.array());

		boolean started = TinyImages.startProgram();
		SliceViewer viewer = Mango.getInstance().addViewer(nii.toURI(), false);
		ProjectionViewer proj = (ProjectionViewer) viewer.buildProjection(1, 2, 1, 1, 2, 2, 2);
		int[] widths = new int[1];
		BufferedImage shot = new BufferedImage(2000, 2000, BufferedImage.TYPE_INT_ARGB);
		SwingUtilities.invokeAndWait(() -> {
			proj.stopAnimating();
			proj.setProjectionIndex(0);
			widths[0] = settle(proj);
			java.awt.Graphics g = shot.createGraphics();
			g.setClip(0, 0, shot.getWidth(), shot.getHeight());
			proj.paintComponent(g);
		});
		SwingUtilities.invokeAndWait(started ? Mango.getInstance()::exit : viewer::forceDispose);

		int width = widths[0];
		// the projection spans the middle half of the width, right edge included
		assertTrue((shot.getRGB(width / 4 + 2, width / 2) & 0xFFFFFF) != 0, "drawn at left of " + width);
		assertTrue((shot.getRGB(3 * width / 4 - 3, width / 2) & 0xFFFFFF) != 0, "drawn at right of " + width);
	}

	@Test
	void dragLeftFromFirstFrameTurnsBackThroughMirroredPass(@TempDir Path dir) throws Exception {
		// a block filling one corner of the y-z plane, so turning about x one way or the other shows it apart
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, N, N, N, 1 }, 1, 1, 1, 1);
		for (int ctr = 0; ctr < N * N * N; ctr++)
			buf.putShort(352 + 2 * ctr, (short) ((ctr / N) % N < 9 && ctr / (N * N) < 11 ? 100 : 0));
		File nii = dir.resolve("corner.nii").toFile();
		Files.write(nii.toPath(), buf.array());

		boolean started = TinyImages.startProgram();
		SliceViewer viewer = Mango.getInstance().addViewer(nii.toURI(), false);
		ProjectionViewer proj = (ProjectionViewer) viewer.buildProjection(1, 0, 1, 1, 1, 0, 2);
		int[] state = new int[3];
		int[][] pixels = new int[2][];
		SwingUtilities.invokeAndWait(() -> {
			proj.stopAnimating();
			proj.setProjectionIndex(0);
			int width = settle(proj);
			// a quarter of the width to the left from the first frame
			proj.mousePressed(new MouseEvent(proj, MouseEvent.MOUSE_PRESSED, 0, 0, width - 1, width / 2, 1, false));
			proj.mouseDragged(new MouseEvent(proj, MouseEvent.MOUSE_DRAGGED, 0, 0, width - 1 - width / 4, width / 2, 1, false));
			state[0] = proj.getProjectionIndex();
			JPanel manager = (JPanel) ((BorderLayout) proj.getFrame().getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
			state[1] = ((JSlider) manager.getComponent(0)).getValue();
			pixels[0] = draw(proj, width);
			// the same turn reached forwards, two passes on
			state[2] = proj.getNumFrames();
			proj.setProjectionIndex(state[0] + 2 * state[2]);
			pixels[1] = draw(proj, width);
		});
		SwingUtilities.invokeAndWait(started ? Mango.getInstance()::exit : viewer::forceDispose);

		assertTrue(state[0] < 0, "index " + state[0]);
		assertEquals(state[0] + state[2], state[1], "slider");
		assertTrue(Arrays.equals(pixels[0], pixels[1]), "frame " + state[0] + " drawn as frame " + (state[0] + 2 * state[2]));
	}

	private static int[] draw(ProjectionViewer proj, int width) {
		BufferedImage shot = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics g = shot.createGraphics();
		g.setClip(0, 0, width, width);
		proj.paintComponent(g);
		return shot.getRGB(0, 0, width, width, null, 0, width);
	}

	/**
	 * The window system reports a frame's new size some time after it is set, and only then is the projection
	 * fitted to it; this lays the frame out and fits the projection now, as that report does, on the event thread.
	 */
	private static int settle(ProjectionViewer proj) {
		ProjectionFrame frame = (ProjectionFrame) proj.getFrame();
		frame.validate();
		frame.componentResized(null);
		return proj.getWidth();
	}
}
