package edu.garsalio.ric.mango.components.titledcheckboxborder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * An etched border whose title is a checkbox. Clicking the checkbox toggles it and tells the
 * listener, by title, whether it is now selected.
 * 
 */
public class MangoTitledCheckboxBorder extends AbstractBorder {

	private JCheckBox checkBox;
	private String title;
	private Border border = null;
	/**
	 * Checkbox bounds from the last paint. This stays null until the first paint, so releases
	 * before then are ignored.
	 */
	private Rectangle rect = null;
	private MangoTitledCheckboxBorderListener listener;
	private JComponent container;

	/**
	 * The checkbox is drawn 10 pixels from the left edge, on top of the border line.
	 */
	private static final int X_OFFSET = 10;
	private static final long serialVersionUID = 1L;

	/**
	 * Establish an etched border with a checkbox title for the container
	 * argument; clicks on the checkbox are reported to the listener.
	 */
	public MangoTitledCheckboxBorder(JComponent aContainer,
			MangoTitledCheckboxBorderListener aListener, String aTitle) {
		listener = aListener;
		container = aContainer;
		title = aTitle;

		checkBox = new JCheckBox(aTitle);
		border = BorderFactory.createEtchedBorder();
		// The checkbox starts selected, so the first click reports a deselection.
		checkBox.setSelected(true);

		// With a null container no mouse events are watched, and setSelected is the only way to
		// change the state.
		if (aContainer != null) {
			aContainer.addMouseListener(new MouseListener() {
				public void mouseClicked(MouseEvent e) {
				}

				public void mouseEntered(MouseEvent e) {
				}

				public void mouseExited(MouseEvent e) {
				}

				public void mousePressed(MouseEvent e) {
				}

				// Toggling on release rather than on click means a press that moves before release
				// still toggles.
				public void mouseReleased(MouseEvent e) {
					dispatchEvent(e);
				}

				private void dispatchEvent(MouseEvent event) {
					Point p = event.getPoint();
					if (rect != null && rect.contains(p)) {
						// Without a listener the release is ignored entirely and the checkbox does
						// not toggle.
						if (listener != null) {
							checkBox.setSelected(!checkBox.isSelected());
							if (checkBox.isSelected()) {
								listener.checkboxBorderSelected(title);
							} else {
								listener.checkboxBorderDeselected(title);
							}
							container.repaint();
						}
					}
				}
			});
		}
	}

	/**
	 * Essentially, moves the border, then paints the box check.
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width,
			int height) {
		Insets insets = getBorderInsets(c);
		if (border != null) {
			Insets borderInsets = border.getBorderInsets(c);
			// The etched line is moved down by half the extra top inset so it runs through the
			// checkbox. For example, a top inset of 20 with an etched inset of 2 gives 9.
			int halfTop = (insets.top - borderInsets.top) / 2;
			border.paintBorder(c, g, x, y + halfTop, width, height - halfTop);
		}
		rect = new Rectangle(checkBox.getPreferredSize());
		// rect ignores the x and y arguments, and the release handler tests mouse points against
		// it.
		rect.x = X_OFFSET;
		SwingUtilities.paintComponent(g, checkBox, (Container) c, rect);
	}

	/**
	 * This default implementation returns a new Insets object.
	 */
	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	/**
	 * This default implementation re-configures the Insets object and returns
	 * it. If the border object is non-null, this delegates to the border's
	 * <code>getBorderInsets</code> method.
	 */
	public Insets getBorderInsets(Component c, Insets insets) {
		if (border != null) {
			if (border instanceof AbstractBorder) {
				((AbstractBorder) border).getBorderInsets(c, insets);
			} else {
				// Can't reuse border insets because the Border interface
				// can't be enhanced.
				Insets i = border.getBorderInsets(c);
				insets.top = i.top;
				insets.right = i.right;
				insets.bottom = i.bottom;
				insets.left = i.left;
			}
		}

		if (c != null) {
			if (checkBox == null) {
				return insets;
			}
			Dimension size = checkBox.getPreferredSize();
			// The top inset grows to at least the checkbox height so the title fits above the
			// content.
			insets.top = Math.max(size.height, insets.top);
		}

		return insets;
	}

	/**
	 * This method sets the checkbox selection state programmatically.
	 * 
	 * @param bool
	 *            <code>true</code> to select the checkbox <code>false</code> to
	 *            deselect it
	 */
	public void setSelected(boolean bool) {
		// Unlike a mouse click, this does not notify the listener.
		checkBox.setSelected(bool);
		if (container != null) {
			container.repaint();
		}
	}

	/**
	 * This method returns the selection state of the checkbox
	 * 
	 * @return <code>true</code> if the checkbox is selected,
	 *         <code>false</code> if its not
	 */
	public boolean isSelected() {
		return checkBox.isSelected();
	}

	/**
	 * This border is always reported as opaque.
	 */
	public boolean isBorderOpaque() {
		return true;
	}
}
