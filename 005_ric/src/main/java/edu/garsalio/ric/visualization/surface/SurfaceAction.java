/*
 * Turns menu and button command strings from a 3D surface window into operations on one
 * SurfaceRenderer and its viewer. The public string constants are the command vocabulary, and
 * actionPerformed(String) checks them in a fixed order with equals or startsWith, so the first
 * branch that matches wins. Per-item commands put a shape hash, marker number, marker-line number
 * or export format name after the prefix, and the branch parses it back out. Appearance branches
 * open modal JOptionPaneFocusable dialogs and apply the result only on OK. Export runs on a
 * separate thread, and file choosing is delegated to platform-specific chooser helpers.
 */
package edu.garsalio.ric.visualization.surface;

import edu.garsalio.ric.mango.PlatformSpecific;
import edu.garsalio.ric.mango.PlatformSpecificSafe;
import edu.garsalio.ric.mango.PluginManager;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.utilities.BrowserLauncher;
import edu.garsalio.ric.utilities.FileChooserOpen;
import edu.garsalio.ric.utilities.FileChooserSave;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.visualization.surface.appearance.BackgroundPanel;
import edu.garsalio.ric.visualization.surface.appearance.Lighting;
import edu.garsalio.ric.visualization.surface.appearance.LightingPanel;
import edu.garsalio.ric.visualization.surface.appearance.Material;
import edu.garsalio.ric.visualization.surface.appearance.MaterialPanel;
import edu.garsalio.ric.visualization.surface.appearance.TransformPanel;
import edu.garsalio.ric.visualization.surface.building.BuildSurfacePanel;
import edu.garsalio.ric.visualization.surface.building.SurfaceFactory;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormatException;
import edu.garsalio.ric.visualization.surface.io.SurfaceReader;
import edu.garsalio.ric.visualization.surface.io.formats.mango.MangoFormat;
import edu.garsalio.ric.visualization.surface.primitives.CompositeSurface;
import edu.garsalio.ric.visualization.surface.primitives.Marker;
import edu.garsalio.ric.visualization.surface.primitives.MarkerLine;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.vecmath.Point3d;

/**
 * Swing action whose name comes from one of the constants below and whose actions read and write
 * state on the shared renderer. The same instance can handle any command, because dispatch uses
 * the event's command string rather than the action name.
 */
public class SurfaceAction extends AbstractAction {
	/**
	 * Every branch goes through this renderer to reach preferences, shapes, markers, the frame and
	 * the slice viewer, so it must be non-null before any command is handled.
	 */
	private final SurfaceRenderer renderer;
	
	// names of actions
	public static final String FILE_INFO = "Surface Info";
	public static final String FILE_SAVE_AS = "Save As...";
	/**
	 * Used only as a prefix; the rest of the command must be the exact plugin name of a loaded
	 * SurfaceFormat, which exportFile compares with equals.
	 */
	public static final String FILE_EXPORT_AS = "Export As";
	
	/**
	 * Position commands are matched with equals and each maps to one SurfacePosition rotation
	 * constant passed to goToPosition.
	 */
	public static final String SURFACE_POSITION_DEFAULT = "Default";
	public static final String SURFACE_POSITION_SUPERIOR = "View Superior";
	public static final String SURFACE_POSITION_INFERIOR = "View Inferior";
	public static final String SURFACE_POSITION_ANTERIOR = "View Anterior";
	public static final String SURFACE_POSITION_POSTERIOR = "View Posterior";
	public static final String SURFACE_POSITION_LEFT = "View Left";
	public static final String SURFACE_POSITION_RIGHT = "View Right";
	public static final String SURFACE_POSITION_SAVE = "Save";
	public static final String SURFACE_POSITION_GOTO = "Go To Saved";
	
	public static final String SURFACE_MEASURE_AREA = "Surface Area";
	public static final String SURFACE_MEASURE_VOLUME = "Volume";
	
	public static final String SURFACE_APPEARANCE_BACKGROUND = "Background...";
	public static final String SURFACE_APPEARANCE_LIGHTING = "Lighting...";
	public static final String SURFACE_APPEARANCE_MATERIAL = "Material...";
	/**
	 * The equals branch for this command comes before the startsWith(SHAPES_TRANSFORM) branch,
	 * because "Transform..." also starts with "Transform" and would otherwise be read as a shape
	 * command with hash "...".
	 */
	public static final String SURFACE_APPEARANCE_TRANSFORM = "Transform...";
	
	/**
	 * Each of these labels toggles its plane between 0 (off) and one side, -1 or +1, in
	 * SurfacePreferences.
	 */
	public static final String SURFACE_AXIAL_CUT_PLANE_SUP = "Superior";
	public static final String SURFACE_AXIAL_CUT_PLANE_INF = "Inferior";
	public static final String SURFACE_CORONAL_CUT_PLANE_ANT= "Anterior";
	public static final String SURFACE_CORONAL_CUT_PLANE_POS = "Posterior";
	public static final String SURFACE_SAGITTAL_CUT_PLANE_LEFT = "Left";
	public static final String SURFACE_SAGITTAL_CUT_PLANE_RIGHT = "Right";
	public static final String SURFACE_OBLIQUE_CUT_PLANE = "Oblique Cut Plane";
	public static final String SURFACE_ALL_CUT_PLANES = "All Cut Planes";
	public static final String SURFACE_ANIMATE =  "Animate";
	
	public static final String VIEW_ORIENTATION = "Orientation";
	public static final String VIEW_POSITION = "Position";
	public static final String VIEW_CROSSHAIRS = "Crosshairs";
	public static final String VIEW_ALL_SLICE_PLANES = "All Slice Planes";
	public static final String VIEW_MAIN_SLICE_PLANE = "Main Slice Plane";
	public static final String VIEW_SHAPES = "Shapes";
	public static final String VIEW_SURFACE = "Surface";
	public static final String VIEW_SLICES = "Slices";
	
	public static final String WINDOW_MAXIMIZE = "Maximize";
	public static final String WINDOW_MINIMIZE = "Minimize";
	public static final String WINDOW_ZOOM_IN = "Zoom In";
	public static final String WINDOW_ZOOM_OUT = "Zoom Out";
	public static final String WINDOW_STICKY = "Stick to Slice Viewer";

	public static final String SHAPES_LOAD = "Load from File...";
	public static final String SHAPES_OVERLAY = "Add Overlay...";
	public static final String SHAPES_ROI = "Add ROI...";
	public static final String SHAPES_LOGICAL = "Add Logical...";
	public static final String SHAPES_HIDE = "Hide Shape";
	public static final String SHAPES_REMOVE = "Remove Shape";
	public static final String SHAPES_MATERIAL = "Material Shape";
	/**
	 * Prefix of SURFACE_APPEARANCE_TRANSFORM; the dispatcher tests that command with equals first,
	 * so only shape-specific commands reach the startsWith branch that toggles a shape transform.
	 */
	public static final String SHAPES_TRANSFORM = "Transform";
	public static final String SHAPES_HIDE_ALL = "Hide All";
	public static final String SHAPES_REMOVE_ALL = "Remove All";
	
	public static final String SHAPES_MEASURE_ALL = "Measure All";
	public static final String SHAPES_MEASURE_AREA = "Measure Area Shape";
	public static final String SHAPES_MEASURE_VOLUME = "Measure Volume Shape";
	
