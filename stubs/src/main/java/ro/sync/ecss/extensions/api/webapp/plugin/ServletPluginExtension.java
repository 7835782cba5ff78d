/* Stand-in for the web host's API type ro.sync.ecss.extensions.api.webapp.plugin.ServletPluginExtension, members called by the plugin only. */
package ro.sync.ecss.extensions.api.webapp.plugin;

import java.io.IOException;

import ro.sync.ecss.extensions.api.webapp.plugin.servlet.ServletConfig;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.ServletException;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletRequest;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletResponse;

/**
 * A servlet contributed by a plugin. The host dispatches "plugins-dispatcher/" + {@link #getPath()} to it.
 */
public abstract class ServletPluginExtension {

  /**
   * The configuration handed in by the host.
   */
  protected ServletConfig config;

  /**
   * Called by the host once, before any request.
   *
   * @param config The servlet configuration.
   */
  public void init(ServletConfig config) throws ServletException {
    this.config = config;
    init();
  }

  /**
   * Initializes the servlet.
   */
  public void init() throws ServletException {
    // Nothing by default.
  }

  /**
   * @return The path under the plugins dispatcher.
   */
  public abstract String getPath();

  /**
   * Handles a GET request. Answers 405 by default.
   */
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    resp.setStatus(405);
  }

  /**
   * Handles a POST request. Answers 405 by default.
   */
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    resp.setStatus(405);
  }

  /**
   * @return <code>true</code> if only requests of a signed-in user reach the servlet.
   */
  public boolean requiresAuthorization() {
    return false;
  }
}
