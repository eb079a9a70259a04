package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.core.OverlayLoadItem;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.Timeseries;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.TimeseriesTool;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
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
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationBuilder;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.calculation.CalcOp;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpression;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpressionImpl;
import edu.garsalio.ric.volume.operations.filter.AbstractFilterRank;
import edu.garsalio.ric.volume.operations.filter.FilterBuffer;
import edu.garsalio.ric.volume.operations.filter.FilterOp;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.swing.JPanel;

/**
 * Swing panel that shows a volume and acts as the user and listener for its ROI, point, line,
 * volume and operation components.
 */
public class SliceViewer extends JPanel implements Capturable, DropTargetListener, KeyListener, LabelListener,
        LineListener, LineUser, MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser,
        ROILabelUser, ROIListener, ROIUser, Recordable, SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener,
        ViewerController, VolumeListener, VolumeManager, VolumeUser {

    private FilterBuffer filterBuffer;

    private LOIManager loiManagerAxial;
    private LOIManager loiManagerCoronal;
    private LOIManager loiManagerSagittal;

    private Mango mango;

    private POIManager poiManager;
    private ROIManager roiManager;

    private Timeseries timeseries;

    private Toolbox toolBox;

    private Volume volume;

    private boolean isEditingDisabled;
    private boolean navigationDisabled;

    protected ScreenSlice mainImage;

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


}
