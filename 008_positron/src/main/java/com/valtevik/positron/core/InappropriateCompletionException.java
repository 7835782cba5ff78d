package com.valtevik.positron.core;

/**
 * Exception that raises in case that the completion result is inappropriate.
 *
 */
public class InappropriateCompletionException extends Exception {

  /**
   * Constructor.
   * 
   */
  public InappropriateCompletionException() {
    // Fixed message; the Info view shows translated text for this type instead.
    super("Inappropriate_content");
  }
}
