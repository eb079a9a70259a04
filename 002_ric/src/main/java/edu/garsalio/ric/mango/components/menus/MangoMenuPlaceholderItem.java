/*
 * A menu item that stands in for a relocated entry and is always hidden in an applet. When the
 * mouse is released on it, it marks its preference key as moved in Mango and shows its message in
 * a warning dialog titled Moved Menu Item.
 */
package edu.garsalio.ric.mango.components.menus;

import edu.garsalio.ric.mango.Mango;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * A specific MenuItem that marks a moved menu item and shows a message.
 *
 */
public class MangoMenuPlaceholderItem extends MangoMenuItem implements MouseListener {

	private final String message;

	private final String preference;

	private static final long serialVersionUID = 1L;


	public MangoMenuPlaceholderItem(final String name, final String label, final String preference, final String message, final int fontSize) {
		// The name becomes the shown text and the label becomes the component name, with
		// hideInApplet fixed to true.
		super(name, label, fontSize, true);
		this.preference = preference;
		this.message = message;
		addMouseListener(this);
	}


	@Override
	public void mouseClicked(final MouseEvent me) {
	}

	@Override
	public void mouseEntered(final MouseEvent me) {
	}

	@Override
	public void mouseExited(final MouseEvent me) {
	}

	@Override
	public void mousePressed(final MouseEvent me) {
	}


	/**
	 * The key.
	 *
	 */
	public String getPreference() {
		return preference;
	}

	@Override
	public void mouseReleased(final MouseEvent me) {
		Mango.getInstance().setMovedMenuMapItem(preference, true);
		Mango.getInstance().showWarningDialog(message, "Moved Menu Item");
	}


}
