/* Stand-in for the host editor's API type ProxyConnectionInfo: the proxy to use for a URL, members called by the plugin only. */
package ro.sync.exml.workspace.api.standalone.proxy;

public interface ProxyConnectionInfo {
  String getHost();

  int getPort();

  String getUsername();

  String getPassword();
}
