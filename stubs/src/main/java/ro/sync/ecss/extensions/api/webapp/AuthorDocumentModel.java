/* Stand-in for the web host's API type ro.sync.ecss.extensions.api.webapp.AuthorDocumentModel, members called by the plugin only. */
package ro.sync.ecss.extensions.api.webapp;

import java.io.Reader;

import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorReviewController;
import ro.sync.exml.workspace.api.editor.WSEditor;

/**
 * The document opened in the web editor, as the host hands it to the author operations.
 */
public abstract class AuthorDocumentModel {

  /**
   * @return The author access of the opened document.
   */
  public abstract AuthorAccess getAuthorAccess();

  /**
   * @return The controller of the document content.
   */
  public abstract AuthorDocumentController getAuthorDocumentController();

  /**
   * @return The editor that shows the document.
   */
  public abstract WSEditor getWSEditor();

  /**
   * @return The review controller, which knows the reviewer name.
   */
  public abstract AuthorReviewController getReviewController();

  /**
   * @return A new reader over the current document content.
   */
  public abstract Reader createReader();
}
