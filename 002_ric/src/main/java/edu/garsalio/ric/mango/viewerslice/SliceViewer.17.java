package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.dialogs.snapshot.Snapshot;
import edu.garsalio.ric.mango.viewerprojection.window.ProjectionFrame;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.dialogs.crosssection.Crosssection;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.EditROILabelDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.ROICalculatorDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.ShrinkWrapDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.ThresholdToROIDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.Timeseries;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.TimeseriesTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.transform.EditTransformTool;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIOrthogonal;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

public class SliceViewer extends JPanel implements Capturable, DropTargetListener, KeyListener, LabelListener, LineListener, LineUser, MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser, ROILabelUser, ROIListener, ROIUser, Recordable, SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener, ViewerController, VolumeListener, VolumeManager, VolumeUser {
	private Crosssection crosssection;
	private EditTransformTool transformManualPanel;
	private LOIManager loiManagerAxial;
	private LOIManager loiManagerCoronal;
	private LOIManager loiManagerSagittal;
	private LOIOrthogonal angleShape;
	private LOIOrthogonal rulerShape;
	private Mango mango;
	private POIManager poiManager;
	private ProgressBar pbIndeterminate;
	private ProjectionFrame projection;
	private ROIManager roiManager;
	/**
	 * These fields are fixed by orientation. mainImage, lowerImageLeft and lowerImageRight point
	 * to the same three objects by screen role, and toggleSliceViews reassigns those roles.
	 */
	private ScreenSlice axialImage, sagittalImage, coronalImage;
	private ScreenVolume baseScreenVolume;
	private SurfaceViewer surfaceRender;
	private Toolbox toolBox;
	private ViewerFrame frame;

	protected ScreenSlice lowerImageLeft, lowerImageRight, mainImage;

	public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter();

	public void showROILogicCalculator() {
		final ROICalculatorDialog dialog = new ROICalculatorDialog(this);
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "ROI Logic Calculator", JOptionPane.DEFAULT_OPTION, null);

		final JOptionPane jop = jopf.getJOptionPane();

