/*
 * Builds the panel for adding a region of interest. The user picks a box shape (cube, or square
 * when the viewer is not in multi-slice mode) or a round one (sphere, or circle), types its width
 * or radius, and may give a label. Each radio button and its size field stay in step in both
 * directions: focusing a field selects its button, and clicking a button focuses its field.
 * Callers read the choices back through getShapeSize, isCube, isSphere and getLabelText.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import edu.garsalio.ric.mango.components.MangoPlaceholderTextField;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.utilities.AppLogger;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.commons.lang3.StringUtils;

public class AddROIDialog extends JPanel implements ActionListener {

	/**
	 * The two shape buttons share one ButtonGroup, so at most one is selected at a time, and the
	 * cube button starts selected.
	 */
	private final JRadioButton buttonCube;
	private final JRadioButton buttonSphere;
	private final MangoPlaceholderTextField labelText;
	private final MangoTextField cubeText;
	private final MangoTextField sphereText;

	private static final long serialVersionUID = 1L;

	/**
	 * actionPerformed compares each event's command against the two button commands. The two text
	 * commands are set on the size fields.
	 */
	public static final String ACTION_CUBE_BUTTON = "ACTION_CUBE_BUTTON";
	public static final String ACTION_CUBE_TEXT = "ACTION_CUBE_TEXT";
	public static final String ACTION_SPHERE_BUTTON = "ACTION_SPHERE_BUTTON";
	public static final String ACTION_SPHERE_TEXT = "ACTION_SPHERE_TEXT";

	public static final String PLACEHOLDER_TEXT = "Enter an optional label for this ROI";

	/**
	 * Both size fields start with String.valueOf of this value, which is the text "12.0".
	 */
	public static final double DEFAULT_SIZE = 12.0;

	public AddROIDialog(SliceViewer viewer) {
		// Set up cube panel
		this.buttonCube = new JRadioButton(viewer.isMultiSliceMode() ? "Cube" : "Square");
		this.buttonCube.addActionListener(this);
		this.buttonCube.setActionCommand(ACTION_CUBE_BUTTON);

		JLabel cubeLabel = new JLabel("Width (mm) ");

		this.cubeText = new MangoTextField(String.valueOf(DEFAULT_SIZE), 4);
		// Pinning the minimum and maximum to the preferred size stops the horizontal BoxLayout
		// from stretching the four-column field.
		this.cubeText.setMaximumSize(this.cubeText.getPreferredSize());
		this.cubeText.setMinimumSize(this.cubeText.getPreferredSize());
		this.cubeText.setActionCommand(ACTION_CUBE_TEXT);
		// Entering the width field, by click or Tab, selects the cube button, so the field being
		// edited is the one getShapeSize reads.
		this.cubeText.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent fe) {
				buttonCube.setSelected(true);
			}

			@Override
			public void focusLost(FocusEvent fe) {
			}
		});

		JPanel cubePanel = new JPanel();
		cubePanel.setLayout(new BoxLayout(cubePanel, BoxLayout.X_AXIS));
		cubePanel.add(this.buttonCube);
		cubePanel.add(Box.createHorizontalGlue());
		cubePanel.add(Box.createHorizontalStrut(8));
		cubePanel.add(Box.createHorizontalGlue());
		cubePanel.add(cubeLabel);
		cubePanel.add(Box.createHorizontalGlue());
		cubePanel.add(this.cubeText);

		// Set up sphere panel
		this.buttonSphere = new JRadioButton(viewer.isMultiSliceMode() ? "Sphere" : "Circle");
		this.buttonSphere.addActionListener(this);
		this.buttonSphere.setActionCommand(ACTION_SPHERE_BUTTON);

		JLabel sphereLabel = new JLabel("Radius (mm) ");

		this.sphereText = new MangoTextField(String.valueOf(DEFAULT_SIZE), 4);
		this.sphereText.setMaximumSize(this.sphereText.getPreferredSize());
		this.sphereText.setMinimumSize(this.sphereText.getPreferredSize());
		this.sphereText.setActionCommand(ACTION_SPHERE_TEXT);
		this.sphereText.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				buttonSphere.setSelected(true);
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		});

		JPanel spherePanel = new JPanel();
		spherePanel.setLayout(new BoxLayout(spherePanel, BoxLayout.X_AXIS));
		spherePanel.add(this.buttonSphere);
		spherePanel.add(Box.createHorizontalGlue());
		spherePanel.add(Box.createHorizontalStrut(8));
		spherePanel.add(Box.createHorizontalGlue());
		spherePanel.add(sphereLabel);
		spherePanel.add(Box.createHorizontalGlue());
		spherePanel.add(this.sphereText);

		// Grouping the buttons makes selecting one deselect the other. Selecting cube afterwards
		// gives the dialog a default shape.
		ButtonGroup bg = new ButtonGroup();
		bg.add(this.buttonCube);
		bg.add(this.buttonSphere);

		this.buttonCube.setSelected(true);

		// Set up label panel
		this.labelText = new MangoPlaceholderTextField(PLACEHOLDER_TEXT, 10);
		this.labelText.setMinimumSize(this.labelText.getPreferredSize());
		// The label field may widen without limit but keeps its preferred height, so it fills the
		// row without growing taller.
		this.labelText.setMaximumSize(new Dimension(Integer.MAX_VALUE, this.labelText.getPreferredSize().height));

		// Prefills the label with the current ROI's label. A null, empty or whitespace-only label
		// fails isNotBlank and leaves the field's text untouched.
		String currentLabel = viewer.getROIManager().getLabel(viewer.getROIManager().getCurrentROI(), null);
		if (StringUtils.isNotBlank(currentLabel))
			this.labelText.setText(currentLabel);

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
		labelPanel.add(Box.createHorizontalGlue());
		labelPanel.add(this.labelText);
		labelPanel.add(Box.createHorizontalGlue());

		// Main panel setup
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(cubePanel);
		add(spherePanel);
		add(Box.createVerticalStrut(8));
		add(labelPanel);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();

		// A radio click moves focus to the matching size field, whose focus listener then
		// re-selects the same button.
		if (command.equals(ACTION_CUBE_BUTTON))
			this.cubeText.requestFocus();
		else if (command.equals(ACTION_SPHERE_BUTTON))
			this.sphereText.requestFocus();
	}

	public String getLabelText() {
		return this.labelText.getText();
	}

	/**
	 * Parses the size field that belongs to the selected shape; for example, sphere selected with
	 * "7.5" returns 7.5. Text that does not parse, such as "abc" or an empty field, is logged as a
	 * warning and yields 0, as does having neither button selected.
	 */
	public double getShapeSize() {
		try {
			if (isCube())
				return Double.parseDouble(this.cubeText.getText());
			else if (isSphere())
				return Double.parseDouble(this.sphereText.getText());

		} catch (Exception ex) {
			AppLogger.warn(ex);
		}

		return 0;
	}

	/**
	 * Reflects only the button state, not whether the matching field holds a number.
	 */
	public boolean isCube() {
		return buttonCube.isSelected();
	}

	public boolean isSphere() {
		return buttonSphere.isSelected();
	}
}
