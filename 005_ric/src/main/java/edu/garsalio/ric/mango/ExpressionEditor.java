package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.ImageOperationTreeNode;
import edu.garsalio.ric.volume.Volume;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * This is the JPanel denoting the calculator functionality
 */
public class ExpressionEditor extends JPanel implements ActionListener, PopupMenuListener, KeyListener {
	/** Serialization version */
	private static final long serialVersionUID = 1L;

	/** Number buttons */
	private JButton nums[];
	/** Clear button */
	private JButton clear;
	/** Button for this image */
	private JButton thisImage;
	/** Button for another open image */
	private JButton otherImage;
	/** Button for inserting a decimal. */
	private JButton decimal;
	/** Open parentheses button */
	private JButton parenOpen;
	/** Close parentheses button */
	private JButton parenClose;
	/** Multiply button */
	private JButton multiply;
	/** Divide button */
	private JButton divide;
	/** Add button */
	private JButton add;
	/** Subtract button */
	private JButton subtract;
	/** All of the buttons */
	private JButton allButtons[];
	/** Pops up stats functions */
	private JButton statsFunctions;
	/** Pops up algebraic and trigonometric functions */
	private JButton algebraicFunctions;
	/** Logic functions */
	private JButton logicFunctions;
	/** Other, more miscellaneous functions */
	private JButton miscFunctions;
	/** Button for controlling whether results are displayed on the current image or a new image */
	private JButton outputButton;
	/** Text area for editing the function */
	private JTextArea textArea;
	/** Whether or not to run the function on the entire volume */
	private JRadioButton volumeButton;
	/** Whether to run the function on the current slice only */
	private JRadioButton sliceButton;
	/** Whether or not to apply the function only inside an ROI */
	private JRadioButton insideROIButton;
	/** Whether or not to apply the function only outside an ROI */
	private JRadioButton outsideROIButton;
	/** Whether or not to apply the function to only ROI slices */
	private JCheckBox onlyROISlices;
	/** Whether or not to use the data scaling factors when computing the function */
	private JRadioButton useDataScale;
	/** Whether or not to use a timeseries of images when computing the function */
	private JCheckBox useTimeseries;
	/** Popup for the other open images */
	private JPopupMenu popup;
	/** Popup for the stats functions */
	private JPopupMenu popupStats;
	/** Popup for the algebraic functions */
	private JPopupMenu popupAlgebraic;
	/** Popup menu for the logic functions */
	private JPopupMenu popupLogic;
	/** Popup menu for the miscellaneous functions */
	private JPopupMenu popupMisc;
	/** Popup menu for the dimensionality functions */
	private JPopupMenu popupDimensions;
	/** Popup menu for controlling the output */
	private JPopupMenu popupOutput;
	/** Scrolls the text area */
	private JScrollPane textAreaScroller;
	/** The volume viewer */
	private OrthogonalViewer viewer;
	/** The other open volumes */
	private Volume[] openVolumesList;
	/** Times at which each popup menu was last canceled, used to keep it from reopening right away */
	private long popupTimeCanceled, popupTrigTimeCanceled, popupAlgTimeCanceled, popupLogTimeCanceled,
			popupMiscTimeCanceled, popupDimsTimeCanceled, popupOutputTimeCanceled;
	/** whether or not there's known to be a volume of interest */
	private boolean isVOIMode;
	/** whether or not the volume being applied to has default data scales, used to prevent scaling when this happens */
	private boolean hasDefaultDataScales;
	/** whether or not the image has global data scales; if so the scaling factor checkbox is left unchecked */
	private boolean hasGlobalDataScales;
	/** Whether or not there are any selected ROIs */
	private boolean hasSelectedROIs;
	/** The last operation performed, this facilitates repeating operations */
	private static String lastOperation;
	/** Does the user want to only operate on ROI slices, by default we remember this once selected */
	private static boolean useOnlyROISlices;
	/** Does the user want to operate on all timepoints of a series, by default we remember this once selected */
	private static boolean useAllTimepoints;
	/** Whether the user wants to write the output to a new volume, or overwrite the current volume */
	private static boolean isNewOutput;
	/** whether this ExpressionEditor is working on a volume or LUT */
	private static boolean isLUT;
	/** the dimensions of the expression */
	public static final String DIMENSIONS[] = { "col", "row", "slice", "time" };
	/** Apply to entire volume */
	public static final int VOLUME = 0;
	/** Apply slice by slice */
	public static final int SLICE = 1;
	/** Only apply to an ROI */
	public static final int ROI_INSIDE = 2;
	/** Only apply outside the ROI */
	public static final int ROI_OUTSIDE = 3;

	/**
	 * The last selection for the area to apply the expression
	 */
	private static int lastAreaSelection = 0;

