package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import static org.junit.jupiter.api.Assertions.assertNull;

import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;

import java.nio.file.Path;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Image > Transform > Add Transform…: a matrix entry that is no number makes the dialog give no
 * transform, so the viewer reports the problem instead of loading a partly zero matrix.
 */
class AddTransformDialogTest {

	@Test
	void textInMatrixGivesNoTransform(@TempDir Path dir) throws Exception {
		boolean started = TinyImages.startProgram();
		SliceViewer viewer = Mango.getInstance().addViewer(TinyImages.writeNifti(dir, "a.nii", 0).toURI(), false);
		double[][][] transform = new double[1][][];
		SwingUtilities.invokeAndWait(() -> {
			AddTransformDialog dialog = new AddTransformDialog(viewer);
			// the fields run row by row, t00 to t33; t12 is the seventh
			TinyImages.find(dialog, JTextField.class).get(6).setText("abc");
			transform[0] = dialog.getTransform();
		});
		SwingUtilities.invokeAndWait(started ? Mango.getInstance()::exit : viewer::forceDispose);

		assertNull(transform[0]);
	}
}
