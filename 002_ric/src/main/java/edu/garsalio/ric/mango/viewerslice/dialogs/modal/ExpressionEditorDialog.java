/*
 * Builds a calculator-style Swing panel for writing an image-operation expression as text, with
 * digit, operator and function buttons and popup menus that insert fragments into a text area.
 * Every button and menu item sends its action command to one actionPerformed method. That method
 * either opens a popup, switches the output target, refreshes the data-scale and ROI-slice
 * options, or inserts text at the caret (or over the selection) and then selects the first
 * placeholder argument. The expression is also kept in a class-wide holder, so a panel built later
 * starts with the last expression read or set. Callers read the choices through the getters once
 * the user is done.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.volume.operations.calculation.ImageOperationTreeNode;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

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
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The panel is its own listener for buttons, popup menus and key events on the text area, so the
 * routing lives in the command strings set in createUI and the make*PopupMenu methods.
 */
public class ExpressionEditorDialog extends JPanel implements ActionListener, PopupMenuListener, KeyListener{
	
	private JButton add, algebraicFunctions, clear, decimal, divide, logicFunctions, miscFunctions, multiply,
					otherImage, outputButton, parenClose, parenOpen, statsFunctions, subtract, thisImage;
	/**
	 * Slots are 0 clear, 1 and 2 the two image buttons, 3 to 12 the digits, 13 decimal, 14 and 15
	 * the parentheses, 16 to 19 the operators, 20 dims or value, 21 to 23 the function menus;
	 * actionPerformed relies on slot 20 when it shows the dimensions popup.
	 */
	private JButton[] allButtons;
	private JCheckBox onlyROISlices, useTimeseries;
	private JPopupMenu popup, popupAlgebraic, popupDimensions, popupLogic, popupMisc, popupOutput, popupStats;
	private JRadioButton insideROIButton, outsideROIButton, sliceButton, useDataScale, volumeButton;
	private JTextArea textArea;
	private SliceViewer viewer;
	private boolean hasDefaultDataScales, hasGlobalDataScales, hasSelectedROIs, isNewOutput, isVOIMode;
	/**
	 * Holds the last value worked out by getImageAreaSelection, one of VOLUME, SLICE, ROI_INSIDE
	 * or ROI_OUTSIDE.
	 */
	private int lastAreaSelection;
	/**
	 * Each field holds the wall-clock milliseconds at which its popup was last cancelled; the
	 * popup button checks it before reopening.
	 */
	private long popupAlgTimeCanceled, popupDimsTimeCanceled, popupLogTimeCanceled, popupMiscTimeCanceled,
				 popupOutputTimeCanceled, popupTimeCanceled, popupTrigTimeCanceled;
	private final boolean isLUT;
	/**
	 * Static, so the expression is shared by every instance and carries over from one panel to the
	 * next.
	 */
	private static AtomicReference<String> lastOperation = new AtomicReference<String>();
	
	private static final String TEXT_ROI = "ROI(";
	private static final long serialVersionUID = 1L;
	public static final List<String> DIMENSIONS=CollectionUtilities.immutable(new String[]{"col","row","slice","time"});
	public static final String TEXT_SELF = "self";
	/**
	 * Values returned by getImageAreaSelection.
	 */
	public static final int ROI_INSIDE = 2;
	public static final int ROI_OUTSIDE = 3;
	public static final int SLICE = 1;
	public static final int VOLUME = 0;
	
	public ExpressionEditorDialog(){
		this(false);
	}
	
	/**
	 * createUI must run first, since it creates the text area and the output popup; the other
	 * popups are built afterwards and only need this panel as their listener.
	 */
	public ExpressionEditorDialog(boolean isLUT){
		this.isLUT=isLUT;
		createUI();
		makeDimensionsPopupMenu();
		makeAlgebraicPopupMenu();
		makeLogicPopupMenu();
		makeMiscPopupMenu();		
	}