	/**
	 * Constructs a calculator panel
	 */
	public ExpressionEditor() {
		// The no-argument form builds a volume editor, not a LUT editor.
		this(false);
	}

	/**
	 * Creates an expression editor for a volume or lut depending on the isLUT flag
	 * @param isLUT true for LUT or false for volume
	 */
	public ExpressionEditor(boolean isLUT) {
		// isLUT is static, so this sets it for every editor. createComponents reads it when
		// labeling button 20, so it must be set first.
		this.isLUT = isLUT;
		// An unset lastOperation becomes empty before createComponents, so the first editor
		// starts with an empty text area and later ones show the last expression.
		if (lastOperation == null) {
			lastOperation = "";
		}
		// popup and popupStats are built only by makeOtherPopupMenu and makeStatsPopupMenu, not
		// here. They must be called before the "other" or "stats" commands arrive, and
		// makeOtherPopupMenu needs openVolumesList set first.
		createComponents();
		makeDimensionsPopupMenu();
		makeAlgebraicPopupMenu();
		makeLogicPopupMenu();
		makeMiscPopupMenu();
	}

	/**
	 * Initializes all of the JComponents in the calculator
	 */
	public void createComponents() {
		// Only slots 0 to 23 are filled. The null check in the listener loop skips the rest.
		allButtons = new JButton[28];
		allButtons[0] = clear = new JButton("clear");
		clear.setActionCommand("clear");
		allButtons[1] = thisImage = new JButton("");
		allButtons[1].setEnabled(false); //disabled until an actual volume name can be set later on
		allButtons[2] = otherImage = new JButton("");
		allButtons[2].setEnabled(false); //disabled until an actual volume name can be set later on
		nums = new JButton[10];
		for (int ctr = 0; ctr < 10; ctr++) {
			// Number buttons sit in slots 3 to 12. The "self" command makes actionPerformed insert
			// the button's own label.
			allButtons[3 + ctr] = nums[ctr] = new JButton("" + ctr);
			nums[ctr].setActionCommand("self");
		}
		// on Mac the decimal is shown as a Unicode character that looks like a dot
		String decimalString = (PlatformSpecificSafe.isMac) ? "\u2219" : ".";
		allButtons[13] = decimal = new JButton(decimalString);
		decimal.setActionCommand(".");
		allButtons[14] = parenOpen = new JButton("(");
		parenOpen.setActionCommand("self");
		allButtons[15] = parenClose = new JButton(")");
		parenOpen.setActionCommand("self");
		// The label is the multiplication sign, but the command, which is what gets inserted, is
		// "*".
		allButtons[16] = multiply = new JButton("\u00D7");
		multiply.setActionCommand("*");
		// The label is the division sign, but the inserted command is "/".
		allButtons[17] = divide = new JButton("\u00F7");
		divide.setActionCommand("/");
		allButtons[18] = add = new JButton("+");
		add.setActionCommand("+");
		allButtons[19] = subtract = new JButton("-");
		subtract.setActionCommand("-");
		// Buttons without setActionCommand report their label as the command. So the labels
		// "math", "bool", "misc" and "dims" are what route clicks to the matching popup branches
		// in actionPerformed.
		if (isLUT) {
			allButtons[20] = statsFunctions = new JButton("value");
		}
		else {
			allButtons[20] = statsFunctions = new JButton("dims");

		}
		allButtons[21] = algebraicFunctions = new JButton("math");
		allButtons[22] = logicFunctions = new JButton("bool");
		allButtons[23] = miscFunctions = new JButton("misc");
		// Set up the button panel in the calculator
		JPanel buttonPanelBottom = new JPanel(new GridLayout(2, 4));
		buttonPanelBottom.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		buttonPanelBottom.setBackground(Color.LIGHT_GRAY);
		// GridLayout ignores the Integer constraint. Only the third argument, an insertion index,
		// counts, and each insert pushes the later buttons right. After these eight calls the
		// first row reads multiply, divide, add, subtract and the second reads math, bool, dims or
		// value, misc.
		buttonPanelBottom.add(algebraicFunctions, Integer.valueOf(0), 0);
		buttonPanelBottom.add(logicFunctions, Integer.valueOf(0), 1);
		buttonPanelBottom.add(statsFunctions, Integer.valueOf(0), 2);
		buttonPanelBottom.add(miscFunctions, Integer.valueOf(0), 3);
		buttonPanelBottom.add(multiply, Integer.valueOf(1), 0);
		buttonPanelBottom.add(divide, Integer.valueOf(1), 1);
		buttonPanelBottom.add(add, Integer.valueOf(1), 2);
		buttonPanelBottom.add(subtract, Integer.valueOf(1), 3);
		JPanel buttonPanelTop = new JPanel(new GridLayout(4, 4));
		buttonPanelTop.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		buttonPanelTop.setBackground(Color.LIGHT_GRAY);
		// The bottom panel's rule applies here too: the inserts at indexes 0 to 3 build the rows
		// bottom-up. The final grid reads 7 8 9 this / 4 5 6 other / 1 2 3 ( / 0 . clear ).
		// Reordering these calls changes the keypad layout.
		buttonPanelTop.add(nums[0], Integer.valueOf(0), 0);
		buttonPanelTop.add(decimal, Integer.valueOf(0), 1);
		buttonPanelTop.add(clear, Integer.valueOf(0), 2);
		buttonPanelTop.add(parenClose, Integer.valueOf(0), 3);
		buttonPanelTop.add(nums[1], Integer.valueOf(1), 0);
		buttonPanelTop.add(nums[2], Integer.valueOf(1), 1);
		buttonPanelTop.add(nums[3], Integer.valueOf(1), 2);
		buttonPanelTop.add(parenOpen, Integer.valueOf(1), 3);
		buttonPanelTop.add(nums[4], Integer.valueOf(2), 0);
		buttonPanelTop.add(nums[5], Integer.valueOf(2), 1);
		buttonPanelTop.add(nums[6], Integer.valueOf(2), 2);
		buttonPanelTop.add(otherImage, Integer.valueOf(2), 3);
		buttonPanelTop.add(nums[7], Integer.valueOf(3), 0);
		buttonPanelTop.add(nums[8], Integer.valueOf(3), 1);
		buttonPanelTop.add(nums[9], Integer.valueOf(3), 2);
		buttonPanelTop.add(thisImage, Integer.valueOf(3), 3);
		JPanel buttonPanel = new JPanel();
		BoxLayout layoutButtonPanel = new BoxLayout(buttonPanel, BoxLayout.Y_AXIS);
		buttonPanel.setLayout(layoutButtonPanel);
		buttonPanel.setBackground(Color.LIGHT_GRAY);
		buttonPanel.add(buttonPanelTop);
		buttonPanel.add(buttonPanelBottom);
		//add action listeners to all of the JButtons in allButtons
		//setup some colors as well
		for (int ctr = 0; ctr < allButtons.length; ctr++) {
			if (allButtons[ctr] != null) {
				// Buttons cannot take focus, so a click leaves the text area's caret and selection
				// intact. The insertion code in actionPerformed reads both.
				allButtons[ctr].setFocusable(false);
				allButtons[ctr].addActionListener(this);
				allButtons[ctr].setBackground(Color.LIGHT_GRAY);
			}
		}
		// text area
		textArea = new JTextArea(5, 22);
		textArea.addKeyListener(this);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		// start with last text
		if (lastOperation != null) {
			textArea.setText(lastOperation.trim());
		}
		textAreaScroller = new JScrollPane(textArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// output selection
		JLabel thisLabel = new JLabel("= ");
		// isNewOutput is static, so the label shows the last output choice made in any editor.
		outputButton = new JButton(isNewOutput ? "new" : "this");
		outputButton.setFocusable(false);
		outputButton.setActionCommand("output");
		outputButton.addActionListener(this);
		outputButton.setBackground(Color.LIGHT_GRAY);
		makeOutputPopupMenu();
		JPanel outputPanel = new JPanel();
		outputPanel.add(outputButton);
		outputPanel.add(thisLabel);
		outputPanel.setBackground(Color.LIGHT_GRAY);
		// Add components
		JPanel textPanel = new JPanel();
		textPanel.add(textAreaScroller);
		textPanel.setBackground(Color.LIGHT_GRAY);
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.add(buttonPanel);
		this.add(textPanel);
		this.setBackground(Color.LIGHT_GRAY);
		this.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
	}

	/**
	 * Performs an action associated with a button click or text input
	 */
	public void actionPerformed(ActionEvent event) {
		// Focus returns to the text area so that keys typed after a button click go into the
		// expression.
		textArea.grabFocus();
		if (event.getActionCommand().equals("clear")) {
			textArea.setText("");
			return;
		}
		else if (event.getActionCommand().equals("other")) {
			// A click that dismisses a popup fires popupMenuCanceled, which stores the time. If
			// this button's action follows within 250 ms, the menu stays closed, so the button
			// toggles it. Every popup branch below uses the same rule.
			long timeSinceCancel = new Date().getTime() - popupTimeCanceled;
			//We check to make sure the popup has some elements so that we don't get an
			//empty JPopupMenu. Also check to see how long it's been since the menu was canceled
			//so that we can tell whether or not to display the popup menu.
			if (popup.getComponentCount() > 0 && timeSinceCancel > 250)
				popup.show(otherImage, 2, 35);
			return;
		}
		else if (event.getActionCommand().equals("dims")) {
			long timeSinceCancel = new Date().getTime() - popupDimsTimeCanceled;
			//We check to make sure the popup has some elements so that we don't get an
			//empty JPopupMenu. Also check to see how long it's been since the menu was canceled
			//so that we can tell whether or not to display the popup menu.
			if (popupDimensions.getComponentCount() > 0 && timeSinceCancel > 250)
				popupDimensions.show(allButtons[20], 2, 35);
			return;
		}
		else if (event.getActionCommand().equals("output")) {
			long timeSinceCancel = new Date().getTime() - popupOutputTimeCanceled;
			//We check to make sure the popup has some elements so that we don't get an
			//empty JPopupMenu. Also check to see how long it's been since the menu was canceled
			//so that we can tell whether or not to display the popup menu.
			if (popupOutput.getComponentCount() > 0 && timeSinceCancel > 250)
				popupOutput.show(outputButton, 2, 35);
			return;
		}
		else if (event.getActionCommand().equals("stats")) {
			// popupStats pairs with popupTrigTimeCanceled, which is the field popupMenuCanceled
			// sets for it. The two must change together.
			long timeSinceCancel = new Date().getTime() - popupTrigTimeCanceled;
			//We check to make sure the popup has some elements so that we don't get an
			//empty JPopupMenu. Also check to see how long it's been since the menu was canceled
			//so that we can tell whether or not to display the popup menu.
			if (popupStats.getComponentCount() > 0 && timeSinceCancel > 250)
				popupStats.show(statsFunctions, 2, 35);
			return;
		}
		else if (event.getActionCommand().equals("math")) {
			long timeSinceCancel = new Date().getTime() - popupAlgTimeCanceled;
			//We check to make sure the popup has some elements so that we don't get an
			//empty JPopupMenu. Also check to see how long it's been since the menu was canceled
			//so that we can tell whether or not to display the popup menu.
			if (popupAlgebraic.getComponentCount() > 0 && timeSinceCancel > 250)
				popupAlgebraic.show(algebraicFunctions, 2, 35);
			return;
		}
		else if (event.getActionCommand().equals("bool")) {
			long timeSinceCancel = new Date().getTime() - popupLogTimeCanceled;
			//We check to make sure the popup has some elements so that we don't get an
			//empty JPopupMenu. Also check to see how long it's been since the menu was canceled
			//so that we can tell whether or not to display the popup menu.
			if (popupLogic.getComponentCount() > 0 && timeSinceCancel > 250)
				popupLogic.show(logicFunctions, 2, 35);
			return;
		}
		else if (event.getActionCommand().equals("misc")) {
			long timeSinceCancel = new Date().getTime() - popupMiscTimeCanceled;
			//We check to make sure the popup has some elements so that we don't get an
			//empty JPopupMenu. Also check to see how long it's been since the menu was canceled
			//so that we can tell whether or not to display the popup menu.
			if (popupMisc.getComponentCount() > 0 && timeSinceCancel > 250)
				popupMisc.show(miscFunctions, 2, 35);
			return;
		}
		// see if the user changed if the image is in a new window or the existing window
		else if (event.getActionCommand().equals("new output")) {
			isNewOutput = true;
			outputButton.setText("new");
			return;
		}
		else if (event.getActionCommand().equals("this output")) {
			isNewOutput = false;
			outputButton.setText("this");
			return;
		}
		else if (event.getActionCommand().equals("Update DataScale")) {
			// if the volume has default data scales then data scaling is not offered
			if (hasDefaultDataScales) {
				// This branch and those below read useDataScale, the four area radio buttons and
				// onlyROISlices. All of them must be set before "Update DataScale" arrives. If no
				// area button is selected, useDataScale keeps its state.
				useDataScale.setSelected(false);
				useDataScale.setEnabled(false);
			}
			// when applying to the entire volume, or to an ROI in VOI mode, there should be an option
			else if (volumeButton.isSelected() ||
					(insideROIButton.isSelected() || outsideROIButton.isSelected()) && isVOIMode) {
				// Reached for the whole volume, or for inside or outside an ROI in VOI mode. In
				// the test above, && binds tighter than ||.
				useDataScale.setEnabled(true);
				// with global data scales the option starts unchecked
				if (hasGlobalDataScales) {
					useDataScale.setSelected(false);
				}
				else {
					useDataScale.setSelected(true);
				}
			}
			// if we're applying the function to a slice, or to an ROI outside of VOI mode
			else if (sliceButton.isSelected() || (insideROIButton.isSelected() || outsideROIButton.isSelected()) && !isVOIMode) {
				useDataScale.setSelected(false);
				useDataScale.setEnabled(false);
			}

			// If outside the ROI is selected, then the user can optionally choose to apply the function only to ROI slices
			// Don't allow this when applying expression to the whole volume
			if (hasSelectedROIs && isVOIMode && outsideROIButton.isSelected()) {
				// Only-ROI-slices is offered only when an ROI is selected, VOI mode is on and
				// outside the ROI is chosen. Every other case unchecks and disables it, and
				// isROISliceOnly rechecks the same conditions.
				onlyROISlices.setEnabled(true);
			}
			else {
				onlyROISlices.setSelected(false);
				onlyROISlices.setEnabled(false);

			}
			return;
		}
		else if (event.getActionCommand().equals("Only ROI Slices")) {
			// Returning keeps the checkbox's command from being inserted into the expression as
			// text.
			return;
		}
		// Any command not handled above is inserted into the expression. It replaces the selection
		// if there is one, otherwise it goes in at the caret.
		String text = "";
		// current position of textArea's cursor
		int position = textArea.getCaretPosition();
		// selected text
		int selectionStart = textArea.getSelectionStart();
		int selectionEnd = textArea.getSelectionEnd();
		// selection exists
		if (selectionStart != selectionEnd) {
			// if the event is a number string
			if (event.getActionCommand().equals("self")) {
				text = ((JButton) event.getSource()).getText();
			}
			// if the event was using the other function call, keep only the "other(n)" part
			else if (event.getActionCommand().indexOf("other") != -1) {
				// The menu text is "other(n) = filename", and trimming its first nine characters
				// keeps "other(n)". For example, "other(3) = a" becomes "other(3)" and "other(12)
				// = b" becomes "other(12)". This covers indices 1 to 99.
				text = event.getActionCommand().substring(0, 9).trim();
			}
			// if the event was not with the other function call
			else {
				text = event.getActionCommand();
			}
			// if the start and end statistical function is used, fill in the full timepoint range
			if (text.indexOf("start") != -1 && text.indexOf("end") != -1) {
				text = text.substring(0, text.indexOf("(")) + "(1, " + viewer.getVolume().getNumTimepoints() + ")";
			}
			// if the ROI function is used
			else if (text.indexOf("ROI(") != -1) {
				// Get the first selected ROI out of ROI list
				byte usedROIMask = viewer.getUsedROIs();
				int firstUsed = -1;
				for (int ctr = 0; ctr < 8; ctr++) {
					if (((usedROIMask >> ctr) & 1) == 1) {
						firstUsed = ctr;
						break;
					}
				}
				if (firstUsed == -1) {
					// Adding 4 keeps everything through "ROI(" and drops the rest of the menu
					// text, before the letter and ")" are appended.
					text = text.substring(0, text.indexOf("ROI(") + 4) + "color)";
				}
				else if (firstUsed == 0) {
					text = text.substring(0, text.indexOf("ROI(") + 4) + "r)";
				}
				else if (firstUsed == 1) {
					text = text.substring(0, text.indexOf("ROI(") + 4) + "g)";
				}
				else if (firstUsed == 2) {
					text = text.substring(0, text.indexOf("ROI(") + 4) + "b)";
				}
				else if (firstUsed == 3) {
					text = text.substring(0, text.indexOf("ROI(") + 4) + "m)";
				}
				else if (firstUsed == 4) {
					text = text.substring(0, text.indexOf("ROI(") + 4) + "c)";
				}
				else if (firstUsed == 5) {
					text = text.substring(0, text.indexOf("ROI(") + 4) + "y)";
				}
				else if (firstUsed == 6) {
					text = text.substring(0, text.indexOf("ROI(") + 4) + "o)";
				}
				else if (firstUsed == 7) {
					text = text.substring(0, text.indexOf("ROI(") + 4) + "s)";
				}
			}
			else if (text.indexOf("volume") != -1) {
				int currentTimepoint = viewer.getCurrentTimepoint() + 1;
				text = "volume(" + currentTimepoint + ")";
			}
			StringBuffer stringBuf = new StringBuffer(textArea.getText());
			stringBuf.replace(selectionStart, selectionEnd, text);
			textArea.setText(stringBuf.toString());
			// Moving the caret to the selection start makes the placeholder search begin at the
			// inserted text.
			textArea.setCaretPosition(selectionStart); // cursor position moves
			// to selection start
			position = textArea.getCaretPosition();
		}
		// nothing selected
		else {
			// if the event is a number string
			if (event.getActionCommand().equals("self"))
				text = ((JButton) event.getSource()).getText();
			// if the event was using the other function call, keep only the "other(n)" part
			else if (event.getActionCommand().indexOf("other") != -1)
				text = event.getActionCommand().substring(0, 9).trim();
			// if the event was not with the other function call
			else
				text = event.getActionCommand();
			// if the start and end statistical function is used, fill in the full timepoint range
			if (text.indexOf("start") != -1 && text.indexOf("end") != -1) {
				text = text.substring(0, text.indexOf("(")) + "(1, " + viewer.getVolume().getNumTimepoints() + ")";
			}
			// if the ROI function is used
			else if (text.indexOf("ROI(") != -1) {
				// Get the first selected ROI out of ROI list
				byte usedROIMask = viewer.getUsedROIs();
				int firstUsed = -1;
				for (int ctr = 0; ctr < 8; ctr++) {
					if (((usedROIMask >> ctr) & 1) == 1) {
						firstUsed = ctr;
						break;
					}
				}
				if (firstUsed == -1) {
					text = text.substring(0, text.indexOf("ROI(") + 4) + "color)";
				}
				else if (firstUsed == 0) {
					text = text.substring(0, text.indexOf("ROI(") + 4) + "r)";
				}
				else if (firstUsed == 1) {
					text = text.substring(0, text.indexOf("ROI(") + 4) + "g)";
				}
				else if (firstUsed == 2) {
					text = text.substring(0, text.indexOf("ROI(") + 4) + "b)";
				}
				else if (firstUsed == 3) {
					text = text.substring(0, text.indexOf("ROI(") + 4) + "m)";
				}
				else if (firstUsed == 4) {
					text = text.substring(0, text.indexOf("ROI(") + 4) + "c)";
				}
				else if (firstUsed == 5) {
					text = text.substring(0, text.indexOf("ROI(") + 4) + "y)";
				}
				else if (firstUsed == 6) {
					text = text.substring(0, text.indexOf("ROI(") + 4) + "o)";
				}
				else if (firstUsed == 7) {
					text = text.substring(0, text.indexOf("ROI(") + 4) + "s)";
				}
			}
			else if (text.indexOf("volume") != -1) {
				int currentTimepoint = viewer.getCurrentTimepoint() + 1;
				text = "volume(" + currentTimepoint + ")";
			}
			StringBuffer stringBuf = new StringBuffer(textArea.getText());
			// position stays at the start of the inserted text, which the placeholder search and
			// the caret move rely on.
			stringBuf.insert(position, text);
			textArea.setText(stringBuf.toString());
		}
		// After inserting text that contains "(", the earliest "con", "val" or "dim" in the
		// inserted text is selected, so typing replaces it. For example, inserting "f(val,
		// val)" at position 0 selects positions 2 to 5. When none is found, the caret goes after
		// the inserted text.
		if (text.indexOf("(") != -1) {
			// select the first placeholder ("con", "val" or "dim") found in the inserted text
			String upToInserted = textArea.getText().substring(0, position + text.length());
			int conPos = upToInserted.indexOf("con", position);
			int valPos = upToInserted.indexOf("val", position);
			int dimPos = upToInserted.indexOf("dim", position);
			if (conPos != -1 && (conPos < valPos || valPos == -1)
				&& (conPos < dimPos || dimPos == -1))
				textArea.select(conPos, conPos + 3);
			else if (valPos != -1 && (valPos < conPos || conPos == -1)
				&& (valPos < dimPos || dimPos == -1))
				textArea.select(valPos, valPos + 3);
			else if (dimPos != -1 && (dimPos < valPos || valPos == -1)
				&& (dimPos < conPos || conPos == -1))
				textArea.select(dimPos, dimPos + 3);
			else
				textArea.setCaretPosition(position + text.length());
		}
		else
			textArea.setCaretPosition(position + text.length());
	}

	/**
	 * Create the JPopupMenu that holds the list of other open images
	 */
	public void makeOtherPopupMenu() {
		popup = new JPopupMenu();
		// Index 0 is never listed and null entries are skipped, so menu numbers match array
		// indices and can have gaps.
		for (int ctr = 1; ctr < openVolumesList.length; ctr++) {
			if (openVolumesList[ctr] != null) {
				JMenuItem mi = new JMenuItem("other(" + ctr + ") = "
					+ openVolumesList[ctr].getImageFilename());
				// The command is the full label, and actionPerformed cuts it down to "other(n)".
				mi.setActionCommand(mi.getText());
				mi.addActionListener(this);
				popup.add(mi);
			}
		}
		popup.addPopupMenuListener(this);
	}

	/**
	 * Populates the JPopupMenu associated with the stats functions.
	 */
	public void makeStatsPopupMenu() {
		popupStats = new JPopupMenu();
		// for each stats function
		for (int ctr = 0; ctr < ImageOperationTreeNode.STATS_FUNCTION_NAMES.length; ctr++) {
			JMenuItem mi = null;
			// The first five stats names take a "(color)" argument. The rest get "(start, end)",
			// which actionPerformed expands to the full timepoint range.
			if (ctr < 5) {
				mi = new JMenuItem(ImageOperationTreeNode.STATS_FUNCTION_NAMES[ctr] + "(color)");
			}
			else {
				mi = new JMenuItem(ImageOperationTreeNode.STATS_FUNCTION_NAMES[ctr] + "(start, end)");
			}
			mi.setActionCommand(mi.getText());
			mi.addActionListener(this);
			popupStats.add(mi);
		}
		popupStats.addPopupMenuListener(this);
	}

	/**
	 * Make the JPopupMenu that holds all of the algebraic functions.
	 */
	public void makeAlgebraicPopupMenu() {
		popupAlgebraic = new JPopupMenu();
		// for each algebraic function
		for (int ctr = 0; ctr < ImageOperationTreeNode.ALGEBRAIC_FUNCTION_NAMES.length; ctr++) {
			String name = ImageOperationTreeNode.ALGEBRAIC_FUNCTION_NAMES[ctr];
			// Only the algebraic function at index 6 takes two values.
			if (ctr == 6)
				name += "(val, val)";
			else
				name += "(val)";
			JMenuItem mi = new JMenuItem(name);
			mi.setActionCommand(mi.getText());
			mi.addActionListener(this);
			popupAlgebraic.add(mi);
		}
		// for each trigonometric function
		for (int ctr = 0; ctr < ImageOperationTreeNode.TRIG_FUNCTION_NAMES.length; ctr++) {
			JMenuItem mi = new JMenuItem(ImageOperationTreeNode.TRIG_FUNCTION_NAMES[ctr]
				+ "(val)");
			mi.setActionCommand(mi.getText());
			mi.addActionListener(this);
			popupAlgebraic.add(mi);
		}
		// add pi
		JMenuItem mi = new JMenuItem("\u03C0");
		mi.setActionCommand(mi.getText());
		mi.addActionListener(this);
		popupAlgebraic.add(mi);
		popupAlgebraic.addPopupMenuListener(this);
	}

	/**
	 * Populate the JPopupMenu that supports all of the expression dimensions.
	 */
	public void makeDimensionsPopupMenu() {
		popupDimensions = new JPopupMenu();
		// for each dimension
		for (int ctr = 0; ctr < DIMENSIONS.length; ctr++) {
			String name = DIMENSIONS[ctr];
			JMenuItem mi = new JMenuItem(name);
			mi.setActionCommand(mi.getText());
			mi.addActionListener(this);
			popupDimensions.add(mi);
		}
		popupDimensions.addPopupMenuListener(this);
	}

	/**
	 * Populate the JPopupMenu that supports all of the logic operations.
	 */
	public void makeLogicPopupMenu() {
		popupLogic = new JPopupMenu();
		// for each logical function
		for (int ctr = 0; ctr < ImageOperationTreeNode.LOGIC_FUNCTION_NAMES.length; ctr++) {
			String name = ImageOperationTreeNode.LOGIC_FUNCTION_NAMES[ctr];
			// function taking a single condition
			if (ctr == 3) {
				name += "(con)";
			}
			// if ternary function
			else if (ctr == 4) {
				name += "(con, val else val)";
			}
			JMenuItem mi = new JMenuItem(name);
			mi.setActionCommand(mi.getText());
			mi.addActionListener(this);
			popupLogic.add(mi);
		}
		// add operations for the logical "TRUE" and "FALSE"
		JMenuItem mi = new JMenuItem("true");
		mi.setActionCommand(mi.getText());
		mi.addActionListener(this);
		popupLogic.add(mi);
		mi = new JMenuItem("false");
		mi.setActionCommand(mi.getText());
		mi.addActionListener(this);
		popupLogic.add(mi);
		popupLogic.addPopupMenuListener(this);
	}

	/**
	 * Populate the JPopupMenu that supports all of the miscellaneous (not algebraic, logical, dimensional) functions,
	 * starting at index 5.
	 */
	public void makeMiscPopupMenu() {
		popupMisc = new JPopupMenu();
		// for each misc function
		for (int ctr = 5; ctr < ImageOperationTreeNode.MISC_FUNCTION_NAMES.length; ctr++) {
			String name = ImageOperationTreeNode.MISC_FUNCTION_NAMES[ctr];
			// single-value functions
			if (ctr == 0 || ctr == 7 || ctr == 8 || ctr == 9)
				name += "(val)";
			// two-value functions
			else if (ctr == 5 || ctr == 6 || ctr == 10 || ctr == 12)
				name += "(val, val)";
			// function taking a single condition
			else if (ctr == 11)
				name += "(con)";
			JMenuItem mi = new JMenuItem(name);
			mi.setActionCommand(mi.getText());
			mi.addActionListener(this);
			popupMisc.add(mi);
		}
		popupMisc.addPopupMenuListener(this);
	}

	/**
	 * Populate the JPopupMenu that controls whether the output should replace the image value or create a new image
	 */
	public void makeOutputPopupMenu() {
		popupOutput = new JPopupMenu();
		JMenuItem mi = new JMenuItem("this");
		// These commands differ from the labels "this" and "new", so actionPerformed treats them
		// as output switches instead of inserting them as text.
		mi.setActionCommand("this output");
		mi.addActionListener(this);
		popupOutput.add(mi);
		mi = new JMenuItem("new");
		mi.setActionCommand("new output");
		mi.addActionListener(this);
		popupOutput.add(mi);
		popupOutput.addPopupMenuListener(this);
	}

	/**
	 * Update the canceled time to prevent the popup menu from opening.
	 */
	public void popupMenuCanceled(PopupMenuEvent event) {
		// if the event was from the other open images menu
		if (event.getSource() == popup) {
			// Each cancel time feeds the 250 ms check in actionPerformed for the same popup.
			popupTimeCanceled = new Date().getTime();
		}
		// if the event was from the stats functions menu
		else if (event.getSource() == popupStats) {
			popupTrigTimeCanceled = new Date().getTime();
		}
		// if the event was from the algebraic functions menu
		else if (event.getSource() == popupAlgebraic) {
			popupAlgTimeCanceled = new Date().getTime();
		}
		// if the event was from the logic functions menu
		else if (event.getSource() == popupLogic) {
			popupLogTimeCanceled = new Date().getTime();
		}
		// misc functions menu
		else if (event.getSource() == popupMisc) {
			popupMiscTimeCanceled = new Date().getTime();
		}
		// dimensions functions menu
		else if (event.getSource() == popupDimensions) {
			popupDimsTimeCanceled = new Date().getTime();
		}
		// the output controls menu
		else if (event.getSource() == popupOutput) {
			popupOutputTimeCanceled = new Date().getTime();
		}
	}

	/**
	 * Does nothing
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
	}

	/**
	 * Does nothing
	 */
	public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
	}

