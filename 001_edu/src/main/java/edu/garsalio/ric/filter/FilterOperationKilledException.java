/*
 * Thrown when a filter operation is stopped early; the message adds a fixed prefix to any message
 * from the wrapped exception.
 */
package edu.garsalio.ric.filter;

/**
 * Exception thrown on filter operation being killed.
 */
public class FilterOperationKilledException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public FilterOperationKilledException() {
		super();
	}
	
	public FilterOperationKilledException(Exception e) {
		super(e);
	}
	
	public String getMessage() {
		return "Filter operation killed! " + super.getMessage();
	}
}
