/* Stand-in for the host editor's API type AuthorElement, members called by the plugin only. */
package ro.sync.ecss.extensions.api.node;

public interface AuthorElement extends AuthorParentNode {
  /**
   * @return The attribute value, or <code>null</code> when the element has no such attribute.
   */
  AttrValue getAttribute(String qName);

  int getAttributesCount();

  /**
   * @return The qualified name of the attribute at the index.
   */
  String getAttributeAtIndex(int index);

  /**
   * @return The namespace bound to the prefix in the scope of this element.
   */
  String getAttributeNamespace(String prefix);
}
