/*
 * Panel for choosing how many slices on each side of the current slice an operation covers, with
 * an "All Slices" box that disables both count fields. When the box is ticked the getters return
 * -1 for both sides; otherwise they return a non-negative count from each field. Passing -1 for
 * both counts to the constructor starts the panel with the box ticked.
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
	private final JCheckBox all = new JCheckBox("All Slices");
	private final JLabel aboveLabel;
	private final JLabel belowLabel;
	private final JTextField aboveNum;
	private final JTextField belowNum;
	public static final String[][] DIRECTION_NAMES = {{"Above", "Below"},{"Front", "Back"},{"Left", "Right"}};
	
	
	/**
	 * sliceDirection indexes DIRECTION_NAMES, so it must be 0, 1 or 2; for example, 1 labels the
	 * fields Front and Back.
	 */
	public SliceRangePanel(int below, int above, int sliceDirection) {
		all.setFocusable(false);
		all.setActionCommand("All");
		all.addActionListener(this);
		
		aboveLabel = new JLabel(DIRECTION_NAMES[sliceDirection][0]);
		aboveNum = new ListeningTextField(""+above,4);
		JPanel abovePanel = new JPanel();
		abovePanel.add(aboveLabel);
		abovePanel.add(aboveNum);
		
		belowLabel = new JLabel(DIRECTION_NAMES[sliceDirection][1]);
		belowNum = new ListeningTextField(""+below,4);
		JPanel belowPanel = new JPanel();
		belowPanel.add(belowLabel);
		belowPanel.add(belowNum);
		
		if (below==-1 && above==-1) {
			all.setSelected(true);
			aboveLabel.setEnabled(!all.isSelected());
			belowLabel.setEnabled(!all.isSelected());
			aboveNum.setEnabled(!all.isSelected());
			belowNum.setEnabled(!all.isSelected());
			// The fields show 0 rather than -1, so unticking the box later yields counts of zero.
			aboveNum.setText("0");
			belowNum.setText("0");
		}
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(abovePanel);
		add(belowPanel);
		add(all);
	}
	
	/**
	 * Parses the field and drops its sign, so "-3" gives 3. Text that does not parse as an int
	 * gives 0. getBelow works the same way.
	 */
	public int getAbove() {
		if (all.isSelected()) return -1;
		int aboveVal = 0;
		try {
			aboveVal = Math.abs(Integer.parseInt(aboveNum.getText()));
		} catch (Exception ex) {}
		return aboveVal;
	}
	
	public int getBelow() {
		if (all.isSelected()) return -1;
		int belowVal = 0;
		try {
			belowVal = Math.abs(Integer.parseInt(belowNum.getText()));
		} catch (Exception ex) {}
		return belowVal;
	}

	/**
	 * Only the "All" command is handled. The fields and labels are enabled exactly when the box is
	 * unticked, and the field text stays as it was.
	 */
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		if (command.equals("All")) {
			aboveLabel.setEnabled(!all.isSelected());
			belowLabel.setEnabled(!all.isSelected());
			aboveNum.setEnabled(!all.isSelected());
			belowNum.setEnabled(!all.isSelected());
		}
	}
}
