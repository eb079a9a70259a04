/*
 * Builds the panel inside the projection options dialog: a color table combo box between min and
 * max text fields, with a hint label below. Any change in these controls calls updateView, which
 * builds a Projection from the current fields, writes it into the viewer's options and redraws, so
 * edits preview before the dialog closes. The data passed in supplies the starting values and the
 * fallback for text that does not parse. When the panel is opened from the menu, data is the
 * viewer's own options object, which updateView keeps overwriting.
 */
package edu.garsalio.ric.mango.viewerprojection.dialogs.modal;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.viewerprojection.ProjectionViewer;
import edu.garsalio.ric.mango.viewerprojection.core.Projection;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ProjectionDialog extends JPanel implements ActionListener {
	private final JComboBox<String> colorTableBox;
	private final JTextField maxText;
	private final JTextField minText;

	private final Projection data;
	private final ProjectionViewer projView;

	private static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0, false);

	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_COLOR_TABLE = "Spectrum";

	public ProjectionDialog(ProjectionViewer projView, Projection data) {
		this.projView = projView;
		this.data = data;

		colorTableBox = new JComboBox<String>(CollectionUtilities.array(LookupTableManager.NAMES));
		// Sizes the combo box by the fourth name rather than by measuring every entry, so NAMES
		// must hold at least four names.
		colorTableBox.setPrototypeDisplayValue(LookupTableManager.NAMES.get(3));
		// The selection is set before the listener is added on the next line, so opening the
		// dialog does not itself update the viewer.
		colorTableBox.setSelectedItem(data.getColorTable());
		colorTableBox.addActionListener(this);
		colorTableBox.setActionCommand("Color Table");

		JPanel colorLabelPanel = new JPanel();
		colorLabelPanel.setLayout(new BoxLayout(colorLabelPanel, BoxLayout.X_AXIS));
		colorLabelPanel.add(Box.createHorizontalGlue());
		colorLabelPanel.add(new JLabel("Color Table"));
		colorLabelPanel.add(Box.createHorizontalGlue());

		JPanel colorPanel = new JPanel();
		colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.Y_AXIS));
		colorPanel.add(colorLabelPanel);
		colorPanel.add(colorTableBox);

		minText = new JTextField(4);
		// Pinning the minimum and maximum to the preferred size of a four-column field stops
		// BoxLayout from stretching the field across the row.
		minText.setMinimumSize(minText.getPreferredSize());
		minText.setMaximumSize(minText.getPreferredSize());
		minText.setText(FORMATTER.format(data.getMin()));
		minText.addActionListener(this);

		JPanel minLabelPanel = new JPanel();
		minLabelPanel.setLayout(new BoxLayout(minLabelPanel, BoxLayout.X_AXIS));
		minLabelPanel.add(Box.createHorizontalGlue());
		minLabelPanel.add(new JLabel("Min"));
		minLabelPanel.add(Box.createHorizontalGlue());

		JPanel minPanel = new JPanel();
		minPanel.setLayout(new BoxLayout(minPanel, BoxLayout.Y_AXIS));
		minPanel.add(minLabelPanel);
		minPanel.add(minText);

		maxText = new JTextField(4);
		maxText.setMinimumSize(maxText.getPreferredSize());
		maxText.setMaximumSize(maxText.getPreferredSize());
		maxText.setText(FORMATTER.format(data.getMax()));
		maxText.addActionListener(this);

		JPanel maxLabelPanel = new JPanel();
		maxLabelPanel.setLayout(new BoxLayout(maxLabelPanel, BoxLayout.X_AXIS));
		maxLabelPanel.add(Box.createHorizontalGlue());
		maxLabelPanel.add(new JLabel("Max"));
		maxLabelPanel.add(Box.createHorizontalGlue());

		JPanel maxPanel = new JPanel();
		maxPanel.setLayout(new BoxLayout(maxPanel, BoxLayout.Y_AXIS));
		maxPanel.add(maxLabelPanel);
		maxPanel.add(maxText);

		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
		controlPanel.add(Box.createHorizontalGlue());
		controlPanel.add(minPanel);
		controlPanel.add(colorPanel);
		controlPanel.add(maxPanel);
		controlPanel.add(Box.createHorizontalGlue());

		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
		JLabel infoLabel = new JLabel("<html><center>Right-click and drag mouse on projection<br>to also control brightness and contrast.</center></html>");
		infoPanel.add(Box.createHorizontalGlue());
		infoPanel.add(infoLabel);
		infoPanel.add(Box.createHorizontalGlue());

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(controlPanel);
		add(Box.createVerticalStrut(8));
		add(infoPanel);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Every event takes the same path whatever its source or command: the combo box fires on
		// selection, and each text field fires when Enter is pressed.
		updateView();
	}

	/**
	 * The animation flag is copied from data unchanged because the panel has no control for it;
	 * min and max come from the text fields, with their fallbacks.
	 */
	public Projection getOptions() {
		return new Projection(colorTableBox.getSelectedItem().toString(), getMin(), getMax(), data.isAnimating());
	}

	/**
	 * Selecting the combo item can fire an update that still uses the old min and max text, so the
	 * last call is what applies all three defaults together.
	 */
	public void setToDefault() {
		colorTableBox.setSelectedItem(DEFAULT_COLOR_TABLE);
		minText.setText(FORMATTER.format(projView.getDefaultMin()));
		maxText.setText(FORMATTER.format(projView.getDefaultMax()));

		updateView();
	}

	/**
	 * If the text does not parse, for example "abc" or an empty field, this returns the maximum
	 * currently in data. The failure is only logged, and the field keeps what the user typed.
	 */
	private double getMax() {
		double max = data.getMax();
		try {
			max = Double.parseDouble(maxText.getText());
		} catch (Exception ex) {
			AppLogger.info(ex);
		}

		return max;
	}

	private double getMin() {
		double min = data.getMin();
		try {
			min = Double.parseDouble(minText.getText());
		} catch (Exception ex) {
			AppLogger.info(ex);
		}

		return min;
	}

	/**
	 * Options are written first, then the color table is applied by name, then the display redraws
	 * with both.
	 */
	private void updateView() {
		projView.getOptions().setOptions(getOptions());
		projView.updateColorTable(colorTableBox.getSelectedItem().toString());
		projView.updateDisplay();
	}
}
