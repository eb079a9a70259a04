package edu.garsalio.ric.cli;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoData;
import edu.garsalio.ric.mango.MangoImage;
import edu.garsalio.ric.mango.MangoROI;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.ScriptManager;
import edu.garsalio.ric.mango.dialogs.snapshot.Snapshot;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerprojection.ProjectionManager;
import edu.garsalio.ric.mango.viewerprojection.operations.building.BuildProjectionParameters;
import edu.garsalio.ric.mango.viewerprojection.operations.building.ProjectionBuilder;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewerslice.dialogs.cine.CineSlice;
import edu.garsalio.ric.mango.viewerslice.dialogs.layout.Layout;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.Logical;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewersurface.SurfaceManager;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceBuildParameters;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceFactory;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROIData;
import edu.garsalio.ric.roi.ShapesManager;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Histogram;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;

import org.apache.commons.lang3.StringUtils;

/**
 * Viewer interfaces implemented without a window. The volumes list holds the base volume at index
 * 0, with overlays after it in order. Methods that read the base volume or overlays rely on that
 * order.
 */
public class Manager implements Capturable, LabelListener, LineListener, LineUser, MetadataUser, PointUser, ProjectionManager, ROIUser, SurfaceManager, VolumeManager, VolumeUser, VolumeListener {

	private Histogram histogram;
	private LOIManager loiManagerAxial;
	private LOIManager loiManagerCoronal;
	private LOIManager loiManagerSagittal;
	private POIManager poiManager;
	private ROIManager roiManager;
	private SurfaceBuildParameters surfaceParameters;

	private URI loadedURI;

	/**
	 * Index into volumes, where 0 is the base volume.
	 */
	private int currentVolume;

	/**
	 * 0 axial, 1 coronal, and any other value sagittal, as read by getSliceNumber and
	 * getLOIManagerMain.
	 */
	private int sliceDirection;
	private final Coordinate currentCoordinate = new Coordinate();

	private final List<ScreenVolume> volumes = new ArrayList<>();

	private final List<Shape> lines;
	private final List<Shape> points;
	private final List<Surface> surfaces = new ArrayList<>();

	/**
	 * The first try has no suffix, and later tries put 2, 3 and so on before the extension. For
	 * example, if "scan.nii" was loaded with ext ".txt" and scan.txt exists, the result is
	 * scan2.txt. The loop only ends on a name that is neither an existing file nor a directory.
	 */
	@Override
	/* Make a filename based on the loaded URI, alongside the file or on the desktop */
	public String makeFilename(String ext) {
		URI uri = getLoadedURI();
		File outputFile = null;
		int index = 1;

		do {
			//Set optional numbering suffix
			String suffix = "";
			if (index > 1){
				suffix = String.valueOf(index);
			}

			//If filesystem, place alongside original file
			if(FileUtilities.uriIsFile(uri)){
				File file = new File(uri);
				// A blank ext returns the loaded file's directory at once, but only for file URIs.
				// Other URIs still go through the numbered loop on the desktop.
				if(StringUtils.isBlank(ext)){
					//Without an extension, the containing directory is the result
					return file.getParentFile().toString();
				}
				else {
					File dir = file.getParentFile();
					String filename = FileUtilities.removeExtension(file.getName());
					filename += suffix;
					filename += ext;
					outputFile = new File(dir, filename);
				}
			}
			//Otherwise (such as an HTTP server) place it on the desktop
			else {
				File dir = Platform.getDesktopDir();
				String filename = FileUtilities.removeExtension(FileUtilities.getName(uri));
				filename += suffix;
				filename += ext;
				outputFile = new File(dir, filename);
			}
			index++;

			//Continue looping until no identically-named file found
		} while(outputFile.exists() || outputFile.isDirectory());

		return outputFile.toString();
	}

	/**
	 * The slice plane's axes are X by Y for direction 0 (axial) and X by Z for 1 (coronal). Any
	 * other value is Y by Z (sagittal). getYDim, the size getters and getLOIManagerMain follow the
	 * same mapping.
	 */
	@Override
	public int getXDim(int sliceDirection) {
		if(sliceDirection == 0) {
			return getXDim();
		}
		else if(sliceDirection == 1) {
			return getXDim();
		}
		else {
			return getYDim();
		}
	}
	public double getXSize() {

		return getBaseVolume().getXSize();
	}
	@Override
	public double getXSize(int sliceDirection) {
		if(sliceDirection == 0) {
			return getXSize();
		}
		else if(sliceDirection == 1) {
			return getXSize();
		}
		else {
			return getYSize();
		}
	}

