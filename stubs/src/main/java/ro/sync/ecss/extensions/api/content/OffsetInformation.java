/* Stand-in for the host editor's API type OffsetInformation: what lies at a document offset. */
package ro.sync.ecss.extensions.api.content;

import ro.sync.ecss.extensions.api.node.AuthorNode;

public class OffsetInformation {
  private final int positionType;
  private final AuthorNode nodeForMarkerOffset;
  private final AuthorNode nodeForOffset;

  public OffsetInformation(int positionType, AuthorNode nodeForMarkerOffset, AuthorNode nodeForOffset) {
    this.positionType = positionType;
    this.nodeForMarkerOffset = nodeForMarkerOffset;
    this.nodeForOffset = nodeForOffset;
  }

  /**
   * @return 0 in content, 1 on the start sentinel of a node, 2 on its end sentinel.
   */
  public int getPositionType() {
    return positionType;
  }

  /**
   * @return The node whose sentinel is at the offset, when the offset is on a sentinel.
   */
  public AuthorNode getNodeForMarkerOffset() {
    return nodeForMarkerOffset;
  }

  public AuthorNode getNodeForOffset() {
    return nodeForOffset;
  }
}
