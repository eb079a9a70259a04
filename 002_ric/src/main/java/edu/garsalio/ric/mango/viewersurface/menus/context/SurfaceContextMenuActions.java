/*
 * Runs the commands chosen from the surface context menu against one surface in the viewer. The
 * name given to the constructor becomes the action's name, and actionPerformed picks its branch by
 * comparing the event's command with the three constants.
 */
package edu.garsalio.ric.mango.viewersurface.menus.context;

import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SurfaceContextMenuActions extends AbstractAction {

    private final SurfaceViewer renderer;
    private final CompositeSurface surface;

    private static final long serialVersionUID = 1L;

    public static final String ACTION_MEASURE = "Measure";
    public static final String ACTION_HIDE = "Hide";
    public static final String ACTION_REMOVE = "Remove";

    protected SurfaceContextMenuActions(SurfaceViewer renderer, CompositeSurface surface, String actionName) {
        super(actionName);
        this.renderer = renderer;
        this.surface = surface;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // With no command key set on the action, a menu item's action command falls back to its
        // label, which is the action name, so it equals one of the constants.
        String command = ae.getActionCommand();

        if (command.equals(ACTION_MEASURE)) {
            renderer.measureSurfaceArea(surface);
            renderer.measureSurfaceVolume(surface);
        } else if (command.equals(ACTION_HIDE)) {
            // Toggles visibility rather than forcing it hidden, then asks the viewer to redraw.
            surface.setHidden(!surface.isHidden());
            renderer.updateSurface();
        } else if (command.equals(ACTION_REMOVE)) {
            // The shape key is the surface's hash code as a string, so removal finds it only if it
            // was added under that same key.
            renderer.removeShape(String.valueOf(surface.hashCode()));
            renderer.updateSurface();
        }
    }

}
