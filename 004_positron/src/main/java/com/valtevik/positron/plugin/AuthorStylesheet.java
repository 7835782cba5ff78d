package com.valtevik.positron.plugin;

import ro.sync.ecss.css.Styles;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Access author stylesheet information
 * 
 *
 */
public interface AuthorStylesheet {
  /**
   * @param node The node.
   * 
   * @return Collected styles by referencing this node.
   */
  public Styles getStyles(AuthorNode node);
}
