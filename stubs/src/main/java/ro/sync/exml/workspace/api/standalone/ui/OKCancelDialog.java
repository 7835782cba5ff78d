/* Stand-in for the host editor's API type OKCancelDialog: a Swing dialog with the OK and Cancel buttons. */
package ro.sync.exml.workspace.api.standalone.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class OKCancelDialog extends JDialog {
  public static final int RESULT_OK = 1;
  public static final int RESULT_CANCEL = 0;

  private final JButton okButton = new JButton("OK");
  private final JButton cancelButton = new JButton("Cancel");
  private final JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
  private int result = RESULT_CANCEL;
  /** The panel that subclasses fill, above the buttons. */
  private JPanel content;

  public OKCancelDialog(Frame parentFrame, String title, boolean modal) {
    super(parentFrame, title, modal);
    okButton.addActionListener(e -> doOK());
    cancelButton.addActionListener(e -> doCancel());
    buttonsPanel.add(okButton);
    buttonsPanel.add(cancelButton);
    super.getContentPane().setLayout(new BorderLayout());
    JPanel content = new JPanel(new BorderLayout());
    super.getContentPane().add(content, BorderLayout.CENTER);
    super.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
    this.content = content;
    getRootPane().setDefaultButton(okButton);
  }


  @Override
  public java.awt.Container getContentPane() {
    return content != null ? content : super.getContentPane();
  }

  protected void doOK() {
    result = RESULT_OK;
    dispose();
  }

  protected void doCancel() {
    result = RESULT_CANCEL;
    dispose();
  }

  public int getResult() {
    return result;
  }

  public JButton getOkButton() {
    return okButton;
  }

  public JButton getCancelButton() {
    return cancelButton;
  }

  public void setOkButtonText(String text) {
    okButton.setText(text);
  }

  public void setCancelButtonText(String text) {
    cancelButton.setText(text);
  }

  /** Sets the dialog location, relative to its parent. */
  protected void setDialogLocation() {
    setLocationRelativeTo(getParent());
  }

  @Override
  public void setVisible(boolean visible) {
    if (visible) {
      setDialogLocation();
    }
    super.setVisible(visible);
  }
}
