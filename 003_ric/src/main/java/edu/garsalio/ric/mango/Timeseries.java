package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.ListeningTextField;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextLayout;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A custom JComponent class that draws a timeseries for the provided ROI(s).
 * It also can draw various information and keep copies of other timeseries
 * for comparison.
 */
public class Timeseries extends JComponent implements MouseListener, MouseMotionListener, Capturable {
	private static final long serialVersionUID = 1L;

	/**
	 * Reference to the Viewer
	 */
	private MangoSliceViewer viewer;

	/**
	 * Volume reference.
	 */
	private Volume volume;

	/**
	 * Reference to this Timeseries' parent GUI component.
	 */
	private TimeseriesDialog dialog;

	/**
	 * All ROIs.
	 */
	private ROI[] rois;

	/**
	 * The current ROI being used for the timeseries.
	 */
	private ROI currentROI;

	/**
	 * The highest voxel in the timeseries.
	 */
	private double highest;

	/**
	 * The lowest voxel in the timeseries.
	 */
	private double lowest;
	
	/**
	 * The values of the current ROI.
	 */
	private double[] values;
	
	/**
	 * First derivatives of the values for the ROI.
	 */
	private double[] derivatives;
	
	/**
	 * Cumulatives of the values for the ROI.
	 */
	private double[] cumulatives;

	/**
	 * The mean of the current values.
	 */
	private double mean;
	
	/**
	 * Vector of all ROIs with timeseries.
	 */
	private Vector<ROI> allPoints;
	
	/**
	 * Vector of timeseries to keep drawn on screen.
	 */
	private Vector<double[]> keepValues = new Vector<double[]>();

	/**
	 * The TR units.
	 */
	private String trUnits;

	/**
	 * The stats holders (mean, min, max, sum, and stdev).
	 */
	private Analysis[] stats;
	
	/**
	 * The number of points in the values, derivatives, and cumulative arrays.
	 */
	private int numPoints;
	
	/**
	 * The largest number of points in any of the arrays to be drawn on screen.
	 */
	private int longest;

	/**
	 * The currently selected index.
	 */
	private int currentIndex;
	
	/**
	 * Flag for keeping track of whether a device button is currently pressed
	 * or not.
	 */
	private boolean isPressed;

	/**
	 * Flag for when the timeseries is updating.
	 */
	private boolean updating;

	/**
	 * Flag for when the timeseries is in data mode, meaning to draw
	 * the data timeseries on screen.
	 */
	private boolean isDataMode;

	/**
	 * Flag for when the timeseries is in derivatives mode, meaning to draw
	 * the derivatives timeseries on screen.
	 */
	private boolean isDerivativesMode;

	/**
	 * Flag for when the timeseries is in cumulatives mode, meaning to draw
	 * the cumulatives timeseries on screen.
	 */
	private boolean isCumulativesMode;

	/**
	 * Flag for mean.
	 */
	private boolean isMean;

	/**
	 * Flag for min.
	 */
	private boolean isMin;

	/**
	 * Flag for max.
	 */
	private boolean isMax;

	/**
	 * Flag for sum.
	 */
	private boolean isSum;

	/**
	 * Flag for stdev.
	 */
	private boolean isStdev;

	/**
	 * Flag for when Y-axis has been selected for editing.
	 */
	private boolean yAxisSelected;

	/**
	 * Flag for when mouse is inside this Timeseries.
	 */
	private boolean mouseIsInside;

	/**
	 * To redraw the marker 
	 */
	private Ellipse2D.Double marker = new Ellipse2D.Double();

	/**
	 * Dashed stroke. 
	 */
	private static final Stroke strokeDash = new BasicStroke(1, BasicStroke.CAP_SQUARE,
			BasicStroke.JOIN_MITER, 10, new float[]{5, 5}, 0);

	/**
	 * Y-axis color.
	 */
	public static final Color yAxisColor = new Color(200, 200, 200, 128);

	/**
	 * Y-axis selected color.
	 */
	public static final Color yAxisColorSelected = new Color(200, 200, 200);

	/**
	 * The plot area is the component size minus these insets. The wider left inset holds the
	 * y-axis labels.
	 */
	private static final int insetsLeft = 60;
	private static final int insetsRight = 25;
	private static final int insetsTop = 15;
	private static final int insetsBot = 30;

	/**
	 * Small font (kind of bold).
	 */
	private static final Font font = new Font("SansSerif", Font.BOLD, 10);

