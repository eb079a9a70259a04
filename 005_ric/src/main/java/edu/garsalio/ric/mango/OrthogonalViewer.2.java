package edu.garsalio.ric.mango;

import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterRank;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.visualization.surface.MangoSurfaceViewer;
import edu.garsalio.ric.visualization.surface.io.SurfaceIOListener;
import edu.garsalio.ric.volume.ImageOperationTreeNode;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.Point;
import java.awt.event.KeyListener;

/**
 * Viewer for the three orthogonal views that forwards each edit to the base viewer, then refreshes
 * the owning frame's menus so enabled items match the new state.
 */
public class OrthogonalViewer extends BasicViewer implements ImageStatsUser, KeyListener, VolumeUser, VolumeListener, ROIClipboardUser, ViewerController, LOIShapeUser, POIUser, Capturable, MangoSurfaceViewer, SurfaceIOListener {

	/**
	 * May be null; every menu refresh checks it first, so the viewer works with no frame attached.
	 */
	private ViewerFrame frame;

	private Operation startOperation;

	@Override
	public void decrementROIToolSize() {
		if (Mango.roiToolSize>0) {
			Mango.roiToolSize--;
			mainImage.updateStructureElement();
			if (mainImage.isPressed()) mainImage.doROIFill();
			mainImage.repaint();
		}
	}
	@Override
	public int getROIToolSize() {
		return (int)(Mango.roiToolSize*Mango.roiToolSizeMultiplier+0.5);
	}
	@Override
	public void doReflection(int sliceNum, boolean isVertical) {
		super.doReflection(sliceNum, isVertical);
		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doReflection(boolean isVertical) {
		super.doReflection(isVertical);
		if (frame!=null)
			frame.updateMenu();
	}
	public void doInvertROI(int sliceNum, int sliceDirection) {
		roiManager.invertROI(sliceNum, sliceDirection);
		if (frame!=null)
			frame.updateMenu();
	}
	public void doInvertROI() {
		roiManager.invertROI();
		if (frame!=null)
			frame.updateMenu();
	}
	public void doUnionROI(int sliceNum, int sliceDirection) {
		roiManager.unionROI(sliceNum, sliceDirection);
		if (frame!=null)
			frame.updateMenu();
	}
	public void doUnionROI() {
		roiManager.unionROI();
		if (frame!=null)
			frame.updateMenu();
	}
	public void doIntersectionROI(int sliceNum, int sliceDirection) {
		roiManager.intersectionROI(sliceNum, sliceDirection);
		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doOperationROI(ROIOperationTreeNode op, int color) {
		super.doOperationROI(op, color);
		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doOperationROI(ROIOperationTreeNode op, int color, int sliceNum, int sliceDirection) {
		super.doOperationROI(op, color, sliceNum, sliceDirection);
		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doOperationImage(ImageOperationTreeNode op, boolean isCurrentSliceOnly, boolean isROI, boolean isROIInside, boolean useDataScale, boolean isROISliceOnly, boolean isAllTimepoints) {
		doOperationImage(op, isCurrentSliceOnly, isROI, isROIInside, useDataScale, isROISliceOnly, isAllTimepoints, -1, null);
	}
	/**
	 * Bounds are inclusive voxel indices and start as the whole volume.
	 */
	@Override
	public void doOperationImage(ImageOperationTreeNode op, boolean isCurrentSliceOnly, boolean isROI, boolean isROIInside, boolean useDataScale, boolean isROISliceOnly, boolean isAllTimepoints, int sliceDirection, Volume fromVolume) {
        try {
            // -1 means "use the direction of the slice currently shown".
            if(sliceDirection==-1) sliceDirection = mainImage.getSliceDirection();
            int zMin = 0;
            int yMin = 0;
            int xMin = 0;
            int xMax = volume.getXDim()-1;
            int yMax = volume.getYDim()-1;
            int zMax = volume.getZDim()-1;

            // restrict the operation to the current slice of the given direction
            if (isCurrentSliceOnly||(isROI&&!isVOIMode())) {
                if(sliceDirection==0) {
                    zMin = zMax = mainImage.getCurrentSlice();
                } else if(sliceDirection==1) {
                    yMin = yMax = mainImage.getCurrentSlice();
                } else if(sliceDirection==2) {
                    xMin = xMax = mainImage.getCurrentSlice();
                }
            }
            // The ROI manager is passed only when the operation is masked by an ROI.
            volume.doOperation(op, xMin, xMax, yMin, yMax, zMin, zMax, isROI ? roiManager : null, isROIInside, isROISliceOnly, useDataScale, isAllTimepoints, sliceDirection, fromVolume);

            if (frame!=null)
            	frame.updateMenu();
        } catch(Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doOperationImage(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

    /**
     * Runs time statistics using the settings held in startOperation. It does nothing if another
     * operation is still running or no settings have been set.
     */
    public void doOperationTimeStats() {
        try {
        	if (volume.operationIsInProgress())
        		return;

    		if (startOperation==null)
    			return;

        	volume.doOperationTimeStats(startOperation.getVolume(), startOperation.getStartTimepoint(), startOperation.getEndTimepoint(), startOperation.getGroupBy(),
        			startOperation.isSum(), startOperation.isMean(), startOperation.isMax(), startOperation.isMin(), startOperation.isStdev());

            if (frame!=null)
            	frame.updateMenu();
        } catch(Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doOperationTimeStats(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

    @Override
	public void doOperationFilterImage(Filter filter) {
        try {
        	if (volume.operationIsInProgress())
        		return;

        	if (filterBuffer==null)
        		makeFilterBuffers();

        	if (filterBuffer.isInitialized()==false)
        		filterBuffer.initialize();

            volume.doOperationFilter(filter, filterBuffer);

            if (frame!=null)
            	frame.updateMenu();
        } catch(Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doOperationFilterImage(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

	@Override
	public void doOperationRankFilterImage(FilterRank filter) {
        try {
        	if (volume.operationIsInProgress())
        		return;

        	if (filterBuffer==null)
        		makeFilterBuffers();

        	if (filterBuffer.isInitialized()==false)
        		filterBuffer.initialize();

            volume.doOperationRankFilter(filter, filterBuffer);

            if (frame!=null)
            	frame.updateMenu();
        } catch(Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doOperationFilterImage(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

	public void doIntersectionROI() {
		roiManager.intersectionROI();

		if (frame!=null)
			frame.updateMenu();
	}

	@Override
	public void doUndoROI() {
		super.doUndoROI();

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doAddShapeROI(double size, boolean isCube, boolean isSphere) {
		if (size<=0)
			return;

		int sizeX=(int)Math.round(size/volume.getXSize());
		int sizeY=(int)Math.round(size/volume.getYSize());
		int sizeZ=(int)Math.round(size/volume.getZSize());
		// VOI mode adds a 3D shape; otherwise the shape is added in the current slice plane only.
		if (isVOIMode())
			roiManager.addShape(getCurrentCoordinate(screenVol, null, null, false, true), mainImage.getSliceDirection(), sizeX, sizeY, sizeZ, size, isCube, isSphere);
		else
			roiManager.addShape2D(getCurrentCoordinate(screenVol, null, null, false, true), mainImage.getSliceDirection(), sizeX, sizeY, sizeZ, size, isCube, isSphere);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doPropogateROI(int startSlice, int endSlice) {
		super.doPropogateROI(startSlice, endSlice);

		if (frame!=null)
			frame.updateMenu();
	}

	@Override
	public void doClearROI() {
		super.doClearROI();

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doClear() {
		super.doClear();

		if (frame!=null)
			frame.updateMenu();
	}
	/**
	 * All clipboards are emptied first, so a type that has nothing selected now cannot be pasted
	 * later with stale contents next to the new copy.
	 */
	public void doCopy() {
		resetAllClipboardsContents();
		if (hasSelectedPOIs())
			copyPOI();
		if (hasSelectedLOIs())
			copyLOI();
		if (hasSelectedROIs())
			copyROI();

		if (frame!=null)
			frame.updateMenu();
		repaint();
	}
	/**
	 * Same clearing as copy, so only the items cut now end up on the clipboards.
	 */
	public void doCut() {
		resetAllClipboardsContents();
		if (hasSelectedPOIs())
			cutPOI();
		if (hasSelectedLOIs())
			cutLOI();
		if (hasSelectedROIs())
			cutROI();

		if (frame!=null)
			frame.updateMenu();
		repaint();
	}

	/**
	 * Pastes every clipboard (points, lines, ROIs) that has contents and is allowed to paste. If
	 * the copied items span more than one ROI color, each keeps its copied color. Otherwise
	 * everything is pasted into the current ROI color.
	 */
	public void doPaste() {
		boolean canPastePOI = Mango.clipboardPOI.canPaste();
		boolean canPasteLOI = Mango.clipboardLOI.canPaste();
		boolean canPasteROI = Mango.clipboard.canPaste();

		// OR of the color bits held by each pasteable clipboard. For example, points copied in
		// color 0 and ROIs in color 3 give 0b00001001.
		byte copyMask=0;
		if (Mango.clipboardPOI.hasContents()&&canPastePOI)
			copyMask=Mango.clipboardPOI.getCopyMask();
		if (Mango.clipboardLOI.hasContents()&&canPasteLOI)
			copyMask|=Mango.clipboardLOI.getCopyMask();
		if (Mango.clipboard.hasContents()&&canPasteROI)
			copyMask|=Mango.clipboard.getCopyMask();

		// Counts set bits in the low 8 bits only, so sign extension of the promoted byte does not
		// affect the count.
		int colorsUsed=0;
		for (int ctr=0; ctr<8; ctr++)
			if (((copyMask>>>ctr)&1)==1)
				colorsUsed++;

		// Single-color case: the target is the current ROI. For example, current ROI 2 gives
		// pasteMask 0b00000100.
		int pasteColor=roiManager.getCurrentROI();
		byte pasteMask=(byte)(1<<pasteColor);

		// Several colors were copied, so pasting into one color would merge them; each clipboard
		// reuses its own copy color and the full copy mask.
		if (colorsUsed>1) {
			if (Mango.clipboardPOI.hasContents()&&canPastePOI)
				Mango.clipboardPOI.setPasteColorAsCopyColor();
			if (Mango.clipboardLOI.hasContents()&&canPasteLOI)
				Mango.clipboardLOI.setPasteColorAsCopyColor();
			if (Mango.clipboard.hasContents()&&canPasteROI)
				Mango.clipboard.setPasteMaskAsCopyMask();
			pasteMask=copyMask;
		} else {
			if (Mango.clipboardPOI.hasContents()&&canPastePOI)
				Mango.clipboardPOI.setPasteColor(pasteColor);
			if (Mango.clipboardLOI.hasContents()&&canPasteLOI)
				Mango.clipboardLOI.setPasteColor(pasteColor);
			if (Mango.clipboard.hasContents()&&canPasteROI)
				Mango.clipboard.setPasteMask(pasteMask);
		}

		// Paste runs only after every clipboard has its target color set, so all three use the
		// same decision.
		if (Mango.clipboardPOI.hasContents()&&canPastePOI)
			pastePOI();
		if (Mango.clipboardLOI.hasContents()&&canPasteLOI)
			pasteLOI();
		if (Mango.clipboard.hasContents()&&canPasteROI)
			pasteROI(pasteMask);

		if (frame!=null)
			frame.updateMenu();
		repaint();
	}
	/**
	 * True if any single clipboard can paste; doPaste then skips the ones that cannot.
	 */
	public boolean canPaste() {
		boolean canPastePOI = Mango.clipboardPOI.canPaste();
		boolean canPasteLOI = Mango.clipboardLOI.canPaste();
		boolean canPasteROI = Mango.clipboard.canPaste();

		return canPasteLOI||canPastePOI||canPasteROI;
	}

	@Override
	public void doSelectAll() {
		super.doSelectAll();

		if (frame!=null)
			frame.updateMenu();
	}

	@Override
	public void doDeselectAll() {
		super.doDeselectAll();

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doUndo() {
		super.doUndo();

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doRedo() {
		super.doRedo();

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doShrinkWrap2D(int sliceDirection, double threshMin, double threshMax, boolean within, boolean excluceZero) {
		super.doShrinkWrap2D(sliceDirection, threshMin, threshMax, within, excluceZero);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doShrinkWrap2DAllSlices(int sliceDirection, double threshMin, double threshMax, boolean within, boolean excludeZero) {
		super.doShrinkWrap2DAllSlices(sliceDirection, threshMin, threshMax, within, excludeZero);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doShrinkWrap3D(double threshMin, double threshMax, boolean within, boolean excludeZero) {
		super.doShrinkWrap3D(threshMin, threshMax, within, excludeZero);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentRemove2D(Point aPoint, boolean removeThis) {
		super.doSelectedComponentRemove2D(aPoint, removeThis);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentDilate2D(Point aPoint, boolean isSmart, double min, double max) {
		super.doSelectedComponentDilate2D(aPoint, isSmart, min, max);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentErode2D(Point aPoint, boolean isSmart, double min, double max) {
		super.doSelectedComponentErode2D(aPoint, isSmart, min, max);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentCopy2D(Point aPoint) {
		super.doSelectedComponentCopy2D(aPoint);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentValues2D(Point aPoint, boolean isSmart, double min, double max) {
		super.doSelectedComponentValues2D(aPoint, isSmart, min, max);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentValues3D(Point aPoint, boolean isSmart, double min, double max) {
		super.doSelectedComponentValues3D(aPoint, isSmart, min, max);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentRemove3D(Point aPoint, boolean removeThis) {
		super.doSelectedComponentRemove3D(aPoint, removeThis);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentDilate3D(Point aPoint, boolean isSmart, double min, double max) {
		super.doSelectedComponentDilate3D(aPoint, isSmart, min, max);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentErode3D(Point aPoint, boolean isSmart, double min, double max) {
		super.doSelectedComponentErode3D(aPoint, isSmart, min, max);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentCopy3D(Point aPoint) {
		super.doSelectedComponentCopy3D(aPoint);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doRangeROI(int sliceNum, int sliceDirection, double threshMin, double threshMax, boolean excludeZero) {
		super.doRangeROI(sliceNum, sliceDirection, threshMin, threshMax, excludeZero);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doRangeROI(double threshMin, double threshMax, boolean excludeZero) {
		super.doRangeROI(threshMin, threshMax, excludeZero);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doRangeMultipleROI(int sliceNum, int sliceDirection, double[] threshMin, double[] threshMax, int[] colors, int colorBound) {
		super.doRangeMultipleROI(sliceNum, sliceDirection, threshMin, threshMax, colors, colorBound);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doRangeMultipleROI(double[] threshMin, double[] threshMax, int[] colors, int colorBound) {
		super.doRangeMultipleROI(threshMin, threshMax, colors, colorBound);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doThresholdROI(int sliceNum, int sliceDirection, double thresh, boolean excludeZero) {
		super.doThresholdROI(sliceNum, sliceDirection, thresh, excludeZero);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doDilate2D(int sliceNum, int sliceDirection, int kernel) {
		super.doDilate2D(sliceNum, sliceDirection, kernel);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doDilate3D(int kernel) {
		super.doDilate3D(kernel);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doErode2D(int sliceNum, int sliceDirection, int kernel) {
		super.doErode2D(sliceNum, sliceDirection, kernel);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doErode3D(int kernel) {
		super.doErode3D(kernel);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doOpen2D(int sliceNum, int sliceDirection, int kernel) {
		super.doOpen2D(sliceNum, sliceDirection, kernel);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doClose2D(int sliceNum, int sliceDirection, int kernel) {
		super.doClose2D(sliceNum, sliceDirection, kernel);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doOpen3D(int kernel) {
		super.doOpen3D(kernel);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doClose3D(int kernel) {
		super.doClose3D(kernel);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doThresholdROI(double thresh, boolean excludeZero) {
		super.doThresholdROI(thresh, excludeZero);

		if (frame!=null)
			frame.updateMenu();
	}
	/**
	 * Bit mask of ROI colors that are selected and present in the slice currently shown, in the
	 * current slice direction.
	 */
	public byte getSelectedROIMaskInCurrentSlice() {
		int sliceStatsDirection=mainImage.getSliceDirection();
		int sliceStatsCurrentSlice=mainImage.getCurrentSlice();

		// direction 0 fixes z, 1 fixes y, any other fixes x
		byte maskROI;
		if (sliceStatsDirection==0) {
			maskROI=roiManager.getSelectedMaskInRange(0, volume.getXDim()-1, 0, volume.getYDim()-1, sliceStatsCurrentSlice, sliceStatsCurrentSlice);
		} else if (sliceStatsDirection==1) {
			maskROI=roiManager.getSelectedMaskInRange(0, volume.getXDim()-1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getZDim()-1);
		} else {
			maskROI=roiManager.getSelectedMaskInRange(sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getYDim()-1, 0, volume.getZDim()-1);
		}

		return maskROI;
	}

	@Override
	public void setHistogramOverlayState(boolean bool) {
		axialImage.setHistogramState(bool);
		coronalImage.setHistogramState(bool);
		sagittalImage.setHistogramState(bool);
	}

	@Override
	public void updateFrameMenu() {
		if(frame!=null) frame.updateMenu();
	}

	@Override
	public void updateFrameEditMenu() {
		if(frame!=null) frame.updateEditMenu();
	}
}
