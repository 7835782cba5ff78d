/*
 * Supplies the author editor page's content inserter and prefix extractor to the base provider,
 * building both from the same document controller and page. Errors raised by the inserter reach
 * the user through the workspace error message dialog.
 */
package com.valtevik.positron.plugin;

import com.valtevik.positron.plugin.openai.OpenAIPrefixExtractorForAuthorPage;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPageBase;

/**
 * This provider is given by the plugin, to be used and asked for a prefix extractor and completion
 * inserter.
 */
public class CompletionImplementationProviderForAuthorPage extends CompletionImplementationProvider {

  public CompletionImplementationProviderForAuthorPage(AuthorDocumentController authorCtrl,
      WSAuthorEditorPage authorEditorPage) {
    // The error callback forwards each message to the workspace's showErrorMessage. The styles
    // lookup is a method reference bound to this page, and the cast requires the page to be a
    // WSAuthorEditorPageBase, otherwise the constructor throws a ClassCastException.
    super(
        new ContentInserterForAuthorPage(authorCtrl, authorEditorPage,
            message -> authorEditorPage.getAuthorAccess().getWorkspaceAccess()
                .showErrorMessage(message),
            new ReadOnlyControllerImpl(authorEditorPage)),
        new OpenAIPrefixExtractorForAuthorPage(authorCtrl,
            ((WSAuthorEditorPageBase) authorEditorPage)::getStyles));
  }
}
