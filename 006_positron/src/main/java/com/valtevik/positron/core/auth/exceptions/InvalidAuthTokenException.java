/*
 * An IOException whose message is translated connection-data-invalid text filled with the product
 * name and the assistant's translated name, optionally chained to an expired-auth exception.
 */
package com.valtevik.positron.core.auth.exceptions;

import com.valtevik.positron.core.plugin.Translator;

import java.io.IOException;
import java.text.MessageFormat;

public class InvalidAuthTokenException extends IOException {
	
  private static final long serialVersionUID = 1L;

  public InvalidAuthTokenException() {
    // Passes a null cause, so the message stays the same and getCause() returns null.
    this(null);
  }

  public InvalidAuthTokenException(AuthDataExpiredException e) {
    super(
      MessageFormat.format(Translator.getInstance().getTranslation("exception_connection_data_not_valid"),
              "Oxygen AI Positron", 
              Translator.getInstance().getTranslation("AI_Assistant")), 
      e
    );
  }

}
