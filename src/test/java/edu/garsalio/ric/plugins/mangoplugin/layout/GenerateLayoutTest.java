package edu.garsalio.ric.plugins.mangoplugin.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Generate Layouts on a 16 x 16 x 6 image in a viewer, saved with Save As... as PNG: the six axial slices fill
 * three columns by two rows of square cells, 1600 pixels wide, the top slice first (the viewer counts slices from
 * superior). File slice z is white over its first 2z + 2 columns, so that share of each cell's rows is white,
 * give or take half a column.
 */
class GenerateLayoutTest {
	private static final int N = 16, NZ = 6, COLS = 3, WIDTH = 1600;

	@Test
	void laysOutTheSlicesInAGrid(@TempDir Path dir) throws Exception {
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, N, N, NZ, 1 }, 1, 1, 1, 1);
		for (int ctr = 0; ctr < N * N * NZ; ctr++)
			buf.putShort(352 + 2 * ctr, (short) (ctr % N < 2 * (ctr / (N * N)) + 2 ? 1000 : 0));
		File nii = dir.resolve("bands.nii").toFile(), png = dir.resolve("layout.png").toFile();
		Files.write(nii.toPath(), buf.array());

		boolean started = TinyImages.startProgram();
		SliceViewer viewer = Mango.getInstance().addViewer(nii.toURI(), false);
		GenerateLayout layout = new GenerateLayout();
		SwingUtilities.invokeAndWait(() -> layout.doOperation(Mango.getInstance(), viewer));
		// the style tab's slice labels are filled in once the layout is drawn
		waitFor(JTextField.class, f -> f.getText().startsWith("\"") && SwingUtilities.getWindowAncestor(f) == layout);
		SwingUtilities.invokeLater(waitFor(AbstractButton.class,
				b -> "Save As...".equals(b.getText()) && SwingUtilities.getWindowAncestor(b) == layout)::doClick);
		JFileChooser chooser = waitFor(JFileChooser.class, JFileChooser::isShowing);
		SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(png); chooser.approveSelection(); });
		for (int ctr = 0; png.length() == 0 && ctr < 300; ctr++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> {});
		BufferedImage image = ImageIO.read(png);
		SwingUtilities.invokeAndWait(started ? Mango.getInstance()::exit : viewer::forceDispose);

		double cell = WIDTH / (double) COLS;
		assertEquals(WIDTH, image.getWidth());
		assertEquals((int) (cell * NZ / COLS), image.getHeight());
		// cell p shows file slice NZ - 1 - p, white over 2 (NZ - p) of its N columns (the viewer's thin blue
		// crosshairs and small red labels come with the slices)
		for (int p = 0; p < NZ; p++) {
			int white = 0;
			for (int y = (int) (p / COLS * cell); y < (int) ((p / COLS + 1) * cell); y++)
				for (int x = (int) (p % COLS * cell), c; x < (int) ((p % COLS + 1) * cell); x++)
					white += Math.min(Math.min((c = image.getRGB(x, y)) >> 16 & 255, c >> 8 & 255), c & 255) > 128 ? 1 : 0;
			assertEquals(2 * (NZ - p) * cell / N, white / cell, cell / N / 2, "white pixels a row, cell " + p);
		}
	}

	/** Seven slices have no close factor pair: the fallback grid must still hold all of them. */
	@Test
	void fallbackGridHoldsEverySlice() {
		assertEquals(new Dimension(3, 3), new GenerateLayout().findInitialDimensions(7));
	}

	/** The first component of the type in a window that passes the test, waited for up to 30 s. */
	private static <T> T waitFor(Class<T> type, Predicate<T> test) throws InterruptedException {
		for (int ctr = 0; ctr < 300; ctr++, Thread.sleep(100))
			for (Deque<Component> next = new ArrayDeque<>(List.of(Window.getWindows())); !next.isEmpty();)
				if (type.isInstance(next.peek()) && test.test(type.cast(next.peek())))
					return type.cast(next.peek());
				else if (next.pop() instanceof Container container)
					next.addAll(List.of(container.getComponents()));
		throw new AssertionError("timed out");
	}
}
