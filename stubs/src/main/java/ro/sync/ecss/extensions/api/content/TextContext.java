/* Stand-in for the host editor's API type TextContext: a run of text of the author document and the node holding it. */
package ro.sync.ecss.extensions.api.content;

import ro.sync.ecss.extensions.api.node.AuthorNode;

public class TextContext {
  private final CharSequence text;
  private final AuthorNode node;

  public TextContext(CharSequence text, AuthorNode node) {
    this.text = text;
    this.node = node;
  }

  public CharSequence getText() {
    return text;
  }

  public AuthorNode getNode() {
    return node;
  }
}
