/*
 * Runs a cubic min, median or max rank filter on each timepoint's volume, writing every filtered
 * slice back into the work buffer in place. Original slices around the current one are kept in
 * FilterBuffer.bufferVolume as a ring, so the neighbours a voxel reads are never ones this run has
 * already replaced. Each filtered slice is built in bufferFirst, so FilterBuffer.initialize must
 * run before filter, and setBounds must be called first to give the loop extents.
 */
package edu.garsalio.ric.filter;

import edu.garsalio.ric.utilities.RankSearch;

import java.nio.FloatBuffer;

public class FilterRankVolume extends FilterRank implements Cloneable
{


	public FilterRankVolume(int aType, int aSize)
	{
		super(aType, aSize);

	}//end FilterRankVolume() constructor
//------------------------------------------------
/**
* Start the filtering operation.
*
* @param filterBuffer		FilterBuffer where the data to filter is located.
*/
	public void filter(FilterBuffer filterBuffer) throws FilterOperationKilledException
	{
		int ctrSlices = 0, ctrRows = 0, ctrCols = 0;
		int ctrKSlices = 0, ctrKRows = 0, ctrKCols = 0;
		int rowOffsetGetting = 0;
		int rowKernel = 0, sliceKernel = 0, slicePosBuf = 0;
		int kernelSize = 0, colPos = 0, rowPos = 0, slicePos = 0;
		int offset = 0, sliceOffsetPutting = 0, sliceOffsetGetting = 0;
		int sliceSize = filterBuffer.sliceSize;
		float[][] bufferVolume = null;
		float[] first = filterBuffer.bufferFirst;
		float minimum = filterBuffer.getIntercept();
		int halfLength = size / 2;
		int ctrT = 0;
		FloatBuffer workBuffer = null;

		// The ring needs one slot per kernel slice; when the kernel outgrows the slices already
		// allocated, a larger array is stored back into the FilterBuffer so later calls reuse it.
		if(size > filterBuffer.bufferVolume.length)
		{
			bufferVolume = filterBuffer.bufferVolume = new float[size][filterBuffer.sliceSize];
		}
		else
		{
			bufferVolume = filterBuffer.bufferVolume;
		}

		kernelSize = size;
		boolean isMedian = ((type & FilterRank.TYPE_MEDIAN) == FilterRank.TYPE_MEDIAN)?true:false;
		boolean isMax = ((type & FilterRank.TYPE_MAX) == FilterRank.TYPE_MAX)?true:false;
		boolean isMin = ((type & FilterRank.TYPE_MIN) == FilterRank.TYPE_MIN)?true:false;
		// The sort array holds size³ values laid out slice by slice, then row by row, then column
		// by column.
		int medianStartIndex = (((size * size * size) / 2) + 2);
		float[] sort = new float[size * size * size];

		if(pb != null)
		{
			pb.init(0, 0, slices * timepoints);
			pb.setDescription("Filtering Volume");
		}


		for(ctrT = 0; ctrT < timepoints; ctrT++)
		{
			workBuffer = filterBuffer.getWorkBuffer(ctrT, timepoints);

			// bufferVolume is used as a ring buffer holding the original slices around the current one
			for(ctrSlices = 0; ctrSlices < halfLength; ctrSlices++)
			{
				// Preloads slices 0 to halfLength-1 into the slots that match their indices before
				// the main loop starts.
				offset = ctrSlices * sliceSize;
				workBuffer.position(offset);
				workBuffer.get(bufferVolume[ctrSlices]);
			}

			for(ctrSlices = 0; ctrSlices < slices; ctrSlices++)
			{
				// Loads the slice halfLength ahead into its ring slot; for size 3 at ctrSlices 2,
				// slice 3 goes into slot 0 in place of slice 0, which the window 1 to 3 no longer
				// reads.
				if(ctrSlices + halfLength < slices)
				{
					offset = (ctrSlices + halfLength) * sliceSize;
					workBuffer.position(offset);
					workBuffer.get(bufferVolume[(ctrSlices + halfLength) % kernelSize]);
				}

				for(ctrRows = 0; ctrRows < rows; ctrRows++)
				{
					for(ctrCols = 0; ctrCols < cols; ctrCols++)
					{


						sliceOffsetPutting = (ctrRows * cols) + ctrCols;

						for(ctrKSlices = -halfLength; ctrKSlices <= halfLength; ctrKSlices++)
						{
							slicePos = ctrSlices + ctrKSlices;
							// This remainder is negative when slicePos is negative, but the bounds
							// test below then keeps it from being used as an index.
							slicePosBuf = slicePos % kernelSize;
							sliceKernel = ((ctrKSlices + halfLength) * size * size);


							for(ctrKRows = -halfLength; ctrKRows <= halfLength; ctrKRows++)
							{
								rowPos = ctrRows + ctrKRows;
								rowKernel = (ctrKRows + halfLength) * size;
								rowOffsetGetting = (rowPos * cols);

								for(ctrKCols = -halfLength; ctrKCols <= halfLength; ctrKCols++)
								{
									colPos = ctrCols + ctrKCols;

									// Kernel cells outside the volume in any direction are filled
									// with the intercept, so every search sees exactly size³
									// values.
									if(slicePos >= 0 && slicePos < slices && rowPos >= 0 && rowPos < rows && colPos >= 0 && colPos < cols)
									{
										sliceOffsetGetting = rowOffsetGetting + colPos;
										sort[sliceKernel + rowKernel + (ctrKCols + halfLength)] = bufferVolume[slicePosBuf][sliceOffsetGetting];
									}
									else
									{
										sort[sliceKernel + rowKernel + (ctrKCols + halfLength)] = minimum;
									}

								}
							}
						}

						if(isMedian)
						{
							first[sliceOffsetPutting] = RankSearch.searchMedian(sort, medianStartIndex, true);
						}
						else if(isMax)
						{
							first[sliceOffsetPutting] = RankSearch.searchMax(sort);
						}
						else if(isMin)
						{
							first[sliceOffsetPutting] = RankSearch.searchMin(sort);
						}
						else
						{
							first[sliceOffsetPutting] = 0.0f;
						}
					}
				}
				
				// The whole filtered slice is written back only once all of its voxels are done,
				// and later slices read their neighbours from the ring rather than from the work
				// buffer.
				workBuffer.position(ctrSlices * sliceSize);
				workBuffer.put(first);





				// Progress counts slices across all timepoints, up to slices*timepoints.
				if(pb != null) pb.setValue((ctrT * slices) + ctrSlices);
			}
		}

		if(pb != null) pb.setValue(pb.getMax());

	}//end filter()
//------------------------------------------------
/**
* Return this filter as a string.
*/
	public String toString()
	{
		return "Volume " + super.toString();
	}//end toString()

}//end FilterRankVolume class
