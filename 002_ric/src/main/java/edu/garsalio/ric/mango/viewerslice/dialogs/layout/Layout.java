package edu.garsalio.ric.mango.viewerslice.dialogs.layout;

import edu.garsalio.ric.mango.MangoContext;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.dialogs.modal.file.SaveFileDialog;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Draws a grid of slices of a viewer's image into one picture and saves it: a run of slices in the
 * viewer's slice direction, or the current slice across the series points. Slice labels, an L-R
 * label, a title, a footnote and color bars of the visible images can be added. Made silent, it
 * opens no window and only draws and saves through setParametersAndSave; otherwise it opens a
 * window with the settings, a preview and a Style Settings tab (MarkupPanel).
 */
public class Layout implements ActionListener {
    private final MangoContext mango;
    private final VolumeManager manager;

    // settings
    private int numRows;
    private int numCols;
    private int startSlice;
    private int skipNum;
    private int imageWidthNum;
    private boolean isSeries;
    private boolean isReverse;
    private boolean isUsingText;
    private boolean isUsingSliceLabels;
    private boolean isUsingColorBars;
    private String titleText = "";
    private String footnoteText = "";

    // style settings, read from the markup panel when there is one
    private Color titleColor = MarkupPanel.DEFAULT_COLOR_TITLE;
    private Color labelColor = MarkupPanel.DEFAULT_COLOR_SLICES;
    private Color footnoteColor = MarkupPanel.DEFAULT_COLOR_FOOTNOTE;
    private Color orientationColor = MarkupPanel.DEFAULT_COLOR_ORIENT;
    private Color backgroundColor = MarkupPanel.DEFAULT_COLOR_BACKGROUND;
    private Color colorBarTextColor = MarkupPanel.DEFAULT_COLOR_BARS;
    private String titleFontFamily = FONT_FAMILY[DEFAULT_FONT_CODE % 3];
    private String footnoteFontFamily = FONT_FAMILY[DEFAULT_FONT_CODE % 3];
    private int titleFontType = FONT_TYPES[DEFAULT_FONT_CODE / 3];
    private int footnoteFontType = FONT_TYPES[DEFAULT_FONT_CODE / 3];
    private int titleJustification = JUSTIFICATION_CENTER;
    private int footnoteJustification = JUSTIFICATION_CENTER;
    private int showSlicesType = SHOW_SLICES_STANDARD;
    private String[] sliceStrings = new String[0];

    // values of the current drawing
    private final int sliceDirection;
    private int numSlices;
    private int sliceOffset;
    private double sliceMultiplier;
    private boolean isIndexLabel;
    private String sliceLabel;
    private int labelHeight;
    private int footnoteHeight;
    private int titleHeight;
    private int colorBarHeight;
    private int colorBarTextHeight;
    private int edgeOffset;
    private BufferedImage layoutImage;
    private BufferedImage sliceImage;
    private BufferedImage lutImage;
    private BufferedImage lutImageFiltered;
    private final AffineTransform sliceTransform = new AffineTransform();
    private final AffineTransform colorBarImageTransform = new AffineTransform();
    private final AffineTransform previewTransform = new AffineTransform();

    // window, null when silent
    private JFrame frame;
    private MarkupPanel markupPanel;
    private JPanel previewPanel;
    private JTextField rowsField;
    private JTextField colsField;
    private JTextField startField;
    private JTextField skipField;
    private JTextField widthField;
    private JTextField titleField;
    private JTextField footnoteField;
    private JLabel titleLabel;
    private JLabel footnoteLabel;
    private JCheckBox reverseBox;
    private JCheckBox textBox;
    private JCheckBox sliceLabelsBox;
    private JCheckBox colorBarsBox;
    private JRadioButton slicesButton;
    private JRadioButton seriesButton;

    private final MangoNumberFormatter formatter = new MangoNumberFormatter();

    /**
     * Blanched almond, the default color of the title, footnote and L-R label.
     */
    public static final Color COLOR_DEFAULT2 = new Color(0xffffebcd);

    /**
     * Font choices. A code is an index into this list: code % 3 picks the family (Serif, SansSerif,
     * Fixed-width) and code / 3 the style (plain, italic, bold, bold italic), so code 7 is
     * "SansSerif Bold".
     */
    public static final List<String> FONTS = CollectionUtilities.immutable(new String[] { "Serif", "SansSerif",
            "Fixed-width", "Serif Italic", "SansSerif Italic", "Fixed-width Italic", "Serif Bold", "SansSerif Bold",
            "Fixed-width Bold", "Serif Bold Italic", "SansSerif Bold Italic", "Fixed-width Bold Italic" });

    private static final String[] FONT_FAMILY = { "Serif", "SansSerif", "Monospaced" };
    private static final int[] FONT_TYPES = { Font.PLAIN, Font.ITALIC, Font.BOLD, Font.BOLD + Font.ITALIC };
    private static final int DEFAULT_FONT_CODE = 7;
    private static final String FONT_TYPE = "SansSerif";

    /**
     * Each color bar is a seventh of the width and half the height of its band.
     */
    private static final int COLOR_BAR_WIDTH_DIVISOR = 7;
    private static final int COLOR_BAR_HEIGHT_DIVISOR = 2;
    private static final int MAX_COLOR_BARS = 3;
    private static final int MAX_RESOLUTION = 12000;
    private static final int IMAGE_WIDTH_NUM_START = 1600;
    private static final int PREVIEW_IMAGE_SIZE_MAX = 175;
    private static final int PREVIEW_IMAGE_TRANSLATE_X = 10;
    private static final int PREVIEW_IMAGE_TRANSLATE_Y = 5;
    private static final int EDGE_OFFSET_MINIMUM = 12;
    private static final int EDGE_OFFSET_INDEX_COORDINATE = EDGE_OFFSET_MINIMUM / 3;
    private static final int JUSTIFICATION_CENTER = 0;
    private static final int JUSTIFICATION_LEFT = 1;
    private static final int JUSTIFICATION_RIGHT = 2;
    /**
     * "gP" has both a tall capital and a descender, so its height covers a whole line of text.
     */
    private static final String SPECIAL_MAX_Y_EXTENT_STRING = "gP";
    private static final int SHOW_SLICES_ALL = 0;
    private static final int SHOW_SLICES_STANDARD = 1;
    private static final int SHOW_SLICES_OTHER = 2;
    private static final Color BORDER_COLOR = new Color(185, 185, 185);
    private static final String DEFAULT_NAME = "layout";
    private static final String DEFAULT_EXT = ".jpg";
    private static final String TITLE = "Layout";

