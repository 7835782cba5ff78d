package com.valtevik.positron.core;

/**
 * Exception that raises in case that the completion response could not be calculated
 * or is invalid (for example, it had insufficient completion tokens).
 *
 */
public class IncompleteCompletionException extends Exception {

  /**
   * Constructor.
   * 
   */
  public IncompleteCompletionException() {
    // Fixed message; the Info view shows separate translated text for this type.
    super("Incomplete_content");
  }
}
