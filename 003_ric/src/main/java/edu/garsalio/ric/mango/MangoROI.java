package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.Line;
import edu.garsalio.ric.roi.Point;
import edu.garsalio.ric.roi.PointsManager;
import edu.garsalio.ric.roi.PointsSpecialManager;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIData;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.ShapesManager;
import edu.garsalio.ric.roi.ShapesSpecialManager;
import edu.garsalio.ric.roi.mask.ROIMaskBuffer;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.LabelManager;

import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Convenience class for use by plugin writers to manipulate ROI data. This class is a collection
 * of other objects that are used in mango to store the ROI mask, shapes and points.
 */
public class MangoROI implements ROIData
{
	/**
	 * The byte forms of the mask see at most eight ROIs, one per bit; the long forms see one per
	 * bit of a long.
	 */
	private ROIMaskManager roiMask;

	private ShapesManager axialShapes;
	private ShapesManager coronalShapes;
	private ShapesManager sagittalShapes;

	/**
	 * The special managers hold special, immutable and static shapes, and only they support
	 * highlighting.
	 */
	private ShapesSpecialManager axialShapesP;
	private ShapesSpecialManager coronalShapesP;
	private ShapesSpecialManager sagittalShapesP;

	private PointsManager points;
	private PointsSpecialManager pointsSpecial;

	/**
	 * These values select the per-direction manager in every shape method below; any other value
	 * matches no branch.
	 */
	public static final int SLICE_DIRECTION_AXIAL = 0;
	public static final int SLICE_DIRECTION_CORONAL = 1;
	public static final int SLICE_DIRECTION_SAGITTAL = 2;

	/**
	 * Both arrays need at least three entries, in the order axial, coronal, sagittal, matching the
	 * SLICE_DIRECTION constants. The special managers may be null where there are none, as on the
	 * command line; the special shape and point methods then cannot be used.
	 */
	public MangoROI(ROIMaskManager rm, ShapesManager [] sm, ShapesSpecialManager [] ssm,
		PointsManager pm, PointsSpecialManager psm)
	{
		roiMask = rm;

		axialShapes = sm[0];
		coronalShapes = sm[1];
		sagittalShapes = sm[2];

		if(ssm != null)
		{
			axialShapesP = ssm[0];
			coronalShapesP = ssm[1];
			sagittalShapesP = ssm[2];
		}

		points = pm;

		pointsSpecial = psm;
	}


	/**
	 * Replace the ROI mask value at the pixel xLoc, yLoc and zLoc.
	 */
	public void replaceROIMaskValue(int xLoc, int yLoc, int zLoc, byte roiVal)
	{
		roiMask.replaceROIMaskValue(xLoc, yLoc, zLoc, roiVal);
	}


	/**
	 * Add the ROI mask value at the pixel xLoc, yLoc and zLoc, where each bit corresponds to an
	 * ROI number.
	 */
	public void addROIMaskValue(int xLoc, int yLoc, int zLoc, byte roiVal)
	{
		roiMask.addROIMaskValue(xLoc, yLoc, zLoc, roiVal);
	}


	/**
	 * Get the ROI mask value at the pixel xLoc, yLoc and zLoc.
	 *
	 * @return the mask value, with each bit indicating an ROI number.
	 */
	public byte getROIMaskValue(int xLoc, int yLoc, int zLoc)
	{
		return roiMask.getROIMaskValue(xLoc, yLoc, zLoc);
	}


	/**
	 * Adds the paint shape to the ShapesManager with the sliceDirection such as 
	 * MangoROI.SLICE_DIRECTION_AXIAL and a color (defined in the Maskable field).
	 */
	public Shape addShape(int sliceDirection, int slice, int color, Shape shape)
	{
		// An unknown sliceDirection adds nothing and returns null, so callers must check the
		// result.
		if(sliceDirection == SLICE_DIRECTION_AXIAL)
			return axialShapes.addShape(shape, slice, color);
		else if(sliceDirection == SLICE_DIRECTION_CORONAL)
			return coronalShapes.addShape(shape, slice, color);
		else if(sliceDirection == SLICE_DIRECTION_SAGITTAL)
			return sagittalShapes.addShape(shape, slice, color);

		return null;
	}


