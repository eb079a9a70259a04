/*
 * Builds a panel that gathers settings for a statistic computed over a time series. The settings
 * are start, end and group values as text, and one of mean, max, min, standard deviation or sum.
 * The constructor stores the volume and then calls createUI, which reads the volume's timepoint
 * count to fill in the defaults. The getters then report the current field text and radio state to
 * the caller.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.volume.Volume;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class TimeseriesStatsDialog extends JPanel
{
	private JRadioButton maxB, meanB, minB, stdevB, sumB;
	private JTextField endT, groupT, startT;
	private final Volume volume;
	
	private static final long serialVersionUID = 1L;
	
	public TimeseriesStatsDialog(Volume volume)
	{
		this.volume = volume;
		
		createUI();
	}
	
	/**
	 * Returns the raw text unparsed and untrimmed; any number checks fall to the caller.
	 */
	public String getEnd()
	{
		return endT.getText();
	}
	
	public String getGroup()
	{
		return groupT.getText();
	}
	
	public String getStart()
	{
		return startT.getText();
	}
	
	public boolean isMax()
	{
		return maxB.isSelected();
	}
	
	public boolean isMean()
	{
		return meanB.isSelected();
	}
	
	public boolean isMin()
	{
		return minB.isSelected();
	}
	
	public boolean isStdev()
	{
		return stdevB.isSelected();
	}
	
	public boolean isSum()
	{
		return sumB.isSelected();
	}
	
	private void createUI()
	{
		sumB = new JRadioButton("Sum");
		// The radio buttons take no keyboard focus, so tabbing moves only among the text fields.
		sumB.setFocusable(false);
		
		meanB = new JRadioButton("Mean");
		meanB.setFocusable(false);
		
		maxB = new JRadioButton("Max");
		maxB.setFocusable(false);
		
		minB = new JRadioButton("Min");
		minB.setFocusable(false);
		
		stdevB = new JRadioButton("SD");
		stdevB.setFocusable(false);
		
		ButtonGroup group = new ButtonGroup();
		group.add(sumB);
		group.add(meanB);
		group.add(maxB);
		group.add(minB);
		group.add(stdevB);
		// Mean is the default, and the shared group keeps a single statistic selected from then
		// on.
		meanB.setSelected(true);
		
		JLabel startLabel = new JLabel("Start");
		// Start defaults to 1 and End to the timepoint count, so the default range covers the
		// whole series.
		startT = new MangoTextField(String.valueOf(1), 4);
		
		JPanel startPanel = new JPanel();
		startPanel.add(startLabel);
		startPanel.add(startT);
		
		JLabel endLabel = new JLabel("End");
		endT = new MangoTextField(String.valueOf(volume.getNumTimepoints()), 4);
		
		JPanel endPanel = new JPanel();
		endPanel.add(endLabel);
		endPanel.add(endT);
		endPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		
		JLabel groupLabel = new JLabel("Group");
		// Group also defaults to the timepoint count.
		groupT = new MangoTextField(String.valueOf(volume.getNumTimepoints()), 4);
		
		JPanel groupPanel = new JPanel();
		groupPanel.add(groupLabel);
		groupPanel.add(groupT);
		groupPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		
		JPanel rangePanel = new JPanel();
		rangePanel.add(startPanel);
		rangePanel.add(endPanel);
		rangePanel.add(groupPanel);
		
		// Mean is placed first here, unlike the group's insertion order; that order affects only
		// the layout, not selection.
		JPanel optionsPanel = new JPanel();
		optionsPanel.add(meanB);
		optionsPanel.add(maxB);
		optionsPanel.add(minB);
		optionsPanel.add(stdevB);
		optionsPanel.add(sumB);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(rangePanel);
		add(optionsPanel);
	}
}
