/*
 * Runs a histogram window for the slice viewer: it builds the bin, min/max, option and export
 * controls around a histogram panel that it takes from the viewer, and routes every button and box
 * through actionPerformed by action command. Calculate and run both derive a bin count with
 * getCalculatedBinCount, which in auto-binning mode clamps the requested range to the image's
 * range and asks HistogramOp for a count, then push bins, min and max into the panel before
 * calling its updateStats. The window registers itself as the panel's parent frame and turns the
 * viewer's histogram overlay on when opened and off when closed. Export writes the panel's bins
 * and each color's selected bin span to a CSV file.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.histogram;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.MangoSquareButton;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.components.transparencyslider.MangoTransparencySlider;
import edu.garsalio.ric.mango.components.transparencyslider.MangoTransparencySliderUser;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.roi.ROIDefaultLabels;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.operations.histogram.HistogramOp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Acts as its own listener for every control, as the transparency slider's user, and as a window
 * the viewer can track through associateWindow.
 */
public final class HistogramTool extends JFrame
        implements ActionListener, MangoTransparencySliderUser, ViewerAssociated {

    /**
     * Owned by the viewer, not created here, so its bin settings and data outlive this window and
     * seed the text fields when it is reopened.
     */
    private HistogramPanel histogram;
    private JButton generateROIButton;
    /**
     * excludeZeroBox starts selected; integerBox, when selected, makes the bin count derived
     * rather than typed and disables binCount.
     */
    private JCheckBox excludeZeroBox, integerBox, useROIBox;
    private JComboBox<String> showBox;
    private JTextField binCount;
    /**
     * Parsed as doubles on Calculate and rewritten through setUserMin and setUserMax, which format
     * them with FORMATTER.
     */
    private JTextField userMax, userMin;

    private final Mango mango;
    private final SliceViewer viewer;

    private MangoTransparencySlider sliderTransparency;

    /**
     * When true, the constructor calls run() once the UI and listeners exist, so a histogram is
     * computed without pressing Calculate.
     */
    private final boolean runAuto;
    private static final long serialVersionUID = 1L;

    public static final Dimension HISTOGRAM_SIZE = new Dimension(350, 210);
    /**
     * Formats the values written back into the min and max fields.
     */
    public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(1);

    public static final String DESCRIPTION = "Histogram";

    /**
     * Enforced by the resize listener in createUI and passed as the window size when choosing the
     * initial screen location.
     */
    public static final int MINIMUM_HEIGHT = 375, MINIMUM_WIDTH = 550;

    /**
     * Fields must be assigned before createUI, because building the UI reads the viewer and mango
     * and may already call run().
     */
    public HistogramTool(Mango mango, SliceViewer viewer, boolean runAuto) {
        this.mango = mango;
        this.viewer = viewer;
        this.runAuto = runAuto;


        createUI();
    }

    /**
     * Builds, lays out, shows and wires the window; the listeners are attached only after
     * setVisible, and the window is associated with the viewer last of all.
     */
    private void createUI() {
        // Registering this frame as the panel's parent is undone by the window listeners on close.
        histogram = viewer.getHistogram();
        histogram.setParentFrame(this);

        binCount = new MangoTextField(String.valueOf(histogram.getNumBins()), 4);
        binCount.setMaximumSize(binCount.getPreferredSize());
        userMin = new MangoTextField(String.valueOf(histogram.getBinsMin()), 5);
        userMin.setMaximumSize(userMin.getPreferredSize());
        userMax = new MangoTextField(String.valueOf(histogram.getBinsMax()), 5);
        userMax.setMaximumSize(userMax.getPreferredSize());

        JLabel binCountLabel = new JLabel("Bins");
        JLabel userMinLabel = new JLabel("Min");
        JLabel userMaxLabel = new JLabel("Max");

        useROIBox = new JCheckBox("Within ROI");
        useROIBox.setVerticalTextPosition(SwingUtilities.TOP);
        useROIBox.setHorizontalTextPosition(SwingUtilities.CENTER);
        useROIBox.setActionCommand("use roi");
        useROIBox.addActionListener(this);

        excludeZeroBox = new JCheckBox("Exclude Zero");
        excludeZeroBox.setVerticalTextPosition(SwingUtilities.TOP);
        excludeZeroBox.setHorizontalTextPosition(SwingUtilities.CENTER);
        excludeZeroBox.setSelected(true);

        integerBox = new JCheckBox("Auto Binning");
        integerBox.setVerticalTextPosition(SwingUtilities.TOP);
        integerBox.setHorizontalTextPosition(SwingUtilities.CENTER);
        integerBox.setActionCommand("Integer Mode");
        integerBox.addActionListener(this);
        // Auto binning is preselected only when the volume's byte type is not 4, its range has a
        // global data scale slope, and the image is not dirty.
        boolean isInteger = (viewer.getCurrentScreenVolume().getVolume().getImageType().getByteType() != 4
                && viewer.getCurrentScreenVolume().getVolume().getImageRange().hasGlobalDataScaleSlope()
                && !viewer.getCurrentScreenVolume().getVolume().isImageDirty());
        // The box is also checked when the panel is already in integer mode, but the field's
        // enabled state here follows isInteger alone; later toggles sync it through
        // updateEnabledState.
        integerBox.setSelected(isInteger || histogram.isIntegerMode());
        binCount.setEnabled(!isInteger);

        JButton goButton = new JButton("Calculate");
        goButton.setActionCommand("Calculate");
        goButton.addActionListener(this);

        // Each labelled field is built as a centered label row over a centered field row, with
        // glue on both sides of each, stacked vertically.
        JPanel binCountLabelPanel = new JPanel();
        binCountLabelPanel.setLayout(new BoxLayout(binCountLabelPanel, BoxLayout.X_AXIS));
        binCountLabelPanel.add(Box.createHorizontalGlue());
        binCountLabelPanel.add(binCountLabel);
        binCountLabelPanel.add(Box.createHorizontalGlue());

        JPanel binCountTextFieldPanel = new JPanel();
        binCountTextFieldPanel.setLayout(new BoxLayout(binCountTextFieldPanel, BoxLayout.X_AXIS));
        binCountTextFieldPanel.add(Box.createHorizontalGlue());
        binCountTextFieldPanel.add(binCount);
        binCountTextFieldPanel.add(Box.createHorizontalGlue());

        JPanel binCountPanel = new JPanel();
        binCountPanel.setLayout(new BoxLayout(binCountPanel, BoxLayout.Y_AXIS));
        binCountPanel.add(binCountLabelPanel);
        binCountPanel.add(binCountTextFieldPanel);

        JPanel userMinLabelPanel = new JPanel();
        userMinLabelPanel.setLayout(new BoxLayout(userMinLabelPanel, BoxLayout.X_AXIS));
        userMinLabelPanel.add(Box.createHorizontalGlue());
        userMinLabelPanel.add(userMinLabel);
        userMinLabelPanel.add(Box.createHorizontalGlue());

        JPanel userMinTextFieldPanel = new JPanel();
        userMinTextFieldPanel.setLayout(new BoxLayout(userMinTextFieldPanel, BoxLayout.X_AXIS));
        userMinTextFieldPanel.add(Box.createHorizontalGlue());
        userMinTextFieldPanel.add(userMin);
        userMinTextFieldPanel.add(Box.createHorizontalGlue());

        JPanel userMinPanel = new JPanel();
        userMinPanel.setLayout(new BoxLayout(userMinPanel, BoxLayout.Y_AXIS));
        userMinPanel.add(userMinLabelPanel);
        userMinPanel.add(userMinTextFieldPanel);

        JPanel userMaxLabelPanel = new JPanel();
        userMaxLabelPanel.setLayout(new BoxLayout(userMaxLabelPanel, BoxLayout.X_AXIS));
        userMaxLabelPanel.add(Box.createHorizontalGlue());
        userMaxLabelPanel.add(userMaxLabel);
        userMaxLabelPanel.add(Box.createHorizontalGlue());

        JPanel userMaxTextFieldPanel = new JPanel();
        userMaxTextFieldPanel.setLayout(new BoxLayout(userMaxTextFieldPanel, BoxLayout.X_AXIS));
        userMaxTextFieldPanel.add(Box.createHorizontalGlue());
        userMaxTextFieldPanel.add(userMax);
        userMaxTextFieldPanel.add(Box.createHorizontalGlue());

        JPanel userMaxPanel = new JPanel();
        userMaxPanel.setLayout(new BoxLayout(userMaxPanel, BoxLayout.Y_AXIS));
        userMaxPanel.add(userMaxLabelPanel);
        userMaxPanel.add(userMaxTextFieldPanel);

        JPanel useROIPanel = new JPanel();
        useROIPanel.setLayout(new BoxLayout(useROIPanel, BoxLayout.X_AXIS));
        useROIPanel.add(useROIBox);

        JPanel excludeZeroPanel = new JPanel();
        excludeZeroPanel.setLayout(new BoxLayout(excludeZeroPanel, BoxLayout.X_AXIS));
        excludeZeroPanel.add(excludeZeroBox);

        JPanel integerBoxPanel = new JPanel();
        integerBoxPanel.setLayout(new BoxLayout(integerBoxPanel, BoxLayout.X_AXIS));
        integerBoxPanel.add(integerBox);

        JPanel goButtonPanel = new JPanel();
        goButtonPanel.add(goButton);

        // Top row, left to right: bins, min, max, the three check boxes and Calculate, separated
        // by glue and padded by 8-pixel struts.
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
        buttonsPanel.add(Box.createHorizontalStrut(8));
        buttonsPanel.add(binCountPanel);
        buttonsPanel.add(Box.createHorizontalGlue());
        buttonsPanel.add(userMinPanel);
        buttonsPanel.add(Box.createHorizontalGlue());
        buttonsPanel.add(userMaxPanel);
        buttonsPanel.add(Box.createHorizontalGlue());
        buttonsPanel.add(useROIPanel);
        buttonsPanel.add(Box.createHorizontalGlue());
        buttonsPanel.add(excludeZeroPanel);
        buttonsPanel.add(Box.createHorizontalGlue());
        buttonsPanel.add(integerBoxPanel);
        buttonsPanel.add(Box.createHorizontalGlue());
        buttonsPanel.add(goButton);
        buttonsPanel.add(Box.createHorizontalStrut(8));

        // The item order must match the indices handled under "show box" in actionPerformed: 0
        // data, 1 rate, 2 cumulative.
        showBox = new JComboBox<>(new String[] {"Data", "Rate", "Cumulative"});
        showBox.setActionCommand("show box");
        showBox.addActionListener(this);
        showBox.setEditable(false);
        // Sizing from the longest item keeps the box from resizing with the selection.
        showBox.setPrototypeDisplayValue("Cumulative");
        showBox.setMaximumSize(showBox.getPreferredSize());

        // A panel that has never been initialized starts fully at 0 so the slider below reads a
        // defined transparency.
        if (!histogram.isInitialized()) {
            histogram.setTransparency(0);
        }

        // Range 0 to 100 starting from the panel's current value; moves come back through
        // sliderChanged.
        sliderTransparency = new MangoTransparencySlider(0, 0, 100, histogram.getTransparency(), this, false);
        sliderTransparency.setMajorTickSpacing(10);
        sliderTransparency.setSnapToTicks(true);
        sliderTransparency.setPreferredSize(new Dimension(80, 30));
        sliderTransparency.setMaximumSize(new Dimension(80, 30));
        sliderTransparency.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));

        JPanel sliderPanel = new JPanel();
        sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.Y_AXIS));
        sliderPanel.add(sliderTransparency);

        generateROIButton = new JButton("Generate ROI");
        generateROIButton.setActionCommand("generate");
        generateROIButton.addActionListener(this);
        generateROIButton.setPressedIcon(MangoStyle.ICON_CAMERA.get(1));

        JButton clearButton = new JButton("Clear");
        clearButton.setActionCommand("clear");
        clearButton.addActionListener(this);

        MangoSquareButton exportButton = new MangoSquareButton(MangoStyle.ICON_EXPORT, false, mango);
        exportButton.setActionCommand("export");
        exportButton.addActionListener(this);

        JPanel exportButtonPanel = new JPanel();
        exportButtonPanel.setLayout(new BoxLayout(exportButtonPanel, BoxLayout.X_AXIS));
        exportButtonPanel.add(exportButton);

        MangoSquareButton cameraButton = new MangoSquareButton(MangoStyle.ICON_CAMERA.get(0), false, mango);
        cameraButton.setActionCommand("cameraButton");
        cameraButton.addActionListener(this);
        cameraButton.setPressedIcon(MangoStyle.ICON_CAMERA.get(1));

        JPanel cameraButtonPanel = new JPanel();
        cameraButtonPanel.setLayout(new BoxLayout(cameraButtonPanel, BoxLayout.X_AXIS));
        cameraButtonPanel.add(cameraButton);

        JPanel buttonsPanelLower = new JPanel();
        buttonsPanelLower.setLayout(new BoxLayout(buttonsPanelLower, BoxLayout.X_AXIS));
        buttonsPanelLower.add(Box.createHorizontalStrut(8));
        buttonsPanelLower.add(sliderPanel);
        buttonsPanelLower.add(showBox);
        buttonsPanelLower.add(Box.createHorizontalGlue());
        buttonsPanelLower.add(Box.createHorizontalStrut(8));
        buttonsPanelLower.add(generateROIButton);
        buttonsPanelLower.add(clearButton);

        // Export and camera buttons are added only outside applet mode, which means file writing
        // and capture are reachable only there.
        if (!mango.isApplet()) {
            buttonsPanelLower.add(Box.createHorizontalStrut(8));
            buttonsPanelLower.add(Box.createHorizontalGlue());
            buttonsPanelLower.add(exportButtonPanel);
            buttonsPanelLower.add(cameraButtonPanel);
        }
        buttonsPanelLower.add(Box.createHorizontalStrut(8));

        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
        optionsPanel.add(Box.createVerticalStrut(4));
        optionsPanel.add(buttonsPanel);
        optionsPanel.add(buttonsPanelLower);
        optionsPanel.add(Box.createVerticalStrut(4));
        optionsPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 75));
        // Text fields are excluded from the bulk recoloring so they keep their own background.
        SwingWidgetUtilities.colorBackgroundOfAllComponents(
                optionsPanel, mango.getPanelOutsideColor(), new Class[] {JTextField.class}
        );

        // Must come after the bulk recoloring, which would otherwise overwrite white with the
        // panel color.
        cameraButtonPanel.setBackground(Color.WHITE);
        exportButtonPanel.setBackground(Color.WHITE);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        mainPanel.add(histogram);
        mainPanel.add(optionsPanel);

        JPanel mainPanelOut = new JPanel(new BorderLayout());
        mainPanelOut.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        mainPanelOut.add(mainPanel, BorderLayout.CENTER);
        mainPanelOut.setBackground(mango.getPanelOutsideColor());

        // Generate ROI stays disabled until something calls updateROIGenerate with true.
        updateROIGenerate(false);

        setTitle("Histogram: " + viewer.getImageTitle());
        getContentPane().add(mainPanelOut, BorderLayout.CENTER);
        setBackground(mango.getPanelOutsideColor());
        pack();

        setResizable(true);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setLocation(DisplayUtils.getNextWindowLocation(viewer.getViewerContainer(),
                new Dimension(MINIMUM_WIDTH, MINIMUM_HEIGHT), null, mango.isApplet()));
        setIconImage(MangoStyle.ICON_APP.getImage());
        setVisible(true);
        validate();
        requestFocus();
        toFront();
        repaint();

        // Clamps each dimension separately to its minimum; for example 400 by 500 becomes 550 by
        // 500, and 400 by 300 becomes 550 by 375.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent ce) {
                Dimension dim = getSize();
                if ((dim.width < MINIMUM_WIDTH) && (dim.height >= MINIMUM_HEIGHT)) {
                    setSize(MINIMUM_WIDTH, dim.height);
                } else if ((dim.width >= MINIMUM_WIDTH) && (dim.height < MINIMUM_HEIGHT)) {
                    setSize(dim.width, MINIMUM_HEIGHT);
                } else if ((dim.width < MINIMUM_WIDTH) && (dim.height < MINIMUM_HEIGHT)) {
                    setSize(MINIMUM_WIDTH, MINIMUM_HEIGHT);
                }
            }
        });
        // Closing and closed run the same reset; the isVisible guard stops it from running a
        // second time, since disposal hides the frame before windowClosed fires.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent we) {
                if (isVisible()) {
                    viewer.setHistogramOverlayState(false);
                    histogram.setParentFrame(null);
                    viewer.updateViewer();
                }
            }

            @Override
            public void windowClosing(WindowEvent we) {
                if (isVisible()) {
                    viewer.setHistogramOverlayState(false);
                    histogram.setParentFrame(null);
                    viewer.updateViewer();
                }
            }

            @Override
            public void windowOpened(WindowEvent we) {
                viewer.setHistogramOverlayState(true);
                viewer.forceImageUpdate();
            }
        });
        // Runs only after the listeners and the parent-frame link are in place.
        if (runAuto) {
            run();
        }
        viewer.associateWindow(this);
    }

    /**
     * Computes a histogram over the current screen volume's displayed min and max, always without
     * ROI restriction and without the range and bin checks that Calculate applies.
     */
    public void run() {
        setUserMin(viewer.getCurrentScreenVolume().getScreenMin());
        setUserMax(viewer.getCurrentScreenVolume().getScreenMax());

        double[] range = {
            viewer.getCurrentScreenVolume().getScreenMin(), viewer.getCurrentScreenVolume().getScreenMax()
        };
        // In auto mode getCalculatedBinCount can clamp range in place, which is why the min and
        // max fields are written again afterwards.
        histogram.setNumBins(getCalculatedBinCount(range));
        binCount.setText(String.valueOf(histogram.getNumBins()));
        setUserMin(range[0]);
        setUserMax(range[1]);

        histogram.setBinsMin(range[0]);
        histogram.setBinsMax(range[1]);
        // Points the panel at the viewer's current overlay before computing, so run uses the
        // overlay the user is viewing.
        histogram.setSelectedScreenVolumeIndex(viewer.getCurrentOverlayIndex());
        histogram.updateStats(false, true, excludeZeroBox.isSelected(), integerBox.isSelected());
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Dispatch is by the command strings set in createUI; renaming one on either side silently
        // disables that control.
        if (ae.getActionCommand().equals("Integer Mode")) {
            updateEnabledState();
        } else if (ae.getActionCommand().equals("Calculate")) {
            // Calculate is ignored while the panel is still computing, and each accepted request
            // clears all selections first.
            if (!histogram.isCalculating()) {
                clearData(-1);

                boolean everythingOk = true;

                int numBinsText = 0;
                double binsMinText = 0.0;
                double binsMaxText = 0.0;
                try {
                    binsMinText = Double.parseDouble(userMin.getText().trim());
                    binsMaxText = Double.parseDouble(userMax.getText().trim());

                    // Passed as an array so auto binning can clamp the range in place; the clamped
                    // values are read back out.
                    double[] range = {binsMinText, binsMaxText};
                    numBinsText = getCalculatedBinCount(range);
                    binsMinText = range[0];
                    binsMaxText = range[1];

                    // The fields show the derived count and clamped range even when the request is
                    // then rejected.
                    binCount.setText(String.valueOf(numBinsText));
                    setUserMin(range[0]);
                    setUserMax(range[1]);

                    // Accepted only with 1 to 1024 bins and min strictly below max; for example
                    // min 10 and max 10 paints the error instead of computing.
                    if ((numBinsText < 1) || (numBinsText > 1024)) {
                        everythingOk = false;
                    }
                    if (binsMinText >= binsMaxText) {
                        everythingOk = false;
                    }
                } catch (NumberFormatException ex) {
                    // Unparsable min or max text is logged and ends in the error paint rather than
                    // a dialog.
                    AppLogger.info(ex);
                    everythingOk = false;
                }

                if (everythingOk) {
                    histogram.setNumBins(numBinsText);
                    histogram.setBinsMin(binsMinText);
                    histogram.setBinsMax(binsMaxText);

                    // The ROI restriction applies only when the box is both checked and enabled.
                    boolean useROI = (useROIBox.isSelected() && useROIBox.isEnabled());
                    histogram.updateStats(useROI, true, excludeZeroBox.isSelected(), integerBox.isSelected());
                    requestFocus();
                } else {
                    histogram.paintError();
                }
            }
        } else if (ae.getActionCommand().equals("show box")) {
            // Switches only how the existing data is displayed; no recalculation happens here.
            int selectedIndex = showBox.getSelectedIndex();

            if (selectedIndex == 0) {
                histogram.setAsDataMode();
            } else if (selectedIndex == 1) {
                histogram.setAsDerivativesMode();
            } else if (selectedIndex == 2) {
                histogram.setAsCumulativesMode();
            }
        } else if (ae.getActionCommand().equals("use roi")) {
            // Toggling the ROI box only repaints the viewer; the histogram is not recomputed until
            // Calculate.
            viewer.updateViewer();
        } else if (ae.getActionCommand().equals("cameraButton")) {
            // Holding shift while clicking the camera button changes the capture through the flag
            // passed to doCapture.
            boolean isShiftDown = ((ae.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
            mango.doCapture(isShiftDown, histogram);
        } else if (ae.getActionCommand().equals("clear")) {
            clearData(-1);
            repaint();
        } else if (ae.getActionCommand().equals("generate")) {
            // Uses the ROI box's checked state alone, without the enabled check that Calculate
            // applies.
            viewer.doActionHistogramGenerateROIs(histogram.makeStat(), useROIBox.isSelected());
        } else if (ae.getActionCommand().equals("export")) {
            export();
        }
    }

    /**
     * Loads a saved configuration into the fields, the check boxes and the panel without computing
     * anything; only in integer mode is the bin count recalculated rather than taken from bins.
     */
    public void setCurrentState(int bins, double min, double max, boolean excludeZero, boolean integerMode, boolean roi) {
        int numBins = bins;
        double[] range = {min, max};

        if (integerMode) {
            numBins = getCalculatedBinCount(range);
        }
        binCount.setText(String.valueOf(numBins));
        userMin.setText(String.valueOf(min));
        userMax.setText(String.valueOf(max));
        excludeZeroBox.setSelected(excludeZero);
        integerBox.setSelected(integerMode);
        useROIBox.setSelected(roi);
        histogram.setNumBins(numBins);
        histogram.setBinsMin(min);
        histogram.setBinsMax(max);

        // Brings binCount's enabled state in line with the integer box just set.
        updateEnabledState();
    }

    /**
     * The transparency slider is never disabled by this window.
     */
    @Override
    public boolean canEnable(MangoTransparencySlider slider) {
        return true;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public SliceViewer getViewer() {
        return viewer;
    }

    @Override
    public JFrame getWindow() {
        return this;
    }

    /**
     * Reports the checkbox alone, regardless of whether it is enabled.
     */
    public boolean isUsingROI() {
        return useROIBox.isSelected();
    }

    public void setUserMax(double val) {
        userMax.setText(FORMATTER.format(val));
    }

    public void setUserMin(double val) {
        userMin.setText(FORMATTER.format(val));
    }

    /**
     * Pushes the value to the panel and repaints only when it differs from the panel's current
     * transparency.
     */
    @Override
    public void sliderChanged(MangoTransparencySlider slider) {
        int oldVal = histogram.getTransparency(),
                newVal = sliderTransparency.getValue();

        if (newVal != oldVal) {
            histogram.updateTransparency(newVal);
            repaint();
        }
    }

    @Override
    public void sliderControlReleased(MangoTransparencySlider slider) {
    }

    /**
     * Narrows the range in place to the image's own min and max and never widens it; for example
     * an image range of 0 to 255 turns -10 to 300 into 0 to 255, while a min above the max is left
     * as it is.
     */
    private void checkMinMax(double[] range) {
        double imageMin = viewer.getCurrentScreenVolume().getVolume().getImageMin();
        double imageMax = viewer.getCurrentScreenVolume().getVolume().getImageMax();

        if (range[0] < imageMin) {
            range[0] = imageMin;
        }
        if (range[1] > imageMax) {
            range[1] = imageMax;
        }
    }

    /**
     * A color of -1 clears every selection and any other value clears that one color; either way
     * the viewer's histogram display is reset and hidden.
     */
    private void clearData(int color) {
        if (color == -1) {
            histogram.clearSelected();
        } else {
            histogram.clearSelected(color);
        }

        viewer.forceHistogramUpdate();
        viewer.clearHistogram();
        viewer.setShowHistogram(false);
        viewer.repaint();
    }

    /**
     * The suggested name cuts the loaded file's name at its first dot, so brain.nii.gz becomes
     * brain_histogram.csv; a null choice from the chooser writes nothing.
     */
    private void export() {
        File oldFile = viewer.getLoadedFile();
        String fileName = oldFile.getName();
        File selectedFile = null;
        File startFile = null;

        if (fileName.indexOf('.') != -1) {
            startFile = new File(oldFile.getParent(),
                    fileName.substring(0, fileName.indexOf('.')) + "_histogram.csv");
        } else {
            startFile = new File(oldFile.getParent(), fileName + "_histogram.csv");
        }
        selectedFile = mango.makeSaveFileChooser(viewer.getSaveDirectory(), startFile.getName());

        if (selectedFile != null) {
            PrintWriter writer = null;
            try {
                writer = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));
                // firstBins and secondBins are indexed by color, with -1 marking a color that has
                // no selection.
                int maxColors = viewer.getROIManager().getMaximumColors();
                int numBins = histogram.getNumBins();
                int[] bins = histogram.getBins();
                double[] mins = histogram.getBinMins();
                int[] firstBins = histogram.getSelectedFirsts();
                int[] secondBins = histogram.getSelectedSeconds();

                // write labels to top of CSV file
                StringBuffer sbLabels = new StringBuffer("Bin Minimum,Bin Count");
                // Label columns run only up to the highest color with a selection; with colors 0
                // and 2 selected, three label columns follow the two fixed ones.
                int highestColor = -1;
                for (int ctr = 0; ctr < maxColors; ctr++) {
                    if (firstBins[ctr] != -1) {
                        highestColor = ctr;
                    }
                }
                for (int ctr = 0; ctr <= highestColor; ctr++) {
                    sbLabels.append(',');
                    // Each label comes from the ROI manager, keyed by the color and its default
                    // bit-plane order for the buffer's maximum color count.
                    sbLabels.append(viewer.getROIManager().getLabel(ctr,
                        ROIDefaultLabels.getDefaultLabelBitPlaneOrder(ctr,
                                viewer.getROIManager().getBuffer().getMaximumColors())));
                }
                writer.println(sbLabels.toString());

                // write bin data to subsequent rows
                for (int ctr = 0; ctr < numBins; ctr++) {
                    // Each row holds the bin's minimum and count, followed by one cell for every
                    // color up to maxColors.
                    StringBuffer sb = new StringBuffer();
                    sb.append(mins[ctr]).append(',').append(bins[ctr]);
                    for (int ctrColor = 0; ctrColor < maxColors; ctrColor++) {
                        // A color with both ends set marks every bin between them inclusive, in
                        // either order. For example, first 3 and second 5 puts 1 in rows 3, 4 and 5.
                        // With only a first bin, just that row is marked; all other cells stay
                        // empty.
                        if (firstBins[ctrColor] != -1) {
                            if (secondBins[ctrColor] != -1) {
                                if ((ctr >= Math.min(firstBins[ctrColor], secondBins[ctrColor])) && (ctr <= Math.max(firstBins[ctrColor], secondBins[ctrColor]))) {
                                    sb.append(",1");
                                } else {
                                    sb.append(',');
                                }
                            } else if (ctr == firstBins[ctrColor]) {
                                sb.append(",1");
                            } else {
                                sb.append(',');
                            }
                        } else {
                            sb.append(',');
                        }
                    }
                    writer.println(sb.toString());
                }
            } catch (IOException ex) {
                // Failing to open the file is logged and shown to the user; PrintWriter itself
                // reports later write errors only through checkError, not as exceptions.
                AppLogger.error(ex);
                viewer.showErrorDialog("Problem writing histogram file!", "File Write Error");
            } finally {
                // The writer is closed on success and on failure alike.
                if (writer != null) {
                    writer.close();
                }
            }
        }
    }

    /**
     * In auto mode the range is clamped in place and HistogramOp supplies the count; otherwise the
     * bin field is parsed, falling back to 128 when its text is not an integer.
     */
    private int getCalculatedBinCount(double[] range) {
        if (integerBox.isSelected()) {
            checkMinMax(range);
            return HistogramOp.getValidAutoBinNumber(viewer.getCurrentVolume(), range);
        }

        int numBins = 128;
        try {
            numBins = Integer.parseInt(binCount.getText());
        } catch (NumberFormatException ex) {
            AppLogger.info(ex);
        }

        return numBins;
    }

    /**
     * The bin field can be edited only while auto binning is off.
     */
    private void updateEnabledState() {
        binCount.setEnabled(!integerBox.isSelected());
    }

    /**
     * Enables Generate ROI only when the argument reports a selection.
     */
    protected void updateROIGenerate(boolean hasSelected) {
        generateROIButton.setEnabled(hasSelected);
    }
}
