package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.ListeningTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * AddROIDialogPanel is the options panel used when adding an ROI by threshold.
 */

public class AddROIDialogPanel extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 1L;

	private MangoSliceViewer viewer;

	private JPanel minPanel;
	private JPanel maxPanel;
	private JPanel typePanelTop;
	private JPanel typePanelBottom;

	private JRadioButton wrapAxial;
	private JRadioButton wrapCoronal;
	private JRadioButton wrapSagittal;
	private JRadioButton wrap3D;

	private JCheckBox range;
	private JCheckBox shrinkWrap;
	private JCheckBox minPercent;
	private JCheckBox maxPercent;
	private JCheckBox exclude0;
	private JCheckBox convexHull;

	private JLabel maxLabel;
	private JLabel minLabel;
	private JTextField max;
	private JTextField min;

	private static final DisplayNumberFormatter formatter = new DisplayNumberFormatter(1, false);

	/**
	 * Constructor.
	 * 
	 * @param aViewer the active <code>MangoSliceViewer</code>
	 * @param aMin the initial min value
	 * @param aMax the initial max value
	 * @param full whether to show the shrink wrap and convex hull options
	 * @param showWrapOptions whether to show the slice direction options
	 */
	
	public AddROIDialogPanel(MangoSliceViewer aViewer, String aMin, String aMax, boolean full, boolean showWrapOptions)
	{
		//FIELDS
		viewer = aViewer;

		range = new JCheckBox("Range ");
		range.setActionCommand("Range");
		range.addActionListener(this);

		shrinkWrap = new JCheckBox("Shrink Wrap");
		shrinkWrap.setActionCommand("Wrap");
		shrinkWrap.addActionListener(this);

		exclude0 = new JCheckBox("Exclude Zero");
		exclude0.setActionCommand("Zero");
		exclude0.addActionListener(this);

		convexHull = new JCheckBox("Convex Hull");
		convexHull.setActionCommand("Convex");
		convexHull.addActionListener(this);

		// Both bounds start as the caller's strings, unparsed; they are not checked until a
		// percent box is toggled.
		max = new ListeningTextField(aMax, 6);
		min = new ListeningTextField(aMin, 6);
		maxLabel = new JLabel("Max");
		maxLabel.setEnabled(false);

		minLabel = new JLabel("Min");

		//********* Type Panel
		//TOP
		typePanelTop = new JPanel();
		typePanelTop.setLayout(new BoxLayout(typePanelTop, BoxLayout.X_AXIS));

		typePanelTop.add(range);
		typePanelTop.add(exclude0);

		//BOTTOM
		typePanelBottom = new JPanel();
		typePanelBottom.setLayout(new BoxLayout(typePanelBottom, BoxLayout.X_AXIS));

		typePanelBottom.add(shrinkWrap);
		typePanelBottom.add(convexHull);

		//********* Max/Min Panels
		//MIN
		minPercent = new JCheckBox("% Max");
		minPercent.setActionCommand("min percent max");
		minPercent.addActionListener(this);

		minPanel = new JPanel();
		minPanel.add(minLabel);
		minPanel.add(min);
		minPanel.add(minPercent);

		//MAX
		maxPercent = new JCheckBox("% Max");
		maxPercent.setActionCommand("max percent max");
		maxPercent.addActionListener(this);

		maxPanel = new JPanel();
		maxPanel.add(maxLabel);
		maxPanel.add(max);
		maxPanel.add(maxPercent);

		// Max starts disabled because Range starts unchecked; updateRangeOptions keeps the two in
		// step from then on.
		max.setEnabled(false);
		maxPercent.setEnabled(false);

		//********** wrap options panel
		boolean isVOIMode = viewer.isVOIMode();

		wrapAxial = new JRadioButton("Axial");
		// The initial enablement depends on full and VOI mode. After the first checkbox action,
		// updateShrinkWrapOptions takes over and derives it from the Shrink Wrap box instead.
		wrapAxial.setEnabled(!full && isVOIMode);

		wrapCoronal = new JRadioButton("Coronal");
		wrapCoronal.setEnabled(!full && isVOIMode);

		wrapSagittal = new JRadioButton("Sagittal");
		wrapSagittal.setEnabled(!full && isVOIMode);

		wrap3D = new JRadioButton("3D");
		wrap3D.setEnabled(!full && isVOIMode);

		ButtonGroup group = new ButtonGroup();
		group.add(wrapAxial);
		group.add(wrapCoronal);
		group.add(wrapSagittal);
		group.add(wrap3D);

		// A direction outside 0–2 leaves no wrap button selected, and getSliceDirection then
		// reports -1, the same as 3D.
		int sliceDirection = viewer.getMainSliceDirection();

		// 0 = axial, 1 = coronal, 2 = sagittal
		if(sliceDirection == 0) wrapAxial.setSelected(true);
		else if(sliceDirection == 1) wrapCoronal.setSelected(true);
		else if(sliceDirection == 2) wrapSagittal.setSelected(true);
		
		JPanel wrapOptionsPanel = new JPanel();
		wrapOptionsPanel.add(wrapAxial);
		wrapOptionsPanel.add(wrapCoronal);
		wrapOptionsPanel.add(wrapSagittal);
		wrapOptionsPanel.add(wrap3D);

		//********* Adds Everything to the Panel
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		add(typePanelTop);
		// Hidden rows are still built, so their getters stay callable and return the unselected
		// defaults.
		if(full) add(typePanelBottom);
		if(showWrapOptions) add(wrapOptionsPanel);
		add(minPanel);
		add(maxPanel);
	}

	/**
	 * Action command event for ROI panel. 
	 * 
	 * @param ae the event
	 * 
	 */
	
	public void actionPerformed(ActionEvent ae)
	{
		String actionCommand = ae.getActionCommand();

		// Range, Shrink Wrap and Convex Hull exclude each other: checking one clears the other
		// two. Exclude Zero is independent of all three.
		if(actionCommand.equals("Range"))
		{
			updateRangeOptions();

			if(range.isSelected())
			{
				shrinkWrap.setSelected(false);
				convexHull.setSelected(false);
			}

			// Dependent controls are refreshed after the other boxes are cleared, so they match
			// the final state.
			updateShrinkWrapOptions();
		}
		else if(ae.getActionCommand().equals("min percent max"))
		{
			// Toggling percent converts the current text in place. With imageMax 200, a value of
			// 50 becomes 25 (%), and unchecking turns 25 back into 50. Text that does not parse is
			// left unchanged because the exception is ignored.
			double imageMax = viewer.getVolume().getImageMax();

			try
			{
				if(minPercent.isSelected())
				{
					double minNum = Double.parseDouble(min.getText());
					min.setText(formatter.format((minNum / imageMax) * 100));
				}
				else
				{
					double minNum = Double.parseDouble(min.getText());
					min.setText(formatter.format((minNum / 100) * imageMax));
				}
			}
			catch(Exception ex)
			{}
		}
		else if(ae.getActionCommand().equals("max percent max"))
		{
			double imageMax = viewer.getVolume().getImageMax();

			try
			{
				if(maxPercent.isSelected())
				{
					double maxNum = Double.parseDouble(max.getText());
					max.setText(formatter.format((maxNum / imageMax) * 100));
				}
				else
				{
					double maxNum = Double.parseDouble(max.getText());
					max.setText(formatter.format((maxNum / 100) * imageMax));
				}
			}
			catch(Exception ex)
			{}
		}
		else if(ae.getActionCommand().equals("Wrap"))
		{
			if(shrinkWrap.isSelected())
			{
				convexHull.setSelected(false);
				range.setSelected(false);
			}

			updateShrinkWrapOptions();
			updateRangeOptions();
		}
		else if(ae.getActionCommand().equals("Convex"))
		{
			if(convexHull.isSelected())
			{
				shrinkWrap.setSelected(false);
				range.setSelected(false);
			}

			updateShrinkWrapOptions();
			updateRangeOptions();
		}
	}

	private void updateShrinkWrapOptions()
	{
		boolean isVOIMode = viewer.isVOIMode();

		// Slice direction buttons are usable only while Shrink Wrap is checked in VOI mode.
		wrapAxial.setEnabled(shrinkWrap.isSelected() && isVOIMode);
		wrapCoronal.setEnabled(shrinkWrap.isSelected() && isVOIMode);
		wrapSagittal.setEnabled(shrinkWrap.isSelected() && isVOIMode);
		wrap3D.setEnabled(shrinkWrap.isSelected() && isVOIMode);
	}

	private void updateRangeOptions()
	{
		boolean isRange = range.isSelected();

		max.setEnabled(isRange);
		maxLabel.setEnabled(isRange);
		maxPercent.setEnabled(isRange);
	}

	/**
	 * <code>isExcludeZero</code> returns true if the exclude zero option is activated.
	 * @return <code>isExcludeZero</code>
	 */
	
	public boolean isExcludeZero()
	{
		return exclude0.isSelected();
	}

	/**
	 * <code>isShrinkWrap</code> returns true if the shrink wrap option is activated.
	 * @return <code>isShrinkWrap</code>
	 */
	
	public boolean isShrinkWrap()
	{
		return shrinkWrap.isSelected();
	}

	/**
	 * <code>isRange</code> returns true if the range option is activated.
	 * @return <code>isRange</code>
	 */
	
	public boolean isRange()
	{
		return range.isSelected();
	}

	/**
	 * <code>isConvexHull</code> returns true if the ConvexHull option is activated.
	 * @return <code>isConvexHull</code>
	 */
	
	public boolean isConvexHull()
	{
		return convexHull.isSelected();
	}

	/**
	 * <code>getMin</code> returns the user-given min value.
	 * @return an String representation of the user-given min value
	 */
	
	public String getMin()
	{
		return min.getText();
	}

	/**
	 * <code>getMax</code> returns the user-given max value.
	 * @return an String representation of the user-given max value
	 */

	public String getMax()
	{
		return max.getText();
	}
	
	/**
	 * @return returns the requested slice direction (0 axial, 1 coronal, 2 sagittal, -1 for 3D)
	 */
	public int getSliceDirection(){
		// -1 is returned both for 3D and when no direction button is selected.
		if(wrapAxial.isSelected()) return 0;
		else if(wrapCoronal.isSelected()) return 1;
		else if(wrapSagittal.isSelected()) return 2;
		else return -1;
	}
	
	/**
	 * @return returns if the user-given min is defined as a percentage of the image max
	 */
	public boolean isMinPercent()
	{
		return minPercent.isSelected();
	}
	
	/**
	 * @return returns if the user-given max is defined as a percentage of the image max
	 */
	public boolean isMaxPercent()
	{
		return maxPercent.isSelected();
	}
}
