package edu.garsalio.ric.cli;
import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.viewerprojection.ProjectionManager;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.Logical;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOperations;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceManager;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.Mask;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Histogram;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationBuilder;
import edu.garsalio.ric.volume.operations.calculation.CalcSeriesOp;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpression;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpressionImpl;
import edu.garsalio.ric.volume.operations.filter.AbstractFilterRank;
import edu.garsalio.ric.volume.operations.filter.FilterBuffer;
import edu.garsalio.ric.volume.operations.filter.FilterOp;
import edu.garsalio.ric.volume.operations.filter.FilterRankSlice;
import edu.garsalio.ric.volume.operations.filter.FilterRankTime;
import edu.garsalio.ric.volume.operations.filter.FilterRankVolume;
import edu.garsalio.ric.volume.operations.histogram.AnalysisHistogramImpl;
import edu.garsalio.ric.volume.operations.histogram.HistogramOp;
import edu.garsalio.ric.volume.operations.histogram.HistogramROIOp;
import edu.garsalio.ric.volume.operations.range.Range;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Headless implementation of the viewer interfaces. Volumes are held in display order, and the
 * first one added becomes the grayscale base.
 */
public 	class Manager implements Capturable, LabelListener, 
				 LineListener, LineUser, MetadataUser, PointUser, ProjectionManager, ROIUser, 
			         SurfaceManager, VolumeManager, VolumeUser, VolumeListener {

	private FilterBuffer 			filterBuffer;
	/**
	 * Index into volumes of the most recently added volume. addNewVolume sets it just before the
	 * add.
	 */
	private int 				currentVolume;
	/**
	 * Display order of loaded volumes. Element 0 is the base, and the rest are overlays.
	 */
	private final List <ScreenVolume> volumes = new ArrayList<> ();
	private int sliceDirection;
	private final Coordinate currentCoordinate = new Coordinate ();
	private Histogram histogram;
	private ROIManager roiManager;
	private POIManager poiManager;
	private LOIManager loiManagerAxial;
	private LOIManager loiManagerCoronal;
	private LOIManager loiManagerSagittal;
	private boolean usingTransform;
	private boolean showROI;
	
	/**
	 * Builds a mask from the given overlays over the whole base volume. Each bound is inclusive,
	 * so a 256-wide volume spans 0 to 255.
	 */
	public void runGenerateLogicalROI (List <ImageVolume> volumes) {
		Logical logical = new Logical (null);
		
		// Every element must be a Volume, or the cast throws ClassCastException.
		for (ImageVolume vol: volumes)
			logical.addOverlay ((Volume) vol);
		
		Volume volume = (Volume) this.getBaseVolume ();

		ROIManager currentROIManager = roiManager;
		
		currentROIManager.doMakeLogicalROI (logical, new ImageBounds (0, volume.getXDim () - 1, 
			      0, volume.getYDim () - 1, 0, volume.getZDim () - 1));
	}

	public void runOpenROI (long roiMask, int kernel) {
		
		// The ROI, line and point managers are set up in that order. The check short-circuits, so
		// the first failure skips the rest and the operation is dropped silently.
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return;
		
		roiManager.runOpen3D (kernel, roiMask);
	}

	public void runOpenROISlice (int sliceDirection, int sliceNum, long roiMask, int kernel) {	
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return;
		
		roiManager.runOpen2D (sliceNum, sliceDirection, kernel, roiMask);
	}
	
	public void runPropagateROISlice (int sliceDirection, int sliceNumber, int startSlice, int endSlice, 
		      long roiMask, int roiOutputColorIndex) {		
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
				return;
			
		roiManager.runPropagate (sliceDirection, sliceNumber, startSlice, endSlice, 
		      roiMask, roiOutputColorIndex);
	}

	/**
	 * The filter type selects the kind of filter: 1 is time, 2 is slice and 4 is volume. Any other
	 * value creates no filter, although prepareFilter has already run.
	 */
	public void runRankFilter (int size, int rankType, int filterType) {		
		prepareFilter ();
		
		AbstractFilterRank filter = null;
		
		if (filterType == 1)
			filter = new FilterRankTime (rankType, size);
		else if (filterType == 2)
			filter = new FilterRankSlice (rankType, size);
		else if (filterType == 4)
			filter = new FilterRankVolume (rankType, size);	
			
		if (filter != null) {
			FilterOp filterOp = new FilterOp (this, this);
			filterOp.runRankfilter (filter, filterBuffer);
		}
	}
	
	public void runReflectROI (int sliceDirection, int axis, boolean vertical, 
		      boolean includePointsAndLines, boolean onlySelectedLines, 
		      boolean onlySelectedPoints) {
		
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return;
		
		// Points and lines are reflected only when asked. They are tied to the current ROI and are
		// handled before the mask itself.
		if (includePointsAndLines) {
			poiManager.reflectPOIs (sliceDirection, vertical, axis, roiManager.getCurrentROI (), 
				      onlySelectedPoints);
			getLOIManagerMain ().reflect (axis, vertical, roiManager.getCurrentROI (), onlySelectedLines);
		}
		
		roiManager.runReflection (sliceDirection, axis, vertical);
	}
	
	public void runReflectROISlice (int sliceDirection, int sliceNumber, int axis, 
		      boolean vertical, boolean includePointsAndLines, boolean onlySelectedLines, 
		      boolean onlySelectedPoints) {
		
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return;
				
		if (includePointsAndLines) {
			poiManager.reflectSlicePOIs (sliceDirection,  sliceNumber, vertical, axis, roiManager.getCurrentROI (), onlySelectedPoints);
			getLOIManagerMain ().reflectSlice (axis, vertical, sliceNumber, 
					roiManager.getCurrentROI (), onlySelectedLines);
		}
		
		roiManager.runReflection (sliceDirection, axis, vertical);
	}
	
	public void setDisplayRangeToImageRange (ImageVolume volume, boolean entireSeries) {		
		Volume vol = (Volume) volume;
		
		Range op;
		
		// When entireSeries is set, the range covers every series point, not only the current one.
		if (entireSeries)
			op = (vol).findRangeSeries ();
		else
			op = vol.findRangeVolume ();
		
		vol.updateMaxMin (op);
	}
	
	public Histogram runHistogram (int numBinsVal, double min, double max, 
		      boolean excludeZero, boolean integerMode) {	
		
		// If a manager fails to initialize, the last computed histogram is returned, which is null
		// before the first successful run.
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return histogram;
		
		int numBins = numBinsVal;
			
		// In integer mode the requested bin count is replaced by one derived from the min and max
		// values.
		if (integerMode) {
			double thresh[] = new double[2];
			
			thresh [0] = min;
			thresh [1] = max;
			
			numBins = HistogramOp.getValidAutoBinNumber (getCurrentVolume (), thresh);
		}
		
		AnalysisHistogramImpl stat = new AnalysisHistogramImpl (numBins, min, max, 
			      roiManager.getMaximumColors ());
		
		stat.setExcludeZero (excludeZero);
		stat.setIntegerMode (integerMode);
		
		HistogramOp op = new HistogramOp (this, (Volume) getCurrentVolume (), stat);
		
		OperationBuilder<Histogram> builder = new OperationBuilder<> (this, op);
		
		// The result is kept in the histogram field so that a later failed call can return it.
		histogram = builder.runSynchronously ();
		
		return histogram;
	}
	
	public Histogram runHistogramROI (int numBins, double min, double max, 
				      long roiMask, boolean excludeZero, boolean integerMode) {	
		
		// Unlike runHistogram, this uses numBins as given, even in integer mode.
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return histogram;
		
		AnalysisHistogramImpl stat = new AnalysisHistogramImpl (numBins, min, max, 
				 roiManager.getMaximumColors ());
		
		stat.setExcludeZero (excludeZero);		
		stat.setIntegerMode (integerMode);
		
		HistogramROIOp op = new HistogramROIOp (this, (Volume) getCurrentVolume (), 
			      getROIManager ().getBuffer (), getROIManager ().getAvailableMask (), stat);
		
		OperationBuilder<Histogram> builder = new OperationBuilder<> (this, op);
		
		histogram = builder.runSynchronously ();
		
		return histogram;
	}
	
	public Analysis runLogicalAnalysis (List <ImageVolume> volumes) {
		Logical logical = new Logical (null);
		
		for (ImageVolume vol: volumes)
			logical.addOverlay ((Volume) vol);
				
		Volume volume = (Volume) this.getBaseVolume ();
		
		LogicalOperations op = new LogicalOperations (this, null);
		
		// Analyzes the whole base volume with inclusive bounds, and registers the result with the
		// shared context.
		return Context.getContext ().addAnalysis (op.doAnalyze (logical, 0, 
			     volume.getXDim () - 1, 0, volume.getYDim () - 1, 
			       0, volume.getZDim () - 1));
	}
	
	public void setSliceDirection (int sliceDirection) {
		this.sliceDirection = sliceDirection;
	}
	
	public boolean setSliceNumber (int sliceNumber) {
		
		// Direction 0 moves along z, 1 along y and 2 along x. The int and double fields are set
		// together so they stay in step.
		if (sliceDirection == 0) {
			if (currentCoordinate.zInt != sliceNumber) {
				currentCoordinate.zInt = sliceNumber;
				currentCoordinate.zDbl = sliceNumber;
				return true;
			}
		}
		else if (sliceDirection	== 1) {
			if (currentCoordinate.yInt != sliceNumber) {
				currentCoordinate.yInt = sliceNumber;
				currentCoordinate.yDbl = sliceNumber;
				return true;
			}
		}
		else if (sliceDirection	== 2) {
			if (currentCoordinate.xInt != sliceNumber) {
				currentCoordinate.xInt = sliceNumber;
				currentCoordinate.xDbl = sliceNumber;
				return true;
			}
		}
		
		// Also returned for any other direction value, or when the number is unchanged.
		return false;
	}

	public void setNotes (String text) {
		Volume volume = (Volume) getBaseVolume ();

		volume.setImageDescription (text);
	}


	@Override
	public boolean runRangeToROI (double min, double max, boolean percentMax, boolean excludeZero, 
	                              boolean makeSeriesROI, boolean seriesUsesDynamicThreshold) {
		
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return false;
			
		double threshMin = min;
		double threshMax = max;
		
		// Percent thresholds scale only the image maximum, after the range has been recomputed
		// over the whole series. For example, min 10, max 90 and an image maximum of 200 give
		// thresholds of 20 and 180.
		if (percentMax) {
			Volume vol = (Volume) getCurrentVolume ();
			
			vol.updateMaxMin (vol, vol.findRangeSeries ());
			
			double imageMax = vol.getImageMax ();
	
			threshMin = imageMax * (min/100.0);
			threshMax = imageMax * (max/100.0);
		}
		
		ROIManager currentROIManager = roiManager;
		
		return currentROIManager.runRangeROI (threshMin, threshMax, excludeZero, makeSeriesROI, seriesUsesDynamicThreshold);
	}
	
	public boolean runRangeToROISlice (double min, double max, int sliceDirection, int sliceNumber, 
		      boolean percentMax, boolean excludeZero,  boolean makeSeriesROI, 
		      boolean seriesUsesDynamicThreshold) {	
		
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return false;
			
		double threshMin = min;
		double threshMax = max;
		
		if (percentMax) {
			Volume vol = (Volume) getCurrentVolume ();
		
			vol.updateMaxMin (vol.findRangeSeries ());
			
			double imageMax = vol.getImageMax ();
			threshMin = imageMax * (min/100.0);
			threshMax = imageMax * (max/100.0);
		}
		
		ROIManager currentROIManager = roiManager;
		
		return currentROIManager.runRangeROI (sliceNumber, sliceDirection, threshMin, threshMax, 
			      excludeZero,makeSeriesROI, seriesUsesDynamicThreshold);
	}

	public void runOperationROILogic (String expression, int roiOutputColorIndex) {
		// The tree is built from the expression after replacements, but the unmodified expression
		// is stored on the node.
		String operationString = ROIOperationTreeNode.makeReplacements (expression, roiManager);
		ROIOperationTreeNode startNode = ROIOperationTreeNode.makeOperationTree (operationString);
		
		// An expression that yields no tree changes nothing, and the output color is not selected.
		if (startNode != null) {
			startNode.setOriginalOperation (expression);
			
			// Multi-slice mode applies the logic to the whole volume. Otherwise it is applied only
			// to the current slice in the current direction.
			if (isMultiSliceMode ()) {
				roiManager.setCurrentROI (roiOutputColorIndex);
				roiManager.operationROI (startNode, true);
			} else {
				roiManager.setCurrentROI (roiOutputColorIndex);
				roiManager.operationROI (startNode, getSliceNumber (), 
					      sliceDirection, true);
			}
		}
	}
	
	public VolumeManager runOperation (String expression, int selectionArea, boolean outputNewImage, boolean allSeriesPoints, 
			boolean roiSlicesOnly) {
		ImageCalcExpression op = new ImageCalcExpressionImpl (expression, this,  selectionArea, allSeriesPoints,  roiSlicesOnly);
		
		// The result either goes into a new manager or replaces this manager's image in place. The
		// manager that holds the result is returned.
		if (outputNewImage) {
			Manager ctx = (Manager) makeNewManager (op);
		
			ctx.doOperationImage (op);
		
			return ctx;
		} else {
			doOperationImage (op);
		
			return this;
		}
	}
	
	public VolumeManager runOperationSeriesStatistic (int startingSeriesIndex, int endingSeriesIndex , int seriesGroupSize,  
	                                               int statisticType) {
		ImageCalcExpression op = new ImageCalcExpressionImpl (this, startingSeriesIndex, endingSeriesIndex, seriesGroupSize, statisticType);
		
		// The result of a series statistic always goes to a new manager.
		Manager ctx = (Manager) makeNewManager (op);
		
		CalcSeriesOp calcOp = new CalcSeriesOp (this, this);
		
		calcOp.runOperationSeriesStat (op);	     
		
		return ctx;
	}

	public void setLabel (ROI roi, String label) {
		// Masks are labeled through the ROI manager by color, while lines and points carry their
		// own names. Any other ROI type is ignored.
		if (roi instanceof Mask) {
			roiManager.setLabel (roi.getColor (), label);
		}
		else if (roi instanceof LOIShape) {
			LOIShape line = (LOIShape) roi;
			
			line.setName (label);
			
			int dir = line.getSliceDirection ();
			
			// Only the manager for the line's direction is marked dirty. For any other direction,
			// none is marked, but labelChanged still fires.
			if (dir == 0)
				loiManagerAxial.setDirty (true);
			else if (dir == 1)
				loiManagerCoronal.setDirty (true);
			else if (dir == 2)
				loiManagerSagittal.setDirty (true);
			
			labelChanged ();
		}
		else if (roi instanceof POI) {
			POI point = (POI) roi;
			
			point.setName (label);
			
			poiManager.setDirty (true);
			
			labelChanged ();
		}
	}

	public void setLighting (double ambient, double diffuse, double specular, double horizontal, 
	                         double vertical) {
		
	}

	public void setMaterial (Surface surface, int rgb, boolean showOverlayColors, boolean showOnlyThisOverlayColor, 
		      boolean flatShading, int renderType, double transparency, double emmisivity, 
		      double shininess, double searchDistance) {
		
	}

	public void surfaceToShape (Shape shapeViewer,
			Shape shapeSource) {	
	}
	
	@Override
	public void updateViewer () {	
	}
	
	@Override
	public void volumeChanged () {	
	}
	
	@Override
	public void volumeDataLoaded (int volIndex) {	
	}
	
	@Override
	public void volumeLoaded (boolean success) {	
	}
	
	@Override
	public void volumeOperationCompleted (boolean success, Volume vol) {	
	}
	
	@Override
	public void volumeReloaded (boolean success) {	
	}
	
	@Override
	public void volumeRevertedToSaved (boolean success) {	
	}
	
	@Override
	public void volumeTimepointChanged (Volume volume) {	
	}
	
	@Override
	public void volumeTransformChanged (Volume volume) {  
	}
	
	public void updateSurface () {	
	}
	
	@Override
	public void volumeChanged (Volume v, boolean allTimepoints) {	
	}
	
	@Override
	public void volumeRangeChanged (Volume vol, Object source, boolean allTimepoints) {	
	}
	
	@Override
	public void volumeSaved (Volume vol, boolean success, boolean copyToSaved, 
			ProgressBar pb, Volume v, boolean tempVolume,
			boolean operationWorkerSource) {
	}
	
	@Override
	public void updateAllLines () {
	}
	
	@Override
	public void updateAllPoints () {
	}

	public void setVolumeDisplayHidden (ImageVolume volume, boolean hidden) {
		findScreenVolume (volume).setHidden (hidden);
	}
	
	public void setVolumeDisplayIndex (ImageVolume volume, int index) {		
		ScreenVolume toRemove = null;
		
		for (ScreenVolume screenVol: volumes) {
			if (screenVol.getImageVolume () == volume) {
				toRemove = screenVol;
				break;
			}
		}
		
		// Removes first, so index refers to the shortened list and must lie between 0 and the
		// original size minus 1.
		volumes.remove (toRemove);
		volumes.add (index, toRemove);
	}
	
	 public void setVolumeDisplayAlpha (ImageVolume volume, double alpha) {
		findScreenVolume (volume).setAlpha (alpha);
	 }
	 
	 public void setVolumeDisplayColorTable (ImageVolume volume, String colorTable) {
 		findScreenVolume (volume).getLookupTableManager ().replaceKnots (LookupTableManager.getLUTKnots (colorTable));
	 }
	 
	 /**
	  * The minimum is set before the maximum, with no check that min is at most max.
	  */
	 public void setVolumeDisplayRange (ImageVolume volume, double screenMin, double screenMax) {
		findScreenVolume (volume).setScreenMin (screenMin);
		findScreenVolume (volume).setScreenMax (screenMax);
	 }

	public void transform (ImageVolume volume, double m00, double m01, double m02, 
    double m03, double m10, double m11, double m12, double m13,
    double m20, double m21, double m22, double m23, 
    double m30, double m31, double m32, double m33) {
    	// Row-major order: mat[r][c] takes m followed by r and c, so m03 is the first row's last
    	// column.
    	double[][] mat =new double[4][4];

    	mat [0][0] = m00;
    	mat [0][1] = m01;
    	mat [0][2] = m02;
    	mat [0][3] = m03;
    	mat [1][0] = m10;
    	mat [1][1] = m11;
    	mat [1][2] = m12;
    	mat [1][3] = m13;
    	mat [2][0] = m20;
    	mat [2][1] = m21;
    	mat [2][2] = m22;
    	mat [2][3] = m23;
    	mat [3][0] = m30;
    	mat [3][1] = m31;
    	mat [3][2] = m32;
    	mat [3][3] = m33;
    	
    	((Volume) volume).getImageTransform ().updateTransform (mat);
    	
    	usingTransform = true;
    }

	public void setMenuOption (String name, boolean value) {
		// This is only logged, so scripts that call it keep running.
		AppLogger.warn ("setMenuOption(\"" + name + "\", " + value + ") is not supported at the command-line");
	}
	
	public Object runPlugin (String pluginName, String []args) {
		if (CLIUtils.isScriptablePlugin (pluginName)) {
			ScriptablePlugin sp = (ScriptablePlugin) CLIUtils.findPlugin (pluginName);
			
			return sp.doOperation (Context.getContext (), this, true, args);
		}
		
		// A plugin that is not scriptable is reported through the log, and null is returned.
		showErrorMessage ("This plugin is not scriptable from the command-line!", "Error");
		
		return null;
	}
	
	@Override
	public void setRoiColor (int color) {
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return;
		
		roiManager.setCurrentROI (color);
	}
			
	@Override
	public void setShowROI (boolean showROI) {
		this.showROI = showROI;
	}
	
	public void setOrigin (Coordinate origin) {
		getBaseVolume ().setOrigin (origin);
	}

	public void setOptions (String name, double min, double max) {}
	
	public void setTransformMode (boolean mode) {
		usingTransform = mode;
	}
	
	@Override
	public void showWarningMessage (String message, String title) {
		AppLogger.warn (message);
	}
	
	@Override
	public void showErrorMessage (String message, String title) {
		AppLogger.error (message);
	}
	
	@Override
	public void volumeTransformLoaded () {
		usingTransform = true;
	}
	
	protected ScreenVolume addNewVolume (ImageVolume volumeNew, URI uri) {
		Volume volume = (Volume) volumeNew;
		
		ScreenVolume screenVol = null;
		
		// the first volume is the grayscale base, later ones are colored overlays
		if (volumes.size () == 0) {
			screenVol = new ScreenVolume (volume, this.getLoadedURI (), "Grayscale", true);
		} else {
			screenVol = new ScreenVolume (volume, uri, getNextLUTType (), false);
		}
		
	   // Compares the stored display range with the full image range, to decide whether to
	   // recompute the display range.
	   double gMin = screenVol.getVolume ().getImageMin ();
	   double gMax = screenVol.getVolume ().getImageMax ();
	  
	   double dMin = screenVol.getVolume ().getDisplayMin ();
	   double dMax = screenVol.getVolume ().getDisplayMax ();
	   
	   // The display range is recomputed when the volume is negative, the range is empty or
	   // inverted, it equals the full image range, or it spans zero.
	   if (screenVol.isNegative () || dMax <= dMin || ((dMin == gMin) && (dMax == gMax)) || (dMin<0 && dMax >0)) {
		   screenVol.setNegativeState (screenVol.getVolume ().updateDisplayRangeBasedOnImageRange (screenVol.isNegative ()));
	   }
	   
	   double min = screenVol.getVolume ().getDisplayMin ();
	   double max = screenVol.getVolume ().getDisplayMax ();

	   
	   screenVol.setScreenMin (min);
	   screenVol.setScreenMax (max);

		// Taken before the add, so it is the new element's index. With two volumes loaded, the new
		// one gets index 2.
		currentVolume = volumes.size ();
		volumes.add (screenVol);
		// Ownership and listeners are wired up before the labels are read, so label updates reach
		// this manager.
		volume.setUser (this);
		
		volume.addListener (this);
		volume.setLabelListener (this);
		
		// A label encoding failure is only logged, and loading carries on without labels.
		try {volume.readLabelData ();
		} catch (UnsupportedEncodingException ex) {AppLogger.error (ex);}

		volume.updateMaxMin (volume.findRangeSeries ());
		
		return screenVol;
	}
	
	public void setVoxelValue (Coordinate coordinate, int seriesPoint, double value) {
		// Always writes into the base volume, not the current volume, and marks it as unsaved.
		Volume volume = (Volume) getBaseVolume ();
		
		volume.putVoxelValueAtIndex (coordinate.xInt, coordinate.yInt, coordinate.zInt, seriesPoint, value);
		
		volume.setImageAsDirty ();
	}
	
	// picks the overlay color table used least often so far
	private String getNextLUTType () {
		
		String color1 = "Red Overlay";
		String color2 = "Green Overlay";
		String color3 = "Blue Overlay";
		
		 int numMagentaUsed =0;
		 int numCyanUsed =0;
		 int numBlueUsed =0;
		 int numGreenUsed =0;
		 int numRedUsed =0;
		 
		 // Starts at 1 so that the grayscale base is never counted.
		 for (int ctr=1; ctr<volumes.size (); ctr++) {
			 ScreenVolume overlay = volumes.get (ctr);
			 
			 if (overlay.getLookupTableManager ().getName ().equals (color1))
				 numRedUsed++;

			 if (overlay.getLookupTableManager ().getName ().equals (color2))
				 numGreenUsed++;

			 if (overlay.getLookupTableManager ().getName ().equals (color3))
				 numBlueUsed++;
		 }
		 
		 // Ties go to red first, then green, then blue.
		 if (numRedUsed <= numGreenUsed && numRedUsed <= numBlueUsed && numRedUsed <= numCyanUsed && numRedUsed <= numMagentaUsed)
			 return color1;

		 if (numGreenUsed <= numRedUsed && numGreenUsed <= numBlueUsed && numGreenUsed <= numCyanUsed && numGreenUsed <= numMagentaUsed)
			 return color2;

		 if (numBlueUsed <= numRedUsed && numBlueUsed <= numGreenUsed && numBlueUsed <= numCyanUsed && numBlueUsed <= numMagentaUsed)
			 return color3;
				
		 return "Red Overlay";
	}

}
