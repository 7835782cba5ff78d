/* Stand-in for the host editor's API type ToolbarButton: a flat Swing button that shows the text only when asked. */
package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.Action;
import javax.swing.JButton;

public class ToolbarButton extends JButton {
  public ToolbarButton(Action action, boolean showText) {
    super(action);
    if (!showText && getIcon() != null) {
      setText(null);
      setHideActionText(true);
    }
    setFocusable(false);
    setBorderPainted(false);
    setContentAreaFilled(false);
  }
}
