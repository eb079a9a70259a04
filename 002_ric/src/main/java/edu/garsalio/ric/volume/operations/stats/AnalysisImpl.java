/*
 * Carries the statistics of one image region, such as mean, extremes, sum, standard deviation and
 * voxel count, plus the coordinates of the extremes and centroid. It also stores several extra
 * sums (weighted sums per axis, comSum, sumSquared), which are stored but not derived here, and
 * labels for display and export. Values arrive through public fields or setters, and setUnitSize
 * derives regionSize from count, so count must already hold its final value. equals and hashCode
 * cover the numeric results and coordinates but not the labels. serialize and deserialize move an
 * instance to and from Base64 text through Java object serialization, logging failures and
 * returning null.
 */
package edu.garsalio.ric.volume.operations.stats;

import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.ColorUtilities;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate4D;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;

public class AnalysisImpl implements Analysis, Serializable
{

	/**
	 * Fields are public and can also be set through setters. The coordinate setters store copies,
	 * but writing a field directly bypasses that copy and the regionSize update.
	 */
	public Color color;
	public Coordinate4D centroidCoordinate;
	public Coordinate4D maxCoordinate;
	public Coordinate4D minCoordinate;
	public String description;
	public String name;

	public double centroid;
	public double comSum;
	public double max;
	public double mean;
	public double min;
	public double regionSize;
	public double stdev;
	public double sum;
	public double sumSquared;
	public double unitSize;
	public double weightedSumT;
	public double weightedSumX;
	public double weightedSumY;
	public double weightedSumZ;

	/**
	 * Number of voxels in the region; updateRegionSize multiplies it by unitSize.
	 */
	public int count;
	/**
	 * A value of -1 means no ROI, and getExportableDescription then adds no colour.
	 */
	public int roiIndex = -1;
	public int sliceDirection;
	public int sliceNum;
	public int type;

	/**
	 * Strings from serialize only read back while this class's serialized form stays compatible;
	 * changing this value makes old strings fail in deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public AnalysisImpl()
	{
	}

	public AnalysisImpl(double mean, double min, double max, double sum)
	{
		this();
		this.mean = mean;
		this.min = min;
		this.max = max;
		this.sum = sum;
	}

	/**
	 * Chains to the four-value constructor; unitSize and regionSize stay 0 until set.
	 */
	public AnalysisImpl(double mean, double min, double max, double sum,
			double stdev, int count)
	{
		this(mean, min, max, sum);
		this.stdev = stdev;
		this.count = count;
	}

	/**
	 * Compares centroid, count, extremes, mean, regionSize, stdev, sum, type, unitSize and the
	 * three coordinates. name, description, color, roiIndex, the slice fields, comSum, sumSquared
	 * and the weighted sums are ignored. Doubles go through MathUtilities.essentiallyEqual2
	 * instead of ==.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AnalysisImpl other = (AnalysisImpl) obj;
		if (!MathUtilities.essentiallyEqual2(centroid, other.centroid))
			return false;
		if (centroidCoordinate == null)
		{
			if (other.centroidCoordinate != null)
				return false;
		}
		else
			if (!centroidCoordinate.equals(other.centroidCoordinate))
				return false;
		if (count != other.count)
			return false;
		if (!MathUtilities.essentiallyEqual2(max, other.max))
			return false;
		if (maxCoordinate == null)
		{
			if (other.maxCoordinate != null)
				return false;
		}
		else
			if (!maxCoordinate.equals(other.maxCoordinate))
				return false;
		if (!MathUtilities.essentiallyEqual2(mean, other.mean))
			return false;
		if (!MathUtilities.essentiallyEqual2(min, other.min))
			return false;
		if (minCoordinate == null)
		{
			if (other.minCoordinate != null)
				return false;
		}
		else
			if (!minCoordinate.equals(other.minCoordinate))
				return false;
		if (!MathUtilities.essentiallyEqual2(regionSize, other.regionSize))
			return false;
		if (!MathUtilities.essentiallyEqual2(stdev, other.stdev))
			return false;
		if (!MathUtilities.essentiallyEqual2(sum, other.sum))
			return false;
		if (type != other.type)
			return false;
		if (!MathUtilities.essentiallyEqual2(unitSize, other.unitSize))
			return false;
		return true;
	}

	public Coordinate4D getCentroidCoordinate()
	{
		return centroidCoordinate;
	}

	public double getCentroidValue()
	{
		return centroid;
	}

	public Color getColor()
	{
		return color;
	}

	public double getComSum()
	{
		return comSum;
	}

	public int getCount()
	{
		return count;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	/**
	 * Appends the hex form of the ROI palette colour for roiIndex, but only when an index is set
	 * and the description starts with "ROI". So "ROI 3" with index 2 becomes "ROI 3 (" plus the
	 * hex text plus ")". description must be non-null once roiIndex is set, since startsWith is
	 * called on it.
	 */
	public String getExportableDescription()
	{
		String text = description;

		if (roiIndex != -1 && text.startsWith("ROI"))
		{
			text += " (" + ColorUtilities.getHexRepresentation(ROIColor.getColor(
					roiIndex)) + ")";
		}

		return text;
	}

