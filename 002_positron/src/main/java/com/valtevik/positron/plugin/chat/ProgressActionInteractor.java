package com.valtevik.positron.plugin.chat;

/**
 * Listener for the stop progress action button.
 */
public interface ProgressActionInteractor {

  /**
   * Stop any progress actions. 
   */
  void stopProgressAction();
}
