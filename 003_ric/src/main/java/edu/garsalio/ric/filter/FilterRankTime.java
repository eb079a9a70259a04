/*
 * Runs a min, median or max rank filter along the time axis for every voxel, reading and writing
 * each timepoint's data through FilterBuffer.getWorkBuffer so results replace the originals in
 * place. setBounds must be called before filter, because the loops take their extents from cols,
 * rows, slices and timepoints. When the type has more than one bit set, median wins over max and
 * max over min; a type with none of these bits writes 0.
 */
package edu.garsalio.ric.filter;

import edu.garsalio.ric.utilities.RankSearch;

import java.nio.FloatBuffer;

public class FilterRankTime extends FilterRank implements Cloneable
{
	public FilterRankTime(int aType, int aSize)
	{
		super(aType, aSize);
	}//end FilterRankTime() constructor
//------------------------------------------------
/**
* Start the filtering operation.
*
* @param filterBuffer		FilterBuffer where the data to filter is located.
*/
	public void filter(FilterBuffer filterBuffer) throws FilterOperationKilledException
	{
		// Holds the voxel's original series so that in-place writes at earlier timepoints never
		// feed into the windows of later ones.
		float[] timeBuffer = new float[timepoints];
		float temp = 0.0f;
		int offset = 0, offsetSlices = 0, offsetVol = 0, offsetRows = 0;
		int ctrSlices = 0, ctrT = 0, ctrRows = 0, ctrCols = 0, ctrK = 0, timePos = 0;
		int halfLength = size / 2;
		float minimum = filterBuffer.getIntercept();
		boolean isMedian = ((type & FilterRank.TYPE_MEDIAN) == FilterRank.TYPE_MEDIAN)?true:false;
		boolean isMax = ((type & FilterRank.TYPE_MAX) == FilterRank.TYPE_MAX)?true:false;
		boolean isMin = ((type & FilterRank.TYPE_MIN) == FilterRank.TYPE_MIN)?true:false;
		float[] sort = new float[size];
		int medianStartIndex = (size / 2) + 2;
		FloatBuffer workBuffer = null;

		if(pb != null)
		{
			pb.init(0, 0, cols * rows * slices);
			pb.setDescription("Filtering Across Time");
		}

		for(ctrSlices = 0; ctrSlices < slices; ctrSlices++)
		{
			offsetSlices = cols * rows * ctrSlices;

			for(ctrRows = 0; ctrRows < rows; ctrRows++)
			{
				offsetRows = (cols * ctrRows);

				for(ctrCols = 0; ctrCols < cols; ctrCols++)
				{
					// Checked once per voxel, so a kill request stops the run after at most one
					// more voxel series has been written.
					if(beingKilled || (user != null && user.isBeingKilled()))
					{
						throw new FilterOperationKilledException();
					}


					offsetVol = offsetSlices + offsetRows + ctrCols;

					for(ctrT = 0; ctrT < timepoints; ctrT++)
					{
						workBuffer = filterBuffer.getWorkBuffer(ctrT, timepoints);
						offset = offsetVol;
						timeBuffer[ctrT] = workBuffer.get(offset);
					}

					for(ctrT = 0; ctrT < timepoints; ctrT++)
					{
						workBuffer = filterBuffer.getWorkBuffer(ctrT, timepoints);
						offset = offsetVol;

						for(ctrK = -halfLength; ctrK <= halfLength; ctrK++)
						{
							timePos = ctrT + ctrK;

							// Window positions before the first or after the last timepoint are
							// padded with the intercept; for size 3 at ctrT 0, sort becomes
							// [intercept, t0, t1].
							if(timePos >= 0 && timePos < timepoints)
							{
								sort[ctrK + halfLength] = timeBuffer[ctrT + ctrK];
							}
							else
							{
								sort[ctrK + halfLength] = minimum;
							}
						}//end looping through kernel

						if(isMedian)
						{
							temp = RankSearch.searchMedian(sort, medianStartIndex, true);
						}
						else if(isMax)
						{
							temp = RankSearch.searchMax(sort);
						}
						else if(isMin)
						{
							temp = RankSearch.searchMin(sort);
						}
						else
						{
							temp = 0.0f;
						}

						workBuffer.put(offset, temp);
					}//end looping through timepoints


					// The linear voxel index counts up to cols*rows*slices, which matches the
					// progress maximum set above.
					if(pb != null) pb.setValue(offsetVol);
				}//end looping through columns
			}//end looping through rows
		}//end looping through slices

		if(pb != null) pb.setValue(pb.getMax());
	}//end filter()
//------------------------------------------------
/**
* Return this filter as a string.
*/
	public String toString()
	{
		return "Time " + super.toString();
	}//end toString()

}//end FilterRankTime class
