/* Stand-in for the host editor's API type Menu: a plain Swing menu. */
package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.JMenu;

public class Menu extends JMenu {
  public Menu(String text) {
    super(text);
  }
}
