/* Stand-in for the web host's servlet type ro.sync.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletResponse, members called by the plugin only. */
package ro.sync.ecss.extensions.api.webapp.plugin.servlet.http;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The response of a plugin servlet.
 */
public interface HttpServletResponse {

  /** Status 401. */
  int SC_UNAUTHORIZED = 401;

  /** Status 404. */
  int SC_NOT_FOUND = 404;

  void setStatus(int status);

  void setHeader(String name, String value);

  void addHeader(String name, String value);

  void setContentType(String contentType);

  void setCharacterEncoding(String encoding);

  /**
   * @return The writer of the response body.
   */
  PrintWriter getWriter() throws IOException;

  /**
   * Answers with a 302 to the given location.
   */
  void sendRedirect(String location) throws IOException;
}
