package edu.garsalio.ric.mango.viewerslice.dialogs.calculator;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.components.MangoDropDownButton;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.operations.calculation.ImageOperationTreeNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;

import org.apache.commons.lang3.StringUtils;

/**
 * GUI for running image calculations in Mango.
 *
 */
public class ImageCalculatorTool implements ActionListener, PopupMenuListener, KeyListener, ViewerAssociated
{
    private JButton otherImage, outputButton;
    private JButton statsFunctions,  algebraicFunctions, logicFunctions, miscFunctions;
    private JButton historyButton;
    private JCheckBox onlyROISlices, applyTransformBox, useTimeseries;
    private JFrame frame;
    private JPopupMenu popup, popupStats, popupAlgebraic, popupLogic, popupMisc, popupOutput, popupHistory;
    private JRadioButton allVoxelsButton, insideROIButton, outsideROIButton;
    private JScrollPane textAreaScroller;
    private JTextArea textArea;


    private boolean hasSelectedROIs, isNewOutput, useAllTimepoints;
    private int expandedLevel;
    private static int lastAreaSelection;
    private long popupAlgTimeCanceled,popupHistoryTimeCanceled, popupLogTimeCanceled,
    	popupMiscTimeCanceled, popupOutputTimeCanceled, popupTimeCanceled, popupTrigTimeCanceled;

    private final Mango mango;
    private final SliceViewer viewer;
    private final VolumeManager[] openVolumesList;
    private final boolean isVOIMode;

	//Actions that can be performed
	public static final String ACTION_BOOL = "ACTION_BOOL";
	public static final String ACTION_MATH = "ACTION_MATH";
	public static final String ACTION_MISC = "ACTION_MISC";
	public static final String ACTION_OTHER = "other";
	public static final String ACTION_SELF = "self";
	public static final String ACTION_STATS = "ACTION_STATS";
	public static final String ACTION_UPDATE_DATA_SCALE = "Update DataScale";

    public static final String DESCRIPTION = "Calculator";

    public static final String TEXT_ROI = "ROI(";
    public static final String TEXT_THIS = "this";

    //if the text area goes over this many characters, expand it
    public static final int LONG_EXPRESSION_THRESHOLD = 50;

    //maximum number of characters to include in a history menu item
    public static final int MAX_HISTORY_STRING_LENGTH = 25;


    //number of columns in the text area
    public static final int NUM_COLS = 25;

    //number of rows in the text area on startup
    public static final int NUM_ROWS = 4;

    //number of rows in the text area on after expansion
    public static final int NUM_ROWS_EXPANDED = 8;

    //if the text area goes over this many characters and has already been expanded, expand it again
    public static final int VERY_LONG_EXPRESSION_THRESHOLD = 250;

    //last operation that the user has performed
    private static AtomicReference<String> lastOperation = new AtomicReference<String>();

    /**
     * JButton for using in the subpanel meant for selecting functions
     *
     */
    class CalculatorButton extends JButton
    {
		private static final long serialVersionUID = 1L;
		public CalculatorButton(final String text)
        {
            super(text);
            // Non-focusable buttons leave the caret and selection in the text area, and
            // actionPerformed relies on them to decide where to insert.
            setFocusable(false);
            addActionListener(ImageCalculatorTool.this);
        }
    }

    /**
     * JButtons for using in the subpanel meant for selecting functions that have drop down menus.
     *
     */
    class DropDownButton extends MangoDropDownButton
    {
		private static final long serialVersionUID = 1L;
		public DropDownButton(final String text)
        {
            super(text);
            addActionListener(ImageCalculatorTool.this);
        }
    }

    /**
     * Calculator tool, which allows the users to first type in a string function and have that function applied to their image
     * @param mango
     * @param viewer
     * @param volumes
     */
    public ImageCalculatorTool(Mango mango, SliceViewer viewer, VolumeManager[] volumes)
    {
        //keep a reference to the viewer
        this.mango = mango;
        this.viewer = viewer;
        this.openVolumesList = volumes;

        // The VOI mode is captured once, so later mode changes in the viewer are not seen by this
        // window.
        isVOIMode = viewer.isMultiSliceMode();

        //creates the UI
        createUI();


        makeOtherPopupMenu();
        makeStatsPopupMenu();
        makeAlgebraicPopupMenu();
        makeLogicPopupMenu();
        makeMiscPopupMenu();
        makeHistoryButton();
        updateHistoryPopupMenu();
    }