    private static final String ACTION_DONE = "done";
    private static final String ACTION_SAVE = "save";
    private static final String ACTION_SERIES = "across series";
    private static final String ACTION_SLICES = "across slices";
    private static final String ACTION_TEXT = "text";
    private static final String ACTION_UPDATE = "update";

    /**
     * @param mango
     *            the application, asked for the radiological display mode
     * @param manager
     *            the viewer whose image is drawn
     * @param silent
     *            true to open no window, as when a script or the command line makes the layout
     */
    public Layout(MangoContext mango, VolumeManager manager, boolean silent) {
        this.mango = mango;
        this.manager = manager;

        sliceDirection = manager.getSliceDirection();
        updateNumSlices();
        imageWidthNum = IMAGE_WIDTH_NUM_START;
        Dimension dims = findInitialDimensions(numSlices);
        numCols = dims.width;
        numRows = dims.height;

        if (!silent) {
            createUI();
            updateLayout();
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        final String command = ae.getActionCommand();

        if (command.equals(ACTION_UPDATE)) {
            updateLayout();
        } else if (command.equals(ACTION_SAVE)) {
            saveFromDialog();
        } else if (command.equals(ACTION_DONE)) {
            frame.dispose();
        } else if (command.equals(ACTION_TEXT)) {
            updateEnabledItems();
        } else if (command.equals(ACTION_SERIES)) {
            // Series points are all labelled, slices only in the first column.
            markupPanel.setAllSliceLabels(true);
        } else if (command.equals(ACTION_SLICES)) {
            markupPanel.setPartialSliceLabels(true);
        }
    }

    /**
     * Draws the layout with the given settings and the default style, and writes it to
     * saveLocation. The image format follows the extension (bmp, png, jpg or jpeg); any other name is
     * written as JPEG with a .jpg extension.
     *
     * @param saveLocation
     *            the file to write
     * @param rows
     *            number of rows of the grid, at least 1
     * @param columns
     *            number of columns of the grid, at least 1
     * @param startSlice
     *            the first slice (or series point) drawn
     * @param skipSlices
     *            how many slices to skip between two cells
     * @param series
     *            true to draw the current slice across the series points, false to draw slices
     * @param useLabels
     *            whether slices are labelled
     * @param useColorBars
     *            whether color bars are drawn
     * @param useText
     *            whether the title, footnote and L-R label are drawn
     * @param title
     *            the title, or null
     * @param footnote
     *            the footnote, or null
     */
    public void setParametersAndSave(String saveLocation, int rows, int columns, int startSlice, int skipSlices,
            boolean series, boolean useLabels, boolean useColorBars, boolean useText, String title, String footnote) {
        isSeries = series;
        updateNumSlices();

        // Same checks as the window's fields: a bad start or skip becomes 0, and a grid size below 1
        // keeps the default.
        this.startSlice = (startSlice < 0 || startSlice > numSlices - 1) ? 0 : startSlice;
        this.skipNum = (skipSlices < 0 || skipSlices >= numSlices) ? 0 : skipSlices;
        if (rows >= 1) {
            numRows = rows;
        }
        if (columns >= 1) {
            numCols = columns;
        }

        isUsingSliceLabels = useLabels;
        isUsingColorBars = useColorBars;
        isUsingText = useText;
        titleText = (title == null) ? "" : title;
        footnoteText = (footnote == null) ? "" : footnote;
        showSlicesType = series ? SHOW_SLICES_ALL : SHOW_SLICES_STANDARD;

        updateImage();
        writeImage(new File(saveLocation));
    }

    private void createUI() {
        markupPanel = new MarkupPanel();
        markupPanel.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));

