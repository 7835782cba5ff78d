/* Stand-in for the host editor's API type TextOperationException, members called by the plugin only. */
package ro.sync.exml.workspace.api.editor.page.text.xml;

public class TextOperationException extends Exception {
  public TextOperationException(String message) {
    super(message);
  }
}
