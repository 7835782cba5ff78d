package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.interactions.DocumentContentInteractor;

import java.util.function.Supplier;

/**
 * Function executor for tool functions that begin by accessing the content of a document.
 *
 */
public interface IDocumentAccessFunctionExecutor extends FunctionExecutor {
  /**
   * Shared reply for tools that need an open document. As an interface field it is implicitly
   * static and final, and implementers can use it without a qualifier.
   */
  public static final String NO_DOCUMENT_RESPONSE = "No document is opened in the application main editor area.";
  
  /**
   * Set an supplier for the Document Extractor interactor.
   * 
   * @param documentContentExtractorInteractor The supplier.
   */
  void setDocumentContentExtractorSupplier(Supplier<DocumentContentInteractor> documentContentExtractorInteractor);

  /**
   * Get the document content extractor if there is one available.
   * 
   * @return The document content extractor, or <code>null</code>.
   */
  DocumentContentInteractor getDocumentContentExtractor();
}
