package com.valtevik.positron.connection.requests.exceptions;

import com.valtevik.positron.plugin.MessagesProvider;
import com.valtevik.positron.core.auth.exceptions.AuthDataExpiredException;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * Configured Authentication token is not valid.
 * 
 */
public class InvalidAuthTokenException extends IOException {

  
  /**
   * The default serial UID.
   */
  private static final long serialVersionUID = 1L;

  
  /**
   * Constructor.
   * @param invalidTokenException The exception received on token expiration
   * check.
   */
  public InvalidAuthTokenException(AuthDataExpiredException invalidTokenException) {
    // The message is a localized pattern that takes two arguments. Only the cause of the
    // expiration exception is kept as this exception's cause, not that exception itself.
    super(MessageFormat.format(
        MessagesProvider.getInstance().getMessage("exception_connection_data_not_valid"),
        "Oxygen AI Positron", MessagesProvider.getInstance().getMessage("AI_Assistant")),
        invalidTokenException.getCause());
  }
}
