/*
 * Tracks windows tied to one viewer, giving each the app icon and a listener that on activation
 * restores the viewer's toolbox state and makes the viewer current. Windows can be closed by
 * description or all at once, and the visible ones listed. Closed entries stay in the list, which
 * is why listing filters on visibility.
 */
package edu.garsalio.ric.mango;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;

public class ViewerWindowManager {

    private OrthogonalViewer viewer;
    private Vector<ViewerAssociated> windows = new Vector<ViewerAssociated>();

    public ViewerWindowManager(Mango parent, OrthogonalViewer aViewer) {
        viewer = aViewer;
    }

    public void associate(ViewerAssociated vaw) {
        windows.add(vaw);
        final JFrame aWindow = vaw.getWindow();
        aWindow.setIconImage(Constants.APP_ICON.getImage());
        aWindow.addWindowListener(new WindowAdapter() {

            // Activation switches the toolbox to this viewer's state; if the toolbox is active or
            // its min or max field was touched, and its current state is this viewer's, the window
            // is brought to the front and the toolbox fields and focus are refreshed.
            public void windowActivated(WindowEvent we) {
                ((ToolBox) viewer.getToolBox()).setCurrentState(viewer.getToolBoxState());
                OrthogonalViewer.setCurrentOrthogonalViewer(viewer);

                if ((((ToolBox) viewer.getToolBox()).isActive() || ((ToolBox) viewer.getToolBox()).textFieldMinTouched || ((ToolBox) viewer.getToolBox()).textFieldMaxTouched) && viewer.getToolBoxState() == ((ToolBox) viewer.getToolBox()).getCurrentState()) {
                    aWindow.toFront();
                    ((ToolBox) viewer.getToolBox()).updateTextFields();
                    ((ToolBox) viewer.getToolBox()).updateFocusState();
                }
            }
        });
    }

    public void closeAssociatedWindow(String des) {
        Enumeration<ViewerAssociated> en = windows.elements();
        while (en.hasMoreElements()) {
            ViewerAssociated va = en.nextElement();
            Window tempWindow = va.getWindow();
            String description = va.getDescription();
            // Every entry whose description equals des is closed, so duplicates all go; an entry
            // with a null description simply fails to match.
            if (des.equals(description)) {
                tempWindow.setVisible(false);
                tempWindow.dispose();
            }

        }
    }

    public void closeAllAssociatedWindows() {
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
     * Counts visible windows, then fills an array of that size in a second pass; the ctr bound
     * keeps a window that became visible between passes from overrunning the array. Returns null
     * when none are visible or if an exception is thrown.
     */
    public ViewerAssociated[] getAllViewerAssociatedWindows() {
        int count = 0;
        int ctr = 0;
        ViewerAssociated[] vaws = null;
        try {
            Enumeration<ViewerAssociated> en = windows.elements();
            while (en.hasMoreElements()) {
                ViewerAssociated vaw = en.nextElement();
                if (vaw.getWindow().isVisible()) {
                    count++;
                }
            }
            if (count > 0) {
                vaws = new ViewerAssociated[count];
                en = windows.elements();
                while (en.hasMoreElements() && ctr < count) {
                    ViewerAssociated vaw = en.nextElement();
                    if (vaw.getWindow().isVisible()) {
                        vaws[ctr] = vaw;
                        ctr++;
                    }
                }
            }
        } catch (Exception ex) {
            System.err.println("getAllViewerAssociatedWindows(): " + ex.getMessage());
        }

        return vaws;
    }
}
