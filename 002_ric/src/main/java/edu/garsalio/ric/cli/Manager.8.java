package edu.garsalio.ric.cli;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.SliceListener;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.stats.AnalysisPointImpl;
import edu.garsalio.ric.mango.viewerprojection.ProjectionManager;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewersurface.SurfaceManager;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.ReadableHeader;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.WritableHeader;
import edu.garsalio.ric.volume.operations.stats.PointStatROIOp;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders slices into off-screen images for command-line capture; viewer-only operations only log
 * a warning.
 */
public class Manager implements
		Capturable,
		LabelListener,		
		LineListener,
		LineUser,
		MetadataUser,
		PointUser,
		ProjectionManager,
		ROIUser,		
		SurfaceManager,
		VolumeManager,
		VolumeUser,
		VolumeListener {

	
	// -------------------------------------
	// Private Fields
	// -------------------------------------

	private BufferedImage screenSlice;
	private BufferedImage screenSliceFiltered;
	private BufferedImage[] overlayScreenSlice;
	private BufferedImage[] overlayScreenSliceFiltered;
	private POIManager poiManager;	private ROIManager roiManager;
	/**
	 * volumes holds the base volume at index 0 and overlays after it; more than one entry means
	 * overlays exist.
	 */
	private URI loadedURI;	private boolean showROI;	private boolean usingTransform;	private int captureSize = 512;	private int sliceDirection;		private int[] overlayMixerData;	private int[] rgbData;	private int[][] overlayRGBData;	private final List<ScreenVolume> volumes = new ArrayList<>();  
	private transient ROIShape[] roi;

	// -------------------------------------
	// Volume Updates
	// -------------------------------------

	/**
	 * Updates the screen slice based on the given slice, and the current screen state. This will update all overlay images as necessary
	 * @param updateSlice The slice of the volume to render
	 */
	public void updateScreenSlice(int updateSlice) {
		Volume volume = (Volume) getBaseVolume();
		double screenImageBlack = getVolumeDisplayRangeMin(volume);
		double screenImageWhite = getVolumeDisplayRangeMax(volume);
		// Grey scale factor for the display window. Example: black 0, white 1000 gives 0.255, so a
		// value of 500 maps to grey (int)(127.5 + 0.5) = 128.
		double screenImageRatio = 255 / (screenImageWhite - screenImageBlack);
		Coordinate origin = volume.getOrigin();
		boolean isWorldMode = isWorldMode();		
		boolean isIndexTransformMode = isVolumeUsingTransform(volume);
		boolean hasOverlays = volumes.size() > 1;
		boolean isNegative = isVolumeDisplayNegative(volume);		
		int xDim = getXDim(sliceDirection);
		int yDim = getYDim(sliceDirection);
		double xSize = getXSize(sliceDirection);
		double ySize = getYSize(sliceDirection);
		double sliceSize = getSliceSize(sliceDirection);
		double temp = 0;
		for (int ctrY = 0; ctrY < yDim; ctrY++) {
			int offsetY = xDim * ctrY;
			for (int ctrX = 0; ctrX < xDim; ctrX++) {
				int offset = offsetY + ctrX;
				if (isWorldMode) {
					if (sliceDirection == 0) {
                		// Index-to-world mapping as in convertIndexToWorldCoordinate: x grows with
                		// the index, while y and z run opposite to it about the origin. Slice
                		// direction 0 maps screen x and y to volume x and y with z as the slice;
                		// direction 1 puts z on screen y; direction 2 shows y across and z down
                		// with x as the slice.
                		temp = volume.getVoxelValueAtCoordinate((ctrX - origin.xInt) * xSize, (origin.yInt - ctrY) * ySize, (origin.zInt - updateSlice) * sliceSize, isIndexTransformMode);
	        		} else if (sliceDirection == 1) {
	            		temp = volume.getVoxelValueAtCoordinate((ctrX - origin.xInt) * xSize, (origin.yInt - updateSlice) * sliceSize, (origin.zInt - ctrY) * ySize, isIndexTransformMode);
	            	} else if (sliceDirection == 2) {
						temp = volume.getVoxelValueAtCoordinate((updateSlice - origin.xInt) * sliceSize, (origin.yInt - ctrX) * xSize, (origin.zInt - ctrY) * ySize, isIndexTransformMode);
	            	}
				} else {					
					if (sliceDirection == 0) {
						temp = volume.getVoxelValueAtIndex(ctrX, ctrY, updateSlice, isIndexTransformMode);
					} else if (sliceDirection == 1) {
						temp = volume.getVoxelValueAtIndex(ctrX, updateSlice, ctrY, isIndexTransformMode);
					} else {
						temp = volume.getVoxelValueAtIndex(updateSlice, ctrX, ctrY, isIndexTransformMode);
					}					
				}				
				// A negative display inverts the comparisons, so values at or beyond black in the
				// inverted direction map to opaque black. Base pixels are always opaque, unlike
				// overlay pixels.
				if ((!isNegative && temp <= screenImageBlack) || (isNegative && temp >= screenImageBlack)) {
					rgbData[offset] = 0xFF000000;
				} else if ((!isNegative && temp > screenImageWhite) || (isNegative && temp < screenImageWhite)) {
					rgbData[offset] = 0xFFFFFFFF;
				} else {
					int num = (int) ((temp - screenImageBlack) * screenImageRatio + 0.5);
					rgbData[offset] = num | (num << 8) | (num << 16) | 0xFF000000;				
				}
				overlayMixerData[offset] = 0;
			}
		}
		if (hasOverlays) {
			List<ImageVolume> overlays = getOverlays();
			for (int ctr = 0; ctr < overlays.size(); ctr++) {
				Volume overlay = (Volume) overlays.get(ctr);
				double overlayScreenMin = getVolumeDisplayRangeMin(overlay);
				double overlayScreenMax = getVolumeDisplayRangeMax(overlay);
				double overlayScreenRatio = 255 / (overlayScreenMax - overlayScreenMin);
				isNegative = isVolumeDisplayNegative(overlay);	
				isIndexTransformMode = isVolumeUsingTransform(overlay);
				// This local shadows the field of the same name. In world mode the overlay is
				// sampled with its transform only when both it and the current volume use one.
				boolean usingTransform = isCurrentVolumeUsingTransform();
				for (int ctrY = 0; ctrY < yDim; ctrY++) {
					int offsetY = xDim * ctrY;
					for (int ctrX = 0; ctrX < xDim; ctrX++) {
						int offset = offsetY + ctrX;
						if (isWorldMode) {
							if (sliceDirection == 0) {
		                		temp = overlay.getVoxelValueAtCoordinate((ctrX - origin.xInt) * xSize, (origin.yInt - ctrY) * ySize, (origin.zInt - updateSlice) * sliceSize, usingTransform && isIndexTransformMode);
		        			} else if (sliceDirection == 1) {
		            			temp = overlay.getVoxelValueAtCoordinate((ctrX - origin.xInt) * xSize, (origin.yInt - updateSlice) * sliceSize, (origin.zInt - ctrY) * ySize, usingTransform && isIndexTransformMode);
		            		} else if (sliceDirection == 2) {
	            				temp = overlay.getVoxelValueAtCoordinate((updateSlice - origin.xInt) * sliceSize, (origin.yInt - ctrX) * xSize, (origin.zInt - ctrY) * ySize, usingTransform && isIndexTransformMode);
		            		}
						} else {															
							// In index mode overlays are sampled by millimetre position, not by
							// voxel index, so an overlay with different spacing still lines up
							// physically with the base slice.
							if (sliceDirection == 0) {								
								temp = overlay.getVoxelValueAtMM(ctrX * xSize, ctrY * ySize, updateSlice * sliceSize, usingTransform, 0);
							} else if (sliceDirection == 1) {
								temp = overlay.getVoxelValueAtMM(ctrX * xSize, updateSlice * sliceSize, ctrY * ySize, usingTransform, 0);
							} else if (sliceDirection == 2) {								
								temp = overlay.getVoxelValueAtMM(updateSlice * sliceSize, ctrX * xSize, ctrY * ySize, usingTransform, 0);
							}							
						}
						// Overlay values below the range become fully transparent. In-range grey
						// is also written into alpha, so brighter overlay pixels cover more of the
						// base image, and values above the range are opaque white.
						if ((!isNegative && temp < overlayScreenMin) || (isNegative && temp > overlayScreenMin)) {
							overlayRGBData[ctr][offset] = 0;
						} else if ((!isNegative && temp > overlayScreenMax) || (isNegative && temp < overlayScreenMax)) {
							overlayRGBData[ctr][offset] = 0xFFFFFFFF;
						} else {							
							int num = (int) ((temp - overlayScreenMin) * overlayScreenRatio + 0.5);
							overlayRGBData[ctr][offset] = num | (num << 8) | (num << 16) | (num << 24);
						}
					}
				}
			}
		}
	}

	private void drawShapes(Graphics2D g2d, AffineTransform xform) {
		// Indices come with the current ROI last, so it is drawn on top of the others. The roi
		// array is indexed by ROI colour index.
		Vector<Integer> usedROIs = roiManager.getUsedIndicesCurrentLast();
		for (Integer x : usedROIs) {
			int ctr = x;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g2d.setColor(ROIColor.getTransparentColor(ctr));
			g2d.setColor(ROIColor.getColor(ctr));
			g2d.draw(roi[ctr]);
		}
		
		// LOI
		LOIManager managerLOI = getLOIManagerMain();
		int aSlice = getSliceNumber();
		if (managerLOI.hasShapes() && managerLOI.hasShapes(aSlice)) {
			LOIShape currentLOI = managerLOI.getShape(aSlice);
			while (currentLOI != null) {
				int color = currentLOI.getColor();
				g2d.setColor(ROIColor.getColor(color));
				currentLOI.setGraphics(g2d);
				// Lines on this slice form a linked list walked through getNext; each one is
				// mapped from slice to screen space by xform.
				g2d.draw(xform.createTransformedShape(currentLOI));
				currentLOI = currentLOI.getNext();
			}					
		}
		
		// POI
		if (poiManager.hasPoints(aSlice, sliceDirection)) {
			POI current = poiManager.getPOIs(aSlice, sliceDirection);
			while (current != null) {
				int color = current.getColor();
				g2d.setColor(ROIColor.getColor(color));
				current.setGraphics(g2d);
				java.awt.Shape currentShape = xform.createTransformedShape(current.getShape(sliceDirection));
				g2d.draw(currentShape);
				current = current.getNext(sliceDirection);
			}
		}
	}

	private void updateROIShape(int updateSlice, int size) {
		if (initializeROIManager() && roiManager.hasROI()) {
			// ROI shapes are built already in screen space for this size, whereas line and point
			// shapes are transformed while drawing. The size here must match the size later passed
			// to paintComponent.
			roi = roiManager.getShape(updateSlice, sliceDirection, makeScreenTransform(size));
		}
	}	

	/**
	 * Paint order matters: black background, then the base slice through its lookup table, then
	 * overlays, then shapes, each layer over the previous one.
	 */
	private void paintComponent(Graphics g, int size, boolean drawROI) {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
 		g2d.setColor(Color.BLACK);
 		g2d.fill(new Rectangle(0, 0, size, size));		 		
        volumes.get(0).getLookupTableManager().getOp().filter(screenSlice, screenSliceFiltered);
        g2d.drawImage(screenSliceFiltered, makeScreenTransform(size), null);        
        drawOverlays(g2d, size);		
  	 	if (showROI && drawROI) {	
            drawShapes(g2d, makeScreenTransform(size));
  	 	}	
	}

	/**
	 * Builds the slice-to-screen transform. The physically longest axis of the base volume fills
	 * the width, voxel aspect ratio is kept, and the slice is centred. Example: xDim 256, yDim
	 * 128, 1 mm voxels, width 512 gives scale 2 on both axes, transX 0 and transY (512 - 256) / 2
	 * = 128.
	 */
	private AffineTransform makeScreenTransform(double width) {
		AffineTransform transform = new AffineTransform();		
		int xDim = getXDim(sliceDirection);
		int yDim = getYDim(sliceDirection);
		double xSize = getXSize(sliceDirection);			
		double ySize = getYSize(sliceDirection);
		double mmX = xDim * xSize;						
		double mmY = yDim * ySize;					
		double xyRatio = xSize / ySize;
		double yxRatio = ySize / xSize;
		double scaleX, scaleY;
		if (mmX > mmY) {						
			scaleX = (width / getLongestDim() * (xSize / getLongestDimSize()));			
			scaleY = width / getLongestDim() * yxRatio * (xSize / getLongestDimSize());
		} else {				
			scaleX = width / getLongestDim() * xyRatio * (ySize / getLongestDimSize());			
			scaleY = ((width / getLongestDim()) * (ySize / getLongestDimSize()));
		}
		double transX = (width - xDim * scaleX) / 2.0;
		double transY = (width - yDim * scaleY) / 2.0;							
		transform.setTransform(scaleX, 0.0, 0.0, scaleY, transX, transY);   				
		return transform;
	}

	private void drawOverlays(Graphics2D g2d, int size) {
		// volumes index 0 is the base, painted in paintComponent. Overlay buffers are offset by
		// one, so volumes[ctr] uses buffer ctr - 1.
		for (int ctr = 1; ctr < volumes.size(); ctr++) {
			volumes.get(ctr).getLookupTableManager().getOp().filter(overlayScreenSlice[ctr - 1], overlayScreenSliceFiltered[ctr - 1]);
        	g2d.drawImage(overlayScreenSliceFiltered[ctr - 1], makeScreenTransform(size), null);        
		}		
	}

	/**
	 * Picks the axis with the largest physical extent (dim * size). Ties keep the earlier axis
	 * because the comparisons are strict. This selection must stay in step with getLongestDimSize,
	 * or the scale in makeScreenTransform mixes one axis's count with another axis's spacing.
	 */
	private int getLongestDim() {
		Volume volume = (Volume) getBaseVolume();
		int longestDim = volume.getXDim();
		double longestDimSize = volume.getXSize();
		if (volume.getYDim() * volume.getYSize() > longestDim * longestDimSize) {
			longestDim = volume.getYDim();
			longestDimSize = volume.getYSize();
		} if (volume.getZDim() * volume.getZSize() > longestDim * longestDimSize) {
			longestDim = volume.getZDim();
		}
		return longestDim;
	}

	private double getLongestDimSize() {
		Volume volume = (Volume) getBaseVolume();
		int longestDim = volume.getXDim();
		double longestDimSize = volume.getXSize();
		if (volume.getYDim() * volume.getYSize() > longestDim * longestDimSize) {
			longestDim = volume.getYDim();
			longestDimSize = volume.getYSize();
		} if (volume.getZDim() * volume.getZSize() > longestDim * longestDimSize) {		
			longestDimSize = volume.getZSize();
		}
		return longestDimSize;
	}

	// -------------------------------------
	// Capturable Methods
	// -------------------------------------

	@Override
	public BufferedImage captureImage() {
		// Returns null unless the ROI, line and point managers all initialise.
		if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
			return getMainImage();
		} 
		return null;
	}

	@Override
	public void recordAction(String name, String[] argValues, boolean forceNeedsUserInput) {
	}

	@Override
	public File getCaptureDir() {
		return null;
	}

	@Override
	public String getCaptureName() {
		return null;
	}

	@Override
	public String getCaptureType() {
		return null;
	}

	public BufferedImage getMainImage() {
		BufferedImage image = new BufferedImage(captureSize,  captureSize, BufferedImage.TYPE_INT_ARGB);
		// The steps run in a fixed order: screen data is prepared, the slice is rendered, ROI
		// shapes are computed for the output size, and only then is everything painted.
		initScreenData();
		updateScreenSlice(getSliceNumber());
		updateROIShape(getSliceNumber(), captureSize);
		paintComponent(image.getGraphics(), captureSize, true);
		return image;
	}

	@Override
	public BufferedImage getMainImage(boolean exclude) {	
		BufferedImage image = new BufferedImage(captureSize,  captureSize, BufferedImage.TYPE_INT_ARGB);
		initScreenData();
		updateScreenSlice(getSliceNumber());
		updateROIShape(getSliceNumber(), captureSize);
		paintComponent(image.getGraphics(), captureSize, !exclude);
		return image;
	}	

	public BufferedImage getMainImage(BufferedImage image, int slice) {
		initScreenData();
		updateScreenSlice(slice);
		updateROIShape(slice, image.getWidth());
		paintComponent(image.getGraphics(), image.getWidth(), true);
		return image;
	}

	public int getCaptureSize() {		
		return captureSize;
	}

	public int getVideoCaptureSize() {
		return captureSize / 2;
	}

	public BufferedImage getVideoImage() {
		// Video frames are half the capture size without alpha. Example: 512 gives 256 x 256.
		return getMainImage(new BufferedImage(captureSize / 2, captureSize / 2, BufferedImage.TYPE_INT_RGB), getSliceNumber(), false);
	}
	
	@Override
	public BufferedImage getMainImage(BufferedImage image, int slice, boolean exclude) {
		initScreenData();
		updateScreenSlice(slice);
		updateROIShape(slice, image.getWidth());		
		paintComponent(image.getGraphics(), image.getWidth(), !exclude);
		return image;
	}	

	public BufferedImage getMainImage(BufferedImage image, int slice, int timeIndex, boolean exclude) {
		initScreenData();
		// The series point is set before rendering so the slice reads that time point. It stays
		// set on the current volume after this returns.
		getCurrentVolume().setCurrentSeriesPoint(timeIndex);
		updateScreenSlice(slice);
		updateROIShape(slice, image.getWidth());		
		paintComponent(image.getGraphics(), image.getWidth(), !exclude);
		return image;
	}

	@Override
	public String getManagerTitle() {
		return FileUtilities.removeExtension(FileUtilities.getName(loadedURI));
	}

	@Override
	public void convertIndexToWorldCoordinate(Coordinate coor) {
		ImageVolume baseVolume = getBaseVolume();
		Coordinate origin = baseVolume.getOrigin();
		// Example: origin y 100, index y 120, ySize 1 gives world y -20, because y runs opposite
		// to the index.
		coor.setValues((coor.xDbl - origin.xInt) * baseVolume.getXSize(), (origin.yInt - coor.yDbl) * baseVolume.getYSize(), (origin.zInt - coor.zDbl) * baseVolume.getZSize());
	}

	public void convertWorldToIndexCoordinate(Coordinate coor) {
		ImageVolume baseVolume = getBaseVolume();
		Coordinate origin = baseVolume.getOrigin();
		// Inverse of convertIndexToWorldCoordinate, rounded to the nearest index. Example: x 20
		// mm, size 2, origin 90 gives index 100.
		coor.setValues(Math.round(coor.xDbl / baseVolume.getXSize() + origin.xInt), Math.round(coor.yDbl / -baseVolume.getYSize() + origin.yInt), Math.round(coor.zDbl / -baseVolume.getZSize() + origin.zInt));
	}

	@Override
	public String getVersion() {
		return Mango.getVersionString();
	}

	// -------------------------------------
	// Shrink-Wrap ROI
	// -------------------------------------

	public void runShrinkWrapROI(double threshold, long roiMask, final int roiOutputColorIndex, boolean percentMax, boolean seriesUsesDynamicThreshold) { 
        double threshMin = threshold;
        // With percentMax the threshold is a percentage of the image maximum over the series.
        // Example: max 2000 and threshold 25 give 500. The upper bound Double.MAX_VALUE leaves no
        // upper cutoff.
        if (percentMax) {
        	Volume vol = (Volume) getCurrentVolume();
            vol.updateMaxMin(vol, vol.findRangeSeries());
            double imageMax = vol.getImageMax();
            threshMin = imageMax * (threshold / 100.0);            
        }
        roiManager.runShrinkWrap3D(threshMin, Double.MAX_VALUE, (Volume) getCurrentVolume(), true, roiMask, roiOutputColorIndex, false, roiManager.isUsing4dROI(), seriesUsesDynamicThreshold);
    }
	
	public void runShrinkWrapROIAllSlices(double threshold, int sliceDirection, long roiMask, final int roiOutputColorIndex, boolean percentMax, boolean seriesUsesDynamicThreshold) {
        double threshMin = threshold;
        if (percentMax) {
        	Volume vol = (Volume) getCurrentVolume();
            vol.updateMaxMin(vol, vol.findRangeSeries());
            double imageMax = vol.getImageMax();
            threshMin = imageMax * (threshold / 100.0);            
        }
        // -1 is passed in place of a slice number for the all-slices run.
        roiManager.shrinkWrap2D(-1, sliceDirection, threshMin, Double.MAX_VALUE, true, roiMask, roiOutputColorIndex, false, roiManager.isUsing4dROI(), seriesUsesDynamicThreshold, true);
    }

	public void runShrinkWrapROISlice(double threshold, int sliceDirection, int sliceNumber, long roiMask, final int roiOutputColorIndex, boolean percentMax, boolean seriesUsesDynamicThreshold) {
        double threshMin = threshold;
        if (percentMax) {
        	Volume vol = (Volume) getCurrentVolume();
            vol.updateMaxMin(vol, vol.findRangeSeries());
            double imageMax = vol.getImageMax();
            threshMin = imageMax * (threshold / 100.0);            
        }
        roiManager.shrinkWrap2D(sliceNumber, sliceDirection, threshMin, Double.MAX_VALUE, true, roiMask, roiOutputColorIndex, false, roiManager.isUsing4dROI(), seriesUsesDynamicThreshold, true);
    }
	
	// -------------------------------------
	// VolumeUser
	// -------------------------------------

	@Override
	public String getName(ImageVolume volume) {
		// A null volume gives a null name; a blank title falls back to a name made from the loaded
		// file name.
		String name = null;
		if (volume != null) {
			name = ((Volume) volume).getTitle();
			if (StringUtils.isBlank(name)) {
				name = StringUtilities.makeNiceImageName(FileUtilities.getName(getLoadedURI(volume)));
			}
		}
		return name;
	}

	// -------------------------------------
	// Unsupported at the command-line
	// -------------------------------------

	public BufferedImage makePluginOverlay(int sliceDirection) {
		// Logs and returns null so callers get no overlay.
		AppLogger.warn("makePluginOverlay() is not supported at the command-line");
		return null;
	}

	public void addSliceListener(SliceListener listener, int sliceDirection) {
		AppLogger.warn("addSliceListener() is not supported at the command-line");
	}

	@Deprecated
	public void removePluginOverlays() {
		AppLogger.warn("removePluginOverlays() is not supported at the command-line");
	}

	public void removeSliceListener(SliceListener listener, int sliceDirection) {
		AppLogger.warn("removeSliceListener() is not supported at the command-line");
	}

	public void removePluginOverlay(BufferedImage pluginOverlay, int sliceDirection) {
		AppLogger.warn("removePluginOverlay() is not supported at the command-line");
	}

	public void logPoint(Coordinate coordinate, String des) {
		Volume vol = (Volume) getCurrentVolume();
		// The point is stored with the current series point as its fourth coordinate.
		Coordinate4D coor = new Coordinate4D(coordinate.xInt, coordinate.yInt, coordinate.zInt, vol.getCurrentSeriesPoint());
		PointStatROIOp op = new PointStatROIOp(this, vol, getROIManager().getBuffer());
		double result = op.process(coor, vol.getCurrentTimepoint());
		AnalysisPointImpl poi = new AnalysisPointImpl(coor, result, this, vol, des, "Point");
		Context.getContext().addAnalysisPoint(poi);
	}

	@Override
	public void saveWithName(String saveLocation) {
		File file = new File(saveLocation);
		// loadedURI is updated before saving, so the save and getManagerTitle use the new
		// location. A writable header renames the image file to match; otherwise the image file
		// name is left as it was.
		loadedURI = file.toURI();		
		Volume volume = (Volume) getBaseVolume();
		ReadableHeader header = volume.getReadableHeader();
		if (header != null) {
			if (header instanceof WritableHeader) {
				WritableHeader headerWritable = (WritableHeader) header;
				File imageFile = headerWritable.formatImageFile(file);
				volume.setImageFileName(imageFile.getName());
			}
		}
		save();		
	}

	public void addBookmark(Coordinate coord, String label) {
		((Volume) getBaseVolume()).addBookmark(coord, label);
	}

	public void setOrientationOption(ImageVolume volume, int index) {
		((Volume) volume).setSelectedCoordinateSpaceTransform(index);
	}

}
