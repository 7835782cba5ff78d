/* Stand-in for the host editor's API type AuthorParentNode, members called by the plugin only. */
package ro.sync.ecss.extensions.api.node;

import java.util.List;

public interface AuthorParentNode extends AuthorNode {
  List<AuthorNode> getContentNodes();
}
