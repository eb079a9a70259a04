/*
 * A Swing panel for entering a new origin as three coordinate strings, with previous image-space
 * and world-space origins shown in a heading. Selecting either radio button rebuilds the heading
 * from the matching old values. The caller reads the typed values from getResult() and the chosen
 * space from isEditingWorldOrigin().
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import edu.garsalio.ric.mango.components.MangoTextField;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class EditOriginDialog extends JPanel implements
		ActionListener {
	
	private final JLabel changeDescription;
	private final JRadioButton imageRadioButton, worldRadioButton;
	private final JTextField xField, yField, zField;
	/**
	 * Both arrays are read only at indexes 0 to 2, so each needs at least three entries.
	 */
	private final String[] oldImage, oldWorld;
	
	private static final long serialVersionUID = 1L;
	public static final int TEXTFIELD_SIZE = 6;
	
	/**
	 * newVals also needs at least three entries; they seed the x, y and z fields.
	 */
	public EditOriginDialog(final boolean isEditingWorldOrigin,
			final String[] oldImageVals, final String[] oldWorldVals, final String[] newVals) {
		
		oldImage = oldImageVals;
		oldWorld = oldWorldVals;
		
		
		xField = new MangoTextField(newVals[0], TEXTFIELD_SIZE);
		yField = new MangoTextField(newVals[1], TEXTFIELD_SIZE);
		zField = new MangoTextField(newVals[2], TEXTFIELD_SIZE);
		
		JLabel xLabel = new JLabel("X");
		JLabel yLabel = new JLabel("Y");
		JLabel zLabel = new JLabel("Z");
		
		JPanel fieldPanel = new JPanel();
		GridLayout fieldPanelLayout = new GridLayout(2, 3);
		fieldPanelLayout.setHgap(6);
		fieldPanel.setLayout(fieldPanelLayout);
		fieldPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
		
		fieldPanel.add(xField, 0, 0);
		fieldPanel.add(yField, 0, 1);
		fieldPanel.add(zField, 0, 2);
		fieldPanel.add(xLabel, 1, 0);
		fieldPanel.add(yLabel, 1, 1);
		fieldPanel.add(zLabel, 1, 2);
		
		//Set up the radio buttons.
		imageRadioButton = new JRadioButton("Image Space");
		imageRadioButton.addActionListener(this);
		imageRadioButton.setActionCommand("image");
		// The two buttons get opposite states, so exactly one starts selected; the ButtonGroup
		// keeps them exclusive afterwards.
		imageRadioButton.setSelected(!isEditingWorldOrigin);
		imageRadioButton.setFocusable(false);	
		
		worldRadioButton = new JRadioButton("World Space");
		worldRadioButton.addActionListener(this);
		worldRadioButton.setActionCommand("world");
		worldRadioButton.setSelected(isEditingWorldOrigin);
		worldRadioButton.setFocusable(false);
		
		ButtonGroup group = new ButtonGroup();
		group.add(imageRadioButton);
		group.add(worldRadioButton);
		
		JPanel radioButtonPanel = new JPanel(new GridLayout(1, 2));		
		radioButtonPanel.add(imageRadioButton, 0, 0);
		radioButtonPanel.add(worldRadioButton, 0, 1);
		radioButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 14, 0));
		
		//Make the "title" JLabel.
		changeDescription = new JLabel();
		
		JPanel desPanel = new JPanel(new GridLayout(1, 1));
		desPanel.add(changeDescription, 0, 0);
		desPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
		
		//Set up this panel and add everything.
		updateChangeDescription();
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(6, 20, 6, 20));
		add(desPanel);
		add(fieldPanel);
		validate();
		
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		String actionCommand = ae.getActionCommand();
		
		// These match the action commands set on the two radio buttons.
		if (actionCommand.equals("image") || actionCommand.equals("world"))
			updateChangeDescription();
			
	}
	
	/**
	 * Returns the raw field text in x, y, z order, with no parsing or checking.
	 */
	public String[] getResult() {
		return new String[] {xField.getText(), yField.getText(), zField.getText()};
	}
	
	public boolean isEditingWorldOrigin() {
		return worldRadioButton.isSelected();
	}
	
	/**
	 * With world space selected and oldWorld {"1", "2", "3"}, the heading reads "Change origin
	 * from (1, 2, 3) to... ".
	 */
	private void updateChangeDescription() {
		
		if (imageRadioButton.isSelected()) changeDescription.setText(
				"Change origin from (" + oldImage[0] + ", " + oldImage[1] + ", " + oldImage[2] + ") to... ");
		else changeDescription.setText(
				"Change origin from (" + oldWorld[0] + ", " + oldWorld[1] + ", " + oldWorld[2] + ") to... ");
			
	}
	
}
