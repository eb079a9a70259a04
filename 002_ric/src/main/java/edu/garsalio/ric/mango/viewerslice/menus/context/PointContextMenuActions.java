/*
 * Runs the point context menu items for one point: actionPerformed matches the command to an item
 * name and calls its handler, and unmatched commands have no effect and send no notification.
 * Analyze computes statistics on a new thread while the listener is notified at once. Delete and
 * Edit Label finish their work first and then notify.
 */
package edu.garsalio.ric.mango.viewerslice.menus.context;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.roi.points.POI;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

public class PointContextMenuActions extends AbstractAction
{
	private final ContextMenuListener listener;
	private final SliceViewer viewer;
	private final POI point;
	
	private static final long serialVersionUID = 1L;

	public static final String ACTION_ANALYZE = "Analyze";
	public static final String ACTION_DELETE = "Delete";
	public static final String ACTION_EDIT_LABEL = "Edit Label...";
	
	protected PointContextMenuActions(SliceViewer viewer, ContextMenuListener listener, POI point, String actionName)
	{
		super(actionName);
		
		this.viewer = viewer;
		this.listener = listener;
		this.point = point;
	}
	
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		String actionCommand = ae.getActionCommand();
		
		if(actionCommand.equals(ACTION_ANALYZE))
		{
			doAnalyze();
		}
		else if(actionCommand.equals(ACTION_DELETE))
		{
			doDelete();
		}
		else if(actionCommand.equals(ACTION_EDIT_LABEL))
		{
			doEditLabel();
		}
	}

	/**
	 * The thread is started and never joined, so the notification can come before the statistics
	 * run ends.
	 */
	private void doAnalyze()
	{
		Thread workThread = new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					viewer.runStat(point);
				}
			});
		workThread.start();
		notifyListener();
	}

	private void doDelete()
	{
		viewer.doDeleteROI(point, true);
		notifyListener();
	}
	
	/**
	 * A blank label is offered as an empty field. On cancel the dialog returns null and the label
	 * is kept, though the listener is still notified.
	 */
	private void doEditLabel()
	{
		String currentName = point.getName();
		if(StringUtils.isBlank(currentName))
		{
			currentName = "";
		}
		
		String name = (String)JOptionPane.showInputDialog(viewer.getViewerFrame(), "Enter New Label",
                 "", JOptionPane.PLAIN_MESSAGE, null, null, currentName);
		
		if(name != null)
		{
			viewer.setLabel(point, name);
		}
		notifyListener();
	}

	private void notifyListener()
	{
		if (listener != null)
		{
			listener.contextMenuItemSelected();
		}
	}
}
