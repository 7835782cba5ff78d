package com.valtevik.positron.plugin.ui.progress;

import com.valtevik.positron.core.progress.OperationProgressPresenter;
import com.valtevik.positron.core.progress.ProgressWorker;
import com.valtevik.positron.core.progress.TaskListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A tracking of a long-running operation for UI tasks.
 * It shows messages in the status bar through the {@link OperationProgressPresenter} interface and
 * takes care of threading, updating the UI on the EDT.
 */
public class ProgressTracker {

 
  /**
   * The worker which runs the Runnable instances in a separate thread.
   */
  private ProgressWorker worker = null;

  private OperationProgressPresenter statusPanel;

  final ActionListener cancelListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      cancelProgress(true);
    }
  };

  private boolean inProgress;

  /**
   * Stores the status of cancellation: true for triggered manually by user, 
   * and false triggered otherwise (in case when the progress has finished or an exception has been thrown). 
   * The initial value is <code>null</code> indicating that the worker wasn't yet stopped.
   */
  private Boolean isCancelledByUser = null;
  
  public ProgressTracker(OperationProgressPresenter statusPanel) {
    this.statusPanel = statusPanel;
  }

  /**
   * Cancel everything that is progressing
   * @param isCanceledByUser if <code>true</code>, the cancellation is by user action, 
   * otherwise it is triggered internally by the tracker.
   */
  public void cancelProgress(boolean isCanceledByUser) {
    this.isCancelledByUser = isCanceledByUser;
    // Must only be called after startTracking, because worker is null until then; the flag is
    // stored before stopping so listeners see the reason.
    worker.stopProcessing();
  }
  
  public void startTracking(Runnable task, Runnable runWhenFinished) {
    // Each call replaces worker, so cancelProgress and isDone only reach the worker from the
    // latest start.
    worker = new ProgressWorker(task, runWhenFinished, new TaskListener() {
      public void taskStarted() {
        inProgress = true;
        // Reset on every start so a cancellation from an earlier run does not carry over.
        isCancelledByUser = null;
        statusPanel.taskStarted();
        // The cancel listener is attached only while a task runs and is detached on both finish
        // and cancel.
        statusPanel.addCancelListener(cancelListener);
      }

      public void taskFinished() {
        statusPanel.removeCancelListener(cancelListener);
        statusPanel.taskFinished();
        inProgress = false;
      }

      public void taskCanceled() {
        statusPanel.removeCancelListener(cancelListener);
        statusPanel.taskCanceled();
        inProgress = false;
      }
      
    });
    
    worker.execute();
  }
  
  public boolean isCanceled() {
    // Reports the presenter's state, not isCancelledByUser.
    return statusPanel.isCanceled();
  }
  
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
