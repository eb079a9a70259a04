/*
 * Draws a black box over a bounding rectangle that the caller sets and, while waiting, a busy
 * spinner of twelve rounded bars around the box centre. setWaiting starts or stops a
 * java.util.Timer whose task repaints every ANIMATE_SPEED ms and advances waitingIteration, and
 * paintComponent reads that value to choose the brightest bar. setBoundingBox must be called
 * before painting, because with the default zero size the clip is empty and nothing shows.
 */
package edu.garsalio.ric.web;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;

public class DefaultPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private int x, y, w, h, waitingIteration, centerX, centerY;
	private boolean isWaiting;

	private Timer timer;

	public static final int waitingRectWidth = 10, waitingRectHeight = 30;
	public static final int NUM_ITERATIONS = 12, ANIMATE_SPEED = 65;
	public static final Color[] COLORS = new Color[] { new Color(220, 220, 220),
			new Color(180, 180, 180), new Color(150, 150, 150), new Color(120, 120, 120),
			new Color(80, 80, 80) };
	public static final Color DEFAULT_COLOR = new Color(60, 60, 60);
	
	public DefaultPanel() {
		// Not opaque, so Swing also paints what lies behind the panel and the area outside the
		// bounding box stays visible.
		setOpaque(false);
	}

	public DefaultPanel(boolean waiting) {
		this();

		setWaiting(waiting);
	}

	public boolean isWaiting() {
		return isWaiting;
	}

	public void setWaiting(boolean waiting) {
		isWaiting = waiting;

		if (isWaiting)
			startWaiting();
		else
			stopWaiting();
	}

	private synchronized void startWaiting() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread. Once the panel is hidden the timer stops itself, but
				// isWaiting stays true.
				if (isVisible()) {
					repaint();

					waitingIteration++;
					waitingIteration = waitingIteration % NUM_ITERATIONS;
				} else
					stopWaiting();
			}
		};

		// Cancelling the old timer first keeps repeated setWaiting(true) calls from running
		// several animations at once.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		timer.schedule(task, 0, ANIMATE_SPEED);
	}

	private synchronized void stopWaiting() {
		if (timer != null) {
			timer.cancel();
			timer = null;

			waitingIteration = 0;
		}

		repaint();
	}

	public void setBoundingBox(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;

		centerX = x + w / 2;
		centerY = y + h / 2;
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		Graphics2D g2d = (Graphics2D) g;

		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		
		g2d.setClip(x, y, w, h);
		
		g2d.setColor(Color.BLACK);
		g2d.fill(g2d.getClip());

		if (isWaiting) {
			// Each bar's top sits 60 px above the box centre and the bar is then rotated about
			// that centre, so the bars form a ring.
			int xLoc = x + w / 2 - (waitingRectWidth / 2), yLoc = y + h / 2 - 60;
			AffineTransform original = g2d.getTransform();

			for (int ctr = 0; ctr < NUM_ITERATIONS; ctr++) {
				// The bar at waitingIteration gets the lightest colour and the four bars before it
				// get darker ones, counting backwards modulo 12. For example, with
				// waitingIteration 1, bars 1, 0, 11, 10 and 9 take COLORS[0] through COLORS[4],
				// and every other bar takes DEFAULT_COLOR.
				if (ctr == waitingIteration)
					g2d.setColor(COLORS[0]);
				else if (ctr == (waitingIteration - 1 + NUM_ITERATIONS) % NUM_ITERATIONS)
					g2d.setColor(COLORS[1]);
				else if (ctr == (waitingIteration - 2 + NUM_ITERATIONS) % NUM_ITERATIONS)
					g2d.setColor(COLORS[2]);
				else if (ctr == (waitingIteration - 3 + NUM_ITERATIONS) % NUM_ITERATIONS)
					g2d.setColor(COLORS[3]);
				else if (ctr == (waitingIteration - 4 + NUM_ITERATIONS) % NUM_ITERATIONS)
					g2d.setColor(COLORS[4]);
				else
					g2d.setColor(DEFAULT_COLOR);

				// Restoring the saved transform before each rotation keeps the angles from adding
				// up. The step is PI/6, so bar 3 sits at 90 degrees.
				g2d.setTransform(original);
				g2d.rotate((double) ctr
						* (Math.PI / (NUM_ITERATIONS / 2d)), centerX, centerY);
				g2d.fillRoundRect(xLoc, yLoc, waitingRectWidth, waitingRectHeight, 12, 12);
			}
			g2d.setTransform(original);
		}
	}
}
