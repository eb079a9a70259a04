package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.components.MangoColorButton;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.dialogs.snapshot.Snapshot;
import edu.garsalio.ric.mango.viewerprojection.window.ProjectionFrame;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.mango.viewerslice.dialogs.cine.CineSlice;
import edu.garsalio.ric.mango.viewerslice.dialogs.crosssection.Crosssection;
import edu.garsalio.ric.mango.viewerslice.dialogs.layout.Layout;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.Timeseries;
import edu.garsalio.ric.mango.viewerslice.dialogs.transform.EditTransformTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.webpage.Webpage;
import edu.garsalio.ric.mango.viewerslice.dialogs.webpage.WebpageImageImpl;
import edu.garsalio.ric.mango.viewerslice.dialogs.webpage.WebpageSurfaceImpl;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
import edu.garsalio.ric.mango.viewerslice.window.ViewerWindowManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceBuildParameters;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

public class SliceViewer extends JPanel implements Capturable, DropTargetListener, KeyListener, LabelListener,
		LineListener, LineUser, MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser,
		ROILabelUser, ROIListener, ROIUser, Recordable, SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener,
		ViewerController, VolumeListener, VolumeManager, VolumeUser
{
	private boolean clearROIAfterCopy;
	private boolean closeOnSave;
	private boolean isClosing;
	private boolean isEditingDisabled;
	private boolean revertingToSaved;
	private boolean scriptWaiting;
	
	private CineSlice cine;
	private Crosssection crosssection;
	private EditTransformTool transformManualPanel;
	private Layout layout;
	private Mango mango;
	private ProjectionFrame projection;
	private ScreenSlice coronalImage;
	private ScreenSlice sagittalImage;
	private ScreenSlice axialImage;
	private ScreenVolume baseScreenVolume;
	private SurfaceViewer surfaceRender;
	private Timeseries timeseries;
	private Toolbox toolBox;
	private ViewerFrame frame;
	private ViewerWindowManager windowManager;
	private Volume volume;
	private VolumeData volData;

	protected boolean orthoWide;
	protected ScreenSlice lowerImageLeft;
	protected ScreenSlice lowerImageRight;
	protected ScreenSlice mainImage;
	
	/**
	 * Builds the surface using default parameters, thresholded at the current
	 * screen minimum of the base volume.
	 */
	public void buildSurface()
	{
		SurfaceBuildParameters params = new SurfaceBuildParameters(volume);
		  
		params.setThreshold((float)baseScreenVolume.getScreenMin());
		// feature error is 20% of the mean voxel size
  		params.setFeatureError((float)((volume.getXSize() + volume.getYSize() + volume.getZSize()) / 3D * 0.2));
		
		// Passing false lets the build run off the calling thread, so this method can return
		// before the surface exists.
		buildSurface(params, false);
	}
	
	/**
	 * Builds the surface using the given parameters.
	 *
	 * @param threshold the threshold used for defining the surface
	 * @param percentMax whether to use the threshold as an absolute number or as a percentage of the
	 * maximum value
	 * @param shrinkWrap whether to use the "shrink wrap" procedure
	 * @param maximum whether to use the negative mode
	 * @param imageSmoothing whether to apply smoothing to the input volume
	 * @param width the smoothing parameter for the volume smoothing
	 * @param kernelSize the width of the smoothing kernel
	 * @param resX the x-component of the resolution
	 * @param resY the y-component of the resolution
	 * @param resZ the z-component of the resolution
	 * @param surfaceSmoothing whether to apply smoothing to the generated surface
	 * @param pointError the feature error
	 * @param featureAngle the feature angle
	 * @param iterations the number of surface smoothing iterations
	 * @return the surface manager
	 */
	public SurfaceManager buildSurface(double threshold, boolean percentMax, boolean shrinkWrap, boolean maximum, boolean imageSmoothing, double width, int kernelSize, double resX, double resY, double resZ, boolean surfaceSmoothing, double pointError, double featureAngle, int iterations)
	{
		SurfaceBuildParameters params = new SurfaceBuildParameters(volume);
		
		params.setUseImageSmoothing(imageSmoothing);
		params.setUseSurfaceSmoothing(surfaceSmoothing);
		params.setSmoothingKernel(kernelSize);
		params.setSurfaceSmoothingIterations(iterations);
		// With percentMax, the threshold is a percentage of the image maximum and is turned into
		// an absolute value here. For example, 25 with a maximum of 4000 gives 1000.
		params.setThreshold(percentMax ? (float)(threshold / 100D * getBaseVolume().getImageMax()) : (float)threshold);
		params.setUseNegative(maximum);
		params.setSmoothingWidth((float)width);
		
		params.setResX((float)resX);
		params.setResY((float)resY);
		params.setResZ((float)resZ);
		
		params.setFeatureError((float)pointError);
		params.setFeatureAngle((float)featureAngle);
		params.setUseShrinkWrap(shrinkWrap);
		
		// Building on the same thread means surfaceRender holds the finished surface when it is
		// returned below.
		buildSurface(params, true);
		
		return surfaceRender;
	}
	
	/**
	 * Builds the surface using a set of parameters.
	 * 
	 * @param params the user-defined parameters for building the surface
	 * @param sameThread whether to build the surface on the same thread
	 * @return the rendered surface
	 */
	public Surface buildSurface(SurfaceBuildParameters params, boolean sameThread)
	{
		// The recorded arguments follow the parameter order of the 14-argument buildSurface
		// overload, so a replayed script maps each value back to the same parameter. Keep both
		// lists in step when adding a parameter.
		recordAction("buildSurface", new String[] {
				String.valueOf(params.getThreshold()),
				ScriptUtils.convertBoolean(params.isUsePercentMax()),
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
		
		// The surface viewer is created on the first build and reused afterwards.
		if(surfaceRender == null)
			surfaceRender = new SurfaceViewer(this);
		
		return surfaceRender.buildSurface(params, sameThread);
	}
	
	public void calculateScreenSliceTransforms()
	{		
		if(orthoWide)
		{
			// Wide layout: the square main image fills the height, less a 2-pixel top and bottom
			// margin, and the two lower images are stacked to its right. For a preferred height of
			// 506, width is 500: main at (4,2) 500x500, lower right at (506,2) and lower left at
			// (506,253), each 249x249.
			int width = getPreferredSize().height - 4 - 2;
			
			// One transform object is reused for all three slices, so each slice's scale and
			// translation are copied out before the next getTransformParameters call. Only scale
			// and translation are applied; any shear in the transform is dropped.
			AffineTransform transform = new AffineTransform();
			
			getTransformParameters(mainImage, transform, width, false);
			double scaleMainX = transform.getScaleX();
			double scaleMainY = transform.getScaleY();
			double transMainX = transform.getTranslateX();
			double transMainY = transform.getTranslateY();
			
			getTransformParameters(lowerImageLeft, transform, width, true);
			double scaleLowerLeftX = transform.getScaleX();
			double scaleLowerLeftY = transform.getScaleY();
			double transLowerLeftX = transform.getTranslateX();
			double transLowerLeftY = transform.getTranslateY();
			
			getTransformParameters(lowerImageRight, transform, width, true);
			double scaleLowerRightX = transform.getScaleX();
			double scaleLowerRightY = transform.getScaleY();
			double transLowerRightX = transform.getTranslateX();
			double transLowerRightY = transform.getTranslateY();
			
			mainImage.setTransform(scaleMainX, 0, 0, scaleMainY, transMainX, transMainY);
			lowerImageLeft.setTransform(scaleLowerLeftX, 0, 0, scaleLowerLeftY, transLowerLeftX, transLowerLeftY);
			lowerImageRight.setTransform(scaleLowerRightX, 0, 0, scaleLowerRightY, transLowerRightX, transLowerRightY);
			
			mainImage.setBoundingBox(4, 2, width, width);
			lowerImageLeft.setBoundingBox(width+4+2, width / 2 + 3, width / 2 - 1, width / 2 - 1);
			lowerImageRight.setBoundingBox(width+4+2, 2, width / 2 - 1, width / 2 - 1);
		}
		else
		{
			// Tall layout: the square main image fills the width, less 4 pixels on each side, and
			// the two lower images sit side by side below it. For a preferred width of 508, width
			// is 500: main at (4,4) 500x500, lower left at (2,508) and lower right at (256,508),
			// each 250x250.
			int width = (int)getPreferredSize().getWidth() - 4 - 4;
			
			AffineTransform transform = new AffineTransform();
			
			getTransformParameters(mainImage, transform, width, false);
			double scaleMainX = transform.getScaleX();
			double scaleMainY = transform.getScaleY();
			double transMainX = transform.getTranslateX();
			double transMainY = transform.getTranslateY();
			
			getTransformParameters(lowerImageLeft, transform, width, true);
			double scaleLowerLeftX = transform.getScaleX();
			double scaleLowerLeftY = transform.getScaleY();
			double transLowerLeftX = transform.getTranslateX();
			double transLowerLeftY = transform.getTranslateY();
			
			getTransformParameters(lowerImageRight, transform, width, true);
			double scaleLowerRightX = transform.getScaleX();
			double scaleLowerRightY = transform.getScaleY();
			double transLowerRightX = transform.getTranslateX();
			double transLowerRightY = transform.getTranslateY();
			
			mainImage.setTransform(scaleMainX, 0, 0, scaleMainY, transMainX, transMainY);
			lowerImageLeft.setTransform(scaleLowerLeftX, 0, 0, scaleLowerLeftY, transLowerLeftX, transLowerLeftY);
			lowerImageRight.setTransform(scaleLowerRightX, 0, 0, scaleLowerRightY, transLowerRightX, transLowerRightY);
			
			mainImage.setBoundingBox(4, 4, width, width);
			lowerImageLeft.setBoundingBox(2,  width + 4 + 4, width / 2, width / 2);
			lowerImageRight.setBoundingBox(width/2 + 4 + 2, width + 4 + 4, width / 2, width / 2);
		}
	}
	
	public boolean canBeSaved()
	{	
		// Nothing is savable without a volume, when running as an applet, or for RGB data. These
		// checks come before the per-part checks.
		if(volume == null || mango.isApplet() || isRGB())
			return false;
		
		return volumeCanBeSaved() || overlayCanBeSaved() || roiCanBeSaved(false);
	}
	
	public boolean canPaste()
	{
		boolean canPastePOI = Mango.getClipboardPoi().canPaste();
		boolean canPasteLOI = Mango.getClipboardLoi().canPaste();
		boolean canPasteROI = Mango.getClipboardRoi().canPaste();
		
		return canPasteLOI || canPastePOI || canPasteROI;
	}
	
	public boolean canUpdateMenu()
	{
		// Menu updates are held back while reverting to saved or while the volume is about to
		// reload.
		return !revertingToSaved && !isVolumeWillBeReloaded();
	}
	
	public BufferedImage captureImage()
	{
		BufferedImage img = null;

		// Capture order: an active projection window first, then an active surface window,
		// otherwise the main slice image.
		if(projection != null && projection.isActive())
			img = ((Capturable)projection.getProjectionView()).captureImage();
		else if(surfaceRender != null && surfaceRender.getFrame() != null && surfaceRender.getFrame().isActive())
			img = surfaceRender.captureImage();
		else
			img = getMainImage();
		
		return img;
	}
	
	public void captureLayout(final String saveLocation, final int rows, final int columns, final int startSlice, final int skipSlices, final boolean series, final boolean useLabels, final boolean useColorBars, final boolean useText, final String title, final String footnote)
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				// Runs on the Swing event thread while the caller waits. Each capture replaces the
				// layout field with a new Layout.
				layout = new Layout(mango, SliceViewer.this, true);
				layout.setParametersAndSave(saveLocation, rows, columns, startSlice, skipSlices, series, useLabels, useColorBars, useText, title, footnote);
			}
		};
		
		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}
	
	public void captureSnapshot(String saveLocation)
	{
		Snapshot.takeSnapshot(saveLocation, this);
	}
	
	public void captureVideoStart(String saveLocation, int videoFormat, int videoQuality, int fps, boolean animate)
	{
		cine = new CineSlice(this, mainImage, true);
		cine.startSilentFreeRecording(fps, videoQuality, videoFormat, new File(saveLocation), animate);
	}
	
	public void captureVideoStop()
	{
		if(cine != null)
		{
			cine.stopSilentRecording();
			// Cleared so that repeated stop calls do nothing.
			cine = null;
		}
	}

	public void clearHistogram()
	{
		axialImage.clearHistogram();
		coronalImage.clearHistogram();
		sagittalImage.clearHistogram();
	}
	
	public void clearKeyboardMode()
	{
		toolBox.setSelectionMode(0);
		setSpecialNavFunctionPrimed(false);
	}
	
	public void clearOverlayData()
	{	
		// Overlay-sensitive data is updated before the slices drop their overlay data.
		updateOverlaySensitiveData();
		
		axialImage.clearOverlayData();
		coronalImage.clearOverlayData();
		sagittalImage.clearOverlayData();
	}
	
	public void clearPolyLine()
	{
		if(isEditingDisabled())
			return;

		mainImage.clearPolyLine();
		mainImage.repaint();
	}
	
	public boolean close()
	{
		// Recorded even if the close is later cancelled or is already underway.
		recordAction("disposeVolumeManager");
		
		// A close already in progress is not repeated: a nested call returns true without
		// prompting or cleaning up again.
		if(!isClosing())
		{
			// The flag is set before listeners are notified and the prompt is shown, so a close
			// call made from either one is skipped.
			setClosing(true);
			
			notifyAllListenersOfClosing();
			
			if(canBeSaved())
			{
				MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(frame, "Save changes before closing?  ", getImageTitle(), 3, null, 1);
				int option = jopf.show();
				
				// 0 = save, 1 = discard, anything else cancels the close
				if(option == 0)
				{
					// Cleanup is not called on this path; closeOnSave marks that the save was
					// started by a close.
					closeOnSave = true;
					saveViewer(false);
				}
				else if(option == 1)
				{
					cleanUp();
				}
				else
				{
					// On cancel the flag is reset, so a later close prompts again.
					setClosing(false);
					
					return false;
				}
			}
			else
			{
				cleanUp();
			}
		}
		
		return true;
	}
	
	public void closeAssociatedWindow(String aDescription)
	{
		windowManager.closeAssociatedWindow(aDescription);
	}
	
	public boolean containsIndex(Coordinate coor)
	{
		// Indices are valid in the half-open range 0 to dim - 1 on each axis.
		return coor.xInt >= 0 && coor.xInt < volume.getXDim() &&
			   coor.yInt >= 0 && coor.yInt < volume.getYDim() &&
			   coor.zInt >= 0 && coor.zInt < volume.getZDim();
	}
	
	/**
	 * Must stay synchronized: notifyAll requires the monitor, and it wakes any thread waiting on
	 * this viewer while scriptWaiting was set.
	 */
	public synchronized void continueScript()
	{
		scriptWaiting = false;
		notifyAll();
	}
	
	/**
	 * Bit 0x01 of the index origin flips X and 0x02 flips Y, as loc becomes dim - 1 - loc. For
	 * example, a dimension of 256 maps 0 to 255. For slice directions 0 and 1 the main image's
	 * horizontal axis is X; for other directions it is Y.
	 */
	public double convertCoordinateOriginMainX(double loc)
	{
		int sliceDir = getMainSliceDirection();
		
		if(sliceDir == 0 || sliceDir == 1)
		{
			if((mango.getImageIndexOrigin() & 0x01) == 0x01)
				loc = getXDim() - loc - 1;
		}
		else
		{
			if((mango.getImageIndexOrigin() & 0x02) == 0x02)
				loc = getYDim() - loc - 1;
		}
		
		return loc;
	}
	
	/**
	 * The vertical axis is Z for slice directions 1 and 2, flipped by bit 0x04; for other
	 * directions it is Y, flipped by bit 0x02.
	 */
	public double convertCoordinateOriginMainY(double loc)
	{
		int sliceDir = getMainSliceDirection();
		
		if(sliceDir == 1 || sliceDir == 2)
		{
			if((mango.getImageIndexOrigin() & 0x04) == 0x04)
				loc = getZDim() - loc - 1;
		}
		else
		{
			if((mango.getImageIndexOrigin() & 0x02) == 0x02)
				loc = getYDim() - loc - 1;
		}
		
		return loc;
	}
	
	public int convertCoordinateOriginX(int xLoc)
	{
		return convertCoordinateOriginX(xLoc, getXDim());
	}
	
	public int convertCoordinateOriginY(int yLoc)
	{
		return convertCoordinateOriginY(yLoc, getYDim());
	}
	
	public int convertCoordinateOriginZ(int zLoc)
	{
		return convertCoordinateOriginZ(zLoc, getZDim());
	}
	
	public void convertIndexToWorldCoordinate(Coordinate coor)
	{
		volData.convertIndexToWorldCoordinate(coor);
	}
	
	public void convertWorldToIndexCoordinate(Coordinate coor)
	{
		volData.convertWorldToIndexCoordinate(coor);
	}
	
	/**
	 * Updates all relevant parts of the viewer when the coordinate system type changes.
	 */
	public void coordinateTypeSelectionChanged(boolean forceSurfaceUpdate)
	{
		reconcileOverlayTimeseries();
		
		// The crosssection and timeseries are only updated while they have an open parent frame.
		if(crosssection.getParentFrame() != null)
			crosssection.updateCrosssection();
		
		if(timeseries.getParentFrame() != null)
			timeseries.updateTimeseries();
		
		if(transformManualPanel != null)
			transformManualPanel.updateViewer(false);
		
		// In index mode a volume that exists only in world space gets orientation certainty 0, and
		// the orientation view option is switched on.
		if(!toolBox.isWorldMode() && volume.isWorldSpaceOnly())
		{
			setOrientationCertainty(0);
			setViewOptionOrientation(true);
		}
		else
			setOrientationCertainty(volume.getOrientationCertainty());
		
		if(surfaceRender != null)
		{
			updateSurface();
			updateSurfaceTransform(forceSurfaceUpdate);
		}
	}

	public void copyCompleted(boolean success, String message)
	{
		if(success)
		{
			// The ROI is cleared only after a successful copy that asked for it. The flag is then
			// reset so later copies leave the ROI alone.
			if(clearROIAfterCopy)
			{
				doClearROI(false, true);
				clearROIAfterCopy = false;
			}
		}
		else
			showErrorDialog(message, "ROI Clipboard Error");
	}
	
	/**
	 * Creates a color button that can be used to select a color for another component.
	 * 
	 * @param listener the object to be notified of the chosen color
	 * @param showUsedOnly whether to show only the colors already in use
	 * 
	 * @return the color picker button
	 */
	public JButton createColorPickerButton(MangoColorSelectedListener listener, boolean showUsedOnly)
	{
		return new MangoColorButton(this, listener, showUsedOnly);
	}
	
	/**
	 * Creates a webpage for the current viewer slices, without surfaces.
	 */
	@Deprecated
	public void createWebpage(String saveLocation, String title, boolean displayOverlay, boolean displayAtlas, boolean kioskMode, boolean singleFile)
	{
		// This overload never includes surfaces.
		createWebpage(saveLocation, title, displayOverlay, displayAtlas, false, kioskMode, singleFile);
	}
	
	/**
	 * Creates a webpage for the current viewer slices.
	 * 
	 * @param displaySurfaces whether to include the viewer's surfaces
	 * @param singleFile whether to generate the webpage in single-file mode
	 */
	public void createWebpage(String saveLocation, String title, boolean displayOverlay, boolean displayAtlas, boolean displaySurfaces, boolean kioskMode, boolean singleFile)
	{
		//image
		WebpageImageImpl baseImage = new WebpageImageImpl(getBaseScreenVolume());
		
		//array of overlay images
		Vector<WebpageImageImpl> overlayImages = new Vector<WebpageImageImpl>();
		
		//get the structure managing the overlays
		OverlayManager overlayManager = getOverlayManager();
		
		//find all overlays
		int numOverlays = overlayManager.getNumInStack();
		
		//add the overlays if there are any
		if(numOverlays > 0)
		{
			//get all overlays
			ScreenVolume[] overlays = overlayManager.getAllOverlays();
			
			//iterate through all overlays, skipping null entries
			for(ScreenVolume overlay : overlays)
			{
				//check that overlay is not null
				if(overlay != null)
				{
					boolean parametric = overlay.isParametric();
					boolean negative = overlay.isNegative();
					
					//skip overlays that are both parametric and negative
					if(!parametric || !negative)
					{
						ScreenVolume parametricPartner=Webpage.findParametricPartner(overlays,overlay);
						
						WebpageImageImpl ip = new WebpageImageImpl(overlay,parametricPartner);
						
						overlayImages.add(ip);
					}
					
				}
			}
		}
		
		//collect the surfaces, if any
		Vector<WebpageSurfaceImpl> surfacePanels = new Vector<WebpageSurfaceImpl>();
		{
			// Without a surface viewer no surfaces are added, and the vector stays empty.
			if(surfaceRender!=null)
			{
				//get all surfaces
				int numSurfaces = surfaceRender.getSurfaces().length;
				
				//add the surfaces if there are any
				if(numSurfaces > 0)
					for(Surface s:surfaceRender.getSurfaces())
						surfacePanels.add(new WebpageSurfaceImpl(s));
			}
		}
		
		// The booleans are positional and must match doCreateWebpage's parameter order. Note that
		// the voxel display mode is passed negated.
		Webpage.doCreateWebpage(this, saveLocation, baseImage, 
								overlayImages, 
								surfacePanels,
								true, displayOverlay, displaySurfaces,
								mango.getToolBox().isWorldMode(),isShowingOrientation(), !isVoxelDisplayMode(),
								true,
								isSingleSliceMode(),
								kioskMode, false, true, singleFile,
								title, null, 
								displayAtlas, mango.getToolBox().getCurrentAtlas(), true,
								isShowingRuler(),
								isRadiologicalMode(),
								true,
								false,
								false);
	}
	
	public void deassociateWindow(ViewerAssociated window)
	{
		windowManager.deassociate(window);
	}
	
	public boolean decrement(final int direction)
	{
		// A one-element array carries the result out of the runnable, because captured locals must
		// be final. It stays false unless the runnable sets it.
		final boolean[] value = new boolean[1];
		
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				value[0] = decrementSlice(direction);
			}
		};
		
		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
		
		return value[0];
	}
	
	public void decrementROIToolSize()
	{
		// The tool size is never decreased below 0. The structure element is rebuilt for the new
		// size, and an ROI fill in progress is redone with it.
		if(mango.getROIToolSize() > 0)
		{
			mango.decreaseROIToolSize();
			mainImage.updateStructureElement();
			if(mainImage.isPressed())
				mainImage.doROIFill();
			mainImage.repaint();
		}
	}
}
