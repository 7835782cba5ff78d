/* Stand-in for the web host's API type ro.sync.ecss.extensions.api.webapp.access.WebappPluginWorkspace, members called by the plugin only. */
package ro.sync.ecss.extensions.api.webapp.access;

import ro.sync.ecss.extensions.api.webapp.SessionStore;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * The workspace of the web host.
 */
public interface WebappPluginWorkspace extends StandalonePluginWorkspace {

  /**
   * @return The store of per-session values.
   */
  SessionStore getSessionStore();
}
