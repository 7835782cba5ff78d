/* Stand-in for the host's internal class URLInfo: the parts of a URL. */
package ro.sync.basic.util;

import java.net.MalformedURLException;
import java.net.URL;

public class URLInfo {
  private final URL url;
  private final StringBuilder customQuery = new StringBuilder();

  public URLInfo(URL url) {
    this.url = url;
  }

  /**
   * @param url  The URL.
   * @param base The base the URL is relative to (unused: the URL is absolute).
   */
  public URLInfo(URL url, String base) {
    this(url);
  }

  /**
   * Adds a query parameter, encoded, to the URL given by getURL with its query.
   */
  public void addCustomQueryParam(String name, String value) {
    customQuery.append(customQuery.length() == 0 ? "" : "&").append(URLUtil.encodeURIComponent(name)).append('=')
        .append(URLUtil.encodeURIComponent(String.valueOf(value)));
  }

  /**
   * @return The URL rebuilt with only the chosen optional parts.
   */
  public URL getURL(boolean withUserInfo, boolean withQuery, boolean withRef) throws MalformedURLException {
    StringBuilder sb = new StringBuilder(url.getProtocol()).append(':');
    if (url.getHost() != null && (!url.getHost().isEmpty() || url.toExternalForm().startsWith(url.getProtocol() + "://"))) {
      sb.append("//");
      if (withUserInfo && url.getUserInfo() != null) {
        sb.append(url.getUserInfo()).append('@');
      }
      sb.append(url.getHost());
      if (url.getPort() != -1) {
        sb.append(':').append(url.getPort());
      }
    }
    sb.append(url.getPath());
    if (withQuery && (url.getQuery() != null || customQuery.length() > 0)) {
      sb.append('?').append(url.getQuery() == null ? "" : url.getQuery())
          .append(url.getQuery() != null && customQuery.length() > 0 ? "&" : "").append(customQuery);
    }
    if (withRef && url.getRef() != null) {
      sb.append('#').append(url.getRef());
    }
    return new URL(sb.toString());
  }
}
