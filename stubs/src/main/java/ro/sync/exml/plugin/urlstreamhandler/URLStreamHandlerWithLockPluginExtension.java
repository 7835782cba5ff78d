/* Stand-in for the host editor's API type URLStreamHandlerWithLockPluginExtension, members called by the plugin only. */
package ro.sync.exml.plugin.urlstreamhandler;

public interface URLStreamHandlerWithLockPluginExtension {
  java.net.URLStreamHandler getURLStreamHandler(String protocol);

  ro.sync.exml.plugin.lock.LockHandler getLockHandler();

  boolean isLockingSupported(String protocol);
}
