/*
 * Builds a Swing calculator window in which the user composes an image-arithmetic expression as
 * text and hands it to the viewer to evaluate. Every button, menu item and option reports to
 * actionPerformed, which does one of four things: toggles an option, opens a drop-down popup, runs
 * the calculation, or inserts text at the caret and selects the first placeholder argument. The
 * expression and the last region choice live in static fields, so a newly opened calculator starts
 * from the previous window's state. The constructor builds and shows the window first, then the
 * popup menus that the drop-down buttons open. The history popup is rebuilt from the application's
 * list each time it is shown. The text area grows in at most two steps as the expression
 * lengthens.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.calculator;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoDropDownButton;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.utilities.AppLogger;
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
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;

import org.apache.commons.lang3.StringUtils;

public class ImageCalculatorTool implements ActionListener, PopupMenuListener, KeyListener, ViewerAssociated
{
    /**
     * Keypad button that never takes keyboard focus, so clicking it does not move focus or the
     * caret away from the text area. It reports its clicks to the enclosing calculator's
     * actionPerformed.
     */
    class CalculatorButton extends JButton {
        private static final long serialVersionUID = 1L;
        public CalculatorButton(String text) {
            super(text);
            setFocusable(false);
            addActionListener(ImageCalculatorTool.this);
        }
    }

    /**
     * Drop-down button that registers the enclosing calculator as its action listener when it is
     * created, so its action command reaches actionPerformed.
     */
    class DropDownButton extends MangoDropDownButton {
        private static final long serialVersionUID = 1L;
        public DropDownButton(String text) {
            super(text);
            addActionListener(ImageCalculatorTool.this);
        }
    }
    /*-------------------------------------------------------------------------*/

    private JFrame frame;
    /**
     * Holds the expression being edited; getResults reads it and setResultsText writes it.
     */
    private JTextArea textArea;
    private JScrollPane textAreaScroller;
    /**
     * popup lists the other open volumes; each of the rest belongs to the button of the same
     * theme. popupHistory is emptied and refilled on every show.
     */
    private JPopupMenu popup, popupStats, popupAlgebraic, popupLogic, popupMisc, popupHistory, popupOutput;
    private JButton otherImage, statsFunctions, algebraicFunctions, logicFunctions, miscFunctions, historyButton, outputButton;
    private JRadioButton allVoxelsButton, insideROIButton, outsideROIButton;
    private JCheckBox useTimeseries, onlyROISlices;

    private final Mango mango;
    private final SliceViewer viewer;
    private final VolumeManager[] openVolumesList;
    private final boolean isVOIMode;
    /**
     * isNewOutput picks the output target and starts false. useAllTimepoints is refreshed from its
     * checkbox on each read. hasSelectedROIs caches the viewer's ROI selection until
     * updateROIOptions reads it again.
     */
    private boolean isNewOutput, useAllTimepoints, hasSelectedROIs;
    /**
     * Counts how often the text area has been enlarged. checkTextSize only grows it from levels 0
     * and 1, so the value never exceeds 2.
     */
    private int expandedLevel;
    /**
     * Static region code shared by all calculator windows: 2 inside ROI, 3 outside ROI, 0 or 1
     * otherwise. createUI uses it to restore the previous choice.
     */
    private static int lastAreaSelection;

    /**
     * Time in milliseconds at which each popup was last cancelled. Clicks within 250 ms of a
     * cancel do not reopen that popup. popupTrigTimeCanceled belongs to the statistics popup.
     */
    private long popupAlgTimeCanceled, popupHistoryTimeCanceled, popupLogTimeCanceled;
    private long popupMiscTimeCanceled, popupOutputTimeCanceled, popupTimeCanceled;
    private long popupTrigTimeCanceled;

    /*
     * Command which gets run, and what is saved as the last operation
     */
    private static AtomicReference<String> lastOperation = new AtomicReference<String>();

    /**
     * Action commands dispatched in actionPerformed. Any command not matched there is inserted
     * into the expression as text.
     */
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

    /**
     * Character thresholds compared against the end offset of the first line of the text area.
     */
    public static final int LONG_EXPRESSION_THRESHOLD = 50;
    /**
     * History entries longer than this many characters are shown cut to this length, followed by
     * "...".
     */
    public static final int MAX_HISTORY_STRING_LENGTH = 25;
    public static final int NUM_COLS = 25;
    public static final int NUM_ROWS = 4;
    public static final int NUM_ROWS_EXPANDED = 8;
    public static final int VERY_LONG_EXPRESSION_THRESHOLD = 250;

    /*-------------------------------------------------------------------------*/

    public ImageCalculatorTool(Mango mango, SliceViewer viewer, VolumeManager[] vols)
    {
        this.mango = mango;
        this.viewer = viewer;
        this.openVolumesList = vols;
        // Read once here. Later changes to the viewer's mode do not affect the ROI-slice option of
        // an open window.
        this.isVOIMode = this.viewer.isMultiSliceMode();

        // createUI must run first: it creates the text area, the buttons and the option widgets
        // that every later step and actionPerformed rely on.
        createUI();
        makeOtherPopupMenu();
        makeStatsPopupMenu();
        makeAlgebraicPopupMenu();
        makeLogicPopupMenu();
        makeMiscPopupMenu();
        makeHistoryButton();
        updateHistoryPopupMenu();
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Runs on every click, so keyboard input keeps going to the expression after any button or
        // menu item.
        textArea.grabFocus();

        if (ae.getActionCommand().equals("Run Calculation")) {
            // A calculation requested while the viewer is busy is dropped, not queued.
            if (viewer.isInWorkingState()) {
                return;
            }

            // Reading the text also stores it in the shared last operation. The text is handed to
            // the application's history before the blank check; only a non-blank expression goes
            // to the viewer, together with the region code, output target, timepoint flag and
            // ROI-slice flag.
            String input = getResults();
            mango.addToCalculatorList(input);
            if (StringUtils.isNotBlank(input)) {
                viewer.doActionCalculation(input, getImageAreaSelection(), isOutputToNewImage(), isAllTimepoints(), isROISliceOnly());
            }
            return;
        }

        if (ae.getActionCommand().equals("clear")) {
            textArea.setText("");
            return;
        }

        // Don't reopen a popup right after the same click has cancelled it
        if (ae.getActionCommand().equals(ACTION_OTHER)) {
            // Example: a popup cancelled at time t and clicked again at t+100 ms gives 100, which
            // is not above 250, so it stays closed. An empty menu never opens; for the
            // other-volume menu that happens when no volume beyond index 0 is open.
            long timeSinceCancel = new Date().getTime() - popupTimeCanceled;
            if (popup.getComponentCount() > 0 && timeSinceCancel > 250) {
                popup.show(otherImage, 2, 35);
            }
            return;
        }

        if (ae.getActionCommand().equals("output")) {
            long timeSinceCancel = new Date().getTime() - popupOutputTimeCanceled;
            if (popupOutput.getComponentCount() > 0 && timeSinceCancel > 250) {
                popupOutput.show(outputButton, 2, 35);
            }
            return;
        }

        if (ae.getActionCommand().equals(ACTION_STATS)) {
            long timeSinceCancel = new Date().getTime() - popupTrigTimeCanceled;
            if (popupStats.getComponentCount() > 0 && timeSinceCancel > 250) {
                popupStats.show(statsFunctions, 2, 35);
            }
            return;
        }

        if (ae.getActionCommand().equals(ACTION_MATH)) {
            long timeSinceCancel = new Date().getTime() - popupAlgTimeCanceled;
            if (popupAlgebraic.getComponentCount() > 0 && timeSinceCancel > 250) {
                popupAlgebraic.show(algebraicFunctions, 2, 35);
            }
            return;
        }

        if (ae.getActionCommand().equals("Show History")) {
            long timeSinceCancel = new Date().getTime() - popupHistoryTimeCanceled;
            // The constructor leaves at least one item, "No history", in this menu, so the count
            // check passes. The menu is then rebuilt so it reflects the newest history.
            if (popupHistory.getComponentCount() > 0 && timeSinceCancel > 250) {
                updateHistoryPopupMenu();
                popupHistory.show(historyButton, 2, 35);
            }
            return;
        }

        // The command is "history " followed by the full expression, and the 8-character prefix is
        // stripped. Example: "history this+1" puts "this+1" in the text area, while "history NONE"
        // leaves the text unchanged.
        if (ae.getActionCommand().startsWith("history")) {
            String string = ae.getActionCommand();
            string = string.substring(8);
            if (!string.equals("NONE")) {
                textArea.setText(string);
            }
            return;
        }

        if (ae.getActionCommand().equals(ACTION_BOOL)) {
            long timeSinceCancel = new Date().getTime() - popupLogTimeCanceled;
            if (popupLogic.getComponentCount() > 0 && timeSinceCancel > 250) {
                popupLogic.show(logicFunctions, 2, 35);
            }
            return;
        }

        if (ae.getActionCommand().equals(ACTION_MISC)) {
            long timeSinceCancel = new Date().getTime() - popupMiscTimeCanceled;
            if (popupMisc.getComponentCount() > 0 && timeSinceCancel > 250) {
                popupMisc.show(miscFunctions, 2, 35);
            }
            return;
        }

        // Both output choices only set the flag and mirror it on the button label.
        // isOutputToNewImage reads the flag at run time.
        if (ae.getActionCommand().equals("new output")) {
            isNewOutput = true;
            outputButton.setText("new");
            return;
        }

        if (ae.getActionCommand().equals("this output")) {
            isNewOutput = false;
            outputButton.setText("this");
            return;
        }

        if (ae.getActionCommand().equals(ACTION_UPDATE_DATA_SCALE)) {
            // The ROI-slice checkbox is usable only with ROIs selected, multi-slice mode captured
            // at construction, and the Outside ROI region. In any other case it is unticked and
            // disabled.
            if (hasSelectedROIs && isVOIMode && outsideROIButton.isSelected()) {
                onlyROISlices.setEnabled(true);
            }
            else {
                onlyROISlices.setSelected(false);
                onlyROISlices.setEnabled(false);
            }
            return;
        }

        // Returning here keeps the checkbox's command from falling through and being inserted into
        // the expression. Its state is read later through isROISliceOnly.
        if (ae.getActionCommand().equals("Only ROI Slices")) {
            return;
        }

        // All remaining commands insert text. Keypad buttons with ACTION_SELF insert their own
        // label. Other-volume items keep only their first 9 characters, trimmed: "other(2) =
        // a.nii" becomes "other(2)".
        String text = "";
        int position = textArea.getCaretPosition();
        int selectionStart = textArea.getSelectionStart();
        int selectionEnd = textArea.getSelectionEnd();

        // Some text is selected so we replace
        if (selectionStart != selectionEnd) {
            if (ae.getActionCommand().equals(ACTION_SELF)) {
                text = ((JButton)ae.getSource()).getText();
            }
            else if (ae.getActionCommand().indexOf(ACTION_OTHER) != -1) {
                text = ae.getActionCommand().substring(0, 9).trim();
            }
            else {
                text = ae.getActionCommand();
            }

            // Placeholders are expanded before insertion. With 10 timepoints, "X(start, end)"
            // becomes "X(1, 10)". "X(index)" gets the current ROI. Text containing "volume"
            // becomes the 1-based current timepoint, so timepoint 0 gives "volume(1)". The
            // start/end case is tested first.
            if (text.indexOf("start") != -1 && text.indexOf("end") != -1) {
                text = text.substring(0, text.indexOf('(')) + "(1, " + viewer.getVolume().getNumTimepoints() + ")";
            }
            else if (text.indexOf("index") != -1) {
                text = text.substring(0, text.indexOf('(')) + '(' + viewer.getROIManager().getCurrentROI() + ')';
            }
            else if (text.indexOf("volume") != -1) {
                int currentTimepoint = viewer.getCurrentTimepoint() + 1;
                text = "volume(" + currentTimepoint + ")";
            }

            // The selection is replaced with the new text, and the caret is placed at the
            // selection start. That point becomes position, so the placeholder search below begins
            // at the inserted text.
            StringBuffer stringBuf = new StringBuffer(textArea.getText());
            stringBuf.replace(selectionStart, selectionEnd, text);
            textArea.setText(stringBuf.toString());
            textArea.setCaretPosition(selectionStart);

            position = textArea.getCaretPosition();
        }
        // No text was selected, so we insert
        else {
            if (ae.getActionCommand().equals(ACTION_SELF)) {
                text = ((JButton)ae.getSource()).getText();
            }
            else if (ae.getActionCommand().indexOf(ACTION_OTHER) != -1) {
                text = ae.getActionCommand().substring(0, 9).trim();
            }
            else {
                text = ae.getActionCommand();
            }

            if (text.indexOf("start") != -1 && text.indexOf("end") != -1) {
                text = text.substring(0, text.indexOf('(')) + "(1, " + viewer.getVolume().getNumTimepoints() + ")";
            }
            else if (text.indexOf("index") != -1) {
                text = text.substring(0, text.indexOf('(')) + '(' + viewer.getROIManager().getCurrentROI() + ')';
            }
            else if (text.indexOf("volume") != -1) {
                int currentTimepoint = viewer.getCurrentTimepoint() + 1;
                text = "volume(" + currentTimepoint + ")";
            }

            // With no selection, the text goes in at the caret and position stays where the
            // insertion began.
            StringBuffer stringBuf = new StringBuffer(textArea.getText());
            stringBuf.insert(position, text);
            textArea.setText(stringBuf.toString());
        }

        // Select the first placeholder argument of an inserted function
        if (text.indexOf('(') != -1) {
            // Searching only the inserted text skips placeholders elsewhere in the expression.
            // Whichever of the three appears first is selected, so typing replaces it.
            String upToInserted = textArea.getText().substring(0, position + text.length());
            int conPos = upToInserted.indexOf("condition", position);
            int valPos = upToInserted.indexOf("value", position);
            int dimPos = upToInserted.indexOf("dim", position);

            // The earliest placeholder wins. Example: inserting "f(value, value)" at position 5
            // finds "value" at 7 and no "condition" or "dim", so characters 7 to 12 are selected.
            if (conPos != -1 && (conPos < valPos || valPos == -1) && (conPos < dimPos || dimPos == -1)) {
                textArea.select(conPos, conPos + "condition".length());
            }
            else if (valPos != -1 && (valPos < conPos || conPos == -1) && (valPos < dimPos || dimPos == -1)) {
                textArea.select(valPos, valPos + "value".length());
            }
            else if (dimPos != -1 && (dimPos < valPos || valPos == -1) && (dimPos < conPos || conPos == -1)) {
                // "dim" is three characters, hence the fixed length.
                textArea.select(dimPos, dimPos + 3);
            }
            else {
                // Inserted text with a parenthesis but no placeholder, such as "other(2)" or an
                // already expanded "volume(1)", leaves the caret just after it.
                textArea.setCaretPosition(position + text.length());
            }
        }
        else {
            // Text without a parenthesis, such as a digit, "NaN" or "true", also leaves the caret
            // after the insertion.
            textArea.setCaretPosition(position + text.length());
        }
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    public JFrame getFrame() {
        return frame;
    }

    /**
     * Besides returning the code, it stores it in the static field, so the next window opens with
     * Inside or Outside ROI preselected. Codes 0 and 1 both restore to All Voxels.
     */
    public int getImageAreaSelection() {
        if (insideROIButton.isSelected()) {
            lastAreaSelection = 2;
        }
        else if (outsideROIButton.isSelected()) {
            lastAreaSelection = 3;
        }
        else if (mango.isMultisliceMode()) {
            lastAreaSelection = 0;
        }
        else {
            lastAreaSelection = 1;
        }
        return lastAreaSelection;
    }

    /**
     * Synchronized with setResultsText so the text area and the shared last operation are written
     * together. The returned value is the raw text, untrimmed.
     */
    public synchronized String getResults() {
        lastOperation.set(textArea.getText());
        return lastOperation.get();
    }

    @Override
    public SliceViewer getViewer() {
        return viewer;
    }

    @Override
    public JFrame getWindow() {
        return frame;
    }

    public boolean isAllTimepoints() {
        // The field is refreshed from the checkbox on every call, so the checkbox is the real
        // source of the value.
        useAllTimepoints = useTimeseries.isSelected();
        return useAllTimepoints;
    }

    public boolean isOutputToNewImage() {
        return isNewOutput;
    }

    public boolean isROISliceOnly() {
        // Applies the same conditions that enable the checkbox. A tick left over from an earlier
        // state is ignored once those conditions fail.
        return onlyROISlices.isSelected() && hasSelectedROIs && isVOIMode && outsideROIButton.isSelected();
    }

    @Override
    public void keyPressed(KeyEvent ke) {
        // keyPressed fires before the typed character reaches the document. The document listener
        // added in createUI performs the check again after each edit.
        checkTextSize();
    }

    @Override
    public void keyReleased(KeyEvent ke) {}

    @Override
    public void keyTyped(KeyEvent ke) {}

    /**
     * Stamps the cancel time of whichever popup was dismissed, so the click that dismissed it does
     * not immediately reopen it through actionPerformed.
     */
    @Override
    public void popupMenuCanceled(PopupMenuEvent pme) {
        if (pme.getSource() == popup) {
            popupTimeCanceled = new Date().getTime();
        }
        else if (pme.getSource() == popupStats) {
            popupTrigTimeCanceled = new Date().getTime();
        }
        else if (pme.getSource() == popupAlgebraic) {
            popupAlgTimeCanceled = new Date().getTime();
        }
        else if (pme.getSource() == popupLogic) {
            popupLogTimeCanceled = new Date().getTime();
        }
        else if (pme.getSource() == popupMisc) {
            popupMiscTimeCanceled = new Date().getTime();
        }
        else if (pme.getSource() == popupOutput) {
            popupOutputTimeCanceled = new Date().getTime();
        }
        else if (pme.getSource() == popupHistory) {
            popupHistoryTimeCanceled = new Date().getTime();
        }
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {}

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {}

    /**
     * Updates both the visible expression and the static last operation that later windows start
     * from.
     */
    public synchronized void setResultsText(String string) {
        textArea.setText(string);
        lastOperation.set(string);
    }

    public final void updateROIOptions() {
        // Re-reads the viewer's ROI selection. All three region buttons are enabled only while
        // ROIs are selected.
        hasSelectedROIs = viewer.hasSelectedROIs();

        allVoxelsButton.setEnabled(hasSelectedROIs);
        insideROIButton.setEnabled(hasSelectedROIs);
        outsideROIButton.setEnabled(hasSelectedROIs);

        onlyROISlices.setEnabled(hasSelectedROIs && isVOIMode && outsideROIButton.isSelected());

        // Without ROIs, All Voxels is forced back on and the ROI-slice tick is cleared, so no
        // stale ROI option reaches the calculation.
        if (!hasSelectedROIs) {
            allVoxelsButton.setSelected(true);
            onlyROISlices.setSelected(false);
        }
    }

    private void checkTextSize() {
        int offset = 0;

        try {
            // The offset is the end of the first newline-separated line, not of a wrapped display
            // row. If the lookup fails, it stays 0 and only the line count can trigger growth.
            offset = textArea.getLineEndOffset(0);
        }
        catch (BadLocationException ex) {
           AppLogger.info(ex);
        }

        // Example: a single 60-character line at level 0 exceeds 50, so the area grows to level 1.
        // Reaching level 2 needs more than 250 characters on the first line, or at least 8 lines.
        if ((expandedLevel == 0) && ((offset > LONG_EXPRESSION_THRESHOLD) || (textArea.getLineCount() >= NUM_ROWS))) {
            increaseTextAreaSize();
        }
        else if ((expandedLevel == 1) && ((offset > VERY_LONG_EXPRESSION_THRESHOLD) || (textArea.getLineCount() >= NUM_ROWS_EXPANDED))) {
            increaseTextAreaSize();
        }
    }

    /**
     * Counts non-null slots in the volume array. The other-volume button is enabled only when the
     * count is above one.
     */
    private int countOpenVolumes() {
        int count = 0;

        for (VolumeManager element : openVolumesList) {
            if (element != null) {
                count++;
            }
        }

        return count;
    }

    private void createUI() {
        // AC sends "clear", which actionPerformed turns into emptying the text area.
        JButton clear = new CalculatorButton("AC");
        clear.setActionCommand("clear");

        CalculatorButton thisImage = new CalculatorButton(TEXT_THIS);
        thisImage.setActionCommand(TEXT_THIS);

        otherImage = new DropDownButton(ACTION_OTHER);
        otherImage.setActionCommand(ACTION_OTHER);
        otherImage.setEnabled(countOpenVolumes() > 1);

        JButton[] nums = new JButton[10];
        for (int ctr = 0; ctr < 10; ctr++) {
            // Digits use ACTION_SELF, so actionPerformed inserts the button label itself.
            nums[ctr] = new CalculatorButton(String.valueOf(ctr));
            nums[ctr].setActionCommand(ACTION_SELF);
        }

        // On Mac the decimal key shows a different glyph, but its command is ".", so a period is
        // always inserted. Likewise the × and ÷ labels insert "*" and "/".
        String decimalString = Platform.MAC ? "\u2219" : ".";
        JButton decimal = new CalculatorButton(decimalString);
        decimal.setActionCommand(".");
        JButton parenOpen = new CalculatorButton("(");
        parenOpen.setActionCommand(ACTION_SELF);
        JButton parenClose = new CalculatorButton(")");
        parenOpen.setActionCommand(ACTION_SELF);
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

        // Set up the bottom of the button panel
        JPanel buttonPanelBottom = new JPanel(new GridLayout(2, 2));
        buttonPanelBottom.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Functions"));
        buttonPanelBottom.add(statsFunctions, 0, 0);
        buttonPanelBottom.add(miscFunctions, 0, 1);
        buttonPanelBottom.add(algebraicFunctions, 1, 0);
        buttonPanelBottom.add(logicFunctions, 1, 1);

        // Set up the top of the button panel
        JPanel buttonPanelTop = new JPanel(new GridLayout(5, 4));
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

        // Set up the whole button panel
        JPanel buttonPanel = new JPanel();
        BoxLayout layoutButtonPanel = new BoxLayout(buttonPanel, BoxLayout.Y_AXIS);
        buttonPanel.setLayout(layoutButtonPanel);
        buttonPanel.add(buttonPanelTop);
        buttonPanel.add(Box.createVerticalStrut(8));
        buttonPanel.add(buttonPanelBottom);

        // ROI Options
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

        // The stored region is restored only when its button is enabled. Otherwise All Voxels is
        // selected.
        if (lastAreaSelection == 2 && insideROIButton.isEnabled()) {
            insideROIButton.setSelected(true);
        }
        else if (lastAreaSelection == 3 && outsideROIButton.isEnabled()) {
            outsideROIButton.setSelected(true);
        }
        else {
            allVoxelsButton.setSelected(true);
        }

        // The group makes the three region buttons mutually exclusive.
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
        radioButtonPanelBottomInner.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Region"));

        JPanel radioButtonPanelBottom = new JPanel();
        radioButtonPanelBottom.setLayout(new BoxLayout(radioButtonPanelBottom, BoxLayout.Y_AXIS));
        radioButtonPanelBottom.add(radioButtonPanelBottomInner);

        // Additional options
        onlyROISlices = new JCheckBox("Only apply to slices that contain ROI data");
        onlyROISlices.setFocusable(false);
        onlyROISlices.setEnabled(hasSelectedROIs && isVOIMode && outsideROIButton.isSelected());
        onlyROISlices.setActionCommand("Only ROI Slices");
        onlyROISlices.addActionListener(this);

        // Must come after onlyROISlices exists, because it sets that checkbox's state.
        updateROIOptions();

        useTimeseries = new JCheckBox("Apply to all series points");
        useTimeseries.setFocusable(false);
        // Applying the calculation across timepoints is possible only when the volume has more
        // than one timepoint.
        useTimeseries.setEnabled(viewer.getVolume().getNumTimepoints() > 1);
        useTimeseries.setSelected(useAllTimepoints && viewer.getVolume().getNumTimepoints() > 1);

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

        JPanel lowerRadioButtonPanel = new JPanel();
        lowerRadioButtonPanel.setLayout(new BoxLayout(lowerRadioButtonPanel, BoxLayout.Y_AXIS));
        lowerRadioButtonPanel.add(useTimeseriesPanel);
        lowerRadioButtonPanel.add(onlyROISlicesPanel);
        lowerRadioButtonPanel.add(Box.createVerticalStrut(4));
        lowerRadioButtonPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Options"));

        // TextArea
        textArea = new JTextArea(NUM_ROWS, NUM_COLS);
        // Starts with "this". That is replaced below by the trimmed last expression when one
        // exists, and selectAll at the end lets typing overwrite it.
        textArea.setText(TEXT_THIS);
        textArea.setMaximumSize(textArea.getPreferredSize());
        textArea.setMinimumSize(textArea.getPreferredSize());
        textArea.addKeyListener(this);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        textArea.getDocument().addDocumentListener(
            new DocumentListener() {
                @Override
                public void changedUpdate(DocumentEvent e) {
                    checkTextSize();
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    checkTextSize();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    checkTextSize();
                }
            });

        textAreaScroller = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        if(lastOperation.get() != null) {
            textArea.setText(lastOperation.get().trim());
        }

        JLabel thisLabel = new JLabel("= ");

        outputButton = new DropDownButton(isNewOutput ? "new" : TEXT_THIS);
        outputButton.setFocusable(false);

        // In applet mode the output button gets no listener and no popup, so the output target
        // stays at its initial value.
        if(!mango.isApplet()) {
            outputButton.setActionCommand("output");
            outputButton.addActionListener(this);
            makeOutputPopupMenu();
        }
        else {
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

        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.X_AXIS));
        textPanel.add(outputPanel2);
        textPanel.add(textAreaScroller);
        textPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));

        // Calculate and History buttons
        JButton calculateButton = new JButton("Run Calculation");
        calculateButton.addActionListener(this);

        historyButton = new JButton("Show History");
        historyButton.addActionListener(this);

        JPanel lowerButtonPanel = new JPanel();
        lowerButtonPanel.setLayout(new BoxLayout(lowerButtonPanel, BoxLayout.X_AXIS));
        lowerButtonPanel.add(Box.createHorizontalGlue());
        lowerButtonPanel.add(historyButton);
        lowerButtonPanel.add(calculateButton);

        // Main panel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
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
        mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        frame = new JFrame();
        frame.setTitle("Calculator: " + viewer.getImageTitle());
        frame.getContentPane().add(mainPanel, BorderLayout.CENTER);
        frame.pack();
        frame.setResizable(false);
        // Closing the window disposes it. It opens centred relative to the viewer's container.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setLocation(DisplayUtils.getCenterDialogLocationRelative(viewer.getViewerContainer(), frame.getSize()));
        frame.setIconImage(MangoStyle.ICON_APP.getImage());
        frame.setVisible(true);
        frame.validate();
        frame.repaint();
        textArea.requestFocus();
        textArea.selectAll();

        // Registers the window with the viewer, which can later reach it through getWindow and
        // getViewer.
        viewer.associateWindow(this);
    }

    private void increaseTextAreaSize() {
        expandedLevel++;
        // Each step widens by 1.5 and doubles the height: a 300×80 preferred size becomes 450×160.
        // The integer cast truncates the width.
        textAreaScroller.setPreferredSize(new Dimension((int)(textAreaScroller.getPreferredSize().width*1.5), textAreaScroller.getPreferredSize().height*2));
        textAreaScroller.setMinimumSize(textAreaScroller.getPreferredSize());
        textAreaScroller.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        // Growth can start while createUI is still building the text area, before the frame
        // exists, so the repack is skipped then.
        if (frame != null) {
            frame.pack();
        }
    }

    private void makeAlgebraicPopupMenu() {
        popupAlgebraic = new JPopupMenu();

        for (int ctr = 0; ctr < ImageOperationTreeNode.ALGEBRAIC_FUNCTION_NAMES.size(); ctr++) {
            String name = ImageOperationTreeNode.ALGEBRAIC_FUNCTION_NAMES.get(ctr);
            // The entry at index 6 takes two value placeholders; every other algebraic entry takes
            // one.
            if (ctr == 6) {
                name += "(value, value)";
            }
            else {
                name += "(value)";
            }

            JMenuItem mi = new JMenuItem(name);
            mi.setActionCommand(mi.getText());
            mi.addActionListener(this);
            popupAlgebraic.add(mi);
        }

        for (int ctr = 0; ctr < ImageOperationTreeNode.TRIG_FUNCTION_NAMES.size(); ctr++) {
            // With six trig names, the order is rotated by three: entries 3, 4, 5 are listed
            // before 0, 1, 2.
            JMenuItem mi = new JMenuItem(ImageOperationTreeNode.TRIG_FUNCTION_NAMES.get((ctr + 3) % 6) + "(value)");
            mi.setActionCommand(mi.getText());
            mi.addActionListener(this);
            popupAlgebraic.add(mi);
        }

        // NaN and π contain no parenthesis, so after insertion the caret simply moves past them.
        JMenuItem mi = new JMenuItem("NaN");
        mi.setActionCommand(mi.getText());
        mi.addActionListener(this);
        popupAlgebraic.add(mi);

        mi = new JMenuItem("\u03c0");
        mi.setActionCommand(mi.getText());
        mi.addActionListener(this);
        popupAlgebraic.add(mi);

        popupAlgebraic.addPopupMenuListener(this);
    }

    private void makeHistoryButton() {
        popupHistory = new JPopupMenu();
    }

    private void makeLogicPopupMenu() {
        popupLogic = new JPopupMenu();

        for (int ctr = 0; ctr < ImageOperationTreeNode.LOGIC_FUNCTION_NAMES.size(); ctr++) {
            String name = ImageOperationTreeNode.LOGIC_FUNCTION_NAMES.get(ctr);
            // Only entries 3 and 4 get placeholders. The other logic entries are inserted as bare
            // names.
            if (ctr == 3) {
                name += "(condition)";
            }
            else if (ctr == 4) {
                name += "(condition, value else value)";
            }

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

    private void makeMiscPopupMenu() {
        popupMisc = new JPopupMenu();

        for (int ctr = 0; ctr < ImageOperationTreeNode.MISC_FUNCTION_NAMES.size(); ctr++) {
            String name = ImageOperationTreeNode.MISC_FUNCTION_NAMES.get(ctr);
            // Index lists decide which misc entries get one value, two values or a condition
            // placeholder. Any index not listed is inserted as the bare name.
            if ((ctr == 0) || (ctr == 7) || (ctr == 8) || (ctr == 9)) {
                name += "(value)";
            }
            else if ((ctr == 5) || (ctr == 6) || (ctr == 10) || (ctr == 12)) {
                name += "(value, value)";
            }
            else if (ctr == 11) {
                name += "(condition)";
            }

            JMenuItem mi = new JMenuItem(name);
            mi.setActionCommand(mi.getText());
            mi.addActionListener(this);
            popupMisc.add(mi);
        }

        popupMisc.addPopupMenuListener(this);
    }

    private void makeOtherPopupMenu() {
        popup = new JPopupMenu();

        for (int ctr = 1; ctr < openVolumesList.length; ctr++) {
            if (openVolumesList[ctr] != null) {
                // Labels read "other(n) = filename", with n the array index, starting at 1. The
                // full label is the action command, and actionPerformed keeps only its first 9
                // characters.
                JMenuItem mi = new JMenuItem(ACTION_OTHER + "(" + ctr + ") = " + ((Volume)openVolumesList[ctr].getBaseVolume()).getImageFilename());
                mi.setActionCommand(mi.getText());
                mi.addActionListener(this);
                popup.add(mi);
            }
        }

        popup.addPopupMenuListener(this);
    }

    private void makeOutputPopupMenu() {
        popupOutput = new JPopupMenu();
        JMenuItem mi = new JMenuItem("this");
        // These commands do not match a popup show, so actionPerformed handles them as output
        // toggles rather than inserting text.
        mi.setActionCommand("this output");
        mi.addActionListener(this);
        popupOutput.add(mi);

        mi = new JMenuItem("new");
        mi.setActionCommand("new output");
        mi.addActionListener(this);
        popupOutput.add(mi);

        popupOutput.addPopupMenuListener(this);
    }

    private void makeStatsPopupMenu() {
        popupStats = new JPopupMenu();

        for (int ctr = 0; ctr < ImageOperationTreeNode.STATS_FUNCTION_NAMES.size(); ctr++) {
            JMenuItem mi = null;

            // The first five statistics take "(index)", which actionPerformed replaces with the
            // current ROI. The rest take "(start, end)", which becomes 1 through the timepoint
            // count.
            if (ctr < 5) {
                mi = new JMenuItem(ImageOperationTreeNode.STATS_FUNCTION_NAMES.get(ctr) + "(index)");
            }
            else {
                mi = new JMenuItem(ImageOperationTreeNode.STATS_FUNCTION_NAMES.get(ctr) + "(start, end)");
            }

            mi.setActionCommand(mi.getText());
            mi.addActionListener(this);
            popupStats.add(mi);
        }

        popupStats.addPopupMenuListener(this);
    }

    private void updateHistoryPopupMenu() {
        // The menu is rebuilt from the application's history on each call, so entries added since
        // the last show appear.
        popupHistory.removeAll();
        LinkedList<String> list = mango.getCalculatorHistory();

        if (list != null && list.size() != 0) {
            ListIterator<String> it = list.listIterator();
            while (it.hasNext()) {
                String item = it.next();
                String command = item;

                // Only the menu label is shortened. The action command carries the full
                // expression, so choosing an item restores all of it.
                if (command.length() > MAX_HISTORY_STRING_LENGTH) {
                    command = command.substring(0, MAX_HISTORY_STRING_LENGTH) + "...";
                }

                JMenuItem mi = new JMenuItem(command);
                mi.setActionCommand("history " + item);
                mi.addActionListener(this);
                popupHistory.add(mi);
            }
        }
        else {
            JMenuItem mi = new JMenuItem("No history");
            mi.setActionCommand("history NONE");
            mi.addActionListener(this);
            popupHistory.add(mi);
        }

        // Removing the listener before adding it keeps it registered once, however many times the
        // menu is rebuilt.
        popupHistory.removePopupMenuListener(this);
        popupHistory.addPopupMenuListener(this);
    }
}
