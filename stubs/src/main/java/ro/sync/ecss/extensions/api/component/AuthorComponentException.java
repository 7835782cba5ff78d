/* Stand-in for the host editor's API type AuthorComponentException, members called by the plugin only. */
package ro.sync.ecss.extensions.api.component;

public class AuthorComponentException extends Exception {
  public AuthorComponentException(String message) {
    super(message);
  }
}
