/*
 * Checked exception for refused document read or write access, with an optional message.
 */
package com.valtevik.positron.utilities.exceptions;

/**
 * Access denied exception
 * 
 *
 */
public class AccessDeniedException extends Exception {
  public AccessDeniedException() {
    // empty
  }
  
  public AccessDeniedException(String message) {
    super(message);
  }
}
