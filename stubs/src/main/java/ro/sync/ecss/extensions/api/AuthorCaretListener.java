/* Stand-in for the host editor's API type AuthorCaretListener, members called by the plugin only. */
package ro.sync.ecss.extensions.api;

public interface AuthorCaretListener {
  void caretMoved(AuthorCaretEvent caretEvent);
}
