/*
 * Checked exception for when completion suggestions cannot be computed, optionally wrapping the
 * underlying cause.
 */
package com.valtevik.positron.core;

public class CannotComputeCompletionDetailsException extends Exception {

  public CannotComputeCompletionDetailsException(String message, Exception e) {
    super(message, e);

  }
  public CannotComputeCompletionDetailsException(String message) {
    super(message);
  }

}
