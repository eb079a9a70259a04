package edu.garsalio.ric.roi;

import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterStat;
import edu.garsalio.ric.roi.mask.ROIMaskBuffer;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.LabelManager;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * Used and selected ROIs are each reported as a single byte, so one call can flag at most eight.
 * The long forms below hold one bit per palette color, bit i standing for color index i; the
 * manager also names its colors, and its labels are those of the mask indices.
 */
public interface ROIMaskManager extends ColorManager, LabelManager {
	public void replaceROIMaskValue(int x, int y, int z, byte value);

	public void addROIMaskValue(int x, int y, int z, byte adjustByte);

	public byte getROIMaskValue(int x, int y, int z);
	
	public void roiMaskOperationCompleted();
	
	public void roiMaskOperationCompleted(String msg);

	public byte getUsedROIs();

	public byte getSelectedROIs();

	public ByteBuffer getROIMaskBuffer();

	public void replaceROIMaskValue(int x, int y, int z, int t, byte value);

	public void addROIMaskValue(int x, int y, int z, int t, byte adjustByte);

	public byte getROIMaskValue(int x, int y, int z, int t);

	public void initROIMask(byte value);

	public Color getROIColor(int index);

	public String getROILabel(int index);

	public ROIMaskBuffer getROIDataBuffer();

	public void initMask(long mask);

	public long getMaskValue(int x, int y, int z);

	public long getMaskValue(int x, int y, int z, int t);

	public void addMaskValue(int x, int y, int z, long mask);

	public void addMaskValue(int x, int y, int z, int t, long mask);

	public void replaceMaskValue(int x, int y, int z, long mask);

	public void replaceMaskValue(int x, int y, int z, int t, long mask);

	/**
	 * The selected colors, or the used ones when none is selected.
	 */
	public long getAvailableMask();

	public long getSelectedMask();

	public long getUsedMask();

	public List<ROI> getSelectedMasks();

	public List<ROI> getUsedMasks();

	/**
	 * offset is one linear voxel position, x + xDim * (y + yDim * z).
	 */
	public boolean isInsideSelectedROIs(int offset);

	public boolean hasSelectedInRange(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax);

	/**
	 * Switches between one mask for the whole series and one mask per series point.
	 */
	public void setUseROISeries(boolean useSeries);

	public void addShape2D(Coordinate startPoint, int sliceDirection, int sizeX, int sizeY, int sizeZ, double originalSize, boolean isSquare, boolean isCircle);

	public void clear();

	public void clear(long mask, boolean skipResetClipboards, boolean sameThread);

	public void clear(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, long mask, boolean skipResetClipboards, boolean sameThread);

	public void clearSelected(boolean skipResetClipboards);

	public void clearSelected(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, boolean skipResetClipboards, boolean sameThread);

	public void clearUsedROIs();

	public void close2D(int sliceNum, int sliceDirection, int kernel, long mask);

	public void close3D(int kernel, long mask);

	public void copy(boolean sameThread);

	public void deselectAll();

	public void dilate2D(int sliceNum, int sliceDirection, int kernel, long mask);

	public void dilate3D(int kernel, long mask);

	public void doClusterROI(ClusterRejectionData data, int[] clusterDataMap, Map<Integer, ClusterStat> clusterMap, long colorMask, long clearMask, int increaseColors);

	public void doFilterClusterROI(ClusterRejectionData crd, int roiColor);
}
