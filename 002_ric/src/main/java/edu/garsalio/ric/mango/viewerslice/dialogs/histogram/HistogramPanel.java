/*
 * Draws a binned count histogram of the viewer's current volume and lets the user select a run of
 * bins for each ROI color, by click, shift-click, dragging either end handle or dragging the
 * middle of the selection; every change is pushed back to the slice viewer. updateStats (GUI
 * thread) or updateStatsSync (another thread) reallocates the bin arrays, builds an
 * AnalysisHistogramImpl over them and the selections, and runs HistogramOp or HistogramROIOp over
 * the whole volume in multislice mode or over the displayed slice otherwise. Results reach
 * finishedCalculation, which copies counts and bin ranges into the panel. doPaint derives the
 * derivative and cumulative series and rebuilds binRects and the handle shapes, which the mouse
 * hit tests then read. Selections live in two parallel per-color arrays where -1 means unset.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.histogram;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.Paintable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.Histogram;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.operations.OperationBuilder;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.histogram.AnalysisHistogramImpl;
import edu.garsalio.ric.volume.operations.histogram.HistogramOp;
import edu.garsalio.ric.volume.operations.histogram.HistogramROIOp;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

/**
 * A panel that shows, and supports the selection of a range of values from, a
 * histogram.
 */
public class HistogramPanel extends JComponent implements Capturable, MouseListener, MouseMotionListener, Paintable,
        OperationListener {

    // =========================================================================
    // Private Fields
    // =========================================================================

    private Ellipse2D.Double leftHandleRound, rightHandleRound;

    /**
     * Owning window, cast to HistogramTool by mouseReleased and getHistogramDialog, so it must be
     * set through setParentFrame before the first mouse release.
     */
    private JFrame parentFrame;

    /**
     * Triangles drawn inside the round handles; like the other handle shapes they are rebuilt by
     * updateHandles on every paint, so they always match the last drawn layout.
     */
    private Polygon leftHandleArrow, rightHandleArrow;

    // Rectangle for each bin
    private Rectangle2D.Double leftHandle, rightHandle, binRects[];

    /**
     * Exactly one of the three mode flags is true at a time: the constructor starts in data mode
     * and each setAs*Mode sets one and clears the others. The three grabbed flags are set on mouse
     * press, cleared on release, and choose what a drag does.
     */
    private boolean initialized, isCalculating, isCumulativesMode, isDataMode,
            isDerivativesMode, leftHandleGrabbed, paintError,
            rightHandleGrabbed, selectionGrabbed;

    /**
     * binsMin and binsMax are the value range the histogram covers, shown on the x axis and passed
     * to the operation. binMins and binMaxs hold each bin's value range, copied from the finished
     * histogram.
     */
    private double binsMax, binsMin, binMaxs[], binMins[];

    /**
     * currentBin is the hovered bin, or -1 for none. lowest is recomputed on every paint. bins
     * holds the counts, and derivatives and cumulatives are derived from it in doPaint. The grab
     * offsets keep a dragged handle or selection from jumping to the cursor.
     */
    private int currentBin, currentOverlayCode, grabOffset, leftGrabOffset,
            lowest, maxColors, numBins, screenVolumeIndex, rightGrabOffset,
            transparency, bins[], cumulatives[], derivatives[];

    // NB: These two arrays are synchronized
    private int selectedBin[], selectedBinSecond[];

    // What to do with the volume's zero values (from the analysis histogram)
    private boolean excludeZero;

    // Mode for calculating the stats (from the analysis histogram)
    private boolean integerMode;

    /**
     * Supplies the volume, the current ROI color index and the ROI manager, and receives every
     * redraw request made after a selection change.
     */
    private final SliceViewer viewer;

    // =========================================================================
    // Constants
    // =========================================================================

    private static final long serialVersionUID = 1L;

    /**
     * Mostly opaque white used for the hovered-bin count and the range readouts drawn over the
     * bars.
     */
    public static final Color COLOR_VALUE = new Color(255, 255, 255, 225);

    /**
     * Translucent fill for the arrows inside the two selection handles.
     */
    public static final Color HANDLE_ARROW_COLOR = new Color(200, 200, 200, 128);

    /**
     * Fill for the hovered bin when it already lies inside the current color's selection, so it
     * stands apart from the color's own fill.
     */
    public static final Color SELECTED_COLOR = new Color(255, 255, 255, 128);

    /**
     * Formats the x-axis tick values.
     */
    public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);

    /**
     * Formats the y-axis tick values and the Current and Selection range readouts.
     */
    public static final MangoNumberFormatter FORMATTER_LONG = new MangoNumberFormatter(1);

    public static final Font FONT = new Font("SansSerif",
            Font.BOLD, 10);

    public static final Font FONT_LABEL = new Font("SansSerif",
            Font.ITALIC, 22);

    public static final Font FONT_LARGE = new Font("SansSerif",
            Font.BOLD, 40);

    public static final Font FONT_MEDIUM = new Font("SansSerif",
            Font.BOLD, 14);

    /**
     * Bin count used until setNumBins or updateStatsSync supplies another.
     */
    public static final int DEFAULT_NUM_BINS = 128;

    /**
     * Diameter of the round handle; the rectangular part is HANDLE_SIZE / 2 wide, which is 12 with
     * integer division.
     */
    public static final int HANDLE_SIZE = 25;

    /**
     * The four insets frame the plot: for a component 400 wide and 300 high the plot is 400 - 60 -
     * 25 = 315 pixels wide and 300 - 15 - 30 = 255 pixels high.
     */
    public static final int INSETS_BOTTOM = 30;

    public static final int INSETS_LEFT = 60;

    public static final int INSETS_RIGHT = 25;

    public static final int INSETS_TOP = 15;

    public static final int MAX_BINS = 1024;

    // =========================================================================
    // Constructors
    // =========================================================================

    public HistogramPanel(SliceViewer iRef) {
        // The bin arrays are not allocated here; they stay null until updateStats or
        // updateStatsSync, and paintComponent skips doPaint until one of those sets initialized.
        super();

        viewer = iRef;
        numBins = DEFAULT_NUM_BINS;
        currentBin = -1;
        // The number of ROI colors sizes both selection arrays; increaseColors grows them later.
        maxColors = viewer.getROIManager().getMaximumColors();
        // The initial value range is the whole volume's image range.
        binsMax = viewer.getCurrentVolume().getImageMax();
        binsMin = viewer.getCurrentVolume().getImageMin();

        // Synchronized arrays
        selectedBin = new int[maxColors];
        selectedBinSecond = new int[maxColors];
        // clearSelected walks maxColors entries, so it must run after both arrays are created; it
        // marks every color as unselected with -1.
        clearSelected();

        setPreferredSize(HistogramTool.HISTOGRAM_SIZE);
        // The panel is its own mouse listener, so press, drag and release all reach the handlers
        // below.
        addMouseListener(this);
        addMouseMotionListener(this);

        // Default to Data mode
        isDataMode = true;
    }

    // =========================================================================
    // Public Methods
    // =========================================================================

    @Override
    public BufferedImage captureImage() {
        // Renders into an off-screen ARGB image at the panel's current size through the same
        // doPaint used on screen.
        BufferedImage bi = new BufferedImage(getSize().width,
                getSize().height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = (Graphics2D) bi.getGraphics();
        // doPaint fills g2d.getClip() as its background, so the off-screen graphics needs a clip
        // the size of the image.
        g2d.setClip(0, 0, getSize().width, getSize().height);

        doPaint(g2d, getSize().width, getSize().height);

        return bi;
    }

    /**
     * A method used to signal the completion of all histogram calculations on
     * the histogram panel.
     * 
     * @param stat
     */
    public void finishedCalculation(Histogram stat) {
        // A null stat keeps the counts and ranges that updateStats or updateStatsSync just
        // allocated, so all bins read zero, which is the case when an ROI histogram is requested
        // with no ROI. Exactly bins.length entries are copied, so the stat's arrays must hold at
        // least numBins values.
        if (stat != null) {
            System.arraycopy(stat.getBinCounts(), 0, bins, 0, bins.length);
            System.arraycopy(stat.getBinRangeMinimums(), 0, binMins, 0,
                    bins.length);
            System.arraycopy(stat.getBinRangeMaximums(), 0, binMaxs, 0,
                    bins.length);
        }

        // Clears the in-progress flag before refreshing the viewer's overlay and repainting with
        // the new counts.
        setCalculating(false);
        updateViewer();

        repaint();
    }

    public double[] getBinMaxs() {
        return binMaxs;
    }

    public double[] getBinMins() {
        return binMins;
    }

    /**
     * Get the histogram bins for the current mode.
     * 
     * @return
     */
    public int[] getBins() {
        // derivatives and cumulatives are only refilled during doPaint, so outside painting they
        // hold the values from the last paint.
        int[] someBins = null;

        if (isDataMode) {
            someBins = bins;
        } else if (isDerivativesMode) {
            someBins = derivatives;
        } else if (isCumulativesMode) {
            someBins = cumulatives;
        }

        return someBins;
    }

    public double getBinsMax() {
        return binsMax;
    }

    public double getBinsMin() {
        return binsMin;
    }

    // =========================================================================
    // Capturable Methods
    // =========================================================================

    @Override
    public File getCaptureDir() {
        // Captures are saved beside the loaded image file.
        return viewer.getLoadedFile().getParentFile();
    }

    @Override
    public String getCaptureName() {
        String name = viewer.getLoadedFile().getName();

        // Everything from the first dot on is dropped, so "brain.nii.gz" becomes
        // "brain_histogram".
        if (name.indexOf('.') != -1) {
            name = name.substring(0, name.indexOf('.'));
        }

        name += "_histogram";

        return name;
    }

    /**
     * Screen volume index that was selected when the last calculation was started.
     */
    public int getCurrentOverlayCode() {
        return currentOverlayCode;
    }

    public HistogramTool getHistogramDialog() {
        return (HistogramTool) parentFrame;
    }

    public int getNumBins() {
        return numBins;
    }

    /**
     * Get the parent frame from which this panel is being painted.
     * 
     * @return
     */
    public JFrame getParentFrame() {
        return parentFrame;
    }

    /**
     * Both getters return the live arrays indexed by ROI color; -1 marks an unset endpoint.
     */
    public int[] getSelectedFirsts() {
        return selectedBin;
    }

    public int[] getSelectedSeconds() {
        return selectedBinSecond;
    }

    public int getTransparency() {
        return transparency;
    }

    /**
     * Increase the number of colors to maxColors and set the new selection
     * values to -1 (null value).
     * 
     * @param maxColors
     */
    public void increaseColors(int maxColors) {
        // Expects maxColors to be no smaller than the current count, because the copy loop walks
        // the old length; existing selections keep their indices and new colors start unset.
        int[] selectedBinNew = new int[maxColors];
        int[] selectedBinSecondNew = new int[maxColors];

        for (int ctr = 0; ctr < selectedBin.length; ctr++) {
            selectedBinNew[ctr] = selectedBin[ctr];
            selectedBinSecondNew[ctr] = selectedBinSecond[ctr];
        }

        for (int ctr = selectedBin.length; ctr < maxColors; ctr++) {
            selectedBinNew[ctr] = -1;
            selectedBinSecondNew[ctr] = -1;
        }

        selectedBin = selectedBinNew;
        selectedBinSecond = selectedBinSecondNew;

        // The field is updated last, after both arrays already have the new size, so loops bounded
        // by maxColors stay inside them.
        this.maxColors = maxColors;
    }

    public boolean isCalculating() {
        return isCalculating;
    }

    public boolean isInitialized() {
        return initialized;
    }

    // =========================================================================
    // MouseListener Methods
    // =========================================================================

    @Override
    public void mouseClicked(MouseEvent me) {
        // Do nothing
    }

    // =========================================================================
    // MouseMotionListener Methods
    // =========================================================================

    @Override
    public void mouseDragged(MouseEvent me) {
        // A grabbed handle or selection takes priority; a drag that started on neither extends or
        // resets the selection like a click at each new position.
        if (leftHandleGrabbed) {
            leftHandleMoved(me.getPoint());
        } else if (rightHandleGrabbed) {
            rightHandleMoved(me.getPoint());
        } else if (selectionGrabbed) {
            selectionMoved(me.getPoint());
        } else {
            // The hover bin is updated first because updateSelectedBin reads currentBin as the bin
            // under the cursor.
            updateCurrentBin(me.getPoint());

            updateSelectedBin(me.isShiftDown(), me.getPoint());
        }
    }

    @Override
    public void mouseEntered(MouseEvent me) {
        // Do nothing
    }

    @Override
    public void mouseExited(MouseEvent me) {
        // Clearing the hover bin hides the indicator line and the count readout on the next paint.
        currentBin = -1;

        repaint();
    }

    @Override
    public void mouseMoved(MouseEvent me) {
        updateCurrentBin(me.getPoint());
    }

    @Override
    public void mousePressed(MouseEvent me) {
        // All three tests use the handle shapes built during the last paint, so they match what is
        // on screen.
        Point point = me.getPoint();

        leftHandleGrabbed = leftHandleTest(point);
        rightHandleGrabbed = rightHandleTest(point);
        selectionGrabbed = grabTest(point);

        // The left handle is tested first, so a point inside both handles grabs the left one.
        if (leftHandleGrabbed) {
            // Set the offset from the right edge of the left handle
            leftGrabOffset = point.x
                    - (int) Math.round(leftHandleRound.getX() + HANDLE_SIZE);
        } else if (rightHandleGrabbed) {
            // Set the offset from the left edge of the right handle
            rightGrabOffset = point.x
                    - (int) Math.round(rightHandleRound.getX());
        } else if (selectionGrabbed) {
            // The press lies between the two handles, so the drag will slide the whole selection.
            updateGrabOffset(point);
        } else {
            // A press on neither handle nor the middle starts a new selection or, with shift, sets
            // its other endpoint.
            updateSelectedBin(me.isShiftDown(), point);
        }
    }

    @Override
    public void mouseReleased(MouseEvent me) {
        // Releasing ends every drag, so the next drag must start from a new press.
        leftHandleGrabbed = false;
        rightHandleGrabbed = false;
        selectionGrabbed = false;

        ((HistogramTool) parentFrame).updateROIGenerate(hasSelected());
    }

    // =========================================================================
    // Paintable Methods
    // =========================================================================

    @Override
    public void paintComponent(Graphics g) {
        // initialized is only set by updateStats or updateStatsSync, after the bin arrays exist,
        // so doPaint never runs against null arrays.
        if (isInitialized()) {
            doPaint((Graphics2D) g, getSize().width, getSize().height);
        } else {
            super.paintComponent(g);
        }
    }

    public void setBinsMax(double val) {
        binsMax = val;

        // No updates until the histogram is recalculated
    }

    public void setBinsMin(double val) {
        binsMin = val;

        // No updates until the histogram is recalculated
    }

    public void setCalculating(boolean isCalculating) {
        this.isCalculating = isCalculating;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void setNumBins(int val) {
        numBins = val;
    }

    // =========================================================================
    // Mediator Accessors
    // =========================================================================

    public void setParentFrame(JFrame aFrame) {
        parentFrame = aFrame;
    }

    /**
     * Set the current screen volume (by index).
     * 
     * @param val
     */
    public void setSelectedScreenVolumeIndex(int val) {
        // Keep track of currently shown screen volume
        screenVolumeIndex = val;
    }

    public void setTransparency(int val) {
        transparency = val;

        // Transparency is a percentage turned into a 0 to 255 alpha, rounded: 0 gives 255, 100
        // gives 0, and 40 gives (int)(0.6 * 255 + 0.5) = 153.
        int alpha = (int) ((100 - val) * 0.01 * 255 + 0.5);

        viewer.setHistogramAlpha(alpha);

        // Immediate update
        updateViewer();
    }

    // =========================================================================
    // Private Methods
    // =========================================================================

    /**
     * Test whether the bin contains a specific point.
     * 
     * @param ctr
     * @param point
     * @return 
     */
    private boolean binContainsTest(int ctr, Point point) {
        // A point directly above or below a bar also counts, so only the horizontal position
        // matters; a point diagonal to the bar gets a combined outcode and does not match.
        return binRects[ctr].contains(point)
                || binRects[ctr].outcode(point) == Rectangle2D.OUT_TOP
                || binRects[ctr].outcode(point) == Rectangle2D.OUT_BOTTOM;
    }

    // Does the actual drawing of the histogram.
    private void doPaint(Graphics2D g2d, int sizeWidth, int sizeHeight) {
        // Index of the current ROI color; its selection is drawn on top and used for the handles
        // and readouts.
        final int color = viewer.getRoiColor();
        boolean drawn;
        double barHeight, binWidth;
        int width, height;

        // Handle the derviates/cumulatives modes
        if (isDerivativesMode || isCumulativesMode) {
            // Both derived series are rebuilt from bins whenever either mode is active. Example:
            // bins {3, 5, 2} give derivatives {0, 2, -3} and cumulatives {3, 8, 10}.
            derivatives[0] = 0;
            cumulatives[0] = bins[0];

            for (int ctr = 1; ctr < numBins; ctr++) {
                derivatives[ctr] = bins[ctr] - bins[ctr - 1];
                cumulatives[ctr] = bins[ctr] + cumulatives[ctr - 1];
            }
        }

        final int[] someBins = getBins();

        // Draw chart background and boundings
        width = sizeWidth - INSETS_LEFT - INSETS_RIGHT;
        // binWidth stays fractional so the bins fill the plot exactly: a 315-pixel plot with 128
        // bins gives about 2.46 pixels per bin.
        height = sizeHeight - INSETS_TOP - INSETS_BOTTOM;
        binWidth = (double) width / numBins;
        // lowest is a field and is overwritten here on every paint from the series being shown.
        int highest = lowest = someBins[0];

        // Find min and max values in the distribution
        for (int ctr = 1; ctr < numBins; ctr++) {
            if (someBins[ctr] > highest) {
                highest = someBins[ctr];
            }

            if (someBins[ctr] < lowest) {
                lowest = someBins[ctr];
            }
        }

        if (isDataMode || isCumulativesMode) {
            // In data and cumulative modes the y axis always starts at zero rather than at the
            // smallest count, as the bars do.
            lowest = 0;
        }

        // Draw the bins
        AffineTransform originalTrans = g2d.getTransform();
        g2d.setFont(FONT);
        g2d.setColor(Color.gray);
        // The whole clip area is filled gray before the bars, axes and text go on top.
        g2d.fill(g2d.getClip());

        for (int ctr = 0; ctr < numBins; ctr++) {
            // The transform is restored for every bin so each bar is placed in the panel's
            // original coordinates.
            g2d.setTransform(originalTrans);
            drawn = false;

            if (isDataMode) {
                // Bars scale to the largest count, so the tallest bin fills the plot; the extra
                // pixel of height leaves a visible sliver for empty bins.
                barHeight = height * ((double) someBins[ctr] / highest);
                binRects[ctr] = new Rectangle2D.Double(ctr * binWidth
                        + INSETS_LEFT, height - barHeight + INSETS_TOP,
                        binWidth, barHeight + 1);
            } else if (isDerivativesMode) {
                // The value is placed on a scale from lowest at the bottom to highest at the top,
                // and the bar length is its distance from the plot's vertical middle, which stands
                // for the middle of that span. Example: height 200, lowest -10, highest 10, value
                // 5 give y = 215 - 150 = 65 and a middle of 115, so barHeight is 50.
                barHeight = Math.abs((height + INSETS_TOP)
                        - (height * ((someBins[ctr] - lowest) / ((double) highest - lowest)))
                        - (height / 2.0 + INSETS_TOP));

                // Positive bars rise from the middle line; zero and negative bars hang below it.
                if (Math.signum(someBins[ctr]) > 0) {
                    binRects[ctr] = new Rectangle2D.Double(ctr * binWidth
                            + INSETS_LEFT, height / 2.0 + INSETS_TOP - barHeight,
                            binWidth, barHeight);
                } else {
                    binRects[ctr] = new Rectangle2D.Double(ctr * binWidth
                            + INSETS_LEFT, height / 2.0 + INSETS_TOP, binWidth,
                            barHeight);
                }
            } else if (isCumulativesMode) {
                barHeight = height * ((double) someBins[ctr] / highest);
                binRects[ctr] = new Rectangle2D.Double(ctr * binWidth
                        + INSETS_LEFT, height - barHeight + INSETS_TOP,
                        binWidth, barHeight + 1);
            }

            // Draw all ROIs except for current
            for (int ctrColor = 0; ctrColor < maxColors; ctrColor++) {
                if (ctrColor == color) {
                    continue;
                }

                if (drawBinTest(ctr, ctrColor)) {
                    g2d.setColor(ROIColor.getColor(ctrColor));
                    g2d.fill(binRects[ctr]);

                    drawn = true;
                }
            }

            // Draw current ROI
            if (drawBinTest(ctr, color)) {
                g2d.setColor(ROIColor.getColor(color));
                g2d.fill(binRects[ctr]);

                drawn = true;
            }

            // Bins selected by no color are drawn black.
            if (!drawn) {
                g2d.setColor(Color.black);
                g2d.fill(binRects[ctr]);
            }
        }

        // Handles are rebuilt after the bars so that they, and the hit tests that read them,
        // follow the current color's present selection.
        updateHandles();

        // Draw current bin
        if (!leftHandleGrabbed && !rightHandleGrabbed && !selectionGrabbed
                && currentBin != -1) {
            // lineLoc is the y of the hovered bar's outer end, where the value indicator line is
            // drawn.
            int lineLoc = 0;

            if (!isDataMode && !isCumulativesMode) {
                if (isDerivativesMode) {
                    barHeight = Math.abs((height + INSETS_TOP)
                            - (height * ((someBins[currentBin] - lowest) / ((double) highest - lowest)))
                            - (height / 2.0 + INSETS_TOP));

                    // A positive bar's outer end is above the middle line and a negative bar's is
                    // below it.
                    if (Math.signum(someBins[currentBin]) > 0) {
                        lineLoc = (int) Math.round(height / 2.0 + INSETS_TOP
                                - barHeight);
                    } else {
                        lineLoc = (int) Math.round(height / 2.0 + INSETS_TOP
                                + barHeight);
                    }
                }
            } else {
                // Data/cumulatives mode
                barHeight = (int) (height * ((double) someBins[currentBin] / highest));
                // Same layout as the data and cumulative bars, with barHeight truncated to whole
                // pixels first.
                lineLoc = (int) (height - barHeight + INSETS_TOP);
            }

            // Bin value indicator line
            g2d.setColor(ROIColor.getColor(color));
            // Horizontal line from the y axis to the centre of the hovered bin at its bar's end,
            // tying the bar to the axis scale.
            g2d.drawLine(INSETS_LEFT, lineLoc, (int) (currentBin * binWidth
                    + INSETS_LEFT + binWidth / 2), lineLoc);

            // Current bin
            if (drawBinTest(currentBin, color)) {
                g2d.setColor(SELECTED_COLOR);
            } else {
                g2d.setColor(ROIColor.getColor(color));
            }

            g2d.fill(binRects[currentBin]);
        }

        // Arrows appear only once the current color has a first endpoint; otherwise the handles
        // sit one bin left of the plot's start.
        if (selectedBin[color] != -1) {
            // Note that these are drawn after the "value indicator line"
            g2d.setColor(HANDLE_ARROW_COLOR);
            g2d.fillPolygon(leftHandleArrow);
            g2d.fillPolygon(rightHandleArrow);
        }

        // Draw some numbers
        g2d.setColor(Color.white);
        // Bottom line
        g2d.drawLine(INSETS_LEFT, height + INSETS_TOP, width
                + INSETS_LEFT, height + INSETS_TOP);
        // Left line
        g2d.drawLine(INSETS_LEFT, INSETS_TOP, INSETS_LEFT, height
                + INSETS_TOP);

        // x -axis labels
        for (int ctr = 0; ctr < 5; ctr++) {
            // Five ticks at 0, 25, 50, 75 and 100 percent of the value range: binsMin 0 and
            // binsMax 1000 label 0, 250, 500, 750 and 1000.
            String string = FORMATTER.format((binsMax - binsMin)
                    * (0.25 * ctr) + binsMin);
            TextLayout textLayout = new TextLayout(string, FONT,
                    g2d.getFontRenderContext());
            int textLayoutWidth = (int) textLayout.getBounds().getWidth();
            int xx = (int) (width * (0.25 * ctr)) + INSETS_LEFT;

            g2d.drawLine(xx, height + INSETS_TOP, xx, height
                    + INSETS_TOP + 2);
            g2d.drawString(string, xx - textLayoutWidth / 2, height
                    + INSETS_TOP + 15);
        }

        // Y-axis labels
        for (int ctr = 0; ctr < 5; ctr++) {
            // Ticks run from the top (highest) to the bottom (lowest) and are cast to int: highest
            // 800 with lowest 0 labels 800, 600, 400, 200 and 0.
            String string = FORMATTER_LONG
                    .format((int) ((highest - lowest) * (0.25 * (4 - ctr)) + lowest));
            TextLayout textLayout = new TextLayout(string, FONT,
                    g2d.getFontRenderContext());
            int textLayoutWidth = (int) textLayout.getBounds().getWidth();
            // The extra 5 pixels put the text baseline below the tick, which is drawn at yy - 5.
            int yy = (int) (height * (0.25 * ctr)) + INSETS_TOP + 5;

            g2d.drawLine(INSETS_LEFT - 2, yy - 5, INSETS_LEFT, yy - 5);
            // Each label is centred in the left inset, around x 30.
            g2d.drawString(string, INSETS_LEFT / 2 - textLayoutWidth / 2, yy);
        }

        // Draw the current bin value and selected range
        g2d.setColor(COLOR_VALUE);

        // The error text replaces the readouts for one paint only, since the flag is cleared at
        // the end of that paint.
        if (!paintError) {
            if (currentBin != -1) {// Main currentBin/selection value
                g2d.setFont(FONT_LARGE);
                g2d.setTransform(originalTrans);

                // The hovered bin's value in the active mode, drawn large and centred over the
                // plot.
                String string = String.valueOf(someBins[currentBin]);
                TextLayout textLayout = new TextLayout(string, FONT_LARGE,
                        g2d.getFontRenderContext());
                int textLayoutWidth = (int) textLayout.getBounds().getWidth();
                // "Pq" measures a line height covering both ascenders and descenders, so the
                // layout does not shift with the digits shown.
                int textLayoutHeight = (int) new TextLayout("Pq", FONT_LARGE,
                        g2d.getFontRenderContext()).getBounds().getHeight();

                g2d.drawString(string, width / 2 - textLayoutWidth / 2
                        + INSETS_LEFT, height / 2 - textLayoutHeight / 2);

                // Secondary currentBin ranges
                g2d.setFont(FONT_MEDIUM);
                string = "Current: ("
                        + FORMATTER_LONG.format(binMins[currentBin]) + " to "
                        + FORMATTER_LONG.format(binMaxs[currentBin]) + ")";
                textLayoutWidth = (int) new TextLayout(string, FONT_MEDIUM,
                        g2d.getFontRenderContext()).getBounds().getWidth();

                int textLayoutHeight2 = (int) new TextLayout("Pq", FONT_MEDIUM,
                        g2d.getFontRenderContext()).getBounds().getHeight();
                // The Current line sits just below the large number.
                int stringLoc = (height / 2 - textLayoutHeight / 2) + textLayoutHeight2 / 2 + INSETS_TOP;

                g2d.drawString(string, width / 2 - textLayoutWidth / 2
                        + INSETS_LEFT, stringLoc);

                // The selection readout needs both endpoints, which can be in either order.
                // Example: first 10 and second 4 show binMins[4] to binMaxs[10].
                if (selectedBin[color] != -1 && selectedBinSecond[color] != -1) {// Selection
                                                                                 // ranges
                    double selectionMin, selectionMax;

                    if (selectedBin[color] < selectedBinSecond[color]) {
                        selectionMin = binMins[selectedBin[color]];
                        selectionMax = binMaxs[selectedBinSecond[color]];
                    } else {
                        selectionMin = binMins[selectedBinSecond[color]];
                        selectionMax = binMaxs[selectedBin[color]];
                    }

                    // Secondary selection ranges
                    g2d.setFont(FONT_MEDIUM);
                    string = "Selection: (" + FORMATTER_LONG.format(selectionMin)
                            + " to " + FORMATTER_LONG.format(selectionMax) + ")";
                    textLayoutWidth = (int) new TextLayout(string, FONT_MEDIUM,
                            g2d.getFontRenderContext()).getBounds().getWidth();

                    int textLayoutHeight3 = (int) new TextLayout("Pq",
                            FONT_MEDIUM, g2d.getFontRenderContext()).getBounds()
                            .getHeight();
                    // Moves down one medium line plus a 5-pixel gap.
                    stringLoc = stringLoc + textLayoutHeight3 + 5;

                    g2d.drawString(string, width / 2 - textLayoutWidth / 2 + INSETS_LEFT, stringLoc);
                }

                // The current color's label, if not blank, goes below the last readout line.
                String label = viewer.getROIManager().getLabel(color, "");

                if (StringUtils.isNotBlank(label)) {
                    g2d.setFont(FONT_LABEL);

                    int labelTextWidth = (int) new TextLayout(label, FONT_LABEL, g2d.getFontRenderContext()).getBounds().getWidth();
                    int labelTextHeight = (int) new TextLayout(label, FONT_LABEL, g2d.getFontRenderContext()).getBounds().getHeight();

                    g2d.drawString(label, width / 2 - labelTextWidth / 2 + INSETS_LEFT, stringLoc + (int) (labelTextHeight * 1.5));
                }
            }
        } else {
            g2d.setFont(FONT_LARGE);
            g2d.setTransform(originalTrans);

            String string = "ERROR";

            TextLayout textLayout = new TextLayout(string, FONT_LARGE,
                    g2d.getFontRenderContext());
            int textLayoutWidth = (int) textLayout.getBounds().getWidth();
            int textLayoutHeight = (int) textLayout.getBounds().getHeight();

            g2d.drawString(string, width / 2 - textLayoutWidth / 2
                    + INSETS_LEFT, height / 2 - textLayoutHeight / 2);

            // Resetting here makes the error show for a single paint.
            paintError = false;
        }
    }

    /**
     * Is the bin in a selected range for this color?
     * 
     * @param ctr
     * @param ctrColor
     * @return 
     */
    private boolean drawBinTest(int ctr, int ctrColor) {
        // True when the bin is the first endpoint, or lies between the two endpoints inclusive in
        // either order. Example: first 7 and second 3 select bins 3 to 7. With both endpoints -1
        // nothing matches, because bin indices are never negative.
        return ctr == selectedBin[ctrColor]
                || (selectedBinSecond[ctrColor] != -1 
                    && ((selectedBinSecond[ctrColor] > selectedBin[ctrColor] 
                        && ctr >= selectedBin[ctrColor]
                        && ctr <= selectedBinSecond[ctrColor]
                    || selectedBinSecond[ctrColor] < selectedBin[ctrColor]
                        && ctr <= selectedBin[ctrColor]
                        && ctr >= selectedBinSecond[ctrColor])));
    }

    /**
     * Test whether we should be grabbing for selection changes.
     * 
     * @param point
     * @return 
     */
    private boolean grabTest(Point point) {
        // The middle zone lies strictly between the right edge of the left round handle and the
        // left edge of the right round handle, which spans the selected bins.
        return point.x > leftHandleRound.getX() + HANDLE_SIZE
                && point.x < rightHandleRound.getX();
    }

    /**
     * Have any bins been selected yet by the user?
     * 
     * @return 
     */
    private boolean hasSelected() {
        // Any endpoint set for any color counts, not just the current color.
        for (int element : selectedBin) {
            if (element != -1) {
                return true;
            }
        }
        
        for (int element : selectedBinSecond) {
            if (element != -1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves whichever endpoint is the lower bin to the bin under the left handle's edge.
     */
    private void leftHandleMoved(Point point) {
        int bin = -1;
        final int color = viewer.getRoiColor();

        // Compensate for left grab
        point.x -= leftGrabOffset;

        // Only points inside the plot area are resolved, down to INSETS_TOP above the bottom edge;
        // bins are found in the rectangles from the last paint.
        if (point.x > INSETS_LEFT
                && point.x < getBounds().width - INSETS_RIGHT
                && point.y > INSETS_TOP
                && point.y < getBounds().height - INSETS_TOP) {

            for (int ctr = 0; ctr < numBins; ctr++) {
                if (binRects != null && binRects[ctr] != null && binContainsTest(ctr, point)) {
                    bin = ctr;
                }
            }
        }

        // If one endpoint is unset it is copied from the other, so a single-bin selection becomes
        // a pair that can be widened.
        if (bin != -1) {
            if (selectedBin[color] == -1) {
                selectedBin[color] = selectedBinSecond[color];
            } else if(selectedBinSecond[color] == -1) {
                selectedBinSecond[color] = selectedBin[color];
            }

            // The lower endpoint moves; when both are equal the second one moves. Example: first
            // 5, second 9, dropped on bin 3 gives 3 to 9; dropped on 12 gives first 12 and second
            // 9, which drawBinTest still treats as 9 to 12.
            if (selectedBin[color] < selectedBinSecond[color]) {
                selectedBin[color] = Math.max(0, bin);
            } else {
                selectedBinSecond[color] = Math.max(0, bin);
            }

            // Makes sure the viewer shows the histogram overlay before it is refreshed.
            viewer.setShowHistogram(true);
            updateViewer();

            repaint();
        }
    }

    /**
     * Called after every selection or transparency change: forces the viewer to recompute its
     * histogram overlay, re-renders the screen slices, then repaints.
     */
    private void updateViewer() {
        viewer.forceHistogramUpdate();
        viewer.updateScreenSlices();      
        viewer.repaint();
    }

    /**
     * Test whether we should be grabbing the left handle.
     */
    private boolean leftHandleTest(Point point) {
        // Either the rectangular part or the round part of the handle counts as a grab.
        return leftHandle.contains(point) || leftHandleRound.contains(point);
    }

    /**
     * Mirror of leftHandleMoved: moves whichever endpoint is the higher bin, capped at the last
     * bin.
     */
    private void rightHandleMoved(Point point) {
        int bin = -1;
        final int color = viewer.getRoiColor();

        // Compensate for right grab
        point.x -= rightGrabOffset;

        if (point.x > INSETS_LEFT
                && point.x < getBounds().width - INSETS_RIGHT
                && point.y > INSETS_TOP
                && point.y < getBounds().height - INSETS_TOP) {

            for (int ctr = 0; ctr < numBins; ctr++) {
                if (binRects != null && binRects[ctr] != null 
                        && binContainsTest(ctr, point)) {
                    bin = ctr;
                }
            }
        }            

        if (bin != -1) {
            if (selectedBin[color] == -1) {
                selectedBin[color] = selectedBinSecond[color];
            } else if (selectedBinSecond[color] == -1) {
                selectedBinSecond[color] = selectedBin[color];
            }                                

            // The higher endpoint moves; when both are equal the second one moves. Example: first
            // 5, second 9, dropped on bin 12 gives 5 to 12.
            if (selectedBin[color] > selectedBinSecond[color]) {
                selectedBin[color] = Math.min(numBins - 1, bin);
            } else {
                selectedBinSecond[color] = Math.min(numBins - 1, bin);
            }

            viewer.setShowHistogram(true);
            updateViewer();

            repaint();
        }
    }

    /**
     * Test whether we should be grabbing the right handle.
     */
    private boolean rightHandleTest(Point point) {
        // Either the rectangular part or the round part of the handle counts as a grab.
        return rightHandle.contains(point) || rightHandleRound.contains(point);
    }

    /**
     * Event when dragging the center of the selected region.
     * 
     * @param pt
     */
    private void selectionMoved(Point pt) {
        // Work with a copy; the original point is needed to reset the grab offset
        final int color = viewer.getRoiColor();
        final Point point = new Point(pt);
        // grabOffset is measured from the left edge of the lowest selected bin, so subtracting it
        // gives that edge's new position and the bin found is the new lower endpoint.
        point.setLocation((int) Math.round(point.getX() - grabOffset),
                point.getY());

        int bin = -1;

        // Finally check that we are inside the image
        if (point.x < getBounds().width - INSETS_RIGHT) {

            for (int ctr = 0; ctr < numBins; ctr++) {
                if (binRects != null && binRects[ctr] != null && binContainsTest(ctr, point)) {
                    bin = ctr;
                }
            }

            // The lower endpoint jumps to the new bin and the upper one moves by the same amount.
            // Example: 10 to 20 dragged to bin 14 gives 14 to 24; with 22 bins the overshoot of 24
            // - 21 = 3 gives 11 to 21, keeping the width of 10.
            if (selectedBin[color] < selectedBinSecond[color]) {
                int diff = bin - selectedBin[color];

                // Add difference to endpoints and clamp
                selectedBin[color] = bin;
                selectedBinSecond[color] += diff;

                // Going below bin 0 re-measures the grab offset from the cursor, so further motion
                // is taken from where the drag was stopped.
                if (selectedBin[color] < 0) {
                    // Don't allow to slide beyond the left edge
                    updateGrabOffset(pt);
                }

                selectedBin[color] = Math.max(0, selectedBin[color]);
                // Pushing past the last bin moves the lower endpoint back by the overshoot, so the
                // selection stops at the edge and keeps its width.
                selectedBin[color] -= Math.max(0, selectedBinSecond[color] - (numBins - 1));
                selectedBinSecond[color] = Math.min(numBins - 1,
                        selectedBinSecond[color]);
            } else {
                // Descending or equal pair: the roles are swapped and selectedBinSecond is the
                // lower end. An unset second endpoint is copied from the first so a single bin
                // moves as one.
                if (selectedBinSecond[color] == -1) {
                    selectedBinSecond[color] = selectedBin[color];
                }
                int diff = bin - selectedBinSecond[color];

                // Add difference to endpoints and clamp
                selectedBinSecond[color] = bin;
                selectedBin[color] += diff;

                if (selectedBinSecond[color] < 0) {
                    // Don't allow to slide beyond the left edge
                    updateGrabOffset(pt);
                }

                selectedBinSecond[color] = Math.max(0, selectedBinSecond[color]);
                // The same overshoot rule as above, with the two endpoints' roles swapped.
                selectedBinSecond[color] -= Math.max(0, selectedBin[color] - (numBins - 1));
                selectedBin[color] = Math.min(numBins - 1, selectedBin[color]);
            }

            viewer.setShowHistogram(true);
            updateViewer();

            repaint();
        }
    }

    /**
     * Finds the bin under the cursor, or -1 outside the plot or over no bin, and repaints so the
     * hover readout follows the mouse.
     */
    private void updateCurrentBin(Point point) {
        // Get current bin
        currentBin = -1;

        if (point.x > INSETS_LEFT
                && point.x < getBounds().width - INSETS_RIGHT
                && point.y > INSETS_TOP
                && point.y < getBounds().height - INSETS_TOP
                && currentBin == -1) {

            for (int ctr = 0; ctr < numBins; ctr++) {
                if (binRects != null && binRects[ctr] != null
                        && binContainsTest(ctr, point)) {
                    currentBin = ctr;
                }
            }
        }

        repaint();
    }

    private void updateGrabOffset(Point point) {
        // Distance from the cursor to the left round handle's right edge, which is the left edge
        // of the lowest selected bin.
        grabOffset = point.x
                - (int) Math.round(leftHandleRound.getX() + HANDLE_SIZE);
    }

    /**
     * The current color's endpoints are sorted into a left and a right bin. With only the first
     * endpoint set, both handles bracket that single bin; with none set both use bin -1, just left
     * of the plot's start.
     */
    private void updateHandles() {
        final int color = viewer.getRoiColor();

        final double width = getSize().width - INSETS_LEFT - INSETS_RIGHT;
        final double height = getSize().height - INSETS_TOP - INSETS_BOTTOM;
        final double binWidth = width / numBins;

        int leftBin = -1;
        int rightBin = -1;

        if (selectedBin[color] != -1) {
            leftBin = rightBin = selectedBin[color];

            if (selectedBinSecond[color] != -1) {
                if (selectedBin[color] < selectedBinSecond[color]) {// Increasing
                                                                    // left->right
                    rightBin = selectedBinSecond[color];
                } else {
                    leftBin = selectedBinSecond[color];
                }
            }
        }

        // The left rectangle and circle both end at the left edge of the left bin and sit on the
        // baseline; the right pair starts at the right edge of the right bin.
        leftHandle = new Rectangle2D.Double(leftBin * binWidth + INSETS_LEFT
                - HANDLE_SIZE / 2, height + INSETS_TOP
                - HANDLE_SIZE, HANDLE_SIZE / 2, HANDLE_SIZE);
        leftHandleRound = new Ellipse2D.Double(leftBin * binWidth
                + INSETS_LEFT - HANDLE_SIZE, height + INSETS_TOP - HANDLE_SIZE,
                HANDLE_SIZE, HANDLE_SIZE);

        rightHandle = new Rectangle2D.Double(rightBin * binWidth + INSETS_LEFT
                + binWidth, height + INSETS_TOP - HANDLE_SIZE, HANDLE_SIZE / 2,
                HANDLE_SIZE);
        rightHandleRound = new Ellipse2D.Double(rightBin * binWidth
                + INSETS_LEFT + binWidth, height + INSETS_TOP - HANDLE_SIZE,
                HANDLE_SIZE, HANDLE_SIZE);

        // Arrows

        leftHandleArrow = new Polygon();
        // The left arrow points left: tip at a quarter of the handle width, base at three
        // quarters, spanning the middle half of its height. With size 25 the integer offsets are 6
        // and 19.
        leftHandleArrow.addPoint(
                (int) Math.round(leftHandleRound.getX() + HANDLE_SIZE / 4),
                (int) Math.round(leftHandleRound.getY() + HANDLE_SIZE / 2));
        leftHandleArrow.addPoint(
                (int) Math.round(leftHandleRound.getX() + HANDLE_SIZE
                        - HANDLE_SIZE / 4),
                (int) Math.round(leftHandleRound.getY() + HANDLE_SIZE * 0.75));
        leftHandleArrow.addPoint(
                (int) Math.round(leftHandleRound.getX() + HANDLE_SIZE
                        - HANDLE_SIZE / 4),
                (int) Math.round(leftHandleRound.getY() + HANDLE_SIZE * 0.25));

        // The right arrow mirrors the left one and points right.
        rightHandleArrow = new Polygon();
        rightHandleArrow.addPoint((int) Math.round(rightHandleRound.getX()
                + HANDLE_SIZE - HANDLE_SIZE / 4),
                (int) Math.round(rightHandleRound.getY() + HANDLE_SIZE / 2));
        rightHandleArrow.addPoint(
                (int) Math.round(rightHandleRound.getX() + HANDLE_SIZE / 4),
                (int) Math.round(rightHandleRound.getY() + HANDLE_SIZE * 0.25));
        rightHandleArrow.addPoint(
                (int) Math.round(rightHandleRound.getX() + HANDLE_SIZE / 4),
                (int) Math.round(rightHandleRound.getY() + HANDLE_SIZE * 0.75));
    }

    /**
     * Clear all selected bins for all colors.
     */
    protected final void clearSelected() {
        // Every color is set to -1 for both endpoints, which keeps the two arrays in step.
        for (int ctr = 0; ctr < maxColors; ctr++) {
            selectedBin[ctr] = selectedBinSecond[ctr] = -1;
        }
    }

    /**
     * Clear the selected bins.
     * 
     * @param color
     */
    protected final void clearSelected(int color) {
        selectedBin[color] = selectedBinSecond[color] = -1;
    }

    /**
     * Decrease the current bin index by 1.
     * 
     * @param shiftDown
     */
    protected void decrementCurrentBin(boolean shiftDown) {
        // Moves the hover bin one left; a hover of -1 or 0 is left unchanged.
        if (currentBin > 0) {
            currentBin--;

            if (shiftDown) {
                // With shift the selection extends to the new hover bin; the null point skips the
                // plot bounds check.
                updateSelectedBin(shiftDown, null);
            }

            repaint();
        }
    }

    /**
     * Increase the current bin index by 1.
     * 
     * @param shiftDown
     */
    protected void incrementCurrentBin(boolean shiftDown) {
        // Moves the hover bin one right; from -1 this lands on bin 0.
        if (currentBin < numBins - 1) {
            currentBin++;

            if (shiftDown) {
                updateSelectedBin(shiftDown, null);
            }

            repaint();
        }
    }

    /**
     * An error while calculating a histogram. Paints an error on the next
     * repaint.
     */
    protected void paintError() {
        // Only sets the flag; doPaint shows the error text on the next paint and then clears it.
        paintError = true;
        repaint();
    }

    /**
     * Each mode setter sets exactly one of the three flags and repaints, since the bars and axis
     * are derived at paint time.
     */
    protected void setAsCumulativesMode() {
        isDataMode = false;
        isDerivativesMode = false;
        isCumulativesMode = true;

        repaint();
    }

    protected void setAsDataMode() {
        isDataMode = true;
        isDerivativesMode = false;
        isCumulativesMode = false;

        repaint();
    }

    protected void setAsDerivativesMode() {
        isDataMode = false;
        isDerivativesMode = true;
        isCumulativesMode = false;

        repaint();
    }

    /**
     * A bin has been selected. The shift button being held signifies that the
     * currently selected bin will be one endpoint of the region and the
     * current bin will be the other endpoint.
     * 
     * @param shiftDown
     * @param point
     */
    protected void updateSelectedBin(boolean shiftDown, Point point) {
        // With shift and an existing first endpoint, the hover bin becomes the second endpoint.
        // Example: first 5 and shift-click on bin 9 selects 5 to 9. A null point comes from the
        // increment and decrement calls and skips the bounds check.
        final int color = viewer.getRoiColor();

        if (shiftDown && selectedBin[color] != -1) {
            if (point == null || ((point.x > INSETS_LEFT
                    && point.x < getBounds().width - INSETS_RIGHT 
                    && point.y > INSETS_TOP
                    && point.y < getBounds().height - INSETS_TOP))) {

                viewer.setShowHistogram(true);
                selectedBinSecond[color] = currentBin;
                updateViewer();

                repaint();
            }
        } else {
            // Without shift the second endpoint is always cleared. If the hover bin equals the
            // first endpoint, nothing else changes.
            selectedBinSecond[color] = -1;

            if (selectedBin[color] != currentBin) {
                // A press outside the plot deselects the current color. Inside, the hover bin
                // becomes the new first endpoint, and the viewer is only refreshed when that is a
                // real bin.
                if (point != null && (point.x <= INSETS_LEFT
                        || point.x >= getBounds().width - INSETS_RIGHT || point.y <= INSETS_TOP || point.y >= getBounds().height
                        - INSETS_TOP)) {
                    selectedBin[color] = -1;// Deselect
                    updateViewer();
                } else {
                    viewer.setShowHistogram(true);
                    selectedBin[color] = currentBin;

                    if (selectedBin[color] != -1) {
                        updateViewer();
                    }
                }

                repaint();
            }
        }
    }

    public Histogram makeStat() {
        // Built from the panel's current bin arrays, value range and both selection arrays; the
        // update methods call it after reallocating, so the arrays are sized for numBins.
        return new AnalysisHistogramImpl(numBins, bins, binsMin, binsMax,
                binMins, binMaxs, selectedBin, selectedBinSecond);
    }

    /**
     * Starts a calculation from the GUI thread. numBins, binsMin and binsMax must already be set,
     * because they size the arrays and go into the stat and the recorded action.
     */
    protected void updateStats(boolean useROI, boolean clearSelected,
            boolean excludeZero, boolean isIntegerMode) {
        // Mark a calculation as in process
        setCalculating(true);

        // Fresh zeroed arrays for the new bin count; until the result arrives the panel paints
        // empty bins.
        bins = new int[numBins];
        binMins = new double[numBins];
        binMaxs = new double[numBins];
        binRects = new Rectangle2D.Double[numBins];
        derivatives = new int[numBins];
        cumulatives = new int[numBins];

        viewer.updateHistogram();

        currentBin = -1;
        // Marking the panel initialized lets paintComponent call doPaint now that the arrays
        // exist.
        setInitialized(true);

        if (clearSelected) {
            clearSelected();
        }

        repaint();

        // The stat carries the freshly allocated arrays and the current selections into the
        // operation.
        AnalysisHistogramImpl stat = (AnalysisHistogramImpl) makeStat();

        // Pass these on to the operation classes to do the real work
        stat.setExcludeZero(excludeZero);
        stat.setIntegerMode(isIntegerMode);

        // The options are mirrored in the panel for isExcludeZero and isIntegerMode.
        this.setExcludeZero(excludeZero);
        this.setIntegerMode(isIntegerMode);

        if (useROI) {
            if (viewer.getROIManager().hasROI()) {
                // Records the call for scripting, with the bin count, range, ROI mask expression
                // and both options as text.
                viewer.recordAction("runHistogramROI", new String[] {
                        String.valueOf(numBins), String.valueOf(binsMin),
                        String.valueOf(binsMax),
                        viewer.getScriptObjectName() + ".roiData.availableMask",
                        ScriptUtils.convertBoolean(excludeZero),
                        ScriptUtils.convertBoolean(isIntegerMode)}, true);

                // In multislice mode the whole volume is processed in the background; the result
                // comes back through operationFinished, which calls finishedCalculation.
                if (Mango.getInstance().isMultisliceMode()) {
                    HistogramROIOp op = new HistogramROIOp(viewer,
                            viewer.getCurrentVolume(), viewer.getROIManager()
                                    .getBuffer(),
                            viewer.getROIManager().getAvailableMask(), stat);
                    OperationBuilder<Histogram> builder = new OperationBuilder<Histogram>(
                            viewer, op);
                    builder.runAsynchronously(this);
                } else {
                    // Otherwise only the displayed slice is processed at once: direction 0 covers
                    // the full X and Y extent at one Z index, 1 the full X and Z extent at one Y
                    // index, and any other value the full Y and Z extent at one X index.
                    int sliceDirection = viewer.getSliceDirection();
                    int sliceNumber = viewer.getSliceNumber();

                    HistogramROIOp op = new HistogramROIOp(viewer,
                            viewer.getCurrentVolume(), viewer.getROIManager()
                                    .getBuffer(),
                            viewer.getROIManager().getAvailableMask(), stat);

                    Volume volume = viewer.getVolume();

                    if (sliceDirection == 0) {
                        stat = (AnalysisHistogramImpl) op.process(new ImageBounds(
                                0, volume.getXDim() - 1, 0, volume.getYDim() - 1,
                                sliceNumber, sliceNumber));
                    } else if (sliceDirection == 1) {
                        stat = (AnalysisHistogramImpl) op.process(new ImageBounds(
                                0, volume.getXDim() - 1, sliceNumber,
                                sliceNumber, 0, volume.getZDim() - 1));
                    } else {
                        stat = (AnalysisHistogramImpl) op.process(new ImageBounds(
                                sliceNumber, sliceNumber, 0,
                                volume.getYDim() - 1, 0, volume.getZDim() - 1));
                    }

                    finishedCalculation(stat);
                }
            } else {
                // An ROI histogram with no ROI still ends the calculation, leaving all counts at
                // zero.
                finishedCalculation(null);
            }
        } else {
            viewer.recordAction("runHistogram", new String[] {
                    String.valueOf(numBins),
                    String.valueOf(binsMin),
                    String.valueOf(binsMax),
                    ScriptUtils.convertBoolean(excludeZero),
                    ScriptUtils.convertBoolean(isIntegerMode)}, true);

            if (Mango.getInstance().isMultisliceMode()) {
                HistogramOp op = new HistogramOp(viewer,
                        viewer.getCurrentVolume(), stat);
                OperationBuilder<Histogram> builder = new OperationBuilder<Histogram>(
                        viewer, op);
                builder.runAsynchronously(this);
            } else {
                int sliceDirection = viewer.getSliceDirection();
                int sliceNumber = viewer.getSliceNumber();

                HistogramOp op = new HistogramOp(viewer,
                        viewer.getCurrentVolume(), stat);
                Volume volume = viewer.getVolume();

                if (sliceDirection == 0) {
                    stat = (AnalysisHistogramImpl) op.process(new ImageBounds(0,
                            volume.getXDim() - 1, 0, volume.getYDim() - 1,
                            sliceNumber, sliceNumber));
                } else if (sliceDirection == 1) {
                    stat = (AnalysisHistogramImpl) op.process(new ImageBounds(0,
                            volume.getXDim() - 1, sliceNumber, sliceNumber, 0,
                            volume.getZDim() - 1));
                } else {
                    stat = (AnalysisHistogramImpl) op.process(new ImageBounds(
                            sliceNumber, sliceNumber, 0, volume.getYDim() - 1,
                            0, volume.getZDim() - 1));
                }

                finishedCalculation(stat);
            }
        }

        // Remembers which screen volume the histogram belongs to; in multislice mode this is set
        // before the background result arrives.
        currentOverlayCode = screenVolumeIndex;
    }

    /**
     * Update the histograms and return the a Histogram stat with the
     * calculations performed with the given parameters. The results are
     * handed to the panel on the GUI thread.
     * 
     * @param binCount
     * @param min
     * @param max
     * @param useROI
     * @param clearSelected
     * @return 
     */
    public Histogram updateStatsSync(int binCount, double min, double max,
                boolean useROI, boolean clearSelected, boolean excludeZero,
                boolean isIntegerMode, long roiMask) {

        // Mark a calculation as in process
        setCalculating(true);

        // Must run off the event dispatch thread, because SwingUtilities.invokeAndWait throws when
        // called from it.
        final int binTotal;

        // Integer mode ignores binCount and asks HistogramOp for a bin count based on the volume
        // and the min and max range.
        if (isIntegerMode) {
            double[] range = new double[2];
            range[0] = min;
            range[1] = max;
            binTotal = HistogramOp.getValidAutoBinNumber(
                    viewer.getCurrentVolume(), range);
        } else {
            binTotal = binCount;
        }

        final double minF = min;
        final double maxF = max;
        final boolean clearSelectedF = clearSelected;

        try {
            // The panel state that painting reads is replaced on the GUI thread.
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    // numBins, the range, the arrays, the hover bin and the selections are
                    // replaced together on the GUI thread, so a paint never sees a bin count that
                    // does not match the arrays.
                    numBins = binTotal;
                    binsMax = maxF;
                    binsMin = minF;
                    bins = new int[numBins];
                    binMins = new double[numBins];
                    binMaxs = new double[numBins];
                    binRects = new Rectangle2D.Double[numBins];
                    derivatives = new int[numBins];
                    cumulatives = new int[numBins];

                    currentBin = -1;
                    setInitialized(true);

                    if (clearSelectedF) {
                        clearSelected();
                    }
                }
            });
        } catch (InterruptedException ex) {
            // An interrupted or failing update is logged and the calculation still goes ahead.
            AppLogger.error(ex);
        } catch (InvocationTargetException ex) {
            AppLogger.error(ex);
        }

        // Runs after the GUI update, so makeStat below picks up the new arrays and bin count.
        viewer.updateHistogram();

        AnalysisHistogramImpl stat = (AnalysisHistogramImpl) makeStat();

        // Pass these on to the operation classes to do the real work
        stat.setExcludeZero(excludeZero);
        stat.setIntegerMode(isIntegerMode);

        // Unlike updateStats, every branch here produces its result before returning: multislice
        // mode runs the operation synchronously.
        if (useROI) {
            if (viewer.getROIManager().hasROI()) {
                viewer.recordAction("runHistogramROI", new String[] {
                        String.valueOf(numBins), String.valueOf(binsMin),
                        String.valueOf(binsMax),
                        viewer.getScriptObjectName() + ".roiData.availableMask",
                        ScriptUtils.convertBoolean(excludeZero),
                        ScriptUtils.convertBoolean(isIntegerMode)});

                if (Mango.getInstance().isMultisliceMode()) {
                    HistogramROIOp op = new HistogramROIOp(viewer,
                            viewer.getCurrentVolume(), viewer.getROIManager()
                                    .getBuffer(),
                            viewer.getROIManager().getAvailableMask(), stat);
                    OperationBuilder<Histogram> builder = new OperationBuilder<Histogram>(
                            viewer, op);
                    stat = (AnalysisHistogramImpl) builder.runSynchronously();
                } else {
                    int sliceDirection = viewer.getSliceDirection();
                    int sliceNumber = viewer.getSliceNumber();

                    HistogramROIOp op = new HistogramROIOp(viewer,
                            viewer.getCurrentVolume(), viewer.getROIManager()
                                    .getBuffer(),
                            viewer.getROIManager().getAvailableMask(), stat);

                    Volume volume = viewer.getVolume();

                    if (sliceDirection == 0) {
                        stat = (AnalysisHistogramImpl) op.process(new ImageBounds(
                                0, volume.getXDim() - 1, 0, volume.getYDim() - 1,
                                sliceNumber, sliceNumber));
                    } else if (sliceDirection == 1) {
                        stat = (AnalysisHistogramImpl) op.process(new ImageBounds(
                                0, volume.getXDim() - 1, sliceNumber,
                                sliceNumber, 0, volume.getZDim() - 1));
                    } else {
                        stat = (AnalysisHistogramImpl) op.process(new ImageBounds(
                                sliceNumber, sliceNumber, 0,
                                volume.getYDim() - 1, 0, volume.getZDim() - 1));
                    }
                }
            } else {
                // With no ROI the result is null, finishedCalculation keeps zero counts, and the
                // caller receives null.
                stat = null;
            }
        } else {
            viewer.recordAction("runHistogram", new String[] {
                    String.valueOf(numBins),
                    String.valueOf(binsMin),
                    String.valueOf(binsMax),
                    ScriptUtils.convertBoolean(excludeZero),
                    ScriptUtils.convertBoolean(isIntegerMode)}, true);

            if (Mango.getInstance().isMultisliceMode()) {
                HistogramOp op = new HistogramOp(viewer,
                        viewer.getCurrentVolume(), stat);
                OperationBuilder<Histogram> builder = new OperationBuilder<Histogram>(
                        viewer, op);
                stat = (AnalysisHistogramImpl) builder.runSynchronously();
            } else {
                int sliceDirection = viewer.getSliceDirection();
                int sliceNumber = viewer.getSliceNumber();

                HistogramOp op = new HistogramOp(viewer,
                        viewer.getCurrentVolume(), stat);
                Volume volume = viewer.getVolume();

                if (sliceDirection == 0) {
                    stat = (AnalysisHistogramImpl) op.process(new ImageBounds(0,
                            volume.getXDim() - 1, 0, volume.getYDim() - 1,
                            sliceNumber, sliceNumber));
                } else if (sliceDirection == 1) {
                    stat = (AnalysisHistogramImpl) op.process(new ImageBounds(0,
                            volume.getXDim() - 1, sliceNumber, sliceNumber, 0,
                            volume.getZDim() - 1));
                } else {
                    stat = (AnalysisHistogramImpl) op.process(new ImageBounds(
                            sliceNumber, sliceNumber, 0,
                            volume.getYDim() - 1, 0, volume.getZDim() - 1));
                }
            }
        }

        // Remembers which screen volume the histogram belongs to.
        currentOverlayCode = screenVolumeIndex;

        final AnalysisHistogramImpl statF = stat;
        final HistogramPanel closureThis = this;

        try {
            // Copies the results into the panel on the GUI thread and waits for that, so the panel
            // is current by the time the stat is returned.
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    closureThis.finishedCalculation(statF);
                }
            });
        } catch (InterruptedException ex) {
            AppLogger.error(ex);
        } catch (InvocationTargetException ex) {
            AppLogger.error(ex);
        }

        return stat;
    }

    /**
     * Same conversion and viewer refresh as setTransparency: percent transparency becomes a 0 to
     * 255 alpha.
     */
    protected void updateTransparency(int val) {
        transparency = val;

        int alpha = (int) ((100 - val) * 0.01 * 255 + 0.5);

        viewer.setHistogramAlpha(alpha);

        // Immediate update
        updateViewer();
    }

    /**
     * Get a list of the used indices in the histogram widget.
     * 
     * @param currentFirst
     * @return 
     */
    public Vector<Integer> getUsedIndices(boolean currentFirst) {
        // Colors whose first endpoint is set, in ascending order; with currentFirst the current
        // color, if used, is moved to the front. Example: used {1, 3, 5} with current 3 gives [3,
        // 1, 5], or [1, 3, 5] without currentFirst.
        Vector<Integer> indices = new Vector<Integer>();
        int currentROI = viewer.getRoiColor();

        boolean currentUsed = false;

        for (int ctr = 0; ctr < maxColors; ctr++) {
            if (selectedBin[ctr] != -1) {
                if (ctr == currentROI) {
                    if (currentFirst) {
                        currentUsed = true;
                    } else {
                        indices.add(ctr);
                    }
                } else {
                    indices.add(ctr);
                }
            }
        }

        if (currentUsed) {
            // Current color comes first
            indices.insertElementAt(currentROI, 0);
        }

        return indices;
    }

    @Override
    public String getCaptureType() {
        return "histogram";
    }

    /**
     * The panel records nothing itself; the viewer records the histogram runs in the update
     * methods.
     */
    @Override
    public void recordAction(String name, String[] argValues,
            boolean forceNeedsUserInput) {
        // Do nothing
    }

    @Override
    public void operationFinished(Object result, ImageVolume volume) {
        // Callback for the background operations started by updateStats; the result is expected to
        // be the AnalysisHistogramImpl that was passed in.
        this.finishedCalculation((AnalysisHistogramImpl) result);
    }

    /**
     * Set by updateStats only; updateStatsSync passes its options to the stat but leaves these two
     * fields unchanged.
     */
    public boolean isExcludeZero() {
        return excludeZero;
    }

    public void setExcludeZero(boolean excludeZero) {
        this.excludeZero = excludeZero;
    }

    public boolean isIntegerMode() {
        return integerMode;
    }

    public void setIntegerMode(boolean integerMode) {
        this.integerMode = integerMode;
    }
}
