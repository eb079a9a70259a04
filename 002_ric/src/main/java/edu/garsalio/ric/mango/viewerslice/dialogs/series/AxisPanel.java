/*
 * Builds a small Swing panel for choosing an axis range, either dynamic or a global range typed
 * into Min and Max fields. The fields start from the constructor's lowest and highest values and
 * can be edited only while the global option is selected. Choosing the global option overwrites
 * both fields with the image minimum and maximum. Callers read the result through getMin, getMax
 * and isGlobalAxisMode, which reflect the live widget state rather than the constructor arguments.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.series;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.utilities.AppLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class AxisPanel extends JPanel implements ActionListener
{
	private JLabel minLabel;
	private JLabel maxLabel;
	private JTextField maxText;
	private JTextField minText;
	
	private final boolean globalAxisMode;
	private JRadioButton globalRadioButton;
	
	/**
	 * Initial text of the Max and Min fields, and the values getMax and getMin fall back to when a
	 * field cannot be parsed.
	 */
	private final double highest;
	private final double lowest;
	/**
	 * Written into the fields each time the global option fires, replacing whatever the user had
	 * typed.
	 */
	private final double imageMin;
	private final double imageMax;

	public static final String ACTION_GLOBAL = "ACTION_GLOBAL";
	
	private static final long serialVersionUID = 1L;
	public static final int PADDING = 4;
	public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);

	public AxisPanel(double lowest, double highest, boolean globalAxisMode, double imageMin, double imageMax)
	{
		this.lowest = lowest;
		this.highest = highest;
	    this.globalAxisMode = globalAxisMode;
	    this.imageMin = imageMin;
	    this.imageMax = imageMax;
	    
		createUI();
	}
	
	/**
	 * Parses the Max field as it stands; empty or non-numeric text such as "abc" is logged and
	 * highest is returned instead.
	 */
	public double getMax()
	{
		double value = highest;
		
		try
		{
			value = Double.parseDouble(maxText.getText());
		}
		catch (Exception ex)
		{
			AppLogger.info(ex);
		}
		
		return value;
	}
	
	public double getMin()
	{
		double value = lowest;
		
		try
		{
			value = Double.parseDouble(minText.getText());
		}
		catch (Exception ex)
		{
			AppLogger.info(ex);
		}
		
		return value;
	}
	
	/**
	 * Reads the button itself, so it follows the user's choice and not the constructor's
	 * globalAxisMode.
	 */
	public boolean isGlobalAxisMode()
	{
		return globalRadioButton.isSelected();
	}
	
	private void createUI()
	{
		globalRadioButton = new JRadioButton("Use Global Range");
		globalRadioButton.addActionListener(this);
		globalRadioButton.setActionCommand(ACTION_GLOBAL);
		
		// No action command is set, so Swing reports the button text, which never equals
		// ACTION_GLOBAL and skips the field reset.
		JRadioButton dynamicRadioButton = new JRadioButton("Use Dynamic Range");
		dynamicRadioButton.addActionListener(this);
		
		// Grouping keeps at most one of the two options selected, so the preselection below leaves
		// exactly one on.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(globalRadioButton);
		buttonGroup.add(dynamicRadioButton);
		
		if (globalAxisMode)
		{
			globalRadioButton.setSelected(true);
		}
		else
		{
			dynamicRadioButton.setSelected(true);
		}
		
		JPanel optionPanel = new JPanel();
		optionPanel.setLayout(new BoxLayout(optionPanel, BoxLayout.X_AXIS));
		optionPanel.add(dynamicRadioButton);
		optionPanel.add(globalRadioButton);
		
		minLabel = new JLabel("Min ");
		minText = new MangoTextField(FORMATTER.format(lowest), 3);
		
		maxLabel = new JLabel("Max ");
		maxText = new MangoTextField(FORMATTER.format(highest), 3);
		
		JPanel globalPanel = new JPanel();
		globalPanel.setLayout(new BoxLayout(globalPanel, BoxLayout.X_AXIS));
		globalPanel.add(minLabel);
		globalPanel.add(minText);
		globalPanel.add(Box.createHorizontalStrut(8));
		globalPanel.add(maxLabel);
		globalPanel.add(maxText);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(optionPanel);
		add(Box.createVerticalStrut(PADDING));
		add(globalPanel);
		
		// Must run after the labels and fields exist, because it enables them to match the option
		// preselected above.
		updateEnabledState();
	}
	
	private void updateEnabledState()
	{
		boolean globalSelected = globalRadioButton.isSelected();
		
		minLabel.setEnabled(globalSelected);
		minText.setEnabled(globalSelected);
		
		maxLabel.setEnabled(globalSelected);
		maxText.setEnabled(globalSelected);
	}
	
	public void actionPerformed(ActionEvent ae)
	{
		String command = ae.getActionCommand();
		
		// Only the global option resets the fields, and clicking it again discards edits made
		// since.
		if (command.equals(ACTION_GLOBAL))
		{
			minText.setText(FORMATTER.format(imageMin));
			maxText.setText(FORMATTER.format(imageMax));
		}
		
		updateEnabledState();
	}
}
