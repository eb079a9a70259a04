/*
 * The panel's components are all combo boxes, level first and label second. The path the loader
 * builds joins the chosen level and label with underscores in place of spaces.
 */
package edu.garsalio.ric.mango.plugin.imageloaders.talairachloader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/** The level and label chosen in the loader's panel name the Talairach image the program opens. */
class TalairachLoaderTest {

	@Test
	void selectionGivesImageLocation() {
		TalairachLoader loader = new TalairachLoader();
		JPanel panel = loader.getImageSelectionPanel(null);
		List<JComboBox<?>> boxes = new ArrayList<>();
		for (Component c : panel.getComponents())
			boxes.add((JComboBox<?>) c);

		boxes.get(0).setSelectedItem("Lobe");
		boxes.get(1).setSelectedItem("Frontal Lobe");

		assertEquals("http://www.talairach.org/nii/gzip/Lobe_Frontal_Lobe.nii.gzip", loader.getSelectedAbsolutePath());
	}
}
