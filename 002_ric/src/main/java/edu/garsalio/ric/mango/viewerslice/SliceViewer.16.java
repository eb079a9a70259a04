package edu.garsalio.ric.mango.viewerslice;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPaneUser;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.modal.SimpleDialog;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.dialogs.calculator.ImageCalculatorTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.overlay.ClusterAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.roi.ClusterROIAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.crosssection.Crosssection;
import edu.garsalio.ric.mango.viewerslice.dialogs.crosssection.CrosssectionTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.histogram.HistogramPanel;
import edu.garsalio.ric.mango.viewerslice.dialogs.histogram.HistogramTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.imageinfo.ImageInfoDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.layout.Layout;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.LogicalAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.AddROIDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.OverlayOntoDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.PropagateROIDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.RankFilterDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.ReflectROIDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.roiinspector.ROIInspectorTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.Timeseries;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.TimeseriesTool;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.DesktopUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.filter.AbstractFilterRank;
import edu.garsalio.ric.volume.operations.filter.FilterRankSlice;
import edu.garsalio.ric.volume.operations.filter.FilterRankTime;
import edu.garsalio.ric.volume.operations.filter.FilterRankVolume;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.net.URI;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

/**
 * Panel showing axial, coronal and sagittal slices of one base volume with its overlays, ROIs,
 * lines and points. Display-changing calls from other threads are run on the Swing thread through
 * invokeAndWaitSafely.
 */
public class SliceViewer extends JPanel implements Capturable, DropTargetListener, KeyListener, LabelListener, LineListener, LineUser, MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser, ROILabelUser, ROIListener, ROIUser, Recordable, SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener, ViewerController, VolumeListener, VolumeManager, VolumeUser
{
	//Mango-related
	private Mango mango;

	//Core image
	private Volume volume;
	private ScreenVolume baseScreenVolume;
	private OverlayManager overlayManager;

	//ROI-related
	private ROIManager roiManager;

	//Slice-related
	private ScreenSlice axialImage;
	private ScreenSlice coronalImage;
	private ScreenSlice sagittalImage;
	private boolean voxelDisplayMode;

	//Zoom of slice panels
	private int zoomLocX;
	/**
	 * The zoom centre in volume index space. It is only updated while the zoom factor is 1, so it
	 * stays fixed while zoomed in.
	 */
	private int zoomLocY;
	private int zoomLocZ;
	
	/**
	 * Pan offsets are reset to 0 whenever the zoom factor returns to 1.
	 */
	private int panAmountX;
	private int panAmountY;
	private int panAmountZ;
	
	private double zoomFactorPrevious;
	/**
	 * Kept between 1 and 10 by setZoomFactor.
	 */
	private double zoomFactor;

	//Other sliceViewers
	private SliceViewerSyncer viewerSyncer;

	//Toolbars, dialogs, etc
	private Layout layout;
	private ROIInspectorTool roiInspector;

	private Timeseries timeseries;
	private Crosssection crosssection;
	private SurfaceViewer surfaceRender;
	
	private ImageInfoDialog imageInfo;
	private ImageCalculatorTool imageCalc;

	private Toolbox toolBox;

	//View
	/**
	 * Change the display index of an overlay volume and make that overlay the current, visible one.
	 * Does nothing for the base volume.
	 */
	public void setVolumeDisplayIndex(final ImageVolume volume, final int index)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				//The base volume has no overlay index
				if(volume == getBaseVolume())
					return;

				ScreenVolume screenVol = findOverlay((Volume) volume);

				// The caller's index is one-based and the overlay manager's is zero-based, so
				// index 1 becomes overlay position 0.
				overlayManager.setOverlayIndex(screenVol, index - 1);

				setCurrentScreenVolume(screenVol);
			
