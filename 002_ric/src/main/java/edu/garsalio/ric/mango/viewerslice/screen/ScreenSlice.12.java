package edu.garsalio.ric.mango.viewerslice.screen;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.menus.context.ContextMenuListener;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.utilities.AppLogger;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.JComponent;

@SuppressWarnings("serial")
public class ScreenSlice extends JComponent implements MouseListener, MouseMotionListener, MouseWheelListener, VideoCaptureManager, ContextMenuListener {
    private Rectangle selectionShapeBounds;
    private Point selectionShapeStartPoint, checkBoundsPoint;    
    private transient TransformableShape selectionShape;

    private int currentCursorX, currentCursorY;
    private boolean[] selectedHasBounds;
    private Ellipse2D.Double handle;
    private GeneralPath[] handlesPath;
    private GeneralPath allSelectedBoundsPath;
    private Point current;
    private Point[] northHandle, northEastHandle, eastHandle, southEastHandle, southHandle, southWestHandle, westHandle, northWestHandle;
    private Rectangle[] bounds;
    private boolean incrementShapeFlag;

    private boolean isShiftDown;
    private int currentSlice, sliceDirection;
    private Point2D.Double tempTransformedPoint;
    private transient Mango mango;
    private SliceViewer viewer;
    private int xDim, yDim;
    private transient ScreenVolume[] overlays;
    
    private boolean isLOIMode, isUpdatingLOI;
    private Point polyLineStart, polyLineLast;
	private boolean polyLineCloseArmed;
	private boolean isUpdatingPolyLine;
    private GeneralPath polyLinePath;
    private AffineTransform polyLineScreenTransform;

    private AffineTransform finalTransform;
    private AffineTransform zoomTransform;
    private final AffineTransform zoomTransform2 = new AffineTransform(); //mirrored horizontally in radiological mode
    private AffineTransform zoomTransformImage;
	private transient BufferedImage dicomOverlay;
	private transient BufferedImage dicomOverlayScaled;
	private AffineTransform scaleFinalNoRadioTransformImage;
	private AffineTransform radiologicalTransform;
	private transient BufferedImage radiologicalFiltered;
	private AffineTransform scaleFinalTransformImage;
	private transient BufferedImage screenSliceFiltered;
	private transient BufferedImage screenSliceFilteredScaled;
	private transient BufferedImage overlayMixer;
	private transient BufferedImage overlayMixerScaled;
	private transient BufferedImage histogramOverlay;
	private transient BufferedImage histogramOverlayScaled;
	private transient BufferedImage[] overlayScreenSliceFiltered;
	private transient BufferedImage[] overlayScreenSliceFilteredScaled;
	private AffineTransform scaleTransform;
	private transient ROIShape[] roi; //same as viewer roi, but transformed
    
    private void updateBoundsAndHandles(int ctr) {
		updateBoundsAndHandles(ctr, null);
	}

