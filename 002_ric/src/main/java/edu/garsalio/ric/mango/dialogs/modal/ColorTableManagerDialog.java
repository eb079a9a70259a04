/*
 * Shows a lookup table as a color strip with one arrow per knot, and lets the user add, move,
 * recolor and remove knots, set an expression, and save, delete, import or export named color
 * tables. A fixed gray ramp in lutImage is passed through the manager's filter into
 * lutImageFiltered on each paint, so the strip always shows the current knots. Mouse handlers and
 * actionPerformed edit the manager's knots and then rebuild the shared knots, knotRects and
 * selectedArrow state before repainting. knotRects is built only by painting or an action, so the
 * mouse handlers rely on a paint having happened first. setDeleteButton has to be called before
 * any path that reaches updateDeleteButton.
 */
package edu.garsalio.ric.mango.dialogs.modal;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoComboBox;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.dialogs.modal.file.OpenFileDialog;
import edu.garsalio.ric.mango.dialogs.modal.file.SaveFileDialog;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.ExpressionEditorDialog;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LUT;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableKnot;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.operations.calculation.ImageOperationTreeNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * Panel for editing the knots, colors and expression of a lookup table, and for saving, deleting,
 * importing and exporting color tables.
 */
public class ColorTableManagerDialog extends JPanel implements ActionListener
{
    private static final long serialVersionUID = 1L;

    // constants
    public static final String DEFAULT_EXPRESSION = "(value)";
    /**
     * Name given to a fresh two-knot table; doSave and updateDeleteButton treat it as reserved.
     */
    public static final String DEFAULT_NAME = "New Color Table";
    /**
     * First entry of the combo box; choosing it resets the table to two knots, black at level 0
     * and white at level 1.
     */
    public static final String DEFAULT_NAME_BOX = '(' + DEFAULT_NAME + ')';
    public static final String TITLE = "Color Table Manager";

    /**
     * Number of pixel rows in the strip images.
     */
    public static final int IMAGE_HEIGHT = 40;
    /**
     * Strip width in pixels on Mac, chosen by getImageLength; every column-to-level conversion
     * divides by this length.
     */
    public static final int IMAGE_LENGTH_MAC = 320;
    /**
     * Strip width on other platforms; at 255 one column equals one level step.
     */
    public static final int IMAGE_LENGTH_WIN = 255;
    /**
     * Total vertical margin around the strip; half of it is the strip's top offset, giving 5
     * pixels.
     */
    public static final int IMAGE_PANEL_HEIGHT_MARGIN = 10;
    /**
     * Total horizontal margin; half of it plus one is the strip's left offset, giving 11 pixels.
     */
    public static final int IMAGE_PANEL_LENGTH_MARGIN = 20;
    /**
     * Added to a knot's column to place its arrow, so the 11-pixel-wide arrow's middle column
     * lands at knot column plus 11, the strip's left offset.
     */
    public static final int OFFSET_ARROW_X = 6;
    /**
     * Top edge of each arrow rectangle in panel coordinates.
     */
    public static final int OFFSET_ARROW_Y = 3;
    /**
     * Height of each arrow's clickable rectangle.
     */
    public static final int SIZE_ARROW_HEIGHT = 17;
    /**
     * Width of each arrow's clickable rectangle.
     */
    public static final int SIZE_ARROW_WIDTH = 11;

