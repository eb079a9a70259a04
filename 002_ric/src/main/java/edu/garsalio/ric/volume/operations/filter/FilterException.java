/*
 * Checked exception, with a message, raised when filter text cannot be turned into a filter.
 */
package edu.garsalio.ric.volume.operations.filter;

public class FilterException extends Exception {
	private static final long serialVersionUID = 1L;

	public FilterException(final String message) {
		super(message);
	}
}
