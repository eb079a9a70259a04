/*
 * Builds a surface from a synthetic ball image and checks it, its saved files and the surface
 * window. buildBall writes a 20-voxel cube with a bright ball inside, opens it in a fresh Manager
 * and runs the surface build, and every test starts from it. The first test checks the mesh's
 * shape and then writes and reads it in two formats. Another writes the Mango format twice over
 * one file and reads it back. The last two start the program, open a surface window and read its
 * state before tearing down.
 */
package edu.garsalio.ric.mango.viewersurface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceData;
import edu.garsalio.ric.mango.viewersurface.operations.io.ShapeData;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.gifti.GiftiFormat;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.mango.MangoFormat;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.vtk.VTKFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Build Surface on a bright ball (marching cubes, no GL), then Export As GIFTI and As VTK the way the
 * surface viewer's File menu does, and load both files again: same points, same triangles, same places. Built in
 * the program, the surface window shows the view settings saved from an earlier one and answers its window events.
 */
class SurfaceBuildSaveLoadTest {

	/**
	 * The ball spans voxels 5 to 15 on each axis, so four empty voxels remain on each side and the
	 * surface closes inside the volume.
	 */
	private static final int DIM = 20, CENTER = 10, RADIUS = 5;

	@Test
	void buildsSavesAndLoadsBall(@TempDir Path dir) throws Exception {
		Manager manager = buildBall(dir);
		CompositeSurface built = (CompositeSurface) manager.getBaseSurface();
		assertTrue(built.getNumTriangles() > 100, "triangles: " + built.getNumTriangles());
		// closed surface of a sphere: V - E + F = 2 with E = 3F/2
		assertEquals(2, built.getNumPoints() - built.getNumTriangles() / 2);
		// Points come as interleaved x, y, z floats.
		float[] points = points(built);
		double[] mean = new double[3];
		for (int ctr = 0; ctr < points.length; ctr++) {
			// Each coordinate adds coordinate / numPoints to its axis, since points.length is
			// three times the point count, so mean ends as the centroid.
			mean[ctr % 3] += points[ctr] * 3.0 / points.length;
		}
		for (int ctr = 0; ctr < points.length; ctr += 3) {
			double radius = Math.sqrt(Math.pow(points[ctr] - mean[0], 2) + Math.pow(points[ctr + 1] - mean[1], 2)
					+ Math.pow(points[ctr + 2] - mean[2], 2));
			// Vertices lie between inside and outside voxels, so a tolerance of one voxel around
			// radius 5 is allowed.
			assertTrue(radius > RADIUS - 1 && radius < RADIUS + 1, "radius " + radius);
		}

		for (SurfaceFormat format : new SurfaceFormat[] { new GiftiFormat(), new VTKFormat() }) {
			File file = dir.resolve("ball." + format.getPreferredFileExtension()).toFile();
			Surface[] surfaces = { built };
			// The options panel is built before writing, as an export does.
			format.getOptionsPanel(surfaces, new Shape[0], manager);
			format.writeSurfaceFile(file, surfaces, new Shape[0], manager);

			// as the surface viewer takes a loaded surface
			CompositeSurface read = new CompositeSurface((SurfaceData) new SurfaceReader().doReadFile(file, manager, null, true, null)[0]);
			assertEquals(built.getNumPoints(), read.getNumPoints(), file.getName());
			assertEquals(built.getNumTriangles(), read.getNumTriangles(), file.getName());
			float[] pointsRead = points(read);
			// Comparing index by index passes only if the format keeps point order; 1e-3 allows
			// for float rounding in the file.
			for (int ctr = 0; ctr < points.length; ctr++) {
				assertEquals(points[ctr], pointsRead[ctr], 1e-3, file.getName() + " point value " + ctr);
			}
		}
	}

	@Test
	void savingOverSurfaceWithALineDropsTheLine(@TempDir Path dir) throws Exception {
		Manager manager = buildBall(dir);
		Surface[] surfaces = { manager.getBaseSurface() };
		ShapeData line = new ShapeData(new Point3d[] { new Point3d(0, 0, 0), new Point3d(1, 2, 3) }, new float[] { 1, 0, 0 });
		line.setSurfaceName("line");

		// Save As with the line, then again over the same file once the line is gone
		File file = dir.resolve("ball.surf").toFile();
		new MangoFormat().writeSurfaceFile(file, surfaces, new Shape[] { line }, manager);
		// Writing again with no shapes must replace the file's earlier line, not keep it.
		new MangoFormat().writeSurfaceFile(file, surfaces, new Shape[0], manager);

		Vector<Shape> shapes = new Vector<Shape>();
		// Shapes found in the file are added to this vector.
		new SurfaceReader().doReadFile(file, manager, null, true, shapes);
		assertEquals(0, shapes.size());
	}

