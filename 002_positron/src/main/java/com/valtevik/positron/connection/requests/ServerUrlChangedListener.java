package com.valtevik.positron.connection.requests;

/**
 * Server url notification listener.
 */
public interface ServerUrlChangedListener {
  /**
   * Call-back called when the server address is changed.
   */
  public void serverUrlChanged();
}
