package com.valtevik.positron.core;

/**
 * Signals an incomplete AI response.
 */
public class IncompleteCompletionException extends Exception {
  /**
   * Fixed message; the error provider shows translated text for this type instead.
   */
  public IncompleteCompletionException() {
    super("Incomplete_content");
  }
}
