/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.valtevik.positron.utilities.exceptions;

public class TokensLimitExcededException extends Exception {

  public TokensLimitExcededException(String message) {
    super(message);
  }

}
