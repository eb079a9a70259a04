/*
 * Builds a settings panel for a layout's text markup: six color pickers with swatches, position
 * and font choices for the title and footnote, and a three-way choice of how slice labels are
 * shown, with an optional custom text field. Every button and radio button sends its action to
 * this panel's actionPerformed. That method either enables or disables the custom text field, or
 * opens a modal JColorChooser dialog whose OK and cancel buttons report back to the same method.
 * The field being edited is kept in currentColor between those two calls and matched by reference
 * when OK arrives. Callers read the choices back through getters that return colors and combo or
 * radio indices, and can push slice text in through updateSlicesText.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.layout;

import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The panel is its own ActionListener for every control it builds and for each color dialog it
 * opens, so all event handling goes through one dispatch keyed on the action command strings set
 * in the constructor.
 */
public class MarkupPanel extends JPanel implements ActionListener {
    private Color barsColor;
    private Color slicesColor;
    private Color backgroundColor;
    /**
     * The title color is set here at declaration, while the other five colors are set in the
     * constructor before their swatches are built, so none is null when a swatch first paints.
     */
    private Color titleColor = DEFAULT_COLOR_TITLE;
    private Color footnoteColor;

    private Color orientColor;

    /**
     * Holds the very Color instance of the field whose dialog is open; the OK branch of
     * actionPerformed compares it by reference against each field to decide which one to
     * overwrite.
     */
    private Color currentColor;
    /**
     * Replaced each time a color dialog opens; the OK branch reads the picked color from whichever
     * chooser was created last.
     */
    private JColorChooser colorChooser;

    /**
     * The getters return the selected indices of these four combos, not the strings, so the order
     * of LOC_CHOICES and Layout.FONTS defines the codes callers receive.
     */
    private final JComboBox<String> titleBox;
    private final JComboBox<String> titleFontBox;
    private final JComboBox<String> footnoteBox;
    private final JComboBox<String> footnoteFontBox;

    /**
     * Shown as "Partial"; it is the default selection and maps to type 1 in getShowSlicesType.
     */
    private final JRadioButton firstButton;
    private final JRadioButton otherButton;
    private final JRadioButton allButton;
    private final JTextField otherText;

    private static final long serialVersionUID = 1L;

    /**
     * Each default is built as a new Color instance from an RGB value, so no two fields start out
     * holding the same object, and the reference checks in the OK branch can tell them apart.
     */
    public static final Color DEFAULT_COLOR_BACKGROUND = new Color(Color.BLACK.getRGB());
    public static final Color DEFAULT_COLOR_BARS = new Color(Color.WHITE.getRGB());
    public static final Color DEFAULT_COLOR_FOOTNOTE = new Color(Layout.COLOR_DEFAULT2.getRGB());
    public static final Color DEFAULT_COLOR_ORIENT = new Color(Layout.COLOR_DEFAULT2.getRGB());
    public static final Color DEFAULT_COLOR_SLICES = new Color(Color.WHITE.getRGB());
    public static final Color DEFAULT_COLOR_TITLE = new Color(Layout.COLOR_DEFAULT2.getRGB());

    /**
     * Index order fixes the location codes: Center is 0, Left is 1, Right is 2, as returned by
     * getTitleLocation and getFootnoteLocation.
     */
    public static final List<String> LOC_CHOICES = CollectionUtilities.immutable(new String[] { "Center", "Left",
            "Right" });

    /**
     * Used both as the title of the color group's border and as the title of every color chooser
     * dialog.
     */
    public static final String TEXT_COLORS = "Colors";

    /**
     * Shared by all three slice-label radio buttons, so any change of selection goes through the
     * same branch that refreshes the custom field's enabled state.
     */
    public static final String ACTION_UPDATE_TEXT = "update text";

