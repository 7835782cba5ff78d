package com.valtevik.positron.core.auth;

import com.valtevik.positron.core.auth.requests.ServerRequestListener;

/**
 * Listener for the disconnection request.
 */
public interface DisconnectionRequestListener extends ServerRequestListener {
  /**
   * Notify that disconnection was performed.
   */
  public void disconnected();
}
