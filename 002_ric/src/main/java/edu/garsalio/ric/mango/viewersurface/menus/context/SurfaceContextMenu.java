/*
 * Builds and shows a popup menu of actions for one surface in the surface viewer. doPop makes a
 * fresh menu for the given viewer and surface and shows it at the given point within the
 * component. Each item wraps a SurfaceContextMenuActions bound to that same viewer and surface.
 * Measure is always offered; hide and remove appear only for a surface that is not the base
 * surface.
 */
package edu.garsalio.ric.mango.viewersurface.menus.context;

import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public final class SurfaceContextMenu extends JPopupMenu {

    private final SurfaceViewer renderer;
    private final CompositeSurface surface;

    /**
     * Holds the menu most recently shown; each doPop replaces it with a new instance.
     */
    private static SurfaceContextMenu menu;

    private static final long serialVersionUID = 1L;

    public static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);

    public static void doPop(SurfaceViewer renderer, CompositeSurface surface, Component comp, Point loc) {
        menu = new SurfaceContextMenu(renderer, surface);
        menu.show(comp, loc.x, loc.y);
    }

    private SurfaceContextMenu(SurfaceViewer renderer, CompositeSurface surface) {
        this.renderer = renderer;
        this.surface = surface;

        add(makeMenuItem(SurfaceContextMenuActions.ACTION_MEASURE));
        if (!surface.isBaseSurface()) {
            add(new JToolBar.Separator(new Dimension(0, 6)));
            add(makeMenuItem(SurfaceContextMenuActions.ACTION_HIDE));
            add(makeMenuItem(SurfaceContextMenuActions.ACTION_REMOVE));
        }
    }

    /**
     * The action name doubles as the item's label, which is also what the action later matches on.
     */
    private JMenuItem makeMenuItem(String actionName) {
        JMenuItem menuItem = new JMenuItem(new SurfaceContextMenuActions(renderer, surface, actionName));
        menuItem.setFont(FONT);
        return menuItem;
    }

}
