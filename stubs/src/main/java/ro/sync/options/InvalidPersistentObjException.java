/* Stand-in for the host editor's API type InvalidPersistentObjException, members called by the plugin only. */
package ro.sync.options;

public class InvalidPersistentObjException extends Exception {
  public InvalidPersistentObjException(String message) {
    super(message);
  }
}
