/*
 * Shows a table of scalar overlays for either the whole surface or one added shape, and runs the
 * dialogs that add, edit, re-search and remove them. The constructor chosen decides whether data
 * and the overlay list come from the render or from the shape, and a null addedShape marks
 * whole-surface mode throughout. Adding or re-searching reads a distance from a dialog, picks a
 * search volume and calls buildOverlay, which starts a SurfaceScalarsBuilder with this panel as
 * its listener. The builder reports back through finishedBuildingSurfaceOverlay, which registers
 * the overlay, remakes the overlays, refreshes the table and clears isBuilding. setDialog must be
 * called before any refresh runs, because updateSurfaceOverlays repacks that dialog.
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.MangoSurfaceViewer;
import edu.garsalio.ric.mango.OverlayManager;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.ListeningTextField;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Control panel for surface scalar overlays in the surface viewer.
 */
public class OverlayPanel extends JPanel implements
		SurfaceScalarsBuilderListener {
	private static final long serialVersionUID = 1L;

	private SurfaceRender render;
	private SurfaceShape addedShape;
	private MangoSurfaceViewer viewer;
	private SurfaceData data;
	private JOptionPaneFocusable dialog;

	/**
	 * Holds whatever vector the render or shape returns; removal by table index and the contains
	 * checks after a build both read it.
	 */
	private Vector<SurfaceOverlay> loadedOverlays;

	private SurfaceOverlayTablePanel table;
	/**
	 * Guards against starting a second build while one is running; it is cleared in
	 * finishedBuildingSurfaceOverlay, or in addOverlay when the dialog is cancelled.
	 */
	private boolean isBuilding;

	/**
	 * Scales the average voxel size into a default search distance; voxels of 1, 1 and 2 average
	 * 4/3, which gives a distance of 4.
	 */
	public static final int DISTANCE_MULTIPLIER = 3;
	public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter(
			0);

	/**
	 * Creates an OverlayPanel locked to the input SurfaceRender render, with
	 * searches for scalar values assigned to whole-brain surface.
	 *
	 * @param aRender
	 */
	public OverlayPanel(SurfaceRender aRender) {
		// Whole-surface mode: addedShape stays null, so the other methods fall through to the
		// render-level add, remove and remake calls.
		this.render = aRender;
		viewer = render.getViewer();
		data = render.getSurfaceData();

		loadedOverlays = render.getSurfaceOverlays();

		buildGUI();
	}

	/**
	 * Creates an OverlayPanel locked to the input SurfaceRender render, with
	 * searches for scalar values assigned to the input SurfaceShape aShape.
	 *
	 * @param aRender
	 * @param aShape
	 */
	public OverlayPanel(SurfaceRender aRender, SurfaceShape aShape) {
		this.render = aRender;
		viewer = render.getViewer();
		this.addedShape = aShape;
		// Shape mode: overlays are searched against, stored in and remade for this shape only.
		data = addedShape.getSurfaceData();

		loadedOverlays = addedShape.getSurfaceOverlays();

		buildGUI();
	}

	private void buildGUI() {
		table = new SurfaceOverlayTablePanel(this);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		add(table);
	}

	/**
	 * Prompts the user to build a new overlay from a volume.
	 */
	public void addOverlay() {
		if (!isBuilding) {
			// Set before the dialog opens, so repeated calls while it is showing do nothing;
			// cancelling resets it below.
			isBuilding = true;

			FindSurfaceValuesPanel dialog = new FindSurfaceValuesPanel(render,
					null, render.getLastUsedSearchDistance());
			int response = JOptionPane.showConfirmDialog(
					OverlayPanel.this, dialog, "",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE);

			if (response == JOptionPane.OK_OPTION) {
				String distanceText = dialog.getDistanceText();
				// Unparseable text, such as "abc", keeps the last used distance instead of
				// failing.
				double distance = render.getLastUsedSearchDistance();

				// Extract a real distance value from distanceText
				try {
					distance = Double.parseDouble(distanceText);
				} catch (Exception ex) {

				}

				String volumeName = dialog.getImageText();
				Volume baseVolume = viewer.getVolume();
				ScreenVolume searchVolume = null;

				// A name matching the viewer searches its own screen volume; otherwise the first
				// overlay in the stack with that name is used, and if none matches, searchVolume
				// is passed on as null.
				if (!volumeName.equals(viewer.toString())) {
					OverlayManager om = viewer.getOverlayManager();
					int numOverlays = om.getNumInStack();
					for (int ctr = 0; ctr < numOverlays; ctr++) {
						if (volumeName.equals(om.getOverlay(ctr).getName())) {
							searchVolume = om.getOverlay(ctr);
							break;
						}
					}
				} else {
					searchVolume = viewer.getScreenVolume();
				}

				render.setLastUsedSearchDistance((float) distance);

				// New overlays start at brightness 1.25, with a step of half the average voxel
				// size.
				buildOverlay(baseVolume, searchVolume,
						(float) getStepSizeDefault(render), (float) distance,
						1.25f, null);
			} else {
				isBuilding = false;
			}
		}
	}

	public void editSurfaceOverlay(SurfaceOverlay so) {
		if (!isBuilding) {
			// Whole-surface overlays built in this session only get a brightness prompt; overlays
			// loaded from a file, and all shape overlays, get the full edit panel.
			if (!so.isLoadedFromFile() && addedShape == null) {
				InputDialogPanel dialog = null;

				if (!SurfaceRender.isUsingDirectX()) {
					dialog = new InputDialogPanel("Brightness Factor", ""
							+ so.getBrightness());
				} else {
					// Under DirectX the panel only says there are no options, and the OK branch
					// below skips it, so getResult is never read from this field-less panel.
					dialog = new InputDialogPanel();
				}

				int response = JOptionPane.showConfirmDialog(
					OverlayPanel.this, dialog, "",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE);

				if (response == JOptionPane.OK_OPTION
						&& !SurfaceRender.isUsingDirectX()) {
					double brightness = so.getBrightness();

					// Extract a real brightness value from the text
					try {
						brightness = Double.parseDouble(dialog.getResult());
					} catch (Exception ex) {

					}

					so.setBrightness((float) brightness);
					render.remakeSurfaceOverlays();
				}
			} else {
				EditSurfaceOverlayPanel dialog = new EditSurfaceOverlayPanel(
						render, so);
				int response = JOptionPane.showConfirmDialog(
					OverlayPanel.this, dialog, "",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE);

				if (response == JOptionPane.OK_OPTION) {
					dialog.updateSelectedSurfaceOverlay();

					if (addedShape != null) {
						render.remakeShapeSurfaceOverlays(addedShape);
					} else {
						render.remakeSurfaceOverlays();
					}
				}
			}
		}
	}

	public void searchSurfaceOverlay(SurfaceOverlay so) {
		if (isBuilding) {
			return;
		}

		FindSurfaceValuesPanel dialog = new FindSurfaceValuesPanel(render, so,
				so.getSearchDistance());
		int response = JOptionPane.showConfirmDialog(OverlayPanel.this,
				dialog, "", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);

		if (response == JOptionPane.OK_OPTION) {
			// Unlike addOverlay, the flag is raised only after OK, so a cancelled dialog leaves it
			// unchanged.
			isBuilding = true;

			String distanceText = dialog.getDistanceText();
			double distance = render.getLastUsedSearchDistance();

			// Extract a real distance value from distanceText
			try {
				distance = Double.parseDouble(distanceText);
			} catch (Exception ex) {

			}

			Volume baseVolume = viewer.getVolume();
			ScreenVolume searchVolume = (ScreenVolume) so.getOverlay();

			render.setLastUsedSearchDistance((float) distance);

			buildOverlay(baseVolume, searchVolume,
					(float) getStepSizeDefault(render), (float) distance,
					so.getBrightness(), so);
		}
	}

	public void searchAllSurfaceOverlays() {
		// Requires the render to hold at least one overlay, since the initial distance is read
		// from the first one; isBuilding is neither checked nor set here.
		FindSurfaceValuesPanel dialog = new FindSurfaceValuesPanel(render,
				null, true,
				render.getSurfaceOverlays().get(0)
						.getSearchDistance());
		int response = JOptionPane.showConfirmDialog(OverlayPanel.this,
				dialog, "", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);

		if (response == JOptionPane.OK_OPTION) {
			String distanceText = dialog.getDistanceText();
			double distance = render.getLastUsedSearchDistance();

			// Extract a real distance value from distanceText
			try {
				distance = Double.parseDouble(distanceText);
			} catch (Exception ex) {

			}

			render.setLastUsedSearchDistance((float) distance);

			render.searchAllSurfaceOverlays((float) distance);
		}
	}

	/**
	 * Removes the surface overlay at the given index.
	 *
	 * @param index
	 */
	public void removeSurfaceOverlay(int index) {
		SurfaceOverlay selectedOverlay = loadedOverlays.get(index);

		// In shape mode the shape drops the overlay and is remade explicitly; in whole-surface
		// mode the render's remove handles it.
		if (addedShape != null) {
			addedShape.removeSurfaceOverlay(selectedOverlay);
			render.remakeShapeSurfaceOverlays(addedShape);
		} else {
			render.removeSurfaceOverlay(selectedOverlay);
		}

		updateSurfaceOverlays();
		table.updateTable();
	}

	protected void buildOverlay(Volume baseVolume, ScreenVolume searchVolume,
			float stepSize, float distance, float brightness, SurfaceOverlay so) {
		SurfaceScalarsBuilder scb = null;

		if (so != null) {
			// A re-searched overlay keeps its new distance, so the next search dialog opens with
			// it.
			so.setSearchDistance(distance);
		}

		if (addedShape != null) {
			// Shape mode samples through the shape's current placement transform, so values line
			// up with where the shape sits; whole-surface mode uses the render's user transform.
			Transform3D transform = new Transform3D();
			addedShape.getTransformGroup().getTransform(transform);

			scb = new SurfaceScalarsBuilder(render, data, baseVolume,
					searchVolume, so, transform);
		} else {
			scb = new SurfaceScalarsBuilder(render, data, baseVolume,
					searchVolume, so, render.getUserTransform());
		}

		// Passing this registers the panel as the listener whose finishedBuildingSurfaceOverlay is
		// called when scalars are ready.
		scb.buildScalars(this, distance, stepSize, brightness);
	}

	public static double getStepSizeDefault(SurfaceRender aRender) {
		VoxelDimensions vd = aRender.getViewer().getVoxelDimensions();
		double xSize = vd.getXSize();
		double ySize = vd.getYSize();
		double zSize = vd.getZSize();
		double averageSize = (xSize + ySize + zSize) / 3;
		// For example, 1 mm isotropic voxels give a step of 0.5.
		return averageSize / 2;
	}

	public static double getDistanceDefault(SurfaceRender aRender) {
		VoxelDimensions vd = aRender.getViewer().getVoxelDimensions();
		double xSize = vd.getXSize();
		double ySize = vd.getYSize();
		double zSize = vd.getZSize();
		double averageSize = (xSize + ySize + zSize) / 3;
		return averageSize * OverlayPanel.DISTANCE_MULTIPLIER;
	}

	public Vector<SurfaceOverlay> getSurfaceOverlays() {
		return loadedOverlays;
	}

	public void finishedBuildingSurfaceOverlay(SurfaceOverlay soNew) {
		if (addedShape != null) {
			// A rebuilt overlay is already in the list, so only new ones are added; in shape mode
			// a new overlay has its source volume cleared before the shape takes it.
			if (!loadedOverlays.contains(soNew)) {
				soNew.setOverlay(null);
				addedShape.addSurfaceOverlay(soNew);
			}

			render.remakeShapeSurfaceOverlays(addedShape);
		} else {
			if (!loadedOverlays.contains(soNew)) {
				render.addSurfaceOverlay(soNew);
			}

			render.remakeSurfaceOverlays();
		}

		updateSurfaceOverlays();
		// Cleared last, after the overlays are remade, so a new build cannot start before the
		// previous result is registered.
		isBuilding = false;
	}

	public void updateSurfaceOverlays() {
		// Defers the table refresh and dialog repack to the Swing event thread; dialog must
		// already be set by then.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				table.updateTable();
				dialog.repack();
			}
		});
	}

	public void setDialog(JOptionPaneFocusable aDialog) {
		this.dialog = aDialog;
	}

	class InputDialogPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private JTextField result;
		private JLabel label;

		public InputDialogPanel() {
			this(null, null, 0);
		}

		public InputDialogPanel(String labelText, String resultText) {
			this(labelText, resultText, 4);
		}

		public InputDialogPanel(String labelText, String resultText, int size) {
			// A size of 0 builds a label-only panel with no text field; any other size gives a
			// 4-column field, because the size value is not used after this test.
			if (size == 0) {
				JLabel label = new JLabel("No available options.");

				setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
				add(Box.createHorizontalGlue());
				add(label);
				add(Box.createHorizontalGlue());
			} else {
				result = new ListeningTextField(resultText, 4);
				result.setMaximumSize(result.getPreferredSize());
				result.setMinimumSize(result.getPreferredSize());

				label = new JLabel(labelText + " ");

				setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
				add(Box.createHorizontalGlue());
				add(label);
				add(Box.createHorizontalStrut(2));
				add(result);
				add(Box.createHorizontalGlue());
			}
		}

		public String getResult() {
			return result.getText();
		}
	}
}
