/* Stand-in for the host editor's API type ContentInterval: an interval of document offsets. */
package ro.sync.ecss.extensions.api;

public class ContentInterval {
  private final int startOffset;
  private final int endOffset;

  public ContentInterval(int startOffset, int endOffset) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public int getEndOffset() {
    return endOffset;
  }
}
