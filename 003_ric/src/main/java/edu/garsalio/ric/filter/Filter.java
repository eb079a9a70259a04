package edu.garsalio.ric.filter;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;

/**
* This abstract class is the base for all filter types.  This includes the variables
* required for a filter, and some required methods.
*/
public abstract class Filter implements Cloneable, Comparable<Object>
{
	/**
	* Name of this Filter.
	*/
	protected String name;

	/**
	* Whether to normalize or not.
	*/
	protected boolean normalize;

	/**
	* Whether this filter is non-editable or not.
	*/
	protected boolean nonEditable;

	/**
	* Whether this filter is being killed or not.
	*/
	protected boolean beingKilled;

	/**
	* Number of maximum columns in the data source.
	*/
	protected int cols;

	/**
	* Number of maximum rows in the data source.
	*/
	protected int rows;

	/**
	* Number of maximum slices in the data source.
	*/
	protected int slices;

	/**
	* Number of maximum timepoints in the data source.
	*/
	protected int timepoints;

	/**
	* Formatting for displaying and converting the filter to strings.
	*/
	protected final static DisplayNumberFormatter formatter = new DisplayNumberFormatter(1);

	/**
	* Filter type.
	*/
	public static final int TYPE_TIME = 1;

	/**
	* Filter type.
	*/
	public static final int TYPE_SLICE = 2;

	/**
	* Filter type.
	*/
	public static final int TYPE_VOLUME = 4;

