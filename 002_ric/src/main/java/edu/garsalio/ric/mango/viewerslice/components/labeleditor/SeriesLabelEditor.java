/*
 * A Swing panel for editing the text label of each timepoint in a series. The text field shows the
 * label stored at the current timepoint's slot in the label manager's model array, with that
 * timepoint's default label as placeholder text. The back and forward arrow buttons ask the user
 * object to step the timepoint, and then the field is reloaded through updateEditor. Every
 * document edit writes the field text straight into the model array, tells the manager, and turns
 * label display on. The skipNotify flag keeps updateEditor's own setText from being written back
 * as an edit.
 */
package edu.garsalio.ric.mango.viewerslice.components.labeleditor;

import edu.garsalio.ric.mango.components.MangoPlaceholderTextField;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.SeriesDefaultLabels;
import edu.garsalio.ric.volume.Volume;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicArrowButton;

public class SeriesLabelEditor extends JPanel implements ActionListener, DocumentListener, MouseListener
{
  private JButton buttonBack;
  private JButton buttonForward;
  private LabelManager manager;
  private MangoPlaceholderTextField textField;
  /**
   * Label array obtained from the manager in updateEditor; notifyChange writes edits into this
   * array directly rather than into a copy held here.
   */
  private String[] model;
  /**
   * True only while updateEditor loads the field, so the document events fired by its setText are
   * not treated as user edits.
   */
  private boolean skipNotify;
  /**
   * Timepoint captured at the last updateEditor; notifyChange always writes to this slot, so if
   * the timepoint moves without a reload, edits land in the old slot.
   */
  private int index;
  private final SeriesLabelEditorUser user;
  
  private static final long serialVersionUID = 1L;

  /** Action command associated with user pressing done button. */
  public static final String ACTION_DONE = "ACTION_DONE";
  
  /** Button size. */
  public static final int BUTTON_SIZE = 20;

  /** Padding in pixels. */
  public static final int PADDING = 4;

  /** 
   * Constructor.
   * 
   * @param user user implementing <code>SeriesLabelEditorUser</code>
   */
  public SeriesLabelEditor(SeriesLabelEditorUser user)
  {
    this.user = user;
    // createUI ends by calling updateEditor, so the user must already return a label manager and a
    // valid timepoint when this constructor runs; user is assigned first for that reason.
    createUI();
  }

  @Override
  public void actionPerformed(ActionEvent ae)
  {
    String command = ae.getActionCommand();
    
    if(command.equals(ACTION_DONE))
    {
      user.seriesLabelEditingDone();
    }
  }

  @Override
  public void changedUpdate(DocumentEvent de)
  {
    notifyChange();
  }

  @Override
  public void insertUpdate(DocumentEvent de)
  {
    notifyChange();
  }

  /* -------------------------------------------------------------------------------------------- */
  /* Not Used */

  @Override
  public void mouseClicked(MouseEvent arg0)
  {
    // Do nothing
  }

  @Override
  public void mouseEntered(MouseEvent arg0)
  {
    // Do nothing
  }

  @Override
  public void mouseExited(MouseEvent arg0)
  {
    // Do nothing
  }
  
  /* -------------------------------------------------------------------------------------------- */
  /* End Not Used */
  
  @Override
  public void mousePressed(MouseEvent me)
  {
    // Stepping happens on mouse press rather than through an action event; the boolean returned by
    // the user is ignored and the editor reloads either way.
    if(me.getSource() == buttonForward)
    {
      user.seriesLabelEditorIncremented();
      updateEditor();
    }
    else if(me.getSource() == buttonBack)
    {
      user.seriesLabelEditorDecremented();
      updateEditor();
    }
  }

  @Override
  public void mouseReleased(MouseEvent me)
  {
    // Do nothing
  }

  @Override
  public void removeUpdate(DocumentEvent de)
  {
    notifyChange();
  }

  /** Updates the editor. */
  public final void updateEditor()
  {
    // setText fires remove and insert document events synchronously; without this flag those
    // events would write the loaded text back and call labelChanged and setShowLabels(true) on
    // every navigation.
    skipNotify = true;
    manager = user.getCurrentSeriesLabelManager();
    model = manager.getLabelModel();
    index = user.getCurrentTimepoint();
    // Requires the timepoint to be a valid index into the label array returned by the manager.
    textField.setText(model[index]);
    // The cast requires the current label manager to also be a Volume; any other implementation
    // fails here with a ClassCastException.
    textField.setPlaceholderText(SeriesDefaultLabels.getDefaultLabel(index, (Volume)manager));
    user.requestFocus();
    skipNotify = false;
  }
  
  /** Creates the UI. */
  private final void createUI()
  {
    // Create components
    textField = new MangoPlaceholderTextField("");
    textField.getDocument().addDocumentListener(this);
    
    buttonForward = new BasicArrowButton(BasicArrowButton.EAST);
    buttonForward.addMouseListener(this);

    buttonBack = new BasicArrowButton(BasicArrowButton.WEST);
    buttonBack.addMouseListener(this);

    JPanel navigatePanel = new JPanel();
    navigatePanel.setLayout(new BoxLayout(navigatePanel, BoxLayout.X_AXIS));
    navigatePanel.add(buttonBack);
    navigatePanel.add(buttonForward);
    
    JPanel navigateOuterPaner = new JPanel();
    navigateOuterPaner.setLayout(new BoxLayout(navigateOuterPaner, BoxLayout.Y_AXIS));
    navigateOuterPaner.add(Box.createVerticalGlue());
    navigateOuterPaner.add(navigatePanel);
    navigateOuterPaner.add(Box.createVerticalGlue());
    // Width is two buttons side by side, 2 × 20 = 40 px; the matching minimum and maximum of 40 ×
    // 20 stop BoxLayout from stretching the arrows.
    navigateOuterPaner.setPreferredSize(new Dimension(SeriesLabelEditor.BUTTON_SIZE*2, -1));
    navigateOuterPaner.setMinimumSize(new Dimension(SeriesLabelEditor.BUTTON_SIZE*2, SeriesLabelEditor.BUTTON_SIZE));
    navigateOuterPaner.setMaximumSize(new Dimension(SeriesLabelEditor.BUTTON_SIZE*2, SeriesLabelEditor.BUTTON_SIZE));
    
    JButton buttonDone = new JButton("Done");
    buttonDone.setActionCommand(ACTION_DONE);
    buttonDone.addActionListener(this);
    
    // Create component panels
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
    mainPanel.add(textField);
    mainPanel.add(Box.createHorizontalStrut(SeriesLabelEditor.PADDING));
    mainPanel.add(navigateOuterPaner);
    mainPanel.add(Box.createHorizontalStrut(SeriesLabelEditor.PADDING));
    mainPanel.add(buttonDone);
    mainPanel.add(Box.createHorizontalStrut(SeriesLabelEditor.PADDING));
    
    // Glue above and below mainPanel keeps the row vertically centred when the panel is taller
    // than its content.
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(Box.createVerticalGlue());
    add(mainPanel);
    add(Box.createVerticalStrut(SeriesLabelEditor.PADDING));
    add(Box.createVerticalGlue());
    
    updateEditor();
  }

  /** Stores the edited label and notifies the label manager and user of the change. */
  private void notifyChange()
  {
    if(!skipNotify)
    {
      // Runs on removes as well as inserts, so deleting all text stores an empty string, not the
      // placeholder.
      model[index] = textField.getText();
      manager.labelChanged();
      user.setShowLabels(true);
    }
  }
}
