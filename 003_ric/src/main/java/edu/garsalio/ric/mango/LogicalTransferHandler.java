package edu.garsalio.ric.mango;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.TransferHandler;

/**
 * Drags an overlay's icon from the logical manager onto a LogicalPanel. The image carried is never
 * read on import; the dropped overlay is found from the manager's dragging index.
 */
@SuppressWarnings("serial")
public class LogicalTransferHandler extends TransferHandler implements Transferable
{
	private Image image;
	private final DataFlavor[] flavors = { DataFlavor.imageFlavor };
	private final LogicalManager logicalManager;

	public LogicalTransferHandler(LogicalManager lm)
	{
		logicalManager = lm;
	}

	@Override
	public boolean canImport(JComponent comp, DataFlavor[] flavor)
	{
		if (!(comp instanceof LogicalPanel))
			return false;
		for (DataFlavor element : flavor)
			for (DataFlavor flavor2 : flavors)
				if (element.equals(flavor2))
					return true;
		return false;
	}

	@Override
	public Transferable createTransferable(JComponent comp)
	{
		// Reset so that a drag from a non-icon component cannot carry an earlier image.
		image = null;
		if (comp instanceof JLabel)
		{
			Icon icon = ((JLabel) comp).getIcon();
			if (icon instanceof ImageIcon)
			{
				image = ((ImageIcon) icon).getImage();
				return this;
			}
		}
		return null;
	}

	@Override
	public int getSourceActions(JComponent c)
	{
		return COPY;
	}

	public Object getTransferData(DataFlavor flavor)
	{
		if (isDataFlavorSupported(flavor))
			return image;
		return null;
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		return flavors;
	}

	/**
	 * Adds the dragged overlay to the panel's logical, recolors it, and keeps one empty logical
	 * panel available.
	 */
	@Override
	public boolean importData(JComponent comp, Transferable t)
	{
		if (comp instanceof LogicalPanel && t.isDataFlavorSupported(flavors[0]))
		{
			LogicalPanel panel = (LogicalPanel) comp;
			Logical logical = panel.getLogical();
			// The derived color replaces any fixed red, green or blue choice.
			logical.clearRGBFlags();
			ScreenVolume sv = logicalManager.getViewer().getOverlayManager().getOverlay(logicalManager.getDraggingIndex());
			logical.addOverlay(sv);
			logical.setColor(logical.deriveBestColor());
			panel.updateDisplay();
			if (!logicalManager.hasEmptyLogical())
				logicalManager.addLogicalPanel();
			logicalManager.updateAllLogicals();
			return true;
		}
		return false;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return flavors[0].equals(flavor);
	}
}
