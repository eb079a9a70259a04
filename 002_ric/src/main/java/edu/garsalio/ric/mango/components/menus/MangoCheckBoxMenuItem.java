/*
 * A check-box menu item that, when built, registers its label with MangoMenuUtil and uses the
 * label as the component name. It also sets a plain SansSerif font at the given size and hides
 * itself when hideInApplet is set and Mango reports an applet.
 */
package edu.garsalio.ric.mango.components.menus;

import edu.garsalio.ric.mango.Mango;

import java.awt.Font;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * A specific MenuItem that controls the key/action.
 *
 */
public class MangoCheckBoxMenuItem extends JCheckBoxMenuItem {

	private final String label;

	private final int fontSize;

	private final boolean hideInApplet;

	private static final long serialVersionUID = 1L;


	public MangoCheckBoxMenuItem(final AbstractAction aa, final String label, final int fontSize, final boolean hideInApplet) {
		super(aa);
		this.fontSize = fontSize;
		this.hideInApplet = hideInApplet;
		this.label = label;
		createUI();
	}

	public MangoCheckBoxMenuItem(final String string, final String label, final int fontSize, final boolean hideInApplet) {
		super(string);
		this.fontSize = fontSize;
		this.hideInApplet = hideInApplet;
		this.label = label;
		createUI();
	}


	@Override
	public void setAction(final Action aa) {
		// The enabled flag is read before the swap and restored after it, so a new action does not
		// change whether the item is enabled.
		final boolean enabled = isEnabled();
		super.setAction(aa);
		setEnabled(enabled);
	}
	
	
	private void createUI() {
		MangoMenuUtil.addAction(label);
		setName(label);
		setFont(new Font("SansSerif", Font.PLAIN, fontSize));
		setVisible(!(hideInApplet && Mango.getInstance().isApplet()));
	}


}
