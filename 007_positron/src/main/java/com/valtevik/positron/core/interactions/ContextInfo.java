package com.valtevik.positron.core.interactions;

/**
 * Obtain context information.
 */
public class ContextInfo {

  /**
   * Empty context info.
   */
  public static final ContextInfo EMPTY_CONTEXT_INFO = new ContextInfo("", 0, 0);
  /**
   * Usable content that can be sent to the AI.
   * Use it via {@link #getUsableContent()} in order to ensure proper null checks.
   */
  private final String usableContent;
  
  /**
   * Start offset of the context.
   */
  private final int startOffset;
  
  /**
   * End offset of the context.
   */
  private final int endOffset;

  /**
   * Constructor.
   *
   * @param usableContent  Usable content that can be sent to the AI.
   * @param startOffset    Start offset of the context.
   * @param endOffset      End offset of the context.
   */
  public ContextInfo(String usableContent, int startOffset, int endOffset) {
    this.usableContent = usableContent;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }
  
  /**
   * @return Usable content that can be sent to the AI.
   */
  public String getUsableContent() {
    // A null content is reported as an empty string, so callers need no null check; toString still
    // prints the raw value.
    return usableContent == null ? "" : usableContent;
  }

  /**
   * @return Start offset of the context.
   */
  public int getStartOffset() {
    return startOffset;
  }

  /**
   * @return End offset of the context.
   */
  public int getEndOffset() {
    return endOffset;
  }

  @Override
  public String toString() {
    return String.format("ContextInfo [usableContent=%s, startOffset=%s, endOffset=%s]", usableContent, startOffset, endOffset);
  }
  
  /**
   * @return <code>true</code> if the usable content is empty.
   */
  public boolean isEmpty() {
    // Whitespace-only content counts as empty, so isEmpty can be true while getUsableContent
    // returns a non-empty string such as three spaces.
    return usableContent == null || usableContent.trim().isEmpty();
  }
}
