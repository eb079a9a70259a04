/*
 * Dispatches surface-viewer menu commands, identified by plain strings, to the SurfaceViewer held
 * in the renderer field. Menu events and programmatic calls both reach actionPerformed(String),
 * which tries the command against the constant strings in one fixed chain of equals and startsWith
 * tests. Commands that carry a shape key, a marker number or a format name have that suffix cut
 * off the command text and parsed. Many branches record a script action on the viewer before
 * acting. The dialog branches wrap a panel in a MangoFocusableOptionPane with custom buttons and
 * apply changes only when show() returns YES_OPTION, while export and the Add All builds run on
 * new worker threads.
 */
package edu.garsalio.ric.mango.viewersurface.menus;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.dialogs.modal.PluginManagerDialog;
import edu.garsalio.ric.mango.dialogs.modal.file.OpenFileDialog;
import edu.garsalio.ric.mango.dialogs.modal.file.SaveFileDialog;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.dialogs.snapshot.Snapshot;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.LogicalPanel;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewersurface.SurfacePosition;
import edu.garsalio.ric.mango.viewersurface.SurfacePreferences;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.core.Marker;
import edu.garsalio.ric.mango.viewersurface.core.MarkerLine;
import edu.garsalio.ric.mango.viewersurface.dialogs.cine.CineSurface;
import edu.garsalio.ric.mango.viewersurface.dialogs.modal.BackgroundDialog;
import edu.garsalio.ric.mango.viewersurface.dialogs.modal.BuildSurfaceDialog;
import edu.garsalio.ric.mango.viewersurface.dialogs.modal.LightingDialog;
import edu.garsalio.ric.mango.viewersurface.dialogs.modal.MaterialDialog;
import edu.garsalio.ric.mango.viewersurface.dialogs.modal.TransformDialog;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceBuildParameters;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceFactory;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.gifti.GiftiFormat;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.mango.MangoFormat;
import edu.garsalio.ric.mango.viewersurface.screen.Lighting;
import edu.garsalio.ric.mango.viewersurface.screen.Material;
import edu.garsalio.ric.mango.viewersurface.window.SurfaceFrame;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.ROIDefaultLabels;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.DesktopUtilities;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormatException;
import edu.garsalio.ric.volume.Volume;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This class handles the actions for all the menu options for the surface viewer object.
 * The surface viewer is passed in as a parameter, which allows the menu action class to
 * access all the important objects in the surface viewer.
 * 
 * The action commands for the menu items are the static fields of this class.
 */
public class SurfaceViewerMenuAction extends AbstractAction {
	/**
	 * The viewer that every branch reads from and acts on; it is set once in the constructor, so
	 * one action object stays bound to one viewer.
	 */
	private final SurfaceViewer renderer;
	
	private static final long serialVersionUID = 1L;
	
	public static final String ACTION_CANCEL = "Cancel";
	/**
	 * Shares its text with SURFACE_POSITION_DEFAULT, so either constant reaches the same
	 * default-rotation branch of the dispatcher.
	 */
	public static final String ACTION_DEFAULT = "Default";
	/**
	 * Used as a search key when marker-line commands are parsed: the parser jumps past the last
	 * occurrence of this four-character word to reach the line number.
	 */
	public static final String ACTION_LINE = "Line";

	/**
	 * Prefix for export commands; the text after it must equal a loaded format's plugin name for
	 * exportFile to do anything.
	 */
	public static final String FILE_EXPORT_AS = "Export As";
	/**
	 * The dispatcher tests literals built from this prefix followed directly by a format label,
	 * for example Import AsGIFTI Labels, with no space between the two parts.
	 */
	public static final String FILE_IMPORT_AS = "Import As";
	public static final String FILE_INFO = "Surface Info";
	public static final String FILE_SAVE_AS = "Save As...";
	
	/**
	 * Prefix for plugin commands; the dispatcher drops everything up to the bar plus one more
	 * character and passes the rest on as the plugin name.
	 */
	public static final String PLUGINS_DO = "Plugin|";
	/**
	 * Matched anywhere in the command with indexOf, not only at its start.
	 */
	public static final String PLUGINS_GET_MORE = "Get More Plugins...";

	/**
	 * Hide Shape, Remove Shape, Material Shape, Measure and Transform are matched with startsWith,
	 * and the text after the prefix is a shape key looked up with getShape.
	 */
	public static final String SHAPES_HIDE = "Hide Shape";
	public static final String SHAPES_HIDE_ALL = "Hide All";
	public static final String SHAPES_LOAD = "Load from File...";
	public static final String SHAPES_LOGICAL = "Add Logical...";
	/**
	 * Marker and marker-line commands carry numbers in their suffix; the dispatcher expects each
	 * number to be preceded and followed by a space.
	 */
	public static final String SHAPES_MARKERLINE_GOTO_NEXT = "MarkerLine Goto Next";
	public static final String SHAPES_MARKERLINE_HIDE = "MarkerLine Hide";
	public static final String SHAPES_MARKERLINE_LINE_TO = "MarkerLine Line To";
	/**
	 * Its text starts with SHAPES_MARKERLINE_LINE_TO, so the dispatcher must test it first or the
	 * shorter prefix would capture it.
	 */
	public static final String SHAPES_MARKERLINE_LINE_TO_CURRENT = "MarkerLine Line To Current";
	public static final String SHAPES_MARKERLINE_MEASURE = "MarkerLine Measure";
	public static final String SHAPES_MARKERLINE_REMOVE = "MarkerLine Remove";
	public static final String SHAPES_MARKER_GOTO = "Marker Goto";
	public static final String SHAPES_MARKER_HIDE = "Marker Hide";
	public static final String SHAPES_MARKER_LINE_TO = "Marker Line To";
	/**
	 * Its text starts with SHAPES_MARKER_LINE_TO, so it is tested earlier in the chain than that
	 * shorter prefix.
	 */
	public static final String SHAPES_MARKER_LINE_TO_CURRENT = "Marker Line To Current";
	public static final String SHAPES_MARKER_REMOVE = "Marker Remove";
	public static final String SHAPES_MARKER_SURFACE_TO = "Marker Surface To";
	public static final String SHAPES_MATERIAL = "Material Shape";
	/**
	 * Its text starts with SHAPES_MEASURE, so the dispatcher tests it by equals before the Measure
	 * prefix test.
	 */
	public static final String SHAPES_MEASURE_ALL = "Measure All";
	public static final String SHAPES_MEASURE = "Measure";
	public static final String SHAPES_OVERLAY = "Add Overlay...";
	public static final String SHAPES_REMOVE = "Remove Shape";
	public static final String SHAPES_REMOVE_ALL = "Remove All";
	public static final String SHAPES_ROI = "Add ROI...";
	public static final String SHAPES_TRANSFORM = "Transform";

	public static final String SURFACE_ALL_CUT_PLANES = "All Cut Planes";
	public static final String SURFACE_ANIMATE = "Animate";
	public static final String SURFACE_APPEARANCE_BACKGROUND = "Background...";
	public static final String SURFACE_APPEARANCE_LIGHTING = "Lighting...";
	public static final String SURFACE_APPEARANCE_MATERIAL = "Material...";
	/**
	 * Differs from SHAPES_TRANSFORM only by the trailing dots; the equals test for this command
	 * runs earlier, so it never reaches the per-shape Transform branch.
	 */
	public static final String SURFACE_APPEARANCE_TRANSFORM = "Transform...";

	/**
	 * Cut-plane commands are bare direction words matched by equals; each branch passes false only
	 * when the stored plane value already equals that side's number.
	 */
	public static final String SURFACE_AXIAL_CUT_PLANE_INF = "Inferior";
	public static final String SURFACE_AXIAL_CUT_PLANE_SUP = "Superior";
	public static final String SURFACE_CINE = "Create Video...";
	public static final String SURFACE_CORONAL_CUT_PLANE_ANT = "Anterior";
	public static final String SURFACE_CORONAL_CUT_PLANE_POS = "Posterior";
	public static final String SURFACE_MEASURE = "Surface Measure";
	public static final String SURFACE_OBLIQUE_CUT_PLANE = "Oblique Cut Plane";
	public static final String SURFACE_POSITION_ANTERIOR = "View Anterior";
	public static final String SURFACE_POSITION_DEFAULT = "Default";
	public static final String SURFACE_POSITION_GOTO = "Go To Saved";
	public static final String SURFACE_POSITION_INFERIOR = "View Inferior";
	public static final String SURFACE_POSITION_LEFT = "View Left";
	public static final String SURFACE_POSITION_POSTERIOR = "View Posterior";
	public static final String SURFACE_POSITION_RIGHT = "View Right";
	public static final String SURFACE_POSITION_SAVE = "Save";
	public static final String SURFACE_POSITION_SUPERIOR = "View Superior";
	public static final String SURFACE_SAGITTAL_CUT_PLANE_LEFT = "Left";
	public static final String SURFACE_SAGITTAL_CUT_PLANE_RIGHT = "Right";
	public static final String SURFACE_SNAPSHOT = "Create Snapshot...";