        previewPanel = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (layoutImage != null) {
                    ((Graphics2D) g).drawImage(layoutImage, previewTransform, null);
                }
            }
        };
        previewPanel.setPreferredSize(new Dimension(PREVIEW_IMAGE_TRANSLATE_X * 2 + PREVIEW_IMAGE_SIZE_MAX,
                PREVIEW_IMAGE_TRANSLATE_Y * 2 + PREVIEW_IMAGE_SIZE_MAX));
        previewPanel.setMinimumSize(previewPanel.getPreferredSize());
        previewPanel.setMaximumSize(previewPanel.getPreferredSize());

        slicesButton = new JRadioButton("Slices");
        slicesButton.setFocusable(false);
        slicesButton.setActionCommand(ACTION_SLICES);
        slicesButton.addActionListener(this);

        seriesButton = new JRadioButton("Series");
        seriesButton.setFocusable(false);
        seriesButton.setActionCommand(ACTION_SERIES);
        seriesButton.addActionListener(this);
        // A single series point leaves nothing to lay out across the series.
        seriesButton.setEnabled(((Volume) manager.getBaseVolume()).getNumTimepoints() > 1);

        final ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(slicesButton);
        modeGroup.add(seriesButton);
        slicesButton.setSelected(true);

        final JPanel modePanel = new JPanel();
        modePanel.setLayout(new BoxLayout(modePanel, BoxLayout.X_AXIS));
        modePanel.add(Box.createHorizontalStrut(4));
        modePanel.add(slicesButton);
        modePanel.add(Box.createHorizontalStrut(2));
        modePanel.add(seriesButton);
        modePanel.add(Box.createHorizontalGlue());

        startField = makeNumberField(startSlice);
        skipField = makeNumberField(skipNum);
        rowsField = makeNumberField(numRows);
        colsField = makeNumberField(numCols);
        widthField = makeNumberField(imageWidthNum);

        final JPanel gridPanel = new JPanel(new GridLayout(2, 2));
        gridPanel.add(makeLabeledPanel("Start", startField));
        gridPanel.add(makeLabeledPanel("Skip", skipField));
        gridPanel.add(makeLabeledPanel("Rows", rowsField));
        gridPanel.add(makeLabeledPanel("Cols", colsField));

        final JPanel gridPanelWrapper = new JPanel();
        gridPanelWrapper.setLayout(new BoxLayout(gridPanelWrapper, BoxLayout.X_AXIS));
        gridPanelWrapper.add(Box.createHorizontalGlue());
        gridPanelWrapper.add(gridPanel);
        gridPanelWrapper.add(Box.createHorizontalGlue());

        final JPanel widthPanel = new JPanel();
        widthPanel.setLayout(new BoxLayout(widthPanel, BoxLayout.X_AXIS));
        widthPanel.add(Box.createHorizontalGlue());
        widthPanel.add(makeLabeledPanel("Resolution (width)", widthField));
        widthPanel.add(Box.createHorizontalGlue());

        reverseBox = makeCheckBox("Reverse", null);
        textBox = makeCheckBox("Text", ACTION_TEXT);
        sliceLabelsBox = makeCheckBox("Slice Labels", null);
        colorBarsBox = makeCheckBox("Color Bars", null);

        final JPanel checkBoxesPanel = new JPanel(new GridLayout(2, 2));
        checkBoxesPanel.add(reverseBox);
        checkBoxesPanel.add(textBox);
        checkBoxesPanel.add(sliceLabelsBox);
        checkBoxesPanel.add(colorBarsBox);

        final JPanel checkBoxesPanelWrapper = new JPanel();
        checkBoxesPanelWrapper.setLayout(new BoxLayout(checkBoxesPanelWrapper, BoxLayout.X_AXIS));
        checkBoxesPanelWrapper.add(Box.createHorizontalGlue());
        checkBoxesPanelWrapper.add(checkBoxesPanel);
        checkBoxesPanelWrapper.add(Box.createHorizontalGlue());

        titleField = new JTextField("");
        titleLabel = new JLabel("Title:");
        footnoteField = new JTextField("");
        footnoteLabel = new JLabel("Footnote:");

        final JPanel textPanel = new JPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        textPanel.add(makeTextRow(titleLabel, titleField));
        textPanel.add(Box.createVerticalStrut(2));
        textPanel.add(makeTextRow(footnoteLabel, footnoteField));

        final JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
        optionsPanel.add(Box.createVerticalStrut(6));
        optionsPanel.add(modePanel);
        optionsPanel.add(Box.createVerticalStrut(6));
        optionsPanel.add(gridPanelWrapper);
        optionsPanel.add(widthPanel);
        optionsPanel.add(checkBoxesPanelWrapper);

        final JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        topPanel.add(Box.createHorizontalStrut(8));
        topPanel.add(optionsPanel);
        topPanel.add(previewPanel);

        final JPanel tabPanel = new JPanel();
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.add(topPanel);
        tabPanel.add(textPanel);
        tabPanel.add(Box.createVerticalStrut(4));
        tabPanel.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));

        final JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab(TITLE, tabPanel);
        tabbedPane.addTab("Style Settings", markupPanel);

        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(makeButton("Update", ACTION_UPDATE));
        buttonPanel.add(Box.createHorizontalStrut(4));
        buttonPanel.add(makeButton("Save As...", ACTION_SAVE));
        buttonPanel.add(Box.createHorizontalStrut(4));
        buttonPanel.add(makeButton("Done", ACTION_DONE));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));

        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(tabbedPane);
        mainPanel.add(buttonPanel);

        updateEnabledItems();

        frame = new JFrame(TITLE + ": " + manager.getManagerTitle());
        frame.setContentPane(mainPanel);
        frame.setResizable(false);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setIconImage(MangoStyle.ICON_APP.getImage());
        frame.pack();
        frame.setLocation(manager.findGoodPluginWindowLocation(frame.getSize()));
        manager.associatePluginWindow(TITLE, frame);
        frame.setVisible(true);
    }

    private JButton makeButton(String text, String command) {
        final JButton button = new JButton(text);
        button.setFocusable(false);
        button.setActionCommand(command);
        button.addActionListener(this);
        return button;
    }

    private JCheckBox makeCheckBox(String text, String command) {
        final JCheckBox box = new JCheckBox(text);
        box.setFocusable(false);
        if (command != null) {
            box.setActionCommand(command);
            box.addActionListener(this);
        }
        return box;
    }

    private JPanel makeLabeledPanel(String text, JTextField field) {
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(new JLabel(text));
        panel.add(Box.createHorizontalStrut(2));
        panel.add(field);
        return panel;
    }

    private JTextField makeNumberField(int value) {
        final JTextField field = new JTextField(String.valueOf(value), 4);
        field.setActionCommand(ACTION_UPDATE);
        field.addActionListener(this);
        field.setMaximumSize(field.getPreferredSize());
        field.setMinimumSize(field.getPreferredSize());
        return field;
    }

    private JPanel makeTextRow(JLabel label, JTextField field) {
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalStrut(6));
        panel.add(label);
        panel.add(Box.createHorizontalStrut(2));
        panel.add(field);
        panel.add(Box.createHorizontalStrut(6));
        return panel;
    }

    private void updateEnabledItems() {
        final boolean text = textBox.isSelected();
        titleField.setEnabled(text);
        titleLabel.setEnabled(text);
        footnoteField.setEnabled(text);
        footnoteLabel.setEnabled(text);
    }

    /**
     * Reads the window's settings and draws the layout again. The drawing moves the viewer through
     * the slices, so it runs on the event thread, between two repaints of the viewer.
     */
    private void updateLayout() {
        SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
            @Override
            public void run() {
                readSettings();
                updateImage();
                updatePreviewTransform();
                previewPanel.repaint();
                markupPanel.updateSlicesText(getMarkupSlicesString());
            }
        });
    }

    /**
     * Copies the window's fields and the style settings into the drawing settings. Start and skip
     * must lie within the slices and become 0 otherwise; a bad grid size or width keeps the
     * previous value. Every field is rewritten with the value used.
     */
    private void readSettings() {
        isSeries = seriesButton.isSelected();
        updateNumSlices();

        startSlice = parseInt(startField, -1);
        if (startSlice < 0 || startSlice > numSlices - 1) {
            startSlice = 0;
        }
        skipNum = parseInt(skipField, -1);
        if (skipNum < 0 || skipNum >= numSlices) {
            skipNum = 0;
        }
        final int rows = parseInt(rowsField, 0);
        if (rows >= 1) {
            numRows = rows;
        }
        final int cols = parseInt(colsField, 0);
        if (cols >= 1) {
            numCols = cols;
        }
        final int width = parseInt(widthField, 0);
        if (width >= 1 && width < MAX_RESOLUTION) {
            imageWidthNum = width;
        }
        startField.setText(String.valueOf(startSlice));
        skipField.setText(String.valueOf(skipNum));
        rowsField.setText(String.valueOf(numRows));
        colsField.setText(String.valueOf(numCols));
        widthField.setText(String.valueOf(imageWidthNum));

        isReverse = reverseBox.isSelected();
        isUsingText = textBox.isSelected();
        isUsingSliceLabels = sliceLabelsBox.isSelected();
        isUsingColorBars = colorBarsBox.isSelected();
        titleText = titleField.getText();
        footnoteText = footnoteField.getText();

        titleColor = markupPanel.getTitleColor();
        footnoteColor = markupPanel.getFootnoteColor();
        labelColor = markupPanel.getSlicesColor();
        orientationColor = markupPanel.getOrientColor();
        backgroundColor = markupPanel.getBackgroundColor();
        colorBarTextColor = markupPanel.getBarsColor();
        titleJustification = markupPanel.getTitleLocation();
        footnoteJustification = markupPanel.getFootnoteLocation();
        final int titleFontCode = markupPanel.getTitleFontCode();
        titleFontFamily = FONT_FAMILY[titleFontCode % 3];
        titleFontType = FONT_TYPES[titleFontCode / 3];
        final int footnoteFontCode = markupPanel.getFootnoteFontCode();
        footnoteFontFamily = FONT_FAMILY[footnoteFontCode % 3];
        footnoteFontType = FONT_TYPES[footnoteFontCode / 3];
        showSlicesType = markupPanel.getShowSlicesType();
        if (showSlicesType == SHOW_SLICES_OTHER) {
            processMarkupSlicesString();
        }
    }

    private static int parseInt(JTextField field, int invalid) {
        try {
            return Integer.parseInt(field.getText().trim());
        } catch (NumberFormatException ex) {
            return invalid;
        }
    }

    /**
     * Reads the custom slice labels: entries separated by commas, each with or without surrounding
     * quotes. Cells past the last entry get no label.
     */
    private void processMarkupSlicesString() {
        final StringTokenizer st = new StringTokenizer(markupPanel.getSliceText(), ",");
        sliceStrings = new String[st.countTokens()];
        int index = 0;
        while (st.hasMoreTokens()) {
            String temp = st.nextToken().trim();
            if (temp.length() > 0 && temp.charAt(0) == '"') {
                temp = temp.substring(1);
            }
            if (temp.length() > 0 && temp.charAt(temp.length() - 1) == '"') {
                temp = temp.substring(0, temp.length() - 1);
            }
            sliceStrings[index++] = temp.trim();
        }
    }

    /**
     * The labels of all cells as a comma separated list of quoted strings, for example "z = 30",
     * "z = 28"; the form processMarkupSlicesString reads back.
     */
    private String getMarkupSlicesString() {
        final StringBuilder sb = new StringBuilder();
        for (int ctr = 0; ctr < numRows * numCols; ctr++) {
            if (ctr > 0) {
                sb.append(", ");
            }
            sb.append('"').append(makeSliceText(ctr * (skipNum + 1) + startSlice)).append('"');
        }
        return sb.toString();
    }

    /**
     * Slices in the viewer's slice direction, or series points of the base image.
     */
    private void updateNumSlices() {
        final ImageVolume base = manager.getBaseVolume();
        if (isSeries) {
            numSlices = ((Volume) base).getNumTimepoints();
        } else if (sliceDirection == 0) {
            numSlices = base.getZDim();
        } else if (sliceDirection == 1) {
            numSlices = base.getYDim();
        } else {
            numSlices = base.getXDim();
        }
    }

    /**
     * The pair of factors of n closest to each other, as columns and rows. When there is none, or
     * the short side is less than half the long side, a nearly square grid is used: 24 gives 6 x 4,
     * 26 gives 6 x 5.
     */
    private static Dimension findInitialDimensions(int n) {
        final int halfN = n / 2;
        int shortSide = Integer.MAX_VALUE - 1;
        int largeSide = 0;
        for (int i = 2; i < halfN; i++) {
            if (n % i == 0) {
                final int rem = n / i;
                if (Math.abs(i - rem) < Math.abs(shortSide - largeSide)) {
                    shortSide = Math.min(i, rem);
                    largeSide = Math.max(i, rem);
                }
            }
        }

        if (!(shortSide == Integer.MAX_VALUE - 1 || largeSide == 0 || shortSide < largeSide / 2)) {
            return new Dimension(largeSide, shortSide);
        } else {
            final int cols = (int) Math.sqrt(n) + 1;
            return new Dimension(cols, Math.max(1, (n + cols - 1) / cols));
        }
    }

    /**
     * Sets how positions are turned into label text: label = (sliceOffset - position) *
     * sliceMultiplier. Index labels give the position itself; world labels give mm from the origin
     * (z = , y = , x = ), or seconds for series points.
     */
    private void updateSliceLabels() {
        if (!manager.isWorldMode()) {
            isIndexLabel = true;
            sliceLabel = "";
            sliceOffset = 0;
            sliceMultiplier = -1;
        } else {
            isIndexLabel = false;
            final Volume base = (Volume) manager.getBaseVolume();
            final Coordinate origin = base.getOrigin();
            if (isSeries) {
                sliceLabel = " s";
                sliceOffset = 0;
                sliceMultiplier = -1 * base.getVoxelDimensions().getTR();
            } else if (sliceDirection == 0) {
                sliceLabel = "z = ";
                sliceOffset = origin.zInt;
                sliceMultiplier = base.getZSize();
            } else if (sliceDirection == 1) {
                sliceLabel = "y = ";
                sliceOffset = origin.yInt;
                sliceMultiplier = base.getYSize();
            } else {
                sliceLabel = "x = ";
                sliceOffset = origin.xInt;
                // x rises with the index, while y and z fall as the index rises.
                sliceMultiplier = -1 * base.getXSize();
            }
        }
    }

    private String makeSliceText(int position) {
        final String number = formatter.format((sliceOffset - position) * sliceMultiplier);
        return isSeries ? number + sliceLabel : sliceLabel + number;
    }

    /**
     * Draws the whole layout into layoutImage.
     */
    private void updateImage() {
        updateSliceLabels();

        final double imageCellWidth = ((double) imageWidthNum) / numCols;
        int imageHeightNum = (int) (imageCellWidth * numRows);
        labelHeight = (int) (imageCellWidth / 8.0);
        footnoteHeight = (int) (imageCellWidth / 4.0);
        titleHeight = (int) (imageCellWidth / 2.0);
        colorBarHeight = (int) (imageCellWidth / 4.0);
        colorBarTextHeight = (int) (imageCellWidth / 4.0);
        if (isUsingSliceLabelRow()) {
            imageHeightNum += numRows * labelHeight;
        }
        if (isUsingText) {
            imageHeightNum += titleHeight + footnoteHeight;
        }
        if (isUsingColorBars) {
            imageHeightNum += colorBarHeight;
            if (isUsingText) {
                imageHeightNum += colorBarTextHeight;
            }
        }

        layoutImage = new BufferedImage(imageWidthNum, Math.max(1, imageHeightNum), BufferedImage.TYPE_INT_RGB);

        // The edge margin is 1.5% of the width, at least 12 pixels.
        edgeOffset = Math.max(EDGE_OFFSET_MINIMUM, (int) (layoutImage.getWidth() * 0.015));

        final Graphics2D imageGraphics = (Graphics2D) layoutImage.getGraphics();
        imageGraphics.setColor(backgroundColor);
        imageGraphics.fillRect(0, 0, layoutImage.getWidth(), layoutImage.getHeight());
        imageGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        // the slice label font, sized from the label of the middle slice
        Font textFont = makeTextFont(imageGraphics, sliceLabel
                + formatter.format((sliceOffset - numSlices / 2) * sliceMultiplier));

        if (isUsingText) {
            drawText(imageGraphics, textFont);
        }

        if (showSlicesType == SHOW_SLICES_OTHER && sliceStrings.length > 0) {
            textFont = findTextFont(imageGraphics, sliceStrings);
        }
        imageGraphics.setFont(textFont);

        drawSlices(imageGraphics, textFont);

        if (isUsingColorBars) {
            drawColorBars(imageGraphics, textFont);
        }

        imageGraphics.dispose();
    }

    /**
     * The title, the footnote and the orientation labels at the bottom corners.
     */
    private void drawText(Graphics2D imageGraphics, Font textFont) {
        if (titleText != null && titleText.length() > 0) {
            Font titleFont = makeTitleFont(imageGraphics, titleText);
            // The title is at most twice the slice label size.
            if (titleFont.getSize() > textFont.getSize() * 2) {
                titleFont = new Font(titleFontFamily, titleFontType, textFont.getSize() * 2);
            }
            imageGraphics.setFont(titleFont);
            imageGraphics.setColor(titleColor);
            imageGraphics.drawString(titleText, findTitleLocationX(imageGraphics, titleText, titleFont),
                    findTitleLocationY(imageGraphics, titleText, titleFont));
        }

        int bottomLineY = findBottomLineY(imageGraphics, " ", textFont);
        if (footnoteText != null && footnoteText.length() > 0) {
            Font footnoteFont = makeFootnoteFont(imageGraphics, footnoteText);
            // The footnote is never larger than the slice labels.
            if (footnoteFont.getSize() > textFont.getSize()) {
                footnoteFont = textFont;
            }
            final int textWidth = (int) new TextLayout(footnoteText, footnoteFont, imageGraphics
                    .getFontRenderContext()).getBounds().getWidth();
            int footnoteX;
            if (footnoteJustification == JUSTIFICATION_LEFT) {
                footnoteX = edgeOffset * 6;
            } else if (footnoteJustification == JUSTIFICATION_RIGHT) {
                footnoteX = layoutImage.getWidth() - textWidth - edgeOffset * 6;
            } else {
                footnoteX = (layoutImage.getWidth() - textWidth) / 2;
            }
            // The orientation letters share the footnote's baseline.
            bottomLineY = findBottomLineY(imageGraphics, footnoteText, footnoteFont);
            imageGraphics.setFont(footnoteFont);
            imageGraphics.setColor(footnoteColor);
            imageGraphics.drawString(footnoteText, footnoteX, bottomLineY);
        }

        // Sagittal slices run anterior to posterior; the others left to right, swapped in
        // radiological mode.
        String orientLabelL;
        String orientLabelR;
        if (sliceDirection == 2) {
            orientLabelL = "A";
            orientLabelR = "P";
        } else if (mango.isRadiologicalMode()) {
            orientLabelL = "R";
            orientLabelR = "L";
        } else {
            orientLabelL = "L";
            orientLabelR = "R";
        }
        imageGraphics.setFont(textFont);
        imageGraphics.setColor(orientationColor);
        imageGraphics.drawString(orientLabelL, edgeOffset, bottomLineY);
        final int widthR = (int) new TextLayout(orientLabelR, textFont, imageGraphics.getFontRenderContext())
                .getBounds().getWidth();
        imageGraphics.drawString(orientLabelR, layoutImage.getWidth() - widthR - edgeOffset, bottomLineY);
    }

    /**
     * Draws each cell: the slice at position (row * columns + column) * (skip + 1) + start, or a
     * blank cell past the last slice, and its label.
     */
    private void drawSlices(Graphics2D imageGraphics, Font textFont) {
        sliceImage = manager.getMainImage();

        final Volume base = (Volume) manager.getBaseVolume();
        final int initialTimepoint = base.getCurrentTimepoint();
        final int currentSlice = manager.getSliceNumber();
        boolean isBlanked = false;

        for (int i = 0; i < numRows; i++) {
            for (int j = 0; j < numCols; j++) {
                final int position = (i * numCols + j) * (skipNum + 1) + startSlice;

                if (position < numSlices) {
                    if (isSeries) {
                        sliceImage = manager.getMainImage(sliceImage, currentSlice, position, false);
                    } else {
                        sliceImage = manager.getMainImage(sliceImage, position);
                    }
                } else if (!isBlanked) {
                    // Cells past the last slice all show the same blank image.
                    blankImage(sliceImage);
                    isBlanked = true;
                }

                updateSliceTransform(j, i, sliceImage);
                imageGraphics.drawImage(sliceImage, sliceTransform, null);

                if (isUsingSliceLabels) {
                    String text = null;
                    if (showSlicesType == SHOW_SLICES_OTHER) {
                        final int index = i * numCols + j;
                        text = (index < sliceStrings.length) ? sliceStrings[index] : "";
                    } else if (position < numSlices && (showSlicesType == SHOW_SLICES_ALL
                            || (showSlicesType == SHOW_SLICES_STANDARD && ((!isReverse && j == 0)
                                    || (isReverse && j == numCols - 1)))
                            || (showSlicesType == SHOW_SLICES_STANDARD && !isIndexLabel
                                    && (sliceOffset - position) * sliceMultiplier == 0))) {
                        // Partial labels go in the first drawn column, and in world mode also on
                        // the slice at coordinate 0. Blank cells past the last slice get none.
                        text = makeSliceText(position);
                    }

                    if (text != null) {
                        imageGraphics.setFont(textFont);
                        imageGraphics.setColor(labelColor);
                        drawSliceText(imageGraphics, j, i, text, textFont);
                    }
                }
            }
        }

        // The drawing moved the viewer through the slices and series points; both are put back.
        if (isSeries) {
            base.setCurrentTimepoint(initialTimepoint);
        }
        manager.updateViewer();
    }

    /**
     * Draws the color bars of the visible overlays (at most three), or of the base image when no
     * overlay is visible, each with its name and display range when text is on.
     */
    private void drawColorBars(Graphics2D imageGraphics, Font textFont) {
        final List<ImageVolume> volumes = new ArrayList<>();
        final List<ImageVolume> overlays = manager.getOverlays();
        if (overlays != null) {
            for (ImageVolume overlay : overlays) {
                if (volumes.size() < MAX_COLOR_BARS && !manager.isVolumeDisplayHidden(overlay)) {
                    volumes.add(overlay);
                }
            }
        }
        final boolean baseOnly = volumes.isEmpty();
        if (baseOnly) {
            volumes.add(manager.getBaseVolume());
        }
        final int numColorBars = volumes.size();

        // The bar images are a seventh of the width by half the bar band.
        lutImage = new BufferedImage(Math.max(1, imageWidthNum / COLOR_BAR_WIDTH_DIVISOR), Math.max(1, colorBarHeight
                / COLOR_BAR_HEIGHT_DIVISOR), BufferedImage.TYPE_INT_ARGB);
        lutImageFiltered = new BufferedImage(lutImage.getWidth(), lutImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
        initializeLUTImage();

        // One name size and one level size for all bars, the smallest that fits each.
        final Font sizerFont = makeColorBarLevelsFont(imageGraphics, "123");
        Font nameFont = null;
        for (ImageVolume volume : volumes) {
            final String name = manager.getName(volume);
            if (name != null && name.length() > 0) {
                final Font tempFont = makeColorBarFont(imageGraphics, name);
                if (nameFont == null || tempFont.getSize() < nameFont.getSize()) {
                    nameFont = tempFont;
                }
            }
        }
        if (nameFont == null) {
            nameFont = textFont;
        }

        for (int index = 0; index < numColorBars; index++) {
            final ImageVolume volume = volumes.get(index);
            filterLUTImage(volume, baseOnly);
            updateColorBarImageTransform(index, numColorBars);
            imageGraphics.drawImage(lutImageFiltered, colorBarImageTransform, null);

            if (isUsingText) {
                final String name = manager.getName(volume);
                final String min = formatter.format(manager.getVolumeDisplayRangeMin(volume));
                final String max = formatter.format(manager.getVolumeDisplayRangeMax(volume));
                final int barX = findColorBarX(index, numColorBars);
                final int barWidth = layoutImage.getWidth() / COLOR_BAR_WIDTH_DIVISOR;
                final int levelsY = layoutImage.getHeight() - footnoteHeight - colorBarTextHeight
                        - (int) (colorBarHeight - colorBarHeight * 0.50) + colorBarHeight / 2;

                imageGraphics.setColor(colorBarTextColor);
                if (name != null && name.length() > 0) {
                    imageGraphics.setFont(nameFont);
                    final int nameWidth = (int) new TextLayout(name, nameFont, imageGraphics.getFontRenderContext())
                            .getBounds().getWidth();
                    final int nameHeight = (int) new TextLayout(name + SPECIAL_MAX_Y_EXTENT_STRING, nameFont,
                            imageGraphics.getFontRenderContext()).getBounds().getHeight();
                    // The name is centred below its bar, in the band above the footnote.
                    imageGraphics.drawString(name, barX + (barWidth - nameWidth) / 2, layoutImage.getHeight()
                            - footnoteHeight - (colorBarTextHeight - nameHeight));
                }

                // The minimum ends left of the bar and the maximum starts right of it.
                imageGraphics.setFont(sizerFont);
                final int minWidth = (int) new TextLayout(min, sizerFont, imageGraphics.getFontRenderContext())
                        .getBounds().getWidth();
                imageGraphics.drawString(min, barX - minWidth - edgeOffset / 2, levelsY);
                imageGraphics.drawString(max, barX + barWidth + edgeOffset / 2, levelsY);
            }
        }
    }

    /**
     * Fills lutImage with a ramp from 0 at the left to 255 at the right, the same value in the
     * alpha, red, green and blue bytes, like a screen slice before its lookup table is applied.
     */
    private void initializeLUTImage() {
        final int[] pixData = ((DataBufferInt) lutImage.getRaster().getDataBuffer()).getData();
        final int width = lutImage.getWidth();
        final int height = lutImage.getHeight();
        final double interval = 255.0 / width;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                final int c = (int) (interval * i + 0.5);
                pixData[j * width + i] = c | c << 8 | c << 16 | c << 24;
            }
        }
    }

    /**
     * Applies the color table the viewer shows volume with to the ramp. An unknown table name falls
     * back to grayscale.
     */
    private void filterLUTImage(ImageVolume volume, boolean baseImage) {
        LookupTableManager lut = LookupTableManager.createLookupTableManager(manager
                .getVolumeDisplayColorTable(volume), baseImage);
        if (lut == null) {
            lut = LookupTableManager.createLookupTableManager(LookupTableManager.TYPE_GREYSCALE, baseImage);
        }
        lut.initLUT();
        lut.getOp().filter(lutImage, lutImageFiltered);
    }

    /**
     * Left edge of a color bar. The width left over by the bars is shared equally by the gaps
     * before, between and after them.
     */
    private int findColorBarX(int colorBarIndex, int numColorBars) {
        final int sum = layoutImage.getWidth() - layoutImage.getWidth() / COLOR_BAR_WIDTH_DIVISOR * numColorBars;
        return (int) ((layoutImage.getWidth() / COLOR_BAR_WIDTH_DIVISOR) * colorBarIndex + (sum / (numColorBars + 1.0))
                * (colorBarIndex + 1));
    }

    private void updateColorBarImageTransform(int colorBarIndex, int numColorBars) {
        // Without text only half an edge margin is left below the bar.
        final double yLoc = layoutImage.getHeight() - (isUsingText ? footnoteHeight : edgeOffset / 2.0)
                - (isUsingText ? colorBarTextHeight : 0) - (colorBarHeight - colorBarHeight * 0.50);
        colorBarImageTransform.setTransform(1.0, 0.0, 0.0, 1.0, findColorBarX(colorBarIndex, numColorBars), yLoc);
    }

    /**
     * Cells are square, one cell width on a side, and the slice is scaled to fill the width. Label
     * rows and the title band push the cells down. Reversing mirrors the order of the cells.
     */
    private void updateSliceTransform(int directionColumn, int directionRow, BufferedImage image) {
        final double rowHeight = ((double) layoutImage.getWidth()) / numCols;
        final double scaleFactor = rowHeight / image.getWidth();
        int column = directionColumn;
        int row = directionRow;

        if (isReverse) {
            column = numCols - 1 - column;
            row = numRows - 1 - row;
        }

        sliceTransform.setTransform(scaleFactor, 0, 0, scaleFactor, column * rowHeight, row * rowHeight
                + (isUsingSliceLabelRow() ? row * labelHeight : 0) + (isUsingText ? rowHeight / 2 : 0));
    }

    /**
     * Index labels are drawn inside the cell's top-left corner, so they need no label row below
     * the cells; coordinate and custom labels do.
     */
    private boolean isUsingSliceLabelRow() {
        return isUsingSliceLabels && !(isIndexLabel && showSlicesType != SHOW_SLICES_OTHER);
    }

    private void drawSliceText(Graphics2D imageGraphics, int directionColumn, int directionRow, String text, Font font) {
        final String sizedText = (text.length() == 0) ? " " : text;
        final double rowHeight = ((double) layoutImage.getWidth()) / numCols;
        final double titleBand = isUsingText ? rowHeight / 2 : 0;
        int column = directionColumn;
        int row = directionRow;

        if (isReverse) {
            column = numCols - 1 - column;
            row = numRows - 1 - row;
        }

        final TextLayout textLayout = new TextLayout(sizedText, font, imageGraphics.getFontRenderContext());
        final int width = (int) textLayout.getBounds().getWidth();
        int x;
        int y;

        if (showSlicesType == SHOW_SLICES_OTHER) {
            // Custom labels hang from the top of the label row.
            final int maxY = (int) new TextLayout(SPECIAL_MAX_Y_EXTENT_STRING, font, imageGraphics
                    .getFontRenderContext()).getBounds().getHeight();
            x = (int) (column * rowHeight + (rowHeight - width) / 2.0);
            y = (int) ((row + 1.0) * (rowHeight + labelHeight) - (labelHeight - maxY) + titleBand);
        } else if (isIndexLabel) {
            final int height = (int) textLayout.getBounds().getHeight();
            x = (int) (column * rowHeight + EDGE_OFFSET_INDEX_COORDINATE);
            y = (int) (row * rowHeight + height + titleBand + EDGE_OFFSET_INDEX_COORDINATE);
        } else {
            // Coordinate labels are centred in the label row below the cell.
            final int height = (int) textLayout.getBounds().getHeight();
            x = (int) (column * rowHeight + (rowHeight - width) / 2.0);
            y = (int) ((row + 1.0) * (rowHeight + labelHeight) - (labelHeight - height) / 2 + titleBand);
        }

        imageGraphics.drawString(text, x, y);
    }

    private int findTitleLocationX(Graphics2D graphics, String text, Font font) {
        final int textWidth = (int) new TextLayout(text, font, graphics.getFontRenderContext()).getBounds()
                .getWidth();
        if (titleJustification == JUSTIFICATION_LEFT) {
            return edgeOffset * 2;
        } else if (titleJustification == JUSTIFICATION_RIGHT) {
            return layoutImage.getWidth() - textWidth - edgeOffset * 2;
        }
        return (layoutImage.getWidth() - textWidth) / 2;
    }

    /**
     * The title is centred in the top band, half a cell tall.
     */
    private int findTitleLocationY(Graphics2D graphics, String text, Font font) {
        final int textHeight = (int) new TextLayout(text, font, graphics.getFontRenderContext()).getBounds()
                .getHeight();
        final double bandHeight = ((double) layoutImage.getWidth()) / numCols / 2;
        return (int) (textHeight + (bandHeight - textHeight) / 2.0);
    }

    /**
     * Baseline of the bottom line of text (footnote and orientation labels), centred in the footnote
     * band.
     */
    private int findBottomLineY(Graphics2D graphics, String text, Font font) {
        final int textHeight = (int) new TextLayout(text, font, graphics.getFontRenderContext()).getBounds()
                .getHeight();
        return layoutImage.getHeight() - (footnoteHeight - textHeight) / 2;
    }

    /**
     * The font for labels, sized from the longest of the given texts.
     */
    private Font findTextFont(Graphics2D graphics, String[] text) {
        String textString = text[0];
        for (int i = 1; i < text.length; i++) {
            if (text[i].length() > textString.length()) {
                textString = text[i];
            }
        }
        // An empty text would let the size grow without bound.
        if (textString.length() == 0) {
            textString = "x";
        }
        return makeTextFont(graphics, textString);
    }

    /**
     * The largest bold label font whose rendering of sizerString stays below a twelfth of a cell in
     * height and below a cell in width.
     */
    private Font makeTextFont(Graphics2D graphics, String sizerString) {
        final double cell = ((double) layoutImage.getWidth()) / numCols;
        return makeFittingFont(graphics, sizerString, FONT_TYPE, Font.BOLD, 8, cell / 12, cell);
    }

    /**
     * Color bar names may be a sixth of a cell tall and two bar widths wide.
     */
    private Font makeColorBarFont(Graphics2D graphics, String sizerString) {
        return makeFittingFont(graphics, sizerString, FONT_TYPE, Font.BOLD, 4, ((double) layoutImage.getWidth())
                / numCols / 6, imageWidthNum / COLOR_BAR_WIDTH_DIVISOR * (COLOR_BAR_WIDTH_DIVISOR - 5));
    }

    /**
     * Range values may be as tall as a bar and as wide as a bar.
     */
    private Font makeColorBarLevelsFont(Graphics2D graphics, String sizerString) {
        return makeFittingFont(graphics, sizerString, FONT_TYPE, Font.BOLD, 4, colorBarHeight
                / ((double) COLOR_BAR_HEIGHT_DIVISOR), layoutImage.getWidth() / ((double) COLOR_BAR_WIDTH_DIVISOR));
    }

    /**
     * The title may be a quarter of a cell tall and span the width less its margins.
     */
    private Font makeTitleFont(Graphics2D graphics, String sizerString) {
        return makeFittingFont(graphics, sizerString, titleFontFamily, titleFontType, 8, ((double) layoutImage
                .getWidth()) / numCols / 4, layoutImage.getWidth() - 4 * edgeOffset);
    }

    /**
     * The footnote may be an eighth of a cell tall and span the width less its margins.
     */
    private Font makeFootnoteFont(Graphics2D graphics, String sizerString) {
        return makeFittingFont(graphics, sizerString, footnoteFontFamily, footnoteFontType, 4, ((double) layoutImage
                .getWidth()) / numCols / 8, layoutImage.getWidth() - 12 * edgeOffset);
    }

    /**
     * Tries sizes from firstSize up and returns one below the first size whose rendering of
     * sizerString reaches maxHeight or maxWidth; 999 when none does.
     */
    private static Font makeFittingFont(Graphics2D graphics, String sizerString, String family, int style,
            int firstSize, double maxHeight, double maxWidth) {
        int textFontSize = 999;
        for (int i = firstSize; i < 1000; i++) {
            final TextLayout textLayout = new TextLayout(sizerString, new Font(family, style, i), graphics
                    .getFontRenderContext());
            final double width = textLayout.getBounds().getWidth();
            final double height = textLayout.getBounds().getHeight();
            if ((int) height >= maxHeight || (int) width >= maxWidth) {
                textFontSize = i - 1;
                break;
            }
        }
        return new Font(family, style, textFontSize);
    }

    private static void blankImage(BufferedImage image) {
        final Graphics g = image.getGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
    }

    /**
     * Fits the longer side of the layout into the preview and centres the other.
     */
    private void updatePreviewTransform() {
        if (layoutImage.getWidth() > layoutImage.getHeight()) {
            final double reduce = PREVIEW_IMAGE_SIZE_MAX / ((double) layoutImage.getWidth());
            final double yLoc = PREVIEW_IMAGE_TRANSLATE_Y + ((layoutImage.getWidth() - layoutImage.getHeight()) * reduce)
                    / 2.0;
            previewTransform.setTransform(reduce, 0.0, 0.0, reduce, PREVIEW_IMAGE_TRANSLATE_X, yLoc);
        } else {
            final double reduce = PREVIEW_IMAGE_SIZE_MAX / ((double) layoutImage.getHeight());
            final double xLoc = PREVIEW_IMAGE_TRANSLATE_X + ((layoutImage.getHeight() - layoutImage.getWidth()) * reduce)
                    / 2.0;
            previewTransform.setTransform(reduce, 0.0, 0.0, reduce, xLoc, PREVIEW_IMAGE_TRANSLATE_Y);
        }
    }

    /**
     * Asks for a file beside the loaded image, named after the title when text is on, otherwise
     * layout.jpg (layout_2.jpg and so on when taken), and writes the layout there.
     */
    private void saveFromDialog() {
        if (layoutImage == null) {
            return;
        }

        final URI loadedURI = manager.getLoadedURI();
        final String fileDir = (loadedURI != null && "file".equals(loadedURI.getScheme())) ? new File(loadedURI)
                .getParent() : Platform.getHomeDirectory();
        String fileName = DEFAULT_NAME;
        if (isUsingText && titleText != null && titleText.trim().length() > 0) {
            fileName = titleText.trim();
        }
        File defaultFile = new File(fileDir, fileName + DEFAULT_EXT);
        int fileNumber = 2;
        while (defaultFile.exists() && fileNumber < 99) {
            defaultFile = new File(fileDir, DEFAULT_NAME + "_" + (fileNumber++) + DEFAULT_EXT);
        }

        final File saveLocation = SaveFileDialog.showSaveFileChooser(frame, fileDir, defaultFile.getName());
        if (saveLocation != null) {
            writeImage(saveLocation);
        }
    }

    /**
     * bmp, png, jpg and jpeg keep their format; any other extension is replaced with .jpg, and a
     * name without one gets .jpg.
     */
    private void writeImage(File file) {
        String name = file.getName();
        String ext;
        if (name.lastIndexOf('.') != -1) {
            ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            if (ext.equals("jpg")) {
                ext = "jpeg";
            } else if (!ext.equals("bmp") && !ext.equals("jpeg") && !ext.equals("png")) {
                name = name.substring(0, name.lastIndexOf('.')) + DEFAULT_EXT;
                ext = "jpeg";
            }
        } else {
            name += DEFAULT_EXT;
            ext = "jpeg";
        }

        try {
            ImageIO.write(layoutImage, ext, new File(file.getParentFile(), name));
        } catch (IOException ex) {
            AppLogger.error(ex);
        }
    }
}
