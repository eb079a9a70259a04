/*
 * Swing panel for editing the value range used by the executive's smart tools, with an "All
 * Values" switch that disables the range and the shift-key option. The initial range and flags are
 * read from the MangoExecutive, and getMin and getMax parse the edited text, falling back to the
 * executive's current range when a field does not hold a number. The initial states of the "% Max"
 * boxes come from two static flags shared by all instances.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.ListeningTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SmartToolsPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	private MangoExecutive mango;
	private JTextField min, max;
	private JLabel maxLabel, minLabel;
	private JCheckBox minPercent, maxPercent, allValues, useShift;
	/**
	 * These flags are static, so their values apply to every panel instance rather than to one
	 * panel.
	 */
	private static boolean minPercentIsSelected, maxPercentIsSelected;
	private static final DisplayNumberFormatter formatter = new DisplayNumberFormatter();

	public SmartToolsPanel(MangoExecutive me) {
		mango = me;
		double aMin = mango.getSmartToolsRangeMin();
		double aMax = mango.getSmartToolsRangeMax();
		max = new ListeningTextField(formatter.format(aMax), 6);
		min = new ListeningTextField(formatter.format(aMin), 6);
		maxLabel = new JLabel("Max");
		maxLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
		minLabel = new JLabel("Min");
		minLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
		minPercent = new JCheckBox("% Max");
		minPercent.setFocusable(false);
		minPercent.setSelected(minPercentIsSelected);
		minPercent.setActionCommand("min percent max");
		minPercent.addActionListener(this);
		JPanel minPanel = new JPanel();
		minPanel.add(minLabel);
		minPanel.add(min);
		maxPercent = new JCheckBox("% Max");
		maxPercent.setFocusable(false);
		maxPercent.setSelected(maxPercentIsSelected);
		maxPercent.setActionCommand("max percent max");
		maxPercent.addActionListener(this);
		JPanel maxPanel = new JPanel();
		maxPanel.add(maxLabel);
		maxPanel.add(max);
		allValues = new JCheckBox("All Values");
		allValues.setFocusable(false);
		allValues.setSelected(minPercentIsSelected);
		allValues.setActionCommand("allValues");
		allValues.addActionListener(this);
		allValues.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
		useShift = new JCheckBox("Enable when pressing shift key");
		useShift.setFocusable(false);
		useShift.setSelected(mango.isUsingSmartToolsToggle());
		// When the executive is not using smart tools, "All Values" is forced on and every other
		// control is disabled; useShift keeps the selection read from the executive.
		if (!mango.isUsingSmartTools()) {
			allValues.setSelected(true);
			minLabel.setEnabled(!allValues.isSelected());
			maxLabel.setEnabled(!allValues.isSelected());
			minPercent.setEnabled(!allValues.isSelected());
			maxPercent.setEnabled(!allValues.isSelected());
			min.setEnabled(!allValues.isSelected());
			max.setEnabled(!allValues.isSelected());
			useShift.setEnabled(false);
		}

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(allValues);
		add(useShift);
		add(minPanel);
		add(maxPanel);
	}

	public boolean isUsingAllValues() {
		return allValues.isSelected();
	}

	public boolean isUsingToggle() {
		return useShift.isSelected();
	}

	public double getMin() {
		// Starts from the executive's current minimum, so empty or non-numeric text returns that
		// value unchanged; no check keeps the minimum at or below the maximum.
		double minVal = mango.getSmartToolsRangeMin();
		try {
			minVal = Double.parseDouble(min.getText());
		} catch (Exception ex) {
		}
		return minVal;
	}

	public double getMax() {
		// Falls back to the executive's current maximum in the same way as getMin.
		double maxVal = mango.getSmartToolsRangeMax();
		try {
			maxVal = Double.parseDouble(max.getText());
		} catch (Exception ex) {
		}
		return maxVal;
	}

	/**
	 * Only the "allValues" command changes anything here; the commands from the "% Max" boxes also
	 * arrive but fall through.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae.getActionCommand().equals("allValues")) {
			minLabel.setEnabled(!allValues.isSelected());
			maxLabel.setEnabled(!allValues.isSelected());
			minPercent.setEnabled(!allValues.isSelected());
			maxPercent.setEnabled(!allValues.isSelected());
			min.setEnabled(!allValues.isSelected());
			max.setEnabled(!allValues.isSelected());
			useShift.setEnabled(!allValues.isSelected());
			// Disabling the shift option also clears it, so isUsingToggle() is false while all
			// values are used, and re-enabling does not restore the earlier choice.
			if(!useShift.isEnabled()) useShift.setSelected(false);
		}
	}

}
