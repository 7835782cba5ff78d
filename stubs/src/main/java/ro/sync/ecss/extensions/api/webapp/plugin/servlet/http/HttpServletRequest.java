/* Stand-in for the web host's servlet type ro.sync.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletRequest, members called by the plugin only. */
package ro.sync.ecss.extensions.api.webapp.plugin.servlet.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * A request dispatched to a plugin servlet.
 */
public interface HttpServletRequest {

  /**
   * @return The part of the path after the servlet path, starting with "/".
   */
  String getPathInfo();

  /**
   * @return The header value, or null.
   */
  String getHeader(String name);

  /**
   * @return The query parameter value, or null.
   */
  String getParameter(String name);

  /**
   * @return The session of the caller.
   */
  HttpSession getSession();

  /**
   * @return A reader over the request body.
   */
  BufferedReader getReader() throws IOException;

  /**
   * @return The request body.
   */
  InputStream getInputStream() throws IOException;
}
