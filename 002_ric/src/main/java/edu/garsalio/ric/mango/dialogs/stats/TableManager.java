/*
 * Owner of a statistics view: told of each added row, supplies the save dialog's parent frame.
 */
package edu.garsalio.ric.mango.dialogs.stats;

import javax.swing.JFrame;

public interface TableManager{

	public void lineAdded();
	public JFrame getFrame();

}
