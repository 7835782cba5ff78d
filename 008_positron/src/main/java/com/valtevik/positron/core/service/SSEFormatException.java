/*
 * Checked exception for a streamed line that breaks the expected event format.
 */
package com.valtevik.positron.core.service;

public class SSEFormatException extends Exception {
  
  public SSEFormatException(String msg) {
    super(msg);
  }

}
