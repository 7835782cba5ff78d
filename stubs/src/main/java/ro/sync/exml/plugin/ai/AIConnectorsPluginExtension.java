/* Stand-in for the host editor's plugin extension type through which a plugin hands in AI connectors. */
package ro.sync.exml.plugin.ai;

import java.util.List;

/**
 * Plugin extension that contributes AI connectors.
 */
public interface AIConnectorsPluginExtension {

  /**
   * @return The AI connectors this plugin contributes (the connector API's AIConnector objects).
   */
  List<?> getExternalAIConnectors();
}
