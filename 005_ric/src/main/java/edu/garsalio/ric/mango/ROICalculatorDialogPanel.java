/*
 * Swing panel for composing a text expression over up to eight colored ROIs and choosing which ROI
 * receives the result. Button clicks arrive at actionPerformed: token buttons insert their action
 * command at the caret or over the selection, the union and intersection shortcuts replace the
 * text with every enabled color joined by "or" or "and", and the square ROI button opens a popup
 * whose items set that button's icon. getROIColor turns the chosen icon back into an index by
 * identity against the toolbox icon array, and getResults saves the trimmed text in a static field
 * that seeds the text area the next time a panel is built. Enter in the text area clicks the root
 * pane's default button.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.ROIManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 This class allows users to create complex ROI equation.

 */
public class ROICalculatorDialogPanel extends JPanel implements ActionListener, KeyListener, PopupMenuListener
{
     private static final long serialVersionUID = 1L;

     //Parents
     private final MangoSliceViewer viewer;
     /**
      * Both parents are read by createComponents and makeROIPopupMenu, so the constructor assigns
      * them before calling either.
      */
     private final MangoExecutive mango;
     
     //Components
     private JTextArea textArea;
     private JButton rButton, gButton, bButton, mButton, cButton, yButton, oButton, sButton;
     private JButton andButton, orButton, notButton, xorButton;
     private JButton openButton, closeButton, clearButton;
     private JButton intersectButton, unionButton;
     private JButton roiButton;
     /**
      * Grouping arrays let one loop apply shared setup per group; in allColorButtons the array
      * index equals the ROI index passed to hasROI, and the union and intersection shortcuts walk
      * it in that order.
      */
     private JButton[] allColorButtons, allOperatorButtons, allOtherButtons, allShortcutButtons;
     private JPopupMenu popupROI;
     /**
      * Milliseconds since the epoch of the last popup cancel; it starts at 0, so the first toggle
      * click always passes the 250 ms check and opens the popup.
      */
     private long popupTimeCanceled;
     
     //Variables
     private static String lastOperation = "";

     //Sizes
     private static final Dimension panelSize = new Dimension(260, 250);

     /**
      Constructor of ROICalculatorDialogPanel.
     
     @param aViewer SliceViewer parent
     @param aMango Mango parent
     */
     public ROICalculatorDialogPanel(MangoSliceViewer aViewer, MangoExecutive aMango)
     {
          viewer = aViewer;
          mango = aMango;
         
          // makeROIPopupMenu runs after createComponents; the toggle branch of actionPerformed
          // uses popupROI, and the chosen-item branch uses roiButton.
          createComponents();
         
          makeROIPopupMenu();
     }

