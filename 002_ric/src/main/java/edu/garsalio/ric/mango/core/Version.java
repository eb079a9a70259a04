/*
 * Parses a dotted version string into three integers and compares versions component by component.
 * Missing components stay 0, parts past the third are ignored, non-numeric parts become 0 and
 * negative ones become positive. A null string leaves versionNums null; both comparisons then
 * return false and toString gives 0.
 */
package edu.garsalio.ric.mango.core;

import edu.garsalio.ric.utilities.AppLogger;

import java.util.StringTokenizer;

/**
 * A class for manipulating Mango Version Numbers.
 */
public class Version
{
	// Used to store the version number components
	public int[] versionNums;
	public static final int VERSION_COMPONENTS = 3;
	
	public Version(String versionString)
	{
		if(versionString != null)
		{
			StringTokenizer tokenizer = new StringTokenizer(versionString, ".");
			int val, index;
			
			versionNums = new int[VERSION_COMPONENTS];
			// Examples: 1.2 gives {1, 2, 0}, 2.x.5 gives {2, 0, 5} and -3 gives {3, 0, 0}.
			for(index=0; tokenizer.hasMoreTokens() && index<VERSION_COMPONENTS; index++)
			{
				val = 0;
				String token = tokenizer.nextToken();
				try 
				{
					val = Math.abs(Integer.parseInt(token));
				} catch (NumberFormatException ex) 
				{
					AppLogger.info(ex);
				}
				versionNums[index] = val;
			}
		}
	}
	
	public boolean isGreaterThanOrEqualTo(Version ver)
	{
		if(versionNums != null && ver.versionNums != null)
		{
			for(int ctr=0; ctr<VERSION_COMPONENTS; ctr++)
			{
				if(versionNums[ctr] > ver.versionNums[ctr])
					return true;
				if(versionNums[ctr] < ver.versionNums[ctr])
					return false;
			}
			// All three parts are equal, so 1.2 counts as greater than or equal to 1.2.0.
			return true;
		}
		return false;
	}
	
	public boolean isLessThan(Version ver)
	{
		if(versionNums != null && ver.versionNums != null)
		{
			for(int ctr=0; ctr<VERSION_COMPONENTS; ctr++)
			{
				if(versionNums[ctr] < ver.versionNums[ctr])
					return true;
				if(versionNums[ctr] > ver.versionNums[ctr])
					return false;
			}
			return false;
		}
		return false;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		if(versionNums != null)
		{		
			for(int ctr=0; ctr<VERSION_COMPONENTS; ctr++)
			{
				// Only a zero last part is dropped: {1, 2, 0} prints 1.2, {1, 0, 3} prints 1.0.3
				// and {0, 0, 0} prints 0.0.
				if(versionNums[ctr] != 0 || ctr != VERSION_COMPONENTS-1)
				{
					if(ctr != 0)
						sb.append('.');
					sb.append(versionNums[ctr]);
				}
			}
		} else 
			sb.append('0');
		
		return sb.toString();
	}
}
