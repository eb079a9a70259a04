package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.awt.event.KeyListener;
import java.awt.geom.GeneralPath;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * A viewer showing orthogonal image slices.
 */
public class OrthogonalViewer extends SurfaceViewer implements ImageStatsUser,
	KeyListener, VolumeUser, VolumeListener, ROIClipboardUser,
	ViewerController, LOIShapeUser, POIUser, Capturable {

    /**
	 * The <tt>ViewerFrame</tt> that contains this viewer.
	 */
    private ViewerFrame frame;

    /**
     * The Mango application instance
     */
    private Mango mango;

    private ToolBox toolBox;

    /**
     * The file used to export ROI images
     */
    private File roiFileGZIP;
    
    /**
     * The operation that started this viewer or null
     */
    private Operation startOperation;
    
    /**
     * Each line holds one shape as space-separated key=value fields: closed, slice, plane, color,
     * type and points (a count), followed by "(x,y)" pairs. Every value except closed must be
     * followed by a space.
     */
    public void importROIAsText(File aFile) {

		BufferedReader reader = null;

		try {

		    reader = new BufferedReader(new FileReader(aFile));

		    boolean isClosed;
		    int aSlice, aColor, pointsIndexStart, pointsIndexEnd;
		    String typeROI, aDirection;
		    String line = reader.readLine();
		    int pointX, pointY, numPoints, lastPointIndexStart,
			    lastPointIndexComma, lastPointIndexEnd;

		    while (line != null) {

				//Get Value of Primitive Shape
				isClosed = line.substring(
					line.indexOf("closed=") + 7,
					line.indexOf("closed=") + 8).equals("t");
	
				aSlice = Integer.parseInt(line.substring(
					line.indexOf("slice=") + 6,
					line.indexOf(" ", line.indexOf("slice=") + 6)));
	
				aDirection = line.substring(
					line.indexOf("plane=") + 6,
					line.indexOf(" ", line.indexOf("plane=") + 6));
	
				aColor = Integer.parseInt(line.substring(
					line.indexOf("color=") + 6,
					line.indexOf(" ", line.indexOf("color=") + 6)));
				 
				typeROI = line.substring(line.indexOf("type=") + 5,
					line.indexOf(" ", line.indexOf("type=") + 5));
	
				pointsIndexStart = line.indexOf("points=") + 7;
				pointsIndexEnd = line.indexOf(" ", pointsIndexStart);
				numPoints = Integer.parseInt(line.substring(
					pointsIndexStart, pointsIndexEnd));
	
				lastPointIndexStart = line.indexOf("(", pointsIndexEnd);
				lastPointIndexComma = line.indexOf(",",
					lastPointIndexStart);
				lastPointIndexEnd = line.indexOf(")", lastPointIndexComma);
	
				// Handle Point POI
				pointX = 0;
				pointY = 0;
	
				// A point uses only the first coordinate pair and the slice. Its plane field is
				// not consulted.
				if (typeROI.equals("point")) {
	
				    pointX = Integer.parseInt(line.substring(
					    lastPointIndexStart + 1,
					    lastPointIndexComma));
	
				    pointY = Integer.parseInt(line.substring(
					    lastPointIndexComma + 1,
					    lastPointIndexEnd));
	
				    poiManager.addPOI(new POI(pointX, pointY, aSlice,
					    aColor));
	
				} // Handle Line or Area
				else if (typeROI.equals("line") || typeROI.equals("area")) {
	
				    GeneralPath aPath = new GeneralPath();
	
				    boolean movedTo = false;
				    // The first pair starts the path and each later pair extends it. A count of
				    // zero yields an empty path.
				    for (int ctrPoints = 0; ctrPoints < numPoints; ctrPoints++) {
	
				    	pointX = Integer.parseInt(line.substring(
				    		lastPointIndexStart + 1,
				    		lastPointIndexComma));
		
				    	pointY = Integer.parseInt(line.substring(
				    		lastPointIndexComma + 1,
				    		lastPointIndexEnd));
				    	
	
						if (!movedTo) {
						    aPath.moveTo(pointX, pointY);
						    movedTo = true;
						} else {
						    aPath.lineTo(pointX, pointY);
						}
		
						// Parse next Point
						lastPointIndexStart = line.indexOf("(",
						    lastPointIndexEnd);
		
						lastPointIndexComma = line.indexOf(",",
						    lastPointIndexStart);
						lastPointIndexEnd = line.indexOf(")",
							lastPointIndexComma);
				    }
	
				    if (isClosed) {
				    	aPath.closePath();
				    }
	
				    // A plane other than these three builds the path but adds nothing. An
				    // unrecognised type skips the line.
				    if (aDirection.equals("axial")) {
	
						loiManagerAxial.addLOI(new LOIShape(
						aPath.getPathIterator(null), aSlice,
							aColor, this));
		
				    } else if (aDirection.equals("coronal")) {
	
					loiManagerCoronal.addLOI(new LOIShape(
						aPath.getPathIterator(null), aSlice,
							aColor, this));
		
				    } else if (aDirection.equals("sagittal")) {
	
					loiManagerSagittal.addLOI(new LOIShape(
						aPath.getPathIterator(null), aSlice,
							aColor, this));
		
				    }

				} // End If Type ROI
	
				line = reader.readLine();
	
		    }

		} catch (Exception ex) {
		    System.err.println("importROIAsText(): " + ex.getMessage());
		} finally {

		    // A failure while closing is ignored.
		    try {

				reader.close();
	
		    } catch (Exception ex) {
		    }

		}
		
		updateROISlices();
		
		this.repaint();

    } // End of importROIAsText()
    
    /**
     * Clears the imported volume and requests garbage collection.
     * 
     * @param importVolume the volume to clear
     */
    public void importROICompleted(Volume importVolume) {
    	 if (importVolume != null) {
    	    	importVolume.clearImage();
    	    }
    		
    		importVolume = null;
    		System.gc();
    }

    /**
     * Writes the ROI buffer to a file using a background thread. If there are
     * no ROI to write but an ROI file already exists it is deleted.
     *
     * @param selectedFile
     */
    public void writeROI(File selectedFile) {

    	// A null argument means re-save to the remembered file, creating a default one the first
    	// time. A non-null file replaces the remembered one for later saves.
    	if(selectedFile == null) {
    	    // Update the existing ROI file
    	    selectedFile = roiFileGZIP;
    	    if(selectedFile == null) {
    		makeROIGZIPFile();
    		selectedFile = roiFileGZIP;
    	    }
    	} else {
    	    // A new ROI file is being created
    	    roiFileGZIP = selectedFile;
    	}
	
    	String ext = ".nii.gz";
    	String filename = selectedFile.getName();
    	if( !filename.endsWith(ext) ) {
    	    // Both names refer to the same file here, so the suffix is appended to the full name.
    	    // Example: "roi" becomes "roi.nii.gz", but "roi.nii" becomes "roi.nii.nii.gz".
    	    selectedFile = roiFileGZIP = new File(roiFileGZIP.getParent(), roiFileGZIP.getName()
    		    + "." + "nii" + ".gz");
    	}

    	// With nothing to save, any existing file is removed and the save is still reported as
    	// successful, without starting the worker thread.
    	if (isROIEmpty()) {
    	    // There is no ROI to save
    	    if(roiFileGZIP.exists()) {
    		roiFileGZIP.delete();
    	    }
    	    roiSaved(true, null);
    	    return;
    	}

    	// Final reference for the worker thread
    	final File file = selectedFile;

    	final Thread workThread = new Thread(new Runnable() {
    	    public void run() {

    	    // Temporary save: Start - Progress Bar and Disable Nav buttons
    	    if (canWriteROIFile() == true) {

    		startIndeterminateProgressBar();
    		setNavigationDisabled(true);

    		boolean isLittleEndian = volume.getImageType().isLittleEndian();

    		// Point POIs
    		byte[] poiBytes  = poiManager.getData();

    		// Axial LOIs
    		byte[] axialBytes  = loiManagerAxial.getData();

    		// Coronal LOIs
    		byte[] coronalBytes = loiManagerCoronal.getData();

    		// Sagittal LOIs
    		byte[] sagittalBytes = loiManagerSagittal.getData();

    		// Save POIs and LOIs to File

    		// File Extension consists of extension code (4 bytes), size of each
    		// keyStorage (Point, Axial, Coronal, Sagittal), four bytes each (16 total bytes)
    		int extSize = 0;

    		// extSize stays 0 only when all four managers return null, and then no extension is
    		// attached at all.
    		if (poiBytes != null || axialBytes != null || coronalBytes != null
    			|| sagittalBytes != null) {

    		    if (poiBytes != null) {
    			extSize += poiBytes.length;
    		    }
    		    // Each of the four sections costs a 4-byte length prefix even when its data is
    		    // null, so a present extension always holds all four counts.
    		    extSize += 4;
    		    if (axialBytes != null) {
    			extSize += axialBytes.length;
    		    }
    		    extSize += 4;
    		    if (coronalBytes != null) {
    			extSize += coronalBytes.length;
    		    }
    		    extSize += 4;
    		    if (sagittalBytes != null) {
    			extSize += sagittalBytes.length;
    		    }
    		    extSize += 4;

    		    // Total Size of extension is padded to a multiple of 16
    		    extSize += 8; // 8 extra bytes for first int and extension type 
    		    // The padding always adds 1 to 16 bytes, so a total that is already a multiple of
    		    // 16 gains a full 16. Example: only 10 point bytes gives 10 + 16 + 8 = 34, and 34
    		    // % 16 = 2 adds 14 for 48.
    		    int diffIntegral = 16 - (extSize % 16);
    		    extSize += diffIntegral;

    		}

    		// Layout in file order is total size, type 0, then length and bytes for points, axial,
    		// coronal and sagittal. A new array is zero-filled, so padding bytes are zero.
    		byte[] extensionData = null;

    		if (extSize > 0) {
    		    extensionData = new byte[extSize];
    		    ByteBuffer extensionBuf = ByteBuffer.wrap(extensionData);
    		    // The extension uses the same byte order as the source volume's image type.
    		    extensionBuf.order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN
    			    : ByteOrder.BIG_ENDIAN);

    		    // Write total size of extension
    		    extensionBuf.putInt(extSize);

    		    // Write extension type
    		    extensionBuf.putInt(0);

    		    // Point POIs
    		    if (poiBytes != null) {
    			extensionBuf.putInt(poiBytes.length);
    			extensionBuf.put(poiBytes);
    		    } else {
    			// Write 0, indicating no shapes of this type
    			extensionBuf.putInt(0);
    		    }

    		    // Axial LOIs
    		    if (axialBytes != null) {
    			extensionBuf.putInt(axialBytes.length);
    			extensionBuf.put(axialBytes);
    		    } else {
    			// Write 0, indicating no shapes of this type
    			extensionBuf.putInt(0);
    		    }

    		    // Coronal LOIs
    		    if (coronalBytes != null) {
    			extensionBuf.putInt(coronalBytes.length);
    			extensionBuf.put(coronalBytes);
    		    } else {
    			// Write 0, indicating no shapes of this type
    			extensionBuf.putInt(0);
    		    }

    		    // Sagittal LOIs
    		    if (sagittalBytes != null) {
    			extensionBuf.putInt(sagittalBytes.length);
    			extensionBuf.put(sagittalBytes);
    		    } else {
    			// Write 0, indicating no shapes of this type
    			extensionBuf.putInt(0);
    		    }

    		}

    		// Save POIs and LOIs to File: End

    		int xDim = volume.getXDim();
    		int yDim = volume.getYDim();
    		int zDim = volume.getZDim();
    		double xSize = volume.getXSize();
    		double ySize = volume.getYSize();
    		double zSize = volume.getZSize();

    		// Without an ROI manager the stored range is 0..0.
    		int maxBitValue = 0;

    		if (roiManager != null) {
       		    maxBitValue = roiManager.findMaxBitValue();
    		}

    		try {

		    ImageDimensions id = new ImageDimensions(xDim+1, yDim+1, zDim+1, 1);
    		    VoxelDimensions vd = new VoxelDimensions(xSize, ySize, zSize, 0.0);
    		    ImageType it = new ImageType(1, 3, 8, isLittleEndian);
		    
    		    Header header = new Header(it, id, vd);
    		    		    
    		    header.setImageFile(file);
    		    header.setOrientation("XYZ+--");

    		    // Max/Min Pixel Values
    		    header.getImageRange().setDisplayMax(maxBitValue);
    		    header.getImageRange().setDisplayMin(0.0);
    		    header.getImageRange().setImageMax(maxBitValue);
    		    header.getImageRange().setImageMin(0.0);

    		    header.setCompression(true);

    		    Volume vol = null;

    		    // Without a mask buffer the volume is built from the header alone.
    		    if (roiBuffer != null) {
    			vol = new Volume(header, file, null,
    				new ByteBuffer[] { roiBuffer });
    		    } else {
    			vol = new Volume(header, true);
    		    }

    		    vol.setExtension(extensionData);
    		    vol.setAsROIBuffer();
    		    
    		    vol.setOrigin(volume.getOrigin());
    		    
    		    ImageBounds ib = new ImageBounds(0,xDim-1,0,yDim-1,0,zDim-1);
    		    
    		    vol.setImageDescription("Mango ROI");
    		    
    		    vol.writeFilesAs(file, it, 0,
				volume.getOrientationString(), 
				volume.getOrigin(), true, 3, null, false, false,
				null, false, -1, true, false, false, false, 0.0, false, false, false, ib, 
				xSize, ySize, zSize, 0.0, true);

    		    endIndeterminateProgressBar();
    		    setNavigationDisabled(false);
    		    roiSaved(true, null);

    		} catch (Exception ex) {

    		    // Progress bar and navigation are restored on both the success and the error path.
    		    endIndeterminateProgressBar();
    		    setNavigationDisabled(false);
    		    roiSaved(false, null);
    		    Mango.getInstance().showErrorDialog(
    			    "Problem writing file! \n" + ex.getMessage(),
    			    "ROI Export Error");

    		} finally {

    		    // Dirty flags are cleared in finally, so they are reset even after a failed write.
    		    if (roiManager != null) {
    			roiManager.setAsSaved();
    		    }

    		    if (poiManager != null) {
    			poiManager.setDirtyState(false);
    		    }

    		    if (loiManagerAxial != null) {
    			loiManagerAxial.setDirtyState(false);
    		    }

    		    if (loiManagerCoronal != null) {
    			loiManagerCoronal.setDirtyState(false);
    		    }

    		    if (loiManagerSagittal != null) {
    			loiManagerSagittal.setDirtyState(false);
    		    }

    		}

    	    }

    	    }
    	});

    	workThread.start();

    } // End of writeROI()
    
    @Override
	public void initializeCurrentROI(){
    	super.initializeCurrentROI();
    	// The recent colour and menu are updated only when a mask buffer exists.
    	if (roiBuffer != null) {
			mango.setRecentColor(roiManager.getCurrentROI());	
			if(frame != null) {
			    frame.updateMenu();
			}
        }
    }
    public void removeLOI(LOIShape shape) {

		int sliceDirection = shape.getSliceDirection();
	
		// 0 = axial, 1 = coronal, otherwise sagittal
		if (sliceDirection == 0) {
		    loiManagerAxial.removeLOI(shape);
		} else if (sliceDirection == 1) {
		    loiManagerCoronal.removeLOI(shape);
		} else {
		    loiManagerSagittal.removeLOI(shape);
		}
	
    }

    /**
     * Uses the same direction mapping as removeLOI, applied to the permanent managers.
     */
    public void removePermanentLOI(LOIShape shape) {

		int sliceDirection = shape.getSliceDirection();
	
		if (sliceDirection == 0) {
		    loiManagerAxialP.removeLOI(shape);
		} else if (sliceDirection == 1) {
		    loiManagerCoronalP.removeLOI(shape);
		} else {
		    loiManagerSagittalP.removeLOI(shape);
		}
	
    }

    public void removePOI(POI poi) {
		poiManager.removePOI(poi);
    }

    public void removeSpecialPOI(POI poi) {
		poiManagerSpecial.removePOI(poi);
    }
    
    /**
     * Creates a new ROIManager when there is no start operation or the start
     * operation is a time operation.
     */
    @Override
	protected void initializeROIManager() {
    	// For any other start operation, no manager is created here and roiManager keeps its
    	// current value, which may be null. This is why callers test it for null.
    	if(startOperation == null || startOperation.isTimeOperation()) {
    	    roiManager = new ROIManager(this, mango.getEditClipboard(), 
    		    volume.getXDim(), volume.getYDim(), volume.getZDim());
    	    roiManager.setProgressBarListener(toolBox);
    	    roiManager.setCurrentROI(toolBox.getROIColor());
    	}
    }

    /** 
     * No-op
     */
    @Override
    public void pointChanged(POI point) {

	}// End of pointChanged()

    @Override
    public void pointDeleted(POI point){
    	super.pointDeleted(point);
    	if (surfaceRender != null && surfaceRender.isSyncingShapes()){
    		surfaceRender.deleteROIPoint(point);
    	}
    }
    
    @Override
    public void pointAdded(POI point){
    	super.pointAdded(point);
    	if (surfaceRender != null && surfaceRender.isSyncingShapes()){
    		surfaceRender.addMarker(point);
    	}
    }
    
    @Override
    public POI addPointFromSurface(Coordinate coor, int color){
    	// This calls super.pointAdded rather than this.pointAdded, so the surface renderer is not
    	// sent back the point it supplied.
    	POI poi = new POI(coor.xInt, coor.yInt, coor.zInt, color);
    	this.poiManager.addPOI(poi,true,false);
    	super.pointAdded(poi);
    	return poi;
    }
    
    public void removePointFromSurface(POI poi){
    	// super.pointDeleted bypasses this class's override, so the surface renderer is not told
    	// to delete the point it removed itself.
    	this.poiManager.removePOI(poi,true,false);
    	super.pointDeleted(poi);
    }
    
    /**
     * dir selects the plane: 0 uses x,y with z as slice, 1 uses x,z with y as slice, anything else
     * uses y,z with x as slice.
     */
    public LOIShape addLineFromSurface(Coordinate start,Coordinate end,int color, int dir){
    	GeneralPath path = new GeneralPath();
    	LOIShape loi = null;
    	if (dir == 0){
    		path.moveTo(start.xInt, start.yInt);
    		path.lineTo(end.xInt, end.yInt);
    		loi = new LOIShape(path.getPathIterator(null), start.zInt, color, null);
    		loiManagerAxial.addLOI(loi);
    	}
    	else if (dir == 1){
    		path.moveTo(start.xInt, start.zInt);
    		path.lineTo(end.xInt, end.zInt);
    		loi = new LOIShape(path.getPathIterator(null), start.yInt, color, null);
    		loiManagerCoronal.addLOI(loi);
    		
    	}
    	else{
    		path.moveTo(start.yInt, start.zInt);
    		path.lineTo(end.yInt, end.zInt);
    		loi = new LOIShape(path.getPathIterator(null), start.xInt, color, null);
    		loiManagerSagittal.addLOI(loi);
    	}
    	if (loi != null){
    		// The shape is created without a user and attached here. super.shapeAdded keeps the
    		// surface renderer from receiving its own line again.
    		loi.setUser(this);
    		super.shapeAdded(loi);
    	}
    	return loi;
    }
    
    /**
     * A null shape is ignored.
     */
    public void removeLineFromSurface(LOIShape loi){
    	if (loi == null){
    		return;
    	}
    	if (loi.getSliceDirection() == 0){
    		loiManagerAxial.removeLOI(loi, false);
    	}
    	else if (loi.getSliceDirection() == 1){
    		loiManagerCoronal.removeLOI(loi, false);
    	}
    	else{
    		loiManagerSagittal.removeLOI(loi, false);
    	}
    	super.shapeDeleted(loi);
    }
    
    @Override
    public void pointChangingStopped(POI point){
    	super.pointChangingStopped(point);
    	if (surfaceRender != null && surfaceRender.isSyncingShapes()){
    		surfaceRender.updateROIPoint(point);
    	}
    } 
    
    @Override
    public void updateAllPoints(){
    	super.updateAllPoints();
    	if (surfaceRender != null && surfaceRender.isSyncingShapes()){
    		surfaceRender.updateAllROIPoints(poiManager.getAllPOIs());
    	}
    }
    
    @Override
    public void updateAllLines(){
    	super.updateAllLines();
    	if (surfaceRender != null && surfaceRender.isSyncingShapes()){
    		
    		LOIShape[][] axialShapes = this.loiManagerAxial.getAll();
    		LOIShape[][] coronalShapes = this.loiManagerCoronal.getAll();
    		LOIShape[][] sagittalShapes = this.loiManagerSagittal.getAll();
    		Vector<LOIShape> allShapes = new Vector<LOIShape>();
    		
    		// Rows that are null are skipped. Shapes are gathered in axial, coronal, sagittal
    		// order.
    		for (int ctr = 0; ctr < axialShapes.length; ctr ++){
    			if (axialShapes[ctr] != null){
    				for (int ctrInner = 0; ctrInner < axialShapes[ctr].length; ctrInner ++){
    					allShapes.add(axialShapes[ctr][ctrInner]);
    				}
    			}
    		}
    		for (int ctr = 0; ctr < coronalShapes.length; ctr ++){
    			if (coronalShapes[ctr] != null){
    				for (int ctrInner = 0; ctrInner < coronalShapes[ctr].length; ctrInner ++){
    					allShapes.add(coronalShapes[ctr][ctrInner]);
    				}
    			}
    		}
    		for (int ctr = 0; ctr < sagittalShapes.length; ctr ++){
    			if (sagittalShapes[ctr] != null){
    				for (int ctrInner = 0; ctrInner < sagittalShapes[ctr].length; ctrInner ++){
    					allShapes.add(sagittalShapes[ctr][ctrInner]);
    				}
    			}
    		}
    		surfaceRender.updateAllROILines(allShapes.toArray(new LOIShape[allShapes.size()]));
    	}
    }
    
    @Override
    public void shapeChanged(LOIShape aShape){
    	super.shapeChanged(aShape);
    	if (surfaceRender != null && surfaceRender.isSyncingShapes()){
    		surfaceRender.updateROILine(aShape);
    	}
    }
    
    @Override
    public void shapeAdded(LOIShape aShape){
    	super.shapeAdded(aShape);
    	if (surfaceRender != null && surfaceRender.isSyncingShapes()){
    		surfaceRender.addMarkerLine(aShape);
    	}
    }
    
    @Override
    public void shapeDeleted(LOIShape aShape){
    	super.shapeDeleted(aShape);
    	if (surfaceRender != null && surfaceRender.isSyncingShapes()){
    		surfaceRender.deleteROILine(aShape);
    	}
    }
    /**
     * Uses the same direction mapping as removeLOI: 0 axial, 1 coronal, otherwise sagittal.
     */
    public LOIManager getMainImageLOIManager() {

		if (mainImage.getSliceDirection() == 0) {
		    return loiManagerAxial;
		} else if (mainImage.getSliceDirection() == 1) {
		    return loiManagerCoronal;
		}
	
		return loiManagerSagittal;
    }

    /**
     * Only the three editable managers are checked, not the permanent ones.
     */
    public boolean hasDirtyLOIManager() {

		return loiManagerAxial.isDirty() || loiManagerCoronal.isDirty()
			|| loiManagerSagittal.isDirty();
    }
    
    @Override
    public String getImageTitle()
    {
        // Returns null when there is no volume or no loaded file. A blank DICOM name falls back to
        // the file name.
        String name = null;
        
        if(volume != null && getLoadedFile() != null) {
            if(volume.isDICOM()) {
        	name =  volume.getDICOMName();
        	if(name == null || name.trim().length() == 0) {
        	    name = Utilities.getImageName(getLoadedFile().getName());
        	}
            }
            else {
        	name = Utilities.getImageName(getLoadedFile().getName());
            }
        }
        return name;
    }

} // end of OrthogonalViewer
