/* Stand-in for the host editor's API type TextDocumentController, members called by the plugin only. */
package ro.sync.exml.workspace.api.editor.page.text.xml;

import javax.swing.text.BadLocationException;

import ro.sync.exml.editor.xmleditor.operations.context.RelativeInsertPosition;

public interface TextDocumentController {
  void insertXMLFragment(String xmlFragment, int offset) throws TextOperationException, BadLocationException;

  void insertXMLFragment(String xmlFragment, String xpathLocation, RelativeInsertPosition relativePosition)
      throws TextOperationException, XPathException;
}
