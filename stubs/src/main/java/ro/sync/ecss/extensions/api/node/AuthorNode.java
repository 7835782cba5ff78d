/* Stand-in for the host editor's API type AuthorNode, members called by the plugin only. */
package ro.sync.ecss.extensions.api.node;

import java.net.URL;

import javax.swing.text.BadLocationException;

public interface AuthorNode {
  /** An element (other types: 2 document, 7 reference). */
  int NODE_TYPE_ELEMENT = 0;
  /** A processing instruction. */
  int NODE_TYPE_PI = 5;

  int getType();

  String getName();

  AuthorNode getParent();

  int getStartOffset();

  int getEndOffset();

  String getTextContent() throws BadLocationException;

  URL getXMLBaseURL();
}
