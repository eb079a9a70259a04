package edu.garsalio.ric.mango.viewerslice.screen;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureListener;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.menus.context.ContextMenuListener;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.lines.manager.LOISpecialManager;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.roi.points.manager.POISpecialManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

@SuppressWarnings("serial")
public class ScreenSlice extends JComponent implements ContextMenuListener, MouseListener, MouseMotionListener, MouseWheelListener, VideoCaptureManager {
	public static final Cursor CUSTOM_CURSOR= Toolkit.getDefaultToolkit().createCustomCursor(new ImageIcon(Mango.class.getResource("images/cursor_orange.gif")).getImage(), new Point(15,15), "Custom Cursor");
	public static final Cursor CUSTOM_CURSOR_EMPTY= Toolkit.getDefaultToolkit().createCustomCursor(new ImageIcon(Mango.class.getResource("images/cursor_empty.gif")).getImage(), new Point(15,15), "Custom Cursor Empty");

	private transient Volume volume;
	private transient ScreenVolume[] overlays;
	private transient LOIManager managerLOI;
	private transient LOISpecialManager managerSpecialLOI;
	private transient POIManager managerPOI;
	private transient POISpecialManager managerSpecialPOI;
	private transient Mango mango;
	private SliceViewer viewer;
	private transient BufferedImage screenSlice, screenSliceFiltered, overlayMixer, screenSliceFilteredRetina, textureImage;
	private transient BufferedImage [] overlayScreenSlice, overlayScreenSliceFiltered, overlayScreenSliceFilteredScaled;
	private transient Coordinate centroidCoor, centroidCoorType;
	private transient VideoCaptureListener videoCaptureListener;
	
	private transient LOIShape rulerShape;	
	private Point orientL, orientR, orientA, orientP;
	private Point calcLabel;
	private Point current, adjustingShapeGrabPoint, adjustingRealShapeStartPoint, selectionShapeStartPoint, checkBoundsPoint, adjustingLOIShapeGrabPoint, polyLineLast, tempPOIPoint;
	private Point2D.Double horizontalLeft, horizontalRight, verticalTop, verticalBottom, tempTransformedPoint, centroidImage, centroidTransformed, crosssectionPoint;
	private Ellipse2D.Double crosssectionMarker, centroidMarker, centroidMarkerOutter, handle;
	private GeneralPath allSelectedBoundsPath;
	private Rectangle boundingBox;
	
	private int[] rgbData, overlayMixerData, shrinkWrapper, textureData;
	private int[][] overlayRGBData;
	private boolean[] hasOverlay;
	private AffineTransform screenTransform, screenTransformNoScale, radiologicalTransform, finalTransform, finalNoRadioTransform, finalTransformNoScale, finalTransformRetina;
	private AffineTransform scaleTransform, scaleFinalTransform, scaleFileNoRadioTransform, scaleFinalTransformRetina, scaleFinalNoRadioTransformRetina;
	private AffineTransform shapeTransform, zoomTransform, zoomTransformImage, polyLineScreenTransform;
	private boolean showCrosshairs, showOrientation, showLineLength, showLineAngle, showHistogram, showCrosssectionMarker;
	private boolean containsMouse, isMainImage, roiExists, roiCurrentExists, isDragging, isPressed, isGrabMode;
    private boolean previewOutOfBoundsMaxX, previewOutOfBoundsMaxY, previewOutOfBoundsMinX, previewOutOfBoundsMinY;
    private boolean isAdjustingRealShape, isUpdatingPolyLine, useHistogram, usePreview;
	private int textureXdim, currentCursorType, draggingCursorType, numSlices, sliceDirection, currentSlice, 
	longestDim, yDim, xDim, currentCursorX, currentCursorY, crosssectionDirection, previewStartX, previewEndX, previewStartY, previewEndY, videoCaptureFps;
    private double xSize, ySize, sliceSize, longestDimSize, previewSliceSize;
    