     /**
      Create components of ROICalculatorDialogPanel.
     */
     public void createComponents()
     {
          setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 33));
          setPreferredSize(panelSize);

          // Each color button is enabled only if the ROI manager reports an ROI at its index, and
          // that enabled state is what the union and intersection shortcuts read.
          ROIManager roi = viewer.getROIManager();
         
          allColorButtons = new JButton[8];
         
          // The single-letter action command of each color button is the exact token inserted into
          // the expression text.
          allColorButtons[0] = rButton = new JButton(viewer.getToolBox().getIconROIs()[0]);
          rButton.setActionCommand("r");
          rButton.setEnabled(roi.hasROI(0));

          allColorButtons[1] = gButton = new JButton(viewer.getToolBox().getIconROIs()[1]);
          gButton.setActionCommand("g");
          gButton.setEnabled(roi.hasROI(1));

          allColorButtons[2] = bButton = new JButton(viewer.getToolBox().getIconROIs()[2]);
          bButton.setActionCommand("b");
          bButton.setEnabled(roi.hasROI(2));

          allColorButtons[3] = mButton = new JButton(viewer.getToolBox().getIconROIs()[3]);
          mButton.setActionCommand("m");
          mButton.setEnabled(roi.hasROI(3));

          allColorButtons[4] = cButton = new JButton(viewer.getToolBox().getIconROIs()[4]);
          cButton.setActionCommand("c");
          cButton.setEnabled(roi.hasROI(4));

          allColorButtons[5] = yButton = new JButton(viewer.getToolBox().getIconROIs()[5]);
          yButton.setActionCommand("y");
          yButton.setEnabled(roi.hasROI(5));

          allColorButtons[6] = oButton = new JButton(viewer.getToolBox().getIconROIs()[6]);
          oButton.setActionCommand("o");
          oButton.setEnabled(roi.hasROI(6));

          allColorButtons[7] = sButton = new JButton(viewer.getToolBox().getIconROIs()[7]);
          sButton.setActionCommand("s");
          sButton.setEnabled(roi.hasROI(7));

          // Operator commands are the words not, and, xor, or, inserted as tokens just like the
          // color letters.
          allOperatorButtons = new JButton[4];
         
          allOperatorButtons[0] = notButton = new JButton("not");
          notButton.setActionCommand("not");
          notButton.setMargin(new Insets(0, 0, 0, 0));

          allOperatorButtons[1] = andButton = new JButton("and");
          andButton.setActionCommand("and");
          andButton.setMargin(new Insets(0, 0, 0, 0));

          allOperatorButtons[2] = xorButton = new JButton("xor");
          xorButton.setActionCommand("xor");
          xorButton.setMargin(new Insets(0, 0, 0, 0));

          allOperatorButtons[3] = orButton = new JButton("or");
          orButton.setActionCommand("or");
          orButton.setMargin(new Insets(0, 0, 0, 0));

          allOtherButtons = new JButton[3];
         
          allOtherButtons[0] = openButton = new JButton("(");
          openButton.setActionCommand("(");
         
          allOtherButtons[1] = closeButton = new JButton(")");
          closeButton.setActionCommand(")");
         
          allOtherButtons[2] = clearButton = new JButton("clear");
          clearButton.setActionCommand("clear");

          allShortcutButtons = new JButton[2];
         
          allShortcutButtons[0] = intersectButton = new JButton("intersection");
          intersectButton.setActionCommand("intersection");
         
          allShortcutButtons[1] = unionButton = new JButton("union");
          unionButton.setActionCommand("union");
         
          for (int ctr = 0; ctr < allColorButtons.length; ctr++)
          {
               allColorButtons[ctr].setFocusable(false);
               allColorButtons[ctr].addActionListener(this);
               allColorButtons[ctr].setBackground(Color.LIGHT_GRAY);
          }
         
          for (int ctr = 0; ctr < allOperatorButtons.length; ctr++)
          {
               allOperatorButtons[ctr].setFocusable(false);
               allOperatorButtons[ctr].addActionListener(this);
               allOperatorButtons[ctr].setBackground(Color.LIGHT_GRAY);
               allOperatorButtons[ctr].setMargin(new Insets(0, 0, 0, 0));
          }

          for (int ctr = 0; ctr < allOtherButtons.length; ctr++)
          {
               allOtherButtons[ctr].setFocusable(false);
               allOtherButtons[ctr].addActionListener(this);
               allOtherButtons[ctr].setBackground(Color.LIGHT_GRAY);
          }

          for (int ctr = 0; ctr < allShortcutButtons.length; ctr++)
          {
               allShortcutButtons[ctr].setFocusable(false);
               allShortcutButtons[ctr].addActionListener(this);
               allShortcutButtons[ctr].setBackground(Color.LIGHT_GRAY);
               allShortcutButtons[ctr].setMargin(new Insets(0, 0, 0, 0));
          }

          JPanel colorButtonPanel = new JPanel(new GridLayout(2, 4));
          colorButtonPanel.add(cButton, 0, 0);
          colorButtonPanel.add(yButton, 0, 1);
          colorButtonPanel.add(oButton, 0, 2);
          colorButtonPanel.add(sButton, 0, 3);
          colorButtonPanel.add(rButton, 1, 0);
          colorButtonPanel.add(gButton, 1, 1);
          colorButtonPanel.add(bButton, 1, 2);
          colorButtonPanel.add(mButton, 1, 3);
          colorButtonPanel.setBackground(Color.LIGHT_GRAY);

          JPanel operatorButtonPanel = new JPanel(new GridLayout(1, 4));
          operatorButtonPanel.add(notButton, 0, 0);
          operatorButtonPanel.add(andButton, 0, 1);
          operatorButtonPanel.add(xorButton, 0, 2);
          operatorButtonPanel.add(orButton, 0, 3);
          operatorButtonPanel.setBackground(Color.LIGHT_GRAY);

          JPanel otherButtonPanel = new JPanel(new GridLayout(1, 3));
          otherButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
          otherButtonPanel.add(openButton, 1, 0);
          otherButtonPanel.add(closeButton, 1, 1);
          otherButtonPanel.add(clearButton, 1, 2);
          otherButtonPanel.setBackground(Color.LIGHT_GRAY);
         
          JPanel shortcutButtonPanel = new JPanel(new GridLayout(1, 2));
          shortcutButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
          shortcutButtonPanel.add(unionButton, 0, 0);
          shortcutButtonPanel.add(intersectButton, 0, 1);
          shortcutButtonPanel.setBackground(Color.LIGHT_GRAY);
         
          // The text area is seeded with the saved expression, and a key listener lets Enter
          // trigger the dialog's default button.
          textArea = new JTextArea(2, 14);
          textArea.setLineWrap(true);
          textArea.setWrapStyleWord(true);
          textArea.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.LIGHT_GRAY, Color.GRAY));
          textArea.setText(lastOperation.trim());
          textArea.addKeyListener(this);
         
          // The result button starts with the icon of the current ROI; getROIColor depends on this
          // being the very icon object held in the toolbox array, since it compares by identity.
          roiButton = new JButtonSquare(viewer.getToolBox().getIconROIs()[roi.getCurrentROI()], false, mango);
          roiButton.setActionCommand("roiButtonToggle");
          roiButton.addActionListener(this);
          roiButton.setFocusable(false);
          roiButton.setBackground(Color.LIGHT_GRAY);
         
          JPanel roiButtonPanel = new JPanel();
          roiButtonPanel.setLayout(new BoxLayout(roiButtonPanel, BoxLayout.X_AXIS));
          roiButtonPanel.add(roiButton);
          roiButtonPanel.setBackground(Color.WHITE);
          
          JPanel textPanel = new JPanel();
          textPanel.add(roiButtonPanel);
          textPanel.add(new JLabel("="));
          textPanel.add(textArea);
          textPanel.setBackground(Color.LIGHT_GRAY);
         
          setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
          add(colorButtonPanel);
          add(otherButtonPanel);
          add(operatorButtonPanel);
          add(shortcutButtonPanel);
          add(textPanel);
          setBackground(Color.LIGHT_GRAY);
          setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
     }

     /**
      Listen on buttons actions and change label on textarea.
     
     @param ae Action of button
     */
     public void actionPerformed(ActionEvent ae)
     {
          String string = ae.getActionCommand();
         
          // Popup item commands are "roiButtonChosen" followed by the ROI index; substring(15)
          // skips the 15-character prefix, so "roiButtonChosen3" parses to 3 and selects icon 3.
          if (string.indexOf("roiButtonChosen") != -1)
          {
               roiButton.setIcon(viewer.getToolBox().getIconROIs()[Integer.parseInt(ae.getActionCommand().substring(15))]);
               
               return;
          }
          else if (string.equals("roiButtonToggle"))
          {
               // A click on the toggle within 250 ms of a popup cancel is ignored, so a click that
               // dismisses the open popup does not reopen it straight away.
               long timeSinceCancel = new Date().getTime() - popupTimeCanceled;
              
               if (timeSinceCancel > 250)
               {
                    popupROI.show(roiButton, 2, 35);
               }
              
               return;
          }

          // Caret and text are read before the branches below; only the token-insertion path at
          // the end uses them.
          int position = textArea.getCaretPosition();
          String oldText = textArea.getText();

          if (string.equals("clear"))
          {
               textArea.setText("");
               
               return;
          }
          else if (string.equals("union"))
          {
               // Builds "(" plus each enabled color command joined by " or ", then ")"; with r and
               // b enabled the result is "(r or b)", and with none enabled it is "()". The length
               // check tells whether a token already follows the opening parenthesis.
               String union = "(";
              
               for (int ctr = 0; ctr < allColorButtons.length; ctr++)
               {
                    if (allColorButtons[ctr].isEnabled())
                    {
                         if (union.length() > 1)
                         {
                              union += " or " + allColorButtons[ctr].getActionCommand();
                         }
                         else
                         {
                              union += allColorButtons[ctr].getActionCommand();
                         }
                    }
               }
              
               union += ")";
               
               // The shortcut replaces the whole expression rather than inserting at the caret.
               textArea.setText(union);
              
               return;
          }
          else if (string.equals("intersection"))
          {
               // Same construction as union but joined with " and ", so r and b enabled gives "(r
               // and b)".
               String union = "(";
              
               for (int ctr = 0; ctr < allColorButtons.length; ctr++)
               {
                    if (allColorButtons[ctr].isEnabled())
                    {
                         if (union.length() > 1)
                         {
                              union += " and " + allColorButtons[ctr].getActionCommand();
                         }
                         else
                         {
                              union += allColorButtons[ctr].getActionCommand();
                         }
                    }
               }
              
               union += ")";
               
               textArea.setText(union);
               
               return;
          }
          else if (string.equals("union"))
          {
               String union = "(";
              
               for (int ctr = 0; ctr < allColorButtons.length; ctr++)
               {
                    if (allColorButtons[ctr].isEnabled())
                    {
                         if (union.length() > 1)
                         {
                              union += " or " + allColorButtons[ctr].getActionCommand();
                         }
                         else
                         {
                              union += allColorButtons[ctr].getActionCommand();
                         }
                    }
               }
              
               union += ")";
              
               textArea.setText(union);
             
               return;
          }
        
          // A leading space is added only when appending at the end of non-empty text, the token
          // is not ")" and the preceding character is not "("; for example text "(r" with caret at
          // 2 and "and" pressed yields "(r and", while "(" plus "g" yields "(g" and then ")"
          // yields "(g)". Insertions in the middle of the text get no space.
          if
          ( (oldText.length() != 0) &&
            (!string.equals(")")) &&
            ((position == 0) || (oldText.charAt(position - 1) != '(')) &&
            (position == oldText.length())
          )
          {
               string = (" " + string);
          }
         
          StringBuffer newText = new StringBuffer(oldText);

          int selectionStart = textArea.getSelectionStart();
          int selectionEnd = textArea.getSelectionEnd();
          
          // A non-empty selection is replaced by the token; otherwise the token is inserted at the
          // caret. Either way the caret moves just past the inserted text so consecutive clicks
          // build the expression left to right.
          if (selectionStart != selectionEnd)
          {
               newText.replace(selectionStart, selectionEnd, string);

               textArea.setText(newText.toString());
               textArea.setCaretPosition(selectionStart + string.length());
          }
          else
          {
               newText.insert(position, string);
               
               textArea.setText(newText.toString());
               textArea.setCaretPosition(position + string.length());
          }
     }

     public void keyTyped(KeyEvent ke)
     {
     }
     
     /**
      if user press the Enter button in keyboard this function carried out action.
     
     @param ke User Keyboard input
     */
     public void keyPressed(KeyEvent ke)
     {
          if (ke.getKeyCode() == KeyEvent.VK_ENTER)
          {
               // Expects the panel to sit in a root pane that has a default button set; Enter then
               // acts as a click on that button.
               getRootPane().getDefaultButton().doClick();
          }
     }

     public void keyReleased(KeyEvent ke)
     {
     }

     /**
     Functions makes popup menu in ROICalculatorDialog for choosing between ROI colors
     */
     public void makeROIPopupMenu()
     {
          //Popup menu with color choices
          popupROI = new JPopupMenu();

          JMenuItem mi;

          //Add menu items
          for (int ctr = 0; ctr < viewer.getToolBox().getIconROIs().length; ctr++)
          {
               // One popup item per toolbox ROI icon, so the popup offers as many choices as the
               // icon array holds.
               mi = new JMenuItemPopup(viewer.getToolBox().getIconROIs()[ctr]);
               
               mi.setPreferredSize(new Dimension(30, 30));
               mi.setBackground(viewer.getToolBox().getPopupMenuItemColor());
               mi.setContentAreaFilled(true);

               // The item index is encoded in the action command and parsed back in
               // actionPerformed to pick the matching icon.
               mi.setActionCommand("roiButtonChosen" + ctr);
               mi.addActionListener(this);

               popupROI.add(mi);
          }
         
          //Add listener with popup menu
          popupROI.addPopupMenuListener(this);
     }
     
     /**
      If user cancel choice on popup menu this function records the cancel time (the toggle button ignores clicks for 250ms after it)
      @param pme ROI Popup menu event
     */
     public void popupMenuCanceled(PopupMenuEvent pme)
     {
          // Timestamp read by the roiButtonToggle branch of actionPerformed.
          popupTimeCanceled = new Date().getTime();
     }

     public void popupMenuWillBecomeVisible(PopupMenuEvent pme)
     {
     }

     public void popupMenuWillBecomeInvisible(PopupMenuEvent pme)
     {
     }

     /**
     return the index of the ROI color selected for the result, or -1 if none matches.
     
     @return selected ROI color in ROI rectangle
     */
     public int getROIColor()
     {
          // Icons are matched with == against the toolbox array, so the returned index is the
          // position of that exact object; an icon not in the array gives -1.
          Icon icon = roiButton.getIcon();
          
          for (int ctr = 0; ctr < viewer.getToolBox().getIconROIs().length; ctr++)
          {
               if (icon == viewer.getToolBox().getIconROIs()[ctr])
               {
                    return ctr;
               }
          }
          
          return -1;
     }
     
     /**
      Get result from ROI Calculator Dialog.
     @return Calculated results
     */
     public String getResults()
     {
          // The trimmed text is stored in the static field before being returned, so reopening the
          // calculator shows this expression again.
          lastOperation = textArea.getText().trim();
          
          return lastOperation;
     }
}
