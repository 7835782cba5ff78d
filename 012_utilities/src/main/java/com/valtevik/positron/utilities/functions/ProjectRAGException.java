package com.valtevik.positron.utilities.functions;

/**
 * Exception thrown when an error occurs during Project RAG operations.
 */
public class ProjectRAGException extends Exception {

  /**
   * Constructs a new ProjectRAGException with the specified detail message and cause.
   *
   * @param message the detail message
   * @param cause the cause of the exception
   */
  public ProjectRAGException(String message, Throwable cause) {
    // Keeps the underlying storage failure available to callers as the cause.
    super(message, cause);
  }
}