	public void captureLayout(String saveLocation, int rows, int columns, int startSlice, int skipSlices, boolean series, boolean useLabels, boolean useColorBars, boolean useText, String title, String footnote) {
		Layout layout = new Layout(Context.getContext(), this, true);
		layout.setParametersAndSave(saveLocation, rows, columns, startSlice, skipSlices, series, useLabels, useColorBars, useText, title, footnote);
	}

	public void captureSnapshot(String location) {

		Snapshot.takeSnapshot(location, this);
	}

	/**
	 * Only animated recording is started. Free-form recording is refused with a warning.
	 */
	public void captureVideoStart(String saveLocation, int videoFormat, int videoQuality, int fps, boolean animate) {
		if(animate) {
			CineSlice.startSilentFreeRecording(this, fps, videoQuality, videoFormat, new File(saveLocation), animate);
		}
		else {
			AppLogger.warn("Free-form video recording is not supported at the command-line");
		}
	}

	public void captureVideoStop() {
		//Do nothing
	}

	public void continueScript() {
		//If called from the command line, do nothing
	}

	/**
	 * Errors are logged and not rethrown, so a bad URL or unreadable image just adds no overlay.
	 */
	public void addOverlayURL(String url) {
		try {
			addNewVolume(new URL(url).toURI());
		}
		catch(InvalidHeaderException ex) {
			AppLogger.error(ex);
		}
		catch(IOException ex) {
			AppLogger.error(ex);
		}
		catch(URISyntaxException ex) {
			AppLogger.error(ex);
		}
	}

	/**
	 * The threshold is passed through as given, with no percent-of-maximum conversion as in
	 * buildSurface.
	 */
	public Surface addShapeFromLogical(List<ImageVolume> overlays, String name, int rgb, double logicalThreshold, boolean shrinkWrap, boolean maximum, boolean imageSmoothing, double width, int kernelSize, double resX, double resY, double resZ, boolean surfaceSmoothing, double pointError, double featureAngle, int iterations) {

		//Parameters
		SurfaceBuildParameters params = new SurfaceBuildParameters(getBaseVolume());

		params.setUseImageSmoothing(imageSmoothing);
		params.setUseSurfaceSmoothing(surfaceSmoothing);
		params.setSmoothingKernel(kernelSize);
		params.setSurfaceSmoothingIterations(iterations);
		params.setThreshold((float) logicalThreshold);
		params.setUseNegative(maximum);
		params.setSmoothingWidth((float) width);
		params.setResX((float) resX);
		params.setResY((float) resY);
		params.setResZ((float) resZ);
		params.setFeatureError((float) pointError);
		params.setFeatureAngle((float) featureAngle);
		params.setUseShrinkWrap(shrinkWrap);

		//Create logical
		Logical logical = new Logical(null);
		for(ImageVolume vol : overlays) {
			logical.addOverlay((Volume) vol);
		}

		//Do surface creation
		SurfaceFactory factory = new SurfaceFactory(params, (Volume) getBaseVolume());
		// Keeps the surface build on the calling thread.
		factory.setSameThread(true);
		factory.setViewer(this);
		Surface surface = factory.createLogicalSurface(null, logical, name, new Color(rgb));
		return surface;
	}

