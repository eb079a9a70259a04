package edu.garsalio.ric.jflirt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.JVMUtilities;

import java.awt.Window;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JFLIRT's script form, with the command the dialog makes (12 DOF, "Not Aligned"), on a ball and
 * the same ball moved by (+2, -1, +1) voxels of 2 mm: the matrix moves the one onto the other. The
 * viewer counts y from anterior and z from superior, so y and z change sign. Needs the native
 * library that the build makes from stubs/native/jflirt.c.
 */
class JFLIRTTest {

	private static Path ball(Path dir, String name, int cx, int cy, int cz) throws Exception {
		int nx = 18, ny = 18, nz = 16;
		ByteBuffer buf = ByteBuffer.allocate(352 + nx * ny * nz * 4).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(0, 348).putShort(40, (short) 3).putShort(42, (short) nx).putShort(44, (short) ny).putShort(46, (short) nz);
		buf.putShort(48, (short) 1).putShort(70, (short) 16).putShort(72, (short) 32);
		buf.putFloat(76, 1).putFloat(80, 2).putFloat(84, 2).putFloat(88, 2).putFloat(108, 352).putFloat(112, 1);
		buf.putShort(254, (short) 1).putFloat(280, 2).putFloat(300, 2).putFloat(320, 2);
		buf.put(344, (byte) 'n').put(345, (byte) '+').put(346, (byte) '1');
		for (int ctr = 0; ctr < nx * ny * nz; ctr++) {
			int x = ctr % nx - cx, y = ctr / nx % ny - cy, z = ctr / (nx * ny) - cz;
			buf.putFloat(352 + 4 * ctr, x * x + y * y + z * z <= 9 ? 100 : 0);
		}
		Path nii = dir.resolve(name);
		Files.write(nii, buf.array());
		return nii;
	}

	@Test
	void alignsShiftedBall(@TempDir Path dir) throws Exception {
		Path in = ball(dir, "in.nii", 8, 9, 7);
		Path ref = ball(dir, "ref.nii", 10, 8, 8);

		// as the program does at its start: the folder the library is copied into, on the library path
		FileUtilities.mkdirs(Platform.getLibDir());
		JVMUtilities.addLibraryDir(Platform.getLibDir().toString());
		Context ctx = Context.getContext();
		VolumeManager manager = ctx.makeNewVolumeManager(in.toString());
		float[] mat = (float[]) new JFLIRT().doOperation(ctx, manager, true, "true", "-dof", "12",
				"-searchrx", "-90", "90", "-searchry", "-90", "90", "-searchrz", "-90", "90", "-cost", "corratio",
				"-searchcost", "corratio", "-bins", "256", "-in", "BUFFER", "-ref", ref.toString(), "-omat", "BUFFER");

		assertArrayEquals(new float[] { 1, 0, 0, 4, 0, 1, 0, 2, 0, 0, 1, -2, 0, 0, 0, 1 }, mat, 1e-4f);
	}

	/** "Nearly Aligned" puts the one token "-nosearch" in place of nine, so "-ref" comes earlier. */
	@Test
	void alignsNearlyAlignedBall(@TempDir Path dir) throws Exception {
		Path in = ball(dir, "in.nii", 8, 9, 7);
		Path ref = ball(dir, "ref.nii", 10, 8, 8);
		FileUtilities.mkdirs(Platform.getLibDir());
		JVMUtilities.addLibraryDir(Platform.getLibDir().toString());
		Context ctx = Context.getContext();
		float[] mat = (float[]) new JFLIRT().doOperation(ctx, ctx.makeNewVolumeManager(in.toString()), true, "true",
				"-dof", "6", "-nosearch", "-cost", "corratio", "-searchcost", "corratio", "-bins", "256",
				"-in", "BUFFER", "-ref", ref.toString(), "-omat", "BUFFER");

		assertArrayEquals(new float[] { 1, 0, 0, 4, 0, 1, 0, 2, 0, 0, 1, -2, 0, 0, 0, 1 }, mat, 1e-4f);
	}

	/** A reference that cannot be read gives no matrix, rather than one made against an empty volume. */
	@Test
	void unreadableReferenceGivesNoMatrix(@TempDir Path dir) throws Exception {
		Path in = ball(dir, "in.nii", 8, 9, 7);
		FileUtilities.mkdirs(Platform.getLibDir());
		JVMUtilities.addLibraryDir(Platform.getLibDir().toString());
		Context ctx = Context.getContext();
		Object mat = new JFLIRT().doOperation(ctx, ctx.makeNewVolumeManager(in.toString()), true, "true",
				"-dof", "12", "-searchrx", "-90", "90", "-searchry", "-90", "90", "-searchrz", "-90", "90",
				"-cost", "corratio", "-searchcost", "corratio", "-bins", "256",
				"-in", "BUFFER", "-ref", dir.resolve("none.nii").toString(), "-omat", "BUFFER");

		assertNull(mat);
	}

	/** A run against an open image that is not the last one opened replays against that image. */
	@Test
	void replaysAgainstTheChosenReferenceImage(@TempDir Path dir) throws Exception {
		FileUtilities.mkdirs(Platform.getLibDir());
		JVMUtilities.addLibraryDir(Platform.getLibDir().toString());
		Context ctx = Context.getContext();
		List<String> recorded = new ArrayList<>();
		Manager manager = new Manager() {
			@Override
			public void recordPluginAction(String pluginName, String... args) {
				for (String arg : args)
					recorded.add(arg.replace("\"", ""));
			}
		};
		manager.addNewVolume(ball(dir, "in.nii", 8, 9, 7).toUri());
		ctx.addVolumeManager(manager);
		VolumeManager ref = ctx.makeNewVolumeManager(ball(dir, "ref.nii", 10, 8, 8).toString());
		ctx.makeNewVolumeManager(ball(dir, "last.nii", 5, 12, 4).toString());
		SwingUtilities.invokeAndWait(() -> {
			new JFLIRT().doOperation(ctx, manager);
			for (Window w : Window.getWindows())
				if (w instanceof JFrame f && f.isShowing() && JFLIRT.PLUGIN_NAME.equals(f.getTitle())) {
					for (AbstractButton b : TinyImages.find(f.getContentPane(), AbstractButton.class))
						if ("Reference Image".equals(b.getText()))
							b.doClick();
					TinyImages.find(f.getContentPane(), JComboBox.class).get(0).setSelectedItem(ref);
					for (AbstractButton b : TinyImages.find(f.getContentPane(), AbstractButton.class))
						if ("Run".equals(b.getText()))
							b.doClick();
				}
		});
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("JFLIRT.doFLIRT() Thread"))
				t.join();

		float[] mat = (float[]) new JFLIRT().doOperation(ctx, manager, false, recorded.toArray(new String[0]));
		assertArrayEquals(new float[] { 1, 0, 0, 4, 0, 1, 0, 2, 0, 0, 1, -2, 0, 0, 0, 1 }, mat, 1e-4f);
	}
}
