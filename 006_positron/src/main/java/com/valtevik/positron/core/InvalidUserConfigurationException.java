package com.valtevik.positron.core;

/**
 * Custom checked exception that indicates that the Model needs re-configuration and also
 * that there is no reason to expect that some retry, without configuration change, 
 * would change the outcome.
 *
 */
public class InvalidUserConfigurationException extends CannotComputeCompletionDetailsException {

  private static final long serialVersionUID = 1L;

  /**
   * Uses the constructor that marks it not retryable, and isAbleToRetry below returns false
   * regardless.
   */
  public InvalidUserConfigurationException(String message, Exception cause) {
    super(message, cause);
  }
  
  @Override
  public boolean isAbleToRetry() {
    // There is no reason to expect that some retry should change the outcome
    return false;
  }
}
