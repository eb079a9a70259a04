package edu.garsalio.ric.mango.viewersurface.operations.measurement;

import edu.garsalio.ric.mango.viewersurface.core.LineSegment;
import edu.garsalio.ric.mango.viewersurface.core.Polygon;
import edu.garsalio.ric.utilities.AppLogger;

import java.util.Iterator;
import java.util.Vector;

/**
 * Builds polygons from line segments.
 */
public class PolygonBuilder {

    /**
     * Each entry holds one chain of connected segments. Two polygons that the same segment touches
     * are merged into one.
     */
    private final Vector<Polygon> polygons;

    public PolygonBuilder() {
	this.polygons = new Vector<Polygon>();
    }

    /**
     * Adds a line segment to this builder, it will either be added to an
     * existing polygon or creates a new one by its self.
     */
    protected void add(LineSegment segment) {
	// Every polygon is tried rather than stopping at the first match, because a segment may touch
	// two polygons that must then be joined.
	Vector<Polygon> connectingPolys = new Vector<Polygon>();
	Iterator<Polygon> it = this.polygons.iterator();
	while (it.hasNext()) {
	    Polygon polygon = it.next();
	    if (polygon.connect(segment)) {
		connectingPolys.add(polygon);
	    }
	}
	if (connectingPolys.size() == 0) {
	    // create new polygon
	    this.polygons.add(new Polygon(segment));
	}
	else if (connectingPolys.size() == 2) {
	    Polygon poly1 = connectingPolys.get(0);
	    Polygon poly2 = connectingPolys.get(1);
	    if (!poly1.connect(poly2)) {
		if (AppLogger.isDebugEnabled()) {
		    AppLogger.debug("Error: Connecting polygons didn't connect!");
		}
	    }
	    // poly2 is dropped even if the merge above reported failure, so the list never holds both
	    // halves.
	    this.polygons.remove(poly2);
	}
	else if (connectingPolys.size() != 1) {
	    // Shouldn't happen
	    if (AppLogger.isDebugEnabled()) {
		if (AppLogger.isDebugEnabled()) {
		    AppLogger.debug("Error: Invalid number of connecting polys! (" + connectingPolys.size() + ")");
		}
	    }
	    for (int ctr = 0; ctr < connectingPolys.size(); ctr++) {
		if (AppLogger.isDebugEnabled()) {
		    AppLogger.debug(connectingPolys.get(ctr).toString());
		}
	    }
	}
    }

    /**
     * Returns vector of created polygons.
     */
    public Vector<Polygon> getPolygons() {
	// This is the live list, not a copy, so later add calls change what the caller holds.
	return this.polygons;
    }

}
