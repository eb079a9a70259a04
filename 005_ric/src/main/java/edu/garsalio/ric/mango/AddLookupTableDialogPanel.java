/*
 * Provides an editing panel for a colour lookup table built from knots, each pairing a level from
 * 0 to 1 with an RGB colour and a gradient flag. On every repaint a grey ramp image is passed
 * through the LookupTableManager's lutOp, so the strip always shows the current table, and an
 * arrow icon is drawn over each knot. Mouse presses select, drag or create knots. Text fields and
 * buttons feed actionPerformed, which edits the knot array through addKnot or replaceKnots and
 * then refreshes the fields, buttons and image. The knots and knotRects arrays are rebuilt from
 * the manager on each paint and action, and the mouse handlers use the copies from the latest
 * paint.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.JComboBoxSpecial;
import edu.garsalio.ric.volume.ImageOperationTreeNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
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
import javax.swing.border.BevelBorder;

/**
 * Acts as its own ActionListener for the buttons, radio buttons, combo box, level field and colour
 * chooser dialog, and every command ends in the shared refresh at the end of actionPerformed.
 */
public class AddLookupTableDialogPanel extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 1L;
	private final MangoExecutive mango;
	private final JPanel imagePanel;
	private final JTextField percent, red, green, blue;
	private final JTextField name;
	private final JCheckBox gradient;
	private final JComboBoxSpecial lutBox;
	private final JButton addButton, removeButton, colorButton, expressionButton;
	private final JRadioButton rgbButton, percentButton;

	/**
	 * lutImage holds a fixed grey ramp written once through lutData; lutImageFiltered receives
	 * that ramp mapped through the current table and is the image the strip paints.
	 */
	private final BufferedImage lutImage;
	private final BufferedImage lutImageFiltered;
	private BufferedImage arrow, arrowSelected;

	private final LookupTableManager lutManager;
	/**
	 * Snapshot of lutManager's knots, refreshed by updateKnots and actionPerformed; the code here
	 * treats it as ordered by ascending val, with index 0 and the last index as end knots that
	 * cannot be removed.
	 */
	private LookupTableKnot[] knots;
	/**
	 * Hit boxes for the arrow icons, one per knot in the same order as knots, rebuilt on every
	 * paint.
	 */
	private Rectangle[] knotRects;

	private Color currentColor;
	private JColorChooser colorChooser;
	/**
	 * Text offered in the expression editor when the manager holds no expression; it keeps the
	 * last text entered even if that text failed checkFormula.
	 */
	private String lastExpressionTry = DEFAULT_EXPRESSION;
	
	/**
	 * Backing int array of lutImage's raster, so writes here change lutImage pixels directly, one
	 * ARGB int per pixel, row-major with IMAGE_LENGTH ints per row.
	 */
	private final int[] lutData;
	/**
	 * selectedArrow is the knot index the fields refer to, or -1 when the level field matches no
	 * knot; knotRangeMin and knotRangeMax are the columns of the grabbed knot's neighbours and
	 * bound a drag.
	 */
	private int selectedArrow, knotRangeMin, knotRangeMax;
	/**
	 * Scratch array that receives RGB components in the range 0 to 1 read from the strip.
	 */
	private final float[] floatColors;
	/**
	 * Knot being dragged: set on press, cleared on release, and the only knot mouseDragged moves.
	 */
	private LookupTableKnot grabbedKnot;

	private final static String DEFAULT_NAME_BOX = "(New Color Table)";
	private final static String DEFAULT_NAME = "New Color Table";
	private final static String DEFAULT_EXPRESSION = "(value)";
	private static final Font FONT_BOLD = Constants.FONT_BOLD;
	private static final Font FONT = Constants.FONT_REGULAR;


	/**
	 * The strip is 255 columns wide, so column c stands for level c/255 and columns run from 0 to
	 * 254.
	 */
	private final static int IMAGE_LENGTH = 255;
	private final static int IMAGE_HEIGHT = 50; 
	private final static int OFFSET_LUT_X = 12;
	private final static int OFFSET_LUT_Y = 7;
	private final static int OFFSET_ARROW_X = 6;
	private final static int OFFSET_ARROW_Y = 3;
	private final static int SIZE_ARROW_WIDTH = 11;
	private final static int SIZE_ARROW_HEIGHT = 17;
	
	private final static DisplayNumberFormatter formatter = new DisplayNumberFormatter(0);
	
	public AddLookupTableDialogPanel(MangoExecutive mangoNew)
	{
		mango = mangoNew;

		currentColor = Color.BLACK;
		floatColors = new float[3];

		lutImage = new BufferedImage(IMAGE_LENGTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
		lutImageFiltered = new BufferedImage(IMAGE_LENGTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
		// Taking the raster's int array lets initializeLUTImage fill pixels without setRGB; the
		// cast holds because a TYPE_INT_ARGB image is backed by a DataBufferInt.
		lutData = ((DataBufferInt)lutImage.getRaster().getDataBuffer()).getData();

		// Starts with only the two end knots, at levels 0 and 1; the first is created with the
		// flag true and the last with false.
		lutManager = new LookupTableManager(DEFAULT_NAME, true, new LookupTableKnot[] {new LookupTableKnot(0.0, 0.0, 0.0, 0.0, true),
				new LookupTableKnot(1.0, 1.0, 1.0, 1.0, false)});
		lutManager.initLUT();

		initializeLUTImage();

		// A failed read is ignored and leaves the icon null.
		try {arrow = ImageIO.read(AddLookupTableDialogPanel.class.getResourceAsStream("images/arrow_add_lut.gif"));} catch (Exception exception) {}
		try {arrowSelected = ImageIO.read(AddLookupTableDialogPanel.class.getResourceAsStream("images/arrow_add_lut_selected.gif"));} catch (Exception exception) {}
 
		JLabel percentLabel = new JLabel(" Level");
		percentLabel.setFont(FONT);
		JPanel percentLabelPanel = new JPanel();
		percentLabelPanel.setLayout(new BoxLayout(percentLabelPanel, BoxLayout.X_AXIS));
		percentLabelPanel.add(percentLabel);
		percentLabelPanel.add(Box.createHorizontalGlue());
		percentLabelPanel.setBackground(Constants.INSIDE_PANEL_COLOR);
		
		// The level field is the only text field wired to this panel; Enter, or leaving the field
		// through TextFieldSpecial, sends "Percent Changed".
		percent = new TextFieldSpecial("0", 4);
		percent.setMaximumSize(percent.getPreferredSize());
		percent.setMinimumSize(percent.getPreferredSize());
		percent.addActionListener(this);
		percent.setActionCommand("Percent Changed");
		percent.setFont(FONT);
		JPanel percentTextPanel = new JPanel();
		percentTextPanel.setLayout(new BoxLayout(percentTextPanel, BoxLayout.X_AXIS));
		percentTextPanel.add(percent);
		percentTextPanel.add(Box.createHorizontalGlue());
		percentTextPanel.setBackground(Constants.INSIDE_PANEL_COLOR);
		
		JPanel percentPanel = new JPanel();
		percentPanel.setLayout(new BoxLayout(percentPanel, BoxLayout.Y_AXIS));
		percentPanel.add(percentLabelPanel);
		percentPanel.add(percentTextPanel);
		percentPanel.setBackground(Constants.INSIDE_PANEL_COLOR);

		JLabel redLabel = new JLabel(" Red");
		redLabel.setFont(FONT);
		JPanel redLabelPanel = new JPanel();
		redLabelPanel.setLayout(new BoxLayout(redLabelPanel, BoxLayout.X_AXIS));
		redLabelPanel.add(redLabel);
		redLabelPanel.add(Box.createHorizontalGlue());
		redLabelPanel.setBackground(Constants.INSIDE_PANEL_COLOR);

		red = new TextFieldSpecial("0", 4);
		red.setMaximumSize(red.getPreferredSize());
		red.setMinimumSize(red.getPreferredSize());
		red.setFont(FONT);
		JPanel redTextPanel = new JPanel();
		redTextPanel.setLayout(new BoxLayout(redTextPanel, BoxLayout.X_AXIS));
		redTextPanel.add(red);
		redTextPanel.add(Box.createHorizontalGlue());
		redTextPanel.setBackground(Constants.INSIDE_PANEL_COLOR);
		
		JPanel redPanel = new JPanel();
		redPanel.setLayout(new BoxLayout(redPanel, BoxLayout.Y_AXIS));
		redPanel.add(redLabelPanel);
		redPanel.add(redTextPanel);

		JLabel greenLabel = new JLabel(" Green");
		greenLabel.setFont(FONT);
		JPanel greenLabelPanel = new JPanel();
		greenLabelPanel.setLayout(new BoxLayout(greenLabelPanel, BoxLayout.X_AXIS));
		greenLabelPanel.add(greenLabel);
		greenLabelPanel.add(Box.createHorizontalGlue());
		greenLabelPanel.setBackground(Constants.INSIDE_PANEL_COLOR);

		green = new TextFieldSpecial("0", 4);
		green.setMaximumSize(green.getPreferredSize());
		green.setMinimumSize(green.getPreferredSize());
		green.setFont(FONT);
		JPanel greenTextPanel = new JPanel();
		greenTextPanel.setLayout(new BoxLayout(greenTextPanel, BoxLayout.X_AXIS));
		greenTextPanel.add(green);
		greenTextPanel.add(Box.createHorizontalGlue());
		greenTextPanel.setBackground(Constants.INSIDE_PANEL_COLOR);
		
		JPanel greenPanel = new JPanel();
		greenPanel.setLayout(new BoxLayout(greenPanel, BoxLayout.Y_AXIS));
		greenPanel.add(greenLabelPanel);
		greenPanel.add(greenTextPanel);

		JLabel blueLabel = new JLabel(" Blue");
		blueLabel.setFont(FONT);
		JPanel blueLabelPanel = new JPanel();
		blueLabelPanel.setLayout(new BoxLayout(blueLabelPanel, BoxLayout.X_AXIS));
		blueLabelPanel.add(blueLabel);
		blueLabelPanel.add(Box.createHorizontalGlue());
		blueLabelPanel.setBackground(Constants.INSIDE_PANEL_COLOR);

		blue = new TextFieldSpecial("0", 4);
		blue.setMaximumSize(blue.getPreferredSize());
		blue.setMinimumSize(blue.getPreferredSize());
		blue.setFont(FONT);
		JPanel blueTextPanel = new JPanel();
		blueTextPanel.setLayout(new BoxLayout(blueTextPanel, BoxLayout.X_AXIS));
		blueTextPanel.add(blue);
		blueTextPanel.add(Box.createHorizontalGlue());
		blueTextPanel.setBackground(Constants.INSIDE_PANEL_COLOR);
		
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
		textFieldPanel.setBackground(Constants.INSIDE_PANEL_COLOR);

		// Both radio buttons share one command, so switching units only redisplays the selected
		// knot in the new units through updateFields.
		rgbButton = new JRadioButton("8-bit");
		rgbButton.setFocusable(false);
		rgbButton.setActionCommand("RGB Type");
		rgbButton.addActionListener(this);
		rgbButton.setBackground(Constants.INSIDE_PANEL_COLOR);
		percentButton = new JRadioButton("Percent");
		percentButton.setFocusable(false);
		percentButton.setActionCommand("RGB Type");
		percentButton.addActionListener(this);
		percentButton.setBackground(Constants.INSIDE_PANEL_COLOR);

		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(rgbButton);
		buttonGroup.add(percentButton);
		rgbButton.setSelected(true);

		JLabel gradientLabel = new JLabel("Gradient", SwingConstants.CENTER);
		gradientLabel.setFont(FONT);
		gradient = new JCheckBox("Gradient");
		gradient.setBackground(Constants.INSIDE_PANEL_COLOR);
		gradient.setFocusable(false);
		gradient.setSelected(true);
		gradient.setHorizontalAlignment(SwingConstants.CENTER);
		
		JPanel colorPanel = new JPanel();
		colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.X_AXIS));
		colorPanel.add(Box.createHorizontalGlue());
		colorPanel.add(rgbButton);
		colorPanel.add(Box.createHorizontalStrut(4));
		colorPanel.add(percentButton);
		colorPanel.add(Box.createHorizontalGlue());
		colorPanel.add(gradient);
		colorPanel.add(Box.createHorizontalGlue());
		colorPanel.setBackground(Constants.INSIDE_PANEL_COLOR);
		
		colorButton = new JButton("Select Color...");
		colorButton.setBackground(Constants.INSIDE_PANEL_COLOR);
		colorButton.addActionListener(this);
		colorButton.setActionCommand("Choose Color");
		colorButton.setFocusable(false);
		colorButton.setFont(Constants.FONT_REGULAR);

		expressionButton = new JButton("Expression...");
		expressionButton.setBackground(Constants.INSIDE_PANEL_COLOR);
		expressionButton.addActionListener(this);
		expressionButton.setActionCommand("expression");
		expressionButton.setFocusable(false);
		expressionButton.setFont(Constants.FONT_REGULAR);
		
		JPanel colorButtonPanel = new JPanel();
		colorButtonPanel.setLayout(new BoxLayout(colorButtonPanel, BoxLayout.Y_AXIS));
		colorButtonPanel.add(Box.createVerticalGlue());
		colorButtonPanel.add(colorButton);
		colorButtonPanel.add(expressionButton);
		colorButtonPanel.add(Box.createVerticalGlue());
		colorButtonPanel.setBackground(Constants.INSIDE_PANEL_COLOR);
		
		JPanel colorOptionsPanel = new JPanel();
		colorOptionsPanel.setBackground(Constants.INSIDE_PANEL_COLOR);
		colorOptionsPanel.setLayout(new BoxLayout(colorOptionsPanel, BoxLayout.Y_AXIS));
		colorOptionsPanel.add(Box.createVerticalStrut(8));
		colorOptionsPanel.add(textFieldPanel);
		colorOptionsPanel.add(colorPanel);
		colorOptionsPanel.add(Box.createVerticalGlue());

		JPanel allColorOptionsPanel = new JPanel();
		allColorOptionsPanel.setBackground(Constants.INSIDE_PANEL_COLOR);
		allColorOptionsPanel.setLayout(new BoxLayout(allColorOptionsPanel, BoxLayout.X_AXIS));
		allColorOptionsPanel.add(Box.createHorizontalGlue());
		allColorOptionsPanel.add(colorOptionsPanel);
		allColorOptionsPanel.add(colorButtonPanel);
		allColorOptionsPanel.add(Box.createHorizontalGlue());
		
		// Starts as "Update Knot" because selectedArrow starts at 0; updateAddButtonText switches
		// it to "Add Knot" when the level matches no knot.
		addButton = new JButton("Update Knot");
		addButton.setBackground(Constants.INSIDE_PANEL_COLOR);
		addButton.addActionListener(this);
		addButton.setActionCommand("Add Knot");
		addButton.setFocusable(false);
		addButton.setFont(Constants.FONT_SMALL);
		
		removeButton = new JButton("Remove Knot");
		removeButton.setBackground(Constants.INSIDE_PANEL_COLOR);
		removeButton.addActionListener(this);
		removeButton.setActionCommand("Remove Knot");
		removeButton.setFocusable(false);
		removeButton.setFont(Constants.FONT_SMALL);
		// knots is not set yet; this call works only because selectedArrow is 0, so the first test
		// fails before knots is read.
		updateRemoveButton();

		imagePanel = new JPanel()
		{
			private static final long serialVersionUID = 1L;
			@Override
			public void paintComponent(Graphics g)
			{
				Graphics2D g2d = (Graphics2D)g;

				// Rebuilds knots, hit boxes and the filtered strip before drawing, so any change
				// to lutManager appears on the next repaint.
				updateKnots();
				updateLUTImage();

				g2d.drawImage(lutImageFiltered, null, OFFSET_LUT_X, OFFSET_LUT_Y);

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
		imagePanel.addMouseListener(new MouseAdapter()
		{
			// A press on an arrow selects that knot. An interior knot is also grabbed for
			// dragging, with its neighbours' columns as limits, while an end knot is only
			// selected. A press on the strip away from any arrow creates a knot at that column,
			// using the colour the strip shows there, and grabs it at once.
			@Override
			public void mousePressed(MouseEvent event)
			{
				Point point = event.getPoint();
				boolean endKnotGrabbed = false;

				// Every arrow is tested, so where icons overlap the last hit wins.
				for (int ctr = 0; ctr < knotRects.length; ctr++)
				{
					if (knotRects[ctr].contains(point))
					{
						updateFields(ctr);
						selectedArrow = ctr;
						updateRemoveButton();
						updateGradientButton();

						if (ctr != 0 && ctr != knotRects.length-1)
						{
							grabbedKnot = lutManager.getKnots()[ctr];
							// Neighbour levels are rounded to columns; for example, neighbours at
							// 0.25 and 1.0 give 64 and 255.
							knotRangeMin = (int)(lutManager.getKnots()[ctr-1].val*255 + .5);
							knotRangeMax = (int)(lutManager.getKnots()[ctr+1].val*255 + .5);
						}
						else
						{
							endKnotGrabbed = true;
						}
					}
				}

				int clickColumn = event.getPoint().x-OFFSET_LUT_X;
				// Creates a knot only when no arrow was hit and the column lies within 1 to 254,
				// so a new knot never lands on column 0.
				if (grabbedKnot == null && !endKnotGrabbed && clickColumn > 0 && clickColumn < IMAGE_LENGTH)
				{
					// Reads the filtered strip at that column, so the new knot takes the colour
					// the table already gives there and the strip looks unchanged until the knot
					// is moved.
					Color grabbedColor = new Color(lutImageFiltered.getRGB(event.getPoint().x-12, 0));
					grabbedColor.getRGBColorComponents(floatColors);

					int imagePoint = event.getPoint().x-12;

					// A press at x 140 is column 128. In 8-bit mode the field gets 128; in percent
					// mode it gets the formatted 128/255*100, about 50.2, which addKnot maps back
					// to column 128.
					if (rgbButton.isSelected())
					{
						percent.setText(""+imagePoint);
					}
					else
					{
						percent.setText(formatter.format(imagePoint/255.0*100.0));
					}

					red.setText((rgbButton.isSelected() ? ""+grabbedColor.getRed() : formatter.format(floatColors[0]*100)));
					green.setText((rgbButton.isSelected() ? ""+grabbedColor.getGreen() : formatter.format(floatColors[1]*100)));
					blue.setText((rgbButton.isSelected() ? ""+grabbedColor.getBlue() : formatter.format(floatColors[2]*100)));

					// addKnot reads back the fields just filled. Forcing the gradient flag gives
					// the new knot a gradient even if the checkbox was off, and the checkbox is
					// then set to match.
					grabbedKnot = addKnot(true);
					gradient.setSelected(true);

					// Finds the new knot by identity in the fresh array so it can be selected and
					// given drag limits.
					knots = lutManager.getKnots();

					for (int ctr = 0; ctr < knots.length; ctr++)
					{
						if (knots[ctr] == grabbedKnot)
						{
							selectedArrow = ctr;
							knotRangeMin = (int)(knots[ctr-1].val*255 + .5);
							knotRangeMax = (int)(knots[ctr+1].val*255 + .5);
						}
					}

				}

				updateAddButtonText();
				updateRemoveButton();
				updateGradientButton();
				updateExpressionButton();

				repaint();
			}
			@Override
			public void mouseReleased(MouseEvent event)
			{
				// Releasing ends any drag, and the knot keeps the val it was last moved to.
				grabbedKnot = null;
				repaint();
			}
		});
		imagePanel.addMouseMotionListener(new MouseMotionAdapter()
		{
			@Override
			public void mouseDragged(MouseEvent event)
			{
				if (grabbedKnot != null)
				{
					int imagePoint = event.getPoint().x-OFFSET_LUT_X;
					double value = imagePoint/255.0;

					// The strict bounds keep the knot from reaching or passing a neighbour, so
					// knot order is kept; neighbours at columns 64 and 255 allow columns 65 to
					// 254. Only val changes and the knot array is not rebuilt.
					if (imagePoint > knotRangeMin && imagePoint < knotRangeMax)
					{
						grabbedKnot.val = value;

						if (rgbButton.isSelected())
						{
							percent.setText(""+imagePoint);
						}
						else
						{
							percent.setText(formatter.format(value*100.0));
						}

						repaint();
					}
				}
			}
		});
		imagePanel.setPreferredSize(new Dimension(275, 40));
		imagePanel.setBackground(Constants.INSIDE_PANEL_COLOR);

		JPanel buttonPanel = new JPanel(new GridLayout(2,1));
		buttonPanel.add(removeButton, 0, 0);
		buttonPanel.add(addButton, 1, 0);
		buttonPanel.setBackground(Constants.INSIDE_PANEL_COLOR);
		
		JPanel imagePanelOut = new JPanel();
		imagePanelOut.add(imagePanel);
		imagePanelOut.add(buttonPanel);
		imagePanelOut.setBackground(Constants.INSIDE_PANEL_COLOR);

		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setBackground(Constants.INSIDE_PANEL_COLOR);
		nameLabel.setFont(FONT_BOLD);
		name = new TextFieldSpecial(12);
		name.setText(lutManager.getName());
		name.setFont(FONT);
		
		// Index 0 of the combo box is the placeholder for a fresh two-knot table, and the names
		// from mango follow from index 1.
		String[] lutNames = mango.getAllLUTNames();
		String[] lutNamesWithDefault = new String[lutNames.length+1];
		lutNamesWithDefault[0] = DEFAULT_NAME_BOX;

		for (int ctr = 1; ctr < lutNamesWithDefault.length; ctr++)
		{
			lutNamesWithDefault[ctr] = lutNames[ctr-1];
		}

		lutBox = new JComboBoxSpecial(lutNamesWithDefault);
		lutBox.setSelectedItem(0);
		lutBox.setMaximumRowCount(20);
		lutBox.setFocusable(false);
		lutBox.addActionListener(this);
		lutBox.setActionCommand("Combo Box Selected");
		lutBox.setFont(FONT);

		JPanel lowerPanel = new JPanel();
		lowerPanel.add(nameLabel);
		lowerPanel.add(name);
		lowerPanel.add(lutBox);
		lowerPanel.setBackground(Constants.INSIDE_PANEL_COLOR);
		lowerPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 8, 8));

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(allColorOptionsPanel);
		add(imagePanelOut);
		add(lowerPanel);
		setBackground(Constants.INSIDE_PANEL_COLOR);
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
	}

	private void updateFields()
	{
		updateFields(selectedArrow);
	}

	/**
	 * Copies a knot into the fields and into currentColor, so the colour chooser opens on that
	 * knot's colour. In 8-bit mode the level is shown as a column, e.g. val 0.5 gives
	 * (int)(127.5+.5)=128, and channels as 0 to 255; in percent mode the level and channels are
	 * scaled to 0 to 100. Requires knots to be set and index to be in range.
	 */
	private void updateFields(int index)
	{
		
		currentColor = new Color(knots[index].rVal, knots[index].gVal, knots[index].bVal);

		if (rgbButton.isSelected())
		{
			percent.setText(""+(int)(knots[index].val*255 + .5));
			red.setText(""+knots[index].rVal);
			green.setText(""+knots[index].gVal);
			blue.setText(""+knots[index].bVal);
		}
		else
		{
			percent.setText(formatter.format(knots[index].val*100.0));
			red.setText(formatter.format(knots[index].rVal/255.0 * 100));
			green.setText(formatter.format(knots[index].gVal/255.0 * 100));
			blue.setText(formatter.format(knots[index].bVal/255.0 * 100));
		}

		// Moves each caret to the start so the beginning of each value is visible.
		percent.setCaretPosition(0);
		red.setCaretPosition(0);
		green.setCaretPosition(0);
		blue.setCaretPosition(0);

		gradient.setSelected(knots[index].useGradation);
		
		
	}

	/**
	 * A hit box's x is the knot's truncated column plus OFFSET_ARROW_X, e.g. val 0.5 gives
	 * 127+6=133; y and size are the same for every arrow.
	 */
	private void updateKnots()
	{
		knots = lutManager.getKnots();
		knotRects = new Rectangle[knots.length];

		for (int ctr = 0; ctr < knots.length; ctr++)
		{
			knotRects[ctr] = new Rectangle((int)(knots[ctr].val*255) + OFFSET_ARROW_X, OFFSET_ARROW_Y, SIZE_ARROW_WIDTH, SIZE_ARROW_HEIGHT);
		}
	}
	/**
	 * Expressions can be edited only while the table has just its two end knots; inserting a knot
	 * in addKnot clears any expression.
	 */
	public void updateExpressionButton()
	{
		expressionButton.setEnabled(knots.length==2);
	}
	/**
	 * End knots can never be removed, so the button is enabled only for interior indices, and -1
	 * disables it too.
	 */
	public void updateRemoveButton()
	{
		if (selectedArrow > 0 && selectedArrow < knots.length-1)
		{
			removeButton.setEnabled(true);
		}
		else
		{
			removeButton.setEnabled(false);
		}
	}

	public void updateAddButtonText()
	{
		if (selectedArrow == -1)
		{
			addButton.setText("Add Knot");
		}
		else
		{
			addButton.setText("Update Knot");
		}
	}

	/**
	 * The checkbox is disabled only while the last knot is selected; for -1 or any other index it
	 * stays enabled.
	 */
	public void updateGradientButton()
	{
		if (selectedArrow == knots.length-1)
		{
			gradient.setEnabled(false);
		}
		else
		{
			gradient.setEnabled(true);
		}
	}

	/**
	 * Fills every row with the same grey ramp. ratio is 1, so column c gets grey c in all three
	 * channels at full alpha, e.g. column 100 becomes 0xFF646464. Filtering this ramp through the
	 * table turns each column into the table's colour for that input.
	 */
	public final void initializeLUTImage()
	{
		double ratio = 255D/255D;
		int value = 0;

		for (int ctr = 0; ctr < IMAGE_HEIGHT; ctr++)
		{
			for (int ctrIn = 0; ctrIn < IMAGE_LENGTH; ctrIn++)
			{
				value = (int)(ratio*ctrIn + .5);

				lutData[ctr*IMAGE_LENGTH + ctrIn] = value | (value << 8) | (value << 16) | 0xFF000000;
			}
		}
	}

	/**
	 * Recomputes the table and maps the ramp into lutImageFiltered, which paintComponent then
	 * draws.
	 */
	public void updateLUTImage()
	{
		if (lutManager != null)
		{
			lutManager.updateLUT();
			lutManager.lutOp.filter(lutImage, lutImageFiltered);
		}
	}

	private LookupTableKnot addKnot()
	{
		return addKnot(false);
	}
	/**
	 * Reads the level and colour from the fields and converts them to ints from 0 to 255. It then
	 * updates the knot already at that level or inserts a new knot between its neighbours. Parse
	 * errors or out-of-range values reset the fields to knot 0, select it and return null;
	 * otherwise the edited knot is selected and returned.
	 */
	private LookupTableKnot addKnot(boolean forceAddGradation)
	{
		boolean success = true;
		int currentArrow = -1;

		LookupTableKnot editedKnot = null;

		try
		{
			// In percent mode the text is scaled to 0 to 255 and rounded, so "50" gives
			// (int)(127.5+.5)=128 and a level of 128/255. Rounding to a column first makes levels
			// line up with the strip's columns.
			int percentNewInt = (rgbButton.isSelected() ? (int)((Double.parseDouble(percent.getText())) + .5) : (int)(255*(Double.parseDouble(percent.getText())/100.0) + .5));
			double percentNew = percentNewInt/255.0;

			int redNew = (rgbButton.isSelected() ? (int)(Double.parseDouble(red.getText()  ) + .5) : (int)(255*(Double.parseDouble(red.getText()  )/100.0) + .5));
			int greenNew = (rgbButton.isSelected() ? (int)(Double.parseDouble(green.getText()) + .5) : (int)(255*(Double.parseDouble(green.getText())/100.0) + .5));
			int blueNew = (rgbButton.isSelected() ? (int)(Double.parseDouble(blue.getText() ) + .5) : (int)(255*(Double.parseDouble(blue.getText() )/100.0) + .5));

			// The level must lie within 0 to 1 and each channel within 0 to 255; an 8-bit level of
			// 256 gives 256/255, which is above 1 and refused.
			if (percentNew < 0 || percentNew > 1 || redNew < 0 || redNew > 255 || greenNew < 0 || greenNew > 255 || blueNew < 0 || blueNew > 255)
			{
				success = false;
			}
			
			if (success)
			{
				int foundIndex = -1;

				// Knots are matched by rounded column, so two levels that round to the same column
				// count as the same knot, and the last match wins.
				for (int ctr = 0; ctr < knots.length; ctr++)
				{
					if ((int)(255*knots[ctr].val + .5) == percentNewInt)
					{
						foundIndex = ctr;
					}
				}

				if (foundIndex >= 0)
				{
					knots[foundIndex].setRed(redNew);
					knots[foundIndex].setGreen(greenNew);
					knots[foundIndex].setBlue(blueNew);
					knots[foundIndex].useGradation = gradient.isSelected();

					currentArrow = foundIndex;
					
					editedKnot = knots[foundIndex];
				}
				else
				{
					// Inserting any knot drops the expression, in line with the two-knot rule in
					// updateExpressionButton.
					lutManager.setExpression(null);
					LookupTableKnot knotNew = new LookupTableKnot(percentNew, redNew, greenNew, blueNew);
					editedKnot = knotNew;
					knotNew.setGradient(gradient.isSelected() || forceAddGradation);

					LookupTableKnot[] allNewKnots = new LookupTableKnot[knots.length+1];
					int ctrNewKnots = 0;

					// Copies the knots in order and places the new one after the first knot whose
					// val is below it and whose successor's val is above it, which keeps ascending
					// order when the new level lies strictly between two existing ones.
					for (int ctr = 0; ctr < knots.length; ctr++)
					{
						allNewKnots[ctrNewKnots++] = knots[ctr];

						if (ctr < knots.length-1)
						{
							if (knotNew.val > knots[ctr].val && knotNew.val < knots[ctr+1].val)
							{
								currentArrow = ctrNewKnots;
								allNewKnots[ctrNewKnots++] = knotNew;
							}
						}
					}

					lutManager.replaceKnots(allNewKnots);
				}
			}
		}
		catch (Exception e) {success = false;}

		if (success)
		{
			selectedArrow = currentArrow;
		}
		else
		{
			// On failure the fields are refilled from knot 0, which replaces the rejected input.
			updateFields(0);
			selectedArrow = 0;
		}
		
		return editedKnot;
	}
	/**
	 * Checks an expression with ImageOperationTreeNode: first for balanced parentheses, then by
	 * substituting values, building an operation tree and testing its root. Unbalanced parentheses
	 * show their own message and then the general one. Returns whether the expression passed.
	 */
	private boolean checkFormula(String input)
	{
		boolean valid = true;
		
		if (!ImageOperationTreeNode.hasValidParentheses(input))
		{
			Mango.showErrorDialogStatic("Not all parentheses close in that expression!", "Formula Failed");
			
			valid = false;
		}
		else
		{
			StringBuffer operationString = new StringBuffer(input);
			double[] parsedValues = ImageOperationTreeNode.makeReplacements(operationString);
			
			ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operationString.toString(), parsedValues, null);
			
			valid = ImageOperationTreeNode.isValidStartNode(startNode, true);
		}

		if (!valid)
		{
			Mango.showErrorDialogStatic("Could not process that expression!", "Formula Failed");
		}
		
		return valid;
	}
	
	/**
	 * Dispatches on the action command. Afterwards it always reloads knots, rebuilds the hit
	 * boxes, recomputes the table, refreshes the buttons, redisplays the selected knot if there is
	 * one and repaints, so each branch only has to change lutManager or selectedArrow.
	 */
	public void actionPerformed(ActionEvent event)
	{
		String command = event.getActionCommand();

		if (command.equals("Percent Changed"))
		{
			double valDbl = 0;
			
			try
			{
				valDbl = Double.parseDouble(percent.getText());
			}
			catch (Exception e) { }
			
			// Unparsable text leaves 0, which selects a knot sitting at column 0. For example,
			// percent 50 gives column 128: a knot whose level rounds to 128 is selected; otherwise
			// selectedArrow stays -1 and the button reads "Add Knot".
			int valInt = (rgbButton.isSelected() ? (int)(valDbl + .5) : (int)(255*(valDbl/100) + .5));

			selectedArrow = -1;

			for (int ctr = 0; ctr < knots.length; ctr++)
			{
				if ((int)(255*knots[ctr].val + .5) == valInt)
				{
					selectedArrow = ctr;
				}
			}
			
			updateAddButtonText();
		}
		else if (event.getActionCommand().equals("expression"))
		{	
			// The editor starts from the manager's expression, or from the last attempt when none
			// is set.
			ExpressionEditor dialog = new ExpressionEditor(true);

			String tempExpression = lutManager.getExpression();
			
			
			if (tempExpression != null)
			{
				dialog.setResultsText(tempExpression);
			}
			else
			{
				dialog.setResultsText(lastExpressionTry);
			}

			int selection = JOptionPane.showConfirmDialog(getParent(), dialog, "Expression Editor", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null);

			// On OK a non-empty expression that passes checkFormula is stored, and an empty or
			// failing one clears the expression; any other choice leaves the expression unchanged.
			if (selection == JOptionPane.OK_OPTION)
			{
				lastExpressionTry = dialog.getResults();
				
			    if (lastExpressionTry != null && lastExpressionTry.length() > 0)
			    {
			    	if (checkFormula(lastExpressionTry))
					{
			    		lutManager.setExpression(lastExpressionTry);
					}
			    	else
			    	{
			    		lutManager.setExpression(null);
			    	}
			    }
			    else
			    {
			    	lutManager.setExpression(null);
			    }
			}
		}
		else if (command.equals("Add Knot"))
		{
			addKnot();
		}
		else if (command.equals("Remove Knot"))
		{
			// Repeats the rule from updateRemoveButton so the end knots stay; after a removal knot
			// 0 is selected.
			if (selectedArrow > 0 && selectedArrow < knots.length-1)
			{
				LookupTableKnot[] allNewKnots = new LookupTableKnot[knots.length-1];
				int ctrNewKnots = 0;

				for (int ctr = 0; ctr < knots.length; ctr++)
				{
					if (ctr != selectedArrow)
					{
						allNewKnots[ctrNewKnots++] = knots[ctr];
					}
				}

				lutManager.replaceKnots(allNewKnots);

				selectedArrow = 0;
			}
		}
		else if (command.equals("Combo Box Selected"))
		{
			String itemName = (String)lutBox.getSelectedItem();

			// The placeholder restores the default two-knot table and name. A named table is
			// loaded through mango and its knots are cloned, so edits here act on the clones and
			// not on namedLUT's knot objects.
			if (itemName.equals(DEFAULT_NAME_BOX))
			{
				lutManager.replaceKnots(new LookupTableKnot[] {new LookupTableKnot(0.0, 0.0, 0.0, 0.0, true), new LookupTableKnot(1.0, 1.0, 1.0, 1.0, false)});
				lutManager.setExpression(null);
				name.setText(DEFAULT_NAME);
			}
			else
			{
				LookupTableManager namedLUT = mango.createLUTManager(itemName, false);
				LookupTableKnot[] namedKnots = namedLUT.getKnots();
				LookupTableKnot[] knotsCopy = new LookupTableKnot[namedKnots.length];
				for (int ctr = 0; ctr < namedKnots.length; ctr++)
				{
					knotsCopy[ctr] = (LookupTableKnot) namedKnots[ctr].clone();
				}
				lutManager.replaceKnots(knotsCopy);
				lutManager.setExpression(namedLUT.getExpression());
				name.setText(itemName);
			}

			selectedArrow = 0;
		}
		else if (command.equals("Choose Color"))
		{
			// Opens a modal chooser on the selected knot's colour, with this panel as both its OK
			// listener and its cancel listener.
			colorChooser = new JColorChooser(currentColor);
			JDialog dialog = JColorChooser.createDialog(this, "Colors", true, colorChooser, this, this);
			dialog.setVisible(true);
		}
		else if (command.equals("OK"))
		{
			// The chooser's OK button arrives here as "OK": the chosen colour is written into the
			// fields in the current units, and addKnot applies it at the level in the level field,
			// updating or inserting a knot.
			currentColor = colorChooser.getColor();
			red.setText((rgbButton.isSelected() ? ""+currentColor.getRed() : formatter.format(currentColor.getRed()/255.0*100)));
			green.setText((rgbButton.isSelected() ? ""+currentColor.getGreen() : formatter.format(currentColor.getGreen()/255.0*100)));
			blue.setText((rgbButton.isSelected() ? ""+currentColor.getBlue() : formatter.format(currentColor.getBlue()/255.0*100)));

			addKnot();
		}
		else if (command.equals("RGB Type"))
		{
			updateFields();
		}

		// Reloads knots before the update calls below, since the branches above may have replaced
		// the manager's knots.
		knots = lutManager.getKnots();

		updateKnots();
		lutManager.updateLUT();
		updateRemoveButton();
		updateGradientButton();
		updateExpressionButton();

		if (selectedArrow != -1)
		{
			updateFields(selectedArrow);
		}

		repaint();
	}

	/**
	 * Loads another table's knots, expression and name into this panel's manager and refreshes the
	 * view. selectedArrow is kept as it is, so it must still be -1 or a valid index into the new
	 * knots.
	 */
	public void setLUT(LookupTableManager lut)
	{
		lutManager.replaceKnots(lut.getKnots());
		lutManager.setExpression(lut.getExpression());
		name.setText(lut.getName());

		knots = lutManager.getKnots();

		updateKnots();
		lutManager.updateLUT();
		updateRemoveButton();
		updateGradientButton();

		if (selectedArrow != -1)
		{
			updateFields(selectedArrow);
		}

		repaint();
	}

	/**
	 * Returns the manager without touching its name.
	 */
	public LookupTableManager getLUT()
	{
		return lutManager;
	}

	/**
	 * Writes the trimmed name field into the manager before returning it, so callers get the name
	 * as typed.
	 */
	public LookupTableManager getLookupTableManager()
	{
		lutManager.setName(name.getText().trim());
		return lutManager;
	}

	/**
	 * A text field that selects all its text on focus and fires its action when focus is lost, so
	 * a value counts as entered when the user tabs or clicks away, not only on Enter. A field with
	 * no action listener, such as red, green and blue here, notifies nothing.
	 */
	class TextFieldSpecial extends JTextField
	{
		private static final long serialVersionUID = 1L;
		public TextFieldSpecial(String string)
		{
			super(string);
			super.setFocusable(true);
			addSpecialStuff();
		}

		public TextFieldSpecial(int num)
		{
			super(num);
			super.setFocusable(true);
			addSpecialStuff();
		}

		public TextFieldSpecial(String string, int num)
		{
			super(string, num);
			super.setFocusable(true);
			addSpecialStuff();
		}

		private void addSpecialStuff()
		{
			addFocusListener(new FocusListener()
			{
				public void focusGained(FocusEvent event)
				{
					((JTextField)event.getComponent()).selectAll();
				}
				public void focusLost(FocusEvent event)
				{
					// Firing on focus loss is how the level field sends "Percent Changed" without
					// Enter.
					fireActionPerformed();
				}
			});
		}
	}
}
