package com.valtevik.positron.core.auth.requests;

/**
 * Indicate how the server URL (Oxygen AI Positron) is read.
 */
public interface ServerUrlProvider {
  
  /**
   * @return the server URL.
   */
  public String getServerUrl();
  
  /**
   * Adds an {@link ServerUrlChangedListener} to the list of listeners that get notified on server URL changes.
   * 
   * @param serverUrlChangedListener The listener to add.
   */
  void addServerUrlChangedListener(ServerUrlChangedListener serverUrlChangedListener);
}
