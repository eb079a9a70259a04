/*
 * Builds a Swing settings panel for montage markup: six color choices, positions and fonts for the
 * title and footnote, and a slice-label mode with optional custom text. Each color button opens a
 * modal color chooser whose OK press comes back into actionPerformed, which uses currentColor to
 * decide which of the six color fields to replace and then repaints so the 22-pixel swatches show
 * the new color. The three radio buttons share one action command, which enables the custom text
 * field only while Other is selected. Callers read the choices through getters that return colors,
 * combo-box indexes and a 0 to 2 slice-label code.
 */
package edu.garsalio.ric.plugins.mangoplugin.layout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Panel containing all of the markup information (colors, text placement) for
 * the montage
 */
public class MarkupPanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Small squares painted in the color of the matching field; their paintComponent reads the
	 * field on every repaint, so replacing the field and calling repaint is enough to update them.
	 */
	private JPanel titleSwatchPanel;
	private JPanel footnoteSwatchPanel;
	private JPanel slicesSwatchPanel;
	private JPanel orientSwatchPanel;
	private JPanel barsSwatchPanel;
	private JPanel backgroundSwatchPanel;
	/**
	 * Each button carries a distinct action command that actionPerformed maps to exactly one color
	 * field.
	 */
	private JButton titleColorButton;
	private JButton footnoteColorButton;
	private JButton slicesColorButton;
	private JButton orientColorButton;
	private JButton barsColorButton;
	private JButton backgroundColorButton;
	/**
	 * The position boxes hold LOC_CHOICES and the font boxes hold GenerateLayout.FONTS; callers
	 * only ever get the selected index, so the order of those arrays is what the getters mean.
	 */
	private JComboBox titleBox;
	private JComboBox footnoteBox;
	private JComboBox titleFontBox;
	private JComboBox footnoteFontBox;

	/**
	 * All three go into one ButtonGroup, so at most one is selected at a time; getShowSlicesType
	 * turns the selection into 0, 1 or 2.
	 */
	private JRadioButton allButton;
	private JRadioButton firstButton;
	private JRadioButton otherButton;

	/**
	 * Static fields are set when the class loads, before any instance exists, so this initializer
	 * can use a constant declared further down; the other five colors are assigned in the
	 * constructor instead.
	 */
	private Color titleColor = DEFAULT_COLOR_TITLE;
	private Color footnoteColor;
	private Color slicesColor;
	private Color orientColor;
	private Color barsColor;
	private Color backgroundColor;
	/**
	 * Holds the color field being edited by the open chooser; it is set just before the dialog
	 * opens and compared by reference on OK to find which field to replace.
	 */
	private Color currentColor;

	/**
	 * Custom slice-label text; it is enabled only while Other is selected, but updateSlicesText
	 * can still fill it while it is disabled.
	 */
	private JTextField otherText;

	/**
	 * Chooser from the most recent dialog; the OK branch reads the picked color from it, so it
	 * must be assigned before the dialog is shown.
	 */
	private JColorChooser cc;

	/**
	 * Index order is what getTitleLocation and getFootnoteLocation return: 0 for Center, 1 for
	 * Left, 2 for Right.
	 */
	public final static String[] LOC_CHOICES = { "Center", "Left", "Right" };
	/**
	 * Default title color
	 */
	public final static Color DEFAULT_COLOR_TITLE = new Color(
			GenerateLayout.COLOR_DEFAULT2.getRGB());
	/**
	 * Default footnote color
	 */
	public final static Color DEFAULT_COLOR_FOOTNOTE = new Color(
			GenerateLayout.COLOR_DEFAULT2.getRGB());
	/**
	 * Default slice labels color, white
	 */
	public final static Color DEFAULT_COLOR_SLICES = new Color(
			Color.WHITE.getRGB());
	/**
	 * Default L(eft)-R(ight) label color
	 */
	public final static Color DEFAULT_COLOR_ORIENT = new Color(
			GenerateLayout.COLOR_DEFAULT2.getRGB());
	/**
	 * Default color bar labels color, white
	 */
	public final static Color DEFAULT_COLOR_BARS = new Color(
			Color.WHITE.getRGB());
	/**
	 * Default background color, black
	 */
	public final static Color DEFAULT_COLOR_BACKGROUND = new Color(
			Color.BLACK.getRGB());

	/**
	 * ctor
	 */
	public MarkupPanel() {
		// Initialize color options to known defaults
		titleColorButton = new JButton("Title...");
		// With focus turned off, clicking the button leaves keyboard focus where it was; every
		// button and box in this panel is set the same way.
		titleColorButton.setFocusable(false);
		// actionPerformed tells this button apart only by this string, so renaming it means
		// changing the matching branch there too.
		titleColorButton.setActionCommand("title color");
		titleColorButton.addActionListener(this);

		// Each swatch is an anonymous JPanel whose paint reads the enclosing field at paint time,
		// not a copy, so it always shows the field's current value.
		titleSwatchPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Rebuilding the color from red, green and blue drops any alpha, so a translucent
				// pick is drawn fully opaque.
				g.setColor(new Color(titleColor.getRed(), titleColor
						.getGreen(), titleColor.getBlue()));
				// The fill covers pixels 0 to 20, while drawRect with size 21 outlines pixels 0 to
				// 21, a 22-pixel square; that is why the preferred size below is 22 by 22.
				g.fillRect(0, 0, 21, 21);
				g.setColor(Color.DARK_GRAY);
				g.drawRect(0, 0, 21, 21);
			}
		};
		// Pinning the minimum and maximum to the preferred size stops BoxLayout from stretching or
		// shrinking the swatch.
		titleSwatchPanel.setPreferredSize(new Dimension(22, 22));
		titleSwatchPanel
				.setMaximumSize(titleSwatchPanel.getPreferredSize());
		titleSwatchPanel
				.setMinimumSize(titleSwatchPanel.getPreferredSize());

		// A row made of the button, a 2-pixel gap and the swatch; the five color blocks that
		// follow repeat this pattern.
		JPanel jpTitleColorOptions = new JPanel();
		jpTitleColorOptions.setLayout(new BoxLayout(jpTitleColorOptions,
				BoxLayout.X_AXIS));
		jpTitleColorOptions.add(titleColorButton);
		jpTitleColorOptions.add(Box.createHorizontalStrut(2));
		jpTitleColorOptions.add(titleSwatchPanel);

		// From here on, each color field gets its default inside the constructor rather than at
		// its declaration; either way it is set before the panel can be painted.
		footnoteColor = DEFAULT_COLOR_FOOTNOTE;
		footnoteColorButton = new JButton("Footnote...");
		footnoteColorButton.setFocusable(false);
		footnoteColorButton.setActionCommand("footnote color");
		footnoteColorButton.addActionListener(this);

		footnoteSwatchPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.setColor(new Color(footnoteColor.getRed(),
						footnoteColor.getGreen(), footnoteColor.getBlue()));
				g.fillRect(0, 0, 21, 21);
				g.setColor(Color.DARK_GRAY);
				g.drawRect(0, 0, 21, 21);
			}
		};
		footnoteSwatchPanel.setPreferredSize(new Dimension(22, 22));
		footnoteSwatchPanel.setMaximumSize(footnoteSwatchPanel
				.getPreferredSize());
		footnoteSwatchPanel.setMinimumSize(footnoteSwatchPanel
				.getPreferredSize());

		JPanel jpFootnoteColorOptions = new JPanel();
		jpFootnoteColorOptions.setLayout(new BoxLayout(
				jpFootnoteColorOptions, BoxLayout.X_AXIS));
		jpFootnoteColorOptions.add(footnoteColorButton);
		jpFootnoteColorOptions.add(Box.createHorizontalStrut(2));
		jpFootnoteColorOptions.add(footnoteSwatchPanel);

		slicesColor = DEFAULT_COLOR_SLICES;
		slicesColorButton = new JButton("Slice Labels...");
		slicesColorButton.setFocusable(false);
		slicesColorButton.setActionCommand("slices color");
		slicesColorButton.addActionListener(this);

		slicesSwatchPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.setColor(new Color(slicesColor.getRed(),
						slicesColor.getGreen(), slicesColor.getBlue()));
				g.fillRect(0, 0, 21, 21);
				g.setColor(Color.DARK_GRAY);
				g.drawRect(0, 0, 21, 21);
			}
		};
		slicesSwatchPanel.setPreferredSize(new Dimension(22, 22));
		slicesSwatchPanel
				.setMaximumSize(slicesSwatchPanel.getPreferredSize());
		slicesSwatchPanel
				.setMinimumSize(slicesSwatchPanel.getPreferredSize());

		JPanel jpSlicesColorOptions = new JPanel();
		jpSlicesColorOptions.setLayout(new BoxLayout(jpSlicesColorOptions,
				BoxLayout.X_AXIS));
		jpSlicesColorOptions.add(slicesColorButton);
		jpSlicesColorOptions.add(Box.createHorizontalStrut(2));
		jpSlicesColorOptions.add(slicesSwatchPanel);

		orientColor = DEFAULT_COLOR_ORIENT;
		orientColorButton = new JButton("L-R Label...");
		orientColorButton.setFocusable(false);
		orientColorButton.setActionCommand("orient color");
		orientColorButton.addActionListener(this);

		orientSwatchPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.setColor(new Color(orientColor.getRed(), orientColor
						.getGreen(), orientColor.getBlue()));
				g.fillRect(0, 0, 21, 21);
				g.setColor(Color.DARK_GRAY);
				g.drawRect(0, 0, 21, 21);
			}
		};
		orientSwatchPanel.setPreferredSize(new Dimension(22, 22));
		orientSwatchPanel
				.setMaximumSize(orientSwatchPanel.getPreferredSize());
		orientSwatchPanel
				.setMinimumSize(orientSwatchPanel.getPreferredSize());

		JPanel jpOrientColorOptions = new JPanel();
		jpOrientColorOptions.setLayout(new BoxLayout(jpOrientColorOptions,
				BoxLayout.X_AXIS));
		jpOrientColorOptions.add(orientColorButton);
		jpOrientColorOptions.add(Box.createHorizontalStrut(2));
		jpOrientColorOptions.add(orientSwatchPanel);

		barsColor = DEFAULT_COLOR_BARS;
		barsColorButton = new JButton("Color Bar Labels...");
		barsColorButton.setFocusable(false);
		barsColorButton.setActionCommand("bars color");
		barsColorButton.addActionListener(this);

		barsSwatchPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.setColor(new Color(barsColor.getRed(), barsColor
						.getGreen(), barsColor.getBlue()));
				g.fillRect(0, 0, 21, 21);
				g.setColor(Color.DARK_GRAY);
				g.drawRect(0, 0, 21, 21);
			}
		};
		barsSwatchPanel.setPreferredSize(new Dimension(22, 22));
		barsSwatchPanel
				.setMaximumSize(barsSwatchPanel.getPreferredSize());
		barsSwatchPanel
				.setMinimumSize(barsSwatchPanel.getPreferredSize());

		JPanel jpBarsColorOptions = new JPanel();
		jpBarsColorOptions.setLayout(new BoxLayout(jpBarsColorOptions,
				BoxLayout.X_AXIS));
		jpBarsColorOptions.add(barsColorButton);
		jpBarsColorOptions.add(Box.createHorizontalStrut(2));
		jpBarsColorOptions.add(barsSwatchPanel);

		backgroundColor = DEFAULT_COLOR_BACKGROUND;
		backgroundColorButton = new JButton("Background...");
		backgroundColorButton.setFocusable(false);
		backgroundColorButton.setActionCommand("background color");
		backgroundColorButton.addActionListener(this);

		backgroundSwatchPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.setColor(new Color(backgroundColor.getRed(), backgroundColor
						.getGreen(), backgroundColor.getBlue()));
				g.fillRect(0, 0, 21, 21);
				g.setColor(Color.DARK_GRAY);
				g.drawRect(0, 0, 21, 21);
			}
		};
		backgroundSwatchPanel.setPreferredSize(new Dimension(22, 22));
		backgroundSwatchPanel.setMaximumSize(backgroundSwatchPanel
				.getPreferredSize());
		backgroundSwatchPanel.setMinimumSize(backgroundSwatchPanel
				.getPreferredSize());

		JPanel jpBackgroundColorOptions = new JPanel();
		jpBackgroundColorOptions.setLayout(new BoxLayout(
				jpBackgroundColorOptions, BoxLayout.X_AXIS));
		jpBackgroundColorOptions.add(backgroundColorButton);
		jpBackgroundColorOptions.add(Box.createHorizontalStrut(2));
		jpBackgroundColorOptions.add(backgroundSwatchPanel);

		// Initialize radio buttons
		allButton = new JRadioButton("All");
		allButton.setFocusable(false);
		// All three radio buttons share this command, so any click on one re-runs the enable check
		// in actionPerformed.
		allButton.setActionCommand("update text");
		allButton.addActionListener(this);

		firstButton = new JRadioButton("Partial");
		firstButton.setFocusable(false);
		firstButton.setActionCommand("update text");
		firstButton.addActionListener(this);

		otherButton = new JRadioButton("Other");
		otherButton.setFocusable(false);
		otherButton.setActionCommand("update text");
		otherButton.addActionListener(this);

		// The group makes the selection exclusive; it is only a local variable, but each button's
		// model keeps a reference to it.
		ButtonGroup sliceRadioGroup = new ButtonGroup();
		sliceRadioGroup.add(allButton);
		sliceRadioGroup.add(firstButton);
		sliceRadioGroup.add(otherButton);

		// Partial starts selected, which matches the text field starting disabled; changing the
		// default button means changing that enabled state as well.
		firstButton.setSelected(true);

		// An empty field 18 columns wide; capping its maximum at the preferred size keeps
		// BoxLayout from stretching it across the row.
		otherText = new JTextField("", 18);
		otherText.setEnabled(false);
		otherText.setMaximumSize(otherText.getPreferredSize());

		JPanel jpSliceLabels = new JPanel();
		jpSliceLabels.setLayout(new BoxLayout(jpSliceLabels, BoxLayout.X_AXIS));
		// Glue on both sides centers the buttons and the field inside the titled border.
		jpSliceLabels.add(Box.createHorizontalGlue());
		jpSliceLabels.add(allButton);
		jpSliceLabels.add(firstButton);
		jpSliceLabels.add(otherButton);
		jpSliceLabels.add(otherText);
		jpSliceLabels.add(Box.createHorizontalGlue());
		jpSliceLabels.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "Slice Labels"));

		// Positions
		JLabel lblTitle = new JLabel("Title:");
		titleBox = new JComboBox(LOC_CHOICES);
		titleBox.setFocusable(false);
		// Starts on Center, index 0; the prototype value sizes the box from that text, and the min
		// and max pins then hold that width.
		titleBox.setSelectedItem(LOC_CHOICES[0]);
		titleBox.setPrototypeDisplayValue(LOC_CHOICES[0]);
		titleBox.setMaximumSize(titleBox.getPreferredSize());
		titleBox.setMinimumSize(titleBox.getPreferredSize());

		// Only when GenerateLayout.isWindows is true do the combo boxes get a white background;
		// the same check follows each of the four boxes.
		if(GenerateLayout.isWindows) titleBox.setBackground(Color.WHITE);

		JPanel jpTitleLocation = new JPanel();
		jpTitleLocation.setLayout(new BoxLayout(jpTitleLocation,
				BoxLayout.X_AXIS));
		jpTitleLocation.add(lblTitle);
		jpTitleLocation.add(Box.createHorizontalStrut(2));
		jpTitleLocation.add(titleBox);

		JLabel lblFootnote = new JLabel("Footnote:");
		footnoteBox = new JComboBox(LOC_CHOICES);
		footnoteBox.setFocusable(false);
		footnoteBox.setSelectedItem(LOC_CHOICES[0]);
		footnoteBox.setPrototypeDisplayValue(LOC_CHOICES[0]);
		footnoteBox.setMaximumSize(footnoteBox.getPreferredSize());
		footnoteBox.setMinimumSize(footnoteBox.getPreferredSize());

		if(GenerateLayout.isWindows) footnoteBox.setBackground(Color.WHITE);

		JPanel jpFootnoteLocation = new JPanel();
		jpFootnoteLocation.setLayout(new BoxLayout(jpFootnoteLocation,
				BoxLayout.X_AXIS));
		jpFootnoteLocation.add(lblFootnote);
		jpFootnoteLocation.add(Box.createHorizontalStrut(2));
		jpFootnoteLocation.add(footnoteBox);

		JPanel jpLocations = new JPanel();
		jpLocations.setLayout(new BoxLayout(jpLocations, BoxLayout.Y_AXIS));
		jpLocations.add(jpTitleLocation);
		jpLocations.add(jpFootnoteLocation);

		JPanel jpPositions = new JPanel();
		jpPositions.setLayout(new BoxLayout(jpPositions, BoxLayout.X_AXIS));
		jpPositions.add(Box.createHorizontalGlue());
		jpPositions.add(jpLocations);
		jpPositions.add(Box.createHorizontalGlue());
		jpPositions.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "Positions"));

		// Fonts
		JLabel lblTitleFont = new JLabel("Title:");
		titleFontBox = new JComboBox(GenerateLayout.FONTS);
		titleFontBox.setFocusable(false);
		// Both font boxes start on the eighth entry of GenerateLayout.FONTS and size themselves
		// from it, so that array needs at least eight entries or construction throws
		// ArrayIndexOutOfBoundsException.
		titleFontBox.setSelectedItem(GenerateLayout.FONTS[7]);
		titleFontBox.setPrototypeDisplayValue(GenerateLayout.FONTS[7]);
		titleFontBox.setMaximumSize(titleFontBox.getPreferredSize());
		titleFontBox.setMinimumSize(titleFontBox.getPreferredSize());

		if(GenerateLayout.isWindows) titleFontBox.setBackground(Color.WHITE);

		JPanel jpTitleFont = new JPanel();
		jpTitleFont.setLayout(new BoxLayout(jpTitleFont, BoxLayout.X_AXIS));
		jpTitleFont.add(lblTitleFont);
		jpTitleFont.add(Box.createHorizontalStrut(2));
		jpTitleFont.add(titleFontBox);

		JLabel lblFootnoteFont = new JLabel("Footnote:");
		footnoteFontBox = new JComboBox(GenerateLayout.FONTS);
		footnoteFontBox.setFocusable(false);
		footnoteFontBox.setSelectedItem(GenerateLayout.FONTS[7]);
		footnoteFontBox.setPrototypeDisplayValue(GenerateLayout.FONTS[7]);
		footnoteFontBox.setMaximumSize(footnoteFontBox.getPreferredSize());
		footnoteFontBox.setMinimumSize(footnoteFontBox.getPreferredSize());

		if(GenerateLayout.isWindows) footnoteFontBox.setBackground(Color.WHITE);

		JPanel jpFootnoteFont = new JPanel();
		jpFootnoteFont
				.setLayout(new BoxLayout(jpFootnoteFont, BoxLayout.X_AXIS));
		jpFootnoteFont.add(lblFootnoteFont);
		jpFootnoteFont.add(Box.createHorizontalStrut(2));
		jpFootnoteFont.add(footnoteFontBox);

		JPanel jpFonts = new JPanel();
		jpFonts.setLayout(new BoxLayout(jpFonts, BoxLayout.Y_AXIS));
		jpFonts.add(jpTitleFont);
		jpFonts.add(jpFootnoteFont);

		JPanel jpFontsWrapper = new JPanel();
		jpFontsWrapper.setLayout(new BoxLayout(jpFontsWrapper, BoxLayout.X_AXIS));
		jpFontsWrapper.add(Box.createHorizontalGlue());
		jpFontsWrapper.add(jpFonts);
		jpFontsWrapper.add(Box.createHorizontalGlue());
		jpFontsWrapper.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "Fonts"));

		// Colors
		JPanel jpColorsRow1 = new JPanel();
		jpColorsRow1.setLayout(new BoxLayout(jpColorsRow1, BoxLayout.X_AXIS));
		jpColorsRow1.add(Box.createHorizontalGlue());
		jpColorsRow1.add(jpTitleColorOptions);
		jpColorsRow1.add(Box.createHorizontalGlue());
		jpColorsRow1.add(jpFootnoteColorOptions);
		jpColorsRow1.add(Box.createHorizontalGlue());

		JPanel jpColorsRow2 = new JPanel();
		jpColorsRow2.setLayout(new BoxLayout(jpColorsRow2, BoxLayout.X_AXIS));
		jpColorsRow2.add(Box.createHorizontalGlue());
		jpColorsRow2.add(jpSlicesColorOptions);
		jpColorsRow2.add(Box.createHorizontalGlue());
		jpColorsRow2.add(jpBarsColorOptions);
		jpColorsRow2.add(Box.createHorizontalGlue());

		JPanel jpColorsRow3 = new JPanel();
		jpColorsRow3.setLayout(new BoxLayout(jpColorsRow3, BoxLayout.X_AXIS));
		jpColorsRow3.add(Box.createHorizontalGlue());
		jpColorsRow3.add(jpOrientColorOptions);
		jpColorsRow3.add(Box.createHorizontalGlue());
		jpColorsRow3.add(jpBackgroundColorOptions);
		jpColorsRow3.add(Box.createHorizontalGlue());

		JPanel jpColors = new JPanel();
		jpColors.setLayout(new BoxLayout(jpColors, BoxLayout.Y_AXIS));
		jpColors.add(jpColorsRow1);
		jpColors.add(jpColorsRow2);
		jpColors.add(jpColorsRow3);
		jpColors.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "Colors"));

		// Positions and fonts sit side by side in one row beneath the colors.
		JPanel jpLabelsRow2 = new JPanel();
		jpLabelsRow2.setLayout(new BoxLayout(jpLabelsRow2, BoxLayout.X_AXIS));
		jpLabelsRow2.add(jpPositions);
		jpLabelsRow2.add(jpFontsWrapper);

		// From top to bottom the order is colors, then positions with fonts, then slice labels;
		// vertical glue shares any extra height among the gaps.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(Box.createVerticalGlue());
		add(jpColors);
		add(Box.createVerticalGlue());
		add(jpLabelsRow2);
		add(Box.createVerticalGlue());
		add(jpSliceLabels);
		add(Box.createVerticalGlue());
	}

	/**
	 * Returns true if the slices label should be the "other" value
	 *
	 * @return true if the slices label should be this.otherText's value
	 */
	public boolean isOtherSliceText() {
		// Reads the Other button directly, so it agrees with getShowSlicesType returning 2
		// whenever Other is selected.
		return otherButton.isSelected();
	}

	/**
	 * Sets the slices label text field to "txt", unless the "Other" option is
	 * selected
	 *
	 * @param txt
	 *            slices label
	 */
	public void updateSlicesText(final String txt) {
		// The update is queued on the Swing event thread, so the text changes later, not before
		// this method returns; txt is final so the anonymous Runnable can capture it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Both checks run when the task runs: a null txt is ignored, and text the user
				// typed under Other is kept because the Other state is read at run time, not at
				// the time of the call.
				if (txt != null && !otherButton.isSelected()) {
					otherText.setText(txt);
				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
	 * )
	 */
	public void actionPerformed(ActionEvent e) {
		// One listener serves the color buttons, the radio buttons and the chooser dialog's
		// buttons, and the command string picks the branch; a command not listed here matches no
		// branch and changes nothing.
		String actionCommand = e.getActionCommand();

		// Handle enabling/disabling text components
		if (actionCommand.equals("update text")) {
			// For example, clicking All disables the field and clicking Other enables it.
			otherText.setEnabled(otherButton.isSelected());
		} else if (actionCommand.equals("title color")) {
			// The six color branches differ only in which field they copy into currentColor before
			// showing a chooser preset to that color.
			currentColor = titleColor;
			cc = new JColorChooser(currentColor);
			// The dialog is modal, so setVisible blocks here until it closes; this panel is passed
			// as both the OK and the cancel listener, and the OK press is handled by the OK branch
			// below.
			JColorChooser.createDialog(this, "Colors", true, cc, this, this)
					.setVisible(true);
		} else if (actionCommand.equals("footnote color")) {
			currentColor = footnoteColor;
			cc = new JColorChooser(currentColor);
			JColorChooser.createDialog(this, "Colors", true, cc, this, this)
					.setVisible(true);
		} else if (actionCommand.equals("slices color")) {
			currentColor = slicesColor;
			cc = new JColorChooser(currentColor);

			JColorChooser.createDialog(this, "Colors", true, cc, this, this)
					.setVisible(true);
		} else if (actionCommand.equals("orient color")) {
			currentColor = orientColor;
			cc = new JColorChooser(currentColor);
			JColorChooser.createDialog(this, "Colors", true, cc, this, this)
					.setVisible(true);
		} else if (actionCommand.equals("bars color")) {
			currentColor = barsColor;
			cc = new JColorChooser(currentColor);
			JColorChooser.createDialog(this, "Colors", true, cc, this, this)
					.setVisible(true);
		} else if (actionCommand.equals("background color")) {
			currentColor = backgroundColor;
			cc = new JColorChooser(currentColor);
			JColorChooser.createDialog(this, "Colors", true, cc, this, this)
					.setVisible(true);
		} else if (actionCommand.equals("OK")) {
			// The edited field is found by reference identity with currentColor, checked in the
			// order title, footnote, slices, orient, bars, background; the first field still
			// holding that same object is the one replaced.
			if (currentColor == titleColor) {
				titleColor = cc.getColor();
			} else if (currentColor == footnoteColor) {
				footnoteColor = cc.getColor();
			} else if (currentColor == slicesColor) {
				slicesColor = cc.getColor();
			} else if (currentColor == orientColor) {
				orientColor = cc.getColor();
			} else if (currentColor == barsColor) {
				barsColor = cc.getColor();
			} else if (currentColor == backgroundColor) {
				backgroundColor = cc.getColor();
			}

			// Repainting this panel also repaints its child swatches, which then read the new
			// field values.
			repaint();
		}
	}

	/**
	 * Gets the selected color for the title
	 * 
	 * @return color of the image title text
	 */
	public Color getTitleColor() {
		// Color is immutable, so a value already returned is not affected by later picks; a later
		// OK replaces the field with the chooser's color.
		return titleColor;
	}

	/**
	 * Gets the selected color for the footnote
	 * 
	 * @return color of the footnote text
	 */
	public Color getFootnoteColor() {
		return footnoteColor;
	}

	/**
	 * Gets the selected color for the slices label
	 * 
	 * @return color of the slices label text
	 */
	public Color getSlicesColor() {
		return slicesColor;
	}

	/**
	 * Gets the selected color for the L(eft)-R(ight) label
	 * 
	 * @return color of the L-R label text
	 */
	public Color getOrientColor() {
		return orientColor;
	}

	/**
	 * Gets the selected color for the color bar labels
	 * 
	 * @return color of the color bar label text
	 */
	public Color getBarsColor() {
		return barsColor;
	}

	/**
	 * Gets the selected background color
	 * 
	 * @return background color
	 */
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Gets the location of the title
	 * 
	 * @return location of the title: Center, Left, or Right
	 */
	public int getTitleLocation() {
		// Returns an index into LOC_CHOICES (0 Center, 1 Left, 2 Right); it starts at 0.
		return titleBox.getSelectedIndex();
	}

	/**
	 * Gets the location of the footnote
	 * 
	 * @return location of the footnote: Center, Left, or Right
	 */
	public int getFootnoteLocation() {
		// Same index meaning as getTitleLocation, read from the footnote box, which also starts at
		// 0.
		return footnoteBox.getSelectedIndex();
	}

	/**
	 * Gets the font code for the title
	 * 
	 * @return Font infix code for the title
	 */
	public int getTitleFontCode() {
		// Returns an index into GenerateLayout.FONTS; the constructor starts it at 7.
		return titleFontBox.getSelectedIndex();
	}

	/**
	 * Gets the font code for the footnote
	 * 
	 * @return Font infix code for the footnote
	 */
	public int getFootnoteFontCode() {
		return footnoteFontBox.getSelectedIndex();
	}

	/**
	 * Returns a code specifying what type of slice labels to show
	 *
	 * @return 0: All, 1: Partial, 2: Other
	 */
	public int getShowSlicesType() {
		// Checked in the order All, then Partial; anything else, including no selection at all,
		// yields 2, so a 2 alone does not prove that Other is selected.
		if (allButton.isSelected()) {
			return 0;
		} else if (firstButton.isSelected()) {
			return 1;
		} else {
			return 2;
		}
	}

	/**
	 * Gets the custom slices label string
	 * 
	 * @return user-input custom slices label string
	 */
	public String getSliceText() {
		// Returns the field's text whether or not Other is selected or the field is enabled, so it
		// may hold text placed there by updateSlicesText.
		return otherText.getText();
	}

	/**
	 * Sets the option for showing slice labels on all slices
	 * 
	 * @param isSelected
	 *            true for on, false for off
	 */
	public void setAllSliceLabels(boolean isSelected) {
		// setSelected fires no action event, so the text field's enabled state is not updated
		// here; within a ButtonGroup, passing false leaves the button unchanged.
		allButton.setSelected(isSelected);
	}

	/**
	 * Sets the option for showing partial slice labels
	 * 
	 * @param isSelected
	 *            true for on, false for off
	 */
	public void setPartialSliceLabels(boolean isSelected) {
		// The same rules as in setAllSliceLabels apply here to the Partial button.
		firstButton.setSelected(isSelected);
	}
}
