/*
 * Builds a panel that lets the user choose which timepoints (volumes) of a series to load. The
 * choices are one volume (first, middle, last, or a typed one-based number) or several (all, or a
 * typed one-based range), plus whether positions are shown as index or as time. The constructor
 * lays out the widgets and puts all six load choices in one button group, starting with First.
 * Radio clicks and mouse presses on the text fields lead to updateEnabledState, which enables each
 * text field only while its own choice is selected. Callers read the result through the getters,
 * which turn the one-based text into zero-based indices clamped to the timepoint count.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.utilities.AppLogger;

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

public class TimepointSelectionDialog extends JPanel implements ActionListener
{
	private final JLabel displayLabel;
	private final JLabel toLabel;
	
	private final JRadioButton allBox;
	private final JRadioButton anyBox;
	private final JRadioButton displayIndex;
	private final JRadioButton displayWorld;
	private final JRadioButton firstBox;
	private final JRadioButton lastBox;
	private final JRadioButton middleBox;
	private final JRadioButton rangeBox;
	
	private final MangoTextField anyText;
	private final MangoTextField rangeMaxText;
	private final MangoTextField rangeMinText;
	
	/**
	 * Count of timepoints in the series; every index the getters return lies in
	 * 0..numTimepoints-1, apart from the -1 that getSingleTimepoint returns for a multiple
	 * selection.
	 */
	private final int numTimepoints;
	
	private static final long serialVersionUID = 1L;
	
	public TimepointSelectionDialog(int numTimepoints)
	{
		this.numTimepoints = numTimepoints;
		
		//create UI
		firstBox = new JRadioButton("First");
		firstBox.addActionListener(this);
		
		middleBox = new JRadioButton("Middle");
		middleBox.addActionListener(this);
		
		lastBox = new JRadioButton("Last");
		lastBox.addActionListener(this);
		
		// The unlabeled button stands for any single timepoint, whose one-based number is typed
		// into anyText beside it.
		anyBox = new JRadioButton("");
		firstBox.addActionListener(this);
		middleBox.addActionListener(this);
		lastBox.addActionListener(this);
		anyBox.addActionListener(this);
		
		// Holds one-based numbers; getSingleTimepoint subtracts one to get a zero-based index.
		anyText = new MangoTextField("1", 4);
		
		anyText.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent me)
			{
				// A mouse press on the field picks its radio button, so the user can start typing
				// without clicking the button first; updateEnabledState then enables the field.
				anyBox.setSelected(true);
				updateEnabledState();
			}
		});
		// Pinning minimum and maximum size to the preferred size stops BoxLayout from stretching
		// the field across the row.
		anyText.setMinimumSize(anyText.getPreferredSize());
		anyText.setMaximumSize(anyText.getPreferredSize());
		anyText.setEnabled(false);
		
		JPanel singlePointPanel = new JPanel();
		singlePointPanel.setLayout(new BoxLayout(singlePointPanel, BoxLayout.X_AXIS));
		singlePointPanel.add(firstBox);
		singlePointPanel.add(middleBox);
		singlePointPanel.add(lastBox);
		singlePointPanel.add(anyBox);
		singlePointPanel.add(anyText);
		
		allBox = new JRadioButton("All");
		rangeBox = new JRadioButton("Range");
		allBox.addActionListener(this);
		rangeBox.addActionListener(this);
		
		//min timepoint
		rangeMinText = new MangoTextField("1", 4);
		rangeMinText.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent me)
			{
				rangeBox.setSelected(true);
				updateEnabledState();
			}
		});
		rangeMinText.setMinimumSize(rangeMinText.getPreferredSize());
		rangeMinText.setMaximumSize(rangeMinText.getPreferredSize());
		rangeMinText.setEnabled(false);
		
		//max timepoint
		rangeMaxText = new MangoTextField(String.valueOf(numTimepoints), 4);
		rangeMaxText.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent me)
			{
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
		multiplePointPanel.setLayout(new BoxLayout(multiplePointPanel, BoxLayout.X_AXIS));
		multiplePointPanel.add(allBox);
		multiplePointPanel.add(rangeBox);
		multiplePointPanel.add(rangeMinText);
		multiplePointPanel.add(Box.createHorizontalStrut(4));
		multiplePointPanel.add(toLabel);
		multiplePointPanel.add(Box.createHorizontalStrut(4));
		multiplePointPanel.add(rangeMaxText);
		
		// One group spans both rows, so choosing a single volume clears All or Range and the
		// reverse; isSingleSelection and isMultipleSelection rely on this.
		ButtonGroup bg = new ButtonGroup();
		bg.add(firstBox);
		bg.add(middleBox);
		bg.add(lastBox);
		bg.add(anyBox);
		bg.add(allBox);
		bg.add(rangeBox);
		firstBox.setSelected(true);
		
		JLabel singleLabel = new JLabel("Load a Single Volume");
		JPanel singleLabelPanel = new JPanel();
		singleLabelPanel.setLayout(new BoxLayout(singleLabelPanel, BoxLayout.X_AXIS));
		singleLabelPanel.add(Box.createHorizontalGlue());
		singleLabelPanel.add(singleLabel);
		singleLabelPanel.add(Box.createHorizontalGlue());
		
		JLabel multipleLabel = new JLabel("Load Multiple Volumes");
		JPanel multipleLabelPanel = new JPanel();
		multipleLabelPanel.setLayout(new BoxLayout(multipleLabelPanel, BoxLayout.X_AXIS));
		multipleLabelPanel.add(Box.createHorizontalGlue());
		multipleLabelPanel.add(multipleLabel);
		multipleLabelPanel.add(Box.createHorizontalGlue());
		
		displayIndex = new JRadioButton("As Index");
		displayWorld = new JRadioButton("As Time");
		JPanel displayPanel1 = new JPanel();
		displayPanel1.setLayout(new BoxLayout(displayPanel1, BoxLayout.X_AXIS));
		displayPanel1.add(displayIndex);
		displayPanel1.add(displayWorld);
		ButtonGroup displayGroup = new ButtonGroup();
		displayGroup.add(displayIndex);
		displayGroup.add(displayWorld);
		displayIndex.setSelected(true);
		
		displayLabel = new JLabel("Display Volume Position");
		JPanel displayLabelPanel = new JPanel();
		displayLabelPanel.setLayout(new BoxLayout(displayLabelPanel, BoxLayout.X_AXIS));
		displayLabelPanel.add(Box.createHorizontalGlue());
		displayLabelPanel.add(displayLabel);
		displayLabelPanel.add(Box.createHorizontalGlue());
		
		JPanel displayPanel = new JPanel();
		displayPanel.setLayout(new BoxLayout(displayPanel, BoxLayout.Y_AXIS));
		displayPanel.add(displayLabelPanel);
		displayPanel.add(Box.createVerticalStrut(2));
		displayPanel.add(displayPanel1);
		
		singleLabel.setFont(singleLabel.getFont().deriveFont(Font.BOLD));
		multipleLabel.setFont(multipleLabel.getFont().deriveFont(Font.BOLD));
		displayLabel.setFont(multipleLabel.getFont().deriveFont(Font.BOLD));
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(Box.createVerticalStrut(8));
		add(singleLabelPanel);
		add(singlePointPanel);
		add(Box.createVerticalStrut(20));
		add(multipleLabelPanel);
		add(multiplePointPanel);
		add(Box.createVerticalStrut(30));
		add(displayPanel);
		
		// Run once so the initial state, with First selected, disables the text fields and the
		// display options.
		updateEnabledState();
	}
	
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		// A JRadioButton's action command defaults to its label, so First, Middle and Last match
		// below. anyBox has an empty label, and All and Range match nothing, so those only refresh
		// the enabled state.
		String command = ae.getActionCommand();
		
		if(command.equals("First"))
		{
			anyText.setText("1");
		}
		else if(command.equals("Middle"))
		{
			// Writes the one-based middle so it agrees with getSingleTimepoint: with 5 timepoints
			// this shows 3, which is index 2.
			anyText.setText(String.valueOf((numTimepoints / 2) + 1));
		}
		else if(command.equals("Last"))
		{
			anyText.setText(String.valueOf(numTimepoints));
		}
		
		updateEnabledState();
	}
	
	public int getSingleTimepoint()
	{
		if(firstBox.isSelected())
		{
			// Indices returned here are zero-based, while the text fields show one-based numbers.
			return 0;
		}
		else if(middleBox.isSelected())
		{
			return numTimepoints / 2;
		}
		else if(lastBox.isSelected())
		{
			return numTimepoints - 1;
		}
		else if(anyBox.isSelected())
		{
			int val = 0;
			
			try
			{
				// Parsing as a double accepts text like 2.7, which the cast truncates to 2, giving
				// index 1. If parsing fails, the exception is logged and val stays 0, the first
				// timepoint.
				val = (int)Double.parseDouble(anyText.getText().trim()) - 1;
			}
			catch(Exception ex)
			{
				AppLogger.info(ex);
			}
			
			// Clamp into range: with 10 timepoints, typing 0 gives -1 and becomes 0, and typing 12
			// gives 11 and becomes 9.
			if(val < 0)
			{
				val = 0;
			}
			else if(val >= numTimepoints)
			{
				val = numTimepoints - 1;
			}
			
			return val;
		}
		else
		{
			// -1 signals that All or Range is selected instead of a single volume.
			return -1;
		}
	}
	
	public int getTimepointMax()
	{
		// Unless Range is selected, the maximum is the last index; this also holds for All.
		int maxVal = numTimepoints - 1;
		
		if(rangeBox.isSelected())
		{
			try
			{
				// On unparsable text the logged exception leaves maxVal at the last index.
				maxVal = (int)Double.parseDouble(rangeMaxText.getText().trim()) - 1;
			}
			catch(Exception ex)
			{
				AppLogger.info(ex);
			}
			
			if(maxVal < 0)
			{
				maxVal = 0;
			}
			else if(maxVal >= numTimepoints)
			{
				maxVal = numTimepoints - 1;
			}
		}
		
		return maxVal;
	}
	
	public int getTimepointMin()
	{
		// Unless Range is selected, the minimum is the first index.
		int minVal = 0;
		
		if(rangeBox.isSelected())
		{
			try
			{
				// On unparsable text the logged exception leaves minVal at 0; each bound is
				// clamped on its own.
				minVal = (int)Double.parseDouble(rangeMinText.getText().trim()) - 1;
			}
			catch(Exception ex)
			{
				AppLogger.info(ex);
			}
			
			if(minVal < 0)
			{
				minVal = 0;
			}
			else if(minVal >= numTimepoints)
			{
				minVal = numTimepoints - 1;
			}
		}
		
		return minVal;
	}
	
	/**
	 * Reports the button state even while the display buttons are disabled during a single
	 * selection; As Index starts selected.
	 */
	public boolean isForceDisplayIndex()
	{
		return displayIndex.isSelected();
	}
	
	public boolean isForceDisplayWorld()
	{
		return displayWorld.isSelected();
	}
	
	public boolean isMultipleSelection()
	{
		return allBox.isSelected() || rangeBox.isSelected();
	}
	
	public boolean isSingleSelection()
	{
		return firstBox.isSelected() || middleBox.isSelected() || lastBox.isSelected() || anyBox.isSelected();
	}
	
	private void updateEnabledState()
	{
		anyText.setEnabled(anyBox.isSelected());
		
		boolean rangeState = rangeBox.isSelected();
		
		rangeMinText.setEnabled(rangeState);
		rangeMaxText.setEnabled(rangeState);
		toLabel.setEnabled(rangeState);
		
		// The index-or-time choice is enabled only while several volumes are selected.
		displayIndex.setEnabled(allBox.isSelected() || rangeBox.isSelected());
		displayWorld.setEnabled(allBox.isSelected() || rangeBox.isSelected());
		displayLabel.setEnabled(allBox.isSelected() || rangeBox.isSelected());
	}
}
