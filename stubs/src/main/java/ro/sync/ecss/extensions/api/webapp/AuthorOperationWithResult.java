/* Stand-in for the web host's API type ro.sync.ecss.extensions.api.webapp.AuthorOperationWithResult, members called by the plugin only. */
package ro.sync.ecss.extensions.api.webapp;

import ro.sync.ecss.extensions.api.ArgumentsMap;
import ro.sync.ecss.extensions.api.AuthorOperationException;

/**
 * An author operation that the browser invokes by class name and whose result string is sent back.
 */
public abstract class AuthorOperationWithResult {

  /**
   * Runs the operation on the document of the caller's editing session.
   *
   * @param model The document model.
   * @param args  The arguments sent by the browser.
   *
   * @return The result sent back to the browser.
   *
   * @throws IllegalArgumentException for bad arguments.
   * @throws AuthorOperationException when the operation fails.
   */
  public abstract String doOperation(AuthorDocumentModel model, ArgumentsMap args)
      throws IllegalArgumentException, AuthorOperationException;
}
