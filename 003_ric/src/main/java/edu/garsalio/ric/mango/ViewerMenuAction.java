/*
 * Turns menu commands from the image viewer windows into calls on a viewer, on the application
 * object and on its shared windows. Each instance keeps the context it was built with: an optional
 * viewer, a window to raise, a file or URL to open, and a menu item whose text or check mark it
 * keeps in step. actionPerformed tests the command string against a long chain of labels in order,
 * so the order of the branches decides which one handles a given label. Many commands show a modal
 * option pane made from a dialog panel and custom buttons, then act only if the pane returns YES.
 * Helper methods choose the Mac or the Windows/Unix file choosers and send the files, folders and
 * URLs they return to a viewer or to the application.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterRank;
import edu.garsalio.ric.filter.FilterRankSlice;
import edu.garsalio.ric.filter.FilterRankTime;
import edu.garsalio.ric.filter.FilterRankVolume;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.utilities.BrowserLauncher;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.FileChooserOpen;
import edu.garsalio.ric.utilities.FileChooserSave;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.visualization.BuildSurfacePanel;
import edu.garsalio.ric.visualization.ShapeData;
import edu.garsalio.ric.visualization.StandAloneSurfaceLoader;
import edu.garsalio.ric.visualization.SurfaceData;
import edu.garsalio.ric.visualization.SurfaceOverlay;
import edu.garsalio.ric.visualization.SurfaceReader;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageOperationTreeNode;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Vector;

import javax.media.j3d.J3DBuffer;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Collection of actions for the image viewer frame.
 */
public class ViewerMenuAction extends AbstractAction {

	private static final long serialVersionUID = 1L;
	/**
	 * Application object used to open viewers, read the load directory, update menus and show
	 * application-level dialogs; every constructor takes it, so it is expected to be set.
	 */
	private Mango mango;
	/**
	 * Viewer that most commands act on; null for application-wide actions. Most viewer branches
	 * call it without a null check, so those commands only work on an action built with a viewer.
	 */
	private OrthogonalViewer viewer;
	/**
	 * Menu item whose selected state or text is rewritten after a toggle so it shows the state
	 * actually set; the branches that touch it expect it to be non-null.
	 */
	private JMenuItem menuItem;
	/**
	 * Window bound to this action. When it is set, any command that reaches the frame test without
	 * matching an earlier label only brings this window to the front.
	 */
	private Window frame;
	/**
	 * File, folder or URL bound to this action. When it is set, any command that reaches this test
	 * without matching an earlier label opens it, so the later labels in the chain never run for
	 * such an action.
	 */
	private URI file;

	/**
	 * Command labels grouped by menu. actionPerformed routes by exact text, so a label here only
	 * does something if the same string is tested there; renaming one side alone leaves the item
	 * without a handler.
	 */
	public static String[] FILE_MENU_ACTIONS = {"Overlay Onto...", "Load ROI...", "Import ROI...", "Remove All Overlays", "Remove All Transforms", "Save ROI...", "Export ROI...", "Reload"};
	/**
	 * Edit-menu labels; the three flip labels are matched along with their short forms such as
	 * "Left-Right".
	 */
	public static String[] EDIT_MENU_ACTIONS = {"Flip Left-Right", "Flip Anterior-Posterior", "Flip Superior-Inferior", "Origin...", "Voxel...", "Notes...", "Update to Image Range", "Update to Time-series Range"};
	/**
	 * View-menu labels; most are toggles that flip a viewer flag and then set the menu item's
	 * check mark from the flag.
	 */
	public static String[] VIEW_MENU_ACTIONS = {"Orientation", "Main Crosshairs", "Lower Crosshairs", "ROI Edge", "ROI Mask", "ROI Slice Stats", "Ruler", "Angle", "Current Overlay", "All Overlays", "Orthogonal Slices", "Data Order"};
	/**
	 * Analysis-menu labels; the stats entries each call a matching viewer method, and the last
	 * four open or raise a tool window.
	 */
	public static String[] ANALYSIS_MENU_ACTIONS = {"Volume Stats", "Volume ROI Stats", "Current Slice Stats", "Current Slice ROI Stats", "All Slices Stats", "All Slices ROI Stats", "Histogram", "Cross-section", "Time-series", "ROI Counts", "Logical Overlays"};
    /**
     * Operations-menu labels; "Rank Filter..." is matched with startsWith, and the others with
     * equals.
     */
    public static String[] OPERATIONS_MENU_ACTIONS = {"Image Calculator...", "Rank Filter...", "Transform...", "Make Statistical Image from Time-series...", "ROI Logic Calculator...", "Threshold to ROI...", "Reflect About Vertical", "Reflect About Horizontal", "Shrink Wrap...", "Propagate...", "Close...", "Open...", "Dilate...", "Erode...", "Build Surface...", "Use Explicit Range", "Add ROI...", "Convex Hull"};
	/**
	 * Function key names F2 through F24, twenty-three entries in ascending order.
	 */
	public static String[] FUNCTION_KEY_NAMES = {"F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12", "F13", "F14", "F15", "F16", "F17", "F18", "F19", "F20", "F21", "F22", "F23", "F24"};

	/**
	 * Shared formatter for the default threshold bounds shown in the ROI dialogs; it is static, so
	 * every instance formats them the same way.
	 */
	public static DisplayNumberFormatter formatter = new DisplayNumberFormatter(1, false);


    /**
     * Constructor with no initial Action and no associated menu item.
     */
    public ViewerMenuAction(Mango parent) {
        // Passes null for every optional part, so the action has no label, viewer, window, file or
        // menu item.
        this(null, parent, null, null, null, null, null);
    }

    /**
     * Constructor with no initial Action and no associated menu item.
     */
    public ViewerMenuAction(Mango parent, OrthogonalViewer aViewer) {
        this(null, parent, aViewer, null, null, null, null);
    }

	/**
	 * Constructor with no associated menu item.
	 */
	public ViewerMenuAction(String text, Mango parent) {
		this(text, parent, null, null, null, null, null);
	}

	/**
	 * Constructor with no associated menu item.
	 */
	public ViewerMenuAction(String text, Mango parent, OrthogonalViewer aViewer) {
		this(text, parent, aViewer, null, null, null, null);
	}

	/**
	 * Constructor with no associated menu item.
	 */
	public ViewerMenuAction(String text, Mango parent, URI aFile) {
		// Binds a file or URL, so any command not matched earlier in the chain opens that target.
		this(text, parent, null, null, aFile, null, null);
	}

	/**
	 * Constructor with no associated menu item.
	 */
	public ViewerMenuAction(String text, Mango parent, Window aFrame) {
		// Binds a window, so any command not matched before the frame test raises that window.
		this(text, parent, null, aFrame, null, null, null);
	}
	
	/**
	 * Constructor with no associated menu item.
	 */
	public ViewerMenuAction(String text, Mango parent, OrthogonalViewer aViewer, Window aFrame) {
		this(text, parent, aViewer, aFrame, null, null, null);
	}
	
	/**
	 * Constructor with an associated menu item.
	 */
	public ViewerMenuAction(String text, Mango parent, OrthogonalViewer aViewer, JMenuItem aMenuItem) {
		this(text, parent, aViewer, null, null, aMenuItem, null);
	}

	/**
	 * Constructor with an associated menu item and a paired menu item.
	 */
	public ViewerMenuAction(String text, Mango parent, OrthogonalViewer aViewer, JMenuItem aMenuItem, JMenuItem aPairedMenuItem) {
		this(text, parent, aViewer, null, null, aMenuItem, aPairedMenuItem);
	}

	/**
	 * Constructor.
	 */
	public ViewerMenuAction(String text, Mango parent, OrthogonalViewer aViewer, Window aFrame, URI aFile, JMenuItem aMenuItem, JMenuItem aPairedMenuItem) {
		// The text becomes the action's name, which is the label shown for it; the remaining
		// arguments are just stored for the dispatcher.
		super(text);
		mango = parent;
		viewer = aViewer;
		frame = aFrame;
		file = aFile;
		menuItem = aMenuItem;
	}

	/**
	 * Uses only the event's command string; the event source plays no part, so a direct call with
	 * the same text behaves the same way.
	 */
	public void actionPerformed(ActionEvent ae) {
		actionPerformed(ae.getActionCommand());
	}

