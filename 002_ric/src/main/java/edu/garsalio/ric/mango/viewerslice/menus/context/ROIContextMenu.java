/*
 * Builds and shows the popup for an ROI identified by an integer color, headed by a centered
 * swatch of that color whose tooltip is the ROI's label. Below it come Analyze, Dilate, Erode, an
 * optional Move, Shrink Wrap, Convex Hull, Edit Label and Delete. Each item wraps an
 * ROIContextMenuActions built from the same viewer, listener and color, together with the item's
 * literal name.
 */
package edu.garsalio.ric.mango.viewerslice.menus.context;

import edu.garsalio.ric.mango.components.MangoColorIcon;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.ROIDefaultLabels;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * The ROI context menu.
 * 
 * Complex menu items are delegated to ROIContextMenuActions.
 */
public final class ROIContextMenu extends JPopupMenu 
{
	private final ContextMenuListener listener;
	private final SliceViewer viewer;
	private final int color;
	private static ROIContextMenu menu;

	private static final long serialVersionUID = 1L;

	public static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);
	public static final int ICON_SIZE = 14;

	public static void doPop(SliceViewer viewer, ContextMenuListener listener, int color, Component comp, Point loc)
	{
		menu = new ROIContextMenu(viewer, listener, color);
		menu.show(comp, loc.x, loc.y);
	}

	private ROIContextMenu(SliceViewer viewer, ContextMenuListener listener, int color)
	{
		this.viewer = viewer;
		this.listener = listener;
		this.color = color;

		// The swatch is set to ICON_SIZE in all three size hints, so the menu layout can neither
		// stretch nor squeeze it.
		JLabel title = new JLabel(new MangoColorIcon(ROIColor.getColor(color),ICON_SIZE), JLabel.CENTER);
		title.setPreferredSize(new Dimension(ICON_SIZE, ICON_SIZE));
		title.setMaximumSize(title.getPreferredSize());
		title.setMinimumSize(title.getPreferredSize());
		// The tooltip asks the ROI manager for this color's label and passes a default label
		// derived from the color and the buffer's maximum color count.
		title.setToolTipText(viewer.getROIManager().getLabel(color,
				ROIDefaultLabels.getDefaultLabelBitPlaneOrder(color,viewer.getROIManager().getBuffer().getMaximumColors())));

			JPanel titlePanel = new JPanel();
			titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));
			// Glue on both sides of the swatch centers it across the width of the menu.
			titlePanel.add(Box.createHorizontalGlue());
			titlePanel.add(title);
			titlePanel.add(Box.createHorizontalGlue());
			add(titlePanel);

			add(new JToolBar.Separator(new Dimension(0, 8)));

			add(makeMenuItem("Analyze"));

			add(new JToolBar.Separator(new Dimension(0, 6)));

		add(makeMenuItem("Dilate"));

		add(makeMenuItem("Erode"));

		// Move is offered only when the ROI manager reports this color as a solid shape.
		if (viewer.getROIManager().isSolidShape(color))
		{
			add(makeMenuItem("Move..."));
		}

		add(makeMenuItem("Shrink Wrap"));

		add(makeMenuItem("Convex Hull"));

		add(makeMenuItem("Edit Label..."));

		add(new JToolBar.Separator(new Dimension(0, 6)));
			add(makeMenuItem("Delete"));
	}

	private JMenuItem makeMenuItem(String actionName)
	{
		JMenuItem menuItem = new JMenuItem(new ROIContextMenuActions(viewer, listener, color, actionName));
		menuItem.setFont(FONT);
		return menuItem;
	}
}
