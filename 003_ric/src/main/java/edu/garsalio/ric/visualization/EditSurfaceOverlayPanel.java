/*
 * Lays out one labelled row per overlay setting, each control filled from the overlay's current
 * value at construction. Nothing is written back until updateSelectedSurfaceOverlay reads every
 * control and sets the overlay in one pass.
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.LookupTableManager;
import edu.garsalio.ric.utilities.ListeningTextField;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits how a surface overlay is drawn: its color table, the value range the table spans and its
 * opacity (0 to 255). The changes go to the overlay only in updateSelectedSurfaceOverlay; text that
 * is not a number keeps the overlay's value.
 */
public class EditSurfaceOverlayPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final SurfaceOverlay overlay;
	private final JComboBox<String> colorTableBox;
	private final JTextField minField, maxField, alphaField;

	public EditSurfaceOverlayPanel(SurfaceRender render, SurfaceOverlay so) {
		overlay = so;

		// The choices come from LookupTableManager.typeNames; selecting a name that is not among
		// them leaves the box's selection unchanged.
		colorTableBox = new JComboBox<String>(LookupTableManager.typeNames);
		colorTableBox.setSelectedItem(so.getColorTableName());
		minField = new ListeningTextField("" + so.getMin(), 6);
		maxField = new ListeningTextField("" + so.getMax(), 6);
		alphaField = new ListeningTextField("" + so.getAlpha(), 4);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(makeRow("Color Table: ", colorTableBox));
		add(Box.createVerticalStrut(5));
		add(makeRow("Minimum: ", minField));
		add(Box.createVerticalStrut(5));
		add(makeRow("Maximum: ", maxField));
		add(Box.createVerticalStrut(5));
		add(makeRow("Opacity (0-255): ", alphaField));
	}

	private JPanel makeRow(String labelText, javax.swing.JComponent field) {
		JPanel row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		row.add(new JLabel(labelText));
		row.add(field);
		row.add(Box.createHorizontalGlue());
		return row;
	}

	/**
	 * The color table is set from the box every time. Min and max start as the overlay's values,
	 * so a field that fails to parse keeps its old value. Both go to setScreenRange together, e.g.
	 * min "abc" and max "500" keeps the old min with 500.
	 */
	public void updateSelectedSurfaceOverlay() {
		overlay.setColorTableName((String) colorTableBox.getSelectedItem());

		float min = overlay.getMin();
		float max = overlay.getMax();
		try {
			min = Float.parseFloat(minField.getText());
		} catch (NumberFormatException ex) {
		}
		try {
			max = Float.parseFloat(maxField.getText());
		} catch (NumberFormatException ex) {
		}
		overlay.setScreenRange(min, max);

		try {
			// Float.parseFloat ignores surrounding spaces but Integer.parseInt does not, hence the
			// trim. The value is clamped, so 300 gives 255 and -5 gives 0.
			overlay.setAlpha(Math.max(0, Math.min(255, Integer.parseInt(alphaField.getText().trim()))));
		} catch (NumberFormatException ex) {
		}
	}
}