	/**
	 * View options are toggles: each branch reads the current preference and passes its opposite
	 * to the matching setter on the viewer.
	 */
	public static final String VIEW_ALL_SLICE_PLANES = "All Slice Planes";
	public static final String VIEW_CROSSHAIRS = "Crosshairs";
	public static final String VIEW_MAIN_SLICE_PLANE = "Main Slice Plane";
	public static final String VIEW_ORIENTATION = "Orientation";
	public static final String VIEW_RULER = "Ruler";
	public static final String VIEW_ANGLE = "Angle";
	public static final String VIEW_POSITION = "Position";
	public static final String VIEW_SHAPES = "Shapes";
	public static final String VIEW_SLICES = "Slices";
	public static final String VIEW_ROIS = "ROIs";
	public static final String VIEW_SURFACE = "Surface";

	/**
	 * Window commands are forwarded to the viewer's selectWindowMenuOption methods, except Stick,
	 * which also registers the viewer with the slice viewer's frame.
	 */
	public static final String WINDOW_MAXIMIZE = "Maximize";
	public static final String WINDOW_MINIMIZE = "Minimize";
	public static final String WINDOW_STICKY = "Stick to Slice Viewer";
	public static final String WINDOW_ZOOM_IN = "Zoom In";
	public static final String WINDOW_ZOOM_OUT = "Zoom Out";
	
	
	//================================================================================
	// Class Method(s)
	//================================================================================
	
	private static File makeOpenFileChooser(String[] extensions, String dir, String description, Frame frame) {
		// Reorders the arguments into the frame, directory, extensions, description order that
		// OpenFileDialog takes; each caller treats a null result as no file chosen.
		return OpenFileDialog.showOpenFileChooser(frame, dir, extensions, description);
	}
	
	/**
	 * Static variant with an explicit frame, used by Save As; exportFile uses the instance
	 * overload, which supplies the renderer's frame. Callers skip saving when the result is null.
	 */
	private static File makeSaveFileChooser(String dir, String filename, Frame frame) {
		return SaveFileDialog.showSaveFileChooser(frame, dir, filename);
	}
	
	
	//================================================================================
	// Constructor(s)
	//================================================================================
	
