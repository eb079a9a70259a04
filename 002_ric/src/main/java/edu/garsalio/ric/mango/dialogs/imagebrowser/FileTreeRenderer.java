package edu.garsalio.ric.mango.dialogs.imagebrowser;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Draws a file row as name, type and description labels side by side; directories and any value
 * that is not a FileNode go to the default renderer. The same panel and labels are reused for
 * every row, so each call must set every color it depends on.
 */
public class FileTreeRenderer implements TreeCellRenderer {

	public final static Color ERROR_COLOR = Color.RED;
	public final static Color ROI_COLOR = Color.RED.darker();
	public final static Color SELECTED_COLOR = new Color(3700183);
	public final static Color SURFACE_COLOR = new Color(1140224);
	public final static Color VOLUME_COLOR = Color.BLUE.darker();

	private final Color backgroundNonSelectionColor;
	private final DefaultTreeCellRenderer defaultRenderer;
	private final JLabel imageDesLabel;
	private final JLabel imageNameLabel;
	private final JLabel imageTypeLabel;
	private final JPanel renderer;

	public FileTreeRenderer() {
		defaultRenderer = new DefaultTreeCellRenderer();
		renderer = new JPanel();

		renderer.setLayout(new BoxLayout(renderer, BoxLayout.X_AXIS));

		// add label containing the name of the image
		imageNameLabel = new JLabel("");
		renderer.add(imageNameLabel);
		renderer.add(Box.createHorizontalStrut(8));

		// add label containing the type of the image
		imageTypeLabel = new JLabel(" ");
		renderer.add(imageTypeLabel);
		renderer.add(Box.createHorizontalStrut(8));

		// add label containing the description of the image
		imageDesLabel = new JLabel(" ");

		// make image description label small
		imageDesLabel.setFont(imageDesLabel.getFont().deriveFont((float) Math.round(imageDesLabel.getFont().getSize2D() * .8f)));

		renderer.add(imageDesLabel);

		// Read once here so unselected rows use the default renderer's background. Later changes
		// to that color are not picked up.
		backgroundNonSelectionColor = defaultRenderer.getBackgroundNonSelectionColor();

		renderer.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
	}

	@Override
	public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {

		Component returnValue = null;

		if(value != null && value instanceof FileNode) {
			final FileNode fileNode = (FileNode) value;
			final boolean isDirectory = fileNode.isDirectory();

			// file is not a directory
			if(!isDirectory) {
				final HeaderInfo headerInfo = fileNode.getHeaderInfo();
				final SurfaceInfo surfaceInfo = fileNode.getSurfaceInfo();

				// set the image name, type, and description
				imageNameLabel.setText(fileNode.toString());
				imageTypeLabel.setText(fileNode.getImageType());
				imageDesLabel.setText(fileNode.getImageDescription());

				// highlight selected nodes
				if(selected) {
					renderer.setBackground(SELECTED_COLOR);

					// selected text appears white
					imageNameLabel.setForeground(Color.WHITE);
					imageTypeLabel.setForeground(Color.WHITE);
					imageDesLabel.setForeground(Color.WHITE);
				}
				else {
					// Resets the background a selected row may have left on the shared panel.
					renderer.setBackground(backgroundNonSelectionColor);

					// make text black
					imageNameLabel.setForeground(Color.BLACK);

					// make image description gray
					imageDesLabel.setForeground(Color.GRAY);

					// color the image type by the kind of file
					if(headerInfo != null) {
						// file is not a valid header or raw image
						if(headerInfo.isError()) {
							// entire file name is slightly grayed out
							imageNameLabel.setForeground(Color.LIGHT_GRAY);
							imageDesLabel.setForeground(Color.LIGHT_GRAY);

							// error color
							imageTypeLabel.setForeground(ERROR_COLOR);
						}
						else if(headerInfo.isRoi()) {
							// roi color
							imageTypeLabel.setForeground(ROI_COLOR);
						}
						else {
							// volume color
							imageTypeLabel.setForeground(VOLUME_COLOR);
						}
					}
					else if(surfaceInfo != null) {
						// surface color
						imageTypeLabel.setForeground(SURFACE_COLOR);
					}
					else {
						imageTypeLabel.setForeground(Color.BLACK);
					}
				}

				// Only the panel follows the tree's enabled state; the label colors set above are
				// left as they are.
				renderer.setEnabled(tree.isEnabled());

				returnValue = renderer;
			}
		}

		// Reached for null values, directories and any object that is not a FileNode.
		if(returnValue == null) {
			returnValue = defaultRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		}

		return returnValue;
	}
}
