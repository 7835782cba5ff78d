package com.valtevik.positron.core.progress;

import java.awt.event.ActionListener;

/**
 * A progress UI that also receives the task events. ProgressTracker forwards its worker's start,
 * finish and cancel events here.
 */
public interface OperationProgressPresenter extends TaskListener {
  /**
   * Updates the message displayed in the progress panel.
   * 
   * @param message The new message.
   */
  void updateMessage(String message);

  /**
   * Adds a listener for the cancel button.
   * 
   * @param listener The listener to add.
   */
  void addCancelListener(ActionListener listener);

  /**
   * Removes a listener from the cancel button.
   * 
   * @param listener the listener to remove.
   */
  void removeCancelListener(ActionListener listener);

  /**
   * Shows or hides the cancel button.
   * 
   * @param show <code>true</code> to show.
   */
  void showCancelButton(boolean show);
  
  /**
   * ProgressTracker.isCanceled reads this value, not its own user-cancel flag.
   */
  boolean isCanceled();
}
