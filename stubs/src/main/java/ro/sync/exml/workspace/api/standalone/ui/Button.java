/* Stand-in for the host editor's API type Button: a plain Swing button. */
package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.Action;
import javax.swing.JButton;

public class Button extends JButton {
  public Button() {
    super();
  }

  public Button(String text) {
    super(text);
  }

  public Button(Action action) {
    super(action);
  }
}
