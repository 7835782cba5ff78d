package com.valtevik.positron.actions.dialog.internal;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.valtevik.positron.core.auth.BrowserOpener;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.ui.LinkLabel;
import com.valtevik.positron.plugin.ui.MultilineLabel;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.LinkOpener;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Builds and shows a modal message dialog with an icon, a message, optional links and the OK and
 * Cancel buttons.
 */
public class MessageDialogBuilder {

  private final String title;
  private final DialogType dialogType;
  private String message = "";
  private Map<String, String> links;
  private String okButtonName;
  private String cancelButtonName;
  private boolean cancelButtonVisible = true;

  /**
   * Constructor.
   * 
   * @param title The dialog title.
   * @param dialogType The dialog type, which gives the icon.
   */
  public MessageDialogBuilder(String title, DialogType dialogType) {
    this.title = title;
    this.dialogType = dialogType;
  }

  public MessageDialogBuilder setMessage(String message) {
    this.message = message;
    return this;
  }

  /**
   * Set a question. The dialog shows it like a message.
   * 
   * @param message The question.
   * 
   * @return This builder.
   */
  public MessageDialogBuilder setQuestionMessage(String message) {
    return setMessage(message);
  }

  /**
   * @param links Link labels mapped to the URLs they open.
   * 
   * @return This builder.
   */
  public MessageDialogBuilder setLinks(Map<String, String> links) {
    this.links = links;
    return this;
  }

  public MessageDialogBuilder setOkButtonName(String okButtonName) {
    this.okButtonName = okButtonName;
    return this;
  }

  public MessageDialogBuilder setCancelButtonName(String cancelButtonName) {
    this.cancelButtonName = cancelButtonName;
    return this;
  }

  public MessageDialogBuilder setCancelButtonVisible(boolean cancelButtonVisible) {
    this.cancelButtonVisible = cancelButtonVisible;
    return this;
  }

  /**
   * Build the dialog and show it. Returns when the dialog is closed.
   * 
   * @return The closed dialog.
   */
  public MessageDialog buildAndShow() {
    MessageDialog dialog = new MessageDialog();
    dialog.setVisible(true);
    return dialog;
  }

  /**
   * The message dialog. The result is 1 when OK was pressed, 0 otherwise.
   */
  public class MessageDialog extends JDialog {

    private int result;

    private MessageDialog() {
      super((Frame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(), title, true);
      JPanel center = new JPanel();
      center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
      MultilineLabel messageLabel = new MultilineLabel(message);
      messageLabel.setColumns(40);
      center.add(messageLabel);
      if (links != null) {
        for (Map.Entry<String, String> link : links.entrySet()) {
          center.add(new LinkLabel(link.getKey()) {
            @Override
            public void performAction() {
              new LinkOpener(new BrowserOpener()).openLink(link.getValue());
            }
          });
        }
      }
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      Translator translator = Translator.getInstance();
      JButton ok = new JButton(okButtonName != null ? okButtonName : translator.getTranslation("OK"));
      ok.addActionListener(e -> close(1));
      buttons.add(ok);
      if (cancelButtonVisible) {
        JButton cancel = new JButton(cancelButtonName != null ? cancelButtonName : translator.getTranslation("Cancel"));
        cancel.addActionListener(e -> close(0));
        buttons.add(cancel);
      }
      JPanel content = new JPanel(new BorderLayout(10, 10));
      content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      content.add(new JLabel(IconsLoader.loadIcon(dialogType.getIconPath())), BorderLayout.WEST);
      content.add(center, BorderLayout.CENTER);
      content.add(buttons, BorderLayout.SOUTH);
      setContentPane(content);
      getRootPane().setDefaultButton(ok);
      pack();
      setLocationRelativeTo(getParent());
    }

    private void close(int result) {
      this.result = result;
      dispose();
    }

    /**
     * @return 1 when OK was pressed, 0 otherwise.
     */
    public int getResult() {
      return result;
    }
  }
}
