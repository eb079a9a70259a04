package edu.garsalio.ric.filter;

import edu.garsalio.ric.utilities.RankSearch;

import java.nio.FloatBuffer;

public class FilterRankSlice extends FilterRank implements Cloneable
{
	public FilterRankSlice(int aType, int aSize)
	{
		super(aType, aSize);
	}//end FilterRankSlice() constructor
//------------------------------------------------
/**
* Start the filtering operation.
*
* @param filterBuffer		FilterBuffer where the data to filter is located.
*/
	public void filter(FilterBuffer filterBuffer) throws FilterOperationKilledException
	{
		// These are the buffer's scratch arrays, so initialize must already have run; sliceSize is
		// expected to equal rows * cols.
		float[] first = filterBuffer.bufferFirst;
		float[] second = filterBuffer.bufferSecond;
		int sliceSize = filterBuffer.sliceSize;
		float minimum = 0.0f;
		int offset = 0, ctr = 0, ctrT = 0;
		FloatBuffer workBuffer = null;
		float[] filteredData = null;

		minimum = filterBuffer.getIntercept();

		if(pb != null)
		{
			// Progress counts one step per slice per timepoint.
			pb.init(0, 0, slices * timepoints);
			pb.setDescription("Filtering Slices");
		}

		for(ctrT = 0; ctrT < timepoints; ctrT++)
		{
			workBuffer = filterBuffer.getWorkBuffer(ctrT, timepoints);

			for(ctr = 0; ctr < slices; ctr++)
			{
				// The kill check runs once per slice, so slices finished before it stay filtered
				// in the work buffer.
				if(beingKilled || (user != null && user.isBeingKilled()))
				{
					throw new FilterOperationKilledException();
				}

				offset = ctr * sliceSize;
				// get fills first with exactly sliceSize floats and moves the position forward,
				// which is why the position is set again before put.
				workBuffer.position(offset);

				workBuffer.get(first);

				// Results go into second, so neighbour reads from first always see unfiltered
				// values.
				filteredData = filterSlice(first, second, minimum);

				workBuffer.position(offset);
				workBuffer.put(filteredData);

				if(pb != null) pb.setValue(((ctrT * slices) + ctr));
			}//end looping through slices
		}//end looping through time

		if(pb != null) pb.setValue(pb.getMax());
	}//end filter()
//------------------------------------------------
/**
* Filter the slice.
*
* @param first		Buffer for data.
* @param second	Buffer for filtered data.
* @param minimum Minimum value.
*/
	protected float[] filterSlice(float[] first, float[] second, float minimum)
	{
		int rowOffset = 0, rowOffsetK = 0;
		int offset = 0, colPos = 0, rowPos = 0;
		int ctrRows = 0, ctrCols = 0, ctrRowK = 0, ctrColK = 0;
		int length = size;
		int halfLength = length / 2;
		boolean isMedian = (((type & FilterRank.TYPE_MEDIAN) == FilterRank.TYPE_MEDIAN)?true:false);
		boolean isMax = (((type & FilterRank.TYPE_MAX) == FilterRank.TYPE_MAX)?true:false);
		boolean isMin = (((type & FilterRank.TYPE_MIN) == FilterRank.TYPE_MIN)?true:false);
		int medianStartIndex = (((size * size) / 2) + 2);
		float[] sort = new float[size * size];

		for(ctrRows = 0; ctrRows < rows; ctrRows++)
		{
			rowOffset = ctrRows * cols;
			for(ctrCols = 0; ctrCols < cols; ctrCols++)
			{
				offset = rowOffset + ctrCols;

				for(ctrRowK = -halfLength; ctrRowK <= halfLength; ctrRowK++)
				{
					// The kernel is stored row by row in sort; for size 3, offset (-1,-1) lands at
					// 0 and (1,1) at 8.
					rowOffsetK = ((ctrRowK + halfLength) * length);

					for(ctrColK = -halfLength; ctrColK <= halfLength; ctrColK++)
					{
						colPos = ctrCols + ctrColK;
						rowPos = ctrRows + ctrRowK;

						if(colPos >= 0 && colPos < cols && rowPos >= 0 && rowPos < rows)
						{
							sort[rowOffsetK + (ctrColK + halfLength)] = first[((rowPos * cols) + colPos)];
						}
						else
						{
							// Neighbours outside the slice are padded with the intercept, which
							// shifts min, max and median near the borders.
							sort[rowOffsetK + (ctrColK + halfLength)] = minimum;
						}
					}//end looping through kernel columns
				}//end looping through kernel rows

				if(isMedian)
				{
					second[offset] = RankSearch.searchMedian(sort, medianStartIndex, true);
				}
				else if(isMax)
				{
					second[offset] = RankSearch.searchMax(sort);
				}
				else if(isMin)
				{
					second[offset] = RankSearch.searchMin(sort);
				}
				else
				{
					second[offset] = 0.0f;
				}

			}//end looping through columns
		}//end looping through rows

		return second;

	}//end filterSlice()
//------------------------------------------------
/**
* Return this filter as a string.
*/
	public String toString()
	{
		return "Slice " + super.toString();
	}//end toString()

}//end FilterRankSlice class