	public Surface addShapeFromOverlay(ImageVolume overlay, String name, int rgb, double threshold, boolean shrinkWrap, boolean maximum, boolean imageSmoothing, double width, int kernelSize, double resX, double resY, double resZ, boolean surfaceSmoothing, double pointError, double featureAngle, int iterations) {

		//Parameters
		SurfaceBuildParameters params = new SurfaceBuildParameters(overlay);

		params.setUseImageSmoothing(imageSmoothing);
		params.setUseSurfaceSmoothing(surfaceSmoothing);
		params.setSmoothingKernel(kernelSize);
		params.setSurfaceSmoothingIterations(iterations);
		params.setThreshold((float) threshold);
		params.setUseNegative(maximum);
		params.setSmoothingWidth((float) width);
		params.setResX((float) resX);
		params.setResY((float) resY);
		params.setResZ((float) resZ);
		params.setFeatureError((float) pointError);
		params.setFeatureAngle((float) featureAngle);
		params.setUseShrinkWrap(shrinkWrap);

		//Do surface creation
		SurfaceFactory factory = new SurfaceFactory(params, (Volume) getBaseVolume());
		factory.setSameThread(true);
		factory.setViewer(this);
		Surface surface = factory.createOverlaySurface(null, (Volume) overlay, name, new Color(rgb));
		return surface;
	}

	public Surface addShapeFromROI(int roiColorIndex, String name, int rgb, double roiThreshold, boolean shrinkWrap, boolean maximum, boolean imageSmoothing, double width, int kernelSize, double resX, double resY, double resZ, boolean surfaceSmoothing, double pointError, double featureAngle, int iterations) {

		//Parameters
		SurfaceBuildParameters params = new SurfaceBuildParameters(getBaseVolume());

		params.setUseImageSmoothing(imageSmoothing);
		params.setUseSurfaceSmoothing(surfaceSmoothing);
		params.setSmoothingKernel(kernelSize);
		params.setSurfaceSmoothingIterations(iterations);
		params.setThreshold((float) roiThreshold);
		params.setUseNegative(maximum);
		params.setSmoothingWidth((float) width);
		params.setResX((float) resX);
		params.setResY((float) resY);
		params.setResZ((float) resZ);
		params.setFeatureError((float) pointError);
		params.setFeatureAngle((float) featureAngle);
		params.setUseShrinkWrap(shrinkWrap);

		//Do surface creation
		SurfaceFactory factory = new SurfaceFactory(params, (Volume) getBaseVolume());
		factory.setSameThread(true);
		factory.setViewer(this);
		Surface surface = factory.createROISurface(null, roiManager, roiColorIndex, name, new Color(rgb));
		return surface;
	}

	/**
	 * Surfaces from the file are appended after any existing ones. The returned list is fixed-size
	 * and backed by the read array.
	 */
	public List<Surface> addShapesFromFile(String openLocation) {

		//Read shapes from file
		SurfaceReader sr = new SurfaceReader();
		Vector<Shape> shapes = new Vector<Shape>();
		Surface[] surfaces = sr.doReadFile(new File(openLocation), this, null, false, shapes);

		//Add all resulting surfaces to this Manager
		for(Surface surface : surfaces) {
			this.surfaces.add(surface);
		}

		//Add all resulting points/lines to this Manager
		for(Shape shape : shapes) {
			// A shape with more than one point is kept as a line, and any other shape as a point.
			if(shape.getPoints().length > 1) {
				lines.add(shape);
			}
			else {
				points.add(shape);
			}
		}
		return Arrays.asList(surfaces);
	}

	@Override
	public void associatePluginWindow(String title, JFrame window) {

		//If called from the command line, do nothing
	}

	/**
	 * Returns this, so calls can be chained.
	 */
	public ProjectionManager buildProjection(int rankType, int sliceDirection, double resX, double resY, double resZ, int rotationAxis, int projectionQuality) {

		BuildProjectionParameters bpp = new BuildProjectionParameters();
		bpp.axisOfRotation = rotationAxis;
		bpp.planeOfProjection = sliceDirection;
		bpp.smoothness = projectionQuality;
		bpp.resX = (float) resX;
		bpp.resY = (float) resY;
		bpp.resZ = (float) resZ;
		bpp.rankType = rankType;

		ProjectionBuilder pb = new ProjectionBuilder(this, bpp);
		pb.project(null, null, true);
		return this;
	}

