package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.ListeningTextField;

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

/**
 * Contains the layout associated with the EditOrigin Dialog(s).
 * 
 */
public class EditOriginDialogPanel extends JPanel implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Text fields for entering the origin coordinates
	 */
	private final JTextField xField;
	private final JTextField yField;
	private final JTextField zField;
	private final JRadioButton worldRadioButton;
	private final JRadioButton imageRadioButton;
	private final JLabel changeDescription;
	private final String[] oldImage;
	private final String[] oldWorld;

	/**
	 * The text field length
	 */
	private static final int TEXTFIELD_SIZE = 6;

	/**
	 * @param isEditingWorldOrigin
	 * @param oldImageVals
	 * @param oldWorldVals
	 * @param newVals
	 */
	public EditOriginDialogPanel(boolean isEditingWorldOrigin, String[] oldImageVals, String[] oldWorldVals, String[] newVals) {
		
		// The arrays are kept by reference and read again on every description update. All three,
		// including newVals, need entries at indexes 0 to 2.
		oldImage = oldImageVals;
		oldWorld = oldWorldVals;
		
		//Text fields for entering the origin
		xField = new ListeningTextField(newVals[0], TEXTFIELD_SIZE);
		yField = new ListeningTextField(newVals[1], TEXTFIELD_SIZE);
		zField = new ListeningTextField(newVals[2], TEXTFIELD_SIZE);
				
		//Create three labels for the text fields
		JLabel xLabel = new JLabel("X");
		JLabel yLabel = new JLabel("Y");
		JLabel zLabel = new JLabel("Z");
		
		//Panel that holds the origin field
		JPanel fieldPanel = new JPanel();
		GridLayout fieldPanelLayout = new GridLayout(2,3); //Set the layout to a grid layout
		fieldPanelLayout.setHgap(6); //Add horizontal spacing between grid items
		fieldPanel.setLayout(fieldPanelLayout);
		fieldPanel.setBorder(BorderFactory.createEmptyBorder(0,0,8,0));
		// The second argument is a constraint that GridLayout ignores, and the third is the
		// insertion index. The labels are inserted at 0, 1 and 2 and push the fields back, so the
		// first row shows X, Y, Z and the second row shows the three fields.
		fieldPanel.add(xField, 0, 0); //Add xField
		fieldPanel.add(yField, 0, 1); //Add yField
		fieldPanel.add(zField, 0, 2); //Add zField
		fieldPanel.add(xLabel, 1, 0); //Add xLabel
		fieldPanel.add(yLabel, 1, 1); //Add yLabel
		fieldPanel.add(zLabel, 1, 2); //Add zLabel
		
		//Buttons to select the space type -> world or image
		imageRadioButton = new JRadioButton("Image Space");
		imageRadioButton.addActionListener(this);
		imageRadioButton.setActionCommand("image");
		// Exactly one button starts selected, and the ButtonGroup below keeps the two exclusive.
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
        
        //Panel that holds the radio buttons
        JPanel radioButtonPanel = new JPanel(new GridLayout(1,2));
        radioButtonPanel.add(imageRadioButton, 0, 0);
        radioButtonPanel.add(worldRadioButton, 0, 1);
        radioButtonPanel.setBorder(BorderFactory.createEmptyBorder(0,0,14,0));
        
        //Description of the space to change
        changeDescription = new JLabel();
        JPanel desPanel = new JPanel(new GridLayout(1,1));
        desPanel.add(changeDescription, 0, 0);
        desPanel.setBorder(BorderFactory.createEmptyBorder(0,0,8,0));
        // This must run after both radio buttons and the old value arrays are set, since it reads
        // them.
        updateChangeDescription();
        
		//Set the layout for the dialog
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(6, 20, 6, 20)); //Margin around the edges of the dialog
		add(desPanel);
		add(fieldPanel);
		
		validate();
	}
	
	/**
	 * Only the two radio commands refresh the description; any other command is ignored.
	 */
	public void actionPerformed(ActionEvent ae) {
		String actionCommand = ae.getActionCommand();
		if( actionCommand.equals("image") || 
			actionCommand.equals("world") ) {
			updateChangeDescription();
		} 
	}
	
	public void updateChangeDescription() {
		if(imageRadioButton.isSelected()) {
        	changeDescription.setText("Change origin from ("+oldImage[0]+", "+
        			oldImage[1]+", "+oldImage[2]+") to... ");
        } else {
        	changeDescription.setText("Change origin from ("+oldWorld[0]+", "+
        			oldWorld[1]+", "+oldWorld[2]+") to... ");
        }
	}
	
	/**
	 * Returns the raw text in x, y, z order, unparsed and possibly empty.
	 */
	public String[] getResult() {
		return new String[] {xField.getText(), yField.getText(), zField.getText()};
	}
	
	public boolean isEditingWorldOrigin() {
		return worldRadioButton.isSelected();
	}
	
}
