package edu.garsalio.ric.cli;

import edu.garsalio.ric.mango.MangoImage;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.viewerprojection.ProjectionManager;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewersurface.SurfaceManager;
import edu.garsalio.ric.roi.Metadata;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Orientation;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationBuilder;
import edu.garsalio.ric.volume.operations.calculation.CalcOp;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpression;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class Manager implements Capturable, LabelListener, LineListener, LineUser, MetadataUser,
        PointUser, ProjectionManager, ROIUser, SurfaceManager, VolumeManager, VolumeUser, VolumeListener {
    private LOIManager loiManagerAxial;
    private LOIManager loiManagerCoronal;
    private LOIManager loiManagerSagittal;
    private POIManager poiManager;
    private ROIManager roiManager;

    private URI loadedURI;
    private int sliceDirection;

    private final Coordinate currentCoordinate = new Coordinate();

    private final List<ScreenVolume> volumes = new ArrayList<>();

    /**
     * Only the first volume sets loadedURI and centres the current coordinate. A 181x217x181
     * volume centres at 90, 108, 90.
     */
    public ScreenVolume addNewVolume(URI uri) throws InvalidHeaderException, IOException {
        Volume volume = new Volume();
        volume.setForceLoadInThead(true);
        volume.readFiles(uri);
        if (volumes.size() == 0) {
            loadedURI = uri;
            currentCoordinate.setValuesRound(Math.floor(volume.getXDim() / 2.0), Math.floor(volume.getYDim() / 2.0), Math.floor(volume.getZDim() / 2.0));
        }
        return addNewVolume(volume,uri);
    }

    private void doImportROI(URI uri, boolean forceWorld, boolean isMangoROI) {
        try {
            Volume importVolume = new Volume();
            // Read-only only for Mango ROI files. Other images are imported as read-write.
            importVolume.setReadOnly(isMangoROI);
            importVolume.setUser(this);
            importVolume.readFiles(uri);
            // The ROI buffer must exist before the import writes into it.
            roiManager.makeROIBuffer();
            roiManager.doImportROI(importVolume, forceWorld, isMangoROI);
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
            showErrorMessage("Problem loading image file!\n"+ex.getMessage(),"Load Error");
        } catch (VolumeIOException ex) {
            AppLogger.error(ex);
            showErrorMessage("Problem loading image file!\n"+ex.getMessage(),"Load Error");
        }
    }


    private void doLoadMangoROI(URI externalROIFile) {
        try {
            Volume roiVol = new Volume();
            roiVol.setReadOnly(true);
            roiVol.setUser(this);
            roiVol.readFiles(externalROIFile);
            byte[] vectorData = roiVol.getExtension();
            String xmlStr = null;
            if (vectorData!=null && vectorData.length>0) {
                boolean readOldMetaData = false;
                ByteBuffer vecBuffer = ByteBuffer.wrap(vectorData);
                vecBuffer.order((roiVol.getImageType().isLittleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN));
                int poiStart = 8;
                // The extension is a chain of sections, each a 4-byte size followed by that many
                // bytes, so each start is the previous start plus its size plus 4. A 20-byte POI
                // section at 8 puts the axial LOI size at 32.
                int poiSize = readSectionSize(vecBuffer, poiStart);
                int loiAxialStart = poiStart+poiSize+4;
                int loiAxialSize = readSectionSize(vecBuffer, loiAxialStart);
                int loiCoronalStart = loiAxialStart+loiAxialSize+4;
                int loiCoronalSize = readSectionSize(vecBuffer, loiCoronalStart);
                int loiSagittalStart = loiCoronalStart+loiCoronalSize+4;
                int loiSagittalSize = readSectionSize(vecBuffer, loiSagittalStart);
                int labelStaticStart = loiSagittalStart+loiSagittalSize+4;
                int labelStaticSize = 0;
                // The label section is optional. With no room left for its size field it counts as
                // empty rather than invalid.
                if (labelStaticStart>=0 && labelStaticStart<=vecBuffer.limit()-4) {
                    labelStaticSize = readSectionSize(vecBuffer, labelStaticStart);
                }
                // Any size of -1 stops the load here, before any point, line or label manager has
                // been given data.
                if (poiSize<0 || loiAxialSize<0 || loiCoronalSize<0 || loiSagittalSize<0 || labelStaticSize<0) {
                    showErrorMessage("Problem loading ROI!\nInvalid ROI data.","Load Error");
                    return;
                }
                if (poiSize>0) {
                    readOldMetaData = true;
                    byte[] poiData = new byte[poiSize];
                    // The POI payload follows its size field, so it starts at poiStart + 4 = 12.
                    System.arraycopy(vectorData, 12, poiData, 0, poiData.length);
                    boolean hasPoints = poiManager.hasPoints();
                    poiManager.putData(poiData);
                    // Passing the earlier state means the manager is marked dirty only if points
                    // already existed before this data was added.
                    poiManager.setDirty(hasPoints);
                }
                if (loiAxialSize>0) {
                    readOldMetaData = true;
                    byte[] loiAxialData = new byte[loiAxialSize];
                    System.arraycopy(vectorData, loiAxialStart+4, loiAxialData, 0, loiAxialData.length);
                    boolean hasShapes = loiManagerAxial.hasShapes();
                    loiManagerAxial.putData(loiAxialData);
                    loiManagerAxial.setDirty(hasShapes);
                }
                if (loiCoronalSize>0) {
                    readOldMetaData = true;
                    byte[] loiCoronalData = new byte[loiCoronalSize];
                    System.arraycopy(vectorData, loiCoronalStart+4, loiCoronalData, 0, loiCoronalData.length);
                    boolean hasShapes = loiManagerCoronal.hasShapes();
                    loiManagerCoronal.putData(loiCoronalData);
                    loiManagerCoronal.setDirty(hasShapes);
                }
                if (loiSagittalSize>0) {
                    readOldMetaData = true;
                    byte[] loiSagittalData = new byte[loiSagittalSize];
                    System.arraycopy(vectorData, loiSagittalStart+4, loiSagittalData, 0, loiSagittalData.length);
                    boolean hasShapes = loiManagerSagittal.hasShapes();
                    loiManagerSagittal.putData(loiSagittalData);
                    loiManagerSagittal.setDirty(hasShapes);
                }
                if (labelStaticSize>0) {
                    readOldMetaData = true;
                    byte[] labelData = new byte[labelStaticSize];
                    System.arraycopy(vectorData, labelStaticStart+4, labelData, 0, labelData.length);
                    roiManager.setLabelData(labelData);
                }
                // XML is read only when every older section was empty. Bytes from offset 28 to the
                // end are decoded as UTF-8.
                if (!readOldMetaData && vectorData.length>=28) {
                    int headerSize = 28;
                    int xmlSize = vectorData.length-headerSize;
                    byte[] xmlData = new byte[xmlSize];
                    System.arraycopy(vectorData, 28, xmlData, 0, xmlData.length);
                    xmlStr = new String(xmlData, "utf-8");
                }
            }

            // xmlStr is still null here when there was no extension or when only the older
            // sections held data.
            boolean singleColor = roiManager.doLoadROI(roiVol,xmlStr,true);
            if (StringUtils.isNotBlank(xmlStr)) {
                try {
                    Metadata.readMetadata(this, singleColor, xmlStr);
                } catch (ParserConfigurationException e) {
                    AppLogger.error(e);
                } catch (SAXException e) {
                    AppLogger.error(e);
                } catch (IOException e) {
                    AppLogger.error(e);
                }
            }
        } catch (UnsupportedEncodingException ex) {
            AppLogger.error(ex);
            showErrorMessage("Problem loading ROI!\n"+ex.getMessage(),"Load Error");
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
            showErrorMessage("Problem loading ROI!\n"+ex.getMessage(),"Load Error");
        } catch (VolumeIOException ex) {
            AppLogger.error(ex);
            showErrorMessage("Problem loading ROI!\n"+ex.getMessage(),"Load Error");
        }
    }


    /**
     * Returns -1 instead of throwing when the 4-byte size field would start outside the buffer or
     * the declared size runs past its end. With a limit of 100 and a start of 8, the size must be
     * at most 88.
     */
    private static int readSectionSize(ByteBuffer buffer, int start) {
        if (start<0 || start>buffer.limit()-4) return -1;
        buffer.position(start);
        int size = buffer.getInt();
        if (size<0 || size>buffer.limit()-start-4) return -1;
        return size;
    }

    /**
     * Reads exactly size bytes, looping because a single read may return fewer. An early end of
     * stream throws EOFException, and a size of zero or less returns an empty array.
     */
    private static byte[] readSection(InputStream input, int size) throws IOException {
        // The initial capacity is capped at 8192, so a large declared size does not allocate its
        // full length before any data arrives.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] chunk = new byte[8192];
        int remaining = size;
        while (remaining>0) {
            int bytesRead = input.read(chunk, 0, Math.min(chunk.length, remaining));
            if (bytesRead==-1) throw new EOFException("Unexpected end of ROI file!");
            out.write(chunk, 0, bytesRead);
            remaining -= bytesRead;
        }
        return out.toByteArray();
    }

    /**
     * Multi-slice mode runs the operation over the whole volume synchronously. Otherwise the
     * bounds are narrowed to the current slice.
     */
    private void doOperationImage(final ImageCalcExpression expression) {
        CalcOp op = new CalcOp(Context.getContext(), this, expression);
        if (isMultiSliceMode()) {
            OperationBuilder<Void> builder = new OperationBuilder<>(this, op);
            builder.runSynchronously();
        } else {
            int sliceDirection = getSliceDirection();
            Volume volume = (Volume)getBaseVolume();
            int zMin = 0;
            int yMin = 0;
            int xMin = 0;
            int xMax = volume.getXDim() - 1;
            int yMax = volume.getYDim() - 1;
            int zMax = volume.getZDim() - 1;
            // Direction 0 fixes z, 1 fixes y and 2 fixes x to the slice number. Any other value
            // leaves the full volume.
            if (sliceDirection==0) {
                zMin = zMax = getSliceNumber();
            } else if (sliceDirection==1) {
                yMin = yMax = getSliceNumber();
            } else if (sliceDirection==2) {
                xMin = xMax = getSliceNumber();
            }
            if (op.testProcessValidity())
                op.process(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax));
            else
                showErrorMessage("Problem running that operation!","Operation Error");
        }
    }

    /**
     * The legacy layout is a 4-byte POI size and payload, three 4-byte LOI sizes, their payloads
     * in axial, coronal and sagittal order, then one mask byte per voxel. The sizes are read
     * big-endian, the ByteBuffer default.
     */
    private void doReadOldROIFormat(URI externalROIFile) {
        roiManager.makeROIBuffer();
        BufferedInputStream input = null;
        byte[] buffer = new byte[2048];
        try {
            int bytesRead;
            input = FileUtilities.getInputStream(externalROIFile, true);
            byte[] poiSizeBytes = readSection(input, 4);

            ByteBuffer poiSizeBuffer = ByteBuffer.wrap(poiSizeBytes);
            int poiSize = poiSizeBuffer.getInt();
            if (poiSize>0) {
                byte[] poiBytes = readSection(input, poiSize);
                poiManager.putData(poiBytes);
            }

            byte[] loiSizeBytes = readSection(input, 12);
            ByteBuffer loiSizeBuffer = ByteBuffer.wrap(loiSizeBytes);
            int axialLOISize = loiSizeBuffer.getInt();
            int coronalLOISize = loiSizeBuffer.getInt();
            int sagittalLOISize = loiSizeBuffer.getInt();

            if (axialLOISize>0) {
                byte[] axialBytes = readSection(input, axialLOISize);
                loiManagerAxial.putData(axialBytes);
            }
            if (coronalLOISize>0) {
                byte[] coronalBytes = readSection(input, coronalLOISize);
                loiManagerCoronal.putData(coronalBytes);
            }
            if (sagittalLOISize>0) {
                byte[] sagittalBytes = readSection(input, sagittalLOISize);
                loiManagerSagittal.putData(sagittalBytes);
            }
            // Bytes left after the LOI sections are the mask. If there are none, no mask is
            // loaded.
            bytesRead = input.read(buffer);
            if (bytesRead!=-1) {
                roiManager.makeROIBuffer();
                AbstractROIBuffer roiBuffer = roiManager.getBuffer();

                long bytesReadTotal = 0;
                Volume volume = (Volume)getBaseVolume();
                // This is the exact byte count the mask must have. For a 2x2x2 volume it is 3*3*3
                // = 27.
                int fileDims = (volume.getXDim()+1)*(volume.getYDim()+1)*(volume.getZDim()+1);
                long roiMask = 0;
                readLoop:
                while (bytesRead!=-1) {
                    for (int ctr=0;ctr<bytesRead;ctr++) {
                        // Every mask byte is OR-ed in, so bit n of roiMask is set when any voxel
                        // used bit n.
                        roiMask |= buffer[ctr];
                        int offset = (int)(bytesReadTotal+ctr);
                        if (offset>=fileDims) {
                            // The -1 guarantees the size check below fails once data runs past
                            // fileDims.
                            bytesReadTotal = -1;
                            break readLoop;
                        }
                        roiBuffer.putCurrent(offset,buffer[ctr]&0xFF);
                    }
                    bytesReadTotal += bytesRead;
                    bytesRead = input.read(buffer);
                }
                if (bytesReadTotal!=fileDims)
                    throw new IllegalStateException("ROI file size does not match image size!");
                int maxColors = roiManager.getMaximumColors();
                if (roiBuffer!=null) {
                    // One ROI is initialised for each bit set in the combined mask, up to the
                    // maximum number of colors.
                    for (int ctr=0;ctr<maxColors;ctr++) {
                        long val = roiMask>>(ctr)&1;
                        if (val==1) {
                            roiManager.initROI(ctr);
                        }
                    }
                    int ctr = 0;
                    for (;ctr<maxColors;ctr++) {
                        long val = roiMask>>(ctr)&1;
                        if (val==1) break;
                    }
                    // The lowest set bit becomes the current ROI. If no bit is set, ctr equals
                    // maxColors and the modulo turns it into 0.
                    roiManager.setCurrentROI(ctr%maxColors);
                }
            }
        } catch (IllegalStateException ex) {
            AppLogger.error(ex);
            showErrorMessage("Problem loading ROI file!\n"+ex.getMessage(),"Load Error");
        } catch (IOException ex) {
            AppLogger.error(ex);
            showErrorMessage("Problem loading ROI file!\n"+ex.getMessage(),"Load Error");
        } finally {
            try {
                if (input!=null) input.close();
            } catch (IOException ex) {
                AppLogger.error(ex);
            }
        }
    }

    private ImageVolume findFirstOverlayTimeseries() {
        for (ImageVolume overlay: getOverlays()) {
            if (overlay.getSeriesLength()>1) {
                return overlay;
            }
        }
        return null;
    }

    /**
     * Prefers the current volume when it is an overlay with more than one series point. Otherwise
     * falls back to the first such overlay, or null when there is none.
     */
    private ImageVolume findTopOverlayTimeseries() {
        if (getCurrentVolume()==getBaseVolume()) return findFirstOverlayTimeseries();
        else if (getCurrentVolume().getSeriesLength()>1) return getCurrentVolume();
        return findFirstOverlayTimeseries();
    }

    /**
     * Only index transform 0 is copied into the image.
     */
    @Deprecated
    private MangoImage getBaseMangoImage() {
        Volume volume = (Volume)getBaseVolume();
        ImageTransform[] indexTransforms = null;
        int numIndex = 1;
        indexTransforms = new ImageTransform[1];
        for (int ctr = 0; ctr<1; ctr++) {
            indexTransforms[ctr] = volume.getIndexImageTransform(ctr);
        }
        return new MangoImage(volume,volume.getImageDimensions(), volume.getVoxelDimensions(), volume.getImageType(), volume.getImageRange(), volume.getImageDescription(), volume.getFormatSpecificInfo(), volume.getOrigin(), volume.getOriginNative(), indexTransforms, null, new File(getLoadedURI()), volume.getOrientationString());
    }

    private boolean hasOverlayTimeseries() {
        for (ImageVolume overlay: getOverlays()) if (overlay.getSeriesLength()>1) return true;
        return false;
    }

    /**
     * The managers are created lazily from the base volume and return false while no volume is
     * loaded. Only the axial field is tested because all three are created together.
     */
    private boolean initializeLineManagers() {
        if (loiManagerAxial==null&&volumes.size()>0) {
            Volume volume = (Volume)getBaseVolume();
            // Each line manager gets the dimension along its own axis: z for axial (0), y for
            // coronal (1), x for sagittal (2).
            loiManagerAxial = new LOIManager(volume.getZDim(), 0,  null, this);
            loiManagerCoronal = new LOIManager(volume.getYDim(), 1, null, this);
            loiManagerSagittal = new LOIManager(volume.getXDim(), 2,  null, this);
        }
        return loiManagerAxial!=null;
    }

    private boolean initializePointManager() {
        if (poiManager==null&&volumes.size()>0) {
            Volume volume = (Volume)getBaseVolume();
            poiManager = new POIManager(volume.getXDim(), volume.getYDim(), volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), null, this);
        }
        return poiManager!=null;
    }

    private boolean initializeROIManager() {
        if (roiManager==null&&volumes.size()>0) {
            Volume volume = (Volume)getBaseVolume();
            roiManager = new ROIManager(null, this, null, volume.getXDim(), volume.getYDim(), volume.getZDim());
        }
        return roiManager!=null;
    }

    /**
     * Files ending in ".roi.gz" use the legacy reader. Other files are loaded directly only when
     * they are a Mango ROI, meaning the description starts with "Mango ROI" and the byte type is
     * 3, and their dimensions also match the base volume. Everything else is imported.
     */
    private void loadROI(URI externalROIFile) {
        try {
            String roiFilename = FileUtilities.getName(externalROIFile);
            if (roiFilename.endsWith(".roi.gz")) {
                doReadOldROIFormat(externalROIFile);
            } else {
                Header roiHeader = new Header(externalROIFile);
                ImageDimensions id = roiHeader.getImageDimensions();
                new Orientation(roiHeader.getOrientationString(), id, roiHeader.getVoxelDimensions(), roiHeader.getOrigin());
                int xDim = id.getX();
                int yDim = id.getY();
                int zDim = id.getZ();
                boolean sameDims = xDim==getXDim()&&yDim==getYDim()&&zDim==getZDim();
                ImageType it = roiHeader.getImageType();
                int datatype = it.getByteType();
                boolean isMangoROIFile = false;
                String description = roiHeader.getImageDescription().getDescription();
                if (description!=null) isMangoROIFile = description.startsWith("Mango ROI");
                isMangoROIFile &= datatype==3;
                boolean loadAsMangoROI;
                loadAsMangoROI = isMangoROIFile;
                loadAsMangoROI &= sameDims;
                if (loadAsMangoROI) {
                    doLoadMangoROI(externalROIFile);
                } else {
                    // A Mango ROI with different dimensions is still passed as one, so it is read
                    // read-only during import.
                    doImportROI(externalROIFile,false,isMangoROIFile);
                }
            }
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
        }
    }


    /**
     * Builds a work-buffer volume shaped like the originating base volume, with intercept 0 and
     * slope 1 for each of the slices*timepoints entries.
     */
    private VolumeManager makeNewManager(ImageCalcExpression operation) {
        VolumeManager manager = new Manager();
        ImageRange ir = new ImageRange(0.0,0.0,0.0,0.0);
        ImageDimensions id = operation.getOriginatingManager().getBaseVolume().getImageDimensions();
        ir.setGlobalDataScaleIntercept(id.getSlices()*id.getTimepoints(),0.0F);
        ir.setGlobalDataScaleSlope(id.getSlices()*id.getTimepoints(),1.0F);
        Header header = ((Volume)operation.getOriginatingManager().getBaseVolume()).getHeaderCopyAndReplace(ImageType.getWorkBufferImageType(), ir);
        // The new image file gets a unique name with a "-new" suffix next to the originating file.
        header.setImageFile(FileUtilities.findUniqueFilename(new File(operation.getOriginatingManager().getLoadedURI()),"-new",".img"));
        // Only one timepoint is kept unless the expression covers all series points.
        if (!operation.isAllSeriesPoints()) header.getImageDimensions().setTimepoints(1);
        Volume volume = null;
        try {
            volume = new Volume(header,false,null);
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
        }
        ((Manager)manager).addNewVolume(volume,null);
        volume.setUser(this);
        volume.addListener(this);
        volume.setLabelListener(this);
        try {
            volume.readLabelData();
        } catch (UnsupportedEncodingException ex) {
            AppLogger.error(ex);
        }
        volume.updateMaxMin(volume.findRangeSeries());
        // The new manager is registered with the shared context before it is returned.
        Context.getContext().addVolumeManager(manager);
        return manager;
    }

    private Analysis measureLine(Shape ml) {
        AnalysisImpl analysis = new AnalysisImpl();
        // The region size of the result is the line's distance.
        analysis.setRegionSize(ml.getDistance());
        analysis.setType(7);
        analysis.setDescription(ml.toString());
        return analysis;
    }
}
