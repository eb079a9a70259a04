/*
 * Declares a callback that receives the closing viewer.
 */
package edu.garsalio.ric.mango;

public interface ViewerListener {
	public void viewerClosing(OrthogonalViewer viewer);
}
