/*
 * Builds a panel asking which point to rotate about: the image center, the image origin, or the
 * current coordinate. The caller's rotationCode picks the initial button. Afterwards, useOrigin
 * and useCurrent report the choice; the center option has no getter of its own and shows up as
 * both returning false.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class TransformOptionsDialog extends JPanel
{
	private final JRadioButton currentButton;
	private final JRadioButton originButton;

	private static final long serialVersionUID = 1L;
	/**
	 * A rotationCode other than 0, 1 or 2 leaves all three buttons unselected, so both getters
	 * return false, the same answer as for the center.
	 */
	public TransformOptionsDialog(int rotationCode)
	{
		// Kept local because its selection is only ever reported as both getters being false.
		JRadioButton centerButton = new JRadioButton("Use Image Center");		
		centerButton.setFocusable(false);
		originButton = new JRadioButton("Use Image Origin");
		originButton.setFocusable(false);
		currentButton = new JRadioButton("Use Current Coordinate");
		currentButton.setFocusable(false);
		ButtonGroup bg2 = new ButtonGroup();
		bg2.add(centerButton);
		bg2.add(originButton);
		bg2.add(currentButton);
		
		// rotation code: 0 = image center, 1 = image origin, 2 = current coordinate
		if(rotationCode == 0)
		{
			centerButton.setSelected(true);
		}
		else if(rotationCode == 1)
		{
			originButton.setSelected(true);
		}
		else if(rotationCode == 2)
		{
			currentButton.setSelected(true);
		}
		
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
		centerPanel.add(Box.createHorizontalGlue());
		// The buttons are laid out origin, center, current, which differs from the group order;
		// this affects only the display.
		centerPanel.add(originButton);
		centerPanel.add(centerButton);
		centerPanel.add(currentButton);
		centerPanel.add(Box.createHorizontalGlue());
		// The titled etched border labels the row of choices.
		centerPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Center of Rotation"));
		centerPanel.setEnabled(false);
		
		add(centerPanel);
	}
	
	public boolean useCurrent()
	{
		return currentButton.isSelected();
	}
	
	public boolean useOrigin()
	{
		return originButton.isSelected();
	}
}
