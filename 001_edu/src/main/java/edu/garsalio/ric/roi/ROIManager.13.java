package edu.garsalio.ric.roi;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.awt.Point;
import java.nio.ByteBuffer;

/**
 * Holds the ROI masks for a volume of xDim by yDim by zDim voxels as one byte per voxel in
 * maskBuffer, with bit n of a byte marking membership in ROI n.
 */
public class ROIManager implements ROIMaskManager {
   public boolean hasUndo; 
   public boolean hasRedo;
    
   public boolean isDirty;
   
   public boolean editingDisabled;
   
   /**
    * Both are bitsets over ROI indices that use the storedMask bits; usedROIs loses a bit once
    * that ROI has no voxels left, and selectedROIs is then masked with usedROIs so it never keeps
    * an unused ROI.
    */
   private byte usedROIs;
   private byte selectedROIs;
   private int xDim; 
   private int yDim; 
   private int zDim;
   private int currentROI;
   
   /**
    * Label scratch space for the 2D component pass: xyBuffer must hold xDim*yDim ints, xzBuffer
    * xDim*zDim and yzBuffer yDim*zDim, because the store path indexes every cell of the slice.
    */
   private int[] xyBuffer;
   private int[] xzBuffer;
   private int[] yzBuffer;
   
   /**
    * One byte per voxel at index x + xDim*y + xDim*yDim*z, so it must hold xDim*yDim*zDim bytes.
    */
   private ByteBuffer maskBuffer;

   private ROIManagerROI[] rois;
   
   private ROIManagerUser  user;
   
   private ROIClipboard undoClipboard;
   private ROIClipboard editClipboard;
   
   /**
    * Bit for each ROI index 0 to 7, so currentROI must stay within 0..7 or every mask lookup here
    * throws.
    */
   public static final byte[] storedMask = {0x1,0x2,0x4,0x8,0x10,0x20,0x40,(byte)0x80};
   
   /**
    * Thrown from inside the voxel loops when the user reports it is closing, so a long pass stops
    * at the next voxel instead of finishing the slice.
    */
   class KillException extends Exception {
      private static final long serialVersionUID = 1L;

      public KillException() {}      
      public KillException(KillException e) {super(e);}
      public String getMessage() {
         return "Process killed! "+super.getMessage();
      }
   }

   /**
    * A data structure to quickly represent equivalent pairs
    * for performing region labeling on 2D slices
    * 
    * @see ROIManager#doSelectedComponentAction2D
    * 
    */
   class EquivalentPair {
      /**
       * The next equivalent pair in the linked list
       */
      private EquivalentPair nextPair;
      /**
       * The first label in this equivalent pair
       */
      public int first;
      /**
       * The second label in this equivalent pair 
       */
      public int second;
            
      /**
       * Constructor method.
       * 
       * @param first The first label in this equivalent pair
       * @param second The second label in this equivalent pair
       */
      public EquivalentPair(int first, int second) {
         this.first = first;
         this.second = second;
      }
      
      /**
       * Access method
       * 
       * @return The next equivalent pair in the linked list
       */
      public EquivalentPair getNext() {
         return this.nextPair;
      }
      
      /**
       * Changes the next equivalent pair in the linked list
       * 
       * @param nextPair The new next equivalent pair
       * @return The new next equivalent pair
       */
      public EquivalentPair setNext(EquivalentPair nextPair) {
         this.nextPair = nextPair;
         return this.nextPair;
      }
   }

