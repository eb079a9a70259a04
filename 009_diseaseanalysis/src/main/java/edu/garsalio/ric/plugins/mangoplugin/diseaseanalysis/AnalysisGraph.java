/*
 * Draws a bar chart with one value per category on a Swing panel and highlights the bar under the
 * mouse. updateGraph copies the data into someBins, storing NaN as 0, and repaints. Each paint
 * rescales the bars to the largest plotted value and rebuilds binRects, which the mouse handlers
 * then hit-test to set currentBin. The manager supplies the category count, bar colours, names and
 * start size. typeIndex switches on z-score mode, where bars show magnitudes and a dashed line
 * marks 3.0. Hovering does nothing until data has been set and painted at least once.
 */
package edu.garsalio.ric.plugins.mangoplugin.diseaseanalysis;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;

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
	 * True when every stored value is 0, with NaN counted as 0; the hover caption and the
	 * selected-value line are then suppressed.
	 */
	private boolean allZeros;
	/**
	 * Largest plotted value, recomputed on each paint and reused for the axis labels and the 3.0
	 * line; stays 0 until data first arrives.
	 */
	private double highest;
	/**
	 * Index of the hovered bar, or -1 when no bar is hovered.
	 */
	private int currentBin;
	private int currentMajorCategory;
	private int typeIndex;
	private boolean printNumBins;
	
	private final AnalysisManager manager;
	
	/**
	 * Bar rectangles from the last paint, one per category, hit-tested by updateCurrentBin.
	 */
	private Rectangle2D[] binRects;
	private double[] someBins;

	private static final long serialVersionUID = 1L;
	
	public static final Color COLOR_SUB = new Color(255, 255, 235);
	
	public static final Font FONT = new Font(Font.SANS_SERIF, Font.BOLD, 10);
	public static final Font FONT2 = new Font(Font.SANS_SERIF, Font.BOLD, 12);
	public static final Font FONT_LARGE = new Font(Font.SANS_SERIF, Font.BOLD, 20);
	public static final Font FONT_MEDIUM = new Font(Font.SANS_SERIF, Font.BOLD, 18);
	
	public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);
	
	public static final Stroke DASHED_STROKE = new BasicStroke(1, BasicStroke.CAP_SQUARE,
			BasicStroke.JOIN_MITER, 10, new float[] {5, 5}, 0);
	
	public static final double ZSCORE_3 = 3d;
	
	public static final int INSETS_BOTTOM = 30;
	public static final int INSETS_LEFT = 50;
	public static final int INSETS_RIGHT = 50;
	public static final int INSETS_TOP = 20;
	
	/**
	 * Fixes the preferred, minimum and maximum size to the manager's start size, so layouts cannot
	 * resize the panel.
	 */
	protected AnalysisGraph(AnalysisManager manager, int typeIndex) {
		this.manager = manager;
		this.typeIndex = typeIndex;
		
		currentBin = -1;
		allZeros = true;
		
		addMouseMotionListener(this);
		addMouseListener(this);

		setPreferredSize(manager.getStartSize());
		setMinimumSize(getPreferredSize());
		setMaximumSize(getPreferredSize());
	}

	@Override
	public void mouseClicked(MouseEvent me) {
	}

	@Override
	public void mouseDragged(MouseEvent me) {
		updateCurrentBin(me.getPoint());
	}

	@Override
	public void mouseEntered(MouseEvent me) {
		updateCurrentBin(me.getPoint());
	}

	/**
	 * Clears the highlight when the pointer leaves the panel.
	 */
	@Override
	public void mouseExited(MouseEvent me) {
		currentBin = -1;
		repaint();
	}

	@Override
	public void mouseMoved(MouseEvent me) {
		updateCurrentBin(me.getPoint());
	}

	@Override
	public void mousePressed(MouseEvent me) {
	}

	@Override
	public void mouseReleased(MouseEvent me) {
	}

	@Override
	public void paintComponent(Graphics g) {
		doPaint((Graphics2D) g, getSize().width, getSize().height);
	}

	/**
	 * data must have at least getNumCategories() entries. binRects is reallocated empty here and
	 * is only filled during the next paint, so a hover in between finds null entries, which
	 * updateCurrentBin skips.
	 */
	protected void updateGraph(double[] data, int typeIndex) {
		allZeros = true;
		this.typeIndex = typeIndex;

		binRects = new Rectangle2D.Double[manager.getNumCategories()];
		someBins = new double[manager.getNumCategories()];
		for (int ctr = 0; ctr < manager.getNumCategories(); ctr++) {
			double value = data[ctr];
			if (Double.isNaN(value)) {
				someBins[ctr] = 0d;
			} else {
				someBins[ctr] = value;
			}
			if (someBins[ctr] != 0d) {
				allZeros = false;
			}
		}

		repaint();
	}

	/**
	 * In z-score mode bars use the magnitude, so -4 and 4 give equal heights; the sign still
	 * decides the translucency in doPaint.
	 */
	private double convertValue(double val) {
		if (typeIndex == AnalysisManager.TYPE_ZSCORE) {
			return Math.abs(val);
		}
		return val;
	}
	
	@SuppressWarnings("unused")
	private void doPaint(Graphics2D g2d, int sizeWidth, int sizeHeight) {
		// Plot area inside the insets; for example, a 600 by 250 panel gives 500 by 200.
		final int width = sizeWidth - INSETS_LEFT - INSETS_RIGHT;
		final int height = sizeHeight - INSETS_TOP - INSETS_BOTTOM;
		
		// With 500 px and 10 categories each bar is 50 px wide, so bar 3 starts at x = 50 + 150 =
		// 200.
		double binWidth = (double) width / manager.getNumCategories();

		AffineTransform originalTrans = g2d.getTransform();
		Stroke originalStroke = g2d.getStroke();
		
		g2d.setFont(FONT);
		g2d.setColor(Color.GRAY);
		g2d.fill(g2d.getClip());

		if (someBins != null) {

			// Seeded from the first bin rather than 0, so highest is negative if every plotted
			// value is negative.
			highest = convertValue(someBins[0]);
			for (int ctr = 1; ctr < someBins.length; ctr++) {
				if (convertValue(someBins[ctr]) > highest) {
					highest = convertValue(someBins[ctr]);
				}
			}

			for (int ctr = 0; ctr < manager.getNumCategories(); ctr++) {
				g2d.setTransform(originalTrans);
				// Heights are relative to highest. When highest is 0 the ratio is NaN and the int
				// cast gives 0, leaving 1-pixel bars. Example: height 200, value 5 and highest 20
				// give 50, with the top at 200 - 50 + 20 = 170.
				int barHeight = (int) (height * (convertValue(someBins[ctr]) / highest));
				binRects[ctr] = new Rectangle2D.Double(
						INSETS_LEFT + ctr * binWidth, 
						height - barHeight + INSETS_TOP, 
						binWidth, barHeight + 1);
				if (ctr == currentBin) {
					g2d.setColor(COLOR_SUB);
				} else {
					g2d.setColor(manager.getColor(manager.findMajorCategory(ctr)));
				}
				// Negative stored values are drawn in their bar colour with alpha 64.
				if (someBins[ctr] < 0d) {
					Color color = g2d.getColor();
					Color colorNew = new Color(color.getRed(), 
							color.getGreen(), color.getBlue(), 64);
					g2d.setColor(colorNew);
				}
				g2d.fill(binRects[ctr]);
			}
		}

		TextLayout tl;
		g2d.setColor(Color.WHITE);
		
		// Draw counts scale
		g2d.drawLine(INSETS_LEFT, height + INSETS_TOP, width + INSETS_LEFT, height + INSETS_TOP);
		g2d.drawLine(INSETS_LEFT, INSETS_TOP, INSETS_LEFT, height + INSETS_TOP);
		// Five labels run from highest down to 0 in quarter steps. Each label is centred on x =
		// 25, the middle of the left inset, with its baseline 5 px below its tick.
		for (int ctr = 0; ctr < 5; ctr++) {
			String string = FORMATTER.format(highest * (0.25*(4 - ctr)));
			tl = new TextLayout(string, FONT, g2d.getFontRenderContext());
			int textLayoutWidth = (int) tl.getBounds().getWidth();
			int startY = (int) (height * (0.25 * ctr)) + INSETS_TOP + 5;
			g2d.drawLine(INSETS_LEFT - 2, startY - 5, INSETS_LEFT, startY - 5);
			g2d.drawString(string, 25 - textLayoutWidth /2 , startY);
		}

		if (printNumBins) {
			String str = "Number of categories = " + manager.getNumCategories();
			tl = new TextLayout(str, FONT2, g2d.getFontRenderContext());
			int textLayoutWidth = (int) tl.getBounds().getWidth();
			int textLayoutHeight = (int) tl.getBounds().getHeight();
			g2d.setFont(FONT2);
			g2d.drawString(str, 
					INSETS_LEFT + width / 2 - textLayoutWidth / 2, 
					height + INSETS_TOP + (15 + textLayoutHeight / 2));
		}
		
		// Hover caption: the second name is drawn large in the centre, and the first name is drawn
		// below it in a colour chosen by its F or G prefix.
		if ((someBins != null) && (allZeros == false) && (currentBin != -1)) {
			String[] names = manager.getCategoryNames(currentBin);
			g2d.setColor(COLOR_SUB);
			g2d.setFont(FONT_LARGE);
			g2d.setTransform(originalTrans);
			String binText = names[1];
			// The width is measured on the text with its last two characters replaced by "hq", but
			// the original text is drawn, so the name needs at least two characters.
			tl = new TextLayout(binText.substring(0, binText.length()-2) 
					+ "hq", FONT_LARGE, g2d.getFontRenderContext());

			double textLayoutWidth = (int) tl.getBounds().getWidth();
			double textLayoutHeight = (int) tl.getBounds().getHeight();
			g2d.drawString(binText, 
					Math.round(width / 2d - textLayoutWidth / 2d + INSETS_LEFT), 
					Math.round(height / 2d - textLayoutHeight / 2d));

			// if icdCode starts with F or G, set color to corresponding color
			if (names[0].startsWith("F")) {
				g2d.setColor(DiseaseAnalysis.COLOR_F);
			} else if (names[0].startsWith("G")) {
				g2d.setColor(DiseaseAnalysis.COLOR_G);
			} else {
				g2d.setColor(Color.WHITE);
			}
			g2d.setFont(FONT_MEDIUM);
			String rangeText = names[0];
			// A blank first name draws nothing below the caption.
			if (StringUtils.isNotBlank(rangeText)) {
				tl = new TextLayout(rangeText.substring(0, rangeText.length()-2) 
						+ "hq", FONT_MEDIUM, 
						g2d.getFontRenderContext());
				textLayoutWidth = (int) tl.getBounds().getWidth();
				int textLayoutHeight2 = (int) tl.getBounds().getHeight();
				g2d.drawString(rangeText, 
						Math.round(width / 2d - textLayoutWidth / 2d + INSETS_LEFT), 
						Math.round(height / 2d - textLayoutHeight / 2d 
								+ textLayoutHeight2 / 2d + 15));
			}

		}

		// Z score at 3.0
		if ((typeIndex == AnalysisManager.TYPE_ZSCORE) 
				&& (highest > ZSCORE_3)) {

			// determine where 3.0 line should be
			int barHeight = (int) (height * (ZSCORE_3 / highest));

			// draw dashed line
			int yOffset = height - barHeight + INSETS_TOP;
			// Example: height 200 and highest 6 give barHeight 100 and a line at y = 120. When
			// highest is 3 or less the line is not drawn.
			g2d.setStroke(DASHED_STROKE);
			if (currentBin == -1) {
				g2d.setColor(Color.WHITE);
			} else {
				g2d.setColor(Color.LIGHT_GRAY);
			}
			g2d.drawLine(INSETS_LEFT, yOffset, width + INSETS_LEFT, yOffset);

			// Restores the solid stroke so later lines are not dashed.
			g2d.setStroke(originalStroke);

			// draw 3.0 at right
			if (allZeros || (currentBin == -1)) {
				// The "3.0" label is hidden while a bar is hovered, because the selected value is
				// printed at the same x position.
				String zScore3Str = "3.0";
				tl = new TextLayout(zScore3Str, FONT, g2d.getFontRenderContext());
				int textLayoutHeight = (int) tl.getBounds().getHeight();
				g2d.drawString(zScore3Str, width + INSETS_LEFT + 8, yOffset + textLayoutHeight / 2);
			}			
		}
		
		// Show single value corresponding to selection
		if ((allZeros == false) && (currentBin != -1)) {
			// Uses the same scaling as the bar, so the dashed line meets the hovered bar's top;
			// the printed label is the signed stored value even in z-score mode.
			int barHeight = (int) (height * (convertValue(someBins[currentBin]) 
					/ highest));
			g2d.setFont(FONT);
			g2d.setColor(COLOR_SUB);

			// draw dashed line
			int yOffset = height - barHeight + INSETS_TOP;
			g2d.setStroke(DASHED_STROKE);
			g2d.drawLine(INSETS_LEFT - 2, yOffset, width + INSETS_LEFT + 2, yOffset);
			g2d.setStroke(originalStroke);

			// print value to right of line
			String string = FORMATTER.format(someBins[currentBin]);
			tl = new TextLayout(string, FONT, g2d.getFontRenderContext());
			int textLayoutHeight = (int) tl.getBounds().getHeight();
			int startY = yOffset;
			g2d.drawString(string, width + INSETS_LEFT + 8, startY + textLayoutHeight / 2);
		}
	}

	/**
	 * The point must lie inside the insets, using the left inset on both sides and the top inset
	 * at top and bottom. A point counts for a bar if it is inside the bar or directly above it
	 * (OUT_TOP only), so anywhere in a bar's column above its base selects that bar. On a shared
	 * edge the later bar wins. The panel repaints only when the index changes.
	 */
	private void updateCurrentBin(Point point) {
		int oldBin = currentBin;
		currentBin = -1;
		currentMajorCategory = -1;
		if ((point.x > INSETS_LEFT) && (point.x < (getBounds().width - INSETS_LEFT))
				&& (point.y > INSETS_TOP) 
				&& (point.y < (getBounds().height - INSETS_TOP))
				&& (binRects != null)) {
			for (int ctr = 0; ctr < binRects.length; ctr++) {
				if (binRects[ctr] != null) {
					int outcode = binRects[ctr].outcode(point);
					if (binRects[ctr].contains(point)
							|| (outcode == Rectangle2D.OUT_TOP)) {
						currentBin = ctr;
					}
				}
			}
		}
		if (currentBin != -1){
			currentMajorCategory = manager.findMajorCategory(currentBin);
		}
		if (oldBin != currentBin) {
			repaint();
		}
	}

	public boolean isPrintNumBins() {
		return printNumBins;
	}

	/**
	 * Takes effect on the next repaint; this setter does not repaint.
	 */
	public void setPrintNumBins(boolean printNumBins) {
		this.printNumBins = printNumBins;
	}
}
