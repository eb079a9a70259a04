/*
 * Lets a toolbox-linked object report a text description and its window frame.
 */
package edu.garsalio.ric.mango.window;

import javax.swing.JFrame;

public interface ToolboxAssociated {
	public String getDescription();
	
	public JFrame getWindow();
}
