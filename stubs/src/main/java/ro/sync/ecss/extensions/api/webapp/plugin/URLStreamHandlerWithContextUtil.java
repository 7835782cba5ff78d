/* Stand-in for the web host's API type ro.sync.ecss.extensions.api.webapp.plugin.URLStreamHandlerWithContextUtil, members called by the plugin only. */
package ro.sync.ecss.extensions.api.webapp.plugin;

import java.net.URL;

/**
 * URL helpers of the web host.
 */
public class URLStreamHandlerWithContextUtil {

  /**
   * The instance.
   */
  private static final URLStreamHandlerWithContextUtil INSTANCE = new URLStreamHandlerWithContextUtil();

  /**
   * @return The instance.
   */
  public static URLStreamHandlerWithContextUtil getInstance() {
    return INSTANCE;
  }

  /**
   * @param url The URL.
   *
   * @return The external form of the URL without the user credentials.
   */
  public String toStrippedExternalForm(URL url) {
    String external = url.toExternalForm();
    String userInfo = url.getUserInfo();
    return userInfo == null ? external : external.replaceFirst(java.util.regex.Pattern.quote(userInfo + "@"), "");
  }
}
