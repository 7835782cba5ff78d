package com.valtevik.positron.core.util.attach;

import java.net.URL;

/**
 * Session ID setter.
 * 
 */
public interface SessionIdSetter {
  /**
   * Sets the specified session identifier on the given URL.
   *
   * @param url the URL to which the session identifier should be added
   * @return a new URL with the session identifier included
   */
  URL setSessionId(URL url);
  
  /**
   * @return The session ID to be added to the remote images.
   */
  String getSessionId();
}
