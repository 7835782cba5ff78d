/*
 * Builds the Author-page completion provider by handing its superclass two collaborators built on
 * the same document controller and editor page. The first is a content inserter that reports
 * errors through the workspace error message and checks whether the page is read-only. The second
 * is a prefix extractor.
 */
package com.valtevik.positron.plugin.completion.author;

import com.valtevik.positron.core.interactions.ReadOnlyControllerImpl;
import com.valtevik.positron.core.interactions.authorpage.OpenAIPrefixExtractorForAuthorPage;
import com.valtevik.positron.plugin.completion.CompletionImplementationProvider;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Completion implementation provider for the Author page.
 * 
 *
 */
public class CompletionImplementationProviderForAuthorPage extends CompletionImplementationProvider {

  /**
   * Constructor.
   * 
   * @param authorCtrl
   *          Author controller.
   * @param authorEditorPage
   *          The WS Author page.
   */
  public CompletionImplementationProviderForAuthorPage(AuthorDocumentController authorCtrl, WSAuthorEditorPage authorEditorPage) {
    // The inserter and the extractor both receive the same controller and page, so insertion and
    // prefix extraction act on one document.
    super(
        new ContentInserterForAuthorPage(
            authorCtrl, authorEditorPage,
            message -> authorEditorPage
                .getAuthorAccess().getWorkspaceAccess().showErrorMessage(message),
            new ReadOnlyControllerImpl(authorEditorPage)),
        new OpenAIPrefixExtractorForAuthorPage(authorCtrl, authorEditorPage));
  }

}
