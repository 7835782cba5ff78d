/* Stand-in for the host editor's API type CancelledByUserException, members called by the plugin only. */
package ro.sync.ecss.extensions.api;

public class CancelledByUserException extends Exception {
  public CancelledByUserException() {
    super();
  }
}