	/**
	 * Does nothing
	 */
	public void keyTyped(KeyEvent event) {
	}

	/**
	 * @param event Key press event associated with this keypress
	 * This allows quick caret movement via the arrow keys and triggering the evaluation with the enter key
	 */
	public void keyPressed(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// 40 for down arrow
		if (keyCode == 40) {
			textArea.setCaretPosition(textArea.getText().length());
		}
		// 38 for the up arrow
		else if (keyCode == 38) {
			textArea.setCaretPosition(0);
		}
		//10 for the enter key
		else if (keyCode == 10) {
			// Enter clicks the root pane's default button, so the editor must sit in a root pane
			// that has one set.
			getRootPane().getDefaultButton().doClick();
		}
	}

	/**
	 * Nothing happens
	 */
	public void keyReleased(KeyEvent event) {
	}

	/**
	 * @return whether or not the data scales for the volume should be applied to the expression
	 */
	public boolean isApplyDataScale() {
		return useDataScale.isSelected();
	}

	/**
	 * @return whether or not to apply the expression to only the slices with selected ROIs
	 */
	public boolean isROISliceOnly() {
		// you can only use this as a way to preserve the outside of an ROI, in other words the outside of an ROI must
		// be selected and there has to be a selected ROI
		useOnlyROISlices = onlyROISlices.isSelected() && hasSelectedROIs && isVOIMode && outsideROIButton.isSelected();
		return useOnlyROISlices;
	}

