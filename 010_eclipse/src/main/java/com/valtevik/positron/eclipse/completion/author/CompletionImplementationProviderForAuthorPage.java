/*
 * Builds an Author-page completion provider by handing its parent a content inserter and a prefix
 * extractor, both bound to the same document controller and editor page so that text is read from
 * and written to one document.
 */
package com.valtevik.positron.eclipse.completion.author;

import com.valtevik.positron.core.interactions.authorpage.OpenAIPrefixExtractorForAuthorPage;
import com.valtevik.positron.eclipse.completion.ReadOnlyControllerImpl;
import com.valtevik.positron.plugin.completion.CompletionImplementationProvider;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * CompletionImplementationProvider for Author page
 *
 */
public class CompletionImplementationProviderForAuthorPage extends CompletionImplementationProvider{

  /**
   * Constructor.
   * 
   * @param authorCtrl
   *          AuthorDocumentController.
   * @param authorEditorPage
   *          The current page.
   */
  public CompletionImplementationProviderForAuthorPage(AuthorDocumentController authorCtrl,
      WSAuthorEditorPage authorEditorPage) {
    // Inserter errors go to the workspace's error message display, and read-only toggling goes
    // through a controller over this same page, whose calls run synchronously on the SWT display
    // thread.
    super(new ContentInserterForAuthorPage(authorCtrl, authorEditorPage,
        message -> authorEditorPage.getAuthorAccess().getWorkspaceAccess().showErrorMessage(message),
        new ReadOnlyControllerImpl(authorEditorPage)),
        new OpenAIPrefixExtractorForAuthorPage(authorCtrl, authorEditorPage));
  }

}
