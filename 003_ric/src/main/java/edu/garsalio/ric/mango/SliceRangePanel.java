/*
 * Swing panel that lets the user pick how many slices on each side of the current one to include,
 * or all slices at once. The constructor and the two getters share one convention: -1 for both
 * counts means all slices. The text fields hold the counts, and the labels come from the
 * DIRECTION_NAMES row chosen by sliceDirection.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.ListeningTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SliceRangePanel extends JPanel implements ActionListener {

  private static final long serialVersionUID = 1L;
  private JCheckBox all = new JCheckBox("All Slices");
  private JLabel aboveLabel, belowLabel;
  private JTextField aboveNum, belowNum;

  /**
   * Rows are indexed by sliceDirection, which must be 0, 1 or 2 or the constructor throws
   * ArrayIndexOutOfBoundsException; column 0 labels the above count and column 1 the below count.
   */
  public static final String[][] DIRECTION_NAMES =
      { { "Above", "Below" }, { "Front", "Back" }, { "Left", "Right" } };

  public SliceRangePanel(int below, int above, int sliceDirection) {
    all.setFocusable(false);
    all.setActionCommand("All");
    all.addActionListener(this);
    // above panel
    aboveLabel = new JLabel(DIRECTION_NAMES[sliceDirection][0]);
    aboveNum = new ListeningTextField("" + above, 4);
    JPanel abovePanel = new JPanel();
    abovePanel.add(aboveLabel);
    abovePanel.add(aboveNum);
    // below panel
    belowLabel = new JLabel(DIRECTION_NAMES[sliceDirection][1]);
    belowNum = new ListeningTextField("" + below, 4);
    JPanel belowPanel = new JPanel();
    belowPanel.add(belowLabel);
    belowPanel.add(belowNum);
    // Should the "All" box be selected?
    if (below == -1 && above == -1) {
      all.setSelected(true);
      aboveLabel.setEnabled(!all.isSelected());
      belowLabel.setEnabled(!all.isSelected());
      aboveNum.setEnabled(!all.isSelected());
      belowNum.setEnabled(!all.isSelected());
      aboveNum.setText("0");
      belowNum.setText("0");
    }
    // This panel
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(abovePanel);
    add(belowPanel);
    add(all);
  }

  public int getAbove() {
    if (all.isSelected())
      return -1;
    int aboveVal = 0;
    try {
      // A negative entry turns positive through Math.abs ("-3" gives 3), and text that is empty or
      // not an integer leaves the value at 0.
      aboveVal = Math.abs(Integer.parseInt(aboveNum.getText()));
    } catch (Exception ex) {
    }
    return aboveVal;
  }

  public int getBelow() {
    if (all.isSelected())
      return -1;
    int belowVal = 0;
    try {
      belowVal = Math.abs(Integer.parseInt(belowNum.getText()));
    } catch (Exception ex) {
    }
    return belowVal;
  }

  public void actionPerformed(ActionEvent ae) {
    String command = ae.getActionCommand();
    if (command.equals("All")) {
      // Fields are enabled exactly when "All Slices" is unchecked, mirroring the constructor's
      // setup.
      aboveLabel.setEnabled(!all.isSelected());
      belowLabel.setEnabled(!all.isSelected());
      aboveNum.setEnabled(!all.isSelected());
      belowNum.setEnabled(!all.isSelected());
    }
  }

}
