/* Stand-in for the host editor's API type WSAuthorEditorPageBase, members called by the plugin only. */
package ro.sync.exml.workspace.api.editor.page.author;

import ro.sync.ecss.css.Styles;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * The base of the author pages.
 */
public interface WSAuthorEditorPageBase {

  /**
   * @param node A node.
   *
   * @return The CSS styles of the node.
   */
  Styles getStyles(AuthorNode node);
}