	/**
	 * Marker commands carry the marker number after the prefix. The parser skips to just after the
	 * first space and then reads up to the next space, so the number must be followed by a space.
	 */
	public static final String SHAPES_MARKER_GOTO = "Marker Goto";
	public static final String SHAPES_MARKER_HIDE = "Marker Hide";
	public static final String SHAPES_MARKER_REMOVE = "Marker Remove";
	/**
	 * A prefix of SHAPES_MARKER_LINE_TO_CURRENT, so the dispatcher tests the longer constant
	 * first; swapping those branches would send "Line To Current" commands to the two-marker
	 * parser, which needs a "|".
	 */
	public static final String SHAPES_MARKER_LINE_TO = "Marker Line To";
	public static final String SHAPES_MARKER_LINE_TO_CURRENT = "Marker Line To Current";
	public static final String SHAPES_MARKER_SURFACE_TO = "Marker Surface To";

	public static final String SHAPES_MARKERLINE_GOTO_NEXT = "MarkerLine Goto Next";
	public static final String SHAPES_MARKERLINE_HIDE = "MarkerLine Hide";
	public static final String SHAPES_MARKERLINE_REMOVE = "MarkerLine Remove";
	/**
	 * A prefix of SHAPES_MARKERLINE_LINE_TO_CURRENT; the dispatcher checks the longer name first
	 * for the same reason as the marker commands.
	 */
	public static final String SHAPES_MARKERLINE_LINE_TO = "MarkerLine Line To";
	public static final String SHAPES_MARKERLINE_LINE_TO_CURRENT = "MarkerLine Line To Current";
	public static final String SHAPES_MARKERLINE_MEASURE = "MarkerLine Measure";

	public static final String PLUGINS_GET_MORE = "Get More Plugins...";
	public static final String PLUGINS_DO = "Plugin|";
	
	/**
	 * Gathers most of the command constants into one array for callers that enumerate them.
	 * FILE_SAVE_AS, FILE_EXPORT_AS, SURFACE_APPEARANCE_TRANSFORM, PLUGINS_GET_MORE and PLUGINS_DO
	 * do not appear in it.
	 */
	public static final String[] ALL_ACTION_NAMES = {FILE_INFO, SURFACE_POSITION_DEFAULT,
		SURFACE_POSITION_SUPERIOR, SURFACE_POSITION_INFERIOR, SURFACE_POSITION_ANTERIOR,
		SURFACE_POSITION_POSTERIOR, SURFACE_POSITION_LEFT, SURFACE_POSITION_RIGHT,
		SURFACE_POSITION_SAVE, SURFACE_POSITION_GOTO,
		SURFACE_MEASURE_AREA, SURFACE_MEASURE_VOLUME,
		SURFACE_APPEARANCE_BACKGROUND, SURFACE_APPEARANCE_LIGHTING, SURFACE_APPEARANCE_MATERIAL,
		SURFACE_AXIAL_CUT_PLANE_SUP, SURFACE_AXIAL_CUT_PLANE_INF, SURFACE_CORONAL_CUT_PLANE_ANT, 
		SURFACE_CORONAL_CUT_PLANE_POS, SURFACE_SAGITTAL_CUT_PLANE_LEFT, SURFACE_SAGITTAL_CUT_PLANE_RIGHT, 
		SURFACE_OBLIQUE_CUT_PLANE, SURFACE_ALL_CUT_PLANES, SURFACE_ANIMATE,
		VIEW_ORIENTATION, VIEW_POSITION, VIEW_CROSSHAIRS, VIEW_ALL_SLICE_PLANES, VIEW_MAIN_SLICE_PLANE,
		VIEW_SHAPES, VIEW_SURFACE, VIEW_SLICES, WINDOW_MAXIMIZE, WINDOW_MINIMIZE, WINDOW_ZOOM_IN, WINDOW_ZOOM_OUT, WINDOW_STICKY,
		SHAPES_OVERLAY, SHAPES_ROI, SHAPES_LOGICAL, SHAPES_HIDE, SHAPES_REMOVE, SHAPES_MATERIAL, SHAPES_TRANSFORM, SHAPES_HIDE_ALL,
		SHAPES_REMOVE_ALL,SHAPES_MEASURE_ALL, SHAPES_MEASURE_AREA, SHAPES_MEASURE_VOLUME,
		SHAPES_MARKER_GOTO, SHAPES_MARKER_HIDE, SHAPES_MARKER_REMOVE, SHAPES_MARKER_LINE_TO, SHAPES_MARKER_LINE_TO_CURRENT, SHAPES_MARKER_SURFACE_TO,
		SHAPES_MARKERLINE_GOTO_NEXT, SHAPES_MARKERLINE_HIDE, SHAPES_MARKERLINE_REMOVE, SHAPES_MARKERLINE_LINE_TO, SHAPES_MARKERLINE_LINE_TO_CURRENT,
		SHAPES_MARKERLINE_MEASURE, SHAPES_LOAD};
	
	/**
	 * private serial UID 
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The name s becomes the AbstractAction name, and the renderer is kept for all later commands.
	 */
	public SurfaceAction(String s, SurfaceRenderer renderer) {
		super(s);
		this.renderer = renderer;
	}
	
	/**
	 * Delegates to the String overload, so the same commands can also be run directly by name
	 * without building an ActionEvent.
	 */
	public void actionPerformed(ActionEvent ae) {
		String actionCommand = ae.getActionCommand();
		actionPerformed(actionCommand);
	}
	
