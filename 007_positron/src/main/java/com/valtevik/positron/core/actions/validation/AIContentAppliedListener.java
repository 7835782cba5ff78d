package com.valtevik.positron.core.actions.validation;

/**
 * Interface for listeners that are notified when AI-generated content has been applied to a document.
 * <p>
 * Implementations of this interface can perform post-application actions such as validation,
 * auditing, or additional processing on the modified content.
 */
public interface AIContentAppliedListener {
  /**
   * Called when a specific portion of AI-generated content has been applied to a document.
   *
   * @param documentUrl The URL of the document that was modified
   * @param startOffset The start offset of the content that was replaced
   * @param endOffset The end offset of the content that was replaced
   * @param appliedContent The new content that was applied
   */
  void aiContentApplied(String documentUrl, int startOffset, int endOffset, String appliedContent);
  
  /**
   * Called when AI-generated content has been applied to an entire document.
   *
   * @param documentUrl The URL of the document that was modified
   */
  void aiContentApplied(String documentUrl);
}
