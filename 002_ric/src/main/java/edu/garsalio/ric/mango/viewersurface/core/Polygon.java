package edu.garsalio.ric.mango.viewersurface.core;

import java.util.Iterator;
import java.util.Vector;

/**
 * A class used to construct a Polygon from a set of connected LineSegment
 * objects.
 */
public class Polygon
{
	/** The embedded Vector of LineSegment objects. */
	private final Vector<LineSegment> segments;

	/**
	 * Constructor that sets up the initial LineSegment object.
	 *
	 * @param segment The initial segment.
	 */
	public Polygon(LineSegment segment)
	{
		this.segments=new Vector<>();
		segments.add(segment);
	}

	/**
	 * Attempts to connect the given LineSegment to the current Polygon.
	 *
	 * @param segment The LineSegment that could potentially be added.
	 * @return True if it was connected; false otherwise.
	 */
	public boolean connect(LineSegment segment)
	{
		// The first segment is tried before the last. A segment that connects to both ends is
		// prepended.
		if (segments.firstElement().connects(segment))  //insert as beginning polygon segment
		{
			segments.insertElementAt(segment,0);
			return true;
		}
		if (segments.lastElement().connects(segment))  //insert as ending polygon segment
		{
			segments.add(segment);
			return true;
		}
		return false;
	}

	/**
	 * Attempts to connect the given Polygon to this one.
	 *
	 * @param polygon The Polygon that could potentially be added.
	 * @return True if it was connected; false otherwise.
	 */
	public boolean connect(Polygon polygon)
	{
		// The shared end segment is skipped by each loop so it isn't duplicated. The argument
		// polygon is never modified.
		int numConnectingSegs=polygon.segments.size();

		if (segments.firstElement().equals(polygon.segments.firstElement()))
		{  //prepend polygon2 to start of polygon1
			// Inserting one by one at index 0 reverses the other polygon. For [A,B,C] sharing A,
			// this becomes C,B,A,...
			for (int ctr=1;ctr<numConnectingSegs;++ctr)
			{
				segments.insertElementAt(polygon.segments.get(ctr),0);
			}
			return true;
		}
		if (segments.firstElement().equals(polygon.segments.lastElement()))
		{  //prepend polygon2 to start of polygon1
			// Inserting from size-2 down to 0 keeps order. For [X,Y,A] ending in our first segment
			// A, this becomes X,Y,A,...
			for (int ctr=numConnectingSegs-2;ctr>=0;--ctr)
			{
				segments.insertElementAt(polygon.segments.get(ctr),0);
			}
			return true;
		}
		if (segments.lastElement().equals(polygon.segments.firstElement()))
		{  //append polygon2 to end of polygon1
			for (int ctr=1;ctr<numConnectingSegs;++ctr)
			{
				segments.add(polygon.segments.get(ctr));
			}
			return true;
		}
		if (segments.lastElement().equals(polygon.segments.lastElement()))
		{   //append polygon2 to end of polygon1
			for (int ctr=numConnectingSegs-2;ctr>=0;--ctr)
			{
				segments.add(polygon.segments.get(ctr));
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the Vector of LineSegment objects used in this Polygon.
	 *
	 * @return The Vector.
	 */
	public Vector<LineSegment> getSegments()
	{
		return segments;
	}

	/**
	 * Returns a String of all the LineSegment objects.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb=new StringBuffer("Polygon [");
		LineSegment segment;
		for (Iterator<LineSegment> it=segments.iterator();it.hasNext();)
		{
			segment=it.next();
			sb.append(segment);
			sb.append(" ,");
		}
		sb.append(']');
		return sb.toString();
	}
}
