package com.valtevik.positron.plugin;

/**
 * Used to notify user about the plugin's status.
 *
 */
public interface StatusPresenter {
  
  /**
   * Update the plugin's message status(status bar/popup notifications etc).
   *  
   * @param message The text to update the status to.
   */
  void updateMessageStatus(String message);
  
  /**
   * Update the plugin's message status.
   * 
   * @param message The text to update the status to.
   * @param avoidMultipleLines If true,  multiple lines will not be inserted into the status notification.
   *  
   */
  void updateMessageStatus(String message, boolean avoidMultipleLines);

}
