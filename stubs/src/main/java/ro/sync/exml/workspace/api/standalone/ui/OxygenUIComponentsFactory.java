/* Stand-in for the host editor's API type OxygenUIComponentsFactory: creates plain Swing components. */
package ro.sync.exml.workspace.api.standalone.ui;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolTip;
import javax.swing.table.TableModel;

public class OxygenUIComponentsFactory {
  public static JButton createButton(Action action) {
    return new Button(action);
  }

  public static ToolbarButton createToolbarButton(Action action, boolean showText) {
    return new ToolbarButton(action, showText);
  }

  public static JToggleButton createToolbarToggleButton(Action action, boolean showText) {
    JToggleButton button = new JToggleButton(action);
    if (!showText && button.getIcon() != null) {
      button.setHideActionText(true);
    }
    return button;
  }

  public static SplitMenuButton createSplitMenuButton(String text, Icon icon, boolean hasSplitAction,
      boolean flatButton, boolean showArrow, boolean isToolbarButton) {
    return new SplitMenuButton(text, icon, hasSplitAction, flatButton, showArrow, isToolbarButton);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public static JComboBox createComboBox(ComboBoxModel model) {
    return new JComboBox(model);
  }

  public static JEditorPane createHTMLEditorPane(String text, boolean editable) {
    JEditorPane pane = new JEditorPane("text/html", text);
    pane.setEditable(editable);
    return pane;
  }

  public static Menu createMenu(String text) {
    return new Menu(text);
  }

  public static JMenuItem createMenuItem(Action action) {
    return new JMenuItem(action);
  }

  /**
   * The bold flag is ignored in this stub, so the label always keeps the text area's default font,
   * unlike the host, which makes the label bold when asked.
   */
  public static JComponent createMultilineLabel(String text, boolean bold) {
    JTextArea label = new JTextArea(text);
    label.setEditable(false);
    label.setLineWrap(true);
    label.setWrapStyleWord(true);
    label.setOpaque(false);
    return label;
  }

  public static PopupMenu createPopupMenu() {
    return new PopupMenu();
  }

  public static JScrollPane createScrollPane(Component view, int verticalPolicy, int horizontalPolicy) {
    return new JScrollPane(view, verticalPolicy, horizontalPolicy);
  }

  public static JTable createTable(TableModel model) {
    return new JTable(model);
  }

  /** Creates a text area; the content type is kept as a client property. */
  public static JTextArea createTextArea(String contentType) {
    JTextArea area = new JTextArea();
    area.putClientProperty("contentType", contentType);
    return area;
  }

  public static void changeContentType(JTextArea textArea, String contentType) {
    textArea.putClientProperty("contentType", contentType);
  }

  public static TextField createTextField() {
    return new TextField();
  }

  /**
   * This stub only links the new tooltip to the component and never installs it, so the component
   * keeps its usual single-line tooltip, unlike the host.
   */
  public static JToolTip installMultilineTooltip(JComponent component) {
    JToolTip toolTip = new JToolTip();
    toolTip.setComponent(component);
    return toolTip;
  }

}
