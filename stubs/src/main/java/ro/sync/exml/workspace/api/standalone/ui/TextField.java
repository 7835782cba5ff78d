/* Stand-in for the host editor's API type TextField: a plain Swing text field. */
package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.JTextField;

public class TextField extends JTextField {
  public TextField() {
    super();
  }

  public TextField(String text) {
    super(text);
  }

  public void setWidthLimit(int widthLimit) {
    setColumns(widthLimit);
  }
}
