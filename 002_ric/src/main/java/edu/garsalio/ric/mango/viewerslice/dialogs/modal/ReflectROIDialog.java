/*
 * Builds a panel asking whether ROI masks, lines and points are reflected horizontally or
 * vertically about the main view's crosshairs. Before the UI is built, the constructor turns on
 * the main crosshairs in the given viewer, so the reflection axis is visible while the user
 * chooses. isVertical reports the choice, with false meaning horizontal, which is the default.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.modal;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ReflectROIDialog extends JPanel {
	/**
	 * Only the vertical button is kept as a field. With two buttons in one group, its state alone
	 * tells which reflection was chosen.
	 */
	private JRadioButton verticalButton;
	
	private static final long serialVersionUID = 1L;
	public static final String TITLE = "Reflect ROI";
	
	public ReflectROIDialog(SliceViewer viewer){
		super();
		
		viewer.setShowMainCrosshairs(true);
		
		createUI();
	}

	private void createUI(){
		JRadioButton horizontalButton = new JRadioButton("Horizontal");
		verticalButton = new JRadioButton("Vertical");
		
		ButtonGroup group = new ButtonGroup();
		group.add(horizontalButton);
		group.add(verticalButton);
		horizontalButton.setSelected(true);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		// The glue on both sides of the buttons centers them in the row. The info panel below uses
		// the same pattern.
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(horizontalButton);
		buttonPanel.add(verticalButton);
		buttonPanel.add(Box.createHorizontalGlue());
		
		JLabel infoLabel = new JLabel("<html>ROI masks, lines, and points will be reflected about"
				+ "<br>the crosshairs in the main slice view.</html>");
		
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
		infoPanel.add(Box.createHorizontalGlue());
		infoPanel.add(infoLabel);
		infoPanel.add(Box.createHorizontalGlue());
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(buttonPanel);
		add(Box.createVerticalStrut(8));
		add(infoPanel);
	}
	
	public boolean isVertical(){
		return verticalButton.isSelected();
	}
}
