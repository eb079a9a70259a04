/*
 * Signals that a filter run was stopped early; getMessage puts a fixed notice in front of whatever
 * message or cause text the exception holds.
 */
package edu.garsalio.ric.filter;

public class FilterOperationKilledException extends Exception
{

  private static final long serialVersionUID = 1L;

  public FilterOperationKilledException()
  {
  }

  public FilterOperationKilledException(Exception ex)
  {
    super(ex);
  }

  public FilterOperationKilledException(String message)
  {
    super(message);
  }

  public String getMessage()
  {
    return "Filter operation killed! " + super.getMessage();
  }
  
  
}
