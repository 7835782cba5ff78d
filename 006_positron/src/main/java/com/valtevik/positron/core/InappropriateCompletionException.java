package com.valtevik.positron.core;

/**
 * Signals an inappropriate AI response.
 */
public class InappropriateCompletionException extends Exception {
  /**
   * Fixed message; the error provider shows translated text for this type instead.
   */
  public InappropriateCompletionException() {
    super("Inappropriate_content");
  }
}
