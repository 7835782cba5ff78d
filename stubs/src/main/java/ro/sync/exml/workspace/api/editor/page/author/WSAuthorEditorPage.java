/* Stand-in for the host editor's API type WSAuthorEditorPage, members called by the plugin only. */
package ro.sync.exml.workspace.api.editor.page.author;

import java.util.Map;

import ro.sync.ecss.css.Styles;
import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorReviewController;
import ro.sync.ecss.extensions.api.AuthorSelectionModel;
import ro.sync.ecss.extensions.api.highlights.AuthorHighlighter;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.ecss.extensions.api.node.AuthorParentNode;
import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;

public interface WSAuthorEditorPage extends WSTextBasedEditorPage {
  AuthorAccess getAuthorAccess();

  AuthorDocumentController getDocumentController();

  AuthorSelectionModel getAuthorSelectionModel();

  AuthorHighlighter getHighlighter();

  AuthorReviewController getReviewController();

  int getBalancedSelectionStart();

  int getBalancedSelectionEnd();

  /**
   * @return The start and end offsets of the selection extended to whole nodes.
   */
  int[] getBalancedSelection(int startOffset, int endOffset);

  /**
   * @return The node that the selection covers exactly, or <code>null</code>.
   */
  AuthorNode getFullySelectedNode();

  Styles getStyles(AuthorNode node);

  Map<PseudoElementDescriptor, Styles> getPseudoElementStyles(AuthorParentNode node);

  void addAuthorCaretListener(ro.sync.ecss.extensions.api.AuthorCaretListener listener);

  void removeAuthorCaretListener(ro.sync.ecss.extensions.api.AuthorCaretListener listener);

  Object getAuthorComponent();

  void scrollToRectangle(ro.sync.exml.view.graphics.Rectangle rectangle);
}
