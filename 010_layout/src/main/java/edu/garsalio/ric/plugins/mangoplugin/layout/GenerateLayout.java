package edu.garsalio.ric.plugins.mangoplugin.layout;

import edu.garsalio.ric.mango.BasicController;
import edu.garsalio.ric.mango.MangoContext;
import edu.garsalio.ric.mango.MangoData;
import edu.garsalio.ric.mango.MangoImage;
import edu.garsalio.ric.mango.MangoPlugin;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.FileChooserSave;
import edu.garsalio.ric.utilities.JComboBoxSpecial;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.LookupOp;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class GenerateLayout extends JFrame implements MangoPlugin, ActionListener {
	
	private static final long serialVersionUID 					= 1;
	
	private JTextField rows, cols, start, skip;
	private JTextField imageWidth; 
	private JTextField title; 
	private JTextField description; 
	private JTextField overlayName, statName;
	private JComboBoxSpecial overlaysBox;
	private JLabel titleLabel, desLabel, overlaysLabel;
	private JCheckBox addColorBar, addSliceNumbers, reverse;
	private JCheckBox addText;
	private JRadioButton acrossSlicesButton, acrossTimeButton, acrossViewersButton;
	private JButton doneButton, updateButton, fullPreviewButton, saveAsButton;
	private BufferedImage layoutImage, sliceImage, lutImageFiltered, lutImage;
	
	private ViewerController controller;
	private MangoData data;
	private AffineTransform previewTransform, sliceTransform, colorBarImageTransform;
	private Graphics2D imageGraphics;	
	private JPanel previewPanel;
	private Color titleColor, labelColor, footnoteColor, orientationColor, backgroundColor, colorBarTextColor;
	private String sliceLabel, overlayNames[], statNames[], sliceStrings[];
	private MangoImage[] mangoOverlays;
	private MarkupPanel markupPanel;
	
	private boolean fullPreviewInitialized, freezeOverlayBoxState;
	private double sliceMultiplier, scale;
	private String titleFontFamily, footnoteFontFamily;
	
	private int sliceDirection, startSlice, skipNum, numSlices, 
				numRows, numCols, imageWidthNum, imageHeightNum, 
				sliceNumberDrawLocX, sliceNumberDrawLocY, sliceOffset, labelHeight, 
				titleDrawLocX, titleDrawLocY, footnoteDrawLocX, footnoteDrawLocY,
				footnoteHeight, titleHeight, orientationDrawLocX_R, orientationDrawLocX_L, 
				titleJustification, footnoteJustification, showSlicesType, coordinateType, 
				edgeOffset, orientationDrawLocY, colorBarHeight, colorBarTextHeight,
				colorBarTextDrawLocX, colorBarTextDrawLocY, 
				colorBarMinTextDrawLocX, colorBarMinTextDrawLocY, colorBarMaxTextDrawLocX, 
				colorBarMaxTextDrawLocY, colorBarStatsTextDrawLocX, colorBarStatsTextDrawLocY, 
				titleFontType, footnoteFontType;
	
	private JPanel fullPreviewPanel;
	private JFrame fullPreviewFrame;
	private AffineTransform fullPreviewTransform;
	private boolean isReverse, isUsingSliceLabels, isUsingText, isUsingColorBars, isIndexLabel, isWorking;
	private final Object layoutLock = new Object();
	
	public static final String PLUGIN_NAME						= "Generate Layouts";
	/**
	 * The OS flags pick the save dialog and the full-preview close shortcut.
	 */
	public static final boolean isMac 							= System.getProperty("os.name", "").toUpperCase().indexOf("MAC OS") != -1;
	public static final boolean isWindows 						= System.getProperty("os.name", "").toUpperCase().indexOf("WINDOWS") != -1;
	public static final boolean isUnix 							= System.getProperty("os.name", "").toUpperCase().indexOf("LINUX") != -1 ||
																	  System.getProperty("os.name", "").toUpperCase().indexOf("SUNOS") != -1 ||
																	  System.getProperty("os.name", "").toUpperCase().indexOf("SOLARIS") != -1 ||
																	  System.getProperty("os.name", "").toUpperCase().indexOf("AIX") != -1 ||
																	  System.getProperty("os.name", "").toUpperCase().indexOf("UNIX") != -1 ||
																	  System.getProperty("os.name", "").toUpperCase().indexOf("FREEBSD") != -1 ||
																	  System.getProperty("os.name", "").toUpperCase().indexOf("IRIX") != -1;

	private final DisplayNumberFormatter formatter 				= new DisplayNumberFormatter();
	public static final Color COLOR_DEFAULT1 					= Color.WHITE;
	public static final Color COLOR_DEFAULT2 					= new Color(0xffffebcd); /** blanchedalmond  **/
	public static final Color COLOR_BACKGROUND_DEFAULT 			= Color.BLACK;
	
	/**
	 * Each bar is a seventh of the width, so three bars use 3/7 of the width and the rest is
	 * shared among the gaps.
	 */
	private static final int COLOR_BAR_WIDTH_DIVISOR			= 7;
	private static final int COLOR_BAR_HEIGHT_DIVISOR			= 2;
	private static final int MAX_RESOLUTION 					= 12000;
	private static final int IMAGE_WIDTH_NUM_START 				= 1600;
	private static final int PREVIEW_IMAGE_WIDTH_MAX 			= 175;
	private static final int PREVIEW_IMAGE_HEIGHT_MAX 			= 175;
	private static final int PREVIEW_IMAGE_TRANSLATE_X 			= 10; 														
	private static final int PREVIEW_IMAGE_TRANSLATE_Y 			= 5; 														
	public static final Color BORDER_COLOR 						= new Color(185,185,185);
	private static final String STAT_NAME_DEFAULT				= "z";
	private static final int EDGE_OFFSET_MINIMUM 				= 12;
	/**
	 * 12/3 = 4 px, the inset for index labels inside a cell.
	 */
	private static final int EDGE_OFFSET_INDEX_COORDINATE 		= EDGE_OFFSET_MINIMUM/3;
	private static final int JUSTIFICATION_CENTER 				= 0;
	private static final int JUSTIFICATION_LEFT 					= 1;
	private static final int JUSTIFICATION_RIGHT 				= 2;
	/**
	 * "gP" has both a tall capital and a descender, so its height covers the full vertical extent
	 * of a line of text.
	 */
	private static final String SPECIAL_MAX_Y_EXTENT_STRING		= "gP";
	
	public static final int SHOW_SLICES_ALL 					= 0;
	public static final int SHOW_SLICES_STANDARD 				= 1;
	public static final int SHOW_SLICES_OTHER 					= 2;
	
	private static final String FONT_TYPE 						= "SansSerif";
	private static final Font FONT_VERY_SMALL_BOLD 				= new Font(FONT_TYPE, Font.BOLD, 8);
	private static final Font FONT_BOLD 						= new Font(FONT_TYPE, Font.BOLD, 12);

	public static final String[] FONT_FAMILY 					= {"Serif", "SansSerif", "Monospaced"};
	public static final int[] FONT_TYPES 						= {Font.PLAIN, Font.ITALIC, Font.BOLD, Font.BOLD + Font.ITALIC};
	/**
	 * The order matches readMarkup, where code%3 picks the family and code/3 picks the style.
	 */
	public static final String[] FONTS 							= {"Serif", "SansSerif", "Fixed-width",
																   "Serif Italic", "SansSerif Italic", "Fixed-width Italic",
																   "Serif Bold", "SansSerif Bold", "Fixed-width Bold",
																   "Serif Bold Italic", "SansSerif Bold Italic", "Fixed-width Bold Italic"};
	
	public static final String DEFAULT_NAME 					= "layout";
	public static final String DEFAULT_EXT 						= ".jpg";
	
	public static final String PLUGIN_URL 						= "http://plugins.example/mango/plugin_gen_layout.html";
	public static final String VERSION 							= "2.1.1";
	public static final String MIN_MANGO_VERSION 				= "2.4";

	/**
	 * Does nothing; the layout is only generated with a ViewerController
	 */
	public void doOperation(MangoData data, BasicController controller) {
	
	}//end doOperation(MangoData data, BasicController controller)
	
	@Override
	public void doOperation(MangoContext context, VolumeManager viewer) {
		doOperation(viewer.getMangoData(), (ViewerController) viewer);
	}

	/**
	 * Builds the plugin frame and generates the initial layout
	 * @param data
	 * @param controller
	 */
	public void doOperation(final MangoData data, final ViewerController controller) {
		
		// controller and data are set first because updateOverlayBox and updateNumSlices read
		// them.
		this.controller = controller;
		this.data = data;
		
		markupPanel = new MarkupPanel();
		
		titleColor = COLOR_DEFAULT2;
		labelColor = COLOR_DEFAULT1;
		footnoteColor = COLOR_DEFAULT2;
		orientationColor = COLOR_DEFAULT2;
		backgroundColor = COLOR_BACKGROUND_DEFAULT;
		colorBarTextColor = COLOR_DEFAULT1;
		
		/** Panel for drawing the layout image preview **/
		previewPanel = new JPanel() {
			private static final long serialVersionUID 					= 1;
			
			@Override
			public void paintComponent(Graphics graphics){
				super.paintComponent(graphics);
				Graphics2D graphics2D = (Graphics2D) graphics;
				if(isWorking) {
					graphics2D.setBackground(Color.BLACK);
				} else {
					graphics2D.drawImage(layoutImage, previewTransform, null);
				}//end if/else
			}//end paintComponent(Graphics graphics)
		};//end anonymous class
		// 10 + 175 + 10 by 5 + 175 + 5 gives a 195 x 185 panel.
		Dimension previewPanelDimension = new Dimension(
												PREVIEW_IMAGE_TRANSLATE_X + PREVIEW_IMAGE_WIDTH_MAX + PREVIEW_IMAGE_TRANSLATE_X, /** the addition of these variables just centers (x,y) **/
												PREVIEW_IMAGE_TRANSLATE_Y + PREVIEW_IMAGE_HEIGHT_MAX + PREVIEW_IMAGE_TRANSLATE_Y	 /** the addition of these variables just centers (x,y) **/
											);
		previewPanel.setPreferredSize(previewPanelDimension);
		previewPanel.setMinimumSize(previewPanel.getPreferredSize());
        previewPanel.setMaximumSize(previewPanel.getPreferredSize());
		
		/** Button for drawing slices across slices direction **/
		acrossSlicesButton = new JRadioButton("Slices");
		acrossSlicesButton.setFocusable(false);
		acrossSlicesButton.setActionCommand("across slices");
		acrossSlicesButton.addActionListener(this);
		
		/** Button for drawing slices across time **/
		acrossTimeButton = new JRadioButton("Time");
		acrossTimeButton.setFocusable(false);
		acrossTimeButton.setActionCommand("across time");
		acrossTimeButton.addActionListener(this);
		
		/** Button for drawing slices across viewers **/
		acrossViewersButton = new JRadioButton("Viewers");
		acrossViewersButton.setFocusable(false);
		acrossViewersButton.setActionCommand("across viewers");
		acrossViewersButton.addActionListener(this);
		
		/** Group button for toggling one of the above modes used for generating the layout **/
		ButtonGroup slicesGroupButton = new ButtonGroup();
		slicesGroupButton.add(acrossSlicesButton);
		slicesGroupButton.add(acrossTimeButton);
		slicesGroupButton.add(acrossViewersButton);
		acrossSlicesButton.setSelected(true);
		
		/** Panel for the slice group button **/
		JPanel slicesPanel = new JPanel();
		slicesPanel.setLayout(new BoxLayout(slicesPanel, BoxLayout.X_AXIS));
		slicesPanel.add(Box.createHorizontalStrut(4));
		slicesPanel.add(acrossSlicesButton);
		slicesPanel.add(Box.createHorizontalStrut(2));
		slicesPanel.add(acrossTimeButton);
		slicesPanel.add(Box.createHorizontalStrut(2));
		slicesPanel.add(acrossViewersButton);
		slicesPanel.add(Box.createHorizontalGlue());
		
		/** Text field where the user enters a specific number of rows **/
		rows = new ListeningTextField(""+numRows, 3);
		rows.setActionCommand("rows");
		rows.addActionListener(this);
		rows.setMaximumSize(rows.getPreferredSize());
 		rows.setMinimumSize(rows.getPreferredSize());
 		
 		/** Text field where the user enters a specific number of columns **/
		cols = new ListeningTextField(""+numCols, 3);
		cols.setActionCommand("cols");
		cols.addActionListener(this);		
		cols.setMaximumSize(cols.getPreferredSize());
 		cols.setMinimumSize(cols.getPreferredSize());
 		
 		/** Text field where the user enters the first slice to draw **/
		start = new ListeningTextField(""+startSlice, 3);
		start.setActionCommand("start");
		start.addActionListener(this);
		start.setMaximumSize(start.getPreferredSize());
 		start.setMinimumSize(start.getPreferredSize());
 		
 		/** Text field where the user enters a specific number of slices to skip between each slice displayed **/
		skip = new ListeningTextField(""+skipNum, 3);
		skip.setActionCommand("skip");
		skip.addActionListener(this);
		skip.setMaximumSize(skip.getPreferredSize());
 		skip.setMinimumSize(skip.getPreferredSize());
		
 		/** Label for the number of rows text field **/
		JLabel rowsLabel = new JLabel("Rows");
		JPanel rowsSubPanel = new JPanel();
		rowsSubPanel.setLayout(new BoxLayout(rowsSubPanel, BoxLayout.X_AXIS));
		rowsSubPanel.add(rowsLabel);
		rowsSubPanel.add(Box.createHorizontalStrut(2));
		rowsSubPanel.add(rows);
		
		/** Label for the number of columns text field **/
		JLabel colsLabel = new JLabel("Cols");
		JPanel colsSubPanel = new JPanel();
		colsSubPanel.setLayout(new BoxLayout(colsSubPanel, BoxLayout.X_AXIS));
		colsSubPanel.add(colsLabel);
		colsSubPanel.add(Box.createHorizontalStrut(2));
		colsSubPanel.add(cols);
		
		/** Label for the first slice to draw **/
		JLabel startLabel = new JLabel("Start");
		JPanel startSubPanel = new JPanel();
		startSubPanel.setLayout(new BoxLayout(startSubPanel, BoxLayout.X_AXIS));
		startSubPanel.add(startLabel);
		startSubPanel.add(Box.createHorizontalStrut(2));
		startSubPanel.add(start);
		
		/** Label for the number of slices to skip between each slice displayed **/
		JLabel skipLabel = new JLabel("Skip");
		JPanel skipSubPanel = new JPanel();
		skipSubPanel.setLayout(new BoxLayout(skipSubPanel, BoxLayout.X_AXIS));
		skipSubPanel.add(skipLabel);
		skipSubPanel.add(Box.createHorizontalStrut(2));
		skipSubPanel.add(skip);
		
		/** Grid panel for the above row sub panels **/
		JPanel gridPanel = new JPanel(new GridLayout(2,2));
		gridPanel.add(startSubPanel, 0, 0);
		gridPanel.add(skipSubPanel, 0, 1);
		gridPanel.add(rowsSubPanel, 1, 0);
		gridPanel.add(colsSubPanel, 1, 1);
		
		/** Grid panel's wrapper **/
		JPanel gridPanelWrapper = new JPanel();
		gridPanelWrapper.setLayout(new BoxLayout(gridPanelWrapper, BoxLayout.X_AXIS));
		gridPanelWrapper.add(Box.createHorizontalGlue());
		gridPanelWrapper.add(gridPanel);
		gridPanelWrapper.add(Box.createHorizontalGlue());
		
		/** Text field for setting the resolution (width) of the image **/
		imageWidth = new ListeningTextField(""+imageWidthNum, 3);
		imageWidth.setActionCommand("width");
		imageWidth.addActionListener(this);
		imageWidth.setMaximumSize(imageWidth.getPreferredSize());
		imageWidth.setMinimumSize(imageWidth.getPreferredSize());
		
		/** Label for the above image resolution text field **/
		JLabel widthLabel = new JLabel("Resolution (width)", JLabel.CENTER);
		JPanel widthPanel = new JPanel();
		widthPanel.setLayout(new BoxLayout(widthPanel, BoxLayout.X_AXIS));
		widthPanel.add(Box.createHorizontalGlue());
		widthPanel.add(Box.createHorizontalStrut(2));
		widthPanel.add(widthLabel);
		widthPanel.add(Box.createHorizontalStrut(2));
		widthPanel.add(imageWidth);
		widthPanel.add(Box.createHorizontalGlue());

		/** Check box for drawing color bars of the overlays in the viewer/window **/
		addColorBar = new JCheckBox("Color Bars");
		addColorBar.setSelected(isUsingColorBars);
		addColorBar.setFocusable(false);
		addColorBar.setActionCommand("color bars");
		addColorBar.addActionListener(this);
		
		/** Check box for including the slice number labels **/
		addSliceNumbers = new JCheckBox("Slice Labels");
		addSliceNumbers.setSelected(isUsingSliceLabels);
		addSliceNumbers.setFocusable(false);
		addSliceNumbers.setActionCommand("slice labels");
		addSliceNumbers.addActionListener(this);
		
		/** Check box for reversing the slices in the image **/
		reverse = new JCheckBox("Reverse");
		reverse.setActionCommand("reverse");
		reverse.addActionListener(this);
		reverse.setSelected(isReverse);
		reverse.setFocusable(false);
		
		/** Check box for adding text **/
		addText = new JCheckBox("Text");
		addText.setActionCommand("text");
		addText.addActionListener(this);
		addText.setSelected(isUsingText);
		addText.setFocusable(false);
		
		/** Grid panel for the check boxes **/
		JPanel checkBoxesPanel = new JPanel(new GridLayout(2,2));
		checkBoxesPanel.add(reverse, 0, 0);
		checkBoxesPanel.add(addText, 0, 1);
		checkBoxesPanel.add(addSliceNumbers, 1, 0);
		checkBoxesPanel.add(addColorBar, 1, 1);
		
		/** Grid panel's wrapper **/
		JPanel checkBoxesPanelWrapper = new JPanel();
		checkBoxesPanelWrapper.setLayout(new BoxLayout(checkBoxesPanelWrapper, BoxLayout.X_AXIS));
		checkBoxesPanelWrapper.add(Box.createHorizontalGlue());
		checkBoxesPanelWrapper.add(checkBoxesPanel);
		checkBoxesPanelWrapper.add(Box.createHorizontalGlue());
		
		/** Text field for the title **/
		title = new ListeningTextField("");
		title.setEnabled(isUsingText);

		/** Label for the title text field **/
		titleLabel = new JLabel("Title:");
		titleLabel.setEnabled(isUsingText);
		
		/** Text title panel for the above title text field and label **/
		JPanel titlePanel =  new JPanel();
		titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));
		titlePanel.add(Box.createHorizontalStrut(6));
		titlePanel.add(titleLabel);
		titlePanel.add(Box.createHorizontalStrut(2));
		titlePanel.add(title);
		titlePanel.add(Box.createHorizontalStrut(6));
		
		/** Text field for the footnote **/
		description = new ListeningTextField("");
		description.setEnabled(isUsingText);

		/** Label for the footnote text field **/
		desLabel = new JLabel("Footnote:");
		desLabel.setEnabled(isUsingText);
		
		/** Footnote panel for the above footnote text field and label **/
		JPanel footnotePanel =  new JPanel();
		footnotePanel.setLayout(new BoxLayout(footnotePanel, BoxLayout.X_AXIS));
		footnotePanel.add(Box.createHorizontalStrut(6));
		footnotePanel.add(desLabel);
		footnotePanel.add(Box.createHorizontalStrut(2));
		footnotePanel.add(description);
		footnotePanel.add(Box.createHorizontalStrut(6));
		
		/** Label for the overlays name/stat text fields and the overlays selector box **/	
		overlaysLabel = new JLabel("Color Bars:");
		overlaysLabel.setEnabled(isUsingText);
		
		/** Overlay (or base image) names selector box **/	
		overlaysBox = new JComboBoxSpecial();
		overlaysBox.setFocusable(false);
		overlaysBox.setEnabled(isUsingText);
		overlaysBox.setActionCommand("overlay selection");
		overlaysBox.addActionListener(this);
		overlaysBox.setPrototypeDisplayValue("                     ");
		if(isWindows){
			overlaysBox.setBackground(Color.WHITE);
		}//end if
		updateOverlayBox();

		/** Overlay names text field for the above selected overlay in the selector box **/	
		overlayName = new ListeningTextField("");
		overlayName.setEnabled(isUsingText);
		// updateOverlayBox must run before this line, since it creates the name and stat arrays.
		overlayName.setText(overlayNames[overlaysBox.getSelectedIndex()]);
		overlayName.addKeyListener(new KeyAdapter() {
			@Override
            public void keyReleased(KeyEvent event) {
				// Each key release stores the text in the selected slot, so edits survive
				// switching the selection.
				int selectedIndex = overlaysBox.getSelectedIndex();
				overlayNames[selectedIndex] = overlayName.getText();
         	}//end keyReleased(KeyEvent event)
        });//end keyListener
		
		/** Stat names text field for the above selected overlay in the selector box **/	
		statName = new ListeningTextField("",2);
		statName.setText(statNames[overlaysBox.getSelectedIndex()]);
		statName.setEnabled(isUsingText);
		statName.setMaximumSize(statName.getPreferredSize());
 		statName.setMinimumSize(statName.getPreferredSize());
 		statName.addKeyListener(new KeyAdapter() {
			@Override
            public void keyReleased(KeyEvent event) {
				int selectedIndex = overlaysBox.getSelectedIndex();				
				statNames[selectedIndex] = statName.getText();
         	}//end keyReleased(KeyEvent event)
        });//end keyListener
		
		/** Overlays panel for the above overlay name components **/
		JPanel overlayPanel =  new JPanel();
		overlayPanel.setLayout(new BoxLayout(overlayPanel, BoxLayout.X_AXIS));
		overlayPanel.add(Box.createHorizontalStrut(6));
		overlayPanel.add(overlaysLabel);
		overlayPanel.add(Box.createHorizontalStrut(4));
		overlayPanel.add(overlaysBox);
		overlayPanel.add(Box.createHorizontalStrut(4));
		overlayPanel.add(overlayName);
		overlayPanel.add(Box.createHorizontalStrut(4));
		overlayPanel.add(statName);
		overlayPanel.add(Box.createHorizontalStrut(6));
		
		/** Text panels for setting the title, footnote, and the overlays information **/
		JPanel textPanelBox = new JPanel();
		textPanelBox.setLayout(new BoxLayout(textPanelBox, BoxLayout.Y_AXIS));
		textPanelBox.add(titlePanel);
		textPanelBox.add(Box.createVerticalStrut(2));
		textPanelBox.add(overlayPanel);
		textPanelBox.add(Box.createVerticalStrut(2));
		textPanelBox.add(footnotePanel);
		
		/** Button for ending the plugin and closing the Generate Layout plugin frame **/
		doneButton = new JButton("Done");
		doneButton.setFocusable(false);
		doneButton.setActionCommand("done");
		doneButton.addActionListener(this);
		JPanel donePanel = new JPanel();
		donePanel.add(doneButton);
		
		/** Button for viewing the full layout preview in its own frame window **/
		fullPreviewButton = new JButton("Full Preview");
		fullPreviewButton.setFocusable(false);
		fullPreviewButton.setActionCommand("preview");
		fullPreviewButton.addActionListener(this);
		JPanel fullPannelPanel = new JPanel();
		fullPannelPanel.add(fullPreviewButton);
		
		/** Button for calling the system's save dialog box and saving the layout image to the chosen file **/
		saveAsButton = new JButton("Save As...");
		saveAsButton.setFocusable(false);
		saveAsButton.setActionCommand("save");
		saveAsButton.addActionListener(this);
		JPanel savePanel = new JPanel();
		savePanel.add(saveAsButton);
		
		/** Button for updating the layout and the layout preview **/
		updateButton = new JButton("Update");
		updateButton.setFocusable(false);
		updateButton.setActionCommand("update");
		updateButton.addActionListener(this);
		JPanel updatePanel = new JPanel();
		updatePanel.add(updateButton);
		
		/** Button panel for the above button components **/
		JPanel buttonPanelBox = new JPanel();
		buttonPanelBox.setLayout(new BoxLayout(buttonPanelBox, BoxLayout.X_AXIS));
		buttonPanelBox.add(updatePanel);
		buttonPanelBox.add(fullPannelPanel);
		buttonPanelBox.add(savePanel);
		buttonPanelBox.add(donePanel);	
		buttonPanelBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
		
		/** Options panel for the most used overlay components **/		
		JPanel optionsPanelBox = new JPanel();
		optionsPanelBox.setLayout(new BoxLayout(optionsPanelBox, BoxLayout.Y_AXIS));
		optionsPanelBox.add(Box.createVerticalStrut(6));
		optionsPanelBox.add(slicesPanel);
		optionsPanelBox.add(Box.createVerticalStrut(6));
		optionsPanelBox.add(gridPanelWrapper);
		optionsPanelBox.add(widthPanel);
		optionsPanelBox.add(checkBoxesPanelWrapper);

		/** Panel for the overlay components (i.e. just the options panel) and the preview panel **/
		JPanel tabOverlayPanel = new JPanel();
		tabOverlayPanel.setLayout(new BoxLayout(tabOverlayPanel, BoxLayout.X_AXIS));
		tabOverlayPanel.add(Box.createHorizontalStrut(8));
		tabOverlayPanel.add(optionsPanelBox);
		tabOverlayPanel.add(previewPanel);
		
		/** Panel for the layout tab **/
		JPanel tabPanel = new JPanel();
		tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
		tabPanel.add(tabOverlayPanel);
		tabPanel.add(textPanelBox);
		tabPanel.add(Box.createVerticalStrut(4));
		tabPanel.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
		
		/** Tabbed pane holding the layout tab panel and the styles (markup) tab panel **/
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Layout", tabPanel);
		tabbedPane.addTab("Style Settings", markupPanel);
		
		/** All the above components wrapped into one **/
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(tabbedPane);
		mainPanel.add(buttonPanelBox);
		mainPanel.add(Box.createVerticalGlue());
		
		// numSlices is found before findInitialDimensions uses it. The rows and cols fields were
		// created while both counts were still 0 and get their real values here.
		showSlicesType = SHOW_SLICES_STANDARD;
		sliceDirection = this.controller.getMainSliceDirection();
		updateNumSlices(sliceDirection);
		imageWidthNum = IMAGE_WIDTH_NUM_START;
		imageWidth.setText(""+imageWidthNum);
		Dimension newDims = findInitialDimensions(numSlices);
		numCols = (int)newDims.getWidth();
		numRows = (int)newDims.getHeight();
		rows.setText(""+numRows);
		cols.setText(""+numCols);
		
		setTitle("Generate Layout: " + this.controller.getLoadedFile().getName());
		this.setContentPane(mainPanel);
		this.setResizable(false);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Both handlers are needed. Done calls dispose(), which fires only windowClosed, while the
		// close box fires windowClosing first. The preview frame goes away either way.
		this.addWindowListener(new WindowAdapter(){
		    public void windowClosing(WindowEvent e){
		    	if(fullPreviewFrame != null){
					fullPreviewFrame.setVisible(false);
					fullPreviewFrame.dispose();
		    	}//end if
		    }//end windowClosing(WindowEvent e)
		    public void windowClosed(WindowEvent e){
		    	if(fullPreviewFrame != null){
					fullPreviewFrame.setVisible(false);
					fullPreviewFrame.dispose();
		    	}//end if
		    }//end windowClosed(WindowEvent e)
		});//end windowListener
		
		this.controller.associatePluginWindow("Layout", this);
		pack();
		setLocation(this.controller.findGoodPluginWindowLocation(getSize()));
		validate();
		setVisible(true);
		this.repaint();
		tabPanel.repaint();
		// sliceLabel is still null at this point, so null is passed until the first layout
		// finishes.
		markupPanel.updateSlicesText(getMarkupSlicesString());
		markupPanel.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
		updateLayout();
		
	}//end doOperation(final MangoData data, final ViewerController controller) {
	
	/** 
	 * Updates the overlay selector combo box to match the overlays currently loaded in the viewer/window 
	 */
	public void updateOverlayBox() {
		
		// While frozen, the action events fired by removeAllItems, addItem and setSelectedIndex
		// are ignored. Otherwise updateOverlayNameBox would index arrays that are still being
		// rebuilt.
		freezeOverlayBoxState = true;
		overlaysBox.removeAllItems();
		MangoImage[] images = data.getOverlayImages();
		int numOverlays = 0;
		if(images != null) {
			numOverlays = images.length;
		}//end if
		// At most three overlays get a name and stat slot, matching the at most three color bars
		// drawn.
		if(numOverlays > 3) {
			numOverlays = 3;
		}//end if
		// With no overlays, the single slot holds the base image's file name.
		if(numOverlays == 0) {
			overlayNames = new String[1];
			statNames = new String[1];
			overlayNames[0] = data.getBaseImage().getLoadedFile().getName();
			statNames[0] = STAT_NAME_DEFAULT;
			overlaysBox.addItem("Base Image");
		} else {
			// The arrays always hold three slots. Slots past the overlay count stay null and are
			// skipped when fonts are sized.
			overlayNames = new String[3];
			statNames = new String[3];
			for(int i = 0; i < numOverlays; i++) {
				overlayNames[i] = data.getOverlayImages()[i].getLoadedFile().getName();
				statNames[i] = STAT_NAME_DEFAULT;
				overlaysBox.addItem("Overlay " + (i + 1));
			}//end for
		}//end if/else
		
		overlaysBox.setSelectedIndex(0);
		freezeOverlayBoxState = false;
		
	}//end updateOverlayBox()
	
	/**
	 * Creates the lookup table (LUT) images used for the color bars
	 */
	public void updateLUTImages() {
		
		// Each bar is a seventh of the width by half the bar band: 1600 wide with a 50 px band
		// gives 228 x 25. BufferedImage rejects a zero size, so this needs a cell width of at
		// least 8 px.
		lutImage = new BufferedImage(imageWidthNum/COLOR_BAR_WIDTH_DIVISOR, colorBarHeight/COLOR_BAR_HEIGHT_DIVISOR, BufferedImage.TYPE_INT_ARGB);
		lutImageFiltered = new BufferedImage(imageWidthNum/COLOR_BAR_WIDTH_DIVISOR, colorBarHeight/COLOR_BAR_HEIGHT_DIVISOR, BufferedImage.TYPE_INT_ARGB);
	
	}//end updateLUTImages()
	
	/**
	 * Applies the LUT of the selected image (0 is the base image, otherwise overlay index + 1) to the 
	 * gray ramp LUT image and stores the result in the filtered LUT image
	 * @param selectedImageIndex 
	 */
	public void filterLUTImage(int selectedImageIndex) {
		
		LookupOp subsetLUTFilter = null;
		if(selectedImageIndex == 0) {
			subsetLUTFilter = new LookupOp(data.getBaseImage().getScreenImage().getLookupTable(), null);
		} else {
			subsetLUTFilter = new LookupOp(data.getOverlayImages()[selectedImageIndex - 1].getScreenImage().getLookupTable(), null);
		}//end if/else
		subsetLUTFilter.filter(lutImage, lutImageFiltered);
	
	}//end filterLUTImage(int selectedImageIndex)
	
	/**
	 * Updates the layout image with the slice images of the current volume across the specified slice direction, 
	 * viewer mode (time and viewers) state, user's parameter selections, etc.
	 * @param progressBar
	 */
	public void updateImage(ProgressMeter progressBar) {
		
		/** Used to blank the image before writing the image to the buffer when there are less slices to draw than rows and columns **/
		boolean isBlanked = false;
		
		/** Get resolution width for each slice **/
		double imageCellWidth = ((double)imageWidthNum)/((double)numCols);
		
		/** Height of the layout image, including, if used, the slice label rows, text, and color bars **/
		imageHeightNum = (int)( imageCellWidth * numRows);
		labelHeight = (int)(imageCellWidth/8.0);
		footnoteHeight = (int)(imageCellWidth/4.0);
		titleHeight = (int)(imageCellWidth/2.0);
		colorBarHeight = (int)(imageCellWidth/4.0);
		colorBarTextHeight = (int)(imageCellWidth/4.0); /** height of the space reserved for the color bar names **/
		// A label row is reserved under each grid row only when isUsingSliceLabelRow says so.
		// Index labels are drawn inside the cell instead.
		if(isUsingSliceLabelRow()) {
			imageHeightNum += numRows*labelHeight;
		}//end if
		if(isUsingText) {
			imageHeightNum += titleHeight + footnoteHeight;
		}//end if
		if(isUsingColorBars) {
			imageHeightNum += colorBarHeight;
			if(isUsingText) {
				imageHeightNum += colorBarTextHeight;
			}//end if
		}//end if
		
		// A new TYPE_INT_RGB image starts with every pixel zero, which is black. That is why
		// filling is only needed for other background colors.
		layoutImage = new BufferedImage(imageWidthNum, imageHeightNum, BufferedImage.TYPE_INT_RGB); 
		
		// updateLUTImages reads colorBarHeight, so it must come after the heights above are set.
		updateLUTImages();
		initializeLUTImage();
		
		// The edge margin is 1.5% of the width with a floor of 12: 1600 gives 24 and 600 gives 12.
		edgeOffset = (int)(layoutImage.getWidth() * 0.015);
		if(edgeOffset < EDGE_OFFSET_MINIMUM) {
			edgeOffset = EDGE_OFFSET_MINIMUM;
		}//end if
		
		if(!backgroundColor.equals(Color.BLACK)) {
			blankImage(layoutImage, backgroundColor);
		}//end if
		
		imageGraphics = (Graphics2D) layoutImage.getGraphics();
		imageGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		/** Make the slice labels and index font... **/
		Font textFont = makeTextFont(imageGraphics, sliceLabel + formatter.format((sliceOffset-numSlices/2)*sliceMultiplier));
		if(textFont == null) { /** if make font failed **/
			textFont = FONT_VERY_SMALL_BOLD; /** should never be reached **/
		}//end if
		
		if(isUsingText) {
			/** Write title **/
			if(title.getText() != null && title.getText().length() > 0 ) {
				Font titleFont = makeTitleFont(imageGraphics, title.getText());
				if(titleFont == null) {
					titleFont = FONT_BOLD;
				}//end if
				// The title is capped at twice the slice label size.
				if(titleFont.getSize() > (textFont.getSize()*2)) {
					titleFont = new Font(titleFontFamily, titleFontType, textFont.getSize()*2);
				}//end if
				findTitleTextLocation(imageGraphics, title.getText(), titleFont);
				imageGraphics.setFont(titleFont);
				imageGraphics.setColor(titleColor);
				imageGraphics.drawString(title.getText(), titleDrawLocX, titleDrawLocY);
			}//end if
			
			/** Write footnote **/
			boolean drawnFootnote = false;
			if(description.getText() != null && description.getText().length() > 0) {
				drawnFootnote = true;
				Font footnoteFont = makeFootnoteFont(imageGraphics, description.getText());
				// The footnote is never larger than the slice label font.
				if(footnoteFont == null || footnoteFont.getSize() > textFont.getSize() ) {
					footnoteFont = textFont;
				}//end if
				findFootnoteLocation(imageGraphics, description.getText(), footnoteFont);
				imageGraphics.setFont(footnoteFont);
				imageGraphics.setColor(footnoteColor);
				imageGraphics.drawString(description.getText(), footnoteDrawLocX, footnoteDrawLocY);
			}//end if			

			/** Write the image's orientation (i.e. left, right, anterior, etc) using textFont 
			 *  When a footnote is drawn, the orientation labels use the footnote's Y location **/
			Font orientationFont = textFont; 
			boolean isAnt = controller.getMainSliceDirection() == 2;
			boolean isReverseNeurDir = controller.isRadiologicalMode(); // radiological mode swaps left and right
			String orientLabelL = "";
			String orientLabelR = "";
			if(isAnt) {
				orientLabelL = "A";
				orientLabelR = "P";
			} else { /** axial or coronal **/
				if(isReverseNeurDir) {
					orientLabelL = "R";
					orientLabelR = "L";
				} else {
					orientLabelL = "L";
					orientLabelR = "R";
				}	
			}//end if/else
			imageGraphics.setFont(orientationFont);
			imageGraphics.setColor(orientationColor);
			findOrientationLabelLocation(imageGraphics, orientLabelL, orientationFont);
			// When a footnote is drawn, the orientation letters share its baseline so all three
			// sit on one line.
			imageGraphics.drawString(orientLabelL, orientationDrawLocX_L, ((drawnFootnote)? footnoteDrawLocY : orientationDrawLocY) );
			findOrientationLabelLocation(imageGraphics, orientLabelR, orientationFont);
			imageGraphics.drawString(orientLabelR, orientationDrawLocX_R, ((drawnFootnote)? footnoteDrawLocY : orientationDrawLocY) );
		}//end if
	
		imageGraphics.setFont(textFont);
		
		int slicePosition = 0;
		
		/** Remember controller's current timepoint for the reset after the slices are drawn **/
		int sliceInitPosition = controller.getCurrentTimepoint();
		
		/** Gets all of the viewers if needed for operations in the following for loop **/
		ViewerController[] allViewers = controller.getAllViewerControllers(true);
		
		/** Create slice images and draw them into the appropriate places **/
		for(int i = 0; i < numRows; i++){
			for(int j = 0; j < numCols; j++){
				
				/** Get the image slice if it is not outside the map of the layer **/
				int sliceDirectionPosition = (i*numCols+j)*(skipNum + 1) + startSlice;
				// Out-of-range cells reuse sliceImage. It is blanked only on the first such cell,
				// and every later cell draws the same black image.
				if(sliceDirectionPosition < numSlices){
					if(acrossTimeButton.isSelected()){
						// Time mode moves the controller itself to each timepoint. The timepoint
						// saved before the loop is set back once all cells are drawn.
						controller.setCurrentTimepoint(sliceDirectionPosition);
						sliceImage = controller.getMainImage(sliceImage, controller.getMainSlicePosition());
					} else if(acrossViewersButton.isSelected()){
						blankImage(sliceImage); /** Used to prevent images that are not the same size from interfacing and messing up in the sample layout **/
						// In viewers mode numSlices is the viewer count (see updateNumSlices), so
						// an in-range position is also a valid index into allViewers.
						sliceImage = allViewers[sliceDirectionPosition].getMainImage(sliceImage, allViewers[sliceDirectionPosition].getMainSlicePosition());
					} else {
						sliceImage = controller.getMainImage(sliceImage, sliceDirectionPosition);
					}//end if/else					
				} else if(!isBlanked) {
					/** Blank if outside the slice data of the image (i.e. not draw) and still needs to be blanked for first time entered this case **/
					blankImage(sliceImage);
					isBlanked = true; /** indicate image blanked and never needs to be again in this loop **/
				}//end if/else
				
				// This is drawn for out-of-range cells as well, which then show the blanked image.
				updateSliceTransform(j, i, sliceImage);
				imageGraphics.drawImage(sliceImage, sliceTransform, null);

				/** Update the font for user-entered slice text or viewer names **/
				if(showSlicesType == SHOW_SLICES_OTHER) {
					textFont = findTextFont(imageGraphics, sliceStrings);
				} else if(acrossViewersButton.isSelected()){
					String[] viewerList = new String[allViewers.length];
					for(int k = 0; k < allViewers.length; k++){
						viewerList[k] = allViewers[k].getLoadedFile().getName();
					}//end for
					textFont = findTextFont(imageGraphics, viewerList);
				}//end if/else
				
				/** Draw slice text **/
				if(isUsingSliceLabels) {
					imageGraphics.setFont(textFont);
					
					/** Get the text to be drawn in the label and then draw the label **/
					if(showSlicesType == SHOW_SLICES_OTHER) {
						String tempText = "";
						int sliceStringsIndex = i*numCols+j;
						if(sliceStringsIndex < sliceStrings.length) {
							tempText = sliceStrings[sliceStringsIndex];
						}//end if
						updateSliceNumberLocation(j, i, sliceImage, imageGraphics, tempText, textFont);
						imageGraphics.setColor(labelColor);
						imageGraphics.drawString(tempText, sliceNumberDrawLocX, sliceNumberDrawLocY);
					} else if(showSlicesType == SHOW_SLICES_ALL || 
					   (showSlicesType == SHOW_SLICES_STANDARD && (((!isReverse && j == 0) || (isReverse && j == (numCols-1))) || 
					   (showSlicesType == SHOW_SLICES_STANDARD && coordinateType > 0 && ((sliceOffset-sliceDirectionPosition)*sliceMultiplier) == 0)) ) ||
					    showSlicesType == SHOW_SLICES_OTHER){
						// This is reached for SHOW_SLICES_ALL. For SHOW_SLICES_STANDARD it is
						// reached only in the leftmost drawn column, which is column numCols-1
						// when reversed because reversing mirrors the cells. With non-index
						// coordinates it is also reached at the slice whose coordinate is exactly
						// zero.
						String tempText = "";
						if(acrossTimeButton.isSelected()) {
							tempText = formatter.format((sliceOffset-sliceDirectionPosition)*sliceMultiplier) + sliceLabel;
						} else if(acrossViewersButton.isSelected()) {
							if(sliceDirectionPosition < allViewers.length) {
								tempText = allViewers[sliceDirectionPosition].getLoadedFile().getName();
								if(tempText.indexOf(".") != -1) {
									tempText = tempText.substring(0, tempText.lastIndexOf("."));
								}//end if
							} else {
								tempText = "";
							}//end if/else
						} else {
							tempText = sliceLabel + formatter.format((sliceOffset-sliceDirectionPosition)*sliceMultiplier);
						}//end if/else
						updateSliceNumberLocation(j, i, sliceImage, imageGraphics, tempText, textFont);
						imageGraphics.setColor(labelColor);
						imageGraphics.drawString(tempText, sliceNumberDrawLocX, sliceNumberDrawLocY);
					}//end if
				}//end if
				
				progressBar.setValue(slicePosition++);
				
			}//end for
		}//end for
		
		/** Set the controller to initial position state before this method was called **/
		controller.setCurrentTimepoint(sliceInitPosition);
		
		/** Draw the color bars and their text on the layout image **/
		if(isUsingColorBars) {
			
			/** Count the visible overlays among the first three, which have name and stat slots; each gets a color bar **/
			int colorBarCount = 0;
			// This local hides the mangoOverlays field, which actionPerformed uses to hold the
			// overlay list seen at the previous Update.
			MangoImage[] mangoOverlays = data.getOverlayImages();
			if(mangoOverlays != null) {
				for(int k = 0; k < mangoOverlays.length && k < 3; k++) {
					if(!mangoOverlays[k].getScreenImage().isHidden()) {
						colorBarCount++;
					}//end if	
				}//end for
			}//end if
			if(colorBarCount > 3) {
				colorBarCount = 3;
			}//end if
			/** Without a visible overlay, the base image's names are sized **/
			int numSizedNames = (colorBarCount > 0)? colorBarCount : 1;
			
			/** Determine the smallest font needed for the names and the stats so that all of them look the same **/
			Font sizerFont = makeColorBarLevelsFont(imageGraphics, "123");
			// Despite the names, minFont and maxFont both keep the smallest fitting size: one
			// across all overlay names, the other across all stat names. This way every bar's name
			// matches the others, and so does every stat. Null or empty slots are skipped.
			Font minFont = null;
			Font maxFont = null;
			for(int k = 0; k < numSizedNames; k++) {
				Font tempFont = null;
				if(overlayNames[k] != null && overlayNames[k].length() > 0) {
					tempFont = makeColorBarFont(imageGraphics, overlayNames[k]);
				}//end if
				if(tempFont != null) {
					if(minFont == null || tempFont.getSize() < minFont.getSize()) {
						minFont = tempFont;
					}//end if
				}//end if
			}//end for
			if(minFont == null) {
				minFont = textFont;
			}//end if
			for(int k = 0; k < numSizedNames; k++) {
				Font tempFont = null;
				if(statNames[k] != null && statNames[k].length() > 0) {
					tempFont = makeColorBarStatFont(imageGraphics, statNames[k]);
				}//end if
				if(tempFont != null) {
					if(maxFont == null || tempFont.getSize() < maxFont.getSize()) {
						maxFont = tempFont;
					}//end if
				}//end if
			}//end for
			if(maxFont == null) {
				maxFont = textFont;
			}//end if

			/** Draw LUT color bars and their text (if added); without visible overlays, the base image's color bar is drawn **/
			if(colorBarCount == 0) {
				updateColorBarImageTransform(0, 1);
				filterLUTImage(0);
				imageGraphics.drawImage(lutImageFiltered, colorBarImageTransform, null);
				if(isUsingText) {
					imageGraphics.setColor(colorBarTextColor);
					imageGraphics.setFont(minFont);
					findColorBarTextLocation(imageGraphics, overlayNames[0], minFont, 0, 1);
					imageGraphics.drawString(overlayNames[0], colorBarTextDrawLocX, colorBarTextDrawLocY);
					imageGraphics.setFont(sizerFont);
					findColorBarMinTextLocation(imageGraphics, formatter.format(data.getBaseImage().getScreenImage().getScreenMin()), sizerFont, 0, 1);
					imageGraphics.drawString(formatter.format(data.getBaseImage().getScreenImage().getScreenMin()), colorBarMinTextDrawLocX, colorBarMinTextDrawLocY);
					findColorBarMaxTextLocation(imageGraphics, formatter.format(data.getBaseImage().getScreenImage().getScreenMax()), sizerFont, 0, 1);
					imageGraphics.drawString(formatter.format(data.getBaseImage().getScreenImage().getScreenMax()), colorBarMaxTextDrawLocX, colorBarMaxTextDrawLocY);
					imageGraphics.setFont(maxFont);
					// The stat text is drawn in black over the bar itself, not in
					// colorBarTextColor.
					imageGraphics.setColor(Color.BLACK);
					findColorBarStatTextLocation(imageGraphics, statNames[0], maxFont, 0, 1);
					imageGraphics.drawString(statNames[0], colorBarStatsTextDrawLocX, colorBarStatsTextDrawLocY);
				}//end if
			} else {
				int index = 0;
				// k walks the overlays and their name and stat slots. index counts only the bars
				// actually drawn and sets each bar's position.
				for(int k = 0; k < mangoOverlays.length && index < colorBarCount; k++) {
					if(!mangoOverlays[k].getScreenImage().isHidden()) {
						updateColorBarImageTransform(index, colorBarCount);
						filterLUTImage(k+1);
						imageGraphics.drawImage(lutImageFiltered, colorBarImageTransform, null);
						if(isUsingText) {
							imageGraphics.setColor(colorBarTextColor);
							imageGraphics.setFont(minFont);
							findColorBarTextLocation(imageGraphics, overlayNames[k], minFont, index, colorBarCount);
							imageGraphics.drawString(overlayNames[k], colorBarTextDrawLocX, colorBarTextDrawLocY);
							imageGraphics.setFont(sizerFont);
							findColorBarMinTextLocation(imageGraphics, formatter.format(data.getOverlayImages()[k].getScreenImage().getScreenMin()), sizerFont, index, colorBarCount);
							imageGraphics.drawString(formatter.format(data.getOverlayImages()[k].getScreenImage().getScreenMin()), colorBarMinTextDrawLocX, colorBarMinTextDrawLocY);
							findColorBarMaxTextLocation(imageGraphics, formatter.format(data.getOverlayImages()[k].getScreenImage().getScreenMax()), sizerFont, index, colorBarCount);
							imageGraphics.drawString(formatter.format(data.getOverlayImages()[k].getScreenImage().getScreenMax()), colorBarMaxTextDrawLocX, colorBarMaxTextDrawLocY);
							imageGraphics.setFont(maxFont);
							imageGraphics.setColor(Color.BLACK);
							findColorBarStatTextLocation(imageGraphics, statNames[k], maxFont, index, colorBarCount);
							imageGraphics.drawString(statNames[k], colorBarStatsTextDrawLocX, colorBarStatsTextDrawLocY);
						}//end if
						index++;
					}//end if
				}//end for
			}//end if else

		}//end if
		
		controller.updateViewer();
		
	}//end updateImage(ProgressMeter progressBar)
	
	/**
	 * Fill the LUT image with a horizontal grayscale ramp
	 */
	public void initializeLUTImage() {
		
		// This cast needs an int-packed raster, which the TYPE_INT_ARGB images made in
		// updateLUTImages provide.
		int pixData[] = ( (DataBufferInt) lutImage.getRaster().getDataBuffer() ).getData();
		int width = lutImage.getWidth();
		int height = lutImage.getHeight();
		double interval = 255.0/width;

		int k = 0;
		int c = 0;
		for(int j = 0; j < height; j++) {
			for(int i = 0; i < width; i++) {
				// The gray level rises left to right. For width 228 the step is 1.118, so column 0
				// gives 0 and column 227 gives 254.
				c = (int)(interval*i + 0.5);
				// The same level goes into all four bytes, so the ramp is gray with alpha equal to
				// the level. The image's lookup table is later applied to this ramp by
				// filterLUTImage.
				k = c | c<<8 | c<<16 | c<<24;
				pixData[j*width + i] = k;
			}//end for
		}//end for

	}//end initializeLUTImage()
	
	/**
	 * Fill the specified buffered image's raster with all black pixels
	 * @param image
	 */
	public void blankImage(BufferedImage image) {		
		// Only int-packed images are accepted. The cast fails for any other raster. Pixels are set
		// to opaque black.
		int pixData[] = ( (DataBufferInt) image.getRaster().getDataBuffer() ).getData();
		for(int i = 0; i < pixData.length; i++) {
			pixData[i] = (255 << 24) | (0 << 16) | (0 << 8) | 0;
		}//end for
	}//end blankImage(BufferedImage image)
	
	/**
	 * Fill the specified buffered image's raster with the color specified
	 * @param image
	 * @param color
	 */
	public void blankImage(BufferedImage image, Color color) {
		int pixData[] = ( (DataBufferInt) image.getRaster().getDataBuffer() ).getData();
		// Alpha is always forced to 255, so the fill is opaque whatever the color's own alpha.
		int colorData = (255 << 24) | (color.getRed() << 16) | (color.getGreen() << 8) | color.getBlue();
		for(int i = 0; i < pixData.length; i++) {
			pixData[i] = colorData;
		}//end for
	}//end blankImage(BufferedImage image, Color color)
	
	/**
	 * Makes the text font from the longest string of the specified text array so that it fits inside 
	 * the cells of the layout image
	 * @param graphics
	 * @param text
	 * @return
	 */
	public Font findTextFont(Graphics2D graphics, String[] text) {
		// The longest entry is picked by character count, not rendered width. The array must hold
		// at least one entry.
		String textString = text[0];
		for(int i = 1; i < text.length; i++) {
			if(text[i].length() > textString.length()) {
				textString = text[i];
			}//end if
		}//end for
		if(textString.length() == 0) {
			textString = "x"; /** used to ensure the text font size is not enlarged too much when trying to find biggest size that fits **/
		}//end if
		return makeTextFont(graphics, textString);
	}//end findTextFont(Graphics2D graphics, String[] text)
	
	/**
	 * Use the specified string to make the biggest font so that a sample of it, as large as that font, just fits within the 
	 * constraints of a cell in the grid layout
	 * @param graphics
	 * @param sizerString
	 * @return Font the graphics object is set to
	 */
	public Font makeTextFont(Graphics2D graphics, String sizerString) {
		int textFontSize = 999; /** used when no tried size reaches the extents **/
		double rowHeight = (((double)layoutImage.getWidth())/((double)numCols));
		double maxHeightExtent = (rowHeight/12);
		double maxWidthExtent = (((double)layoutImage.getWidth())/((double)numCols));
		Font sampleFont = null;
		TextLayout textLayout = null;
		// Sizes are tried from 8 upward, and the method returns one below the first size whose
		// bounds reach either limit. If size 8 already reaches a limit the result is 7; if no size
		// does, it is 999.
		for(int i = 8; i < 1000; i++){
			sampleFont = new Font(FONT_TYPE, Font.BOLD, i);
			textLayout = new TextLayout(sizerString, sampleFont, graphics.getFontRenderContext());
			// Here maxY holds the bounds width and width holds the height. The height limit is a
			// twelfth of the cell, so a 200 px cell allows about 16.7 px.
			int maxY = (int) textLayout.getBounds().getWidth();
			int width = (int) textLayout.getBounds().getHeight();
			if(width >= maxHeightExtent || maxY >= maxWidthExtent){
				textFontSize = (i-1);
				break;
			}//end if
		}//end for
		return new Font(FONT_TYPE, Font.BOLD, textFontSize);
	}//end makeTextFont(Graphics2D graphics, String sizerString)
	
	/**
	 * Use the specified string to make the biggest font so that a sample of it, as large as that font, just fits within the 
	 * space of a color bar name
	 * @param graphics
	 * @param sizerString
	 * @return
	 */
	public Font makeColorBarFont(Graphics2D graphics, String sizerString) {
		int textFontSize = 999; /** used when no tried size reaches the extents **/
		double maxHeightExtent = (((double)layoutImage.getWidth())/((double)numCols)/6);
		// Integer division applies here: 1600/7 = 228, times 2 gives a width limit of 456 px.
		double maxWidthExtent = imageWidthNum/COLOR_BAR_WIDTH_DIVISOR*(COLOR_BAR_WIDTH_DIVISOR-5); 
		Font sampleFont = null;
		TextLayout textLayout = null;
		for(int i = 4; i < 1000; i++){
			sampleFont = new Font(FONT_TYPE, Font.BOLD, i);
			textLayout = new TextLayout(sizerString, sampleFont, graphics.getFontRenderContext());
			int maxY = (int) textLayout.getBounds().getWidth();
			int width = (int) textLayout.getBounds().getHeight();
			if(width >= maxHeightExtent || maxY >= maxWidthExtent) {
				textFontSize = (i-1);
				break;
			}//end if
		}//end for
		return new Font(FONT_TYPE, Font.BOLD, textFontSize);
	}//end makeColorBarFont(Graphics2D graphics, String sizerString)
	
	/**
	 * Use the specified string to make the biggest font so that a sample of it, as large as that font, just fits within the 
	 * space of the color bar min and max levels
	 * @param graphics
	 * @param sizerString
	 * @return
	 */
	public Font makeColorBarLevelsFont(Graphics2D graphics, String sizerString) {
		int textFontSize = 999; /** used when no tried size reaches the extents **/
		double maxHeightExtent = (colorBarHeight/((double)COLOR_BAR_HEIGHT_DIVISOR)); /** text displayed at one half the color bar's height **/ 
		double maxWidthExtent = layoutImage.getWidth()/((double)COLOR_BAR_WIDTH_DIVISOR); /** text fits within the width of one color bar **/ 
		Font sampleFont = null;
		TextLayout textLayout = null;
		for(int i = 4; i < 1000; i++){
			sampleFont = new Font(FONT_TYPE, Font.BOLD, i);
			textLayout = new TextLayout(sizerString, sampleFont, graphics.getFontRenderContext());
			int maxY = (int) textLayout.getBounds().getWidth();
			int width = (int) textLayout.getBounds().getHeight();
			if(width >= maxHeightExtent || maxY >= maxWidthExtent) {
				textFontSize = (i-1);
				break;
			}//end if
		}//end for
		return new Font(FONT_TYPE, Font.BOLD, textFontSize);
	}//end makeColorBarLevelsFont(Graphics2D graphics, String sizerString)
	
	/**
	 * Use the specified string to make the biggest font so that a sample of it, as large as that font, just fits within the 
	 * space of the stat text drawn on a color bar
	 * @param graphics
	 * @param sizerString
	 * @return
	 */
	public Font makeColorBarStatFont(Graphics2D graphics, String sizerString) {
		int textFontSize = 999; /** used when no tried size reaches the extents **/
		// The stat may use three quarters of the bar's height: a 50 px band gives a 25 px bar and
		// an 18.75 px limit.
		double maxHeightExtent = (colorBarHeight/((double)COLOR_BAR_HEIGHT_DIVISOR))*0.75;
		double maxWidthExtent = layoutImage.getWidth()/((double)COLOR_BAR_WIDTH_DIVISOR);
		Font sampleFont = null;
		TextLayout textLayout = null;
		for(int i = 4; i < 1000; i++){
			sampleFont = new Font(FONT_TYPE, Font.BOLD, i);
			textLayout = new TextLayout(sizerString, sampleFont, graphics.getFontRenderContext());
			int width = (int) textLayout.getBounds().getWidth();
			int maxY = (int) textLayout.getBounds().getHeight();
			if(maxY >= maxHeightExtent || width >= maxWidthExtent) {
				textFontSize = (i-1);
				break;
			}//end if
		}//end for
		return new Font(FONT_TYPE, Font.BOLD, textFontSize);
	}//end makeColorBarStatFont(Graphics2D graphics, String sizerString)
	
	/**
	 * Use the specified string to make the biggest font so that a sample of it, as large as that font, just fits within the 
	 * space of the title
	 * @param graphics
	 * @param sizerString
	 * @return
	 */
	public Font makeTitleFont(Graphics2D graphics, String sizerString) {
		int textFontSize = 999; /** used when no tried size reaches the extents **/
		double maxHeightExtent = (((double)layoutImage.getWidth())/((double)numCols)/4);
		// The 4*edgeOffset matches the 2*edgeOffset margin that findTitleTextLocation leaves on
		// each side.
		double maxWidthExtent = layoutImage.getWidth()-4*edgeOffset;  
		Font sampleFont = null;
		TextLayout textLayout = null;
		for(int i = 8; i < 1000; i++){
			sampleFont = new Font(titleFontFamily, titleFontType, i);
			textLayout = new TextLayout(sizerString, sampleFont, graphics.getFontRenderContext());
			int maxY = (int) textLayout.getBounds().getWidth();
			int width = (int) textLayout.getBounds().getHeight();
			if(width >= maxHeightExtent || maxY >= maxWidthExtent) {
				textFontSize = (i-1);
				break;
			}//end if
		}//end for
		return new Font(titleFontFamily, titleFontType, textFontSize);
	}//end makeTitleFont(Graphics2D graphics, String sizerString)
	
	/**
	 * Use the specified string to make the biggest font so that a sample of it, as large as that font, just fits within the 
	 * space of the footnote
	 * @param graphics
	 * @param sizerString
	 * @return
	 */
	public Font makeFootnoteFont(Graphics2D graphics, String sizerString) {
		int textFontSize = 999; /** used when no tried size reaches the extents **/
		double maxHeightExtent = (((double)layoutImage.getWidth())/((double)numCols)/8);
		// The 12*edgeOffset matches the 6*edgeOffset margin that findFootnoteLocation leaves on
		// each side.
		double maxWidthExtent = layoutImage.getWidth()-12*edgeOffset;
		Font sampleFont = null;
		TextLayout textLayout = null;
		for(int i = 4; i < 1000; i++){
			sampleFont = new Font(footnoteFontFamily, footnoteFontType, i);
			textLayout = new TextLayout(sizerString, sampleFont, graphics.getFontRenderContext());
			int maxY = (int) textLayout.getBounds().getWidth();
			int width = (int) textLayout.getBounds().getHeight();
			if(width >= maxHeightExtent || maxY >= maxWidthExtent){
				textFontSize = (i-1);
				break;
			}//end if
		}//end for
		return new Font(footnoteFontFamily, footnoteFontType, textFontSize);
	}//end makeFootnoteFont(Graphics2D graphics, String sizerString)
	
	/**
	 * Update the position of the slice number text on the layout image
	 * @param directionColumn
	 * @param directionRow
	 * @param image
	 * @param graphics
	 * @param text
	 * @param font
	 */
	public void updateSliceNumberLocation(int directionColumn, int directionRow, BufferedImage image, Graphics2D graphics, String text, Font font) {
		if(text == null || text.length() == 0) {
			text = " ";
		}//end if
		
		/** Accounts for reverse slice modifications of where the slices are actually rendered **/ 
		if(isReverse){
			directionColumn = numCols-1 - directionColumn;
			directionRow = numRows -1 - directionRow;
		}//end if
		
		if(acrossViewersButton.isSelected() || markupPanel.isOtherSliceText()){ /** for viewer names and user-entered slice text **/
			double rowHeight = (((double)layoutImage.getWidth())/((double)numCols));
			boolean aboveFootnote = false;
			if(addText.isSelected()) {
				aboveFootnote = true;
			}//end if
			/** Position on the layout image **/
			String tempString = SPECIAL_MAX_Y_EXTENT_STRING;
			TextLayout textLayout = new TextLayout(text, font, graphics.getFontRenderContext());
	        int width = (int)textLayout.getBounds().getWidth();
			textLayout = new TextLayout(tempString, font, graphics.getFontRenderContext());
			int maxY = (int) textLayout.getBounds().getHeight();
			sliceNumberDrawLocX = (int)(((double)directionColumn) * rowHeight + (rowHeight - width)/2.0);
			// The baseline sits one "gP" height below the top of the label row, so names hang from
			// the top of that row.
			sliceNumberDrawLocY =  (int)((directionRow+1.0) *(rowHeight+labelHeight) - (labelHeight-maxY) + ((aboveFootnote)? rowHeight/2 : 0));
		} else { /** for slice coordinate or index text **/
			double rowHeight = (((double)layoutImage.getWidth())/((double)numCols));
			boolean aboveFootnote = false;
			if(addText.isSelected()) {
				aboveFootnote = true;
			}//end if
			TextLayout textLayout = new TextLayout(text, font, graphics.getFontRenderContext());
	        int width = (int)textLayout.getBounds().getWidth();
			int maxX = (int)textLayout.getBounds().getHeight();
			
			if(isIndexLabel) { 
				// Index labels sit inside the cell's top-left corner, 4 px in, because no label
				// row is reserved for them.
				sliceNumberDrawLocX = (int)(((double)directionColumn) * rowHeight + ((double)EDGE_OFFSET_INDEX_COORDINATE));
				sliceNumberDrawLocY =  (int)(directionRow * rowHeight + maxX + ((aboveFootnote)? rowHeight/2 : 0) + ((double)EDGE_OFFSET_INDEX_COORDINATE));
			} else {
				sliceNumberDrawLocX = (int)(((double)directionColumn) * rowHeight + (rowHeight - width)/2.0);
				// Coordinate labels are centred vertically in the label row. With a 200 px cell, a
				// 25 px row and 15 px text, row 0 gets 225 - 5 = 220, plus 100 when the title band
				// is present.
				sliceNumberDrawLocY =  (int)((directionRow+1.0) *(rowHeight+labelHeight) - (labelHeight-maxX)/2 + ((aboveFootnote)? rowHeight/2 : 0));
			}//end if/else
		}//end if/else
		
	}//end updateSliceNumberLocation(int directionColumn, int directionRow, BufferedImage image, Graphics2D graphics, String text, Font font)
	
	/**
	 * Update the position of the footnote text on the layout image
	 * @param graphics
	 * @param text
	 * @param font
	 */
	public void findFootnoteLocation(Graphics2D graphics, String text, Font font) {
		
		if(text == null || text.length() == 0) {
			text = " ";
		}//end if
		
		TextLayout textLayout = new TextLayout(text, font, graphics.getFontRenderContext());
        int textWidth = (int)textLayout.getBounds().getWidth();
		int textHeight = (int)textLayout.getBounds().getHeight();
		
		if(footnoteJustification == JUSTIFICATION_LEFT) {
			footnoteDrawLocX = edgeOffset*6;
		} else if(footnoteJustification == JUSTIFICATION_CENTER) {
			footnoteDrawLocX = (layoutImage.getWidth() - textWidth)/2;
		} else if(footnoteJustification == JUSTIFICATION_RIGHT) {
			footnoteDrawLocX = layoutImage.getWidth() - textWidth - edgeOffset*6;
		}//end if/else
		
		footnoteDrawLocY =  (layoutImage.getHeight() - (footnoteHeight-textHeight)/2);
		
	}//end findFootnoteLocation(Graphics2D graphics, String text, Font font)
	
	/**
	 * Update the position of the transform of the specified color bar
	 * @param colorBarIndex
	 * @param numColorBars
	 */
	public void updateColorBarImageTransform(int colorBarIndex, int numColorBars) {
		
		// The space left after the bars is split into equal gaps on both sides and between them.
		// For width 1600 and 2 bars of 228, that leaves 1144, so each gap is 381.3 and the bars
		// start at 381.3 and 990.7.
		int sum = layoutImage.getWidth() - layoutImage.getWidth()/COLOR_BAR_WIDTH_DIVISOR*(numColorBars);
		double xLoc = (imageWidthNum/COLOR_BAR_WIDTH_DIVISOR)*colorBarIndex + (sum/(numColorBars+1.0))*(colorBarIndex+1); 
		// In the 1375 px example with text, this gives 1375 - 50 - 50 - 25 = 1250. A 25 px bar
		// then ends at 1275, the top of the name band. Without text, only edgeOffset/2 is left
		// below the bar.
		double yLoc = layoutImage.getHeight() - ((isUsingText)? footnoteHeight : edgeOffset/2.0) - ((isUsingText)? colorBarTextHeight : 0) - (colorBarHeight - colorBarHeight*0.50);

		/** Position the LUT color bar image **/
		colorBarImageTransform.setTransform(1.0, 0.0, 0.0, 1.0, xLoc, yLoc);
		
	}//end updateColorBarImageTransform(int colorBarIndex, int numColorBars)
	
	/**
	 * Update the position of the min text of the specified color bar on the layout image
	 * @param graphics
	 * @param text
	 * @param font
	 * @param colorBarIndex
	 * @param numColorBars
	 */
	public void findColorBarMinTextLocation(Graphics2D graphics, String text, Font font, int colorBarIndex, int numColorBars) {
		if(text == null || text.length() == 0) {
			text = " ";
		}//end if
		TextLayout textLayout = new TextLayout(text, font, graphics.getFontRenderContext());
        int textWidth = (int)textLayout.getBounds().getWidth();
        int sum = layoutImage.getWidth() - layoutImage.getWidth()/COLOR_BAR_WIDTH_DIVISOR*(numColorBars);
		colorBarMinTextDrawLocX =  (int) ( (layoutImage.getWidth()/COLOR_BAR_WIDTH_DIVISOR)*colorBarIndex + (sum/(numColorBars+1.0))*(colorBarIndex+1) - textWidth - edgeOffset/2);
		// footnoteHeight is used here even when text is off, but these locations are only
		// requested with text on, when that band exists. The baseline lands on the bar's bottom
		// edge.
		colorBarMinTextDrawLocY =  (layoutImage.getHeight() - footnoteHeight - ((isUsingText)? colorBarTextHeight : 0) - (int)(colorBarHeight - colorBarHeight*0.50) + colorBarHeight/2);
	}//end findColorBarMinTextLocation(Graphics2D graphics, String text, Font font, int colorBarIndex, int numColorBars) 
	
	/**
	 * Update the position of the max text of the specified color bar on the layout image
	 * @param graphics
	 * @param text
	 * @param font
	 * @param colorBarIndex
	 * @param numColorBars
	 */
	public void findColorBarMaxTextLocation(Graphics2D graphics, String text, Font font, int colorBarIndex, int numColorBars) {
		if(text == null || text.length() == 0) {
			text = " ";
		}//end if
		int sum = layoutImage.getWidth() - layoutImage.getWidth()/COLOR_BAR_WIDTH_DIVISOR*(numColorBars);
		// The max level starts edgeOffset/2 to the right of the bar's right edge. The min level
		// ends the same distance to the left of its left edge.
		colorBarMaxTextDrawLocX =  (int) ( (layoutImage.getWidth()/COLOR_BAR_WIDTH_DIVISOR)*colorBarIndex + (sum/(numColorBars+1.0))*(colorBarIndex+1) + layoutImage.getWidth()/COLOR_BAR_WIDTH_DIVISOR + edgeOffset/2);
		colorBarMaxTextDrawLocY =  (layoutImage.getHeight() - footnoteHeight - ((isUsingText)? colorBarTextHeight : 0) - (int)(colorBarHeight - colorBarHeight*0.50) + colorBarHeight/2);
	}//end findColorBarMaxTextLocation(Graphics2D graphics, String text, Font font, int colorBarIndex, int numColorBars)
	
	/**
	 * Update the position of the stat text of the specified color bar on the layout image
	 * @param graphics
	 * @param text
	 * @param font
	 * @param colorBarIndex
	 * @param numColorBars
	 */
	public void findColorBarStatTextLocation(Graphics2D graphics, String text, Font font, int colorBarIndex, int numColorBars) {
		if(text == null || text.length() == 0) {
			text = " ";
		}//end if
		TextLayout textLayout = new TextLayout(text, font, graphics.getFontRenderContext());
        int width = (int)textLayout.getBounds().getWidth();
		int maxX = (int)textLayout.getBounds().getHeight();
		int sum = layoutImage.getWidth() - layoutImage.getWidth()/COLOR_BAR_WIDTH_DIVISOR*(numColorBars);
		// The stat is centred across the bar's width.
		colorBarStatsTextDrawLocX =  (int) ( (layoutImage.getWidth()/COLOR_BAR_WIDTH_DIVISOR)*colorBarIndex + (sum/(numColorBars+1.0))*(colorBarIndex+1) + (layoutImage.getWidth()/COLOR_BAR_WIDTH_DIVISOR)/2 - width/2);
		colorBarStatsTextDrawLocY =  (int)(Math.round( (layoutImage.getHeight() - footnoteHeight - ((isUsingText)? colorBarTextHeight : 0) - (colorBarHeight - colorBarHeight*0.50) + colorBarHeight/2 - (colorBarHeight/2 - maxX)/2.0) ) );
	}//end findColorBarStatTextLocation(Graphics2D graphics, String text, Font font, int colorBarIndex, int numColorBars)
	
	/**
	 * Update the position of the specified color bar text on the layout image
	 * @param graphics
	 * @param text
	 * @param font
	 * @param colorBarIndex
	 * @param numColorBars
	 */
	public void findColorBarTextLocation(Graphics2D graphics, String text, Font font, int colorBarIndex, int numColorBars) {
		if(text == null || text.length() == 0) {
			text = " ";
		}//end if
		TextLayout textLayout = new TextLayout(text, font, graphics.getFontRenderContext());
        int textWidth = (int) textLayout.getBounds().getWidth();
        textLayout = new TextLayout(text+SPECIAL_MAX_Y_EXTENT_STRING, font, graphics.getFontRenderContext());
		int textHeight = (int) textLayout.getBounds().getHeight();
		int sum = layoutImage.getWidth() - layoutImage.getWidth()/COLOR_BAR_WIDTH_DIVISOR*(numColorBars);
		
		colorBarTextDrawLocX =  (int) ( (layoutImage.getWidth()/COLOR_BAR_WIDTH_DIVISOR)*colorBarIndex + (sum/(numColorBars+1.0))*(colorBarIndex+1) + ((layoutImage.getWidth()/COLOR_BAR_WIDTH_DIVISOR)-textWidth)/2);		
		// The name's baseline falls inside the band reserved below the bars, above the footnote
		// band.
		colorBarTextDrawLocY =  ( layoutImage.getHeight() - (footnoteHeight) - (colorBarTextHeight - textHeight));

	}//end findColorBarTextLocation(Graphics2D graphics, String text, Font font, int colorBarIndex, int numColorBars)
	
	/**
	 * Update the position of the right and left orientation (R/L, etc.) labels on the layout image
	 * @param graphics
	 * @param text
	 * @param font
	 */
	public void findOrientationLabelLocation(Graphics2D graphics, String text, Font font) {
		if(text == null || text.length() == 0) {
			text = " ";
		}//end if
		
		TextLayout textLayout = new TextLayout(text, font, graphics.getFontRenderContext());
        int textWidth = (int)textLayout.getBounds().getWidth();
		int textHeight = (int)textLayout.getBounds().getHeight();
		
		orientationDrawLocX_R = layoutImage.getWidth() - textWidth - edgeOffset;
		orientationDrawLocX_L = edgeOffset;

		// This uses the same formula as the footnote, so the orientation letters line up with a
		// footnote when there is one.
		orientationDrawLocY =  (layoutImage.getHeight() - (footnoteHeight-textHeight)/2);

	}//end findOrientationLabelLocation(Graphics2D graphics, String text, Font font)
	
	/**
	 * Update the position of the title text on the layout image
	 * @param graphics
	 * @param text
	 * @param font
	 */
	public void findTitleTextLocation(Graphics2D graphics, String text, Font font) {
		TextLayout textLayout = new TextLayout(text, font, graphics.getFontRenderContext());
        int textWidth = (int)textLayout.getBounds().getWidth();
		int textHeight = (int)textLayout.getBounds().getHeight();
		
		double rowHeight = ((((double)layoutImage.getWidth())/((double)numCols)))/2;
		
		if(titleJustification == JUSTIFICATION_LEFT) {
			titleDrawLocX = edgeOffset*2;
		} else if(titleJustification == JUSTIFICATION_CENTER) {
			titleDrawLocX = (layoutImage.getWidth() - textWidth)/2;
		} else if(titleJustification == JUSTIFICATION_RIGHT) {
			titleDrawLocX = layoutImage.getWidth() - textWidth - edgeOffset*2;
		}//end if/else
		// The title is centred in the top band, which is half a cell tall and so equal to
		// titleHeight.
		titleDrawLocY =  (int) (textHeight + (rowHeight-textHeight)/2.0);
		
	}//end findTitleTextLocation(Graphics2D graphics, String text, Font font)
	
	/**
	 * Update the position of the specified slice image on the layout image
	 * @param directionColumn
	 * @param directionRow
	 * @param image
	 */
	public void updateSliceTransform(int directionColumn, int directionRow, BufferedImage image) {
		
		double rowHeight = ((((double)layoutImage.getWidth())/((double)numCols)));
		double iScaleFactor = rowHeight/image.getWidth();
		boolean aboveFootnote = false;
		if(addText.isSelected()) {
			aboveFootnote = true;
		}//end if
		
		if(isReverse){
			directionColumn = numCols-1 - directionColumn;
			directionRow = numRows-1 - directionRow;
		}//end if
		
		// Cells are square, one cell width on each side, and the slice is scaled uniformly to that
		// width: a 256 px slice in a 200 px cell scales by 0.78125. The y offset adds any label
		// rows above and the half-cell title band.
		sliceTransform.setTransform( iScaleFactor, 0, 0, iScaleFactor, directionColumn*rowHeight, directionRow*rowHeight+ ((isUsingSliceLabelRow())? directionRow*labelHeight : 0) + ((aboveFootnote)? rowHeight/2 : 0));
		
	}//end updateSliceTransform(int directionColumn, int directionRow, BufferedImage image)
	
	/**
	 * Whether a label row is reserved below each row of slices
	 * @return boolean
	 */
	public boolean isUsingSliceLabelRow() {
		boolean isUsing = true;
		// Labels drawn inside the cell need no row. Viewer names and user-entered text always get
		// one.
		if(!isUsingSliceLabels || (isIndexLabel && !acrossViewersButton.isSelected() && !markupPanel.isOtherSliceText())) {
			isUsing = false;
		}//end if
		return isUsing;
	}//end isUsingSliceLabelRow()
	
	/**
	 * Update the position of the layout preview image based on the dimensions of the generated layout
	 */
	public void updatePreviewTransform() {
		double xReduce = 0.0;
		if(layoutImage.getWidth() > layoutImage.getHeight()) {
			// The longer side is fitted to 175 px and the other is centred. For 1600 x 1375 the
			// scale is 0.109375 and the y offset is 225*0.109375/2, about 12.3.
			xReduce =  PREVIEW_IMAGE_WIDTH_MAX/((double) layoutImage.getWidth());
			double xLoc = PREVIEW_IMAGE_TRANSLATE_X;
			// The height is centred in the 175 px box by the unused part of the scaled width.
			double yLoc = ((layoutImage.getWidth() - layoutImage.getHeight())*xReduce)/2.0;
			previewTransform.setTransform(xReduce, 0.0, 0.0, xReduce, xLoc, yLoc);
		} else {
			xReduce = PREVIEW_IMAGE_HEIGHT_MAX/((double) layoutImage.getHeight());
			double xLoc = PREVIEW_IMAGE_TRANSLATE_X + ((layoutImage.getHeight() - layoutImage.getWidth())*xReduce)/2.0;
			double yLoc = PREVIEW_IMAGE_TRANSLATE_Y;
			previewTransform.setTransform(xReduce, 0.0, 0.0, xReduce, xLoc, yLoc);
		}//end if/else
	}//updatePreviewTransform()
	
	/**
	 * Update the styles (markup) settings used to draw the layout image
	 */
	public void readMarkup() {
		titleColor = markupPanel.getTitleColor();
		footnoteColor = markupPanel.getFootnoteColor();
		labelColor = markupPanel.getSlicesColor();
		orientationColor = markupPanel.getOrientColor();
		backgroundColor = markupPanel.getBackgroundColor();
		colorBarTextColor = markupPanel.getBarsColor();
		titleJustification = markupPanel.getTitleLocation();
		footnoteJustification = markupPanel.getFootnoteLocation();
		int titleFontCode = markupPanel.getTitleFontCode();
		// Font codes follow the FONTS order. For code 7, 7%3 = 1 gives SansSerif and 7/3 = 2 gives
		// BOLD, which is "SansSerif Bold".
		this.titleFontFamily = FONT_FAMILY[titleFontCode%3];
		this.titleFontType = FONT_TYPES[titleFontCode/3];
		int footnoteFontCode = markupPanel.getFootnoteFontCode();
		footnoteFontFamily = FONT_FAMILY[footnoteFontCode%3];
		this.footnoteFontType = FONT_TYPES[footnoteFontCode/3];
		showSlicesType = markupPanel.getShowSlicesType();
	}//end readMarkup()
	
	/**
	 * Update (and set) the number of slices for the selected mode across the specified slice direction
	 * @param sliceDir
	 */
	public void updateNumSlices(int sliceDir) {
		if (acrossTimeButton.isSelected()) {
			numSlices = data.getBaseImage().getImageDimensions().getTimepoints();
		} else if (acrossViewersButton.isSelected()) {
			ViewerController[] allViewers = controller.getAllViewerControllers(true);
			numSlices = allViewers.length;
		} else {
			if(sliceDir == 0) {
				numSlices = data.getBaseImage().getImageDimensions().getZ();
			} else if (sliceDir == 1) {
				numSlices = data.getBaseImage().getImageDimensions().getY();
			} else {
				numSlices = data.getBaseImage().getImageDimensions().getX();
			}
		}	
	}
	
	/**
	 * Update and draw the images of the current volume as slice data with thumbnails into a grid layout
	 */
	public void updateLayout() {
		// The work is queued on the event thread, which starts a separate worker thread so the
		// dialog stays responsive while the layout is drawn.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				/**
				 * The layout is generated in a separate thread
				 */
				Thread thread = new Thread(new Runnable() {
					public void run() {
						synchronized(layoutLock) {
						ProgressMeter progressBar = null; /** declared before the try so the finally block can close it **/
						// While this is true the preview panel draws only its background, so a
						// half-built layoutImage is never shown.
						isWorking = true;
						try {
							readMarkup();
							// readMarkup has to run first because it sets showSlicesType.
							if(showSlicesType == SHOW_SLICES_OTHER) { /** this information changes so has to be called each time **/
								processMarkupSlicesString();
							}//end if
							sliceImage = controller.getMainImage();
							int sliceDir = controller.getMainSliceDirection();
							coordinateType = controller.getCoordinateType(); /** 0 is index coordinates **/
							Coordinate origin = data.getBaseImage().getOrigin();
							// A label is (sliceOffset - position) * sliceMultiplier. Index
							// coordinates use offset 0 and multiplier -1, which gives the position
							// itself. For z with origin 45 and 2 mm slices, slice 30 reads "z =
							// 30".
							if(coordinateType == 0) {
								isIndexLabel = true;
								sliceLabel = "";
								sliceOffset = 0;
								sliceMultiplier = (-1);
							} else {
								isIndexLabel = false;
								if (acrossTimeButton.isSelected()) {
									sliceLabel = " s";
									sliceOffset = 0;
									// Time labels use offset 0 and multiplier -TR, so timepoint 5
									// at a TR of 2 reads "10 s".
									sliceMultiplier = -1*data.getBaseImage().getVoxelDimensions().getTR();
								} else {
									if(sliceDir == 0) {
										sliceLabel = "z = ";
										sliceOffset = origin.zInt;
										sliceMultiplier = data.getBaseImage().getVoxelDimensions().getZSize();
									} else if (sliceDir == 1) {
										sliceLabel = "y = ";
										sliceOffset = origin.yInt;
										sliceMultiplier = data.getBaseImage().getVoxelDimensions().getYSize();
									} else {
										sliceLabel = "x = ";
										sliceOffset = origin.xInt;
										sliceMultiplier = data.getBaseImage().getVoxelDimensions().getXSize();
										// With the multiplier negated, the x label is (position -
										// offset) * xSize and rises with the index, while y and z
										// labels fall as the index rises.
										sliceMultiplier *= -1;
									}//end if/else
								}//end if
							}//end if/else
							
							// numSlices must be current before updateFromTextFields, which checks
							// start and skip against it.
							updateNumSlices(sliceDir);
							progressBar = controller.makeProgressMeter("Making Layout");
							// There is one progress step per grid cell, plus one left for the
							// finish.
							progressBar.start(0, 0, numRows*numCols + 1);
							
							updateFromTextFields();
							
							// Fresh transforms are made before updateImage, which writes into
							// sliceTransform and colorBarImageTransform. The preview panel skips
							// drawing while isWorking is set, so it never reads a transform that
							// is being replaced.
							previewTransform = new AffineTransform();
							sliceTransform = new AffineTransform();
							colorBarImageTransform = new AffineTransform();
							updateImage(progressBar);
							updatePreviewTransform();
							repaint();
							
							if(fullPreviewInitialized){
								updateFullPreview();
								fullPreviewFrame.repaint();
							}//end if
							
							markupPanel.updateSlicesText(getMarkupSlicesString());
							
						} catch(Exception e) {
							System.err.println("updateLayout(): " + e.getMessage());
							e.printStackTrace();
							// The finally block still runs after this return, so viewer painting
							// and navigation are always turned back on.
							return;
						} finally {
							// The meter is pushed to its maximum even when drawing failed.
							if (progressBar != null) {
								progressBar.setValue(progressBar.getMax());
							} 
							controller.setNavigationDisabledState(false);
							controller.setStopPaintingState(false);
							// This runs on the worker thread, so the viewer update is queued on
							// the event thread.
							SwingUtilities.invokeLater(new Runnable() {
					        	public void run() {
					        		controller.updateViewer();       
					        	}//end run()
					        });//end invokeLater
							isWorking = false;
							repaint();
						}//end try/catch/finally
						}//end synchronized
					}//end run()
				});//end anonymous class
				
				controller.updateViewer();
				
				/**
				 * Disable navigation and painting in the viewer while the layout is generated
				 */
				controller.setStopPaintingState(true);
				controller.setNavigationDisabledState(true);
				// Both viewer states are set on the event thread before the worker starts, and the
				// worker's finally block clears them.
				thread.start();
			}//end run()
		});//end invokeLater
		
	}//end updateLayout()
	
	/** 
	 * Update the necessary variables to match their associated fields for drawing the new image
	 */
	public void updateFromTextFields() {
		try {
			// Start and skip must lie in 0..numSlices-1. Anything else, unparsable text included,
			// resets the value to 0. The thrown exception sends range failures down the same reset
			// path as bad numbers.
			startSlice = Integer.parseInt(start.getText());
			if(startSlice < 0 || startSlice > numSlices-1) {
				throw new Exception();
			}//end if
		} catch(Exception e) {
			startSlice = 0;
			start.setText("0");
		}//end try/catch
		try {
			skipNum = Integer.parseInt(skip.getText());
			if(skipNum < 0 || skipNum >= numSlices) {
				throw new Exception();
			}//end if
		} catch(Exception e) {
			skipNum = 0;
			skip.setText("0");
		}//end try/catch
		try {
			int temp1 = Integer.parseInt(rows.getText());
			if(temp1 < 1) {
				throw new Exception();
			}//end if
			// An invalid row or column count keeps the previous value and writes it back into the
			// field.
			numRows = temp1;
		} catch(Exception e) {
			rows.setText(""+numRows);
		}//end try/catch
		try {
			int temp2 = Integer.parseInt(cols.getText());
			if(temp2 < 1) {
				throw new Exception();
			}//end if
			numCols = temp2;
		} catch(Exception e) {
			cols.setText(""+numCols);
		}//end try/catch
		try {
			int temp3 = Integer.parseInt(imageWidth.getText());
			// Widths are accepted from 1 to 11999. An invalid entry keeps the previous width.
			if(temp3 < 1 || temp3 >= MAX_RESOLUTION) {
				throw new Exception();
			}//end if
			imageWidthNum = temp3;
		} catch(Exception e) {
			imageWidth.setText(""+imageWidthNum);
		}//end try/catch
	}//end updateFromTextFields()
	
	/**
	 * Get the layout buffered image that has been drawn into
	 * @return BufferedImage
	 */
	private BufferedImage getImage() {
		return layoutImage;
	}//end getImage()
	
	/**
	 * Update the size of the frame and the layout preview image
	 */
	public void updateFullPreview() {
		updateFullPreview(true);
	}//end updateFullPreview()
	
	/**
	 * Update the scale of the full preview and, if requested, the size of its JFrame
	 * @param doResizeFrame whether or not to resize the frame
	 */
	public void updateFullPreview(boolean doResizeFrame) {
		int panelWidth = fullPreviewPanel.getSize().width;
		int panelHeight = fullPreviewPanel.getSize().height;
		double widthReduce =  (double)panelWidth/(double)getImage().getWidth();
		double heightReduce = (double)panelHeight/(double)getImage().getHeight();
		// The smaller ratio wins, so the whole layout stays inside the panel.
		if(widthReduce < heightReduce){
			scale = widthReduce;
		} else {
			scale = heightReduce;
		}//end if/else
		if(doResizeFrame) { 
			// Resize events pass false here, because resizing the frame would fire
			// componentResized again.
			fullPreviewFrame.setSize((int)(getImage().getWidth()*scale), 18+(int)(getImage().getHeight()*scale));
		}//end if
		fullPreviewTransform.setTransform(scale, 0, 0, scale, 0, 0);
		fullPreviewFrame.setTitle("Full Preview: " + controller.getLoadedFile().getName() + " (" +((int)(scale*100.0))+"%)");
	}//end updateFullPreview(boolean doResizeFrame)

	/**
	 * Bring up the JFrame where the layout is drawn, scaled down to fit the screen if needed
	 */
	public void showFullPreview(){
		// The frame is built only on the first call. Later calls just show it again, and
		// updateLayout refreshes it once it exists.
		if(!fullPreviewInitialized){
			int width = getImage().getWidth();
			Dimension screenBounds = controller.findCurrentDisplaySize();
			Insets screenInsets = controller.findCurrentDisplayInsets();
			int screenWidth = screenBounds.width-(screenInsets.left+screenInsets.right);
			int height = getImage().getHeight();
			int screenHeight = (screenBounds.height-(screenInsets.top+screenInsets.bottom));
			fullPreviewTransform = new AffineTransform(1, 0, 0, 1, 0, 0);
			if(width < screenWidth && height < screenHeight){
				/* Use native resolution */ 
			} else {
				scale = 1.0;
				// The smaller of the two screen-to-layout ratios sets the scale. For 1600 x
				// 1375 on 1440 x 860, the height ratio 860/1375, about 0.63, is below 0.9,
				// so it is used.
				if(((double)screenWidth)/((double)width) < ((double)screenHeight)/((double)height)){
					scale = ((double)screenWidth)/ ((double)width);
				} else {
					scale = ((double)(screenHeight))/ ((double)height);
				}//end if
				fullPreviewTransform.setTransform( /** Scale **/
					scale, 0, 0, scale, 0, 0
				);
				width = (int)(scale*(double) width);
				height = (int)(scale*(double) height);
			}//end if/else
			fullPreviewPanel = new JPanel() {
				private static final long serialVersionUID 					= 1;
				@Override
				public void paintComponent(Graphics graphics){
					super.paintComponent(graphics);
					Graphics2D graphics2D = (Graphics2D) graphics;
					graphics2D.drawImage(getImage(), fullPreviewTransform, null);
				}//end paintComponent(Graphics graphics)
			};//end anonymous class
			fullPreviewPanel.setPreferredSize(new Dimension(width, height));
			fullPreviewFrame = new JFrame();
			fullPreviewFrame.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent event) {
					int keyCode = event.getKeyCode();
					if (keyCode == KeyEvent.VK_ESCAPE) {
						fullPreviewFrame.setVisible(false);
					}//end if 
		            if( ( (event.isMetaDown() && isMac) || (event.isControlDown() && (isWindows || isUnix)) ) && (keyCode == KeyEvent.VK_W) ) {
		            	fullPreviewFrame.setVisible(false);
		            }//end if
				}//end keyPressed(KeyEvent event)
			});//end keyListener
			fullPreviewFrame.addComponentListener(new ComponentAdapter() { /** update the scaling of the image when the frame is resized **/
		        public void componentResized(ComponentEvent event) {
		        	updateFullPreview(false);
		        	fullPreviewFrame.repaint();
		        }//end componentResized(ComponentEvent event)
		    });//end componentListener
			fullPreviewFrame.setTitle("Full Preview ("+((int)(scale*100.0))+"%)");
			fullPreviewFrame.getContentPane().add(fullPreviewPanel, BorderLayout.CENTER);
			// Hiding keeps the frame for reuse. The plugin window's listener disposes of it.
			fullPreviewFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			fullPreviewFrame.pack();
			fullPreviewFrame.setLocation( controller.findCenterRelativeToScreen(fullPreviewFrame.getSize()) );
			fullPreviewFrame.setVisible(true);
			fullPreviewFrame.toFront();
			fullPreviewInitialized = true;
		} else {
			fullPreviewFrame.setVisible(true);
		}//end if/else
	}//end showFullPreview()
	
	/**
	 * Handles all of the events fired for each operation that occurs with the corresponding components
	 * on the Generate Layout controller plugin frame
	 */
	public void actionPerformed(ActionEvent event) {
		
		/** The command returned from the clicked button component **/
		String command = event.getActionCommand();
		
		/** Close away the Layout controller's components **/
		if(command.equals("done")) {
			this.dispose();
			controller.pluginOperationCompleted();	
			
		/** Otherwise show the full preview frame **/	
		} else if(command.equals("preview")) {
			showFullPreview();	
		
		/** Otherwise save the layout image **/			
		} else if(command.equals("save")) {
			String fileDir = controller.getLoadedFile().getParent(); /** show the save file dialog box at the loaded file's location **/ 
			File fullLayoutFileLocation = null;
			String fileName = "";
			if(addText.isSelected()) { /** use title if possible for naming the image when using text mode **/
				String title = this.title.getText();
				if(title != null) {
					title = title.trim();
					if(title.length() > 0) {
						fileName = title;
					} else {
						fileName = DEFAULT_NAME;
					}//end if/else
				} else {
					// Without a usable title, the default name is used.
					fileName = DEFAULT_NAME;
				}//end if/else
			} else {
				fileName = DEFAULT_NAME;
			}//end if/else
			fileName += DEFAULT_EXT;
			fullLayoutFileLocation = new File(fileDir, fileName);
			int fileNumber = 2;
			// Numbered names always use DEFAULT_NAME, never the title, and stop at layout_98.
			while( (fullLayoutFileLocation.exists()) && (fileNumber < 99)){
				fullLayoutFileLocation = new File(fileDir, DEFAULT_NAME + "_" + (fileNumber++) + DEFAULT_EXT);	
			}//end while
			File saveLocation = null;
			// On systems that are neither Mac, Windows nor Unix no chooser opens and nothing is
			// saved.
			if(isMac) {
				saveLocation = FileChooserSave.makeMacintoshSaveFileChooser(this, fileDir, fullLayoutFileLocation.getName());
	    	} else if(isWindows || isUnix) {
	    		saveLocation = FileChooserSave.makeWindowsSaveFileChooser(fileDir, fullLayoutFileLocation.getName());
	    	}//end if/else if
			if(saveLocation != null){
				String name = "";
				String ext = "";
				name = saveLocation.getName();
				fileDir = saveLocation.getParent();
				// bmp, png, jpg and jpeg are kept and mapped to ImageIO format names. Any other
				// extension is replaced with .jpg, and a name without one gets .jpg.
				if(name.lastIndexOf(".") != -1) {
					ext = name.substring(name.lastIndexOf(".")+1).toLowerCase();
					if(ext.equals("bmp")) {
						ext = "bmp";
					} else if(ext.equals("jpeg") || ext.equals("jpg")) {
						ext = "jpeg";
					} else if(ext.equals("png")) {
						ext = "png";
					} else {
						name = name.substring(0, name.lastIndexOf(".")) + ".jpg";
						ext = "jpeg";
					}//end if/else
				} else {
					name += ".jpg";
					ext = "jpeg";
				}//end if/else
				try { 
					ImageIO.write(layoutImage, ext, new File(fileDir, name));
				} catch(Exception e2) {
					JOptionPane.showMessageDialog(this, "Could not save the layout: " + e2.getMessage(), "Save As", JOptionPane.ERROR_MESSAGE);
				}//end try/catch
			}//end if			
	
		/** Otherwise update the layout and draw the layout image to the buffered image to be rendered/displayed by the plugin frame **/	
		} else if(command.equals("update")){
			// The old overlay list is captured before data is refreshed from the controller. The
			// comparison below needs both lists.
			mangoOverlays = data.getOverlayImages();
			data = controller.getMangoData();
			MangoImage[] currentOverlays = data.getOverlayImages();
			// Reverse and slice labels take effect only on Update. Text and color bars are also
			// copied when their boxes are toggled.
			isReverse = reverse.isSelected();
			isUsingText = addText.isSelected();
			isUsingColorBars = addColorBar.isSelected();
			isUsingSliceLabels = addSliceNumbers.isSelected();
			boolean updateNames = false;
			if((mangoOverlays != null)^(currentOverlays != null)) {
				updateNames = true;
			} else if(mangoOverlays != null && currentOverlays != null) {
				if(mangoOverlays.length != currentOverlays.length) {
					updateNames = true;
				} else{
					// Overlays are compared in order by loaded file. Names are rebuilt only when
					// the list changes, so names edited by the user survive an ordinary Update.
					for(int i = 0; i < mangoOverlays.length; i++) {
						if(!mangoOverlays[i].getLoadedFile().equals(currentOverlays[i].getLoadedFile())) {
							updateNames = true;
						}//end if
					}//end for
				}//end if/else
			}//end if/else if
			if(updateNames){
				updateOverlayBox();
				updateOverlayNameBox();
			}//end if
			updateLayout();
				
		/** Otherwise disable/enable items for the check boxes **/			
		} else if(command.equals("color bars")){
			updateEnabledItems();
		} else if(command.equals("text")){
			updateEnabledItems();
		} else if(command.equals("slice labels")){
			updateEnabledItems();

		/** Otherwise set the text in the name text field for the user's overlay selection in the selector box **/			
		} else if(command.equals("overlay selection")) {
			if(!freezeOverlayBoxState){
				updateOverlayNameBox();
			}//end if			
		
		/** Otherwise update the slice labels state using ALL LABELS to disable partial labeling **/			
		} else if(command.equals("across viewers")){
			// Viewer and time modes switch the style panel to labelling every cell. Slice mode
			// goes back to partial labels.
			markupPanel.setAllSliceLabels(true);
		} else if(command.equals("across slices")){
			markupPanel.setPartialSliceLabels(true);
		} else if(command.equals("across time")){
			markupPanel.setAllSliceLabels(true);
		}//end if/else
		
	}//end actionPerformed(ActionEvent event)
		
	/** 
	 * Updates the name and stat text field box based on the overlay name that has been 
	 * selected from by the user from the overlay selector box
	 */
	public void updateOverlayNameBox() {
		int selectedIndex = overlaysBox.getSelectedIndex();
		overlayName.setText(overlayNames[selectedIndex]);
		statName.setText(statNames[selectedIndex]);
	}//end updateOverlayNameBox()
		
	/** 
	 * Finds the pair of factors of the specified number that are closest to each other and returns them as the 
	 * grid dimensions (columns, rows); if no such pair is found or the sides are too disproportionate, a nearly 
	 * square grid is returned instead
	 * @param n total number of slices
	 * @return Dimension columns and rows of the grid
	 */
	public Dimension findInitialDimensions(int n) {
		// This looks for the factor pair closest to square. For 24 the pair 4 x 6 wins, giving 6
		// columns and 4 rows. For 26 only 2 x 13 exists, which is too narrow, so it falls back to
		// 6 columns and 5 rows. The loop stops below n/2.
		int halfN = n/2;
		int shortSide = Integer.MAX_VALUE-1;
		int largeSide = 0;
		for(int i = 2; i < halfN; i++) {
			if(n % i == 0) {
				int rem = n / i;
				int retSmall = i;
				int retLarge = rem;
				if(Math.abs( retSmall - retLarge ) < Math.abs(shortSide - largeSide) ) {
					if(retSmall > retLarge) {
						shortSide = retLarge;
						largeSide = retSmall;
					} else {
						shortSide = retSmall;
						largeSide = retLarge;
					}//end if/else
				}//end if
			}//end if
		}//end for
		
		/** If the two sides of the layout is not too disproportionate, then use the factors; otherwise default to a more square layout **/
		if( ! ( (shortSide == Integer.MAX_VALUE-1) || (largeSide == 0) || (shortSide < (largeSide/2)) ) ){
			// The width is the column count and the height is the row count.
			return new Dimension(largeSide, shortSide);
		} else {
			int fallbackCols = (int) Math.sqrt(n) + 1;
			return new Dimension(fallbackCols, (n + fallbackCols - 1) / fallbackCols);
		}//end if/else
		
	}//end findInitialDimensions(int n)

	/** 
	 * Update the accessibility between the main item checkboxes and the corresponding dependent controller components
	 */
	public void updateEnabledItems() {
		isUsingText = addText.isSelected();
		isUsingColorBars = addColorBar.isSelected();
		title.setEnabled(isUsingText);
		titleLabel.setEnabled(isUsingText);
		description.setEnabled(isUsingText);
		desLabel.setEnabled(isUsingText);
		overlaysLabel.setEnabled(isUsingText && isUsingColorBars);
		overlaysBox.setEnabled(isUsingText && isUsingColorBars);
		overlayName.setEnabled(isUsingText && isUsingColorBars);
		statName.setEnabled(isUsingText && isUsingColorBars);
	}//end updateEnabledItems()
	
	/**
	 * Read the markup slices string text into an array, removing the quotes around each entry
	 */
	public void processMarkupSlicesString() {
		// StringTokenizer skips empty tokens, so two commas in a row make no blank entry. A blank
		// cell needs "" between the commas.
		StringTokenizer st = new StringTokenizer(markupPanel.getSliceText(), ","); /** array elements are separated by "," **/
		sliceStrings = new String[st.countTokens()];
		int index = 0;
		while(st.hasMoreTokens()) {
			String temp = st.nextToken().trim();
			if(temp.length() > 0) {
				if(temp.charAt(0) == '"') { /** remove leading quote **/
					temp = temp.substring(1);
				}//end if
				if(temp.length() > 0 && temp.charAt(temp.length()-1) == '"') { /** remove trailing quote **/
					temp = temp.substring(0, temp.length()-1);
				}//end if
				temp = temp.trim();
			}//end if
			// The array is as long as the entries given. Cells past its end get an empty label in
			// updateImage.
			sliceStrings[index++] = temp;
		}//end while
	}//end processMarkupSlicesString()
	
	/**
	 * Returns the labels of the layout slices as a comma separated list of quoted strings
	 * @return String
	 */
	public String getMarkupSlicesString() {
		String slicesText = "";
		String text = "";	
		try {
			if(sliceLabel == null) {
				return null;
			}//end if
			
			/** Gets all of the viewers for the following operations in the for loop **/
			ViewerController[] allViewers = controller.getAllViewerControllers(true);
			
			for(int i = 0; i < numRows; i++) {
				for(int j = 0; j < numCols; j++) {
					int sliceDirectionPosition = (i*numCols+j)*(skipNum + 1) + startSlice;
					if(acrossTimeButton.isSelected()){
						text = formatter.format((sliceOffset-sliceDirectionPosition)*sliceMultiplier) + sliceLabel;
					} else if(acrossViewersButton.isSelected()){
						if(sliceDirectionPosition < allViewers.length) {
							text = allViewers[sliceDirectionPosition].getLoadedFile().getName();
							if(text.indexOf(".") != -1) {
								text = text.substring(0, text.lastIndexOf("."));
							}//end if
						} else {
							text = "";
						}//end if/else
					} else {
						text = sliceLabel + formatter.format((sliceOffset-sliceDirectionPosition)*sliceMultiplier);
					}//end if/else
					// Each cell becomes a quoted label followed by ", ", for example "z = 30", "z
					// = 28". processMarkupSlicesString reads this form back.
					slicesText += "\"" + text + "\", ";
				}//end for
			}//end for		
			// With no cells this trim throws, and the catch returns null.
			slicesText = slicesText.substring(0, slicesText.length()-2); /** remove the last ", " **/
		} catch(Exception e) {
			slicesText = null;
		}//end try/catch
		return slicesText;
	}//end getMarkupSlicesString

	
	/**
	 * DisplayNumberFormatter formats the specified Double based on the format type to create 
	 * a string representation of the specified Double 
	 */
	class DisplayNumberFormatter {

		private DecimalFormat valueFormat;
		private DecimalFormat scientificNotationFormat;
		private int type;
		public static final int SHORT = 0;
		public static final int LONG = 1;
		
		/**
		 * Default DisplayNumberFormatter instance and type SHORT
		 */
		public DisplayNumberFormatter() {
			this(SHORT, false);
		}//end DisplayNumberFormatter()
		
		/**
		 * DisplayNumberFormatter instance with the specified format type (i.e. short or long)
		 * @param type
		 */
		public DisplayNumberFormatter(int type) {
			this(type, false);
		}//end DisplayNumberFormatter(int type)
		
		/**
		 * DisplayNumberFormatter instance with the specified type and decimal separator (i.e. 1.0 versus 1)
		 * @param type
		 * @param decimalSeparatorAlwaysShown
		 */
		public DisplayNumberFormatter(int type, boolean decimalSeparatorAlwaysShown) {
			super();
			this.type = type;
			if(this.type == LONG) {
				valueFormat = new DecimalFormat("0.#####");
				valueFormat.setDecimalSeparatorAlwaysShown(decimalSeparatorAlwaysShown);
				scientificNotationFormat = new DecimalFormat("0.000E0");
			} else {
				valueFormat = new DecimalFormat("0.###");
				valueFormat.setDecimalSeparatorAlwaysShown(decimalSeparatorAlwaysShown);
				scientificNotationFormat = new DecimalFormat("0.0E0");
			}//end if/else
		}//end DisplayNumberFormatter(int type, boolean decimalSeparatorAlwaysShown)
		
		/**
		 * Formats the Double passed in as a String in scientific notation when it is too big or too 
		 * small and regular notation if it is small enough 
		 * @param value
		 * @return String regular or scientific notation 
		 */
		public String format(double value) {
			String text = "";
			// -0.0 == 0 is true, so negative zero is replaced by positive zero and never prints as
			// "-0".
			if(value == 0) { /** use positive zero always - never negative **/
				value = 0;
			}//end if
			int max = -1;
			String temp = value + "";
			countAlphaNumericNegativeChars(temp);
			
			/** Determine if should format using scientific notation or regular decimal representation **/
			if(type == LONG) {
				max = 7;
				// LONG switches to scientific form above 9999999 or below -999999 and allows seven
				// counted characters.
				if( value > 9999999 ||  value < -999999) {
					text = scientificNotationFormat.format(value);
					if(!(text.indexOf("E") == (text.length() - 2) )) { /** very special case **/
						text = text.substring(0, text.indexOf("E")-1) + text.substring(text.indexOf("E"));
					}//end if
					if(text.indexOf(".E") != -1) { /** very special case **/
						text = text.substring(0, text.indexOf(".")) + text.substring(text.indexOf("E"));
					}//end if
				} else {
					text = valueFormat.format(value);	
					if(countAlphaNumericNegativeChars(text) > max){
						text = text.substring(0, max);
						if(text.charAt(max-1) == '.'){
							text = text.substring(0,max-1);
						}//end if
					}//end if
				}//end if/else
			} else {
				max = 5;
				// SHORT uses scientific form above 99999 or below -9999, so 123456 gives "1.2E5".
				if( value > 99999 ||  value < -9999) {
					text = scientificNotationFormat.format(value);
					// A two-digit exponent drops the fraction to keep the text short: 1.23e10
					// gives "1.2E10", which becomes "1E10".
					if(!(text.indexOf("E") == (text.length() - 2) )) { /** very special case **/
						text = text.substring(0, text.indexOf(".")) + text.substring(text.indexOf("E"));
					}//end if
				} else {
					text = valueFormat.format(value);	
					// The count covers only letters, digits and minus signs, but the cut covers
					// every character. 1234.56 gives "1234.56", cut to "1234." and then to "1234".
					// 123.4567 becomes "123.4".
					if(countAlphaNumericNegativeChars(text) > max){
						text = text.substring(0, max);
						if(text.charAt(max-1) == '.'){
							text = text.substring(0,max-1);
						}//end if
					}//end if
				}//end if/else
			}//end if/else
			return text;
		}//end format(double value)
		
		/**
		 * Returns the number of alpha, numeric, and negative characters in the specified string.
		 * @param s
		 * @return the number of characters
		 */
		private int countAlphaNumericNegativeChars(String s) {
			int count = 0;
			int length = s.length();
			for(int i = 0; i < length; i++){
				char c = s.charAt(i);
				if( Character.isLetterOrDigit(c) || (c == '-') ){
					count++;
				}//end if
			}//end for
			return count;
		}//end countAlphaNumericNegativeChars(String s)

	}//end class DisplayNumberFormatter
	
	
	/**
	 * JTextField which when it becomes the focus owner, its contents are selected
	 */
	class ListeningTextField extends JTextField {
		
		private static final long serialVersionUID 					= 1;
		
		public ListeningTextField(String text) {
			super(text);
			this.setFocusable(true);
			addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent event) {
					// Selecting everything on focus means typing replaces the old value.
					ListeningTextField.this.selectAll();
				}
				public void focusLost(FocusEvent event) {
				}
	        });
		}

		public ListeningTextField(String text, int size) {
			super(text, size);
			this.setFocusable(true);
			addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent event) {
					ListeningTextField.this.selectAll();
				}
				public void focusLost(FocusEvent event) {
				}
	        });
		}

	}//end JTextField class
	
	
	/************************************************************
	 *  Plugin Specifications                                   *
	 ************************************************************/
	
	public String getPluginName() {
		return PLUGIN_NAME;
	}//end getPluginName()
	
	/**
	 * Returns the minimum Mango version supported by this plugin
	 * @return String
	 */
	public String getMinimumVersionSupported() {
		return MIN_MANGO_VERSION;
	}//end getMinimumVersionSupported()
	
	/**
	 * Returns the URL of the plugin's web description
	 * @return URL URL to plugin's web description
	 */
	public URL getPluginURL() {
		try {
			return new URL(PLUGIN_URL);
		} catch (MalformedURLException e) {
			// Returns null if PLUGIN_URL cannot be parsed.
			return null;
		}//end try/catch
	}//end getPluginURL()
	
	/**
	 * Always false; no newer version is reported
	 * @return boolean
	 */
	public boolean hasNewerVersion() {
		return false;
	}//end hasNewerVersion()
	
	/**
	 * Returns this version of the plugin
	 * @return String VERSION
	 */
	public String getVersion() {
		return VERSION;
	}//end getVersion()

}//end GenerateLayout class
