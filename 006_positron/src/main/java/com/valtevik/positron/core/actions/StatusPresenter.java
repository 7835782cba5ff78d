package com.valtevik.positron.core.actions;

import java.util.Map;

/**
 * Interface for reporting actions progress.
 */
public interface StatusPresenter {
  /**
   * Update the message status.
   * 
   * @param message Message to set.
   */
  void updateMessageStatus(String message);
  
  /**
   * Update the message status.
   * 
   * @param message Message to set.
   * @param animated <code>true</code> to display an animation.
   */
  void updateMessageStatus(String message, boolean animated);
  
  
  /**
   * Show an error message dialog with details.
   * 
   * @param message Message to show.
   * @param details Error details.
   */
  void showErrorMessageDialog(String message, Map<String, String> details);
  
}
