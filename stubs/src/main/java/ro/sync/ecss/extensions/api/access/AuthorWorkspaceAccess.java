/* Stand-in for the host editor's API type AuthorWorkspaceAccess, members called by the plugin only. */
package ro.sync.ecss.extensions.api.access;

/**
 * Access to the workspace from an author page.
 */
public interface AuthorWorkspaceAccess {

  /**
   * Shows an error message to the user.
   *
   * @param message The message.
   */
  void showErrorMessage(String message);
}