		//have to customize the ok/cancel listeners
		JButton buttonOk = new JButton("Done");
		// Done ends the dialog with OK_OPTION. Calculate does not close it, so several expressions
		// can be run in one session.
		buttonOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);
			}
		});
		
		JButton buttonCalculate = new JButton("Calculate");
		buttonCalculate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Calculate is ignored while the viewer is in its working state.
				if(isInWorkingState())
					return;

				String input = dialog.getResults();

				if(StringUtils.isNotBlank(input)) {
					// The raw input is recorded before validation, so rejected expressions are
					// recorded too.
					recordAction("runOperationROILogic" , new String[] { ScriptUtils.convertString(input) , String.valueOf(dialog.getROIColor()) } , true);
					String operationString = input;
					// Replacements are made against the ROI manager. The untouched input is kept
					// so it can be set on the tree as the original operation.
					operationString = ROIOperationTreeNode.makeReplacements(operationString, roiManager);

					// check for validity
					int operatorCountCode = ROIOperationTreeNode.hasValidNumOperators(operationString);
					if(operatorCountCode > 0) {
						showErrorDialog("An operator is missing in that expression!", "ROI Operation Failed");
					} else if(operatorCountCode < 0) {
						showErrorDialog("An operand is missing in that expression!", "ROI Operation Failed");
					} else if( ! ROIOperationTreeNode.isValidString(operationString)) {
						showErrorDialog("Invalid characters found in expression!", "ROI Operation Failed");
					} else if( ! ROIOperationTreeNode.hasValidParentheses(operationString)) {
						showErrorDialog("Not all parentheses close in that expression!", "ROI Operation Failed");
					} else {
						// now we can construct the tree	
						ROIOperationTreeNode startNode = ROIOperationTreeNode.makeOperationTree(operationString);
						boolean isValid = ROIOperationTreeNode.isValidStartNode(startNode);

						if(startNode == null || ! isValid) {
							showErrorDialog("Could not process that expression!", "ROI Operation Failed");
						} else {
							startNode.setOriginalOperation(input);

							// Outside multi-slice mode the operation is limited to the main slice
							// number and direction.
							if(isMultiSliceMode())
								doOperationROI(startNode, dialog.getROIColor(), false);
							else
								doOperationROI(startNode, dialog.getROIColor(), getMainSliceNumber(), getMainSliceDirection(), false);
						}
					}
				}
			}
		});

		Object[] options = { buttonOk , buttonCalculate };
		jopf.setOptions(options);
		// Calculate is the initial button.
		jopf.setInitialValue(buttonCalculate);

		jopf.show(true);
	}
	
	/**
	 * Brings up a GUI for editing the static labels associated with ROIs
	 */
	public void showROIStaticLabelDialog() {
		EditROILabelDialog dialog = new EditROILabelDialog(this, roiManager.getLabels(), 0);
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Edit ROI Labels", JOptionPane.DEFAULT_OPTION, null);
		jopf.setFocusableItem(dialog);

		int selection = jopf.show();

		// Labels are saved, the ROI manager marked dirty and the viewer refreshed only on OK.
		if(selection == JOptionPane.OK_OPTION) {
			dialog.saveLabels();
			roiManager.setDirty(true);
			labelChanged();
			updateViewer();
		}
	}

	public void showSeriesTool() {
		//record
		recordAction("selectMenuOption", new String[]{ScriptUtils.convertString("Series")});

		//get dialog and check
		Timeseries timeseries = getTimeseries();
		if(timeseries != null) {
			JFrame dialog = timeseries.getParentFrame();
			//create new or bring to front
			if(dialog == null)
				new TimeseriesTool(mango, this);
			else
				dialog.toFront();
		}
	}

	public void showShrinkWrapROIDialog() {
		ScreenVolume screenVol = getCurrentScreenVolume();

		// Converts the LUT minimum back to data units. For example, minLUT 64, ratio 0.5 and
		// screenMin 100 give 64 / 0.5 + 100 = 228.
		double min = screenVol.getMinLUT() / screenVol.getScreenRatio() + screenVol.getScreenMin();

		final ShrinkWrapDialog dialog = new ShrinkWrapDialog(this, FORMATTER.format(min));
		MangoFocusableOptionPane optionPane = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Shrink Wrap", JOptionPane.DEFAULT_OPTION);
		optionPane.setFocusableItem(dialog);

		int selection = optionPane.show();

		if(selection == JOptionPane.OK_OPTION) { 
			// Without a threshold the lower bound is -Double.MAX_VALUE, so every finite value
			// passes. The field text must parse as a double.
			double minResult = dialog.isThreshold() ? Double.parseDouble(dialog.getMin()) : -Double.MAX_VALUE;
			// Shrink wrap has no upper bound.
			double maxResult = Double.MAX_VALUE;

			//boolean choices
			boolean isRange = false;
			boolean isShrinkWrap = true;
			boolean isConvexHull = false;
			boolean isPercentMax = dialog.isPercentMax();
			boolean isExcludeZero = false;
			boolean isSeries = roiManager.isUsing4dROI();
			boolean isDynamicThreshold = dialog.isDynamicThreshold();

			int direction = dialog.getSliceDirection();

			// The ROI buffer's series mode is set before the threshold runs, matching the isSeries
			// flag passed to it.
			roiManager.updateROIBufferSeries(isSeries);
			doThresholdToROI(minResult, maxResult, isRange, isShrinkWrap, isConvexHull, isPercentMax, isExcludeZero, isSeries, isDynamicThreshold, direction, true, null);
		}
	}
	
	public void showSnapshotDialog() {
		new Snapshot(this, this);
	}
	
	/**
	 * Brings up a GUI allowing the parameters of threshold to ROI conversion to be specified
	 */
	public void showThresholdToROIDialog() {
		//get current min/max
		ScreenVolume screenVol = getCurrentScreenVolume();

		double min = screenVol.getMinLUT() / screenVol.getScreenRatio() + screenVol.getScreenMin();
		double max = screenVol.getMaxLUT() / screenVol.getScreenRatio() + screenVol.getScreenMin();

		//create the dialog
		ThresholdToROIDialog dialog = new ThresholdToROIDialog(this, FORMATTER.format(min), FORMATTER.format(max), true, true);	

		MangoFocusableOptionPane optionPane = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Threshold to ROI", JOptionPane.DEFAULT_OPTION);
		dialog.setDialog(optionPane);
		optionPane.setFocusableItem(dialog);

		int selection = optionPane.show();

		if(selection == JOptionPane.OK_OPTION) { 
			double minResult = Double.parseDouble(dialog.getMin());
			// The max field is read only for a range. Otherwise there is no upper bound.
			double maxResult = dialog.isRange() ? Double.parseDouble(dialog.getMax()) : Double.MAX_VALUE;

			//boolean choices
			boolean isRange = dialog.isRange();
			boolean isShrinkWrap = dialog.isShrinkWrap();
			boolean isConvexHull = dialog.isConvexHull();
			boolean isPercentMax = dialog.isPercentMax();
			boolean isExcludeZero = dialog.isExcludeZero();
			boolean isSeries = dialog.isSeries();
			boolean isDynamicThreshold = dialog.isDynamicThreshold();

			int direction = dialog.getSliceDirection();

			//obtain the out label name, if any
			String labelText = dialog.getLabelText();

			// The series mode is set first so the buffer matches the isSeries flag passed below.
			roiManager.updateROIBufferSeries(isSeries);
			doThresholdToROI(minResult, maxResult, isRange, isShrinkWrap, isConvexHull, isPercentMax, isExcludeZero, isSeries, isDynamicThreshold, direction, false, labelText);
		}
	}

	/**
	 * Opens the Edit Transform dialog
	 */
	public void showTransformManualPanel() {
		// Transform use is switched on for the base volume before the dialog is shown.
		baseScreenVolume.setUsingTransform(true);
		
		//show the edit transform dialog
		if(transformManualPanel == null)
			transformManualPanel = new EditTransformTool(mango, this);

		transformManualPanel.reconcileWithViewerTransformState();
		transformManualPanel.updateViewer(false);

		transformManualPanel.setVisible(true);
		transformManualPanel.toFront();	

		//record
		recordAction("selectMenuOption", new String[]{ScriptUtils.convertString("Transform...")});
		mango.getToolBox().reconcileTransformButton();
	}

	@Override
	public void showWarningDialog(String message, String title) {
		mango.showWarningDialog(message, title);
	}

	@Override
	public void showWarningMessage(String message, String title) {
		// Messages are shown as warning dialogs.
		showWarningDialog(message, title);
	}

	/**
	 * Replaces any running indeterminate progress bar with a new one
	 */
	public void startIndeterminateProgressBar() {
		// Runs through invokeLaterSafely. The previous bar is set to 100 before the field is
		// replaced.
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				if(pbIndeterminate != null)
					pbIndeterminate.setValue(100);

				pbIndeterminate = new ProgressBar(toolBox, "");
				pbIndeterminate.init(0, 0, 100);
				pbIndeterminate.setValue(1);
				pbIndeterminate.setIndeterminateMode(true);
			}
		};

		SwingWidgetUtilities.invokeLaterSafely(runner);
	}

	@Override
	public void surfaceFileRead(final boolean success, final Surface[] surfaces, final Vector<Shape> shapes, final String message) {
		// Building surfaces and showing the error dialog are both posted through
		// invokeLaterSafely.
		SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
			@Override
			public void run() {
				if(success)
					buildSurface(surfaces, shapes);
				else
					showErrorDialog(message, "Surface Import Error");
			}
		});
	}

	@Override
	public void surfaceFileWritten(boolean success, File file, String message) {}

	@Override
	public String toString() {
		return getImageTitle();
	}

	public void toFront() {
		frame.toFront();
	}
	
	/**
	 * Swap the position of the slice views, either clockwise or counterclockwise
	 */
	public void toggleSliceViews(boolean ccw) {
		// While navigation is disabled the layout is left unchanged and nothing is recorded.
		if(isNavigationDisabled()) {
			return;
		}
		
		mango.clearActivePolylines();
		
		// Crosshair visibility belongs to the screen position, not to the view. It is read before
		// the rotation and written back afterwards, so each position keeps its setting whichever
		// plane moves into it.
		boolean mainShow = mainImage.isShowCrosshairs();
		boolean leftShow = lowerImageLeft.isShowCrosshairs();
		boolean rightShow = lowerImageRight.isShowCrosshairs();
		
		// Clockwise: left goes to main, right goes to left, main goes to right. Counterclockwise:
		// main goes to left, right goes to main, left goes to right.
		if(!ccw) {
			ScreenSlice tempScreenSlice = mainImage;
			mainImage = lowerImageLeft;
			lowerImageLeft = lowerImageRight;
			lowerImageRight = tempScreenSlice;
			
			mainImage.setShowCrosshairs(mainShow);
			lowerImageLeft.setShowCrosshairs(leftShow);
			lowerImageRight.setShowCrosshairs(rightShow);
		} else { 
			ScreenSlice tempScreenSlice = lowerImageLeft;
			lowerImageLeft = mainImage;
			mainImage = lowerImageRight;
			lowerImageRight = tempScreenSlice;
			
			mainImage.setShowCrosshairs(mainShow);
			lowerImageLeft.setShowCrosshairs(leftShow);
			lowerImageRight.setShowCrosshairs(rightShow);
		}

		// Records the new main direction after the swap.
		recordAction("setSliceDirection", new String[]{String.valueOf(mainImage.getSliceDirection())});
		
		// Each view is told its new screen role.
		mainImage.setMainImageState(true, false, false);
		lowerImageLeft.setMainImageState(false, true, false);
		lowerImageRight.setMainImageState(false, false, true);
		
		// The ruler and angle shapes follow the new main direction.
		if(isShowingRuler()) {
			rulerShape.setSliceDirection(getMainSliceDirection());
		}
		
		if(isShowingAngle()) {
			angleShape.setSliceDirection(getMainSliceDirection());
		}

		updateSync();
		toolBox.updateMouseLabelOutOfBounds();

		// Slice transforms are recomputed before slices, ROIs, the cross section and the surface
		// are redrawn.
		calculateScreenSliceTransforms();
		updateScreenSlices();
		updateROISlices();
		crosssection.shapeSelectionChanged();
		updateSurface();
		repaint();

		//notify mango
		mango.setMainSliceDirection(mainImage.getSliceDirection());
		notifySliceDirectionListeners();
	}

	/**
	 * Arguments are the 4x4 matrix in row-major order, mRC meaning row R, column C. The volume
	 * must be a Volume for the casts below.
	 */
	public void transform(ImageVolume volume, double m00, double m01, double m02, double m03, double m10, double m11, double m12, double m13, double m20, double m21, double m22, double m23, double m30, double m31, double m32, double m33) {
		double[][] mat = new double[4][4];
		mat[0][0] = m00;
		mat[0][1] = m01;
		mat[0][2] = m02;
		mat[0][3] = m03;

		mat[1][0] = m10;
		mat[1][1] = m11;
		mat[1][2] = m12;
		mat[1][3] = m13;

		mat[2][0] = m20;
		mat[2][1] = m21;
		mat[2][2] = m22;
		mat[2][3] = m23;

		mat[3][0] = m30;
		mat[3][1] = m31;
		mat[3][2] = m32;
		mat[3][3] = m33;

		((Volume)volume).getImageTransform().updateTransform(mat);

		//notify of the change here
		ScreenVolume screenVol = findOverlay((Volume)volume);
		// The image transform is updated either way. The transform flag is set and the viewer
		// refreshed only when the volume is an overlay here. The flag is set only for a
		// non-identity matrix.
		if(screenVol != null) {
			addTransformPost();
			screenVol.setUsingTransform(!Transform.isIdentity(mat));
			updateViewer();
		}
	}

	public void translate(int xTrans, int yTrans) {
		// Nothing moves unless the main image allows translation, no progress bar is showing and
		// the viewer is not working.
		if(mainImage.canTranslate()) {
			if(!toolBox.isProgressBarShowing()) {
				if(!isInWorkingState()) {
					// Clipboard undo is cleared before any point, line or shape moves.
					resetAllClipboardsUndo();

					poiManager.translate(getMainSliceNumber(), getMainSliceDirection(), xTrans, yTrans, roiManager.getCurrentROI());

					// 0 = axial, 1 = coronal, 2 = sagittal
					int sd = getMainSliceDirection();
					// Any other direction moves no lines.
					if(sd == 0) {
						loiManagerAxial.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
					} else if(sd == 1) {
						loiManagerCoronal.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
					} else if(sd == 2) {
						loiManagerSagittal.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
					}

					boolean didOperation = mainImage.incrementShape(xTrans, yTrans, roiManager.getCurrentROI());

					// A full viewer update runs only when incrementShape reports no operation.
					if(!didOperation) {
						updateViewer();
					}
				}
			}
		}
	}

	public void updateActivePlanes(boolean updateSurface) {
		// Delegates to the two-argument overload with false as the first flag.
		updateActivePlanes(false, updateSurface);
	}

	/**
	 * Updates the keyboard accelerators for all of the menus
	 */
	public void updateAllAccelerators(String[] actions) {
		getViewerFrame().getViewerMenu().updateAllAccelerators(actions);

		// The surface and projection menus are updated only when those windows exist.
		if(surfaceRender != null)
			surfaceRender.getFrame().getMenu().updateAllAccelerators(actions);

		if(projection != null)
			projection.getMenu().updateAllAccelerators(actions);
	}

	@Override
	public void updateAllLines() {
		// Lines are sent only when a surface viewer exists and is syncing shapes. Null per-slice
		// arrays are skipped.
		if(surfaceRender != null && surfaceRender.isSyncingShapes()) {
			LOIShape[][] axialShapes = loiManagerAxial.getAll();
			LOIShape[][] coronalShapes = loiManagerCoronal.getAll();
			LOIShape[][] sagittalShapes = loiManagerSagittal.getAll();

			Vector<LOIShape> allShapes = new Vector<LOIShape>();

			for(LOIShape[] axialShape : axialShapes)
				if(axialShape != null)
					for(LOIShape element : axialShape)
						allShapes.add(element);
			for(LOIShape[] coronalShape : coronalShapes)
				if(coronalShape != null)
					for(LOIShape element : coronalShape)
						allShapes.add(element);
			for(LOIShape[] sagittalShape : sagittalShapes)
				if(sagittalShape != null)
					for(LOIShape element : sagittalShape)
						allShapes.add(element);

			surfaceRender.updateAllROILines(allShapes.toArray(new LOIShape[allShapes.size()]));
		}
	}

	@Override
	public void updateAllPoints() {
		// Points are sent only when a surface viewer exists and is syncing shapes.
		if(surfaceRender != null && surfaceRender.isSyncingShapes()) {
			surfaceRender.updateAllROIPoints(poiManager.getAllPOIs());
		}
	}

	public void updateAllViewers() {
		Mango.updateAllViewers();
	}

	public void updateCrosshairSelection(ScreenSlice aImage) {
		// A click in one view sets the other two views' slices from its in-plane position. Axial X
		// sets the sagittal slice and Y the coronal. Coronal X sets sagittal and Y axial. Sagittal
		// X sets coronal and Y axial. Crosshairs are placed only after this, because they read the
		// newly set slice numbers.
		if (aImage == axialImage) {
			coronalImage.setCurrentSlice(aImage.getCurrentY());
			sagittalImage.setCurrentSlice(aImage.getCurrentX());
			coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
					axialImage.getCurrentSlice());
			sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),
					axialImage.getCurrentSlice());
		} else if(aImage == coronalImage) {
			axialImage.setCurrentSlice(aImage.getCurrentY());
			sagittalImage.setCurrentSlice(aImage.getCurrentX());
			axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
					coronalImage.getCurrentSlice());
			sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),
					axialImage.getCurrentSlice());
		} else { //sagittal
			axialImage.setCurrentSlice(aImage.getCurrentY());
			coronalImage.setCurrentSlice(aImage.getCurrentX());
			axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
					coronalImage.getCurrentSlice());
			coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
					axialImage.getCurrentSlice());
		}

		updateSync();
	}
	
	public void updateCrosssection(Point2D aPoint, boolean isMM, int direction) {
		axialImage.updateCrosssectionMarker(aPoint, isMM, direction);
		coronalImage.updateCrosssectionMarker(aPoint, isMM, direction);
		sagittalImage.updateCrosssectionMarker(aPoint, isMM, direction);
		
		// Markers are updated in all three views, but only the main view is repainted.
		mainImage.repaint();
	}

	public void updateFrameMenu() {
		if(frame != null)
			frame.updateMenu();
	}
}
