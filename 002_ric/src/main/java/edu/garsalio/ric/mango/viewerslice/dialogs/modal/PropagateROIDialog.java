/*
 * Builds a panel asking how many slices on either side of the current slice an ROI should be
 * propagated to, or whether to use all slices. It turns the answers into an inclusive start and
 * end slice index. The labels follow the slice direction. The All checkbox disables both count
 * fields while it is checked.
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

public class PropagateROIDialog extends JPanel implements ActionListener {
    private final JCheckBox all;
    private final JLabel aboveLabel;
    private final JLabel belowLabel;
    private final JTextField aboveNum;
    private final JTextField belowNum;
    private final int numSlices;
    private final int sliceIndex;

    /**
     * Indexed by the sliceDirection constructor argument, so sliceDirection must be 0, 1 or 2.
     * Each row gives the label for the start side and the label for the end side.
     */
    private static final String[][] DIRECTION_NAMES = {{"Above", "Below"}, {"Front", "Back"}, {"Left", "Right"}};
    private static final long serialVersionUID = 1L;

    public static final int DEFAULT_SLICES = 5;

    public PropagateROIDialog(int slices, int index, int sliceDirection) {
        numSlices = slices;
        sliceIndex = index;

        // Prefilled counts are capped at DEFAULT_SLICES. With 20 slices at index 18, above starts
        // at 5 and below at min(5, 1) = 1. getEndSlice clamps the end to the last slice.
        int aboveStart = Math.min(DEFAULT_SLICES, index);
        int belowStart = Math.min(DEFAULT_SLICES, slices - 1 - index);

        all = new JCheckBox("All Slices");
        all.setFocusable(false);
        all.setActionCommand("All");
        all.addActionListener(this);

        aboveLabel = new JLabel(DIRECTION_NAMES[sliceDirection][0]);
        aboveNum = new MangoTextField(String.valueOf(aboveStart), 4);

        JPanel abovePanel = new JPanel();
        abovePanel.add(aboveLabel);
        abovePanel.add(aboveNum);

        belowLabel = new JLabel(DIRECTION_NAMES[sliceDirection][1]);
        belowNum = new MangoTextField(String.valueOf(belowStart), 4);

        JPanel belowPanel = new JPanel();
        belowPanel.add(belowLabel);
        belowPanel.add(belowNum);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(abovePanel);
        add(belowPanel);
        add(all);
    }

    @Override
	public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();

        if(command.equals("All")) {
            // Toggling All greys out the counts, but the typed values are kept and used again once
            // All is cleared.
            aboveLabel.setEnabled(!all.isSelected());
            belowLabel.setEnabled(!all.isSelected());
            aboveNum.setEnabled(!all.isSelected());
            belowNum.setEnabled(!all.isSelected());
        }
    }

	/**
	 * The end is sliceIndex plus the end-side count, lowered to the last slice if it goes past.
	 * For example, with 20 slices at index 10, a count of 5 gives 15 and a count of 30 gives 19.
	 * When the text is not an integer, the exception is logged and Integer.MIN_VALUE is returned,
	 * since only the upper bound is clamped.
	 */
	public int getEndSlice() {
        if(all.isSelected())
            return numSlices - 1;

        int endSlice = Integer.MIN_VALUE;

        try {
            endSlice = sliceIndex + Integer.parseInt(belowNum.getText());
        }  catch(Exception ex) {
            AppLogger.info(ex);
        }

        if(endSlice >= numSlices)
            endSlice = numSlices - 1;

        return endSlice;
    }

	/**
	 * The start is sliceIndex minus the start-side count, raised to 0 if it falls below. For
	 * example, index 3 with a count of 5 gives 0. When the text is not an integer, the exception
	 * is logged and Integer.MAX_VALUE is returned, since only the lower bound is clamped.
	 */
	public int getStartSlice() {
        if(all.isSelected())
            return 0;

        int startSlice = Integer.MAX_VALUE;

        try {
            startSlice = sliceIndex - Integer.parseInt(aboveNum.getText());
        }  catch(Exception ex) {
            AppLogger.info(ex);
        }

        if(startSlice < 0)
            startSlice = 0;

        return startSlice;
    }

}
