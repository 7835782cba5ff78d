/* Stand-in for the host editor's API type AuthorDocument, members called by the plugin only. */
package ro.sync.ecss.extensions.api.node;

public interface AuthorDocument extends AuthorParentNode {
  AuthorElement getRootElement();

  /**
   * @return The length of the document content.
   */
  int getLength();
}
