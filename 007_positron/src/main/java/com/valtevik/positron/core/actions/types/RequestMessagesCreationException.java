package com.valtevik.positron.core.actions.types;

/**
 * Used to indicate a failure occurred while creating the messages of an action's request.
 */
public class RequestMessagesCreationException extends Exception {

    /**
     * Constructor.
     * 
     * @param message The message.
     */
    public RequestMessagesCreationException(String message) {
        super(message);
    }

}
