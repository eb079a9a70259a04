package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.ListeningTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel used when propagating an action through the slices in an image.
 *
 */
public class PropagatePanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	private JCheckBox all;
	private JLabel aboveLabel;
	private JLabel belowLabel;
	private JTextField aboveNum;
	private JTextField belowNum;

	private int numSlices;
	private int sliceIndex;
	private int aboveStart;
	private int belowStart;
	
	public static final int DEFAULT_SLICES = 5;
	
	/**
	 * Rows are indexed by sliceDirection, so it must be 0, 1 or 2.
	 */
	public static final String[][] DIRECTION_NAMES = { {"Above", "Below"},
													   {"Front", "Back"},
													   {"Left", "Right"}};

	/**
	 * Creates a new propagate panel given the number of slices to modify and
	 * the current slice index.
	 *
	 * @param slices the total number of slices in the current orientation
	 * @param index the current slice index
	 * @param sliceDirection the current slice direction
	 */
	public PropagatePanel(int slices, int index, int sliceDirection) {
		super();

		numSlices = slices;
		sliceIndex = index;
		// Capped so the default range stays inside the image. With 20 slices at index 3, above is
		// 3 and below is 5; at index 18, below is 1.
		aboveStart = Math.min(DEFAULT_SLICES, index);
		belowStart = Math.min(DEFAULT_SLICES, slices - 1 - index);
		
		all = new JCheckBox("All Slices");
		all.setFocusable(false);
		all.setActionCommand("All");
		all.addActionListener(this);

		

		//Label the fields according to the slice direction.
		aboveLabel = new JLabel(DIRECTION_NAMES[sliceDirection][0]);
		aboveNum = new ListeningTextField(""+aboveStart, 4);

		JPanel abovePanel = new JPanel();
		abovePanel.add(aboveLabel);
		abovePanel.add(aboveNum);

		belowLabel = new JLabel(DIRECTION_NAMES[sliceDirection][1]);
		belowNum = new ListeningTextField(""+belowStart, 4);

		JPanel belowPanel = new JPanel();
		belowPanel.add(belowLabel);
		belowPanel.add(belowNum);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(abovePanel);
		add(belowPanel);
		add(all);
	}

	/**
	 * Gets the starting slice that is to be modified.
	 *
	 * @return the starting slice
	 */
	public int getStartSlice() {
		// When all slices are selected, the text fields are ignored.
		if (all.isSelected()) {
			return 0;
		}

		// Non-numeric text leaves Integer.MAX_VALUE, which is above any end slice.
		int startSlice = Integer.MAX_VALUE;

		try {
			startSlice = sliceIndex - Integer.parseInt(aboveNum.getText());
		} catch (Exception ex) {}

		// With index 3 and 5 above, -2 is clamped to 0.
		if (startSlice < 0) {
			startSlice = 0;
		}

		return startSlice;
	}

	/**
	 * Gets the ending slice that is to be modified.
	 *
	 * @return the ending slice
	 */
	public int getEndSlice() {
		if (all.isSelected()) {
			return numSlices - 1;
		}

		// Non-numeric text leaves Integer.MIN_VALUE, which is below any start slice.
		int endSlice = Integer.MIN_VALUE;

		try {
			endSlice = sliceIndex + Integer.parseInt(belowNum.getText());
		} catch (Exception ex) {}

		// At index 18 of 20 with 5 below, 23 is clamped to 19.
		if (endSlice >= numSlices) {
			endSlice = numSlices - 1;
		}

		return endSlice;
	}

	/**
	 * Determines what action was performed and sets the state of the panel
	 * accordingly.
	 */
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();

		if (command.equals("All")) {
			//Below and Above labels
			aboveLabel.setEnabled(!all.isSelected());
			belowLabel.setEnabled(!all.isSelected());

			//Below and Above textfields
			aboveNum.setEnabled(!all.isSelected());
			belowNum.setEnabled(!all.isSelected());
		}
	}
}