	public SurfaceManager buildSurface(double threshold, boolean percentMax, boolean shrinkWrap, boolean maximum, boolean imageSmoothing, double width, int kernelSize, double resX, double resY, double resZ, boolean surfaceSmoothing, double pointError, double featureAngle, int iterations) {

		//Parameters
		surfaceParameters = new SurfaceBuildParameters(getBaseVolume());

		surfaceParameters.setUseImageSmoothing(imageSmoothing);
		surfaceParameters.setUseSurfaceSmoothing(surfaceSmoothing);
		surfaceParameters.setSmoothingKernel(kernelSize);
		surfaceParameters.setSurfaceSmoothingIterations(iterations);
		// With percentMax, the threshold is a percentage of the base image maximum. For example,
		// 25 with a maximum of 800 gives 200.
		surfaceParameters.setThreshold(percentMax ? (float) (threshold / 100.0 * ((Volume) getBaseVolume()).getImageMax()) : (float) threshold);
		surfaceParameters.setUseNegative(maximum);
		surfaceParameters.setSmoothingWidth((float) width);
		surfaceParameters.setResX((float) resX);
		surfaceParameters.setResY((float) resY);
		surfaceParameters.setResZ((float) resZ);
		surfaceParameters.setFeatureError((float) pointError);
		surfaceParameters.setFeatureAngle((float) featureAngle);
		surfaceParameters.setUseShrinkWrap(shrinkWrap);

		//Do surface creation
		SurfaceFactory factory = new SurfaceFactory(surfaceParameters, (Volume) getBaseVolume());
		factory.setSameThread(true);
		factory.setViewer(this);
		Surface surf = factory.createSurface(null);
		// Only buildSurface keeps the new surface in this manager. The addShapeFrom methods return
		// theirs without storing it.
		surfaces.add(surf);

		//Return
		return this;
	}

	@Override
	public Point findGoodPluginWindowLocation(Dimension dimension) {
		return new Point(0,0);
	}

	/**
	 * Flips along the axis perpendicular to the given slice plane. Values other than 0, 1 and 2
	 * leave the volume unchanged.
	 */
	public void flipOrientation(ImageVolume volume, int sliceDirection) {

		Volume vol = (Volume) volume;
		if(sliceDirection == 0) {
			vol.flipSI();
		}
		else if(sliceDirection == 1) {
			vol.flipAP();
		}
		else if(sliceDirection == 2) {
			vol.flipLR();
		}
	}

	/**
	 * Assumes surfaces.get(0) is the base surface and returns a live view of the rest. With no
	 * surfaces, subList(1, 0) throws IndexOutOfBoundsException.
	 */
	public List<Surface> getAddedShapes() {

		return surfaces.subList(1, surfaces.size());
	}

	public List<Shape> getAllPointsAndLines() {

		List<Shape> list = new ArrayList<>();
		list.addAll(points);
		list.addAll(lines);
		return list;
	}

	@Override
	public int getAxialSliceNumber() {

		return currentCoordinate.zInt;
	}

	/**
	 * Throws IndexOutOfBoundsException until at least one surface has been added.
	 */
	public Surface getBaseSurface() {

		return surfaces.get(0);
	}

	@Override
	public ImageVolume getBaseVolume() {

		return volumes.get(0).getImageVolume();
	}

	@Override
	public int getCoronalSliceNumber() {

		return currentCoordinate.yInt;
	}

	/**
	 * Returns a copy so that callers cannot move the current position. It returns null if cloning
	 * fails.
	 */
	@Override
	public Coordinate getCurrentPosition() {
		try {
			return (Coordinate) currentCoordinate.clone();
		}
		catch(CloneNotSupportedException ex) {
			AppLogger.error(ex);
			return null;
		}
	}

	/**
	 * Converts voxel indices to distances from the image origin, scaled by voxel size. Y and Z are
	 * subtracted the other way round from X, so the sign of those axes is reversed. For example,
	 * with origin (40,50,30), position (45,60,30) and 2 mm voxels, the result is (10,-20,0).
	 */
	@Override
	public Coordinate getCurrentWorldPosition() {

		Volume volume = (Volume) getBaseVolume();
		Coordinate coorReturn = new Coordinate();
		Coordinate originImage = volume.getOrigin();
		coorReturn.setValues((currentCoordinate.xInt-originImage.xInt)*volume.getXSize(),
				(originImage.yInt-currentCoordinate.yInt)*volume.getYSize(),
				(originImage.zInt-currentCoordinate.zInt)*volume.getZSize());
		return coorReturn;
	}

