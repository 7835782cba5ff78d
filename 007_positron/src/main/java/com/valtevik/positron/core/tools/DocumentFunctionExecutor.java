package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.interactions.DocumentContentExtractor;

import java.util.function.Supplier;

/**
 * Function executor capable of operating on the current main document.
 * 
 *
 */
public interface DocumentFunctionExecutor extends FunctionExecutor {
  
  /**
   * Set the supplier for the pertinent document content extractor for the main editor.
   *  
   * @param documentContentExtractorSupplier A supplier for the document content extractor for the open document.
   */
  public void setDocumentContentExtractorSupplier(Supplier<DocumentContentExtractor> documentContentExtractorSupplier);
}
