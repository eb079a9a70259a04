/*
 * Asks for a colour, packed as an int. When headless it prints the default as six hex digits and
 * reads a hex answer from the shared console scanner. In the GUI, a button opens JColorChooser and
 * a 25-pixel swatch shows the current colour. getResult returns Color.getRGB, which includes the
 * alpha byte.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.StringUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Scanner;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

public class ColorInput extends AbstractInput implements ActionListener {
    private Color currentColor;
    private JPanel colorSwatchPanel;

    public static final int SWATCH_SIZE = 25;
    private static final long serialVersionUID = 1L;

    public ColorInput(String name, int rgb) {
	super(name);
	// Color(int) ignores the top byte and makes the colour fully opaque.
	this.currentColor = new Color(rgb);

	createUI();
    }

    private void createUI() {
	if(isHeadless()) {
	    createCLI();
	} else {
	    createGUI();
	}
    }

    private void createCLI() {
	String question = StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName());
	// Because alpha is ff, the hex string is eight digits and substring(2) drops the alpha pair:
	// 0x3366CC prints as "ff3366cc", shown as "3366cc".
	question += " (default: " + Integer.toHexString(currentColor.getRGB()).substring(2) + ")?";
	ask(question);
    }

    private void createGUI() {
	JButton colorButton = new JButton("Select Color...");
	colorButton.setFocusable(false);

	colorButton.addActionListener(this);

	colorSwatchPanel = new JPanel() {
	    private static final long serialVersionUID = 1L;

	    @Override
	    public void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Only red, green and blue are copied, so the swatch is painted opaque even if the chosen
		// colour has transparency.
		g.setColor(new Color(currentColor.getRed(), currentColor.getGreen(), currentColor.getBlue()));
		g.fillRect(0, 0, SWATCH_SIZE, SWATCH_SIZE);
	    }
	};
	// Preferred, maximum and minimum size are all set equal, so BoxLayout keeps the swatch at
	// 25×25.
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

	JPanel colorPanel2 = new JPanel();
	colorPanel2.setLayout(new BoxLayout(colorPanel2, BoxLayout.Y_AXIS));
	colorPanel2.add(colorPanel);
	colorPanel2.add(Box.createVerticalStrut(4));

	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	add(colorPanel2);
	add(Box.createVerticalStrut(8));
    }

    @Override
    public Object getResult() {
	if(isHeadless()) {
	    Scanner sc = CONSOLE;
	    String line = sc.nextLine();

	    if(!StringUtils.isBlank(line)) {
		String str = line.trim();

		try {
		    // The first six characters are read as RR GG BB, so "3366cc" gives 51, 102, 204.
		    // Characters after the sixth are ignored. A shorter answer or non-hex text such as
		    // "#3366cc" throws, is logged, and falls back to the current colour.
		    Color color = new Color(Integer.valueOf(str.substring(0, 2), 16), Integer.valueOf(str.substring(2, 4), 16), Integer.valueOf(str.substring(4, 6), 16));
		    return color.getRGB();
		} catch(Exception ex) {
		    AppLogger.warn(ex);
		}
	    }

	    // Reached on a blank line or a failed parse.
	    return currentColor.getRGB();
	} else {
	    // In the GUI the result is whatever colour the chooser last set.
	    return currentColor.getRGB();
	}
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
	// The chooser returns null when cancelled, which leaves the current colour unchanged.
	Color chosen = JColorChooser.showDialog(null, "Choose Color", currentColor);
	// the chooser returns null when cancelled
	if(chosen != null) {
	    currentColor = chosen;
	}
	colorSwatchPanel.repaint();
    }
}
