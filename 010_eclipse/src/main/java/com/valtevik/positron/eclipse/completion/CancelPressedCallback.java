package com.valtevik.positron.eclipse.completion;

/**
 * Callback executed when the cancel button is pressed.
 */
public interface CancelPressedCallback {

  /**
   * Method executed when pressing cancel.
   */
  public void cancelOperation();
}
