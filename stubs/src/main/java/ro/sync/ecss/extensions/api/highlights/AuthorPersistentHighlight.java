/* Stand-in for the host editor's API type AuthorPersistentHighlight, members called by the plugin only. */
package ro.sync.ecss.extensions.api.highlights;

public interface AuthorPersistentHighlight {
  enum PersistentHighlightType {
    COMMENT,
    CUSTOM_HIGHLIGHT
  }

  PersistentHighlightType getType();

  String getProperty(String name);

  int getStartOffset();

  int getEndOffset();
}
