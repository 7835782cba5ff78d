package com.valtevik.positron.core.auth.requests;

import com.valtevik.positron.core.auth.exceptions.ServerRequestException;

/**
 * Notified when a preparing to send a request, sending the request,
 * or a request failed.
 *
 */
public interface ServerRequestListener {
  /**
   * Notifies before a request is started.
   */
  void beforeRequestStarted();
  
  /**
   * Notifies when the request failed with a {@link ServerRequestException}.
   *
   * @param exception
   *          The request execution resulted in error.
   */
  void requestFailed(ServerRequestException exception);
  
  /**
   * Notifies when the request ended.
   */
  void requestEnded();
}
