package com.valtevik.positron.connection.requests.exceptions;

import com.valtevik.positron.core.plugin.Translator;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * the exception is thrown when it could not connect to the
 * AI service.
 */
public class InvalidRestApiException extends IOException {
  
  /**
   * Constructor.
   */
  public InvalidRestApiException() {
    // This always has a null cause. The product name fills the first message placeholder.
    super(
        MessageFormat.format(
            Translator.getInstance().getTranslation("cannot_connect_to_ai_service"),
            "Oxygen AI Positron"),
        null);
  }
}
