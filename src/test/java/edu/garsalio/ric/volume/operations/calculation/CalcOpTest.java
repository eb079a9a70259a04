package edu.garsalio.ric.volume.operations.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.operations.OperationBuilder;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The image calculator's run on two open images: "this + 1000 * other(1)" is evaluated voxel by voxel
 * into the first image, as the calculator's Run Calculation does with output "this". A bad expression
 * fails validation and leaves the image as it was.
 */
class CalcOpTest {

	@Test
	void addsOtherImageTimesThousand(@TempDir Path dir) throws Exception {
		Context.clearContext();
		Context ctx = Context.getContext();
		VolumeManager first = ctx.makeNewVolumeManager(TinyImages.writeNifti(dir, "a.nii", 0).toString());
		VolumeManager second = ctx.makeNewVolumeManager(TinyImages.writeNifti(dir, "b.nii", 7).toString());

		ImageCalcExpression expression = new ImageCalcExpressionImpl("this + 1000 * other(1)", first, 0, false, false);
		new OperationBuilder<Void>(first, new CalcOp(ctx, first, expression)).runSynchronously();

		ImageVolume result = first.getBaseVolume();
		ImageVolume other = second.getBaseVolume();
		for (int k = 0; k < TinyImages.SLICES; k++)
			for (int j = 0; j < TinyImages.ROWS; j++)
				for (int i = 0; i < TinyImages.COLS; i++) {
					// the viewer counts rows and slices the other way round from the file
					int y = TinyImages.ROWS - 1 - j, z = TinyImages.SLICES - 1 - k;
					assertEquals(TinyImages.value(i, j, k) + 7, other.getVoxelValueAtIndex(i, y, z), 1e-6);
					assertEquals(TinyImages.value(i, j, k) + 1000 * (TinyImages.value(i, j, k) + 7),
							result.getVoxelValueAtIndex(i, y, z), 1e-3, "voxel " + i + "," + j + "," + k);
				}
		Context.clearContext();
	}

	@Test
	void volumeFunctionReadsThisImageAtTheTimepoint(@TempDir Path dir) throws Exception {
		Context.clearContext();
		Context ctx = Context.getContext();
		VolumeManager first = ctx.makeNewVolumeManager(TinyImages.writeNifti(dir, "a.nii", 0).toString());

		ImageCalcExpression expression = new ImageCalcExpressionImpl("volume(1) * 2", first, 0, false, false);
		new OperationBuilder<Void>(first, new CalcOp(ctx, first, expression)).runSynchronously();

		assertEquals(2 * TinyImages.value(3, 1, 0), first.getBaseVolume().getVoxelValueAtIndex(3, TinyImages.ROWS - 2,
				TinyImages.SLICES - 1), 1e-6);
		Context.clearContext();
	}

	@Test
	void seriesStatisticOfGroupsOfOneIsWritten(@TempDir Path dir) throws Exception {
		// A script's series statistic in groups of one timepoint (the dialog's default for a 3-D image) gives a new
		// image of one timepoint a group: here the two timepoints of the source, whose voxel values count up.
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 4, TinyImages.COLS, TinyImages.ROWS, TinyImages.SLICES, 2 },
				1, 1, 1, 1, 1);
		for (int ctr = 0; ctr < 2 * TinyImages.VOXELS; ctr++)
			buf.putShort(352 + 2 * ctr, (short) ctr);
		Path file = Files.write(dir.resolve("series.nii"), buf.array());
		Context.clearContext();
		Manager source = (Manager) Context.getContext().makeNewVolumeManager(file.toString());

		VolumeManager output = source.runOperationSeriesStatistic(0, 1, 1, ImageCalcExpression.SERIES_TYPE_MEAN);

		Volume result = (Volume) output.getBaseVolume();
		assertEquals(2, result.getNumTimepoints());
		// voxel 0 of the file is the viewer's (0, ROWS - 1, SLICES - 1)
		assertEquals(TinyImages.VOXELS, result.getVoxelValueAtIndex(0, TinyImages.ROWS - 1, TinyImages.SLICES - 1, 1),
				1e-6);
		Context.clearContext();
	}

	@Test
	void badExpressionIsRefused(@TempDir Path dir) throws Exception {
		Context.clearContext();
		Context ctx = Context.getContext();
		VolumeManager first = ctx.makeNewVolumeManager(TinyImages.writeNifti(dir, "a.nii", 0).toString());

		ImageCalcExpression expression = new ImageCalcExpressionImpl("this*+", first, 0, false, false);
		assertNull(new OperationBuilder<Void>(first, new CalcOp(ctx, first, expression)).runSynchronously());
		assertEquals(TinyImages.value(0, 0, 0), first.getBaseVolume().getVoxelValueAtIndex(0, TinyImages.ROWS - 1,
				TinyImages.SLICES - 1), 1e-6);
		Context.clearContext();
	}
}
