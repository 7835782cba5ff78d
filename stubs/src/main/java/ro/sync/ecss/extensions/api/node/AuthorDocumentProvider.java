/* Stand-in for the host editor's API type AuthorDocumentProvider, members called by the plugin only. */
package ro.sync.ecss.extensions.api.node;

import java.io.Reader;

import ro.sync.ecss.extensions.api.AuthorDocumentController;

public interface AuthorDocumentProvider {
  AuthorDocumentController getAuthorDocumentController();

  /**
   * @return A reader over the current content of the document.
   */
  Reader getContentReader();
}
