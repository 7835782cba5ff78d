package com.valtevik.positron.plugin.chat;

/**
 * Provides text-related operations for the user text prompt.
 * 
 */
public interface UserInputTextHandler {
  /**
   * Retrieves the text currently in the prompt box.
   *
   * @return The current text from the prompt box.
   */
  String getText();

  /**
   * Sets the text in the prompt box.
   *
   * @param text The text to set in the prompt box.
   */
  void setText(String text);

  /**
   * Inserts the given text at the current cursor position.
   *
   * @param text The text to insert at the cursor position.
   */
  void insertTextAtCurrentPosition(String text);

  /**
   * Listens for updates in the prompt box text.
   *
   * @param listener A listener to be notified when the text is updated.
   */
  void onTextUpdate(Runnable listener);

  /**
   * Simulate hitting the "Submit" button to send the user prompt.
   */
  void submit();
}