	/**
	 * Focus goes back to the text area first, so the caret and selection read below are the
	 * user's.
	 */
	public void actionPerformed(final ActionEvent ae){
		textArea.grabFocus();		
		if(ae.getActionCommand().equals("clear")){
		/**************************clear textArea action*********************************/
			textArea.setText("");
			return;
		}
		/**************************other popup action*********************************/
		else if(ae.getActionCommand().equals("other")){
			// A click on the button that closes an open popup fires both the cancel and this
			// action; within 250 ms of a cancel the popup is not reopened, so that click just
			// closes it.
			long timeSinceCancel = new Date().getTime() - popupTimeCanceled;
			if(popup.getComponentCount()>0 && timeSinceCancel>250)popup.show(otherImage,2,35);
			return;
		}
		/**************************dimensions popup action**************************/
		else if(ae.getActionCommand().equals("dims")){
			long timeSinceCancel = new Date().getTime() - popupDimsTimeCanceled;
			// The slot-20 button has no explicit action command, so Swing uses its label; it sends
			// "dims" only when it is not in LUT mode.
			if(popupDimensions.getComponentCount()>0 && timeSinceCancel>250) popupDimensions.show(allButtons[20],2,35);
			return;
		}
		/**************************output popup action**************************/
		else if(ae.getActionCommand().equals("output")){
			long timeSinceCancel = new Date().getTime() - popupOutputTimeCanceled ;
			if(popupOutput.getComponentCount()>0 && timeSinceCancel>250)popupOutput.show(outputButton,2,35);
			return;
		}
		/**************************stats functions popup action*********************************/
		else if(ae.getActionCommand().equals("stats")){
			long timeSinceCancel = new Date().getTime() - popupTrigTimeCanceled;
			if(popupStats.getComponentCount() > 0 && timeSinceCancel > 250)popupStats.show(statsFunctions,2,35);
			return;
		}
		/**************************algebraic functions popup action**************************/
		else if(ae.getActionCommand().equals("math")){
			long timeSinceCancel = new Date().getTime() - popupAlgTimeCanceled;
			if(popupAlgebraic.getComponentCount()>0 && timeSinceCancel>250)popupAlgebraic.show(algebraicFunctions,2,35);
			return;
		}
		/**************************logic functions popup action**************************/
		else if(ae.getActionCommand().equals("bool")){
			long timeSinceCancel = new Date().getTime() - popupLogTimeCanceled;
			if(popupLogic.getComponentCount()>0 && timeSinceCancel>250)popupLogic.show(logicFunctions,2,35);
			return;
		}
		/**************************misc functions popup action**************************/
		else if(ae.getActionCommand().equals("misc")){
			long timeSinceCancel = new Date().getTime() - popupMiscTimeCanceled;
			if(popupMisc.getComponentCount()>0 && timeSinceCancel>250)popupMisc.show(miscFunctions,2,35);
			return;
		}
		/**************************new/this image popup action**************************/
		else if(ae.getActionCommand().equals("new output")){
			isNewOutput = true;
			outputButton.setText("new");
			return;
		}
		else if(ae.getActionCommand().equals("this output")){
			isNewOutput = false;
			outputButton.setText("this");
			return;
		}
		/**************************Update the DataScale options**************************/
		else if(ae.getActionCommand().equals("Update DataScale")){
			// Default data scales always turn the option off and lock it.
			if(hasDefaultDataScales){
				useDataScale.setSelected(false);
				useDataScale.setEnabled(false);
			}			
			else if(volumeButton.isSelected() || (insideROIButton.isSelected() || outsideROIButton.isSelected()) && isVOIMode){
				useDataScale.setEnabled(true);
				if(hasGlobalDataScales) useDataScale.setSelected(false);
				else useDataScale.setSelected(true);
			}
			else if(sliceButton.isSelected() || (insideROIButton.isSelected() || outsideROIButton.isSelected()) && !isVOIMode){
				useDataScale.setSelected(false);
				useDataScale.setEnabled(false);
			}
			
			// The ROI-slices box is enabled only for outside-ROI in VOI mode with ROIs selected;
			// otherwise it is also cleared, so isROISliceOnly cannot report a stale tick.
			if(hasSelectedROIs && isVOIMode && outsideROIButton.isSelected()){
				onlyROISlices.setEnabled(true);
			}
			else{
				onlyROISlices.setSelected(false);
				onlyROISlices.setEnabled(false);
			}	
			return;
		}
		else if(ae.getActionCommand().equals("Only ROI Slices")){
			return;
		}
		// Every other command inserts text into the expression.
		String text = "";
		
	/**************************insert text action*********************************/
		
		int position = textArea.getCaretPosition();
		int selectionStart = textArea.getSelectionStart();
		int selectionEnd = textArea.getSelectionEnd();
		
		if(selectionStart != selectionEnd){
			if(ae.getActionCommand().equals(TEXT_SELF)){
				text = ((JButton)ae.getSource()).getText();
			}
			else if(ae.getActionCommand().indexOf("other") != -1){
				// Commands containing "other" are cut to their first nine characters and trimmed
				// before insertion.
				text = ae.getActionCommand().substring(0,9).trim();
			}
			else{
				text = ae.getActionCommand();			
			}
			
			// Fragments are rewritten before insertion: one with both start and end gets the full
			// time range, e.g. name(start, end) with 20 timepoints becomes name(1, 20); anything
			// after ROI( becomes color); anything with volume becomes volume(k), where k is the
			// current timepoint plus one, so index 0 gives volume(1).
			if(text.indexOf("start") != -1 && text.indexOf("end") != -1){
				text = text.substring(0,text.indexOf('(')) + "(1, " +
							viewer.getVolume().getNumTimepoints() + ")";
			}
			else if(text.indexOf(TEXT_ROI) != -1){
				text = text.substring(0,text.indexOf(TEXT_ROI) + TEXT_ROI.length()) + "color)";
			}
			else if(text.indexOf("volume") != -1){
				int currentTimepoint = viewer.getCurrentTimepoint()+1;
				text = "volume("+currentTimepoint+")";
			}
			
			// The selected text is replaced by the fragment, and position is moved to the
			// selection start, so the placeholder search below starts at the inserted text.
			StringBuffer stringBuf = new StringBuffer(textArea.getText());
			stringBuf.replace(selectionStart,selectionEnd,text);
			textArea.setText(stringBuf.toString());
			textArea.setCaretPosition(selectionStart);			
			position = textArea.getCaretPosition();
		}
		else{
			if(ae.getActionCommand().equals(TEXT_SELF)){
				text = ((JButton)ae.getSource()).getText();
			}
			else if(ae.getActionCommand().indexOf("other") != -1){
				text = ae.getActionCommand().substring(0,9).trim();
			}
			else{
				text = ae.getActionCommand();			
			}
			
			// Same rewriting as the selection branch, but the fragment goes in at the caret and
			// nothing is removed.
			if(text.indexOf("start") != -1 && text.indexOf("end") != -1){
				text = text.substring(0,text.indexOf('(')) + "(1, " +
							viewer.getVolume().getNumTimepoints() + ")";
			}
			else if(text.indexOf(TEXT_ROI) != -1){
				text = text.substring(0,text.indexOf(TEXT_ROI) + TEXT_ROI.length()) + "color)";
			}
			else if(text.indexOf("volume") != -1){
				int currentTimepoint = viewer.getCurrentTimepoint()+1;
				text = "volume("+currentTimepoint+")";
			}
			
			StringBuffer stringBuf = new StringBuffer(textArea.getText());	
			stringBuf.insert(position,text);
			textArea.setText(stringBuf.toString());
		}	
		
		// select the first placeholder argument of an inserted function
		if(text.indexOf('(') != -1){
			// Cutting the text after the inserted fragment limits the search to that fragment, so
			// placeholders further along in the expression are never picked.
			String upToInserted = textArea.getText().substring(0, position + text.length());
			int conPos = upToInserted.indexOf("condition", position);
			int valPos = upToInserted.indexOf("value", position);
			int dimPos = upToInserted.indexOf("dim", position);
			// The earliest of condition, value and dim is selected so that typing replaces it; for
			// example, inserting name(condition, value else value) at offset 0 selects characters
			// 5 to 14, the word condition.
			if(conPos !=- 1 && (conPos < valPos || valPos == -1) && (conPos < dimPos || dimPos == -1)){
				textArea.select(conPos,conPos + "condition".length());
			}
			else if(valPos != -1 && (valPos < conPos || conPos == -1) && (valPos < dimPos || dimPos == -1)){
				textArea.select(valPos,valPos + "value".length());
			}
			else if(dimPos != -1 && (dimPos < valPos || valPos == -1) && (dimPos < conPos || conPos == -1)){
				// The length 3 is the length of "dim".
				textArea.select(dimPos,dimPos + 3);
			}
			else{
				// If the fragment has a parenthesis but no placeholder, such as volume(1), the
				// caret goes just past it.
				textArea.setCaretPosition(position + text.length());
			}
		}
		else{
			textArea.setCaretPosition(position + text.length());
		}
	}
	
