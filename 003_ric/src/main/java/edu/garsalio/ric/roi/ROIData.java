package edu.garsalio.ric.roi;

import edu.garsalio.ric.roi.mask.ROIMaskBuffer;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.LabelManager;

import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * 
 * The interface used to access the ROI data, which contains the index into the ColorPalette for the neighboring voxels. Each byte
 * contains flags which indicate whether the associated colors are visible at the specified voxel location.
 */
public interface ROIData extends ColorManager
{
	/** Use with getROIDataBuffer and getAvailableMask to retrieve a specific color. */
	@Deprecated public static byte RED_MASK = 0x01;
	
	/** Use with getROIDataBuffer and getAvailableMask to retrieve a specific color. */
	@Deprecated public static byte GREEN_MASK = 0x02;

	/** Use with getROIDataBuffer and getAvailableMask to retrieve a specific color. */
	@Deprecated public static byte BLUE_MASK = 0x04;

	/** Use with getROIDataBuffer and getAvailableMask to retrieve a specific color. */
	@Deprecated public static byte MAGENTA_MASK = 0x08;

	/** Use with getROIDataBuffer and getAvailableMask to retrieve a specific color. */
	@Deprecated public static byte CYAN_MASK = 0x10;

	/** Use with getROIDataBuffer and getAvailableMask to retrieve a specific color. */
	@Deprecated public static byte YELLOW_MASK = 0x20;

	/** Use with getROIDataBuffer and getAvailableMask to retrieve a specific color. */
	@Deprecated public static byte ORANGE_MASK = 0x40;

	/** Use with getROIDataBuffer and getAvailableMask to retrieve a specific color. */
	@Deprecated public static byte SLATE_MASK = (byte) 0x80;
	
	/** Use with getROIDataBuffer and getAvailableMask to retrieve a specific color. */
	public static long MASK_RED = 0x00000001L;
	
	/** Use with getROIDataBuffer and getAvailableMask to retrieve a specific color. */
	public static long MASK_GREEN = 0x00000002L;

	/** Use with getROIDataBuffer and getAvailableMask to retrieve a specific color. */
	public static long MASK_BLUE = 0x00000004L;
	
	/** Use with getROISelectedMask and getROIDataBuffer to access the colorPalette indexed value for the red color. */
	@Deprecated public static int RED_INDEX = 0;

	/** Use with getROISelectedMask and getROIDataBuffer to access the colorPalette indexed value for the green color. */
	@Deprecated public static int GREEN_INDEX = 1;

	/** Use with getROISelectedMask and getROIDataBuffer to access the colorPalette indexed value for the blue color. */
	@Deprecated public static int BLUE_INDEX = 2;

	/** Use with getROISelectedMask and getROIDataBuffer to access the colorPalette indexed value for the magenta color. */
	@Deprecated public static int MAGENTA_INDEX = 3;

	/** Use with getROISelectedMask and getROIDataBuffer to access the colorPalette indexed value for the cyan color. */
	@Deprecated public static int CYAN_INDEX = 4;

	/** Use with getROISelectedMask and getROIDataBuffer to access the colorPalette indexed value for the yellow color. */
	@Deprecated public static int YELLOW_INDEX = 5;

	/** Use with getROISelectedMask and getROIDataBuffer to access the colorPalette indexed value for the orange color. */
	@Deprecated public static int ORANGE_INDEX = 6;

	/** Use with getROISelectedMask and getROIDataBuffer to access the colorPalette indexed value for the slate color. */
	@Deprecated public static int SLATE_INDEX = 7;

	/** Use with getSelectedMask and getROIDataBuffer to access the colorPalette indexed value for the red color. */
	public static int INDEX_RED = 0;

	/** Use with getSelectedMask and getROIDataBuffer to access the colorPalette indexed value for the green color. */
	public static int INDEX_GREEN = 1;

	/** Use with getSelectedMask and getROIDataBuffer to access the colorPalette indexed value for the blue color. */
	public static int INDEX_BLUE = 2;
	
	/** Misspelled alias of MASK_BLUE. */
	@Deprecated public static long MASL_BLUE = 0x00000004L;

	/** Use with getShapes(), addShape(), removeShape(). */
	public static final int SLICE_DIRECTION_AXIAL = 0;

	/** Use with getShapes(), addShape(), removeShape(). */
	public static final int SLICE_DIRECTION_CORONAL = 1;

	/** Use with getShapes(), addShape(), removeShape(). */
	public static final int SLICE_DIRECTION_SAGITTAL = 2;
	