	/**
	 * Medium font (kind of bold).
	 */
	private static final Font mediumFont = new Font("SansSerif", Font.BOLD, 14);

	/**
	 * Medium font (not bold).
	 */
	private static final Font mediumFont2 = new Font("SansSerif", Font.PLAIN, 14);

	/**
	 * Large font (not bold).
	 */
	private static final Font largeFont = new Font("SansSerif", Font.PLAIN, 40);

	/**
	 * Number formatter for small numbers.
	 */
	private static final DisplayNumberFormatter formatter = new DisplayNumberFormatter(0);

	/**
	 * Number formatter for larger numbers.
	 */
	private static final DisplayNumberFormatter formatterLarge = new DisplayNumberFormatter(1);

	/**
	 * Stroke for lines and frames.
	 */
	private static final Stroke stroke = new BasicStroke(2);
	
	private static final String UPDATING = "Updating...";
	
	private static final Color DATA_COLOR = new Color(0, 0, 0, 175);	

	/**
	 * Main constructor.
	 */
	public Timeseries(MangoSliceViewer aViewer) {
		super();
		viewer = aViewer;
		volume = viewer.getVolume();
		trUnits = volume.getTimeUnitString();
		// -1 means no point is selected. Painting and the mouse handlers test for it.
		currentIndex = -1;
		isDataMode = true;
		isMean = true;
		addMouseListener(this);
		addMouseMotionListener(this);
		setMinimumSize(TimeseriesDialog.CROSSSECTION_SIZE);
		setPreferredSize(TimeseriesDialog.CROSSSECTION_SIZE);
		setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
	}
	
	public int getNumPoints() {
		return numPoints;
	}

	/**
	 * Returns the values of the timeseries for the current mode.
	 */
	public double[] getValues() {
		// Returns null when no display mode flag is set.
		double[] drawValues = null;
		if (isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}
		return drawValues;
	}
	/**
	 * Returns the values kept for drawing.
	 */
	public Vector<double[]> getKeepValues() {
		return keepValues;
	}

	/**
	 * Returns all points for which timeseries can be displayed.
	 */
	public Vector<ROI> allPoints() {
		return allPoints;
	}

	/**
	 * Sets the parent frame for this Timeseries component.
	 */
	public void setParentFrame(TimeseriesDialog aFrame) {
		dialog = aFrame;
	}

	/**
	 * Returns the parent frame of this Timeseries component.
	 */
	public JFrame getParentFrame() {
		return dialog;
	}

	/**
	 * Override for painting.
	 */
	public void paintComponent(Graphics g) { 
		Graphics2D g2d = (Graphics2D)g;
		doPaint(g2d, getSize().width, getSize().height);
	}

	/**
	 * Public method called when an ROI has been updated so the timeseries
	 * can be updated accordingly.
	 */
	public void updateROI(ROI aROI) {
		if (currentROI == aROI) {
			updateTimeseries();
		}
	}

	/**
	 * Assigns the new set of ROIs to use for this timeseries.
	 */
	public ROI setROIs(ROI[] someROIs) {
		// Clears highlighting on the old ROI set before it is replaced. Otherwise ROIs from that
		// set could stay highlighted.
		updateHighlighting(true);
		rois = someROIs;
		ROI oldCurrentROI = currentROI;
		if (rois != null && rois.length > 0) {
			if (oldCurrentROI != null) {
				int currentPointIndex = 0;
				for (int ctr = 0; ctr < rois.length; ctr++) {
					// Keeps the same ROI selected across sets by matching labels. If several
					// match, the last one wins. If none match, index 0 is used.
					if (rois[ctr].getLabel(false).equals(oldCurrentROI.getLabel(false))) {
						currentPointIndex = ctr;
					}
				}
				currentROI = rois[currentPointIndex];
			} else {
				currentROI = rois[0];
			}
		} else {
			currentROI = null;
		}
		updateHighlighting(false);
		// Recomputes only when the selected object actually changed.
		if (oldCurrentROI != currentROI) {
			updateTimeseries();
		}
		return currentROI;
	}

	/**
	 * Returns all ROIs.
	 */
	public ROI[] getROIs() {
		return rois;
	}

	/**
	 * Updates the highlighting for all ROIs.
	 */
	public void updateHighlighting(boolean clearOnly) {
		if (rois != null) {
			for (ROI roi:rois) {
				roi.setHighlighted(false);
			}
			if (!clearOnly && currentROI != null) {
				currentROI.setHighlighted(true);
			}
		}
	}

