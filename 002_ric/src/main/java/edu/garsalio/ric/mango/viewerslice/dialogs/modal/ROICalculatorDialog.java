/*
 * Lets the user build a logical expression over ROI colors and choose the ROI color the result
 * goes to, shown as "target = expression". Color, operator and parenthesis buttons all go through
 * actionPerformed, which inserts each button's action command at the caret. The union and
 * intersection shortcuts instead overwrite the text with every color that currently has an ROI.
 * The expression text lives in a static holder shared by all instances: getResults stores it, and
 * the next dialog starts with it. The target color is picked from a popup color picker that
 * reports back through colorSelected.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import edu.garsalio.ric.mango.components.MangoColorButton;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.mango.components.colorpicker.MangoColorPicker;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.ROIDefaultLabels;
import edu.garsalio.ric.roi.mask.manager.ROIManager;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Popup;
import javax.swing.PopupFactory;

public class ROICalculatorDialog extends JPanel implements ActionListener, KeyListener, MangoColorSelectedListener {
	private static final long serialVersionUID = 1L;
    
    public static final int PADDING = 6;
    
    /**
     * Action command of the union shortcut button; every other command in this panel is a plain
     * string literal.
     */
    public static final String ACTION_UNION = "union";
    private JButton andButton;
    private JButton clearButton;
    private JButton closeButton;
    private JButton intersectButton;
    private JButton notButton;
    private JButton openButton;
    private JButton orButton;
    private JButton unionButton;
    
    private JButton xorButton;
    
    
    /**
     * One button per color slot, each enabled only when that color holds an ROI. Their action
     * commands are the bracketed labels inserted into the expression.
     */
    private JButton[] colorButtons;
    
    private JTextArea textArea;
    
    /**
     * The target ROI color shown left of the equals sign. Clicking it toggles the color picker
     * popup.
     */
    private MangoColorButton roiButton;
    
    /**
     * Non-null only while the color picker is showing. It tells a show click apart from a hide
     * click.
     */
    private Popup popupROI;
    
    private final SliceViewer viewer;
    
    /**
     * Shared by every instance and set to an empty string in the static initializer, so createUI
     * can trim it before any getResults call.
     */
    private static AtomicReference<String> lastOperation;
    
    
    /**
     * Calculator for logical operations between ROI colors
     *
     */
    public ROICalculatorDialog(SliceViewer viewer) {
    	this.viewer = viewer;
        createUI();
    }

	public void actionPerformed(ActionEvent ae) {
        String string = ae.getActionCommand();
        
        // The ROI button toggles: a second click hides the open popup instead of opening another.
        if (string.equals("roiButtonToggle")) {
            if (popupROI != null) {
                popupROI.hide();
                popupROI = null;
            } else
                showROIColorPicker();
        } else if (string.equals("clear"))
            textArea.setText("");
        //union of all colors that have an ROI
        else if (string.equals("union")) {
            // Joins the action command of each enabled color button with " or " inside
            // parentheses. For example, enabled [A] and [C] give "([A] or [C])", and no enabled
            // colors give "()". The existing text is replaced, not extended.
            StringBuffer union = new StringBuffer("(");
            for (JButton colorButton : colorButtons)
                if (colorButton.isEnabled()) {
                    if (union.length() > 1) {
                        union.append(" or ");
                        union.append(colorButton.getActionCommand());
                    } else
                        union.append(colorButton.getActionCommand());
                }
            union.append(')');
            textArea.setText(union.toString());
        } 
        //intersection of all colors that have an ROI
        else if (string.equals("intersection")) {
            // Works like union but joins with " and ", so enabled [A] and [C] give "([A] and
            // [C])".
            StringBuffer union = new StringBuffer("(");
            for (JButton colorButton : colorButtons)
                if (colorButton.isEnabled()) {
                    if (union.length() > 1) {
                        union.append(" and ");
                        union.append(colorButton.getActionCommand());
                    } else
                        union.append(colorButton.getActionCommand());
                }
            union.append(')');
            textArea.setText(union.toString());
        }else if (string.equals("union")) {
            StringBuffer union = new StringBuffer("(");
            for (JButton colorButton : colorButtons)
                if (colorButton.isEnabled()) {
                    if (union.length() > 1) {
                        union.append(" or ");
                        union.append(colorButton.getActionCommand());
                    } else
                        union.append(colorButton.getActionCommand());
                }
            union.append(')');
            textArea.setText(union.toString());
        } else {
            //inserts the button's command at the caret, replacing any selection
            int position = textArea.getCaretPosition();
            String oldText = textArea.getText();
            // A leading space is added only when appending at the end of non-empty text, the token
            // is not ")", and the previous character is not "(". For example, "([A]" plus "and"
            // gives "([A] and", while "(" plus "[B]" gives "([B]". Insertions in the middle of the
            // text get no space.
            if (oldText.length() != 0 && !string.equals(")") && (position == 0 || oldText.charAt(position - 1) != '(') && position == oldText.length())
                string = ' ' + string;
            
            StringBuffer newText = new StringBuffer(oldText);
            int selectionStart = textArea.getSelectionStart();
            int selectionEnd = textArea.getSelectionEnd();
            
            // With a selection, the token replaces it; otherwise it goes in at the caret. Either
            // way the caret is then placed right after the token, so the next insertion follows
            // it.
            if (selectionStart != selectionEnd) {
                newText.replace(selectionStart, selectionEnd, string);
                textArea.setText(newText.toString());
                textArea.setCaretPosition(selectionStart + string.length());
            } else {
                newText.insert(position, string);
                textArea.setText(newText.toString());
                textArea.setCaretPosition(position + string.length());
            }
        }
    }

	/**
	 * Callback from the picker opened in showROIColorPicker. It closes the popup and makes the
	 * chosen color the target.
	 */
	public void colorSelected(int colorNum) {
        closePopups();
        roiButton.setColor(colorNum);
    }

    /**
	 *
	 * @return a roif equation string
	 */
    public synchronized String getResults() {
        lastOperation.set(textArea.getText().trim());
        return lastOperation.get();
    }

	/**
	 * The target color index chosen with the ROI button, which starts as the manager's current
	 * ROI.
	 */
	public int getROIColor() {
        return roiButton.getColor();
    }

    /**
     * <ul>
     *  <li> catches enter for the default button which is set by the owner of this JPanel
     * </ul>
     */
    public void keyPressed(KeyEvent ke) {
        // Enter in the text area clicks the root pane's default button, so the panel must sit
        // inside a root pane that has one set.
        if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
            this.getRootPane().getDefaultButton().doClick();
        }
    }


	public void keyReleased(KeyEvent ke) {}


	public void keyTyped(KeyEvent ke) {}
    
    private void closePopups() {
        if (popupROI != null) {
            popupROI.hide();
            popupROI = null;
        }
    }
    
    private final void createUI() {
        ROIManager roi = viewer.getROIManager();

        // maxColors sets both the button count and the grid, with colors laid out 8 per row; 64
        // colors give an 8-by-8 grid.
        int maxColors = roi.getBuffer().getMaximumColors();

        Vector<ROIColor> colorSet = ROIColor.getColorsDisplayOrder(maxColors / 8);

        Iterator<ROIColor> it = colorSet.iterator();
        colorButtons = new JButton[maxColors];

        // index counts buttons in display order, while roiColor.getIndex() is the color's own
        // number. The button, its enabled state and its label all use that color number.
        for (int index = 0; it.hasNext(); index++) {
            ROIColor roiColor = it.next();
            colorButtons[index] = new MangoColorButton(roiColor.getIndex(), viewer.getROIManager(), viewer);
            colorButtons[index].setEnabled(roi.hasROI(roiColor.getIndex()));
            
            colorButtons[index].addActionListener(this);
            // The command is the ROI manager's label for this color wrapped in brackets. The
            // manager is also given the default bit-plane-order label for that color and color
            // count.
            colorButtons[index].setActionCommand("[" + viewer.getROIManager().getLabel(roiColor.getIndex(), ROIDefaultLabels.getDefaultLabelBitPlaneOrder(roiColor.getIndex(), viewer.getROIManager().getBuffer().getMaximumColors())) + "]");
        }
        
        JButton[] allOperatorButtons = new JButton[4];
        allOperatorButtons[0] = notButton = new JButton("not");
        notButton.setActionCommand("not");
        notButton.setMargin(new Insets(0,0,0,0));
        allOperatorButtons[1] = andButton = new JButton("and");
        andButton.setActionCommand("and");
        andButton.setMargin(new Insets(0,0,0,0));
        allOperatorButtons[2] = xorButton = new JButton("xor");
        xorButton.setActionCommand("xor");
        xorButton.setMargin(new Insets(0,0,0,0));
        allOperatorButtons[3] = orButton = new JButton("or");
        orButton.setActionCommand("or");
        orButton.setMargin(new Insets(0,0,0,0));
        
        JButton[] allOtherButtons = new JButton[3];
        allOtherButtons[0] = openButton = new JButton("(");
        openButton.setActionCommand("(");
        allOtherButtons[1] = closeButton = new JButton(")");
        closeButton.setActionCommand(")");
        allOtherButtons[2] = clearButton = new JButton("clear");
        clearButton.setActionCommand("clear");

        
        JButton[] allShortcutButtons = new JButton[2];
        allShortcutButtons[0] = intersectButton = new JButton("intersection");
        intersectButton.setActionCommand("intersection");
        allShortcutButtons[1] = unionButton = new JButton("union");
        unionButton.setActionCommand("union");

        
        
        // Add listener to buttons
        for (JButton allOperatorButton : allOperatorButtons) {
            allOperatorButton.addActionListener(this);
        }
        for (JButton allOtherButton : allOtherButtons) {
            allOtherButton.addActionListener(this);
        }
        
        for (JButton allShortcutButton : allShortcutButtons) {
            allShortcutButton.addActionListener(this);
        }
        
        //Button operations
        JPanel colorButtonPanel = new JPanel(new GridLayout(maxColors / 8, 8));
        for (int ctr = 0; ctr < maxColors; ctr++)
        	colorButtonPanel.add(colorButtons[ctr]);

        JPanel operatorButtonPanel = new JPanel(new GridLayout(1, 4));
        // GridLayout ignores the Integer constraint. The last argument is the insertion index, so
        // the buttons end up in the order not, and, xor, or.
        operatorButtonPanel.add(notButton, Integer.valueOf(0), 0);
        operatorButtonPanel.add(andButton, Integer.valueOf(0), 1);
        operatorButtonPanel.add(xorButton, Integer.valueOf(0), 2);
        operatorButtonPanel.add(orButton, Integer.valueOf(0), 3);
        
        JPanel otherButtonPanel = new JPanel(new GridLayout(1, 3));
        otherButtonPanel.add(openButton, Integer.valueOf(1), 0);
        otherButtonPanel.add(closeButton, Integer.valueOf(1), 1);
        otherButtonPanel.add(clearButton, Integer.valueOf(1), 2);

        JPanel shortcutButtonPanel = new JPanel(new GridLayout(1, 2));
        shortcutButtonPanel.add(unionButton, Integer.valueOf(0), 0);
        shortcutButtonPanel.add(intersectButton, Integer.valueOf(0), 1);
        
        // Some text stuff
        textArea = new JTextArea(4, 20);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        // Restores the expression saved by the most recent getResults call of any instance.
        textArea.setText(lastOperation.get().trim());
        textArea.addKeyListener(this);
        JScrollPane textAreaScroller = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        
        roiButton = new MangoColorButton(viewer.getROIManager().getCurrentROI(), viewer.getROIManager(), viewer);
        roiButton.setActionCommand("roiButtonToggle");
        roiButton.addActionListener(this);
        JPanel roiButtonPanel = new JPanel();
        roiButtonPanel.setLayout(new BoxLayout(roiButtonPanel, BoxLayout.X_AXIS));
        roiButtonPanel.add(roiButton);
        
        JPanel textPanel = new JPanel();
        textPanel.add(roiButtonPanel);
        textPanel.add(new JLabel("="));
        textPanel.add(textAreaScroller);
        
        // Outside panel
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(colorButtonPanel);
        add(Box.createVerticalStrut(PADDING));
        add(otherButtonPanel);
        add(operatorButtonPanel);
        add(shortcutButtonPanel);
        add(Box.createVerticalStrut(PADDING));
        add(textPanel);
    }
    
    private void showROIColorPicker() {
        // The picker popup gets this panel as its selection listener and is placed 35 pixels below
        // the ROI button's screen position. roiButton must be showing on screen for
        // getLocationOnScreen to succeed.
        popupROI =  PopupFactory.getSharedInstance().getPopup(roiButton, new MangoColorPicker(viewer.getROIManager(), this, viewer.getROIManager(), viewer.getROIManager().getBuffer().getMaximumColors(),  true),roiButton.getLocationOnScreen().x, roiButton.getLocationOnScreen().y + 35);
        popupROI.show();
    }

    static {
        // Runs once at class load, before any constructor reads the holder.
        lastOperation = new AtomicReference<String>();
        lastOperation.set("");
    }
}
