package com.valtevik.positron.core.util.attach;

@SuppressWarnings("serial")
public class InvalidAttachmentException extends Exception {
  /**
   * Contructor.
   * 
   * @param message The error message.
   */
  public InvalidAttachmentException(String message) {
    // The message is a translated, user-facing text taken from the filters' translation key.
    super(message);
  }
}
