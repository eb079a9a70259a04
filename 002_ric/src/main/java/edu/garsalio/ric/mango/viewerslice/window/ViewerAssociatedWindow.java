package edu.garsalio.ric.mango.viewerslice.window;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;

import javax.swing.JFrame;

/**
 * A window that is related to a specific SliceViewer
 */
public class ViewerAssociatedWindow implements ViewerAssociated {

	/**
	 * All three references are fixed at construction.
	 */
	private final JFrame frame;
	private final SliceViewer viewer;
	private final String description;
	
	/**
	 * Build a new ViewerAssociatedWindow.
	 * @param viewer a SliceViewer
	 * @param frame a window to associate with the SliceViewer
	 * @param description a description for the window
	 */
	public ViewerAssociatedWindow(SliceViewer viewer, JFrame frame, String description) {
		// Arguments are stored as given. ViewerWindowManager calls getWindow().isVisible() without
		// a null check, so frame is expected to be non-null.
		this.viewer = viewer;
		this.frame = frame;
		this.description = description;
	}
	
	/**
	 * The description of the ViewerAssociatedWindow
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * The SliceViewer associated with the ViewerAssociatedWindow
	 */
	public SliceViewer getViewer() {
		return viewer;
	}

	/**
	 * The frame with the ViewerAssociatedWindow
	 */
	public JFrame getWindow() {
		return frame;
	}

}
