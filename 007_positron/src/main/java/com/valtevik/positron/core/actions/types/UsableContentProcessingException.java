package com.valtevik.positron.core.actions.types;

/**
 * Used to indicate that the content an action works on cannot be processed.
 */
public class UsableContentProcessingException extends Exception {

    /**
     * Constructor.
     * 
     * @param cause The cause.
     */
    public UsableContentProcessingException(Throwable cause) {
        super(cause);
    }

}
