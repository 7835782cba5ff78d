package com.valtevik.positron.core.progress;

import java.util.Objects;

import javax.swing.SwingWorker;

/**
 * Runs a Runnable on a SwingWorker background thread. taskStarted and taskFinished are called on
 * that thread, not on the event dispatch thread.
 */
public class ProgressWorker extends SwingWorker<Void, Void> {

  /**
   * The listener attached to this worker.
   */
  private TaskListener taskListener;

  /**
   * The execution to execute on another thread.
   */
  private Runnable runOnThread;
  
  /**
   * Runnable to run after the task is finished.
   */
  private Runnable runAfterProgressIsDone;

  
  /**
   * Constructor.
   * 
   * @param toExecuteOnThread The execution to execute on another thread.
   * @param runAfterProgressIsDone Runnable to run after the progress is finished (also in case of cancel or exception).
   * @param taskListener The listener attached to this worker.
   */
	public ProgressWorker(Runnable toExecuteOnThread, Runnable runAfterProgressIsDone, TaskListener taskListener) {
		runOnThread = Objects.requireNonNull(toExecuteOnThread);
		this.runAfterProgressIsDone = Objects.requireNonNull(runAfterProgressIsDone);
		this.taskListener = Objects.requireNonNull(taskListener);
	}

	/**
	 * Executes the job.
	 * 
	 * @throws Exception When a problem occurs.
	 */
  @Override
  protected Void doInBackground() throws Exception {
    try { 
      taskListener.taskStarted();
      
      runOnThread.run();
    } finally {
      // In a finally block so the finish event is reported even when the task throws or is
      // interrupted.
      taskListener.taskFinished();
    }
    return null;
  }
 
  /**
   * Stops the processing.
   */
  public void stopProcessing() {
    try {
      // cancel(true) interrupts the worker thread. taskCanceled is reported even if cancel throws,
      // and doInBackground may still report taskFinished afterwards.
      cancel(true);
    } finally {
      taskListener.taskCanceled();
    }
  }
  
  @Override
  protected void done() {
	  // SwingWorker calls done() on the event dispatch thread after normal completion,
	  // cancellation or an exception.
	  runAfterProgressIsDone.run();
  }
}