	/**
	 * Returns the index of the current ROI.
	 */
	private int getCurrentIndex() {
		// Compares by identity. Returns 0 both when nothing is selected and when the current ROI
		// is not in the array.
		int currentIndex = 0;
		if (currentROI != null) {
			for (int ctr = 0; ctr < rois.length; ctr++){
				if (currentROI == rois[ctr]) {
					currentIndex = ctr;
				}
			}
		}
		return currentIndex;
	}

	/**
	 * Returns true if this Timeseries has another point (or line) after
	 * the current point.
	 */
	public boolean hasNextROI() {
		// True whenever any ROI exists, because nextPoint wraps around.
		return rois != null && rois.length > 0;
	}

	/**
	 * Returns true if this Timeseries has a point before the current point.
	 */
	public boolean hasPrevROI() {
		int currentIndex= getCurrentIndex();
		return rois != null && rois.length > 0 && currentIndex > 0;
	}

	/**
	 * Returns the ROI after the current ROI.
	 */
	public ROI nextPoint() {
		int currentIndex = getCurrentIndex();
		currentIndex++;
		// Wraps to the start: with 3 ROIs, index 2 becomes 3 % 3 = 0.
		currentIndex %= rois.length;
		currentROI = rois[currentIndex];
		updateHighlighting(false);
		updateTimeseries();
		return currentROI;
	}

	/**
	 * Returns the ROI before the current ROI.
	 */
	public ROI prevPoint() {
		int currentIndex = getCurrentIndex();
		// Does not wrap. Callers are expected to check hasPrevROI first.
		currentROI = rois[currentIndex - 1];
		updateHighlighting(false);
		updateTimeseries();
		return currentROI;
	}

	/**
	 * Draws a line for the given array of y-values.
	 */
	public Shape getLineGraph(double[] someValues) {
		GeneralPath path = null;
		int width = (int)(getSize().getWidth() - (insetsLeft + insetsRight));
		int height = (int)(getSize().getHeight() - (insetsTop + insetsBot));

		if (someValues != null && someValues.length > 0) {
			path = new GeneralPath();
			path.moveTo(
					insetsLeft,
					(int)(height + insetsTop - height * ((someValues[0] - lowest) / (highest - lowest))));

			for (int ctr = 1; ctr < someValues.length; ctr++) {
				path.lineTo(
						(int)(insetsLeft + width * ((double)ctr / ((double)longest - 1))),
						(int)(height + insetsTop - height * ((someValues[ctr] - lowest) / (highest - lowest))));
			}
		} 
		return path;
	}

	/**
	 * Returns the current ROI.
	 */
	public ROI getCurrentROI() {
		return currentROI;
	}