    private transient BufferedImage histogramOverlay; 
    private transient Vector<BufferedImage> videoFrames; 

    public void setHistogramState(boolean on) {
    	useHistogram = on;
    	// Lazily creates the histogram on first use; turning it off does not release it, unlike
    	// setShowPreview.
    	if (useHistogram && histogramOverlay == null) initializeHistogram();
    }
	
	/**
	 * Allocates all buffers and transforms; it must be called before setTransform, setTextureImage
	 * or updateCursor, and calling it again replaces every buffer.
	 */
	public void setInitData(Volume volume, ScreenVolume[] overlays, int xDim, int yDim, int longestDim, int numSlices,  double xSize, double ySize, double sliceSize, double longestDimSize, int sliceDirection){
		this.volume=volume;
		this.overlays=overlays;
		crosssectionMarker=new Ellipse2D.Double();
		centroidMarker=new Ellipse2D.Double();
		centroidMarkerOutter=new Ellipse2D.Double();
		horizontalLeft=new Point2D.Double();
		horizontalRight=new Point2D.Double();
		verticalTop=new Point2D.Double();
		verticalBottom=new Point2D.Double();
		tempTransformedPoint=new Point2D.Double();
		current=new Point();
		centroidImage=new Point2D.Double();
		centroidTransformed=new Point2D.Double();
		centroidCoor=new Coordinate();
		centroidCoorType=new Coordinate();
		adjustingShapeGrabPoint=new Point();
		handle=new Ellipse2D.Double();
		allSelectedBoundsPath=new GeneralPath();
		adjustingRealShapeStartPoint=new Point();
		selectionShapeStartPoint=new Point();
		checkBoundsPoint=new Point();
		adjustingLOIShapeGrabPoint=new Point();
		crosssectionPoint=new Point2D.Double();
    	updateROIMaxColors(8);
		polyLineLast=new Point();
		tempPOIPoint=new Point();
		
		this.xDim=xDim;
		this.yDim=yDim;
		this.longestDim=longestDim;
		this.numSlices=numSlices;
		this.xSize=xSize;
		this.ySize=ySize;
		this.sliceSize=sliceSize;
		this.longestDimSize=longestDimSize;
		// Integer division picks the middle slice: 5 slices gives 2, and 4 slices also gives 2.
		currentSlice=numSlices / 2;
		this.sliceDirection=sliceDirection;
		showCrosshairs=true;
		screenSlice=new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		screenSliceFiltered=new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		// Twice the width and height of the slice, for high-density displays.
		screenSliceFilteredRetina=new BufferedImage(xDim * 2, yDim * 2, BufferedImage.TYPE_INT_ARGB);
		screenTransform=new AffineTransform();
		screenTransformNoScale=new AffineTransform();
		// Mirrors x about the image width, x -> xDim - x; with xDim 256, column 10 maps to 246 and
		// column 0 maps to 256.
		radiologicalTransform=new AffineTransform(-1, 0, 0, 1, xDim, 0);
		finalTransform=new AffineTransform();
		finalNoRadioTransform=new AffineTransform();
		finalTransformNoScale=new AffineTransform();
		finalTransformRetina=new AffineTransform();
		scaleTransform=new AffineTransform();
		scaleFinalTransform=new AffineTransform();
		scaleFileNoRadioTransform=new AffineTransform();
		scaleFinalTransformRetina=new AffineTransform();
		scaleFinalNoRadioTransformRetina=new AffineTransform();
		shapeTransform=new AffineTransform();
    	zoomTransform=new AffineTransform();
    	zoomTransformImage=new AffineTransform();
    	polyLineScreenTransform=new AffineTransform();
		boundingBox=new Rectangle(longestDim, longestDim);
		// This is the image's own pixel array, so writing into rgbData changes screenSlice
		// directly without a setRGB call.
		rgbData=((DataBufferInt)screenSlice.getRaster().getDataBuffer()).getData();
		// Overlay storage has exactly 8 slots; overlay indexes must stay in 0..7.
		overlayScreenSlice=new BufferedImage[8];
		overlayScreenSliceFiltered=new BufferedImage[8];
		overlayScreenSliceFilteredScaled=new BufferedImage[8];
		hasOverlay=new boolean[8];
		overlayRGBData=new int[8][];
		overlayMixer=new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		// Same sharing as rgbData: overlayMixerData writes land in overlayMixer.
		overlayMixerData=((DataBufferInt)overlayMixer.getRaster().getDataBuffer()).getData();
		orientL=new Point();
		orientR=new Point();
		orientA=new Point();
		orientP=new Point();
		calcLabel=new Point();
	}
	
