package edu.garsalio.ric.mango;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * @class: AddEditTransformOptionsPanel.java<br>
 * This panel lets the user choose the center of rotation.
 */

public class AddEditTransformOptionsPanel extends JPanel
{
	/* the radio buttons to set the center of rotation */
	private JRadioButton centerButton = new JRadioButton("Use Image Center");
	private JRadioButton originButton;
	private JRadioButton currentButton;

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor<br>
	 * <p>Creates a new instance of this class to set the center of rotation 
	 * for the image.
	 * 
	 * @param rotationCode 0 selects the image center, 1 the image origin, 2 the current coordinate
	 */
	
	public AddEditTransformOptionsPanel(int rotationCode)
	{
		centerButton.setFocusable(false);
		originButton = new JRadioButton("Use Image Origin");
		originButton.setFocusable(false);
		currentButton = new JRadioButton("Use Current Coordinate");
		currentButton.setFocusable(false);

		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(centerButton);
		buttonGroup.add(originButton);
		buttonGroup.add(currentButton);

		// Any code other than 0, 1 or 2 leaves no button selected, so useCenter, useOrigin and
		// useCurrent all return false.
		if(rotationCode == 0) centerButton.setSelected(true);
		else if (rotationCode == 1) originButton.setSelected(true);
		else if (rotationCode == 2) currentButton.setSelected(true);

		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));

		centerPanel.add(Box.createHorizontalGlue());
		// Buttons are laid out as origin, center, current, which differs from the code order.
		// Selection is read per button, so reordering here does not change the codes.
		centerPanel.add(originButton);
		centerPanel.add(centerButton);
		centerPanel.add(currentButton);
		centerPanel.add(Box.createHorizontalGlue());

		centerPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Center of Rotation"));
		centerPanel.setEnabled(false);

		add(centerPanel);
	}

	/**
	 * Returns <code>true</code> if the rotation should use the image center, otherwise <code>false</code>.  
	 * 
	 * @return <code>true</code> if the rotation should use the image center, otherwise <code>false</code>
	 */
	
	public boolean useCenter(){return centerButton.isSelected();}
	
	/**
	 * Returns <code>true</code> if the rotation should use image origin, otherwise <code>false</code>.  
	 * 
	 * @return <code>true</code> if the rotation should use image origin, otherwise <code>false</code>
	 */

	public boolean useOrigin(){return originButton.isSelected();}
	
	/**
	 * Returns <code>true</code> if the rotation should use the current coordinate, otherwise <code>false</code>.  
	 * 
	 * @return <code>true</code> if the rotation should use the current coordinate, otherwise <code>false</code>
	 */

	public boolean useCurrent(){return currentButton.isSelected();}

}
