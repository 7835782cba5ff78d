/* Stand-in for the host's internal exception NumberFormatException: a text that is not a number. */
package ro.sync.basic.util;

public class NumberFormatException extends Exception {
  private static final long serialVersionUID = 1L;

  public NumberFormatException(String message) {
    super(message);
  }
}
