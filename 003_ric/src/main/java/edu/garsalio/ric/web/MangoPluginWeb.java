package edu.garsalio.ric.web;

import edu.garsalio.ric.mango.BasicController;
import edu.garsalio.ric.mango.MangoData;

/**
 * The main interface for making Mango plugins.
 */
public interface MangoPluginWeb {
	/**
	 * Performs some function on the image.
	 * 
	 * @param data		Contains the data about the image that Mango currently has.
	 * @param controller	This controller can be used to modify the data object.
	 */
	public void doOperation(MangoData data, BasicController controller);
	
	/**
	 * Gets the name of the plugin.
	 */
	public String getPluginName();
}
