/*
 * A panel of rank-filter options, meant to be embedded by a caller: a rank (Min, Median or Max), a
 * neighbourhood size typed as text, and a dimension (Slice, Volume or Time). Each group of radio
 * buttons shares a ButtonGroup, so at most one per group is selected; the defaults are Median,
 * Slice and DEFAULT_SIZE. The three getters read the current choices back as integer codes or raw
 * text.
 */
package edu.garsalio.ric.mango;

import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class RankFilterDialog extends JPanel
{
	private JRadioButton minB = new JRadioButton("Min"), maxB, medB, sliceB, volumeB, timeB;
	private JTextField sizeText;

	public static final int DEFAULT_SIZE = 3;

	private static final Font FONT_BOLD = new Font("SansSerif", Font.PLAIN, 13);
	private static final Font FONT_NORMAL = new Font("SansSerif", Font.PLAIN, 13);

	private static final long serialVersionUID = 1L;

	public RankFilterDialog()
	{
		//RANK RADIO BUTTONS
		minB.setFocusable(false);
		minB.setFont(FONT_NORMAL);

		medB = new JRadioButton("Median");
		medB.setFocusable(false);
		medB.setFont(FONT_NORMAL);

		maxB = new JRadioButton("Max");
		maxB.setFocusable(false);
		maxB.setFont(FONT_NORMAL);

		ButtonGroup group = new ButtonGroup();
		group.add(minB);
		group.add(medB);
		group.add(maxB);

		medB.setSelected(true); //default rank is median

		//OTHER WIDGETS
		JLabel sizeLabel = new JLabel("Size: ");
		sizeLabel.setFont(FONT_BOLD);

		// Seeded with DEFAULT_SIZE; 3 is the column width of the field.
		sizeText = new JTextField(DEFAULT_SIZE + "", 3);

		//DIMENSION TO RANK OVER RADIO BUTTONS
		sliceB = new JRadioButton("Slice");
		sliceB.setFocusable(false);
		sliceB.setFont(FONT_NORMAL);

		volumeB = new JRadioButton("Volume");
		volumeB.setFocusable(false);
		volumeB.setFont(FONT_NORMAL);

		timeB = new JRadioButton("Time");
		timeB.setFocusable(false);
		timeB.setFont(FONT_NORMAL);

		ButtonGroup group2 = new ButtonGroup();
		group2.add(sliceB);
		group2.add(volumeB);
		group2.add(timeB);

		sliceB.setSelected(true); //default dimension is slice

		//WIDGET PANEL
		JPanel topPanel = new JPanel();

		topPanel.add(minB);
		topPanel.add(medB);
		topPanel.add(maxB);

		//OPTIONS PANEL
		JPanel bottomPanel = new JPanel();

		bottomPanel.add(sizeLabel);
		bottomPanel.add(sizeText);
		bottomPanel.add(sliceB);
		bottomPanel.add(volumeB);
		bottomPanel.add(timeB);

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		this.add(topPanel);
		this.add(bottomPanel);
	}

	/**
	 * Returns the distinct codes 1, 2 and 4 for Min, Median and Max, or 0 if none is selected,
	 * which the default selection prevents.
	 */
	public int getRankType()
	{
		if(minB.isSelected())
			return 1;
		if(medB.isSelected())
			return 2;
		else if(maxB.isSelected())
			return 4;

		return 0; //this shouldn't happen
	}

	/**
	 * The codes do not follow the button order: Time is 1, Slice 2 and Volume 4.
	 */
	public int getDimensionType()
	{
		if(timeB.isSelected())
			return 1;
		else if(sliceB.isSelected())
			return 2;
		else if(volumeB.isSelected())
			return 4;

		return 0; //this shouldn't happen
	}

	/**
	 * Returned unparsed, so the caller must check that it is a valid number.
	 */
	public String getSizeString()
	{
		return sizeText.getText();
	}
}