	public Coordinate4D getMaxCoordinate()
	{
		return maxCoordinate;
	}

	@Override
	public double getMaxValue()
	{
		return max;
	}

	@Override
	public double getMean()
	{
		return mean;
	}

	public Coordinate4D getMinCoordinate()
	{
		return minCoordinate;
	}

	@Override
	public double getMinValue()
	{
		return min;
	}

	public String getName()
	{
		return name;
	}

	public double getRegionSize()
	{
		return regionSize;
	}

	@Override
	public int getROI()
	{
		return roiIndex;
	}

	public int getSliceDirection()
	{
		return sliceDirection;
	}

	public int getSliceNum()
	{
		return sliceNum;
	}

	@Override
	public double getStandardDev()
	{
		return stdev;
	}

	@Override
	public double getSum()
	{
		return sum;
	}

	public double getSumSquared()
	{
		return sumSquared;
	}

	public int getType()
	{
		return type;
	}

	public double getUnitSize()
	{
		return unitSize;
	}

	public double getWeightedSumT()
	{
		return weightedSumT;
	}

	public double getWeightedSumX()
	{
		return weightedSumX;
	}

	public double getWeightedSumY()
	{
		return weightedSumY;
	}

	public double getWeightedSumZ()
	{
		return weightedSumZ;
	}

	/**
	 * Mixes the same fields as equals with multiplier 31. Each double's 64-bit pattern is folded
	 * into an int by xoring its two halves.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(centroid);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((centroidCoordinate == null) ? 0
				: centroidCoordinate.hashCode());
		result = prime * result + count;
		temp = Double.doubleToLongBits(max);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((maxCoordinate == null) ? 0
				: maxCoordinate.hashCode());
		temp = Double.doubleToLongBits(mean);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(min);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((minCoordinate == null) ? 0
				: minCoordinate.hashCode());
		temp = Double.doubleToLongBits(regionSize);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(stdev);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(sum);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + type;
		temp = Double.doubleToLongBits(unitSize);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	public void setCentroid(double centroid)
	{
		this.centroid = centroid;
	}

	/**
	 * A null argument throws NullPointerException because fixCoordinate reads its fields; the max
	 * and min coordinate setters behave the same way.
	 */
	public void setCentroidCoordinate(Coordinate4D centroidCoordinate)
	{
		this.centroidCoordinate = fixCoordinate(centroidCoordinate);
	}

	public void setColor(Color color)
	{
		this.color = color;
	}

