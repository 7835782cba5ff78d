/* Stand-in for the host editor's API type AuthorDocumentFragment, members called by the plugin only. */
package ro.sync.ecss.extensions.api.node;

public interface AuthorDocumentFragment {
  /**
   * @return The length of the fragment content.
   */
  int getLength();
}
