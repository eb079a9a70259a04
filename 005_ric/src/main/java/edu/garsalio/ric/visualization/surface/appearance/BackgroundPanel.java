/*
 * Shows a button and a square swatch for picking one color, starting from the given current color.
 * The button opens a modal JColorChooser dialog with this panel as both its OK and cancel
 * listener, so one actionPerformed handles the button press and the dialog's buttons. OK copies
 * the chooser's color into currentColor and repaints the swatch. getColor reports the chosen
 * color, and setToDefault restores the default given at construction.
 */
package edu.garsalio.ric.visualization.surface.appearance;

import edu.garsalio.ric.visualization.surface.SurfaceRenderer;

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

public class BackgroundPanel extends JPanel implements ActionListener {
    private static final long serialVersionUID = 1L;
    
    private JPanel colorSwatchPanel;
    private JPanel colorPanel2;
    private JColorChooser colorChooser;
    private JButton colorButton;
    /**
     * Color shown in the swatch and returned by getColor; it changes only through the dialog's OK
     * or through setToDefault.
     */
    private Color currentColor;
    private Color defaultColor;
    
    public static final int SWATCH_SIZE = 25;
    
    public BackgroundPanel(SurfaceRenderer render, Color currentColor, Color defaultColor){
        this.currentColor = currentColor;
        this.defaultColor = defaultColor;
        
        //Set up the color button.
        colorButton = new JButton("Select Color...");
        // The button's text also serves as its action command, and actionPerformed compares
        // against it, so changing the label without changing that check stops the dialog from
        // opening.
        colorButton.setFocusable(false);
        colorButton.addActionListener(this);
        
        //Set up the visible swatch that represents the current color.
        colorSwatchPanel = new JPanel() {
            private static final long serialVersionUID = 1L;
            @Override
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                // The color is rebuilt from red, green and blue only, so the swatch is painted
                // opaque even if currentColor carries alpha.
                g.setColor(new Color(BackgroundPanel.this.currentColor.getRed(),
                        BackgroundPanel.this.currentColor.getGreen(), BackgroundPanel.this.currentColor.getBlue()));
                g.fillRect(0, 0, SWATCH_SIZE, SWATCH_SIZE);
            }
        };
        // Giving the preferred, maximum and minimum size the same 25 by 25 keeps the BoxLayout
        // from stretching the swatch beyond the filled square.
        colorSwatchPanel.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
        colorSwatchPanel.setMaximumSize(colorSwatchPanel.getPreferredSize());
        colorSwatchPanel.setMinimumSize(colorSwatchPanel.getPreferredSize());
        
        //Add the color button and swatch panel.
        JPanel colorPanel = new JPanel();
        colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.X_AXIS));
        colorPanel.add(Box.createHorizontalStrut(8));
        colorPanel.add(colorButton);
        colorPanel.add(Box.createHorizontalStrut(8));
        colorPanel.add(colorSwatchPanel);
        colorPanel.add(Box.createHorizontalStrut(8));
        
        //Wrap the color panel.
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
        if(actionCommand.equals("Select Color...")) {
            // A new chooser is made on every press, seeded with currentColor; the OK branch reads
            // the chosen color back from this field.
            colorChooser = new JColorChooser(currentColor);
            JDialog dialog = JColorChooser.createDialog(this,
                "Colors", true, colorChooser, this, this);
            // The dialog is modal, so this call blocks until the dialog closes.
            dialog.setVisible(true);
        }
        else if(actionCommand.equals("OK")) {
            // Reached through the chooser dialog's OK button. Cancel matches no branch, so
            // currentColor keeps its previous value.
            currentColor = colorChooser.getColor();
            colorSwatchPanel.repaint();
        }
        else if(actionCommand.equals("Update")) {
            colorSwatchPanel.repaint();
        }
    }
    
    public Color getColor() {
        return currentColor;
    }

    public void setToDefault(){
        currentColor = defaultColor;
        colorSwatchPanel.repaint();
    }
}
