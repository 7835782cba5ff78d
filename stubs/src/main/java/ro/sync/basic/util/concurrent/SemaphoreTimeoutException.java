/* Stand-in for the host's internal exception SemaphoreTimeoutException. */
package ro.sync.basic.util.concurrent;

public class SemaphoreTimeoutException extends Exception {
  private static final long serialVersionUID = 1L;

  public SemaphoreTimeoutException(String message) {
    super(message);
  }
}