    /**
     * Performs an action, such as pressing a button.
     */
    @Override
	public void actionPerformed(ActionEvent event)
    {
    	// Focus goes back to the text area first, so the caret stays visible after any button or
    	// menu action.
    	textArea.grabFocus();
        if (event.getActionCommand().equals("Run Calculation"))
        {
            // if there is an operation in progress, just return, don't do anything else
            if (viewer.isInWorkingState())
            {
                // A run is ignored while the viewer is busy, so two calculations never overlap.
                return;
            }

            //if user checked to apply transform, apply it first; the calculation runs afterwards
            if (applyTransformBox.isSelected())
            {
            	//apply the transform
                if (viewer.isUsingTransform() && !viewer.getCurrentTransform().isIdentity())
                {
                    applyTransform();
                }
                //apply the transform in world space
                else if (viewer.getBaseVolume().isWorldSpaceOnly() && viewer.isWorldMode())
                {
                    applyTransformWorld();
                }
                else
                {
                    runCalculation();
                }
            }
            else
            {
            	//just run the calc
                runCalculation();
            }
        }
        else if (event.getActionCommand().equals("clear"))
        {
        	//clear the text area
            textArea.setText("");
        }
        else if (event.getActionCommand().equals(ACTION_OTHER))
        {
            // Clicking the button while its popup is open first cancels the popup, which stamps
            // popupTimeCanceled, and then fires this action. The 250 ms gap stops that same click
            // from reopening the menu.
            long timeSinceCancel = (new Date()).getTime() - popupTimeCanceled;
            if (popup.getComponentCount() > 0 && timeSinceCancel > 250)
            {
                popup.show(otherImage, 2, 35);
            }
        }
        else if (event.getActionCommand().equals("output"))
        {
            long timeSinceCancel = (new Date()).getTime() - popupOutputTimeCanceled;
            if (popupOutput.getComponentCount() > 0 && timeSinceCancel > 250)
            {
                popupOutput.show(outputButton, 2, 35);
            }
        }
        else if (event.getActionCommand().equals(ACTION_STATS))
        {
            long timeSinceCancel = (new Date()).getTime() - popupTrigTimeCanceled;
            if (popupStats.getComponentCount() > 0 && timeSinceCancel > 250)
            {
                popupStats.show(statsFunctions, 2, 35);
            }
        }
        else if (event.getActionCommand().equals(ACTION_MATH))
        {
            long timeSinceCancel = (new Date()).getTime() - popupAlgTimeCanceled;
            if (popupAlgebraic.getComponentCount() > 0 && timeSinceCancel > 250)
            {
                popupAlgebraic.show(algebraicFunctions, 2, 35);
            }
        }
        else if (event.getActionCommand().equals("Show History"))
        {
            long timeSinceCancel = (new Date()).getTime() - popupHistoryTimeCanceled;
            if (popupHistory.getComponentCount() > 0 && timeSinceCancel > 250)
            {
            	// The popup always has at least one item after construction, so this check does
            	// not block showing the history.
            	updateHistoryPopupMenu();
                popupHistory.show(historyButton, 2, 35);
            }
        }
        else if(event.getActionCommand().startsWith("history"))
        {
            String historyItem = event.getActionCommand();
            // "history " is 8 characters, so this strips the prefix from the command built at
            // 1202. An entry whose text is exactly NONE is handled like the placeholder.
            historyItem = historyItem.substring(8);

            if(historyItem.equals("NONE"))
                return;

            textArea.setText(historyItem);
            return;
        }
        else if (event.getActionCommand().equals(ACTION_BOOL))
        {
            long timeSinceCancel = (new Date()).getTime() - popupLogTimeCanceled;
            if (popupLogic.getComponentCount() > 0 && timeSinceCancel > 250)
            {
                popupLogic.show(logicFunctions, 2, 35);
            }
        }
        else if (event.getActionCommand().equals(ACTION_MISC))
        {
            long timeSinceCancel = (new Date()).getTime() - popupMiscTimeCanceled;
            if (popupMisc.getComponentCount() > 0 && timeSinceCancel > 250)
            {
                popupMisc.show(miscFunctions, 2, 35);
            }
        }
        else if (event.getActionCommand().equals("new output"))
        {
            // The output target is only stored here and is read when the calculation runs.
            isNewOutput = true;
            outputButton.setText("new");
        }
        else if (event.getActionCommand().equals("this output"))
        {
            isNewOutput = false;
            outputButton.setText(TEXT_THIS);
        }
        else if (event.getActionCommand().equals(ACTION_UPDATE_DATA_SCALE))
        {
            // The ROI-slice option only makes sense for outside-ROI runs in VOI mode with ROIs.
            // Otherwise it is cleared as well as disabled, so a stale tick cannot apply.
            if (hasSelectedROIs&&isVOIMode&&outsideROIButton.isSelected())
            {
                onlyROISlices.setEnabled(true);
            }
            else
            {
                onlyROISlices.setSelected(false);
                onlyROISlices.setEnabled(false);
            }
        }
        else if (event.getActionCommand().equals("Only ROI Slices"))
        {
            //the checkbox state is read when the calculation runs
        }
        else
        {            
            String text = ""; //text that will be displayed in the box
            int position = textArea.getCaretPosition(); //text pos of the cursor
            
            int selectionStart = textArea.getSelectionStart(); //returns the start of the selection block of text
            int selectionEnd = textArea.getSelectionEnd(); //returns the end of the selection
            
            //when the user has selected a block of text in the text area
            if(selectionStart!=selectionEnd)
            {                
                //get the text from the button that was pressed
                if(event.getActionCommand().equals(ACTION_SELF))
                {
                    text = ((JButton)event.getSource()).getText();
                }
                else if(event.getActionCommand().indexOf(ACTION_OTHER)!=-1)
                {
                    // The command looks like "other(12) = file". Keeping the first 9 characters
                    // and trimming gives "other(12)" or, for one digit, "other(1)". Any command
                    // containing "other" takes this branch.
                    text = event.getActionCommand().substring(0, 9).trim(); //"other(1)" for example, have to trim extra whitespace
                }
                else
                {
                    text = event.getActionCommand();
                }
               
                // For convenience, by default enter the min and max possible indexes. 
                if(text.indexOf("start") != -1 && text.indexOf("end") != -1)
                {
                	// A "(start, end)" template is filled with the full timepoint range. With 20
                	// timepoints, "name(start, end)" becomes "name(1, 20)". This is checked before
                	// "index" and "volume".
                	text = text.substring(0, text.indexOf('(')) + "(1, " + viewer.getVolume().getNumTimepoints() + ")";
                }
                // Fill in ROI(index) with the currently selected ROI
                else if (text.indexOf("index")!=-1)
                {
                	// "name(index)" gets the current ROI number, e.g. "name(2)" when ROI 2 is
                	// current. Any text containing "index" is rebuilt this way.
                	text = text.substring(0, text.indexOf('('))+'('+viewer.getROIManager().getCurrentROI()+')';
                }
                else if (text.indexOf("volume")!=-1)
                {
                	// The timepoint is shifted by one for the expression, so timepoint 0 becomes
                	// "volume(1)". Any text containing "volume" is replaced whole.
                	int currentTimepoint = viewer.getCurrentTimepoint()+1;
                    text = "volume("+currentTimepoint+')';
                }
                
                //replace the text between the start and end of the text selection with the text
                StringBuffer stringBuf = new StringBuffer(textArea.getText());
                stringBuf.replace(selectionStart, selectionEnd, text);
                
                textArea.setText(stringBuf.toString());
                
                	//Setting the caret position to the beginning of the replaced text
                	textArea.setCaretPosition(selectionStart);
                	// Moving position to the start of the replaced text makes the placeholder
                	// search below begin at the new text.
                	position = textArea.getCaretPosition(); //Update our iteration
            }
            else
            {
                //get the text from the button that was pressed
                if(event.getActionCommand().equals(ACTION_SELF))
                {
                    text = ((JButton)event.getSource()).getText();
                }
                else if(event.getActionCommand().indexOf(ACTION_OTHER)!=-1)
                {
                    // Same cut as in the selection branch, e.g. "other(3) = file" becomes
                    // "other(3)".
                    text = event.getActionCommand().substring(0, 9).trim(); //"other(1)" for example, have to trim extra whitespace
                }
                else
                {
                    text = event.getActionCommand();
                }
                
                // For convenience, by default enter the min and max possible indexes. 
                if(text.indexOf("start") != -1 && text.indexOf("end") != -1)
                {
                	// Same template filling as the selection branch: start and end become 1 and
                	// the number of timepoints.
                	text = text.substring(0, text.indexOf('(')) + "(1, " + viewer.getVolume().getNumTimepoints() + ")";
                }
                // Fill in ROI(index) with the currently selected ROI
                else if (text.indexOf("index")!=-1)
                {
                	text = text.substring(0, text.indexOf('('))+'('+viewer.getROIManager().getCurrentROI()+')';
                }
                else if (text.indexOf("volume")!=-1)
                {
                	int currentTimepoint = viewer.getCurrentTimepoint()+1;
                    text = "volume("+currentTimepoint+')';
                }
                
                //insert the text at the cursor position
                StringBuffer stringBuf = new StringBuffer(textArea.getText());
                stringBuf.insert(position, text);
                textArea.setText(stringBuf.toString());
            }
            
            //if the text has a parenthesis character in it (a replacement text is found in parentheses in the text)
            if(text.indexOf('(')!=-1)
            {
                //look for certain strings that should be highlighted
                String upToInserted = textArea.getText().substring(0, position+text.length());
                int conPos = upToInserted.indexOf("condition", position);
                int valPos = upToInserted.indexOf("value", position);
                int dimPos = upToInserted.indexOf("dim", position);
                
                //select the string if it has been found
                if(conPos!=-1 && (conPos<valPos || valPos==-1) && (conPos<dimPos || dimPos==-1))
                {
                    textArea.select(conPos, conPos+("condition").length());
                }
                else if(valPos!=-1 && (valPos<conPos || conPos==-1) && (valPos<dimPos || dimPos==-1))
                {
                    textArea.select(valPos, valPos+("value").length());
                }
                else if(dimPos!=-1 && (dimPos<valPos || valPos==-1) && (dimPos<conPos || conPos==-1))
                {
                    textArea.select(dimPos, dimPos+3); //don't highlight the ( character, "dim" is only 3 letters
                }
                else
                {
                    textArea.setCaretPosition(position+text.length());
                }
            }
            else
            {
                //position cursor behind the added text
                //if there was more text to the right of the text, it will remain to the right of the cursor
                textArea.setCaretPosition(position+text.length());
            }
        }
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }


