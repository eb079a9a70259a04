/*
 * Describes a window tied to a viewer: its viewer, frame and description.
 */
package edu.garsalio.ric.mango;

import javax.swing.JFrame;

public interface ViewerAssociated {

	public MangoSliceViewer getViewer();

	public JFrame getWindow();

	public String getDescription();
}
