/*
 * Shows a series of precomputed 2D projection frames from a ProjectionData, one frame at a time,
 * in a Swing component. A timer steps through the frames over time, a plain drag scrubs through
 * them, and a meta-drag changes the display window (min/max) instead. Each frame's floats are
 * mapped to grey ARGB pixels in rgbData, which backs sliceImage. On paint, the lookup table's op
 * colours that image into sliceImageFiltered, which is drawn through finalTransform.
 * projectionIndex, flipping and the options min/max are shared by the timer, mouse and paint
 * paths, and updateData must run before repaint for a change to show.
 */
package edu.garsalio.ric.visualization.projection;

import edu.garsalio.ric.mango.Capturable;
import edu.garsalio.ric.mango.LookupTableManager;
import edu.garsalio.ric.mango.OrthogonalViewer;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.mango.StickyWindow;
import edu.garsalio.ric.mango.viewerprojection.ProjectionData;
import edu.garsalio.ric.visualization.projection.appearance.ProjectionOptions;
import edu.garsalio.ric.visualization.projection.appearance.ProjectionOptionsPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class ProjectionView extends JComponent implements Capturable,
		MouseListener, MouseMotionListener, StickyWindow {
	private BufferedImage sliceImage;
	private BufferedImage sliceImageFiltered;
	private LookupTableManager lookupTable;
	private AffineTransform screenTransform;
	private AffineTransform flipTransform;
	private AffineTransform finalTransform;
	private OrthogonalViewer viewer;
	private JFrame frame;
	private ProjectionOptions options;
	private Timer timer;

	/**
	 * Backing array of sliceImage with xDim*yDim entries, so writing here changes the image
	 * directly; each frame must hold at least this many values.
	 */
	private int rgbData[];
	private int xDim;
	private int yDim;
	private double xSize;
	private double ySize;
	private double defaultMin;
	private double defaultMax;
	/**
	 * Not kept in range: it can go negative or past the frame count, and is wrapped only when a
	 * frame is read.
	 */
	private int projectionIndex;
	private int startProjectionIndex;
	private int startAnimationIndex;
	private int previousProjectionIndex;
	private long startTime;
	private ProjectionData data;
	private int longestDim;
	private int previousMouseX;
	private int previousMouseY;
	private int currentCursorX;
	private int currentCursorY;
	private int mouseX;
	private double longestDimSize;
	private boolean flipping;
	private boolean windowMode;
	private boolean sticky;

	public static final int SPEED = 10;
	public static final long ANIMATION_DURATION = 5000;

	private static final long serialVersionUID = 1L;

	public ProjectionView(final OrthogonalViewer viewer, int xDim, int yDim,
			double xSize, double ySize, boolean isYaxis, JFrame frame) {
		this.xDim = xDim;
		this.yDim = yDim;
		this.xSize = xSize;
		this.ySize = ySize;
		this.viewer = viewer;
		this.frame = frame;

		setLongestDim();

		sliceImage = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		sliceImageFiltered = new BufferedImage(xDim, yDim,
				BufferedImage.TYPE_INT_ARGB);
		rgbData = ((DataBufferInt) sliceImage.getRaster().getDataBuffer())
				.getData();

		screenTransform = new AffineTransform();

		// When isYaxis is true this maps x to xDim - x and keeps y, a horizontal mirror; otherwise
		// it maps y to yDim - y, a vertical mirror.
		flipTransform = new AffineTransform(isYaxis ? -1 : 1, 0, 0,
				isYaxis ? 1 : -1, isYaxis ? xDim : 0, isYaxis ? 0 : yDim);

		finalTransform = new AffineTransform();

		options = new ProjectionOptions(
				ProjectionOptionsPanel.DEFAULT_COLOR_TABLE, viewer
						.getScreenVolume().getDynamicScreenMin(), viewer
						.getScreenVolume().getDynamicScreenMax(), true);

		updateColorTable(options.getColorTable());
		// setLongestDim must already have run, since the scale divides by longestDim and
		// longestDimSize.
		updateScreenTransform(viewer.getSize().width);

		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/**
	 * Updates the screen color table.
	 * 
	 * @param colorTableName
	 *            the selected color table name
	 * @see LookupTableManager
	 */
	public void updateColorTable(String colorTableName) {
		lookupTable = LookupTableManager.createLookupTableManager(
				LookupTableManager.findIndex(colorTableName), true);
		lookupTable.initLUT();
	}

	/**
	 * Removes the currently running timer.
	 * 
	 * @see Timer
	 */
	public void stopAnimating() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Updates time and images affected by the time based on animation inputs.
	 * 
	 * @see TimerTask
	 */
	public void startAnimating() {
		stopAnimating();
		this.timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			public void run() {
				long currentTime = System.currentTimeMillis();
				int numFrames = data.getData().size() + 0;
				long frameLength;
				// With ANIMATION_DURATION 5000 and 36 frames, frameLength is round(138.9) = 139
				// ms, and 1000 ms after start frameIndex is round(7.19) = 7.
				frameLength = Math.round((double) ANIMATION_DURATION
						/ numFrames);
				int frameIndex = (int) Math
						.round((double) (currentTime - startTime)
								/ frameLength);
				// frameIndex keeps growing for as long as the timer runs, so the animation loops
				// through the frames indefinitely, and updateData wraps the index.
				projectionIndex = startAnimationIndex + frameIndex;
				// Every other full pass through the frames is drawn mirrored. With 36 frames,
				// index 40 is in pass 1, which is odd, so it is flipped; -40 is in pass -2, which
				// is even, so it is not.
				flipping = Math.abs(Math.floorDiv(projectionIndex, numFrames) % 2) == 1 ? true
						: false;

				// The task fires every SPEED ms but rebuilds pixels and repaints only when the
				// frame actually changes.
				if (projectionIndex != previousProjectionIndex
						&& data != null) {

					updateData();
					repaint();

					previousProjectionIndex = projectionIndex;
				}
			}
		};

		startAnimationIndex = projectionIndex;
		// A value no real start index is likely to equal, so the first tick normally redraws.
		previousProjectionIndex = -1;
		startTime = System.currentTimeMillis();
		this.timer.scheduleAtFixedRate(timerTask, 0, SPEED);
	}

	public void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.setRenderingHint(RenderingHints.KEY_DITHERING,
				RenderingHints.VALUE_DITHER_ENABLE);
		g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);

		super.paintComponent(g);
		g2d.setColor(Color.BLACK);
		// Clears the whole clip to black so areas outside the scaled image and any transparent
		// pixels show as black.
		g2d.fill(g2d.getClip());

		if (data != null) {
			// Colouring is redone on every paint from the grey image, so a new color table takes
			// effect at the next repaint without rebuilding pixels.
			lookupTable.getOp().filter(sliceImage, sliceImageFiltered);
			g2d.drawImage(sliceImageFiltered, finalTransform, null);
		}
	}

	public void updateDisplay() {
		updateData();

		repaint();
	}

	private void updateData() {
		// Maps the window [min, max] onto 0..255; with min 0 and max 1000 the ratio is 0.255, so a
		// value of 500 gives (int)(127.5 + 0.5) = 128.
		double screenRatio = (double) 255
				/ (options.getMax() - options.getMin());

		// A negative index from dragging left wraps round to the last frames: -5 with 36 frames
		// reads frame 31.
		int index = Math.floorMod(projectionIndex, data.getData().size());

		float[] dat = data.getData().get(index);

		for (int ctr = 0; ctr < rgbData.length; ctr++) {
			double val = dat[ctr];

			if (val <= options.getMin()) {
				// Values at or below min become fully transparent and values above max become
				// opaque white; in between, the same grey goes into R, G and B with alpha 0xFF.
				rgbData[ctr] = 0x00000000;
			} else if (val > options.getMax()) {
				rgbData[ctr] = 0xFFFFFFFF;
			} else {
				int num = (int) (((val - options.getMin()) * screenRatio) + 0.5);

				rgbData[ctr] = (0xFF << 24) | (num << 16) | (num << 8) | num;
			}
		}

		// Recomputed here so the flip state chosen by the caller is applied with the new pixels.
		updateFinalTransform();
	}

	public ProjectionData getData() {
		return data;
	}

	public void setData(ProjectionData data) {
		this.data = data;

		startAnimating(); // Updates Display
	}

	protected void updateScreenTransform(double width) {
		double scaleX;
		double scaleY;

		double totalX = xDim * xSize;
		double totalY = yDim * ySize;

		// Fits the image's physical extent into a square of side width and centres it. With xDim
		// 200, yDim 100, unit sizes and width 400, the scale is 2 on both axes, so the image is
		// 400 by 200 with transX 0 and transY 100.
		if (totalX > totalY) {
			scaleX = width / longestDim * (xSize / longestDimSize);
			scaleY = width / longestDim * getYXratio()
					* (xSize / longestDimSize);
		} else {
			scaleX = width / longestDim * getXYratio()
					* (ySize / longestDimSize);
			scaleY = width / longestDim * (ySize / longestDimSize);
		}

		double transX = (width - xDim * scaleX) / 2;
		double transY = (width - yDim * scaleY) / 2;
		screenTransform.setTransform(scaleX, 0, 0, scaleY, transX, transY);
	}

	public void updateFinalTransform() {
		finalTransform.setTransform(screenTransform);

		if (flipping) {
			// Concatenation applies the flip first, in image pixel coordinates, and then the
			// screen scaling and centring.
			finalTransform.concatenate(flipTransform);
		}
	}

	private void setLongestDim() {
		longestDim = xDim;
		longestDimSize = xSize;
		// Compares physical extents (count times size); on a tie the x axis is kept.
		if ((yDim * ySize) > (longestDim * longestDimSize)) {
			longestDim = yDim;
			longestDimSize = ySize;
		}
	}

	private double getXYratio() {
		return xSize / ySize;
	}

	private double getYXratio() {
		return ySize / xSize;
	}

	/**
	 * Renders the same colored, transformed image as paintComponent into a new image of the
	 * component's size, but does not fill the clip with black first.
	 */
	public BufferedImage captureImage() {
		BufferedImage bi = new BufferedImage(getSize().width,
				getSize().height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D) bi.getGraphics();

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.setRenderingHint(RenderingHints.KEY_DITHERING,
				RenderingHints.VALUE_DITHER_ENABLE);
		g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);

		super.paintComponent(g2d);
		g2d.setColor(Color.BLACK);

		if (data != null) {
			lookupTable.getOp().filter(sliceImage, sliceImageFiltered);
			g2d.drawImage(sliceImageFiltered, finalTransform, null);
		}

		return bi;
	}

	public File getCaptureDir() {
		return viewer.getLoadedFile().getParentFile();
	}

	public String getCaptureName() {
		String name = viewer.getLoadedFile().getName();
		if (name.indexOf(".") != -1) {
			// Cuts at the first dot, so "scan.nii.gz" gives "scan".
			name = name.substring(0, name.indexOf("."));
		}
		return name;
	}

	public Dimension getViewerSize() {
		return new Dimension(getSize().width, getSize().height);
	}

	// Overridden Methods
	public boolean clear() {
		// The timer is stopped before data is dropped, so no later tick can read it.
		stopAnimating();

		if (data != null) {
			// Empties the list held by the ProjectionData object itself, not just this view's
			// reference to it.
			data.getData().clear();
			data = null;
		}

		if (frame != null) {
			frame.setVisible(false);
			frame.dispose();
		}

		return true;
	}

	// MOUSE LISTENERS
	public void mouseDragged(MouseEvent me) {
		currentCursorX = me.getPoint().x;
		currentCursorY = me.getPoint().y;

		if (windowMode) {
			int changeX = 0, changeY = 0;

			// Only the larger of the two movements is passed on; on a tie the vertical change is
			// used.
			if (Math.abs((previousMouseX - currentCursorX)) > Math
					.abs((previousMouseY - currentCursorY))) {
				// use change in x
				changeX = (previousMouseX - currentCursorX);
			} else {
				// use change in y
				changeY = (previousMouseY - currentCursorY);
			}

			windowLevelChanged(changeX, changeY);

			previousMouseX = currentCursorX;
			previousMouseY = currentCursorY;
		} else {
			int mouseDiff = me.getPoint().x - mouseX;
			// The scrub is relative to the press point. With width 400 and 36 frames, dragging 200
			// px right gives percent 0.5 and frameDiff round(35 * 0.5) = 18, so a full-width drag
			// moves frames - 1 steps and dragging left goes negative.
			double percent = (float) mouseDiff / getSize().width;
			int frames = data.getData().size();

			int frameDiff = (int) Math.round((frames - 1) * percent);

			projectionIndex = startProjectionIndex + frameDiff;

			// Same mirroring rule as the animation, so scrubbing past the last frame shows the
			// mirrored pass.
			flipping = Math.abs(Math.floorDiv(projectionIndex, frames) % 2) == 1 ? true
					: false;
		}

		updateData();
		repaint();
	}

	public void mouseMoved(MouseEvent arg0) {
	}

	public void mouseClicked(MouseEvent arg0) {
	}

	public void mouseEntered(MouseEvent arg0) {
	}

	public void mouseExited(MouseEvent arg0) {
	}

	public void mousePressed(MouseEvent me) {
		// Decides, once per press, whether the drag that follows adjusts the window or scrubs
		// frames.
		windowMode = me.isMetaDown();

		previousMouseX = me.getPoint().x;
		previousMouseY = me.getPoint().y;

		// Pressing always halts the animation, and the option is cleared so the options' animating
		// flag reads false.
		stopAnimating();
		options.setAnimating(false);

		mouseX = me.getPoint().x;
		// Scrubbing offsets are measured from the frame shown at the press.
		startProjectionIndex = projectionIndex;
	}

	public void mouseReleased(MouseEvent arg0) {
	}

	// MISC
	private void windowLevelChanged(int contrastChange, int brightnessChange) {
		ScreenVolume baseVol = viewer.getScreenVolume();
		double range = baseVol.getImageMax() - baseVol.getImageMin();
		// Each drag event moves the window by 1% of the volume's full range, whatever the distance
		// dragged.
		double step = range * .01;

		double minFinal;
		double maxFinal;

		if (Math.abs(contrastChange) > Math.abs(brightnessChange)) {
			// contrast
			minFinal = options.getMin() + (step * Math.signum(contrastChange));
			maxFinal = options.getMax() + (-1 * step * Math
					.signum(contrastChange));

			if (maxFinal <= minFinal) {
				minFinal = options.getMin();
				maxFinal = options.getMin();
			}
		} else {
			// brightness
			minFinal = options.getMin() + step * Math.signum(brightnessChange);
			maxFinal = options.getMax() + step * Math.signum(brightnessChange);
		}

		options.setMin(minFinal);
		options.setMax(maxFinal);

		updateData();
		repaint();
	}

	public OrthogonalViewer getViewer() {
		return viewer;
	}

	public ProjectionOptions getOptions() {
		return options;
	}

	public double getDefaultMin() {
		return defaultMin;
	}

	public void setDefaultMin(double defaultMin) {
		this.defaultMin = defaultMin;
	}

	public double getDefaultMax() {
		return defaultMax;
	}

	public void setDefaultMax(double defaultMax) {
		this.defaultMax = defaultMax;
	}

	public boolean isSticky() {
		return sticky;
	}

	public void setSticky(boolean bool) {
		sticky = bool;
	}

	public JFrame getFrame() {
		return frame;
	}
}
