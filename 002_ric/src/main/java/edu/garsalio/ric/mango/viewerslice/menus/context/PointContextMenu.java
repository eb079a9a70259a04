/*
 * Builds and shows the popup for a point of interest, offering Analyze, Edit Label and Delete with
 * thin gaps between them. Each item wraps a PointContextMenuActions made with the same viewer,
 * listener and point, and the item's name picks the action when it is selected.
 */
package edu.garsalio.ric.mango.viewerslice.menus.context;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.roi.points.POI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * The point of interest context menu.
 * 
 * Provides additional actions on a point. Complex menu items are delegated to PointContextMenuActions.
 */
public final class PointContextMenu extends JPopupMenu
{
	private final ContextMenuListener listener;
	private final SliceViewer viewer;
	private final POI point;

	private static PointContextMenu menu;

	private static final long serialVersionUID = 1L;

	public static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);
	
	/**
	 * Creates a new menu each time, stores it in the static field in place of the previous one,
	 * and shows it at loc relative to comp.
	 */
	public static void doPop(SliceViewer viewer, ContextMenuListener listener, POI point, Component comp, Point loc)
	{
		menu = new PointContextMenu(viewer, listener, point);
		menu.show(comp, loc.x, loc.y);
	}
	
	private PointContextMenu(SliceViewer viewer, ContextMenuListener listener, POI point)
	{
		this.viewer = viewer;
		this.listener = listener;
		this.point = point;

		add(makeMenuItem(PointContextMenuActions.ACTION_ANALYZE));

		// A separator zero wide and six pixels high, used here only as vertical spacing.
		add(new JToolBar.Separator(new Dimension(0, 6)));

		add(makeMenuItem(PointContextMenuActions.ACTION_EDIT_LABEL));

		add(new JToolBar.Separator(new Dimension(0, 6)));
		add(makeMenuItem(PointContextMenuActions.ACTION_DELETE));
	}

	private JMenuItem makeMenuItem(String actionName)
	{
		JMenuItem menuItem = new JMenuItem(new PointContextMenuActions(viewer, listener, point, actionName));
		menuItem.setFont(FONT);
		return menuItem;
	}
}
