package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.LOISpecialManager;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POISpecialManager;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.roi.ROIShape;
import edu.garsalio.ric.roi.ShapesManager;
import edu.garsalio.ric.roi.ShapesSpecialManager;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.JPanel;

/**
 * Abstract panel that shows one volume in axial, coronal and sagittal slice views and holds its
 * ROI, line, point and overlay managers. Slice direction codes are 0 for axial, 1 for coronal and
 * 2 for sagittal throughout.
 */
public abstract class BasicViewer
	extends JPanel
	implements
		MangoSliceViewer,
		ROIManagerUser,
		ImageStatsUser,
		POIUser,
		LOIShapeUser,
		VolumeUser,
		VolumeListener,
		CoordinateConverter
{

	private MangoToolBox toolBox;
	private MangoExecutive mango;

	//Volume-related
	protected Volume volume;
	protected ScreenVolume screenVol;

	//main panes
	protected ScreenSlice mainImage;
	protected ScreenSlice lowerImageLeft;
	protected ScreenSlice lowerImageRight;

	//orientation-specific panels
	protected ScreenSlice axialImage;
	protected ScreenSlice coronalImage;
	protected ScreenSlice sagittalImage;

	//ROI-related
	protected ROIManager roiManager;
	protected LOIManager loiManagerAxial;
	protected LOIManager loiManagerCoronal;
	protected LOIManager loiManagerSagittal;
	protected POIManager poiManager;

	protected LOISpecialManager loiManagerAxialP;
	protected LOISpecialManager loiManagerCoronalP;
	protected LOISpecialManager loiManagerSagittalP;
	protected POISpecialManager poiManagerSpecial;

	//overlays
	protected OverlayManager overlayManager;

	//Zooming
	private double zoomFactor;
	private double zoomFactorPrevious;

	//panning
	private int panAmountX;
	private int panAmountY;
	private int panAmountZ;

	//other booleans
	private boolean isCleared;
	private boolean volumeWillBeReloaded;

	/**
	 * The message always starts with "Process killed! ". With the no-argument constructor the
	 * inherited message is null, so the text ends in "null".
	 */
	class KillException extends Exception{

		private static final long serialVersionUID = 1L;

		public KillException(){
			super();
		}

		public KillException(KillException ex){
			super(ex);
		}

		public String getMessage(){
			return "Process killed! " + super.getMessage();
		}
	}

	/**
	 * Builds the base image from slot 0 of the volume's index transforms and passes the screen
	 * volume and loaded file along with it.
	 */
	public MangoImage getBaseMangoImage(){
		ImageTransform[] indexTransforms = null;
		int numIndex = 1;

		if(numIndex>0){
			indexTransforms = new ImageTransform[numIndex];
			for(int ctr=0; ctr<numIndex; ctr++){
				indexTransforms[ctr] = volume.getIndexImageTransform(ctr);
			}
		}

		ImageTransform[] worldTransforms = null;
		int numWorld = 1;
		if(numWorld>0){
			worldTransforms = new ImageTransform[numWorld];
			for(int ctr=0; ctr<numIndex; ctr++){
				worldTransforms[ctr] = volume.getWorldImageTransform(ctr);
			}
		}

		return new MangoImage(volume, volume.getImageDimensions(), volume.getVoxelDimensions(), volume.getImageType(), volume.getImageRange(), volume.getImageDescription(), volume.getFormatSpecificInfo(), volume.getOrigin(), volume.getOriginNative(), indexTransforms, screenVol, getLoadedFile(), volume.getOrientationString());
	}

	public MangoImage[] getOverlayMangoImages(){
		// Stays null when there are no overlays, so callers must check for null rather than for an
		// empty array.
		MangoImage[] overlayMangos = null;
		int numOverlays = getNumOverlays();
		if(numOverlays>0){
			overlayMangos = new MangoImage[numOverlays];
			for(int ctr=0; ctr<numOverlays; ctr++){
				Volume currentVol = overlayManager.getOverlay(ctr).getVolume();

				File file = null;
				URI uri = overlayManager.getOverlay(ctr).getURI();
				// Overlays without a URI get a null file.
				if(uri!=null){
					file = new File(uri);
				}

				// Overlays get no index transforms; the overlay's own screen volume stands in for
				// the base screenVol.
				overlayMangos[ctr] = new MangoImage(currentVol, currentVol.getImageDimensions(), currentVol.getVoxelDimensions(), currentVol.getImageType(), currentVol.getImageRange(), currentVol.getImageDescription(), currentVol.getFormatSpecificInfo(), currentVol.getOrigin(), currentVol.getOriginNative(), null, overlayManager.getOverlay(ctr), file, currentVol.getOrientationString());
			}
		}

		return overlayMangos;
	}

	/**
	 * Returns additional images; none by default.
	 */
	public MangoImage[] getOtherMangoImages(){
		return null;
	}

	/**
	 * Return <code>MangoROI</code> construct from the said regions of interest.
	 */
	public MangoROI getMangoROI(){
		return new MangoROI(roiManager, new ShapesManager[]{loiManagerAxial, loiManagerCoronal, loiManagerSagittal}, new ShapesSpecialManager[]{loiManagerAxialP, loiManagerCoronalP, loiManagerSagittalP}, poiManager, poiManagerSpecial);
	}

	/**
	 * Returns point of interest manager.
	 */
	public POIManager getPOIManager(){
		return poiManager;
	}

	/**
	 * Returns additional <code>MangoROI</code>s; none by default.
	 */
	public MangoROI[] getOtherMangoROIs(){
		return null;
	}

	public MangoData getMangoData(){
		return new MangoData(getBaseMangoImage(), getOverlayMangoImages(), getMangoROI());
	}

	/**
	 * Direction codes other than 0, 1 or 2 are ignored with no error.
	 */
	public void addMouseListener(MouseListener ml, int sliceDir) {
		if (sliceDir == 0) {
			axialImage.addMouseListener(ml);
		} else if (sliceDir == 1) {
			coronalImage.addMouseListener(ml);
		} else if (sliceDir == 2) {
			sagittalImage.addMouseListener(ml);
		}
	}

	public void removeMouseListener(MouseListener ml, int sliceDir) {
		if (sliceDir == 0) {
			axialImage.removeMouseListener(ml);
		} else if (sliceDir == 1) {
			coronalImage.removeMouseListener(ml);
		} else if (sliceDir == 2) {
			sagittalImage.removeMouseListener(ml);
		}
	}

	public void addMouseMotionListener(MouseMotionListener ml, int sliceDir) {
		if (sliceDir == 0) {
			axialImage.addMouseMotionListener(ml);
		} else if (sliceDir == 1) {
			coronalImage.addMouseMotionListener(ml);
		} else if (sliceDir == 2) {
			sagittalImage.addMouseMotionListener(ml);
		}
	}

	public void removeMouseMotionListener(MouseMotionListener ml, int sliceDir) {
		if (sliceDir == 0) {
			axialImage.removeMouseMotionListener(ml);
		} else if (sliceDir == 1) {
			coronalImage.removeMouseMotionListener(ml);
		} else if (sliceDir == 2) {
			sagittalImage.removeMouseMotionListener(ml);
		}
	}

	public void addOverlay(URI uri, ImageVolume imageVolume, String colorTable, double transparency) {
		// The argument must really be a Volume, or this cast throws ClassCastException.
		Volume vol = (Volume) imageVolume;
		vol.addListener(this);

		// The toolbox must implement ProgressBarListener for this cast to succeed.
		vol.setProgressBarListener((ProgressBarListener) toolBox);

		// A null color table takes the next lookup table offered by the overlay manager.
		ScreenVolume overlay = new ScreenVolume(vol, null, (colorTable != null ? colorTable : overlayManager.getNextLUTType()), false, mango);

		// Alpha is the complement of transparency, so 0.25 transparency gives 0.75 alpha.
		overlay.setAlpha(1 - transparency);
		overlay.setURI(uri);
		overlay.setIndex(1);
		overlay.setMMmodeTransformIndex(0);

		// A different grid size or voxel size from the base volume switches the overlay to mm
		// mode.
		if (!volume.getImageDimensions().equals(vol.getImageDimensions()) || !volume.getVoxelDimensions().equals(vol.getVoxelDimensions())) {
			overlay.setMMmode(true);
		}

		// A max not above the min means the range is unknown. In that case the range is found
		// first and the overlay is handed to findMaxMin instead of being initialized here.
		if (vol.getImageMax() <= vol.getImageMin()) {
			vol.findMaxMin(overlay);
		} else {
			initializeOverlay(overlay);
		}
	}

	public void addSliceListener(SliceListener sl, int sliceDirection) {
		if (sliceDirection == 0) {
			axialImage.addSliceListener(sl);
		} else if (sliceDirection == 1) {
			coronalImage.addSliceListener(sl);
		} else if (sliceDirection == 2) {
			sagittalImage.addSliceListener(sl);
		}
	}

	public void removeSliceListener(SliceListener sl, int sliceDirection) {
		if (sliceDirection == 0) {
			axialImage.removeSliceListener(sl);
		} else if (sliceDirection == 1) {
			coronalImage.removeSliceListener(sl);
		} else if (sliceDirection == 2) {
			sagittalImage.removeSliceListener(sl);
		}
	}

	public Coordinate getImageOrigin() {
		return volume.getOrigin();
	}

	public void addTransform(int type, double[][] mat, String name) {
		// Anything other than a 4x4 matrix is silently ignored. The row count is checked first so
		// the loop below cannot index past the array.
		if (mat.length != 4) {
			return;
		}

		//check each row dimension (assuming column dimension is the same)
		for (int ctr = 0; ctr < 4; ctr++) {
			if (mat[ctr].length != 4) {
				return;
			}
		}

		// Only type 0 is accepted; other types return without change.
		if (type != 0) {
			return;
		}

		// The matrix always goes into slot 0 under the fixed name "Transform". The post-load step
		// runs only after it is in the volume.
		volume.loadTransform(mat, 0, "Transform", 0, null);

		//post load methods
		addTransformPost();
	}

	public BufferedImage getMainImage(BufferedImage bi, int aSlice, boolean fillBackground, boolean excludeExtras, AffineTransform useTrans) {
		return mainImage.getImage(bi, aSlice, fillBackground, excludeExtras, useTrans);
	}

	public BufferedImage getMainImage(BufferedImage bi, int aSlice) {
		return mainImage.getImage(bi, aSlice);
	}

	public BufferedImage getMainImage() {
		return mainImage.getImage();
	}

	public BufferedImage getMainImage(BufferedImage bi, int aSlice, boolean exclude) {
		return mainImage.getImage(bi, aSlice, exclude);
	}

	public BufferedImage getMainImage(BufferedImage bi, int aSlice, int time, boolean exclude) {
		// Setting the timepoint is a side effect on the volume and stays in effect after this
		// returns.
		volume.setCurrentTimepoint(time);
		return mainImage.getImage(bi, aSlice, exclude);
	}

	public BufferedImage getMainImage(boolean exclude) {
		return mainImage.getImage(exclude);
	}

	public int getLowerLeftSliceType() {
		// Compares references; any view that is neither axial nor coronal is reported as sagittal
		// (2).
		if (lowerImageLeft == axialImage) {
			return 0;
		} else if (lowerImageLeft == coronalImage) {
			return 1;
		}
		return 2;
	}

	public int getLowerRightSliceType() {
		if (lowerImageRight == axialImage) {
			return 0;
		} else if (lowerImageRight == coronalImage) {
			return 1;
		}
		return 2;
	}

	public int getMainSlicePosition() {
		return getMainSliceNumber();
	}

	public void setMainSlicePosition(int sliceNum) {
		setMainSliceNumber(sliceNum);
	}

	public int getLowerLeftSliceNumber() {
		return lowerImageLeft.getCurrentSlice() + 0;
	}

	public void setLowerLeftSliceNumber(int sliceNum) {
		// Each view's crosshair is the pair of current slices of the other two orientations: axial
		// uses (sagittal, coronal), coronal uses (sagittal, axial), sagittal uses (coronal,
		// axial). After one view moves, the other two are refreshed.
		lowerImageLeft.setCurrentSlice(sliceNum);

		if (getLowerLeftSliceType() == 0) {
			coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
			sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
		} else if (getLowerLeftSliceType() == 1) {
			axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
			sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
		} else if (getLowerLeftSliceType() == 2) {
			axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
			coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
		}
	}

	public int getLowerRightSliceNumber() {
		return lowerImageRight.getCurrentSlice() + 0;
	}

	public void setLowerRightSliceNumber(int sliceNum) {
		lowerImageRight.setCurrentSlice(sliceNum);

		if (getLowerRightSliceType() == 0) {
			coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
			sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
		} else if (getLowerRightSliceType() == 1) {
			axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
			sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
		} else if (getLowerRightSliceType() == 2) {
			axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
			coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
		}
	}

	public void setAxialSliceNumber(int sliceNum) {
		// Same crosshair rule as above: the two views not being moved are refreshed from the
		// current slices.
		axialImage.setCurrentSlice(sliceNum);
		coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
		sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
	}

	public void setCoronalSliceNumber(int sliceNum) {
		coronalImage.setCurrentSlice(sliceNum);
		axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
		sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
	}

	public void setSagittalSliceNumber(int sliceNum) {
		sagittalImage.setCurrentSlice(sliceNum);
		axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
		coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
	}

	public AffineTransform getScreenTransform(int dir) {
		if (dir == 0) {
			return axialImage.getFinalTransform();
		} else if (dir == 1) {
			return coronalImage.getFinalTransform();
		} else if (dir == 2) {
			return sagittalImage.getFinalTransform();
		}
		// Returns null for an unknown direction.
		return null;
	}

	public BufferedImage makePluginOverlay(int sliceDirection) {
		// Stays null for an unknown direction.
		BufferedImage bi = null;

		if (sliceDirection == 0) {
			bi = axialImage.makePluginOverlay();
		} else if (sliceDirection == 1) {
			bi = coronalImage.makePluginOverlay();
		} else if (sliceDirection == 2) {
			bi = sagittalImage.makePluginOverlay();
		}

		return bi;
	}

	public void removePluginOverlays() {
		axialImage.clearPluginOverlay();
		coronalImage.clearPluginOverlay();
		sagittalImage.clearPluginOverlay();

		// Only a request to the collector after the overlay images are dropped; it may do nothing.
		System.gc();
	}

	public ProgressMeter makeProgressMeter(String text) {
		return new ProgressBar((ProgressBarListener) toolBox, text);
	}

	public void pluginOperationCompleted() {
		// No redraw happens once the viewer is cleared.
		if (!isCleared()) {
			updateViewer();
		}
	}

	public void setCoordinateType(int type) {
		toolBox.updateCoordinate(type);
	}

	public void setImageOrigin(Coordinate coor) {
		volume.setOrigin(coor);
		updateOrigin();
	}

	public void setNavigationDisabledState(boolean bool) {
		setNavigationDisabled(bool);
	}

	public void updateRange() {
		updateRange(screenVol);
	}

	public void updateRange(ScreenImage si) {
		// Callers must pass a ScreenVolume. The range is recomputed on the volume before it is
		// pushed to that screen volume.
		ScreenVolume sv = (ScreenVolume) si;

		sv.getVolume().findMaxMinFast();
		sv.getVolume().updateMaxMin(sv);
	}

	public void updateToolBox() {
		toolBox.updateCurrentState();
		toolBox.updateFocusState();
	}

	public Atlas getAtlas() {
		return toolBox.getAtlas();
	}

	/**
	 * Returns the outline points of the ROI of the given color, traced slice by slice in the
	 * given direction, as consecutive (x, y, z) index triples; null if there are none.
	 */
	public double[] getROIPath(int color, int dir) {
		Vector<Integer> allPoints = new Vector<Integer>();
		double[] pointsArray = null;
		AffineTransform transform = new AffineTransform();

		if (dir == 0) {
			int numAxialSlices = volume.getZDim();
			for (int ctr = 0; ctr < numAxialSlices; ctr++) {
				// The returned array is indexed by color, so color must be a valid index into it.
				ROIShape[] rois = roiManager.getShape(ctr, 0, transform, color);
				if ((rois != null) && (rois[color] != null)) {
					ROIShape roi = rois[color];
					Rectangle bounds = roi.getBounds();
					// A shape with zero-size bounds adds nothing for that slice.
					if ((bounds.height != 0) || (bounds.width != 0)) {
						PathIterator path = roi.getPathIterator(null);
						while (!path.isDone()) {
							LOIShape line = new LOIShape(path, ctr, color, null);
							Vector<Point> points = line.getPoints();
							Iterator<Point> it = points.iterator();
							while (it.hasNext()) {
								Point point = it.next();
								// Axial triples are (x, y, slice).
								allPoints.add(Integer.valueOf(point.x));
								allPoints.add(Integer.valueOf(point.y));
								allPoints.add(Integer.valueOf(ctr));
							}
						}
					}
				}
			}
		} else if (dir == 1) {
			int numCoronalSlices = volume.getYDim();
			for (int ctr = 0; ctr < numCoronalSlices; ctr++) {
				ROIShape[] rois = roiManager.getShape(ctr, 1, transform, color);
				if ((rois != null) && (rois[color] != null)) {
					ROIShape roi = rois[color];
					Rectangle bounds = roi.getBounds();
					if ((bounds.height != 0) || (bounds.width != 0)) {
						PathIterator path = roi.getPathIterator(null);
						while (!path.isDone()) {
							LOIShape line = new LOIShape(path, ctr, color, null);
							Vector<Point> points = line.getPoints();
							Iterator<Point> it = points.iterator();
							while (it.hasNext()) {
								Point point = it.next();
								// Coronal triples are (x, slice, y), so every point keeps volume
								// axis order.
								allPoints.add(Integer.valueOf(point.x));
								allPoints.add(Integer.valueOf(ctr));
								allPoints.add(Integer.valueOf(point.y));
							}
						}
					}
				}
			}
		} else if (dir == 2) {
			int numSagittalSlices = volume.getXDim();
			for (int ctr = 0; ctr < numSagittalSlices; ctr++) {
				ROIShape[] rois = roiManager.getShape(ctr, 2, transform, color);
				if ((rois != null) && (rois[color] != null)) {
					ROIShape roi = rois[color];
					Rectangle bounds = roi.getBounds();
					if ((bounds.height != 0) || (bounds.width != 0)) {
						PathIterator path = roi.getPathIterator(null);
						while (!path.isDone()) {
							LOIShape line = new LOIShape(path, ctr, color, null);
							Vector<Point> points = line.getPoints();
							Iterator<Point> it = points.iterator();
							while (it.hasNext()) {
								Point point = it.next();
								// Sagittal triples are (slice, x, y).
								allPoints.add(Integer.valueOf(ctr));
								allPoints.add(Integer.valueOf(point.x));
								allPoints.add(Integer.valueOf(point.y));
							}
						}
					}
				}
			}
		}

		int numPoints = allPoints.size();
		// With no points the result is null, not an empty array. The length is always a multiple
		// of 3.
		if (numPoints > 0) {
			pointsArray = new double[numPoints];
			Iterator<Integer> it = allPoints.iterator();
			int ctr = 0;
			while (it.hasNext()) {
				pointsArray[ctr++] = it.next().intValue();
			}
		}

		return pointsArray;
	}

	public void updateAllPoints() {
	}

	public void updateAllLines() {
	}

	public boolean containsIndex(Coordinate coor) {
		// Each axis is half-open, from 0 to its dimension, and is tested on the integer
		// coordinates only.
		return (coor.xInt >= 0 && coor.xInt < volume.getXDim()) && (coor.yInt >= 0 && coor.yInt < volume.getYDim()) && (coor.zInt >= 0 && coor.zInt < volume.getZDim());
	}

	/**
	 * Returns the current zoom factor of the viewer.
	 */
	public double getZoomFactor() {
		return zoomFactor;
	}

	/**
	 * Sets the zoom factor, clamped to [1, 10], for all slice views. Panning is reset at a factor of 1.
	 */
	public void setZoomFactor(double val, int sliceDirection) {
		// Clamped to [1, 10], so 12 becomes 10 and 0.5 becomes 1.
		if (val > 10) {
			val = 10;
		} else if (val < 1) {
			val = 1;
		}

		zoomFactor = val;

		// Any request at or below 1 ends here after clamping, so zooming fully out also clears
		// panning on all three axes.
		if (zoomFactor == 1.0) {
			panAmountZ = 0;
			panAmountY = 0;
			panAmountX = 0;
		}

		// All three views rebuild their transforms before the redraw, whatever the direction
		// argument is.
		axialImage.updateTransforms();
		coronalImage.updateTransforms();
		sagittalImage.updateTransforms();
		updateViewer();
	}

	/**
	 * Returns the previously used zoom factor.
	 */
	public double getZoomFactorPrevious() {
		return zoomFactorPrevious;
	}

	public boolean isVolumeWillBeReloaded() {
		return volumeWillBeReloaded;
	}
}
