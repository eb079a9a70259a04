/*
 * Builds and shows a popup for a clicked image location with Analyze, Go To, Bookmark and a
 * Bookmarks submenu that lists each bookmark of the viewer's volume, then Delete and Delete All.
 * Every item wraps an ImageContextMenuActions that shares this viewer, listener and coordinate,
 * and that action's command dispatch decides what a choice does.
 */
package edu.garsalio.ric.mango.viewerslice.menus.context;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.volume.Bookmark;
import edu.garsalio.ric.volume.Coordinate4D;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * The image context menu.
 * 
 * Provides actions on an image location and its bookmarks. Complex menu items are delegated to ImageContextMenuActions.
 */
public final class ImageContextMenu extends JPopupMenu
{
	private final ContextMenuListener listener;
	private final SliceViewer viewer;
	private final Coordinate4D coordinate;

	private static ImageContextMenu menu;

	private static final long serialVersionUID = 1L;

	public static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);
	
	/**
	 * A fresh menu is built on every call, so the bookmark list matches the volume at the moment
	 * of the click; the static field keeps only the latest one.
	 */
	public static void doPop(SliceViewer viewer, ContextMenuListener listener, Component comp, Coordinate4D coordinate, Point loc)
	{
		menu = new ImageContextMenu(viewer, listener, coordinate);
		menu.show(comp, loc.x, loc.y);
	}
	
	private ImageContextMenu(SliceViewer viewer, ContextMenuListener listener, Coordinate4D coordinate)
	{
		this.viewer = viewer;
		this.listener = listener;
		this.coordinate = coordinate;

		add(makeMenuItem(ImageContextMenuActions.ACTION_ANALYZE));

		add(new JToolBar.Separator(new Dimension(0, 6)));		

		add(makeMenuItem(ImageContextMenuActions.ACTION_GOTO));

		add(makeMenuItem(ImageContextMenuActions.ACTION_ADD_POINT));
		
		JMenu loggedMenu = new JMenu("Bookmarks");
		loggedMenu.setFont(FONT);
		add(loggedMenu);		
		
		List<Bookmark> points = viewer.getVolume().getBookmarks();
		for (Bookmark point : points)
		{
			// The label becomes the item's visible text, but the command is replaced just below
			// with the bookmark's hash code, which ImageContextMenuActions parses to find the
			// bookmark; a hash of 42 gives the command "GoTo 42".
			JMenuItem item = makeMenuItem(ImageContextMenuActions.ACTION_GOTO_LOGGED + point.getLabel());
			item.setText(point.getLabel());
			
			item.setActionCommand(ImageContextMenuActions.ACTION_GOTO_LOGGED + point.hashCode());
			
			loggedMenu.add(item);
		}
		
		// The separator is added only when at least one bookmark sits above the delete items.
		if(points.size() > 0)
			loggedMenu.add(new JToolBar.Separator(new Dimension(0, 6)));
		loggedMenu.add(makeMenuItem(ImageContextMenuActions.ACTION_DELETE));
		loggedMenu.add(makeMenuItem(ImageContextMenuActions.ACTION_DELETE_ALL));
	}

	private JMenuItem makeMenuItem(String actionName)
	{
		JMenuItem menuItem = new JMenuItem(new ImageContextMenuActions(viewer, listener, coordinate, actionName));
		menuItem.setFont(FONT);
		return menuItem;
	}
}