	/**
	 * Constructor
	 * 
	 * Creates a menu action for the given action command and viewer.
	 * The action will inspect the given action command and the 
	 * user's action and respond accordingly.
	 * @param actionCommand Action command of the menu item
	 * @param renderer A surface viewer object
	 */
	public SurfaceViewerMenuAction(String actionCommand, SurfaceViewer renderer) {
		// Passes the command to AbstractAction as the action's name, so by default a menu item
		// built from this action shows that text and fires it as its command.
		super(actionCommand);
		
		this.renderer = renderer;
	}

	
	//================================================================================
	// Override Method(s)
	//================================================================================
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Reads the command from the event instead of the action's name, so a button whose command
		// text carries a suffix, such as a shape key, still reaches the right branch.
		final String actionCommand = ae.getActionCommand();
		actionPerformed(actionCommand);
	}
	
	/**
	 * Call this method when you wish to programatically
	 * trigger an action. Every action will be inspected for its
	 * name. The acceptable names are the static String's from
	 * this class.
	 * @param actionCommand Action command to consider
	 */
	public void actionPerformed(String actionCommand) {
		// The branches form one if-else chain tried top to bottom, and the first match wins. Where
		// one command's text is a prefix of another, the longer one must come first, as with
		// Measure All before Measure and both Line To Current commands before their Line To
		// counterparts.
		if (actionCommand.equals(ACTION_DEFAULT)) {
			// Each fixed view is recorded as a selectMenuOption script call with the quoted
			// command text, and only then is the rotation constant converted to doubles and
			// applied.
			renderer.recordAction("selectMenuOption", new String[]{ScriptUtils.convertString(ACTION_DEFAULT)});
			renderer.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.DEFAULT_ROTATION));
		} else if (actionCommand.equals(SURFACE_POSITION_SUPERIOR)) {
			renderer.recordAction("selectMenuOption", new String[]{ScriptUtils.convertString(SURFACE_POSITION_SUPERIOR)});
			renderer.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.SUPERIOR_ROTATION));
		} else if (actionCommand.equals(SURFACE_POSITION_INFERIOR)) {
			renderer.recordAction("selectMenuOption", new String[]{ScriptUtils.convertString(SURFACE_POSITION_INFERIOR)});
			renderer.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.INFERIOR_ROTATION));
		} else if (actionCommand.equals(SURFACE_POSITION_ANTERIOR)) {
			renderer.recordAction("selectMenuOption", new String[]{ScriptUtils.convertString(SURFACE_POSITION_ANTERIOR)});
			renderer.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.ANTERIOR_ROTATION));
		} else if (actionCommand.equals(SURFACE_POSITION_POSTERIOR)) {
			renderer.recordAction("selectMenuOption", new String[]{ScriptUtils.convertString(SURFACE_POSITION_POSTERIOR)});
			renderer.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.POSTERIOR_ROTATION));
		} else if (actionCommand.equals(SURFACE_POSITION_LEFT)) {
			renderer.recordAction("selectMenuOption", new String[]{ScriptUtils.convertString(SURFACE_POSITION_LEFT)});
			renderer.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.LEFT_ROTATION));
		} else if (actionCommand.equals(SURFACE_POSITION_RIGHT)) {
			renderer.recordAction("selectMenuOption", new String[]{ScriptUtils.convertString(SURFACE_POSITION_RIGHT)});
			renderer.goToPosition(CollectionUtilities.arrayDoubles(SurfacePosition.RIGHT_ROTATION));
		} else if (actionCommand.equals(SURFACE_POSITION_SAVE)) {
			renderer.recordAction("selectMenuOption", new String[]{ScriptUtils.convertString(SURFACE_POSITION_SAVE)});
			// The saved position lives in the viewer; the Go To Saved branch below restores it
			// through goToSavedPosition.
			renderer.savePosition();
		} else if (actionCommand.equals(SURFACE_POSITION_GOTO)) {
			renderer.recordAction("selectMenuOption", new String[]{ScriptUtils.convertString(SURFACE_POSITION_GOTO)});
			renderer.goToSavedPosition();
		} else if (actionCommand.equals(VIEW_CROSSHAIRS)) {
			// View toggles are not recorded as script actions, unlike the fixed views above; each
			// passes the negation of the stored preference flag.
			renderer.setViewOptionCrosshairs(!renderer.getPreferences().isShowCrosshairs());
		} else if (actionCommand.equals(VIEW_ALL_SLICE_PLANES)) {
			// getShowActivePlanes holds a numeric mode: All Slice Planes passes false only when
			// the mode is already 2, and Main Slice Plane passes false only when it is 1. Any
			// other mode turns the chosen option on.
			renderer.setViewOptionShowAllSlicePlanes(renderer.getPreferences().getShowActivePlanes() != 2);
		} else if (actionCommand.equals(VIEW_MAIN_SLICE_PLANE)) {
			renderer.setViewOptionShowMainSlicePlanes(renderer.getPreferences().getShowActivePlanes() != 1);
		} else if (actionCommand.equals(SURFACE_AXIAL_CUT_PLANE_SUP)) {
			// Axial superior compares against -1 and inferior against 1, so choosing Superior
			// while the stored axial value is -1 passes false, and any other value passes true.
			renderer.setSurfaceOptionAxialSuperiorCutPlane(renderer.getPreferences().getAxialCutPlane() != -1);
		} else if (actionCommand.equals(SURFACE_AXIAL_CUT_PLANE_INF)) {
			renderer.setSurfaceOptionAxialInferiorCutPlane(renderer.getPreferences().getAxialCutPlane() != 1);
		} else if (actionCommand.equals(SURFACE_CORONAL_CUT_PLANE_ANT)) {
			// Coronal uses 1 for anterior and -1 for posterior, and sagittal uses -1 for left and
			// 1 for right, each with the same passes-false-when-equal rule as the axial pair.
			renderer.setSurfaceOptionCoronalAnteriorCutPlane(renderer.getPreferences().getCoronalCutPlane() != 1);
		} else if (actionCommand.equals(SURFACE_CORONAL_CUT_PLANE_POS)) {
			renderer.setSurfaceOptionCoronalPosteriorCutPlane(renderer.getPreferences().getCoronalCutPlane() != -1);
		} else if (actionCommand.equals(SURFACE_SAGITTAL_CUT_PLANE_LEFT)) {
			renderer.setSurfaceOptionSagittalLeftCutPlane(renderer.getPreferences().getSagittalCutPlane() != -1);
		} else if (actionCommand.equals(SURFACE_SAGITTAL_CUT_PLANE_RIGHT)) {
			renderer.setSurfaceOptionSagittalRightCutPlane(renderer.getPreferences().getSagittalCutPlane() != 1);
		} else if (actionCommand.equals(SURFACE_OBLIQUE_CUT_PLANE)) {
			renderer.showObliquePlaneDialog(!renderer.getPreferences().isUsingObliqueCutPlane());
		} else if (actionCommand.equals(SURFACE_ALL_CUT_PLANES)) {
			SurfacePreferences viewPrefs = renderer.getPreferences();
			// Passes true when any of the three axis planes is off and false only when all three
			// are on, so a partly enabled set is completed first and a second click clears all of
			// them.
			renderer.setSurfaceOptionAllCutPlanes(!viewPrefs.isUsingAxialCutPlane() || !viewPrefs.isUsingCoronalCutPlane() || !viewPrefs.isUsingSagittalCutPlane());
		} else if (actionCommand.equals(SURFACE_APPEARANCE_BACKGROUND)) {
			showBackgroundDialog();
		} else if (actionCommand.equals(SURFACE_APPEARANCE_LIGHTING)) {
			showLightingDialog();
		} else if (actionCommand.equals(SURFACE_APPEARANCE_MATERIAL)) {
			// The base surface goes to the same material dialog that per-shape Material commands
			// use; for the base surface that dialog also carries the viewer's threshold.
			showMaterialDialog(renderer.getBaseSurface());
		} else if (actionCommand.equals(SURFACE_APPEARANCE_TRANSFORM)) {
			showTransformDialog();
		} else if (actionCommand.equals(WINDOW_MAXIMIZE)) {
			renderer.selectWindowMenuOptionMaximize();
		} else if (actionCommand.equals(WINDOW_MINIMIZE)) {
			renderer.selectWindowMenuOptionMinimize();
		} else if (actionCommand.equals(WINDOW_ZOOM_IN)) {
			renderer.selectWindowMenuOptionZoomIn();
		} else if (actionCommand.equals(WINDOW_ZOOM_OUT)) {
			renderer.selectWindowMenuOptionZoomOut();
		} else if (actionCommand.equals(WINDOW_STICKY)) {
			// Registers this viewer with the slice viewer's frame before toggling, then passes the
			// opposite of the frame's current sticky state.
			renderer.getViewer().getViewerFrame().addStickyWindow(renderer);
			final SurfaceFrame frame = renderer.getFrame();
			renderer.setWindowMenuOptionStick(!frame.isSticky());
		} else if (actionCommand.equals(VIEW_ORIENTATION)) {
			renderer.setViewOptionOrientation(!renderer.getPreferences().isShowOrientation());
		} else if (actionCommand.equals(VIEW_RULER)) {
			renderer.setViewOptionRuler(!renderer.getPreferences().isShowRuler());
		} else if (actionCommand.equals(VIEW_ANGLE)) {
			renderer.setViewOptionAngle(!renderer.getPreferences().isShowAngle());
		} else if (actionCommand.equals(VIEW_POSITION)) {
			renderer.setViewOptionPosition(!renderer.getPreferences().isShowPosition());
		} else if (actionCommand.equals(VIEW_SURFACE)) {
			// Like the other view toggles, this passes the new state: shown when it is hidden now.
			renderer.setViewOptionSurface(renderer.getBaseSurface().isHidden());
		} else if (actionCommand.equals(VIEW_SLICES)) {
			renderer.setViewOptionSlices(!renderer.getPreferences().isShowSlices());
		} else if (actionCommand.equals(VIEW_ROIS)) {
			renderer.setViewOptionROIs(!renderer.getPreferences().isShowDynamicROI());
		} else if (actionCommand.equals(SHAPES_LOAD)) {
			loadShapeFromFile();
		} else if (actionCommand.equals("Import AsGIFTI Labels")) {
			loadColorsFromGIFTILabelFile();
		} else if (actionCommand.equals("Import AsGIFTI RGBA")) {
			loadColorsFromGIFTIRGBAFile();
		} else if (actionCommand.equals(SHAPES_OVERLAY)) {
			//Display Dialog to add overlay-based surfaces
			final BuildSurfaceDialog dialog = new BuildSurfaceDialog(renderer.getViewer());
			// Switches the BuildSurfaceDialog to its overlay panel; the logical and ROI branches
			// below repeat this pattern with their own panel and shape kind.
			dialog.createOverlayPanel();
			final MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(
					renderer.getFrame(), dialog, "Add Overlay",
					JOptionPane.DEFAULT_OPTION);
			dialog.setDialog(jopf);
			// The raw JOptionPane is kept so the custom buttons can set its value and hide it,
			// which makes show() return with that value.
			final JOptionPane jop = jopf.getJOptionPane();
			
			//Create the Add/Add All buttons
			JButton buttonAdd = new JButton("Add");
			// Add closes the pane with YES only when passZeroThresholdCheck succeeds; otherwise
			// the dialog stays open so the settings can be corrected.
			buttonAdd.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					if(dialog.passZeroThresholdCheck()) {
						jop.setValue(JOptionPane.YES_OPTION);
						jop.setVisible(false);
					}
				}
			});
			
			JButton buttonAddAll = new JButton("Add All");
			// Add All closes with CANCEL so the single-shape block below is skipped, then starts
			// the threaded build of every overlay with the same parameters.
			buttonAddAll.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					if(dialog.passZeroThresholdCheck()) {
						jop.setValue(JOptionPane.CANCEL_OPTION);
						jop.setVisible(false);
						addAllOverlays(dialog.getBuildParameters());
					}
				}
			});
			
			final Object[] options = {
					buttonAdd,
					buttonAddAll
			};
			jopf.setOptions(options);
			
			jopf.setInitialValue(buttonAdd);

			// show() blocks until a button hides the pane and returns its value; any value other
			// than YES builds nothing here.
			final int selection = jopf.show();
			
			if(selection == JOptionPane.YES_OPTION) {
				final SurfaceBuildParameters params = dialog.getBuildParameters();
				// The recorded arguments are null, the shape kind and the packed RGB color,
				// followed by the SurfaceBuildParameters fields in order. Every addShapeFrom call
				// in this class uses the same sixteen-entry layout, so any change must be made in
				// all of them.
				renderer.recordAction("addShapeFromOverlay", new String[] {
						null,
						ScriptUtils.convertString("Overlay"),
						String.valueOf(dialog.getSolidColor().getRGB()),
						String.valueOf(params.getThreshold()),
						ScriptUtils.convertBoolean(params.isUseShrinkWrap()),
						ScriptUtils.convertBoolean(params.isUseNegative()),
						ScriptUtils.convertBoolean(params.isUseImageSmoothing()),
						String.valueOf(params.getFilterFWHM()),
						String.valueOf(params.getFilterSize()),
						String.valueOf(params.getResX()),
						String.valueOf(params.getResY()),
						String.valueOf(params.getResZ()),
						ScriptUtils.convertBoolean(params.isUseSurfaceSmoothing()),
						String.valueOf(params.getFeatureError()),
						String.valueOf(params.getFeatureAngle()),
						String.valueOf(params.getNumSmoothingIterations())
				}, true);
				// The overlay is looked up by the index the dialog reports, and its Volume is
				// passed to a factory built from the parameters and the viewer's main volume.
				final Volume overlay = renderer.getViewer().getOverlayManager().getOverlay(dialog.getOverlayIndex()).getVolume();
				final SurfaceFactory factory = new SurfaceFactory(params, renderer.getViewer().getVolume());
				factory.createOverlaySurface(renderer, overlay, dialog.getShapeName(), dialog.getSolidColor());
			}
		} else if (actionCommand.equals(SHAPES_LOGICAL)) {
			//Display Dialog to add logical-based surfaces
			final BuildSurfaceDialog dialog = new BuildSurfaceDialog(renderer.getViewer());
			// Same flow as the overlay branch, but with the logical panel, the addShapeFromLogical
			// record and Add All routed to addAllLogicals.
			dialog.createLogicalPanel();
			final MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(
					renderer.getFrame(), dialog, "Add Logical", JOptionPane.DEFAULT_OPTION);
			dialog.setDialog(jopf);
			final JOptionPane jop = jopf.getJOptionPane();
			
			//Create the Add/Add All buttons
			JButton buttonAdd = new JButton("Add");
			buttonAdd.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					if(dialog.passZeroThresholdCheck()) {
						jop.setValue(JOptionPane.YES_OPTION);
						jop.setVisible(false);
					}
				}
			});
			
			JButton buttonAddAll = new JButton("Add All");
			buttonAddAll.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					if(dialog.passZeroThresholdCheck()) {
						jop.setValue(JOptionPane.CANCEL_OPTION);
						jop.setVisible(false);
						addAllLogicals(dialog.getBuildParameters());
					}
				}
			});
			
			final Object[] options = {
				buttonAdd,
				buttonAddAll
			};
			jopf.setOptions(options);
			
			jopf.setInitialValue(buttonAdd);
			
			final int selection = jopf.show();
			
			if(selection == JOptionPane.YES_OPTION) {
				final SurfaceBuildParameters params = dialog.getBuildParameters();
				renderer.recordAction("addShapeFromLogical", new String[] {
						null,
						ScriptUtils.convertString("Logical"),
						String.valueOf(dialog.getSolidColor().getRGB()),
						String.valueOf(params.getThreshold()),
						ScriptUtils.convertBoolean(params.isUseShrinkWrap()),
						ScriptUtils.convertBoolean(params.isUseNegative()),
						ScriptUtils.convertBoolean(params.isUseImageSmoothing()),
						String.valueOf(params.getFilterFWHM()),
						String.valueOf(params.getFilterSize()),
						String.valueOf(params.getResX()),
						String.valueOf(params.getResY()),
						String.valueOf(params.getResZ()),
						ScriptUtils.convertBoolean(params.isUseSurfaceSmoothing()),
						String.valueOf(params.getFeatureError()),
						String.valueOf(params.getFeatureAngle()),
						String.valueOf(params.getNumSmoothingIterations())
				}, true);
				final SurfaceFactory factory = new SurfaceFactory(params, renderer.getViewer().getVolume());
				// The logical is taken from the logical manager's panel list using the dialog's
				// getOverlayIndex value, the same accessor the overlay branch uses.
				factory.createLogicalSurface(renderer, renderer.getViewer().getLogicalManager().getLogicalPanels().get(dialog.getOverlayIndex()).getLogical(), dialog.getShapeName(), dialog.getSolidColor());
			}
		} else if (actionCommand.equals(SHAPES_ROI)) {
			//Display Dialog to add ROI-based surfaces
			final BuildSurfaceDialog dialog = new BuildSurfaceDialog(renderer.getViewer());
			// Same flow again, with the ROI panel, the addShapeFromROI record and Add All routed
			// to addAllROIs.
			dialog.createROIPanel();
			final MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(
					renderer.getFrame(), dialog, "Add ROI", JOptionPane.DEFAULT_OPTION);
			dialog.setDialog(jopf);
			final JOptionPane jop = jopf.getJOptionPane();
			
			//Create the Add/Add All buttons
			JButton buttonAdd = new JButton("Add");
			buttonAdd.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					if(dialog.passZeroThresholdCheck()) {
						jop.setValue(JOptionPane.YES_OPTION);
						jop.setVisible(false);
					}
				}
			});
			
			JButton buttonAddAll = new JButton("Add All");
			buttonAddAll.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					if(dialog.passZeroThresholdCheck()) {
						jop.setValue(JOptionPane.CANCEL_OPTION);
						jop.setVisible(false);
						addAllROIs(dialog.getBuildParameters());
					}
				}
			});
			
			final Object[] options = {
				buttonAdd,
				buttonAddAll
			};
			jopf.setOptions(options);
			
			jopf.setInitialValue(buttonAdd);

			final int selection = jopf.show();
			
			if(selection == JOptionPane.YES_OPTION) {
				final SurfaceBuildParameters params = dialog.getBuildParameters();
				renderer.recordAction("addShapeFromROI", new String[] {
						null,
						ScriptUtils.convertString("ROI"),
						String.valueOf(dialog.getSolidColor().getRGB()),
						String.valueOf(params.getThreshold()),
						ScriptUtils.convertBoolean(params.isUseShrinkWrap()),
						ScriptUtils.convertBoolean(params.isUseNegative()),
						ScriptUtils.convertBoolean(params.isUseImageSmoothing()),
						String.valueOf(params.getFilterFWHM()),
						String.valueOf(params.getFilterSize()),
						String.valueOf(params.getResX()),
						String.valueOf(params.getResY()),
						String.valueOf(params.getResZ()),
						ScriptUtils.convertBoolean(params.isUseSurfaceSmoothing()),
						String.valueOf(params.getFeatureError()),
						String.valueOf(params.getFeatureAngle()),
						String.valueOf(params.getNumSmoothingIterations())
				}, true);
				final SurfaceFactory factory = new SurfaceFactory(params, renderer.getViewer().getVolume());
				// ROIs are passed as the ROI manager plus the selected ROI number, not as a
				// volume.
				factory.createROISurface(renderer, renderer.getViewer().getROIManager(), dialog.getROINum(), dialog.getShapeName(), dialog.getSolidColor());
			}
		} else if (actionCommand.startsWith(SHAPES_HIDE)) {
			//Get the shape referenced by this event
			final String hash = actionCommand.substring(SHAPES_HIDE.length());
			// Everything after the prefix is the shape key; an unknown key gives null, and the
			// branch then does nothing.
			final CompositeSurface shape = renderer.getShape(hash);
			
			//Toggle visibility of the given shape
			if(shape != null) {
				shape.setHidden(!shape.isHidden());
				renderer.updateSurface();
			}
		} else if (actionCommand.startsWith(SHAPES_REMOVE)) {
			//Get the shape referenced by this event
			final String hash = actionCommand.substring(SHAPES_REMOVE.length());
			final CompositeSurface shape = renderer.getShape(hash);
			
			//Remove the given shape
			if(shape != null) {
				// The removal is recorded first, and only when the key resolves to a shape.
				renderer.recordAction("removeSurface", new String[] {null}, true);
				renderer.removeShape(hash);
			}
		} else if (actionCommand.startsWith(SHAPES_MATERIAL)) {
			//Get the shape referenced by this event
			final String hash = actionCommand.substring(SHAPES_MATERIAL.length());
			final CompositeSurface shape = renderer.getShape(hash);
			
			//Display a Material Dialog for the shape
			if(shape != null) {
				showMaterialDialog(shape);
			}
		} else if (actionCommand.equals(SHAPES_MEASURE_ALL)) {
			// Recorded once as measureAll; the individual measurements below are not recorded
			// separately.
			renderer.recordAction("measureAll");
			final Vector<CompositeSurface> shapes = renderer.getShapes();
			final Collection<MarkerLine> markerLines = renderer.getMarkerLines();
			//Measure each shape
			Iterator<CompositeSurface> itShapes = shapes.iterator();
			while(itShapes.hasNext()) {
				final CompositeSurface addedShape = itShapes.next();
				// The base surface is skipped here because the Surface Measure command handles it
				// on its own.
				if(!addedShape.isBaseSurface()) {
					renderer.measureSurfaceArea(addedShape);
					renderer.measureSurfaceVolume(addedShape);
				}
			}
			
			//Measure each line
			Iterator<MarkerLine> itMarkerLines = markerLines.iterator();
			while(itMarkerLines.hasNext()) {
				final MarkerLine ml = itMarkerLines.next();
				// Every marker line is measured after the shapes, with no check of its visibility.
				renderer.measureLine(ml);
			}
		} else if (actionCommand.startsWith(SHAPES_MEASURE)) {
			//Get the shape referenced by this event
			final String hash = actionCommand.substring(SHAPES_MEASURE.length());
			final CompositeSurface shape = renderer.getShape(hash);
			
			//Measure the surface area of the given shape
			if(shape != null) {
				// Area and volume are recorded as two separate script calls and then measured in
				// the same order.
				renderer.recordAction("runSurfaceAreaStats", new String[] {null}, true);
				renderer.recordAction("runSurfaceVolumeStats", new String[] {null}, true);
				renderer.measureSurfaceArea(shape);
				renderer.measureSurfaceVolume(shape);
			}
		} else if (actionCommand.startsWith(SHAPES_TRANSFORM)) {
			//Get the shape referenced by this event
			final String hash = actionCommand.substring(SHAPES_TRANSFORM.length());
			final CompositeSurface shape = renderer.getShape(hash);
			
			//Toggle use of translate/rotate/scale
			if(shape != null) {
				// Flips the shape's own transform flag; the redraw after the null check runs even
				// when the key resolves to no shape.
				shape.setUseTransform(!shape.isUseTransform());
			}
			
			renderer.updateSurface();
		} else if (actionCommand.startsWith(SHAPES_HIDE_ALL)) {
			//Show or hide all shape's based on the current state
			renderer.hideAll(renderer.hasVisibleShapes());
		} else if (actionCommand.startsWith(SHAPES_REMOVE_ALL)) {
			//Display a dialog to confirm removal of all surfaces
			int value = JOptionPane.showConfirmDialog(renderer.getFrame(), "Remove all shapes?", "", JOptionPane.YES_NO_OPTION);
			
			// Only an explicit Yes removes anything; No, or closing the confirm dialog, keeps
			// every shape.
			if(value == JOptionPane.YES_OPTION) {
				renderer.removeAll();
			}						
		} else if (actionCommand.startsWith(SURFACE_MEASURE)) {
			// The base surface is named in the script by the viewer's script object name plus
			// .surfaceManager.baseSurface, the same path the material dialog records.
			renderer.recordAction("runSurfaceAreaStats", new String[]{renderer.getViewer().getScriptObjectName() + ".surfaceManager" + ".baseSurface"});
			renderer.recordAction("runSurfaceVolumeStats", new String[]{renderer.getViewer().getScriptObjectName() + ".surfaceManager" + ".baseSurface"});
			renderer.measureSurfaceArea(renderer.getBaseSurface());
			renderer.measureSurfaceVolume(renderer.getBaseSurface());
		} else if(actionCommand.startsWith(SURFACE_CINE)) {
			// CineSurface and Snapshot are constructed only for their effect; no reference to
			// either object is kept.
			new CineSurface(renderer.getViewer(), renderer);
		} else if (actionCommand.startsWith(SURFACE_SNAPSHOT)) {
			new Snapshot(renderer.getViewer(), renderer);
		} else if (actionCommand.startsWith(VIEW_SHAPES)) {
			// Matched with startsWith, so any command beginning with Shapes toggles shape
			// visibility.
			renderer.setViewOptionShapes(!renderer.getPreferences().isShowShapes());
		} else if (actionCommand.startsWith(SHAPES_MARKER_GOTO)) {
			// Recorded before parsing, so a command whose number fails to parse still leaves a
			// goToShape entry behind.
			renderer.recordAction("goToShape", new String[]{null}, true);
			String markerStr = actionCommand.substring(SHAPES_MARKER_GOTO.length());
			// The suffix must be a space, the marker number, a space and then anything. For Marker
			// Goto 5 (a) the suffix is ' 5 (a)', cutting up to the first space gives '5 (a)', and
			// cutting at the next space gives '5'. Without a space after the number, the second
			// substring throws.
			markerStr = markerStr.substring(markerStr.indexOf(' ') + 1);
			markerStr = markerStr.substring(0, markerStr.indexOf(' '));
			int number = Integer.parseInt(markerStr);
			// getMarker takes the parsed number; the Hide and Remove branches below parse their
			// suffix the same way.
			Marker marker = renderer.getMarker(number);
			renderer.goToShape(marker);
		} else if (actionCommand.startsWith(SHAPES_MARKER_HIDE)) {
			String name = actionCommand.substring(SHAPES_MARKER_HIDE.length());
			name = name.substring(name.indexOf(' ') + 1);
			name = name.substring(0, name.indexOf(' '));
			int number = Integer.parseInt(name);
			Marker marker = renderer.getMarker(number);
			marker.setVisible(!marker.isVisible());
			renderer.updateSurface();
		} else if (actionCommand.startsWith(SHAPES_MARKER_REMOVE)) {
			String name = actionCommand.substring(SHAPES_MARKER_REMOVE.length());
			name = name.substring(name.indexOf(' ') + 1);
			name = name.substring(0, name.indexOf(' '));
			int number = Integer.parseInt(name);
			// Marker removal is not recorded as a script action, unlike Remove Shape.
			renderer.removeShape(renderer.getMarker(number));
		
		} else if (actionCommand.startsWith(SHAPES_MARKER_LINE_TO_CURRENT)) {
			String markerStr = actionCommand.substring(26);
			markerStr = markerStr.substring(markerStr.indexOf(' ') + 1);
			markerStr = markerStr.substring(0, markerStr.indexOf(' '));
			int number = Integer.parseInt(markerStr);
			
			Marker marker = renderer.getMarker(number);
			// lineToShape receives null as its second argument here, while Marker Line To passes
			// an end marker.
			renderer.lineToShape(marker, null);
		} else if (actionCommand.startsWith(SHAPES_MARKER_LINE_TO)) {
			// Line To commands carry two numbered parts split by a bar. The start number comes
			// from the text between the prefix and the first bar, and the end number from the text
			// after it, each in the space-number-space form: Marker Line To 2 a| 7 b gives 2 and
			// 7. Without a bar, indexOf returns -1 and substring throws.
			String startStr = actionCommand.substring(SHAPES_MARKER_LINE_TO.length(), actionCommand.indexOf('|'));
			startStr = startStr.substring(startStr.indexOf(' ') + 1);
			startStr = startStr.substring(0, startStr.indexOf(' '));
			int startNum = Integer.parseInt(startStr);
			
			String endStr = actionCommand.substring(actionCommand.indexOf('|') + 1);
			endStr = endStr.substring(endStr.indexOf(' ') + 1);
			endStr = endStr.substring(0, endStr.indexOf(' '));
			int endNum = Integer.parseInt(endStr);
			
			Marker start = renderer.getMarker(startNum);
			Marker end = renderer.getMarker(endNum);
			renderer.lineToShape(start, end);
		} else if (actionCommand.startsWith(SHAPES_MARKER_SURFACE_TO)) {
			// Same two-part layout as Marker Line To, but the two markers are passed to
			// surfaceToShape.
			String startStr = actionCommand.substring(SHAPES_MARKER_SURFACE_TO.length(), actionCommand.indexOf('|'));
			startStr = startStr.substring(startStr.indexOf(' ') + 1);
			startStr = startStr.substring(0, startStr.indexOf(' '));
			int startNum = Integer.parseInt(startStr);
			
			String endStr = actionCommand.substring(actionCommand.indexOf('|') + 1);
			endStr = endStr.substring(endStr.indexOf(' ') + 1);
			endStr = endStr.substring(0, endStr.indexOf(' '));
			int endNum = Integer.parseInt(endStr);
			
			Marker start = renderer.getMarker(startNum);
			Marker end = renderer.getMarker(endNum);
			renderer.surfaceToShape(start, end);
		
		} else if (actionCommand.startsWith(SHAPES_MARKERLINE_GOTO_NEXT)) {
			renderer.recordAction("goToShape", new String[]{null}, true);
			String markerStr = actionCommand.substring(actionCommand.lastIndexOf(ACTION_LINE) + 4);
			markerStr = markerStr.substring(markerStr.indexOf(' ') + 1);
			markerStr = markerStr.substring(0, markerStr.indexOf(' '));
			int num = Integer.parseInt(markerStr);
			
			MarkerLine ml = renderer.getMarkerLine(num);
			renderer.goToShape(ml);
		} else if (actionCommand.startsWith(SHAPES_MARKERLINE_HIDE)) {
			// Parsed the same way as Goto Next; the line's visibility is flipped and the scene
			// redrawn.
			String name = actionCommand.substring(actionCommand.lastIndexOf(ACTION_LINE) + 4);
			name = name.substring(name.indexOf(' ') + 1);
			name = name.substring(0, name.indexOf(' '));
			int number = Integer.parseInt(name);
			MarkerLine marker = renderer.getMarkerLine(number);
			marker.setVisible(!marker.isVisible());
			renderer.updateSurface();
		} else if (actionCommand.startsWith(SHAPES_MARKERLINE_REMOVE)) {
			String name = actionCommand.substring(actionCommand.lastIndexOf(ACTION_LINE) + 4);
			name = name.substring(name.indexOf(' ') + 1);
			name = name.substring(0, name.indexOf(' '));
			int number = Integer.parseInt(name);
			// Removal goes through the same removeShape method used for markers, here given the
			// marker line.
			renderer.removeShape(renderer.getMarkerLine(number));
		} else if (actionCommand.startsWith(SHAPES_MARKERLINE_LINE_TO_CURRENT)) {
			String markerStr = actionCommand.substring(actionCommand.lastIndexOf(ACTION_LINE) + 4);
			markerStr = markerStr.substring(markerStr.indexOf(' ') + 1);
			markerStr = markerStr.substring(0, markerStr.indexOf(' '));
			int num = Integer.parseInt(markerStr);
			
			MarkerLine line = renderer.getMarkerLine(num);
			renderer.lineToShape(line, null);
		} else if (actionCommand.startsWith(SHAPES_MARKERLINE_LINE_TO)) {
			String startStr = actionCommand.substring(SHAPES_MARKERLINE_LINE_TO.length(), actionCommand.indexOf('|'));
			startStr = startStr.substring(startStr.indexOf(' ') + 1);
			startStr = startStr.substring(0, startStr.indexOf(' '));
			int startNum = Integer.parseInt(startStr);
			
			String endStr = actionCommand.substring(actionCommand.indexOf('|') + 1);
			endStr = endStr.substring(endStr.indexOf(' ') + 1);
			endStr = endStr.substring(0, endStr.indexOf(' '));
			int endNum = Integer.parseInt(endStr);
			
			MarkerLine line = renderer.getMarkerLine(startNum);
			Marker point = renderer.getMarker(endNum);
			renderer.lineToShape(line, point);
		} else if (actionCommand.startsWith(SHAPES_MARKERLINE_MEASURE)) {
			//Get the marker line referenced by this event
			String name = actionCommand.substring(actionCommand.lastIndexOf(ACTION_LINE) + 4);
			name = name.substring(name.indexOf(' ') + 1);
			name = name.substring(0, name.indexOf(' '));
			int number = Integer.parseInt(name);
			final MarkerLine ml = renderer.getMarkerLine(number);
			
			//Display the length of the given line
			renderer.measureLine(ml);
		} else if (actionCommand.equals(FILE_INFO)) {
			renderer.selectFileMenuSurfaceInfo();
		} else if (actionCommand.equals(FILE_SAVE_AS)) {
			final File loadedFile = renderer.getViewer().getLoadedFile();
			File outputFile = null;
			String filename = loadedFile.getName();
			final MangoFormat mangoFormat = new MangoFormat();
			// Starts as OK so that a format with no options panel goes straight to the save
			// chooser.
			int selection = JOptionPane.OK_OPTION;
			JPanel optionsPanel = null;
			try{
				// The first call passes the viewer. If the format class lacks that overload, the
				// error is caught, a warning is logged and the overload taking the renderer is
				// tried instead.
				optionsPanel = mangoFormat.getOptionsPanel(renderer.getSurfaces(), renderer.getShapeData(), renderer.getViewer());
			}catch(AbstractMethodError err){
				AppLogger.warn( "This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
				optionsPanel = mangoFormat.getOptionsPanel(renderer.getSurfaces(), renderer.getShapeData(), renderer);
			}catch(NoSuchMethodError err){ 
				AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
				optionsPanel = mangoFormat.getOptionsPanel(renderer.getSurfaces(), renderer.getShapeData(), renderer);
			}
			if(optionsPanel != null) {
				final MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(
						renderer.getFrame(), optionsPanel, "Export Options", JOptionPane.DEFAULT_OPTION, null);
				selection = jopf.show();
			}
			if(selection == JOptionPane.OK_OPTION) {
				// The name chosen in the options panel replaces the loaded file's name, and
				// everything from its first dot on becomes .surf: brain.nii.gz becomes brain.surf,
				// and brain becomes brain.surf too.
				filename = mangoFormat.getSelectedName();
				if(filename.indexOf('.') != -1) {
					outputFile = new File(loadedFile.getParent(), filename.substring(0, filename.indexOf('.')) + ".surf");
				} else {
					outputFile = new File(loadedFile.getParent(), filename + ".surf");
				}
	
				// The save chooser opens in the loaded file's folder with that name; null means
				// the user cancelled, and nothing is recorded or written.
				outputFile = makeSaveFileChooser(outputFile.getParent(),
						outputFile.getName(), renderer.getFrame());
				if(outputFile != null) {
					// The script records a makeFilename expression with the .surf extension
					// instead of the chosen path, plus whether lines and points are included.
					renderer.recordAction("saveAs", new String[]{
							renderer.getViewer().getScriptObjectName() + ".makeFilename(\"" + ".surf" + "\")",
							null,
							ScriptUtils.convertBoolean(mangoFormat.isIncludeLinesAndPoints())
					});
					// Writes through the viewer overload, then passes the new file to the
					// application's image browser.
					mangoFormat.writeSurfaceFile(outputFile, renderer.getSurfaces(), renderer.getShapeData(), renderer.getViewer());
					Mango.getInstance().updateImageBrowser(outputFile);
				}
			}
		} else if(actionCommand.indexOf(PLUGINS_GET_MORE) != -1) {
			// Opens the plugin list page in the system browser through DesktopUtilities.
			DesktopUtilities.openURL("http://viewer-plugins.example/plugins.html#pluginslist");
		} else if(actionCommand.startsWith(PLUGINS_DO)) {
			// Drops the bar and the character after it, so Plugin| Name gives Name.
			final String name = actionCommand.substring(actionCommand.indexOf('|') + 2);
			Mango.usePlugin(renderer.getViewer(), name);
		} else if(actionCommand.startsWith(FILE_EXPORT_AS)) {
			// The rest of the command after the prefix is the format's plugin name; exportFile
			// searches the loaded formats for it.
			String commandName = actionCommand.substring(FILE_EXPORT_AS.length());
			exportFile(commandName);
		} else if(actionCommand.startsWith(SURFACE_ANIMATE)) {
			// Animate starts or stops the animation depending on the viewer's current state.
			if(renderer.isAnimating()) {
				renderer.stopAnimation();
			} else {
				renderer.startAnimation();
			}
		}
	}


	//================================================================================
	// Private Method(s)
	//================================================================================
	
	/**
	 * Export the loaded surface to a different format specified in the given command.
	 * @param commandName Name of the export format in which to export to
	 */
	private void exportFile(String commandName){
		// All export work, including the options dialog and the save chooser, runs on a new named
		// thread, so the menu call returns at once.
		final Thread workThread = new Thread(new Runnable(){
			@Override
			public void run(){
				// The loaded formats are scanned for the first one whose plugin name equals the
				// command. Non-matching formats are skipped, and the loop breaks after the first
				// match whatever its outcome, so later formats with the same name are never tried.
				final Collection<SurfaceFormat> values = 
					SurfaceReader.getLoadedFormats().values();
				final Iterator<SurfaceFormat> it = values.iterator();
				boolean success = false;
				String message = null;
				File outputFile = null;
				while(it.hasNext()) {
					final SurfaceFormat aFormat = it.next();
					final String formatName = PluginManagerDialog.getPluginName(aFormat);
					if(!commandName.equals(formatName)) {
						continue;
					}
					// A progress meter runs in indeterminate mode for the whole attempt; the
					// finally block sets it to 100 and back to determinate mode, even on failure.
					final ProgressMeter meter = renderer.getViewerController().makeProgressMeter();
					meter.start(0, 0, 100);
					meter.setIndeterminateMode(true);
					try {
						// A fresh writer of the same class is created by reflection, so options
						// chosen here are set on a new object rather than on the registered
						// format. A class without a usable no-argument constructor ends in the
						// Instantiation or IllegalAccess handler.
						final Class<?> aClass = Class.forName(aFormat.getClass().getName());
						final SurfaceFormat surfaceWriter = (SurfaceFormat) aClass.newInstance();

						// OK by default, so a writer with no options panel goes straight to
						// choosing a file.
						int selection = JOptionPane.OK_OPTION;
						// Unlike Save As, this options call passes the renderer and has no
						// fallback overload.
						final JPanel optionsPanel = surfaceWriter.getOptionsPanel(renderer.getSurfaces(), renderer.getShapeData(), renderer);
						if(optionsPanel != null) {
							final MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(
									renderer.getFrame(), optionsPanel, "Export Options", JOptionPane.DEFAULT_OPTION, null);
							selection = jopf.show();
						}
						if(selection == JOptionPane.OK_OPTION) {
							final File loadedFile = renderer.getViewer().getLoadedFile();
							String filename = loadedFile.getName();
							// The default name swaps everything from the first dot for the
							// format's preferred extension, so scan.nii.gz with extension ext
							// becomes scan.ext.
							if(filename.indexOf('.') != -1) {
								outputFile = new File(loadedFile.getParent(), filename.substring(0, filename.indexOf('.')) + "." + aFormat.getPreferredFileExtension());
							} else {
								outputFile = new File(loadedFile.getParent(), filename + "." + aFormat.getPreferredFileExtension());
							}
							// Uses the instance overload, which supplies the renderer's frame.
							outputFile = makeSaveFileChooser(outputFile.getParent(), outputFile.getName());
					
							// A null file means the chooser was cancelled; nothing is then
							// recorded or written.
							if((outputFile != null) && (surfaceWriter != null)) {
								// The recorded call stores a makeFilename expression with the
								// writer's extension, the format name and the writer's option
								// string, not the chosen path.
								renderer.recordAction("exportTo", new String[]{
										renderer.getViewer().getScriptObjectName() + ".makeFilename(\"." + surfaceWriter.getPreferredFileExtension() + "\")",
										ScriptUtils.convertString(formatName),
										null,
										ScriptUtils.convertString(surfaceWriter.getOptions())
								}, true);
								// Tries the overload that takes the viewer and falls back to the
								// renderer overload, with a logged warning, when the plugin class
								// lacks it; an error thrown by the fallback reaches the outer
								// Error handler.
								try{
									surfaceWriter.writeSurfaceFile(outputFile, renderer.getSurfaces(), renderer.getShapeData(), renderer.getViewer());
								}catch(AbstractMethodError err){
									AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
									surfaceWriter.writeSurfaceFile(outputFile, renderer.getSurfaces(), renderer.getShapeData(), renderer);
								}catch(NoSuchMethodError err){ 
									AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
									surfaceWriter.writeSurfaceFile(outputFile, renderer.getSurfaces(), renderer.getShapeData(), renderer);
								}
								// Set only after a write returns normally.
								success = true;
							}
						}
					} catch(SurfaceFormatException sfx) {
						// Each handler logs the failure and keeps its message for the report
						// below; success stays false.
						AppLogger.error(sfx);
						message = sfx.getMessage();
					} catch(Error err) {
						AppLogger.error(err);
						message = err.getMessage();
					} catch (ClassNotFoundException ex) {
						AppLogger.error(ex);
						message = ex.getMessage();
					} catch (InstantiationException ex) {
						AppLogger.error(ex);
						message = ex.getMessage();
					} catch (IllegalAccessException ex) {
						AppLogger.error(ex);
						message = ex.getMessage();
					} finally {
						meter.setValue(100);
						meter.setIndeterminateMode(false);
					}
					break;
				}
				// A result is reported only when a target file was chosen. A write failure then
				// reports false with the message, while cancelling, finding no matching format, or
				// failing before a file was picked reports nothing, and such a failure is only
				// logged.
				if(outputFile != null) {
					renderer.surfaceFileWritten(success, outputFile, message);
				}
			}
		}, "SurfaceAction.exportFile() Thread");
		workThread.start();
	}
	
	/**
	 * Reads in the file name from a dialog and loads the surface file into
	 * this renderer as a shape.
	 */
	private void loadShapeFromFile(){
		// The chooser filters on every extension the surface reader knows and opens in the
		// viewer's save directory.
		File selectedFile = 
			makeOpenFileChooser(SurfaceReader.getFormatExtensions(), 
					renderer.getViewer().getSaveDirectory(), "All Surface Files", renderer.getFrame());
		if(selectedFile != null) {
			// The path is recorded before reading; the reader receives the viewer, this renderer
			// and a false flag.
			renderer.recordAction("addShapesFromFile", new String[]{ScriptUtils.convertString(selectedFile.toString())}, true);
			final SurfaceReader sr = new SurfaceReader();
			sr.readFile(selectedFile, renderer.getViewer(), renderer, false);
		}
	}
	
	/**
	 * Reads in the file name from a dialog and reads surface colors from a
	 * GIFTI label file.
	 */
	private void loadColorsFromGIFTILabelFile(){
		// Only .label.gii files are offered; a parse failure is shown as a Surface Error dialog
		// instead of being thrown on.
		File selectedFile = 
			makeOpenFileChooser(new String[]{".label.gii"}, 
					renderer.getViewer().getSaveDirectory(), "All Surface Files", renderer.getFrame());
		if(selectedFile != null) {
			final GiftiFormat gf = new GiftiFormat();
			try{
				gf.readLabelFile(selectedFile, renderer, renderer.getViewer());
			}catch(SurfaceFormatException sfe){
				renderer.showErrorDialog(sfe.getMessage(), "Surface Error");
			}
		}
	}
	
	/**
	 * Reads in the file name from a dialog and reads surface colors from a
	 * GIFTI rgba file.
	 */
	private void loadColorsFromGIFTIRGBAFile(){
		// Same flow as the label loader, but for .rgba.gii files through readRGBAFile.
		File selectedFile = 
			makeOpenFileChooser(new String[]{".rgba.gii"}, 
					renderer.getViewer().getSaveDirectory(), "All Surface Files", renderer.getFrame());
		if(selectedFile != null) {
			final GiftiFormat gf = new GiftiFormat();
			try{
				gf.readRGBAFile(selectedFile, renderer, renderer.getViewer());
			}catch(SurfaceFormatException sfe){
				renderer.showErrorDialog(sfe.getMessage(), "Surface Error");
			}
		}
	}


	/**
	 * Makes a file chooser to save a file. Returns the File selected by the user. 
	 * @param dir Directory in which to look for the file
	 * @param filename Name of the default filename
	 * @return The File for the file the user selected to save
	 */
	private File makeSaveFileChooser(String dir, String filename) {
		return SaveFileDialog.showSaveFileChooser(renderer.getFrame(), dir, filename);
	}

	/** 
	 * Displays a dialog for choosing a background color and applies that
	 * color if the user presses OK. Otherwise the background color is not changed.
	 */
	private void showBackgroundDialog() {
		// The dialog is seeded with both the current and the default color, so its Default button
		// can reset the choice without closing.
		final BackgroundDialog dialog = new BackgroundDialog(renderer.getBackgroundColor(), renderer.getDefaultBackgroundColor());
		final MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(
				renderer.getFrame(), dialog, "Backgound Options", JOptionPane.DEFAULT_OPTION);
		final JOptionPane jop = jopf.getJOptionPane();
		
		//Create the OK/Cancel/Default buttons
		JButton buttonOk = new JButton("OK");
		// OK and Cancel set the pane's value and hide it, which ends show(); Default only resets
		// the dialog's fields and leaves it open.
		buttonOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.YES_OPTION);
				jop.setVisible(false);
			}
		});
		
		JButton buttonCancel = new JButton("Cancel");
		buttonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.CANCEL_OPTION);
				jop.setVisible(false);
			}
		});
		
		JButton buttonDefault = new JButton("Default");
		buttonDefault.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				dialog.setToDefault();
			}
		});
		
		final Object[] options = {buttonOk, buttonCancel, buttonDefault};
		jopf.setOptions(options);
		
		jopf.setInitialValue(buttonOk);
		
		final int selection = jopf.show();
		
		// Only OK applies the color; afterwards the scene is redrawn and the frame's info panels
		// are recolored to match.
		if(selection == JOptionPane.YES_OPTION) {
			renderer.setBackgroundColor(dialog.getColor());
			renderer.updateSurface();
			renderer.getFrame().updateInfoPanelColors();
		}
	}
	
	/** 
	 * Displays a dialog for changing the lighting levels (diffuse, specular,
	 * and ambient) of the current scene.
	 * Upon a user pressing the OK button the lighting will be changed
	 * to match the settings in LightingDialog. Otherwise the temporary
	 * lighting settings are cleared.
	 */
	private void showLightingDialog() {
		// Lighting is read only from the base surface, and the result is written back into that
		// same object after the dialog closes.
		final LightingDialog dialog = new LightingDialog(renderer.getBaseSurface().getLighting(), renderer);	
		final MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(
				renderer.getFrame(), dialog, "Lighting", JOptionPane.DEFAULT_OPTION);
		final JOptionPane jop = jopf.getJOptionPane();
		
		//Create the OK/Cancel/Default buttons
		JButton buttonOk = new JButton("OK");
		buttonOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.YES_OPTION);
				jop.setVisible(false);
			}
		});
		
		JButton buttonCancel = new JButton("Cancel");
		buttonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.CANCEL_OPTION);
				jop.setVisible(false);
			}
		});
		
		JButton buttonDefault = new JButton("Default");
		buttonDefault.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				dialog.setToDefault();
			}
		});
		
		final Object[] options = {buttonOk, buttonCancel, buttonDefault};
		jopf.setOptions(options);
		
		jopf.setInitialValue(buttonOk);
		
		final int selection = jopf.show(false, true);
		// The base surface's lighting object is fetched after the dialog closes and changed in
		// place, on both the OK and the cancel path.
		final Lighting lighting = renderer.getBaseSurface().getLighting();
		if(selection == JOptionPane.YES_OPTION) {
			final Lighting dialogLighting = dialog.getLighting();
			// Records ambient, diffuse, specular and the first two direction components, in that
			// order, before the values are copied in.
			renderer.recordAction("setLighting", new String[] {
					String.valueOf(dialogLighting.getAmbient()),
					String.valueOf(dialogLighting.getDiffuse()),
					String.valueOf(dialogLighting.getSpecular()),
					String.valueOf(dialogLighting.getDirection()[0]),
					String.valueOf(dialogLighting.getDirection()[1])
			});
			lighting.setValues(dialog.getLighting());
		} else {
			lighting.setTempLighting(null);
		}
		
		// The redraw runs on both paths, so the scene reflects whichever branch ran.
		renderer.updateSurface();
	}
	
	/**
	 * Displays a dialog for changing the material options (e.g., colors,
	 * transparency, emissivity) of the given surface.
	 * Upon a user pressing OK button the material options will be changed
	 * to match the settings in MaterialDialog. Otherwise the temporary
	 * material settings are cleared.
	 */
	private void showMaterialDialog(CompositeSurface data) {
		// Only the base surface carries a threshold. Other shapes pass Float.MIN_VALUE, the
		// smallest positive float, which serves as a no-threshold marker and is checked again
		// after OK.
		float threshold = (data.isBaseSurface()) ? renderer.getThreshold() : Float.MIN_VALUE;
		final MaterialDialog dialog = new MaterialDialog(
				data.getMaterial(), data.getLighting(), renderer, data.hasColors(),
				renderer.canUseShaders(), threshold, data.isBuildFromOverlay());
		final MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(
				renderer.getFrame(), dialog, "Material", JOptionPane.DEFAULT_OPTION);
		final JOptionPane jop = jopf.getJOptionPane();
		// The dialog receives its own pane, as BuildSurfaceDialog does through setDialog.
		dialog.setOptionPane(jopf);
		
		//Create the OK/Cancel/Default buttons
		JButton buttonOk = new JButton("OK");
		buttonOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.YES_OPTION);
				jop.setVisible(false);
			}
		});
		
		JButton buttonCancel = new JButton("Cancel");
		buttonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.CANCEL_OPTION);
				jop.setVisible(false);
			}
		});
		
		JButton buttonDefault = new JButton("Default");
		buttonDefault.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				dialog.setToDefault();
			}
		});
		
		final Object[] options = {buttonOk, buttonCancel, buttonDefault};
		jopf.setOptions(options);
		
		jopf.setInitialValue(buttonOk);
		
		final int selection = jopf.show(false, true);
		final Material material = data.getMaterial();
		if(selection == JOptionPane.YES_OPTION) {
			// The four old settings are captured before setValues overwrites them, so the code
			// below can decide whether refreshing colors is enough.
			final boolean oldShowOverlayColors = material.isShowOverlayColors();
			final boolean newShowOverlayColors = dialog.isShowOverlayColors();
			final boolean oldShowThisOverlayColors = material.isShowOnlyThisOverlayColors();
			final boolean newShowThisOverlayColors = dialog.isShowThisOverlayColors();
			final float oldTransparency = material.getTransparency();
			final float newTransparency = dialog.getTransparency();
			final double oldDistance = material.getDistance();
			final double newDistance = dialog.getDistance();
			final Material dialogMaterial = dialog.getMaterial();
			String surfaceArg = null;
			// Only the base surface gets a script path; other shapes are recorded with null in
			// that slot.
			if(data == renderer.getBaseSurface()) {
				surfaceArg = renderer.getViewer().getScriptObjectName() + ".surfaceManager" + ".baseSurface";
			}
			// The values are copied first, so the recorded arguments read the material as applied;
			// the smooth-shading flag is recorded negated.
			material.setValues(dialogMaterial);
			renderer.recordAction("setMaterial", new String[] {
					surfaceArg,
					String.valueOf(material.getColor().getRGB()),
					ScriptUtils.convertBoolean(material.isShowOverlayColors()),
					ScriptUtils.convertBoolean(material.isShowOnlyThisOverlayColors()),
					ScriptUtils.convertBoolean(!material.isSmoothShading()),
					String.valueOf(material.getPolygonStyle()),
					String.valueOf(material.getTransparency()),
					String.valueOf(material.getEmissivity()),
					String.valueOf(material.getShininess()),
					String.valueOf(material.getDistance())
			});
			// When overlay color display, this-overlay-only display, transparency and distance are
			// all unchanged, only the surface's own colors are refreshed. A change to any one of
			// them runs syncOverlays on the surface instead.
			if((newShowOverlayColors == oldShowOverlayColors) && (oldShowThisOverlayColors == newShowThisOverlayColors) && (oldTransparency == newTransparency) && (oldDistance == newDistance)) {
				data.updateColors(renderer.getViewer());
			} else {
				renderer.syncOverlays(data);
			}
			if(data.isBaseSurface()) {
				// A threshold essentially equal to Float.MIN_VALUE counts as not set and leaves
				// the viewer's threshold alone; surface textures are updated either way.
				final float val = dialog.getThreshold();
				if(!MathUtilities.essentiallyEqual(val, Float.MIN_VALUE)) {
					renderer.setThreshold(val);
				}
				renderer.getViewer().updateSurfaceTextures(true);
			}
		} else {
			// Cancel clears the temporary material on the same object the dialog was given.
			material.setTempMaterial(null);
		}
		
		renderer.updateSurface();
	}
	
	/**
	 * Opens a transform dialog and applies the chosen transform to the points.
	 */
	private void showTransformDialog() {
		// Created with no arguments, so the dialog is not seeded from the viewer's current state.
		final TransformDialog dialog = new TransformDialog();
		final MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(
				renderer.getFrame(), dialog, "Transform Options", JOptionPane.DEFAULT_OPTION);
		final JOptionPane jop = jopf.getJOptionPane();

		//Create the OK/Cancel/Default buttons
		JButton buttonOk = new JButton("OK");
		buttonOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.YES_OPTION);
				jop.setVisible(false);
			}
		});
		
		JButton buttonCancel = new JButton("Cancel");
		buttonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.CANCEL_OPTION);
				jop.setVisible(false);
			}
		});
		
		JButton buttonDefault = new JButton("Default");
		buttonDefault.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				dialog.setToDefault();
			}
		});
		final Object[] options = {buttonOk, buttonCancel, buttonDefault};
		jopf.setOptions(options);
		
		jopf.setInitialValue(buttonOk);

		final int selection = jopf.show();
		if(selection == JOptionPane.YES_OPTION) {
			// The dialog's matrix is applied through transformPoints; this path neither records a
			// script action nor calls updateSurface itself.
			final float[][] xform = dialog.getXform();
			renderer.transformPoints(xform);
		}
	}
	
	/**
	 * Runs doAddAllOverlays on a new thread, so the Add All listener returns at once instead of
	 * waiting for every surface to be built.
	 */
	private void addAllOverlays(final SurfaceBuildParameters params) {
		final Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				doAddAllOverlays(params);
			}
		});
		workThread.start();
	}
	
	/**
	 * Builds one surface per occupied overlay slot, one after another, between the start and end
	 * of the viewer's indeterminate progress bar; if a build throws, the end call is skipped.
	 */
	private void doAddAllOverlays(SurfaceBuildParameters params) {
		renderer.getViewer().startIndeterminateProgressBar();
		// Null slots are skipped while the loop index keeps the slot position, and that same index
		// selects the toolbox icon and the overlay manager entry.
		final ScreenVolume[] screenVols = renderer.getViewer().getOverlayManager().getAllOverlays();
		for(int ctr = 0; ctr < screenVols.length; ctr++) {
			if(screenVols[ctr] != null) {
				ImageIcon[] icons = renderer.getViewer().getToolBox().getOverlayImageIcons();
				// The shape color is the pixel at (0, 0) of that overlay's toolbox icon, which
				// requires the icon image to be a BufferedImage.
				Color color = new Color(((BufferedImage) icons[ctr].getImage()).getRGB(0, 0));
				String name = renderer.getViewer().getOverlayManager().getOverlay(ctr).getName();
				renderer.recordAction("addShapeFromOverlay", new String[] {
						null,
						ScriptUtils.convertString("Overlay"),
						String.valueOf(color.getRGB()),
						String.valueOf(params.getThreshold()),
						ScriptUtils.convertBoolean(params.isUseShrinkWrap()),
						ScriptUtils.convertBoolean(params.isUseNegative()),
						ScriptUtils.convertBoolean(params.isUseImageSmoothing()),
						String.valueOf(params.getFilterFWHM()),
						String.valueOf(params.getFilterSize()),
						String.valueOf(params.getResX()),
						String.valueOf(params.getResY()),
						String.valueOf(params.getResZ()),
						ScriptUtils.convertBoolean(params.isUseSurfaceSmoothing()),
						String.valueOf(params.getFeatureError()),
						String.valueOf(params.getFeatureAngle()),
						String.valueOf(params.getNumSmoothingIterations())
				}, true);
				final Volume overlay = screenVols[ctr].getVolume();
				final SurfaceFactory factory = new SurfaceFactory(params, renderer.getViewer().getVolume());
				// Each factory is flagged with setSameThread(true) before building; the logical
				// variant below does not set this flag.
				factory.setSameThread(true);
				factory.createOverlaySurface(renderer, overlay, name, color);
			}
		}
		renderer.getViewer().endIndeterminateProgressBar();
	}
	
	/**
	 * Same threading pattern as addAllOverlays, for every ROI in use.
	 */
	private void addAllROIs(final SurfaceBuildParameters params) {
		final Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				doAddAllROIs(params);
			}
		});
		workThread.start();
	}
	
	/**
	 * Builds one surface per ROI index the manager reports as in use, coloring each with the
	 * ROIColor entry for that index.
	 */
	private void doAddAllROIs(SurfaceBuildParameters params) {
		renderer.getViewer().startIndeterminateProgressBar();
		List<Integer> used = renderer.getViewer().getROIManager().getUsedIndices();
		for(Integer item : used) {
			Color color = ROIColor.getColor(item);
			// The second argument to getLabel is a default of the form ROI (...), derived from the
			// index and the buffer's maximum color count.
			String name = renderer.getViewer().getROIManager().getLabel(item, "ROI (" + ROIDefaultLabels.getDefaultLabelBitPlaneOrder(item, renderer.getViewer().getROIManager().getBuffer().getMaximumColors()) + ")");
			renderer.recordAction("addShapeFromROI", new String[] {
					null,
					ScriptUtils.convertString("ROI"),
					String.valueOf(color.getRGB()),
					String.valueOf(params.getThreshold()),
					ScriptUtils.convertBoolean(params.isUseShrinkWrap()),
					ScriptUtils.convertBoolean(params.isUseNegative()),
					ScriptUtils.convertBoolean(params.isUseImageSmoothing()),
					String.valueOf(params.getFilterFWHM()),
					String.valueOf(params.getFilterSize()),
					String.valueOf(params.getResX()),
					String.valueOf(params.getResY()),
					String.valueOf(params.getResZ()),
					ScriptUtils.convertBoolean(params.isUseSurfaceSmoothing()),
					String.valueOf(params.getFeatureError()),
					String.valueOf(params.getFeatureAngle()),
					String.valueOf(params.getNumSmoothingIterations())
			}, true);
			final SurfaceFactory factory = new SurfaceFactory(params, renderer.getViewer().getVolume());
			factory.setSameThread(true);
			factory.createROISurface(renderer, renderer.getViewer().getROIManager(), item, name, color);
		}
		renderer.getViewer().endIndeterminateProgressBar();
	}
	
	/**
	 * Same threading pattern as addAllOverlays, for every non-empty logical.
	 */
	private void addAllLogicals(final SurfaceBuildParameters params) {
		final Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				doAddAllLogicals(params);
			}
		});
		workThread.start();
	}
	
	/**
	 * Empty panels are skipped, and each surface is named by its 1-based position in the full
	 * panel list, so Logical 3 keeps that name even when earlier panels are empty.
	 */
	private void doAddAllLogicals(SurfaceBuildParameters params) {
		renderer.getViewer().startIndeterminateProgressBar();
		final Vector<LogicalPanel> logicals = renderer.getViewer().getLogicalManager().getLogicalPanels();
		// A null panel list builds nothing, but the progress bar is still ended.
		if(logicals != null) {
			for(int ctr = 0; ctr < logicals.size(); ctr++) {
				final LogicalPanel lp = logicals.get(ctr);
				if(!lp.isEmptyLogical()) {
					Color color = lp.getLogical().getColor();
					renderer.recordAction("addShapeFromLogical", new String[] {
							null,
							ScriptUtils.convertString("Logical"),
							String.valueOf(color.getRGB()),
							String.valueOf(params.getThreshold()),
							ScriptUtils.convertBoolean(params.isUseShrinkWrap()),
							ScriptUtils.convertBoolean(params.isUseNegative()),
							ScriptUtils.convertBoolean(params.isUseImageSmoothing()),
							String.valueOf(params.getFilterFWHM()),
							String.valueOf(params.getFilterSize()),
							String.valueOf(params.getResX()),
							String.valueOf(params.getResY()),
							String.valueOf(params.getResZ()),
							ScriptUtils.convertBoolean(params.isUseSurfaceSmoothing()),
							String.valueOf(params.getFeatureError()),
							String.valueOf(params.getFeatureAngle()),
							String.valueOf(params.getNumSmoothingIterations())
					}, true);
					final SurfaceFactory factory = new SurfaceFactory(params, renderer.getViewer().getVolume());
					// The logical is fetched again from the manager by index rather than from lp,
					// so the panel list must not change while this loop runs.
					factory.createLogicalSurface(renderer, renderer.getViewer().getLogicalManager().getLogicalPanels().get(ctr).getLogical(), "Logical " + (ctr + 1), color);
				}
			}
		}
		renderer.getViewer().endIndeterminateProgressBar();
	}
}
