/* Stand-in for the web host's API type ro.sync.ecss.extensions.api.webapp.plugin.ServletPluginConfigExtension, members called by the plugin only. */
package ro.sync.ecss.extensions.api.webapp.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ro.sync.ecss.extensions.api.webapp.plugin.servlet.ServletException;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletRequest;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletResponse;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * The plugin's page in the administration page. GET renders the form (or, for a path ending in
 * "/options", the options JSON); POST saves a JSON object of option values, one setOption call each.
 */
public abstract class ServletPluginConfigExtension extends ServletPluginExtension {

  /**
   * The default options.
   */
  private Map<String, String> defaultOptions = new HashMap<>();

  /**
   * @return The HTML of the options form.
   */
  public abstract String getOptionsForm();

  /**
   * @return The options as JSON.
   */
  public abstract String getOptionsJson();

  /**
   * @param defaultOptions The default options.
   */
  protected void setDefaultOptions(Map<String, String> defaultOptions) {
    this.defaultOptions = defaultOptions;
  }

  /**
   * @return The default options.
   */
  protected Map<String, String> getDefaultOptions() {
    return defaultOptions;
  }

  /**
   * @return The stored option, or the default value.
   */
  protected String getOption(String key, String defaultValue) {
    return PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(key, defaultValue);
  }

  /**
   * Stores an option saved from the form.
   */
  protected void setOption(String key, String value) {
    PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().setOption(key, value);
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    boolean json = req.getPathInfo() != null && req.getPathInfo().endsWith("/options");
    resp.setContentType(json ? "application/json" : "text/html");
    resp.setCharacterEncoding("UTF-8");
    resp.getWriter().write(json ? getOptionsJson() : getOptionsForm());
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    Map<?, ?> values = new ObjectMapper().readValue(req.getReader(), Map.class);
    for (Map.Entry<?, ?> entry : values.entrySet()) {
      setOption(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
    }
    resp.setStatus(200);
  }
}
