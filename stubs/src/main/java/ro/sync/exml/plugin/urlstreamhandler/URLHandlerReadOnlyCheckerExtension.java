/* Stand-in for the host editor's API type URLHandlerReadOnlyCheckerExtension, members called by the plugin only. */
package ro.sync.exml.plugin.urlstreamhandler;

public interface URLHandlerReadOnlyCheckerExtension {
  boolean canCheckReadOnly(String protocol);

  boolean isReadOnly(java.net.URL url);
}
