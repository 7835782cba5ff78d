/* Stand-in for the host editor's API type AuthorCaretEvent, members called by the plugin only. */
package ro.sync.ecss.extensions.api;

public class AuthorCaretEvent {
  private final int caretOffset;

  public AuthorCaretEvent(int caretOffset) {
    this.caretOffset = caretOffset;
  }

  public int getCaretOffset() {
    return caretOffset;
  }
}
