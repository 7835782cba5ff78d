/*
 * Shows one status line next to a Stop button and keeps a cancel flag for a running task.
 * taskStarted clears the flag and shows the button. Pressing Stop or calling taskCanceled sets the
 * flag, and callers poll it through isCanceled. taskFinished only hides the button, so the flag
 * keeps its value until the next taskStarted. Callers can also add their own listeners to the
 * button.
 */
package com.valtevik.positron.plugin;

import com.valtevik.positron.plugin.util.TextUtils;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.Equaler;

public class OperationProgressPresenterImpl extends JPanel implements OperationProgressPresenter {
  private static final Logger logger = LoggerFactory.getLogger(OperationProgressPresenterImpl.class.getName());
  private JTextComponent textPresenter = UIUtil.createTransparentTextArea(false);
  private JButton cancelButton = new JButton("Stop");
  /**
   * Set by the Stop button's listener, taskStarted and taskCanceled, and read through
   * isCanceled().
   */
  boolean isCanceled;
  
  public OperationProgressPresenterImpl() {
    setLayout(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = new Insets(0, 0, 0, 0);
    
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.WEST;
    add(textPresenter, constraints);
    constraints.gridx ++;
    constraints.weightx = 0.0; // only text area expands horizontally
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.EAST;
    add(cancelButton, constraints);
    
    // The button stays hidden until a task starts or showCancelButton(true) is called.
    cancelButton.setVisible(false);
    
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        isCanceled = true;
      }
    });
    // The button is hidden when the preferred size is measured, so the height is pinned to the
    // button's height to keep the panel the same height when the button appears.
    Dimension preferredSize = getPreferredSize();
    setPreferredSize(new Dimension(preferredSize.width, cancelButton.getPreferredSize().height));
  }
  
  @Override
  public void updateMessage(String message) {
    // Skips the update when the text already shown equals the incoming message.
    if (!Equaler.verifyEquals(textPresenter.getText(), message)) {
      try {
        textPresenter.setText(TextUtils.filterMessageStatusText(message));
        // Allows showing complete text on tooltip.
        textPresenter.setToolTipText(message);
        // Moves the caret to the start so the beginning of a long message stays in view.
        textPresenter.setCaretPosition(0);
      } catch (Exception e) {
        // Failures while updating are logged and not passed to the caller.
        logger.error(e.getMessage(), e);
      }
    }

    
  }

  @Override
  public void addCancelListener(ActionListener actionListener) {
    cancelButton.addActionListener(actionListener);
  }

  @Override
  public void removeCancelListener(ActionListener actionListener) {
    cancelButton.removeActionListener(actionListener);
  }

  @Override
  public void showCancelButton(boolean b) {
    cancelButton.setVisible(b);
  }
  
  @Override
  public void taskStarted() {
    isCanceled = false;
    cancelButton.setVisible(true);
  }

  @Override
  public void taskFinished() {
      // Leaves isCanceled as it is.
      cancelButton.setVisible(false);
    
  }

  @Override
  public void taskCanceled() {
    // Sets the flag even when Stop was never pressed.
    isCanceled = true;
    cancelButton.setVisible(false);
  }

  @Override
  public boolean isCanceled() {
    return isCanceled;
  }

}
