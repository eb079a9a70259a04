/*
 * Collects a 4x4 matrix as sixteen text fields in a grid and parses them back into floats on
 * request. The constructor allocates the field array before createUI fills it and lays it out.
 */
package edu.garsalio.ric.mango.viewersurface.dialogs.modal;

import edu.garsalio.ric.utilities.AppLogger;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class TransformDialog extends JPanel {
  private final JTextField[][] xformFields;
  private static final long serialVersionUID = 1L;

  public TransformDialog() {
    xformFields = new JTextField[4][4];
    createUI();
  }

  /**
   * Fills the result row by row; any unparsable field, including an empty one, makes the whole
   * result null rather than a partial matrix.
   */
  public float[][] getXform() {
    float[][] xform = new float[4][4];

    try {
      for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
        for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
          xform[ctrOut][ctrIn] = Float.parseFloat(xformFields[ctrOut][ctrIn].getText());
        }
      }
    } catch (NumberFormatException ex) {
      AppLogger.info(ex);
      return null;
    }
    return xform;
  }

  public void setToDefault() {
  	//no default action for transform dialog.
  }

  private void createUI() {
    JPanel xformPanel = new JPanel();
    GridLayout gridLayout = new GridLayout(4, 4);
    xformPanel.setLayout(gridLayout);

    // Fields are added row by row, so GridLayout shows xformFields[row][col] at that row and
    // column.
    for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
      for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
        xformFields[ctrOut][ctrIn] = new JTextField(4);
        xformPanel.add(xformFields[ctrOut][ctrIn]);
      }
    }

    add(xformPanel);
  }
}
