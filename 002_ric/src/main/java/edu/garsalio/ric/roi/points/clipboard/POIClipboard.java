/*
 * Holds a snapshot of the POIs selected in a POIManager, together with the voxel sizes of the
 * volume they came from, and pastes copies of them into a manager that may have different voxel
 * sizes. copy fills the snapshot, hasContents and canPaste report whether one exists, and reset
 * drops it; getCopyMask and paste read it, so copy must run first. The first numSlices entries of
 * the snapshot array each head a chain followed through getNextAxial. Paste scales each coordinate
 * from source voxels to a physical position and then to target voxels. In single-slice mode only
 * points on the copied slice are pasted, onto the manager's current slice.
 */
package edu.garsalio.ric.roi.points.clipboard;

import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.manager.POIManager;

public class POIClipboard {
    private POI[] pois;
    private boolean singleSliceMode;
    private double xSize;
    private double ySize;
    private double zSize;
    /**
     * Chooses which coordinate isCopySlice tests (z, y or x) and which one a single-slice paste
     * overwrites.
     */
    private int copyDirection;
    private int copySlice;
    private int numSlices;
    /**
     * -1 keeps each copied point's own colour, and any other value recolours every pasted point.
     * The field starts at 0, so before either setter runs, pasted points are set to colour 0.
     */
    private int pasteColor;
    
    public boolean canPaste() {
        return hasContents();
    }
    
    /**
     * slices bounds how many array entries paste and getCopyMask walk. sizeX to sizeZ are the
     * source voxel sizes that paste multiplies coordinates by. mode, direction and slice matter
     * only in single-slice mode.
     */
    public void copy(POIManager manager, int slices, double sizeX, double sizeY, double sizeZ, boolean mode, int direction, int slice) {
        final POI[] copiedPOIs = manager.getAllSelectedPOIsClone();
        pois = copiedPOIs;
        numSlices = slices;
        xSize = sizeX;
        ySize = sizeY;
        zSize = sizeZ;
        singleSliceMode = mode;
        copyDirection = direction;
        copySlice = slice;
    }
    
    /**
     * Sets bit c for every colour c found in the snapshot, e.g. points of colours 2 and 5 give
     * 0b100100 = 36. The long shift uses the colour modulo 64, so colours outside 0..63 share
     * bits. Without a prior copy, pois is null and the loop throws.
     */
    public long getCopyMask() {
        long copyMask = 0;
        POI currentPOI;
        for (int ctr=0;ctr<numSlices;ctr++) {
            currentPOI = pois[ctr];
            while(currentPOI!=null) {
                copyMask |= (1L << currentPOI.getColor());
                currentPOI = currentPOI.getNextAxial();
            }
        }
        return copyMask;
    }
    
    public boolean hasContents() {
        return (pois != null);
    }
    
    public void paste(POIManager manager) {
        // Saved before the first addPOI, so the undo state is the manager as it was before the
        // paste.
        manager.storeUndoCopy();
        int xLoc,yLoc,zLoc;
        double xLocMM,yLocMM,zLocMM;
        POI currentPOI;
        POI poiToAdd;
        int pasteSlice;
        
        // The target slice is the manager's current slice number in the copy direction, read once
        // before any point is placed.
        if (singleSliceMode) {
            // 0 = axial, 1 = coronal, otherwise sagittal
            if (copyDirection==0) {
                pasteSlice = manager.getAxialSliceNumber();
            }
            else if (copyDirection==1) {
                pasteSlice = manager.getCoronalSliceNumber();
            }
            else {
                pasteSlice = manager.getSagittalSliceNumber();
            }
            for (int ctr=0;ctr<numSlices;ctr++) {
                currentPOI = pois[ctr];
                while(currentPOI!=null) {
                    // Skips points off the copied slice, e.g. for an axial copy of slice 12 only
                    // points with z == 12 are pasted.
                    if (isCopySlice(currentPOI)) {
                        xLocMM = currentPOI.getX()*xSize;
                        yLocMM = currentPOI.getY()*ySize;
                        zLocMM = currentPOI.getZ()*zSize;
                        // Scaling goes through physical units: x=10 with source size 0.5 gives
                        // 5.0, and target size 2.0 gives 2.5, which truncates to 2. The int cast
                        // rounds toward zero, so nearby positions can collapse onto one voxel.
                        xLoc = (int)(xLocMM/manager.getXSize());
                        yLoc = (int)(yLocMM/manager.getYSize());
                        zLoc = (int)(zLocMM/manager.getZSize());
                        // The coordinate along the copy direction is replaced by pasteSlice, and
                        // the other two keep their scaled values.
                        if (copyDirection==0) {
                            poiToAdd = currentPOI.copyAndPlace(xLoc,yLoc,pasteSlice);
                        }
                        else if (copyDirection==1) {
                            poiToAdd = currentPOI.copyAndPlace(xLoc,pasteSlice,zLoc);
                        }
                        else {
                            poiToAdd = currentPOI.copyAndPlace(pasteSlice,yLoc,zLoc);
                        }
            
                        if (pasteColor!=-1) {
                            poiToAdd.setColor(pasteColor);
                        }
                        manager.addPOI(poiToAdd,false);                        
                    }
                    
                    // Advances from the snapshot point, not the pasted copy, so the walk stays
                    // inside the snapshot chain.
                    currentPOI = currentPOI.getNextAxial();
                }
            }
        }
        else {
            // Whole-volume mode: every snapshot point is pasted at its three scaled coordinates,
            // whatever slice it came from.
            for (int ctr=0;ctr<numSlices;ctr++) {
                currentPOI = pois[ctr];
                while(currentPOI!=null) {
                    xLocMM = currentPOI.getX()*xSize;
                    yLocMM = currentPOI.getY()*ySize;
                    zLocMM = currentPOI.getZ()*zSize;
                    xLoc = (int)(xLocMM/manager.getXSize());
                    yLoc = (int)(yLocMM/manager.getYSize());
                    zLoc = (int)(zLocMM/manager.getZSize());
                    poiToAdd = currentPOI.copyAndPlace(xLoc,yLoc,zLoc);
            
                    if (pasteColor!=-1) {
                        poiToAdd.setColor(pasteColor);
                    }
                    manager.addPOI(poiToAdd,false);
                    
                    currentPOI = currentPOI.getNextAxial();
                }
            }
        }
    }
    
    public void reset() {
        pois=null;
    }
    
    public void setPasteColor(int aColor) {
        pasteColor = aColor;
    }
    
    public void setPasteColorAsCopyColor() {
        pasteColor = -1;
    }
    
    /**
     * Axial copies compare z, coronal copies compare y, and any other direction compares x against
     * copySlice.
     */
    private boolean isCopySlice(POI poi) {
        int slice;
        if (copyDirection==0) {
            slice=poi.getZ();
        }
        else if (copyDirection==1) {
            slice=poi.getY();
        }
        else {
            slice=poi.getX();
        }
        return (slice==copySlice);
    }
}
