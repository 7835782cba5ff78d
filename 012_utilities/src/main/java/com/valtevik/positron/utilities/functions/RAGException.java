/*
 * Checked exception carrying a message and a cause, thrown by RAG lookups of the helper.
 */
package com.valtevik.positron.utilities.functions;

public class RAGException extends Exception {

  public RAGException(String message, Throwable cause) {
    super(message, cause);
  }

}
