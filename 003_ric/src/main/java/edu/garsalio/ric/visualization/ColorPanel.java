/*
 * Builds a color picker: a Select Color button with a swatch and, unless the panel is color-only,
 * rows of radios for opaque versus transparent and smooth versus flat shading. Both constructors
 * go through createMe, which stores the starting color and makes this panel the listener for the
 * button and the transparency radios. OK from the chooser dialog stores the new color and repaints
 * the swatch. getColor, isUsingTransparency and isNiceShade read the current choices back.
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This is the panel that allows a user to choose a color or color,
 * transparency and shading.
 */
public class ColorPanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	//The panel class of the color swatch.
	private JPanel colorSwatchPanel;

	private JPanel colorPanel2;
	
	//Color chooser to choose a new color.
	private JColorChooser colorChooser;
	
	//Radio buttons that indicate nice or flat shaded.
	private JRadioButton niceShadeButton;
	
	private JRadioButton flatShadeButton;
	
	// Radio buttons that indicate whether we are using transparency.
	private JRadioButton solidButton;
	
	private JRadioButton transparentButton;

	//Button to initiate a color change.
	private JButton colorButton;

	private Color currentColor;
	
	// only let the user choose the color
	private boolean isSimpleColorChooser;

	public final static String DEFAULT_LUT = "SpectrumBW";

	public final static String ADD_OVERLAY_STRING = "Add New Overlay...";

	public final static int SWATCH_SIZE = 25;

	public final static int DISTANCE_MULTIPLIER = 3;

	public final static int BRIGHTNESS_DEFAULT = 2;

	public final static DisplayNumberFormatter formatter = new DisplayNumberFormatter(
			0);

	// Color-only panel, without transparency and shading options.
	public ColorPanel(final SurfaceRender aRender, final Color aColor,
			final Color aDefaultColor) {
		// This flag must be set before createMe runs, because createMe reads it to decide whether
		// to add the option rows.
		isSimpleColorChooser = true;
		createMe(aRender, aColor, aDefaultColor, false, false);
	}

	// Creates a new color panel with the specified color, transparency and
	// shading.
	public ColorPanel(final SurfaceRender aRender, final Color aColor,
			final Color aDefaultColor, final boolean isUsingTransparency,
			final boolean isNiceShade) {
		// isSimpleColorChooser stays false here, so the transparency and shading rows are added.
		createMe(aRender, aColor, aDefaultColor, isUsingTransparency,
				isNiceShade);
	}

	// Sets up the initial color panel GUI.
	private void createMe(final SurfaceRender aRender, final Color aColor,
			final Color aDefaultColor, final boolean isTransparent,
			final boolean isNiceShade) {
		currentColor = aColor;

		colorButton = new JButton("Select Color...");
		colorButton.setFocusable(false);
		colorButton.addActionListener(this);

		colorSwatchPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			// Color panel with or without transparency.
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Alpha comes from the current radio selection. Transparent gives
				// (1 - 0.7/100) * 255 = 253.2, truncated to 253; opaque gives 255.
				g.setColor(new Color(currentColor.getRed(), currentColor
						.getGreen(), currentColor.getBlue(), (int) ((1.0 - (isUsingTransparency() ? 0.7F
						: 0.0F) / 100.0) * 255.0)));
				g.fillRect(0, 0, SWATCH_SIZE, SWATCH_SIZE);
			}
		};
		colorSwatchPanel.setPreferredSize(new Dimension(SWATCH_SIZE,
				SWATCH_SIZE));
		colorSwatchPanel.setMaximumSize(colorSwatchPanel.getPreferredSize());
		colorSwatchPanel.setMinimumSize(colorSwatchPanel.getPreferredSize());

		JPanel colorPanel = new JPanel();
		colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.X_AXIS));
		colorPanel.add(Box.createHorizontalStrut(8));
		colorPanel.add(colorButton);
		colorPanel.add(Box.createHorizontalStrut(8));
		colorPanel.add(colorSwatchPanel);
		colorPanel.add(Box.createHorizontalStrut(8));

		colorPanel2 = new JPanel();
		colorPanel2.setLayout(new BoxLayout(colorPanel2, BoxLayout.Y_AXIS));
		colorPanel2.add(colorPanel);
		colorPanel2.add(Box.createVerticalStrut(4));

		// The shading radios get no listener and do not repaint the swatch; their state is read
		// only through isNiceShade.
		niceShadeButton = new JRadioButton("Smooth Shading");
		niceShadeButton.setFocusable(false);

		flatShadeButton = new JRadioButton("Flat Shading");
		flatShadeButton.setFocusable(false);

		ButtonGroup shadeGroup = new ButtonGroup();
		shadeGroup.add(niceShadeButton);
		shadeGroup.add(flatShadeButton);

		// Each group starts with exactly one selection, so isNiceShade and isUsingTransparency
		// have a defined answer even in the color-only panel.
		if (isNiceShade) {
			niceShadeButton.setSelected(true);
		}
		else {
			flatShadeButton.setSelected(true);
		}

		JPanel shadePanel = new JPanel();
		shadePanel.setLayout(new BoxLayout(shadePanel, BoxLayout.X_AXIS));
		shadePanel.add(Box.createHorizontalGlue());
		shadePanel.add(niceShadeButton);
		shadePanel.add(Box.createHorizontalStrut(8));
		shadePanel.add(flatShadeButton);
		shadePanel.add(Box.createHorizontalGlue());

		solidButton = new JRadioButton("Opaque");
		solidButton.setFocusable(false);
		// Both transparency radios send "Update" so that switching between them repaints the
		// swatch with the new alpha.
		solidButton.setActionCommand("Update");
		solidButton.addActionListener(this);

		transparentButton = new JRadioButton("Transparent");
		transparentButton.setFocusable(false);
		transparentButton.setActionCommand("Update");
		transparentButton.addActionListener(this);

		ButtonGroup transparencyGroup = new ButtonGroup();
		transparencyGroup.add(solidButton);
		transparencyGroup.add(transparentButton);

		if (isTransparent) {
			transparentButton.setSelected(true);
		}
		else {
			solidButton.setSelected(true);
		}

		JPanel transparentPanel = new JPanel();
		transparentPanel
				.setLayout(new BoxLayout(transparentPanel, BoxLayout.X_AXIS));
		transparentPanel.add(Box.createHorizontalGlue());
		transparentPanel.add(solidButton);
		transparentPanel.add(Box.createHorizontalStrut(8));
		transparentPanel.add(transparentButton);
		transparentPanel.add(Box.createHorizontalGlue());

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(colorPanel2);

		add(Box.createVerticalStrut(8));
		// In the color-only panel the radio rows are built but never shown, so they keep the
		// initial selections made above.
		if (!isSimpleColorChooser) {
			add(transparentPanel);
			add(shadePanel);
			add(Box.createVerticalStrut(8));
		}
	}

	// Updates the color panels as needed.
	public void actionPerformed(ActionEvent ae) {
		String actionCommand = ae.getActionCommand();

		// The command matches the button's label, because the button sets no other action command.
		if (actionCommand.equals("Select Color...")) {
			colorChooser = new JColorChooser(currentColor);
			// The modal dialog sends its OK back here as "OK"; cancel matches no branch and keeps
			// the old color.
			JDialog colorDialog = JColorChooser.createDialog(this, "Colors",
					true, colorChooser, this, this);
			colorDialog.setVisible(true);
		}
		else if (actionCommand.equals("OK")) {
			// colorChooser exists here because OK can only come from the dialog created in the
			// branch above.
			currentColor = colorChooser.getColor();
			colorSwatchPanel.repaint();
		}
		else if (actionCommand.equals("Update")) {
			colorSwatchPanel.repaint();
		}
	}

	// Gets the selected color for the panel.
	public Color getColor() {
		return currentColor;
	}

	public boolean isUsingTransparency() {
		// This reads the radio's live state, so each repaint of the swatch picks up the current
		// transparency choice.
		return transparentButton.isSelected();
	}

	public boolean isNiceShade() {
		return niceShadeButton.isSelected();
	}
}
