package edu.garsalio.ric.utilities;

/**
 * A window or other sink that shows the messages AppLogger writes, one line per call.
 */
public interface ConsoleLogger {

	public void println(String string);

}
