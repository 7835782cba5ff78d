/*
 * Base for tools that read the open document, holding two suppliers set from outside. Each getter
 * calls its supplier at call time rather than caching, so subclasses see the current interactor
 * and session, and get null when no supplier was set.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.interactions.DocumentContentInteractor;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Base document utils function executor.
 */
public abstract class DocumentAccessFunctionExecutor implements IDocumentAccessFunctionExecutor, IContextInfoInteractorFunctionExecutor {

  /**
   * To access document content.
   */
  private Supplier<DocumentContentInteractor> docExtractorSupplier;
  
  /**
   * Extractor session supplier.
   */
  private Supplier<ContextInfoSession> contextInfoSessionSupplier;
  
  @Override
  public void setDocumentContentExtractorSupplier(Supplier<DocumentContentInteractor> docExtractorSuplier) {
    this.docExtractorSupplier = docExtractorSuplier;
  }

  @Override
  public DocumentContentInteractor getDocumentContentExtractor() {
    DocumentContentInteractor documentContentExtractor = null;
    if (docExtractorSupplier != null) {
      // The supplier is called on every get; a null supplier yields null, which subclasses must
      // check.
      documentContentExtractor = docExtractorSupplier.get();
    }
    return documentContentExtractor;
  }
  
  @Override
  public void setContextInfoSessionSupplier(Supplier<ContextInfoSession> contextInfoSessionSupplier) {
    this.contextInfoSessionSupplier = contextInfoSessionSupplier;
  }
  
  @Override
  public ContextInfoSession getContextInfoSession() {
    // Null both when no supplier was set and when the supplier itself returns null.
    return Optional.ofNullable(contextInfoSessionSupplier)
        .map(Supplier::get)
        .orElse(null);
  }
}
