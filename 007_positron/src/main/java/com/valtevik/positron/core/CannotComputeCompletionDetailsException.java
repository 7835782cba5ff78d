package com.valtevik.positron.core;

/**
 * Cannot compute the completion details.
 */
public class CannotComputeCompletionDetailsException extends Exception {

  /**
   * If the locally running Positron can be restarted in case of an error. 
   */
  private boolean isAbleToRetry;

  /**
   * The error code returned by the Positron server.
   */
  private String positronErrorCode;

  /**
   * Constructor.
   * 
   * @param msg Error message.
   */
  public CannotComputeCompletionDetailsException(String msg) {
    // No cause, no Positron error code, and retry stays false.
    super(msg, null);
  }

  /**
   * Constructor.
   * 
   * @param msg The message.
   * @param positronErrorCode The Positron error code.
   */
  public CannotComputeCompletionDetailsException(String msg, String positronErrorCode) {
    // No cause is kept, and isAbleToRetry stays false.
    super(msg, null);
    this.positronErrorCode = positronErrorCode;
  }

  /**
   * Constructor.
   * 
   * @param msg Error message.
   * @param cause Exception cause.
   */
  public CannotComputeCompletionDetailsException(String msg, Exception cause) {
    // Callers that don't choose get false, so the local Positron is not restarted.
    this(msg, cause, false);
  }
  
  /**
   * Constructor.
   * 
   * @param msg Error message.
   * @param cause Exception cause.
   * @param isAbleToRetry <code>true</code> if, in case of an error, the locally running Positron can be restarted.
   */
  public CannotComputeCompletionDetailsException(String msg, Exception cause, boolean isAbleToRetry) {
    super(msg, cause);
    this.isAbleToRetry = isAbleToRetry;
  }
  
  /**
   * <p>If the locally running Positron can be restarted in case of an error.</p> 
   * 
   * @return <code>true</code> if, in case of an error, the locally running Positron can be restarted.
   */
  public boolean isAbleToRetry() {
    return isAbleToRetry;
  }
  
  /**
   * @return The error code returned by the Positron server.
   */
  public String getPositronErrorCode() {
    // Null unless the (String, String) constructor was used.
    return positronErrorCode;
  }
}
