package com.valtevik.positron.core.tools;

/**
 * Exception thrown when access to a document is denied.
 */
public class DocumentAccessDeniedException extends Exception {
  /**
   * The denial reason is carried as the exception message.
   */
  public DocumentAccessDeniedException(String message) {
    super(message);
  }
}
