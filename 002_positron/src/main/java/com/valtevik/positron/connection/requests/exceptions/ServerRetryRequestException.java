package com.valtevik.positron.connection.requests.exceptions;

/**
 * Server request error after which the request can be retried.
 */
public class ServerRetryRequestException extends ServerRequestException{

  /**
   * Constructor.
   * 
   * @param message Error message.
   */
  public ServerRetryRequestException(String message) {
    // This is always non-blocking and has no cause, since it uses the message-only constructor.
    super(message);
  }
}
