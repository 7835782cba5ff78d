package com.valtevik.positron.core;

/**
 * Exception that wraps the different underlying exceptions, from which we cannot compute the completion properly.
 *
 */
public class CannotComputeCompletionDetailsException extends Exception {

  /**
   * False unless set through the constructor taking an Exception cause and a retry flag.
   */
  private boolean isAbleToRetry;

  /**
   * Null unless set by one of the constructors taking an error code.
   */
  private String positronErrorCode;

  /**
   * Constructor.
   * 
   * @param message The custom message.
   */
  public CannotComputeCompletionDetailsException(String message) {
    // No cause, no error code and no retry.
    super(message, null);
  }


  /**
   * Constructor
   * 
   * @param message The custom message.
   * @param positronErrorCode The Positron error code to be displayed in the status bar, can be null.
   */
  public CannotComputeCompletionDetailsException(String message, String positronErrorCode) {
    super(message, null);
    
    this.positronErrorCode = positronErrorCode;
  }
  
  /**
   * Constructor.
   * 
   * @param message The custom message.
   * @param positronErrorCode The Positron error code to be displayed in the status bar.
   * @param cause The underlying cause.
   */
  public CannotComputeCompletionDetailsException(String message, String positronErrorCode, Throwable cause) {
	super(message, cause);

	this.positronErrorCode = positronErrorCode;
  }
  
  /**
   * Constructor.
   * 
   * @param message The custom message.
   * @param cause The underlying cause.
   */
  public CannotComputeCompletionDetailsException(String message, Exception cause) {
    // Not retryable by default.
    this(message, cause, false);
  }
  
  /**
   * Constructor.
   * 
   * @param message The custom message.
   * @param cause The underlying cause.
   * @param isAbleToRetry If we can retry the completion.
   */
  public CannotComputeCompletionDetailsException(String message, Exception cause, boolean isAbleToRetry) {
    // The retry constructors set no error code, and the error-code constructors never allow retry.
    super(message, cause);

    this.isAbleToRetry = isAbleToRetry;
  }
  
  /**
   * @return <code>true</code> if we can retry the completion.
   */
  public boolean isAbleToRetry() {
    return isAbleToRetry;
  }
  
  /**
   * @return The error code to be shown in the status bar.
   */
  public String getPositronErrorCode() {
    return positronErrorCode;
  }
}
