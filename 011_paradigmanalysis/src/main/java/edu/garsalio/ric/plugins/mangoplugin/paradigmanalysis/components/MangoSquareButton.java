/*
 * A square Swing button, fixed at 35 by 35 pixels with no filled background, whose icon can be a
 * solid colour swatch. Its border is etched, switches to a lowered bevel while an enabled button
 * is pressed, and returns to etched on release or when the mouse leaves.
 */
package edu.garsalio.ric.plugins.mangoplugin.paradigmanalysis.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.Border;

public class MangoSquareButton extends JButton{
    public MangoSquareButton(Icon icon){
        super(icon);
        
        createUI();
    }
    
    public void setIcon(final Color color){
        Icon icon = new Icon(){
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                g.setColor(color);
                // (35 - 24) / 2 gives 5 with integer division, so the 24-pixel square sits at 5,5
                // within the button, whatever x and y are passed.
                g.fillRect((SIZE.width - DEFAULT_ICON_SIZE)/2, (SIZE.height - DEFAULT_ICON_SIZE)/2, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE);
            }

            @Override
            public int getIconWidth() {
                return DEFAULT_ICON_SIZE;
            }

            @Override
            public int getIconHeight() {
                return DEFAULT_ICON_SIZE;
            }
        };
        
        super.setIcon(icon);
    }
    
    private void createUI(){
        setBorder(BORDER_NORMAL);
        
        setPreferredSize(SIZE);
        // Preferred, minimum and maximum sizes are all the same, so layouts that honor these sizes
        // keep the button at 35 by 35.
        setMinimumSize(SIZE);
        setMaximumSize(SIZE);

        setRolloverEnabled(true);
        setContentAreaFilled(false);
        setOpaque(false);

        addMouseListener(new MouseAdapter(){
            public void mouseExited(MouseEvent me){
                setBorder(BORDER_NORMAL);
            }
            public void mousePressed(MouseEvent me){
                // A disabled button keeps its etched border when clicked.
                if(isEnabled()){
                    setBorder(BORDER_PRESSED);
                }
            }
            public void mouseReleased(MouseEvent me){
                setBorder(BORDER_NORMAL);
            }
        });
    }
    
    private static final Border BORDER_NORMAL = BorderFactory.createEtchedBorder();
    private static final Border BORDER_PRESSED = BorderFactory.createLoweredBevelBorder();
    private static final Dimension SIZE = new Dimension(35, 35);
    private static final int DEFAULT_ICON_SIZE = 24;
    
    private static final long serialVersionUID = 1L;
}
