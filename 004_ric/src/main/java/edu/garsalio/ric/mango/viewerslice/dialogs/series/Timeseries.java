/*
 * Plots one per-timepoint statistic of a selected ROI as a line graph and lets the user pick
 * timepoints on it, overlaying any curves the user kept. Choosing an ROI (setROIs, nextPoint,
 * prevPoint, setCurrentROI) leads to updateTimeseries, which fetches one AnalysisImpl per
 * timepoint. updateStats turns those into parallel values, derivatives and cumulatives arrays for
 * the chosen datatype, and updateHighestAndLongest sets the axis range that doPaint and
 * getLineGraph scale by. The three mode flags pick which array is drawn, selected and kept. Mouse
 * and keyboard steps map to a timepoint index and push it to the viewer, with currentIndex -1
 * meaning no selection.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.series;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;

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
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

public class Timeseries extends JComponent implements MouseListener, MouseMotionListener, Capturable {

  /**
   * One analysis per timepoint of the current ROI, rebuilt by updateTimeseries and read by
   * updateStats when the datatype changes.
   */
  private AnalysisImpl stats[];
  /**
   * The loaded ROIs. currentROI is one of them, found by identity, or null.
   */
  private ROI currentROI, rois[];
  private TimeseriesTool dialog;
  private Vector<ROI> allPoints;
  /**
   * After construction and after any setAs*Mode call, exactly one of the three mode flags is true.
   * With manualAxisRange set, updateHighestAndLongest leaves the axis range alone. While updating
   * is set, doPaint shows a notice instead of the live curve. yAxisSelected brightens the y-axis
   * box while the axis dialog is open.
   */
  private boolean isCumulativesMode, isDataMode, isDerivativesMode, isPressed,
      manualAxisRange, mouseIsInside, updating, yAxisSelected;
  /**
   * Whether the x-axis is labelled with the timepoints' real time offsets rather than their
   * 1-based indices.
   */
  private boolean showAsTime;
  /**
   * lowest and highest bound the y-axis. mean is the average of values. The three arrays run in
   * parallel, with one entry per timepoint.
   */
  private double highest, lowest, mean, cumulatives[], derivatives[], values[];
  /**
   * currentIndex is the selected timepoint, or -1 for none. longest is the x-axis length in
   * points: the longest of the drawn and kept arrays. datatype is one of the TYPE_* constants.
   */
  private int currentIndex, datatype, longest, numPoints;
  /**
   * Reused on each paint to draw the ring around the selected point.
   */
  private final Ellipse2D.Double marker = new Ellipse2D.Double();
  private final SliceViewer viewer;
  /**
   * Curves kept by keep(), stored as the array objects themselves. updateStats always allocates
   * fresh arrays, so a kept array is never overwritten later.
   */
  private final Vector<double[]> keepValues = new Vector<>();

  /**
   * Dashed outline used for the y-axis hover box.
   */
  private static final Stroke STROKE_DASH = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE,
      BasicStroke.JOIN_MITER, 10.0f, new float[]{5.0f, 5.0f}, 0.0f);
  private static final long serialVersionUID = 1L;

  public static final Color AXIS_COLOR_SELECTED_Y = new Color(200, 200, 200);
  public static final Color AXIS_COLOR_Y = new Color(200, 200, 200, 128);
  public static final Color DATA_COLOR = new Color(0, 0, 0, 175);
  public static final Font FONT = new Font("SansSerif", Font.BOLD, 10);
  public static final Font FONT_LABEL = new Font("SansSerif", Font.PLAIN, 14);
  public static final Font FONT_LARGE = new Font("SansSerif", Font.PLAIN, 40);
  public static final Font FONT_MEDIUM = new Font("SansSerif", Font.BOLD, 14);
  public static final Font FONT_MEDIUM2 = new Font("SansSerif", Font.PLAIN, 14);
  public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);
  public static final MangoNumberFormatter FORMATTER_LARGE = new MangoNumberFormatter(1);
  public static final String UPDATING = "Updating...";
  public static final Stroke STROKE = new BasicStroke(2.0f);
  public static final Stroke STROKE_STORED = new BasicStroke(3.0f);
  /**
   * The plot area is the component size minus these margins: width minus 85 and height minus 45.
   */
  public static final int INSETS_BOTTOM = 30;
  public static final int INSETS_LEFT = 60;
  public static final int INSETS_RIGHT = 25;
  public static final int INSETS_TOP = 15;
  public static final int TYPE_MAX = 1;
  /**
   * updateStats maps each TYPE_* value to one AnalysisImpl getter, and any other value plots as 0.
   */
  public static final int TYPE_MEAN = 0;
  public static final int TYPE_MIN = 2;
  public static final int TYPE_SD = 3;
  public static final int TYPE_SUM = 4;
  public static final int TYPE_VOLUME = 5;


  public Timeseries(SliceViewer aViewer) {
    super();
    viewer = aViewer;
    // Starts with no selection, in data mode, plotting the mean.
    currentIndex = -1;
    isDataMode = true;
    datatype = TYPE_MEAN;
    addMouseListener(this);
    addMouseMotionListener(this);
    setMinimumSize(TimeseriesTool.CROSSSECTION_SIZE);
    setPreferredSize(TimeseriesTool.CROSSSECTION_SIZE);
    setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
  }

  @Override
  public BufferedImage captureImage() {

    // Renders through the same doPaint into an off-screen ARGB image of the current size.
    BufferedImage bi = new BufferedImage(
        getSize().width, getSize().height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = (Graphics2D) bi.getGraphics();
    // doPaint fills the clip shape as the background, so a clip must be set on the fresh image
    // graphics.
    g2d.setClip(0, 0, getSize().width, getSize().height);
    doPaint(g2d, getSize().width, getSize().height);

    return bi;
  }

  public void clear() {
    // Dropping every kept curve can shrink the axis range, so the range is recomputed before
    // repainting.
    keepValues.clear();
    updateHighestAndLongest();
    repaint();
  }

  @Override
  public File getCaptureDir() {
    return viewer.getLoadedFile().getParentFile();
  }

  @Override
  public String getCaptureName() {

    // Cuts at the first dot, so "scan.nii.gz" gives "scan_series".
    String name = viewer.getLoadedFile().getName();
    if (name.indexOf('.') != -1) {
      name = name.substring(0, name.indexOf('.'));
    }
    name += "_series";

    return name;
  }

  public ROI getCurrentROI() {
    return currentROI;
  }

  public Vector<double[]> getKeepValues() {
    return keepValues;
  }

  public int getNumPoints() {
    return numPoints;
  }

  public JFrame getParentFrame() {
    return dialog;
  }

  public ROI[] getROIs() {
    return rois;
  }

  public String getTrUnits() {
    return viewer.getCurrentScreenVolume().getVolume().getTimeUnitString();
  }

  /**
   * The array for the active mode, or null when no series has been computed.
   */
  public double[] getValues() {

    double drawValues[] = null;
    if(isDataMode) {
      drawValues = values;
    } else if(isDerivativesMode) {
      drawValues = derivatives;
    } else if(isCumulativesMode) {
      drawValues = cumulatives;
    }

    return drawValues;
  }

  public Volume getVolume() {
    return viewer.getVolume();
  }

  public Coordinate getWorldOrigin() {
    return viewer.getOrigin();
  }

  public boolean isWorldMode() {
    return viewer.getToolBox().isWorldMode();
  }

  public boolean isShowAsTime() {
    return showAsTime;
  }

  @Override
  public void mouseClicked(MouseEvent me) {}

  @Override
  public void mouseDragged(MouseEvent me) {

    double drawValues[] = null;
    if(isDataMode) {
      drawValues = values;
    } else if(isDerivativesMode) {
      drawValues = derivatives;
    } else if(isCumulativesMode) {
      drawValues = cumulatives;
    }

    // Dragging moves both the selection and the viewer's timepoint, and repaints only when the
    // index actually changed.
    if(drawValues != null && drawValues.length > 0) {
      if(updateSelectedPoint(me.getPoint())) {
        if(currentIndex != -1) {
          viewer.setCurrentTimepoint(currentIndex, viewer.getCurrentVolume());
        }
        repaint();
      }
    }
  }

  @Override
  public void mouseEntered(MouseEvent me) {

    double drawValues[] = null;
    mouseIsInside = true;
    if(isDataMode) {
      drawValues = values;
    } else if(isDerivativesMode) {
      drawValues = derivatives;
    } else if(isCumulativesMode) {
      drawValues = cumulatives;
    }

    // Entering selects the point under the cursor but does not move the viewer's timepoint.
    if(drawValues != null && drawValues.length > 0) {
      updateSelectedPoint(me.getPoint());
      repaint();
    }
  }

  @Override
  public void mouseExited(MouseEvent me) {
    // Clearing the index hides the marker, the value text and the hover box.
    currentIndex = -1;
    mouseIsInside = false;
    repaint();
  }

  @Override
  public void mouseMoved(MouseEvent me) {

    double drawValues[] = null;
    mouseIsInside = true;
    if(isDataMode) {
      drawValues = values;
    } else if(isDerivativesMode) {
      drawValues = derivatives;
    } else if(isCumulativesMode) {
      drawValues = cumulatives;
    }

    // Hovering only changes the highlighted point. Only press, drag and the step methods move the
    // viewer.
    if(drawValues != null && drawValues.length > 0) {
      if(updateSelectedPoint(me.getPoint())) {
        repaint();
      }
    }
  }

  @Override
  public void mousePressed(MouseEvent me) {

    double drawValues[] = null;
    if(isDataMode) {
      drawValues = values;
    } else if(isDerivativesMode) {
      drawValues = derivatives;
    } else if(isCumulativesMode) {
      drawValues = cumulatives;
    }

    // Every press selects the point under the cursor first. The first click of a double click has
    // therefore already moved the timepoint before the axis dialog opens.
    if(drawValues != null && drawValues.length > 0) {
      updateSelectedPoint(me.getPoint());
      isPressed = true;
      if(me.getClickCount() == 2) {
        // Set before the dialog so the y-axis box is drawn brightened while it is open.
        yAxisSelected = true;
        repaint();
        final Volume currentVolume = viewer.getCurrentVolume();
        final AxisPanel dialogPanel = new AxisPanel(
            lowest, highest, manualAxisRange,
            currentVolume.getImageMin(), currentVolume.getImageMax());
        MangoFocusableOptionPane jopf =
            new MangoFocusableOptionPane(
                dialog,
                dialogPanel,
                "Set Y-Axis",
                JOptionPane.DEFAULT_OPTION);
        final int selection = jopf.show();
        // On OK, manual mode takes the range from the panel, while automatic mode recomputes it
        // from the data. Any other choice leaves the range unchanged.
        if(selection == JOptionPane.OK_OPTION) {
          manualAxisRange = dialogPanel.isGlobalAxisMode();
          if(manualAxisRange) {
            lowest = dialogPanel.getMin();
            highest = dialogPanel.getMax();
          } else {
            updateHighestAndLongest();
          }
        }
        mouseIsInside = false;
        yAxisSelected = false;
      } else if(currentIndex != -1) {
        viewer.setCurrentTimepoint(currentIndex, viewer.getCurrentVolume());
      }
      repaint();
    }
  }

  @Override
  public void mouseReleased(MouseEvent me) {
    isPressed = false;
    repaint();
    // Hands keyboard focus back to the parent frame after every release.
    dialog.requestFocus();
  }

  @Override
  public void paintComponent(Graphics g) {
    Graphics2D g2d = (Graphics2D) g;
    doPaint(g2d, ((int) getSize().getWidth()), ((int) getSize().getHeight()));
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
    repaint();
  }

  public void setIsPressedState(boolean pressed) {
    // Without a current ROI the pressed state is not changed. Pressing with nothing selected
    // starts at the first timepoint.
    if (currentROI != null) {
      isPressed = pressed;
      if (isPressed) {
        if (currentIndex == -1) {
          currentIndex = 0;
        }
        viewer.setCurrentTimepoint(currentIndex, viewer.getCurrentVolume());
      }
    }
    repaint();
  }

  public void setParentFrame(TimeseriesTool aFrame) {
    dialog = aFrame;
  }

  public void setShowAsTime(boolean asTime) {
    showAsTime = asTime;
  }

  /**
   * The real time offset at a 0-based timepoint position of the current volume. A position
   * between two timepoints lies as far between their offsets.
   */
  private double getTimeOffset(double index) {
    // For example, index 2.5 with offsets 4.0 at timepoint 2 and 6.0 at 3 gives 5.0. A whole index
    // skips the second lookup, so the last timepoint never reads the offset after it.
    final Volume volume = viewer.getCurrentScreenVolume().getVolume();
    final int before = (int) Math.floor(index);
    final double fraction = index - before;
    double offset = volume.getRealTimeOffset(before);
    if(fraction > 0) {
      offset += fraction * (volume.getRealTimeOffset(before + 1) - offset);
    }
    return offset;
  }

  public void updateTimeseries() {

    // The timepoint count comes from the current screen volume. stats is sized to it and refilled
    // from the ROI, one call per timepoint.
    if(currentROI != null) {
      final int numTimepoints =
          viewer.getCurrentScreenVolume().getVolume().getNumTimepoints();
      stats = new AnalysisImpl[numTimepoints];
      allPoints = new Vector<>();
      allPoints.add(currentROI);
      for(int ctr = 0; ctr < numTimepoints; ctr++) {
        stats[ctr] = (AnalysisImpl) currentROI.getStats(ctr);
      }
      updateStats();
    } else {
      // Without an ROI the live series is cleared, and the range is rebuilt from the kept curves
      // alone.
      clearCurrent();
      updateHighestAndLongest();
    }
    repaint();
    // Cleared on every path, so a finished update always removes the notice.
    updating = false;
  }

  protected boolean canKeep() {
    return currentROI != null;
  }

  protected void clearCurrent() {
    // highest is reset here but lowest is not. The following updateHighestAndLongest call resets
    // both unless the range is manual.
    currentROI = null;
    highest = 0;
    values = null;
    derivatives = null;
    cumulatives = null;
    stats = null;
  }

  protected void decrementSelectedPoint() {

    double drawValues[] = null;
    if(isDataMode) {
      drawValues = values;
    } else if(isDerivativesMode) {
      drawValues = derivatives;
    } else if(isCumulativesMode) {
      drawValues = cumulatives;
    }

    if(drawValues != null && drawValues.length > 0) {
      // Stepping back from the first point, or from no selection (-1 becomes -2), wraps to the
      // last point. With 10 points, 0 becomes 9.
      currentIndex--;
      if(currentIndex < 0 || currentIndex >= drawValues.length) {
        currentIndex = drawValues.length - 1;
      }
      if(currentIndex != -1) {
        viewer.setCurrentTimepoint(currentIndex, viewer.getCurrentVolume());
      }
      repaint();
    }
  }

  protected boolean hasKeptValues() {
    return keepValues.size() > 0;
  }

  protected boolean hasNextROI() {
    // True whenever any ROI is loaded, because nextPoint wraps around.
    return rois != null && rois.length > 0;
  }

  protected boolean hasPrevROI() {
    final int currentIndex = getCurrentIndex();
    return rois != null && rois.length > 0 && currentIndex > 0;
  }

  protected void incrementSelectedPoint() {

    double drawValues[] = null;
    if(isDataMode) {
      drawValues = values;
    } else if(isDerivativesMode) {
      drawValues = derivatives;
    } else if(isCumulativesMode) {
      drawValues = cumulatives;
    }

    if(drawValues != null && drawValues.length > 0) {
      // Stepping past the last point clears the selection, and the next step starts again at 0.
      // The cycle runs -1, 0 … n-1, -1.
      currentIndex++;
      if(currentIndex < 0 || currentIndex >= drawValues.length) {
        currentIndex = -1;
      }
      if(currentIndex != -1) {
        viewer.setCurrentTimepoint(currentIndex, viewer.getCurrentVolume());
      }
      repaint();
    }
  }

  protected void keep() {

    double drawValues[] = null;
    if(isDataMode) {
      drawValues = values;
    } else if(isDerivativesMode) {
      drawValues = derivatives;
    } else if(isCumulativesMode) {
      drawValues = cumulatives;
    }

    // Stores the active mode's array itself. Since the live arrays are replaced on the next
    // update, it remains as a snapshot.
    if(drawValues != null && drawValues.length > 0) {

      keepValues.add(drawValues);
    }
    repaint();
  }

  protected ROI nextPoint() {

    int currentIndex = getCurrentIndex();
    // Wraps with modulo, so with 3 ROIs the third moves to the first. This needs a non-empty rois,
    // which hasNextROI checks.
    currentIndex++;
    currentIndex %= rois.length;
    currentROI = rois[currentIndex];
    updateHighlighting(false);
    // The step is recorded for scripting before the series is recomputed.
    viewer.recordAction(
        "runSeriesROI",
        new String[] {
          viewer.getScriptObjectName() + ".roiData.selectedROIs",
        },
        true);
    updateTimeseries();

    return currentROI;
  }

  /**
   * Makes the given ROI current if it is one of the loaded ROIs.
   * @param roi
   */
  public void setCurrentROI(ROI roi) {

    int index = -1;

    if(rois != null) {

      // Matching is by identity, and an ROI not in the loaded list is ignored. Unlike nextPoint
      // and prevPoint, no action is recorded here.
      for(int ctr = 0; ctr < rois.length; ctr++) {
        if(rois[ctr] == roi) {
          index = ctr;
          break;
        }
      }

      if(index != -1) {
        currentROI = roi;
        updateHighlighting(false);
        updateTimeseries();
      }
    }
  }

  protected ROI prevPoint() {

    // Requires a position above 0, which hasPrevROI checks.
    final int currentIndex = getCurrentIndex();
    currentROI = rois[currentIndex - 1];
    updateHighlighting(false);
    viewer.recordAction(
        "runSeriesROI",
        new String[] {
          viewer.getScriptObjectName() + ".roiData.selectedROIs",
        },
        true);
    updateTimeseries();

    return currentROI;
  }

  protected void setAsCumulativesMode() {
    // Every mode change drops all kept curves and then rebuilds the series for the new mode.
    isDataMode = false;
    isDerivativesMode = false;
    isCumulativesMode = true;
    clear();
    updateTimeseries();
  }

  protected void setAsDataMode() {
    isDataMode = true;
    isDerivativesMode = false;
    isCumulativesMode = false;
    clear();
    updateTimeseries();
  }

  protected void setAsDerivativesMode() {
    isDataMode = false;
    isDerivativesMode = true;
    isCumulativesMode = false;
    clear();
    updateTimeseries();
  }

  protected void setDatatype(int datatype) {
    this.datatype = datatype;
    // Reuses the stats already fetched rather than asking the ROI again. Kept curves are dropped
    // because they hold the old datatype.
    if(currentROI != null) {
      clear();
      updateStats();
      repaint();
    }
  }

  protected ROI setROIs(List<ROI> someROIs) {

    // Unhighlights the old list first, so ROIs missing from the new list do not stay highlighted.
    updateHighlighting(true);

    rois = someROIs.toArray(new ROI[someROIs.size()]);

    final ROI oldCurrentROI = currentROI;

    if(rois != null && rois.length > 0) {
      if(oldCurrentROI != null) {
        int currentPointIndex = 0;
        // The old selection is carried over by label. The last ROI with an equal label wins, and
        // index 0 is used if none matches.
        for(int ctr = 0; ctr < rois.length; ctr++) {
          if(rois[ctr].getLabel(true).equals(oldCurrentROI.getLabel(true))) {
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

    // The action is recorded and the series recomputed only when the current ROI object changed.
    // If the same object is still in the list, the existing series stays.
    if(oldCurrentROI != currentROI) {
      viewer.recordAction(
          "runSeriesROI",
          new String[] {
            viewer.getScriptObjectName() + ".roiData.selectedROIs",
          },
          true);

      updateTimeseries();
    }

    return currentROI;
  }

  /**
   * Removes the highlight from all ROIs and, unless clearOnly is set, highlights the current ROI.
   * @param clearOnly
   */
  protected void updateHighlighting(boolean clearOnly) {

    if(rois != null) {
      for(ROI roi : rois) {
        roi.setHighlighted(false);
      }
      if(!clearOnly) {
        if(currentROI != null) {
          currentROI.setHighlighted(true);
        }
      }
    }
  }

  protected void updateROI(ROI aROI) {
    // Changes to any ROI other than the current one are ignored.
    if(currentROI == aROI) {
      updateTimeseries();
    }
  }

  private void doPaint(Graphics2D g2d, int sizeWidth, int sizeHeight) {

    final int width = sizeWidth - INSETS_LEFT - INSETS_RIGHT;
    final int height = sizeHeight - INSETS_TOP - INSETS_BOTTOM;
    int keepIndex = 0;

    Stroke oldStroke = g2d.getStroke();
    g2d.setFont(FONT);
    g2d.setColor(Color.GRAY);
    // The whole clip area is filled as the background before the axes are drawn over it.
    g2d.fill(g2d.getClip());
    g2d.setColor(Color.WHITE);
    g2d.drawLine(INSETS_LEFT, height + INSETS_TOP,
        width + INSETS_LEFT, height + INSETS_TOP);
    g2d.drawLine(INSETS_LEFT, INSETS_TOP, INSETS_LEFT, height + INSETS_TOP);

    g2d.setColor(Color.LIGHT_GRAY);
    g2d.setStroke(STROKE);
    // The cursor line follows the viewer's current timepoint, not currentIndex, and is drawn only
    // while a point is selected. With width 400 and longest 11, timepoint 5 lands at x = 60 + 400
    // * 5 / 10 = 260.
    if(currentIndex != -1) {
      g2d.drawLine(
          (int) ((double) INSETS_LEFT + (width * ((viewer.getCurrentScreenVolume().getVolume().
              getCurrentTimepoint()) / (double) (longest - 1)))),
              INSETS_TOP,
              (int) ((double) INSETS_LEFT + (width * ((viewer.getCurrentScreenVolume().getVolume().
                  getCurrentTimepoint()) / (double) (longest - 1)))),
                  height + INSETS_TOP);
    }
    g2d.setStroke(oldStroke);

    g2d.setColor(Color.WHITE);
    double drawValues[] = null;
    if(isDataMode) {
      drawValues = values;
    } else if(isDerivativesMode) {
      drawValues = derivatives;
    } else if(isCumulativesMode) {
      drawValues = cumulatives;
    }


    if((drawValues != null && drawValues.length > 0) || keepValues.size() > 0) {

      // Five x ticks sit at quarter positions, labelled 1-based. With longest 11 the labels are 1,
      // 3.5, 6, 8.5 and 11 before formatting.
      for(int ctr = 0; ctr < 5; ctr++) {
        double temp = (((longest - 1) * (0.25 * ctr)) + 1);
        String string = FORMATTER.format(temp);
        // Shown as time, the label is the real time offset at that position instead.
        if(showAsTime) {
          // temp - 1 returns to a 0-based position, and quarter positions that fall between
          // timepoints are interpolated by getTimeOffset.
          string = FORMATTER_LARGE.format(getTimeOffset(temp - 1));
        }
        TextLayout textLayout = new TextLayout(string, FONT, g2d.getFontRenderContext());
        int textLayoutWidth = (int) textLayout.getBounds().getWidth();
        int startX = (int) (width * (0.25 * ctr)) + INSETS_LEFT;
        g2d.drawLine(startX, height + INSETS_TOP,
            startX, height + INSETS_TOP + 2);
        g2d.drawString(string,
            startX - textLayoutWidth / 2,
            height + INSETS_BOTTOM);
      }
      // Y ticks run from highest at the top (ctr 0) down to lowest at the bottom.
      for(int ctr = 0; ctr < 5; ctr++) {
        String string = FORMATTER_LARGE.format(((highest - lowest) * (0.25 * (4 - ctr))) + lowest);
        TextLayout textLayout = new TextLayout(string, FONT, g2d.getFontRenderContext());
        int textLayoutWidth = (int) textLayout.getBounds().getWidth();
        int startY = (int) (height * (0.25 * ctr)) + INSETS_TOP + 5;
        g2d.drawLine(INSETS_LEFT - 2, startY - 5, INSETS_LEFT, startY - 5);
        g2d.drawString(
            string,
            INSETS_LEFT / 2 - textLayoutWidth / 2,
            startY);
      }

      g2d.setStroke(STROKE_STORED);
      g2d.setColor(Color.DARK_GRAY);

      for(Enumeration<double[]> en = keepValues.elements(); en.hasMoreElements();) {
        double someValues[] = en.nextElement();
        // The kept array that is also the live array is skipped so it is not drawn twice. Kept
        // colours cycle through 64 indices.
        if(someValues != drawValues) {
          g2d.setColor(ROIColor.getTransparentColor(keepIndex++));
          g2d.draw(getLineGraph(someValues));
          keepIndex %= 64;
        }
      }

      g2d.setStroke(STROKE);

      // While updating, only the notice is drawn. The live curve, marker and texts wait for the
      // next paint.
      if(updating) {
        g2d.setFont(FONT_MEDIUM);
        TextLayout textLayout = new TextLayout(UPDATING, FONT_MEDIUM, g2d.getFontRenderContext());
        int textLayoutWidth = (int) textLayout.getBounds().getWidth();
        int textLayoutHeight = (int) textLayout.getBounds().getHeight();
        g2d.drawString(UPDATING,
            (width / 2) - (textLayoutWidth / 2) + INSETS_LEFT,
            (height / 2) - (textLayoutHeight / 2));
      } else {
        if(drawValues != null && drawValues.length > 0) {
          g2d.setColor(Color.WHITE);
          g2d.draw(getLineGraph(drawValues));
          if(currentIndex != -1) {

            g2d.setColor(DATA_COLOR);
            // The same x and y scaling as getLineGraph puts a 5-pixel ring around the selected
            // sample.
            marker.setFrame(
                ((int) (((double) INSETS_LEFT)
                    + (width * (currentIndex / ((double) longest - 1))))) - 2,
                (int) (height + INSETS_TOP
                    - (height * ((drawValues[currentIndex] - lowest) / (highest - lowest)))) - 2,
                5,
                5);
            g2d.draw(marker);

            g2d.setFont(FONT_LARGE);
            final String valueText = FORMATTER_LARGE.format(drawValues[currentIndex]);
            TextLayout textLayout = new TextLayout(valueText, FONT_LARGE,
                g2d.getFontRenderContext());
            int textLayoutWidth = (int) textLayout.getBounds().getWidth();
            int textLayoutHeight = (int) textLayout.getBounds().getHeight();
            g2d.drawString(valueText,
                (width / 2) - (textLayoutWidth / 2) + INSETS_LEFT,
                (height / 2) + (textLayoutHeight / 2));

            g2d.setFont(FONT_MEDIUM);
            String pointText = viewer.getCurrentVolume().getLabel(currentIndex, null);

            // A volume label for the timepoint wins. Otherwise the time offset is shown in world
            // mode, unless the base volume forces indices, or whenever it forces world display. If
            // neither applies, the 1-based index is shown.
            if(StringUtils.isBlank(pointText)) {
              if((viewer.getToolBox().isWorldMode()
                  && !viewer.getBaseScreenVolume().getVolume().isForceDisplayIndex())
                  || viewer.getBaseScreenVolume().getVolume().isForceDisplayWorld()) {
                pointText = "(Time = "
                    + FORMATTER.format(viewer.getCurrentScreenVolume().getVolume().
                        getRealTimeOffset(currentIndex))
                        + viewer.getCurrentScreenVolume().getVolume().getTimeUnitString() + ")";
              } else {
                pointText = "(Index = " + (currentIndex + 1) + ")";
              }
            }
            textLayout = new TextLayout(pointText, FONT_MEDIUM, g2d.getFontRenderContext());
            textLayoutWidth = (int) textLayout.getBounds().getWidth();
            int textLayoutHeight2 = (int) textLayout.getBounds().getHeight();
            final int stringLoc = ((height / 2) + (textLayoutHeight / 2) + (textLayoutHeight2 / 2))
                + 10;
            g2d.drawString(pointText,
                (width / 2) - (textLayoutWidth / 2) + INSETS_LEFT,
                stringLoc);

            // The ROI label, in the ROI's own colour, sits one and a half text heights below the
            // point text.
            final String label = currentROI.getLabel(true);
            if(StringUtils.isNotBlank(label)) {
              g2d.setFont(FONT_LABEL);
              final int labelTextWidth = (int) new TextLayout(label, FONT_LABEL,
                  g2d.getFontRenderContext()).getBounds().getWidth();
              final int labelTextHeight = (int) new TextLayout(label, FONT_LABEL,
                  g2d.getFontRenderContext()).getBounds().getHeight();
              g2d.setColor(ROIColor.getColor(currentROI.getColor()));
              g2d.drawString(label, (width / 2) - (labelTextWidth / 2) + INSETS_LEFT,
                  stringLoc + (int) (labelTextHeight * 1.5));
            }
          } else if(mouseIsInside) {

            // With no point selected, the dashed box marks the y-axis column that a double click
            // configures.
            g2d.setStroke(STROKE_DASH);
            if(yAxisSelected) {
              g2d.setColor(AXIS_COLOR_SELECTED_Y);
            } else {
              g2d.setColor(AXIS_COLOR_Y);
            }

            g2d.drawRect(4, 4, INSETS_LEFT - 8, height + INSETS_TOP + INSETS_BOTTOM - 8);
          }
        }

        // The mean tick and its value are drawn only in data mode while a point is selected, at
        // the mean's height on the y scale.
        if(isDataMode && currentIndex != -1) {
          g2d.setFont(FONT);
          g2d.setStroke(oldStroke);
          final String meanString = FORMATTER_LARGE.format(mean);
          final int startY = (int) ((((highest - mean) / (highest - lowest)) * height)
              + INSETS_TOP + 5);

          g2d.setColor(Color.BLACK);
          g2d.drawLine(INSETS_LEFT - 2, startY - 5, INSETS_LEFT, startY - 5);
          g2d.drawString(
              meanString,
              INSETS_LEFT + 4,
              startY);
        }
      }
    } else {
      g2d.setColor(Color.LIGHT_GRAY);
      g2d.setFont(FONT_MEDIUM2);

      // This prompt is shown when there is neither a live series nor any kept curve.
      final String valueText = "Select a point, line, or mask to begin.";
      TextLayout textLayout = new TextLayout(valueText, FONT_MEDIUM,
          g2d.getFontRenderContext());
      int textLayoutWidth = (int) textLayout.getBounds().getWidth();
      int textLayoutHeight = (int) textLayout.getBounds().getHeight();
      g2d.drawString(valueText,
          (width / 2) - (textLayoutWidth / 2) + INSETS_LEFT,
          (height / 2) + (textLayoutHeight / 2) + 10);
    }
  }

  private int getCurrentIndex() {

    // Returns the position of the current ROI in rois by identity. It is 0 when there is no
    // current ROI or it is not in the list, so stepping treats it as the first.
    int currentIndex = 0;

    if(currentROI != null) {
      for(int ctr = 0; ctr < rois.length; ctr++) {
        if(currentROI == rois[ctr]) {
          currentIndex = ctr;
        }
      }
    }

    return currentIndex;
  }

  private Shape getLineGraph(double someValues[]) {

    GeneralPath path = null;
    // Sizes come from the component rather than doPaint's arguments. captureImage renders at the
    // component size, so the two agree.
    final int width = (int) (getSize().getWidth() - INSETS_LEFT - INSETS_RIGHT);
    final int height = (int) (getSize().getHeight() - INSETS_TOP - INSETS_BOTTOM);

    // Returns null for a null or empty array. Points are spaced by longest, so a shorter curve
    // fills only the left part of the axis.
    if(someValues != null && someValues.length > 0) {
      path = new GeneralPath();
      path.moveTo(
          INSETS_LEFT,
          (int) (height + INSETS_TOP - (height * ((someValues[0] - lowest) / (highest - lowest)))));
      for(int ctr = 1; ctr < someValues.length; ctr++) {
        path.lineTo(
            (int) (INSETS_LEFT
                + (width * (ctr / ((double) longest - 1)))),
            (int) (height + INSETS_TOP -
                (height * ((someValues[ctr] - lowest) / (highest - lowest)))));
      }
    }
    return path;
  }

  private void updateHighestAndLongest() {

    // A manual range freezes lowest, highest and longest alike.
    if(manualAxisRange) {
      return;
    }

    // With no data at all the range stays inverted (lowest MAX_VALUE, highest -MAX_VALUE) and
    // longest stays 0.
    lowest = Double.MAX_VALUE;
    highest = -Double.MAX_VALUE;
    longest = 0;
    double[] drawValues = null;

    if(isDataMode) {
      drawValues = values;
    } else if(isDerivativesMode) {
      drawValues = derivatives;
    } else if(isCumulativesMode) {
      drawValues = cumulatives;
    }

    if(drawValues != null && drawValues.length > 0) {
      for(double value : drawValues) {
        if(value > highest) {
          highest = value;
        }
        if(value < lowest) {
          lowest = value;
        }
      }
      longest = drawValues.length;
    }

    if(keepValues.size() > 0) {
      for(Enumeration<double[]> en = keepValues.elements(); en.hasMoreElements();) {
        double[] someValues = en.nextElement();
        // Kept arrays are compared with values, not with the active mode's array.
        if(someValues != values) {
          if(longest < someValues.length) {
            longest = someValues.length;
          }
          for(double someValue : someValues) {
            if(someValue > highest) {
              highest = someValue;
            }
            if(someValue < lowest) {
              lowest = someValue;
            }
          }
        }
      }
    }
  }

  private boolean updateSelectedPoint(Point aPoint) {

    double[] drawValues = null;

    if(isDataMode) {
      drawValues = values;
    } else if(isDerivativesMode) {
      drawValues = derivatives;
    } else if(isCumulativesMode) {
      drawValues = cumulatives;
    }

    final int oldCurrentIndex = currentIndex;
    int width =
        (int) (getSize().getWidth() - INSETS_LEFT - INSETS_RIGHT);

    // Points left of the y-axis give a negative position and clear the selection.
    if(((aPoint.x - INSETS_LEFT) / ((double) width) * (longest - 1)) < 0) {
      currentIndex = -1;
    } else {
      // Rounds to the nearest timepoint. With width 400 and longest 11, x = 90 gives 30 / 400 * 10
      // = 0.75, plus 0.5 makes 1.25, so index 1.
      currentIndex = (int) (((aPoint.x - INSETS_LEFT)
          / ((double) width) * (longest - 1)) + .5d);
      if(drawValues != null && drawValues.length > 0 &&
          (currentIndex < 0 || currentIndex >= drawValues.length)) {
        currentIndex = -1;
      }
    }

    // Callers repaint only when this reports a change.
    return oldCurrentIndex != currentIndex;
  }

  private void updateStats() {

    mean = 0.0;
    final int numTimepoints = viewer.getCurrentScreenVolume().getVolume().getNumTimepoints();
    values = new double[numTimepoints];
    derivatives = new double[numTimepoints];
    cumulatives = new double[numTimepoints];

    for(int ctr = 0; ctr < numTimepoints; ctr++) {
      final double value;
      // TYPE_VOLUME plots the analysis count.
      if(datatype == TYPE_MEAN) {
        value = stats[ctr].getMean();
      } else if(datatype == TYPE_MIN) {
        value = stats[ctr].getMinValue();
      } else if(datatype == TYPE_MAX) {
        value = stats[ctr].getMaxValue();
      } else if(datatype == TYPE_SUM) {
        value = stats[ctr].getSum();
      } else if(datatype == TYPE_SD) {
        value = stats[ctr].getStandardDev();
      } else if(datatype == TYPE_VOLUME) {
        value = stats[ctr].getCount();
      } else {
        value = 0;
      }
      mean += value;
      values[ctr] = value;
      // For values 2, 5, 4, derivatives are 0, 3, -1 and cumulatives are 2, 7, 11.
      if(ctr == 0) {
        derivatives[0] = 0;
      } else {
        derivatives[ctr] = (values[ctr] - values[ctr - 1]);
      }
      if(ctr == 0) {
        cumulatives[0] = values[0];
      } else {
        cumulatives[ctr] = values[ctr] + cumulatives[ctr - 1];
      }
    }

    if(values != null && values.length > 0) {
      mean /= values.length;
    }
    // The axis range always follows the new arrays, unless it is manual.
    updateHighestAndLongest();
  }

  @Override
  public String getCaptureType() {
    return "series";
  }

  /**
   * Nothing is recorded by this component itself. Its own steps record through the viewer.
   */
  @Override
  public void recordAction(String name, String[] argValues, boolean forceNeedsUserInput) {
  }
}