    /**
     * Get the main JFrame of this dialog.
     * @return
     */
    public JFrame getFrame()
    {
        return frame;
    }


    /**
     * Get the section of the image the user has selected. Whole image, inside the ROI, or outside the ROI.
     * @return
     */
    public int getImageAreaSelection()
    {
        // Region codes: 0 means whole image in multislice mode, 1 means slice mode, 2 means inside
        // the ROI and 3 means outside it. The ROI buttons take priority over the mode.
        if(insideROIButton.isSelected())
        {
        	//0: whole image, 1: slice mode, 2: inside roi, 3: outside roi
            lastAreaSelection = 2;
        }
        else if(outsideROIButton.isSelected())
        {
        	//0: whole image, 1: slice mode, 2: inside roi, 3: outside roi
            lastAreaSelection = 3;
        }
        else if(mango.isMultisliceMode())
        {
        	//0: whole image, 1: slice mode, 2: inside roi, 3: outside roi
            lastAreaSelection = 0;
        }
        else
        {
            lastAreaSelection = 1;
        }

        return lastAreaSelection;
    }

     /**
      * get the current operation selected/in the text area
      */
    public synchronized String getResults()
    {
        // lastOperation is static, so the text carries over to the next calculator window, which
        // restores it at 866.
        lastOperation.set(textArea.getText());
        return lastOperation.get();
    }

    @Override
	public SliceViewer getViewer()
    {
        return viewer;
    }

    @Override
    public JFrame getWindow() {
      return frame;
    }

    /**
     * Does the user have Use all timeseries checked?
     * @return
     */
    public boolean isAllTimepoints()
    {
    	// The checkbox is read each time, and the field keeps the last value read.
    	useAllTimepoints = useTimeseries.isSelected();
        return useAllTimepoints;
    }

    /**
     * Does the user want to output to a new image?
     * @return
     */
    public boolean isOutputToNewImage()
    {
        return isNewOutput;
    }

    /**
     * Has the user requested to run the calculation on only slices contain ROI data?
     * @return
     */
    public boolean isROISliceOnly()
    {
    	//user has selected to only run the calculation on slices contain ROI data
    	//has selected ROIs
    	//is currently using VOI mode
    	//on radio button outside the ROI
        return onlyROISlices.isSelected()&&hasSelectedROIs&&isVOIMode&&outsideROIButton.isSelected();
    }

    /**
     * adjust the size of the text area if it is getting big
     */
    @Override
	public void keyPressed(KeyEvent event)
    {
        checkTextSize();
    }//end keyPressed(KeyEvent)

    @Override
    public void keyReleased(KeyEvent event) { }

    @Override
    public void keyTyped(KeyEvent event) { }
    
    @Override
    public void popupMenuCanceled(final PopupMenuEvent event)
    {
        // Each cancel time feeds the 250 ms reopen guard in actionPerformed. The stats popup uses
        // popupTrigTimeCanceled.
        if (event.getSource()==popup)
            popupTimeCanceled = (new Date()).getTime();
        else if (event.getSource()==popupStats)
            popupTrigTimeCanceled = (new Date()).getTime();
        else if (event.getSource()==popupAlgebraic)
            popupAlgTimeCanceled = (new Date()).getTime();
        else if (event.getSource()==popupLogic)
            popupLogTimeCanceled = (new Date()).getTime();
        else if (event.getSource()==popupMisc)
            popupMiscTimeCanceled = (new Date()).getTime();
        else if (event.getSource()==popupOutput)
            popupOutputTimeCanceled = (new Date()).getTime();
        else if (event.getSource()==popupHistory)
            popupHistoryTimeCanceled = (new Date()).getTime();
    }

    @Override
    public void popupMenuWillBecomeInvisible(final PopupMenuEvent event)
    {
        //needed to satisfy the interface for this object
    }

    @Override
    public void popupMenuWillBecomeVisible(final PopupMenuEvent event)
    {
        //needed to satisfy the interface for this object
    }
    
    public synchronized void setResultsText(String text)
    {
    	// The text area and the shared last operation are kept in step, the same way getResults
    	// does.
    	textArea.setText(text);
    	lastOperation.set(text);
    }

