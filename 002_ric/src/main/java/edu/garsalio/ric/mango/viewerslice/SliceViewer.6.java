package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Atlas;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoData;
import edu.garsalio.ric.mango.MangoImage;
import edu.garsalio.ric.mango.MangoROI;
import edu.garsalio.ric.mango.ScreenImage;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.overlay.ClusterAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.roi.ClusterROIAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.crosssection.Crosssection;
import edu.garsalio.ric.mango.viewerslice.dialogs.histogram.HistogramPanel;
import edu.garsalio.ric.mango.viewerslice.dialogs.imageinfo.ImageInfoDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.LogicalAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
import edu.garsalio.ric.mango.viewerslice.window.ViewerWindowManager;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.Line;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.ShapesManager;
import edu.garsalio.ric.roi.ShapesSpecialManager;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.lines.manager.LOISpecialManager;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.roi.points.manager.POISpecialManager;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Histogram;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationListener;
import java.awt.Point;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Slice viewer panel for one base volume and its overlays. Each of mainImage, lowerImageLeft and
 * lowerImageRight is compared by identity against axialImage, coronalImage and sagittalImage, so
 * each display field must hold one of those three slice objects.
 */
@SuppressWarnings("serial")
public class SliceViewer extends JPanel implements Capturable,DropTargetListener,KeyListener,LabelListener,LineListener,LineUser,MetadataUser,OperationListener,PointListener,PointUser,ROIClipboardUser,ROILabelUser,ROIListener,ROIUser,Recordable,SeriesLabelEditorUser,LogicalOpListener,SurfaceIOListener,ViewerController,VolumeListener,VolumeManager,VolumeUser
{
    protected ScreenSlice mainImage;
    protected ScreenSlice lowerImageLeft;
    protected ScreenSlice lowerImageRight;
    private ScreenSlice axialImage,coronalImage,sagittalImage;

    private Volume volume;
    private URI loadedURI;

    private ScreenVolume baseScreenVolume;
    private ScreenVolume currentScreenVolume;

    private ViewerFrame frame;
    private Toolbox toolBox;
    private POIManager poiManager;
    private POISpecialManager poiManagerSpecial;
    private LOIManager loiManagerAxial;
    private LOIManager loiManagerCoronal;
    private LOIManager loiManagerSagittal;
    private LOISpecialManager loiManagerAxialP;
    private LOISpecialManager loiManagerCoronalP;
    private LOISpecialManager loiManagerSagittalP;
    private ROIManager roiManager;
    private OverlayManager overlayManager;
    private LogicalAnalysisTool logicalManager;

    private ClusterAnalysisTool clusterAnalysis;
    private ClusterROIAnalysisTool clusterROIAnalysis;
    private ImageInfoDialog imageInfo;
    private HistogramPanel histogram;
    private Crosssection crosssection;

    private Mango mango;
    private ViewerWindowManager windowManager;

    private boolean containsMouse = false;

    private double longestDimSize;
    private int longestDim;
    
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
}
