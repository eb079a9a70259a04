/*
 * Callback for being told that launching has finished.
 */
package edu.garsalio.ric.mango.core;

public interface LaunchListener
{
	public void finishedLaunching();
}
