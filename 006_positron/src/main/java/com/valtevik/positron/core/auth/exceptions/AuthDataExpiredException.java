package com.valtevik.positron.core.auth.exceptions;

/**
 * Exception indicating that the authentication manager does not contain valid authentication information.
 * 
 */
public class AuthDataExpiredException extends ServerRequestException {

  /**
   * Constructor.
   */
  public AuthDataExpiredException() {
    // Both constructors leave the message null and isBlockerError false.
    super(null, (Throwable)null);
  }
  
  /**
   * Constructor.
   * 
   * @param throwable the {@link Throwable} raised during the authentication process.
   */
  public AuthDataExpiredException(Throwable throwable) {
    super(null, throwable);
  }

  
}
