/*
 * Builds the text-page completion provider by giving its superclass a text-page content inserter
 * and a text-page prefix extractor, both bound to the given page.
 */
package com.valtevik.positron.plugin.completion.text;

import com.valtevik.positron.core.interactions.ReadOnlyControllerImpl;
import com.valtevik.positron.core.interactions.textpage.PrefixExtractorForTextPage;
import com.valtevik.positron.core.interactions.textpage.TextXPathEffector;
import com.valtevik.positron.plugin.completion.CompletionImplementationProvider;

import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;

public class CompletionImplementationProviderForTextPage extends CompletionImplementationProvider {
  public CompletionImplementationProviderForTextPage(WSTextEditorPage textEditorPage) {
          // The inserter and the extractor each get a separate TextXPathEffector over the same
          // page, so they share no evaluator object.
          super(new ContentInserterForTextPage(
                  textEditorPage, new ReadOnlyControllerImpl(textEditorPage),new TextXPathEffector(textEditorPage)),
              new PrefixExtractorForTextPage(textEditorPage, new TextXPathEffector(textEditorPage))
          );
      }
  
}
