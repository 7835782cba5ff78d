/* Stand-in for the host editor's API type SplitMenuButton: a button that opens its popup menu when pressed. */
package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class SplitMenuButton extends JButton {
  private final JPopupMenu popupMenu = new JPopupMenu();

  public SplitMenuButton(String text, Icon icon, boolean hasSplitAction, boolean flatButton,
      boolean showArrow, boolean isToolbarButton) {
    super(text, icon);
    setFocusable(false);
    addActionListener(e -> showPopupMenu());
  }

  /** Shows the popup menu under the button. */
  public void showPopupMenu() {
    // A menu filled by its listeners when it opens is shown even while empty.
    if ((popupMenu.getComponentCount() > 0 || popupMenu.getPopupMenuListeners().length > 0) && isShowing()) {
      java.awt.Point origin = getPopupMenuOrigin();
      popupMenu.show(this, origin.x, origin.y);
    }
  }

  public JPopupMenu getPopupMenu() {
    return popupMenu;
  }

  public void addSeparator() {
    popupMenu.addSeparator();
  }

  public void removeAll() {
    popupMenu.removeAll();
  }

  public JMenuItem add(Action action) {
    return popupMenu.add(action);
  }

  public JMenuItem add(JMenuItem item) {
    return popupMenu.add(item);
  }

  public void addMenuListener(javax.swing.event.MenuListener listener) {
    popupMenu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
        listener.menuSelected(new javax.swing.event.MenuEvent(SplitMenuButton.this));
      }

      @Override
      public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
        listener.menuDeselected(new javax.swing.event.MenuEvent(SplitMenuButton.this));
      }

      @Override
      public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {
        listener.menuCanceled(new javax.swing.event.MenuEvent(SplitMenuButton.this));
      }
    });
  }

  public void setMenuActions(java.util.List<javax.swing.AbstractAction> actions) {
    popupMenu.removeAll();
    actions.forEach(popupMenu::add);
  }

  /** Where the popup menu opens, relative to the button. */
  protected java.awt.Point getPopupMenuOrigin() {
    return new java.awt.Point(0, getHeight());
  }
}