	/**
	 * Adds a shape with a color not listed in Maskable or by sliceDirection such as 
	 * MangoROI.SLICE_DIRECTION_AXIAL.
	 */
	public Shape addSpecialShape(int sliceDirection, int slice, Color color, Shape shape,
		Stroke stroke)
	{
		// Unlike addShape, the color here is a Color with a Stroke rather than an int, and the
		// shape goes to the special manager.
		if(sliceDirection == SLICE_DIRECTION_AXIAL)
			return axialShapesP.addShape(shape, slice, color, stroke);
		else if(sliceDirection == SLICE_DIRECTION_CORONAL)
			return coronalShapesP.addShape(shape, slice, color, stroke);
		else if(sliceDirection == SLICE_DIRECTION_SAGITTAL)
			return sagittalShapesP.addShape(shape, slice, color, stroke);

		return null;
	}


	/**
	 * Adds a shape that is considered immutable by sliceDirection such as 
	 * MangoROI.SLICE_DIRECTION_AXIAL.
	 */
	public Shape addImmutableShape(int sliceDirection, int slice, Shape shape, Color color,
		Stroke stroke)
	{
		// Immutable shapes share the special manager with special shapes, so removeSpecialShape
		// and getSpecialShapes use the same store.
		if(sliceDirection == SLICE_DIRECTION_AXIAL)
			return axialShapesP.addImmutableShape(shape, slice, color, stroke);
		else if(sliceDirection == SLICE_DIRECTION_CORONAL)
			return coronalShapesP.addImmutableShape(shape, slice, color, stroke);
		else if(sliceDirection == SLICE_DIRECTION_SAGITTAL)
			return sagittalShapesP.addImmutableShape(shape, slice, color, stroke);

		return null;
	}


	/**
	 * Adds a shape that is considered static and immutable by sliceDirection such as 
	 * MangoROI.SLICE_DIRECTION_AXIAL.
	 */
	public Shape addImmutableStaticShape(int sliceDirection, Shape shape, Color color,
		Stroke stroke)
	{
		// Static shapes take no slice number, unlike the other add methods.
		if(sliceDirection == SLICE_DIRECTION_AXIAL)
			return axialShapesP.addStaticShape(shape, color, stroke);
		else if(sliceDirection == SLICE_DIRECTION_CORONAL)
			return coronalShapesP.addStaticShape(shape, color, stroke);
		else if(sliceDirection == SLICE_DIRECTION_SAGITTAL)
			return sagittalShapesP.addStaticShape(shape, color, stroke);

		return null;
	}


	/**
	 * Removes a Shape from the ShapesManager if targeted by the sliceDirection 
	 * MangoROI.SLICE_DIRECTION_AXIAL.
	 */
	public void removeShape(int sliceDirection, Shape shape)
	{
		// Only plain shapes are removed here; shapes added through the special, immutable or
		// static methods need removeSpecialShape.
		if(sliceDirection == SLICE_DIRECTION_AXIAL)
			axialShapes.removeShape(shape);
		else if(sliceDirection == SLICE_DIRECTION_CORONAL)
			coronalShapes.removeShape(shape);
		else if(sliceDirection == SLICE_DIRECTION_SAGITTAL)
			sagittalShapes.removeShape(shape);
	}


	/**
	 * Removes a Shape from the ShapesSpecialManager if targeted by the sliceDirection 
	 * MangoROI.SLICE_DIRECTION_AXIAL.
	 */
	public void removeSpecialShape(int sliceDirection, Shape shape)
	{
		// An unknown sliceDirection removes nothing and reports nothing.
		if(sliceDirection == SLICE_DIRECTION_AXIAL)
			axialShapesP.removeShape(shape);
		else if(sliceDirection == SLICE_DIRECTION_CORONAL)
			coronalShapesP.removeShape(shape);
		else if(sliceDirection == SLICE_DIRECTION_SAGITTAL)
			sagittalShapesP.removeShape(shape);
	}


