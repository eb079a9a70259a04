package edu.garsalio.ric.mango.viewerslice;

import Jama.Matrix;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.SliceListener;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerprojection.ProjectionManager;
import edu.garsalio.ric.mango.viewerprojection.operations.building.BuildProjectionParameters;
import edu.garsalio.ric.mango.viewerprojection.window.ProjectionFrame;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.core.CurrentVolumeListener;
import edu.garsalio.ric.mango.viewerslice.core.SliceDirectionListener;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.mango.viewerslice.core.ViewerListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.calculator.ImageCalculatorTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.cine.CineSlice;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.overlay.ClusterAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.roi.ClusterROIAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.crosssection.Crosssection;
import edu.garsalio.ric.mango.viewerslice.dialogs.histogram.HistogramPanel;
import edu.garsalio.ric.mango.viewerslice.dialogs.imageinfo.ImageInfoDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.layout.Layout;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.LogicalAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.AddTransformDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.FileSaveAsChooser;
import edu.garsalio.ric.mango.viewerslice.dialogs.roiinspector.ROIInspectorTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.Timeseries;
import edu.garsalio.ric.mango.viewerslice.dialogs.transform.EditTransformTool;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.window.ViewerAssociatedWindow;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
import edu.garsalio.ric.mango.viewerslice.window.ViewerWindowManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIOrthogonal;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.lines.manager.LOISpecialManager;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.roi.points.manager.POISpecialManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpression;
import edu.garsalio.ric.volume.operations.filter.FilterBuffer;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A single image viewer panel. It implements many listener and user interfaces so that it can pass
 * itself wherever a listener or user is needed, as with the line shapes built below.
 */
