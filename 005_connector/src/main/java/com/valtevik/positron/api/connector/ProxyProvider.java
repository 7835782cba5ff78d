package com.valtevik.positron.api.connector;

import java.net.URL;

/**
 * Provides information about a defined proxy server.
 */
public interface ProxyProvider {
  
  
  /**
   * @param url  An URL.
   * 
   * @return Provides information about proxy server corresponding to the specified URL. <code>null</code> otherwise.
   */
  public ProxyConnectionInfo getProxyConnectionInfo(final URL url);
}
