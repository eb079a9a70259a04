/*
 * A menu drawn as a colored square with an image centered on it. Mouse listeners switch the color
 * between the look-and-feel selection and background colors and repaint, and paintComponent fills
 * the area before drawing the image.
 */
package edu.garsalio.ric.mango.components.menus;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.UIManager;

/**
 * A JMenu of an ImageIcon.
 *
 */
public final class MangoSquareMenu extends JMenu {

	private Color currentColor;

	private Image image;

	private int iconHeight;

	private int iconWidth;

	private static final Color ARMED = (Color) UIManager.getDefaults().get("Menu.selectionBackground");

	private static final Color BACKGROUND = (Color) UIManager.getDefaults().get("Menu.background");

	private static final long serialVersionUID = 1L;


	public MangoSquareMenu(final ImageIcon icon) {
		super();
		setIcon(icon);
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
			public void mousePressed(final MouseEvent me) {
				currentColor = BACKGROUND;
				repaint();
			}

		});
	}


	@Override
	public void paintComponent(final Graphics g) {
		super.paintComponent(g);
		g.setColor(currentColor);
		// The fill covers the full bounds, so only the color and the centered image show; for a
		// width of 30 and an icon width of 24, the image starts at x 3.
		g.fillRect(0, 0, getSize().width, getSize().height);
		if (image != null) {
			g.drawImage(image, (getSize().width - iconWidth) / 2, (getSize().height - iconHeight) / 2, null);
		}
	}

	/**
	 * For ImageIcon arguments this overload is chosen over the inherited setIcon(Icon), so the
	 * image is stored for painting; null leaves the previous image.
	 */
	public void setIcon(final ImageIcon icon) {
		if (icon != null) {
			this.image = icon.getImage();
			iconWidth = icon.getIconWidth();
			iconHeight = icon.getIconHeight();
		}
	}


}
