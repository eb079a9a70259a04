package edu.garsalio.ric.filter;

/**
 * Interface for user (other than ProgressBar) using filters.
 */
public interface FilterUser {
	/** Returns true if the current filter is being killed. */
	public boolean isBeingKilled();
}
