package com.valtevik.positron.plugin.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A dialog with the OK, Other and Cancel buttons. The result is 1 for OK, 2 for Other
 * and 0 for Cancel or when the dialog is closed.
 */
public class OKOtherAndCancelDialog extends JDialog {

  private final JButton okButton = new JButton("OK");
  private final JButton otherButton = new JButton("Other");
  private final JButton cancelButton = new JButton("Cancel");
  private final JPanel contentPanel = new JPanel(new BorderLayout());
  private int result;

  /**
   * Constructor.
   * 
   * @param parent The parent frame.
   * @param title The title.
   * @param modal <code>true</code> for a modal dialog.
   */
  public OKOtherAndCancelDialog(Frame parent, String title, boolean modal) {
    super(parent, title, modal);
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    okButton.addActionListener(e -> close(1));
    otherButton.addActionListener(e -> close(2));
    cancelButton.addActionListener(e -> close(0));
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        result = 0;
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(okButton);
    buttons.add(otherButton);
    buttons.add(cancelButton);
    contentPanel.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
    getContentPane().add(contentPanel, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
  }

  private void close(int result) {
    this.result = result;
    dispose();
  }

  public JButton getOKButton() {
    return okButton;
  }

  public JButton getOtherButton() {
    return otherButton;
  }

  public JButton getCancelButton() {
    return cancelButton;
  }

  public void setOKButtonText(String text) {
    okButton.setText(text);
  }

  public void setOtherButtonText(String text) {
    otherButton.setText(text);
  }

  public void setCancelButtonText(String text) {
    cancelButton.setText(text);
  }

  /**
   * @return 1 for OK, 2 for Other, 0 for Cancel or close.
   */
  public int getResult() {
    return result;
  }

  /**
   * @return The panel that holds the dialog content.
   */
  public JPanel getContentPanel() {
    return contentPanel;
  }
}
