package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.MangoPluginType;

/**
 * Interface for additional/custom surface viewer plugins.
 */
public interface SurfacePlugin extends MangoPluginType {
	
	/**
	 * The class that implements this interface must implement this method which will contain the
	 * functionality that utilizes the provided SurfaceController.
	 * @param vc The currently active surface controller object.
	 */
	public void doOperation(SurfaceController vc);
	
}
