package com.valtevik.positron.core.progress;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A helper for tracking the progress of an operation.
 *
 */
public class ProgressTracker {
  /**
   * This is null until startTracking is called. Calling cancelProgress or isDone before then
   * throws NullPointerException.
   */
  private ProgressWorker worker = null;
  /**
   * Panel presenting the progress.
   */
  private OperationProgressPresenter statusPanel;
  /**
   * Listens to cancel events from the panel.
   */
  final ActionListener cancelListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      // A click on the panel's cancel button counts as a cancellation by the user.
      cancelProgress(true);
    }
  };
  /**
   * Is there a task running or not?
   */
  private boolean inProgress;
  /**
   * Was the operation canceled by the user.
   */
  private Boolean isCancelledByUser = null;
  
  
  /**
   * Constructor.
   * 
   * @param statusPanel Panel displaying the progress.
   */
  public ProgressTracker(OperationProgressPresenter statusPanel) {
    this.statusPanel = statusPanel;
  }

  public void cancelProgress(boolean byUser) {
    // The flag is set before stopping, so the taskCanceled callback that follows already sees it.
    isCancelledByUser = byUser;
    worker.stopProcessing();
  }
  
  public void startTracking(Runnable runOnThread, Runnable onFinish) {
    worker = new ProgressWorker(
        runOnThread, 
        onFinish,
        new TaskListener() {
          @Override
          public void taskStarted() {
            // A new task is running now.
            inProgress = true;
            // Reset this value.
            isCancelledByUser = null;
            
            statusPanel.taskStarted();
            // The listener stays attached only while a task runs. A canceled task can get both
            // taskCanceled and taskFinished, so removal may happen twice.
            statusPanel.addCancelListener(cancelListener);
          }
          
          @Override
          public void taskFinished() {
            statusPanel.removeCancelListener(cancelListener);
            statusPanel.taskFinished();
            // No task is running.
            inProgress = false;
          }
          
          @Override
          public void taskCanceled() {
            statusPanel.removeCancelListener(cancelListener);
            statusPanel.taskCanceled();
            // No task is running.
            inProgress = false;
          }
        });
    worker.execute();
  }
  
  /**
   * @return <code>true</code> if the operation was canceled.
   */
  public boolean isCanceled() {
    return statusPanel.isCanceled();
  }
  
  /**
   * Null means there was no cancel since the last start. Otherwise the value tells whether the
   * user caused it.
   */
  public Boolean isCancelledByUser() {
    return isCancelledByUser;
  }
  
  public boolean isInProgress() {
    return inProgress;
  }
  
  public boolean isDone() {
    return worker.isDone();
  }
}
