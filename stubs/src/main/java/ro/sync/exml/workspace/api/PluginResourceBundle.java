/* Stand-in for the host editor's API type PluginResourceBundle: the plugin's translated messages. */
package ro.sync.exml.workspace.api;

public interface PluginResourceBundle {
  /**
   * @return The message for the key.
   */
  String getMessage(String key);

  /**
   * @return <code>true</code> if the bundle has a message for the key.
   */
  boolean hasMessage(String key);
}
