package edu.garsalio.ric.cli;

import edu.garsalio.ric.mango.Mango;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import javax.swing.SwingUtilities;

/**
 * Tiny 4 x 3 x 2 images of 16-bit signed voxels written byte by byte, as another program would
 * write them (NIfTI-1 single file, Analyze 7.5 header and image pair), images read back the same
 * way, a tool run with its console output caught, the components of a window found by type, and
 * DICOM elements written in explicit little-endian form.
 */
public final class TinyImages {
	public static final int COLS = 4;
	public static final int ROWS = 3;
	public static final int SLICES = 2;
	public static final int VOXELS = COLS * ROWS * SLICES;

	static {
		// The tools set java.awt.headless for the whole JVM. AWT starts here first, with the display
		// the JVM was given if any, so that window tests run after these in the same JVM keep it.
		Toolkit.getDefaultToolkit();
	}

	private TinyImages() {
	}

	/** Stored value of column i, row j, slice k. */
	public static int value(int i, int j, int k) {
		return 100 * k + 10 * j + i - 50;
	}

	/** The value stored at a file position, columns running fastest. */
	public static int valueAt(int index) {
		return value(index % COLS, (index / COLS) % ROWS, index / (COLS * ROWS));
	}

	/** A single-file NIfTI-1 image whose voxels are value(i, j, k) + add. */
	public static File writeNifti(Path dir, String name, int add) throws IOException {
		ByteBuffer buf = header(true);
		for (int ctr = 0; ctr < VOXELS; ctr++)
			buf.putShort(352 + 2 * ctr, (short) (valueAt(ctr) + add));
		File file = dir.resolve(name).toFile();
		Files.write(file.toPath(), buf.array());
		return file;
	}

	/** An Analyze 7.5 pair base.hdr and base.img; returns the header file. */
	public static File writeAnalyze(Path dir, String base) throws IOException {
		ByteBuffer img = ByteBuffer.allocate(VOXELS * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int ctr = 0; ctr < VOXELS; ctr++)
			img.putShort(2 * ctr, (short) valueAt(ctr));
		Files.write(dir.resolve(base + ".img"), img.array());
		File hdr = dir.resolve(base + ".hdr").toFile();
		Files.write(hdr.toPath(), header(false).array());
		return hdr;
	}

	/**
	 * A little endian single-file NIfTI-1 header of 16-bit signed voxels, sized for them: dim and
	 * pixdim are written from dim[0] and pixdim[0] on, as many as given, vox_offset 352, scl_slope 1
	 * and the magic "n+1". The voxels, dim[1] to dim[dim[0]], go from byte 352.
	 */
	public static ByteBuffer niftiHeader(int[] dim, float... pixdim) {
		int voxels = 1;
		for (int ctr = 1; ctr <= dim[0]; ctr++)
			voxels *= dim[ctr];
		ByteBuffer buf = ByteBuffer.allocate(352 + voxels * 2).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(0, 348); // sizeof_hdr
		for (int ctr = 0; ctr < dim.length; ctr++)
			buf.putShort(40 + 2 * ctr, (short) dim[ctr]);
		buf.putShort(70, (short) 4); // signed 16-bit
		buf.putShort(72, (short) 16); // bitpix
		for (int ctr = 0; ctr < pixdim.length; ctr++)
			buf.putFloat(76 + 4 * ctr, pixdim[ctr]);
		buf.putFloat(108, 352); // vox_offset
		buf.putFloat(112, 1); // scl_slope
		buf.put(344, (byte) 'n').put(345, (byte) '+').put(346, (byte) '1');
		return buf;
	}

	private static ByteBuffer header(boolean nifti) {
		int[] dim = { 3, COLS, ROWS, SLICES, 1, 1, 1, 1 };
		float[] pixdim = { 1, 1.5f, 2, 3.25f };
		ByteBuffer buf;
		if (nifti) {
			buf = niftiHeader(dim, pixdim);
			buf.put(123, (byte) 2); // xyzt_units: millimetres
		} else {
			buf = ByteBuffer.allocate(348).order(ByteOrder.LITTLE_ENDIAN);
			buf.putInt(0, 348); // sizeof_hdr
			for (int ctr = 0; ctr < dim.length; ctr++)
				buf.putShort(40 + 2 * ctr, (short) dim[ctr]);
			buf.putShort(70, (short) 4); // signed 16-bit
			buf.putShort(72, (short) 16); // bitpix
			for (int ctr = 0; ctr < pixdim.length; ctr++)
				buf.putFloat(76 + 4 * ctr, pixdim[ctr]);
		}
		buf.putInt(32, 16384); // extents
		buf.put(38, (byte) 'r'); // regular
		return buf;
	}

