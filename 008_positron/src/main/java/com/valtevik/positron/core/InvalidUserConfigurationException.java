package com.valtevik.positron.core;

/**
 * This exception can be thrown by completion request if it detects invalid user settings.
 * The completion is never retried in this case.
 */
public class InvalidUserConfigurationException extends CannotComputeCompletionDetailsException {

  private static final long serialVersionUID = 1L;

  public InvalidUserConfigurationException(String message, Exception cause) {
    super(message, cause);
  }

  /**
   * Always false, whatever flag the constructor passed, so a configuration error is never retried.
   */
  @Override
  public boolean isAbleToRetry() {
    return false;
  }

}
