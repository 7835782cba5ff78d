/* Stand-in for the web host's servlet type ro.sync.ecss.extensions.api.webapp.plugin.servlet.http.HttpSession, members called by the plugin only. */
package ro.sync.ecss.extensions.api.webapp.plugin.servlet.http;

/**
 * The user session of a request.
 */
public interface HttpSession {

  /**
   * @return The session ID.
   */
  String getId();
}