				// The overlay is unhidden so the newly current volume is visible even if it was
				// hidden before.
				screenVol.setHidden(false);
			 	mango.getToolBox().updateAfterOverlayIndexChange();
			}
		};
		
		// Blocks the caller until the change has run on the Swing thread.
		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}
	
	public void setVolumeDisplayRange(final ImageVolume volume, final double screenMin, final double screenMax)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				ScreenVolume screenVol = findOverlay((Volume) volume);

				// A volume that is not an overlay is treated as the base volume.
				if(screenVol == null)
					screenVol = getBaseScreenVolume();
	
				screenVol.setScreenMin(screenMin);
				screenVol.setScreenMax(screenMax);

				toolBox.updateTextFields();

				updateViewer();
			}
		};
		
		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}
	
	public void setVoxelDisplayMode(boolean voxelDisplayMode)
	{
		this.voxelDisplayMode = voxelDisplayMode;
	}

	public void setVoxelValue(Coordinate coor, int seriesPoint, double value) {
		
		volume.putVoxelValueAtIndex(coor.xInt, coor.yInt, coor.zInt, seriesPoint, value);

		// Widens the screen range so the written value is not clipped in the display. Only the
		// bound it exceeds is moved.
		if (value > baseScreenVolume.getScreenMax())
			baseScreenVolume.setScreenMax(value);
		else if (value < baseScreenVolume.getScreenMin())
			baseScreenVolume.setScreenMin(value);


		// The image must be marked dirty before the forced update, or the redraw may use the old
		// pixels.
		volume.setImageAsDirty();
		forceImageUpdate();
		updateViewer();
	}

	//Zoom
	/**
	 * Change the zoom factor, clamped to the range 1 to 10.
	 */
	public void setZoomFactor(double originalVal, boolean sync)
	{
		double val = originalVal;

		if(val > 10)
			val = 10;
		else if(val < 1)
			val = 1;

		// Nearly equal values skip the costly redraw. The sync below still runs either way.
		if(!MathUtilities.essentiallyEqual(zoomFactor, val))
		{
		
			zoomFactor = val;
			// Returning to no zoom resets pan and the previous zoom, so the next zoom starts
			// centred.
			if (zoomFactor == 1.0) {
				panAmountZ = panAmountY = panAmountX = 0;
				zoomFactorPrevious = 1;
			}
				
	
			forceImageUpdate();
	
			// All three slice transforms depend on the zoom factor and must be rebuilt before the
			// viewer redraws.
			axialImage.updateTransforms();
			coronalImage.updateTransforms();
			sagittalImage.updateTransforms();
			
			updateViewer();
			updateROISlices();
			repaint();
		}
		
		if(sync && viewerSyncer.isZoom())
			viewerSyncer.syncZoom(this);
	}

	public void setZoomFactorPrevious(double val) {
		zoomFactorPrevious = val;
	}

	public void setZoomLocation(int xLoc, int yLoc, int sliceDirection) {
		// The zoom centre can only be picked while the view is not zoomed.
		if (zoomFactor == 1) {
			// Direction 0 (axial): screen x,y map to volume x,y, and z is the current axial slice.
			// Direction 1 (coronal): screen y maps to z. Direction 2 (sagittal): screen x maps to
			// y and screen y to z.
			if(sliceDirection == 0) {
				zoomLocX = xLoc;
				zoomLocY = yLoc;
				zoomLocZ = getAxialSliceNumber();
			}
			else if(sliceDirection == 1) {
				zoomLocX = xLoc;
				zoomLocY = getCoronalSliceNumber();
				zoomLocZ = yLoc;
			}
			else if(sliceDirection == 2) {
				zoomLocX = getSagittalSliceNumber();
				zoomLocY = xLoc;
				zoomLocZ = yLoc;
			}
			axialImage.updateTransforms();
			coronalImage.updateTransforms();
			sagittalImage.updateTransforms();
		}
	}

	public void setZoomLocation() {
		if (zoomFactor == 1) {
			Coordinate coor = getCurrentIndex();
			zoomLocX = coor.xInt;
			zoomLocY = coor.yInt;
			zoomLocZ = coor.zInt;
		}
	}
	
	@Override
	public void shapeAdded(LOIShape shape)
	{
		shapeAdded(shape, true);
	}
	


	@Override
	public void shapeChanged(LOIShape aShape)
	{
		// A non-null parent frame means the tool window is open. Closed tools are not notified.
		if(crosssection.getParentFrame() != null)
			crosssection.shapeChanged(aShape);
		
		if(timeseries.getParentFrame() != null)
			((TimeseriesTool) timeseries.getParentFrame()).roiChanged(aShape);
		
		// The surface viewer may not exist. It only follows shapes when syncing is on.
		if(surfaceRender != null && surfaceRender.isSyncingShapes())
			surfaceRender.updateROILine(aShape);
	}



	@Override
	public void shapeDeleted(LOIShape shape)
	{
		shapeDeleted(shape, true);
	}



	@Override
	public void shapeLabelChanged(LOIShape shape)
	{
		if(roiInspector != null && roiInspector.isVisible())
			roiInspector.updateLabels();
	}



	@Override
	public void shapeSelectionChanged()
	{
		if(crosssection.getParentFrame() != null)
			crosssection.shapeSelectionChanged();
		
		if(timeseries.getParentFrame() != null)
			((TimeseriesTool) timeseries.getParentFrame()).selectionChanged();
	}

	//Analyze
    /**
     * Shows a modal dialog that adds a shape ROI and optionally labels it.
     */
    public void showAddROIDialog()
	{
		AddROIDialog dialog = new AddROIDialog(this);
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Add ROI", -1);
		int selection = jopf.show();

		if(selection == JOptionPane.OK_OPTION)
		{
			doActionAddShapeROI(dialog.getShapeSize(), dialog.isCube(), dialog.isSphere());

			String labelText = dialog.getLabelText();
			
			// Blank or empty label text leaves the newly added ROI unlabelled.
			if(StringUtils.isNotBlank(labelText))
				setLabel(roiManager.getROI(roiManager.getCurrentROI()), labelText);
		}
	}

    /**
     * Show a dialog box asking for the size of the closing.
     */
    public void showCloseROIDialog()
	{
		SimpleDialog dialog = new SimpleDialog("Size", String.valueOf(getROIManager().getKernelSize()));
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Close ROI", 3);
		int selection = jopf.show();
		
		if (selection == JOptionPane.OK_OPTION)
		{
			try
			{
				int kernel = Integer.parseInt(dialog.getResult());

				//round up to nearest odd number
				kernel = (kernel / 2 * 2 + 1);

				// Storing the rounded size makes it the default offered by the next morphology
				// dialog. For example, entering 4 stores 5.
				getROIManager().setKernelSize(kernel);

				if(isMultiSliceMode())
					doActionCloseSelected3D(kernel);
				else
					doActionClose2D(getMainSliceNumber(), getMainSliceDirection(), kernel);
			}
			catch (NumberFormatException ex)
			{
				// A non-numeric size is only logged. No operation runs.
				AppLogger.info(ex);
			}
		}
	}
    
    public void showClusterAnalysisTool()
	{
		ClusterAnalysisTool ca = getClusterAnalysis();
		
		if(ca == null)
			ca = makeClusterAnalysis();
		
		ca.setVisible(true);
		ca.toFront();
	}
    
    public void showCrosssectionTool()
	{
		// Recorded before the tool opens, so scripts replay the menu choice even when the tool is
		// only brought to front.
		recordAction("selectMenuOption", new String[] {ScriptUtils.convertString("Cross-section")});
		Crosssection crosssection = getCrosssection();
		
		if(crosssection != null)
		{
			JFrame dialog = crosssection.getParentFrame();
			
			// No parent frame means the tool is closed, so a new tool window is built. Otherwise
			// the open one is raised.
			if(dialog == null)
				new CrosssectionTool(mango, this);
			else
				dialog.toFront();
		}
	}

    /**
     * Show a dialog box asking for the size of the dilation.
     */
    public void showDilateDialog()
	{
		SimpleDialog dialog = new SimpleDialog("Size", String.valueOf(getROIManager().getKernelSize()));
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Dilate ROI", 3);
		int selection = jopf.show();
		
		if (selection == JOptionPane.OK_OPTION)
		{
			try
			{
				int kernel = Integer.parseInt(dialog.getResult());

				//round up to nearest odd number
				kernel = (kernel / 2 * 2 + 1);
				
				getROIManager().setKernelSize(kernel);

				if(isMultiSliceMode())
					doActionDilateSelected3D(kernel);
				else
					doActionDilateSelected2D(getMainSliceNumber(), getMainSliceDirection(), kernel);
			}
			catch (NumberFormatException ex)
			{
				AppLogger.info(ex);
			}
		}
	}

    /**
     * Show a dialog box asking for the size of the erosion.
     */
    public void showErodeDialog()
	{
		SimpleDialog dialog = new SimpleDialog("Size", String.valueOf(getROIManager().getKernelSize()));
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Erode ROI", 3);
		int selection = jopf.show();

		if (selection == JOptionPane.OK_OPTION)
		{
			try
			{
				int kernel = Integer.parseInt(dialog.getResult());
				
				//round up to nearest odd number
				kernel = (kernel / 2 * 2 + 1);

				getROIManager().setKernelSize(kernel);

				if(isMultiSliceMode())
					doActionErodeSelected3D(kernel);
				else
					doActionErodeSelected2D(getMainSliceNumber(), getMainSliceDirection(), kernel);
			}
			catch (NumberFormatException ex)
			{
				AppLogger.info(ex);
			}
		}
	}

	//Help/info
	
	@Override
	public void showErrorDialog(String message, String title)
	{
		mango.showErrorDialog(message, title);
	}



	@Override
	public void showErrorMessage(String message, String title)
	{
		showErrorDialog(message, title);
	}

    public void showFile()
	{
		recordAction("selectMenuOption", new String[] {ScriptUtils.convertString("Show File")});
		URI uri = getCurrentScreenVolume().getURI();
		
		// Non-file URIs have nothing to reveal on the desktop and are ignored.
		if(FileUtilities.uriIsFile(uri))
			DesktopUtilities.revealAndSelect(new File(uri));
	}

    
    public void showHistogramTool(boolean runAuto)
	{
		recordAction("selectMenuOption", new String[] {ScriptUtils.convertString("Histogram")});
		HistogramPanel histogram = getHistogram();
		
		if(histogram != null)
		{
			HistogramTool dialog = (HistogramTool) histogram.getParentFrame();
			
			// A new tool takes runAuto in its constructor. An open tool is raised and runs again
			// only when runAuto is set.
			if(dialog == null)
			{
				new HistogramTool(mango, this, runAuto);
			}
			else
			{
				dialog.toFront();
				
				if(runAuto)
					dialog.run();
			}
		}
	}



	public void showImageCalculatorDialog()
	{
		VolumeManager[] openVolumesList = mango.getCompatibleOpenVolumeManagers(64, this);
		
		// discard and recreate the dialog each time
		if (imageCalc != null)
		{
			imageCalc.getFrame().setVisible(false);
			imageCalc.getFrame().dispose();
			imageCalc = null;
		}
		
		// A fresh dialog picks up the current list of compatible open volumes.
		imageCalc = new ImageCalculatorTool(mango, this, openVolumesList);
	}



	public void showImageInfoDialog()
	{
		recordAction("selectMenuOption", new String[] {ScriptUtils.convertString("Image Info")});
		
		// The info dialog is built once and reused. It keeps the screen volume it was first given.
		if(imageInfo == null)
			imageInfo = new ImageInfoDialog(this, getScreenVolume());

		imageInfo.setVisible(true);
	}


    
    public void showLayoutTool(boolean silent)
	{
		// Each call replaces the previous layout tool.
		layout = new Layout(mango, this, silent);
	}



	public void showLogicalManager(boolean preventProcessOnOpen)
	{
		LogicalAnalysisTool logicalManager = getLogicalManager();
		
		if(logicalManager == null)
			logicalManager = makeLogicalManager();
		
		logicalManager.setPreventProcessOnOpen(preventProcessOnOpen);
		logicalManager.setVisible(true);
		logicalManager.toFront();
	}

    /**
     * Show a dialog box asking for the size of the opening.
     */
    public void showOpenROIDialog()
	{
		SimpleDialog dialog = new SimpleDialog("Size", String.valueOf(getROIManager().getKernelSize()));
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Open ROI", 3);
		int selection = jopf.show();
		
		if (selection == JOptionPane.OK_OPTION)
		{
			try
			{
				int kernel = Integer.parseInt(dialog.getResult());

				//round up to nearest odd number
				kernel = (kernel / 2 * 2 + 1);
				
				getROIManager().setKernelSize(kernel);

				if(isMultiSliceMode())
					doActionOpenSelected3D(kernel);
				else
					doActionOpen2D(getMainSliceNumber(), getMainSliceDirection(), kernel);
			}
			catch (NumberFormatException ex)
			{
				AppLogger.info(ex);
			}
		}
	}



	public void showOverlayOntoDialog()
	{
		SliceViewer[] compatible = Mango.getAllSliceViewers(this, false);
		OverlayOntoDialog dialog = new OverlayOntoDialog(this, compatible);
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Overlay Onto", -1, null);
		int selection = jopf.show();
		
		if(selection == JOptionPane.OK_OPTION)
		{
			// The first script argument is left null.
			recordAction("addOverlayOnto", new String[] {null, ScriptUtils.convertString(dialog.getLookupTable())}, true);
			
			SliceViewer baseViewer = dialog.getViewer();
			
			if(baseViewer != null)
			{
				baseViewer.frameToFront();
				// When close-viewer is selected, this viewer is passed along so it can be closed
				// once its volume is overlaid elsewhere.
				baseViewer.loadOverlayScreenVolume(getVolume(), getLoadedURI(), dialog.getLookupTable(), dialog.isCloseViewerSelected() ? this : null, false, false);
			}
		}
	}



	public void showPropagateROIDialog()
	{
		int sliceDirection = this.getMainSliceDirection();
		int sliceIndex = this.getMainSlicePosition();
		
		int slices = 0;
		
		// Slice count along the viewing axis: axial uses Z, coronal Y, sagittal X. Any other
		// direction leaves it 0.
		if (sliceDirection == 0)
			slices = this.getVolume().getImageDimensions().getZ();
		else if (sliceDirection == 1)
			slices = this.getVolume().getImageDimensions().getY();
		else if (sliceDirection == 2)
			slices = this.getVolume().getImageDimensions().getX();
		
		PropagateROIDialog dialog = new PropagateROIDialog(slices, sliceIndex, sliceDirection);
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Propagate ROI", 3);
		int selection = jopf.show();
        
        if (selection == JOptionPane.OK_OPTION)
            doActionPropogateROI(dialog.getStartSlice(), dialog.getEndSlice());
	}

    
    
    public void showRankFilterDialog()
	{
        RankFilterDialog dialog = new RankFilterDialog();
		MangoFocusableOptionPane jopf = null;
		
		// In an applet the option pane is parented to the applet instead of a frame.
		if(mango.isApplet())
			jopf = new MangoFocusableOptionPane((MangoFocusableOptionPaneUser) Mango.getMangoApplet(), dialog, "Rank Filter", -1);
		else
			jopf = new MangoFocusableOptionPane(getFrame(), dialog, "Rank Filter", -1);
		
		int selection = jopf.show(true);
        
        if (selection == JOptionPane.OK_OPTION)
        {
        	int rankType = dialog.getRankType();
        	int dimType = dialog.getDimensionType();
        	String sizeText = dialog.getSizeString();
        	// If the text fails to parse, size stays 0 and no filter runs.
        	int size = 0;

            try
            {
	        	size = Integer.parseInt(sizeText);
	        	
	        	// Negative sizes are made positive, then even sizes are bumped to odd. For
	        	// example, "4" becomes 5 and "-2" becomes 3.
	        	if(size < 0)
	        		size *= -1;
	        	
	        	if(size % 2 == 0)
	        		size++;
            }
            catch (NumberFormatException ex)
            {
                AppLogger.info(ex);
            }
            
            // Sizes below 3 do nothing. For example, "1" and unparseable text are both dropped
            // here.
            if(size >= 3)
            {
            	AbstractFilterRank filter = null;
            	
            	// Dimension type 1 filters over time, 2 within a slice, and 4 over the whole
            	// volume.
            	if(dimType == 1)
					filter = new FilterRankTime(rankType, size);
				else if(dimType == 2)
					filter = new FilterRankSlice(rankType, size);
				else if(dimType == 4)
					filter = new FilterRankVolume(rankType, size);
            	
            	doOperationRankFilterImage(filter);
            }
        }
	}
    
    public void showReflectDialog()
	{
	    ReflectROIDialog dialog = new ReflectROIDialog(this);
	    MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Reflect ROI", -1);
	    
	    int selection = jopf.show();
	    
	    if (selection == JOptionPane.OK_OPTION)
	    {
	     	// Multi-slice mode reflects the whole ROI. Otherwise only the current slice is
	     	// reflected.
	     	if(isMultiSliceMode())
				doActionReflection(dialog.isVertical());
	     	else
				doActionReflectionSlice(dialog.isVertical());
	    }
	}



	public void showROIComponentAnalysisTool()
	{
		ClusterROIAnalysisTool ca = getClusterROIAnalysis();
		
		// Analysis tools are created lazily on first use and then reused.
		if(ca == null)
			ca = makeClusterROIAnalysis();
		
		ca.setVisible(true);
		ca.toFront();
	}

    public void showROIInspector()
	{
		ROIInspectorTool roiCounts = getROICounts();
		
		if(roiCounts == null)
			roiCounts = makeROICounts();
		
		roiCounts.setVisible(true);
		roiCounts.toFront();
	}
}
