/*
 * Builds a grid of labelled text fields, one per label name, each filled from startingVals. In
 * horizontal layout a row of labels sits above a row of fields; in vertical layout each row holds
 * one label and its field. An optional title goes on the first row, and getResults returns the
 * current texts in label order.
 */
package edu.garsalio.ric.utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

//purpose: provides a special dialog that allows multiple lines
//         of input from a user.
public class MultiLineDialogPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	JTextField[] textFields;
	JCheckBox checkBox;
	JLabel title;
	int lineCtr;

	public MultiLineDialogPanel
	(
		String titleName,String[] labelNames,boolean isHorizontal,String[] startingVals,int textfieldCols
	)
	{
		GridBagLayout gbl=new GridBagLayout();
		GridBagConstraints gbc=new GridBagConstraints();
		setLayout(gbl);
		gbc.insets=new Insets(2,2,2,2);
		gbc.fill=GridBagConstraints.BOTH;

		// labelNames must not be empty because of the caret call on the first field, and
		// startingVals needs at least as many entries.
		int num=labelNames.length;

		textFields=new JTextField[num];

		//setup all of the fields and labels:
		JLabel[] labels=new JLabel[num];
		for(int ctr=0;ctr<num;ctr++)
		{
			textFields[ctr]=new ListeningTextField(startingVals[ctr],textfieldCols);
			labels[ctr]=new JLabel(labelNames[ctr]);
		}

		if(isHorizontal)
		{
			if(titleName!=null)
			{
				// The title spans every column, so three labels give a three-column title.
				gbc.gridwidth=labelNames.length;
				title=new JLabel(titleName);
				add(title,gbc);
				gbc.gridwidth=1;
				lineCtr++;
			}

			// lineCtr is 1 when a title took row 0, so the labels go on the next row and the
			// fields on the row after.
			gbc.gridy=lineCtr++;
			for(int ctr=0;ctr<num;ctr++){add(labels[ctr],gbc);}
			gbc.gridy=lineCtr++;
			for(int ctr=0;ctr<num;ctr++){add(textFields[ctr],gbc);}
		}
		else
		{
			if(titleName!=null)
			{
				gbc.gridwidth=2;
				title=new JLabel(titleName);
				add(title,gbc);
				gbc.gridwidth=1;
				lineCtr++;
			}
			for(int ctr=0;ctr<num;ctr++)
			{
				// gridx stays RELATIVE, so each label lands left of its field on the same row.
				gbc.gridy=lineCtr++;
				add(labels[ctr],gbc);
				add(textFields[ctr],gbc);
			}
		}

		textFields[0].setCaretPosition(0);
	}
	public String[] getResults()
	{
		String[] results=new String[textFields.length];
		for(int ctr=0;ctr<textFields.length;ctr++){results[ctr]=textFields[ctr].getText();}
		return results;
	}
}
