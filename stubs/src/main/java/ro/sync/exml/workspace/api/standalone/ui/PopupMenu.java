/* Stand-in for the host editor's API type PopupMenu: a plain Swing popup menu. */
package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.JPopupMenu;

public class PopupMenu extends JPopupMenu {
}
