package edu.garsalio.ric.mango;

/**
 * A plugin implements this entry point; it receives the current data and viewer controller.
 */
public interface MangoPlugin extends MangoPluginType
{
	public void doOperation(MangoData data, ViewerController viewerController);
}