public class SliceViewer extends JPanel implements Capturable, DropTargetListener, KeyListener, LabelListener,
LineListener, LineUser, MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser,
ROILabelUser, ROIListener, ROIUser, Recordable, SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener, 
ViewerController, VolumeListener, VolumeManager, VolumeUser {

    private Mango mango;
    private POIManager poiManager;
    private ROIManager roiManager;
    private LOIManager loiManagerAxial;
    private LOIManager loiManagerSagittal;
    private LOIManager loiManagerCoronal;
    private VolumeData volData;
    private boolean overlayWillBeSaved;
    private boolean roiManagerWillBeSaved;
    private boolean volumeWillBeReloaded;
    private boolean volumeWillBeSaved;
    private ViewerFrame frame;
    private boolean stopPainting;
    private Dimension startSize;
    private boolean specialNavFunctionPrimed;
    private ImageCalcExpression startOperation;
    private POISpecialManager poiManagerSpecial;
    protected boolean singleSliceMode;
    private ViewerWindowManager windowManager;
    protected boolean orthoSliceMode;
    private boolean isEditingDisabled;
    private boolean navigationDisabled;
    private EditTransformTool transformManualPanel;
    
    private Vector<ViewerListener> listeners;
    /**
     * Weak references, so being registered here never keeps a listener alive.
     */
    private Vector<WeakReference<SliceDirectionListener>> sliceDirectionListeners;
    
    private double zoomStored;
    private boolean containsMouse;
    private boolean clearROIAfterCopy;
    private boolean updatedPostLoadTimeseries;
    
// dialogs
    private Layout layout;
    private CineSlice cine;
    private ImageInfoDialog imageInfo;
    private LogicalAnalysisTool logicalManager;
    private Timeseries timeseries;
    private Crosssection crosssection;
    private ClusterROIAnalysisTool clusterROIAnalysis;
    private ClusterAnalysisTool clusterAnalysis;
    private HistogramPanel histogram;
    private ROIInspectorTool roiInspector;
    private ImageCalculatorTool imageCalc;
    
    private File roiFileGZIP;
    private FileSaveAsChooser saveAsAfterRangeUpdate;
    protected ScreenSlice lowerImageLeft;
    protected ScreenSlice lowerImageRight;
    protected ScreenSlice mainImage;
    private boolean viewerInitialized;
    private boolean loadNextAfterRevert;
    private FilterBuffer filterBuffer;
    private double longestDimSize;
    private int longestDim;
    private LOIOrthogonal angleShape;
    private LOIOrthogonal rulerShape;
    private boolean revertingToSaved;
    private boolean checkRangeForBackgroundLoad;
    private URI loadedURI;
    private String recordableName;

    /**
     * Bounds for the zoom factor. The current and previous factors start at the minimum, 1.
     */
    public static final double ZOOM_FACTOR_MIN = 1.0;
    public static final double ZOOM_FACTOR_MAX = 10;
    
    private double zoomFactor = 1.0;
    private double zoomFactorPrevious = 1.0;
    
    private Point startLocation;

    protected boolean orthoWide;
    
    private final List<CurrentVolumeListener> currentVolumeListeners;

    private Volume volume;
    
    private ScreenVolume baseScreenVolume;
    private ScreenVolume currentScreenVolume;
    private OverlayManager overlayManager;
    
    private ProjectionFrame projection;
    private ScreenSlice sagittalImage;
    private ScreenSlice coronalImage;
    private ScreenSlice axialImage;

    private boolean showCurrentOverlay;
    private boolean showLowerCrosshairs;
    public static final int GAP = 2;
    private boolean showMainCrosshairs;

    private boolean showDicomOverlay;
    private boolean showOrientation;
    private boolean showLabels;
    private boolean showROIEdge;
    private boolean showROIMask;
    private boolean showROISliceStats;
    private boolean showLineLength;
    private boolean showLineAngle;
    private boolean hideROI;
    public static final double DEFAULT_HEIGHT_RATIO = 0.75;
    
    private boolean voxelDisplayMode;
    
    private boolean scrollwheelSlices;

    private boolean imageSaved;
    private boolean imageLoaded;
    private boolean closeOnSave;
    private boolean isTempImage;
    private boolean showAllOverlay;
    private ProgressBar pbIndeterminate;
    private int orientationCertainty;
    private boolean isCleared;
    
    private int panAmountX;
    private int panLocX;
    private int zoomLocX;

    private int panAmountY;
    private int panLocY;
    private int zoomLocY;

    private int panAmountZ;
    private int panLocZ;
    private int zoomLocZ;
    
    private boolean scrollwheelDirectionFlip;
    private boolean isDead;
    private boolean isClosing;

    private LOISpecialManager loiManagerAxialP;
    private LOISpecialManager loiManagerSagittalP;
    private LOISpecialManager loiManagerCoronalP;
    
    private SurfaceViewer surfaceRender;
    private SliceViewerSyncer viewerSyncer;
    private Object scriptResult;
    private boolean scriptWaiting;

    public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter();
    public static final String ERROR_TITLE_OPERATION = "Image Operation Failed";
    public static final String ERROR_TITLE_SAVE = "Image Save Failed";
    public static final String PROBLEM_SAVING_IMAGE_FILE = "Problem saving image file!\n";
    public static final String TEXT_GO_TO_COORDINATE = "Go To Coordinate";
    public static final String TEXT_IMAGE_LOAD_FAILED = "Image Load Failed";
    public static final String TEXT_PROBLEM_LOADING_IMAGE_FILE = "Problem loading image file!\n\n";
    public static final String TEXT_RANK_FILTER = "Rank Filter";
    public static final String TEXT_ROI_OPERATION_FAILED = "ROI Operation Failed";
    public static final String TEXT_SIZE = "Size";
    public static final String TITLE_ROI_LOAD_FAILED = "ROI Load Failed";
    public static final String WINDOW_DOCUMENT_MODIFIED = "Window.documentModified";

    public static final int MAXIMUM_WINDOW_TITLE_NAME_LENGTH = 25;
    
    private Toolbox toolBox;
    private static final long serialVersionUID = 1L;

    public static int convertCoordinateOriginX(int xLoc, int xDim) {
        
        // bit 0 of the image index origin flips the x axis
        if ((Mango.getInstance().getImageIndexOrigin()&1)==1) {
            // Mirrors the index within 0 to xDim-1. For example, with xDim 256, index 0 becomes
            // 255 and 10 becomes 245. Applying it twice gives the original index back.
            return xDim-xLoc-1;
        } else {
            return xLoc;
        }
        
    }

    public static int convertCoordinateOriginY(int yLoc, int yDim) {
        
        // bit 1 of the image index origin flips the y axis
        if ((Mango.getInstance().getImageIndexOrigin()&2)==2) {
            // Same mirroring as for x: with yDim 100, index 0 becomes 99.
            return yDim-yLoc-1;
        } else {
            return yLoc;
        }
        
    }
    
    public static int convertCoordinateOriginZ(int zLoc, int zDim) {
        
        // bit 2 of the image index origin flips the z axis
        if ((Mango.getInstance().getImageIndexOrigin()&4)==4) {
            // Same mirroring as for x: with zDim 30, index 29 becomes 0.
            return zDim-zLoc-1;
        } else {
            return zLoc;
        }
        
    }

    public SliceViewer(Mango mango, Point startLocation, Dimension startSize) {
        
        setDoubleBuffered(true);
        setOpaque(true);
        showROIEdge = true;
        showROIMask = true;
        showROISliceStats = true;
        showLabels = true;
        
                
        showDicomOverlay=true;
        
        this.mango = mango;
        this.toolBox = mango.getToolBox();
        
        setStartLocation(startLocation);
        setStartSize(startSize);

        // A new viewer starts in orthogonal mode rather than single-slice mode, with the stored
        // zoom at 1.
        orthoSliceMode=true;
        singleSliceMode = false;

        listeners=new Vector<ViewerListener>();

        sliceDirectionListeners = new Vector<WeakReference<SliceDirectionListener>>();
        
        this.viewerSyncer=mango.getViewerSyncer(); 
        
        currentVolumeListeners=new ArrayList<CurrentVolumeListener>();
        zoomStored=1.0;
    }    

    public void addCurrentVolumeListener(CurrentVolumeListener listener) {
        // ArrayList is not thread-safe. Every read or iteration of this list must lock on the same
        // list object, as this add does.
        synchronized(currentVolumeListeners) {
            currentVolumeListeners.add(listener);
        }
    }
    
    /**
     * Add a line across the image
     * dir: 0=Axial (x,y); 1=Coronal (x,z); otherwise Sagittal (y,z)
     */
    public LOIShape addLineFromSurface(Coordinate start, Coordinate end, int color, int dir) {
        GeneralPath path=new GeneralPath();
        LOIShape loi=null;
        
        // The line is drawn in the plane's own two axes, and the remaining axis gives its slice.
        // Axial draws x,y on slice z, coronal draws x,z on slice y, and sagittal draws y,z on
        // slice x. Any dir other than 0 or 1 is treated as sagittal.
        if (dir==0) {
            path.moveTo(start.xInt, start.yInt);
            path.lineTo(end.xInt, end.yInt);

            loi=new LOIShape(path.getPathIterator(null), start.zInt, color, this, this);
            loiManagerAxial.addLOI(loi);

        } else if (dir==1) {
            path.moveTo(start.xInt, start.zInt);
            path.lineTo(end.xInt, end.zInt);
            
            loi=new LOIShape(path.getPathIterator(null), start.yInt, color, this, this);
            loiManagerCoronal.addLOI(loi);
        } else{
            path.moveTo(start.yInt, start.zInt);
            path.lineTo(end.yInt, end.zInt);
            
            loi=new LOIShape(path.getPathIterator(null), start.xInt, color, this, this);
            loiManagerSagittal.addLOI(loi);
        }

        if (loi!=null) {
            loi.setListenerAndUser(this, this);
            shapeAdded(loi, false);
        }

        return loi;
    }

    public void addListener(ViewerListener aListener) {
        // Duplicates are not filtered, so adding the same listener twice registers it twice.
        listeners.add(aListener);
    }
    
    public void addMoreROIColors() {
        roiManager.increaseColors();
    }

    /** axial=0
     *  coronal=1
     *  sagittal=2
     */
    public void addMouseListener(MouseListener ml, int sliceDir) {
        // This overload attaches the listener to one slice image, not to this panel. A sliceDir
        // outside 0 to 2 is ignored without error.
        if (sliceDir==0) {
            axialImage.addMouseListener(ml);        
        } else if (sliceDir==1) {
            coronalImage.addMouseListener(ml);
        } else if (sliceDir==2) {
            sagittalImage.addMouseListener(ml);
        }        
    }

    /** axial=0
     *  coronal=1
     *  sagittal=2
     */
    public void addMouseMotionListener(MouseMotionListener ml, int sliceDir) { 
        // Same direction codes as addMouseListener; other values are ignored.
        if (sliceDir==0) {
            axialImage.addMouseMotionListener(ml);        
        } else if (sliceDir==1) {
            coronalImage.addMouseMotionListener(ml);
        } else if (sliceDir==2) {
            sagittalImage.addMouseMotionListener(ml);
        }
    }

    public ViewerController addNewImage(ImageDimensions id, VoxelDimensions vd, ImageRange ir, ByteBuffer[] bufs,
            String orientation, String name) {
        // The returned controller comes from Mango.addViewer; this viewer's own volume is not
        // touched here.
        return mango.addViewer(id, vd, ir, bufs, orientation, name);
    }

    public ViewerController addNewImage(ImageDimensions id, VoxelDimensions vd, String orientation, String name) {
        return mango.addViewer(id, vd, orientation, name);
    }
    
    @Override
    public void addOverlay(String openLocation, boolean parametric) {
        // The string is taken as a local file path, not a URL; addOverlayURL handles URLs. The
        // next lookup table in the manager's sequence colors it.
        doLoadOverlay(new File(openLocation).toURI(), getOverlayManager().getNextLUTType(), parametric, true);
    }

    /** Adds the given volume as an overlay on this viewer, finding its range first if it is not yet known. */
    public void addOverlay(URI uri, ImageVolume imageVolume, String colorTable, double transparency) {
        // The cast requires the ImageVolume to be a Volume; any other implementation throws
        // ClassCastException. The listener and progress bar are attached before a range search can
        // start.
        Volume overlayVolume=(Volume)imageVolume;
        overlayVolume.addListener(this);
        overlayVolume.setProgressBarListener(toolBox);
        
        // A null color table takes the next lookup table from the overlay manager.
        ScreenVolume overlay=new ScreenVolume(overlayVolume, null, colorTable!=null? colorTable : overlayManager.getNextLUTType(), false);
        // Alpha is the complement of transparency: 0.25 transparency gives alpha 0.75, and 0 gives
        // a fully opaque overlay.
        overlay.setAlpha(1.0-transparency);
        overlay.setURI(uri); 
        overlay.setUsingTransform(true);
        // A maximum not above the minimum is taken as an unknown range, which also covers a volume
        // whose voxels all share one value. In that case the overlay goes to the asynchronous
        // range search and is not initialized here.
        if (overlayVolume.getImageMax()<=overlayVolume.getImageMin()) {
            overlayVolume.findRangeVolumeAsync(overlay);            
        } else {
            initializeOverlay(overlay);
        }        
    }

    public void addOverlayOnto(VolumeManager context, String colorTable) {
        // The context must be a SliceViewer; any other VolumeManager throws ClassCastException.
        SliceViewer baseViewer=(SliceViewer)context;
        
        //Load overlay onto other slicer
        baseViewer.frameToFront();
        // The base viewer's frame is raised first. Then this viewer's volume and URI are loaded
        // into it as an overlay.
        baseViewer.loadOverlayScreenVolume(getVolume(),getLoadedURI(), colorTable, null, false, false);
        
    }
    
    public void addOverlayURL(String url) {
        // A malformed URL, or one that cannot become a URI, is only logged. No overlay is added
        // and the caller is not told.
        try {
            doLoadOverlay(new URL(url).toURI(), getOverlayManager().getNextLUTType(), false, true);
        } catch (MalformedURLException ex) {
            AppLogger.error(ex);
        } catch (URISyntaxException ex) {
            AppLogger.error(ex);
        }
    }
    
    /**
     * Add a point and update
     */
    public POI addPointFromSurface(Coordinate coor, int color) {
        // The point is stored at the coordinate's integer indices.
        POI poi=new POI(coor.xInt, coor.yInt, coor.zInt, color);
        poiManager.addPOI(poi, true, false);
        pointAdded(poi, false);
        return poi;
    }

    public void addSliceDirectionListener(SliceDirectionListener sliceDirectionListener) {
        // Only a weak reference is kept, so this viewer does not keep the listener alive. The
        // caller must hold its own strong reference, or the listener may be collected and silently
        // stop being notified.
        sliceDirectionListeners.add(new WeakReference<SliceDirectionListener>(sliceDirectionListener));
    }

    public void addSliceListener(SliceListener sl, int sliceDirection) {
        // Directions outside 0 to 2 are ignored without error.
        if (sliceDirection==0) {
            axialImage.addSliceListener(sl);
        } else if (sliceDirection==1) {
            coronalImage.addSliceListener(sl);
        } else if (sliceDirection==2) {
            sagittalImage.addSliceListener(sl);
        }
    }        
    
    public void addTransform() {
        AddTransformDialog dialog=new AddTransformDialog(this);
        
        MangoFocusableOptionPane jopf=new MangoFocusableOptionPane(transformManualPanel, dialog, "Load Transform", JOptionPane.DEFAULT_OPTION, null);
        int selection=jopf.show();
        
        if (selection==JOptionPane.OK_OPTION) {
            double[][] transform=dialog.getTransform();
            
            if (transform!=null) {
                
                if (dialog.isCoordinate()) {
                    // rotation center: 0 = none, 1 = origin, 2 = current position
                    int rotationCode=0;
                    Coordinate rotationCoord=null;
                    
                    if (dialog.isOriginAsCenter()) {
                        rotationCode=1;
                        rotationCoord=volume.getOrigin();
                    } else if (dialog.isCurrentAsCenter()) {
                        rotationCode=2;
                        // Coordinate order is x,y,z, so the sagittal slice number supplies x,
                        // coronal supplies y and axial supplies z.
                        rotationCoord=new Coordinate(getSagittalSliceNumber(), getCoronalSliceNumber(), getAxialSliceNumber());
                    }
                    
                    // Both center flags are passed on, so the conversion sees the same choice as
                    // rotationCode. With neither flag set, the center is null and the code is 0.
                    transform=getVolume().convertFromCoordinateTransform(transform, dialog.isOriginAsCenter(), dialog.isCurrentAsCenter(), rotationCoord);
                    getVolume().loadTransform(new Matrix(transform), rotationCode, rotationCoord);
                } else if (dialog.isImage()) {
                    transform=getVolume().convertToIndexTransform(transform);
                    getVolume().loadTransform(new Matrix(transform), 0, null);
                }
                
                // Runs even when the dialog reported neither a coordinate nor an image transform,
                // in which case nothing was loaded.
                addTransformPost();
            } else {
                showErrorDialog("Problem reading that transform!", "Transform Load Failed");
            }            
        }
    }

    @Deprecated
    public void addTransform(int type, double[][] mat, String name) {
        // Only a 4x4 matrix of type 0 is loaded. Any other shape or type returns without loading
        // and without reporting anything.
        if (mat.length!=4) {
            return;
        }
        for (int ctr=0; ctr<4; ctr++) {
            if (mat[ctr].length!=4) {
                return;
            }
        }
        
        if (type!=0) {
            return;
        }
        
        volume.loadTransform(new Matrix(mat), 0, null);
        addTransformPost();        
    }
    
    /** Perform additional operations after loading a transform.
    */
    public void addTransformPost() {
        mango.getToolBox().updateTransformPopupMenu();

        // The screen volume is switched to the transform before the mode and manual panel are
        // refreshed.
        getScreenVolume().setUsingTransform(true);
        updateTransformMode();
        updateTransformManualPanel();
        
        // The manual transform panel may not exist; its slider fields are reset only when it does.
        if (transformManualPanel!=null) {
            transformManualPanel.resetSliderTextFields();
        }
        // Updated last, after the transform state above has been set.
        mango.getToolBox().updateCurrentState();
    }
    
    /**
     * Associate a plugin window (dialog or frame) with this viewer
     */
    @Override
    public void associatePluginWindow(String aDescription, JFrame aFrame) {
        ViewerAssociatedWindow vaw = new ViewerAssociatedWindow(this, aFrame, aDescription);
        associateWindow(vaw);
    }    

    public void associateWindow(ViewerAssociated aWindow) {
        windowManager.associate(aWindow);
    }
    
    public void buildProjection(BuildProjectionParameters bpp) {
        // Parameters are recorded in this fixed order: rank type, plane, x, y and z resolution,
        // rotation axis, smoothness. Anything reading the recorded action must use the same order.
        recordAction("buildProjection", new String[] {String.valueOf(bpp.rankType), String.valueOf(bpp.planeOfProjection), String.valueOf(bpp.resX), 
                String.valueOf(bpp.resY), String.valueOf(bpp.resZ), String.valueOf(bpp.axisOfRotation), String.valueOf(bpp.smoothness)}, true);
        
        ProjectionFrame pd=new ProjectionFrame(mango, this, bpp);
        setProjection(pd);            
        pd.startBuild(false);
    }
    
    /**
     * @return The projection
     */
    public ProjectionManager buildProjection(int rankType, int sliceDirection, double resX, double resY, double resZ, int rotationAxis, int projectionQuality) {
        // Unlike the overload above, this one records no action, passes true to startBuild and
        // returns the projection view right after starting the build. The resolutions are narrowed
        // to float.
        BuildProjectionParameters bpp=new BuildProjectionParameters();
        bpp.axisOfRotation=rotationAxis;
        bpp.planeOfProjection=sliceDirection;
        bpp.smoothness=projectionQuality;
        bpp.resX=(float)resX;
        bpp.resY=(float)resY;
        bpp.resZ=(float)resZ;
        bpp.rankType=rankType;
        
        ProjectionFrame pd=new ProjectionFrame(mango, this, bpp);
        setProjection(pd);            
        pd.startBuild(true);
        
        return pd.getProjectionView();
    }
}
