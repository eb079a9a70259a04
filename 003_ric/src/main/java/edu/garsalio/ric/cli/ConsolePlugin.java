package edu.garsalio.ric.cli;

public interface ConsolePlugin {
	
	String getUsage();
	String getCommandLineName();
	/**
	 * Takes the newer edu.garsalio.ric.mango.MangoContext, not the deprecated one in this package.
	 */
	Object doOperation(edu.garsalio.ric.mango.MangoContext c, String... args);
}
