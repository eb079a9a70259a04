/*
 * A menu item drawn as a colored square holding either a centered image or, when no image is set,
 * a centered 24-pixel square in a fill color. Mouse listeners switch between the selection and
 * background colors on enter, exit and release.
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
 * A JMenuItem with either an ImageIcon or a square color.
 *
 */
public final class MangoSquareMenuItem extends JMenuItem {

	private Color currentColor;

	private Color fillColor;

	private Image image;

	private int iconHeight;

	private int iconWidth;

	private static final Color ARMED = (Color) UIManager.getDefaults().get("Menu.selectionBackground");

	private static final Color BACKGROUND = (Color) UIManager.getDefaults().get("Menu.background");

	private static final int DEFAULT_ICON_SIZE = 24;

	private static final long serialVersionUID = 1L;


	public MangoSquareMenuItem(final Color fillColor) {
		this();
		this.fillColor = fillColor;
	}

	public MangoSquareMenuItem(final ImageIcon icon) {
		this();
		setIcon(icon);
	}

	/**
	 * Shared setup for both public constructors zeroes the margins, starts the color at background
	 * and adds the hover listener; fillColor is assigned only after this returns.
	 */
	protected MangoSquareMenuItem() {
		super();
		setMargin(new Insets(0, 0, 0, 0));
		currentColor = BACKGROUND;
		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseEntered(final MouseEvent me) {
				currentColor = ARMED;
				repaint();
			}

			@Override
			public void mouseExited(final MouseEvent me) {
				currentColor = BACKGROUND;
				repaint();
			}

			@Override
			public void mouseReleased(final MouseEvent me) {
				currentColor = BACKGROUND;
				repaint();
			}

		});
	}


	@Override
	public void paintComponent(final Graphics g) {
		super.paintComponent(g);
		g.setColor(currentColor);
		g.fillRect(0, 0, getSize().width, getSize().height);
		// The image takes precedence over fillColor; for a 40 by 30 item, the fill square is drawn
		// at 8, 3 with a size of 24.
		if (image != null) {
			g.drawImage(image, (getSize().width - iconWidth) / 2, (getSize().height - iconHeight) / 2, null);
		} else if (fillColor != null) {
			g.setColor(fillColor);
			g.fillRect((getSize().width - DEFAULT_ICON_SIZE) / 2, (getSize().height - DEFAULT_ICON_SIZE) / 2, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE);
		}
	}

	/**
	 * A null icon is ignored, keeping any earlier image.
	 */
	public void setIcon(final ImageIcon icon) {
		if (icon != null) {
			this.image = icon.getImage();
			iconWidth = icon.getIconWidth();
			iconHeight = icon.getIconHeight();
		}
	}


}
