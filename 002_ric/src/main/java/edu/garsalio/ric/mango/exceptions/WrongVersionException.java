package edu.garsalio.ric.mango.exceptions;

/**
 * An exception indicating a wrong version.
 */
public class WrongVersionException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception with no detail message, so getMessage returns null.
   */
  public WrongVersionException() {
    super();
  }

  public WrongVersionException(String message) {
    super(message);
  }

}