	public int getImageAreaSelection(){
		// With no slice button the result is VOLUME; otherwise the first selected option among
		// slice, inside and outside wins, and VOLUME when none is selected.
		if(sliceButton == null) lastAreaSelection= VOLUME;
		else if(sliceButton.isSelected()) lastAreaSelection= SLICE;
		else if(insideROIButton.isSelected()) lastAreaSelection= ROI_INSIDE;
		else if(outsideROIButton.isSelected()) lastAreaSelection= ROI_OUTSIDE;
		else{
			lastAreaSelection= VOLUME;
		}
		return lastAreaSelection;
	}
	
	public String getResults(){
		// Reading the results also stores them in the shared holder, so the next panel opens with
		// this expression.
		lastOperation.set(textArea.getText());
		return(lastOperation.get());
	}
	
	public boolean isAllTimepoints(){
		// Both this and isApplyDataScale report false when their control was never created.
		return useTimeseries != null && useTimeseries.isSelected();
	}
	
	public boolean isApplyDataScale(){
		return useDataScale != null && useDataScale.isSelected();
	}
	
	public boolean isOutputToNewImage(){
		return isNewOutput;
	}
		
	public boolean isROISliceOnly(){
		// Tests the same conditions that enable the box in the Update DataScale branch, so a
		// checked but disabled box counts as false.
		return ((hasSelectedROIs && isVOIMode && onlyROISlices != null && outsideROIButton.isSelected() && onlyROISlices.isSelected()));
	}

