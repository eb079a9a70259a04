/*
 * Builds a form of labeled text fields, one per label, using GridBagLayout with an optional title.
 * In horizontal mode the labels form one row above a row of fields. In vertical mode each label
 * sits beside its field, one pair per row. getResults returns the current field texts in label
 * order.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import edu.garsalio.ric.mango.components.MangoTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SelectCoordinateDialog extends JPanel {
	private JLabel title;
	private int lineCtr;
	
	private final MangoTextField[] textFields;
		
	private static final long serialVersionUID = 1L;

	/**
	 * labelNames must be non-empty and startingVals at least as long, or array indexing fails. A
	 * null titleName skips the title row.
	 */
	public SelectCoordinateDialog(String titleName, String[] labelNames, boolean isHorizontal, String[] startingVals, int textfieldCols){
		super();
		
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		setLayout(gbl);
		
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.fill = GridBagConstraints.BOTH;
		
		int num = labelNames.length;
		textFields = new MangoTextField[num];		
		JLabel[] labels = new JLabel[num];
		for(int ctr = 0; ctr < num; ctr++){
			textFields[ctr] = new MangoTextField(startingVals[ctr], textfieldCols);
			labels[ctr] = new JLabel(labelNames[ctr]);
		}
		
		if(isHorizontal){
			if(titleName != null){
				// The title spans one column per label. For example, with three labels the title
				// fills row 0 across three columns, the labels go in row 1 and the fields in row
				// 2. gridx stays relative, so each add takes the next column.
				gbc.gridwidth = labelNames.length;
				title = new JLabel(titleName);
				add(title, gbc);
				gbc.gridwidth = 1;
				lineCtr++;
			}
			
			gbc.gridy = lineCtr++;
			for(int ctr = 0; ctr < num; ctr++){
				add(labels[ctr], gbc);
			}
			
			gbc.gridy = lineCtr++;
			for(int ctr = 0; ctr < num; ctr++){
				add(textFields[ctr], gbc);
			}
		}else{	
			if(titleName != null){
				gbc.gridwidth = 2;
				title = new JLabel(titleName);
				add(title, gbc);
				gbc.gridwidth = 1;
				lineCtr++;
			}
			
			// Each label and its field share one row. That is why the vertical title spans exactly
			// two columns.
			for(int ctr = 0; ctr < num; ctr++){
				gbc.gridy = lineCtr++;
				add(labels[ctr], gbc);
				add(textFields[ctr], gbc);
			}
		}
		
		// Putting the caret at the start makes a long starting value in the first field show its
		// beginning.
		textFields[0].setCaretPosition(0);
	}
	
	public String[] getResults(){
		int length = textFields.length;
		String[] results = new String[length];
		
		for(int ctr = 0; ctr < textFields.length; ctr++){
			results[ctr] = textFields[ctr].getText();
		}
		
		return results;
	}
}
