package edu.garsalio.ric.mango;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;

/**
 * A plugin implements this entry point; it receives the current data and viewer controller.
 */
public interface MangoPlugin extends MangoPluginType
{
	public void doOperation(MangoData data, ViewerController viewerController);

	/**
	 * The entry point Mango calls first, with the program's context and the viewer the plugin was
	 * chosen in. A plugin built before this form existed lacks it, and Mango then calls the form
	 * above.
	 */
	public void doOperation(MangoContext context, VolumeManager viewer);
}