	public void keyPressed(final KeyEvent ke){
		final int keyCode = ke.getKeyCode();

		if(keyCode == KeyEvent.VK_DOWN){
			// Down jumps to the end of the text and Up to its start, as the area is a short
			// wrapped editor.
			textArea.setCaretPosition(textArea.getText().length());
		}
		else if(keyCode == KeyEvent.VK_UP){
			textArea.setCaretPosition(0);
		}
		else if(keyCode == KeyEvent.VK_ENTER){
			// Enter clicks the root pane's default button, so this expects the panel to sit in a
			// window that has set one.
			getRootPane().getDefaultButton().doClick();
		}
	}

	public void keyReleased(final KeyEvent ke){}//empty definition

	public void keyTyped(final KeyEvent ke){}//empty definition
	
	public void popupMenuCanceled(final PopupMenuEvent pme){
		// Only the popup that was cancelled gets a new time; the stats popup stores its time in
		// the Trig field.
		if(pme.getSource() == popup) popupTimeCanceled = new Date().getTime();
		else if(pme.getSource() == popupStats) popupTrigTimeCanceled = new Date().getTime();
		else if(pme.getSource() == popupAlgebraic) popupAlgTimeCanceled = new Date().getTime();
		else if(pme.getSource() == popupLogic) popupLogTimeCanceled = new Date().getTime();
		else if(pme.getSource() == popupMisc) popupMiscTimeCanceled = new Date().getTime();
		else if(pme.getSource()==popupDimensions) popupDimsTimeCanceled = new Date().getTime();
		else if(pme.getSource()==popupOutput) popupOutputTimeCanceled = new Date().getTime();
	}

