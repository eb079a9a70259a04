/*
 * Builds a panel for choosing whether smart tools apply to all values or only to a min/max range,
 * and whether they are switched on with the shift key. The constructor fills the range fields from
 * the Mango instance's current range. When smart tools are off, the panel opens with All Values
 * checked and the range and shift controls disabled. actionPerformed keeps those enabled states in
 * step with All Values. After the panel is shown, the getters read the choices back, and a range
 * field that does not parse falls back to Mango's current value.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.utilities.AppLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ROISmartToolsDialog extends JPanel implements ActionListener {
	private final JCheckBox allValues;
	private final JCheckBox maxPercent;
	private final JCheckBox minPercent;
	private final JCheckBox useShift;
	private final JLabel maxLabel;
	private final JLabel minLabel;
	private final JTextField max;
	private final JTextField min;
	private final Mango mango;
	private static boolean maxPercentIsSelected = false;
	private static boolean minPercentIsSelected = false;
	private final static MangoNumberFormatter FORMATTER = new MangoNumberFormatter();
	
	private static final long serialVersionUID = 1L;

	public ROISmartToolsDialog(Mango mango){
		super();
		this.mango = mango;
		
		// Both fields start from the range already in effect, so confirming without edits returns
		// the same min and max.
		double aMin = mango.getSmartToolsRangeMin();
		double aMax = mango.getSmartToolsRangeMax();
		
		max = new MangoTextField(FORMATTER.format(aMax), 6);
		min = new MangoTextField(FORMATTER.format(aMin), 6);
		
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
		
		// Smart tools being off is shown as All Values mode, so every range control starts
		// disabled. The shift checkbox is disabled but keeps the selection it took from Mango.
		if(!mango.isUsingSmartTools()){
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

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Only the All Values command changes anything here. Each dependent control is enabled
		// exactly when All Values is unchecked.
		if(ae.getActionCommand().equals("allValues")){
			minLabel.setEnabled(!allValues.isSelected());
			maxLabel.setEnabled(!allValues.isSelected());
			minPercent.setEnabled(!allValues.isSelected());
			maxPercent.setEnabled(!allValues.isSelected());
			min.setEnabled(!allValues.isSelected());
			max.setEnabled(!allValues.isSelected());		
			useShift.setEnabled(!allValues.isSelected());
			
			// Clearing the shift selection whenever it gets disabled means isUsingToggle returns
			// false while All Values is checked, even if shift was ticked before.
			if(!useShift.isEnabled()) useShift.setSelected(false);
		}
	}
	
	/**
	 * The result starts as Mango's current max and is replaced only if the field parses as a
	 * double. For example, text "abc" or an empty field logs the exception and returns the
	 * existing max, while "250" returns 250.0. No check keeps max above min.
	 */
	public double getMax(){
		double maxVal = mango.getSmartToolsRangeMax();
		
		try{
			maxVal = Double.parseDouble(max.getText());
		}catch(Exception ex){
			AppLogger.info(ex);
		}
		
		return maxVal;
	}
	
	/**
	 * Same fallback as getMax: unparsable or empty text logs the exception and returns Mango's
	 * current min.
	 */
	public double getMin(){
		double minVal = mango.getSmartToolsRangeMin();
		
		try{
			minVal = Double.parseDouble(min.getText());
		}catch(Exception ex){
			AppLogger.info(ex);
		}
		
		return minVal;
	}
	
	public boolean isUsingAllValues(){
		return allValues.isSelected();
	}
	
	/**
	 * Read this together with isUsingAllValues. The actionPerformed handler forces this to false
	 * once All Values is checked.
	 */
	public boolean isUsingToggle(){
		return useShift.isSelected();
	}
}
