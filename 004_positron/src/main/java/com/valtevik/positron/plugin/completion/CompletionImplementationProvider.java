package com.valtevik.positron.plugin.completion;

import com.valtevik.positron.core.interactions.ContentInserter;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;

/**
 * Provides features for the completion actions.
 */
public abstract class CompletionImplementationProvider {
  /**
   * Inserts content.
   */
  private ContentInserter inserter;
  /**
   * Extracts the prefix to complete.
   */
  private DocumentContentInteractor prefixExtractor;

  /**
   * Constructor.
   * 
   * @param inserter          Inserter 
   * @param prefixExtractor   Extracts the prefix to complete.
   */
  public CompletionImplementationProvider(
      ContentInserter inserter,
      DocumentContentInteractor prefixExtractor) {
    // Both values are fixed at construction and have no setters, so a new provider is needed to
    // change either one. A null argument is stored as given.
    this.inserter = inserter;
    this.prefixExtractor = prefixExtractor;
  }

  /**
   * @return  Inserts content.
   */
  public ContentInserter getCompletionInserter() {
    // Returns the inserter passed to the constructor, possibly null.
    return inserter;
  }

  /**
   * @return Extracts the prefix to complete.
   */
  public DocumentContentInteractor getPrefixExtractor() {
    // Returns the extractor passed to the constructor, possibly null.
    return prefixExtractor;
  }
}
