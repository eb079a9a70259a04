/*
 * Carries out the image context menu items: each instance holds the viewer, listener, clicked
 * coordinate and its item name, and actionPerformed picks a branch by the event's command string.
 * Branches add, jump to or delete bookmarks, open a coordinate chooser, or start an analysis of
 * the volume found under the clicked point. The listener is notified after every branch, and also
 * when no branch matches.
 */
package edu.garsalio.ric.mango.viewerslice.menus.context;

import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.operations.OperationBuilder;
import edu.garsalio.ric.volume.operations.stats.PointStatROIOp;
import edu.garsalio.ric.volume.operations.stats.VolumeStatOp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ImageContextMenuActions extends AbstractAction
{
	private final ContextMenuListener listener;
	private final SliceViewer viewer;
	private final Coordinate4D coordinate;
	
	private static final long serialVersionUID = 1L;

	/**
	 * With no explicit command set, a menu item reports its text as its command, and that text is
	 * one of these names, so actionPerformed compares against them.
	 */
	public static final String ACTION_ADD_POINT = "Bookmark...";
	public static final String ACTION_ANALYZE = "Analyze";
	public static final String ACTION_GOTO = "Go To...";
	public static final String ACTION_DELETE = "Delete";
	public static final String ACTION_DELETE_ALL = "Delete All";
	public static final String ACTION_GOTO_LOGGED = "GoTo ";

	protected ImageContextMenuActions(SliceViewer viewer, ContextMenuListener listener, Coordinate4D coordinate, String actionName)
	{
		super(actionName);
		
		this.viewer = viewer;
		this.listener = listener;
		this.coordinate = coordinate;
	}
	
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		String actionCommand = ae.getActionCommand();
		
		if(actionCommand.equals(ACTION_ADD_POINT))
		{
			doAddPoint();
		}
		else if(actionCommand.equals(ACTION_ANALYZE))
		{
			doAnalyze();
		}
		else if(actionCommand.equals(ACTION_GOTO))
		{
			viewer.selectCoordinate();
		}
		else if(actionCommand.equals(ACTION_DELETE_ALL))
		{
			viewer.getVolume().clearLoggedPoints();
			viewer.updateWindowTitle();
		}
		else if(actionCommand.startsWith(ACTION_GOTO_LOGGED))
		{
			// Strips the prefix and parses the rest, which may be negative, so "GoTo -17" looks up
			// the bookmark whose hash is -17.
			int hash = Integer.parseInt(actionCommand.substring(ACTION_GOTO_LOGGED.length()));
			Coordinate coord = viewer.getVolume().findLoggedPointByHash(hash);
			viewer.setCurrentIndex(coord);
			viewer.updateSync();
			viewer.updateWindowTitle();
		}
		else if(actionCommand.equals(ACTION_DELETE))
		{
			// Removes the bookmark at the viewer's current index, not at the clicked coordinate,
			// and shows a warning when none is there.
			if(!viewer.getVolume().removeBookmarkAtCoordinate(viewer.getCurrentIndex()))
				viewer.showWarningDialog("Could not find a bookmark at that location!", "Bookmark Error");
		}
		
		notifyListener();
	}
	
	/**
	 * Prefills the field with "Bookmark" and returns the text on OK and null on any other choice,
	 * so a cancelled dialog adds no bookmark.
	 */
	private String getDescription()
	{
		JTextField text = new JTextField("Bookmark");
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(viewer.getFrame(), text, "Edit Label", JOptionPane.DEFAULT_OPTION);
		int selection = jopf.show();
		
		if(selection == JOptionPane.OK_OPTION)
			return text.getText();
		else
			return null;
	}

	private void doAddPoint()
	{
		String des = getDescription();
		
		if(des != null)
			viewer.getVolume().addBookmark(viewer.getCurrentIndex(), des);
	}

	private void notifyListener()
	{
		if (listener != null)
		{
			listener.contextMenuItemSelected();
		}
	}
	
	private void doAnalyze()
	{
		VolumeStatOp op = new VolumeStatOp(viewer, findSelectedVolume());
		OperationBuilder<Analysis> builder = new OperationBuilder<Analysis>(viewer, op);
		builder.runAsynchronously(viewer);
	}

	/**
	 * Checks overlays from the highest index down, skipping nulls, and returns the first whose ROI
	 * point statistic at the clicked coordinate and current timepoint reaches its screen minimum.
	 * With overlays [A, B], if B gives 5 against a minimum of 10 and A gives 12 against 10, A is
	 * chosen. If none qualifies, the base volume is used.
	 */
	private Volume findSelectedVolume()
	{
		ScreenVolume[] overlays = viewer.getOverlayManager().getAllOverlays();
		Volume volume = null;
		
		for (int ctr = overlays.length - 1; ctr >= 0; ctr--)
		{
			if (overlays[ctr] != null)
			{
				Volume vol = overlays[ctr].getVolume();
				double threshold = overlays[ctr].getScreenMin();
				
				PointStatROIOp op = new PointStatROIOp(viewer, vol, viewer.getROIManager().getBuffer());
				
				double result = op.process(coordinate, vol.getCurrentTimepoint());
				if(result >= threshold)
				{
					volume = vol;
					break;
				}
			}
		}
		
		if(volume == null)
			volume = viewer.getBaseVolume();
		
		return volume;
	}
}
