package edu.garsalio.ric.mango;
import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterRank;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.volume.ImageOperationTreeNode;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.Point;
import java.awt.event.KeyListener;

/**
 * Viewer over the axial, coronal and sagittal views that forwards each ROI, LOI, POI and image
 * edit to its superclass and then refreshes the owning frame's menu so enabled items match the new
 * state.
 */
public class OrthogonalViewer extends SurfaceViewer implements
    ImageStatsUser,  KeyListener, VolumeUser, VolumeListener,
    ROIClipboardUser,  ViewerController, LOIShapeUser, POIUser,
    Capturable {

  /**
   * May be null when no frame is attached, so every menu refresh in this class checks it first.
   */
  private ViewerFrame frame;

  /**
   * Holds the settings for the time statistics run; while it is null, doOperationTimeStats does
   * nothing.
   */
  private Operation startOperation;

  /**
   * <p>
   * Purpose: Update the max/min LUT interval and repaint all slices.
   * </p>
   * <p>
   *
   * @param maxLUTnew the maximum LUT number
   * @param minLUTnew the minimum LUT number
   * @param forceDoBoth passed on to the LUT manager's update
   *
   */
  public void updateLUT(int maxLUTnew,int minLUTnew,boolean forceDoBoth){
    screenVol.lutManager.updateLUT(maxLUTnew,minLUTnew,forceDoBoth);
    // Repaints every slice so all views show the new LUT interval.
    paintAllSlices();
  } // END updateLUT method

  @Override
  public void updateROISlices(boolean preUpdateOnly){

    super.updateROISlices(preUpdateOnly);

    // A pre-update is only a partial step, so the menu is refreshed only on the full update.
    if(!preUpdateOnly)
      if(frame != null)
        frame.updateMenu();

  }

  @Override
  public void deselectAllROIs(){
    super.deselectAllROIs();

    if(frame != null)
      frame.updateMenu();

  }

  @Override
  public void selectAllROIs(){
    super.selectAllROIs();

    if(frame != null)
      frame.updateMenu();

  } // END selectAllROIs method


  @Override
  public void incrementROIToolSize(){
    Mango.roiToolSize++;

    // The structure element must be rebuilt before the fill below, so a drag still in progress
    // paints with the new size.
    mainImage.updateStructureElement();

    if(mainImage.isPressed())
      mainImage.doROIFill();

    mainImage.repaint();

  } // END incrementROIToolSize method


  @Override
  public void decrementROIToolSize(){
    // Stops at zero so the stored size never goes negative here; the increment has no upper bound.
    if (Mango.roiToolSize > 0){
      Mango.roiToolSize--;

      mainImage.updateStructureElement();

      if(mainImage.isPressed())
        mainImage.doROIFill();

      mainImage.repaint();
    }
  } // END decrementROIToolSize method

  @Override
  public int getROIToolSize(){
    // Scales the stored size and rounds half up, because the cast truncates toward zero. For
    // example, 3 * 1.5 = 4.5, plus 0.5 is 5.0, giving 5; 3 * 1.25 = 3.75, plus 0.5 is 4.25, giving
    // 4.
    return (int)(Mango.roiToolSize * Mango.roiToolSizeMultiplier + 0.5);
  }


  @Override
  public void doReflection(int sliceNum, boolean isVertical){
    super.doReflection(sliceNum, isVertical);

    if(frame != null)
      frame.updateMenu();

  } // END doReflection method

  @Override
  public void doReflection(boolean isVertical){
    super.doReflection(isVertical);

    if(frame != null)
      frame.updateMenu();

  } // END doReflection method


  public void doInvertROI(int sliceNum, int sliceDirection){

    roiManager.invertROI(sliceNum,sliceDirection);

    if(frame != null)
      frame.updateMenu();

  } // END doInvertROI method



  public void doInvertROI(){

    roiManager.invertROI();



    if(frame != null)
      frame.updateMenu();

  } // END doInvertROI method

  public void doUnionROI(int sliceNum, int sliceDirection){

    roiManager.unionROI(sliceNum,sliceDirection);

    if(frame != null)
      frame.updateMenu();

  } // END doUnionROI method

  public void doUnionROI(){

    roiManager.unionROI();

    if(frame != null)
      frame.updateMenu();

  } // END doUnionROI method

  public void doIntersectionROI(int sliceNum, int sliceDirection){

    roiManager.intersectionROI(sliceNum,sliceDirection);

    if(frame != null)
      frame.updateMenu();

  } // END doIntersectionROI method


 @Override
 public void doOperationROI(ROIOperationTreeNode op, int color){
   super.doOperationROI(op,color);

   if(frame != null)
     frame.updateMenu();

  } // END doOperationROI method

  @Override
  public void doOperationROI(ROIOperationTreeNode op, int color, int sliceNum, int sliceDirection){
    super.doOperationROI(op,color,sliceNum,sliceDirection);

    if(frame != null)
      frame.updateMenu();

  } // END doOperationROI method

  @Override
  public void doOperationImage(ImageOperationTreeNode op, boolean isCurrentSliceOnly,boolean isROI, boolean isROIInside,boolean useDataScale, boolean isROISliceOnly, boolean isAllTimepoints){
    // -1 selects the main image's slice direction, and null means no source volume.
    doOperationImage(op,isCurrentSliceOnly,isROI,isROIInside,useDataScale,isROISliceOnly,isAllTimepoints,-1,null);
  } // END doOperationImage method


  /**
   * <p>
   * Purpose: run an image operation over the whole volume or, when limited to
   * the current slice (or a 2D ROI), only over the current slice.
   * </p>
   * <p>
   *
   * @param sliceDirection the slice direction, or -1 to use the main image's
   * @param fromVolume passed on to the volume's operation
   *
   */
  @Override
  public void doOperationImage(ImageOperationTreeNode op, boolean isCurrentSliceOnly,boolean isROI, boolean isROIInside,boolean useDataScale, boolean isROISliceOnly, boolean isAllTimepoints,int sliceDirection,Volume fromVolume){

    try{

      // -1 is the marker for "use the main image's current direction".
      if(sliceDirection == -1) {
        sliceDirection = mainImage.getSliceDirection();
      }

      int zMin = 0;
      int yMin = 0;
      int xMin = 0;
      int xMax = volume.getXDim() - 1;
      int yMax = volume.getYDim() - 1;
      int zMax = volume.getZDim() - 1;

      // A 2D ROI outside VOI mode limits the operation to the current slice, just as
      // isCurrentSliceOnly does. Direction 0 pins z, 1 pins y and 2 pins x; any other value keeps
      // the full volume.
      if( isCurrentSliceOnly || (isROI && !isVOIMode()) ){
        if(sliceDirection == 0) {
          zMin = zMax = mainImage.getCurrentSlice();
        }
        else if(sliceDirection == 1) {
          yMin = yMax = mainImage.getCurrentSlice();
        }
        else if(sliceDirection == 2) {
          xMin = xMax = mainImage.getCurrentSlice();
        }
      }

      // The ROI manager is passed only when the operation is restricted to an ROI; otherwise null
      // is passed.
      volume.doOperation(op,xMin,xMax,yMin,yMax,zMin,zMax, isROI ? this.roiManager : null, isROIInside,isROISliceOnly,useDataScale,isAllTimepoints,sliceDirection,fromVolume);

      if(frame != null)
        frame.updateMenu();

    }catch(Exception ex){
      System.err.println("Error switching to work file!");
      System.err.println("doOperationImage(): " + ex.getMessage());
      showErrorDialog("Problem accessing work file!","Image Operation Failed");
    }
  } // END doOperationImage method


  public void doOperationTimeStats(){

    try{
      // A second operation is not queued; the request is dropped silently while one is running.
      if(volume.operationIsInProgress())
        return;

      if(startOperation == null)
        return;

      volume.doOperationTimeStats(startOperation.getVolume(),
      startOperation.getStartTimepoint(),startOperation.getEndTimepoint(),
      startOperation.getGroupBy(),
      startOperation.isSum(),startOperation.isMean(),
      startOperation.isMax(),startOperation.isMin(),startOperation.isStdev());

      if(frame != null)
        frame.updateMenu();

    }catch(Exception ex){
      System.err.println("Error switching to work file!");
      System.err.println("doOperationTimeStats(): " + ex.getMessage());
      showErrorDialog("Problem accessing work file!","Image Operation Failed");
    }

  } // END doOperationTimeStats method

  @Override
  public void doOperationFilterImage(Filter filter){

    try{

      if(volume.operationIsInProgress())
        return;

      // The filter buffers are created on first use and initialized before the volume filters into
      // them.
      if(filterBuffer == null)
        makeFilterBuffers();

      if(!filterBuffer.isInitialized())
        filterBuffer.initialize();

      volume.doOperationFilter(filter,filterBuffer);

      if(frame != null)
        frame.updateMenu();

    }catch(Exception ex){
      System.err.println("Error switching to work file!");
      System.err.println("doOperationFilterImage(): " + ex.getMessage());
      showErrorDialog("Problem accessing work file!","Image Operation Failed");
    }
  } // END doOperationFilterImage method

  @Override
  public void doOperationRankFilterImage(FilterRank filter){

    try{

      if(volume.operationIsInProgress())
        return;

      if(filterBuffer == null)
        makeFilterBuffers();

      if(!filterBuffer.isInitialized())
        filterBuffer.initialize();

      volume.doOperationRankFilter(filter,filterBuffer);

      if(frame != null)
        frame.updateMenu();

    }catch(Exception ex){
      System.err.println("Error switching to work file!");
      System.err.println("doOperationFilterImage(): " + ex.getMessage());
      showErrorDialog("Problem accessing work file!","Image Operation Failed");
    }
  } // END doOperationRankFilterImage method

  public void doIntersectionROI(){

    roiManager.intersectionROI();

    if(frame != null)
      frame.updateMenu();

  } // END doIntersectionROI method

  @Override
  public void doUndoROI(){

    super.doUndoROI();



    if(frame != null)
      frame.updateMenu();

  } // END doUndoROI method

  /**
   * <p>
   * Purpose: add a shape of the given size at the current coordinate to the
   * ROI mask (3D in VOI mode, otherwise 2D).
   * </p>
   * <p>
   *
   */
  @Override
  public void doAddShapeROI(double size, boolean isCube, boolean isSphere){

    // A size of zero or below leaves the ROI and the menu unchanged.
    if(size > 0){

      // Converts the size into a voxel count per axis using each axis's voxel size. For example, a
      // size of 5.0 with an x voxel size of 2.0 gives 2.5, which Math.round makes 3.
      int sizeX = (int)(Math.round(size / volume.getXSize()));
      int sizeY = (int)(Math.round(size / volume.getYSize()));
      int sizeZ = (int)(Math.round(size / volume.getZSize()));

      // VOI mode adds a 3D shape; otherwise the shape is added only in the current slice
      // direction.
      if(this.isVOIMode())
        this.roiManager.addShape( getCurrentCoordinate(screenVol,null,null,false,true),mainImage.getSliceDirection(),sizeX,sizeY,sizeZ,size,isCube,isSphere);
      else{
        this.roiManager.addShape2D(getCurrentCoordinate(screenVol,null,null,false,true),mainImage.getSliceDirection(),sizeX,sizeY,sizeZ,size,isCube,isSphere);
      }



      if(frame != null)
        frame.updateMenu();

    }

  } // END doAddShapeROI method

  @Override
  public void doPropogateROI(int startSlice, int endSlice){

    super.doPropogateROI(startSlice,endSlice);

    if(frame != null)
      frame.updateMenu();

  } // END doPropogateROI method


  @Override
  public void doClearROI(){

    super.doClearROI();



    if(frame != null)
      frame.updateMenu();

  } // END doClearROI method

  @Override
  public void doClear(){

    super.doClear();



    if(frame != null)
      frame.updateMenu();

  } // END doClear method


  public void doCopy(){

    // Every clipboard is emptied first so that content from an earlier copy is not pasted together
    // with the new selection.
    resetAllClipboardsContents();

    // Copies each kind that has a selection; kinds with nothing selected leave their clipboard
    // empty after the reset.
    if(this.hasSelectedPOIs())
      this.copyPOI();

    if(this.hasSelectedLOIs())
      this.copyLOI();

    if(this.hasSelectedROIs())
      this.copyROI();



    if(frame != null)
      frame.updateMenu();

    // Repaints so the changed selection state is shown.
    repaint();
  } // END doCopy method

  public void doCut(){

    resetAllClipboardsContents();

    if(this.hasSelectedPOIs())
      this.cutPOI();

    if(this.hasSelectedLOIs())
      this.cutLOI();

    if(this.hasSelectedROIs())
      this.cutROI();



    if(frame != null)
      frame.updateMenu();

    // Repaints so the removed objects disappear from the views.
    repaint();
  } // END doCut method

  /**
   * <p>
   * Purpose: paste the clipboards using either the current ROI color or, if
   * more than one color was copied, the copied colors.
   * </p>
   * <p>
   *
   */
  public void doPaste(){

    // Each canPaste answer is read once, so every step below uses the same decision.
    boolean canPastePOI = Mango.clipboardPOI.canPaste();
    boolean canPasteLOI = Mango.clipboardLOI.canPaste();
    boolean canPasteROI = Mango.clipboard.canPaste();

    // Each bit is a color index from 0 to 7. The POI mask is assigned, and the LOI and ROI masks
    // are ORed into it, giving the union of copied colors.
    byte copyMask = 0;

    if(Mango.clipboardPOI.hasContents() && canPastePOI)
      copyMask = Mango.clipboardPOI.getCopyMask();

    if(Mango.clipboardLOI.hasContents() && canPasteLOI)
      copyMask |= Mango.clipboardLOI.getCopyMask();

    if(Mango.clipboard.hasContents() && canPasteROI)
      copyMask |= Mango.clipboard.getCopyMask();

    int colorsUsed = 0;

    // Counts the set bits among the low 8 bits. For example, a mask of 0b00000101 gives 2 colors.
    for (int ctr = 0; ctr < 8; ctr++)
      if( ((copyMask >>> ctr) & 0x1) == 0x1)
        colorsUsed++;

    int pasteColor = roiManager.getCurrentROI();

    // A single bit for the current ROI color. For example, color 3 gives 0b00001000.
    byte pasteMask = (byte)(1 << pasteColor);


    // When more than one color was copied, each clipboard keeps its own copy colors. Otherwise
    // everything lands in the current ROI color.
    if(colorsUsed > 1){

      if(Mango.clipboardPOI.hasContents() && canPastePOI)
        Mango.clipboardPOI.setPasteColorAsCopyColor();

      if(Mango.clipboardLOI.hasContents() && canPasteLOI)
        Mango.clipboardLOI.setPasteColorAsCopyColor();

      if(Mango.clipboard.hasContents() && canPasteROI)
        Mango.clipboard.setPasteMaskAsCopyMask();

      // The ROI paste below then uses the combined copied colors instead of the single current
      // color.
      pasteMask = copyMask;
    }
    else{

      if(Mango.clipboardPOI.hasContents() && canPastePOI)
        Mango.clipboardPOI.setPasteColor(pasteColor);

      if(Mango.clipboardLOI.hasContents() && canPasteLOI)
        Mango.clipboardLOI.setPasteColor(pasteColor);

      if(Mango.clipboard.hasContents() && canPasteROI)
        Mango.clipboard.setPasteMask(pasteMask);
    }

    // paste each clipboard that has contents

    if(Mango.clipboardPOI.hasContents() && canPastePOI)
      pastePOI();

    if(Mango.clipboardLOI.hasContents() && canPasteLOI)
      pasteLOI();

    if(Mango.clipboard.hasContents() && canPasteROI)
      pasteROI(pasteMask);



    if(frame != null)
      frame.updateMenu();

    repaint();

  } // END doPaste method

  /**
   * True if any clipboard reports that it can paste. It does not check hasContents, unlike
   * doPaste.
   */
  public boolean canPaste(){
    boolean canPastePOI = Mango.clipboardPOI.canPaste();
    boolean canPasteLOI = Mango.clipboardLOI.canPaste();
    boolean canPasteROI = Mango.clipboard.canPaste();
    return canPasteLOI || canPastePOI || canPasteROI;
  }

  @Override
  public void doSelectAll(){

    super.doSelectAll();



    if(frame != null)
      frame.updateMenu();

  } // END doSelectAll method

  @Override
  public void doDeselectAll(){

    super.doDeselectAll();



    if(frame != null)
      frame.updateMenu();

  } // END doDeselectAll method


   @Override
   public void doUndo(){

     super.doUndo();



     if(frame != null)
       frame.updateMenu();

   } // END doUndo method

   @Override
   public void doRedo(){

    super.doRedo();



     if(frame != null)
       frame.updateMenu();

   } // END doRedo method


   @Override
   public void doShrinkWrap2D(int sliceDirection, double threshMin, double threshMax, boolean within, boolean excluceZero ){

     super.doShrinkWrap2D(sliceDirection,threshMin,threshMax,within,excluceZero);

     if(frame != null)
       frame.updateMenu();

   }

   @Override
   public void doShrinkWrap2DAllSlices(int sliceDirection, double threshMin, double threshMax, boolean within, boolean excludeZero){
     super.doShrinkWrap2DAllSlices(sliceDirection,threshMin,threshMax,within,excludeZero);

     if(frame != null)
       frame.updateMenu();
   }
   @Override
   public void doShrinkWrap3D(double threshMin, double threshMax, boolean within, boolean excludeZero){
     super.doShrinkWrap3D(threshMin,threshMax,within,excludeZero);

     if(frame != null)
       frame.updateMenu();
   }


   @Override
   public void doSelectedComponentRemove2D(Point aPoint,boolean removeThis ){

     super.doSelectedComponentRemove2D(aPoint,removeThis);

     if(frame != null)
       frame.updateMenu();

   }

   @Override
   public void doSelectedComponentDilate2D(Point aPoint,boolean isSmart, double min, double max){

     super.doSelectedComponentDilate2D(aPoint,isSmart,min,max);

     if(frame != null)
       frame.updateMenu();

   }

   @Override
   public void doSelectedComponentErode2D(Point aPoint,boolean isSmart, double min, double max){

     super.doSelectedComponentErode2D(aPoint,isSmart,min,max);

     if(frame != null)
       frame.updateMenu();

   }

   @Override
   public void doSelectedComponentCopy2D(Point aPoint){

     super.doSelectedComponentCopy2D(aPoint);

     if(frame != null)
       frame.updateMenu();

   }

   @Override
   public void doSelectedComponentValues2D(Point aPoint,boolean isSmart, double min, double max){
     super.doSelectedComponentValues2D(aPoint,isSmart,min,max);
     if(frame != null)
       frame.updateMenu();
   }
   @Override
   public void doSelectedComponentValues3D(Point aPoint,boolean isSmart, double min, double max){
     super.doSelectedComponentValues3D(aPoint,isSmart,min,max);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doSelectedComponentRemove3D(Point aPoint,boolean removeThis ){
     super.doSelectedComponentRemove3D(aPoint,removeThis);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doSelectedComponentDilate3D(Point aPoint,boolean isSmart, double min, double max){
     super.doSelectedComponentDilate3D(aPoint,isSmart,min,max);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doSelectedComponentErode3D(Point aPoint,boolean isSmart, double min, double max){
     super.doSelectedComponentErode3D(aPoint,isSmart,min,max);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doSelectedComponentCopy3D(Point aPoint){
     super.doSelectedComponentCopy3D(aPoint);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doRangeROI(int sliceNum, int sliceDirection, double threshMin,double threshMax, boolean excludeZero){
     super.doRangeROI(sliceNum,sliceDirection,threshMin,threshMax,excludeZero);
     if(frame != null)
       frame.updateMenu();
   }
   @Override
   public void doRangeROI(double threshMin,double threshMax, boolean excludeZero){
     super.doRangeROI(threshMin,threshMax,excludeZero);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doRangeMultipleROI(int sliceNum, int sliceDirection,double[] threshMin,double[] threshMax,  int[] colors, int colorBound){
     super.doRangeMultipleROI(sliceNum,sliceDirection,threshMin,threshMax, colors,  colorBound);
     if(frame != null)
       frame.updateMenu();
   }
   @Override
   public void doRangeMultipleROI(double[] threshMin,double[] threshMax,  int[] colors, int colorBound){
     super.doRangeMultipleROI(threshMin,threshMax, colors,  colorBound);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doThresholdROI(int sliceNum, int sliceDirection,double thresh,boolean excludeZero){
     super.doThresholdROI(sliceNum,sliceDirection,thresh,excludeZero);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doDilate2D(int sliceNum, int sliceDirection,int kernel){
     super.doDilate2D(sliceNum,sliceDirection,kernel);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doDilate3D(int kernel){
     super.doDilate3D(kernel);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doErode2D(int sliceNum, int sliceDirection,int kernel){
     super.doErode2D(sliceNum,sliceDirection,kernel);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doErode3D(int kernel){
     super.doErode3D(kernel);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doOpen2D(int sliceNum, int sliceDirection,int kernel){
     super.doOpen2D(sliceNum,sliceDirection,kernel);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doClose2D(int sliceNum, int sliceDirection,int kernel){
     super.doClose2D(sliceNum,sliceDirection,kernel);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doOpen3D(int kernel){
     super.doOpen3D(kernel);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doClose3D(int kernel){
     super.doClose3D(kernel);
     if(frame != null)
       frame.updateMenu();
   }
   @Override
   public void doThresholdROI(double thresh,boolean excludeZero){
     super.doThresholdROI(thresh,excludeZero);
     if(frame != null)
       frame.updateMenu();
   }

   /**
    * Returns the mask of selected ROIs limited to the current slice. Direction 0 pins z, 1 pins y,
    * and any other value pins x.
    */
   public byte getSelectedROIMaskInCurrentSlice(){
     int sliceStatsDirection = mainImage.getSliceDirection();
     int sliceStatsCurrentSlice = mainImage.getCurrentSlice();

     if(sliceStatsDirection == 0)
     return roiManager.getSelectedMaskInRange(0,volume.getXDim() - 1,0,volume.getYDim() - 1,sliceStatsCurrentSlice,sliceStatsCurrentSlice);
     else if(sliceStatsDirection == 1)
     return roiManager.getSelectedMaskInRange(0,volume.getXDim() - 1,sliceStatsCurrentSlice,sliceStatsCurrentSlice,0,volume.getZDim() - 1);
     else
       return roiManager.getSelectedMaskInRange(sliceStatsCurrentSlice,sliceStatsCurrentSlice,0,volume.getYDim() - 1,0,volume.getZDim() - 1);

   }

  /**
   * The same state is applied to all three views so they stay consistent.
   */
  @Override
  public void setHistogramOverlayState(boolean bool){
    axialImage.setHistogramState(bool);
    coronalImage.setHistogramState(bool);
    sagittalImage.setHistogramState(bool);
  } // END setHistogramOverlayState method


  @Override
  public void updateFrameMenu(){
    if(frame != null)
      frame.updateMenu();
  } // END updateFrameMenu method

  @Override
  public void updateFrameEditMenu(){
    // Refreshes only the edit menu, not the whole frame menu.
    if(frame != null)
      frame.updateEditMenu();
  } // END updateFrameEditMenu method


} // END OrthogonalViewer class