	@Override
	public ImageVolume getCurrentVolume() {

		return volumes.get(currentVolume).getImageVolume();
	}

	private ScreenVolume getCurrentScreenVolume() {
		return volumes.get(currentVolume);
	}

	@Override
	public JFrame getFrame() {
		return null;
	}

	public Histogram getHistogramAnalysis() {

		return histogram;
	}

	@Override
	public List<Shape> getLines() {

		return lines;
	}

	@Override
	public URI getLoadedURI() {

		return loadedURI;
	}

	/**
	 * Returns null for a volume that this manager does not hold.
	 */
	@Override
	public URI getLoadedURI(ImageVolume volume) {

		ScreenVolume screenVol = findScreenVolume(volume);
		if(screenVol != null) {
			return screenVol.getURI();
		}
		return null;
	}

	@Override
	public LOIManager getLOIManagerAxial() {

		return loiManagerAxial;
	}

	@Override
	public LOIManager getLOIManagerCoronal() {

		return loiManagerCoronal;
	}

	public LOIManager getLOIManagerMain() {
		int sliceDirection = getSliceDirection();
		if(sliceDirection == 0){
			return loiManagerAxial;
		}
		else if(sliceDirection == 1) {
			return loiManagerCoronal;
		}
		else {
			return loiManagerSagittal;
		}
	}
	@Override
	public LOIManager getLOIManagerSagittal() {

		return loiManagerSagittal;
	}

	@Override
	@Deprecated
	public MangoData getMangoData() {

		return new MangoData(getBaseMangoImage(), getOverlayMangoImages(), volumes.toArray(new ScreenVolume[volumes.size()]), getRoiData());
	}

	/**
	 * Returns null, not an empty array, when there are no overlays. Overlay ctr is stored at ctr -
	 * 1 because the base volume occupies list index 0.
	 */
	public MangoImage[] getOverlayMangoImages(){

		MangoImage[] overlayMangos = null;
		int numOverlays = getOverlays().size();
		if(numOverlays > 0) {
			overlayMangos = new MangoImage[numOverlays];
			//Overlays follow the base volume in the volume list
			for(int ctr = 1; ctr <= numOverlays; ctr++) {
				Volume currentVol = volumes.get(ctr).getVolume();
				File file = null;
				URI uri = volumes.get(ctr).getURI();
				// Volumes with no URI get a null file.
				if(uri != null) {
					file = new File(uri);
				}
				overlayMangos[ctr - 1] = new MangoImage(currentVol, currentVol.getImageDimensions(),
						currentVol.getVoxelDimensions(), currentVol.getImageType(),
						currentVol.getImageRange(), currentVol.getImageDescription(),
						currentVol.getFormatSpecificInfo(), currentVol.getOrigin(),
						currentVol.getOriginNative(), null, volumes.get(ctr),
						file,currentVol.getOrientationString());
			}
		}
		return overlayMangos;

	}
	@Override
	public String getMangoVersion() {

		return Mango.getVersionString();
	}

	@Override
	public Coordinate getOrigin() {
		return getBaseVolume().getOrigin();
	}

	/**
	 * Falls back to a name made from the loaded URI when the base volume has a blank title.
	 */
	@Override
	public String toString() {
		Volume volume = (Volume) getBaseVolume();
		String name = volume.getTitle();
		if(StringUtils.isBlank(name)) {
			name = StringUtilities.makeNiceImageName(FileUtilities.getName(getLoadedURI()));
		}
		return name;
	}

	@Override
	public List<ImageVolume> getOverlays() {
		List<ImageVolume> imageVols = new ArrayList<>();
		for(int ctr = 1; ctr < volumes.size(); ctr++) {
			imageVols.add(volumes.get(ctr).getImageVolume());
		}
		return imageVols;
	}

	@Override
	public POIManager getPOIManager() {

		return poiManager;
	}

	@Override
	public List<Shape> getPoints() {

		return points;
	}

	public ProjectionManager getProjectionManager() {
		return this;
	}

	/**
	 * The managers are initialized in order, and a false result skips the rest. -1 is returned if
	 * any of them returns false.
	 */
	@Override
	public int getRoiColor() {
		if(initializeROIManager() && initializeLineManagers() && initializePointManager()) {
			return roiManager.getCurrentROI();
		}
		return -1;
	}

