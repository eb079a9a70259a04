/*
 * Builds a panel for choosing which ROI colors to save: all colors, or one color picked with a
 * color button. createUI lays out the controls and registers this panel as listener on both radio
 * buttons. Each click runs updateEnabled, so the color picker is enabled only under Single Color.
 * getColor reports the choice, using -1 to mean all colors.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import edu.garsalio.ric.mango.components.MangoColorButton;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class SaveROIPanel extends JPanel implements ActionListener {
	private JRadioButton allButton;
	private MangoColorButton colorButton;
	private JLabel selectLabel;
	private JRadioButton singleButton;
	
	private final SliceViewer viewer;
	
	private static final long serialVersionUID = 1L;

	public SaveROIPanel(SliceViewer viewer){
		super();
		
		this.viewer = viewer;
		
		createUI();
	}

    @Override
	public void actionPerformed(ActionEvent ae) {
		updateEnabled();
	}
	
	/**
	 * -1 stands for all colors. Any other value is whatever the color button currently holds, even
	 * if the user never opened the picker.
	 */
	public int getColor(){
		if(allButton.isSelected()){
			return -1;
		}else{
			return colorButton.getColor();
		}
	}

	private void createUI(){
		allButton = new JRadioButton("All Colors");
		// Both radio buttons get the listener because a click on either one changes which is
		// selected, and the picker's enabled state must follow.
		allButton.addActionListener(this);
		JPanel allPanel = new JPanel();
		allPanel.setLayout(new BoxLayout(allPanel, BoxLayout.X_AXIS));
		allPanel.add(Box.createHorizontalGlue());
		allPanel.add(allButton);
		allPanel.add(Box.createHorizontalGlue());
				
		singleButton = new JRadioButton("Single Color");
		singleButton.addActionListener(this);
		JPanel singlePanel = new JPanel();
		singlePanel.setLayout(new BoxLayout(singlePanel, BoxLayout.X_AXIS));
		singlePanel.add(Box.createHorizontalGlue());
		singlePanel.add(singleButton);
		singlePanel.add(Box.createHorizontalGlue());
		
		ButtonGroup bg = new ButtonGroup();
		bg.add(allButton);
		bg.add(singleButton);
		
		// All Colors is the default, so getColor returns -1 unless the user switches to Single
		// Color.
		allButton.setSelected(true);
		
		colorButton = new MangoColorButton(viewer, null, true);
		
		selectLabel = new JLabel("Select:");
		
		JPanel selectPanel = new JPanel();
		selectPanel.setLayout(new BoxLayout(selectPanel, BoxLayout.X_AXIS));
		selectPanel.add(Box.createHorizontalGlue());
		selectPanel.add(selectLabel);
		selectPanel.add(Box.createHorizontalStrut(4));
		selectPanel.add(colorButton);
		selectPanel.add(Box.createHorizontalGlue());
		
		JLabel titleLabel = new JLabel("Colors to Save");
		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));
		titlePanel.add(Box.createHorizontalGlue());
		titlePanel.add(titleLabel);
		titlePanel.add(Box.createHorizontalGlue());
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createLoweredBevelBorder());
		add(Box.createVerticalStrut(8));
		add(titlePanel);
		add(Box.createVerticalStrut(8));
		add(allPanel);
		add(singlePanel);
		add(selectPanel);
		add(Box.createVerticalGlue());
		
		// Runs once at the end of construction so the starting state matches the default
		// selection: the select label and color button start disabled.
		updateEnabled();
	}
	
	private void updateEnabled(){
		selectLabel.setEnabled(singleButton.isSelected());
		colorButton.setEnabled(singleButton.isSelected());
		// The color button is asked to close its picker popup on every selection change, so a
		// popup opened under Single Color does not stay up after switching to All Colors.
		colorButton.closeColorPickerPopup();
	}
}
