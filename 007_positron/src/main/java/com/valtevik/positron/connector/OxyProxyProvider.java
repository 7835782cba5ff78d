package com.valtevik.positron.connector;

import com.valtevik.positron.api.connector.ProxyConnectionInfo;
import com.valtevik.positron.api.connector.ProxyProvider;

import java.net.URL;

import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Gives the connectors the proxy that the host is configured to use for an URL.
 */
public class OxyProxyProvider implements ProxyProvider {

  /**
   * The host's proxy details.
   */
  private final ProxyDetailsProvider proxyDetailsProvider;

  /**
   * Constructor.
   * 
   * @param proxyDetailsProvider The host's proxy details, may be <code>null</code>.
   */
  public OxyProxyProvider(ProxyDetailsProvider proxyDetailsProvider) {
    this.proxyDetailsProvider = proxyDetailsProvider;
  }

  @Override
  public ProxyConnectionInfo getProxyConnectionInfo(URL url) {
    ProxyConnectionInfo toRet = null;
    if (proxyDetailsProvider != null) {
      ro.sync.exml.workspace.api.standalone.proxy.ProxyConnectionInfo proxyConnectionInfo =
          proxyDetailsProvider.getProxyConnectionInfo(url);
      if (proxyConnectionInfo != null) {
        toRet = new ProxyConnectionInfo() {
          @Override
          public int getPort() {
            return proxyConnectionInfo.getPort();
          }

          @Override
          public String getHost() {
            return proxyConnectionInfo.getHost();
          }
        };
      }
    }
    return toRet;
  }
}
