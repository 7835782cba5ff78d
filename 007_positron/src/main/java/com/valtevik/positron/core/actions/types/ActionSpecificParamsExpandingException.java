package com.valtevik.positron.core.actions.types;

/**
 * Used to indicate a failure occurred while expanding an action's specific parameters.
 */
public class ActionSpecificParamsExpandingException extends Exception {

    /**
     * Constructor.
     * 
     * @param cause The cause.
     */
    public ActionSpecificParamsExpandingException(Throwable cause) {
        // With a non-null cause, the message defaults to the cause's toString.
        super(cause);
    }

}
