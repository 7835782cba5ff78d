/* Stand-in for the host editor's API exception XPathException. */
package ro.sync.exml.workspace.api.editor.page.text.xml;

public class XPathException extends Exception {
  private static final long serialVersionUID = 1L;

  public XPathException(String message) {
    super(message);
  }
}
