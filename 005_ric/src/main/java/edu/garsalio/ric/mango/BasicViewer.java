package edu.garsalio.ric.mango;
import edu.garsalio.ric.volume.VolumeOperations;
import edu.garsalio.ric.volume.operations.range.Range;
import Jama.Matrix;
import edu.garsalio.ric.volume.ImageStats;
import edu.garsalio.ric.filter.FilterBuffer;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIOrthogonal;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.LOISpecialManager;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POISpecialManager;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import java.awt.Point;
import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.swing.JFrame;
import javax.swing.JPanel;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import javax.swing.SwingUtilities;
import edu.garsalio.ric.roi.ROI;
import java.awt.geom.Point2D;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.JOptionPaneUser;
import edu.garsalio.ric.utilities.MultiLineDialogPanel;
import edu.garsalio.ric.volume.ImageOperationTreeNode;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterRank;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.volume.Transform;
import java.util.Vector;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.formats.nifti.NIFTI;
import edu.garsalio.ric.volume.Orientation;
import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;
import edu.garsalio.ric.roi.ROIShape;
import edu.garsalio.ric.roi.ShapesManager;
import edu.garsalio.ric.roi.ShapesSpecialManager;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageVolume;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.awt.Color;
import java.awt.geom.Line2D;

/**
 * Abstract base panel for the slice viewers. It maps clicks on the main slice to volume
 * coordinates and forwards ROI, LOI and POI edits to their managers. The ROI buffer and the 3D
 * label buffer are created lazily and handed to the ROI manager.
 *
 * The medical image viewer's main panel where the image is displayed. Image
 * painting, ROI handling and anything needing direct access to the volume is
 * done here.
 *
 * Base Swing panel for a viewer showing one main volume and its overlays in axial, coronal and
 * sagittal slices. It also holds the point, line and region managers that the undo, redo and
 * statistics actions below work on.
 *
 * Abstract Swing panel that runs POI, line and ROI statistics on the displayed volume and turns
 * finished calculations into lines in the results manager. Calculation callbacks can arrive on any
 * thread, so each one either writes directly on the event dispatch thread or hands the work to it.
 *
 * An abstract panel that takes ROI, LOI, POI, stats and volume events. It keeps one slice per
 * orientation, the main and lower display slices, and one LOI manager per orientation.
 *
 * Abstract panel that shows one volume in axial, coronal and sagittal slice views and holds its
 * ROI, line, point and overlay managers. Slice direction codes are 0 for axial, 1 for coronal and
 * 2 for sagittal throughout.
 */
