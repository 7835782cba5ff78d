package com.valtevik.positron.core.interactions;

/**
 * Context metadata information.
 *
 */
public class ContextInfo {
  /**
   * Usable content;
   */
  private final String usableContent;
  
  /**
   * Start offset.
   */
  private final int startOffset;
  
  /**
   * End offset.
   */
  private final int endOffset;

  /**
   * Constructor.
   * 
   * @param usableContent Content usable.
   * @param startOffeset  Start offset.
   * @param endOffset     End offset.
   */
  public ContextInfo(String usableContent, int startOffeset, int endOffset) {
    // Offsets are stored as given. Nothing checks that start is not after end or that they fit the
    // content.
    this.usableContent = usableContent;
    this.startOffset = startOffeset;
    this.endOffset = endOffset;
  }

  /**
   * @return the usableContent
   */
  public String getUsableContent() {
    return usableContent;
  }

  /**
   * @return the startOffset
   */
  public int getStartOffset() {
    return startOffset;
  }

  /**
   * @return the endOffset
   */
  public int getEndOffset() {
    return endOffset;
  }

  @Override
  public String toString() {
    return String.format("ContextInfo [usableContent=%s, startOffeset=%s, endOffset=%s]", usableContent,
        startOffset, endOffset);
  }
  
  /**
   * Returns <code>true</code> if the usable content is <code>null</code> or empty string or only space characters.
   */
  public boolean isEmpty() {
    // Whitespace-only content counts as empty, for example "  \n" trims to "". A null content
    // returns true instead of throwing.
    return usableContent == null || usableContent.trim().isEmpty();
  }

  
}
