/*
 * Orders any objects by their lowercased toString text; it holds no state, so all instances are
 * equal and hash to 0.
 */
package edu.garsalio.ric.mango.core;

import java.io.Serializable;
import java.util.Comparator;

public class StringComparator implements Comparator<Object>, Serializable
{
	private static final long serialVersionUID = 1L;

	public int compare(Object obA, Object obB)
	{
		// Example: "b" and "A" become "b" and "a", so "A" sorts first.
		String stringA = obA.toString().toLowerCase();
		
		String stringB = obB.toString().toLowerCase();
		
		return stringA.compareTo(stringB);
	}
	
	public int hashCode()
	{
		return 0;
	}
	
	public boolean equals(Object ob)
	{
		return ob instanceof StringComparator;
	}
}
