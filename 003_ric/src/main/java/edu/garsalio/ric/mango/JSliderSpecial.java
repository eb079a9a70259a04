/*
 * Turns a slider into an opacity control for a ScreenVolume: a slider value v sets alpha to (100 -
 * v) / 100, and paintComponent draws v / 100 beside the thumb. The value follows the pointer on
 * plain mouse movement, with no drag needed. Each change repaints, sets alpha and asks the user to
 * refresh its lookup-table info. The heavier work waits for mouse release: the texture update,
 * listener notification and closing of the popups.
 */
package edu.garsalio.ric.mango;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

public class JSliderSpecial extends JSlider {

	private static final long serialVersionUID = 1L;

	private Rectangle thumbRect;

	private DecimalFormat decimalFormat = new DecimalFormat("0.0");

	private ScreenVolume screenVol;

	public BufferedImage arrowSelectorImage;
	public BufferedImage arrowSelectorNotFocusedImage;

	private JMenu menu;

	private JSliderSpecialUser user;

	private final static Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 10);

	public JSliderSpecial(ScreenVolume aScreenVol, int orient, int min, int max,
			int val, JMenu aMenu, JSliderSpecialUser aUser) {

		super(orient, min, max, val);
		setUI(new BasicSliderUISpecial(this));

		user = aUser;

		menu = aMenu;

		// A failed load is swallowed and leaves the image field null.
		try {
			arrowSelectorImage = ImageIO
					.read(MangoSliceViewer.class.getResource("images/arrow.gif"));
		} catch (Exception ex) {
		}

		try {
			arrowSelectorNotFocusedImage = ImageIO
					.read(MangoSliceViewer.class
							.getResource("images/arrow_not_focused.gif"));
		} catch (Exception ex) {
		}

		screenVol = aScreenVol;

		thumbRect = ((BasicSliderUISpecial) this.getUI()).getThumbRect();

		// The slider is only enabled when the volume shows at least one of red, green or blue.
		this.setEnabled(screenVol.isRed() || screenVol.isGreen()
				|| screenVol.isBlue());

		final JSliderSpecial sliderF = this;

		addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent ce) {

				sliderF.repaint();
				// A value of 30 gives alpha (100 - 30) / 100.0 = 0.7.
				screenVol.setAlpha((100 - sliderF.getValue()) / 100.0);
				user.updateLUTInfo();
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent me) {

				int oldValue = JSliderSpecial.this.getValue();
				int newValue = ((BasicSliderUI) JSliderSpecial.this.getUI())
						.valueForXPosition(me.getPoint().x);

				// The equality check avoids firing change events, and so LUT updates, when the
				// pointer moves within the same value.
				if (JSliderSpecial.this.isEnabled() && oldValue != newValue) {
					JSliderSpecial.this.setValue(newValue);
				}
			}
		});

		addMouseListener(new MouseAdapter() {

			public void mouseReleased(MouseEvent me) {

				user.updateSurfaceTextures();
				screenVol.notifyListenersOfChange(false);

				menu.setPopupMenuVisible(false);
				user.getPopupOverlay().setVisible(false);
			}
		});
	}

	public void paintComponent(Graphics g) {

		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setFont(MENU_FONT);
		if (this.isEnabled())
			g2d.setColor(Color.BLACK);
		else
			g2d.setColor(Color.GRAY);
		// A value of 30 prints as 0.3. The text is placed 2 pixels left of and 2 pixels below the
		// thumb rectangle's top-left corner.
		g2d.drawString(decimalFormat.format(this.getValue() / 100.0),
				thumbRect.x - 2, thumbRect.y + 2);
	}
}
