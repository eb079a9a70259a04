/*
 * Builds a calculator panel where the user writes an image-arithmetic expression by typing or by
 * pressing buttons and picking from popup menus, and chooses the image area, data scaling,
 * timepoints and output target. Every button and menu item routes through actionPerformed, which
 * either opens a popup, changes an option or splices text into the text area at the caret or over
 * the selection. Inserted function templates get their first con, val or dim placeholder selected
 * so the next input replaces it. Static fields carry the last expression and options into the next
 * instance, but only when the getters or setResultsText are called. A document listener grows the
 * text area as the expression lengthens, and setDialog lets it repack the enclosing dialog.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.volume.ImageOperationTreeNode;
import edu.garsalio.ric.volume.Volume;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

//makes use of a 4x4 grid

public class ImageCalculatorDialogPanel extends JPanel implements ActionListener, PopupMenuListener, KeyListener
{	private JButton[] nums; //number keys
	private JButton clear, thisImage, otherImage, decimal, parenOpen, parenClose, multiply, divide, add, subtract; //special keys
	private JButton[] allButtons; //all the above
	private JButton statsFunctions, algebraicFunctions, logicFunctions, miscFunctions; //quasi-special buttons
	private JButton outputButton;
	private JButton historyButton;
	
	private JTextArea textArea;
	private JRadioButton volumeButton, sliceButton, insideROIButton, outsideROIButton, useDataScale;
	private JCheckBox onlyROISlices;
	private JCheckBox useTimeseries;
	/**
	 * One popup per function group plus other images, dimensions, output target and history; each
	 * is shown by its button's action and reports cancellation to popupMenuCanceled.
	 */
	private JPopupMenu popup, popupStats, popupAlgebraic, popupLogic, popupMisc, popupDimensions, popupOutput;
	private JPopupMenu popupHistory;
	private JScrollPane textAreaScroller;

	private final MangoSliceViewer viewer;
	private final MangoExecutive mango;
	private JOptionPaneFocusable dialog;
	private final Volume[] openVolumesList;
	
	/**
	 * Millisecond timestamps from Date.getTime of the last cancel of each popup; the stats menu's
	 * time is kept in popupTrigTimeCanceled. actionPerformed compares them with the current time
	 * to decide whether a button press may reopen its menu.
	 */
	private long popupTimeCanceled, popupTrigTimeCanceled, popupAlgTimeCanceled;
	private long popupLogTimeCanceled, popupMiscTimeCanceled, popupDimsTimeCanceled;
	private long popupOutputTimeCanceled, popupHistoryTimeCanceled;
    private final boolean isVOIMode;
    /**
     * Snapshots of the viewer and volume taken while the components are built; the radio-button
     * logic in actionPerformed reads these instead of asking the viewer again.
     */
    private boolean hasDefaultDataScales, hasGlobalDataScales, hasSelectedROIs;
    /**
     * Number of times the text area has been enlarged: 0 at start, 1 after the first growth, 2
     * after the second, after which checkTextSize no longer grows it.
     */
    private int expandedLevel;

    //statics to save "last" text between instantiations of the dialog
	private static String lastOperation = null;
	/**
	 * These are only written back by isROISliceOnly, isAllTimepoints, getImageAreaSelection,
	 * getResults and setResultsText, so a dialog closed without those calls leaves the previous
	 * values in place.
	 */
	private static boolean useOnlyROISlices = false;
	private static boolean useAllTimepoints = false;
	private static boolean isNewOutput = false;
	/**
	 * Holds one of VOLUME, SLICE, ROI_INSIDE or ROI_OUTSIDE; its default of 0 equals VOLUME, so a
	 * first dialog starts on the whole volume.
	 */
	private static int lastAreaSelection;
	
	public static final String[] DIMENSIONS = {"col", "row", "slice", "time"};
	
	/**
	 * Codes returned by getImageAreaSelection and stored in lastAreaSelection.
	 */
	public static final int VOLUME = 0;
	public static final int SLICE = 1;
	public static final int ROI_INSIDE = 2;
	public static final int ROI_OUTSIDE = 3;

	/**
	 * Character counts of the first text line that trigger the first and second enlargement in
	 * checkTextSize; the row constants are the matching line-count triggers.
	 */
	public static final int LONG_EXPRESSION_THRESHOLD = 50;
	public static final int VERY_LONG_EXPRESSION_THRESHOLD = 250;
	public static final int NUM_ROWS = 4;
	public static final int NUM_ROWS_EXPANDED = 8;
	public static final int NUM_COLS = 15;
	/**
	 * History menu labels longer than this many characters are cut and given a trailing ellipsis,
	 * while the menu item's action command keeps the full expression.
	 */
	public static final int MAX_HISTORY_STRING_LENGTH = 25;
	private static final long serialVersionUID = 1L;


	/**
	 * The order matters: createComponents must run first because the popup builders and
	 * updateHistoryPopupMenu attach this panel as listener to fields it creates, and the history
	 * popup must exist before updateHistoryPopupMenu clears and refills it.
	 */
	public ImageCalculatorDialogPanel(MangoSliceViewer aViewer, MangoExecutive aMango, Volume[] vols)
	{	viewer = aViewer;
		mango = aMango;
		openVolumesList = vols;
		isVOIMode = viewer.isVOIMode();
		createComponents();
		makeOtherPopupMenu();
		makeStatsPopupMenu();
		makeAlgebraicPopupMenu();
		makeLogicPopupMenu();
		makeMiscPopupMenu();
		makeHistoryButton();
		updateHistoryPopupMenu();
	}

	/**
	 * Creates all controls, restores the remembered options from the statics and lays everything
	 * out in a vertical stack: keypad, area radio buttons, option check boxes, then the output
	 * label and text area.
	 */
	public void createComponents()
	{	allButtons = new JButton[28];

        allButtons[0] = clear = new JButton("clear");
		clear.setActionCommand("clear");

        allButtons[1] = thisImage = new JButton("this");
		thisImage.setActionCommand("this");
		
		allButtons[2] = otherImage = new JButton("other");
		otherImage.setActionCommand("other");
		// The other key is only useful when at least two volumes are open, since
		// makeOtherPopupMenu lists every non-null slot after index 0.
		otherImage.setEnabled(countOpenVolumes() > 1);

		nums = new JButton[10];

		for(int ctr=0; ctr<10; ctr++)
		{	allButtons[3 + ctr] = nums[ctr] = new JButton("" + ctr);
			// The self command tells actionPerformed to insert the button's own label, so each
			// digit key inserts its digit.
			nums[ctr].setActionCommand("self");
		}

		// On Mac the key shows a bullet character, but its action command stays a plain dot, so
		// the expression always receives a period.
		String decimalString = mango.isMac() ? "\u2219" : ".";
		allButtons[13] = decimal = new JButton(decimalString);
		decimal.setActionCommand(".");
		allButtons[14] = parenOpen = new JButton("(");
		parenOpen.setActionCommand("self");
		allButtons[15] = parenClose = new JButton(")");
		parenOpen.setActionCommand("self");

		// Multiply and divide show the typographic symbols but their action commands insert the
		// ASCII operators the expression uses.
		allButtons[16] = multiply = new JButton("\u00D7");
		multiply.setActionCommand("*");
		allButtons[17] = divide = new JButton("\u00F7");
		divide.setActionCommand("/");
		allButtons[18] = add = new JButton("+");
		add.setActionCommand("+");
		allButtons[19] = subtract = new JButton("-");
		subtract.setActionCommand("-");
		
		allButtons[20] = statsFunctions = new JButton("stats");
		allButtons[21] = algebraicFunctions = new JButton("math");
		allButtons[22] = logicFunctions = new JButton("bool");
		allButtons[23] = miscFunctions = new JButton("misc");

		// Bottom block: two rows of four, the function-group keys above the four arithmetic
		// operators.
		JPanel buttonPanelBottom = new JPanel(new GridLayout(2,4));
		buttonPanelBottom.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

		buttonPanelBottom.setBackground(Color.LIGHT_GRAY);
		buttonPanelBottom.add(algebraicFunctions, 0, 0);
		buttonPanelBottom.add(logicFunctions, 0, 1);
		buttonPanelBottom.add(statsFunctions, 0, 2);
		buttonPanelBottom.add(miscFunctions, 0, 3);
		buttonPanelBottom.add(multiply, 1, 0);
		buttonPanelBottom.add(divide, 1, 1);
		buttonPanelBottom.add(add, 1, 2);
		buttonPanelBottom.add(subtract, 1, 3);

		// Top block: a four by four keypad of digits, decimal point, clear, parentheses and the
		// image references.
		JPanel buttonPanelTop = new JPanel(new GridLayout(4,4));
		buttonPanelTop.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

		buttonPanelTop.setBackground(Color.LIGHT_GRAY);
		buttonPanelTop.add(nums[0], 0,0);
		buttonPanelTop.add(decimal, 0,1);
		buttonPanelTop.add(clear, 0,2);
		buttonPanelTop.add(parenClose, 0,3);
		
		buttonPanelTop.add(nums[1], 1,0);
		buttonPanelTop.add(nums[2], 1,1);
		buttonPanelTop.add(nums[3], 1,2);
		buttonPanelTop.add(parenOpen, 1,3);
		
		buttonPanelTop.add(nums[4], 2,0);
		buttonPanelTop.add(nums[5], 2,1);
		buttonPanelTop.add(nums[6], 2,2);
		buttonPanelTop.add(otherImage, 2,3);
		
		buttonPanelTop.add(nums[7], 3,0);
		buttonPanelTop.add(nums[8], 3,1);
		buttonPanelTop.add(nums[9], 3,2);
		buttonPanelTop.add(thisImage, 3,3);

		JPanel buttonPanel = new JPanel();
		BoxLayout layoutButtonPanel = new BoxLayout(buttonPanel, BoxLayout.Y_AXIS);
		buttonPanel.setLayout(layoutButtonPanel);
		buttonPanel.setBackground(Color.LIGHT_GRAY);

		buttonPanel.add(buttonPanelTop);
		buttonPanel.add(buttonPanelBottom);

		// Making the keys non-focusable keeps keyboard focus in the text area, so the caret and
		// selection that actionPerformed reads are still the ones the user set.
		for(int ctr=0; ctr<allButtons.length; ctr++)
			if(allButtons[ctr] != null) //unused slots stay null
			{	allButtons[ctr].setFocusable(false);
				allButtons[ctr].addActionListener(this);
				allButtons[ctr].setBackground(Color.LIGHT_GRAY);
			}
		
		volumeButton = new JRadioButton("Volume");
		volumeButton.setFocusable(false);
		volumeButton.setActionCommand("Update DataScale");
		volumeButton.addActionListener(this);
		volumeButton.setBackground(Color.LIGHT_GRAY);

		sliceButton = new JRadioButton("Current Slice");
		sliceButton.setFocusable(false);
		sliceButton.setActionCommand("Update DataScale");
		sliceButton.addActionListener(this);
		sliceButton.setBackground(Color.LIGHT_GRAY);

		// The ROI-based area choices are enabled only when the viewer reports selected ROIs at
		// construction time.
		String roiType = "ROI";
		hasSelectedROIs = viewer.hasSelectedROIs();
		
		insideROIButton = new JRadioButton("Inside " + roiType);
		insideROIButton.setFocusable(false);
		insideROIButton.setEnabled(hasSelectedROIs);
		insideROIButton.setActionCommand("Update DataScale");
		insideROIButton.addActionListener(this);
		insideROIButton.setBackground(Color.LIGHT_GRAY);

		outsideROIButton = new JRadioButton("Outside " + roiType);
		outsideROIButton.setFocusable(false);
		outsideROIButton.setEnabled(hasSelectedROIs);
		outsideROIButton.setActionCommand("Update DataScale");
		outsideROIButton.addActionListener(this);
		outsideROIButton.setBackground(Color.LIGHT_GRAY);

		//if the volume has default dataScales, don't provide the option to rescale them
		hasDefaultDataScales = viewer.getVolume().hasDefaultDataScales();
		// A volume with a global data scale starts with scaling unchecked; one with default data
		// scales cannot toggle scaling at all.
		hasGlobalDataScales = viewer.getVolume().hasGlobalDataScale();
		
		useDataScale = new JRadioButton("Apply Data Scaling");
		useDataScale.setFocusable(false);
		useDataScale.setSelected(!hasGlobalDataScales); //this is default
		useDataScale.setEnabled(!hasDefaultDataScales);
		useDataScale.setBackground(Color.LIGHT_GRAY);

		// Restores the last area choice, but an ROI choice whose button is now disabled falls back
		// to the whole volume.
		if(lastAreaSelection == SLICE)
			sliceButton.setSelected(true);

		else if(lastAreaSelection == ROI_INSIDE && insideROIButton.isEnabled())
			insideROIButton.setSelected(true);

		else if(lastAreaSelection == ROI_OUTSIDE && outsideROIButton.isEnabled())
			outsideROIButton.setSelected(true);

		else
			volumeButton.setSelected(true);

		// The remembered only-ROI-slices flag survives only when the outside-ROI choice is
		// selected, ROIs exist and the viewer is in VOI mode; otherwise it is cleared here and in
		// the static.
		useOnlyROISlices = useOnlyROISlices && hasSelectedROIs && isVOIMode && outsideROIButton.isSelected();

		onlyROISlices = new JCheckBox("Only ROI Slices");
		onlyROISlices.setFocusable(false);
		// Same three conditions as above; actionPerformed re-evaluates them whenever an area radio
		// button changes.
		onlyROISlices.setEnabled(hasSelectedROIs && isVOIMode && outsideROIButton.isSelected());
		onlyROISlices.setSelected(useOnlyROISlices);
		onlyROISlices.setActionCommand("Only ROI Slices");
		onlyROISlices.addActionListener(this);
		onlyROISlices.setBackground(Color.LIGHT_GRAY);

		useTimeseries = new JCheckBox("All Timepoints");
		useTimeseries.setFocusable(false);
		// A single-timepoint volume disables the option and forces it off even if the last dialog
		// had it on.
		useTimeseries.setEnabled(viewer.getVolume().getNumTimepoints() > 1);
		useTimeseries.setSelected(useAllTimepoints && viewer.getVolume().getNumTimepoints() > 1);
		useTimeseries.setBackground(Color.LIGHT_GRAY);
		
		
		// The group makes the four area choices mutually exclusive; one of them was selected
		// above, so exactly one is selected from here on.
		ButtonGroup group = new ButtonGroup();
		group.add(volumeButton);
		group.add(sliceButton);
		group.add(insideROIButton);
		group.add(outsideROIButton);
		
		JPanel radioButtonPanelTop = new JPanel();
		radioButtonPanelTop.add(volumeButton);
		radioButtonPanelTop.add(sliceButton);
		radioButtonPanelTop.setBackground(Color.LIGHT_GRAY);
		
		JPanel radioButtonPanelBottom = new JPanel();
		radioButtonPanelBottom.add(insideROIButton);
		radioButtonPanelBottom.add(outsideROIButton);
		radioButtonPanelBottom.setBackground(Color.LIGHT_GRAY);
		
		JPanel lowerRadioButtonPanel = new JPanel();
		lowerRadioButtonPanel.add(useTimeseries);
		lowerRadioButtonPanel.add(onlyROISlices);
		lowerRadioButtonPanel.setBackground(Color.LIGHT_GRAY);

		// Fixing minimum and maximum to the preferred size keeps the text area from stretching
		// with the dialog; only increaseTextAreaSize changes the scroller's size.
		textArea = new JTextArea(NUM_ROWS, NUM_COLS);
		textArea.setMaximumSize(textArea.getPreferredSize());
		textArea.setMinimumSize(textArea.getPreferredSize());
		textArea.addKeyListener(this);
		
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setFont(Constants.FONT_REGULAR);
		
		// Every edit, including programmatic setText from buttons or history, re-checks the size
		// so long expressions enlarge the area without a key press.
		textArea.getDocument().addDocumentListener(new DocumentListener(){
		     public void changedUpdate(DocumentEvent e) {
		             checkTextSize();
		     }
		     public void insertUpdate(DocumentEvent e) {
		             checkTextSize();
		     }
		     public void removeUpdate(DocumentEvent e) {
		             checkTextSize();
		     }
		});			
		
		textAreaScroller = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		// Restoring the previous expression triggers the document listener, so a long remembered
		// expression opens the area already enlarged.
		if(lastOperation != null)
			textArea.setText(lastOperation.trim());


		JLabel thisLabel = new JLabel("= ");
		thisLabel.setBackground(Color.LIGHT_GRAY);
		
		// The label reflects the remembered static output choice; actionPerformed updates both
		// together.
		outputButton = new JButton(isNewOutput ? "new" : "this");
		outputButton.setFocusable(false);
		outputButton.setBackground(Color.LIGHT_GRAY);
		
		// Only outside an applet does the output button get a command and a popup; in an applet
		// popupOutput is never built and the button only shows the current choice.
		if(!mango.isApplet())
		{	outputButton.setActionCommand("output");
			outputButton.addActionListener(this);
			makeOutputPopupMenu();
		}
		else //in an applet, the output can't be switched
			outputButton.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

		JPanel outputPanel = new JPanel();
		outputPanel.setLayout(new BoxLayout(outputPanel, BoxLayout.X_AXIS));
		outputPanel.add(Box.createHorizontalStrut(4));
		outputPanel.add(outputButton);
		outputPanel.add(thisLabel);
		outputPanel.add(Box.createHorizontalStrut(4));
		
		outputPanel.setBackground(Color.LIGHT_GRAY);

		JPanel outputPanel2 = new JPanel();
		outputPanel2.setLayout(new BoxLayout(outputPanel2, BoxLayout.Y_AXIS));
		
		outputPanel2.add(outputPanel);

		JPanel textPanel = new JPanel();
		textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.X_AXIS));
		textPanel.add(outputPanel2);
		textPanel.add(textAreaScroller);
		textPanel.setBackground(Color.LIGHT_GRAY);
		textPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(buttonPanel);
		add(radioButtonPanelTop);
		add(radioButtonPanelBottom);
		add(lowerRadioButtonPanel);
		add(lowerRadioButtonPanel);
		add(Box.createVerticalStrut(4));
		add(textPanel);
		add(Box.createVerticalStrut(8));
		setBackground(Color.LIGHT_GRAY);

		setBorder(BorderFactory.createLineBorder(Constants.BORDER_COLOR));
	}

	/**
	 * Dispatches on the action command. Popup and option commands return early; anything else is
	 * text to insert. Focus is grabbed first so the caret and selection are live for the insertion
	 * and for the placeholder selection at the end.
	 */
	public void actionPerformed(ActionEvent ae)
	{	textArea.grabFocus();
		
		// Clear empties the whole expression, not just the selection.
		if(ae.getActionCommand().equals("clear"))
		{	textArea.setText("");
			return;
		}

		if(ae.getActionCommand().equals("other"))
		{	long timeSinceCancel = new Date().getTime() - popupTimeCanceled;
            // Clicking a button while its popup is open first cancels the popup, recorded in
            // popupMenuCanceled, and then fires this action; the 250 ms window stops that click
            // from reopening the menu at once, so the button acts as a toggle.
            if (popup.getComponentCount() > 0 && timeSinceCancel > 250) //need to NOT reload menu if it was just closed
                popup.show(otherImage, 2, 35);
			return;
		}

		if(ae.getActionCommand().equals("dim"))
		{	long timeSinceCancel = new Date().getTime() - popupDimsTimeCanceled;
            if (popupDimensions.getComponentCount() > 0 && timeSinceCancel > 250) //need to NOT reload menu if it was just closed
            	popupDimensions.show(otherImage, 2, 35);
			return;
		}

		if(ae.getActionCommand().equals("output"))
		{	long timeSinceCancel = new Date().getTime() - popupOutputTimeCanceled;
            if (popupOutput.getComponentCount() > 0 && timeSinceCancel > 250) //need to NOT reload menu if it was just closed
            	popupOutput.show(outputButton, 2, 35);
			return;
		}

		if(ae.getActionCommand().equals("stats"))
		{	long timeSinceCancel = new Date().getTime() - popupTrigTimeCanceled;
            if (popupStats.getComponentCount() > 0 && timeSinceCancel > 250) //need to NOT reload menu if it was just closed
            	popupStats.show(statsFunctions, 2, 35);
			return;
		}

		if(ae.getActionCommand().equals("math"))
		{	long timeSinceCancel = new Date().getTime() - popupAlgTimeCanceled;
            if (popupAlgebraic.getComponentCount() > 0 && timeSinceCancel > 250) //need to NOT reload menu if it was just closed
            	popupAlgebraic.show(algebraicFunctions, 2, 35);
			return;
		}

        // The exact history command must be tested before the startsWith test below, or the button
        // press would be treated as a history entry.
        if(ae.getActionCommand().equals("history"))
        {	long timeSinceCancel = new Date().getTime() - popupHistoryTimeCanceled;
            if (popupHistory.getComponentCount() > 0 && timeSinceCancel > 250) //need to NOT reload menu if it was just closed
            {	updateHistoryPopupMenu();
                popupHistory.show(historyButton, 2, 35);
            }
			return;
		}
		
		// History items carry the command "history " followed by the full stored expression, which
		// replaces the whole text. The empty-history item sends "history NONE" and changes
		// nothing; a stored expression that is exactly NONE is treated the same way.
		if(ae.getActionCommand().startsWith("history"))
		{	String string = ae.getActionCommand();
			string = string.substring("history".length() + 1); //negate the "history " part
			
			if(!string.equals("NONE"))
				textArea.setText(string);
			
			return;
		}

		if(ae.getActionCommand().equals("bool"))
		{	long timeSinceCancel = new Date().getTime() - popupLogTimeCanceled;
            if (popupLogic.getComponentCount() > 0 && timeSinceCancel > 250) //need to NOT reload menu if it was just closed
            	popupLogic.show(logicFunctions, 2, 35);
			return;
		}

		if(ae.getActionCommand().equals("misc"))
		{	long timeSinceCancel = new Date().getTime() - popupMiscTimeCanceled;
            if (popupMisc.getComponentCount() > 0 && timeSinceCancel > 250) //need to NOT reload menu if it was just closed
            	popupMisc.show(miscFunctions, 2, 35);
			return;
		}
		
		// Output choice is kept in the static, so it also becomes the default of the next dialog.
		if(ae.getActionCommand().equals("new output"))
		{	isNewOutput = true;
			outputButton.setText("new");
			return;
		}
			
		if(ae.getActionCommand().equals("this output"))
		{	isNewOutput = false;
			outputButton.setText("this");
			return;
		}

		// Reached when any area radio button is pressed. Since && binds tighter than ||, the first
		// test reads volume OR (an ROI choice AND VOI mode), and the second reads slice OR (an ROI
		// choice AND not VOI mode); with one group button always selected, exactly one branch
		// runs. Scaling is enabled and reset from the global-scale flag in the first case, and
		// forced off and disabled in the second.
		if(ae.getActionCommand().equals("Update DataScale"))
		{
            if(hasDefaultDataScales) //never use default
            {	useDataScale.setSelected(false);
				useDataScale.setEnabled(false);
			}
            else
            {	if(volumeButton.isSelected() || (insideROIButton.isSelected() || outsideROIButton.isSelected()) && isVOIMode)
				{	useDataScale.setEnabled(true);

					if(hasGlobalDataScales)
						useDataScale.setSelected(false);
					else
						useDataScale.setSelected(true);
					
				}
                else if(sliceButton.isSelected() || (insideROIButton.isSelected() || outsideROIButton.isSelected()) && !isVOIMode)
				{	useDataScale.setSelected(false);
					useDataScale.setEnabled(false);
				}
			}

            // The only-ROI-slices box is meaningful only for outside-ROI in VOI mode with ROIs;
            // leaving that state unchecks it so a hidden true value cannot reach isROISliceOnly.
            if(hasSelectedROIs && isVOIMode && outsideROIButton.isSelected())
				onlyROISlices.setEnabled(true);
			else
			{	onlyROISlices.setSelected(false);
				onlyROISlices.setEnabled(false);
			}
				
			return;
		}
		
		// The check box's state is read later by isROISliceOnly, so pressing it needs no text
		// change.
		if(ae.getActionCommand().equals("Only ROI Slices"))
			return;
		
		// From here on the command becomes text. Caret and selection are read before the text is
		// rewritten, because setText moves the caret.
		String text = "";
		int position = textArea.getCaretPosition(),
		selectionStart = textArea.getSelectionStart(),
		selectionEnd = textArea.getSelectionEnd();
		
		// With a selection, the new text replaces it. For an other item such as "other(1) =
		// scan.nii" the first nine characters "other(1) " are trimmed to "other(1)", dropping the
		// filename shown in the menu.
		if(selectionStart != selectionEnd) //replace selected text
		{	if(ae.getActionCommand().equals("self"))
				text = ((JButton)ae.getSource()).getText();
			
			else if(ae.getActionCommand().indexOf("other") != -1)
				text = ae.getActionCommand().substring(0, 9).trim(); //to remove the filename
			
			else
				text = ae.getActionCommand();
			
			// A template with start and end placeholders is filled with the full timepoint range:
			// with 12 timepoints "name(start, end)" becomes "name(1, 12)".
			if((text.indexOf("start") != -1 && text.indexOf("end") != -1))
				text = text.substring(0, text.indexOf("(")) + "(1, " + viewer.getVolume().getNumTimepoints() + ")";
			
			else if(text.indexOf("ROI(") != -1)
			{
                // The ROI argument becomes the letter of the lowest set bit of the used-ROI mask,
                // scanning bits 0 to 7; for example mask 6 has bit 1 as lowest, giving "g". A mask
                // of 0 leaves the placeholder word color.
                byte usedROIMask = viewer.getUsedROIs();
				
				int firstUsed = -1;
				
				for(int ctr=0; ctr<8; ctr++)
                    if (((usedROIMask >> ctr) & 1) == 1)
					{	firstUsed = ctr;
						break;
					}
				
				if(firstUsed == -1)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "color" + ")";
				
				else if(firstUsed == 0)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "r" + ")";
				
				else if(firstUsed == 1)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "g" + ")";	
				
				else if(firstUsed == 2)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "b" + ")";	
				
				else if(firstUsed == 3)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "m" + ")";	
			
				else if(firstUsed == 4)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "c" + ")";	
				
				else if(firstUsed == 5)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "y" + ")";	
				
				else if(firstUsed == 6)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "o" + ")";	
				
				else if(firstUsed == 7)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "s" + ")";	
			
			}
			
			else if(text.indexOf("volume") != -1)
			{
				// Viewer timepoints count from 0 while the expression counts from 1, so timepoint
				// 0 is written as volume(1).
				int currentTimepoint = viewer.getCurrentTimepoint() + 1;
				
				text = "volume(" + currentTimepoint + ")";
			}
			
			// Replacing and then putting the caret at the selection start makes position the start
			// of the inserted text, the same meaning it has in the no-selection branch, so the
			// placeholder search below works for both.
			StringBuffer stringBuf = new StringBuffer(textArea.getText());
			stringBuf.replace(selectionStart, selectionEnd, text);

			textArea.setText(stringBuf.toString());
			textArea.setCaretPosition(selectionStart);
			position = textArea.getCaretPosition();
		}
		
		else
		{	if(ae.getActionCommand().equals("self"))
				text = ((JButton)ae.getSource()).getText();

			else if(ae.getActionCommand().indexOf("other") != -1)
				text = ae.getActionCommand().substring(0, 9).trim(); //to remove the filename
			
			else
				text = ae.getActionCommand();
			
			//if function, leave cursor where it was at this point
			//but modify the text field after caret
			if((text.indexOf("start") != -1 && text.indexOf("end") != -1))
				text = text.substring(0, text.indexOf("(")) + "(1, " + viewer.getVolume().getNumTimepoints() + ")";
		
			else if(text.indexOf("ROI(") != -1)
			{
                // Same first-used-ROI rule as in the selection branch: lowest set bit of the mask
                // picks the letter, none set gives color.
                byte usedROIMask = viewer.getUsedROIs();
				
				int firstUsed = -1;
				
				for(int ctr=0; ctr<8; ctr++)
                    if (((usedROIMask >> ctr) & 1) == 1)
					{	firstUsed = ctr;
						break;
					}
				
				if(firstUsed == -1)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "color" + ")";
				
				else if(firstUsed == 0)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "r" + ")";
				
				else if(firstUsed == 1)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "g" + ")";	
				
				else if(firstUsed == 2)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "b" + ")";	
				
				else if(firstUsed == 3)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "m" + ")";	
			
				else if(firstUsed == 4)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "c" + ")";	
				
				else if(firstUsed == 5)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "y" + ")";	
				
				else if(firstUsed == 6)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "o" + ")";	
				
				else if(firstUsed == 7)
					text = text.substring(0, text.indexOf("ROI(") + "ROI(".length()) + "s" + ")";	
			
			}
			
			else if(text.indexOf("volume") != -1)
			{
				int currentTimepoint = viewer.getCurrentTimepoint() + 1;
				
				text = "volume(" + currentTimepoint + ")";
			}
			
			// Without a selection the text is inserted at the caret and position stays at the
			// start of the inserted text.
			StringBuffer stringBuf = new StringBuffer(textArea.getText());
			
			stringBuf.insert(position, text);
			textArea.setText(stringBuf.toString());
		}
		
		// Any text with a parenthesis is treated as a function template whose first placeholder
		// should be selected for overwriting.
		if(text.indexOf("(") != -1) //because of parentheses
		{
			// Each search covers only the inserted text, so placeholders elsewhere in the expression
			// are never selected.
			String upToInserted = textArea.getText().substring(0, position + text.length());
			// Example: inserting "abs(val)" at position 10 gives upToInserted ending at 18; valPos
			// is 14, so characters 14 to 17 are selected. A plain "(" key has no placeholder and
			// falls through to the caret placement after it.
			int conPos = upToInserted.indexOf("con", position),
			valPos = upToInserted.indexOf("val", position),
			dimPos = upToInserted.indexOf("dim", position);

			//select the nearest placeholder after the caret (-1 means not found)
			if(conPos != -1 && (conPos < valPos || valPos == -1) && (conPos < dimPos || dimPos == -1))
				textArea.select(conPos, conPos + "con".length());

			else if(valPos != -1 && (valPos < conPos || conPos == -1) && (valPos < dimPos || dimPos == -1))
				textArea.select(valPos, valPos + "val".length());
			
			else if (dimPos != -1 && (dimPos < valPos || valPos == -1) && (dimPos < conPos || conPos == -1))
				textArea.select(dimPos, dimPos + "dim".length());
			
			else
				textArea.setCaretPosition(position + text.length());
		}

		else
			textArea.setCaretPosition(position + text.length());
	}
	
	/**
	 * Counts non-null slots, so empty entries in the volume array do not count as open images.
	 */
	private int countOpenVolumes()
	{	int count = 0;
		
		for(int ctr=0; ctr<openVolumesList.length; ctr++)
			if(openVolumesList[ctr] != null)
				count++;
		
		return count;
	}

	/**
	 * Lists each non-null volume after slot 0 as "other(n) = filename", where n is its index in
	 * the array; the whole label is the action command, and actionPerformed trims it back to the
	 * other(n) part.
	 */
	public void makeOtherPopupMenu()
	{	popup = new JPopupMenu();
		
		for(int ctr=1; ctr<openVolumesList.length; ctr++)
		{	if(openVolumesList[ctr] != null)
			{	JMenuItem mi = new JMenuItem("other(" + ctr + ") = " + openVolumesList[ctr].getImageFilename());

				mi.setActionCommand(mi.getText());
				mi.addActionListener(this);
				popup.add(mi);
			}
		}
		
		popup.addPopupMenuListener(this);
	}

	/**
	 * The first five stats names get a color argument, later ones a start, end timepoint range;
	 * actionPerformed rewrites both kinds of placeholder on insertion.
	 */
	public void makeStatsPopupMenu()
	{	popupStats = new JPopupMenu();
		
		
		for(int ctr=0; ctr<ImageOperationTreeNode.STATS_FUNCTION_NAMES.length; ctr++)
		{	JMenuItem mi = null;
            if (ctr < 5)
				mi = new JMenuItem(ImageOperationTreeNode.STATS_FUNCTION_NAMES[ctr] + "(color)");
			else
				mi = new JMenuItem(ImageOperationTreeNode.STATS_FUNCTION_NAMES[ctr] + "(start, end)");

			mi.setActionCommand(mi.getText());
			mi.addActionListener(this);
			popupStats.add(mi);
		}
		
		popupStats.addPopupMenuListener(this);
	}


	/**
	 * Builds the math menu: algebraic functions, then trig functions, then the constants NaN and
	 * pi, each inserting its own label.
	 */
	public void makeAlgebraicPopupMenu()
	{	popupAlgebraic = new JPopupMenu();
		
		for(int ctr=0; ctr<ImageOperationTreeNode.ALGEBRAIC_FUNCTION_NAMES.length; ctr++)
		{	String name = ImageOperationTreeNode.ALGEBRAIC_FUNCTION_NAMES[ctr];
			
			if(ctr == 6) //this function takes two vals versus one
				name += "(val, val)";
			else
				name += "(val)";

			JMenuItem mi = new JMenuItem(name);

			mi.setActionCommand(mi.getText());
			mi.addActionListener(this);
			popupAlgebraic.add(mi);
		}
		
		for(int ctr=0; ctr<ImageOperationTreeNode.TRIG_FUNCTION_NAMES.length; ctr++)
		{	//trig names are listed starting from index 3, wrapping around
			// For ctr 0 to 5 the index runs 3, 4, 5, 0, 1, 2.
			JMenuItem mi = new JMenuItem(ImageOperationTreeNode.TRIG_FUNCTION_NAMES[(ctr+3) % 6] + "(val)");

			mi.setActionCommand(mi.getText());
			mi.addActionListener(this);
			popupAlgebraic.add(mi);
		}
		
		// Constants have no parenthesis, so after insertion the caret simply moves past them.
		JMenuItem mi = new JMenuItem("NaN");
		mi.setActionCommand(mi.getText());
		mi.addActionListener(this);
		popupAlgebraic.add(mi);
		
		mi = new JMenuItem("\u03C0");
		mi.setActionCommand(mi.getText());
		mi.addActionListener(this);
		popupAlgebraic.add(mi);
		
		popupAlgebraic.addPopupMenuListener(this);
	}
	
	/**
	 * Each dimension name inserts itself and has no parenthesis, so the caret lands after it.
	 */
	public void makeDimensionsPopupMenu()
	{	popupDimensions = new JPopupMenu();
		
		for(int ctr=0; ctr<DIMENSIONS.length; ctr++)
		{	String name = DIMENSIONS[ctr];
			JMenuItem mi = new JMenuItem(name);
			
			mi.setActionCommand(mi.getText());
			mi.addActionListener(this);
			popupDimensions.add(mi);
		}
		
		popupDimensions.addPopupMenuListener(this);
	}
	
	
	/**
	 * Index 3 gets a single condition argument and index 4 a condition with two values; other
	 * logic names are inserted bare, followed by the literals true and false.
	 */
	public void makeLogicPopupMenu()
	{	popupLogic = new JPopupMenu();
		
		for(int ctr=0; ctr<ImageOperationTreeNode.LOGIC_FUNCTION_NAMES.length; ctr++)
		{	String name = ImageOperationTreeNode.LOGIC_FUNCTION_NAMES[ctr];
			
			if(ctr == 3)
				name += "(con)";
			else if(ctr == 4)
				name += "(con, val else val)";

			JMenuItem mi = new JMenuItem(name);

			mi.setActionCommand(mi.getText());
			mi.addActionListener(this);
			popupLogic.add(mi);
		}
		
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
	 * The argument pattern depends on the index; indexes not listed in either test, nor 11, are
	 * inserted as bare names with no placeholder.
	 */
	public void makeMiscPopupMenu()
	{	popupMisc = new JPopupMenu();

		for(int ctr=0; ctr<ImageOperationTreeNode.MISC_FUNCTION_NAMES.length; ctr++)
		{	String name = ImageOperationTreeNode.MISC_FUNCTION_NAMES[ctr];
			
			if(ctr == 0 || ctr == 7 || ctr == 8 || ctr == 9)
				name += "(val)";
			else if(ctr == 5 || ctr == 6 || ctr == 10 || ctr == 12)
				name += "(val, val)";
			else if(ctr == 11)
				name += "(con)";

			JMenuItem mi = new JMenuItem(name);

			mi.setActionCommand(mi.getText());
			mi.addActionListener(this);
			popupMisc.add(mi);
		}
		
		popupMisc.addPopupMenuListener(this);
	}

	/**
	 * The two items send "this output" and "new output", which actionPerformed maps to the static
	 * isNewOutput and the button label.
	 */
	public void makeOutputPopupMenu()
	{	popupOutput = new JPopupMenu();

		JMenuItem mi = new JMenuItem("this");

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
	 * Fires when a popup closes without a selection, including the click on its own button; the
	 * stored time is what the 250 ms test in actionPerformed measures from.
	 */
	public void popupMenuCanceled(PopupMenuEvent pme) //close on click
	{	if(pme.getSource() == popup)
			popupTimeCanceled = new Date().getTime();
		else if(pme.getSource() == popupStats)
			popupTrigTimeCanceled = new Date().getTime();
		else if(pme.getSource() == popupAlgebraic)
			popupAlgTimeCanceled = new Date().getTime();
		else if(pme.getSource() == popupLogic)
			popupLogTimeCanceled = new Date().getTime();
		else if(pme.getSource() == popupMisc)
			popupMiscTimeCanceled = new Date().getTime();
		else if(pme.getSource() == popupDimensions)
			popupDimsTimeCanceled = new Date().getTime();
		else if(pme.getSource() == popupOutput)
			popupOutputTimeCanceled = new Date().getTime();
		else if(pme.getSource() == popupHistory)
			popupHistoryTimeCanceled = new Date().getTime();
	}

	
	public void popupMenuWillBecomeVisible(PopupMenuEvent pme){} //when a menu appears

	// Required by PopupMenuListener interface
	public void popupMenuWillBecomeInvisible(PopupMenuEvent pme){} //when menu disappears

	/**
	 * Checks on key press in addition to the document listener, so growth follows keyboard input
	 * too.
	 */
	public void keyPressed(KeyEvent ke)
	{
		checkTextSize();		
	}
	
	/**
	 * Grows the text area in at most two steps. Level 0 grows when the first line is over 50
	 * characters or there are at least 4 lines; level 1 grows when it is over 250 characters or
	 * there are at least 8 lines.
	 */
	private void checkTextSize()
	{
		int offset = 0;
		
		// getLineEndOffset counts lines split by newline characters, not by word wrap, so the
		// offset is the length of the first typed line including its newline. If the call fails,
		// offset stays 0 and only the line count decides.
		try
		{	offset = textArea.getLineEndOffset(0);
		}
		catch(Exception ex){}
		
		if(expandedLevel == 0 && (offset > LONG_EXPRESSION_THRESHOLD || textArea.getLineCount() >=NUM_ROWS))
			increaseTextAreaSize();

		else if(expandedLevel == 1 && (offset > VERY_LONG_EXPRESSION_THRESHOLD || textArea.getLineCount() >=NUM_ROWS_EXPANDED))
			increaseTextAreaSize();
	}

	/**
	 * Each step multiplies the scroller's preferred width by 1.5 and height by 2: 200 by 80
	 * becomes 300 by 160. The unbounded maximum lets the layout grant the new size.
	 */
	private void increaseTextAreaSize()
	{
		expandedLevel += 1;
		
		textAreaScroller.setPreferredSize(new Dimension((int)(textAreaScroller.getPreferredSize().width*1.50), textAreaScroller.getPreferredSize().height*2));
		textAreaScroller.setMinimumSize(textAreaScroller.getPreferredSize());
		textAreaScroller.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		
		// Without a dialog set through setDialog the panel still resizes, but the window is not
		// repacked to fit it.
		if(dialog != null)
			dialog.repack();
	}
	
	public void keyReleased(KeyEvent ke) {}

	public void keyTyped(KeyEvent ke) {}
	
	/**
	 * Reads the current check state; unlike the other getters it stores nothing for the next
	 * dialog.
	 */
	public boolean isApplyDataScale()
	{
		return useDataScale.isSelected();
	}

	/**
	 * Recomputes with the same three conditions used in construction, so the answer is false
	 * unless outside-ROI is chosen in VOI mode with ROIs, and remembers the result for the next
	 * dialog.
	 */
	public boolean isROISliceOnly()
	{
        useOnlyROISlices = onlyROISlices.isSelected() && hasSelectedROIs && isVOIMode && outsideROIButton.isSelected();
		return useOnlyROISlices;
	}
	
	/**
	 * Stores the choice for the next dialog; a single-timepoint volume always yields false because
	 * its box is disabled and unchecked.
	 */
	public boolean isAllTimepoints()
	{
		useAllTimepoints = useTimeseries.isSelected();
		return useAllTimepoints;
	}
	
	/**
	 * Maps the selected radio button to its area code and remembers it; volume is the fallback
	 * when none of the others is selected.
	 */
	public int getImageAreaSelection()
	{
		if(sliceButton.isSelected())
			lastAreaSelection = SLICE;
		
		else if(insideROIButton.isSelected())
			lastAreaSelection = ROI_INSIDE;

		else if(outsideROIButton.isSelected())
			lastAreaSelection = ROI_OUTSIDE;

		else
			lastAreaSelection = VOLUME;
			
		return lastAreaSelection;
	}
	
	/**
	 * Shows a given expression and makes it the one restored next time.
	 */
	public void setResultsText(String string)
	{	textArea.setText(string);
		lastOperation = string;
	}
	
	/**
	 * Returns the raw text, untrimmed, and remembers it; the constructor trims it when restoring.
	 */
	public String getResults()
	{	lastOperation = textArea.getText();
		return lastOperation;
	}

	/**
	 * Reflects the static choice, which persists across dialogs even when no output popup is shown
	 * in an applet.
	 */
	public boolean isOutputToNewImage()
	{	return isNewOutput;
	}
	
	/**
	 * The history button is created here but not placed in this panel; getHistoryButton hands it
	 * to the caller to place.
	 */
	private void makeHistoryButton()
	{
		historyButton = new JButton("History");
		historyButton.setActionCommand("history");
		historyButton.addActionListener(this);
		historyButton.setFocusable(false);
		popupHistory = new JPopupMenu();
	}
	
	public JButton getHistoryButton()
	{	return historyButton;
	}
	
	/**
	 * Rebuilds the history popup from the executive's list each time it is opened, so entries
	 * added after construction appear. A null or empty list yields one inert item.
	 */
	private void updateHistoryPopupMenu()
	{
		popupHistory.removeAll();
		
		LinkedList<String> list = mango.getCalculatorHistory();
		
		if(list == null || list.size() == 0)
		{	JMenuItem mi = new JMenuItem("No history");
			
			mi.setActionCommand("history NONE");
			mi.addActionListener(this);
			popupHistory.add(mi);
		}
		else
		{
			ListIterator<String> it = list.listIterator();
			
			while(it.hasNext())
			{
				String item = it.next();
				
				// Labels are cut to 25 characters plus an ellipsis, for example a 40-character
				// expression shows its first 25; the action command below keeps the untruncated
				// text so choosing it restores the whole expression.
				String command = new String(item);
				
				if(command.length() > MAX_HISTORY_STRING_LENGTH)
					command = command.substring(0, MAX_HISTORY_STRING_LENGTH) + "...";
				
				JMenuItem mi = new JMenuItem(command);

				mi.setActionCommand("history " + item);
				mi.addActionListener(this);
				popupHistory.add(mi);
			}
		}
		
		// Removing before adding keeps a single registration of this listener however many times
		// the menu is rebuilt, so each cancel is recorded once.
		popupHistory.removePopupMenuListener(this);
		popupHistory.addPopupMenuListener(this);
	}
	
	/**
	 * Set after construction by the code that builds the dialog; increaseTextAreaSize uses it to
	 * repack.
	 */
	public void setDialog(JOptionPaneFocusable dialog)
	{
		this.dialog = dialog;
	}
}
