/*
 * Implements AuthorStylesProvider by passing both style lookups unchanged to the
 * WSAuthorEditorPage given at construction.
 */
package com.valtevik.positron.core.interactions;

import java.util.Map;

import ro.sync.ecss.css.Styles;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.ecss.extensions.api.node.AuthorParentNode;
import ro.sync.exml.workspace.api.editor.page.author.PseudoElementDescriptor;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

public class AuthorStylesProviderOverAuthorPage implements AuthorStylesProvider {

  /**
   * Set only in the constructor; nothing in this class reassigns it.
   */
  private WSAuthorEditorPage authorPage;

  public AuthorStylesProviderOverAuthorPage(WSAuthorEditorPage authorPage) {
    this.authorPage = authorPage;
  }

  @Override
  public Styles getStyles(AuthorNode node) {
    // The result, including any null, comes straight from the page.
    return authorPage.getStyles(node);
  }

  @Override
  public Map<PseudoElementDescriptor, Styles> getPseudoElementStyles(AuthorParentNode node) {
    return authorPage.getPseudoElementStyles(node);
  }
}
