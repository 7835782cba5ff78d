package com.valtevik.positron.core.progress;

/**
 * Listener for task events.
 */
public interface TaskListener {
  /**
   * Task job started.
   */
  void taskStarted();
  
  /**
   * Task job finished.
   */
  void taskFinished();
  
  /**
   * Task was canceled.
   */
  void taskCanceled();
}
