package com.valtevik.positron.core;

/**
 * Thrown when it is not possible to compute the completion details for any reason.
 */
public class CannotComputeCompletionDetailsException extends Exception {

  /**
   * Set only by the constructors taking an Exception, and false unless passed explicitly.
   */
  private boolean isAbleToRetry;
  
  /**
   * Null unless a constructor taking an error code is used.
   */
  private String positronErrorCode;
  
  public CannotComputeCompletionDetailsException(String message) {
    super(message, null);
  }
  
  public CannotComputeCompletionDetailsException(String message, String positronErrorCode) {
    super(message, null);
    this.positronErrorCode = positronErrorCode;
  }
  
  public CannotComputeCompletionDetailsException(String message, String positronErrorCode, Throwable cause) {
    super(message, cause);
    this.positronErrorCode = positronErrorCode;
  }
  
  /**
   * Defaults to not retryable.
   */
  public CannotComputeCompletionDetailsException(String message, Exception e) {
    this(message, e, false);
  }
  
  public CannotComputeCompletionDetailsException(String message, Exception e, boolean isAbleToRetry) {
    super(message, e);
    this.isAbleToRetry=isAbleToRetry;
  }
  
  /**
   * Check if the request can be retried (may change data)
   * 
   * @return <code>true</code> if the request can be retried, <code>false</code> otherwise.
   */
  public boolean isAbleToRetry() {
    return isAbleToRetry;
  }

  /**
   * @return Positron-related error code.
   */
  public String getPositronErrorCode() {
    return positronErrorCode;
  }
}