	/**
	 * Gets the Shapes based on the given slice and color in the ShapesManager from 
	 * the sliceDirection such as MangoROI.SLICE_DIRECTION_AXIAL.
	 */
	public Shape [] getShapes(int sliceDirection, int slice, int color)
	{
		if(sliceDirection == SLICE_DIRECTION_AXIAL)
			return axialShapes.getShapes(slice, color);
		else if(sliceDirection == SLICE_DIRECTION_CORONAL)
			return coronalShapes.getShapes(slice, color);
		else if(sliceDirection == SLICE_DIRECTION_SAGITTAL)
			return sagittalShapes.getShapes(slice, color);

		// Null here means the direction was unknown, not that the slice has no shapes.
		return null;
	}


	/**
	 * Gets the Shapes based on the given slice and color in the ShapesSpecialManager from 
	 * the sliceDirection such as MangoROI.SLICE_DIRECTION_AXIAL.
	 */
	public Shape [] getSpecialShapes(int sliceDirection, int slice, Color color)
	{
		if(sliceDirection == SLICE_DIRECTION_AXIAL)
			return axialShapesP.getShapes(slice, color);
		else if(sliceDirection == SLICE_DIRECTION_CORONAL)
			return coronalShapesP.getShapes(slice, color);
		else if(sliceDirection == SLICE_DIRECTION_SAGITTAL)
			return sagittalShapesP.getShapes(slice, color);

		return null;
	}


	/**
	 * Sets the highlight state of the Shape in the ShapesSpecialManager from 
	 * the sliceDirection such as MangoROI.SLICE_DIRECTION_AXIAL.
	 */
	public void setShapeHighlightState(int sliceDirection, Shape shape, boolean highlight)
	{
		// An unknown sliceDirection leaves all highlight states unchanged.
		if(sliceDirection == SLICE_DIRECTION_AXIAL)
			axialShapesP.setShapeHighlightState(shape, highlight);
		else if(sliceDirection == SLICE_DIRECTION_CORONAL)
			coronalShapesP.setShapeHighlightState(shape, highlight);
		else if(sliceDirection == SLICE_DIRECTION_SAGITTAL)
			sagittalShapesP.setShapeHighlightState(shape, highlight);
	}


	/**
	 * Adds a Coordinate to the PointsManager.
	 */
	public void addPoint(Coordinate point, int maskValue)
	{
		// Plain points are keyed by an int mask value, special points by a Color, and the two
		// stores are separate.
		points.addPoint(point, maskValue);
	}


	/**
	 * Adds a Coordinate not listed in Maskable to the PointsSpecialManager.
	 */
	public void addSpecialPoint(Coordinate point, Color color)
	{
		pointsSpecial.addPoint(point, color);
	}


	/**
	 * Adds an immutable Coordinate to the PointsSpecialManager.
	 */
	public void addImmutablePoint(Coordinate point, Color color)
	{
		pointsSpecial.addImmutablePoint(point, color);
	}


	/**
	 * Removes a Coordinate from the PointsManager.
	 */
	public void removePoint(Coordinate point, int maskValue)
	{
		points.removePoint(point, maskValue);
	}


	/**
	 * Removes a Coordinate with a color not listed in Maskable from the PointsSpecialManager.
	 */
	public void removeSpecialPoint(Coordinate point, Color color)
	{
		pointsSpecial.removePoint(point, color);
	}


	/**
	 * Sets the highlight state of the Coordinate in the PointsSpecialManager with the color.
	 */
	public void setPointHighlightState(Coordinate point, Color color, boolean highlight)
	{
		pointsSpecial.setPointHighlightState(point, color, highlight);
	}


	/**
	 * Gets a list of Coordinates based on the color.
	 */
	public Coordinate [] getPoints(int maskValue)
	{
		return points.getPoints(maskValue);
	}


	/**
	 * Gets a list of Coordinates based on the color not listed in Maskable.
	 */
	public Coordinate [] getSpecialPoints(Color color)
	{
		return pointsSpecial.getPoints(color);
	}


