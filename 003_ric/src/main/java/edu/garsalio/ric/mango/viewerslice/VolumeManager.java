/*
 * Declares the contract a viewer of image volumes offers to callers: moving through slices and
 * positions, adding and styling overlays, editing ROIs and taking statistics from them,
 * histograms, thresholds, projections, surfaces, image and video capture, saving, and script
 * control. The integer code groups declared first are meant for the plain int parameters of these
 * methods, and nothing in the types ties a parameter to its group. Most methods carry
 * ParameterNameAnnotation, which lists one name per parameter in declaration order; those names
 * sometimes differ from the Java parameter names. Many ROI operations come as a volume form and a
 * slice form, the slice form adding a direction and a slice number.
 */
package edu.garsalio.ric.mango.viewerslice;

import edu.garsalio.ric.cli.ParameterNameAnnotation;
import edu.garsalio.ric.mango.MangoData;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.SliceListener;
import edu.garsalio.ric.mango.viewerprojection.ProjectionManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceManager;
import edu.garsalio.ric.roi.Line;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIData;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Cluster;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Histogram;
import edu.garsalio.ric.volume.ImageVolume;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.List;

import javax.swing.JFrame;

public interface VolumeManager {
	/**
	 * Interpolation codes count up from 0. The only int parameter named interpolation in this
	 * interface is the one in saveAs.
	 */
	public static final int INTERPOLATION_TYPE_NN = 0;
	public static final int INTERPOLATION_TYPE_LINEAR = 1;
	public static final int INTERPOLATION_TYPE_SINC = 2;
	/**
	 * Selection codes also start at 0, as do most groups here. A constant from the wrong group
	 * therefore compiles and is read as whatever this group means by that number. For example,
	 * INTERPOLATION_TYPE_NN, SLICE_DIRECTION_AXIAL and SELECTION_TYPE_VOLUME are all 0.
	 */
	public static final int SELECTION_TYPE_VOLUME = 0;
	public static final int SELECTION_TYPE_SLICE = 1;
	public static final int SELECTION_TYPE_ROI_INSIDE = 2;
	public static final int SELECTION_TYPE_ROI_OUTSIDE = 3;
	/**
	 * Five series statistic codes, 0 to 4. By name they fit the int statisticType of
	 * runOperationSeriesStatistic.
	 */
	public static final int SERIES_TYPE_SUM = 0;
	public static final int SERIES_TYPE_MEAN = 1;
	public static final int SERIES_TYPE_MAX = 2;
	public static final int SERIES_TYPE_MIN = 3;
	public static final int SERIES_TYPE_STDEV = 4;
	/**
	 * Unlike the other groups, these values are 1, 2 and 4. Each is a distinct single bit, and
	 * none of them is 0.
	 */
	public static final int FILTER_TYPE_TIME = 1;
	public static final int FILTER_TYPE_SLICE = 2;
	public static final int FILTER_TYPE_VOLUME = 4;
	/**
	 * Rank codes. Both runRankFilter and buildProjection take an int named rankType.
	 */
	public static final int RANK_TYPE_MAX = 0;
	public static final int RANK_TYPE_MEDIAN = 1;
	public static final int RANK_TYPE_MIN = 2;
	/**
	 * Direction codes 0 to 3, with temporal last. Every sliceDirection and direction parameter in
	 * this interface is a plain int, so nothing rejects a value outside this range at compile
	 * time.
	 */
	public static final int SLICE_DIRECTION_AXIAL = 0;
	public static final int SLICE_DIRECTION_CORONAL = 1;
	public static final int SLICE_DIRECTION_SAGITTAL = 2;
	public static final int SLICE_DIRECTION_TEMPORAL = 3;
	/**
	 * Seven video format codes, 0 to 6, grouped by container name. By name they fit the int
	 * videoFormat of captureVideoStart.
	 */
	public static final int VIDEO_FORMAT_AVI_MJPG = 0;
	public static final int VIDEO_FORMAT_AVI_PNG = 1;
	public static final int VIDEO_FORMAT_AVI_DIB = 2;
	public static final int VIDEO_FORMAT_QUICKTIME_JPEG = 3;
	public static final int VIDEO_FORMAT_QUICKTIME_PNG = 4;
	public static final int VIDEO_FORMAT_QUICKTIME_ANIMATION = 5;
	public static final int VIDEO_FORMAT_QUICKTIME_RAW = 6;
	/**
	 * Quality codes run from BEST at 0 to FASTEST at 2. By name they fit the int videoQuality of
	 * captureVideoStart.
	 */
	public static final int VIDEO_QUALITY_BEST = 0;
	public static final int VIDEO_QUALITY_GOOD = 1;
	public static final int VIDEO_QUALITY_FASTEST = 2;
	
