/*
 * Draws a menu item as a square swatch, either a centred image or a 24-pixel block of a fixed
 * colour. The public constructors both run the protected one, which clears the margin, starts with
 * the normal background and installs a listener that swaps the fill between normal and darker menu
 * background. paintComponent floods the item with that fill, then draws the image if one is set,
 * otherwise the colour block. A stored image takes precedence over the colour.
 */
package edu.garsalio.ric.mango.components.menus;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

/**
 * An extension of <code>JMenuItem</code> that makes use of a square-sized icon or a colored rectangle.
 */
public final class MangoSquareMenuItem extends JMenuItem {
    private Color currentColor;
    private Color fillColor;
    private Image image;
    private int iconHeight;
    private int iconWidth;

    private static final Color ARMED = ((Color) UIManager.getDefaults().get("Menu.background")).darker();
    private static final Color BACKGROUND = (Color) UIManager.getDefaults().get("Menu.background");

    private static final int DEFAULT_ICON_SIZE = 24;

    private static final long serialVersionUID = 1L;

    /**
     * The colour is stored, not validated; null leaves the item with only its background fill.
     */
    public MangoSquareMenuItem(Color color) {
        this();

        fillColor = color;
    }

    public MangoSquareMenuItem(ImageIcon icon) {
        this();

        setIcon(icon);
    }

    /**
     * Empty text and zero margin leave the painted swatch as the item's only content.
     */
    protected MangoSquareMenuItem() {
        super("");

        /* UI creation */
        setMargin(new Insets(0, 0, 0, 0));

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

            // Unlike the menu, the fill is restored on release rather than on press.
            @Override
            public void mouseReleased(MouseEvent me) {
                currentColor = BACKGROUND;
                getParent().repaint();
            }
        });
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        g.setColor(currentColor);
        g.fillRect(0, 0, getSize().width, getSize().height);

        if (image != null) {
            g.drawImage(image, (getSize().width - iconWidth) / 2, (getSize().height - iconHeight) / 2, null);
        } else if (fillColor != null) {
            g.setColor(fillColor);
            // A 24-pixel square centred by integer division, so a 30 by 30 item places it at 3,3.
            g.fillRect((getSize().width - DEFAULT_ICON_SIZE) / 2, (getSize().height - DEFAULT_ICON_SIZE) / 2,
                    DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE);
        }
    }

    /**
     * A null icon is ignored, so an item built from a colour keeps drawing that colour until a
     * real image is set.
     */
    public void setIcon(ImageIcon icon) {
        if (icon != null) {
            image = icon.getImage();
            iconWidth = icon.getIconWidth();
            iconHeight = icon.getIconHeight();
        }
    }
}