	/**
	 * Tells the ROI mask manager that a set of ROI mask operations has completed.
	 *
	 * @see #roiMaskOperationCompleted(String)
	 */
	public void roiMaskOperationCompleted()
	{
		// Call this once after a batch of mask edits rather than after each voxel.
		roiMask.roiMaskOperationCompleted();
	}


	/**
	 * Tells the ROI mask manager that a set of ROI mask operations has completed.
	 *
	 * @param des a description of the operation; it is not used.
	 */
	public void roiMaskOperationCompleted(String des)
	{
		// The description is ignored; this behaves exactly like the no-argument overload.
		roiMask.roiMaskOperationCompleted();
	}


	/**
	 * Returns a byte with one bit for each ROI number in use.
	 */
	public byte getROIUsedMask()
	{
		return roiMask.getUsedROIs();
	}


	public byte getROISelectedMask()
	{
		return roiMask.getSelectedROIs();
	}


	/**
	 * The buffer comes straight from the mask manager, so writes to it bypass the per-voxel
	 * methods.
	 */
	public ByteBuffer getROIMaskBuffer()
	{
		return roiMask.getROIMaskBuffer();
	}


	/**
	 * The special shape manager of the sliceDirection, or null for an unknown direction.
	 */
	private ShapesSpecialManager getSpecialManager(int sliceDirection)
	{
		if(sliceDirection == SLICE_DIRECTION_AXIAL)
			return axialShapesP;
		else if(sliceDirection == SLICE_DIRECTION_CORONAL)
			return coronalShapesP;
		else if(sliceDirection == SLICE_DIRECTION_SAGITTAL)
			return sagittalShapesP;

		return null;
	}


	/**
	 * Adds a shape with a color not listed in Maskable by sliceDirection such as
	 * MangoROI.SLICE_DIRECTION_AXIAL. A slice of -1 (any negative slice) adds a static shape, one
	 * drawn on every slice. The shape managers draw outlines only, so isFilled has no effect.
	 */
	@Override
	public Shape addSpecialShape(int sliceDirection, int slice, Color color, Shape shape,
		Stroke stroke, boolean isFilled, boolean isHighlighted)
	{
		ShapesSpecialManager manager = getSpecialManager(sliceDirection);

		if(manager == null)
			return null;

		Shape added;

		if(slice < 0)
			added = manager.addStaticShape(shape, color, stroke);
		else
			added = manager.addShape(shape, slice, color, stroke);

		manager.setShapeHighlightState(added, isHighlighted);

		return added;
	}


	/**
	 * Adds a Coordinate not listed in Maskable to the PointsSpecialManager, with its highlight
	 * state.
	 */
	@Override
	public void addSpecialPoint(Coordinate point, Color color, boolean isHighlighted)
	{
		pointsSpecial.addPoint(point, color);
		pointsSpecial.setPointHighlightState(point, color, isHighlighted);
	}


	@Override
	public Color getROIColor(int index)
	{
		return roiMask.getROIColor(index);
	}


	@Override
	public String getROILabel(int index)
	{
		return roiMask.getROILabel(index);
	}


	@Override
	public ROIMaskBuffer getROIDataBuffer()
	{
		return roiMask.getROIDataBuffer();
	}


	@Override
	public void initMask(long value)
	{
		roiMask.initMask(value);
	}


	@Override
	public long getMaskValue(int x, int y, int z, int t)
	{
		return roiMask.getMaskValue(x, y, z, t);
	}


	@Override
	public long getMaskValue(int x, int y, int z)
	{
		return roiMask.getMaskValue(x, y, z);
	}


	@Override
	public void addMaskValue(int x, int y, int z, long value)
	{
		roiMask.addMaskValue(x, y, z, value);
	}


	@Override
	public void addMaskValue(int x, int y, int z, int t, long value)
	{
		roiMask.addMaskValue(x, y, z, t, value);
	}


	@Override
	public void replaceMaskValue(int x, int y, int z, long value)
	{
		roiMask.replaceMaskValue(x, y, z, value);
	}


