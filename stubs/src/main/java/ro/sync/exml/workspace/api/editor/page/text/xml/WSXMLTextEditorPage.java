/* Stand-in for the host editor's API type WSXMLTextEditorPage, members called by the plugin only. */
package ro.sync.exml.workspace.api.editor.page.text.xml;

import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;

public interface WSXMLTextEditorPage extends WSTextEditorPage {
  WSXMLTextNodeRange[] findElementsByXPath(String xpathExpression) throws XPathException;

  Object[] evaluateXPath(String xpathExpression) throws XPathException;

  TextDocumentController getDocumentController();
}
