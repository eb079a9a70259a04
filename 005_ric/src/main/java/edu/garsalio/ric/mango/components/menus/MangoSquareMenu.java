/*
 * Shows a menu as a square button by painting it itself. A mouse listener switches the shared fill
 * colour between the normal and darker menu background and repaints the parent. paintComponent
 * then floods the whole area with that colour and centres the stored image on top. setIcon keeps
 * the image and its size in fields rather than giving them to the button.
 */
package edu.garsalio.ric.mango.components.menus;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.UIManager;

/**
 * An extension of <code>JMenu</code> that makes use of a square-shaped icon.
 */
public final class MangoSquareMenu extends JMenu {
    private Color currentColor;
    private Image image;
    private int iconHeight;
    private int iconWidth;

    /**
     * Both colours are read once from the look and feel when the class loads, so later
     * look-and-feel changes are not picked up.
     */
    private static final Color ARMED = ((Color) UIManager.getDefaults().get("Menu.background")).darker();
    private static final Color BACKGROUND = (Color) UIManager.getDefaults().get("Menu.background");

    private static final long serialVersionUID = 1L;

    public MangoSquareMenu(ImageIcon icon) {
        super("");

        /* UI creation */
        setIcon(icon);
        getPopupMenu().setLightWeightPopupEnabled(false);

        currentColor = BACKGROUND;

        /* Mouse listeners */
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent me) {
                currentColor = ARMED;
                getParent().repaint();
            }

            @Override
            public void mouseExited(MouseEvent me) {
                currentColor = BACKGROUND;
                getParent().repaint();
            }

            @Override
            public void mousePressed(MouseEvent me) {
                currentColor = BACKGROUND;
                getParent().repaint();
            }
        });
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        g.setColor(currentColor);
        // Painted after super.paintComponent, so this fill covers whatever the default painting
        // drew.
        g.fillRect(0, 0, getSize().width, getSize().height);

        if (image != null) {
            // Integer centring: a 31-pixel-wide menu with a 24-pixel image draws it at x = 3.
            g.drawImage(image, (getSize().width - iconWidth) / 2, (getSize().height - iconHeight) / 2, null);
        }
    }

    /**
     * Overloads rather than overrides setIcon(Icon); a null icon is ignored and the previous image
     * stays.
     */
    public void setIcon(ImageIcon icon) {
        if (icon != null) {
            image = icon.getImage();
            iconWidth = icon.getIconWidth();
            iconHeight = icon.getIconHeight();
        }
    }
}