	@Override
	public ROIData getRoiData() {

		return new MangoROI(roiManager, new ShapesManager[]{loiManagerAxial, loiManagerCoronal, loiManagerSagittal}, null, poiManager, null);
	}

	@Override
	public ROIManager getROIManager() {

		return roiManager;
	}

	@Override
	public int getSagittalSliceNumber() {

		return currentCoordinate.xInt;
	}

	/**
	 * The first registered manager gets the plain script name. The one at index 1 gets the name
	 * with "2" appended, and so on.
	 */
	@Override
	public String getScriptObjectName() {

		int index = Context.getContext().getAllVolumeManagers().indexOf(this);
		if(index == 0) {
			return ScriptManager.DEFAULT_VOLMAN_MANAGER;
		}
		else {
			return ScriptManager.DEFAULT_VOLMAN_MANAGER + (index + 1);
		}
	}

	/**
	 * Returns null when there are no shapes. Lines come before points here, which is the reverse
	 * of getAllPointsAndLines.
	 */
	public Shape[] getShapeData() {

		List<Shape> list = new ArrayList<>();
		list.addAll(lines);
		list.addAll(points);

		Shape[] shapeData = null;
		if(list.size() > 0) {
			shapeData = list.toArray(new Shape[list.size()]);
		}
		return shapeData;
	}

	@Override
	public int getSliceDirection() {

		return sliceDirection;
	}

	@Override
	public int getSliceNumber() {

		if(sliceDirection == 0) {
			return currentCoordinate.zInt;
		}
		else if(sliceDirection == 1) {
			return currentCoordinate.yInt;
		}
		else {
			return currentCoordinate.xInt;
		}
	}

	@Override
	public SurfaceManager getSurfaceManager() {

		return this;
	}

	@Override
	public Surface[] getSurfaces() {
		return surfaces.toArray(new Surface[surfaces.size()]);
	}

	@Override
	public File getTempDir() {
		return Platform.getTempDir();
	}

	/**
	 * surfaceParameters is only set by buildSurface, so this is valid only after that call.
	 */
	@Override
	public float getThreshold() {

		return surfaceParameters.getThreshold();
	}

	public int getYDim() {

		return getBaseVolume().getYDim();
	}
	@Override
	public int getYDim(int sliceDirection) {
		if(sliceDirection == 0) {
			return getYDim();
		}
		else if(sliceDirection == 1) {
			return getZDim();
		}
		else {
			return getZDim();
		}
	}

	public double getYSize() {

		return getBaseVolume().getYSize();
	}

	@Override
	public double getYSize(int sliceDirection) {
		if(sliceDirection == 0) {
			return getYSize();
		}
		else if(sliceDirection == 1) {
			return getZSize();
		}
		else {
			return getZSize();
		}
	}

	/**
	 * This is the axis across the slices, not within them: 0 gives Z, 1 gives Y, and anything else
	 * gives X. It matches getSliceNumber.
	 */
	public double getSliceSize(int sliceDirection) {
		if(sliceDirection == 0) {
			return getZSize();
		}
		else if(sliceDirection == 1) {
			return getYSize();
		}
		else {
			return getXSize();
		}
	}
	public int getSliceDim(int sliceDirection) {
		if(sliceDirection == 0) {
			return getZDim();
		}
		else if(sliceDirection == 1) {
			return getYDim();
		}
		else {
			return getXDim();
		}
	}

	public int getZDim() {

		return getBaseVolume().getZDim();
	}

	public double getZSize() {

		return getBaseVolume().getZSize();
	}

	public void goToShape(Shape shape) {

		//Do nothing
	}

	/**
	 * The base surface is recognised by its own flag here, not by its position, and it is never
	 * hidden. Lines and points take the opposite visibility flag.
	 */
	public void hideAll(boolean hidden) {

		for(Surface surface : surfaces) {
			if(!surface.isBaseSurface()) {
				surface.setHidden(hidden);
			}
		}
		for(Shape shape : lines) {
			shape.setVisible(!hidden);
		}
		for(Shape shape : points) {
			shape.setVisible(!hidden);
		}
	}

}
