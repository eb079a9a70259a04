/*
 * Routes menu and button commands from across the viewer's interface to the matching operation on
 * a slice viewer, on the application singleton, or in a dialog built here. Each instance is bound
 * at construction to the application and, optionally, to one of a viewer, a window or a file URI.
 * actionPerformed reads the event's command string and walks one long if/else chain, so the first
 * matching branch wins and branch order decides which command applies. Several branches build
 * option panes with custom buttons; each button's listener sets the pane's value, and the code
 * after show reads that value. Private helpers open local files, DICOM folders and URLs, and every
 * command ends by refreshing the bound viewer's frame menu.
 */
package edu.garsalio.ric.mango.viewerslice.menus;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.components.MangoDropDownButton;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPaneUser;
import edu.garsalio.ric.mango.dialogs.dicomchooser.DicomChooser;
import edu.garsalio.ric.mango.dialogs.faq.GettingStarted;
import edu.garsalio.ric.mango.dialogs.modal.AddImageDialog;
import edu.garsalio.ric.mango.dialogs.modal.ColorTableManagerDialog;
import edu.garsalio.ric.mango.dialogs.modal.FilterManagerDialog;
import edu.garsalio.ric.mango.dialogs.modal.LicenseDialog;
import edu.garsalio.ric.mango.dialogs.modal.NavigationReferenceDialog;
import edu.garsalio.ric.mango.dialogs.modal.PluginManagerDialog;
import edu.garsalio.ric.mango.dialogs.modal.RawImageDialog;
import edu.garsalio.ric.mango.dialogs.modal.URLLoaderDialog;
import edu.garsalio.ric.mango.dialogs.modal.file.OpenFileDialog;
import edu.garsalio.ric.mango.dialogs.modal.file.SaveFileDialog;
import edu.garsalio.ric.mango.dialogs.modal.preferences.PreferencesDialog;
import edu.garsalio.ric.mango.dialogs.modal.utilities.InstallUtilitiesDialog;
import edu.garsalio.ric.mango.dialogs.script.ScriptManager;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerprojection.dialogs.modal.BuildProjectionDialog;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.mango.viewerslice.dialogs.cine.CineSlice;
import edu.garsalio.ric.mango.viewerslice.dialogs.histogram.HistogramPanel;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.FileSaveAsChooser;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.ROISliceRangeDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.webpage.Webpage;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.dialogs.modal.BuildSurfaceDialog;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.DesktopUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.URLUtilities;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.operations.filter.AbstractFilter;
import edu.garsalio.ric.volume.operations.filter.FilterException;
import edu.garsalio.ric.volume.operations.filter.FilterManager;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * <p>The handler for an action performed by a menu item or button throughout Mango's user interface.</p>
 */
public class ViewerMenuAction extends AbstractAction {
	
	/**
	 * <p>The text for the save action.</p>
	 */
	public static final String TEXT_SAVE = "Save";

	/**
	 * Application this action calls into. Instance helpers such as openFile, openDICOMFolder and
	 * openFromURL read the load directory from it and add viewers through it.
	 */
	private final Mango mango;
	/**
	 * Viewer that most commands act on. It is null for actions made with the application-only,
	 * file or window constructors, so those actions should only carry commands that do not touch
	 * it.
	 */
	private final SliceViewer viewer;
	/**
	 * When set, any command not matched by a branch above the file branch in actionPerformed opens
	 * this URI instead of reaching the branches below it.
	 */
	private final URI file;
	/**
	 * When set, actionPerformed only raises this window and ignores the command entirely, because
	 * this check comes first in the chain.
	 */
	private final Window frame;
	
    /**
     * Static form of the open chooser, parented to the toolbox. The caller supplies the start
     * directory, whereas the private overload below always starts in the application's load
     * directory.
     */
    public static File makeOpenFileChooser(String[] extensions, String dir, String description){
    	return OpenFileDialog.showOpenFileChooser(Mango.getInstance().getToolBox(), dir, extensions, description);
    }
    
    /**
     * Static save chooser parented to the toolbox; it starts in dir with filename suggested as the
     * name.
     */
    public static File makeSaveFileChooser(String dir, String filename){
    	return SaveFileDialog.showSaveFileChooser(Mango.getInstance().getToolBox(), dir, filename);
    }
    
    /**
     * <p>Shows the preferences dialog.</p>
     */
    public static void showPreferences(){
    	// Builds a modal pane around the preferences dialog with Save, Cancel and Defaults
    	// buttons. Only Save stores anything; Cancel closes without storing, and Defaults leaves
    	// the pane open.
    	Frame frame=Mango.getInstance().getDialogParentFrame();
    	final PreferencesDialog dialog=new PreferencesDialog(Mango.getInstance());
		final MangoFocusableOptionPane jopf=new MangoFocusableOptionPane(frame,dialog,"Preferences",-1);
		final JOptionPane jop=jopf.getJOptionPane();
		
		JButton buttonOk=new JButton("Save");
		buttonOk.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent ae) {
				// The value is set before the pane is hidden, so the pane's owner can tell which
				// button closed it.
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);
				// storePreferences writes the settings and returns true when one of the changes
				// needs a restart; the warning below depends on that flag.
				boolean needUpdate=dialog.storePreferences();
				
				// Screen slice transforms are recalculated and pushed out before the forced image
				// update and the viewer and surface redraws, so those redraws use the new settings
				// rather than the old ones.
				Mango.calculateScreenSliceTransforms();
				Mango.updateScreenTransforms();
				Mango.forceImageUpdate();
				Mango.updateAllViewers();
				Mango.updateAllSurfaces();
				Mango.getInstance().getResultsManager().updateTables();
				