	public void setLOIManager(LOIManager managerLOI, LOIManager aManagerA, LOIManager aManagerB){
		this.managerLOI=managerLOI;
	}
		
	public void setLOISpecialManager(LOISpecialManager aManager){
		this.managerSpecialLOI=aManager;
	}

	public void setMainImageState(boolean mainImage, boolean lowerLeft, boolean lowerRight){
		isMainImage=mainImage;
	}
	
	public void setPOIManager(POIManager managerPOI, POISpecialManager special){
		this.managerPOI=managerPOI;
		managerSpecialPOI=special;
	}
	
	public void setPreviewPosition(int xStart, int xEnd, int yStart, int yEnd, double sliceSize){
        previewStartX = xStart;
        previewEndX = xEnd;
        previewStartY = yStart;
        previewEndY = yEnd;
        
        // An end equal to the dimension is not flagged; only a start below 0 or an end past xDim
        // or yDim counts.
        previewOutOfBoundsMaxX = xEnd > xDim;
        previewOutOfBoundsMaxY = yEnd > yDim;
        previewOutOfBoundsMinX = xStart < 0;
        previewOutOfBoundsMinY = yStart < 0;
        
        previewSliceSize = sliceSize;
	}
	
	public void setROIState(boolean exists, boolean currentExists){
		roiExists=exists;
		roiCurrentExists=currentExists;
	}
	
	public void setRulerShape(LOIShape rulerShape){
		this.rulerShape=rulerShape;
	}

	/**
	 * Only this setter repaints; the other show flags take effect on the next paint triggered
	 * elsewhere.
	 */
	public void setShowCrosshairs(boolean crosshairs){
		showCrosshairs=crosshairs;
	    repaint();
	}
	
	public void setShowCrosssectionMarker(boolean crosssection){
		showCrosssectionMarker=crosssection;
	}
	
	public void setShowHistogram(boolean histogram){
		showHistogram=histogram;
	}
	
	public void setShowLineAngle(boolean angle){
		showLineAngle=angle;
	}
	
	public void setShowLineLength(boolean length){
		showLineLength=length;
	}
		
	public void setShowLinesGuide(boolean linesGuide){
		//intentionally does nothing;
	}
	
	public void setShowOrientation(boolean orientation){
		showOrientation=orientation;
	}
	
	public void setShowPreview(boolean preview){
		usePreview=preview;

		// Turning preview on creates the histogram if absent, and turning it off releases it.
		if (preview && histogramOverlay == null) initializeHistogram();
		else if (!preview && histogramOverlay != null) clearHistogram();
	}
	
	public void setTextureImage(BufferedImage textureImage){
		// Reallocated on every call and sized from xDim and yDim, so setInitData must have run
		// first.
		shrinkWrapper=new int[xDim * yDim];
		this.textureImage=textureImage;
		textureXdim=textureImage.getWidth();
		// The texture must be backed by an int buffer or this cast fails; a null texture fails on
		// getWidth above.
		textureData=((DataBufferInt)this.textureImage.getRaster().getDataBuffer()).getData();
		updateScreenSlice();
	}
	
