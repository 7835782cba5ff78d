/* Stand-in for the host editor's API type WSXMLTextNodeRange, members called by the plugin only. */
package ro.sync.exml.workspace.api.editor.page.text.xml;

public interface WSXMLTextNodeRange {
  int getStartLine();

  int getStartColumn();

  int getEndLine();

  int getEndColumn();
}
