package edu.garsalio.ric.utilities.multiThumbSlider;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * The look of an MThumbSlider: the lookup table image stretched along the track, and one thumb for
 * each value. The image is the caller's own and is drawn as it is at each paint, so the caller
 * redraws it and repaints the slider when the table changes. A press on a thumb picks it up and a
 * drag moves it; a press beside the thumbs does nothing.
 */
public class BasicMThumbSliderUI extends BasicSliderUI implements MThumbSliderAdditional {
	private final BufferedImage lutImage;
	private Rectangle[] thumbRects = new Rectangle[0];

	public BasicMThumbSliderUI(BufferedImage lutImage) {
		super(null);
		this.lutImage = lutImage;
	}

	@Override
	public Rectangle getTrackRect() {
		return trackRect;
	}

	@Override
	public Dimension getThumbSize() {
		return super.getThumbSize();
	}

	@Override
	public int xPositionForValue(int value) {
		return super.xPositionForValue(value);
	}

	@Override
	public int yPositionForValue(int value) {
		return super.yPositionForValue(value);
	}

	/**
	 * Places every thumb, centred on the track position of its value.
	 */
	@Override
	protected void calculateThumbLocation() {
		super.calculateThumbLocation();
		MThumbSlider mSlider = (MThumbSlider) slider;

		if (thumbRects.length != mSlider.getThumbCount()) {
			thumbRects = new Rectangle[mSlider.getThumbCount()];
			for (int ctr = 0; ctr < thumbRects.length; ctr++) {
				thumbRects[ctr] = new Rectangle();
			}
		}

		for (int ctr = 0; ctr < thumbRects.length; ctr++) {
			int x = xPositionForValue(mSlider.getValueAt(ctr)) - thumbRect.width / 2;
			thumbRects[ctr].setBounds(x, thumbRect.y, thumbRect.width, thumbRect.height);
		}
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		recalculateIfInsetsChanged();
		recalculateIfOrientationChanged();
		paintTrack(g);

		if (((MThumbSlider) slider).areThumbsShown()) {
			// BasicSliderUI paints the one thumb at thumbRect, so each thumb is painted there in
			// turn, the last one on top.
			Rectangle saved = new Rectangle(thumbRect);
			for (Rectangle rect : thumbRects) {
				thumbRect.setBounds(rect);
				paintThumb(g);
			}
			thumbRect.setBounds(saved);
		}
	}

	/**
	 * The image at its own height, centred on the track, inside a shadow line.
	 */
	@Override
	public void paintTrack(Graphics g) {
		if (lutImage == null) {
			super.paintTrack(g);
			return;
		}

		int height = lutImage.getHeight();
		int y = trackRect.y + (trackRect.height - height) / 2;
		g.drawImage(lutImage, trackRect.x, y, trackRect.width, height, null);
		g.setColor(getShadowColor());
		g.drawRect(trackRect.x - 1, y - 1, trackRect.width + 1, height + 1);
	}

	@Override
	protected TrackListener createTrackListener(JSlider slider) {
		return new MThumbTrackListener();
	}

	/**
	 * The thumb under the point whose centre is nearest. Of thumbs at one place, a press left of
	 * their centre takes the first and any other press the last, so thumbs that meet can be pulled
	 * apart.
	 */
	private int findThumb(int x, int y) {
		int found = -1;
		int foundDistance = 0;

		for (int ctr = 0; ctr < thumbRects.length; ctr++) {
			Rectangle rect = thumbRects[ctr];
			if (rect.contains(x, y)) {
				int distance = x - (rect.x + rect.width / 2);
				if (found == -1 || Math.abs(distance) < Math.abs(foundDistance)
						|| (distance == foundDistance && distance >= 0)) {
					found = ctr;
					foundDistance = distance;
				}
			}
		}

		return found;
	}

	private class MThumbTrackListener extends TrackListener {
		private int thumbIndex = -1;
		/** Where in the thumb it was picked up, so it does not jump to centre on the mouse. */
		private int offset;

		@Override
		public void mousePressed(MouseEvent e) {
			thumbIndex = -1;
			if (!slider.isEnabled() || !((MThumbSlider) slider).areThumbsShown()) {
				return;
			}

			thumbIndex = findThumb(e.getX(), e.getY());
			if (thumbIndex != -1) {
				Rectangle rect = thumbRects[thumbIndex];
				offset = e.getX() - (rect.x + rect.width / 2);
				slider.setValueIsAdjusting(true);
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (thumbIndex == -1) {
				return;
			}

			((MThumbSlider) slider).moveThumb(thumbIndex, valueForXPosition(e.getX() - offset));
			calculateThumbLocation();
			slider.repaint();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (thumbIndex == -1) {
				return;
			}

			thumbIndex = -1;
			slider.setValueIsAdjusting(false);
			((MThumbSlider) slider).thumbReleased();
			slider.repaint();
		}
	}
}
