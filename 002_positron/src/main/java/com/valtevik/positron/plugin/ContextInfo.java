package com.valtevik.positron.plugin;

/**
 * Context info.
 */
public class ContextInfo {
  
  private final String usableContent;
  
  /**
   * The field keeps its name as spelled. The getter exposes it as getStartOffset.
   */
  private final int startOffeset;
  
  private final int endOffset;
  
  /**
   * Constructor.
   * @param usableContent  Content.
   * @param startOffeset  Start offset off the context.
   * @param endOffset  End offset of the context.
   */
  public ContextInfo(String usableContent, int startOffeset, int endOffset) {
    this.usableContent = usableContent;
    this.startOffeset = startOffeset;
    this.endOffset = endOffset;
  }
  
  /**
   * @return  Text of the current selection.
   */
  public String getUsableContent() {
    return usableContent;
  }
  
  /**
   * @return  The start offset in the current page.
   */
  public int getStartOffset() {
    return startOffeset;
  }

  /**
   * @return  The end offset in the current page.
   */
  public int getEndOffset() {
    return endOffset;
  }

  @Override
  public String toString() {
    return String.format("ContextInfo [usableContent=%s, startOffeset=%s, endOffset=%s]", usableContent, startOffeset, endOffset);
  }
  
  /**
   * @return <code>true</code> if the content is missing or contains only whitespace.
   */
  public boolean isEmpty() {
    // Null or whitespace-only content counts as empty: "  \n" gives true.
    return (this.usableContent == null || this.usableContent.trim().isEmpty());
  }
}
