/*
 * Builds a completion provider for a text editor page by pairing an inserter, which writes
 * suggestions with read-only checks, with an extractor that reads prefixes from the same page.
 */
package com.valtevik.positron.eclipse.completion.text;

import com.valtevik.positron.core.interactions.textpage.TextXPathEffector;
import com.valtevik.positron.eclipse.completion.ReadOnlyControllerImpl;
import com.valtevik.positron.plugin.completion.CompletionImplementationProvider;

import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;

/**
 * Completion Implementation Provider for a text page.
 */
public class CompletionImplementationProviderForTextPage extends CompletionImplementationProvider {

	/**
	 * Constructor.
	 * 
	 * @param textEditorPage The text editor page.
	 */
	public CompletionImplementationProviderForTextPage(WSTextEditorPage textEditorPage) {
		// The inserter and the extractor each get their own TextXPathEffector instance over the
		// same page.
		super(new ContentInserterForTextPage(textEditorPage, new ReadOnlyControllerImpl(textEditorPage),
				new TextXPathEffector(textEditorPage)),
				new PrefixExtractorForTextPage(textEditorPage, new TextXPathEffector(textEditorPage)));
	}

}
