/*
 * Builds a menu whose font size is fixed at construction and only toggles between plain and
 * italic, with a heavyweight popup, narrowed right padding, and optional hiding when Mango runs as
 * an applet.
 */
package edu.garsalio.ric.mango.components.menus;

import edu.garsalio.ric.mango.Mango;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.border.Border;

public class MangoMenu extends JMenu {
    private final int fontSize;
    private final boolean hideInApplet;

    private static final long serialVersionUID = 1L;

    public MangoMenu(String name, int fontSize, boolean hideInApplet) {
        super(name);

        this.fontSize = fontSize;
        this.hideInApplet = hideInApplet;

        createUI();
    }

    private void createUI() {
        getPopupMenu().setLightWeightPopupEnabled(false);

        setFont(new Font("SansSerif", Font.PLAIN, fontSize));

        Border border = getBorder();
        Insets insets = border.getBorderInsets(this);
        // Keeps the old border's top, left and bottom insets but forces the right one to 2, so
        // insets 2,4,2,4 become 2,4,2,2.
        setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, 2));

        // Hidden only when hideInApplet is true and the Mango instance reports an applet.
        setVisible(hideInApplet ? !Mango.getInstance().isApplet() : true);
    }

    public void setItalic(boolean italic) {
        if (italic) {
            setFont(new Font("SansSerif", Font.ITALIC, fontSize));
        } else {
            setFont(new Font("SansSerif", Font.PLAIN, fontSize));
        }
    }
}
