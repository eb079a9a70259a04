package edu.garsalio.ric.mango.viewerslice;

import Jama.Matrix;
import edu.garsalio.ric.cli.ParameterNameAnnotation;
import edu.garsalio.ric.cli.ScriptablePlugin;
import edu.garsalio.ric.mango.Atlas;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoData;
import edu.garsalio.ric.mango.MangoImage;
import edu.garsalio.ric.mango.MangoROI;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.ScreenImage;
import edu.garsalio.ric.mango.SliceListener;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.components.MangoColorButton;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPaneUser;
import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.LoadItem;
import edu.garsalio.ric.mango.core.StringComparator;
import edu.garsalio.ric.mango.dialogs.imagebrowser.FileNode;
import edu.garsalio.ric.mango.dialogs.imagebrowser.NodesTransferable;
import edu.garsalio.ric.mango.dialogs.modal.AddImageDialog;
import edu.garsalio.ric.mango.dialogs.modal.SimpleDialog;
import edu.garsalio.ric.mango.dialogs.modal.file.SaveFileDialog;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptManager;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.dialogs.snapshot.Snapshot;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerprojection.ProjectionManager;
import edu.garsalio.ric.mango.viewerprojection.operations.building.BuildProjectionParameters;
import edu.garsalio.ric.mango.viewerprojection.window.ProjectionFrame;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.core.CurrentVolumeListener;
import edu.garsalio.ric.mango.viewerslice.core.OverlayLoadItem;
import edu.garsalio.ric.mango.viewerslice.core.SliceDirectionListener;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.mango.viewerslice.core.ViewerListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.calculator.ImageCalculatorTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.cine.CineSlice;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterImpl;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterStat;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.operations.ClusterOperations;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.overlay.ClusterAnalysisPanel;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.overlay.ClusterAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.roi.ClusterROIAnalysisPanel;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.roi.ClusterROIAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.crosssection.Crosssection;
import edu.garsalio.ric.mango.viewerslice.dialogs.crosssection.CrosssectionTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.histogram.HistogramPanel;
import edu.garsalio.ric.mango.viewerslice.dialogs.histogram.HistogramTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.imageinfo.ImageInfoDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.layout.Layout;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.Logical;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.LogicalAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOperations;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.AddROIDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.AddTransformDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.EditOriginDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.EditROILabelDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.FileSaveAsChooser;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.OverlayOntoDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.PropagateROIDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.ROICalculatorDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.RankFilterDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.ReflectROIDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.SaveROIPanel;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.SelectCoordinateDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.ShrinkWrapDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.ThresholdToROIDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.TimepointSelectionDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.TimeseriesStatsDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.roiinspector.ROIInspectorTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.Timeseries;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.TimeseriesTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.transform.EditTransformTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.webpage.Webpage;
import edu.garsalio.ric.mango.viewerslice.dialogs.webpage.WebpageImageImpl;
import edu.garsalio.ric.mango.viewerslice.dialogs.webpage.WebpageSurfaceImpl;
import edu.garsalio.ric.mango.viewerslice.keyboard.KeyboardMap;
import edu.garsalio.ric.mango.viewerslice.operations.LineOps;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.mango.viewerslice.window.ViewerAssociatedWindow;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
import edu.garsalio.ric.mango.viewerslice.window.ViewerWindowManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceBuildParameters;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.Line;
import edu.garsalio.ric.roi.Metadata;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIData;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.roi.ShapesManager;
import edu.garsalio.ric.roi.ShapesSpecialManager;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIOrthogonal;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.lines.manager.LOISpecialManager;
import edu.garsalio.ric.roi.mask.Mask;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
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
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.DesktopUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Cluster;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.Histogram;
import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.Orientation;
import edu.garsalio.ric.volume.ReadableHeader;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.WritableHeader;
import edu.garsalio.ric.volume.formats.dicom.DICOM;
import edu.garsalio.ric.volume.formats.nifti.NIFTI;
import edu.garsalio.ric.volume.operations.OperationBuilder;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.calculation.CalcOp;
import edu.garsalio.ric.volume.operations.calculation.CalcSeriesOp;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpression;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpressionImpl;
import edu.garsalio.ric.volume.operations.filter.AbstractFilter;
import edu.garsalio.ric.volume.operations.filter.AbstractFilterRank;
import edu.garsalio.ric.volume.operations.filter.FilterBuffer;
import edu.garsalio.ric.volume.operations.filter.FilterManager;
import edu.garsalio.ric.volume.operations.filter.FilterOp;
import edu.garsalio.ric.volume.operations.filter.FilterRankSlice;
import edu.garsalio.ric.volume.operations.filter.FilterRankTime;
import edu.garsalio.ric.volume.operations.filter.FilterRankVolume;
import edu.garsalio.ric.volume.operations.range.Range;
import edu.garsalio.ric.volume.operations.range.VolumeRangeOp;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;
import edu.garsalio.ric.volume.operations.stats.LineStatROIOp;
import edu.garsalio.ric.volume.operations.stats.PointStatROIOp;
import edu.garsalio.ric.volume.operations.stats.SeriesStatOp;
import edu.garsalio.ric.volume.operations.stats.SeriesStatROIOp;
import edu.garsalio.ric.volume.operations.stats.SliceStatOp;
import edu.garsalio.ric.volume.operations.stats.SliceStatROIOp;
import edu.garsalio.ric.volume.operations.stats.VolumeStatOp;
import edu.garsalio.ric.volume.operations.stats.VolumeStatROIOp;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

/**
 * A single image viewer panel. It implements many listener and user interfaces so that it can pass
 * itself wherever a listener or user is needed, as with the line shapes built below.
 *
 * Renders one or more slices of a 3D volume.
 *
 * Slice-view panel for one loaded volume. It records each user action as a script call and passes
 * ROI, LOI and POI work to its managers.
 *
 * Panel that holds the slice views of one volume. It routes clicks, undo, drag and drop, flips and
 * edit dialogs to the ROI, LOI and POI managers, and records script actions through recordAction.
 *
 * Slice viewer panel for one base volume and its overlays. Each of mainImage, lowerImageLeft and
 * lowerImageRight is compared by identity against axialImage, coronalImage and sagittalImage, so
 * each display field must hold one of those three slice objects.
 *
 * Main panel for one loaded image, holding its axial, coronal and sagittal slices plus the ROI,
 * line, point and overlay managers. Direction codes are 0 axial, 1 coronal and 2 sagittal
 * throughout.
 *
 * Used to display ScreenVolumes in the application. The SliceViewer contains
 * the main image component, the background volume and its overlay volumes.
 *
 * Shows 2D slices of a volume. Implements multiple interface methods for
 * interacting with Mango.
 *
 * Main slice viewer panel. The run* methods below are the scriptable entry points for ROI,
 * threshold, statistics and save actions, and they delegate the work to the ROI, point and line
 * managers.
 *
 * <code>SliceViewer.java</code> provides the functionality for interacting with a
 * volume.
 *
 * Panel showing axial, coronal and sagittal slices of one base volume with its overlays, ROIs,
 * lines and points. Display-changing calls from other threads are run on the Swing thread through
 * invokeAndWaitSafely.
 *
 * Panel showing one volume in axial, coronal and sagittal ScreenSlices. mainImage, lowerImageLeft
 * and lowerImageRight hold the slices on screen. It keeps a separate LOIManager per direction and
 * one ROI and POI manager shared by all three.
 *
 * Swing panel that shows a volume and acts as the user and listener for its ROI, point, line,
 * volume and operation components.
 *
 * Slice viewer panel. It keeps one line manager per orientation, plus point, ROI and overlay
 * managers, and implements the listener and user interfaces through which those parts call back.
 */
@SuppressWarnings("serial")
public class SliceViewer extends JPanel implements Capturable, DropTargetListener, KeyListener, LabelListener,
LineListener, LineUser, MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser,
ROILabelUser, ROIListener, ROIUser, Recordable, SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener, 
ViewerController, VolumeListener, VolumeManager, VolumeUser {

    private Mango mango;
    private POIManager poiManager;
    private ROIManager roiManager;
    /**
     * There is one LOI manager per slice orientation, and undo visits each one of them.
     *
     * Line shapes are kept per orientation. Each manager is indexed by slice number along its own
     * axis.
     */
    private LOIManager loiManagerAxial;
    private LOIManager loiManagerSagittal;
    private LOIManager loiManagerCoronal;
    private VolumeData volData;
    /**
     * Set when an overlay save sequence starts.
     */
    private boolean overlayWillBeSaved;
    private boolean roiManagerWillBeSaved;
    private boolean volumeWillBeReloaded;
    private boolean volumeWillBeSaved;
    /**
     * Parent frame for this object.
     */
    private ViewerFrame frame;
    private boolean stopPainting;
    private Dimension startSize;
    private boolean specialNavFunctionPrimed;
    /**
     * Operation run automatically once the volume finishes loading. Type 1 is run as a time series
     * operation.
     */
    private ImageCalcExpression startOperation;
    private POISpecialManager poiManagerSpecial;
    protected boolean singleSliceMode;
    private ViewerWindowManager windowManager;
    protected boolean orthoSliceMode;
    private boolean isEditingDisabled;
    /**
     * Set while an ROI file is being read or saved.
     */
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
    
    /**
     * Remembered destination for ROI saves that are given no file.
     */
    private File roiFileGZIP;
    private FileSaveAsChooser saveAsAfterRangeUpdate;
    protected ScreenSlice lowerImageLeft;
    protected ScreenSlice lowerImageRight;
    /**
     * This is the panel whose slice direction and current slice are used by the single-click
     * component actions.
     *
     * Its slice direction decides which orientation the point statistics scan.
     */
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
    
    /**
     * Kept between 1 and 10 by setZoomFactor.
     */
    private double zoomFactor = 1.0;
    private double zoomFactorPrevious = 1.0;
    
    private Point startLocation;

    protected boolean orthoWide;
    
    private final List<CurrentVolumeListener> currentVolumeListeners;

    /**
     * The main Volume.
     */
    private Volume volume;
    
    private ScreenVolume baseScreenVolume;
    private ScreenVolume currentScreenVolume;
    private OverlayManager overlayManager;
    
    private ProjectionFrame projection;
    /**
     * These fields are fixed by orientation. mainImage, lowerImageLeft and lowerImageRight point
     * to the same three objects by screen role, and toggleSliceViews reassigns those roles.
     */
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
    /**
     * The progress bar used by the viewer for indeterminate progress
     */
    private ProgressBar pbIndeterminate;
    private int orientationCertainty;
    private boolean isCleared;
    
    /**
     * Pan offsets are reset to 0 whenever the zoom factor returns to 1.
     */
    private int panAmountX;
    private int panLocX;
    private int zoomLocX;

    private int panAmountY;
    private int panLocY;
    /**
     * The zoom centre in volume index space. It is only updated while the zoom factor is 1, so it
     * stays fixed while zoomed in.
     */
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

    /**
     * One static formatter is shared by all viewers for the coordinate text in dialogs.
     *
     * Shared by all viewers; used here to format the zoom percentage.
     *
     * Shared formatter, used here for the real time offset in the window title.
     */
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

	/**
	 * Builds the surface using default parameters, thresholded at the current
	 * screen minimum of the base volume.
	 */
	public void buildSurface()
	{
		SurfaceBuildParameters params = new SurfaceBuildParameters(volume);
		  
		params.setThreshold((float)baseScreenVolume.getScreenMin());
		// feature error is 20% of the mean voxel size
  		params.setFeatureError((float)((volume.getXSize() + volume.getYSize() + volume.getZSize()) / 3D * 0.2));
		
		// Passing false lets the build run off the calling thread, so this method can return
		// before the surface exists.
		buildSurface(params, false);
	}

	/**
	 * Builds the surface using the given parameters.
	 *
	 * @param threshold the threshold used for defining the surface
	 * @param percentMax whether to use the threshold as an absolute number or as a percentage of the
	 * maximum value
	 * @param shrinkWrap whether to use the "shrink wrap" procedure
	 * @param maximum whether to use the negative mode
	 * @param imageSmoothing whether to apply smoothing to the input volume
	 * @param width the smoothing parameter for the volume smoothing
	 * @param kernelSize the width of the smoothing kernel
	 * @param resX the x-component of the resolution
	 * @param resY the y-component of the resolution
	 * @param resZ the z-component of the resolution
	 * @param surfaceSmoothing whether to apply smoothing to the generated surface
	 * @param pointError the feature error
	 * @param featureAngle the feature angle
	 * @param iterations the number of surface smoothing iterations
	 * @return the surface manager
	 */
	public SurfaceManager buildSurface(double threshold, boolean percentMax, boolean shrinkWrap, boolean maximum, boolean imageSmoothing, double width, int kernelSize, double resX, double resY, double resZ, boolean surfaceSmoothing, double pointError, double featureAngle, int iterations)
	{
		SurfaceBuildParameters params = new SurfaceBuildParameters(volume);
		
		params.setUseImageSmoothing(imageSmoothing);
		params.setUseSurfaceSmoothing(surfaceSmoothing);
		params.setSmoothingKernel(kernelSize);
		params.setSurfaceSmoothingIterations(iterations);
		// With percentMax, the threshold is a percentage of the image maximum and is turned into
		// an absolute value here. For example, 25 with a maximum of 4000 gives 1000.
		params.setThreshold(percentMax ? (float)(threshold / 100D * getBaseVolume().getImageMax()) : (float)threshold);
		params.setUseNegative(maximum);
		params.setSmoothingWidth((float)width);
		
		params.setResX((float)resX);
		params.setResY((float)resY);
		params.setResZ((float)resZ);
		
		params.setFeatureError((float)pointError);
		params.setFeatureAngle((float)featureAngle);
		params.setUseShrinkWrap(shrinkWrap);
		
		// Building on the same thread means surfaceRender holds the finished surface when it is
		// returned below.
		buildSurface(params, true);
		
		return surfaceRender;
	}

	/**
	 * Builds the surface using a set of parameters.
	 * 
	 * @param params the user-defined parameters for building the surface
	 * @param sameThread whether to build the surface on the same thread
	 * @return the rendered surface
	 */
	public Surface buildSurface(SurfaceBuildParameters params, boolean sameThread)
	{
		// The recorded arguments follow the parameter order of the 14-argument buildSurface
		// overload, so a replayed script maps each value back to the same parameter. Keep both
		// lists in step when adding a parameter.
		recordAction("buildSurface", new String[] {
				String.valueOf(params.getThreshold()),
				ScriptUtils.convertBoolean(params.isUsePercentMax()),
				ScriptUtils.convertBoolean(params.isUseShrinkWrap()),
				ScriptUtils.convertBoolean(params.isUseNegative()),
				ScriptUtils.convertBoolean(params.isUseImageSmoothing()),
				String.valueOf(params.getFilterFWHM()),
				String.valueOf(params.getFilterSize()),
				String.valueOf(params.getResX()),
				String.valueOf(params.getResY()),
				String.valueOf(params.getResZ()),
				ScriptUtils.convertBoolean(params.isUseSurfaceSmoothing()),
				String.valueOf(params.getFeatureError()),
				String.valueOf(params.getFeatureAngle()),
				String.valueOf(params.getNumSmoothingIterations())
			}, true);
		
		// The surface viewer is created on the first build and reused afterwards.
		if(surfaceRender == null)
			surfaceRender = new SurfaceViewer(this);
		
		return surfaceRender.buildSurface(params, sameThread);
	}

	public void calculateScreenSliceTransforms()
	{		
		if(orthoWide)
		{
			// Wide layout: the square main image fills the height, less a 2-pixel top and bottom
			// margin, and the two lower images are stacked to its right. For a preferred height of
			// 506, width is 500: main at (4,2) 500x500, lower right at (506,2) and lower left at
			// (506,253), each 249x249.
			int width = getPreferredSize().height - 4 - 2;
			
			// One transform object is reused for all three slices, so each slice's scale and
			// translation are copied out before the next getTransformParameters call. Only scale
			// and translation are applied; any shear in the transform is dropped.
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
			
			mainImage.setTransform(scaleMainX, 0, 0, scaleMainY, transMainX, transMainY);
			lowerImageLeft.setTransform(scaleLowerLeftX, 0, 0, scaleLowerLeftY, transLowerLeftX, transLowerLeftY);
			lowerImageRight.setTransform(scaleLowerRightX, 0, 0, scaleLowerRightY, transLowerRightX, transLowerRightY);
			
			mainImage.setBoundingBox(4, 2, width, width);
			lowerImageLeft.setBoundingBox(width+4+2, width / 2 + 3, width / 2 - 1, width / 2 - 1);
			lowerImageRight.setBoundingBox(width+4+2, 2, width / 2 - 1, width / 2 - 1);
		}
		else
		{
			// Tall layout: the square main image fills the width, less 4 pixels on each side, and
			// the two lower images sit side by side below it. For a preferred width of 508, width
			// is 500: main at (4,4) 500x500, lower left at (2,508) and lower right at (256,508),
			// each 250x250.
			int width = (int)getPreferredSize().getWidth() - 4 - 4;
			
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
			
			mainImage.setTransform(scaleMainX, 0, 0, scaleMainY, transMainX, transMainY);
			lowerImageLeft.setTransform(scaleLowerLeftX, 0, 0, scaleLowerLeftY, transLowerLeftX, transLowerLeftY);
			lowerImageRight.setTransform(scaleLowerRightX, 0, 0, scaleLowerRightY, transLowerRightX, transLowerRightY);
			
			mainImage.setBoundingBox(4, 4, width, width);
			lowerImageLeft.setBoundingBox(2,  width + 4 + 4, width / 2, width / 2);
			lowerImageRight.setBoundingBox(width/2 + 4 + 2, width + 4 + 4, width / 2, width / 2);
		}
	}

	public boolean canBeSaved()
	{	
		// Nothing is savable without a volume, when running as an applet, or for RGB data. These
		// checks come before the per-part checks.
		if(volume == null || mango.isApplet() || isRGB())
			return false;
		
		return volumeCanBeSaved() || overlayCanBeSaved() || roiCanBeSaved(false);
	}

	public boolean canPaste()
	{
		boolean canPastePOI = Mango.getClipboardPoi().canPaste();
		boolean canPasteLOI = Mango.getClipboardLoi().canPaste();
		boolean canPasteROI = Mango.getClipboardRoi().canPaste();
		
		return canPasteLOI || canPastePOI || canPasteROI;
	}

	public boolean canUpdateMenu()
	{
		// Menu updates are held back while reverting to saved or while the volume is about to
		// reload.
		return !revertingToSaved && !isVolumeWillBeReloaded();
	}

	public BufferedImage captureImage()
	{
		BufferedImage img = null;

		// Capture order: an active projection window first, then an active surface window,
		// otherwise the main slice image.
		if(projection != null && projection.isActive())
			img = ((Capturable)projection.getProjectionView()).captureImage();
		else if(surfaceRender != null && surfaceRender.getFrame() != null && surfaceRender.getFrame().isActive())
			img = surfaceRender.captureImage();
		else
			img = getMainImage();
		
		return img;
	}

	public void captureLayout(final String saveLocation, final int rows, final int columns, final int startSlice, final int skipSlices, final boolean series, final boolean useLabels, final boolean useColorBars, final boolean useText, final String title, final String footnote)
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				// Runs on the Swing event thread while the caller waits. Each capture replaces the
				// layout field with a new Layout.
				layout = new Layout(mango, SliceViewer.this, true);
				layout.setParametersAndSave(saveLocation, rows, columns, startSlice, skipSlices, series, useLabels, useColorBars, useText, title, footnote);
			}
		};
		
		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	public void captureSnapshot(String saveLocation)
	{
		Snapshot.takeSnapshot(saveLocation, this);
	}

	public void captureVideoStart(String saveLocation, int videoFormat, int videoQuality, int fps, boolean animate)
	{
		cine = new CineSlice(this, mainImage, true);
		cine.startSilentFreeRecording(fps, videoQuality, videoFormat, new File(saveLocation), animate);
	}

	public void captureVideoStop()
	{
		if(cine != null)
		{
			cine.stopSilentRecording();
			// Cleared so that repeated stop calls do nothing.
			cine = null;
		}
	}

	public void clearHistogram()
	{
		axialImage.clearHistogram();
		coronalImage.clearHistogram();
		sagittalImage.clearHistogram();
	}

	public void clearKeyboardMode()
	{
		toolBox.setSelectionMode(0);
		setSpecialNavFunctionPrimed(false);
	}

	public void clearOverlayData()
	{	
		// Overlay-sensitive data is updated before the slices drop their overlay data.
		updateOverlaySensitiveData();
		
		axialImage.clearOverlayData();
		coronalImage.clearOverlayData();
		sagittalImage.clearOverlayData();
	}

	public void clearPolyLine()
	{
		if(isEditingDisabled())
			return;

		mainImage.clearPolyLine();
		mainImage.repaint();
	}

	public boolean close()
	{
		// Recorded even if the close is later cancelled or is already underway.
		recordAction("disposeVolumeManager");
		
		// A close already in progress is not repeated: a nested call returns true without
		// prompting or cleaning up again.
		if(!isClosing())
		{
			// The flag is set before listeners are notified and the prompt is shown, so a close
			// call made from either one is skipped.
			setClosing(true);
			
			notifyAllListenersOfClosing();
			
			if(canBeSaved())
			{
				MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(frame, "Save changes before closing?  ", getImageTitle(), 3, null, 1);
				int option = jopf.show();
				
				// 0 = save, 1 = discard, anything else cancels the close
				if(option == 0)
				{
					// Cleanup is not called on this path; closeOnSave marks that the save was
					// started by a close.
					closeOnSave = true;
					saveViewer(false);
				}
				else if(option == 1)
				{
					cleanUp();
				}
				else
				{
					// On cancel the flag is reset, so a later close prompts again.
					setClosing(false);
					
					return false;
				}
			}
			else
			{
				cleanUp();
			}
		}
		
		return true;
	}

	public void closeAssociatedWindow(String aDescription)
	{
		windowManager.closeAssociatedWindow(aDescription);
	}

	public boolean containsIndex(Coordinate coor)
	{
		// Indices are valid in the half-open range 0 to dim - 1 on each axis.
		return coor.xInt >= 0 && coor.xInt < volume.getXDim() &&
			   coor.yInt >= 0 && coor.yInt < volume.getYDim() &&
			   coor.zInt >= 0 && coor.zInt < volume.getZDim();
	}

	/**
	 * Must stay synchronized: notifyAll requires the monitor, and it wakes any thread waiting on
	 * this viewer while scriptWaiting was set.
	 */
	public synchronized void continueScript()
	{
		scriptWaiting = false;
		notifyAll();
	}

	/**
	 * Bit 0x01 of the index origin flips X and 0x02 flips Y, as loc becomes dim - 1 - loc. For
	 * example, a dimension of 256 maps 0 to 255. For slice directions 0 and 1 the main image's
	 * horizontal axis is X; for other directions it is Y.
	 */
	public double convertCoordinateOriginMainX(double loc)
	{
		int sliceDir = getMainSliceDirection();
		
		if(sliceDir == 0 || sliceDir == 1)
		{
			if((mango.getImageIndexOrigin() & 0x01) == 0x01)
				loc = getXDim() - loc - 1;
		}
		else
		{
			if((mango.getImageIndexOrigin() & 0x02) == 0x02)
				loc = getYDim() - loc - 1;
		}
		
		return loc;
	}

	/**
	 * The vertical axis is Z for slice directions 1 and 2, flipped by bit 0x04; for other
	 * directions it is Y, flipped by bit 0x02.
	 */
	public double convertCoordinateOriginMainY(double loc)
	{
		int sliceDir = getMainSliceDirection();
		
		if(sliceDir == 1 || sliceDir == 2)
		{
			if((mango.getImageIndexOrigin() & 0x04) == 0x04)
				loc = getZDim() - loc - 1;
		}
		else
		{
			if((mango.getImageIndexOrigin() & 0x02) == 0x02)
				loc = getYDim() - loc - 1;
		}
		
		return loc;
	}

	public int convertCoordinateOriginX(int xLoc)
	{
		return convertCoordinateOriginX(xLoc, getXDim());
	}

	public int convertCoordinateOriginY(int yLoc)
	{
		return convertCoordinateOriginY(yLoc, getYDim());
	}

	public int convertCoordinateOriginZ(int zLoc)
	{
		return convertCoordinateOriginZ(zLoc, getZDim());
	}

	public void convertIndexToWorldCoordinate(Coordinate coor)
	{
		volData.convertIndexToWorldCoordinate(coor);
	}

	public void convertWorldToIndexCoordinate(Coordinate coor)
	{
		volData.convertWorldToIndexCoordinate(coor);
	}

	/**
	 * Updates all relevant parts of the viewer when the coordinate system type changes.
	 */
	public void coordinateTypeSelectionChanged(boolean forceSurfaceUpdate)
	{
		reconcileOverlayTimeseries();
		
		// The crosssection and timeseries are only updated while they have an open parent frame.
		if(crosssection.getParentFrame() != null)
			crosssection.updateCrosssection();
		
		if(timeseries.getParentFrame() != null)
			timeseries.updateTimeseries();
		
		if(transformManualPanel != null)
			transformManualPanel.updateViewer(false);
		
		// In index mode a volume that exists only in world space gets orientation certainty 0, and
		// the orientation view option is switched on.
		if(!toolBox.isWorldMode() && volume.isWorldSpaceOnly())
		{
			setOrientationCertainty(0);
			setViewOptionOrientation(true);
		}
		else
			setOrientationCertainty(volume.getOrientationCertainty());
		
		if(surfaceRender != null)
		{
			updateSurface();
			updateSurfaceTransform(forceSurfaceUpdate);
		}
	}

	public void copyCompleted(boolean success, String message)
	{
		if(success)
		{
			// The ROI is cleared only after a successful copy that asked for it. The flag is then
			// reset so later copies leave the ROI alone.
			if(clearROIAfterCopy)
			{
				doClearROI(false, true);
				clearROIAfterCopy = false;
			}
		}
		else
			showErrorDialog(message, "ROI Clipboard Error");
	}

	/**
	 * Creates a color button that can be used to select a color for another component.
	 * 
	 * @param listener the object to be notified of the chosen color
	 * @param showUsedOnly whether to show only the colors already in use
	 * 
	 * @return the color picker button
	 */
	public JButton createColorPickerButton(MangoColorSelectedListener listener, boolean showUsedOnly)
	{
		return new MangoColorButton(this, listener, showUsedOnly);
	}

	/**
	 * Creates a webpage for the current viewer slices, without surfaces.
	 */
	@Deprecated
	public void createWebpage(String saveLocation, String title, boolean displayOverlay, boolean displayAtlas, boolean kioskMode, boolean singleFile)
	{
		// This overload never includes surfaces.
		createWebpage(saveLocation, title, displayOverlay, displayAtlas, false, kioskMode, singleFile);
	}

	/**
	 * Creates a webpage for the current viewer slices.
	 * 
	 * @param displaySurfaces whether to include the viewer's surfaces
	 * @param singleFile whether to generate the webpage in single-file mode
	 */
	public void createWebpage(String saveLocation, String title, boolean displayOverlay, boolean displayAtlas, boolean displaySurfaces, boolean kioskMode, boolean singleFile)
	{
		//image
		WebpageImageImpl baseImage = new WebpageImageImpl(getBaseScreenVolume());
		
		//array of overlay images
		Vector<WebpageImageImpl> overlayImages = new Vector<WebpageImageImpl>();
		
		//get the structure managing the overlays
		OverlayManager overlayManager = getOverlayManager();
		
		//find all overlays
		int numOverlays = overlayManager.getNumInStack();
		
		//add the overlays if there are any
		if(numOverlays > 0)
		{
			//get all overlays
			ScreenVolume[] overlays = overlayManager.getAllOverlays();
			
			//iterate through all overlays, skipping null entries
			for(ScreenVolume overlay : overlays)
			{
				//check that overlay is not null
				if(overlay != null)
				{
					boolean parametric = overlay.isParametric();
					boolean negative = overlay.isNegative();
					
					//skip overlays that are both parametric and negative
					if(!parametric || !negative)
					{
						ScreenVolume parametricPartner=Webpage.findParametricPartner(overlays,overlay);
						
						WebpageImageImpl ip = new WebpageImageImpl(overlay,parametricPartner);
						
						overlayImages.add(ip);
					}
					
				}
			}
		}
		
		//collect the surfaces, if any
		Vector<WebpageSurfaceImpl> surfacePanels = new Vector<WebpageSurfaceImpl>();
		{
			// Without a surface viewer no surfaces are added, and the vector stays empty.
			if(surfaceRender!=null)
			{
				//get all surfaces
				int numSurfaces = surfaceRender.getSurfaces().length;
				
				//add the surfaces if there are any
				if(numSurfaces > 0)
					for(Surface s:surfaceRender.getSurfaces())
						surfacePanels.add(new WebpageSurfaceImpl(s));
			}
		}
		
		// The booleans are positional and must match doCreateWebpage's parameter order. Note that
		// the voxel display mode is passed negated.
		Webpage.doCreateWebpage(this, saveLocation, baseImage, 
								overlayImages, 
								surfacePanels,
								true, displayOverlay, displaySurfaces,
								mango.getToolBox().isWorldMode(),isShowingOrientation(), !isVoxelDisplayMode(),
								true,
								isSingleSliceMode(),
								kioskMode, false, true, singleFile,
								title, null, 
								displayAtlas, mango.getToolBox().getCurrentAtlas(), true,
								isShowingRuler(),
								isRadiologicalMode(),
								true,
								false,
								false);
	}

	public void deassociateWindow(ViewerAssociated window)
	{
		windowManager.deassociate(window);
	}

	public boolean decrement(final int direction)
	{
		// A one-element array carries the result out of the runnable, because captured locals must
		// be final. It stays false unless the runnable sets it.
		final boolean[] value = new boolean[1];
		
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				value[0] = decrementSlice(direction);
			}
		};
		
		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
		
		return value[0];
	}

	public void decrementROIToolSize()
	{
		// The tool size is never decreased below 0. The structure element is rebuilt for the new
		// size, and an ROI fill in progress is redone with it.
		if(mango.getROIToolSize() > 0)
		{
			mango.decreaseROIToolSize();
			mainImage.updateStructureElement();
			if(mainImage.isPressed())
				mainImage.doROIFill();
			mainImage.repaint();
		}
	}

	/**
	 * Display the previous slice along the given direction.
	 * @param sliceTypeVal	Direction to decrement (0 axial, 1 coronal, 2 sagittal, 3 time), or -1 for the main slice direction.
	 */
	public boolean decrementSlice(int sliceTypeVal)
	{
		// A value of -1 stands for the main slice direction. It is recorded as a script expression
		// rather than the resolved number, so a replayed script follows whatever the main
		// direction is at replay time.
		int sliceType = sliceTypeVal;
		
		if(sliceTypeVal == -1)
		{
			sliceType = getMainSliceDirection();
			
			recordAction("decrement", new String[]{ getScriptObjectName() + ".sliceDirection" });
		}
		else
			recordAction("decrement", new String[]{ String.valueOf(sliceType) });
	
		boolean didIncrement = false;
		// These three flags are read once, before any timepoint changes, and decide which series
		// the time step moves.
		boolean hasBaseImageTimeseries = getScreenVolume().getVolume().getNumTimepoints() > 1;
		boolean hasOverlayTimeseries = hasOverlayTimeseries();
		boolean baseImageIsCurrent = getScreenVolume() == getCurrentScreenVolume();
		
		// Direction 3 is time. Every time step is handled in this branch.
		if(sliceType == 3)
		{
			// Disabled navigation blocks only time steps. Spatial slices still move, and this
			// early return skips the mouse label refresh at the end.
			if(isNavigationDisabled())
				return false;
			
			// The base image's series takes precedence only when it is the current volume and has
			// more than one timepoint. Otherwise the topmost overlay series drives the step.
			if(baseImageIsCurrent && hasBaseImageTimeseries)
			{
				// Stepping stops at timepoint 0 and never wraps around. Because the base image is
				// current here, the timepoint checked and the one decremented are the same.
				if(didIncrement = getCurrentScreenVolume().getVolume().getCurrentTimepoint() > 0)
				{
					getScreenVolume().getVolume().setCurrentTimepoint(getScreenVolume().getVolume().getCurrentTimepoint() - 1);
					updateSyncSeries();
				}
			}
			else if(hasOverlayTimeseries)
			{
				// Reached only when an overlay series exists. The other overlay series are then
				// reconciled to this one.
				ScreenVolume refTimeseries = findTopOverlayTimeseries();
				
				if(didIncrement = refTimeseries.getVolume().getCurrentTimepoint() > 0)
				{
					refTimeseries.getVolume().setCurrentTimepoint(refTimeseries.getVolume().getCurrentTimepoint() - 1);
					reconcileOverlayTimeseries(refTimeseries);
				}
			}
			
			if(didIncrement)
			{
				// Time steps pass 0 as the increment, unlike the -1 passed for spatial slices.
				toolBox.setMouseLabelInfoIncrement(3, 0);
				
				// Each dependent window is refreshed only when it is open, meaning its frame is
				// non-null.
				if(frame != null)
					updateWindowTitle();
				if(crosssection.getParentFrame() != null)
					crosssection.updateCrosssection();
				if(timeseries.getParentFrame() != null)
					timeseries.setCurrentIndex(getCurrentScreenVolume().getVolume().getCurrentTimepoint());
				if(clusterAnalysis != null)
					clusterAnalysis.overlayTimepointChanged();

				// Images are forced and redrawn before the surface is recoloured for the new
				// timepoint.
				forceImageUpdate();
				updateScreenSlices();
				updateSurface();
				updateSurfaceColorAtTimepoint();
				
				// ROI slices are rebuilt on a time step only while four-dimensional ROIs are in
				// use.
				if(roiManager.isUsing4dROI())
				{
					updateROISlices();
				}
			}

		}
		else
		{
			if(sliceType == 0)
			{
				// A shape being dragged is updated before the slice moves away from it.
				if(axialImage.isDragging())
					axialImage.updateSetShape();
				// Returns false at the first slice. In that case the other views' crosshairs are
				// left as they were.
				if(didIncrement = axialImage.decrementCurrentSlice())
				{
					// The two other views follow the new slice. For example, stepping axial from
					// 10 to 9 sets coronal's and sagittal's second crosshair coordinate to 9.
					coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
					sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
					
					toolBox.setMouseLabelInfoIncrement(sliceType, -1);
				}
			}
			else if(sliceType == 1)
			{
				if(coronalImage.isDragging())
					coronalImage.updateSetShape();
				if(didIncrement = coronalImage.decrementCurrentSlice())
				{
					axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, false, true);
					sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
					
					toolBox.setMouseLabelInfoIncrement(sliceType, -1);
				}
			}
			else if(sliceType == 2)
			{
				if(sagittalImage.isDragging())
					sagittalImage.updateSetShape();
				if(didIncrement = sagittalImage.decrementCurrentSlice())
				{
					axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, false, true);
					coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
					
					toolBox.setMouseLabelInfoIncrement(sliceType, -1);
				}
			}
			else if(sliceType == 3)
			{
				if(didIncrement = volume.getCurrentTimepoint() > 0)
				{
					setCurrentTimepoint(volume.getCurrentTimepoint() - 1, volume);
	
					if(crosssection.getParentFrame() != null)
						crosssection.updateCrosssection();
				}
			}
			
			// Surface and sync updates run even when no slice moved.
			updateSurface();
			updateSync();
		}

		toolBox.updateMouseLabelInfo();
		
		// False when nothing changed: first slice, timepoint 0, or navigation disabled.
		return didIncrement;
	}

	/**
	 * Delete the active poly line, the edited line point, or clear the current selection.
	 */
	public void deleteAction(boolean sameThread)
	{
		// The same menu action is recorded whichever branch below actually runs.
		recordAction("selectMenuOption", new String[]{ ScriptUtils.convertString("Delete") });
		
		// Order of precedence: an active poly line first, then a line point being edited, and only
		// then the selection.
		if(hasActivePolyLine())
			clearPolyLine();
		else if(isEditingLOI())
			deleteLOIPoint();
		else
			doClear(sameThread);
	}

	/**
	 * Delete a specific ROI
	 * @param roi ROI to delete
	 */
	public void deleteROI(ROI roi)
	{
		doDeleteROI(roi, true);
	}

	/**
	 * Deselect all points, lines and regions of interest.
	 */
	public void deselectAll()
	{
		recordAction("selectMenuOption", new String[]{ ScriptUtils.convertString("Deselect All") });
		
		deselectAllPOIs();
		deselectAllLOIs();
		deselectAllROIs();
		
		// Menus are refreshed because their enabled state depends on what is selected.
		mango.updateMenus();
	    repaint();
	}

	/** 
	 * Closes this viewer, notifying listeners and cleaning up.
	 */
	@Override
	public void disposeVolumeManager()
	{
		// The closing flag is set before listeners are notified, so they already see this viewer
		// as closing. Cleanup runs last.
		setClosing(true);
		notifyAllListenersOfClosing();
		cleanUp();
	}

	public void doActionAllSliceStats()
	{
		recordAction("runAllSliceStats", new String[]{ getScriptSliceDirection(getMainSliceDirection()) });
		
		SliceStatOp op = new SliceStatOp(this, getCurrentVolume());
		op.calculateAllSliceStatsAsync(mainImage.getSliceDirection(), this);
	}

	public void doActionAllSliceStatsROI()
	{
		// The direction is captured once so the recorded script and the run use the same value.
		int sliceStatsDirection = mainImage.getSliceDirection();
		
		recordAction("runAllSliceStatsROI", new String[]{ getScriptSliceDirection(sliceStatsDirection), getScriptObjectName() + ".roiData.selectedMask", "True", "True", "True" }, true);
		// Point and line stats run even when no mask ROI is selected. The mask op runs only when
		// one is.
		runAllSliceStatsROIPoints(sliceStatsDirection, true);
		runAllSliceStatsROILines(sliceStatsDirection, true);
		
		if(hasSelectedROIs())
		{
			SliceStatROIOp op = new SliceStatROIOp(this, getCurrentVolume(), roiManager.getBuffer(), roiManager.getBuffer().getSelected(), roiManager);
			op.calculateAllSliceStatsAsync(sliceStatsDirection, this);
		}
	}

	public void doActionAllVolumeStats()
	{
		recordAction("runAllVolumeStats");
		
		VolumeStatOp op = new VolumeStatOp(this, getCurrentVolume());
		op.calculateAllVolumesStatsAsync(this);
	}

	public void doActionAllVolumeStatsROI()
	{
		recordAction("runAllVolumeStatsROI", new String[]{ getScriptObjectName() + ".roiData.selectedMask", "True", "True", "True" }, true);
		runAllVolumeStatsROIPoints(true);
		runAllVolumeStatsROILines(true);
		
		if(hasSelectedROIs())
		{
			VolumeStatROIOp op = new VolumeStatROIOp(this, getCurrentVolume(), roiManager.getBuffer(), roiManager.getBuffer().getSelected(), roiManager);
			op.calculateAllVolumesStatsAsync(this);
		}
	}

	public void doActionCalculation(String input, int selectionArea, boolean outputNewImage, boolean allSeriesPoints, boolean roiSlicesOnly)
	{
		// The expression is wrapped in quotes so it replays as a single string argument.
		recordAction("runOperation", new String[] { "\"" + input + "\"", String.valueOf(selectionArea), (outputNewImage ? "True" : "False"), (allSeriesPoints ? "True" : "False"), (roiSlicesOnly ? "True" : "False") });
		
		ImageCalcExpression expression = new ImageCalcExpressionImpl(input, this, selectionArea, allSeriesPoints, roiSlicesOnly);
		
		// True opens the result in a new viewer. False applies the expression to this viewer's
		// image.
		if(outputNewImage)
			mango.addViewer(expression, true);
		else
			doOperationImage(expression, true);
	}

	public void doActionHistogramGenerateROIs(final Histogram histogram, final boolean useBounds)
	{
		// Histogram ROI generation runs off the calling thread. The script action is recorded from
		// this worker thread.
		Thread workThread = new Thread(new Runnable()
		{
			public void run()
			{
				// The progress bar is shown only in multi-slice mode, where the whole volume is
				// processed rather than one slice.
				if(isMultiSliceMode())
					startIndeterminateProgressBar();
				
				if(isMultiSliceMode())
				{
					// useBounds limits generation to the available ROI mask.
					if(useBounds)
					{
						recordAction("runGenerateHistogramWithinROI", new String[]{ getScriptObjectName() + ".histogramAnalysis", getScriptObjectName() + ".roiData.availableMask" }, true);
						runGenerateHistogramWithinROI(histogram, roiManager.getAvailableMask());
					}
					else
					{
						recordAction("runGenerateHistogramROI", new String[]{ getScriptObjectName() + ".histogramAnalysis" });
						runGenerateHistogramROI(histogram);
					}
				}
				else
				{
					if(useBounds)
					{
						recordAction("runGenerateHistogramWithinROISlice", new String[]{ getScriptSliceDirection(getMainSliceDirection()), getScriptSliceNumber(getMainSliceNumber()), getScriptObjectName() + ".histogramAnalysis", getScriptObjectName() + ".roiData.availableMask" }, true);
						runGenerateHistogramWithinROISlice(getMainSliceDirection(), getMainSliceNumber(), histogram, roiManager.getAvailableMask());
					}
					else
					{
						recordAction("runGenerateHistogramROISlice", new String[]{ getScriptSliceDirection(getMainSliceDirection()), getScriptSliceNumber(getMainSliceNumber()), getScriptObjectName() + ".histogramAnalysis" }, true);
						runGenerateHistogramROISlice(getMainSliceDirection(), getMainSliceNumber(), histogram);
					}
				}
				
				if(isMultiSliceMode())
					endIndeterminateProgressBar();
			}
		});
		workThread.start();
	}

	/**
	 * Run the selected statistic on the current slice.
	 */
	public void doActionSliceStats()
	{
		int sliceStatsDirection = mainImage.getSliceDirection();
		int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
		
		recordAction("runSliceStats", new String[]{ getScriptSliceDirection(sliceStatsDirection), getScriptSliceNumber(sliceStatsCurrentSlice) });
		
		Volume vol = getCurrentVolume();
		SliceStatOp op = new SliceStatOp(this, vol);
		Analysis stat = null;
		
		// ImageBounds takes min/max pairs for x, y and z, and the current slice pins one pair. For
		// example, axial slice 12 of a 256x256x60 volume gives ImageBounds(0,255,0,255,12,12). Any
		// direction other than 0 or 1 is treated as sagittal.
		if(sliceStatsDirection == 0)
			stat = op.process(new ImageBounds(0, volume.getXDim() - 1, 0, volume.getYDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice));
		else if(sliceStatsDirection == 1)
			stat = op.process(new ImageBounds(0, volume.getXDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getZDim() - 1));
		else
			stat = op.process(new ImageBounds(sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getYDim() - 1, 0, volume.getZDim() - 1));
		
		// A null result reports nothing.
		if(stat != null)
			operationFinished(stat, vol);
	}

	/**
	 * Run the selected statistic on all regions of interest in the current slice.
	 */
	public void doActionSliceStatsROI()
	{
		int sliceStatsDirection = mainImage.getSliceDirection();
		int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
		
		recordAction("runSliceStatsROI", new String[]{ getScriptSliceDirection(sliceStatsDirection), getScriptSliceNumber(sliceStatsCurrentSlice), getScriptObjectName() + ".roiData.selectedMask", "True", "True", "True" });
		runSliceStatsROIPoints(sliceStatsDirection, sliceStatsCurrentSlice, true);
		runSliceStatsROILines(sliceStatsDirection, sliceStatsCurrentSlice, true);
		
		if(hasSelectedROIs())
		{	
			Volume vol = getCurrentVolume();
			SliceStatROIOp op = new SliceStatROIOp(this, vol, roiManager.getBuffer(), roiManager.getBuffer().getSelected(), roiManager);
			Map<Long, Analysis> results = null;
			
			if(sliceStatsDirection == 0)
				results = op.process(new ImageBounds(0, volume.getXDim() - 1, 0, volume.getYDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice));
			else if(sliceStatsDirection == 1)
				results = op.process(new ImageBounds(0, volume.getXDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getZDim() - 1));
			else
				results = op.process(new ImageBounds(sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getYDim() - 1, 0, volume.getZDim() - 1));
			
			operationFinished(results, vol);
		}
	}

	public void doActionTimeseriesStats()
	{
		recordAction("runSeriesStats");
		
		Volume vol = getCurrentVolume();
		SeriesStatOp op = new SeriesStatOp(this, vol);
		OperationBuilder<Analysis> builder = new OperationBuilder<Analysis>(this, op);
		// Runs in the background. This viewer receives the result as the operation listener.
		builder.runAsynchronously(this);
	}

	public void doActionTimeseriesStatsROI()
	{
		recordAction("runSeriesStatsROI", new String[]{ getScriptObjectName() + ".roiData.selectedMask", "True", "True", "True" });
		runSeriesStatsROIPoints(true);
		runSeriesStatsROILines(true);
		
		if(hasSelectedROIs())
		{
			SeriesStatROIOp op = new SeriesStatROIOp(this, getCurrentVolume(), roiManager.getBuffer(), roiManager.getBuffer().getSelected(), roiManager);
			OperationBuilder<Map<Long, Analysis>> builder = new OperationBuilder<Map<Long, Analysis>>(this, op);
			builder.runAsynchronously(this);
		}
	}

	public void doActionVolumeStats()
	{
		recordAction("runVolumeStats");
		
		Volume vol = getCurrentVolume();
		VolumeStatOp op = new VolumeStatOp(this, vol);
		OperationBuilder<Analysis> builder = new OperationBuilder<Analysis>(this, op);
		builder.runAsynchronously(this);
	}

	public void doActionVolumeStatsROI()
	{
		recordAction("runVolumeStatsROI", new String[]{ getScriptObjectName() + ".roiData.selectedMask", "True", "True", "True" });
		runVolumeStatsROIPoints(true);
		runVolumeStatsROILines(true);
		
		if(hasSelectedROIs())
		{
			VolumeStatROIOp op = new VolumeStatROIOp(this, getCurrentVolume(), roiManager.getBuffer(), roiManager.getBuffer().getSelected(), roiManager);
			OperationBuilder<Map<Long, Analysis>> builder = new OperationBuilder<Map<Long, Analysis>>(this, op);
			builder.runAsynchronously(this);
		}
	}

	public void doAddMoreROIColors()
	{
		recordAction("addMoreROIColors");
		
		// The colour increase runs on a worker thread. The picker is then shown back on the event
		// thread.
		startIndeterminateProgressBar();
		
		Thread workThread = new Thread(new Runnable()
		{
			public void run()
			{ 
				roiManager.increaseColors();
				
				SwingWidgetUtilities.invokeLaterSafely(new Runnable()
				{
					public void run()
					{
						toolBox.showROIColorPicker();
					}
				});
			}
		});
		workThread.start();
	}

	public void doClickMenuItem(String name)
	{
		// Lookup order is the viewer menu, then the surface window, then the projection window,
		// and the first match wins. A name found nowhere only logs a warning.
		JMenuItem mi = getViewerFrame().getViewerMenu().getMenuItem(name);

		if(mi == null && surfaceRender != null)
			mi = surfaceRender.getFrame().getMenuItem(name);
		
		if(mi == null && projection != null)
			mi = projection.getMenuItem(name);

		if(mi != null)
			mi.doClick();
		else
			AppLogger.warn("Could not find that menu item!");
	}

    // <editor-fold defaultstate="collapsed" desc="Convex hull">
    public void doConvexHull(double minResultInput, double maxResultInput, boolean isPercentMax, boolean excludeZero, boolean within, long withinMask, boolean doRange, boolean isSeriesInput, boolean isDynamicThreshold)
    {
        // Kept in a local copy because a loaded 4D ROI forces series processing below.
        boolean isSeries = isSeriesInput;
        
        final boolean isVOIMode = toolBox.isVOIMode();

        final double imageMax = getCurrentVolume().getImageMax();
        double minResult = minResultInput;
        double maxResult = maxResultInput;
        
        if(isPercentMax && !isDynamicThreshold)
        {
            // Percent-of-max thresholds become absolute values here. With imageMax 2000 and
            // minResultInput 25, minResult becomes 500. Dynamic thresholds skip this and reach the
            // manager unconverted.
            minResult = imageMax*(minResult/100d);
            maxResult = imageMax*(maxResult/100d);
        }
        
        //If a 4D ROI is loaded, then it makes no sense to process just the slice
        isSeries |= roiManager.isUsing4dROI();
        
        if(isVOIMode)
        {
            if(within)
            {
                recordAction("runConvexHullROI", new String[]{getScriptObjectName() + ".roiData.selectedMask", getScriptObjectName() + ".roiColor"}, true);
            }
            else
            {
                // The script records minResultInput before any percent conversion, together with
                // the percent flag, so a replay converts it again. maxResult is not recorded.
                recordAction("runThresholdToConvexHullROI", new String[]{String.valueOf(minResultInput), ScriptUtils.convertBoolean(
                        isPercentMax), ScriptUtils.convertBoolean(excludeZero), ScriptUtils.convertBoolean(isSeries), ScriptUtils.convertBoolean(
                        isDynamicThreshold)}, true);
            }
            
            // VOI mode works on the whole volume; the other branch works on the main slice only.
            roiManager.makeConvexHullROI(minResult, maxResult, excludeZero, within, withinMask, roiManager.getCurrentROI(), doRange, isSeries, isDynamicThreshold);
        }
        else
        {
            if(within)
            {
                // Slice variants also record the slice direction and number, so a replay targets
                // the same slice.
                recordAction("runConvexHullROISlice", new String[]{getScriptSliceDirection(getMainSliceDirection()), getScriptSliceNumber(getMainSliceNumber()), getScriptObjectName() + ".roiData.selectedMask", getScriptObjectName() + ".roiColor"}, true);
            }
            else
            {
                recordAction("runThresholdToConvexHullROISlice", new String[]{String.valueOf(minResultInput), getScriptSliceDirection(getMainSliceDirection()), getScriptSliceNumber(getMainSliceNumber()), ScriptUtils.convertBoolean(
                        isPercentMax), ScriptUtils.convertBoolean(excludeZero), ScriptUtils.convertBoolean(isSeries), ScriptUtils.convertBoolean(
                        isDynamicThreshold)}, true);
            }
            
            roiManager.runConvexHullROI(getMainSliceNumber(), getMainSliceDirection(), minResult,
                maxResult, excludeZero, within, withinMask, roiManager.getCurrentROI(), doRange, isSeries, isDynamicThreshold);
        }
    }

    public void doConvexHull(ROI roi, boolean sameThread)
    {
        // Undo history is dropped first, because the hull changes ROI data outside the clipboard
        // undo path.
        resetAllClipboardsUndo();
        recordAction("runConvexHull", new String[]{getScriptObjectName() + ".roiData.allROIs"}, true);

        if(roi instanceof Mask)
        {
            // A Mask is addressed by a single color bit. Color 3 gives the mask 1l << 3 = 8. Other
            // ROI types are only recorded and redrawn.
            doConvexHull(1l << roi.getColor(), roi.getColor(), false, sameThread);
        }
        else if(roi instanceof LOIShape)
        {
            convexHullLOI((LOIShape) roi);
        }

        updateViewer();
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Cut, Copy, Paste and Delete">
    public void doPaste(boolean sameThread)
    {
        recordAction("selectMenuOption", new String[]{ScriptUtils.convertString("Paste")});

        //Determine if POIs, LOIs and/or ROIs can be pasted
        boolean canPastePOI = Mango.getClipboardPoi().canPaste();
        boolean canPasteLOI = Mango.getClipboardLoi().canPaste();
        boolean canPasteROI = Mango.getClipboardRoi().canPaste();

        //Determine which color/colors are copied and pasted for ROI.
        long copyMask = 0l;

        // copyMask starts at 0, so plain assignment here equals an OR. The three clipboards' masks
        // are then combined.
        if(Mango.getClipboardPoi().hasContents() && canPastePOI)
        {
            copyMask = Mango.getClipboardPoi().getCopyMask();
        }

        if(Mango.getClipboardLoi().hasContents() && canPasteLOI)
        {
            copyMask |= Mango.getClipboardLoi().getCopyMask();
        }

        if(Mango.getClipboardRoi().hasContents() && canPasteROI)
        {
            copyMask |= Mango.getClipboardRoi().getCopyMask();
        }

        //Determine how many ROI colors are actually being pasted; if more
        //than one, then the colors will not be changed, otherwise the
        //paste color must be set.
        int colorsUsed = 0;
        
        // Counts set bits only below getMaximumColors; higher bits are ignored. copyMask 0b101
        // counts as 2 colors.
        for(int ctr = 0; ctr < roiManager.getBuffer().getMaximumColors(); ctr++)
        {
            if(((copyMask >>> ctr) & 1l) == 1l)
            {
                colorsUsed++;
            }
        }
        
        int pasteColor = roiManager.getCurrentROI();

        // Several colors keep their original colors on paste. One color, or none, is pasted into
        // the current ROI color. Only the POI and LOI clipboards get a paste color here.
        if(colorsUsed > 1)
        {
            if(Mango.getClipboardPoi().hasContents() && canPastePOI)
            {
                Mango.getClipboardPoi().setPasteColorAsCopyColor();
            }

            if(Mango.getClipboardLoi().hasContents() && canPasteLOI)
            {
                Mango.getClipboardLoi().setPasteColorAsCopyColor();
            }
        }
        else
        {
            if(Mango.getClipboardPoi().hasContents() && canPastePOI)
            {
                Mango.getClipboardPoi().setPasteColor(pasteColor);
            }

            if(Mango.getClipboardLoi().hasContents() && canPasteLOI)
            {
                Mango.getClipboardLoi().setPasteColor(pasteColor);
            }
        }

        // Pasting runs only after the paste colors above are set, because the paste uses them.
        if(Mango.getClipboardPoi().hasContents() && canPastePOI)
        {
            pastePOI();
        }

        if(Mango.getClipboardLoi().hasContents() && canPasteLOI)
        {
            pasteLOI();
        }

        if(Mango.getClipboardRoi().hasContents() && canPasteROI)
        {
            pasteROI(sameThread);
        }

        mango.updateMenus();
        repaint();
    }

    public void doCopy(boolean sameThread)
    {
        recordAction("selectMenuOption", new String[]{ScriptUtils.convertString("Copy")});

        // Clearing every clipboard first means a type with no selection ends up empty, not left
        // over from an earlier copy.
        resetAllClipboardsContents();

        if(hasSelectedPOIs())
        {
            copyPOI();
        }

        if(hasSelectedLOIs())
        {
            copyLOI();
        }

        if(hasSelectedROIs())
        {
            copyROI(sameThread);
        }

        mango.updateMenus();
        repaint();
    }

    public void doCut(boolean sameThread)
    {
        recordAction("selectMenuOption", new String[]{ScriptUtils.convertString("Cut")});

        // Same reset as copy, so the clipboards hold only what this cut removes.
        resetAllClipboardsContents();

        if(hasSelectedPOIs())
        {
            cutPOI();
        }

        if(hasSelectedLOIs())
        {
            cutLOI();
        }

        if(hasSelectedROIs())
        {
            cutROI(sameThread);
        }

        mango.updateMenus();
        repaint();
    }

    public void doDeleteROI(ROI roi, boolean sameThread)
    {
        recordAction("deleteROI", new String[]{getScriptObjectName() + ".roiData.allROIs"}, true);
        resetAllClipboardsUndo();

        if(roi instanceof Mask)
        {
            if(isMultiSliceMode())
            {
                // In multi-slice mode the color bit is cleared across the whole volume.
                roiManager.clear(1l << roi.getColor(), true, sameThread);
            }
            else
            {
                //Clear just the current slice
                final int sliceDirection = getMainSliceDirection();
                final Volume volume = getVolume();
                int xMin = 0, yMin = 0, zMin = 0, xMax = volume.getXDim(),
                    yMax = volume.getYDim(), zMax = volume.getZDim();

                // Only the sliced axis is narrowed, with min equal to max at the selected slice.
                // Direction 0 narrows z, 1 narrows y and 2 narrows x. Any other value passes the
                // full volume extents.
                if(sliceDirection == 0)
                {
                    zMin = zMax = roiManager.getSelectedSlice(sliceDirection);
                }
                else if(sliceDirection == 1)
                {
                    yMin = yMax = roiManager.getSelectedSlice(sliceDirection);
                }
                else if(sliceDirection == 2)
                {
                    xMin = xMax = roiManager.getSelectedSlice(sliceDirection);
                }

                roiManager.clear(xMin, xMax, yMin, yMax, zMin, zMax, 1l << roi.getColor(), true, sameThread);
            }
        }
        else if(roi instanceof LOIShape)
        {
            // An LOI is removed only from the first manager that contains it, checked in axial,
            // coronal, sagittal order.
            if(loiManagerAxial.containsLOI((LOIShape) roi))
            {
                loiManagerAxial.removeLOI((LOIShape) roi, true);
            }
            else if(loiManagerCoronal.containsLOI((LOIShape) roi))
            {
                loiManagerCoronal.removeLOI((LOIShape) roi, true);
            }
            else if(loiManagerSagittal.containsLOI((LOIShape) roi))
            {
                loiManagerSagittal.removeLOI((LOIShape) roi, true);
            }
        }
        else if(roi instanceof POI)
        {
            poiManager.removePOI((POI) roi, true, true);
        }

        updateViewer();
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Dilate">
    public void doDilate2D(int sliceNum, int sliceDirection, int kernel, long mask)
    {
        // The script arguments give the mask before the kernel, the reverse of the method's
        // parameter order.
        recordAction("runDilateROISlice", new String[]{getScriptSliceDirection(sliceDirection), getScriptSliceNumber(sliceNum), String.valueOf(mask), String.valueOf(kernel)}, true);
        roiManager.runDilate2D(sliceNum, sliceDirection, kernel, mask);
    }

    public void doDilate3D(int kernel, long mask)
    {
        recordAction("runDilateROI", new String[]{String.valueOf(mask), String.valueOf(kernel)}, true);
        roiManager.runDilate3D(kernel, mask);
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Erode">
    public void doErode2D(int sliceNum, int sliceDirection, int kernel, long mask)
    {
        recordAction("runErodeROISlice", new String[]{getScriptSliceDirection(sliceDirection), getScriptSliceNumber(sliceNum), String.valueOf(mask), String.valueOf(kernel)}, true);
        roiManager.runErode2D(sliceNum, sliceDirection, kernel, mask);
    }

    public void doErode3D(int kernel, long mask)
    {
        recordAction("runErodeROI", new String[]{String.valueOf(mask), String.valueOf(kernel)}, true);
        roiManager.runErode3D(kernel, mask);
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Load">
    public void doLoadImage(URI uri, Header header, DICOM[] dicoms, URI[] dicomFiles, ByteBuffer[] buffersInput, ImageCalcExpression op, Volume copyVol, ImageBounds copyBounds, boolean sameThread)
    {
        ByteBuffer[] buffers = buffersInput;
        
        try
        {
            // Each failure path below reports volumeLoaded(false), and finally always ends this
            // progress bar.
            startIndeterminateProgressBar();

            //Determine whether this is a local file
            final boolean isLocalFile = FileUtilities.uriIsFile(uri);
            setLoadedURI(uri);

            //prior to loading, initialize the ROI file
            makeROIGZIPFile();

            volume = new Volume();
            // This viewer is registered as user and listener before any read starts, so callbacks
            // during reading reach it.
            volume.setUser(this);
            volume.addListener(this);
            volume.setLabelListener(this);

            if(isLocalFile)
            {
                final File localFile = new File(uri);
                
                if(header != null)
                {
                    //Set the header from the Metadata dialog or set the 4D image buffer
                    if(buffers != null)
                    {
                        isTempImage = true;
                        volume.setHeader(header, false, buffers);
                    }
                    //Perform an operation on the current inputURI using another loaded volume
                    else if(op != null)
                    {
                        startOperation = op;

                        // The new viewer takes the originating viewer's ROI manager, so both share
                        // ROI data. The cast requires the originating manager to be a SliceViewer.
                        // Otherwise the error lands in the generic catch below.
                        roiManager = ((SliceViewer) op.getOriginatingManager()).getROIManager();

                        //Create one buffer per timepoint (4 bytes per voxel) as an empty image template for the function
                        buffers = Image.makeBuffers(header.getImageDimensions().getNumVoxelsVolume()*4, header.getImageDimensions().getTimepoints());
                        isTempImage = true;
                        volume.setHeader(header, false, buffers);
                    }
                    //Copy image data from another volume to this one
                    else if(copyVol != null && copyBounds != null)
                    {
                        buffers = null;
                        // If copyImage returns null, buffers stays null and setHeader gets no
                        // data.
                        final ByteBuffer byteBuffer = copyVol.copyImage(localFile, copyBounds);
                        
                        if(byteBuffer != null)
                        {
                            buffers = new ByteBuffer[]{byteBuffer};
                        }
                        
                        isTempImage = true;
                        volume.setHeader(header, false, buffers);
                    }
                    //Temporary header
                    else
                    {
                        isTempImage = true;
                        volume.setHeader(header, false, null);
                        volume.doReadFiles();
                    }
                }
                //Load DICOM images into the default perspective
                else if(dicoms != null)
                {
                    isTempImage = true;
                    volume.readDICOM(dicoms);
                }
                //Load multiple local files into the default perspective
                else if(dicomFiles != null)
                {
                    volume.readDICOMFiles(dicomFiles);
                }
                //Load a file from the disk
                else
                {
                    // readHeader may return a different URI from the one given, so the loaded URI
                    // is updated to match.
                    uri = volume.readHeader(getLoadedURI());
                    setLoadedURI(uri);

                    final int numTimepoints = volume.getNumTimepoints();

                    //If there is a set of timeseries images, then ask the user how they would like to load the images
                    if(!sameThread && numTimepoints > 1 && volume.supportsTimeseriesSelection())
                    {
                        showTimeseriesSelectionDialog(volume, numTimepoints);
                    }

                    //Load the image in the same thread that reads the header
                    if(sameThread)
                    {
                        // Forces the data read into the thread that read the header, so the load
                        // completes before this method goes on.
                        volume.setForceLoadInThead(true);
                    }

                    volume.doReadFiles();
                }
            }
            else
            {
                //Load multiple remote files into the default perspective
                if(dicomFiles != null)
                {
                    volume.readDICOMFiles(dicomFiles);
                }
                else
                {
                    volume.readFiles(uri);
                }
            }

            volume.readLabelData();
            // Set again because the local-file branch may have replaced uri.
            setLoadedURI(uri);

            volume.setProgressBarListener(toolBox);
            setOrientationCertainty(volume.getOrientationCertainty());
            setLongestDim();

            baseScreenVolume = new ScreenVolume(volume, getLoadedURI(), "Grayscale", true);
            applyImageOptions(FileUtilities.getName(getLoadedURI()), baseScreenVolume);

            final boolean isEDT = EventQueue.isDispatchThread();
            final VolumeRangeOp rangeOp = new VolumeRangeOp(this, volume);
            final OperationBuilder<Range> builder = new OperationBuilder<>(this, rangeOp);
            // The range is computed synchronously, because updateMaxMin must see it before
            // initializeViewer runs.
            final Range range = builder.runSynchronously();

            //Set the image range before initializeViewer is called
            volume.updateMaxMin(range.getMax(), range.getMin());
            
            // Passes true when already on the event thread or when the caller asked for a
            // same-thread load.
            initializeViewer((isEDT || sameThread));
        }
        catch(InvalidHeaderException ex)
        {
            AppLogger.info(ex);
            mango.showErrorDialog("Problem loading image file!\n\n" + ex.getMessage(), "Image Load Failed");
            volumeLoaded(false);
        }
        catch(VolumeIOException ex)
        {
            AppLogger.error(ex);
            mango.showErrorDialog("Problem loading image file!\nCheck permissions!", "Image Load Failed");
            volumeLoaded(false);
        }
        catch(IndexOutOfBoundsException ex)
        {
            AppLogger.error(ex);
            mango.showErrorDialog("Problem loading image file!\n\n", "Image Load Failed");
            volumeLoaded(false);
        }
        catch(OutOfMemoryError err)
        {
            AppLogger.error(err);
            mango.showOutOfMemoryMessage();
            volumeLoaded(false);
        }
        catch(UnsupportedEncodingException ex)
        {
            AppLogger.info(ex);
            mango.showErrorDialog("Problem loading image file!\n\n" + ex.getMessage(), "Image Load Failed");
            volumeLoaded(false);
        }
        catch(Exception ex)
        {
            AppLogger.info(ex);
            mango.showErrorDialog("Problem loading image file!\n\n" + ex.getMessage(), "Image Load Failed");
            volumeLoaded(false);
        }
        finally
        {
            endIndeterminateProgressBar();
        }
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Magic wand">
    public void doMagicWandPreserve(Point aPoint)
    {
        // Does nothing when there is no ROI manager or the current ROI color holds no data. The
        // Remove variant differs only in passing true.
        if(roiManager != null && roiManager.hasROI(roiManager.getCurrentROI()))
        {
            doSelectedComponentRemove2D(aPoint, false);
        }
    }

    public void doMagicWandRemove(Point aPoint)
    {
        if(roiManager != null && roiManager.hasROI(roiManager.getCurrentROI()))
        {
            doSelectedComponentRemove2D(aPoint, true);
        }
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Filter, Redo and Overlays">
    public void doOperationFilterImage(AbstractFilter filter)
    {
        // A filter request made while another volume operation is running is dropped without being
        // recorded.
        if(volume.isOperationInProgress())
        {
            return;
        }

        prepareFilter();

        recordAction("runFilter", new String[]{ScriptUtils.convertString(filter.getName())});

        final FilterOp filterOp = new FilterOp(this, this);
        filterOp.processFilter(filter, filterBuffer);
    }

    public void doRedo(boolean sameThread)
    {
        // Each kind of object redoes on its own manager. Objects without redo history are skipped.
        recordAction("selectMenuOption", new String[]{ScriptUtils.convertString("Redo")});

        if(hasRedoPOI())
        {
            poiManager.redo();
        }

        if(hasRedoLOI())
        {
            if(loiManagerAxial.hasRedo())
            {
                loiManagerAxial.redoLOI();
            }

            if(loiManagerCoronal.hasRedo())
            {
                loiManagerCoronal.redoLOI();
            }

            if(loiManagerSagittal.hasRedo())
            {
                loiManagerSagittal.redoLOI();
            }
        }

        if(roiManager.hasRedo())
        {
            doUndoROI(sameThread);
        }

        // Selections are cleared after the redo and before repainting.
        deselectAll();
        repaint();
    }

    public void doRemoveAllOverlays()
    {
        recordAction("removeAllOverlays");

        final ScreenVolume[] allScreenVolumes = overlayManager.getAllOverlays();

        // Walks from the last overlay down, skipping null slots. Each overlay's listener is
        // detached before removal, so a removed overlay sends no more events to this viewer.
        for(int ctr = allScreenVolumes.length - 1; ctr >= 0; ctr--)
        {
            if(allScreenVolumes[ctr] != null)
            {
                allScreenVolumes[ctr].getVolume().removeListener(this);
                overlayManager.removeOverlay(allScreenVolumes[ctr]);
            }
        }

        updateOverlays();
        // With no overlays left, the current overlay resets to index 0 before the toolbox controls
        // are refreshed.
        setCurrentOverlay(0);
        toolBox.updateOverlayButton();
        toolBox.updateOverlayPopupMenu();
        toolBox.updateSlider();
        clearOverlayData();
        updateScreenSlices();
        updateSurface();
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Save overlays">
    public void doSaveOverlays(boolean sameThread)
    {
        recordAction("saveOverlays");

        saveOverlays(sameThread);
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Save ROI">
    public void showSaveROIDialog()
    {
        //Create a new fileName that is the old fileName with "_roi" appended to it
        final File oldFile = getLoadedFile();
        final String fileName = oldFile.getName();
        File newFile = null;

        if(fileName.indexOf('.') != -1)
        {
            // The default name is cut at the first dot, so "brain.nii.gz" becomes "brain_roi". A
            // name without a dot gets "_roi" appended, so "scan" becomes "scan_roi".
            newFile = new File(oldFile.getParent(), fileName.substring(0, fileName.indexOf('.')) + "_roi");
        }
        else
        {
            newFile = new File(oldFile.getParent(), fileName + "_roi");
        }

        final SaveROIPanel saveROIPanel = new SaveROIPanel(this);
        final File selectedFile = SaveFileDialog.showSaveFileChooserWithAccessory(getFrame(), getSaveDirectory(), newFile.getName(), saveROIPanel);

        // A cancelled dialog returns null, and then nothing is saved and the last directory is
        // kept.
        if(selectedFile != null)
        {
            doSaveROI(selectedFile, saveROIPanel.getColor(), false);
            mango.setLastAccessedDirectory(selectedFile.getParent());
        }
    }

    public void doSaveROI(File selectedFileInput, int selectedSaveIndex, boolean sameThread)
    {
        // An index of -1 saves every ROI; any other value saves that single color. The script
        // records a generated ".nii.gz" name, not the chosen file path.
        if(selectedSaveIndex != -1)
        {
            recordAction("saveSingleROI", new String[]{getScriptObjectName() + ".makeFilename(\"." + "nii" + ".gz" + "\")", String.valueOf(selectedSaveIndex)}, true);
        }
        else
        {
            recordAction("saveROI", new String[]{getScriptObjectName() + ".makeFilename(\"." + "nii" + ".gz" + "\")"}, true);
        }

        saveROI(selectedFileInput, selectedSaveIndex, sameThread);
    }

    // </editor-fold>
    
    public void doSelectAll()
    {
        recordAction("selectAll");

        // POIs, LOIs and ROIs are all selected before the menus refresh, so enabled items match
        // the new selection.
        selectAllPOIs();
        selectAllLOIs();
        selectAllROIs();

        mango.updateMenus();
        repaint();
    }

    /**
     * Performs single copy actions of a ROI selected by single clicking a point in the ROI.
     * The original ROI is not edited.
     * @param p The point in the current slice that you clicked on.
     */
    public void doSelectedComponentCopy2D(Point p) {
        roiManager.selectedComponenCopy2D(p, mainImage.getSliceDirection(), mainImage.getCurrentSlice());
    }

    /**
     * Performs single copy actions of a ROI selected by single clicking a point in the ROI.
     * The original ROI is not edited.
     * @param p The point in the current slice that you clicked on.
     */
    public void doSelectedComponentCopy3D(Point p) {
        // Direction 0 puts the slice index in z, direction 1 puts it in y, and any other value
        // puts it in x. For example, direction 1 with point (10, 20) on slice 5 gives (10, 5, 20).
        int sliceDirection = mainImage.getSliceDirection();
        Coordinate coor = null;
        if (sliceDirection == 0)
            coor = new Coordinate(p.x, p.y, mainImage.getCurrentSlice());
        else if (sliceDirection == 1)
            coor = new Coordinate(p.x, mainImage.getCurrentSlice(), p.y);
        else
            coor = new Coordinate(mainImage.getCurrentSlice(), p.x, p.y);
        roiManager.selectedComponentCopy3D(coor);
    }

    /**
     * Perform single dilation actions of a ROI selected by single clicking a point in the ROI.
     * This action is only performed on the given slice view.
     * The original ROI is edited.
     * @param p The point in the current slice that you clicked on.
     * @param isSmart True if the dilation is confined to an intensity range.
     * @param min The min allowed intensity.
     * @param max The max allowed intensity.
     */
    public void doSelectedComponentDilate2D(Point p, boolean isSmart, double min, double max) {
        roiManager.selectedComponenDilate2D(p, mainImage.getSliceDirection(), mainImage.getCurrentSlice(), isSmart, min, max);
    }

    /**
     * Perform single dilation actions of a ROI selected by single clicking a point in the ROI.
     * The original ROI is edited.
     * @param p The point in the current slice that you clicked on.
     * @param isSmart True if the dilation is confined to an intensity range.
     * @param min The min allowed intensity.
     * @param max The max allowed intensity.
     */
    public void doSelectedComponentDilate3D(Point p, boolean isSmart, double min, double max) {
        int sliceDirection = mainImage.getSliceDirection();
        Coordinate coor = null;
        if (sliceDirection == 0)
            coor = new Coordinate(p.x, p.y, mainImage.getCurrentSlice());
        else if (sliceDirection == 1)
            coor = new Coordinate(p.x, mainImage.getCurrentSlice(), p.y);
        else
            coor = new Coordinate(mainImage.getCurrentSlice(), p.x, p.y);
        roiManager.selectedComponentDilate3D(coor, isSmart, min, max);
    }

    /**
     * Perform single erode actions of a ROI selected by single clicking a point in the ROI.
     * This action is only performed on the given slice view.
     * The original ROI is edited.
     * @param p The point in the current slice that you clicked on.
     * @param isSmart True if the erosion is confined to an intensity range.
     * @param min The min allowed intensity.
     * @param max The max allowed intensity.
     */
    public void doSelectedComponentErode2D(Point p, boolean isSmart, double min, double max) {
        roiManager.selectedComponenErode2D(p, mainImage.getSliceDirection(), mainImage.getCurrentSlice(), isSmart, min, max);
    }

    /**
     * Perform single erode actions of a ROI selected by single clicking a point in the ROI.
     * The original ROI is edited.
     * @param p The point in the current slice that you clicked on.
     * @param isSmart True if the erosion is confined to an intensity range.
     * @param min The min allowed intensity.
     * @param max The max allowed intensity.
     */
    public void doSelectedComponentErode3D(Point p, boolean isSmart, double min, double max) {
        int sliceDirection = mainImage.getSliceDirection();
        Coordinate coor = null;
        if (sliceDirection == 0)
            coor = new Coordinate(p.x, p.y, mainImage.getCurrentSlice());
        else if (sliceDirection == 1)
            coor = new Coordinate(p.x, mainImage.getCurrentSlice(), p.y);
        else
            coor = new Coordinate(mainImage.getCurrentSlice(), p.x, p.y);
        roiManager.selectedComponentErode3D(coor, isSmart, min, max);
    }

    /**
     * Perform single remove actions of a ROI selected by single clicking a point in the ROI.
     * This action is only performed on the given slice view.
     * The original ROI is edited.
     * @param p The point in the current slice that you clicked on.
     * @param removeThis True if you want to remove the selected component.
     */
    public void doSelectedComponentRemove2D(Point p, boolean removeThis) {
        roiManager.selectedComponentRemove2D(p, mainImage.getSliceDirection(), mainImage.getCurrentSlice(), removeThis);
    }

    /**
     * Perform single remove actions of a ROI selected by single clicking a point in the ROI.
     * The original ROI is edited.
     * @param p The point in the current slice that you clicked on.
     * @param removeThis True if you want to remove the selected component.
     */
    public void doSelectedComponentRemove3D(Point p, boolean removeThis) {
        int sliceDirection = mainImage.getSliceDirection();
        Coordinate coor = null;
        if (sliceDirection == 0)
            coor = new Coordinate(p.x, p.y, mainImage.getCurrentSlice());
        else if (sliceDirection == 1)
            coor = new Coordinate(p.x, mainImage.getCurrentSlice(), p.y);
        else
            coor = new Coordinate(mainImage.getCurrentSlice(), p.x, p.y);
        roiManager.selectedComponentRemove3D(coor, removeThis);
    }

    /**
     * Perform a copy action on a selected component using only the slider values to select a region
     * @param loc Location of the point being clicked
     * @param isSmartVal Is the selection smart or looking at intensities (or is it lookin at everything)
     * @param minVal Min of the intensity range
     * @param maxVal Max of the intensity range
     */
    public void doSelectedComponentValues2D(Point loc, boolean isSmartVal, double minVal, double maxVal) {
        // Local copies of the parameters, which may be changed below
        boolean isSmart = isSmartVal;
        double min = minVal;
        double max = maxVal;
        // Gets the current coordinate
        Coordinate coor = null;
        if (mainImage.getSliceDirection() == 0)
            coor = new Coordinate(loc.x, loc.y, mainImage.getCurrentSlice());
        else if (mainImage.getSliceDirection() == 1)
            coor = new Coordinate(loc.x, mainImage.getCurrentSlice(), loc.y);
        else
            coor = new Coordinate(mainImage.getCurrentSlice(), loc.x, loc.y);

        // If this is not an intensity dependent selection, uses the magic wand range around the clicked value
        VolumeData volData = new VolumeData(this);
        // The value is read at the clicked voxel. It is only used when isSmart is false.
        double current = volData.getValue(coor.xInt, coor.yInt, coor.zInt);
        // A non-smart request is turned into a smart one around the clicked value. For example, a
        // value of 100 with a magic wand range of 10 selects from 90 to 110, so the ROI manager
        // always receives a range.
        if (!isSmart) {
            isSmart = true;
            min = current - mango.getMagicWandRange();
            max = current + mango.getMagicWandRange();
        }

        roiManager.selectedComponentValues2D(loc, mainImage.getSliceDirection(), mainImage.getCurrentSlice(),
                isSmart, min, max);
    }

    /**
     * Perform a copy action on a selected component using only the slider values to select a region
     * @param loc Location of the point being clicked
     * @param isSmartVal Is the selection smart or looking at intensities (or is it looking at everything)
     * @param minVal Min of the intensity range
     * @param maxVal Max of the intensity range
     */
    public void doSelectedComponentValues3D(Point loc, boolean isSmartVal, double minVal, double maxVal) {
        // Local copies of the parameters, which may be changed below
        boolean isSmart = isSmartVal;
        double min = minVal;
        double max = maxVal;
        // Gets the current coordinate
        int sliceDirection = mainImage.getSliceDirection();
        Coordinate coor = null;
        if (sliceDirection == 0)
            coor = new Coordinate(loc.x, loc.y, mainImage.getCurrentSlice());
        else if (sliceDirection == 1)
            coor = new Coordinate(loc.x, mainImage.getCurrentSlice(), loc.y);
        else
            coor = new Coordinate(mainImage.getCurrentSlice(), loc.x, loc.y);

        // If this is not an intensity dependent selection, uses the magic wand range around the clicked value
        VolumeData volData = new VolumeData(this);
        // The value is read at the clicked voxel. It is only used when isSmart is false.
        double current = volData.getValue(coor.xInt, coor.yInt, coor.zInt);
        // This uses the same magic wand widening as the 2D version. Clicking 100 with a range of
        // 10 gives the range 90 to 110.
        if (!isSmart) {
            isSmart = true;
            min = current - mango.getMagicWandRange();
            max = current + mango.getMagicWandRange();
        }

        roiManager.selectedComponentValues3D(coor, isSmart, min, max);
    }

    /**
     * Record and perform a shrink wrap action on a slice.
     */
    public void doShrinkWrap2D(int sliceDirection, int slice, double threshMin, long mask, int output, boolean isDynamicThreshold) {
        recordAction("runShrinkWrapROISlice", new String[] {
                getScriptSliceDirection(sliceDirection), getScriptSliceNumber(slice),
                String.valueOf(mask), String.valueOf(output)
        }, true);
        // The upper threshold is Double.MAX_VALUE, so only threshMin bounds the region.
        roiManager.shrinkWrap2D(slice, sliceDirection, threshMin, Double.MAX_VALUE, true, mask, output, true, false, isDynamicThreshold, false);
    }

    /**
     * Record and perform a shrink wrap action.
     */
    public void doShrinkWrap3D(double threshMin, long mask, int output, boolean isDynamicThreshold) {
        recordAction("runShrinkWrapROI", new String[] {
                String.valueOf(mask), String.valueOf(output)
        }, true);
        // The upper threshold is Double.MAX_VALUE, so only threshMin bounds the region.
        roiManager.runShrinkWrap3D(threshMin, Double.MAX_VALUE, getCurrentVolume(), true, mask, output, true, false, isDynamicThreshold);
    }

    /**
     * Performs all sticky actions of the frame.
     */
    public void doSticky() {
        frame.doAllStickies();
    }

    /**
     * Determines if cut plane shrinkwrap can be performed.
     *
     * @return True if cut plane can be performed, otherwise false.
     */
    public boolean doSurfaceCutPlaneShrinkWrap() {
        // This is false when there is no surface render. When shaders are used, the base surface
        // must also be transparent.
        return surfaceRender != null && (!surfaceRender.isUsingShaders() || surfaceRender.isBaseSurfaceTransparent());
    }

    /**
     * This will undo the last ROI, LOI, or POI change. If there has been a change in
     * more than one of those managers, it undoes all of them.
     */
    public void doUndo(boolean sameThread) {
        // The undo is recorded before any manager changes, so the script entry comes first.
        recordAction("selectMenuOption", new String[] {
                ScriptUtils.convertString("Undo")
        });
        if (hasUndoPOI())
            poiManager.undo();

        // LOI undo state is kept per slice panel. Each manager is checked on its own, because only
        // some of them may hold a change.
        if (hasUndoLOI()) {
            if (loiManagerAxial.hasUndo())
                loiManagerAxial.undoLOI();
            if (loiManagerCoronal.hasUndo())
                loiManagerCoronal.undoLOI();
            if (loiManagerSagittal.hasUndo())
                loiManagerSagittal.undoLOI();
        }

        if (roiManager.hasUndo())
            doUndoROI(sameThread);

        // Selections are cleared and the viewer is refreshed once, after every manager has undone,
        // so partial states are never drawn.
        deselectAll();
        updateViewer(); // update after everything in undone
    }

    /**
     * If the object being dragged over the viewer is not a header or surface the viewer will not accept the drag.
     */
    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
        try {
            // The dragged data must be FileNode nodes. A drag is accepted as soon as one node has
            // either header or surface info.
            FileNode[] nodes = (FileNode[]) dtde.getTransferable().getTransferData(NodesTransferable.getDataFlavor());
            if (nodes == null) {
                dtde.rejectDrag();
                return;
            }
            boolean foundImage = false;
            for (FileNode node : nodes) {
                if (node.getHeaderInfo() != null) {
                    foundImage = true;
                    break;
                }
                else if (node.getSurfaceInfo() != null) {
                    foundImage = true;
                    break;
                }
            }
            if (!foundImage)
                dtde.rejectDrag();
        } catch (UnsupportedFlavorException ex) {
            AppLogger.error(ex);
        } catch (IOException ex) {
            AppLogger.error(ex);
        }
    }

    /**
     * If the file loader object or other drop source leaves this component, nothing is done
     */
    @Override
    public void dragExit(DropTargetEvent dte) {
    }

    /**
     * Nothing is done while a drop source is dragged over this component.
     */
    @Override
    public void dragOver(DropTargetDragEvent dtde) {
    }

    /**
     * If the file loader object is dropped over this component, and accepted via the dragEnter function, then it is
     * loaded as a new volume.
     */
    @Override
    public void drop(DropTargetDropEvent dtde) {
        try {
            FileNode[] nodes = (FileNode[]) dtde.getTransferable().getTransferData(NodesTransferable.getDataFlavor());
            // The drop set is created before the drop is accepted.
            createDropSet(nodes);
            dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
        } catch (UnsupportedFlavorException ex) {
            AppLogger.error(ex);
        } catch (IOException ex) {
            AppLogger.error(ex);
        } finally {
            // The drop is always reported complete, including when reading the transferable
            // throws.
            dtde.dropComplete(true);
        }
    }

    /**
     * Nothing is done when the drop action changes.
     */
    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    public void editNotes() {

        String currentNotes = "";

        String temp;

        // The notes come from the image description of the current slice. A null description
        // counts as empty, and the text is trimmed before it is shown.
        temp = volume.getImageDescription(getSliceNumberInSliceDirection());
        if (temp != null)
            currentNotes +=  temp;

        currentNotes = currentNotes.trim();

        JTextArea text = new JTextArea(4, 40);
        text.setText(currentNotes);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);

        JScrollPane scroller = new JScrollPane(text);
        
        JPanel textPanel = new JPanel(new BorderLayout());
        textPanel.add(scroller, BorderLayout.CENTER);

        MangoFocusableOptionPane jopf
                = new MangoFocusableOptionPane(getViewerFrame(), textPanel, "Edit Notes", JOptionPane.DEFAULT_OPTION);
        int selection = jopf.show();


        // Notes are only recorded and set when OK is chosen. Any other choice discards the edits.
        if (selection == JOptionPane.OK_OPTION) {
            // record the action
            String notes = text.getText();
            recordAction("setNotes", new String[] { ScriptUtils.convertString(notes) }, true);

            setNotes(notes);
        }
    }

    public void editOrigin() {
        // Defines the current coordinate and origin
        Coordinate coor = getCurrentCoordinate(baseScreenVolume, null, null, false, true, false);
        Coordinate oldImageOrigin = getCurrentCoordinate(baseScreenVolume, baseScreenVolume.getOrigin(), null, false, true, false);
        Coordinate oldWorldOrigin = getCurrentCoordinate(baseScreenVolume, baseScreenVolume.getOrigin(), null, false, true, false);

        // The dialog receives the origins as whole voxel indices. The current position is passed
        // as formatted decimals.
        EditOriginDialog dialog = new EditOriginDialog(isWorldMode(),
                new String[]{
                        String.valueOf(oldImageOrigin.xInt),
                        String.valueOf(oldImageOrigin.yInt),
                        String.valueOf(oldImageOrigin.zInt)
                },
                new String[]{
                        String.valueOf(oldWorldOrigin.xInt),
                        String.valueOf(oldWorldOrigin.yInt),
                        String.valueOf(oldWorldOrigin.zInt)
                },
                new String[] {
                        FORMATTER.format(coor.xDbl),
                        FORMATTER.format(coor.yDbl),
                        FORMATTER.format(coor.zDbl)
                });


        // Handles applet or application display of the dialog
        boolean isApplet = mango.isApplet();
        MangoFocusableOptionPane jopf = null;
        // In applet mode the applet is the dialog owner. Otherwise the frame is the owner.
        if (isApplet) {
            jopf = new MangoFocusableOptionPane((MangoFocusableOptionPaneUser) Mango.getMangoApplet(), dialog, "Edit Origin", JOptionPane.DEFAULT_OPTION);
        }
        else {
            jopf = new MangoFocusableOptionPane(getFrame(), dialog, "Edit Origin", JOptionPane.DEFAULT_OPTION);
        }
        int selection = jopf.show();

        // If they choose 0, then the new origin needs to be grabbed
        if (selection == JOptionPane.OK_OPTION) {
            String[] input = dialog.getResult();
            if (input != null) {
                recordAction("setOrigin", new String[] { getScriptObjectName() + ".currentPosition" }, true);
                // Create a volume coordinate if the user input is valid
                Coordinate result = null;
                try {
                    // All three fields must parse as doubles. If any one fails, the error is
                    // logged and the origin stays unchanged.
                    result = new Coordinate(Double.parseDouble(input[0]), Double.parseDouble(input[1]), Double.parseDouble(input[2]));
                } catch (NumberFormatException ex) {
                    AppLogger.error(ex);
                    result = null;
                }
                if (result != null) {
                    setOrigin(result);
                }
            }
        }
    }

    /**
     * Opens a dialog window asking the user what the value of a voxel should be.
     * Based on the current position.
     */
    public void editPixel() {
        ScreenVolume screenVol = getBaseScreenVolume();
        Volume vol = screenVol.getVolume();
        Coordinate currentCoor = this.getCurrentCoordinate(screenVol, null, null, false, true, false);
        int tVal = vol.getCurrentTimepoint();
        // The voxel value is read at the current timepoint, and that same timepoint is used when
        // the new value is written.
        double currentVal = vol.getRawVoxelValueAtIndex(currentCoor.xInt, currentCoor.yInt, currentCoor.zInt, tVal);
        String answer = (String) JOptionPane.showInputDialog(this, "Value of voxel = ", "Edit Voxel", JOptionPane.PLAIN_MESSAGE, null, null, String.valueOf(currentVal));
        // A cancelled dialog returns null and a blank answer is empty. Both are ignored by
        // isNotBlank.
        if (StringUtils.isNotBlank(answer)) {
            try {
                double newVal = Double.parseDouble(answer);
                // The parsed double is what gets recorded, so an input of "5" is recorded as
                // "5.0".
                recordAction("setVoxelValue", new String[] {
                    getScriptObjectName() + ".currentPosition", getScriptObjectName() + ".baseVolume.currentSeriesPoint", String.valueOf(newVal)
                }, true);

                setVoxelValue(currentCoor, tVal, newVal);
            } catch (NumberFormatException ex) {
                // Non-numeric input is logged as a warning. Nothing is then recorded or changed.
                AppLogger.warn(ex);
            }
        }
    }

    public void endIndeterminateProgressBar() {
        // The progress bar is changed on the Swing event thread. The field is read when the
        // runnable runs, so a bar cleared in the meantime is skipped.
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                // Setting the value to 100 marks the indeterminate task as finished.
                if (pbIndeterminate != null)
                    pbIndeterminate.setValue(100);
            }
        };
        SwingWidgetUtilities.invokeLaterSafely(runner);
    }

    /**
     * Finds a centered location at which a dialog can be placed.
     * Based on the dimensions that are given as an argument.
     */
    public Point findCenterRelativeToScreen(Dimension size) {
        return DisplayUtils.getCenterDialogLocation(frame, size);
    }

    /**
     * Find a location centered on the viewer that a subwindow can be placed.
     * @return Location that is centered on the viewer window.
     */
    public Point findCenterRelativeToViewer(Dimension size) {
        return DisplayUtils.getCenterDialogLocationRelative(frame, size);
    }

    /**
     * Gets the current display bounds of the display that is currentlly being used by the
     * viewer window.
     * @return Rectangle with the current display bounds.
     */
    public Rectangle findCurrentDisplayBounds() {
        // The display index is taken from the frame's current position, so the result follows the
        // window across monitors.
        return DisplayUtils.findBoundsOfDisplay(DisplayUtils.findCurrentDisplayIndex(frame));
    }

    /**
     * Gets the current display insets of the display that is currentlly being used by the
     * viewer window.
     * @return Insets with the insets of the current display bounds.
     */
    public Insets findCurrentDisplayInsets() {
        return DisplayUtils.findInsetsOfDisplay(DisplayUtils.findCurrentDisplayIndex(frame));
    }

    /**
     * Gets the current display size of the display that is currentlly being used by the
     * viewer window.
     * @return Dimension with width and height of the current display.
     */
    public Dimension findCurrentDisplaySize() {
        return DisplayUtils.findSizeOfDisplay(DisplayUtils.findCurrentDisplayIndex(frame));
    }

    /**
     * Finds a location for a new instance of a plugin window to appear, based on the viewer
     * window and the size of the new window.
     */
    @Override
    public Point findGoodPluginWindowLocation(Dimension nextSize) {
        // No third argument is passed, so the location depends only on the frame and the requested
        // size.
        return DisplayUtils.getNextWindowLocation(frame, nextSize, null);
    }

    /**
     * Finds the overlay associated with the volume.
     * @return The overlay, or null if none is found.
     */
    public ScreenVolume findOverlay(Volume vol) {
        ScreenVolume[] overlays = overlayManager.getAllOverlays();
        if (overlays != null) {
            for (ScreenVolume overlay : overlays) {
                // Volumes are matched by identity, not by equals. Null overlay entries are
                // skipped.
                if ((overlay != null) && (overlay.getVolume() == vol)) {
                    return overlay;
                }
            }
        }
        return null;
    }

    /**
     * Finds the {@link VolumeManager} method with the given name and number of arguments.
     *
     * @return The method, or null if none matches.
     */
    @Override
    public Method findRecordableMethod(String name, int numArgs) {
        try {
            // Matching uses only the name and the parameter count, never the parameter types. Two
            // overloads with the same name and arity cannot be told apart here, so the one that
            // getMethods lists first is returned, and that order is unspecified.
            Method[] methods = VolumeManager.class.getMethods();
            for (Method method : methods) {
                Class<?>[] paramTypes = method.getParameterTypes();
                int numParamTypes = paramTypes.length;
                if (method.getName().equals(name) && numArgs == numParamTypes) {
                    return method;
                }
            }
        } catch (SecurityException ex) {
            AppLogger.error(ex);
        }
        return null;
    }

    /**
     * Flips the orientation of the volume along an axis.
     * @param sliceDirection The axis along which you want to flip the orientation of the volume.
     */
    public void flipAlongAxis(int sliceDirection) {
        recordAction("flipOrientation", new String[] {
                getScriptObjectName() + ".currentVolume", String.valueOf(sliceDirection)
        });

        // Direction 2 flips LR, 1 flips AP and 0 flips SI. Any other value flips nothing, but it
        // is still recorded and the display is still refreshed.
        if (sliceDirection == 2)
            volume.flipLR();
        else if (sliceDirection == 1)
            volume.flipAP();
        else if (sliceDirection == 0) {
            volume.flipSI();
        }

        // Updates the values in the transformation if the transformation panel is on
        if (transformManualPanel != null) {
            if (transformManualPanel.isVisible())
                showTransformManualPanel();
        }
        forceImageUpdate();
        updateScreenSlices();
        repaint();
    }

    /**
     * Flips the orientation of the volume along an axis.
     * @param sliceDirection The axis along which you want to flip the orientation of the volume.
     */
    public void flipAlongAxis(Volume vol, int sliceDirection) {
        recordAction("flipOrientation", new String[] {
                getScriptObjectName() + ".currentVolume", String.valueOf(sliceDirection)
        });

        if (vol != null) {
            // Direction 2 flips LR, 1 flips AP and 0 flips SI. A null volume is still recorded and
            // the screen is still refreshed.
            if (sliceDirection == 2)
                vol.flipLR();
            else if (sliceDirection == 1)
                vol.flipAP();
            else if (sliceDirection == 0) {
                vol.flipSI();
            }
        }


        updateScreenSlices();
        repaint();
    }

    /**
     * Flips the orientation of the volume along an axis.
     * @param sliceDirection The axis along which you want to flip the orientation of the volume.
     */
    public void flipOrientation(ImageVolume volume, int sliceDirection) {
        // The volume is compared by identity. Only this viewer's own volume goes through the
        // variant that also refreshes the transform panel and forces an image update.
        if (volume == this.volume) {
            flipAlongAxis(sliceDirection);
        } else {
            flipAlongAxis((Volume)volume, sliceDirection);
        }
    }

    /**
     * Does the cleanup needed to get rid of all the references that make it hard to release this viewer window.
     */
    public void forceDispose() {
        // The viewer is marked as closing before cleanUp runs, so the cleanup sees the closing
        // state.
        setClosing(true);
        cleanUp(true);
    }

    /**
     * Marks the histograms of the slice panels as needing an update.
     */
    public void forceHistogramUpdate() {
        // These calls only flag the histograms. Missing panels are skipped.
        if (axialImage != null) axialImage.needsHistogramUpdate();
        if (coronalImage != null) coronalImage.needsHistogramUpdate();
        if (sagittalImage != null) sagittalImage.needsHistogramUpdate();
    }

    /**
     * Forces the images to be updated in the panels.
     */
    public void forceImageUpdate() {
        // These calls only flag the images. Missing panels are skipped.
        if (axialImage != null) axialImage.needsImageUpdate();
        if (coronalImage != null) coronalImage.needsImageUpdate();
        if (sagittalImage != null) sagittalImage.needsImageUpdate();
    }

    public void frameCreated(){
        // The viewer is made current before the toolbox is enabled, and the next viewer is loaded
        // only after this setup.
        if(!isActive()){
            setAsCurrentViewer();
        }
        toolBox.setEnabledItems(true, true);
        // A global toolbox is synced to this viewer's base screen range.
        if(toolBox.isGlobal()){
            toolBox.updateGlobalState(baseScreenVolume.getScreenMin(), baseScreenVolume.getScreenMax());
        }

        mango.loadNextViewer();
    }

    public void frameToFront(){
        frame.toFront();
    }

    public ViewerAssociated[] getAllAssociatedWindows(){
        ViewerAssociated[] returnVal = null;

        if(windowManager!=null){
            returnVal = windowManager.getAllViewerAssociatedWindows();
        }

        return returnVal;
    }

    public Line[] getAllSelectedLOIs(){
        Vector<LOIShape> allLOIs = new Vector<LOIShape>();

        LOIManager[] allManagers = new LOIManager[3];
        allManagers[0] = loiManagerAxial;
        allManagers[1] = loiManagerCoronal;
        allManagers[2] = loiManagerSagittal;

        //manager to start with
        int mainSliceDirection = getMainSliceDirection();
        //the current slice number in that direction
        int mainSlice = getMainSliceNumber();

        //start list with active one
        LOIManager firstManager = allManagers[mainSliceDirection];
        //get all from main slice to last
        for(int ctr=mainSlice; ctr<firstManager.getSlices(); ctr++){
            LOIShape[] shapes = firstManager.getAllSelectedInSlice(ctr);
            if(shapes!=null){
                for(LOIShape shape : shapes){
                    allLOIs.add(shape);
                }
            }
        }
        //get all from beginning (zero) to current slice
        for(int ctr=0; ctr<mainSlice; ctr++){
            LOIShape[] shapes = firstManager.getAllSelectedInSlice(ctr);
            if(shapes!=null){
                for(LOIShape shape : shapes){
                    allLOIs.add(shape);
                }
            }
        }
        
        //add the next direction's manager
        mainSliceDirection++;
        mainSliceDirection %= 3;
        LOIManager secondManager = allManagers[mainSliceDirection];
        for(int ctr=0; ctr<secondManager.getSlices(); ctr++){
            LOIShape[] shapes = secondManager.getAllSelectedInSlice(ctr);
            if(shapes!=null){
                for(LOIShape shape : shapes){
                    allLOIs.add(shape);
                }
            }
        }
    
        //add the remaining direction's manager
        mainSliceDirection++;
        mainSliceDirection %= 3;
        LOIManager thirdManager = allManagers[mainSliceDirection];
        for(int ctr=0; ctr<thirdManager.getSlices(); ctr++){
            LOIShape[] shapes = thirdManager.getAllSelectedInSlice(ctr);
            if(shapes!=null){
                for(LOIShape shape : shapes){
                    allLOIs.add(shape);
                }
            }
        }

        // When nothing is selected, the result is null rather than an empty array.
        Line[] allLOIsArray = null;
        if(allLOIs.size()>0){
            allLOIsArray = allLOIs.toArray(new Line[allLOIs.size()]);
        }

        return allLOIsArray;
    }

    /**
     * Selections are listed as points, then axial, coronal and sagittal lines, then masks. The
     * special point and line managers are not consulted. Unlike getAllSelectedLOIs, this returns
     * an empty list when nothing is selected.
     */
    public List<ROI> getAllSelectedROIs(){
        List<ROI> rois = new ArrayList<>();
        rois.addAll(poiManager.getSelectedPoints());
        rois.addAll(loiManagerAxial.getSelectedLines());
        rois.addAll(loiManagerCoronal.getSelectedLines());
        rois.addAll(loiManagerSagittal.getSelectedLines());
        rois.addAll(roiManager.getSelectedMasks());

        return rois;
    }

    public String getAllShapeLabelsForColor(int colorIndex){
        // Swing renders text beginning with "<html>" as HTML, so the concatenated labels must
        // already carry their own markup and separators. Order is axial, coronal, then sagittal.
        StringBuffer sb = new StringBuffer("<html>");

        sb.append(loiManagerAxial.getAllLabelsForColor(colorIndex)).
        append(loiManagerCoronal.getAllLabelsForColor(colorIndex)).
        append(loiManagerSagittal.getAllLabelsForColor(colorIndex)).
        append("</html>");

        return sb.toString();
    }

    public ViewerController[] getAllViewerControllers(boolean includeSelf) {
        ViewerController[] controllers = null;

        SliceViewer[] viewers = Mango.getAllSliceViewers(SliceViewer.this, includeSelf);
        if(viewers!=null){
            // Elements are copied into a new ViewerController array instead of returning the
            // SliceViewer array. Storing another ViewerController implementation into the result
            // therefore cannot throw ArrayStoreException. Null is returned when there are no
            // viewers.
            controllers = new ViewerController[viewers.length];
            for(int ctr=0; ctr<controllers.length; ctr++){
                controllers[ctr] = viewers[ctr];
            }
        }
        return controllers;
    }

    public Atlas getAtlas() {
        return toolBox.getCurrentAtlas();
    }

    public Atlas getAtlas(String atlasName) {
        return toolBox.getAtlas(atlasName);
    }

    public ScreenSlice getAxialScreenSlice() {
       return axialImage;
    }

    @Override
    public int getAxialSliceNumber() {
       return axialImage.getCurrentSlice();
    }

    public MangoImage getBaseImage(){
        return getBaseMangoImage();
    }

    public MangoImage getBaseMangoImage(){
        // Only transform 0 is gathered, and only the index transforms are passed to the
        // MangoImage.
        ImageTransform[] indexTransforms = null;
        int numIndex = 1;
        indexTransforms = new ImageTransform[numIndex];
        for(int ctr=0; ctr<indexTransforms.length; ctr++){
            indexTransforms[ctr] = volume.getIndexImageTransform(ctr);
        }

        ImageTransform[] worldTransforms = null;
        int numWorld = 1;
        worldTransforms = new ImageTransform[numWorld];
        for(int ctr=0; ctr<worldTransforms.length; ctr++){
            worldTransforms[ctr] = volume.getWorldImageTransform(ctr);
        }

        return new MangoImage(
                volume, volume.getImageDimensions(),
                volume.getVoxelDimensions(), volume.getImageType(), 
                volume.getImageRange(), volume.getImageDescription(), 
                volume.getFormatSpecificInfo(), volume.getOrigin(),
                volume.getOriginNative(),
                indexTransforms, baseScreenVolume, getLoadedFile(), 
                volume.getOrientationString());
   }

    public ScreenVolume getBaseScreenVolume(){
        return baseScreenVolume;
    }

    @Override
    public Volume getBaseVolume(){
        return baseScreenVolume.getVolume();
    }

    @Override
    public File getCaptureDir(){
        // Null when the loaded file has no parent directory, as with a bare relative file name.
        return getLoadedFile().getParentFile();
    }

    @Override
    public String getCaptureName(){
        String name = getLoadedFile().getName();
        // Everything from the first dot on is removed, so "brain.nii.gz" becomes "brain" and a
        // name without a dot is kept whole.
        if(name.indexOf('.')!=-1){
            name = name.substring(0,name.indexOf('.'));
        }
        return name;
    }

    @Override
    public String getCaptureType(){
        return "main";
    }

    public ClusterAnalysisTool getClusterAnalysis() {
        return clusterAnalysis;
    }

    public ClusterROIAnalysisTool getClusterROIAnalysis() {
        return clusterROIAnalysis;
    }

    public boolean isContainsMouse() {
        return containsMouse;
    }

    public int getCoordinateType(){
        return toolBox.getCoordinateType();
    }

    public ScreenSlice getCoronalScreenSlice(){
        return coronalImage;
    }

    @Override
    public int getCoronalSliceNumber(){
        return coronalImage.getCurrentSlice();
    }

    public Crosssection getCrosssection(){
        return crosssection;
    }

    public Coordinate getCurrentCoordinate(){
        return getCurrentCoordinate(null,null);
    }

    public Coordinate getCurrentCoordinate(Coordinate coor){
        return getCurrentCoordinate(coor,null);
    }

    public Coordinate getCurrentCoordinate(Coordinate coor, Coordinate coorNew){
        return getCurrentCoordinate(baseScreenVolume,coor,coorNew);
    }

    public Coordinate getCurrentCoordinate(ScreenVolume aScreenVol, Coordinate coor, Coordinate coorNew, boolean useDouble){
        return getCurrentCoordinate(aScreenVol, coor, coorNew, useDouble, false, false);
    }

    /**
     * Calculate the coordinate either from the coordinate passed in or the current slices location
     *
     * @param aScreenVol the ScreenVolume use
     * @param coor the coordinate to use
     * @param coorNew the coordinate to store value
     * @param useDouble whether to use to double values
     * @param forceIndex override the getCoordinateType
     * @param forceWorld override the getCoordinateType
     * @return Coordinate passed in with updated values or new
     */
    public Coordinate getCurrentCoordinate(ScreenVolume aScreenVol, Coordinate coor, Coordinate coorNew, boolean useDouble, boolean forceIndex, boolean forceWorld){
        // forceIndex wins over forceWorld when both are true. Value 4 sets the world bit tested
        // below.
        int labelType = toolBox.getCoordinateType();
        if(forceIndex){
            labelType = 0;
        }else if(forceWorld){
            labelType = 4;
        }

        // A caller-supplied coorNew is filled in place and returned, so it can be reused across
        // calls. If the volume is not initialized, it comes back unchanged.
        Coordinate coorReturn = coorNew==null ? new Coordinate() : coorNew;
        if(volume.isInitialized()){
            double xLoc, yLoc, zLoc;
            //coor isn't defined then get current slice locations
            if(coor==null){
                xLoc = sagittalImage.getCurrentSlice();
                yLoc = coronalImage.getCurrentSlice();
                zLoc = axialImage.getCurrentSlice();
            }else{
                if(useDouble){
                    xLoc = coor.xDbl;
                    yLoc = coor.yDbl;
                    zLoc = coor.zDbl;
                }else{
                    xLoc = coor.xInt;
                    yLoc = coor.yInt;
                    zLoc = coor.zInt;
                }
            }

            Coordinate originImage = null;
            if(aScreenVol!=null){
                originImage = aScreenVol.getOrigin();
            }
                
            //index coordinates unless a millimeter or world type is set
            if((labelType&2)==0
                    && (labelType&4)==0){
                coorReturn.setValues(xLoc,yLoc,zLoc);
            }else{
                // Offsets are measured from the integer origin of aScreenVol, so aScreenVol must
                // be non-null on this branch. X grows away from the origin, while Y and Z are
                // flipped. With an origin of (90,126,72), voxel sizes of 2 and location
                // (100,100,80), the result is (20,52,-16).
                coorReturn.setValues((xLoc-originImage.xInt)*volume.getXSize(),
                    (originImage.yInt-yLoc)*volume.getYSize(),
                    (originImage.zInt-zLoc)*volume.getZSize());
            }
        }
        return coorReturn;
    }

    public Line getCurrentCrosssectionShape(){
        return crosssection.getCurrentShape();
    }

    public Coordinate getCurrentIndex(){
        return getCurrentIndex(null);
    }

    public Coordinate getCurrentIndex(Coordinate coor){
        // The index type is always forced and the crosshair position always used, whatever the
        // toolbox coordinate type.
        return getCurrentCoordinate(baseScreenVolume,null,coor,false,true,false);
    }

    /**
     * Get the current index transform filter
     * 
     * @return the index of the current transform
     * @see #volume
     */
    public int getCurrentIndexTransformIndex(){
        return volume.getCurrentIndexTransformIndex();
    }

    public int getCurrentOverlayIndex(){
        // -1 means the current volume is the base volume, not an overlay.
        int index = -1;
        if(isCurrentVolumeOverlay()){
            index = overlayManager.getIndex(currentScreenVolume);
        }
        return index;
    }

    @Override
    public Coordinate getCurrentPosition(){
        return getCurrentIndex();
    }

    @Deprecated
    public int getCurrentROI(){
        return roiManager.getCurrentROI();
    }

    public ScreenVolume getCurrentScreenVolume(){
        return currentScreenVolume;
    }

    @Override
    public LabelManager getCurrentSeriesLabelManager(){
        return getCurrentVolume();
    }

    /**
     * Calculate the slice number to go to when taking into account the native 
     * slice ordering.
     * 
     * @return the slice number in native orientation
     * @see #sliceOrderingIsForwardOrientation() 
     * @see #getSliceNumberInSliceDirection() 
     */
    public int getCurrentSliceNativeOrder(){
        // In reverse native ordering, slice numbers are mirrored. With 40 slices, slice 5 in the
        // slice direction is native slice 34.
        if(sliceOrderingIsForwardOrientation()){
            return getSliceNumberInSliceDirection();
        }else{
            return getVolume().getNumSlices() - getSliceNumberInSliceDirection()-1;
        }
    }

    @Override
    public int getCurrentTimepoint(){
        // Read from the current screen volume, which may be an overlay rather than the base.
        return getCurrentScreenVolume().getVolume().getCurrentTimepoint();
    }

    public Transform getCurrentTransform(){
        return volume.getWorldTransform(0);
    }

    @Deprecated
    public int getCurrentTransformIndex(){
        // 1 when the base volume displays through a transform, otherwise 0.
        return baseScreenVolume.isUsingTransform() ? 1 : 0;
    }

    @Override
    public Volume getCurrentVolume(){
        // Null until a current screen volume has been chosen.
        if(currentScreenVolume!=null){
            return currentScreenVolume.getVolume();
        }else{
            return null;
        }
    }

    @Override
    public Coordinate getCurrentWorldPosition(){
        return getCurrentWorldCoordinate(null);
    }

    /**
     * Get the current world transform filter
     *
     * @return the index of the current transform
     * @see #volume
     */
    public int getCurrentWorldTransformIndex(){
        return volume.getCurrentWorldTransformIndex();
    }

    /**
     * Get the location of the cursor from the main image
     *
     * @return a {@link Point} of the cursor or null if the main image
     *         does not contain the mouse
     */
    public Point getCursorPosition(){
        Point point = null;
        if(mainImage!=null && mainImage.containsMouse()){
            point = mainImage.getCurrentCursorPosition();
        }
        return point;
    }

     public Mango getExecutive(){
         return mango;
    }

    @Override
    public JFrame getFrame(){
        return frame;
    }

    public int getFrameState(){
        return frame.getState();
    }

    public HistogramPanel getHistogram(){
        return histogram;
    }

    public Histogram getHistogramAnalysis(){
        return histogram.makeStat();
    }

    public int getHistogramOverlayCode(){
       return histogram.getCurrentOverlayCode();
    }

    public ImageDimensions getImageDimensions(){
        return volume.getImageDimensions();
    }

    public ImageInfoDialog getImageInfo(){
        return imageInfo;
    }

    public Coordinate getImageOrigin(){
        return volume.getOrigin();
    }

    public String getImageTitle(){
        return getImageTitle(baseScreenVolume);
    }

    public File getLibDir(){
        return Platform.getLibDir();
    }

    public File getLoadedFile(){
        // A relative URI is rebuilt from its string, because File(URI) accepts only absolute URIs
        // and throws IllegalArgumentException otherwise. A URI that is not a file URI is also
        // turned into a File from its string form.
        if(FileUtilities.uriIsFile(loadedURI)){
            if(loadedURI.isAbsolute()){
                return new File(loadedURI);
            }
            return new File(loadedURI.toString());
        }else{
            return new File(loadedURI.toString());
        }
    }

    @Override
    public URI getLoadedURI(){
        return loadedURI;
    }

    @Override
    public URI getLoadedURI(ImageVolume volume){
        ScreenVolume screenVol = findVolume(volume);
        if(screenVol != null){
            return screenVol.getURI();
        }else{
            return null;
        }
    }

    public LogicalAnalysisTool getLogicalManager() {
        return logicalManager;
    }

    @Override
    public LOIManager getLOIManagerAxial(){
        return loiManagerAxial;
    }

    @Override
    public LOIManager getLOIManagerCoronal(){
        return loiManagerCoronal;
    }

    /**
     * Get the LOIManager corresponding to the main displayed slice
     *
     * @return the LOIManager
     */
    public LOIManager getLOIManagerMain(){
        int sliceDirection = getMainSliceDirection();
        // Any direction other than 0 or 1 is treated as sagittal.
        if(sliceDirection == 0)
            return loiManagerAxial;
        else if(sliceDirection == 1)
            return loiManagerCoronal;
        else
            return loiManagerSagittal;
    }

    @Override
    public LOIManager getLOIManagerSagittal(){
        return loiManagerSagittal;
    }

    public int getLongestDim(){
        return longestDim;
    }

    public double getLongestDimSize(){
        return longestDimSize;
    }

    public int getLowerLeftSliceNumber(){
        return lowerImageLeft.getCurrentSlice();
    }

    public int getLowerLeftSliceType(){
        // Identity comparison: anything not the axial or coronal slice is reported as 2
        // (sagittal).
        int type = 0;
        if(lowerImageLeft == axialImage){
            type = 0;
        }else if(lowerImageLeft == coronalImage){
            type = 1;
        }else{ //sagittal
            type = 2;
        }
        return type;
    }

    public int getLowerRightSliceNumber(){
        return lowerImageRight.getCurrentSlice();
    }

    public int getLowerRightSliceType(){
        // Identity comparison: anything not the axial or coronal slice is reported as 2
        // (sagittal).
        int type = 0;
        if(lowerImageRight == axialImage){
            type = 0;
        }else if(lowerImageRight == coronalImage){
            type = 1;
        }else{ //sagittal
            type = 2;
        }
        return type;
    }

    public BufferedImage getMainImage(){
        return mainImage.getImage();
    }

    @Override
    public BufferedImage getMainImage(boolean exclude){
        return mainImage.getImage(exclude);
    }

    public BufferedImage getMainImage(BufferedImage bi, int aSlice){
        return mainImage.getImage(bi, aSlice);
    }

    /**
     * <p>Gets the image currently at the specified slice. Overlays may be excluded.</p>
     *
     * @param bi the BufferedImage to push image data to; can be {@code null}
     * @param aSlice the slice to get the image for
     * @param exclude {@code true} if overlays should be excluded and {@code false} if they should be included
     *
     * @return the BufferedImage representing the slice (a new BufferedImage or bi if non-{@code null})
     */
    @Override
    public BufferedImage getMainImage(BufferedImage bi, int aSlice, boolean exclude){
        return mainImage.getImage(bi, aSlice, exclude);
    }

    /**
     * <p>Gets the image currently at the specified slice and timepoint. Overlays may be excluded.</p>
     *
     * <p>Generally not recommended as it alters the timepoint.</p>
     *
     * @param bi the BufferedImage to push image data to; can be {@code null}
     * @param aSlice the slice to get the image for
     * @param time the timepoint to get the image for (zero-based)
     * @param exclude {@code true} if overlays should be excluded and {@code false} if they should be included
     *
     * @return the BufferedImage representing the slice at the specified timepoint
     */
    public BufferedImage getMainImage(BufferedImage bi, int aSlice, int time, boolean exclude){
        // This sets the timepoint of the base volume, not of the current volume. It stays set
        // after the call.
        volume.setCurrentTimepoint(time);
        return mainImage.getImage(bi, aSlice, exclude);
    }

    /**
     * Gets the LOIManager matching the slice of the main image
     *
     * @return the LOIManager matching the slice of the main image
     */
    public LOIManager getMainImageLOIManager(){
        // Any direction other than 0 or 1 is treated as sagittal.
        if(mainImage.getSliceDirection()== 0){
            return loiManagerAxial;
        }else if(mainImage.getSliceDirection()== 1){
            return loiManagerCoronal;
        }else{
            return loiManagerSagittal;
        }
    }

    public ScreenSlice getMainScreenSlice(){
        return mainImage;
    }

    public int getMainSliceDirection(){
        return mainImage.getSliceDirection();
    }

    public int getMainSliceNumber(){
        return mainImage.getCurrentSlice();
    }

    public int getMainSlicePosition(){
        return getMainSliceNumber();
    }

    public int getMainSliceType(){
        // Identity comparison: anything not the axial or coronal slice is reported as 2
        // (sagittal).
        int type = 0;
        if(mainImage==axialImage){
            type = 0;
        }else if(mainImage==coronalImage){
            type = 1;
        }else{ //sagittal
            type = 2;
        }
        return type;
    }

    /**
     * Get the size of the slice in the x-direction
     *
     * @return the dimension in pixels of the x-direction
     */
    public int getMainSliceX(){
        return mainImage.getXdim();
    }

    /**
     * Get the size of the slice in the y-direction
     *
     * @return the dimension in pixels of the y-direction
     */
    public int getMainSliceY(){
        return mainImage.getYdim();
    }

    @Override
    public String getManagerTitle(){
        return getImageTitle();
    }

    public Mango getMango() {
        return mango;
    }

    @Override
    @Deprecated
    public MangoData getMangoData(){
        Vector<ScreenImage> vec = overlayManager.getScreenImages();
        vec.insertElementAt(getBaseScreenVolume(), 0); //inserts base volume at beginning

        // The resulting array lists the base screen volume first, followed by the overlays.
        ScreenImage[] images = vec.toArray(new ScreenImage[vec.size()]);
 
        return new MangoData(getBaseMangoImage(),getOverlayMangoImages(), images, getMangoROI());
    }

    public MangoROI getMangoROI(){
        // Both shape arrays follow the axial, coronal, sagittal order used elsewhere for slice
        // directions 0, 1, 2.
        return new MangoROI(roiManager,
                new ShapesManager[]{loiManagerAxial,loiManagerCoronal,loiManagerSagittal},
                new ShapesSpecialManager[]{loiManagerAxialP,loiManagerCoronalP,loiManagerSagittalP},
                poiManager,
                poiManagerSpecial);
    }

    @Override
    public String getMangoVersion() {
        return mango.getVersion();
    }

    public EditTransformTool getManualTransformPanel() {
        return this.transformManualPanel;
    }

    public int getMaxROIColors() {
        return roiManager.getMaximumColors();
    }

    @Override
    public String getName(ImageVolume volume) {
        return getImageTitle(findVolume(volume));
    }

    /**
     * Maps the third character of the orientation string (the slice axis) to a direction code: X
     * gives 2 (sagittal), Y gives 1 (coronal), anything else 0 (axial). The string must have at
     * least three characters.
     */
    public int getNativeSliceDirection() {
        char sliceDir = volume.getOrientationString().charAt(2);
        if (sliceDir == 'X') {
            return 2;
        } else if (sliceDir == 'Y') {
            return 1;
        } else {
            return 0;
        }

    }

    /**
     * Steps to the next line shape, starting in the given direction and then trying the other two
     * in the fixed cycle axial, coronal, sagittal. If they are all empty, it wraps to the first
     * shape of the starting direction. With a null shape it starts at that direction's first shape
     * of the given color. A direction outside 0..2 returns null.
     */
    public LOIShape getNextShape(int startSlice, int startDirection, LOIShape shape, int color) {

        LOIShape nextShape = null;

        // From axial: next axial, then the first coronal, then the first sagittal, then back to
        // the first axial.
        if (startDirection == 0) {

            if (shape != null) {
                nextShape = loiManagerAxial.getNextShape(startSlice, shape);
            } else {
                nextShape = loiManagerAxial.getFirstShape(color);
            }

            if (nextShape == null) {
                nextShape = loiManagerCoronal.getFirstShape(color);
            }

            if (nextShape == null) {
                nextShape = loiManagerSagittal.getFirstShape(color);
            }

            if (nextShape == null) {
                nextShape = loiManagerAxial.getFirstShape(color);
            }

        } else if (startDirection == 1) {

            if (shape != null) {
                nextShape = loiManagerCoronal.getNextShape(startSlice, shape);
            } else {
                nextShape = loiManagerCoronal.getFirstShape(color);
            }

            if (nextShape == null) {
                nextShape = loiManagerSagittal.getFirstShape(color);
            }

            if (nextShape == null) {
                nextShape = loiManagerAxial.getFirstShape(color);
            }

            if (nextShape == null) {
                nextShape = loiManagerCoronal.getFirstShape(color);
            }

        } else if (startDirection == 2) {

            if (shape != null) {
                nextShape = loiManagerSagittal.getNextShape(startSlice, shape);
            } else {
                nextShape = loiManagerSagittal.getFirstShape(color);
            }

            if (nextShape == null) {
                nextShape = loiManagerAxial.getFirstShape(color);
            }

            if (nextShape == null) {
                nextShape = loiManagerCoronal.getFirstShape(color);
            }

            if (nextShape == null) {
                nextShape = loiManagerSagittal.getFirstShape(color);
            }

        }

        return nextShape;

    }

    public String getNiceImageTitle() {
        String name = getImageTitle(currentScreenVolume);
        // Caps the title at 25 characters plus an ellipsis. For example, a 30-character name
        // becomes 28 characters.
        if (name.length() > MAXIMUM_WINDOW_TITLE_NAME_LENGTH) {
            name = name.substring(0, MAXIMUM_WINDOW_TITLE_NAME_LENGTH) + "...";
        }
        return name;
    }

    public int getNumOverlays() {
        if (overlayManager != null) {
            return overlayManager.getNumInStack();
        } else {
            return 0;
        }
    }

    public int getOrientationCertainty() {
        return orientationCertainty;
    }

    @Override
    public Coordinate getOrigin() {
        return volume.getOrigin();
    }

    public MangoImage[] getOverlayImages() {
        return getOverlayMangoImages();
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    /**
     * Returns null, not an empty array, when there are no overlays. The file is null for an
     * overlay that has no URI. new File(URI) throws IllegalArgumentException for a URI that is not
     * an absolute file: URI.
     */
    public MangoImage[] getOverlayMangoImages() {
        MangoImage[] overlayMangos = null;
        int numOverlays = getNumOverlays();
        if (numOverlays > 0) {
            overlayMangos = new MangoImage[numOverlays];
            for (int ctr = 0; ctr < numOverlays; ctr++) {
                Volume currentVol = overlayManager.getOverlay(ctr).getVolume();
                final File file;

                URI uri = overlayManager.getOverlay(ctr).getURI();

                if (uri != null) {
                    file = FileUtilities.uriIsFile(uri) && uri.isAbsolute() ? new File(uri) : new File(uri.toString());
                } else {
                    file = null;
                }

                overlayMangos[ctr] = new MangoImage(
                        currentVol, currentVol.getImageDimensions(),
                        currentVol.getVoxelDimensions(),
                        currentVol.getImageType(), currentVol.getImageRange(),
                        currentVol.getImageDescription(),
                        currentVol.getFormatSpecificInfo(),
                        currentVol.getOrigin(), currentVol.getOriginNative(),
                        null, overlayManager.getOverlay(ctr),
                        file,
                        currentVol.getOrientationString());
            }
        }
        return overlayMangos;
    }

    /**
     * Skips empty overlay slots. Unlike getNumOverlays, this expects overlayManager to be set.
     */
    @Override
    public List<ImageVolume> getOverlays() {
        List<ImageVolume> overlays = new ArrayList<>();
        ScreenVolume[] screenVolumes = overlayManager.getAllOverlays();
        for (ScreenVolume screenVolume : screenVolumes) {
            if (screenVolume != null) {
                overlays.add(screenVolume.getImageVolume());
            }
        }
        return overlays;
    }

    public int getPanAmountX() {
        return this.panAmountX;
    }

    public int getPanAmountY() {
        return this.panAmountY;
    }

    public int getPanAmountZ() {
        return this.panAmountZ;
    }

    @Override
    public POIManager getPOIManager() {
        return poiManager;
    }

    /**
     * Converts p from main-slice coordinates to screen coordinates in place, so the caller's Point
     * is changed and returned.
     */
    public Point getPositionRelativeToMainSlice(Point p) {
        SwingUtilities.convertPointToScreen(p, mainImage);
        return p;
    }

    public ProgressBarListener getProgressBarListener() {
        return getToolBox();
    }

    public ProjectionFrame getProjection() {
        return projection;
    }

    public ProjectionManager getProjectionManager() {
        return projection.getProjectionView();
    }

    public MangoROI getROI() {
        return getMangoROI();
    }

    /**
     * Returns the index of the current ROI color, the same value as getROIColor.
     */
    @Override
    public int getRoiColor() {
        return roiManager.getCurrentROI();
    }

    @Deprecated
    public int getROIColor() {
        return roiManager.getCurrentROI();
    }

    public ROIInspectorTool getROICounts() {
        return roiInspector;
    }

    @Override
    public ROIData getRoiData() {
        return getMangoROI();
    }

    public File getROIGZIPFile() {
        return roiFileGZIP;
    }

    @Override
    public ROIManager getROIManager() {
        return roiManager;
    }

    public int getROIMode() {
        return ROIManager.ROI_TYPES.get(toolBox.getROIEditMode());
    }

    public int getROITool() {
        return getROIMode();
    }

    public int getROIToolSize() {
        // Rounds half up to an int. For example, size 3 with multiplier 1.5 gives 4.5 + .5 = 5.
        return (int) (mango.getROIToolSize() * mango.getRoiToolSizeMultiplier() + .5);
    }

    public ScreenSlice getSagittalScreenSlice() {
        return sagittalImage;
    }

    @Override
    public int getSagittalSliceNumber() {
        return sagittalImage.getCurrentSlice();
    }

    /**
     * Saves next to the loaded file when its parent directory still exists; otherwise uses the
     * last load directory.
     */
    public String getSaveDirectory() {
        File loadedFile = getLoadedFile();
        File dirFile = loadedFile.getParentFile();
        if (dirFile.exists()) {
            return dirFile.toString();
        } else {
            return mango.getLoadFileDirectory();
        }
    }

    /**
     * When the toolbox is in global mode, its shared display range overrides the base volume's own
     * range. The same applies to the min and max below.
     */
    public double getScreenRatio() {
        if (toolBox.isGlobal()) {
            return toolBox.getGlobalScreenRatio();
        } else {
            return baseScreenVolume.getScreenRatio();
        }
    }

    public ScreenSlice getScreenSlice(int direction) {
        if (direction == 0) {
            return getAxialScreenSlice();
        } else if (direction == 1) {
            return getCoronalScreenSlice();
        } else {
            return getSagittalScreenSlice();
        }
    }

    public double getScreenSliceMax() {
        if (toolBox.isGlobal()) {
            return toolBox.getScreenMax();
        } else {
            return baseScreenVolume.getScreenMax();
        }
    }

    public double getScreenSliceMin() {
        if (toolBox.isGlobal()) {
            return toolBox.getScreenMin();
        } else {
            return baseScreenVolume.getScreenMin();
        }
    }

    /**
     * Returns null for a direction outside 0..2, whereas getScreenSlice treats any other value as
     * sagittal.
     */
    public AffineTransform getScreenTransform(int dir) {
        if (dir == 0) {
            return axialImage.getFinalTransform();
        } else if (dir == 1) {
            return coronalImage.getFinalTransform();
        } else if (dir == 2) {
            return sagittalImage.getFinalTransform();
        } else {
            return null;
        }
    }

    public ScreenVolume getScreenVolume() {
        return getBaseScreenVolume();
    }

    @Override
    public String getScriptObjectName() {
        return recordableName;
    }

    public Object getScriptResult() {
        return scriptResult;
    }

    /**
     * Counts selected ROI voxels in the slice now on the main view. Ranges are inclusive, so each
     * axis spans 0..dim-1 and the slice axis is pinned to the current slice: Z for axial, Y for
     * coronal, X for sagittal.
     */
    public long getSelectedROIMaskInCurrentSlice() {

        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
        if (sliceStatsDirection == 0) {
            return roiManager.getSelectedMaskInRange(
                    0, volume.getXDim() - 1,
                    0, volume.getYDim() - 1,
                    sliceStatsCurrentSlice, sliceStatsCurrentSlice);
        } else if (sliceStatsDirection == 1) {
            return roiManager.getSelectedMaskInRange(
                    0, volume.getXDim() - 1,
                    sliceStatsCurrentSlice, sliceStatsCurrentSlice,
                    0, volume.getZDim() - 1);
        } else {
            return roiManager.getSelectedMaskInRange(
                    sliceStatsCurrentSlice, sliceStatsCurrentSlice,
                    0, volume.getYDim() - 1,
                    0, volume.getZDim() - 1);
        }
    }

    /**
     * Each line manager is indexed by slices along its own normal axis, so the axial count runs
     * over Z, the coronal count over Y and the sagittal count over X.
     */
    public int getShapeCount(int colorIndex) {

        int count = 0;

        for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
            count += loiManagerAxial.getCount(ctr, colorIndex);
        }

        for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
            count += loiManagerCoronal.getCount(ctr, colorIndex);
        }

        for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
            count += loiManagerSagittal.getCount(ctr, colorIndex);
        }

        return count;

    }

    @Override
    public int getSliceDirection() {
        return mainImage.getSliceDirection();
    }

    @Override
    public int getSliceNumber() {
        return mainImage.getCurrentSlice();
    }

    /**
     * Uses the same orientation-string rule as getNativeSliceDirection to pick which view's slice
     * number to report.
     */
    public int getSliceNumberInSliceDirection() {
        char sliceDir = volume.getOrientationString().charAt(2);
        int sliceNum = 0;
        if (sliceDir == 'X') {
            sliceNum = sagittalImage.getCurrentSlice();
        } else if (sliceDir == 'Y') {
            sliceNum = coronalImage.getCurrentSlice();
        } else {
            sliceNum = axialImage.getCurrentSlice();
        }
        return sliceNum;
    }

    public Point getStartLocation() {
        return startLocation;
    }

    public Dimension getStartSize() {
        return startSize;
    }

    @Override
    public SurfaceManager getSurfaceManager() {
        return surfaceRender;
    }

    public SurfaceViewer getSurfaceRender() {
        return surfaceRender;
    }

    public SurfaceViewer getSurfaceRenderer() {
        return surfaceRender;
    }

    /**
     * Until the surface renderer is initialized, the base volume's dynamic screen minimum serves
     * as the threshold.
     */
    public double getSurfaceThreshold() {
        if (surfaceRender != null && surfaceRender.isInitialized()) {
            return surfaceRender.getThreshold();
        } else {
            return getScreenVolume().getDynamicScreenMin();
        }
    }

    @Override
    public File getTempDir() {
        return Platform.getTempDir();
    }

    public Timeseries getTimeseries() {
        return timeseries;
    }

    public Toolbox getToolBox() {
        return toolBox;
    }

    /**
     * Converts the LUT upper bound back to image units: value = LUT / screenRatio + screenMin. For
     * example, LUT 255, ratio 0.5 and min 100 give 610.
     */
    public double getToolboxMax() {
        return baseScreenVolume.getMaxLUT() / baseScreenVolume.getScreenRatio()
                + baseScreenVolume.getScreenMin();
    }

    /**
     * Same conversion as getToolboxMax, applied to the LUT lower bound.
     */
    public double getToolboxMin() {
        return baseScreenVolume.getMinLUT() / baseScreenVolume.getScreenRatio()
                + baseScreenVolume.getScreenMin();
    }

    public long getUsedROIs() {
        return roiManager.getBuffer().getUsed();
    }

    @Override
    public String getVersion() {
        return getMangoVersion();
    }

    public Container getViewerContainer() {
        return frame;
    }

    public ViewerFrame getViewerFrame() {
        return frame;
    }

    public Point getViewerLocation() {
        return frame.getLocation();
    }

    public Dimension getViewerSize() {
        return getPreferredSize();
    }

    public Volume getVolume() {
        return volume;
    }

    /**
     * Index 0 is the base volume; overlay n is at index n + 1.
     */
    public ImageVolume getVolume(int index) {
        if (index == 0) {
            return getBaseVolume();
        } else {
            return overlayManager.getOverlay(index - 1).getVolume();
        }
    }

    public double getVolumeDisplayAlpha(ImageVolume volume) {
        return findVolume(volume).getAlpha();
    }

    public String getVolumeDisplayColorTable(ImageVolume volume) {
        return findVolume(volume).getLookupTableManager().getName();
    }

    public double getVolumeDisplayRangeMax(ImageVolume volume) {
        return findVolume(volume).getScreenMax();
    }

    @Override
    public double getVolumeDisplayRangeMin(ImageVolume volume) {
        return findVolume(volume).getScreenMin();
    }

    /**
     * Inverse of getVolume(int). The base volume is matched by reference, and any other volume is
     * cast to Volume.
     */
    public int getVolumeIndex(ImageVolume volume) {
        if (volume == getBaseVolume()) {
            return 0;
        } else {
            return overlayManager.getIndex((Volume) volume) + 1;
        }
    }

    /**
     * getOverlays builds a fresh list, so inserting the base volume at index 0 leaves the overlay
     * manager untouched. The order matches getVolume(int) and getVolumeIndex.
     */
    @Override
    public List<ImageVolume> getVolumes() {
        List<ImageVolume> volumes = getOverlays();
        volumes.add(0, volume);
        return volumes;
    }

    public VoxelDimensions getVoxelDimensions() {
        return volume.getVoxelDimensions();
    }

    public int getXDim() {
        return volume.getXDim();
    }

    /**
     * In-plane width per direction: X for axial and coronal, Y for sagittal.
     */
    @Override
    public int getXDim(int sliceDirection) {
        if (sliceDirection == 0) {
            return getXDim();
        } else if (sliceDirection == 1) {
            return getXDim();
        } else {
            return getYDim();
        }
    }

    public double getXSize() {
        return volume.getXSize();
    }

    /**
     * Pixel size along the in-plane width, following the same axis choice as getXDim(int).
     */
    @Override
    public double getXSize(int sliceDirection) {
        if (sliceDirection == 0) {
            return getXSize();
        } else if (sliceDirection == 1) {
            return getXSize();
        } else {
            return getYSize();
        }
    }

    public int getYDim() {
        return volume.getYDim();
    }

    /**
     * In-plane height per direction: Y for axial, Z for coronal and sagittal.
     */
    @Override
    public int getYDim(int sliceDirection) {
        if (sliceDirection == 0) {
            return getYDim();
        } else if (sliceDirection == 1) {
            return getZDim();
        } else {
            return getZDim();
        }
    }

    public double getYSize() {
        return volume.getYSize();
    }

    /**
     * Pixel size along the in-plane height, following the same axis choice as getYDim(int).
     */
    @Override
    public double getYSize(int sliceDirection) {
        if (sliceDirection == 0) {
            return getYSize();
        } else if (sliceDirection == 1) {
            return getZSize();
        } else {
            return getZSize();
        }
    }

    public int getZDim() {
        return volume.getZDim();
    }

    public double getZoomFactor() {
        return zoomFactor;
    }

    public double getZoomFactorPrevious() {
        return zoomFactorPrevious;
    }

    public int getZoomLocationX() {
        return zoomLocX;
    }

    public int getZoomLocationY() {
        return zoomLocY;
    }

    public int getZoomLocationZ() {
        return zoomLocZ;
    }

    /**
     * Shows zoom as a percentage; a factor of 1.5 is formatted from 150.
     */
    public String getZoomString() {
        return FORMATTER.format(zoomFactor * 100);
    }

    public double getZSize() {
        return volume.getZSize();
    }

    public boolean hasActivePolyLine() {
        return mainImage.hasActivePolyLine();
    }

    public boolean hasOverlays() {
        return (overlayManager.getNumInStack() > 0);
    }

    /**
     * Only an overlay with more than one timepoint counts as a timeseries.
     */
    public boolean hasOverlayTimeseries() {
        ScreenVolume[] overlays = overlayManager.getAllOverlays();
        if (overlays != null) {
            for (ScreenVolume overlay : overlays) {
                if (overlay != null && overlay.getVolume().getNumTimepoints() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasRedo() {
        return hasRedoPOI() || hasRedoLOI() || hasRedoROI();
    }

    public boolean hasSelected() {
        return hasSelectedPOIs() || hasSelectedLOIs() || hasSelectedROIs();
    }

    public boolean hasSelectedLOIs() {
        return loiManagerAxial.hasSelectedShapes()
                || loiManagerCoronal.hasSelectedShapes()
                || loiManagerSagittal.hasSelectedShapes();
    }

    public boolean hasSelectedPOIs() {
        return poiManager.hasSelected();
    }

    /**
     * In VOI mode, any ROI selection counts. Otherwise the selection must lie in the slice
     * currently shown on the main view.
     */
    public boolean hasSelectedROIs() {
        if (toolBox.isVOIMode() && roiManager.hasSelected()) {
            return true;
        } else if (!toolBox.isVOIMode() && hasSelectedROIInCurrentSlice()) {
            return roiManager.isSelectedSlice(
                    mainImage.getCurrentSlice(), mainImage.getSliceDirection());
        }

        return false;
    }

    public boolean hasTimeseries() {
        return volume.getNumTimepoints() > 1 || hasOverlayTimeseries();
    }

    public boolean hasUndo() {
        return hasUndoPOI() || hasUndoLOI() || hasUndoROI();
    }

	public void importROI(URI externalROIFile, boolean forceWorld) {
		try {
			Header roiHeader = new Header(externalROIFile);
			ImageType it = roiHeader.getImageType();
			ImageDimensions id = roiHeader.getImageDimensions();
			new Orientation(roiHeader.getOrientationString(), id, roiHeader.getVoxelDimensions(), roiHeader.getOrigin());
			// A Mango ROI is recognized by either the old or the current header extension.
			boolean isMangoROIByFile = roiHeader.hasExtension(NIFTI.getHeaderExtensionMagicNumberOld()[0]) || 
				roiHeader.hasExtension(NIFTI.getHeaderExtensionMagicNumber1()[0]);
			if (!isMangoROIByFile) {
				//without the header extension, a Mango ROI is recognized by its image description
				String description = roiHeader.getImageDescription().getDescription();
				if (description != null) {
					isMangoROIByFile = description.startsWith("Mango ROI");
				}
			}
			// Whatever the detection above found, a Mango ROI must have exactly one byte per
			// voxel.
			isMangoROIByFile &= it.getNumBytesPerVoxel() == 1;
			importROI(externalROIFile, forceWorld, isMangoROIByFile, false);
		} catch (InvalidHeaderException ex) {
			AppLogger.error(ex);
		}
	}

	public void importROI(URI uri, boolean forceWorld, boolean isMangoROI) {
		importROI(uri, forceWorld, isMangoROI, false);
	}

	@Override
	public void importROICompleted(Volume importVolume, final Coordinate firstCoordFound) {
		//importVolume may be null
		
		if (importVolume != null) {
			// The imported volume's image data is released here, before the display update is
			// queued.
			importVolume.clearImage();
		}
		
		SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
			public void run() {
				// An all-zero coordinate is treated the same as none found, so the view does not
				// jump to the origin.
				if (firstCoordFound != null && !firstCoordFound.isAllZeros()) {
					setCurrentCoordinate(firstCoordFound, true, 0);
					// A 4D coordinate also carries the series point, so the timepoint follows the
					// first ROI voxel.
					if (firstCoordFound instanceof Coordinate4D) {
						int timepoint = ((Coordinate4D) firstCoordFound).seriesPoint;
						setCurrentTimepoint(timepoint);
					}
				}
		
				updateViewer();
			}
		});
	}

	/**
	 * Runs incrementSlice on the event thread and blocks the caller until it finishes. The
	 * one-element array carries the result out of the anonymous Runnable, which can only capture
	 * final locals.
	 */
	public boolean increment(final int direction) {
		final boolean[] value = new boolean[1];
		
		Runnable runnable = new Runnable() {
			public void run() {
				value[0] = incrementSlice(direction);
			}
		};
		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
		
		return value[0];
	}

	public void incrementROIToolSize() {
		// The structure element is rebuilt from the new size. A press in progress is refilled so
		// the ongoing stroke uses the new size.
		mango.increaseROIToolSize();
		mainImage.updateStructureElement();
		
		if (mainImage.isPressed()) {
			mainImage.doROIFill();
		}
		
		mainImage.repaint();
	}

	/**
	 * Advances one step along a direction: 0 axial, 1 coronal, 2 sagittal, 3 series (time), or -1
	 * for the main slice direction. Returns false when already at the last slice or timepoint, or
	 * when time navigation is disabled.
	 */
	public boolean incrementSlice(int sliceTypeVal) {
		int sliceType = sliceTypeVal;
		
		// For -1, the script records a reference to the viewer's slice direction rather than the
		// resolved number, so a replay follows whatever direction is main at that time.
		if (sliceTypeVal == -1) {
			sliceType = getMainSliceDirection();
			recordAction("increment", new String[] {getScriptObjectName() + ".sliceDirection"});
		} else {
			recordAction("increment", new String[] {String.valueOf(sliceType)});
		}
		
		boolean didIncrement = false;
		boolean hasBaseImageTimeseries = getScreenVolume().getVolume().getNumTimepoints() > 1;
		boolean hasOverlayTimeseries = hasOverlayTimeseries();
		boolean baseImageIsCurrent = getScreenVolume() == getCurrentScreenVolume();
		
		//direction 3 is the series (time) direction
		if (sliceType == 3) {
			// Navigation-disabled only blocks time stepping; spatial stepping below does not check
			// it.
			if (isNavigationDisabled()) {
				return false;
			}
			
			// The base image's series advances only while the base image is current. Otherwise the
			// topmost overlay series drives time, and the other overlays are reconciled to it.
			if (baseImageIsCurrent && hasBaseImageTimeseries) {
				// Stops at the last timepoint: with 10 timepoints and current 9, 9 < 9 is false
				// and nothing moves.
				didIncrement = getCurrentScreenVolume().getVolume().getCurrentTimepoint() <
					                 getCurrentScreenVolume().getVolume().getNumTimepoints() - 1;
				if (didIncrement) {
					getScreenVolume().getVolume().setCurrentTimepoint(getScreenVolume().getVolume().getCurrentTimepoint() + 1);
					updateSyncSeries();
				}
			} else if (hasOverlayTimeseries) {
				ScreenVolume refTimeseries = findTopOverlayTimeseries();
				if (refTimeseries != null) {
					didIncrement = refTimeseries.getVolume().getCurrentTimepoint() <
												 refTimeseries.getVolume().getNumTimepoints() - 1;
					if (didIncrement) {
						refTimeseries.getVolume().setCurrentTimepoint(refTimeseries.getVolume().getCurrentTimepoint() + 1);
						reconcileOverlayTimeseries(refTimeseries);
					}
				}
			}

			if (didIncrement) {
				toolBox.setMouseLabelInfoIncrement(3, 0);
				if (frame != null) {
					updateWindowTitle();
				}
				if (crosssection.getParentFrame() != null) {
					crosssection.updateCrosssection();
				}
				if (timeseries.getParentFrame() != null) {
					timeseries.setCurrentIndex(getCurrentScreenVolume().getVolume().getCurrentTimepoint());
				}
				if (clusterAnalysis != null) {
					clusterAnalysis.overlayTimepointChanged();
				}
				
				forceImageUpdate();
				
				updateScreenSlices();
				updateSurface();
				updateSurfaceColorAtTimepoint();
				
				if (roiManager.isUsing4dROI()) {
					updateROISlices();
				}
			}
		} else {
			if (sliceType == 0) {
				// A shape being dragged is updated before the slice changes.
				if (axialImage.isDragging()) {
					axialImage.updateSetShape();
				}
				
				didIncrement = axialImage.incrementCurrentSlice();
				if (didIncrement) {
					// Moving the axial slice shifts the other two views' crosshairs. Each view
					// takes the current slices of the remaining views, and the same pattern
					// repeats for coronal and sagittal.
					coronalImage.setCrosshairPosition (sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
					sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),  axialImage.getCurrentSlice(), true, false, true);
					toolBox.setMouseLabelInfoIncrement(sliceType, 1);
				}
			} else if (sliceType == 1) {
				if (coronalImage.isDragging()) {
					coronalImage.updateSetShape();
				}
				
				didIncrement = coronalImage.incrementCurrentSlice();
				if (didIncrement) {
					axialImage.setCrosshairPosition   (sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, false, true);
					sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),  axialImage.getCurrentSlice(),   true, false, true);
					toolBox.setMouseLabelInfoIncrement(sliceType, 1);
				}
			} else if (sliceType == 2) {
				if (sagittalImage.isDragging()) {
					sagittalImage.updateSetShape();
				}
				
				didIncrement = sagittalImage.incrementCurrentSlice();
				if (didIncrement) {
					axialImage.setCrosshairPosition  (sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, false, true);
					coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(),   true, false, true);
					toolBox.setMouseLabelInfoIncrement(sliceType, 1);
				}
			} else if (sliceType == 3) {
					didIncrement = volume.getCurrentTimepoint() < volume.getNumTimepoints() - 1;
					if (didIncrement) {
						setCurrentTimepoint(volume.getCurrentTimepoint() + 1, volume);
						
						if (crosssection.getParentFrame() != null) {
							crosssection.updateCrosssection();
						}
					}
				}
			
			updateSurface();
			updateSync();
		}
		
		toolBox.updateMouseLabelInfo();
		
		return didIncrement;
	}

	public void initializeCurrentROI() {
		roiManager.initCurrentROI();
		updateROISlices();
	}

	/**
	 * Copies the display range and lookup table of one overlay to the whole overlay group. The
	 * current volume is used if it is an overlay; otherwise the first non-null overlay is used.
	 * With no overlays, the group settings stay as they were, but overlay data is still cleared
	 * and the viewer redrawn. Returns whether an overlay was used.
	 */
	public boolean initializeGroupOverlay() {
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		ScreenVolume current = currentScreenVolume;
		double min = Double.MAX_VALUE;
		double max = Double.MIN_VALUE;
		int minLUT = 0;
		int maxLUT = 0;
		boolean found = false;
		
		for (ScreenVolume overlay : overlays) {
			if (overlay == null) {
				continue;
			}
			
			if (overlay == current) {
				min = overlay.getScreenMin();
				max = overlay.getScreenMax();
				minLUT = overlay.getLookupTableManager().getMinLUT();
				maxLUT = overlay.getLookupTableManager().getMaxLUT();
				found = true;
			}
		}
		
		// Falls back to the first non-null overlay when the current volume is not among the
		// overlays.
		if (!found) {
			for (ScreenVolume overlay : overlays) {
				if (overlay != null) {
					min = overlay.getScreenMin();
					max = overlay.getScreenMax();
					minLUT = overlay.getLookupTableManager().getMinLUT();
					maxLUT = overlay.getLookupTableManager().getMaxLUT();
					found = true;
					break;
				}
			}
		}
		
		if (found) {
			setOverlayGroupScreenMin(min);
			setOverlayGroupScreenMax(max);
			updateOverlayGroupLUT(maxLUT, minLUT);
		}
		
		clearOverlayData();
		updateViewer();
		
		return found;
	}

	//assumes view has been built
	@Override
	public boolean isActive() {
		// An applet is always considered active. Otherwise the frame must already exist.
		if (Platform.isApplet()) {
			return true;
		}
		
		return frame.isActive();
	}

	public boolean isARGB() {
		return volume.isARGB();
	}

	public boolean isCleared() {
		return isCleared;
	}

	public boolean isClosing() {
		return isClosing;
	}

	public boolean isCoordinateMode() {
		return toolBox.getCoordinateType() == 2;
	}

	public boolean isCurrentVolumeOverlay() {
		return getCurrentScreenVolume().isOverlay();
	}

	public boolean isCurrentVolumeSeries() {
		return getCurrentVolume().getNumTimepoints() > 1;	
	}

	public boolean isCurrentVolumeUsingTransform() {
		return getCurrentScreenVolume().isUsingTransform();
	}

	public boolean isDead() {
		return isDead;
	}

	public boolean isEditingDisabled() {
		return isEditingDisabled;
	}

	public boolean isEditingLOI() {
		return mainImage.isEditingLOI();
	}

	public boolean isFrameActive() {
		return frame.isActive();
	}

	public boolean isHistogramUsingROI() {
		final HistogramTool histogramFrame = (HistogramTool) histogram.getParentFrame();
		
		// Only a histogram window that exists and is visible can report ROI use; otherwise false.
		if (histogramFrame != null && histogramFrame.isVisible()) {
			return histogramFrame.isUsingROI();
		} else {
			return false;
		}
	}

	public boolean isImageLoaded() {
		return imageLoaded;
	}

	public boolean isInWorkingState() {
		// Any one of these conditions counts as busy, including a surface that is still building.
		return isNavigationDisabled() || isVolumeWillBeReloaded() ||
			roiManager.isEditingDisabled() || volume.isOperationInProgress() ||
			(surfaceRender != null && surfaceRender.isBuilding());
	}

	public boolean isLOIMode() {
		// Both bits of 0x180 must be set. Since 0x80 alone gives polyline mode, LOI mode always
		// implies polyline mode.
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x180) == 0x180;
	}

	@Override
	public boolean isMultiSliceMode() {
		return toolBox.isVOIMode();
	}

	@Override
	public boolean isVOIMode() {
		return toolBox.isVOIMode();
	}

	public boolean isNavigationDisabled() {
		return navigationDisabled;
	}

	public boolean isOrthoSliceMode() {
		return orthoSliceMode;
	}

	public boolean isOrthoWide() {
		return orthoWide;
	}

	public boolean isPOIMode() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x200) == 0x200;
	}

	public boolean isRadiologicalMode() {
		return mango.isRadiologicalMode();
	}			

	public boolean isReady() {
		// Short-circuiting means volume.isInitialized() is reached only after hasVolume() returns
		// true.
		return isViewerInitialized() && isImageLoaded() && hasVolume() && volume.isInitialized();
	}

	public boolean isRetinaDisplay() {
		// Requires both the display preference and platform support.
		return Mango.isRetinaDisplayMode() && Platform.isRetinaCapable();
	}

	public boolean isRGB() {
		return volume.isRGB();
	}

	public boolean isROIDrawMode() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x4) != 0;
	}

	public boolean isROIEllipseMode() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x2) != 0;
	}

	public boolean isROIEmpty() {
		// Empty only when there is no mask buffer or it is empty, and there are also no line
		// shapes and no points.
		return (!roiManager.getBuffer().hasBuffer() || roiManager.getBuffer().isEmpty()) && !loiManagersHaveShapes() &&
			!poiManager.hasPoints();
	}		

	public boolean isROIMagicWandMode() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x400) != 0;
	}

	public boolean isROIMagicWandModeCopy() {
		// Each magic-wand variant needs the wand bit 0x400 plus its own bit. The delete mask 0xc00
		// likewise requires both 0x800 and 0x400.
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x8400) == 0x8400;
	}

	public boolean isROIMagicWandModeDelete() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0xc00) == 0xc00;
	}

	public boolean isROIMagicWandModeDilate() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x4400) == 0x4400;
	}

	public boolean isROIMagicWandModeErode() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x2400) == 0x2400;
	}

	public boolean isROIMagicWandModePreserve() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x1400) == 0x1400;
	}

	public boolean isROIMode() {
		return ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) != 0;
	}

	public boolean isROIPolyLineMode() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x80) == 0x80;
	}

	public boolean isROIRealShapeMode() {
		return (ROIManager.ROI_TYPES.get(toolBox.getROIEditMode()) & 0x40) != 0;
	}

	/**
	 * True when any of the bits 0x8, 0x10 or 0x20 is set.
	 */
	public boolean isROIToolMode() {
		int currentTool = ROIManager.ROI_TYPES.get(toolBox.getROIEditMode());
		
		if ((currentTool & 0x10) != 0) {
			return true;
		}
		
		if ((currentTool & 0x8) != 0) {
			return true;
		}
		
		if ((currentTool & 0x20) != 0) {
			return true;
		}
		
		return false;
	}

	public boolean isScrollwheelDirectionFlip() {
		return scrollwheelDirectionFlip;
	}

	public boolean isScrollwheelSlices() {
		return scrollwheelSlices;
	}

	public boolean isSelected(ScreenSlice image, int sliceNum, int sliceDirection, int roiNum) {
		// In VOI mode an ROI counts as selected on every image and slice. Otherwise only the main
		// image counts, and only for the given slice and direction.
		if (toolBox.isVOIMode() && roiManager.isSelected(roiNum)) {
			return true;
		}
		
		if (!toolBox.isVOIMode() && image == mainImage && roiManager.isSelected(roiNum, sliceNum, sliceDirection)) {
			return true;
		}
		
		return false;
	}

	public boolean isShowingAllOverlay() {
		return showAllOverlay;
	}

	public boolean isShowingAngle() {
		return showLineAngle;
	}

	public boolean isShowingCrosssection() {
		return crosssection.getParentFrame() != null;
	}

	public boolean isShowingCurrentOverlay() {
		return showCurrentOverlay;
	}

	public boolean isShowingDicomOverlay() {
		return showDicomOverlay;
	}

	public boolean isShowingLabels() {
		return showLabels;
	}

	public boolean isShowingLowerCrosshairs() {
		return showLowerCrosshairs;
	}

	public boolean isShowingMainCrosshairs() {
		return showMainCrosshairs;
	}

	public boolean isShowingOrientation() {
		return showOrientation;
	}

	@Override
	public boolean isShowingROI() {
		// Hiding ROIs overrides both the edge and the mask display settings.
		return !hideROI && (showROIEdge || showROIMask);
	}

	public boolean isShowingROIEdge() {
		return showROIEdge;
	}

	public boolean isShowingROIMask() {
		return showROIMask;
	}

	public boolean isShowingROIStats() {
		return showROISliceStats;
	}

	public boolean isShowingRuler() {
		return showLineLength;
	}

	public boolean isSingleSliceMode() {
		return singleSliceMode;
	}

	public boolean isSpecialNavFunctionPrimed() {
		return specialNavFunctionPrimed;
	}

	public boolean isStopPainting() {
		return stopPainting;
	}

	public boolean isTempImage() {
		return isTempImage;
	}

	public boolean isUpdatingPolyline() {
		return mainImage.isUpdatingPolyline();
	}

	public boolean isUsingTransform() {
		return baseScreenVolume.isUsingTransform();
	}

	public boolean isViewerHideROI() {
		return hideROI;
	}

	public boolean isViewerInitialized() {
		return viewerInitialized;
	}

	public boolean isVolumeDisplayHidden(ImageVolume volume) {
		return findVolume(volume).isHidden();
	}

	@Override
	public boolean isVolumeDisplayNegative(ImageVolume volume) {
		return findVolume(volume).isNegative();
	}

	@Override
	public boolean isVolumeOverlay(ImageVolume volume) {
		// Any volume other than the base counts as an overlay, even one this viewer does not hold.
		return baseScreenVolume.getVolume() != volume;
	}

	@Override
	public boolean isVolumeUsingTransform(ImageVolume volume) {
		if (baseScreenVolume.getVolume() == volume) {
			return baseScreenVolume.isUsingTransform();
		}
		
		// A volume that is neither the base nor a known overlay reports no transform.
		if (overlayManager.getIndex((Volume) volume) != -1) {
			return overlayManager.getOverlay((Volume) volume).isUsingTransform();
		}
		
		return false;
	}

	public boolean isVolumeWillBeReloaded() {
		return volumeWillBeReloaded;
	}

	public boolean isVoxelDisplayMode() {
		return voxelDisplayMode;
	}

    @Override
    public boolean isWorldMode() {
        return toolBox.isWorldMode();
    }

    public boolean isZooming() {
        // A factor of exactly 1 counts as not zooming.
        return (zoomFactor > 1);
    }

    @Override
    public void keyPressed(KeyEvent ke) {
        int keyCode = ke.getKeyCode();
        char keyChar = ke.getKeyChar();

        // While the min or max text field is being edited, keys go to that field and are consumed
        // so the viewer does not also act on them. The min field is checked first.
        if (toolBox.isTextFieldMinTouched()) {
            if (keyCode == KeyEvent.VK_ENTER) {
                toolBox.updateTextFieldValues();
            } else if (keyCode == KeyEvent.VK_BACK_SPACE || keyCode == KeyEvent.VK_DELETE) {
                toolBox.deleteTextFieldMinText();
            } else if (keyCode == KeyEvent.VK_LEFT) {
                toolBox.moveTextFieldMinCursor(true);
            } else if (keyCode == KeyEvent.VK_RIGHT) {
                toolBox.moveTextFieldMinCursor(false);
            } else if (Character.isLetterOrDigit(keyChar) || keyChar == '.' || keyChar == '-') {
                toolBox.addTextFieldMinText(String.valueOf(ke.getKeyChar()));
            }
            ke.consume();
        } else if (toolBox.isTextFieldMaxTouched()) {
            if (keyCode == KeyEvent.VK_ENTER) {
                toolBox.updateTextFieldValues();
            } else if (keyCode == KeyEvent.VK_BACK_SPACE || keyCode == KeyEvent.VK_DELETE) {
                toolBox.deleteTextFieldMaxText();
            } else if (keyCode == KeyEvent.VK_LEFT) {
                toolBox.moveTextFieldMaxCursor(true);
            } else if (keyCode == KeyEvent.VK_RIGHT) {
                toolBox.moveTextFieldMaxCursor(false);
            } else if (Character.isLetterOrDigit(keyChar) || keyChar == '.' || keyChar == '-') {
                toolBox.addTextFieldMaxText(String.valueOf(ke.getKeyChar()));
            }
            ke.consume();
        }
    }

    @Override
    public void keyReleased(KeyEvent ke) {
        // Releases are consumed under the same condition as presses, so no release reaches other
        // listeners while a field is being edited.
        if (toolBox.isTextFieldMinTouched()) {
            ke.consume();
        } else if (toolBox.isTextFieldMaxTouched()) {
            ke.consume();
        }
    }

    @Override
    public void keyTyped(KeyEvent ke) {
        //do nothing
    }

    @Override
    public void labelChanged() {
        // Any label change turns label display on.
        setShowLabels(true);
        updateViewer();
        updateWindowTitle();
        updateFrameMenu();

        // The inspector is refreshed only while it is visible.
        if (roiInspector != null) {
            if (roiInspector.isVisible()) {
                roiInspector.updateLabels();
            }
        }
    }

    public void loadImage(final URI uri, final Header header, final DICOM[] dicoms, final URI[] dicomFiles, final ByteBuffer[] buffers, final ImageCalcExpression op, final Volume copyVol, final ImageBounds copyBounds) {
        // Loading runs on its own thread so the caller is not blocked. The thread name is a label
        // only.
        Thread workThread = new Thread(new Runnable() {

            @Override
            public void run() {
                doLoadImage(uri, header, dicoms, dicomFiles, buffers, op, copyVol, copyBounds, false);
            }

        }, "OrthogonalViewer.loadImage() Thread");

        workThread.start();
    }

    //<editor-fold defaultstate="collapsed" desc="loadOverlay()">
    public void loadOverlay(final URI uri, final String lutName, final boolean isParametric) {
        Thread workThread = new Thread(new Runnable() {

            @Override
            public void run() {
                doLoadOverlay(uri, lutName, isParametric, false);
            }

        }, "OrthogonalViewer.loadOverlay() Thread");

        workThread.start();
    }

    //</editor-fold>

    protected void applyImageOptions(String name, ScreenVolume sv) {
        // no default options; subclasses may apply their own
    }

    public void loadOverlayScreenVolume(Volume overlayVolume, URI file, String lutNameVal, SliceViewer viwerToClose, boolean isParametric, boolean isNegative) {
        String lutName = lutNameVal;

        // The viewer is registered as a listener and progress target before the screen volume is
        // built from this volume.
        overlayVolume.addListener(this);
        overlayVolume.setProgressBarListener(toolBox);

        // For parametric overlays the lookup table is chosen by sign, and the name passed in is
        // ignored.
        if (isParametric) {
            if (isNegative) {
                lutName = "Overlay (Negatives)";
            } else {
                lutName = "Overlay (Positives)";
            }
        }

        ScreenVolume overlay = new ScreenVolume(overlayVolume, file, lutName, false);
        // The file name is passed to a hook that does nothing here; subclasses may use it to set
        // display options on the new overlay.
        applyImageOptions(FileUtilities.getName(file), overlay);

        overlay.setParametricState(isParametric);
        overlay.setNegativeState(isNegative);

        overlay.setViewerToClose(viwerToClose);

        initializeOverlay(overlay);
    }

    @Override
    public void loadROI(String openLocation) {
        loadROI(new File(openLocation).toURI(), true);
    }

    public void loadROI(final URI externalROIFile, final boolean sameThread) {
        // The third argument forces user interaction when this step is replayed from a script.
        recordAction("loadROI", new String[]{ScriptUtils.convertString(new File(externalROIFile).toString())}, true); // force a requirement for user interaction

        try {
            setViewerHideROI(false);

            String roiFilename = FileUtilities.getName(externalROIFile);

            // Files ending in .roi.gz take the older reader; every other ROI file is opened as an
            // image header so its size, type and description can be checked.
            if (roiFilename.endsWith(".roi.gz")) {
                readOldROIFormat(externalROIFile, sameThread);
            } else {
                Header roiHeader = new Header(externalROIFile);

                ImageDimensions id = roiHeader.getImageDimensions();
                new Orientation(
                        roiHeader.getOrientationString(),
                        id,
                        roiHeader.getVoxelDimensions(),
                        roiHeader.getOrigin());

                int xDim = id.getX();
                int yDim = id.getY();
                int zDim = id.getZ();

                boolean sameDims = ((xDim == getXDim()) && (yDim == getYDim()) && (zDim == getZDim()));

                ImageType it = roiHeader.getImageType();
                int datatype = it.getByteType();

                boolean isMangoROIFile = false;
                String description = roiHeader.getImageDescription().getDescription();

                if (description != null) {
                    isMangoROIFile = description.startsWith("Mango ROI");
                }

                // A file counts as a Mango ROI only when its description starts with "Mango ROI"
                // and its byte type is 3.
                isMangoROIFile &= (datatype == 3);

                boolean loadAsMangoROI = isMangoROIFile;
                // A Mango ROI is loaded directly only if its X, Y and Z sizes match this viewer's
                // volume; otherwise it goes through import, which is told whether the file was a
                // Mango ROI.
                loadAsMangoROI &= sameDims;

                if (loadAsMangoROI) {
                    loadMangoROI(externalROIFile, sameThread);
                } else {
                    importROI(externalROIFile, false, isMangoROIFile, sameThread);
                }
            }
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
        }
    }

    @Override
    public void loadROICompleted(Volume loadVolume,
            Coordinate firstCoordFound,
            String metadata,
            boolean roiManagerWasEmpty,
            boolean singleColor,
            boolean sameThread) {
        if (loadVolume != null) {
            loadVolume.clearImage();
        }

        // Emptiness is captured before the metadata is read, so the dirty flags can be cleared
        // below for managers that had nothing in them before this load.
        final boolean loiManagerAxialEmpty = !loiManagerAxial.hasShapes();
        final boolean loiManagerCoronalEmpty = !loiManagerCoronal.hasShapes();
        final boolean loiManagerSagittalEmpty = !loiManagerSagittal.hasShapes();
        final boolean poiManagerEmpty = !poiManager.hasPoints();

        if (StringUtils.isNotBlank(metadata)) {
            try {
                Metadata.readMetadata(this, singleColor, metadata);
            } catch (ParserConfigurationException e) {
                AppLogger.error(e);
            } catch (SAXException e) {
                AppLogger.error(e);
            } catch (IOException e) {
                AppLogger.error(e);
            }
        }

        if (roiManager.hasLabels()
                || loiManagerAxial.hasLabels()
                || loiManagerCoronal.hasLabels()
                || loiManagerSagittal.hasLabels()
                || poiManager.hasLabels()) {
            labelChanged();
        }

        // Loading into an empty manager is not counted as an unsaved edit; managers that already
        // held shapes or points keep their dirty state.
        if (roiManagerWasEmpty) {
            roiManager.setDirty(false);
        }

        if (loiManagerAxialEmpty) {
            loiManagerAxial.setDirty(false);
        }

        if (loiManagerCoronalEmpty) {
            loiManagerCoronal.setDirty(false);
        }

        if (loiManagerSagittalEmpty) {
            loiManagerSagittal.setDirty(false);
        }

        if (poiManagerEmpty) {
            poiManager.setDirty(false);
        }

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // An all-zero coordinate is treated the same as no coordinate found, so the view
                // does not jump to the corner.
                if ((firstCoordFound != null) && !firstCoordFound.isAllZeros()) {
                    setCurrentCoordinate(firstCoordFound, true, 0);

                    if (firstCoordFound instanceof Coordinate4D) {
                        int timepoint = ((Coordinate4D) firstCoordFound).seriesPoint;
                        setCurrentTimepoint(timepoint);
                    }
                }

                updateWindowTitle();
                updateFrameMenu();
            }

        };

        // Moving the position and refreshing the title and menu are queued on the Swing event
        // thread instead of running on the calling thread.
        SwingWidgetUtilities.invokeLaterSafely(runnable);
    }

    public void loadROIURL(String url, boolean forceImport, boolean forceWorld) {
        try {
            // The string is parsed as a URL first and then turned into a URI. If either step
            // fails, the error is logged and nothing is loaded.
            URI uri = new URL(url).toURI();

            if (forceImport) {
                // A forced import goes through the import path and passes forceWorld on. Otherwise
                // the normal loader runs on a separate thread.
                importROI(uri, forceWorld);
            } else {
                loadROI(uri, false);
            }
        } catch (URISyntaxException ex) {
            AppLogger.error(ex);
        } catch (MalformedURLException ex) {
            AppLogger.error(ex);
        }
    }

    @Override
    public SurfaceManager loadSurface(String openLocation) {
        SurfaceReader sr = new SurfaceReader();

        SurfaceIOListener listener = new SurfaceIOListener() {
            @Override
            public void surfaceFileRead(boolean success, Surface[] surfaces, Vector<Shape> shapes, String message) {
                buildSurface(surfaces, shapes);
            }

            @Override
            public void surfaceFileWritten(boolean success, File file, String message) {
                //do nothing
            }
        };

        // The returned renderer is whatever the field holds once this call returns; the listener
        // builds the surface from what was read.
        sr.doReadFile(new File(openLocation), this, listener, true, null);

        return surfaceRender;
    }

    //<editor-fold defaultstate="collapsed" desc="logicalCalculationFinished()">
    @Override
    public void logicalCalculationFinished(AnalysisImpl stat) {
        mango.getResultsManager().addStatistic(this, getVolume(), stat);
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="logToConsole()">
    public void logToConsole(String message) {
        AppLogger.info(message);
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="lookupDefaultBlue()">
    public int lookupDefaultBlue(int index) {
        // The index goes to the default lookup table without any range check here.
        return LookupTableManager.DEFAULT_LUT.lookupBlue(index);
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="lookupDefaultGreen()">
    public int lookupDefaultGreen(int index) {
        return LookupTableManager.DEFAULT_LUT.lookupGreen(index);
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="lookupDefaultRed()">
    public int lookupDefaultRed(int index) {
        return LookupTableManager.DEFAULT_LUT.lookupRed(index);
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="makeFilename()">
    @Override
    public String makeFilename(String ext) {
        URI uri = getLoadedURI();
        File outputFile = null;
        int index = 1;

        // The first try has no suffix; later tries append the counter. For "scan.nii" with ext
        // ".png" the tries are "scan.png", then "scan2.png", "scan3.png" and so on, until no file
        // or directory has that name. The ext is appended as given, so it must include its dot.
        do {
            String suffix = "";

            if (index > 1) {
                suffix = String.valueOf(index);
            }

            if (FileUtilities.uriIsFile(uri)) {
                File file = new File(uri);

                // With a blank ext the result is the image's own directory.
                if (StringUtils.isBlank(ext)) {
                    outputFile = file.getParentFile();
                } else {
                    File dir = file.getParentFile();
                    String filename = FileUtilities.removeExtension(file.getName());
                    filename += suffix;
                    filename += ext;

                    outputFile = new File(dir, filename);
                }
            } else {
                // Images not loaded from a local file are named in the desktop directory instead.
                File dir = Platform.getDesktopDir();
                String filename = FileUtilities.removeExtension(FileUtilities.getName(uri));
                filename += suffix;
                filename += ext;

                outputFile = new File(dir, filename);
            }

            index++;
        } while (outputFile.exists() || outputFile.isDirectory());

        return outputFile.toString();
    }

    //</editor-fold>

    public ImageVolume makeNewVolume() {
        return new Volume();
    }

    public BufferedImage makePluginOverlay(int sliceDirection) {
        BufferedImage bi = null;

        // 0, 1 and 2 select the axial, coronal and sagittal slices. Any other value returns null.
        if (sliceDirection == 0) {
            bi = axialImage.addPluginOverlay();
        } else if (sliceDirection == 1) {
            bi = coronalImage.addPluginOverlay();
        } else if (sliceDirection == 2) {
            bi = sagittalImage.addPluginOverlay();
        }

        return bi;
    }

    //<editor-fold defaultstate="collapsed" desc="makeProgressMeter()">
    @Override
    public ProgressMeter makeProgressMeter() {
        return new ProgressBar(toolBox, "");
    }

    @Deprecated
    public ProgressMeter makeProgressMeter(String text) {
        return new edu.garsalio.ric.utilities.ProgressBar(toolBox, text);
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="makeSeriesStatImage()">
    public void makeSeriesStatImage() {
        TimeseriesStatsDialog dialog = new TimeseriesStatsDialog(volume);

        MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Make Statistical Image from Series", JOptionPane.DEFAULT_OPTION);
        int selection = jopf.show();

        if (selection == JOptionPane.OK_OPTION) {
            int start = 0;
            int end = 0;
            int group = 0;

            try {
                // Any field that does not parse as an integer ends the whole operation; the error
                // is only logged.
                start = Integer.parseInt(dialog.getStart());
            } catch (NumberFormatException ex) {
                AppLogger.info(ex);
                return;
            }

            try {
                end = Integer.parseInt(dialog.getEnd());
            } catch (NumberFormatException ex) {
                AppLogger.info(ex);
                return;
            }

            try {
                group = Integer.parseInt(dialog.getGroup());
            } catch (NumberFormatException ex) {
                AppLogger.info(ex);
                return;
            }
            if (group <= 0) {
                return;
            }

            // Start is clamped to at least 1 and end to at most the number of timepoints, both
            // still 1-based. Start is not capped above, and end is not raised from below.
            if (start <= 0) {
                start = 1;
            }

            if (end > volume.getNumTimepoints()) {
                end = volume.getNumTimepoints();
            }

            //convert to 0-index
            start--;
            end--;

            // series statistic: 0 = sum, 1 = mean, 2 = max, 3 = min, 4 = stdev
            int seriesType = -1;
            boolean isSum = dialog.isSum();
            boolean isMean = dialog.isMean();
            boolean isMax = dialog.isMax();
            boolean isMin = dialog.isMin();
            boolean isStdev = dialog.isStdev();

            // Options are checked in this order, so the first selected one wins. If none is
            // selected, seriesType stays -1.
            if (isSum) {
                seriesType = 0;
            } else if (isMean) {
                seriesType = 1;
            } else if (isMax) {
                seriesType = 2;
            } else if (isMin) {
                seriesType = 3;
            } else if (isStdev) {
                seriesType = 4;
            }

            recordAction("runOperationSeriesStatistic",
                    new String[]{String.valueOf(start), String.valueOf(end), String.valueOf(group), String.valueOf(seriesType)},
                    true);

            mango.addViewer(new ImageCalcExpressionImpl(this, start, end, group, seriesType), true);
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="moveToCenter()">
    public void moveToCenter() {
        // The script records a reference to the volume's center, not fixed numbers, so replaying
        // it on another volume finds that volume's own center.
        recordAction("setCurrentPosition", new String[]{getScriptObjectName() + ".baseVolume.center"});

        // The center is half of each dimension, rounded down: a 256-voxel axis gives 128, a
        // 255-voxel axis gives 127.
        setCurrentCoordinate(new Coordinate((int) Math.floor(volume.getXDim() / 2.0), (int) Math.floor(volume.getYDim() / 2.0), (int) Math.floor(volume.getZDim() / 2.0)), true, -1);

        updateSync();
        updateWindowTitle();
        toolBox.updateMouseLabelOutOfBounds();
        updateSurface();
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="moveToOrigin()">
    public void moveToOrigin() {
        recordAction("setCurrentPosition", new String[]{getScriptObjectName() + ".baseVolume.origin"});

        setCurrentCoordinate(baseScreenVolume.getOrigin(), true, -1);

        updateSync();
        updateWindowTitle();
        toolBox.updateMouseLabelOutOfBounds();
        updateSurface();
    }

    //</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="notifyOverlayListenersOfChange()">
    /*
     * This triggers updates for overlay planes.
     */
    public void notifyOverlayListenersOfChange() {
        ScreenVolume[] overlays = overlayManager.getAllOverlays();

        for (ScreenVolume overlay : overlays) {
            if (overlay != null) {
                overlay.notifyListenersOfChange(false);
            }
        }
    }

    //</editor-fold>

    @Override
    public void operationFinished(final Object result, final ImageVolume volume) {
        // A null result means the volume was changed in place and the view must be refreshed. Any
        // other result is treated as statistics for the results manager.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                if (result == null) {
                    volumeChanged();
                    volumeOperationCompleted(true, getBaseVolume());
                    updateViewer();
                } else if (result instanceof Analysis) {
                    mango.getResultsManager().addStatistic(SliceViewer.this, (Volume) volume, (AnalysisImpl) result);
                } else if (result instanceof List) {
                    List<?> list = (List<?>) result;

                    // A list is taken as statistics only if its first element is an AnalysisImpl;
                    // an empty list adds nothing.
                    if (!list.isEmpty() && list.get(0) instanceof AnalysisImpl) {
                        mango.getResultsManager().addStatistic(SliceViewer.this, (Volume) volume, (List<AnalysisImpl>) result);
                    }
                } else if (result instanceof Map) {
                    // Only the map's values are kept; its keys are dropped.
                    List<AnalysisImpl> list = new ArrayList<>(((Map) result).values());
                    mango.getResultsManager().addStatistic(SliceViewer.this, (Volume) volume, list);
                }
            }

        };

        // The calling thread waits until the event thread has applied the result.
        SwingWidgetUtilities.invokeAndWaitSafely(r);
    }

    public boolean overlayCanBeSaved() {
        ScreenVolume[] screenVolumes = overlayManager.getAllOverlays();

        // True if any file-backed overlay has unsaved changes and can be written back to its own
        // file. Overlays whose URI is not a local file are skipped.
        for (ScreenVolume screenVolume : screenVolumes) {
            if (screenVolume != null) {
                Volume volume = screenVolume.getVolume();

                if (FileUtilities.uriIsFile(screenVolume.getURI())) {
                    File volumeFile = new File(screenVolume.getURI());

                    if (volume.isDirty()
                            && !volume.cannotBeOverwritten()
                            && volume.isWritable(volumeFile)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    //<editor-fold defaultstate="collapsed" desc="paintComponent()">
    @Override
    public void paintComponent(Graphics g) {
        // While stopPainting is set, nothing is painted, not even the panel background.
        if (stopPainting) {
            return;
        }

        super.paintComponent(g);
    }
    //</editor-fold>

    public boolean passesClusterRejection(int overlayIndex, int xLoc, int yLoc, int slice, int sliceDirection) {
        if (clusterAnalysis != null) {
            // Maps screen x/y plus slice into volume order by slice direction: 0 gives (x, y,
            // slice), 1 gives (x, slice, y), and any other value is treated as 2, giving (slice,
            // x, y).
            if (sliceDirection == 0)
                return clusterAnalysis.isVoxelValid(xLoc, yLoc, slice, overlayIndex);
            else if (sliceDirection == 1)
                return clusterAnalysis.isVoxelValid(xLoc, slice, yLoc, overlayIndex);
            else
                return clusterAnalysis.isVoxelValid(slice, xLoc, yLoc, overlayIndex);
        }
        
        // With no cluster analysis every voxel passes.
        return true;
    }

    @Override
    public void pasteCompleted(boolean success, String message) {
        if (!toolBox.isVOIMode()) {
            // Outside VOI mode, the pasted result is tied to the main image's current slice and
            // direction.
            roiManager.setSelectedSlice(getMainSliceNumber(), getMainSliceDirection());
        }
        roiManager.setDirty(true);
        updateROISlices();
        repaint();
        if (!success)
            showErrorDialog(message, "ROI Clipboard Error");
    }

    //--PAUSE/RESUME METHODS ----------------------------------------------------
    public synchronized void pauseScriptForUserInput() {
        if (mango.isPlayingScript()) {
            scriptWaiting = true;
            mango.getToolBox().pauseScriptThread();
            
            // The flag is rechecked after every wake-up, so a wake-up that happens while
            // scriptWaiting is still true keeps the script paused. Only clearing scriptWaiting and
            // notifying on this viewer ends the wait.
            while (scriptWaiting) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    AppLogger.error(ex);
                }
            }
        }
    }

    /**
     * Calls updateViewer() on the event thread unless the viewer has been cleared.
     */
    public void pluginOperationCompleted() {
        // The cleared check runs on the event thread when the task executes, because the viewer
        // may be cleared after this call but before the task runs.
        SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
            @Override
            public void run() {
                if (!isCleared()) {
                    updateViewer();
                }
            }
        });
    }

    @Override
    public void pointAdded(POI point) {
        // The listener path passes true, while removals started from the surface pass false.
        pointAdded(point, true);
    }

    @Override
    public void pointChanged(POI point) {
    }

    @Override
    public void pointChangingStopped(POI point) {
        // When a parent frame is set, it is cast to TimeseriesTool.
        if (timeseries.getParentFrame() != null)
            ((TimeseriesTool)timeseries.getParentFrame()).roiChanged(point);
        //Update the surface renderer
        if (surfaceRender != null && surfaceRender.isSyncingShapes())
            surfaceRender.updateROIPoint(point);
    }

    @Override
    public void pointDeleted(POI point) {
        pointDeleted(point, true);
    }

    @Override
    public void pointLabelChanged(POI point) {
        if (roiInspector != null && roiInspector.isVisible())
            roiInspector.updateLabels();
    }

    @Override
    public void pointSelectionChanged() {
        if (timeseries.getParentFrame() != null)
            ((TimeseriesTool)timeseries.getParentFrame()).selectionChanged();
    }

    /**
     * Selects the next used ROI color. Does nothing while the mouse is down.
     */
    public void quickROIColorKeyPressed() {
        // Ignored while the mouse is pressed or dragging, so the color cannot change in the middle
        // of a stroke.
        if (!mainImage.isDragging() && !mainImage.isPressed()) {
            roiManager.selectNextUsedROIColor();
            toolBox.updateCurrentState();
            updateViewer();
        }
    }

    /**
     * Changes the selected tool: with shift down to the next recent tool,
     * otherwise between the two quick key tools.<br/>
     * This does nothing if the mouse is down.
     * @param shiftDown
     */
    public void quickROIToolKeyPressed(boolean shiftDown) {
        if (!mainImage.isDragging() && !mainImage.isPressed()) {
            if (shiftDown)
                toolBox.setROIEditMode(mango.getNextRecentTool());
            else {
                // Toggles between the two quick-key tools. Any current mode other than the first,
                // including an unrelated tool, switches to the first.
                if (toolBox.getROIEditMode() == mango.getQuickKeyFirst()) {
                    toolBox.setROIEditMode(mango.getQuickKeySecond());
                    mango.setRecentTool(mango.getQuickKeySecond());
                }
                else {
                    toolBox.setROIEditMode(mango.getQuickKeyFirst());
                    mango.setRecentTool(mango.getQuickKeyFirst());
                }
            }
           
            // Active polylines are cleared and the structure element and cursor are rebuilt for
            // the newly selected tool.
            mango.clearActivePolylines();
            mainImage.updateStructureElement();
            mainImage.updateCursor();
            
            repaint();
        }
    }

    /**
     * Toggles the visibility of ROIs.
     */
    public void quickROIVisibleKeyPressed() {
        // Each press flips the current visibility, and both the viewer and the surface are
        // refreshed.
        setViewerHideROI(!isViewerHideROI());
        updateViewer();
        updateSurface();
    }

    public void quickThresholdKeyPressed(boolean shiftDown) {
        // Shift fills inside the selection and no shift fills outside. In multi-slice mode any
        // selected ROI is enough. Otherwise a selected ROI must lie in the current slice, or
        // nothing happens.
        if (shiftDown) {
            if (isMultiSliceMode()) {
                if (hasSelectedROIs())
                    doFillInsideROI();
            }
            else {
                if (hasSelectedROIInCurrentSlice())
                    doFillInsideROI();
            }
        }
        else {
            if (isMultiSliceMode()) {
                if (hasSelectedROIs())
                    doFillOutsideROI();
            }
            else {
                if (hasSelectedROIInCurrentSlice())
                    doFillOutsideROI();
            }
        }
    }

    public void readSurface(File file) {
        SurfaceReader sr = new SurfaceReader();
        sr.readFile(file, this, this, true);
    }

    @Override
    public void recordAction(String name) {
        recordAction(name, null);
    }

    @Override
    public void recordAction(String name, String[] argValues) {
        recordAction(name, argValues, false, this);
    }

    @Override
    public void recordAction(String name, String[] argValues, boolean forceNeedsUserInput) {
        recordAction(name, argValues, forceNeedsUserInput, this);
    }

    /**
     * Records the action only once the viewer has been initialized.
     */ 
    @Override
    public void recordAction(String name, String[] argValues, boolean forceNeedsUserInput, Recordable recordable) {
        // Actions made before the viewer is initialized are never recorded, so setup calls do not
        // end up in a script.
        if (viewerInitialized)
            mango.recordAction(name, argValues, forceNeedsUserInput, recordable);
    }

    /**
     * Records an action where a plugin was run.
     * @param pluginName
     * @param args 
     */
    public void recordPluginAction(String pluginName, String... args) {
        // The plugin name and arguments are converted to script text so the call can be replayed.
        recordAction("runPlugin", new String[]{ScriptUtils.convertString(pluginName), ScriptUtils.convertArray(args)});
    }

    /**
     * Reload the Volume after it has been manipulated, so that changes are not
     * permanent.
     */
    public void reload() {
        // Runs on the caller's thread with no script recording and no progress bar, unlike
        // reloadImage().
        reloadImage(getLoadedURI(), null);
    }

    /**
     * Reload the Volume after it has been manipulated, so that changes are not
     * permanent.
     */
    public void reloadImage() {
        // Set before the thread starts, so the flag is already true when the reload begins.
        volumeWillBeReloaded = true;
        recordAction("reload");
        
        // The reload runs on its own thread so the caller is not blocked. The progress bar
        // brackets only the reload call.
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                startIndeterminateProgressBar();
                reloadImage(getLoadedURI(), null);
                endIndeterminateProgressBar();
            }
        }, "BasicViewer.reloadImage() Thread");
        
        workThread.start();
    }

    public void removeAllOverlays() {
        Runnable runnable = new Runnable() {   
            @Override
            public void run() {
                doRemoveAllOverlays();
            }            
        }; 
        
        // Blocks until every overlay is removed, so callers can rely on an empty overlay stack on
        // return.
        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }

    public void removeCurrentVolumeListener(CurrentVolumeListener listener) {
        synchronized (currentVolumeListeners) {
            currentVolumeListeners.remove(listener);
        }
    }

    public void removeLineFromSurface(LOIShape loi) {
        if (loi == null)
            return;

        // Direction 0 is axial and 1 is coronal. Any other value goes to the sagittal manager.
        if (loi.getSliceDirection() == 0)
            loiManagerAxial.removeLOI(loi, false);
        else if (loi.getSliceDirection() == 1)
            loiManagerCoronal.removeLOI(loi, false);
        else
            loiManagerSagittal.removeLOI(loi, false);

        shapeDeleted(loi, false);
    }

    /**
     * Removes a ViewerListener from this viewer.
     *
     * @param aListener - ViewerListener to be removed from viewer.
     */
    public void removeListener(ViewerListener aListener) {
        listeners.remove(aListener);
    }

    /**
     * Used to remove a MouseListener from an ScreenSlice.
     *
     * @param ml - MouseListener to be removed from an ScreenSlice.
     * @param sliceDir - Specifies which ScreenSlice to remove the
     * MouseListener.
     */
    public void removeMouseListener(MouseListener ml, int sliceDir) {
        // Slice directions outside 0 to 2 are ignored silently.
        if (sliceDir == 0)
            axialImage.removeMouseListener(ml);
        else if (sliceDir == 1)
            coronalImage.removeMouseListener(ml);
        else if (sliceDir == 2)
            sagittalImage.removeMouseListener(ml);
    }

    /**
     * Used to remove a MouseMotionListener from an ScreenSlice.
     *
     * @param ml - MouseMotionListener to be removed from an ScreenSlice.
     * @param sliceDir - Specifies which ScreenSlice to remove the
     * MouseMotionListener.
     */
    public void removeMouseMotionListener(MouseMotionListener ml, int sliceDir) {
        if (sliceDir == 0)
            axialImage.removeMouseMotionListener(ml);
        else if (sliceDir == 1)
            coronalImage.removeMouseMotionListener(ml);
        else if (sliceDir == 2)
            sagittalImage.removeMouseMotionListener(ml);
    }

    /**
     * Remove the specified overlay
     *
     * @param volume - Overlay volume to remove.
     */
    public void removeOverlay(ImageVolume volume) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A volume that is not a loaded overlay is ignored. Otherwise the toolbox, overlay
                // data, viewer and surface textures are refreshed, in that order, after the
                // removal.
                ScreenVolume screenVol = findOverlay((Volume)volume);
                
                if (screenVol != null) {
                    removeOverlay(screenVol);
                    mango.getToolBox().updateAfterRemoveVolume();
                    clearOverlayData();
                    updateViewer();
                    mango.getToolBox().updateSurfaceTextures();
                }
            }
        };
        
        // Blocks the caller until the removal and refresh are finished.
        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }

    /**
     * Removes the overlay at the specified index.
     *
     * @param overlayIndex - Index to remove the overlay.
     */
    public void removeOverlay(int overlayIndex) {
        removeOverlay(overlayManager.getOverlay(overlayIndex));
    }

    /**
     * Only logs a warning.
     */
    @Deprecated
    public void removePluginOverlays() {
        // Kept for callers of the old method and has no effect.
        AppLogger.warn("removePluginOverlay() is deprecated");
    }

    /**
     * Removes a plugin drawn image from a ScreenSlice.
     *
     * @param pluginOverlay - The plugin overlay to remove.
     * @param sliceDirection - Specifies which ScreenSlice should have plugin
     * overlay removed from.
     */
    public void removePluginOverlay(BufferedImage pluginOverlay, int sliceDirection) {
        if (sliceDirection == 0)
            axialImage.removePluginOverlay(pluginOverlay);
        else if (sliceDirection == 1)
            coronalImage.removePluginOverlay(pluginOverlay);
        else if (sliceDirection == 2)
            sagittalImage.removePluginOverlay(pluginOverlay);
    }

    public void removePointFromSurface(POI poi) {
        poiManager.removePOI(poi, true, false);
        // Passes false, unlike the listener path through pointDeleted(POI).
        pointDeleted(poi, false);
    }

    /**
     * Removes a SliceDirectionListener from this viewer.
     *
     * @param sliceDirectionListener - SliceDirectionListener to be removed from viewer.
     */
    public void removeSliceDirectionListener(SliceDirectionListener sliceDirectionListener) {
        // Listeners are matched by identity, and only the first match is removed. Passing null
        // matches the first reference whose listener has already been collected.
        WeakReference<SliceDirectionListener> found = null;
        
        // The matching weak reference is removed after the loop.
        Iterator<WeakReference<SliceDirectionListener>> it = sliceDirectionListeners.iterator();
        while (it.hasNext()) {
            WeakReference<SliceDirectionListener> wf = it.next();
            SliceDirectionListener sdl = wf.get();

            if (sdl == sliceDirectionListener) {
                found = wf;
                break;
            }
        }

        if (found != null)
            sliceDirectionListeners.remove(found);
    }

    public void removeSliceListener(SliceListener sl, int sliceDirection) {
        if (sliceDirection == 0)
            axialImage.removeSliceListener(sl);
        else if (sliceDirection == 1)
            coronalImage.removeSliceListener(sl);
        else if (sliceDirection == 2)
            sagittalImage.removeSliceListener(sl);
    }

    /**
     * Removes the top-most loaded overlay
     */
    public void removeTopOverlay() {
        // The top overlay is the last index. An empty stack gives -1, and nothing is removed.
        int index = overlayManager.getNumInStack() - 1;

        if (index >= 0)
            removeOverlay(index);
    }

    public void reorderSurfaceOverlays() {
        // Reordering happens only when the renderer exists, is initialized, and both it and its
        // frame are visible.
        if (surfaceRender != null && surfaceRender.isInitialized()
                && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
            surfaceRender.reorderSurfaceOverlays();
    }

    @Override
    public void resetAllClipboardsUndo() {
        // The clipboards of all five managers are reset together: the mask manager, the three line
        // managers and the point manager.
        roiManager.resetClipboards();
        loiManagerAxial.resetClipboards();
        loiManagerCoronal.resetClipboards();
        loiManagerSagittal.resetClipboards();
        poiManager.resetClipboards();
    }

    /**
     * Returns true if there is ROI data that can be saved.
     */
    public boolean roiCanBeSaved(boolean saveAs) {
        // A dirty manager is savable only for "save as" or when an ROI file already exists. A
        // plain save with no file returns false even when data changed. "Save as" can also succeed
        // on clean data when an ROI file can be written.
        if (roiManager != null && (saveAs || roiFileGZIP != null) &&
                (roiManager.isDirty() || hasDirtyLOIManager() || poiManager.isDirty()))
            return true;

        if (saveAs && canWriteROIFile())
            return true;

        return false;
    }

    @Override
    public void roiHasChanged(ROI roi, final String message, final long changedMask, final int changedSlice) {
        // The listener may be called off the event thread, so all view updates are posted to it.
        Runnable runner = new Runnable() {
            @Override
            public void run() {    
                updateScreenSlices();
                updateFrameMenu();
                updateROISlices();
                repaint();
                //Update the surface renderer
                if (surfaceRender != null && changedSlice != -2) {
                    // A changedSlice of -2 skips the surface update. A changedSlice of -1, or a
                    // mask with more than one bit set, redraws every slice of the surface shape.
                    // For example, mask 0b101 has two bits, so -1 is sent even if changedSlice is
                    // 12. Only a single-bit mask such as 0b100 passes slice 12 through.
                    if (changedSlice == -1 || Long.bitCount(changedMask) > 1)
                        surfaceRender.updateROIShape(changedMask, -1, getMainSliceDirection());
                    else
                        surfaceRender.updateROIShape(changedMask, changedSlice, getMainSliceDirection());
                }

                // When a parent frame is set, it is cast to TimeseriesTool.
                if (timeseries.getParentFrame() != null)
                    ((TimeseriesTool)timeseries.getParentFrame()).roiChanged(roi);

                if (imageCalc != null && imageCalc.getFrame().isVisible()) {
                    imageCalc.updateROIOptions();
                }

                if (roiInspector != null && roiInspector.isVisible())
                    roiInspector.updateCounts();

                //No ROI data left and no saved file, so nothing to save
                if (roiManager.getUsedMask() == 0L && (roiFileGZIP == null || !roiFileGZIP.exists())) {
                    roiManager.setDirty(false);
                    updateWindowTitle();
                }

                updateSelectedBoundsAndHandles();
            }
        };
        
        SwingWidgetUtilities.invokeLaterSafely(runner);
    }

    @Override
    public void roiSaved(final boolean success, final File file) {
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                //Turn off the save action
                roiManagerWillBeSaved = false;

                if (success) {
                    roiManager.setAsSaved();
                    // All three line managers are marked clean along with the mask and point
                    // managers.
                    loiManagerAxial.setDirty(false);
                    loiManagerCoronal.setDirty(false);
                    loiManagerSagittal.setDirty(false);
                    poiManager.setDirty(false);
                    updateWindowTitle();
                    updateFrameMenu();

                    // The viewer closes only after a successful save. A failed save cancels both
                    // the viewer close and the application exit below.
                    if (closeOnSave)
                        cleanUp();
                }
                else {
                    //If in the process of closing, should stop the closing process
                    setClosing(false);
                    mango.clearIsExiting();
                }

                // The image browser is refreshed on both success and failure.
                mango.updateImageBrowser(file);
            }
        };

        SwingWidgetUtilities.invokeLaterSafely(runner);
    }

    @Override
    public void roiSelectionHasChanged() {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                if (timeseries.getParentFrame() != null)
                    ((TimeseriesTool)timeseries.getParentFrame()).selectionChanged();

                if (imageCalc != null && imageCalc.getFrame().isVisible())
                    imageCalc.updateROIOptions();

                updateScreenSlices();
                updateFrameMenu();
                updateROISlices();
                repaint();
            }
        };

        SwingWidgetUtilities.invokeLaterSafely(runner);
    }

    @Override
    public void roiSeriesStatusChanged() {
        SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
            @Override
            public void run() {
                updateFrameMenu();
            }   
        });
    }

    /**
     * Adds a ROI of the specified type, size and location
     */
    public void runAddROI(Coordinate coor, double size, boolean sphere) {
        // The size is divided by each axis size and rounded to whole voxels. For example, size 10
        // with an x size of 2 gives 5, and size 3 with 2 gives round(1.5) = 2. A size under half
        // an axis size rounds to 0.
        int sizeX = (int)Math.round(size / volume.getXSize());
        int sizeY = (int)Math.round(size / volume.getYSize());
        int sizeZ = (int)Math.round(size / volume.getZSize());
        
        // A box is added when sphere is false, and a sphere when it is true.
        roiManager.runAddShape(coor, sizeX, sizeY, sizeZ, size, !sphere, sphere);
    }

    /**
     * Adds a ROI of the specified type, size and location
     */
    public void runAddROISlice(int sliceDirection, Coordinate coor, double size, boolean circle) {
        int sizeX = (int)Math.round(size / volume.getXSize());
        int sizeY = (int)Math.round(size / volume.getYSize());
        int sizeZ = (int)Math.round(size / volume.getZSize());

        // A square is added when circle is false, and a circle when it is true.
        roiManager.addShape2D(coor, sliceDirection, sizeX, sizeY, sizeZ, size, !circle, circle);
    }

    /**
     * Runs on the caller's thread and returns only when all slices are done.
     */
    public List<Analysis> runAllSliceStats(int sliceDirection) {
        // Obtain operation with currently loaded data
        SliceStatOp op = new SliceStatOp(this, getCurrentVolume());

        // Calculate all slice stats across entire series
        return op.calculateAllSliceStatsSync(sliceDirection, this);
    }

    public List<Analysis> runAllSliceStatsROI(int sliceDirection, long roiMask, boolean includePointsAndLines, boolean onlySelectedPoints, boolean onlySelectedLines) {
        List<Analysis> stats = new ArrayList<>();
        
        // Point and line stats come first in the returned list.
        if (includePointsAndLines) {
            stats.addAll(runAllSliceStatsROIPoints(sliceDirection, onlySelectedPoints));
            stats.addAll(runAllSliceStatsROILines(sliceDirection, onlySelectedLines));
        }

        // ROI stats are added only when ROIs are selected. roiMask is used only in that case, so
        // the result can hold just point and line stats or be empty.
        if (hasSelectedROIs()) {
            // Obtain operation with currently loaded data
            SliceStatROIOp op = new SliceStatROIOp(this, getCurrentVolume(),roiManager.getBuffer(), roiMask, roiManager);

            // Calculate all slice stats across entire series
            stats.addAll(op.calculateAllSliceStatsSync(sliceDirection, this));
        }
        
        return stats;
    }

    /**
     * Runs on the caller's thread and returns only after every volume is processed.
     */
    public List<Analysis> runAllVolumeStats() {
        // Obtain operation with currently loaded data
        VolumeStatOp op = new VolumeStatOp(this, getCurrentVolume());

        // Calculate volume stats (blocks until complete)
        return op.calculateAllVolumesStatsSync(this);
    }

    /**
     * Statistics for all ROI-generated regions.
     * @param roiMask the ROI mask to analyze
     * @param includePointsAndLines whether to include points and lines
     * in the calculations
     * @param onlySelectedPoints whether to include only selected
     * points
     * @param onlySelectedLines whether to include only selected lines
     * @return statistics for all ROI-generated regions
     */
    public List<Analysis> runAllVolumeStatsROI(final long roiMask, boolean includePointsAndLines, boolean onlySelectedPoints, boolean onlySelectedLines) {
        List<Analysis> stats=new ArrayList<Analysis>();

        // Point and line results come first in the list, followed by ROI results. If nothing is
        // selected and includePointsAndLines is false, the list is empty.
        if(includePointsAndLines) {
            stats.addAll(runAllVolumeStatsROIPoints(onlySelectedPoints));
            stats.addAll(runAllVolumeStatsROILines(onlySelectedLines));
        }

        // ROI statistics are added only when at least one ROI is selected, and they are computed
        // synchronously on the calling thread.
        if(hasSelectedROIs()) {
            VolumeStatROIOp op=new VolumeStatROIOp(
                    this,
                    getCurrentVolume(),
                    roiManager.getBuffer(),
                    roiMask,
                    roiManager
            );

            stats.addAll(op.calculateAllVolumesStatsSync(this));
        }

        return stats;
    }

    /**
     * Uses mathematical morphology to close a 3D ROI region.
     * @param kernel the number of adjacent voxels to each voxel included
     * in the filter
     * @param roIColor the mask of the ROI to close
     */
    public void runCloseROI(long roIColor, int kernel) {
        // This method takes the color first, but the manager takes the kernel first. Keep the
        // order when editing.
        roiManager.runClose3D(kernel, roIColor);
    }

    /**
     * Uses mathematical morphology to close a 2D slice ROI region.
     * @param sliceDirection the direction of the slice along which to
     * operate
     * @param sliceNum the slice of the specified axis to close
     * @param roIColor the mask of the ROI to close
     * @param kernel the number of adjacent voxels to each voxel included
     * in the filter
     */
    public void runCloseROISlice(int sliceDirection, int sliceNum, long roIColor, int kernel) {
        // The manager expects the slice number before the direction, the reverse of this method's
        // parameters.
        roiManager.runClose2D(sliceNum, sliceDirection, kernel, roIColor);
    }

    /**
     * Calculates cluster statistics.
     * @param vol the volume on which to calculate cluster statistics
     * @param threshold the threshold value before two voxels are
     * considered part of the same cluster; voxels below this theshold
     * are considered background and cannot be part of this cluster
     * @return cluster statistics
     */
    public List<Cluster> runClusterAnalysis(ImageVolume vol, double threshold) {
        List<Cluster> clusters=new ArrayList<Cluster>();

        // If the volume has no overlay, the method returns an empty list and shows no panel.
        ScreenVolume overlay=findOverlay((Volume)vol);
        if(overlay!=null) {
            // Clusters are found with this threshold before the overlay's cluster data is read for
            // analysis.
            ClusterOperations.findCluster(this, overlay, threshold);

            final Vector<ClusterStat> stats=ClusterOperations.analyzeClusters(this, overlay.getVolume(), overlay.getClusterData());

            for(ClusterStat stat : stats) {
                clusters.add(new ClusterImpl(stat.makeAnalysis(overlay), overlay.getVolume()));
            }

            //show the cluster panel
            ClusterAnalysisPanel.printClusters(this, overlay, stats.size(), stats);
        }

        return clusters;
    }

    /**
     * Detects cluster (connected components) components within an ROI mask.
     * @param mask the ROI color
     * @return ROI components
     */
    public List<Cluster> runComponentAnalysisROI(int mask) {
        List<Cluster> clusters=new ArrayList<Cluster>();

        final ScreenVolume overlay=getCurrentScreenVolume();
        // Components are found for the mask before the ROI manager's cluster data for that mask is
        // read. Unlike runClusterAnalysis, the current screen volume is used without a null check.
        ClusterOperations.findClusterROI(this, mask);

        final Vector<ClusterStat> stats=ClusterOperations.analyzeClusters(this, overlay.getVolume(), roiManager.getClusterData(mask));

        for(ClusterStat stat : stats) {
            clusters.add(new ClusterImpl(stat.makeAnalysis(overlay), overlay.getVolume()));
        }

        //show the cluster panel
        ClusterROIAnalysisPanel.printClusters(this, overlay, stats.size(), mask, stats);

        return clusters;
    }

    /**
     * Splits clustered ROIs.
     * @param roIColor the color index of the ROI to split
     * @param minClusterSize the minimum number of voxels required to form a cluster
     */
    public void runComponentSplitROI(int roIColor, int minClusterSize) {
        // A missing label defaults to "", and trim removes the leading space. So an unlabelled ROI
        // gives "Cluster", and one labelled "Left" gives "Left Cluster".
        final String label=(roiManager.getLabel(roIColor, "")+" "+"Cluster").trim();

        ClusterOperations.makeROIOfCluster(
                roiManager,
                roiManager.getClusterData(roIColor),
                minClusterSize,
                AbstractROIBuffer.getMasks()[roIColor],
                label
        );
    }

    /**
     * Creates a convex hull for the specified ROI.
     * @param roi the ROI for which to create a convex hull
     */
    public void runConvexHull(ROI roi) {
        doConvexHull(roi, true);
    }

    /**
     * Runs a convex hull on an ROI in all volumes.
     * @param roIColor the ROI mask for which to create a convex hull
     * @param outputColor the color of the output ROI mask
     */
    public void runConvexHullROI(long roIColor, int outputColor) {
        // Both doubles are passed as Double.MAX_VALUE. Whether 4D ROI is used follows the
        // manager's current setting rather than a parameter.
        roiManager.runConvexHull(
                Double.MAX_VALUE, 
                Double.MAX_VALUE, 
                false, 
                true, 
                roIColor, 
                outputColor, 
                false,
                roiManager.isUsing4dROI(),
                false
        );
    }

    /**
     * Runs a convex hull on a slice.
     * @param sliceDirection the direction of the slice along which to
     * operate
     * @param sliceNumber the index of the slice in the specified
     * direction
     * @param roIColor the ROI mask to use when calculating the
     * convex hull
     * @param outputColor the color of the output ROI mask
     */
    public void runConvexHullROISlice(int sliceDirection, int sliceNumber, long roIColor, int outputColor) {
        // This is the slice form of runConvexHullROI, with the slice number placed before the
        // direction and the same fixed arguments.
        roiManager.runConvexHullROI(
                sliceNumber,
                sliceDirection, 
                Double.MAX_VALUE, 
                Double.MAX_VALUE, 
                false, 
                true, 
                roIColor, 
                outputColor, 
                false,
                roiManager.isUsing4dROI(),
                false
        );
    }

    /**
     * Gets crosssection values for the specified line in millimeters.
     * @param line the line from which to get crosssection values
     * @param step the distance in millimeters between points of the
     * crosssection
     * @return the crosssection values for the specified line
     */
    public double[] runCrosssectionMM(Line line, final double step) {
        // The cross-section tool is shown before the null check, so it opens even when no line is
        // given.
        showCrosssectionTool();

        if(line!=null) {
            //set state, use spacing distance
            Runnable runnable=new Runnable() {

                @Override
                public void run() {
                    CrosssectionTool frame=(CrosssectionTool)crosssection.getParentFrame();
                    if(frame!=null) {
                        frame.setCurrentState(true, step);
                    }
                }
            };
            // This blocks until the tool's state is set on the Swing event thread, so spacing mode
            // and step are in place before the line is set and sampled below. If the tool has no
            // parent frame, the state is left unchanged, but values are still returned.
            SwingWidgetUtilities.invokeAndWaitSafely(runnable);

            crosssection.setCurrentLine(line);
            LineOps op=new LineOps(this);
            return op.getValues(line, true, step);
        }
        else {
            // A null line returns the shared empty array rather than null, so callers can always
            // read the length.
            return CollectionUtilities.EMPTY_DOUBLE_ARRAY;
        }
    }

    /**
     * Gets crosssection values for the specified line in voxels.
     * @param line the line from which to get values
     * @return values for the specified line
     */
    public double[] runCrosssectionVoxels(Line line) {
        if(line!=null) {
            //set state, turn spacing off
            Runnable runnable=new Runnable() {
                @Override
                public void run() {
                    CrosssectionTool frame=(CrosssectionTool)crosssection.getParentFrame();
                    if(frame!=null) {
                        frame.setCurrentState(false);
                    }
                }
            };
            // This waits on the event thread so spacing is off before the line is sampled. Unlike
            // runCrosssectionMM, this method does not show the tool first.
            SwingWidgetUtilities.invokeAndWaitSafely(runnable);

            crosssection.setCurrentLine(line);

            LineOps op=new LineOps(this);

            return op.getValues(line, false, -1);
        }
        else {
            return CollectionUtilities.EMPTY_DOUBLE_ARRAY;
        }
    }

    /**
     * Uses mathematical morphology to dilate a 3D ROI region.
     * @param kernel the number of adjacent voxels to each voxel included
     * in the filter
     * @param roIColor the ROI mask
     */
    public void runDilateROI(long roIColor, int kernel) {
        // The kernel comes before the color in the manager call, the reverse of this method's
        // order.
        roiManager.runDilate3D(kernel, roIColor);
    }

    /**
     * Uses mathematical morphology to dilate a 2D slice ROI region.
     * @param sliceDirection the direction of the slice
     * @param sliceNum the slice of the specified axis to dilate
     * @param roIColor the mask of the ROI to dilate
     * @param kernel the number of adjacent voxels to each voxel included
     * in the filter
     */
    public void runDilateROISlice(int sliceDirection, int sliceNum, long roIColor, int kernel) {
        // The slice number and direction are swapped relative to this method's parameters.
        roiManager.runDilate2D(sliceNum, sliceDirection, kernel, roIColor);
    }

    /**
     * Uses mathematical morphology to erode a 3D ROI region.
     * @param kernel the number of adjacent voxels to each voxel included
     * in the filter
     * @param roIColor the mask of the ROI to erode
     */
    public void runErodeROI(long roIColor, int kernel) {
        // The kernel comes before the color in the manager call, the reverse of this method's
        // order.
        roiManager.runErode3D(kernel, roIColor);
    }

    /**
     * Uses mathematical morphology to erode a 2D slice ROI region.
     * @param sliceDirection the direction of the slice along which to
     * operate
     * @param sliceNum the slice of the specified axis to erode
     * @param roiColor the mask of the ROI to erode
     * @param kernel the number of adjacent voxels to each voxel included
     * in the filter
     */
    public void runErodeROISlice(int sliceDirection, int sliceNum, long roiColor, int kernel) {
        // The slice number and direction are swapped relative to this method's parameters.
        roiManager.runErode2D(sliceNum, sliceDirection, kernel, roiColor);
    }

    /**
     * Runs a filter on all slices of all volumes.
     * @param filteroption the name of the filter to use on the data
     */
    public void runFilter(String filteroption) {
        //set volume state for filters
        prepareFilter();

        // prepareFilter above must run before the FilterOp is built, because it sets the volume
        // state the filter reads. If FilterManager knows no filter by that name, nothing runs and
        // nothing is reported.
        FilterOp filterop=new FilterOp(this, this);
        AbstractFilter filter=FilterManager.getFilter(filteroption);
        if(filter!=null) {
            filterop.runFilter(filter, null, filterBuffer, true, false);
        }
    }

    /**
     * Creates ROIs for each clustered region.
     * @param vol the volume on which to calculate cluster statistics
     * @param minSize the minimum number of voxels required to form a cluster
     */
    public void runGenerateClusterROI(ImageVolume vol, int minSize) {
        ScreenVolume overlay=findOverlay((Volume)vol);
        if(overlay!=null) {
            // Unlike runComponentSplitROI, this passes 0L as the mask and no label.
            ClusterOperations.makeROIOfCluster(
                    roiManager,
                    overlay.getClusterData(),
                    minSize,
                    0L,
                    null
            );
        }
    }

    /**
     * Generates ROIs for the range chosen in the histogram.
     * @param hist the histogram for which to generate ROIs
     */
    public void runGenerateHistogramROI(Histogram hist) {
        List<Integer> selectedColors=hist.getSelectedColors();

        //draw each selected color to an ROI
        for(Integer selectedHistogramColor : selectedColors) {
            double[] mins=hist.getBinRangeMinimums();
            double[] maxs=hist.getBinRangeMaximums();

            //the index of the histogram bin
            int minIndex=hist.getSelectedBinStartIndex(selectedHistogramColor);
            int maxIndex=hist.getSelectedBinEndIndex(selectedHistogramColor);

            // A bin index of -1 means this color has no selected range, so that color is skipped.
            // The range spans from the start bin's minimum to the end bin's maximum. For example,
            // with minimums {0,10,20} and maximums {10,20,30}, start 1 and end 2 give 10 to 30.
            // Each selected color becomes the output color of its own ROI.
            if(minIndex!=-1 && maxIndex!=-1) {
                double threshMin=mins[minIndex];
                double threshMax=maxs[maxIndex];

                roiManager.doMakeBoundRangeROI(
                        roiManager.getImageBounds(),
                        threshMin,
                        threshMax,
                        false,
                        0L,
                        selectedHistogramColor
                );
             }
        }
    }

    /**
     * Generates ROIs for the range chosen in the histogram for a
     * slice.
     * @param sliceDirection the direction of the slice along which to
     * operate
     * @param sliceNumber the index of the slice in the specified
     * direction
     * @param hist the histogram for which to generate ROIs
     */
    public void runGenerateHistogramROISlice(int sliceDirection, int sliceNumber, Histogram hist) {
        List<Integer> selectedColors=hist.getSelectedColors();

        //draw each selected color to an ROI
        for(Integer selectedHistogramColor : selectedColors) {
            double[] mins=hist.getBinRangeMinimums();
            double[] maxs=hist.getBinRangeMaximums();

            //the index of the histogram bin
            int minIndex=hist.getSelectedBinStartIndex(selectedHistogramColor);
            int maxIndex=hist.getSelectedBinEndIndex(selectedHistogramColor);

            // A bin index of -1 means there is no selection for this color, so it is skipped.
            // Otherwise the range runs from the start bin's minimum to the end bin's maximum,
            // limited to the given slice. The Integer color is unboxed for the int parameter.
            if(minIndex!=-1 && maxIndex!=-1) {
                double threshMin=mins[minIndex];
                double threshMax=maxs[maxIndex];

                roiManager.makeBoundRangeROI(
                        sliceNumber,
                        sliceDirection,
                        threshMin,
                        threshMax,
                        false,
                        0L,
                        selectedHistogramColor.intValue()
                );
            }
        }
    }

    /**
     * Generates ROIs for the range chosen in the histogram in the
     * specified ROI.
     * @param hist the histogram for which to generate ROIs
     * @param roIColor the ROI mask
     */
    public void runGenerateHistogramWithinROI(Histogram hist, final long roIColor) {
        List<Integer> selectedColors=hist.getSelectedColors();

        //draw each selected color to an ROI
        for(Integer selectedHistogramColor : selectedColors) {
            double[] mins=hist.getBinRangeMinimums();
            double[] maxs=hist.getBinRangeMaximums();

            //the index of the histogram bin
            int minIndex=hist.getSelectedBinStartIndex(selectedHistogramColor);
            int maxIndex=hist.getSelectedBinEndIndex(selectedHistogramColor);

            // Same bin-range rule as runGenerateHistogramROI, but true and roIColor restrict the
            // new ROI to voxels inside that mask.
            if(minIndex!=-1 && maxIndex!=-1) {
                double threshMin=mins[minIndex];
                double threshMax=maxs[maxIndex];

                roiManager.doMakeBoundRangeROI(
                        roiManager.getImageBounds(),
                        threshMin,
                        threshMax,
                        true,
                        roIColor,
                        selectedHistogramColor
                );
             }
        }
    }

    /**
     * Generates ROIs for the range chosen in the histogram in the
     * specified ROI for a slice.
     * @param sliceDirection the direction of the slice along which to
     * operate
     * @param sliceNumber the index of the slice in the specified
     * direction
     * @param hist the histogram from which to generate ROIs
     * @param roIColor the ROI mask
     */
    public void runGenerateHistogramWithinROISlice(
            int sliceDirection, 
            int sliceNumber, 
            Histogram hist, 
            final long roIColor
    ) {
        List<Integer> selectedColors=hist.getSelectedColors();

        //draw each selected color to an ROI
        for(Integer selectedHistogramColor : selectedColors) {
            double[] mins=hist.getBinRangeMinimums();
            double[] maxs=hist.getBinRangeMaximums();

            //the index of the histogram bin
            int minIndex=hist.getSelectedBinStartIndex(selectedHistogramColor);
            int maxIndex=hist.getSelectedBinEndIndex(selectedHistogramColor);

            // Same bin-range rule as the slice variant, restricted to the given ROI mask by the
            // true flag.
            if(minIndex!=-1 && maxIndex!=-1) {
                double threshMin=mins[minIndex];
                double threshMax=maxs[maxIndex];

                roiManager.makeBoundRangeROI(
                        sliceNumber,
                        sliceDirection,
                        threshMin,
                        threshMax,
                        true,
                        roIColor,
                        selectedHistogramColor.intValue()
                );
            }
        }
    }

    /**
     * Generates an ROI from the logical combination of overlays.
     * @param vols overlays
     */
    public void runGenerateLogicalROI(List<ImageVolume> vols) {
        Logical logical=new Logical(null);
        for(ImageVolume vol : vols) {
            logical.addOverlay((Volume)vol);
        }

        // The bounds cover the whole of the viewer's volume field. For example, 256×256×128 gives
        // 0–255, 0–255 and 0–127.
        roiManager.doMakeLogicalROI(
                logical,
                new ImageBounds(
                        0, volume.getXDim()-1, 
                        0, volume.getYDim()-1, 
                        0, volume.getZDim()-1
                )
        );
    }

    /**
     * Creates a histogram.
     * @param numBins the number of histogram buckets into which to place values
     * @param threshMin the filter minimum -- values below this minimum
     * will be filtered out
     * @param threshMax the filter maximum -- values above this maximum
     * will be filtered out
     * @param excludeZero whether to exclude zero values
     * @param integerMode whether to use only integer values in creating the
     * buckets
     * @return histogram for the specified settings
     */
    public Histogram runHistogram(final int numBins, final double threshMin, final double threshMax, boolean excludeZero, boolean integerMode) {
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                HistogramTool frame=histogram.getHistogramDialog();
                if(frame!=null) {
                    frame.setCurrentState(numBins, threshMin, threshMax, excludeZero, integerMode, false);
                }
            }
        };
        // The dialog is updated and waited for on the event thread before the synchronous
        // calculation, so the dialog and the returned histogram reflect the same settings. This
        // variant passes false for the ROI flag and -1L as the mask.
        SwingWidgetUtilities.invokeAndWaitSafely(runnable);

        return histogram.updateStatsSync(numBins, threshMin, threshMax, false, true, excludeZero, integerMode, -1L);
    }

    /**
     * Creates a histogram.
     * @param numBins the number of histogram buckets into which to place values
     * @param threshMin the filter minimum -- values below this minimum
     * will be filtered out
     * @param threshMax the filter maximum -- values above this maximum
     * will be filtered out
     * @param roIColor the ROI mask in which to filter the data
     * @param excludeZero whether to exclude zero values
     * @param integerMode whether to use only integer values in creating the
     * buckets
     * @return histogram for the specified settings
     */
    public Histogram runHistogramROI(final int numBins, final double threshMin, final double threshMax, long roIColor, boolean excludeZero, boolean integerMode) {
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                HistogramTool frame=histogram.getHistogramDialog();
                if(frame!=null) {
                    frame.setCurrentState(numBins, threshMin, threshMax, excludeZero, integerMode, true);
                }
            }
        };
        // This waits for the dialog to take the ROI-mode state before the histogram is calculated
        // synchronously.
        SwingWidgetUtilities.invokeAndWaitSafely(runnable);

        //make sure we have a filter only in the mask
        return histogram.updateStatsSync(numBins, threshMin, threshMax, true, true, excludeZero, integerMode, roIColor);
    }

    /**
     * Creates histogram statistics for an overlay.
     * @param vols overlays
     * @return overlay analysis
     */
    public Analysis runLogicalAnalysis(List<ImageVolume> vols) {
        Logical logical=new Logical(null);
        for(ImageVolume vol : vols) {
            logical.addOverlay((Volume)vol);
        }

        //make the stat
        LogicalOperations op=new LogicalOperations(this, this);
        // The analysis spans the full extent of the viewer's volume, from 0 to each dimension
        // minus one.
        AnalysisImpl stat=op.doAnalyze(
                logical,
                0, volume.getXDim()-1, 
                0, volume.getYDim()-1, 
                0, volume.getZDim()-1
        );

        //show the panel
        logicalCalculationFinished(stat);

        return stat;
    }

    /**
     * Uses mathematical morphology to erode follow by dilation a 3D
     * ROI region.
     * @param kernel the number of adjacent voxels to each voxel included
     * in the filter
     * @param roIColor the mask of the ROI to open
     */
    public void runOpenROI(long roIColor, int kernel) {
        // The kernel comes before the color in the manager call, the reverse of this method's
        // order.
        roiManager.runOpen3D(kernel, roIColor);
    }

    /**
     * Uses mathematical morphology to erode follow by dilation a 2D
     * slice ROI region.
     * @param direction the direction of the slice along which to
     * operate
     * @param sliceNum the slice of the specified axis to open
     * @param roIColor the mask of the ROI to open
     * @param kernel the number of adjacent voxels to each voxel included
     * in the filter
     */
    public void runOpenROISlice(int direction, int sliceNum, long roIColor, int kernel) {
        // The slice number and direction are swapped relative to this method's parameters.
        roiManager.runOpen2D(sliceNum, direction, kernel, roIColor);
    }

    /**
     * Runs a mathematical expression on the current volume.
     * @param expression the mathematical expression to run
     * @param selectionArea the selection mode
     * @param createNewViewer whether to create a new viewer with the calculated value
     * @param allSeriesPoints whether to operate on all series points
     * @param roiSlicesOnly whether to operate only on slices containing ROIs
     * @return new viewer if requested, {@code this} otherwise
     */
    public VolumeManager runOperation(String expression, int selectionArea, boolean createNewViewer, boolean allSeriesPoints, boolean roiSlicesOnly) {
        ImageCalcExpression op=new ImageCalcExpressionImpl(expression, this, selectionArea, allSeriesPoints, roiSlicesOnly);

        // With a new viewer requested, the result comes from Mango's new viewer and this volume is
        // left unchanged. Otherwise the expression is applied in place and this viewer is
        // returned.
        if(createNewViewer) {
            return mango.addViewer(op, false);
        }
        else {
            doOperationImage(op, false);
            return this;
        }
    }

    /**
     * Runs an operation on an ROI.
     * @param expression the ROI logic expression to run
     * @param roiOutputColor the color of the output ROI mask
     */
    public void runOperationROILogic(String expression, int roiOutputColor) {
        //make replacements for the ROIs in the operation
        String operationString=ROIOperationTreeNode.makeReplacements(expression, roiManager);

        // ROI names are replaced before the tree is parsed. The unreplaced expression is kept on
        // the node. If parsing yields no tree, nothing is done.
        ROIOperationTreeNode startNode=ROIOperationTreeNode.makeOperationTree(operationString);
        if(startNode!=null) {
            startNode.setOriginalOperation(expression);

            // In multi-slice mode the operation runs on the whole volume. Otherwise it is limited
            // to the current main slice and direction.
            if(isMultiSliceMode()) {
                doOperationROI(startNode, roiOutputColor, true);
            }
            else {
                doOperationROI(startNode, roiOutputColor, getMainSliceNumber(), getMainSliceDirection(), true);
            }
        }
    }

    /**
     * Performs a statistical operation on a series of volumes.
     * @param firstIndex the first index to work with
     * @param lastIndex the last index to work with
     * @param seriesLength the series length to select
     * @param statoption the type of statistic to calculate
     * @return viewer with the calculated statistics
     */
    @ParameterNameAnnotation(names = {"startingSeriesIndex", "endingSeriesIndex", "seriesGroupSize", "statisticType"})
    public VolumeManager runOperationSeriesStatistic(int firstIndex, int lastIndex, int seriesLength, int statoption) {
        // The annotation gives script-visible names to the parameters in order, so keep it in step
        // with the signature.
        return mango.addViewer(new ImageCalcExpressionImpl(this, firstIndex, lastIndex, seriesLength, statoption), false);
    }

    /**
     * Runs a plugin on this viewer.
     * @param pluginName the name of the plugin to run
     * @param args the arguments for running the plugin, if any.  See
     * specific plugin for valid argument types.
     * @return plugin output, {@code null} for plugins that are not scriptable
     */
    public Object runPlugin(String pluginName, String[] args) {
        // Only scriptable plugins return a result. Others are launched on this viewer, and the
        // method returns null.
        if(Mango.isScriptablePlugin(pluginName)) {
            ScriptablePlugin sp=(ScriptablePlugin)Mango.findPlugin(pluginName);
            return sp.doOperation(mango, this, false, args);
        }
        else {
            Mango.usePlugin(this, pluginName);
            return null;
        }
    }

    /**
     * Propagates an ROI from a slice to a range of slices.
     * @param sliceDirection the direction along which to operate
     * @param sliceNumber the slice to propagate from
     * @param startSlice the first slice of the range
     * @param endSlice the last slice of the range
     * @param roiMask the mask of the ROI to propagate
     * @param roiOutputColorIndex the color of the output ROI mask
     */
    public void runPropagateROISlice(int sliceDirection, int sliceNumber, int startSlice, int endSlice, long roiMask, int roiOutputColorIndex) {
        // Unlike the morphology calls, the arguments are passed in this method's own order.
        roiManager.runPropagate(sliceDirection, sliceNumber, startSlice, endSlice, roiMask, roiOutputColorIndex);
    }

    /**
     * Runs a simple threshold filter that filters based absolute
     * values or a percent of the maximum.
     * @param min the first value of the threshold range
     * @param max the last value of the threshold range
     * @param percentMax whether values are a percent of the maximum
     * @param excludeZero whether to exclude zero values
     * @param makeSeriesROI whether to make an ROI over the series
     * @param seriesUsesDynamicThreshold whether the series ROI uses a
     * dynamic threshold
     * @return the result of the range operation
     */
    @Override
    public boolean runRangeToROI(double min, double max, boolean percentMax, boolean excludeZero, boolean makeSeriesROI, boolean seriesUsesDynamicThreshold) {
        double threshMin=min;
        double threshMax=max;
        
        if(percentMax) {
            Volume vol=getCurrentVolume();
            //need to make sure we have range info
            vol.updateMaxMin(vol.findRangeSeries());
            double imageMax=vol.getImageMax();
            // The percentages scale the current volume's maximum across its series. For example,
            // with an image maximum of 2000, min 10 and max 50 give thresholds of 200 and 1000.
            // The call above refreshes the range first so that getImageMax reflects the whole
            // series before it is read.
            threshMin=imageMax * (min/100);
            threshMax=imageMax * (max/100);
        }
        
        return roiManager.runRangeROI(threshMin, threshMax, excludeZero, makeSeriesROI, seriesUsesDynamicThreshold);
    }

    /**
     * Runs a simple threshold filter that filters based absolute
     * values or a percent of the maximum.
     * @param min the first value of the threshold range
     * @param max the last value of the threshold range
     * @param direction the direction along which to operate
     * @param slice the slice to operate on
     * @param percentMax whether values are a percent of the maximum
     * @param excludeZero whether to exclude zero values
     * @param makeSeriesROI whether to make an ROI over the series
     * @param seriesUsesDynamicThreshold whether the series ROI uses a
     * dynamic threshold
     * @return the result of the range operation
     */
    public boolean runRangeToROISlice(
            double min, 
            double max, 
            int direction, 
            int slice, 
            boolean percentMax, 
            boolean excludeZero, 
            boolean makeSeriesROI, 
            boolean seriesUsesDynamicThreshold
    ) {
        double threshMin=min;
        double threshMax=max;
        
        if(percentMax) {
            Volume vol=getCurrentVolume();
            //need to make sure we have range info
            vol.updateMaxMin(vol.findRangeSeries());
            double imageMax=vol.getImageMax();
            // Same scaling as runRangeToROI: with an image maximum of 2000, min 10 and max 50
            // become 200 and 1000. The range is refreshed first so the maximum covers the whole
            // series.
            threshMin=imageMax * (min/100);
            threshMax=imageMax * (max/100);
        }
        
        // The slice and direction are passed in the reverse of this method's parameter order.
        return roiManager.runRangeROI(slice, direction, threshMin, threshMax, excludeZero, makeSeriesROI, seriesUsesDynamicThreshold);
    }

    /**
     * Runs a rank filter on all slices of all volumes.
     * @param numberOfNeighbors the number of neighbors around each
     * voxel with which it should be filtered
     * @param opIndex the rank filtering method to use
     * @param dir the filter type: 1 for time, 2 for slice, 4 for volume
     */
    public void runRankFilter(int numberOfNeighbors, int opIndex, int dir) {
        //set volume state for filters
        prepareFilter();
        
        // Only dir values 1 (time), 2 (slice) and 4 (volume) build a filter. Any other value
        // leaves it null, so the method returns without filtering and without reporting anything.
        AbstractFilterRank filter=null;
        if(dir==1) {
            filter=new FilterRankTime(opIndex, numberOfNeighbors);
        }
        else if(dir==2) {
            filter=new FilterRankSlice(opIndex, numberOfNeighbors);
        }
        else if(dir==4) {
            filter=new FilterRankVolume(opIndex, numberOfNeighbors);
        }

        if(filter!=null) {
            FilterOp filterop=new FilterOp(this, this);
            filterop.runRankfilter(filter, filterBuffer);
        }
    }

    /**
     * Reflects ROIs, and optionally points and lines, across an axis.
     * @param sliceDirection the slice direction
     * @param axis the axis across which to reflect
     * @param vertical whether to reflect vertically
     * @param includePointsAndLines whether to reflect points and lines
     * @param onlySelectedLines whether to only reflect selected lines
     * @param onlySelectedPoints whether to only reflect selected points
     */
    public void runReflectROI(int sliceDirection, int axis, boolean vertical, boolean includePointsAndLines, boolean onlySelectedLines, boolean onlySelectedPoints) {
        if(includePointsAndLines) {
            // Points and lines are reflected before runReflection, so both are given the current
            // ROI as it is before the ROI is reflected. Note the argument order: reflectPOIs takes
            // the slice direction, then vertical, then axis, while the line reflection takes axis,
            // then vertical.
            poiManager.reflectPOIs(sliceDirection, vertical, axis, roiManager.getCurrentROI(), onlySelectedPoints);
            getLOIManagerMain().reflect(axis, vertical, roiManager.getCurrentROI(), onlySelectedLines);
        }
        roiManager.runReflection(sliceDirection, axis, vertical);
    }

	/**
	 * The three managers take the slice, axis and direction arguments in different orders, so
	 * check each call when editing. Points and lines are reflected before the mask, and they use
	 * the current ROI.
	 */
	public void runReflectROISlice(int sliceDirection, int sliceNumber, int axis, boolean vertical,
			boolean includePointsAndLines, boolean onlySelectedLines, boolean onlySelectedPoints) {
		if (includePointsAndLines) {
			poiManager.reflectSlicePOIs(sliceDirection, sliceNumber, vertical, axis, roiManager.getCurrentROI(), onlySelectedPoints);
			this.getLOIManagerMain().reflectSlice(axis, vertical, sliceNumber, roiManager.getCurrentROI(), onlySelectedLines);
		}
		roiManager.runReflectSlice(sliceNumber, sliceDirection, axis, vertical);
	}

	public void runScript(String scriptName) {
		// The script runs without interactive prompts, with this viewer as its target.
		ScriptManager.runScriptSilently(scriptName, mango, this);
	}

	/**
	 * A null roi returns an empty list. Otherwise there is one Analysis per timepoint, in
	 * timepoint order, and the timeseries is pointed at the roi first.
	 */
	public List<Analysis> runSeriesROI(ROI roi) {
		List<Analysis> stats = new ArrayList<Analysis>();
		
		if (roi != null) {
			timeseries.setCurrentROI(roi);
			
			int numTimepoints = getCurrentScreenVolume().getVolume().getNumTimepoints();
			
			for (int ctr = 0; ctr < numTimepoints; ctr++) {
				stats.add(roi.getStats(ctr));
			}
		}
		
		return stats;
	}

	public Analysis runSeriesStats() {
		Volume vol = getCurrentVolume();
		SeriesStatOp op = new SeriesStatOp(this, vol);
		
		// Runs on the calling thread, and the result is reported against the builder's volume.
		OperationBuilder<Analysis> builder = new OperationBuilder<Analysis>(this, op);
		Analysis analysis = builder.runSynchronously();
		operationFinished(analysis, builder.getVolume());
		
		return analysis;
	}

	/**
	 * Unlike the slice and volume variants, mask stats here depend on hasSelectedROIs() rather
	 * than on color being non-zero. Mask results follow the map's iteration order.
	 */
	public List<Analysis> runSeriesStatsROI(long color, boolean includePointsAndLines, boolean onlySelectedPoints,
			boolean onlySelectedLines) {
		List<Analysis> stats = new ArrayList<Analysis>();
		
		if (includePointsAndLines) {
			stats.addAll(this.runSeriesStatsROIPoints(onlySelectedPoints));
			stats.addAll(this.runSeriesStatsROILines(onlySelectedLines));
		}
		
		if (hasSelectedROIs()) {
			Volume vol = getCurrentVolume();
			SeriesStatROIOp op = new SeriesStatROIOp(this, vol, roiManager.getBuffer(), color, roiManager);
			
			OperationBuilder<Map<Long, Analysis>> builder = new OperationBuilder<Map<Long, Analysis>>(this, op);
			Map<Long, Analysis> results = builder.runSynchronously();
			operationFinished(results, vol);
			
			stats.addAll(new ArrayList<Analysis>(results.values()));
		}
		
		return stats;
	}

	/**
	 * When percentMax is set, threshold is a percent of the image maximum. The max/min is
	 * refreshed from the series range first, so the percent is taken against current values.
	 * Example: imageMax 2000 and threshold 25 give threshMin 500. Double.MAX_VALUE as the upper
	 * bound leaves no upper cutoff.
	 */
	public void runShrinkWrapROI(double threshold, long roiSelectedLong, int roicurrentROIindex, boolean percentMax,
			boolean seriesUsesDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		roiManager.runShrinkWrap3D(threshMin, Double.MAX_VALUE, getCurrentVolume(), true, roiSelectedLong,
				roicurrentROIindex, false, roiManager.isUsing4dROI(), seriesUsesDynamicThreshold);
	}

	/**
	 * -Double.MAX_VALUE (not Double.MIN_VALUE, which is the smallest positive double) with
	 * Double.MAX_VALUE lets every voxel value pass, so only the shape is wrapped.
	 */
	public void runShrinkWrapROI(long roiSelectedLong, int roicurrentROIindex) {
		roiManager.runShrinkWrap3D(-Double.MAX_VALUE, Double.MAX_VALUE, getCurrentVolume(), true, roiSelectedLong,
				roicurrentROIindex, false, roiManager.isUsing4dROI(), false);
	}

	public void runShrinkWrapROIAllSlices(double threshold, int sliceDirection, long roiSelectedLong,
			int roicurrentROIindex, boolean percentMax, boolean seriesUsesDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		// A slice index of -1 makes shrinkWrap2D work on every slice along sliceDirection.
		roiManager.shrinkWrap2D(-1, sliceDirection, threshMin, Double.MAX_VALUE, true, roiSelectedLong,
				roicurrentROIindex, false, roiManager.isUsing4dROI(), seriesUsesDynamicThreshold, true);
	}

	public void runShrinkWrapROIAllSlices(int sliceDirection, long roiSelectedLong, int roicurrentROIindex) {
		roiManager.shrinkWrap2D(-1, sliceDirection, -Double.MAX_VALUE, Double.MAX_VALUE, true, roiSelectedLong,
				roicurrentROIindex, false, roiManager.isUsing4dROI(), false, true);
	}

	public void runShrinkWrapROISlice(double threshold, int sliceDirection, int sliceNumber, long roiSelectedLong,
			int roicurrentROIindex, boolean percentMax, boolean seriesUsesDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		roiManager.shrinkWrap2D(sliceNumber, sliceDirection, threshMin, Double.MAX_VALUE, true, roiSelectedLong,
				roicurrentROIindex, false, roiManager.isUsing4dROI(), seriesUsesDynamicThreshold, true);
	}

	public void runShrinkWrapROISlice(int sliceDirection, int sliceNumber, long roiSelectedLong, int roicurrentROIindex) {
		roiManager.shrinkWrap2D(sliceNumber, sliceDirection, -Double.MAX_VALUE, Double.MAX_VALUE, true, roiSelectedLong,
				roicurrentROIindex, false, roiManager.isUsing4dROI(), false, true);
	}

	/**
	 * The slice is fixed on one axis, and ImageBounds takes xMin, xMax, yMin, yMax, zMin, zMax.
	 * Direction 0 fixes Z, 1 fixes Y, and any other value fixes X. Example: a 256x256 volume with
	 * direction 0 and slice 40 gives x 0..255, y 0..255, z 40..40.
	 */
	public Analysis runSliceStats(int sliceDirection, int sliceNumber) {
		Volume vol = getCurrentVolume();
		SliceStatOp op = new SliceStatOp(this, vol);
		
		Analysis stat = null;
		
		if (sliceDirection == 0) {
			// Bounds come from the volume field's dimensions, while the op runs on
			// getCurrentVolume().
			stat = op.process(new ImageBounds(0, volume.getXDim() - 1, 0, volume.getYDim() - 1, sliceNumber,
					sliceNumber), sliceNumber, sliceDirection);
		} else if (sliceDirection == 1) {
			stat = op.process(new ImageBounds(0, volume.getXDim() - 1, sliceNumber, sliceNumber, 0, volume.getZDim() - 1), sliceNumber, sliceDirection);
		} else {
			stat = op.process(new ImageBounds(sliceNumber, sliceNumber, 0, volume.getYDim() - 1, 0, volume.getZDim() - 1), sliceNumber, sliceDirection);
		}
		
		// The op's result is reported only when it is non-null, and it is returned either way.
		if (stat != null) {
			operationFinished(stat, vol);
		}
		
		return stat;
	}

	/**
	 * Point and line stats come first in the list, followed by mask stats. A color of 0 skips the
	 * mask part. The slice axis mapping matches runSliceStats.
	 */
	public List<Analysis> runSliceStatsROI(int sliceDirection, int sliceNumber, long color,
			boolean includePointsAndLines, boolean onlySelectedPoints, boolean onlySelectedLines) {
		List<Analysis> stats = new ArrayList<Analysis>();
		
		int sliceStatsDirection = sliceDirection;
		int sliceStatsCurrentSlice = sliceNumber;
		
		if (includePointsAndLines) {
			stats.addAll(this.runSliceStatsROIPoints(sliceStatsDirection, sliceStatsCurrentSlice, onlySelectedPoints));
			stats.addAll(this.runSliceStatsROILines(sliceStatsDirection, sliceStatsCurrentSlice, onlySelectedLines));
		}
		
		// The op is run directly on the bounds, not through an OperationBuilder.
		if (color != 0) {
			Volume vol = getCurrentVolume();
			Map<Long, Analysis> results = null;
			
			SliceStatROIOp op = new SliceStatROIOp(this, vol, roiManager.getBuffer(), color, roiManager);
			
			if (sliceStatsDirection == 0) {
				results = op.process(new ImageBounds(0, volume.getXDim() - 1, 0, volume.getYDim() - 1,
						sliceStatsCurrentSlice, sliceStatsCurrentSlice), sliceStatsDirection, sliceStatsCurrentSlice);
			} else if (sliceStatsDirection == 1) {
				results = op.process(new ImageBounds(0, volume.getXDim() - 1, sliceStatsCurrentSlice,
						sliceStatsCurrentSlice, 0, volume.getZDim() - 1), sliceStatsDirection, sliceStatsCurrentSlice);
			} else {
				results = op.process(new ImageBounds(sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0,
						volume.getYDim() - 1, 0, volume.getZDim() - 1), sliceStatsDirection, sliceStatsCurrentSlice);
			}
			
			stats.addAll(new ArrayList<Analysis>(results.values()));
			
			operationFinished(results, vol);
		}
		
		return stats;
	}

	/**
	 * The clipboard undo is reset and the action is recorded for every ROI type, but only an
	 * LOIShape is smoothed.
	 */
	public void runSmooth(ROI roi) {
		resetAllClipboardsUndo();
		
		recordAction("runSmooth", new String[] { getScriptObjectName() + ".roiData.allROIs" }, true);
		
		if (roi instanceof LOIShape) {
			this.smoothLOI((LOIShape) roi);
		}
		updateViewer();
	}

	/**
	 * Stats are for the current series point. The cast requires getStats to return an
	 * AnalysisImpl, or a ClassCastException follows.
	 */
	public Analysis runStat(ROI roi) {
		
		recordAction("runStat", new String[] { getScriptObjectName() + ".roiData.allROIs" }, true);
		
		Analysis stats = roi.getStats(this.getCurrentVolume().getCurrentSeriesPoint());
		
		List<AnalysisImpl> list = new ArrayList<AnalysisImpl>();
		list.add((AnalysisImpl) stats);
		
		operationFinished(list, getCurrentVolume());
		
		return stats;
	}

	@Override
	public void runThresholdToConvexHullROI(double threshold, boolean percentMax, boolean excludeZero, boolean isSeries,
			boolean isDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		roiManager.runConvexHull(threshMin, Double.MAX_VALUE, excludeZero, false, 0, 0, false, isSeries,
				isDynamicThreshold);
	}

	public void runThresholdToConvexHullROISlice(double threshold, int sliceDirection, int sliceNum, boolean percentMax,
			boolean excludeZero, boolean isSeries, boolean isDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		roiManager.runConvexHullROI(sliceNum, sliceDirection, threshMin, Double.MAX_VALUE, excludeZero, false, 0, 0,
				false, isSeries, isDynamicThreshold);
	}

	@Override
	public boolean runThresholdToROI(double threshold, boolean percentMax, boolean excludeZero, boolean makeSeriesROI,
			boolean seriesUsesDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		// The buffer is switched to series or single-volume mode before thresholding, so the new
		// ROI lands in a buffer of the matching shape.
		roiManager.updateROIBufferSeries(makeSeriesROI);
		return roiManager.runThresholdROI(threshMin, excludeZero, makeSeriesROI, seriesUsesDynamicThreshold);
	}

	public boolean runThresholdToROISlice(double threshold, int sliceDirection, int sliceNumber, boolean percentMax,
			boolean excludeZero, boolean makeSeriesROI, boolean seriesUsesDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		roiManager.updateROIBufferSeries(makeSeriesROI);
		return roiManager.runThresholdROI(sliceNumber, sliceDirection, threshMin, excludeZero, makeSeriesROI,
				seriesUsesDynamicThreshold);
	}

	@Override
	public boolean runThresholdToShrinkWrapROI(double threshold, boolean percentMax, boolean excludeZero,
			boolean isSeries, boolean isDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		return roiManager.runShrinkWrap3D(threshMin, Double.MAX_VALUE, getCurrentVolume(), false,
				roiManager.getBuffer().getSelected(), roiManager.getCurrentROI(), excludeZero, isSeries,
				isDynamicThreshold);
	}

	@Override
	public boolean runThresholdToShrinkWrapROIAllSlices(double threshold, int sliceDirection, boolean percentMax,
			boolean excludeZero, boolean isSeries, boolean isDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		return roiManager.shrinkWrap2D(-1, sliceDirection, threshMin, Double.MAX_VALUE,
				false, roiManager.getBuffer().getSelected(), roiManager.getCurrentROI(), excludeZero, isSeries,
				isDynamicThreshold, true);
	}

	public boolean runThresholdToShrinkWrapROISlice(double threshold, int sliceDirection, int sliceNumber,
			boolean percentMax, boolean excludeZero, boolean isSeries, boolean isDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		return roiManager.shrinkWrap2D(sliceNumber, sliceDirection, threshMin, Double.MAX_VALUE, false,
				roiManager.getBuffer().getSelected(), roiManager.getCurrentROI(), excludeZero, isSeries,
				isDynamicThreshold, true);
	}

	public Analysis runVolumeStats() {
		Volume vol = getCurrentVolume();
		VolumeStatOp op = new VolumeStatOp(this, vol);
		
		OperationBuilder<Analysis> builder = new OperationBuilder<Analysis>(this, op);
		Analysis analysis = builder.runSynchronously();
		operationFinished(analysis, builder.getVolume());
		
		return analysis;
	}

	public List<Analysis> runVolumeStatsROI(long color, boolean includePointsAndLines, boolean onlySelectedPoints,
			boolean onlySelectedLines) {
		List<Analysis> stats = new ArrayList<Analysis>();
		
		if (includePointsAndLines) {
			stats.addAll(this.runVolumeStatsROIPoints(onlySelectedPoints));
			stats.addAll(this.runVolumeStatsROILines(onlySelectedLines));
		}
		
		if (color != 0) {
			Volume vol = getCurrentVolume();
			VolumeStatROIOp op = new VolumeStatROIOp(this, vol, roiManager.getBuffer(), color, roiManager);
			
			OperationBuilder<Map<Long, Analysis>> builder = new OperationBuilder<Map<Long, Analysis>>(this, op);
			Map<Long, Analysis> results = builder.runSynchronously();
			operationFinished(results, vol);
			
			stats.addAll(new ArrayList<Analysis>(results.values()));
		}
		
		return stats;
	}

	/**
	 * Nothing happens when canBeSaved() is false.
	 */
	public void save() {
		
		if (canBeSaved()) {
			saveViewer(true);
			
		}
		
	}

	public void saveAs(String saveLocation, String headerFormat, int datatype, int numBytes, boolean littleEndian,
			boolean compress, int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, int tMin, int tMax,
			double xSize, double ySize, double zSize, double tSize, String orientation, boolean applyTransform,
			boolean applyOverlay, boolean overlayThreshold, boolean overlayMix, int interpolation,
			boolean applyDataScales, boolean fitPrecision, boolean maintainZero) {
		// Both options depend on the base volume's max/min, so it is recomputed from the series
		// range before saving.
		if (fitPrecision || overlayThreshold) {
			ScreenVolume sv = getBaseScreenVolume();
			sv.getVolume().updateMaxMin(sv.getVolume().findRangeSeries());
		}
		
		ImageBounds ib = new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax);
		// The time range is not part of the constructor and must be set separately.
		ib.setRangeT(tMin, tMax);
		
		// Overlay index is passed as index + 1, and 0 means no overlay. Interpolation 0, 1 and 2
		// each set one flag, and any other value sets none. Bits per value are numBytes * 8, so 2
		// bytes gives 16.
		saveImageAs(new File(saveLocation), applyTransform ? 1 : 0, applyOverlay ? getCurrentOverlayIndex() + 1 : 0,
				orientation, new ImageType(numBytes, datatype, numBytes * 8, littleEndian), headerFormat,
				applyDataScales, interpolation == 0, interpolation == 1, interpolation == 2, overlayThreshold,
				overlayMix, compress, fitPrecision, maintainZero, ib, xSize, ySize, zSize, tSize, true);
	}

	/**
	 * The suggested name drops everything from the first dot and then adds extension as given, so
	 * extension must carry its own dot. Example: "brain.nii.gz" with ".txt" gives "brain.txt", and
	 * "brain" gives "brain.txt".
	 */
	public void saveFile(String text, String extension) {
		File oldFile = getLoadedFile();
		String fileName = oldFile.getName();
		File selectedFile = null;
		
		File startFile = null;
		if (fileName.indexOf('.') != -1) {
			startFile = new File(oldFile.getParent(), fileName.substring(0, fileName.indexOf('.')) + extension);
		} else {
			startFile = new File(oldFile.getParent(), fileName + extension);
		}
		
		selectedFile = mango.makeSaveFileChooser(getSaveDirectory(), startFile.getName());
		
		// A null result, the chooser being cancelled, writes nothing.
		if (selectedFile != null) {
			PrintWriter writer = null;
			try {
				writer = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));
				
				writer.println(text);
			} catch (IOException ex) {
				showErrorDialog("Problem writing file!", "File Write Error");
			} finally {
				if (writer != null) { // make sure it is closed
					writer.close();
				}
			}
		}
	}

	/**
	 * Records the save as a script action before attempting it, so a failed save is still
	 * recorded. Returns the imageSaved field as it stands afterwards, not a value computed in this
	 * method.
	 */
	public boolean saveImageAs(final File file, final int form,
		final int overlayImg, final String coordinateSpace,
		final ImageType it, final String oType, final boolean scaleData,
		final boolean nearestNeighbor, final boolean trilinear,
		final boolean sync, final boolean thresholdOverlay, final boolean mixPixels,
		final boolean compress, final boolean fitPrecision,
		final boolean maintainZeroCrossings, final ImageBounds ib,
		final double newXDim, final double newYDim, final double newZDim,
		final double newTDim, final boolean sameThread)
	{
		// Only the target file's extension is recorded, rebuilt through makeFilename. The form and
		// overlay index are reduced to booleans, and the three interpolation flags are collapsed
		// into one code.
		recordAction("saveAs", new String[] {
				getScriptObjectName() + ".makeFilename(\"."
					+ FileUtilities.getFullExtension(file) + "\")",
				ScriptUtils.convertString(oType),
				String.valueOf(it.getByteType()),
				String.valueOf(it.getNumBytesPerVoxel()),
				ScriptUtils.convertBoolean(it.isLittleEndian()),
				ScriptUtils.convertBoolean(compress),
				String.valueOf(ib.getMinX()),
				String.valueOf(ib.getMaxX()),
				String.valueOf(ib.getMinY()),
				String.valueOf(ib.getMaxY()),
				String.valueOf(ib.getMinZ()),
				String.valueOf(ib.getMaxZ()),
				String.valueOf(ib.getMinT()),
				String.valueOf(ib.getMaxT()),
				String.valueOf(newXDim),
				String.valueOf(newYDim),
				String.valueOf(newZDim),
				String.valueOf(newTDim),
				ScriptUtils.convertString(coordinateSpace),
				ScriptUtils.convertBoolean(form != 0),
				ScriptUtils.convertBoolean(overlayImg != 0),
				ScriptUtils.convertBoolean(thresholdOverlay),
				ScriptUtils.convertBoolean(mixPixels),
				String.valueOf(FileSaveAsChooser.getInterpolationCode(
					nearestNeighbor, trilinear, sync)),
				ScriptUtils.convertBoolean(scaleData),
				ScriptUtils.convertBoolean(fitPrecision),
				ScriptUtils.convertBoolean(maintainZeroCrossings)
		},true);

		try
		{
			setNavigationDisabled(true);

			volumeWillBeSaved = true;

			boolean resampleImage = false;

			// The bounds are a subset only when they differ from the full extent in X, Y or Z. For
			// example, a 256x256x128 volume needs no resampling only with bounds 0..255, 0..255
			// and 0..127. The T bounds are not checked here.
			if((ib.getMinX() != 0) ||
				(ib.getMinY() != 0) ||
				(ib.getMinZ() != 0) ||
				(ib.getMaxX() != (volume.getXDim()-1)) ||
				(ib.getMaxY() != (volume.getYDim()-1)) ||
				(ib.getMaxZ() != (volume.getZDim()-1)))
				resampleImage = true;

			//dump existing surface render before saving new volume on top of
			//existing one
			if(resampleImage && (surfaceRender != null))
			{
				// When resampling, the slice texture data is cleared and the surface render window
				// is disposed. surfaceRender is left null afterwards.
				axialImage.clearTextureData();
				coronalImage.clearTextureData();
				sagittalImage.clearTextureData();

				surfaceRender.getFrame().dispose();
				surfaceRender = null;
			}

			boolean overwrite = false;

			// This must be compared before setLoadedURI below changes the loaded file. Otherwise
			// every save would count as an overwrite.
			if(file.equals(getLoadedFile()))
				overwrite = true;

			ScreenVolume overlay = null;

			// overlayImg is 1-based, and 0 or less means no overlay. For example, overlayImg 2
			// selects overlay index 1.
			if(overlayImg > 0)
				overlay = overlayManager.getOverlay(overlayImg-1);

			double overlayThreshold = 0;

			// The threshold is the absolute screen minimum of the overlay, so a screen min of -3.5
			// gives 3.5. It stays 0 when no overlay is used.
			if(overlay != null)
				overlayThreshold = Math.abs(overlay.getScreenMin());

			setLoadedURI(file.toURI());

			// The arguments are passed as screen max first, then screen min.
			volume.setDisplayValues(baseScreenVolume.getScreenMax(),
				baseScreenVolume.getScreenMin());

			// The compression type is 1 when compressing and 0 otherwise.
			it.setCompressionType((compress) ? 1 : 0);

			// Label data is stored into the volume before the files are written.
			volume.saveLabelData(getMangoVersion());

			volume.writeFilesAs(file, it, form, coordinateSpace,
				baseScreenVolume.getOrigin(), overwrite, oType, scaleData,
				isWorldMode(), overlay, true, 0, nearestNeighbor, trilinear, sync,
				thresholdOverlay, overlayThreshold, mixPixels, fitPrecision,
				maintainZeroCrossings, ib, newXDim, newYDim, newZDim, newTDim,
				sameThread);
		}
		catch(VolumeIOException ex)
		{
			// Only this failure suggests checking write permissions. Each catch reports the error
			// and then calls volumeSaved with false so the save is marked as failed.
			AppLogger.error(ex);
			mango.showErrorDialog(
				"Problem saving image file!\n"+
				"Check write permissions!","Image Save Failed");
			volumeSaved(volume,false, false, null, null, false, false);
		}
		catch(UnsupportedEncodingException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog(
				"Problem saving image file!\n" +
				ex.getMessage(), "Image Save Failed");
			volumeSaved(volume, false, false, null, null, false, false);
		}
		catch(ParserConfigurationException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog(
				"Problem saving image file!\n" +
				ex.getMessage(), "Image Save Failed");
			volumeSaved(volume, false, false, null, null, false, false);
		}
		catch(TransformerException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog(
				"Problem saving image file!\n" +
				ex.getMessage(), "Image Save Failed");
			volumeSaved(volume, false, false, null, null, false, false);
		}
		catch(InvalidHeaderException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog(
				"Problem saving image file!\n" +
				ex.getMessage(), "Image Save Failed");
			volumeSaved(volume, false, false, null, null, false, false);
		}

		return imageSaved;
	}

	/**
	 * Method saves all overlays associated with the current viewer.
	 */
	public void saveOverlays()
	{
		if(overlayCanBeSaved())
		{
			// The flag is set before the save starts.
			overlayWillBeSaved = true;

			saveOverlays(true);
		}
	}

	public void saveROI(final String saveLocation)
	{
		// An index of -1 saves all ROIs rather than a single one.
		if(roiCanBeSaved(true))
			saveROI(new File(saveLocation), -1, true);
	}

	public void saveSingleROI(final String saveLocation, int index)
	{
		if(roiCanBeSaved(true))
			saveROI(new File(saveLocation), index, true);
	}

	public void saveViewer(final boolean sameThread)
	{
		recordAction("save");

		// A dirty volume is saved only if its file is writable and it can be overwritten. A volume
		// whose header alone is dirty is saved if writable, even when it cannot be overwritten.
		volumeWillBeSaved = (volume.isDirty()
			&& volume.isWritable(getLoadedFile()) && !volume.cannotBeOverwritten())
			|| (volume.hasDirtyHeader() && !volume.hasDirtyImage()
				&& volume.isWritable(getLoadedFile()));

		// All three flags are set before any save starts.
		roiManagerWillBeSaved = roiCanBeSaved(false);
		overlayWillBeSaved = overlayCanBeSaved();

		// Only one save is started here, in priority order: volume, then overlays, then ROI.
		if(volumeWillBeSaved)
			saveVolume(sameThread);
		else if(overlayWillBeSaved)
			saveOverlays(sameThread);
		else if(roiManagerWillBeSaved)
			saveROI(null, -1, sameThread);
	}

	/**
	 * Method selects a ROI. This method runs synchronously.
	 */
	public void select(final ROI roi, final boolean select)
	{
		// This runs via invokeAndWaitSafely, so the caller blocks until the selection and repaint
		// finish.
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				if(roi instanceof Mask)
				{
					// Masks are addressed by their color index in the ROI manager.
					int index = roi.getColor();

					// In multi-slice mode the mask is selected across all slices. Otherwise only
					// the current slice in the current direction is affected.
					if(isMultiSliceMode())
						roiManager.setSelectedState(index, select);
					else
						roiManager.setSelectedState(index, getSliceNumber(),
							getSliceDirection(),
							select);
				}
				else if(roi instanceof LOIShape)
				{
					LOIShape line = (LOIShape)roi;
					line.setSelectedState(select);
				}
				else if(roi instanceof POI)
				{
					POI poi = (POI)roi;
					poi.setSelectedState(select);
				}

				// The viewer is repainted even when the ROI matches none of the handled types.
				updateViewer();
			}
		};

		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	/**
	 * Method selects all lines and ROIs. This method runs synchronously.
	 */
	public void selectAll()
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				doSelectAll();
			}
		};

		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	/**
	 * Method activates a coordinate selection dialog.
	 */
	public void selectCoordinate()
	{
		if(volume != null)
		{
			Coordinate coor = this.getCurrentCoordinate();

			SelectCoordinateDialog dialog = null;

			// The timepoint field is offered only for series with more than one timepoint.
			boolean showTimepointSelection = (getCurrentScreenVolume().getVolume(
				).getNumTimepoints() > 1);

			if(showTimepointSelection)
			{
				dialog = new SelectCoordinateDialog("Go To Coordinate",
					new String[] {"X", "Y", "Z", "Series Point"}, true,
					new String[] {FORMATTER.format(coor.xDbl),
						FORMATTER.format(coor.yDbl),
						FORMATTER.format(coor.zDbl),
						String.valueOf(getCurrentScreenVolume().getVolume(
							).getCurrentTimepoint()+1)
				}, 6);
			}
			else
			{
				dialog = new SelectCoordinateDialog("Go To Coordinate",
					new String[] {"X", "Y", "Z"}, true,
					new String[] {FORMATTER.format(coor.xDbl),
						FORMATTER.format(coor.yDbl),
						FORMATTER.format(coor.zDbl)
				}, 6);
			}


			MangoFocusableOptionPane jopf = null;

			boolean isApplet = mango.isApplet();//get independent copy of bool

			// In an applet the applet is the dialog owner; otherwise the viewer frame is.
			if(isApplet)
				jopf = new MangoFocusableOptionPane((MangoFocusableOptionPaneUser)
					Mango.getMangoApplet(), dialog, "Go To Coordinate",
					JOptionPane.DEFAULT_OPTION);
			else
				jopf = new MangoFocusableOptionPane(getFrame(), dialog,
					"Go To Coordinate", JOptionPane.DEFAULT_OPTION);

			int selection = jopf.show();

			if(selection == JOptionPane.OK_OPTION)
			{
				String[] input = dialog.getResults();

				if(input != null)
				{
					try
					{
						// This is recorded before parsing, so a bad entry is still recorded.
						recordAction("setCurrentPosition", new String[] {null});
						setCurrentCoordinate(new Coordinate(
							Double.parseDouble(input[0]), Double.parseDouble(input[1]),
								Double.parseDouble(input[2])));
					}
					catch(NumberFormatException ex)
					{
						AppLogger.error(ex);
					}

					if(showTimepointSelection)
					{
						int currentTimepoint = getCurrentTimepoint();

						try
						{
							currentTimepoint = Integer.parseInt(input[3]);
						}
						catch(NumberFormatException ex)
						{
							AppLogger.error(ex);
						}

						// The entered timepoint is clamped to 1..numTimepoints and then stored
						// 0-based. For example, with 10 timepoints, 0 becomes 1 and is stored as
						// 0, while 15 becomes 10 and is stored as 9.
						if(currentTimepoint < 1)
							currentTimepoint = 1;
						else if(currentTimepoint > getCurrentScreenVolume(
							).getVolume().getNumTimepoints())
						{
							currentTimepoint = getCurrentScreenVolume(
								).getVolume().getNumTimepoints();
						}

						setCurrentTimepoint(currentTimepoint-1,
							getCurrentScreenVolume().getVolume());
					}

					updateSync();
				}
			}

			// The surface, its color and the window title are refreshed even when the dialog is
			// cancelled.
			updateSurface();
			updateSurfaceColorAtTimepoint();

			updateWindowTitle();
		}
	}

	/**
	 * Method select a clicked menu option.  This method runs synchronously.
	 */
	public void selectMenuOption(final String name)
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				// Names are matched by exact label text, including "Transform...". Any unmatched
				// name falls through to doClickMenuItem.
				if(name.equals("Histogram"))
					showHistogramTool(false);
				else if(name.equals("Cross-section"))
					showCrosssectionTool();
				else if(name.equals("Series"))
					showSeriesTool();
				else if(name.equals("Find Overlay Clusters"))
					showClusterAnalysisTool();
				else if(name.equals("Find ROI Components"))
					showROIComponentAnalysisTool();
				else if(name.equals("Transform..."))
					showTransformManualPanel();
				else if(name.equals("Maximize"))
					selectWindowMenuOptionMaximize();
				else if(name.equals("Minimize"))
					selectWindowMenuOptionMinimize();
				else if(name.equals("Zoom In"))
					selectWindowMenuOptionZoomIn();
				else if(name.equals("Zoom Out"))
					selectWindowMenuOptionZoomOut();
				else if(name.equals("Image Info"))
					showImageInfoDialog();
				else if(name.equals("Show File"))
					showFile();
				else if(name.equals("Remove Overlays"))
					removeAllOverlays();
				else if(name.equals("Select All"))
					doSelectAll();
				else if(name.equals("Deselect All"))
					deselectAll();
				else if(name.equals("Copy"))
					doCopy(true);
				else if(name.equals("Delete"))
					deleteAction(true);
				else if(name.equals("Cut"))
					doCut(true);
				else if(name.equals("Paste"))
					doPaste(true);
				else if(name.equals("Undo"))
					doUndo(true);
				else if(name.equals("Redo"))
					doRedo(true);
				else
					doClickMenuItem(name);
			}
		};

		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	/**
	 * Method performs the window menu maximize function of the frame.
	 */
	public void selectWindowMenuOptionMaximize()
	{
		// This is recorded as selectMenuOption with the label, so replaying it goes back through
		// selectMenuOption.
		recordAction("selectMenuOption", new String[] {
			ScriptUtils.convertString("Maximize")});
		frame.maximize();
	}

	/**
	 * Method performs the window menu minimize function of the frame.
	 */
	public void selectWindowMenuOptionMinimize()
	{
		recordAction("selectMenuOption", new String[] {
			ScriptUtils.convertString("Minimize")});
		frame.setState(Frame.ICONIFIED);
	}

	/**
	 * Method performs the window menu zoom in function of the frame.
	 */
	public void selectWindowMenuOptionZoomIn()
	{
		recordAction("selectMenuOption", new String[] {
			ScriptUtils.convertString("Zoom In")});
		frame.incrementFrameSize();
	}

	/**
	 * Method performs the window menu zoom out function of the frame.
	 */
	public void selectWindowMenuOptionZoomOut()
	{
		recordAction("selectMenuOption", new String[] {
			ScriptUtils.convertString("Zoom Out")});
		frame.decrementFrameSize();
	}

	public void seriesLabelEditingDone()
	{
		// The editor is removed before focus is reclaimed for this panel.
		removeSeriesLabelEditor();
		requestFocus();//force focus
	}

	public boolean seriesLabelEditorDecremented()
	{
		return decrementSlice(3);
	}

	public boolean seriesLabelEditorIncremented()
	{
		return incrementSlice(3);
	}

	/**
	 * Method sets changes the state of the viewer to reflect that the alt key
	 * is pressed.
	 */
	public void setAltKeyMode(boolean on)
	{
		if(on)
		{
			// The selection mode and special navigation change only outside ROI mode. Releasing
			// the key always clears the keyboard mode.
			if(!isROIMode())
			{
				toolBox.setSelectionMode(2);

				setSpecialNavFunctionPrimed(true);
			}
		}
		else//clear
			clearKeyboardMode();

		// With zoom sync on, all viewers are repainted, since they share the zoom.
		if(viewerSyncer.isZoom())
			Mango.updateAllViewers();
		else
			updateViewer();
	}

	/**
	 * Method sets changes the state of the viewer to reflect that the alt+shift
	 * key is pressed.
	 */
	public void setAltShiftKeyMode(boolean on)
	{
		if(on)
		{
			if(!isROIMode())
			{
				toolBox.setSelectionMode(3);

				setSpecialNavFunctionPrimed(true);
			}
		}
		else//clear
			clearKeyboardMode();

		if(viewerSyncer.isZoom())
			Mango.updateAllViewers();
		else
			updateViewer();
	}

	/**
	 * Method sets this viewer to be dead.
	 */
	public void setAsDead()
	{
		// This only sets the flag and releases nothing.
		isDead = true;
	}

	/**
	 * Method sets this viewer to be temporary.
	 */
	public void setAsTemp()
	{
		isTempImage = true;
	}

	/**
	 * Method sets the axial slice number to <code>sliceNum</code>.
	 */
	public void setAxialSliceNumber(int sliceNum)
	{
		// The axial slice is set first, so the coronal and sagittal crosshairs read the new value.
		axialImage.setCurrentSlice(sliceNum);
		coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
			axialImage.getCurrentSlice());
		sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),
			axialImage.getCurrentSlice());
	}

	/**
	 * Method sets the number of captures. Currently not supported.
	 */
	public void setCaptureSize(int val)
	{
	}

	/**
	 * Method is used to flag that this viewer has been cleared since it was last
	 * saved.
	 */
	public void setCleared(boolean bool)
	{
		isCleared = bool;
	}

	/**
	 * Method sets this viewer in the process of being closed.
	 */
	public void setClosing(boolean bool)
	{
		isClosing = bool;
	}

	/**
	 * Method is used to flag that the mouse is in the panel.
	 */
	public void setContainsMouse(boolean bool)
	{
		containsMouse = bool;
	}

	/**
	 * Method sets the coordinate orientation label for this viewer.
	 *
	 * @param index the coordinate space index
	 *
	 * @deprecated
	 */
	@Deprecated
	public void setCoordinateSpace(int index)
	{
		setOrientationOption(volume, index);
	}

	/**
	 * Method sets the coordinate type.
	 */
	public void setCoordinateType(int type)
	{
		toolBox.updateCoordinate(type);
	}

	/**
	 * Method sets the coronal slice number to <code>sliceNum</code>.
	 */
	public void setCoronalSliceNumber(int sliceNum)
	{
		// The coronal slice is set first, so the other two crosshairs read the new value.
		coronalImage.setCurrentSlice(sliceNum);
		axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
			coronalImage.getCurrentSlice());
		sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),
			axialImage.getCurrentSlice());
	}

	public void setCurrentCoordinate(Coordinate coor)
	{
		// The extra arguments passed here are false and -1.
		setCurrentCoordinate(coor, false, -1);
	}

    /**
     * @param coor
     * @param indexOnly
     * @param labelTypeVal coordinate type, or -1 to use the toolbox's current coordinate type
     */
    public void setCurrentCoordinate(final Coordinate coor, final boolean indexOnly, final int labelTypeVal) {
        // Silently ignored when the coordinate is null, any of the three views is missing, or
        // navigation is disabled.
        if (coor == null || axialImage == null || coronalImage == null || sagittalImage == null || isNavigationDisabled())
            return;

        boolean axi, cor, sag;

        int labelType = labelTypeVal;

        // -1 defers to the toolbox's current coordinate type.
        if (labelType == -1)
            labelType = toolBox.getCoordinateType();

        // The millimetre path runs only when the label type is non-zero and indexOnly is false.
        // Type 0, or indexOnly, treats the coordinate as voxel indices.
        if (labelType != 0 && !indexOnly) // mm
        {
            final Coordinate origin = baseScreenVolume.getOrigin();

            // Millimetre coordinates become slice indices by dividing by voxel size and offsetting
            // from the origin. Y and Z are subtracted from the origin and X is added, so Y and Z
            // run opposite to their index direction. Example: origin.zInt 40, coor.zDbl 10, Z size
            // 2 gives axial slice 40 - 5 = 35.
            axi = axialImage.setCurrentSlice((int) Math.round(origin.zInt - coor.zDbl / volume.getZSize()));
            cor = coronalImage.setCurrentSlice((int) Math.round(origin.yInt - coor.yDbl / volume.getYSize()));
            sag = sagittalImage.setCurrentSlice((int) Math.round(coor.xDbl / volume.getXSize() + origin.xInt));

            // Each view's crosshair moves only when setCurrentSlice returned true for both of the
            // other two views. Axial takes (x, y), coronal (x, z) and sagittal (y, z).
            if (cor && sag)
                axialImage.setCrosshairPosition((int) Math.round(coor.xDbl / volume.getXSize() + origin.xInt),
                        (int) Math.round(origin.yInt - coor.yDbl / volume.getYSize()));

            if (axi && sag)
                coronalImage.setCrosshairPosition((int) Math.round(coor.xDbl / volume.getXSize() + origin.xInt),
                        (int) Math.round(origin.zInt - coor.zDbl / volume.getZSize()));

            if (axi && cor)
                sagittalImage.setCrosshairPosition((int) Math.round(origin.yInt - coor.yDbl / volume.getYSize()),
                        (int) Math.round(origin.zInt - coor.zDbl / volume.getZSize()));
        } else // index
        {
            axi = axialImage.setCurrentSlice((int) Math.round(coor.zDbl));
            cor = coronalImage.setCurrentSlice((int) Math.round(coor.yDbl));
            sag = sagittalImage.setCurrentSlice((int) Math.round(coor.xDbl));

            if (cor && sag)
                axialImage.setCrosshairPosition((int) Math.round(coor.xDbl), (int) Math.round(coor.yDbl));

            if (axi && sag)
                coronalImage.setCrosshairPosition((int) Math.round(coor.xDbl), (int) Math.round(coor.zDbl));

            if (axi && cor)
                sagittalImage.setCrosshairPosition((int) Math.round(coor.yDbl), (int) Math.round(coor.zDbl));
        }

        // These refreshes run even when no slice actually changed.
        updateScreenSliceTransforms();
        updateSurface();
        toolBox.updateMouseLabelInfo();
    }

    public void setCurrentIndex(final Coordinate coor) {
        // indexOnly already forces the index path, so the label type of 0 does not matter here.
        setCurrentCoordinate(coor, true, 0);
    }

    public void setCurrentOverlay(final Volume vol) {
        // This viewer is made current first so the toolbox's button choice applies to it.
        if (!mango.isCurrentViewer(this))
            setAsCurrentViewer();

        final int index = overlayManager.getIndex(vol);
        // Toolbox overlay buttons are one higher than the overlay manager's index, so overlay 0
        // selects button 1. setCurrentVolumeIndex passes its index through unchanged.
        toolBox.doOverlayButtonChosen(index + 1);
    }

    /**
     * Calculates panning distance to move to new location for supplied dimension.
     * 
     * @param xLoc
     * @param yLoc
     * @param sliceDirection direction to calculate new location; 0 (axial), 1 (coronal) or 2 (sagittal)
     */
    public void setCurrentPanLocation(final int xLoc, final int yLoc, final int sliceDirection) {
        // Panning takes effect only when zoomed in; at a zoom factor of 1 or less the call does
        // nothing. The amount grows by the distance from the stored pan location, and the axis not
        // visible in the view is reset to 0. Example: panLocX 100, xLoc 110 adds 10 to panAmountX.
        if (zoomFactor > 1) {
            if (sliceDirection == 0) {
                panAmountX += xLoc - panLocX;
                panAmountY += yLoc - panLocY;
                panAmountZ = 0;
            } else if (sliceDirection == 1) {
                panAmountX += xLoc - panLocX;
                panAmountY = 0;
                panAmountZ += yLoc - panLocZ;
            } else if (sliceDirection == 2) {
                panAmountX = 0;
                // In the sagittal view, screen x corresponds to the volume's Y axis, so it is
                // measured against panLocY.
                panAmountY += xLoc - panLocY;
                panAmountZ += yLoc - panLocZ;
            }

            axialImage.updateTransforms();
            coronalImage.updateTransforms();
            sagittalImage.updateTransforms();

            updateViewer();
        }
    }

    public void setCurrentPosition(final Coordinate coor) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setCurrentIndex(coor);
            }
        };

        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }

    public void setCurrentScreenVolume(final ScreenVolume screenVolume) {
        // Assigned before notifying, so listeners that query the current screen volume see the new
        // one.
        currentScreenVolume = screenVolume;

        List<CurrentVolumeListener> copy = null;

        // Notification runs while holding the lock but iterates a copy. The lock is reentrant, so
        // a listener that adds or removes itself on this thread changes the original list, not the
        // list being iterated.
        synchronized (currentVolumeListeners) {
            copy = new ArrayList<CurrentVolumeListener>(currentVolumeListeners);

            for (final CurrentVolumeListener l : copy)
                l.currentVolumeChanged();
        }
    }

    public void setCurrentSeriesPoint(final int seriesIndex) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setCurrentTimepoint(seriesIndex);
            }
        };

        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }

    public void setCurrentTimepoint(final int val) {
        setCurrentTimepoint(val, null);
    }

    /**
     * @param val timepoint to show
     * @param iv volume to change, or null for the current screen volume
     */
    public void setCurrentTimepoint(final int val, final ImageVolume iv) {
        Volume volume = null;

        // Recorded before the range check, so an out-of-range value is still written to the script
        // even though nothing changes.
        recordAction("setCurrentSeriesPoint", new String[] { String.valueOf(val) });

        if (iv == null)
            volume = getCurrentScreenVolume().getVolume();
        else
            volume = (Volume) iv;

        // Values outside 0..numTimepoints-1 are ignored without error.
        if (val >= 0 && val < volume.getNumTimepoints()) {
            volume.setCurrentTimepoint(val);

            // Only overlays need their timeseries reconciled; the base volume is left alone.
            if (getBaseVolume() != volume)
                reconcileOverlayTimeseries(findOverlay(volume));

            forceImageUpdate();

            updateScreenSlices();

            if (roiManager.isUsing4dROI())
                updateROISlices();

            updateSyncSeries();
            toolBox.setMouseLabelInfoIncrement(3, 0);
        }
    }

    public void setCurrentVolumeIndex(final int index) {
        SwingWidgetUtilities.invokeAndWaitSafely(new Runnable() {
            @Override
            public void run() {
                mango.getToolBox().doOverlayButtonChosen(index);
            }
        });
    }

    public void setDisplayRangeToImageRange(final ImageVolume volume, final boolean entireSeries) {
        // In global mode the base image takes the global range instead of its own.
        if (toolBox.isGlobal() && getBaseVolume() == volume)
            toolBox.updateGlobalRange();
        else {
            Range op;
            final Volume vol = (Volume) volume;

            if (entireSeries)
                op = vol.findRangeSeries();
            else
                op = vol.findRangeVolume();

            final ScreenVolume screenVol = findOverlay(vol);

            // A volume with no matching overlay is updated against the base screen volume.
            vol.updateMaxMin(screenVol != null ? screenVol : baseScreenVolume, op, false);
        }
    }

    public void setHistogramAlpha(final int val) {
        axialImage.setHistogramAlpha(val);
        coronalImage.setHistogramAlpha(val);
        sagittalImage.setHistogramAlpha(val);
    }

    public void setHistogramOverlayState(final boolean bool) {
        axialImage.setHistogramState(bool);
        coronalImage.setHistogramState(bool);
        sagittalImage.setHistogramState(bool);
    }

    public void setImageLoaded(final boolean bool) {
        imageLoaded = bool;
    }

    @Deprecated
    public void setImageOrigin(final Coordinate coor) {
        volume.setOrigin(coor);
    }

    public void setLabel(final ROI roi, final String label) {
        recordAction("setLabel", new String[] { getScriptObjectName() + ".roiData.allROIs",
                ScriptUtils.convertString(label) },
                true);

        // Mask labels are set through the ROI manager by colour, not on the ROI object itself.
        if (roi instanceof Mask) {
            roiManager.setLabel(roi.getColor(), label);
        } else if (roi instanceof LOIShape) {
            final LOIShape line = (LOIShape) roi;
            line.setName(label);

            // Only the line manager for the line's own slice direction is marked dirty so it
            // redraws with the new name.
            final int dir = line.getSliceDirection();

            // Make sure it updates
            if (dir == 0)
                getLOIManagerAxial().setDirty(true);
            else if (dir == 1)
                getLOIManagerCoronal().setDirty(true);
            else if (dir == 2)
                getLOIManagerSagittal().setDirty(true);

            labelChanged();
        } else if (roi instanceof POI) {
            final POI point = (POI) roi;
            point.setName(label);
            getPOIManager().setDirty(true);
            labelChanged();
        }

        // Labels are switched on for every call, including ROI types not handled above.
        setShowLabels(true);
    }

    public void setLoadedURI(final URI uri) {
        loadedURI = uri;
    }

    /**
     * Only the other two views' crosshairs are recomputed from the current slice numbers; the
     * lower-left view's own crosshair is left as is.
     */
    public void setLowerLeftSliceNumber(final int sliceNum) {
        lowerImageLeft.setCurrentSlice(sliceNum);

        if (getLowerLeftSliceType() == 0) // axial
        {
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
        } else if (getLowerLeftSliceType() == 1) // coronal
        {
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
        } else if (getLowerLeftSliceType() == 2) // sagittal
        {
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
        }
    }

    public void setLowerRightSliceNumber(final int sliceNum) {
        lowerImageRight.setCurrentSlice(sliceNum);

        if (getLowerRightSliceType() == 0) // axial
        {
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
        } else if (getLowerRightSliceType() == 1) // coronal
        {
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
        } else if (getLowerRightSliceType() == 2) // sagittal
        {
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
        }
    }

    /**
     * Sets the new main slice type
     * 
     * @param sliceType
     */
    public void setMainSliceDirection(final int sliceType) {
        // Re-setting the current direction does nothing.
        if (mainImage.getSliceDirection() != sliceType) {
            boolean mainShow, leftShow, rightShow;

            // Remember old crosshair settings
            mainShow = mainImage.isShowCrosshairs();
            leftShow = lowerImageLeft.isShowCrosshairs();
            rightShow = lowerImageRight.isShowCrosshairs();

            // Layouts: 0 puts axial in the main position with coronal left and sagittal right. 1
            // puts coronal main with sagittal and axial. Any other value puts sagittal main with
            // axial and coronal.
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

            // Copy old crosshair settings
            mainImage.setShowCrosshairs(mainShow);
            lowerImageLeft.setShowCrosshairs(leftShow);
            lowerImageRight.setShowCrosshairs(rightShow);

            mainImage.setMainImageState(true, false, false);
            lowerImageLeft.setMainImageState(false, true, false);
            lowerImageRight.setMainImageState(false, false, true);

            calculateScreenSliceTransforms();
            toolBox.updateMouseLabelOutOfBounds();

            calculateScreenSliceTransforms();
            updateScreenSlices();
            updateROISlices();
            repaint();
        }
    }

    /**
     * This method allows the main slice number to be externally forced to change. Only allows it to change if the new
     * slice number is different than the current slice number. It will keep pairwise comparison synchronized, but takes
     * no other action.
     * 
     * @param sliceNum
     * @return true if the slice was changed
     */
    public boolean setMainSliceNumber(final int sliceNum) {
        boolean changed = false;

        // Sync and repaint happen only when the slice differs and setCurrentSlice accepted it.
        if (sliceNum != mainImage.getCurrentSlice()) {
            changed = mainImage.setCurrentSlice(sliceNum);

            if (changed) {
                if (getMainSliceType() == 0) // axial
                {
                    coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
                    sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
                } else if (getMainSliceType() == 1) // coronal
                {
                    axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
                    sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
                } else if (getMainSliceType() == 2) // sagittal
                {
                    axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
                    coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
                }

                repaint();
                updateSync();
            }
        }

        return changed;
    }

    public void setMainSlicePosition(final int sliceNum) {
        setMainSliceNumber(sliceNum);
    }

    public void setMenuOption(final String name, final boolean value) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Names are matched exactly and case-sensitively. The display layout options
                // ignore value. Any other name is clicked as a menu item by that text.
                if (name.equals("Orientation"))
                    setViewOptionOrientation(value);
                else if (name.equals("Ruler"))
                    setViewOptionRuler(value);
                else if (name.equals("Angle"))
                    setViewOptionAngle(value);
                else if (name.equals("Main Crosshairs"))
                    setViewOptionMainCrosshairs(value);
                else if (name.equals("Lower Crosshairs"))
                    setViewOptionLowerCrosshairs(value);
                else if (name.equals("ROI Edge"))
                    setViewOptionROIEdge(value);
                else if (name.equals("ROI Mask"))
                    setViewOptionROIMask(value);
                else if (name.equals("ROI Slice Stats"))
                    setViewOptionROIStats(value);
                else if (name.equals("Labels"))
                    setViewOptionLabels(value);
                else if (name.equals("Current Overlay"))
                    setViewOptionShowCurrentOverlay(value);
                else if (name.equals("All Overlays"))
                    setViewOptionShowAllOverlays(value);
                else if (name.equals("Slice"))
                    setViewOptionDisplaySlice();
                else if (name.equals("Orthogonal (Wide)"))
                    setViewOptionDisplayOrthoWide();
                else if (name.equals("Orthogonal (Tall)"))
                    setViewOptionDisplayOrthoTall();
                else
                    // Any other menu item is clicked by name
                    doClickMenuItem(name);
            }
        };

        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }

    public void setMetaKeyMode(final boolean on) {
        // In ROI mode, turning the meta key on changes nothing; turning it off always clears the
        // keyboard mode.
        if (on) {
            if (!isROIMode()) {
                toolBox.setSelectionMode(1);
                setSpecialNavFunctionPrimed(true);
            }
        } else
            clearKeyboardMode();
    }

    public void setNavigationDisabled(final boolean bool) {
        navigationDisabled = bool;
    }

    public void setNavigationDisabledState(final boolean bool) {
        setNavigationDisabled(bool);
    }

    public void setNotes(final String text) {
        volume.setImageDescription(text);

        updateViewer();
    }

    public void setOrientationCertainty(final int val) {
        orientationCertainty = val;
    }

    /**
     * Unlike setOriginTo, this also refreshes the volume data's origin.
     */
    public void setOrigin(final Coordinate origin) {
        volume.setOrigin(origin);
        volData.updateOrigin();
    }

    /**
     * Sets the slice number to the supplied number, relative to the image's original orientation
     * 
     * @param sliceNum Slice number, relative to the image's original orientation
     */
    public void setOriginalSliceNumber(final int sliceNum) {
        // The third character of the orientation string names the slice axis. 'X' selects
        // sagittal, 'Y' selects coronal, and anything else selects axial. The string must have at
        // least three characters.
        final char sliceDir = volume.getOrientationString().charAt(2);

        if (sliceDir == 'X')
            setSagittalSliceNumber(sliceNum);
        else if (sliceDir == 'Y')
            setCoronalSliceNumber(sliceNum);
        else
            setAxialSliceNumber(sliceNum);

        updateViewer();
    }

    public void setOriginTo(final Coordinate coor) {
        volume.setOrigin(coor);
    }

    public void setOrthoWide(final boolean orthoWide) {
        this.orthoWide = orthoWide;
    }

    public void setOverlayGroupScreenMax(final double val) {
        final ScreenVolume[] overlays = overlayManager.getAllOverlays();

        // The overlay array may hold null slots, which are skipped.
        for (final ScreenVolume overlay : overlays)
            if (overlay != null)
                overlay.setScreenMax(val);
    }

    public void setOverlayGroupScreenMin(final double val) {
        final ScreenVolume[] overlays = overlayManager.getAllOverlays();

        for (final ScreenVolume overlay : overlays)
            if (overlay != null)
                overlay.setScreenMin(val);
    }

    public void setPanAmountX(final int val) {
        panAmountX = val;
    }

    public void setPanAmountY(final int val) {
        panAmountY = val;
    }

    public void setPanAmountZ(final int val) {
        panAmountZ = val;
    }

    public void setPixelMode(final boolean on) {
        voxelDisplayMode = on;

        // The image is forced to update before the slices redraw, so they pick up the new voxel
        // display mode.
        forceImageUpdate();

        updateScreenSlices();
    }

    public void setPreviewPosition(final int startX, final int sizeX, final int startY, final int sizeY,
            final int startZ,
            final int sizeZ, final double sliceSizeX, final double sliceSizeY, final double sliceSizeZ) {
        final double xSize = volume.getXSize();
        final double ySize = volume.getYSize();
        final double zSize = volume.getZSize();

        // Slice units are converted to voxel indices by slice size over voxel size. Example:
        // startX 10, sliceSizeX 2.0, xSize 1.0 gives xStart 20. The start and length are rounded
        // separately, so sizeX 5 gives xEnd 20 + 10 = 30.
        final int xStart = (int) Math.round(startX * sliceSizeX / xSize);
        final int yStart = (int) Math.round(startY * sliceSizeY / ySize);
        final int zStart = (int) Math.round(startZ * sliceSizeZ / zSize);

        final int xEnd = xStart + (int) Math.round(sizeX * sliceSizeX / xSize);
        final int yEnd = yStart + (int) Math.round(sizeY * sliceSizeY / ySize);
        final int zEnd = zStart + (int) Math.round(sizeZ * sliceSizeZ / zSize);

        // Each view gets the two axes it shows: axial (x, y), coronal (x, z), sagittal (y, z).
        axialImage.setPreviewPosition(xStart, xEnd, yStart, yEnd, sliceSizeX);
        coronalImage.setPreviewPosition(xStart, xEnd, zStart, zEnd, sliceSizeZ);
        sagittalImage.setPreviewPosition(yStart, yEnd, zStart, zEnd, sliceSizeY);
    }

    public void setProjection(final ProjectionFrame projection) {
        this.projection = projection;
    }

    @Override
    public void setRoiColor(final int color) {
        // Forwards to setROIColor, whose name differs from this method's only in case.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setROIColor(color);
            }
        };

        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }

  /**
   * An out-of-range color index is ignored, but the toolbox color button is refreshed either way.
   */
  public void setROIColor(final int num) {
    if (num >= 0 && num < this.roiManager.getMaximumColors()) {
      this.roiManager.setCurrentROI(num);
      this.updateViewer();
    }
    this.toolBox.updateMangoColorButton();
  }

  /**
   * Sets the ROI file, if the given URI points to a file.
   */
  public void setROIFile(final URI aFile) {
    // Non-file URIs are ignored and the previous ROI file is kept.
    if (FileUtilities.uriIsFile(aFile)) {
      this.roiFileGZIP = new File(aFile);
    }
  }

  public void setROITool(final int num) {
    this.toolBox.setROIEditMode(num);
  }

  /**
   * Crosshairs are positioned from getCurrentSlice() read back after the set, not from sliceNum.
   * The axial view takes (sagittal, coronal) and the coronal view takes (sagittal, axial).
   */
  public void setSagittalSliceNumber(final int sliceNum) {
    this.sagittalImage.setCurrentSlice(sliceNum);
    this.axialImage.setCrosshairPosition(this.sagittalImage.getCurrentSlice(), this.coronalImage.getCurrentSlice());
    this.coronalImage.setCrosshairPosition(this.sagittalImage.getCurrentSlice(), this.axialImage.getCurrentSlice());
  }

  public void setSaveAsAfterRangeUpdate(final FileSaveAsChooser anFSAC) {
    this.saveAsAfterRangeUpdate = anFSAC;
  }

  public void setScriptObjectName(final String name) {
    this.recordableName = name;
  }

  public void setScriptResult(final Object result) {
    this.scriptResult = result;
  }

  public void setScrollwheelDirectionFlip(final boolean bool) {
    this.scrollwheelDirectionFlip = bool;
  }

  public void setScrollwheelslices(final boolean bool) {
    this.scrollwheelSlices = bool;
  }

  /**
   * iv must be a Volume, or the cast throws. If iv is neither the base volume nor a displayed
   * overlay, only the transform selection changes.
   */
  public void setSelectedCoordinateSpaceTransform(final ImageVolume iv,
                                                  final int val) {
    ((Volume) iv).setSelectedCoordinateSpaceTransform(val);

    if (iv == this.volume) {
      this.getBaseScreenVolume().getOrigin().setValues(this.volume.getOrigin());
    } else {
      final ScreenVolume sv = this.findOverlay((Volume) iv);
      if (sv != null) {
        sv.getOrigin().setValues(this.volume.getOrigin());
      }
    }
  }

  /**
   * Pressing shift does nothing while in ROI mode; releasing it always clears the keyboard mode.
   */
  public void setShiftKeyMode(final boolean on) {
    if (on) {
      if (!this.isROIMode()) {
        this.toolBox.setSelectionMode(4);
        this.setSpecialNavFunctionPrimed(true);
      }
    } else {
      this.clearKeyboardMode();
    }
  }

  public void setShowAllOverlay(final boolean bool) {
    this.showAllOverlay = bool;
  }

  public void setShowCrosssectionMarker(final boolean bool) {
    this.axialImage.setShowCrosssectionMarker(bool);
    this.coronalImage.setShowCrosssectionMarker(bool);
    this.sagittalImage.setShowCrosssectionMarker(bool);
    // Only the main image is repainted here.
    this.mainImage.repaint();
  }

  public void setShowCurrentOverlay(final boolean bool) {
    this.showCurrentOverlay = bool;
  }

  public void setShowDicomOverlay(final boolean bool) {
    this.setViewOptionDicomOverlay(bool);
  }

  public void setShowHistogram(final boolean bool) {
    this.axialImage.setShowHistogram(bool);
    this.coronalImage.setShowHistogram(bool);
    this.sagittalImage.setShowHistogram(bool);
  }

  @Override
  public void setShowLabels(final boolean bool) {
    this.setViewOptionLabels(bool);
  }

  public void setShowLowerCrosshairs(final boolean bool) {
    this.setViewOptionLowerCrosshairs(bool);
  }

  public void setShowMainCrosshairs(final boolean bool) {
    this.setViewOptionMainCrosshairs(bool);
  }

  public void setShowPreview(final boolean bool) {
    this.axialImage.setShowPreview(bool);
    this.coronalImage.setShowPreview(bool);
    this.sagittalImage.setShowPreview(bool);
  }

  @Override
  public void setShowROI(final boolean bool) {
    this.setViewOptionROIEdge(bool);
  }

  public void setSliceDirection(final int sliceType) {
    // Routed through invokeAndWaitSafely, like the other setters that take a Runnable.
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        SliceViewer.this.setMainSliceDirection(sliceType);
      }
    };

    SwingWidgetUtilities.invokeAndWaitSafely(runnable);
  }

  /**
   * The one-element array lets the anonymous Runnable, which can only capture final locals, hand
   * its result back. If it has not written the array by the time the call returns, false is
   * returned.
   */
  public boolean setSliceNumber(final int sliceNum) {
    final boolean[] changed = new boolean[1];

    SwingWidgetUtilities.invokeAndWaitSafely(
        new Runnable() {

          @Override
          public void run() {
            changed[0] = SliceViewer.this.setMainSliceNumber(sliceNum);
          }
        });

    return changed[0];
  }

  public void setSmallROIToolSize(final boolean on) {
    // The multiplier is set and the structure element rebuilt before any refill, so a stroke in
    // progress is redrawn at the new size.
    if (on) {
      this.mango.setRoiToolSizeMultiplier(0.25);
      this.mainImage.updateStructureElement();
      if (this.mainImage.isPressed()) {
        this.mainImage.doROIFill();
      }
      this.mainImage.repaint();
    } else {
      this.mango.setRoiToolSizeMultiplier(1.0);
      this.mainImage.updateStructureElement();
      if (this.mainImage.isPressed()) {
        this.mainImage.doROIFill();
      }
      this.mainImage.repaint();
    }
  }

  public void setSpecialNavFunctionPrimed(final boolean bool) {
    this.specialNavFunctionPrimed = bool;
  }

  public final void setStartLocation(final Point aPoint) {
    this.startLocation = aPoint;
  }

  /**
   * Maps a 2D click on the given slice direction to a 3D pan anchor, only while zoomed in past 1.
   * The missing axis is filled from the current slice. For example, direction 1 with xLoc 40, yLoc
   * 70 and coronal slice 12 gives (40, 12, 70). Directions other than 0, 1 and 2 leave the anchor
   * unchanged.
   */
  public void setStartPanLocation(final int xLoc,
                                  final int yLoc,
                                  final int sliceDirection) {
    if (this.zoomFactor > 1) {
      if (sliceDirection == 0) {
        this.panLocX = xLoc;
        this.panLocY = yLoc;
        this.panLocZ = this.getAxialSliceNumber();
      } else if (sliceDirection == 1) {
        this.panLocX = xLoc;
        this.panLocY = this.getCoronalSliceNumber();
        this.panLocZ = yLoc;
      } else if (sliceDirection == 2) {
        this.panLocX = this.getSagittalSliceNumber();
        this.panLocY = xLoc;
        this.panLocZ = yLoc;
      }
    }
  }

  public final void setStartSize(final Dimension aSize) {
    this.startSize = aSize;
  }

  public void setStopPaintingState(final boolean bool) {
    this.stopPainting = bool;
  }

  public void setSurfaceTextureImage(final BufferedImage bia,
                                     final BufferedImage bic,
                                     final BufferedImage bis) {
    this.axialImage.setTextureImage(bia);
    this.coronalImage.setTextureImage(bic);
    this.sagittalImage.setTextureImage(bis);
  }

  /**
   * Clearing all three layout flags is what selects multi-slice mode; main crosshairs are switched
   * off both in the option and on the main image.
   */
  public void setToMultiSliceMode() {
    this.singleSliceMode = false;
    this.orthoSliceMode = false;
    this.orthoWide = false;
    // Also records the crosshair option as off, through setViewOptionMainCrosshairs.
    this.setShowMainCrosshairs(false);
    this.mainImage.setShowCrosshairs(false);
    this.frame.changeSize(this.frame.getWidth());

    // Transforms are recalculated only after the mode flags and frame size are set, so they
    // describe the new layout.
    this.calculateScreenSliceTransforms();
    this.updateViewer();
  }

  public void setTransformManualPanel(final EditTransformTool aPanel) {
    this.transformManualPanel = aPanel;
  }

  public void setTransformMode(final boolean transform) {
    // Toolbox controls are refreshed after the base volume switches transform use, so they show
    // the new mode.
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        SliceViewer.this.getBaseScreenVolume().setUsingTransform(transform);
        SliceViewer.this.mango.getToolBox().updateAfterTransformModeChange();
      }
    };

    SwingWidgetUtilities.invokeAndWaitSafely(runnable);
  }

  public void setViewerHideROI(final boolean bool) {
    this.hideROI = bool;
  }

  public void setViewerLocation(final Point aPoint) {
    this.frame.setLocation(aPoint.x, aPoint.y);
  }

  public void setViewerSize(final int val) {
    this.frame.changeSize(val);
  }

  public void setViewOptionAngle(final boolean show) {
    // Each view option is recorded for scripting before it is applied, with its name and value
    // converted through ScriptUtils.
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Angle"), ScriptUtils.convertBoolean(show)});

    if (show) {
      // The angle shape is created once and shared by all three slice views; later calls only
      // update its slice direction.
      if (this.angleShape == null) {
        final Line2D.Double startLine = new Line2D.Double(0, 0, 1, 1);
        this.angleShape = new LOIOrthogonal(startLine.getPathIterator(null), 0, 4, this, this);
        // The start line gives two points; this adds the third vertex the angle needs.
        this.angleShape.getPoints().add(new Point(2, 2));
        this.initializeAngle();
        this.axialImage.setAngleShape(this.angleShape);
        this.coronalImage.setAngleShape(this.angleShape);
        this.sagittalImage.setAngleShape(this.angleShape);
      }
      this.angleShape.setSliceDirection(this.getMainSliceDirection());
    }

    this.showLineAngle = show;
    this.axialImage.setShowLineAngle(this.showLineAngle);
    this.coronalImage.setShowLineAngle(this.showLineAngle);
    this.sagittalImage.setShowLineAngle(this.showLineAngle);
    this.repaint();
  }

  public void setViewOptionDicomOverlay(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Annotations"), ScriptUtils.convertBoolean(bool)});
    this.showDicomOverlay = bool;
    this.mango.setViewDicomOverlay(bool);
    this.clearDicomOverlay();
    this.updateViewer();
  }

  public void setViewOptionDisplayOrthoTall() {
    // Display layout choices are recorded with a literal "True" because they only turn a layout
    // on.
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Orthogonal (Tall)"), "True"});

    // Reads orthoWide before it is reset below; the new frame size depends on the layout being
    // left.
    int size = 0;
    if (this.orthoWide) {
      size = this.getHeight();
    } else {
      size = this.getWidth();
    }

    this.singleSliceMode = false;
    this.orthoSliceMode = true;
    this.orthoWide = false;
    // View modes passed to mango: 0 orthogonal tall, 1 orthogonal wide, 2 single slice.
    this.mango.setViewMode(0);
    this.frame.changeSize(size);

    // Transforms are recalculated only after the mode flags and frame size are set, so they
    // describe the new layout.
    this.calculateScreenSliceTransforms();
    this.updateViewer();
  }

  public void setViewOptionDisplayOrthoWide() {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Orthogonal (Wide)"), "True"});

    this.singleSliceMode = false;
    this.orthoSliceMode = false;
    this.orthoWide = true;
    this.mango.setViewMode(1);
    this.frame.changeSize(this.frame.getWidth());

    this.calculateScreenSliceTransforms();
    this.updateViewer();
  }

  public void setViewOptionDisplaySlice() {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Slice"), "True"});

    // Reads orthoWide before it is reset below; the new frame size depends on the layout being
    // left.
    int size = 0;
    if (this.orthoWide) {
      size = this.getHeight();
    } else {
      size = this.getWidth();
    }

    this.singleSliceMode = true;
    this.orthoSliceMode = false;
    this.orthoWide = false;
    this.mango.setViewMode(2);
    this.frame.changeSize(size);

    this.calculateScreenSliceTransforms();
    this.updateViewer();
  }

  public void setViewOptionLabels(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Labels"), ScriptUtils.convertBoolean(bool)});
    this.showLabels = bool;
    this.mango.setViewLabels(bool);
    this.updateViewer();
  }

  public void setViewOptionLowerCrosshairs(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Lower Crosshairs"), ScriptUtils.convertBoolean(bool)});
    this.showLowerCrosshairs = bool;
    this.lowerImageLeft.setShowCrosshairs(bool);
    this.lowerImageRight.setShowCrosshairs(bool);
    this.mango.setViewLowerCrosshairs(bool);
    this.repaint();
  }

  public void setViewOptionMainCrosshairs(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Main Crosshairs"), ScriptUtils.convertBoolean(bool)});
    this.showMainCrosshairs = bool;
    this.mainImage.setShowCrosshairs(bool);
    this.mango.setViewMainCrosshairs(bool);
    this.repaint();
  }

  public void setViewOptionOrientation(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Orientation"), ScriptUtils.convertBoolean(bool)});
    this.showOrientation = bool;
    this.axialImage.setShowOrientation(bool);
    this.coronalImage.setShowOrientation(bool);
    this.sagittalImage.setShowOrientation(bool);
    this.mango.setViewOrientation(bool);
    this.repaint();
  }

  public void setViewOptionROIEdge(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("ROI Edge"), ScriptUtils.convertBoolean(bool)});
    this.showROIEdge = bool;
    this.mango.setViewROIEdge(bool);
    // Turning the edge on un-hides ROIs; turning it off does not hide them again.
    if (bool) {
      this.hideROI = false;
    }
    this.updateViewer();
    this.updateSurface();
  }

  public void setViewOptionROIMask(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("ROI Mask"), ScriptUtils.convertBoolean(bool)});
    this.showROIMask = bool;
    this.mango.setViewROIMask(bool);
    // Turning the mask on un-hides ROIs; turning it off does not hide them again.
    if (bool) {
      this.hideROI = false;
    }
    this.updateViewer();
    this.updateSurface();
  }

  public void setViewOptionROIStats(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("ROI Slice Stats"), ScriptUtils.convertBoolean(bool)});

    this.showROISliceStats = bool;
    this.mango.setViewROIStats(bool);
    this.updateViewer();
  }

  public void setViewOptionRuler(final boolean show) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Ruler"), ScriptUtils.convertBoolean(show)});

    if (show) {
      // Created once and shared by all three slice views; later calls only update its slice
      // direction.
      if (this.rulerShape == null) {
        final Line2D.Double startLine = new Line2D.Double(0, 0, 1, 1);
        this.rulerShape = new LOIOrthogonal(startLine.getPathIterator(null), 0, 5, this, this);
        this.initializeRuler();
        this.axialImage.setRulerShape(this.rulerShape);
        this.coronalImage.setRulerShape(this.rulerShape);
        this.sagittalImage.setRulerShape(this.rulerShape);
      }
      this.rulerShape.setSliceDirection(this.getMainSliceDirection());
    }

    this.showLineLength = show;
    this.axialImage.setShowLineLength(this.showLineLength);
    this.coronalImage.setShowLineLength(this.showLineLength);
    this.sagittalImage.setShowLineLength(this.showLineLength);
    this.repaint();
  }

  public void setViewOptionShowAllOverlays(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("All Overlays"), ScriptUtils.convertBoolean(bool)});
    // The current-overlay flag is always passed as false here.
    this.setShowOverlay(false, bool);
  }

  public void setViewOptionShowCurrentOverlay(final boolean bool) {
    this.recordAction("setMenuOption",
        new String[]{ScriptUtils.convertString("Current Overlay"), ScriptUtils.convertBoolean(bool)});
    // The all-overlays flag is always passed as false here.
    this.setShowOverlay(bool, false);
  }

  /**
   * Only the first call takes effect; a later call logs an error and leaves the current volume,
   * listeners and screen volumes untouched.
   */
  public void setVolume(final Volume aVol) {
    if (this.volume == null) {
      this.volume = aVol;
      this.volume.setUser(this);
      this.volume.addListener(this);
      this.volume.setLabelListener(this);

      // A temporary file serves as the loaded URI.
      URI loadingURI = null;
      try {
        loadingURI = File.createTempFile("temp", null, Platform.getTempDir()).toURI();
      } catch (final IOException exception) {
        AppLogger.error(exception);
      }

      // A label read failure is logged and loading continues without stopping setup.
      try {
        this.volume.readLabelData();
      } catch (final UnsupportedEncodingException exception) {
        AppLogger.error(exception);
      }

      this.setLoadedURI(loadingURI);
      this.volume.setProgressBarListener(this.toolBox);
      this.setOrientationCertainty(this.volume.getOrientationCertainty());
      this.setLongestDim();
      // Must follow setLoadedURI, since the base ScreenVolume is built with getLoadedURI().
      this.baseScreenVolume = new ScreenVolume(this.volume, this.getLoadedURI(), "Grayscale", true);

      final VolumeRangeOp rangeOp = new VolumeRangeOp(this, this.volume);
      final OperationBuilder<Range> builder = new OperationBuilder<Range>(this, rangeOp);

      // The range is computed synchronously so updateMaxMin below receives a finished Range before
      // initializeViewer runs.
      final Range range = builder.runSynchronously();

      this.volume.updateMaxMin(range.getMax(), range.getMin());

      this.initializeViewer(true);
    } else {
      AppLogger.error("volume already exists!");
    }
  }

  public void setVolumeDisplayAlpha(final ImageVolume volume,
                                    final double alpha) {
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        SliceViewer.this.toolBox.setAlpha(SliceViewer.this.findOverlay((Volume) volume), alpha);
        SliceViewer.this.updateViewer();
      }
    };
    SwingWidgetUtilities.invokeAndWaitSafely(runnable);
  }

  public void setVolumeDisplayColorTable(final ImageVolume volume, final String colorTable) {
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        ScreenVolume screenVol = SliceViewer.this.findOverlay((Volume) volume);
        // A volume that is not a displayed overlay falls back to the base volume.
        if (screenVol == null) {
          screenVol = SliceViewer.this.getBaseScreenVolume();
        }

        /*
         * If the volume is the base ScreenVolume, go ahead and chose the Main button. Otherwise,
         * find the index that the overlay is stored at.
         */
        if (screenVol == SliceViewer.this.getBaseScreenVolume()) {
          SliceViewer.this.mango.getToolBox().doOverlayButtonChosen(0);
        } else {
          SliceViewer.this.mango.getToolBox().doOverlayButtonChosen(
              SliceViewer.this.overlayManager.getIndex(screenVol) + 1);
        }

        // Apply the color table through the toolbox.
        SliceViewer.this.toolBox.setLUT(colorTable);

        SliceViewer.this.updateViewer();
      }
    };

    SwingWidgetUtilities.invokeAndWaitSafely(runnable);
  }

  public void setVolumeDisplayHidden(final ImageVolume volume,
                                     final boolean hidden) {
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // Acts only on volumes found by findOverlay.
        final ScreenVolume screenVol = SliceViewer.this.findOverlay((Volume) volume);
        screenVol.setHidden(hidden);
        SliceViewer.this.toolBox.updateHidden();
        SliceViewer.this.updateViewer();
      }
    };

    SwingWidgetUtilities.invokeAndWaitSafely(runnable);
  }

	//View
	/**
	 * Change the display index of an overlay volume and make that overlay the current, visible one.
	 * Does nothing for the base volume.
	 */
	public void setVolumeDisplayIndex(final ImageVolume volume, final int index)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				//The base volume has no overlay index
				if(volume == getBaseVolume())
					return;

				ScreenVolume screenVol = findOverlay((Volume) volume);

				// The caller's index is one-based and the overlay manager's is zero-based, so
				// index 1 becomes overlay position 0.
				overlayManager.setOverlayIndex(screenVol, index - 1);

				setCurrentScreenVolume(screenVol);
			
				// The overlay is unhidden so the newly current volume is visible even if it was
				// hidden before.
				screenVol.setHidden(false);
			 	mango.getToolBox().updateAfterOverlayIndexChange();
			}
		};
		
		// Blocks the caller until the change has run on the Swing thread.
		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	public void setVolumeDisplayRange(final ImageVolume volume, final double screenMin, final double screenMax)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				ScreenVolume screenVol = findOverlay((Volume) volume);

				// A volume that is not an overlay is treated as the base volume.
				if(screenVol == null)
					screenVol = getBaseScreenVolume();
	
				screenVol.setScreenMin(screenMin);
				screenVol.setScreenMax(screenMax);

				toolBox.updateTextFields();

				updateViewer();
			}
		};
		
		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	public void setVoxelDisplayMode(boolean voxelDisplayMode)
	{
		this.voxelDisplayMode = voxelDisplayMode;
	}

	public void setVoxelValue(Coordinate coor, int seriesPoint, double value) {
		
		volume.putVoxelValueAtIndex(coor.xInt, coor.yInt, coor.zInt, seriesPoint, value);

		// Widens the screen range so the written value is not clipped in the display. Only the
		// bound it exceeds is moved.
		if (value > baseScreenVolume.getScreenMax())
			baseScreenVolume.setScreenMax(value);
		else if (value < baseScreenVolume.getScreenMin())
			baseScreenVolume.setScreenMin(value);


		// The image must be marked dirty before the forced update, or the redraw may use the old
		// pixels.
		volume.setImageAsDirty();
		forceImageUpdate();
		updateViewer();
	}

	//Zoom
	/**
	 * Change the zoom factor, clamped to the range 1 to 10.
	 */
	public void setZoomFactor(double originalVal, boolean sync)
	{
		double val = originalVal;

		if(val > ZOOM_FACTOR_MAX)
			val = ZOOM_FACTOR_MAX;
		else if(val < ZOOM_FACTOR_MIN)
			val = ZOOM_FACTOR_MIN;

		// Nearly equal values skip the costly redraw. The sync below still runs either way.
		if(!MathUtilities.essentiallyEqual(zoomFactor, val))
		{
		
			zoomFactor = val;
			// Returning to no zoom resets pan and the previous zoom, so the next zoom starts
			// centred.
			if (zoomFactor == 1.0) {
				panAmountZ = panAmountY = panAmountX = 0;
				zoomFactorPrevious = 1;
			}
				
	
			forceImageUpdate();
	
			// All three slice transforms depend on the zoom factor and must be rebuilt before the
			// viewer redraws.
			axialImage.updateTransforms();
			coronalImage.updateTransforms();
			sagittalImage.updateTransforms();
			
			updateViewer();
			updateROISlices();
			repaint();
		}
		
		if(sync && viewerSyncer.isZoom())
			viewerSyncer.syncZoom(this);
	}

	public void setZoomFactorPrevious(double val) {
		zoomFactorPrevious = val;
	}

	public void setZoomLocation(int xLoc, int yLoc, int sliceDirection) {
		// The zoom centre can only be picked while the view is not zoomed.
		if (zoomFactor == 1) {
			// Direction 0 (axial): screen x,y map to volume x,y, and z is the current axial slice.
			// Direction 1 (coronal): screen y maps to z. Direction 2 (sagittal): screen x maps to
			// y and screen y to z.
			if(sliceDirection == 0) {
				zoomLocX = xLoc;
				zoomLocY = yLoc;
				zoomLocZ = getAxialSliceNumber();
			}
			else if(sliceDirection == 1) {
				zoomLocX = xLoc;
				zoomLocY = getCoronalSliceNumber();
				zoomLocZ = yLoc;
			}
			else if(sliceDirection == 2) {
				zoomLocX = getSagittalSliceNumber();
				zoomLocY = xLoc;
				zoomLocZ = yLoc;
			}
			axialImage.updateTransforms();
			coronalImage.updateTransforms();
			sagittalImage.updateTransforms();
		}
	}

	public void setZoomLocation() {
		if (zoomFactor == 1) {
			Coordinate coor = getCurrentIndex();
			zoomLocX = coor.xInt;
			zoomLocY = coor.yInt;
			zoomLocZ = coor.zInt;
		}
	}

	@Override
	public void shapeAdded(LOIShape shape)
	{
		shapeAdded(shape, true);
	}

	@Override
	public void shapeChanged(LOIShape aShape)
	{
		// A non-null parent frame means the tool window is open. Closed tools are not notified.
		if(crosssection.getParentFrame() != null)
			crosssection.shapeChanged(aShape);
		
		if(timeseries.getParentFrame() != null)
			((TimeseriesTool) timeseries.getParentFrame()).roiChanged(aShape);
		
		// The surface viewer may not exist. It only follows shapes when syncing is on.
		if(surfaceRender != null && surfaceRender.isSyncingShapes())
			surfaceRender.updateROILine(aShape);
	}

	@Override
	public void shapeDeleted(LOIShape shape)
	{
		shapeDeleted(shape, true);
	}

	@Override
	public void shapeLabelChanged(LOIShape shape)
	{
		if(roiInspector != null && roiInspector.isVisible())
			roiInspector.updateLabels();
	}

	@Override
	public void shapeSelectionChanged()
	{
		if(crosssection.getParentFrame() != null)
			crosssection.shapeSelectionChanged();
		
		if(timeseries.getParentFrame() != null)
			((TimeseriesTool) timeseries.getParentFrame()).selectionChanged();
	}

	//Analyze
    /**
     * Shows a modal dialog that adds a shape ROI and optionally labels it.
     */
    public void showAddROIDialog()
	{
		AddROIDialog dialog = new AddROIDialog(this);
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Add ROI", -1);
		int selection = jopf.show();

		if(selection == JOptionPane.OK_OPTION)
		{
			doActionAddShapeROI(dialog.getShapeSize(), dialog.isCube(), dialog.isSphere());

			String labelText = dialog.getLabelText();
			
			// Blank or empty label text leaves the newly added ROI unlabelled.
			if(StringUtils.isNotBlank(labelText))
				setLabel(roiManager.getROI(roiManager.getCurrentROI()), labelText);
		}
	}

    /**
     * Show a dialog box asking for the size of the closing.
     */
    public void showCloseROIDialog()
	{
		SimpleDialog dialog = new SimpleDialog("Size", String.valueOf(getROIManager().getKernelSize()));
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Close ROI", 3);
		int selection = jopf.show();
		
		if (selection == JOptionPane.OK_OPTION)
		{
			try
			{
				int kernel = Integer.parseInt(dialog.getResult());

				//round up to nearest odd number
				kernel = (kernel / 2 * 2 + 1);

				// Storing the rounded size makes it the default offered by the next morphology
				// dialog. For example, entering 4 stores 5.
				getROIManager().setKernelSize(kernel);

				if(isMultiSliceMode())
					doActionCloseSelected3D(kernel);
				else
					doActionClose2D(getMainSliceNumber(), getMainSliceDirection(), kernel);
			}
			catch (NumberFormatException ex)
			{
				// A non-numeric size is only logged. No operation runs.
				AppLogger.info(ex);
			}
		}
	}

    public void showClusterAnalysisTool()
	{
		ClusterAnalysisTool ca = getClusterAnalysis();
		
		if(ca == null)
			ca = makeClusterAnalysis();
		
		ca.setVisible(true);
		ca.toFront();
	}

    public void showCrosssectionTool()
	{
		// Recorded before the tool opens, so scripts replay the menu choice even when the tool is
		// only brought to front.
		recordAction("selectMenuOption", new String[] {ScriptUtils.convertString("Cross-section")});
		Crosssection crosssection = getCrosssection();
		
		if(crosssection != null)
		{
			JFrame dialog = crosssection.getParentFrame();
			
			// No parent frame means the tool is closed, so a new tool window is built. Otherwise
			// the open one is raised.
			if(dialog == null)
				new CrosssectionTool(mango, this);
			else
				dialog.toFront();
		}
	}

    /**
     * Show a dialog box asking for the size of the dilation.
     */
    public void showDilateDialog()
	{
		SimpleDialog dialog = new SimpleDialog("Size", String.valueOf(getROIManager().getKernelSize()));
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Dilate ROI", 3);
		int selection = jopf.show();
		
		if (selection == JOptionPane.OK_OPTION)
		{
			try
			{
				int kernel = Integer.parseInt(dialog.getResult());

				//round up to nearest odd number
				kernel = (kernel / 2 * 2 + 1);
				
				getROIManager().setKernelSize(kernel);

				if(isMultiSliceMode())
					doActionDilateSelected3D(kernel);
				else
					doActionDilateSelected2D(getMainSliceNumber(), getMainSliceDirection(), kernel);
			}
			catch (NumberFormatException ex)
			{
				AppLogger.info(ex);
			}
		}
	}

    /**
     * Show a dialog box asking for the size of the erosion.
     */
    public void showErodeDialog()
	{
		SimpleDialog dialog = new SimpleDialog("Size", String.valueOf(getROIManager().getKernelSize()));
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Erode ROI", 3);
		int selection = jopf.show();

		if (selection == JOptionPane.OK_OPTION)
		{
			try
			{
				int kernel = Integer.parseInt(dialog.getResult());
				
				//round up to nearest odd number
				kernel = (kernel / 2 * 2 + 1);

				getROIManager().setKernelSize(kernel);

				if(isMultiSliceMode())
					doActionErodeSelected3D(kernel);
				else
					doActionErodeSelected2D(getMainSliceNumber(), getMainSliceDirection(), kernel);
			}
			catch (NumberFormatException ex)
			{
				AppLogger.info(ex);
			}
		}
	}

	//Help/info
	
	@Override
	public void showErrorDialog(String message, String title)
	{
		mango.showErrorDialog(message, title);
	}

	@Override
	public void showErrorMessage(String message, String title)
	{
		showErrorDialog(message, title);
	}

    public void showFile()
	{
		recordAction("selectMenuOption", new String[] {ScriptUtils.convertString("Show File")});
		URI uri = getCurrentScreenVolume().getURI();
		
		// Non-file URIs have nothing to reveal on the desktop and are ignored.
		if(FileUtilities.uriIsFile(uri))
			DesktopUtilities.revealAndSelect(new File(uri));
	}

    public void showHistogramTool(boolean runAuto)
	{
		recordAction("selectMenuOption", new String[] {ScriptUtils.convertString("Histogram")});
		HistogramPanel histogram = getHistogram();
		
		if(histogram != null)
		{
			HistogramTool dialog = (HistogramTool) histogram.getParentFrame();
			
			// A new tool takes runAuto in its constructor. An open tool is raised and runs again
			// only when runAuto is set.
			if(dialog == null)
			{
				new HistogramTool(mango, this, runAuto);
			}
			else
			{
				dialog.toFront();
				
				if(runAuto)
					dialog.run();
			}
		}
	}

	public void showImageCalculatorDialog()
	{
		VolumeManager[] openVolumesList = mango.getCompatibleOpenVolumeManagers(64, this);
		
		// discard and recreate the dialog each time
		if (imageCalc != null)
		{
			imageCalc.getFrame().setVisible(false);
			imageCalc.getFrame().dispose();
			imageCalc = null;
		}
		
		// A fresh dialog picks up the current list of compatible open volumes.
		imageCalc = new ImageCalculatorTool(mango, this, openVolumesList);
	}

	public void showImageInfoDialog()
	{
		recordAction("selectMenuOption", new String[] {ScriptUtils.convertString("Image Info")});
		
		// The info dialog is built once and reused. It keeps the screen volume it was first given.
		if(imageInfo == null)
			imageInfo = new ImageInfoDialog(this, getScreenVolume());

		imageInfo.setVisible(true);
	}

    public void showLayoutTool(boolean silent)
	{
		// Each call replaces the previous layout tool.
		layout = new Layout(mango, this, silent);
	}

	public void showLogicalManager(boolean preventProcessOnOpen)
	{
		LogicalAnalysisTool logicalManager = getLogicalManager();
		
		if(logicalManager == null)
			logicalManager = makeLogicalManager();
		
		logicalManager.setPreventProcessOnOpen(preventProcessOnOpen);
		logicalManager.setVisible(true);
		logicalManager.toFront();
	}

    /**
     * Show a dialog box asking for the size of the opening.
     */
    public void showOpenROIDialog()
	{
		SimpleDialog dialog = new SimpleDialog("Size", String.valueOf(getROIManager().getKernelSize()));
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Open ROI", 3);
		int selection = jopf.show();
		
		if (selection == JOptionPane.OK_OPTION)
		{
			try
			{
				int kernel = Integer.parseInt(dialog.getResult());

				//round up to nearest odd number
				kernel = (kernel / 2 * 2 + 1);
				
				getROIManager().setKernelSize(kernel);

				if(isMultiSliceMode())
					doActionOpenSelected3D(kernel);
				else
					doActionOpen2D(getMainSliceNumber(), getMainSliceDirection(), kernel);
			}
			catch (NumberFormatException ex)
			{
				AppLogger.info(ex);
			}
		}
	}

	public void showOverlayOntoDialog()
	{
		SliceViewer[] compatible = Mango.getAllSliceViewers(this, false);
		OverlayOntoDialog dialog = new OverlayOntoDialog(this, compatible);
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Overlay Onto", -1, null);
		int selection = jopf.show();
		
		if(selection == JOptionPane.OK_OPTION)
		{
			// The first script argument is left null.
			recordAction("addOverlayOnto", new String[] {null, ScriptUtils.convertString(dialog.getLookupTable())}, true);
			
			SliceViewer baseViewer = dialog.getViewer();
			
			if(baseViewer != null)
			{
				baseViewer.frameToFront();
				// When close-viewer is selected, this viewer is passed along so it can be closed
				// once its volume is overlaid elsewhere.
				baseViewer.loadOverlayScreenVolume(getVolume(), getLoadedURI(), dialog.getLookupTable(), dialog.isCloseViewerSelected() ? this : null, false, false);
			}
		}
	}

	public void showPropagateROIDialog()
	{
		int sliceDirection = this.getMainSliceDirection();
		int sliceIndex = this.getMainSlicePosition();
		
		int slices = 0;
		
		// Slice count along the viewing axis: axial uses Z, coronal Y, sagittal X. Any other
		// direction leaves it 0.
		if (sliceDirection == 0)
			slices = this.getVolume().getImageDimensions().getZ();
		else if (sliceDirection == 1)
			slices = this.getVolume().getImageDimensions().getY();
		else if (sliceDirection == 2)
			slices = this.getVolume().getImageDimensions().getX();
		
		PropagateROIDialog dialog = new PropagateROIDialog(slices, sliceIndex, sliceDirection);
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Propagate ROI", 3);
		int selection = jopf.show();
        
        if (selection == JOptionPane.OK_OPTION)
            doActionPropogateROI(dialog.getStartSlice(), dialog.getEndSlice());
	}

    public void showRankFilterDialog()
	{
        RankFilterDialog dialog = new RankFilterDialog();
		MangoFocusableOptionPane jopf = null;
		
		// In an applet the option pane is parented to the applet instead of a frame.
		if(mango.isApplet())
			jopf = new MangoFocusableOptionPane((MangoFocusableOptionPaneUser) Mango.getMangoApplet(), dialog, "Rank Filter", -1);
		else
			jopf = new MangoFocusableOptionPane(getFrame(), dialog, "Rank Filter", -1);
		
		int selection = jopf.show(true);
        
        if (selection == JOptionPane.OK_OPTION)
        {
        	int rankType = dialog.getRankType();
        	int dimType = dialog.getDimensionType();
        	String sizeText = dialog.getSizeString();
        	// If the text fails to parse, size stays 0 and no filter runs.
        	int size = 0;

            try
            {
	        	size = Integer.parseInt(sizeText);
	        	
	        	// Negative sizes are made positive, then even sizes are bumped to odd. For
	        	// example, "4" becomes 5 and "-2" becomes 3.
	        	if(size < 0)
	        		size *= -1;
	        	
	        	if(size % 2 == 0)
	        		size++;
            }
            catch (NumberFormatException ex)
            {
                AppLogger.info(ex);
            }
            
            // Sizes below 3 do nothing. For example, "1" and unparseable text are both dropped
            // here.
            if(size >= 3)
            {
            	AbstractFilterRank filter = null;
            	
            	// Dimension type 1 filters over time, 2 within a slice, and 4 over the whole
            	// volume.
            	if(dimType == 1)
					filter = new FilterRankTime(rankType, size);
				else if(dimType == 2)
					filter = new FilterRankSlice(rankType, size);
				else if(dimType == 4)
					filter = new FilterRankVolume(rankType, size);
            	
            	doOperationRankFilterImage(filter);
            }
        }
	}

    public void showReflectDialog()
	{
	    ReflectROIDialog dialog = new ReflectROIDialog(this);
	    MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Reflect ROI", -1);
	    
	    int selection = jopf.show();
	    
	    if (selection == JOptionPane.OK_OPTION)
	    {
	     	// Multi-slice mode reflects the whole ROI. Otherwise only the current slice is
	     	// reflected.
	     	if(isMultiSliceMode())
				doActionReflection(dialog.isVertical());
	     	else
				doActionReflectionSlice(dialog.isVertical());
	    }
	}

	public void showROIComponentAnalysisTool()
	{
		ClusterROIAnalysisTool ca = getClusterROIAnalysis();
		
		// Analysis tools are created lazily on first use and then reused.
		if(ca == null)
			ca = makeClusterROIAnalysis();
		
		ca.setVisible(true);
		ca.toFront();
	}

    public void showROIInspector()
	{
		ROIInspectorTool roiCounts = getROICounts();
		
		if(roiCounts == null)
			roiCounts = makeROICounts();
		
		roiCounts.setVisible(true);
		roiCounts.toFront();
	}

	public void showROILogicCalculator() {
		final ROICalculatorDialog dialog = new ROICalculatorDialog(this);
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "ROI Logic Calculator", JOptionPane.DEFAULT_OPTION, null);

		final JOptionPane jop = jopf.getJOptionPane();

		//have to customize the ok/cancel listeners
		JButton buttonOk = new JButton("Done");
		// Done ends the dialog with OK_OPTION. Calculate does not close it, so several expressions
		// can be run in one session.
		buttonOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);
			}
		});
		
		JButton buttonCalculate = new JButton("Calculate");
		buttonCalculate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Calculate is ignored while the viewer is in its working state.
				if(isInWorkingState())
					return;

				String input = dialog.getResults();

				if(StringUtils.isNotBlank(input)) {
					// The raw input is recorded before validation, so rejected expressions are
					// recorded too.
					recordAction("runOperationROILogic" , new String[] { ScriptUtils.convertString(input) , String.valueOf(dialog.getROIColor()) } , true);
					String operationString = input;
					// Replacements are made against the ROI manager. The untouched input is kept
					// so it can be set on the tree as the original operation.
					operationString = ROIOperationTreeNode.makeReplacements(operationString, roiManager);

					// check for validity
					int operatorCountCode = ROIOperationTreeNode.hasValidNumOperators(operationString);
					if(operatorCountCode > 0) {
						showErrorDialog("An operator is missing in that expression!", "ROI Operation Failed");
					} else if(operatorCountCode < 0) {
						showErrorDialog("An operand is missing in that expression!", "ROI Operation Failed");
					} else if( ! ROIOperationTreeNode.isValidString(operationString)) {
						showErrorDialog("Invalid characters found in expression!", "ROI Operation Failed");
					} else if( ! ROIOperationTreeNode.hasValidParentheses(operationString)) {
						showErrorDialog("Not all parentheses close in that expression!", "ROI Operation Failed");
					} else {
						// now we can construct the tree	
						ROIOperationTreeNode startNode = ROIOperationTreeNode.makeOperationTree(operationString);
						boolean isValid = ROIOperationTreeNode.isValidStartNode(startNode);

						if(startNode == null || ! isValid) {
							showErrorDialog("Could not process that expression!", "ROI Operation Failed");
						} else {
							startNode.setOriginalOperation(input);

							// Outside multi-slice mode the operation is limited to the main slice
							// number and direction.
							if(isMultiSliceMode())
								doOperationROI(startNode, dialog.getROIColor(), false);
							else
								doOperationROI(startNode, dialog.getROIColor(), getMainSliceNumber(), getMainSliceDirection(), false);
						}
					}
				}
			}
		});

		Object[] options = { buttonOk , buttonCalculate };
		jopf.setOptions(options);
		// Calculate is the initial button.
		jopf.setInitialValue(buttonCalculate);

		jopf.show(true);
	}

	/**
	 * Brings up a GUI for editing the static labels associated with ROIs
	 */
	public void showROIStaticLabelDialog() {
		EditROILabelDialog dialog = new EditROILabelDialog(this, roiManager.getLabels(), 0);
		MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Edit ROI Labels", JOptionPane.DEFAULT_OPTION, null);
		jopf.setFocusableItem(dialog);

		int selection = jopf.show();

		// Labels are saved, the ROI manager marked dirty and the viewer refreshed only on OK.
		if(selection == JOptionPane.OK_OPTION) {
			dialog.saveLabels();
			roiManager.setDirty(true);
			labelChanged();
			updateViewer();
		}
	}

	public void showSeriesTool() {
		//record
		recordAction("selectMenuOption", new String[]{ScriptUtils.convertString("Series")});

		//get dialog and check
		Timeseries timeseries = getTimeseries();
		if(timeseries != null) {
			JFrame dialog = timeseries.getParentFrame();
			//create new or bring to front
			if(dialog == null)
				new TimeseriesTool(mango, this);
			else
				dialog.toFront();
		}
	}

	public void showShrinkWrapROIDialog() {
		ScreenVolume screenVol = getCurrentScreenVolume();

		// Converts the LUT minimum back to data units. For example, minLUT 64, ratio 0.5 and
		// screenMin 100 give 64 / 0.5 + 100 = 228.
		double min = screenVol.getMinLUT() / screenVol.getScreenRatio() + screenVol.getScreenMin();

		final ShrinkWrapDialog dialog = new ShrinkWrapDialog(this, FORMATTER.format(min));
		MangoFocusableOptionPane optionPane = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Shrink Wrap", JOptionPane.DEFAULT_OPTION);
		optionPane.setFocusableItem(dialog);

		int selection = optionPane.show();

		if(selection == JOptionPane.OK_OPTION) { 
			// Without a threshold the lower bound is -Double.MAX_VALUE, so every finite value
			// passes. The field text must parse as a double.
			double minResult = dialog.isThreshold() ? Double.parseDouble(dialog.getMin()) : -Double.MAX_VALUE;
			// Shrink wrap has no upper bound.
			double maxResult = Double.MAX_VALUE;

			//boolean choices
			boolean isRange = false;
			boolean isShrinkWrap = true;
			boolean isConvexHull = false;
			boolean isPercentMax = dialog.isPercentMax();
			boolean isExcludeZero = false;
			boolean isSeries = roiManager.isUsing4dROI();
			boolean isDynamicThreshold = dialog.isDynamicThreshold();

			int direction = dialog.getSliceDirection();

			// The ROI buffer's series mode is set before the threshold runs, matching the isSeries
			// flag passed to it.
			roiManager.updateROIBufferSeries(isSeries);
			doThresholdToROI(minResult, maxResult, isRange, isShrinkWrap, isConvexHull, isPercentMax, isExcludeZero, isSeries, isDynamicThreshold, direction, true, null);
		}
	}

	public void showSnapshotDialog() {
		new Snapshot(this, this);
	}

	/**
	 * Brings up a GUI allowing the parameters of threshold to ROI conversion to be specified
	 */
	public void showThresholdToROIDialog() {
		//get current min/max
		ScreenVolume screenVol = getCurrentScreenVolume();

		double min = screenVol.getMinLUT() / screenVol.getScreenRatio() + screenVol.getScreenMin();
		double max = screenVol.getMaxLUT() / screenVol.getScreenRatio() + screenVol.getScreenMin();

		//create the dialog
		ThresholdToROIDialog dialog = new ThresholdToROIDialog(this, FORMATTER.format(min), FORMATTER.format(max), true, true);	

		MangoFocusableOptionPane optionPane = new MangoFocusableOptionPane(getViewerFrame(), dialog, "Threshold to ROI", JOptionPane.DEFAULT_OPTION);
		dialog.setDialog(optionPane);
		optionPane.setFocusableItem(dialog);

		int selection = optionPane.show();

		if(selection == JOptionPane.OK_OPTION) { 
			double minResult = Double.parseDouble(dialog.getMin());
			// The max field is read only for a range. Otherwise there is no upper bound.
			double maxResult = dialog.isRange() ? Double.parseDouble(dialog.getMax()) : Double.MAX_VALUE;

			//boolean choices
			boolean isRange = dialog.isRange();
			boolean isShrinkWrap = dialog.isShrinkWrap();
			boolean isConvexHull = dialog.isConvexHull();
			boolean isPercentMax = dialog.isPercentMax();
			boolean isExcludeZero = dialog.isExcludeZero();
			boolean isSeries = dialog.isSeries();
			boolean isDynamicThreshold = dialog.isDynamicThreshold();

			int direction = dialog.getSliceDirection();

			//obtain the out label name, if any
			String labelText = dialog.getLabelText();

			// The series mode is set first so the buffer matches the isSeries flag passed below.
			roiManager.updateROIBufferSeries(isSeries);
			doThresholdToROI(minResult, maxResult, isRange, isShrinkWrap, isConvexHull, isPercentMax, isExcludeZero, isSeries, isDynamicThreshold, direction, false, labelText);
		}
	}

	/**
	 * Opens the Edit Transform dialog
	 */
	public void showTransformManualPanel() {
		// Transform use is switched on for the base volume before the dialog is shown.
		baseScreenVolume.setUsingTransform(true);
		
		//show the edit transform dialog
		if(transformManualPanel == null)
			transformManualPanel = new EditTransformTool(mango, this);

		transformManualPanel.reconcileWithViewerTransformState();
		transformManualPanel.updateViewer(false);

		transformManualPanel.setVisible(true);
		transformManualPanel.toFront();	

		//record
		recordAction("selectMenuOption", new String[]{ScriptUtils.convertString("Transform...")});
		mango.getToolBox().reconcileTransformButton();
	}

	@Override
	public void showWarningDialog(String message, String title) {
		mango.showWarningDialog(message, title);
	}

	@Override
	public void showWarningMessage(String message, String title) {
		// Messages are shown as warning dialogs.
		showWarningDialog(message, title);
	}

	/**
	 * Replaces any running indeterminate progress bar with a new one
	 */
	public void startIndeterminateProgressBar() {
		// Runs through invokeLaterSafely. The previous bar is set to 100 before the field is
		// replaced.
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				if(pbIndeterminate != null)
					pbIndeterminate.setValue(100);

				pbIndeterminate = new ProgressBar(toolBox, "");
				pbIndeterminate.init(0, 0, 100);
				pbIndeterminate.setValue(1);
				pbIndeterminate.setIndeterminateMode(true);
			}
		};

		SwingWidgetUtilities.invokeLaterSafely(runner);
	}

	@Override
	public void surfaceFileRead(final boolean success, final Surface[] surfaces, final Vector<Shape> shapes, final String message) {
		// Building surfaces and showing the error dialog are both posted through
		// invokeLaterSafely.
		SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
			@Override
			public void run() {
				if(success)
					buildSurface(surfaces, shapes);
				else
					showErrorDialog(message, "Surface Import Error");
			}
		});
	}

	@Override
	public void surfaceFileWritten(boolean success, File file, String message) {}

	@Override
	public String toString() {
		return getImageTitle();
	}

	public void toFront() {
		frame.toFront();
	}

	/**
	 * Swap the position of the slice views, either clockwise or counterclockwise
	 */
	public void toggleSliceViews(boolean ccw) {
		// While navigation is disabled the layout is left unchanged and nothing is recorded.
		if(isNavigationDisabled()) {
			return;
		}
		
		mango.clearActivePolylines();
		
		// Crosshair visibility belongs to the screen position, not to the view. It is read before
		// the rotation and written back afterwards, so each position keeps its setting whichever
		// plane moves into it.
		boolean mainShow = mainImage.isShowCrosshairs();
		boolean leftShow = lowerImageLeft.isShowCrosshairs();
		boolean rightShow = lowerImageRight.isShowCrosshairs();
		
		// Clockwise: left goes to main, right goes to left, main goes to right. Counterclockwise:
		// main goes to left, right goes to main, left goes to right.
		if(!ccw) {
			ScreenSlice tempScreenSlice = mainImage;
			mainImage = lowerImageLeft;
			lowerImageLeft = lowerImageRight;
			lowerImageRight = tempScreenSlice;
			
			mainImage.setShowCrosshairs(mainShow);
			lowerImageLeft.setShowCrosshairs(leftShow);
			lowerImageRight.setShowCrosshairs(rightShow);
		} else { 
			ScreenSlice tempScreenSlice = lowerImageLeft;
			lowerImageLeft = mainImage;
			mainImage = lowerImageRight;
			lowerImageRight = tempScreenSlice;
			
			mainImage.setShowCrosshairs(mainShow);
			lowerImageLeft.setShowCrosshairs(leftShow);
			lowerImageRight.setShowCrosshairs(rightShow);
		}

		// Records the new main direction after the swap.
		recordAction("setSliceDirection", new String[]{String.valueOf(mainImage.getSliceDirection())});
		
		// Each view is told its new screen role.
		mainImage.setMainImageState(true, false, false);
		lowerImageLeft.setMainImageState(false, true, false);
		lowerImageRight.setMainImageState(false, false, true);
		
		// The ruler and angle shapes follow the new main direction.
		if(isShowingRuler()) {
			rulerShape.setSliceDirection(getMainSliceDirection());
		}
		
		if(isShowingAngle()) {
			angleShape.setSliceDirection(getMainSliceDirection());
		}

		updateSync();
		toolBox.updateMouseLabelOutOfBounds();

		// Slice transforms are recomputed before slices, ROIs, the cross section and the surface
		// are redrawn.
		calculateScreenSliceTransforms();
		updateScreenSlices();
		updateROISlices();
		crosssection.shapeSelectionChanged();
		updateSurface();
		repaint();

		//notify mango
		mango.setMainSliceDirection(mainImage.getSliceDirection());
		notifySliceDirectionListeners();
	}

	/**
	 * Arguments are the 4x4 matrix in row-major order, mRC meaning row R, column C. The volume
	 * must be a Volume for the casts below.
	 */
	public void transform(ImageVolume volume, double m00, double m01, double m02, double m03, double m10, double m11, double m12, double m13, double m20, double m21, double m22, double m23, double m30, double m31, double m32, double m33) {
		double[][] mat = new double[4][4];
		mat[0][0] = m00;
		mat[0][1] = m01;
		mat[0][2] = m02;
		mat[0][3] = m03;

		mat[1][0] = m10;
		mat[1][1] = m11;
		mat[1][2] = m12;
		mat[1][3] = m13;

		mat[2][0] = m20;
		mat[2][1] = m21;
		mat[2][2] = m22;
		mat[2][3] = m23;

		mat[3][0] = m30;
		mat[3][1] = m31;
		mat[3][2] = m32;
		mat[3][3] = m33;

		((Volume)volume).getImageTransform().updateTransform(mat);

		//notify of the change here
		ScreenVolume screenVol = findOverlay((Volume)volume);
		// The image transform is updated either way. The transform flag is set and the viewer
		// refreshed only when the volume is an overlay here. The flag is set only for a
		// non-identity matrix.
		if(screenVol != null) {
			addTransformPost();
			screenVol.setUsingTransform(!Transform.isIdentity(mat));
			updateViewer();
		}
	}

	public void translate(int xTrans, int yTrans) {
		// Nothing moves unless the main image allows translation, no progress bar is showing and
		// the viewer is not working.
		if(mainImage.canTranslate()) {
			if(!toolBox.isProgressBarShowing()) {
				if(!isInWorkingState()) {
					// Clipboard undo is cleared before any point, line or shape moves.
					resetAllClipboardsUndo();

					poiManager.translate(getMainSliceNumber(), getMainSliceDirection(), xTrans, yTrans, roiManager.getCurrentROI());

					// 0 = axial, 1 = coronal, 2 = sagittal
					int sd = getMainSliceDirection();
					// Any other direction moves no lines.
					if(sd == 0) {
						loiManagerAxial.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
					} else if(sd == 1) {
						loiManagerCoronal.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
					} else if(sd == 2) {
						loiManagerSagittal.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
					}

					boolean didOperation = mainImage.incrementShape(xTrans, yTrans, roiManager.getCurrentROI());

					// A full viewer update runs only when incrementShape reports no operation.
					if(!didOperation) {
						updateViewer();
					}
				}
			}
		}
	}

	public void updateActivePlanes(boolean updateSurface) {
		// Delegates to the two-argument overload with false as the first flag.
		updateActivePlanes(false, updateSurface);
	}

	/**
	 * Updates the keyboard accelerators for all of the menus
	 */
	public void updateAllAccelerators(String[] actions) {
		getViewerFrame().getViewerMenu().updateAllAccelerators(actions);

		// The surface and projection menus are updated only when those windows exist.
		if(surfaceRender != null)
			surfaceRender.getFrame().getMenu().updateAllAccelerators(actions);

		if(projection != null)
			projection.getMenu().updateAllAccelerators(actions);
	}

	@Override
	public void updateAllLines() {
		// Lines are sent only when a surface viewer exists and is syncing shapes. Null per-slice
		// arrays are skipped.
		if(surfaceRender != null && surfaceRender.isSyncingShapes()) {
			LOIShape[][] axialShapes = loiManagerAxial.getAll();
			LOIShape[][] coronalShapes = loiManagerCoronal.getAll();
			LOIShape[][] sagittalShapes = loiManagerSagittal.getAll();

			Vector<LOIShape> allShapes = new Vector<LOIShape>();

			for(LOIShape[] axialShape : axialShapes)
				if(axialShape != null)
					for(LOIShape element : axialShape)
						allShapes.add(element);
			for(LOIShape[] coronalShape : coronalShapes)
				if(coronalShape != null)
					for(LOIShape element : coronalShape)
						allShapes.add(element);
			for(LOIShape[] sagittalShape : sagittalShapes)
				if(sagittalShape != null)
					for(LOIShape element : sagittalShape)
						allShapes.add(element);

			surfaceRender.updateAllROILines(allShapes.toArray(new LOIShape[allShapes.size()]));
		}
	}

	@Override
	public void updateAllPoints() {
		// Points are sent only when a surface viewer exists and is syncing shapes.
		if(surfaceRender != null && surfaceRender.isSyncingShapes()) {
			surfaceRender.updateAllROIPoints(poiManager.getAllPOIs());
		}
	}

	public void updateAllViewers() {
		Mango.updateAllViewers();
	}

	public void updateCrosshairSelection(ScreenSlice aImage) {
		// A click in one view sets the other two views' slices from its in-plane position. Axial X
		// sets the sagittal slice and Y the coronal. Coronal X sets sagittal and Y axial. Sagittal
		// X sets coronal and Y axial. Crosshairs are placed only after this, because they read the
		// newly set slice numbers.
		if (aImage == axialImage) {
			coronalImage.setCurrentSlice(aImage.getCurrentY());
			sagittalImage.setCurrentSlice(aImage.getCurrentX());
			coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
					axialImage.getCurrentSlice());
			sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),
					axialImage.getCurrentSlice());
		} else if(aImage == coronalImage) {
			axialImage.setCurrentSlice(aImage.getCurrentY());
			sagittalImage.setCurrentSlice(aImage.getCurrentX());
			axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
					coronalImage.getCurrentSlice());
			sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),
					axialImage.getCurrentSlice());
		} else { //sagittal
			axialImage.setCurrentSlice(aImage.getCurrentY());
			coronalImage.setCurrentSlice(aImage.getCurrentX());
			axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
					coronalImage.getCurrentSlice());
			coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
					axialImage.getCurrentSlice());
		}

		updateSync();
	}

	public void updateCrosssection(Point2D aPoint, boolean isMM, int direction) {
		axialImage.updateCrosssectionMarker(aPoint, isMM, direction);
		coronalImage.updateCrosssectionMarker(aPoint, isMM, direction);
		sagittalImage.updateCrosssectionMarker(aPoint, isMM, direction);
		
		// Markers are updated in all three views, but only the main view is repainted.
		mainImage.repaint();
	}

	public void updateFrameMenu() {
		if(frame != null)
			frame.updateMenu();
	}

    /**
     * Updates the information (including graphics) of the histogram graph in
     * the information panel.
     */
    public void updateHistogram() {
        axialImage.updateHistogram();
        coronalImage.updateHistogram();
        sagittalImage.updateHistogram();
    }

    /**
     * Updates the image range when asked to do so explicitly.
     */
    public void updateImageRange() {
        // Recorded before the range work; false selects the single-volume range, while
        // updateSeriesRange records true.
        recordAction("setDisplayRangeToImageRange", new String[]{getScriptObjectName() + ".currentVolume", ScriptUtils.convertBoolean(false)}); //NOI18N
        // In global mode the base image range belongs to the toolbox. Other volumes compute their
        // own range asynchronously, and the result arrives later.
        if (toolBox.isGlobal()) {
            if (currentScreenVolume.isBaseImage()) {
                toolBox.updateGlobalRange();
            } else {
                currentScreenVolume.getVolume().findRangeVolumeAsync(currentScreenVolume);
            }
        } else {
            currentScreenVolume.getVolume().findRangeVolumeAsync(currentScreenVolume);
        }
    }

    public void updateMainImageCursor() {
        if (mainImage != null) {
            mainImage.updateCursor();
        }
    }

    /**
     * Updates the lookup tables of all overlays with the given maximum and
     * minimum.
     */
    public void updateOverlayGroupLUT(int max, int min) {
        // Null entries in the overlay array are skipped.
        ScreenVolume[] overlays = overlayManager.getAllOverlays();
        for (ScreenVolume overlay : overlays) {
            if (overlay != null) {
                overlay.getLookupTableManager().updateLUT(max, min);
            }
        }
    }

    /**
     * Updates the labels on the viewer when in radiological mode.
     */
    public void updateRadiologicalMode() {
        axialImage.updateLabelPositions();
        axialImage.updateFinalTransform();
        coronalImage.updateLabelPositions();
        coronalImage.updateFinalTransform();
        sagittalImage.updateLabelPositions();
        sagittalImage.updateFinalTransform();
    }

    /**
     * Updates the range of the base volume using updateRange(ScreenImage si),
     * below.
     */
    public void updateRange() {
        updateRange(baseScreenVolume);
    }

    /**
     * Update range for provided ScreenVolume. This assumes that the provided
     * ScreenImage is a ScreenVolume.
     */
    public void updateRange(ScreenImage si) {
        // Throws ClassCastException if the ScreenImage is not a ScreenVolume.
        ScreenVolume sv = (ScreenVolume) si;
        if (toolBox.isGlobal()) {
            if (sv.isBaseImage()) {
                toolBox.updateGlobalRange();
            } else {
                // Unlike updateImageRange, this computes the series range synchronously.
                sv.getVolume().updateMaxMin(sv, sv.getVolume().findRangeSeries());
            }
        } else {
            sv.getVolume().updateMaxMin(sv, sv.getVolume().findRangeSeries());
        }
    }

    /**
     * Updates the region of interest slices when the crosshairs have moved.
     */
    public void updateROISlices() {
        updateROISlices(false);
    }

    /**
     * Updates the screen ratio based on the current screen minimum and maximum
     * values.
     */
    public void updateScreenRatio() {
        if (toolBox.isGlobal()) {
            // Maps the screen range onto 0..255. With min 0 and max 1000 the ratio is 0.255, so a
            // value of 500 lands at 127.5.
            toolBox.setGlobalScreenRatio(255.0 / (toolBox.getScreenMax() - toolBox.getScreenMin()));
        } else {
            baseScreenVolume.updateScreenRatio();
        }
    }

    /**
     * Updates the current slices being viewed.
     */
    public void updateScreenSlices() {
        // Slices are rebuilt only once the viewer is initialized, but a repaint is always
        // requested.
        if (this.isViewerInitialized()) {
            axialImage.updateScreenSlice();
            coronalImage.updateScreenSlice();
            sagittalImage.updateScreenSlice();
        }
        repaint();
    }

    /**
     * Used for the update of the screen slices when there is a need to only
     * update the associated transformations.
     */
    public void updateScreenSliceTransforms() {
        axialImage.updateTransforms();
        coronalImage.updateTransforms();
        sagittalImage.updateTransforms();
        repaint();
    }

    /**
     * Updates the series range when asked to do so explicitly.
     */
    public void updateSeriesRange() {
        recordAction("setDisplayRangeToImageRange", new String[]{getScriptObjectName() + ".currentVolume", ScriptUtils.convertBoolean(true)}); //NOI18N
        if (toolBox.isGlobal()) {
            if (currentScreenVolume.isBaseImage()) {
                toolBox.updateGlobalRange();
            } else {
                currentScreenVolume.getVolume().findRangeSeriesAsync(currentScreenVolume);
            }
        } else {
            currentScreenVolume.getVolume().findRangeSeriesAsync(currentScreenVolume);
        }
    }

    /**
     * Updates the surface if it exists, is initialized and is visible.
     */
    public void updateSurface() {
        // Order: active planes, transform, model clips and textures are brought up to date before
        // the surface itself.
        if (surfaceRender != null && surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
            updateActivePlanes(false);
            updateSurfaceTransform(false);
            surfaceRender.updateModelClips();
            updateSurfaceTextures(false);
            surfaceRender.updateSurface();
        }
    }

    /**
     * Updates the surface color to the minimum and maximum colors given.
     */
    public void updateSurfaceColor(Color colMin, Color colMax) {
        if (surfaceRender != null && surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
            surfaceRender.setColor(colMin, colMax);
            surfaceRender.overlayChanged(null, false);
        }
    }

    public void updateSurfaceColors() {
        if (surfaceRender != null && surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
            surfaceRender.overlayChanged(null, false);
        }
    }

    public void updateSurfaceTextures(boolean updateScreenSlices) {
        // A local copy, so the parameter keeps its passed value while the oblique check widens it.
        boolean updateScreenSlices1 = updateScreenSlices;
        // -1 means no oblique cut plane; 0, 1 and 2 select the axial, coronal or sagittal slice,
        // as the branches below show.
        int obliqueDirection = -1;
        //First check for oblique plane.
        if (surfaceRender != null && surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
            obliqueDirection = surfaceRender.getObliqueCutPlaneDirection();
        }
        //Update this so it can be applied.
        updateScreenSlices1 |= (obliqueDirection != -1);
        if (updateScreenSlices1) {
            //Update with oblique.
            if (obliqueDirection == 0) {
                // Only the slice matching the oblique direction is drawn with the cut-plane
                // transform; the other two are rebuilt with the plain call.
                axialImage.updateScreenSlice(axialImage.getCurrentSlice(), surfaceRender.getObliqueCutPlaneTransform(), true);
            } else {
                axialImage.updateScreenSlice(true);
            }
            if (obliqueDirection == 1) {
                coronalImage.updateScreenSlice(coronalImage.getCurrentSlice(), surfaceRender.getObliqueCutPlaneTransform(), true);
            } else {
                coronalImage.updateScreenSlice(true);
            }
            if (obliqueDirection == 2) {
                sagittalImage.updateScreenSlice(sagittalImage.getCurrentSlice(), surfaceRender.getObliqueCutPlaneTransform(), true);
            } else {
                sagittalImage.updateScreenSlice(true);
            }
        }
        if (surfaceRender != null && surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
            surfaceRender.updateTextures(axialImage.getTextureImage(), coronalImage.getTextureImage(), sagittalImage.getTextureImage());
        }
        // After the textures are taken, only the oblique slice is updated again with false, so the
        // 2D view returns to normal.
        if (updateScreenSlices1) {
            //Return to normal.
            if (obliqueDirection == 0) {
                axialImage.updateScreenSlice(false);
            }
            if (obliqueDirection == 1) {
                coronalImage.updateScreenSlice(false);
            }
            if (obliqueDirection == 2) {
                sagittalImage.updateScreenSlice(false);
            }
        }
    }

    /**
     * Depending on the sync type, either syncs other viewers to the coordinate
     * just clicked in this slice viewer (type 2) or syncs the main viewer
     * (type 1).
     */
    public void updateSync() {
        // Only types 2 and 1 act; any other sync type does nothing.
        if (viewerSyncer.getType() == 2) {
            viewerSyncer.sync(this, getCurrentCoordinate(), toolBox.getCoordinateType());
        } else if (viewerSyncer.getType() == 1) {
            viewerSyncer.syncMain(this, toolBox.getCoordinateType());
        }
    }

    /**
     * Asks the SliceViewerSyncer to sync the zoom of other viewers with this
     * one.
     */
    public void updateSyncZoom() {
        viewerSyncer.syncZoom(this);
    }

    /**
     * If the sync type is 2, other viewers are synced to the current timepoint
     * of the base volume.
     */
    public void updateSyncSeries() {
        if (viewerSyncer.getType() == 2) {
            // Uses the timepoint of the base volume, not of the current overlay.
            viewerSyncer.syncSeries(this, getBaseVolume().getCurrentTimepoint());
        }
    }

    public void updateToolBox() {
        toolBox.updateCurrentState();
        toolBox.updateFocusState();
    }

    public void updateToolBoxSlice(int sliceType, int difference) {
        toolBox.setMouseLabelInfoIncrement(sliceType, difference);
    }

    /**
     * This updates the current reference in the transform manual, which is a
     * dialog built for transform association actions.
     */
    public void updateTransformManualPanel() {
        if (transformManualPanel != null) {
            transformManualPanel.reconcileWithViewerTransformState();
        }
    }

    /**
     * This should place all the immediately necessary updates as a result of a
     * change in transform mode, making current behavior explicit.
     */
    public void updateTransformMode() {
        // Order: overlay data and surface are updated before the screen slices and the frame menu.
        updateOverlaySensitiveData();
        updateSurface();
        updateScreenSlices();
        updateFrameMenu();
    }

    /**
     * This updates everything that needs to be updated.
     */
    @Override
    public void updateViewer() {
        // A cleared viewer skips the whole refresh.
        if (!this.isCleared) {
            forceImageUpdate();
            updateScreenSlices();
            updateROISlices();
            repaint();
        }
    }

    /**
     * If switching into or out of VOI mode, a more complete refresh is
     * necessary than a simple screenSliceUpdate.
     */
    public void updateVOIMode() {
        // Indices 0, 1 and 2 are axial, coronal and sagittal, the same order as the oblique
        // directions.
        roiManager.setSelectedSlice(axialImage.getCurrentSlice(), 0);
        roiManager.setSelectedSlice(coronalImage.getCurrentSlice(), 1);
        roiManager.setSelectedSlice(sagittalImage.getCurrentSlice(), 2);
        updateROISlices();
        repaint();
        updateFrameMenu();
    }

    /**
     * Updates the window title to reflect the current state.
     */
    public void updateWindowTitle() {
        if (!isClosing()) {
            Volume currentVol = getCurrentVolume();
            String prefix = "";//NOI18N
            String suffix = "";//NOI18N
            String timeStr = "";//NOI18N
            String nameSuffix = "";//NOI18N

            // Only one marker is shown, in priority order: [ ] unsaved volume, < > unsaved
            // overlay, ( ) unsaved ROI. The documentModified property is set in every branch so it
            // is cleared when nothing is unsaved.
            if (volumeCanBeSaved()) {
                prefix = "[";//NOI18N
                suffix = "]";//NOI18N
                //MAC OSX Specific
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
            } else if (overlayCanBeSaved()) {
                prefix = "<";//NOI18N
                suffix = ">";//NOI18N
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
            } else if (roiCanBeSaved(false)) {
                prefix = "(";//NOI18N
                suffix = ")";//NOI18N
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
            } else {
                //MAC OSX Specific
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.FALSE);
            }

            String name = getNiceImageTitle();
            if (name != null && currentVol != null && frame != null) {

                if (currentVol.getNumTimepoints() > 1) {
                    //The real time can be different than the index.
                    if ((toolBox.isWorldMode() && !currentVol.isForceDisplayIndex()) || currentVol.isForceDisplayWorld()) {
                        timeStr = FORMATTER.format(currentVol.getRealTimeOffset(currentVol.getCurrentTimepoint()))
                                + " " + currentVol.getTimeUnitString();
                        timeStr = " (" + timeStr + ")";//NOI18N
                    } else {
                        //The loaded volumes limit the count, since a single
                        //point can have multiple times loaded.
                        if (currentVol.isLoadedSeriesAsSubset()) {
                            int totalLoaded;
                            if (currentVol.getNumTimepoints() == currentVol.getNumLoadedVolumes()) {
                                totalLoaded = currentVol.getSeriesOffsetOriginalRange();
                            } else {
                                totalLoaded = currentVol.getNumLoadedVolumes() + currentVol.getSeriesOffset() + 1 - 1;
                            }
                            timeStr = " (" + (currentVol.getSeriesOffset() + currentVol.getCurrentTimepoint() + 1) + " of " + totalLoaded + ")";//NOI18N
                        } else {
                            // Timepoint 3 with 20 timepoints and 12 loaded volumes shows "(4 of
                            // 12)".
                            timeStr = " (" + (currentVol.getCurrentTimepoint() + 1) + " of " + Math.min(currentVol.getNumTimepoints(), currentVol.getNumLoadedVolumes()) + ")";//NOI18N
                        }
                    }
                } else if (currentVol.isLoadedSeriesAsSinglePoint()) {
                    // A series loaded as a single point gets its position on the name; offset 4
                    // gives "-5".
                    nameSuffix = "-" + (currentVol.getSeriesOffset() + 1);//NOI18N
                }

                // A logged label at the current index is appended after " @ ".
                String bookmarkLabel = volume.findLoggedLabelByCoordinate(getCurrentIndex());
                if (bookmarkLabel != null) {
                    name = name + " @ " + bookmarkLabel;//NOI18N
                }
            }
            frame.setTitle(prefix + name + nameSuffix + suffix + timeStr);
        }
    }

    public void useTransform(boolean use) {
        // The transform flag is set before the mode update, so the slices, surface and toolbox
        // read the new state.
        baseScreenVolume.setUsingTransform(use);
        updateTransformMode();
        mango.getToolBox().updateCurrentState();
        updateViewer();
    }

    @Override
    public void volumeChanged() {
        // Changes before the viewer is ready are ignored.
        if (isReady()) {
            updateWindowTitle();
            updateFrameMenu();
        }
    }

    @Override
    public void volumeChanged(final Volume aVolume, final boolean forceUpdate) {
        // The work is queued with invokeLaterSafely and the caller does not wait for it.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                if (isImageLoaded()) {
                    // The base volume refreshes only when forced; other volumes always do. The
                    // refresh also needs the changed volume to be initialized, while the frame
                    // menu is updated in every case.
                    if (forceUpdate || aVolume != volume) {
                        if (aVolume.isInitialized()) {
                            forceImageUpdate();
                            updateScreenSlices();
                            updateSurfaceColorAtTimepoint();
                        }
                    }
                }

                updateFrameMenu();
            }
        };
        SwingWidgetUtilities.invokeLaterSafely(runner);
    }

    /**
     * Called when the data of the volume at the given index has been loaded.
     * The first call sets up the display range; later calls refresh the screen
     * slices once the current timepoint has been loaded.
     */
    @Override
    public void volumeDataLoaded(final int volIndex) {
        SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
            @Override
            public void run() {
                if (isImageLoaded()) {
                    if (frame != null) {
                        updateWindowTitle();
                        updateFrameMenu();
                    }
                    //If this is the first time this is running, then updating the range is needed.
                    if (!checkRangeForBackgroundLoad) {
                        checkRangeForBackgroundLoad = true;
                        //Use the display range of the volume if it has one.
                        if (volume.getDisplayMax() > volume.getDisplayMin()) {
                            baseScreenVolume.setScreenMin(volume.getDisplayMin());
                            baseScreenVolume.setScreenMax(volume.getDisplayMax());
                            baseScreenVolume.updateScreenRatio();
                            toolBox.updateCurrentState();
                        } else {
                            updateImageRange();
                        }
                    } else {
                        // Refreshes once, when the loaded index reaches the current timepoint; the
                        // second flag stops further refreshes as more volumes arrive.
                        if (volume.getCurrentTimepoint() <= volIndex && !updatedPostLoadTimeseries) {
                            //Make sure this does not repeat.
                            updatedPostLoadTimeseries = true;
                            updateScreenSlices();
                        }
                    }
                }
            }
        });
    }

    /**
     * Called when the volume has been loaded.
     * 
     * @param success Whether loading was successful or not.
     */
    @Override
    public void volumeLoaded(boolean success) {
        volumeLoaded(success, false);
    }

    @Override
    public void volumeOperationCompleted(final boolean success, final Volume vol) {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                if (success) {
                    forceImageUpdate();
                    // A non-null startOperation marks an operation started from this viewer. It is
                    // cleared and the ROI manager reinitialized once the range work is started.
                    if (startOperation != null) {
                        //Operations using the global range update the global range.
                        if (toolBox.isGlobal()) {
                            // In global mode only the base volume updates the global range and the
                            // viewer synchronously; other volumes get their range asynchronously.
                            if (vol == volume) {
                                toolBox.updateGlobalRange();
                                updateViewer();
                            } else {
                                vol.findRangeVolumeAsync(currentScreenVolume);
                            }
                        } else {
                            vol.findRangeVolumeAsync(currentScreenVolume);
                        }
                        startOperation = null;
                        initializeROIManager();
                    } else {
                        vol.findRangeVolumeAsync(currentScreenVolume);
                    }
                } else {
                    // On failure only the error dialog is shown; the frame menu is still updated
                    // below.
                    showErrorDialog("Problem with that operation!", "Image Operation Failed");//NOI18N
                }
                updateFrameMenu();
            }
        };
        SwingWidgetUtilities.invokeLaterSafely(runner);
    }

    @Override
    public void volumeRangeChanged(final Volume aVolume, final Object source, boolean sameThread) {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                // Every range change forces an image update first, whichever volume it concerns.
                forceImageUpdate();
                if (aVolume == volume) {
                    // A pending save-as waits for this range update. It runs in place of the
                    // screen refresh, and the field is cleared so the next range change takes the
                    // normal path.
                    if (saveAsAfterRangeUpdate != null) {
                        saveImageAs(saveAsAfterRangeUpdate.getSaveAsFile(),
                                saveAsAfterRangeUpdate.getSelectedTransform(),
                                saveAsAfterRangeUpdate.getSelectedOverlay(),
                                saveAsAfterRangeUpdate.getOrientation(),
                                saveAsAfterRangeUpdate.getSelectedFileImageType(),
                                saveAsAfterRangeUpdate.getSelectedFileHeaderType(),
                                saveAsAfterRangeUpdate.isApplyDataScales(),
                                saveAsAfterRangeUpdate.isNearestNeighbor(),
                                saveAsAfterRangeUpdate.isTrilinear(),
                                saveAsAfterRangeUpdate.isSinc(),
                                saveAsAfterRangeUpdate.isThreshold(),
                                saveAsAfterRangeUpdate.isMix(),
                                saveAsAfterRangeUpdate.isCompress(),
                                saveAsAfterRangeUpdate.isUsingFitPrecision(),
                                saveAsAfterRangeUpdate.isMaintainZero(),
                                saveAsAfterRangeUpdate.getSelectedImageBounds(),
                                saveAsAfterRangeUpdate.getSelectedSizeX(),
                                saveAsAfterRangeUpdate.getSelectedSizeY(),
                                saveAsAfterRangeUpdate.getSelectedSizeZ(),
                                saveAsAfterRangeUpdate.getSelectedSizeT(),
                                false);
                        saveAsAfterRangeUpdate = null;
                    } else {
                        if (isImageLoaded()) {
                            if (volume.isInitialized()) {
                                reinitializeScreenValues();
                                updateSurface();
                            }

                            // The crosssection and timeseries dialogs are refreshed only while
                            // they have a parent frame.
                            if (crosssection.getParentFrame() != null) {
                                crosssection.updateCrosssection();
                            }

                            if (timeseries.getParentFrame() != null) {
                                timeseries.updateTimeseries();
                            }
                        } else {
                            // A range change for the base volume before any image is loaded
                            // initializes the viewer.
                            initializeViewer();
                        }

                    }
                } else {
                    // For any other volume, the source decides the path. A source that is not an
                    // OverlayLoadItem is cast to ScreenVolume and throws ClassCastException
                    // otherwise.
                    if (source instanceof OverlayLoadItem) { //Finishing a yoke/load operation.
                        loadOverlayLoadItem((OverlayLoadItem) source);
                    } else {
                        ScreenVolume sourceScreenVol = (ScreenVolume) source;
                        ScreenVolume aScreenVol = overlayManager.getOverlay(aVolume);
                        // An overlay that is already loaded is reinitialized; otherwise it is
                        // initialized from the source screen volume.
                        if (aScreenVol != null && aScreenVol.isLoaded()) {
                            reinitializeOverlay(aScreenVol);
                        } else {
                            initializeOverlay(sourceScreenVol);
                        }
                    }
                }
                updateFrameMenu();
            }
        };
        // With sameThread the caller blocks until the runnable has finished; otherwise it is
        // queued and the caller returns at once.
        if (sameThread) {
            SwingWidgetUtilities.invokeAndWaitSafely(runner);
        } else {
            SwingWidgetUtilities.invokeLaterSafely(runner);
        }
    }

    /**
     * <b>JOB:</b> Tells SliceViewer that the reloading of the volume has been
     * finished (either successfully or unsuccessfully). If the reloading was
     * successful, then it resets the current overlay and reinitializes the
     * viewer.
     *
     * <p>
     * <b>IMPORTANT:</b> this method may be invoked outside the event dispatch
     * thread, so the work is handed over to it.
     *
     * @param success boolean of whether the data was loaded successfully or not
     */
    @Override
    public void volumeReloaded(boolean success) {

        Runnable runner = new Runnable() {
            @Override
            public void run() {
                if (success) {

                    useTransform(false);
                    setCurrentOverlay(0);
                    reinitializeViewer();

                    // A display range counts only if max is strictly greater than min. Otherwise
                    // the image's own min and max are used.
                    if (volume.getDisplayMax() > volume.getDisplayMin()) {
                        baseScreenVolume.setScreenMin(volume.getDisplayMin());
                        baseScreenVolume.setScreenMax(volume.getDisplayMax());
                    } else {
                        baseScreenVolume.setScreenMin(volume.getImageMin());
                        baseScreenVolume.setScreenMax(volume.getImageMax());
                    }
                    baseScreenVolume.setURI(getLoadedURI());
                    updateTransformMode();
                    toolBox.updateCurrentState();
                    updateViewer();

                    mango.updateImageBrowser(getLoadedFile());
                }

                // This cleanup runs whether or not the reload succeeded, so loading of the next
                // viewer always continues.
                endIndeterminateProgressBar();
                updateFrameMenu();
                volumeWillBeReloaded = false;
                mango.loadNextViewer();

            }
        };
        SwingWidgetUtilities.invokeLaterSafely(runner);
    }

    /**
     * <b>JOB:</b> Tells the viewer that the volume has been loaded (either
     * successfully or unsuccessfully) due to a Revert to Saved maneuver. The
     * viewer will then refresh its display range and slices.
     *
     * <p>
     * <b>IMPORTANT:</b> this method may be invoked outside the event dispatch
     * thread, so the work is handed over to it.
     *
     * @param success boolean of whether the data was loaded successfully or not
     */
    @Override
    public void volumeRevertedToSaved(boolean success) {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                if (success) {
                    // The reloaded volume is re-bound to this viewer and to the toolbox's progress
                    // reporting before its range is read.
                    volume.setUser(SliceViewer.this);
                    volume.setProgressBarListener(toolBox);

                    // A display range counts only if max is strictly greater than min. Otherwise
                    // the image's own min and max are used.
                    if (volume.getDisplayMax() > volume.getDisplayMin()) {
                        baseScreenVolume.setScreenMin(volume.getDisplayMin());
                        baseScreenVolume.setScreenMax(volume.getDisplayMax());
                    } else {
                        baseScreenVolume.setScreenMin(volume.getImageMin());
                        baseScreenVolume.setScreenMax(volume.getImageMax());
                    }
                    baseScreenVolume.updateScreenRatio();

                    updateScreenSlices();
                    toolBox.updateCurrentState();

                    // If the range is still empty after the fallback, revertingToSaved stays true
                    // while the range is computed asynchronously. Every other path clears it here.
                    if (baseScreenVolume.getScreenMax() <= baseScreenVolume.getScreenMin()) {
                        volume.findRangeVolumeAsync(baseScreenVolume);
                    } else {
                        revertingToSaved = false;
                    }
                } else {
                    revertingToSaved = false;
                }

                endIndeterminateProgressBar();
                updateWindowTitle();
                updateFrameMenu();
                setNavigationDisabled(false);
                // The flag is cleared after loading the next viewer, so each revert loads at most
                // one more viewer.
                if (loadNextAfterRevert) {
                    mango.loadNextViewer();
                    loadNextAfterRevert = false;
                }
            }
        };
        SwingWidgetUtilities.invokeLaterSafely(runner);
    }

    /**
     * <b>JOB:</b> Tells the viewer that the specified volume has been saved (or
     * not). If the viewer has more overlays to save, then it tells them to
     * save. If it has no more overlays to save, then it will save the ROI,
     * close the viewer or reload the image, removing the given overlay when
     * necessary.
     *
     * @param vol the volume that was saved
     * @param success whether the saving was successful, true or false
     * @param doReload whether to re-load the image, if success = true
     * @param pb the ProgressBar shown during the save
     * @param overlayToClear the overlay volume to remove before reloading
     * @param isCopy whether the volume is being used as a copy of the
     * SliceViewer's data
     * @param sameThread whether the UI updates are to be waited for on the
     * event dispatch thread
     */
    @Override
    public void volumeSaved(final Volume vol, boolean success, boolean doReload, final ProgressBar pb, Volume overlayToClear, boolean isCopy, boolean sameThread) {
        // A copy of the viewer's data never triggers a reload or closes the viewer, even if the
        // caller asked for either.
        doReload = doReload & !isCopy;
        closeOnSave = closeOnSave & !isCopy;
        isTempImage = false;
        volumeWillBeSaved = false;

        // A reload is scheduled only when it was requested for a non-copy and the save succeeded.
        volumeWillBeReloaded = doReload & success;

        // The overlay-save chain continues only while something is left to save. Saving the base
        // volume starts the overlays, and saving an overlay continues only if
        // findNextOverlayToSave finds one after it. After the last overlay the flag drops, so
        // control falls through to the ROI, close or reload branches.
        overlayWillBeSaved = overlayWillBeSaved & (vol == volume ? true : this.findNextOverlayToSave(vol) != null);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setNavigationDisabled(false);
                if (pb != null) {
                    pb.setIndeterminateMode(false);
                    pb.setValue(pb.getMax());
                }
                endIndeterminateProgressBar();
            }
        };

        // With sameThread the progress reset waits on the event dispatch thread before the next
        // save step runs on this thread. Otherwise it is only queued and may run after the steps
        // below.
        if (sameThread) {
            SwingWidgetUtilities.invokeAndWaitSafely(runnable);
        } else {
            SwingWidgetUtilities.invokeLaterSafely(runnable);
        }

        // The steps run in a fixed order: pending overlays, then the ROI file, then closing, then
        // reloading. Only one of them runs per callback; if none is pending, only the image
        // browser is refreshed.
        if (success) {
            if (overlayWillBeSaved) {
                if (vol == volume) {
                    saveOverlays(sameThread);
                } else {
                    saveNextOverlay(findNextOverlayToSave(vol), sameThread);
                }
            } else if (roiManagerWillBeSaved) {
                saveROI(null, -1, sameThread);
            } else if (closeOnSave) {
                this.cleanUp();
            } else if (volumeWillBeReloaded) {
                mango.addToRecentFilesList(getLoadedFile().toURI());
                if (overlayToClear != null) {
                    removeOverlay(overlayManager.getOverlay(overlayToClear));
                }
                reloadImage(getLoadedURI(), pb);
            } else {
                mango.updateImageBrowser(getLoadedFile());
            }
        } else {
            // Clearing the exiting state stops cleanUp from moving on to closeNextViewer after a
            // failed save.
            mango.clearIsExiting();
            showErrorDialog("There was a problem saving the image!", "Error");
        }

        runnable = new Runnable() {
            @Override
            public void run() {
                updateFrameMenu();
                frame.updateSeriesManager();
            }
        };
        
        if (sameThread) {
            SwingWidgetUtilities.invokeAndWaitSafely(runnable);
        } else {
            SwingWidgetUtilities.invokeLaterSafely(runnable);
        }
    }

    /**
     * <b>JOB:</b> Updates the display range and related viewer state whenever
     * the current timepoint of a volume changes.
     *
     * @param volume the volume whose timepoint changed
     */
    @Override
    public void volumeTimepointChanged(Volume volume) {
        // The range is recomputed only for the base volume, and not when the toolbox pins a fixed
        // range for the timeseries.
        if (!toolBox.isUsingFixedTimeseriesRange() && baseScreenVolume.getVolume() == volume) {
            // The bounds are narrowed to the current timepoint only.
            final ImageBounds ib = getMainScreenSliceBounds();
            ib.setRangeT(volume.getCurrentTimepoint(), volume.getCurrentTimepoint());
            
            //we only look for range change not in other timepoints
            final Range op = volume.findRangeInBounds(ib);
            
            final double[] range = Volume.findDisplayRange(op.getMax());
            
            double screenMin = range[0];
            double screenMax = range[1];

            baseScreenVolume.setScreenMin(screenMin);
            baseScreenVolume.setScreenMax(screenMax);
            baseScreenVolume.updateScreenRatio();
            
            toolBox.updateCurrentState();
        }
        if (frame != null) {
            frame.updateLabelSeriesEditor();
            frame.updateSeriesManager();
            this.updateFrameMenu();
        }

        //if it is a 4d ROI we change the color buffer series index to show the correct colors 
        roiManager.setBufferSeriesIndex(volume.getCurrentTimepoint());
        // The cluster analysis is refreshed only when a 4D ROI with cluster data exists.
        if (clusterROIAnalysis != null && roiManager.hasClusterData() && roiManager.isUsing4dROI()) {
            clusterROIAnalysis.roiTimepointChanged();
            updateROISlices();
        }
        updateViewer();
        updateSurfaceColorAtTimepoint();
    }

    @Override
    public void volumeTransformChanged(Volume aVolume) {
        // The manual transform panel is reconciled for any volume's change. The surface is updated
        // only when the base volume changed, and on the event dispatch thread.
        if(transformManualPanel != null){
            transformManualPanel.reconcileWithViewerTransformState();
        }
        if (aVolume == volume) {
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    updateSurfaceTransform(true);
                }
            };
            SwingWidgetUtilities.invokeLaterSafely(runner);
        }
        updateFrameMenu();
    }

    /**
     *
     * <b>JOB:</b> Applies the newly loaded transform
     *
     */
    @Override
    public void volumeTransformLoaded() {
        useTransform(true);
        // The panel is synced to the new transform before its slider text fields are reset.
        if (transformManualPanel != null) {
            updateTransformManualPanel();
            transformManualPanel.resetSliderTextFields();
        }
    }

    @Override
    public void willAddMoreROIColors(final int colorMaxNew) {
        // The progress bar ends here. The histogram and the three slice views learn the new color
        // count later, on the event dispatch thread.
        endIndeterminateProgressBar();
        SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
            @Override
            public void run() {
                histogram.increaseColors(colorMaxNew);
                updateHistogram();
                axialImage.updateROIMaxColors(colorMaxNew);
                coronalImage.updateROIMaxColors(colorMaxNew);
                sagittalImage.updateROIMaxColors(colorMaxNew);
                updateViewer();
            }
        });

    }

    public void windowLevelChanged(int contrastChange, int brightnessChange) {
        // RGB images bypass the range math and pass the raw changes to the toolbox sliders.
        if (isRGB()) {
            this.toolBox.adjustSliderValues(brightnessChange, contrastChange);
        } else if (this.toolBox.isGlobal()) {
            double minFinal, maxFinal;
            double range = toolBox.getGlobalScreenMax() - toolBox.getGlobalScreenMin();
            // One step is 1% of the range. The multiplier uses integer division with a floor of 1.
            // Example: range 0..1000 gives step 10; a contrast change of 25 gives 25/10 = 2 steps,
            // so min becomes 20 and max 980. A change of 5 still moves one step.
            double step = range * 0.01;
            // The larger of the two changes decides between contrast and brightness; a tie goes to
            // brightness. Positive contrast narrows the window, and brightness shifts both ends
            // the same way.
            if (Math.abs(contrastChange) > Math.abs(brightnessChange)) {
                minFinal = toolBox.getGlobalScreenMin() + step * Math.signum(contrastChange) * Math.max(1, Math.abs(contrastChange / 10));
                maxFinal = toolBox.getGlobalScreenMax() + -1d * step * Math.signum(contrastChange) * Math.max(1, Math.abs(contrastChange / 10));
                // If the window would invert, it collapses to zero width at the current minimum
                // instead.
                if (maxFinal <= minFinal) {
                    minFinal = toolBox.getGlobalScreenMin();
                    maxFinal = toolBox.getGlobalScreenMin();
                }
            } else {
                minFinal = toolBox.getGlobalScreenMin() + step * Math.signum(brightnessChange) * Math.max(1, Math.abs(brightnessChange / 10));
                maxFinal = toolBox.getGlobalScreenMax() + step * Math.signum(brightnessChange) * Math.max(1, Math.abs(brightnessChange / 10));
            }
            toolBox.setGlobalRange(minFinal, maxFinal);
        } else {
            double minFinal, maxFinal;
            // The step is sized from the image's full range, but it is applied to the current
            // screen range.
            double range = baseScreenVolume.getImageMax() - baseScreenVolume.getImageMin();
            double step = range * 0.01;
            if (Math.abs(contrastChange) > Math.abs(brightnessChange)) {
                minFinal = baseScreenVolume.getScreenMin() + step * Math.signum(contrastChange) * Math.max(1, Math.abs(contrastChange / 10));
                maxFinal = baseScreenVolume.getScreenMax() + -1d * step * Math.signum(contrastChange) * Math.max(1, Math.abs(contrastChange / 10));
                if (maxFinal <= minFinal) {
                    minFinal = baseScreenVolume.getScreenMin();
                    maxFinal = baseScreenVolume.getScreenMin();
                }
            } else {
                minFinal = baseScreenVolume.getScreenMin() + step * Math.signum(brightnessChange) * Math.max(1, Math.abs(brightnessChange / 10));
                maxFinal = baseScreenVolume.getScreenMax() + step * Math.signum(brightnessChange) * Math.max(1, Math.abs(brightnessChange / 10));
            }
            baseScreenVolume.setScreenMin(minFinal);
            baseScreenVolume.setScreenMax(maxFinal);
        }
        this.toolBox.updateTextFields();
        this.forceImageUpdate();
        this.updateScreenSlices();
    }

    protected void setCurrentCoordinate(Coordinate coor, int labelType) {
        setCurrentCoordinate(coor, false, labelType);
    }

    protected void setMainCoordinate(double xLoc, double yLoc) {

        // Direction 0 puts the slice number in z, 1 in y and 2 in x. Each location is divided by
        // the size of the axis it lands on. Any other direction value leaves the coordinate
        // unchanged.
        if (this.getMainSliceDirection() == 0) {
            setCurrentCoordinate(new Coordinate(xLoc / this.getXSize(), yLoc / this.getYSize(), getMainSliceNumber()), false, 0);
        } else if (this.getMainSliceDirection() == 1) {
            setCurrentCoordinate(new Coordinate(xLoc / this.getXSize(), this.getMainSliceNumber(), (yLoc / this.getZSize())), false, 0);
        } else if (this.getMainSliceDirection() == 2) {
            setCurrentCoordinate(new Coordinate(this.getMainSliceNumber(), xLoc / this.getYSize(), yLoc / this.getZSize()), false, 0);
        }
    }

    protected void setMainCoordinate(int xLoc, int yLoc) {

        // Same axis mapping as the double overload, but the locations are used as they are, with
        // no division by size.
        if (this.getMainSliceDirection() == 0) {
            setCurrentCoordinate(new Coordinate(xLoc, yLoc, getMainSliceNumber()), false, 0);
        } else if (this.getMainSliceDirection() == 1) {
            setCurrentCoordinate(new Coordinate(xLoc, this.getMainSliceNumber(), yLoc), false, 0);
        } else if (this.getMainSliceDirection() == 2) {
            setCurrentCoordinate(new Coordinate(this.getMainSliceNumber(), xLoc, yLoc), false, 0);
        }
    }

    protected void addToFrame() {
        addKeyListener(this);
        KeyboardMap.createKeyboardMap(this, this);
        // The key listener and keyboard map are attached before the frame is built. Focus is
        // requested only after the frame is initialized.
        frame = new ViewerFrame(mango, this);
        frame.initialize();
        updateSync();
        requestFocusInWindow();
        mango.updateAllFunctionHotKeys();
        int certainty = this.getOrientationCertainty();
        // A certainty of zero turns on the orientation view option.
        if (certainty == 0) {
            this.setViewOptionOrientation(true);
        }
    }

    private boolean allForcedWorldTimeMode() {
        boolean allForced = true;
        ScreenVolume[] overlays = overlayManager.getAllOverlays();
        if (overlays != null) {
            for (ScreenVolume overlay : overlays) {
                // Only overlays with more than one timepoint are checked. With no such overlays
                // the result is true.
                if (overlay != null && overlay.getVolume().getNumTimepoints() > 1) {
                    allForced &= overlay.getVolume().isForceDisplayWorld();
                }
            }
        }
        return allForced;
    }

    private void buildSurface(final Surface[] surfaces, final Vector<Shape> shapes) {
        // An existing surface viewer is reused and its frame shown again rather than built anew.
        if (surfaceRender == null) {
            surfaceRender = new SurfaceViewer(this);
            surfaceRender.setSurfaceFromFile(surfaces, shapes);
        } else {
            surfaceRender.getFrame().setVisible(true);
            surfaceRender.setSurfaceFromFile(surfaces, shapes);
        }
        mango.updateAllFunctionHotKeys();
        // Hands over to the next queued viewer load once the surface is set.
        mango.loadNextViewer();
    }

    private boolean canWriteROIFile() {
        // An ROI file is worth writing if any one of these is in use: a mask buffer with used
        // entries, a line manager, or the point manager.
        return (roiManager.getBuffer().hasBuffer() && roiManager.getBuffer().getUsed() != 0) || loiManagersHaveBeenUsed() || poiManager.isUsed();
    }

    private void cleanUp() {
        cleanUp(false);
    }

    private void cleanUp(boolean force) {
        try {

            if (frame != null) {
                frame.setTitle("Closing...");
            }

            AppLogger.info("Image [" + getImageTitle() + "] " + "closed");

            if (pbIndeterminate != null) {
                pbIndeterminate.setIndeterminateMode(false);
                pbIndeterminate.setValue(100);
                pbIndeterminate = null;
            }

            // update the toolbox
            if (((toolBox.isTextFieldMinTouched()) || (toolBox.isTextFieldMaxTouched())) && (this == toolBox.getCurrentViewer()) && (frame.getState() & java.awt.Frame.ICONIFIED) == 0) {
                toolBox.updateTextFields();
            }

            if (windowManager != null) {
                windowManager.closeAllAssociatedWindows();
                windowManager.clear();
                windowManager = null;
            }

            baseScreenVolume.clear();

            // Listeners are removed from the base volume and every overlay before background
            // loading stops, so no callbacks reach a viewer being torn down.
            volume.removeListener(this);
            if (overlayManager != null) {
                for (ScreenVolume overlay : overlayManager.getAllOverlays()) {
                    if (overlay != null) {
                        overlay.getVolume().removeListener(this);
                        overlay.clear();
                    }
                }
            }

            volume.stopBackgroundLoading();

            mango.removeViewer(this);
            clear();

            roiFileGZIP = null;
            setLoadedURI(null);

            toolBox = null;
            // A forced close does not advance the exit sequence to the next viewer.
            if (mango.isExiting() && !force) {
                mango.closeNextViewer();
            }
            // From here on this viewer holds no reference to the application.
            mango = null;

            JVMUtilities.clearGarbage();

        } catch (Exception ex) {
            AppLogger.error(ex);
            try {
                clear();
                mango.removeViewer(this);
            } catch (Exception ex2) {
                AppLogger.error(ex2);
            }
        }
    }

    private void clear() {
        try {
            // The inner try keeps a failure while clearing the volume, ROIs, slices or overlays
            // from skipping the syncer, listener and frame cleanup below. Exceptions are logged,
            // never rethrown.
            try {
                // This flag is set before any teardown, so it is already true even if a later step
                // throws.
                isCleared=true;
                
                if(volume!=null) {
                    volume.clear(false);
                    volume=null;
                }
                if(roiManager!=null) {
                    roiManager.clear();
                    roiManager=null;
                }
                // The slices are cleared here while the references still exist; they are nulled
                // further down together with the lower and main slots that may point at them.
                if(axialImage!=null) {
                    axialImage.clear();
                }
                if(coronalImage!=null) {
                    coronalImage.clear();
                }
                if(sagittalImage!=null) {
                    sagittalImage.clear();
                }
                
                histogram=null;
                crosssection=null;
                timeseries=null;
                roiInspector=null;
                clusterAnalysis=null;
                clusterROIAnalysis=null;
                logicalManager=null;
                
                lowerImageLeft=null;
                lowerImageRight=null;
                
                mainImage=null;
                sagittalImage=null;
                coronalImage=null;
                axialImage=null;

                if(overlayManager!=null) {
                    overlayManager.clear();
                    overlayManager=null;
                }
            } catch(Exception ex) {
                AppLogger.error(ex);
            }
            
            // The viewer is removed from the syncer before the reference is dropped, so the syncer
            // stops driving a cleared viewer.
            if(viewerSyncer!=null) {
                viewerSyncer.removeViewer(this);
                viewerSyncer=null;
            }
            
            setStartLocation(null);
            setStartSize(null);
            
            if(listeners!=null) {
                listeners.clear();
                listeners=null;
            }
            if(sliceDirectionListeners!=null) {
                sliceDirectionListeners.clear();
                sliceDirectionListeners=null;
            }
            
            surfaceRender=null;
            
            if(frame!=null) {
                frame.clear();
                frame=null;
            }
        } catch(Exception ex) {
            AppLogger.error(ex);
        }
    }

    private void clearDicomOverlay() {
        axialImage.clearDicomOverlay();
        coronalImage.clearDicomOverlay();
        sagittalImage.clearDicomOverlay();
    }

    /**
     * The LOI is looked up axial, then coronal, then sagittal, and only the first manager holding
     * it is changed. If none holds it, the view is only repainted.
     */
    private void convexHullLOI(LOIShape loi) {
        if(loiManagerAxial.containsLOI(loi)) {
            loiManagerAxial.convexHull(loi);
        } else if(loiManagerCoronal.containsLOI(loi)) {
            loiManagerCoronal.convexHull(loi);
        } else if(loiManagerSagittal.containsLOI(loi)) {
            loiManagerSagittal.convexHull(loi);
        }
        
        repaint();
    }

    private void copyLOI() {
        Mango.getClipboardLoi().copy(loiManagerAxial, loiManagerCoronal, loiManagerSagittal, isMultiSliceMode());
    }

    /**
     * The flag passed is the opposite of multi-slice mode. The main slice direction and number are
     * passed with it.
     */
    private void copyPOI() {
        Mango.getClipboardPoi().copy(poiManager, volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), isMultiSliceMode()==false, getMainSliceDirection(), getMainSliceNumber());
    }

    /**
     * Cut on the same thread copies and then clears at once. Off-thread, only clearROIAfterCopy is
     * set before the copy starts, because clearing here could run before the background copy has
     * read the selected ROIs.
     */
    private void copyROI(boolean sameThread) {
        roiManager.copy(sameThread);
    }

    /**
     * Only nodes with header or surface info are loaded, and header info is checked first, so a
     * node with both loads as an image. Items are ordered by StringComparator, and items it
     * compares equal are kept once. An empty or null input neither raises the window nor loads
     * anything.
     */
    private void createDropSet(FileNode[] nodes) {
        TreeSet<LoadItem> loadSet=new TreeSet<>(new StringComparator());
        
        if(nodes!=null) {
            for(FileNode node : nodes) {
                if(node.getHeaderInfo()!=null) {
                    // ROI files load as ROIs; every other image loads as an overlay on this
                    // viewer.
                    boolean isROI=node.getHeaderInfo().isRoi();
                    
                    LoadItem li=new LoadItem(node.getFile());
                    li.setOverlay(isROI==false);
                    li.setRoi(isROI);
                    li.setBaseImage(this);
                    
                    loadSet.add(li);
                }
                else if(node.getSurfaceInfo()!=null) {
                    LoadItem li=new LoadItem(node.getFile());
                    li.setSurface(true);
                    li.setBaseImage(this);
                    
                    loadSet.add(li);
                }
            }
        }
        
        if(loadSet.size()>0) {
            toFront();
            mango.addToLoadSet(loadSet);
        }
    }

    /**
     * The copy comes before the clear so the clipboard holds the shapes being removed. The view
     * repaints even when nothing was selected.
     */
    private void cutLOI() {
        if(hasSelectedLOIs()) {
            copyLOI();
            doClearLOI();
        }
        
        repaint();
    }

    /**
     * Same order as cutLOI: copy first, then clear.
     */
    private void cutPOI() {
        if(hasSelectedPOIs()) {
            copyPOI();
            doClearPOI();
        }
        
        repaint();
    }

    private void cutROI(boolean sameThread) {
        if(hasSelectedROIs()) {
            if(sameThread) {
                copyROI(true);
                doClearROI(true, true);
            } else {
                clearROIAfterCopy=true;
                copyROI(false);
            }
        }
    }

    /**
     * Points can't be deleted while editing is disabled.
     */
    private void deleteLOIPoint() {
        if(!isEditingDisabled()) {
            mainImage.deleteLOIPoint();
        }
    }

    private void deselectAllLOIs() {
        loiManagerAxial.deselectAll();
        loiManagerCoronal.deselectAll();
        loiManagerSagittal.deselectAll();
        
        shapeSelectionChanged();
        repaint();
    }

    /**
     * timeseries must be set here. Its parent frame, when present, is expected to be a
     * TimeseriesTool.
     */
    private void deselectAllPOIs() {
		poiManager.deselectAll();
        
        if(timeseries.getParentFrame()!=null) {
            ((TimeseriesTool)timeseries.getParentFrame()).selectionChanged();
        }
    }

    private void deselectAllROIs() {
        roiManager.deselectAll();
		updateROISlices();
		repaint();
    }

    /**
     * size is in the volume's physical units and is turned into a voxel count per axis. With size
     * 10 and voxel sizes 2.0, 2.0 and 2.5, that gives 5, 5 and 4. A size under half a voxel rounds
     * to 0 on that axis. A size of zero or less returns before anything is recorded.
     */
    public void doActionAddShapeROI(double size, boolean isCube, boolean isSphere) {
        if(size<=0) {
            return;
        }
        
        int sizeX=(int)Math.round(size/volume.getXSize());
        int sizeY=(int)Math.round(size/volume.getYSize());
        int sizeZ=(int)Math.round(size/volume.getZSize());
        
        // Multi-slice mode adds a 3D shape. Otherwise the shape is added in the main slice's
        // direction only.
        if(isMultiSliceMode()) {
            recordAction("runAddROI", new String[]{getScriptObjectName()+".currentPosition", String.valueOf(size), ScriptUtils.convertBoolean(isSphere)}, true);
            roiManager.addShape(getCurrentIndex(), sizeX, sizeY, sizeZ, size, isCube, isSphere);
        } else {
            recordAction("runAddROISlice", new String[]{getScriptSliceDirection(getMainSliceDirection()), getScriptObjectName()+".currentPosition", String.valueOf(size), ScriptUtils.convertBoolean(isSphere)}, true);
            roiManager.addShape2D(getCurrentIndex(), mainImage.getSliceDirection(), sizeX, sizeY, sizeZ, size, isCube, isSphere);
        }
    }

    /**
     * This and the other morphology actions below act on the buffer's selected mask. The script
     * names the selected mask rather than the current one, so a replay uses whatever is selected
     * then.
     */
    private void doActionClose2D(int sliceNum, int sliceDirection, int kernel) {
        recordAction("runCloseROISlice", new String[]{getScriptSliceDirection(sliceDirection), getScriptSliceNumber(sliceNum), getScriptObjectName()+".roiData.selectedMask", String.valueOf(kernel)}, true);
        roiManager.close2D(sliceNum, sliceDirection, kernel, roiManager.getBuffer().getSelected());
    }

    private void doActionCloseSelected3D(int kernel) {
        recordAction("runCloseROI", new String[]{getScriptObjectName()+".roiData.selectedMask", String.valueOf(kernel)});
        roiManager.close3D(kernel, roiManager.getBuffer().getSelected());
    }

    private void doActionDilateSelected2D(int sliceNum, int sliceDirection, int kernel) {
        recordAction("runDilateROISlice", new String[]{getScriptSliceDirection(sliceDirection), getScriptSliceNumber(sliceNum), getScriptObjectName()+".roiData.selectedMask", String.valueOf(kernel)}, true);
        roiManager.dilate2D(sliceNum, sliceDirection, kernel, roiManager.getBuffer().getSelected());
    }

    private void doActionDilateSelected3D(int kernel) {
        recordAction("runDilateROI", new String[]{getScriptObjectName()+".roiData.selectedMask", String.valueOf(kernel)});
        roiManager.dilate3D(kernel, roiManager.getBuffer().getSelected());
    }

    private void doActionErodeSelected2D(int sliceNum, int sliceDirection, int kernel) {
        recordAction("runErodeROISlice", new String[]{getScriptSliceDirection(sliceDirection), getScriptSliceNumber(sliceNum), getScriptObjectName()+".roiData.selectedMask", String.valueOf(kernel)}, true);
        roiManager.erode2D(sliceNum, sliceDirection, kernel, roiManager.getBuffer().getSelected());
    }

    private void doActionErodeSelected3D(int kernel) {
        recordAction("runErodeROI", new String[]{getScriptObjectName()+".roiData.selectedMask", String.valueOf(kernel)});
        roiManager.erode3D(kernel, roiManager.getBuffer().getSelected());
    }

    private void doActionOpen2D(int sliceNum, int sliceDirection, int kernel) {
        recordAction("runOpenROISlice", new String[]{getScriptSliceDirection(sliceDirection), getScriptSliceNumber(sliceNum), getScriptObjectName()+".roiData.selectedMask", String.valueOf(kernel)}, true);
        roiManager.open2D(sliceNum, sliceDirection, kernel, roiManager.getBuffer().getSelected());
    }

    private void doActionOpenSelected3D(int kernel) {
        recordAction("runOpenROI", new String[]{getScriptObjectName()+".roiData.selectedMask", String.valueOf(kernel)});
        roiManager.open3D(kernel, roiManager.getBuffer().getSelected());
    }

    /**
     * The main slice direction and number are recorded with the range, and the selected mask and
     * current ROI color are applied.
     */
    private void doActionPropogateROI(int startSlice, int endSlice) {
        recordAction("runPropagateROISlice", new String[]{getScriptSliceDirection(getMainSliceDirection()), getScriptSliceNumber(getMainSliceNumber()), getScriptSliceNumber(startSlice), getScriptSliceNumber(endSlice), getScriptObjectName()+".roiData.selectedMask", getScriptObjectName()+".roiColor"}, true);
        roiManager.propagate(mainImage.getSliceDirection(), mainImage.getCurrentSlice(), startSlice, endSlice, roiManager.getSelectedMask(), roiManager.getCurrentROI());
    }

    /**
     * When isPercentMax is set, the bounds are percentages of the image maximum: with imageMax
     * 800, 10 and 50 become 80 and 400. Dynamic thresholds skip this and pass the raw values on.
     * The script records the values as entered, not the converted ones, so a replay converts them
     * again.
     */
    private void doActionRangeROI(double minResultVal, double maxResultVal, boolean isPercentMax, boolean excludeZero, boolean allSeriesPoints, boolean isDynamicThreshold) {
        double imageMax=getCurrentVolume().getImageMax();
        
        //convert to percent or not
        double minResult=minResultVal;
        double maxResult=maxResultVal;
        if(isPercentMax && !isDynamicThreshold) {
            minResult=imageMax*(minResult/100.0);
            maxResult=imageMax*(maxResult/100.0);
        }
        
        recordAction("runRangeToROI", new String[]{String.valueOf(minResultVal), String.valueOf(maxResultVal), ScriptUtils.convertBoolean(isPercentMax), ScriptUtils.convertBoolean(excludeZero), ScriptUtils.convertBoolean(allSeriesPoints), ScriptUtils.convertBoolean(isDynamicThreshold)}, true);
        roiManager.makeRangeROI(minResult, maxResult, excludeZero, allSeriesPoints, isDynamicThreshold);
    }

    /**
     * Same percent rule as doActionRangeROI, limited to one slice in the given direction.
     */
    private void doActionRangeROISlice(int sliceNum, int sliceDirection, double minResultVal, double maxResultVal, boolean isPercentMax, boolean excludeZero, boolean allSeriesPoints, boolean isDynamicThreshold) {
        double imageMax=getCurrentVolume().getImageMax();
        
        //convert to percent or not
        double minResult=minResultVal;
        double maxResult=maxResultVal;
        if(isPercentMax && !isDynamicThreshold) {
            minResult=imageMax*(minResult/100);
            maxResult=imageMax*(maxResult/100);
        }
        
        recordAction("runRangeToROISlice", new String[]{String.valueOf(minResultVal), String.valueOf(maxResultVal), getScriptSliceDirection(sliceDirection), getScriptSliceNumber(sliceNum), ScriptUtils.convertBoolean(isPercentMax), ScriptUtils.convertBoolean(excludeZero), ScriptUtils.convertBoolean(allSeriesPoints), ScriptUtils.convertBoolean(isDynamicThreshold)}, true);
        roiManager.makeRangeROI(sliceNum, sliceDirection, minResult, maxResult, excludeZero, allSeriesPoints, isDynamicThreshold);
    }

    /**
     * The clipboards are reset before anything moves. vertical reflects about the cursor's X,
     * otherwise about its Y. POIs, LOIs and ROIs are each reflected only when some are selected,
     * and the ROI step runs after the repaint.
     */
    private void doActionReflection(boolean vertical) {
        //reset all clipboards before reflecting
        resetAllClipboardsContents();
        
        int sliceDirection=mainImage.getSliceDirection();
        int axis=vertical ? mainImage.getCurrentX() : mainImage.getCurrentY();
        int currentColor=roiManager.getCurrentROI();
        
        recordAction("runReflectROI", new String[]{getScriptSliceDirection(sliceDirection), String.valueOf(axis), ScriptUtils.convertBoolean(vertical), "True", "True", "True"}, true);
        
        if(hasSelectedPOIs()) {
            poiManager.reflectPOIs(sliceDirection, vertical, axis, currentColor, true);
        }
        if(hasSelectedLOIs()) {
            getLOIManagerMain().reflect(axis, vertical, currentColor, true);
        }
		repaint();
        if(hasSelectedROIs()) {
            roiManager.reflect(sliceDirection, axis, vertical);
        }
    }

    /**
     * Like doActionReflection, but only the main view's current slice is reflected.
     */
    private void doActionReflectionSlice(boolean vertical) {
        //reset all clipboards before reflecting
        resetAllClipboardsContents();
        
        int sliceDirection=mainImage.getSliceDirection();
        int sliceNumber=mainImage.getCurrentSlice();
        int axis=vertical ? mainImage.getCurrentX() : mainImage.getCurrentY();
        int currentColor=roiManager.getCurrentROI();
        
        recordAction("runReflectROISlice", new String[]{getScriptSliceDirection(sliceDirection), getScriptSliceNumber(sliceNumber), String.valueOf(axis), ScriptUtils.convertBoolean(vertical), "True", "True", "True"}, true);
        
        if(hasSelectedPOIs()) {
            poiManager.reflectSlicePOIs(sliceDirection, sliceNumber, vertical, axis, currentColor, true);
        }
        if(hasSelectedLOIs()) {
            getLOIManagerMain().reflectSlice(axis, vertical, sliceNumber, currentColor, true);
        }
        repaint();
        if(hasSelectedROIs()) {
            roiManager.runReflectSlice(sliceNumber, sliceDirection, axis, vertical);
        }
    }

    /**
     * Percent bounds are converted as in doActionRangeROI. within picks which script call is
     * recorded; both paths then shrink-wrap the current main slice.
     */
    private void doActionShrinkWrap2D(int sliceDirection, double minResultVal, double maxResultVal, boolean within, boolean isPercentMax, boolean excludeZero, boolean isSeries, boolean isDynamicThreshold) {
        double imageMax=getCurrentVolume().getImageMax();
        
        //convert to percent or not
        double minResult=minResultVal;
        double maxResult=maxResultVal;
        if(isPercentMax && !isDynamicThreshold) {
            minResult=imageMax*(minResult/100);
            maxResult=imageMax*(maxResult/100);
        }

        if(within) {
            recordAction("runShrinkWrapROISlice", new String[]{String.valueOf(minResultVal), getScriptSliceDirection(sliceDirection), getScriptSliceNumber(getMainSliceNumber()), getScriptObjectName()+".roiData.selectedMask", getScriptObjectName()+".roiColor", ScriptUtils.convertBoolean(isPercentMax), ScriptUtils.convertBoolean(isDynamicThreshold)}, true);
        } else {
            recordAction("runThresholdToShrinkWrapROISlice", new String[]{String.valueOf(minResultVal), getScriptSliceDirection(sliceDirection), getScriptSliceNumber(getMainSliceNumber()), ScriptUtils.convertBoolean(isPercentMax), ScriptUtils.convertBoolean(excludeZero), ScriptUtils.convertBoolean(isSeries), ScriptUtils.convertBoolean(isDynamicThreshold)}, true);
        }
        
        roiManager.shrinkWrap2D(mainImage.getCurrentSlice(), sliceDirection, minResult, maxResult, within, roiManager.getBuffer().getSelected(), roiManager.getCurrentROI(), excludeZero, isSeries, isDynamicThreshold, false);
    }

    /**
     * Same as doActionShrinkWrap2D, but -1 is passed in place of a slice number.
     */
    private void doActionShrinkWrap2DAllSlices(int sliceDirection, double minResultVal, double maxResultVal, boolean within, boolean isPercentMax, boolean excludeZero, boolean isSeries, boolean isDynamicThreshold) {
        double imageMax=getCurrentVolume().getImageMax();
        
        //convert to percent or not
        double minResult=minResultVal;
        double maxResult=maxResultVal;
        if(isPercentMax && !isDynamicThreshold) {
            minResult=imageMax*(minResult/100);
            maxResult=imageMax*(maxResult/100);
        }
        
        if(within) {
            //WITHIN
            recordAction("runShrinkWrapROIAllSlices", new String[]{String.valueOf(minResultVal), getScriptSliceDirection(sliceDirection), getScriptObjectName()+".roiData.selectedMask", getScriptObjectName()+".roiColor", ScriptUtils.convertBoolean(isPercentMax), ScriptUtils.convertBoolean(isDynamicThreshold)}, true);
        } else {
            //OUTSIDE/THRESHOLD
            recordAction("runThresholdToShrinkWrapROIAllSlices", new String[]{String.valueOf(minResultVal), getScriptSliceDirection(sliceDirection), ScriptUtils.convertBoolean(isPercentMax), ScriptUtils.convertBoolean(excludeZero), ScriptUtils.convertBoolean(isSeries), ScriptUtils.convertBoolean(isDynamicThreshold)}, true);
        }
        
        roiManager.shrinkWrap2D(-1, sliceDirection, minResult, maxResult, within, roiManager.getBuffer().getSelected(), roiManager.getCurrentROI(), excludeZero, isSeries, isDynamicThreshold, false);
    }

    /**
     * Records the shrink-wrap for scripting, then runs it on the selected mask and current ROI
     * colour. When within is true, the recorded command is runShrinkWrapROI; otherwise it is
     * runThresholdToShrinkWrapROI.
     */
    private void doActionShrinkWrap3D(double minResultVal, double maxResultVal, boolean within,
                                      boolean isPercentMax, boolean excludeZero, boolean isSeries,
                                      boolean isDynamicThreshold) {
        double imageMax = getCurrentVolume().getImageMax();
        double minResult = minResultVal;
        double maxResult = maxResultVal;

        // Percent values become absolute only without a dynamic threshold. With imageMax 2000, a
        // minimum of 25 becomes 2000 * 0.25 = 500.
        if (isPercentMax && (!isDynamicThreshold)) {
            minResult = imageMax * (minResult / 100.0);
            maxResult = imageMax * (maxResult / 100.0);
        }

        // the script records the value as given, before any percent scaling
        if (within) {
            recordAction("runShrinkWrapROI",
                    new String[]{String.valueOf(minResultVal),
                            getScriptObjectName() + ".roiData.selectedMask",
                            getScriptObjectName() + ".roiColor",
                            ScriptUtils.convertBoolean(isPercentMax),
                            ScriptUtils.convertBoolean(isDynamicThreshold)}, true);
        } else {
            recordAction("runThresholdToShrinkWrapROI",
                    new String[]{String.valueOf(minResultVal),
                            ScriptUtils.convertBoolean(isPercentMax),
                            ScriptUtils.convertBoolean(excludeZero),
                            ScriptUtils.convertBoolean(isSeries),
                            ScriptUtils.convertBoolean(isDynamicThreshold)}, true);
        }

        roiManager.shrinkWrap3D(minResult, maxResult, getCurrentVolume(), within, roiManager.getBuffer().getSelected(),
                roiManager.getCurrentROI(), excludeZero, isSeries, isDynamicThreshold);
    }

    private void doActionThresholdROI(double minResultVal, boolean isPercentMax, boolean excludeZero,
                                      boolean allSeriesPoints, boolean isDynamicThreshold) {
        double imageMax = getCurrentVolume().getImageMax();
        double minResult = minResultVal;

        // The script gets minResultVal rather than minResult, so a replay applies the percent
        // conversion again against the image max at that time.
        if (isPercentMax && (!isDynamicThreshold)) {
            minResult = imageMax * (minResult / 100.0);
        }

        recordAction("runThresholdToROI",
                new String[]{String.valueOf(minResultVal),
                        ScriptUtils.convertBoolean(isPercentMax),
                        ScriptUtils.convertBoolean(excludeZero),
                        ScriptUtils.convertBoolean(allSeriesPoints),
                        ScriptUtils.convertBoolean(isDynamicThreshold)}, true);
        roiManager.makeThresholdROI(minResult, excludeZero, allSeriesPoints, isDynamicThreshold);
    }

    private void doActionThresholdROISlice(int sliceNum, int sliceDirection, double minResultVal, boolean isPercentMax,
                                           boolean excludeZero, boolean allSeriesPoints, boolean isDynamicThreshold) {
        double imageMax = getCurrentVolume().getImageMax();
        double minResult = minResultVal;

        // Same percent rule as the whole-volume threshold. With imageMax 1000, a 10 percent
        // minimum becomes 100.
        if (isPercentMax && (!isDynamicThreshold)) {
            minResult = imageMax * (minResult / 100.0);
        }

        recordAction("runThresholdToROISlice",
                new String[]{String.valueOf(minResultVal),
                        getScriptSliceDirection(sliceDirection),
                        getScriptSliceNumber(sliceNum),
                        ScriptUtils.convertBoolean(isPercentMax),
                        ScriptUtils.convertBoolean(excludeZero),
                        ScriptUtils.convertBoolean(allSeriesPoints),
                        ScriptUtils.convertBoolean(isDynamicThreshold)}, true);
        roiManager.makeThresholdROI(sliceNum, sliceDirection, minResult, excludeZero, allSeriesPoints,
                isDynamicThreshold);
    }

    /**
     * Performs clear operation.  Attempts to clear<br>
     * -Selected POI's<br>
     * -Current selected Line(s)<br>
     * -Current selected ROI (in slice or volume)<br>
     */
    private void doClear(boolean sameThread) {
        // Clipboard undo state is reset before anything is removed. Points, lines and ROIs are
        // then each cleared only if something of that kind is selected.
        resetAllClipboardsUndo();

        if (hasSelectedPOIs()) {
            doClearPOI();
        }

        if (hasSelectedLOIs()) {
            doClearLOI();
        }

        if (hasSelectedROIs()) {
            doClearROI(sameThread, false);
        }

        mango.updateMenus();
        repaint();
    }

    /**
     * Clear selected LOI.
     */
    private void doClearLOI() {
        // In multi-slice mode, selected lines are cleared in all three orientations. Otherwise
        // only the lines on the main image's current slice are cleared.
        if (isMultiSliceMode()) {
            this.loiManagerAxial.clearSelectedLOIs();
            this.loiManagerCoronal.clearSelectedLOIs();
            this.loiManagerSagittal.clearSelectedLOIs();
        } else {
            this.mainImage.getLOIManager().clearSelectedLOIsInSlice(getMainSliceNumber());
        }

        repaint();
    }

    /**
     * Clear selected POI.
     */
    private void doClearPOI() {
        // In multi-slice mode every selected point is removed. Otherwise only the points in the
        // current main slice and direction are removed.
        if (isMultiSliceMode()) {
            this.poiManager.removeSelectedPOIs();
        } else {
            this.poiManager.removeSelectedPOIsInSlice(getMainSliceNumber(), getMainSliceDirection());
        }

        repaint();

        // The timeseries tool is notified only while its frame exists. That frame is cast to
        // TimeseriesTool.
        if (this.timeseries.getParentFrame() != null) {
            ((TimeseriesTool) this.timeseries.getParentFrame()).selectionChanged();
        }
    }

    /**
     * Clear selected ROI.
     */
    private void doClearROI(boolean sameThread, boolean forceClear) {
        // forceClear clears even when editing is disabled.
        if (!isEditingDisabled() || forceClear) {
            if (this.toolBox.isVOIMode()) {
                // Only VOI mode honours sameThread here. Slice mode passes the flag through to
                // clearSelected.
                if (sameThread) {
                    this.roiManager.doClearSelected(true);
                } else {
                    this.roiManager.clearSelected(true);
                }
            } else {
                int sliceDirection = this.mainImage.getSliceDirection();
                int zMin = 0;
                int yMin = 0;
                int xMin = 0;
                int xMax = this.volume.getXDim();
                int yMax = this.volume.getYDim();
                int zMax = this.volume.getZDim();

                // The selected slice pins the axis normal to the slice direction: 0 pins z, 1 pins
                // y and 2 pins x. Any other direction leaves the whole-volume bounds.
                if (sliceDirection == 0) {
                    zMin = zMax = this.roiManager.getSelectedSlice(sliceDirection);
                } else if (sliceDirection == 1) {
                    yMin = yMax = this.roiManager.getSelectedSlice(sliceDirection);
                } else if (sliceDirection == 2) {
                    xMin = xMax = this.roiManager.getSelectedSlice(sliceDirection);
                }

                this.roiManager.clearSelected(xMin, xMax, yMin, yMax, zMin, zMax, true, sameThread);
            }
        }
    }

    private void doConvexHull(long mask, int output, boolean isDynamicThreshold, boolean sameThread) {
        boolean isVOIMode = this.toolBox.isVOIMode();

        // Only VOI mode picks between the synchronous and queued convex hull. Slice mode always
        // calls runConvexHullROI on the current main slice.
        if (isVOIMode) {
            if (sameThread) {
                this.roiManager.runConvexHull(0.0, 0.0, true, true, mask, output, false, false, isDynamicThreshold);
            } else {
                this.roiManager.makeConvexHullROI(0.0, 0.0, true, true, mask, output, false, false,
                        isDynamicThreshold);
            }
        } else {
            this.roiManager.runConvexHullROI(getMainSliceNumber(), getMainSliceDirection(), 0.0, 0.0, true, true, mask,
                    output, false, false, isDynamicThreshold);
        }
    }

    private void doFillInsideROI() {
        // setup the volume operation
        StringBuffer input = new StringBuffer("0");
        // The recorded expression and mode match the ones run below, so a script replay performs
        // the same fill.
        recordAction("runOperation",
                new String[]{ScriptUtils.convertString(input.toString()),
                        String.valueOf(2), "False", "False", "False"});
        ImageCalcExpression op = new ImageCalcExpressionImpl(input.toString(),
                this,
                2,
                false,
                false);
        doOperationImage(op, true);
    }

    /**
     * Set current numBuffer to zeros for voxels outside the ROI/VOI.
     */
    private void doFillOutsideROI() {
        // setup the volume operation
        StringBuffer input = new StringBuffer("0");
        // The recorded expression and mode match the ones run below, so a script replay performs
        // the same fill.
        recordAction("runOperation",
                new String[]{ScriptUtils.convertString(input.toString()),
                        String.valueOf(3), "False", "False", "False"});
        ImageCalcExpression op = new ImageCalcExpressionImpl(input.toString(),
                this,
                3,
                false,
                false);
        doOperationImage(op, true);
    }

    private void doImportROI(URI uri, boolean forceWorld, boolean isMangoROI, boolean sameThread) {
        try {
            startIndeterminateProgressBar();
            this.navigationDisabled = true;

            final Volume importVolume = new Volume();
            // Mango ROI files are opened read-only.
            importVolume.setReadOnly(isMangoROI);
            importVolume.setUser(this);
            importVolume.readFiles(uri);

            // Navigation and the progress bar are released before the ROI import is queued. The
            // finally block clears navigationDisabled again on the failure paths.
            this.navigationDisabled = false;
            endIndeterminateProgressBar();

            // The ROI buffer is prepared on the calling thread, before the import runs either here
            // or on the event thread.
            this.roiManager.makeROIBuffer();
            if (sameThread) {
                this.roiManager.doImportROI(importVolume, forceWorld, isMangoROI);
            } else {
                SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
                    @Override
                    public void run() {
                        SliceViewer.this.roiManager.importROI(importVolume, forceWorld, isMangoROI);
                    }
                });
            }

        } catch (InvalidHeaderException ex) {
            endIndeterminateProgressBar();
            AppLogger.error(ex);
            showErrorDialog("Problem loading image file!\n" + ex.getMessage(),
                    "Image Load Failed");
            return;
        } catch (OutOfMemoryError err) {
            AppLogger.error(err);
            this.mango.showOutOfMemoryMessage();
            endIndeterminateProgressBar();
            return;
        } catch (VolumeIOException ex) {
            endIndeterminateProgressBar();
            AppLogger.error(ex);
            showErrorDialog("Problem loading image file!\n" + ex.getMessage(), "Image Load Failed");
            return;
        } finally {
            this.navigationDisabled = false;
            this.mango.loadNextViewer();
        }
    }

    private void doLoadMangoROI(URI externalROIFile, boolean sameThread) {
        setROIFile(externalROIFile);

        try {
            startIndeterminateProgressBar();
            this.navigationDisabled = true;

            final Volume roiVol = new Volume();
            roiVol.setReadOnly(true);
            roiVol.setUser(this);
            roiVol.readFiles(externalROIFile);

            byte[] vectorData = roiVol.getExtension();
            String xmlStr = null;

            if ((vectorData != null) && (vectorData.length > 0)) {
                ByteBuffer vecBuffer = ByteBuffer.wrap(vectorData);
                // The section sizes are read in the same byte order as the ROI image itself.
                vecBuffer.order(roiVol.getImageType().isLittleEndian() ? ByteOrder.LITTLE_ENDIAN
                        : ByteOrder.BIG_ENDIAN);
                boolean readOldMetaData = false;

                // POIs saved + loiAxial saved + loiCoronal saved + loiSagittal saved + labels saved
                int dataLength = vectorData.length;
                // The vector extension is a run of sections, each a 4-byte size followed by that
                // many bytes, starting at offset 8. Each next start is the previous start + size +
                // 4, so a POI size of 20 puts the axial LOI section at 8 + 20 + 4 = 32.
                int poiStart = 8;
                // Checked before position() so getInt() can never read past the data.
                checkSection(poiStart, 0, dataLength);
                vecBuffer.position(poiStart);
                int poiSize = checkSection(poiStart, vecBuffer.getInt(), dataLength);

                int loiAxialStart = poiStart + poiSize + 4;
                checkSection(loiAxialStart, 0, dataLength);
                vecBuffer.position(loiAxialStart);
                int loiAxialSize = checkSection(loiAxialStart, vecBuffer.getInt(), dataLength);

                int loiCoronalStart = loiAxialStart + loiAxialSize + 4;
                checkSection(loiCoronalStart, 0, dataLength);
                vecBuffer.position(loiCoronalStart);
                int loiCoronalSize = checkSection(loiCoronalStart, vecBuffer.getInt(), dataLength);

                int loiSagittalStart = loiCoronalStart + loiCoronalSize + 4;
                checkSection(loiSagittalStart, 0, dataLength);
                vecBuffer.position(loiSagittalStart);
                int loiSagittalSize = checkSection(loiSagittalStart, vecBuffer.getInt(), dataLength);

                // The sagittal check guarantees loiSagittalStart + loiSagittalSize + 4 <= length,
                // so this position never exceeds the buffer limit.
                int labelStaticStart = loiSagittalStart + loiSagittalSize + 4;
                vecBuffer.position(labelStaticStart);
                int labelStaticSize = 0;

                // The label section is optional. When fewer than 4 bytes remain, no size prefix
                // follows and labelStaticSize stays 0.
                int remaining = vecBuffer.limit() - vecBuffer.position();
                if (remaining >= 4) {
                    labelStaticSize = checkSection(labelStaticStart, vecBuffer.getInt(), dataLength);
                }

                // read poi from vector to poi manager
                if (poiSize > 0) {
                    readOldMetaData = true;
                    byte[] poiData = new byte[poiSize];
                    System.arraycopy(vectorData, poiStart + 4, poiData, 0, poiData.length);
                    boolean hasPoints = this.poiManager.hasPoints();
                    this.poiManager.putData(poiData);
                    // The dirty flag is set to whether points existed before this load.
                    this.poiManager.setDirty(hasPoints);
                }

                // read loi axial from vector to loi manager
                if (loiAxialSize > 0) {
                    readOldMetaData = true;
                    byte[] loiAxialData = new byte[loiAxialSize];
                    System.arraycopy(vectorData, loiAxialStart + 4, loiAxialData, 0, loiAxialData.length);
                    boolean hasShapes = this.loiManagerAxial.hasShapes();
                    this.loiManagerAxial.putData(loiAxialData);
                    // The dirty flag is set to whether shapes existed before this load.
                    this.loiManagerAxial.setDirty(hasShapes);
                }

                // read loi coronal from vector to loi manager
                if (loiCoronalSize > 0) {
                    readOldMetaData = true;
                    byte[] loiCoronalData = new byte[loiCoronalSize];
                    System.arraycopy(vectorData, loiCoronalStart + 4, loiCoronalData, 0,
                            loiCoronalData.length);
                    boolean hasShapes = this.loiManagerCoronal.hasShapes();
                    this.loiManagerCoronal.putData(loiCoronalData);
                    this.loiManagerCoronal.setDirty(hasShapes);
                }

                // read loi sagittal from vector to loi manager
                if (loiSagittalSize > 0) {
                    readOldMetaData = true;
                    byte[] loiSagittalData = new byte[loiSagittalSize];
                    System.arraycopy(vectorData, loiSagittalStart + 4, loiSagittalData, 0,
                            loiSagittalData.length);
                    boolean hasShapes = this.loiManagerSagittal.hasShapes();
                    this.loiManagerSagittal.putData(loiSagittalData);
                    this.loiManagerSagittal.setDirty(hasShapes);
                }

                // read labels data from vector to roi manager
                if (labelStaticSize > 0) {
                    readOldMetaData = true;
                    byte[] labelData = new byte[labelStaticSize];
                    System.arraycopy(vectorData, labelStaticStart + 4, labelData, 0, labelData.length);
                    this.roiManager.setLabelData(labelData);
                }

                // read new xml metadata from vector
                if (!readOldMetaData) {
                    // find length of xml data
                    int headerSize = 28;
                    int xmlSize = vectorData.length - headerSize;
                    // Data shorter than 28 bytes cannot hold the XML header. This throws
                    // IndexOutOfBoundsException, which the handler below reports as a failed ROI
                    // load.
                    if (xmlSize < 0) {
                        throw new IndexOutOfBoundsException("Invalid ROI data section");
                    }

                    byte[] xmlData = new byte[xmlSize];
                    System.arraycopy(vectorData, headerSize, xmlData, 0, xmlSize);
                    xmlStr = new String(xmlData, "utf-8");
                }
            }

            this.navigationDisabled = false;
            endIndeterminateProgressBar();
            if (sameThread) {
                this.roiManager.doLoadROI(roiVol, xmlStr, true);
            } else {
                final String xmlStrF = xmlStr;
                SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
                    @Override
                    public void run() {
                        SliceViewer.this.roiManager.loadROI(roiVol, xmlStrF);
                    }
                });
            }
        } catch (OutOfMemoryError err) {
            endIndeterminateProgressBar();
            AppLogger.error(err);
            this.mango.showOutOfMemoryMessage();
            this.navigationDisabled = false;
            return;
        } catch (UnsupportedEncodingException ex) {
            endIndeterminateProgressBar();
            AppLogger.error(ex);
            this.mango.showErrorDialog("Problem loading ROI!\n" + ex.getMessage(), "ROI Load Failed");
            this.navigationDisabled = false;
            return;
        } catch (InvalidHeaderException ex) {
            endIndeterminateProgressBar();
            AppLogger.error(ex);
            this.mango.showErrorDialog("Problem loading ROI!\n" + ex.getMessage(), "ROI Load Failed");
            this.navigationDisabled = false;
            return;
        } catch (VolumeIOException ex) {
            endIndeterminateProgressBar();
            AppLogger.error(ex);
            this.mango.showErrorDialog("Problem loading ROI!\n" + ex.getMessage(), "ROI Load Failed");
            this.navigationDisabled = false;
            return;
        } catch (IndexOutOfBoundsException ex) {
            endIndeterminateProgressBar();
            AppLogger.error(ex);
            this.mango.showErrorDialog("Problem loading ROI!\n" + ex.getMessage(), "ROI Load Failed");
            this.navigationDisabled = false;
            return;
        } finally {
            this.mango.loadNextViewer();
        }
    }

    /**
     * Validates one length-prefixed section: a 4-byte size at start, followed by size bytes. The
     * bounds are compared by subtraction so that start + size + 4 cannot overflow int. With length
     * 100 and start 8, start may be at most 96 and size at most 88. Passing 0 as size only checks
     * that the 4-byte prefix fits. Returns size so the caller can check and read in one step.
     */
    private static int checkSection(int start, int size, int length) {
        if ((start < 0) || (size < 0) || (start > length - 4) || (size > length - 4 - start)) {
            throw new IndexOutOfBoundsException("Invalid ROI data section");
        }
        return size;
    }

    /**
     * Loads an overlay volume.
     */
    private void doLoadOverlay(URI uriVal, String lutName, boolean isParametric, boolean sameThread) {
        URI uri = uriVal;

        try {
            setNavigationDisabled(true);
            startIndeterminateProgressBar();

            boolean isLocalFile = FileUtilities.uriIsFile(uri);

            // read in the volume
            Volume overlayVolume = new Volume();
            overlayVolume.setUser(this);
            overlayVolume.addListener(this);
            overlayVolume.setLabelListener(this);


            // local files have their header read first
            if (isLocalFile) {

                // readHeader may return a different URI, and that URI is used for the load item
                // below.
                uri = overlayVolume.readHeader(uri);

                int numTimepoints = overlayVolume.getNumTimepoints();

                // let the user choose which timepoints to read
                if (!sameThread && (numTimepoints > 1) && overlayVolume.supportsTimeseriesSelection()) {
                    showTimeseriesSelectionDialog(overlayVolume, numTimepoints);
                }

                overlayVolume.doReadFiles();
            } else {
                overlayVolume.readFiles(uri);
            }
            overlayVolume.readLabelData();

            // A max not above min, including max equal to min, is treated as an unknown range. The
            // range is then computed before the overlay is added.
            if (overlayVolume.getImageMax() > overlayVolume.getImageMin()) {
                loadOverlayLoadItem(
                        new OverlayLoadItem(overlayVolume, isParametric, uri, lutName));
            } else if (sameThread) {
                // no usable max/min yet, so find the range here
                overlayVolume.updateMaxMin(overlayVolume.findRangeSeries());
                loadOverlayLoadItem(
                        new OverlayLoadItem(overlayVolume, isParametric, uri, lutName));
            } else {
                // no usable max/min yet, so find the range asynchronously
                overlayVolume.findRangeVolumeAsync(
                        new OverlayLoadItem(overlayVolume, isParametric, uri, lutName));
            }

        } catch (InvalidHeaderException ex) {
            AppLogger.info(ex);
            this.mango.showErrorDialog("Problem loading image file!\n\n" + ex.getMessage(), "Image Load Failed");
            return;
        } catch (VolumeIOException ex) {
            AppLogger.error(ex);
            this.mango.showErrorDialog("Problem loading image file!\nCheck permissions!", "Image Load Failed");
            return;
        } catch (OutOfMemoryError err) {
            AppLogger.error(err);
            this.mango.showOutOfMemoryMessage();
            return;
        } catch (UnsupportedEncodingException ex) {
            AppLogger.info(ex);
            this.mango.showErrorDialog("Problem loading image file!\n\n" + ex.getMessage(), "Image Load Failed");
            return;
        } finally {
            // Always runs, so navigation is re-enabled and the progress bar ends even after a
            // failed load.
            endIndeterminateProgressBar();
            setNavigationDisabled(false);
        }
    }

    private void doOperationImage(ImageCalcExpression expression, boolean newThread) {
        final CalcOp op = new CalcOp(Mango.getInstance(), this, expression);
        if (isMultiSliceMode()) {
            if (newThread) {
                OperationBuilder<Void> builder = new OperationBuilder<Void>(this, op);
                builder.runAsynchronously(this);
            } else {
                OperationBuilder<Void> builder = new OperationBuilder<Void>(this, op);
                builder.runSynchronously();
                // The synchronous path refreshes the viewer itself, because no completion callback
                // runs.
                updateViewer();
            }
        } else {
            // In single-slice mode the bounds are inclusive, so a 256-wide volume gives xMax 255.
            // The axis normal to the slice is pinned to the current slice: direction 0 pins z, 1
            // pins y and 2 pins x.
            int sliceDirection = getMainSliceDirection();
            int zMin = 0;
            int yMin = 0;
            int xMin = 0;
            int xMax = this.volume.getXDim() - 1;
            int yMax = this.volume.getYDim() - 1;
            int zMax = this.volume.getZDim() - 1;

            if (sliceDirection == 0) {
                zMin = zMax = this.mainImage.getCurrentSlice();
            } else if (sliceDirection == 1) {
                yMin = yMax = this.mainImage.getCurrentSlice();
            } else if (sliceDirection == 2) {
                xMin = xMax = this.mainImage.getCurrentSlice();
            }
            // A single-slice operation always runs on the calling thread, whatever newThread says.
            // operationFinished is therefore called directly here.
            if (op.testProcessValidity()) {
                op.process(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax));
                operationFinished(null, this.volume);
            } else {
                showErrorMessage("Problem running that operation!", "Operation Error");
            }
        }
    }

    private void doOperationRankFilterImage(AbstractFilterRank filter) {
        // Returns before recording, so a call skipped while an operation is in progress leaves no
        // script entry.
        if (this.volume.isOperationInProgress()) {
            return;
        }
        // Prepares the filter before filterBuffer is handed to the rank filter below.
        prepareFilter();

        recordAction("runRankFilter", new String[]{String.valueOf(filter.getSize()),
                String.valueOf(filter.getRankType()),
                String.valueOf(filter.getFilterType())});

        FilterOp filterOp = new FilterOp(this, this);
        filterOp.processRankFilter(filter, this.filterBuffer);
    }

    private void doOperationROI(ROIOperationTreeNode op, int color, boolean sameThread) {
        // The current ROI colour is set first so that the operation applies to that colour.
        this.roiManager.setCurrentROI(color);
        this.roiManager.operationROI(op, sameThread);
    }

    /**
     * Performs the actual volume operation on the ROI.
     *
     * @param op             The current operation.
     * @param color          The ROI color to operate on.
     * @param sliceNum       The slice number.
     * @param sliceDirection The slice direction.
     * @param sameThread     Whether or not to do this on the same thread.
     */
    private void doOperationROI(ROIOperationTreeNode op, int color, int sliceNum, int sliceDirection, boolean sameThread) {
        // This makes the given color the current ROI before operating on it. The color remains
        // current afterwards.
        roiManager.setCurrentROI(color);

        roiManager.operationROI(op, sliceNum, sliceDirection, sameThread);
    }

    /**
     * Performs a statistical operation on this 4D ImageVolume or 4D operation
     * on this 3D ImageVolume.
     *
     * @param newThread  Whether or not to start a new thread.
     */
    private void doOperationTimeStats(boolean newThread) {
        // Nothing runs while another volume operation is in progress or when no start operation is
        // set.
        if(volume.isOperationInProgress()) {
            return;
        }

        if(startOperation == null) {
            return;
        }

        CalcSeriesOp calcOp = new CalcSeriesOp(this, this);

        if(newThread) {
            calcOp.processOperationSeriesStat(startOperation);
        } else {
            calcOp.runOperationSeriesStat(startOperation);
        }
    }

    /**
     * Reads an ROI file saved in the old format: point data, line data for the
     * three orientations, then one mask byte per voxel.
     */
    private void doReadOldROIFormat(URI externalROIFile) {
        setROIFile(externalROIFile);
        roiManager.makeROIBuffer();

        BufferedInputStream input = null;
        byte[] buffer = new byte[2048];

        try {
            startIndeterminateProgressBar();
            navigationDisabled = true;

            input = FileUtilities.getInputStream(externalROIFile, true);

            byte[] poiSizeBytes = readROIBytes(input, 4);
            int bytesRead;

            // ByteBuffer reads big-endian, so the 4-byte point-data length is taken most
            // significant byte first.
            ByteBuffer poiSizeBuffer = ByteBuffer.wrap(poiSizeBytes);
            int poiSize = poiSizeBuffer.getInt();
            if(poiSize > 0) {
                byte[] poiBytes = readROIBytes(input, poiSize);
                poiManager.putData(poiBytes);
            }

            // Three big-endian lengths follow, one per line manager, in the order axial, coronal,
            // sagittal. A length of zero or less skips that block.
            byte[] loiSizeBytes = readROIBytes(input, 12);

            ByteBuffer loiSizeBuffer = ByteBuffer.wrap(loiSizeBytes);
            int axialLOISize = loiSizeBuffer.getInt();
            int coronalLOISize = loiSizeBuffer.getInt();
            int sagittalLOISize = loiSizeBuffer.getInt();

            if(axialLOISize > 0) {
                byte[] axialBytes = readROIBytes(input, axialLOISize);
                loiManagerAxial.putData(axialBytes);
            }
            if(coronalLOISize > 0) {
                byte[] coronalBytes = readROIBytes(input, coronalLOISize);
                loiManagerCoronal.putData(coronalBytes);
            }
            if(sagittalLOISize > 0) {
                byte[] sagittalBytes = readROIBytes(input, sagittalLOISize);
                loiManagerSagittal.putData(sagittalBytes);
            }

            // This probes for mask data. If the stream is already at its end, the points and lines
            // are kept and the ROI buffer made above stays empty.
            bytesRead = input.read(buffer);
            if(bytesRead != -1) {
                roiManager.makeROIBuffer();
                AbstractROIBuffer roiBuffer = roiManager.getBuffer();

                long bytesReadTotal = 0L;

                // The expected mask length uses each dimension plus one. For example, a 2x3x4
                // volume expects 3*4*5 = 60 mask bytes.
                int fileDims = (volume.getXDim() + 1) * (volume.getYDim() + 1) *
                        (volume.getZDim() + 1);
                long roiMask = 0L;

                buildorig:
                while(bytesRead != -1) {
                    for(int i = 0; i < bytesRead; i++) {
                        // Bits from every mask byte are OR-ed together so that afterwards each set
                        // bit marks an ROI color present somewhere in the file.
                        roiMask = roiMask | (buffer[i] & 0xff);

                        // Mask bytes fill the buffer in file order, one voxel per byte, using a
                        // running offset across 2048-byte reads.
                        int offset = (int) (bytesReadTotal + i);
                        // A file with more mask bytes than fileDims stops here. Setting the total
                        // to -1 forces the size check below to fail, so both too many and too few
                        // mask bytes are rejected.
                        if(offset >= fileDims) {
                            bytesReadTotal = -1;
                            break buildorig;
                        }

                        roiBuffer.putCurrent(offset,
                                ((int) buffer[i]) & 0xff);
                    }

                    bytesReadTotal += bytesRead;
                    bytesRead = input.read(buffer);
                }

                if(bytesReadTotal != fileDims) {
                    throw new IllegalStateException("ROI file size does not match image size!");
                }

                int maxColors = roiManager.getMaximumColors();

                if(roiBuffer != null) {
                    for(int ctr = 0; ctr < maxColors; ctr++) {
                        // Only colors that actually appear in the mask are initialized.
                        if(((roiMask >> ctr) & 1) == 1) {
                            roiManager.initROI(ctr);
                        }
                    }

                    int ctr;
                    // This finds the lowest color bit set in roiMask. If no bit is set, ctr ends
                    // at maxColors and the modulo below turns it into 0. For example, with 8
                    // colors, a mask of 0b0100 selects color 2 and a mask of 0 selects color 0.
                    for(ctr = 0; ctr < maxColors && ((roiMask >> ctr) & 1) != 1;
                        ctr++) {
                        ;
                    }
                    roiManager.setCurrentROI(ctr % maxColors);
                }
            }
        } catch(IllegalStateException ex) {
            AppLogger.error(ex);
            mango.showErrorDialog("Problem loading ROI file!\n" + ex.getMessage(),
                    "ROI Load Failed");
        } catch(IOException ex) {
            AppLogger.error(ex);
            mango.showErrorDialog("Problem loading ROI file!\n" +
                    ex.getMessage(), "ROI Load Failed");
        } finally {
            try {
                if(input != null) {
                    input.close();
                }
            } catch(IOException ex) {
                AppLogger.error(ex);
            }

            // These steps run whether or not the read failed, so navigation is re-enabled, the
            // progress bar stops and the next viewer still loads after an error dialog.
            importROICompleted(null, null);
            navigationDisabled = false;
            endIndeterminateProgressBar();
            mango.loadNextViewer();
        }
    }

    /**
     * Reads the given number of bytes from the stream, growing the result as
     * data arrives.
     */
    private static byte[] readROIBytes(BufferedInputStream input, int size) throws IOException {
        // Initial capacity is capped at 8192, so a large declared size does not allocate up front.
        // Memory grows only as bytes actually arrive.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] chunk = new byte[8192];
        int remaining = size;
        // read may return fewer bytes than requested, so this loops until the declared size is
        // reached. A size of zero or less returns an empty array.
        while(remaining > 0) {
            int bytesRead = input.read(chunk, 0, Math.min(chunk.length, remaining));
            if(bytesRead == -1) {
                throw new EOFException("Unexpected end of ROI file!");
            }
            out.write(chunk, 0, bytesRead);
            remaining -= bytesRead;
        }
        return out.toByteArray();
    }

    /**
     * Saves the current ROI to a file.
     *
     * @param selectedFileVal   The selected ROI file.
     * @param selectedSaveIndex The file format.
     */
    private void doSaveROI(File selectedFileVal, int selectedSaveIndex) {
        File selectedFile = selectedFileVal;

        // A null file means "save again": it reuses the remembered file, or creates one when none
        // exists yet. A non-null file becomes the remembered file for later saves.
        if(selectedFile == null) {
            selectedFile = roiFileGZIP;
            if(selectedFile == null) {
                makeROIGZIPFile();
                selectedFile = roiFileGZIP;
            }
        } else {
            roiFileGZIP = selectedFile;
        }

        String filename = selectedFile.getName();
        // Names without ".nii.gz" have it appended, and the remembered file is updated as well.
        // For example, "brain" becomes "brain.nii.gz" and "brain.nii" becomes "brain.nii.nii.gz".
        if(!filename.endsWith(".nii.gz")) {
            selectedFile = roiFileGZIP = new File(roiFileGZIP.getParent(), roiFileGZIP.getName() + "." +
                    "nii" + "." + "gz");
        }

        // An empty ROI is not written. Any existing file is deleted and the ROI is still reported
        // as saved.
        if(isROIEmpty()) {
            if(roiFileGZIP.exists()) {
                FileUtilities.delete(roiFileGZIP);
            }
            roiSaved(true, null);
            return;
        }

        File file = selectedFile;
        if(canWriteROIFile()) {
            setNavigationDisabled(true);
            roiManager.doSaveROI(file, selectedSaveIndex);
            setNavigationDisabled(false);
        }
    }

    /**
     * Performs one of the threshold to ROI options.
     *
     * @param minResult    The minimum result.
     * @param maxResult    The maximum result.
     * @param isRange      Whether or not a range is being performed.
     * @param isShrinkWrap Whether or not shrink wrapping is being performed.
     * @param isConvexHull Whether or not a convex hull is being performed.
     * @param isPercentMax Whether or not a percent of max is being used.
     * @param isExcludeZero Whether or not zero should be excluded from the computation.
     * @param direction    The direction (0, 1 or 2), any other value for 3D.
     * @param shrinkWrapROI Whether or not the shrinkwrap is being performed with
     *                      respect to the current ROI only.
     */
    private void doThresholdToROI(double minResult, double maxResult,
                                  boolean isRange, boolean isShrinkWrap,
                                  boolean isConvexHull, boolean isPercentMax,
                                  boolean isExcludeZero, boolean isSeries,
                                  boolean isDynamicThreshold, int direction,
                                  boolean shrinkWrapROI, String labelText) {
        // Convex hull takes precedence over both the range and the shrink-wrap options.
        if(isConvexHull) {
            doConvexHull(minResult, maxResult, isPercentMax, isExcludeZero, false, getROIManager().getBuffer().getSelected(), isRange, isSeries, isDynamicThreshold);
        } else if(isRange) {
            if(isShrinkWrap) {
                if(isMultiSliceMode()) {
                    // In multi-slice mode, directions 0, 1 and 2 shrink-wrap every slice in that
                    // direction, and any other value shrink-wraps in 3D. In single-slice mode the
                    // direction is passed through unchanged.
                    if(direction == 0) {
                        doActionShrinkWrap2DAllSlices(0,
                                minResult, maxResult, shrinkWrapROI,
                                isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                    } else if(direction == 1) {
                        doActionShrinkWrap2DAllSlices(1,
                                minResult, maxResult, shrinkWrapROI,
                                isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                    } else if(direction == 2) {
                        doActionShrinkWrap2DAllSlices(2,
                                minResult, maxResult, shrinkWrapROI,
                                isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                    } else {
                        doActionShrinkWrap3D(minResult, maxResult,
                                shrinkWrapROI, isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                    }
                } else {
                    doActionShrinkWrap2D(direction, minResult, maxResult,
                            shrinkWrapROI, isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                }
            } else {
                if(isMultiSliceMode()) {
                    doActionRangeROI(minResult, maxResult, isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                } else {
                    doActionRangeROISlice(getMainSliceNumber(),
                            getMainSliceDirection(), minResult, maxResult,
                            isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                }
            }
        } else {
            if(isShrinkWrap) {
                if(isMultiSliceMode()) {
                    if(direction == 0) {
                        // Without a range, Double.MAX_VALUE serves as the upper bound, so only the
                        // minimum limits the result.
                        doActionShrinkWrap2DAllSlices(0,
                                minResult, Double.MAX_VALUE, shrinkWrapROI,
                                isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                    } else if(direction == 1) {
                        doActionShrinkWrap2DAllSlices(1,
                                minResult, Double.MAX_VALUE, shrinkWrapROI,
                                isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                    } else if(direction == 2) {
                        doActionShrinkWrap2DAllSlices(2,
                                minResult, Double.MAX_VALUE, shrinkWrapROI,
                                isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                    } else {
                        doActionShrinkWrap3D(minResult, Double.MAX_VALUE,
                                shrinkWrapROI, isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                    }
                } else {
                    doActionShrinkWrap2D(direction, minResult,
                            Double.MAX_VALUE, shrinkWrapROI, isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                }
            } else {
                if(isMultiSliceMode()) {
                    doActionThresholdROI(minResult, isPercentMax,
                            isExcludeZero, isSeries, isDynamicThreshold);
                } else {
                    doActionThresholdROISlice(getMainSliceNumber(),
                            getMainSliceDirection(), minResult, isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                }
            }
        }

        // The label is applied to whichever ROI is current once the operation has been started.
        if(StringUtils.isNotBlank(labelText)) {
            setLabel(roiManager.getROI(roiManager.getCurrentROI()), labelText);
        }
    }

    /**
     * Undoes altering the ROI.
     *
     * @param sameThread Whether or not to do this on the same thread.
     */
    private void doUndoROI(boolean sameThread) {
        roiManager.undoROI(sameThread);
    }

    /**
     * Called when a volume has been loaded.
     *
     * @param success   Whether or not the volume was loaded successfully.
     * @param sameThread Whether or not to do this on the same thread.
     */
    private void doVolumeLoaded(boolean success, boolean sameThread) {
        setImageLoaded(success);
        if(isImageLoaded()) {
            AddImageDialog.setLastViewerParams(volume.getImageDimensions(),
                    volume.getVoxelDimensions(), volume.getImageType(),
                    volume.getOrientationString());
            addToFrame();
            if(frame != null) {
                frame.updateSeriesManager();
            }

            AppLogger.info("Image [" + getImageTitle() + "] " + "loaded");

            // A start operation attached to the load runs once the image is shown. The thread flag
            // is inverted here because the callee takes "new thread" rather than "same thread".
            if(startOperation != null) {
                endIndeterminateProgressBar();
                // type 1 is a time series operation
                if(startOperation.getType() == 1) {
                    doOperationTimeStats(!sameThread);
                } else {
                    doOperationImage(startOperation, !sameThread);
                }
            }
        } else {
            if(!mango.isApplet()) {
                // Listeners are notified before clearing, and mango is nulled last because the
                // preceding calls still use it. In applet mode a failed viewer is left in place.
                notifyAllListenersOfClosing();
                clear();
                mango.removeViewer(this);
                mango.loadNextViewer();
                mango = null;
            }
        }
    }

    /**
     * Finds the first overlay that has a time series.
     *
     * @return The first overlay with a time series.
     */
    private ScreenVolume findFirstOverlayTimeseries() {
        ScreenVolume[] overlays = overlayManager.getAllOverlays();
        if(overlays != null) {
            for(ScreenVolume overlay : overlays) {
                if(overlay != null) {
                    if(overlay.getVolume().getNumTimepoints() > 1) {
                        return overlay;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Finds the next overlay that requires saving after a save, or null if
     * there is no next.
     *
     * @param lastSavedOverlayVol The previous overlay, or null if this is the
     *                            first. Returns the first.
     * @return The next overlay or null if there is no next.
     */
    private Volume findNextOverlayToSave(Volume lastSavedOverlayVol) {
        ScreenVolume[] screenVolumes = overlayManager.getAllOverlays();

        // With no previous overlay, the search starts at the first overlay. Otherwise it skips
        // overlays up to and including the one whose volume is identical (==) to the last saved
        // one. If that volume is not found, the result is null.
        boolean found = lastSavedOverlayVol == null;
        for(ScreenVolume overlayScreenVol : screenVolumes) {
            if(overlayScreenVol != null) {
                if(found) {
                    Volume overlayVol = overlayScreenVol.getVolume();
                    File overlayFile = new File(overlayScreenVol.getURI());

                    // An overlay qualifies only if it is dirty, allowed to be overwritten and
                    // writable to its own URI.
                    if(overlayVol.isDirty() && !overlayVol.cannotBeOverwritten() &&
                       overlayVol.isWritable(overlayFile)) {
                        return overlayVol;
                    }
                } else {
                    if(overlayScreenVol.getVolume() == lastSavedOverlayVol) {
                        found = true;
                    }
                }
            }
        }
        return null;
    }

    private ScreenVolume findTopOverlayTimeseries() {
        //Prefer the current overlay if it is a time series, then the other overlays.
        if(getCurrentScreenVolume() == getScreenVolume()) {
            return findFirstOverlayTimeseries();
        } else {
            if(getCurrentScreenVolume().getVolume().getNumTimepoints() > 1) {
                return getCurrentScreenVolume();
            } else {
                return findFirstOverlayTimeseries();
            }
        }
    }

    private ScreenVolume findVolume(ImageVolume volume) {
        ScreenVolume screenVol = findOverlay((Volume) volume);
        // Volumes that are not overlays fall back to the base screen volume.
        if(screenVol == null) {
            screenVol = getBaseScreenVolume();
        }
        return screenVol;
    }

    /**
     * Convenience method.
     */
    private Coordinate getCurrentCoordinate(ScreenVolume aScreenVol,
                                            Coordinate coor,
                                            Coordinate coorNew) {
        return getCurrentCoordinate(aScreenVol, coor, coorNew, false);
    }

    private Coordinate getCurrentWorldCoordinate(Coordinate coor) {
        return getCurrentCoordinate(baseScreenVolume, null, coor, false, false,
                true);
    }

    /**
     * Determines the name for this viewer's image.
     *
     * @return The image title.
     */
    private String getImageTitle(ScreenVolume sv) {
        // The result is null when the screen volume has no volume. A blank title falls back to a
        // name derived from the URI.
        String name = null;

        if(sv.getVolume() != null) {
            name = sv.getVolume().getTitle();
            if(StringUtils.isBlank(name)) {
                name = StringUtilities.makeNiceImageName(FileUtilities.getName(sv.getURI()));
            }
        }

        return name;
    }

    /**
     * Returns the current slicenumber and slicedirection bounds.
     *
     * @return The main slice bounds.
     */
    private ImageBounds getMainScreenSliceBounds() {
        ImageBounds ib = null;

        int sliceDirection = getMainSliceDirection();
        // Bounds are inclusive and fix one axis at the main slice. Direction 0 fixes Z, 1 fixes Y,
        // 2 fixes X, and any other value yields null. For example, a 256x256x100 image at
        // direction 0, slice 40 gives x 0..255, y 0..255, z 40..40.
        if(sliceDirection == 0) {
            ib = new ImageBounds(0, getXDim() - 1, 0, getYDim() - 1,
                    getMainSliceNumber(), getMainSliceNumber());
        } else if(sliceDirection == 1) {
            ib = new ImageBounds(0, getXDim() - 1, getMainSliceNumber(),
                    getMainSliceNumber(), 0, getZDim() - 1);
        } else if(sliceDirection == 2) {
            ib = new ImageBounds(getMainSliceNumber(), getMainSliceNumber(), 0,
                    getYDim() - 1, 0, getZDim() - 1);
        }

        return ib;
    }

    /**
     * Determines the script expression to use for the slice direction. If the
     * slice direction is the same as the main slice direction, the script
     * variable "&lt;object&gt;.sliceDirection" is used. If not, the slice
     * direction's number is used.
     *
     * @param sliceDirection The slice direction to get the script expression
     *                       for.
     * @return The script expression to use for the slice direction.
     */
    private String getScriptSliceDirection(int sliceDirection) {
        if(sliceDirection == getMainSliceDirection()) {
            return getScriptObjectName() + ".sliceDirection";
        } else {
            return String.valueOf(sliceDirection);
        }
    }

    /**
     * Determines the script expression to use for the slice number. If the
     * slice number is the same as the main slice number, the script variable
     * "&lt;object&gt;.sliceNumber" is used. If not, the difference from the
     * main slice number is subtracted from that variable.
     *
     * @param sliceNumber The slice number to get the script expression for.
     * @return The script expression to use for the slice number.
     */
    private String getScriptSliceNumber(int sliceNumber) {
        if(sliceNumber == getMainSliceNumber()) {
            return getScriptObjectName() + ".sliceNumber";
        } else {
            // Other slices are expressed relative to the script variable. For example, with main
            // slice 40 and slice 37 the result is "<object>.sliceNumber - 3".
            return getScriptObjectName() + ".sliceNumber" + " - " +
                    (getMainSliceNumber() - sliceNumber);
        }
    }

    /**
     * Sets the transform that scales and centers the image within the given width.
     *
     * @param image     The image that will be displayed.
     * @param transform The transform to set.
     * @param width     The width to scale to.
     * @param lower     Whether or not to render at half scale.
     */
    protected void getTransformParameters(ScreenSlice image,
                                          AffineTransform transform,
                                          double width, boolean lower) {
        // Half-scale rendering divides both the scale and the available width by 2.
        double bigScale = lower ? 2 : 1;

        double scaleX, scaleY, transX, transY;

        // Scale is derived from the axis with the larger physical extent. The other axis follows
        // by the image's aspect ratio.
        if(image.getXmm() > image.getYmm()) {
            scaleX = (width / getLongestDim()) / bigScale *
                    (image.getXSize() / getLongestDimSize());
            scaleY = ((width / getLongestDim()) * image.getYXratio()) / bigScale *
                    (image.getXSize() / getLongestDimSize());
        } else {
            scaleX = ((width / getLongestDim()) * image.getXYratio()) / bigScale *
                    (image.getYSize() / getLongestDimSize());
            scaleY = (width / getLongestDim()) / bigScale *
                    (image.getYSize() / getLongestDimSize());
        }

        // The image is centered by splitting the leftover space evenly. For example, with width
        // 512, full scale, xdim 256 and scaleX 1.5, the image is 384 wide and transX is 64.
        transX = ((width / bigScale) - (image.getXdim() * scaleX)) / 2;

        transY = ((width / bigScale) - (image.getYdim() * scaleY)) / 2;

        transform.setTransform(scaleX, 0, 0, scaleY, transX, transY);
    }

    /**
     * Determines if this LOIManager has any changes.
     *
     * @return Whether or not this LOIManager has any changes.
     */
    private boolean hasDirtyLOIManager() {
        // True if any of the three line managers has unsaved changes.
        return loiManagerAxial.isDirty() || loiManagerCoronal.isDirty() || loiManagerSagittal.isDirty();
    }

    /**
     * Determines if this LOIManager has any redos.
     *
     * @return Whether or not this LOIManager has any redos.
     */
    private boolean hasRedoLOI() {
        if(loiManagerAxial.hasRedo()) {
            return true;
        }
        if(loiManagerCoronal.hasRedo()) {
            return true;
        }
        if(loiManagerSagittal.hasRedo()) {
            return true;
        }
        return false;
    }

    /**
     * Determines if this POIManager has any redos.
     *
     * @return Whether or not this POIManager has any redos.
     */
    private boolean hasRedoPOI() {
        return poiManager.hasRedo();
    }

    private boolean hasRedoROI() {
        return roiManager.hasRedo();
    }

    /**
     * Determines if there are any selected voxels in the current slice direction & slice.
     *
     * @return True if there are selected voxels in the current slice, false otherwise.
     */
    private boolean hasSelectedROIInCurrentSlice() {
        int sliceStatsDirection, sliceStatsCurrentSlice;

        sliceStatsDirection = mainImage.getSliceDirection();
        sliceStatsCurrentSlice = mainImage.getCurrentSlice();

        // Any direction other than 0 or 1 is treated as direction 2 and tested on a fixed X slice.
        if(sliceStatsDirection == 0) {
            return roiManager.hasSelectedInRange(
                    0,
                    volume.getXDim() - 1,
                    0,
                    volume.getYDim() - 1,
                    sliceStatsCurrentSlice,
                    sliceStatsCurrentSlice);
        } else {
            if(sliceStatsDirection == 1) {
                return roiManager.hasSelectedInRange(
                        0,
                        volume.getXDim() - 1,
                        sliceStatsCurrentSlice,
                        sliceStatsCurrentSlice,
                        0,
                        volume.getZDim() - 1);
            } else {
                return roiManager.hasSelectedInRange(
                        sliceStatsCurrentSlice,
                        sliceStatsCurrentSlice,
                        0,
                        volume.getYDim() - 1,
                        0,
                        volume.getZDim() - 1);
            }
        }
    }

	/* (non-Javadoc) checks for Undos */
	private boolean hasUndoLOI() {
		// Only the three regular LOI managers are checked; the special managers are not.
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

	private boolean hasUndoPOI() {
		return poiManager.hasUndo();
	}

	private boolean hasUndoROI() {
		return roiManager.hasUndo();
	}

	private boolean hasVolume() {
		return volume != null;
	}

	private void importROI(final URI uri, final boolean forceWorld, final boolean isMangoROI, final boolean sameThread) {
		// With sameThread the import runs inline; otherwise it runs on a new thread and this call
		// returns at once.
		if (sameThread) {
			doImportROI(uri, forceWorld, isMangoROI, sameThread);
		} else {
			Thread workThread = new Thread(new Runnable() {

				@Override
				public void run() {
					doImportROI(uri, forceWorld, isMangoROI, sameThread);
				}
			});
			workThread.start();
		}
	}

	private void initializeAngle() {
		// vertices of triangle, in the plane of the slice
		Vector<Point> axialPoints = angleShape.getAxialPoints();
		Point point = new Point();
		// Triangle vertices at (25%,25%), (75%,50%) and (25%,75%) of the slice; the cast
		// truncates. A 256x256 slice gives (64,64), (192,128), (64,192).
		point.x = (int) (getXDim(0) * 0.25);
		point.y = (int) (getYDim(0) * 0.25);
		axialPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(0) * 0.75);
		point.y = (int) (getYDim(0) * 0.5);
		axialPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(0) * 0.25);
		point.y = (int) (getYDim(0) * 0.75);
		axialPoints.add(point);

		// vertices of triangle, in the plane of the slice
		Vector<Point> coronalPoints = angleShape.getCoronalPoints();
		point = new Point();
		point.x = (int) (getXDim(1) * 0.25);
		point.y = (int) (getYDim(1) * 0.25);
		coronalPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(1) * 0.75);
		point.y = (int) (getYDim(1) * 0.5);
		coronalPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(1) * 0.25);
		point.y = (int) (getYDim(1) * 0.75);
		coronalPoints.add(point);

		// vertices of triangle, in the plane of the slice
		Vector<Point> sagittalPoints = angleShape.getSagittalPoints();
		point = new Point();
		point.x = (int) (getXDim(2) * 0.25);
		point.y = (int) (getYDim(2) * 0.25);
		sagittalPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(2) * 0.75);
		point.y = (int) (getYDim(2) * 0.5);
		sagittalPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(2) * 0.25);
		point.y = (int) (getYDim(2) * 0.75);
		sagittalPoints.add(point);
	}

	private void initializeLOIManagers() {
		// Each manager is sized by the slice count along its normal: axial by Z, coronal by Y,
		// sagittal by X.
		loiManagerAxial = new LOIManager(volume.getZDim(), 0, this, this);
		loiManagerCoronal = new LOIManager(volume.getYDim(), 1, this, this);
		loiManagerSagittal = new LOIManager(volume.getXDim(), 2, this, this);
		// Each slice gets its own manager first, then the other two in cyclic order.
		axialImage.setLOIManager(loiManagerAxial, loiManagerCoronal, loiManagerSagittal);
		coronalImage.setLOIManager(loiManagerCoronal, loiManagerSagittal, loiManagerAxial);
		sagittalImage.setLOIManager(loiManagerSagittal, loiManagerAxial, loiManagerCoronal);
		loiManagerAxialP = new LOISpecialManager(volume.getZDim(), 0, this, this);
		loiManagerCoronalP = new LOISpecialManager(volume.getYDim(), 1, this, this);
		loiManagerSagittalP = new LOISpecialManager(volume.getXDim(), 2, this, this);
		axialImage.setLOISpecialManager(loiManagerAxialP);
		coronalImage.setLOISpecialManager(loiManagerCoronalP);
		sagittalImage.setLOISpecialManager(loiManagerSagittalP);
	}

	private void initializeOverlay(ScreenVolume overlay) {
		// Non-explicit, so 0 and 0 are replaced except in the no-match group case above.
		initializeOverlay(overlay, false, 0, 0);
	}

	private void initializeOverlay(ScreenVolume overlay, boolean explicit, double minVal, double maxVal) {
		double min = minVal;
		double max = maxVal;
		try {
			if (toolBox.isOverlayGroup()) {
				if (toolBox.isGlobal()) {
					SliceViewer[] viewers = Mango.getAllSliceViewers();
					boolean found = false;
					outer:
					for (int ctr = 0; ctr < viewers.length; ctr++) {
						SliceViewer aViewer = viewers[ctr];
						OverlayManager aManager = aViewer.overlayManager;
						int numOverlays = aManager.getNumInStack();
						if (numOverlays > 0) {
							ScreenVolume[] overlays = aManager.getAllOverlays();
							for (int ctrIn = 0; ctrIn < overlays.length; ctrIn++) {
								// !(a ^ b) is true only when both overlays have the same sign, so
								// a negative overlay copies its range only from another negative
								// one, and a positive one only from a positive one.
								if (overlays[ctrIn] != null && (!(overlays[ctrIn].isNegative() ^ overlay.isNegative()))) {
									min = overlays[ctrIn].getScreenMin();
									max = overlays[ctrIn].getScreenMax();
									found = true;
									// The labelled break leaves both loops at the first match,
									// searched viewer by viewer and then bottom to top in each
									// stack.
									break outer;
								}
							}
						} 
					}
					if (!found) {
						overlay.setNegativeState(overlay.getVolume().updateDisplayRangeBasedOnImageRange(overlay.isNegative()));
						min = overlay.getVolume().getDisplayMin();
						max = overlay.getVolume().getDisplayMax();
					}
				} else {
					int numOverlays = overlayManager.getNumInStack();
					// If the stack is not empty but no overlay has the same sign, min and max keep
					// the passed values, which are 0 and 0 from the one-argument overload.
					if (numOverlays > 0) {
						ScreenVolume[] overlays = overlayManager.getAllOverlays();
						for (int ctr = 0; ctr < overlays.length; ctr++) {
							if (overlays[ctr] != null && (!(overlays[ctr].isNegative() ^ overlay.isNegative()))) {
								min = overlays[ctr].getScreenMin();
								max = overlays[ctr].getScreenMax();
								break;
							}
						}
					} else {
						overlay.setNegativeState(overlay.getVolume().updateDisplayRangeBasedOnImageRange(overlay.isNegative()));
						min = overlay.getVolume().getDisplayMin();
						max = overlay.getVolume().getDisplayMax();
					}
				}
			} else {
				// When explicit is true in this branch, the minVal and maxVal passed in are used
				// unchanged.
				if (!explicit) {
					double gMin = overlay.getVolume().getImageMin();
					double gMax = overlay.getVolume().getImageMax();
					double dMin = overlay.getVolume().getDisplayMin();
					double dMax = overlay.getVolume().getDisplayMax();
					// The range is recomputed from the image range if the overlay is negative, the
					// display range is empty or inverted (dMax <= dMin), it still equals the full
					// image range, or it straddles zero.
					if (overlay.isNegative() || dMax <= dMin || (dMin == gMin && dMax == gMax)  || (dMin < 0 && dMax > 0)) {
						overlay.setNegativeState(overlay.getVolume().updateDisplayRangeBasedOnImageRange(overlay.isNegative()));
					}
					min = overlay.getVolume().getDisplayMin();
					max = overlay.getVolume().getDisplayMax();
				}
			}
			overlay.setScreenMin(min);
			overlay.setScreenMax(max);
			// Only binary overlays using one of these three named tables get the binary colour
			// table.
			if (overlay.isBinary() && (overlay.getLookupTableManager().getName().equals("Red Overlay") || overlay.getLookupTableManager().getName().equals("Green Overlay") || overlay.getLookupTableManager().getName().equals("Blue Overlay"))) {
				overlay.getLookupTableManager().swapForBinaryColorTable();
			}
			resetOverlayTimeseries();
			overlayManager.addOverlay(overlay);
			// The current volume becomes the last entry in the stack after the add.
			currentScreenVolume = overlayManager.getOverlay(overlayManager.getNumInStack() - 1);
			updateOverlays();
			overlay.updateScreenRatio();
			toolBox.updateCurrentState();
			if (isShowingCurrentOverlay()) {
				// In current-overlay-only mode, everything is hidden and only the current overlay
				// is shown again.
				overlayManager.hideAll();
				int currentOverlay = getCurrentOverlayIndex();
				if (currentOverlay >= 0) {
					overlayManager.getOverlay(currentOverlay).setHidden(false);
				}
			}
			toolBox.updateOverlayPopupMenu();
			toolBox.updateOverlayButton();
			clearOverlayData();
			updateViewer();
			// The viewer to close is closed only after the overlay has been added to this viewer,
			// and the reference is cleared so it is not closed twice.
			Object obj = overlay.getViewerToClose();
			SliceViewer closingViewer = null;
			if (obj != null) {
				closingViewer = (SliceViewer) obj;
			}
			if (closingViewer != null) {
				closingViewer.close();
				overlay.setViewerToClose(null);
			}
			updateSurface();
			if (frame != null) {
				frame.updateSeriesManager();
			}
			// A world-space-only overlay switches the whole application into world mode.
			if (currentScreenVolume.getVolume().isWorldSpaceOnly()) {
				mango.setWorldMode(true);
			}
		} finally {
			// This runs even if anything above throws, so the next queued viewer load still
			// starts.
			mango.loadNextViewer();
		}
	}

	private void initializePOIManager() {
		poiManager = new POIManager(volume.getXDim(), volume.getYDim(), volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), this, this);
		poiManagerSpecial = new POISpecialManager(volume.getXDim(), volume.getYDim(), volume.getZDim(), this, this);
		axialImage.setPOIManager(poiManager, poiManagerSpecial);
		coronalImage.setPOIManager(poiManager, poiManagerSpecial);
		sagittalImage.setPOIManager(poiManager, poiManagerSpecial);

	}

	private void initializeROIManager() {
		// With any other start operation type, roiManager stays null.
		if (startOperation == null || startOperation.getType() == 1) {
			roiManager = new ROIManager(this, this, mango.getEditClipboard(), volume.getXDim(), volume.getYDim(), volume.getZDim());
			roiManager.setLabelListener(this);
		}
	}

	private void initializeRuler() {
		// point1 and point2 of line, in the plane of the slice
		Vector<Point> axialPoints = rulerShape.getAxialPoints();
		Point point = new Point();
		// Diagonal from 25% to 75% in both axes. A 256x128 slice gives (64,32) to (192,96).
		point.x = (int) (getXDim(0) * 0.25);
		point.y = (int) (getYDim(0) * 0.25);
		axialPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(0) * 0.75);
		point.y = (int) (getYDim(0) * 0.75);
		axialPoints.add(point);

		Vector<Point> coronalPoints = rulerShape.getCoronalPoints();
		point = new Point();
		point.x = (int) (getXDim(1) * 0.25);
		point.y = (int) (getYDim(1) * 0.25);
		coronalPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(1) * 0.75);
		point.y = (int) (getYDim(1) * 0.75);
		coronalPoints.add(point);

		Vector<Point> sagittalPoints = rulerShape.getSagittalPoints();
		point = new Point();
		point.x = (int) (getXDim(2) * 0.25);
		point.y = (int) (getYDim(2) * 0.25);
		sagittalPoints.add(point);
		point = new Point();
		point.x = (int) (getXDim(2) * 0.75);
		point.y = (int) (getYDim(2) * 0.75);
		sagittalPoints.add(point);
	}

	private void initializeViewer() {
		initializeViewer(false);
	}

	private void initializeViewer(boolean sameThread) {
		// The display range must be reset before it is copied into the base screen volume below.
		volume.updateDisplayRangeToImageRange();
		currentScreenVolume = baseScreenVolume;
		volData = new VolumeData(this, volume);
		baseScreenVolume.setScreenMin(volume.getDisplayMin());
		baseScreenVolume.setScreenMax(volume.getDisplayMax());
		overlayManager = new OverlayManager();
		axialImage = new ScreenSlice(this);
		coronalImage = new ScreenSlice(this);
		sagittalImage = new ScreenSlice(this);
		// This sets mainImage and the lower images, so the three slices must already exist.
		initializeViewOptions();
		if (volume.getImageDimensions().getSlices()==1) {
			singleSliceMode = true;
			orthoSliceMode = false;
			orthoWide = false;
			String orientation = volume.getOrientationString();
			// For a single-slice volume, the plane is chosen from the third orientation character.
			// If it is not X, Y or Z, the view-option layout is kept, but singleSliceMode is still
			// forced.
			if (orientation.charAt(2)=='X') {
				mainImage = sagittalImage;
				lowerImageLeft = axialImage;
				lowerImageRight = coronalImage;
			} else if (orientation.charAt(2)=='Y') {
				mainImage = coronalImage;
				lowerImageLeft = sagittalImage;
				lowerImageRight = axialImage;
			} else if (orientation.charAt(2)=='Z') {
				mainImage = axialImage;
				lowerImageLeft = coronalImage;
				lowerImageRight = sagittalImage;
			}
		}
		mainImage.setMainImageState(true, false, false);
		lowerImageLeft.setMainImageState(false, true, false);
		lowerImageRight.setMainImageState(false, false, true);
		// Arguments are in-plane width, in-plane height, longest dimension, slice count, matching
		// voxel sizes, and the direction index 0, 1 or 2.
		axialImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getYDim(), getLongestDim(), volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), getLongestDimSize(), 0);
		coronalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getZDim(), getLongestDim(), volume.getYDim(), volume.getXSize(), volume.getZSize(), volume.getYSize(), getLongestDimSize(), 1);
		sagittalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getYDim(), volume.getZDim(), getLongestDim(), volume.getXDim(), volume.getYSize(), volume.getZSize(), volume.getXSize(), getLongestDimSize(), 2);
		// Crosshairs are taken from the other two views' current slices, so all setInitData calls
		// must come first.
		axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
		coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
		sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
		mainImage.setShowCrosshairs(isShowingMainCrosshairs());
		lowerImageLeft.setShowCrosshairs(isShowingLowerCrosshairs());
		lowerImageRight.setShowCrosshairs(isShowingLowerCrosshairs());
		axialImage.setShowLineLength(isShowingRuler());
		coronalImage.setShowLineLength(isShowingRuler());
		sagittalImage.setShowLineLength(isShowingRuler());
		axialImage.setShowLineAngle(isShowingAngle());
		coronalImage.setShowLineAngle(isShowingAngle());
		sagittalImage.setShowLineAngle(isShowingAngle());
		axialImage.setShowOrientation(isShowingOrientation());
		coronalImage.setShowOrientation(isShowingOrientation());
		sagittalImage.setShowOrientation(isShowingOrientation());
		updateShowOverlay();
		// The managers are created after setInitData because they are handed to the slices here.
		initializeROIManager();
		initializeLOIManagers();
		initializePOIManager();
		histogram = new HistogramPanel(this);
		crosssection = new Crosssection(this);
		timeseries = new Timeseries(this);
		setVisible(true);
		setDoubleBuffered(true);
		setOpaque(true);
		setBackground(MangoStyle.COLOR_BACKGROUND);
		// OverlayLayout stacks the three slices in the same area; their placement is set elsewhere
		// by the transforms.
		setLayout(new OverlayLayout(this));
		add(lowerImageLeft);
		add(lowerImageRight);
		add(mainImage);
		validate();
		// Transforms are calculated after validate() so component sizes are known.
		// viewerInitialized is set before updateTransformMode runs.
		calculateScreenSliceTransforms();
		viewerInitialized = true;
		updateTransformMode();
		updatelutManager();
		windowManager = new ViewerWindowManager(this);
		volumeLoaded(true, sameThread);
		// With a start operation, the progress bar is left running.
		if (startOperation == null) {
			endIndeterminateProgressBar();
		}
		// Only switches if not already in world mode.
		if ((volume.isWorldSpaceOnly() || getBaseVolume().needsWorldMode()) && !mango.isWorldMode()) {
			mango.setWorldMode(true);
		}
	}

	private void initializeViewOptions() {
		if (mango.getMainSliceDirection() == 0) {
			mainImage = axialImage;
			lowerImageLeft = coronalImage;
			lowerImageRight = sagittalImage;
		} else if (mango.getMainSliceDirection() == 1) {
			mainImage = coronalImage;
			lowerImageLeft = sagittalImage;
			lowerImageRight = axialImage;
		} else {
			mainImage = sagittalImage;
			lowerImageLeft = axialImage;
			lowerImageRight = coronalImage;
		}
		setViewOptionROIMask(mango.isViewROIMask());
		setViewOptionROIEdge(mango.isViewROIEdge());
		setViewOptionROIStats(mango.isViewROIStats());
		setShowLabels(mango.isViewLabels());
		setScrollwheelslices(mango.isScrollwheelSlices());
		setScrollwheelDirectionFlip(mango.isScrollwheelDirectionFlip());
		// View mode 2 is single slice, 0 is orthogonal and 1 is wide orthogonal; any other value
		// leaves all three false.
		singleSliceMode = (mango.getViewMode()==2);
		orthoSliceMode = (mango.getViewMode()==0);
		orthoWide = (mango.getViewMode()==1);
		setShowMainCrosshairs(mango.isViewMainCrosshairs());
		setShowLowerCrosshairs(mango.isViewLowerCrosshairs());
		setViewOptionOrientation(mango.isViewOrientation());
		// The current-only and show-all options are always set to opposite values.
		setShowCurrentOverlay(mango.isViewOverlayCurrent());
		setShowAllOverlay(!mango.isViewOverlayCurrent());
	}

	private void loadMangoROI(final URI externalROIFile, final boolean sameThread) {
		if (sameThread) {
			doLoadMangoROI(externalROIFile, sameThread);
		} else {
			Thread workThread = new Thread(new Runnable() {

				@Override
				public void run() {
					doLoadMangoROI(externalROIFile, sameThread);
				}
			});
			workThread.start();
		}

	}

	/**
	 * Always false here; the result is ORed with the load item's own flag.
	 */
	protected boolean isImageParametric(String name) {
		return false;
	}

	private void loadOverlayLoadItem(OverlayLoadItem loadItem) {
		Volume overlayVolume = loadItem.getVolume();
		URI overlayURI = loadItem.getUri();
		String lutName = loadItem.getLutName();
		boolean isParametric = loadItem.isParametric();
		isParametric |= isImageParametric(FileUtilities.getName(overlayURI));
		loadOverlayScreenVolume(overlayVolume, overlayURI, lutName, null, isParametric, false);
		// Parametric overlays are loaded a second time, with only the last argument changed.
		if (isParametric) {
			loadOverlayScreenVolume(overlayVolume, overlayURI, lutName, null, isParametric, true);
		}
	}

    /**
     * True if any of the three LOI managers reports use, which can hold even when none has shapes.
     */
    private boolean loiManagersHaveBeenUsed() {
        return loiManagerAxial.isUsed() || loiManagerCoronal.isUsed() || loiManagerSagittal.isUsed();
    }

    private boolean loiManagersHaveShapes() {
        return loiManagerAxial.hasShapes() || loiManagerCoronal.hasShapes() || loiManagerSagittal.hasShapes();
    }

    private ClusterAnalysisTool makeClusterAnalysis() {
        clusterAnalysis = new ClusterAnalysisTool(mango,this);
        associateWindow(clusterAnalysis);
        return clusterAnalysis;
    }

    private ClusterROIAnalysisTool makeClusterROIAnalysis() {
        clusterROIAnalysis = new ClusterROIAnalysisTool(this);
        associateWindow(clusterROIAnalysis);
        return clusterROIAnalysis;
    }

    /**
     * Builds the name from the loaded file's name; null when no file is loaded.
     */
    private File makeFile(String suffix, String ext) {
        File returnFile = null;

        if (getLoadedFile() != null) {
            returnFile = makeFile(getLoadedFile().getName(), suffix, ext);
        }

        return returnFile;
    }

    /**
     * The name is cut at its first dot, so "brain.nii.gz" with "_roi" and ".nii.gz" becomes
     * "brain_roi.nii.gz". If that exists, a counter starting at 2 goes after the suffix:
     * "brain_roi2.nii.gz", then "brain_roi3.nii.gz". The file lands beside the loaded file, or on
     * the desktop if that directory fails the write test. Returns null when nothing is loaded.
     */
    private File makeFile(String fileName, String suffix, String ext) {
        File returnFile = null;

        if (getLoadedFile() != null) {
            String fileDir = getLoadedFile().getParent();

            File directory = getLoadedFile().getParentFile();

            boolean canCreate = FileUtilities.writeTest(directory);
            if (!canCreate) {
                fileDir = Platform.getDesktopDir().toString();
            }

            if (fileName.indexOf('.') != -1) {
                returnFile = new File(fileDir, fileName.substring(0, fileName.indexOf('.')) + suffix + ext);
            }
            else {
                returnFile = new File(fileDir, fileName + suffix + ext);
            }

            int ctr = 2;

            while (returnFile.exists()) {
                if (fileName.indexOf('.') != -1) {
                    returnFile = new File(fileDir, fileName.substring(0, fileName.indexOf('.')) + suffix + ctr + ext);
                }
                else {
                    returnFile = new File(fileDir, fileName + suffix + ctr + ext);
                }

                ctr++;
            }
        }

        return returnFile;
    }

    private void makeFilterBuffers() {
        ImageDimensions id = volume.getImageDimensions();
        int sliceSize = id.getNumVoxelsSlice();

        // The buffer is sized to one slice of voxels.
        filterBuffer = new FilterBuffer(volume, sliceSize, volume.getWorkBuffers(), volume.getVolumeIntercept());
    }

    private LogicalAnalysisTool makeLogicalManager() {
        logicalManager = new LogicalAnalysisTool(mango,this);
        associateWindow(logicalManager);
        return logicalManager;
    }

    private ROIInspectorTool makeROICounts() {
        roiInspector = new ROIInspectorTool(mango,this);
        associateWindow(roiInspector);

        return roiInspector;
    }

    private void makeROIGZIPFile() {
        // For temporary images, or when running as an applet, roiFileGZIP is left unchanged.
        if (!isTempImage && !mango.isApplet()) {
            roiFileGZIP = makeFile("_roi", ".nii.gz");
        }
    }

    /**
     * Every registered viewer listener is told, in registration order, that this viewer is
     * closing.
     */
    private void notifyAllListenersOfClosing() {
        Enumeration<ViewerListener> en = listeners.elements();

        while (en.hasMoreElements()) {
            ViewerListener vl = en.nextElement();

            vl.viewerClosing(this);
        }
    }

    /**
     * Listeners are held weakly. Collected entries are skipped but stay in the vector.
     */
    private void notifySliceDirectionListeners() {
        Iterator<WeakReference<SliceDirectionListener>> it = sliceDirectionListeners.iterator();

        while (it.hasNext()) {
            WeakReference<SliceDirectionListener> wf = it.next();
            SliceDirectionListener sdl = wf.get();

            if (sdl != null) {
                sdl.sliceDirectionChanged(mainImage.getSliceDirection());
            }
        }
    }

    private void pasteLOI() {
        Mango.getClipboardLoi().paste(loiManagerAxial, loiManagerCoronal, loiManagerSagittal);

        deselectAllLOIs();
        repaint();
    }

    private void pastePOI() {
        // Existing points are deselected before the paste, whereas LOIs are deselected after
        // theirs.
        poiManager.deselectAll();

        Mango.getClipboardPoi().paste(poiManager);

        repaint();
    }

    /**
     * The clipboard is pointed at this viewer before the paste, and existing ROI selections are
     * cleared first.
     */
    private void pasteROI(boolean sameThread) {
        Mango.getClipboardRoi().setCurrentUser(this);

        roiManager.deselectAll();
        roiManager.paste(sameThread);
    }

    /**
     * The surface view changes only when the caller asks for it and the surface is syncing shapes.
     * Adding a point also calls updateSurface, while deleting one does not.
     */
    private void pointAdded(POI point, boolean updateSurface) {
        if ((roiInspector != null) && roiInspector.isVisible()) {
            roiInspector.updateCounts();
        }

        if (updateSurface && surfaceRender != null && surfaceRender.isSyncingShapes()) {
            surfaceRender.addMarker(point);
            updateSurface();
        }
    }

    private void pointDeleted(POI point, boolean updateSurface) {
        if ((roiInspector != null) && roiInspector.isVisible()) {
            roiInspector.updateCounts();
        }

        if (updateSurface && surfaceRender != null && surfaceRender.isSyncingShapes()) {
            surfaceRender.deleteROIPoint(point);
        }
    }

    /**
     * Builds the buffer on first use and initializes it once; later calls reuse it.
     */
    private void prepareFilter() {
        if (filterBuffer == null) {
            makeFilterBuffers();
        }

        if (!filterBuffer.isInitialized()) {
            filterBuffer.initialize();
        }
    }

    /**
     * With sameThread false, the read runs on a new thread and this method returns at once.
     */
    private void readOldROIFormat(URI externalROIFile, boolean sameThread) {
        if(sameThread) {
            doReadOldROIFormat(externalROIFile);
        } else {
            Thread workThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    doReadOldROIFormat(externalROIFile);
                }
            });

            workThread.start();
        }
    }

    private void reconcileOverlayTimeseries() {
        reconcileOverlayTimeseries(findTopOverlayTimeseries());
    }

    private void reconcileOverlayTimeseries(ScreenVolume refTimeseries) {
        if (hasOverlayTimeseries()) {
            if (isWorldMode() && allForcedWorldTimeMode()) {
                // In world mode, when every overlay is forced to world time, the overlays get the
                // reference series' timeframe multiplied by its timepoint; a timeframe of 2 at
                // timepoint 3 gives 6. Otherwise the raw timepoint index is passed.
                setOverlaysTimepoint(refTimeseries.getVolume().getTimeframe() * refTimeseries.getVolume().getCurrentTimepoint());
            } else {
                setOverlaysTimepoint(refTimeseries.getVolume().getCurrentTimepoint());
            }
        }
    }

    /**
     * Resets the overlay's screen range to its full image range. When overlays are grouped, the
     * group range is reset too, and the global setting also initializes the group overlay through
     * Mango with this viewer.
     */
    private void reinitializeOverlay(ScreenVolume overlay) {
        overlay.setScreenMin(overlay.getVolume().getImageMin());
        overlay.setScreenMax(overlay.getVolume().getImageMax());

        if (toolBox.isOverlayGroup()) {
            setOverlayGroupScreenMin(overlay.getVolume().getImageMin());
            setOverlayGroupScreenMax(overlay.getVolume().getImageMax());

            if (toolBox.isGlobal()) {
                Mango.initializeGroupOverlay(this);

            }
        }

        overlay.updateScreenRatio();
        toolBox.updateCurrentState();

        clearOverlayData();
        updateScreenSlices();
    }

    /**
     * Restores the lookup table and sets the screen range to the volume's full image range.
     */
    private void reinitializeScreenValues() {
        baseScreenVolume.getLookupTableManager().initLUT();
        baseScreenVolume.setScreenMin(volume.getImageMin());
        baseScreenVolume.setScreenMax(volume.getImageMax());
        baseScreenVolume.updateScreenRatio();

        toolBox.updateCurrentState();

        if (isViewerInitialized()) {
            volume.setDisplayValues(baseScreenVolume.getScreenMax(), baseScreenVolume.getScreenMin());

            // A revert or a pending reload pushes display values without dirtying the header. The
            // revert flag is reset below in every case.
            if(!revertingToSaved && !volumeWillBeReloaded) {
                volume.setHeaderAsDirty();
            }
       }

        revertingToSaved = false;

        updateScreenSlices();
        repaint();
    }

    private void reinitializeViewer() {
        setOrientationCertainty(volume.getOrientationCertainty());

        setLongestDim();

        // Crosshair visibility is read before setInitData and applied again afterwards. The
        // lower-left view takes the lower-right view's setting.
        boolean mainCrosshairsShow = mainImage.isShowCrosshairs();
        boolean lowerCrosshairsShow = lowerImageRight.isShowCrosshairs();

        // The last argument is the slice direction: 0 axial (X by Y, Z slices), 1 coronal (X by Z,
        // Y slices), 2 sagittal (Y by Z, X slices). The stats loops below use the same numbering.
        axialImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getYDim(), getLongestDim(), volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), getLongestDimSize(), 0);
        coronalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getZDim(), getLongestDim(), volume.getYDim(), volume.getXSize(), volume.getZSize(), volume.getYSize(), getLongestDimSize(), 1);
        sagittalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getYDim(), volume.getZDim(), getLongestDim(), volume.getXDim(), volume.getYSize(), volume.getZSize(), volume.getXSize(), getLongestDimSize(), 2);

        setShowMainCrosshairs(mainCrosshairsShow);
        setShowLowerCrosshairs(lowerCrosshairsShow);
        
        mainImage.setShowCrosshairs(mainCrosshairsShow);
        lowerImageRight.setShowCrosshairs(lowerCrosshairsShow);
        lowerImageLeft.setShowCrosshairs(lowerCrosshairsShow);

        // Transforms are calculated before the crosshairs are placed. Each view takes its
        // crosshair from the other two views' current slices.
        calculateScreenSliceTransforms();

        axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, true, true);
        coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, true, true);
        sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, true, true);

        //only init roi manager and loi managers if dimensions are different
        boolean dimensionsChanged = (roiManager.getXDim() != (volume.getXDim() + 1)) || (roiManager.getYDim() != (volume.getYDim() + 1)) || (roiManager.getZDim() != (volume.getZDim() + 1));

        // The ROI manager stores each dimension one larger than the volume's getXDim, getYDim and
        // getZDim. Only when those sizes disagree are the ROI, LOI and POI managers rebuilt, so
        // existing shapes survive a reload of an image with the same size.
        if (dimensionsChanged) {
            initializeROIManager();
            initializeLOIManagers();
            initializePOIManager();
        }

        axialImage.updateOverlays();
        coronalImage.updateOverlays();
        sagittalImage.updateOverlays();
        updateHistogram();
    }

    private void reloadImage(URI file, ProgressBar pb) {
        try {
            if (pb != null) {
                pb.setIndeterminateMode(true);
            }

            // This must be set before the volume is cleared, so the reinitialization that follows
            // does not mark the header dirty. It is not cleared in this method.
            volumeWillBeReloaded = true;
            // Dropping the buffer makes the next prepareFilter build a new one sized for the
            // reloaded volume.
            filterBuffer = null; //force filter reset when reloading
            volume.clear(true);
            volume.preload();
            // The user, listener and label listener are registered again after clear and preload,
            // before the header is read.
            volume.setUser(this);
            volume.addListener(this);
            volume.setLabelListener(this);

            URI loadingURI = volume.readHeader(file);

            setLoadedURI(loadingURI);

            volume.doReadFiles();

            volume.readLabelData();

            volume.setProgressBarListener(toolBox);

            // When the stored maximum does not exceed the minimum, the range is recomputed by
            // scanning the series.
            if (volume.getImageMax() <= volume.getImageMin()) {
                volume.updateMaxMin(volume.findRangeSeries());
            }

            volume.updateDisplayRangeToImageRange();

            // Each handled failure below also calls volumeReloaded, with false. Any other
            // exception skips the callback, but the finally block still runs.
            volumeReloaded(true);
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
            showErrorDialog("Problem loading image file!", "Image Load Failed");
            volumeReloaded(false);
        } catch (VolumeIOException ex) {
            AppLogger.error(ex);
            showErrorDialog("Problem loading image file!", "Image Load Failed");
            volumeReloaded(false);
        } catch (UnsupportedEncodingException ex) {
            AppLogger.error(ex);
            showErrorDialog("Problem loading image file!", "Image Load Failed");
            volumeReloaded(false);
        } finally {
            // The bar is always set to full when the method leaves, even after a failed load.
            if (pb != null) {
                pb.setIndeterminateMode(false);
                pb.setValue(pb.getMax());
            }
        }        
    }

    /**
     * The listener is removed even when the overlay is not managed here. The index is taken before
     * removal and then passed to setCurrentOverlay.
     */
    private void removeOverlay(ScreenVolume overlay) {
        if (overlay != null) {
            overlay.getVolume().removeListener(this);
            int overlayIndex = overlayManager.getIndex(overlay);

            if (overlayIndex != -1) {
                overlayManager.removeOverlay(overlay);

                updateOverlays();
                setCurrentOverlay(overlayIndex);
                updateShowOverlay();

                toolBox.updateOverlayButton();
                toolBox.updateOverlayPopupMenu();
                toolBox.updateSlider();

                clearOverlayData();
                updateScreenSlices();
                updateSurface();
            }
        }
    }

    private void removeSeriesLabelEditor() {
        frame.removeSeriesLabelEditor();
    }

    private void resetAllClipboardsContents() {
        Mango.getClipboardRoi().reset();
        Mango.getClipboardLoi().reset();
        Mango.getClipboardPoi().reset();
    }

    /**
     * Puts every overlay time series back at timepoint 0.
     */
    private void resetOverlayTimeseries() {
        setOverlaysTimepoint(0);
    }

    /**
     * Direction 0 walks Z slices of the axial manager, 1 walks Y slices of the coronal one, and 2
     * walks X slices of the sagittal one. Any other value returns an empty list. Each selected
     * shape, or every shape when onlySelected is false, gets its own operation, and
     * operationFinished runs for each result.
     */
    private List<Analysis> runAllSliceStatsROILines(int sliceDirection, final boolean onlySelected) {
        List<Analysis> stats = new ArrayList<Analysis>();

        if (sliceDirection == 0) {
            for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
                if (loiManagerAxial.hasShapes(ctr)) {
                    for (LOIShape shape = loiManagerAxial.getShape(ctr); shape != null; shape = shape.getNext()) {
                        if ((onlySelected && shape.isSelected()) || !onlySelected) {
                            Volume vol = getCurrentVolume();
                            LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                            // Data comes from getCurrentVolume(), while the timepoint comes from
                            // the base volume.
                            Analysis result = op.process(shape, 0, volume.getCurrentTimepoint());
                            operationFinished(result, vol);
                            stats.add(result);
                        }
                    }
                }
            }
        } else if (sliceDirection == 1) {
            for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
                if (loiManagerCoronal.hasShapes(ctr)) {
                    for (LOIShape shape = loiManagerCoronal.getShape(ctr); shape != null; shape = shape.getNext()) {
                        if ((onlySelected && shape.isSelected()) || !onlySelected) {
                            Volume vol = getCurrentVolume();
                            LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.process(shape, 0, volume.getCurrentTimepoint());
                            operationFinished(result, vol);
                            stats.add(result);
                        }
                    }
                }
            }
        } else if (sliceDirection == 2) {
            for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
                if (loiManagerSagittal.hasShapes(ctr)) {
                    for (LOIShape shape = loiManagerSagittal.getShape(ctr); shape != null; shape = shape.getNext()) {
                        if ((onlySelected && shape.isSelected()) || !onlySelected) {
                            Volume vol = getCurrentVolume();
                            LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.process(shape, 0, volume.getCurrentTimepoint());
                            operationFinished(result, vol);
                            stats.add(result);
                        }
                    }
                }
            }
        }

        return stats;
    }

    /**
     * Same direction numbering as the line stats. Points are followed through the list for that
     * direction, and the timepoint comes from getCurrentVolume().
     */
    private List<Analysis> runAllSliceStatsROIPoints(int sliceDirection, final boolean onlySelected) {
        List<Analysis> stats = new ArrayList<Analysis>();

        if (sliceDirection == 0) {
            for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
                for (POI poi = poiManager.getPOIs(ctr, 0); poi != null; poi = poi.getNextAxial()) {
                    if ((onlySelected && poi.isSelected()) || !onlySelected) {
                        Volume vol = getCurrentVolume();
                        PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                        Analysis result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
                        operationFinished(result, vol);
                        stats.add(result);
                    }
                }
            }
        } else if (sliceDirection == 1) {
            for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
                for (POI poi = poiManager.getPOIs(ctr, 1); poi != null; poi = poi.getNextCoronal()) {
                    if ((onlySelected && poi.isSelected()) || !onlySelected) {
                        Volume vol = getCurrentVolume();
                        PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                        Analysis result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
                        operationFinished(result, vol);
                        stats.add(result);
                    }
                }
            }
        } else if (sliceDirection == 2) {
            for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
                for (POI poi = poiManager.getPOIs(ctr, 2); poi != null; poi = poi.getNextSagittal()) {
                    if ((onlySelected && poi.isSelected()) || !onlySelected) {
                        Volume vol = getCurrentVolume();
                        PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                        Analysis result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
                        operationFinished(result, vol);
                        stats.add(result);
                    }
                }
            }
        }

        return stats;
    }

	/**
	 * Line statistics for every timepoint. Lines in all three orientations are visited, whatever
	 * the main view shows. Results come out grouped by timepoint, then axial, coronal and
	 * sagittal. For example, 3 timepoints and 2 lines give 6 results.
	 */
	private List<Analysis> runAllVolumeStatsROILines(boolean onlySelected) {
		List<Analysis> stats = new ArrayList<>();
		int numTimepoints = volume.getNumTimepoints();
		LineStatROIOp op;
		Analysis result;
		Volume vol;
		LOIShape shape;
		// The outer loop runs over timepoints, so each shape is processed once per timepoint.
		// Dimensions and the timepoint count are read from the volume field, while each operation
		// runs on getCurrentVolume().
		for (int ctrT = 0; ctrT < numTimepoints; ++ctrT) {
			for (int ctr = 0; ctr < volume.getZDim(); ++ctr) {
				// Slices are indexed by Z for axial, Y for coronal and X for sagittal. The
				// direction code passed to process is 0, 1 or 2 in the same order.
				if (loiManagerAxial.hasShapes(ctr)) {
					shape = loiManagerAxial.getShape(ctr);
					while (shape != null) {
						// With onlySelected false, every shape on the slice is processed. With
						// true, only selected shapes are processed.
						if ((onlySelected == false) || shape.isSelected()) {
							vol = getCurrentVolume();
							// A new operation is built for every shape, and each one is given the
							// ROI manager's buffer.
							op = new LineStatROIOp(this, vol, roiManager.getBuffer());
							result = op.process(shape, 0, ctrT);
							operationFinished(result, vol);
							stats.add(result);
						}
						shape = shape.getNext();
					}
				}
			}
			for (int ctr = 0; ctr < volume.getYDim(); ++ctr) {
				if (loiManagerCoronal.hasShapes(ctr)) {
					shape = loiManagerCoronal.getShape(ctr);
					while (shape != null) {
						if ((onlySelected == false) || shape.isSelected()) {
							vol = getCurrentVolume();
							op = new LineStatROIOp(this, vol, roiManager.getBuffer());
							result = op.process(shape, 1, ctrT);
							operationFinished(result, vol);
							stats.add(result);
						}
						shape = shape.getNext();
					}
				}
			}
			for (int ctr = 0; ctr < volume.getXDim(); ++ctr) {
				if (loiManagerSagittal.hasShapes(ctr)) {
					shape = loiManagerSagittal.getShape(ctr);
					while (shape != null) {
						if ((onlySelected == false) || shape.isSelected()) {
							vol = getCurrentVolume();
							op = new LineStatROIOp(this, vol, roiManager.getBuffer());
							result = op.process(shape, 2, ctrT);
							operationFinished(result, vol);
							stats.add(result);
						}
						shape = shape.getNext();
					}
				}
			}
		}
		return stats;
	}

	/**
	 * Point statistics for every timepoint. Unlike the line version, only points in the main
	 * image's current slice direction are visited.
	 */
	private List<Analysis> runAllVolumeStatsROIPoints(boolean onlySelected) {
		List<Analysis> stats = new ArrayList<>();
		int numTimepoints = volume.getNumTimepoints();
		int sliceStatsDirection = mainImage.getSliceDirection();
		PointStatROIOp op;
		Analysis result;
		Volume vol;
		POI poi;
		for (int ctrT = 0; ctrT < numTimepoints; ++ctrT) {
			if (sliceStatsDirection == 0) {
				for (int ctr = 0; ctr < volume.getZDim(); ++ctr) {
					// getPOIs may return null, which makes the loop skip that slice. Points on a
					// slice are chained through the link that matches the direction being scanned.
					poi = poiManager.getPOIs(ctr, 0);
					while (poi != null) {
						if ((onlySelected == false) || poi.isSelected()) {
							vol = getCurrentVolume();
							op = new PointStatROIOp(this, vol, roiManager.getBuffer());
							result = op.process(poi, ctrT);
							// Each result is handed to operationFinished together with the volume
							// it was computed on.
							operationFinished(result, vol);
							stats.add(result);
						}
						poi = poi.getNextAxial();
					}
				}
			} else if (sliceStatsDirection == 1) {
				for (int ctr = 0; ctr < volume.getYDim(); ++ctr) {
					poi = poiManager.getPOIs(ctr, 1);
					while (poi != null) {
						if ((onlySelected == false) || poi.isSelected()) {
							vol = getCurrentVolume();
							op = new PointStatROIOp(this, vol, roiManager.getBuffer());
							result = op.process(poi, ctrT);
							operationFinished(result, vol);
							stats.add(result);
						}
						poi = poi.getNextCoronal();
					}
				}
			} else if (sliceStatsDirection == 2) {
				for (int ctr = 0; ctr < volume.getXDim(); ++ctr) {
					poi = poiManager.getPOIs(ctr, 2);
					while (poi != null) {
						if ((onlySelected == false) || poi.isSelected()) {
							vol = getCurrentVolume();
							op = new PointStatROIOp(this, vol, roiManager.getBuffer());
							result = op.process(poi, ctrT);
							operationFinished(result, vol);
							stats.add(result);
						}
						poi = poi.getNextSagittal();
					}
				}
			}
		}
		return stats;
	}

	/**
	 * Series statistics for lines. Each shape is processed once, with no timepoint argument,
	 * rather than once per timepoint.
	 */
	private List<Analysis> runSeriesStatsROILines(boolean onlySelected) {
		List<Analysis> stats = new ArrayList<>();
		LineStatROIOp op;
		Analysis result;
		Volume vol;
		LOIShape shape;
		for (int ctr = 0; ctr < volume.getZDim(); ++ctr) {
			if (loiManagerAxial.hasShapes(ctr)) {
				shape = loiManagerAxial.getShape(ctr);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.calculateSeriesLineROI(shape, 0);
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		}
		for (int ctr = 0; ctr < volume.getYDim(); ++ctr) {
			if (loiManagerCoronal.hasShapes(ctr)) {
				shape = loiManagerCoronal.getShape(ctr);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.calculateSeriesLineROI(shape, 1);
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		}
		for (int ctr = 0; ctr < volume.getXDim(); ++ctr) {
			if (loiManagerSagittal.hasShapes(ctr)) {
				shape = loiManagerSagittal.getShape(ctr);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.calculateSeriesLineROI(shape, 2);
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		}
		return stats;
	}

	/**
	 * Series statistics for points in the main image's slice direction only. Each point is
	 * processed once.
	 */
	private List<Analysis> runSeriesStatsROIPoints(boolean onlySelected) {
		List<Analysis> stats = new ArrayList<>();
		int sliceStatsDirection = mainImage.getSliceDirection();
		POI poi;
		Volume vol;
		PointStatROIOp op;
		Analysis result;
		if (sliceStatsDirection == 0) {
			for (int ctr = 0; ctr < volume.getZDim(); ++ctr) {
				poi = poiManager.getPOIs(ctr, 0);
				while (poi != null) {
					if ((onlySelected == false) || poi.isSelected()) {
						vol = getCurrentVolume();
						op = new PointStatROIOp(this, vol, roiManager.getBuffer());
						result = op.calculateSeriesPointROI(poi);
						operationFinished(result, vol);
						stats.add(result);
					}
					poi = poi.getNextAxial();
				}
			}
		} else if (sliceStatsDirection == 1) {
			for (int ctr = 0; ctr < volume.getYDim(); ++ctr) {
				poi = poiManager.getPOIs(ctr, 1);
				while (poi != null) {
					if ((onlySelected == false) || poi.isSelected()) {
						vol = getCurrentVolume();
						op = new PointStatROIOp(this, vol, roiManager.getBuffer());
						result = op.calculateSeriesPointROI(poi);
						operationFinished(result, vol);
						stats.add(result);
					}
					poi = poi.getNextCoronal();
				}
			}
		} else if (sliceStatsDirection == 2) {
			for (int ctr = 0; ctr < volume.getXDim(); ++ctr) {
				poi = poiManager.getPOIs(ctr, 2);
				while (poi != null) {
					if ((onlySelected == false) || poi.isSelected()) {
						vol = getCurrentVolume();
						op = new PointStatROIOp(this, vol, roiManager.getBuffer());
						result = op.calculateSeriesPointROI(poi);
						operationFinished(result, vol);
						stats.add(result);
					}
					poi = poi.getNextSagittal();
				}
			}
		}
		return stats;
	}

	/**
	 * Line statistics for one slice at the current timepoint. sliceStatsCurrentSlice is
	 * interpreted in the axis chosen by sliceStatsDirection. Any other direction value returns an
	 * empty list.
	 */
	private List<Analysis> runSliceStatsROILines(int sliceStatsDirection, int sliceStatsCurrentSlice,
			boolean onlySelected) {
		List<Analysis> stats = new ArrayList<>();
		LineStatROIOp op;
		Analysis result;
		Volume vol;
		LOIShape shape;
		if (sliceStatsDirection == 0) {
			if (loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
				shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(shape, 0, volume.getCurrentTimepoint());
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		} else if (sliceStatsDirection == 1) {
			if (loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
				shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(shape, 1, volume.getCurrentTimepoint());
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		} else if (sliceStatsDirection == 2) {
			if (loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
				shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(shape, 2, volume.getCurrentTimepoint());
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		}
		return stats;
	}

	/**
	 * Point statistics for one slice at the current timepoint of getCurrentVolume(). The direction
	 * codes are the same as for lines.
	 */
	private List<Analysis> runSliceStatsROIPoints(int sliceStatsDirection, int sliceStatsCurrentSlice,
			boolean onlySelected) {
		List<Analysis> stats = new ArrayList<>();
		POI poi;
		Volume vol;
		PointStatROIOp op;
		Analysis result;
		if (sliceStatsDirection == 0) {
			poi = poiManager.getPOIs(sliceStatsCurrentSlice, 0);
			while (poi != null) {
				if ((onlySelected == false) || poi.isSelected()) {
					vol = getCurrentVolume();
					op = new PointStatROIOp(this, vol, roiManager.getBuffer());
					result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
					operationFinished(result, vol);
					stats.add(result);
				}
				poi = poi.getNextAxial();
			}
		} else if (sliceStatsDirection == 1) {
			poi = poiManager.getPOIs(sliceStatsCurrentSlice, 1);
			while (poi != null) {
				if ((onlySelected == false) || poi.isSelected()) {
					vol = getCurrentVolume();
					op = new PointStatROIOp(this, vol, roiManager.getBuffer());
					result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
					operationFinished(result, vol);
					stats.add(result);
				}
				poi = poi.getNextCoronal();
			}
		} else if (sliceStatsDirection == 2) {
			poi = poiManager.getPOIs(sliceStatsCurrentSlice, 2);
			while (poi != null) {
				if ((onlySelected == false) || poi.isSelected()) {
					vol = getCurrentVolume();
					op = new PointStatROIOp(this, vol, roiManager.getBuffer());
					result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
					operationFinished(result, vol);
					stats.add(result);
				}
				poi = poi.getNextSagittal();
			}
		}
		return stats;
	}

	/**
	 * Line statistics over all slices in all three orientations, at the current timepoint only.
	 */
	private List<Analysis> runVolumeStatsROILines(boolean onlySelected) {
		List<Analysis> stats = new ArrayList<>();
		LineStatROIOp op;
		Analysis result;
		Volume vol;
		LOIShape shape;
		for (int ctr = 0; ctr < volume.getZDim(); ++ctr) {
			if (loiManagerAxial.hasShapes(ctr)) {
				shape = loiManagerAxial.getShape(ctr);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(shape, 0, volume.getCurrentTimepoint());
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		}
		for (int ctr = 0; ctr < volume.getYDim(); ++ctr) {
			if (loiManagerCoronal.hasShapes(ctr)) {
				shape = loiManagerCoronal.getShape(ctr);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(shape, 1, volume.getCurrentTimepoint());
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		}
		for (int ctr = 0; ctr < volume.getXDim(); ++ctr) {
			if (loiManagerSagittal.hasShapes(ctr)) {
				shape = loiManagerSagittal.getShape(ctr);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(shape, 2, volume.getCurrentTimepoint());
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		}
		return stats;
	}

	/**
	 * Point statistics over all slices in the main image's direction, at the current timepoint
	 * only.
	 */
	private List<Analysis> runVolumeStatsROIPoints(boolean onlySelected) {
		List<Analysis> stats = new ArrayList<>();
		int sliceStatsDirection = mainImage.getSliceDirection();
		POI poi;
		Volume vol;
		PointStatROIOp op;
		Analysis result;
		if (sliceStatsDirection == 0) {
			for (int ctr = 0; ctr < volume.getZDim(); ++ctr) {
				poi = poiManager.getPOIs(ctr, 0);
				while (poi != null) {
					if ((onlySelected == false) || poi.isSelected()) {
						vol = getCurrentVolume();
						op = new PointStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
						operationFinished(result, vol);
						stats.add(result);
					}
					poi = poi.getNextAxial();
				}
			}
		} else if (sliceStatsDirection == 1) {
			for (int ctr = 0; ctr < volume.getYDim(); ++ctr) {
				poi = poiManager.getPOIs(ctr, 1);
				while (poi != null) {
					if ((onlySelected == false) || poi.isSelected()) {
						vol = getCurrentVolume();
						op = new PointStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
						operationFinished(result, vol);
						stats.add(result);
					}
					poi = poi.getNextCoronal();
				}
			}
		} else if (sliceStatsDirection == 2) {
			for (int ctr = 0; ctr < volume.getXDim(); ++ctr) {
				poi = poiManager.getPOIs(ctr, 2);
				while (poi != null) {
					if ((onlySelected == false) || poi.isSelected()) {
						vol = getCurrentVolume();
						op = new PointStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
						operationFinished(result, vol);
						stats.add(result);
					}
					poi = poi.getNextSagittal();
				}
			}
		}
		return stats;
	}

	/**
	 * Writes one overlay to the file at its screen volume's URI. sameThread is passed through to
	 * writeFiles and volumeSaved.
	 */
	private void saveNextOverlay(Volume overlayVol, boolean sameThread) {
		ScreenVolume overlayScreenVol = overlayManager.getOverlay(overlayVol);
		File overlayFile = new File(overlayScreenVol.getURI());
		try {
			startIndeterminateProgressBar();
			// Copy the overlay's current screen max and min into the volume before writing, so the
			// saved file keeps the display range the user sees. The argument order is max, then
			// min.
			overlayVol.setDisplayValues(overlayScreenVol.getScreenMax(), overlayScreenVol.getScreenMin());
			// Label data is stored together with the Mango version before the files are written.
			overlayVol.saveLabelData(getMangoVersion());
			overlayVol.writeFiles(overlayFile, sameThread);
		} catch (VolumeIOException ex) {
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\nCheck write permissions!", "Image Save Failed");
			// Every failure path logs the error, shows a dialog and then reports the save as
			// failed through volumeSaved, so whatever waits on the save result is always told.
			// Only the five listed exception types are handled this way; anything else propagates
			// to the caller.
			volumeSaved(overlayVol, false, false, null, null, false, sameThread);
		} catch (InvalidHeaderException ex) {
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
			volumeSaved(overlayVol, false, false, null, null, false, sameThread);
		} catch (UnsupportedEncodingException ex) {
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
			volumeSaved(overlayVol, false, false, null, null, false, sameThread);
		} catch (ParserConfigurationException ex) {
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
			volumeSaved(overlayVol, false, false, null, null, false, sameThread);
		} catch (TransformerException ex) {
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
			volumeSaved(overlayVol, false, false, null, null, false, sameThread);
		}
	}

	private void saveOverlays(boolean sameThread) {
		// The flag is set before the first save starts, so it is already true when that save
		// reports back through volumeSaved.
		overlayWillBeSaved = true;
		// Passing null to findNextOverlayToSave selects the overlay where the save sequence
		// starts.
		saveNextOverlay(findNextOverlayToSave(null), sameThread);
	}

	/**
	 * With sameThread true, the caller blocks until the ROI is written. Otherwise the method
	 * returns at once and a new thread does the writing. The parameters are final so the anonymous
	 * Runnable can capture them.
	 */
	private void saveROI(final File selectedFileVal, final int selectedSaveIndex, boolean sameThread) {
		if (sameThread) {
			doSaveROI(selectedFileVal, selectedSaveIndex);
		} else {
			Thread workThread = new Thread(new Runnable() {
				@Override
				public void run() {
					doSaveROI(selectedFileVal, selectedSaveIndex);
				}
			}, "OrthogonalViewer.writeROI() Thread");
			workThread.start();
		}
	}

	/**
	 * Writes the current volume to the loaded file.
	 * @param sameThread
	 */
	private void saveVolume(boolean sameThread)
	{
		try
		{							
			this.startIndeterminateProgressBar();

			//Set the display values before saving just in case the user changed the
			//brightness/contrast, min, and/or max.
			volume.setDisplayValues(baseScreenVolume.getScreenMax(), baseScreenVolume.getScreenMin());

			// store the label data along with the Mango version
			volume.saveLabelData(this.getMangoVersion());
			
			//Start the writing of the image data to disk
			volume.writeFiles(this.getLoadedFile(), sameThread);			
		}
		catch(VolumeIOException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\nCheck write permissions!", "Image Save Failed");
			
			// Every failure path reports an unsuccessful save through volumeSaved, so anything
			// waiting on the save is told it ended.
			volumeSaved(volume, false, false, null, null, false, sameThread);
		}
		catch(InvalidHeaderException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
			
			volumeSaved(volume, false, false, null, null, false, sameThread);
		}
		catch (UnsupportedEncodingException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
			
			volumeSaved(volume, false, false, null, null, false, sameThread);
		}
		catch (ParserConfigurationException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
			
			volumeSaved(volume, false, false, null, null, false, sameThread);
		}
		catch (TransformerException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
			
			volumeSaved(volume, false, false, null, null, false, sameThread);
		}				
	}

	private void selectAllLOIs()
	{
		loiManagerAxial.selectAll();
		loiManagerCoronal.selectAll();
		loiManagerSagittal.selectAll();
		
		// Selection listeners are told after all three planes have changed, so they see one
		// combined update.
		this.shapeSelectionChanged();
		this.repaint();
	}

	private void selectAllPOIs()
	{
		poiManager.selectAll();
		
		// The timeseries tool is refreshed only when its window exists.
		if(timeseries.getParentFrame() != null)
			((TimeseriesTool)timeseries.getParentFrame()).selectionChanged();
	}

	private void selectAllROIs()
	{
		if(roiManager.hasROI())
		{
			// Each manager's selected slice is synced to its view (0, 1, 2 for axial, coronal,
			// sagittal) before any selection is made.
			roiManager.setSelectedSlice(axialImage.getCurrentSlice(), 0);
			roiManager.setSelectedSlice(coronalImage.getCurrentSlice(), 1);
			roiManager.setSelectedSlice(sagittalImage.getCurrentSlice(), 2);

			if(toolBox.isVOIMode())
				roiManager.selectAll();
			else
			{
				int sliceDirection = mainImage.getSliceDirection();
				int currentSlice = mainImage.getCurrentSlice();

				// Outside VOI mode only the slice on screen is selected. Direction 0 pins Z, 1
				// pins Y and anything else pins X to the current slice, with the other axes
				// spanning 0 to dim-1 inclusive.
				if(sliceDirection == 0)
					roiManager.selectAllInRange(
						0, volume.getXDim()-1,
						0, volume.getYDim()-1,
						currentSlice, currentSlice);
				else if(sliceDirection == 1)
					roiManager.selectAllInRange(
						0, volume.getXDim()-1,
						currentSlice, currentSlice,
						0, volume.getZDim()-1);
				else
					roiManager.selectAllInRange(
						currentSlice, currentSlice,
						0, volume.getYDim()-1,
						0, volume.getZDim()-1);
			}

			this.updateROISlices();
			this.repaint();  //need to repaint b/c ROI mask updated
		}
	}

	private void setAsCurrentViewer()
	{
		// This does nothing until both the toolbox and Mango are set.
		if(toolBox != null && mango != null)
		{
			toolBox.setCurrentViewer(this);
			mango.setCurrentViewer(this);
			toolBox.updateFocusState();
			repaint();
		}
	}

	private void setCurrentOverlay(int index)
	{
		// Index 0 is the base volume, and overlays are shifted by one, so index 1 selects overlay
		// 0.
		if(index > 0)
			currentScreenVolume = overlayManager.getOverlay(index-1);
		else
			currentScreenVolume = baseScreenVolume;
		
		toolBox.updateOverlayButton();
	}

	/**
	 * Picks the axis with the largest physical extent (voxel count times voxel size), not the most
	 * voxels. For example, X 256 × 0.9 = 230.4 and Z 180 × 1.5 = 270, so Z wins with longestDim
	 * 180 and longestDimSize 1.5. The comparisons are strict, so on a tie X beats Y and Y beats Z.
	 */
	private void setLongestDim()
	{
		longestDim = volume.getXDim();
		longestDimSize = volume.getXSize();
		
		if(volume.getYDim() * volume.getYSize() > longestDim * longestDimSize)
		{
			longestDim = volume.getYDim();
			longestDimSize = volume.getYSize();
		}
		
		if(volume.getZDim() * volume.getZSize() > longestDim * longestDimSize)
		{
			longestDim = volume.getZDim();
			longestDimSize = volume.getZSize();
		}
	}

	private void setOverlaysTimepoint(double time)
	{
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		if(overlays != null)
			for(ScreenVolume overlay : overlays)
				if(overlay != null && overlay.getVolume().getNumTimepoints() > 1)
					overlay.getVolume().setCurrentTimepoint(time);
	}

	private void setOverlaysTimepoint(int index)
	{
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		if(overlays != null)
			for(ScreenVolume overlay : overlays)
				if(overlay != null && overlay.getVolume().getNumTimepoints() > 1)
					overlay.getVolume().setCurrentTimepoint(index);
	}

	private void setShowOverlay(boolean showCurrentOverlay, boolean showAllOverlay)
	{
		// The flags must be set before updateShowOverlay, which reads them. Overlay data is
		// cleared before the screen slices are redrawn.
		this.showCurrentOverlay = showCurrentOverlay;
		this.showAllOverlay = showAllOverlay;
		
		updateShowOverlay();
		toolBox.updateOverlayPopupMenu();
		toolBox.updateOverlayButton();
		this.clearOverlayData();
		this.updateScreenSlices();
		mango.setViewOverlayCurrent(showCurrentOverlay);	
		
		//Reset surface render
		Mango.getInstance().getToolBox().updateSurfaceTextures();
	}

	private void shapeAdded(LOIShape shape, boolean updateSurface)
	{
		//If the ROI Inspector tool is open, update the counts
		if(roiInspector != null && roiInspector.isVisible())
			roiInspector.updateCounts();
		
		//If the surface render is syncing shapes, then add the LOI.
		if(updateSurface && surfaceRender != null && surfaceRender.isSyncingShapes())
			surfaceRender.addMarkerLine(shape);
	}

	private void shapeDeleted(LOIShape shape, boolean updateSurface)
	{
		//If the ROI Inspector tool is open, update the counts
		if(roiInspector != null && roiInspector.isVisible())
			roiInspector.updateCounts();
		
		//If the surface render is syncing shapes, then delete it.
		if(updateSurface && surfaceRender != null && surfaceRender.isSyncingShapes())
			surfaceRender.deleteROILine(shape);
	}

	private void showTimeseriesSelectionDialog(Volume vol, int numTimepoints)
	{
		boolean isApplet = mango.isApplet();
		// In an applet no dialog is shown, so the series loads whole and the force-display flags
		// stay unchanged.
		if(!isApplet)		
		{
			TimepointSelectionDialog dialog = new TimepointSelectionDialog(numTimepoints);
			MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(this.getFrame(), dialog,
				"Multiple Volumes Found", -1, null, 2, new String[]{"OK"}, "OK");
			jopf.show();
			
			if(dialog.isSingleSelection())
			{
				int timepointToLoad = dialog.getSingleTimepoint();
				vol.setTimeseriesToSingleVolume(timepointToLoad, numTimepoints);
			}
			else if(dialog.isMultipleSelection())
			{
				int minTimepoint = dialog.getTimepointMin();
				int maxTimepoint = dialog.getTimepointMax();
				// The range is inclusive, so min 2 and max 5 give 4 timepoints. The volume is only
				// narrowed when the range is smaller than the full series; a full range leaves it
				// untouched.
				int rangeTimepoints = maxTimepoint-minTimepoint+1;
				
				if(rangeTimepoints < numTimepoints)
					vol.setTimeseriesToMultipleVolumes(minTimepoint, maxTimepoint, numTimepoints);
			}
			
			vol.setForceDisplayIndex(dialog.isForceDisplayIndex());
			vol.setForceDisplayWorld(dialog.isForceDisplayWorld());
		}
	}

	/**
	 * Reads characters 2 and 5 of the orientation string, so it needs a string of at least six
	 * characters. X counts as forward when its sense is '+', while Y and Z count as forward when
	 * it is '-'.
	 */
	private boolean sliceOrderingIsForwardOrientation()
	{
		char sliceDir = volume.getOrientationString().charAt(2);
		char sliceSense = volume.getOrientationString().charAt(5);
		
		if(sliceDir == 'X')  //For Right-Left
			return sliceSense == '+';
		else if(sliceDir == 'Y')  //For Anterior-Posterior
			return sliceSense == '-';
		else  //For Superior-Inferior
			return sliceSense == '-';
	}

	private void smoothLOI(LOIShape loi)
	{
		// The first manager that holds the line smooths it. An unknown line is only repainted.
		if(loiManagerAxial.containsLOI(loi))
		{
			loiManagerAxial.smoothLine(loi);
		}
		else if(loiManagerCoronal.containsLOI(loi))
		{
			loiManagerCoronal.smoothLine(loi);
		}
		else if(loiManagerSagittal.containsLOI(loi))
		{
			loiManagerSagittal.smoothLine(loi);
		}
		
		this.repaint();
	}

	private void updateActivePlanes(boolean force, boolean updateSurface)
	{
		if((force) ||
			(surfaceRender != null && surfaceRender.isInitialized() && 
			surfaceRender.isVisible() && surfaceRender.isFrameVisible()))
		{
			surfaceRender.updateActivePlanes(sagittalImage.getCurrentSlice(),
				coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(),
				this.getMainSliceDirection(), updateSurface);
		}
	}

	private void updatelutManager()
	{
		LookupTableManager lutManager = baseScreenVolume.getLookupTableManager();
		// Re-applying the current max and min forces the lookup table to be rebuilt.
		lutManager.updateLUT(lutManager.getMaxLUT(), lutManager.getMinLUT(), true);
		this.repaint();
	}

	private void updateOverlays()
	{
		axialImage.updateOverlays();
		coronalImage.updateOverlays();
		sagittalImage.updateOverlays();
	}

	private void updateOverlaySensitiveData()
	{
		//Update the sensitive tools
		if(timeseries.getParentFrame() != null)
		{
			timeseries.clear();
			timeseries.updateTimeseries();
		}
		
		if(crosssection.getParentFrame() != null)
		{
			crosssection.clear();
			crosssection.updateCrosssection();
		}

		//If the histogram is open update its user min/max and selected volume
		if(histogram.getParentFrame() != null)
		{
			histogram.getHistogramDialog().setUserMin(this.getCurrentScreenVolume().getScreenMin());
			histogram.getHistogramDialog().setUserMax(this.getCurrentScreenVolume().getScreenMax());
			histogram.setSelectedScreenVolumeIndex(this.getCurrentOverlayIndex());
		}
		
		//If the ROIManager is has multiple buffers because of timeseries data,
		//then update the series index
		this.getROIManager().setBufferSeriesIndex(this.getCurrentScreenVolume().getVolume().getCurrentTimepoint());
		this.updateROISlices();  //need to update since there is a new ROI buffer associated with timeseries points
		
		if(frame != null)
			frame.updateLabelSeriesEditor();
	}

	/**
	 * When preUpdateOnly is true, only the draw flags are updated and the shapes are not rebuilt.
	 * Nothing happens before the viewer is initialized.
	 */
	private void updateROISlices(boolean preUpdateOnly)
	{
		if(this.isViewerInitialized())
		{
			boolean has = roiManager.hasROI();
			boolean hasCurrent = roiManager.hasROI(roiManager.getCurrentROI());
			
			//Update pointers on whether or not to even draw shapes
			axialImage.setROIState(has, hasCurrent);
			coronalImage.setROIState(has, hasCurrent);
			sagittalImage.setROIState(has, hasCurrent);
			
			//Update the shapes if there is data to update for
			if(!preUpdateOnly)
				this.updateScreenSliceROIBuffers();
		}
	}

	private void updateScreenSliceROIBuffers()
	{
		axialImage.updateROIShape();
		coronalImage.updateROIShape();
		sagittalImage.updateROIShape();
	}

	private void updateSelectedBoundsAndHandles()
	{
		axialImage.updateSelectedBoundsAndHandles();
		coronalImage.updateSelectedBoundsAndHandles();
		sagittalImage.updateSelectedBoundsAndHandles();
	}

	private void updateShowOverlay()
	{		
		// Everything is hidden first so that only the chosen set ends up visible. Showing the
		// current overlay takes precedence over showing all, and a negative current index leaves
		// every overlay hidden.
		overlayManager.hideAll();
		
		if(showCurrentOverlay)
		{
			int currentOverlay = this.getCurrentOverlayIndex(); 
			if(currentOverlay >= 0)
				overlayManager.getOverlay(currentOverlay).setHidden(false);	
		}
		else if(showAllOverlay)
			overlayManager.showAll();
	}

	private void updateSurfaceColorAtTimepoint()
	{
		// The surface color is updated only when the renderer exists, is initialized, and both it
		// and its frame are visible.
		if((surfaceRender != null) && (surfaceRender.isInitialized()) && 
			(surfaceRender.isVisible()) && (surfaceRender.isFrameVisible()))
		{
			surfaceRender.updateSurfaceColorAtTimepoint();
		}
	}

	private void updateSurfaceTransform(boolean forceUpdate)
	{
		if((surfaceRender != null) && (surfaceRender.isInitialized()) && 
			(surfaceRender.isVisible()) && (surfaceRender.isFrameVisible()))
		{
			// The surface receives the inverse of the current transform, or null when no transform
			// is in use.
			if(this.isUsingTransform())
				surfaceRender.updateTransform(this.getCurrentTransform().getMatrixCopyInverse(), forceUpdate);
			else
				surfaceRender.updateTransform((double [][])null, forceUpdate);
		}
	}

	/**
	 * Returns whether viewer has changes that can be saved.
	 * @return boolean
	 */
	private boolean volumeCanBeSaved()
	{
		boolean success = false;
		
		// Temporary, RGB, single-point and subset-loaded volumes are never saveable. Otherwise a
		// save needs either dirty data on a writable, overwritable file, or a dirty header alone
		// on a writable file.
		if(volume != null && !isTempImage && !this.isRGB() && 
			!volume.isLoadedSeriesAsSinglePoint() && !volume.isLoadedSeriesAsSubset() &&
			((volume.isDirty() && volume.isWritable(this.getLoadedFile()) && !volume.cannotBeOverwritten()) ||
			(volume.hasDirtyHeader() && !volume.hasDirtyImage() && volume.isWritable(this.getLoadedFile()))))
		{
			success = true;
		}
		
		return success;
	}

	private void volumeLoaded(boolean success, boolean sameThread)
	{
		// A caller already on the right thread finishes synchronously. Otherwise completion is
		// queued with invokeLater and runs after this method returns.
		if(sameThread)
			doVolumeLoaded(success, sameThread);
		else
		{
			Runnable runner = new Runnable()
			{
				@Override
				public void run()
				{
					doVolumeLoaded(success, sameThread);
				}
			};
			
			SwingWidgetUtilities.invokeLaterSafely(runner);
		}
	}

	@Override
	public void saveWithName(String saveLocation)
	{		
		File file = new File(saveLocation);
		// The loaded URI is replaced before save() so getLoadedFile resolves to the new location.
		// Formats with a writable header also get a matching image file name.
		loadedURI = file.toURI();
		  		
		
		ReadableHeader header = volume.getReadableHeader();
		if (header != null && (header instanceof WritableHeader))
		{    	
			WritableHeader headerWritable = (WritableHeader) header;
			File imageFile = headerWritable.formatImageFile(file);
 			volume.setImageFileName(imageFile.getName());
		}
		
		save();	
	}

	public double getZoomStored() { return zoomStored; }

	public void setZoomStored(double zoomStored) { this.zoomStored = zoomStored; }

	public void zoomToggle(){
		// Toggling off remembers the current factor and resets to 1.0. Toggling on restores the
		// stored factor and records it as the previous zoom.
		if(isZooming())
		{
			setZoomStored(getZoomFactor());
			setZoomFactor(1.0, true);
		}
		else
		{
			setZoomFactor(getZoomStored(), true);
			setZoomFactorPrevious(getZoomStored());
		}
	}

	public void logPoint(Coordinate coordinate, String des)
	{
		Volume vol = getCurrentVolume();
		// The coordinate is truncated to integer voxel indices and tagged with the current series
		// point. Only that single point is measured.
		Coordinate4D coor = new Coordinate4D(coordinate.xInt, coordinate.yInt,
				coordinate.zInt, vol.getCurrentSeriesPoint());
		// Only add stats about point
		PointStatROIOp op = new PointStatROIOp(this, vol, getROIManager().getBuffer());
		double result = op.process(coor, vol.getCurrentTimepoint());
		Mango.getInstance().getResultsManager().addPoint(this, vol, coor, result, des);
	}

	public void addBookmark(Coordinate coord, String label)
	{
		volume.addBookmark(coord,label);
	}

	public void setOrientationOption(final ImageVolume volume, final int index)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				setSelectedCoordinateSpaceTransform(volume, index);
				mango.getToolBox().updateCoordinate(4);
			}
		};
		
		// Blocks the caller until the transform is applied and the toolbox coordinate is
		// refreshed.
		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}
}
