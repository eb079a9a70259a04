/*
 * Draws a bar chart with one value per category inside fixed margins, and highlights the bar under
 * the mouse. updateGraph stores the values, turning NaN into 0, and stores the display type.
 * paintComponent then scales every bar against the largest value, colours each bar by its major
 * category from the manager, and records each bar's rectangle. The mouse listeners call
 * updateCurrentBin, which tests the pointer against those stored rectangles, so hovering only
 * works after a paint. For the z-score type, bars are drawn by absolute value, and a dashed line
 * marks 3.0 when the tallest bar exceeds it.
 */
package edu.garsalio.ric.plugins.mangoplugin.behavioralanalysis;

import edu.garsalio.ric.plugins.mangoplugin.behavioralanalysis.components.MangoNumberFormatter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

public class AnalysisGraph extends JPanel implements MouseMotionListener, MouseListener {

	/**
	 * Stays true unless updateGraph finds a non-zero value; while true, no hover names or hover
	 * value line are drawn.
	 */
	private boolean allZeros;
	/**
	 * Largest converted value, recomputed on every paint; it scales the bars, the axis labels and
	 * the 3.0 line.
	 */
	private double highest;
	/**
	 * currentBin is the hovered bar index, or -1 for none; currentMajorCategory follows it and
	 * colours the group name; typeIndex selects how values are converted.
	 */
	private int currentBin, currentMajorCategory, typeIndex;
	private boolean printNumBins;
	private final AnalysisManager manager;
	/**
	 * Bar rectangles from the last paint, indexed like someBins, and read by updateCurrentBin for
	 * hit-testing.
	 */
	private Rectangle2D[] binRects;
	/**
	 * Category values from the last updateGraph call; while null, no bars are drawn.
	 */
	private double[] someBins;

	private static final long serialVersionUID = 1L;