    /**
     * Update the ROI options.
     */
    public final void updateROIOptions()
    {
        hasSelectedROIs = viewer.hasSelectedROIs();

        allVoxelsButton.setEnabled(hasSelectedROIs);
        insideROIButton.setEnabled(hasSelectedROIs);
        outsideROIButton.setEnabled(hasSelectedROIs);
        onlyROISlices.setEnabled(hasSelectedROIs&&isVOIMode&&outsideROIButton.isSelected());

        // With no ROIs the region falls back to All Voxels, since the ROI choices are disabled.
        if(!hasSelectedROIs)
        {
            allVoxelsButton.setSelected(true);
            onlyROISlices.setSelected(false);
        }
    }

    /**
     * Resize the text as needed.
     */
    private void checkTextSize()
    {
        //resize text as needed
        int offset = 0;
        try
        {
            // JTextArea lines split only on newlines, not on wrapping. So this is the length of
            // the first logical line, including its newline. It stays 0 if the call fails.
            offset = textArea.getLineEndOffset(0);
        }
        catch(BadLocationException ex)
        {
            AppLogger.info(ex);
        }

        // Expansion happens at most twice. From level 0 it triggers past 50 characters or at 4
        // lines, and from level 1 past 250 characters or at 8 lines. After level 2 it never grows
        // again.
        if(expandedLevel==0 && (offset>LONG_EXPRESSION_THRESHOLD || textArea.getLineCount()>=NUM_ROWS))
        {
            increaseTextAreaSize();
        }
        else if(expandedLevel==1 && (offset>VERY_LONG_EXPRESSION_THRESHOLD || textArea.getLineCount()>=NUM_ROWS_EXPANDED))
        {
            increaseTextAreaSize();
        }
    }
    
    /**
     * Get the number of volumes in the openVolumesList that are not null.
     * 
     * @return
     */
    private int countOpenVolumes()
    {
    	int count = 0;
    	
    	// Null slots in the volume list are skipped.
    	for(VolumeManager element : openVolumesList)
    	{
    		if(element!=null)
    			count++;
    	}
    	
    	return count;
    }

