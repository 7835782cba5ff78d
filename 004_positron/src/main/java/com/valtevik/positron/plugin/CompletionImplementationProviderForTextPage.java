package com.valtevik.positron.plugin;

import com.valtevik.positron.plugin.openai.OpenAIPrefixExtractorForTextPage;

import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import ro.sync.exml.workspace.api.editor.documenttype.DocumentTypeInformation;

/**
 * This provider is given by the plugin, to be used and asked for a prefix extractor and completion
 * inserter.
 *
 */
public class CompletionImplementationProviderForTextPage extends CompletionImplementationProvider {

  public CompletionImplementationProviderForTextPage(Document document,
      JTextComponent textComponent, DocumentTypeInformation dtInfo,
      String contentType, ReadOnlyController readOnlyController) {
    // The inserter and the prefix extractor work on the same Document, so the prefix is read from
    // the text the completion goes into. contentType is passed on unchanged.
    super(new ContentInserterForTextPage(document, textComponent, dtInfo, contentType, readOnlyController),
        new OpenAIPrefixExtractorForTextPage(document));
  }
}
