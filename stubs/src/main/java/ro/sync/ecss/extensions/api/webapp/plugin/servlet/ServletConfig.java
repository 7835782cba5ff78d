/* Stand-in for the web host's servlet type ro.sync.ecss.extensions.api.webapp.plugin.servlet.ServletConfig, members called by the plugin only. */
package ro.sync.ecss.extensions.api.webapp.plugin.servlet;

/**
 * The configuration the host hands to a plugin servlet.
 */
public interface ServletConfig {

  /**
   * @return The web application context.
   */
  ServletContext getServletContext();
}