	public void setComSum(double comSum)
	{
		this.comSum = comSum;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setMaxCoordinate(Coordinate4D maxCoordinate)
	{
		this.maxCoordinate = fixCoordinate(maxCoordinate);
	}

	public void setMinCoordinate(Coordinate4D minCoordinate)
	{
		this.minCoordinate = fixCoordinate(minCoordinate);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * A later setUnitSize overwrites this value when both unitSize and count are non-zero.
	 */
	public void setRegionSize(double size)
	{
		regionSize = size;
	}

	/**
	 * The index selects the palette colour used by getExportableDescription.
	 */
	public void setRoiIndex(int roiIndex, int roiMaxColors)
	{
		this.roiIndex = roiIndex;
	}

	public void setSliceDirection(int sliceDirection)
	{
		this.sliceDirection = sliceDirection;
	}

	public void setSliceNum(int sliceNum)
	{
		this.sliceNum = sliceNum;
	}

	public void setStandardDeviation(double stdev)
	{
		this.stdev = stdev;
	}

	public void setSumSquared(double sumSquared)
	{
		this.sumSquared = sumSquared;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Set count first: regionSize becomes unitSize times the count held at this moment, so 0.5 and
	 * 8 give 4.
	 */
	public void setUnitSize(double unitSize)
	{
		this.unitSize = unitSize;
		updateRegionSize();
	}

	public void setWeightedSumT(double weightedSumT)
	{
		this.weightedSumT = weightedSumT;
	}

	public void setWeightedSumX(double weightedSumX)
	{
		this.weightedSumX = weightedSumX;
	}

	public void setWeightedSumY(double weightedSumY)
	{
		this.weightedSumY = weightedSumY;
	}

	public void setWeightedSumZ(double weightedSumZ)
	{
		this.weightedSumZ = weightedSumZ;
	}

	// keeps an independent copy built from the integer voxel position
	private Coordinate4D fixCoordinate(Coordinate4D coord)
	{
		return new Coordinate4D(coord.xInt, coord.yInt, coord.zInt,
				coord.seriesPoint);
	}

	private void updateRegionSize()
	{
		// If either factor is 0, regionSize keeps its previous value instead of becoming 0.
		if (unitSize != 0 && count != 0)
		{
			regionSize = unitSize * count;
		}
	}

	/**
	 * Logs one info line for each field that equals would find different, naming the field and
	 * both values. Coordinates use Objects.equals, so null on either side is handled.
	 */
	public void printDiff(AnalysisImpl stat)
	{
		AnalysisImpl other = stat;
		if (!MathUtilities.essentiallyEqual2(centroid, other.centroid))
			AppLogger.info("centroid differs: " + centroid + " " + other.centroid);
		if (!Objects.equals(centroidCoordinate, other.centroidCoordinate))
			AppLogger.info("centroidCoordinate differs: " + centroidCoordinate + " " + other.centroidCoordinate);
		if (count != other.count)
			AppLogger.info("count differs: " + count + " " + other.count);
		if (!MathUtilities.essentiallyEqual2(max, other.max))
			AppLogger.info("max differs: " + max + " " + other.max);
		if (!Objects.equals(maxCoordinate, other.maxCoordinate))
			AppLogger.info("maxCoordinate differs: " + maxCoordinate + " " + other.maxCoordinate);
		if (!MathUtilities.essentiallyEqual2(mean, other.mean))
			AppLogger.info("mean differs: " + mean + " " + other.mean);
		if (!MathUtilities.essentiallyEqual2(min, other.min))
			AppLogger.info("min differs: " + min + " " + other.min);
		if (!Objects.equals(minCoordinate, other.minCoordinate))
			AppLogger.info("minCoordinate differs: " + minCoordinate + " " + other.minCoordinate);
		if (!MathUtilities.essentiallyEqual2(regionSize, other.regionSize))
			AppLogger.info("regionSize differs: " + regionSize + " " + other.regionSize);
		if (!MathUtilities.essentiallyEqual2(stdev, other.stdev))
			AppLogger.info("stdev differs: " + stdev + " " + other.stdev);
		if (!MathUtilities.essentiallyEqual2(sum, other.sum))
			AppLogger.info("sum differs: " + sum + " " + other.sum);
		if (type != other.type)
			AppLogger.info("type differs: " + type + " " + other.type);
		if (!MathUtilities.essentiallyEqual2(unitSize, other.unitSize))
			AppLogger.info("unitSize differs: " + unitSize + " " + other.unitSize);
	}

	/**
	 * Writes the object with Java serialization into memory and Base64-encodes the bytes into a
	 * String. On IOException the error is logged and null is returned; the stream is closed in
	 * finally either way.
	 */
	public static String serialize(AnalysisImpl stat)
	{
		String result = null;

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ObjectOutputStream out = null;
		try
		{
			out = new ObjectOutputStream(output);
			out.writeObject(stat);
			Base64 base64 = new Base64();
			result = new String(base64.encode(output.toByteArray()));
		}
		catch (IOException ex)
		{
			AppLogger.error(ex);
		}
		finally
		{
			try
			{
				if (out != null)
				{
					out.close();
				}
			}
			catch (IOException ex)
			{
				AppLogger.error(ex);
			}
		}

		return result;
	}

	/**
	 * Reverses serialize: it Base64-decodes the text and reads one object back. An IOException or
	 * ClassNotFoundException is logged and null is returned, while an object of another class
	 * throws ClassCastException at the cast.
	 */
	public static AnalysisImpl deserialize(String encoded)
	{
		Base64 base64 = new Base64();
		byte[] data = base64.decode(encoded);

		ByteArrayInputStream input = new ByteArrayInputStream(data);
		ObjectInputStream in = null;
		AnalysisImpl stat = null;

		try
		{
			in = new ObjectInputStream(input);
			stat = (AnalysisImpl) in.readObject();
		}
		catch (IOException ex)
		{
			AppLogger.error(ex);
		}
		catch (ClassNotFoundException ex)
		{
			AppLogger.error(ex);
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (IOException ex)
			{
				AppLogger.error(ex);
			}
		}

		return stat;
	}

}
