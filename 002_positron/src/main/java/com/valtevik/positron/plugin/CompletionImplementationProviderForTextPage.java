package com.valtevik.positron.plugin;

import com.valtevik.positron.plugin.openai.OpenAIPrefixExtractorForTextPage;

import java.net.URL;

import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import ro.sync.exml.workspace.api.editor.documenttype.DocumentTypeInformation;

/**
 * Provider of completion implementation for the Text page editor.
 */
public class CompletionImplementationProviderForTextPage extends CompletionImplementationProvider {

  /**
   * Constructor.
   * 
   * @param document               Document.
   * @param textComponent          Text component.
   * @param dtInfo                 Document type information.
   * @param contentType            Content type
   * @param editorLocation         Editor location.
   * @param readOnlyController     Read only controller.
   */
  public CompletionImplementationProviderForTextPage(Document document, JTextComponent textComponent,
      DocumentTypeInformation dtInfo, String contentType, URL editorLocation, ReadOnlyController readOnlyController) {
    // The inserter and the prefix extractor are built over the same Document, so offsets the
    // extractor works with match the ones the inserter edits.
    super(new ContentInserterForTextPage(document, textComponent, dtInfo, contentType, editorLocation, readOnlyController),
          new OpenAIPrefixExtractorForTextPage(document));
  }
}