	public void popupMenuWillBecomeInvisible(final PopupMenuEvent pme){}//empty definition

	public void popupMenuWillBecomeVisible(final PopupMenuEvent pme){}//empty definition		

	/**
	 * Replaces the shown expression and the shared one together, so getResults and the next panel
	 * agree with it.
	 */
	public synchronized void setResultsText(final String string){
		textArea.setText(string);
		lastOperation.set(string);
	}
	
	private final void createUI(){
		
	/**All buttons on the dialog**/
		allButtons = new JButton[28];
		
		// Buttons with TEXT_SELF insert their own label; the others send their command string,
		// which for some differs from the label.
		allButtons[0] = clear = new JButton("clear");
		clear.setActionCommand("clear");
		
		allButtons[1] = thisImage = new JButton("");
		thisImage.setEnabled(false);
		
		allButtons[2] = otherImage = new JButton("");
		otherImage.setEnabled(false);
		
		final JButton[] nums = new JButton[10];
		for(int ctr=0;ctr<10;ctr++){
			allButtons[3 + ctr] = (nums[ctr]=new JButton("" + ctr));
			nums[ctr].setActionCommand(TEXT_SELF);
		}
			// On Mac a different glyph is shown, but the command is always ".", so the inserted
			// text does not change.
			String decimalString = (Platform.MAC) ? "\u2219" : ".";
		allButtons[13] = decimal = new JButton(decimalString);
		decimal.setActionCommand(".");
		
		allButtons[14] = parenOpen = new JButton("(");
		parenOpen.setActionCommand(TEXT_SELF);
		
		allButtons[15] = parenClose = new JButton(")");
		parenOpen.setActionCommand(TEXT_SELF);
		
		// The labels use the multiply and divide signs, while the commands insert * and /.
		allButtons[16] = multiply = new JButton("\u00D7");
		multiply.setActionCommand("*");
		
		allButtons[17] = divide = new JButton("\u00F7");
		divide.setActionCommand("/");
		
		allButtons[18] = add = new JButton("+");
		add.setActionCommand("+");
		
		allButtons[19] = subtract = new JButton("-");
		subtract.setActionCommand("-");
		
		// The slot-20 button gets no action command, so it sends its label: value in LUT mode,
		// dims otherwise.
		if(isLUT) allButtons[20] = statsFunctions = new JButton("value");
		else allButtons[20] = statsFunctions = new JButton("dims");
		
		// These labels match the math, bool and misc branches of actionPerformed, which open the
		// matching popups.
		allButtons[21] = algebraicFunctions = new JButton("math");
		allButtons[22] = logicFunctions = new JButton("bool");
		allButtons[23] = miscFunctions = new JButton("misc");
		
		final JPanel buttonPanelBottom = new JPanel(new GridLayout(2,4));
		buttonPanelBottom.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));
		// GridLayout ignores the Integer constraint, and the int is an insertion index, so the
		// later adds at 0 to 3 push the function buttons back: the operators end up in the first
		// row and math, bool, dims or value, misc in the second.
		buttonPanelBottom.add(algebraicFunctions,Integer.valueOf(0),0);
		buttonPanelBottom.add(logicFunctions,Integer.valueOf(0),1);
		buttonPanelBottom.add(statsFunctions,Integer.valueOf(0),2);
		buttonPanelBottom.add(miscFunctions,Integer.valueOf(0),3);
		buttonPanelBottom.add(multiply,Integer.valueOf(1),0);
		buttonPanelBottom.add(divide,Integer.valueOf(1),1);
		buttonPanelBottom.add(add,Integer.valueOf(1),2);
		buttonPanelBottom.add(subtract,Integer.valueOf(1),3);

		final JPanel buttonPanelTop = new JPanel(new GridLayout(4,4));
		buttonPanelTop.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));

		// With insertion indexes, each later row goes in front of the earlier ones, giving 7 8 9
		// and the this-image button on top, then 4 5 6 and other-image, then 1 2 3 and (, then 0,
		// decimal, clear and ) at the bottom.
		buttonPanelTop.add(nums[0],Integer.valueOf(0),0);
		buttonPanelTop.add(decimal,Integer.valueOf(0),1);
		buttonPanelTop.add(clear,Integer.valueOf(0),2);
		buttonPanelTop.add(parenClose,Integer.valueOf(0),3);
		
		buttonPanelTop.add(nums[1],Integer.valueOf(1),0);
		buttonPanelTop.add(nums[2],Integer.valueOf(1),1);
		buttonPanelTop.add(nums[3],Integer.valueOf(1),2);
		buttonPanelTop.add(parenOpen,Integer.valueOf(1),3);
		
		buttonPanelTop.add(nums[4],Integer.valueOf(2),0);
		buttonPanelTop.add(nums[5],Integer.valueOf(2),1);
		buttonPanelTop.add(nums[6],Integer.valueOf(2),2);
		buttonPanelTop.add(otherImage,Integer.valueOf(2),3);
		
		buttonPanelTop.add(nums[7],Integer.valueOf(3),0);
		buttonPanelTop.add(nums[8],Integer.valueOf(3),1);
		buttonPanelTop.add(nums[9],Integer.valueOf(3),2);
		buttonPanelTop.add(thisImage,Integer.valueOf(3),3);
		
		final JPanel buttonPanel = new JPanel();	
		final BoxLayout layoutButtonPanel = new BoxLayout(buttonPanel,BoxLayout.Y_AXIS);
		buttonPanel.setLayout(layoutButtonPanel);

		buttonPanel.add(buttonPanelTop);
		buttonPanel.add(buttonPanelBottom);
		
		// Slots 24 to 27 are never filled and are skipped; the buttons are made non-focusable so a
		// click leaves focus, caret and selection in the text area.
		for(final JButton allButton:allButtons){
			if(allButton!=null) {
				allButton.setFocusable(false);
				allButton.addActionListener(this);
			}
		}
	
	/**lines wrap, so the text only scrolls vertically**/
		textArea = new JTextArea(5,22);
		textArea.addKeyListener(this);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);		

		// A new panel starts with the last expression, trimmed.
		if(lastOperation.get() != null) textArea.setText(lastOperation.get().trim());

		final JScrollPane textAreaScroller = new JScrollPane(textArea,
									ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
									ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		final JLabel thisLabel = new JLabel("= ");
		// The label follows isNewOutput, and the two output menu items keep it in step afterwards.
		outputButton = new JButton(isNewOutput ? "new" : "this");
		outputButton.setFocusable(false);
		outputButton.setActionCommand("output");
		outputButton.addActionListener(this);
		
		makeOutputPopupMenu();
		
		final JPanel outputPanel = new JPanel();
		outputPanel.add(outputButton);
		outputPanel.add(thisLabel);
		
		final JPanel textPanel = new JPanel();
		textPanel.add(textAreaScroller);
				
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		add(buttonPanel);
		add(textPanel);
	}

	private void makeAlgebraicPopupMenu(){
		popupAlgebraic = new JPopupMenu();
		JMenuItem mi;
		for(int ctr = 0; ctr < ImageOperationTreeNode.ALGEBRAIC_FUNCTION_NAMES.size(); ctr++){
			String name=ImageOperationTreeNode.ALGEBRAIC_FUNCTION_NAMES.get(ctr);
			// Index 6 of the algebraic names takes two arguments, and every other takes one; the
			// value placeholders are selected after insertion.
			if(ctr==6) name=name+"(value, value)";
			else name=name+"(value)";
			mi=new JMenuItem(name);
			mi.setActionCommand(mi.getText());
			mi.addActionListener(this);
			popupAlgebraic.add(mi);
		}
		// Trig names are listed after the algebraic ones, each with one value argument, and the pi
		// item inserts only the symbol.
		for(final String element:ImageOperationTreeNode.TRIG_FUNCTION_NAMES){
			mi = new JMenuItem(element + "(value)");
			mi.setActionCommand(mi.getText());
			mi.addActionListener(this);
			popupAlgebraic.add(mi);
		}
		mi = new JMenuItem("\u03c0");
		mi.setActionCommand(mi.getText());
		mi.addActionListener(this);
		popupAlgebraic.add(mi);
		popupAlgebraic.addPopupMenuListener(this);
	}
	
	private void makeDimensionsPopupMenu(){
		popupDimensions=new JPopupMenu();
		JMenuItem mi;
		// Dimension names are inserted as bare words with no arguments.
		for(final String name:DIMENSIONS){
			mi=new JMenuItem(name);
			mi.setActionCommand(mi.getText());
			mi.addActionListener(this);
			popupDimensions.add(mi);
		}
		popupDimensions.addPopupMenuListener(this);	
	}

	private void makeLogicPopupMenu(){
		popupLogic = new JPopupMenu();
		JMenuItem mi;
		for(int ctr = 0; ctr < ImageOperationTreeNode.LOGIC_FUNCTION_NAMES.size(); ctr++){
			String name=ImageOperationTreeNode.LOGIC_FUNCTION_NAMES.get(ctr);
			// Only index 3 (one condition) and index 4 (condition, value else value) get argument
			// templates; the other logic names go in bare.
			if(ctr==3) name=name+"(condition)";
			else if(ctr==4) name=name+"(condition, value else value)";
			mi = new JMenuItem(name);
			mi.setActionCommand(mi.getText());
			mi.addActionListener(this);
			popupLogic.add(mi);
		}
		mi = new JMenuItem("true");
		mi.setActionCommand(mi.getText());
		mi.addActionListener(this);
		popupLogic.add(mi);
		
		mi = new JMenuItem("false");
		mi.setActionCommand(mi.getText());
		mi.addActionListener(this);
		popupLogic.add(mi);
		
		popupLogic.addPopupMenuListener(this);		
	}
	
	private void makeMiscPopupMenu(){
		popupMisc = new JPopupMenu();
		JMenuItem mi;
		// The list is read from index 5 onward; indexes 5, 6, 10 and 12 get two values, 7 to 9 one
		// value, 11 a condition, and any others go in bare.
		for(int ctr = 5; ctr < ImageOperationTreeNode.MISC_FUNCTION_NAMES.size(); ctr++){
			String name=ImageOperationTreeNode.MISC_FUNCTION_NAMES.get(ctr);
			if(ctr==0 || ctr==7 || ctr==8 || ctr==9) name=name+"(value)";
			else if(ctr==5 || ctr==6 || ctr==10 || ctr==12) name=name+"(value, value)";
			else if(ctr==11) name=name+"(condition)";
			mi = new JMenuItem(name);
			mi.setActionCommand(mi.getText());
			mi.addActionListener(this);
			popupMisc.add(mi);
		}

		popupMisc.addPopupMenuListener(this);		
	}
	
	private void makeOutputPopupMenu(){
		popupOutput = new JPopupMenu();
		JMenuItem mi = new JMenuItem("this");
		// The commands differ from the labels so that actionPerformed can tell them apart from
		// inserted text; the button label is then set to match.
		mi.setActionCommand("this output");
		mi.addActionListener(this);
		popupOutput.add(mi);
		
		mi = new JMenuItem("new");
		mi.setActionCommand("new output");
		mi.addActionListener(this);
		popupOutput.add(mi);
		
		popupOutput.addPopupMenuListener(this);			
	}
}
