/*
 * Orders atlases alphabetically by the plugin name that PluginManagerDialog reports for each one,
 * using String.compareTo, so the ordering is case-sensitive.
 */
package edu.garsalio.ric.mango.window;

import edu.garsalio.ric.mango.Atlas;
import edu.garsalio.ric.mango.dialogs.modal.PluginManagerDialog;

import java.io.Serializable;
import java.util.Comparator;

public class AtlasComparator implements Comparator<Atlas>, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public int compare(Atlas o1, Atlas o2) {
		return PluginManagerDialog.getPluginName(o1).compareTo(PluginManagerDialog.getPluginName(o2));
	}
}