    /**
     * Builds six button-and-swatch pairs, then the slice-label radios, the position and font
     * combos, and finally stacks the color group, the position and font row, and the slice-label
     * row vertically with glue between them.
     */
    public MarkupPanel() {
        // *** TITLE ***
        final JButton titleColorButton = new JButton("Title...");
        titleColorButton.setFocusable(false);
        titleColorButton.setActionCommand("title color");
        titleColorButton.addActionListener(this);

        // Each swatch reads its color field at paint time, so after a field is reassigned a
        // repaint alone shows the new color; no listener or stored copy is needed.
        final JPanel titleSwatchPanel = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Rebuilding the color from red, green and blue drops any alpha, so the swatch
                // always paints opaque even if the chosen color is translucent.
                g.setColor(new Color(titleColor.getRed(), titleColor.getGreen(), titleColor.getBlue()));
                g.fillRect(0, 0, 21, 21);
                g.setColor(Color.DARK_GRAY);
                // drawRect covers width plus one pixels, so an outline from 0 to 21 spans 22
                // pixels and borders the 21 by 21 fill exactly within the 22 by 22 preferred size
                // set below.
                g.drawRect(0, 0, 21, 21);
            }
        };
        // Preferred, maximum and minimum sizes are all set to 22 by 22 so BoxLayout never
        // stretches or squeezes the swatch.
        titleSwatchPanel.setPreferredSize(new Dimension(22, 22));
        titleSwatchPanel.setMaximumSize(titleSwatchPanel.getPreferredSize());
        titleSwatchPanel.setMinimumSize(titleSwatchPanel.getPreferredSize());

        final JPanel titleColorPanel = new JPanel();
        titleColorPanel.setLayout(new BoxLayout(titleColorPanel, BoxLayout.X_AXIS));
        titleColorPanel.add(titleColorButton);
        // A two-pixel gap separates the button from its swatch; the same spacing is used for every
        // pair and for the combo labels.
        titleColorPanel.add(Box.createHorizontalStrut(2));
        titleColorPanel.add(titleSwatchPanel);

        // *** FOOTNOTE ***
        footnoteColor = DEFAULT_COLOR_FOOTNOTE;

        final JButton footnoteColorButton = new JButton("Footnote...");
        footnoteColorButton.setFocusable(false);
        footnoteColorButton.setActionCommand("footnote color");
        footnoteColorButton.addActionListener(this);

        final JPanel footnoteSwatchPanel = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(new Color(footnoteColor.getRed(), footnoteColor.getGreen(), footnoteColor.getBlue()));
                g.fillRect(0, 0, 21, 21);
                g.setColor(Color.DARK_GRAY);
                g.drawRect(0, 0, 21, 21);
            }
        };
        footnoteSwatchPanel.setPreferredSize(new Dimension(22, 22));
        footnoteSwatchPanel.setMaximumSize(footnoteSwatchPanel.getPreferredSize());
        footnoteSwatchPanel.setMinimumSize(footnoteSwatchPanel.getPreferredSize());

        final JPanel footnoteColorPanel = new JPanel();
        footnoteColorPanel.setLayout(new BoxLayout(footnoteColorPanel, BoxLayout.X_AXIS));
        footnoteColorPanel.add(footnoteColorButton);
        footnoteColorPanel.add(Box.createHorizontalStrut(2));
        footnoteColorPanel.add(footnoteSwatchPanel);

        // *** SLICE LABELS ***
        slicesColor = DEFAULT_COLOR_SLICES;

        final JButton slicesColorButton = new JButton("Slice Labels...");
        slicesColorButton.setFocusable(false);
        slicesColorButton.setActionCommand("slices color");
        slicesColorButton.addActionListener(this);

        final JPanel slicesSwatchPanel = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(new Color(slicesColor.getRed(), slicesColor.getGreen(), slicesColor.getBlue()));
                g.fillRect(0, 0, 21, 21);
                g.setColor(Color.DARK_GRAY);
                g.drawRect(0, 0, 21, 21);
            }
        };
        slicesSwatchPanel.setPreferredSize(new Dimension(22, 22));
        slicesSwatchPanel.setMaximumSize(slicesSwatchPanel.getPreferredSize());
        slicesSwatchPanel.setMinimumSize(slicesSwatchPanel.getPreferredSize());

        final JPanel slicesColorPanel = new JPanel();
        slicesColorPanel.setLayout(new BoxLayout(slicesColorPanel, BoxLayout.X_AXIS));
        slicesColorPanel.add(slicesColorButton);
        slicesColorPanel.add(Box.createHorizontalStrut(2));
        slicesColorPanel.add(slicesSwatchPanel);

        // *** ORIENT LABELS ***
        orientColor = DEFAULT_COLOR_ORIENT;

        final JButton orientColorButton = new JButton("L-R Label...");
        orientColorButton.setFocusable(false);
        orientColorButton.setActionCommand("orient color");
        orientColorButton.addActionListener(this);

        final JPanel orientSwatchPanel = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(new Color(orientColor.getRed(), orientColor.getGreen(), orientColor.getBlue()));
                g.fillRect(0, 0, 21, 21);
                g.setColor(Color.DARK_GRAY);
                g.drawRect(0, 0, 21, 21);
            }
        };
        orientSwatchPanel.setPreferredSize(new Dimension(22, 22));
        orientSwatchPanel.setMaximumSize(orientSwatchPanel.getPreferredSize());
        orientSwatchPanel.setMinimumSize(orientSwatchPanel.getPreferredSize());

        final JPanel orientColorPanel = new JPanel();
        orientColorPanel.setLayout(new BoxLayout(orientColorPanel, BoxLayout.X_AXIS));
        orientColorPanel.add(orientColorButton);
        orientColorPanel.add(Box.createHorizontalStrut(2));
        orientColorPanel.add(orientSwatchPanel);

        // *** COLOR BARS ***
        barsColor = DEFAULT_COLOR_BARS;

        // These buttons differ only in label, action command and the field the swatch reads; a new
        // color needs all three, plus a branch that opens the dialog and a reference check under
        // OK.
        final JButton barsColorButton = new JButton("Color Bar Labels...");
        barsColorButton.setFocusable(false);
        barsColorButton.setActionCommand("bars color");
        barsColorButton.addActionListener(this);

        final JPanel barsSwatchPanel = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(new Color(barsColor.getRed(), barsColor.getGreen(), barsColor.getBlue()));
                g.fillRect(0, 0, 21, 21);
                g.setColor(Color.DARK_GRAY);
                g.drawRect(0, 0, 21, 21);
            }
        };
        barsSwatchPanel.setPreferredSize(new Dimension(22, 22));
        barsSwatchPanel.setMaximumSize(barsSwatchPanel.getPreferredSize());
        barsSwatchPanel.setMinimumSize(barsSwatchPanel.getPreferredSize());

        final JPanel barsColorPanel = new JPanel();
        barsColorPanel.setLayout(new BoxLayout(barsColorPanel, BoxLayout.X_AXIS));
        barsColorPanel.add(barsColorButton);
        barsColorPanel.add(Box.createHorizontalStrut(2));
        barsColorPanel.add(barsSwatchPanel);

        // *** BACKGROUND ***
        backgroundColor = DEFAULT_COLOR_BACKGROUND;

        final JButton backgroundColorButton = new JButton("Background...");
        backgroundColorButton.setFocusable(false);
        backgroundColorButton.setActionCommand("background color");
        backgroundColorButton.addActionListener(this);

        final JPanel backgroundSwatchPanel = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                // The background swatch follows the same paint pattern as the others, only with a
                // wrapped call chain.
                g.setColor(new Color(backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor
                        .getBlue()));
                g.fillRect(0, 0, 21, 21);
                g.setColor(Color.DARK_GRAY);
                g.drawRect(0, 0, 21, 21);
            }
        };
        backgroundSwatchPanel.setPreferredSize(new Dimension(22, 22));
        backgroundSwatchPanel.setMaximumSize(backgroundSwatchPanel.getPreferredSize());
        backgroundSwatchPanel.setMinimumSize(backgroundSwatchPanel.getPreferredSize());

        final JPanel backgroundColorPanel = new JPanel();
        backgroundColorPanel.setLayout(new BoxLayout(backgroundColorPanel, BoxLayout.X_AXIS));
        backgroundColorPanel.add(backgroundColorButton);
        backgroundColorPanel.add(Box.createHorizontalStrut(2));
        backgroundColorPanel.add(backgroundSwatchPanel);

        // *** SHOW SLICE LABELS RADIO BUTTONS ***
        allButton = new JRadioButton("All");
        allButton.setFocusable(false);
        // Radio buttons fire this command when clicked, so the custom text field is enabled only
        // while Custom is the selected button.
        allButton.setActionCommand(ACTION_UPDATE_TEXT);
        allButton.addActionListener(this);

        firstButton = new JRadioButton("Partial");
        firstButton.setFocusable(false);
        firstButton.setActionCommand(ACTION_UPDATE_TEXT);
        firstButton.addActionListener(this);

        otherButton = new JRadioButton("Custom");
        otherButton.setFocusable(false);
        otherButton.setActionCommand(ACTION_UPDATE_TEXT);
        otherButton.addActionListener(this);

        // The group keeps at most one of the three selected, which lets getShowSlicesType resolve
        // the choice by testing only two buttons.
        final ButtonGroup group = new ButtonGroup();
        group.add(allButton);
        group.add(firstButton);
        group.add(otherButton);

        // Partial starts selected, which matches the custom text field starting disabled below.
        firstButton.setSelected(true);

        otherText = new JTextField("", 18);
        // The field starts disabled and is only switched by the ACTION_UPDATE_TEXT branch.
        otherText.setEnabled(false);
        // Capping the maximum at the preferred size, about 18 columns wide, stops BoxLayout from
        // stretching the field across the row.
        otherText.setMaximumSize(otherText.getPreferredSize());

        final JPanel sliceLabelsPanel = new JPanel();
        sliceLabelsPanel.setLayout(new BoxLayout(sliceLabelsPanel, BoxLayout.X_AXIS));
        sliceLabelsPanel.add(Box.createHorizontalGlue());
        sliceLabelsPanel.add(allButton);
        sliceLabelsPanel.add(firstButton);
        sliceLabelsPanel.add(otherButton);
        sliceLabelsPanel.add(otherText);
        sliceLabelsPanel.add(Box.createHorizontalGlue());

        sliceLabelsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                "Slice Labels"));

        // *** POSITION COMBO BOXES ***
        final JLabel titleBoxLabel = new JLabel("Title:");

        // The combo gets an array copy of LOC_CHOICES, so the selected index lines up with the
        // list's order.
        titleBox = new JComboBox<>(CollectionUtilities.array(LOC_CHOICES));
        titleBox.setFocusable(false);
        // Starts at index 0, Center, so getTitleLocation returns 0 until the user changes it.
        titleBox.setSelectedItem(LOC_CHOICES.get(0));
        // The prototype value sets the combo's width from that one string instead of measuring
        // every item.
        titleBox.setPrototypeDisplayValue(LOC_CHOICES.get(0));
        // Pinning both maximum and minimum to the preferred size keeps the combo from growing or
        // shrinking inside its BoxLayout row.
        titleBox.setMaximumSize(titleBox.getPreferredSize());
        titleBox.setMinimumSize(titleBox.getPreferredSize());

        // On Windows only, the combo's background is set to white; other platforms keep the
        // look-and-feel default.
        if (Platform.WINDOWS) {
            titleBox.setBackground(Color.WHITE);
        }

        final JPanel titleBoxPanel = new JPanel();
        titleBoxPanel.setLayout(new BoxLayout(titleBoxPanel, BoxLayout.X_AXIS));
        titleBoxPanel.add(titleBoxLabel);
        titleBoxPanel.add(Box.createHorizontalStrut(2));
        titleBoxPanel.add(titleBox);

        final JLabel footnoteBoxLabel = new JLabel("Footnote:");

        footnoteBox = new JComboBox<>(CollectionUtilities.array(LOC_CHOICES));
        footnoteBox.setFocusable(false);
        footnoteBox.setSelectedItem(LOC_CHOICES.get(0));
        footnoteBox.setPrototypeDisplayValue(LOC_CHOICES.get(0));
        footnoteBox.setMaximumSize(footnoteBox.getPreferredSize());
        footnoteBox.setMinimumSize(footnoteBox.getPreferredSize());

        if (Platform.WINDOWS) {
            footnoteBox.setBackground(Color.WHITE);
        }

        final JPanel footnoteBoxPanel = new JPanel();
        footnoteBoxPanel.setLayout(new BoxLayout(footnoteBoxPanel, BoxLayout.X_AXIS));
        footnoteBoxPanel.add(footnoteBoxLabel);
        footnoteBoxPanel.add(Box.createHorizontalStrut(2));
        footnoteBoxPanel.add(footnoteBox);

        final JPanel positionPanel = new JPanel();
        positionPanel.setLayout(new BoxLayout(positionPanel, BoxLayout.Y_AXIS));
        positionPanel.add(titleBoxPanel);
        positionPanel.add(footnoteBoxPanel);

        final JPanel positionPanelOut = new JPanel();
        positionPanelOut.setLayout(new BoxLayout(positionPanelOut, BoxLayout.X_AXIS));
        positionPanelOut.add(Box.createHorizontalGlue());
        positionPanelOut.add(positionPanel);
        positionPanelOut.add(Box.createHorizontalGlue());

        positionPanelOut.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                "Positions"));

        // *** FONT COMBO BOXES ***
        final JLabel titleBoxLabel2 = new JLabel("Title:");

        titleFontBox = new JComboBox<>(CollectionUtilities.array(Layout.FONTS));
        titleFontBox.setFocusable(false);
        // Both font combos start at index 7 of Layout.FONTS, so the font code getters return 7
        // until the user changes the selection.
        titleFontBox.setSelectedItem(Layout.FONTS.get(7));
        titleFontBox.setPrototypeDisplayValue(Layout.FONTS.get(7));
        titleFontBox.setMaximumSize(titleFontBox.getPreferredSize());
        titleFontBox.setMinimumSize(titleFontBox.getPreferredSize());

        if (Platform.WINDOWS) {
            titleFontBox.setBackground(Color.WHITE);
        }

        final JPanel titleFontBoxPanel = new JPanel();
        titleFontBoxPanel.setLayout(new BoxLayout(titleFontBoxPanel, BoxLayout.X_AXIS));
        titleFontBoxPanel.add(titleBoxLabel2);
        titleFontBoxPanel.add(Box.createHorizontalStrut(2));
        titleFontBoxPanel.add(titleFontBox);

        final JLabel footnoteBoxLabel2 = new JLabel("Footnote:");

        footnoteFontBox = new JComboBox<>(CollectionUtilities.array(Layout.FONTS));
        footnoteFontBox.setFocusable(false);
        footnoteFontBox.setSelectedItem(Layout.FONTS.get(7));
        footnoteFontBox.setPrototypeDisplayValue(Layout.FONTS.get(7));
        footnoteFontBox.setMaximumSize(footnoteFontBox.getPreferredSize());
        footnoteFontBox.setMinimumSize(footnoteFontBox.getPreferredSize());

        if (Platform.WINDOWS) {
            footnoteFontBox.setBackground(Color.WHITE);
        }

        final JPanel footnoteFontBoxPanel = new JPanel();
        footnoteFontBoxPanel.setLayout(new BoxLayout(footnoteFontBoxPanel, BoxLayout.X_AXIS));
        footnoteFontBoxPanel.add(footnoteBoxLabel2);
        footnoteFontBoxPanel.add(Box.createHorizontalStrut(2));
        footnoteFontBoxPanel.add(footnoteFontBox);

        final JPanel fontPanel = new JPanel();
        fontPanel.setLayout(new BoxLayout(fontPanel, BoxLayout.Y_AXIS));
        fontPanel.add(titleFontBoxPanel);
        fontPanel.add(footnoteFontBoxPanel);

        final JPanel fontPanelOut = new JPanel();
        fontPanelOut.setLayout(new BoxLayout(fontPanelOut, BoxLayout.X_AXIS));
        fontPanelOut.add(Box.createHorizontalGlue());
        fontPanelOut.add(fontPanel);
        fontPanelOut.add(Box.createHorizontalGlue());

        fontPanelOut.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Fonts"));

        // *** COLOR BUTTONS ***
        final JPanel firstRowPanel = new JPanel();
        // Each color row puts glue before, between and after its two pairs, so spare width is
        // shared out evenly and the pairs stay centered.
        firstRowPanel.setLayout(new BoxLayout(firstRowPanel, BoxLayout.X_AXIS));
        firstRowPanel.add(Box.createHorizontalGlue());
        firstRowPanel.add(titleColorPanel);
        firstRowPanel.add(Box.createHorizontalGlue());
        firstRowPanel.add(footnoteColorPanel);
        firstRowPanel.add(Box.createHorizontalGlue());

        final JPanel secondRowPanel = new JPanel();
        secondRowPanel.setLayout(new BoxLayout(secondRowPanel, BoxLayout.X_AXIS));
        secondRowPanel.add(Box.createHorizontalGlue());
        secondRowPanel.add(slicesColorPanel);
        secondRowPanel.add(Box.createHorizontalGlue());
        secondRowPanel.add(barsColorPanel);
        secondRowPanel.add(Box.createHorizontalGlue());

        final JPanel thirdRowPanel = new JPanel();
        thirdRowPanel.setLayout(new BoxLayout(thirdRowPanel, BoxLayout.X_AXIS));
        thirdRowPanel.add(Box.createHorizontalGlue());
        thirdRowPanel.add(orientColorPanel);
        thirdRowPanel.add(Box.createHorizontalGlue());
        thirdRowPanel.add(backgroundColorPanel);
        thirdRowPanel.add(Box.createHorizontalGlue());

        final JPanel colorPanel = new JPanel();
        colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.Y_AXIS));
        colorPanel.add(firstRowPanel);
        colorPanel.add(secondRowPanel);
        colorPanel.add(thirdRowPanel);

        // The color section is three rows of two pairs each: title and footnote, slice labels and
        // color bars, then L-R label and background.
        colorPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), TEXT_COLORS));

        // Positions and fonts sit side by side in one row with no glue, so each titled box keeps
        // its own width.
        final JPanel middleRowPanel = new JPanel();
        middleRowPanel.setLayout(new BoxLayout(middleRowPanel, BoxLayout.X_AXIS));
        middleRowPanel.add(positionPanelOut);
        middleRowPanel.add(fontPanelOut);

        // pack/add all
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Vertical glue between the sections spreads extra height evenly above, between and below
        // them.
        add(Box.createVerticalGlue());
        add(colorPanel);
        add(Box.createVerticalGlue());
        add(middleRowPanel);
        add(Box.createVerticalGlue());
        add(sliceLabelsPanel);
        add(Box.createVerticalGlue());
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        final String command = ae.getActionCommand();

        if (command.equals(ACTION_UPDATE_TEXT)) {
            // Runs on any of the three radio clicks and reads the selection afterwards, so
            // choosing All or Partial disables the field and choosing Custom enables it.
            otherText.setEnabled(otherButton.isSelected());

        } else if (command.equals("title color")) {
            // Remembers the exact title Color instance so the OK branch can tell which field this
            // dialog was opened for.
            currentColor = titleColor;

            // A new chooser is created each time, starting at the field's current color, and
            // stored so the OK branch can read the picked value.
            colorChooser = new JColorChooser(currentColor);
            // The dialog is modal and uses this panel both as its parent and as the listener for
            // OK and cancel, so the result returns to actionPerformed as a separate event.
            final JDialog dialog = JColorChooser.createDialog(this, TEXT_COLORS, true, colorChooser, this,
                    this);
            // Because the dialog is modal, this call blocks until it closes; by then any OK event
            // has already updated the field.
            dialog.setVisible(true);

        } else if (command.equals("footnote color")) {
            currentColor = footnoteColor;

            colorChooser = new JColorChooser(currentColor);
            final JDialog dialog = JColorChooser.createDialog(this, TEXT_COLORS, true, colorChooser, this,
                    this);
            dialog.setVisible(true);

        } else if (command.equals("slices color")) {
            currentColor = slicesColor;

            colorChooser = new JColorChooser(currentColor);
            final JDialog dialog = JColorChooser.createDialog(this, TEXT_COLORS, true, colorChooser, this,
                    this);
            dialog.setVisible(true);

        } else if (command.equals("orient color")) {
            currentColor = orientColor;

            colorChooser = new JColorChooser(currentColor);
            final JDialog dialog = JColorChooser.createDialog(this, TEXT_COLORS, true, colorChooser, this,
                    this);
            dialog.setVisible(true);

        } else if (command.equals("bars color")) {
            currentColor = barsColor;

            colorChooser = new JColorChooser(currentColor);
            final JDialog dialog = JColorChooser.createDialog(this, TEXT_COLORS, true, colorChooser, this,
                    this);
            dialog.setVisible(true);

        } else if (command.equals("background color")) {
            currentColor = backgroundColor;

            colorChooser = new JColorChooser(currentColor);
            final JDialog dialog = JColorChooser.createDialog(this, TEXT_COLORS, true, colorChooser, this,
                    this);
            dialog.setVisible(true);

        } else if (command.equals("OK")) {
            // the chooser was opened for whichever field currentColor refers to
            if (currentColor == titleColor) {
                // The checks run in this order, and the first field holding the same instance as
                // currentColor gets the chooser's color; the others are left alone.
                titleColor = colorChooser.getColor();

            } else if (currentColor == footnoteColor) {
                footnoteColor = colorChooser.getColor();

            } else if (currentColor == slicesColor) {
                slicesColor = colorChooser.getColor();

            } else if (currentColor == orientColor) {
                orientColor = colorChooser.getColor();

            } else if (currentColor == barsColor) {
                barsColor = colorChooser.getColor();

            } else if (currentColor == backgroundColor) {
                backgroundColor = colorChooser.getColor();
            }

            // Repainting the panel also repaints its child swatches, which pick up the reassigned
            // field on their next paint.
            repaint();
        }
    }

    /**
     * Returns the stored reference as it is; it is a default constant until the user confirms a
     * color in the background dialog.
     */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public Color getBarsColor() {
        return barsColor;
    }

    public Color getFootnoteColor() {
        return footnoteColor;
    }

    /**
     * Index into Layout.FONTS of the footnote's chosen font; it is 7 unless the user changes it.
     */
    public int getFootnoteFontCode() {
        return footnoteFontBox.getSelectedIndex();
    }

    /**
     * Index into LOC_CHOICES: 0 Center, 1 Left, 2 Right.
     */
    public int getFootnoteLocation() {
        return footnoteBox.getSelectedIndex();
    }

    public Color getOrientColor() {
        return orientColor;
    }

    // return an int corresponding to which option is selected:
    // 0 => all labels
    // 1 => partial labels
    // 2 => custom labels
    public int getShowSlicesType() {
        // All selected gives 0; otherwise Partial selected gives 1; anything else gives 2. With
        // the default Partial selection, for example, the first test fails, the second passes, and
        // the result is 1.
        return allButton.isSelected() ? 0 : firstButton.isSelected() ? 1 : 2;
    }

    public Color getSlicesColor() {
        return slicesColor;
    }

    /**
     * Returns the field's text whether or not Custom is selected; isOtherSliceText tells the
     * caller whether it applies.
     */
    public String getSliceText() {
        return otherText.getText();
    }

    public Color getTitleColor() {
        return titleColor;
    }

    public int getTitleFontCode() {
        return titleFontBox.getSelectedIndex();
    }

    public int getTitleLocation() {
        return titleBox.getSelectedIndex();
    }

    /**
     * True only while the Custom radio is selected, which is also when the text field is enabled
     * after a user click.
     */
    public boolean isOtherSliceText() {
        return otherButton.isSelected();
    }

    /**
     * Calling setSelected does not fire an action event, so the ACTION_UPDATE_TEXT branch does not
     * run and the text field's enabled state is left as it was.
     */
    public void setAllSliceLabels(boolean selected) {
        allButton.setSelected(selected);
    }

    /**
     * Like setAllSliceLabels, this changes the selection within the button group without going
     * through actionPerformed.
     */
    public void setPartialSliceLabels(boolean selected) {
        firstButton.setSelected(selected);
    }

    /**
     * The update is queued through SwingWidgetUtilities instead of touching the text field
     * directly, so callers can pass text in without doing the Swing work themselves.
     */
    public void updateSlicesText(final String text) {
        SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
            @Override
            public void run() {
                // The check runs when the queued task executes, not when it is queued: null text
                // is ignored, and while Custom is selected the user's own text is kept.
                if (text != null && !otherButton.isSelected()) {
                    otherText.setText(text);
                }
            }
        });
    }
}