	@Override
	public void replaceMaskValue(int x, int y, int z, int t, long value)
	{
		roiMask.replaceMaskValue(x, y, z, t, value);
	}


	@Override
	public long getAvailableMask()
	{
		return roiMask.getAvailableMask();
	}


	@Override
	public void initROIMask(byte value)
	{
		roiMask.initROIMask(value);
	}


	@Override
	public byte getROIMaskValue(int x, int y, int z, int t)
	{
		return roiMask.getROIMaskValue(x, y, z, t);
	}


	@Override
	public void addROIMaskValue(int x, int y, int z, int t, byte value)
	{
		roiMask.addROIMaskValue(x, y, z, t, value);
	}


	@Override
	public void replaceROIMaskValue(int x, int y, int z, int t, byte value)
	{
		roiMask.replaceROIMaskValue(x, y, z, t, value);
	}


	@Override
	public void setUseROISeries(boolean value)
	{
		roiMask.setUseROISeries(value);
	}


	/**
	 * The used masks, then the used lines of the three slice directions, then the used points.
	 */
	@Override
	public List<ROI> getAllROIs()
	{
		List<ROI> rois = new ArrayList<ROI>(roiMask.getUsedMasks());
		rois.addAll(getUsedLines());
		rois.addAll(getUsedPoints());

		return rois;
	}


	/**
	 * The selected masks, then the selected lines of the three slice directions, then the selected
	 * points.
	 */
	@Override
	public List<ROI> getSelectedROIs()
	{
		List<ROI> rois = new ArrayList<ROI>(roiMask.getSelectedMasks());
		rois.addAll(getSelectedLines());
		rois.addAll(getSelectedPoints());

		return rois;
	}


	@Override
	public List<ROI> getSelectedMasks()
	{
		return roiMask.getSelectedMasks();
	}


	@Override
	public List<ROI> getUsedMasks()
	{
		return roiMask.getUsedMasks();
	}


	@Override
	public List<Point> getSelectedPoints()
	{
		return points.getSelectedPoints();
	}


	@Override
	public List<Point> getUsedPoints()
	{
		return points.getUsedPoints();
	}


	@Override
	public boolean isInsideSelectedMaskAtOffset(int offset)
	{
		return roiMask.isInsideSelectedROIs(offset);
	}


	@Override
	public boolean hasSelectedMaskInRange(int startX, int startY, int startZ, int endX, int endY,
		int endZ)
	{
		return roiMask.hasSelectedInRange(startX, endX, startY, endY, startZ, endZ);
	}


	@Override
	public long getSelectedMask()
	{
		return roiMask.getSelectedMask();
	}


	@Override
	public long getUsedMask()
	{
		return roiMask.getUsedMask();
	}


	/**
	 * The selected lines of the axial, coronal and sagittal managers, in that order.
	 */
	@Override
	public List<Line> getSelectedLines()
	{
		List<Line> lines = new ArrayList<Line>(axialShapes.getSelectedLines());
		lines.addAll(coronalShapes.getSelectedLines());
		lines.addAll(sagittalShapes.getSelectedLines());

		return lines;
	}


	/**
	 * The used lines of the axial, coronal and sagittal managers, in that order.
	 */
	@Override
	public List<Line> getUsedLines()
	{
		List<Line> lines = new ArrayList<Line>(axialShapes.getUsedLines());
		lines.addAll(coronalShapes.getUsedLines());
		lines.addAll(sagittalShapes.getUsedLines());

		return lines;
	}


	/**
	 * The ROI mask manager, which also holds the labels of the mask indices.
	 */
	@Override
	public LabelManager getLabelManager()
	{
		return roiMask;
	}


	/**
	 * Bit index set, as in the long mask values: index 0 gives MASK_RED 0x1.
	 */
	@Override
	public long createMask(int index)
	{
		return 1L << index;
	}


	@Override
	public boolean isUsed(int index)
	{
		return roiMask.isUsed(index);
	}


	@Override
	public boolean isSelected(int index)
	{
		return roiMask.isSelected(index);
	}


	@Override
	public int getMaximumColors()
	{
		return roiMask.getMaximumColors();
	}

}
