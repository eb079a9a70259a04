/*
 * A Swing panel for choosing either one timepoint or a range out of numTimepoints. Six radio
 * buttons share one ButtonGroup, so exactly one choice is active at a time. The text fields and
 * the "to" label are enabled only while their radio button is selected. Users type 1-based
 * numbers, while the getters return 0-based indices clamped to 0..numTimepoints-1.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.ListeningTextField;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class TimepointSelectionPanel extends JPanel implements ActionListener {

	private JRadioButton firstBox;
	private JRadioButton middleBox;
	private JRadioButton lastBox;
	private JRadioButton anyBox;
	private JRadioButton allBox;
	private JRadioButton rangeBox;
	private ListeningTextField anyText;
	private ListeningTextField rangeMinText;
	private ListeningTextField rangeMaxText;
	private JLabel toLabel;
	/**
	 * Count of timepoints, fixed at construction; used for the Middle and Last values and as the
	 * upper clamp bound.
	 */
	private int numTimepoints;

	private static final long serialVersionUID = 1L;

	public TimepointSelectionPanel(int numTimepoints) {

		this.numTimepoints = numTimepoints;

		firstBox = new JRadioButton("First");
		firstBox.addActionListener(this);
		middleBox = new JRadioButton("Middle");
		middleBox.addActionListener(this);
		lastBox = new JRadioButton("Last");
		lastBox.addActionListener(this);

		// The empty label gives this button an empty action command, so actionPerformed only
		// refreshes enabled states for it.
		anyBox = new JRadioButton("");
		firstBox.addActionListener(this);
		middleBox.addActionListener(this);
		lastBox.addActionListener(this);
		anyBox.addActionListener(this);
		anyText = new ListeningTextField("1", 4);
		// Pressing in the field selects its radio button, so clicking a field switches the mode to
		// it; both range fields do the same for the Range button.
		anyText.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				anyBox.setSelected(true);
				updateEnabledState();
			}
		});
		// Pinning minimum and maximum to the preferred size stops BoxLayout from stretching the
		// field across the row.
		anyText.setMinimumSize(anyText.getPreferredSize());
		anyText.setMaximumSize(anyText.getPreferredSize());

		anyText.setEnabled(false);

		JPanel singlePointPanel = new JPanel();
		singlePointPanel.setLayout(new BoxLayout(singlePointPanel, 
				BoxLayout.X_AXIS));
		singlePointPanel.add(firstBox);
		singlePointPanel.add(middleBox);
		singlePointPanel.add(lastBox);
		singlePointPanel.add(anyBox);
		singlePointPanel.add(anyText);

		allBox = new JRadioButton("All");
		rangeBox = new JRadioButton("Range");
		allBox.addActionListener(this);
		rangeBox.addActionListener(this);
		rangeMinText = new ListeningTextField("1", 4);
		rangeMinText.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				rangeBox.setSelected(true);
				updateEnabledState();
			}
		});
		rangeMinText.setMinimumSize(rangeMinText.getPreferredSize());
		rangeMinText.setMaximumSize(rangeMinText.getPreferredSize());

		rangeMinText.setEnabled(false);
		// The range starts as the whole series, shown 1-based: 1 to numTimepoints.
		rangeMaxText = new ListeningTextField("" + numTimepoints, 4);
		rangeMaxText.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				rangeBox.setSelected(true);
				updateEnabledState();
			}
		});
		rangeMaxText.setMinimumSize(rangeMaxText.getPreferredSize());
		rangeMaxText.setMaximumSize(rangeMaxText.getPreferredSize());

		rangeMaxText.setEnabled(false);
		toLabel = new JLabel("to");
		toLabel.setEnabled(false);

		JPanel multiplePointPanel = new JPanel();
		multiplePointPanel.setLayout(new BoxLayout(multiplePointPanel, 
				BoxLayout.X_AXIS));
		multiplePointPanel.add(allBox);
		multiplePointPanel.add(rangeBox);
		multiplePointPanel.add(rangeMinText);
		multiplePointPanel.add(Box.createHorizontalStrut(4));
		multiplePointPanel.add(toLabel);
		multiplePointPanel.add(Box.createHorizontalStrut(4));
		multiplePointPanel.add(rangeMaxText);

		ButtonGroup bg = new ButtonGroup();
		bg.add(firstBox);
		bg.add(middleBox);
		bg.add(lastBox);
		bg.add(anyBox);
		bg.add(allBox);
		bg.add(rangeBox);

		// First is the initial choice, which matches anyText's starting "1".
		firstBox.setSelected(true);

		JLabel singleLabel = new JLabel("Single Timepoint");

		JPanel singleLabelPanel = new JPanel();
		singleLabelPanel.setLayout(new BoxLayout(singleLabelPanel, 
				BoxLayout.X_AXIS));
		singleLabelPanel.add(Box.createHorizontalGlue());
		singleLabelPanel.add(singleLabel);
		singleLabelPanel.add(Box.createHorizontalGlue());

		JLabel multipleLabel = new JLabel("Multiple Timepoints");

		JPanel multipleLabelPanel = new JPanel();
		multipleLabelPanel.setLayout(new BoxLayout(multipleLabelPanel, 
				BoxLayout.X_AXIS));
		multipleLabelPanel.add(Box.createHorizontalGlue());
		multipleLabelPanel.add(multipleLabel);
		multipleLabelPanel.add(Box.createHorizontalGlue());

		if (PlatformSpecific.isMac) {
			singleLabel.setFont(singleLabel.getFont().deriveFont(Font.ITALIC));
			multipleLabel.setFont(multipleLabel.getFont().deriveFont(Font.ITALIC));
		} else {
			singleLabel.setFont(singleLabel.getFont().deriveFont(Font.BOLD));
			multipleLabel.setFont(multipleLabel.getFont().deriveFont(Font.BOLD));
		}

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		add(Box.createVerticalStrut(8));
		add(singleLabelPanel);
		add(singlePointPanel);
		add(Box.createVerticalStrut(20));
		add(multipleLabelPanel);
		add(multiplePointPanel);
	}

	/**
	 * The action command is the button's label, so First, Middle and Last each copy their 1-based
	 * timepoint into the free field; e.g. with 10 timepoints Middle writes 10/2+1 = 6, which
	 * getSingleTimepoint reports as index 5.
	 */
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		if (command.equals("First")) {
			anyText.setText("1");
		} else if (command.equals("Middle")) {
			anyText.setText("" + ((numTimepoints / 2) + 1));
		} else if (command.equals("Last")) {
			anyText.setText("" + numTimepoints);
		}
		updateEnabledState();
	}

	private void updateEnabledState() {
		anyText.setEnabled(anyBox.isSelected());
		rangeMinText.setEnabled(rangeBox.isSelected());
		rangeMaxText.setEnabled(rangeBox.isSelected());
		toLabel.setEnabled(rangeBox.isSelected());
	}

	/**
	 * Outside Range mode this returns 0, the start of the full series. In Range mode the text is
	 * parsed as a double, truncated and shifted to 0-based, then clamped; e.g. "3.7" gives 3-1 =
	 * 2, and unparsable text leaves 0.
	 */
	public int getTimepointMin() {
		int minVal = 0;
		if (rangeBox.isSelected()) {
			try {
				minVal = (int) Double.parseDouble(rangeMinText.getText().trim()) - 1;
			} catch (Exception ex) {
				// unparsable input keeps the default
			}
			if (minVal < 0) {
				minVal = 0;
			} else if (minVal >= numTimepoints) {
				minVal = numTimepoints - 1;
			}
		}
		return minVal;
	}

	public int getTimepointMax() {
		// Defaults to the last index, so All, or unparsable range text, yields the end of the
		// series before clamping.
		int maxVal = numTimepoints - 1;
		if (rangeBox.isSelected()) {
			try {
				maxVal = (int) Double.parseDouble(rangeMaxText.getText().trim()) - 1;
			} catch (Exception ex) {
				// unparsable input keeps the default
			}
			if (maxVal < 0) {
				maxVal = 0;
			} else if (maxVal >= numTimepoints) {
				maxVal = numTimepoints - 1;
			}
		}
		return maxVal;
	}
	
	/**
	 * Returns a 0-based index for the four single-point choices, and -1 when All or Range is
	 * selected.
	 */
	public int getSingleTimepoint() {
		if (firstBox.isSelected()) {
			return 0;
		} else if (middleBox.isSelected()) {
			return numTimepoints / 2;
		} else if (lastBox.isSelected()) {
			return numTimepoints - 1;
		} else if (anyBox.isSelected()) {
			int val = 0;
			try {
				// Typed values get the same truncate, subtract 1 and clamp treatment as the range
				// fields; e.g. "0" or "-5" becomes 0 and 99 of 10 becomes 9.
				val = (int) Double.parseDouble(anyText.getText().trim()) - 1;
			} catch (Exception ex) {
				// unparsable input keeps the default
			}
			if (val < 0) {
				val = 0;
			} else if (val >= numTimepoints) {
				val = numTimepoints - 1;
			}
			return val;
		} else {
			return -1;
		}
	}

	public boolean isSingleSelection() {
		return (firstBox.isSelected() || 
			middleBox.isSelected() ||
			lastBox.isSelected() ||
			anyBox.isSelected());
	}

	public boolean isMultipleSelection() {
		return (allBox.isSelected() ||
			rangeBox.isSelected());
	}

}
