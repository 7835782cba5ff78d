package com.valtevik.positron.plugin;

/**
 * Provides both an editor-specific prefix extractor and completion inserter.
 * 
 *
 */
public abstract class CompletionImplementationProvider {


  /**
   * Both are set once by the constructor and never reassigned here. Subclasses supply the
   * editor-specific pair, and the getters return these same instances.
   */
  private ContentInserter inserter;
  private PrefixExtractor prefixExtractor;

  /**
   * Constructor.
   * 
   * @param inserter       Completion inserter.
   * @param prefixExtractor Prefix extractor.
   */
  public CompletionImplementationProvider(ContentInserter inserter,
      PrefixExtractor prefixExtractor) {
    this.inserter = inserter;
    this.prefixExtractor = prefixExtractor;
  }


  /**
   * @return The completion inserter.
   */
  public ContentInserter getCompletionInserter() {
    return inserter;
  }

  /**
   * @return The prefix extractor.
   */
  public PrefixExtractor getPrefixExtractor() {
    return prefixExtractor;
  }


}