    /**
     * Formats level and color values for display when the 0 to 1 scale is chosen.
     */
    private static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);

    // arrays
    private final float[] floatColors;
    /**
     * Backing pixel array of lutImage, so writing an int here changes that image's pixel directly,
     * in row-major order.
     */
    private final int[] lutData;

    // buffered images
    private final BufferedImage lutImage;
    /**
     * Same size as lutImage; receives the filtered strip, is what gets drawn, and is sampled when
     * the user presses on empty strip space.
     */
    private final BufferedImage lutImageFiltered;

    /**
     * Stays null if the resource cannot be read; the warning is only logged.
     */
    private BufferedImage arrow;
    /**
     * Drawn instead of arrow for the knot at selectedArrow.
     */
    private BufferedImage arrowSelected;

    // buttons
    private final JButton addButton;

    /**
     * Enabled only while the table has exactly two knots.
     */
    private final JButton expressionButton;

    /**
     * Supplied from outside through setDeleteButton; updateDeleteButton dereferences it without a
     * check.
     */
    private JButton deleteLUTButton;
    private final JButton removeButton;

    // colors
    private Color currentColor;

    // check boxes
    private final JCheckBox gradient;

    /**
     * When selected, the four text fields hold integers 0 to 255; otherwise they hold fractions 0
     * to 1.
     */
    private final JRadioButton rgbButton;

    // color choosers
    private JColorChooser colorChooser;

    // combo boxes
    private final MangoComboBox<String> lutBox;
    /**
     * The table being edited; after every change the panel reads its knots back rather than
     * keeping its own list.
     */
    private final LookupTableManager lutManager;

    /**
     * Blue component text, read only when a knot is added or updated.
     */
    private final JTextField blue;
    /**
     * Green component text, read only when a knot is added or updated.
     */
    private final JTextField green;
    /**
     * Table name; getLookupTableManager copies its trimmed text into the manager, and delete and
     * save act on it.
     */
    private final JTextField name;

    // knot being dragged
    private LookupTableKnot grabbedKnot;

    // lookup table knots
    private LookupTableKnot[] knots;

    // primitives
    private boolean freezeLutBox;
    /**
     * Column, in strip pixels, of the next knot to the right of the grabbed one; drags must stay
     * strictly below it.
     */
    private int knotRangeMax;

    /**
     * Column of the next knot to the left of the grabbed one; drags must stay strictly above it.
     */
    private int knotRangeMin;
    /**
     * Index into knots of the highlighted arrow; -1 means the level field matches no knot and
     * turns the add button into "Add Knot".
     */
    private int selectedArrow;

    // rectangles
    private Rectangle[] knotRects;

    // mango objects
    private final Mango mango;

    // strings
    private String lastExpressionTry;

    // text fields
    private final JTextField percent;
    /**
     * Red component text, read only when a knot is added or updated.
     */
    private final JTextField red;

    /**
     * Constructor
     * 
     * @param mango
     */
    public ColorTableManagerDialog(Mango mango)
    {
        // Builds the strip images and a default black-to-white table, then lays out the fields,
        // scale radio buttons, gradient box, color and expression buttons, strip panel, knot
        // buttons, name field and combo box.
        this.mango = mango;

        // colors
        this.currentColor = Color.BLACK;

        // strings
        this.lastExpressionTry = DEFAULT_EXPRESSION;

        // arrays
        this.floatColors = new float[3];

        // buffered images
        this.lutImage = new BufferedImage(getImageLength(), IMAGE_HEIGHT,
                BufferedImage.TYPE_INT_ARGB);
        // Created with the same size and type as lutImage so the filter can write into it.
        this.lutImageFiltered = new BufferedImage(getImageLength(), IMAGE_HEIGHT,
                BufferedImage.TYPE_INT_ARGB);

        // arrays that use buffered image data
        this.lutData = ((DataBufferInt) this.lutImage.getRaster().getDataBuffer()).getData();

        // lookup table
        this.lutManager = new LookupTableManager(DEFAULT_NAME, true, new LookupTableKnot[] {
                new LookupTableKnot(0.0, 0.0, 0.0, 0.0, true),
                new LookupTableKnot(1.0, 1.0, 1.0, 1.0, false) });
        // Sets up the manager's lookup data before the first paint filters the strip through it.
        this.lutManager.initLUT();

        // initialize the lut image
        this.initializeLUTImage();

        try
        {
            // The arrow images are optional; a failed read is logged and construction continues.
            this.arrow = ImageIO.read(Mango.class.getResourceAsStream("images/arrow_add_lut.gif"));
        }
        catch (IOException ex)
        {
            AppLogger.warn(ex);
        }

        try
        {
            this.arrowSelected = ImageIO
                    .read(Mango.class.getResourceAsStream("images/arrow_add_lut_selected.gif"));
        }
        catch (IOException ex)
        {
            AppLogger.warn(ex);
        }

        JLabel percentLabel = new JLabel("Level");

        JPanel percentLabelPanel = new JPanel();

        percentLabelPanel.setLayout(new BoxLayout(percentLabelPanel, BoxLayout.X_AXIS));
        percentLabelPanel.add(percentLabel);
        percentLabelPanel.add(Box.createHorizontalGlue());

        // Pressing Enter here fires "Percent Changed", which reselects whichever knot sits at the
        // typed level.
        this.percent = new MangoTextField("0", 4);
        this.percent.setMaximumSize(this.percent.getPreferredSize());
        this.percent.setMinimumSize(this.percent.getPreferredSize());
        this.percent.addActionListener(this);
        this.percent.setActionCommand("Percent Changed");

        JPanel percentTextPanel = new JPanel();

        percentTextPanel.setLayout(new BoxLayout(percentTextPanel, BoxLayout.X_AXIS));
        percentTextPanel.add(this.percent);
        percentTextPanel.add(Box.createHorizontalGlue());

        JPanel percentPanel = new JPanel();

        percentPanel.setLayout(new BoxLayout(percentPanel, BoxLayout.Y_AXIS));
        percentPanel.add(percentLabelPanel);
        percentPanel.add(percentTextPanel);

        JLabel redLabel = new JLabel("Red");

        JPanel redLabelPanel = new JPanel();

        redLabelPanel.setLayout(new BoxLayout(redLabelPanel, BoxLayout.X_AXIS));
        redLabelPanel.add(redLabel);
        redLabelPanel.add(Box.createHorizontalGlue());

        // Unlike percent, the color fields have no listener; their text is applied only through
        // the add or update knot path.
        this.red = new MangoTextField("0", 4);
        this.red.setMaximumSize(this.red.getPreferredSize());
        this.red.setMinimumSize(this.red.getPreferredSize());

        JPanel redTextPanel = new JPanel();

        redTextPanel.setLayout(new BoxLayout(redTextPanel, BoxLayout.X_AXIS));
        redTextPanel.add(this.red);
        redTextPanel.add(Box.createHorizontalGlue());

        JPanel redPanel = new JPanel();

        redPanel.setLayout(new BoxLayout(redPanel, BoxLayout.Y_AXIS));
        redPanel.add(redLabelPanel);
        redPanel.add(redTextPanel);

        JLabel greenLabel = new JLabel("Green");

        JPanel greenLabelPanel = new JPanel();

        greenLabelPanel.setLayout(new BoxLayout(greenLabelPanel, BoxLayout.X_AXIS));
        greenLabelPanel.add(greenLabel);
        greenLabelPanel.add(Box.createHorizontalGlue());

        this.green = new MangoTextField("0", 4);
        this.green.setMaximumSize(this.green.getPreferredSize());
        this.green.setMinimumSize(this.green.getPreferredSize());

        JPanel greenTextPanel = new JPanel();

        greenTextPanel.setLayout(new BoxLayout(greenTextPanel, BoxLayout.X_AXIS));
        greenTextPanel.add(this.green);
        greenTextPanel.add(Box.createHorizontalGlue());

        JPanel greenPanel = new JPanel();

        greenPanel.setLayout(new BoxLayout(greenPanel, BoxLayout.Y_AXIS));
        greenPanel.add(greenLabelPanel);
        greenPanel.add(greenTextPanel);

        JLabel blueLabel = new JLabel("Blue");

        JPanel blueLabelPanel = new JPanel();

        blueLabelPanel.setLayout(new BoxLayout(blueLabelPanel, BoxLayout.X_AXIS));
        blueLabelPanel.add(blueLabel);
        blueLabelPanel.add(Box.createHorizontalGlue());

        this.blue = new MangoTextField("0", 4);
        this.blue.setMaximumSize(this.blue.getPreferredSize());
        this.blue.setMinimumSize(this.blue.getPreferredSize());

        JPanel blueTextPanel = new JPanel();

        blueTextPanel.setLayout(new BoxLayout(blueTextPanel, BoxLayout.X_AXIS));
        blueTextPanel.add(this.blue);
        blueTextPanel.add(Box.createHorizontalGlue());

        JPanel bluePanel = new JPanel();

        bluePanel.setLayout(new BoxLayout(bluePanel, BoxLayout.Y_AXIS));
        bluePanel.add(blueLabelPanel);
        bluePanel.add(blueTextPanel);

        JPanel textFieldPanel = new JPanel();

        textFieldPanel.setLayout(new BoxLayout(textFieldPanel, BoxLayout.X_AXIS));
        textFieldPanel.add(Box.createHorizontalGlue());
        textFieldPanel.add(percentPanel);
        textFieldPanel.add(Box.createHorizontalStrut(4));
        textFieldPanel.add(redPanel);
        textFieldPanel.add(Box.createHorizontalStrut(4));
        textFieldPanel.add(greenPanel);
        textFieldPanel.add(Box.createHorizontalStrut(4));
        textFieldPanel.add(bluePanel);
        textFieldPanel.add(Box.createHorizontalGlue());

        // Both scale buttons share the "RGB Type" command, which rewrites the fields of the
        // selected knot in the newly chosen scale.
        this.rgbButton = new JRadioButton("0 to 255");
        this.rgbButton.setFocusable(false);
        this.rgbButton.setActionCommand("RGB Type");
        this.rgbButton.addActionListener(this);

        JRadioButton percentButton = new JRadioButton("0 to 1");
        percentButton.setFocusable(false);
        percentButton.setActionCommand("RGB Type");
        percentButton.addActionListener(this);

        ButtonGroup bg = new ButtonGroup();
        bg.add(this.rgbButton);
        bg.add(percentButton);
        // The 0 to 255 scale is the starting mode.
        this.rgbButton.setSelected(true);

        this.gradient = new JCheckBox("Gradient Fill");
        this.gradient.setFocusable(false);
        // New knots added through the button take their gradation setting from this box;
        // updateFields makes it mirror the selected knot.
        this.gradient.setSelected(true);
        this.gradient.setHorizontalAlignment(SwingConstants.CENTER);

        JPanel colorPanel = new JPanel();

        colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.X_AXIS));
        colorPanel.add(Box.createHorizontalGlue());
        colorPanel.add(this.rgbButton);
        colorPanel.add(Box.createHorizontalStrut(4));
        colorPanel.add(percentButton);
        colorPanel.add(Box.createHorizontalGlue());
        colorPanel.add(this.gradient);
        colorPanel.add(Box.createHorizontalGlue());

        JButton colorButton = new JButton("Select Color...");
        colorButton.addActionListener(this);
        colorButton.setActionCommand("Choose Color");
        colorButton.setFocusable(false);
        colorButton.setFont(MangoStyle.FONT_REGULAR);

        this.expressionButton = new JButton("Expression...");
        this.expressionButton.addActionListener(this);
        this.expressionButton.setActionCommand("expression");
        this.expressionButton.setFocusable(false);
        this.expressionButton.setFont(MangoStyle.FONT_REGULAR);

        JPanel colorButtonPanel = new JPanel();

        colorButtonPanel.setLayout(new BoxLayout(colorButtonPanel, BoxLayout.Y_AXIS));
        colorButtonPanel.add(Box.createVerticalGlue());
        colorButtonPanel.add(colorButton);
        colorButtonPanel.add(this.expressionButton);
        colorButtonPanel.add(Box.createVerticalGlue());

        JPanel colorOptionsPanel = new JPanel();

        colorOptionsPanel.setLayout(new BoxLayout(colorOptionsPanel, BoxLayout.Y_AXIS));
        colorOptionsPanel.add(Box.createVerticalStrut(8));
        colorOptionsPanel.add(textFieldPanel);
        colorOptionsPanel.add(colorPanel);
        colorOptionsPanel.add(Box.createVerticalGlue());

        JPanel allColorOptionsPanel = new JPanel();

        allColorOptionsPanel.setLayout(new BoxLayout(allColorOptionsPanel, BoxLayout.X_AXIS));
        allColorOptionsPanel.add(Box.createHorizontalGlue());
        allColorOptionsPanel.add(colorOptionsPanel);
        allColorOptionsPanel.add(colorButtonPanel);
        allColorOptionsPanel.add(Box.createHorizontalGlue());

        // Starts as "Update Knot" because selectedArrow starts at 0; the action command stays "Add
        // Knot" whatever the text says.
        this.addButton = new JButton("Update Knot");
        this.addButton.addActionListener(this);
        this.addButton.setActionCommand("Add Knot");
        this.addButton.setFocusable(false);
        this.addButton.setFont(MangoStyle.FONT_SMALL);

        this.removeButton = new JButton("Remove Knot");
        this.removeButton.addActionListener(this);
        this.removeButton.setActionCommand("Remove Knot");
        this.removeButton.setFocusable(false);
        this.removeButton.setFont(MangoStyle.FONT_SMALL);

        // Runs before knots is assigned; this works because selectedArrow is 0, so the first test
        // fails and knots.length is never read.
        this.updateRemoveButton();

        // Each paint rebuilds knots and knotRects, refilters the strip, draws it at the margin
        // offsets, and then draws one arrow per knot on top.
        JPanel imagePanel = new JPanel()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void paintComponent(Graphics g)
            {
                Graphics2D g2d = (Graphics2D) g;

                // This has to run before the arrows are drawn, so the rectangles match the knot
                // values a drag may just have changed.
                updateKnots();
                updateLUTImage();

                g2d.drawImage(lutImageFiltered, null, getImagePanelLengthOffset(),
                        getImagePanelHeightOffset());

                // Drawn after the strip so the arrows stay on top of it.
                for (int ctr = 0; ctr < knotRects.length; ctr++)
                {
                    if (ctr == selectedArrow)
                    {
                        g2d.drawImage(arrowSelected, null, knotRects[ctr].x, knotRects[ctr].y);
                    }
                    else
                    {
                        g2d.drawImage(arrow, null, knotRects[ctr].x, knotRects[ctr].y);
                    }
                }
            }
        };
        // A press on an arrow selects that knot and, for an interior knot, starts a drag; a press
        // on empty strip space adds a knot there and starts dragging it.
        imagePanel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent me)
            {
                Point point = me.getPoint();
                boolean endKnotGrabbed = false;

                // Every rectangle is tested, so when arrows overlap the last matching knot wins.
                for (int ctr = 0; ctr < knotRects.length; ctr++)
                {
                    if (knotRects[ctr].contains(point))
                    {
                        updateFields(ctr);
                        selectedArrow = ctr;
                        updateRemoveButton();
                        updateGradientButton();

                        // End knots can be selected but not dragged, which keeps levels 0 and 1
                        // occupied.
                        if (ctr != 0 && ctr != knotRects.length - 1)
                        {
                            grabbedKnot = lutManager.getKnots()[ctr];
                            // The drag range is bounded by the neighbors' columns; with neighbors
                            // at 0.25 and 0.75 on a 255-pixel strip it is 64 to 191, both
                            // excluded.
                            knotRangeMin = (int) (lutManager.getKnots()[ctr - 1].val
                                    * getImageLength() + 0.5);
                            knotRangeMax = (int) (lutManager.getKnots()[ctr + 1].val
                                    * getImageLength() + 0.5);
                        }
                        else
                        {
                            endKnotGrabbed = true;
                        }
                    }
                }

                // Converts the panel x coordinate into a strip column by removing the 11-pixel
                // left offset.
                int pressColumn = me.getPoint().x - getImagePanelLengthOffset();

                // Only a press that hit no arrow and falls strictly inside the strip adds a knot.
                if (grabbedKnot == null && !endKnotGrabbed && pressColumn > 0
                        && pressColumn < getImageLength())
                {
                    // Samples row 0 of the filtered strip, so the new knot starts with the color
                    // already shown at that column and the strip does not visibly change.
                    Color grabbedColor = new Color(
                            lutImageFiltered.getRGB(me.getPoint().x - getImagePanelLengthOffset(),
                                    0));
                    // Fills floatColors with 0 to 1 components for the fractional display below.
                    grabbedColor.getRGBColorComponents(floatColors);

                    int imagePoint = me.getPoint().x - getImagePanelLengthOffset();

                    if (rgbButton.isSelected())
                    {
                        // Converts the column to a 0 to 255 level; column 160 of a 320-pixel strip
                        // gives round(127.5) = 128.
                        percent.setText(String.valueOf(
                                (int) Math.round((double) imagePoint / getImageLength() * 255)));
                    }
                    else
                    {
                        percent.setText(FORMATTER.format((double) imagePoint / getImageLength()));
                    }
                    red.setText(rgbButton.isSelected() ? String.valueOf(grabbedColor.getRed())
                            : FORMATTER.format(floatColors[0]));
                    green.setText(rgbButton.isSelected() ? String.valueOf(grabbedColor.getGreen())
                            : FORMATTER.format(floatColors[1]));
                    blue.setText(rgbButton.isSelected() ? String.valueOf(grabbedColor.getBlue())
                            : FORMATTER.format(floatColors[2]));
                    // The fields were just filled so that addKnot can parse them; forcing
                    // gradation keeps the new knot blending into its neighbor.
                    grabbedKnot = addKnot(true);
                    // Mirrors the forced gradation on the check box.
                    gradient.setSelected(true);
                    knots = lutManager.getKnots();

                    // Finds the new knot's index after sorting, so it can be highlighted and its
                    // drag bounds taken from its neighbors.
                    for (int ctr = 0; ctr < knots.length; ctr++)
                    {
                        if (knots[ctr] == grabbedKnot)
                        {
                            selectedArrow = ctr;
                            knotRangeMin = (int) (knots[ctr - 1].val * getImageLength() + 0.5);
                            knotRangeMax = (int) (knots[ctr + 1].val * getImageLength() + 0.5);
                        }
                    }
                }

                // Refreshes every control that depends on the selection or the knot count, since
                // both may have changed.
                updateAddButtonText();
                updateRemoveButton();
                updateGradientButton();
                updateExpressionButton();
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent me)
            {
                // Ends any drag, so later motion events no longer move a knot.
                grabbedKnot = null;
                repaint();
            }
        });
        imagePanel.addMouseMotionListener(new MouseMotionAdapter()
        {
            @Override
            public void mouseDragged(MouseEvent me)
            {
                // Only a knot grabbed by the last press moves.
                if (grabbedKnot != null)
                {
                    int imagePoint = me.getPoint().x - getImagePanelLengthOffset();
                    double value = (double) imagePoint / getImageLength();

                    // Positions strictly between the neighbors keep the knots in order, so no
                    // re-sort is needed while dragging.
                    if (imagePoint > knotRangeMin && imagePoint < knotRangeMax)
                    {
                        // Moves the knot object in place; the next paint reads it back through
                        // updateKnots and updateLUT.
                        grabbedKnot.val = value;

                        if (rgbButton.isSelected())
                        {
                            // Keeps the level field in step with the drag, in the current scale.
                            percent.setText(String.valueOf((int) Math.round(value * 255)));
                        }
                        else
                        {
                            percent.setText(FORMATTER.format(value));
                        }
                        repaint();
                    }
                }
            }
        });
        // Leaves room for the margins around the strip, where the arrows are drawn.
        imagePanel.setPreferredSize(new Dimension(getImageLength() + IMAGE_PANEL_LENGTH_MARGIN,
                IMAGE_HEIGHT + IMAGE_PANEL_HEIGHT_MARGIN));

        // Two rows: one for the add or update button and one for the remove button.
        JPanel buttonPanel = new JPanel(new GridLayout(2, 1));

        // Both buttons are inserted at index 0, so the second call puts the add or update button
        // above the remove button.
        buttonPanel.add(this.removeButton, Integer.valueOf(0), 0);
        buttonPanel.add(this.addButton, Integer.valueOf(1), 0);

        JPanel imagePanelOut = new JPanel();

        imagePanelOut.add(imagePanel);
        imagePanelOut.add(buttonPanel);

        JLabel nameLabel = new JLabel("Name: ");
        // Shows the manager's starting name, DEFAULT_NAME.
        this.name = new MangoTextField("", 16);
        this.name.setText(this.lutManager.getName());

        this.lutBox = new MangoComboBox<>();
        this.lutBox.setSelectedItem(0);
        this.lutBox.setMaximumRowCount(20);
        this.lutBox.setFocusable(false);
        this.lutBox.addActionListener(this);
        // Selection changes reload the chosen table unless freezeLutBox is set.
        this.lutBox.setActionCommand("Combo Box Selected");

        // Passing null keeps the current selection; the box is still empty here, so the new-table
        // entry ends up selected.
        this.updateLUTBox(null);

        JPanel lowerPanel = new JPanel();
        lowerPanel.add(nameLabel);
        lowerPanel.add(this.name);
        lowerPanel.add(this.lutBox);

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.add(allColorOptionsPanel);
        this.add(imagePanelOut);
        this.add(lowerPanel);
    }

    /**
     * Dispatches on the action command, then always rereads the knots, refreshes the lookup data
     * and dependent buttons, refills the fields for any selected knot and repaints; only a frozen
     * combo box event returns early.
     */
    @Override
    public void actionPerformed(ActionEvent ae)
    {
        String command = ae.getActionCommand();

        // Reselects the knot whose rounded level matches the typed one, without changing any knot.
        if (command.equals("Percent Changed"))
        {
            double valDbl = 0;

            try
            {
                // Text that is not a number leaves the level at 0, which matches the first knot.
                valDbl = Double.parseDouble(this.percent.getText());
            }
            catch (NumberFormatException ex)
            {
                AppLogger.info(ex);
            }

            // Both scales map to a 0 to 255 integer; in the 0 to 1 scale, 0.5 becomes (int)(127.5
            // + 0.5) = 128.
            int valInt = this.rgbButton.isSelected() ? (int) (valDbl + 0.5)
                    : (int) (255 * valDbl + 0.5);

            this.selectedArrow = -1;

            for (int ctr = 0; ctr < this.knots.length; ctr++)
            {
                // Knots are compared on the same rounded 0 to 255 grid; if several match, the last
                // one is selected.
                if ((int) (255 * this.knots[ctr].val + 0.5) == valInt)
                {
                    this.selectedArrow = ctr;
                }
            }
            this.updateAddButtonText();
        }
        else if (ae.getActionCommand().equals("expression"))
        {
            // The editor opens on the table's current expression, or, when there is none, on the
            // last text the user tried.
            ExpressionEditorDialog dialog = new ExpressionEditorDialog(true);
            String tempExpression = this.lutManager.getExpression();

            if (tempExpression != null)
            {
                dialog.setResultsText(tempExpression);
            }
            else
            {
                dialog.setResultsText(this.lastExpressionTry);
            }
            int selection = JOptionPane.showConfirmDialog(this.getParent(), dialog,
                    "Expression Editor", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                    null);

            if (selection == JOptionPane.OK_OPTION)
            {
                // Kept even when invalid, so reopening the editor shows what the user typed.
                this.lastExpressionTry = dialog.getResults();

                if (this.lastExpressionTry != null && this.lastExpressionTry.length() > 0)
                {
                    // checkFormula shows its own error dialog; an invalid expression clears the
                    // table's expression instead of keeping the old one.
                    if (this.checkFormula(this.lastExpressionTry))
                    {
                        this.lutManager.setExpression(this.lastExpressionTry);
                    }
                    else
                    {
                        this.lutManager.setExpression(null);
                    }
                }
                else
                {
                    this.lutManager.setExpression(null);
                }
            }
        }
        else if (command.equals("Add Knot"))
        {
            // A field that does not parse as a number is only logged, and the shared refresh below
            // still runs.
            try
            {
                this.addKnot();
            }
            catch (NumberFormatException ex)
            {
                AppLogger.info(ex);
            }
        }
        else if (command.equals("Remove Knot"))
        {
            // Only interior knots can be removed, so the table keeps both end knots.
            if (this.selectedArrow > 0 && this.selectedArrow < this.knots.length - 1)
            {
                // Copies every knot except the selected one into an array one shorter.
                LookupTableKnot[] allNewKnots = new LookupTableKnot[this.knots.length - 1];
                int ctrNewKnots = 0;

                for (int ctr = 0; ctr < this.knots.length; ctr++)
                {
                    if (ctr != this.selectedArrow)
                    {
                        allNewKnots[ctrNewKnots++] = this.knots[ctr];
                    }
                }

                this.lutManager.replaceKnots(allNewKnots);
                // The selection falls back to the first knot.
                this.selectedArrow = 0;
            }
        }
        else if (command.equals("Combo Box Selected"))
        {
            // Set while updateLUTBox refills the box, so those programmatic selections do not
            // reload a table.
            if (this.freezeLutBox)
            {
                return;
            }
            String itemName = (String) this.lutBox.getSelectedItem();

            // The new-table entry resets to the default black-to-white knots and drops any
            // expression.
            if (itemName.equals(DEFAULT_NAME_BOX))
            {
                this.lutManager.replaceKnots(new LookupTableKnot[] {
                        new LookupTableKnot(0.0, 0.0, 0.0, 0.0, true),
                        new LookupTableKnot(1.0, 1.0, 1.0, 1.0, false) });
                this.lutManager.setExpression(null);
                this.name.setText(DEFAULT_NAME);
            }
            else
            {
                // Loads the named table's knots and expression and shows its name.
                this.lutManager.replaceKnots(LookupTableManager.getLUTKnotsCopy(itemName));
                this.lutManager.setExpression(LookupTableManager.getLUTExpression(itemName));
                this.name.setText(itemName);
            }
            this.selectedArrow = 0;
            // Built-in and default names disable deletion.
            this.updateDeleteButton();
        }
        else if (command.equals("Choose Color"))
        {
            // Opens a modal chooser on the current knot's color; this panel listens to both
            // chooser buttons, and the OK button's "OK" command is handled below.
            this.colorChooser = new JColorChooser(this.currentColor);

            JDialog dialog = JColorChooser.createDialog(this, "Colors", true, this.colorChooser,
                    this, this);
            dialog.setVisible(true);
        }
        else if (command.equals("OK"))
        {
            // Writes the chosen color into the fields in the current scale, then adds or updates
            // the knot at the level in the percent field.
            this.currentColor = this.colorChooser.getColor();

            if (this.rgbButton.isSelected())
            {
                this.red.setText(String.valueOf(this.currentColor.getRed()));
                this.green.setText(String.valueOf(this.currentColor.getGreen()));
                this.blue.setText(String.valueOf(this.currentColor.getBlue()));
            }
            else
            {
                this.red.setText(FORMATTER.format(this.currentColor.getRed() / 255.0));
                this.green.setText(FORMATTER.format(this.currentColor.getGreen() / 255.0));
                this.blue.setText(FORMATTER.format(this.currentColor.getBlue() / 255.0));
            }
            this.addKnot();
        }
        else if (command.equals("RGB Type"))
        {
            // Redisplays the selected knot in the newly chosen scale; with no selection the fields
            // keep their text.
            if (this.selectedArrow != -1)
            {
                this.updateFields();
            }
        }

        // Shared refresh; any other command, such as the chooser's cancel, runs only this part.
        this.knots = this.lutManager.getKnots();

        this.updateKnots();
        this.lutManager.updateLUT();
        this.updateRemoveButton();
        this.updateGradientButton();
        this.updateExpressionButton();

        // With a selection, the fields are overwritten with that knot's stored values.
        if (this.selectedArrow != -1)
        {
            this.updateFields(this.selectedArrow);
        }
        this.repaint();
    }

    /**
     * Removes the color table named in the name field and resets the selection.
     */
    public void doDelete()
    {
        // Deletes by the text in the name field, then goes back to the new-table entry.
        String nameStr = this.name.getText();

        LookupTableManager.removeLUT(nameStr);

        this.updateLUTBox(DEFAULT_NAME_BOX);
        // Selects index 0, the new-table entry that updateLUTBox put first.
        this.lutBox.setSelectedIndex(0);
        this.updateDeleteButton();
    }

    /**
     * Writes the current color table to a file chosen by the user.
     * 
     * @param parentFrame
     */
    public void doExport(JDialog parentFrame)
    {
        // Asks for a file, offering the table name plus ".lut", and writes the current knots and
        // expression to it.
        File selectedFile = null;

        // opens a save file chooser
        String fileName = this.getLookupTableManager().getName() + ".lut";
        // A cancelled chooser returns null, and nothing is written.
        selectedFile = SaveFileDialog.showSaveFileChooser(parentFrame,
                this.mango.getLoadFileDirectory(), fileName);

        if (selectedFile != null)
        {
            LookupTableManager lut = this.getLUT();

            // The name passed to writeLUT is the file name up to its first dot, so "ocean.v2.lut"
            // gives "ocean", while the LUT object keeps the name field's value.
            String name = selectedFile.getName();

            if (name.indexOf('.') != -1)
            {
                name = name.substring(0, name.indexOf('.'));
            }

            // save current selections
            LUT lutTemp = new LUT(lut.getKnots(), this.getLookupTableManager().getName(),
                    lut.getExpression());

            LookupTableManager.writeLUT(name, lutTemp, selectedFile);
        }
    }

    /**
     * Reads a color table from a file chosen by the user and makes it the current one.
     * 
     * @param parentFrame
     */
    public void doImport(JDialog parentFrame)
    {
        // Only files chosen with the ".lut" filter are read; a null table from readLUT leaves the
        // panel unchanged.
        File selectedFile = OpenFileDialog.showOpenFileChooser(parentFrame,
                this.mango.getLoadFileDirectory(), new String[] { ".lut" },
                "Color Table Files");

        if (selectedFile != null)
        {
            LookupTableManager lut = LookupTableManager.readLUT(selectedFile.toURI());

            if (lut != null)
            {
                // Copies the read table's knots, expression and name into this panel's manager.
                this.setLUT(lut);
            }
        }
    }

    /**
     * Saves the current color table under its name, avoiding clashes with the built-in names.
     */
    public void doSave()
    {
        // Stores the name field's trimmed text as the table name, changes it if it clashes with a
        // reserved name, registers the table and selects it.
        LookupTableManager lutNew = this.getLookupTableManager();

        StringBuffer sbName = new StringBuffer(lutNew.getName());

        // Appends " New" for each built-in name matched in order, so if both "X" and "X New"
        // appear later in the list, "X" becomes "X New New".
        for (String element : LookupTableManager.NAMES)
        {
            if (sbName.toString().equals(element))
            {
                sbName.append(" New");
            }
        }

        // The reserved default name is replaced with "New Color Table 1".
        if (sbName.toString().equals(DEFAULT_NAME))
        {
            sbName = new StringBuffer(DEFAULT_NAME + " 1");
        }
        String sbNameString = sbName.toString();

        // put reference to current lut into lut manager
        LookupTableManager.addLUT(sbNameString, lutNew.getExpression(), lutNew.getKnots());

        // The saved table is applied through the toolbox only when a viewer is open.
        SliceViewer currentViewer = this.mango.getToolBox().getCurrentViewer();

        if (currentViewer != null)
        {
            this.mango.getToolBox().setLUT(sbNameString);
        }
        // Refills the box with the new name selected while the box is frozen, so the table is not
        // reloaded.
        this.updateLUTBox(sbNameString);
        this.name.setText(sbNameString);
        this.updateDeleteButton();
    }

    /**
     * Returns the lookup table manager after applying the name from the name field.
     * 
     * @return
     */
    public LookupTableManager getLookupTableManager()
    {
        // Side effect: the manager's name takes the trimmed text of the name field each time this
        // is called.
        this.lutManager.setName(this.name.getText().trim());

        return this.lutManager;
    }

    /**
     * Returns the lookup table manager.
     * 
     * @return
     */
    public LookupTableManager getLUT()
    {
        // Unlike getLookupTableManager, leaves the manager's name as it is.
        return this.lutManager;
    }

    /**
     * Sets the delete button whose state this panel updates
     * 
     * @param deleteButton
     */
    public void setDeleteButton(JButton deleteButton)
    {
        // Has to be called before doDelete, doSave or a combo box selection, since they enable or
        // disable this button.
        this.deleteLUTButton = deleteButton;
    }

    /**
     * Sets a new lookup table
     * 
     * @param aLUT
     *            the lookup table whose knots, expression and name are copied
     */
    public void setLUT(LookupTableManager aLUT)
    {
        // Copies knots, expression and name from the given table, then selects the first knot and
        // refreshes fields, buttons and the strip.
        this.lutManager.replaceKnots(aLUT.getKnots());
        this.lutManager.setExpression(aLUT.getExpression());
        this.name.setText(aLUT.getName());
        this.knots = this.lutManager.getKnots();
        this.selectedArrow = 0;

        this.updateKnots();
        this.lutManager.updateLUT();
        this.updateRemoveButton();
        this.updateGradientButton();

        // selectedArrow was just set to 0, so the fields show the first knot.
        if (this.selectedArrow != -1)
        {
            this.updateFields(this.selectedArrow);
        }
        this.repaint();
    }

    // adds or updates a knot without forcing gradation
    private LookupTableKnot addKnot()
    {
        // Button and color chooser path: gradation follows the check box alone.
        return this.addKnot(false);
    }

    /**
     * Creates a new lookup table knot
     * 
     * @param forceAddGradation
     *            override any check box values and use this when initiating a movement from an
     *            existing place in the look up table knots array
     * @return
     */
    private LookupTableKnot addKnot(boolean forceAddGradation)
    {
        // Parses the four fields, rejects values out of range, then either recolors the knot
        // already at that rounded level or inserts a new sorted knot; returns the edited knot, or
        // null if validation failed.
        boolean success = true;
        int currentArrow = -1;
        LookupTableKnot editedKnot = null;

        // get values
        int percentNewInt = this.rgbButton.isSelected()
                ? (int) (Double.parseDouble(this.percent.getText()) + 0.5)
                : (int) (255 * Double.parseDouble(this.percent.getText()) + 0.5);
        double percentNew = (double) percentNewInt / 255;
        int redNew = this.rgbButton.isSelected()
                ? (int) (Double.parseDouble(this.red.getText()) + 0.5)
                : (int) (255 * Double.parseDouble(this.red.getText()) + 0.5);
        int greenNew = this.rgbButton.isSelected()
                ? (int) (Double.parseDouble(this.green.getText()) + 0.5)
                : (int) (255 * Double.parseDouble(this.green.getText()) + 0.5);
        int blueNew = this.rgbButton.isSelected()
                ? (int) (Double.parseDouble(this.blue.getText()) + 0.5)
                : (int) (255 * Double.parseDouble(this.blue.getText()) + 0.5);

        // checks
        if (percentNew < 0 || percentNew > 1)
        {
            success = false;
        }

        if (redNew < 0 || redNew > 255)
        {
            success = false;
        }

        if (greenNew < 0 || greenNew > 255)
        {
            success = false;
        }

        if (blueNew < 0 || blueNew > 255)
        {
            success = false;
        }

        if (success)
        {
            int foundIndex = -1;

            // Matches on the same rounded 0 to 255 grid used by "Percent Changed"; the last match
            // wins.
            for (int ctr = 0; ctr < this.knots.length; ctr++)
            {
                if ((int) (255 * this.knots[ctr].val + 0.5) == percentNewInt)
                {
                    foundIndex = ctr;
                }
            }

            if (foundIndex >= 0)
            {
                // An existing knot keeps its level and object; only its colors and gradation
                // change, and the gradation comes from the check box even when forcing is
                // requested.
                this.knots[foundIndex].setRed(redNew);
                this.knots[foundIndex].setGreen(greenNew);
                this.knots[foundIndex].setBlue(blueNew);
                this.knots[foundIndex].useGradation = this.gradient.isSelected();
                // The selection moves to the updated knot.
                currentArrow = foundIndex;
                editedKnot = this.knots[foundIndex];
            }
            else
            {
                // remove any expression
                this.lutManager.setExpression(null);

                // make knot
                LookupTableKnot knotNew = new LookupTableKnot(percentNew, redNew, greenNew,
                        blueNew);
                // A new knot leaves currentArrow at -1, so the selection becomes "none" and the
                // button reads "Add Knot"; mousePressed finds the index afterwards.
                editedKnot = knotNew;
                knotNew.setGradient(this.gradient.isSelected() || forceAddGradation);

                // add new knot and sort
                List<LookupTableKnot> list = new ArrayList<>(Arrays.asList(this.knots));
                list.add(knotNew);
                Collections.sort(list);
                this.knots = list.toArray(new LookupTableKnot[list.size()]);

                this.lutManager.replaceKnots(this.knots);
            }
        }

        if (success)
        {
            this.selectedArrow = currentArrow;
        }
        else
        {
            // On failure the fields are refilled from the first knot, discarding the rejected
            // input.
            this.updateFields(0);
            this.selectedArrow = 0;
        }

        return editedKnot;
    }

    /**
     * Rejects expressions with unbalanced parentheses first, then builds an operation tree and
     * accepts it only if its start node is valid; each failure shows an error dialog.
     */
    private boolean checkFormula(String input)
    {
        boolean valid = true;

        if (!ImageOperationTreeNode.hasValidParentheses(input))
        {
            Mango.showErrorDialogStatic("Not all parentheses close in that expression!",
                    "Formula Failed");
            return false;
        }
        else
        {
            StringBuffer operationString = new StringBuffer(input);
            // Replaces literal values in the text with placeholders and returns them, so the tree
            // is built from the rewritten string plus these values.
            double[] parsedValues = ImageOperationTreeNode.makeReplacements(operationString);
            ImageOperationTreeNode startNode = ImageOperationTreeNode
                    .makeOperationTree(operationString.toString(), parsedValues, null, null, true);

            valid = ImageOperationTreeNode.isValidStartNode(startNode);
        }

        if (!valid)
        {
            Mango.showErrorDialogStatic("Could not process that expression!", "Formula Failed");
        }

        return valid;
    }

    /**
     * Strip width for the current platform, 320 on Mac and 255 elsewhere.
     */
    private int getImageLength()
    {
        if (Platform.MAC)
        {
            return IMAGE_LENGTH_MAC;
        }
        else
        {
            return IMAGE_LENGTH_WIN;
        }
    }

    /**
     * Top offset of the strip: half of 10, which is 5.
     */
    private int getImagePanelHeightOffset()
    {
        return (int) Math.round(IMAGE_PANEL_HEIGHT_MARGIN * 0.5);
    }

    /**
     * Left offset of the strip: half of 20 plus 1, which is 11; mouse columns subtract this.
     */
    private int getImagePanelLengthOffset()
    {
        return (int) Math.round(IMAGE_PANEL_LENGTH_MARGIN * 0.5) + 1;
    }

    /**
     * Fills every row with the same opaque gray ramp from 0 at the left; on Mac, column 319 gives
     * (int)(0.796875 × 319 + 0.5) = 254, and on a 255 strip each column equals its own value.
     */
    private void initializeLUTImage()
    {
        double ratio = 255.0 / this.getImageLength();
        int value = 0;

        for (int ctr = 0; ctr < IMAGE_HEIGHT; ctr++)
        {
            for (int ctrIn = 0; ctrIn < this.getImageLength(); ctrIn++)
            {
                value = (int) (ratio * ctrIn + 0.5);
                // Alpha 255 with equal red, green and blue, so the filter sees a pure gray input
                // level for each column.
                this.lutData[ctr * this.getImageLength() + ctrIn] = (0xff << 24) | value << 16
                        | value << 8 | value;
            }
        }
    }

    private void updateAddButtonText()
    {
        // -1 means the typed level matches no knot, so the same button adds a knot rather than
        // updating one.
        if (this.selectedArrow == -1)
        {
            this.addButton.setText("Add Knot");
        }
        else
        {
            this.addButton.setText("Update Knot");
        }
    }

    /**
     * Deletion is enabled unless the name field holds a built-in name or the reserved default
     * name.
     */
    private void updateDeleteButton()
    {
        this.deleteLUTButton.setEnabled(true);
        String nameStr = this.name.getText();

        for (String element : LookupTableManager.NAMES)
        {
            if (nameStr.equals(element))
            {
                this.deleteLUTButton.setEnabled(false);
                break;
            }
        }

        if (nameStr.equals(DEFAULT_NAME))
        {
            this.deleteLUTButton.setEnabled(false);
        }
    }

    private void updateExpressionButton()
    {
        // The expression editor is offered only for two-knot tables; adding a knot through addKnot
        // also clears the expression.
        this.expressionButton.setEnabled(this.knots.length == 2);
    }

    private void updateFields()
    {
        this.updateFields(this.selectedArrow);
    }

    /**
     * Shows the knot at index in the current scale and makes it the chooser's starting color.
     */
    private void updateFields(int index)
    {
        this.currentColor = new Color(this.knots[index].rVal, this.knots[index].gVal,
                this.knots[index].bVal);

        if (this.rgbButton.isSelected())
        {
            // Level shown as a rounded 0 to 255 integer; a value of 0.5 shows as 128.
            this.percent.setText(String.valueOf((int) (this.knots[index].val * 255 + 0.5)));
            this.red.setText(String.valueOf(this.knots[index].rVal));
            this.green.setText(String.valueOf(this.knots[index].gVal));
            this.blue.setText(String.valueOf(this.knots[index].bVal));
        }
        else
        {
            this.percent.setText(FORMATTER.format(this.knots[index].val * 1));
            this.red.setText(FORMATTER.format(this.knots[index].rVal / 255.0 * 1));
            this.green.setText(FORMATTER.format(this.knots[index].gVal / 255.0 * 1));
            this.blue.setText(FORMATTER.format(this.knots[index].bVal / 255.0 * 1));
        }
        // Puts the caret at the start so the beginning of longer fractional text stays visible in
        // the narrow fields.
        this.percent.setCaretPosition(0);
        this.red.setCaretPosition(0);
        this.green.setCaretPosition(0);
        this.blue.setCaretPosition(0);
        // The check box mirrors the knot's gradation flag.
        this.gradient.setSelected(this.knots[index].useGradation);
    }

    private void updateGradientButton()
    {
        // The last knot has no following knot to blend toward, so gradation is disabled for it.
        if (this.selectedArrow == this.knots.length - 1)
        {
            this.gradient.setEnabled(false);
        }
        else
        {
            this.gradient.setEnabled(true);
        }
    }

    /**
     * Rereads the knots from the manager and makes one arrow rectangle per knot; a knot at 0.5 on
     * a 255 strip gives x = 127 + 6 = 133.
     */
    private void updateKnots()
    {
        this.knots = this.lutManager.getKnots();
        this.knotRects = new Rectangle[this.knots.length];

        for (int ctr = 0; ctr < this.knots.length; ctr++)
        {
            this.knotRects[ctr] = new Rectangle((int) (this.knots[ctr].val * this.getImageLength())
                    + OFFSET_ARROW_X, OFFSET_ARROW_Y, SIZE_ARROW_WIDTH, SIZE_ARROW_HEIGHT);
        }
    }

    /**
     * Refills the color table box and selects the given item.
     * 
     * @param selectedItem
     */
    private void updateLUTBox(String selectedItem)
    {
        // Blocks "Combo Box Selected" while the items are removed, re-added and reselected.
        this.freezeLutBox = true;

        // without an item to select, keep the current selection; if that is blank, select the
        // new color table entry
        String lastSelected = selectedItem;

        // With no item given, keep the current selection, read before the box is cleared.
        if (lastSelected == null)
        {
            lastSelected = (String) this.lutBox.getSelectedItem();
        }

        this.lutBox.removeAllItems();

        String[] lutNames = LookupTableManager.getAllLUTNames();
        // The new-table entry is always first, which doDelete relies on when selecting index 0.
        this.lutBox.addItem(DEFAULT_NAME_BOX);

        for (String lutName : lutNames)
        {
            this.lutBox.addItem(lutName);
        }

        if (StringUtils.isBlank(lastSelected))
        {
            this.lutBox.setSelectedItem(DEFAULT_NAME_BOX);
        }
        else
        {
            this.lutBox.setSelectedItem(lastSelected);
        }
        this.freezeLutBox = false;
    }

    /**
     * Refreshes the manager's lookup data, then filters the gray ramp into the image that is drawn
     * and sampled.
     */
    private void updateLUTImage()
    {
        if (this.lutManager != null)
        {
            this.lutManager.updateLUT();
            this.lutManager.getOp().filter(this.lutImage, this.lutImageFiltered);
        }
    }

    private void updateRemoveButton()
    {
        // Only interior knots can be removed; the ends stay fixed at levels 0 and 1.
        if (this.selectedArrow > 0 && this.selectedArrow < this.knots.length - 1)
        {
            this.removeButton.setEnabled(true);
        }
        else
        {
            this.removeButton.setEnabled(false);
        }
    }
}
