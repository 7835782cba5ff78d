package com.valtevik.positron.utilities.functions;

/**
 * Represents an exception related to the Project Rag.
 */
public class ProjecRAGException extends Exception {

    /**
     * Constructs a new ProjecRAGException with the specified detail message and cause.
     *
     * @param message The detail message.
     * @param cause   The cause of the exception.
     */
    public ProjecRAGException(String message, Exception cause) {
      // The cause is typed Exception, so an Error cannot be wrapped.
      super(message, cause);
    }
}
