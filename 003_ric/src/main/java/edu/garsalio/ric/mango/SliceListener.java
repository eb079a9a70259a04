package edu.garsalio.ric.mango;

/**
 * Listens for changes to the slice shown by a viewer.
 * 
 */
public interface SliceListener {

	/**
	 * This signifies that the slice that the viewer is looking at has changed
	 * in some way.
	 * 
	 * @param direction
	 *            which plane is being changed.
	 * @param sliceNumber
	 *            the new slice number.
	 * @param forceClose
	 *            should the image viewers close
	 */
	public void sliceChanged(int direction, int sliceNumber, boolean forceClose);

}