	public static final Color COLOR_SUB = new Color(255, 255, 235);
	public static final Font
			FONT = new Font("SansSerif", Font.BOLD, 10),
			FONT2 = new Font("SansSerif", Font.BOLD, 12),
			FONT_LARGE = new Font("SansSerif", Font.BOLD, 25),
			FONT_MEDIUM = new Font("SansSerif", Font.BOLD, 15);
	public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);
	/**
	 * One-pixel line with 5-pixel dashes and 5-pixel gaps, used for the 3.0 line and the hover
	 * value line.
	 */
	public static final Stroke DASHED_STROKE = new BasicStroke(
			1f,
			BasicStroke.CAP_SQUARE,
			BasicStroke.JOIN_MITER,
			10f,
			new float[]{5f, 5f},
			0f
	);
	/**
	 * Z-score threshold used here for the reference line and by AnalysisList for row shading.
	 */
	public static final double ZSCORE_3 = 3.0;
	/**
	 * Pixel margins between the panel edge and the plot area; the axis labels and the right-hand
	 * value labels are drawn inside them.
	 */
	public static final int
			INSETS_BOTTOM = 30,
			INSETS_LEFT = 50,
			INSETS_RIGHT = 50,
			INSETS_TOP = 20;

	/**
	 * Constructor for a new graph
	 */
	protected AnalysisGraph(AnalysisManager manager, int typeIndex) {
		super();

		this.manager = manager;
		this.typeIndex = typeIndex;
		// No bar is hovered and nothing counts as non-zero until data arrives, so no labels appear
		// before the first update.
		this.currentBin = -1;
		this.allZeros = true;

		this.addMouseMotionListener(this);
		this.addMouseListener(this);

		this.setPreferredSize(manager.getStartSize());

		// Minimum and maximum are pinned to the manager's start size, which keeps layouts from
		// resizing the chart.
		this.setMinimumSize(getPreferredSize());
		this.setMaximumSize(getPreferredSize());
	}

	public void mouseClicked(MouseEvent me) {
	}

	public void mouseDragged(MouseEvent me) {
		updateCurrentBin(me.getPoint());
	}

	public void mouseEntered(MouseEvent me) {
		updateCurrentBin(me.getPoint());
	}

	/**
	 * Clearing the hover and repainting removes the highlight and its labels.
	 */
	public void mouseExited(MouseEvent me) {
		currentBin = -1;
		repaint();
	}

	public void mouseMoved(MouseEvent me) {
		updateCurrentBin(me.getPoint());
	}

	public void mousePressed(MouseEvent me) {
	}

	public void mouseReleased(MouseEvent me) {
	}

	public void paintComponent(Graphics g) {
		doPaint((Graphics2D) g, getSize().width, getSize().height);
	}

	/**
	 * data must hold at least manager.getNumCategories() entries; both arrays are replaced with
	 * that size, and binRects stays all null until the next paint.
	 */
	protected void updateGraph(double[] data, int typeIndex) {
		allZeros = true;
		this.typeIndex = typeIndex;

		this.binRects = new Rectangle2D.Double[manager.getNumCategories()];
		this.someBins = new double[manager.getNumCategories()];

		for (int ctr = 0; ctr < manager.getNumCategories(); ctr++) {
			double value = data[ctr];
			if (Double.isNaN(value)) {
				someBins[ctr] = 0;
			} else {
				someBins[ctr] = value;
			}
			// NaN counts as zero here, so data made only of zeros and NaNs leaves allZeros true.
			if (someBins[ctr] != 0) {
				allZeros = false;
			}
		}

		repaint();
	}

	/**
	 * For z-scores the bar height uses the magnitude, so -2.5 and 2.5 give equal bars; other types
	 * pass through unchanged.
	 */
	private double convertValue(double val) {
		if (typeIndex == AnalysisManager.TYPE_ZSCORE) {
			return Math.abs(val);
		} else {
			return val;
		}
	}

	private void doPaint(Graphics2D g2d, int sizeWidth, int sizeHeight) {
		int
				ctr,
				width = sizeWidth - INSETS_LEFT - INSETS_RIGHT,
				height = sizeHeight - INSETS_TOP - INSETS_BOTTOM;
		// Plot width is split evenly, e.g. a 600-pixel panel leaves width 500, and 10 categories
		// give 50-pixel bars.
		double binWidth = (double) width / manager.getNumCategories();
		AffineTransform originalTrans = g2d.getTransform();
		Stroke originalStroke = g2d.getStroke();

		g2d.setFont(FONT);

		//paint background
		g2d.setColor(Color.GRAY);
		g2d.fill(g2d.getClip());

		if (someBins != null) {
			// The tallest converted value fills the full plot height and every other bar is a
			// fraction of it.
			highest = convertValue(someBins[0]);
			for (ctr = 1; ctr < someBins.length; ctr++) {
				double value = convertValue(someBins[ctr]);
				if (value > highest) {
					highest = value;
				}
			}
			for (ctr = 0; ctr < manager.getNumCategories(); ctr++) {
				// The transform is reset on each pass to the one in place when painting began.
				g2d.setTransform(originalTrans);

				double value = convertValue(someBins[ctr]);

				// Example: height 250, value 3 and highest 6 give a 125-pixel bar; if highest is
				// 0, 0/0 is NaN and the int cast yields 0.
				int barHeight = (int) (height * (value / highest));

				// The bar rises from the baseline at height + INSETS_TOP, and the extra pixel
				// keeps a zero bar visible as a one-pixel line.
				binRects[ctr] = new Rectangle2D.Double(
						(double) ctr * binWidth + INSETS_LEFT,
						height - barHeight + INSETS_TOP,
						binWidth,
						barHeight + 1
				);

				if (ctr == currentBin) {
					g2d.setColor(COLOR_SUB);
				} else {
					g2d.setColor(manager.getColor(manager.findMajorCategory(ctr)));
				}

				// negative values are drawn translucent
				if (someBins[ctr] < 0) {
					Color color = g2d.getColor();
					// An alpha of 64 out of 255 keeps the hue, and the test uses the raw value, so
					// negative z-scores drawn at their absolute height still look faded.
					Color colorNew = new Color(color.getRed(), color.getGreen(), color.getBlue(), 64);
					g2d.setColor(colorNew);
				}

				g2d.fill(binRects[ctr]);
			}
		}

		g2d.setColor(Color.WHITE);
		g2d.drawLine(INSETS_LEFT, height + INSETS_TOP, width + INSETS_LEFT, height + INSETS_TOP);
		g2d.drawLine(INSETS_LEFT, INSETS_TOP, INSETS_LEFT, height + INSETS_TOP);

		// Five tick labels step from highest down to 0 in quarters, e.g. highest 8 gives 8, 6, 4,
		// 2, 0 from top to bottom.
		for (ctr = 0; ctr < 5; ctr++) {
			String string = FORMATTER.format(highest * (0.25 * (4 - ctr)));
			TextLayout textLayout = new TextLayout(string, FONT, g2d.getFontRenderContext());
			int textLayoutWidth = (int) textLayout.getBounds().getWidth();
			// The tick is drawn at startY - 5, so each label's baseline sits 5 pixels below its
			// tick; the label is centred on x = INSETS_LEFT - 25.
			int startY = (int) (height * (0.25 * ctr)) + INSETS_TOP + 5;
			g2d.drawLine(INSETS_LEFT - 2, startY - 5, INSETS_LEFT, startY - 5);
			g2d.drawString(string, INSETS_LEFT - 25 - textLayoutWidth / 2, startY);
		}

		if (printNumBins) {
			String numBinsText = "Number of categories = " + manager.getNumCategories();
			TextLayout textLayout = new TextLayout(numBinsText, FONT2, g2d.getFontRenderContext());
			int
					textLayoutWidth = (int) textLayout.getBounds().getWidth(),
					textLayoutHeight = (int) textLayout.getBounds().getHeight();
			g2d.setFont(FONT2);
			// The caption is centred horizontally under the x axis, in the bottom margin.
			g2d.drawString(numBinsText,
					INSETS_LEFT + width / 2 - textLayoutWidth / 2,
					height + INSETS_TOP + (15 + textLayoutHeight / 2)
			);
		}

		if (someBins != null && !allZeros) {
			if (currentBin != -1) {
				TextLayout textLayout;

				// names[1] is drawn as the large centred title, and names[0], when not blank, goes
				// on a smaller line below it in the major category colour.
				String[] names = manager.getCategoryNames(currentBin);

				g2d.setColor(COLOR_SUB);

				//paint category name
				g2d.setFont(FONT_LARGE);
				g2d.setTransform(originalTrans);
				String binText = names[1];
				textLayout = new TextLayout(binText.substring(0, binText.length() - 2) + "hq", FONT_LARGE, g2d.getFontRenderContext());
				double textLayoutWidth = (int) textLayout.getBounds().getWidth();
				double textLayoutHeight = (int) textLayout.getBounds().getHeight();
				g2d.drawString(binText,
						Math.round(width / 2.0 - textLayoutWidth / 2.0 + INSETS_LEFT),
						Math.round(height / 2.0 - textLayoutHeight / 2.0)
				);
				g2d.setColor(manager.getColor(currentMajorCategory));

				//paint group name
				g2d.setFont(FONT_MEDIUM);
				String rangeText = names[0];
				if (StringUtils.isNotBlank(rangeText)) {
					textLayout = new TextLayout(rangeText.substring(0, rangeText.length() - 2) + "hq", FONT_MEDIUM, g2d.getFontRenderContext());
					textLayoutWidth = (int) textLayout.getBounds().getWidth();

					int textLayoutHeight2 = (int) textLayout.getBounds().getHeight();
					g2d.drawString(rangeText,
							Math.round(width / 2.0 - textLayoutWidth / 2.0 + INSETS_LEFT),
							Math.round(height / 2.0 - textLayoutHeight / 2.0 + textLayoutHeight2 / 2.0 + 15)
					);
				}
			}
		}

		// The line appears only when some bar is taller than 3, which keeps it inside the plot,
		// e.g. height 250 and highest 6 put it 125 pixels above the baseline.
		if (typeIndex == AnalysisManager.TYPE_ZSCORE && highest > ZSCORE_3) {
			int barHeight = (int) (height * (ZSCORE_3 / highest));
			int yOffset = height - barHeight + INSETS_TOP;
			g2d.setStroke(DASHED_STROKE);

			if (currentBin == -1) {
				g2d.setColor(Color.WHITE);
			} else {
				g2d.setColor(Color.LIGHT_GRAY);
			}
			g2d.drawLine(INSETS_LEFT, yOffset, width + INSETS_LEFT, yOffset);
			g2d.setStroke(originalStroke);

			// The "3.0" label is drawn only when nothing is hovered, which leaves the right margin
			// to the hover value label at the same x position.
			if (allZeros || currentBin == -1) {
				String zScore3Str = "3.0";
				TextLayout textLayout = new TextLayout(zScore3Str, FONT, g2d.getFontRenderContext());
				int textLayoutHeight = (int) textLayout.getBounds().getHeight();
				g2d.drawString(zScore3Str, INSETS_LEFT + width + INSETS_LEFT / 6, yOffset + textLayoutHeight / 2);
			}
		}

		// The hover line runs across the plot at the top of the hovered bar, and its label shows
		// the raw value, so a negative z-score keeps its sign even though its bar is drawn by
		// magnitude.
		if (!allZeros) {
			if (currentBin != -1) {
				double value = convertValue(someBins[currentBin]);

				int barHeight = (int) (height * (value / highest));

				g2d.setFont(FONT);
				g2d.setColor(COLOR_SUB);

				int yOffset = height - barHeight + INSETS_TOP;
				g2d.setStroke(DASHED_STROKE);
				g2d.drawLine(INSETS_LEFT - 2, yOffset, width + INSETS_LEFT + 2, yOffset);
				g2d.setStroke(originalStroke);

				String string = FORMATTER.format(someBins[currentBin]);
				TextLayout textLayout = new TextLayout(string, FONT, g2d.getFontRenderContext());
				int textLayoutHeight = (int) textLayout.getBounds().getHeight();
				int startY = yOffset;
				g2d.drawString(string, INSETS_LEFT + width + INSETS_LEFT / 6, startY + textLayoutHeight / 2);
			}
		}
	}

	private void updateCurrentBin(Point point) {
		int old = currentBin;
		currentBin = -1;
		currentMajorCategory = -1;

		// Pointer positions outside the plot margins are ignored, as is everything before the
		// first paint has created binRects.
		if (point.x > INSETS_LEFT
				&& point.x < this.getBounds().width - INSETS_RIGHT
				&& point.y > INSETS_TOP
				&& point.y < this.getBounds().height - INSETS_TOP
				&& binRects != null) {

			for (int ctr = 0; ctr < binRects.length; ctr++) {
				if (binRects[ctr] != null) {
					// a point above a bar also selects it
					int outcode = binRects[ctr].outcode(point);
					// OUT_TOP alone means the point lies within the bar's horizontal span and
					// above it, so the whole column above each bar can be hovered.
					if (binRects[ctr].contains(point) || outcode == Rectangle2D.OUT_TOP) {
						currentBin = ctr;
					}
				}
			}
		}

		// The major category is looked up once here and read by doPaint for the group name colour.
		if (currentBin != -1) {
			currentMajorCategory = manager.findMajorCategory(currentBin);
		}

		// A repaint happens only when the hovered bar changes, not on every mouse move.
		if (old != currentBin) {
			repaint();
		}
	}

	public boolean isPrintNumBins() {
		return printNumBins;
	}

	/**
	 * The new setting takes effect on the next repaint; no repaint is triggered here.
	 */
	public void setPrintNumBins(boolean printNumBins) {
		this.printNumBins = printNumBins;
	}

}
