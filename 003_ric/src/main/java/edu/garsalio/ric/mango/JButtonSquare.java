/*
 * Builds fixed 35-by-35 toolbar buttons that show either a supplied icon or a solid colour square,
 * with no painted content area. Every constructor ends in doSpecialStuff. It fixes the size,
 * border and pressed icon, and installs a mouse listener that swaps bevel borders on press and
 * release. When bringToFront is set and an executive is given, a press also raises that
 * executive's current viewer frame.
 */
package edu.garsalio.ric.mango;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.Border;

public class JButtonSquare extends JButton {

	private boolean bringToFront;
	private MangoExecutive mango;
	
	private final static Dimension SIZE = new Dimension(35, 35);
	private final static int DEFAULT_ICON_SIZE = 24;

	public final static ImageIcon ICON_ROI_BLANK = new ImageIcon(JButtonSquare.class.getResource("images/roi_blank.gif"));
	
	private static final Border BORDER_PRESSED = BorderFactory.createLoweredBevelBorder();
	private static final Border BORDER_NORMAL = BorderFactory.createEtchedBorder();
	
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves mango null and bringToFront false, so presses never raise a frame.
	 */
	public JButtonSquare() {

		super();
		
		doSpecialStuff();
	}

	/**
	 * Defaults bringToFront to true, so pressing raises the current viewer frame.
	 */
	public JButtonSquare(Icon icon, MangoExecutive me) {
		
		this(icon, true, me);
	}
	
	public JButtonSquare(Icon icon, boolean aBringToFront, MangoExecutive me) {

		super(icon);
		mango = me;
		bringToFront = aBringToFront;
		
		doSpecialStuff();
	}
	
	/**
	 * The colour square is always drawn at a fixed offset and ignores x and y. With SIZE 35 and an
	 * icon size of 24, the corner sits at (35 - 24) / 2 = 5 in integer arithmetic.
	 */
	public JButtonSquare(Color color, boolean toFront, MangoExecutive me) {
		this(new Icon() {

			public int getIconHeight() {
				return DEFAULT_ICON_SIZE;
			}

			public int getIconWidth() {
				return DEFAULT_ICON_SIZE;
			}

			public void paintIcon(Component comp, Graphics g, int x, int y) {
				g.setColor(color);
				g.fillRect((SIZE.width - DEFAULT_ICON_SIZE)/2, (SIZE.height - DEFAULT_ICON_SIZE)/2, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE);
			}
		}, toFront, me);
	}

	/**
	 * Replaces the icon with the same centred colour square that the Color constructor builds.
	 */
	public void setIcon(final Color color) {
		Icon icon = new Icon() {

			public int getIconHeight() {

				return DEFAULT_ICON_SIZE;
			}

			public int getIconWidth() {

				return DEFAULT_ICON_SIZE;
			}

			public void paintIcon(Component comp, Graphics g, int x, int y) {

				g.setColor(color);
				g.fillRect((SIZE.width - DEFAULT_ICON_SIZE) / 2, (SIZE.height - DEFAULT_ICON_SIZE)/ 2, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE);
			}
		};
		super.setIcon(icon);
	}

	private void doSpecialStuff() {

		setBorder(BORDER_NORMAL);
		setPreferredSize(SIZE);
		setMinimumSize(SIZE);
		setMaximumSize(SIZE);
		setRolloverEnabled(true);
		// While the button is held, the blank image stands in for the normal icon.
		setPressedIcon(ICON_ROI_BLANK);
		setContentAreaFilled(false);
		setOpaque(false);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				
				if(isEnabled())
					setBorder(BORDER_PRESSED);
					
				if(bringToFront && mango != null && mango.getCurrentViewerFrame() != null)
					mango.getCurrentViewerFrame().toFront();
			}

			public void mouseExited(MouseEvent me) {
				setBorder(BORDER_NORMAL);
			}

			public void mouseReleased(MouseEvent me) {
				setBorder(BORDER_NORMAL);
			}
		});
	}
}