	private void updateBoundsAndHandles(int ctr, AffineTransform useTransformVal) {
		AffineTransform useTransform = useTransformVal;
		if(useTransform == null) {
			useTransform = finalTransform;
		}
		
        Rectangle currentBounds = roi[ctr].getBounds();
        // A zero width or height, as for a line or a point ROI, marks the ROI as having no bounds,
        // even though handles are still computed for it.
        selectedHasBounds[ctr] = currentBounds.width > 0 && currentBounds.height > 0;
        // Bounds are taken in image space and then mapped to screen space with the given
        // transform, or with finalTransform when it is null.
        bounds[ctr] = useTransform.createTransformedShape(currentBounds).getBounds();

        //compute the current location for the handles to the control points
        //it is assumed that the origin of all handles is the top-left corner of their bounds
        northHandle[ctr].setLocation(bounds[ctr].x+bounds[ctr].width/2-1,bounds[ctr].y-2);
        northEastHandle[ctr].setLocation(bounds[ctr].x+bounds[ctr].width-1,bounds[ctr].y-2);
        eastHandle[ctr].setLocation(bounds[ctr].x+bounds[ctr].width-1,bounds[ctr].y+bounds[ctr].height/2-2);
        southEastHandle[ctr].setLocation(bounds[ctr].x+bounds[ctr].width-1,bounds[ctr].y+bounds[ctr].height-2);
        southHandle[ctr].setLocation(bounds[ctr].x+bounds[ctr].width/2-1,bounds[ctr].y+bounds[ctr].height-2);
        southWestHandle[ctr].setLocation(bounds[ctr].x-1,bounds[ctr].y+bounds[ctr].height-2);
        westHandle[ctr].setLocation(bounds[ctr].x-1,bounds[ctr].y+bounds[ctr].height/2-2);
        northWestHandle[ctr].setLocation(bounds[ctr].x-1,bounds[ctr].y-2);
        
        //assemble the actual handles into a GeneralPath
        handlesPath[ctr].reset();
        // One ellipse is reused for all eight handles. append copies its current geometry into the
        // path, so moving the frame afterwards leaves the earlier handles unchanged. Each handle
        // is 4x4, offset by -1 from its handle point.
        handle.setFrame(northHandle[ctr].x-1,northHandle[ctr].y-1,4,4);
        handlesPath[ctr].append(handle,false);
        handle.setFrame(northEastHandle[ctr].x-1,northEastHandle[ctr].y-1,4,4);
        handlesPath[ctr].append(handle,false);
        handle.setFrame(eastHandle[ctr].x-1,eastHandle[ctr].y-1,4,4);
        handlesPath[ctr].append(handle,false);
        handle.setFrame(southEastHandle[ctr].x-1,southEastHandle[ctr].y-1,4,4);
        handlesPath[ctr].append(handle,false);
        handle.setFrame(southHandle[ctr].x-1,southHandle[ctr].y-1,4,4);
        handlesPath[ctr].append(handle,false);
        handle.setFrame(southWestHandle[ctr].x-1,southWestHandle[ctr].y-1,4,4);
        handlesPath[ctr].append(handle,false);
        handle.setFrame(westHandle[ctr].x-1,westHandle[ctr].y-1,4,4);
        handlesPath[ctr].append(handle,false);
        handle.setFrame(northWestHandle[ctr].x-1,northWestHandle[ctr].y-1,4,4);
        handlesPath[ctr].append(handle,false);
	}

	private void updateCurrentLocation(Point point) {
        currentCursorX = point.x; currentCursorY = point.y;
        
		try {
			// current holds image coordinates truncated toward zero, while currentCursorX and
			// currentCursorY stay in screen pixels. If the transform cannot be inverted, current
			// keeps its previous value.
			finalTransform.inverseTransform(point,tempTransformedPoint);
		    current.setLocation((int)tempTransformedPoint.getX(),(int)tempTransformedPoint.getY());
		} catch(Exception ex) {
			AppLogger.warn(ex);
		}
	}
	
