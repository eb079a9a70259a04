/*
 * Declares the name, version, newer-version and URL queries a plugin type answers.
 */
package edu.garsalio.ric.mango;

import java.net.URL;

public interface MangoPluginType
{
	public String getPluginName();
	public String getMinimumVersionSupported();
	public String getVersion();
	public boolean hasNewerVersion();
	public URL getPluginURL();
}
