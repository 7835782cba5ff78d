/*
 * Shows progress messages as read-only text in a panel. Only updateMessage has an effect: the
 * cancel listener, cancel button and task lifecycle calls do nothing, and isCanceled always
 * returns false, so a task shown here cannot be cancelled from it.
 */
package com.valtevik.positron.plugin;

import com.valtevik.positron.core.progress.OperationProgressPresenter;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.Equaler;

/**
 * Progress presenter.
 */
public class OperationProgressPresenterImpl extends JPanel implements OperationProgressPresenter {
  
  /**
   * Logging facility.
   */
  private static final Logger logger = LoggerFactory.getLogger(OperationProgressPresenterImpl.class.getName());
  /**
   * Text.
   */
  private JTextComponent textPresenter = UIUtil.createTransparentTextArea(true);
  
  /**
   * Constructor.
   */
  public OperationProgressPresenterImpl() {
    setLayout(new BorderLayout());
    // The text component fills the whole panel; its minimum width is then set to one font size so
    // that a split pane can shrink the panel almost to nothing.
    this.add(textPresenter, BorderLayout.CENTER);
    
    // Enable proper collapsing of this component in a split pane
    textPresenter.setMinimumSize(new Dimension(textPresenter.getFont().getSize(), textPresenter.getMinimumSize().height));
  }
  
  @Override
  public void updateMessage(String message) {
    // Repeated identical messages are skipped, which avoids resetting the caret, tooltip and size
    // for no change.
    if (!Equaler.verifyEquals(textPresenter.getText(), message)) {
      try {
        textPresenter.setText(message);
        textPresenter.setToolTipText(message);
        // Moving the caret to 0 keeps the start of a long message in view.
        textPresenter.setCaretPosition(0);
        
        // Enable proper collapsing of this component in a split pane
        textPresenter.setMinimumSize(textPresenter.getPreferredSize());
      } catch (Exception e) {
        // Any failure while updating is only logged, so progress reporting never throws to its
        // caller.
        logger.error(String.valueOf(e), e);
      }
    }
  }

  @Override
  public void addCancelListener(ActionListener cancelListener) {
    // nothing
  }

  @Override
  public void removeCancelListener(ActionListener cancelListener) {
    // nothing
  }

  @Override
  public void showCancelButton(boolean show) {
    // nothing
  }

  @Override
  public void taskStarted() {
    // nothing
  }

  @Override
  public void taskFinished() {
    // nothing
  }

  @Override
  public boolean isCanceled() {
    // Always false, because this presenter offers no way to cancel.
    return false;
  }

  @Override
  public void taskCanceled() {
    //Do nothing.
  }
}
