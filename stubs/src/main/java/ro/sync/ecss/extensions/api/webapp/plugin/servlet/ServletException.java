/* Stand-in for the web host's servlet type ro.sync.ecss.extensions.api.webapp.plugin.servlet.ServletException. */
package ro.sync.ecss.extensions.api.webapp.plugin.servlet;

/**
 * A servlet failure.
 */
public class ServletException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The message.
   */
  public ServletException(String message) {
    super(message);
  }
}
