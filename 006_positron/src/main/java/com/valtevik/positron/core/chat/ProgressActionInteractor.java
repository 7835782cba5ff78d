package com.valtevik.positron.core.chat;

/**
 * Execution interruption interactor.
 * 
 */
public interface ProgressActionInteractor {
  /**
   * Stops the execution of the current action.
   */
  void stopProgressAction();
}