@SuppressWarnings("serial")
public abstract class BasicViewer extends JPanel implements MangoSliceViewer,
        ROIManagerUser, ImageStatsUser, POIUser, LOIShapeUser,
        VolumeListener, CoordinateConverter {

    /** Used to "round" the values when displaying them to the user. */
    /**
     * Shared by all viewers, since the field is static.
     */
    //Centralized formatter
    /**
     * Shared by all viewers.
     */
    /*
     * Constants
     */
    public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter();
    public static final DisplayNumberFormatter formatterLong = new DisplayNumberFormatter(1);

    public static final int GAP = 2;
    public final static double ZOOM_FACTOR_MIN = 1.0;
    public final static double ZOOM_FACTOR_MAX = 10.0;
    private static final long serialVersionUID = 1L;

    /** Need access to some stuff globally. */
    //Child components
    // variables
    /** The tool box panel that contains the toolbar, slider, statusbar, etc. */
    //Members
    /*
     * Tool box shared by viewer subclasses
     */
    private MangoToolBox toolBox;

    /** The main body of the program. */
    /** The class that runs Mango. */
    /*
     * Parent executive
     */
    private MangoExecutive mango;

    /** The volume. */
    //Instance objects
    //Data objects
    //Volume-related
    /*
     * Loaded volume
     */
    protected Volume volume;
    /** The friendly wrapper around the volume. */
    /**
     * Object that stores information about the volume being displayed.
     */
    protected ScreenVolume screenVol;
    private URI loadedFile;

    /** Generic image/slice. */
    /** Object that stores information on the current main image. */
    //main panes
    /*
     * Screen slices
     */
    protected ScreenSlice mainImage;
    protected ScreenSlice lowerImageLeft;
    protected ScreenSlice lowerImageRight;
    /** The axial image/slice. */
    /** Object that stores information on the current axial slice. */
    //orientation-specific panels
    protected ScreenSlice axialImage;
    /** The coronal image/slice. */
    /** Object that stores information on the current coronal slice. */
    protected ScreenSlice coronalImage;
    /** The sagittal image/slice. */
    /** Object that stores information on the current sagittal slice. */
    protected ScreenSlice sagittalImage;

    /** The ROIs. */
    /** Objects that stores information on the ROI (slices and volumes). */
    //ROI-related
    /*
     * Region of interest (ROI), points of interest Manager (POIM)
     */
    // 2D/3D ROI manager
    protected ROIManager roiManager;

    /** The LOIs for the axial view. */
    /** Objects that store information on the LOI for each direction. */
    /**
     * One line manager per orientation. Throughout this class, direction 0 pairs with axial and Z,
     * direction 1 with coronal and Y, and direction 2 with sagittal and X.
     */
    // 2D linear ROI manager
    protected LOIManager loiManagerAxial;
    /** The LOIs for the coronal view. */
    protected LOIManager loiManagerCoronal;
    /** The LOIs for the sagittal view. */
    protected LOIManager loiManagerSagittal;
    
    /** The POIs. */
    /** Object that stores information on the POI. */
    //POI manager
    protected POIManager poiManager;

    protected LOISpecialManager loiManagerAxialP;
    protected LOISpecialManager loiManagerCoronalP;
    protected LOISpecialManager loiManagerSagittalP;
    protected POISpecialManager poiManagerSpecial;

    /*
     * Progress bar
     */
    protected ProgressBar pbIndeterminate;

    /** The buffer of the ROI data. */
    //Non-primitive fields
    /*
     * Slice buffers
     */
    protected ByteBuffer roiBuffer; // current 2D buffer
    /** The buffer of the 3D ROI data for VOIs. */
    /**
     * roiBuffer3D is created lazily by doShrinkWrap3D when it is null.
     */
    protected ByteBuffer roiBuffer3D; // current 3D buffer

    /** Object that stores information on the overlays. */
    //overlays
    //overlay feature
    /*
     * Manager dialog counterparts
     */
    protected OverlayManager overlayManager; // Overlays dialog

    //Windows
    /*
     * Related pop-up frames
     */
    protected Histogram histogram; // Histogram frame
    protected Crosssection crosssection; // Crosssection frame
    /**
     * Must be non-null before POI selection or change events arrive.
     */
    protected Timeseries timeseries; // Timeseries dialog
    /** The ROI counting dialog. */
    protected ROICounts roiCounts; // ROICounts dialog
    protected ClusterAnalysis clusterAnalysis; // ClusterAnalysis dialog
    protected LogicalManager logicalManager; // LogicalManager dialog
    protected ImageInfoDialog imageInfo; // ImageInfoDialog dialog

    protected LOIOrthogonal rulerShape;
    protected LOIOrthogonal angleShape;

    protected FilterBuffer filterBuffer;
    /** The manual image transformation dialog if it's currently visible. */
    protected AddEditTransformPanel transformManualPanel;

    /**
     * Read buffer for the old-format mask. bufSize must stay equal to its length, since progress
     * steps are counted from it.
     */
    /**
     * Generic, temporary buffer for functions outside of the Volume class.
     */
    protected byte[] buffer = new byte[2048];
    /**
     * This must equal buffer.length; update both together if the buffer is replaced.
     */
    protected int bufSize = 2048;

    /*
     * Display sizing, zoom and pan state
     */
    private double longestDimSize;
    //Zooming
    private double zoomFactor;
    private double zoomFactorPrevious;
    private int orientationCertainty;
    
    private int longestDim;
    private int zoomLocX;
    private int zoomLocY;
    private int zoomLocZ;
    private int panLocX;
    private int panLocY;
    private int panLocZ;
    //panning
    private int panAmountX;
    private int panAmountY;
    private int panAmountZ;

    // by default, they are all false
    /**
     * Set to true if editing is disabled (that is, drawing shapes,
     * transforming, flipping, etc).
     */
    private boolean isEditingDisabled = false;
    //Flags
    private boolean stopPainting;

    /** Set to true if syncing is enabled. */
    private boolean isSynced = false; // is synced with others
    private boolean containsMouse; // mouse is inside the viewer
    //other booleans
    /**
     * Once set by clear() or clearForReload(), updateViewer does nothing.
     */
    private boolean isCleared;
    /** Whether we are hiding the ROIs or not. */
    private boolean hideROI;
    /** Whether we should be showing the outlines of the ROIs or not. */
    private boolean showROIEdge; // default to show ROI edge yes
    /** Whether we should show the mask of thr ROIs or not. */
    private boolean showROIMask;
    /** Whether we should show the values from ROI algorithms. */
    private boolean showROIStats;
    private boolean navigationDisabled;
    private boolean showOrientation;
    
    private boolean showLineLength;
    private boolean showLineAngle;
    private boolean showCurrentOverlay;
    private boolean showAllOverlay;
    private boolean imageLoaded;
    
    private boolean showLowerCrosshairs;
    private boolean showMainCrosshairs;

    private boolean viewerInitialized;
    private boolean volumeWillBeReloaded;
    private boolean isClosing;    
    /** Whether we should navigate by slices or not. */
    private boolean scrollwheelSlices;
    /** Whether the loaded image's location may be shown, as the loader was told. */
    private boolean isPublic;
	
	public void setZoomFactorPrevious(double val){ zoomFactorPrevious = val; }
	/**
	 * Returns a formatted string for the current zoom factor.
	 */
	public String getZoomString(){ return formatter.format(zoomFactor*100); }
	/**
	 * A factor of 1 means no zoom.
	 */
	public boolean isZooming(){ return zoomFactor > 1; }
	/**
	 * Sets the zoom focus location.
	 */
	public void setZoomLocation(int xLoc, int yLoc, int sliceDirection){
		// The zoom focus is fixed only while unzoomed (factor 1), so dragging during a zoom cannot
		// move it. The in-plane point is mapped to x, y, z, and the current slice number of that
		// view fills the missing axis.
		if(zoomFactor == 1){ //only set zoom location if there's currently no zoom
			//slice directions: 0 axial, 1 coronal, 2 sagittal
			if(sliceDirection == 0){ zoomLocX = xLoc; zoomLocY = yLoc; zoomLocZ = getAxialSliceNumber(); }
			else if(sliceDirection == 1){ zoomLocX = xLoc; zoomLocY = getCoronalSliceNumber(); zoomLocZ = yLoc; }
			else if(sliceDirection == 2){ zoomLocX = getSagittalSliceNumber(); zoomLocY = xLoc; zoomLocZ = yLoc; }
			// All three views share the zoom location, so each one recomputes its transforms.
			axialImage.updateTransforms();
			coronalImage.updateTransforms();
			sagittalImage.updateTransforms();
		}
	}
	public int getZoomLocationX(){ return zoomLocX; }
	public int getZoomLocationY(){ return zoomLocY; }
	public int getZoomLocationZ(){ return zoomLocZ; }
	
	/**
	 * If there's currently a zoom, sets the pan starting location. This is the point in
	 * the image from which to calculate the pan amount.
	 */
	public void setStartPanLocation(int xLoc, int yLoc, int sliceDirection){
		if(zoomFactor > 1){
			if(sliceDirection == 0){ panLocX = xLoc; panLocY = yLoc; panLocZ = getAxialSliceNumber(); }
			else if(sliceDirection == 1){ panLocX = xLoc; panLocY = getCoronalSliceNumber(); panLocZ = yLoc; }
			else if(sliceDirection == 2){ panLocX = getSagittalSliceNumber(); panLocY = xLoc; panLocZ = yLoc; }
		}
	}
	/**
	 * If there's currently a zoom, sets the current pan location. Calculates how much
	 * the user is trying to pan in each direction. Updates the viewer when done.
	 */
	public void setCurrentPanLocation(int xLoc, int yLoc, int sliceDirection){
		if(zoomFactor > 1){
			// The axis perpendicular to the slice is reset to 0. The two in-plane axes accumulate
			// the offset from the pan start location, mapped back to x, y, z the same way as the
			// zoom location.
			if(sliceDirection == 0){ panAmountX += xLoc - panLocX; panAmountY += yLoc - panLocY; panAmountZ = 0; }
			else if(sliceDirection == 1){ panAmountX += xLoc - panLocX; panAmountY = 0; panAmountZ += yLoc - panLocZ; }
			else if(sliceDirection == 2){ panAmountX = 0; panAmountY += xLoc - panLocY; panAmountZ += yLoc - panLocZ; }
			axialImage.updateTransforms();
			coronalImage.updateTransforms();
			sagittalImage.updateTransforms();
			updateViewer();
		}
	}
	public int getPanAmountX(){ return panAmountX; }
	public int getPanAmountY(){ return panAmountY; }
	public int getPanAmountZ(){ return panAmountZ; }
	public void setPanAmountX(int val){ panAmountX = val; }
	public void setPanAmountY(int val){ panAmountY = val; }
	public void setPanAmountZ(int val){ panAmountZ = val; }
	
	public void reorderSurfaceOverlays(){}
	// Updates the surface images to use the specified colMin and colMax as their min/max
	// intensity colors, respectively.
	public void updateSurfaceColor( Color colMin, Color colMax ){}
	
	//sums the shape counts of the given color over all slices in all three directions
	public int getShapeCount(int aColor){
		int count = 0;
		for(int ctr = 0; ctr < volume.getZDim(); ctr++){ count += loiManagerAxial.getCount(ctr, aColor); }
		for(int ctr = 0; ctr < volume.getYDim(); ctr++){ count += loiManagerCoronal.getCount(ctr, aColor); }
		for(int ctr = 0; ctr < volume.getXDim(); ctr++){ count += loiManagerSagittal.getCount(ctr, aColor); }
		return count;
	}
	//finds the next shape in the start direction, falling back to the first shape of the other directions
	public LOIShape getNextShape(int startSlice, int startDirection, LOIShape shape, int color){
		LOIShape nextShape = null;
		if(startDirection == 0){
			if(shape != null){ nextShape = loiManagerAxial.getNextShape(startSlice, shape); }
			else{ nextShape = loiManagerAxial.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerCoronal.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerSagittal.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerAxial.getFirstShape(color); }
		}
		else if(startDirection == 1){
			if(shape != null){ nextShape = loiManagerCoronal.getNextShape(startSlice, shape); }
			else{ nextShape = loiManagerCoronal.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerSagittal.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerAxial.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerCoronal.getFirstShape(color); }
		}
		else if(startDirection == 2){
			if(shape != null){ nextShape = loiManagerSagittal.getNextShape(startSlice, shape); }
			else{ nextShape = loiManagerSagittal.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerAxial.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerCoronal.getFirstShape(color); }
			if(nextShape == null){ nextShape = loiManagerSagittal.getFirstShape(color); }
		}
		return nextShape;
	}
	 /* Gets all the LOIShapes that are currently selected in all three directions,
	  * starting with the main viewer's direction at its current slice. Returns null
	  * if no shape is selected.
	  */
	 public LOIShape[] getAllSelectedLOIs(){
		 // Order of the result: the main direction from the current slice to the last slice, then
		 // wrapping from 0 up to the current slice, then the other two directions in cyclic order.
		 // For example, main direction 2 is followed by 0, then 1.
		 Vector<LOIShape> allLOIs = new Vector<LOIShape>();
		 LOIManager[] allManagers = new LOIManager[3];
		 allManagers[0] = loiManagerAxial;
		 allManagers[1] = loiManagerCoronal;
		 allManagers[2] = loiManagerSagittal;
		 int mainSliceDirection = getMainSliceDirection();
		 int mainSlice = getMainSliceNumber();
		 LOIManager firstManager = allManagers[mainSliceDirection];
		 //starting at the current slice and going up to the max, grab the LOIShapes
		 //in the main direction
		 for(int ctr = mainSlice; ctr < firstManager.getSlices(); ctr++){
			 LOIShape shapes[] = firstManager.getAllSelectedInSlice(ctr);
			 if(shapes != null){ for(int ctrS = 0; ctrS < shapes.length; ctrS++){ allLOIs.add(shapes[ctrS]); } }
		 }
		 //next, has us go from 0 to the current slice
		 for(int ctr = 0; ctr < mainSlice; ctr++){
			 LOIShape shapes[] = firstManager.getAllSelectedInSlice(ctr);
			 if(shapes != null){ for(int ctrS = 0; ctrS < shapes.length; ctrS++){ allLOIs.add(shapes[ctrS]); } }
		 }
		 //next, moves to the second direction and goes from 0 to the max for that direction
		 mainSliceDirection++;
		 // Wraps direction 2 back to 0.
		 mainSliceDirection %= 3;
		 LOIManager secondManager = allManagers[mainSliceDirection];
		 for(int ctr = 0; ctr < secondManager.getSlices(); ctr++){
			 LOIShape shapes [] = secondManager.getAllSelectedInSlice(ctr);
			 if(shapes != null){ for(int ctrS = 0; ctrS < shapes.length; ctrS++){ allLOIs.add(shapes[ctrS]); } }
		 }
		 //finally, moves to the third direction and goes from 0 to the max for that direction
		 mainSliceDirection++;
		 mainSliceDirection %= 3;
		 LOIManager thirdManager = allManagers[mainSliceDirection];
		 for(int ctr = 0; ctr < thirdManager.getSlices(); ctr++){
			 LOIShape shapes [] = thirdManager.getAllSelectedInSlice(ctr);
			 if(shapes != null){ for(int ctrS = 0; ctrS < shapes.length; ctrS++){ allLOIs.add(shapes[ctrS]); } }
		 }
		 LOIShape[] allLOIsArray = null;
		 // Returns null rather than an empty array when nothing is selected.
		 if(allLOIs.size() > 0){ allLOIsArray = allLOIs.toArray(new LOIShape[allLOIs.size()]); }
		 return allLOIsArray;
	}
	  
	//Method handles requests of bringing the LogicalManager to the front
	public void showLogicalManager(){
		LogicalManager logicalManager = getLogicalManager();
		// The manager is created lazily on first request.
		if(logicalManager == null){ logicalManager = makeLogicalManager(); }
		logicalManager.setVisible(true);
		logicalManager.toFront();
	}
	
	private void initializeRuler(){
		Vector<Point> axialPoints = rulerShape.getAxialPoints();
		Point point = new Point();
		// The ruler spans each view's diagonal from 25% to 75% of its dimensions, truncated. A 256
		// x 256 view gives (64,64) to (192,192).
		point.x = (int)(getXDim(0) * 0.25); point.y = (int)(getYDim(0) * 0.25);
		axialPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(0) * 0.75); point.y = (int)(getYDim(0) * 0.75);
		axialPoints.add(point);
		Vector<Point> coronalPoints = rulerShape.getCoronalPoints();
		point = new Point();
		point.x = (int)(getXDim(1) * 0.25); point.y = (int)(getYDim(1) * 0.25);
		coronalPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(1) * 0.75); point.y = (int)(getYDim(1) * 0.75);
		coronalPoints.add(point);
		Vector<Point> sagittalPoints = rulerShape.getSagittalPoints();
		point = new Point();
		point.x = (int)(getXDim(2) * 0.25); point.y = (int)(getYDim(2) * 0.25);
		sagittalPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(2) * 0.75); point.y = (int)(getYDim(2) * 0.75);
		sagittalPoints.add(point);
	}
	
	private void initializeAngle(){
		Vector<Point> axialPoints = angleShape.getAxialPoints();
		Point point = new Point();
		// The three points are (25%,25%), (75%,50%) and (25%,75%) of each view. For 256 x 256
		// these are (64,64), (192,128) and (64,192).
		point.x = (int)(getXDim(0) * 0.25); point.y = (int)(getYDim(0) * 0.25);
		axialPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(0) * 0.75); point.y = (int)(getYDim(0) * 0.5);
		axialPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(0) * 0.25); point.y = (int)(getYDim(0) * 0.75);
		axialPoints.add(point);
		Vector<Point> coronalPoints = angleShape.getCoronalPoints();
		point = new Point();
		point.x = (int)(getXDim(1) * 0.25); point.y = (int)(getYDim(1) * 0.25);
		coronalPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(1) * 0.75); point.y = (int)(getYDim(1) * 0.5);
		coronalPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(1) * 0.25); point.y = (int)(getYDim(1) * 0.75);
		coronalPoints.add(point);
		Vector<Point> sagittalPoints = angleShape.getSagittalPoints();
		point = new Point();
		point.x = (int)(getXDim(2) * 0.25); point.y = (int)(getYDim(2) * 0.25);
		sagittalPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(2) * 0.75); point.y = (int)(getYDim(2) * 0.5);
		sagittalPoints.add(point);
		point = new Point();
		point.x = (int)(getXDim(2) * 0.25); point.y = (int)(getYDim(2) * 0.75);
		sagittalPoints.add(point);
	}
	  
	/**
	 * Creates rulerShape if necessary and displays the ruler in the viewers.
	 */
	public void setShowRuler(boolean show){
		if(show){
			if(rulerShape == null){
				Line2D.Double startLine = new Line2D.Double(0, 0, 1, 1);
				rulerShape = new LOIOrthogonal(startLine.getPathIterator(null), 0, 5, this);
				initializeRuler();
				//add to viewers
				axialImage.setRulerShape(rulerShape);
				coronalImage.setRulerShape(rulerShape);
				sagittalImage.setRulerShape(rulerShape);
			}
			// Re-applied every time the ruler is shown, so it follows the current main view even
			// though the shape is created only once.
			rulerShape.setSliceDirection(getMainSliceDirection());
		}
		// Hiding keeps the shape and its points, so showing it again restores the last position.
		showLineLength = show;
		axialImage.setShowLineLength(showLineLength);
		coronalImage.setShowLineLength(showLineLength);
		sagittalImage.setShowLineLength(showLineLength);
		//update image
		repaint();
	}
	
	/**
	 * Creates angleShape if necessary and displays the angle in the viewers.
	 */
	public void setShowAngle(boolean show){
		if(show){
			if(angleShape == null){
				Line2D.Double startLine = new Line2D.Double(0, 0, 1, 1);
				angleShape = new LOIOrthogonal(startLine.getPathIterator(null), 0, 4, this);
				// A line has only two endpoints; the angle needs a third point.
				angleShape.getPoints().add(new Point(2, 2));
				initializeAngle();
				//add to viewers
				axialImage.setAngleShape(angleShape);
				coronalImage.setAngleShape(angleShape);
				sagittalImage.setAngleShape(angleShape);
			}
			angleShape.setSliceDirection(getMainSliceDirection());
		}
		showLineAngle = show;
		axialImage.setShowLineAngle(showLineAngle);
		coronalImage.setShowLineAngle(showLineAngle);
		sagittalImage.setShowLineAngle(showLineAngle);
		//update image
		repaint();
	}
	
	//maps the slice axis of the orientation string to a slice direction
	public int getNativeSliceDirection(){ 
		// Needs an orientation string of at least three characters. The third character gives the
		// slice axis: X maps to sagittal (2), Y to coronal (1), and anything else to axial (0).
		char sliceDir = volume.getOrientationString().charAt(2); 
		if(sliceDir == 'X'){ return 2; }
		else if(sliceDir == 'Y'){ return 1; }
		else{ return 0; }
	}
	public void saveFile(String str){}
	
	public void addTransform() {}
	public void updateSurfaceColors() {}
	public void updateSurfaceMenu() {}
	
	public boolean isRadiologicalMode(){ return mango.isRadiologicalMode(); }
	public boolean isShowingRuler(){ return showLineLength; }
	public boolean isShowingAngle(){ return showLineAngle; }
	public ByteBuffer getROIFileBuffer3D(){ return roiBuffer3D; }
	public String getMangoVersion(){ return mango.getVersion(); }
	
	/**
	 * The in-plane coordinates and slice are reordered into x, y, z for each view. Any direction
	 * other than 0 or 1 is treated as sagittal. Without a cluster analysis, every voxel passes.
	 */
	public boolean passesClusterRejection(int overlayIndex, int xLoc, int yLoc, int slice, int sliceDirection) {
		if(clusterAnalysis != null){
			if(sliceDirection == 0){ return clusterAnalysis.isVoxelValid(xLoc, yLoc, slice, overlayIndex); }
			else if(sliceDirection == 1){ return clusterAnalysis.isVoxelValid(xLoc, slice, yLoc, overlayIndex); }
			else{ return clusterAnalysis.isVoxelValid(slice, xLoc, yLoc, overlayIndex); }
		}
		else{ return true; }
	}

	/**
	 * Null entries and single-timepoint overlays are skipped.
	 */
	public boolean hasOverlayTimeseries(){
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		if(overlays != null){
			for(int ctr = 0; ctr < overlays.length; ctr++){
				if(overlays[ctr] != null && overlays[ctr].getVolume().getNumTimepoints() > 1){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Stays true when there is no timeseries overlay at all. Only overlays with more than one
	 * timepoint are checked.
	 */
	public boolean allForcedWorldTimeMode(){
		boolean allForced = true;
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		if(overlays != null){
			for(int ctr = 0; ctr < overlays.length; ctr++){
				if(overlays[ctr] != null && overlays[ctr].getVolume().getNumTimepoints() > 1){
					allForced &= overlays[ctr].getVolume().isForceDisplayWorld();
				}
			}
		}
		return allForced;
	}
	
	public void setSelectedCoordinateSpaceTransform(int val){ 
		getScreenVolume().getVolume().setSelectedCoordinateSpaceTransform(val); 
		// Runs after the transform selection, so the origin image is refreshed once the new
		// transform is set.
		getScreenVolume().originImage.setValues(volume.getOrigin());
	}
	/**
	 * Screen volume index 1 uses the transform and 0 does not.
	 */
	public void useTransform(boolean use){ getScreenVolume().setIndex(use ? 1 : 0); updateTransformMode(); }
	
	protected void resetOverlayTimeseries(){
		// Calls the int overload, so this sets timepoint index 0.
		setOverlaysTimepoint(0);
	}
	
	protected void reconcileOverlayTimeseries(){
		reconcileOverlayTimeseries(findTopOverlayTimeseries());
	}
	
	/**
	 * Callers must pass a non-null reference whenever an overlay timeseries exists. In world mode
	 * with every timeseries overlay forced to world display, the overlays are set from the product
	 * of the reference's timeframe and current timepoint; otherwise they get the same timepoint
	 * index.
	 */
	protected void reconcileOverlayTimeseries(ScreenVolume refTimeseries){
		if(hasOverlayTimeseries()){
			if(isWorldMode() && allForcedWorldTimeMode()){
				setOverlaysTimepoint(refTimeseries.getVolume().getTimeframe() * refTimeseries.getVolume().getCurrentTimepoint());
			}
			else{
				setOverlaysTimepoint(refTimeseries.getVolume().getCurrentTimepoint());
			}
		}
	}
	
	protected void setOverlaysTimepoint(int index){
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		if(overlays != null){
			for(int ctr = 0; ctr < overlays.length; ctr++){
				if(overlays[ctr] != null && overlays[ctr].getVolume().getNumTimepoints() > 1){
					overlays[ctr].getVolume().setCurrentTimepoint(index);
				}
			}
		}
	}
	
	protected void setOverlaysTimepoint(double time){
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		if(overlays != null){
			for(int ctr = 0; ctr < overlays.length; ctr++){
				if(overlays[ctr] != null && overlays[ctr].getVolume().getNumTimepoints() > 1){
					overlays[ctr].getVolume().setCurrentTimepoint(time);
				}
			}
		}
	}
	
	/**
	 * Prefers the displayed volume when it is a non-base timeseries. Otherwise it uses the first
	 * overlay timeseries, which may be null.
	 */
	protected ScreenVolume findTopOverlayTimeseries(){
		if(getCurrentScreenVol() == getScreenVolume()){
			return findFirstOverlayTimeseries();
		}
		else{
			if(getCurrentScreenVol().getVolume().getNumTimepoints() > 1){
				return getCurrentScreenVol();
			}
			else{
				return findFirstOverlayTimeseries();
			}
		}
	}
	
	protected ScreenVolume findFirstOverlayTimeseries(){
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		if(overlays != null){
			for(int ctr = 0; ctr < overlays.length; ctr++){
				if(overlays[ctr] != null && overlays[ctr].getVolume().getNumTimepoints() > 1){
					return overlays[ctr];
				}
			}
		}
		return null;
	}
	
	private ScreenVolume findScreenVolume(Volume vol){
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		if(overlays != null){
			for(int ctr = 0; ctr < overlays.length; ctr++){
				// Matches by identity. The base volume is not among the overlays, so it yields
				// null.
				if(overlays[ctr] != null && overlays[ctr].getVolume() == vol){
					return overlays[ctr];
				}
			}
		}
		return null;
	}

	public void setCurrentTimepoint(int val){ setCurrentTimepoint(val, null); }
	public void setCurrentTimepoint(int val, ImageVolume iv){ 
		// This local shadows the volume field.
		Volume volume = null;
		if(iv == null){ volume = getCurrentScreenVol().getVolume(); }
		else{ volume = (Volume)iv; }
		// A timepoint outside 0 to numTimepoints-1 is ignored without effect.
		if(val >= 0 && val < volume.getNumTimepoints()){
			volume.setCurrentTimepoint(val);
			// Overlays follow the changed volume only when it is not the base volume.
			if(getBaseVolume() != volume){ 
				reconcileOverlayTimeseries(findScreenVolume(volume));
			}
			updateScreenSlices();
			toolBox.setMouseLabelInfoIncrement(3, 0);
		}
	}

	/**
	 * The message always starts with "Process killed! ". With the no-argument constructor the
	 * inherited message is null, so the text ends in "null".
	 */
	class KillException extends Exception {
		private static final long serialVersionUID = 1L;

		public KillException() {
			super();
		}

		public KillException(KillException ex) {
			super(ex);
		}

		/**
		 * With no cause or message this yields "Process killed! null".
		 */
		public String getMessage() {
			String msg = super.getMessage();
			return "Process killed! " + msg;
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
					file = getLoadedFile(uri);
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
			ImageStats.getImageStats(vol).findMaxMinFast(overlay, false);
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
		volume.loadTransform(new Matrix(mat), 0, null);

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

		ImageStats.getImageStats(sv.getVolume()).doFindMaxMinFast(null);
		sv.getVolume().updateMaxMin(sv, new Range(ImageStats.getImageStats(sv.getVolume()).getImageMin(), ImageStats.getImageStats(sv.getVolume()).getImageMax()));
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

	/**
	 * Reads the ROI volume and its vector extension on a worker thread. The mask itself is handed
	 * to the ROI manager on the event thread once reading ends. Callers are expected to have
	 * checked that the file's dimensions match this viewer.
	 */
	public void loadMangoROI(final URI externalROIFile) {
		setROIFile(externalROIFile);
		if (roiBuffer == null)
			makeROIFileBuffer();

		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					startIndeterminateProgressBar();
					navigationDisabled = true;

					final Volume roiVol = new Volume();
					roiVol.readFiles(externalROIFile);

					byte vectorData[] = roiVol.getExtension();
					// The extension holds four sections: points, then axial, coronal and sagittal
					// lines. Each section is a 4-byte size followed by that many bytes, and the
					// first size sits at offset 8.
					if (vectorData != null && vectorData.length > 0) {
						ByteBuffer vecBuffer = ByteBuffer.wrap(vectorData);
						// Section sizes are read in the same byte order as the image data.
						vecBuffer
							.order(roiVol.getImageType().isLittleEndian() ? ByteOrder.LITTLE_ENDIAN
								: ByteOrder.BIG_ENDIAN);

						// Point of interest data
						int poiStart = 8;
						int poiSize = readSectionSize(vecBuffer, poiStart);

						// Line of interest data
						int loiAxialStart = poiStart + poiSize + 4;
						int loiAxialSize = readSectionSize(vecBuffer, loiAxialStart);

						int loiCoronalStart = loiAxialStart + loiAxialSize + 4;
						int loiCoronalSize = readSectionSize(vecBuffer, loiCoronalStart);

						int loiSagittalStart = loiCoronalStart + loiCoronalSize + 4;
						int loiSagittalSize = readSectionSize(vecBuffer, loiSagittalStart);

						// readSectionSize can return zero or a negative size. Such sections are
						// skipped here, so the manager keeps its current data.
						if (poiSize > 0) {
							byte poiData[] = new byte[poiSize];
							System.arraycopy(vectorData, poiStart + 4, poiData, 0, poiData.length);
							// The dirty flag is set from whether the manager already held points,
							// so loading into an empty manager does not mark it unsaved.
							boolean hasPoints = poiManager.hasPoints();
							poiManager.putData(poiData);
							poiManager.setDirtyState(hasPoints);
						}

						if (loiAxialSize > 0) {
							byte loiAxialData[] = new byte[loiAxialSize];
							System.arraycopy(vectorData, loiAxialStart + 4, loiAxialData, 0,
								loiAxialData.length);
							boolean hasShapes = loiManagerAxial.hasShapes();
							loiManagerAxial.putData(loiAxialData);
							loiManagerAxial.setDirtyState(hasShapes);
						}

						if (loiCoronalSize > 0) {
							byte loiCoronalData[] = new byte[loiCoronalSize];
							System.arraycopy(vectorData, loiCoronalStart + 4, loiCoronalData, 0,
								loiCoronalData.length);
							boolean hasShapes = loiManagerCoronal.hasShapes();
							loiManagerCoronal.putData(loiCoronalData);
							loiManagerCoronal.setDirtyState(hasShapes);
						}

						if (loiSagittalSize > 0) {
							byte loiSagittalData[] = new byte[loiSagittalSize];
							System.arraycopy(vectorData, loiSagittalStart + 4, loiSagittalData, 0,
								loiSagittalData.length);
							boolean hasShapes = loiManagerSagittal.hasShapes();
							loiManagerSagittal.putData(loiSagittalData);
							loiManagerSagittal.setDirtyState(hasShapes);
						}
					}

					navigationDisabled = false;
					endIndeterminateProgressBar();

					// Progress and navigation are released before this runs. The mask load itself
					// runs on the Swing event thread.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							roiManager.loadROI(roiVol);
						}
					});
				} catch (Exception ex) {
					// Messages that mention memory or storage are reported as out-of-memory, not
					// as a load error.
					if (ex.getMessage() == null)
						showErrorDialog("Problem loading ROI file!", "ROI Load Failed");
					else if (ex.getMessage().toLowerCase().indexOf("memory") != -1
						|| ex.getMessage().toLowerCase().indexOf("storage") != -1)
						mango.showOutOfMemoryMessage();
					else showErrorDialog("Problem loading ROI file!\n" + ex.getMessage(),
						"ROI Load Failed");

					navigationDisabled = false;
					endIndeterminateProgressBar();

					ex.printStackTrace();
				} catch (OutOfMemoryError memErr) {
					System.err.println("loadMangoROI(): Out of memory!");
					mango.showOutOfMemoryMessage();

					navigationDisabled = false;
					endIndeterminateProgressBar();
				}
			}
		});
		workThread.start();
	}

	public void loadROI(URI externalROIFile) {
		try {
			setViewerHideROI(false);

			String roiFilename = Utilities.getName(externalROIFile);

			if (roiFilename.endsWith(".roi.gz")) // old format
				readROIFileOld(externalROIFile);
			else {
				Header roiHeader = new Header(externalROIFile);
				ImageType imageType = roiHeader.getImageType();
				ImageDimensions imageDims = roiHeader.getImageDimensions();
				new Orientation(roiHeader.getOrientationString(), imageDims,
					roiHeader.getVoxelDimensions(), roiHeader.getOrigin());

				int xDim = imageDims.getX();
				int yDim = imageDims.getY();
				int zDim = imageDims.getZ();
				// The Mango loader reads the mask voxel for voxel, so it is used only when all
				// three dimensions match this viewer. Otherwise the file goes through import.
				boolean sameDims = xDim == getXDim() && yDim == getYDim() && zDim == getZDim();

				boolean isMangoROIByFile = roiHeader
					.hasExtension(NIFTI.getHeaderExtensionMagicNumberOld()[0])
					|| roiHeader.hasExtension(NIFTI.getHeaderExtensionMagicNumber1()[0]);

				if (!isMangoROIByFile) {
					String description = roiHeader.getImageDescription().getDescription();
					if (description != null) isMangoROIByFile = description.startsWith("Mango ROI");
				}

				// A file counts as a Mango ROI only if it has the extension or the description
				// prefix and also uses 1 byte per voxel.
				isMangoROIByFile &= (imageType.getNumBytesPerVoxel() == 1);
				final boolean isMangoROI = isMangoROIByFile & sameDims;
				if (isMangoROI)
					loadMangoROI(externalROIFile);
				else importROI(externalROIFile, false, isMangoROIByFile);
			}
		} catch (Exception ex) {
			System.err.println("BasicViewer.loadROI(): " + ex.getMessage());
			showErrorDialog("Problem loading ROI file!", "ROI Load Failed");
		}
	}

	/**
	 * Uses the same Mango ROI detection as loadROI, but without the dimension check.
	 */
	public void importROI(URI externalROIFile, boolean forceWorld) {
		try {
			Header roiHeader = new Header(externalROIFile);
			ImageType imageType = roiHeader.getImageType();
			ImageDimensions imageDims = roiHeader.getImageDimensions();
			new Orientation(roiHeader.getOrientationString(), imageDims,
				roiHeader.getVoxelDimensions(), roiHeader.getOrigin());

			boolean isMangoROIByFile = roiHeader
				.hasExtension(NIFTI.getHeaderExtensionMagicNumberOld()[0])
				|| roiHeader.hasExtension(NIFTI.getHeaderExtensionMagicNumber1()[0]);

			if (!isMangoROIByFile) {
				String description = roiHeader.getImageDescription().getDescription();
				if (description != null) isMangoROIByFile = description.startsWith("Mango ROI");
			}

			isMangoROIByFile &= (imageType.getNumBytesPerVoxel() == 1);

			final boolean isMangoROI = isMangoROIByFile;

			importROI(externalROIFile, forceWorld, isMangoROI);
		} catch (Exception ex) {
			System.err.println("BasicViewer.importROI(): " + ex.getMessage());
		}
	}

	public void importROI(final URI uri, final boolean forceWorld, final boolean isMangoROI) {
		if (roiBuffer == null)
			makeROIFileBuffer();

		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					startIndeterminateProgressBar();
					navigationDisabled = true;

					final Volume importVolume = new Volume();
					importVolume.readFiles(uri);

					navigationDisabled = false;
					endIndeterminateProgressBar();

					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							roiManager.importROI(importVolume, forceWorld);
						}
					});
				} catch (Exception ex) {
					if (ex.getMessage() == null)
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					else if (ex.getMessage().toLowerCase().indexOf("memory") != -1
						|| ex.getMessage().toLowerCase().indexOf("storage") != -1)
						mango.showOutOfMemoryMessage();
					else showErrorDialog("Problem loading image file!", "Image Load Failed");

					navigationDisabled = false;
					endIndeterminateProgressBar();
				} catch (OutOfMemoryError memErr) {
					System.err.println("importROIAsImage(): Out of memory!");
					mango.showOutOfMemoryMessage();

					navigationDisabled = false;
					endIndeterminateProgressBar();
				}
			}
		});
		workThread.start();
	}

	/**
	 * Old layout, read big-endian: a 4-byte POI size and its data, then 12 bytes with the axial,
	 * coronal and sagittal LOI sizes, then the data for each, then the raw mask bytes to end of
	 * file.
	 */
	public void readROIFileOld(URI externalROIFile) {
		clearROI();
		loiManagerAxial.reset();
		loiManagerCoronal.reset();
		loiManagerSagittal.reset();
		poiManager.reset();
		setROIFile(externalROIFile);
		BufferedInputStream inputRef = null;
		try {
			inputRef = Utilities.getInputStream(externalROIFile, true);
			final BufferedInputStream input = inputRef;
			Thread workThread = new Thread(new Runnable() {
				@Override
				public void run() {
					ProgressBar pb = null;
					try {
						byte poiSizeBytes[] = readBytes(input, 4);
						int bytesRead;

						ByteBuffer poiSizeBuffer = ByteBuffer.wrap(poiSizeBytes);
						int poiSize = poiSizeBuffer.getInt();

						// Read and restore the points of interest (POI) data
						if (poiSize > 0) {
							byte poiBytes[] = readBytes(input, poiSize);

							poiManager.putData(poiBytes);

							// A viewer that is closing stops the load between sections. That path
							// skips roiLoaded but still runs the finally block.
							if (isClosing()) throw new KillException();
						}

						byte loiSizeBytes[] = readBytes(input, 12);

						ByteBuffer loiSizeBuffer = ByteBuffer.wrap(loiSizeBytes);
						int axialLOISize = loiSizeBuffer.getInt();
						int coronalLOISize = loiSizeBuffer.getInt();
						int sagittalLOISize = loiSizeBuffer.getInt();

						// Read and restore the line of interest (LOI) data
						if (axialLOISize > 0) {
							byte axialBytes[] = readBytes(input, axialLOISize);

							loiManagerAxial.putData(axialBytes);

							if (isClosing()) throw new KillException();
						}

						if (coronalLOISize > 0) {
							byte coronalBytes[] = readBytes(input, coronalLOISize);

							loiManagerCoronal.putData(coronalBytes);

							if (isClosing()) throw new KillException();
						}

						if (sagittalLOISize > 0) {
							byte sagittalBytes[] = readBytes(input, sagittalLOISize);

							loiManagerSagittal.putData(sagittalBytes);

							if (isClosing()) throw new KillException();
						}

						// Continue reading ROI data past POI and LOI data
						bytesRead = input.read(buffer);
						if (bytesRead != -1) { // ROI file has data
							makeROIFileBuffer();

							pb = new ProgressBar((ProgressBarListener) getToolBox(), "Reading ROI File");
							long bytesReadTotal = 0L;
							// Expected mask length is one byte per voxel over dimensions each
							// increased by one. For a 10x10x10 volume that is 11*11*11 = 1331
							// bytes.
							int fileDims = (volume.getXDim() + 1) * (volume.getYDim() + 1)
								* (volume.getZDim() + 1);
							byte roiMask = 0;

							int sizeBytes = fileDims;
							// Progress steps count whole 2048-byte reads, so the bar is forced to
							// its maximum after the loop.
							int numIterations = sizeBytes / bufSize;

							pb.init(0, 0, numIterations);
							int iterationsCtr = 0;
							while (bytesRead != -1) {
								if (isClosing()) throw new KillException();
								for (int ctr = 0; ctr < bytesRead; ctr++)
									roiMask |= buffer[ctr];

								roiBuffer.put(buffer, 0, bytesRead);

								bytesReadTotal += bytesRead;

								pb.setValue(iterationsCtr++);

								bytesRead = input.read(buffer);
							}
							pb.setValue(pb.getMax());

							if (bytesReadTotal != fileDims)
								throw new Exception("ROI file size does not match image size!");

							if (roiBuffer != null) {
								for (int ctr = 0; ctr < 8; ctr++)
									if (((roiMask >> ctr) & 1) == 1)
										roiManager.initROI(ctr);
								int ctr;
								// Finds the lowest ROI bit present. If no bit is set, ctr ends at
								// 8 and the modulo turns it into 0.
								for (ctr = 0; ctr < 8 && ((roiMask >> ctr) & 1) != 1; ctr++)
									;
								roiManager.setCurrentROI(ctr % 8);
								toolBox.setROIColor(ctr % 8);

								roiLoaded(true, input);
							} else roiLoaded(false, input);
						} else roiLoaded(true, input);
					} catch (KillException ex) { // viewer closed before
						// ROI file finished loading
						System.err.println("Problem reading ROI file!");
						System.err.println("readROIFile(): " + ex.getMessage());

						if (pb != null) pb.setValue(pb.getMax());

						try {
							input.close();
						} catch (IOException closeEx) {}
					} catch (Exception ex) {
						System.err.println("Problem reading ROI file!");
						System.err.println("readROIFile(): " + ex.getMessage());
						showErrorDialog("Problem reading ROI file!", "Image Load Failed");

						if (pb != null) pb.setValue(pb.getMax());

						roiLoaded(false, input);
					} finally {
						// Whatever the outcome, the loaded ROI and lines start out marked as
						// saved.
						roiManager.setAsSaved();
						loiManagerAxial.setDirtyState(false);
						loiManagerCoronal.setDirtyState(false);
						loiManagerSagittal.setDirtyState(false);
					}
				}
			});
			workThread.start();
		} catch (Exception ex) {
			System.err.println("Problem reading ROI file!");
			System.err.println("readROIFile(): " + ex.getMessage());
			showErrorDialog("Problem reading ROI file!", "Image Load Failed");
			roiLoaded(false, inputRef);
		}
	}

	/**
	 * Returns the 4-byte size at start. It throws if the size field or a positive size would run
	 * past the buffer's limit.
	 */
	private static int readSectionSize(ByteBuffer buf, int start) {
		if (start < 0 || start > buf.limit() - 4)
			throw new IllegalArgumentException("ROI vector data is corrupt!");
		buf.position(start);
		int size = buf.getInt();
		if (size > buf.limit() - start - 4)
			throw new IllegalArgumentException("ROI vector data is corrupt!");
		return size;
	}

	private static byte[] readBytes(BufferedInputStream input, int size) throws IOException {
		if (size < 0) throw new IOException("ROI file data size is invalid!");
		// Reads in chunks of at most 8192 bytes, so a corrupt large size cannot allocate its full
		// length before any data arrives. A size of zero returns an empty array. A stream that
		// ends early throws EOFException.
		byte chunk[] = new byte[Math.min(size, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while (remaining > 0) {
			int bytesRead = input.read(chunk, 0, Math.min(chunk.length, remaining));
			if (bytesRead == -1) throw new EOFException("Unexpected end of ROI file!");
			out.write(chunk, 0, bytesRead);
			remaining -= bytesRead;
		}
		return out.toByteArray();
	}

	/**
	 * Runs on the Swing event thread: it closes the stream, clears the ROI if loading failed, then
	 * refreshes the view and frame menu.
	 */
	public void roiLoaded(final boolean success, final BufferedInputStream input) {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				if (input != null) try {
					input.close();
				} catch (Exception ex) {}

				if (!success) clearROI();

				updateViewer();
				updateFrameMenu();
			}
		};
		SwingUtilities.invokeLater(runner);
	}

	public boolean isClosing() {
		return isClosing;
	}

	public void setClosing(boolean isClosing) {
		this.isClosing = isClosing;
	}

	public void setCleared(boolean isCleared) {
		this.isCleared = isCleared;
	}

	public abstract Point getViewerLocation();

	public abstract Dimension getViewerSize();

	public int lookupDefaultRed(int index) {
		return LookupTableManager.defaultLUT.lookupRed(index);
	}

	public int lookupDefaultGreen(int index) {
		return LookupTableManager.defaultLUT.lookupGreen(index);
	}

	public int lookupDefaultBlue(int index) {
		return LookupTableManager.defaultLUT.lookupBlue(index);
	}

	public String toString() {
		return getImageTitle();
	}

    //---
    //ROIManagerUser interface
    //---
    public void doROISliceCalculationFinished(Object source, byte calculatedROIs, int slice, int sliceDirection, String currentTransform){
        String sliceText = "",  overlayText, transformText;

        // Any source other than the main volume is an overlay and is named through the overlay
        // manager. The source must be a Volume.
        boolean isOverlay = source != volume;
        overlayText = isOverlay ? (" (" + overlayManager.getOverlay((Volume) source).getName() + ")") : "";
        transformText = (!((Volume)source).isIdentityTransform()) ? " (Transformed)" : "";

        // Direction 0 reports z, 1 reports y and 2 reports x. The slice index is converted to the
        // current coordinate, and any other direction adds no slice text.
        if(sliceDirection == 0)
            sliceText = " (z=" + formatter.format(getCurrentCoordinate(new Coordinate(0.0, 0.0, slice), null).zDbl) + ")";
        else if(sliceDirection == 1)
            sliceText = " (y=" + formatter.format(getCurrentCoordinate(new Coordinate(0.0, slice, 0.0), null).yDbl) + ")";
        else if(sliceDirection == 2)
            sliceText = " (x=" + formatter.format(getCurrentCoordinate(new Coordinate(slice, 0.0, 0.0), null).xDbl) + ")";

        //Count the ROI colors flagged in the bit mask
        int ctr, roiCtr = 0;
        // Only the low 8 bits are read, one per ROI color. The first pass sizes the array and the
        // second fills it, so 0x05 gives two lines, for colors 0 and 2.
        for(ctr = 0; ctr < 8; ctr++){
            if(((calculatedROIs >> ctr) & 0x1) == 1)
                roiCtr++;
        }
        String[] descriptions = new String[roiCtr];
        roiCtr = 0;
        for(ctr = 0; ctr < 8; ctr++){
            if(((calculatedROIs >> ctr) & 0x1) == 1)
                descriptions[roiCtr++] = ("ROI (" + ScreenSlice.roiColorChars[ctr] + ") Slice" + sliceText + overlayText + transformText);
        }
        mango.getResultsManager().makeLine(this, (Volume) source, descriptions, calculatedROIs);
    }


    public void roiSliceCalculationFinished(final Object source, final byte calculatedROIs, final int slice, final int sliceDirection, final String currentTransform){

        // On the event thread the work runs directly, because invokeAndWait throws when called
        // from that thread. Elsewhere the caller blocks until the results line is made, and any
        // exception from the wait is dropped.
        if(SwingUtilities.isEventDispatchThread())
            doROISliceCalculationFinished(source, calculatedROIs, slice, sliceDirection, currentTransform);
        else{
            Runnable runner = new Runnable(){
                public void run(){
                    doROISliceCalculationFinished(source, calculatedROIs, slice, sliceDirection, currentTransform);
                }
            };

            try{
                SwingUtilities.invokeAndWait(runner);
            }catch(Exception ex){};
        }

    }


    //---
    //ROI manipulation methods
    //---
    public void doAddShapeROI(double size, boolean isCube, boolean isSphere){
        if(size <= 0)
            return;

        // The size is in volume units and is turned into voxels per axis. A size of 10 with 2-unit
        // X voxels gives sizeX = 5, and sizes under half a voxel round to 0.
        int sizeX = (int) Math.round(size / volume.getXSize());
        int sizeY = (int) Math.round(size / volume.getYSize());
        int sizeZ = (int) Math.round(size / volume.getZSize());

        // VOI mode adds a 3D shape; otherwise the shape is 2D, in the main image's slice
        // direction.
        if(isVOIMode())
            roiManager.addShape(getCurrentCoordinate(screenVol, null, null, false, true), mainImage.getSliceDirection(), sizeX, sizeY, sizeZ, size, isCube, isSphere);
        else
            roiManager.addShape2D(getCurrentCoordinate(screenVol, null, null, false, true), mainImage.getSliceDirection(), sizeX, sizeY, sizeZ, size, isCube, isSphere);

    }
    public void doOperationROI(ROIOperationTreeNode op, int color){
        // The color is set on both the manager and the toolbox before the operation, so the
        // operation acts on that color and the toolbox shows it.
        roiManager.setCurrentROI(color);  //Need in both, and to set toolbox to reflect
        getToolBox().setROIColor(color);
        roiManager.operationROI(op);
    }
    public void doOperationROI(ROIOperationTreeNode op, int color, int sliceNum, int sliceDirection){
        roiManager.setCurrentROI(color);  //Need in both, and to set toolbox to reflect
        getToolBox().setROIColor(color);
        roiManager.operationROI(op, sliceNum, sliceDirection);
    }
    public void doPropogateROI(int startSlice, int endSlice){
        roiManager.propogate(mainImage.getSliceDirection(), startSlice, endSlice);
    }
    public void doReflection(int sliceNum, boolean isVertical){
        resetAllClipboardsContents();
        if(hasSelectedPOIs())
            reflectPOI(isVertical);
        if(hasSelectedLOIs())
            reflectLOI(isVertical);
        // The ROIs are mirrored about the current X for a vertical flip and the current Y
        // otherwise, matching the POI and LOI reflections above.
        if(hasSelectedROIs()){
            roiManager.reflect(mainImage.getCurrentSlice(), mainImage.getSliceDirection(), (isVertical ? mainImage.getCurrentX() : mainImage.getCurrentY()), isVertical);
        }
    }
    public void doReflection(boolean isVertical){
        resetAllClipboardsContents();
        if(hasSelectedPOIs())
            reflectPOI(isVertical);
        if(hasSelectedLOIs())
            reflectLOI(isVertical);
        if(hasSelectedROIs()){
            roiManager.reflect(mainImage.getSliceDirection(), (isVertical ? mainImage.getCurrentX() : mainImage.getCurrentY()), isVertical);
        }
    }

    //---
    //POI method
    //---
    public void reflectPOI(boolean isVertical){
        poiManager.reflectPOIs(mainImage.getSliceDirection(), isVertical, (isVertical ? mainImage.getCurrentX() : mainImage.getCurrentY()), roiManager.getCurrentROI());
        repaint();
    }

    //---
    //Line of Interest methods
    //---
    public void reflectLOI(boolean isVertical){
        //Mirror about the current crosshair position
        int xScale = (isVertical) ? -1 : 1;
        int yScale = (isVertical) ? 1 : -1;
        int xTrans = (isVertical) ? mainImage.getCurrentX() * 2 : 0;
        int yTrans = (isVertical) ? 0 : mainImage.getCurrentY() * 2;
        // Mirrors about the crosshair. A vertical flip maps x to 2*currentX - x, so with the
        // crosshair at x=100 a point at x=30 lands at 170; y is kept.
        AffineTransform reflection = new AffineTransform(xScale, 0.0f, 0.0f, yScale, xTrans, yTrans);
        int sliceDirection = mainImage.getSliceDirection();
        int mainSlice = mainImage.getCurrentSlice();
        int currentColor = roiManager.getCurrentROI();
        // sliceDirection must be 0, 1 or 2, or no LOI manager is picked and currentManager stays
        // null.
        LOIManager currentManager = null;
        if(sliceDirection == 0)
            currentManager = loiManagerAxial;
        else if(sliceDirection == 1)
            currentManager = loiManagerCoronal;
        else if(sliceDirection == 2)
            currentManager = loiManagerSagittal;

        Vector<LOIShape> shapesNew = new Vector<LOIShape>();
        if(currentManager.hasShapes(mainSlice)){
            LOIShape shape = currentManager.getShape(mainSlice);
            LOIShape shapeNew;
            while(shape != null){
                if(shape.isSelected()){
                    // Each selected shape gets a reflected copy in the current ROI color. The
                    // original stays selected and the copy is added unselected.
                    shapeNew = new LOIShape(reflection.createTransformedShape(shape).getPathIterator(null), mainSlice, currentColor, this);
                    shape.setSelectedState(true);
                    shapeNew.setSelectedState(false);
                    shapesNew.add(shapeNew);
                }
                shape = shape.getNext();
            }
        }

        // The undo copy is taken before the reflected shapes are added, so undo returns to the
        // state before the reflection. It is taken even when nothing was selected.
        currentManager.storeUndoCopy();
        currentManager.updateStateLOIChanged();
        int size = shapesNew.size();
        for(int ctr = 0; ctr < size; ctr++)
            currentManager.addLOI(shapesNew.elementAt(ctr), false);
        repaint();
    }

    public void resetAllClipboardsContents(){
    }
    //---
    //Image operation methods
    //---
    public void doOperationFilterImage(Filter filter){
       try{
            //Do nothing if an operation is already running
             if(volume.isOperationInProgress()) return;
            //Make the filter buffers if not made yet
            if(filterBuffer==null) makeFilterBuffers();
        //Initialize the filter buffer if needed and then run volume operation on it
            if(!filterBuffer.isInitialized())
                filterBuffer.initialize();

            new VolumeOperations(volume, this).doOperationFilter(filter, filterBuffer);
        }
        catch(Exception ex){
            System.err.println("Error switching to work file!");
            System.err.println("doOperationFilterImage(): "+ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

    //Run rank filters
    public void doOperationRankFilterImage(FilterRank filter){
       try{
            //Do nothing if an operation is already running
             if(volume.isOperationInProgress()) return;
            //Make the filter buffers if not made yet
            if(filterBuffer==null) makeFilterBuffers();
        //Initialize the filter buffer if needed and then run volume operation on it
            if(!filterBuffer.isInitialized())
                filterBuffer.initialize();

            new VolumeOperations(volume, this).doOperationRankFilter(filter, filterBuffer);
        }
        catch(Exception ex){
            System.err.println("Error switching to work file!");
            System.err.println("doOperationFilterImage(): "+ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

    public byte getUsedROIs(){
        return roiManager.getUsedROIs();
    }
    public void doOperationImage(ImageOperationTreeNode op, boolean isCurrentSliceOnly,
        boolean isROI, boolean isROIInside, boolean useDataScale, boolean isROISliceOnly, boolean isAllTimepoints){
        // Uses the main image's slice direction and no source volume.
        doOperationImage(op, isCurrentSliceOnly, isROI, isROIInside, useDataScale, isROISliceOnly, isAllTimepoints, -1, null);
    }
    //Run the image operation over the whole volume or only the current slice; a slice direction of -1 uses the main image's
    public void doOperationImage(ImageOperationTreeNode op, boolean isCurrentSliceOnly,
        boolean isROI, boolean isROIInside, boolean useDataScale, boolean isROISliceOnly, boolean isAllTimepoints, int sliceDirection, Volume fromVolume){
        try{
            // -1 means the main image's slice direction.
            if(sliceDirection==-1)
                sliceDirection = mainImage.getSliceDirection();
            int zMin=0;int yMin=0;int xMin=0;
            int xMax = volume.getXDim()-1;int yMax = volume.getYDim()-1;int zMax = volume.getZDim()-1;
            // A current-slice request, or an ROI operation outside VOI mode, shrinks one axis to
            // the current slice. For axial slice 12 that is zMin = zMax = 12, with X and Y over
            // their full range.
            if(isCurrentSliceOnly || (isROI && !isVOIMode())){
                if(sliceDirection==0)
                    zMin = zMax = mainImage.getCurrentSlice();
                else if(sliceDirection==1)
                    yMin = yMax = mainImage.getCurrentSlice();
                else if(sliceDirection==2)
                    xMin = xMax = mainImage.getCurrentSlice();
            }
            // The ROI manager is passed only when the operation is ROI-bound.
            new VolumeOperations(volume, this).doOperation(op, xMin, xMax, yMin, yMax, zMin, zMax, (isROI ? roiManager : null), isROIInside, isROISliceOnly, useDataScale, isAllTimepoints, sliceDirection, fromVolume);
        }
        catch(Exception ex){
            System.err.println("Error switching to work file!");
            System.err.println("doOperationImage(): "+ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

    //---
    //Transform panel methods
    //---
    public void setTransformManualPanel(AddEditTransformPanel panel){
        transformManualPanel = panel;
    }

    public void updateTransformManualPanel(){
        if(transformManualPanel!=null)
            transformManualPanel.reconcileWithViewerTransformState();
    }

    public void showTransformManualPanel(){
        // The screen volume index is set to 1 before the panel reconciles with it. The panel is
        // made once and reused after that.
        screenVol.setIndex(1);

        //Make manual panel
        if(transformManualPanel==null)
            transformManualPanel = new AddEditTransformPanel(mango, this);

        transformManualPanel.reconcileWithViewerTransformState();
        transformManualPanel.updateViewer(false);

        //Show panel
        transformManualPanel.setVisible(true);
        transformManualPanel.toFront();

        //Reset toolbar button
        mango.getToolBox().reconcileTransformButton();
    }

    //For VolumeListener interface
    public void volumeReloaded(final boolean success){
            // Always runs on the event thread. The progress bar is ended and the reload flag
            // cleared whether or not the reload worked.
            Runnable runner = new Runnable(){
                public void run(){
                    if(success){
                        reinitializeViewer();

                        //Use the display range if set, otherwise the image range
                        if(volume.getDisplayMax()> volume.getDisplayMin()){
                            screenVol.setScreenMin(volume.getDisplayMin());
                            screenVol.setScreenMax(volume.getDisplayMax());
                        }
                        else{
                            screenVol.setScreenMin(volume.getImageMin());
                            screenVol.setScreenMax(volume.getImageMax());
                        }

                        updateTransformMode();
                        updateOrigin();
                        toolBox.updateCurrentState();
                        updateViewer();
                    }
                    endIndeterminateProgressBar();
                    volumeWillBeReloaded = false;
                }
            };
        SwingUtilities.invokeLater(runner);
    }


    public void reloadImage(){

        // Loads on a worker thread, with the indeterminate progress bar running around the reload.
        Thread workThread = new Thread(new Runnable(){
            public void run(){
                startIndeterminateProgressBar();
                reloadImage(getLoadedURI(), null);
                endIndeterminateProgressBar();
            }
        });

        workThread.start();
    }

     public void reloadImage(URI file, ProgressBar pb){

        try{

            if(pb!=null) pb.setIndeterminateMode(true);

            // The URI is set first, because preload reads it back. The stats user and progress
            // listener are attached again only after reload.
            setLoadedURI(file);

            filterBuffer = null; //force filter reset when reloading
            volume.preload();

            volume.readFiles(getLoadedURI());

            ImageStats.getImageStats(volume).setUser(this);

            volume.setProgressBarListener((ProgressBarListener)getToolBox());

            if(pb!=null){
                pb.setIndeterminateMode(false);
                pb.setValue(pb.getMax());
            }


            // On success the viewer is not refreshed here; only a failure calls volumeReloaded,
            // and only with false.
            volumeWillBeReloaded = false;


            screenVol.setURI(file);
        }catch(Exception ex){

            if(pb!=null){
                pb.setIndeterminateMode(false);
                pb.setValue(pb.getMax());
            }

            // Messages that mention "memory" or "storage", in any case, are shown as out of
            // memory. A null message gets the generic load error.
            if (ex.getMessage() == null) {
                this.showErrorDialog("Problem loading image file!", "Image Load Failed");
            } else if (ex.getMessage().toLowerCase().indexOf("memory") == -1
                    && ex.getMessage().toLowerCase().indexOf("storage") == -1) {
                this.showErrorDialog("Problem loading image file!", "Image Load Failed");
            } else {
                mango.showOutOfMemoryMessage();

            }
            volumeReloaded(false);

        }catch(OutOfMemoryError memErr){
            if(pb!=null){
                pb.setIndeterminateMode(false);
                pb.setValue(pb.getMax());
            }
            mango.showOutOfMemoryMessage();

                        volumeReloaded(false);
        }
    }

    //---
    //Methods to Update Viewer
    //---
    public void reinitializeViewer(){
        setOrientationCertainty(volume.getOrientationCertainty());
        setLongestDim();
        //Remember crosshair visibility before the slices are reset
        boolean mainCrosshairsShow = mainImage.getShowCrosshairs();
        boolean lowerCrosshairsShow = lowerImageRight.getShowCrosshairs();
        //Initialize slices
        axialImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getYDim(), getLongestDim(), volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), getLongestDimSize(), 0);
        coronalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getZDim(), getLongestDim(), volume.getYDim(), volume.getXSize(), volume.getZSize(), volume.getYSize(), getLongestDimSize(), 1);
        sagittalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getYDim(), volume.getZDim(), getLongestDim(), volume.getXDim(), volume.getYSize(), volume.getZSize(), volume.getXSize(), getLongestDimSize(), 2);

        //Restore crosshair visibility
          setShowMainCrosshairs(mainCrosshairsShow);
          setShowLowerCrosshairs(lowerCrosshairsShow);

          mainImage.setShowCrosshairs(mainCrosshairsShow);
          lowerImageRight.setShowCrosshairs(lowerCrosshairsShow);
          lowerImageLeft.setShowCrosshairs(lowerCrosshairsShow);

        calculateScreenSliceTransforms();

        //Reset crosshair positions
        axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, true, true);
        coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, true, true);
        sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, true, true);

        axialImage.setOrientationCertainty(getOrientationCertainty());
        coronalImage.setOrientationCertainty(getOrientationCertainty());
        sagittalImage.setOrientationCertainty(getOrientationCertainty());

        // The ROI manager's dimensions run one above the volume's, so an unchanged 256-voxel X
        // axis reads 257 there; any mismatch means a new image size and rebuilds the ROI, LOI and
        // POI managers.
        boolean dimensionsChanged = (roiManager.getXDim() != (volume.getXDim()+1)) || (roiManager.getYDim() != (volume.getYDim()+1)) || (roiManager.getZDim() != (volume.getZDim()+1));

        //If new image size, need to reinitialize the ROI manager and remake the ROI buffer
        if(dimensionsChanged){
            initializeROIManager();
            makeROIFileBuffer();
            //Line of Interest Managers
            initializeLOIManagers();
            //Point of Interest
            initializePOIManager();
        }

        //Update overlays
        axialImage.updateOverlays();
        coronalImage.updateOverlays();
        sagittalImage.updateOverlays();

    }

    public void updateTransformMode(){
        updateOverlaySensitiveData();
        updateSurface();
        updateScreenSlices();
        updateFrameMenu();
    }

    public int getCurrentTransformIndex(){
        return screenVol.getCurrentTransform(false);
    }

    public Transform getCurrentTransform(){
        return volume.getWorldTransform(0);
    }

    public int getTransformIndex(Transform aTransform){
        // The returned index is one above the volume's index, so volume index 0 gives 1, and a
        // transform the volume does not hold gives 0.
        int numTransforms = isWorldMode() ? volume.getNumWorldTransforms() : volume.getNumIndexTransforms();
        for(int ctr = 0; ctr < numTransforms; ctr++){
            if((isWorldMode() ? volume.getWorldTransform(ctr) : volume.getIndexTransform(ctr)) == aTransform) return ctr+1;
        }
        return 0;
    }

    public int getCurrentIndexTransformIndex(){
        return volume.getCurrentIndexTransformIndex();
    }

    public int getCurrentWorldTransformIndex(){
        return volume.getCurrentWorldTransformIndex();
    }

    public void setCurrentTransform(int index){
              screenVol.setCurrentIndexTransform(index);

        updateTransformMode();
        getToolBox().reconcileTransformButton();
   }

    public void removeTransform(int index){
        // In both modes, users are told of the removal before the screen index goes back to 0.
        if(toolBox.isWorldMode()){
            screenVol.transformRemoved();
            screenVol.setIndex(0);
        }
        else{
            screenVol.transformRemoved();
            screenVol.setIndex(0);
        }

        toolBox.updateTransformButton();
        toolBox.updateTransformPopupMenu();
        updateTransformMode();
        updateScreenSlices();
    }

    public AddEditTransformPanel getManualTransformPanel(){
        return transformManualPanel;
    }

    public void setROIFile(URI uri){
    }

    public void doAllROISliceStats() {
        POI aPOI;
        LOIShape aLOI;
        byte colorMask = 0;
        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();

        // The same direction values pick which axis length bounds the slice loop and which
        // next-link walks the point list of that slice.
        if(sliceStatsDirection == 0) {
            for(int ctr = 0; ctr< volume.getZDim(); ctr++) {
                aPOI = poiManager.getPOIs(ctr, 0);
                while(aPOI != null) {
                    if(aPOI.isSelected()) doPOICalculation(aPOI,volume.getCurrentTimepoint());
                    aPOI = aPOI.getNextAxial();
                }
            }
        } else if(sliceStatsDirection == 1) {
            for(int ctr = 0; ctr< volume.getYDim(); ctr++) {
                aPOI = poiManager.getPOIs(ctr, 1);
                while(aPOI != null) {
                    if(aPOI.isSelected()) doPOICalculation(aPOI,volume.getCurrentTimepoint());
                    aPOI = aPOI.getNextCoronal();
                }
            }
        } else if(sliceStatsDirection == 2) {
            for(int ctr = 0; ctr< volume.getXDim(); ctr++) {
                aPOI = poiManager.getPOIs(ctr, 2);
                while(aPOI != null) {
                    if(aPOI.isSelected()) doPOICalculation(aPOI,volume.getCurrentTimepoint());
                    aPOI = aPOI.getNextSagittal();
                }
            }
        }

        if(sliceStatsDirection == 0) {
            if(loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
                aLOI = loiManagerAxial.getShape(sliceStatsCurrentSlice);
                while(aLOI != null) {
                    // The mask gets one bit per color. It is filled only from lines on the current
                    // slice, so selecting color 2 gives mask 0b100 = 4. The byte holds colors 0 to
                    // 7.
                    if(aLOI.isSelected()) colorMask |= (1 << aLOI.getColor());
                    aLOI = aLOI.getNext();
                }
            }

            for(int ctr = 0; ctr< volume.getZDim(); ctr++) {
                if(loiManagerAxial.hasShapes(ctr) == true) {
                    aLOI = loiManagerAxial.getShape(ctr);
                    while(aLOI != null) {
                        // This includes every line of a selected color in every slice of this
                        // orientation, not just the selected lines. Selecting one line on the
                        // current slice computes stats for all lines of that color.
                        if((colorMask & (1 << aLOI.getColor())) != 0) {
                            ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateLOIStats(aLOI, "axial", volume.getCurrentTimepoint());
                        }
                        aLOI = aLOI.getNext();
                    }
                }
            }
        } else if(sliceStatsDirection == 1) {
            if(loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
                aLOI = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
                while(aLOI != null) {
                    if(aLOI.isSelected()) colorMask |= (1 << aLOI.getColor());
                    aLOI = aLOI.getNext();
                }
            }

            for(int ctr = 0; ctr< volume.getYDim(); ctr++) {
                if(loiManagerCoronal.hasShapes(ctr) == true) {
                    aLOI = loiManagerCoronal.getShape(ctr);
                    while(aLOI != null) {
                        if((colorMask & (1 << aLOI.getColor())) != 0) {
                            ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateLOIStats(aLOI, "coronal", volume.getCurrentTimepoint());
                        }
                        aLOI = aLOI.getNext();
                    }
                }
            }
        } else if(sliceStatsDirection == 2) {
            if(loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
                aLOI = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
                while(aLOI != null) {
                    if(aLOI.isSelected()) colorMask |= (1 << aLOI.getColor());
                    aLOI = aLOI.getNext();
                }
            }

            for(int ctr = 0; ctr< volume.getXDim(); ctr++) {
                if(loiManagerSagittal.hasShapes(ctr) == true) {
                    aLOI = loiManagerSagittal.getShape(ctr);
                    while(aLOI != null) {
                        if((colorMask & (1 << aLOI.getColor())) != 0) {
                            ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateLOIStats(aLOI, "sagittal", volume.getCurrentTimepoint());
                        }
                        aLOI = aLOI.getNext();
                    }
                }
            }
        }

        // ROI stats run only when some ROI is selected, and only for the current slice direction.
        if(hasSelectedROIs()) ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateAllROISliceStats(roiManager.getBuffer(), roiManager.getSelectedROIs(), sliceStatsDirection);
    }

    public void doAllROIVolumeStats() {
        int numTimepoints = volume.getNumTimepoints();
        POI aPOI;
        LOIShape aLOI;
        byte colorMask = 0;
        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();


        // Every selected point is computed once per timepoint, so the number of results lines
        // grows with numTimepoints.
        for(int ctrT = 0; ctrT < numTimepoints; ctrT++) {
            if(sliceStatsDirection == 0) {
                for(int ctr = 0; ctr< volume.getZDim(); ctr++) {
                    aPOI = poiManager.getPOIs(ctr, 0);
                    while(aPOI != null) {
                        if(aPOI.isSelected()) doPOICalculation(aPOI,ctrT);
                        aPOI = aPOI.getNextAxial();
                    }
                }
            } else if(sliceStatsDirection == 1) {
                for(int ctr = 0; ctr< volume.getYDim(); ctr++) {
                    aPOI = poiManager.getPOIs(ctr, 1);
                    while(aPOI != null) {
                        if(aPOI.isSelected()) doPOICalculation(aPOI,ctrT);
                        aPOI = aPOI.getNextCoronal();
                    }
                }
            } else if(sliceStatsDirection == 2) {
                for(int ctr = 0; ctr< volume.getXDim(); ctr++) {
                    aPOI = poiManager.getPOIs(ctr, 2);
                    while(aPOI != null) {
                        if(aPOI.isSelected()) doPOICalculation(aPOI,ctrT);
                        aPOI = aPOI.getNextSagittal();
                    }
                }
            }
        }


        if(sliceStatsDirection == 0) {
            if(loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
                aLOI = loiManagerAxial.getShape(sliceStatsCurrentSlice);
                while(aLOI != null) {
                    if(aLOI.isSelected()) colorMask |= (1 << aLOI.getColor());
                    aLOI = aLOI.getNext();
                }
            }
        } else if(sliceStatsDirection == 1) {
            if(loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
                aLOI = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
                while(aLOI != null) {
                    if(aLOI.isSelected()) colorMask |= (1 << aLOI.getColor());
                    aLOI = aLOI.getNext();
                }
            }
        } else if(sliceStatsDirection == 2) {
            if(loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
                aLOI = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
                while(aLOI != null) {
                    if(aLOI.isSelected()) colorMask |= (1 << aLOI.getColor());
                    aLOI = aLOI.getNext();
                }
            }
        }


        // The mask comes from the current view's orientation only, but it is applied to lines in
        // all three orientations at every timepoint. A color selected here therefore pulls in
        // same-colored lines from the other views as well.
        for(int ctrT = 0; ctrT<numTimepoints; ctrT++) {
            for(int ctr = 0; ctr< volume.getZDim(); ctr++) {
                if(loiManagerAxial.hasShapes(ctr) == true) {
                    aLOI = loiManagerAxial.getShape(ctr);
                    while(aLOI != null) {
                        if((colorMask & (1 << aLOI.getColor())) != 0) {
                            ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateLOIStats(aLOI, "axial", ctrT);
                        }

                        aLOI = aLOI.getNext();
                    }
                }
            }

            for(int ctr = 0; ctr< volume.getYDim(); ctr++) {
                if(loiManagerCoronal.hasShapes(ctr) == true) {
                    aLOI = loiManagerCoronal.getShape(ctr);
                    while(aLOI != null) {
                        if((colorMask & (1 << aLOI.getColor())) != 0) {
                            ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateLOIStats(aLOI, "coronal", ctrT);
                        }

                        aLOI = aLOI.getNext();
                    }
                }
            }

            for(int ctr = 0; ctr< volume.getXDim(); ctr++) {
                if(loiManagerSagittal.hasShapes(ctr) == true) {
                    aLOI = loiManagerSagittal.getShape(ctr);
                    while(aLOI != null) {
                        if((colorMask & (1 << aLOI.getColor())) != 0) {
                            ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateLOIStats(aLOI, "sagittal", ctrT);
                        }

                        aLOI = aLOI.getNext();
                    }
                }
            }
        }

        // Unlike the slice version, this takes no direction, so it covers the whole ROI volume.
        if(hasSelectedROIs()) ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateAllROIVolumeStats(roiManager.getBuffer(), roiManager.getSelectedROIs());
    }

    @Override
    public void volumeCalculationFinished(final Object source, final String currentTransform) {
        if(SwingUtilities.isEventDispatchThread()){
            doVolumeCalculationFinished(source, currentTransform);
        }
        else{
            Runnable runner = new Runnable(){
                @Override
                public void run(){
                    doVolumeCalculationFinished(source, currentTransform);
                }
            };
            try {
                // Blocks the calculating thread until the results line is written, so results stay
                // in calculation order. Interruption or a failure inside the runner is printed,
                // and the calculation thread continues.
                SwingUtilities.invokeAndWait(runner);
            } catch(Exception ex) {
                System.err.println("volumeCalculationFinished(): " + ex.getMessage());
            }
        }
    }

    public void doVolumeCalculationFinished(Object source, String currentTransform) {
        // This compares references, not contents. Any source other than the main volume is treated
        // as an overlay and must be registered with overlayManager, and every source must be a
        // Volume because of the casts below.
        boolean isOverlay = (source != volume);
        String overlayText = isOverlay ? " ("+overlayManager.getOverlay((Volume)source).getName()+")" : "";
        String transformText;
        if( ((Volume)source).isIdentityTransform()) {
            transformText = "";
        }else {
            transformText = " (Transformed)";
        }

        mango.getResultsManager().makeLine(this, (Volume)source, "Volume"+overlayText+transformText);
    }

    @Override
    public void timeseriesCalculationFinished(final Object source, final String currentTransform) {
        // Inside the anonymous Runnable, this would refer to the Runnable, so the viewer is
        // captured here.
        final MangoSliceViewer viewer = this;
        Runnable runner = new Runnable(){
            public void run(){
                boolean isOverlay = (source != volume);
                String transformText;
                if( ((Volume)source).isIdentityTransform()) {
                    transformText = "";
                }else {
                    transformText = " (Transformed)";
                }
                String overlayText = isOverlay ? " ("+overlayManager.getOverlay((Volume)source).getName()+")" : "";
                mango.getResultsManager().makeLine(viewer, (Volume)source, "Time-series"+overlayText+transformText);
            }
        };

        // Does not wait, unlike the volume and slice callbacks. The caller returns at once and the
        // line is written later on the event dispatch thread.
        SwingUtilities.invokeLater(runner);
    }

    public void doSliceCalculationFinished(Object source, int sliceID, int sliceDirection, String currentTransform) {
        String sliceText = "";
        boolean isOverlay = (source != volume);
        String overlayText = isOverlay ? " ("+overlayManager.getOverlay((Volume)source).getName()+")" : "";
        String transformText;
        if( ((Volume)source).isIdentityTransform()) {
            transformText = "";
        }else {
            transformText = " (Transformed)";
        }

        if(sliceDirection == 0) {
            // The slice index goes into the axis matching the direction, and only that axis is
            // shown after conversion. For example, direction 0 with sliceID 12 converts
            // Coordinate(0, 0, 12) and prints its zDbl. Any other direction leaves sliceText
            // empty.
            sliceText = "Slice (z="+formatter.format( getCurrentCoordinate( new Coordinate(0.0,0.0,sliceID), null ).zDbl ) + ")" + overlayText + transformText;
        } else if(sliceDirection == 1) {
            sliceText = "Slice (y="+formatter.format( getCurrentCoordinate( new Coordinate(0.0,sliceID,0.0), null ).yDbl ) + ")" + overlayText + transformText;
        } else if(sliceDirection == 2) {
            sliceText = "Slice (x="+formatter.format( getCurrentCoordinate( new Coordinate(sliceID,0.0,0.0), null ).xDbl )+ ")" + overlayText+ transformText;
        }

        mango.getResultsManager().makeLine(this, (Volume)source, sliceText);
    }

    public void sliceCalculationFinished(final Object source, final int sliceID, final int sliceDirection, final String currentTransform){
        // Writes directly when already on the event dispatch thread. Calling invokeAndWait from
        // that thread would throw an Error.
        if(SwingUtilities.isEventDispatchThread()){
            doSliceCalculationFinished(source, sliceID, sliceDirection, currentTransform);
        }
        else{
            Runnable runner = new Runnable(){
                @Override
                public void run(){
                    doSliceCalculationFinished(source, sliceID, sliceDirection, currentTransform);
                }
            };
            try {
                SwingUtilities.invokeAndWait(runner);
            } catch(Exception ex) {

            }
        }
    }

    @Override
    public void loiCalculationFinished(Object source, LOIShape shape, int sliceDirection, String currentTransform) {
        int color = shape.getColor();
        int slice = shape.getSliceNum();
        boolean isOverlay = (source != volume);
        String overlayText = isOverlay ? " ("+overlayManager.getOverlay((Volume)source).getName()+")" : "";
        String transformText;
        if( ((Volume)source).isIdentityTransform()) {
            transformText = "";
        }else {
            transformText = " (Transformed)";
        }
        String sliceText = "";
        String[] descriptions = new String[1];
        // There is a single result, so the mask has only the shape's color bit set. For color 3
        // that is 0b1000 = 8. The color must be 0 to 7 to fit the byte and to index roiColorChars.
        byte calculatedROIs = (byte)(1 << color);

        if(sliceDirection == 0) {
            sliceText = " (z="+formatter.format( getCurrentCoordinate(new Coordinate(0.0, 0.0, slice), null).zDbl ) + ")";
        } else if(sliceDirection == 1) {
            sliceText = " (y="+formatter.format( getCurrentCoordinate(new Coordinate(0.0, slice, 0.0), null).yDbl ) + ")";
        } else if(sliceDirection == 2) {
            sliceText = " (x="+formatter.format( getCurrentCoordinate(new Coordinate(slice, 0.0, 0.0), null).xDbl ) + ")";
        }

        // Points and lines share this callback and differ only in the label.
        if(shape.isPOI()) {
            descriptions[0] = "ROI (" + ScreenSlice.roiColorChars[color] + ") "+"Point"+sliceText + overlayText + transformText;
        } else {
            descriptions[0] = "ROI (" + ScreenSlice.roiColorChars[color] + ") "+"Line"+sliceText + overlayText + transformText;
        }

        mango.getResultsManager().makeLine(this, (Volume)source, descriptions, calculatedROIs);
    }

    @Override
    public void loiTimeseriesCalculationFinished(Object source, LOIShape shape, int sliceDirection, String currentTransform) {
        int color = shape.getColor();
        int slice = shape.getSliceNum();
        boolean isOverlay = (source != volume);
        String overlayText = isOverlay ? " ("+overlayManager.getOverlay((Volume)source).getName()+")" : "";
        String transformText;
        if( ((Volume)source).isIdentityTransform()) {
            transformText = "";
        }else {
            transformText = " (Transformed)";
        }

        String sliceText = "";
        String[] descriptions = new String[1];
        byte calculatedROIs = (byte)(1 << color);

        if(sliceDirection == 0) {
            sliceText = " (z=" +formatter.format( getCurrentCoordinate(new Coordinate(0.0, 0.0, slice), null).zDbl ) + ")";
        } else if(sliceDirection == 1) {
            sliceText = " (y="+formatter.format( getCurrentCoordinate(new Coordinate(0.0, slice, 0.0), null).yDbl ) + ")";
        } else if(sliceDirection == 2) {
            sliceText = " (x="+formatter.format( getCurrentCoordinate(new Coordinate(slice, 0.0, 0.0), null).xDbl ) + ")";
        }

        if(shape.isPOI()) {
            descriptions[0] = "ROI (" + ScreenSlice.roiColorChars[color] + ") "+"Point"+sliceText + overlayText + transformText;
        } else {
            descriptions[0] = "ROI (" + ScreenSlice.roiColorChars[color] + ") "+"Line"+sliceText + " Time-series" + overlayText + transformText;
        }

        mango.getResultsManager().makeLine(this, (Volume)source, descriptions, calculatedROIs);
    }

    @Override
    public void poiTimeseriesCalculationFinished(Object source, POI aPOI, String currentTransform) {
        int color = aPOI.getColor();
        boolean isOverlay = (source != volume);
        String overlayText = isOverlay ? " ("+overlayManager.getOverlay((Volume)source).getName()+")" : "";
        String transformText;
        if( ((Volume)source).isIdentityTransform()) {
            transformText = "";
        }else {
            transformText = " (Transformed)";
        }

        String[] descriptions = new String[1];
        // One bit for the point's color, as in the line callbacks. Results go to the time-series
        // entry point, not makeLine.
        byte calculatedROIs = (byte)(1 << color);

        descriptions[0] = "ROI (" + ScreenSlice.roiColorChars[color] + ") "+"Point"+" Time-series" + overlayText + transformText;


        mango.getResultsManager().makeLinePOITimeseries(this, (Volume)source, descriptions, calculatedROIs);
    }

    @Override
    public void roiTimeSeriesCalculationFinished(final Object source, final byte calculatedROIs, String currentTransform) {

    }

    /**
     * Blocks like the volume callback, and ignores failures while waiting in the same way.
     */
    @Override
    public void roiVolumeCalculationFinished(final Object source, final byte calculatedROIs, final String currentTransform){
        if(SwingUtilities.isEventDispatchThread()){
            doROIVolumeCalculationFinished(source, calculatedROIs, currentTransform);
        }
        else{
            Runnable runner = new Runnable(){
                @Override
                public void run(){
                    doROIVolumeCalculationFinished(source, calculatedROIs, currentTransform);
                }
            };
            try {
                SwingUtilities.invokeAndWait(runner);
            } catch(Exception ex) {

            }
        }
    }

    public void doROIVolumeCalculationFinished(Object source, byte calculatedROIs, String currentTransform) {
        int roiCtr = 0;
        boolean isOverlay = (source != volume);
        String overlayText = isOverlay ? " ("+overlayManager.getOverlay((Volume)source).getName()+")" : "";
        String transformText;
        if( ((Volume)source).isIdentityTransform()) {
            transformText = "";
        }else {
            transformText = " (Transformed)";
        }
        // First pass: counting set bits sizes the array. For 0b00000101, this gives 2. Shifting a
        // negative byte sign-extends it, but & 1 still reads exactly bit ctr, so color 7 is
        // counted.
        for(int ctr = 0; ctr< 8; ctr++) {
            if(((calculatedROIs >> ctr) & 1) == 1) roiCtr++;
        }
        String[] descriptions = new String[roiCtr];

        roiCtr = 0;

        // Second pass: descriptions are filled in ascending color order. For 0b00000101, that
        // means color 0 then color 2, which is the order the results manager receives with the
        // mask.
        for(int ctr = 0; ctr< 8; ctr++) {
            if(((calculatedROIs >> ctr) & 1) == 1) descriptions[roiCtr++] = "ROI (" + ScreenSlice.roiColorChars[ctr] + ") "+"Volume" + overlayText + transformText;
        }

        mango.getResultsManager().makeLine(this, (Volume)source, descriptions, calculatedROIs);
    }

    @Override
    public void roiTimeseriesCalculationFinished(final Object source, final byte calculatedROIs, final String currentTransform) {
        final MangoSliceViewer viewer = this;

        Runnable runner = new Runnable(){
            public void run(){
                int roiCtr = 0;
                boolean isOverlay = (source != volume);
                String overlayText = isOverlay ? " ("+overlayManager.getOverlay((Volume)source).getName()+")" : "";
                String transformText;
                if( ((Volume)source).isIdentityTransform()) {
                    transformText = "";
                }else {
                    transformText = " (Transformed)";
                }

                // Same two-pass count and fill as the volume case, labelled as time-series.
                for(int ctr = 0; ctr< 8; ctr++) {
                    if(((calculatedROIs >> ctr) & 1) == 1) roiCtr++;
                }
                String[] descriptions = new String[roiCtr];

                roiCtr = 0;

                for(int ctr = 0; ctr< 8; ctr++) {
                    if(((calculatedROIs >> ctr) & 1) == 1) descriptions[roiCtr++] = "ROI (" + ScreenSlice.roiColorChars[ctr] + ") "+"Time-series" + overlayText + transformText;
                }

                mango.getResultsManager().makeLine(viewer, (Volume)source, descriptions, calculatedROIs);
            }
        };

        SwingUtilities.invokeLater(runner);
        }
    
    /**
     * Only schedules work, so the caller may be on any thread. The viewer and overlays are rebuilt
     * later on the Swing event thread.
     */
    public void volumeRangeChanged(Volume aVolume, Object source) {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                // Compares by reference: only the viewer's own volume counts as the main image,
                // and any other volume is handled as an overlay.
                if(aVolume==volume) {
                    if(isImageLoaded()==false) {
                        initializeViewer();
                    } else {
                        reinitializeScreenValues();
                        updateSurface();
                    }
                } else {
                    // For an overlay, source must be the ScreenVolume that sent the change, or the
                    // cast throws. It is only used when the overlay must be built from scratch.
                    ScreenVolume sourceScreenVol = (ScreenVolume)source;
                    ScreenVolume aScreenVol = overlayManager.getOverlay(aVolume);
                    // A missing or not-yet-loaded overlay needs a full initialisation. A loaded
                    // one only has its range and slices refreshed.
                    if(aScreenVol==null||aScreenVol.isLoaded()==false) {
                        initializeOverlay(sourceScreenVol);
                    } else {
                        reinitializeOverlay(aScreenVol);
                    }
                }
            }
        };
        SwingUtilities.invokeLater(runner);
    }
    
    public abstract void initializeOverlay(ScreenVolume aScreenVol, boolean paintSliders, double progressMin, double progressMax);
    
    public abstract void initializeOverlay(ScreenVolume aScreenVol);
    
    /**
     * The origin is refreshed first so the slices rebuilt at the end use the volume's current
     * origin.
     */
    public void reinitializeScreenValues() {
        updateOrigin();
        // Screen min/max and the LUT go back to the image range only while the sliders are still
        // at their defaults, so a range the user set survives a data change.
        if(toolBox.defaultSliderValuesUsed()) {
            screenVol.lutManager.initLUT();
            screenVol.setScreenMin(volume.getImageMin());
            screenVol.setScreenMax(volume.getImageMax());
            // The ratio is recomputed after both min and max are set, since it is derived from
            // them.
            screenVol.updateScreenRatio();
            toolBox.updateCurrentState();
        }
        // The display range is pushed back to the volume only once the viewer is initialised. Note
        // the order is max, then min.
        if(isViewerInitialized()) {
            volume.setDisplayValues(screenVol.getScreenMax(), screenVol.getScreenMin());
        }
        updateScreenSlices();
        paintAllSlices();
    }
    
    public void updateOrigin() {
        screenVol.originImage = volume.getOrigin();
    }
    
    /**
     * Unlike the main volume, an overlay's screen range is always reset to its image range. Its
     * cached data is cleared before the slices are rebuilt, so stale pixels are not reused.
     */
    public void reinitializeOverlay(ScreenVolume overlay) {
        overlay.setScreenMin(overlay.getVolume().getImageMin());
        overlay.setScreenMax(overlay.getVolume().getImageMax());
        overlay.updateScreenRatio();
        toolBox.updateCurrentState();
        clearOverlayData();
        updateScreenSlices();
    }
    
    /**
     * Each manager that has something to undo is undone in the same call, so one undo can revert
     * points, lines in all three orientations and regions together. The selection is cleared
     * afterwards.
     */
    public void doUndo() {
        if(hasUndoPOI())
            poiManager.undo();
        if(hasUndoLOI()) {
            if(loiManagerAxial.hasUndo())
                loiManagerAxial.undoLOI();
            if(loiManagerCoronal.hasUndo())
                loiManagerCoronal.undoLOI();
            if(loiManagerSagittal.hasUndo())
                loiManagerSagittal.undoLOI();
        }
        if(roiManager.hasUndo())
            doUndoROI();
        doDeselectAll();
        repaint();
    }
	public void doRedo() {
        if(hasRedoPOI())
            poiManager.redo();
        if(hasRedoLOI()) {
            if(loiManagerAxial.hasRedo())
                loiManagerAxial.redoLOI();
            if(loiManagerCoronal.hasRedo())
                loiManagerCoronal.redoLOI();
            if(loiManagerSagittal.hasRedo())
                loiManagerSagittal.redoLOI();
        }
        if(roiManager.hasRedo())
            doUndoROI();
		doDeselectAll();
		repaint();
	}
     
    public void doUndoROI() {
        roiManager.undoROI();
    }
    
    public void doVolumeStats() {
        ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateStats();
    }
     
     public void updateScreenSliceTransforms() {
        axialImage.updateTransforms();
        coronalImage.updateTransforms();
        sagittalImage.updateTransforms();
        repaint();
     }
     
    public void doTimeseriesStats() {
        ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateTimeseriesStats();
    }

    /**
     * Time-series statistics for every selected point, for every line of a selected line's color,
     * and for the selected regions. A slice direction other than 0, 1 or 2 skips the point and
     * color steps.
     */
    public void doROITimeseriesStats() {
        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
        POI poi;
        LOIShape shape;
        byte colorMask = 0;
        
        // Direction 0 is axial and walks Z, 1 is coronal and walks Y, 2 is sagittal and walks X.
        // Selected points are taken from every slice in that orientation, not just the current
        // one.
        if(sliceStatsDirection==0) {
            for(int ctr=0; ctr<volume.getZDim(); ctr++) {
                for(poi = poiManager.getPOIs(ctr,0); poi!=null; poi=poi.getNextAxial()) {
                    if(poi.isSelected()) {
                        ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculatePOITimeseriesStats(poi);
                    }
                }
            }
        } else if(sliceStatsDirection==1) {
            for(int ctr=0; ctr<volume.getYDim(); ctr++) {
                for(poi = poiManager.getPOIs(ctr,1); poi!=null; poi=poi.getNextCoronal()) {
                    if(poi.isSelected()) {
                        ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculatePOITimeseriesStats(poi);
                    }
                }
            }
        } else if(sliceStatsDirection==2) {
            for(int ctr=0; ctr<volume.getXDim(); ctr++) {
                for(poi = poiManager.getPOIs(ctr,2); poi!=null; poi=poi.getNextSagittal()) {
                    if(poi.isSelected()) {
                        ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculatePOITimeseriesStats(poi);
                    }
                }
            }
        }
        
        // collect the colors of the lines selected on the current slice, then process every line of those colors
        if(sliceStatsDirection==0) {
            if(loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
                shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);
                for(; shape!=null; shape=shape.getNext()) {
                    if(shape.isSelected()) {
                        colorMask |= (1<<shape.getColor());
                    }
                }
            }
        } else if(sliceStatsDirection==1) {
            if(loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
                shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
                for(; shape!=null; shape=shape.getNext()) {
                    if(shape.isSelected()) {
                        colorMask |= (1<<shape.getColor());
                    }
                }
            }
        } else if(sliceStatsDirection==2) {
            if(loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
                shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
                for(; shape!=null; shape=shape.getNext()) {
                    if(shape.isSelected()) {
                        colorMask |= (1<<shape.getColor());
                    }
                }
            }
        }
        // This pass and the two below scan all three orientations whatever the current direction.
        // Any line whose color bit is set is included, even if it is not selected.
        for(int ctr=0; ctr<volume.getZDim(); ctr++) {
            if(loiManagerAxial.hasShapes(ctr)) {
                shape = loiManagerAxial.getShape(ctr);
                for(; shape!=null; shape=shape.getNext()) {
                    if((colorMask&(1<<shape.getColor()))!=0)
                        ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateLOITimeseriesStats(shape, "axial");
                }
            }
        }
        for(int ctr=0; ctr<volume.getYDim(); ctr++) {
            if(loiManagerCoronal.hasShapes(ctr)) {
                shape = loiManagerCoronal.getShape(ctr);
                for(; shape!=null; shape=shape.getNext()) {
                    if((colorMask&(1<<shape.getColor()))!=0)
                        ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateLOITimeseriesStats(shape, "coronal");
                }
            }
        }
        for(int ctr=0; ctr<volume.getXDim(); ctr++) {
            if(loiManagerSagittal.hasShapes(ctr)) {
                shape = loiManagerSagittal.getShape(ctr);
                for(; shape!=null; shape=shape.getNext()) {
                    if((colorMask&(1<<shape.getColor()))!=0)
                        ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateLOITimeseriesStats(shape, "sagittal");
                }
            }
        }

        if(hasSelectedROIs()) {
            ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateROITimeseriesStats(roiManager.getBuffer(), roiManager.getSelectedROIs());
        }
    }
     
    /**
     * With includePointsAndLines false, only the selected regions are measured. Points and lines
     * are read at the main volume's current timepoint.
     */
    public void doROIVolumeStats(boolean includePointsAndLines) {
		if(includePointsAndLines) {
	        int sliceStatsDirection = mainImage.getSliceDirection();
	        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
	        POI poi;
	        LOIShape shape;
	        byte colorMask = 0;
	        
	        if(sliceStatsDirection==0) {
	            for(int ctr=0; ctr<volume.getZDim(); ctr++) {
	                for(poi = poiManager.getPOIs(ctr,0); poi!=null; poi=poi.getNextAxial()) {
	                    if(poi.isSelected()) {
	                        // The timepoint comes from the main volume even when the current
	                        // screen volume is an overlay.
	                        doPOICalculation(poi, volume.getCurrentTimepoint());
	                    }
	                }
	            }
	        } else if(sliceStatsDirection==1) {
	            for(int ctr=0; ctr<volume.getYDim(); ctr++) {
	                for(poi = poiManager.getPOIs(ctr,1); poi!=null; poi=poi.getNextCoronal()) {
	                    if(poi.isSelected()) {
	                        doPOICalculation(poi, volume.getCurrentTimepoint());
	                    }
	                }
	            }
	        } else if(sliceStatsDirection==2) {
	            for(int ctr=0; ctr<volume.getXDim(); ctr++) {
	                for(poi = poiManager.getPOIs(ctr,2); poi!=null; poi=poi.getNextSagittal()) {
	                    if(poi.isSelected()) {
	                       doPOICalculation(poi, volume.getCurrentTimepoint());
	                    }
	                }
	            }
	        }
	        
	        // collect the colors of the lines selected on the current slice, then process every line of those colors
	        if(sliceStatsDirection==0) {
	            if(loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
	                shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);
	                for(; shape!=null; shape=shape.getNext()) {
	                    if(shape.isSelected()) {
	                        colorMask |= (1<<shape.getColor());
	                    }
	                }
	            }
	        } else if(sliceStatsDirection==1) {
	            if(loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
	                shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
	                for(; shape!=null; shape=shape.getNext()) {
	                    if(shape.isSelected()) {
	                        colorMask |= (1<<shape.getColor());
	                    }
	                }
	            }
	        } else if(sliceStatsDirection==2) {
	            if(loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
	                shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
	                for(; shape!=null; shape=shape.getNext()) {
	                    if(shape.isSelected()) {
	                        colorMask |= (1<<shape.getColor());
	                    }
	                }
	            }
	        }
	        for(int ctr=0; ctr<volume.getZDim(); ctr++) {
	            if(loiManagerAxial.hasShapes(ctr)) {
	                shape = loiManagerAxial.getShape(ctr);
	                for(; shape!=null; shape=shape.getNext()) {
	                    if((colorMask&(1<<shape.getColor()))!=0) {
	                        ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateLOIStats(shape, "axial", volume.getCurrentTimepoint());
	                    }
	                }
	            }
	        }
	        for(int ctr=0; ctr<volume.getYDim(); ctr++) {
	            if(loiManagerCoronal.hasShapes(ctr)) {
	                shape = loiManagerCoronal.getShape(ctr);
	                for(; shape!=null; shape=shape.getNext()) {
	                    if((colorMask&(1<<shape.getColor()))!=0) {
	                        ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateLOIStats(shape, "coronal", volume.getCurrentTimepoint());
	                    }
	                }
	            }
	        }
	        for(int ctr=0; ctr<volume.getXDim(); ctr++) {
	            if(loiManagerSagittal.hasShapes(ctr)) {
	                shape = loiManagerSagittal.getShape(ctr);
	                for(; shape!=null; shape=shape.getNext()) {
	                    if((colorMask&(1<<shape.getColor()))!=0) {
	                        ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateLOIStats(shape, "sagittal", volume.getCurrentTimepoint());
	                    }
	                }
	            }
	        }
	    }

        if(hasSelectedROIs()) {
            ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateROIStats(roiManager.getBuffer(), roiManager.getSelectedROIs());
        }
    }

    /**
     * Bounds are inclusive, and the slice axis is fixed to the current slice. Example: in a
     * 256x256x128 volume at axial slice 40, x runs 0..255, y 0..255 and z 40..40. Any direction
     * other than 0 or 1 is treated as sagittal.
     */
    public void doSliceStats() {
        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
        if(sliceStatsDirection==0) {
            ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateStats(0, volume.getXDim()-1, 0, volume.getYDim()-1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, sliceStatsCurrentSlice, sliceStatsDirection);
        } else if(sliceStatsDirection==1) {
            ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateStats(0, volume.getXDim()-1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getZDim()-1, sliceStatsCurrentSlice, sliceStatsDirection);
        } else {
            ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateStats(sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getYDim()-1, 0, volume.getZDim()-1, sliceStatsCurrentSlice, sliceStatsDirection);
        }
    }


	/**
	 * Records the value at one point as a result line. The point's voxel position goes through
	 * getCurrentCoordinate before being stored with the timepoint.
	 */
	public void doPOICalculation(POI poi, int currentTimepoint) {
		int color = poi.getColor();
		Coordinate4D coor = new Coordinate4D(getCurrentCoordinate(new Coordinate(poi.getX(),poi.getY(),poi.getZ())), currentTimepoint);
		Volume vol = getCurrentScreenVol().getVolume();

		boolean isWorldMode = toolBox.isWorldMode();
		boolean isWorldTransformMode = getCurrentScreenVol().isWorldTransformMode();
		boolean isIndexTransformMode = getCurrentScreenVol().isIndexTransformMode();
		boolean isMMmode = isCurrentScreenVolumeMMmode();
		int transformNumMM = getMMmodeTransformIndex();
		// A transform index of -1 means no MM-mode transform is applied.
		boolean useMMmodeTransform = transformNumMM!=-1;
		// The value is read from the current screen volume but with the main volume's voxel sizes.
		double value = new VolumeOperations(getCurrentScreenVol().getVolume(), this).getPOIValue(poi, isWorldMode, isWorldTransformMode, isIndexTransformMode, isMMmode, useMMmodeTransform, transformNumMM, volume.getXSize(), volume.getYSize(), volume.getZSize(), this, currentTimepoint);

        // The overlay name is added only when the current screen volume is not the main volume.
        // That overlay must then be registered with the overlay manager.
        boolean isOverlay = vol != volume;
        String overlayText = isOverlay ? " (" + overlayManager.getOverlay(vol).getName() + ")" : "";
        String transformText = vol.isIdentityTransform() ? "" : " (Transformed)";
            
        // The point's color must be a valid index into ScreenSlice.roiColorChars.
        String description="ROI ("+ScreenSlice.roiColorChars[color]+") "+"Point"+overlayText+transformText;
		
		mango.getResultsManager().makeLinePOI(this, vol, description, coor, value);
    }
        

	/**
	 * Unlike the volume variants, this measures only selected points and lines on the current
	 * slice of the current direction. Regions are limited to that slice with the same inclusive
	 * bounds as doSliceStats.
	 */
	public void doROISliceStats() {
        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
        POI poi;
        LOIShape shape;
        
        if(sliceStatsDirection==0) {
            for(poi = poiManager.getPOIs(sliceStatsCurrentSlice,0); poi!=null; poi=poi.getNextAxial()) {
                if(poi.isSelected()) {
                    doPOICalculation(poi, volume.getCurrentTimepoint());
                }
            }
        } else if(sliceStatsDirection==1) {
            for(poi = poiManager.getPOIs(sliceStatsCurrentSlice,1); poi!=null; poi=poi.getNextCoronal()) {
                if(poi.isSelected()) {
                   doPOICalculation(poi, volume.getCurrentTimepoint());
                }
            }
        } else if(sliceStatsDirection==2) {
            for(poi = poiManager.getPOIs(sliceStatsCurrentSlice,2); poi!=null; poi=poi.getNextSagittal()) {
                if(poi.isSelected()) {
                    doPOICalculation(poi, volume.getCurrentTimepoint());
                }
            }
        }
        
        if(sliceStatsDirection==0) {
            if(loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
                shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);
                for(; shape!=null; shape=shape.getNext()) {
                    if(shape.isSelected()) {
                        ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateLOIStats(shape, "axial", volume.getCurrentTimepoint());
                    }
                }
            }
        } else if(sliceStatsDirection==1) {
            if(loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
                shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
                for(; shape!=null; shape=shape.getNext()) {
                    if(shape.isSelected()) {
                        ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateLOIStats(shape, "coronal", volume.getCurrentTimepoint());
                    }
                }
            }
        } else if(sliceStatsDirection==2) {
            if(loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
                shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
                for(; shape!=null; shape=shape.getNext()) {
                    if(shape.isSelected()) {
                        ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateLOIStats(shape, "sagittal", volume.getCurrentTimepoint());
                    }
                }
            }
        }
        
        if(hasSelectedROIs()) {
            if(sliceStatsDirection==0) {
                ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateROIStats(roiManager.getBuffer(), roiManager.getSelectedROIs(), 0, volume.getXDim()-1, 0, volume.getYDim()-1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, sliceStatsCurrentSlice, sliceStatsDirection);
            } else if(sliceStatsDirection==1) {
                ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateROIStats(roiManager.getBuffer(), roiManager.getSelectedROIs(), 0, volume.getXDim()-1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getZDim()-1, sliceStatsCurrentSlice, sliceStatsDirection);
            } else {
                ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateROIStats(roiManager.getBuffer(), roiManager.getSelectedROIs(), sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getYDim()-1, 0, volume.getZDim()-1, sliceStatsCurrentSlice, sliceStatsDirection);
            }
        }
    }
    
    public void doAllSliceStats() {
        int sliceStatsDirection = mainImage.getSliceDirection();
        ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateAllSliceStats(sliceStatsDirection);
    }
    
    public void doAllVolumeStats() {
        ImageStats.getImageStats(getCurrentScreenVol().getVolume(), this).calculateAllVolumesStats();
    }

    /**
     * Determines if the slices as viewed in axial view are in forward order
     * (used when painting), based on the slice direction and sense of the
     * volume's orientation string.
     */
    public boolean sliceOrderingIsForwardOrientation() {
        // figure out which direction to increment the slices
        char sliceDir = volume.getOrientationString().charAt(2);
        // Indexes 2 and 5 are read, so the orientation string must have at least six characters.
        // Index 2 holds the slice axis and index 5 holds its sense.
        char sliceSense = volume.getOrientationString().charAt(5);
        // Sagittal stacks count as forward when their sense is '+'. Coronal and axial stacks count
        // as forward when it is '-'. Any axis letter other than 'X' or 'Y' is treated as axial.
        if (sliceDir == 'X') { // sagittal slices
            return (sliceSense == '+');
        } else if (sliceDir == 'Y') { // coronal slices
            return (sliceSense == '-');
        } else { // axial slices
            return (sliceSense == '-');
        }
    }

    /**
     * Removes the last loaded overlay (the overlay on top of others).
     */
    public void removeTopOverlay() {
        // With an empty stack the index is -1, and nothing is removed.
        int index = overlayManager.getNumInStack() - 1;
        if (index >= 0) {
            removeOverlay(index);
        }
    }

    /**
     * Removes the nth overlay (0 = bottom overlay).
     *
     * @param overlayIndex
     *            The overlay to remove where 0 is the bottom overlay.
     */
    public void removeOverlay(int overlayIndex) {
        removeOverlay(overlayManager.getOverlay(overlayIndex));
    }

    /**
     * Removes the given overlay.
     *
     * @param aOverlay
     *            The overlay to remove.
     */
    public void removeOverlay(ScreenVolume aOverlay) {
        // A null overlay is ignored, so no listener, manager or toolbox state is touched.
        if (aOverlay != null) {
            // The overlay's volume is detached first, so it stops sending change events to this
            // viewer once it is gone.
            aOverlay.getVolume().removeListener(this);
            // The index is read before removal, so updateOverlayState receives the position the
            // overlay held in the stack.
            int overlayIndex = overlayManager.getIndex(aOverlay);
            overlayManager.removeOverlay(aOverlay);
            updateOverlays();
            updateOverlayState(overlayIndex);
            updateShowOverlay();
            toolBox.updateOverlayButton();
            toolBox.updateOverlayPopupMenu();
            toolBox.updateSlider();
            clearOverlayData();
            updateScreenSlices();
            updateSurface();
        }
    }

    /**
     * Updates the overlay state after an overlay was removed.
     *
     * @param index
     *            The overlay to change state for at index.
     */
    public abstract void updateOverlayState(int index);

    /**
     * Tells if there is an undoable LOI operation. Examines all three
     * directions in the LOI.
     *
     * @return If there is something to undo.
     */
    public boolean hasUndoLOI() {
        // Returns at the first direction that has an undo step. The order of the checks does not
        // change the result.
        if (loiManagerAxial.hasUndo()) {
            return true;
        }

        if (loiManagerCoronal.hasUndo()) {
            return true;
        }

        if (loiManagerSagittal.hasUndo()) {
            return true;
        }

        return false;
    }

    /**
     * Tells if there is a redoable LOI operation. Examines all three
     * directions in the LOI.
     *
     * @return If there is something to redo.
     */
    public boolean hasRedoLOI() {
        if (loiManagerAxial.hasRedo()) {
            return true;
        }

        if (loiManagerCoronal.hasRedo()) {
            return true;
        }

        if (loiManagerSagittal.hasRedo()) {
            return true;
        }

        return false;
    }

    /**
     * Tells if there is an undoable ROI operation.
     *
     * @return If there is something to undo.
     */
    public boolean hasUndoROI() {
        return roiManager.hasUndo();
    }

    /**
     * Tells if there is a redoable ROI operation.
     *
     * @return If there is something to redo.
     */
    public boolean hasRedoROI() {
        return roiManager.hasRedo();
    }

    /**
     * Tells if there is an undoable POI operation.
     *
     * @return If there is something to undo.
     */
    public boolean hasUndoPOI() {
        return poiManager.hasUndo();
    }

    /**
     * Tells if there is a redoable POI operation.
     *
     * @return If there is something to redo.
     */
    public boolean hasRedoPOI() {
        return poiManager.hasRedo();
    }

    /**
     * Tells if there is an undoable operation (in LOI, POI or ROI).
     *
     * @return If there is something to undo.
     */
    public boolean hasUndo() {
        // Short-circuits, so later managers are not queried once one reports an undo step.
        return (hasUndoPOI() || hasUndoLOI() || hasUndoROI());
    }

    /**
     * Tells if there is a redoable operation (in LOI, POI or ROI).
     *
     * @return If there is something to redo.
     */
    public boolean hasRedo() {
        return (hasRedoPOI() || hasRedoLOI() || hasRedoROI());
    }

    /**
     * Tells if any POI, LOI points or ROI are selected.
     *
     * @return If any interest items are selected.
     */
    public boolean hasSelected() {
        // if any POI, LOI or ROI shape is selected
        return (hasSelectedPOIs() || hasSelectedLOIs() || hasSelectedROIs());
    }

    /**
     * Tells if any ROI is selected.
     *
     * @return If any ROIs are selected.
     */
    public boolean hasSelectedROIs() {
        // if there are selected ROI in volume of interest mode, return true
        if (toolBox.isVOIMode() && roiManager.hasSelected()) {
            // In volume mode any selected ROI counts, whichever slice is on screen.
            return true;
        }

        // if there are selected ROI in slice of interest mode, and the
        // current slice of the main screen is the selected slice, return true
        if (!toolBox.isVOIMode()
                && hasSelectedROIInCurrentSlice()
                && roiManager
                .isSelectedSlice(mainImage.getCurrentSlice(),
                        mainImage.getSliceDirection())) {
            // In slice mode a selection counts only if two things hold: it lies in the main view's
            // current slice, and that slice is also the manager's selected slice for the same
            // direction.
            return true;
        }

        return false;
    }

    /**
     * Tells if there are selected ROIs in the current slice.
     *
     * @return If there are selected ROIs in the current slice.
     */
    public boolean hasSelectedROIInCurrentSlice() {
        // slice direction: 0 = axial, 1 = coronal, otherwise sagittal
        int sliceStatsDirection = mainImage.getSliceDirection();
        // Ranges are inclusive. Each free axis spans 0 to dim-1, and the slice axis is pinned to
        // one index. For a 256x256x128 volume viewed axially at slice 40, the range is x 0..255, y
        // 0..255, z 40..40.
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
        if (sliceStatsDirection == 0) {
            return roiManager.hasSelectedInRange(0, volume.getXDim() - 1, 0,
                    volume.getYDim() - 1, sliceStatsCurrentSlice,
                    sliceStatsCurrentSlice);
        } else if (sliceStatsDirection == 1) {
            // Direction 1 pins y to the current slice.
            return roiManager.hasSelectedInRange(0, volume.getXDim() - 1,
                    sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0,
                    volume.getZDim() - 1);
        } else {
            // Any direction other than 0 or 1 pins x to the current slice.
            return roiManager.hasSelectedInRange(sliceStatsCurrentSlice,
                    sliceStatsCurrentSlice, 0, volume.getYDim() - 1, 0,
                    volume.getZDim() - 1);
        }
    }

    /**
     * Tells if there are any LOI shapes in any slice of any view direction.
     *
     * @return If there are any LOI shapes.
     */
    public boolean loiManagersHaveShapes() {
        return (loiManagerAxial.hasShapes() || loiManagerCoronal.hasShapes() || loiManagerSagittal
                .hasShapes());
    }

    /**
     * Removes all overlays.
     */
    public void removeAllOverlays() {
        ScreenVolume[] allScreenVolumes = overlayManager.getAllOverlays();
        // Walks from the last index down, so overlays leave the stack from the top first. Null
        // entries are skipped.
        for (int ctr = allScreenVolumes.length - 1; ctr >= 0; ctr--) {
            if (allScreenVolumes[ctr] != null) {
                allScreenVolumes[ctr].getVolume().removeListener(this);
                overlayManager.removeOverlay(allScreenVolumes[ctr]);
            }
        }
        updateOverlays();
        // With every overlay gone, the state update starts from index 0.
        updateOverlayState(0);
        toolBox.updateOverlayButton();
        toolBox.updateOverlayPopupMenu();
        toolBox.updateSlider();
        clearOverlayData();
        updateScreenSlices();
        updateSurface();
    }

    /**
     * Selects all the ROIs, POIs, and LOIs.
     */
    public void doSelectAll() {
        selectAllPOIs();
        selectAllLOIs();
        selectAllROIs();

        repaint();
    }

    /**
     * Deselects all the ROIs, POIs, and LOIs.
     */
    public void doDeselectAll() {
        deselectAllPOIs();
        deselectAllLOIs();
        deselectAllROIs();

        repaint();
    }

    /**
     * Deselects all LOI shapes.
     */
    public void deselectAllLOIs() {
        // deselect all in each direction, then notify of the selection change
        loiManagerAxial.deselectAll();
        loiManagerCoronal.deselectAll();
        loiManagerSagittal.deselectAll();

        // Listeners are notified once, after all three directions are cleared, rather than once
        // per direction.
        shapeSelectionChanged();

        repaint();
    }

    /**
     * Selects all ROIs. Depending on whether slices or volumes mode is active,
     * only the ROIs in the selected slice (in slices mode) or the entire volume
     * (in volumes mode) will be selected.
     */
    public void selectAllROIs() {
        // Without any ROI, nothing is selected or repainted.
        if (roiManager.hasROI()) {
            // update currentslice to be the selectedslice
            // (direction 0 = axial, 1 = coronal, 2 = sagittal)
            roiManager.setSelectedSlice(axialImage.getCurrentSlice(), 0);
            // All three selected slices are set to the slices now shown. Later slice-mode checks
            // such as isSelectedSlice, and the bounds in doClearROI, then match the screen.
            roiManager.setSelectedSlice(coronalImage.getCurrentSlice(), 1);
            roiManager.setSelectedSlice(sagittalImage.getCurrentSlice(), 2);

            if (toolBox.isVOIMode()) {
                roiManager.selectAll();
            } else {
                // Slice mode selects only within the main view's current slice, using the same
                // inclusive ranges as hasSelectedROIInCurrentSlice.
                int sliceDirection = mainImage.getSliceDirection();
                int currentSlice = mainImage.getCurrentSlice();
                if (sliceDirection == 0) {
                    roiManager.selectAllInRange(0, volume.getXDim() - 1, 0,
                            volume.getYDim() - 1, currentSlice, currentSlice);
                } else if (sliceDirection == 1) {
                    roiManager.selectAllInRange(0, volume.getXDim() - 1,
                            currentSlice, currentSlice, 0, volume.getZDim() - 1);
                } else {
                    roiManager.selectAllInRange(currentSlice, currentSlice, 0,
                            volume.getYDim() - 1, 0, volume.getZDim() - 1);
                }
            }

            // ROI slices are rebuilt before painting, so the new selection is what gets drawn.
            updateROISlices();
            paintAllSlices();
        }
    }

    /**
     * Asks the user for a coordinate and jumps to it in each of the viewers.
     */
    public void selectCoordinate() {
        if (volume != null) {
            Coordinate coor = getCurrentCoordinate();
            MultiLineDialogPanel dialog = null;

            // if there is more than one timepoint, show selection for timepoint
            boolean showTimepointSelection = getCurrentScreenVol().getVolume()
                    .getNumTimepoints() > 1;
            // The timepoint field is shown one-based, as the current zero-based timepoint plus 1.
            if (showTimepointSelection) {
                dialog = new MultiLineDialogPanel(
                        "Go To Coordinate",
                        new String[] { "X", "Y", "Z", "Timepoint" },
                        true,
                        new String[] { formatter.format(coor.xDbl),
                                formatter.format(coor.yDbl),
                                formatter.format(coor.zDbl),
                                ""
                                        + (getCurrentScreenVol().getVolume()
                                                .getCurrentTimepoint() + 1) },
                        6);
            } else {
                dialog = new MultiLineDialogPanel("Go To Coordinate",
                        new String[] { "X", "Y", "Z" }, true, new String[] {
                                formatter.format(coor.xDbl),
                                formatter.format(coor.yDbl),
                                formatter.format(coor.zDbl) }, 6);
            }
            JOptionPaneFocusable jopf = null;
            boolean isApplet = mango.isApplet();
            // -1 is the default option type
            if (isApplet) {
                // In applet mode the executive owns the dialog; otherwise the frame does.
                jopf = new JOptionPaneFocusable((JOptionPaneUser)getMangoExecutive(), dialog,"Go To Coordinate", -1);
            } else {
                jopf =  new JOptionPaneFocusable(getFrame(), dialog,
                            "Go To Coordinate", -1);
            }
            
            int selection = jopf.show();
            
            
            // Only option 0 applies the input. Any other choice leaves the position unchanged,
            // though the surface is still refreshed below.
            if (selection == 0) {
                String[] input = dialog.getResults();
                if (input != null) {
                    try {
                        // A malformed X, Y or Z is logged and the coordinate stays as it was. The
                        // timepoint is still processed afterwards.
                        setCurrentCoordinate(new Coordinate(Double
                                .parseDouble(input[0]), Double
                                .parseDouble(input[1]), Double
                                .parseDouble(input[2])));
                    } catch (Exception ex) {
                        System.err.println("selectCoordinate(): "
                                + ex.getMessage());
                    }
                    // get timepoint
                    if (showTimepointSelection) {
                        int currentTimepoint = getCurrentTimepoint();
                        try {
                            // get the timepoint the user input
                            currentTimepoint = Integer.parseInt(input[3]);
                        } catch (Exception ex) {
                            System.err.println("selectCoordinate(): "
                                    + ex.getMessage());
                        }
                        // set timepoint to nearest valid value
                        if (currentTimepoint < 1) {
                            currentTimepoint = 1;
                        } else if (currentTimepoint > getCurrentScreenVol()
                                .getVolume().getNumTimepoints()) {
                            currentTimepoint = getCurrentScreenVol().getVolume()
                                    .getNumTimepoints();
                        }
                        // The input is clamped to 1..numTimepoints and converted to a zero-based
                        // index. With 10 timepoints, input 0 gives index 0 and input 15 gives
                        // index 9.
                        setCurrentTimepoint(currentTimepoint - 1,
                                getCurrentScreenVol().getVolume());
                    }
                    // Linked viewers receive the position only after both the coordinate and the
                    // timepoint are applied, in the toolbox's coordinate type.
                    if (isSynced()) {
                        sync(this, getCurrentCoordinate(), toolBox
                                .getCoordinateType());
                    }
                }
            }
            // Runs whether the dialog was confirmed or dismissed.
            updateSurface();
            updateSurfaceColorAtTimepoint();
        }
    }

    /**
     * Gets the timepoint that is currently displayed.
     *
     * @return The timepoint that is currently displayed.
     */
    public int getCurrentTimepoint() {
        return volume.getCurrentTimepoint();
    }

    /**
     * If syncing is enabled, loads the given coordinate in the linked images.
     * Does nothing here.
     *
     * @param viewer
     *            The viewer to sync with.
     * @param coor
     *            The coordinate to jump to.
     * @param labelType
     *            Orientation type to use (e.g., RAS, world coordinates).
     */
    public void sync(MangoSliceViewer viewer, Coordinate coor, int labelType) {
    }

    /**
     * Deletes a point from the LOI.
     */
    public void deleteLOIPoint() {
        if (!isEditingDisabled()) {
            mainImage.deleteLOIPoint();
        }
    }

    /**
     * Deletes the selected POIs, LOIs and ROIs.
     */
    public void doClear() {
        // Clipboard undo state is reset before anything is deleted.
        resetAllClipboardsUndo();
        // Each kind is cleared only when it has a selection, in the order POI, LOI, ROI.
        if (hasSelectedPOIs()) {
            doClearPOI();
        }
        if (hasSelectedLOIs()) {
            doClearLOI();
        }
        if (hasSelectedROIs()) {
            doClearROI();
        }

        repaint();
    }

    /**
     * Deletes ROI pixels in the selected slice, or the entire volume, depending
     * on the mode currently in use.
     */
    public void doClearROI() {
        // While editing is disabled, nothing is cleared.
        if (!isEditingDisabled()) {
            // clearing the voi
            if (toolBox.isVOIMode()) {
                roiManager.clearROI();
            }
            // clearing the sois
            else {
                int sliceDirection = mainImage.getSliceDirection();
                
                int zMin = 0, yMin = 0, xMin = 0, xMax = volume.getXDim(), yMax = volume
                .getYDim(),zMax = volume.getZDim();
                
                // slice direction: 0 = axial, 1 = coronal, 2 = sagittal
                if (sliceDirection == 0) {
                    // The pinned axis uses the manager's selected slice, such as the one set in
                    // selectAllROIs, not the main view's current slice. A direction outside 0..2
                    // leaves the whole volume range in place.
                    zMin = zMax = roiManager.getSelectedSlice(sliceDirection);
                } else if (sliceDirection == 1) {
                    yMin = yMax = roiManager.getSelectedSlice(sliceDirection);
                } else if (sliceDirection == 2) {
                    xMin = xMax = roiManager.getSelectedSlice(sliceDirection);
                } 
                roiManager.clearROI(xMin, xMax, yMin, yMax, zMin, zMax);
            }
        }
    }

    /**
     * Fills inside ROI in the slice.
     */
    public void doFillInsideROI() {
        try {
            int sliceDirection = mainImage.getSliceDirection();
            int sliceNum = mainImage.getCurrentSlice();

            // Bounds are inclusive. Only the axis of the main view's direction is pinned to its
            // current slice.
            int xMin = 0, xMax = volume.getXDim() - 1;
            int yMin = 0, yMax = volume.getYDim() - 1;
            int zMin = 0, zMax = volume.getZDim() - 1;

            // slice direction: 0 = axial, 1 = coronal, 2 = sagittal
            if (sliceDirection == 0) {
                zMax = zMin = sliceNum;
            } else if (sliceDirection == 1) {
                yMax = yMin = sliceNum;
            } else if (sliceDirection == 2) {
                xMax = xMin = sliceNum;
            }

            // create IOTN for operation

            StringBuffer operation = new StringBuffer("0");
            // The fill expression is the constant 0, evaluated against this volume alone.
            Volume[] openVolumesList = { volume };
            // makeReplacements receives the buffer itself, so the string is taken only after it
            // returns.
            double[] parsedValues = ImageOperationTreeNode
                    .makeReplacements(operation);
            ImageOperationTreeNode startNode = ImageOperationTreeNode
                    .makeOperationTree(operation.toString(), parsedValues,
                            openVolumesList);
            startNode.setOriginalOperation("(Inside ROI) 0");
            // The first flag after roiManager is true here, which fills inside the ROI.
            // doFillOutsideROI passes false there and is otherwise the same.
            new VolumeOperations(volume, this).doOperation(startNode, xMin, xMax, yMin, yMax, zMin, zMax, roiManager, true, true, false);

        } catch (Exception ex) {
            // Any failure, including while building the operation tree, is logged and reported in
            // a dialog. Nothing is rethrown.
            System.err.println("Error switching to work file!");
            System.err.println("doFillInsideROI(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!",
                    "Image Operation Failed");
        }
    }

    /**
     * Fills inside ROI in the entire volume.
     */
    public void doFillInsideVOI() {
        try {
            // create IOTN for operation

            StringBuffer operation = new StringBuffer("0");
            Volume[] openVolumesList = { volume };

            double[] parsedValues = ImageOperationTreeNode
                    .makeReplacements(operation);
            ImageOperationTreeNode startNode = ImageOperationTreeNode
                    .makeOperationTree(operation.toString(), parsedValues,
                            openVolumesList);
            startNode.setOriginalOperation("(Inside ROI) 0");
            // Covers every voxel, with each axis running inclusively from 0 to dim-1.
            new VolumeOperations(volume, this).doOperation(startNode, 0, volume.getXDim() - 1, 0, volume
                    .getYDim() - 1, 0, volume.getZDim() - 1, roiManager, true, true, false);
        } catch (Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doFillInsideVOI(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!",
                    "Image Operation Failed");
        }
    }

    /**
     * Fills outside ROI in the slice.
     */
    public void doFillOutsideROI() {
        try {
            int sliceDirection = mainImage.getSliceDirection();
            int sliceNum = mainImage.getCurrentSlice();

            int xMin = 0, xMax = volume.getXDim() - 1;
            int yMin = 0, yMax = volume.getYDim() - 1;
            int zMin = 0, zMax = volume.getZDim() - 1;

            // slice direction: 0 = axial, 1 = coronal, 2 = sagittal
            if (sliceDirection == 0) {
                zMax = zMin = sliceNum;
            } else if (sliceDirection == 1) {
                yMax = yMin = sliceNum;
            } else if (sliceDirection == 2) {
                xMax = xMin = sliceNum;
            }

            // create IOTN for operation

            StringBuffer operation = new StringBuffer("0");
            Volume[] openVolumesList = { volume };

            double[] parsedValues = ImageOperationTreeNode
                    .makeReplacements(operation);
            ImageOperationTreeNode startNode = ImageOperationTreeNode
                    .makeOperationTree(operation.toString(), parsedValues,
                            openVolumesList);
            startNode.setOriginalOperation("(Outside ROI) 0");
            // The false flag after roiManager selects the region outside the ROI.
            new VolumeOperations(volume, this).doOperation(startNode, xMin, xMax, yMin, yMax, zMin, zMax, roiManager, false, true, false);
        } catch (Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doFillOutsideROI(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!",
                    "Image Operation Failed");
        }
    }

    /**
     * Fills outside ROI in the entire volume.
     */
    public void doFillOutsideVOI() {
        try {
            // create IOTN for operation

            StringBuffer operation = new StringBuffer("0");
            Volume[] openVolumesList = { volume };

            double[] parsedValues = ImageOperationTreeNode
                    .makeReplacements(operation);
            ImageOperationTreeNode startNode = ImageOperationTreeNode
                    .makeOperationTree(operation.toString(), parsedValues,
                            openVolumesList);
            startNode.setOriginalOperation("(Outside ROI) 0");
            // Covers the whole volume inclusively, filling outside the ROI.
            new VolumeOperations(volume, this).doOperation(startNode, 0, volume.getXDim() - 1, 0, volume
                    .getYDim() - 1, 0, volume.getZDim() - 1, roiManager, false, true, false);
        } catch (Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doFillOutsideVOI(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!",
                    "Image Operation Failed");
        }
    }

    /**
     * Updates the displayed slices if the volume being displayed was changed
     * elsewhere. The updates must be thread-safe.
     *
     * @param aVolume
     *            The volume that was changed.
     * @param forceUpdate
     *            Force an update even if the volume hasn't changed.
     */
    public void volumeChanged(Volume aVolume, boolean forceUpdate) {
        // thread-safe update of screen slices
        Runnable runner = new Runnable() {
            // This runs later on the Swing event thread, so the image may have been closed in
            // between. isImageLoaded is checked at that point, not when the event arrived.
            public void run() {
                if (isImageLoaded()) {
                    // Without forceUpdate, slices are rebuilt only when the changed volume is a
                    // different object from this viewer's main volume.
                    if (forceUpdate || aVolume != volume) {
                        updateScreenSlices();
                    }
                }
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    /**
     * Updates the manual transformation panel if it is currently visible. This
     * occurs if the transformation was changed elsewhere.
     */
    public void volumeTransformChanged(Volume aVolume) {
        if (transformManualPanel != null) {
            transformManualPanel.reconcileWithViewerTransformState();
        }
    }

    /**
     * Occurs when an in-place image operation has completed to reset the screen
     * volume's max/min.
     */
    public void volumeOperationCompleted(final boolean success,
            boolean dataScalesWereApplied, final String message) {
        // thread-safe update of GUI
        Runnable runner = new Runnable() {
            // The success, scale and message arguments are not used. Only the min/max is
            // recomputed, on the event thread.
            public void run() {
                if (isImageLoaded()) {
                    // reset data min/max
                    ImageStats.getImageStats(screenVol.getVolume()).findMaxMinFast(screenVol, false);
                }
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    /**
     * Flips the image along the given axis.
     *
     * @param flipType
     *            0 to flip left-right, 1 to flip anterior-posterior, any other
     *            value to flip superior-inferior.
     */
    public void flipAlongAxis(int flipType) {
        if (flipType == 0) {
            volume.flipLR();
        } else if (flipType == 1) {
            volume.flipAP();
        } else {
            volume.flipSI();
        }
        // The screen origin is re-read from the volume after the flip and before the slices are
        // rebuilt.
        screenVol.originImage = volume.getOrigin();
        updateScreenSlices();
        paintAllSlices();
    }

    /**
     * Flips the image along the given axis.
     *
     * @param aVolume
     *            The volume to flip.
     * @param flipType
     *            0 to flip left-right, 1 to flip anterior-posterior, any other
     *            value to flip superior-inferior.
     */
    public void flipAlongAxis(Volume aVolume, int flipType) {
        if (flipType == 0) {
            aVolume.flipLR();
        } else if (flipType == 1) {
            aVolume.flipAP();
        } else {
            aVolume.flipSI();
        }

        // This overload leaves screenVol.originImage as it was.
        updateScreenSlices();
        paintAllSlices();
    }

    /**
     * Asks the user for a new origin and sets it on the volume. The origin is
     * a pixel in the image that to a viewer typically indicates the center of
     * the brain, not the center of the image. By setting the origin, the image
     * is aligned in the world coordinate system.
     */
    public void editOrigin() {
        // The current position is offered to the dialog alongside the old origin.
        Coordinate coor = getCurrentCoordinate(screenVol, null, null, false,
                true);
        Coordinate oldImageOrigin = getCurrentCoordinate(screenVol,
                screenVol.originImage, null, false, true);
        Coordinate oldWorldOrigin = getCurrentCoordinate(screenVol,
                screenVol.originImage, null, false, true);

        EditOriginDialogPanel dialog = new EditOriginDialogPanel(isWorldMode(),
                new String[] { oldImageOrigin.xInt + "",
                        oldImageOrigin.yInt + "", oldImageOrigin.zInt + "" },
                new String[] { oldWorldOrigin.xInt + "",
                        oldWorldOrigin.yInt + "", oldWorldOrigin.zInt + "" },
                new String[] { formatter.format(coor.xDbl),
                        formatter.format(coor.yDbl), formatter.format(coor.zDbl) });

        boolean isApplet = mango.isApplet();
        JOptionPaneFocusable jopf = null;
        // -1 is the default option type
        if (isApplet) {
            jopf = new JOptionPaneFocusable((JOptionPaneUser) mango, dialog, "Edit Origin",
                    -1);
        } else {
            jopf =  new JOptionPaneFocusable(getFrame(), dialog, "Edit Origin",
                    -1);
        }

        int selection = jopf.show();
        if (selection == 0) {
            String[] input = dialog.getResult();
            if (input != null) {
                Coordinate result = null;
                try {
                    // If any field fails to parse, the whole input is dropped and the origin stays
                    // unchanged.
                    result = new Coordinate(Double.parseDouble(input[0]),
                            Double.parseDouble(input[1]), Double
                                    .parseDouble(input[2]));
                } catch (Exception ex) {
                    result = null;
                }
                if (result != null) {
                    // Unlike setOriginTo, updateOrigin is not called here.
                    volume.setOrigin(result);
                    screenVol.originImage.setValues(volume.getOrigin());
                }
            }
        }
    }

    /**
     * Sets the origin of the volume to the given coordinate.
     *
     * @param coor
     *            The coordinate to use.
     */
    public void setOriginTo(Coordinate coor) {
        // The screen origin is refreshed from the volume after it is set, and only then does
        // updateOrigin run.
        volume.setOrigin(coor);
        screenVol.originImage.setValues(volume.getOrigin());
        updateOrigin();
    }

    /**
     * Resets the max/min for the current screen volume.
     */
    public void updateImageRange() {
        ImageStats.getImageStats(getCurrentScreenVol().getVolume()).findMaxMinFast(getCurrentScreenVol(), false);
    }



    // getters
    public boolean isIndexTransformMode() {
        return screenVol.isIndexTransformMode();
    }

    public boolean isWorldTransformMode() {
        return screenVol.isWorldTransformMode();
    }

    public boolean isUsingTransform() {
        // Transform index 0 means no transform is applied.
        return screenVol.getIndex() > 0;
    }

    public void convertMMToWorldCoordinate(Coordinate coor) {
        // Maps x as (x/xSize - origin.x) * xSize but y and z as (origin - v/size) * size, so y and
        // z come out mirrored about the origin. For example, with sizes of 2 and an origin of (10,
        // 20, 30), an input of (30, 10, 8) becomes (10, 30, 52).
        coor.setValues((coor.xDbl / volume.getXSize() - screenVol.originImage.xInt)
                        * volume.getXSize(),
                (screenVol.originImage.yInt - coor.yDbl / volume.getYSize())
                        * volume.getYSize(),
                (screenVol.originImage.zInt - coor.zDbl / volume.getZSize())
                        * volume.getZSize());
    }

    // ui
    public void setShowCrosssectionMarker(boolean bool) {
        axialImage.setShowCrosssectionMarker(bool);
        coronalImage.setShowCrosssectionMarker(bool);
        sagittalImage.setShowCrosssectionMarker(bool);
        mainImage.repaintInternal();
    }

    public void updateCrosssection(Point2D aPoint, boolean isMM, int direction) {
        axialImage.updateCrosssectionMarker(aPoint, isMM, direction);
        coronalImage.updateCrosssectionMarker(aPoint, isMM, direction);
        sagittalImage.updateCrosssectionMarker(aPoint, isMM, direction);
        mainImage.repaintInternal();
    }

    /**
     * Direction 0 (axial) uses x and y, direction 1 (coronal) uses x and z, and any other value is
     * treated as sagittal, using y and z. The three methods that follow use the same mapping.
     */
    public double getXSize(int sliceDirection) {
        if (sliceDirection == 0)
            return getXSize();
        else if (sliceDirection == 1)
            return getXSize();
        else
            return getYSize();
    }

    public double getYSize(int sliceDirection) {
        if (sliceDirection == 0)
            return getYSize();
        else if (sliceDirection == 1)
            return getZSize();
        else
            return getZSize();
    }

    public int getXDim(int sliceDirection) {
        if (sliceDirection == 0)
            return getXDim();
        else if (sliceDirection == 1)
            return getXDim();
        else
            return getYDim();
    }

    public int getYDim(int sliceDirection) {
        if (sliceDirection == 0)
            return getYDim();
        else if (sliceDirection == 1)
            return getZDim();
        else
            return getZDim();
    }

    public int getXDim() {
        return volume.getXDim();
    }

    public int getYDim() {
        return volume.getYDim();
    }

    public int getZDim() {
        return volume.getZDim();
    }

    public double getXSize() {
        return volume.getXSize();
    }

    public double getYSize() {
        return volume.getYSize();
    }

    public double getZSize() {
        return volume.getZSize();
    }

    public LOIManager getLOIManagerAxial() {
        return loiManagerAxial;
    }

    public LOIManager getLOIManagerCoronal() {
        return loiManagerCoronal;
    }

    public LOIManager getLOIManagerSagittal() {
        return loiManagerSagittal;
    }


    public ROI[] getAllSelectedROIs() {
        POI[] pois = poiManager.getAllSelectedPOIs();

        LOIShape[] loisAxial = loiManagerAxial.getAllSelected();
        LOIShape[] loisCoronal = loiManagerCoronal.getAllSelected();
        LOIShape[] loisSagittal = loiManagerSagittal.getAllSelected();

        int totalCount = 0;
        ROI[] rois = roiManager.getAllSelectedROIs();

        if (rois != null && rois.length > 0)
            totalCount += rois.length;

        if (pois != null && pois.length > 0)
            totalCount += pois.length;

        if (loisAxial != null && loisAxial.length > 0)
            totalCount += loisAxial.length;

        if (loisCoronal != null && loisCoronal.length > 0)
            totalCount += loisCoronal.length;

        if (loisSagittal != null && loisSagittal.length > 0)
            totalCount += loisSagittal.length;

        // Returns null, not an empty array, when nothing is selected.
        ROI[] allSelectedROIs = null;

        if (totalCount > 0) {
            allSelectedROIs = new ROI[totalCount];

            int index = 0;

            // The copy order (POIs, then axial, coronal and sagittal LOIs, then ROIs) differs from
            // the counting order. Callers see this order. Each copy guard must match its counting
            // guard, or the array is over- or under-filled.
            if (pois != null && pois.length > 0)
                for (int ctr = 0; ctr < pois.length; ctr++)
                    allSelectedROIs[index++] = pois[ctr];

            if (loisAxial != null && loisAxial.length > 0)
                for (int ctr = 0; ctr < loisAxial.length; ctr++)
                    allSelectedROIs[index++] = loisAxial[ctr];

            if (loisCoronal != null && loisCoronal.length > 0)
                for (int ctr = 0; ctr < loisCoronal.length; ctr++)
                    allSelectedROIs[index++] = loisCoronal[ctr];

            if (loisSagittal != null && loisSagittal.length > 0)
                for (int ctr = 0; ctr < loisSagittal.length; ctr++)
                    allSelectedROIs[index++] = loisSagittal[ctr];

            if (rois != null && rois.length > 0)
                for (int ctr = 0; ctr < rois.length; ctr++)
                    allSelectedROIs[index++] = rois[ctr];
        }

        return allSelectedROIs;
    }


    /* event actions */
    // navigation
    public void setMainSliceDirection(int sliceType) {
        boolean mainShow = mainImage.getShowCrosshairs();
        boolean leftShow = lowerImageLeft.getShowCrosshairs();
        boolean rightShow = lowerImageRight.getShowCrosshairs();

        if (sliceType == 0) {
            mainImage = axialImage;
            lowerImageLeft = coronalImage;
            lowerImageRight = sagittalImage;
        } else if (sliceType == 1) {
            mainImage = coronalImage;
            lowerImageLeft = sagittalImage;
            lowerImageRight = axialImage;
        } else {
            mainImage = sagittalImage;
            lowerImageLeft = axialImage;
            lowerImageRight = coronalImage;
        }

        // Crosshair visibility stays with the screen position (main, lower left, lower right), not
        // with the slice that moves into it.
        mainImage.setShowCrosshairs(mainShow);
        lowerImageLeft.setShowCrosshairs(leftShow);
        lowerImageRight.setShowCrosshairs(rightShow);

        // The flags are (main, lower left, lower right). Exactly one is true for each position.
        mainImage.setMainImageState(true, false, false);
        lowerImageLeft.setMainImageState(false, true, false);
        lowerImageRight.setMainImageState(false, false, true);

        // The transforms are computed before the toolbox label update as well as after it, so that
        // update runs against the new layout.
        calculateScreenSliceTransforms();

        toolBox.updateMouseLabelOutOfBounds();

        calculateScreenSliceTransforms();
        updateScreenSlices();
        updateROISlices();
        paintAllSlices();
    }


    public void setOriginalSliceNumber(int sliceNum) {
        // The third character of the orientation string picks the axis the original slices were
        // stacked along: 'X' is sagittal, 'Y' is coronal, and anything else is axial. The string
        // must have at least three characters.
        char sliceDir = volume.getOrientationString().charAt(2);

        if (sliceDir == 'X')
            setSagittalSliceNumber(sliceNum);
        else if (sliceDir == 'Y')
            setCoronalSliceNumber(sliceNum);
        else
            setAxialSliceNumber(sliceNum);

        updateViewer();
    }

    public boolean setMainSliceNumber(int sliceNum) {
        boolean changed = mainImage.setCurrentSlice(sliceNum);

        // After the main view moves, the crosshairs of the other two views are re-placed from the
        // current slice indices. getMainSliceType only returns 0 to 2, so one branch always runs.
        if (getMainSliceType() == 0) {
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
                    axialImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),
                    axialImage.getCurrentSlice());
        } else if (getMainSliceType() == 1) {
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
                    coronalImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),
                    axialImage.getCurrentSlice());
        } else if (getMainSliceType() == 2) {
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
                    coronalImage.getCurrentSlice());
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
                    axialImage.getCurrentSlice());
        }

        repaint();

        return changed;
    }

    // 0 = axial, 1 = coronal, 2 = sagittal
    public int getMainSliceType() {
        // Any main view that is neither axial nor coronal is reported as 2 (sagittal).
        if (mainImage == axialImage)
            return 0;
        else if (mainImage == coronalImage)
            return 1;
        else
            return 2;
    }

    /* event actions */
    public void updateSelectedBoundsAndHandles() {
        axialImage.updateSelectedBoundsAndHandles();
        coronalImage.updateSelectedBoundsAndHandles();
        sagittalImage.updateSelectedBoundsAndHandles();
    }

    public void roiSelectionHasChanged() {
        // The work is deferred to the Swing event thread, so this may be called from any thread.
        // The dialogs are told before the slices are rebuilt and repainted.
        Runnable runner = new Runnable() {
            public void run() {
                // update timeseries dialog
                if (timeseries.getParentFrame() != null) {
                    // The parent frame must be a TimeseriesDialog, or this cast throws.
                    TimeseriesDialog frame = (TimeseriesDialog) timeseries
                            .getParentFrame();
                    frame.selectionChanged();
                }

                if (histogram.getParentFrame() != null) {
                    HistogramDialog frame = (HistogramDialog) histogram
                            .getParentFrame();
                    frame.selectionChanged();
                }

                updateScreenSlices();
                updateFrameMenu();

                updateROISlices();

                paintAllSlices();
            }
        };

        SwingUtilities.invokeLater(runner);
    }

    public void roiHasChanged(ROI aROI, String message) {
        Runnable runner = new Runnable() {
            public void run() {
                updateScreenSlices();
                updateFrameMenu();

                updateROISlices();

                paintAllSlices();

                // The ROIs are reset only after the slices have been repainted from them.
                roiManager.resetROIs();

                if (timeseries.getParentFrame() != null) {
                    TimeseriesDialog frame = (TimeseriesDialog) timeseries
                            .getParentFrame();
                    frame.roiChanged(aROI);

                }

                // roiCounts may be null. The histogram, timeseries and crosssection objects are
                // used without null checks.
                if (roiCounts != null && roiCounts.isVisible()) {
                    roiCounts.updateCounts();
                }
            }
        };

        SwingUtilities.invokeLater(runner);
    }

    public void shapeSelectionChanged() {
        if (crosssection.getParentFrame() != null) {
            crosssection.shapeSelectionChanged();
        }

        // update timeseries dialog
        if (timeseries.getParentFrame() != null) {
            TimeseriesDialog frame = (TimeseriesDialog) timeseries
                    .getParentFrame();
            frame.selectionChanged();
        }
    }

    public void shapeChangingStopped(LOIShape aShape) {
    }

    public void shapeChanged(LOIShape aShape) {
        if (crosssection.getParentFrame() != null) {
            crosssection.shapeChanged(aShape);
        }

        // update timeseries dialog
        if (timeseries.getParentFrame() != null) {
            TimeseriesDialog frame = (TimeseriesDialog) timeseries
                    .getParentFrame();
            frame.roiChanged(aShape);

        }
    }

    public void shapeAdded(LOIShape aShape) {
        if (roiCounts != null && roiCounts.isVisible()) {
            roiCounts.updateCounts();
        }
    }

    public void shapeDeleted(LOIShape aShape) {
        if (roiCounts != null && roiCounts.isVisible()) {
            roiCounts.updateCounts();
        }
    }

    /* code, routines, non-event actions */


    protected void initializePOIManager() {
        // Needs the volume and all three slice views to exist already. All three views share the
        // same two managers.
        poiManager = new POIManager(volume.getXDim(), volume.getYDim(),
                volume.getZDim(), volume.getXSize(), volume.getYSize(),
                volume.getZSize(), this);
        poiManagerSpecial = new POISpecialManager(volume.getXDim(),
                volume.getYDim(), volume.getZDim(), this);

        axialImage.setPOIManager(poiManager, poiManagerSpecial);
        coronalImage.setPOIManager(poiManager, poiManagerSpecial);
        sagittalImage.setPOIManager(poiManager, poiManagerSpecial);
    }

    // create and set the LOI manager in all slices
    protected void initializeLOIManagers() {
        // Each manager is sized by the number of slices along its view's normal: axial by Z,
        // coronal by Y and sagittal by X.
        loiManagerAxial = new LOIManager(volume.getZDim(),
                0, this);
        loiManagerCoronal = new LOIManager(volume.getYDim(),
                1, this);
        loiManagerSagittal = new LOIManager(volume.getXDim(),
                2, this);

        // Each view gets its own manager first, followed by the other two in axial, coronal,
        // sagittal rotation.
        axialImage.setLOIManager(loiManagerAxial, loiManagerCoronal,
                loiManagerSagittal);
        coronalImage.setLOIManager(loiManagerCoronal, loiManagerSagittal,
                loiManagerAxial);
        sagittalImage.setLOIManager(loiManagerSagittal, loiManagerAxial,
                loiManagerCoronal);

        // The special managers mirror the same sizing and direction codes, but each view receives
        // only its own.
        loiManagerAxialP = new LOISpecialManager(volume.getZDim(),
                0);
        loiManagerCoronalP = new LOISpecialManager(volume.getYDim(),
                1);
        loiManagerSagittalP = new LOISpecialManager(volume.getXDim(),
                2);

        axialImage.setLOISpecialManager(loiManagerAxialP);
        coronalImage.setLOISpecialManager(loiManagerCoronalP);
        sagittalImage.setLOISpecialManager(loiManagerSagittalP);
    }

    // toggle views
    public void toggleSliceViews(boolean ccw) {
        if (isNavigationDisabled())
            return;

        mango.clearActivePolylines();
        boolean mainShow = mainImage.getShowCrosshairs();
        boolean leftShow = lowerImageLeft.getShowCrosshairs();
        boolean rightShow = lowerImageRight.getShowCrosshairs();
        if (!ccw) {
            // Clockwise rotation: main takes lower left, lower left takes lower right, and lower
            // right takes the old main. For example, axial/coronal/sagittal becomes
            // coronal/sagittal/axial.
            ScreenSlice tempScreenSlice = mainImage;
            mainImage = lowerImageLeft;
            lowerImageLeft = lowerImageRight;
            lowerImageRight = tempScreenSlice;

            mainImage.setShowCrosshairs(mainShow);
            lowerImageLeft.setShowCrosshairs(leftShow);
            lowerImageRight.setShowCrosshairs(rightShow);
        } else {
            // Counter-clockwise rotation: main takes lower right, lower left takes the old main,
            // and lower right takes the old lower left. For example, axial/coronal/sagittal
            // becomes sagittal/axial/coronal.
            ScreenSlice tempScreenSlice = lowerImageLeft;
            lowerImageLeft = mainImage;
            mainImage = lowerImageRight;
            lowerImageRight = tempScreenSlice;

            mainImage.setShowCrosshairs(mainShow);
            lowerImageLeft.setShowCrosshairs(leftShow);
            lowerImageRight.setShowCrosshairs(rightShow);
        }

        mainImage.setMainImageState(true, false, false);
        lowerImageLeft.setMainImageState(false, true, false);
        lowerImageRight.setMainImageState(false, false, true);

        // The ruler and angle shapes are moved to the new main direction, so they are drawn on the
        // view now in front.
        if (isShowingRuler()) {
            rulerShape.setSliceDirection(getMainSliceDirection());
        }

        if (isShowingAngle()) {
            angleShape.setSliceDirection(getMainSliceDirection());
        }

        // Sync is called after the views are reassigned, so it reports the new layout.
        if (isSynced()) {
            sync(this, getCurrentCoordinate(), toolBox.getCoordinateType());
        }

        toolBox.updateMouseLabelOutOfBounds();

        calculateScreenSliceTransforms();
        updateScreenSlices();
        updateROISlices();
        crosssection.shapeSelectionChanged();
        updateSurface();
        paintAllSlices();
    }

    public void updateSurfaceShapeVisibility() {
    }

    public void clearPolyLine() {
        if (!isEditingDisabled()) {
            mainImage.clearPolyLine();
            mainImage.repaintInternal();
        }
    }

    // navigation
    public int getAxialSliceNumber() {
        return axialImage.getCurrentSlice();
    }

    public int getCoronalSliceNumber() {
        return coronalImage.getCurrentSlice();
    }

    public int getSagittalSliceNumber() {
        return sagittalImage.getCurrentSlice();
    }

    public void moveToCenter() {
        // Integer division is used, so an odd dimension rounds down (5 gives 2). The result is
        // taken as indices, not millimetres.
        setCurrentCoordinate(new Coordinate(volume.getXDim() / 2,
                volume.getYDim() / 2, volume.getZDim() / 2), true, -1);
    }

    public void moveToOrigin() {
        setCurrentCoordinate(getOrigin(), true, -1);
    }


    public ROI[] getAllUsedROIs() {
        return roiManager.getAllUsedROIs();
    }

    public void setCurrentCoordinate(Coordinate coor, int labelType) {
        setCurrentCoordinate(coor, false, labelType);
    }

    public void setCurrentCoordinate(Coordinate coor) {
        setCurrentCoordinate(coor, false, -1);
    }

    public void setCurrentIndex(Coordinate coor) {
        // Label type 0 together with indexOnly forces the index path.
        setCurrentCoordinate(coor, true, 0);
    }


    public void setCurrentCoordinate(Coordinate coor, boolean indexOnly,
                                     int labelType) {
        // This is a silent no-op for a null coordinate, before all three slice views exist, or
        // while navigation is disabled.
        if (coor == null || axialImage == null || coronalImage == null
                || sagittalImage == null || isNavigationDisabled()) {
            return;
        }

        // Any exception is printed and swallowed, and the caller gets no signal. Slices that were
        // set before the failure keep their new values.
        try {
            // if we can't input labelType, just grab from the toolbox
            if (labelType == -1)
                labelType = toolBox.getCoordinateType();

            // label type 0 is a plain index; anything else is converted from mm via the image origin
            if (labelType != 0 && !indexOnly) {
                Coordinate origin = screenVol.originImage;
                // Millimetres are converted to slice indices about the image origin, with y and z
                // inverted and x not. For example, with sizes of 2, an origin of (10, 20, 30) and
                // coor (4, 6, 8): sagittal is 4/2+10 = 12, coronal is 20-6/2 = 17 and axial is
                // 30-8/2 = 26.
                boolean axi = axialImage.setCurrentSlice((int) Math.round(origin.zInt
                        - coor.zDbl / volume.getZSize()));
                boolean cor = coronalImage.setCurrentSlice((int) Math.round(origin.yInt
                        - coor.yDbl / volume.getYSize()));
                boolean sag = sagittalImage
                        .setCurrentSlice((int) Math.round(coor.xDbl / volume
                                .getXSize() + origin.xInt));

                // A view's crosshair is placed at the other two views' indices. It is only moved
                // when both of those setCurrentSlice calls returned true.
                if (cor && sag) {
                    axialImage.setCrosshairPosition((int) Math.round(coor.xDbl
                            / volume.getXSize() + origin.xInt),
                            (int) Math.round(origin.yInt - coor.yDbl
                                    / volume.getYSize()));
                }

                if (axi && sag) {
                    coronalImage.setCrosshairPosition((int) Math.round(coor.xDbl
                            / volume.getXSize() + origin.xInt),
                            (int) Math.round(origin.zInt - coor.zDbl
                                    / volume.getZSize()));
                }

                if (axi && cor) {
                    sagittalImage.setCrosshairPosition((int) Math.round(origin.yInt
                            - coor.yDbl / volume.getYSize()), (int) Math
                            .round(origin.zInt - coor.zDbl / volume.getZSize()));
                }
            } else {
                // Index path: the coordinate values are rounded straight to slice and crosshair
                // indices, with no origin or voxel size applied.
                boolean axi = axialImage.setCurrentSlice((int) Math.round(coor.zDbl));
                boolean cor = coronalImage.setCurrentSlice((int) Math.round(coor.yDbl));
                boolean sag = sagittalImage.setCurrentSlice((int) Math.round(coor.xDbl));

                if (cor && sag)
                    axialImage.setCrosshairPosition((int) Math.round(coor.xDbl),
                            (int) Math.round(coor.yDbl));

                if (axi && sag)
                    coronalImage.setCrosshairPosition((int) Math.round(coor.xDbl),
                            (int) Math.round(coor.zDbl));

                if (axi && cor)
                    sagittalImage.setCrosshairPosition((int) Math.round(coor.yDbl),
                            (int) Math.round(coor.zDbl));
            }
        } catch (Exception ex) {
            System.err.println("setCurrentCoordinate(): " + ex.getMessage());
        }
    }


    public OverlayManager getOverlayManager() {
        return overlayManager;
    }


    public abstract boolean isTempImage();

    public int getSliceNumberInSliceDirection() {
        // This uses the same axis letter as setOriginalSliceNumber and returns the current index
        // in the view along that axis.
        char sliceDir = volume.getOrientationString().charAt(2);
        int sliceNum = 0;

        if (sliceDir == 'X')
            sliceNum = sagittalImage.getCurrentSlice();
        else if (sliceDir == 'Y')
            sliceNum = coronalImage.getCurrentSlice();
        else
            sliceNum = axialImage.getCurrentSlice();

        return sliceNum;
    }

	// Y and Z world axes run opposite to the index axes
	public void convertWorldToIndexCoordinate(Coordinate c) {
		// World millimetres become voxel indices by dividing by the voxel size and adding the
		// origin index, then rounding. For example, x = 10 mm, xSize = 2 and origin x = 45 give
		// 50, while y = 10 mm, ySize = 2 and origin y = 54 give 49.
		c.setValues(Math.round((c.xDbl / volume.getXSize()
				+ screenVol.originImage.xInt)), Math
				.round((c.yDbl / -volume.getYSize()
						+ screenVol.originImage.yInt)), Math
				.round((c.zDbl / -volume.getZSize()
						+ screenVol.originImage.zInt)));
	}

	/**
	 * The old manager and buffer are released before the collection is requested, so their memory
	 * can be reclaimed before the new manager allocates.
	 */
	public void clearROI() {
		roiManager = null;
		roiBuffer = null;
		System.gc();

		initializeROIManager();
	}

	/**
	 * The volume must be loaded before this runs, because its dimensions size the manager.
	 */
	protected void initializeROIManager() {
		roiManager = new ROIManager(
				this,
				mango.getEditClipboard(),
				volume.getXDim(),
				volume.getYDim(),
				volume.getZDim());
		// The tool box must implement ProgressBarListener, or this cast throws.
		roiManager.setProgressBarListener(
				(ProgressBarListener) (toolBox));
		roiManager.setCurrentROI(toolBox.getROIColor());
	}

	public boolean isNavigationDisabled() {
		return navigationDisabled;
	}

	public void setNavigationDisabled(boolean bool) {
		navigationDisabled = bool;
	}

	public boolean isCleared() {
		return isCleared;
	}

	public void coordinateTypeSelectionChanged(boolean forceSurfaceUpdate) {
		reconcileOverlayTimeseries();
		if (crosssection.getParentFrame() != null) {
			crosssection.updateCrosssection();
		}
		if (timeseries.getParentFrame() != null) {
			timeseries.updateTimeseries();
		}
		if (transformManualPanel != null) {
			transformManualPanel.updateViewer(false);
		}
	}

	/**
	 * Slot indices 0, 1 and 2 are the axial, coronal and sagittal slices.
	 */
	public void updateVOIMode() {
		roiManager.setSelectedSlice(axialImage.getCurrentSlice(), 0);
		roiManager.setSelectedSlice(coronalImage.getCurrentSlice(), 1);
		roiManager.setSelectedSlice(sagittalImage.getCurrentSlice(), 2);

		HistogramDialog histogramFrame = (HistogramDialog) histogram
				.getParentFrame();

		if (histogramFrame != null && histogramFrame.isVisible()) {
			histogramFrame.updateVOIButtonsText();
		}
		updateHistogramDialog();

		updateROISlices();
		paintAllSlices();
		updateFrameMenu();
	}

	public void setShowLowerCrosshairs(boolean bool) {
		showLowerCrosshairs = bool;
		lowerImageLeft.setShowCrosshairs(showLowerCrosshairs);
		lowerImageRight.setShowCrosshairs(showLowerCrosshairs);
	}

	public void setShowMainCrosshairs(boolean bool) {
		showMainCrosshairs = bool;
		mainImage.setShowCrosshairs(showMainCrosshairs);
	}

	@Override
	public void paintComponent(Graphics g) {
		// While stopped, even the background clear of the superclass is skipped.
		if (stopPainting)
			return;
		super.paintComponent(g);
	}

	/**
	 * Only the flags change here; nothing is repainted.
	 */
	public void hideROI() {
		showROIMask = false;
		showROIEdge = false;
	}
	
	public boolean isShowingAllOverlay() {
		return showAllOverlay;
	}

	public boolean isShowingCurrentOverlay() {
		return showCurrentOverlay;
	}
	
	public void setShowCurrentOverlay(boolean bool) {
		showCurrentOverlay = bool;
	}
	
	public void setShowAllOverlay(boolean bool) {
		showAllOverlay = bool;
	}
	
	
	/**
	 * Flags are stored before updateShowOverlay, which reads them. Cached overlay data is cleared
	 * before the slices are redrawn.
	 */
	public void setShowOverlay(boolean boolCurrent, boolean boolAll) {
		showCurrentOverlay = boolCurrent;
		showAllOverlay = boolAll;

		updateShowOverlay();
		toolBox.updateOverlayPopupMenu();
		toolBox.updateOverlayButton();

		clearOverlayData();

		updateScreenSlices();
	}
	

	/**
	 * Current-overlay mode takes precedence over show-all. The overlay code is 1-based, and a code
	 * of 0 or less leaves every overlay hidden.
	 */
	public void updateShowOverlay() {
		overlayManager.hideAll();

		if (showCurrentOverlay) {
			int currentOverlay = getCurrentOverlayCode();

			if (currentOverlay > 0)
				overlayManager.getOverlay(currentOverlay - 1).setHiddenState(
						false);
		}
		else if (showAllOverlay) {
			overlayManager.showAll();
		}
	}

	
	public LOIShape getCurrentCrosssectionShape() {
		return crosssection.getCurrentShape();
	}

	public boolean isShowingCrosssection() {
		return crosssection.getParentFrame() != null;
	}

	public void deselectAllPOIs() {
		poiManager.deselectAll();
		
		if (timeseries.getParentFrame() != null) {
			((TimeseriesDialog) timeseries.getParentFrame()).selectionChanged();
		}
	}

	public void selectAllPOIs() {
		poiManager.selectAll();
		
		if (timeseries.getParentFrame() != null) {
			((TimeseriesDialog) timeseries.getParentFrame()).selectionChanged();
		}
	}

	public void selectAllLOIs() {
		loiManagerAxial.selectAll();
		loiManagerCoronal.selectAll();
		loiManagerSagittal.selectAll();
		shapeSelectionChanged();
		repaint();
	}

	/**
	 * Builds the buffer lazily and initializes it at most once. Later calls return the same
	 * instance.
	 */
	public FilterBuffer initializeFilters() {
		if (filterBuffer == null) {
			makeFilterBuffers();
		}

		if (!filterBuffer.isInitialized()) {
			filterBuffer.initialize();
		}

		return filterBuffer;
	}
	
	public void makeFilterBuffers() {
		ImageDimensions id = volume.getImageDimensions();
		ImageType it = volume.getImageType();

		int sliceSize = id.getNumVoxelsSlice();
		int numBytes = it.getNumBytesPerVoxel();
		int numType = it.getByteType();

		filterBuffer = new FilterBuffer(volume, sliceSize,
				numType, numBytes, volume.getWorkBuffers(), (float) volume.getVolumeIntercept());
	}

	/**
	 * In VOI mode every selected point is removed. Otherwise only selected points on the current
	 * main slice are removed.
	 */
	public void doClearPOI() {
		if (isVOIMode()) {
			poiManager.removeSelectedPOIs();
		}
		else {
			poiManager.removeSelectedPOIsInSlice(getMainSliceNumber(), getMainSliceDirection());
		}
		repaint();

		if (timeseries.getParentFrame() != null) {
			((TimeseriesDialog) timeseries.getParentFrame()).selectionChanged();
		}
	}

	/**
	 * In VOI mode the selection is cleared in all three orientations. Otherwise it is cleared only
	 * on the main slice.
	 */
	public void doClearLOI() {
		if (isVOIMode()) {
			loiManagerAxial.clearSelectedLOIs();
			loiManagerCoronal.clearSelectedLOIs();
			loiManagerSagittal.clearSelectedLOIs();
		}
		else {
			mainImage.getLOIManager().clearSelectedLOIsInSlice(
					getMainSliceNumber());
		}
		repaint();
	}

	public boolean hasSelectedPOIs() {
		return poiManager.hasSelected();
	}

	public boolean hasSelectedLOIs() {
		return loiManagerAxial.hasSelectedShapes() || loiManagerCoronal.hasSelectedShapes() || loiManagerSagittal.hasSelectedShapes();
	}

	public Crosssection getCrosssection() {
		return crosssection;
	}

	public Timeseries getTimeseries() {
		return timeseries;
	}
	
	public ROICounts getROICounts() {
		return roiCounts;
	}
	
	public ClusterAnalysis getClusterAnalysis() {
		return clusterAnalysis;
	}
	
	public LogicalManager getLogicalManager() {
		return logicalManager;
	}

	public ROICounts makeROICounts() {
		roiCounts = new ROICounts(mango, this);
		associateWindow(roiCounts);
		return roiCounts;
	}

	public ClusterAnalysis makeClusterAnalysis() {
		clusterAnalysis = new ClusterAnalysis(mango, this);
		associateWindow(clusterAnalysis);
		return clusterAnalysis;
	}
	
	public LogicalManager makeLogicalManager() {
		logicalManager = new LogicalManager(mango, this);
		associateWindow(logicalManager);
		return logicalManager;
	}

	/**
	 * Posted with invokeLater so the histogram is updated on the event dispatch thread whatever
	 * thread calls this.
	 */
	public void histogramCalculationFinished() {
		Runnable runner = new Runnable() {
			public void run() {
				histogram.finishedCalculation();
			}
		};
		SwingUtilities.invokeLater(runner);
	}

	public boolean isViewerInitialized() {
		return viewerInitialized;
	}

	public boolean isImageLoaded() {
		return imageLoaded;
	}

	public boolean isShowingOrientation() {
		return showOrientation;
	}
	
	public void setShowOrientation(boolean bool) {
		showOrientation = bool;
		axialImage.setShowOrientation(bool);
		coronalImage.setShowOrientation(bool);
		sagittalImage.setShowOrientation(bool);
		paintAllSlices();
	}

	public boolean isShowingLowerCrosshairs() {
		return showLowerCrosshairs;
	}

	public boolean isShowingMainCrosshairs() {
		return showMainCrosshairs;
	}

	public void setImageLoaded(boolean bool) {
		imageLoaded = bool;
	}

	public int getOrientationCertainty() {
		return orientationCertainty;
	}

	public void setOrientationCertainty(int val) {
		orientationCertainty = val;
	}
	

	public void setStopPaintingState(boolean bool) {
		stopPainting = bool;
	}

	public abstract void loadImage(URI imagePath, boolean backImage);

	/**
	 * Any bar still running is driven to 100 before a new one replaces it, so only one
	 * indeterminate bar stays open.
	 */
	public void startIndeterminateProgressBar() {
		Runnable runner = new Runnable() {
			public void run() {
				if (pbIndeterminate != null) {
					pbIndeterminate.setValue(100);
				}

				pbIndeterminate = new ProgressBar(
						(ProgressBarListener) (toolBox), "");
				pbIndeterminate.init(0, 0, 100);
				pbIndeterminate.setValue(1);
				pbIndeterminate.setIndeterminateMode(true);
			}
		};
		SwingUtilities.invokeLater(runner);
	}

	/**
	 * Does nothing if no bar was started. The reference is kept, so a later start finishes it
	 * again first.
	 */
	public void endIndeterminateProgressBar() {
		Runnable runner = new Runnable() {
			public void run() {
				if (pbIndeterminate != null) {
					pbIndeterminate.setValue(100);
				}
			}
		};
		SwingUtilities.invokeLater(runner);
	}
	
	public int getNumOverlays() {
		return overlayManager.getNumInStack();
	}
	
	public int getLongestDim() {
		return longestDim;
	}
	
	public double getLongestDimSize() {
		return longestDimSize;
	}

	/**
	 * Picks the axis with the largest physical extent (dimension times voxel size). On a tie the
	 * earlier axis is kept, so X wins over Y and Y over Z. For example, 256 x 1.0, 256 x 1.0 and
	 * 60 x 3.0 keep X with 256 mm.
	 */
	protected void setLongestDim() {
		longestDim = volume.getXDim();
		longestDimSize = volume.getXSize();
		
		if (volume.getYDim() * volume.getYSize() > longestDim
				* longestDimSize) {
			longestDim = volume.getYDim();
			longestDimSize = volume.getYSize();
		}

		if (volume.getZDim() * volume.getZSize() > longestDim
				* longestDimSize) {
			longestDim = volume.getZDim();
			longestDimSize = volume.getZSize();
		}
	}
	
	/**
	 * Scales so the longest physical extent fills the square of side width (half of it for the
	 * lower views), then centres the slice. For example, width 400, longest dim 256 at 1.0 mm and
	 * xSize 1.0 give scaleX 1.5625 and transX (400 - 256 * 1.5625) / 2 = 0.
	 */
	protected void getTransformParameters(ScreenSlice image,
			AffineTransform transform, double width, boolean lower) {
		// Lower views are drawn at half size, so both the scale and the centring area are halved.
		double bigScale = (lower) ? 2 : 1;
		double scaleX;
		double scaleY;
	
		// The wider physical side sets the base scale, and the other axis is derived from it
		// through the aspect ratio.
		if (image.getXmm() > image.getYmm()) {
			scaleX = width / getLongestDim() / bigScale
					* (image.getXSize() / getLongestDimSize());
		
			scaleY = width / getLongestDim() * image.getYXratio()
					/ bigScale * (image.getXSize() / getLongestDimSize());
		}
		else {
			scaleX = width / getLongestDim() * image.getXYratio()
					/ bigScale * (image.getYSize() / getLongestDimSize());
			
			scaleY = width / getLongestDim() / bigScale
					* (image.getYSize() / getLongestDimSize());
		}
	
		double transX = (width / bigScale - image.getXdim() * scaleX) / 2;
		double transY = (width / bigScale - image.getYdim() * scaleY) / 2;
		transform.setTransform(scaleX, 0, 0, scaleY, transX, transY);
	}

	public void calculateScreenSliceTransforms() {
		// Leaves a 4-pixel margin on each side of the main view.
		int width = (int) this.getPreferredSize().getWidth() - 8;
		// One transform is reused for all three calls, so each result is read out before the next
		// call overwrites it.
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


		mainImage.setTransform(scaleMainX, 0, 0, scaleMainY, transMainX,
				transMainY);
		
		lowerImageLeft.setTransform(scaleLowerLeftX, 0, 0, scaleLowerLeftY,
				transLowerLeftX, transLowerLeftY);
		
		lowerImageRight.setTransform(scaleLowerRightX, 0, 0, scaleLowerRightY,
				transLowerRightX, transLowerRightY);

		// The main view is a width-square at (4, 4). The two lower views sit below it at y = width
		// + 8, each width/2 square, side by side. For example, width 392 puts them at x = 2 and x
		// = 202.
		mainImage.setBoundingBox(4, 4, width, width);
		lowerImageLeft.setBoundingBox(2, width+8, width / 2, width / 2);
		lowerImageRight.setBoundingBox(width / 2 + 6, width+8, width / 2, width / 2);
	}
	
	
	public MangoExecutive getExecutive() {
		return mango;
	}
	
	
	public void updateOverlays() {
		axialImage.updateOverlays();
		coronalImage.updateOverlays();
		sagittalImage.updateOverlays();
	}
	

	public abstract void volumeLoaded(boolean newDims);

	public boolean incrementSlice(int sliceType) {
		return incrementSlice(sliceType, false);
	}

	/**
	 * Slice types are 0 axial, 1 coronal, 2 sagittal and 3 timepoint. Any other value returns
	 * false but still updates the surface. When navigation is disabled, it returns before the
	 * surface update.
	 */
	public boolean incrementSlice(int sliceType, boolean isOverlay) {
		if (isNavigationDisabled())
			return false;

		boolean didIncrement = false;

		if (sliceType == 0) {
			// A shape being dragged is updated before the slice moves.
			if (axialImage.isDragging()) {
				axialImage.updateSetShape();
			}

			// Only when the slice actually moved are the other two views' crosshairs moved to the
			// new position and the tool box label advanced.
			if ((didIncrement = axialImage.incrementCurrentSlice())) {
				coronalImage.setCrosshairPosition(
						sagittalImage.getCurrentSlice(),
						axialImage.getCurrentSlice(), true, false, true);

				sagittalImage.setCrosshairPosition(
						coronalImage.getCurrentSlice(),
						axialImage.getCurrentSlice(), true, false, true);

				toolBox.setMouseLabelInfoIncrement(sliceType, 1);
			}
		}
		else if (sliceType == 1) {
			if (coronalImage.isDragging()) {
				coronalImage.updateSetShape();
			}

			if ((didIncrement = coronalImage.incrementCurrentSlice())) {
				axialImage.setCrosshairPosition(
						sagittalImage.getCurrentSlice(),
						coronalImage.getCurrentSlice(), true, false, true);

				sagittalImage.setCrosshairPosition(
						coronalImage.getCurrentSlice(),
						axialImage.getCurrentSlice(), true, false, true);

				toolBox.setMouseLabelInfoIncrement(sliceType, 1);
			}
		}
		else if (sliceType == 2) {
			if (sagittalImage.isDragging()) {
				sagittalImage.updateSetShape();
			}

			if ((didIncrement = sagittalImage.incrementCurrentSlice())) {
				axialImage.setCrosshairPosition(
						sagittalImage.getCurrentSlice(),
						coronalImage.getCurrentSlice(), true, false, true);

				coronalImage.setCrosshairPosition(
						sagittalImage.getCurrentSlice(),
						axialImage.getCurrentSlice(), true, false, true);

				toolBox.setMouseLabelInfoIncrement(sliceType, 1);
			}
		}
		//Time series
		else if (sliceType == 3) {
			// Stops at the last timepoint, numTimepoints - 1. A single-timepoint volume never
			// advances.
			didIncrement = volume.getCurrentTimepoint() < volume
					.getNumTimepoints() - 1;
			if (didIncrement) {
				setCurrentTimepoint(volume.getCurrentTimepoint() + 1, volume);
				if (crosssection.getParentFrame() != null) {
					crosssection.updateCrosssection();
				}
			}
		}

		updateSurface();

		return didIncrement;
	}
	
	public void updateToolBoxSlice(int sliceType, int difference) {
		toolBox.setMouseLabelInfoIncrement(sliceType, difference);
	}

	/**
	 * Mirrors incrementSlice, but reports -1 to the tool box.
	 */
	public boolean decrementSlice(int sliceType) {
		if (isNavigationDisabled())
			return false;

		boolean didIncrement = false;

		if (sliceType == 0) {
			if (axialImage.isDragging()) {
				axialImage.updateSetShape();
			}

			if ((didIncrement = axialImage.decrementCurrentSlice())) {
				coronalImage.setCrosshairPosition(
						sagittalImage.getCurrentSlice(),
						axialImage.getCurrentSlice(), true, false, true);

				sagittalImage.setCrosshairPosition(
						coronalImage.getCurrentSlice(),
						axialImage.getCurrentSlice(), true, false, true);

				toolBox.setMouseLabelInfoIncrement(sliceType, -1);
			}
		}
		else if (sliceType == 1) {
			if (coronalImage.isDragging()) {
				coronalImage.updateSetShape();
			}

			if ((didIncrement = coronalImage.decrementCurrentSlice())) {
				axialImage.setCrosshairPosition(
						sagittalImage.getCurrentSlice(),
						coronalImage.getCurrentSlice(), true, false, true);

				sagittalImage.setCrosshairPosition(
						coronalImage.getCurrentSlice(),
						axialImage.getCurrentSlice(), true, false, true);

				toolBox.setMouseLabelInfoIncrement(sliceType, -1);
			}
		}
		else if (sliceType == 2) {
			if (sagittalImage.isDragging()) {
				sagittalImage.updateSetShape();
			}

			if ((didIncrement = sagittalImage.decrementCurrentSlice())) {
				axialImage.setCrosshairPosition(
						sagittalImage.getCurrentSlice(),
						coronalImage.getCurrentSlice(), true, false, true);

				coronalImage.setCrosshairPosition(
						sagittalImage.getCurrentSlice(),
						axialImage.getCurrentSlice(), true, false, true);

				toolBox.setMouseLabelInfoIncrement(sliceType, -1);
			}
		}

		//Time series
		else if (sliceType == 3) {
			// Stops at timepoint 0.
			didIncrement = volume.getCurrentTimepoint() > 0;
			if (didIncrement) {
				setCurrentTimepoint(volume.getCurrentTimepoint() - 1, volume);
				if (crosssection.getParentFrame() != null) {
					crosssection.updateCrosssection();
				}
			}
		}

		updateSurface();
		return didIncrement;
	}
	
	public abstract void incrementROIToolSize();
	public abstract void decrementROIToolSize();

	/**
	 * Uses the coordinates to determine where a click occurred in the screen
	 * slice for the current direction to make the selection.
	 * 
	 * @param aPoint
	 *            coordinates of the click
	 * @param isSmart
	 *            whether we want to use smart selection or regular (fill)
	 *            selection
	 * @param min
	 *            min value for range fill
	 * @param max
	 *            max value for range fill
	 */
	public void doSelectedComponentValues2D(Point aPoint, boolean isSmart, double min, double max) {
		double current = 0.0;
		Coordinate coor = null;
		// Direction 0 maps the click to (x, y, slice), 1 to (x, slice, y) and 2 to (slice, x, y).
		// The 3D methods below repeat the same mapping.
		if (mainImage.getSliceDirection() == 0) {
			coor = new Coordinate(aPoint.x, aPoint.y, mainImage.getCurrentSlice());
		} else if (mainImage.getSliceDirection() == 1) {
			coor = new Coordinate(aPoint.x, mainImage.getCurrentSlice(), aPoint.y);
		} else if (mainImage.getSliceDirection() == 2) {
			coor = new Coordinate(mainImage.getCurrentSlice(), aPoint.x, aPoint.y);
		}
		double xSize = volume.getXSize();
		double ySize = volume.getYSize();
		double zSize = volume.getZSize();
		if (toolBox.isWorldMode()) {
			Coordinate coorTemp = new Coordinate();
			coorTemp.setValues(coor.xInt, coor.yInt, coor.zInt);
			// convertIndexToWorldCoordinate overwrites its argument, so the copy keeps coor in
			// voxel indices. Example: with x index 70, origin x 64 and 2 mm voxels, x becomes 12
			// mm. y and z are measured from the origin the other way, so y index 70 with origin y
			// 64 gives -12 mm.
			convertIndexToWorldCoordinate(coorTemp);
			if (isCurrentWorldTransformMode()) {
				current = getCurrentScreenVol().getVolume().getVoxelValueAtCoordinate(coorTemp.xDbl, coorTemp.yDbl, coorTemp.zDbl, true);
			} else {
				current = getCurrentScreenVol().getVolume().getVoxelValueAtCoordinate(coorTemp.xDbl, coorTemp.yDbl, coorTemp.zDbl, false);
			}
		} else {
			if (isCurrentIndexTransformMode()) {
				// Index mode scales each voxel index by the voxel size, so index 10 with 0.5 mm
				// voxels reads at 5.0 mm. The two branches differ only in the transform flag.
				current = getCurrentScreenVol().getVolume().getVoxelValueAtMM(coor.xInt * xSize, coor.yInt * ySize, coor.zInt * zSize, true, 0);
			} else {
				current = getCurrentScreenVol().getVolume().getVoxelValueAtMM(coor.xInt * xSize, coor.yInt * ySize, coor.zInt * zSize, false, 0);
			}
		}
		// A plain (non-smart) click is turned into a smart fill centred on the clicked voxel's
		// value, and the min and max passed in are discarded. With a value of 100 and a magic wand
		// range of 10, the fill range is 90 to 110.
		if (!isSmart) {
			isSmart = true;
			min = current - mango.getMagicWandRange();
			max = current + mango.getMagicWandRange();
		}
		// The 2D manager call takes the raw screen point, not the volume coordinate built above.
		roiManager.doSelectedComponentValues2D(aPoint, mainImage.getSliceDirection(), mainImage.getCurrentSlice(), isSmart, min, max);

	}
	
	public boolean isCurrentIndexTransformMode(){
		return getCurrentScreenVol().isIndexTransformMode();
	}
	
	public boolean isCurrentWorldTransformMode(){
		return getCurrentScreenVol().isWorldTransformMode();
	}
	

	/**
	 * Does selected component in the 3D ROI for the current VOI.
	 * 
	 * @param aPoint
	 *            the click coordinates
	 * @param isSmart
	 *            whether we are using smart fill or regular
	 */
	public void doSelectedComponentValues3D(Point aPoint, boolean isSmart, double min, double max) {
		// first make sure we have the buffer
		if (roiBuffer3D == null) {
			// The 3D label buffer is created lazily on the first 3D operation that needs it.
			makeROIFileBuffer3D();
		}

		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;

		// Any direction other than 0 or 1 is treated as sagittal here.
		if (sliceDirection == 0) {
			coor = new Coordinate(aPoint.x, aPoint.y, mainImage.getCurrentSlice());
		} else if (sliceDirection == 1) {
			coor = new Coordinate(aPoint.x, mainImage.getCurrentSlice(), aPoint.y);
		} else {
			// Sagittal
			coor = new Coordinate(mainImage.getCurrentSlice(), aPoint.x, aPoint.y);
		}

		double current = 0.0;
		double xSize = volume.getXSize();
		double ySize = volume.getYSize();
		double zSize = volume.getZSize();

		if (toolBox.isWorldMode()) {
			Coordinate coorTemp = new Coordinate();
			// The conversion works on a copy because coor must stay in voxel indices; it is passed
			// unchanged to the ROI manager at the end of this method.
			coorTemp.setValues(coor.xInt, coor.yInt, coor.zInt);
			convertIndexToWorldCoordinate(coorTemp);
			if (isCurrentWorldTransformMode()) {
				current = getCurrentScreenVol().getVolume().getVoxelValueAtCoordinate(coorTemp.xDbl, coorTemp.yDbl, coorTemp.zDbl, true);
			} else {
				current = getCurrentScreenVol().getVolume().getVoxelValueAtCoordinate(coorTemp.xDbl, coorTemp.yDbl, coorTemp.zDbl, false);
			}
		} else {
			if (isCurrentIndexTransformMode()) {
				current = getCurrentScreenVol().getVolume().getVoxelValueAtMM(coor.xInt * xSize, coor.yInt * ySize, coor.zInt * zSize, true, 0);
			} else {
				current = getCurrentScreenVol().getVolume().getVoxelValueAtMM(coor.xInt * xSize, coor.yInt * ySize, coor.zInt * zSize, false, 0);
			}

		}

		// Same rule as the 2D case: a plain click becomes a smart fill of the clicked value plus
		// or minus the magic wand range.
		if (!isSmart) {
			isSmart = true;
			min = current - mango.getMagicWandRange();
			max = current + mango.getMagicWandRange();
		}

		roiManager.doSelectedComponentValues3D(coor, isSmart, min, max);

	}

	/**
	 * Removes a particular component from the 3D ROI based on coordinates.
	 * 
	 * @param aPoint
	 *            the coordinates
	 * @param removeThis
	 *            whether to remove the VOI (true) or everything else (false)
	 */
	public void doSelectedComponentRemove3D(Point aPoint, boolean removeThis) {
		// first make sure we have the buffer
		if (roiBuffer3D == null) {
			makeROIFileBuffer3D();
		}

		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;

		if (sliceDirection == 0) {
			coor = new Coordinate(aPoint.x, aPoint.y, mainImage.getCurrentSlice());
		} else if (sliceDirection == 1) {
			coor = new Coordinate(aPoint.x, mainImage.getCurrentSlice(), aPoint.y);
		} else {
			// Sagittal
			coor = new Coordinate(mainImage.getCurrentSlice(), aPoint.x, aPoint.y);
		}
		roiManager.doSelectedComponentRemove3D(coor, removeThis);
	}

	/**
	 * Dilates a particular component from the 3D ROI based on coordinates.
	 * 
	 * @param aPoint
	 *            the coordinates
	 * @param isSmart
	 *            whether we are using smart fill or regular
	 */
	public void doSelectedComponentDilate3D(Point aPoint, boolean isSmart, double min, double max) {
		// first make sure we have the buffer
		if (roiBuffer3D == null) {
			makeROIFileBuffer3D();
		}

		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;

		if (sliceDirection == 0) {
			coor = new Coordinate(aPoint.x, aPoint.y, mainImage.getCurrentSlice());
		} else if (sliceDirection == 1) {
			coor = new Coordinate(aPoint.x, mainImage.getCurrentSlice(), aPoint.y);
		} else {
			// Sagittal
			coor = new Coordinate(mainImage.getCurrentSlice(), aPoint.x, aPoint.y);
		}
		roiManager.doSelectedComponentDilate3D(coor, isSmart, min, max);
	}

	/**
	 * Erodes a particular component from the 3D ROI based on coordinates.
	 * 
	 * @param aPoint
	 *            the coordinates
	 * @param isSmart
	 *            whether we are using smart fill or regular
	 */
	public void doSelectedComponentErode3D(Point aPoint, boolean isSmart, double min, double max) {
		// first make sure we have the buffer
		if (roiBuffer3D == null) {
			makeROIFileBuffer3D();
		}

		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;

		if (sliceDirection == 0) {
			coor = new Coordinate(aPoint.x, aPoint.y, mainImage.getCurrentSlice());
		} else if (sliceDirection == 1) {
			coor = new Coordinate(aPoint.x, mainImage.getCurrentSlice(), aPoint.y);
		} else {
			// Sagittal
			coor = new Coordinate(mainImage.getCurrentSlice(), aPoint.x, aPoint.y);
		}
		roiManager.doSelectedComponentErode3D(coor, isSmart, min, max);
	}

	/**
	 * Copies a particular component from the 3D ROI based on coordinates.
	 * 
	 * @param aPoint
	 *            the coordinates
	 */
	public void doSelectedComponentCopy3D(Point aPoint) {
		// first make sure we have the buffer
		if (roiBuffer3D == null) {
			makeROIFileBuffer3D();
		}

		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;

		if (sliceDirection == 0) {
			coor = new Coordinate(aPoint.x, aPoint.y, mainImage.getCurrentSlice());
		} else if (sliceDirection == 1) {
			coor = new Coordinate(aPoint.x, mainImage.getCurrentSlice(), aPoint.y);
		} else {
			// Sagittal
			coor = new Coordinate(mainImage.getCurrentSlice(), aPoint.x, aPoint.y);
		}
		roiManager.doSelectedComponentCopy3D(coor);

	}

	/**
	 * Makes a range of values ROI for the 2D slice.
	 * 
	 * @param sliceNum
	 *            the slice number
	 * @param sliceDirection
	 *            the slice direction
	 * @param threshMin
	 *            the minimum cutoff
	 * @param threshMax
	 *            the maximum cutoff
	 * @param excludeZero
	 *            whether to exclude zero values or not
	 */
	public void doRangeROI(int sliceNum, int sliceDirection, double threshMin, double threshMax, boolean excludeZero) {
		roiManager.makeRangeROI(sliceNum, sliceDirection, threshMin, threshMax, excludeZero);
	}

	/**
	 * Makes a range of values ROI. Applies to whole VOI.
	 * 
	 * @param threshMin
	 *            the minimum cutoff
	 * @param threshMax
	 *            the maximum cutoff
	 * @param excludeZero
	 *            whether to exclude zero values or not
	 */
	public void doRangeROI(double threshMin, double threshMax, boolean excludeZero) {
		roiManager.makeRangeROI(threshMin, threshMax, excludeZero);
	}

	/**
	 * Makes ROIs for each range defined. Applies to the 2D slice.
	 * 
	 * @param sliceNum
	 *            the slice number
	 * @param sliceDirection
	 *            the slice direction
	 * @param threshMin
	 *            the array of lower limits
	 * @param threshMax
	 *            the array of upper limits
	 * @param colors
	 *            the array of colors
	 * @param colorBound
	 *            the color bound
	 */
	public void doRangeMultipleROI(int sliceNum, int sliceDirection, double[] threshMin, double[] threshMax, int[] colors, int colorBound) {
		roiManager.makeRangeMultipleROI(sliceNum, sliceDirection, threshMin, threshMax, colors, colorBound);
	}

	/**
	 * Makes ROIs for each range defined. Applies to whole VOI (uses all 3
	 * dimensions).
	 * 
	 * @param threshMin
	 *            array of lower limits
	 * @param threshMax
	 *            array of upper limits
	 * @param colors
	 *            array of colors
	 * @param colorBound
	 *            the color bound
	 */
	public void doRangeMultipleROI(double[] threshMin, double[] threshMax, int[] colors, int colorBound) {
		roiManager.makeRangeMultipleROI(threshMin, threshMax, colors, colorBound);
	}

	/**
	 * Makes a threshold ROI for the given slice number.
	 * 
	 * @param sliceNum
	 *            the slice number
	 * @param sliceDirection
	 *            the slice direction
	 * @param thresh
	 *            the value to use
	 * @param excludeZero
	 *            whether to exclude zero values or not
	 */
	public void doThresholdROI(int sliceNum, int sliceDirection, double thresh, boolean excludeZero) {
		roiManager.makeThresholdROI(sliceNum, sliceDirection, thresh, excludeZero);
	}

	/**
	 * Performs 2D dilation.
	 * 
	 * @param sliceNum
	 *            the slice number
	 * @param sliceDirection
	 *            the slice direction
	 * @param kernel
	 *            the neighborhood size
	 */
	public void doDilate2D(int sliceNum, int sliceDirection, int kernel) {
		roiManager.dilate2D(sliceNum, sliceDirection, kernel, true);
	}

	/**
	 * Performs dilation in 3D.
	 * 
	 * @param kernel
	 *            the neighborhood size
	 */
	public void doDilate3D(int kernel) {
		// 3D morphology works on the label buffer, so it is created here if it does not exist yet.
		if (roiBuffer3D == null)
			makeROIFileBuffer3D();
		roiManager.dilate3D(kernel);
	}

	/**
	 * Performs 2D erosion.
	 * 
	 * @param sliceNum
	 *            the slice number
	 * @param sliceDirection
	 *            the slice direction
	 * @param kernel
	 *            the neighborhood size
	 */
	public void doErode2D(int sliceNum, int sliceDirection, int kernel) {
		roiManager.erode2D(sliceNum, sliceDirection, kernel, true);
	}

	/**
	 * Performs erosion in 3D.
	 * 
	 * @param kernel
	 *            the neighborhood size
	 */
	public void doErode3D(int kernel) {
		if (roiBuffer3D == null)
			makeROIFileBuffer3D();
		roiManager.erode3D(kernel);
	}

	/**
	 * Performs 2D opening.
	 * 
	 * @param sliceNum
	 *            the slice number
	 * @param sliceDirection
	 *            the slice direction
	 * @param kernel
	 *            the neighborhood size
	 */
	public void doOpen2D(int sliceNum, int sliceDirection, int kernel) {
		roiManager.open2D(sliceNum, sliceDirection, kernel);
	}

	/**
	 * Performs 2D closing.
	 * 
	 * @param sliceNum
	 *            the slice number
	 * @param sliceDirection
	 *            the slice direction
	 * @param kernel
	 *            the neighborhood size
	 */
	public void doClose2D(int sliceNum, int sliceDirection, int kernel) {
		roiManager.close2D(sliceNum, sliceDirection, kernel);
	}

	/**
	 * Performs opening in 3D.
	 * 
	 * @param kernel
	 *            the neighborhood size
	 */
	public void doOpen3D(int kernel) {
		if (roiBuffer3D == null)
			makeROIFileBuffer3D();
		roiManager.open3D(kernel);
	}

	/**
	 * Performs closing in 3D.
	 * 
	 * @param kernel
	 *            the neighborhood size
	 */
	public void doClose3D(int kernel) {
		if (roiBuffer3D == null)
			makeROIFileBuffer3D();
		roiManager.close3D(kernel);
	}
	
	/**
	 * Convex hull operation for the ROI, on the whole VOI or on the main slice.
	 * @param min the lower bound
	 * @param max the upper bound
	 * @param excludeZero whether to exclude zero values or not
	 * @param within passed on to the ROI manager
	 * @param doRange whether the range is used
	 */
	public void doConvexHull(double min, double max, boolean excludeZero, boolean within, boolean doRange){
			// VOI mode builds the hull over the whole volume; otherwise only the main slice, in
			// its direction, is used.
			boolean isVOIMode = toolBox.isVOIMode();
			if(isVOIMode){
				roiManager.makeConvexHullROI(min, max, excludeZero, within, doRange);
			}else{
				roiManager.makeConvexHullROI(getMainSliceNumber(), getMainSliceDirection(), min, max , excludeZero, within, doRange);
			}
	}

	/**
	 * Makes a threshold ROI from the current volume data.
	 * 
	 * @param thresh
	 *            the value to use
	 * @param excludeZero
	 *            whether to exclude zero values or not
	 */
	public void doThresholdROI(double thresh, boolean excludeZero) {
		roiManager.makeThresholdROI(thresh, excludeZero);
	}

	/**
	 * Gets whether we are supposed to be showing any ROI or not.
	 * 
	 * @return true if showing either mask or edges, false otherwise
	 */
	public boolean isShowingROI() {
		// hideROI overrides both display flags; otherwise either edges or mask alone is enough.
		return !hideROI && (showROIEdge || showROIMask);
	}

	// VIEW MANAGER INTERFACE

	/**
	 * Gets whether we are showing the edge of the ROI or not.
	 * 
	 * @return true if showing the ROI edges, false otherwise
	 */
	public boolean isShowingROIEdge() {
		return showROIEdge;
	}

	/**
	 * Sets whether to show the ROI border information or not.
	 * 
	 * @param bool
	 *            true to show the border around the ROI, false otherwise
	 */
	public void setShowROIEdge(boolean bool) {
		showROIEdge = bool;
		// Turning the edge display on also unhides the ROI; turning it off leaves hideROI as it
		// was.
		if (bool)
			hideROI = false;
	}

	/**
	 * Gets whether to show the ROI mask or not.
	 * 
	 * @return true if we are showing the mask of the ROI, false otherwise
	 */
	public boolean isShowingROIMask() {
		return showROIMask;
	}

	/**
	 * Sets whether to show the ROI mask or not.
	 * 
	 * @param bool
	 *            true to show the ROI mask, false to not show it
	 */
	public void setShowROIMask(boolean bool) {
		showROIMask = bool;
		// Same rule as the edge setter: only turning the mask on clears hideROI.
		if (bool)
			hideROI = false;
	}

	/**
	 * Gets whether we are showing the statistics for ROI or not.
	 * 
	 * @return true if showing ROI stats, false otherwise
	 */
	public boolean isShowingROIStats() {
		return showROIStats;
	}
	
	/**
	 * Sets whether to show the ROI statistics information or not.
	 * 
	 * @param bool
	 *            true to show text on screen, false otherwise
	 */
	public void setShowROIStats(boolean bool) {
		showROIStats = bool;
		// Only the stats setter repaints; the other display setters leave repainting to the
		// caller.
		paintAllSlices();
	}

	/**
	 * Returns whether we will interpret the scroll wheel as scrolling through
	 * slices or not.
	 * 
	 * @return true if slices, false if zoom
	 */
	public boolean isScrollwheelSlices() {
		return scrollwheelSlices;
	}

	/**
	 * Sets the scroll wheel mode. Slices if true, zoom if false.
	 * 
	 * @param bool
	 *            true if slices, false if zoom
	 */
	public void setScrollwheelslices(boolean bool) {
		scrollwheelSlices = bool;
	}
	
	/**
	 * Returns the ROI manager.
	 * 
	 * @return the ROI manager
	 */
	public ROIManager getROIManager() {
		return roiManager;
	}

	/**
	 * Returns whether the given ROI is selected or not.
	 * 
	 * @param image
	 *            the current screen slice
	 * @param sliceNum
	 *            the slice number
	 * @param sliceDirection
	 *            the slice direction
	 * @param roiNum
	 *            the ROI number
	 * @return true if selected, false otherwise
	 */
	public boolean isSelected(ScreenSlice image, int sliceNum, int sliceDirection, int roiNum) {
		// In VOI mode selection is per ROI across the whole volume, so image, slice and direction
		// are ignored.
		if (toolBox.isVOIMode()) {
			// VOI mode
			if (roiManager.isSelected(roiNum)) {
				return true;
			}
		}
		// In slice mode only the main slice can show a selection; the other views always get
		// false.
		if (!toolBox.isVOIMode()) {
			// slice viewer mode - only consider current image
			if (image == mainImage) {
				if (roiManager.isSelected(roiNum, sliceNum, sliceDirection)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Updates the ROI state and shapes of the axial, coronal and sagittal slices.
	 */
	public void updateROISlices() {
		updateROISlices(false);
	}

	/**
	 * Updates the ROI state of axial, coronal and sagittal.
	 * @param preUpdateOnly
	 *            true to only update the ROI state, false to also update the
	 *            ROI shapes and the histogram dialog
	 */
	public void updateROISlices(boolean preUpdateOnly) {
		boolean has = roiManager.hasROI();
		boolean hasCurrent = roiManager.hasROI(roiManager.getCurrentROI());

		// The ROI state is set on all three views before any shape is rebuilt.
		axialImage.setROIState(has, hasCurrent);
		coronalImage.setROIState(has, hasCurrent);
		sagittalImage.setROIState(has, hasCurrent);
		
		// A pre-update stops here, without rebuilding shapes or refreshing the histogram dialog.
		if(!preUpdateOnly){
			axialImage.updateROIShape();
			coronalImage.updateROIShape();
			sagittalImage.updateROIShape();
			
			updateHistogramDialog();
		}
	}
	
	/**
	 * Resets the clipboards of the ROI manager, all three per-view LOI managers and the POI
	 * manager together.
	 */
	public void resetAllClipboardsUndo() {
		roiManager.resetClipboards();
		loiManagerAxial.resetClipboards();
		loiManagerCoronal.resetClipboards();
		loiManagerSagittal.resetClipboards();
		poiManager.resetClipboards();
	}

	// HELPER METHODS

	/**
	 * What ROI tool is set.
	 * 
	 * @return the ROI type
	 */
	public int getROITool() {
		// Same value as getROIMode.
		return getROIMode();
	}

	/**
	 * Returns the current ROI mode selected.
	 * 
	 * @return the ROI type of the current edit mode
	 */
	public int getROIMode() {
		// The toolbox edit mode is an index into ROIManager.ROI_TYPES, which every mode test below
		// reads again. An index outside the array throws.
		return ROIManager.ROI_TYPES[toolBox.getROIEditMode()];
	}

	/**
	 * Whether the current selection is intended for magic wand (needs to have
	 * powers to auto-select during drawing)
	 * 
	 * @return true if a magic wand mode, false otherwise
	 */
	public boolean isROIMagicWandMode() {
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x400) != 0;
	}

	/**
	 * Whether the current selection is intended for magic wand "preserve" with
	 * auto-select (needs to have powers to auto-select remaining during
	 * drawing)
	 * 
	 * @return true if a magic wand preserve mode, false otherwise
	 */
	public boolean isROIMagicWandModePreserve() {
		// True only when both the 0x1000 bit and the magic wand bit 0x400 are set (0x1400 = 5120).
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x1400) == 5120;
	}

	/**
	 * Whether the current selection is intended for magic wand "delete" with
	 * auto-select (needs to have powers to auto-select components based on
	 * criteria)
	 * 
	 * @return true if a magic wand delete mode, false otherwise
	 */
	public boolean isROIMagicWandModeDelete() {
		// Requires both 0x800 and the magic wand bit 0x400 (0xc00 = 3072).
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0xc00) == 3072;
	}

	/**
	 * Whether the current selection is intended for magic wand "copy" with
	 * auto-select (needs to have powers to auto-select components based on
	 * criteria)
	 * 
	 * @return true if a magic wand copy mode, false otherwise
	 */
	public boolean isROIMagicWandModeCopy() {
		// Requires both 0x8000 and the magic wand bit 0x400 (0x8400 = 33792).
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x8400) == 33792;
	}

	/**
	 * Whether the current selection is intended for magic wand "dilate" with
	 * auto-select (needs to have powers to auto-select components based on
	 * criteria)
	 * 
	 * @return true if a magic wand dilate mode, false otherwise
	 */
	public boolean isROIMagicWandModeDilate() {
		// Requires both 0x4000 and the magic wand bit 0x400 (0x4400 = 17408).
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x4400) == 17408;
	}

	/**
	 * Whether the current selection is intended for magic wand "erode" with
	 * auto-select (needs to have powers to auto-select components based on
	 * criteria)
	 * 
	 * @return true if a magic wand erode mode, false otherwise
	 */
	public boolean isROIMagicWandModeErode() {
		// Requires both 0x2000 and the magic wand bit 0x400 (0x2400 = 9216).
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x2400) == 9216;
	}

	/**
	 * Whether the shape mode is true shape or just a single curve.
	 * 
	 * @return true if shape mode and if true, false otherwise
	 */
	public boolean isROIRealShapeMode() {
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x40) != 0;
	}

	/**
	 * Returns whether there is a polyline active or not.
	 * 
	 * @return true if there is a poly-line, false if not
	 */
	public boolean hasActivePolyLine() {
		return mainImage.hasActivePolyLine();
	}

	/**
	 * Returns whether the user is actively editing a line of interest or not.
	 * 
	 * @return true if the user has just started drawing an LOI if true, if
	 *         false, then either not in LOI mode or is not in an editing state
	 */
	public boolean isEditingLOI() {
		return mainImage.isEditingLOI();
	}

	/**
	 * Checks to see if we are in ROI line mode. This is for drawing straight
	 * lines as the ROI, not for drawing Lines of Interest.
	 * 
	 * @return true if in ROI line mode, false otherwise
	 */
	public boolean isROIPolyLineMode() {
		// Equivalent to testing the 0x80 bit alone.
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x80) == 128;
	}

	/**
	 * Checks if we are in Line of Interest mode or not.
	 * 
	 * @return true if in LOI mode, false otherwise
	 */
	public boolean isLOIMode() {
		// LOI types have both the 0x100 and 0x80 bits set, so every LOI mode also passes
		// isROIPolyLineMode. Test LOI first when the two must be told apart.
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x180) == 384;
	}

	/**
	 * Checks if we are in Point of Interest mode or not.
	 * 
	 * @return true if in POI mode, false otherwise
	 */
	public boolean isPOIMode() {
		// Equivalent to testing the 0x200 bit alone.
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 0x200) == 512;
	}

	/**
	 * Determine whether we are in ROI mode or not, that is, whether the
	 * current edit mode has any ROI type set.
	 * 
	 * @return true if in ROI mode, false otherwise
	 */
	public boolean isROIMode() {
		// Any nonzero type counts, whatever its bits.
		return ROIManager.ROI_TYPES[toolBox.getROIEditMode()] != 0;
	}

	/**
	 * Checks if we are in ROI ellipsis mode.
	 * 
	 * @return true if in ROI ellipsis mode, false otherwise
	 */
	public boolean isROIEllipseMode() {
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 2) != 0;
	}

	/**
	 * Checks to see if we are in ROI tool mode. This is for painting (like
	 * paintbrush).
	 * 
	 * @return true if in ROI paint mode, false otherwise
	 */
	public boolean isROIToolMode() {
		// Any one of the 0x10, 0x8 or 0x20 bits counts as a paint tool.
		int currentTool = ROIManager.ROI_TYPES[toolBox.getROIEditMode()];
		if ((currentTool & 0x10) != 0)
			return true;
		if ((currentTool & 8) != 0)
			return true;
		if ((currentTool & 0x20) != 0)
			return true;
		return false;
	}

	/**
	 * Checks to see if we are in ROI draw mode. If false, we are in erase mode
	 * by default.
	 * 
	 * @return true if in ROI draw mode, false otherwise
	 */
	public boolean isROIDrawMode() {
		return (ROIManager.ROI_TYPES[toolBox.getROIEditMode()] & 4) != 0;
	}

	public boolean isViewerHideROI() {
		return hideROI;
	}

	public void setViewerHideROI(boolean bool) {
		hideROI = bool;
	}

	// ROI manager updates

	/**
	 * Makes sure the ROI buffer exists, then initializes the current ROI and
	 * updates the slices.
	 */
	public void initializeCurrentROI() {
		if(roiBuffer == null){
			makeROIFileBuffer();
		}
		
		// Checked again because a failed makeROIFileBuffer leaves roiBuffer null; in that case the
		// current ROI is not initialised and the slices are not updated.
		if (roiBuffer != null) {
			roiManager.initCurrentROI();
			updateROISlices();
		}
	}

	/**
	 * Notifies the time series dialog, if any, that the point selection has
	 * changed.
	 */
	public void pointSelectionChanged() {
		// timeseries is dereferenced without a null check, so it must be set before point events
		// arrive. A non-null parent frame is cast to TimeseriesDialog.
		if (timeseries.getParentFrame() != null) {
			((TimeseriesDialog) timeseries.getParentFrame()).selectionChanged();
		}
	}

	/**
	 * Deselects all ROIs.
	 */
	public void deselectAllROIs() {
		// The slice state and shapes are refreshed before repainting so the repaint shows no stale
		// selection.
		roiManager.deselectAll();
		updateROISlices();
		paintAllSlices();
	}
	
	public abstract int getROIToolSize();

	/**
	 * Called when the selected POI changes.
	 * 
	 * @param point
	 *            the new point
	 */
	public void pointChanged(POI point) {
	}

	/**
	 * Handles the response when the selected POI has stopped changing. Sends a
	 * signal to the time series dialog, if any.
	 * 
	 * @param point
	 *            the new point
	 */
	public void pointChangingStopped(POI point) {
		// Same requirement: timeseries must be non-null, and its parent frame is cast to
		// TimeseriesDialog.
		if (timeseries.getParentFrame() != null) {
			((TimeseriesDialog) timeseries.getParentFrame()).roiChanged(point);
		}
	}

	/**
	 * Updates the ROI counting frame if it is visible. This is when a POI is
	 * deleted.
	 * 
	 * @param point
	 *            the deleted point
	 */
	public void pointDeleted(POI point) {
		// roiCounts is null until the counting dialog exists, and counts are refreshed only while
		// it is visible.
		if (roiCounts != null && roiCounts.isVisible()) {
			roiCounts.updateCounts();
		}
	}

	/**
	 * Updates the ROI counting frame if it is visible. This is when a POI is added.
	 * 
	 * @param point
	 *            the added point
	 */
	public void pointAdded(POI point) {
		if (roiCounts != null && roiCounts.isVisible()) {
			roiCounts.updateCounts();
		}
	}

	/**
	 * Creates the ROI buffer. Essential for proper link between ROI tools and
	 * ROI data.
	 * 
	 * @return true if the buffer was created, false otherwise
	 */
	public boolean makeROIFileBuffer() {
		try {
			// One byte per voxel over an extent padded by one along each axis. A 256x256x100
			// volume needs 257*257*101 = 6,670,949 bytes. The product is computed in int
			// arithmetic.
			roiBuffer = Image.makeBuffer((volume.getXDim() + 1) * (volume.getYDim() + 1) * (volume.getZDim() + 1));
			roiManager.setBuffer(roiBuffer);
			
			return true;
		} catch (Exception ex) {
			// On failure roiBuffer keeps its previous value and the ROI is cleared.
			// OutOfMemoryError needs its own catch because it is an Error, not an Exception.
			System.err.println("Problem making ROI file buffer!");
			System.err.println("makeROIFileBuffer(): " + ex.getMessage()); // $NON-NLS-1$
			showErrorDialog("Problem creating ROI file buffer!", "Image Load Failed");
			clearROI();
			
			return false;
		} catch (OutOfMemoryError memErr) {
			System.err.println("makeROIFileBuffer(): Out of memory!"); // $NON-NLS-1$
			mango.showOutOfMemoryMessage();
			clearROI();
			return false;
		}
	}

	public ByteBuffer createROIFileBuffer3D() {
		// Stays null if either failure occurs; the error is reported here and null is returned to
		// the caller.
		ByteBuffer buffer = null;
		try {
			// Four bytes per entry over the same padded extent, so a 256x256x100 volume needs
			// 26,683,796 bytes.
			buffer = Image.makeBuffer((volume.getXDim() + 1) * (volume.getYDim() + 1) * (volume.getZDim() + 1) * 4); // 4
			// bytes
			// for
			// each
			// index
		} catch (Exception ex) {
			System.err.println("Problem making ROI file buffer!");
			System.err.println("makeROIFileBuffe3Dr(): " + ex.getMessage());
			showErrorDialog("Problem creating ROI file buffer!", "Image Load Failed");
		} catch (OutOfMemoryError memErr) {
			System.err.println("makeROIFileBuffer3D(): Out of memory!"); // $NON-NLS-1$
			mango.showOutOfMemoryMessage();
		}
		
		return buffer;
	}

	/**
	 * Creates the 3D ROI buffer and hands it to the ROI manager as the label
	 * buffer.
	 * 
	 * @return true if the buffer was created, false otherwise
	 */
	public boolean makeROIFileBuffer3D() {
		roiBuffer3D = createROIFileBuffer3D();

		// The manager receives the new buffer even when creation failed and it is null.
		roiManager.setLabelBuffer(roiBuffer3D);
		
		if(roiBuffer3D != null){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Converts the given index coordinate to the world coordinate system.
	 * 
	 * @param coor
	 *            the coordinate to convert
	 */
	public void convertIndexToWorldCoordinate(Coordinate coor) {
		// shift relative to the image origin (y and z are flipped), then
		// convert from voxels to mm
		coor.setValues((coor.xDbl - screenVol.originImage.xInt) * volume.getXSize(), (screenVol.originImage.yInt - coor.yDbl) * volume.getYSize(),
				(screenVol.originImage.zInt - coor.zDbl) * volume.getZSize());
	}

    

    public BasicViewer() {
        setDoubleBuffered(true);
        setOpaque(true);
        // These three override the all-false default described at the field declarations.
        showROIEdge = true;
        showROIMask = true;
        showROIStats = true;
        // Zoom starts at the minimum of the allowed range of 1.0 to 10.0.
        zoomFactor = ZOOM_FACTOR_MIN;
        zoomFactorPrevious = ZOOM_FACTOR_MIN;
    }

    /**
     * Creates a viewer bound to the given executive and tool box.
     * 
     * @param me
     *            The parent MangoExecutive
     * @param mtb
     *            The tool box
     */
    public BasicViewer(MangoExecutive me, MangoToolBox mtb) {
        // The default constructor runs first so its display defaults are in place before the
        // executive and tool box are attached.
        this();
        setExecutive(me, mtb);
    }
    

    /**
     * Sets the parent executive and tool box. Generally called directly
     * after instantiation.
     * 
     * @param me
     *            The parent MangoExecutive
     * @param mtb
     *            The tool box
     */
    public void setExecutive(MangoExecutive me, MangoToolBox mtb) {
        this.mango = me;
        this.toolBox = mtb;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public URI getLoadedURI() {
        return loadedFile;
    }

    public void setLoadedURI(URI uri) {
        loadedFile = uri;
    }

    public File getLoadedFile() {
        return getLoadedFile(loadedFile);
    }

    public File getLoadedFile(URI uri) {
        if (Utilities.URIisFile(uri)) {
            // A file URI is turned into a File through the URI constructor only when it is
            // absolute, since java.io.File rejects relative URIs. Relative and non-file URIs fall
            // back to their string form.
            if (uri.isAbsolute()) {
                return new File(uri);
            }
            return new File(uri.toString());
        }
        return new File(uri.toString());
    }

    public String getSaveDirectory() {
        final File loadedFile = getLoadedFile();
        final File dirFile = loadedFile.getParentFile();

        // Saves go beside the loaded file when its parent directory exists. Otherwise they fall
        // back to the executive's last load directory.
        if (dirFile != null && dirFile.exists()) {
            return dirFile.toString();
        }
        return mango.getLoadFileDirectory();
    }

    /**
     * Marks the viewer as initialized.
     */
    protected void initializeViewer() {
        viewerInitialized = true;
    }


    /**
     * Surface updates do nothing by default.
     */
    public void updateSurface() {
    }

    public void updateSurfaceColorAtTimepoint() {
    }

    public void updateSurfaceTextures(boolean surfaceColor) {
    }

    /**
     * Call before calling close file/frame/app to prevent errors
     */
    public void clear() {
        try {
            // This is set first so that updateViewer becomes a no-op while and after teardown. If
            // any step throws, the remaining steps are skipped and the error is only printed.
            isCleared = true;

            // clear volume and roi manager, etc.
            if (volume != null) {
                volume.clear(true);
                volume = null;
            }

            if (roiManager != null) {
                roiManager.clear();
                roiBuffer = null;
                roiManager = null;
            }

            if (axialImage != null) {
                axialImage.clear();
            }
            if (coronalImage != null) {
                coronalImage.clear();
            }
            if (sagittalImage != null) {
                sagittalImage.clear();
            }

            histogram = null;
            crosssection = null;
            timeseries = null;
            roiCounts = null;
            clusterAnalysis = null;
            logicalManager = null;

            lowerImageRight = null;
            lowerImageLeft = null;
            mainImage = null;
            sagittalImage = null;
            coronalImage = null;
            axialImage = null;

            if (overlayManager != null) {
                overlayManager.clear();
                overlayManager = null;
            }

        } catch (Exception ex) {
            System.err.println("Error on closing!");
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Call when the viewer is closing the Volume, so it can be rebuilt.
     */
    public void clearForReload() {
        try {
            // This mirrors clear() except that the slice views get clearForReload(), so they can
            // be rebuilt for a new volume rather than closed.
            isCleared = true;

            // clear volume and roi manager, etc.
            if (volume != null) {
                volume.clear(true);
                volume = null;
            }

            if (roiManager != null) {
                roiManager.clear();
                roiBuffer = null;
                roiManager = null;
            }

            if (axialImage != null) {
                axialImage.clearForReload();
            }
            if (coronalImage != null) {
                coronalImage.clearForReload();
            }
            if (sagittalImage != null) {
                sagittalImage.clearForReload();
            }

            histogram = null;
            crosssection = null;
            timeseries = null;
            roiCounts = null;
            clusterAnalysis = null;
            logicalManager = null;

            lowerImageRight = null;
            lowerImageLeft = null;
            mainImage = null;
            sagittalImage = null;
            coronalImage = null;
            axialImage = null;

            if (overlayManager != null) {
                overlayManager.clear();
                overlayManager = null;
            }

        } catch (Exception ex) {
            System.err.println("Error on closing!");
            System.err.println(ex.getMessage());
        }
    }

    public MangoToolBox getToolBox() {
        return toolBox;
    }

    public MangoExecutive getMangoExecutive() {
        return mango;
    }

    public Volume getVolume() {
        return volume;
    }

    public int getMainSliceNumber() {
        // This fails once clear() has nulled mainImage.
        return mainImage.getCurrentSlice();
    }

    /**
     * Returns the slice direction of the main image.
     */
    public int getMainSliceDirection() {
        return mainImage.getSliceDirection();
    }

    public int getCoordinateType() {
        return toolBox.getCoordinateType();
    }

    public boolean isEditingDisabled() {
        return isEditingDisabled;
    }

    /**
     * Whether the viewer shows orthogonal slices.
     */
    public boolean isOrthoSliceMode() {
        // This is always true here; subclasses may override it.
        return true;
    }




    /**
     * Whether painting tasks should be skipped.
     */
    public boolean isStopPainting() {
        return stopPainting;
    }

    /**
     * Used to save and restore ToolBox state
     * */
    public abstract Object getToolBoxStateObj();

    /**
     * Whether the viewer is busy and should not take input.
     * 
     * @return true if busy
     */
    public boolean isInWorkingState() {
        // The checks short-circuit in order. When navigation is enabled, roiManager and volume
        // must be non-null, so this cannot be called after clear() with navigation enabled.
        return isNavigationDisabled() || roiManager.isEditingDisabled()
                || ImageStats.getImageStats(volume).isWorking()
                || volume.isOperationInProgress();
    }

    public void updateCrosshairSelection(ScreenSlice aImage) {
        // Order matters: the other two views' slices are moved first, because the crosshair
        // positions set afterwards read their updated getCurrentSlice values.
        if (aImage == axialImage) {
            coronalImage.setCurrentSlice(aImage.getCurrentY());
            sagittalImage.setCurrentSlice(aImage.getCurrentX());
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
                    axialImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),
                    axialImage.getCurrentSlice());
        } else if (aImage == coronalImage) {
            axialImage.setCurrentSlice(aImage.getCurrentY());
            sagittalImage.setCurrentSlice(aImage.getCurrentX());
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
                    coronalImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),
                    axialImage.getCurrentSlice());
        } else { // sagittal
            axialImage.setCurrentSlice(aImage.getCurrentY());
            coronalImage.setCurrentSlice(aImage.getCurrentX());
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
                    coronalImage.getCurrentSlice());
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
                    axialImage.getCurrentSlice());

        }
    }

    public boolean isSynced() {
        return isSynced;
    }

    public void setSynced(boolean value) {
        this.isSynced = value;
    }

    public boolean getContainsMouse() {
        return containsMouse;
    }

    public void setContainsMouse(boolean value) {
        this.containsMouse = value;
    }

    /**
     * Get surface threshold cut off value.
     */
    public double getSurfaceThreshold() {
        // A threshold of zero is reported unless a subclass overrides it.
        return 0.0;
    }

    public double getScreenRatio() {
        return screenVol.getScreenRatio();
    }

    public void updateScreenRatio() {
        screenVol.updateScreenRatio();
    }

    public double getScreenSliceMax() {
        return screenVol.getScreenMax();
    }

    public double getScreenSliceMin() {
        return screenVol.getScreenMin();
    }

    /**
     * Returns the origin of the volume.
     */
    public Coordinate getOrigin() {
        return volume.getOrigin();
    }

    public int getHistogramOverlayCode() {
        return histogram.getCurrentOverlayCode();
    }

    public boolean isHistogramUsingROI() {
        // The histogram must be non-null here. ROI use is reported only while its dialog is
        // visible; a hidden or absent dialog gives false.
        HistogramDialog histogramFrame = (HistogramDialog) histogram.getParentFrame();
        
        if (histogramFrame != null && histogramFrame.isVisible()) {
            return histogramFrame.isUsingROI();
        } else {
            return false;
        }
    }

    /**
     * Offsets default to zero, meaning no shift between this viewer's origin and another's.
     */
    public int getOriginDiffX() {
        return 0;
    }

    public int getOriginDiffY() {
        return 0;
    }

    public int getOriginDiffZ() {
        return 0;
    }

    public abstract void updateFrameEditMenu();

    public void updateHistogramDialog() {
        if (histogram != null) {
            HistogramDialog histogramFrame = (HistogramDialog) histogram.getParentFrame();
            if (histogramFrame != null && histogramFrame.isVisible()) {
                histogramFrame.updateUseVOIButton();
            }
        }
    }

    /**
     * Returns the current crosshair position in the tool box's coordinate
     * type.
     */
    public Coordinate getCurrentCoordinate() {
        return getCurrentCoordinate(null, null);
    }

    /**
     * Converts the given coordinate to the tool box's coordinate type.
     * 
     * @param coor
     *            : null to use the current crosshair position
     * @return the converted coordinate
     */
    public Coordinate getCurrentCoordinate(Coordinate coor) {
        return getCurrentCoordinate(coor, null);
    }

    public Coordinate getCurrentCoordinate(Coordinate coor, boolean useDouble) {
        return getCurrentCoordinate(screenVol, coor, null, useDouble);
    }

    public Coordinate getCurrentCoordinate(Coordinate coor, Coordinate coorNew) {
        return getCurrentCoordinate(screenVol, coor, coorNew);
    }

    public Coordinate getCurrentCoordinate(ScreenVolume aScreenVol, Coordinate coor,
            Coordinate coorNew) {
        return getCurrentCoordinate(aScreenVol, coor, coorNew, false);
    }

    public Coordinate getCurrentCoordinate(ScreenVolume aScreenVol,
            Coordinate coor, Coordinate coorNew, boolean useDouble) {
        return getCurrentCoordinate(aScreenVol, coor, coorNew, useDouble, false);
    }

    /** Returns the current crosshair position as a voxel index. */
    public Coordinate getCurrentIndex(Coordinate coor) {
        // The coor argument here is the output object, not the source. The source is always the
        // crosshair, and the result is always in voxel indices.
        return getCurrentCoordinate(screenVol, null, coor, false, true);
    }

    /**
     * Converts the given or current position to the tool box's coordinate
     * type, or to a voxel index if forceIndex is set.
     */
    public Coordinate getCurrentCoordinate(ScreenVolume aScreenVol,
            Coordinate coor, Coordinate coorNew, boolean useDouble,
            boolean forceIndex) {
        int labelType = toolBox.getCoordinateType();
        if (forceIndex) {
            // Clearing every type bit forces the raw voxel branch below, whatever the tool box is
            // set to.
            labelType = 0;
        }
        // When coorNew is given, it is filled in and returned, so callers can reuse one object
        // instead of allocating.
        Coordinate coorReturn = coorNew == null ? new Coordinate() : coorNew;
        try {
            double xLoc, yLoc, zLoc;
            // With no coordinate given, the crosshair position is read from the three orthogonal
            // views: x from the sagittal slice, y from the coronal slice and z from the axial
            // slice.
            if (coor == null) {
                // current crosshair position
                xLoc = sagittalImage.getCurrentSlice();
                yLoc = coronalImage.getCurrentSlice();
                zLoc = axialImage.getCurrentSlice();
            } else {
                if (useDouble) {
                    xLoc = coor.xDbl;
                    yLoc = coor.yDbl;
                    zLoc = coor.zDbl;
                } else {
                    xLoc = coor.xInt;
                    yLoc = coor.yInt;
                    zLoc = coor.zInt;
                }
            }
            Coordinate originImage = null;
            // With a null screen volume, originImage stays null, so only the raw voxel branch can
            // succeed.
            if (aScreenVol != null) {
                originImage = aScreenVol.originImage;
            }

            // When neither bit 2 nor bit 4 of the coordinate type is set, the raw voxel position
            // is returned. Otherwise it is made relative to the image origin and scaled by voxel
            // size, with y and z inverted. For example, origin (90,126,72), position (100,100,72)
            // and 2 mm voxels give (20, 52, 0).
            if ((labelType & 2) == 0
                    && (labelType & 4) == 0) {
                coorReturn.setValues(xLoc, yLoc, zLoc);
            } else { // relative to the image origin, scaled by voxel size
                coorReturn.setValues((xLoc - originImage.xInt)
                        * volume.getXSize(), (originImage.yInt - yLoc)
                        * volume.getYSize(), (originImage.zInt - zLoc)
                        * volume.getZSize());
            }
        } catch (Exception ex) {
            System.err.println("getCurrentCoordinate(): " + ex.getMessage());
        }
        return coorReturn;
    }

    public void updateScreenSlices() {
        try {
            // Views that do not exist are skipped. Exceptions are printed rather than thrown, so
            // callers cannot detect a failed refresh.
            if (axialImage != null) {
                axialImage.updateScreenSlice();
            }
            if (coronalImage != null) {
                coronalImage.updateScreenSlice();
            }
            if (sagittalImage != null) {
                sagittalImage.updateScreenSlice();
            }
            paintAllSlices();
        } catch (Exception ex) {
            System.err.println("updateScreenSlices(): " + ex.getMessage());
        }
    }

    /**
     * Painting is scheduled through Swing's repaint rather than done synchronously.
     */
    public void paintAllSlices() {
        repaint();
    }

    // update viewer: screen slices and ROI slices, etc.
    public void updateViewer() {
        // After clear() or clearForReload(), the slices and ROI data are no longer refreshed or
        // repainted.
        if (!isCleared) {
            updateScreenSlices();
            updateROISlices();
            repaint();
        }
    }

    public void clearOverlayData() {
        // Dependent dialogs are refreshed before the per-view overlay data is cleared.
        updateOverlaySensitiveData();

        axialImage.clearOverlayData();
        coronalImage.clearOverlayData();
        sagittalImage.clearOverlayData();
    }

    public void updateOverlaySensitiveData() {
        // This requires the timeseries, crosssection and histogram objects to exist. Each is
        // refreshed only if it currently has a parent frame.
        if (timeseries.getParentFrame() != null) {
            timeseries.clear();
            timeseries.updateTimeseries();
        }

        if (crosssection.getParentFrame() != null) {
            crosssection.clear();
            crosssection.updateCrosssection();
        }

        if (histogram.getParentFrame() != null) {
            // The histogram's user range is reset to the current screen volume's display min and
            // max, and it is pointed at that volume's statistics and overlay.
            histogram.getHistogramDialog().setUserMin(getCurrentScreenVol().getScreenMin());
            histogram.getHistogramDialog().setUserMax(getCurrentScreenVol().getScreenMax());
            histogram.setStats(ImageStats.getImageStats(getCurrentScreenVol().getVolume()));
            histogram.setSelectedOverlayCode(getCurrentOverlayCode());
        }
    }

    /*
     * Histogram methods
     */

    public Histogram getHistogram() {
        return histogram;
    }

    public void setHistogramAlpha(int val) {
        axialImage.setHistogramAlpha(val);
        coronalImage.setHistogramAlpha(val);
        sagittalImage.setHistogramAlpha(val);
    }

    public void updateHistogram() {
        axialImage.updateHistogram();
        coronalImage.updateHistogram();
        sagittalImage.updateHistogram();
    }

    public void setShowHistogram(boolean value) {
        axialImage.setShowHistogram(value);
        coronalImage.setShowHistogram(value);
        sagittalImage.setShowHistogram(value);
    }

    public void setHistogramOverlayState(boolean value) {
        axialImage.setHistogramState(value);
        coronalImage.setHistogramState(value);
        sagittalImage.setHistogramState(value);
    }

    public void clearHistogram() {
        axialImage.clearHistogram();
        coronalImage.clearHistogram();
        sagittalImage.clearHistogram();
    }

    /*
     * Overlay methods
     */

    public abstract int getCurrentOverlayIndex();

    public abstract int getCurrentOverlayCode();

    /**
     * Get the screen volume that is currently shown
     * 
     * @return the current ScreenVolume
     */
    public abstract ScreenVolume getCurrentScreenVol();

    /**
     * Returns the base screen volume.
     */
    public ScreenVolume getBaseScreenVol() {
        return screenVol;
    }

    public ScreenVolume getScreenVolume() {
        return getBaseScreenVol();
    }

    /**
     * We can query this function to see if we have overlays
     */
    public boolean hasOverlays() {
        // This requires overlayManager, which clear() sets to null.
        return overlayManager.getNumInStack() > 0;
    }

    public String getImageTitle() {
        return Utilities.getName(loadedFile);
    }

    /**
     * Return associated JFrame
     * 
     * @return JFrame for window
     */
    public JFrame getFrame() {
        return null;
    }

    /**
     * Return associated JFrame of ViewerFrame
     * 
     * @return JFrame for window
     */
    public JFrame getViewerFrame() {
        return null;
    }

    /**
     * Associate window with another (ie, overlay data from linked files)
     * 
     * @param aWindow
     *            The associated window
     */
    public void associateWindow(ViewerAssociated aWindow) {
    }

    public abstract void showErrorDialog(String title, String message);

    /**
     * Is window active.
     * 
     * @return true by default
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Is window active; the argument is ignored by default.
     * 
     * @param active
     *            Ignored
     */
    public boolean isActive(boolean active) {
        // The argument has no effect here; subclasses may use it.
        return isActive();
    }

    /**
     * Does nothing by default.
     */
    public void updateFrameMenu() {
    }

    public int getCurrentROI() {
        return roiManager.getCurrentROI();
    }

    public void setCurrentROI(int num) {
        roiManager.setCurrentROI(num);
        updateViewer();
    }

    public void setROIColor(int num) {
        // Only colour indices 0 to 7 are passed on. Anything else is ignored silently.
        if (num >= 0 && num < 8) {
            toolBox.setROIColor(num);
        }
    }

    public void setROITool(int num) {
        toolBox.setROIEditMode(num);
    }





    public void doShrinkWrap2D(int sliceDirection, double threshMin,
            double threshMax, boolean within, boolean excluceZero) {
        roiManager.shrinkWrap2D(mainImage.getCurrentSlice(), sliceDirection,
                threshMin, threshMax, within, excluceZero);
    }

    public void doShrinkWrap2DAllSlices(int sliceDirection, double threshMin,
            double threshMax, boolean within, boolean excludeZero) {
        // This passes -1 in place of a slice number, whereas the 2D variant passes the main
        // image's current slice.
        roiManager.shrinkWrap2D(-1, sliceDirection, threshMin, threshMax,
                within, excludeZero);
    }

    public void doShrinkWrap3D(double threshMin, double threshMax,
            boolean within, boolean excludeZero) {
        // The 3D ROI buffer is built on first use before shrink wrapping.
        if (roiBuffer3D == null) {
            makeROIFileBuffer3D();
        }

        roiManager.shrinkWrap3D(threshMin, threshMax, getCurrentVolume(),
                within, excludeZero);
    }

    public void doMagicWandRemove(Point aPoint) {
        // These guards make the wand a no-op when there is no ROI manager or the current ROI is
        // empty. Remove passes true and preserve passes false.
        if (roiManager != null && roiManager.hasROI(roiManager.getCurrentROI())) {
            doSelectedComponentRemove2D(aPoint, true);
        }
    }

    public void doMagicWandPreserve(Point aPoint) {
        if (roiManager != null && roiManager.hasROI(roiManager.getCurrentROI())) {
            doSelectedComponentRemove2D(aPoint, false);
        }
    }

    /**
     * Removes or preserves the component at the given point on the current
     * slice.
     */
    public void doSelectedComponentRemove2D(Point aPoint, boolean removeThis) {
        // This always acts on the main image's current slice and direction, so mainImage must be
        // set.
        roiManager.doSelectedComponentRemove2D(aPoint,
                mainImage.getSliceDirection(), mainImage.getCurrentSlice(),
                removeThis);
    }

    /**
     * Dilate the component at the given point on the current slice, given the
     * threshold range.
     */
    public void doSelectedComponentDilate2D(Point aPoint, boolean isSmart,
            double min, double max) {
        roiManager.doSelectedComponenDilate2D(aPoint,
                mainImage.getSliceDirection(), mainImage.getCurrentSlice(),
                isSmart, min, max);
    }

    /**
     * Erode the component at the given point on the current slice, given the
     * threshold range.
     */
    public void doSelectedComponentErode2D(Point aPoint, boolean isSmart,
            double min, double max) {
        roiManager.doSelectedComponenErode2D(aPoint,
                mainImage.getSliceDirection(), mainImage.getCurrentSlice(),
                isSmart, min, max);
    }

    /**
     * Copies the component at the given point on the current slice.
     */
    public void doSelectedComponentCopy2D(Point aPoint) {
        roiManager.doSelectedComponenCopy2D(aPoint,
                mainImage.getSliceDirection(), mainImage.getCurrentSlice());
    }

}
