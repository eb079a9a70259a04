/*
 * Builds the options panel for a rank filter. One radio group picks min, median or max, a second
 * picks slice, volume or time, and a text field holds the filter size. The defaults are median,
 * slice and a size of 3. The getters turn each group's selection into the codes 1, 2 or 4, which
 * are distinct bit values, and return the size as raw text for the caller to parse.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class RankFilterDialog extends JPanel {
	private final JRadioButton maxB;
	private final JRadioButton medB;
	private final JRadioButton minB;
	private final JRadioButton sliceB;
	private final JRadioButton timeB;
	private final JRadioButton volumeB;
	private final JTextField sizeText;
		
	private final static Font FONT_BOLD = new Font("SansSerif", Font.PLAIN, 13);
	private final static Font FONT_NORMAL = new Font("SansSerif", Font.PLAIN, 13);
		
	private static final long serialVersionUID = 1L;
	/**
	 * Public so callers can use the same default size that prefills the size field.
	 */
	public static final int DEFAULT_SIZE = 3;
	
	public RankFilterDialog(){
		super();	
		
		minB = new JRadioButton("Min");
		minB.setFocusable(false);
		minB.setFont(FONT_NORMAL);
		
		medB = new JRadioButton("Median");
		medB.setFocusable(false);
		medB.setFont(FONT_NORMAL);
		
		maxB = new JRadioButton("Max");
		maxB.setFocusable(false);
		maxB.setFont(FONT_NORMAL);
		
		// The group makes min, median and max mutually exclusive. Preselecting median means
		// getRankType returns 2 until the user picks another option.
		ButtonGroup group = new ButtonGroup();
		group.add(minB);
		group.add(medB);
		group.add(maxB);
		medB.setSelected(true);
		
		JLabel size = new JLabel("Size: ");
		size.setFont(FONT_BOLD);
		
		sizeText = new JTextField(String.valueOf(DEFAULT_SIZE), 3);
		
		sliceB = new JRadioButton("Slice");
		sliceB.setFocusable(false);
		sliceB.setFont(FONT_NORMAL);
		
		volumeB = new JRadioButton("Volume");
		volumeB.setFocusable(false);
		volumeB.setFont(FONT_NORMAL);
		
		timeB = new JRadioButton("Time");
		timeB.setFocusable(false);
		timeB.setFont(FONT_NORMAL);
		
		// A separate group makes the dimension choice independent of the rank choice. Slice is
		// preselected, so getDimensionType returns 2 by default.
		ButtonGroup group2 = new ButtonGroup();
		group2.add(sliceB);
		group2.add(volumeB);
		group2.add(timeB);
		sliceB.setSelected(true);
				
						
		JPanel topPanel = new JPanel();
		
		topPanel.add(minB);
		topPanel.add(medB);
		topPanel.add(maxB);
		
		JPanel bottomPanel = new JPanel();
		
		bottomPanel.add(size);
		bottomPanel.add(sizeText);
		bottomPanel.add(sliceB);
		bottomPanel.add(volumeB);
		bottomPanel.add(timeB);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(topPanel);
		add(bottomPanel);
	}
	
	// 1 = time, 2 = slice, 4 = volume, 0 = none
	public int getDimensionType(){
		// At most one button per group is selected, so the order of the checks does not affect the
		// result. 0 is returned only when no button in the group is selected.
		if(timeB.isSelected()){
			return 1;
		}else if(sliceB.isSelected()){
			return 2;
		}else if(volumeB.isSelected()){
			return 4;
		}else return 0;
	}
	
	// 1 = min, 2 = median, 4 = max, 0 = none
	public int getRankType(){
		if(minB.isSelected()){
			return 1;
		}else if(medB.isSelected()){
			return 2;
		}else if(maxB.isSelected()){
			return 4;
		}else return 0;
	}
	
	/**
	 * The text is returned without any check, so it may be empty or non-numeric, and the caller
	 * must parse and validate it.
	 */
	public String getSizeString(){
		return sizeText.getText();
	}
}