	/**
	 * Dispatches on the command text through one if/else chain, and only the first matching branch
	 * runs. Fixed commands use equals, while commands with a suffix use startsWith, and for those
	 * the order of the tests matters wherever one constant is a prefix of another. A command that
	 * matches no branch does nothing.
	 */
	public void actionPerformed(String actionCommand) {
		if (actionCommand.equals(SURFACE_POSITION_DEFAULT)) {
			renderer.goToPosition(SurfacePosition.DEFAULT_ROTATION);
		} else if (actionCommand.equals(SURFACE_POSITION_SUPERIOR)) {
			renderer.goToPosition(SurfacePosition.SUPERIOR_ROTATION);
		} else if (actionCommand.equals(SURFACE_POSITION_INFERIOR)) {
			renderer.goToPosition(SurfacePosition.INFERIOR_ROTATION);
		} else if (actionCommand.equals(SURFACE_POSITION_ANTERIOR)) {
			renderer.goToPosition(SurfacePosition.ANTERIOR_ROTATION);
		} else if (actionCommand.equals(SURFACE_POSITION_POSTERIOR)) {
			renderer.goToPosition(SurfacePosition.POSTERIOR_ROTATION);
		} else if (actionCommand.equals(SURFACE_POSITION_LEFT)) {
			renderer.goToPosition(SurfacePosition.LEFT_ROTATION);
		} else if (actionCommand.equals(SURFACE_POSITION_RIGHT)) {
			renderer.goToPosition(SurfacePosition.RIGHT_ROTATION);
		} else if (actionCommand.equals(SURFACE_POSITION_SAVE)) {
			renderer.savePosition();
		} else if (actionCommand.equals(SURFACE_POSITION_GOTO)) {
			renderer.goToSavedPosition();
		} else if (actionCommand.equals(VIEW_CROSSHAIRS)) {
			// Toggles the crosshair flag and redraws through the renderer only, unlike the
			// cut-plane branches, which also refresh the viewer textures.
			SurfacePreferences viewPrefs = renderer.getPreferences();
			viewPrefs.setShowCrosshairs(!viewPrefs.isShowCrosshairs());
			renderer.updateSurface();
		} else if (actionCommand.equals(VIEW_ALL_SLICE_PLANES)) {
			SurfacePreferences viewPrefs = renderer.getPreferences();
			// showActivePlanes acts as a three-state mode (0 none, 1 main plane, 2 all planes).
			// From 2 this command returns to 0, and from 0 or 1 it selects 2.
			if (viewPrefs.getShowActivePlanes() == 2) {
				viewPrefs.setShowActivePlanes(0);
			} else {
				viewPrefs.setShowActivePlanes(2);
			}
			renderer.updateSurface();
		} else if (actionCommand.equals(VIEW_MAIN_SLICE_PLANE)) {
			SurfacePreferences viewPrefs = renderer.getPreferences();
			// Mirrors the branch above for mode 1; from mode 2 it switches to 1 rather than
			// turning the planes off.
			if (viewPrefs.getShowActivePlanes() == 1) {
				viewPrefs.setShowActivePlanes(0);
			} else {
				viewPrefs.setShowActivePlanes(1);
			}
			renderer.updateSurface();
		} else if (actionCommand.equals(SURFACE_AXIAL_CUT_PLANE_SUP)) {
			SurfacePreferences viewPrefs = renderer.getPreferences();
			// Superior uses side -1 and Inferior uses side +1. A plane set to the other side moves
			// to -1 instead of switching off, so pressing Superior twice from +1 gives -1 and then
			// 0.
			if (viewPrefs.getAxialCutPlane() == -1) {
				viewPrefs.setAxialCutPlane(0);
			} else {
				viewPrefs.setAxialCutPlane(-1);
			}
			// After a cut plane changes, the picked octant from the preferences is applied again
			// so the renderer clips with the new plane set before the textures and the surface are
			// refreshed.
			renderer.pickOctant(viewPrefs.getPickedOctant());
			
			// update the overlay/roi textures
			renderer.getViewer().updateSurfaceTextures(true);
			
			// redraw
			renderer.getViewer().updateSurface();
		} else if (actionCommand.equals(SURFACE_AXIAL_CUT_PLANE_INF)) {
			SurfacePreferences viewPrefs = renderer.getPreferences();
			// Inferior toggle: +1 goes to 0, and any other value, including -1, becomes +1.
			if (viewPrefs.getAxialCutPlane() == 1) {
				viewPrefs.setAxialCutPlane(0);
			} else {
				viewPrefs.setAxialCutPlane(1);
			}
			renderer.pickOctant(viewPrefs.getPickedOctant());
			
			// update the overlay/roi textures
			renderer.getViewer().updateSurfaceTextures(true);
			
			// redraw
			renderer.getViewer().updateSurface();
		} else if (actionCommand.equals(SURFACE_CORONAL_CUT_PLANE_ANT)) {
			SurfacePreferences viewPrefs = renderer.getPreferences();
			// Coronal planes follow the same -1/0/+1 toggle, with Anterior on side -1 and
			// Posterior on side +1.
			if (viewPrefs.getCoronalCutPlane() == -1) {
				viewPrefs.setCoronalCutPlane(0);
			} else {
				viewPrefs.setCoronalCutPlane(-1);
			}
			renderer.pickOctant(viewPrefs.getPickedOctant());
			
			// update the overlay/roi textures
			renderer.getViewer().updateSurfaceTextures(true);
			
			// redraw
			renderer.getViewer().updateSurface();
		} else if (actionCommand.equals(SURFACE_CORONAL_CUT_PLANE_POS)) {
			SurfacePreferences viewPrefs = renderer.getPreferences();
			if (viewPrefs.getCoronalCutPlane() == 1) {
				viewPrefs.setCoronalCutPlane(0);
			} else {
				viewPrefs.setCoronalCutPlane(1);
			}
			renderer.pickOctant(viewPrefs.getPickedOctant());
			
			// update the overlay/roi textures
			renderer.getViewer().updateSurfaceTextures(true);
			
			// redraw
			renderer.getViewer().updateSurface();
		} else if (actionCommand.equals(SURFACE_SAGITTAL_CUT_PLANE_LEFT)) {
			SurfacePreferences viewPrefs = renderer.getPreferences();
			// Sagittal planes follow the same toggle, with Left on side -1 and Right on side +1.
			if (viewPrefs.getSagittalCutPlane() == -1) {
				viewPrefs.setSagittalCutPlane(0);
			} else {
				viewPrefs.setSagittalCutPlane(-1);
			}
			renderer.pickOctant(viewPrefs.getPickedOctant());
			
			// update the overlay/roi textures
			renderer.getViewer().updateSurfaceTextures(true);
			
			// redraw
			renderer.getViewer().updateSurface();
		} else if (actionCommand.equals(SURFACE_SAGITTAL_CUT_PLANE_RIGHT)) {
			SurfacePreferences viewPrefs = renderer.getPreferences();
			if (viewPrefs.getSagittalCutPlane() == 1) {
				viewPrefs.setSagittalCutPlane(0);
			} else {
				viewPrefs.setSagittalCutPlane(1);
			}
			renderer.pickOctant(viewPrefs.getPickedOctant());
			
			// update the overlay/roi textures
			renderer.getViewer().updateSurfaceTextures(true);
			
			// redraw
			renderer.getViewer().updateSurface();
		} else if (actionCommand.equals(SURFACE_OBLIQUE_CUT_PLANE)) {
			// Passes the inverse of the current oblique-plane flag, so the same command opens or
			// closes the oblique cut plane.
			renderer.showObliquePlaneDialog(!renderer.getPreferences().isUsingObliqueCutPlane());
		} else if (actionCommand.equals(SURFACE_ALL_CUT_PLANES)) {
			SurfacePreferences viewPrefs = renderer.getPreferences();
			// Turns all three planes off only when every one is already on. Otherwise only the
			// planes that are off get a side, and planes that are on keep theirs.
			if (viewPrefs.isUsingAxialCutPlane() && viewPrefs.isUsingCoronalCutPlane() &&
				viewPrefs.isUsingSagittalCutPlane()) {
				viewPrefs.setAxialCutPlane(0);
				viewPrefs.setCoronalCutPlane(0);
				viewPrefs.setSagittalCutPlane(0);
				
				// Turning every orthogonal plane off also closes the oblique plane dialog, so none
				// of the four cut planes stays on.
				renderer.showObliquePlaneDialog(false);
			} else {
				// get lastpickedoctant, result will be in range of 0 - 7
				int pickedOctant = renderer.getPosition().getLastPickedOctant();
				// Bit 4 of the last picked octant picks the axial side, bit 2 the coronal side and
				// bit 1 the sagittal side. For example, octant 5 (binary 101) gives axial +1,
				// coronal -1 and sagittal +1.
				if (!viewPrefs.isUsingAxialCutPlane()) {
					if ((pickedOctant & 4) != 0) {
						viewPrefs.setAxialCutPlane(1);
					} else {
						viewPrefs.setAxialCutPlane(-1);
					}
				}
				if (!viewPrefs.isUsingCoronalCutPlane()) {
					if ((pickedOctant & 2) != 0) {
						viewPrefs.setCoronalCutPlane(1);
					} else {
						viewPrefs.setCoronalCutPlane(-1);
					}
				}
				if (!viewPrefs.isUsingSagittalCutPlane()) {
					if ((pickedOctant & 1) != 0) {
						viewPrefs.setSagittalCutPlane(1);
					} else {
						viewPrefs.setSagittalCutPlane(-1);
					}
				}
			}
			// This refresh runs after both branches, so turning all planes on and turning them off
			// re-clip and redraw in the same way.
			renderer.pickOctant(viewPrefs.getPickedOctant());
			
			// update the overlay/roi textures
			renderer.getViewer().updateSurfaceTextures(true);
			
			// redraw
			renderer.getViewer().updateSurface();
		} else if (actionCommand.equals(SURFACE_APPEARANCE_BACKGROUND)) {
			showBackgroundDialog();
		} else if (actionCommand.equals(SURFACE_APPEARANCE_LIGHTING)) {
			showLightingDialog();
		} else if (actionCommand.equals(SURFACE_APPEARANCE_MATERIAL)) {
			// The base surface gets the same material dialog used for added shapes, and that
			// dialog also exposes the threshold because this surface is the base.
			showMaterialDialog(renderer.getBaseSurface());
		} else if (actionCommand.equals(SURFACE_APPEARANCE_TRANSFORM)) {
			showTransformDialog(renderer.getBaseSurface());
		} else if (actionCommand.equals(WINDOW_MAXIMIZE)) {
			// The window commands act on the SurfaceFrame owned by the renderer.
			renderer.getFrame().maximize();
		} else if (actionCommand.equals(WINDOW_MINIMIZE)) {
			renderer.getFrame().setState(Frame.ICONIFIED);
		} else if (actionCommand.equals(WINDOW_ZOOM_IN)) {
			renderer.getFrame().incrementSize();
		} else if (actionCommand.equals(WINDOW_ZOOM_OUT)) {
			renderer.getFrame().decrementSize();
		} else if (actionCommand.equals(WINDOW_STICKY)) {
			// The renderer is registered with the slice viewer frame on every press, before the
			// flag flips. doSticky is called only when the frame has just become sticky.
			renderer.getViewer().getViewerFrame().addStickyWindow(renderer);
			SurfaceFrame frame = renderer.getFrame();
			frame.setSticky(!frame.isSticky());
			if (frame.isSticky()) {
				renderer.getViewer().doSticky();
			}
		} else if (actionCommand.equals(VIEW_ORIENTATION)) {
			renderer.getPreferences().setShowOrientation(!renderer.getPreferences().isShowOrientation());
			renderer.updateSurface();
		} else if (actionCommand.equals(VIEW_POSITION)) {
			// The show-position preference is toggled, and the frame's info panel is told the new
			// state directly instead of the surface being redrawn.
			renderer.getPreferences().setShowPosition(!renderer.getPreferences().isShowPosition());
			renderer.getFrame().updateInfoPanel(renderer.getPreferences().isShowPosition());
		} else if (actionCommand.equals(VIEW_SURFACE)) {
			// Hides or shows the base surface itself, while VIEW_SHAPES toggles the added shapes.
			renderer.getBaseSurface().setHidden(!renderer.getBaseSurface().isHidden());
			renderer.updateSurface();
		} else if (actionCommand.equals(VIEW_SLICES)) {
			renderer.getPreferences().setShowSlices(!renderer.getPreferences().isShowSlices());
			renderer.updateSurface();
		} else if (actionCommand.equals(SHAPES_LOAD)) {
			loadShapeFromFile();
		} else if (actionCommand.equals(SHAPES_OVERLAY)) {
			// The overlay, logical and ROI branches share one pattern: configure a
			// BuildSurfacePanel, give it its option pane, show it modally, and build with
			// SurfaceFactory only when OK is chosen.
			BuildSurfacePanel dialog = new BuildSurfacePanel(renderer.getViewer());
			dialog.createOverlayPanel();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(renderer.getFrame(), dialog, "Add Overlay", JOptionPane.DEFAULT_OPTION);
			dialog.setDialog(jopf);
			int selection = jopf.show();
			if (selection == JOptionPane.OK_OPTION) {
				// The overlay is looked up by the index chosen in the dialog, and the factory uses
				// the dialog's build parameters together with the viewer volume.
				ScreenVolume overlay = renderer.getViewer().getOverlayManager().getOverlay(dialog.getOverlayIndex());
				SurfaceFactory factory = new SurfaceFactory(dialog.getBuildParameters(), renderer.getViewer().getVolume()); 
				factory.createOverlaySurface(renderer, overlay, dialog.getShapeName(), dialog.getSolidColor());
			}
		} else if (actionCommand.equals(SHAPES_LOGICAL)) {
			BuildSurfacePanel dialog = new BuildSurfacePanel(renderer.getViewer());
			dialog.createLogicalPanel();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(renderer.getFrame(), dialog, "Add Logical", JOptionPane.DEFAULT_OPTION);
			dialog.setDialog(jopf);
			int selection = jopf.show();
			if (selection == JOptionPane.OK_OPTION) {
				SurfaceFactory factory = new SurfaceFactory(dialog.getBuildParameters(), renderer.getViewer().getVolume());
				// Unlike the overlay branch, the logical surface gets the overlay index itself
				// rather than a resolved ScreenVolume.
				factory.createLogicalSurface(renderer, dialog.getOverlayIndex(), dialog.getShapeName(), dialog.getSolidColor());
			}
		} else if (actionCommand.equals(SHAPES_ROI)) {
			BuildSurfacePanel dialog = new BuildSurfacePanel(renderer.getViewer());
			dialog.createROIPanel();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(renderer.getFrame(), dialog, "Add ROI", JOptionPane.DEFAULT_OPTION);	
			dialog.setDialog(jopf);
			int selection = jopf.show();
			if (selection == JOptionPane.OK_OPTION) {
				SurfaceFactory factory = new SurfaceFactory(dialog.getBuildParameters(), renderer.getViewer().getVolume());
				// The ROI surface is built from the viewer's ROI manager and the ROI number chosen
				// in the dialog.
				factory.createROISurface(renderer, renderer.getViewer().getROIManager(), dialog.getROINum(), dialog.getShapeName(), dialog.getSolidColor());
			}
		} else if (actionCommand.startsWith(SHAPES_HIDE)) {
			// Everything after the prefix is used as the shape hash. A hash with no matching shape
			// makes getShape return null, and the command is then ignored.
			String hash = actionCommand.substring(SHAPES_HIDE.length());
			CompositeSurface shape = renderer.getShape(hash);
			if (shape != null) {
				shape.setHidden(!shape.isHidden());
				renderer.updateSurface();
			}
		} else if (actionCommand.startsWith(SHAPES_REMOVE)) {
			String hash = actionCommand.substring(SHAPES_REMOVE.length());
			CompositeSurface shape = renderer.getShape(hash);
			// The shape is looked up only to confirm that the hash exists; removal itself is by
			// hash.
			if (shape != null) {
				renderer.removeShape(hash);
			}
		} else if (actionCommand.startsWith(SHAPES_MATERIAL)) {
			String hash = actionCommand.substring(SHAPES_MATERIAL.length());
			CompositeSurface shape = renderer.getShape(hash);
			if (shape != null) {
				showMaterialDialog(shape);
			}
		} else if (actionCommand.startsWith(SHAPES_MEASURE_AREA)) {
			String hash = actionCommand.substring(SHAPES_MEASURE_AREA.length());
			CompositeSurface shape = renderer.getShape(hash);
			if (shape != null) {
				renderer.measureSurfaceArea(shape);
			}
		} else if (actionCommand.startsWith(SHAPES_MEASURE_VOLUME)) {
			String hash = actionCommand.substring(SHAPES_MEASURE_VOLUME.length());
			CompositeSurface shape = renderer.getShape(hash);
			if (shape != null) {
				renderer.measureSurfaceVolume(shape);
			}
		} else if (actionCommand.startsWith(SHAPES_TRANSFORM)) {
			String hash = actionCommand.substring(SHAPES_TRANSFORM.length());
			CompositeSurface shape = renderer.getShape(hash);
			if (shape != null) {
				// Toggles whether the shape's transform is applied. The redraw below runs even
				// when the hash matched no shape.
				shape.setUseTransform(!shape.isUseTransform());
			}
			renderer.updateSurface();
		} else if (actionCommand.startsWith(SHAPES_HIDE_ALL)) {
			// Read once before the loops so that every shape, marker and marker line ends in the
			// same state. If anything was visible, all are hidden; otherwise all are shown.
			boolean hasVisibleShapes = renderer.hasVisibleShapes();
			Vector<CompositeSurface> shapes = renderer.getShapes();
			Iterator<CompositeSurface> it = shapes.iterator();
			while (it.hasNext()) {
				CompositeSurface surface = it.next();
				// The base surface is skipped so that hiding all shapes never hides the main
				// surface.
				if (!surface.isBaseSurface()) {
					surface.setHidden(hasVisibleShapes);
				}
			}
			
			Iterator<Marker> itMarker = renderer.getMarkers().iterator();
			while (itMarker.hasNext()) {
				Marker marker = itMarker.next();
				// Markers and marker lines use visibility, which is the inverse of the hidden
				// flag, so they get the negated value.
				marker.setVisible(!hasVisibleShapes);
			}
			
			Iterator<MarkerLine> itMarkerLines = renderer.getMarkerLines().iterator();
			while (itMarkerLines.hasNext()) {
				MarkerLine marker = itMarkerLines.next();
				marker.setVisible(!hasVisibleShapes);

			}
			
			renderer.updateSurface();
		} else if (actionCommand.startsWith(SHAPES_REMOVE_ALL)) {
			// confirm before removal
			int value = JOptionPane.showConfirmDialog(renderer.getFrame(), "Remove all shapes?", "", JOptionPane.YES_NO_OPTION);
			if (value == JOptionPane.YES_OPTION) {
				// Shapes, markers and marker lines are cleared together, and only after the user
				// answers Yes.
				renderer.setRemoveAllShapes();
				renderer.removeAllMarkers();
				renderer.removeAllMarkerLines();
				renderer.updateSurface();
			}
		} else if (actionCommand.startsWith(SURFACE_MEASURE_AREA)) {
			// These measurement commands work on the base surface only; SHAPES_MEASURE_ALL covers
			// the added shapes.
			renderer.measureSurfaceArea(renderer.getBaseSurface());
		} else if (actionCommand.startsWith(SURFACE_MEASURE_VOLUME)) {
			renderer.measureSurfaceVolume(renderer.getBaseSurface());
		} else if (actionCommand.startsWith(SURFACE_ANIMATE)) {
			// One command toggles the animation according to whether the renderer is animating
			// now.
			if (renderer.isAnimating()) {
				renderer.stopAnimation();
			} else {
				renderer.startAnimation();
			}
		} else if (actionCommand.startsWith(VIEW_SHAPES)) {
			renderer.getPreferences().setShowShapes(!renderer.getPreferences().isShowShapes());
			renderer.updateSurface();
		} else if (actionCommand.startsWith(SHAPES_MARKER_GOTO)) {
			String markerStr = actionCommand.substring(SHAPES_MARKER_GOTO.length());
			// For a suffix such as " 3 x", the first substring leaves "3 x" and the second leaves
			// "3". A suffix with no space after the number makes substring(0, -1) throw.
			markerStr = markerStr.substring(markerStr.indexOf(" ")+1);
			markerStr = markerStr.substring(0, markerStr.indexOf(" "));
			int number = Integer.parseInt(markerStr);
			Marker marker = renderer.getMarker(number);
			// getMarker is assumed to find the number; its result is used without a null check.
			Point3d point = marker.getPoint();
			Coordinate coor = renderer.getPosition().convertPointToCoordinate(point);
			// The marker's 3D point is turned into a volume coordinate, and the slice viewer moves
			// there before the surface is redrawn.
			renderer.getViewer().setCurrentCoordinate(coor, true, -1);
			renderer.getViewer().updateSurface();
		} else if (actionCommand.startsWith(SHAPES_MARKER_HIDE)) {
			String name = actionCommand.substring(SHAPES_MARKER_HIDE.length());
			name = name.substring(name.indexOf(" ")+1);
			name = name.substring(0, name.indexOf(" "));
			int number = Integer.parseInt(name);
			Marker marker = renderer.getMarker(number);
			marker.setVisible(!marker.isVisible());
			renderer.updateSurface();
		} else if (actionCommand.startsWith(SHAPES_MARKER_REMOVE)) {
			String name = actionCommand.substring(SHAPES_MARKER_REMOVE.length());
			name = name.substring(name.indexOf(" ")+1);
			name = name.substring(0, name.indexOf(" "));
			int number = Integer.parseInt(name);
			// Removes the marker by number and passes true to removeMarker, then redraws.
			renderer.removeMarker(number, true);
			renderer.updateSurface();
		} else if (actionCommand.startsWith(SHAPES_MARKER_LINE_TO_CURRENT)) {
			// The number is parsed from this fixed offset in the same way as in the other marker
			// branches.
			String markerStr = actionCommand.substring(26);
			markerStr = markerStr.substring(markerStr.indexOf(" ")+1);
			markerStr = markerStr.substring(0, markerStr.indexOf(" "));
			int number = Integer.parseInt(markerStr);
			Marker marker = renderer.getMarker(number);
			// The slice viewer's current coordinate is converted to a surface point, which becomes
			// the free end of the new line.
			Point3d currentLoc = renderer.getPosition().convertCoordinateToPoint(renderer.getViewer().getCurrentCoordinate(null, null, null, false, true));
			// determine if current pt and marker line are on the same plane
			boolean samePlane = (renderer.findLinePlane(renderer.getPosition().convertPointToCoordinate(currentLoc), renderer.getPosition().convertPointToCoordinate(marker.getPoint()))) != -1;
			
			// add the marker line
			MarkerLine ml = renderer.addMarkerLine(new Point3d[] {marker.getPoint(), currentLoc}, renderer.getColorIndex(marker.getColor()), null);
			
			// add the line to SliceViewer, if syncing?
			if (renderer.isSyncingShapes() && samePlane) {
				// The new line is copied to the slice viewer as an ROI line only when shape
				// syncing is on and findLinePlane found a shared plane, that is, a result other
				// than -1.
				renderer.addROILineInSliceViewer(ml);
			}
			renderer.updateSurface();
		} else if (actionCommand.startsWith(SHAPES_MARKER_LINE_TO)) {
			// execute the line to
			String startStr = actionCommand.substring(SHAPES_MARKER_LINE_TO.length(), actionCommand.indexOf("|"));
			// The start marker number is read from the text between the prefix and the first "|",
			// and the end number from the text after it. Both parse the same way as single marker
			// numbers.
			startStr = startStr.substring(startStr.indexOf(" ")+1);
			startStr = startStr.substring(0, startStr.indexOf(" "));
			int startNum = Integer.parseInt(startStr);
			
			String endStr = actionCommand.substring(actionCommand.indexOf("|")+1);
			endStr = endStr.substring(endStr.indexOf(" ")+1);
			endStr = endStr.substring(0, endStr.indexOf(" "));
			int endNum = Integer.parseInt(endStr);
			Marker start = renderer.getMarker(startNum);
			Marker end = renderer.getMarker(endNum);
			Point3d startPoint = start.getPoint();
			Point3d endPoint = end.getPoint();
			// The new line takes its color index from the start marker's color.
			int color = renderer.getColorIndex(start.getColor());
			
			// add the marker line
			MarkerLine ml = renderer.addMarkerLine(new Point3d[] {startPoint, endPoint}, color, null);
			
			// add the line to SliceViewer, if syncing?
			if (renderer.isSyncingShapes()) {
				// Unlike the line-to-current case, there is no plane check here, so the line is
				// synced whenever syncing is on.
				renderer.addROILineInSliceViewer(ml);
			}
			
			// redraw
			renderer.updateSurface();
		}
		else if (actionCommand.startsWith(SHAPES_MARKER_SURFACE_TO)) {
			// execute the line to
			String startStr = actionCommand.substring(SHAPES_MARKER_SURFACE_TO.length(), actionCommand.indexOf("|"));
			startStr = startStr.substring(startStr.indexOf(" ")+1);
			startStr = startStr.substring(0, startStr.indexOf(" "));
			int startNum = Integer.parseInt(startStr);
			
			String endStr = actionCommand.substring(actionCommand.indexOf("|")+1);
			endStr = endStr.substring(endStr.indexOf(" ")+1);
			endStr = endStr.substring(0, endStr.indexOf(" "));
			int endNum = Integer.parseInt(endStr);
			
			Marker start = renderer.getMarker(startNum);
			Marker end = renderer.getMarker(endNum);
			
			// draw the surface line between the two landmarks
			renderer.drawSurfaceLine(start, end, null);
			// drawSurfaceLine gets a null third argument, and the redraw goes through the viewer
			// rather than the renderer.
			renderer.getViewer().updateSurface();
		}
		else if (actionCommand.startsWith(SHAPES_MARKERLINE_GOTO_NEXT)) {
			// Marker-line commands read their number from the text after the last "Line" in the
			// command, so a suffix such as " 2 x" yields 2.
			String markerStr = actionCommand.substring(actionCommand.lastIndexOf("Line")+4);
			markerStr = markerStr.substring(markerStr.indexOf(" ")+1);
			markerStr = markerStr.substring(0, markerStr.indexOf(" "));
			int num = Integer.parseInt(markerStr);
			
			Point3d currentLoc, gotoPoint;
			MarkerLine ml = renderer.getMarkerLine(num);
			int numPoints = ml.getNumPoints();
			// The current slice-viewer position is converted to a surface point so it can be
			// compared with the points of the line.
			currentLoc = renderer.getPosition().convertCoordinateToPoint(renderer.getViewer().getCurrentCoordinate(null, null, null, false, true)); 
			
			// determine if the point is on the line
			int containsPoint = ml.containsPoint(currentLoc);
			
			// if containsPoint, then go to the next point
			if (containsPoint != -1) {
				// Moves to the point after the one matched, wrapping with modulo. On a 4-point
				// line, standing on index 3 leads to index 0.
				gotoPoint = ml.getPoints()[(containsPoint + 1) % numPoints];
			} else {
				// If the current location is not on the line, the walk starts at the first point.
				gotoPoint = ml.getPoints()[0];
			}
			Coordinate coor = renderer.getPosition().convertPointToCoordinate(gotoPoint);
			renderer.getViewer().setCurrentCoordinate(coor, true, -1);
			renderer.getViewer().updateSurface();
		} else if (actionCommand.startsWith(SHAPES_MARKERLINE_HIDE)) {
			String name = actionCommand.substring(actionCommand.lastIndexOf("Line")+4);
			name = name.substring(name.indexOf(" ")+1);
			name = name.substring(0, name.indexOf(" "));
			
			int number = Integer.parseInt(name);
			MarkerLine marker = renderer.getMarkerLine(number);
			// Toggles the line's visibility in the surface view only, then redraws.
			marker.setVisible(!marker.isVisible());
			renderer.updateSurface();
		} else if (actionCommand.startsWith(SHAPES_MARKERLINE_REMOVE)) {
			String name = actionCommand.substring(actionCommand.lastIndexOf("Line")+4);
			name = name.substring(name.indexOf(" ")+1);
			name = name.substring(0, name.indexOf(" "));
			int number = Integer.parseInt(name);
			// Removes the line by number and passes true to removeMarkerLine.
			renderer.removeMarkerLine(number, true);
			renderer.updateSurface();
		} else if (actionCommand.startsWith(SHAPES_MARKERLINE_LINE_TO_CURRENT)) {
			String markerStr = actionCommand.substring(actionCommand.lastIndexOf("Line")+4);
			markerStr = markerStr.substring(markerStr.indexOf(" ")+1);
			markerStr = markerStr.substring(0, markerStr.indexOf(" "));
			int num = Integer.parseInt(markerStr);
			MarkerLine line = renderer.getMarkerLine(num);
			int numPoints = line.getNumPoints();
			Point3d currentLoc = renderer.getPosition().convertCoordinateToPoint(renderer.getViewer().getCurrentCoordinate(null, null, null, false, true));
			
			// The new segment starts at the line's last point, so the line must already hold at
			// least one point.
			Point3d startPoint = line.getPoints()[numPoints-1];
			
			// add to the current line
			line.addLineSegment(startPoint, currentLoc);
			
			// draw the new line in the slice viewer
			renderer.updateROILineInSliceViewer(startPoint, currentLoc, line);
			// The slice viewer is given only the new segment, together with the line it belongs
			// to.
			renderer.updateSurface();
		} else if (actionCommand.startsWith(SHAPES_MARKERLINE_LINE_TO)) {
			// Here the start number names a marker line and the end number names a marker, and
			// both are parsed around the "|".
			String startStr = actionCommand.substring(SHAPES_MARKERLINE_LINE_TO.length(), actionCommand.indexOf("|"));
			startStr = startStr.substring(startStr.indexOf(" ")+1);
			startStr = startStr.substring(0, startStr.indexOf(" "));
			int startNum = Integer.parseInt(startStr);

			String endStr = actionCommand.substring(actionCommand.indexOf("|")+1);
			endStr = endStr.substring(endStr.indexOf(" ")+1);
			endStr = endStr.substring(0, endStr.indexOf(" "));
			int endNum = Integer.parseInt(endStr);

			MarkerLine line = renderer.getMarkerLine(startNum);
			int numPoints = line.getNumPoints(); 
			Marker point = renderer.getMarker(endNum);
			
			// The segment runs from the line's current last point to the marker, which extends the
			// existing line rather than creating a new one.
			Point3d startPoint = line.getPoints()[numPoints-1];
			Point3d endPoint = point.getPoint();
			
			// add to the current line
			line.addLineSegment(startPoint, endPoint);
			
			// draw the new line in the slice viewer
			renderer.updateROILineInSliceViewer(startPoint, endPoint, line);
			renderer.updateSurface();
		} else if (actionCommand.startsWith(SHAPES_MARKERLINE_MEASURE)) {
			String name = actionCommand.substring(actionCommand.lastIndexOf("Line")+4);
			name = name.substring(name.indexOf(" ")+1);
			name = name.substring(0, name.indexOf(" "));
			int number = Integer.parseInt(name);

			// Measures one marker line by number through the renderer.
			MarkerLine ml = renderer.getMarkerLine(number);
			renderer.measureLine(ml);
		} else if (actionCommand.equals(SHAPES_MEASURE_ALL)) {
			// Measures the area and volume of every added shape and the length of every marker
			// line, and reports nothing for the base surface.
			Vector<CompositeSurface> shapes = renderer.getShapes();
			Collection<MarkerLine> markerLines = renderer.getMarkerLines();
			CompositeSurface addedShape;
			Iterator<CompositeSurface> itShapes = shapes.iterator();
			while (itShapes.hasNext()) {
				addedShape = itShapes.next();

				// do not measure the base surface
				if (!addedShape.isBaseSurface()) {
					renderer.measureSurfaceArea(addedShape);
					renderer.measureSurfaceVolume(addedShape);
				}
			}
			
			Iterator<MarkerLine> itMarkerLines = markerLines.iterator();
			while (itMarkerLines.hasNext()) {
				MarkerLine ml = itMarkerLines.next();
				renderer.measureLine(ml);
			}
		} else if (actionCommand.equals(FILE_INFO)) {
			// The info dialog is created once and stored on the renderer. Later presses refresh
			// the existing dialog and show it again.
			SurfaceInfoDialog info = renderer.getSurfaceInfo();
			if (info != null) {
				info.updateInfo();
				info.setVisible(true);
			} else {
				// In this branch the new dialog is only stored; showing it depends on the
				// SurfaceInfoDialog constructor.
				renderer.setSurfaceInfo(new SurfaceInfoDialog(renderer));
			}
		} else if (actionCommand.equals(FILE_SAVE_AS)) {
			File loadedFile = renderer.getViewer().getLoadedFile();
			File outputFile = null;
			// The suggested name cuts at the first "." and adds ".surf", so "brain.nii.gz" becomes
			// "brain.surf"; a name with no dot simply gets ".surf" added.
			String filename = loadedFile.getName();
			if (filename.indexOf(".") != -1) {
				outputFile = new File(loadedFile.getParent(), filename.substring(0, filename.indexOf(".")) + ".surf");
			} else {
				outputFile = new File(loadedFile.getParent(), filename + ".surf");
			}
			// Uses the static chooser, which returns null on a platform that is neither Mac,
			// Windows nor Unix and also when no file is chosen; in both cases nothing is written.
			outputFile = makeSaveFileChooser(outputFile.getParent(), outputFile.getName(), renderer.getFrame());
			if (outputFile != null) {
				MangoFormat mangoFormat = new MangoFormat();
				// Saves all surfaces, the shape data and the renderer state in the native surface
				// format.
				mangoFormat.writeSurfaceFile(outputFile, renderer.getSurfaces(), renderer.getShapeData(), renderer);
			}
		} else if (actionCommand.indexOf(PLUGINS_GET_MORE) != -1) {
			// Matched with indexOf, so the command may hold this text anywhere; it opens the
			// plugin list page in the system browser.
			BrowserLauncher.openURL("http://plugins.example/mango.html#pluginslist");
		} else if (actionCommand.startsWith(FILE_EXPORT_AS)) {
			// The plugin name is taken exactly as it follows the prefix, with no trimming.
			String commandName = actionCommand.substring(FILE_EXPORT_AS.length());
			exportFile(commandName);
		}
	}

