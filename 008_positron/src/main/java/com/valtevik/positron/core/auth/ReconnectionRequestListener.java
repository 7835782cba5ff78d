package com.valtevik.positron.core.auth;

import com.valtevik.positron.core.auth.requests.ServerRequestListener;

/**
 * Listener for the reconnection request.
 */
public interface ReconnectionRequestListener extends ServerRequestListener {
  /**
   * Notify that the token could not be refreshed because it's no longer available.
   */
  public void reconnectTokenNotAvailable();
  
  /**
   * Notify that the token could not be refreshed because it was expired.
   */
  public void reconnectTokenExpired();
  
  /**
   * Notify that the reconnect was successful.
   * 
   * @param username The connected username.
   */
  public void reconnected(String username);
}