	@Test
	void surfaceWindowShowsTheSavedViewSettings(@TempDir Path dir) throws Exception {
		// Called only to write ball.nii into dir; its Manager is not used.
		buildBall(dir);
		boolean started = TinyImages.startProgram();
		Mango mango = Mango.getInstance();
		// as the preferences file of a run that showed the orientation cube and all planes without crosshairs
		mango.setViewStateOrientationSurface(true);
		mango.setViewStateCrosshairs(false);
		mango.setViewStateAllPlanes(true);
		mango.setViewStateMainPlane(false);
		SliceViewer viewer = mango.addViewer(dir.resolve("ball.nii").toUri(), false);
		SurfacePreferences preferences = ((SurfaceViewer) viewer.buildSurface(100, false, true, false, false, 0, 0, 1, 1, 1, true, 0.2, 44, 1)).getPreferences();
		// Values are copied out before teardown and asserted after it, so a failed assertion does
		// not leave the program running.
		boolean[] shown = { preferences.isShowOrientation(), preferences.isShowCrosshairs() };
		int planes = preferences.getShowActivePlanes();
		// Exits only a program this test started; otherwise just this viewer is disposed.
		SwingUtilities.invokeAndWait(started ? mango::exit : viewer::forceDispose);

		assertTrue(shown[0], "orientation");
		assertFalse(shown[1], "crosshairs");
		assertEquals(SurfacePreferences.PLANES_ALL, planes);
	}

	@Test
	void restoringTheSurfaceWindowRestoresTheToolbox(@TempDir Path dir) throws Exception {
		buildBall(dir);
		boolean started = TinyImages.startProgram();
		Mango mango = Mango.getInstance();
		SliceViewer viewer = mango.addViewer(dir.resolve("ball.nii").toUri(), false);
		SurfaceViewer surface = (SurfaceViewer) viewer.buildSurface(100, false, true, false, false, 0, 0, 1, 1, 1, true, 0.2, 44, 1);
		int[] state = new int[1];
		// Iconifying, dispatching the event and reading the state run in one event-thread task, so
		// the state is read right after the handler runs.
		SwingUtilities.invokeAndWait(() -> {
			mango.getToolBox().setState(Frame.ICONIFIED);
			surface.getFrame().dispatchEvent(new WindowEvent(surface.getFrame(), WindowEvent.WINDOW_DEICONIFIED));
			state[0] = mango.getToolBox().getState();
		});
		SwingUtilities.invokeAndWait(started ? mango::exit : viewer::forceDispose);

		assertEquals(Frame.NORMAL, state[0]);
	}

	private static float[] points(CompositeSurface surface) {
		FloatBuffer buffer = surface.getPointsBuffer(0);
		float[] points = new float[surface.getNumPoints() * 3];
		// An absolute get from index 0, which does not move the buffer's position.
		buffer.get(0, points);
		return points;
	}

	/**
	 * The ball image, opened, and its surface built with the dialog's defaults: shrink wrap, no image smoothing,
	 * voxel resolution, surface smoothing.
	 */
	private static Manager buildBall(Path dir) throws Exception {
		// 352 is where the voxel data start; each voxel takes two bytes, with x changing fastest.
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, DIM, DIM, DIM, 1, 1, 1, 1 }, 1, 1, 1, 1);
		int index = 352;
		for (int z = 0; z < DIM; z++) {
			for (int y = 0; y < DIM; y++) {
				for (int x = 0; x < DIM; x++, index += 2) {
					int r2 = (x - CENTER) * (x - CENTER) + (y - CENTER) * (y - CENTER) + (z - CENTER) * (z - CENTER);
					// The squared distance is compared with RADIUS squared: (15, 10, 10) gives 25
					// and is set to 200, (16, 10, 10) gives 36 and stays 0.
					buf.putShort(index, (short) (r2 <= RADIUS * RADIUS ? 200 : 0));
				}
			}
		}
		File image = dir.resolve("ball.nii").toFile();
		Files.write(image.toPath(), buf.array());

		// A new Manager, not the shared Context one the other tests clear.
		Manager manager = new Manager();
		manager.addNewVolume(image.toURI());
		manager.buildSurface(100, false, true, false, false, 0, 0, 1, 1, 1, true, 0.2, 44, 1);
		return manager;
	}
}
