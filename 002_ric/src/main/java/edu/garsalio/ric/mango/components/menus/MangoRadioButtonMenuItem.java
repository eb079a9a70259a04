/*
 * A radio-button menu item that, when built, registers its label with MangoMenuUtil and names
 * itself after the label. It also applies a plain SansSerif font at the given size and stays
 * hidden when hideInApplet is set and Mango reports an applet.
 */
package edu.garsalio.ric.mango.components.menus;

import edu.garsalio.ric.mango.Mango;

import java.awt.Font;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

/**
 * A specific MenuItem that controls the key/action.
 *
 */
public class MangoRadioButtonMenuItem extends JRadioButtonMenuItem {

	private final String label;

	private final int fontSize;

	private final boolean hideInApplet;

	private static final long serialVersionUID = 1L;


	public MangoRadioButtonMenuItem(final AbstractAction aa, final String label, final int fontSize, final boolean hideInApplet) {
		super(aa);
		this.fontSize = fontSize;
		this.hideInApplet = hideInApplet;
		this.label = label;
		createUI();
	}

	public MangoRadioButtonMenuItem(final String string, final String label, final int fontSize, final boolean hideInApplet) {
		super(string);
		this.fontSize = fontSize;
		this.hideInApplet = hideInApplet;
		this.label = label;
		createUI();
	}


	private void createUI() {
		MangoMenuUtil.addAction(label);
		setName(label);
		setFont(new Font("SansSerif", Font.PLAIN, fontSize));
		setVisible(!(hideInApplet && Mango.getInstance().isApplet()));
	}

	@Override
	public void setAction(final Action aa) {
		// Saving and restoring the enabled flag keeps it unchanged when a new action is set,
		// instead of taking the action's enabled state.
		final boolean enabled = isEnabled();
		super.setAction(aa);
		setEnabled(enabled);
	}


}
