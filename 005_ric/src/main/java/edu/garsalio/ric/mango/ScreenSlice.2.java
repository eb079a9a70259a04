package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import javax.swing.JComponent;

public class ScreenSlice extends JComponent implements MouseListener,
		MouseMotionListener, MouseWheelListener {
	private MangoSliceViewer parentViewer;
	private Volume volume;
	private MangoExecutive mango;

	private AffineTransform screenTransform;
	private AffineTransform finalTransform; 	// combined
	private AffineTransform shapeTransform;
	private AffineTransform zoomTransform; 	// zooms and pans
	private AffineTransform polyLineScreenTransform;
	private AffineTransform radiologicalTransform;
	
	private BufferedImage screenSlice; // raster screen slice without any
										// transforms or zooms applied
	private BufferedImage screenSliceFiltered;
	private BufferedImage overlayMixer;
	private BufferedImage histogramOverlay;
	private BufferedImage pluginOverlay;
	private int xDim, yDim;
	private int longestDim; // longer x or y dimension
	private int numSlices; // number of slices
	private int currentSlice; // currently viewed slice
	private int sliceDirection;
	private int[] rgbData, overlayMixerData;
	private double xSize, ySize; // physical pixel size
	private double sliceSize;
	private double longestDimSize;

	private Rectangle boundingBox;
	
	private Point2D.Double horizontalLeft, horizontalRight; // for cross
															// sectional lines
															// in the MPR slice
															// preview
	private Point2D.Double verticalTop, verticalBottom;
	private Point2D.Double tempTransformedPoint; // used to convert points from
													// real coordinates to
													// screen coordinates (double)
	private Point2D.Double crosssectionPoint; // where the focal point center
												// lines of this slice cross
												// each other
	private Point2D.Double centroidImage;
	private Point2D.Double centroidTransformed;
	private Point current;
	
	private Rectangle bounds[]; // point bounds (handles to adjust the
								// selectionShape)
	private Point[] northHandle, northEastHandle, eastHandle,
		southEastHandle, southHandle, southWestHandle, westHandle, northWestHandle; // handle
																					// locations
	private Point adjustingRealShapeStartPoint, orientL, orientR, orientA,
			orientP, calcLabel, adjustingShapeGrabPoint,
			adjustingLOIShapeGrabPoint, polyLineLast,
			tempPOIPoint, selectionShapeStartPoint, checkBoundsPoint;
	private GeneralPath allSelectedBoundsPath; 	// shape encompassing all
												// selected shapes
	private GeneralPath handlesPath[]; // the wireframe around each point bounds
	private Ellipse2D.Double crosssectionMarker, centroidMarker,
			centroidMarkerOutter, handle;
	private Coordinate centroidCoor; // transformed centroid coordinate
	private Coordinate centroidCoorType; // centroid coordinate based on
											// coorType (real,voxel,centroid)

	private ScreenVolume[] overlays;
	private BufferedImage[] overlayScreenSlice, overlayScreenSliceFiltered;
	private int[][] overlayRGBData;
	private boolean[] hasOverlay;
	private boolean roiExists, roiCurrentExists, useHistogram, showHistogram,
			showCrosshairs, showOrientation, showLineLength, showLineAngle;
	private boolean[] selectedHasBounds;
	private int histogramAlpha;
	private int[] histogramData, histogramFirsts, histogramSeconds;

	private double[] histogramMins, histogramMaxs;
	
	/**
	 * Must run before any drawing or overlay call, since it allocates every buffer and reusable
	 * geometry object.
	 */
	public void setInitData(Volume aVolume, ScreenVolume[] allOverlays,
			int dimX, int dimY, int aLongestDim, int aNumSlices, double sizeX,
			double sizeY, double aSliceSize, double aLongestDimSize,
			int aSliceDirection) {

		this.volume = aVolume;

		this.overlays = allOverlays;

		crosssectionMarker = new Ellipse2D.Double();
		centroidMarker = new Ellipse2D.Double();
		centroidMarkerOutter = new Ellipse2D.Double();
		horizontalLeft = new Point2D.Double();
		horizontalRight = new Point2D.Double();
		verticalTop = new Point2D.Double();
		verticalBottom = new Point2D.Double();
		tempTransformedPoint = new Point2D.Double();
		current = new Point();
		centroidImage = new Point2D.Double();
		centroidTransformed = new Point2D.Double();
		centroidCoor = new Coordinate();
		centroidCoorType = new Coordinate();
		northHandle = new Point[8];
		northEastHandle = new Point[8];
		eastHandle = new Point[8];
		southEastHandle = new Point[8];
		southHandle = new Point[8];
		southWestHandle = new Point[8];
		westHandle = new Point[8];
		northWestHandle = new Point[8];
		bounds = new Rectangle[8];
		adjustingShapeGrabPoint = new Point();
		handle = new Ellipse2D.Double();
		handlesPath = new GeneralPath[8];
		allSelectedBoundsPath = new GeneralPath();
		adjustingRealShapeStartPoint = new Point();
		selectionShapeStartPoint = new Point();
		checkBoundsPoint = new Point();
		adjustingLOIShapeGrabPoint = new Point();
		crosssectionPoint = new Point2D.Double();
		selectedHasBounds = new boolean[8];
		// Every slot is filled here so later code can reuse these objects without null checks or
		// allocation.
		for (int ctr = 0; ctr < 8; ctr++) {
			northHandle[ctr] = new Point();
			northEastHandle[ctr] = new Point();
			eastHandle[ctr] = new Point();
			southEastHandle[ctr] = new Point();
			southHandle[ctr] = new Point();
			southWestHandle[ctr] = new Point();
			westHandle[ctr] = new Point();
			northWestHandle[ctr] = new Point();
			bounds[ctr] = new Rectangle();
			handlesPath[ctr] = new GeneralPath();
		}
		polyLineLast = new Point();
		tempPOIPoint = new Point();

		xDim = dimX;
		yDim = dimY;
		longestDim = aLongestDim;
		numSlices = aNumSlices;
		xSize = sizeX;
		ySize = sizeY;
		sliceSize = aSliceSize;
		longestDimSize = aLongestDimSize;

		// Integer division: 5 slices start at 2 and 4 slices start at 2.
		currentSlice = (aNumSlices / 2); // start in the middle
		sliceDirection = aSliceDirection;

		// default to true
		showCrosshairs = true;

		screenSlice = new BufferedImage(dimX, dimY,
				BufferedImage.TYPE_INT_ARGB);
		screenSliceFiltered = new BufferedImage(dimX, dimY,
				BufferedImage.TYPE_INT_ARGB);

		this.screenTransform = new AffineTransform();
		
		// Mirrors horizontally with x' = xDim - x. With xDim 256, column 0 maps to 256 and column
		// 256 maps to 0.
		radiologicalTransform =  new AffineTransform(-1F, 0F, 0F, 1F, xDim, 0F);

		this.finalTransform = new AffineTransform();
		this.shapeTransform = new AffineTransform();
		this.zoomTransform = new AffineTransform();
		this.polyLineScreenTransform = new AffineTransform();

		// A square of longestDim on each side, so either slice orientation fits.
		this.boundingBox = new Rectangle(longestDim, longestDim);

		// rgbData is the raster's backing array, so writes to it change screenSlice directly
		// without a copy.
		rgbData = ((DataBufferInt) screenSlice.getRaster().getDataBuffer()).getData();

		// overlay images are created on demand in updateOverlays()
		overlayScreenSlice = new BufferedImage[8];
		overlayScreenSliceFiltered = new BufferedImage[8];
		
		hasOverlay = new boolean[8];

		overlayRGBData = new int[8][];

		overlayMixer = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		// Same aliasing as rgbData: overlayMixerData writes go straight into overlayMixer.
		overlayMixerData = ((DataBufferInt) overlayMixer.getRaster().getDataBuffer()).getData();

		histogramOverlay = null; // created from setHistogramState()

		orientL = new Point();
		orientR = new Point();
		orientA = new Point();
		orientP = new Point();

		calcLabel = new Point();
	}

	public BufferedImage makePluginOverlay() {
		// Each call replaces the previous plugin overlay with a new blank buffer.
		pluginOverlay = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		return pluginOverlay;
	}

	public void clearPluginOverlay() {
		pluginOverlay = null;
	}

	private void initializeHistogram() {
		histogramOverlay = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		histogramData = ((DataBufferInt) histogramOverlay.getRaster().getDataBuffer()).getData();
		// Needs parentViewer to be set, since the bin data comes from its Histogram.
		updateHistogram();
	}
	
	public void updateHistogram() {
		Histogram hist = parentViewer.getHistogram();
		histogramMins = hist.getBinMins();
		histogramMaxs = hist.getBinMaxs();
		histogramFirsts = hist.getSelectedFirsts();
		histogramSeconds = hist.getSelectedSeconds();
	}

	public void resetHistogram() {
		this.histogramOverlay = null; // unset this ensures histogram recreated
	}

	public void setHistogramState(boolean bool) {
		this.useHistogram = bool;
		
		// The overlay is built lazily on first enable, and resetHistogram forces a rebuild on the
		// next enable.
		if (useHistogram && histogramOverlay == null) {
			initializeHistogram();
		}
	}

	public void setShowHistogram(boolean bool) {
		this.showHistogram = bool;
	}

	public void clearHistogram() {
		// histogramData exists only after initializeHistogram, so call this only once the
		// histogram has been enabled.
		for (int ctr = 0; ctr < histogramData.length; ctr++) {
			histogramData[ctr] = 0;
		}
	}

	public void setHistogramAlpha(int val) {
		// range of 0 to 255, but we need to shift it
		histogramAlpha = val << 24;
	}
	
	/**
	* Update the overlay buffers for compositing into the viewer.
	* Buffers are created for newly added overlays, and indexes
	* without an overlay are marked as unused.
	*/
	public void updateOverlays() {
		// Assumes overlays has at least eight entries; setInitData must have run so the buffer
		// arrays exist.
		for (int ctr = 0; ctr < 8; ctr++) {
			if (overlays[ctr] != null) {

				// Buffers are allocated once per index and kept, so a later overlay in the same
				// slot reuses them, and a slot that empties keeps its memory with hasOverlay
				// false.
				if (overlayScreenSlice[ctr] == null) {
					// new layers have been added
					overlayScreenSlice[ctr] = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
					overlayScreenSliceFiltered[ctr] = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
					overlayRGBData[ctr] = ((DataBufferInt) overlayScreenSlice[ctr].getRaster().getDataBuffer()).getData();
				}
				hasOverlay[ctr] = true;
			} else {
				hasOverlay[ctr] = false;
			}
		}
	}

	public void setROIState(boolean has, boolean hasCurrent) {
		roiExists = has;
		roiCurrentExists = hasCurrent;
	}

	public void setShowLinesGuide(boolean bool) {
	}
	
	public void setShowLineLength(boolean bool) {
		this.showLineLength = bool;
	}

	public void setShowLineAngle(boolean bool) {
		this.showLineAngle = bool;
	}

	public void setShowOrientation(boolean bool) {
		this.showOrientation = bool;
	}

	public AffineTransform getFinalTransform() {
		return finalTransform;
	}

	public BufferedImage getScreenSlice() {
		return screenSlice;
	}
	
	/**
	 * Sized from the component, so a component with zero width or height makes BufferedImage throw
	 * IllegalArgumentException.
	 */
	public BufferedImage getImage() {
		return getImage(new BufferedImage(getSize().width, getSize().height,
				BufferedImage.TYPE_INT_ARGB), currentSlice,true,false,null);
	}

	public BufferedImage getImage(boolean excludeExtras) {
		return getImage(new BufferedImage(getSize().width, getSize().height,
				BufferedImage.TYPE_INT_ARGB), currentSlice,true,excludeExtras,null);
	}
	
	public BufferedImage getImage(BufferedImage bi, int aSlice) {
		return getImage(bi, aSlice, true, false,null);
	}

	public BufferedImage getImage(BufferedImage bi, int aSlice, boolean excludeExtras) {
		return getImage(bi, aSlice, true, excludeExtras,null);
	}
	
	public BufferedImage getImage(BufferedImage bi, int aSlice, boolean fillBackground,boolean excludeExtras, AffineTransform useTransform) {
		boolean rgbOverlayDrawn = false;
		Graphics2D g2d = (Graphics2D) bi.getGraphics();

		// The final transform is used for drawing whatever transform is passed in.
		useTransform = finalTransform;
		
		if (fillBackground) {
			// The fill covers the component's size, not the size of bi.
			g2d.setClip(0, 0, this.getSize().width, this.getSize().height);
			g2d.setColor(Color.BLACK);
			g2d.fill(g2d.getClipBounds());
		}

		// An out-of-range slice leaves only the optional black fill, and bi is returned otherwise
		// untouched.
		if ((aSlice < numSlices) && (aSlice >= 0)) {
			// fill screenslice with current base vol slice
			updateScreenSlice(aSlice, false);

			updateROIShape(aSlice, useTransform);

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			// Nearest neighbour keeps voxel edges sharp, while the other branch smooths with
			// bilinear interpolation.
			if (mango.isNearestNeighbor()) {
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
						RenderingHints.VALUE_RENDER_SPEED);
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				g2d.setRenderingHint(RenderingHints.KEY_DITHERING,
						RenderingHints.VALUE_DITHER_DISABLE);
				g2d.setRenderingHint(
						RenderingHints.KEY_ALPHA_INTERPOLATION,
						RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
				g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
						RenderingHints.VALUE_COLOR_RENDER_SPEED);
			} else {
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
						RenderingHints.VALUE_RENDER_QUALITY);
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2d.setRenderingHint(RenderingHints.KEY_DITHERING,
						RenderingHints.VALUE_DITHER_ENABLE);
				g2d.setRenderingHint(
						RenderingHints.KEY_ALPHA_INTERPOLATION,
						RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
						RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			}

			// updateScreenSlice must run first, because the lookup table reads screenSlice and
			// writes into screenSliceFiltered, which is what gets drawn.
			parentViewer.getBaseScreenVol().getLookupTableManager().getOp().filter(screenSlice, screenSliceFiltered);
			g2d.drawImage(screenSliceFiltered, useTransform, null);

			if (parentViewer.hasOverlays()) {
				for (int ctr = 0; ctr < 8; ctr++) {
					if (hasOverlay[ctr]) {
						if (!overlays[ctr].isHidden()) {

							if (!overlays[ctr].isLogical()) {

								// lookup procedures
								overlays[ctr].lutManager.lutOp.filter(overlayScreenSlice[ctr],overlayScreenSliceFiltered[ctr]);					
								
								g2d.drawImage(overlayScreenSliceFiltered[ctr], useTransform, null);

							} else { // if overlay is a mask/logical
								// All logical overlays share one overlayMixer image, so it is
								// drawn at most once per call, at the position of the first
								// visible logical overlay.
								if (!rgbOverlayDrawn) {
									g2d.drawImage(overlayMixer,useTransform,null);
									rgbOverlayDrawn = true;
								}
							}
						}
					}
				}
			}
			
			//Histogram
			if (useHistogram) {
				// Drawn after the overlays so the histogram selection sits on top of them.
				g2d.drawImage(histogramOverlay, useTransform, null);
			}
			
			if (!excludeExtras) {
				// Extras are painted last so they appear above every image layer.
				this.doPaint(g2d, aSlice, useTransform, true); 
			}
		}

		return bi;
	}

	/**
	 * Paints the given slice using the final transform, not as a capture.
	 * 
	 * @param g2d  			Graphics2D representing the current Graphics context
	 * @param aSlice 		Slice to appear on screen (may not be current slice)
	 */
	public void doPaint(Graphics2D g2d, int aSlice) {
		// Passes false to mark this as a screen paint rather than an image capture.
		doPaint(g2d, aSlice, finalTransform, false);
	}
}
