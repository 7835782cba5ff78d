package com.valtevik.positron.plugin;

import com.valtevik.positron.core.openai.json.InsertHint;

import ro.sync.exml.workspace.api.editor.documenttype.DocumentTypeInformation;

/**
 * Helps insert text in the edited document.
 *
 */
public interface ContentInserter {

  /**
   * Replace the current selection with partial completion response.
   * 
   * @param completion          The completion response.
   * @param asMarkup            <code>true</code> to insert content as markup.
   * @param suggestionStart     The start position in the return completion where
   *                            the partial content starts.
   * @param suggestionEnd       The end position in the return completion where
   *                            the partial content ends.
   */
  public void replaceSelectionWithSuggestion(String completion,
      boolean asMarkup, int suggestionStart, int suggestionEnd);

  /**
   * Insert the preview fragment at specific document position using it as markup or text.
   * 
   * @param suggestionStart The start position of the AI suggestion.
   * @param suggestionEnd The end position of the AI suggestion.
   * @param completion The text completion.
   * @param insertHint The insert hint.
   * @param asMarkup <code>true</code> to insert content as markup.
   * @param shouldCreateNewDocument
   *          <code>true</code> to create a new document with the inserted content and
   *          <code>false</code> to update the current document
   */
  public void insert(
      int suggestionStart,
      int suggestionEnd, String completion, InsertHint insertHint,
      boolean asMarkup, boolean shouldCreateNewDocument);

  /**
   * Get information about the current caret offset in the underlying component.
   * @param withSelection <code>true</code> to return the selected text.
   * 
   * @return The current context info.
   */
  public ContextInfo getCurrentContextInfo(boolean withSelection);

  /**
   * @return The caret offset in the edited document.
   */
  public int getCaretOffset();

  /**
   * @return The content type for the document that the inserter is used, or <code>null</code>
   * if it is not available.
   */
  public String getContentType();

  /**
   * @return the document type for which the inserter is used.
   */
  public DocumentTypeInformation getDocumentType();
  
  /**
   * @return The document/document node capability controller.
   */
  public ReadOnlyController getReadOnlyController();

  /**
   * Do any cleanup needed on the inserter implementation.
   */
  public void cleanUp();
}
