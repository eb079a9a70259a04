/*
 * Paints a menu item itself: a full-size background, then either a centred image or a centred
 * 24-pixel colour square. The background switches to the look-and-feel selection colour while the
 * mouse is over the item. The mouse listener only changes currentColor and repaints, and
 * paintComponent reads it.
 */
package edu.garsalio.ric.mango;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

public class JMenuItemPopup extends JMenuItem {

	private int iconWidth;
	private int iconHeight;
	
	private ImageIcon icon;
	private Image image;

	private Color currentColor;
	private Color fillColor;

	/**
	 * Both colours are read from UIManager once, when the class is initialized.
	 */
	private final static Color BACKGROUND = (Color) UIManager.getDefaults().get("Menu.background");
	private final static Color ARMED = (Color) UIManager.getDefaults().get("Menu.selectionBackground");
	
	private final static int DEFAULT_ICON_SIZE = 24;

	private static final long serialVersionUID = 1L;

	protected JMenuItemPopup() {

		super();
		setMargin(new Insets(0, 0, 0, 0));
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

			public void mouseReleased(MouseEvent me) {
				currentColor = BACKGROUND;
				repaint();
			}
		});
	}

	public JMenuItemPopup(ImageIcon aIcon) {

		this();
		icon = aIcon;
		// A null icon leaves image null, so paintComponent falls through to fillColor, which this
		// constructor never sets.
		if (icon != null) {
			image = icon.getImage();
			iconWidth = icon.getIconWidth();
			iconHeight = icon.getIconHeight();
		}
	}
	
	public JMenuItemPopup(Color aColor) {
		
	   this();
	   fillColor = aColor;
	}

	public void paintComponent(Graphics g) {

		super.paintComponent(g);
		g.setColor(currentColor);
		g.fillRect(0, 0, getSize().width, getSize().height);
		
		// An image wins over fillColor. On a 20-pixel-wide item, the 24-pixel square would start
		// at x = (20 - 24) / 2 = -2.
		if (image != null)
			g.drawImage(image, (getSize().width - iconWidth) / 2, (getSize().height - iconHeight) / 2, null);
		else if(fillColor !=  null){
			g.setColor(fillColor);
			g.fillRect((getSize().width - DEFAULT_ICON_SIZE) / 2, (getSize().height - DEFAULT_ICON_SIZE) / 2, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE);
		}
			
	}
	
}
