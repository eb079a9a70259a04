/*
 * A menu with a plain SansSerif font at a fixed size and a narrowed right border, hidden when it
 * runs as an applet and hideInApplet is set; setItalic switches between plain and italic at the
 * same size.
 */
package edu.garsalio.ric.mango.components.menus;

import edu.garsalio.ric.mango.Mango;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.border.Border;

/**
 * A specific Menu with its own font and applet visibility.
 *
 */
public class MangoMenu extends JMenu {

	private final int fontSize;

	private final boolean hideInApplet;

	private static final long serialVersionUID = 1L;


	public MangoMenu(final String string, final int fontSize, final boolean hideInApplet) {
		super(string);
		this.fontSize = fontSize;
		this.hideInApplet = hideInApplet;
		createUI();
	}


	private void createUI() {
		setFont(new Font("SansSerif", Font.PLAIN, fontSize));
		final Border border = getBorder();
		final Insets insets = border.getBorderInsets(this);
		// Keeps the current top, left and bottom insets but sets the right inset to 2; insets of
		// 2,8,2,8 become an empty border of 2,8,2,2.
		setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, 2));
		setVisible(!(hideInApplet && Mango.getInstance().isApplet()));
	}
	
	public void setItalic(final boolean italic) {
    if (italic) {
      setFont(new Font("SansSerif", Font.ITALIC, fontSize));
    } else {
      setFont(new Font("SansSerif", Font.PLAIN, fontSize));
    }
  }


}