				if(needUpdate){
					Mango.getInstance().showWarningDialog(
						"One or more changes require a restart of the application. ",
						"Preferences Changed"
					);
				}
			}

		});
		
		JButton buttonCancel=new JButton("Cancel");
		buttonCancel.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.CANCEL_OPTION);
				jop.setVisible(false);
			}
			
		});
		
		JButton buttonDefaults=new JButton("Defaults");
		buttonDefaults.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent ae) {
				// This only resets the dialog's fields. Nothing is stored until Save is pressed,
				// and Cancel after Defaults keeps the old preferences.
				dialog.restoreDefaults();
			}
			
		});
		
		Object[] options=new Object[]{buttonOk,buttonCancel,buttonDefaults};
		jopf.setOptions(options);
		
		// Save is the initial value, so pressing Enter by default goes through the storing path.
		jopf.setInitialValue(buttonOk);
		jopf.show(true);
    }
	
	private static final long serialVersionUID = 1L;

	/**
	 * <p>Resource text for cancel.</p>
	 */
	public static final String ACTION_CANCEL="Cancel";
	
	/**
	 * <p>String for analysis menu option: find overlay clusters.</p>
	 */
	public static final String ANALYSIS_OPTION_CLUSTER="Find Overlay Clusters";

	/**
	 * <p>String for analysis menu option: cross-section.</p>
	 */
	public static final String ANALYSIS_OPTION_CROSSSECTION="Cross-section";

	/**
	 * <p>String for analysis menu option: histogram.</p>
	 */
	public static final String ANALYSIS_OPTION_HISTOGRAM="Histogram";
	/**
	 * <p>String for analysis menu option: find roi components.</p>
	 */
	public static final String ANALYSIS_OPTION_ROI_COMPONENTS="Find ROI Components";
	
	/**
	 * <p>String for analysis menu option: time-series.</p>
	 */
	public static final String ANALYSIS_OPTION_SERIES="Series";

	/**
	 * <p>String for edit menu option: copy.</p>
	 */
	public static final String EDIT_OPTION_COPY="Copy";

	/**
	 * <p>String for edit menu option: cut.</p>
	 */
	public static final String EDIT_OPTION_CUT="Cut";
	
	/**
	 * <p>String for edit menu option: delete.</p>
	 */
	public static final String EDIT_OPTION_DELETE="Delete";
	
	/**
	 * <p>String for edit menu option: deselect all.</p>
	 */
	public static final String EDIT_OPTION_DESELECT_ALL="Deselect All";

	/**
	 * <p>String for edit menu option: paste.</p>
	 */
	public static final String EDIT_OPTION_PASTE="Paste";

	/**
	 * <p>String for edit menu option: redo.</p>
	 */
	public static final String EDIT_OPTION_REDO="Redo";
	
	/**
	 * <p>String for edit menu option: select all.</p>
	 */
	public static final String EDIT_OPTION_SELECT_ALL="Select All";

	/**
	 * <p>String for edit menu option: undo.</p>
	 */
	public static final String EDIT_OPTION_UNDO="Undo";

	/**
	 * <p>String for file menu option: image info.</p>
	 */
	public static final String FILE_OPTION_IMAGE_INFO="Image Info";
	
	/**
	 * <p>String for file menu option: remove overlays.</p>
	 */
	public static final String FILE_OPTION_REMOVE_OVERLAYS="Remove Overlays";
	
	/**
	 * <p>String for file menu option: show file.</p>
	 */
	public static final String FILE_OPTION_SHOW_FILE="Show File";
	
	/**
	 * <p>String for image menu option: set layout.</p>
	 */
	public static final String IMAGE_OPTION_LAYOUT="Create Layout...";

	/**
	 * <p>String for image menu option: take a snapshot.</p>
	 */
	public static final String IMAGE_OPTION_SNAPSHOT="Create Snapshot...";
	
	/**
	 * <p>String for image menu option: transform image. </p>
	 */
	public static final String IMAGE_OPTION_TRANSFORM="Transform...";

	/**
	 * <p>String for 'build options' option pane title.</p>
	 */
	public static final String TEXT_BUILD_OPTIONS="Build Options";
	
	/**
	 * <p>Resource text for an image URL error.</p>
	 */
	public static final String TEXT_ERROR_IMAGE_URL="There was a problem opening that image URL!\n";
	
	/**
	 * <p>Resource text for opening image error.</p>
	 */
	public static final String TEXT_OPEN_IMAGE_ERROR="Open Image Error";

	/**
	 * <p>Resource text for an ROI operation failure.</p>
	 */
	public static final String TEXT_ROI_OPERATION_FAILED="ROI Operation Failed";

	/**
	 * <p>String for view menu option: angle tool.</p>
	 */
	public static final String VIEW_OPTION_ANGLE="Angle";
	
	/**
	 * <p>String for view menu option: lower crosshairs.</p>
	 */
	public static final String VIEW_OPTION_CROSSHAIRS_LOWER="Lower Crosshairs";

	/**
	 * <p>String for view menu option: main crosshairs.</p>
	 */
	public static final String VIEW_OPTION_CROSSHAIRS_MAIN="Main Crosshairs";
	
	/**
	 * <p>String for view menu option: display orthogonal (tall).</p>
	 */
	public static final String VIEW_OPTION_DISPLAY_ORTHO_TALL="Orthogonal (Tall)";
	
	/**
	 * <p>String for view menu option: display orthogonal (wide).</p>
	 */
	public static final String VIEW_OPTION_DISPLAY_ORTHO_WIDE="Orthogonal (Wide)";
	
	/**
	 * <p>String for view menu option: display slice.</p>
	 */
	public static final String VIEW_OPTION_DISPLAY_SLICE="Slice";
	
	/**
	 * <p>String for view menu option: orientation.</p>
	 */
	public static final String VIEW_OPTION_ORIENTATION="Orientation";
	
	/**
	 * <p>String for view menu option: ruler.</p>
	 */
	public static final String VIEW_OPTION_RULER="Ruler";
	
	/**
	 * <p>String for view menu option: show all overlays.</p>
	 */
	public static final String VIEW_OPTION_SHOW_ALL_OVERLAYS="All Overlays";
	
	/**
	 * <p>String for view menu option: show labels.</p>
	 */
	public static final String VIEW_OPTION_SHOW_LABELS="Labels";
	
	/**
	 * <p>String for view menu option: show current overlay.</p>
	 */
	public static final String VIEW_OPTION_SHOW_OVERLAY_CURRENT="Current Overlay";
	
	/**
	 * <p>String for view menu option: show ROI edges.</p>
	 */
	public static final String VIEW_OPTION_SHOW_ROI_EDGE="ROI Edge";
	
	/**
	 * <p>String for view menu option: show ROI mask.</p>
	 */
	public static final String VIEW_OPTION_SHOW_ROI_MASK="ROI Mask";
	
	/**
	 * <p>String for view menu option: show ROI slice statistics.</p>
	 */
	public static final String VIEW_OPTION_SHOW_ROI_STATS="ROI Slice Stats";
	
	/**
	 * <p>String for view menu option: set slice direction axial.</p>
	 */
	public static final String VIEW_OPTION_SLICE_DIRECTION_AXIAL="Set Main Slice Axial";
	
	/**
	 * <p>String for view menu option: set main slice direction coronal.</p>
	 */
	public static final String VIEW_OPTION_SLICE_DIRECTION_CORONAL="Set Main Slice Coronal";
	
	/**
	 * <p>String for view menu option: set main slice direction sagittal.</p>
	 */
	public static final String VIEW_OPTION_SLICE_DIRECTION_SAGITTAL="Set Main Slice Sagittal";
	
	/**
	 * <p>String for view menu option: set DICOM overlays (annotations).</p>
	 */
	public static final String VIEW_OPTION_DICOM_OVERLAY="Annotations";

	/**
	 * <p>String for view menu option: toggle zoom.</p>
	 */
	public static final String VIEW_ZOOM_TOGGLE="Toggle Zoom";
	
	/**
	 * <p>String for window menu option: maximize.</p>
	 */
	public static final String WINDOW_OPTION_MAXIMIZE="Maximize";

	/**
	 * <p>String for window menu option: minimize.</p>
	 */
	public static final String WINDOW_OPTION_MINIMIZE="Minimize";

	/**
	 * <p>String for window menu option: zoom in.</p>
	 */
	public static final String WINDOW_OPTION_ZOOM_IN="Zoom In";

	/**
	 * <p>String for window menu option: zoom out.</p>
	 */
	public static final String WINDOW_OPTION_ZOOM_OUT="Zoom Out";

	/**
	 * <p>Create a <code>ViewerMenuAction</code> with no command.</p>
	 * 
	 * @param mango the application
	 */
	public ViewerMenuAction (Mango mango) {
		// Every public or protected constructor delegates to the private one. Any argument not
		// passed becomes null, which puts that field on its "absent" path in actionPerformed.
		this (null,mango,null,null,null);
	}
	
	/**
	 * <p>Create a <code>ViewerMenuAction</code> with the given command label.</p>
	 * 
	 * @param name the label
	 * @param mango the application
	 */
	public ViewerMenuAction (String name,Mango mango) {
		this (name,mango,null,null,null);
	}
	
	/**
	 * <p>Create a <code>ViewerMenuAction</code> with the given command label and file.</p>
	 * 
	 * @param name the label
	 * @param mango the application
	 * @param file the file
	 */
	public ViewerMenuAction (String name,Mango mango,URI file) {
		this (name,mango,null,null,file);
	}
	
	/**
	 * <p>Create a <code>ViewerMenuAction</code> with the given command label and viewer.</p>
	 * 
	 * @param name the label
	 * @param mango the application
	 * @param viewer the viewer
	 */
	protected ViewerMenuAction (String name,Mango mango,SliceViewer viewer) {
		this (name,mango,viewer,null,null);
	}
	
	/**
	 * <p>Create a <code>ViewerMenuAction</code> with the given command label, viewer, and window.</p>
	 * 
	 * @param name the label
	 * @param mango the application
	 * @param viewer the viewer
	 * @param frame the window
	 */
	public ViewerMenuAction (String name,Mango mango,SliceViewer viewer,Window frame) {
		this (name,mango,viewer,frame,null);
	}
	
	/**
	 * <p>Create a <code>ViewerMenuAction</code> with the given command label and window.</p>
	 * 
	 * @param name the label
	 * @param mango the application
	 * @param frame the window
	 */
	public ViewerMenuAction (String name,Mango mango,Window frame) {
		this (name,mango,null,frame,null);
	}
	
	/**
	 * The name is passed to AbstractAction as the action's label. The other fields are stored as
	 * given, and at most one of viewer, frame and file is set by the delegating constructors.
	 */
	private ViewerMenuAction (String name,Mango mango,SliceViewer viewer,Window frame,URI file) {
		super (name);
		this.mango=mango;
		this.viewer=viewer;
		this.frame=frame;
		this.file=file;
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		// The command string is matched exactly in most branches. A few branches use startsWith or
		// indexOf so that decorated labels still match.
		String command=ae.getActionCommand();
		Object source=ae.getSource();
		
		// A window-bound action never reaches the command branches. Its only effect, apart from
		// the viewer refresh at the end, is bringing that window forward.
		if(frame!=null){
			frame.toFront();
		}
		else if(command.equals("Volume Stats")){
			// The statistics commands go straight to the bound viewer, which computes and reports
			// the results itself.
			viewer.doActionVolumeStats();
		}
		else if(command.equals("Time-series Stats")){
			viewer.doActionTimeseriesStats();
		}
		else if(command.equals("Time-series ROI Stats")){
			viewer.doActionTimeseriesStatsROI();
		}
		else if(command.equals("Volume ROI Stats")){
			viewer.doActionVolumeStatsROI();
		}
		else if(command.equals("Current Slice Stats")){
			viewer.doActionSliceStats();
		}
		else if(command.equals("Current Slice ROI Stats")){
			viewer.doActionSliceStatsROI();
		}
		else if(command.equals("All Slices Stats")){
			viewer.doActionAllSliceStats();
		}
		else if(command.equals("All Volumes Stats")){
			viewer.doActionAllVolumeStats();
		}
		else if(command.equals("All Slices ROI Stats")){
			viewer.doActionAllSliceStatsROI();
		}
		else if(command.equals("All Volumes ROI Stats")){
			viewer.doActionAllVolumeStatsROI();
		}
		else if(command.equals(ViewerMenuAction.VIEW_OPTION_SHOW_OVERLAY_CURRENT)){
			// The toggles read the viewer's current state and set its opposite, so one menu item
			// serves as both on and off.
			viewer.setViewOptionShowCurrentOverlay(!viewer.isShowingCurrentOverlay());
		}
		else if(command.equals(ViewerMenuAction.VIEW_OPTION_SHOW_ALL_OVERLAYS)){
			viewer.setViewOptionShowAllOverlays(!viewer.isShowingAllOverlay());
		}
		else if(command.equals("Hide Results") || command.equals("Show Results")){
			// The source is cast to JMenuItem, so this branch expects the event to come from a
			// menu item. Both labels match this branch, and the label is flipped to describe what
			// the next click will do.
			JMenuItem menuItem=(JMenuItem)source;
			
			if(Mango.getInstance().getResultsManager().isVisible()){
				Mango.getInstance().getResultsManager().setVisible(false);
				menuItem.setText("Show Results");
			}
			else{
				// The ICONIFIED bit is tested with a mask because the frame state may carry other
				// flags too. The window is restored first so that making it visible does not leave
				// it minimized.
				if((Mango.getInstance().getResultsManager().getState() & Frame.ICONIFIED)!=0){
					Mango.getInstance().getResultsManager().setState(Frame.NORMAL);
				}
				
				Mango.getInstance().getResultsManager().setVisible(true);
				menuItem.setText("Hide Results");
			}
		}
		else if(command.equals(ViewerMenuAction.VIEW_OPTION_SHOW_ROI_EDGE)){
			// While the viewer hides ROIs this always passes true. Examples: edge shown and not
			// hidden gives false, which turns the edge off; edge shown and hidden gives true,
			// which keeps it on and reveals it.
			viewer.setViewOptionROIEdge(!viewer.isShowingROIEdge() || viewer.isViewerHideROI());
		}
		else if(command.equals(ViewerMenuAction.VIEW_OPTION_SHOW_ROI_MASK)){
			// Same rule as the ROI edge toggle, applied to the mask: while ROIs are hidden, the
			// mask option is forced on rather than flipped.
			viewer.setViewOptionROIMask(!viewer.isShowingROIMask() || viewer.isViewerHideROI());
		}
		else if(command.equals("Build Projection...")){
			// In applet mode the pane is parented to the applet, otherwise to the viewer's frame.
			// The same split is used for the surface dialog below.
			BuildProjectionDialog dialog=new BuildProjectionDialog(viewer);
			MangoFocusableOptionPane jopf=null;
			
			if(mango.isApplet()){
				jopf=new MangoFocusableOptionPane((MangoFocusableOptionPaneUser)Mango.getMangoApplet(),dialog,TEXT_BUILD_OPTIONS,-1);
			}
			else{
				jopf=new MangoFocusableOptionPane(viewer.getFrame(),dialog,TEXT_BUILD_OPTIONS,-1);
			}
			
			int selection=jopf.show();
			
			if(selection==JOptionPane.OK_OPTION){
				// Any existing projection is cleared and dropped before the new build, so that
				// only one projection belongs to the viewer at a time.
				if(viewer.getProjection()!=null){
					// A build that never finished has no view to clear.
					if(viewer.getProjection().getProjectionView()!=null){
						viewer.getProjection().getProjectionView().clear();
					}
					viewer.setProjection(null);
				}
				
				// Parameters are read only after OK, so a cancelled dialog leaves the current
				// projection untouched.
				viewer.buildProjection(dialog.getParameters());
			}
		}
		else if(command.equals("Build Surface...")){
			// If a surface already exists, its window is shown before the build dialog opens, so
			// the user can see what a new build would replace.
			SurfaceViewer renderer=viewer.getSurfaceRender();
			
			if(renderer!=null){
				renderer.getFrame().setVisible(true);
			}
			
			final BuildSurfaceDialog dialog=new BuildSurfaceDialog(viewer);
			// The surface panel is created before the pane is built. setDialog then gives the
			// dialog a reference to its pane.
			dialog.createSurfacePanel();
			final MangoFocusableOptionPane jopf;
			
			if(mango.isApplet()){
				jopf=new MangoFocusableOptionPane((MangoFocusableOptionPaneUser)Mango.getMangoApplet(),dialog,TEXT_BUILD_OPTIONS,-1);
			}
			else{
				jopf=new MangoFocusableOptionPane(viewer.getFrame(),dialog,TEXT_BUILD_OPTIONS,-1);
			}
			
			dialog.setDialog(jopf);
			final JOptionPane jop=jopf.getJOptionPane();
			
			JButton buttonOk=new JButton("OK");
			buttonOk.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent ae) {
					// OK closes the pane only when the zero-threshold check passes; otherwise the
					// pane stays open for correction.
					if(dialog.passZeroThresholdCheck()){
						jop.setValue(JOptionPane.OK_OPTION);
						jop.setVisible(false);
					}
				}
				
			});
			
			JButton buttonCancel=new JButton("Cancel");
			buttonCancel.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent ae) {
					jop.setValue(JOptionPane.CANCEL_OPTION);
					jop.setVisible(false);
				}
				
			});
			
			JButton buttonLoad=new JButton("Load...");
			buttonLoad.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent ae) {
					// The file chooser is parented to the pane's dialog so that it opens above the
					// pane.
					File selectedFile = OpenFileDialog.showOpenFileChooser(jopf.getJDialog(),mango.getLoadFileDirectory(),SurfaceReader.getFormatExtensions(),"All Surface Files");
					
					if(selectedFile!=null){
						dialog.setVisible(false);
						// The load is recorded for scripting before the file is read, so a
						// recorded script replays it in the same order.
						viewer.recordAction("loadSurface",new String[]{ScriptUtils.convertString(selectedFile.toString())},true);
						SurfaceReader sr=new SurfaceReader();
				        sr.readFile(selectedFile,viewer,viewer,true);
				        // The value is set to CANCEL_OPTION after a load, so the build step after
				        // show is skipped and the loaded surface is not followed by a new build.
				        jop.setValue(JOptionPane.CANCEL_OPTION);
				        jop.setVisible(false);
					}
					
				}
				
			});		

			Object[] options=null;
			
			// In applet mode the Load button is left out, so only OK and Cancel are offered.
			if(mango.isApplet()){
				options=new Object[]{buttonOk,buttonCancel};
			}
			else{
				options=new Object[]{buttonOk,buttonCancel,buttonLoad};
			}
				
			jopf.setOptions(options);
			jopf.setInitialValue(buttonOk);
			
			int selection=jopf.show();

			if(selection==JOptionPane.OK_OPTION){
				viewer.buildSurface(dialog.getBuildParameters(),false);
			}
		}
		else if(command.equals(ViewerMenuAction.VIEW_OPTION_DISPLAY_ORTHO_TALL)){
			viewer.setViewOptionDisplayOrthoTall();
		}
		else if(command.equals(ViewerMenuAction.VIEW_OPTION_DISPLAY_ORTHO_WIDE)){
			viewer.setViewOptionDisplayOrthoWide();
		}
		else if(command.equals(ViewerMenuAction.VIEW_OPTION_DISPLAY_SLICE)){
			viewer.setViewOptionDisplaySlice();
		}
		else if(command.equals(ViewerMenuAction.FILE_OPTION_IMAGE_INFO)){
			viewer.showImageInfoDialog();
		}
		else if(command.equals(FILE_OPTION_SHOW_FILE)){
			viewer.showFile();
		}
		else if(command.equals("User Guide")){
			openUserGuide();
		}
		else if(command.equals("Getting Started")){
			GettingStarted.showInFrame(mango);
		}
		else if(command.equals("Video Tutorials")){
			DesktopUtilities.openURL("http://imaging.example/viewer/videos.html");
		}
		else if(command.equals("Quit")){
			mango.exitProgram();
		}
		else if(command.equals("About Mango")){
			mango.showAbout();
		}
		else if(command.equals("Preferences...")){
			showPreferences();
		}
		else if(command.equals(VIEW_OPTION_CROSSHAIRS_MAIN)){
			viewer.setViewOptionMainCrosshairs(!viewer.isShowingMainCrosshairs());
		}
		else if(command.equals(VIEW_OPTION_CROSSHAIRS_LOWER)){
			viewer.setViewOptionLowerCrosshairs(!viewer.isShowingLowerCrosshairs());
		}
		else if(command.equals("Close")){
			viewer.close();
		}
		else if(command.equals("Close All")){
			// After the viewers are closed, any other windows still associated with the toolbox
			// are disposed as well.
			mango.closeAllViewers();
			Mango.getInstance().getToolBox().disposeAssociatedWindows();
		}
		else if(command.equals(TEXT_SAVE)){
			viewer.saveViewer(false);
		}
		else if(command.equals("Save As...")){
			// The chooser is shown with the viewer as parent; the returned value says whether a
			// file was approved.
			FileSaveAsChooser fileChooser=new FileSaveAsChooser(mango,viewer);
			int value=fileChooser.showSaveDialog(viewer);
			// The preview is turned off whatever the user chose, including Cancel.
			viewer.setShowPreview(false);
            
            if(value==JFileChooser.APPROVE_OPTION){
            	// When a histogram exists, its window is detached from its parent frame and then
            	// disposed before saving.
            	HistogramPanel hist=viewer.getHistogram();
            	if(hist!=null){
            		JFrame histogramWindow=hist.getHistogramDialog();
            		hist.setParentFrame(null);
            		if(histogramWindow!=null){
            			histogramWindow.dispose();
            		}
            	}
            	
            	// Without fit precision and without thresholding, the image is saved at once with
            	// every option read from the chooser.
            	if(!fileChooser.isUsingFitPrecision() && !fileChooser.isThreshold()){
            		File selectedFile=fileChooser.getSaveAsFile();
                	viewer.saveImageAs(selectedFile, fileChooser.getSelectedTransform(), fileChooser.getSelectedOverlay(), fileChooser.getOrientation(),
    					fileChooser.getSelectedFileImageType(), fileChooser.getSelectedFileHeaderType(),fileChooser.isApplyDataScales(),
    					fileChooser.isNearestNeighbor(),fileChooser.isTrilinear(),fileChooser.isSinc(),
    					fileChooser.isThreshold(),fileChooser.isMix(),fileChooser.isCompress(),fileChooser.isUsingFitPrecision(),fileChooser.isMaintainZero(),
    					fileChooser.getSelectedImageBounds(),fileChooser.getSelectedSizeX(),fileChooser.getSelectedSizeY(),fileChooser.getSelectedSizeZ(),fileChooser.getSelectedSizeT(),
    					false);
            	}
            	else{
            		// With fit precision or thresholding, the chooser is stored on the viewer and
            		// an asynchronous range search starts over the chosen bounds of the base
            		// volume. No save call is made here in this case.
            		viewer.setSaveAsAfterRangeUpdate(fileChooser);
            		viewer.getBaseScreenVolume().getVolume().findRangeInBoundsAsync(viewer.getBaseScreenVolume(), fileChooser.getSelectedImageBounds());
            	}
            }
		}
		else if(command.equals("Reload")){
			viewer.reloadImage();
		}
		else if(command.equals("Left-Right")||command.equals("Flip Left-Right")){
			// The axis index for flipping is 2 for left-right, 1 for anterior-posterior and 0 for
			// superior-inferior, as the three flip branches show.
			Volume screenVolume=viewer.getCurrentScreenVolume().getVolume();
			Volume baseVolume=viewer.getBaseScreenVolume().getVolume();
			
			// This is an identity comparison. When the current screen volume is the base, the
			// whole viewer is flipped; otherwise only that selected volume is flipped.
			if(screenVolume==baseVolume){
				viewer.flipAlongAxis(2);
			}
			else{
				viewer.flipAlongAxis(screenVolume,2);
			}
		}
		else if(command.equals("Anterior-Posterior")||command.equals("Flip Anterior-Posterior")){
			Volume screenVolume=viewer.getCurrentScreenVolume().getVolume();
			Volume baseVolume=viewer.getBaseScreenVolume().getVolume();

			if(screenVolume==baseVolume){
				viewer.flipAlongAxis(1);
			}
			else{
				viewer.flipAlongAxis(screenVolume,1);
			}
		}
		else if(command.equals("Superior-Inferior")||command.equals("Flip Superior-Inferior")){
			Volume screenVolume=viewer.getCurrentScreenVolume().getVolume();
			Volume baseVolume=viewer.getBaseScreenVolume().getVolume();
			
			if(screenVolume==baseVolume){
				viewer.flipAlongAxis(0);
			}
			else{
				viewer.flipAlongAxis(screenVolume,0);
			}
		}
		else if(command.equals("Origin...")){
			viewer.editOrigin();
		}
		else if(command.equals("Voxel...")){
			viewer.editPixel();
		}
		else if(command.equals("Notes...")){
			viewer.editNotes();
		}
		else if(command.equals("Update to Image Range")){
			viewer.updateImageRange();
		}
		else if(command.equals("Update to Series Range")){
			viewer.updateSeriesRange();
		}
		else if(command.equals(ViewerMenuAction.EDIT_OPTION_CUT)){
			viewer.doCut(false);
		}
		else if(command.equals(ViewerMenuAction.EDIT_OPTION_COPY)){
			viewer.doCopy(false);
		}
		else if(command.equals(ViewerMenuAction.EDIT_OPTION_PASTE)){
			viewer.doPaste(false);
		}
		else if(command.equals(EDIT_OPTION_SELECT_ALL)){
			viewer.doSelectAll();
		}
		else if(command.equals(EDIT_OPTION_DESELECT_ALL)){
			viewer.deselectAll();
		}
		else if(command.equals("Open Image...")){
			openFile();
		}
		else if(command.equals("Open Online Image...")){
			openFromURL(0);
		}
		else if(command.equals("Open Sample Image")){
			// The bundled sample image is unpacked to a file, and that file is then opened as a
			// new viewer.
			File samplefile=Mango.unpackStandardImage();
			mango.addViewer(samplefile);
		}
		else if(command.equals("Load Online Overlay...")){
			openFromURL(1);
		}
		else if(command.equals("Load Online ROI...")){
			openFromURL(2);
		}
		else if(command.equals("Open DICOM Folder...")){
			openDICOMFolder();
		}
		else if(command.equals("Open Raw Image...")){
			final RawImageDialog dialog=new RawImageDialog(mango);
			Frame frame=Mango.getInstance().getDialogParentFrame();
			MangoFocusableOptionPane jopf=new MangoFocusableOptionPane(frame,dialog,"Open Raw Image",-1,null);
			final JOptionPane jop=jopf.getJOptionPane();
			
			JButton buttonOpen=new JButton("Open");
			buttonOpen.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent ae) {
					boolean success=dialog.openImage();
					
					if(success){
						jop.setValue(JOptionPane.OK_OPTION);
						jop.setVisible(false);
					}
				}
				
			});
			
			JButton buttonCancel=new JButton("Cancel");
			buttonCancel.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent ae) {
					jop.setValue(JOptionPane.CANCEL_OPTION);
					jop.setVisible(false);
				}
				
			});
			
			Object[] options=new Object[]{buttonOpen,buttonCancel};
			jopf.setOptions(options);
			
			jopf.setInitialValue(buttonOpen);
			jopf.show(true);
		}
		else if(command.equals("Add New Image...")){
			final AddImageDialog dialog=new AddImageDialog(mango);
			Frame frame=Mango.getInstance().getDialogParentFrame();
			MangoFocusableOptionPane jopf=new MangoFocusableOptionPane(frame,dialog,"Add New Image",-1,null);
			final JOptionPane jop=jopf.getJOptionPane();
			
			JButton buttonOpen=new JButton("Add");
			buttonOpen.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent ae) {
					boolean success=dialog.addImage();
					
					if(success){
						jop.setValue(JOptionPane.OK_OPTION);
						jop.setVisible(false);
					}
				}
				
			});
			
			JButton buttonCancel=new JButton("Cancel");
			buttonCancel.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent ae) {
					jop.setValue(JOptionPane.CANCEL_OPTION);
					jop.setVisible(false);
				}
				
			});
			
			Object[] options=new Object[]{buttonOpen,buttonCancel};
			jopf.setOptions(options);
			
			jopf.setInitialValue(buttonOpen);
			jopf.show(true);
			
		}
		else if(command.equals("Load ROI...")){
			// The private chooser starts in the load directory. After a successful load, the
			// chosen file's folder becomes the last accessed directory.
			File selectedFile=makeOpenFileChooser(null,"All Files");
			
            if(selectedFile!=null){
            	viewer.loadROI(selectedFile.toURI(), false);
            	mango.setLastAccessedDirectory(selectedFile.getParent());
            }
		}
		else if(command.equals("Add Overlay...")){
			File selectedFile=makeOpenFileChooser(null,"All Files");
			// The toolbox selection mode is reset to 0 even when no file was chosen.
			mango.getToolBox().setSelectionMode(0);
			
            if(selectedFile!=null){
            	// The script record holds the path and the parametric flag. It is false here and
            	// true in the parametric branch, matching the last argument of loadOverlay.
            	viewer.recordAction("addOverlay",new String[]{ScriptUtils.convertString(selectedFile.toString()),ScriptUtils.convertBoolean(false)},true);
            	viewer.loadOverlay(selectedFile.toURI(),viewer.getOverlayManager().getNextLUTType(), false);
            	mango.setLastAccessedDirectory(selectedFile.getParent());
            }
		}
		else if(command.equals("Add Parametric Overlay...")){
			File selectedFile=makeOpenFileChooser(null,"All Files");
			
            if(selectedFile!=null){
            	viewer.recordAction("addOverlay",new String[]{ScriptUtils.convertString(selectedFile.toString()),ScriptUtils.convertBoolean(true)},true);
            	viewer.loadOverlay(selectedFile.toURI(),viewer.getOverlayManager().getNextLUTType(), true);
            	mango.setLastAccessedDirectory(selectedFile.getParent());
            }
		}
		else if(file != null){
			if(FileUtilities.uriIsFile(file)){
				File aFile=null;
				// Absolute URIs go through File(URI). Relative ones are built from the URI's text,
				// because File(URI) only accepts absolute URIs.
				if (file.isAbsolute()) {
						aFile = new File(file);
				} else {
					aFile = new File(file.toString());
				}
			
				// An existing directory is opened as a DICOM folder, and an existing plain file is
				// opened as a new viewer.
				if(aFile.exists()){
					if(aFile.isDirectory()){
						makeDICOMChooser(aFile);
					}
					else{
						mango.addViewer(aFile);
					}
				}
				else{
					// A missing file opens the chooser in its parent folder. For a name with no
					// parent component, getParent is null, and openFile then falls back to the
					// load directory.
					openFile(aFile.getParent());
				}
			}
			else{
				// Any URI that is not a file URI is handed to the URL opener as text.
				openImageURL(file.toString());
			}
		}
		else if(command.equals("Overlay Onto...")){
			viewer.showOverlayOntoDialog();
		}
		else if(command.equals(WINDOW_OPTION_MINIMIZE)){
			viewer.selectWindowMenuOptionMinimize();
		}
		else if(command.equals(WINDOW_OPTION_MAXIMIZE)){
			viewer.selectWindowMenuOptionMaximize();
		}
		else if(command.equals(WINDOW_OPTION_ZOOM_IN)){
			viewer.selectWindowMenuOptionZoomIn();
		}
		else if(command.equals(WINDOW_OPTION_ZOOM_OUT)){
			viewer.selectWindowMenuOptionZoomOut();
		}
		else if(command.equals("Minimize All")){
			// Each viewer is minimized, and every associated window of each viewer is iconified as
			// well.
			Vector<SliceViewer>allViewers=mango.getAllViewers();
			SliceViewer current;
			ViewerAssociated[] otherWindows;
			
			for(int i=0;i<allViewers.size();i++){
				current=allViewers.elementAt(i);
				current.selectWindowMenuOptionMinimize();
				otherWindows=current.getAllAssociatedWindows();
				
				if(otherWindows!=null){
					for(int j=0;j<otherWindows.length;j++){
						otherWindows[j].getWindow().setState(Frame.ICONIFIED);
					}
				}
			}
			
			// Only the image browser, results and console windows that are currently visible are
			// iconified.
			if(Mango.getInstance().getImageBrowser().isVisible()){
				Mango.getInstance().getImageBrowser().setState(Frame.ICONIFIED);
			}

			if(Mango.getInstance().getResultsManager().isVisible()){
				Mango.getInstance().getResultsManager().setState(Frame.ICONIFIED);
			}
			
			if(Mango.getInstance().getConsole().isVisible()){
				Mango.getInstance().getConsole().setState(Frame.ICONIFIED);
			}
		
			Mango.getInstance().getToolBox().minimizeAllAssociatedWindows();
		}
		else if(command.equals("Bring All to Front")){
			// Unlike Minimize All, this restores the browser, results and console windows without
			// first checking whether they are visible.
			Mango.getInstance().getImageBrowser().setState(Frame.NORMAL);
			Mango.getInstance().getResultsManager().setState(Frame.NORMAL);	
			Mango.getInstance().getConsole().setState(Frame.NORMAL);
			
			Mango.getInstance().getConsole().toFront();
			Mango.getInstance().getResultsManager().toFront();
			Mango.getInstance().getImageBrowser().toFront();
			Mango.getInstance().getToolBox().bringToFrontAllAssociatedWindows();
			
			// The toolbox's current viewer is captured here so that it can be raised again after
			// the loop.
			SliceViewer current, aViewer=Mango.getInstance().getToolBox().getCurrentViewer();
			ViewerAssociated[] otherWindows;
			Vector<SliceViewer>allViewers=mango.getAllViewers();
			
			for(int i=0;i<allViewers.size();i++){
				current=allViewers.elementAt(i);
				otherWindows=current.getAllAssociatedWindows();
				
				if(otherWindows!=null){
					for(int j=0;j<otherWindows.length;j++){
						otherWindows[j].getWindow().setState(Frame.NORMAL);
						otherWindows[j].getWindow().toFront();
					}
				}
				
				current.getViewerFrame().setState(Frame.NORMAL);
				current.frameToFront();
			}
			
			// The current viewer and its windows are raised once more after the loop, so they end
			// up on top of every other viewer.
			if(aViewer!=null){
				otherWindows=aViewer.getAllAssociatedWindows();
				
				if(otherWindows!=null){
					for(int j=0;j<otherWindows.length;j++){
						otherWindows[j].getWindow().setState(Frame.NORMAL);
						otherWindows[j].getWindow().toFront();
					}
				}
				
				aViewer.getViewerFrame().setState(Frame.NORMAL);
				aViewer.frameToFront();
			}
		}
		else if(command.equals("Install Utilities...")){
			final InstallUtilitiesDialog dialog=new InstallUtilitiesDialog();
			Frame frame=Mango.getInstance().getDialogParentFrame();
			MangoFocusableOptionPane jopf=new MangoFocusableOptionPane(frame,dialog,"Install Utilities",-1,null);
			final JOptionPane jop=jopf.getJOptionPane();
			JButton buttonDone=new JButton("OK");
			buttonDone.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent ae) {
					jop.setValue(JOptionPane.OK_OPTION);
					jop.setVisible(false);
				}
				
			});
			// The Install and Show buttons come from the dialog and carry its own listeners. Only
			// the OK button built here closes the pane.
			Object[] options=new Object[]{buttonDone,dialog.getInstallButton(),dialog.getShowButton()};
			jopf.setOptions(options);
			jopf.setInitialValue(buttonDone);
			jopf.show(true);
		}
		else if(command.equals("Plugin Manager...")){
			openPluginManager();
		}
		else if(command.equals("Dilate...")){
			viewer.showDilateDialog();
		}
		else if(command.equals("Erode...")){
			viewer.showErodeDialog();
		}
		else if(command.equals("Open...")){
			viewer.showOpenROIDialog();
		}
		else if(command.equals("Close...")){
			viewer.showCloseROIDialog();
		}
		else if(command.equals("Convex Hull")){
			// Convex hull runs directly on the ROI buffer's current selection, using the fixed
			// argument set shown and no dialog.
			viewer.doConvexHull(0.0, 0.0, false, false, true, viewer.getROIManager().getBuffer().getSelected(), false, false, false);
		}
		else if(command.equals("Threshold to ROI...")){
			viewer.showThresholdToROIDialog();
		}
		else if(command.equals("Reflect...")){
			viewer.showReflectDialog();
		}
		else if(command.equals("Image Calculator...")){
			viewer.showImageCalculatorDialog();
		}
		else if(command.equals("ROI Logic Calculator...")){
			viewer.showROILogicCalculator();
		}
		else if(command.equals("Shrink Wrap...")){
			viewer.showShrinkWrapROIDialog();
		}
		else if(command.equals(EDIT_OPTION_DELETE)){
			viewer.deleteAction(false);
		}
		else if(command.equals(EDIT_OPTION_UNDO)){
			viewer.doUndo(false);
		}
		else if(command.equals(EDIT_OPTION_REDO)){
			viewer.doRedo(false);
		}
		else if(command.equals("Propagate...")){
			viewer.showPropagateROIDialog();
		}
		else if(command.equals("Add ROI...")){
			viewer.showAddROIDialog();
		}
		else if(command.equals("Set Tool Slice Range...")){
			SliceViewer aViewer=Mango.getInstance().getCurrentSliceViewer();
			// The default direction is 0 when no slice viewer is current.
			int mainSliceDirection=0;
			if(aViewer!=null){
				mainSliceDirection=aViewer.getMainSliceDirection();
			}

			// The dialog constructor takes below and then above, while setToolSliceRange takes
			// above and then below. Keep these argument orders matched when editing.
			ROISliceRangeDialog dialog=new ROISliceRangeDialog(mango.getToolSliceRangeBelow(),mango.getToolSliceRangeAbove(), mainSliceDirection);
			MangoFocusableOptionPane jopf=new MangoFocusableOptionPane(viewer.getViewerFrame(),dialog,"Set Tool Slice Range",3);
			int selection=jopf.show();
			
			if(selection==JOptionPane.OK_OPTION){
				// The range is stored only on OK; any other result leaves the application's range
				// as it was.
				mango.setToolSliceRange(dialog.getAbove(), dialog.getBelow());
			}
		
		}
		else if(command.equals("Make Statistical Image from Series...")){
			viewer.makeSeriesStatImage();
		}
		else if(command.equals(FILE_OPTION_REMOVE_OVERLAYS)){
			viewer.doRemoveAllOverlays();
		}
		else if(command.equals("Save Overlays")){
			viewer.doSaveOverlays(false);
		}
		else if(command.equals("Stack Viewers")){
				mango.arrangeViewersToStack();
		}
		else if(command.equals("Filter Manager...")){
			// Only Done closes this pane. Save, Delete, Import and Export act on the dialog and
			// leave the pane open.
			final FilterManagerDialog dialog=new FilterManagerDialog();
			Frame frame=Mango.getInstance().getDialogParentFrame();
			MangoFocusableOptionPane jopf=new MangoFocusableOptionPane(frame,dialog,"Filter Manager",-1,null);
			final JOptionPane jop=jopf.getJOptionPane();
			JButton buttonOk=new JButton("Done");
			buttonOk.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent ae) {
					jop.setValue(JOptionPane.OK_OPTION);
					jop.setVisible(false);
				}
				
			});
			
			JButton buttonSave=new JButton(TEXT_SAVE);
			buttonSave.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent ae) {
					dialog.doSave(); 
				}
				
			});
			
			JButton buttonDelete=new JButton(EDIT_OPTION_DELETE);
			buttonDelete.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent ae) {
					dialog.doDelete(); 
				}
				
			});
			// The Delete button is handed to the dialog so the dialog can manage that button
			// itself.
			dialog.setDeleteButton(buttonDelete);
			
			JButton buttonImport=new JButton("Import...");
			buttonImport.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent ae) {
					// Import only offers ".flt" files and starts in the load directory.
					File selectedFile=OpenFileDialog.showOpenFileChooser(
						jopf.getJDialog(),
						mango.getLoadFileDirectory(),
						new String[]{".flt"},
						"Filter Files"
					);
					
					if(selectedFile!=null){
						// A file that readFilter cannot turn into a filter yields null and leaves
						// the dialog unchanged.
						AbstractFilter filter=FilterManager.readFilter(selectedFile);
						
						if(filter!=null){
							dialog.setFilter(filter);
						}
					}
				}
			});
			
			JButton buttonExport=new JButton("Export...");
			buttonExport.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent ae) {
					// The suggested export name is the dialog's filter name with ".flt" appended;
					// for example, a filter named "edge" suggests "edge.flt".
					String fileName=dialog.getName()+".flt";
					File selectedFile=SaveFileDialog.showSaveFileChooser(
						jopf.getJDialog(),
						mango.getLoadFileDirectory(),
						fileName
					);
					
					if(selectedFile!=null){
						AbstractFilter filter=null;
						
						try{
							// Kernel data is passed only for kernel filters and formula data only
							// for formula filters; the slot that does not apply gets null.
							filter=FilterManager.makeFilter(
								dialog.getName(),
								dialog.getDimensionsString(),
								dialog.isNormalize()?"true":"false",
								String.valueOf(dialog.getKernelSize()),
								dialog.isKernel()?dialog.getFilterData():null,
								dialog.isFormula()?dialog.getFilterData():null
							);
							
							if(filter!=null){
								FilterManager.saveUserFilter(filter,selectedFile);
							}
						}
						catch(FilterException ex){
							AppLogger.error(ex);
							Mango.showErrorDialogStatic("Not a valid filter!","Add Filter Error");
						}
					}
				}
			});
			
			Object[] options=new Object[]{buttonOk,buttonImport,buttonExport,buttonDelete,buttonSave};
			jopf.setOptions(options);
			jopf.setInitialValue(buttonOk);
			jopf.show(true);
		}
		else if(command.equals("Color Table Manager...")){
			final ColorTableManagerDialog dialog=new ColorTableManagerDialog(mango);
			Frame frame=Mango.getInstance().getDialogParentFrame();
			MangoFocusableOptionPane jopf=new MangoFocusableOptionPane(frame,dialog,"Color Table Manager",-1,null);
			final JOptionPane jop=jopf.getJOptionPane();
			
			JButton buttonSave=new JButton(TEXT_SAVE);
			buttonSave.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					dialog.doSave();
				}
			});
			
			JButton buttonDelete=new JButton(EDIT_OPTION_DELETE);
			buttonDelete.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					dialog.doDelete();
				}
			});
			dialog.setDeleteButton(buttonDelete);
			
			JButton buttonImport=new JButton("Import...");
			buttonImport.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					dialog.doImport(jopf.getJDialog());
				}
			});
			
			JButton buttonExport=new JButton("Export...");
			buttonExport.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					dialog.doExport(jopf.getJDialog());
				}
			});

			JButton buttonDone=new JButton("Done");
			buttonDone.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					// Done sets CANCEL_OPTION, so the table-adding code below is skipped after
					// Done.
					jop.setValue (JOptionPane.CANCEL_OPTION);
				}
			});
			
			Object[] options=new Object[]{buttonDone,buttonImport,buttonExport,buttonDelete,buttonSave};
			jopf.setOptions(options);
			jopf.setInitialValue(buttonDone);
			// The new table is added only when show returns OK_OPTION.
			int selection=jopf.show(true);
			
			if (selection==JOptionPane.OK_OPTION){
				LookupTableManager lutNew=dialog.getLookupTableManager();
				StringBuffer sbName=new StringBuffer(lutNew.getName());
				
				//append " New" when the name clashes with a built-in table name
				for(String element:LookupTableManager.NAMES){
					// Each matching built-in name adds " New", and later entries are compared with
					// the grown name. For example, "Gray" becomes "Gray New", and if "Gray New"
					// also appears later in the list, the result is "Gray New New".
					if(sbName.toString().equals(element)) {
						sbName.append(" New");
					}
				}
			
				LookupTableManager.addLUT(sbName.toString(),lutNew.getExpression(),lutNew.getKnots());

				// The new table is selected on the toolbox only when a viewer is current.
				SliceViewer currentViewer=Mango.getInstance().getToolBox().getCurrentViewer();
				if(currentViewer!=null){
					Mango.getInstance().getToolBox().setLUT(sbName.toString());
			    }
			}
		}
		else if(command.equals("Show Labels")){
			// This label toggles the toolbox's label setting, while VIEW_OPTION_SHOW_LABELS
			// further down toggles the viewer's own.
			boolean currentShowing=Mango.getInstance().getToolBox().isShowingLabels();
			Mango.getInstance().getToolBox().setShowLabels(!currentShowing);
		}
		else if(command.equals(IMAGE_OPTION_TRANSFORM)){
			viewer.showTransformManualPanel();
		}
		else if(command.equals(ANALYSIS_OPTION_HISTOGRAM)){
			viewer.showHistogramTool(true);
		}
		else if(command.equals(ANALYSIS_OPTION_CROSSSECTION)){
			viewer.showCrosssectionTool();
		}
		else if(command.equals(ANALYSIS_OPTION_SERIES)){
			viewer.showSeriesTool();
		}
		else if(command.equals("ROI Inspector")){
			viewer.showROIInspector();
		}
		else if(command.equals(ANALYSIS_OPTION_CLUSTER)){
			viewer.showClusterAnalysisTool();
		}
		else if(command.equals(ANALYSIS_OPTION_ROI_COMPONENTS)){
			viewer.showROIComponentAnalysisTool();
		}
		else if(command.equals("Create Overlay Logicals")){
			viewer.showLogicalManager(false);
		}
		else if(command.equals("Save ROI...")){
			viewer.showSaveROIDialog();
		}
		else if(command.equals(VIEW_OPTION_ORIENTATION)){
			viewer.setViewOptionOrientation(!viewer.isShowingOrientation());
		}
		else if(command.equals(VIEW_OPTION_SLICE_DIRECTION_AXIAL)){
			// Main slice direction codes are 0 for axial, 1 for coronal and 2 for sagittal.
			viewer.setMainSliceDirection(0);
		}
		else if(command.equals(VIEW_OPTION_SLICE_DIRECTION_CORONAL)){
			viewer.setMainSliceDirection(1);
		}
		else if(command.equals(VIEW_OPTION_SLICE_DIRECTION_SAGITTAL)){
			viewer.setMainSliceDirection(2);
		}
		else if(command.equals(ViewerMenuAction.VIEW_OPTION_SHOW_ROI_STATS)){
			viewer.setViewOptionROIStats(!viewer.isShowingROIStats());
		}
		else if(command.equals(ViewerMenuAction.VIEW_OPTION_SHOW_LABELS)){
			viewer.setShowLabels(!viewer.isShowingLabels());
		}
		else if(command.equals(ViewerMenuAction.VIEW_OPTION_DICOM_OVERLAY)){
			viewer.setShowDicomOverlay(!viewer.isShowingDicomOverlay());
		}
		else if(command.startsWith(ViewerMenuAction.VIEW_ZOOM_TOGGLE)){
			viewer.zoomToggle();
		}
		else if(command.startsWith("Plugin|")){
			// The name is the text after the first '|'. For example, "Plugin|Smooth" gives
			// "Smooth", and "Plugin|a|b" gives "a|b".
			String name=command.substring(command.indexOf('|')+1);
			Mango.usePlugin(viewer, name);
		}
		else if (command.startsWith("Script|")) {
			String name=command.substring(command.indexOf('|')+1);
			// The script record is made before the script runs, using the same name-parsing rule
			// as plugins.
			viewer.recordAction("runScript", new String[]{ScriptUtils.convertString(name)});
			ScriptManager.runScriptSilently(name, Mango.getInstance(), viewer);
		}
		else if(command.equals("Show Console") || command.equals("Hide Console")){
			mango.setShowConsole(!mango.isShowingConsole());
		}
		else if(command.equals("Single Slice")){
			viewer.setViewOptionDisplaySlice();
		}
		else if(command.equals("Multiple Slices")){
			viewer.setToMultiSliceMode();
		}
		else if(command.equals("Orthogonal Slices")){
			viewer.setViewOptionDisplayOrthoTall();
		}
        else if(command.startsWith("Filter|")){
			String name=command.substring(command.indexOf('|')+1);
			// An unknown filter name returns null and the command does nothing.
			AbstractFilter myFilter=FilterManager.getFilter(name);
			if (myFilter != null){
				viewer.doOperationFilterImage(myFilter);
			}
						
		}
		else if(command.startsWith("Rank Filter...")){
			viewer.showRankFilterDialog();
		}
		else if(command.equals("Force Open Image Browser")){
			// This must come before the "Image Browser" substring check below, which would also
			// match this label. Here the browser is always centered and shown rather than toggled.
			Mango.getInstance().getImageBrowser().setLocation(DisplayUtils.getCenterDialogLocation(Mango.getInstance().getToolBox(),Mango.getInstance().getImageBrowser().getSize()));
			Mango.getInstance().getImageBrowser().setVisible(true);
			Mango.getInstance().getToolBox().updateImageBrowserItem();
		}
		else if(command.indexOf("Image Browser")!=-1){//anything with image browser
			if(Mango.getInstance().getImageBrowser().getState()==Frame.ICONIFIED){
				Mango.getInstance().getImageBrowser().setState(Frame.NORMAL);
			}
			else{
				openImageBrowser();
			}
		}
		else if(command.indexOf("Get More Plugins...")!=-1){//anything with get more plugins
			DesktopUtilities.openURL("http://imaging.example/viewer/mango.html#pluginslist");
		}
		else if(command.indexOf("License Agreement")!=-1){
			LicenseDialog.showInFrame(mango.getToolBox());
		}
		else if(command.indexOf("Mouse & Keyboard Reference")!=-1){
			NavigationReferenceDialog.showInFrame(mango);
		}
		else if(command.indexOf("Check for Updates")!=-1){
			mango.checkForUpdate();
		}
		else if(command.equals("Use Explicit Range")){
			mango.setUseSmartROITools(!mango.isUsingSmartTools());
		}
		else if(command.indexOf("Questions, Bugs & Feedback")!=-1){
			DesktopUtilities.openURL("http://imaging.example/viewer/forum/");
		}
		else if(command.indexOf("Get Desktop Version")!=-1){
			DesktopUtilities.openURL("http://imaging.example/viewer/mango.html");
		}
		else if(command.indexOf("Sync to iPad...")!=-1){
			try {
				// The bundle is first sought in the parent of the folder that holds the code
				// source. If it is not there, it is sought in that parent's Resources subfolder,
				// and if found it is launched with the system "open" command.
				File syncServerFile = new File(new File(Mango.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getParent(), "MangoSyncServerC.app");
				if (!syncServerFile.exists()) syncServerFile = new File(new File(Mango.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getParent()+"/Resources", "MangoSyncServerC.app");
				if (syncServerFile.exists()) {
					Runtime.getRuntime().exec(new String[]{"open", syncServerFile.toString()});
				} else {
					// When the bundle is missing, or the location or launch fails, the problem is
					// only logged and no dialog is shown.
					AppLogger.error("Cannot find MangoSyncServerC.app");
				}
			} catch (URISyntaxException ex) {
				AppLogger.error(ex);
			} catch (IOException ex) {
				AppLogger.error(ex);
			}
		}
		else if(command.equals(VIEW_OPTION_RULER)){
			viewer.setViewOptionRuler(!viewer.isShowingRuler());
		}
		else if(command.equals(VIEW_OPTION_ANGLE)){
			viewer.setViewOptionAngle(!viewer.isShowingAngle());
		}
		else if(command.equals("Series Labels")){
			viewer.getViewerFrame().addSeriesLabelEditor();
		}
		else if(command.equals("Create Video...")){
			new CineSlice(viewer,viewer.getMainScreenSlice());
		}
		else if(command.equals(IMAGE_OPTION_LAYOUT)){
			viewer.showLayoutTool(false);
		}
		else if(command.equals(IMAGE_OPTION_SNAPSHOT)){
			viewer.showSnapshotDialog();
		}
		else if(command.equals("Create Webpage...")){
			new Webpage(viewer);
		}
		else if(command.equals("Edit Header...")){
			// The chooser is given null for directory, extensions and description, leaving those
			// choices to OpenFileDialog.
			File selectedFile=OpenFileDialog.showOpenFileChooser(mango.getToolBox(), null, null, null);
			            
			if(selectedFile!=null){
				mango.openHeaderEditor(selectedFile,null);
			}
		}
		else if(command.equals("Edit Script...")){
			mango.showScriptTool(false,false,viewer);
		}
		else if(command.equals("Record Script With User Input...")){
			mango.showScriptTool(true,true,viewer);
		}
		else if(command.equals("Record Script Without User Input...")){
			mango.showScriptTool(true,false,viewer);
		}
		else if(command.equals("Script Manager...")){
			// The script manager opens without a viewer, unlike the edit and record commands above
			// it.
			mango.showScriptTool(false,false);
		}
		
		// This runs after every command, including window-bound ones, so the viewer's menu shows
		// any state a toggle just changed.
		if(viewer!=null){
			viewer.updateFrameMenu();
		}
	}
	
	/**
	 * The folder is added to the recent files list, and the chooser is associated with the toolbox
	 * before readDICOM starts reading.
	 */
	public void makeDICOMChooser(File selectedFile){
		mango.addToRecentFilesList(selectedFile.toURI());
    	DicomChooser chooser=new DicomChooser(mango,selectedFile);
    	Mango.getInstance().getToolBox().associateWindow(chooser);
    	chooser.readDICOM();
	}
    
	/**
	 * Passing null makes the chooser start in the application's load directory.
	 */
	public void openFile(){
		openFile(null);
	}
	
	/**
	 * <p>Open the image browser.</p>
	 */
	public void openImageBrowser(){
		// The browser is centered on the toolbox before its visibility is toggled. The toolbox
		// menu item is then updated to match the new state.
		Mango.getInstance().getImageBrowser().setLocation(DisplayUtils.getCenterDialogLocation(Mango.getInstance().getToolBox(),Mango.getInstance().getImageBrowser().getSize()));
		Mango.getInstance().getImageBrowser().toggleVisible();
		Mango.getInstance().getToolBox().updateImageBrowserItem();
	}
	
	public void openPluginManager(){
		final PluginManagerDialog dialog=new PluginManagerDialog(mango);
		Frame frame=Mango.getInstance().getDialogParentFrame();
		MangoFocusableOptionPane jopf=new MangoFocusableOptionPane(frame,dialog,"Plugin Manager",-1,null);
		final JOptionPane jop=jopf.getJOptionPane();
		JButton buttonOk=new JButton("OK");
		buttonOk.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);
			}
			
		});
		
		// Add is a drop-down button whose click asks the dialog to show its add options.
		JButton buttonAdd=new MangoDropDownButton("Add");
		buttonAdd.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent ae) {
				dialog.showAddOptions();
			}
			
		});
		
		JButton buttonUninstall=new JButton("Remove");
		buttonUninstall.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent ae) {
				dialog.removePlugin();
			}
			
		});
		
		Object[] options=new Object[]{buttonOk,buttonAdd,buttonUninstall};
		jopf.setOptions(options);
		jopf.setInitialValue(buttonOk);
		// The Remove and Add buttons are given to the dialog so it can control them. Only OK
		// closes the pane.
		dialog.setRemoveButton(buttonUninstall);
		dialog.setAddButton(buttonAdd);
		jopf.show(true);
	}
	
	private void openUserGuide(){
		DesktopUtilities.openURL("http://imaging.example/viewer/userguide.html");
	}
	
    /**
     * Starts in the application's load directory; the static overload above takes the directory
     * from its caller instead.
     */
    private File makeOpenFileChooser(String[] extensions, String description){
    	return OpenFileDialog.showOpenFileChooser(Mango.getInstance().getToolBox(), mango.getLoadFileDirectory(), extensions, description);
    }
    
    private void openDICOMFolder(){
    	openDICOMFolder(null);
    }
    
    /**
     * A null directory falls back to the load directory. A chosen folder is opened through
     * makeDICOMChooser.
     */
    private void openDICOMFolder(String directoryVal){
        String directory=directoryVal;
        
        if(directory==null){
        	directory=mango.getLoadFileDirectory();
        }
        
        File selectedFile=OpenFileDialog.showOpenFolderChooser(
    		Mango.getInstance().getToolBox(),directory
    	);
    	
        if(selectedFile !=null){
        	makeDICOMChooser(selectedFile);
        }
    }
    
    /**
     * Used both for "Open Image..." and for a bound file that no longer exists, in which case it
     * starts in that file's parent folder.
     */
    private void openFile(String directoryVal){
        String directory=directoryVal;
        
        if(directory==null){
        	directory=mango.getLoadFileDirectory();
        }
        
        File selectedFile=OpenFileDialog.showOpenFileChooser(
    		Mango.getInstance().getToolBox(),directory,null,null
    	);
    	
        if(selectedFile !=null){
        	// Only an existing, non-directory selection is opened; anything else is ignored.
        	if(!selectedFile.isDirectory() && selectedFile.exists()){
        		mango.addViewer(selectedFile);
        	}
        }
    }
    
    /**
     * The mode sets the title and the loader: 1 is an overlay, 2 is an ROI, and any other value
     * gets the image title. The Load button is created first because the dialog takes it as a
     * constructor argument.
     */
    private void openFromURL(int mode){
    	final JButton buttonLoad=new JButton("Load");
        final URLLoaderDialog dialog=new URLLoaderDialog(mango,viewer,mode,buttonLoad);
        String title=null;
        
        if(mode==1){//overlay url
        	title="Load Online Overlay";
        }
        else if(mode==2){//roi url
        	title="Load Online ROI";
        }
        else{
        	title="Open Online Image";
        }
        
        Frame frame=Mango.getInstance().getDialogParentFrame();
		MangoFocusableOptionPane jopf=new MangoFocusableOptionPane(frame,dialog,title,-1,null);
		final JOptionPane jop=jopf.getJOptionPane();
        
        JButton buttonCancel=new JButton("Cancel");
		buttonCancel.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent ae) {
				// Both buttons close the pane; only the Load listener reads the URL.
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);
			}
			
		});
		
		buttonLoad.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);
				// A null URL from the dialog skips loading entirely.
				String url=dialog.getURL();
				
			    if(url != null){
			    	if(!url.startsWith("http://") && !url.startsWith("https://")){
			    		url="http://"+url;
			    	}
			    	
			    	try{
			    		// urlExists is called with 4000 as its second argument. A false result
			    		// shows a "does not exist" error, and an IOException is logged and shown
			    		// with its message.
			    		if(URLUtilities.urlExists(url,4000)){
					    	// Only mode 0 opens an image here; modes 1 and 2 go to the overlay and
					    	// ROI loaders.
					    	if(mode==0){
					    		openImageURL(url);
					    	}
					    	else if(mode==1){//overlay url
					    		openOverlayURL(url,dialog.isParametricOverlay());
					    	}
					    	else if(mode==2){//roi url
					    		openROIURL(url,dialog.isImportingROI(), dialog.isImportingInWorldSpace());
					    	}
			    		}
			    		else{
			    			mango.showErrorDialog("The URL does not exist!\n"+url,TEXT_OPEN_IMAGE_ERROR);
			    		}
			    	}
			    	catch(IOException ex){
			    		AppLogger.error(ex);
			    		showImageURLError(url,ex.getMessage());
			    	}
			    }
			}
			
		});
		
		Object[] options=new Object[]{buttonLoad,buttonCancel};
		jopf.setOptions(options);
		
		// Cancel is the initial value, and the dialog is given the Cancel button and focus so it
		// can manage them.
		jopf.setInitialValue(buttonCancel);
		dialog.setCancelButton(buttonCancel);
		
		jopf.setFocusableItem(dialog);
		jopf.show(true);
    }
	
	private void showImageURLError(String url,String message){
    	// The message is the fixed error text, then the URL, then the cause in parentheses on a
    	// new line. For example, "bad" and "no protocol" give the text followed by "bad\n(no
    	// protocol)".
    	mango.showErrorDialog(TEXT_ERROR_IMAGE_URL+url+"\n("+message+")",TEXT_OPEN_IMAGE_ERROR);
    }

    private void openImageURL(String url){
        try{
			// The text is parsed as a URL and then converted to a URI. Both parse errors are
			// logged and shown with the URL.
			URI uri=(new URL(url)).toURI();
        	mango.addViewer(uri,true);
        }
        catch(URISyntaxException ex){
        	AppLogger.error(ex);
        	showImageURLError(url,ex.getMessage());
        }
        catch(MalformedURLException ex){
        	AppLogger.error(ex);
        	showImageURLError(url,ex.getMessage());
        }
    }
    
    private void openOverlayURL(String url,boolean isParametric){
    	// The overlay load is recorded for scripting before the URL is parsed, so the record is
    	// made even when parsing then fails.
    	viewer.recordAction("addOverlayURL",new String[]{ScriptUtils.convertString(url)},true);
        
        try{
        	URI uri=(new URL(url)).toURI();
        	viewer.loadOverlay(uri,viewer.getOverlayManager().getNextLUTType(),isParametric);
        }
        catch(URISyntaxException ex){
        	AppLogger.error(ex);
        	showImageURLError(url,ex.getMessage());
        }
        catch(MalformedURLException ex){
        	AppLogger.error(ex);
        	showImageURLError(url,ex.getMessage());
        }
    }
    
    private void openROIURL(String url,boolean isImporting,boolean forceWorld){
    	// The record stores the URL and both flags before parsing, in the same order as this
    	// method's parameters.
    	viewer.recordAction("loadROIURL",new String[]{
    		ScriptUtils.convertString(url),
    		ScriptUtils.convertBoolean(isImporting),
    		ScriptUtils.convertBoolean(forceWorld)
    	});
        
        try{
        	URI uri=(new URL(url)).toURI();
        	
        	// When importing, the ROI goes through importROI, with forceWorld passed along.
        	// Otherwise it is loaded with loadROI, and forceWorld is not used.
        	if(isImporting){
        		viewer.importROI(uri,forceWorld);
        	}
        	else{
        		viewer.loadROI(uri,false);
        	}
        }
        catch(URISyntaxException ex){
        	AppLogger.error(ex);
        	showImageURLError(url,ex.getMessage());
        }
        catch(MalformedURLException ex){
        	AppLogger.error(ex);
        	showImageURLError(url,ex.getMessage());
        }
    }
}
