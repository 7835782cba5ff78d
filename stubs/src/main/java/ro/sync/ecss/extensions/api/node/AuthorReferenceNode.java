/* Stand-in for the host editor's API type AuthorReferenceNode: a node holding referenced content. */
package ro.sync.ecss.extensions.api.node;

public interface AuthorReferenceNode extends AuthorParentNode {
}
