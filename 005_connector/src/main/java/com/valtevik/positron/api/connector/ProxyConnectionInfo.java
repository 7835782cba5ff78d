package com.valtevik.positron.api.connector;

/**
 * Host and port of a proxy server; getHost may return null.
 */
public interface ProxyConnectionInfo {
  
  /**
   * @return The host of the proxy or <code>null</code>.
   */
  String getHost();
  
  
  /**
   * @return The port of the proxy.
   */
  int getPort();
}
