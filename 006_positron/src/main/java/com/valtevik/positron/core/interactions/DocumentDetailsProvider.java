package com.valtevik.positron.core.interactions;

import java.util.Optional;

/**
 * Provides details related to the document.
 */
public interface DocumentDetailsProvider {
  
  /**
   * Get document type name.
   * 
   * @return Document type name or <code>empty</code> Optional if not available.
   */
  Optional<String> getDocumentTypeName();
  
  /**
   * Gets the content type of the document.
   * 
   * @return  The document's content type or <code>empty</code> Optional if not available.
   */
  Optional<String> getContentType();

  /**
   * Gets the document URL.
   * 
   * @return The document's URL or <code>null</code>.
   */
  String getEditorLocation();
}