	/** An image read back: dim[0..7], pixdim[0..7], the datatype code and the scaled voxels. */
	public record Image(short[] dim, float[] pixdim, int datatype, double[] values) {
	}

	/** Reads a single-file NIfTI-1 image; a name ending in .gz must hold gzip data. */
	public static Image readNifti(File file) throws IOException {
		byte[] bytes;
		try (InputStream raw = Files.newInputStream(file.toPath());
				InputStream in = file.getName().endsWith(".gz") ? new GZIPInputStream(raw) : raw) {
			bytes = in.readAllBytes();
		}
		ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		if (buf.getInt(0) != 348)
			buf.order(ByteOrder.BIG_ENDIAN);
		return read(buf, buf, (int) buf.getFloat(108));
	}

	/** Reads an Analyze 7.5 header and the .img file beside it. */
	public static Image readAnalyze(File hdr) throws IOException {
		ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(hdr.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		if (buf.getInt(0) != 348)
			buf.order(ByteOrder.BIG_ENDIAN);
		File img = new File(hdr.getParentFile(), hdr.getName().replace(".hdr", ".img"));
		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(img.toPath())).order(buf.order());
		return read(buf, data, (int) buf.getFloat(108));
	}

	private static Image read(ByteBuffer hdr, ByteBuffer data, int offset) {
		short[] dim = new short[8];
		float[] pixdim = new float[8];
		int count = 1;
		for (int ctr = 0; ctr < 8; ctr++) {
			dim[ctr] = hdr.getShort(40 + 2 * ctr);
			pixdim[ctr] = hdr.getFloat(76 + 4 * ctr);
		}
		for (int ctr = 1; ctr <= dim[0]; ctr++)
			count *= dim[ctr];
		int datatype = hdr.getShort(70);
		float slope = hdr.getFloat(112);
		float inter = hdr.getFloat(116);
		if (slope == 0)
			slope = 1;
		double[] values = new double[count];
		for (int ctr = 0; ctr < count; ctr++) {
			double stored = switch (datatype) {
			case 2 -> data.get(offset + ctr) & 0xFF;
			case 4 -> data.getShort(offset + 2 * ctr);
			case 8 -> data.getInt(offset + 4 * ctr);
			case 16 -> data.getFloat(offset + 4 * ctr);
			case 512 -> data.getShort(offset + 2 * ctr) & 0xFFFF;
			default -> throw new IllegalArgumentException("datatype " + datatype);
			};
			values[ctr] = stored * slope + inter;
		}
		return new Image(dim, pixdim, datatype, values);
	}

	/**
	 * The program another test started, else the program without its start-up windows; true when this call
	 * started it.
	 */
	public static boolean startProgram() throws Exception {
		new File(System.getProperty("user.home")).mkdirs();
		boolean started = Mango.getInstance() == null;
		if (started)
			SwingUtilities.invokeAndWait(() -> Mango.createMangoInstance().initialize(true));
		return started;
	}

	/** Runs a tool's entry without its log file and returns what it printed. */
	public static String run(Runnable tool) {
		CLIUtils.setIgnoreAppLogger(true);
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream caught = new ByteArrayOutputStream();
		PrintStream print = new PrintStream(caught, true);
		System.setOut(print);
		System.setErr(print);
		try {
			tool.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return caught.toString();
	}

	/** Every component of the given type under parent, depth first; one found is not searched further. */
	public static <T> List<T> find(Container parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			else if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	/** One DICOM element, explicit VR little endian: OB, OD and SQ take the long form with a 4-byte length. */
	public static void dicomElement(ByteArrayOutputStream out, int group, int element, String vr, byte[] value) {
		boolean longForm = "OB OD SQ".contains(vr);
		ByteBuffer tag = ByteBuffer.allocate(longForm ? 12 : 8).order(ByteOrder.LITTLE_ENDIAN);
		tag.putShort((short) group).putShort((short) element).put(vr.getBytes(StandardCharsets.US_ASCII));
		if (longForm)
			tag.putShort((short) 0).putInt(value.length);
		else
			tag.putShort((short) value.length);
		out.writeBytes(tag.array());
		out.writeBytes(value);
	}
}
