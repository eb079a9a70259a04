package edu.garsalio.ric.volume;

/**
 * Supplies the timepoint that operations on a series work on.
 */
public interface TimepointUser {

	public int getCurrentTimepoint();
}
