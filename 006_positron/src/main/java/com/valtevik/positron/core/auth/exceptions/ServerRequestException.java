package com.valtevik.positron.core.auth.exceptions;

import java.io.IOException;

/**
 * Signals an error raised during a server request.
 */
@SuppressWarnings("serial")
public class ServerRequestException extends IOException {

  /**
   * <code>true</code> if the error is blocking and no other interaction with the server is allowed.
   */
  private final boolean isBlockerError;

  /**
   * Constructor
   * 
   * @param message  the detail message. The detail message is saved for 
   *                 later retrieval by the {@link #getMessage()} method.
   * @param cause    the cause. (A <code>null</code> value is permitted, 
   *                 and indicates that the cause is nonexistent or unknown.)
   */
  public ServerRequestException(String message, Throwable cause) {
    super(message, cause);
    // Only the (String, boolean) constructor can mark an error as blocking. The other two always
    // set false.
    this.isBlockerError = false;
  }
 
  /**
   * Constructor
   * 
   * @param message  the detail message. The detail message is saved for 
   *                 later retrieval by the {@link #getMessage()} method.
   */
  public ServerRequestException(String message) {
    super(message);
    this.isBlockerError = false;
  }
  
  /**
   * Constructor
   * 
   * @param message  the detail message. The detail message is saved for 
   *                 later retrieval by the {@link #getMessage()} method.
   * @param isBlockerError <code>true</code> if this an error that no other
   *                           request to the server can be performed.
   */
  public ServerRequestException(String message, boolean isBlockerError) {
    super(message);
    // When true, callers should stop further server requests. An invalid server address, for
    // example, is reported as blocking.
    this.isBlockerError = isBlockerError;
  }
  
  /**
   * @return <code>true</code> if the error is blocking and no other interaction with the server is allowed.
   */
  public boolean isBlockerError() {
    return isBlockerError;
  }
  
}
