package edu.garsalio.ric.roi.points;

/**
 * POI itself sends only pointDeleted and pointLabelChanged, and only when a listener is set.
 */
public interface PointListener {

	/**
	 * Called when a new point has been added.
	 */
	public void pointAdded(POI aPOI);
	public void pointChanged(POI aPOI);
	public void pointChangingStopped(POI aPOI);
	public void pointDeleted(POI aPOI);
	public void pointSelectionChanged();
	public void pointLabelChanged(POI aPOI);

}
