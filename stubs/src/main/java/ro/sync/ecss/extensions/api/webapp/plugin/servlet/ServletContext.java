/* Stand-in for the web host's servlet type ro.sync.ecss.extensions.api.webapp.plugin.servlet.ServletContext, members called by the plugin only. */
package ro.sync.ecss.extensions.api.webapp.plugin.servlet;

/**
 * The web application context.
 */
public interface ServletContext {

  /**
   * @param name The attribute name, e.g. OXYGEN_WEBAPP_DATA_DIR.
   *
   * @return The attribute value, or null.
   */
  Object getAttribute(String name);
}
