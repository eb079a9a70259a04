/*
 * Gives filters a progress listener and a cancellation flag they poll, aborting when isBeingKilled
 * returns true.
 */
package edu.garsalio.ric.filter;

import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;

public interface FilterUser
{
	public ProgressBarListener getProgressBarListener();
	
	public boolean isBeingKilled();
}
