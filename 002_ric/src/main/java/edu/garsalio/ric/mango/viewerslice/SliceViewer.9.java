package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.TimeseriesStatsDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.roiinspector.ROIInspectorTool;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.Metadata;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Orientation;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.formats.dicom.DICOM;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpression;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpressionImpl;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;
import java.awt.Graphics;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class SliceViewer extends JPanel implements
        Capturable, DropTargetListener, KeyListener, LabelListener,
        LineListener, LineUser, MetadataUser, OperationListener, PointListener,
        PointUser, ROIClipboardUser, ROILabelUser, ROIListener, ROIUser,
        Recordable, SeriesLabelEditorUser, LogicalOpListener,
        SurfaceIOListener, ViewerController, VolumeListener, VolumeManager, VolumeUser {

    private LOIManager loiManagerAxial;
    private LOIManager loiManagerCoronal;
    private LOIManager loiManagerSagittal;
    private Mango mango;
    private OverlayManager overlayManager;
    private POIManager poiManager;
    private ROIInspectorTool roiInspector;
    private ROIManager roiManager;

    private ScreenSlice axialImage;
    private ScreenSlice coronalImage;
    private ScreenSlice sagittalImage;
    private ScreenVolume baseScreenVolume;
    private SurfaceViewer surfaceRender;
    private Toolbox toolBox;

    private Volume volume;
    private boolean stopPainting;
    private double zoomFactor;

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

}
