/*
 * Builds and shows the popup for a line shape, with Analyze, Smooth, an optional Convex Hull, Edit
 * Label and Delete, grouped by separators. Each item wraps a LineContextMenuActions created with
 * the same viewer, listener and line, so the name of the chosen item decides which action runs.
 */
package edu.garsalio.ric.mango.viewerslice.menus.context;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.roi.lines.display.LOIShape;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * The line context menu.
 * 
 * Provides additional actions on a line. Complex menu items are delegated to LineContextMenuActions.
 */
public final class LineContextMenu extends JPopupMenu 
{
	private final ContextMenuListener listener;
	private final LOIShape line;
	private final SliceViewer viewer;
	private static LineContextMenu menu;

	private static final long serialVersionUID = 1L;

	public static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);

	/**
	 * Builds a new menu for each request and keeps it in the static field until the next request
	 * replaces it.
	 */
	public static void doPop(SliceViewer viewer, ContextMenuListener listener, LOIShape line, Component comp, Point loc)
	{
		menu = new LineContextMenu(viewer, listener, line);
		menu.show(comp, loc.x, loc.y);
	}

	private LineContextMenu(SliceViewer viewer, ContextMenuListener listener, LOIShape line)
	{
		this.viewer = viewer;
		this.listener = listener;
		this.line = line;

		add(makeMenuItem(LineContextMenuActions.ACTION_ANALYZE));

		add(new JToolBar.Separator(new Dimension(0, 6)));

		add(makeMenuItem(LineContextMenuActions.ACTION_SMOOTH));

		// Convex Hull is offered only for closed lines, so open lines get no such item.
		if(line.isClosed())
		{
			add(makeMenuItem(LineContextMenuActions.ACTION_CONVEX));
		}
		
		add(makeMenuItem(LineContextMenuActions.ACTION_EDIT_LABEL));

		add(new JToolBar.Separator(new Dimension(0, 6)));
		add(makeMenuItem(LineContextMenuActions.ACTION_DELETE));
	}

	private JMenuItem makeMenuItem(String actionName)
	{
		JMenuItem menuItem = new JMenuItem(new LineContextMenuActions(viewer, listener, line, actionName));
		menuItem.setFont(FONT);
		return menuItem;
	}
}