	/**
	 * @return whether or not to apply the expression to all timepoints
	 */
	public boolean isAllTimepoints() {
		useAllTimepoints = useTimeseries.isSelected();
		return useAllTimepoints;
	}

	/**
	 * @return Which region of the input image the expression should be applied to, either the entire volume, slice by
	 *	slice, or masked by an ROI.
	 */
	public int getImageAreaSelection() {
		// if working slice by slice
		if (sliceButton.isSelected()) {
			lastAreaSelection = SLICE;
		}
		// if working only within an ROI
		else if (insideROIButton.isSelected()) {
			lastAreaSelection = ROI_INSIDE;
		}
		// if working outside an ROI
		else if (outsideROIButton.isSelected()) {
			lastAreaSelection = ROI_OUTSIDE;
		}
		// apply to an entire volume
		else {
			lastAreaSelection = VOLUME;
		}
		return lastAreaSelection;
	}

	/**
	 * Sets the text and records it as lastOperation, as getResults does.
	 */
	public void setResultsText(String text) {
		textArea.setText(text);
		lastOperation = text;
	}

	/**
	 * @return Gets the text from the output text area
	 */
	public String getResults() {
		lastOperation = textArea.getText();
		return lastOperation;
	}

	/**
	 * @return Whether the output goes to a new image rather than this image
	 */
	public boolean isOutputToNewImage() {
		return isNewOutput;
	}
}
