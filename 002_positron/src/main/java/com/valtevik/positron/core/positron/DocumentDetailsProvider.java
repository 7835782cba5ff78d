package com.valtevik.positron.core.positron;

import java.util.Optional;

/**
 * Optional results are empty when the type is unknown. getEditorLocation falls back to the tab
 * name when the editor has no URL.
 */
public interface DocumentDetailsProvider {

  /**
   * Returns the document type name.
   * And empty optional if document type is not known or not associated with a document type.
   * 
   * @return Document type name.
   */
  Optional<String> getDocumentTypeName();

  /**
   * Returns the content type of the standalone document.
   * Empty optional if the document type is not known. 
   * 
   * @return The content type or empty.
   */
  Optional<String> getContentType();

  /**
   * 
   * Returns document name as URL for standalone. If editor has no URL associated, return tab name.
   *  
   * Returns URL as string.
   */
  String getEditorLocation();
 
}
