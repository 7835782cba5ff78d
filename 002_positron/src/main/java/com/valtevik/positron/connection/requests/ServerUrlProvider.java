package com.valtevik.positron.connection.requests;

/**
 * Provides the server address.
 */
public interface ServerUrlProvider {
  /**
   * @return the server address.
   */
  public String getServerUrl(); 
}
