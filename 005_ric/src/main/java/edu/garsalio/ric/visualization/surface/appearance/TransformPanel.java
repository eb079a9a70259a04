/*
 * Shows a 4x4 grid of text fields for a transform matrix and reads them back as floats. The outer
 * array index is the grid row, because GridLayout fills row by row in the order the fields are
 * added.
 */
package edu.garsalio.ric.visualization.surface.appearance;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class TransformPanel extends JPanel {
	//0-3 outer, 0-3 inner
	private final JTextField xformFields[][]=new JTextField[4][4];
	
	private static final long serialVersionUID=1L;

	public TransformPanel() {
		createGUI();
	}
	
	/**
	 * Each call builds a new grid and replaces every field reference; the constructor calls it
	 * once.
	 */
	public void createGUI() {
        JPanel xformPanel = new JPanel();
        GridLayout gridLayout=new GridLayout(4,4);
        xformPanel.setLayout(gridLayout);
        for(int ctrOut=0; ctrOut < 4;ctrOut++) {
        	for(int ctrIn = 0;ctrIn < 4;ctrIn++) {
        		xformFields[ctrOut][ctrIn]=new JTextField(4);
        		xformPanel.add(xformFields[ctrOut][ctrIn]);
        	}
        }
        
        add(xformPanel);
	}
	
	/**
	 * Returns null rather than a partial matrix if any of the 16 fields is empty or not a number.
	 */
	public float[][] getXform() {
		float xform[][]=new float[4][4];
		
		try {
			for(int ctrOut=0; ctrOut < 4;ctrOut++) {
	        	for(int ctrIn = 0;ctrIn < 4;ctrIn++) {
	        		xform[ctrOut][ctrIn]=Float.parseFloat(xformFields[ctrOut][ctrIn].getText());
	        	}
	        }
			return xform;
		} catch(NumberFormatException ex) {
			return null;
		}
	}
	

	
    public void setToDefault() {
    }

}