	private void updatePolyLine(boolean mousePressed, Point point) {
		if(viewer == null) {
			return;
		}
		
		int polyCursorX = (int) (point.x + 0.5);
		int polyCursorY = (int) (point.y + 0.5);
		if(isUpdatingPolyLine) {
			polyLinePath.lineTo(polyCursorX,polyCursorY);
            
            // In LOI mode the closed path goes to makeLOI, and the polyline state is not reset
            // here.
            if(isLOIMode) {
				isUpdatingLOI = true;
			}
			
			// Closing is armed only after the cursor has been at least 4 px from the start.
			// Without this, the first points drawn next to the start would close the shape at
			// once.
			if(polyLineStart.distance(polyCursorX,polyCursorY) >= 4) {
				polyLineCloseArmed = true;
			}
			
			//once the cursor has moved away and returns near the start point, complete the polyline shape
			if(isLOIMode) {
				if(polyLineCloseArmed && polyLineStart.distance(polyCursorX,polyCursorY) < 4) {
					polyLinePath.closePath();
					makeLOI();
				}
			} else {
				if(polyLineCloseArmed && polyLineStart.distance(polyCursorX,polyCursorY) < 4) {
					polyLinePath.closePath();
					Shape shapeTransformed = null;
					
					try {
						// The path is kept in screen coordinates and is mapped back to image space
						// before it is stored. If the inverse fails, nothing is stored, but the
						// polyline state below is still reset.
						shapeTransformed = finalTransform.createInverse().createTransformedShape(polyLinePath);
					} catch(Exception ex) {
						AppLogger.warn(ex);
					}
					
					if(shapeTransformed != null) {
						viewer.getROIManager().setShape(currentSlice, sliceDirection, shapeTransformed, true, useSmartTools(), mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
					}
					
					polyLinePath = null; polyLineStart = null;
					
					viewer.updateROISlices();
					viewer.repaint();
					updateROIShape();
					
					isUpdatingPolyLine = false;    
					polyLineCloseArmed = false;
				}
			}
			
			polyLineLast.setLocation(polyCursorX, polyCursorY);
		} else {
			if(mousePressed) {
				polyLinePath = new GeneralPath();
				polyLinePath.moveTo(polyCursorX, polyCursorY);
				polyLineStart = new Point(polyCursorX, polyCursorY);
				isUpdatingPolyLine = true;
            
				polyLineLast.setLocation(polyCursorX, polyCursorY);
			}
        }	
	}
	
	private void updatePolyLinePath(double scaleXOld, double scaleXNew, double scaleYOld, double scaleYNew) {
        //rescale the polyline
        polyLineScreenTransform.setTransform(scaleXNew/scaleXOld,0,0,scaleYNew/scaleYOld,0,0);
        polyLinePath.transform(polyLineScreenTransform);
        polyLineScreenTransform.transform(polyLineStart,polyLineStart);
	}
	
	private void updateRadiologicalImage(BufferedImage image) {
		//apply the radiological transform
		if(radiologicalFiltered == null) {
			radiologicalFiltered = new BufferedImage(xDim,yDim,BufferedImage.TYPE_INT_ARGB);
		}
		
		AffineTransformOp scaleOp = new AffineTransformOp(radiologicalTransform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		scaleOp.filter(image,radiologicalFiltered);
	}

    private void updateROIShape(int updateSlice, AffineTransform useTransformVal) {
    	if(viewer == null) {
    		return;
    	}
    	
    	AffineTransform useTransform = useTransformVal;
		if(useTransform == null) {
			useTransform = finalTransform;
		}
		
        // Without any ROI, roi keeps its previous array.
        if(viewer.getROIManager().hasROI()) {
            roi = viewer.getROIManager().getShape(updateSlice, sliceDirection, useTransform);
        }
        
        updateSelectedBoundsAndHandles(useTransform);
        
        incrementShapeFlag = false;
    }
    
    private void updateScaledBaseImage() {
    	// The scaled buffer is sized from the image scale at first use and reused afterwards.
    	if(screenSliceFilteredScaled == null) {
    		int w = (int) (xDim*getImageScaleX());
    		int h = (int) (yDim*getImageScaleY());
			screenSliceFilteredScaled = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		}
		
		AffineTransformOp scaleOp = null;
		if(useInterpolation()) {
			scaleOp = new AffineTransformOp(scaleFinalTransformImage,AffineTransformOp.TYPE_BILINEAR);
		} else {
			scaleOp = new AffineTransformOp(scaleFinalTransformImage, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		}
		
		scaleOp.filter(screenSliceFiltered,screenSliceFilteredScaled);
	}
    
    private void updateScaledDicomOverlayImage() {
	    if(dicomOverlayScaled == null) {
    		int w = (int) (xDim*getImageScaleX());
    		int h = (int) (yDim*getImageScaleY());
    		dicomOverlayScaled = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		}

        // The DICOM overlay uses the transform without the radiological flip, so it is never
        // mirrored.
        AffineTransformOp scaleOp = new AffineTransformOp(scaleFinalNoRadioTransformImage,AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        scaleOp.filter(dicomOverlay,dicomOverlayScaled);
	}
	
	private void updateScaledHistogramImage() {
	    if(histogramOverlayScaled == null) {
    		int w = (int) (xDim*getImageScaleX());
    		int h = (int) (yDim*getImageScaleY());
    		histogramOverlayScaled = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		}

        AffineTransformOp scaleOp = new AffineTransformOp(scaleFinalTransformImage,AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        scaleOp.filter(histogramOverlay,histogramOverlayScaled);
	}
	
	private void updateScaledOverlayImage(int index) {
        if(overlayScreenSliceFilteredScaled[index] == null) {
            int w = (int) (xDim*getImageScaleX());
            int h = (int) (yDim*getImageScaleY());
            overlayScreenSliceFilteredScaled[index] = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
        }

        AffineTransformOp scaleOp = null;
        // Bilinear scaling is used only when interpolation is on and the overlay's volume allows
        // linear interpolation. Otherwise voxel values are kept unblended.
        if(useInterpolation() && overlays[index].getVolume().isAllowsLinearInterpolation()) {
            scaleOp = new AffineTransformOp(scaleFinalTransformImage,AffineTransformOp.TYPE_BILINEAR);
        } else {
            scaleOp = new AffineTransformOp(scaleFinalTransformImage,AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        }

        scaleOp.filter(overlayScreenSliceFiltered[index],overlayScreenSliceFilteredScaled[index]);
	}
	
	private void updateScaledOverlayMixerImage() {
	    if(overlayMixerScaled == null) {
    		int w = (int) (xDim*getImageScaleX());
    		int h = (int) (yDim*getImageScaleY());
    		overlayMixerScaled = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		}

        AffineTransformOp scaleOp = new AffineTransformOp(scaleFinalTransformImage,AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        scaleOp.filter(overlayMixer,overlayMixerScaled);
	}

    private void updateScreenSlice(int updateSlice, boolean updateTexture) {
        updateScreenSlice(updateSlice,null,updateTexture);
    }

    private void updateSelectedBoundsAndHandles(AffineTransform useTransformVal) {
		if(viewer == null) {
    		return;
    	}
    	
    	AffineTransform useTransform = useTransformVal;
		if(useTransform == null) {
			useTransform = finalTransform;
		}

        // The path is rebuilt from scratch and holds only ROIs that are selected on this slice
        // while ROIs are shown.
        allSelectedBoundsPath.reset();
        Vector<Integer> selectedIndices = viewer.getROIManager().getSelectedIndices(false,false);
		Iterator<Integer> it = selectedIndices.iterator();

        while(it.hasNext()) {
            int ctr = it.next();
            if(viewer.isShowingROI() && viewer.isSelected(this,currentSlice,sliceDirection,ctr)) {
                updateBoundsAndHandles(ctr, useTransform);
                allSelectedBoundsPath.append(bounds[ctr], false);
            }
        }
	}
	
	private void updateSelectionBox() {
    	checkBoundsCurrentLocation();
    	double xScale = (double)(selectionShapeBounds.width+(checkBoundsPoint.x-selectionShapeStartPoint.x))/(double)selectionShapeBounds.width;
    	double yScale = (double)(selectionShapeBounds.height+(checkBoundsPoint.y-selectionShapeStartPoint.y))/(double)selectionShapeBounds.height;
    	// Scales about the top-left corner of the selection bounds, so that corner stays fixed
    	// while dragging. With x 50, width 100 and a drag of +20, xScale is 1.2 and xTrans is 50 -
    	// 60 = -10, so 50 still maps to 50.
    	double xTrans = selectionShapeBounds.x-selectionShapeBounds.x*xScale;
        double yTrans = selectionShapeBounds.y-selectionShapeBounds.y*yScale;
    	selectionShape.setTransform(xScale,0,0,yScale,xTrans,yTrans);
    	repaint();
	}

    private void updateZoomTransform() {
		double zoomFactor = viewer.getZoomFactor();
		double xZoomTrans=0,yZoomTrans=0;
		double xPanTrans=0,yPanTrans=0;

		if(sliceDirection == 0) {
			// The zoom translation keeps the centre of the zoom voxel fixed on screen, since p
			// maps to zoomFactor*p + t. With location 100 and zoomFactor 2, t is -100.5, and 100.5
			// maps to 201 - 100.5 = 100.5.
			xZoomTrans = (viewer.getZoomLocationX()+0.5)*(zoomFactor-1)*-1;
			yZoomTrans = (viewer.getZoomLocationY()+0.5)*(zoomFactor-1)*-1;
			xPanTrans = viewer.getPanAmountX()*(zoomFactor-1);
			yPanTrans = viewer.getPanAmountY()*(zoomFactor-1);
		} else if(sliceDirection == 1) {
			xZoomTrans = (viewer.getZoomLocationX()+0.5)*(zoomFactor-1)*-1;
			yZoomTrans = (viewer.getZoomLocationZ()+0.5)*(zoomFactor-1)*-1;
			xPanTrans = viewer.getPanAmountX()*(zoomFactor-1);
			yPanTrans = viewer.getPanAmountZ()*(zoomFactor-1);
		} else if(sliceDirection == 2) {
			xZoomTrans = (viewer.getZoomLocationY()+0.5)*(zoomFactor-1)*-1;
			yZoomTrans = (viewer.getZoomLocationZ()+0.5)*(zoomFactor-1)*-1;
			xPanTrans = viewer.getPanAmountY()*(zoomFactor-1);
			yPanTrans = viewer.getPanAmountZ()*(zoomFactor-1);
		}

		double xTrans = xZoomTrans+xPanTrans;
		double yTrans = yZoomTrans+yPanTrans;

		//clamp the translation so the image always fills the viewer
		double maxTranslateX = -1*(zoomFactor-1)*xDim;
		if(xTrans > 0) {
			xTrans = 0;
		} else if(xTrans < maxTranslateX) {
			xTrans = maxTranslateX;
		}

		double maxTranslateY = -1*(zoomFactor-1)*yDim;
		if(yTrans > 0) {
			yTrans = 0;
		} else if(yTrans < maxTranslateY) {
			yTrans = maxTranslateY;
		}

		// Writes the clamped value back into the viewer's pan amount, so a pan past the edge does
		// not build up beyond what is shown.
		if(sliceDirection == 0) {
			viewer.setPanAmountX((int)Math.round((xTrans-xZoomTrans)/(zoomFactor-1)));
			viewer.setPanAmountY((int)Math.round((yTrans-yZoomTrans)/(zoomFactor-1)));
		} else if(sliceDirection == 1) {
			viewer.setPanAmountX((int)Math.round((xTrans-xZoomTrans)/(zoomFactor-1)));
			viewer.setPanAmountZ((int)Math.round((yTrans-yZoomTrans)/(zoomFactor-1)));
		} else if(sliceDirection == 2) {
			viewer.setPanAmountY((int)Math.round((xTrans-xZoomTrans)/(zoomFactor-1)));
			viewer.setPanAmountZ((int)Math.round((yTrans-yZoomTrans)/(zoomFactor-1)));
		}

        zoomTransform.setTransform(zoomFactor,0,0,zoomFactor,xTrans,yTrans);
        
		// Radiological mode mirrors the translation inside the clamped range. With zoomFactor 2
		// and xDim 256, an xTrans of -50 becomes -256 + 50 = -206.
		if(mango.isRadiologicalMode() && isRadiologicalSensitive()) {
			zoomTransform2.setTransform(zoomFactor,0,0,zoomFactor,maxTranslateX-xTrans,yTrans);
		} else {
			zoomTransform2.setTransform(zoomFactor,0,0,zoomFactor,xTrans,yTrans);
		}

		if(mango.isRadiologicalMode() && isRadiologicalSensitive()) {
			// This transform acts on the pre-scaled image, so its translation is multiplied by the
			// screen scale factors, while zoomTransform and zoomTransform2 use the unscaled
			// values.
			zoomTransformImage.setTransform(zoomFactor,0,0,zoomFactor,(maxTranslateX-xTrans)*scaleTransform.getScaleX(),yTrans*scaleTransform.getScaleY());
		} else {
			zoomTransformImage.setTransform(zoomFactor,0,0,zoomFactor,xTrans*scaleTransform.getScaleX(),yTrans*scaleTransform.getScaleY());
		}
    }
    	
    	private boolean useInterpolation() {
		// Either the global voxel display or this viewer's voxel mode turns interpolation off.
		return !Mango.isVoxelDisplay()  && !viewer.isVoxelDisplayMode();
	}

	private boolean useSmartTools() {
		// When the toggle option is on, smart tools apply only while Shift is held.
		return mango.isUsingSmartTools() && (!mango.isUsingSmartToolsToggle() || isShiftDown);
	}
}
