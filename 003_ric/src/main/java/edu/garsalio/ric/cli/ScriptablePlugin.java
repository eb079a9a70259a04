/*
 * Plugin entry taking the mango context, active manager, newData flag and arguments.
 */
package edu.garsalio.ric.cli;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;

public interface ScriptablePlugin {
	
	Object doOperation(edu.garsalio.ric.mango.MangoContext c, VolumeManager activeManager, boolean newData, String... args);
}
