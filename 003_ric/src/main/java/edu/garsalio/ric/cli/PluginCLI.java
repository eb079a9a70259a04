/*
 * Deprecated plugin contract receiving the deprecated cli MangoContext and raw arguments.
 */
package edu.garsalio.ric.cli;

@Deprecated
public interface PluginCLI {
	
	String getUsage();
	
	String getCommandLineName();

	@Deprecated
	void doOperationCLI(MangoContext c, String[] args);
}
