/*
 * Draws a bar chart with one value per category inside fixed margins, and tracks which bar the
 * mouse is over. updateGraph copies the data, with NaN turned into zero, and asks for a repaint.
 * Each paint rescales the bars to the largest value, rebuilds the bar rectangles, and draws the
 * axes, labels and overlays. Mouse events hit-test those rectangles to set the hovered bar, which
 * the next paint highlights with its name, its value and a dashed guide line. Bars appear only
 * after updateGraph has run, and hovering works only after at least one paint has filled the
 * rectangles.
 */
package edu.garsalio.ric.plugins.mangoplugin.paradigmanalysis;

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

/**
 * Graph portion of analysis tool.
 * 
 */

public class AnalysisGraph extends JPanel implements MouseMotionListener, MouseListener {
    // Serialization ID
    private static final long serialVersionUID = 1L;

    // Constants
    public static final Color COLOR_SUB = new Color(255, 255, 235);
    public static final Font FONT = new Font(Font.SANS_SERIF, Font.BOLD, 10);
    public static final Font FONT2 = new Font(Font.SANS_SERIF, Font.BOLD, 12);
    public static final Font FONT_LARGE = new Font(Font.SANS_SERIF, Font.BOLD, 25);
    public static final Font FONT_MEDIUM = new Font(Font.SANS_SERIF, Font.BOLD, 15);
    public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);
    public static final Stroke DASHED_STROKE = new BasicStroke(1, BasicStroke.CAP_SQUARE,
            BasicStroke.JOIN_MITER, 10f, new float[] { 5f, 5f }, 0f);
    /**
     * Z-score threshold shared with AnalysisList, which greys out rows below it; a dashed line
     * marks it when the tallest bar exceeds it.
     */
    public static final double ZSCORE_3 = 3.3;
    public static final int INSETS_BOTTOM = 30;
    public static final int INSETS_LEFT = 50;
    public static final int INSETS_RIGHT = 50;
    public static final int INSETS_TOP = 20;

    // GUI references
    private final AnalysisManager manager;

    // Flags/counters
    private boolean allZeros;
    /**
     * Largest bar magnitude, recomputed on every paint and used to scale both the bars and the
     * y-axis labels; it stays 0 until data has been painted.
     */
    private double highest;
    /**
     * Index of the hovered bar, or -1 for none, and that bar's major category; updateCurrentBin
     * sets both.
     */
    private int currentBin, currentMajorCategory;
    private int typeIndex;
    
    /**
     * When set, each paint writes a caption with the category count, centred below the baseline.
     */
    private boolean printNumBins;

    // Container arrays
    private Rectangle2D[] binRects;
    /**
     * Values as last passed to updateGraph, one per category; binRects holds the matching bar
     * shapes from the latest paint, for hit testing.
     */
    private double[] someBins;

    /**
     * Creates an empty graph.
     * @param manager GUI references
     * @param typeIndex Type of data
     */
    protected AnalysisGraph(AnalysisManager manager, int typeIndex) {
        this.manager = manager;
        this.typeIndex = typeIndex;
        
        // -1 means no bar is hovered; every hover-related drawing step checks for it.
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
        // Do nothing
    }

    @Override
    public void mouseDragged(MouseEvent me) {
        updateCurrentBin(me.getPoint());
    }

    @Override
    public void mouseEntered(MouseEvent me) {
        updateCurrentBin(me.getPoint());
    }

    @Override
    public void mouseExited(MouseEvent me) {
        // Leaving the panel clears the hover, so the name, value and guide line disappear on the
        // repaint.
        currentBin = -1;
        repaint();
    }

    @Override
    public void mouseMoved(MouseEvent me) {
        updateCurrentBin(me.getPoint());
    }

    @Override
    public void mousePressed(MouseEvent me) {
        // Do nothing
    }

    @Override
    public void mouseReleased(MouseEvent me) {
        // Do nothing
    }

    @Override
    public void paintComponent(Graphics g) {
        doPaint((Graphics2D) g, getSize().width, getSize().height);
    }

    /**
     * Update and display data in the graph.
     * @param data Data to display
     * @param typeIndex Type of data
     */
    protected void updateGraph(double[] data, int typeIndex) {
        // Reset before the scan so that data made only of zeros and NaNs leaves it true, which
        // suppresses the hover overlays.
        allZeros = true;
        this.typeIndex = typeIndex;

        // Both arrays are reallocated at the current category count; data must have at least that
        // many entries or the loop runs past its end.
        binRects = new Rectangle2D.Double[manager.getNumCategories()];
        someBins = new double[manager.getNumCategories()];

        for (int ctr = 0; ctr < manager.getNumCategories(); ctr++) {
            double value = data[ctr];
            if (Double.isNaN(value)) {
                someBins[ctr] = 0;
            } else {
                someBins[ctr] = value;
            }

            if (someBins[ctr] != 0) {
                allZeros = false;
            }
        }

        repaint();
    }
    
    private double convertValue(double val) {
        // In Z-score mode bars use magnitude, so a score of -4 draws as tall as 4; the other types
        // use the signed value.
        if (typeIndex == AnalysisManager.TYPE_ZSCORE) {
            return Math.abs(val);
        } else {
            return val;
        }
    }

    /**
     * Gets and displays the data in a graph.
     * @param g2d 2D graphics
     * @param sizeWidth Graph width
     * @param sizeHeight Graph height
     */
    private void doPaint(Graphics2D g2d, int sizeWidth, int sizeHeight) {
        // Plot area inside the margins: a 500 by 250 panel gives 400 by 200, and 8 categories then
        // make each bar 50 pixels wide.
        int width = sizeWidth - INSETS_LEFT - INSETS_RIGHT;
        int height = sizeHeight - INSETS_TOP - INSETS_BOTTOM;
        double binWidth = (double) width / manager.getNumCategories();

        AffineTransform originalTrans = g2d.getTransform();
        Stroke originalStroke = g2d.getStroke();

        g2d.setFont(FONT);
        g2d.setColor(Color.GRAY);
        // Fill the whole clip gray before drawing, so nothing from an earlier paint shows through.
        g2d.fill(g2d.getClip());

        if (someBins != null) {
            // Find the highest value
            highest = convertValue(someBins[0]);
            // Scan for the largest converted value, starting from the first bar; every bar and
            // axis label is scaled against it.
            for (int ctr = 1; ctr < someBins.length; ctr++) {
                if (convertValue(someBins[ctr]) > highest) {
                    highest = convertValue(someBins[ctr]);
                }
            }

            for (int ctr = 0; ctr < manager.getNumCategories(); ctr++) {
                g2d.setTransform(originalTrans);
                // Scale to the plot height: with height 200 and highest 10, a value of 5 gives
                // 100. If highest is 0 the ratio is NaN and the cast yields 0, so every bar is
                // flat.
                int barHeight = (int) (height * (convertValue(someBins[ctr]) / highest));

                // Keep references to bins
                binRects[ctr] = new Rectangle2D.Double(ctr * binWidth + INSETS_LEFT,
                        height - barHeight + INSETS_TOP, binWidth, barHeight + 1);

                // Get color
                if (ctr == currentBin) {
                    // The hovered bar is drawn in the pale highlight color.
                    g2d.setColor(COLOR_SUB);
                } else {
                    // All other bars take the color of their major category.
                    g2d.setColor(manager.getColor(manager.findMajorCategory(ctr)));
                }

                // Draw negative bars as semi-transparent
                if (someBins[ctr] < 0) {
                    // Negative values keep their color but at alpha 64 of 255, so they stand apart
                    // from positive bars of the same height.
                    Color color = g2d.getColor();
                    Color colorNew = new Color(color.getRed(), color.getGreen(), color.getBlue(), 64);
                    g2d.setColor(colorNew);
                }

                // Draw the bar
                g2d.fill(binRects[ctr]);
            }
        }

        // Draw baseline and y-axis
        g2d.setColor(Color.WHITE);
        // Baseline along the bottom of the plot area, then the y-axis along its left edge.
        g2d.drawLine(INSETS_LEFT, height + INSETS_TOP, width + INSETS_LEFT, height + INSETS_TOP);
        g2d.drawLine(INSETS_LEFT, INSETS_TOP, INSETS_LEFT, height + INSETS_TOP);

        // Scale range on y-axis
        for (int ctr = 0; ctr < 5; ctr++) {
            // Five ticks from top to baseline in quarter steps: ctr 0 labels highest and ctr 4
            // labels 0. Each label is centred in the left margin, with its text baseline 5 pixels
            // below the tick.
            String valueText = FORMATTER.format(highest * (0.25 * (4 - ctr)));
            TextLayout textLayout = new TextLayout(valueText, FONT, g2d.getFontRenderContext());
            int textLayoutWidth = (int) textLayout.getBounds().getWidth();
            int startY = (int) (height * (0.25 * ctr)) + INSETS_TOP + 5;
            g2d.drawLine(INSETS_LEFT - 2, startY - 5, INSETS_LEFT, startY - 5);
            g2d.drawString(valueText, INSETS_LEFT / 2 - textLayoutWidth / 2, startY);
        }

        // Draw number of bins
        if (printNumBins) {
            String numBinsText = "Number of categories = " + manager.getNumCategories();
            TextLayout textLayout = new TextLayout(numBinsText, FONT2, g2d.getFontRenderContext());
            int textLayoutWidth = (int) textLayout.getBounds().getWidth();
            int textLayoutHeight = (int) textLayout.getBounds().getHeight();
            g2d.setFont(FONT2);
            // Caption centred horizontally under the plot, about 15 pixels below the baseline.
            g2d.drawString(numBinsText, INSETS_LEFT + width / 2 - textLayoutWidth / 2, height + INSETS_TOP
                    + (15 + textLayoutHeight / 2));            
        }

        // Draw current bin info
        if ((someBins != null) && !allZeros && (currentBin != -1)) {
            // names[1] is drawn large and names[0] beneath it in the major category's color, both
            // centred in the plot area.
            String[] names = manager.getCategoryNames(currentBin);
            g2d.setColor(COLOR_SUB);
            g2d.setFont(FONT_LARGE);
            g2d.setTransform(originalTrans);

            String binText = names[1];
            // Height is measured on a copy whose last two characters are replaced by "hq", so the
            // bounds include a tall letter and a descender whatever the name ends with; the name
            // needs at least two characters for the substring.
            TextLayout textLayout = new TextLayout(binText.substring(0, binText.length() - 2) + "hq",
                    FONT_LARGE, g2d.getFontRenderContext());
            double textLayoutWidth = (int) textLayout.getBounds().getWidth();
            double textLayoutHeight = (int) textLayout.getBounds().getHeight();
            g2d.drawString(binText, Math.round((width / 2.0) - (textLayoutWidth / 2.0) + INSETS_LEFT),
                    Math.round((height / 2.0) - (textLayoutHeight / 2.0)));

            g2d.setColor(manager.getColor(currentMajorCategory));
            g2d.setFont(FONT_MEDIUM);
            String rangeText = names[0];
            // A blank second line is skipped entirely.
            if (StringUtils.isNotBlank(rangeText)) {
                textLayout = new TextLayout(rangeText.substring(0, rangeText.length() - 2) + "hq",
                        FONT_MEDIUM, g2d.getFontRenderContext());
                textLayoutWidth = (int) textLayout.getBounds().getWidth();
                int rangeLayoutHeight = (int) textLayout.getBounds().getHeight();
                g2d.drawString(rangeText, Math.round((width / 2.0) - (textLayoutWidth / 2.0) + INSETS_LEFT),
                        Math.round((height / 2.0) - (textLayoutHeight / 2.0) + rangeLayoutHeight / 2.0
                                + 15));
            }
        }

        // Draw line at Z-score = 3.3, if required
        if (typeIndex == AnalysisManager.TYPE_ZSCORE && highest > ZSCORE_3) {
            int barHeight = (int) (height * (ZSCORE_3 / highest));
            int yOffset = height - barHeight + INSETS_TOP;
            
            g2d.setStroke(DASHED_STROKE);
            // White when idle; light gray while a bar is hovered, so it recedes behind that bar's
            // own guide line.
            if (currentBin == -1) {
                g2d.setColor(Color.WHITE);
            } else {
                g2d.setColor(Color.LIGHT_GRAY);
            }
            g2d.drawLine(INSETS_LEFT, yOffset, width + INSETS_LEFT, yOffset);
            g2d.setStroke(originalStroke);

            // Draw "3.3" if no bin is selected
            if (allZeros || currentBin == -1) {
                String zScore3Str = "3.3";
                TextLayout textLayout = new TextLayout(zScore3Str, FONT, g2d.getFontRenderContext());
                int textLayoutHeight = (int) textLayout.getBounds().getHeight();
                g2d.drawString(zScore3Str, width + INSETS_LEFT + 8, yOffset + textLayoutHeight / 2);
            }
        }

        // Draw dashed line and data value for current bin
        if (!allZeros && (currentBin != -1)) {
            // Uses the same scaling as the bar, so the dashed line meets the bar's top; the
            // printed value is the signed original.
            int barHeight = (int) (height * (convertValue(someBins[currentBin]) / highest));
            g2d.setFont(FONT);
            g2d.setColor(COLOR_SUB);
            int yOffset = height - barHeight + INSETS_TOP;

            // Draw dashed line for bin values
            g2d.setStroke(DASHED_STROKE);
            g2d.drawLine(INSETS_LEFT - 2, yOffset, width + INSETS_LEFT + 2, yOffset);
            g2d.setStroke(originalStroke);

            // Draw value for bin
            String valueText = FORMATTER.format(someBins[currentBin]);
            TextLayout textLayout = new TextLayout(valueText, FONT, g2d.getFontRenderContext());
            int textLayoutHeight = (int) textLayout.getBounds().getHeight();
            int startY = yOffset;

            g2d.drawString(valueText, width + INSETS_LEFT + 8, startY + textLayoutHeight / 2);
        }
    }

    /**
     * Update selected bin and repaint the graph.
     * @param point Mouse location
     */
    private void updateCurrentBin(Point point) {
        // Remembered so that a repaint happens only when the hovered bar actually changes.
        int oldBin = currentBin;

        currentBin = -1;
        currentMajorCategory = -1;

        // Only points inside the margins count, and binRects is null until the first paint after
        // updateGraph.
        if (point.x > INSETS_LEFT && point.x < getBounds().width - INSETS_RIGHT
                && point.y > INSETS_TOP && point.y < getBounds().height - INSETS_TOP
                && binRects != null) {
            for (int ctr = 0; ctr < binRects.length; ctr++) {
                if (binRects[ctr] != null) {
                    int outcode = binRects[ctr].outcode(point);
                    // OUT_TOP means the point is above the bar but within its horizontal span, so
                    // the whole column above a bar selects it; where edges touch, the later bar
                    // wins.
                    if (binRects[ctr].contains(point) || (outcode == Rectangle2D.OUT_TOP)) {
                        currentBin = ctr;
                    }
                }
            }
        }

        if (currentBin != -1) {
            // Cached so the paint can color the range text without looking up the category again.
            currentMajorCategory = manager.findMajorCategory(currentBin);
        }

        if (oldBin != currentBin) {
            repaint();
        }
    }

    public boolean isPrintNumBins() {
        return printNumBins;
    }

    public void setPrintNumBins(boolean printNumBins) {
        this.printNumBins = printNumBins;
    }
}
