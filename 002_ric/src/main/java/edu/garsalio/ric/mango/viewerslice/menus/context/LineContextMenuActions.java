/*
 * Carries out the line context menu items for one line: actionPerformed matches the event's
 * command against the item names and calls the matching handler, and an unmatched command does
 * nothing. Each handler notifies the listener once its own part is done. Analyze and Convex Hull
 * start their work on a new thread and notify at once, without waiting for that work to finish.
 */
package edu.garsalio.ric.mango.viewerslice.menus.context;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.roi.lines.display.LOIShape;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

public class LineContextMenuActions extends AbstractAction
{
	private final ContextMenuListener listener;
	private final LOIShape line;
	private final SliceViewer viewer;
	
	private static final long serialVersionUID = 1L;

	public static final String ACTION_ANALYZE = "Analyze";
	public static final String ACTION_CONVEX = "Convex Hull";
	public static final String ACTION_DELETE = "Delete";
	public static final String ACTION_EDIT_LABEL = "Edit Label...";
	public static final String ACTION_SMOOTH = "Smooth";
	
	protected LineContextMenuActions(SliceViewer viewer, ContextMenuListener listener, LOIShape line, String actionName)
	{
		super(actionName);
		
		this.viewer = viewer;
		this.listener = listener;
		this.line = line;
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
		else if(actionCommand.equals(ACTION_SMOOTH))
		{
			doSmooth();
		}
		else if(actionCommand.equals(ACTION_EDIT_LABEL))
		{
			doEditLabel();
		}
		else if(actionCommand.equals(ACTION_CONVEX))
		{
			doConvexHull();
		}
	}

	private void doAnalyze()
	{
		Thread workThread = new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					viewer.runStat(line);
				}
			});
		workThread.start();
		notifyListener();
	}
	
	private void doConvexHull()
	{
		Thread workThread = new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					viewer.runConvexHull(line);
				}
			});
		workThread.start();
		notifyListener();
	}

	private void doDelete()
	{
		viewer.doDeleteROI(line, true);
		notifyListener();
	}
	
	/**
	 * A blank or null name is shown as an empty field. Cancelling the dialog returns null, which
	 * leaves the label unchanged, but the listener is still notified.
	 */
	private void doEditLabel()
	{
		String currentName = line.getName();
		if(StringUtils.isBlank(currentName))
		{
			currentName = "";
		}
		
		String name = (String)JOptionPane.showInputDialog(viewer.getViewerContainer(), "Enter New Label",
                 "", JOptionPane.PLAIN_MESSAGE, null, null, currentName);
		
		if(name != null)
		{
			viewer.setLabel(line, name);
		}
		notifyListener();
	}
	
	/**
	 * Unlike Analyze and Convex Hull, smoothing runs on the calling thread, so it finishes before
	 * the listener is told.
	 */
	private void doSmooth()
	{
		viewer.runSmooth(line);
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