	/**
	* FilterUser associated with this Filter.
	*/
	protected FilterUser user;

/**
* The constructor for the Filter.
*
* @param aName	Name of the Filter.
* @param norm		Whether to normalize or not.
*/
	public Filter(String aName, boolean norm)
	{
		// Bounds stay zero until setBounds is called, and the user stays null until setUser is
		// called.
		name = aName;
		normalize = norm;
	}//end Filter() constructor
//------------------------------------------------
/**
* Simple clone method.
*/
	public Object clone() throws CloneNotSupportedException
	{
		// The copy is shallow, so the clone shares the user and any array fields of subclasses,
		// and it keeps the current beingKilled value.
		return super.clone();
	}
//------------------------------------------------
/**
* Returns whether the filter has the same name as another filter.
*/
	public boolean equals(Object obj)
	{
		// Equality rests only on the name, so two filters of different types or settings with the
		// same name count as equal, matching the name ordering of compareTo.
		if(obj instanceof Filter)
		{
			Filter filter = (Filter)obj;
			if(filter.getName().equals(name)) return true;
		}
		return false;
	}
//------------------------------------------------
/**
* Comparison as another Filter.
*
* @param obj	Object to compare.
*/
 	public int compareTo(Object obj)
 	{
		// Ordering is by name alone, and any non-Filter argument is rejected with
		// ClassCastException as Comparable allows.
		if(obj instanceof Filter)
			return name.compareTo(((Filter)obj).getName());
		else
    throw new ClassCastException();
 	}
//---------------------------------------------------------------------------
/**
* Start the filtering operation.
*
* @param buffer		Buffer of the data to filter.
*/
	public abstract void filter(FilterBuffer buffer) throws FilterOperationKilledException;
//--------------------------------------------------
/**
* Get the full filter array.
*/
	public abstract Object getFullFilterArray();
//--------------------------------------------------
/**
* Get if normalization needs to occur.
*/
	public boolean isNormalize()
	{
		return normalize;
	}//end isNormalize()
//--------------------------------------------------
/**
* Normalize the data.  This will take place only if normalize is
* set to true.
*/
	public abstract void normalize();
//--------------------------------------------------
/**
* Return the filter as a formatted string.
*/
	public abstract String getStringFormattedFilter();
//------------------------------------------------
/**
* Get whether the filter is a formula or not.
*/
	public abstract boolean isFormula();
//---------------------------------------------------------------------------
/**
* Determine whether this filter is 'separable'.  That is, if this
* filter is used on data within the same volume at the same time and then
* used again on the result of the previous operation can safely be
* combined into one filter.
*/
	public abstract boolean isSeparable();
//------------------------------------------------
/**
* Get the filter type, either Filter.TYPE_TIME or Filter.TYPE_SLICE or Filter.TYPE_VOLUME
*
* @return filter Filter type.
*/
	public abstract int getType();
//------------------------------------------------
/**
* Get the filter type, either Filter.TYPE_TIME or Filter.TYPE_SLICE or Filter.TYPE_VOLUME
*
* @return	filter Filter type as string.
*/
	public abstract String getTypeAsString();
//----------------------------------------------------------------------------
/**
*	Get filter size
*
* @return	filterSize Size of the filter.
*/
	public abstract int getSize();
//-----------------------------------------------------------------------------
/**
* Get number of dimensions
*
* @return	numDimensions Number of dimensions for the filter.
*/
	public abstract int getNumDimensions();
//-----------------------------------------------------------------------------
/**
* Get whether this Filter is non-editable.
*
* @return	Whether this Filter is non-editable.
*/
	public boolean isNonEditable()
	{
		return nonEditable;
	}//end isNonEditable()
//---------------------------------------------------------------------------
/**
* Set this Filter as not editable.
*/
	public void setAsNonEditable()
	{
		nonEditable = true;
	}//end setAsNonEditable()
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
//------------------------------------------------
/**
* Get the name of the Filter.
*
* @return 	Name of the Filter.
*/
	public String getName()
	{
		return name;
	}//end getName()
//------------------------------------------------
/**
* Set the name of the Filter.
*
* @param aName	Name of the filter.
*/
	public void setName(String aName)
	{
		name = aName;
	}//end setName()
//---------------------------------------------------------------------------
/**
* Get the name of the Filter.
*/
	public String toString()
	{
		return name;
	}//end toString
//---------------------------------------------------------------------------
/**
* Set the filter operation as being killed.
*/
	public void setAsBeingKilled()
	{
		// Nothing in this class clears the flag, so once set it stays set, and clones made
		// afterwards carry it too.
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
* Get the kernel weight at dataIndex for the given position, renormalizing the
* part of the kernel that lies inside the data near its edges.
*/
	public static float getWeight(int index, int length, float[] data, int dataIndex)
	{
		// The kernel is centred on data.length / 2, so an odd length puts equal weights on each
		// side; dataIndex must lie within data.
		int filterHalfSize = data.length / 2;
		int ctr = 0, start = 0;
		float sum = 0.0f;

		// Near the left edge the first start weights fall outside the data; they return 0 and the
		// rest are rescaled to sum to one. Example: length 5 kernel at index 0 gives start 2, sum
		// = data[2]+data[3]+data[4].
		if(index < filterHalfSize)
		{
			start = (filterHalfSize - index);
			sum = 0.0f;
			for(ctr = start; ctr < data.length; ctr++)
			{
				sum += data[ctr];
			}
			if(dataIndex >= start)
			{
				return data[dataIndex] / sum;
			}
			else
			{
				return 0.0f;
			}
		}
		else if(index >= length - filterHalfSize)
		{

			// At the right edge the last weights fall outside. Example: kernel length 5, data
			// length 10, index 9 gives end = 5 - (2 - 0) = 3, so only data[0..2] are summed; index
			// 8 gives end 4.
			int end =  data.length - (filterHalfSize - ((length - index) - 1));
			sum = 0.0f;
			 for(ctr = 0; ctr < end; ctr++)
			{
				sum += data[ctr];
			}

			// A zero sum divides to infinity or NaN under float rules rather than throwing.
			if(dataIndex < end)
			{
				return data[dataIndex] / sum;
			}
			else
			{
				return 0.0f;
			}

		}
		else
		{
			// Interior positions return the raw weight unchanged, with no rescaling.
			return data[dataIndex];
		}
	}
}//end Filter class
