/*
 * Shows progress text in a wrapping label that fills the row. Only updateMessage has an effect.
 * The cancel and task-lifecycle methods do nothing, and isCanceled always returns false.
 */
package com.valtevik.positron.eclipse.chat;

import com.valtevik.positron.core.progress.OperationProgressPresenter;

import java.awt.event.ActionListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import ro.sync.basic.util.Equaler;

/**
 * Implementation of the operation presenter component that displays the progress message in a label.
 */
public class OperationProgressPresenterImpl extends Label implements OperationProgressPresenter {
  /**
   * Constructor.
   * 
   * @param parent The parent.
   */
  public OperationProgressPresenterImpl(Composite parent) {
    super(parent, SWT.WRAP);
    GridData loadingLabelLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    // A fixed width hint lets SWT.WRAP break long messages instead of widening the layout.
    loadingLabelLayoutData.widthHint = 200;
    loadingLabelLayoutData.heightHint = SWT.DEFAULT;
    this.setLayoutData(loadingLabelLayoutData);
  }

  /**
   * SWT rejects subclasses of Label unless checkSubclass is overridden.
   */
  @Override
  protected void checkSubclass () {}
  
  @Override
  public void updateMessage(String message) {
    // Disposed labels and unchanged text are skipped, which avoids a redundant relayout on each
    // repeated message.
    if(!isDisposed() && !Equaler.verifyEquals(getText(), message)) {
      this.setText(message);
      this.setToolTipText(message);
    }
  }
  public void addCancelListener(ActionListener cancelListener) {
  }
  public void removeCancelListener(ActionListener cancelListener) {
  }
  public void showCancelButton(boolean canCancel) {
  }
  public void taskStarted() {
  }
  public void taskFinished() {
  }
  public void taskCanceled() {
  }
  public boolean isCanceled() {
    return false;
  }
}
