package edu.garsalio.ric.mango.viewerslice.window;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.utilities.AppLogger;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * This class manages the new windows created by this <code>SliceViewer</code>.
 * 
 */
public class ViewerWindowManager implements WindowListener {

	/**
	 * The <code>Viewer</code> associated with this <code>ViewerWindowManager</code>
	 */
	private SliceViewer viewer;

	/**
	 * The windows to associate with this <code>ViewerWindowManager</code>
	 */
	private Vector<ViewerAssociated> windows = new Vector<ViewerAssociated>();

	/**
	 * Constructs a new ViewerWindowManager with a <code>SliceViewer</code>
	 * 
	 * @param viewer the viewer
	 */

	public ViewerWindowManager(SliceViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Get all of the visible <code>ViewerAssociated(s)</code> elements in the <code>Windows</code> Vector.
	 * 
	 * @return the array containing all of the visible <code>ViewerAssociated</code> objects, or null if there are none
	 */
	public ViewerAssociated[] getAllViewerAssociatedWindows() {
		// First pass counts visible windows, second fills an array of exactly that size. Null, not
		// an empty array, is returned when none is visible. ctr < count guards against a window
		// becoming visible between passes. After an exception, the array returned may be partly
		// filled.
		Enumeration<ViewerAssociated> en;
		int count = 0;
		int ctr = 0;
		ViewerAssociated[] vaws = null;

		try {			
			en = windows.elements();			
			while (en.hasMoreElements()) {
				ViewerAssociated vaw = en.nextElement();

				if ( vaw.getWindow().isVisible()) {
					count++;
				}

			}			
			if (count > 0) {
				vaws = new ViewerAssociated[count];

				en = windows.elements();

				while (en.hasMoreElements() && ctr < count) {
					ViewerAssociated vaw = en.nextElement();

					if ( vaw.getWindow().isVisible()) {
						vaws[ctr] = vaw;
						ctr++;
					}
				}				
			}

		} catch (Exception ex) {
			AppLogger.error(ex);
		}
		return vaws;
	}

	/**
	 * Removes a <code>ViewerAssociated</code> object from the <code>windows</code> Vector and removes the <code>WindowListener</code> from the Vector element
	 * 
	 * @param vaw the <code>ViewerAssociated</code> object
	 */
	public void deassociate(ViewerAssociated vaw) {
		// Removing the listener stops this window from making the viewer current on activation.
		windows.remove(vaw);
		vaw.getWindow().removeWindowListener(this);
	}

	/**
	 * Adds the <code>ViewerAssociated</code> object to the <code>windows</code> Vector, sets its icon and adds this as its <code>WindowListener</code>
	 * 
	 * @param vaw the <code>ViewerAssociated</code> object
	 */
	public void associate(ViewerAssociated vaw) {

		// No duplicate check. Associating twice adds two entries and two listener registrations.
		windows.add(vaw);
		JFrame aWindow = vaw.getWindow();
		aWindow.setIconImage(MangoStyle.ICON_APP.getImage());
		aWindow.addWindowListener(this);
	}

	/**
	 * Clean up the object for death <br>
	 * <br>
	 * Set SliceViewer to null, clear the <code>windows</code> Vector and set the Vector to null
	 */
	public void clear() {
		viewer = null;
		windows.clear();
		// Afterwards windowActivated does nothing because viewer is null. Other methods
		// dereference windows and must not be called.
		windows = null;
	}

	/**
	 * Method that will loop through the all of the <code>Windows</code> elements and hide and dispose each window
	 */
	public void closeAllAssociatedWindows() {

		// Disposed windows stay in the vector until deassociate removes them.
		Enumeration<ViewerAssociated> en = windows.elements();

		while (en.hasMoreElements()) {
			ViewerAssociated va = en.nextElement();
			Window tempWindow = va.getWindow();
			if (tempWindow != null) {
				tempWindow.setVisible(false);
				tempWindow.dispose();
			}
		}

	}

	/**
	 * Loop through all of the <code>ViewerAssociated</code> objects and get the description and close the corresponding window based on the argument the user passed in
	 * 
	 * @param des argument to determine which window to close
	 */
	public void closeAssociatedWindow(String des) {

		Enumeration<ViewerAssociated> en = windows.elements();

		while (en.hasMoreElements()) {
			ViewerAssociated va = en.nextElement();
			Window tempWindow = va.getWindow();
			String description = va.getDescription();

			// Every window with a matching description is closed, not just the first. des must be
			// non-null.
			if ( des.equals(description) ) {

				tempWindow.setVisible(false);					
				tempWindow.dispose();

			}

		}
	}

	/**
	 * Makes the viewer current for Mango and the <code>ToolBox</code>. When the <code>ToolBox</code> is active or one of its min/max text fields was touched, the activated window is brought to the
	 * front and the <code>ToolBox</code> is updated.
	 */
	@Override
	public void windowActivated(WindowEvent we) {
		if (viewer != null) {

			Mango.getInstance().getToolBox().setCurrentViewer(viewer);

			Mango.getInstance().setCurrentViewer(viewer);

			// The window is raised only while the ToolBox's current viewer is this one, as set
			// just above.
			if ( (Mango.getInstance().getToolBox().isActive() || Mango.getInstance().getToolBox().isTextFieldMinTouched()
					|| Mango.getInstance().getToolBox().isTextFieldMaxTouched()) && viewer == Mango.getInstance().getToolBox().getCurrentViewer()) {
				Window w = we.getWindow();
				w.toFront();

				Mango.getInstance().getToolBox().updateTextFields();
				Mango.getInstance().getToolBox().updateFocusState();
			}
		}
	}

	/**
	 * The remaining events are unused, but WindowListener requires them.
	 */
	@Override
	public void windowClosed(WindowEvent we) {
	}

	@Override
	public void windowClosing(WindowEvent we) {
	}

	@Override
	public void windowDeactivated(WindowEvent we) {
	}

	@Override
	public void windowDeiconified(WindowEvent we) {
	}

	@Override
	public void windowIconified(WindowEvent we) {
	}

	@Override
	public void windowOpened(WindowEvent we) {
	}

}
