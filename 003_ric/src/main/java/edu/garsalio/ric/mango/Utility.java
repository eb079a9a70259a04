/*
 * Declares one method returning a usage text.
 */
package edu.garsalio.ric.mango;

public interface Utility {
	public String getUsage();
}