	//general public methods
	void addBookmark(Coordinate coor, String desc);
	void addMoreROIColors();
	/**
	 * The boolean is the only thing that sets this apart from addOverlayURL, which takes just a
	 * location string.
	 */
	@ParameterNameAnnotation(names={"openLocation", "parametric"})
	void addOverlay(String openLocation, boolean parametric);
	/**
	 * Two managers are involved in this call: the one it is called on and the one passed in. The
	 * overlay is given a color table by name as a string.
	 */
	@ParameterNameAnnotation(names={"manager", "colorTable"})
	void addOverlayOnto(VolumeManager manager, String colorTable);
	@ParameterNameAnnotation(names={"url"})
	void addOverlayURL(String url);
	/**
	 * Both registration and removeSliceListener take one slice direction per call. A listener
	 * wanted in several directions needs one call per direction in each.
	 */
	void addSliceListener(SliceListener sl, int sliceDirection);
	@ParameterNameAnnotation(names={"title", "window"})
	void associatePluginWindow(String title, JFrame window);
	/**
	 * The three resolutions are separate doubles for x, y and z. The result has the same type that
	 * getProjectionManager returns.
	 */
	@ParameterNameAnnotation(names={"rankType", "sliceDirection", "resX", "resY", "resZ", "rotationAxis", "projectionQuality"})
	ProjectionManager buildProjection(int rankType, int sliceDirection, double resX, double resY, double resZ, int rotationAxis, int projectionQuality);
	/**
	 * Fourteen positional parameters, many of them booleans and doubles next to each other, so
	 * shifting one argument still compiles. The annotation lists the names in the same order as
	 * the parameters. A SurfaceManager also comes back from loadSurface and getSurfaceManager.
	 */
	@ParameterNameAnnotation(names={"threshold", "percentMax", "shrinkWrap", "maximum", "imageSmoothing", "width", "kernelSize", "resX", "resY", "resZ", "surfaceSmoothing", "pointError", "featureAngle", "iterations"})
	SurfaceManager buildSurface(double threshold, boolean percentMax, boolean shrinkWrap, boolean maximum, boolean imageSmoothing, double width, int kernelSize, double resX, double resY, double resZ, boolean surfaceSmoothing, double pointError, double featureAngle, int iterations);
	/**
	 * The annotation name "slices/series" stands for the boolean slicesOrSeries. Which of the two
	 * true selects is not shown in this contract.
	 */
	@ParameterNameAnnotation(names={"saveLocation", "rows", "columns", "startSlice", "skipSlices", "slices/series", "useLabels", "useColorBars", "useText", "title", "footnote"})
	void captureLayout(String saveLocation, int rows, int columns, int startSlice, int skipSlices, boolean slicesOrSeries, boolean useLabels, boolean useColorBars, boolean useText, String title, String footnote);
	@ParameterNameAnnotation(names={"saveLocation"})
	void captureSnapshot(String saveLocation);
	/**
	 * Starting and stopping a capture are separate calls. captureVideoStop takes no arguments, so
	 * the capture being stopped can only be found through state the implementation keeps between
	 * the two calls.
	 */
	@ParameterNameAnnotation(names={"saveLocation", "videoFormat", "videoQuality", "fps", "record/animate"})
	void captureVideoStart(String saveLocation, int videoFormat, int videoQuality, int fps, boolean recordOrAnimate);
	void captureVideoStop();
	/**
	 * Takes no arguments and pairs by name with pauseScriptForUserInput.
	 */
	void continueScript();
	/**
	 * Both conversions return void. Any converted value can only reach the caller by changing the
	 * Coordinate passed in or other state.
	 */
	void convertIndexToWorldCoordinate(Coordinate coordinate);
	void convertWorldToIndexCoordinate(Coordinate coordinate);
	/**
	 * Deprecated six-boolean form. The newer overload inserts useSurfaces between useAtlas and
	 * useKioskMode, and Java picks the overload by argument count. A call written for one form but
	 * given the other's count of booleans resolves to the other overload, with every argument from
	 * useSurfaces onward shifted by one place.
	 */
	@ParameterNameAnnotation(names={"saveLocation", "title", "useOverlays", "useAtlas", "useKioskMode", "outputSingleFile"})
	@Deprecated
	void createWebpage(String saveLocation, String title, boolean useOverlays, boolean useAtlas, boolean useKioskMode, boolean outputSingleFile);
	@ParameterNameAnnotation(names={"saveLocation", "title", "useOverlays", "useAtlas", "useSurfaces", "useKioskMode", "outputSingleFile"})
	void createWebpage(String saveLocation, String title, boolean useOverlays, boolean useAtlas, boolean useSurfaces, boolean useKioskMode, boolean outputSingleFile);
	/**
	 * Returns a boolean, as increment does, instead of the new position. Both take a single
	 * direction int.
	 */
	@ParameterNameAnnotation(names={"direction"})
	boolean decrement(int direction);
	@ParameterNameAnnotation(names={"roi"})
	void deleteROI(ROI roi);
	void disposeVolumeManager();
	/**
	 * Takes the size of the window to place and returns a screen point as a java.awt Point.
	 */
	@ParameterNameAnnotation(names={"dimension"})
	Point findGoodPluginWindowLocation(Dimension dimension);
	/**
	 * The annotation calls the ImageVolume parameter "volume", the name it uses for this parameter
	 * throughout the interface.
	 */
	@ParameterNameAnnotation(names={"volume", "sliceDirection"})
	void flipOrientation(ImageVolume iv, int sliceDirection);
	ImageVolume getBaseVolume();
	Coordinate getCurrentPosition();
	ImageVolume getCurrentVolume();
	Coordinate getCurrentWorldPosition();
	JFrame getFrame();
	Histogram getHistogramAnalysis();
	/**
	 * The overload without an argument takes no volume to name, so the caller does not choose
	 * which volume's URI it returns.
	 */
	URI getLoadedURI(ImageVolume iv);
	URI getLoadedURI();
	/**
	 * There are five overloads, adding in turn an embedded-overlay flag, an overlay image with a
	 * slice direction, and an explicit slice number. Only the last lets the caller pick a slice
	 * other than the one the viewer holds.
	 */
	BufferedImage getMainImage();
	BufferedImage getMainImage(boolean includeEmbeddedOverlay);
	BufferedImage getMainImage(BufferedImage overlay, int sliceDirection);
	BufferedImage getMainImage(BufferedImage overlay, int sliceDirection, boolean includeEmbeddedOverlay);
	BufferedImage getMainImage(BufferedImage overlay, int sliceDirection, int slice, boolean includeEmbeddedOverlay);
	String getManagerTitle();
	@Deprecated
	MangoData getMangoData();
	String getName(ImageVolume iv);
	Coordinate getOrigin();
	List<ImageVolume> getOverlays();
	ProjectionManager getProjectionManager();
	int getRoiColor();
	ROIData getRoiData();
	String getScriptObjectName();
	int getSliceDirection();
	int getSliceNumber();
	SurfaceManager getSurfaceManager();
	String getVersion();
	/**
	 * Takes an int index, while getVolumeIndex works the other way, from an ImageVolume to an int.
	 */
	@ParameterNameAnnotation(names={"index"})
	ImageVolume getVolume(int index);
	/**
	 * None of these four display getters carries a ParameterNameAnnotation, although the matching
	 * setters further down do.
	 */
	double getVolumeDisplayAlpha(ImageVolume iv);
	String getVolumeDisplayColorTable(ImageVolume iv);
	double getVolumeDisplayRangeMax(ImageVolume iv);
	double getVolumeDisplayRangeMin(ImageVolume iv);
	@ParameterNameAnnotation(names={"volume"})
	int getVolumeIndex(ImageVolume iv);
	List<ImageVolume> getVolumes();
	@ParameterNameAnnotation(names={"direction"})
	boolean increment(int direction);
	boolean isCurrentVolumeOverlay();
	boolean isCurrentVolumeUsingTransform();
	boolean isMultiSliceMode();
	boolean isVolumeDisplayHidden(ImageVolume iv);
	boolean isVolumeDisplayNegative(ImageVolume iv);
	@ParameterNameAnnotation(names={"volume"})
	boolean isVolumeOverlay(ImageVolume iv);
	@ParameterNameAnnotation(names={"volume"})
	boolean isVolumeUsingTransform(ImageVolume iv);
	boolean isWorldMode();
	@ParameterNameAnnotation(names={"openLocation"})
	void loadROI(String openLocation);
	/**
	 * The two booleans come after the url. loadROI, by contrast, takes only a location string.
	 */
	@ParameterNameAnnotation(names={"url", "forceImport", "forceWorld"})
	void loadROIURL(String url, boolean forceImport, boolean forceWorld);
	@ParameterNameAnnotation(names={"openLocation"})
	SurfaceManager loadSurface(String openLocation);
	@ParameterNameAnnotation(names={"coordinate", "description"})
	void logPoint(Coordinate coord, String desc);
	/**
	 * Only the suffix is passed in, so the rest of the name must come from state the
	 * implementation holds.
	 */
	String makeFilename(String suffix);
	ImageVolume makeNewVolume();
	/**
	 * Takes a slice direction and returns an image. The removePluginOverlay method takes that same
	 * pair of an image and a direction.
	 */
	BufferedImage makePluginOverlay(int direction);
	ProgressMeter makeProgressMeter();
	void pauseScriptForUserInput();
	/**
	 * The annotation calls the varargs parameter "args". Because Java accepts an array for a
	 * varargs parameter, the String[] given to runPlugin can be passed here unchanged.
	 */
	@ParameterNameAnnotation(names={"pluginName", "args"})
	void recordPluginAction(String pluginName, String...options);
	void reload();
	void removeAllOverlays();
	@ParameterNameAnnotation(names={"overlay"})
	void removeOverlay(ImageVolume overlay);
	/**
	 * Deprecated form with no arguments. The form that takes a single image and a slice direction
	 * is the one not marked deprecated.
	 */
	@Deprecated
	void removePluginOverlays();
	@ParameterNameAnnotation(names={"pluginOverlay", "sliceDirection"})
	void removePluginOverlay(BufferedImage pluginOverlay, int sliceDirection);
	@ParameterNameAnnotation(names={"listener", "sliceDirection"})
	void removeSliceListener(SliceListener listener, int sliceDirection);
	/**
	 * The boolean chooses between the two shapes in "cube/sphere". The slice form below uses
	 * "square/circle" and adds a slice direction before the coordinate.
	 */
	@ParameterNameAnnotation(names={"coordinate", "size", "cube/sphere"})
	void runAddROI(Coordinate coordinate, double size, boolean cubeOrSphere);
	@ParameterNameAnnotation(names={"sliceDirection", "coordinate", "size", "square/circle"})
	void runAddROISlice(int sliceDirection, Coordinate coordinate, double size, boolean squareOrCircle);
	@ParameterNameAnnotation(names={"sliceDirection"})
	List<Analysis> runAllSliceStats(int sliceDirection);
	/**
	 * Here the flags run onlySelectedPoints, then onlySelectedLines. runReflectROI and
	 * runReflectROISlice list them the other way round, so positional calls copied between these
	 * methods swap the two flags silently.
	 */
	@ParameterNameAnnotation(names={"sliceDirection", "roiMask", "includePointsAndLines", "onlySelectedPoints", "onlySelectedLines"})
	List<Analysis> runAllSliceStatsROI(int sliceDirection, long roiMask, boolean includePointsAndLines, boolean onlySelectedPoints, boolean onlySelectedLines);
	List<Analysis> runAllVolumeStats();
	@ParameterNameAnnotation(names={"roiMask", "includePointsAndLines", "onlySelectedPoints", "onlySelectedLines"})
	List<Analysis> runAllVolumeStatsROI(long roiMask, boolean includePointsAndLines, boolean onlySelectedPoints, boolean onlySelectedLines);
	/**
	 * Close, open, dilate and erode all share this layout. The volume form takes (roiMask,
	 * kernelSize), and the slice form puts sliceDirection and sliceNumber in front.
	 */
	@ParameterNameAnnotation(names={"roiMask", "kernelSize"})
	void runCloseROI(long roiMask, int kernelSize);
	@ParameterNameAnnotation(names={"sliceDirection", "sliceNumber", "roiMask", "kernelSize"})
	void runCloseROISlice(int sliceDirection, int sliceNumber, long roiMask, int kernelSize);
	/**
	 * Takes a threshold and returns a list of Cluster. runComponentAnalysisROI returns the same
	 * list type but works from an ROI color index instead.
	 */
	@ParameterNameAnnotation(names={"overlay", "threshold"})
	List<Cluster> runClusterAnalysis(ImageVolume overlay, double threshold);
	@ParameterNameAnnotation(names={"roiColorIndex"})
	List<Cluster> runComponentAnalysisROI(int roiColorIndex);
	@ParameterNameAnnotation(names={"roiColorIndex", "voxelCountThreshold"})
	void runComponentSplitROI(int roiColorIndex, int voxelCountThreshold);
	@ParameterNameAnnotation(names={"roi"})
	void runConvexHull(ROI roi);
	@ParameterNameAnnotation(names={"roiMask", "roiOutputColorIndex"})
	void runConvexHullROI(long roiMask, int roiOutputColorIndex);
	@ParameterNameAnnotation(names={"sliceDirection", "sliceNumber", "roiMask", "roiOutputColorIndex"})
	void runConvexHullROISlice(int sliceDirection, int sliceNumber, long roiMask, int roiOutputColorIndex);
	/**
	 * The MM form takes an explicit step as a double. The voxel form takes only the Line, so its
	 * step cannot be chosen by the caller.
	 */
	@ParameterNameAnnotation(names={"line", "step"})
	double[] runCrosssectionMM(Line line, double step);
	@ParameterNameAnnotation(names={"line"})
	double[] runCrosssectionVoxels(Line line);
	@ParameterNameAnnotation(names={"roiMask", "kernelSize"})
	void runDilateROI(long roiMask, int kernelSize);
	@ParameterNameAnnotation(names={"sliceDirection", "sliceNumber", "roiMask", "kernelSize"})
	void runDilateROISlice(int sliceDirection, int sliceNumber, long roiMask, int kernelSize);
	@ParameterNameAnnotation(names={"roiMask", "kernelSize"})
	void runErodeROI(long roiMask, int kernelSize);
	@ParameterNameAnnotation(names={"sliceDirection", "sliceNumber", "roiMask", "kernelSize"})
	void runErodeROISlice(int sliceDirection, int sliceNumber, long roiMask, int kernelSize);
	/**
	 * The filter is chosen by a name string, unlike runRankFilter, which uses the rank and filter
	 * code groups.
	 */
	@ParameterNameAnnotation(names={"name"})
	void runFilter(String name);
	@ParameterNameAnnotation(names={"overlay", "voxelCountThreshold"})
	void runGenerateClusterROI(ImageVolume overlay, int voxelCountThreshold);
	@ParameterNameAnnotation(names={"histogram"})
	void runGenerateHistogramROI(Histogram histogram);
	@ParameterNameAnnotation(names={"sliceDirection", "sliceNumber", "histogram"})
	void runGenerateHistogramROISlice(int sliceDirection, int sliceNumber, Histogram histogram);
	@ParameterNameAnnotation(names={"histogram", "roiMask"})
	void runGenerateHistogramWithinROI(Histogram histogram, long roiMask);
	@ParameterNameAnnotation(names={"sliceDirection", "sliceNumber", "histogram", "roiMask"})
	void runGenerateHistogramWithinROISlice(int sliceDirection, int sliceNumber, Histogram histogram, long roiMask);
	@ParameterNameAnnotation(names={"overlays"})
	void runGenerateLogicalROI(List<ImageVolume> overlays);
	/**
	 * The ROI form inserts roiMask after the two thresholds, ahead of excludeZero. The trailing
	 * booleans keep their order.
	 */
	@ParameterNameAnnotation(names={"numberOfBins", "thresholdMin", "thresholdMax", "excludeZero", "integerMode"})
	Histogram runHistogram(int numberOfBins, double thresholdMin, double thresholdMax, boolean excludeZero, boolean integerMode);
	@ParameterNameAnnotation(names={"numberOfBins", "thresholdMin", "thresholdMax", "roiMask", "excludeZero", "integerMode"})
	Histogram runHistogramROI(int numberOfBins, double thresholdMin, double thresholdMax, long roiMask, boolean excludeZero, boolean integerMode);
	@ParameterNameAnnotation(names={"overlays"})
	Analysis runLogicalAnalysis(List<ImageVolume> overlays);
	@ParameterNameAnnotation(names={"roiMask", "kernelSize"})
	void runOpenROI(long roiMask, int kernelSize);
	@ParameterNameAnnotation(names={"sliceDirection", "sliceNumber", "roiMask", "kernelSize"})
	void runOpenROISlice(int sliceDirection, int sliceNumber, long roiMask, int kernelSize);
	/**
	 * Returns a VolumeManager instead of void, and the same is true of
	 * runOperationSeriesStatistic. selectionArea is a plain int next to three booleans.
	 */
	@ParameterNameAnnotation(names={"expression", "selectionArea", "outputNewImage", "allSeriesPoints", "roiSlicesOnly"})
	VolumeManager runOperation(String expression, int selectionArea, boolean outputNewImage, boolean allSeriesPoints, boolean roiSlicesOnly);
	@ParameterNameAnnotation(names={"expression", "roiOutputColorIndex"})
	void runOperationROILogic(String expression, int roiOutputColorIndex);
	@ParameterNameAnnotation(names={"startingSeriesIndex", "endingSeriesIndex", "seriesGroupSize", "statisticType"})
	VolumeManager runOperationSeriesStatistic(int startingSeriesIndex, int endingSeriesIndex, int seriesGroupSize, int statisticType);
	@ParameterNameAnnotation(names={"pluginName", "args"})
	Object runPlugin(String pluginName, String[] options);
	/**
	 * Takes both a sliceNumber and a start and end slice, in addition to the mask and an output
	 * color index.
	 */
	@ParameterNameAnnotation(names={"sliceDirection", "sliceNumber", "startSlice", "endSlice", "roiMask", "roiOutputColorIndex"})
	void runPropagateROISlice(int sliceDirection, int sliceNumber, int startSlice, int endSlice, long roiMask, int roiOutputColorIndex);
	/**
	 * Returns a boolean, as the runThresholdTo methods do except runThresholdToConvexHullROI. The
	 * slice form inserts sliceDirection and sliceNumber after the two thresholds.
	 */
	@ParameterNameAnnotation(names={"thresholdMin", "thresholdMax", "percentMax", "excludeZero", "makeSeriesROI", "seriesUsesDynamicThreshold"})
	boolean runRangeToROI(double thresholdMin, double thresholdMax, boolean percentMax, boolean excludeZero, boolean makeSeriesROI, boolean seriesUsesDynamicThreshold);
	@ParameterNameAnnotation(names={"thresholdMin", "thresholdMax", "sliceDirection", "sliceNumber", "percentMax", "excludeZero", "makeSeriesROI", "seriesUsesDynamicThreshold"})
	boolean runRangeToROISlice(double thresholdMin, double thresholdMax, int sliceDirection, int sliceNumber, boolean percentMax, boolean excludeZero, boolean makeSeriesROI, boolean seriesUsesDynamicThreshold);
	/**
	 * Takes two code ints, rankType and filterType, after the kernel size. Swapping them still
	 * compiles.
	 */
	@ParameterNameAnnotation(names={"kernelSize", "rankType", "filterType"})
	void runRankFilter(int kernelSize, int rankType, int filterType);
	@ParameterNameAnnotation(names={"sliceDirection", "axis", "horizontal/vertical", "includePointsAndLines", "onlySelectedLines", "onlySelectedPoints"})
	void runReflectROI(int sliceDirection, int axis, boolean horizontalOrVertical, boolean includePointsAndLines, boolean onlySelectedLines, boolean onlySelectedPoints);
	@ParameterNameAnnotation(names={"sliceDirection", "sliceNumber", "axis", "horizontal/vertical", "includePointsAndLines", "onlySelectedLines", "onlySelectedPoints"})
	void runReflectROISlice(int sliceDirection, int sliceNumber, int axis, boolean horizontalOrVertical, boolean includePointsAndLines, boolean onlySelectedLines, boolean onlySelectedPoints);
	@ParameterNameAnnotation(names={"scriptName"})
	void runScript(String scriptName);
	@ParameterNameAnnotation(names={"roi"})
	List<Analysis> runSeriesROI(ROI roi);
	Analysis runSeriesStats();
	@ParameterNameAnnotation(names={"roiMask", "includePointsAndLines", "onlySelectedPoints", "onlySelectedLines"})
	List<Analysis> runSeriesStatsROI(long roiMask, boolean includePointsAndLines, boolean onlySelectedPoints, boolean onlySelectedLines);
	/**
	 * The full forms of runShrinkWrapROI start with a threshold and end with two booleans. The
	 * short forms keep only the mask and the output index, with a direction and slice number where
	 * needed.
	 */
	@ParameterNameAnnotation(names={"threshold", "roiMask", "roiOutputColorIndex", "percentMax", "seriesUsesDynamicThreshold"})
	void runShrinkWrapROI(double threshold, long roiMask, int roiOutputColorIndex, boolean percentMax, boolean seriesUsesDynamicThreshold);
	@ParameterNameAnnotation(names={"roiMask", "roiOutputColorIndex"})
	void runShrinkWrapROI(long roiMask, int roiOutputColorIndex);
	/**
	 * The AllSlices forms take a sliceDirection but no sliceNumber.
	 */
	@ParameterNameAnnotation(names={"threshold", "sliceDirection", "roiMask", "roiOutputColorIndex", "percentMax", "seriesUsesDynamicThreshold"})
	void runShrinkWrapROIAllSlices(double threshold, int sliceDirection, long roiMask, int roiOutputColorIndex, boolean percentMax, boolean seriesUsesDynamicThreshold);
	@ParameterNameAnnotation(names={"sliceDirection", "roiMask", "roiOutputColorIndex"})
	void runShrinkWrapROIAllSlices(int sliceDirection, long roiMask, int roiOutputColorIndex);
	@ParameterNameAnnotation(names={"threshold", "sliceDirection", "sliceNumber", "roiMask", "roiOutputColorIndex", "percentMax", "seriesUsesDynamicThreshold"})
	void runShrinkWrapROISlice(double threshold, int sliceDirection, int sliceNumber, long roiMask, int roiOutputColorIndex, boolean percentMax, boolean seriesUsesDynamicThreshold);
	@ParameterNameAnnotation(names={"sliceDirection", "sliceNumber", "roiMask", "roiOutputColorIndex"})
	void runShrinkWrapROISlice(int sliceDirection, int sliceNumber, long roiMask, int roiOutputColorIndex);
	@ParameterNameAnnotation(names={"sliceDirection", "sliceNumber"})
	Analysis runSliceStats(int sliceDirection, int sliceNumber);
	@ParameterNameAnnotation(names={"sliceDirection", "sliceNumber", "roiMask", "includePointsAndLines", "onlySelectedPoints", "onlySelectedLines"})
	List<Analysis> runSliceStatsROI(int sliceDirection, int sliceNumber, long roiMask, boolean includePointsAndLines, boolean onlySelectedPoints, boolean onlySelectedLines);
	@ParameterNameAnnotation(names={"roi"})
	void runSmooth(ROI roi);
	@ParameterNameAnnotation(names={"roi"})
	Analysis runStat(ROI roi);
	/**
	 * Returns void, while every other runThresholdTo form in this interface returns a boolean. The
	 * slice form inserts sliceDirection and sliceNumber after the threshold.
	 */
	@ParameterNameAnnotation(names={"threshold", "percentMax", "excludeZero", "makeSeriesROI", "seriesUsesDynamicThreshold"})
	void runThresholdToConvexHullROI(double threshold, boolean percentMax, boolean excludeZero, boolean makeSeriesROI, boolean seriesUsesDynamicThreshold);
	@ParameterNameAnnotation(names={"threshold", "sliceDirection", "sliceNumber", "percentMax", "excludeZero", "makeSeriesROI", "seriesUsesDynamicThreshold"})
	void runThresholdToConvexHullROISlice(double threshold, int sliceDirection, int sliceNumber, boolean percentMax, boolean excludeZero, boolean makeSeriesROI, boolean seriesUsesDynamicThreshold);
	@ParameterNameAnnotation(names={"threshold", "percentMax", "excludeZero", "makeSeriesROI", "seriesUsesDynamicThreshold"})
	boolean runThresholdToROI(double threshold, boolean percentMax, boolean excludeZero, boolean makeSeriesROI, boolean seriesUsesDynamicThreshold);
	@ParameterNameAnnotation(names={"threshold", "sliceDirection", "sliceNumber", "percentMax", "excludeZero", "makeSeriesROI", "seriesUsesDynamicThreshold"})
	boolean runThresholdToROISlice(double threshold, int sliceDirection, int sliceNumber, boolean percentMax, boolean excludeZero, boolean makeSeriesROI, boolean seriesUsesDynamicThreshold);
	@ParameterNameAnnotation(names={"threshold", "percentMax", "excludeZero", "makeSeriesROI", "seriesUsesDynamicThreshold"})
	boolean runThresholdToShrinkWrapROI(double threshold, boolean percentMax, boolean excludeZero, boolean makeSeriesROI, boolean seriesUsesDynamicThreshold);
	@ParameterNameAnnotation(names={"threshold", "sliceDirection", "percentMax", "excludeZero", "makeSeriesROI", "seriesUsesDynamicThreshold"})
	boolean runThresholdToShrinkWrapROIAllSlices(double threshold, int sliceDirection, boolean percentMax, boolean excludeZero, boolean makeSeriesROI, boolean seriesUsesDynamicThreshold);
	@ParameterNameAnnotation(names={"threshold", "sliceDirection", "sliceNumber", "percentMax", "excludeZero", "makeSeriesROI", "seriesUsesDynamicThreshold"})
	boolean runThresholdToShrinkWrapROISlice(double threshold, int sliceDirection, int sliceNumber, boolean percentMax, boolean excludeZero, boolean makeSeriesROI, boolean seriesUsesDynamicThreshold);
	Analysis runVolumeStats();
	@ParameterNameAnnotation(names={"roiMask", "includePointsAndLines", "onlySelectedPoints", "onlySelectedLines"})
	List<Analysis> runVolumeStatsROI(long roiMask, boolean includePointsAndLines, boolean onlySelectedPoints, boolean onlySelectedLines);
	void save();
	@ParameterNameAnnotation(names={"saveLocation"})
	void saveWithName(String saveLocation);
	/**
	 * Twenty-seven positional parameters, and the annotation lists the same twenty-seven names in
	 * order. The crop bounds are int min/max pairs for x, y, z and t. Voxel sizes are four doubles
	 * in the same axis order. interpolation is a plain int, so a value outside the interpolation
	 * group still compiles.
	 */
	@ParameterNameAnnotation(names={"saveLocation", "headerFormat", "datatype", "numBytes", "littleEndian", "compress", "xMin", "xMax", "yMin", "yMax", "zMin", "zMax", "tMin", "tMax", "xSize", "ySize", "zSize", "tSize", "orientation", "applyTransform", "applyOverlay", "overlayThreshold", "overlayMix", "interpolation", "applyDataScales", "fitPrecision", "maintainZero"})
	void saveAs(String saveLocation, String headerFormat, int datatype, int numBytes, boolean littleEndian, boolean compress, int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, int tMin, int tMax, double xSize, double ySize, double zSize, double tSize, String orientation, boolean applyTransform, boolean applyOverlay, boolean overlayThreshold, boolean overlayMix, int interpolation, boolean applyDataScales, boolean fitPrecision, boolean maintainZero);
	void saveOverlays();
	@ParameterNameAnnotation(names={"saveLocation"})
	void saveROI(String saveLocation);
	@ParameterNameAnnotation(names={"saveLocation", "roiColorIndex"})
	void saveSingleROI(String saveLocation, int roiColorIndex);
	/**
	 * The annotation names the boolean "select", while the Java parameter is b.
	 */
	@ParameterNameAnnotation(names={"roi", "select"})
	void select(ROI roi, boolean b);
	void selectAll();
	@ParameterNameAnnotation(names={"name"})
	void selectMenuOption(String name);
	/**
	 * Deprecated. setOrientationOption, the next method, also takes an int index, but it is tied
	 * to a given volume.
	 */
	@ParameterNameAnnotation(names={"index"})
	@Deprecated
	void setCoordinateSpace(int index);
	@ParameterNameAnnotation(names={"volume", "index"})
	void setOrientationOption(ImageVolume iv, int index);
	@ParameterNameAnnotation(names={"coordinate"})
	void setCurrentPosition(Coordinate coor);
	/**
	 * The annotation name "seriesIndex" stands for the Java parameter index.
	 */
	@ParameterNameAnnotation(names={"seriesIndex"})
	void setCurrentSeriesPoint(int index);
	@ParameterNameAnnotation(names={"index"})
	void setCurrentVolumeIndex(int index);
	/**
	 * The annotation name "entireSeries" stands for the Java parameter seriesRange.
	 */
	@ParameterNameAnnotation(names={"volume", "entireSeries"})
	void setDisplayRangeToImageRange(ImageVolume iv, boolean seriesRange);
	@ParameterNameAnnotation(names={"roi", "label"})
	void setLabel(ROI roi, String label);
	@ParameterNameAnnotation(names={"name", "value"})
	void setMenuOption(String name, boolean b);
	@ParameterNameAnnotation(names={"text"})
	void setNotes(String text);
	@ParameterNameAnnotation(names={"coordinate"})
	void setOrigin(Coordinate coor);
	@ParameterNameAnnotation(names={"roiColorIndex"})
	void setRoiColor(int roiColorIndex);
	@ParameterNameAnnotation(names={"sliceDirection"})
	void setSliceDirection(int direction);
	/**
	 * Returns a boolean, while setSliceDirection just above returns void.
	 */
	@ParameterNameAnnotation(names={"sliceNumber"})
	boolean setSliceNumber(int slice);
	@ParameterNameAnnotation(names={"transform"})
	void setTransformMode(boolean b);
	@ParameterNameAnnotation(names={"volume", "alpha"})
	void setVolumeDisplayAlpha(ImageVolume iv, double alpha);
	@ParameterNameAnnotation(names={"volume", "colorTable"})
	void setVolumeDisplayColorTable(ImageVolume iv, String colorTable);
	@ParameterNameAnnotation(names={"volume", "hidden"})
	void setVolumeDisplayHidden(ImageVolume iv, boolean hidden);
	@ParameterNameAnnotation(names={"volume", "index"})
	void setVolumeDisplayIndex(ImageVolume iv, int index);
	/**
	 * The annotation names the bounds screenMin and screenMax, while the Java parameters are min
	 * and max.
	 */
	@ParameterNameAnnotation(names={"volume", "screenMin", "screenMax"})
	void setVolumeDisplayRange(ImageVolume iv, double min, double max);
	/**
	 * The coordinate parameter is named index in Java, and the series point is given as a separate
	 * int.
	 */
	@ParameterNameAnnotation(names={"coordinate", "seriesIndex", "value"})
	void setVoxelValue(Coordinate index, int seriesIndex, double value);
	@ParameterNameAnnotation(names={"message", "title"})
	void showErrorMessage(String message, String title);
	@ParameterNameAnnotation(names={"message", "title"})
	void showWarningMessage(String message, String title);
	/**
	 * An interface that redeclares toString adds no duty to implement it, because the public
	 * toString inherited from Object already meets the declaration.
	 */
	@Override
	String toString();
	/**
	 * Sixteen doubles named m00 to m33. The first digit after m is the row and the second is the
	 * column, so the annotation order goes through a 4 by 4 matrix one row at a time.
	 */
	@ParameterNameAnnotation(names={"volume", "m00", "m01", "m02", "m03", "m10", "m11", "m12", "m13", "m20", "m21", "m22", "m23", "m30", "m31", "m32", "m33"})
	void transform(ImageVolume iv, double m00, double m01, double m02, double m03, double m10, double m11, double m12, double m13, double m20, double m21, double m22, double m23, double m30, double m31, double m32, double m33);
	void updateViewer();

}