	public void setTransform(double m11, double m12, double m21, double m22, double dx, double dy){
		if(polyLineLast!=null){
			// The old transform's inverse must be taken before setTransform below overwrites it;
			// if it is not invertible the error is only logged and tempTransformedPoint keeps its
			// previous value.
			try {
				//rewind to orig screen coordinates then apply new screen transform to keep at same location;
				AffineTransform temp=screenTransform.createInverse();
				temp.transform(polyLineLast, tempTransformedPoint);
			} catch (Exception e) {
				AppLogger.warn(e);
			}
		}
		// Must run before screenTransform is replaced, since it reads the old scale from it and
		// takes the new scale as arguments.
		if(isUpdatingPolyLine) updatePolyLinePath(screenTransform.getScaleX(), m11, screenTransform.getScaleY(), m22);
		screenTransform.setTransform(m11, m12, m21, m22, dx, dy);
		// Keeps only the translation, dropping scale and shear.
		screenTransformNoScale.setTransform(1, 0, 0, 1, dx, dy);
		// Keeps only the diagonal scale; shear terms m12 and m21 and the translation are ignored.
		scaleTransform.setToScale(m11, m22);
		updateLabelPositions();
		updateTransforms();
		if(polyLineLast!=null){
			// Maps the point saved in image space back through the new transform, so the last
			// polyline vertex stays on the same image location after a zoom or pan.
			screenTransform.transform(tempTransformedPoint, polyLineLast);
		}
		clearScaledImages();
        needsImageUpdate();
		updateScreenSlice();
		repaint();
	}
	
	@Override
	public synchronized void startVideoCapture(int fps, VideoCaptureListener videoCaptureListener){
		this.videoCaptureListener=videoCaptureListener;
		videoCaptureFps=fps;
		videoFrames=new Vector<BufferedImage>();
		setCapturingVideo(true);
		repaint();
		startVideoCaptureTimer();
	}
	
	public void updateCrosssectionMarker(Point2D point, boolean scale, int direction){
		crosssectionDirection=direction;
		
		// Divides by voxel size, so a point at x 12 with xSize 2 is placed at 6; a zero size gives
		// an infinite coordinate.
		if(scale)crosssectionPoint.setLocation(point.getX()/xSize,point.getY()/ySize);
		else crosssectionPoint.setLocation(point.getX(),point.getY());
	}
	
