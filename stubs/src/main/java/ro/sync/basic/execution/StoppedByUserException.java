/* Stand-in for the host's internal exception StoppedByUserException: an operation stopped by the user. */
package ro.sync.basic.execution;

public class StoppedByUserException extends Exception {
  private static final long serialVersionUID = 1L;

  public StoppedByUserException() {
    super("Stopped by user.");
  }
}
