/*
 * Measures between two markers joined by a line. Both markers report edits to this tool, and each
 * edit redraws the line between their current points. Callers fetch the markers and the line to
 * display them, and use containsMarker to tell whether a picked object belongs to the ruler.
 */
package edu.garsalio.ric.mango.viewersurface.core;

import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.roi.ROIColor;

import javax.vecmath.Point3d;

public class RulerTool implements EditListener {
	private final Marker first, second;
	private final MarkerLine line;
	private final SurfaceViewer viewer;
	
	public RulerTool(SurfaceViewer viewer) {
		this.viewer = viewer;
		
		// Both markers share color index 5 and are made opaque and not special.
		this.first = new Marker(viewer, new Point3d(), ROIColor.getColor(5));
		first.setSpecial(false);
		first.setTransparent(false);
		
		this.second = new Marker(viewer, new Point3d(), ROIColor.getColor(5));
		second.setSpecial(false);
		second.setTransparent(false);
		
		first.setListener(this);
		second.setListener(this);
		
		// The line starts with two origin points until the first edit replaces them.
		this.line = new MarkerLine(viewer, new Point3d[] {new Point3d(), new Point3d()}, -1, ROIColor.getColor(5));
	}
	
	public Marker getFirst() {
		return first;
	}
	
	public Marker getSecond() {
		return second;
	}

	public MarkerLine getLine() {
		return line;
	}

	@Override
	public void edited() {
		// Reads both markers again on every edit, so moving either one updates the line.
		line.editLine(new Point3d[] {first.getPoint(), second.getPoint()});
	}

	public SurfaceViewer getViewer() {
		return viewer;
	}

	/**
	 * Compares by identity, so only these two exact marker instances match.
	 */
	public boolean containsMarker(Object obj) {
		return obj == first || obj == second;
	}
}