	/** Use this for ROI color specification within the user interface. */
	public Color getROIColor(int index);
	/**
	 * Labels and colors both take palette indices, numbered like the INDEX_ constants.
	 */
	public String getROILabel(int index);
	
	public ROIMaskBuffer getROIDataBuffer();
	@Deprecated public ByteBuffer getROIMaskBuffer();
	
	/**
	 * Long mask values hold one bit per palette color, bit i standing for color index i. INDEX_RED
	 * 0 pairs with MASK_RED 0x1 and INDEX_BLUE 2 with MASK_BLUE 0x4, so a value of 0x5 carries red
	 * and blue together.
	 */
	public void initMask(long value);
	public long getMaskValue(int x, int y, int z, int t);
	public long getMaskValue(int x, int y, int z);
	public void addMaskValue(int x, int y, int z, long value);
	public void addMaskValue(int x, int y, int z, int t, long value);
	public void replaceMaskValue(int x, int y, int z, long value);
	public void replaceMaskValue(int x, int y, int z, int t, long value);
	public long getAvailableMask();
	
	/**
	 * The byte forms cover only eight colors, indices 0 to 7, matching the deprecated RED to SLATE
	 * constants. SLATE_MASK 0x80 is -128 as a signed Java byte, so test these bits with & rather
	 * than by comparing magnitudes.
	 */
	@Deprecated public void initROIMask(byte value);
	@Deprecated public byte getROIMaskValue(int x, int y, int z, int t);
	@Deprecated public byte getROIMaskValue(int x, int y, int z);
	@Deprecated public void addROIMaskValue(int x, int y, int z, byte value);
	@Deprecated public void addROIMaskValue(int x, int y, int z, int t, byte value);
	@Deprecated public void replaceROIMaskValue(int x, int y, int z, byte value);
	@Deprecated public void replaceROIMaskValue(int x, int y, int z, int t, byte value);
	
	public void setUseROISeries(boolean value);
	
	public List<ROI> getAllROIs();
	public List<ROI> getSelectedROIs();
	public List<ROI> getSelectedMasks();
	public List<ROI> getUsedMasks();
	public List<Point> getSelectedPoints();
	public List<Point> getUsedPoints();
	public Coordinate[] getPoints(int index);
	public Coordinate[] getSpecialPoints(Color color);
	/**
	 * offset is one linear position, while hasSelectedMaskInRange below takes x, y, z start and
	 * end corners.
	 */
	public boolean isInsideSelectedMaskAtOffset(int offset);
	public boolean hasSelectedMaskInRange(int startX, int startY, int startZ, int endX, int endY, int endZ);
	public void addPoint(Coordinate coordinate, int index);
	public void addSpecialPoint(Coordinate coordinate, Color color, boolean isHighlighted);
	public void setPointHighlightState(Coordinate coordinate, Color color, boolean isHighlighted);
	public void removePoint(Coordinate coordinate, int index);
	public void removeSpecialPoint(Coordinate coordinate, Color color);
	/**
	 * sliceDirection takes one of the SLICE_DIRECTION_ constants and index a palette color;
	 * removal needs only the direction and the shape.
	 */
	public Shape addShape(int sliceDirection, int slice, int index, Shape pathIterator);
	/**
	 * Special shapes are keyed by Color rather than palette index and carry their own stroke, fill
	 * and highlight state.
	 */
	public Shape addSpecialShape(int sliceDirection, int slice, Color color, Shape pathIterator, Stroke stroke, boolean isFilled, boolean isHighlighted);
	public void setShapeHighlightState(int sliceDirection, Shape pathIterator, boolean isHighlighted);
	public void removeShape(int sliceDirection, Shape pathIterator);
	public void removeSpecialShape(int sliceDirection, Shape pathIterator);
	public Shape[] getSpecialShapes(int sliceDirection, int slice, Color color);
	public Shape[] getShapes(int sliceDirection, int slice, int index);
	/**
	 * Selected and used colors come back as long bit sets in the same layout as the mask values.
	 */
	public long getSelectedMask();
	@Deprecated public byte getROISelectedMask();
	public long getUsedMask();
	@Deprecated public byte getROIUsedMask();
	public List<Line> getSelectedLines();
	public List<Line> getUsedLines();
	
	public LabelManager getLabelManager();
	public void roiMaskOperationCompleted(String command);
	public void roiMaskOperationCompleted();
	
	/**
	 * Gives a long mask for one palette index, for use with the mask value methods above.
	 */
	public long createMask(int index);
}
