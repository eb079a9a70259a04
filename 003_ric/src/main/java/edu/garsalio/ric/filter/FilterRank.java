package edu.garsalio.ric.filter;

import edu.garsalio.ric.utilities.ProgressBar;

/**
* This abstract class is the base for all filters that perform rank operations.
*/
public abstract class FilterRank implements Cloneable
{
	/**
	* Dimensional size of the data.
	*/
	protected int cols, rows, slices, timepoints;

	/**
	* Rank type, min, median or max.
	*/
	protected int type;

	/**
	* Size of this filter.
	*/
	protected int size;

	/**
	* ProgressBar to indicate progress.
	*/
	protected ProgressBar pb;

	/**
	* Whether this filter is being killed.
	*/
	protected boolean beingKilled;

	/**
	* User receiving this filter's associated timepoints.
	*/
	protected FilterUser user;

	/**
	* Filter type min - minimum.
	*/
	public static final int TYPE_MIN = 1;

	/**
	* Filter type median.
	*/
	public static final int TYPE_MEDIAN = 2;

	/**
	* Filter type max.
	*/
	public static final int TYPE_MAX = 4;
//---------------------------------------------------------------------------
/**
* Initialize the filter type and size.
*
* @param aType 	Filter type.
* @param aSize	Filter size/width.
*/
	public FilterRank(int aType, int aSize)
	{
		// Types are bit flags that subclasses test by mask, checking median first, then max, then
		// min. Kernel loops span -size/2 to size/2, which covers exactly size positions only when
		// size is odd.
		type = aType;
		size = aSize;
	}//end FilterRank() constructor
//------------------------------------------------
/**
* Simple clone method.
*/
	public Object clone() throws CloneNotSupportedException
	{
		// The copy is shallow, so the clone shares the ProgressBar and user, and it keeps the
		// current beingKilled value.
		return super.clone();
	}//end clone()
//------------------------------------------------
/**
* Start the filtering operation.
*
* @param buffer	FilterBuffer where the data to filter is located.
*/
	public abstract void filter(FilterBuffer buffer) throws FilterOperationKilledException;
//------------------------------------------------
/**
* Dimensional data size for the Filter.
*
* @param aSlices	Number of slices.
* @param aRows		Number of rows.
* @param aCols		Number of columns.
* @param aTimepoints	Number of volumes.
*/
	public void setBounds(int aCols, int aRows, int aSlices, int aTimepoints)
	{
		cols = aCols;
		rows = aRows;
		slices = aSlices;
		timepoints = aTimepoints;
	}//end setBounds()
//---------------------------------------------------------------------------
/**
* Set the ProgressBar to use for conveying progress status to the user.
*
* @param aPb	ProgressBar to use.
*/
	public void setProgressBar(ProgressBar aPb)
	{
		pb = aPb;
	}//end setProgressBar()
//---------------------------------------------------------------------------
/**
* Set this filter as being killed.
*/
	public void setAsBeingKilled()
	{
		// Nothing in this class clears the flag, so it stays set once raised.
		beingKilled = true;
	}//end setAsBeingKilled()
//---------------------------------------------------------------------------
/**
* Set the FilterUser who is using this filter and receiving the times points.
*/
	public void setUser(FilterUser aUser)
	{
		user = aUser;
	}//end setUser()
//---------------------------------------------------------------------------
/**
* Return this filter as a string.
*/
	public String toString()
	{
		String string = "";
		// An unrecognised type yields only the size part, so median with size 3 gives "Median (3)"
		// and an unknown type gives "(3)".
		if(type == TYPE_MIN)
			string = "Min ";
		else if(type == TYPE_MEDIAN)
			string = "Median ";
		else if(type == TYPE_MAX) string = "Max ";

		string += "(" + size + ")";

		return string;

	}//end toString

}//end FilterRank class