	/**
	 * Core dispatcher. It can be called directly with a label, and only the first branch whose
	 * test matches runs.
	 */
	public void actionPerformed(String command) {
		// Brings the viewer's frame forward first when it is not the active window, so the dialogs
		// and results that follow appear over the viewer they apply to.
		if (viewer!=null && !viewer.isActive()) {
			viewer.getFrame().toFront();
		}
		
		// Each stats label maps one to one onto a viewer method; the ROI variants restrict the
		// statistics to the current ROI.
		if (command.equals("Volume Stats")) {
			viewer.doVolumeStats();
		} else if (command.equals("Time-series Stats")) {
			viewer.doTimeseriesStats();
		} else if (command.equals("Time-series ROI Stats")) {
			viewer.doROITimeseriesStats();
		} else if (command.equals("Volume ROI Stats")) {
			viewer.doROIVolumeStats();
		} else if (command.equals("Current Slice Stats")) {
			viewer.doSliceStats();
		} else if (command.equals("Current Slice ROI Stats")) {
			viewer.doROISliceStats();
		} else if (command.equals("All Slices Stats")) {
			viewer.doAllSliceStats();
		} else if (command.equals("All Volumes Stats")) {
			viewer.doAllVolumeStats();
		} else if (command.equals("All Slices ROI Stats")) {
			viewer.doAllROISliceStats();
		} else if (command.equals("All Volumes ROI Stats")) {
			viewer.doAllROIVolumeStats();
		} else if (command.equals("Current Overlay")) {
			// Flips the current-overlay flag and passes false for the all-overlays flag, then
			// refreshes the surface textures so any 3D surface matches the slices.
			viewer.setShowOverlay(!viewer.isShowingCurrentOverlay(), false);
			
			Mango.toolBox.updateSurfaceTextures();
		} else if (command.equals("All Overlays")) {
			// Clears the current-overlay flag and flips the all-overlays flag, so the two modes
			// are never turned on together by this branch.
			viewer.setShowOverlay(false, !viewer.isShowingAllOverlay());
			
			Mango.toolBox.updateSurfaceTextures();
		} else if (command.equals("Hide Statistics") || command.equals("Show Statistics")) {
			// Toggles the shared results window and rewrites the menu text to name the action the
			// next click will perform, which is why both labels lead here.
			if (Mango.resultsManager.isVisible()) {
				Mango.resultsManager.setVisible(false);
				menuItem.setText("Show Statistics");
			} else {
				// When the ICONIFIED bit is set in the frame state, it is reset to 0
				// (Frame.NORMAL) before showing, so the window comes back restored rather than
				// staying minimized.
				if ((Mango.resultsManager.getState() & Frame.ICONIFIED)!=0) {
					Mango.resultsManager.setState(0);
				}
				Mango.resultsManager.setVisible(true);
				menuItem.setText("Hide Statistics");
			}
		} else if (command.equals("ROI Edge")) {
			// only allow toggle of ROI edge if ROI mask or labels are not
			// displayed
			if (viewer.isShowingROIEdge() && !viewer.isViewerHideROI()) {
				// The edge is switched off only when it is showing and the viewer is not hiding
				// ROIs; in every other case it is switched on.
				viewer.setShowROIEdge(false);
			} else {
				viewer.setShowROIEdge(true);
			}
			// Sets the check mark from the viewer's actual state rather than from the click, then
			// rebuilds the ROI slice images before repainting so the new style is drawn.
			menuItem.setSelected(viewer.isShowingROIEdge());
			viewer.updateROISlices();
			viewer.paintAllSlices();
		} else if (command.equals("ROI Mask")) {
			// only allow toggle of ROI mask if ROI edge or labels are not
			// displayed
			if (viewer.isShowingROIMask() && !viewer.isViewerHideROI()) {
				// Same rule as the edge toggle: switched off only when showing and not hidden by
				// the viewer, switched on otherwise; the check mark follows the resulting state.
				viewer.setShowROIMask(false);
			} else {
				viewer.setShowROIMask(true);
			}
			menuItem.setSelected(viewer.isShowingROIMask());
			viewer.updateROISlices();
			viewer.paintAllSlices();
		} else if (command.equals("Build Surface...")) {
			// The panel gets a reference to its option pane through setDialog after the pane is
			// built, since both are needed before the buttons are added.
			final BuildSurfacePanel dialog = new BuildSurfacePanel(viewer);
			dialog.createSurfacePanel();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getFrame(), dialog, "Build Options", JOptionPane.PLAIN_MESSAGE);
			dialog.setDialog(jopf);
			final JOptionPane jop = jopf.getJOptionPane();

			// OK closes the pane with YES only when passZeroThresholdCheck returns true; otherwise
			// the pane stays open so the settings can be corrected.
			JButton buttonOk = new JButton("OK");
			buttonOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if (dialog.passZeroThresholdCheck()) {
						jop.setValue(JOptionPane.YES_OPTION);
						jop.setVisible(false);
					}
				}
			});
			
			JButton buttonCancel = new JButton("Cancel");
			buttonCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					jop.setValue(JOptionPane.CANCEL_OPTION);
					jop.setVisible(false);
				}
			});
			
			// Load builds the surface from a surface file instead of from the image, using a
			// chooser limited to the formats SurfaceReader reports.
			JButton buttonLoad = new JButton("Load...");
			buttonLoad.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					File selectedFile = null;
					if (PlatformSpecific.isMac) {
						selectedFile = FileChooserOpen.makeMacintoshOpenFileChooser(jopf.getJDialog(), mango.getLoadFileDirectory(), SurfaceReader.getFormatExtensions());
					} else if (PlatformSpecific.isWindows || PlatformSpecific.isUnix) {
						selectedFile = FileChooserOpen.makeWindowsOpenFileChooser(mango.getLoadFileDirectory(), SurfaceReader.getFormatExtensions(), "All Surface Files");
					}
					// A cancelled chooser returns null and leaves the build dialog open.
					if (selectedFile!=null) {
						dialog.setVisible(false);
						SurfaceReader sr = new SurfaceReader();
						boolean success = sr.readFile(selectedFile, viewer);
						// After a successful read the pane is closed with CANCEL, so the show call
						// below does not return YES and does not also build a surface from the
						// panel's parameters.
						if (success) {
							jop.setValue(JOptionPane.CANCEL_OPTION);
							jop.setVisible(false);
							
							//build surface
							float[] rotation = null;
							// Every value starts as null, with asIndices true, so a read that
							// returns no data falls through to the error dialogs below.
							float[] zoom = null;
							float[] zoomScroll = null;
							float[] translation = null;
							J3DBuffer allPoints = null;
							J3DBuffer allNormals = null;
							Vector<SurfaceOverlay> overlays = null;
							int[] triangles = null;
							ShapeData[] shapes = null;
							boolean asIndices = true;
							
							// Only the first SurfaceData supplies the view transforms (rotation,
							// zoom, zoom scroll, translation) and the shape data; the later
							// entries add geometry only.
							SurfaceData[] data = sr.getData();
							if (data!=null && data.length>0) {
								rotation = data[0].getRotationTransform();
								zoom = data[0].getZoomTransform();
								zoomScroll = data[0].getZoomScrollTransform();
								translation = data[0].getTranslationTransform();
								
								allPoints = data[0].getPointsBuffer();
								allNormals = data[0].getNormalsBuffer();
								overlays = data[0].getSurfaceOverlays();
								triangles = data[0].getTriangles();
								asIndices = data[0].isIndices();
								shapes = data[0].getShapeData();
							}
							
							// The first surface needs a non-empty point buffer and at least one
							// triangle index; otherwise an error is shown and no surface is built.
							if (allPoints==null || allPoints.getBuffer().limit()==0) {
								Mango.showErrorDialogStatic("Error importing file!  No points were found in this file.", "File Error");
							} else if (triangles==null || triangles.length==0) {
								Mango.showErrorDialogStatic("Error importing file!  No indices were found in this file.", "File Error");
							} else {
								viewer.buildSurface(allPoints, allNormals, triangles, rotation, zoom, zoomScroll, translation, asIndices, overlays, shapes, data[0].getFormat());
							}
							
							// Each entry from index 1 on becomes an extra shape on the surface
							// built above, with its own name and colour; for example, a file with
							// three entries builds from entry 0 and adds entries 1 and 2.
							for (int ctr=1; ctr<data.length; ctr++) {		
								allPoints = null;
								allNormals = null;
								triangles = null;
								String name = null;
								float[] color = null;
								
								// The data array is fetched again from the same reader on each
								// pass, and entry ctr of it is used.
								data = sr.getData();
								if (data!=null && data.length>0) {
									allPoints = data[ctr].getPointsBuffer();
									allNormals = data[ctr].getNormalsBuffer();
									overlays = data[ctr].getSurfaceOverlays();
									triangles = data[ctr].getTriangles();
									asIndices = data[ctr].isIndices();
									name = data[ctr].getName();
									color = data[ctr].getColor();
								}
								
								if (allPoints==null) {
									Mango.showErrorDialogStatic("Error importing file!  No points were found for shape #"+ctr+".", "File Error");
								} else if (triangles==null || triangles.length==0) {
									Mango.showErrorDialogStatic("Error importing file!  No indices were found for shape #"+ctr+".", "File Error");
								} else {
									viewer.addShapeToSurface(allPoints, allNormals, triangles, name, color, asIndices, overlays);
								}
							}
						}
					}
				}
			});

			Object[] options = {buttonOk, buttonCancel, buttonLoad};
			jopf.setOptions(options);
			jopf.setInitialValue(buttonOk);
			
			// show returns the value set by the buttons; only OK with a passing threshold check
			// produces YES.
			int selection = jopf.show();
			if (selection==JOptionPane.YES_OPTION) {
				try {
					// Build errors are caught, their message goes to standard error, and a dialog
					// reports the failure; nothing is rethrown.
					viewer.buildSurface(dialog.getBuildParameters());
				} catch (Exception ex) {
					System.err.println(ex.getMessage());
					viewer.showErrorDialog("Could not build the surface!", "Build Surface Error");
				}
			}
		} 
		else if (command.equals("Orthogonal Slices")) {
		    // Switches between orthogonal and single-slice layout, then sets the check mark from
		    // the mode actually in effect before redrawing.
		    if (viewer.isOrthoSliceMode()) {
                viewer.setToSingleSliceMode();
            } else {
                viewer.setToOrthoSliceMode();
            }

		    menuItem.setSelected(viewer.isOrthoSliceMode());
		    viewer.updateViewer();
		} else if (command.equals("Image Info")) {
			new ImageInfoDialog(viewer, viewer.getScreenVolume());
			return;
		} else if (command.equals("User Guide")) {
			openUserGuide();
		} else if (command.equals("Quit")) {
			mango.exitProgram();
		} else if (command.equals("About Mango")) {
			mango.showAbout();
		} else if (command.equals("Preferences...")) {
			showPreferences();
		} else if (command.equals("Main Crosshairs")) {
			// Each crosshair toggle repaints every slice before setting the check mark, so display
			// and menu change together.
			if (viewer.isShowingMainCrosshairs()) {
				viewer.setShowMainCrosshairs(false);
				viewer.paintAllSlices();
				menuItem.setSelected(false);
			} else {
				viewer.setShowMainCrosshairs(true);
				viewer.paintAllSlices();
				menuItem.setSelected(true);
			}
		} else if (command.equals("Lower Crosshairs")) {
			if (viewer.isShowingLowerCrosshairs()) {
				viewer.setShowLowerCrosshairs(false);
				viewer.paintAllSlices();
				menuItem.setSelected(false);
			} else {
				viewer.setShowLowerCrosshairs(true);
				viewer.paintAllSlices();
				menuItem.setSelected(true);
			}
		} else if (command.equals("Close")) {	
            viewer.close();
		} else if (command.equals("Close All")) {
            // Closes every viewer first and then disposes the windows tied to the toolbox.
            mango.closeAllViewers();
            Mango.toolBox.disposeAssociatedWindows();
		} else if (command.equals("Save")) {	
			viewer.saveImage();
		} else if (command.equals("Save As...")){
			// The chooser collects every save option; showFileChooser returns a JFileChooser code.
			FileSaveAsChooser fileChooser = new FileSaveAsChooser(mango, viewer);
            int value = fileChooser.showFileChooser();
	        
	        // The preview is turned off whether the save is approved or cancelled.
	        viewer.setShowPreview(false);
	        if (value==JFileChooser.APPROVE_OPTION) {
	        	// Before saving, the histogram window is detached from its histogram and disposed.
	        	Histogram hist = viewer.getHistogram();
	            if (hist!=null) {
	                JFrame histogramWindow = hist.getHistogramDialog();
	                hist.setParentFrame(null);
	                if (histogramWindow!=null) {
	                    histogramWindow.dispose();
	                }
	            }
	
	            // With fit precision or thresholding, nothing is saved in this branch: the chooser
	            // is stored on the viewer through setSaveAsAfterRangeUpdate and the base volume's
	            // max and min are recomputed within the selected bounds.
	            if (fileChooser.isUsingFitPrecision() || fileChooser.isThreshold()) {
	            	viewer.setSaveAsAfterRangeUpdate(fileChooser);
	            	viewer.getToolBoxState().baseVol.getVolume().findMaxMinWithinBounds(viewer.getToolBoxState().baseVol, fileChooser.getSelectedImageBounds());
	            } else {
	                // Otherwise the image is saved at once with every choice from the chooser,
	                // including interpolation, bounds and the output size in all four dimensions.
	                File selectedFile = fileChooser.getSaveAsFile();
	
		            viewer.saveImageAs(selectedFile, fileChooser.getSelectedTransform(), fileChooser.getSelectedOverlay(), fileChooser.getOrientation(), fileChooser.getSelectedFileImageType(), fileChooser.getSelectedFileHeaderType(), fileChooser.getOtherFormatName(), fileChooser.isApplyDataScales(), fileChooser.isNearestNeighbor(), fileChooser.isTrilinear(), fileChooser.isSinc(), fileChooser.isThreshold(), fileChooser.isMix(), fileChooser.isCompress(), fileChooser.isUsingFitPrecision(), fileChooser.isMaintainZero(), fileChooser.getSelectedImageBounds(), fileChooser.getSelectedSizeX(), fileChooser.getSelectedSizeY(), fileChooser.getSelectedSizeZ(), fileChooser.getSelectedSizeT());
	            }
	        }
		} else if (command.equals("Save All")) {		
			mango.saveAll();
		} else if (command.equals("Reload")) {		
			viewer.reloadImage();
		} else if (command.equals("Left-Right") || command.equals("Flip Left-Right")) {
			// Axis 0 is left-right, 1 anterior-posterior and 2 superior-inferior. When the
			// displayed volume is the base volume the whole viewer is flipped; otherwise only the
			// displayed volume is flipped.
			Volume screenVolume = viewer.getToolBoxState().screenVol.getVolume();
			Volume baseVolume = viewer.getToolBoxState().baseVol.getVolume();
			if (screenVolume==baseVolume) {
				viewer.flipAlongAxis(0);
			} else {
				viewer.flipAlongAxis(screenVolume, 0);
			}
		} else if (command.equals("Anterior-Posterior") || command.equals("Flip Anterior-Posterior")) {
			Volume screenVolume = viewer.getToolBoxState().screenVol.getVolume();
			Volume baseVolume = viewer.getToolBoxState().baseVol.getVolume();
			if (screenVolume==baseVolume) {
				viewer.flipAlongAxis(1);
			} else {
				viewer.flipAlongAxis(screenVolume, 1);
			}
		} else if (command.equals("Superior-Inferior") || command.equals("Flip Superior-Inferior")) {
			Volume screenVolume = viewer.getToolBoxState().screenVol.getVolume();
			Volume baseVolume = viewer.getToolBoxState().baseVol.getVolume();
			if (screenVolume==baseVolume) {
				viewer.flipAlongAxis(2);
			} else {
				viewer.flipAlongAxis(screenVolume, 2);
			}
		} else if (command.equals("Origin...")) {
			viewer.editOrigin();
		} else if (command.equals("Voxel...")) {
			viewer.editPixel();
		} else if (command.equals("Notes...")) {
			viewer.editNotes();
		} else if (command.equals("Update to Image Range")) {
			viewer.updateImageRange();
		} else if (command.equals("Update to Time-series Range")) {
			// In global range mode the base image updates the toolbox-wide range; every other case
			// recomputes max and min over the time series of the displayed volume only.
			if (Mango.toolBox.isGlobal()) {
				if (viewer.getToolBoxState().screenVol.isBaseImage()) {
					Mango.toolBox.updateGlobalRange();
				} else {
					viewer.getToolBoxState().screenVol.getVolume().findMaxMin(viewer.getToolBoxState().screenVol, true);
				}
			} else {
				viewer.getToolBoxState().screenVol.getVolume().findMaxMin(viewer.getToolBoxState().screenVol, true);
			}
		} else if (command.equals("Cut")) {
			if (viewer!=null) {
				// Each edit command refreshes the menus afterwards, so items that depend on the
				// clipboard or on a selection get updated.
				viewer.doCut();
			}
			mango.updateMenus();
		} else if (command.equals("Copy")) {
			// When the results window is active, Copy and Select All go to it rather than to the
			// viewer.
			if (Mango.resultsManager.isActive()) {
				Mango.resultsManager.copy();
			} else if (viewer!=null) {
				viewer.doCopy();
			}
			mango.updateMenus();
		} else if (command.equals("Paste")) {
			if (viewer!=null) {
				viewer.doPaste();
			}
			mango.updateMenus();
		} else if (command.equals("Select All")) {
			if (Mango.resultsManager.isActive()) {
				Mango.resultsManager.selectAll();
			} else if (viewer!=null) {
				viewer.doSelectAll();
			}
			mango.updateMenus();
		} else if (command.equals("Deselect All")) {
			if (viewer!=null) {
				viewer.doDeselectAll();
			}
			mango.updateMenus();
		} else if (command.equals("Open Image...")) {	
			openFile();
		} else if (command.equals("Open Online Image...")) {
			// Modes passed to openFromURL: 0 opens an image, 1 loads an overlay, 2 loads an ROI.
			openFromURL(0);
		} else if (command.equals("Load Online Overlay...")) {
			openFromURL(1);
		} else if (command.equals("Load Online ROI...")) {
			openFromURL(2);
		} else if (command.equals("Open DICOM Folder...")) {
			openDICOMFolder();
		} else if (command.equals("Open Raw Image...")) {
			// Open closes the pane only when openImage reports success, so a failed open leaves
			// the dialog up; Cancel always closes it. The value returned by show is not used.
			final RawImageDialog dialog = new RawImageDialog(mango);
			Frame frame = Mango.getInstance().getDialogParentFrame();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, "Open Raw Image", JOptionPane.PLAIN_MESSAGE, null);
			final JOptionPane jop = jopf.getJOptionPane();
			JButton buttonOpen = new JButton("Open");
			buttonOpen.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					boolean success = dialog.openImage();
				    if (success) {
				        jop.setValue(JOptionPane.YES_OPTION);
				        jop.setVisible(false);
				    }
				}
			});
			JButton buttonCancel = new JButton("Cancel");
			buttonCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					jop.setValue(JOptionPane.CANCEL_OPTION);
					jop.setVisible(false);
				}
			});		
			Object[] options = {buttonOpen, buttonCancel};
			jopf.setOptions(options);	
			jopf.setInitialValue(buttonOpen);
			jopf.show(true);
		} else if (command.equals("Add New Image...")) {
            // Same pattern as the raw image dialog: Add closes the pane only when addImage
            // succeeds.
            final AddImageDialog dialog = new AddImageDialog(mango);
            Frame frame = Mango.getInstance().getDialogParentFrame();
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, "Add New Image", JOptionPane.PLAIN_MESSAGE, null);
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOpen = new JButton("Add");
            buttonOpen.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    boolean success = dialog.addImage();
                    if (success) {
                        jop.setValue(JOptionPane.YES_OPTION);
                        jop.setVisible(false);
                    }
                }
            });
            JButton buttonCancel = new JButton("Cancel");
            buttonCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    jop.setValue(JOptionPane.CANCEL_OPTION);
                    jop.setVisible(false);
                }
            });     
            Object[] options = {buttonOpen, buttonCancel};
            jopf.setOptions(options);   
            jopf.setInitialValue(buttonOpen);
            jopf.show(true);
        } else if (command.equals("Load ROI...")) {
			// No extension filter is given; after a choice the ROI is loaded and its folder
			// becomes the last accessed directory.
			File selectedFile = makeOpenFileChooser(null, "All Files");
			if (selectedFile != null) {
				viewer.loadROI(selectedFile.toURI());
				mango.setLastAccessedDirectory(selectedFile.getParent());
			}
		} else if (command.equals("Add Overlay...")) {
			File selectedFile = makeOpenFileChooser(null, "All Files");
			// Selection mode is turned off before the result is checked, so this also happens when
			// the chooser is cancelled.
			mango.getToolBox().setSelectionMode(false);
			
			if (selectedFile != null) {
				// The overlay takes the colour table the overlay manager offers next; the two
				// false flags mark it as non-parametric and non-public.
				viewer.loadOverlay(selectedFile.toURI(), viewer.getOverlayManager().getNextLUTType(), false, false);
				mango.setLastAccessedDirectory(selectedFile.getParent());
			}
		} else if (command.equals("Add Parametric Overlay...")) {
			File selectedFile = makeOpenFileChooser(null, "All Files");
			if (selectedFile != null) {
				// Same as Add Overlay except that the parametric flag is true.
				viewer.loadOverlay(selectedFile.toURI(), viewer.getOverlayManager().getNextLUTType(), true, false);
				mango.setLastAccessedDirectory(selectedFile.getParent());
			}
		} else if (file != null) {
			// open the file, folder or URL bound to this action
			if (Utilities.URIisFile(file)) {
				// Absolute file URIs are converted through File(URI); any other URI is used as a
				// path string, so a relative one becomes a relative file.
				File aFile = null;
				if (file.isAbsolute()) {
					aFile = new File(file);
				} else {
					aFile = new File(file.toString());
				}
				// An existing folder opens the folder chooser, a .surf file opens a stand-alone
				// surface window, and any other file opens in a new viewer. A missing target opens
				// the file chooser in its parent folder instead.
				if (aFile.exists()) {
					if (aFile.isDirectory()) {
						makeDICOMChooser(aFile);
					} else if (aFile.getName().endsWith(".surf")) {
						final DummyViewer dv = new DummyViewer(mango);
						StandAloneSurfaceLoader.addStandAloneSurfaceViewer(mango, aFile, dv);
					} else {
						mango.addViewer(aFile);
					}
				} else {
					openFile(aFile.getParent());
				}
			} else {
				// A URI that is not a file is opened as a public image URL, so any error message
				// includes the URL and the exception text.
				openImageURL(file.toString(), true);
			}
		} else if (command.equals("Overlay Onto...")) {
			// Lists the viewers this one can be overlaid onto and lets the dialog pick a target, a
			// colour table, world mode and a transform.
			OrthogonalViewer[] compatible = Mango.getAllSliceViewers(viewer, false);
			final OverlayDialogPanel dialog = new OverlayDialogPanel(viewer, compatible);
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Overlay Onto", JOptionPane.PLAIN_MESSAGE, null);

			int selection = jopf.show();
			if (selection==JOptionPane.YES_OPTION) {
				OrthogonalViewer baseViewer = dialog.getViewer();
				if (baseViewer!=null) {
					baseViewer.getFrame().toFront();
					// Loads this viewer's volume as an overlay in the chosen viewer, passing this
					// viewer to be closed when the dialog asks for it and null otherwise.
					baseViewer.loadOverlay(viewer.getVolume(), viewer.getLoadedURI(), dialog.getLookupTable(), (dialog.isCloseViewerSelected()? viewer:null), dialog.isWorldMode(), dialog.getTransformIndex(), false);
				}
			}
			
		} else if (command.equals("Minimize")) {
			// These window commands go through the viewer's frame, and the zoom commands change
			// the frame size one step at a time.
			viewer.getFrame().setState(Frame.ICONIFIED);
		} else if (command.equals("Maximize")) {
			viewer.getViewerFrame().maximize();
		} else if (command.equals("Zoom In")) {
			viewer.getViewerFrame().incrementFrameSize();
		} else if (command.equals("Zoom Out")) {
			viewer.getViewerFrame().decrementFrameSize();
		} else if (command.equals("Minimize All")) {
			// Viewers form a linked list that starts at the start viewer and follows
			// getLinkedViewer until it reaches null; each frame and its associated windows are
			// iconified.
			for (OrthogonalViewer current=mango.getStartViewer(); current!=null; current=current.getLinkedViewer()) {
				current.getFrame().setState(Frame.ICONIFIED);
				
				ViewerAssociated[] otherWindows = current.getAllAssociatedWindows();
				if (otherWindows!=null) {
					for (int ctr=0; ctr<otherWindows.length; ctr++) {
						otherWindows[ctr].getWindow().setState(Frame.ICONIFIED);
					}
				}
			}
			if (Mango.imageBrowser.isVisible()) {
				Mango.imageBrowser.setState(Frame.ICONIFIED);
			}
			if (Mango.resultsManager.isVisible()) {
				Mango.resultsManager.setState(Frame.ICONIFIED);
			}
			if (Mango.console.isVisible()) {
				Mango.console.setState(Frame.ICONIFIED);
			}
			Mango.toolBox.minimizeAllAssociatedWindows();
			// The toolbox itself is iconified only on Windows and Unix.
			if (PlatformSpecific.isWindows || PlatformSpecific.isUnix) {
				Mango.toolBox.setState(Frame.ICONIFIED);
			}
		} else if (command.equals("Bring All to Front")) {
					
			// Shared windows are restored and raised first, then every viewer with its associated
			// windows, so the viewers end up above the shared windows.
			Mango.imageBrowser.setState(Frame.NORMAL);
			Mango.resultsManager.setState(Frame.NORMAL);
			Mango.console.setState(Frame.NORMAL);
			
			Mango.console.toFront();
			Mango.resultsManager.toFront();
			Mango.imageBrowser.toFront();
			Mango.toolBox.bringToFrontAllAssociatedWindows();
			
			// The viewer from the toolbox's current state is taken before the loop and raised
			// again at the end, so it finishes on top of the other viewers.
			ToolBoxState aState = Mango.toolBox.getCurrentState();
			OrthogonalViewer aViewer = null;
			if (aState!=null) {
				aViewer = aState.viewer;
			}
			
			for (OrthogonalViewer current=mango.getStartViewer(); current!=null; current=current.getLinkedViewer()) {
				
				ViewerAssociated[] otherWindows = current.getAllAssociatedWindows();
				if (otherWindows!=null) {
					for (int ctr=0; ctr<otherWindows.length; ctr++) {
						otherWindows[ctr].getWindow().setState(Frame.NORMAL);
						otherWindows[ctr].getWindow().toFront();
					}
				}
				
				current.getFrame().setState(Frame.NORMAL);
				current.getFrame().toFront();
			}
			
			if (aViewer!=null && aViewer.getFrame()!=null) {
				ViewerAssociated[] otherWindows = aViewer.getAllAssociatedWindows();
				if (otherWindows!=null) {
					for (int ctr=0; ctr<otherWindows.length; ctr++) {
						otherWindows[ctr].getWindow().setState(Frame.NORMAL);
						otherWindows[ctr].getWindow().toFront();
					}
				}

				aViewer.getFrame().setState(Frame.NORMAL);
				aViewer.getFrame().toFront();
			}
		} else if (frame != null) {
			// bring the window bound to this action to the front
			frame.toFront();
		} else if (command.equals("Install Utilities...")) {
			// Only the Done button is made here; the show and install buttons come from the panel,
			// which handles them itself.
			final InstallUtilitiesPanel dialog = new InstallUtilitiesPanel(mango);
			Frame frame = Mango.getInstance().getDialogParentFrame();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, "Install Utilities", JOptionPane.PLAIN_MESSAGE, null);
			final JOptionPane jop = jopf.getJOptionPane();
			JButton buttonDone = new JButton("Done");
			buttonDone.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					jop.setValue(JOptionPane.YES_OPTION);
					jop.setVisible(false);
				}
			});
			
			Object[] options = {buttonDone, dialog.getShowButton(), dialog.getInstallButton()};
			jopf.setOptions(options);
			jopf.setInitialValue(buttonDone);
			jopf.show(true);
		} else if (command.equals("Associate File Types...")) {
			// The associations are applied only when the pane returns YES; Add Row adds a row to
			// the panel without closing the pane.
			final PlatformTools dialog = new PlatformTools(mango);
			Frame frame = Mango.getInstance().getDialogParentFrame();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, "File Type Associations", JOptionPane.PLAIN_MESSAGE, null);
			final JOptionPane jop = jopf.getJOptionPane();
			JButton buttonOk = new JButton("OK");
			buttonOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					jop.setValue(JOptionPane.YES_OPTION);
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

			JButton buttonAdd = new JButton("Add Row");
			buttonAdd.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					dialog.addRow();
				}
			});
			
			Object[] options = {buttonOk, buttonCancel, buttonAdd};
			jopf.setOptions(options);
			jopf.setInitialValue(buttonOk);
			
			int selection = jopf.show(true);
			if (selection==JOptionPane.YES_OPTION) {
				dialog.doAssociate();
			}
		} else if (command.equals("Plugin Manager...")) {
			openPluginManager();
		} else if (command.equals("Dilate...")) {
			// The field is pre-filled with the ROI manager's stored kernel size, which is then
			// replaced by the value entered.
			InputDialogPanel dialog = new InputDialogPanel("Size", ""+viewer.roiManager.getKernelSize());
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Dilate ROI", JOptionPane.QUESTION_MESSAGE);
			int selection = jopf.show();
			if (selection==JOptionPane.YES_OPTION) {
				try {
					int kernel = Integer.parseInt(dialog.getResult());
					// Forces the kernel size to be odd so it has a centre voxel: 4 becomes 5, 5
					// stays 5, 0 becomes 1. A non-numeric entry throws NumberFormatException, and
					// the error is reported, nothing is applied and the stored kernel size is
					// unchanged.
					kernel = (kernel/2)*2+1;
					viewer.roiManager.setKernelSize(kernel);
					// In VOI mode the operation runs in 3D over the whole volume; otherwise it
					// runs in 2D on the main slice along the main slice direction. The erode, open
					// and close branches below follow the same pattern.
					if (viewer.isVOIMode()) {
						viewer.doDilate3D(kernel);
					} else {
						viewer.doDilate2D(viewer.getMainSliceNumber(), viewer.getMainSliceDirection(), kernel);
					}
				} catch (Exception ex) {
					viewer.showErrorDialog("Could not apply that operation! Check the kernel size.", "ROI Operation Failed");
					
				}
			}
		} else if (command.equals("Erode...")) {
			// Uses the same odd-size rule as Dilate, so 6 becomes 7, and the same choice between
			// 3D and 2D.
			InputDialogPanel dialog = new InputDialogPanel("Size", ""+viewer.roiManager.getKernelSize());
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Erode ROI", JOptionPane.QUESTION_MESSAGE);
			int selection = jopf.show();
			if (selection==JOptionPane.YES_OPTION) {
				try {
					int kernel = Integer.parseInt(dialog.getResult());
					kernel = (kernel/2)*2+1;
					viewer.roiManager.setKernelSize(kernel);
					if (viewer.isVOIMode()) {
						viewer.doErode3D(kernel);
					} else {
						viewer.doErode2D(viewer.getMainSliceNumber(), viewer.getMainSliceDirection(), kernel);
					}
				} catch (Exception ex) {
					viewer.showErrorDialog("Could not apply that operation! Check the kernel size.", "ROI Operation Failed");
					
				}
			}
		} else if (command.equals("Open...")) {
			// Same steps as Dilate, for example 2 becomes 3; the new size is stored before the
			// operation runs.
			InputDialogPanel dialog = new InputDialogPanel("Size", ""+viewer.roiManager.getKernelSize());
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Open ROI", JOptionPane.QUESTION_MESSAGE);
			int selection = jopf.show();
			if (selection==JOptionPane.YES_OPTION) {
				try {
					int kernel = Integer.parseInt(dialog.getResult());
					kernel = (kernel/2)*2+1;
					viewer.roiManager.setKernelSize(kernel);
					if (viewer.isVOIMode()) {
						viewer.doOpen3D(kernel);
					} else {
						viewer.doOpen2D(viewer.getMainSliceNumber(), viewer.getMainSliceDirection(), kernel);
					}
				} catch (Exception ex) {
					viewer.showErrorDialog("Could not apply that operation! Check the kernel size.", "ROI Operation Failed");
					
				}
			}
		} else if (command.equals("Close...")) {
			// Same steps as Dilate. Integer division truncates toward zero, so an entry of -4
			// becomes -3.
			InputDialogPanel dialog = new InputDialogPanel("Size", ""+viewer.roiManager.getKernelSize());
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Close ROI", JOptionPane.QUESTION_MESSAGE);
			int selection = jopf.show();
			if (selection==JOptionPane.YES_OPTION) {
				try {
					int kernel = Integer.parseInt(dialog.getResult());
					kernel = (kernel/2)*2+1;
					viewer.roiManager.setKernelSize(kernel);
					if (viewer.isVOIMode()) {
						viewer.doClose3D(kernel);
					} else {
						viewer.doClose2D(viewer.getMainSliceNumber(), viewer.getMainSliceDirection(), kernel);
					}
				} catch (Exception ex) {
					viewer.showErrorDialog("Could not apply that operation! Check the kernel size.", "ROI Operation Failed");
					
				}
			}
		} else if (command.equals("Convex Hull")) {
			// Runs the convex hull with both bounds at 0.0 and a fixed set of flags; the threshold
			// branch calls the same method with its own bounds and false as the fourth argument.
			viewer.doConvexHull(0.0, 0.0, false, true, false);
		} else if (command.equals("Threshold to ROI...")) {
			// Converts screen lookup-table positions into data values as LUT / screenRatio +
			// screenMin; for example, minLUT 64 with ratio 0.5 and screenMin 10 gives 138.
			ScreenVolume screenVol = viewer.getToolBoxState().screenVol;
			double min = screenVol.getMinLUT()/screenVol.getScreenRatio()+screenVol.getScreenMin();
			double max = screenVol.getMaxLUT()/screenVol.getScreenRatio()+screenVol.getScreenMin();
			AddROIDialogPanel dialog = new AddROIDialogPanel(viewer, formatter.format(min), formatter.format(max), true, true);
			JOptionPaneFocusable optionPane = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Threshold to ROI", JOptionPane.PLAIN_MESSAGE);
			int selection = optionPane.show();
			if (selection== JOptionPane.YES_OPTION) {
				try {
					double minResult = Double.parseDouble(dialog.getMin());
					double maxResult = Double.parseDouble(dialog.getMax());
					boolean isRange = dialog.isRange();
					boolean isShrinkWrap = dialog.isShrinkWrap();
					boolean isConvexHull = dialog.isConvexHull();
					boolean isMinPercent = dialog.isMinPercent();
					boolean isMaxPercent = dialog.isMaxPercent();
					boolean isExcludeZero = dialog.isExcludeZero();
					double imageMax = viewer.getVolume().getImageMax();
					// A percent entry is taken relative to the image maximum: 25 percent of a
					// maximum of 400 gives 100.
					if (isMinPercent) {
						minResult = imageMax * (minResult/100);
					}
					if (isMaxPercent) {
						maxResult = imageMax * (maxResult/100);
					}
					
					// Precedence is convex hull first, then a bounded range, then a lower
					// threshold only; the false fourth argument to the shrink-wrap calls separates
					// this command from Shrink Wrap, which passes true.
					if (isConvexHull) {
						viewer.doConvexHull(minResult, maxResult, isExcludeZero, false, isRange);
					} else if (isRange) {
						if (isShrinkWrap) {
							int direction = dialog.getSliceDirection();
							// In VOI mode, directions 0, 1 and 2 shrink-wrap every slice along
							// that axis and any other value uses 3D; outside VOI mode the
							// direction is passed straight to the 2D call.
							if (viewer.isVOIMode()) {
								if (direction==0) {
									viewer.doShrinkWrap2DAllSlices(0, minResult, maxResult, false, isExcludeZero);		
								} else if (direction==1) {
									viewer.doShrinkWrap2DAllSlices(1, minResult, maxResult, false, isExcludeZero);
								} else if (direction==2) {
									viewer.doShrinkWrap2DAllSlices(2, minResult, maxResult, false, isExcludeZero);
								} else {
									viewer.doShrinkWrap3D(minResult, maxResult, false, isExcludeZero);
								}
							} else {
								viewer.doShrinkWrap2D(direction, minResult, maxResult, false, isExcludeZero);
							}
						} else {
							if (viewer.isVOIMode()) {
								viewer.doRangeROI(minResult, maxResult, isExcludeZero);
							} else {
								viewer.doRangeROI(viewer.getMainSliceNumber(), viewer.getMainSliceDirection(), minResult, maxResult, isExcludeZero);
							}
						}
					} else {
						// Without a range, Double.MAX_VALUE is used as the upper bound, which
						// leaves the top of the range open; a plain threshold passes only the
						// minimum.
						if (isShrinkWrap) {
							int direction = dialog.getSliceDirection();
							if (viewer.isVOIMode()) {
								if (direction==0) {
									viewer.doShrinkWrap2DAllSlices(0, minResult, Double.MAX_VALUE, false, isExcludeZero);		
								} else if (direction==1) {
									viewer.doShrinkWrap2DAllSlices(1, minResult, Double.MAX_VALUE, false, isExcludeZero);
								} else if (direction==2) {
									viewer.doShrinkWrap2DAllSlices(2, minResult, Double.MAX_VALUE, false, isExcludeZero);
								} else {
									viewer.doShrinkWrap3D(minResult, Double.MAX_VALUE, false, isExcludeZero);
								}							
							} else {
								viewer.doShrinkWrap2D(direction, minResult, Double.MAX_VALUE, false, isExcludeZero);
							}
						} else {
							if (viewer.isVOIMode()) {
								viewer.doThresholdROI(minResult, isExcludeZero);
							} else {
								viewer.doThresholdROI(viewer.getMainSliceNumber(), viewer.getMainSliceDirection(), minResult, isExcludeZero);
							}
						}
					}
				} catch (Exception ex) {
					// A value that cannot be parsed, or any other failure, ends here with a dialog
					// and no ROI change made in this branch.
					viewer.showErrorDialog("Could not create the ROI! Check the threshold values.", "ROI Operation Failed");
					
				}
			}
		} else if (command.equals("Reflect About Vertical")) {
			// true reflects about the vertical axis and false about the horizontal; VOI mode
			// reflects the whole ROI, otherwise only the main slice.
			if (viewer!=null) {
				if (viewer.isVOIMode()) {
					viewer.doReflection(true);
				} else {
					viewer.doReflection(viewer.getMainSliceNumber(), true);
				}
			}
		} else if (command.equals("Reflect About Horizontal")) {
			if (viewer!=null) {
				if (viewer.isVOIMode()) {
					viewer.doReflection(false);
				} else {
					viewer.doReflection(viewer.getMainSliceNumber(), false);
				}
			}
		} else if (command.equals("Image Calculator...")) {
			// The compatible volume list is built once when the dialog opens and used by every
			// Calculate click to resolve the image operands.
			Volume[] openVolumesList = mango.getCompatibleOpenVolumes(64, viewer);
			final ImageCalculatorDialogPanel dialog = new ImageCalculatorDialogPanel(viewer, mango, openVolumesList);
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Image Calculator", JOptionPane.PLAIN_MESSAGE, null);
			dialog.setDialog(jopf);
			final JOptionPane jop = jopf.getJOptionPane();
			JButton buttonOk = new JButton("Done");
			buttonOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					jop.setValue(JOptionPane.YES_OPTION);
					jop.setVisible(false);
				}
			});
			JButton buttonCalculate = new JButton("Calculate");
			buttonCalculate.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// Calculate returns at once while the viewer reports a working state, so a
					// click during a running operation does nothing.
					if (viewer.isInWorkingState()) {
						return;
					}
					
					String input = dialog.getResults();
					if (input!=null && input.length()>0) {
						// Checks run in order: balanced parentheses, then makeReplacements, which
						// edits the buffer in place and returns values that go with the edited
						// text into makeOperationTree, then validation of the root node.
						if (!ImageOperationTreeNode.hasValidParentheses(input)) {
							viewer.showErrorDialog("Not all parentheses close in that expression!", "Image Operation Failed");
						} else {
							StringBuffer operationString = new StringBuffer(input);
							double[] parsedValues = ImageOperationTreeNode.makeReplacements(operationString);
							ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operationString.toString(), parsedValues, openVolumesList);
							boolean isValid = ImageOperationTreeNode.isValidStartNode(startNode, viewer);		
							if (startNode==null || !isValid) {
								viewer.showErrorDialog("Could not process that expression!", "Image Operation Failed");
							} else {
								// The expression is added to the calculator history only after it
								// has passed validation.
								mango.addToCalculatorList(input);
								boolean isOutputToNewImage = dialog.isOutputToNewImage();
								int selectionArea = dialog.getImageAreaSelection();
								boolean useDataScale = true;
								String areaText = "";
								// Area codes: 1 slice, 2 inside ROI, 3 outside ROI, anything else
								// the volume. The label is prefixed to the expression, so area 2
								// over all timepoints gives "(Inside ROI, All Timepoints) expr".
								if (selectionArea==1) {
									areaText = "Slice";
								} else if (selectionArea==2) {
									areaText = "Inside ROI";
								} else if (selectionArea==3) {
									areaText = "Outside ROI";
								} else {
									areaText = "Volume";
								}
								if (dialog.isAllTimepoints()) {
									areaText += ", All Timepoints";
								}
								startNode.setOriginalOperation("("+areaText+") "+input);
								
								// New output is named after the loaded file up to its first dot
								// plus "-new", in that file's folder; "scan.nii" gives
								// "scan-new.img", then "scan-new_2.img", "scan-new_3.img" while
								// those names exist.
								if (isOutputToNewImage) {
									String filename = viewer.getLoadedFile().getName();
									if (filename.indexOf(".")!=-1) {
										filename = filename.substring(0, filename.indexOf("."));
									}
									filename = filename+"-new";
									File selectedFile = new File(viewer.getLoadedFile().getParent(), filename+".img");
									
									int ctr=2;
									while (selectedFile.exists()) {
										selectedFile = new File(viewer.getLoadedFile().getParent(), filename+"_"+ctr+".img");
										ctr++;
									}
									ImageDimensions id = viewer.getVolume().getImageDimensions();
									// Without all timepoints the new header keeps columns, rows
									// and slices but only 1 timepoint; the data type is the
									// work-buffer type.
									if (!dialog.isAllTimepoints()) {
										id = new ImageDimensions(id.getCols(), id.getRows(), id.getSlices(), 1);
									}
									Header header = new Header(ImageType.getWorkBufferImageType(), id, viewer.getVolume().getVoxelDimensions(), viewer.getVolume().getImageRange());
									header.setOrientation(viewer.getVolume().getOrientationString());
									header.setImageFile(selectedFile);
									
									// Areas 2 and 3 both pass true as the second flag and differ
									// in the third; only area 3 passes the dialog's ROI-slice-only
									// choice, and only area 1 passes true first.
									if (selectionArea==1) {
										mango.addViewer(header, selectedFile, new Operation(startNode, true, false, false, useDataScale, false, dialog.isAllTimepoints(), viewer.getMainSliceDirection(), viewer.getROIManager(), viewer.getVolume()));
									} else if (selectionArea==2) {
										mango.addViewer(header, selectedFile, new Operation(startNode, false, true, true, useDataScale, false, dialog.isAllTimepoints(), viewer.getMainSliceDirection(), viewer.getROIManager(), viewer.getVolume()));
									} else if (selectionArea==3) {
										mango.addViewer(header, selectedFile, new Operation(startNode, false, true, false, useDataScale, dialog.isROISliceOnly(), dialog.isAllTimepoints(), viewer.getMainSliceDirection(), viewer.getROIManager(), viewer.getVolume()));
									} else {
										mango.addViewer(header, selectedFile, new Operation(startNode, false, false, false, useDataScale, false, dialog.isAllTimepoints(), viewer.getMainSliceDirection(), viewer.getROIManager(), viewer.getVolume()));
									}
								} else {
									// Same flag sets as above, applied to the current image in
									// place instead of to a new viewer.
									if (selectionArea==1) {
										viewer.doOperationImage(startNode, true, false, false, useDataScale, false, dialog.isAllTimepoints());
									} else if (selectionArea==2) {
										viewer.doOperationImage(startNode, false, true, true, useDataScale, false, dialog.isAllTimepoints());
									} else if (selectionArea==3) {
										viewer.doOperationImage(startNode, false, true, false, useDataScale, dialog.isROISliceOnly(), dialog.isAllTimepoints());
									} else {
										viewer.doOperationImage(startNode, false, false, false, useDataScale, false, dialog.isAllTimepoints());
									}
								}
							}
						}
					}
				}
			});
			// Calculate is the default button, and the history button comes from the panel; Done
			// closes the pane, which stays open between calculations.
			Object[] options = {buttonOk, buttonCalculate, dialog.getHistoryButton()};
			jopf.setOptions(options);
			jopf.setInitialValue(buttonCalculate);
			jopf.show(true);
		} else if (command.equals("ROI Logic Calculator...")) {
			final ROICalculatorDialogPanel dialog = new ROICalculatorDialogPanel(viewer, mango);
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "ROI Logic Calculator", JOptionPane.PLAIN_MESSAGE, null);
			final JOptionPane jop = jopf.getJOptionPane();
			JButton buttonOk = new JButton("Done");
			buttonOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					jop.setValue(JOptionPane.YES_OPTION);
					jop.setVisible(false);
				}
			});
			JButton buttonCalculate = new JButton("Calculate");
			buttonCalculate.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if (viewer.isInWorkingState()) {
						return;
					}

					// Order of checks: replacements, operator count, allowed characters,
					// parentheses, then tree building. A positive count code means an operator is
					// missing and a negative one means an operand is missing.
					String input = dialog.getResults();
					if (input!=null && input.length()>0) {
						String operationString = input;
						operationString = ROIOperationTreeNode.makeReplacements(operationString);
						int operatorCountCode = ROIOperationTreeNode.hasValidNumOperators(operationString);
						if (operatorCountCode>0) {
							viewer.showErrorDialog("An operator is missing in that expression!", "ROI Operation Failed");
						} else if (operatorCountCode<0) {
							viewer.showErrorDialog("An operand is missing in that expression!", "ROI Operation Failed");
						} else if (!ROIOperationTreeNode.isValidString(operationString)) {
							viewer.showErrorDialog("Invalid characters found in expression!", "ROI Operation Failed");
						} else if (!ROIOperationTreeNode.hasValidParentheses(operationString)) {
							viewer.showErrorDialog("Not all parentheses close in that expression!", "ROI Operation Failed");
						} else {
							ROIOperationTreeNode startNode = ROIOperationTreeNode.makeOperationTree(operationString);
							boolean isValid = ROIOperationTreeNode.isValidStartNode(startNode);		
							if (startNode==null || !isValid) {
								viewer.showErrorDialog("Could not process that expression!", "ROI Operation Failed");
							} else {
								startNode.setOriginalOperation(input);
								// The result ROI gets the colour from the dialog; VOI mode applies
								// the expression to the whole volume, otherwise only to the main
								// slice.
								if (viewer.isVOIMode()) {
									viewer.doOperationROI(startNode, dialog.getROIColor());
								} else {
									viewer.doOperationROI(startNode, dialog.getROIColor(), viewer.getMainSliceNumber(), viewer.getMainSliceDirection());
								}
							}
						}
					}
				}
			});
			Object[] options = {buttonOk, buttonCalculate};
			jopf.setOptions(options);
			jopf.setInitialValue(buttonCalculate);
			jopf.show(true);
		} else if (command.equals("Shrink Wrap...")) {				
			ScreenVolume screenVol = viewer.getToolBoxState().screenVol;
			// The defaults are rounded to whole numbers by adding 0.5 and casting to int; for
			// example, 137.6 becomes 138.
			double min = (int)(screenVol.getMinLUT()/screenVol.getScreenRatio()+screenVol.getScreenMin()+0.5);
			double max = (int)(screenVol.getMaxLUT()/screenVol.getScreenRatio()+screenVol.getScreenMin()+0.5);
			AddROIDialogPanel dialog = new AddROIDialogPanel(viewer, formatter.format(min), formatter.format(max), false, true);
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Shrink Wrap ROI", JOptionPane.PLAIN_MESSAGE);
			int selection = jopf.show();
			if (selection== JOptionPane.YES_OPTION) {
				try {
					double minResult = Double.parseDouble(dialog.getMin());
					double maxResult = Double.parseDouble(dialog.getMax());
					boolean isMinPercent = dialog.isMinPercent();
					boolean isMaxPercent = dialog.isMaxPercent();
					boolean isRange = dialog.isRange();
					boolean isExcludeZero = dialog.isExcludeZero();
					double imageMax = viewer.getVolume().getImageMax();
					if (isMinPercent) {
						minResult = imageMax * (minResult/100);
					}
					if (isMaxPercent) {
						maxResult = imageMax * (maxResult/100);
					}
					
					// Same branching as the shrink-wrap paths of Threshold to ROI, but with true
					// as the fourth argument and no convex hull option; without a range the upper
					// bound is Double.MAX_VALUE.
					if (isRange) {
						int direction = dialog.getSliceDirection();
						if (viewer.isVOIMode()) {
							if (direction==0) {
								viewer.doShrinkWrap2DAllSlices(0, minResult, maxResult, true, isExcludeZero);		
							} else if (direction==1) {
								viewer.doShrinkWrap2DAllSlices(1, minResult, maxResult, true, isExcludeZero);
							} else if (direction==2) {
								viewer.doShrinkWrap2DAllSlices(2, minResult, maxResult, true, isExcludeZero);
							} else {
								viewer.doShrinkWrap3D(minResult, maxResult, true, isExcludeZero);
							}
						} else {
							viewer.doShrinkWrap2D(direction, minResult, maxResult, true, isExcludeZero);
						}
					} else {
						int direction = dialog.getSliceDirection();
						if (viewer.isVOIMode()) {
							if (direction==0) {
								viewer.doShrinkWrap2DAllSlices(0, minResult, Double.MAX_VALUE, true, isExcludeZero);		
							} else if (direction==1) {
								viewer.doShrinkWrap2DAllSlices(1, minResult, Double.MAX_VALUE, true, isExcludeZero);
							} else if (direction==2) {
								viewer.doShrinkWrap2DAllSlices(2, minResult, Double.MAX_VALUE, true, isExcludeZero);
							} else {
								viewer.doShrinkWrap3D(minResult, Double.MAX_VALUE, true, isExcludeZero);
							}
						} else {
							viewer.doShrinkWrap2D(direction, minResult, Double.MAX_VALUE, true, isExcludeZero);
						}
					}
				} catch (Exception ex) {
					
				}
			}
		} else if (command.equals("Delete")) {
			// Delete goes to the results window when it is active; otherwise it removes an active
			// polyline, then a line point being edited, and only in other cases clears the
			// selection.
			if (viewer!=null) {
				if (Mango.resultsManager.isActive()) {
					Mango.resultsManager.delete();
				} else {
					if (viewer.hasActivePolyLine()) {
						viewer.clearPolyLine();
					} else if (viewer.isEditingLOI()) {
						viewer.deleteLOIPoint();
					} else {
				    	viewer.doClear();
					}
				}
			}
		} else if (command.equals("Undo")) {
			// Undo and Redo are skipped when there is no viewer.
			if (viewer!=null) {
				viewer.doUndo();
			}
		} else if (command.equals("Redo")) {
			if (viewer!=null) {
				viewer.doRedo();
			}
		} else if (command.equals("Propagate...")) {
			// The slice count for the dialog depends on the main direction: 0 uses Z, 1 uses Y and
			// 2 uses X; any other value leaves 0.
			int sliceDirection = viewer.getMainSliceDirection();
			int sliceIndex = viewer.getMainSlicePosition();
			int slices = 0;
			if (sliceDirection==0) {
				slices = viewer.getVolume().getImageDimensions().getZ();
			} else if (sliceDirection==1) {
				slices = viewer.getVolume().getImageDimensions().getY();
			} else if (sliceDirection==2) {
				slices = viewer.getVolume().getImageDimensions().getX();
			}
			// The dialog starts at the main slice position, and its start and end slices bound the
			// propagation.
			PropagatePanel dialog = new PropagatePanel(slices, sliceIndex, sliceDirection);
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Propagate ROI", JOptionPane.QUESTION_MESSAGE);		
			int selection = jopf.show();
			if (selection==JOptionPane.YES_OPTION) {
				if (viewer!=null) {
					viewer.doPropogateROI(dialog.getStartSlice(), dialog.getEndSlice());
				}
			}
		} else if (command.equals("Add ROI...")) {
            // Adds a shape ROI of the chosen size, as a cube or a sphere according to the dialog
            // flags.
            AddROIShapePanel dialog = new AddROIShapePanel(viewer);
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Add ROI", JOptionPane.PLAIN_MESSAGE);            
            int selection = jopf.show();
            if (selection==JOptionPane.YES_OPTION) {
                viewer.doAddShapeROI(dialog.getShapeSize(), dialog.isCube(), dialog.isSphere());
            }
        } else if (command.equals("Set Tool Slice Range...")) {
			// The slice direction comes from the current slice viewer and defaults to 0 when there
			// is none; the dialog starts from the stored below and above ranges.
			OrthogonalViewer aViewer = Mango.getCurrentSliceViewer();
			int mainSliceDirection = 0;
			if (aViewer!=null) {
				mainSliceDirection = aViewer.getMainSliceDirection();
			} 
			
			SliceRangePanel dialog = new SliceRangePanel(mango.getToolSliceRangeBelow(), mango.getToolSliceRangeAbove(), mainSliceDirection);
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Set Tool Slice Range", JOptionPane.QUESTION_MESSAGE);		
			int selection = jopf.show();
			if (selection==JOptionPane.YES_OPTION) {
				mango.setToolSliceRange(dialog.getAbove(), dialog.getBelow());
			}
		} else if (command.equals("Make Statistical Image from Time-series...")) {
			// A single-timepoint volume has no series to summarise, so the command returns before
			// any dialog is shown.
			if (viewer.getVolume().getNumTimepoints()==1) {
				return;
			}
			
			TimeseriesStatsPanel dialog = new TimeseriesStatsPanel(viewer);
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getViewerFrame(), dialog, "Make Statistical Image from Time-series", JOptionPane.PLAIN_MESSAGE);		
			int selection = jopf.show();
			
			if (selection==JOptionPane.YES_OPTION) {
				//calculate statistical image
				boolean isSum = dialog.isSum();
				// The statistic flags are read in order of precedence: the first one that is true
				// picks the file suffix below.
				boolean isMean = dialog.isMean();
				boolean isMax = dialog.isMax();
				boolean isMin = dialog.isMin();
				boolean isStdev = dialog.isStdev();
				
				int start = 0;
				int end = 0;
				int group = 0;
				
				// Start, end and group must each parse as integers; any that fails returns
				// silently, with no message.
				try {
					start = Integer.parseInt(dialog.getStart());
				} catch (Exception ex) {
                    return;
				}
				
				try {
					end = Integer.parseInt(dialog.getEnd());
				} catch (Exception ex) {
                    return;
				}
				
				try {
					group = Integer.parseInt(dialog.getGroup());
				} catch (Exception ex) {
                    return;
				}
				// A group size of 0 or less is rejected with a dialog, since it is used as a
				// divisor below.
				if (group<=0) {
					viewer.showErrorDialog("The group size must be at least 1!", "Statistical Image Error");
					return;
				}

				// Entries are 1-based: a start below 1 becomes 1, an end above the series length
				// becomes that length, and both are then shifted to 0-based indices.
				if (start<=0) {
					start = 1;
				}
				if (end>viewer.getVolume().getNumTimepoints()) {
					end = viewer.getVolume().getNumTimepoints();
				}
				
				start = start-1;
				end = end-1;
				
				// The name is the loaded file name up to its first dot plus a suffix for the
				// statistic; "scan.nii.gz" with mean gives "scan-mean", and with no flag set no
				// suffix is added.
				String filename = viewer.getLoadedFile().getName();
				if (filename.indexOf(".")!=-1) {
					filename = filename.substring(0, filename.indexOf("."));
				}
				
				if (isSum) {
					filename = filename+"-sum";
				} else if (isMean) {
					filename = filename+"-mean";
				} else if (isMax) {
					filename = filename+"-max";
				} else if (isMin) {
					filename = filename+"-min";
				} else if (isStdev) {
					filename = filename+"-sd";
				}
				
				// Output goes to the temporary directory, with _2, _3 and so on appended while a
				// file of that name exists.
				File selectedFile = new File(Mango.getTempDir(), filename+".img");
				int ctr=2;
				while (selectedFile.exists()) {
					selectedFile = new File(Mango.getTempDir(), filename+"_"+ctr+".img");
					ctr++;
				}
				ImageDimensions id = viewer.getVolume().getImageDimensions();
				VoxelDimensions vd = viewer.getVolume().getVoxelDimensions();
				// Timepoints in the new image = (end - start + 1) / group with integer division;
				// for 0-based 0..9 and group 3 that gives 10 / 3 = 3.
				int numTimepoints = (end-start+1)/group;
				// Each new timepoint spans one group, so the repetition time is scaled by the
				// group size: a TR of 2.0 with group 3 gives 6.0.
				double TRnew = vd.getTR()*group;
				id = new ImageDimensions(id.getCols(), id.getRows(), id.getSlices(), numTimepoints);
				vd = new VoxelDimensions(vd.getColSize(true), vd.getRowSize(true), vd.getSliceThickness(true), TRnew);
				Header header = new Header(ImageType.getWorkBufferImageType(), id, vd);
				header.setOrientation(viewer.getVolume().getOrientationString());
				header.setImageFile(selectedFile);
				// The operation carries the source volume, the 0-based range, the group and the
				// statistic flags; the new viewer is built from the header and this operation.
				Operation operation = new Operation(viewer.getVolume(), start, end, group, isSum, isMean, isMax, isMin, isStdev);
				mango.addViewer(header, selectedFile, operation);
			}
		} else if (command.equals("Remove All Overlays")) {
			// Both removal branches return straight away; with no viewer they do nothing.
			if (viewer!=null) {
				viewer.removeAllOverlays();
			}
			return;
		} else if (command.equals("Remove All Transforms")) {	
			if (viewer!=null) {
				viewer.removeAllTransforms();
			}
			return;
		} else if (command.equals("Stack Viewers")) {
			// Stacks the open viewer windows through the application object.
			mango.arrangeViewersToStack();
		} else if (command.equals("Add/Edit Filter...")) {
			// OK builds and registers the filter; Import and Export work while the pane stays
			// open.
			final AddFilterDialogPanel dialog = new AddFilterDialogPanel(mango);
			Frame frame = Mango.getInstance().getDialogParentFrame();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, "Add/Edit Filter", JOptionPane.PLAIN_MESSAGE, null);					
			final JOptionPane jop = jopf.getJOptionPane();
			JButton buttonOk = new JButton("OK");
			buttonOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					jop.setValue(JOptionPane.YES_OPTION);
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
			
			// Import accepts only .flt files; a file that readFilter cannot turn into a filter
			// returns null and leaves the dialog unchanged.
			JButton buttonImport = new JButton("Import...");
			buttonImport.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					File selectedFile = null;
					if (PlatformSpecific.isMac) {
						selectedFile = FileChooserOpen.makeMacintoshOpenFileChooser(jopf.getJDialog(), mango.getLoadFileDirectory(), new String[]{".flt"});
					} else if (PlatformSpecific.isWindows || PlatformSpecific.isUnix) {
						selectedFile = FileChooserOpen.makeWindowsOpenFileChooser(mango.getLoadFileDirectory(), new String[]{".flt"}, "Filter Files");
					}
					if (selectedFile!=null) {
						Filter filter = FilterManager.readFilter(selectedFile);
						if (filter!=null) {
							dialog.setFilter(filter);
						}
					}
				}
			});
			
			// Export suggests the dialog name plus ".flt" and builds the filter before writing it;
			// errors from building or saving are reported as an invalid filter.
			JButton buttonExport = new JButton("Export...");
			buttonExport.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					File selectedFile = null;
					String fileName = dialog.getName()+".flt";
					if (PlatformSpecific.isMac) {
						selectedFile = FileChooserSave.makeMacintoshSaveFileChooser(jopf.getJDialog(), mango.getLoadFileDirectory(), fileName);
					} else if (PlatformSpecific.isWindows || PlatformSpecific.isUnix) {
						selectedFile = FileChooserSave.makeWindowsSaveFileChooser(mango.getLoadFileDirectory(), fileName);
					}
					if (selectedFile!=null) {
						Filter filter = null;
						try {
							// The dialog data is passed as kernel data or as formula data
							// depending on its mode, with null for the other slot; normalize and
							// kernel size go in as strings.
							filter = FilterManager.makeFilter(dialog.getName(), dialog.getDimensionsString(), (dialog.isNormalize()?"true":"false"), ""+dialog.getKernelSize(), (dialog.isKernel()? dialog.getFilterData():null), (dialog.isFormula()? dialog.getFilterData():null));
							if (filter!=null) {
								FilterManager.saveUserFilter(filter, selectedFile);
							}
						} catch (Exception ex) {
							System.err.println(ex.getMessage());
							Mango.showErrorDialogStatic("Not a valid filter!", "Add Filter Error");
						}
					}
				}
			});
			Object[] options = {buttonOk, buttonCancel, buttonExport, buttonImport};
			jopf.setOptions(options);
			jopf.setInitialValue(buttonOk);
			
			int selection = jopf.show(true);
			// Builds the filter in the same way as Export and adds it to the application; an
			// exception stops it from being added.
			if (selection==JOptionPane.YES_OPTION) {
				Filter filter = null;
				try {
					filter = FilterManager.makeFilter(dialog.getName(), dialog.getDimensionsString(), (dialog.isNormalize()?"true":"false"), ""+dialog.getKernelSize(), (dialog.isKernel()? dialog.getFilterData():null), (dialog.isFormula()? dialog.getFilterData():null));
					Mango.addFilter(filter);
				} catch (Exception ex) {
					System.err.println(ex.getMessage());
					Mango.showErrorDialogStatic("Not a valid filter!", "Add Filter Error");
				}
			}
        } else if (command.equals("Add/Edit Color Table...")) {
        	// OK registers the colour table; Import and Export work while the pane stays open.
        	final AddLookupTableDialogPanel dialog = new AddLookupTableDialogPanel(mango);
			Frame frame = Mango.getInstance().getDialogParentFrame();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, "Add/Edit Color Table", JOptionPane.PLAIN_MESSAGE, null);					
			final JOptionPane jop = jopf.getJOptionPane();
			JButton buttonOk = new JButton("OK");
			buttonOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					jop.setValue(JOptionPane.YES_OPTION);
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
			
			JButton buttonImport = new JButton("Import...");
			buttonImport.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					File selectedFile = null;
					if (PlatformSpecific.isMac) {
						selectedFile = FileChooserOpen.makeMacintoshOpenFileChooser(jopf.getJDialog(), mango.getLoadFileDirectory(), new String[]{".lut"});
					} else if (PlatformSpecific.isWindows || PlatformSpecific.isUnix) {
						selectedFile = FileChooserOpen.makeWindowsOpenFileChooser(mango.getLoadFileDirectory(), new String[]{".lut"}, "Color Table Files");
					}
					if (selectedFile!=null) {
						// Import reads a .lut file; a null result leaves the dialog unchanged.
						LookupTableManager lut = LookupTableManager.readLUT(selectedFile.toURI());
						if (lut!=null) {
							dialog.setLUT(lut);
						}
					}
				}
			});
			
			JButton buttonExport = new JButton("Export...");
			buttonExport.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					File selectedFile = null;
					// Export suggests the table's name plus ".lut" in the load directory.
					String fileName = dialog.getLookupTableManager().getName()+".lut";
					if (PlatformSpecific.isMac) {
						selectedFile = FileChooserSave.makeMacintoshSaveFileChooser(jopf.getJDialog(), mango.getLoadFileDirectory(), fileName);
					} else if (PlatformSpecific.isWindows || PlatformSpecific.isUnix) {
						selectedFile = FileChooserSave.makeWindowsSaveFileChooser(mango.getLoadFileDirectory(), fileName);
					}
					if (selectedFile!=null) {
						LookupTableManager lut = dialog.getLUT();
						// The chosen file name up to its first dot is passed to writeLUT as the
						// name, so "hot.lut" gives "hot".
						String name = selectedFile.getName();
						if (name.indexOf(".")!=-1) {
							name = name.substring(0, name.indexOf("."));
						}
						// A fresh LUT is built from the knots and expression of the dialog's
						// table, named after the table manager.
						LUT lutTemp = new LUT(lut.getKnots(), dialog.getLookupTableManager().getName(), lut.getExpression());
						LookupTableManager.writeLUT(name, lutTemp, selectedFile);
					}
				}
			});
			
			Object[] options = {buttonOk, buttonCancel, buttonExport, buttonImport};
			jopf.setOptions(options);
			jopf.setInitialValue(buttonOk);
			
			int selection = jopf.show(true);
			if (selection==JOptionPane.YES_OPTION) {
				LookupTableManager lutNew = dialog.getLookupTableManager();
				String name = lutNew.getName();
				// A name equal to a built-in type name gets " New" appended, for example "X"
				// becoming "X New".
				for (int ctr=0; ctr<LookupTableManager.typeNames.length; ctr++) {
					if (name.equals(LookupTableManager.typeNames[ctr])) {
						name = name+" New";
					}
				}
				Mango.addLUT(name, lutNew.getExpression(), lutNew.getKnots());
				// The new table is applied through the toolbox only when there is a current
				// viewer; otherwise it is just registered.
				OrthogonalViewer currentViewer = Mango.toolBox.currentViewer;
				if (currentViewer!=null) {
					Mango.toolBox.setLUT(name);
				}
			}
		} else if (command.equals("Show Labels")) {
			// Toggles the toolbox labels, sets the check mark to the new state and returns.
			boolean currentShowing = Mango.toolBox.isShowingLabels();
			Mango.toolBox.setShowLabels(!currentShowing);
			menuItem.setSelected(!currentShowing);
			return;
		} else if (command.equals("Transform...")) {
			viewer.showTransformManualPanel();
		} else if (command.equals("Histogram")) {
			// The histogram, cross-section and time-series commands share one rule: with no parent
			// window a new dialog is made, otherwise the existing one is raised, and nothing
			// happens when the viewer returns null.
			Histogram histogram = viewer.getHistogram();
			if (histogram!=null) {
				JFrame dialog = histogram.getParentFrame();
				if (dialog==null) {
					new HistogramDialog(mango, viewer);
				} else {
					dialog.toFront();
				}
			}
		} else if (command.equals("Cross-section")) {
			Crosssection crosssection = viewer.getCrosssection();
			if (crosssection!=null) {
				JFrame dialog = crosssection.getParentFrame();
				if (dialog==null) {
					new CrosssectionDialog(mango, viewer);
				} else {
					dialog.toFront();
				}
			}
		} else if (command.equals("Time-series")) {
			Timeseries timeseries = viewer.getTimeseries();
			if (timeseries!=null) {
				JFrame dialog = timeseries.getParentFrame();
				if (dialog==null) {
					new TimeseriesDialog(mango, viewer);
				} else {
					dialog.toFront();
				}
			}
		} else if (command.equals("ROI Counts")) {
			// The counts window is created on first use and then shown and raised each time.
			ROICounts roiCounts = viewer.getROICounts();
			if (roiCounts==null) {
				roiCounts = viewer.makeROICounts();
			} 
			roiCounts.setVisible(true);
			roiCounts.toFront();
		}	else if (command.equals("Logical Overlays")) {
			viewer.showLogicalManager();	
		} else if (command.equals("Save ROI...")) {	
			// Suggests the loaded file name up to its first dot plus "_roi", so "brain.nii.gz"
			// gives "brain_roi", in the viewer's save directory.
			File oldFile = viewer.getLoadedFile();
			String fileName = oldFile.getName();
			File newFile = null;
			if (fileName.indexOf(".")!=-1) {
				newFile = new File(oldFile.getParent(), fileName.substring(0, fileName.indexOf("."))+"_roi");
			} else {
				newFile = new File(oldFile.getParent(), fileName+"_roi");
			}
			
			// A cancelled chooser returns null and nothing is written.
			File selectedFile = makeSaveFileChooser(viewer.getSaveDirectory(), newFile.getName());
			if (selectedFile != null) {
				viewer.writeROI(selectedFile);
				mango.setLastAccessedDirectory(selectedFile.getParent());
			}
		} else if (command.equals("Import As an Image...")) {
			// The chooser is limited to the common header extensions, and the ROI is imported with
			// the world-space flag false.
			File selectedFile = makeOpenFileChooser(Header.COMMON_EXTENSIONS, "All Header Files");
			if (selectedFile != null) {
				viewer.importROI(selectedFile.toURI(), false);
				mango.setLastAccessedDirectory(selectedFile.getParent());
			}
		} else if (command.equals("Orientation")) {
    		// Each view toggle flips the viewer flag and then sets the check mark from the flag
    		// read back.
    		viewer.setShowOrientation(!viewer.isShowingOrientation());
    		menuItem.setSelected(viewer.isShowingOrientation());
    	} else if (command.equals("ROI Slice Stats")) {
    		// ROI slice stats also call updateViewer so the stats overlay is drawn or removed at
    		// once.
    		viewer.setShowROIStats(!viewer.isShowingROIStats());
    		menuItem.setSelected(viewer.isShowingROIStats());
    		viewer.updateViewer();
    	} else if (command.equals("Add Plugin...")) {
    		// Accepts .jar and .zip files, then adds the plugin with true as its second argument
    		// and remembers the folder.
    		File selectedFile = makeOpenFileChooser(new String[] {".jar", ".zip"}, "All JAR Files");
			if (selectedFile!=null) {
				Mango.addPlugin(selectedFile, true);
				mango.setLastAccessedDirectory(selectedFile.getParent());
			}
    	} else if (command.startsWith("Plugin|")) {
			// The plugin name is everything after the first '|', so "Plugin|Foo" runs "Foo" on
			// this viewer.
			Mango.usePlugin(viewer, command.substring(command.indexOf("|")+1));		
		} else if (command.equals("Show Console") || command.equals("Hide Console")) {
			// Both console labels flip the current console state, so either text works.
			mango.setShowConsole(!mango.isShowingConsole());
    	} else if (command.equals("Single Slice")) {
			// These radio-style items change the layout only when their item is now selected.
			if (menuItem.isSelected()) {
				viewer.setToSingleSliceMode();
			}
        } else if (command.equals("Multiple Slices")) {
			if (menuItem.isSelected()) {
				viewer.setToMultiSliceMode();
			}
        } else if (command.equals("Orthogonal Slices")) {
			if (menuItem.isSelected()) {
			    viewer.setToOrthoSliceMode();
			}
        }
        else if (command.startsWith("Filter|")) {
			// The filter name is everything after the first '|'; a name FilterManager does not
			// know returns null and nothing runs.
			Filter myFilter = FilterManager.getFilter(command.substring(command.indexOf("|")+1));
			if (myFilter!=null) {
				viewer.doOperationFilterImage(myFilter);
			}
		} else if (command.startsWith("Rank Filter...")) {
			// The command is matched with startsWith, so any label that begins with "Rank
			// Filter..." leads here.
			RankFilterDialog dialog = new RankFilterDialog();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getFrame(), dialog, "Rank Filter", JOptionPane.PLAIN_MESSAGE, null);
			int selection = jopf.show(true);
			if (selection==JOptionPane.YES_OPTION) {
				int rankType = dialog.getRankType();
				int dimType = dialog.getDimensionType();
				String sizeText = dialog.getSizeString();
				int size = 0;
				try {
					size = Integer.parseInt(sizeText);
					// The size is made positive and bumped to odd: -3 becomes 3, 4 becomes 5 and 2
					// becomes 3; an entry that does not parse leaves 0.
					if (size<0) {
						size = size*-1;
					}
					if (size%2==0) {
						size++;
					}
				} catch (Exception ex) {}
				// Sizes below 3, including the 0 left by a parse failure, apply no filter.
				if (size>=3) {
					FilterRank filter = null;
					// Dimension types 1, 2 and 4 pick the time, slice and volume rank filters.
					if (dimType==1) {
						filter = new FilterRankTime(rankType, size);
					} else if (dimType==2) {
						filter = new FilterRankSlice(rankType, size);
					} else if (dimType==4) {
						filter = new FilterRankVolume(rankType, size);
					}
					viewer.doOperationRankFilterImage(filter);
				}
			}
        } else if (command.equals("Force Open Image Browser")) {
        	// Centres the browser on the toolbox and shows it. This test comes before the generic
        	// "Image Browser" test, since this label also contains that text.
        	Mango.imageBrowser.setLocation( DisplayInfo.getCenterDialogLocation(Mango.toolBox,Mango.imageBrowser.getSize()) );
			Mango.imageBrowser.setVisible(true);
			Mango.toolBox.updateImageBrowserItem();
        } else if (command.indexOf("Image Browser")!=-1) {
			// Any other label containing "Image Browser" restores an iconified browser, or else
			// toggles its visibility centred on the toolbox.
			if (Mango.imageBrowser.getState()==Frame.ICONIFIED) {
				Mango.imageBrowser.setState(Frame.NORMAL);
			} else {
				openImageBrowser();
			}
		} else if (command.indexOf("Get More Plugins...")!=-1) {
			// Opens a fixed project page in the system browser; the forum item below works the
			// same way.
			BrowserLauncher.openURL("http://imaging-lab.example/mango//download.html");
		} else if (command.indexOf("License Agreement")!=-1) {
			LicensePanel.showInFrame(mango);
		} else if (command.indexOf("Keyboard Reference")!=-1) {
			NavigationReference.showInFrame(mango);
		} else if (command.indexOf("Check for Updates")!=-1) {
			mango.checkForUpdate();
		} else if (command.equals("Use Explicit Range")) {
    		// Flips the application's smart-tools setting, so this entry and the smart tools are
    		// opposite states of one flag.
    		mango.setUseSmartROITools(!mango.isUsingSmartTools());    		
		} else if (command.indexOf("Visit Forum")!=-1) {
			BrowserLauncher.openURL("http://imaging-lab.example/mango//forum/");
		} else if (command.indexOf("Sync to iPad...")!=-1) {
			try {
				// Finds the running code's location, goes up to the parent of the folder that
				// holds it, and launches the named application there with the system open command;
				// any failure is printed to standard error.
				File syncServerFile = new File(new File(Mango.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getParent(),"MangoSyncServerC.app");
				Runtime.getRuntime().exec(new String[] {"open", syncServerFile.getPath()});
			} catch (Exception ex) {
				System.err.println("Cannot launch Mango Sync Server! "+ex.getMessage());
			}
        } else if (command.equals("Ruler")) {
        	// Ruler and Angle flip the viewer flags only; no menu item is updated.
        	viewer.setShowRuler(!viewer.isShowingRuler());
        } else if (command.equals("Angle")) {
        	viewer.setShowAngle(!viewer.isShowingAngle());
        }
	}
	
    
	/**
	 * Opens the image chooser in the application's load directory.
	 */
	public void openFile() {
		openFile(null);
	}
	
	/**
	 * One dialog serves images, overlays and ROIs; mode 0, 1 or 2 chooses the title and what Load
	 * does.
	 */
	public void openFromURL(final int mode) {

		// The Load button is made before the panel so the panel can be given it when it is
		// constructed.
		JButton buttonLoad = new JButton("Load");
		
		
		final URLLoaderPanel dialog = new URLLoaderPanel(mango, viewer, mode, buttonLoad);
		
		// Any mode other than 1 or 2 gets the image title, matching the image branch of the Load
		// handler.
		String title = null;
		if (mode==1) {
			title = "Load Online Overlay";
		} else if (mode==2) {
			title = "Load Online ROI";
		} else {
			title = "Open Online Image";
		}
		
		Frame frame = Mango.getInstance().getDialogParentFrame();
		JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, title, JOptionPane.PLAIN_MESSAGE, null);
		final JOptionPane jop = jopf.getJOptionPane();
		JButton buttonCancel = new JButton("Cancel");		
		// Cancel and Load both set OK_OPTION; the result of show is not read, so only the Load
		// handler does any work.
		buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);
			}
		});
		buttonLoad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);
				// The pane is closed before the URL is read and checked, so any error dialog
				// appears after the pane is gone.
				String url = dialog.getURL();
				boolean isPublic = dialog.isPublic();
				if (url != null) {
					if(!url.startsWith("http://") && !url.startsWith("https://")){
						url = "http://" + url;
					}
					try {
						// The URL is tested with urlExists, passing 4000 as the limit, before
						// anything is loaded; a URL that fails gives a not-found message.
						if(Utilities.urlExists(url, 4000)){
							if (mode==0) {
								openImageURL(url, isPublic);
							} else if (mode==1) {
								openOverlayURL(url, dialog.isParametricOverlay(), isPublic);
							} else if (mode==2) {
								openROIURL(url, dialog.isImportingROI(), dialog.isImportingInWorldSpace(), isPublic);
							}
						}else{
							// For a public source the messages include the URL, and for exceptions
							// also the message text; otherwise they give a general message only.
							if (isPublic) {
								mango.showErrorDialog("The URL does not exist!\n"+url, "Open Image Error");
							} else {
								mango.showErrorDialog("The URL does not exist!", "Open Image Error");
							}
						}
					} catch (Exception ex) {
						if (isPublic) {
							mango.showErrorDialog("There was a problem opening that image URL!\n"+url+"\n("+ex.getMessage()+")", "Open Image Error");
						} else {
							mango.showErrorDialog("There was a problem opening that image URL!", "Open Image Error");
						}
					}
				}
			}
		});
		Object[] options = {buttonLoad, buttonCancel};
		jopf.setOptions(options);	
		// Cancel is the initial value, so it is the default button.
		jopf.setInitialValue(buttonCancel);
		jopf.show(true);			
	}
	
	/**
	 * A malformed URL throws while being converted to a URI, and that error is reported in the
	 * same way as a failed open.
	 */
	public void openImageURL(String url, boolean isPublic) {
		try {
			URI uri = new URL(url).toURI();
			mango.addViewer(uri, isPublic);
		} catch (Exception ex) {
			if (isPublic) {
				mango.showErrorDialog("There was a problem opening that image URL!\n"+url+"\n("+ex.getMessage()+")", "Open Image Error");
			} else {
				mango.showErrorDialog("There was a problem opening that image URL!", "Open Image Error");
			}
		}
	}
	
	/**
	 * Same conversion and error reporting as openImageURL; the overlay takes the next colour table
	 * from the overlay manager.
	 */
	public void openOverlayURL(String url, boolean isParametric, boolean isPublic) {
		try {
			URI uri = new URL(url).toURI();
			viewer.loadOverlay(uri, viewer.getOverlayManager().getNextLUTType(), isParametric, isPublic);
		} catch (Exception ex) {
			if (isPublic) {
				mango.showErrorDialog("There was a problem opening that image URL!\n"+url+"\n("+ex.getMessage()+")", "Open Image Error");
			} else {
				mango.showErrorDialog("There was a problem opening that image URL!", "Open Image Error");
			}
		}
	}
	
	/**
	 * With isImporting the ROI is imported and forceWorld is passed on; otherwise it is loaded
	 * directly.
	 */
	public void openROIURL(String url, boolean isImporting, boolean forceWorld, boolean isPublic) {
		try {
			URI uri = new URL(url).toURI();

			 if (isImporting) {
				 viewer.importROI(uri, forceWorld);
			 } else {	 
				 viewer.loadROI(uri);
			 }
		} catch (Exception ex) {
			if (isPublic) {
				mango.showErrorDialog("There was a problem opening that image URL!\n"+url+"\n("+ex.getMessage()+")", "Open Image Error");
			} else {
				mango.showErrorDialog("There was a problem opening that image URL!", "Open Image Error");
			}
		}
	}
	
	/**
	 * A null directory means the application's load directory; other directories are used as
	 * given.
	 */
	protected void openFile(String directory) {
		if (directory==null) {
			directory = mango.getLoadFileDirectory();
		}
		File selectedFile = null;
		// Mac uses its chooser anchored on the toolbox; Windows and Unix use the other chooser
		// with no filter; on any other platform selectedFile stays null.
		if (PlatformSpecific.isMac) {
			selectedFile = FileChooserOpen.makeMacintoshOpenFileChooser(Mango.toolBox, directory, null);
		} else if (PlatformSpecific.isWindows || PlatformSpecific.isUnix) {
			selectedFile = FileChooserOpen.makeWindowsOpenFileChooser(directory, null, null);
		}			
		// Folders and missing files are ignored; a .surf file opens a stand-alone surface window
		// with a placeholder viewer, and any other file opens a new viewer.
		if (selectedFile!=null && !selectedFile.isDirectory() && selectedFile.exists()) {
			if (selectedFile.getName().endsWith(".surf")) {
				final DummyViewer dv = new DummyViewer(mango);
				StandAloneSurfaceLoader.addStandAloneSurfaceViewer(mango, selectedFile, dv);
			} else {
				mango.addViewer(selectedFile);
			}
		}
	}	
	
	/**
	 * Opens the folder chooser in the application's load directory.
	 */
	public void openDICOMFolder() {
		openDICOMFolder(null);
	}
	
	/**
	 * A null directory means the load directory; a chosen folder goes to makeDICOMChooser.
	 */
	protected void openDICOMFolder(String directory) {
		if (directory==null) {
			directory = mango.getLoadFileDirectory();
		}
		File selectedFile = null;
		if (PlatformSpecific.isMac) {
			selectedFile = FileChooserOpen.makeMacintoshOpenFolderChooser(Mango.toolBox, directory);
		} else if (PlatformSpecific.isWindows || PlatformSpecific.isUnix) {
			selectedFile = FileChooserOpen.makeWindowsOpenFolderChooser(null, directory);
		}				
		if (selectedFile!=null) {
			makeDICOMChooser(selectedFile);
		}
	}
	
	
	/**
	 * The folder is added to the recent files list before it is read.
	 */
	protected void makeDICOMChooser(File selectedFile) {
		mango.addToRecentFilesList(selectedFile.toURI());
		// Header.forceNonNativeRead picks the older chooser class; either chooser is tied to the
		// toolbox before readDICOM is called.
		if (Header.forceNonNativeRead) {
			DicomChooserOld chooser = new DicomChooserOld(mango, selectedFile);		
			Mango.toolBox.associateWindow(chooser);
			chooser.readDICOM();
		} else {
			DicomChooser chooser = new DicomChooser(mango, selectedFile);		
			Mango.toolBox.associateWindow(chooser);
			chooser.readDICOM();
		}
	}
	
	/**
	 * Starts in the load directory; any platform that is not Mac uses the Windows chooser, unlike
	 * the static overload, which returns null when no platform flag is set.
	 */
	protected File makeOpenFileChooser(String[] extensions, String description) {
		if (PlatformSpecific.isMac) {
			return FileChooserOpen.makeMacintoshOpenFileChooser(Mango.toolBox, mango.getLoadFileDirectory(), extensions);
		} else {
			return FileChooserOpen.makeWindowsOpenFileChooser(mango.getLoadFileDirectory(), extensions, description);
		}
	}
	
	/**
	 * Mac uses its save chooser anchored on the toolbox, Windows and Unix the other; with no
	 * platform flag set it returns null.
	 */
	public static File makeSaveFileChooser(String dir, String filename) {
		if (PlatformSpecific.isMac) {
			return FileChooserSave.makeMacintoshSaveFileChooser(Mango.toolBox, dir, filename);
		} else if (PlatformSpecific.isWindows || PlatformSpecific.isUnix) {
			return FileChooserSave.makeWindowsSaveFileChooser(dir, filename);
		}
		return null;
    }
	
    /**
     * Same platform choice as makeSaveFileChooser, but for opening, with extension filtering and a
     * description.
     */
    public static File makeOpenFileChooser(String[] extensions, String dir, String description) {
		if (PlatformSpecific.isMac) {
			return FileChooserOpen.makeMacintoshOpenFileChooser(Mango.toolBox, dir, extensions);
		} else if (PlatformSpecific.isWindows || PlatformSpecific.isUnix) {
			return FileChooserOpen.makeWindowsOpenFileChooser(dir, extensions, description);
		}
		return null;
	}
	
	/**
	 * Opens a fixed guide page in the system browser.
	 */
	protected void openUserGuide() {
		BrowserLauncher.openURL("http://imaging-lab.example/mango//userguide.html"); 
	}
	
	/**
	 * Centres the browser on the toolbox before toggling it, then updates the toolbox's browser
	 * menu item.
	 */
	protected void openImageBrowser() {
		Mango.imageBrowser.setLocation( DisplayInfo.getCenterDialogLocation(Mango.toolBox,Mango.imageBrowser.getSize()) );
		Mango.imageBrowser.toggleVisible();
		Mango.toolBox.updateImageBrowserItem();
	}
			
	/**
	 * Static, so it uses the application singleton for the parent frame and the panel.
	 */
	protected static void showPreferences() {

		Frame frame = Mango.getInstance().getDialogParentFrame();
		final PreferencesPanel dialog = new PreferencesPanel(Mango.getInstance());
		JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, "Preferences", JOptionPane.PLAIN_MESSAGE);
		final JOptionPane jop = jopf.getJOptionPane();
		JButton buttonOk = new JButton("Save");
		buttonOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.YES_OPTION);
				jop.setVisible(false);
				
				// After the pane closes the preferences are saved, screen transforms are updated
				// and every viewer refreshes; a warning follows when updatePreferences reports
				// that a restart is needed.
				boolean needUpdate = dialog.updatePreferences();
				Mango.updateScreenTransforms();
				Mango.updateAllViewers();
				if (needUpdate) {
					Mango.getInstance().showWarningDialog("One or more changes require a restart of the application. ", "Preferences Changed");
				}
			}
		});
		JButton buttonCancel = new JButton("Cancel");
		buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.CANCEL_OPTION);
				jop.setVisible(false);
			}
		});
		// Defaults resets the panel's fields and leaves the pane open; nothing is saved until Save
		// is pressed.
		JButton buttonDefaults = new JButton("Defaults");
		buttonDefaults.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.restoreDefaults();
			}	
		});
		
		Object[] options = {buttonOk, buttonCancel, buttonDefaults};
		jopf.setOptions(options);
		jopf.setInitialValue(buttonOk);
		jopf.show(true);
	}

	
	/**
	 * Small panel with a label and one text field, used to read a single value such as a kernel
	 * size.
	 */
	class InputDialogPanel extends JPanel {
		
		private static final long serialVersionUID = 1L;
		private JTextField result;
		private JLabel label;
		
		public InputDialogPanel(String labelText, String resultText) {
			this(labelText, resultText, 4);
		}
		
		public InputDialogPanel(String labelText, String resultText, int size) {
			// The field is four columns wide, and its minimum and maximum sizes are pinned to its
			// preferred size so the box layout does not stretch it.
			result = new ListeningTextField(resultText, 4);
			result.setMaximumSize(result.getPreferredSize());
			result.setMinimumSize(result.getPreferredSize());
			label = new JLabel(labelText+" ");
			
            setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
            add(label);
            add(Box.createHorizontalStrut(2));
            add(result);
		}
		
		/**
		 * Returns the raw text; callers parse it and handle invalid input themselves.
		 */
		public String getResult() {
			return result.getText();
		}
	}
	
	/**
	 * OK closes the manager, while Add and Remove call into the panel and leave it open.
	 */
	public void openPluginManager() {
		final PluginManager dialog = new PluginManager(mango);
		Frame frame = Mango.getInstance().getDialogParentFrame();
		JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, dialog, "Plugin Manager", JOptionPane.PLAIN_MESSAGE, null);
		final JOptionPane jop = jopf.getJOptionPane();
		JButton buttonOk = new JButton("OK");
		buttonOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.YES_OPTION);
				jop.setVisible(false);
			}
		});
		JButton buttonAdd = new JButton("Add");
		buttonAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.showAddOptions();
			}
		});
		JButton buttonUninstall = new JButton("Remove");
		buttonUninstall.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.removePlugin();
			}
		});
		
		Object[] options = {buttonOk, buttonAdd, buttonUninstall};
		jopf.setOptions(options);
		jopf.setInitialValue(buttonOk);
		
		// The Add and Remove buttons are handed to the panel after they are placed in the pane.
		dialog.setRemoveButton(buttonUninstall);
		dialog.setAddButton(buttonAdd);
		jopf.show(true);		
	}
	
    /**
     * Text field that selects all of its text on focus, so typing replaces the pre-filled value.
     */
    class ListeningTextField extends JTextField 
    {
	private static final long serialVersionUID = 1L;

	    public ListeningTextField(String text, int size) {
            super(text, size);
            super.setFocusable(true);
            // Selecting all on focus gained makes the first keystroke overwrite the old value;
            // losing focus does nothing.
            addFocusListener(new FocusListener() {
                    public void focusGained(FocusEvent fe) 
                    {
                        selectAll();
                    }
                    public void focusLost(FocusEvent fe) {}
                });
        }
        
    }	
}
