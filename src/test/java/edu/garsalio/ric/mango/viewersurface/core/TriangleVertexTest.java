package edu.garsalio.ric.mango.viewersurface.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.vecmath.Point3f;

import org.junit.jupiter.api.Test;

/** The distance that decides whether Build Surface's decimation removes a vertex. */
class TriangleVertexTest {

	@Test
	void tiltedApexDistanceIsItsHeightAboveTheAveragePlane() {
		// a low pyramid around the normal (1, 1, 0) / sqrt(2): apex 0.3 out, average plane 0.1 out
		float n = (float) (0.3 / Math.sqrt(2)), w = (float) (1 / Math.sqrt(2));
		TriangleVertex apex = new TriangleVertex(new Point3f(n, n, 0));
		TriangleVertex[] ring = { new TriangleVertex(new Point3f(0, 0, 1)), new TriangleVertex(new Point3f(w, -w, 0)),
				new TriangleVertex(new Point3f(0, 0, -1)), new TriangleVertex(new Point3f(-w, w, 0)) };
		for (int ctr = 0; ctr < ring.length; ctr++)
			apex.addTriangle(new Triangle(apex, ring[ctr], ring[(ctr + 1) % ring.length]));
		assertEquals(0.2, apex.getFeatureDistance(0.77), 1e-6);
	}
}