	/**
	 * Runs the export off the calling thread so the progress meter can update during the write.
	 * Only the first loaded format whose plugin name equals commandName is used, and the loop
	 * breaks after that attempt whether or not it succeeded.
	 */
	private void exportFile(String commandName) {
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				// The formats come from the registry that SurfaceReader keeps of loaded formats.
				Collection<SurfaceFormat> values = SurfaceReader.getLoadedFormats().values();
				Iterator<SurfaceFormat> it = values.iterator();
				boolean success = false;
				String message = null;
				File outputFile = null;
				while (it.hasNext()) {
					SurfaceFormat aFormat = it.next();
					String formatName = PluginManager.getPluginName(aFormat);
					// Formats whose plugin name differs from the requested one are skipped before
					// any progress meter or dialog is created.
					if (!commandName.equals(formatName)) {
						continue;
					}
					
					ProgressMeter meter = renderer.getViewerController().makeProgressMeter("");
					// The meter starts indeterminate, because the write gives no step-by-step
					// progress here; the finally block sets it to 100 and turns that mode off.
					meter.start(0, 0, 100);
					meter.setIndeterminateMode(true);
					try {
						// Creates a new writer from the format's class by reflection, so the
						// export does not use the registered instance; this needs a public
						// no-argument constructor.
						Class<?> aClass = Class.forName(aFormat.getClass().getName());
			    		SurfaceFormat surfaceWriter = (SurfaceFormat) aClass.newInstance();
						int selection = JOptionPane.OK_OPTION;
						JPanel optionsPanel = surfaceWriter.getOptionsPanel(renderer.getSurfaces(), renderer.getShapeData(), renderer);
						// A format that returns no options panel skips the dialog, and selection
						// stays OK.
						if (optionsPanel != null) {
							JOptionPaneFocusable jopf = new JOptionPaneFocusable(renderer.getFrame(), optionsPanel, "Export Options", JOptionPane.DEFAULT_OPTION, null);
							selection = jopf.show();
						}
						if (selection == JOptionPane.OK_OPTION) {
							File loadedFile = renderer.getViewer().getLoadedFile();
							String filename = loadedFile.getName();
							if (filename.indexOf(".") != -1) {
								// The default name is made the same way as in Save As, with the
								// first dot as the cut, but uses the format's preferred extension.
								outputFile = new File(loadedFile.getParent(), filename.substring(0, filename.indexOf(".")) + "." + aFormat.getPreferredFileExtension());
							} else {
								outputFile = new File(loadedFile.getParent(), filename + "." + aFormat.getPreferredFileExtension());
							}
							// Uses the instance chooser, which falls back to the Windows chooser
							// on any platform that is not Mac.
							outputFile = makeSaveFileChooser(outputFile.getParent(), outputFile.getName());
							if (((outputFile != null)) && (surfaceWriter != null)) {
								// success becomes true only after writeSurfaceFile returns without
								// throwing.
								surfaceWriter.writeSurfaceFile(outputFile, renderer.getSurfaces(), renderer.getShapeData(), renderer);
								success = true;
							}
						}
					} catch (SurfaceFormatException sfx) {
						// Exceptions and Errors are all caught, and only their message is kept for
						// the report.
						message = sfx.getMessage();
					} catch (Exception ex) {
						message = ex.getMessage();
					} catch (Error err) {
						message = err.getMessage();
					} finally {
						meter.setValue(100);
						meter.setIndeterminateMode(false);
					}
					// Stops after the matching format, so a second format with the same plugin
					// name is never tried.
					break;
				}
				// Reports only when an output file was chosen. A cancelled options dialog, a
				// cancelled chooser or a failure before the file was picked produces no report.
				if (outputFile != null) {
					renderer.surfaceFileWritten(success, message);
				}
			}
		});
		workThread.start();
	} 

	/**
	 * The dialog edits the base surface's lighting. OK copies the dialog values, and any other
	 * result clears the temporary lighting, so the change is undone on cancel.
	 */
	private void showLightingDialog() {
		LightingPanel dialog = new LightingPanel(renderer.getBaseSurface().getLighting(), renderer);
		JOptionPaneFocusable jopf = new JOptionPaneFocusable(renderer.getFrame(), dialog, "Lighting", JOptionPane.DEFAULT_OPTION);
		final JOptionPane jop = jopf.getJOptionPane();
		
		// Custom buttons replace the standard ones. Each close button stores its option in the
		// JOptionPane and hides it, which ends show().
		JButton buttonOk = new JButton("OK");
		buttonOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);
			}
		});
		JButton buttonCancel = new JButton("Cancel");
		buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.CANCEL_OPTION);
				jop.setVisible(false);
			}
		});
		// Default only resets the panel's fields and leaves the dialog open.
		JButton buttonDefault = new JButton("Default");
		buttonDefault.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.setToDefault();
			}
		});
		Object[] options = {buttonOk, buttonCancel, buttonDefault};
		jopf.setOptions(options);
		jopf.setInitialValue(buttonOk);

		int selection = jopf.show(false);
		// The lighting is fetched again after the dialog closes, and either the values or the
		// cleared temporary lighting are applied before the redraw.
		Lighting lighting = renderer.getBaseSurface().getLighting();
		if (selection == JOptionPane.OK_OPTION) {
			lighting.setValues(dialog.getLighting());
		} else {
			lighting.setTempLighting(null);
		}
		renderer.updateSurface();
	}

	/**
	 * Used for the base surface and for added shapes. The threshold field applies only to the base
	 * surface, and Float.MIN_VALUE marks that no threshold is being offered.
	 */
	private void showMaterialDialog(CompositeSurface data) {
		float threshold = (data.isBaseSurface() ? renderer.getThreshold() : Float.MIN_VALUE);
		MaterialPanel dialog = new MaterialPanel(data.getMaterial(), data.getLighting(), renderer, data.hasColors(), threshold);
		JOptionPaneFocusable jopf = new JOptionPaneFocusable(renderer.getFrame(), dialog, "Material", JOptionPane.DEFAULT_OPTION);
		final JOptionPane jop = jopf.getJOptionPane();
		// The panel keeps a reference to its option pane so it can work with the dialog it sits
		// in.
		dialog.setOptionPane(jopf);

		JButton buttonOk = new JButton("OK");
		buttonOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);
			}
		});
		JButton buttonCancel = new JButton("Cancel");
		buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.CANCEL_OPTION);
				jop.setVisible(false);
			}
		});
		JButton buttonDefault = new JButton("Default");
		buttonDefault.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.setToDefault();
			}
		});
		Object[] options = {buttonOk, buttonCancel, buttonDefault};
		jopf.setOptions(options);
		jopf.setInitialValue(buttonOk);

		int selection = jopf.show(false);
		Material material = data.getMaterial();
		if (selection == JOptionPane.OK_OPTION) {
			// The old values must be read before setValues overwrites the material, because the
			// comparison below chooses the update path.
			boolean oldShowOverlayColors = material.isShowOverlayColors();
			boolean newShowOverlayColors = dialog.isShowOverlayColors();
			
			float oldTransparency = material.getTransparency();
			float newTransparency = dialog.getTransparency();
			
			double oldDistance = material.getDistance();
			double newDistance = dialog.getDistance();
			
			material.setValues(dialog.getMaterial());
			// When overlay colors, transparency and distance are all unchanged, only the surface
			// colors are updated; if any of them changed, the overlays are synced again through
			// the renderer.
			if ((newShowOverlayColors == oldShowOverlayColors) && oldTransparency == newTransparency && oldDistance == newDistance) {
				data.updateColors(renderer.getViewer());
			} else {
				renderer.syncOverlays(data);
			}
			if (data.isBaseSurface()) {
				float val = dialog.getThreshold();
				// A threshold of Float.MIN_VALUE from the dialog means there is no new value, so
				// the renderer's threshold is left unchanged.
				if (val != Float.MIN_VALUE) {
					renderer.setThreshold(val);
				}
				renderer.getViewer().updateSurfaceTextures(true);
			}
		} else {
			// On cancel the temporary material is cleared, and the redraw below shows the stored
			// material again.
			material.setTempMaterial(null);
		}
		renderer.updateSurface();
	}

	/**
	 * Applies the dialog's transform matrix to the renderer's points through transformPoints. The
	 * data argument is not read here.
	 */
	public void showTransformDialog(CompositeSurface data) {
		TransformPanel dialog = new TransformPanel();
		JOptionPaneFocusable jopf = new JOptionPaneFocusable(renderer.getFrame(), dialog, "Transform Options", JOptionPane.DEFAULT_OPTION);
		final JOptionPane jop = jopf.getJOptionPane();

		JButton buttonOk = new JButton("OK");
		buttonOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);
			}
		});
		JButton buttonCancel = new JButton("Cancel");
		buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.CANCEL_OPTION);
				jop.setVisible(false);
			}
		});
		JButton buttonDefault = new JButton("Default");
		buttonDefault.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.setToDefault();
			}
		});
		Object[] options = {buttonOk, buttonCancel, buttonDefault};
		jopf.setOptions(options);
		jopf.setInitialValue(buttonOk);

		int selection = jopf.show();

		if (selection == JOptionPane.OK_OPTION) {
			// The matrix is read only after OK; Cancel leaves the points unchanged.
			float[][] xform = dialog.getXform();
			renderer.transformPoints(xform);
		}
	}

	/**
	 * Starts from the current and the default background colors. On OK the new color is applied,
	 * the surface is redrawn and the info panel colors are updated to match.
	 */
	public void showBackgroundDialog() {
		BackgroundPanel dialog = new BackgroundPanel(renderer, renderer.getBackgroundColor(), renderer.getDefaultBackgroundColor());
		JOptionPaneFocusable jopf = new JOptionPaneFocusable(renderer.getFrame(), dialog, "Backgound Options", JOptionPane.DEFAULT_OPTION);
		final JOptionPane jop = jopf.getJOptionPane();

		JButton buttonOk = new JButton("OK");
		buttonOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);
			}
		});
		JButton buttonCancel = new JButton("Cancel");
		buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.CANCEL_OPTION);
				jop.setVisible(false);
			}
		});
		JButton buttonDefault = new JButton("Default");
		buttonDefault.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.setToDefault();
			}
		});
		Object[] options = {buttonOk, buttonCancel, buttonDefault};
		jopf.setOptions(options);
		jopf.setInitialValue(buttonOk);

		int selection = jopf.show();
		if (selection == JOptionPane.OK_OPTION) {
			renderer.setBackgroundColor(dialog.getColor());	
			renderer.updateSurface();
			renderer.getFrame().updateInfoPanelColors();
		}
	}

	/**
	 * Picks the native save chooser for the platform and returns null on any platform that is
	 * neither Mac, Windows nor Unix, so callers must handle null.
	 */
	public static File makeSaveFileChooser(String dir, String filename, Frame frame) {
		if (PlatformSpecificSafe.isMac) {
			return FileChooserSave.makeMacintoshSaveFileChooser(frame, dir, filename);
		} else if (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix) {
			return FileChooserSave.makeWindowsSaveFileChooser(dir, filename);
		}
		return null;
	}

	/**
	 * Open-file counterpart of the static save chooser. Only the non-Mac chooser receives the
	 * description text, and the result is null on an unknown platform.
	 */
	public static File makeOpenFileChooser(String[] extensions, String dir, String description, Frame frame) {
        if (PlatformSpecificSafe.isMac) {
			return FileChooserOpen.makeMacintoshOpenFileChooser(frame, dir, extensions);
		} else if (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix) {
			return FileChooserOpen.makeWindowsOpenFileChooser(dir, extensions, description);
		}
		return null;
	}

	/**
	 * Instance variant that uses the renderer's frame. It tests PlatformSpecific rather than
	 * PlatformSpecificSafe and sends every non-Mac platform to the Windows chooser.
	 */
	public File makeSaveFileChooser(String dir, String filename) {
		if (PlatformSpecific.isMac) {
			return FileChooserSave.makeMacintoshSaveFileChooser(renderer.getFrame(), dir, filename);
		} else {
			return FileChooserSave.makeWindowsSaveFileChooser(dir, filename);
		}
	}

	private void loadShapeFromFile() {
		// The chooser starts in the viewer's save directory and filters on every extension the
		// SurfaceReader knows.
		File selectedFile = makeOpenFileChooser(SurfaceReader.getFormatExtensions(), renderer.getViewer().getSaveDirectory(),
			 "All Surface Files", renderer.getFrame());
		if (selectedFile != null) {
			SurfaceReader sr = new SurfaceReader();
			// The viewer must be a ViewerController for this cast to succeed, and false is passed
			// as the reader's last argument.
			sr.readFile(selectedFile, (ViewerController) renderer.getViewer(), renderer, false);
		}
	}
}
