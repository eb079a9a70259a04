/*
 * Color picker panel: a button opens a modal JColorChooser, and a 25-pixel swatch shows the chosen
 * color. The panel is the listener for the button and for the dialog's OK and cancel buttons.
 * actionPerformed therefore acts on the command: the button label opens the dialog, "OK" copies
 * the chooser's color, and "Update" only repaints. Any other command changes nothing. currentColor
 * is the shared state read by the swatch, getColor and setToDefault.
 */
package edu.garsalio.ric.mango.viewersurface.dialogs.modal;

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

public class BackgroundDialog extends JPanel implements ActionListener {
    /**
     * Must not be null: the swatch paint calls its getRed, getGreen and getBlue.
     */
    private Color currentColor;
    /**
     * A new chooser is built on each Select click, and the "OK" branch reads it. "OK" can only
     * arrive from a dialog built around this chooser.
     */
    private JColorChooser colorChooser;
    private final Color defaultColor;
    private final JPanel colorSwatchPanel;
    private static final long serialVersionUID = 1L;
    public static final int SWATCH_SIZE = 25;
    
    public BackgroundDialog(Color currentColor, Color defaultColor) {
        this.currentColor = currentColor;
        this.defaultColor = defaultColor;
        
        JButton colorButton = new JButton("Select Color...");
        colorButton.setFocusable(false);
        colorButton.addActionListener(this);
        
        // Panels into which the color elements are placed
        this.colorSwatchPanel = new JPanel() {
            private static final long serialVersionUID = 1L;
            
            @Override
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                
                // Only RGB is copied, so any alpha in currentColor is dropped and the swatch is
                // always drawn opaque.
                g.setColor(new Color(BackgroundDialog.this.currentColor.getRed(), 
                    BackgroundDialog.this.currentColor.getGreen(), 
                    BackgroundDialog.this.currentColor.getBlue()));
                g.fillRect(0, 0, SWATCH_SIZE, SWATCH_SIZE);
            }
        };
        // Preferred, minimum and maximum sizes are the same, so BoxLayout keeps the swatch at
        // exactly 25 by 25.
        this.colorSwatchPanel.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
        this.colorSwatchPanel.setMaximumSize(colorSwatchPanel.getPreferredSize());
        this.colorSwatchPanel.setMinimumSize(colorSwatchPanel.getPreferredSize());
        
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
    public void actionPerformed(ActionEvent ae) {
        String actionCommand = ae.getActionCommand();
        
        // This matches the button label because a JButton's default action command is its text;
        // renaming the button without changing this string stops the dialog from opening.
        if (actionCommand.equals("Select Color...")) {
            this.colorChooser = new JColorChooser(currentColor);
            // The dialog is modal, so setVisible blocks until it closes. This panel is passed as
            // both the OK and the cancel listener, so the OK press comes back through
            // actionPerformed.
            JDialog dialog = JColorChooser.createDialog(this, "Colors", true, 
                colorChooser, this, this);
            dialog.setVisible(true);
        } else if (actionCommand.equals("OK")) {
            currentColor = colorChooser.getColor();
            colorSwatchPanel.repaint();
        } else if (actionCommand.equals("Update")) {
            colorSwatchPanel.repaint();
        }
    }
    
    public Color getColor() {
        return currentColor;
    }
    
    /**
     * Restores the color given to the constructor and repaints the swatch.
     */
    public void setToDefault() {
        currentColor = defaultColor;
        colorSwatchPanel.repaint();
    }
}
