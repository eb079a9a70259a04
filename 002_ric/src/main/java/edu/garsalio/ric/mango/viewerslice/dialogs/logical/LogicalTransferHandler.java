/*
 * Moves an overlay into a logical by drag and drop. A dragged JLabel's icon image becomes the
 * transferable, and a drop on a LogicalPanel adds the overlay that the analysis tool reports as
 * being dragged. The handler is its own Transferable, keeping the dragged image in a field between
 * createTransferable and getTransferData.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.logical;

import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.TransferHandler;

@SuppressWarnings("serial")
public class LogicalTransferHandler extends TransferHandler implements
		Transferable
{
	// Fields
	private Image image;
	private final DataFlavor[] flavors = { DataFlavor.imageFlavor };
	private final LogicalAnalysisTool logicalManager;
	private static final long serialVersionUID = 1L;
	
	// Constructors
	protected LogicalTransferHandler(LogicalAnalysisTool lm) {
		this.logicalManager = lm;
	}
	
	// Overrides
	@Override
	public boolean canImport(JComponent comp, DataFlavor[] flavor) {
		// if this component is not the LogicalPanel
		if(!((comp instanceof LogicalPanel)))
			return false;
		for(DataFlavor element : flavor)
			for(DataFlavor flavor2 : flavors)
				if(element.equals(flavor2))
					return true;
		return false;
	}
	
	@Override
	public Transferable createTransferable(JComponent comp) {
		// Reset first, so a drag from a component without an ImageIcon carries no image from an
		// earlier drag; returning null starts no transfer.
		image = null;
		// if the comp is JLabel
		if(comp instanceof JLabel) {
			JLabel label = (JLabel)comp;
			Icon icon = label.getIcon();
			if(icon instanceof ImageIcon) {
				image = ((ImageIcon)icon).getImage();
				return this;
			}
		}
		return null;
	}
	
	@Override
	public int getSourceActions(JComponent c) {
		return COPY;
	}
	
	@Override
	public Object getTransferData(DataFlavor flavor) {
		if(isDataFlavorSupported(flavor))
			return image;
		return null;
	}
	
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}
	
	@Override
	public boolean importData(JComponent comp, Transferable t) {
		// if comp is an instance of LogicalPanel
		if(comp instanceof LogicalPanel) {
			LogicalPanel panel = (LogicalPanel)comp;
			// if the Transferable object supports the DataFlavor at
			// element 0
			if(t.isDataFlavorSupported(flavors[0])) {
				Logical logical = panel.getLogical();
				// Flags are cleared before adding, so a colour preset such as green no longer
				// applies to the group, and the derived average then replaces the colour.
				logical.clearRGBFlags();
				// the overlay that is being dragged
				ScreenVolume sv =
						logicalManager.getViewer().getOverlayManager().getOverlay(
								logicalManager.getDraggingIndex());
				logical.addOverlay(sv.getVolume());
				logical.setColor(logical.deriveBestColor());
				panel.updateDisplay();
				// if no empty logical is left, add a new one
				if(!logicalManager.hasEmptyLogical())
					logicalManager.addLogicalPanel();
				logicalManager.updateAllLogicals();
				logicalManager.getViewer().getToolBox().updateSlider();
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavors[0].equals(flavor);
	}
} // end class LogicalTransferHandler
