/*
 * Shows a Select Color button beside a small swatch of the current color. The button opens a modal
 * color chooser, and that chooser's OK action replaces the stored color and repaints the swatch.
 * getColor hands the stored color to callers.
 */
package edu.garsalio.ric.visualization;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * This panel allows a user to choose a background color.
 *
 */
public class BackgroundPanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	//The panel class of the color swatch.
	private JPanel colorSwatchPanel;
	
	//Panel containing the color manipulation options.
	private JPanel colorPanel2;

	//Color chooser to choose a new color.
	private JColorChooser colorChooser;

	private JButton colorButton;

	private Color currentColor;

	public final static int SWATCH_SIZE = 25;

	public BackgroundPanel(final SurfaceRender aRender, final Color aColor, final Color aDefaultColor) {
		currentColor = aColor;

		colorButton = new JButton("Select Color...");
		colorButton.setFocusable(false);
		// The panel listens to its own button, and actionPerformed matches on the button's text,
		// which JButton uses as its default action command. Renaming the label therefore also
		// means changing the string compared there.
		colorButton.addActionListener(this);
		
		colorSwatchPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Only the RGB channels are copied, so the swatch is always painted opaque even if
				// the stored color carries alpha.
				g.setColor(new Color(currentColor.getRed(), 
						currentColor.getGreen(), 
						currentColor.getBlue()));
				g.fillRect(0, 0, SWATCH_SIZE, SWATCH_SIZE);
			}
		};
		colorSwatchPanel.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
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

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(colorPanel2);

		add(Box.createVerticalStrut(8));
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		String actionCommand = ae.getActionCommand();

		if (actionCommand.equals("Select Color...")) {
			colorChooser = new JColorChooser(currentColor);
			// The dialog is modal and reports both OK and cancel back to this listener. OK arrives
			// as "OK", while cancel's command matches no branch, so cancelling leaves the color
			// unchanged.
			JDialog colorDialog = JColorChooser.createDialog(this, "Colors",
					true, colorChooser, this, this);
			colorDialog.setVisible(true);
		}
		else if (actionCommand.equals("OK")) {
			// colorChooser is only set in the Select Color branch, and OK can only come from the
			// dialog opened there, so it is never read before being created.
			currentColor = colorChooser.getColor();
			colorSwatchPanel.repaint();
		}
		else if (actionCommand.equals("Update")) {
			colorSwatchPanel.repaint();
		}
	}

	/**
	 * Gets the selected color for the panels.
	 * 
	 * @return Color the color of type Color that represents the selected
	 *         color.
	 */
	public Color getColor() {
		return currentColor;
	}
}
