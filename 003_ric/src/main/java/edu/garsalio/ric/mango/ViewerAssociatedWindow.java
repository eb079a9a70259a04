/*
 * Stores a viewer, frame and description given at construction and returns them unchanged,
 * narrowing the viewer getter's type to OrthogonalViewer.
 */
package edu.garsalio.ric.mango;

import javax.swing.JFrame;

public class ViewerAssociatedWindow implements ViewerAssociated {

	private OrthogonalViewer viewer;
	private JFrame frame;
	private String description;

	public ViewerAssociatedWindow(OrthogonalViewer aViewer,
			JFrame aFrame, String aDes) {
		viewer = aViewer;
		frame = aFrame;
		description = aDes;
	}

	public OrthogonalViewer getViewer() {
		return viewer;
	}

	public JFrame getWindow() {
		return frame;
	}

	public String getDescription() {
		return description;
	}

}
