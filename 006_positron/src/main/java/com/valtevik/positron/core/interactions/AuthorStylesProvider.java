package com.valtevik.positron.core.interactions;

import ro.sync.ecss.css.Styles;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Provides styles for author nodes.
 */
public interface AuthorStylesProvider {
  /**
   * Get styles for a given node.
   * @param node Node.
   * @return Styles for the given element.
   */
  public Styles getStyles(AuthorNode node);
}
