/*
 * Panel for the value range that limits the smart tools. It has min and max fields seeded from the
 * executive, an "All Values" box that disables the range, and a box that enables the tools only
 * while shift is held. The executive is read when the panel is built and by the getters, and the
 * panel writes nothing back, so callers must read isUsingAllValues, isUsingToggle, getMin and
 * getMax themselves. When the executive reports the smart tools as off, the panel opens with All
 * Values ticked and all range controls and the shift box disabled.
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
	private final MangoExecutive mango;
	private final JTextField min, max;
	private final JLabel maxLabel, minLabel;
	private final JCheckBox minPercent, maxPercent, allValues, useShift;
	/**
	 * These flags are static, so every panel instance shares them; this class only reads them.
	 */
	private static boolean minPercentIsSelected = false, maxPercentIsSelected = false;
	private static final DisplayNumberFormatter formatter = new DisplayNumberFormatter();
	
	
	public SmartToolsPanel(MangoExecutive mango) {
		this.mango = mango;
		double aMin = this.mango.getSmartToolsRangeMin();
		double aMax = this.mango.getSmartToolsRangeMax();
		max = new ListeningTextField(formatter.format(aMax),6);
		min = new ListeningTextField(formatter.format(aMin),6);
		
		/***************MIN Panel************/
		maxLabel = new JLabel("Max");
		maxLabel.setBorder(BorderFactory.createEmptyBorder(0,0,0,8)); 
		minLabel = new JLabel("Min");
		minLabel.setBorder(BorderFactory.createEmptyBorder(0,0,0,8)); 
		minPercent = new JCheckBox("% Max");
		minPercent.setFocusable(false);
		minPercent.setSelected(minPercentIsSelected);
		minPercent.setActionCommand("min percent max");
		minPercent.addActionListener(this);
		JPanel minPanel = new JPanel();
		minPanel.add(minLabel);
		minPanel.add(min);
		/***************MAX Panel************/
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
		allValues.setBorder(BorderFactory.createEmptyBorder(0,0,0,8));
		/***********USE SHIFT KEY**************/
		useShift = new JCheckBox("Enable when pressing shift key");
		useShift.setFocusable(false);
		useShift.setSelected(this.mango.isUsingSmartToolsToggle());
		
		// Here the shift box is disabled but keeps the selection taken from the executive, whereas
		// actionPerformed also unticks it.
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
	
	public boolean isUsingAllValues() { return allValues.isSelected(); }
	public boolean isUsingToggle() { return useShift.isSelected(); }
	
	/**
	 * Reads the field text on each call. Unlike the slice panel, negative and fractional values
	 * pass through unchanged; getMax works the same way.
	 */
	public double getMin() {
		double minVal = mango.getSmartToolsRangeMin();
		try {
			minVal = Double.parseDouble(min.getText());
		} catch (Exception ex) {
			//unparseable text keeps the current range minimum
		}
		return minVal;
	}
	
	public double getMax() {
		double maxVal = mango.getSmartToolsRangeMax();
		try {
			maxVal = Double.parseDouble(max.getText());
		} catch (Exception ex) {
			//unparseable text keeps the current range maximum
		}
		return maxVal;
	}
	
	/**
	 * Only the All Values command takes effect; the two percent commands arrive here but match no
	 * branch. Ticking All Values disables every range control and the shift box and unticks shift,
	 * so isUsingToggle then reports false. Unticking re-enables them but leaves shift unticked.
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
			if (!useShift.isEnabled()) useShift.setSelected(false);
		}
	}
}
