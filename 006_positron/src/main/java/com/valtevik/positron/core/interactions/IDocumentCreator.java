package com.valtevik.positron.core.interactions;

import java.net.URL;

/**
 * Responsible to create new Author/Text documents.
 *
 */
public interface IDocumentCreator {
  
  /**
   * Create an URL that will represent a document in a new page in the current editor.
   * 
   * @param contentType Content type of the document to be opened.  
   * @param defaultValue  The default text to display in the input field.
   * @param initialContent The new content.
   * 
   * @return The URL of the created document.
   */
  URL createNewEditor(String contentType, String defaultValue, String initialContent);
}
