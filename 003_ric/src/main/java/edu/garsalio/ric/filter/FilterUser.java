package edu.garsalio.ric.filter;

import edu.garsalio.ric.utilities.ProgressBarListener;

public interface FilterUser
{
	public ProgressBarListener getProgressBarListener();
	
	/**
	 * Polled while filtering. Returning true makes the filter throw
	 * FilterOperationKilledException.
	 */
	public boolean isBeingKilled();
}
