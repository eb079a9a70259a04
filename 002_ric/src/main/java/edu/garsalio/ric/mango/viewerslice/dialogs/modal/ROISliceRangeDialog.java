/*
 * Builds a panel for editing an ROI slice range as counts of slices on each side, labeled for the
 * slice direction. A value of -1 for both counts means all slices. The constructor takes that pair
 * and checks All when both are -1, and getAbove and getBelow hand counts back in the same form.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.utilities.AppLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ROISliceRangeDialog extends JPanel implements ActionListener {
    private final JCheckBox all = new JCheckBox("All Slices");
    private final JLabel aboveLabel;
    private final JLabel belowLabel;
    private final JTextField aboveNum;
    private final JTextField belowNum;

    /**
     * The row is chosen by sliceDirection. Its first label goes with the above count and its
     * second with the below count.
     */
    private static final String[][] DIRECTION_NAMES = {{"Above", "Below"}, {"Front", "Back"}, {"Left", "Right"}};
    private static final long serialVersionUID = 1L;

    /**
     * Takes the below count before the above count. The all-slices sentinel needs both to be -1; a
     * single -1 is shown in its field as given.
     */
    public ROISliceRangeDialog(int below, int above, int sliceDirection) {
        all.setFocusable(false);
        all.setActionCommand("All");
        all.addActionListener(this);

        aboveLabel = new JLabel(DIRECTION_NAMES[sliceDirection][0]);
        aboveNum = new MangoTextField(String.valueOf(above), 4);

        JPanel abovePanel = new JPanel();
        abovePanel.add(aboveLabel);
        abovePanel.add(aboveNum);

        belowLabel = new JLabel(DIRECTION_NAMES[sliceDirection][1]);
        belowNum = new MangoTextField(String.valueOf(below), 4);

        JPanel belowPanel = new JPanel();
        belowPanel.add(belowLabel);
        belowPanel.add(belowNum);

        // -1 for both means all slices
        if(below == -1 && above == -1) {
            all.setSelected(true);
            aboveLabel.setEnabled(!all.isSelected());
            belowLabel.setEnabled(!all.isSelected());
            aboveNum.setEnabled(!all.isSelected());
            belowNum.setEnabled(!all.isSelected());
            aboveNum.setText("0"); //TODO: why is this set to 0?  Should it be going above and below the current ROI index?
            belowNum.setText("0");
        }

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(abovePanel);
        add(belowPanel);
        add(all);
    }

    @Override
	public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();

        // Repeats the constructor's enable and disable step whenever All is toggled. Typed counts
        // survive the toggle.
        if(command.equals("All")) {
            aboveLabel.setEnabled(!all.isSelected());
            belowLabel.setEnabled(!all.isSelected());
            aboveNum.setEnabled(!all.isSelected());
            belowNum.setEnabled(!all.isSelected());
        }
    }

	/**
	 * Returns -1 while All is checked. Otherwise it returns the absolute value of the typed count,
	 * so "-3" gives 3. It returns 0 after logging a parse failure such as empty text.
	 */
	public int getAbove() {
        if(all.isSelected())
            return -1;

        int aboveVal = 0;

        try {
            aboveVal = Math.abs(Integer.parseInt(aboveNum.getText()));
        }  catch(Exception ex) {
            AppLogger.info(ex);
        }

        return aboveVal;
    }

	/**
	 * Follows the same rules as getAbove, applied to the below field.
	 */
	public int getBelow() {
        if(all.isSelected())
            return -1;

        int belowVal = 0;

        try {
            belowVal = Math.abs(Integer.parseInt(belowNum.getText()));
        }  catch(Exception ex) {
            AppLogger.info(ex);
        }

        return belowVal;
    }

}