	/**
	 * Clears the current ROI as well as all values, etc. 
	 */
	public void clearCurrent() {
		currentROI = null;
		highest = 0d;
		values = null;
		derivatives = null;
		cumulatives = null;
		stats = null;
	}

	
	/**
	 * Criteria to keep a timeseries.
	 */
	public boolean canKeep() {
		if (currentROI == null) { 
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * @return true if the user has kept any timeseries data set.
	 *          false, otherwise.
	 */
	public boolean hasKeptValues(){
		return (keepValues.size() > 0);
	}

	/**
	 * Marks the current line graph for keeping.
	 */
	public void keep() {
		double[] drawValues = null;
		if (isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}
		if (drawValues != null && drawValues.length > 0) {
			// Stores the array reference, not a copy. This is enough because updateStats replaces
			// the arrays rather than writing into them.
			keepValues.add(drawValues);
		}
		repaint();
	}

	/**
	 * Removes all old line graphs for this timeseries.
	 */
	public void clear() {
		keepValues.clear();
		updateHighestAndLongest();
		repaint();
	}

	/**
	 * Updates all of the lowest and highest values, as well as
	 * the longest number of ROIs.
	 */
	public void updateHighestAndLongest() {
		// Sentinels so that the first sample replaces both bounds. With nothing to draw, they stay
		// at these extremes and longest stays 0.
		lowest = Double.MAX_VALUE;
		highest = -Double.MAX_VALUE;
		longest = 0;
		double[] drawValues = null;
		if (isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}
		if (drawValues != null && drawValues.length > 0) {
			for (int ctr = 0; ctr < drawValues.length; ctr++) {
				if (drawValues[ctr] > highest) {
					highest = drawValues[ctr];
				} 
				if (drawValues[ctr] < lowest) {
					lowest = drawValues[ctr];
				}	
			}
			longest = drawValues.length;
		}
		if (keepValues.size() > 0) {
			Enumeration<double[]> en = keepValues.elements();
			while (en.hasMoreElements()) {
				double[] someValues = en.nextElement();
				// Skips the kept entry that is the same array object as the current values. Every
				// other kept series widens the shared range and length, so all lines use one pair
				// of axes.
				if (someValues != values) {
					if (longest < someValues.length) {
						longest = someValues.length;
					}
					for (int ctr = 0; ctr < someValues.length; ctr++) {
						if (someValues[ctr] > highest) {
							highest = someValues[ctr];
						}
						if (someValues[ctr] < lowest) {
							lowest = someValues[ctr];
						}
					}
				}
			}
		}		
	}

	/**
	 * Computes the timeseries for the current ROI via its stats.
	 */
	public void updateTimeseries() {
		if (currentROI != null) {
			int numTimepoints = volume.getNumTimepoints();
			// A single-timepoint volume has no series. Stats are fetched only when there is more
			// than one timepoint.
			if (numTimepoints > 1) {
				stats = new Analysis[numTimepoints];		
				allPoints = new Vector<ROI>();
				allPoints.add(currentROI);
				for (int ctr = 0; ctr < numTimepoints; ctr++) {
					stats[ctr] = currentROI.getStats(ctr);
				}
			}
			updateStats();
		} else {
			clearCurrent();
			updateHighestAndLongest();
		}
		repaint();
		// Cleared after the repaint is requested. The paint runs later, so it sees the flag
		// already false.
		updating = false;
	}

	/**
	 * Updates the stats for the current timeseries.
	 */
	public void updateStats() {
		mean = 0d;
		int numTimepoints = volume.getNumTimepoints();
		if (numTimepoints > 1) {
			// Fresh arrays are allocated on every update instead of being overwritten. Kept series
			// hold references to older arrays, so those stay unchanged.
			values = new double[numTimepoints];
			derivatives = new double[numTimepoints];
			cumulatives = new double[numTimepoints];
			for (int ctr = 0; ctr < numTimepoints; ctr++) {
				double value = 0;
				// Only the first set flag is used, in the order mean, min, max, sum, stdev. The
				// setAs* methods keep exactly one of them true.
				if (isMean) {
					value = stats[ctr].getMean();
				} else if (isMin) {
					value = stats[ctr].getMinValue();
				} else if (isMax) {
					value = stats[ctr].getMaxValue();
				} else if (isSum) {
					value = stats[ctr].getSum();
				} else if (isStdev) {
					value = stats[ctr].getStandardDev();
				}
				double mean = this.mean;
				values[ctr] = value;
				this.mean = mean + value;
				if (ctr == 0) {
					derivatives[0] = 0;
				} else {
					// Backward difference, with the first derivative fixed at 0. For values 2, 5,
					// 4 the derivatives are 0, 3, -1, the cumulatives are 2, 7, 11 and the mean is
					// 11 / 3.
					derivatives[ctr] = values[ctr] - values[ctr-1];
				}
				if (ctr == 0) {
					cumulatives[0] = values[0];
				} else {
					cumulatives[ctr] = values[ctr] + cumulatives[ctr-1];
				}
			}
		}
		if (values != null && values.length > 0) {
			mean /= values.length;
		}
		updateHighestAndLongest();
	}	

	/**
	 * Paint implementation.
	 */
	public void doPaint(Graphics2D g2d, int sizeWidth, int sizeHeight) {
		int width = sizeWidth - (insetsLeft + insetsRight);
		int height = sizeHeight - (insetsTop + insetsBot);
		Stroke oldStroke = g2d.getStroke();

		g2d.setFont(font);
		g2d.setColor(Color.GRAY);
		// Fills whatever clip the graphics object has, so callers must set a clip first.
		// captureImage sets it to the full image for this reason.
		g2d.fill(g2d.getClip());
		g2d.setColor(Color.WHITE);
		g2d.drawLine(insetsLeft, height + insetsTop, width + insetsLeft, height + insetsTop);
		g2d.drawLine(insetsLeft, insetsTop, insetsLeft, height + insetsTop);
		g2d.setColor(Color.LIGHT_GRAY);
		g2d.setStroke(stroke);
		// The vertical line follows the volume's current timepoint, but it is drawn only while a
		// point is selected.
		if (currentIndex != -1) {
			g2d.drawLine(
					(int)(insetsLeft + width * ((double)volume.getCurrentTimepoint() / ((double)longest - 1))), insetsTop,
					(int)(insetsLeft + width * ((double)volume.getCurrentTimepoint() / ((double)longest - 1))), height + insetsTop);				
		}
		g2d.setStroke(oldStroke);
		g2d.setColor(Color.WHITE);
		double[] drawValues = null;
		if (isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}
		if ((drawValues != null && drawValues.length > 0) || keepValues.size() > 0) {
			for (int ctr = 0; ctr < 5; ctr++) {
				// Labels are 1-based indices at 0, 25, 50, 75 and 100 percent of the axis. With
				// longest 9 they read 1, 3, 5, 7, 9. Below 5 points they stay fractional, so
				// longest 3 gives 1, 1.5, 2, 2.5, 3.
				double temp = (longest - 1) * (0.25 * ctr) + 1;
				if (longest >= 5) {
					temp = (int)temp;
				}
				String string = formatter.format(temp);
				TextLayout textLayout = new TextLayout(string, font, g2d.getFontRenderContext());
				int textLayoutWidth = (int)textLayout.getBounds().getWidth();

				int startX = (int)(width * (0.25 * ctr)) + insetsLeft;
				g2d.drawLine(startX, height + insetsTop, startX, height + insetsTop + 2);
				g2d.drawString(string, startX - textLayoutWidth / 2, height + insetsBot);
			}
			for (int ctr = 0; ctr < 5; ctr++) {
				// Labels run from highest at the top (4 - ctr = 4) down to lowest at the bottom.
				String string = "" + formatterLarge.format(((highest - lowest) * (0.25 * (4 - ctr))) + lowest);
				TextLayout textLayout = new TextLayout(string, font, g2d.getFontRenderContext());
				int textLayoutWidth = (int)textLayout.getBounds().getWidth();
				// The tick is drawn at startY - 5 and the text baseline 5 pixels lower, so the
				// text sits roughly level with its tick.
				int startY = (int)(height * (0.25 * ctr)) + insetsTop + 5;
				g2d.drawLine(insetsLeft - 2, startY - 5, insetsLeft, startY - 5);
				g2d.drawString(string, insetsBot - textLayoutWidth / 2, startY);
			}
			g2d.setStroke(stroke);
			g2d.setColor(Color.DARK_GRAY);
			Enumeration<double[]> en = keepValues.elements();
			while (en.hasMoreElements()) {
				double[] someValues = en.nextElement();
				// Kept series are drawn first in dark gray, so the current series, drawn later in
				// white, stays on top. The entry identical to the drawn array is skipped so it is
				// not drawn twice.
				if (someValues != drawValues) {
					g2d.draw(getLineGraph(someValues));
				}
			}
			// While updating, the message replaces the current line, marker and mean.
			if (updating) {
				g2d.setFont(mediumFont);
				TextLayout textLayout = new TextLayout(UPDATING, mediumFont, g2d.getFontRenderContext());
				int textLayoutWidth = (int)textLayout.getBounds().getWidth();
				int textLayoutHeight = (int)textLayout.getBounds().getHeight();
				g2d.drawString(UPDATING, width / 2 - textLayoutWidth / 2 + insetsLeft, height / 2 - textLayoutHeight / 2);
			} else {
				if (drawValues != null && drawValues.length > 0) {
					g2d.setColor(Color.WHITE);			
					g2d.draw(getLineGraph(drawValues));
					if (currentIndex != -1) {
						g2d.setColor(DATA_COLOR);
						marker.setFrame(
								(int)(insetsLeft + width * ((double)currentIndex / ((double)longest - 1))) - 2,
								(int)(height + insetsTop - height * ((drawValues[currentIndex] - lowest) / (highest - lowest))) - 2,
								5, 5);
						g2d.draw(marker);
						g2d.setFont(largeFont);
						String valueText = formatterLarge.format(drawValues[currentIndex]);
						TextLayout textLayout = new TextLayout(valueText, largeFont, g2d.getFontRenderContext());
						int textLayoutWidth = (int)textLayout.getBounds().getWidth();
						int textLayoutHeight = (int)textLayout.getBounds().getHeight();
						g2d.drawString(valueText, width / 2 - textLayoutWidth / 2 + insetsLeft, height / 2 + textLayoutHeight / 2);
						g2d.setFont(mediumFont);

						String pointText = null;
						if (viewer.getToolBox().isWorldMode()) {
							pointText = "(Time = " + formatter.format(volume.getRealTimeOffset(currentIndex)) + trUnits + ")";
						} else {
							pointText = " (Index = " + (currentIndex + 1) + ")";
						}

						// Label for the selected point below the value
						textLayout = new TextLayout(pointText, mediumFont, g2d.getFontRenderContext());
						textLayoutWidth = (int)textLayout.getBounds().getWidth();
						int textLayoutHeight2 = (int)textLayout.getBounds().getHeight();

						g2d.drawString(pointText, width / 2 - textLayoutWidth / 2 + insetsLeft,
								height / 2 + textLayoutHeight / 2 + textLayoutHeight2 / 2 + 10);
					} else if (mouseIsInside) {
						// Overlay a transparent rectangle on the y-axis (but only when not over a point).
						g2d.setStroke(strokeDash);
						if (yAxisSelected) {
							g2d.setColor(yAxisColorSelected);
						} else {
							g2d.setColor(yAxisColor);
						}
						g2d.drawRect(4, 4, insetsLeft - 8, height + insetsBot - 8);
					}
				}
				
				if (isDataMode && currentIndex != -1) {
					g2d.setFont(font);
					g2d.setStroke(oldStroke);
					String meanString = "" + formatterLarge.format(mean);
					// Same inverted scale as the line graph. It is drawn only in data mode,
					// because mean is computed from the raw values and does not apply to
					// derivatives or cumulatives.
					int startY = (int)(((highest - mean) / (highest - lowest))  * height + insetsTop + 5);
					g2d.setColor(Color.BLACK);
					g2d.drawLine(insetsLeft - 2, startY - 5, insetsLeft, startY - 5);
					g2d.drawString(meanString, insetsLeft + 4, startY);
				}
			}
		} else {
			g2d.setColor(Color.LIGHT_GRAY);
			g2d.setFont(mediumFont2);
			String valueText = "Select a point, line, or mask to begin.";
			TextLayout textLayout = new TextLayout(valueText, mediumFont, g2d.getFontRenderContext());
			int textLayoutWidth = (int)textLayout.getBounds().getWidth();
			int textLayoutHeight = (int)textLayout.getBounds().getHeight();
			g2d.drawString(valueText, width / 2 - textLayoutWidth / 2 + insetsLeft, height / 2 + textLayoutHeight / 2 + 10);		
		}
	}

	/** 
	 * Selects the next point in the graph.
	 */
	public void incrementSelectedPoint() {
		double[] drawValues = null;
		if (isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}
		if (drawValues != null && drawValues.length > 0) {
			currentIndex++;
			// Stepping past the last point clears the selection (-1). The next step starts again
			// at 0.
			if (currentIndex < 0 || currentIndex >= drawValues.length) {
				currentIndex = -1;
			}
			if (currentIndex != -1) {
				viewer.setCurrentTimepoint(currentIndex, null);
			}
			repaint();
		}
	}

	/** 
	 * Selects the previous point in the graph.
	 */
	public void decrementSelectedPoint() {
		double[] drawValues = null;
		if (isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}
		if (drawValues != null && drawValues.length > 0) {
			currentIndex--;
			if (currentIndex < 0 || currentIndex >= drawValues.length) {
				// Stepping back from 0 or from -1 jumps to the last point, so this method never
				// leaves the selection empty.
				currentIndex = drawValues.length - 1;
			}
			if (currentIndex != -1) {
				viewer.setCurrentTimepoint(currentIndex, null);
			}
			repaint();
		}
	}

	/**
	 * Sets the pressed state from outside this component.
	 */
	public void setIsPressedState(boolean pressed) {
		// Takes effect only with a selected ROI and more than one timepoint. Pressing with no
		// point selected selects the first one.
		if (currentROI != null && volume.getNumTimepoints() > 1) {
			this.isPressed = pressed;
			if (isPressed) {
				if (currentIndex == -1) {
					currentIndex = 0;
				}
				viewer.setCurrentTimepoint(currentIndex, null);
			}
		}
		repaint();
	}

	/**
	 * Updates the point in the graph based on the current position of the mouse.
	 */
	public boolean updateSelectedPoint(Point aPoint) {
		double[] drawValues = null;
		if (isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}
		int oldCurrentIndex = currentIndex;
		int width = (int)(getSize().getWidth() - (insetsLeft + insetsRight));
		// Maps the mouse x to the nearest sample index by rounding: with a width of 400 and
		// longest 5, x = insetsLeft + 150 gives 150 / 400 * 4 + 0.5 = 2.0, so index 2. The int
		// cast truncates toward zero, so up to half a step left of the axis still selects index 0.
		currentIndex = (int)((aPoint.x - insetsLeft) / (double)width * ((double)longest - 1) + 0.5);
		if (drawValues != null && drawValues.length > 0 && (currentIndex < 0 || currentIndex >= drawValues.length)) {
			currentIndex = -1;
		}
		// Reports whether the selection changed, so mouse handlers can skip a repaint when it did
		// not.
		return oldCurrentIndex != currentIndex;
	}

	public void mousePressed(MouseEvent me) {
		double[] drawValues = null;
		if (isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}
		if (drawValues != null && drawValues.length > 0) {
			updateSelectedPoint(me.getPoint());
			isPressed = true;
			if (currentIndex != -1) {
				viewer.setCurrentTimepoint(currentIndex, null);
			} else if (me.getClickCount() == 2) {
				// Double-click y-axis for editing.
				yAxisSelected = true;
				repaint();
				AxisPanel dialogPanel = new AxisPanel();
				JOptionPaneFocusable jopf = new JOptionPaneFocusable(
						dialog, dialogPanel, "Set Y-Axis", JOptionPane.DEFAULT_OPTION);
				int selection = jopf.show();
				if (selection == JOptionPane.OK_OPTION) {
					lowest = dialogPanel.getMin();
					highest = dialogPanel.getMax();
				}
				mouseIsInside = false;
				yAxisSelected = false;
			}
			repaint();
		}
	}

	public void mouseDragged(MouseEvent me) {
		double[] drawValues = null;
		if (isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}
		if (drawValues != null && drawValues.length > 0) {
			if (updateSelectedPoint(me.getPoint())) {
				if (currentIndex != -1) {
					viewer.setCurrentTimepoint(currentIndex, null);
				}
				repaint();
			}
		}
	}

	public void mouseMoved(MouseEvent me) {
		double[] drawValues = null;
		mouseIsInside = true;
		if (isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}
		if (drawValues != null && drawValues.length > 0) {
			if (updateSelectedPoint(me.getPoint())) {
				repaint();
			}
		}
	}

	public void mouseReleased(MouseEvent me) {
		isPressed = false;
		repaint();
	}

	public void mouseExited(MouseEvent me) {
		// Clearing the selection hides the marker and the value readout until the mouse moves back
		// over the graph.
		currentIndex = -1;
		mouseIsInside = false;
		repaint();
	}

	public void mouseEntered(MouseEvent me) {
		double[] drawValues = null;
		mouseIsInside = true;
		if (isDataMode) {
			drawValues = values;
		} else if (isDerivativesMode) {
			drawValues = derivatives;
		} else if (isCumulativesMode) {
			drawValues = cumulatives;
		}
		if (drawValues != null && drawValues.length > 0) {
			if (updateSelectedPoint(me.getPoint())) {
				if (isPressed && currentIndex != -1) {
				}
			}
			repaint();
		}
	}

	public void mouseClicked(MouseEvent me) {}

	/**
	 * Checks with the parent ViewerFrame for current state of isWorldMode
	 * @return the current state of isWorldMode
	 */
	public boolean isWorldMode() {
		return viewer.getToolBox().isWorldMode();
	}

	/**
	 * Checks with the parent ViewerFrame for current state of isIndexTransformMode
	 * @return isIndexTransformMode
	 */
	public boolean isIndexTransformMode() {
		return viewer.isIndexTransformMode();
	}

	/**
	 * Checks with the parent ViewerFrame for current state of isWorldTransformMode
	 * @return the current state of isWorldTransformMode
	 */
	public boolean isWorldTransformMode() {
		return viewer.isWorldTransformMode();
	}

	/**
	 * Returns the current volume's origin.
	 */
	public Coordinate getWorldOrigin() {
		return viewer.getOrigin();
	}

	/**
	 * Uses the parent ViewerFrame's convertIndexToWorldCoordinate method
	 * to convert the coordinate.
	 */
	public void convertIndexToWorldCoordinate(Coordinate coor) {
		viewer.convertIndexToWorldCoordinate(coor);
	}

	/**
	 * Returns the current volume as checked by the parent ViewerFrame.
	 */
	public Volume getVolume() {
		return viewer.getVolume();
	}

	/**
	 * Sets the Timeseries as in data mode, meaning redraw the timeseries.
	 */
	public void setAsDataMode() {
		isDataMode = true;
		isDerivativesMode = false;
		isCumulativesMode = false;
		// Changing the mode discards every kept series before recomputing.
		clear();
		updateTimeseries();
	}

	/**
	 * Sets the Timeseries as in derivatives mode.
	 */
	public void setAsDerivativesMode() {
		isDataMode = false;
		isDerivativesMode = true;
		isCumulativesMode = false;
		clear();
		updateTimeseries();
	}

	/**
	 * Sets the Timeseries as in cumulatives mode.
	 */
	public void setAsCumulativesMode() {
		isDataMode = false;
		isDerivativesMode = false;
		isCumulativesMode = true;
		clear();
		updateTimeseries();
	}

	/**
	 * Mode set as mean.
	 */
	public void setAsMean() {
		isMean = true;
		isMin = false;
		isMax = false;
		isSum = false;
		isStdev = false;
		if (currentROI != null) {
			// Reuses the stats already fetched for the ROI. Only the selected statistic and the
			// arrays derived from it are recomputed.
			clear();
			updateStats();
			repaint();
		}
	}

	/**
	 * Mode set as min.
	 */
	public void setAsMin() {
		isMean = false;
		isMin = true;
		isMax = false;
		isSum = false;
		isStdev = false;
		if (currentROI != null) {
			clear();
			updateStats();
			repaint();
		}
	}

	/**
	 * Mode set as max.
	 */
	public void setAsMax() {
		isMean = false;
		isMin = false;
		isMax = true;
		isSum = false;
		isStdev = false;
		if (currentROI != null) {
			clear();
			updateStats();
			repaint();
		}
	}

	/**
	 * Mode set as sum.
	 */
	public void setAsSum() {
		isMean = false;
		isMin = false;
		isMax = false;
		isSum = true;
		isStdev = false;
		if (currentROI != null) {
			clear();
			updateStats();
			repaint();
		}
	}

	/**
	 * Mode set as stdev.
	 */
	public void setAsStdev() {
		isMean = false;
		isMin = false;
		isMax = false;
		isSum = false;
		isStdev = true;
		if (currentROI != null) {
			clear();
			updateStats();
			repaint();
		}
	}

	/**
	 * Returns the unit string.
	 */
	public String getTrUnits() {
		return trUnits;
	}

	/**
	 * Dialog-like JPanel for inputting the axis settings.
	 */
	class AxisPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private JTextField minText;
		private JTextField maxText;

		public AxisPanel() {
			JLabel minLabel = new JLabel("Min ");
			minLabel.setFont(CrosssectionDialog.FONT);
			minText = new ListeningTextField(formatter.format(lowest), 3);
			minText.setFont(CrosssectionDialog.FONT);
			JLabel maxLabel = new JLabel("Max ");
			maxLabel.setFont(CrosssectionDialog.FONT);
			maxText = new ListeningTextField(formatter.format(highest), 3);
			maxText.setFont(CrosssectionDialog.FONT);
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			add(minLabel);
			add(minText);
			add(Box.createHorizontalStrut(8));
			add(maxLabel);
			add(maxText);
		}

		public double getMin() {
			// Falls back to the current volume's image minimum when the text does not parse as a
			// number.
			double value = viewer.getCurrentVolume().getImageMin();
			try {
				value = Double.parseDouble(minText.getText());
			} catch (Exception ex) {}
			return value;
		}

		public double getMax() {
			// Falls back to the current volume's image maximum when the text does not parse as a
			// number.
			double value = viewer.getCurrentVolume().getImageMax();
			try {
				value = Double.parseDouble(maxText.getText());
			} catch (Exception ex) {}
			return value;
		}
	}
	
	public BufferedImage captureImage() {
		BufferedImage bi = new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_INT_ARGB); 
		Graphics2D g2d = (Graphics2D)bi.getGraphics();
		// doPaint fills the current clip, so the clip must cover the whole image before painting.
		g2d.setClip(0, 0, getSize().width, getSize().height);
		doPaint(g2d, getSize().width, getSize().height);
		return bi;
	}

	public File getCaptureDir() {
		return viewer.getLoadedFile().getParentFile();
	}

	public String getCaptureName() {
		String name = viewer.getLoadedFile().getName();
		if (name.indexOf(".") != -1){
			// Cuts at the first dot, so "brain.nii.gz" becomes "brain_timeseries".
			name = name.substring(0, name.indexOf("."));
		}
		name = name + "_timeseries";
		return name;
	}
}
