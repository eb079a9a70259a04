package edu.garsalio.ric.mango.dialogs.imagebrowser;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Carries image browser nodes (a FileNode[]) dragged onto a viewer. The flavor is a JVM-local
 * object flavor, so the viewer receives the same array and nodes that were dragged.
 */
public class NodesTransferable implements Transferable {
	private final FileNode[] nodes;

	private static final DataFlavor DATA_FLAVOR = makeDataFlavor();

	public NodesTransferable(FileNode[] nodes) {
		this.nodes = nodes;
	}

	public static DataFlavor getDataFlavor() {
		return DATA_FLAVOR;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return nodes;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DATA_FLAVOR };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DATA_FLAVOR.equals(flavor);
	}

	private static DataFlavor makeDataFlavor() {
		// The array's class name, such as "[Ledu...FileNode;", ends in a semicolon, so it is quoted
		// to keep it one MIME parameter.
		String mimeType = DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + FileNode[].class.getName() + "\"";
		try {
			return new DataFlavor(mimeType, "Image Browser Files", FileNode.class.getClassLoader());
		} catch (ClassNotFoundException ex) {
			// Cannot happen: the loader that loaded FileNode also knows its array class.
			throw new IllegalStateException(ex);
		}
	}
}