   /**
    * Finds the 4-connected component of the current ROI that contains point on one slice, then
    * dilates it, erodes it, removes it, keeps only it, copies it to the edit clipboard (store) or
    * measures it (reportBounds). point is given in slice coordinates, and nothing happens unless
    * the clicked voxel already carries the current ROI bit. The flags are tested in that order, so
    * dilate wins over erode and store over reportBounds.
    */
   public ImageBounds doSelectedComponentAction2D(Point point,
            int dimension, int plane, boolean remove, boolean dilate, boolean erode, boolean store, boolean reportBounds, boolean byColor, double minColor, double maxColor) {
         double color = 0;
         ImageBounds imageBounds = null;
         
         int xMin = 0, yMin = 0, zMin = 0;
         // Undo extents stop one short of the last index because the editing loops only visit
         // columns 0..dim-2 and rows 0..dim-2.
         int xMax = xDim-2, yMax = yDim-2, zMax = zDim-2;
         
         int boundsXMin, boundsYMin, boundsZMin;
         int boundsXMax, boundsYMax, boundsZMax;

         // dimension 0: xy slice at z = plane, 1: xz slice at y = plane, 2: yz slice at x = plane
         if (dimension == 0) { 
            // The sliced axis collapses to the single plane so the undo record covers only one
            // slice.
            zMin = plane;
            zMax = plane;
         } else if (dimension == 1) {
            yMin = plane;
            yMax = plane;
         } else if (dimension == 2) {
            xMin = plane;
            xMax = plane;
         }      
         
         // These modes only choose how a voxel's colour is looked up; they matter only when
         // byColor is set.
         boolean indexMode = user.isCurrentIndexTransformMode();
         boolean worldVoxelMode = user.isCurrentWorldTransformMode();
         boolean userMode = user.isWorldMode();
         Coordinate coordinate = new Coordinate();
         VoxelDimensions voxelDimensions = user.getBaseVolume().getVoxelDimensions();
         Volume colorVolume = user.getCurrentVolume();
         double xSize = voxelDimensions.getXSize();
         double ySize = voxelDimensions.getYSize();
         double zSize = voxelDimensions.getZSize();         
         
                  
         // Only real edits record undo. Marking hasUndo and clearing hasRedo means a new edit
         // drops any redo state, and the undo bytes must be put in the same order as the loop
         // below visits voxels.
         if (!store && !reportBounds) {            
            user.resetAllClipboardsUndo();
            undoClipboard.initializePutting();
            isDirty = true;
            hasUndo = true;
            hasRedo = false;
             
            setUndoDimensions(xMin, xMax, yMin, yMax, zMin, zMax, dimension);
         }
         
         // Held true until the finally block so no other edit runs while the mask is half
         // rewritten.
         editingDisabled = true;
         
         try
         {
            if (dimension == 0) {
               
               // For an xy slice at z = plane, e.g. xDim = yDim = 256, point (10, 20), plane 5
               // gives 10 + 5120 + 327680 = 332810.
               if ((maskBuffer.get(point.x + xDim * point.y + xDim * yDim * plane) & storedMask[currentROI]) != 0) {
               
               int counter = 0;

               // Dummy head of the equivalence list; real pairs start at pairHead.getNext().
               EquivalentPair pairHead = new EquivalentPair(0, 0);
               EquivalentPair currentPair = pairHead;

               int[] buffer = xyBuffer;

               // The buffer is reused between calls, so stale labels must be zeroed; label 0 means
               // not in the ROI.
               for (int snake=0; snake<buffer.length; snake++)
                  buffer[snake] = 0;

               int baseSliceNumber = xDim * yDim * plane;

               // First labelling pass over columns 0..xDim-2 and rows 0..yDim-2. The last column
               // and row keep label 0 from the clearing loop.
               for (int curY=0; curY<yDim-1; curY++) {

                  int rowOffset = xDim * curY;
                  int prevRowOffset = xDim * (curY - 1);

                  for (int curX=0; curX<xDim-1; curX++) {

                     // Checked per voxel so that closing the application interrupts large slices
                     // promptly.
                     if (user.isClosing()) {
                        throw new KillException();
                     } 

                     int bufferOffset = curX + rowOffset;
                     int prevX = bufferOffset - 1;
                     int prevY = curX + prevRowOffset;

                     buffer[bufferOffset] = 0;

                     // Only voxels carrying the current ROI bit get a label; other ROI bits in the
                     // byte are ignored.
                     if ((maskBuffer.get(curX + xDim * curY + xDim * yDim * plane) & storedMask[currentROI]) != 0) {

                        // Neighbours are the left and upper cells only, so connectivity is 4-way.
                        // The curX and curY tests come first so that short-circuiting never reads
                        // index -1 or a negative row. When both neighbours are labelled, the left
                        // label wins and a differing upper label is recorded as equivalent.
                        if (curX != 0 && buffer[prevX] != 0 && curY != 0 && buffer[prevY] != 0) {
                           buffer[bufferOffset] = buffer[prevX];
                           if (buffer[prevX] != buffer[prevY])
                              currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                        } else if (curX != 0 && buffer[prevX] != 0) {
                           buffer[bufferOffset] = buffer[prevX];
                           if (curY != 0 && buffer[prevY] != 0 && buffer[prevX] != buffer[prevY])
                              currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                        } else if (curY != 0 && buffer[prevY] != 0) {
                           buffer[bufferOffset] = buffer[prevY];
                           if (curX != 0 && buffer[prevX] != 0 && buffer[prevX] != buffer[prevY])
                              currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                        } else {
                           // A voxel with no labelled neighbour starts a new label, so labels run
                           // from 1 to counter.
                           counter++;
                           buffer[bufferOffset] = counter;
                        }
                     } 
                  }
               }  
               
               // Label of the clicked voxel in the slice buffer (x + xDim*y).
               int labelValue = buffer[point.x + xDim * point.y];
               // Sized counter + 1 so labels 1..counter index it directly; entry 0 is the
               // background label.
               boolean[] labelCrossReference = new boolean[counter + 1];

               // After this call a true entry marks every label that belongs to the same component
               // as labelValue. Every later test asks this table, never the mask.
               findConnectedLabels(labelCrossReference, pairHead, labelValue);
               
                  
               // For a copy, the clipboard is sized to the full xDim by yDim slice, so the put
               // loop below must produce exactly xDim*yDim bytes.
               if (store) {
                  user.setClipboardUser();
                  editClipboard.setCopyMask(storedMask[currentROI]);
                  editClipboard.setDimensions(xDim, yDim, user.getBaseVolume().getXSize(), user.getBaseVolume().getYSize());
                  editClipboard.initializePutting();
                  // ByteBuffer.clear only resets position and limit; the mask bytes themselves are
                  // untouched, and the absolute get and put calls here do not depend on the
                  // position.
                  maskBuffer.clear();
                  clearBuffer();
                  editClipboard.setSliceCopyState(true);
               }
               
               // A copy walks the whole slice to fill the clipboard, while edits stay inside the
               // labelled area that matches the undo extents.
               int xLimit = (store) ? xDim : xDim - 1;
               int yLimit = (store) ? yDim : yDim - 1;
               
               // Bounds start inverted so the first matching voxel sets both ends. If no voxel
               // matches, min stays above max.
               boundsXMin = xDim;  
               boundsXMax = 0;  
               boundsYMin = yDim;
               boundsYMax = 0;

               for (int curY=0; curY<yLimit; curY++) {

                  int rowOffset = xDim * curY;

                  for (int curX=0; curX<xLimit; curX++) {

                     if (user.isClosing()) {
                        throw new KillException();
                     } 
                     
                     int bufferOffset = curX + rowOffset;
                     int onesNumber = bufferOffset + baseSliceNumber;

                     byte maskValue = maskBuffer.get(onesNumber);
                     
                     // One undo byte per visited voxel, taken before any change: (xDim-1)*(yDim-1)
                     // bytes for an xy edit.
                     if (!store && !reportBounds) undoClipboard.put(maskValue);

                     // Dilation adds the ROI bit to a voxel outside the component when any of its
                     // four neighbours is inside. It reads the labels, not the mask, so newly set
                     // voxels do not spread further and each call grows the component by one
                     // voxel.
                     if (dilate) {
                        if (byColor) {
                           if (userMode){
                              coordinate.setValues(curX,curY,plane);
                              user.convertIndexToWorldCoordinate(coordinate);
                              if (worldVoxelMode) {
                                 color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, true);
                              } else {
                                 color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, false);
                              }
                           } else if (indexMode) {
                              // Index to millimetres by voxel size, e.g. curX = 10 with xSize =
                              // 0.5 gives 5.0. The sizes come from the base volume, but the value
                              // is read from the current volume.
                              color = colorVolume.getVoxelValueAtMM(curX*xSize,curY*ySize,plane*zSize,true,true);
                           }
                           else color = colorVolume.getVoxelValueAtMM(curX*xSize,curY*ySize,plane*zSize,false,true);
                           // With byColor, a voxel is added only if its value lies in [minColor,
                           // maxColor], both ends inclusive.
                           if (!labelCrossReference[buffer[bufferOffset]]) { 
                              if (curX > 0 && labelCrossReference[buffer[bufferOffset - 1]] && color >= minColor && color <= maxColor) {
                                 // The int result of OR is cast back to byte, which keeps the
                                 // other ROI bits of the voxel.
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curX < xDim - 1 && labelCrossReference[buffer[bufferOffset + 1]] && color >= minColor && color <= maxColor) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curY > 0 && labelCrossReference[buffer[bufferOffset - xDim]] && color >= minColor && color <= maxColor) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curY < yDim - 1 && labelCrossReference[buffer[bufferOffset + xDim]] && color >= minColor && color <= maxColor) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              }
                           }
                        } else {
                           if (!labelCrossReference[buffer[bufferOffset]]) { 
                              if (curX > 0 && labelCrossReference[buffer[bufferOffset - 1]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curX < xDim - 1 && labelCrossReference[buffer[bufferOffset + 1]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curY > 0 && labelCrossReference[buffer[bufferOffset - xDim]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curY < yDim - 1 && labelCrossReference[buffer[bufferOffset + xDim]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              }
                           }
                        }
                     } else if (erode) {
                        if (byColor) {
                           if (userMode){
                              coordinate.setValues(curX,curY,plane);
                              user.convertIndexToWorldCoordinate(coordinate);
                              if (worldVoxelMode) {
                                 color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl,true);
                              } else {
                                 color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl,false);
                              }
                           } else if (indexMode) {
                              color = colorVolume.getVoxelValueAtMM(curX*xSize,curY*ySize,plane*zSize,true,true);
                           }
                           else color = colorVolume.getVoxelValueAtMM(curX*xSize,curY*ySize,plane*zSize,false,true);
                           // Erosion clears the bit of a component voxel lying on row 0 or column
                           // 0, or with any of its four neighbours outside the component. As with
                           // dilation, labels stay fixed, so one layer is removed per call.
                           if (labelCrossReference[buffer[bufferOffset]]) {
                              // With byColor, only voxels whose value is at or beyond either limit
                              // are removed. A value exactly equal to minColor or maxColor is
                              // therefore inside for dilation but outside for erosion.
                              if ((curX == 0 || curY == 0) && (color <= minColor || color >= maxColor)) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curX > 0 && !labelCrossReference[buffer[bufferOffset - 1]] && (color <= minColor || color >= maxColor)) {               
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curX < xDim - 1 && !labelCrossReference[buffer[bufferOffset + 1]] && (color <= minColor || color >= maxColor)) {                       
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curY > 0 && !labelCrossReference[buffer[bufferOffset - xDim]] && (color <= minColor || color >= maxColor)) {               
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curY < yDim - 1 && !labelCrossReference[buffer[bufferOffset + xDim]] && (color <= minColor || color >= maxColor)) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              }   
                           }
                        } else {
                           if (labelCrossReference[buffer[bufferOffset]]) {
                              if (curX == 0 || curY == 0) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curX > 0 && !labelCrossReference[buffer[bufferOffset - 1]]) {               
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curX < xDim - 1 && !labelCrossReference[buffer[bufferOffset + 1]]) {                       
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curY > 0 && !labelCrossReference[buffer[bufferOffset - xDim]]) {               
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curY < yDim - 1 && !labelCrossReference[buffer[bufferOffset + xDim]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              }
                           }
                        }
                     } else if (store) {
                        
                        // The whole byte is copied, including other ROI bits; setCopyMask was
                        // given the current ROI bit. Voxels outside the component are stored as 0
                        // so the clipboard stays aligned with the slice.
                        if (labelCrossReference[buffer[bufferOffset]]) {                           
                           editClipboard.put(maskValue);
                        } else {                           
                           editClipboard.put((byte) 0);
                        }                        
                     } else if (reportBounds) {
                        // Measuring leaves the mask unchanged.
                        if (labelCrossReference[buffer[bufferOffset]]) {                           
                           if (curX < boundsXMin) boundsXMin = curX;
                           if (curX > boundsXMax) boundsXMax = curX;
                           if (curY < boundsYMin) boundsYMin = curY;
                           if (curY > boundsYMax) boundsYMax = curY;
                        }
                     } else if (!remove && !labelCrossReference[buffer[bufferOffset]])
                        maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                     else if (remove && labelCrossReference[buffer[bufferOffset]]) {
                        // remove clears the component itself. The branch above does the reverse
                        // when remove is false, clearing every labelled or unlabelled voxel
                        // outside the component so that only the component remains.
                        maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                     }
                  }
               } 
               
               if (store) {               
                  editClipboard.finishPutting();
               }    
               
               String details = null;
               if (dilate) {
                  details = "dilated component 2D";
               } else if (erode) {
                  details = "eroded component 2D";
               } else if (remove) {
                  details = "removed component 2D"; 
               } else {
                  details = "preserved component 2D"; 
               }
         
               if (reportBounds) {
                  // The sliced axis reports the plane as both its minimum and maximum.
                  imageBounds = new ImageBounds(boundsXMin, boundsXMax, boundsYMin, boundsYMax, plane, plane);
               }
            
               // The details text follows the same flag order as the loop: dilate, then erode,
               // then remove, then keep.
               user.roiHasChanged(rois[currentROI], details);
               }
            
            } else if (dimension == 1) {
               
               // For an xz slice at y = plane, point.x is x and point.y is z, so the voxel is at x
               // + xDim*plane + xDim*yDim*z.
               if ((maskBuffer.get(point.x + xDim * plane + xDim * yDim * point.y) & storedMask[currentROI]) != 0) {
               
               int counter = 0;

               EquivalentPair pairHead = new EquivalentPair(0, 0);
               EquivalentPair currentPair = pairHead;

               int[] buffer = xzBuffer;

               for (int snake=0; snake<buffer.length; snake++)
                  buffer[snake] = 0;

               // Offset of row y = plane inside each z slab; yShift below adds the slab.
               int shiftedSlice = plane * xDim;

               // Rows of this slice are z, so the label buffer is xDim wide and zDim tall, indexed
               // x + xDim*z.
               for (int curY=0; curY<zDim-1; curY++) {

                  int rowOffset = xDim * curY;
                  int prevRowOffset = xDim * (curY - 1);

                  for (int curX=0; curX<xDim-1; curX++) {

                     if (user.isClosing()) {
                        throw new KillException();
                     } 

                     int bufferOffset = curX + rowOffset;
                     int prevX = bufferOffset - 1;
                     int prevY = curX + prevRowOffset;

                     buffer[bufferOffset] = 0;

                     // Same labelling rules as the xy case, reading the mask along x and z at the
                     // fixed y.
                     if ((maskBuffer.get(curX + xDim * plane + xDim * yDim * curY) & storedMask[currentROI]) != 0) {

                        if (curX != 0 && buffer[prevX] != 0 && curY != 0 && buffer[prevY] != 0) {
                           buffer[bufferOffset] = buffer[prevX];
                           if (buffer[prevX] != buffer[prevY])
                              currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                        } else if (curX != 0 && buffer[prevX] != 0) {
                           buffer[bufferOffset] = buffer[prevX];
                           if (curY != 0 && buffer[prevY] != 0 && buffer[prevX] != buffer[prevY])
                              currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                        } else if (curY != 0 && buffer[prevY] != 0) {
                           buffer[bufferOffset] = buffer[prevY];
                           if (curX != 0 && buffer[prevX] != 0 && buffer[prevX] != buffer[prevY])
                              currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                        } else {
                           counter++;
                           buffer[bufferOffset] = counter;
                        }
                     } 
                  }
               }  
               
               // The buffer index uses the slice layout (x + xDim*z), not the volume layout.
               int labelValue = buffer[point.x + xDim * point.y];
               boolean[] labelCrossReference = new boolean[counter + 1];

               
               findConnectedLabels(labelCrossReference, pairHead, labelValue);               

               if (store) {               
                  user.setClipboardUser();
                  editClipboard.setCopyMask(storedMask[currentROI]);
                  editClipboard.setDimensions(xDim, zDim, user.getBaseVolume().getXSize(), user.getBaseVolume().getZSize());
                  editClipboard.initializePutting();
                  maskBuffer.clear();
                  clearBuffer();
                  editClipboard.setSliceCopyState(true);
               }
                  
               int xLimit = (store) ? xDim : xDim - 1;
               int yLimit = (store) ? zDim : zDim - 1;
               
               boundsXMin = xDim;  
               boundsXMax = 0;  
               boundsZMin = zDim;
               boundsZMax = 0;

               for (int curY=0; curY<yLimit; curY++) {

                  int rowOffset = xDim * curY;
                  // Each z step jumps a whole xy slab, e.g. xDim = yDim = 256 gives 65536 bytes
                  // per z.
                  int yShift = xDim * yDim * curY;

                  for (int curX=0; curX<xLimit; curX++) {

                     int bufferOffset = curX + rowOffset;
                     // Example: x = 3, plane 7, z = 2 with xDim = yDim = 256 gives 3 + 1792 +
                     // 131072 = 132867.
                     int onesNumber = curX + shiftedSlice + yShift;
                     
                     if (user.isClosing()) {
                        throw new KillException();
                     }
                     
                     byte maskValue = maskBuffer.get(onesNumber);
                     
                     if (!store) undoClipboard.put(maskValue);
                     
                     if (dilate) {
                        if (byColor) {
                           if (userMode){
                              coordinate.setValues(curX,plane,curY);
                              user.convertIndexToWorldCoordinate(coordinate);
                              if (worldVoxelMode) {
                                 color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, true);
                              } else {
                                 color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, false);
                              }
                           } else if (indexMode) {
                              color = colorVolume.getVoxelValueAtMM(curX*xSize,plane*ySize,curY*zSize,true,true);
                           }
                           else color = colorVolume.getVoxelValueAtMM(curX*xSize,plane*ySize,curY*zSize,false,true);
                           if (!labelCrossReference[buffer[bufferOffset]]) { 
                              if (curX > 0 && labelCrossReference[buffer[bufferOffset - 1]] && color >= minColor && color <= maxColor) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curX < xDim - 1 && labelCrossReference[buffer[bufferOffset + 1]] && color >= minColor && color <= maxColor) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curY > 0 && labelCrossReference[buffer[bufferOffset - xDim]] && color >= minColor && color <= maxColor) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curY < zDim - 1 && labelCrossReference[buffer[bufferOffset + xDim]] && color >= minColor && color <= maxColor) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              }
                           }
                        } else {
                           if (!labelCrossReference[buffer[bufferOffset]]) { 
                              if (curX > 0 && labelCrossReference[buffer[bufferOffset - 1]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curX < xDim - 1 && labelCrossReference[buffer[bufferOffset + 1]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curY > 0 && labelCrossReference[buffer[bufferOffset - xDim]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curY < zDim - 1 && labelCrossReference[buffer[bufferOffset + xDim]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              }
                           }
                        }
                     } else if (erode) {
                        if (byColor) {
                           if (userMode){
                              coordinate.setValues(curX,plane,curY);
                              user.convertIndexToWorldCoordinate(coordinate);
                              if (worldVoxelMode) {
                                 color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, true);
                              } else {
                                 color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, false);
                              }
                           } else if (indexMode) {
                              color = colorVolume.getVoxelValueAtMM(curX*xSize,plane*ySize,curY*zSize,true,true);
                           }
                           else color = colorVolume.getVoxelValueAtMM(curX*xSize,plane*ySize,curY*zSize,false,true);
                           if (labelCrossReference[buffer[bufferOffset]]) {
                              if ((curX == 0 || curY == 0) && (color <= minColor || color >= maxColor)) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curX > 0 && !labelCrossReference[buffer[bufferOffset - 1]] && (color <= minColor || color >= maxColor)) {               
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curX < xDim - 1 && !labelCrossReference[buffer[bufferOffset + 1]] && (color <= minColor || color >= maxColor)) {                       
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curY > 0 && !labelCrossReference[buffer[bufferOffset - xDim]] && (color <= minColor || color >= maxColor)) {               
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curY < zDim - 1 && !labelCrossReference[buffer[bufferOffset + xDim]] && (color <= minColor || color >= maxColor)) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              }   
                           }
                        } else {
                           if (labelCrossReference[buffer[bufferOffset]]) {
                              if (curX == 0 || curY == 0) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curX > 0 && !labelCrossReference[buffer[bufferOffset - 1]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curX < xDim - 1 && !labelCrossReference[buffer[bufferOffset + 1]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curY > 0 && !labelCrossReference[buffer[bufferOffset - xDim]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curY < zDim - 1 && !labelCrossReference[buffer[bufferOffset + xDim]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              }
                           }
                        }
                     } else if (store) {
                        
                        if (labelCrossReference[buffer[bufferOffset]]) {                           
                           editClipboard.put(maskValue);
                        } else {                           
                           editClipboard.put((byte) 0);
                        }
                     } else if (reportBounds) {
                        if (labelCrossReference[buffer[bufferOffset]]) {  
                           if (curX < boundsXMin) boundsXMin = curX;
                           if (curX > boundsXMax) boundsXMax = curX;
                           if (curY < boundsZMin) boundsZMin = curY;
                           if (curY > boundsZMax) boundsZMax = curY;
                        }
                     } else if (!remove && !labelCrossReference[buffer[bufferOffset]])
                        maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                     else if (remove && labelCrossReference[buffer[bufferOffset]])
                        maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                  }
               } 
               
               if (store) {            
                  editClipboard.finishPutting();
               }                 
               
               String details = null;
               if (dilate) {
                  details = "dilated component 2D";
               } else if (erode) {
                  details = "eroded component 2D";
               } else if (remove) {
                  details = "removed component 2D"; 
               } else {
                  details = "preserved component 2D"; 
               }
         
               if (reportBounds) {
                  imageBounds = new ImageBounds(boundsXMin, boundsXMax, plane, plane, boundsZMin, boundsZMax);                  
               }
            
               user.roiHasChanged(rois[currentROI], details);
               }
            
            } else {
               if (dimension == 2) {
                  // For a yz slice at x = plane, point.x is y and point.y is z, and consecutive y
                  // voxels are xDim bytes apart in the mask.
                  if ((maskBuffer.get(plane + xDim * point.x + xDim * yDim * point.y) & storedMask[currentROI]) != 0) {
                  
                  int counter = 0;
      
                  EquivalentPair pairHead = new EquivalentPair(0, 0);
                  EquivalentPair currentPair = pairHead;
      
                  int[] buffer = yzBuffer;
      
                  for (int snake=0; snake<buffer.length; snake++)
                     buffer[snake] = 0;
      
                  for (int curY=0; curY<zDim-1; curY++) {
      
                     // Rows of this slice are z with yDim cells each, so the label buffer is
                     // indexed y + yDim*z and the vertical neighbours are yDim apart.
                     int rowOffset = yDim * curY;
                     int prevRowOffset = yDim * (curY - 1);
      
                     for (int curX=0; curX<yDim-1; curX++) {
        
                        if (user.isClosing()) {
                           throw new KillException();
                        } 

                        int bufferOffset = curX + rowOffset;
                        int prevX = bufferOffset - 1;
                        int prevY = curX + prevRowOffset;
      
                        buffer[bufferOffset] = 0;
      
                        if ((maskBuffer.get(plane + xDim * curX + xDim * yDim * curY) & storedMask[currentROI]) != 0) {
      
                           if (curX != 0 && buffer[prevX] != 0 && curY != 0 && buffer[prevY] != 0) {
                              buffer[bufferOffset] = buffer[prevX];
                              if (buffer[prevX] != buffer[prevY])
                                 currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                           } else if (curX != 0 && buffer[prevX] != 0) {
                              buffer[bufferOffset] = buffer[prevX];
                              if (curY != 0 && buffer[prevY] != 0 && buffer[prevX] != buffer[prevY])
                                 currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                           } else if (curY != 0 && buffer[prevY] != 0) {
                              buffer[bufferOffset] = buffer[prevY];
                              if (curX != 0 && buffer[prevX] != 0 && buffer[prevX] != buffer[prevY])
                                 currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                           } else {
                              counter++;
                              buffer[bufferOffset] = counter;
                           }
                        } 
                     }
                  }          
                  
                  // Like the labels, the clicked point uses yDim as its row stride here.
                  int labelValue = buffer[point.x + yDim * point.y];
                  boolean[] labelCrossReference = new boolean[counter + 1];                  
                  
                  findConnectedLabels(labelCrossReference, pairHead, labelValue);

                  if (store) {               
                     user.setClipboardUser();
                     editClipboard.setCopyMask(storedMask[currentROI]);
                     editClipboard.setDimensions(yDim, zDim, user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize());
                     editClipboard.initializePutting();
                     maskBuffer.clear();
                     clearBuffer();
                     editClipboard.setSliceCopyState(true);
                  }
                  
                  int xLimit = (store) ? yDim : yDim - 1;
                  int yLimit = (store) ? zDim : zDim - 1;
                  
                  boundsYMin = yDim;  
                  boundsYMax = 0;  
                  boundsZMin = zDim;
                  boundsZMax = 0;

                  for (int curY=0; curY<yLimit; curY++) {
      
                     int rowOffset = yDim * curY;
                     int bufferOffset2 = xDim * yDim * curY;
      
                     for (int curX=0; curX<xLimit; curX++) {
                     
                        if (user.isClosing()) {
                           throw new KillException();
                        } 
                        
                        int bufferOffset = curX + rowOffset;
                        // Mask index for (plane, y, z): plane + xDim*y + xDim*yDim*z.
                        int onesNumber = plane + xDim * curX + bufferOffset2;
                        
                        byte maskValue = maskBuffer.get(onesNumber);
                        
                        if (!store) undoClipboard.put(maskValue);
                        
                        if (dilate) {
                           if (byColor) {
                              if (userMode){
                                 coordinate.setValues(plane,curX,curY);
                                 user.convertIndexToWorldCoordinate(coordinate);
                                 if (worldVoxelMode) {
                                    color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, true);
                                 } else {
                                    color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, false);
                                 }
                              } else if (indexMode) {
                                 color = colorVolume.getVoxelValueAtMM(plane*xSize,curX*ySize,curY*zSize,true,true);
                              }
                              else color = colorVolume.getVoxelValueAtMM(plane*xSize,curX*ySize,curY*zSize,false,true);
                              if (!labelCrossReference[buffer[bufferOffset]]) { 
                                 if (curX > 0 && labelCrossReference[buffer[bufferOffset - 1]] && color >= minColor && color <= maxColor) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                                 } else if (curX < yDim - 1 && labelCrossReference[buffer[bufferOffset + 1]] && color >= minColor && color <= maxColor) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                                 } else if (curY > 0 && labelCrossReference[buffer[bufferOffset - yDim]] && color >= minColor && color <= maxColor) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                                 } else if (curY < zDim - 1 && labelCrossReference[buffer[bufferOffset + yDim]] && color >= minColor && color <= maxColor) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                                 }
                              }
                           } else {
                              if (!labelCrossReference[buffer[bufferOffset]]) { 
                                 if (curX > 0 && labelCrossReference[buffer[bufferOffset - 1]]) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                                 } else if (curX < yDim - 1 && labelCrossReference[buffer[bufferOffset + 1]]) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                                 } else if (curY > 0 && labelCrossReference[buffer[bufferOffset - yDim]]) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                                 } else if (curY < zDim - 1 && labelCrossReference[buffer[bufferOffset + yDim]]) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                                 }
                              }
                           }
                        } else if (erode) {
                           if (byColor) {
                              if (userMode){
                                 coordinate.setValues(plane,curX,curY);
                                 user.convertIndexToWorldCoordinate(coordinate);
                                 if (worldVoxelMode) {
                                    color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, true);
                                 } else {
                                    color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, false);
                                 }
                              } else if (indexMode) {
                                 color = colorVolume.getVoxelValueAtMM(plane*xSize,curX*ySize,curY*zSize,true,true);
                              }
                              else color = colorVolume.getVoxelValueAtMM(plane*xSize,curX*ySize,curY*zSize,false,true);
                              if (labelCrossReference[buffer[bufferOffset]]) {
                                 if ((curX == 0 || curY == 0) && (color <= minColor || color >= maxColor)) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 } else if (curX > 0 && !labelCrossReference[buffer[bufferOffset - 1]] && (color <= minColor || color >= maxColor)) {               
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 } else if (curX < yDim - 1 && !labelCrossReference[buffer[bufferOffset + 1]] && (color <= minColor || color >= maxColor)) {                       
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 } else if (curY > 0 && !labelCrossReference[buffer[bufferOffset - yDim]] && (color <= minColor || color >= maxColor)) {               
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 } else if (curY < zDim - 1 && !labelCrossReference[buffer[bufferOffset + yDim]] && (color <= minColor || color >= maxColor)) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 }   
                              }
                           } else {
                              if (labelCrossReference[buffer[bufferOffset]]) {
                                 if (curX == 0 || curY == 0) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 } else if (curX > 0 && !labelCrossReference[buffer[bufferOffset - 1]]) {               
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 } else if (curX < yDim - 1 && !labelCrossReference[buffer[bufferOffset + 1]]) {                       
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 } else if (curY > 0 && !labelCrossReference[buffer[bufferOffset - yDim]]) {               
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 } else if (curY < zDim - 1 && !labelCrossReference[buffer[bufferOffset + yDim]]) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 }
                              }
                           }
                        } else if (store) {
                           
                           if (labelCrossReference[buffer[bufferOffset]]) {                           
                              editClipboard.put(maskValue);
                           } else {                           
                              editClipboard.put((byte) 0);
                           }
                        } else if (reportBounds) {
                           if (labelCrossReference[buffer[bufferOffset]]) {
                              if (curX < boundsYMin) boundsYMin = curX;
                              if (curX > boundsYMax) boundsYMax = curX;
                              if (curY < boundsZMin) boundsZMin = curY;
                              if (curY > boundsZMax) boundsZMax = curY;
                           }
                        } else if (!remove && !labelCrossReference[buffer[bufferOffset]])
                           maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                        else if (remove && labelCrossReference[buffer[bufferOffset]])
                           maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                     }
                  }        
                  
                  if (store) {               
                     editClipboard.finishPutting();
                  }       
                  
                  String details = null;
                  if (dilate) {
                     details = "dilated component 2D";
                  } else if (erode) {
                     details = "eroded component 2D";
                  } else if (remove) {
                     details = "removed component 2D"; 
                  } else {
                     details = "preserved component 2D"; 
                  }
            
                  if (reportBounds) {
                     imageBounds = new ImageBounds(plane, plane, boundsYMin, boundsYMax, boundsZMin, boundsZMax);
                  }
               
                  user.roiHasChanged(rois[currentROI], details);            
                  }
               }
            }
      
            // After an edit that leaves the ROI with no voxels, its bit is dropped from usedROIs
            // and from the selection. A copy does not change the mask, so it skips this check.
            if (!store && isEmptyOf(currentROI)) {
               isDirty = true;
               usedROIs &= ~storedMask[currentROI]; 
               selectedROIs &= usedROIs;
            }
      
            // Closes the undo record opened above; a copy never opened one.
            if (!store) undoClipboard.finishPutting();         
         }
         
         catch (KillException e)
         {
            // Closing the application is not treated as a failure, so no error dialog is shown.
            // Mask bytes written before the interruption stay changed.
            System.err.println("Error accessing work files!");
            System.err.println("Exception: " + e.getMessage());
            if(Volume.PRINT_STACK_TRACES) e.printStackTrace(System.err);
         }
            
         catch (Exception e)
         {
            System.err.println("Error accessing work files!");
            System.err.println("Exception: " + e.getMessage());
            if(Volume.PRINT_STACK_TRACES) e.printStackTrace(System.err); 
            
            // Any other failure also reaches the user as a dialog, after the console report.
            user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
         }
         
         finally
         {
            // Runs on every exit path so listeners see the ROI's final state, even after a partial
            // pass.
            user.roiHasChanged(rois[currentROI], null);
            editingDisabled = false;
         }         
         editingDisabled = false;

         return imageBounds;
      }
     
}
