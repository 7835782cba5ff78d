/* Stand-in for the host editor's API type ProxyDetailsProvider, members called by the plugin only. */
package ro.sync.exml.workspace.api.standalone.proxy;

import java.net.URL;

public interface ProxyDetailsProvider {
  /**
   * @return The proxy for the URL, or <code>null</code> for a direct connection.
   */
  ProxyConnectionInfo getProxyConnectionInfo(URL url);
}
