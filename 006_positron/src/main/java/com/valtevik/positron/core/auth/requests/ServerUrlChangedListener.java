package com.valtevik.positron.core.auth.requests;

/**
 * Notified when the server URL gets changed.
 * 
 */
public interface ServerUrlChangedListener {
  
  /**
   * Broadcast event: the server location has changed.
   */
  void serverUrlChanged();
}
