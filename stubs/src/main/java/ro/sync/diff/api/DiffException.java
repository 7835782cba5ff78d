/* Stand-in for the host editor's API type DiffException, members called by the plugin only. */
package ro.sync.diff.api;

public class DiffException extends Exception {
  public DiffException(String message) {
    super(message);
  }
}
