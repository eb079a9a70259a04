/*
 * Gives a menu the same custom painting as JMenuItemPopup: a background that turns to the
 * selection colour while hovered, with a centred image drawn over it. Unlike the item, the normal
 * background comes back on press rather than on release.
 */
package edu.garsalio.ric.mango;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.UIManager;

public class JMenuPopup extends JMenu {

	private static final long serialVersionUID = 1L;

	private ImageIcon icon;
	private Image image;

	private int iconWidth;
	private int iconHeight;

	private Color currentColor;

	private final static Color BACKGROUND = (Color) UIManager.getDefaults().get("Menu.background");
	private final static Color ARMED = (Color) UIManager.getDefaults().get("Menu.selectionBackground");

	public JMenuPopup(ImageIcon aIcon) {

		super();
		setIcon(aIcon);
		currentColor = BACKGROUND;
		addMouseListener(new MouseAdapter() {

			public void mouseEntered(MouseEvent me) {
				currentColor = ARMED;
				repaint();
			}

			public void mouseExited(MouseEvent me) {
				currentColor = BACKGROUND;
				repaint();
			}
			
			public void mousePressed(MouseEvent me) {
				currentColor = BACKGROUND;
				repaint();
			}
		});
	}

	/**
	 * Takes an ImageIcon, so it overloads rather than overrides the inherited setIcon(Icon). It
	 * caches the image and its size for paintComponent and does not pass the icon to the
	 * superclass.
	 */
	public void setIcon(ImageIcon aIcon) {

		icon = aIcon;
		if (icon != null) {
			image = icon.getImage();
			iconWidth = icon.getIconWidth();
			iconHeight = icon.getIconHeight();
		}
	}

	public void paintComponent(Graphics g) {

		super.paintComponent(g);
		g.setColor(currentColor);
		g.fillRect(0, 0, getSize().width, getSize().height);
		if (image != null)
			g.drawImage(image, (getSize().width - iconWidth) / 2, (getSize().height - iconHeight) / 2, null);
	}
}