    /**
     * Create the user interface.
     */
    private void createUI()
    {
        //calculator buttons
        JButton clear = new CalculatorButton("AC");
        clear.setActionCommand("clear");
        
        CalculatorButton thisImage = new CalculatorButton(TEXT_THIS);
        thisImage.setActionCommand(TEXT_THIS);
        
        otherImage = new DropDownButton("other");
        otherImage.setActionCommand(ACTION_OTHER);
        // "other" needs at least one open volume besides this one; null slots do not count.
        otherImage.setEnabled(countOpenVolumes()>1);

        //numbers
        JButton[] nums = new JButton[10];

        for (int ctr=0;ctr<10;ctr++)
        {
            nums[ctr] = new CalculatorButton(String.valueOf(ctr));
            // "self" makes actionPerformed insert the button's own label.
            nums[ctr].setActionCommand("self");
        }
        
        // The label differs on Mac, but the inserted text is always "." from the action command.
        String decimalString = (Platform.MAC) ? "\u2219" : "."; //bullet character on Mac
        JButton decimal = new CalculatorButton(decimalString);
        decimal.setActionCommand(".");
        
        JButton parenOpen = new CalculatorButton("(");
        parenOpen.setActionCommand("self");
        JButton parenClose = new CalculatorButton(")");
        parenOpen.setActionCommand("self");

        // The button shows × and ÷, but the expression gets "*" and "/" from the action commands.
        JButton multiply = new CalculatorButton("\u00D7");
        multiply.setActionCommand("*");
        JButton divide = new CalculatorButton("\u00F7");
        divide.setActionCommand("/");

        JButton add = new CalculatorButton("+");
        add.setActionCommand("+");
        JButton subtract = new CalculatorButton("-");
        subtract.setActionCommand("-");

        statsFunctions = new DropDownButton("Statistical");
        statsFunctions.setActionCommand(ACTION_STATS);
        statsFunctions.addActionListener(this);
        statsFunctions.setHorizontalTextPosition(SwingConstants.LEFT);

        algebraicFunctions = new DropDownButton("Mathematical");
        algebraicFunctions.setActionCommand(ACTION_MATH);
        algebraicFunctions.addActionListener(this);

        logicFunctions = new DropDownButton("Boolean");
        logicFunctions.setActionCommand(ACTION_BOOL);
        logicFunctions.addActionListener(this);

        miscFunctions = new DropDownButton("Miscellaneous");
        miscFunctions.setActionCommand(ACTION_MISC);
        miscFunctions.addActionListener(this);

        //panel with stats, misc, algebraic, and boolean algebra buttons on it
        JPanel buttonPanelBottom = new JPanel(new GridLayout(2,2));

        buttonPanelBottom.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Functions"));
        // The third argument is the insertion index in the component list, not a grid cell.
        // GridLayout places components row by row in list order, and the index must not exceed the
        // current component count.
        buttonPanelBottom.add(statsFunctions, 0, 0);
        buttonPanelBottom.add(miscFunctions, 0, 1);
        buttonPanelBottom.add(algebraicFunctions, 1, 0);
        buttonPanelBottom.add(logicFunctions, 1, 1);

        //panel with calculator number buttons on it
        JPanel buttonPanelTop = new JPanel(new GridLayout(5,4));
        buttonPanelTop.add(nums[0], 0, 0);
        buttonPanelTop.add(decimal, 0, 1);
        buttonPanelTop.add(clear, 0, 2);
        buttonPanelTop.add(add, 0, 3);

        buttonPanelTop.add(nums[1], 1, 0);
        buttonPanelTop.add(nums[2], 1, 1);
        buttonPanelTop.add(nums[3], 1, 2);
        buttonPanelTop.add(subtract, 1, 3);

        buttonPanelTop.add(nums[4], 2, 0);
        buttonPanelTop.add(nums[5], 2, 1);
        buttonPanelTop.add(nums[6], 2, 2);
        buttonPanelTop.add(multiply, 2, 3);

        buttonPanelTop.add(nums[7], 3, 0);
        buttonPanelTop.add(nums[8], 3, 1);
        buttonPanelTop.add(nums[9], 3, 2);
        buttonPanelTop.add(divide, 3, 3);

        buttonPanelTop.add(parenOpen, 4, 0);
        buttonPanelTop.add(parenClose, 4, 1);
        buttonPanelTop.add(otherImage, 4, 2);
        buttonPanelTop.add(thisImage, 4, 3);

        //groups the other two button panels vertically
        JPanel buttonPanel = new JPanel();
        BoxLayout layoutButtonPanel = new BoxLayout(buttonPanel, BoxLayout.Y_AXIS);
        buttonPanel.setLayout(layoutButtonPanel);
        buttonPanel.add(buttonPanelTop);
        buttonPanel.add(Box.createVerticalStrut(8));
        buttonPanel.add(buttonPanelBottom);

        //panel with three radio buttons on it
        hasSelectedROIs = viewer.hasSelectedROIs();

        allVoxelsButton = new JRadioButton("All Voxels");
        allVoxelsButton.setFocusable(false);
        allVoxelsButton.setEnabled(hasSelectedROIs);
        allVoxelsButton.setActionCommand(ACTION_UPDATE_DATA_SCALE);
        allVoxelsButton.addActionListener(this);

        insideROIButton = new JRadioButton("Inside ROI");
        insideROIButton.setFocusable(false);
        insideROIButton.setEnabled(hasSelectedROIs);
        insideROIButton.setActionCommand(ACTION_UPDATE_DATA_SCALE);
        insideROIButton.addActionListener(this);

        outsideROIButton = new JRadioButton("Outside ROI");
        outsideROIButton.setFocusable(false);
        outsideROIButton.setEnabled(hasSelectedROIs);
        outsideROIButton.setActionCommand(ACTION_UPDATE_DATA_SCALE);
        outsideROIButton.addActionListener(this);

        //select whichever button was selected last time
        if(lastAreaSelection==2&&insideROIButton.isEnabled())
            insideROIButton.setSelected(true);
        else if(lastAreaSelection==3&&outsideROIButton.isEnabled())
            outsideROIButton.setSelected(true);
        else
            allVoxelsButton.setSelected(true);

        ButtonGroup group = new ButtonGroup();
        group.add(allVoxelsButton);
        group.add(insideROIButton);
        group.add(outsideROIButton);

        JPanel radioButtonPanelBottomInner = new JPanel();
        radioButtonPanelBottomInner.setLayout(new BoxLayout(radioButtonPanelBottomInner, BoxLayout.X_AXIS));
        radioButtonPanelBottomInner.add(Box.createHorizontalGlue());
        radioButtonPanelBottomInner.add(allVoxelsButton);
        radioButtonPanelBottomInner.add(Box.createHorizontalGlue());
        radioButtonPanelBottomInner.add(insideROIButton);
        radioButtonPanelBottomInner.add(Box.createHorizontalGlue());
        radioButtonPanelBottomInner.add(outsideROIButton);
        radioButtonPanelBottomInner.add(Box.createHorizontalGlue());
        radioButtonPanelBottomInner.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Region"));

        JPanel radioButtonPanelBottom = new JPanel();
        radioButtonPanelBottom.setLayout(new BoxLayout(radioButtonPanelBottom, BoxLayout.Y_AXIS));
        radioButtonPanelBottom.add(radioButtonPanelBottomInner);

        //panel with checkboxes on it
        onlyROISlices = new JCheckBox("Only apply to slices that contain ROI data");
        onlyROISlices.setFocusable(false);
        onlyROISlices.setEnabled(hasSelectedROIs&&isVOIMode&&outsideROIButton.isSelected());
        onlyROISlices.setActionCommand("Only ROI Slices");
        onlyROISlices.addActionListener(this);

        // This must come after onlyROISlices is created, because updateROIOptions reads and writes
        // it.
        updateROIOptions();

        useTimeseries = new JCheckBox("Apply to all series points");
        useTimeseries.setFocusable(false);
        useTimeseries.setEnabled(viewer.getVolume().getNumTimepoints()>1);
        useTimeseries.setSelected(useAllTimepoints&&viewer.getVolume().getNumTimepoints()>1);

        applyTransformBox = new JCheckBox("Apply transform before calculation");
        applyTransformBox.setFocusable(false);
        applyTransformBox.setEnabled((viewer.isUsingTransform()&&!viewer.getCurrentTransform().isIdentity())||(viewer.getBaseVolume().isWorldSpaceOnly()&&viewer.isWorldMode()));
        // The checkbox starts ticked whenever a transform can be applied. The enable test matches
        // the two branches in actionPerformed.
        applyTransformBox.setSelected(applyTransformBox.isEnabled());

        JPanel onlyROISlicesPanel = new JPanel();
        onlyROISlicesPanel.setLayout(new BoxLayout(onlyROISlicesPanel, BoxLayout.X_AXIS));
        onlyROISlicesPanel.add(Box.createHorizontalGlue());
        onlyROISlicesPanel.add(onlyROISlices);
        onlyROISlicesPanel.add(Box.createHorizontalGlue());

        JPanel useTimeseriesPanel = new JPanel();
        useTimeseriesPanel.setLayout(new BoxLayout(useTimeseriesPanel, BoxLayout.X_AXIS));
        useTimeseriesPanel.add(Box.createHorizontalGlue());
        useTimeseriesPanel.add(useTimeseries);
        useTimeseriesPanel.add(Box.createHorizontalGlue());

        JPanel applyTransformPanel = new JPanel();
        applyTransformPanel.setLayout(new BoxLayout(applyTransformPanel, BoxLayout.X_AXIS));
        applyTransformPanel.add(Box.createHorizontalGlue());
        applyTransformPanel.add(applyTransformBox);
        applyTransformPanel.add(Box.createHorizontalGlue());

        JPanel lowerRadioButtonPanel = new JPanel();
        lowerRadioButtonPanel.setLayout(new BoxLayout(lowerRadioButtonPanel, BoxLayout.Y_AXIS));
        lowerRadioButtonPanel.add(useTimeseriesPanel);
        lowerRadioButtonPanel.add(onlyROISlicesPanel);
        lowerRadioButtonPanel.add(applyTransformPanel);
        lowerRadioButtonPanel.add(Box.createVerticalStrut(4));
        lowerRadioButtonPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Options"));

        //text area for the expression
        textArea = new JTextArea(NUM_ROWS, NUM_COLS);
        textArea.setText(TEXT_THIS);
        // The text area is fixed at its starting size. Growth happens only through the scroller in
        // increaseTextAreaSize.
        textArea.setMaximumSize(textArea.getPreferredSize());
        textArea.setMinimumSize(textArea.getPreferredSize());
        textArea.addKeyListener(this);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFont(new Font("Monospaced",Font.PLAIN,12));
        // Text set by buttons, history or setResultsText also fires these events, so resizing is
        // not tied to key presses alone.
        textArea.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
			public void changedUpdate(DocumentEvent e) { checkTextSize(); }

            @Override
			public void insertUpdate(DocumentEvent e) { checkTextSize(); }

            @Override
			public void removeUpdate(DocumentEvent e) { checkTextSize(); }
        });

        textAreaScroller = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        
        //replace the text area in the JFrame with whatever you last did
        if(lastOperation.get() != null)
        {
        	//trim off the return character at the end
            textArea.setText(lastOperation.get().trim());
        }

        JLabel thisLabel = new JLabel("= ");
        // The output button label reflects the target kept in isNewOutput.
        outputButton = new DropDownButton(isNewOutput ? "new" : TEXT_THIS);
        outputButton.setFocusable(false);
        // Little piece of code to help with the layout when there is no output menu.
        if(!mango.isApplet())
        {
            //which volume to replace and where to replace it are the two important options here
        	outputButton.setActionCommand("output");
            outputButton.addActionListener(this);
            makeOutputPopupMenu();    
        }
        else
        {
        	
        	outputButton.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        }
        
        JPanel outputPanel = new JPanel();
        outputPanel.setLayout(new BoxLayout(outputPanel, BoxLayout.X_AXIS));
        outputPanel.add(Box.createHorizontalStrut(4));
        outputPanel.add(outputButton);
        outputPanel.add(thisLabel);
        outputPanel.add(Box.createHorizontalStrut(4));
        
        JPanel outputPanel2 = new JPanel();
        outputPanel2.setLayout(new BoxLayout(outputPanel2, BoxLayout.Y_AXIS));
        outputPanel2.add(outputPanel);
        
        //output selection next to the text area
        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.X_AXIS));
        textPanel.add(outputPanel2);
        textPanel.add(textAreaScroller);
        textPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
        
        //Buttons at the bottom of the JFrame to run the function and to show the history
        JButton calculateButton = new JButton("Run Calculation");
        calculateButton.addActionListener(this);
        
        
        historyButton = new JButton("Show History");
        historyButton.addActionListener(this);
        
        JPanel lowerButtonPanel = new JPanel();
        lowerButtonPanel.setLayout(new BoxLayout(lowerButtonPanel, BoxLayout.X_AXIS));
        lowerButtonPanel.add(Box.createHorizontalGlue());
        lowerButtonPanel.add(historyButton);
        lowerButtonPanel.add(calculateButton);

        //add the panels to the frame
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
        mainPanel.add(buttonPanel);
        mainPanel.add(Box.createVerticalStrut(8));
        mainPanel.add(radioButtonPanelBottom);
        mainPanel.add(Box.createVerticalStrut(8));
        mainPanel.add(lowerRadioButtonPanel);
        mainPanel.add(Box.createVerticalStrut(8));
        mainPanel.add(textPanel);
        mainPanel.add(Box.createVerticalStrut(12));
        mainPanel.add(lowerButtonPanel);
        mainPanel.add(Box.createVerticalStrut(4));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));

        frame = new JFrame();
        frame.setTitle(DESCRIPTION+": "+viewer.getImageTitle());
        frame.getContentPane().add(mainPanel,BorderLayout.CENTER);
        frame.pack();
        frame.setResizable(false);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setLocation(DisplayUtils.getCenterDialogLocationRelative(viewer.getViewerContainer(), frame.getSize()));
        frame.setIconImage(MangoStyle.ICON_APP.getImage());
        frame.setVisible(true);

        frame.validate();
        frame.repaint();

        //focus the text area and select its contents
        textArea.requestFocus();
        textArea.selectAll();

        // The viewer is told about this window so it can be tied to the viewer.
        viewer.associateWindow(this);
    }

    /**
     * Increase the size of the text area.
     */
    private void increaseTextAreaSize()
    {
        expandedLevel++;

        // Each step makes the width 1.5 times and the height 2 times, e.g. 300x80 becomes 450x160.
        // The maximum is lifted so the larger preferred size can take effect.
        textAreaScroller.setPreferredSize(new Dimension((int)(textAreaScroller.getPreferredSize().width*1.5), textAreaScroller.getPreferredSize().height*2));
        textAreaScroller.setMinimumSize(textAreaScroller.getPreferredSize());
        textAreaScroller.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        // createUI changes the text at 843 and 869, before the frame exists at 936, and the
        // document listener resizes from there, so frame can still be null here.
        if(frame!=null)
        	frame.pack();
    }

    /**
     * Create popup menu for arithmetic functions
     */
    private void makeAlgebraicPopupMenu()
    {
        popupAlgebraic = new JPopupMenu();

        String name;
        JMenuItem menuItem;

        for(int ctr = 0; ctr<ImageOperationTreeNode.ALGEBRAIC_FUNCTION_NAMES.size(); ctr++)
        {
            name = ImageOperationTreeNode.ALGEBRAIC_FUNCTION_NAMES.get(ctr);

            // Only the function at position 6 takes two arguments; every other one gets a single
            // "(value)".
            if(ctr==6)
                name += "(value, value)";
            else
                name += "(value)";
            
            menuItem = new JMenuItem(name);
            menuItem.setActionCommand(menuItem.getText());
            menuItem.addActionListener(this);
            popupAlgebraic.add(menuItem);
        }

        //trig functions, listed starting from the fourth name
        for(int ctr = 0; ctr<ImageOperationTreeNode.TRIG_FUNCTION_NAMES.size(); ctr++)
        {
            // The trig names are listed starting from the fourth: for ctr 0 to 5 the indices are
            // 3, 4, 5, 0, 1, 2.
            menuItem = new JMenuItem(ImageOperationTreeNode.TRIG_FUNCTION_NAMES.get(((ctr+3)%6))+"(value)");
            menuItem.setActionCommand(menuItem.getText());
            menuItem.addActionListener(this);
            popupAlgebraic.add(menuItem);
        }
        
        //NaN, Pi
        menuItem = new JMenuItem("NaN");
        menuItem.setActionCommand(menuItem.getText());
        menuItem.addActionListener(this);
        popupAlgebraic.add(menuItem);

        menuItem = new JMenuItem("\u03C0");
        menuItem.setActionCommand(menuItem.getText());
        menuItem.addActionListener(this);
        popupAlgebraic.add(menuItem);
        
        popupAlgebraic.addPopupMenuListener(this);
    }
    
    /**
     * Creates the popup menu for the history button.
     */
    private void makeHistoryButton()
    {
        popupHistory = new JPopupMenu();
    }

    /**
     * Create popup menu for logic functions.
     */
    private void makeLogicPopupMenu()
    {
        popupLogic = new JPopupMenu();

        JMenuItem menuItem;

        String function;

        //logic functions
        for(int ctr = 0; ctr<ImageOperationTreeNode.LOGIC_FUNCTION_NAMES.size(); ctr++)
        {
            function = ImageOperationTreeNode.LOGIC_FUNCTION_NAMES.get(ctr);

            // Position 3 gets one condition and position 4 gets the condition and two-value
            // template. The other logic names are added with no argument text.
            if(ctr==3)
                function += "(condition)";
            else if(ctr==4)
                function += "(condition, value else value)";

            menuItem = new JMenuItem(function);
            menuItem.setActionCommand(menuItem.getText());
            menuItem.addActionListener(this);
            popupLogic.add(menuItem);
        }

        //add the true and false constants
        menuItem = new JMenuItem("true");
        menuItem.setActionCommand(menuItem.getText());
        menuItem.addActionListener(this);
        popupLogic.add(menuItem);

        menuItem = new JMenuItem("false");
        menuItem.setActionCommand(menuItem.getText());
        menuItem.addActionListener(this);
        popupLogic.add(menuItem);
        
        popupLogic.addPopupMenuListener(this);
    }

    /**
     * Create popup menu for miscellaneous functions.
     */
    private void makeMiscPopupMenu()
    {
        popupMisc = new JPopupMenu();

        JMenuItem menuItem;
        String function;

        for(int ctr = 0; ctr<ImageOperationTreeNode.MISC_FUNCTION_NAMES.size(); ctr++)
        {
            function = ImageOperationTreeNode.MISC_FUNCTION_NAMES.get(ctr);

            // Argument templates go by position in MISC_FUNCTION_NAMES. Positions not listed here
            // get no argument text.
            if(ctr==0 || ctr==7 || ctr==8 || ctr==9)
                function = function+"(value)";
            else if(ctr==5 || ctr==6 || ctr==10 || ctr==12)
                function += "(value, value)";
            else if(ctr==11)
                function += "(condition)";

            menuItem = new JMenuItem(function);
            menuItem.setActionCommand(menuItem.getText());
            menuItem.addActionListener(this);
            popupMisc.add(menuItem);
        }
        
        popupMisc.addPopupMenuListener(this);
    }
    
    /**
     * Make the "other" popup menu where if you want to load other images into the filter.
     */
    private void makeOtherPopupMenu()
    {
    	//get the image filename of each other open volume and add it to the popup menu
    	popup = new JPopupMenu();

    	JMenuItem menuItem;
    	
    	// Slot 0 is skipped. Labels use the array index, so null slots leave gaps, e.g. other(3)
    	// can exist without other(2).
    	for (int ctr=1;ctr<openVolumesList.length;ctr++)
        {
            if (openVolumesList[ctr] == null)
                continue;
            
            // Menu text doubles as the action command, and actionPerformed later cuts the
            // "other(n)" part out of it.
            menuItem = new JMenuItem("other("+ctr+") = "+((Volume)openVolumesList[ctr].getBaseVolume()).getImageFilename());
            menuItem.setActionCommand(menuItem.getText());
            menuItem.addActionListener(this);
            popup.add(menuItem);
        }
    	
    	popup.addPopupMenuListener(this);
    }

    /**
     * Create the popup menu for selecting which image to output to.
     */
    private void makeOutputPopupMenu()
    {
        popupOutput = new JPopupMenu();

        JMenuItem menuItem = new JMenuItem(TEXT_THIS);

        menuItem.setActionCommand("this output");
        menuItem.addActionListener(this);
        popupOutput.add(menuItem);

        menuItem = new JMenuItem("new");
        menuItem.setActionCommand("new output");
        menuItem.addActionListener(this);
        popupOutput.add(menuItem);
        
        popupOutput.addPopupMenuListener(this);
    }
    
    /**
     * Create popup menu for the statistical functions in Mango
     */
    private void makeStatsPopupMenu()
    {
        popupStats = new JPopupMenu();
        
        JMenuItem menuItem;

        for(int ctr = 0; ctr<ImageOperationTreeNode.STATS_FUNCTION_NAMES.size(); ctr++)
        {
        	menuItem = null;
            // The first five stats functions take an index, and the rest take a timepoint range.
            // That choice drives which template is filled in actionPerformed.
            if(ctr<5)
            	menuItem = new JMenuItem(ImageOperationTreeNode.STATS_FUNCTION_NAMES.get(ctr)+"(index)");
            else 
            	menuItem = new JMenuItem(ImageOperationTreeNode.STATS_FUNCTION_NAMES.get(ctr)+"(start, end)");
            	
            menuItem.setActionCommand(menuItem.getText());
            menuItem.addActionListener(this);
            popupStats.add(menuItem);
        }
        popupStats.addPopupMenuListener(this);
    }

    /**
     * Update the menu showing the operations that the user run earlier.
     */
    private void updateHistoryPopupMenu()
    {
        // The menu is rebuilt from the history on every show, so new runs appear. An empty or null
        // history gives a single "No history" item.
        popupHistory.removeAll();

        //get the history from Mango
        LinkedList<String> list = mango.getCalculatorHistory();

        if(list==null || list.size()==0)
        {
        	JMenuItem menuItem = new JMenuItem("No history");
            menuItem.setActionCommand("history NONE");
            menuItem.addActionListener(this);
            popupHistory.add(menuItem);
        }
        else
        {
            //get the iterator so we can cycle through all of the commands in the history
            ListIterator<String> it = list.listIterator();
            
            while(it.hasNext())
            {
                String item = it.next();
                String command = item;
                
                //cap the string size at MAX_HISTORY_STRING_LENGTH characters and add ellipsis if needed
                if(command.length()>MAX_HISTORY_STRING_LENGTH)
                {
                    // For example, a 30-character expression shows its first 25 characters plus
                    // "...". The action command at 1202 keeps the full text.
                    command = command.substring(0, MAX_HISTORY_STRING_LENGTH)+"...";
                }
                
                //create the menu item and add it to the menu
                JMenuItem menuItem = new JMenuItem(command);
                menuItem.setActionCommand("history "+item);
                menuItem.addActionListener(this);
                popupHistory.add(menuItem);
            }
        }
        
        popupHistory.removePopupMenuListener(this);
        popupHistory.addPopupMenuListener(this);
    }


    /**
     * Run the calculation entered in the text area.
     */
    private void runCalculation()
    {
    	//get the string the user typed in from the JFrame
        String input = getResults();
        
        // The input goes into the history before the blank check, so a blank expression is also
        // passed along.
        mango.addToCalculatorList(input);
        
        if(StringUtils.isNotBlank(input))
        {
        	// Region code, output target, timepoint and ROI-slice flags are read from the widgets
        	// at run time, not cached from earlier events.
        	viewer.doActionCalculation(input, getImageAreaSelection(), isOutputToNewImage(), isAllTimepoints(), isROISliceOnly());
        }
    }

    /**
     * Apply the affine transform to the displayed image.
     * 
     * This is only applied to the currently displayed image.
     */
    private void applyTransform()
    {
        // Resampling runs off the Swing thread. Only the current timepoint of the base volume is
        // rewritten.
        Thread workThread = new Thread(new Runnable()
        {
            @Override
			public void run()
            {
                final Volume volume = viewer.getBaseVolume();
                volume.makeTempBuffer();

                int xDim = volume.getXDim();
                int yDim = volume.getYDim();
                int zDim = volume.getZDim();

                final ProgressMeter progressBar = viewer.makeProgressMeter();
                progressBar.setDescription("Applying Transform");
                progressBar.start(0, 0, zDim);

                for(int ctrZ = 0; ctrZ<zDim; ctrZ++)
                {
                    progressBar.setValue(ctrZ);

                    for(int ctrY = 0; ctrY<yDim; ctrY++)
                    {
                        for(int ctrX = 0; ctrX<xDim; ctrX++)
                        {
                            // The value is read at the current timepoint into the temporary
                            // buffer, leaving the volume unchanged during this pass.
                            volume.putRawVoxelValueAtIndexTemp(ctrX, ctrY, ctrZ, volume.getVoxelValueAtIndex(ctrX, ctrY, ctrZ, volume.getCurrentTimepoint(), true));
                        }
                    }
                }

                // A second pass is needed because resampling reads neighbouring voxels through the
                // transform; writing straight into the volume would let later reads see values
                // already overwritten. The progress bar restarts from 0 for this pass.
                for(int ctrZ = 0; ctrZ<zDim; ctrZ++)
                {
                    progressBar.setValue(ctrZ);

                    for(int ctrY = 0; ctrY<yDim; ctrY++)
                    {
                        for(int ctrX = 0; ctrX<xDim; ctrX++)
                        {
                            volume.putVoxelValueAtIndex(ctrX, ctrY, ctrZ, volume.getVoxelValueAtIndexTemp(ctrX, ctrY, ctrZ, true));
                        }
                    }
                }

                progressBar.setValue(progressBar.getMax());

                // The view update and the calculation are posted to the Swing thread so they only
                // happen after both passes have finished. When the transform box is checked, this
                // is where the calculation runs, not in actionPerformed.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
					public void run()
                    {
                        // The data now holds the transformed result, so transform display is
                        // switched off.
                        viewer.setTransformMode(false);
                        viewer.updateViewer();
                        runCalculation();
                    }
                });
            }
        });

        workThread.start();
    }

    /**
     * Apply a transform that affects image data in the virtual world.
     */
    private void applyTransformWorld()
    {
        Thread workThread = new Thread(new Runnable()
        {
            @Override
			public void run()
            {
                //buffer the base volume's data while it is resampled
                final Volume volume = viewer.getBaseVolume();
                volume.makeTempBuffer();

                final int xDim = volume.getXDim();
                final int yDim = volume.getYDim();
                final int zDim = volume.getZDim();

                final Coordinate origin = volume.getOrigin();

                final double xSize = volume.getVoxelDimensions().getXSize();
                final double ySize = volume.getVoxelDimensions().getYSize();
                final double zSize = volume.getVoxelDimensions().getZSize();

                final ProgressMeter progressBar = viewer.makeProgressMeter();
                progressBar.setDescription("Applying Transform");
                progressBar.start(0,0,zDim);
                double worldX, worldY, worldZ;

                for(int ctrZ = 0; ctrZ<zDim; ctrZ++)
                {
                    progressBar.setValue(ctrZ);

                    for(int ctrY = 0; ctrY<yDim; ctrY++)
                    {
                        for(int ctrX = 0; ctrX<xDim; ctrX++)
                        {
                            // Index space maps to world space with x increasing and y and z
                            // flipped. For example, with origin (64, 64, 32), 2 mm voxels and
                            // voxel (70, 60, 30), the world point is (12, 8, 4).
                            worldX = ((double)ctrX - origin.xInt)*xSize;
                            worldY = (origin.yInt-(double)ctrY)*ySize;
                            worldZ = (origin.zInt-(double)ctrZ)*zSize;

                            volume.putRawVoxelValueAtIndexTemp(ctrX, ctrY, ctrZ, volume.getVoxelValueAtCoordinate(worldX, worldY, worldZ, volume.getCurrentTimepoint(), true));
                        }
                    }
                }

                for(int ctrZ = 0; ctrZ<zDim; ctrZ++)
                {
                    progressBar.setValue(ctrZ);

                    for(int ctrY = 0; ctrY<yDim; ctrY++)
                    {
                        for(int ctrX = 0; ctrX<xDim; ctrX++)
                        {
                            volume.putVoxelValueAtIndex(ctrX,ctrY,ctrZ,volume.getVoxelValueAtIndexTemp(ctrX,ctrY,ctrZ,true));
                        }
                    }
                }

                progressBar.setValue(progressBar.getMax());

                // The buffer now holds the world-space result, so the transforms are reset and
                // forced world display is turned off.
                volume.resetTransforms(true);
                volume.setForceDisplayWorld(false);

                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
					public void run()
                    {
                        // The data now holds the world-space result, so world display is switched
                        // off before redrawing.
                        Mango.getInstance().setWorldMode(false);
                        viewer.updateViewer();
                        runCalculation();
                    }
                });
            }
        });

        workThread.start();
    }
}