	public void updateCursor(){
		// Without a viewer no mode can be queried, so the cursor is left as it is.
		if(viewer==null) return;
		
		//if not main image, never change the cursor, just make sure it is a custom one;
		if(!isMainImage) {
			// currentCursorType caches the shown cursor so setCursor is only called when it would
			// change.
			if(currentCursorType!=2){
				setCursor(CUSTOM_CURSOR);
				currentCursorType=2;
			}
		}else{
			int proximalHandleType=findProximalHandle();
			boolean isNearHandle=proximalHandleType!=0;

    		//check measurements too, so they can be selected and moved;
    		boolean isNearROIMeasureTool=findProximalMeasurementLOIHandle()!=null;
			
			//checks if cursor is within currently selected POIs, LOIs and ROIs;
			boolean isOverVectorROIOrSelectedROIBoundingBox=allSelectedBoundsPath.contains(currentCursorX, currentCursorY) || findProximalLOIHandle(true, false)!=null || findProximalPOI(true)!=null || findProximalSpecialPOI()!=null;
			
			//if mouse not in component, set to default cursor;
			if(!containsMouse || !mango.isCurrentActiveViewer(viewer)){
				if(currentCursorType!=1){
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					currentCursorType=1;
				}
			//in magic mode;
			}else if(viewer.isROIMagicWandMode()){
				if(currentCursorType!=1024){
					setCursor(CUSTOM_CURSOR_MAGIC_WAND);
					currentCursorType=1024;
				}
			//in ROI tool mode;
			}else if(viewer.isROIToolMode()){
				if(currentCursorType!=0){
					setCursor(CUSTOM_CURSOR_EMPTY);
					currentCursorType=0;
				}
			//drawing ROI polyline;
			}else if(isUpdatingPolyLine && (viewer.isROIPolyLineMode() || viewer.isLOIMode())){
				if(currentCursorType!=0){
					setCursor(CUSTOM_CURSOR_EMPTY);
					currentCursorType=0;
				}
			//drawing real ROI;
			}else if(isAdjustingRealShape && viewer.isROIRealShapeMode()){
				if(currentCursorType!=0){
					setCursor(CUSTOM_CURSOR_EMPTY);
					currentCursorType=0;
				}
			//dragging with button pressed;
			}else if(isDragging){
				// The cursor is set on every call while dragging, and a dragging code not listed
				// here leaves the cursor unchanged but is still recorded as current.
				if(draggingCursorType==2) setCursor(CUSTOM_CURSOR);
				else if(draggingCursorType==20) setCursor(CUSTOM_CURSOR_HAND_CLOSED);
				else if(draggingCursorType==96) setCursor(CUSTOM_CURSOR_RESIZE_VERTICAL);
				else if(draggingCursorType==160) setCursor(CUSTOM_CURSOR_RESIZE_HORIZONTAL);
				else if(draggingCursorType==544) setCursor(CUSTOM_CURSOR_RESIZE_NWSE);
				else if(draggingCursorType==288) setCursor(CUSTOM_CURSOR_RESIZE_NESW);
				currentCursorType=draggingCursorType;
			//near vector ROI handle, need to select;
			}else if(!viewer.isROIMode() && isNearHandle){
				//only change if not already showing a resize cursor;
				if((currentCursorType & 0x20) == 0){
					// Corner handle types are two edge bits combined (3 = 1|2, 6 = 2|4, 12 = 4|8,
					// 9 = 8|1), so each corner gets a diagonal cursor and each single edge a
					// straight one.
					if(proximalHandleType==1) {
						setCursor(CUSTOM_CURSOR_RESIZE_VERTICAL);
						currentCursorType=96;	
					}else if(proximalHandleType==3) {
						setCursor(CUSTOM_CURSOR_RESIZE_NESW);
						currentCursorType=288;	
					}else if(proximalHandleType==2) {
						setCursor(CUSTOM_CURSOR_RESIZE_HORIZONTAL);
						currentCursorType=160;	
					}else if(proximalHandleType==6) {
						setCursor(CUSTOM_CURSOR_RESIZE_NWSE);
						currentCursorType=544;	
					}else if(proximalHandleType==4) {
						setCursor(CUSTOM_CURSOR_RESIZE_VERTICAL);
						currentCursorType=96;
					}else if(proximalHandleType==12) {
						setCursor(CUSTOM_CURSOR_RESIZE_NESW);
						currentCursorType=288;
					}else if(proximalHandleType==8) {
						setCursor(CUSTOM_CURSOR_RESIZE_HORIZONTAL);
						currentCursorType=160;
					}else if(proximalHandleType==9){
						setCursor(CUSTOM_CURSOR_RESIZE_NWSE);
						currentCursorType=544;
					}
				}
			//over vector ROI, but not yet selected, or near ROI measure tool
			}else if(!viewer.isROIMode() && (isOverVectorROIOrSelectedROIBoundingBox || isNearROIMeasureTool)){
				//not in grab mode AND
				// (not near ROI measure tool OR user is not pressing the mouse)
				if(isGrabMode==false && (!isNearROIMeasureTool || !isPressed)){
					if(currentCursorType!=12){
						setCursor(CUSTOM_CURSOR_HAND_OPEN);
						currentCursorType=12;
					}
				}else {
					if(currentCursorType!=20){
						setCursor(CUSTOM_CURSOR_HAND_CLOSED);
						currentCursorType=20;
					}
				}
			//everything else;
			}else{
				if(currentCursorType!=2){
					setCursor(CUSTOM_CURSOR);
					currentCursorType=2;
				}
			}
		}
	}
}
