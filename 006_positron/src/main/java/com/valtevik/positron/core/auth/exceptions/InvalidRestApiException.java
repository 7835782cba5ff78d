/*
 * An IOException whose translated cannot-connect message has the product name filled in; it is
 * created with a null cause.
 */
package com.valtevik.positron.core.auth.exceptions;

import com.valtevik.positron.core.plugin.Translator;

import java.io.IOException;
import java.text.MessageFormat;

public class InvalidRestApiException extends IOException {

  public InvalidRestApiException() {
    super(
      MessageFormat.format(Translator.getInstance().getTranslation("cannot_connect_to_ai_service"),
              "Oxygen AI Positron"
              ), 
      null
    );
  }

}
