package edu.garsalio.ric.mango.dialogs.modal.headereditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.volume.EditableHeader;
import edu.garsalio.ric.volume.Volume;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Image Info > Header > Edit...: a field is changed, the header saved, and the image read again. */
class HeaderEditorTest {

	@Test
	void editedFieldsAreWrittenAndReadBack(@TempDir Path dir) throws Exception {
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, 2, 2, 2, 1, 1, 1, 1 }, 1, 1, 1, 1);
		for (int ctr = 0; ctr < 8; ctr++) {
			buf.putShort(352 + 2 * ctr, (short) (ctr + 1));
		}
		File file = dir.resolve("edit.nii").toFile();
		Files.write(file.toPath(), buf.array());

		// what Save does with the editor's fields: set each changed value, then write the header once
		EditableHeader editable = (EditableHeader) new HeaderEditor(file, null).readFiles();
		editable.setEditableFieldValue("Description", "edited here", 0);
		editable.setEditableFieldValue("Data Scale (Slope, Intercept)", "2.5", 0);
		editable.writeHeader();

		Map<String, List<String>> fields = ((EditableHeader) new HeaderEditor(file, null).readFiles()).getEditableFieldValues();
		assertEquals(List.of("edited here"), fields.get("Description"));
		assertEquals(2.5, Double.parseDouble(fields.get("Data Scale (Slope, Intercept)").get(0)));
		assertEquals(buf.capacity(), file.length());
		// the first stored voxel (1) shows at the display's left, anterior, superior corner
		assertEquals(2.5, new Volume(file).getVoxelValueAtIndex(0, 1, 1), 1e-9);
	}

	@Test
	void editedAnalyzeVoxelUnitIsWritten(@TempDir Path dir) throws Exception {
		File hdr = TinyImages.writeAnalyze(dir, "brain");
		Volume.loadFormats(); // as the program does when it starts

		EditableHeader editable = (EditableHeader) new HeaderEditor(hdr, null).readFiles();
		editable.setEditableFieldValue("Voxel Unit", "cm", 0);
		editable.writeHeader();

		Map<String, List<String>> fields = ((EditableHeader) new HeaderEditor(hdr, null).readFiles()).getEditableFieldValues();
		assertEquals(List.of("cm"), fields.get("Voxel Unit"));
	}
}
