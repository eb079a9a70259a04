/*
 * A plain menu item built from either an action or text, where each constructor ends in createUI.
 * createUI registers the label with MangoMenuUtil, names the component after it, picks italic or
 * plain SansSerif from the italic flag, and hides the item when hideInApplet is set and Mango
 * reports an applet.
 */
package edu.garsalio.ric.mango.components.menus;

import edu.garsalio.ric.mango.Mango;

import java.awt.Font;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A specific MenuItem that controls the key/action.
 *
 */
public class MangoMenuItem extends JMenuItem {

	private final String label;

	private final boolean hideInApplet;

	private final int fontSize;

	/**
	 * Only the five-argument constructor sets this; the other constructors leave it false, so
	 * their items start plain.
	 */
	private boolean italic;

	private static final long serialVersionUID = 1L;


	public MangoMenuItem(final AbstractAction aa, final String label, final int fontSize, final boolean hideInApplet) {
		this(aa, label, false, fontSize, hideInApplet);
	}

	public MangoMenuItem(final String string, final String label, final int fontSize, final boolean hideInApplet) {
		super(string);
		this.fontSize = fontSize;
		this.hideInApplet = hideInApplet;
		this.label = label;
		createUI();
	}
	
	public MangoMenuItem(final AbstractAction aa, final String label, final boolean italic, final int fontSize, final boolean hideInApplet) {
    super(aa);
    this.fontSize = fontSize;
    this.hideInApplet = hideInApplet;
    this.italic = italic;
    this.label = label;
    createUI();
  }

	private void createUI() {
		MangoMenuUtil.addAction(label);
		setName(label);
		setFont(new Font("SansSerif", italic ? Font.ITALIC : Font.PLAIN, fontSize));
		setVisible(!(hideInApplet && Mango.getInstance().isApplet()));
	}
	
	
	
	/**
	 * Only the font changes here; the italic field keeps the value that createUI read during
	 * construction.
	 */
	public void setItalic(final boolean italic) {
    if (italic) {
      setFont(new Font("SansSerif", Font.ITALIC, fontSize));
    } else {
      setFont(new Font("SansSerif", Font.PLAIN, fontSize));
    }
  }
	


	@Override
	public void setAction(final Action aa) {
		// Restoring the saved enabled flag keeps it unchanged when the action is replaced.
		final boolean enabled = isEnabled();
		super.setAction(aa);
		setEnabled(enabled);
	}


}
